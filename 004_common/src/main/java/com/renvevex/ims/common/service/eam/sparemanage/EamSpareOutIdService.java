/*
 * Issues a single spare part out of stock by its spare code, sharing one DataRow across three
 * public calls. checkSpareCode validates the spare, its store and location state and its model's
 * scrap-warning limits, then stores the code under "sid". generateAuditCode fills "aaudit_code"
 * when it is absent. insertAuSmdHdIssueBill reads org_code, sid and aaudit_code, so both other
 * calls must run before it. It then reuses or creates the issue header, adds or increments a
 * detail line per model and store, adds a per-spare line, updates header status, takes the spare
 * off its location, and writes a stock transaction.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 备件出库 - 通过ID
 */
public class EamSpareOutIdService extends BaseService {

    //服务声明 -------------------------------------------------------

    @Autowired
    private BsService bsService;

    /**
     * Supplies organization parameter bsp055, whose list of model types decides whether quality
     * inspection is enabled on a newly created detail line.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Extension hook called at the end of both checking and saving; it gets a copy of the shared
     * DataRow, and what it writes to its output row is merged back.
     */
    @Autowired
    private EamServiceIntercept eamServiceIntercept;

    //逻辑 -------------------------------------------------------

    /**
     * 主逻辑 - 校验备件编码
     * <pre>
     *     - 获取 bs_spare 数据
     *     - bs_spare 数据校验
     *     - 获取 bs_spare_md 数据
     *     - 报废预警天数和报废预警次数校验
     *     - 存入参数，提供下一个服务使用
     * </pre>
     *
     * @param dataRow 数据
     */
    public void checkSpareCode(DataRow dataRow) {
        //组织编码
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);

        //备件编号
        String spareCode = checkHelper.checkParamsAndGetValue(dataRow, "spare_code", 3L, String.class);

        //1.获取数据
        DataRow params = DataRowImpl.create();
        // The lookup is keyed by organization and spare code; the spare itself comes back nested
        // under "dsspare".
        params.setString("org_code", orgCode);
        params.setString("spare_code", spareCode);
        DataRow bsGetSpare = bsService.bsGetSpareDataRow(params);
        // Null here means no spare matched; the first assertion below turns that into a business
        // error.
        DataRow dsLpn = bsGetSpare.getObject("dsspare", DataRow.class);

        //2.校验
        BusinessAssertion.isFalse(dsLpn == null, checkHelper.getColumnUndefinedMsg(dataRow, "spare_code", "org_code"));
        //状态是否可操作
        boolean spareStatBool = dsLpn.getInt("spare_stat") != 0;
        // Only spare_stat 0 passes; any other status stops the issue.
        BusinessAssertion.isFalse(spareStatBool, checkHelper.getColumnStatNotOptMsg(dsLpn, "spare_code", "spare_stat"));
        //库位状态是否可操作
        boolean locStatBool = dsLpn.getInt("loc_stat") != 1;
        // Only loc_stat 1 passes; insertAuSmdHdIssueBill later moves it to 2, so an already issued
        // spare fails here on a second try.
        BusinessAssertion.isFalse(locStatBool, checkHelper.getColumnStatNotOptMsg(dsLpn, "spare_code", "loc_stat"));
        //备件在仓库内才可以操作
        boolean storeBool = dsLpn.existsAndNotEmpty("store_code");
        // The spare must have a non-empty store_code, otherwise message eam.msg.0164 is raised
        // with the spare and organization codes.
        BusinessAssertion.isTrue(storeBool, messageHelper.getAsFormat("eam.msg.0164", spareCode, orgCode));
        // Validates the store referenced by the spare's store_code through the shared check
        // helper.
        checkHelper.checkData("bs_store", dsLpn, 1L);

        //3.校验2
        DataRow mdParam = DataRowImpl.create();
        // Model row lookup with check_type 11; the returned row supplies both scrap-warning
        // limits.
        mdParam.setString("model_code", "bs_spare_md");
        mdParam.setString("smd_code", dsLpn.getString("smd_code"));
        mdParam.setString("org_code", orgCode);
        mdParam.setLong("check_type", 11L);
        DataRow spareMdDataRow = checkHelper.checkData(mdParam);
        long scrapWarnTimes = spareMdDataRow.getLong("scrap_warn_times");
        long scrapWarnDays = spareMdDataRow.getLong("scrap_warn_days");
        long totUsedTimes = dsLpn.getLong("tot_used_times");
        // A limit of zero disables the count check; with limit 50, a spare used 50 times is
        // rejected while 49 uses pass.
        boolean timesBool = totUsedTimes >= scrapWarnTimes && scrapWarnTimes > 0L;
        BusinessAssertion.isFalse(timesBool, messageHelper.getAsFormat("eam.msg.0301", messageHelper.get("column.spare_code"), spareCode, totUsedTimes, scrapWarnTimes));
        Date createdDate = dsLpn.getDate("created_date");
        // Days between the spare's creation date and the database server's current time, so the
        // result does not depend on the application host's clock.
        long countDay = CoreUtils.differenceOfDays(createdDate, masterDaoHelper.getServerDateTime());
        // Same rule as the usage count: with scrapWarnDays 30, a spare 30 days old is rejected, 29
        // passes, and 0 turns the check off.
        boolean dayBool = countDay >= scrapWarnDays && scrapWarnDays > 0L;
        BusinessAssertion.isFalse(dayBool, messageHelper.getAsFormat("eam.msg.0302", messageHelper.get("column.spare_code"), spareCode, countDay, scrapWarnDays));

        //存参数
        dataRow.setObject("sid", dsLpn.getObject("spare_code"));

        //调用校验拓展功能点
        checkHelper.checkCustomInterfaceCall(() -> {
            // The hook sees a copy, so it cannot change dataRow except through what it returns in
            // outParams.
            DataRow inParams = DataRowImpl.create().addAll(dataRow);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamCheckForSpareOutApi(inParams, outParams, 2);
            dataRow.addAll(outParams);
        });

    }

    /**
     * All inserts and updates below run in one master-database transaction; expects org_code, sid
     * and aaudit_code in dataRow.
     */
    @MasterTransactional
    public void insertAuSmdHdIssueBill(DataRow dataRow) {
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String spareCode = checkHelper.checkParamsAndGetValue(dataRow, "sid", 3L, String.class);
        String aauditCode = checkHelper.checkParamsAndGetValue(dataRow, "aaudit_code", 3L, String.class);

        // One timestamp is reused for post, audit and transaction dates so every row written here
        // carries the same time.
        String userCode = requestHelper.getUser().getUserCode();
        Date now = masterDaoHelper.getServerDateTime();

        //获取 bs_spare 数据
        DataRow sparParam = DataRowImpl.create();
        sparParam.setString("spare_code", spareCode);
        sparParam.setString("org_code", orgCode);
        String dsLpnSql = "select\n" +
                "  bs_spare.*,bs_spare_md.smd_name\n" +
                "from\n" +
                "  bs_spare\n" +
                "left join bs_spare_md on\n" +
                "  bs_spare.org_code = bs_spare_md.org_code\n" +
                "  and bs_spare.smd_code = bs_spare_md.smd_code\n" +
                "where\n" +
                "  bs_spare.spare_code = :spare_code\n" +
                "  and bs_spare.org_code = :org_code";
        // The result is not null-checked; the spare is assumed to exist because checkSpareCode ran
        // first. The copied values below also reach the save hook.
        DataRow dsLpn = masterDaoHelper.selectOne(dsLpnSql, sparParam);
        dataRow.setString("smd_code", dsLpn.getString("smd_code"));
        dataRow.setString("store_code", dsLpn.getString("store_code"));
        dataRow.setString("storeloc_code", dsLpn.getString("storeloc_code"));
        dataRow.setString("smd_name", dsLpn.getString("smd_name"));

        /* 领用单 eam_au_smd_hd */
        //生成 eam_au_smd_hd 数据
        DataRow param = DataRowImpl.create();
        param.setObject("audit_code", aauditCode);
        param.setObject("org_code", orgCode);
        // audit_type 2 filters the header lookup; audit_stat 2 is not in the query and matters
        // only when a new header is inserted.
        param.setObject("audit_type", 2);
        param.setObject("audit_stat", 2);
        String hdSql = "select audit_stat from eam_au_smd_hd where audit_code = :audit_code and org_code = :org_code and audit_type = :audit_type";
        DataRow smdHdRow = masterDaoHelper.selectOne(hdSql, param);
        // The header is created only for the first spare under this audit code; re-selecting it
        // gives smdHdRow an audit_stat for the status update further down.
        if (smdHdRow == null) {
            param.setObject("post_by", userCode);
            param.setObject("post_date", now);
            param.setObject("audit_by", userCode);
            param.setObject("audit_date", now);
            param.setObject("audit_src_type", 2);
            masterDaoHelper.insertTable("eam_au_smd_hd", param);
            smdHdRow = masterDaoHelper.selectOne(hdSql, param);
        }

        //生成 eam_au_smd_dt 数据
        DataRow dtSeqParam = DataRowImpl.create();
        dtSeqParam.setString("audit_code", aauditCode);
        dtSeqParam.setString("org_code", orgCode);
        // Next detail sequence for the audit: max(seq)+1, or 1 when the audit has no lines yet.
        String sqlSmdDt = "select \n" +
                "case  \n" +
                "when max(seq)+1 is null then 1 else max(seq)+1 \n" +
                "end seq \n" +
                "from \n" +
                "eam_au_smd_dt \n" +
                "where \n" +
                "org_code = :org_code \n" +
                "and audit_code = :audit_code";
        // Computed up front but used only if no line for this model and store exists.
        DataRow dtAutoSeq = masterDaoHelper.selectOne(sqlSmdDt, dtSeqParam);
// 领用-存在一条机型跟仓库一样的明细就不用创建了，直接把数量 +1
        DataRow smdDtParam = DataRowImpl.create();
        smdDtParam.setObject("audit_code", aauditCode);
        smdDtParam.setObject("org_code", orgCode);
        smdDtParam.setObject("smd_code", dsLpn.getString("smd_code"));
        smdDtParam.setObject("store_code", dsLpn.getString("store_code"));
        String dtSql = "select seq,cmp_qty,qty,smd_code,store_code,eam_rcv_stat,eam_rtn_stat\n" +
                "from eam_au_smd_dt\n" +
                "where\n" +
                "  audit_code = :audit_code\n" +
                "  and org_code = :org_code\n" +
                "  and smd_code = :smd_code\n" +
                "  and store_code = :store_code";
        // At most one detail line is kept per audit, model and store; a match means only its
        // quantities are raised.
        DataRow smdDtRow = masterDaoHelper.selectOne(dtSql, smdDtParam);
        long aSeq = 0L;
        if (smdDtRow == null) {
            aSeq = dtAutoSeq.getLong("seq");
            smdDtParam.setObject("seq", aSeq);
            // A new line starts with quantity and completed quantity both at 1 for this spare.
            smdDtParam.setObject("qty", BigDecimal.ONE);
            smdDtParam.setObject("cmp_qty", BigDecimal.ONE);

            DataRow mdParam = DataRowImpl.create();
            mdParam.setObject("smd_code", dsLpn.getString("smd_code"));
            mdParam.setObject("org_code", orgCode);
            mdParam.setString("model_code", "bs_spare_md");
            mdParam.setLong("check_type", 1L);
            DataRow mdRow = checkHelper.checkData(mdParam);
            // Both receive and return flags are taken from the model's single is_spare_rcvtn
            // column.
            smdDtParam.setObject("enable_eam_rcv", mdRow.getString("is_spare_rcvtn"));
            smdDtParam.setObject("enable_eam_rtn", mdRow.getString("is_spare_rcvtn"));
            smdDtParam.setObject("good_qty", BigDecimal.ZERO);
            smdDtParam.setObject("bad_qty", BigDecimal.ZERO);
            smdDtParam.setObject("au_fm_qty", BigDecimal.ZERO);
            smdDtParam.setObject("smqc_qty", BigDecimal.ZERO);
            smdDtParam.setObject("smqc_stat", 1);
            smdDtParam.setObject("eam_rcv_stat", 0);
            smdDtParam.setObject("eam_rtn_stat", 0);

            // 组织参数 bsp055 包含该机型类型时启用质检
            boolean contains = bsOrgPrmService.getList(orgCode, "bsp055", false).contains(String.valueOf(mdRow.getInt("smd_type")));
            if (contains) {
                smdDtParam.setObject("enable_eam_qc", "y");
            } else {
                smdDtParam.setObject("enable_eam_qc", "n");
            }

            masterDaoHelper.insertTable("eam_au_smd_dt", smdDtParam);
        } else {
            aSeq = smdDtRow.getLong("seq");
            DataRow updateSmdDtParam = DataRowImpl.create();
            // Both counters rise by one, e.g. qty 3 and cmp_qty 3 become 4 and 4.
            updateSmdDtParam.setObject("qty", NumberUtils.add(smdDtRow.getNumeric("qty"), BigDecimal.ONE));
            updateSmdDtParam.setObject("cmp_qty", NumberUtils.add(smdDtRow.getNumeric("cmp_qty"), BigDecimal.ONE));
            // A receive status of 2 is set back to 1 when another unit joins the line; other
            // status values are left alone.
            if (2 == smdDtRow.getInt("eam_rcv_stat")) {
                updateSmdDtParam.setObject("eam_rcv_stat", 1);
                updateSmdDtParam.setObject("old_eam_rcv_stat", smdDtRow.getObject("eam_rcv_stat"));
            }
            if (2 == smdDtRow.getInt("eam_rtn_stat")) {
                updateSmdDtParam.setObject("eam_rtn_stat", 1);
                updateSmdDtParam.setObject("old_eam_rtn_stat", smdDtRow.getObject("eam_rtn_stat"));
            }
            // The old_ entries hold the row's key columns and current values, while the plain
            // names hold the new values for this update.
            updateSmdDtParam.setObject("old_seq", smdDtRow.getObject("seq"));
            updateSmdDtParam.setObject("old_qty", smdDtRow.getObject("qty"));
            updateSmdDtParam.setObject("old_cmp_qty", smdDtRow.getObject("cmp_qty"));
            updateSmdDtParam.setObject("old_audit_code", aauditCode);
            updateSmdDtParam.setObject("old_org_code", orgCode);
            updateSmdDtParam.setObject("old_smd_code", smdDtRow.getObject("smd_code"));
            updateSmdDtParam.setObject("old_store_code", smdDtRow.getObject("store_code"));
            masterDaoHelper.updateTable("eam_au_smd_dt", updateSmdDtParam);
        }

        // 生成 eam_au_spare_dt 数据
        DataRow spareSeqParam = DataRowImpl.create();
        spareSeqParam.setString("audit_code", aauditCode);
        spareSeqParam.setString("org_code", orgCode);
        spareSeqParam.setLong("seq", aSeq);
        // Sub-sequence restarts per detail line: max(sub_seq)+1 within this audit and seq, or 1
        // for the first spare on that line.
        String sqlSpareDt = "select \n" +
                "case  \n" +
                "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 \n" +
                "end sub_seq \n" +
                "from \n" +
                "eam_au_spare_dt \n" +
                "where \n" +
                "org_code = :org_code \n" +
                "and audit_code = :audit_code and seq = :seq";
        DataRow auSpareDtDataRow = masterDaoHelper.selectOne(sqlSpareDt, spareSeqParam);

        DataRow spareDtRow = DataRowImpl.create();
        spareDtRow.setObject("org_code", orgCode);
        spareDtRow.setObject("audit_code", aauditCode);
        spareDtRow.setObject("seq", aSeq);
        // Each issued spare gets its own row, qty 1, with receive, return and store-confirmation
        // flags all starting at "n".
        spareDtRow.setObject("sub_seq", auSpareDtDataRow.getObject("sub_seq"));
        spareDtRow.setObject("smd_code", dsLpn.getObject("smd_code"));
        spareDtRow.setObject("spare_code", dsLpn.getObject("spare_code"));
        spareDtRow.setObject("qlty_stat", 2);
        spareDtRow.setObject("store_code", dsLpn.getObject("store_code"));
        spareDtRow.setObject("storeloc_code", dsLpn.getObject("storeloc_code"));
        spareDtRow.setObject("qty", BigDecimal.ONE);
        spareDtRow.setObject("is_eam_rcv", "n");
        spareDtRow.setObject("is_eam_rtn", "n");
        spareDtRow.setObject("au_qc_stat", 0);
        spareDtRow.setObject("is_store_cfm", "n");
        masterDaoHelper.insertTable("eam_au_spare_dt", spareDtRow);

        //更改状态
        String sqlSmdDtParam = "select 1 from eam_au_smd_dt where org_code=:org_code and audit_code = :aaudit_code and (enable_eam_rcv = 'y' or enable_eam_rtn= 'y' or qty > cmp_qty)";
        Boolean hasData = masterDaoHelper.hasData(sqlSmdDtParam, dataRow);

        DataRow hdDataRow = DataRowImpl.create();
        hdDataRow.setObject("old_org_code", orgCode);
        hdDataRow.setObject("old_audit_code", aauditCode);
        hdDataRow.setObject("old_audit_stat", smdHdRow.getObject("audit_stat"));
        // Header stays 2 while any line still has receive or return enabled or qty above cmp_qty,
        // and becomes 3 otherwise.
        hdDataRow.setObject("audit_stat", hasData ? 2 : 3);
        masterDaoHelper.updateTable("eam_au_smd_hd", hdDataRow);

        //写日志 eam_au_smd_hd
        insertLog(dataRow, hdDataRow, "aaudit_code");

        //更改数据库1 bs_spare
        DataRow spareUpdateDataRow = DataRowImpl.create();
        spareUpdateDataRow.setObject("old_spare_code", spareCode);
        spareUpdateDataRow.setObject("old_org_code", orgCode);
        spareUpdateDataRow.setObject("old_storeloc_code", dsLpn.getObject("storeloc_code"));
        // Moves the spare from loc_stat 1 to 2 and clears its storage location; this is the state
        // change that makes the check in checkSpareCode reject it next time.
        spareUpdateDataRow.setObject("old_loc_stat", 1);
        spareUpdateDataRow.setObject("loc_stat", 2);
        spareUpdateDataRow.setNull("storeloc_code");
        masterDaoHelper.updateTable("bs_spare", spareUpdateDataRow);

        //写日志 bs_spare
        insertLog(dsLpn, spareUpdateDataRow, "spare_code");

        //生成事务编码
        DataRow bsParams = new DataRowImpl();
        bsParams.setString("org_code", orgCode);
        bsParams.setString("dn_rule_code", "BS_TRX_CODE");
        // Transaction code is drawn from the BS_TRX_CODE numbering rule for this organization.
        String aTrxCode = bsService.createCode(bsParams);

        //生成 eam_smd_trans
        DataRow transDataRow = DataRowImpl.create();
        transDataRow.setObject("org_code", orgCode);
        transDataRow.setObject("trx_code", aTrxCode);
        transDataRow.setObject("seq", 1);
        transDataRow.setObject("trx_type", "EAM0005");
        transDataRow.setObject("trx_date", now);
        transDataRow.setObject("smd_code", dsLpn.getObject("smd_code"));
        transDataRow.setObject("spare_code", dsLpn.getObject("spare_code"));
        transDataRow.setObject("io_type", 2);
        transDataRow.setObject("store_code", dsLpn.getObject("store_code"));
        transDataRow.setObject("qty", BigDecimal.ONE);
        // src_trx_code and src_trx_seq link the stock movement back to the issue audit and its
        // detail line.
        transDataRow.setObject("src_trx_code", aauditCode);
        transDataRow.setObject("src_trx_seq", aSeq);
        masterDaoHelper.insertTable("eam_smd_trans", transDataRow);

        //调用保存拓展功能点
        checkHelper.checkCustomInterfaceCall(() -> {
            // Save hook receives the shared row, now including smd_code, store_code, storeloc_code
            // and smd_name added above.
            DataRow inParams = DataRowImpl.create().addAll(dataRow);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamSaveForSpareOutApi(inParams, outParams, 2);
            dataRow.addAll(outParams);
        });
    }

    /**
     * 生成审核单号
     *
     * @param params 参数
     */
    public void generateAuditCode(DataRow params) {
        //如果已有单号则不生成
        if (params.exists("aaudit_code")) {
            // An existing code is kept, so repeated calls on the same row reuse one audit and its
            // header across several spares.
            return;
        }

        //获取参数
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        //生成编码
        DataRow codeParams = new DataRowImpl();
        codeParams.setString("dn_rule_code", "EAM_AUDIT_CODE");
        codeParams.setString("org_code", orgCode);
        // New audit code comes from the EAM_AUDIT_CODE numbering rule for the organization.
        String code = bsService.createCode(codeParams);

        //存入参数
        params.setString("aaudit_code", code);
    }

    /**
     * 插入日志
     *
     * @param dataRow      整体数据
     * @param updateParams 更改数据
     * @param codeName     单据编号列名
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String codeName) {
        // Writes a log entry of type "m" whose data is the change row and whose document code is
        // read from dataRow under the given column name.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeName));
        masterDaoHelper.insertImsLog(logParams);
    }
}
