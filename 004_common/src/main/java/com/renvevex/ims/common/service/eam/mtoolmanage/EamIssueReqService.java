/*
 * Issues one tool (mtool) out of its store and records the issue against an audit document.
 * Callers use one shared params row: generateAuditCode fills aaudit_code if it is missing, and
 * checkMtoolCode validates org_code and mtool_code and stores the loaded tool row and model row in
 * params as "dsLpn" and "mmdRow". insertMtoolIssue reads those entries back, so it depends on both
 * earlier calls having run on the same params. It then upserts the header and detail audit rows
 * and adds a per-tool line. It also refreshes the header status, marks the tool as out, logs that
 * change, writes a transaction row and copies a few tool fields back into params for the caller.
 */
package com.renvevex.ims.common.service.eam.mtoolmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class EamIssueReqService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private EamServiceIntercept eamServiceIntercept;

    /**
     * 生成异常单号
     *
     * @param params org_code
     */
    public void generateAuditCode(DataRow params) {
        // An existing aaudit_code is kept as is, so calling this again on the same params does not
        // draw a second number from the code rule.
        if (params.exists("aaudit_code")) {
            return;
        }

        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        DataRow codeParams = new DataRowImpl();
        codeParams.setString("dn_rule_code", "EAM_AUDIT_CODE");
        codeParams.setString("org_code", orgCode);
        // The audit number comes from the EAM_AUDIT_CODE numbering rule, scoped to the given
        // org_code.
        String code = bsService.createCode(codeParams);
        params.setString("aaudit_code", code);
    }

    /**
     * 验证工具编码
     *
     * @param params org_code,mtool_code
     */
    public void checkMtoolCode(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String mtoolCode = checkHelper.checkParamsAndGetValue(params, "mtool_code", 3L, String.class);

        // Loads the bs_mtool row for this org and tool; it is kept in params as dsLpn so
        // insertMtoolIssue can reuse it without reading it again.
        DataRow param = DataRowImpl.create();
        param.setString("model_code", "bs_mtool");
        param.setString("mtool_code", mtoolCode);
        param.setString("org_code", orgCode);
        param.setLong("check_type", 9L);
        DataRow dsLpn = checkHelper.checkData(param);
        Params dsLpnParams = new Params(dsLpn);
        params.setObject("dsLpn", dsLpnParams);

        // 验证stat
        checkHelper.checkStat(dsLpn, "mtool_code", "mtool_stat", 0);
        // loc_stat is checked against 1 here, the same value insertMtoolIssue later passes as
        // old_loc_stat when it sets the tool's loc_stat to 2.
        checkHelper.checkStat(dsLpn, "mtool_code", "loc_stat", 1);

        // 在库
        BusinessAssertion.isNotBlank(dsLpn.getString("store_code"),
                messageHelper.getAsFormat("eam.msg.0381", mtoolCode)
        );
        // 仓库存在
        checkHelper.checkData("bs_store", dsLpn, 1L);

        // 验证工具型号
        DataRow mdParam = DataRowImpl.create();
        // Loads the tool's model row through the mmd_code held on the tool row; it is kept in
        // params as mmdRow for the save step.
        mdParam.setString("model_code", "bs_mtool_md");
        mdParam.setString("mmd_code", dsLpn.getString("mmd_code"));
        mdParam.setString("org_code", orgCode);
        mdParam.setLong("check_type", 9L);
        DataRow mmdRow = checkHelper.checkData(mdParam);
        Params mmdRowParams = new Params(mmdRow);
        params.setObject("mmdRow", mmdRowParams);

        // A limit of 0 in either field switches that scrap check off, because of the "> 0" guard
        // in each condition below.
        long scrapWarnTimes = mmdRow.getLong("scrap_warn_times");
        long scrapWarnDays = mmdRow.getLong("scrap_warn_days");

        // 报废警告次数, 总使用次数超过报废警告次数无法领用
        long totUsedTimes = dsLpn.getLong("tot_used_times");
        // Blocks at or above the limit: with scrap_warn_times 100, a tool used 99 times passes and
        // one used 100 times is rejected; with scrap_warn_times 0 it always passes.
        boolean timesBool = totUsedTimes >= scrapWarnTimes && scrapWarnTimes > 0;
        BusinessAssertion.isFalse(timesBool,
                messageHelper.getAsFormat("eam.msg.0301",
                        messageHelper.get("column.mtool_code"),
                        mtoolCode, totUsedTimes, scrapWarnTimes
                )
        );

        // 报废警告天数, 创建日期与服务器日期差超过报废警告天数无法领用
        Date createdDate = dsLpn.getDate("created_date");
        // Age is counted in days from the tool's created_date to the database server time; with
        // scrap_warn_days 365, a tool created 365 days ago gives countDay 365 and is rejected.
        long countDay = CoreUtils.differenceOfDays(createdDate, masterDaoHelper.getServerDateTime());
        boolean dayBool = countDay >= scrapWarnDays && scrapWarnDays > 0;
        BusinessAssertion.isFalse(dayBool,
                messageHelper.getAsFormat("eam.msg.0302",
                        messageHelper.get("column.mtool_code"),
                        mtoolCode, countDay, scrapWarnDays
                )
        );

        // The hook gets a copy of params, and whatever it writes to outParams is merged back into
        // params, so it can add keys or overwrite existing ones.
        checkHelper.checkCustomInterfaceCall(() -> {
            DataRow inParams = DataRowImpl.create().addAll(params);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamCheckForMtoolOutApi(inParams, outParams, 1);
            params.addAll(outParams);
        });
    }

    @MasterTransactional
    public void insertMtoolIssue(DataRow params) {
        // These values are read as given; the checks and lookups they need are done in
        // checkMtoolCode.
        String orgCode = params.getString("org_code");
        String mtoolCode = params.getString("mtool_code");
        String aauditCode = params.getString("aaudit_code");

        // Both rows are taken from the params entries that checkMtoolCode placed there.
        DataRow dsLpn = params.getObject("dsLpn", DataRow.class);
        DataRow mmdRow = params.getObject("mmdRow", DataRow.class);

        String userCode = requestHelper.getUser().getUserCode();
        // One server timestamp is reused for the post, audit and transaction dates so they all
        // match.
        java.util.Date now = masterDaoHelper.getServerDateTime();

        // Insert eam_au_mmd_hd
        String auMmdSql =
                "select audit_stat from eam_au_mmd_hd where org_code=:org_code and audit_code=:aaudit_code and audit_type=:audit_type";
        DataRow auMmdParams = DataRowImpl.create();
        auMmdParams.setString("org_code", orgCode);
        auMmdParams.setString("aaudit_code", aauditCode);
        auMmdParams.setInt("audit_type", 2);
        // The header is looked up with audit_type 2; if none exists, one is created with
        // audit_stat 2 and audit_src_type 2.
        DataRow auMmdRow = masterDaoHelper.selectOne(auMmdSql, auMmdParams);
        if (auMmdRow == null) {
            DataRow param = DataRowImpl.create();
            param.setObject("org_code", orgCode);
            param.setObject("audit_code", aauditCode);
            param.setObject("audit_type", 2);
            param.setObject("audit_stat", 2);
            param.setObject("post_by", userCode);
            param.setObject("post_date", now);
            param.setObject("audit_by", userCode);
            param.setObject("audit_date", now);
            param.setObject("audit_src_type", 2);
            masterDaoHelper.insertTable("eam_au_mmd_hd", param);
            // Selects the header again after the insert, because auMmdRow is still null at this
            // point and its audit_stat is read further down.
            auMmdRow = masterDaoHelper.selectOne(auMmdSql, auMmdParams);
        }

        // There is at most one detail row per model and store within an audit; each further tool
        // of the same model from the same store raises that row's quantities.
        String auMmdDtSql = """
                select seq,cmp_qty,qty,eam_rtn_stat,eam_rcv_stat from eam_au_mmd_dt where org_code=:org_code\s
                and audit_code=:aaudit_code and mmd_code=:mmd_code and store_code=:store_code""";
        DataRow auMmdDtParams = DataRowImpl.create();
        auMmdDtParams.setString("org_code", orgCode);
        auMmdDtParams.setString("aaudit_code", aauditCode);
        auMmdDtParams.setString("mmd_code", dsLpn.getString("mmd_code"));
        auMmdDtParams.setString("store_code", dsLpn.getString("store_code"));
        DataRow auMmdDtRow = masterDaoHelper.selectOne(auMmdDtSql, auMmdDtParams);
        if (auMmdDtRow == null) {
            String seqSql = """
                    select
                    case\s
                    when max(seq)+1 is null then 1 else max(seq)+1
                    end seq
                    from
                    eam_au_mmd_dt
                    where
                    org_code = :org_code
                    and audit_code = :aaudit_code
                    """;
            // The next seq is max(seq)+1 within the audit, or 1 for its first detail; seqs 1 and 2
            // give 3. The outer params supply org_code and aaudit_code as bind values.
            DataRow seqRow = masterDaoHelper.selectOne(seqSql, params);
            auMmdDtParams.setString("audit_code", aauditCode);
            long seq = seqRow.getLong("seq");
            auMmdDtParams.setObject("seq", seq);
            auMmdDtParams.setObject("qty", BigDecimal.ONE);
            auMmdDtParams.setObject("cmp_qty", BigDecimal.ONE);
            // Both the receive flag and the return flag are copied from the model's is_mtool_rcvtn
            // value.
            auMmdDtParams.setObject("enable_eam_rcv", mmdRow.getString("is_mtool_rcvtn"));
            auMmdDtParams.setObject("enable_eam_rtn", mmdRow.getString("is_mtool_rcvtn"));
            auMmdDtParams.setObject("good_qty", BigDecimal.ZERO);
            auMmdDtParams.setObject("bad_qty", BigDecimal.ZERO);
            auMmdDtParams.setObject("au_fm_qty", BigDecimal.ZERO);
            auMmdDtParams.setObject("smqc_qty", BigDecimal.ZERO);
            auMmdDtParams.setObject("smqc_stat", 1);
            auMmdDtParams.setObject("eam_rcv_stat", 0);
            auMmdDtParams.setObject("eam_rtn_stat", 0);

            // 如果在bs_org_prm存在,就是质检工具
            boolean contains = bsOrgPrmService.contain(orgCode, "bsp046", new Object[] { mmdRow.getInt("mmd_type") });
            if (contains) {
                auMmdDtParams.setObject("enable_eam_qc", "y");
            } else {
                auMmdDtParams.setObject("enable_eam_qc", "n");
            }

            masterDaoHelper.insertTable("eam_au_mmd_dt", auMmdDtParams);
        } else {
            DataRow updateMmdDtParam = DataRowImpl.create();
            // Each issue adds one to qty and cmp_qty, so a detail with qty 2 becomes 3.
            updateMmdDtParam.setObject("qty", NumberUtils.add(auMmdDtRow.getNumeric("qty"), BigDecimal.ONE));
            updateMmdDtParam.setObject("cmp_qty", NumberUtils.add(auMmdDtRow.getNumeric("cmp_qty"), BigDecimal.ONE));
            // A receive status of 2 is set back to 1, because a new tool has just joined this
            // detail; return status follows the same rule below.
            if (2 == auMmdDtRow.getInt("eam_rcv_stat")) {
                updateMmdDtParam.setObject("eam_rcv_stat", 1);
                updateMmdDtParam.setObject("old_eam_rcv_stat", auMmdDtRow.getObject("eam_rcv_stat"));
            }
            if (2 == auMmdDtRow.getInt("eam_rtn_stat")) {
                updateMmdDtParam.setObject("eam_rtn_stat", 1);
                updateMmdDtParam.setObject("old_eam_rtn_stat", auMmdDtRow.getObject("eam_rtn_stat"));
            }
            // updateTable is given the new values together with old_-prefixed copies of the key
            // fields and of the values just read; the header and bs_mtool updates use the same
            // pattern.
            updateMmdDtParam.setObject("old_qty", auMmdDtRow.getObject("qty"));
            updateMmdDtParam.setObject("old_cmp_qty", auMmdDtRow.getObject("cmp_qty"));
            updateMmdDtParam.setObject("old_audit_code", aauditCode);
            updateMmdDtParam.setObject("old_org_code", orgCode);
            updateMmdDtParam.setObject("old_seq", auMmdDtRow.getObject("seq"));
            masterDaoHelper.updateTable("eam_au_mmd_dt", updateMmdDtParam);
        }

        // Insert eam_au_mtool_dt
        // 重新查询
        auMmdDtRow = masterDaoHelper.selectOne(auMmdDtSql, auMmdDtParams);

        // 获取sub_seq
        String subSeqSql = """
                select
                case\s
                when max(sub_seq)+1 is null then 1 else max(sub_seq)+1
                end sub_seq
                from
                eam_au_mtool_dt
                where
                org_code = :org_code
                and audit_code = :audit_code
                and seq = :seq""";
        // sub_seq counts per-tool lines within one audit and seq, starting at 1 in the same max+1
        // way.
        DataRow subSeqParams = DataRowImpl.create();
        subSeqParams.setObject("seq", auMmdDtRow.getObject("seq"));
        subSeqParams.setObject("org_code", orgCode);
        subSeqParams.setObject("audit_code", aauditCode);
        DataRow subSeqRow = masterDaoHelper.selectOne(subSeqSql, subSeqParams);

        // One per-tool line with qty 1, quality status 2, and its receive, return and
        // store-confirm flags set to "n".
        DataRow row10 = DataRowImpl.create();
        row10.setObject("org_code", orgCode);
        row10.setObject("audit_code", aauditCode);
        row10.setObject("seq", auMmdDtRow.getObject("seq"));
        row10.setObject("sub_seq", subSeqRow.getObject("sub_seq"));
        row10.setObject("mmd_code", dsLpn.getObject("mmd_code"));
        row10.setObject("mtool_code", mtoolCode);
        row10.setObject("qlty_stat", 2);
        row10.setObject("store_code", dsLpn.getObject("store_code"));
        row10.setObject("storeloc_code", dsLpn.getObject("storeloc_code"));
        row10.setObject("qty", BigDecimal.ONE);
        row10.setObject("is_eam_rcv", "n");
        row10.setObject("is_eam_rtn", "n");
        row10.setObject("au_qc_stat", 0);
        row10.setObject("is_store_cfm", "n");
        masterDaoHelper.insertTable("eam_au_mtool_dt", row10);

        // 变动 hd 的 audit_stat
        DataRow hdDataRow = DataRowImpl.create();
        hdDataRow.setObject("old_org_code", orgCode);
        hdDataRow.setObject("old_audit_code", aauditCode);
        hdDataRow.setObject("old_audit_stat", auMmdRow.getObject("audit_stat"));
        String sqlDt3 =
                "select 1 from eam_au_mmd_dt where org_code=:org_code and audit_code=:aaudit_code and (enable_eam_rcv='y' or enable_eam_rtn='y' or qty>cmp_qty)";
        // A detail is still pending if receive or return is enabled, or if qty exceeds cmp_qty.
        // Rows written here keep qty equal to cmp_qty, so in practice is_mtool_rcvtn "y" keeps the
        // header at 2, and all "n" lets it become 3.
        Boolean hasData = masterDaoHelper.hasData(sqlDt3, params);
        // 如果dt表没有待处理的数据, 就调整状态为已完成
        if (!hasData) {
            hdDataRow.setObject("audit_stat", 3);
            auMmdRow.setObject("audit_stat", 3);
        } else {
            hdDataRow.setObject("audit_stat", 2);
            auMmdRow.setObject("audit_stat", 2);
        }
        masterDaoHelper.updateTable("eam_au_mmd_hd", hdDataRow);

        // Update bs_mtool
        DataRow mtoolUpdateDataRow = DataRowImpl.create();
        // Marks the tool as out: loc_stat goes from 1 to 2 and its storage location is cleared.
        mtoolUpdateDataRow.setObject("loc_stat", 2);
        mtoolUpdateDataRow.setNull("storeloc_code");
        mtoolUpdateDataRow.setObject("old_loc_stat", 1);
        mtoolUpdateDataRow.setObject("old_storeloc_code", dsLpn.getObject("storeloc_code"));
        mtoolUpdateDataRow.setObject("old_mtool_code", mtoolCode);
        mtoolUpdateDataRow.setObject("old_org_code", orgCode);
        masterDaoHelper.updateTable("bs_mtool", mtoolUpdateDataRow);
        // Insert log
        insertLog(dsLpn, mtoolUpdateDataRow, "mtool_code");

        // Create trx_code
        DataRow codeParams = new DataRowImpl();
        codeParams.setString("org_code", orgCode);
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        // A new transaction number comes from the BS_TRX_CODE rule for the same org.
        String aTrxCode = bsService.createCode(codeParams);

        // Insert eam_mmd_trans
        DataRow transDataRow = DataRowImpl.create();
        // One outbound transaction row (io_type 2, trx_type EAM0004, qty 1) whose source points
        // back to the audit code and the detail seq.
        transDataRow.setObject("org_code", orgCode);
        transDataRow.setObject("trx_code", aTrxCode);
        transDataRow.setObject("seq", 1);
        transDataRow.setObject("trx_type", "EAM0004");
        transDataRow.setObject("trx_date", now);
        transDataRow.setObject("mmd_code", dsLpn.getObject("mmd_code"));
        transDataRow.setObject("mtool_code", dsLpn.getObject("mtool_code"));
        transDataRow.setObject("io_type", 2);
        transDataRow.setObject("store_code", dsLpn.getObject("store_code"));
        transDataRow.setObject("qty", BigDecimal.ONE);
        transDataRow.setObject("src_trx_code", aauditCode);
        transDataRow.setObject("src_trx_seq", auMmdDtRow.getObject("seq"));
        masterDaoHelper.insertTable("eam_mmd_trans", transDataRow);

        // 自定义接口
        checkHelper.checkCustomInterfaceCall(() -> {
            // Same hook pattern as in checkMtoolCode: the hook reads a copy of params, and its
            // outputs are merged back into params.
            DataRow inParams = DataRowImpl.create().addAll(params);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamSaveForMtoolOutApi(inParams, outParams, 1);
            params.addAll(outParams);
        });

        // outParams
        params.setString("mmd_code", dsLpn.getString("mmd_code"));
        // These params entries, together with mmd_code just above, give the caller the tool's
        // model, store, location and model name after the save.
        params.setString("store_code", dsLpn.getString("store_code"));
        params.setString("storeloc_code", dsLpn.getString("storeloc_code"));
        params.setString("mmd_name", mmdRow.getString("mmd_name"));
    }

    /**
     * Writes an "m" type log entry holding the update row, with the entity's codeName column value
     * as doc_code.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String codeName) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeName));
        masterDaoHelper.insertImsLog(logParams);
    }

}
