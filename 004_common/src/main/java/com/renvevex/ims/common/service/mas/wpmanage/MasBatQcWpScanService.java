/*
 * Takes a finished sampling inspection, identified by cl_code and carrying its rows in sdcl_dts,
 * and turns each row into pass or NG submissions through submitLb, which runs the injected check
 * and submit services on a per-call context. qc validates the header and the stored mes_mo_sdcl
 * row, then calls qcSdLbs, then updateQcMesMoLb, and writes the new status last; these steps share
 * one mutable request row that gains before_date, after_date, mo_code, sdcl_code, cl_lev_type,
 * qc_wp_code and possibly is_cpx_sdcl along the way. qcSdLbs checks each row against the saved
 * list, replaces the mes_mo_sdcl_flb rows and sorts the rows into pass and NG sets, regrouping
 * them by ext_lb_code when cl_lev_type is 2. adopt then submits NG before pass, using one context
 * per mo_code when checkIsCpxSdclAndSetMo has flagged cross-process packs. qcSdLbsForMes repeats
 * only the grouping and submission, and partitionSdclLb splits a quantity off a listed lb into a
 * new lb code while the inspection is still open.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service; checkHelper, messageHelper, masterDaoHelper, requestHelper and uuidHelper are
 * used through this but not declared here, so they come from BaseService.
 */
@Service
public class MasBatQcWpScanService extends BaseService {

    /**
     * Runs the check step of a scan context; checkLb reaches it only after the is_exists rejection
     * and with report_work_type forced.
     */
    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    /**
     * Performs the submit step for each context built below, and is also used for addRc and
     * addRcLpn in the random-sample RC handling of qcSdLbs.
     */
    @Autowired
    private MasLbScanSubmitService masLbScanSubmitService;

    @Autowired
    private BsService bsService;

    /**
     * Resolves the display name of cl_lev_type value 1 for the transfer-record rejection in
     * checkSplitLb.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Rejects a context flagged is_exists, then overwrites report_work_type with 10 whatever the
     * caller sent, so every check made through this class uses that report type.
     */
    public DataRow checkLb(DataRow mesWpContext) {
        this.scanGrpLbIsExists(mesWpContext);

        mesWpContext.setInt("report_work_type", 10);
        return this.masLbScanCheckService.check(mesWpContext);
    }

    /**
     * Re-runs checkLb on the same context before submitting, so the submit step sees
     * report_work_type 10 and an is_exists rejection happens before anything is saved; every pass
     * and NG handler below ends in this method.
     */
    public DataRow submitLb(DataRow mesWpContext) {
        this.checkLb(mesWpContext);
        return this.masLbScanSubmitService.submit(mesWpContext);
    }


    /**
     * 抽检录入提交：校验抽检单，保存抽检结果并更新抽检单。
     *
     * @param mesMoSdclDataRow 抽检录入的数据
     */
    @MasterTransactional
    public DataRow qc(DataRow mesMoSdclDataRow) {

        // 参数校验
        this.checkHelper.checkDataRow(mesMoSdclDataRow, new String[]{
                "org_code", "mo_code", "cl_code", "cl_rs", "sdcl_dts"
        }, 5);

        String clCode = mesMoSdclDataRow.getString("cl_code");
        // cl_rs is read as an int; the zero test below is what blocks an undecided result from
        // being submitted.
        int clRs = mesMoSdclDataRow.getInt("cl_rs");

        // 判定结果为待判时不允许提交
        if (clRs == 0) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0526", clCode));
        }

        // 未填写判定人时，默认取当前登录用户与服务端日期进行填充
        if (mesMoSdclDataRow.notExistsOrIsEmpty("ck_cl_user")) {
            // User and date are filled together and only when ck_cl_user is missing or empty; a
            // caller who sends ck_cl_user keeps whatever ck_cl_date it sent, even none.
            mesMoSdclDataRow.setString("ck_cl_user", this.requestHelper.getUser().getUserCode());
            mesMoSdclDataRow.setDate("ck_cl_date", this.masterDaoHelper.getServerDateTime());
        }

        // 获取工单的创建日期
        DataRow bsMo = this.checkHelper.checkData("bs_mo", mesMoSdclDataRow, 1);
        // The window runs from the mo's created_date to one day past the server time, e.g. a mo
        // created at time C and processed at server time T searches C to T plus one day.
        // checkSdclLbList, checkIsCpxSdclAndSetMo and updateQcMesMoLb read these same keys from
        // this row, so they must be set before qcSdLbs runs.
        mesMoSdclDataRow.setDate("before_date", bsMo.getDate("created_date"));
        mesMoSdclDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        // qc_wp_code comes from the inspection tpwp and sd_qc_code from the sampled tpwp; both are
        // left joins, so a missing tpwp leaves the code null instead of dropping the inspection
        // row.
        String sql = "select qcwp.wp_code qc_wp_code, sdwp.wp_code sd_qc_code, sd.org_code, sd.sdcl_code, sd.mo_code, sd.sd_mo_tpwp_id, sd.sd_cl_user, sd.sd_cl_date, sd.lb_qty, sd.sdcl_stat, sd.qc_mo_tpwp_id, sd.cl_lev_type, sd.cl_code, sd.cl_rs, sd.mrb_code, sd.mrb_rs, sd.ck_cl_user, sd.ck_cl_date\n" +
                " from mes_mo_sdcl sd\n" +
                "  left join bs_mo_tpwp qcwp on sd.org_code = qcwp.org_code and sd.qc_mo_tpwp_id = qcwp.mo_tpwp_id\n" +
                "  left join bs_mo_tpwp sdwp on sd.org_code = sdwp.org_code and sd.sd_mo_tpwp_id = sdwp.mo_tpwp_id\n" +
                "  where sd.org_code =:org_code and sd.cl_code =:cl_code and sd.created_date between :before_date and :after_date";

        // The lookup is by org_code and cl_code inside the date window; no match means the cl_code
        // does not exist for this org, and the undefined-column message names those two keys.
        DataRow mesMoSdcl = this.masterDaoHelper.selectOne(sql, mesMoSdclDataRow);
        if (null == mesMoSdcl) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(mesMoSdclDataRow, new String[]{
                    "org_code", "cl_code"
            }));

        }

        // 保存状态变更的老数据
        DataRow updateMesMoSdcl = DataRowImpl.create();
        // Each old_* entry holds the prior key or value passed to updateTable next to the new
        // values; every update in this class follows the same old/new pairing.
        updateMesMoSdcl.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
        updateMesMoSdcl.setObject("old_mo_code", mesMoSdcl.getObject("mo_code"));
        updateMesMoSdcl.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
        updateMesMoSdcl.setObject("old_sdcl_stat", mesMoSdcl.getObject("sdcl_stat"));
        updateMesMoSdcl.setObject("old_cl_rs", mesMoSdcl.getObject("cl_rs"));
        updateMesMoSdcl.setObject("old_ck_cl_user", mesMoSdcl.getObject("ck_cl_user"));

        // 数据赋值处理
        mesMoSdclDataRow.setString("mo_code", mesMoSdcl.getString("mo_code"));
        mesMoSdclDataRow.setString("qc_wp_code", mesMoSdcl.getString("qc_wp_code"));
        mesMoSdclDataRow.setString("qc_mo_tpwp_id", mesMoSdcl.getString("qc_mo_tpwp_id"));
        mesMoSdclDataRow.setString("sdcl_code", mesMoSdcl.getString("sdcl_code"));
        mesMoSdclDataRow.setInt("cl_lev_type", mesMoSdcl.getInt("cl_lev_type"));
        mesMoSdclDataRow.setNumeric("lb_qty", mesMoSdcl.getNumeric("lb_qty"));

        // Status 3 is the value this method writes on success, so submitting the same cl_code
        // twice is rejected with mes.msg.0527; status 1 is rejected with mes.msg.0528, leaving
        // other values such as 2, which partitionSdclLb requires, to proceed.
        int sdclStat = mesMoSdcl.getInt("sdcl_stat");
        if (sdclStat == 3) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0527", clCode));
        } else if (sdclStat == 1) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0528", clCode));
        }

        // Set on the request row before qcSdLbs so it is later copied from there into the header
        // update rather than hard-coded twice.
        mesMoSdclDataRow.setInt("sdcl_stat", 3);
        // 保存抽检结果并提交抽检
        this.qcSdLbs(mesMoSdclDataRow);
        // 清除批次的抽检标识
        this.updateQcMesMoLb(mesMoSdclDataRow);

        // 更新抽检单状态与判定信息
        updateMesMoSdcl.setInt("sdcl_stat", mesMoSdclDataRow.getInt("sdcl_stat"));
        // cl_rs, ck_cl_user and ck_cl_date come from the request row, including the defaults
        // filled in above when no checker was given.
        updateMesMoSdcl.setInt("cl_rs", mesMoSdclDataRow.getInt("cl_rs"));
        updateMesMoSdcl.setString("ck_cl_user", mesMoSdclDataRow.getString("ck_cl_user"));
        updateMesMoSdcl.setDate("ck_cl_date", mesMoSdclDataRow.getDate("ck_cl_date"));

        // 更新MRB信息。
        if (mesMoSdclDataRow.existsAndNotEmpty("mrb_code")) {

            // MRB values are only written when the request carries them, each with its prior value
            // as old_*, so omitting mrb_code or mrb_rs leaves those columns untouched.
            updateMesMoSdcl.setObject("old_mrb_code", mesMoSdcl.getObject("mrb_code"));
            updateMesMoSdcl.setString("mrb_code", mesMoSdclDataRow.getString("mrb_code"));
        }
        if (mesMoSdclDataRow.existsAndNotEmpty("mrb_rs")) {

            updateMesMoSdcl.setObject("old_mrb_rs", mesMoSdcl.getObject("mrb_rs"));
            updateMesMoSdcl.setInt("mrb_rs", mesMoSdclDataRow.getInt("mrb_rs"));
        }

        // One header update carries status 3, the decision, the checker and any MRB fields, and
        // runs after all batch submissions have succeeded.
        this.masterDaoHelper.updateTable("mes_mo_sdcl", updateMesMoSdcl);

        // Returns an empty row; success is signalled only by the absence of a BusinessException.
        return DataRowImpl.create();
    }


    /**
     * 保存抽检结果并提交抽检
     *
     * @param mesMoSdclDataRow 抽检录入的数据
     */
    public void qcSdLbs(DataRow mesMoSdclDataRow) {
        // Reads the saved list for sdcl_code inside the before_date/after_date window, so the
        // caller must have set both dates and sdcl_code on the request row.
        List<DataRowImpl> sdclLbList = this.checkSdclLbList(mesMoSdclDataRow);

        // Maps each listed lb_code to its saved lb_qty; this is the reference total flbCheckByOne
        // compares against, and if an lb_code appeared twice the later row's quantity would be
        // kept.
        Map<String, BigDecimal> lbDbMap = new HashMap<>(sdclLbList.size());
        for (DataRowImpl mesMoSdclLbDataRow : sdclLbList) {

            lbDbMap.put(mesMoSdclLbDataRow.getString("lb_code"), mesMoSdclLbDataRow.getNumeric("lb_qty"));
        }

        // Keeps each listed lb_code's ext_lb_code so it can be copied onto the submitted row,
        // which may lack it.
        Map<String, String> extLbDbMap = new HashMap<>(sdclLbList.size());
        for (DataRow mesMoSdclLbDataRow : sdclLbList) {

            extLbDbMap.put(mesMoSdclLbDataRow.getString("lb_code"), mesMoSdclLbDataRow.getString("ext_lb_code"));
        }

        // These rows are validated and enriched in place, then inserted unchanged into
        // mes_mo_sdcl_flb, so every key set on them below is also stored.
        DataTable sdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        // 清单中清除的数量总量
        BigDecimal scrapQty = BigDecimal.ZERO;
        BigDecimal spinQty = BigDecimal.ZERO;
        for (DataRow mesMoSdclFlb : sdclLbDataTable.getRows()) {

            // Validation runs against lbDbMap as it stands at this point, so a split row earlier
            // in sdcl_dts has already been added when a later row with the same lb_code is
            // checked.
            this.flbCheckByOne(mesMoSdclFlb, lbDbMap);
            mesMoSdclFlb.setString("sdcl_code", mesMoSdclDataRow.getString("sdcl_code"));
            // 默认非拆批批次
            mesMoSdclFlb.setString("is_split", "n");
            scrapQty = NumberUtils.add(scrapQty, mesMoSdclFlb.getNumeric("clscrap_qty"));
            spinQty = NumberUtils.add(spinQty, mesMoSdclFlb.getNumeric("spin_qty"));
            // Only a non-null ext_lb_code from the saved list overwrites the row's own value; a
            // listed lb with no box keeps whatever the client sent.
            if (null != extLbDbMap.get(mesMoSdclFlb.getString("lb_code"))) {
                // 回写抽检清单中的外箱条码
                mesMoSdclFlb.setString("ext_lb_code", extLbDbMap.get(mesMoSdclFlb.getString("lb_code")));
            }

            // mo_code is stamped from the header on every row; checkIsCpxSdclAndSetMo may later
            // replace it for rows that belong to another mo inside a shared box.
            mesMoSdclFlb.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            mesMoSdclFlb.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));

            // 拆批产生的新批次，标记为拆批并记录数量
            if (!lbDbMap.containsKey(mesMoSdclFlb.getString("lb_code")) &&
                    mesMoSdclFlb.existsAndNotEmpty("src_lb_code")) {

                // A row is split only when it is absent from the saved list and carries a
                // non-empty src_lb_code, the form partitionSdclLbBySave gives to new rows.
                mesMoSdclFlb.setString("is_split", "y");
                // Adding the split lb to lbDbMap makes a repeated lb_code later in sdcl_dts be
                // checked against this row's lb_qty instead of being treated as a new split.
                lbDbMap.put(mesMoSdclFlb.getString("lb_code"), mesMoSdclFlb.getNumeric("lb_qty"));
            }
        }

        // 若有跨工序业务，需要重新获取sdclLbList对应的mo_code,并设置is_cpx_sdcl为y
        this.checkIsCpxSdclAndSetMo(mesMoSdclDataRow);

        // Sets are used so the box-level regrouping can clear and refill them; membership relies
        // on DataRow's own equals and hashCode.
        Set<DataRow> passFlbFormList = Sets.newHashSet();
        Set<DataRow> ngFlbFormList = Sets.newHashSet();

        for (DataRow mesMoSdclFlb : sdclLbDataTable.getRows()) {

            // lbcl_rs 2 goes to the NG set and 1 or 0 to the pass set; any other value leaves the
            // row out of both, so it is stored in mes_mo_sdcl_flb but never submitted.
            int lbclRs = mesMoSdclFlb.getInt("lbcl_rs");
            if (lbclRs == 2) {

                ngFlbFormList.add(mesMoSdclFlb);
            } else if (lbclRs == 1 || lbclRs == 0) {

                passFlbFormList.add(mesMoSdclFlb);
            }
        }

        // Deleting every flb row of the sdcl_code before inserting sdcl_dts makes the save a full
        // replace, so a resubmitted list does not add rows; this happens before any submitLb call.
        String sql = "delete from mes_mo_sdcl_flb where org_code =:org_code and sdcl_code =:sdcl_code";
        this.masterDaoHelper.update(sql, mesMoSdclDataRow);
        this.masterDaoHelper.insertTable("mes_mo_sdcl_flb", sdclLbDataTable);
        // 计算最终合格与NG数据结果。
        int clLevType = mesMoSdclDataRow.getInt("cl_lev_type");
        // cl_lev_type 2 discards the per-row sets built above and regroups rows by box; any other
        // value submits each row on its own lb_code.
        if (clLevType == 2) {
            // 重新计算合格和NG清单数据。
            passFlbFormList.clear();
            ngFlbFormList.clear();

            Set<DataRow> passExtLbSet = Sets.newHashSet();
            Set<DataRow> ngExtLbSet = Sets.newHashSet();

            // key为大箱（跨工序时加工单），value为大箱清除数量
            Map<String, BigDecimal> boxClscrapQtyMap = new HashMap<>(sdclLbDataTable.size());
            // 全部清除的批次，单独判退提交
            List<DataRow> clscrapAndReworkFlbList = new ArrayList<>();
            // Each row takes one of three routes: fully cleared rows go to
            // clscrapAndReworkFlbList, split rows stay per lb, and all other rows join the box
            // sets that are collapsed into one summary row per box below.
            for (DataRow mesMoSdclFlb : sdclLbDataTable.getRows()) {

                String extLbCode = mesMoSdclFlb.getString("ext_lb_code");
                int lbclRs = mesMoSdclFlb.getInt("lbcl_rs");

                BigDecimal lbQty = mesMoSdclFlb.getNumeric("lb_qty");
                BigDecimal clscrapQty = mesMoSdclFlb.getNumeric("clscrap_qty");
                Boolean isAllClscrap = false;
                // In this path a row counts as fully cleared when clscrap_qty is positive and
                // lb_qty is zero. Such rows leave the box logic entirely and are submitted as NG by
                // clscrapAndReturnLbAdopt.
                if (NumberUtils.greater(clscrapQty, BigDecimal.ZERO)) {
                    if (NumberUtils.equal(lbQty, BigDecimal.ZERO)) {
                        //全部清除，判退
                        clscrapAndReworkFlbList.add(mesMoSdclFlb);
                        isAllClscrap = true;
                    } else {
                        // 部分清除，累计大箱清除数量并扣减批次数量
                        String key = null;

                        // With is_cpx_sdcl y one ext_lb_code can hold rows of several mos, so
                        // mo_code is appended to the key, e.g. box B1 with rows of M1 and M2 gives
                        // keys B1M1 and B1M2, each summed separately.
                        if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl")
                                && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {

                            key = extLbCode + mesMoSdclFlb.getString("mo_code");
                        } else {
                            key = extLbCode;
                        }

                        BigDecimal boxClscrapQty = BigDecimal.ZERO;
                        if (boxClscrapQtyMap.containsKey(key)) {
                            boxClscrapQty = boxClscrapQtyMap.get(key);
                        }
                        // Running total per key, e.g. two rows of box B1 clearing 2 and 3 give B1
                        // -> 5, later sent as the box summary's clscrap_qty.
                        boxClscrapQtyMap.put(key, NumberUtils.add(boxClscrapQty, clscrapQty));
                        // 扣减批次数量，清除数量不能超过批次数量
                        this.updatedSomeClscrapQtyLb(mesMoSdclDataRow, mesMoSdclFlb);
                    }
                }
                if (isAllClscrap) {
                    continue;
                }

                // Split rows keep their own lb_code in the final sets; rows with is_split n go
                // into the box sets and are replaced below by summary rows named after the box.
                if ("y".equals(mesMoSdclFlb.getString("is_split"))) {
                    if (lbclRs == 2) {

                        ngFlbFormList.add(mesMoSdclFlb);
                    } else if (lbclRs == 1 || lbclRs == 0) {
                        passFlbFormList.add(mesMoSdclFlb);
                    }
                } else {
                    if (lbclRs == 2) {
                        ngExtLbSet.add(mesMoSdclFlb);
                    } else if (lbclRs == 1 || lbclRs == 0) {
                        passExtLbSet.add(mesMoSdclFlb);
                    }
                }

            }

            // 提交全部清除的批次
            this.clscrapAndReturnLbAdopt(mesMoSdclDataRow, clscrapAndReworkFlbList);


            // 同一大箱内既有合格又有不良时，以不良为主，按单台体判退
            if (ngExtLbSet.size() > 0) {
                // An NG row whose ext_lb_code also appears among the passing rows is taken out of
                // the box-level NG set and sent alone with is_unbind_lbwp y, e.g. box B1 with A NG
                // and C passing submits A as a single NG lb and B1 as a passing box.
                Iterator<DataRow> iterable = ngExtLbSet.iterator();
                while (iterable.hasNext()) {
                    DataRow dataRow = iterable.next();
                    List<DataRow> list = passExtLbSet.stream()
                            .filter(passExtLb -> passExtLb.getString("ext_lb_code").equals(dataRow.getString("ext_lb_code")))
                            .collect(Collectors.toList());
                    if (list.size() > 0) {
                        // Removing through the iterator lets the NG set shrink while it is being
                        // walked without a ConcurrentModificationException.
                        iterable.remove();
                        // 标识本次作为单台体不合格
                        dataRow.setString("is_unbind_lbwp", "y");
                        ngFlbFormList.add(dataRow);
                    }
                }

            }

            // Each passing element produces a summary row whose lb_code is the box code, so the
            // box itself, not the inner lb, is what gets submitted as passed.
            for (DataRow extLb : passExtLbSet) {

                String extLbCode = extLb.getString("ext_lb_code");
                String key = extLbCode;
                // When ext_lb_code is blank the submitted lb_code falls back to the row's own
                // lb_code, while the lookup key stays as read, e.g. a row with no box and lb L1 is
                // submitted as L1.
                if (StringUtils.isBlank(key)) {
                    extLbCode = extLb.getString("lb_code");
                }
                if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl")
                        && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {

                    key = key + extLb.getString("mo_code");
                }
                //大箱清除数量
                BigDecimal boxClscrapQty = BigDecimal.ZERO;
                if (boxClscrapQtyMap.containsKey(key)) {
                    boxClscrapQty = boxClscrapQtyMap.get(key);
                }

                DataRow mesMoSdclFlbDataRow = DataRowImpl.create();

                mesMoSdclFlbDataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));

                mesMoSdclFlbDataRow.setString("lb_code", extLbCode);
                mesMoSdclFlbDataRow.setString("mo_code", extLb.getString("mo_code"));
                // clscrap_qty is the box total from boxClscrapQtyMap, or zero when no row of the
                // box was partly cleared; the pass handlers only forward it when above zero.
                mesMoSdclFlbDataRow.setNumeric("clscrap_qty", boxClscrapQty);
                passFlbFormList.add(mesMoSdclFlbDataRow);
            }

            // 不良大箱按大箱提交，并记录各大箱的不良处理方式
            Map<String, Integer> map = new HashMap<>();
            // NG boxes get the same summary rows, and map records each box's ng_deal_type; when
            // several NG rows share a box, the last one iterated sets the value.
            for (DataRow extLb : ngExtLbSet) {

                String extLbCode = extLb.getString("ext_lb_code");
                String key = extLbCode;
                if (StringUtils.isBlank(key)) {
                    extLbCode = extLb.getString("lb_code");
                }
                if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl")
                        && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {

                    key = key + extLb.getString("mo_code");
                }
                //大箱清除数量
                BigDecimal boxClscrapQty = BigDecimal.ZERO;
                if (boxClscrapQtyMap.containsKey(key)) {
                    boxClscrapQty = boxClscrapQtyMap.get(key);
                }

                DataRow mesMoSdclFlbDataRow = DataRowImpl.create();

                mesMoSdclFlbDataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));

                mesMoSdclFlbDataRow.setString("lb_code", extLbCode);
                mesMoSdclFlbDataRow.setString("mo_code", extLb.getString("mo_code"));
                mesMoSdclFlbDataRow.setNumeric("clscrap_qty", boxClscrapQty);
                ngFlbFormList.add(mesMoSdclFlbDataRow);

                map.put(extLbCode, extLb.getInt("ng_deal_type"));
            }

            // Copies ng_deal_type onto NG rows whose lb_code is one of the box codes in map; rows
            // sent alone keep their own ng_deal_type unless their lb_code matches a box code.
            if (ngFlbFormList.size() > 0) {

                for (DataRow ngFlb : ngFlbFormList) {
                    if (map.containsKey(ngFlb.getString("lb_code"))) {
                        ngFlb.setInt("ng_deal_type", map.get(ngFlb.getString("lb_code")));
                    }
                }
            }

        }

        // Fully cleared rows of a cl_lev_type 2 inspection were already submitted by
        // clscrapAndReturnLbAdopt, so they are in neither set passed here.
        this.adopt(mesMoSdclDataRow, passFlbFormList, ngFlbFormList);

        // Reads the inspection tpwp through the qc_mo_tpwp_id set by qc; the result is used
        // directly, so that tpwp must exist for this method to finish.
        sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
                " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:qc_mo_tpwp_id";
        DataRow batQcDataRow = this.masterDaoHelper.selectOne(sql, mesMoSdclDataRow);

        // 随机抽检且按大箱管控时，为解绑的不良批次补充RC信息
        if (batQcDataRow.getInt("is_rnd_wp_type") == 2
                && batQcDataRow.getInt("cl_lev_type") == 2
                && batQcDataRow.getInt("rnd_ctl_type") == 1
                && ngFlbFormList.size() > 0) {

            // Keeps only NG rows that have an ext_lb_code and were taken out of a mixed box; box
            // summaries and split rows drop out. The variable is reassigned, so the sets already
            // handed to adopt are unaffected.
            ngFlbFormList = ngFlbFormList
                    .stream()
                    .filter(ngFlb -> ngFlb.existsAndNotEmpty("ext_lb_code")
                            && ngFlb.existsAndNotEmpty("is_unbind_lbwp")
                            && "y".equals(ngFlb.getString("is_unbind_lbwp")))
                    .collect(Collectors.toSet());

            if (ngFlbFormList.size() > 0) {

                // Grouping by mo_code loads each mo once from bs_mo; with cross-process boxes
                // these can be mos other than the header's.
                Map<String, List<DataRow>> ngFlbGrp = ngFlbFormList
                        .stream()
                        .collect(Collectors.groupingBy(ngFlb -> ngFlb.getString("mo_code")));

                for (Map.Entry<String, List<DataRow>> entry : ngFlbGrp.entrySet()) {

                    String moCode = entry.getKey();
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
                    dataRow.setString("mo_code", moCode);
                    DataRow moInfo = this.checkHelper.checkData("bs_mo", dataRow, 1);

                    List<DataRow> mesMoLbList = entry.getValue();
                    List<DataRowImpl> mesMoRndlbDtoList = new ArrayList<>(mesMoLbList.size());
                    for (DataRow mesMoLb : mesMoLbList) {

                        // The NG row itself becomes the query parameter row, so mo_tpwp_id and a
                        // date window based on its own mo are written onto it before the rndlb
                        // lookups.
                        mesMoLb.setString("mo_tpwp_id", batQcDataRow.getString("mo_tpwp_id"));
                        mesMoLb.setDate("before_date", moInfo.getDate("created_date"));
                        mesMoLb.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                        // Finds the rnd_grp recorded for the row's box at this tpwp; rows whose
                        // box has no rndlb entry are skipped and get no RC data.
                        sql = "select rnd_grp from mes_mo_rndlb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:ext_lb_code and created_date between :before_date and :after_date";
                        DataRow mesMoRndLbDataRow = this.masterDaoHelper.selectOne(sql, mesMoLb);
                        if (null != mesMoRndLbDataRow) {

                            mesMoLb.setString("rnd_grp", mesMoRndLbDataRow.getString("rnd_grp"));
                            sql = "select rndlb_id, org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_rnd_cmp, rnd_grp, is_skip_rnd, is_rndgrp_cmp\n" +
                                    " from mes_mo_rndlb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and rnd_grp =:rnd_grp and created_date between :before_date and :after_date";

                            // All rndlb rows of the same rnd_grp are loaded so addRc receives the
                            // whole group when no RC exists yet.
                            DataTable dataTable = this.masterDaoHelper.select(sql, mesMoLb);
                            /*检查对应的RC是否存在*/
                            DataRow rcDataRow = new DataRowImpl();
                            // An existing RC matches on org_code, the mo's prod_code as mtrl_code,
                            // rc_stat 1 and rc_name equal to the rnd_grp; only when none matches
                            // is addRc called.
                            rcDataRow.setString("org_code", moInfo.getString("org_code"));
                            rcDataRow.setString("mtrl_code", moInfo.getString("prod_code"));
                            rcDataRow.setInt("rc_stat", 1);
                            rcDataRow.setString("rc_name", mesMoRndLbDataRow.getString("rnd_grp"));
                            sql = "select 1 from bs_rc\n" +
                                    " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
                            if (!this.masterDaoHelper.hasData(sql, rcDataRow)) {
                                this.masLbScanSubmitService.addRc(moInfo.getString("org_code"), moInfo.getString("mo_code"),
                                        moInfo.getString("prod_code"), mesMoRndLbDataRow.getString("rnd_grp"), dataTable.getRows());
                            }

                            // A copy of each row found in rndlb, now carrying rnd_grp and
                            // ext_lb_code, is collected so addRcLpn runs once per mo with all of
                            // them.
                            DataRowImpl mesMoRndLb = new DataRowImpl();
                            mesMoRndLb.addAll(mesMoLb);
                            mesMoRndlbDtoList.add(mesMoRndLb);
                        }
                    }

                    if (mesMoRndlbDtoList.size() > 0) {

                        this.masLbScanSubmitService.addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                    }

                }
            }
        }
    }

    /**
     * MES端保存抽检结果并提交抽检。
     *
     * @param mesMoSdclDataRow 抽检录入的数据
     */
    public void qcSdLbsForMes(DataRow mesMoSdclDataRow) {

        // 获取工单的创建日期
        DataRow bsMo = this.checkHelper.checkData("bs_mo", mesMoSdclDataRow, 1);
        // Unlike qc, this path does not check rows against the saved list, does not replace
        // mes_mo_sdcl_flb, does not clear is_sdcl and does not update the header; it only regroups
        // and submits.
        mesMoSdclDataRow.setDate("before_date", bsMo.getDate("created_date"));
        mesMoSdclDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        // This lookup has no created_date bound, unlike the one in qc, but before_date and
        // after_date are still set above for checkIsCpxSdclAndSetMo.
        String sql = "select qcwp.wp_code qc_wp_code, sdwp.wp_code sd_qc_code, sd.* from mes_mo_sdcl sd\n" +
                "  left join bs_mo_tpwp qcwp on sd.org_code = qcwp.org_code and sd.qc_mo_tpwp_id = qcwp.mo_tpwp_id\n" +
                "  left join bs_mo_tpwp sdwp on sd.org_code = sdwp.org_code and sd.sd_mo_tpwp_id = sdwp.mo_tpwp_id\n" +
                "  where sd.org_code =:org_code and sd.cl_code =:cl_code";

        DataRow mesMoSdcl = this.masterDaoHelper.selectOne(sql, mesMoSdclDataRow);
        if (null == mesMoSdcl) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(mesMoSdclDataRow, new String[]{
                    "org_code", "cl_code"
            }));

        }
        int sdclStat = mesMoSdcl.getInt("sdcl_stat");
        // clCode for the status messages comes from the stored row here, whereas qc used the
        // request value.
        String clCode = mesMoSdcl.getString("cl_code");
        if (sdclStat == 3) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0527", clCode));
        } else if (sdclStat == 1) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0528", clCode));
        }

        // Only cl_lev_type and qc_wp_code are taken from the stored row; mo_code, sdcl_code and
        // cl_code must come with the request because later queries and handlers read them from it.
        mesMoSdclDataRow.setInt("cl_lev_type", mesMoSdcl.getInt("cl_lev_type"));
        // 当前抽检单所属抽检工序
        mesMoSdclDataRow.setString("qc_wp_code", mesMoSdcl.getString("qc_wp_code"));

        DataTable sdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        // Every row gets the header mo_code first so checkIsCpxSdclAndSetMo has a value to compare
        // and, for rows in other mos' boxes, replace.
        sdclLbDataTable.forEach(sdclLb -> {
            sdclLb.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        });

        int clLevType = mesMoSdclDataRow.getInt("cl_lev_type");
        // 若有跨工序业务，需要重新获取sdclLbList对应的mo_code,并设置is_cpx_sdcl为y
        this.checkIsCpxSdclAndSetMo(mesMoSdclDataRow);

        Set<DataRow> passFlbFormList = Sets.newHashSet();
        Set<DataRow> ngFlbFormList = Sets.newHashSet();

        for (DataRow mesMoSdclFlb : sdclLbDataTable.getRows()) {

            int lbclRs = mesMoSdclFlb.getInt("lbcl_rs");
            if (lbclRs == 2) {

                ngFlbFormList.add(mesMoSdclFlb);
            } else if (lbclRs == 1 || lbclRs == 0) {

                passFlbFormList.add(mesMoSdclFlb);
            }
        }

        // 计算最终合格与NG数据结果。
        if (clLevType == 2) {
            // 重新计算合格和NG清单数据。
            passFlbFormList.clear();
            ngFlbFormList.clear();

            Set<DataRow> passExtLbSet = Sets.newHashSet();
            Set<DataRow> ngExtLbSet = Sets.newHashSet();

            // key为大箱（跨工序时加工单），value为大箱清除数量
            Map<String, BigDecimal> boxClscrapQtyMap = new HashMap<>(sdclLbDataTable.size());
            // 全部清除的批次，单独判退提交
            List<DataRow> clscrapAndReworkFlbList = new ArrayList<>();
            for (DataRow mesMoSdclFlb : sdclLbDataTable.getRows()) {

                String extLbCode = mesMoSdclFlb.getString("ext_lb_code");
                int lbclRs = mesMoSdclFlb.getInt("lbcl_rs");

                BigDecimal lbQty = mesMoSdclFlb.getNumeric("lb_qty");
                BigDecimal clscrapQty = mesMoSdclFlb.getNumeric("clscrap_qty");
                Boolean isAllClscrap = false;
                if (NumberUtils.greater(clscrapQty, BigDecimal.ZERO)) {
                    if (NumberUtils.equal(lbQty, BigDecimal.ZERO)) {
                        //全部清除，判退
                        clscrapAndReworkFlbList.add(mesMoSdclFlb);
                        isAllClscrap = true;
                    } else {
                        // 部分清除，累计大箱清除数量并扣减批次数量
                        String key = null;

                        if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl")
                                && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {

                            key = extLbCode + mesMoSdclFlb.getString("mo_code");
                        } else {
                            key = extLbCode;
                        }

                        BigDecimal boxClscrapQty = BigDecimal.ZERO;
                        if (boxClscrapQtyMap.containsKey(key)) {
                            boxClscrapQty = boxClscrapQtyMap.get(key);
                        }
                        boxClscrapQtyMap.put(key, NumberUtils.add(boxClscrapQty, clscrapQty));
                        // 扣减批次数量，清除数量不能超过批次数量
                        this.updatedSomeClscrapQtyLb(mesMoSdclDataRow, mesMoSdclFlb);
                    }
                }
                if (isAllClscrap) {
                    continue;
                }

                // Split rows are recognised by a non-empty src_lb_code here, whereas qcSdLbs
                // relies on the is_split flag it derives from the saved list.
                if (mesMoSdclFlb.existsAndNotEmpty("src_lb_code")) {
                    if (lbclRs == 2) {

                        ngFlbFormList.add(mesMoSdclFlb);
                    } else if (lbclRs == 1 || lbclRs == 0) {

                        passFlbFormList.add(mesMoSdclFlb);
                    }

                } else {
                    if (lbclRs == 2) {

                        ngExtLbSet.add(mesMoSdclFlb);
                    } else if (lbclRs == 1 || lbclRs == 0) {

                        passExtLbSet.add(mesMoSdclFlb);
                    }
                }

            }

            // 提交全部清除的批次
            this.clscrapAndReturnLbAdopt(mesMoSdclDataRow, clscrapAndReworkFlbList);


            // 同一大箱内既有合格又有不良时，以不良为主，按单台体判退
            if (ngExtLbSet.size() > 0) {
                Iterator<DataRow> iterable = ngExtLbSet.iterator();
                while (iterable.hasNext()) {
                    DataRow dataRow = iterable.next();
                    List<DataRow> list = passExtLbSet.stream()
                            .filter(passExtLb -> passExtLb.getString("ext_lb_code").equals(dataRow.getString("ext_lb_code")))
                            .collect(Collectors.toList());
                    // The same mixed-box rule as in qcSdLbs: a box with both results is submitted
                    // as passed, and its NG rows are sent alone with is_unbind_lbwp y.
                    if (list.size() > 0) {
                        iterable.remove();
                        dataRow.setString("is_unbind_lbwp", "y");
                        ngFlbFormList.add(dataRow);
                    }
                }
            }

            for (DataRow extLb : passExtLbSet) {

                String extLbCode = extLb.getString("ext_lb_code");
                String key = extLbCode;
                if (StringUtils.isBlank(key)) {
                    extLbCode = extLb.getString("lb_code");
                }
                if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl")
                        && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {

                    key = key + extLb.getString("mo_code");
                }
                //大箱清除数量
                BigDecimal boxClscrapQty = BigDecimal.ZERO;
                if (boxClscrapQtyMap.containsKey(key)) {
                    boxClscrapQty = boxClscrapQtyMap.get(key);
                }

                DataRow mesMoSdclFlbDataRow = DataRowImpl.create();

                mesMoSdclFlbDataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));

                mesMoSdclFlbDataRow.setString("lb_code", extLbCode);
                mesMoSdclFlbDataRow.setString("mo_code", extLb.getString("mo_code"));
                mesMoSdclFlbDataRow.setNumeric("clscrap_qty", boxClscrapQty);
                passFlbFormList.add(mesMoSdclFlbDataRow);
            }

            // 不良大箱按大箱提交，并记录各大箱的不良处理方式
            Map<String, Integer> map = new HashMap<>();

            for (DataRow extLb : ngExtLbSet) {

                String extLbCode = extLb.getString("ext_lb_code");
                String key = extLbCode;
                if (StringUtils.isBlank(key)) {
                    extLbCode = extLb.getString("lb_code");
                }
                if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl")
                        && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {

                    key = key + extLb.getString("mo_code");
                }
                //大箱清除数量
                BigDecimal boxClscrapQty = BigDecimal.ZERO;
                if (boxClscrapQtyMap.containsKey(key)) {
                    boxClscrapQty = boxClscrapQtyMap.get(key);
                }

                DataRow mesMoSdclFlbDataRow = DataRowImpl.create();

                mesMoSdclFlbDataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));

                mesMoSdclFlbDataRow.setString("lb_code", extLbCode);
                mesMoSdclFlbDataRow.setString("mo_code", extLb.getString("mo_code"));
                mesMoSdclFlbDataRow.setNumeric("clscrap_qty", boxClscrapQty);
                ngFlbFormList.add(mesMoSdclFlbDataRow);

                map.put(extLbCode, extLb.getInt("ng_deal_type"));
            }

            if (ngFlbFormList.size() > 0) {

                for (DataRow ngFlb : ngFlbFormList) {
                    if (map.containsKey(ngFlb.getString("lb_code"))) {

                        ngFlb.setInt("ng_deal_type", map.get(ngFlb.getString("lb_code")));
                    }
                }
            }
        }

        // No RC handling follows in this path, whatever the inspection tpwp's settings.
        this.adopt(mesMoSdclDataRow, passFlbFormList, ngFlbFormList);

    }

    /**
     * 抽检录入后，执行合格和NG批次信息调用。
     *
     * @param mesMoSdclDataRow 抽检录入的数据
     * @param passFlbFormList  合格批次
     * @param ngFlbFormList    不良批次
     */
    public void adopt(DataRow mesMoSdclDataRow, Set<DataRow> passFlbFormList, Set<DataRow> ngFlbFormList) {

        // One context is shared by the handler pair; the NG handler writes wp_rs, final_rs,
        // cur_lbs and cl fields into it first and the pass handler then overwrites them, so only
        // keys set by one side, such as nglb_flow_to, carry over to the other.
        DataRow mesWpContext = DataRowImpl.create();
        mesWpContext.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        mesWpContext.setString("is_lbwp_by_grp", "n");
        // wp_code is the inspection step's code from the joined tpwp, so every submission is made
        // against that step.
        mesWpContext.setString("wp_code", mesMoSdclDataRow.getString("qc_wp_code"));
        mesWpContext.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));

        // Attachments travel on the context; the cross-process handlers give each extra mo its own
        // copy.
        if (mesMoSdclDataRow.existsAndNotEmpty("ims_mes_atts")) {

            DataTable imsMesAtts = mesMoSdclDataRow.getObject("ims_mes_atts", DataTable.class);
            mesWpContext.setObject("ims_mes_atts", imsMesAtts);
        }

        // is_cpx_sdcl is set to y only by checkIsCpxSdclAndSetMo in this class, so the per-mo
        // handlers are chosen only after it has found a cross-process pack.
        if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl")
                && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {

            // NG批次进行判退处理。
            this.ngBatQcLbHandleByCpx(mesMoSdclDataRow, ngFlbFormList, mesWpContext);
            // 合格批次进行合格处理
            this.passBatQcLbHandleByCpx(mesMoSdclDataRow, passFlbFormList, mesWpContext);
        } else {

            // NG批次进行判退处理。
            this.ngBatQcLbHandle(mesMoSdclDataRow, ngFlbFormList, mesWpContext);
            // 合格批次进行合格处理
            this.passBatQcLbHandle(mesMoSdclDataRow, passFlbFormList, mesWpContext);

        }
    }

    /**
     * 合格批次处理
     *
     * @param mesMoSdclDataRow 抽检单数据信息。
     * @param passFlbFormList  获取合格数据
     * @param mesWpContext     批次上下文信息。
     */
    private void passBatQcLbHandle(DataRow mesMoSdclDataRow, Set<DataRow> passFlbFormList, DataRow mesWpContext) {

        // 无合格批次时直接返回。
        if (null == passFlbFormList || passFlbFormList.size() == 0) {

            return;
        }

        // All passing rows go into one cur_lbs table and one submitLb call; a positive clscrap_qty
        // is forwarded as lbwp_cl_scrap_qty, while zero or none sends nothing.
        DataTable curlbsAll = new DataTable();
        for (DataRow passFlbDataRow : passFlbFormList) {

            String lbCode = passFlbDataRow.getString("lb_code");
            BigDecimal clscrapQty = passFlbDataRow.getNumeric("clscrap_qty");

            DataRowImpl mesMoLb = new DataRowImpl();
            mesMoLb.setString("lb_code", lbCode);
            mesMoLb.setInt("cur_rs", 1);
            mesMoLb.setInt("final_rs", 1);
            if (NumberUtils.greater(clscrapQty, BigDecimal.ZERO)) {
                mesMoLb.setNumeric("lbwp_cl_scrap_qty", clscrapQty);
            }
            curlbsAll.add(mesMoLb);

        }

        // 一批次合格，另一批次判退，需要调用两次。
        mesWpContext.setString("is_lbwp_by_grp", "n");
        // Context-level wp_rs and final_rs 1 match the per-row values; cl_code and cl_rs tie the
        // submission to this inspection.
        mesWpContext.setInt("wp_rs", 1);
        mesWpContext.setInt("final_rs", 1);
        // 抽检单信息
        mesWpContext.setString("cl_code", mesMoSdclDataRow.getString("cl_code"));
        mesWpContext.setInt("cl_rs", mesMoSdclDataRow.getInt("cl_rs"));
        // 当前操作批次
        mesWpContext.setObject("cur_lbs", curlbsAll);
        this.submitLb(mesWpContext);
    }

    /**
     * NG批次处理
     *
     * @param mesMoSdclDataRow 抽检单数据信息。
     * @param ngFlbFormList    获取判退批次数据
     * @param mesWpContext     批次上下文信息。
     */
    private void ngBatQcLbHandle(DataRow mesMoSdclDataRow, Set<DataRow> ngFlbFormList, DataRow mesWpContext) {

        // 无判退批次时直接返回。
        if (null == ngFlbFormList || ngFlbFormList.size() == 0) {

            return;
        }

        DataTable ngCurlbs = new DataTable();
        for (DataRow ngFlbForm : ngFlbFormList) {
            String lbCode = ngFlbForm.getString("lb_code");
            BigDecimal clscrapQty = ngFlbForm.getNumeric("clscrap_qty");

            DataRowImpl mesMoLb = new DataRowImpl();
            mesMoLb.setString("lb_code", lbCode);
            mesMoLb.setInt("cur_rs", 0);
            mesMoLb.setInt("final_rs", 0);
            if (NumberUtils.greater(clscrapQty, BigDecimal.ZERO)) {
                mesMoLb.setNumeric("lbwp_cl_scrap_qty", clscrapQty);
            }
            // is_unbind_lbwp is forwarded only for box-level inspections; for other cl_lev_type
            // values it is dropped even when the row has it.
            if (mesMoSdclDataRow.getInt("cl_lev_type") == 2
                    && ngFlbForm.existsAndNotEmpty("is_unbind_lbwp") &&
                    "y".equals(ngFlbForm.getString("is_unbind_lbwp"))) {

                mesMoLb.setString("is_unbind_lbwp", "y");
            }
            // 批次抽检录入判定设置
            if (ngFlbForm.existsAndNotEmpty("ng_deal_type")) {

                // ng_deal_type maps to lbwp_ng_judge_type as 1 -> 1, 2 -> 4 and 3 -> 3; any other
                // value, including 0, sets no judge type.
                if (ngFlbForm.getInt("ng_deal_type") == 1) {

                    mesMoLb.setInt("lbwp_ng_judge_type", 1);
                } else if (ngFlbForm.getInt("ng_deal_type") == 2) {

                    mesMoLb.setInt("lbwp_ng_judge_type", 4);
                } else if (ngFlbForm.getInt("ng_deal_type") == 3) {

                    mesMoLb.setInt("lbwp_ng_judge_type", 3);
                }
            }

            ngCurlbs.add(mesMoLb);
        }

        // 一批次合格，另一批次判退，需要调用两次。
        mesWpContext.setString("is_lbwp_by_grp", "n");
        // All NG rows share one context with wp_rs and final_rs 0, so they are submitted in a
        // single submitLb call.
        mesWpContext.setInt("wp_rs", 0);
        mesWpContext.setInt("final_rs", 0);
        // 当前执行批次
        mesWpContext.setObject("cur_lbs", ngCurlbs);

        // 抽检单信息
        mesWpContext.setString("cl_code", mesMoSdclDataRow.getString("cl_code"));
        mesWpContext.setInt("cl_rs", mesMoSdclDataRow.getInt("cl_rs"));
        // 有判退流向时需要赋值
        if (mesMoSdclDataRow.existsAndNotEmpty("nglb_flow_to")) {

            // nglb_flow_to is forwarded only when the request has it, and it stays on the shared
            // context for the pass handler that runs next.
            mesWpContext.setInt("nglb_flow_to", mesMoSdclDataRow.getInt("nglb_flow_to"));
        }
        // 批次保存
        this.submitLb(mesWpContext);
    }

    /**
     * 跨工序业务，NG批次处理
     *
     * @param mesMoSdclDataRow 抽检单数据信息。
     * @param ngFlbFormList    获取判退批次数据
     * @param mesWpContext     批次上下文信息。
     */
    private void ngBatQcLbHandleByCpx(DataRow mesMoSdclDataRow, Set<DataRow> ngFlbFormList, DataRow mesWpContext) {

        // 无判退批次时直接返回。
        if (null == ngFlbFormList || ngFlbFormList.size() == 0) {

            return;
        }

        // 一批次合格，另一批次判退，需要调用两次。
        mesWpContext.setInt("wp_rs", 0);
        // Result and inspection keys are set on the shared context before it is copied per mo
        // below, so every copy inherits them.
        mesWpContext.setInt("final_rs", 0);
        mesWpContext.setString("cl_code", mesMoSdclDataRow.getString("cl_code"));
        mesWpContext.setInt("cl_rs", mesMoSdclDataRow.getInt("cl_rs"));
        mesWpContext.setString("is_lbwp_by_grp", "n");

        if (mesMoSdclDataRow.existsAndNotEmpty("nglb_flow_to")) {

            mesWpContext.setInt("nglb_flow_to", mesMoSdclDataRow.getInt("nglb_flow_to"));
        }

        // 获取当前执行抽检单的所有工单
        Set<String> moCodes = new HashSet<>();
        // 按大箱抽检时，取各批次所属工单
        if (mesMoSdclDataRow.getInt("cl_lev_type") == 2) {

            // For box-level inspections each row's mo_code, possibly rewritten by
            // checkIsCpxSdclAndSetMo, picks the contexts; otherwise the mo_codes lists found per
            // lb are merged.
            moCodes = ngFlbFormList.stream().map(o -> o.getString("mo_code")).collect(Collectors.toSet());
        } else {

            for (DataRow sdcl : ngFlbFormList) {
                // 若有跨工序业务，返回多个工单
                if (sdcl.existsAndNotEmpty("mo_codes")) {

                    moCodes.addAll(sdcl.getObject("mo_codes", Set.class));
                }
            }
        }
        // 未取到工单时，使用抽检单工单
        if (moCodes.size() == 0) {

            // With no mo found, everything goes to one context for the header mo_code, e.g. a
            // non-box inspection where no row carries mo_codes.
            moCodes.add(mesMoSdclDataRow.getString("mo_code"));
        }

        // One context per mo: addAll copies the shared keys, then mo_code is replaced so each
        // submitLb call handles a single mo.
        Map<String, DataRow> cpxWpContextMap = new HashMap<>(16);

        for (String moCode : moCodes) {

            DataRow newWpContext = DataRowImpl.create();
            newWpContext.addAll(mesWpContext);
            newWpContext.setString("mo_code", moCode);

            cpxWpContextMap.put(moCode, newWpContext);
        }

        for (DataRow ngFlbForm : ngFlbFormList) {

            String lbCode = ngFlbForm.getString("lb_code");
            BigDecimal clscrapQty = ngFlbForm.getNumeric("clscrap_qty");

            DataRowImpl mesMoLb = new DataRowImpl();
            mesMoLb.setString("lb_code", lbCode);
            mesMoLb.setInt("cur_rs", 0);
            mesMoLb.setInt("final_rs", 0);
            if (NumberUtils.greater(clscrapQty, BigDecimal.ZERO)) {
                mesMoLb.setNumeric("lbwp_cl_scrap_qty", clscrapQty);
            }
            // 批次抽检录入判定设置
            if (ngFlbForm.existsAndNotEmpty("ng_deal_type")) {

                if (ngFlbForm.getInt("ng_deal_type") == 1) {

                    mesMoLb.setInt("lbwp_ng_judge_type", 1);
                } else if (ngFlbForm.getInt("ng_deal_type") == 2) {

                    mesMoLb.setInt("lbwp_ng_judge_type", 4);
                } else if (ngFlbForm.getInt("ng_deal_type") == 3) {

                    mesMoLb.setInt("lbwp_ng_judge_type", 3);
                }
            }

            // Box-level rows go only to their own mo's context; a row whose mo_code has no context
            // is skipped without error.
            if (mesMoSdclDataRow.getInt("cl_lev_type") == 2) {

                if (ngFlbForm.existsAndNotEmpty("is_unbind_lbwp") &&
                        "y".equals(ngFlbForm.getString("is_unbind_lbwp"))) {

                    mesMoLb.setString("is_unbind_lbwp", "y");
                }

                String moCode = ngFlbForm.getString("mo_code");
                if (cpxWpContextMap.containsKey(moCode)) {

                    DataRow context = cpxWpContextMap.get(moCode);
                    DataTable curlbsAll = context.notExistsOrIsEmpty("cur_lbs") ? new DataTable()
                            : context.getObject("cur_lbs", DataTable.class);
                    curlbsAll.add(mesMoLb);

                    context.setObject("cur_lbs", curlbsAll);
                }

            } else {

                // Non-box rows go to every mo in their mo_codes list, or to the header mo when
                // there is no list, so one lb row can be submitted under several mos.
                List<String> moIdList = new ArrayList<>(1);

                moIdList.add(mesMoSdclDataRow.getString("mo_code"));
                if (ngFlbForm.existsAndNotEmpty("mo_codes")) {
                    moIdList = ngFlbForm.getObject("mo_codes", List.class);
                }

                for (String mo : moIdList) {

                    if (cpxWpContextMap.containsKey(mo)) {

                        DataRow context = cpxWpContextMap.get(mo);
                        DataTable curlbsAll = context.notExistsOrIsEmpty("cur_lbs") ? new DataTable()
                                : context.getObject("cur_lbs", DataTable.class);
                        curlbsAll.add(mesMoLb);
                        context.setObject("cur_lbs", curlbsAll);
                    }
                }
            }

        }

        // 当前批次操作的工单信息

        String curMoCode = mesMoSdclDataRow.getString("mo_code");

        // Each mo's context is submitted separately; HashMap key order is not defined, so the mos
        // can be handled in any order.
        for (String key : cpxWpContextMap.keySet()) {

            DataRow context = cpxWpContextMap.get(key);

            // 非本工单的上下文复制一份附件数据
            if (mesWpContext.existsAndNotEmpty("ims_mes_atts") && !key.equals(curMoCode)) {
                // For every mo other than the header's, each attachment's ims_mes_atts_data row
                // gets a new uuid att_code and is inserted again, and the context gets copies with
                // the new codes, so each mo has its own attachment records while the header mo
                // keeps the originals.
                DataTable imsMesAtts = context.getObject("ims_mes_atts", DataTable.class);
                DataTable imsMesAttDataTable = new DataTable();
                if (imsMesAtts.isNotEmpty()) {
                    List<String> attCodeList = imsMesAtts.stream()
                            .map(imsMesAtt -> imsMesAtt.getString("att_code")).collect(Collectors.toList());

                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setObject("att_code", attCodeList);
                    String sql = "select * from ims_mes_atts_data\n" +
                            " where att_code in (:att_code)";
                    imsMesAttDataTable = this.masterDaoHelper.select(sql, dataRow);
                }

                DataTable newImsMesAttDataTable = new DataTable();
                for (DataRow imsMesAtt : imsMesAtts.getRows()) {
                    // Matches the stored data row by the attachment's current att_code; the first
                    // match is given the new code in place.
                    List<DataRow> curImsMesAttDataList = imsMesAttDataTable.stream()
                            .filter(imsMesAttData -> imsMesAttData.getString("att_code")
                                    .equals(imsMesAtt.getString("att_code"))).collect(Collectors.toList());

                    String attCode = this.uuidHelper.next();
                    curImsMesAttDataList.get(0).setString("att_code", attCode);
                    imsMesAtt.setString("att_code", attCode);
                    DataRowImpl newImsMesAtt = new DataRowImpl();
                    newImsMesAtt.addAll(imsMesAtt);
                    newImsMesAttDataTable.add(newImsMesAtt);
                }

                // Inserts the whole selected data table, now carrying the new codes, before the
                // context is submitted.
                this.masterDaoHelper.insertTable("ims_mes_atts_data", imsMesAttDataTable);
                context.setObject("ims_mes_atts", newImsMesAttDataTable);
            }

            this.submitLb(context);
        }

    }

    /*
    跨工序业务，合格批次处理。
     */
    private void passBatQcLbHandleByCpx(DataRow mesMoSdclDataRow, Set<DataRow> passFlbFormList, DataRow mesWpContext) {

        // 无合格批次时直接返回。
        if (null == passFlbFormList || passFlbFormList.size() == 0) {

            return;
        }

        // 一批次合格，另一批次判退，需要调用两次。
        mesWpContext.setInt("wp_rs", 1);
        // Runs after the NG handler on the same shared context, so these values replace the NG
        // ones before the per-mo copies are made.
        mesWpContext.setInt("final_rs", 1);
        // 抽检单信息
        mesWpContext.setString("cl_code", mesMoSdclDataRow.getString("cl_code"));
        mesWpContext.setInt("cl_rs", mesMoSdclDataRow.getInt("cl_rs"));

        mesWpContext.setString("is_lbwp_by_grp", "n");

        // mo selection follows the NG handler: each row's mo_code for box-level inspections,
        // merged mo_codes otherwise, and the header mo_code as fallback.
        Set<String> moCodes = new HashSet<>();
        // 按大箱抽检时，取各批次所属工单
        if (mesMoSdclDataRow.getInt("cl_lev_type") == 2) {

            moCodes = passFlbFormList.stream().map(o -> o.getString("mo_code")).collect(Collectors.toSet());
        } else {

            for (DataRow sdcl : passFlbFormList) {

                if (sdcl.existsAndNotEmpty("mo_codes")) {

                    moCodes.addAll(sdcl.getObject("mo_codes", Set.class));
                }
            }
        }

        if (moCodes.size() == 0) {

            moCodes.add(mesMoSdclDataRow.getString("mo_code"));
        }

        // 每个工单一个批次上下文
        Map<String, DataRow> cpxWpContextMap = new HashMap<>(16);

        for (String moCode : moCodes) {

            DataRow newWpContext = DataRowImpl.create();
            newWpContext.addAll(mesWpContext);

            newWpContext.setString("mo_code", moCode);

            cpxWpContextMap.put(moCode, newWpContext);
        }

        for (DataRow passFlbDataRow : passFlbFormList) {

            String lbCode = passFlbDataRow.getString("lb_code");
            BigDecimal clscrapQty = passFlbDataRow.getNumeric("clscrap_qty");

            DataRowImpl mesMoLb = new DataRowImpl();
            mesMoLb.setString("lb_code", lbCode);
            mesMoLb.setInt("cur_rs", 1);
            mesMoLb.setInt("final_rs", 1);
            if (NumberUtils.greater(clscrapQty, BigDecimal.ZERO)) {
                mesMoLb.setNumeric("lbwp_cl_scrap_qty", clscrapQty);
            }

            // 按工单将批次加入对应上下文
            if (mesMoSdclDataRow.getInt("cl_lev_type") == 2) {

                String moCode = passFlbDataRow.getString("mo_code");
                if (cpxWpContextMap.containsKey(moCode)) {

                    DataRow context = cpxWpContextMap.get(moCode);
                    DataTable curlbsAll = context.notExistsOrIsEmpty("cur_lbs") ? new DataTable()
                            : context.getObject("cur_lbs", DataTable.class);
                    curlbsAll.add(mesMoLb);

                    context.setObject("cur_lbs", curlbsAll);
                }
            } else {

                List<String> moIdList = new ArrayList<>(1);

                // Non-box rows default to the header mo, and a mo_codes list replaces that default
                // entirely.
                moIdList.add(mesMoSdclDataRow.getString("mo_code"));
                if (passFlbDataRow.existsAndNotEmpty("mo_codes")) {
                    moIdList = passFlbDataRow.getObject("mo_codes", List.class);
                }
                for (String mo : moIdList) {

                    if (cpxWpContextMap.containsKey(mo)) {

                        DataRow context = cpxWpContextMap.get(mo);
                        DataTable curlbsAll = context.notExistsOrIsEmpty("cur_lbs") ? new DataTable()
                                : context.getObject("cur_lbs", DataTable.class);
                        curlbsAll.add(mesMoLb);
                        context.setObject("cur_lbs", curlbsAll);
                    }
                }
            }
        }

        // 当前批次操作的工单信息
        String curMoCode = mesMoSdclDataRow.getString("mo_code");
        // Attachment copying repeats the NG handler's, so a non-header mo that gets both NG and
        // pass contexts has its attachments copied once by each handler.
        for (String key : cpxWpContextMap.keySet()) {

            DataRow context = cpxWpContextMap.get(key);

            // 非本工单的上下文复制一份附件数据
            if (mesWpContext.existsAndNotEmpty("ims_mes_atts") && !key.equals(curMoCode)) {
                DataTable imsMesAtts = context.getObject("ims_mes_atts", DataTable.class);
                DataTable imsMesAttDataTable = new DataTable();
                if (imsMesAtts.isNotEmpty()) {
                    List<String> attCodeList = imsMesAtts.stream()
                            .map(imsMesAtt -> imsMesAtt.getString("att_code")).collect(Collectors.toList());

                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setObject("att_code", attCodeList);
                    String sql = "select * from ims_mes_atts_data\n" +
                            " where att_code in (:att_code)";
                    imsMesAttDataTable = this.masterDaoHelper.select(sql, dataRow);
                }

                DataTable newImsMesAttDataTable = new DataTable();
                for (DataRow imsMesAtt : imsMesAtts.getRows()) {
                    List<DataRow> curImsMesAttDataList = imsMesAttDataTable.stream()
                            .filter(imsMesAttData -> imsMesAttData.getString("att_code")
                                    .equals(imsMesAtt.getString("att_code"))).collect(Collectors.toList());

                    String attCode = this.uuidHelper.next();
                    curImsMesAttDataList.get(0).setString("att_code", attCode);
                    imsMesAtt.setString("att_code", attCode);
                    DataRowImpl newImsMesAtt = new DataRowImpl();
                    newImsMesAtt.addAll(imsMesAtt);
                    newImsMesAttDataTable.add(newImsMesAtt);
                }

                this.masterDaoHelper.insertTable("ims_mes_atts_data", imsMesAttDataTable);
                context.setObject("ims_mes_atts", newImsMesAttDataTable);
            }

            this.submitLb(context);
        }
    }

    /**
     * 全部清除的批次按不良提交。
     *
     * @param mesMoSdclDataRow 抽检单数据信息。
     * @param flbFormList      需要提交的清单。
     */
    private void clscrapAndReturnLbAdopt(DataRow mesMoSdclDataRow, List<DataRow> flbFormList) {

        // 无需要提交的批次时直接返回。
        if (null == flbFormList || flbFormList.size() == 0) {

            return;
        }

        // Builds its own context apart from adopt's and is called before adopt, so fully cleared
        // rows are submitted before the pass and NG sets.
        DataRow mesWpContext = DataRowImpl.create();
        mesWpContext.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        mesWpContext.setString("is_lbwp_by_grp", "n");
        mesWpContext.setString("wp_code", mesMoSdclDataRow.getString("qc_wp_code"));
        mesWpContext.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        // No cl_rs is set here, unlike the pass and NG handlers.
        mesWpContext.setString("cl_code", mesMoSdclDataRow.getString("cl_code"));

        int clLevType = mesMoSdclDataRow.getInt("cl_lev_type");

        // 当前判退批次
        DataTable curlbsAll = new DataTable();
        for (DataRow flbDataRow : flbFormList) {

            String lbCode = flbDataRow.getString("lb_code");

            DataRowImpl mesMoLb = new DataRowImpl();
            mesMoLb.setString("lb_code", lbCode);
            mesMoLb.setInt("cur_rs", 0);
            mesMoLb.setInt("final_rs", 0);

            // 批次抽检录入判定设置
            if (flbDataRow.existsAndNotEmpty("ng_deal_type")) {

                // Only ng_deal_type 2 and 3 set a judge type; 3 also sends the cleared amount as
                // lbwp_ng_judge_qty, e.g. a row with clscrap_qty 5 and lb_qty 0 is judged for 5.
                if (flbDataRow.getInt("ng_deal_type") == 2) {
                    mesMoLb.setInt("lbwp_ng_judge_type", 4);
                } else if (flbDataRow.getInt("ng_deal_type") == 3) {
                    mesMoLb.setInt("lbwp_ng_judge_type", 3);
                    // 判定数量取清除数量
                    mesMoLb.setNumeric("lbwp_ng_judge_qty", flbDataRow.getNumeric("clscrap_qty"));
                }
            }

            // This method is only called from the cl_lev_type 2 branches, so in those calls every
            // fully cleared row is unbound from its box.
            if (clLevType == 2) {

                mesMoLb.setString("is_unbind_lbwp", "y");
            }

            curlbsAll.add(mesMoLb);
        }
        mesWpContext.setObject("cur_lbs", curlbsAll);

        mesWpContext.setInt("wp_rs", 0);
        mesWpContext.setInt("final_rs", 0);

        this.submitLb(mesWpContext);
    }

    /**
     * 部分清除时，扣减批次数量并累加清除数量（mes_mo_lb）。
     *
     * @param mesMoSdclDataRow 整单抽检信息。
     * @param flbForm          单个可调整批次信息。
     */
    private void updatedSomeClscrapQtyLb(DataRow mesMoSdclDataRow, DataRow flbForm) {

        // 按批次所属工单查询（跨工序大箱中可能为其他工单）
        String moCode = flbForm.getString("mo_code");
        String lbCode = flbForm.getString("lb_code");
        BigDecimal clscrapQty = flbForm.getNumeric("clscrap_qty");
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        dataRow.setString("mo_code", moCode);
        dataRow.setString("lb_code", lbCode);

        String sql = "select org_code, mo_code, lb_code, lb_qty, wp_sp_qty from mes_mo_lb\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
        // Reads mes_mo_lb by the row's own mo_code without a date bound, so a row reassigned to
        // another mo is updated in that mo.
        DataRow moLbDb = this.masterDaoHelper.selectOne(sql, dataRow);
        // 清除数量不能大于批次数量
        if (NumberUtils.greater(clscrapQty, moLbDb.getNumeric("lb_qty"))) {

            // Throws when the cleared amount exceeds the stored lb_qty; an equal amount passes and
            // leaves lb_qty at zero.
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0092", clscrapQty, moLbDb.getNumeric("lb_qty")));
        }
        DataRow updateMesMoLb = DataRowImpl.create();
        updateMesMoLb.setObject("old_org_code", moLbDb.getObject("org_code"));
        updateMesMoLb.setObject("old_mo_code", moLbDb.getObject("mo_code"));
        updateMesMoLb.setObject("old_lb_code", moLbDb.getObject("lb_code"));
        updateMesMoLb.setObject("old_wp_sp_qty", moLbDb.getObject("wp_sp_qty"));
        updateMesMoLb.setObject("old_lb_qty", moLbDb.getObject("lb_qty"));
        // Moves the cleared amount from lb_qty to wp_sp_qty, e.g. lb_qty 20 and wp_sp_qty 1 with
        // clscrap_qty 3 become 17 and 4, so their sum stays 21.
        updateMesMoLb.setNumeric("lb_qty", NumberUtils.subtract(moLbDb.getNumeric("lb_qty"), clscrapQty));
        updateMesMoLb.setNumeric("wp_sp_qty", NumberUtils.add(moLbDb.getNumeric("wp_sp_qty"), clscrapQty));
        this.masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);

    }

    /**
     * 查询抽检单的抽检清单
     *
     * @param mesMoSdclDataRow 整单抽检信息。
     */
    private List<DataRowImpl> checkSdclLbList(DataRow mesMoSdclDataRow) {
        // Needs sdcl_code and the before_date/after_date window on the row; returns the rows as
        // DataRowImpl for direct iteration.
        String sql = "select lb.sdcl_code, lb.lb_code, lb.lb_qty, lb.ext_lb_code\n" +
                " from  mes_mo_sdcl_lb lb\n" +
                " where lb.org_code =:org_code and lb.sdcl_code =:sdcl_code and  lb.created_date between :before_date and :after_date";
        DataTable sdLbDataTable = this.masterDaoHelper.select(sql, mesMoSdclDataRow);
        return sdLbDataTable.getRows();
    }

    /**
     * 对每个抽检批次进行相关检验：
     * 1. lb_code、lbcl_rs、lb_qty 必填。
     * 2. 清除数量等于批次数量时，ng_deal_type 设为3。
     * 3. lb_qty,spin_qty,clscrap_qty各项数量防呆校验。
     *
     * @param mesMoSdclFlb 抽检批次
     * @param lbDbMap      抽检清单，key:批次，value:数量
     */
    private void flbCheckByOne(DataRow mesMoSdclFlb, Map<String, BigDecimal> lbDbMap) {

        // lb_code, lbcl_rs and lb_qty are required; spin_qty and clscrap_qty default to zero and
        // are written back, so the later insert stores zero instead of nothing.
        checkHelper.checkParams(mesMoSdclFlb, new String[]{"lb_code", "lbcl_rs", "lb_qty"}, 3);

        String lbCode = mesMoSdclFlb.getString("lb_code");

        BigDecimal lbQty = mesMoSdclFlb.getNumeric("lb_qty");
        BigDecimal spinQty = BigDecimal.ZERO;
        BigDecimal clscrapQty = BigDecimal.ZERO;
        if (mesMoSdclFlb.existsAndNotEmpty("spin_qty")) {

            spinQty = mesMoSdclFlb.getNumeric("spin_qty");
        } else {

            mesMoSdclFlb.setNumeric("spin_qty", spinQty);
        }
        if (mesMoSdclFlb.existsAndNotEmpty("clscrap_qty")) {

            clscrapQty = mesMoSdclFlb.getNumeric("clscrap_qty");
        } else {

            mesMoSdclFlb.setNumeric("clscrap_qty", clscrapQty);
        }

        if (NumberUtils.equal(clscrapQty, lbQty)) {

            // Equal clscrap_qty and lb_qty force ng_deal_type 3, e.g. lb_qty 4 with clscrap_qty 4;
            // lb_qty 0 with clscrap_qty defaulted to 0 also matches.
            if (mesMoSdclFlb.getInt("ng_deal_type") != 3) {

                mesMoSdclFlb.setInt("ng_deal_type", 3);
            }
        }

        // 不在抽检清单中，且不是拆批产生的批次
        if (!lbDbMap.containsKey(lbCode) && mesMoSdclFlb.existsAndIsEmpty("src_lb_code")) {

            // Throws only when the lb is absent from lbDbMap and src_lb_code is present but empty;
            // a row with no src_lb_code key at all is not rejected here.
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0961", lbCode));
        }
        if (lbDbMap.containsKey(lbCode)) {

            // For a listed lb, lb_qty + spin_qty + clscrap_qty must equal the saved quantity, e.g.
            // saved 10 accepts 7 + 1 + 2 and rejects 7 + 1 + 1.
            BigDecimal sdQty = lbDbMap.get(lbCode);
            BigDecimal totalQty = NumberUtils.add(lbQty, spinQty).add(clscrapQty);
            if (NumberUtils.notEqual(sdQty, totalQty)) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0962", lbCode, lbQty, sdQty));

            }
        }
    }

    /**
     * Sets is_cpx_sdcl y when a submitted lb of the header mo is in a cross-process pack, and
     * records which mos own the rows: box-level inspections rewrite mo_code on rows found in other
     * mos' boxes, others store a mo_codes list on the row.
     */
    private void checkIsCpxSdclAndSetMo(DataRow mesMoSdclDataRow) {

        DataTable sdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        if (sdclLbDataTable.isEmpty()) {

            return;
        }

        // The exists clause reads mes_mo_sdcl_flb as stored before this call; qcSdLbs calls this
        // before it replaces those rows, and qcSdLbsForMes never replaces them.
        String sql = "select m.org_code, m.mo_code, m.lb_code, m.lbtype_code, m.new_lb_code, m.is_cpx_pack\n" +
                " from mes_mo_lb m\n" +
                " where m.org_code =:org_code and m.mo_code =:mo_code and exists (select 1 from mes_mo_sdcl_flb mmsf where mmsf.org_code =:org_code and mmsf.sdcl_code =:sdcl_code and mmsf.lb_code = m.lb_code and mmsf.created_date between :before_date and :after_date)" +
                "  and m.created_date between :before_date and :after_date";

        DataTable dataTable = this.masterDaoHelper.select(sql, mesMoSdclDataRow);
        List<DataRowImpl> cpxPackMesMoLbList = dataTable.stream()
                .filter(mesMoLb -> "y".equals(mesMoLb.getString("is_cpx_pack"))).collect(Collectors.toList());
        // Returns early when none of those lbs is a cross-process pack, leaving is_cpx_sdcl unset
        // and every row's mo_code as stamped earlier.
        if (cpxPackMesMoLbList.size() == 0) {
            // 不存在跨工序大箱业务
            return;
        }

        // Records ext_lb_code values already handled so each box is queried once; only box-level
        // inspections add to it.
        List<String> queryLbCodeList = new ArrayList<>(sdclLbDataTable.size());
        for (DataRow flbDataRow : sdclLbDataTable.getRows()) {

            // 跳过非本工单的批次及已处理的大箱
            if (!flbDataRow.getString("mo_code").equals(mesMoSdclDataRow.getString("mo_code"))) {
                // Rows already reassigned to another mo by an earlier box are skipped here, since
                // their mo_code no longer matches the header.
                continue;
            } else if (queryLbCodeList.contains(flbDataRow.getString("ext_lb_code"))) {

                continue;
            }

            // 跨工序单台体数据
            DataRow mesMoLbDataRow = null;

            // With a box code, a match needs both the same lb_code and new_lb_code equal to
            // ext_lb_code; without one, lb_code alone decides.
            if (flbDataRow.existsAndNotEmpty("ext_lb_code")) {
                // 如果为大箱抽检，new_lb == ext_lb
                List<DataRowImpl> temp = dataTable.stream()
                        .filter(mesMoLb -> mesMoLb.getString("lb_code").equals(flbDataRow.getString("lb_code")) &&
                                mesMoLb.getString("new_lb_code").equals(flbDataRow.getString("ext_lb_code"))).collect(Collectors.toList());
                if (temp.size() > 0) {

                    mesMoLbDataRow = temp.get(0);
                }

            } else {
                List<DataRowImpl> temp = dataTable.stream()
                        .filter(mesMoLb -> mesMoLb.getString("lb_code").equals(flbDataRow.getString("lb_code"))).collect(Collectors.toList());
                if (temp.size() > 0) {

                    mesMoLbDataRow = temp.get(0);
                }
            }

            // Rows with no matching mes_mo_lb, or with is_cpx_pack n, are left unchanged.
            if (null == mesMoLbDataRow || "n".equals(mesMoLbDataRow.getString("is_cpx_pack"))) {

                continue;
            }

            // 跨工序业务
            if (mesMoSdclDataRow.getInt("cl_lev_type") == 2) {
                // 抽检批次赋值mo_code,后续按工单拆分多个context调用submitLb
                mesMoSdclDataRow.setString("is_cpx_sdcl", "y");

                // 查询同一大箱中其他工单的批次，回写所属工单
                sql = "select org_code, mo_code, lb_code from mes_mo_lb where org_code =:org_code and mo_code <>:mo_code and new_lb_code =:ext_lb_code and is_cpx_pack = 'y'";

                // Finds lbs of other mos packed into the same box and writes their mo_code onto
                // the matching submitted rows; the row's own values are the query parameters.
                DataTable innerLbDataTable = this.masterDaoHelper.select(sql, flbDataRow);

                if (innerLbDataTable.isNotEmpty()) {
                    for (DataRow innerLb : innerLbDataTable.getRows()) {
                        List<DataRowImpl> list = sdclLbDataTable.stream()
                                .filter(sdclLb -> sdclLb.getString("lb_code").equals(innerLb.getString("lb_code")))
                                .collect(Collectors.toList());
                        if (list.size() > 0) {

                            list.get(0).setString("mo_code", innerLb.getString("mo_code"));
                        }
                    }

                }

                queryLbCodeList.add(flbDataRow.getString("ext_lb_code"));
            } else {
                // 返回批次对应的工单信息
                sql = "select org_code, mo_code, lb_code from mes_mo_lb where org_code =:org_code and lb_code =:lb_code and lbtype_code =:lbtype_code and is_tf_lb = 'n'";
                // Finds every mo that holds an lb with the same lb_code and lbtype_code and
                // is_tf_lb n, including the header mo, and stores that list as mo_codes for the
                // handlers to fan out on.
                DataTable cpxLbDataTable = this.masterDaoHelper.select(sql, mesMoLbDataRow);
                List<String> moCodes = cpxLbDataTable.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());

                flbDataRow.setObject("mo_codes", moCodes);

                mesMoSdclDataRow.setString("is_cpx_sdcl", "y");
            }
        }
    }

    /**
     * 更新抽检的批次，is_sdcl = 'n', sd_cl_user = null, sd_cl_date = null
     *
     * @param mesMoSdclDataRow 整单抽检信息。
     */
    public void updateQcMesMoLb(DataRow mesMoSdclDataRow) {

        // Clears is_sdcl and the sampling user and date on the mes_mo_lb rows covered by sdcl_dts,
        // using org_code, mo_code and the date window from the request row.
        DataTable sdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        if (sdclLbDataTable.isEmpty()) {

            return;
        }

        // 有外箱条码时取外箱条码，否则取批次条码
        Set<String> lbCodes = sdclLbDataTable.stream()
                .map(obj -> {
                    if (obj.existsAndNotEmpty("ext_lb_code")) {
                        return obj.getString("ext_lb_code");
                    } else {
                        return obj.getString("lb_code");
                    }
                }).collect(Collectors.toSet());

        List<String> lbCodeList = new ArrayList<>(lbCodes);
        String sql = "select org_code, mo_code, lb_code, lbtype_code, is_sdcl, sd_cl_user, is_cpx_pack from mes_mo_lb\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_codes) and" +
                "  created_date between :before_date and :after_date";

        // The code list is split by BsUtils.splitList with a size of 200 and each part is queried
        // separately, the results appended into one table.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);
        DataTable mesMoLbDataTable = new DataTable();
        for (List<String> grp : grpList) {

            // lb_codes is left on the request row after the loop, holding the last part.
            mesMoSdclDataRow.setObject("lb_codes", grp);

            DataTable dataTable = this.masterDaoHelper.select(sql, mesMoSdclDataRow);
            mesMoLbDataTable.addRows(dataTable.getRows());
        }

        //如果不存在直接返回
        if (mesMoLbDataTable.isEmpty()) {

            return;
        }

        // 跨工序大箱，补充其他工单中同一批次的信息
        List<DataRow> temp = mesMoLbDataTable
                .stream().filter(mesMoLb1 -> "y".equals(mesMoLb1.getString("is_cpx_pack")))
                .collect(Collectors.toList());
        // Cross-process pack lbs are also looked up in other mos so their flags are cleared too;
        // the query uses the first lbtype_code of the set only.
        if (temp.size() > 0) {

            lbCodeList = temp.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toList());
            Set<String> lbtypeCodeSet = temp.stream().map(lb -> lb.getString("lbtype_code")).collect(Collectors.toSet());
            List<String> lbtypeCodeList = new ArrayList<>(lbtypeCodeSet);
            String mesMoLbSql = "select org_code, mo_code, lb_code, is_sdcl, sd_cl_user from mes_mo_lb\n" +
                    " where org_code =:org_code and mo_code <>:mo_code and lb_code in (:lb_code) and lbtype_code =:lbtype_code" +
                    " and is_cpx_pack = 'y' and is_tf_lb = 'n'";

            grpList = BsUtils.splitList(lbCodeList, 200);
            DataRow in = DataRowImpl.create();
            in.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            in.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            in.setString("lbtype_code", lbtypeCodeList.get(0));
            for (List<String> cpxLbCodes : grpList) {

                in.setObject("lb_code", cpxLbCodes);

                DataTable otherDataTable = this.masterDaoHelper.select(mesMoLbSql, in);
                if (otherDataTable.isNotEmpty()) {

                    mesMoLbDataTable.addRows(otherDataTable.getRows());
                }
            }
        }

        List<DataRow> updateList = new ArrayList<>(mesMoLbDataTable.size());
        for (DataRow mesMoLb : mesMoLbDataTable.getRows()) {

            // Rows already at n need no update; any other value, including none, is reset.
            if ("n".equals(mesMoLb.getString("is_sdcl"))) {

                continue;
            }
            DataRow updateMesMoLb = DataRowImpl.create();
            updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
            updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
            updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
            updateMesMoLb.setObject("old_is_sdcl", mesMoLb.getObject("is_sdcl"));
            updateMesMoLb.setObject("old_sd_cl_user", mesMoLb.getObject("sd_cl_user"));

            updateMesMoLb.setString("is_sdcl", "n");
            // 清空抽检用户与日期
            updateMesMoLb.setString("sd_cl_user", null);
            updateMesMoLb.setDate("sd_cl_date", null);
            updateList.add(updateMesMoLb);
        }
        // One updateTable call covers all rows, and nothing is issued when every row was already
        // n.
        if (updateList.size() > 0) {
            this.masterDaoHelper.updateTable("mes_mo_lb", updateList);
        }
    }

    /**
     * 拆批
     *
     * @param flbDataRow 拆批信息
     * @return 新增的抽检批次
     */
    public DataRow partitionSdclLb(DataRow flbDataRow) {

        // Checks the required fields, then that split_qty is positive and lb_qty exceeds it,
        // before loading the header and the listed lb; checkSplitLb then validates the mes_mo_lb
        // row.
        checkHelper.checkParams(flbDataRow, new String[]{
                "org_code", "sdcl_code", "lb_code", "split_qty", "lb_qty"
        }, 3);

        String lbCode = flbDataRow.getString("lb_code");
        String sdclCode = flbDataRow.getString("sdcl_code");

        BigDecimal splitQty = flbDataRow.getNumeric("split_qty");
        BigDecimal lbQty = flbDataRow.getNumeric("lb_qty");

        //拆分数量必须大于0
        if (NumberUtils.lessEqual(splitQty, BigDecimal.ZERO)) {

            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.greater.zero", this.messageHelper.getColumn("wp_pt_qty") + this.messageHelper.get("common.colon") + splitQty));
        }

        // Requires lb_qty minus split_qty above zero, e.g. lb_qty 10 allows split_qty up to 9 and
        // rejects 10.
        if (NumberUtils.lessEqual(lbQty, BigDecimal.ZERO) ||
                NumberUtils.lessEqual(NumberUtils.subtract(lbQty, splitQty), BigDecimal.ZERO)) {

            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0529", lbCode, splitQty, lbQty));
        }

        // 获取抽检单并校验状态
        DataRow mesMoSdclDataRow = this.checkHelper.checkData("mes_mo_sdcl", flbDataRow, 1);
        // Only an inspection with sdcl_stat 2 can be split; qc sets 3 on submission, so a
        // submitted inspection cannot be split.
        if (2 != mesMoSdclDataRow.getInt("sdcl_stat")) {

            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(mesMoSdclDataRow, "sdcl_code", "sdcl_stat"));
        }
        String sql = "select * from mes_mo_sdcl_lb\n" +
                " where org_code =:org_code and sdcl_code =:sdcl_code and lb_code =:lb_code";
        DataRow mesMoSdclLbDataRow = this.masterDaoHelper.selectOne(sql, flbDataRow);

        if (null == mesMoSdclLbDataRow) {

            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0961", lbCode, sdclCode));
        }

        DataRow params = DataRowImpl.create();
        params.setString("org_code", mesMoSdclLbDataRow.getString("org_code"));
        params.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        params.setString("lb_code", mesMoSdclLbDataRow.getString("lb_code"));
        params.setNumeric("split_qty", splitQty);
        params.setNumeric("lb_qty", lbQty);
        params.setInt("cl_lev_type", mesMoSdclDataRow.getInt("cl_lev_type"));

        // The mo_code comes from the header and cl_lev_type is passed along, so the lb is checked
        // in the inspection's own mo.
        DataRow mesMoLbDataRow = checkSplitLb(params);

        // 确定拆出批次使用的批次条码规则
        String lbRuleCode = null;
        // An lb still of the mo's initial lbtype_code uses the mo's lbrule_code; otherwise the
        // rule comes from the tpwp that creates this lbtype_code, and stays null when none is
        // found.
        if (mesMoLbDataRow.getString("init_lbtype_code").equals(mesMoLbDataRow.getString("lbtype_code"))) {
            // 初始批次类型使用工单条码规则
            lbRuleCode = mesMoLbDataRow.getString("lbrule_code");
        } else {
            // 取生成该批次类型的工序的条码规则
            sql = "select * from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and new_lbtype_code =:lbtype_code";
            DataRow bsMoTpwpDataRow = this.masterDaoHelper.selectOne(sql, mesMoLbDataRow);

            if (null != bsMoTpwpDataRow) {

                lbRuleCode = bsMoTpwpDataRow.getString("lbrule_code");
            }
        }

        // 拆批处理。
        DataRow addMesMoSdclLb = this.partitionSdclLbBySave(mesMoSdclDataRow, mesMoSdclLbDataRow, mesMoLbDataRow, lbRuleCode, splitQty, lbQty);
        return addMesMoSdclLb;
    }

    /**
     * 拆批保存。
     *
     * @param mesMoSdcl          抽检单
     * @param mesMoSdclLbDataRow 抽检清单批次
     * @param mesMoLbDataRow     被拆批次
     * @param lbRuleCode         批次条码规则
     * @param splitQty           拆分数量
     * @param lbQty              批次数量
     */
    @MasterTransactional
    public DataRow partitionSdclLbBySave(DataRow mesMoSdcl, DataRow mesMoSdclLbDataRow, DataRow mesMoLbDataRow, String lbRuleCode, BigDecimal splitQty, BigDecimal lbQty) {

        // 生成新批次条码。
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdcl.getString("org_code"));
        dataRow.setString("amo_code", mesMoSdcl.getString("mo_code"));
        dataRow.setString("lbrule_code", lbRuleCode);
        dataRow.setNumeric("anum", BigDecimal.ONE);
        dataRow.setString("asystem", "mes");
        // Requests one new code (anum 1) for the mo under the chosen rule and uses the first
        // returned code.
        List<String> newLbList = this.bsService.bsCrtLbCode(dataRow);
        String newLbCode = newLbList.get(0);

        DataRow updateMesMoLb = DataRowImpl.create();
        updateMesMoLb.setObject("old_org_code", mesMoLbDataRow.getObject("org_code"));
        updateMesMoLb.setObject("old_mo_code", mesMoLbDataRow.getObject("mo_code"));
        updateMesMoLb.setObject("old_lb_code", mesMoLbDataRow.getObject("lb_code"));

        updateMesMoLb.setObject("old_lb_qty", mesMoLbDataRow.getObject("lb_qty"));
        updateMesMoLb.setObject("old_wp_pt_qty", mesMoLbDataRow.getObject("wp_pt_qty"));

        // Moves split_qty from lb_qty to wp_pt_qty on the source lb, e.g. lb_qty 10 and wp_pt_qty
        // 0 with a split of 3 become 7 and 3.
        updateMesMoLb.setNumeric("lb_qty", NumberUtils.subtract(mesMoLbDataRow.getNumeric("lb_qty"), splitQty));
        updateMesMoLb.setNumeric("wp_pt_qty", NumberUtils.add(mesMoLbDataRow.getNumeric("wp_pt_qty"), splitQty));
        this.masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);

        // 同步扣减外箱批次数量
        if (mesMoLbDataRow.existsAndNotEmpty("new_lb_code")) {

            // The box lb named by new_lb_code, in the same mo, gets the same transfer so box and
            // inner lb stay in step; its row is used directly, so it is expected to exist.
            String sql = "select * from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:new_lb_code";
            DataRow extMesMoLb = this.masterDaoHelper.selectOne(sql, mesMoLbDataRow);

            updateMesMoLb = DataRowImpl.create();
            updateMesMoLb.setObject("old_org_code", extMesMoLb.getObject("org_code"));
            updateMesMoLb.setObject("old_mo_code", extMesMoLb.getObject("mo_code"));
            updateMesMoLb.setObject("old_lb_code", extMesMoLb.getObject("lb_code"));

            updateMesMoLb.setObject("old_lb_qty", extMesMoLb.getObject("lb_qty"));
            updateMesMoLb.setObject("old_wp_pt_qty", extMesMoLb.getObject("wp_pt_qty"));

            updateMesMoLb.setNumeric("lb_qty", NumberUtils.subtract(extMesMoLb.getNumeric("lb_qty"), splitQty));
            updateMesMoLb.setNumeric("wp_pt_qty", NumberUtils.add(extMesMoLb.getNumeric("wp_pt_qty"), splitQty));
            this.masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);
        }

        // sdcl_code is placed on the lb row so the mes_mo_sdcl_flb lookup can match this
        // inspection.
        mesMoLbDataRow.setString("sdcl_code", mesMoSdcl.getString("sdcl_code"));

        DataRow flbDataRow = this.checkHelper.checkData("mes_mo_sdcl_flb", mesMoLbDataRow, 1);
        DataRow updateMesMoSdclFlb = DataRowImpl.create();
        updateMesMoSdclFlb.setObject("old_org_code", flbDataRow.getObject("org_code"));
        updateMesMoSdclFlb.setObject("old_sdcl_code", flbDataRow.getObject("sdcl_code"));
        updateMesMoSdclFlb.setObject("old_lb_code", flbDataRow.getObject("lb_code"));

        updateMesMoSdclFlb.setObject("old_lb_qty", flbDataRow.getObject("lb_qty"));
        updateMesMoSdclFlb.setObject("old_spin_qty", flbDataRow.getObject("spin_qty"));

        // The split amount moves from lb_qty to spin_qty on the flb row, keeping lb_qty + spin_qty
        // + clscrap_qty equal to the saved list quantity that flbCheckByOne checks, e.g. 10 + 0 +
        // 0 becomes 7 + 3 + 0.
        updateMesMoSdclFlb.setNumeric("lb_qty", NumberUtils.subtract(flbDataRow.getNumeric("lb_qty"), splitQty));
        updateMesMoSdclFlb.setNumeric("spin_qty", NumberUtils.add(flbDataRow.getNumeric("spin_qty"), splitQty));
        this.masterDaoHelper.updateTable("mes_mo_sdcl_flb", updateMesMoSdclFlb);

        // 新增拆批批次信息。
        DataRow addMesMoLb = DataRowImpl.create();
        // The new lb starts as a copy of the row read by checkSplitLb, then gets split_qty as its
        // quantity and its box, grouping, progress and print fields reset.
        addMesMoLb.addAll(mesMoLbDataRow);
        addMesMoLb.setString("lb_code", newLbCode);
        addMesMoLb.setNumeric("lb_qty", splitQty);
        addMesMoLb.setNumeric("init_lb_qty", splitQty);

        addMesMoLb.setString("is_split_lb", "y");
        addMesMoLb.setInt("src_lb_type", 1);
        // src_lb_code names the listed lb; org_lb_code starts there too but takes the source's own
        // org_lb_code when set, so a split of a split keeps the first ancestor.
        addMesMoLb.setString("src_lb_code", mesMoSdclLbDataRow.getString("lb_code"));
        addMesMoLb.setString("org_lb_code", mesMoSdclLbDataRow.getString("lb_code"));
        if (mesMoLbDataRow.existsAndNotEmpty("org_lb_code")) {
            // 始祖箱追溯
            addMesMoLb.setString("org_lb_code", mesMoLbDataRow.getString("org_lb_code"));
        }
        addMesMoLb.setString("src_mo_code", mesMoSdcl.getString("mo_code"));

        addMesMoLb.setString("lb_grp", null);
        addMesMoLb.setString("tmp_lb_grp", null);
        addMesMoLb.setString("is_tf_lb", "n");
        addMesMoLb.setString("new_lbtype_code", null);
        addMesMoLb.setString("new_lb_code", null);
        addMesMoLb.setInt("wp_rs", 1);
        addMesMoLb.setString("next_mo_tpwp_id", null);
        addMesMoLb.setInt("ng_judge_type", 0);

        addMesMoLb.setNumeric("wp_rp_qty", BigDecimal.ZERO);
        addMesMoLb.setNumeric("wp_mj_qty", BigDecimal.ZERO);
        addMesMoLb.setNumeric("wp_sp_qty", BigDecimal.ZERO);
        addMesMoLb.setNumeric("wp_rw_qty", BigDecimal.ZERO);
        addMesMoLb.setNumeric("wp_pt_qty", BigDecimal.ZERO);

        addMesMoLb.setString("cur_wvalue", null);

        addMesMoLb.setString("lb_grp_user", null);
        addMesMoLb.setDate("lb_grp_date", null);
        addMesMoLb.setString("is_wp_cmp", "n");
        addMesMoLb.setString("lbwp_id", null);

        addMesMoLb.setString("bat_lbwp_id", null);

        addMesMoLb.setString("is_print", "n");
        addMesMoLb.setString("print_user", null);
        addMesMoLb.setDate("print_date", null);
        addMesMoLb.setLong("print_times", 0L);

        this.masterDaoHelper.insertTable("mes_mo_lb", addMesMoLb);

        // 扣减抽检单数量。
        DataRow updateMesMoSdcl = DataRowImpl.create();
        updateMesMoSdcl.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
        updateMesMoSdcl.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
        updateMesMoSdcl.setObject("old_lb_qty", mesMoSdcl.getObject("lb_qty"));

        // The header lb_qty becomes the request's lb_qty minus split_qty, not the stored header
        // value minus split_qty.
        updateMesMoSdcl.setNumeric("lb_qty", NumberUtils.subtract(lbQty, splitQty));
        this.masterDaoHelper.updateTable("mes_mo_sdcl", updateMesMoSdcl);

        // 插入新增抽检批次。
        DataRow addMesMoSdclFlb = DataRowImpl.create();
        // The new flb row copies the saved list row, not the flb row, and starts with lbcl_rs 0
        // and zero spin and clscrap; its non-empty src_lb_code lets flbCheckByOne accept it and
        // makes qcSdLbs mark it as split.
        addMesMoSdclFlb.addAll(mesMoSdclLbDataRow);
        addMesMoSdclFlb.setNumeric("lb_qty", splitQty);
        addMesMoSdclFlb.setString("lb_code", newLbCode);

        addMesMoSdclFlb.setInt("lbcl_rs", 0);
        addMesMoSdclFlb.setInt("ng_deal_type", 0);

        addMesMoSdclFlb.setNumeric("clscrap_qty", BigDecimal.ZERO);
        addMesMoSdclFlb.setNumeric("spin_qty", BigDecimal.ZERO);
        addMesMoSdclFlb.setString("ext_lb_code", mesMoSdclLbDataRow.getString("ext_lb_code"));
        addMesMoSdclFlb.setString("src_lb_code", mesMoSdclLbDataRow.getString("lb_code"));

        this.masterDaoHelper.insertTable("mes_mo_sdcl_flb", addMesMoSdclFlb);

        // 复制未检验的批次工序记录到新批次
        String sql = "select * from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and not exists (select mmld.lbwp_id from mes_mo_lbcl_dt mmld where mmld.lbwp_id = mes_mo_lbwp.lbwp_id)";
        // Copies the source lb's mes_mo_lbwp records that have no mes_mo_lbcl_dt detail, giving
        // each a new lbwp_id, the new lb_code and split_qty, flagged as a split copy.
        DataTable dataTable = this.masterDaoHelper.select(sql, mesMoLbDataRow);
        if (dataTable.isNotEmpty()) {
            dataTable.forEach(mesMoLbwp -> {
                mesMoLbwp.setString("lbwp_id", this.uuidHelper.next());
                mesMoLbwp.setString("lb_code", newLbCode);
                mesMoLbwp.setNumeric("lb_qty", splitQty);
                mesMoLbwp.setString("is_lbwp_copy", "y");
                mesMoLbwp.setString("is_split_lb", "y");
                mesMoLbwp.setInt("src_lb_type", 1);
                mesMoLbwp.setString("src_lb_code", mesMoSdclLbDataRow.getString("lb_code"));
                mesMoLbwp.setString("src_mo_code", mesMoSdcl.getString("mo_code"));
            });

            this.masterDaoHelper.insertTable("mes_mo_lbwp", dataTable);

        }
        // Returns the inserted flb row so the caller can show the added line.
        return addMesMoSdclFlb;
    }

    /**
     * 检查拆批批次是否合理。
     *
     * @param params 包含 org_code，mo_code，lb_code，split_qty，lb_qty，cl_lev_type
     * @return 被拆批次信息
     */
    public DataRow checkSplitLb(DataRow params) {
        String lbCode = params.getString("lb_code");
        BigDecimal splitQty = params.getNumeric("split_qty");
        BigDecimal lbQty = params.getNumeric("lb_qty");

        // Joins bs_mo for prod_code, is_over, init_lbtype_code and lbrule_code, which
        // partitionSdclLb uses to pick the code rule.
        String sql = "select lb.*, b.prod_code, b.is_over, b.init_lbtype_code, b.lbrule_code from mes_mo_lb lb\n" +
                " left join bs_mo b on lb.org_code = b.org_code and lb.mo_code = b.mo_code\n" +
                " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code ";

        DataRow mesMoLb = this.masterDaoHelper.selectOne(sql, params);

        if (null == mesMoLb) {

            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{
                    "lb_code", "org_code", "mo_code"
            }));
        }

        // 工单已强制关闭时不允许拆批
        if ("y".equals(mesMoLb.getString("is_over"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0545", mesMoLb.getString("mo_code")));
        }

        // 检查拆批批次数量。
        if (NumberUtils.lessEqual(mesMoLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {

            // Rejects an lb whose stored lb_qty is zero or less.
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0462", mesMoLb.getString("lb_code")));
        }

        // Compares against the caller's lb_qty, not the stored one, e.g. splitting 5 from 5 is
        // refused.
        if (NumberUtils.greaterEqual(splitQty, lbQty)) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1060", lbCode, splitQty, lbQty));
        }

        // 批次存在转箱记录时不允许拆批
        String sqlCheckClLevType =
                "select * from mes_mo_tflb where org_code =:org_code and mo_code =:mo_code and new_lb_code =:lb_code";
        // Any mes_mo_tflb row with this lb as new_lb_code blocks the split, and the message names
        // cl_lev_type value 1.
        DataTable dataTable = this.masterDaoHelper.select(sqlCheckClLevType, params);

        if (dataTable.isNotEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat(
                    "mes.msg.1054", columnMapHelper.getColumnValueName("cl_lev_type", 1), mesMoLb.getString("lb_code")));
        }
        String sqlCheckAcc = "select * from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
        // Any mes_mo_lb_acclb row for the lb also blocks the split.
        dataTable = this.masterDaoHelper.select(sqlCheckAcc, params);

        if (dataTable.isNotEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1095", lbCode));
        }
        return mesMoLb;
    }

    /**
     * Throws a duplicate-record message naming current_lb_code when is_exists is y; a missing,
     * empty or other value lets the check continue.
     */
    private void scanGrpLbIsExists(DataRow params) {

        if (params.notExistsOrIsEmpty("is_exists")) {

            return;
        }
        if ("y".equals(params.getString("is_exists"))) {

            DataRow temp = new DataRowImpl();
            temp.setObject("lb_code", params.getObject("current_lb_code"));
            String msg = this.messageHelper.getAsFormat("common.record.multi.column.exists", this.checkHelper.getColumnNameAndValue(temp, new String[]{"lb_code"}));
            throw new BusinessException(msg);
        }
    }
}
