/*
 * Signs off a sampling-inspection order (mes_mo_sdcl) for a batch of lots, and splits lots out of
 * such an order. qc checks and locks the order header. qcSdLbs then reconciles the submitted rows
 * with the order's stored lots, rewrites mes_mo_sdcl_flb, sorts rows into passing and failing
 * groups (per lot, or per box when cl_lev_type is 2) and sends each group to submitLb through
 * adopt; updateQcMesMoLb then clears the lots' sampling flag. The header DataRow is shared and
 * mutated throughout: its before_date/after_date window bounds the created_date queries, and
 * is_cpx_sdcl steers grouping and submission.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CustomInterfaceException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 批量签核
 **/
@Service
public class MesBatQcWpScanService extends BaseService {
    /**
     * Only submitLb uses it, to log a failure of the follow-up step that is then swallowed.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Runs the scan check for every context that passes through checkLb, and so for every
     * submission made by this class.
     */
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    /**
     * Performs the submission itself, the follow-up lbwpForSmtSubQtyType step, and the bs_rc and
     * LPN creation used by the random batch sign-off branch at the end of qcSdLbs.
     */
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;
    /**
     * Source of the new lot code that partitionSdclLbBySave gives to a split-off lot.
     */
    @Autowired
    private BsService bsService;

    /**
     * Only used to turn cl_lev_type value 1 into its display name for one error message in
     * checkSplitLb.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;


    /**
     * Rejects a context flagged is_exists = y before delegating to the scan check, and returns the
     * check service's result unchanged. submitLb calls this first, so every submission from this
     * class passes the same guard and check.
     */
    public DataRow checkLb(DataRow mesWpContext) {
        // 校验当前批次是否存在
        scanGrpLbIsExists(mesWpContext);
        return mesLbScanCheckService.check(mesWpContext);
    }

    public DataRow submitLb(DataRow mesWpContext) {
        // Checking before submitting means a context rejected by the check reaches neither submit
        // nor the follow-up step.
        checkLb(mesWpContext);
        mesLbScanSubmitService.submit(mesWpContext);
        // The follow-up step may fail without undoing the submission: only a
        // CustomInterfaceException is rethrown (rebuilt with the same message and cause) and
        // propagates out of qc; any other exception is logged and the method returns normally.
        try {
            mesLbScanSubmitService.lbwpForSmtSubQtyType(mesWpContext);
        } catch (Exception e) {
            if (e instanceof CustomInterfaceException) {
                throw new CustomInterfaceException(e.getMessage(), e.getCause());
            } else {
                logger.error(e.getMessage());
                e.printStackTrace();
            }
        }
        // Returns the context it was given, not the result of the check.
        return mesWpContext;
    }

    /*出货批量签核
     * 1、更新抽检转状态
     * 2、更新抽检批次状态
     * */
    @MasterTransactional
    public DataRow qc(DataRow mesMoSdclDataRow) {
        // All five keys are required; sdcl_dts must hold the per-lot result rows that qcSdLbs
        // reads as a DataTable.
        this.checkHelper.checkDataRow(mesMoSdclDataRow, new String[]{"org_code", "mo_code", "cl_code", "cl_rs", "sdcl_dts"}, 5L);
        String clCode = mesMoSdclDataRow.getString("cl_code");
        // 签核结果：0，是退、1，采纳
        int clRs = mesMoSdclDataRow.getInt("cl_rs");
        // A result of 0 stops the sign-off here with a message naming the cl_code, so only a
        // non-zero result goes on to update lots.
        if (clRs == 0) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0526", new Object[]{clCode}));
        }
        // The caller may supply the checking user. Only when none is given are the current user
        // and the database server time filled in, so a supplied ck_cl_user keeps whatever
        // ck_cl_date came with it.
        if (mesMoSdclDataRow.notExistsOrIsEmpty("ck_cl_user")) {
            mesMoSdclDataRow.setString("ck_cl_user", this.requestHelper.getUser().getUserCode());
            mesMoSdclDataRow.setDate("ck_cl_date", this.masterDaoHelper.getServerDateTime());
        }
        // The work order named by the input gives the lower bound of the created_date window. The
        // same pair of dates is read later by checkSdclLbList, checkIsCpxSdclAndSetMo and
        // updateQcMesMoLb through this shared DataRow.
        DataRow bsMo = this.checkHelper.checkData("bs_mo", mesMoSdclDataRow, 1L);
        mesMoSdclDataRow.setDate("before_date",bsMo.getDate("created_date"));
        // 查询范围：工单创建日期至服务器日期后一天
        mesMoSdclDataRow.setDate("after_date",DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(),1));

        String sql = "select qcwp.wp_code qc_wp_code, sdwp.wp_code sd_qc_code, sd.org_code, sd.sdcl_code, sd.mo_code, sd.sd_mo_tpwp_id, sd.sd_cl_user, sd.sd_cl_date, sd.lb_qty, sd.sdcl_stat, sd.qc_mo_tpwp_id, sd.cl_lev_type, sd.cl_code, sd.cl_rs, sd.mrb_code, sd.mrb_rs, sd.ck_cl_user, sd.ck_cl_date\n from mes_mo_sdcl sd\n "
                + " left join bs_mo_tpwp qcwp on sd.org_code = qcwp.org_code and sd.qc_mo_tpwp_id = qcwp.mo_tpwp_id\n "
                + " left join bs_mo_tpwp sdwp on sd.org_code = sdwp.org_code and sd.sd_mo_tpwp_id = sdwp.mo_tpwp_id\n "
                + " where sd.org_code =:org_code and sd.cl_code =:cl_code and sd.created_date between :before_date and :after_date";
        // The two left joins resolve the sampling step and QC step ids to their wp_code, so
        // qc_wp_code is null when no bs_mo_tpwp row matches. The order is found by cl_code within
        // the window, and no match stops the sign-off.
        DataRow mesMoSdcl = this.masterDaoHelper.selectOne(sql, mesMoSdclDataRow);
        if (null == mesMoSdcl) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(mesMoSdclDataRow, new String[]{"org_code", "cl_code"}));
        }

        // Each old_ entry copies a value just read from the order; the plain-named entries set
        // further down carry the new values, and both go to updateTable together at the end.
        DataRow updateMesMoSdcl = DataRowImpl.create();
        updateMesMoSdcl.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
        updateMesMoSdcl.setObject("old_mo_code", mesMoSdcl.getObject("mo_code"));
        updateMesMoSdcl.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
        updateMesMoSdcl.setObject("old_sdcl_stat", mesMoSdcl.getObject("sdcl_stat"));
        updateMesMoSdcl.setObject("old_cl_rs", mesMoSdcl.getObject("cl_rs"));
        updateMesMoSdcl.setObject("old_ck_cl_user", mesMoSdcl.getObject("ck_cl_user"));
        // Stored order values override the caller's: mo_code drives later lot queries, qc_wp_code
        // becomes the step code of each submission in adopt, qc_mo_tpwp_id selects the step
        // settings in qcSdLbs, sdcl_code keys the mes_mo_sdcl_flb rewrite, and cl_lev_type picks
        // lot-level or box-level grouping.
        mesMoSdclDataRow.setString("mo_code", mesMoSdcl.getString("mo_code"));
        mesMoSdclDataRow.setString("qc_wp_code", mesMoSdcl.getString("qc_wp_code"));
        mesMoSdclDataRow.setString("qc_mo_tpwp_id", mesMoSdcl.getString("qc_mo_tpwp_id"));
        mesMoSdclDataRow.setString("sdcl_code", mesMoSdcl.getString("sdcl_code"));
        mesMoSdclDataRow.setInt("cl_lev_type", mesMoSdcl.getInt("cl_lev_type"));
        mesMoSdclDataRow.setNumeric("lb_qty", mesMoSdcl.getNumeric("lb_qty"));


        // Orders in state 3 or state 1 are refused, each with its own message. Any other state
        // continues and is set to 3 before lots are processed; that is the value later written to
        // the header.
        int sdclStat = mesMoSdcl.getInt("sdcl_stat");
        if (sdclStat == 3) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0527", new Object[]{clCode}));
        } else if (sdclStat == 1) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0528", new Object[]{clCode}));
        }
        mesMoSdclDataRow.setInt("sdcl_stat", 3);
        // 批次抽检
        qcSdLbs(mesMoSdclDataRow);
        // qc批次
        updateQcMesMoLb(mesMoSdclDataRow);

        // State, result and checker are always written. Because this comes after qcSdLbs and
        // updateQcMesMoLb, every lot submission and the sampling-flag reset has already succeeded
        // before the header changes.
        updateMesMoSdcl.setInt("sdcl_stat", mesMoSdclDataRow.getInt("sdcl_stat"));
        updateMesMoSdcl.setInt("cl_rs", mesMoSdclDataRow.getInt("cl_rs"));
        updateMesMoSdcl.setString("ck_cl_user", mesMoSdclDataRow.getString("ck_cl_user"));
        updateMesMoSdcl.setDate("ck_cl_date", mesMoSdclDataRow.getDate("ck_cl_date"));
        // 审理单更新
        if (mesMoSdclDataRow.existsAndNotEmpty("mrb_code")) {
            // mrb_code and mrb_rs are written only when the caller sends them, with the stored
            // values as their old_ entries; otherwise both columns stay as they are.
            updateMesMoSdcl.setObject("old_mrb_code", mesMoSdcl.getObject("mrb_code"));
            updateMesMoSdcl.setString("mrb_code", mesMoSdclDataRow.getString("mrb_code"));
        }
        // 审理结果更新
        if (mesMoSdclDataRow.existsAndNotEmpty("mrb_rs")) {
            updateMesMoSdcl.setObject("old_mrb_rs", mesMoSdcl.getObject("mrb_rs"));
            updateMesMoSdcl.setInt("mrb_rs", mesMoSdclDataRow.getInt("mrb_rs"));
        }
        this.masterDaoHelper.updateTable("mes_mo_sdcl", updateMesMoSdcl);

        // Callers get an empty row; the outcome of the sign-off lives only in the database.
        DataRow result = DataRowImpl.create();
        return result;
    }

    /*批量签核逻辑*/
    public void qcSdLbs(DataRow mesMoSdclDataRow) {
        // 获取抽检维护的批次集合
        List<DataRowImpl> sdclLbList = checkSdclLbList(mesMoSdclDataRow);
        // 循环检查前台传入的批次集合
        Map<String, BigDecimal> lbDbMap = new HashMap(sdclLbList.size());
        // The order's stored lot list (mes_mo_sdcl_lb) becomes two lookups by lb_code: the sampled
        // quantity that flbCheckByOne reconciles against, and the box code (ext_lb_code). If the
        // list holds the same lb_code twice, the last row read wins.
        for (DataRowImpl mesMoSdclLbDataRow : sdclLbList) {
            lbDbMap.put(mesMoSdclLbDataRow.getString("lb_code"), mesMoSdclLbDataRow.getNumeric("lb_qty"));
        }
        // 每个lb 的扩展lb
        Map<String, String> extLbDbMap = new HashMap(sdclLbList.size());
        for (DataRow mesMoSdclLbDataRow : sdclLbList) {
            extLbDbMap.put(mesMoSdclLbDataRow.getString("lb_code"),
                    mesMoSdclLbDataRow.getString("ext_lb_code"));
        }
        DataTable sdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        BigDecimal scrapQty = BigDecimal.ZERO;
        BigDecimal spinQty = BigDecimal.ZERO;
        // Each submitted row is validated, then stamped with the order's sdcl_code, org_code and
        // header mo_code. insertTable stores these stamps, and checkIsCpxSdclAndSetMo compares
        // each row's mo_code with the header's. A box code known to the order replaces the
        // submitted one.
        for (DataRow mesMoSdclFlb : sdclLbDataTable.getRows()) {
            flbCheckByOne(mesMoSdclFlb, lbDbMap);
            mesMoSdclFlb.setString("sdcl_code", mesMoSdclDataRow.getString("sdcl_code"));
            mesMoSdclFlb.setString("is_split", "n");
            scrapQty = NumberUtils.add(scrapQty, mesMoSdclFlb.getNumeric("clscrap_qty"));
            spinQty = NumberUtils.add(spinQty, mesMoSdclFlb.getNumeric("spin_qty"));
            if (null != extLbDbMap.get(mesMoSdclFlb.getString("lb_code"))) {
                mesMoSdclFlb.setString("ext_lb_code", extLbDbMap.get(mesMoSdclFlb.getString("lb_code")));
            }
            mesMoSdclFlb.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            mesMoSdclFlb.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            // A row outside the order's lot list that has a src_lb_code is a lot split off by
            // partitionSdclLbBySave. It is marked is_split = y and its own quantity enters the
            // lookup. Example: split lot N2 with lb_qty 10 adds N2 = 10, so a later row for N2 in
            // the same table is reconciled against 10.
            if (!lbDbMap.containsKey(mesMoSdclFlb.getString("lb_code"))) {
                if (mesMoSdclFlb.existsAndNotEmpty("src_lb_code")) {
                    mesMoSdclFlb.setString("is_split", "y");
                    lbDbMap.put(mesMoSdclFlb.getString("lb_code"), mesMoSdclFlb.getNumeric("lb_qty"));
                }
            }
        }

        // 判断是否是合箱产生的批次抽检工单
        checkIsCpxSdclAndSetMo(mesMoSdclDataRow);

        // 按通过、不良进行分组
        Set<DataRow> passFlbFormList = Sets.newHashSet();
        Set<DataRow> ngFlbFormList = Sets.newHashSet();
        // Lot-level grouping: lbcl_rs 2 fails, 1 and 0 both pass, and any other value lands in
        // neither set, so that lot is not submitted. In box-level mode these sets are cleared and
        // rebuilt below.
        for (DataRow mesMoSdclFlb : sdclLbDataTable.getRows()) {
            // 批次判定结果：0：判退、1：采用、2：不良
            int lbclRs = mesMoSdclFlb.getInt("lbcl_rs");
            if (lbclRs == 2) {
                ngFlbFormList.add(mesMoSdclFlb);
            } else if (lbclRs == 1 || lbclRs == 0) {
                passFlbFormList.add(mesMoSdclFlb);
            }
        }
        // 更新抽检批次
        String sql = "delete from mes_mo_sdcl_flb where org_code =:org_code and sdcl_code =:sdcl_code";
        // Every stored result row of this order is deleted and the submitted table is inserted in
        // its place, so repeating a sign-off replaces rows rather than adding them. This runs
        // after checkIsCpxSdclAndSetMo, whose query therefore sees the rows stored before this
        // call.
        this.masterDaoHelper.update(sql, mesMoSdclDataRow);
        this.masterDaoHelper.insertTable("mes_mo_sdcl_flb", sdclLbDataTable);

        int clLevType = mesMoSdclDataRow.getInt("cl_lev_type");
        // Box-level mode: results are submitted per box (ext_lb_code). Fully scrapped lots, split
        // lots and lots unbound from a passing box are handled lot by lot.
        if (clLevType == 2) {
            passFlbFormList.clear();
            ngFlbFormList.clear();
            Set<DataRow> passExtLbSet = new HashSet<>();
            Set<DataRow> ngExtLbSet = new HashSet<>();
            // Holds the partial scrap total per box. The key is ext_lb_code (lb_code when it is
            // blank), with mo_code appended
            // when is_cpx_sdcl is y. Example: lots L1 (scrap 2) and L2 (scrap 3) in box B1 give B1
            // = 5; in a cpx sign-off under mo M1 the key is "B1M1".
            Map<String, BigDecimal> boxClscrapQtyMap = new HashMap(sdclLbDataTable.size());
            // 分组全报废或者全退回的批次，在调整状态前单独处理
            List<DataRow> clscrapAndReworkFlbList = new ArrayList<>();
            // A row's box falls back to its own lb_code, so a lot without a box behaves as a box
            // holding only itself.
            for (DataRow mesMoSdclFlb : sdclLbDataTable.getRows()) {
                String extLbCode = mesMoSdclFlb.getString("ext_lb_code");
                if (StringUtils.isBlank(extLbCode)) {
                    extLbCode = mesMoSdclFlb.getString("lb_code");
                }
                int lbclRs = mesMoSdclFlb.getInt("lbcl_rs");
                BigDecimal lbQty = mesMoSdclFlb.getNumeric("lb_qty");
                BigDecimal clscrapQty = mesMoSdclFlb.getNumeric("clscrap_qty");
                Boolean isAllClscrap = false;

                // 按箱合计报废数量
                if (NumberUtils.greater(clscrapQty, BigDecimal.ZERO)) {
                    // 批次数量为0时视为全部报废，本箱内的批次全部跳过，通过shopfloor系统进行报废
                    if (NumberUtils.equal(lbQty, BigDecimal.ZERO)) {
                        // A row with lb_qty 0 and some scrap is set aside for
                        // clscrapAndReturnLbAdopt and kept out of the grouping below. Its scrap is
                        // added to no box total, and its mes_mo_lb row is not reduced here.
                        clscrapAndReworkFlbList.add(mesMoSdclFlb);
                        isAllClscrap = true;
                    } else {
                        // Partial scrap is added to its box's total and deducted from the lot at
                        // once. In a cpx sign-off the key also holds mo_code, because
                        // checkIsCpxSdclAndSetMo may have moved rows of one box to other work
                        // orders; each work order's part of a box then keeps its own total.
                        String key;
                        if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl") && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {
                            key = extLbCode + mesMoSdclFlb.getString("mo_code");
                        } else {
                            key = extLbCode;
                        }
                        BigDecimal boxClscrapQty = BigDecimal.ZERO;
                        if (boxClscrapQtyMap.containsKey(key)) {
                            boxClscrapQty = boxClscrapQtyMap.get(key);
                        }
                        boxClscrapQtyMap.put(key, NumberUtils.add(boxClscrapQty, clscrapQty));
                        // 更新部分批次，不更新中转批次扩展批次
                        updatedSomeClscrapQtyLb(mesMoSdclDataRow, mesMoSdclFlb);
                    }
                }

                // Split lots (is_split = y) skip the box handling and go straight into the
                // lot-level lists. Every other row joins a box-level pass or fail set by its
                // lbcl_rs, and other lbcl_rs values join neither.
                if (!isAllClscrap) {
                    // 中转批次优先处理
                    if ("y".equals(mesMoSdclFlb.getString("is_split"))) {
                        if (lbclRs == 2) {
                            ngFlbFormList.add(mesMoSdclFlb);
                        } else if (lbclRs == 1 || lbclRs == 0) {
                            passFlbFormList.add(mesMoSdclFlb);
                        }
                        continue;
                    }

                    // 不处理中转批次中扩展批次是其他中转批次的情况
                    if (lbclRs == 2) {
                        ngExtLbSet.add(mesMoSdclFlb);
                    } else if (lbclRs == 1 || lbclRs == 0) {
                        passExtLbSet.add(mesMoSdclFlb);
                    }
                }
            }

            // 先处理是写入同意还是判退
            clscrapAndReturnLbAdopt(mesMoSdclDataRow, clscrapAndReworkFlbList);

            // 不良的合箱批次，有一个其他批次成功，则只解绑合箱
            if (ngExtLbSet.size() > 0) {
                // A failing row whose box also has a passing row is removed from the box-level
                // fail set. It is then submitted alone as a failing lot with is_unbind_lbwp = y,
                // and the box goes through with its passing rows. Example: box B1 holds L1 (pass)
                // and L2 (fail), so L2 is submitted as a failing lot and B1 as a passing box.
                Iterator<DataRow> iterator = ngExtLbSet.iterator();
                while (iterator.hasNext()) {
                    DataRow dataRow = iterator.next();
                    List<DataRow> list = passExtLbSet.stream().filter(passExtLb ->
                            passExtLb.getString("ext_lb_code").equals(dataRow.getString("ext_lb_code")))
                            .collect(Collectors.toList());
                    if (list.size() > 0) {
                        iterator.remove();
                        dataRow.setString("is_unbind_lbwp", "y");
                        ngFlbFormList.add(dataRow);
                    }
                }
            }

            // 相同合箱只处理一次
            for (DataRow extLb : passExtLbSet) {
                // Each passing row yields a new row whose lb_code is its box code (or its own
                // lb_code when it has no box), with mo_code and that key's scrap total. The total
                // is 0 when the box had no partial scrap, and then no scrap quantity is sent with
                // it.
                String extLbCode = extLb.getString("ext_lb_code");
                String key = extLbCode;
                // When ext_lb_code is blank, the lot's own lb_code is submitted and is also the
                // scrap lookup key (plus mo_code in cpx mode).
                if (StringUtils.isBlank(key)) {
                    extLbCode = extLb.getString("lb_code");
                    key = extLbCode;
                }
                if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl") && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {
                    key = key + extLb.getString("mo_code");
                }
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
            Map<String, Integer> map = new HashMap<>();
            // Boxes with no passing row are submitted as failing boxes, carrying their scrap
            // totals. map records each box code's ng_deal_type, and when a box has several failing
            // rows the last one iterated wins.
            for (DataRow extLb : ngExtLbSet) {
                String extLbCode = extLb.getString("ext_lb_code");
                String key = extLbCode;
                if (StringUtils.isBlank(key)) {
                    extLbCode = extLb.getString("lb_code");
                    key = extLbCode;
                }
                if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl") && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {
                    key = key + extLb.getString("mo_code");
                }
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
            // Only failing rows whose lb_code is one of the recorded box codes get that
            // ng_deal_type; the others keep the value they were submitted with.
            if (ngFlbFormList.size() > 0) {
                for (DataRow ngFlb : ngFlbFormList) {
                    if (map.containsKey(ngFlb.getString("lb_code"))) {
                        ngFlb.setInt("ng_deal_type", map.get(ngFlb.getString("lb_code")));
                    }
                }
            }
        }
        // 通过的批次进行采纳
        adopt(mesMoSdclDataRow, passFlbFormList, ngFlbFormList);

        // 查询签核工序设定
        sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n"
                + " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:qc_mo_tpwp_id";
        // The QC step is looked up by the qc_mo_tpwp_id that qc copied from the order. Its
        // settings decide whether the random batch sign-off applies: is_rnd_wp_type 2, cl_lev_type
        // 2 and rnd_ctl_type 1 must all hold.
        DataRow batQcDataRow = this.masterDaoHelper.selectOne(sql, mesMoSdclDataRow);
        // 1、随机批量签核，类型：随机抽样判定、具体抽检类型：批量签核，分线类型：不同类型判定分线
        if (batQcDataRow.getInt("is_rnd_wp_type") == 2 && batQcDataRow.getInt("cl_lev_type") == 2 && batQcDataRow.getInt("rnd_ctl_type") == 1) {

            // 2、批量签核，批次级别
            if (ngFlbFormList.size() > 0) {
                // 批量签核只需要有扩展批次的，不良批次
                ngFlbFormList = ngFlbFormList.stream().filter(ngFlb -> ngFlb.existsAndNotEmpty("ext_lb_code") && ngFlb.existsAndNotEmpty("is_unbind_lbwp")
                        && "y".equals(ngFlb.getString("is_unbind_lbwp"))).collect(Collectors.toSet());

                // 3、组装抽检批次，需要按型号进行分组
                if (ngFlbFormList.size() > 0) {
                    // Only lots that were unbound from a box which kept passing lots, and that
                    // have a box code, reach this point. They are grouped by mo_code so that each
                    // work order's prod_code is used for its own bs_rc lookup and addRcLpn call.
                    Map<String, List<DataRow>> ngFlbGrp = ngFlbFormList.stream().collect(Collectors.groupingBy(ngFlb -> ngFlb.getString("mo_code")));
                    for (Map.Entry<String, List<DataRow>> entry : ngFlbGrp.entrySet()) {
                        String moCode = entry.getKey();
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
                        dataRow.setString("mo_code", moCode);
                        // The work order must exist; its created_date opens the window for this
                        // group's mes_mo_rndlb queries.
                        DataRow moInfo = this.checkHelper.checkData("bs_mo", dataRow, 1L);

                        List<DataRow> mesMoLbList = entry.getValue();
                        // mesMoLb 转 mesMoRndlb
                        List<DataRowImpl> mesMoRndlbDtoList = new ArrayList<>(mesMoLbList.size());
                        for (DataRow mesMoLb : mesMoLbList) {
                            // The lot row doubles as the query parameters: it gains the QC step id
                            // and the date window, and its random group is looked up by its box
                            // code bound to :ext_lb_code.
                            mesMoLb.setString("mo_tpwp_id", batQcDataRow.getString("mo_tpwp_id"));
                            mesMoLb.setDate("before_date",moInfo.getDate("created_date"));
                            mesMoLb.setDate("after_date",DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(),1));
                            sql = "select rnd_grp from mes_mo_rndlb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:ext_lb_code and created_date between :before_date and :after_date";
                            DataRow mesMoRndLbDataRow = this.masterDaoHelper.selectOne(sql, mesMoLb);
                            // Lots whose box has no random-group record are skipped. Otherwise
                            // every lot of that random group is fetched; if the product has no
                            // status-1 bs_rc entry named after the group, addRc creates one from
                            // those lots. The lot row, now carrying rnd_grp, is then queued for
                            // addRcLpn.
                            if (null != mesMoRndLbDataRow) {
                                mesMoLb.setString("rnd_grp", mesMoRndLbDataRow.getString("rnd_grp"));
                                sql = "select rndlb_id, org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_rnd_cmp, rnd_grp, is_skip_rnd, is_rndgrp_cmp\n"
                                        + " from mes_mo_rndlb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and rnd_grp =:rnd_grp and created_date between :before_date and :after_date";
                                DataTable dataTable = this.masterDaoHelper.select(sql, mesMoLb);

                                DataRow rcDataRow = new DataRowImpl();
                                rcDataRow.setString("org_code",moInfo.getString("org_code"));
                                rcDataRow.setString("mtrl_code",moInfo.getString("prod_code"));
                                rcDataRow.setInt("rc_stat",1);
                                rcDataRow.setString("rc_name",mesMoRndLbDataRow.getString("rnd_grp"));
                                sql = "select 1 from bs_rc\n"
                                        + " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
                                if (!this.masterDaoHelper.hasData(sql, rcDataRow)){
                                    mesLbScanSubmitService.addRc(moInfo.getString("org_code"), moInfo.getString("mo_code"), moInfo.getString("prod_code"), mesMoRndLbDataRow.getString("rnd_grp"), dataTable.getRows());
                                }
                                DataRowImpl mesMoRndLb = new DataRowImpl();
                                mesMoRndLb.addAll(mesMoLb);
                                mesMoRndlbDtoList.add(mesMoRndLb);
                            }
                        }
                        // addRcLpn runs once per work order, and only when at least one of its
                        // lots had a random group.
                        if (mesMoRndlbDtoList.size() > 0) {
                            mesLbScanSubmitService.addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                        }
                    }

                }
            }
        }
    }

    /*mes抽检*/
    public void qcSdLbsForMes(DataRow mesMoSdclDataRow) {
        // Groups and submits lots for a caller that does not go through qc. It loads and
        // state-checks the order itself, but does not reconcile quantities, rewrite
        // mes_mo_sdcl_flb, change the header, clear sampling flags or run the random batch step.
        // The date window starts at the creation of the work order named in the input.
        DataRow bsMo = this.checkHelper.checkData("bs_mo", mesMoSdclDataRow, 1L);
        mesMoSdclDataRow.setDate("before_date",bsMo.getDate("created_date"));
        // 查询范围：工单创建日期至服务器日期后一天
        mesMoSdclDataRow.setDate("after_date",DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(),1));
        String sql = "select qcwp.wp_code qc_wp_code, sdwp.wp_code sd_qc_code, sd.org_code, sd.sdcl_code, sd.mo_code, sd.sd_mo_tpwp_id, sd.sd_cl_user, sd.sd_cl_date, sd.lb_qty, sd.sdcl_stat, sd.qc_mo_tpwp_id, sd.cl_lev_type, sd.cl_code, sd.cl_rs, sd.mrb_code, sd.mrb_rs, sd.ck_cl_user, sd.ck_cl_date\n from mes_mo_sdcl sd\n "
                + " left join bs_mo_tpwp qcwp on sd.org_code = qcwp.org_code and sd.qc_mo_tpwp_id = qcwp.mo_tpwp_id\n "
                + " left join bs_mo_tpwp sdwp on sd.org_code = sdwp.org_code and sd.sd_mo_tpwp_id = sdwp.mo_tpwp_id\n "
                + " where sd.org_code =:org_code and sd.cl_code =:cl_code and sd.created_date between :before_date and :after_date ";
        DataRow mesMoSdcl = this.masterDaoHelper.selectOne(sql, mesMoSdclDataRow);
        if (null == mesMoSdcl) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(mesMoSdclDataRow, new String[]{"org_code", "cl_code"}));
        }

        // Same state rule as qc (3 and 1 refused), but the state is not changed here.
        int sdclStat = mesMoSdcl.getInt("sdcl_stat");
        String clCode = mesMoSdcl.getString("cl_code");
        if (sdclStat == 3) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0527", new Object[]{clCode}));
        } else if (sdclStat == 1) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0528", new Object[]{clCode}));
        }

        // Only cl_lev_type and qc_wp_code are taken from the stored order; mo_code and sdcl_code
        // stay as the caller sent them, and adopt later reads qc_wp_code as the step to submit
        // against.
        mesMoSdclDataRow.setInt("cl_lev_type", mesMoSdcl.getInt("cl_lev_type"));
        mesMoSdclDataRow.setString("qc_wp_code", mesMoSdcl.getString("qc_wp_code"));

        DataTable sdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        // Every row gets the header mo_code before checkIsCpxSdclAndSetMo runs, since that method
        // calls equals on each row's mo_code when comparing it with the header's and may then move
        // rows to other work orders.
        sdclLbDataTable.forEach(sdclLb -> sdclLb.setString("mo_code", mesMoSdclDataRow.getString("mo_code")));
        int clLevType = mesMoSdclDataRow.getInt("cl_lev_type");
        // 判断是否是合箱产生批次抽检工单
        checkIsCpxSdclAndSetMo(mesMoSdclDataRow);

        Set<DataRow> passFlbFormList = Sets.newHashSet();
        Set<DataRow> ngFlbFormList = Sets.newHashSet();
        // Same lot-level split as in qcSdLbs: 2 fails, 1 and 0 pass, other values go to neither
        // set.
        for (DataRow mesMoSdclFlb : sdclLbDataTable.getRows()) {
            int lbclRs = mesMoSdclFlb.getInt("lbcl_rs");
            if (lbclRs == 2) {
                ngFlbFormList.add(mesMoSdclFlb);
            } else if (lbclRs == 1 || lbclRs == 0) {
                passFlbFormList.add(mesMoSdclFlb);
            }
        }
        // 需要按类型进行分组，将扩展批次分成一组，将合箱批次分一组
        if (clLevType == 2) {
            passFlbFormList.clear();
            ngFlbFormList.clear();
            Set<DataRow> passExtLbSet = new HashSet<>();
            Set<DataRow> ngExtLbSet = new HashSet<>();
            Map<String, BigDecimal> boxClscrapQtyMap = new HashMap(sdclLbDataTable.size());
            // 分组全报废或者全退回的批次，在调整状态前单独处理
            List<DataRow> clscrapAndReworkFlbList = new ArrayList<>();
            // Unlike qcSdLbs, a lot counts as split when src_lb_code is present, because is_split
            // is never set on this path. Otherwise the box handling below follows qcSdLbs step for
            // step.
            for (DataRow mesMoSdclFlb : sdclLbDataTable.getRows()) {
                String extLbCode = mesMoSdclFlb.getString("ext_lb_code");
                if (StringUtils.isBlank(extLbCode)) {
                    extLbCode = mesMoSdclFlb.getString("lb_code");
                }
                int lbclRs = mesMoSdclFlb.getInt("lbcl_rs");
                BigDecimal lbQty = mesMoSdclFlb.getNumeric("lb_qty");
                BigDecimal clscrapQty = mesMoSdclFlb.getNumeric("clscrap_qty");
                Boolean isAllClscrap = false;
                // 按箱合计报废数量
                if (NumberUtils.greater(clscrapQty, BigDecimal.ZERO)) {
                    // 批次数量为0时视为全部报废，单独处理
                    if (NumberUtils.equal(lbQty, BigDecimal.ZERO)) {
                        // Rows with lb_qty 0 and some scrap are handled by clscrapAndReturnLbAdopt
                        // before adopt and kept out of the box sets.
                        clscrapAndReworkFlbList.add(mesMoSdclFlb);
                        isAllClscrap = true;
                    } else {
                        String key;
                        if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl") && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {
                            key = extLbCode + mesMoSdclFlb.getString("mo_code");
                        } else {
                            key = extLbCode;
                        }
                        BigDecimal boxClscrapQty = BigDecimal.ZERO;
                        if (boxClscrapQtyMap.containsKey(key)) {
                            boxClscrapQty = boxClscrapQtyMap.get(key);
                        }
                        // Example: L1 with scrap 2 and L2 with scrap 3 in box B1 give B1 = 5, and
                        // each lot's own mes_mo_lb row is reduced at once by
                        // updatedSomeClscrapQtyLb.
                        boxClscrapQtyMap.put(key, NumberUtils.add(boxClscrapQty, clscrapQty));
                        updatedSomeClscrapQtyLb(mesMoSdclDataRow, mesMoSdclFlb);
                    }
                }

                if (!isAllClscrap) {
                    // 中转批次优先处理
                    if (mesMoSdclFlb.existsAndNotEmpty("src_lb_code")) {
                        if (lbclRs == 2) {
                            ngFlbFormList.add(mesMoSdclFlb);
                        } else if (lbclRs == 1 || lbclRs == 0) {
                            passFlbFormList.add(mesMoSdclFlb);
                        }
                        continue;
                    }

                    // 不处理中转批次中扩展批次是其他中转批次的情况
                    if (lbclRs == 2) {
                        ngExtLbSet.add(mesMoSdclFlb);
                    } else if (lbclRs == 1 || lbclRs == 0) {
                        passExtLbSet.add(mesMoSdclFlb);
                    }
                }

            }

            // 先处理是写入同意还是判退
            clscrapAndReturnLbAdopt(mesMoSdclDataRow, clscrapAndReworkFlbList);

            // 不良的合箱批次，有一个其他批次成功，则只解绑合箱
            if (ngExtLbSet.size() > 0) {
                // Same unbinding rule as in qcSdLbs: a failing row whose box also has a passing
                // row is submitted alone with is_unbind_lbwp = y.
                Iterator<DataRow> iterator = ngExtLbSet.iterator();
                while (iterator.hasNext()) {
                    DataRow dataRow = iterator.next();
                    List<DataRow> list = passExtLbSet.stream().filter(passExtLb ->
                            passExtLb.getString("ext_lb_code").equals(dataRow.getString("ext_lb_code")))
                            .collect(Collectors.toList());
                    if (list.size() > 0) {
                        iterator.remove();
                        dataRow.setString("is_unbind_lbwp", "y");
                        ngFlbFormList.add(dataRow);
                    }
                }
            }

            // 相同合箱只处理一次
            for (DataRow extLb : passExtLbSet) {
                // Each passing row becomes a box-level row whose scrap comes from the per-box
                // total. In cpx mode the key adds mo_code exactly as when the totals were built,
                // and any change must keep both key forms alike or the totals will not be found.
                String extLbCode = extLb.getString("ext_lb_code");
                String key = extLbCode;
                if (StringUtils.isBlank(key)) {
                    extLbCode = extLb.getString("lb_code");
                    key = extLbCode;
                }
                if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl") && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {
                    key = key + extLb.getString("mo_code");
                }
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
            // Boxes with no passing row are submitted at box level, and each box's ng_deal_type is
            // copied onto failing rows with a matching lb_code, as in qcSdLbs.
            Map<String, Integer> map = new HashMap<>();
            for (DataRow extLb : ngExtLbSet) {
                String extLbCode = extLb.getString("ext_lb_code");
                String key = extLbCode;
                if (StringUtils.isBlank(key)) {
                    extLbCode = extLb.getString("lb_code");
                    key = extLbCode;
                }
                if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl") && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {
                    key = key + extLb.getString("mo_code");
                }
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
        // 通过的批次进行采纳
        adopt(mesMoSdclDataRow, passFlbFormList, ngFlbFormList);

    }

    /*抽检合格对应做过部分不良处理界面中采纳动作*/
    public void adopt(DataRow mesMoSdclDataRow, Set<DataRow> passFlbFormList, Set<DataRow> ngFlbFormList) {
        // Builds one context for both the failing and the passing submissions: organisation, QC
        // step code, work order and one fresh bat_lbwp_id, so both carry the same batch id. The
        // handlers write result fields into this context; the cpx handlers also copy it once per
        // work order.
        DataRow mesWpContext = DataRowImpl.create();
        mesWpContext.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        mesWpContext.setString("is_lbwp_by_grp", "n");
        mesWpContext.setString("wp_code", mesMoSdclDataRow.getString("qc_wp_code"));
        mesWpContext.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        mesWpContext.setString("bat_lbwp_id", this.uuidHelper.next());

        // Attachments go with the first submission only. Example: with 2 failing and 3 passing
        // rows they travel with the failing submission and are removed before the passing one;
        // with no failing rows the passing submission gets them.
        if (mesMoSdclDataRow.existsAndNotEmpty("ims_mes_atts")) {
            DataTable imsMesAtts = mesMoSdclDataRow.getObject("ims_mes_atts", DataTable.class);
            mesWpContext.setObject("ims_mes_atts", imsMesAtts);
        }

        // A cpx sign-off submits one context per work order involved; the plain path makes at most
        // one failing and one passing submission.
        if (mesMoSdclDataRow.existsAndNotEmpty("is_cpx_sdcl") && "y".equals(mesMoSdclDataRow.getString("is_cpx_sdcl"))) {
            ngBatQcLbHandleByCpx(mesMoSdclDataRow, ngFlbFormList, mesWpContext);
            if (mesWpContext.existsAndNotEmpty("ims_mes_atts") && ngFlbFormList.size() > 0) {
                mesWpContext.remove("ims_mes_atts");
            }
            passBatQcLbHandleByCpx(mesMoSdclDataRow, passFlbFormList, mesWpContext);
            if (mesWpContext.existsAndNotEmpty("ims_mes_atts")) {
                mesWpContext.remove("ims_mes_atts");
            }
        } else {
            ngBatQcLbHandle(mesMoSdclDataRow, ngFlbFormList, mesWpContext);
            if (mesWpContext.existsAndNotEmpty("ims_mes_atts") && ngFlbFormList.size() > 0) {
                mesWpContext.remove("ims_mes_atts");
            }
            passBatQcLbHandle(mesMoSdclDataRow, passFlbFormList, mesWpContext);
            if (mesWpContext.existsAndNotEmpty("ims_mes_atts")) {
                mesWpContext.remove("ims_mes_atts");
            }
        }

    }

    /**
     * Each passing lot or box becomes a cur_lbs row with current and final result 1, and
     * lbwp_cl_scrap_qty is set only when its scrap is above 0. An empty or null set submits
     * nothing.
     */
    private void passBatQcLbHandle(DataRow mesMoSdclDataRow, Set<DataRow> passFlbFormList, DataRow mesWpContext) {
        if (null == passFlbFormList || passFlbFormList.size() == 0) {
            return;
        }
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
        // The whole set goes out in a single submitLb call, tagged with the order's cl_code and
        // cl_rs and step result 1.
        mesWpContext.setString("is_lbwp_by_grp", "n");
        mesWpContext.setInt("wp_rs", 1);
        mesWpContext.setInt("final_rs", 1);
        mesWpContext.setString("cl_code", mesMoSdclDataRow.getString("cl_code"));
        mesWpContext.setInt("cl_rs", mesMoSdclDataRow.getInt("cl_rs"));
        mesWpContext.setObject("cur_lbs", curlbsAll);
        submitLb(mesWpContext);
    }

    /**
     * Failing counterpart of passBatQcLbHandle: result 0 throughout and one submitLb call for the
     * whole set; an empty or null set submits nothing.
     */
    private void ngBatQcLbHandle(DataRow mesMoSdclDataRow, Set<DataRow> ngFlbFormList, DataRow mesWpContext) {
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
            // The unbind flag is passed on only in box-level mode; in lot-level mode it is ignored
            // even when present.
            if (mesMoSdclDataRow.getInt("cl_lev_type") == 2) {
                // 抽检批量造成提交的不良批次，需要更新状态使合箱可以继续跑工单，1：单批次分型，2：批量、中转分型
                if (ngFlbForm.existsAndNotEmpty("is_unbind_lbwp") && "y".equals(ngFlbForm.getString("is_unbind_lbwp"))) {
                    mesMoLb.setString("is_unbind_lbwp", "y");
                }
            }
            // ng_deal_type maps to lbwp_ng_judge_type as 1 to 1, 2 to 4 and 3 to 3; any other
            // value, or none, sends no judge type.
            if (ngFlbForm.existsAndNotEmpty("ng_deal_type")) {
                if (ngFlbForm.getInt("ng_deal_type") == 1) {
                    mesMoLb.setInt("lbwp_ng_judge_type", 1);
                } else if (ngFlbForm.getInt("ng_deal_type") == 2) {
                    // 选择签核后送出货，默认为全部判退
                    mesMoLb.setInt("lbwp_ng_judge_type", 4);
                } else if (ngFlbForm.getInt("ng_deal_type") == 3) {
                    mesMoLb.setInt("lbwp_ng_judge_type", 3);
                }
            }
            ngCurlbs.add(mesMoLb);
        }
        mesWpContext.setString("is_lbwp_by_grp", "n");
        mesWpContext.setInt("wp_rs", 0);
        mesWpContext.setInt("final_rs", 0);
        mesWpContext.setObject("cur_lbs", ngCurlbs);
        mesWpContext.setString("cl_code", mesMoSdclDataRow.getString("cl_code"));
        mesWpContext.setInt("cl_rs", mesMoSdclDataRow.getInt("cl_rs"));
        // nglb_flow_to is passed on only when the order row carries it.
        if (mesMoSdclDataRow.existsAndNotEmpty("nglb_flow_to")) {
            mesWpContext.setInt("nglb_flow_to", mesMoSdclDataRow.getInt("nglb_flow_to"));
        }
        submitLb(mesWpContext);
    }

    /**
     * cpx form of ngBatQcLbHandle. Result fields go into the shared context first and are then
     * copied into one context per work order, so every copy starts with the same settings and
     * attachments.
     */
    private void ngBatQcLbHandleByCpx(DataRow mesMoSdclDataRow, Set<DataRow> ngFlbFormList, DataRow mesWpContext) {
        if (null == ngFlbFormList || ngFlbFormList.size() == 0) {
            return;
        }
        mesWpContext.setInt("wp_rs", 0);
        mesWpContext.setInt("final_rs", 0);
        mesWpContext.setString("cl_code", mesMoSdclDataRow.getString("cl_code"));
        mesWpContext.setInt("cl_rs", mesMoSdclDataRow.getInt("cl_rs"));
        mesWpContext.setString("is_lbwp_by_grp", "n");
        if (mesMoSdclDataRow.existsAndNotEmpty("nglb_flow_to")) {
            mesWpContext.setInt("nglb_flow_to", mesMoSdclDataRow.getInt("nglb_flow_to"));
        }
        // Target work orders: in box-level mode, each row's mo_code (after checkIsCpxSdclAndSetMo
        // may have reassigned it); otherwise the union of each row's mo_codes. When none is found,
        // the order's own mo_code is used.
        Set<String> moCodes = new HashSet<>();
        if (mesMoSdclDataRow.getInt("cl_lev_type") == 2) {
            moCodes = ngFlbFormList.stream().map(o -> o.getString("mo_code")).collect(Collectors.toSet());
        } else {
            for (DataRow sdcl : ngFlbFormList) {
                if (sdcl.existsAndNotEmpty("mo_codes")) {
                    moCodes.addAll((Collection<? extends String>) sdcl.getObject("mo_codes", Set.class));
                }
            }
        }
        if (moCodes.size() == 0) {
            moCodes.add(mesMoSdclDataRow.getString("mo_code"));
        }

        Map<String, DataRow> cpxWpContextMap = new HashMap(16);
        for (String moCode : moCodes) {
            DataRow newWpContext = DataRowImpl.create();
            newWpContext.addAll(mesWpContext);
            newWpContext.setString("mo_code", moCode);
            cpxWpContextMap.put(moCode, newWpContext);
        }

        // Rows are routed to contexts: box-level rows by their mo_code; other rows to each work
        // order in their mo_codes list, or to the order's mo_code when they have none. Example: a
        // row with mo_codes [M1, M2] lands in both M1's and M2's cur_lbs. A row whose target has
        // no context is not submitted.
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
            if (ngFlbForm.existsAndNotEmpty("ng_deal_type")) {
                if (ngFlbForm.getInt("ng_deal_type") == 1) {
                    mesMoLb.setInt("lbwp_ng_judge_type", 1);
                } else if (ngFlbForm.getInt("ng_deal_type") == 2) {
                    // 选择签核后送出货，默认为全部判退
                    mesMoLb.setInt("lbwp_ng_judge_type", 4);
                } else if (ngFlbForm.getInt("ng_deal_type") == 3) {
                    mesMoLb.setInt("lbwp_ng_judge_type", 3);
                }
            }
            if (mesMoSdclDataRow.getInt("cl_lev_type") == 2) {
                // 抽检批量造成提交的不良批次，需要更新状态使合箱可以继续跑工单，1：单批次分型，2：批量、中转分型
                if (ngFlbForm.existsAndNotEmpty("is_unbind_lbwp") && "y".equals(ngFlbForm.getString("is_unbind_lbwp"))) {
                    mesMoLb.setString("is_unbind_lbwp", "y");
                }
                String moCode = ngFlbForm.getString("mo_code");
                if (cpxWpContextMap.containsKey(moCode)) {
                    DataRow context = cpxWpContextMap.get(moCode);
                    // cur_lbs is created the first time a lot is routed to a context, then
                    // appended to.
                    DataTable curlbsAll = context.notExistsOrIsEmpty("cur_lbs") ? new DataTable() : context.getObject("cur_lbs", DataTable.class);
                    curlbsAll.add(mesMoLb);
                    context.setObject("cur_lbs", curlbsAll);
                }
            } else {
                List<String> moIdList = new ArrayList<>(1);
                moIdList.add(mesMoSdclDataRow.getString("mo_code"));
                if (ngFlbForm.existsAndNotEmpty("mo_codes")) {
                    moIdList = (List<String>) ngFlbForm.getObject("mo_codes", List.class);
                }
                for (String mo : moIdList) {
                    if (cpxWpContextMap.containsKey(mo)) {
                        DataRow context = cpxWpContextMap.get(mo);
                        DataTable curlbsAll = context.notExistsOrIsEmpty("cur_lbs") ? new DataTable() : context.getObject("cur_lbs", DataTable.class);
                        curlbsAll.add(mesMoLb);
                        context.setObject("cur_lbs", curlbsAll);
                    }
                }
            }
        }
        String curMoCode = mesMoSdclDataRow.getString("mo_code");
        // Each work order's context is submitted in a separate submitLb call, in the map's
        // iteration order.
        for (String key : cpxWpContextMap.keySet()) {
            DataRow context = cpxWpContextMap.get(key);
            // 只有当前抽检型号保留ims_mes_atts
            if (mesWpContext.existsAndNotEmpty("ims_mes_atts") && !key.equals(curMoCode)) {
                context.remove("ims_mes_atts");
            }
            submitLb(context);
        }
    }

    /**
     * Passing counterpart of ngBatQcLbHandleByCpx, with result 1 and no unbind flag, judge type or
     * nglb_flow_to; work order selection, routing and attachment handling are the same.
     */
    private void passBatQcLbHandleByCpx(DataRow mesMoSdclDataRow, Set<DataRow> passFlbFormList, DataRow mesWpContext) {
        if (null == passFlbFormList || passFlbFormList.size() == 0) {
            return;
        }
        mesWpContext.setInt("wp_rs", 1);
        mesWpContext.setInt("final_rs", 1);
        mesWpContext.setString("cl_code", mesMoSdclDataRow.getString("cl_code"));
        mesWpContext.setInt("cl_rs", mesMoSdclDataRow.getInt("cl_rs"));
        mesWpContext.setString("is_lbwp_by_grp", "n");
        Set<String> moCodes = new HashSet<>();
        if (mesMoSdclDataRow.getInt("cl_lev_type") == 2) {
            moCodes = passFlbFormList.stream().map(o -> o.getString("mo_code")).collect(Collectors.toSet());
        } else {
            for (DataRow sdcl : passFlbFormList) {
                if (sdcl.existsAndNotEmpty("mo_codes")) {
                    moCodes.addAll((Collection<? extends String>) sdcl.getObject("mo_codes", Set.class));
                }
            }
        }
        if (moCodes.size() == 0) {
            moCodes.add(mesMoSdclDataRow.getString("mo_code"));
        }
        Map<String, DataRow> cpxWpContextMap = new HashMap(16);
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
            if (mesMoSdclDataRow.getInt("cl_lev_type") == 2) {
                String moCode = passFlbDataRow.getString("mo_code");
                if (cpxWpContextMap.containsKey(moCode)) {
                    DataRow context = cpxWpContextMap.get(moCode);
                    DataTable curlbsAll = context.notExistsOrIsEmpty("cur_lbs") ? new DataTable() : context.getObject("cur_lbs", DataTable.class);
                    curlbsAll.add(mesMoLb);
                    context.setObject("cur_lbs", curlbsAll);
                }
            } else {
                List<String> moIdList = new ArrayList<>(1);
                moIdList.add(mesMoSdclDataRow.getString("mo_code"));
                if (passFlbDataRow.existsAndNotEmpty("mo_codes")) {
                    moIdList = (List<String>) passFlbDataRow.getObject("mo_codes", List.class);
                }
                for (String mo : moIdList) {
                    if (cpxWpContextMap.containsKey(mo)) {
                        DataRow context = cpxWpContextMap.get(mo);
                        DataTable curlbsAll = context.notExistsOrIsEmpty("cur_lbs") ? new DataTable() : context.getObject("cur_lbs", DataTable.class);
                        curlbsAll.add(mesMoLb);
                        context.setObject("cur_lbs", curlbsAll);
                    }
                }
            }
        }
        String curMoCode = mesMoSdclDataRow.getString("mo_code");
        // One submitLb call per work order context.
        for (String key : cpxWpContextMap.keySet()) {
            DataRow context = cpxWpContextMap.get(key);
            // 只有当前抽检型号保留ims_mes_atts
            if (mesWpContext.existsAndNotEmpty("ims_mes_atts") && !key.equals(curMoCode)) {
                context.remove("ims_mes_atts");
            }
            submitLb(context);
        }
    }

    /**
     * Submits the fully scrapped rows (lb_qty 0 with scrap above 0) as one failing submission with
     * its own context, before adopt runs. Unlike adopt, it sets no bat_lbwp_id, cl_rs or
     * attachments. An empty list submits nothing.
     */
    private void clscrapAndReturnLbAdopt(DataRow mesMoSdclDataRow, List<DataRow> flbFormList) {
        if (null == flbFormList || flbFormList.size() == 0) {
            return;
        }
        DataRow mesWpContext = DataRowImpl.create();
        mesWpContext.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        mesWpContext.setString("is_lbwp_by_grp", "n");
        mesWpContext.setString("wp_code", mesMoSdclDataRow.getString("qc_wp_code"));
        mesWpContext.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        mesWpContext.setString("cl_code", mesMoSdclDataRow.getString("cl_code"));
        int clLevType = mesMoSdclDataRow.getInt("cl_lev_type");
        DataTable curlbsAll = new DataTable();
        for (DataRow flbDataRow : flbFormList) {
            String lbCode = flbDataRow.getString("lb_code");
            DataRowImpl mesMoLb = new DataRowImpl();
            mesMoLb.setString("lb_code", lbCode);
            mesMoLb.setInt("cur_rs", 0);
            mesMoLb.setInt("final_rs", 0);
            // Only ng_deal_type 2 (judge type 4) and 3 (judge type 3, with the scrap quantity as
            // lbwp_ng_judge_qty) are passed here; 1 sends no judge type.
            if (flbDataRow.existsAndNotEmpty("ng_deal_type")) {
                if (flbDataRow.getInt("ng_deal_type") == 2) {
                    mesMoLb.setInt("lbwp_ng_judge_type", 4);
                } else if (flbDataRow.getInt("ng_deal_type") == 3) {
                    mesMoLb.setInt("lbwp_ng_judge_type", 3);
                    mesMoLb.setNumeric("lbwp_ng_judge_qty", flbDataRow.getNumeric("clscrap_qty"));
                }
            }
            // Both callers reach this only in box-level mode, so in practice every row here goes
            // out with is_unbind_lbwp = y.
            if (clLevType == 2) {
                // 抽检批量造成提交的不良批次，需要更新状态使合箱可以继续跑工单，1：单批次分型，2：批量、中转分型
                mesMoLb.setString("is_unbind_lbwp", "y");
            }
            curlbsAll.add(mesMoLb);
        }
        mesWpContext.setObject("cur_lbs", curlbsAll);
        mesWpContext.setInt("wp_rs", 0);
        mesWpContext.setInt("final_rs", 0);
        submitLb(mesWpContext);

    }

    // 更新部分批次
    private void updatedSomeClscrapQtyLb(DataRow mesMoSdclDataRow, DataRow flbForm) {
        // Moves a lot's partial scrap from lb_qty to wp_sp_qty in mes_mo_lb. It uses the row's
        // mo_code, which in a cpx sign-off may have been reassigned to another work order.
        // Example: lb_qty 50, wp_sp_qty 2 and scrap 5 give 45 and 7.
        String moCode = flbForm.getString("mo_code");
        String lbCode = flbForm.getString("lb_code");
        BigDecimal clscrapQty = flbForm.getNumeric("clscrap_qty");

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        dataRow.setString("mo_code", moCode);
        dataRow.setString("lb_code", lbCode);
        String sql = "select org_code, mo_code, lb_code, lb_qty, wp_sp_qty from mes_mo_lb\n where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
        DataRow moLbDb = this.masterDaoHelper.selectOne(sql, dataRow);
        // Scrap above the stored quantity is refused with both numbers in the message; scrap equal
        // to it is allowed and leaves lb_qty 0.
        if (NumberUtils.greater(clscrapQty, moLbDb.getNumeric("lb_qty"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0092", new Object[]{clscrapQty, moLbDb.getNumeric("lb_qty")}));
        } else {
            DataRow updateMesMoLb = DataRowImpl.create();
            updateMesMoLb.setObject("old_org_code", moLbDb.getObject("org_code"));
            updateMesMoLb.setObject("old_mo_code", moLbDb.getObject("mo_code"));
            updateMesMoLb.setObject("old_lb_code", moLbDb.getObject("lb_code"));
            updateMesMoLb.setObject("old_wp_sp_qty", moLbDb.getObject("wp_sp_qty"));
            updateMesMoLb.setObject("old_lb_qty", moLbDb.getObject("lb_qty"));
            updateMesMoLb.setNumeric("lb_qty", NumberUtils.subtract(moLbDb.getNumeric("lb_qty"), clscrapQty));
            updateMesMoLb.setNumeric("wp_sp_qty", NumberUtils.add(moLbDb.getNumeric("wp_sp_qty"), clscrapQty));
            this.masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);
        }
    }

    // 根据抽检单号获取当前抽检单对应的批次列表
    private List<DataRowImpl> checkSdclLbList(DataRow mesMoSdclDataRow) {
        // Reads the order's stored lots within the before_date/after_date window that qc set on
        // the header row.
        String sql = "select lb.sdcl_code, lb.lb_code, lb.lb_qty, lb.ext_lb_code\n from  mes_mo_sdcl_lb lb\n where lb.org_code =:org_code and lb.sdcl_code =:sdcl_code and  lb.created_date between :before_date and :after_date";
        DataTable sdLbDataTable = this.masterDaoHelper.select(sql, mesMoSdclDataRow);
        return sdLbDataTable.getRows();
    }

    /**
     * Validates one submitted row. Missing spin_qty and clscrap_qty are written back as 0, so
     * insertTable stores zeros rather than nothing.
     */
    private void flbCheckByOne(DataRow mesMoSdclFlb, Map<String, BigDecimal> lbDbMap) {
        this.checkHelper.checkParams(mesMoSdclFlb, new String[]{"lb_code", "lbcl_rs", "lb_qty"}, 3L);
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
        // 全报废时不良处理方式设为3
        if (NumberUtils.equal(clscrapQty, lbQty)) {
            // Example: lb_qty 20 with clscrap_qty 20 forces ng_deal_type 3. A row with lb_qty 0
            // and no scrap matches too, since 0 equals 0.
            if (mesMoSdclFlb.getInt("ng_deal_type") != 3) {
                mesMoSdclFlb.setInt("ng_deal_type", 3);
            }
        }
        // A lot outside the order's list is refused only when src_lb_code is present but empty.
        // Rows carrying a src_lb_code are the split lots that qcSdLbs accepts.
        if (!lbDbMap.containsKey(lbCode)) {
            if (mesMoSdclFlb.existsAndIsEmpty("src_lb_code")) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0961", new Object[]{lbCode}));
            }
        }
        // For listed lots, remaining, split-off and scrapped quantities must add up to the order's
        // sampled quantity. Example: 100 sampled with lb_qty 90, spin_qty 4 and clscrap_qty 6
        // passes, while lb_qty 91 fails. partitionSdclLbBySave keeps this sum by moving split
        // quantity from lb_qty to spin_qty.
        if (lbDbMap.containsKey(lbCode)) {
            BigDecimal sdQty = lbDbMap.get(lbCode);
            BigDecimal totalQty = NumberUtils.add(lbQty, spinQty);
            totalQty = totalQty.add(clscrapQty);
            if (NumberUtils.notEqual(sdQty, totalQty)) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0962", new Object[]{lbCode, lbQty, sdQty}));
            }
        }

    }

    // 判断是否是合箱类型的批次，如果是，则需要查询所有合箱内的批次对应型号
    private void checkIsCpxSdclAndSetMo(DataRow mesMoSdclDataRow) {
        // Decides whether the sign-off covers cpx-packed lots. If so it sets is_cpx_sdcl = y and
        // records which work orders those lots belong to, which the grouping keys and adopt's
        // per-work-order submissions depend on. An empty sdcl_dts returns at once.
        DataTable sdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        if (sdclLbDataTable.isEmpty()) {
            return;
        }
        // 判断抽检批次中至少一个是合箱批次,查询表体所有批次信息
        String sql = "select m.org_code, m.mo_code, m.lb_code, m.lbtype_code, m.new_lb_code, m.is_cpx_pack\n from mes_mo_lb m\n"
                + " where m.org_code =:org_code and m.mo_code =:mo_code and exists (select 1 from mes_mo_sdcl_flb mmsf where mmsf.org_code =:org_code and mmsf.sdcl_code =:sdcl_code and mmsf.lb_code = m.lb_code and mmsf.created_date between :before_date and :after_date) "
                + " and m.created_date between :before_date and :after_date";
        // Reads the header work order's mes_mo_lb rows for lots already stored in this order's
        // mes_mo_sdcl_flb. When none is cpx-packed, the header and rows are left untouched.
        DataTable dataTable = this.masterDaoHelper.select(sql, mesMoSdclDataRow);

        List<DataRowImpl> cpxPackMesMoLbList = dataTable.stream().filter(mesMoLb -> "y".equals(mesMoLb.getString("is_cpx_pack")))
                .collect(Collectors.toList());
        if (cpxPackMesMoLbList.size() == 0) {
            return;
        }

        // 逐个处理合箱批次
        List<String> queryLbCodeList = new ArrayList(sdclLbDataTable.size());
        // Only rows still on the header work order are examined, and a box already expanded in
        // box-level mode is not expanded again.
        for (DataRow flbDataRow : sdclLbDataTable.getRows()) {
            if (!flbDataRow.getString("mo_code").equals(mesMoSdclDataRow.getString("mo_code"))) {
                continue;
            }
            if (queryLbCodeList.contains(flbDataRow.getString("ext_lb_code"))) {
                continue;
            }

            // The matching mes_mo_lb row must have the same lb_code and, when the row has a box,
            // new_lb_code equal to that box. Rows with no match, or whose match is not cpx-packed,
            // are skipped.
            DataRow mesMoLbDataRow = null;
            if (flbDataRow.existsAndNotEmpty("ext_lb_code")) {
                List<DataRowImpl> temp = dataTable.stream().filter(mesMoLb1 -> mesMoLb1.getString("lb_code").equals(flbDataRow.getString("lb_code"))
                                && mesMoLb1.getString("new_lb_code").equals(flbDataRow.getString("ext_lb_code"))).
                        collect(Collectors.toList());
                if (temp.size() > 0) {
                    mesMoLbDataRow = temp.get(0);
                }
            } else {
                List<DataRowImpl> temp = dataTable.stream().filter(mesMoLb1 -> mesMoLb1.getString("lb_code").equals(flbDataRow.getString("lb_code")))
                        .collect(Collectors.toList());
                if (temp.size() > 0) {
                    mesMoLbDataRow = temp.get(0);
                }
            }
            if (null == mesMoLbDataRow) {
                continue;
            }
            if ("n".equals(mesMoLbDataRow.getString("is_cpx_pack"))) {
                continue;
            } else {
                // 批量抽检，查询shopfloor系统同箱的所有批次和所属型号
                if (mesMoSdclDataRow.getInt("cl_lev_type") == 2) {
                    // Box-level: the box's lots in other work orders are found by new_lb_code,
                    // binding org_code, mo_code and ext_lb_code from the row itself. Submitted
                    // rows with those lot codes move to the owning work order. Example: box B1
                    // holds L1 of M1 (the header) and L2 of M2, so the L2 row's mo_code becomes
                    // M2.
                    mesMoSdclDataRow.setString("is_cpx_sdcl", "y");
                    sql = "select org_code, mo_code, lb_code from mes_mo_lb where org_code =:org_code and mo_code <>:mo_code and new_lb_code =:ext_lb_code and is_cpx_pack = 'y'";
                    DataTable innerLbDataTable = this.masterDaoHelper.select(sql, flbDataRow);
                    if (innerLbDataTable.isNotEmpty()) {
                        for (DataRow innerLb : innerLbDataTable.getRows()) {
                            List<DataRowImpl> list = sdclLbDataTable.stream().filter(sdclLb -> sdclLb.getString("lb_code")
                                            .equals(innerLb.getString("lb_code")))
                                    .collect(Collectors.toList());
                            if (list.size() > 0) {
                                list.get(0).setString("mo_code", innerLb.getString("mo_code"));
                            }
                        }
                    }
                    // Recording the box code makes later rows of the same box skip this lookup.
                    queryLbCodeList.add(flbDataRow.getString("ext_lb_code"));
                } else {
                    // 扩展批次抽检
                    sql = "select org_code, mo_code, lb_code from mes_mo_lb where org_code =:org_code and lb_code =:lb_code and lbtype_code =:lbtype_code and is_tf_lb = 'n'";
                    // Otherwise every non-transfer lot sharing this lot's code and lot type is
                    // found across work orders. Their mo_code list is stored on the row as
                    // mo_codes for the cpx handlers to route by.
                    DataTable cpxLbDataTable = this.masterDaoHelper.select(sql, mesMoLbDataRow);
                    List<String> moCodes = cpxLbDataTable.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());
                    flbDataRow.setObject("mo_codes", moCodes);
                    mesMoSdclDataRow.setString("is_cpx_sdcl", "y");
                }
            }
        }
    }

    // QC抽检批次，取消抽检标识
    public void updateQcMesMoLb(DataRow mesMoSdclDataRow) {
        // Clears the sampling flag on the lots this sign-off covered, using each row's box code
        // where it has one and its lot code otherwise, with duplicates removed. Example: L1 and L2
        // in box B1 plus box-less L3 give {B1, L3}. An empty sdcl_dts does nothing.
        DataTable sdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        if (sdclLbDataTable.isEmpty()) {
            return;
        }
        Set<String> lbCodes = sdclLbDataTable.stream().map(obj -> {
            if (obj.existsAndNotEmpty("ext_lb_code")) {
                return obj.getString("ext_lb_code");
            } else {
                return obj.getString("lb_code");
            }
        }).collect(Collectors.toSet());

        List<String> lbCodeList = new ArrayList<>(lbCodes);
        String sql = "select org_code, mo_code, lb_code, lbtype_code, is_sdcl, sd_cl_user, is_cpx_pack from mes_mo_lb\n where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_codes) and "
                + " created_date between :before_date and :after_date";
        // 批次编码分批查询，每批200个
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);
        // Example: 450 codes are queried as 200, 200 and 50, and the results gathered into one
        // table; the last batch's list is left on the header as lb_codes.
        DataTable mesMoLbDataTable = new DataTable();
        for (List<String> grp : grpList) {
            mesMoSdclDataRow.setObject("lb_codes", grp);
            DataTable dataTable = this.masterDaoHelper.select(sql, mesMoSdclDataRow);
            mesMoLbDataTable.addRows(dataTable.getRows());
        }
        if (mesMoLbDataTable.isEmpty()) {
            return;
        }

        List<DataRow> temp = mesMoLbDataTable.stream().filter(mesMoLb1 -> "y".equals(mesMoLb1.getString("is_cpx_pack")))
                .collect(Collectors.toList());
        // For cpx-packed lots, the rows of other work orders with the same lot codes, cpx flag and
        // is_tf_lb 'n' are added, so their sampling flag is cleared too. Only the first lot type
        // found is used in that query.
        if (temp.size() > 0) {
            lbCodeList = temp.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toList());
            Set<String> lbtypeCodeSet = temp.stream().map(lb -> lb.getString("lbtype_code")).collect(Collectors.toSet());
            List<String> lbtypeCodeList = new ArrayList<>(lbtypeCodeSet);
            String mesMoLbSql = "select org_code, mo_code, lb_code, is_sdcl, sd_cl_user from mes_mo_lb\n where org_code =:org_code and mo_code <>:mo_code and lb_code in (:lb_code) and lbtype_code =:lbtype_code and is_cpx_pack = 'y' and is_tf_lb = 'n'";
            grpList = BsUtils.splitList(lbCodeList, 200);
            DataRow in = DataRowImpl.create();
            in.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            in.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            // 理论上抽检合箱批次型号之间都是相同型号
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
        // Rows already marked is_sdcl 'n' are skipped. Every other row is reset to 'n' with
        // sampling user and date cleared, all in one batch update, and nothing is written when no
        // row qualifies.
        for (DataRow mesMoLb : mesMoLbDataTable.getRows()) {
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
            updateMesMoLb.setString("sd_cl_user", null);
            updateMesMoLb.setDate("sd_cl_date", null);
            updateList.add(updateMesMoLb);
        }
        if (updateList.size() > 0) {
            this.masterDaoHelper.updateTable("mes_mo_lb", updateList);
        }
    }

    /**
     * 分割抽检批次
     *
     * @param flbDataRow => {org_code, cl_code, lb_code, split_qty, lb_qty}
     * @return DataRow
     */
    @MasterTransactional
    public DataRow partitionSdclLbForQc(DataRow flbDataRow) {
        // Finds the order by cl_code; partitionSdclLb does the same by sdcl_code. Both set a
        // window from the work order's creation to one day past server time and hand off to
        // partitionCheck, and an order not found stops with a message naming the keys.
        this.checkHelper.checkParams(flbDataRow, new String[]{"org_code", "cl_code", "lb_code", "split_qty", "lb_qty"}, 3L);

        DataRow bsMoDataRow = this.checkHelper.checkData("bs_mo", flbDataRow, 1L);
        flbDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
        flbDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        String sql = "select org_code, sdcl_code, mo_code, sd_mo_tpwp_id, sd_cl_user, sd_cl_date, lb_qty, sdcl_stat, qc_mo_tpwp_id, cl_lev_type, cl_code, cl_rs, mrb_code, mrb_rs, ck_cl_user, ck_cl_date, created_date, created_by\n"
                + " from mes_mo_sdcl where org_code =:org_code and cl_code =:cl_code and created_date between :before_date and :after_date";
        DataRow mesMoSdclDataRow = this.masterDaoHelper.selectOne(sql, flbDataRow);
        if (null == mesMoSdclDataRow) {
            String errMsg = this.checkHelper.getColumnUndefinedMsg(flbDataRow, new String[]{"org_code", "cl_code"});
            throw new BusinessException(errMsg);
        } else {
            return partitionCheck(flbDataRow, bsMoDataRow, mesMoSdclDataRow);
        }
    }

    /**
     * Validates splitting split_qty out of a lot on an order in state 2 and, if all checks pass,
     * resolves the lot-code rule and saves the split. Example: splitting 10 from lb_qty 30
     * proceeds; splitting 30 from 30 leaves 0 and is refused, as are a split or lb_qty of 0 or
     * less.
     */
    public DataRow partitionCheck(DataRow flbDataRow, DataRow bsMoDataRow, DataRow mesMoSdclDataRow) {
        String lbCode = flbDataRow.getString("lb_code");
        BigDecimal splitQty = flbDataRow.getNumeric("split_qty");
        BigDecimal lbQty = flbDataRow.getNumeric("lb_qty");
        if (NumberUtils.lessEqual(splitQty, BigDecimal.ZERO)) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.greater.zero", new Object[]{this.messageHelper.getColumn("wp_pt_qty") + this.messageHelper.get("common.colon") + NumberUtils.toStr(splitQty)}));
        } else if (!NumberUtils.lessEqual(lbQty, BigDecimal.ZERO) && !NumberUtils.lessEqual(NumberUtils.subtract(lbQty, splitQty), BigDecimal.ZERO)) {
            // The order's own created_date starts the window for its mes_mo_sdcl_lb lookup, which
            // must find the lot on this order or the split stops.
            mesMoSdclDataRow.setDate("before_date", mesMoSdclDataRow.getDate("created_date"));
            mesMoSdclDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
            mesMoSdclDataRow.setString("lb_code", flbDataRow.getString("lb_code"));
            String sql = "select sdcl_code, org_code, lb_code, lb_qty, ext_lb_code, sku_code\n from mes_mo_sdcl_lb\n where org_code =:org_code and sdcl_code =:sdcl_code and lb_code =:lb_code and created_date between :before_date and :after_date";
            DataRow mesMoSdclLbDataRow = this.masterDaoHelper.selectOne(sql, mesMoSdclDataRow);
            if (null == mesMoSdclLbDataRow) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0961", new Object[]{lbCode, mesMoSdclDataRow.getString("sdcl_code")}));
            } else if (2 != mesMoSdclDataRow.getInt("sdcl_stat")) {
                throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(mesMoSdclDataRow, "sdcl_code", "sdcl_stat"));
            } else {
                // A work order flagged is_over = y cannot have lots split.
                if ("y".equals(bsMoDataRow.getString("is_over"))) {
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0545", new Object[]{bsMoDataRow.getString("mo_code")}));
                }
                DataRow params = DataRowImpl.create();
                params.setString("org_code", mesMoSdclLbDataRow.getString("org_code"));
                params.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
                params.setString("lb_code", mesMoSdclLbDataRow.getString("lb_code"));
                params.setNumeric("split_qty", splitQty);
                params.setNumeric("lb_qty", lbQty);
                params.setInt("cl_lev_type", mesMoSdclDataRow.getInt("cl_lev_type"));
                params.setDate("before_date", flbDataRow.getDate("before_date"));
                params.setDate("after_date", flbDataRow.getDate("after_date"));
                // checkSplitLb returns the full mes_mo_lb row, which also serves as the template
                // the new lot is copied from.
                DataRow mesMoLbDataRow = checkSplitLb(params);
                String lbRuleCode = null;
                // The lot-code rule comes from the work order when the lot still has the work
                // order's initial lot type, and otherwise from the step that produces that lot
                // type (new_lbtype_code). A blank rule either way stops the split.
                if (bsMoDataRow.getString("init_lbtype_code").equals(mesMoLbDataRow.getString("lbtype_code"))) {
                    lbRuleCode = bsMoDataRow.getString("lbrule_code");
                } else {
                    sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n"
                            + " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and new_lbtype_code =:lbtype_code";
                    DataRow bsMoTpwpDataRow = this.masterDaoHelper.selectOne(sql, mesMoLbDataRow);
                    if (null != bsMoTpwpDataRow) {
                        lbRuleCode = bsMoTpwpDataRow.getString("lbrule_code");
                    }
                }
                if (StringUtils.isBlank(lbRuleCode)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1209", new Object[]{mesMoLbDataRow.getString("lbtype_code")}));
                }
                // Separate windows: the lot and its process records use the work order's creation
                // date, the sampling rows use the order's.
                mesMoLbDataRow.setDate("before_date",bsMoDataRow.getDate("created_date"));
                mesMoLbDataRow.setDate("after_date",DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(),1));

                mesMoSdclLbDataRow.setDate("before_date",mesMoSdclDataRow.getDate("created_date"));
                mesMoSdclLbDataRow.setDate("after_date",DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(),1));

                DataRow addMesMoSdclLb = partitionSdclLbBySave(mesMoSdclDataRow, mesMoSdclLbDataRow, mesMoLbDataRow, lbRuleCode, splitQty);
                return addMesMoSdclLb;
            }
        } else {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0529", new Object[]{lbCode, splitQty, lbQty}));
        }
    }

    /**
     * 分割抽检批次
     *
     * @param flbDataRow => {org_code, mo_code, sdcl_code, lb_code, split_qty, lb_qty}
     * @return DataRow
     */
    @MasterTransactional
    public DataRow partitionSdclLb(DataRow flbDataRow) {
        this.checkHelper.checkParams(flbDataRow, new String[]{"org_code", "mo_code", "sdcl_code", "lb_code", "split_qty", "lb_qty"}, 3L);
        DataRow bsMoDataRow = this.checkHelper.checkData("bs_mo", flbDataRow, 1L);
        flbDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
        flbDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        String sql = "select org_code, sdcl_code, mo_code, sd_mo_tpwp_id, sd_cl_user, sd_cl_date, lb_qty, sdcl_stat, qc_mo_tpwp_id,\n cl_lev_type, cl_code, cl_rs, mrb_code, mrb_rs, ck_cl_user,created_by, ck_cl_date, created_date \n"
                + " from mes_mo_sdcl where org_code =:org_code and sdcl_code =:sdcl_code and \n"
                + " created_date between :before_date and :after_date";
        DataRow mesMoSdclDataRow = this.masterDaoHelper.selectOne(sql, flbDataRow);
        if (null == mesMoSdclDataRow) {
            String errMsg = this.checkHelper.getColumnUndefinedMsg(flbDataRow, new String[]{"org_code", "sdcl_code"});
            throw new BusinessException(errMsg);
        } else {
            return partitionCheck(flbDataRow, bsMoDataRow, mesMoSdclDataRow);
        }
    }

    /*分割批次保存*/
    public DataRow partitionSdclLbBySave(DataRow mesMoSdcl, DataRow mesMoSdclLbDataRow, DataRow mesMoLbDataRow, String lbRuleCode, BigDecimal splitQty) {
        // Saves a split in this order: new lot code; reduce the mother lot and its box row; reduce
        // the mother's result row; insert the new lot and its result row; copy process records.
        // Example: mother lb_qty 30, wp_pt_qty 0 and split 10 give a mother of 20/10 and a new lot
        // of 10.
        String newLbCode;
        // 1、获取新批次
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdcl.getString("org_code"));
        dataRow.setString("amo_code", mesMoSdcl.getString("mo_code"));
        dataRow.setString("lbrule_code", lbRuleCode);
        dataRow.setNumeric("anum", BigDecimal.ONE);
        dataRow.setString("asystem", "mes");
        // Exactly one code is requested (anum 1), and the first one returned is used.
        List<String> newLbList = this.bsService.bsCrtLbCode(dataRow);
        newLbCode = newLbList.get(0);

        // 2、更新母批次数量
        DataRow updateMesMoLb = DataRowImpl.create();
        updateMesMoLb.setObject("old_org_code", mesMoLbDataRow.getObject("org_code"));
        updateMesMoLb.setObject("old_mo_code", mesMoLbDataRow.getObject("mo_code"));
        updateMesMoLb.setObject("old_lb_code", mesMoLbDataRow.getObject("lb_code"));
        updateMesMoLb.setObject("old_lb_qty", mesMoLbDataRow.getObject("lb_qty"));
        updateMesMoLb.setObject("old_wp_pt_qty", mesMoLbDataRow.getObject("wp_pt_qty"));
        updateMesMoLb.setNumeric("lb_qty", NumberUtils.subtract(mesMoLbDataRow.getNumeric("lb_qty"), splitQty));
        updateMesMoLb.setNumeric("wp_pt_qty", NumberUtils.add(mesMoLbDataRow.getNumeric("wp_pt_qty"), splitQty));
        this.masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);

        // 更新扩展批次数量
        if (mesMoLbDataRow.existsAndNotEmpty("new_lb_code")) {
            // When the mother lot sits in a box (new_lb_code), the box's mes_mo_lb row loses the
            // same quantity, so box and contents stay in step.
            String sql = "select org_code, mo_code, lb_code, lb_qty, wp_pt_qty" + " from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:new_lb_code and created_date between :before_date and :after_date";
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

        // 3、更新母批次抽检批次数量
        String sql = "select org_code, sdcl_code, lb_code, lb_qty, spin_qty from mes_mo_sdcl_flb where org_code =:org_code and sdcl_code =:sdcl_code and lb_code =:lb_code and created_date between :before_date and :after_date";
        // The mother's stored result row moves the split quantity from lb_qty to spin_qty. This
        // keeps lb_qty + spin_qty + clscrap_qty equal to the sampled quantity that flbCheckByOne
        // later checks.
        DataRow flbDataRow = this.masterDaoHelper.selectOne(sql, mesMoSdclLbDataRow);

        DataRow updateMesMoSdclFlb = DataRowImpl.create();
        updateMesMoSdclFlb.setObject("old_org_code", flbDataRow.getObject("org_code"));
        updateMesMoSdclFlb.setObject("old_sdcl_code", flbDataRow.getObject("sdcl_code"));
        updateMesMoSdclFlb.setObject("old_lb_code", flbDataRow.getObject("lb_code"));
        updateMesMoSdclFlb.setObject("old_lb_qty", flbDataRow.getObject("lb_qty"));
        updateMesMoSdclFlb.setObject("old_spin_qty", flbDataRow.getObject("spin_qty"));
        updateMesMoSdclFlb.setNumeric("lb_qty", NumberUtils.subtract(flbDataRow.getNumeric("lb_qty"), splitQty));
        updateMesMoSdclFlb.setNumeric("spin_qty", NumberUtils.add(flbDataRow.getNumeric("spin_qty"), splitQty));
        this.masterDaoHelper.updateTable("mes_mo_sdcl_flb", updateMesMoSdclFlb);

        // 4、新增分割出的批次
        DataRow addMesMoLb = DataRowImpl.create();
        // The new lot copies every column of the mother, then resets its grouping, box, print,
        // process and quantity fields. It records the mother as src_lb_code, and as org_lb_code it
        // takes the mother's org_lb_code, or the mother's own code when that is empty. It is
        // marked as sampled, with the order's creator and creation date.
        addMesMoLb.addAll(mesMoLbDataRow);
        addMesMoLb.setString("lb_code", newLbCode);
        addMesMoLb.setNumeric("lb_qty", splitQty);
        addMesMoLb.setNumeric("init_lb_qty", splitQty);
        addMesMoLb.setString("is_split_lb", "y");
        addMesMoLb.setInt("src_lb_type", 1);
        addMesMoLb.setString("src_lb_code", mesMoSdclLbDataRow.getString("lb_code"));
        addMesMoLb.setString("org_lb_code", mesMoSdclLbDataRow.getString("lb_code"));
        if (mesMoLbDataRow.existsAndNotEmpty("org_lb_code")) {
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
        addMesMoLb.setString("is_sdcl", "y");
        addMesMoLb.setString("sd_cl_user", mesMoSdcl.getString("created_by"));
        addMesMoLb.setDate("sd_cl_date", mesMoSdcl.getDate("created_date"));
        this.masterDaoHelper.insertTable("mes_mo_lb", addMesMoLb);

        // 5、增加抽检批次数量
        DataRow addMesMoSdclFlb = DataRowImpl.create();
        // The new result row starts with result 0 and no scrap or split quantity, and keeps the
        // mother's box. Its src_lb_code is the mother lot, which is how qcSdLbs later recognises
        // it as a split lot outside the order's lot list.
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

        sql = "select lbwp_id, org_code, mo_code, lb_code, lb_qty, lb_sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, wp_code, pl_code, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, cur_wvalue, wp_flow_stat, retest_stat, is_wp_cmp, bat_lbwp_id, et_side, track_num, sd_cl_user, sd_cl_date, pallet_code, rework_tp_code, is_lbwp_copy, pre_mo_tpwp_id, pre_wp_code, remark, created_by, created_date, updated_by, updated_date\n"
                + " from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date"
                + " and not exists (select mmld.lbwp_id from mes_mo_lbcl_dt mmld where mmld.lbwp_id = mes_mo_lbwp.lbwp_id)";

        // The mother's process records not yet referenced by mes_mo_lbcl_dt are copied to the new
        // lot with new ids and the split quantity, and flagged as copies of a split lot.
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

        sql = "select lbwp_uno_id, org_code, mo_code, lb_code, lbtype_code, mo_tpwp_id, par_wp_grp, wp_rs, lbwp_id, remark, created_by, created_date, updated_by, updated_date\n"
                + " from mes_mo_lbwp_uno where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date";

        // Records in mes_mo_lbwp_uno are copied with new ids and the new lot code; their other
        // columns stay the same.
        dataTable = this.masterDaoHelper.select(sql, mesMoLbDataRow);
        if (dataTable.isNotEmpty()) {
            dataTable.forEach(mesMoLbwpUno -> {
                mesMoLbwpUno.setString("lbwp_uno_id", this.uuidHelper.next());
                mesMoLbwpUno.setString("lb_code", newLbCode);
            });
            this.masterDaoHelper.insertTable("mes_mo_lbwp_uno", dataTable);
        }
        // Returns the new mes_mo_sdcl_flb row.
        return addMesMoSdclFlb;
    }

    /**
     * Checks in this order: the lot exists in the window; its stored lb_qty is above 0; the split
     * is below the caller's lb_qty; the lot is not a type-changing result in mes_mo_tflb; and it
     * has no mes_mo_lb_acclb record. Example: splitting 10 with lb_qty 10 fails the third check.
     */
    private DataRow checkSplitLb(DataRow params) {
        String sql = "select lb.org_code, lb.mo_code, lb.lb_code, lb.lb_qty, lb.init_lb_qty, lb.sku_code, lb.lbtype_code, lb.lb_grp, lb.tmp_lb_grp, lb.mo_tpwp_id, lb.dev_code, lb.wu_code, lb.lbwp_pbdate, lb.lbwp_pedate, lb.wp_rs, lb.ng_judge_type, lb.next_mo_tpwp_id, lb.is_tf_lb, lb.new_lbtype_code, lb.new_lb_code, lb.src_lb_code, lb.src_mo_code, lb.src_lb_type, lb.is_split_lb, lb.wp_rp_qty, lb.wp_mj_qty, lb.wp_sp_qty, lb.wp_rw_qty, lb.wp_pt_qty, lb.cur_wvalue, lb.et_side, lb.track_num, lb.lpn_id, lb.lpn, lb.lb_grp_user, lb.lb_grp_date, lb.lbwp_id, lb.bat_lbwp_id, lb.rma_code, lb.is_wp_cmp, lb.is_chg_lb, lb.chg_mo_code, lb.chglb_user, lb.chglb_date, lb.is_print, lb.print_user, lb.print_date, lb.print_times, lb.is_sdcl, lb.sd_cl_user, lb.sd_cl_date, lb.is_cpx_pack, lb.pallet_code, lb.rework_tp_code, lb.org_lb_code\n"
                + " from mes_mo_lb lb\n"
                + " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and lb.created_date between :before_date and :after_date";
        DataRow mesMoLb = this.masterDaoHelper.selectOne(sql, params);
        if (null == mesMoLb) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"lb_code", "org_code", "mo_code"}));
        } else if (NumberUtils.lessEqual(mesMoLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0462", new Object[]{mesMoLb.getString("lb_code")}));
        } else {
            String lbCode = params.getString("lb_code");
            BigDecimal splitQty = params.getNumeric("split_qty");
            BigDecimal lbQty = params.getNumeric("lb_qty");
            if (NumberUtils.greaterEqual(splitQty, lbQty)) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1060", new Object[]{lbCode, splitQty, lbQty}));
            } else {
                String sqlCheckClLevType = "select 1 from mes_mo_tflb where org_code =:org_code and mo_code =:mo_code and new_lb_code =:lb_code and created_date between :before_date and :after_date and lbtype_code <> new_lbtype_code";
                if (this.masterDaoHelper.hasData(sqlCheckClLevType, params)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1054", new Object[]{this.columnMapHelper.getColumnValueName("cl_lev_type", 1), mesMoLb.getString("lb_code")}));
                } else {
                    String sqlCheckAcc = "select 1 from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date";
                    if (this.masterDaoHelper.hasData(sqlCheckAcc, params)) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1095", new Object[]{lbCode}));
                    } else {
                        return mesMoLb;
                    }
                }
            }
        }
    }

    /**
     * A context without is_exists passes, as does any value other than y. With is_exists = y it
     * fails, reporting current_lb_code as the lot that already exists.
     */
    private void scanGrpLbIsExists(DataRow params) {
        if (params.notExistsOrIsEmpty("is_exists")) {
            return;
        }
        if ("y".equals(params.getString("is_exists"))) {
            DataRow temp = new DataRowImpl();
            temp.setObject("lb_code", params.getObject("current_lb_code"));
            String msg = this.messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{this.checkHelper.getColumnNameAndValue(temp,
                    new String[]{"lb_code"})});
            throw new BusinessException(msg);
        }
    }

    /*mes 出货批量签核分割批次检查*/
    public DataRow mesClSplitLbCheck(DataRow flbDataRow) {

        // Runs the same checks as partitionCheck, finding the order by sdcl_code, and returns the
        // checked mes_mo_lb row without saving anything.
        this.checkHelper.checkParams(flbDataRow, new String[]{"org_code", "mo_code", "sdcl_code", "lb_code", "split_qty", "lb_qty"}, 3L);
        DataRow bsMoDataRow = this.checkHelper.checkData("bs_mo", flbDataRow, 1L);
        flbDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
        flbDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        String sql = "select org_code, sdcl_code, mo_code, sd_mo_tpwp_id, sd_cl_user, sd_cl_date, lb_qty, sdcl_stat, qc_mo_tpwp_id,\n"
                + " cl_lev_type, cl_code, cl_rs, mrb_code, mrb_rs, ck_cl_user,created_by, ck_cl_date, created_date \n"
                + " from mes_mo_sdcl where org_code =:org_code and sdcl_code =:sdcl_code and \n"
                + " created_date between :before_date and :after_date";
        DataRow mesMoSdclDataRow = this.masterDaoHelper.selectOne(sql, flbDataRow);
        if (null == mesMoSdclDataRow) {
            String errMsg = this.checkHelper.getColumnUndefinedMsg(flbDataRow, new String[]{"org_code", "sdcl_code"});
            throw new BusinessException(errMsg);
        } else {
            String lbCode = flbDataRow.getString("lb_code");
            BigDecimal splitQty = flbDataRow.getNumeric("split_qty");
            BigDecimal lbQty = flbDataRow.getNumeric("lb_qty");
            if (NumberUtils.lessEqual(splitQty, BigDecimal.ZERO)) {
                throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.greater.zero", new Object[]{this.messageHelper.getColumn("wp_pt_qty") + this.messageHelper.get("common.colon") + NumberUtils.toStr(splitQty)}));
            } else if (!NumberUtils.lessEqual(lbQty, BigDecimal.ZERO) && !NumberUtils.lessEqual(NumberUtils.subtract(lbQty, splitQty), BigDecimal.ZERO)) {
                mesMoSdclDataRow.setDate("before_date", mesMoSdclDataRow.getDate("created_date"));
                mesMoSdclDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                mesMoSdclDataRow.setString("lb_code", flbDataRow.getString("lb_code"));
                String lbSql = "select sdcl_code, org_code, lb_code, lb_qty, ext_lb_code, sku_code\n" +
                        " from mes_mo_sdcl_lb\n" +
                        " where org_code =:org_code and sdcl_code =:sdcl_code and lb_code =:lb_code and created_date between :before_date and :after_date";
                DataRow mesMoSdclLbDataRow = this.masterDaoHelper.selectOne(lbSql, mesMoSdclDataRow);
                if (null == mesMoSdclLbDataRow) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0961", new Object[]{lbCode, mesMoSdclDataRow.getString("sdcl_code")}));
                } else if (2 != mesMoSdclDataRow.getInt("sdcl_stat")) {
                    throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(mesMoSdclDataRow, "sdcl_code", "sdcl_stat"));
                } else {
                    if ("y".equals(bsMoDataRow.getString("is_over"))) {
                        throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0545", new Object[]{bsMoDataRow.getString("mo_code")}));
                    }
                    DataRow params = DataRowImpl.create();
                    params.setString("org_code", mesMoSdclLbDataRow.getString("org_code"));
                    params.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
                    params.setString("lb_code", mesMoSdclLbDataRow.getString("lb_code"));
                    params.setNumeric("split_qty", splitQty);
                    params.setNumeric("lb_qty", lbQty);
                    params.setInt("cl_lev_type", mesMoSdclDataRow.getInt("cl_lev_type"));
                    params.setDate("before_date", flbDataRow.getDate("before_date"));
                    params.setDate("after_date", flbDataRow.getDate("after_date"));
                    return checkSplitLb(params);
                }
            } else {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0529", new Object[]{lbCode, splitQty, lbQty}));
            }
        }
    }

    /**
     * 分割抽检批次
     *
     * @param flbDataRow => {org_code, mo_code, sdcl_code, lb_code, split_qty, lb_qty, ds_mo_lb}
     * @return DataRow
     */
    @MasterTransactional
    public DataRow mesClSplitLbSave(DataRow flbDataRow) {
        // Saves a split that mesClSplitLbCheck validates first; ds_mo_lb is only required by the
        // parameter check. The rule lookup follows partitionCheck, and the order and its lot row
        // are reloaded through checkData from the same input keys.
        this.checkHelper.checkParams(flbDataRow, new String[]{"org_code", "mo_code", "sdcl_code", "lb_code", "split_qty", "lb_qty", "ds_mo_lb"}, 3L);
        DataRow bsMoDataRow = this.checkHelper.checkData("bs_mo", flbDataRow, 1L);
        DataRow mesMoLbDataRow = mesClSplitLbCheck(flbDataRow);
        String lbRuleCode = null;
        if (bsMoDataRow.getString("init_lbtype_code").equals(mesMoLbDataRow.getString("lbtype_code"))) {
            lbRuleCode = bsMoDataRow.getString("lbrule_code");
        } else {
            String bsMoTpwpSql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n"
                    + " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and new_lbtype_code =:lbtype_code";
            DataRow bsMoTpwpDataRow = this.masterDaoHelper.selectOne(bsMoTpwpSql, mesMoLbDataRow);
            if (null != bsMoTpwpDataRow) {
                lbRuleCode = bsMoTpwpDataRow.getString("lbrule_code");
            }
        }

        BigDecimal splitQty = flbDataRow.getNumeric("split_qty");
        // flbDataRow carries the date window set by mesClSplitLbCheck by this point.
        DataRow mesMoSdclDataRow = this.checkHelper.checkData("mes_mo_sdcl", flbDataRow, 1L);
        DataRow mesMoSdclLbDataRow = this.checkHelper.checkData("mes_mo_sdcl_lb", flbDataRow, 1L);
        mesMoLbDataRow.setDate("before_date",bsMoDataRow.getDate("created_date"));
        mesMoLbDataRow.setDate("after_date",DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(),1));

        mesMoSdclLbDataRow.setDate("before_date",mesMoSdclDataRow.getDate("created_date"));
        mesMoSdclLbDataRow.setDate("after_date",DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(),1));
        return partitionSdclLbBySave(mesMoSdclDataRow, mesMoSdclLbDataRow, mesMoLbDataRow, lbRuleCode, splitQty);
    }


}
