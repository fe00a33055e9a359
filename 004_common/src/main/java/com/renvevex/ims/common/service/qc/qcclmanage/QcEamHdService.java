/*
 * Creates a check document under a newly generated cl_code. It writes one header row to qc_eam_hd
 * and one qc_eam_dt row for each entry of the caller's eam_code_data_set. When the model's master
 * record names an item code, it also writes one qc_eam_cl_item row for every pairing of a detail
 * row with a matching qc_eam_item_dt line. All four public methods run the same sequence:
 * validate, generate the code, insert the header, insert the details, look up the items, insert
 * the item rows, and return the code under acl_code. They differ in the mdt_lau_type they write
 * (1, 4, 2, 3), the mdt_check_type pair that filters item lines, and the input key that fills
 * sd_trx_code.
 */
package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-call state of its own; every row object is created inside the method that writes
 * it, and the checkHelper, messageHelper and masterDaoHelper used below come from BaseService.
 */
public class QcEamHdService extends BaseService{

    /**
     * Validates aeam_model_type against the eam_model_type column mapping, and turns that number
     * into a display name for the empty-set error message.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Supplies the new cl_code through createCode, given an org_code and the QC_CL_CODE rule code.
     */
    @Autowired
    private BsService bsService;


    /**
     * 生成ro检校单(免费保养)
     * @param inParams IN参数
     * @return OUT参数
     */
    public DataRow qmsEamQcForRo(DataRow inParams) {

        // Ro variant: the header gets mdt_lau_type 1, item lines are filtered on mdt_check_type 1
        // or 5, sd_trx_code comes from aaudit_code, and each detail row also gets sd_trx_seq from
        // the input row's sub_seq. The key check, the ims_org check on aorg_code and the
        // model-type check all run before any code is generated or any row is written.
        checkHelper.checkParams(inParams, new String[]{"aorg_code","aaudit_code","aaudit_type","aeam_model_type","aeam_model_code","aeam_model_name","eam_code_data_set"}, 3L);
        DataRow orgParams = DataRowImpl.create();
        orgParams.setObject("org_code", inParams.getObject("aorg_code"));
        checkHelper.checkData("ims_org", orgParams, 1L);
        columnMapHelper.checkColumnValue("eam_model_type", inParams.getInt("aeam_model_type"));

        //检校设备集
        DataTable eamCodeDataTable = inParams.getObject("eam_code_data_set", DataTable.class);

        // An empty equipment set is rejected before a code is drawn, with message qc.msg.0067
        // formatted with the model type's display name. This method therefore never writes a
        // header without details.
        if (eamCodeDataTable.isEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0067",
                                                                    columnMapHelper.getColumnValueName("eam_model_type",inParams.getInt("aeam_model_type"))));
        }

        //总数
        BigDecimal aQty = eamCodeDataTable.stream().map(e -> e.getNumeric("qty")).reduce(BigDecimal.ZERO, BigDecimal::add);

        DataRow result = DataRowImpl.create();
        DataRow commonRow = new DataRowImpl();
        commonRow.setString("org_code",inParams.getString("aorg_code"));
        // The org plus the QC_CL_CODE rule selects the numbering for the new document. The
        // returned clCode is the key shared by the header, the details and the item rows.
        commonRow.setString("dn_rule_code","QC_CL_CODE");
        String clCode = bsService.createCode(commonRow);

        //QC_EAM_HD---检校单表头
        DataRow dtHdRow = DataRowImpl.create();
        dtHdRow.setString("org_code",inParams.getString("aorg_code"));
        dtHdRow.setString("cl_code",clCode);
        dtHdRow.setString("eam_model_code",inParams.getString("aeam_model_code"));
        dtHdRow.setString("eam_model_name",inParams.getString("aeam_model_name"));
        dtHdRow.setInt("eam_model_type",inParams.getInt("aeam_model_type"));
        // This method writes 1 here, while the Uk, Ly and Rtn methods write 4, 2 and 3. This value
        // is what tells apart the headers the four methods create.
        dtHdRow.setInt("mdt_lau_type",1);
        // md_qty is the BigDecimal sum of qty over all input rows, starting from zero; input
        // quantities 2, 1 and 4 give a header md_qty of 7.
        dtHdRow.setObject("md_qty",aQty);
        // A new document starts with cl_stat 1 and is_audit "n"; its details start with eam_rs 0
        // and its item rows with item_rs 0.
        dtHdRow.setInt("cl_stat",1);
        // existsAndNotEmpty leaves sd_trx_code out of the header row when aaudit_code is absent or
        // empty, instead of writing an empty value.
        if (inParams.existsAndNotEmpty("aaudit_code")){
            dtHdRow.setString("sd_trx_code",inParams.getString("aaudit_code"));
        }
        dtHdRow.setString("is_audit","n");
        masterDaoHelper.insertTable("qc_eam_hd",dtHdRow);

        //QC_EAM_DT---检校单明细
        List<DataRow> dtList = new ArrayList<>(16);
        DataRow setRow = DataRowImpl.create();
        // Details are numbered with seq 1..n in input order; this seq is reused below as the
        // parent key of each detail's item rows.
        for (int i = 0; i < eamCodeDataTable.size(); i++){
            // A fresh row is needed on each pass because every row is kept in dtList; reusing one
            // object would leave the list holding n references to the last detail.
            DataRow dtRow = DataRowImpl.create();
            setRow.clear();
            setRow = eamCodeDataTable.get(i);
            dtRow.setString("org_code",inParams.getString("aorg_code"));
            dtRow.setString("cl_code",clCode);
            dtRow.setInt("seq",i + 1);
            dtRow.setString("ref_code",setRow.getString("ref_code"));
            // eam_qty is read with getInt, while the header total above was summed as BigDecimal.
            dtRow.setInt("eam_qty",setRow.getInt("qty"));
            dtRow.setString("store_code",setRow.getString("store_code"));
            dtRow.setInt("eam_rs",0);
            // Of the four methods, only this one copies the input sub_seq into sd_trx_seq on the
            // detail row.
            dtRow.setInt("sd_trx_seq",setRow.getInt("sub_seq"));
            masterDaoHelper.insertTable("qc_eam_dt",dtRow);
            dtList.add(dtRow);
        }

        //获取设备档案项次
        int aeamModelType = inParams.getInt("aeam_model_type");
        String eamItemCode = "";
        String sql = "";
        // The model type selects the master table and its key column: 1 uses bs_dev_md by
        // dmd_code, 2 uses bs_mtool_md by mmd_code, and 3 uses bs_spare_md by smd_code. :aorg_code
        // and :aeam_model_code bind directly from the input keys, which is why inParams itself is
        // the parameter row.
        if (1 == aeamModelType){
            sql = "select eam_item_code from bs_dev_md where org_code = :aorg_code and dmd_code = :aeam_model_code";
        }else if (2 == aeamModelType){
            sql = "select eam_item_code from bs_mtool_md where org_code = :aorg_code and mmd_code = :aeam_model_code";
        }else if (3 == aeamModelType){
            sql = "select eam_item_code from bs_spare_md where org_code = :aorg_code and smd_code = :aeam_model_code";
        }
        DataRow eamRd = masterDaoHelper.selectOne(sql,inParams);
        // If there is no master record, or its eam_item_code is empty, eamItemCode stays empty and
        // no item rows are created; the header and details are still written.
        if (eamRd != null){
            eamItemCode = eamRd.getString("eam_item_code");
        }

        //2.如果有设备档案对应的检校项次存在就产生ims_qc_eam_cl_item--检校明细及项次表
        if (StringUtils.isNotEmpty(eamItemCode)){
            //获取qc_eam_item对应的qc_eam_item_dt
            String itemSql = " select b.seq,b.eam_item_code,b.mdt_content,b.val_src_type,b.spl_std \n"
                            +" from qc_eam_item a \n"
                            +"  inner join qc_eam_item_dt b on a.org_code=b.org_code and a.eam_item_code=b.eam_item_code \n"
                            +" where a.org_code = :org_code \n"
                            +"  and a.eam_item_code = :eam_item_code \n"
                            +"  and b.mdt_check_type in (1,5) \n"
                            +"  and a.is_valid=:is_valid \n";
            // The item query needs its own parameter row because its names org_code, eam_item_code
            // and is_valid differ from the input keys. It returns only lines whose item header has
            // is_valid 'y' and whose mdt_check_type is 1 or 5.
            DataRow params = DataRowImpl.create();
            params.setString("org_code",inParams.getString("aorg_code"));
            params.setString("eam_item_code",eamItemCode);
            params.setString("is_valid","y");
            DataTable itemTable = masterDaoHelper.select(itemSql,params);

            if (itemTable.isNotEmpty() && !dtList.isEmpty()){
                //QC_EAM_CL_ITEM--检校明细及项次表
                DataRow clItemRow = DataRowImpl.create();
                // Every detail gets a full copy of the item lines. With 2 details and 3 item
                // lines, six rows are inserted: seq 1 with sub_seq 1..3, then seq 2 with sub_seq
                // 1..3.
                for (DataRow dtRow : dtList){
                    // Resetting the counter for each detail makes sub_seq restart at 1 under each
                    // seq, while eam_item_seq keeps the item line's own seq from qc_eam_item_dt.
                    int i = 0;
                    for (DataRow itemRow:itemTable.getRows()){
                        i ++;
                        // The single clItemRow is reused across inserts, so it is cleared before
                        // each fill to make sure no key from the previous item line is carried
                        // over.
                        clItemRow.clear();
                        clItemRow.setString("org_code",inParams.getString("aorg_code"));
                        clItemRow.setString("cl_code",clCode);
                        clItemRow.setInt("seq",dtRow.getInt("seq"));
                        clItemRow.setInt("sub_seq",i);
                        clItemRow.setString("eam_item_code",itemRow.getString("eam_item_code"));
                        clItemRow.setInt("eam_item_seq",itemRow.getInt("seq"));
                        clItemRow.setString("mdt_content",itemRow.getString("mdt_content"));
                        clItemRow.setInt("val_src_type",itemRow.getInt("val_src_type"));
                        clItemRow.setString("spl_std",itemRow.getString("spl_std"));
                        clItemRow.setInt("item_rs",0);
                        masterDaoHelper.insertTable("qc_eam_cl_item",clItemRow);
                    }
                }
            }
        }
        // The generated code is the only value returned to the caller, under acl_code.
        result.setString("acl_code",clCode);
        return result;
    }

    /**
     * 生成uk单检校单(使用)
     * @param inParams IN参数
     * @return OUT参数
     */
    public DataRow qmsEamQcForUk(DataRow inParams) {

        // Uk variant: auk_code is required and always written to sd_trx_code, the header gets
        // mdt_lau_type 4, item lines are filtered on mdt_check_type 4 or 5, and detail rows carry
        // no sd_trx_seq. The code here is generated before md_qty is summed, which does not change
        // the rows written.
        checkHelper.checkParams(inParams, new String[]{"aorg_code","auk_code","aeam_model_type","aeam_model_code","aeam_model_name","eam_code_data_set"}, 3L);
        DataRow orgParams = DataRowImpl.create();
        orgParams.setObject("org_code", inParams.getObject("aorg_code"));
        checkHelper.checkData("ims_org", orgParams, 1L);
        columnMapHelper.checkColumnValue("eam_model_type", inParams.getInt("aeam_model_type"));

        //检校设备集
        DataTable eamCodeDataSetTable = inParams.getObject("eam_code_data_set", DataTable.class);

        // Same guard as the Ro variant: an empty equipment set raises qc.msg.0067 before any code
        // is drawn or any row is inserted.
        if (eamCodeDataSetTable.isEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0067",
                    columnMapHelper.getColumnValueName("eam_model_type",inParams.getInt("aeam_model_type"))));
        }

        DataRow result = DataRowImpl.create();
        DataRow commonRow = new DataRowImpl();
        commonRow.setString("org_code",inParams.getString("aorg_code"));
        commonRow.setString("dn_rule_code","QC_CL_CODE");
        // The same QC_CL_CODE rule is used, so documents from all four methods are numbered from
        // the rule for the given org.
        String clCode = bsService.createCode(commonRow);

        //总数
        BigDecimal aQty = eamCodeDataSetTable.stream().map(e -> e.getNumeric("qty")).reduce(BigDecimal.ZERO, BigDecimal::add);

        //QC_EAM_HD---检校单表头
        DataRow dtHdRow = DataRowImpl.create();
        dtHdRow.setString("org_code",inParams.getString("aorg_code"));
        dtHdRow.setString("cl_code",clCode);
        dtHdRow.setString("eam_model_code",inParams.getString("aeam_model_code"));
        dtHdRow.setString("eam_model_name",inParams.getString("aeam_model_name"));
        dtHdRow.setInt("eam_model_type",inParams.getInt("aeam_model_type"));
        // 4 marks headers created from a Uk document.
        dtHdRow.setInt("mdt_lau_type",4);
        dtHdRow.setObject("md_qty",aQty);
        dtHdRow.setInt("cl_stat",1);
        // Written without an existence check, since auk_code is one of the keys validated above.
        dtHdRow.setString("sd_trx_code",inParams.getString("auk_code"));
        dtHdRow.setString("is_audit","n");
        masterDaoHelper.insertTable("qc_eam_hd",dtHdRow);

        //QC_EAM_DT---检校单明细
        List<DataRow> dtList = new ArrayList<>(16);
        DataRow setRow = DataRowImpl.create();
        // Details take seq 1..n in input order, and each new row is kept in dtList as the parent
        // for its item rows.
        for (int i = 0; i < eamCodeDataSetTable.size(); i++){
            DataRow dtRow = DataRowImpl.create();
            setRow.clear();
            setRow = eamCodeDataSetTable.get(i);
            dtRow.setString("org_code",inParams.getString("aorg_code"));
            dtRow.setString("cl_code",clCode);
            dtRow.setInt("seq",i + 1);
            dtRow.setString("ref_code",setRow.getString("ref_code"));
            dtRow.setInt("eam_qty",setRow.getInt("qty"));
            dtRow.setString("store_code",setRow.getString("store_code"));
            dtRow.setInt("eam_rs",0);
            masterDaoHelper.insertTable("qc_eam_dt",dtRow);
            dtList.add(dtRow);
        }

        //获取设备档案项次
        int aeamModelType = inParams.getInt("aeam_model_type");
        String eamItemCode = "";
        String sql = "";
        // Same master-table choice as in the Ro variant, with parameters bound straight from
        // inParams.
        if (1 == aeamModelType){
            sql = "select eam_item_code from bs_dev_md where org_code = :aorg_code and dmd_code = :aeam_model_code";
        }else if (2 == aeamModelType){
            sql = "select eam_item_code from bs_mtool_md where org_code = :aorg_code and mmd_code = :aeam_model_code";
        }else if (3 == aeamModelType){
            sql = "select eam_item_code from bs_spare_md where org_code = :aorg_code and smd_code = :aeam_model_code";
        }
        DataRow eamRd = masterDaoHelper.selectOne(sql,inParams);
        // A missing master record or an empty eam_item_code skips item creation entirely.
        if (eamRd != null){
            eamItemCode = eamRd.getString("eam_item_code");
        }

        //2.如果有设备档案对应的检校项次存在就产生ims_qc_eam_cl_item--检校明细及项次表
        if (StringUtils.isNotEmpty(eamItemCode)){
            //获取qc_eam_item对应的qc_eam_item_dt
            String itemSql = "select b.seq,b.eam_item_code,b.mdt_content,b.val_src_type,b.spl_std \n"
                            +"from qc_eam_item a \n"
                            +"  inner join qc_eam_item_dt b on a.org_code=b.org_code and a.eam_item_code=b.eam_item_code \n"
                            +"where a.org_code = :org_code \n"
                            +"  and a.eam_item_code = :eam_item_code \n"
                            +"  and b.mdt_check_type in (4,5) \n"
                            +"  and a.is_valid=:is_valid \n";
            // The parameters are the org, the model's item code and is_valid "y"; with the 4 or 5
            // filter, only the lines for this document type are copied.
            DataRow params = DataRowImpl.create();
            params.setString("org_code",inParams.getString("aorg_code"));
            params.setString("eam_item_code",eamItemCode);
            params.setString("is_valid","y");
            DataTable itemTable = masterDaoHelper.select(itemSql,params);

            if (itemTable.isNotEmpty() && !dtList.isEmpty()){
                //QC_EAM_CL_ITEM--检校明细及项次表
                DataRow clItemRow = DataRowImpl.create();
                // This is a cross product of details and item lines, and sub_seq restarts at 1 for
                // each detail seq.
                for (DataRow dtRow : dtList){
                    int i = 0;
                    for (DataRow itemRow:itemTable.getRows()){
                        i = i +1;
                        // The shared row is cleared before each fill so that no earlier item
                        // line's values remain when it is inserted.
                        clItemRow.clear();
                        clItemRow.setString("org_code",inParams.getString("aorg_code"));
                        clItemRow.setString("cl_code",clCode);
                        clItemRow.setInt("seq",dtRow.getInt("seq"));
                        clItemRow.setInt("sub_seq",i);
                        clItemRow.setString("eam_item_code",itemRow.getString("eam_item_code"));
                        clItemRow.setInt("eam_item_seq",itemRow.getInt("seq"));
                        clItemRow.setString("mdt_content",itemRow.getString("mdt_content"));
                        clItemRow.setInt("val_src_type",itemRow.getInt("val_src_type"));
                        clItemRow.setString("spl_std",itemRow.getString("spl_std"));
                        clItemRow.setInt("item_rs",0);
                        masterDaoHelper.insertTable("qc_eam_cl_item",clItemRow);
                    }
                }
            }
        }
        // Returns only the generated code, under acl_code.
        result.setString("acl_code",clCode);
        return result;
    }

    /**
     * 生成Ly单检校单(使用)
     * @param inParams IN参数
     * @return OUT参数
     */
    @MasterTransactional
    public DataRow qmsEamQcForLy(DataRow inParams) {
        // Ly variant, the only method here annotated @MasterTransactional: the header gets
        // mdt_lau_type 2, item lines are filtered on mdt_check_type 2 or 5, and an optional
        // aaudit_code fills sd_trx_code. An empty eam_code_data_set is accepted: the header gets
        // md_qty 0 and no details or item rows follow.
        checkHelper.checkParams(inParams, new String[]{"aorg_code","aeam_model_type","aeam_model_code","aeam_model_name","eam_code_data_set"}, 3L);
        DataRow orgParams = DataRowImpl.create();
        orgParams.setObject("org_code", inParams.getObject("aorg_code"));
        checkHelper.checkData("ims_org", orgParams, 1L);
        columnMapHelper.checkColumnValue("eam_model_type", inParams.getInt("aeam_model_type"));

        String orgCode = inParams.getString("aorg_code");
        String eamModelCode = inParams.getString("aeam_model_code");
        String eamModelName = inParams.getString("aeam_model_name");
        // eamModelType is an Integer, so each 1 == eamModelType comparison below unboxes it.
        Integer eamModelType = inParams.getInt("aeam_model_type");

        DataTable eamCodeDataSet = inParams.getObject("eam_code_data_set", DataTable.class);

        DataRow codeParams = new DataRowImpl();
        codeParams.setString("dn_rule_code","QC_CL_CODE");
        codeParams.setString("org_code",orgCode);
        String clCode = bsService.createCode(codeParams);

        // 1.QC_EAM_HD---检校单表头

        DataRow hdRow = DataRowImpl.create();
        hdRow.setObject("org_code", orgCode);
        hdRow.setObject("cl_code", clCode);
        hdRow.setObject("eam_model_code", eamModelCode);
        hdRow.setObject("eam_model_name", eamModelName);
        hdRow.setObject("eam_model_type", eamModelType);
        hdRow.setObject("mdt_lau_type", 2);
        // md_qty is summed inline from each input qty, starting at zero. Quantities 1 and 1 give
        // 2.
        hdRow.setObject("md_qty",  eamCodeDataSet.stream().map(item -> item.getNumeric("qty")).reduce(BigDecimal.ZERO,BigDecimal::add));
        hdRow.setObject("cl_stat", 1);
        if (inParams.existsAndNotEmpty("aaudit_code")) {
            hdRow.setObject("sd_trx_code", inParams.getString("aaudit_code"));
        }
        hdRow.setObject("is_audit", "n");
        masterDaoHelper.insertTable("qc_eam_hd", hdRow);

        // 2.QC_EAM_DT---检校单明细

        DataTable dtTable = new DataTable();
        // Values are copied with getObject and so keep the type the input row holds, whereas the
        // other methods convert them with getString and getInt.
        for (int i = 0; i < eamCodeDataSet.size(); i++) {
            // A new row is created on each pass and stored in dtTable, so each detail keeps its
            // own seq for the item loop.
            DataRowImpl dtRow = new DataRowImpl();
            dtRow.setObject("org_code", orgCode);
            dtRow.setObject("cl_code", clCode);
            dtRow.setObject("seq", (i + 1));
            dtRow.setObject("ref_code", eamCodeDataSet.get(i).getObject("ref_code"));
            dtRow.setObject("eam_qty", eamCodeDataSet.get(i).getObject("qty"));
            dtRow.setObject("store_code", eamCodeDataSet.get(i).getObject("store_code"));
            dtRow.setObject("eam_rs", 0);
            masterDaoHelper.insertTable("qc_eam_dt", dtRow);
            dtTable.add(dtRow);
        }

        // 3.如果有设备档案对应的检校项次存在就产生ims_qc_eam_cl_item--检校明细及项次表
        String sql = "";
        // org_code is selected along with eam_item_code because the returned row becomes the
        // parameter row of the item query. Its :org_code and :eam_item_code bind directly from it.
        if (1 == eamModelType) {
            sql = "select org_code,eam_item_code from bs_dev_md where org_code = :aorg_code and dmd_code = :aeam_model_code";
        } else if (2 == eamModelType) {
            sql = "select org_code,eam_item_code from bs_mtool_md where org_code = :aorg_code and mmd_code = :aeam_model_code";
        } else if (3 == eamModelType) {
            sql = "select org_code,eam_item_code from bs_spare_md where org_code = :aorg_code and smd_code = :aeam_model_code";
        }
        DataRow eamRd = masterDaoHelper.selectOne(sql, inParams);

        // One condition covers both a missing master record and a record with an empty item code.
        if (eamRd != null && eamRd.existsAndNotEmpty("eam_item_code")) {
            //获取qc_eam_item对应的qc_eam_item_dt
            String itemSql = "select b.seq,b.eam_item_code,b.mdt_content,b.val_src_type,b.spl_std \n"
                                +"from qc_eam_item a \n"
                                +"  inner join qc_eam_item_dt b on a.org_code=b.org_code and a.eam_item_code=b.eam_item_code \n"
                                +"where a.org_code = :org_code \n"
                                +"  and a.eam_item_code = :eam_item_code \n"
                                +"  and b.mdt_check_type in (2,5) \n"
                                +"  and a.is_valid='y' \n";
            // Filters on mdt_check_type 2 or 5 and puts is_valid 'y' directly in the SQL, so eamRd
            // alone is enough as the parameter row.
            DataTable dsItemTable = masterDaoHelper.select(itemSql, eamRd);

            // Inserts one item row for each pairing of detail and item line. sub_seq is i + 1 and
            // restarts under each detail seq; for example, 3 details and 2 lines give six rows.
            for (int j = 0; j < dtTable.size(); j++) {
                for (int i = 0; i < dsItemTable.size(); i++) {
                    // A new row is created for each insert, so this loop, unlike the other
                    // methods, needs no clear.
                    DataRow clItemRow = DataRowImpl.create();
                    clItemRow.setObject("org_code", orgCode);
                    clItemRow.setObject("cl_code", clCode);
                    clItemRow.setObject("seq", dtTable.get(j).getObject("seq"));
                    clItemRow.setObject("sub_seq", i + 1);
                    clItemRow.setObject("eam_item_code", dsItemTable.get(i).getObject("eam_item_code"));
                    clItemRow.setObject("eam_item_seq", dsItemTable.get(i).getObject("seq"));
                    clItemRow.setObject("mdt_content", dsItemTable.get(i).getObject("mdt_content"));
                    clItemRow.setObject("val_src_type", dsItemTable.get(i).getObject("val_src_type"));
                    clItemRow.setObject("spl_std", dsItemTable.get(i).getObject("spl_std"));
                    clItemRow.setInt("item_rs", 0);
                    masterDaoHelper.insertTable("qc_eam_cl_item", clItemRow);
                }
            }
        }

        // 4.返回参数

        DataRow result = DataRowImpl.create().setString("acl_code", clCode);

        // Returns the generated code under acl_code, the same key the other methods use.
        return result;
    }


    /**
     * 生成Rtn退货单检校单(退货)
     * @param inParams IN参数
     * @return OUT参数
     */
    public DataRow qmsEamQcForRtn(DataRow inParams) {

        // Rtn variant: the header gets mdt_lau_type 3, item lines are filtered on mdt_check_type 3
        // or 5, and the optional asd_trx_code fills sd_trx_code. Validation and the empty-set
        // guard follow the Ro variant.
        checkHelper.checkParams(inParams, new String[]{"aorg_code","aeam_model_type","aeam_model_code","aeam_model_name","eam_code_data_set"}, 3L);
        DataRow orgParams = DataRowImpl.create();
        orgParams.setObject("org_code", inParams.getObject("aorg_code"));
        checkHelper.checkData("ims_org", orgParams, 1L);
        columnMapHelper.checkColumnValue("eam_model_type", inParams.getInt("aeam_model_type"));

        //检校设备集
        DataTable eamCodeDataSetTable = inParams.getObject("eam_code_data_set", DataTable.class);

        // An empty equipment set raises qc.msg.0067, naming the model type, before any code or row
        // is created.
        if (eamCodeDataSetTable.isEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0067",
                    columnMapHelper.getColumnValueName("eam_model_type",inParams.getInt("aeam_model_type"))));
        }

        DataRow result = DataRowImpl.create();
        DataRow commonRow = new DataRowImpl();
        commonRow.setString("org_code",inParams.getString("aorg_code"));
        commonRow.setString("dn_rule_code","QC_CL_CODE");
        // The code is drawn from the QC_CL_CODE rule for the org and becomes the key for all rows
        // written below.
        String clCode = bsService.createCode(commonRow);

        //总数
        BigDecimal aQty = eamCodeDataSetTable.stream().map(e -> e.getNumeric("qty")).reduce(BigDecimal.ZERO, BigDecimal::add);

        //QC_EAM_HD---检校单表头
        DataRow dtHdRow = DataRowImpl.create();
        dtHdRow.setString("org_code",inParams.getString("aorg_code"));
        dtHdRow.setString("cl_code",clCode);
        dtHdRow.setString("eam_model_code",inParams.getString("aeam_model_code"));
        dtHdRow.setString("eam_model_name",inParams.getString("aeam_model_name"));
        dtHdRow.setInt("eam_model_type",inParams.getInt("aeam_model_type"));
        // 3 marks headers created by this return variant.
        dtHdRow.setInt("mdt_lau_type",3);
        dtHdRow.setObject("md_qty",aQty);
        dtHdRow.setInt("cl_stat",1);
        dtHdRow.setString("is_audit","n");
        // sd_trx_code is written only when asd_trx_code is present and non-empty; setting it after
        // is_audit has no effect because the keys are distinct.
        if (inParams.existsAndNotEmpty("asd_trx_code")) {
            dtHdRow.setString("sd_trx_code", inParams.getString("asd_trx_code"));
        }
        masterDaoHelper.insertTable("qc_eam_hd",dtHdRow);

        //QC_EAM_DT---检校单明细
        List<DataRow> dtList = new ArrayList<>(16);
        DataRow setRow = DataRowImpl.create();
        // Details are numbered seq 1..n in input order, with no sd_trx_seq, and each new row is
        // kept in dtList.
        for (int i = 0; i < eamCodeDataSetTable.size(); i++){
            DataRow dtRow = DataRowImpl.create();
            setRow.clear();
            setRow = eamCodeDataSetTable.get(i);
            dtRow.setString("org_code",inParams.getString("aorg_code"));
            dtRow.setString("cl_code",clCode);
            dtRow.setInt("seq",i + 1);
            dtRow.setString("ref_code",setRow.getString("ref_code"));
            dtRow.setInt("eam_qty",setRow.getInt("qty"));
            dtRow.setString("store_code",setRow.getString("store_code"));
            dtRow.setInt("eam_rs",0);
            masterDaoHelper.insertTable("qc_eam_dt",dtRow);
            dtList.add(dtRow);
        }

        //获取设备档案项次
        int aeamModelType = inParams.getInt("aeam_model_type");
        String eamItemCode = "";
        String sql = "";
        // Same master-table choice by model type as in the other variants: 1 device, 2 mtool and 3
        // spare master tables.
        if (1 == aeamModelType){
            sql = "select eam_item_code from bs_dev_md where org_code = :aorg_code and dmd_code = :aeam_model_code";
        }else if (2 == aeamModelType){
            sql = "select eam_item_code from bs_mtool_md where org_code = :aorg_code and mmd_code = :aeam_model_code";
        }else if (3 == aeamModelType){
            sql = "select eam_item_code from bs_spare_md where org_code = :aorg_code and smd_code = :aeam_model_code";
        }
        DataRow eamRd = masterDaoHelper.selectOne(sql,inParams);
        // An empty or missing eam_item_code leaves the document with its header and details only.
        if (eamRd != null){
            eamItemCode = eamRd.getString("eam_item_code");
        }

        //2.如果有设备档案对应的检校项次存在就产生ims_qc_eam_cl_item--检校明细及项次表
        if (StringUtils.isNotEmpty(eamItemCode)){
            //获取qc_eam_item对应的qc_eam_item_dt
            String itemSql = "select b.seq,b.eam_item_code,b.mdt_content,b.val_src_type,b.spl_std \n"
                            +"from qc_eam_item a \n"
                            +"  inner join qc_eam_item_dt b on a.org_code=b.org_code and a.eam_item_code=b.eam_item_code \n"
                            +"where a.org_code = :org_code \n"
                            +"  and a.eam_item_code = :eam_item_code \n"
                            +"  and b.mdt_check_type in (3,5) \n"
                            +"  and a.is_valid=:is_valid \n";
            // The parameters are the org, the model's item code and is_valid "y"; combined with
            // the 3 or 5 filter they select the lines this variant copies.
            DataRow params = DataRowImpl.create();
            params.setString("org_code",inParams.getString("aorg_code"));
            params.setString("eam_item_code",eamItemCode);
            params.setString("is_valid","y");
            DataTable itemTable = masterDaoHelper.select(itemSql,params);

            if (itemTable.isNotEmpty() && !dtList.isEmpty()){
                //QC_EAM_CL_ITEM--检校明细及项次表
                DataRow clItemRow = DataRowImpl.create();
                // Each detail seq gets every item line, with sub_seq counting 1, 2, 3 and so on
                // within that seq.
                for (DataRow dtRow : dtList){
                    int i = 0;
                    for (DataRow itemRow:itemTable.getRows()){
                        i ++;
                        // The shared row is cleared before each fill so that no value from the
                        // previous item line is inserted again.
                        clItemRow.clear();
                        clItemRow.setString("org_code",inParams.getString("aorg_code"));
                        clItemRow.setString("cl_code",clCode);
                        clItemRow.setInt("seq",dtRow.getInt("seq"));
                        clItemRow.setInt("sub_seq",i);
                        clItemRow.setString("eam_item_code",itemRow.getString("eam_item_code"));
                        clItemRow.setInt("eam_item_seq",itemRow.getInt("seq"));
                        clItemRow.setString("mdt_content",itemRow.getString("mdt_content"));
                        clItemRow.setInt("val_src_type",itemRow.getInt("val_src_type"));
                        clItemRow.setString("spl_std",itemRow.getString("spl_std"));
                        clItemRow.setInt("item_rs",0);
                        masterDaoHelper.insertTable("qc_eam_cl_item",clItemRow);
                    }
                }
            }
        }
        // The generated code is returned under acl_code so the caller can find the new document.
        result.setString("acl_code",clCode);
        return result;
    }



}
