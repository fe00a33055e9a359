/*
 * Runs the spot-check flow for a tool record (bs_mtool) and its check header (eam_uk_hd) with
 * detail rows (eam_uk_dt). startSpotCheck only validates and writes nothing. confirmStartSpotCheck
 * moves the header to uk_stat 2 and the tool from mtool_stat 0 to 1. completeSpotCheck checks
 * every detail row's result against the submitted uk_rs, closes the header at uk_stat 3 and resets
 * the tool's counters. It then creates either an eam_mn or eam_rp document, or a quality
 * inspection. Each table write goes through updateTable with new values under plain keys and
 * current values under old_ keys, and is followed by insertLog.
 */
package com.renvevex.ims.common.service.eam.mtoolmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.EamCommonCheckService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcEamHdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * checkHelper, messageHelper, masterDaoHelper, requestHelper and grantHelper are not declared
 * here, so they come from BaseService.
 */
public class EamMtoolSpotCheckService extends BaseService {
    /**
     * Supplies generated document codes (createCode) and the business document log
     * (insertBsDocLog).
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads the per-organization parameter list bsp047, which decides which mmd_type values
     * qualify for quality inspection.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Creates the quality inspection in generateQcsUk.
     */
    @Autowired
    private QcEamHdService qcsEamHdService;
    /**
     * Turns numeric column values such as uk_dev_stat and uk_rs into display names for error
     * messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Provides eamCheckUkTime, run both before completion and inside completeSpotCheck.
     */
    @Autowired
    private EamCommonCheckService eamCommonCheckService;
    /**
     * @param params
     *            org_code, mtool_code, uk_code
     */
    public void startSpotCheck(DataRow params) {
        // All three keys are required; the header and the tool are looked up separately by
        // org_code, so nothing here ties uk_code to mtool_code.
        String mtoolCode = checkHelper.checkParamsAndGetValue(params, "mtool_code", 3, String.class);
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        String ukCode = checkHelper.checkParamsAndGetValue(params, "uk_code", 3, String.class);

        DataRow ukParams = DataRowImpl.create();
        ukParams.setString("model_code", "eam_uk_hd");
        ukParams.setString("org_code", orgCode);
        ukParams.setString("uk_code", ukCode);
        ukParams.setLong("check_type", 1l);
        // checkData loads the header row by model_code and keys. checkStatNot then refuses a
        // header whose uk_stat is 3 or 4.
        DataRow ukRow = checkHelper.checkData(ukParams);
        checkHelper.checkStatNot(ukRow, "uk_code", "uk_stat", new int[] { 3, 4 });

        DataRow tempParams = DataRowImpl.create();
        tempParams.setString("model_code", "bs_mtool");
        tempParams.setString("org_code", orgCode);
        tempParams.setString("mtool_code", mtoolCode);
        tempParams.setLong("check_type", 9l);
        // The tool's model (bs_mtool_md) is found through the tool's own mmd_code, so the tool row
        // must be loaded first.
        DataRow mtoolRow = checkHelper.checkData(tempParams);
        tempParams = DataRowImpl.create();
        tempParams.setString("model_code", "bs_mtool_md");
        tempParams.setString("org_code", orgCode);
        tempParams.setString("mmd_code", mtoolRow.getString("mmd_code"));
        tempParams.setLong("check_type", 9l);
        DataRow mmdRow = checkHelper.checkData(tempParams);

        // A tool still bound to a pl_code, dev_code or wp_code is refused, and the message names
        // the bound code.
        boolean isOnPl = mtoolRow.isNotNull("pl_code");
        BusinessAssertion.isFalse(isOnPl, messageHelper.getAsFormat("eam.msg.0109", mtoolCode, mtoolRow.getString("pl_code")));
        boolean isOnDev = mtoolRow.isNotNull("dev_code");
        BusinessAssertion.isFalse(isOnDev, messageHelper.getAsFormat("eam.msg.0110", mtoolCode, mtoolRow.getString("dev_code")));
        boolean isOnWp = mtoolRow.isNotNull("wp_code");
        BusinessAssertion.isFalse(isOnWp, messageHelper.getAsFormat("eam.msg.0111", mtoolCode, mtoolRow.getString("wp_code")));

        int mtoolStat = mtoolRow.getInt("mtool_stat");
        int ukStat = ukRow.getInt("uk_stat");
        // Rejects when the tool is at 1 but the header is not at 2, or when the tool is non-zero
        // and the header is at 0 or 1. Trace: tool 0 with header 0 passes both tests; tool 1 with
        // header 2 passes; tool 1 with header 1 fails.
        boolean flag = (mtoolStat == 1 && ukStat != 2)
                || (mtoolStat != 0 && Arrays.stream(new Integer[] { 0, 1 }).anyMatch(item -> item == ukStat));
        BusinessAssertion.isFalse(flag, checkHelper.getColumnStatNotOptMsg(mtoolRow, "mtool_code", "mtool_stat"));

        long scrapWarnTimes = mmdRow.getLong("scrap_warn_times");
        long totUsedTimes = mtoolRow.getLong("tot_used_times");
        // A scrap_warn_times of 0 or less turns the usage limit off. Example: warn 100 and
        // tot_used_times 100 gives 100 >= 100, so the check is refused.
        flag = scrapWarnTimes > 0 && totUsedTimes >= scrapWarnTimes;
        BusinessAssertion.isFalse(flag,
                messageHelper.getAsFormat("eam.msg.0301", messageHelper.get("column.mtool_code"), mtoolCode, totUsedTimes, scrapWarnTimes));

        // The age is counted in days from the tool's created_date to the server time. Example:
        // scrap_warn_days 365 and an age of 400 days is refused; a warn value of 0 turns this off.
        long scrapWarnDays = mmdRow.getInt("scrap_warn_days");
        long difference = CoreUtils.differenceOfDays(mtoolRow.getDate("created_date"), masterDaoHelper.getServerDateTime());
        flag = scrapWarnDays > 0 && difference >= scrapWarnDays;
        BusinessAssertion.isFalse(flag,
                messageHelper.getAsFormat("eam.msg.0302", messageHelper.get("column.mtool_code"), mtoolCode, difference, scrapWarnDays));
        // ukParams still carries org_code and uk_code, which are all this query binds. The header
        // must have at least one detail row.
        String sql = "select 1 from eam_uk_dt where org_code = :org_code and uk_code = :uk_code";
        flag = masterDaoHelper.hasData(sql, ukParams);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("bs.msg.0412", messageHelper.get("eam.msg.0001")));

    }

    @MasterTransactional
    public void confirmStartSpotCheck(DataRow dataRow) {
        // Transactional, so the header and tool updates commit or roll back together.
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3, String.class);
        String ukCode = checkHelper.checkParamsAndGetValue(dataRow, "uk_code", 3, String.class);
        String mtoolCode = checkHelper.checkParamsAndGetValue(dataRow, "mtool_code", 3, String.class);
        DataRow ukRow = checkDataUkHdRow(orgCode, ukCode);
        checkHelper.checkStatNot(ukRow, "uk_code", "uk_stat", new int[] { 3, 4 });

        int ukStat = ukRow.getInt("uk_stat");
        // The header is restamped when it is at 0 or 1, and also when it has no rk_pbdate even at
        // a later status.
        if (ukStat == 0 || ukStat == 1 || ukRow.notExistsOrIsEmpty("rk_pbdate")) {
            updateUk4confirmStartSpotCheck(ukRow);
        }
        DataRow mtoolRow = checkDataMtoolRow(orgCode, mtoolCode);
        // Only a tool at mtool_stat 0 is moved to 1; a tool at any other status is left unchanged.
        if (0 == mtoolRow.getInt("mtool_stat")) {
            updateMtool4confirmStartSpotCheck(mtoolRow);
        }
    }

    @MasterTransactional
    public DataRow completeSpotCheck(DataRow params) {
        String fields[] = { "org_code", "uk_code", "uk_rs" };
        // The three keys org_code, uk_code and uk_rs are required before anything is read.
        checkHelper.checkParams(params, fields, 5l);
        String orgCode = params.getString("org_code");
        String ukCode = params.getString("uk_code");
        int ukRs = params.getInt("uk_rs");
        Date now = masterDaoHelper.getServerDateTime();

        // Refuses a submitted uk_rs of 0, so completion needs an actual result.
        checkHelper.checkStatNot(params, "uk_code", "uk_rs", 0);

        /**
         * b.更新uk_rs,rk_pedate,uk_stat,stop_ts,stop_pts,is_sick/eam_uk_hd
         */
        DataRow ukHdRow = checkDataUkHdRow(orgCode, ukCode);

        // A header already at uk_stat 3 was completed before, and completing it again is refused.
        boolean ukStatIsFinish = ukHdRow.getInt("uk_stat") == 3;
        BusinessAssertion.isFalse(ukStatIsFinish, checkHelper.getColumnStatNotOptMsg(ukHdRow, "uk_code", "uk_stat"));

        String checkSql = "select pj_code,uk_dev_stat from eam_uk_dt where org_code = :org_code and uk_code = :uk_code and uk_dev_stat = 0";
        // selectOne binds org_code and uk_code from the loaded header. The error names the pj_code
        // of one detail row still at uk_dev_stat 0.
        DataRow checkRow = masterDaoHelper.selectOne(checkSql, ukHdRow);
        if (checkRow != null) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0199", checkRow.getString("pj_code"),
                    columnMapHelper.getColumnValueName("uk_dev_stat", checkRow.getInt("uk_dev_stat"))));
        }
        boolean flag = ukRs == 0;
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0118", columnMapHelper.getColumnValueName("uk_rs", ukRs)));

        String dtSql = "select w.global_id,w.org_code,w.uk_code,w.seq,w.uk_cyc_type,w.pj_code,\n"
                        + "  w.pj_name,w.uk_mtd,w.uk_std,w.rvalue,w.pj_type,w.uk_dev_stat,w.uk_ng_ctt,\n"
                        + "  w.uk_ng_mtd,w.uk_dpart,w.remark,w.created_by,w.created_date,w.updated_by,\n"
                        + "  w.updated_date \n" + "from eam_uk_dt w \n" + "where w.org_code=:org_code and w.uk_code=:uk_code";
        // Loads all detail rows of the header. An empty table is refused, because the result check
        // below needs at least one row.
        DataTable dtDataTable = masterDaoHelper.select(dtSql, params);
        flag = dtDataTable.isEmpty();
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("common.detail.not.empty", messageHelper.get("eam.msg.0001")));
        Optional<DataRowImpl> dtOpt = dtDataTable.stream().filter(e -> e.getInt("uk_dev_stat") == 0).findAny();
        if (dtOpt.isPresent()) {
            DataRowImpl unkonwDt = dtOpt.get();
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(unkonwDt, "pj_code", "uk_dev_stat"));
        }
        // Counts detail rows at uk_dev_stat 2 or 3. Example: rows 2,3,2 give a count of 3, equal
        // to the size, so uk_rs must be 1. Rows 2,1,3 give 2 of 3, so uk_rs 1 is refused.
        long dtGoodCount = dtDataTable.stream().filter(e -> e.getInt("uk_dev_stat") == 2 || e.getInt("uk_dev_stat") == 3).count();
        if (dtGoodCount == dtDataTable.size()) {
            if (ukRs != 1) {
                String msg = messageHelper.getAsFormat("eam.msg.0327", columnMapHelper.getColumnValueName("uk_dev_stat", 2) + "/"
                        + columnMapHelper.getColumnValueName("uk_dev_stat", 3), columnMapHelper.getColumnValueName("uk_rs", 1));
                throw new BusinessException(msg);
            }
        } else {
            if (ukRs == 1) {
                String ukRsName = columnMapHelper.getColumnValueName("uk_rs", 2);
                String msg = messageHelper.getAsFormat("eam.msg.0328", ukRsName);
                throw new BusinessException(msg);
            }
        }


        DataRow pEamCheckUkTimeRow = DataRowImpl.create();
        // eamCheckUkTime expects its keys with an "a" prefix. It runs before any write, so a
        // failure leaves nothing changed.
        pEamCheckUkTimeRow.setString("aorg_code", params.getString("org_code"));
        pEamCheckUkTimeRow.setString("auk_code", params.getString("uk_code"));
        eamCommonCheckService.eamCheckUkTime(pEamCheckUkTimeRow);
        // updateUkhdRow also overwrites uk_rs and uk_stat on ukHdRow itself. generateQcsUk later
        // reads uk_rs from this row, so the update must come first.
        updateUkhdRow(now, params, ukHdRow);
        /**
         * c.更新mtool_stat，last_uk_date，uk_used_times，is_sick/bs_mtool
         */
        DataRow mtoolRow = checkDataMtoolRow(orgCode, ukHdRow.getString("ref_code"));
        // Only the exact string "y" counts. It changes the new tool status from 6 to 2 when uk_rs
        // is 2.
        boolean isGenerateMn = "y".equals(params.getString("isGenerateMn"));
        updateMtoolRow(isGenerateMn, now, params, mtoolRow);
        DataRow result = DataRowImpl.create();
        result.setString("ref_code", ukHdRow.getString("ref_code"));
        // When a document is requested, repair_type 1 creates an eam_mn and 2 creates an eam_rp.
        // Any other value creates neither, and the quality inspection is skipped in every one of
        // these cases.
        if ("y".equals(params.getString("isGenerateMn"))) {
            int repairType = params.getInt("repair_type");
            if (repairType == 1) {
                DataRow mnRow = generateMn(ukHdRow);
                result.setString("successGenerateMn", "y");
                result.setString("eam_mn_code", mnRow.getString("eam_mn_code"));
            } else if (repairType == 2) {
                DataRow rpRow = generateEamRp(ukHdRow);
                result.setString("successGenerateEamRp", "y");
                result.setString("rp_code", rpRow.getString("rp_code"));
            }
            return result;
        }
        /**
         * d.满足条件时发起品质检验
         */
        result = generateQcsUk(ukHdRow, mtoolRow);
        return result;
    }
    /**
     * Lets a caller run only the time check ahead of completion. The returned row is always empty.
     */
    public DataRow beforeCompleteSpotCheck(DataRow params) {
        DataRow result = DataRowImpl.create();
        DataRow pEamCheckUkTimeRow = DataRowImpl.create();
        pEamCheckUkTimeRow.setString("aorg_code", params.getString("org_code"));
        pEamCheckUkTimeRow.setString("auk_code", params.getString("uk_code"));
        eamCommonCheckService.eamCheckUkTime(pEamCheckUkTimeRow);
        return result;
    }

    /**
     * Requires all four keys. The attachments come from eam_mtool_mt_pj rows matched by att_ref_id
     * = global_id. The user-name views are left joined, so an attachment whose user has no name
     * row is still returned.
     */
    public DataTable getEamMtoolMjAtts(DataRow params) {
        String fields[] = { "mmd_code", "org_code", "uk_cyc_type", "pj_code" };
        checkHelper.checkParams(params, fields, 3l);
        String sql = "select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" + "from ims_atts\n"
                        + "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n"
                        + "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n"
                        + " join eam_mtool_mt_pj on eam_mtool_mt_pj.global_id=ims_atts.att_ref_id "
                        + "where eam_mtool_mt_pj.org_code=:org_code and eam_mtool_mt_pj.mmd_code=:mmd_code " + " "
                        + "and eam_mtool_mt_pj.uk_cyc_type=:uk_cyc_type and eam_mtool_mt_pj.pj_code=:pj_code ";
        DataTable dtAtts = masterDaoHelper.select(sql, params);
        return dtAtts;
    }

    /**
     * Creates one eam_rp row for the header's ref_code, with a code from rule EAM_RP_CODE. The
     * period runs from the current server time to the end of that same day, and the other columns
     * get fixed starting values.
     */
    public DataRow generateEamRp(DataRow ukHdRow) {
        DataRow params = new DataRowImpl();
        params.setString("dn_rule_code", "EAM_RP_CODE");
        params.setString("org_code", ukHdRow.getString("org_code"));
        String code = bsService.createCode(params);
        DataRow rpRow = DataRowImpl.create();
        rpRow.setObject("org_code", ukHdRow.getString("org_code"));
        rpRow.setObject("rp_code", code);
        rpRow.setObject("eam_model_code", ukHdRow.getString("eam_model_code"));
        rpRow.setObject("ref_code", ukHdRow.getString("ref_code"));
        rpRow.setObject("rp_pbdate", masterDaoHelper.getServerDateTime());
        rpRow.setObject("rp_pedate", CoreUtils.endOfDate(masterDaoHelper.getServerDateTime()));
        rpRow.setObject("src_ref_stat", 6);
        rpRow.setObject("plan_type", 2);
        rpRow.setObject("eam_model_src", 2);
        rpRow.setObject("rp_rs", 0);
        rpRow.setObject("pir", 0);
        rpRow.setObject("rp_stat", 1);
        rpRow.setObject("influence_grade", 1);
        rpRow.setObject("stop_ts", 0);
        rpRow.setObject("stop_pts", 0);
        rpRow.setObject("wh_cost", BigDecimal.ZERO);
        rpRow.setObject("end_score", 0);
        masterDaoHelper.insertTable("eam_rp", rpRow);
        return rpRow;
    }

    /**
     * Creates an eam_mn document with a code from rule EAM_MN_CODE: one header, one model line at
     * seq 1, and one item line at seq 1 / sub_seq 1 carrying the header's ref_code. It returns the
     * header row, which holds eam_mn_code.
     */
    public DataRow generateMn(DataRow ukHdRow) {
        DataRow params = new DataRowImpl();
        params.setString("dn_rule_code", "EAM_MN_CODE");
        params.setString("org_code", ukHdRow.getString("org_code"));
        String code = bsService.createCode(params);
        DataRow mnHdRow = DataRowImpl.create();
        mnHdRow.setObject("org_code", ukHdRow.getString("org_code"));
        mnHdRow.setObject("eam_mn_code", code);
        mnHdRow.setObject("eam_mn_type", 1);
        mnHdRow.setObject("eam_model_src", 2);
        mnHdRow.setObject("eam_mn_src_type", 2);
        mnHdRow.setObject("eam_mn_stat", 0);
        mnHdRow.setObject("is_cmprp", "n");
        masterDaoHelper.insertTable("eam_mn_hd", mnHdRow);

        DataRow mnMdDtRow = DataRowImpl.create();
        mnMdDtRow.setObject("org_code", ukHdRow.getString("org_code"));
        mnMdDtRow.setObject("eam_mn_code", code);
        mnMdDtRow.setObject("seq", 1);
        mnMdDtRow.setObject("eam_model_code", ukHdRow.getString("eam_model_code"));
        mnMdDtRow.setObject("audit_qty", BigDecimal.ONE);
        mnMdDtRow.setObject("audit_cmp_qty", BigDecimal.ONE);
        mnMdDtRow.setObject("audit_uncmp_qty", BigDecimal.ZERO);
        masterDaoHelper.insertTable("eam_mn_md_dt", mnMdDtRow);

        DataRow mnIdDtRow = DataRowImpl.create();
        mnIdDtRow.setObject("org_code", ukHdRow.getString("org_code"));
        mnIdDtRow.setObject("eam_mn_code", code);
        mnIdDtRow.setObject("seq", 1);
        mnIdDtRow.setObject("sub_seq", 1);
        mnIdDtRow.setObject("ref_code", ukHdRow.getString("ref_code"));
        mnIdDtRow.setObject("eam_model_code", ukHdRow.getString("eam_model_code"));
        mnIdDtRow.setObject("qty", BigDecimal.ONE);
        mnIdDtRow.setObject("devid_rs", 0);
        mnIdDtRow.setObject("is_scan", "n");
        masterDaoHelper.insertTable("eam_mn_id_dt", mnIdDtRow);
        return mnHdRow;
    }

    /**
     * Moves the tool to mtool_stat 1. old_org_code and old_mtool_code name the row, and
     * old_mtool_stat records the status before the change for the log.
     */
    private void updateMtool4confirmStartSpotCheck(DataRow mtoolRow) {
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("mtool_stat", 1);
        updateParams.setObject("old_mtool_stat", mtoolRow.getObject("mtool_stat"));
        updateParams.setObject("old_org_code", mtoolRow.getObject("org_code"));
        updateParams.setObject("old_mtool_code", mtoolRow.getObject("mtool_code"));
        masterDaoHelper.updateTable("bs_mtool", updateParams);
        insertLog(mtoolRow, updateParams, null, new String[] { "mtool_code" });
    }

    /**
     * Moves the header to uk_stat 2, stamps rk_pbdate with the server time and records the current
     * request user as uk_user.
     */
    private void updateUk4confirmStartSpotCheck(DataRow ukRow) {
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("uk_stat", 2);
        updateParams.setObject("rk_pbdate", masterDaoHelper.getServerDateTime());
        updateParams.setObject("uk_user", requestHelper.getUser().getUserCode());
        updateParams.setObject("old_uk_stat", ukRow.getObject("uk_stat"));
        updateParams.setObject("old_uk_user", ukRow.getObject("uk_user"));
        updateParams.setObject("old_org_code", ukRow.getObject("org_code"));
        updateParams.setObject("old_uk_code", ukRow.getObject("uk_code"));
        masterDaoHelper.updateTable("eam_uk_hd", updateParams);
        insertLog(ukRow, updateParams, null, new String[] { "uk_code" });
    }

    /**
     * Writes a log of type "m" whose data is the update map itself. doc_code is read from the
     * given columns of the row, so the row must still hold its key values.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark, String[] columnValueArray) {
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
        logParams.setObject("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Starts an inspection only when all four hold: inspection is enabled, uk_cyc_type is 2 to 7,
     * the model's mmd_type is in bsp047, and uk_rs is 1. Otherwise it returns an empty row and
     * writes nothing.
     */
    public DataRow generateQcsUk(DataRow ukHdRow, DataRow mtoolRow) {
        DataRow result = DataRowImpl.create();
        String orgCode = ukHdRow.getString("org_code");
        DataRow tempParams;
        DataRow mmdRow;
        tempParams = DataRowImpl.create();
        tempParams.setString("model_code", "bs_mtool_md");
        tempParams.setString("org_code", orgCode);
        tempParams.setString("mmd_code", mtoolRow.getString("mmd_code"));
        tempParams.setLong("check_type", 1l);
        // The model row is reloaded here, with check_type 1, because completeSpotCheck does not
        // load it.
        mmdRow = checkHelper.checkData(tempParams);

        boolean enableQcs = grantHelper.enableQc();
        boolean containsUkCycType = (new ArrayList<Integer>() {
            {
                add(2);
                add(3);
                add(4);
                add(5);
                add(6);
                add(7);
            }
        }).contains(ukHdRow.getInt("uk_cyc_type"));

        // mmd_type is turned into a string because the parameter list holds strings. Example: type
        // 3 matches the entry "3".
        boolean containsMmdType = bsOrgPrmService.getList(orgCode, "bsp047", false).contains(String.valueOf(mmdRow.getInt("mmd_type")));
        // uk_rs is read from the header row, which updateUkhdRow has already set to the submitted
        // result.
        boolean ukRsIsNormal = ukHdRow.getInt("uk_rs") == 1;

        if (enableQcs && containsUkCycType && containsMmdType && ukRsIsNormal) {
            DataRow inParams = DataRowImpl.create();
            inParams.setString("aorg_code", ukHdRow.getString("org_code"));
            inParams.setString("auk_code", ukHdRow.getString("uk_code"));
            inParams.setInt("aeam_model_type", 2);
            inParams.setString("aeam_model_code", mmdRow.getString("mmd_code"));
            inParams.setString("aeam_model_name", mmdRow.getString("mmd_name"));

            // The inspection covers exactly one unit of the header's ref_code, taken from the
            // tool's store_code.
            DataRowImpl item = new DataRowImpl();
            item.setString("eam_model_code", ukHdRow.getString("eam_model_code"));
            item.setString("ref_code", ukHdRow.getString("ref_code"));
            item.setString("store_code", mtoolRow.getString("store_code"));
            item.setNumeric("qty", BigDecimal.ONE);
            DataTable dataTable = new DataTable();
            dataTable.add(item);
            inParams.setObject("eam_code_data_set", dataTable);
            result = qcsEamHdService.qmsEamQcForUk(inParams);
            result.setString("successQc", "y");
            result.setString("ref_code", mtoolRow.getString("mtool_code"));
            DataRow updateParams = DataRowImpl.create();
            // Sets the tool to mtool_stat 4, over the status written moments before.
            // old_mtool_stat comes from the refreshed mtoolRow, so the log shows 0 to 4.
            updateParams.setObject("mtool_stat", 4);
            updateParams.setObject("old_mtool_stat", mtoolRow.getObject("mtool_stat"));
            updateParams.setObject("old_org_code", mtoolRow.getObject("org_code"));
            updateParams.setObject("old_mtool_code", mtoolRow.getObject("mtool_code"));
            masterDaoHelper.updateTable("bs_mtool", updateParams);
            insertLog(mtoolRow, updateParams, null, new String[] { "mtool_code" });
        }
        return result;
    }

    /**
     * Writes the completion state to bs_mtool: the new status, last_uk_date set to now and
     * uk_used_times back to 0. is_sick is changed only when params supplies it.
     */
    private void updateMtoolRow(boolean isGenerateMn, Date now, DataRow params, DataRow mtoolRow) {
        int ukRs = params.getInt("uk_rs");
        DataRow updateParams = new DataRowImpl();
        int newMtoolStat = getMtoolStat4updateMtoolRow(isGenerateMn, ukRs);
        updateParams.setObject("mtool_stat", newMtoolStat);
        if (3 == newMtoolStat) {
            updateParams.setObject("scrap_time", now);
            updateParams.setObject("old_scrap_time", mtoolRow.getObject("scrap_time"));
        }
        updateParams.setObject("last_uk_date", now);
        updateParams.setObject("uk_used_times", 0);
        // When is_sick is absent or empty, the stored value is left as it is and no old value is
        // logged.
        if (params.existsAndNotEmpty("is_sick")) {
            updateParams.setObject("is_sick", params.getObject("is_sick"));
            updateParams.setObject("old_is_sick", mtoolRow.getObject("is_sick"));
        }
        updateParams.setObject("old_mtool_stat", mtoolRow.getObject("mtool_stat"));
        updateParams.setObject("old_uk_used_times", mtoolRow.getObject("uk_used_times"));
        updateParams.setObject("old_org_code", mtoolRow.getObject("org_code"));
        updateParams.setObject("old_mtool_code", mtoolRow.getObject("mtool_code"));
        masterDaoHelper.updateTable("bs_mtool", updateParams);
        insertLog(mtoolRow, updateParams, null, new String[] { "mtool_code" });
        // The in-memory row is updated after the write so that generateQcsUk sees the new status
        // and counters.
        mtoolRow.setObject("mtool_stat", newMtoolStat);
        mtoolRow.setObject("last_uk_date", now);
        mtoolRow.setObject("uk_used_times", 0);
    }

    /**
     * Maps the result to a tool status. uk_rs 1 gives 0; uk_rs 2 gives 2 with a requested
     * document, otherwise 6; any other value gives 0.
     */
    private int getMtoolStat4updateMtoolRow(boolean isGenerateMn, int ukRs) {
        if (ukRs == 1) {
            return 0;
        } else if (ukRs == 2) {
            if (isGenerateMn) {
                return 2;
            } else {
                return 6;
            }
        }
        return 0;
    }

    /**
     * Closes the header: it stores uk_rs, rk_pedate and uk_stat 3 together with the submitted
     * stop_ts, stop_pts and is_sick. is_sick is copied even when params lacks it.
     */
    private void updateUkhdRow(Date now, DataRow params, DataRow ukHdRow) {
        int ukRs = params.getInt("uk_rs");
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("uk_rs", ukRs);
        updateParams.setObject("rk_pedate", now);
        updateParams.setObject("uk_stat", 3);
        updateParams.setObject("stop_ts", params.getObject("stop_ts"));
        updateParams.setObject("stop_pts", params.getObject("stop_pts"));
        updateParams.setObject("is_sick", params.getObject("is_sick"));
        // Copies the current values of the listed columns from the header into old_ keys, which
        // include the key columns that name the row.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, ukHdRow,
                new String[] { "uk_rs", "uk_stat", "org_code", "uk_code", "stop_ts", "stop_pts", "is_sick" });
        masterDaoHelper.updateTable("eam_uk_hd", updateParams);
        // Saves the previous uk_rs and uk_stat on the row before overwriting them, because the
        // document log below reports both old and new values.
        ukHdRow.setObject("old_uk_rs", ukHdRow.getObject("uk_rs"));
        ukHdRow.setObject("old_uk_stat", ukHdRow.getObject("uk_stat"));
        ukHdRow.setObject("uk_rs", ukRs);
        ukHdRow.setObject("rk_pedate", now);
        ukHdRow.setObject("uk_stat", 3);
        insertLog(ukHdRow, updateParams, null, new String[] { "uk_code" });

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", ukHdRow.getString("org_code"));
        // Cycle type 1 logs event EVT_EAM000020; every other cycle type logs EVT_EAM000021.
        if (ukHdRow.getInt("uk_cyc_type") == 1) {
            bsLogDto.getBody().setString("evt_code", "EVT_EAM000020");
        } else {
            bsLogDto.getBody().setString("evt_code", "EVT_EAM000021");
        }
        bsLogDto.getBody().setDate("evt_date", now);
        bsLogDto.getBody().setString("doc_code", ukHdRow.getString("uk_code"));
        bsLogDto.getBody().setInt("doc_src_type", 4);

        DataRow otherRow = bsLogDto.add("eam_uk_hd");
        otherRow.setObject("uk_rs", ukRs);
        otherRow.setObject("rk_pedate", now);
        otherRow.setObject("uk_stat", 3);
        otherRow.setObject("old_uk_rs", ukHdRow.getObject("old_uk_rs"));
        otherRow.setObject("old_uk_stat", ukHdRow.getObject("old_uk_stat"));
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * Loads a header with check_type 1, the same lookup startSpotCheck uses for its header.
     */
    private DataRow checkDataUkHdRow(String orgCode, String ukCode) {
        DataRow tempParams;
        tempParams = DataRowImpl.create();
        tempParams.setString("model_code", "eam_uk_hd");
        tempParams.setString("org_code", orgCode);
        tempParams.setString("uk_code", ukCode);
        tempParams.setLong("check_type", 1l);
        DataRow ukRow = checkHelper.checkData(tempParams);
        return ukRow;
    }

    /**
     * Loads a tool with check_type 9, the same lookup startSpotCheck uses for the tool.
     */
    private DataRow checkDataMtoolRow(String orgCode, String mtoolCode) {
        DataRow mtoolParams;
        mtoolParams = DataRowImpl.create();
        mtoolParams.setString("model_code", "bs_mtool");
        mtoolParams.setString("org_code", orgCode);
        mtoolParams.setString("mtool_code", mtoolCode);
        mtoolParams.setLong("check_type", 9l);
        DataRow mtoolRow = checkHelper.checkData(mtoolParams);
        return mtoolRow;
    }

}
