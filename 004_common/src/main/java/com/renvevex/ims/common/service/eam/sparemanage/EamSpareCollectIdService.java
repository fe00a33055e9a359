/*
 * Records the collection of one spare item for an org. eamCheckSpareForLy validates the spare
 * through EamSpareCommonService and returns a row holding dsspare, dsout and related rows.
 * insertDb reads those same keys and applies every change in one master transaction. It releases
 * the spare when its loc_stat is 1 and, when an outbound row exists, marks the matching
 * eam_au_spare_dt line as received and recomputes the parent eam_au_smd_dt status. It writes an
 * eam_smd_trans record only for a released spare, and its results go back through the caller's
 * dataRow rather than a return value.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class EamSpareCollectIdService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Supplies new transaction codes through createCode.
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads org-level parameter lists, used here to decide whether an outbound row is mandatory.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private EamSpareCommonService eamSpareCommonService;

    /**
     * spareForLy must carry dsspare and dssmd; dsout is optional. Both are read without null
     * checks.
     */
    @MasterTransactional
    public void insertDb(DataRow dataRow, DataRow spareForLy) {

        String orgCode = checkHelper.checkParamsAndGetValue(
                dataRow, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(
                dataRow, "spare_code", 3L, String.class);
        DataRow dsSpare = spareForLy.getObject("dsspare", DataRow.class);
        DataRow spareMd = spareForLy.getObject("dssmd", DataRow.class);
        DataRow dsOut = spareForLy.getObject("dsout", DataRow.class);

        Date now = masterDaoHelper.getServerDateTime();
        String userCode = requestHelper.getUser().getUserCode();
        DataRow pjParams = DataRowImpl.create();
        pjParams.setString("model_code", "bs_spare");
        pjParams.setString("org_code", orgCode);
        pjParams.setString("spare_code", dsSpare.getString("spare_code"));
        pjParams.setLong("check_type", 3L);
        DataRow bsSpare = checkHelper.checkData(pjParams);
        // Only a spare whose loc_stat is exactly 1 is moved to 2 with its storeloc_code cleared.
        // The same flag later decides whether a transaction row is written, so the spare update
        // and the transaction record happen together or not at all.
        boolean locStatBool = bsSpare.getInt("loc_stat") == 1;
        if (locStatBool) {
            DataRow updateSpare = DataRowImpl.create();
            updateSpare.setObject("loc_stat", 2);
            updateSpare.setNull("storeloc_code");
            // updateTable receives the new values together with old_-prefixed key and prior
            // values. Here the key is the org and the spare code taken from the freshly checked
            // bs_spare row.
            updateSpare.setObject("old_org_code", orgCode);
            updateSpare.setObject("old_spare_code", bsSpare.getObject("spare_code"));
            updateSpare.setObject("old_loc_stat", bsSpare.getObject("loc_stat"));
            updateSpare.setObject("old_storeloc_code", bsSpare.getObject("storeloc_code"));
            masterDaoHelper.updateTable("bs_spare", updateSpare);
            //记录备件更新日志
            insertLog(bsSpare, updateSpare, "spare_code");
        }

        // When dsOut is absent, no audit rows change, and audit_code and ref_code are not returned
        // to the caller.
        if (dsOut != null) {
            DataRow updateSpareDt = DataRowImpl.create();
            updateSpareDt.setObject("is_eam_rcv", "y");//spare--eam_rcv
            updateSpareDt.setObject("eam_rcv_by", userCode);
            updateSpareDt.setObject("eam_rcv_date", now);
            updateSpareDt.setObject("old_org_code", dsOut.getObject("org_code"));
            updateSpareDt.setObject("old_audit_code", dsOut.getObject("audit_code"));
            updateSpareDt.setObject("old_seq", dsOut.getObject("seq"));
            updateSpareDt.setObject("old_sub_seq", dsOut.getObject("sub_seq"));
            updateSpareDt.setObject("old_is_eam_rcv", "n");
            updateSpareDt.setObject("old_eam_rcv_by", null);
            updateSpareDt.setObject("old_eam_rcv_date", null);
            // This update must run before the hasData query below, so that the line just marked
            // 'y' is no longer counted as unreceived.
            masterDaoHelper.updateTable("eam_au_spare_dt", updateSpareDt);
            DataRow smdDtParams = DataRowImpl.create();
            smdDtParams.setString("model_code", "eam_au_smd_dt");
            smdDtParams.setObject("org_code", dsOut.getObject("org_code"));
            smdDtParams.setObject("audit_code", dsOut.getObject("audit_code"));
            smdDtParams.setObject("seq", dsOut.getObject("seq"));
            smdDtParams.setLong("check_type", 1L);
            DataRow dsAuSmdDt = checkHelper.checkData(smdDtParams);
            String dtSql = "select 1 from eam_au_spare_dt where org_code=:org_code and audit_code=:audit_code and seq=:seq and is_eam_rcv = 'n'";
            // flag stays true while any line of the same seq is still 'n'. For example, with two
            // spare lines under one seq and one now received, eam_rcv_stat becomes 1; once the
            // last line is received, it becomes 2.
            Boolean flag = masterDaoHelper.hasData(dtSql, dsOut);
            DataRow updateSmdDt = DataRowImpl.create();
            updateSmdDt.setObject("eam_rcv_stat", flag ? 1 : 2);
            updateSmdDt.setObject("old_org_code", dsAuSmdDt.getObject("org_code"));
            updateSmdDt.setObject("old_audit_code", dsAuSmdDt.getObject("audit_code"));
            updateSmdDt.setObject("old_seq", dsAuSmdDt.getObject("seq"));
            updateSmdDt.setObject("old_eam_rcv_stat", dsAuSmdDt.getObject("eam_rcv_stat"));
            // eam_rtn_stat is reset to 1 only when it was 2, and its old value is sent only in
            // that case. Other values are left untouched.
            if (dsAuSmdDt.getInt("eam_rtn_stat") == 2) {
                updateSmdDt.setObject("eam_rtn_stat", 1);
                updateSmdDt.setObject("old_eam_rtn_stat", dsAuSmdDt.getObject("eam_rtn_stat"));
            }
            masterDaoHelper.updateTable("eam_au_smd_dt", updateSmdDt);
        }
        if (locStatBool) {
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", orgCode);
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            DataRow transDataRow = DataRowImpl.create();
            transDataRow.setObject("org_code", orgCode);
            // trx_code is a new number generated from the BS_TRX_CODE rule for this org.
            transDataRow.setObject("trx_code", bsService.createCode(codeParams));
            transDataRow.setObject("seq", 1);
            transDataRow.setObject("trx_type", "EAM0032");
            transDataRow.setObject("trx_date", now);
            transDataRow.setObject("smd_code", dsSpare.getObject("smd_code"));
            transDataRow.setObject("spare_code", dsSpare.getObject("spare_code"));
            transDataRow.setObject("io_type", 2);
            transDataRow.setObject("store_code", dsSpare.getObject("store_code"));
            transDataRow.setObject("qty", BigDecimal.ONE);
            // Without an outbound row, the source code is null and the source seq falls back to 1.
            transDataRow.setObject("src_trx_code", dsOut != null ? dsOut.getString("audit_code") : null);
            transDataRow.setObject("src_trx_seq", dsOut != null ? dsOut.getObject("seq") : 1);
            masterDaoHelper.insertTable("eam_smd_trans", transDataRow);
        }
        // Spare model fields are written into the caller's row as output.
        dataRow.setString("smd_code", spareMd.getString("smd_code"));
        dataRow.setString("smd_name", spareMd.getString("smd_name"));
        dataRow.setString("smd_type", spareMd.getString("smd_type"));
        if (dsOut != null) {
            String sql = "select ref_code from eam_au_smd_hd where org_code=:org_code and audit_code=:audit_code and ref_code is not null";
            // ref_code is copied only when the header has a non-null one. audit_code is set
            // whenever dsOut exists.
            DataRow refRow = masterDaoHelper.selectOne(sql, dsOut);
            if (refRow != null) {
                dataRow.setString("ref_code", refRow.getString("ref_code"));
            }
            dataRow.setString("audit_code", dsOut.getString("audit_code"));
        }
    }

    /**
     * Passes the inputs under a-prefixed names, with the check flags set to 'y', asking for a
     * spare with loc_stat 1 and is_spare_rcvtn 'y'. If the org's bsp058 parameter list contains
     * the spare's smd_type, an outbound row is required. When none is found, the eam.msg.0380
     * message, formatted with the spare code, is raised.
     */
    public DataRow eamCheckSpareForLy(DataRow dataRow) {
        String orgCode = checkHelper.checkParamsAndGetValue(
                dataRow, "org_code", 3L, String.class);
        String spareCode = checkHelper.checkParamsAndGetValue(
                dataRow, "spare_code", 3L, String.class);
        DataRow inParams = DataRowImpl.create();
        inParams.setString("aorg_code", orgCode);
        inParams.setString("aspare_code", spareCode);
        inParams.setString("check_loc_stat", "y");
        inParams.setInt("aloc_stat", 1);
        inParams.setString("check_is_spare_rcvtn", "y");
        inParams.setString("ais_spare_rcvtn", "y");
        DataRow result = eamSpareCommonService.eamCheckSpareForLy(inParams);
        DataRow dsSpare = result.getObject("dsspare", DataRow.class);
        DataRow dsOut = result.getObject("dsout", DataRow.class);
        boolean bsp058 = bsOrgPrmService.getList(orgCode, "bsp058", false).contains(dsSpare.getString("smd_type"));
        BusinessAssertion.isFalse(bsp058 && dsOut == null,
                messageHelper.getAsFormat("eam.msg.0380",
                        messageHelper.get("column.spare_code"), spareCode));
        return result;
    }

    /*备件更新日志*/
    private void insertLog(DataRow dataRow, DataRow updateParams, String codeName) {
        // Logs the update as type 'm'. The whole update row is stored as log_data, and the value
        // of column codeName from the original row is used as doc_code.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{codeName}));
        masterDaoHelper.insertImsLog(logParams);
    }

}
