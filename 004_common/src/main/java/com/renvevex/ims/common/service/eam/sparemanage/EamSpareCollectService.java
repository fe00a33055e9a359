/*
 * Lists and receives the spare detail lines of an audit, one line at a time.
 * getEamAuSmdDtCollectList returns the lines still waiting to be received. insertDb takes one such
 * line, identified by org, audit, smd code, seq and sub_seq, marks it received and recomputes the
 * receive status of its parent eam_au_smd_dt row in one master transaction. Unlike
 * EamSpareCollectIdService, it does not touch bs_spare or write transaction records, and the
 * caller supplies the time and the user.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Date;

public class EamSpareCollectService extends BaseService {

    /**
     * Key under which getEamAuSmdDtCollectList returns its result table.
     */
    public static final String AU_SMD_DT_TABLE = "au_smd_dt_table";

    public DataRow getEamAuSmdDtCollectList(DataRow params) {
        checkHelper.checkParamsAndGetValue(
                params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(
                params, "audit_code", 3L, String.class);
        // Only lines with is_eam_rcv 'n' appear, and only when their header line has
        // enable_eam_rcv 'y' and their spare model has smd_mg_type 1. uncmp_qty is qty minus
        // cmp_qty; for example, 5 and 2 give 3. The inner join drops header lines that have no
        // spare detail rows.
        String sql =
                "select a.org_code,a.audit_code,a.smd_code,a.store_code,b.qty,a.cmp_qty,a.qty - a.cmp_qty as uncmp_qty,c.smd_name ,\n" +
                        "s.store_name,b.seq,b.sub_seq,b.created_by,vi_created_name.created_name,b.created_date \n" +
                        "from eam_au_smd_dt a \n" +
                        "  inner join eam_au_spare_dt b on a.org_code=b.org_code and a.audit_code=b.audit_code and a.seq=b.seq\n" +
                        "  left join bs_spare_md c on a.org_code=c.org_code and a.smd_code=c.smd_code\n" +
                        "  left join bs_store s on a.org_code=s.org_code and a.store_code = s.store_code \n" +
                        "  left join vi_created_name on b.created_by=vi_created_name.user_code\n" +
                        "where a.org_code=:org_code\n" +
                        "  and a.audit_code=:audit_code\n" +
                        "  and c.smd_mg_type=1\n" +
                        "  and a.enable_eam_rcv='y'\n" +
                        "  and b.is_eam_rcv='n'";
        DataTable dateTable = masterDaoHelper.select(sql, params);
        DataRow result = DataRowImpl.create();
        result.setObject(AU_SMD_DT_TABLE, dateTable);
        return result;
    }

    /**
     * params must hold org_code, audit_code, smd_code, seq and sub_seq. The first check raises
     * eam.msg.0380 when the line is missing or already received, so a second call for the same
     * line is rejected.
     */
    @MasterTransactional
    public void insertDb(DataRow params, Date now, String userCode) {
        checkHelper.checkParamsAndGetValue(
                params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(
                params, "audit_code", 3L, String.class);
        String smdDtSql =
                "select 1 from eam_au_spare_dt where org_code=:org_code " +
                        "and audit_code=:audit_code and smd_code=:smd_code and seq =:seq and sub_seq =:sub_seq and is_eam_rcv = 'n'";
        Boolean flag = masterDaoHelper.hasData(smdDtSql, params);
        BusinessAssertion.isTrue(flag,
                messageHelper.getAsFormat("eam.msg.0380",
                        messageHelper.get("column.smd_code"), params.getString("smd_code")));
        String orgCode = params.getString("org_code");
        String auditCode = params.getString("audit_code");
        long seq = params.getLong("seq");
        long subSeq = params.getLong("sub_seq");
        DataRow updateSpareDt = DataRowImpl.create();
        updateSpareDt.setObject("is_eam_rcv", "y");//spare--eam_rcv
        updateSpareDt.setObject("eam_rcv_by", userCode);
        updateSpareDt.setObject("eam_rcv_date", now);
        updateSpareDt.setObject("old_is_eam_rcv", "n");
        updateSpareDt.setObject("old_eam_rcv_by", null);
        updateSpareDt.setObject("old_eam_rcv_date", null);
        updateSpareDt.setObject("old_org_code", orgCode);
        updateSpareDt.setObject("old_audit_code", auditCode);
        updateSpareDt.setObject("old_seq", seq);
        updateSpareDt.setObject("old_sub_seq", subSeq);
        // This update must run before the hasData query, so that the line just marked is not
        // counted as unreceived.
        masterDaoHelper.updateTable("eam_au_spare_dt", updateSpareDt);
        DataRow smdDtParams = DataRowImpl.create();
        smdDtParams.setString("model_code", "eam_au_smd_dt");
        smdDtParams.setObject("org_code", orgCode);
        smdDtParams.setObject("audit_code", auditCode);
        smdDtParams.setObject("seq", seq);
        smdDtParams.setLong("check_type", 1L);
        // checkData returns the existing eam_au_smd_dt row, and its current values become the old_
        // values sent with the update below.
        DataRow dsAuSmdDt = checkHelper.checkData(smdDtParams);
        String sql = "select 1 from eam_au_spare_dt where org_code=:org_code and audit_code=:audit_code " +
                "and seq=:seq and is_eam_rcv='n'";
        // hasData is true while another line of the same seq is still 'n', which gives
        // eam_rcv_stat 1. When this was the last such line, eam_rcv_stat becomes 2.
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        DataRow updateSmdDt = DataRowImpl.create();
        updateSmdDt.setObject("eam_rcv_stat", hasData ? 1 : 2);
        updateSmdDt.setObject("old_eam_rcv_stat", dsAuSmdDt.getObject("eam_rcv_stat"));
        updateSmdDt.setObject("old_org_code", dsAuSmdDt.getObject("org_code"));
        updateSmdDt.setObject("old_audit_code", dsAuSmdDt.getObject("audit_code"));
        updateSmdDt.setObject("old_seq", dsAuSmdDt.getObject("seq"));
        // eam_rtn_stat is reset to 1 only when it was 2; otherwise it is not part of the update.
        if (dsAuSmdDt.getInt("eam_rtn_stat") == 2) {
            updateSmdDt.setObject("eam_rtn_stat", 1);
            updateSmdDt.setObject("old_eam_rtn_stat", dsAuSmdDt.getObject("eam_rtn_stat"));
        }
        masterDaoHelper.updateTable("eam_au_smd_dt", updateSmdDt);
    }
}
