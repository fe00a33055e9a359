/*
 * Runs the spot-check workflow for one spare item against its check header (eam_uk_hd) and detail
 * rows (eam_uk_dt). startSpotCheck only reads and validates; confirmStartSpotCheck moves the
 * header to uk_stat 2 and a spare at status 0 to status 1; completeSpotCheck validates details and
 * the chosen result, closes the header at uk_stat 3, sets the spare's new status, then creates a
 * self-repair order, a repair order or possibly a quality-check order. Every updateTable call here
 * passes a row of new values plus old_ prefixed prior and key values, and each is followed by
 * insertLog. A header already at uk_stat 3 is rejected by completeSpotCheck, so a check completes
 * once.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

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

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * Spare 点检的实现 <br>
 */
public class EamMaintainSpareIdService extends BaseService {
    /**
     * Used for document numbering (createCode) and for the document event log written by
     * updateUkhdRow.
     */
    @Autowired
    private BsService bsService;
    /**
     * Supplies the org parameter list bsp056 that generateQcsUk matches against the spare model's
     * smd_type.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Creates the quality-check order in generateQcsUk.
     */
    @Autowired
    private QcEamHdService qcsEamHdService;
    /**
     * Turns status codes into display names for the error messages built in completeSpotCheck.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Provides eamCheckUkTime, the remaining-time check run by completeSpotCheck and
     * beforeCompleteSpotCheck.
     */
    @Autowired
    private EamCommonCheckService eamCommonCheckService;

    /**
     * 
     * startSpotCheck 校验扫描的uk_code和spare_code是否可以开始点检<br>
     *
     * @param params
     */
    public void startSpotCheck(DataRow params) {

        // All three keys are read through checkHelper before any lookup; nothing is written by
        // this method, it only throws on the first failing rule.
        String spareCode = checkHelper.checkParamsAndGetValue(params, "spare_code", 3L, String.class);
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String ukCode = checkHelper.checkParamsAndGetValue(params, "uk_code", 3L, String.class);

        // 校验uk_hd
        DataRow ukParams = DataRowImpl.create();
        ukParams.setString("model_code", "eam_uk_hd");
        ukParams.setString("org_code", orgCode);
        ukParams.setString("uk_code", ukCode);
        ukParams.setLong("check_type", 1L);
        // The header is looked up with check_type 1 while the spare and its model below use
        // check_type 9, matching checkDataUkHdRow and checkDataSpareRow.
        DataRow ukRow = checkHelper.checkData(ukParams);
        checkHelper.checkStatNot(ukRow, "uk_code", "uk_stat", new int[] {3, 4}); // uk_stat为3、4时不能进行下面的操作

        // 校验spare数据的存在性
        DataRow spareParams = DataRowImpl.create();
        spareParams.setString("model_code", "bs_spare");
        spareParams.setString("org_code", orgCode);
        spareParams.setString("spare_code", spareCode);
        spareParams.setLong("check_type", 9L);
        DataRow spareRow = checkHelper.checkData(spareParams);

        // 获取spare 的型表数据
        DataRow smdParams = DataRowImpl.create();
        smdParams.setString("model_code", "bs_spare_md");
        smdParams.setString("org_code", orgCode);
        smdParams.setString("smd_code", spareRow.getString("smd_code"));
        smdParams.setLong("check_type", 9L);
        // The model row supplies the two scrap-warning limits used further down.
        DataRow smdRow = checkHelper.checkData(smdParams);

        // 校验线体、设备、工单
        StringBuilder msgSb = new StringBuilder();
        // Collects each of pl_code, dev_code and wp_code that the spare still carries, joined by
        // "、"; for example a spare with pl_code and wp_code set yields "name value、name value" and
        // is rejected with eam.msg.0379, so only an unbound spare can start a check.
        if (spareRow.existsAndNotEmpty("pl_code")) {
            msgSb.append(checkHelper.getColumnNameAndValue(spareRow, "pl_code"));
        }
        if (spareRow.existsAndNotEmpty("dev_code")) {
            if (StringUtils.isNotBlank(msgSb)) {
                msgSb.append("、");
            }
            msgSb.append(checkHelper.getColumnNameAndValue(spareRow, "dev_code"));
        }
        if (spareRow.existsAndNotEmpty("wp_code")) {
            if (StringUtils.isNotBlank(msgSb)) {
                msgSb.append("、");
            }
            msgSb.append(checkHelper.getColumnNameAndValue(spareRow, "wp_code"));
        }
        if (StringUtils.isNotBlank(msgSb)) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0379", new Object[] {spareCode, msgSb.toString()}));
        }

        // 校验spare_stat与uk_stat的组合
        int spareStat = spareRow.getInt("spare_stat");
        int ukStat = ukRow.getInt("uk_stat");
        // flag1 rejects spare_stat 1 unless uk_stat is 2; flag2 rejects any non-zero spare_stat
        // while uk_stat is 0 or 1. Traced: spare_stat 0 passes with uk_stat 0, 1 or 2; spare_stat
        // 1 passes only with uk_stat 2; spare_stat 5 with uk_stat 1 fails through flag2.
        boolean flag1 = spareStat == 1 && ukStat != 2;
        boolean flag2 = spareStat != 0 && Arrays.stream(new Integer[] {Integer.valueOf(0), Integer.valueOf(1)})
                .anyMatch(item -> item.intValue() == ukStat);
        BusinessAssertion.isFalse(flag1 || flag2, checkHelper.getColumnStatNotOptMsg(spareRow, "spare_code", "spare_stat"));

        // 校验已使用总次数
        int scrapWarnTimes = smdRow.getInt("scrap_warn_times");
        int totUsedTimes = spareRow.getInt("tot_used_times");
        // A limit of zero or less switches the rule off; with scrap_warn_times 100 a spare used
        // 100 times is rejected, at 99 it passes.
        boolean flag = scrapWarnTimes > 0 && totUsedTimes >= scrapWarnTimes;
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0301",
                new Object[] {messageHelper.get("column.spare_code"), spareCode, totUsedTimes, scrapWarnTimes}));

        // 使用天数
        int scrapWarnDays = smdRow.getInt("scrap_warn_days");
        // Days are counted from the spare's created_date to the database server time; with
        // scrap_warn_days 30, a difference of 30 is rejected and 29 passes, and a limit of 0 never
        // rejects.
        int difference = CoreUtils.differenceOfDays(spareRow.getDate("created_date"), masterDaoHelper.getServerDateTime());
        flag = scrapWarnDays > 0 && difference >= scrapWarnDays;
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0302",
                new Object[] {messageHelper.get("column.spare_code"), spareCode, difference, scrapWarnDays}));

        // 检查 uk_dt表 是否有数据
        DataRow ukDtParams = DataRowImpl.create();
        ukDtParams.setObject("org_code", orgCode);
        ukDtParams.setObject("uk_code", ukCode);
        // At least one detail row must exist for the header, otherwise eam.msg.0256 is raised.
        String sql = "select 1 from eam_uk_dt where org_code = :org_code and uk_code = :uk_code";
        Boolean hasData = masterDaoHelper.hasData(sql, ukDtParams);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("eam.msg.0256", new Object[0]));
    }

    /**
     * 
     * 点检码生产后，对此点检码进行点检操作，现在的点检状态必须是待点检 <br>
     *
     * @param dataRow
     */
    @MasterTransactional
    public void confirmStartSpotCheck(DataRow dataRow) {
        // Writes happen inside the method's master transaction; the three keys are required before
        // any lookup.
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String ukCode = checkHelper.checkParamsAndGetValue(dataRow, "uk_code", 3L, String.class);
        String spareCode = checkHelper.checkParamsAndGetValue(dataRow, "spare_code", 3L, String.class);
        // 检查uk_hd
        DataRow ukRow = checkDataUkHdRow(orgCode, ukCode);
        // uk_stat为3、4时不能进行下面的操作
        checkHelper.checkStatNot(ukRow, "uk_code", "uk_stat", new int[] {3, 4});
        int ukStat = ukRow.getInt("uk_stat");
        // The header is restamped only while it is at uk_stat 0 or 1 or has no start date, so a
        // header already at 2 with a start date keeps its first start time and user.
        if (ukStat == 0 || ukStat == 1 ||
                ukRow.notExistsOrIsEmpty("rk_pbdate")) {
            updateUk4confirmStartSpotCheck(ukRow);
        }

        // 检查spare
        DataRow spareRow = checkDataSpareRow(orgCode, spareCode);
        // Only a spare at status 0 is moved to 1; a spare in any other status is left as is and no
        // log row is written for it.
        if (0 == spareRow.getInt("spare_stat")) {
            updateSpare4confirmStartSpotCheck(spareRow);
        }
    }

    /**
     * 
     * completeSpotCheck 完成当前点检(uk_rs-判定结果的不同，不同的spare_stat)<br>
     *
     * @param params org_code uk_code uk_rs
     */
    @MasterTransactional
    public DataRow completeSpotCheck(DataRow params) {
        // The three keys are checked together with check level 5; uk_rs is then read as an int.
        checkHelper.checkParams(params, new String[] {"org_code", "uk_code", "uk_rs"}, 5L);
        String orgCode = params.getString("org_code");
        String ukCode = params.getString("uk_code");
        int ukRs = params.getInt("uk_rs");
        // One server timestamp is taken up front and reused for the header end date, the spare's
        // last check date and the event log, so all three match.
        Date now = masterDaoHelper.getServerDateTime();
        // uk_rs 不能为 0
        checkHelper.checkStatNot(params, "uk_code", "uk_rs", 0);

        DataRow ukHdRow = checkDataUkHdRow(orgCode, ukCode);
        // A header already at uk_stat 3 cannot be completed again.
        boolean ukStatIsFinish = ukHdRow.getInt("uk_stat") == 3;
        BusinessAssertion.isFalse(ukStatIsFinish, checkHelper.getColumnStatNotOptMsg(ukHdRow, "uk_code", "uk_stat"));
        // uk_dt 校验:是否有明细 是否有明细没有点检,即uk_dev_stat=0
        String checkSql = "select pj_code,uk_dev_stat from eam_uk_dt where org_code = :org_code and uk_code = :uk_code and uk_dev_stat = 0";
        DataRow checkRow = masterDaoHelper.selectOne(checkSql, ukHdRow);
        if (checkRow != null) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0199", new Object[] {checkRow.getString("pj_code"),// 项目编号
                    columnMapHelper.getColumnValueName("uk_dev_stat", checkRow.getInt("uk_dev_stat"))}));
        }

        // uk_rs 不能为待点检
        BusinessAssertion.isFalse(ukRs == 0, messageHelper.getAsFormat("eam.msg.0118",
                new Object[] {columnMapHelper.getColumnValueName("uk_rs", ukRs)}));

        // 点检结果和具体项目计算，选择点检结果
        String dtSql = "select w.global_id, w.org_code, w.uk_code, w.seq, w.uk_cyc_type,\n"
                + "  w.pj_code, w.pj_name, w.uk_mtd, w.uk_std, w.rvalue, w.pj_type,\n"
                + "  w.uk_dev_stat, w.uk_ng_ctt, w.uk_ng_mtd, w.uk_dpart,\n"
                + "  w.remark, w.created_by, w.created_date, w.updated_by, w.updated_date\n"
                + "from eam_uk_dt w\n" + "where w.org_code =:org_code and w.uk_code =:uk_code";
        // Loads every detail of the header; an empty set is rejected before the result rules
        // below.
        DataTable dtDataTable = masterDaoHelper.select(dtSql, params);
        BusinessAssertion.isFalse(dtDataTable.isEmpty(), messageHelper.getAsFormat("common.detail.not.empty", new Object[] {messageHelper.get("eam.msg.0001")}));

        // 是否有未点检的明细(uk_dev_stat=0)
        Optional<DataRowImpl> dtOpt = dtDataTable.stream().filter(e -> e.getInt("uk_dev_stat") == 0).findAny();
        if (dtOpt.isPresent()) {
            DataRowImpl unkonwDt = dtOpt.get();
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(unkonwDt, "pj_code", "uk_dev_stat"));
        }

        // Counts details whose uk_dev_stat is 2 or 3; the chosen uk_rs must agree with this count.
        long dtGoodCount = dtDataTable.stream()
                .filter(e -> e.getInt("uk_dev_stat") == 2 || e.getInt("uk_dev_stat") == 3)
                .count();

        // If every detail is 2 or 3 the result must be 1; otherwise 1 is refused. Example: three
        // details at 2, 3 and 1 give a count of 2, not 3, so uk_rs 1 fails with eam.msg.0328 while
        // uk_rs 2 is accepted.
        if (dtGoodCount == dtDataTable.size()) {
            // 所有明细的uk_dev_stat都是2或3
            if (ukRs != 1) {
                String msg = messageHelper.getAsFormat("eam.msg.0327", new Object[] {
                        columnMapHelper.getColumnValueName("uk_dev_stat", 2) + "/" +
                                columnMapHelper.getColumnValueName("uk_dev_stat", 3),
                        columnMapHelper.getColumnValueName("uk_rs", 1)
                });
                throw new BusinessException(msg);
            }
        } else {
            // 不是所有明细的uk_dev_stat都是2或3
            if (ukRs == 1) {
                String ukRsName = columnMapHelper.getColumnValueName("uk_rs", 2);
                String msg = messageHelper.getAsFormat("eam.msg.0328", new Object[] {ukRsName});
                throw new BusinessException(msg);
            }
        }

        // 校验点检剩余时间
        DataRow p = DataRowImpl.create();
        // The time check expects org_code and uk_code under the keys aorg_code and auk_code.
        p.setString("aorg_code", params.getString("org_code"));
        p.setString("auk_code", params.getString("uk_code"));
        eamCommonCheckService.eamCheckUkTime(p);
        // updateUkhdRow also writes uk_rs, rk_pedate and uk_stat 3 back into ukHdRow, which
        // generateQcsUk relies on when it reads uk_rs from that row.
        updateUkhdRow(now, params, ukHdRow);

        // The spare is found through the header's ref_code rather than a spare_code parameter.
        DataRow spareRow = checkDataSpareRow(orgCode, ukHdRow.getString("ref_code"));
        // Only the exact lowercase "y" counts as a request for a repair document.
        boolean isGenerateMn = "y".equals(params.getString("isGenerateMn"));
        updateSpareRow(isGenerateMn, now, params, spareRow);
        DataRow result = DataRowImpl.create();
        result.setString("ref_code", ukHdRow.getString("ref_code"));
        if ("y".equals(params.getString("isGenerateMn"))) {
            // repair_type 1 creates a self-repair order and 2 an external repair order; any other
            // value returns only ref_code. In every case with isGenerateMn "y" no quality check is
            // attempted.
            int repairType = params.getInt("repair_type");
            if (repairType == 1) {
                // 自修复
                DataRow mnRow = this.generateMn(ukHdRow);
                result.setString("successGenerateMn", "y");
                result.setString("eam_mn_code", mnRow.getString("eam_mn_code"));
            } else if (repairType == 2) {
                // 厂外
                DataRow rpRow = generateEamRp(ukHdRow);
                result.setString("successGenerateEamRp", "y");
                result.setString("rp_code", rpRow.getString("rp_code"));
            }
            return result;
        }

        // The row set above is replaced: generateQcsUk returns an empty row when no quality order
        // is made, and otherwise the order data with successQc and ref_code.
        result = this.generateQcsUk(ukHdRow, spareRow);
        return result;
    }

    /**
     * 
     * beforeCompleteSpotCheck 点检完成前的操作<br>
     *
     * @param params
     * @return
     */
    public DataRow beforeCompleteSpotCheck(DataRow params) {
        // Runs only the remaining-time check with the same key mapping as completeSpotCheck and
        // returns an empty row, so a caller can test the time limit without changing data.
        DataRow result = DataRowImpl.create();
        // 校验点检剩余时间
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", params.getString("org_code"));
        p.setString("auk_code", params.getString("uk_code"));
        eamCommonCheckService.eamCheckUkTime(p);
        return result;
    }

    /**
     * 
     * getEamSpareMjAtts 获取spare的型表点检项目附件<br>
     *
     * @param params smd_code org_code uk_cyc_type pj_code
     * @return
     */
    public DataTable getEamSpareMjAtts(DataRow params) {
        // All four keys are required at level 3.
        checkHelper.checkParams(params, new String[] {"smd_code", "org_code", "uk_cyc_type", "pj_code"}, 3L);
        // Attachments belong to a model check item when att_ref_id equals the item's global_id;
        // the item is matched on org, model code, cycle type and item code.
        String sql = "select ims_atts.* \n"
                + " from ims_atts\n"
                + " join eam_spare_mt_pj on eam_spare_mt_pj.global_id=ims_atts.att_ref_id \n"
                + "where eam_spare_mt_pj.org_code=:org_code and eam_spare_mt_pj.smd_code=:smd_code \n"
                + " and eam_spare_mt_pj.uk_cyc_type=:uk_cyc_type and eam_spare_mt_pj.pj_code=:pj_code \n";
        DataTable dtAtts = masterDaoHelper.select(sql, params);
        return dtAtts;
    }

    /**
     * 
     * generateEamRp 生成维修单(eam_rp)<br>
     *
     * @param ukHdRow uk_hd数据
     * @return
     */
    public DataRow generateEamRp(DataRow ukHdRow) {
        // 生成单号
        DataRow params = new DataRowImpl();
        params.setString("dn_rule_code", "EAM_RP_CODE");
        params.setString("org_code", ukHdRow.getString("org_code"));
        // The order number comes from the numbering rule EAM_RP_CODE for the header's org.
        String code = bsService.createCode(params);

        // eam_rp
        DataRow rpRow = DataRowImpl.create();
        rpRow.setObject("org_code", ukHdRow.getString("org_code"));
        rpRow.setObject("rp_code", code);
        rpRow.setObject("eam_model_code", ukHdRow.getString("eam_model_code"));// 设备代码
        rpRow.setObject("ref_code", ukHdRow.getString("ref_code"));// 设备ID
        // Start is the current server time and end is the end of that same day as computed by
        // CoreUtils.endOfDate; each is read from the server separately.
        rpRow.setObject("rp_pbdate", masterDaoHelper.getServerDateTime());
        rpRow.setObject("rp_pedate", CoreUtils.endOfDate(masterDaoHelper.getServerDateTime()));
        rpRow.setObject("src_ref_stat", 6);
        rpRow.setObject("plan_type", 2);
        rpRow.setObject("eam_model_src", 3);// 维护对象来源
        rpRow.setObject("rp_rs", 0);// 维护结果
        rpRow.setObject("pir", 0);
        rpRow.setObject("rp_stat", 1);
        rpRow.setObject("influence_grade", 1);// 影响等级
        rpRow.setObject("stop_ts", 0);
        rpRow.setObject("stop_pts", 0);
        rpRow.setObject("wh_cost", BigDecimal.ZERO);
        rpRow.setObject("end_score", 0);
        masterDaoHelper.insertTable("eam_rp", rpRow);

        // The inserted row is returned so completeSpotCheck can report rp_code.
        return rpRow;
    }

    /**
     * 
     * generateMn 生成自修复单<br>
     *
     * @param ukHdRow uk_hd数据
     * @return
     */
    public DataRow generateMn(DataRow ukHdRow) {
        // 生成单号
        DataRow params = new DataRowImpl();
        params.setString("dn_rule_code", "EAM_MN_CODE");
        params.setString("org_code", ukHdRow.getString("org_code"));
        // One number from rule EAM_MN_CODE is shared by the header and both detail rows inserted
        // below, which link to each other through eam_mn_code.
        String code = bsService.createCode(params);
        // eam_mn_hd
        DataRow mnHdRow = DataRowImpl.create();
        mnHdRow.setObject("org_code", ukHdRow.getString("org_code"));
        mnHdRow.setObject("eam_mn_code", code);
        mnHdRow.setObject("eam_mn_type", 1);
        mnHdRow.setObject("eam_model_src", 3);
        mnHdRow.setObject("eam_mn_src_type", 2);
        mnHdRow.setObject("eam_mn_stat", 0);
        mnHdRow.setObject("is_cmprp", "n");
        masterDaoHelper.insertTable("eam_mn_hd", mnHdRow);
        // eam_mn_md_dt
        DataRow mnMdDtRow = DataRowImpl.create();
        mnMdDtRow.setObject("org_code", ukHdRow.getString("org_code"));
        mnMdDtRow.setObject("eam_mn_code", code);
        // The header has a single model line at seq 1, and its single device line below uses the
        // same seq with sub_seq 1.
        mnMdDtRow.setObject("seq", 1);
        mnMdDtRow.setObject("eam_model_code", ukHdRow.getString("eam_model_code"));
        // One unit is planned, one counted as done and none left open.
        mnMdDtRow.setObject("audit_qty", BigDecimal.ONE);
        mnMdDtRow.setObject("audit_cmp_qty", BigDecimal.ONE);
        mnMdDtRow.setObject("audit_uncmp_qty", BigDecimal.ZERO);
        masterDaoHelper.insertTable("eam_mn_md_dt", mnMdDtRow);
        // eam_mn_id_dt
        DataRow mnIdDtRow = DataRowImpl.create();
        mnIdDtRow.setObject("org_code", ukHdRow.getString("org_code"));
        mnIdDtRow.setObject("eam_mn_code", code);
        mnIdDtRow.setObject("seq", 1);
        mnIdDtRow.setObject("sub_seq", 1);
        mnIdDtRow.setObject("ref_code", ukHdRow.getString("ref_code"));// 设备ID
        mnIdDtRow.setObject("eam_model_code", ukHdRow.getString("eam_model_code"));// 设备代码
        mnIdDtRow.setObject("qty", BigDecimal.ONE);
        mnIdDtRow.setObject("devid_rs", 0);// 维护结果
        mnIdDtRow.setObject("is_scan", "n");

        masterDaoHelper.insertTable("eam_mn_id_dt", mnIdDtRow);

        // Only the header row is returned; completeSpotCheck reads eam_mn_code from it.
        return mnHdRow;
    }

    /**
     * 
     * updateSpare4confirmStartSpotCheck 更新spare的记录并记录日志<br>
     *
     * @param spareRow
     */
    private void updateSpare4confirmStartSpotCheck(DataRow spareRow) {
        DataRow updateParams = new DataRowImpl();
        // 设置spare信息
        updateParams.setObject("spare_stat", 1);
        updateParams.setObject("old_spare_stat", spareRow.getObject("spare_stat"));
        updateParams.setObject("old_org_code", spareRow.getObject("org_code"));
        updateParams.setObject("old_spare_code", spareRow.getObject("spare_code"));

        masterDaoHelper.updateTable("bs_spare", updateParams); // 更新数据

        // 记录入spare的修改记录表
        insertLog(spareRow, updateParams, null, new String[] {"spare_code"});
    }

    /**
     * 
     * updateUk4confirmStartSpotCheck 更新uk的记录并记录日志<br>
     *
     * @param ukRow 点检数据
     */
    private void updateUk4confirmStartSpotCheck(DataRow ukRow) {
        DataRow updateParams = new DataRowImpl();
        // 设置uk信息
        updateParams.setObject("uk_stat", 2);
        updateParams.setObject("rk_pbdate", masterDaoHelper.getServerDateTime());
        updateParams.setObject("uk_user", requestHelper.getUser().getUserCode());
        // Old values are kept for each changed column and for the two key columns, so the log row
        // holds both sides.
        updateParams.setObject("old_uk_stat", ukRow.getObject("uk_stat"));
        updateParams.setObject("old_rk_pbdate", ukRow.getObject("rk_pbdate"));
        updateParams.setObject("old_uk_user", ukRow.getObject("uk_user"));
        updateParams.setObject("old_org_code", ukRow.getObject("org_code"));
        updateParams.setObject("old_uk_code", ukRow.getObject("uk_code"));

        masterDaoHelper.updateTable("eam_uk_hd", updateParams); // 更新数据

        // 记录uk的修改日志
        insertLog(ukRow, updateParams, null, new String[] {"uk_code"});

    }

    /**
     * 
     * insertLog 插入日志,记录表操作信息<br>
     * 
     * @param dataRow 数据 dataRowImpl
     * @param updateParams 更新参数
     * @param remark 备注
     * @param columnValueArray 使用 dataRowImpl 的列名生成的文档编码
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark, String[] columnValueArray) {
        // log_type is always "m" here and log_data is the whole update row, old_ values included;
        // every caller in this class passes a null remark.
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", updateParams);
        // doc_code is built from the named columns of dataRow, e.g. spare_code or uk_code.
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
        logParams.setObject("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 
     * generateQcsUk(ukHdRow) 生成质检点检<br>
     *
     * @param ukHdRow
     * @param spareRow
     * @return
     */
    public DataRow generateQcsUk(DataRow ukHdRow, DataRow spareRow) {

        // 1.通过smdCode获取smdType并判断是否进入质检
        DataRow result = DataRowImpl.create();
        String orgCode = ukHdRow.getString("org_code");
        DataRow smdParams = DataRowImpl.create();
        smdParams.setString("model_code", "bs_spare_md");
        smdParams.setString("org_code", orgCode);
        smdParams.setString("smd_code", spareRow.getString("smd_code"));
        smdParams.setLong("check_type", 1L);
        // The model is looked up with check_type 1, unlike the check_type 9 lookup in
        // startSpotCheck.
        DataRow smdRow = checkHelper.checkData(smdParams);

        // 是否启用质检
        boolean enableQcs = grantHelper.enableQc();
        // Cycle types 2 through 7 qualify for a quality check; type 1 and any other value do not.
        boolean containsUkCycType = new ArrayList<Integer>() {
            {
                add(Integer.valueOf(2));
                add(Integer.valueOf(3));
                add(Integer.valueOf(4));
                add(Integer.valueOf(5));
                add(Integer.valueOf(6));
                add(Integer.valueOf(7));
            }
        }.contains(ukHdRow.getInt("uk_cyc_type"));
        // The org parameter list holds strings, so smd_type is compared as text: smd_type 5
        // matches an entry "5".
        boolean containsSmdType = bsOrgPrmService.getList(orgCode, "bsp056", false).contains(String.valueOf(smdRow.getInt("smd_type")));
        // Read from ukHdRow after updateUkhdRow has written the submitted uk_rs into it.
        boolean ukRsIsNormal = ukHdRow.getInt("uk_rs") == 1;

        // 满足条件时生成质检单
        if (enableQcs && containsUkCycType && containsSmdType && ukRsIsNormal) {
            // 装配质检参数
            DataRow inParams = DataRowImpl.create();
            inParams.setString("aorg_code", ukHdRow.getString("org_code")); // 组织代码
            inParams.setString("auk_code", ukHdRow.getString("uk_code")); // 点检code
            inParams.setInt("aeam_model_type", 3);
            inParams.setString("aeam_model_code", smdRow.getString("smd_code"));
            inParams.setString("aeam_model_name", smdRow.getString("smd_name"));

            // A single item of quantity one is sent, carrying the header's model code and ref_code
            // and the spare's store.
            DataRowImpl item = new DataRowImpl();
            item.setString("eam_model_code", ukHdRow.getString("eam_model_code"));
            item.setString("ref_code", ukHdRow.getString("ref_code"));// 设备ID
            item.setString("store_code", spareRow.getString("store_code"));
            item.setNumeric("qty", BigDecimal.ONE);

            DataTable dataTable = new DataTable();
            dataTable.add(item);

            inParams.setObject("eam_code_data_set", dataTable);

            // The quality service's returned row becomes the result, and the flags below are added
            // to it.
            result = qcsEamHdService.qmsEamQcForUk(inParams);// 生成质检单
            result.setString("successQc", "y");
            // 更新spare状态
            result.setString("ref_code", spareRow.getString("spare_code"));
            DataRow updateParams = DataRowImpl.create();
            // Status 4 overwrites the status updateSpareRow just set; since uk_rs is 1 that was 0
            // and was written back into spareRow, so the log records 0 to 4.
            updateParams.setObject("spare_stat", 4);
            updateParams.setObject("old_spare_stat", spareRow.getObject("spare_stat"));
            updateParams.setObject("old_org_code", spareRow.getObject("org_code"));
            updateParams.setObject("old_spare_code", spareRow.getObject("spare_code"));

            masterDaoHelper.updateTable("bs_spare", updateParams); // 更新数据

            // 记录入spare的修改记录表
            insertLog(spareRow, updateParams, null, new String[] {"spare_code"});
        }

        return result;
    }

    /**
     * 
     * updateSpareRow 更新spare<br>
     *
     * @param isGenerateMn 是否生成维修单据
     * @param now
     * @param params
     * @param spareRow
     */
    private void updateSpareRow(boolean isGenerateMn, Date now, DataRow params, DataRow spareRow) {
        int ukRs = params.getInt("uk_rs");
        DataRow updateParams = new DataRowImpl();
        // Only the spare_stat changes with the outcome; last check date and the reset of
        // uk_used_times are written in every case.
        int newSpareStat = getSpareStat4updateSpareRow(isGenerateMn, ukRs);
        updateParams.setObject("spare_stat", newSpareStat);
        if (3 == newSpareStat) {
            updateParams.setObject("scrap_time", now);
            updateParams.setObject("old_scrap_time", spareRow.getObject("scrap_time"));

        }
        updateParams.setObject("last_uk_date", now);
        // The usage counter since the last check restarts at 0.
        updateParams.setObject("uk_used_times", 0);
        // is_sick is changed only when the request carries a non-empty value; otherwise the column
        // is left alone.
        if (params.existsAndNotEmpty("is_sick")) {
            updateParams.setObject("is_sick", params.getObject("is_sick"));
            updateParams.setObject("old_is_sick", spareRow.getObject("is_sick"));
        }

        updateParams.setObject("old_spare_stat", spareRow.getObject("spare_stat"));
        updateParams.setObject("old_last_uk_date", spareRow.getObject("last_uk_date"));
        updateParams.setObject("old_uk_used_times", spareRow.getObject("uk_used_times"));

        // The org and spare code are added under old_ keys as in the other spare updates.
        updateParams.setObject("old_org_code", spareRow.getObject("org_code"));
        updateParams.setObject("old_spare_code", spareRow.getObject("spare_code"));
        masterDaoHelper.updateTable("bs_spare", updateParams); // 更新spare的状态和上次点检时间

        // 记录入spare的修改记录表
        insertLog(spareRow, updateParams, null, new String[] {"spare_code"});

        // 必要数据回写
        spareRow.setObject("spare_stat", newSpareStat);
        spareRow.setObject("last_uk_date", now);
        spareRow.setObject("uk_used_times", 0);

    }

    /**
     * 
     * getSpareStat4updateSpareRow 根据点检结果确定spare新状态</br>
     * 
     * @param isGenerateMn
     * @param ukRs ukRs 1:正常 2:异常
     * @return
     */
    private int getSpareStat4updateSpareRow(boolean isGenerateMn, int ukRs) {
        // uk_rs 1 gives 0; uk_rs 2 gives 2 when a repair document was requested and 6 when not;
        // any other value falls through to 0. Example: uk_rs 2 with isGenerateMn false returns 6.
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
     * 
     * updateUkhdRow 更新uk_hd,记录日志<br>
     *
     * @param now
     * @param params
     * @param ukHdRow
     */
    private void updateUkhdRow(Date now, DataRow params, DataRow ukHdRow) {
        int ukRs = params.getInt("uk_rs");
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("uk_rs", ukRs);
        updateParams.setObject("rk_pedate", now);
        updateParams.setObject("uk_stat", 3);
        // stop_ts, stop_pts and is_sick are copied from the request whether or not they are
        // present.
        updateParams.setObject("stop_ts", params.getObject("stop_ts"));
        updateParams.setObject("stop_pts", params.getObject("stop_pts"));
        updateParams.setObject("is_sick", params.getObject("is_sick"));
        // Fills old_ entries from ukHdRow for the listed columns; rk_pedate is not among them,
        // which is why its prior value is saved separately below.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, ukHdRow, new String[] {"uk_rs", "uk_stat", "org_code", "uk_code", "stop_ts", "stop_pts", "is_sick"});
        // 更新 uk_hd
        masterDaoHelper.updateTable("eam_uk_hd", updateParams);
        // Read before the row is overwritten so the event log can show the previous end date.
        Object oldRkPedate = ukHdRow.getObject("rk_pedate");
        // Writing the new values back into ukHdRow lets the log and later steps in
        // completeSpotCheck see the closed state.
        ukHdRow.setObject("uk_rs", ukRs);
        ukHdRow.setObject("rk_pedate", now);
        ukHdRow.setObject("uk_stat", 3);

        // uk_hd 更新日志
        insertLog(ukHdRow, updateParams, null, new String[] {"uk_code"});

        // 写入doc_log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", ukHdRow.getString("org_code"));
        // Cycle type 1 is logged as event EVT_EAM000022 and every other cycle type as
        // EVT_EAM000023.
        if (ukHdRow.getInt("uk_cyc_type") == 1) {
            bsLogDto.getBody().setString("evt_code", "EVT_EAM000022");
        } else {
            bsLogDto.getBody().setString("evt_code", "EVT_EAM000023");
        }
        bsLogDto.getBody().setDate("evt_date", now);
        bsLogDto.getBody().setString("doc_code", ukHdRow.getString("uk_code"));
        bsLogDto.getBody().setInt("doc_src_type", 4);

        // The event detail for eam_uk_hd pairs the new result, end date and status with their old
        // values.
        DataRow otherRow = bsLogDto.add("eam_uk_hd");
        otherRow.setObject("uk_rs", ukRs);
        otherRow.setObject("rk_pedate", now);
        otherRow.setObject("uk_stat", 3);
        otherRow.setObject("old_uk_rs", updateParams.getObject("old_uk_rs"));
        otherRow.setObject("old_rk_pedate", oldRkPedate);
        otherRow.setObject("old_uk_stat", updateParams.getObject("old_uk_stat"));
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * 
     * checkDataUkHdRow 校验eam_uk_hd <br>
     *
     * @param orgCode
     * @param ukCode
     * @return
     */
    private DataRow checkDataUkHdRow(String orgCode, String ukCode) {
        DataRow ukParams = DataRowImpl.create();
        ukParams.setString("model_code", "eam_uk_hd");
        ukParams.setString("org_code", orgCode);
        ukParams.setString("uk_code", ukCode);
        ukParams.setLong("check_type", 1L);
        // Uses check_type 1 on eam_uk_hd, the same lookup startSpotCheck performs inline.
        DataRow ukRow = checkHelper.checkData(ukParams);
        return ukRow;
    }

    /**
     * 
     * checkDataSpareRow 校验bs_spare <br>
     *
     * @param orgCode
     * @param spareCode
     * @return
     */
    private DataRow checkDataSpareRow(String orgCode, String spareCode) {
        DataRow spareParams = DataRowImpl.create();
        spareParams.setString("model_code", "bs_spare");
        spareParams.setString("org_code", orgCode);
        spareParams.setString("spare_code", spareCode);
        spareParams.setLong("check_type", 9L);
        // Uses check_type 9 on bs_spare, the same lookup startSpotCheck performs inline.
        DataRow spareRow = checkHelper.checkData(spareParams);
        return spareRow;
    }
}
