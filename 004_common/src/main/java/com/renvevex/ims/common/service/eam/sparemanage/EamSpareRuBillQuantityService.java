/*
 * Records spare-part receipts against the detail lines of an audit bill. getEamAuSmdDtList lists
 * the lines that still have quantity outstanding. checkBeforeSave validates one entry against the
 * first of those lines and the current line held under ds_md_first_row. insertSpareQuantity then
 * writes a receipt row and raises the line's completed quantity. All state travels in the caller's
 * DataRow: smd_dt_table feeds checkAuditCodeOk, ds_md_first_row and the dsmd table feed the
 * quantity check and the insert, and insertSpareQuantity reports progress through
 * is_warehousing_done.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class EamSpareRuBillQuantityService extends BaseService {
    /**
     * Keys in the shared request row: the outstanding-lines table, the current detail line, and
     * the y/n flag that insertSpareQuantity sets to tell whether receiving is finished.
     */
    public static final String SMD_DT_TABLE = "smd_dt_table";
    public static final String DS_MD_FIRST_ROW="ds_md_first_row";
    public static final String IS_WAREHOUSING_DONE="is_warehousing_done";
    /**
     * Supplies the audit-detail and storage-location checks that this service runs during
     * validation.
     */
    @Autowired
    private EamSpareRuBillIdService eamSpareRuBillIdService;

    public DataRow getEamAuSmdDtList(DataRow dataRow){
        DataRow result = DataRowImpl.create() ;
        String sql;
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow,"org_code",3L,String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(dataRow,"audit_code",3L,String.class);
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", orgCode);
        selParams.setString("audit_code", auditCode);
        // Only lines with qty greater than cmp_qty are returned, and only those whose spare model
        // has smd_mg_type 1. uncmp_qty is the remainder, so qty 10 with cmp_qty 4 gives 6.
        sql = "select a.org_code,a.audit_code,a.seq,a.smd_code, a.qty, a.cmp_qty, a.qty- a.cmp_qty as uncmp_qty, a.store_code,b.smd_name,b.smd_type  \n" +
                "from eam_au_smd_dt a \n" +
                "  inner join bs_spare_md b on a.org_code=b.org_code and a.smd_code=b.smd_code and b.smd_mg_type= 1 \n" +
                "where a.org_code = :org_code and audit_code = :audit_code  \n" +
                " and qty>cmp_qty";
        DataTable dsMdList = masterDaoHelper.select(sql, selParams);
        // The literal key matches SMD_DT_TABLE, which is where checkAuditCodeOk later reads the
        // table from.
        result.setObject("smd_dt_table",dsMdList);
        return result;
    }

    /**
     * Precondition: ds_md_first_row must already hold the current detail line, because its qty and
     * cmp_qty set the upper bound for the entered quantity.
     */
    public void checkInputQuantity(DataRow dataRow){
        checkHelper.checkNumberDataRow(dataRow,"qty", 512L);
        eamSpareRuBillIdService.checkAuditBillDetail(dataRow);

        checkHelper.checkParamsAndGetValue(dataRow,"org_code",3L,String.class);
        checkHelper.checkParamsAndGetValue(dataRow,"audit_code",3L,String.class);

        String smdCode =  checkHelper.checkParamsAndGetValue(dataRow,"smd_code",3L,String.class);

        BigDecimal aQty = checkHelper.checkParamsAndGetValue(dataRow,"qty",3L, BigDecimal.class);

        DataRow dsMdFirstRow = dataRow.getObject(DS_MD_FIRST_ROW,DataRow.class);
        BigDecimal qty = dsMdFirstRow.getNumeric("qty");
        BigDecimal cmpQty = dsMdFirstRow.getNumeric("cmp_qty");
        // The remaining quantity is qty minus cmp_qty. For example, qty 10 and cmp_qty 4 leave 6,
        // so an entry of 6 passes and 7 fails with eam.msg.0087, which reports the code, the
        // entered amount and the remainder.
        BigDecimal restQty = NumberUtils.subtract(qty,cmpQty);

        boolean flag = NumberUtils.lessEqual(aQty,restQty);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0087", smdCode, aQty, restQty));
    }

    /**
     * Runs in one transaction, so the receipt insert and the cmp_qty update on the detail line are
     * kept together.
     */
    @MasterTransactional
    public void insertSpareQuantity(DataRow dataRow){

        DataRow dsMdFirstRow =dataRow.getObject(DS_MD_FIRST_ROW,DataRow.class);
        // Gives the next sub-sequence under one audit line. Existing values 1 and 2 give 3. With
        // no rows, max is null and the result is 1.
        String subSeqSql = "select \n" +
                "case  \n" +
                "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 \n" +
                "end sub_seq \n" +
                "from \n" +
                "eam_au_spare_dt \n" +
                "where \n" +
                "org_code = :org_code \n" +
                "and audit_code = :audit_code and seq = :seq";
        DataRow subSeqRow = masterDaoHelper.selectOne(subSeqSql, dsMdFirstRow);
        int subSeq = subSeqRow.getInt("sub_seq");
        // Quality status is 1 when the line has enable_eam_qc set to "y", and 2 otherwise.
        int qltyStat = 2;
        if(dsMdFirstRow.getString("enable_eam_qc").equals("y")){
            qltyStat = 1;
        }

        DataRowImpl ds = new DataRowImpl();
        ds.setString("org_code",dsMdFirstRow.getString("org_code"));
        ds.setString("audit_code",dsMdFirstRow.getString("audit_code"));
        ds.setInt("seq",dsMdFirstRow.getInt("seq"));
        ds.setInt("sub_seq",subSeq);
        ds.setString("smd_code",dsMdFirstRow.getString("smd_code"));
        ds.setInt("qlty_stat",qltyStat);
        // Store, location and quantity come from the caller's entry, not from the detail line.
        ds.setString("store_code",dataRow.getString("store_code"));
        ds.setString("storeloc_code",dataRow.getString("storeloc_code"));
        ds.setNumeric("qty",dataRow.getNumeric("qty"));
        ds.setString("is_eam_rcv","n");
        ds.setString("is_eam_rtn","n");
        ds.setInt("au_qc_stat",0);
        ds.setString("is_store_cfm","n");
        masterDaoHelper.insertTable("eam_au_spare_dt", ds);

        // Adds the entered quantity to the completed quantity, so cmp_qty 4 plus 6 gives 10.
        // old_cmp_qty pairs the update with the value read when the line was loaded.
        BigDecimal cmpQty =dsMdFirstRow.getNumeric("cmp_qty");
        BigDecimal newCmpQty = NumberUtils.add(cmpQty,dataRow.getNumeric("qty"));
        DataRowImpl updateRow = new DataRowImpl();
        updateRow.setObject("cmp_qty",newCmpQty);
        updateRow.setObject("old_cmp_qty",cmpQty);
        updateRow.setObject("old_seq",dsMdFirstRow.getObject("seq"));
        updateRow.setObject("old_org_code",dsMdFirstRow.getObject("org_code"));
        updateRow.setObject("old_audit_code",dsMdFirstRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_smd_dt", updateRow);



        // Updates the in-memory line as well, so the completion test below and any later call see
        // the new figure.
        dsMdFirstRow.setNumeric("cmp_qty",newCmpQty);
        BigDecimal qty = dsMdFirstRow.getNumeric("qty");
        // Only a fully received line is removed from dsmd, which assumes the first entry of dsmd
        // is the current line.
        boolean flag = NumberUtils.equal(qty,newCmpQty);
        if(flag){
            DataTable dsMd = dataRow.getObject("dsmd", DataTable.class);
            dsMd.remove(0);
            if(dsMd.isEmpty()) {
                dataRow.setString(IS_WAREHOUSING_DONE, "y");
                return;
            }

            DataRow newDsMdFirstRow = dsMd.get(0);
            BigDecimal newRowQty = newDsMdFirstRow.getNumeric("qty");
            BigDecimal newRowCmpQty = newDsMdFirstRow.getNumeric("cmp_qty");
            // If the next line is already complete (for example qty 5 and cmp_qty 5), receiving is
            // reported as finished instead of moving on.
            boolean rs = NumberUtils.lessEqual(newRowQty,newRowCmpQty);
            if(rs){
                dataRow.setString(IS_WAREHOUSING_DONE,"y");
                return;
            }
            // Otherwise the next line becomes the current one for the following entry.
            dataRow.setObject(DS_MD_FIRST_ROW,dsMd.get(0));
            dataRow.setString(IS_WAREHOUSING_DONE,"n");
        }else {
            // A partial receipt keeps the same current line.
            dataRow.setString(IS_WAREHOUSING_DONE,"n");
        }
    }

    /**
     * The order matters: checkAuditCodeOk fills in store_code and smd_code, which the quantity
     * check then reads. The location check runs only when a location was entered.
     */
    public void checkBeforeSave(DataRow dataRow){
        checkAuditCodeOk(dataRow);
        if (dataRow.existsAndNotEmpty("storeloc_code")){
          eamSpareRuBillIdService.checkStorelocCode(dataRow);
        }
        checkInputQuantity(dataRow);
    }

    public DataRow getEamAuSmdDt(DataRow dtRow) {
        String sql;
        checkHelper.checkParamsAndGetValue(dtRow,"org_code",3L,String.class);
        checkHelper.checkParamsAndGetValue(dtRow,"audit_code",3L,String.class);
        // Selects a single line by seq, which dtRow must supply even though only org_code and
        // audit_code are checked above.
        sql = "select a.org_code,a.audit_code,a.smd_code, a.qty, a.cmp_qty, a.qty- a.cmp_qty as uncmp_qty, a.store_code,b.smd_name,b.smd_type  \n" +
                "from eam_au_smd_dt a \n" +
                "  inner join bs_spare_md b on a.org_code=b.org_code and a.smd_code=b.smd_code and b.smd_mg_type= 1 \n" +
                "where a.org_code = :org_code and audit_code = :audit_code and a.seq =:seq";
        DataRow dsAuMd = masterDaoHelper.selectOne(sql, dtRow);
        return dsAuMd;

    }

    /**
     * Reads the first row of smd_dt_table and fails with eam.msg.0077 when that row's qty is at
     * most cmp_qty. It then copies that row's store_code and smd_code into the request.
     */
    public void checkAuditCodeOk(DataRow dataRow){
        checkHelper.checkParamsAndGetValue(dataRow,"org_code",3L,String.class);
        DataTable smdDtTable = dataRow.getObject(SMD_DT_TABLE,DataTable.class);
        DataRow dtTable = smdDtTable.get(0);
        boolean equal = NumberUtils.lessEqual(dtTable.getNumeric("qty"),dtTable.getNumeric("cmp_qty"));
        BusinessAssertion.isFalse(equal,messageHelper.getAsFormat("eam.msg.0077",dtTable.getString("audit_code"),dtTable.getString("smd_code")));
        dataRow.setString("store_code",dtTable.getString("store_code"));
        dataRow.setString("smd_code",dtTable.getString("smd_code"));
    }
}
