/*
 * Validates and submits packing-process scans, where scanned item rows (cur_lbs) are packed into
 * an outer row (new_lbs), and every step reads and writes one shared context DataRow in place. The
 * public entry points scanLb and scanSubmit run ordered validators and then checkLb. checkLb
 * either resolves the context from a scanned outer code (getOutLbInfo) or calls mixedBags, which
 * groups the scanned rows by their stored mo_code, compares the bs_mo rows with checkMo and stores
 * one checked sub-context per other mo_code under cpx_context. submitLb repeats checkLb and
 * enforces outer-code and capacity rules; it then submits directly for data_trans_type 1, or saves
 * a queue row that asynSubmit later replays with the type forced to 1. mixedBagsForWpcl wraps
 * mixedBags with conversions of the context's container shapes before and after, and the remaining
 * methods update print data, a stored lb_stdqty and pallet bindings, and query scanned rows.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CustomInterfaceException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 包装工序扫描
 *
 */
@Service
public class MesPackWpScanService extends BaseService {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Supplies getMoInfo, getWpInfo, getWpList, getWuByWp, checkTransLbs and check; check is run
     * on the top-level context and on each per-mo_code context that mixedBags builds.
     */
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    /**
     * Performs the writes: packSubmitLb and lbwpForSmtSubQtyType for direct submission, and
     * saveQueue for queued types and for the status record written by asynSubmit.
     */
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;
    @Autowired
    private MesAccWpScanService mesAccWpScanService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private MesWpScanCommonService mesWpScanCommonService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 给wpcl调用的校验码方法
     *
     * @param mesWpContext
     * @return
     */
    public boolean mixedBagsForWpcl(DataRow mesWpContext) {
        // 调用其他的mes方法
        wpclInvokeMesMethodBefore(mesWpContext);

        // mixedBags reads the row lists and DataRowImpl copies made just above, and it may set
        // mo_info, wp_info, is_exists and cpx_context, so the reverse conversion has to run after
        // it and not before.
        boolean flag = mixedBags(mesWpContext);

        // Converts the top-level keys back into the caller's shapes: each single-row value into
        // Params and each row list into a DataTable.
        wpclInvokeMesMethodAfter(mesWpContext);

        // The sub-contexts under cpx_context are converted one by one because the call above only
        // touches top-level keys; the map is rebuilt as a case-sensitive row of Params and then
        // stored wrapped in Params itself.
        if (mesWpContext.existsAndNotEmpty("cpx_context")) {
            DataRow cpxDataRow = CaseSensitiveDataRowImpl.create();
            DataRow cpxContext = mesWpContext.getObject("cpx_context", DataRow.class);
            for (String moCode : cpxContext.keySet()) {
                DataRow newContext = cpxContext.getObject(moCode, DataRow.class);
                wpclInvokeMesMethodAfter(newContext);
                cpxDataRow.setObject(moCode, new Params(newContext));
            }
            mesWpContext.setObject("cpx_context", new Params(cpxDataRow));
        }

        // True only when mixedBags found scanned rows from more than one mo_code, or from a single
        // mo_code other than the context's, and built cpx_context.
        return flag;
    }

    /**
     * Reshapes a wpcl-style context before mixedBags: DataTable values become their row lists, and
     * nested single rows (mo_info, and each mo_tpstrus row's bs_mo_tpwp and prev_bs_mo_tpwp) are
     * replaced by new DataRowImpl rows holding the same entries. Keys that are absent or empty are
     * left as they are; wpclInvokeMesMethodAfter performs the reverse conversion.
     */
    private void wpclInvokeMesMethodBefore(DataRow mesWpContext) {
        if (mesWpContext.existsAndNotEmpty("mo_tpwps")) {
            DataTable dataTable = mesWpContext.getObject("mo_tpwps", DataTable.class);
            mesWpContext.setObject("mo_tpwps", dataTable.getRows());
        }
        if (mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
            DataTable dataTable = mesWpContext.getObject("mo_tpstrus", DataTable.class);
            for (DataRow dataRow : dataTable.getRows()) {
                DataRow tpwpRow = DataRowImpl.create();
                // addAll copies the nested row's entries into the new DataRowImpl, which then
                // replaces the nested value under the same key; prev_bs_mo_tpwp below gets the
                // same treatment.
                tpwpRow.addAll(dataRow.getObject("bs_mo_tpwp", DataRow.class));
                dataRow.setObject("bs_mo_tpwp", tpwpRow);

                DataRow prevTpwpRow = DataRowImpl.create();
                prevTpwpRow.addAll(dataRow.getObject("prev_bs_mo_tpwp", DataRow.class));
                dataRow.setObject("prev_bs_mo_tpwp", prevTpwpRow);
            }
            // The outer table is stored as its row list, the shape that wpclInvokeMesMethodAfter
            // casts back to List.
            mesWpContext.setObject("mo_tpstrus", dataTable.getRows());
        }
        if (mesWpContext.existsAndNotEmpty("mo_info")) {
            DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            DataRow dataRow = DataRowImpl.create();
            dataRow.addAll(moInfo);
            mesWpContext.setObject("mo_info", dataRow);
        }
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbsTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curRow : curLbsTable.getRows()) {
                // Each cur_lbs row's grp_other_lbs also becomes a plain list, the shape that
                // addPackGrpQty and setOldLbsCopyCurLbs read with getObject(..., List.class).
                if (curRow.existsAndNotEmpty("grp_other_lbs")) {
                    DataTable dataTable = curRow.getObject("grp_other_lbs", DataTable.class);
                    curRow.setObject("grp_other_lbs", dataTable.getRows());
                }
            }
        }
    }

    /**
     * Reverses wpclInvokeMesMethodBefore for one context: single rows (mo_info, wp_info, lb_info,
     * lbwp_info) are wrapped in Params, and the row lists in mo_tpwps and mo_tpstrus are put back
     * into DataTables. It is applied to the top-level context and to each cpx_context entry.
     */
    private void wpclInvokeMesMethodAfter(DataRow mesWpContext) {
        if (mesWpContext.existsAndNotEmpty("mo_info")) {
            mesWpContext.setObject("mo_info", new Params(mesWpContext.getObject("mo_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("wp_info")) {
            mesWpContext.setObject("wp_info", new Params(mesWpContext.getObject("wp_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("lb_info")) {
            mesWpContext.setObject("lb_info", new Params(mesWpContext.getObject("lb_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("mo_tpwps")) {
            // Expects the List shape that wpclInvokeMesMethodBefore stored; the rows are moved
            // into a new DataTable that replaces the list under the same key.
            List<DataRowImpl> moTpwps = mesWpContext.getObject("mo_tpwps", List.class);
            DataTable dataTable = new DataTable();
            dataTable.addRows(moTpwps);
            mesWpContext.setObject("mo_tpwps", dataTable);
        }
        if (mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
            List<DataRowImpl> moTpstrus = mesWpContext.getObject("mo_tpstrus", List.class);
            // Each mo_tpstrus row's nested bs_mo_tpwp and prev_bs_mo_tpwp are rewrapped as Params
            // before the list is turned back into a DataTable.
            for (DataRowImpl bsMoTpstru : moTpstrus) {
                bsMoTpstru.setObject("bs_mo_tpwp", new Params(bsMoTpstru.getObject("bs_mo_tpwp", DataRow.class)));
                bsMoTpstru.setObject("prev_bs_mo_tpwp",
                        new Params(bsMoTpstru.getObject("prev_bs_mo_tpwp", DataRow.class)));
            }
            DataTable dataTable = new DataTable();
            dataTable.addRows(moTpstrus);
            mesWpContext.setObject("mo_tpstrus", dataTable);
        }
        if (mesWpContext.existsAndNotEmpty("lbwp_info")) {
            mesWpContext.setObject("lbwp_info",
                    new Params(mesWpContext.getObject("lbwp_info", DataRow.class)));
        }
    }

    /**
     * 条码检数(统一入口)
     */
    public DataRow checkLb(DataRow mesWpContext) {
        // Defaults to 1 when data_trans_type is absent or empty; with the value 3, this method
        // leaves the context unchecked in both branches below.
        int dataTransType = 1;
        if (mesWpContext.existsAndNotEmpty("data_trans_type")) {
            dataTransType = mesWpContext.getInt("data_trans_type");
        }
        // First scan of an outer code: new_lbs holds the scanned code, no cur_lbs were given and
        // first_scan_out is y, so the context is built from that code by getOutLbInfo instead of
        // from item rows.
        if (mesWpContext.existsAndNotEmpty("new_lbs")
                && mesWpContext.notExistsOrIsEmpty("cur_lbs")
                && mesWpContext.existsAndNotEmpty("first_scan_out")
                && "y".equals(mesWpContext.getString("first_scan_out"))) {
            if (dataTransType != 3) {
                mesWpContext = getOutLbInfo(mesWpContext);
            }
        } else {
            if (dataTransType != 3) {
                // When mixedBags returns true it has already run check on the current mo_code's
                // rows and on every other mo_code's sub-context, so the plain check here runs only
                // for the unmixed case.
                boolean mixedBags = mixedBags(mesWpContext);
                if (!mixedBags) {
                    mesWpContext = mesLbScanCheckService.check(mesWpContext);
                }
            }
        }
        // May be a different object from the argument when check returns one; scanSubmit and
        // disHtmlDataOuterLbCkLb ignore this value and keep using the row they passed in.
        return mesWpContext;
    }

    /**
     * 扫描箱/栈板检数（无需返回被校验条码品线的详细信息）
     *
     * @param params
     * @return
     */
    public DataRow checkLpn(DataRow params) {
        // Requires org_code, lpn and prod_code before any lookup, then looks the lpn up in
        // bs_lpn_reg.
        checkLpnParams(params);
        checkLpnData(params);

        // The same scratch row feeds two helper calls; first it carries the scanned lpn as ext_lpn
        // together with org_code.
        DataRow temp = DataRowImpl.create();
        temp.setString("ext_lpn", params.getString("lpn"));
        temp.setString("org_code", params.getString("org_code"));
        bsLpnCommonService.checkScanExtLpn(temp);

        // 校验箱代码和品号的有效性
        temp.clear();
        // The clear() call above drops org_code, so the pack-to-material check receives only
        // ext_lpn and prod_code as mtrl_code.
        temp.setString("ext_lpn", params.getString("lpn"));
        temp.setString("mtrl_code", params.getString("prod_code"));
        bsLpnCommonService.checkPackAndMtrlRelation(temp);

        // Returns the input row; none of the checks adds anything to it.
        return params;
    }

    /**
     * 条码提交
     *
     * @param mesWpContext
     * @return
     */
    public DataRow submitLb(DataRow mesWpContext) {
        // 存储队列
        DataRow mesWpContextQueue = DataRowImpl.create();
        // The copy is taken before checkLb runs, so the queue row saved for non-1 types starts
        // from the keys the caller sent, not from the mo_info, wp_info and similar keys that
        // checking adds or replaces.
        mesWpContextQueue.addAll(mesWpContext);

        int dataTransType = 1;
        if (mesWpContext.existsAndNotEmpty("data_trans_type")) {
            dataTransType = mesWpContext.getInt("data_trans_type");
        }
        // Types 1 and 2 are validated here; any other type, for example 3, skips validation and
        // goes straight to saving the queue copy below.
        if (dataTransType == 1
                || dataTransType == 2) {
            // 给前端标签时间赋值
            DataTable curLbs = mesWpContext.exists("cur_lbs") ? mesWpContext.getObject("cur_lbs", DataTable.class) : null;
            // temp maps each lb_code in cur_lbs to its old_lbwp_pbdate. It is built before checkLb
            // because mixedBags may cut cur_lbs down to the current mo_code's rows, and it is
            // returned as page_lbs.
            DataRow temp = DataRowImpl.create();
            if (null != curLbs && curLbs.isNotEmpty()) {
                for (DataRow mesMoLb : curLbs.getRows()) {
                    temp.setDate(mesMoLb.getString("lb_code"), mesMoLb.getDate("old_lbwp_pbdate"));
                }
            }

            // The first-scan-outer case returns right after getOutLbInfo: no submission, no
            // page_lbs and no queue row are produced for it.
            if (mesWpContext.existsAndNotEmpty("new_lbs")
                    && mesWpContext.notExistsOrIsEmpty("cur_lbs")
                    && mesWpContext.existsAndNotEmpty("first_scan_out")
                    && "y".equals(mesWpContext.getString("first_scan_out"))) {
                return getOutLbInfo(mesWpContext);
            }
            mesWpContext = checkLb(mesWpContext);

            // 混箱时校验外箱：不存在则校验标签类型和外箱代码规则，存在则校验外箱所属工单与当前工单是否匹配
            if (mesWpContext.existsAndNotEmpty("is_cpx_pack")
                    && "y".equals(mesWpContext.getString("is_cpx_pack"))
                    && mesWpContext.existsAndNotEmpty("new_lbs")) {
                // For a mixed pack, the outer code (the first new_lbs row) is checked. If it is
                // not yet in mes_mo_lb, its label type and code rule are checked; if it exists,
                // its mo_code must already be in the pack or pass checkMo.
                DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
                String lbCode = newLbs.get(0).getString("lb_code");

                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("lb_code", lbCode);

                String lbSql = "select m.*\n" + "from mes_mo_lb m\n"
                        + "where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc, m.global_id desc";
                // Rows come newest first (created_date, then global_id, descending), so get(0)
                // below is the latest record of this outer code.
                DataTable dataTable = masterDaoHelper.select(lbSql, dataRow);
                if (dataTable.isEmpty()) {
                    // 外箱不存在时，校验标签类型的生成方式
                    DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
                    DataRow bsLbtypeDataRow = new DataRowImpl();
                    bsLbtypeDataRow.setString("model_code", "bs_lbtype");
                    bsLbtypeDataRow.setString("org_code", mesWpContext.getString("org_code"));
                    bsLbtypeDataRow.setString("lbtype_code", wpInfo.getString("new_lbtype_code"));
                    bsLbtypeDataRow.setLong("check_type", 1L);
                    bsLbtypeDataRow = checkHelper.checkData(bsLbtypeDataRow);
                    // An unknown outer code is accepted only when the lb_crt_type of wp_info's
                    // new_lbtype_code is 3; otherwise the not-found message for org_code and
                    // lb_code is thrown.
                    if (bsLbtypeDataRow.getInt("lb_crt_type") != 3) {
                        // 条码不存在
                        throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow,
                                new String[]{"org_code", "lb_code"}));
                    }
                    // 校验外箱的代码规则
                    if (wpInfo.existsAndNotEmpty("olbrule_code")) {
                        // The outer code must satisfy the process's olbrule_code through
                        // bsCheckOllabel; when no olbrule_code is set, this check is skipped.
                        DataRow param = DataRowImpl.create();
                        param.setString("aorg_code", mesWpContext.getString("org_code"));
                        param.setString("aolbrule_code", wpInfo.getString("olbrule_code"));
                        param.setString("alabel_id", lbCode);
                        // 校验外箱代码是否由外箱代码规则生成
                        bsService.bsCheckOllabel(param);
                    }
                } else {
                    DataRow newLb = dataTable.get(0);

                    List<String> moCodeList = new ArrayList<>();
                    // moCodeList holds the mo_codes already in the pack: the context's own mo_code
                    // only when mixedBags set is_exists to y, plus every cpx_context key.
                    if (mesWpContext.existsAndNotEmpty("is_exists")
                            && "y".equals(mesWpContext.getString("is_exists"))) {
                        moCodeList.add(mesWpContext.getString("mo_code"));
                    }
                    if (mesWpContext.existsAndNotEmpty("cpx_context")) {
                        DataRow cpxContext = mesWpContext.getObject("cpx_context", DataRow.class);
                        moCodeList.addAll(cpxContext.keySet());
                    }
                    // An existing outer code belonging to another mo_code is allowed only if
                    // checkMo accepts that bs_mo row, which is looked up with newLb's org_code and
                    // mo_code, next to the current one.
                    if (!moCodeList.contains(newLb.getString("mo_code"))) {
                        DataRow curBsMoDataRow = mesWpContext.getObject("mo_info", DataRow.class);
                        DataRow curBsMoTpwpDataRow = mesWpContext.getObject("wp_info", DataRow.class);
                        DataRow otherBsMoDataRow = checkHelper.checkData("bs_mo", newLb, 1L);
                        checkMo(curBsMoDataRow, otherBsMoDataRow, curBsMoTpwpDataRow);
                    }
                }
            }

            // 校验当前箱容量+原有箱容量不应超过箱标准数量;
            if (mesWpContext.existsAndNotEmpty("is_cpx_pack") && "y".equals(mesWpContext.getString("is_cpx_pack"))) {
                // Capacity rule for mixed packs: the quantities of the current cur_lbs, of every
                // sub-context's cur_lbs, of other mo_codes' rows stored under the same outer code,
                // and of the outer row itself must not exceed lb_stdqty. Example: lb_stdqty 100,
                // current 40, sub-contexts 30, stored 20 and new_lbs row 15 give 105 > 100, so
                // mes.msg.1185 is thrown.
                curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
                BigDecimal curPackQty = BigDecimal.ZERO;
                for (DataRowImpl curLb : curLbs.getRows()) {
                    curPackQty = NumberUtils.add(curPackQty, curLb.getNumeric("lb_qty"));
                }
                if (mesWpContext.existsAndNotEmpty("cpx_context")) {
                    DataRow cpxContext = mesWpContext.getObject("cpx_context", DataRow.class);
                    for (String moCode : cpxContext.keySet()) {
                        DataRow newContext = cpxContext.getObject(moCode, DataRow.class);
                        curLbs = newContext.getObject("cur_lbs", DataTable.class);
                        if (curLbs.isNotEmpty()) {
                            for (DataRow cpxMesMoLb : curLbs.getRows()) {
                                curPackQty = NumberUtils.add(curPackQty, cpxMesMoLb.getNumeric("lb_qty"));
                            }
                        }
                    }
                }
                DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
                DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
                // Only the first new_lbs row counts; it also supplies org_code, mo_code, lb_code
                // and lbtype_code as the query parameters below.
                BigDecimal newLbQty = newLbs.get(0).getNumeric("lb_qty");
                BigDecimal otherCpxPackQty = BigDecimal.ZERO;
                // Excludes the outer row's own mo_code, whose quantity newLbQty already covers,
                // and counts only rows with is_tf_lb n.
                String sql = "select mo_code, lb_qty from mes_mo_lb\n"
                        + " where org_code =:org_code and mo_code <>:mo_code and lb_code =:lb_code and lbtype_code =:lbtype_code and is_tf_lb = 'n'";
                DataTable cpxLbDataTable = masterDaoHelper.select(sql, newLbs.get(0));
                if (cpxLbDataTable.isNotEmpty()) {
                    for (DataRow cpxLb : cpxLbDataTable.getRows()) {
                        otherCpxPackQty = NumberUtils.add(cpxLb.getNumeric("lb_qty"), otherCpxPackQty);
                    }
                }
                if (NumberUtils.greater(NumberUtils.add(curPackQty, otherCpxPackQty, newLbQty),
                        wpInfo.getNumeric("lb_stdqty"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1185",
                            newLbs.get(0).getString("lb_code"), wpInfo.getNumeric("lb_stdqty")));
                }
            }

            // 给前端标签时间赋值
            mesWpContext.setObject("page_lbs", temp);
        }
        if (dataTransType == 1) {
            // Type 1 submits now; the lbwpForSmtSubQtyType calls that follow run after
            // packSubmitLb on the same context.
            mesLbScanSubmitService.packSubmitLb(mesWpContext);
            // 混箱时，按各工单的上下文分别回写
            if (mesWpContext.existsAndNotEmpty("cpx_context")) {
                // With is_exists y, the call runs once on the top-level context. With is_exists n,
                // the current mo_code had no rows of its own, so each cpx_context entry gets its
                // own call instead.
                if (mesWpContext.existsAndNotEmpty("is_exists")
                        && "y".equals(mesWpContext.getString("is_exists"))) {
                    try {
                        mesLbScanSubmitService.lbwpForSmtSubQtyType(mesWpContext);
                    } catch (Exception e) {
                        // A CustomInterfaceException is rethrown with the same message and cause;
                        // any other exception is only logged, so the packSubmitLb result stands
                        // and later contexts are still processed.
                        if ((Object) e instanceof CustomInterfaceException) {
                            throw new CustomInterfaceException(e.getMessage(), e.getCause());
                        }
                        logger.error(e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    DataRow cpxContext = mesWpContext.getObject("cpx_context", DataRow.class);
                    for (String moCode : cpxContext.keySet()) {
                        DataRow newContext = cpxContext.getObject(moCode, DataRow.class);
                        try {
                            mesLbScanSubmitService.lbwpForSmtSubQtyType(newContext);
                        } catch (Exception e) {
                            if ((Object) e instanceof CustomInterfaceException) {
                                throw new CustomInterfaceException(e.getMessage(), e.getCause());
                            }
                            logger.error(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                try {
                    mesLbScanSubmitService.lbwpForSmtSubQtyType(mesWpContext);
                } catch (Exception e) {
                    if ((Object) e instanceof CustomInterfaceException) {
                        throw new CustomInterfaceException(e.getMessage(), e.getCause());
                    }
                    logger.error(e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            // Type 2 queue rows drop the listed derived keys; any other non-1 type stores the full
            // copy.
            if (dataTransType == 2) {
                // 队列中不保存的字段
                mesWpContextQueue.remove(new String[]{"lb_info", "mo_info", "wp_info", "wu_info", "dev_info",
                        "lbwp_info", "relation_wps", "mo_tpwps", "mo_tpstrus", "mes_mo_lbtimes", "lbs_grp",
                        "lbs_by_grp", "next_lb_track_wp_info", "lb_track_wp_info", "spare_lbtrack_lb_info",
                        "next_spare_lbtrack_lb_info", "prev_lb_track_wp_info", "prev_spare_lbtrack_lb_info",
                        "retest_wps", "scrap_lb_across", "old_lbs"});
            }

            mesLbScanSubmitService.saveQueue(mesWpContextQueue);
            // The saved queue row is returned to the caller under mes_lbwp_queue.
            mesWpContext.setObject("mes_lbwp_queue", mesWpContextQueue);
        }
        return mesWpContext;
    }

    /**
     * 异步提交
     *
     * @param mesWpContextQueue
     */
    public DataRow asynSubmit(DataRow mesWpContextQueue) {
        // The replayed row must carry lbwp_queue_id, org_code, cur_lbs and new_lbs.
        checkHelper.checkParams(mesWpContextQueue, new String[]{"lbwp_queue_id", "org_code", "cur_lbs", "new_lbs"}, 3L);

        DataTable newLbs = mesWpContextQueue.getObject("new_lbs", DataTable.class);
        // Read once for the result messages; only the first new_lbs row is named in them.
        String lbCode = newLbs.get(0).getString("lb_code");

        int dataTransType = mesWpContextQueue.getInt("data_trans_type");
        // Forcing type 1 makes submitLb submit directly instead of queuing again; the original
        // type is restored at 425, before the queue record is saved.
        mesWpContextQueue.setInt("data_trans_type", 1);

        int lbwpQueueStat = 0;
        String lbwpQueueMsg = null;
        // Any exception from submitLb is recorded as status 2 with its message instead of being
        // propagated; success records status 1. Both messages carry the server time, wp_code,
        // lb_code and mo_code.
        try {
            submitLb(mesWpContextQueue);
            lbwpQueueStat = 1;
            lbwpQueueMsg = messageHelper.getAsFormat("mes.msg.1161",
                    formatHelper.formatDateTime(masterDaoHelper.getServerDateTime()),
                    mesWpContextQueue.getString("wp_code"), lbCode, mesWpContextQueue.getString("mo_code"));
        } catch (Exception e) {
            lbwpQueueStat = 2;
            lbwpQueueMsg = messageHelper.getAsFormat("mes.msg.1162",
                    formatHelper.formatDateTime(masterDaoHelper.getServerDateTime()),
                    mesWpContextQueue.getString("wp_code"), lbCode, mesWpContextQueue.getString("mo_code"), e.getMessage());
        }

        mesWpContextQueue.setInt("data_trans_type", dataTransType);
        // The queue record is saved with the restored data_trans_type, the status and the message
        // built above.
        mesLbScanSubmitService.saveQueue(mesWpContextQueue, lbwpQueueStat, lbwpQueueMsg);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setInt("queue_stat", lbwpQueueStat);
        // On success the caller gets what printing needs: the key fields and the new_lbs rows as
        // print_lbs, with type 1. On failure, automatic printing is turned off.
        if (lbwpQueueStat == 1) {
            dataRow.setString("org_code", mesWpContextQueue.getString("org_code"));
            dataRow.setString("mo_code", mesWpContextQueue.getString("mo_code"));
            dataRow.setString("wp_code", mesWpContextQueue.getString("wp_code"));
            dataRow.setString("is_auto_print_lb", mesWpContextQueue.getString("is_auto_print_lb"));

            // Read again after submitLb, which works on the same row and may have refilled
            // new_lbs.
            newLbs = mesWpContextQueue.getObject("new_lbs", DataTable.class);
            dataRow.setObject("print_lbs", newLbs.getRows()); // 打印的条码
            dataRow.setInt("type", 1);
        } else {
            dataRow.setString("is_auto_print_lb", "n");
        }

        dataRow.setString("queue_msg", lbwpQueueMsg);
        return dataRow;
    }

    /**
     * 首扫验证
     */
    public void scanLb(DataRow params) {
        // Defaulted before scanLbParams, which reads data_trans_type with getInt.
        if (params.notExistsOrIsEmpty("data_trans_type")) {
            params.setInt("data_trans_type", 1);
        }

        // The order matters: parameters are checked first, disHtml runs the checks and possibly
        // the submission, and laterHtml trims old_lbs for the response last.
        scanLbParams(params);
        disHtml(params);
        laterHtml(params);
    }

    private void laterHtml(DataRow params) {
        disOldLbsHtml(params);
    }

    /**
     * 过滤 old_lbs 里的字段
     *
     * @param params
     */
    private void disOldLbsHtml(DataRow params) {
        // Replaces old_lbs with a table of reduced rows. Every row keeps lb_code, lb_qty,
        // lbwp_pedate, lb_grp and mo_code; the op_* and wp_finish_date columns are kept only for
        // rows that carry op_date.
        if (params.notExistsOrIsEmpty("old_lbs")) {
            return ;
        }
        DataTable oldLbs = params.getObject("old_lbs", DataTable.class);
        if (oldLbs.isEmpty()) {
            return ;
        }
        DataTable tempLbs = new DataTable();
        // The new table is stored before it is filled; rows added to it in the loop still reach
        // params because the same object is referenced.
        params.setObject("old_lbs", tempLbs);
        oldLbs.forEach(b->{
            DataRowImpl t = new DataRowImpl();
            tempLbs.add(t);
            if (b.notExistsOrIsEmpty("op_date")) {
                t.addAll(b, "lb_code", "lb_qty", "lbwp_pedate", "lb_grp", "mo_code");
            } else {
                t.addAll(b, "lb_code", "lb_qty", "lbwp_pedate", "lb_grp", "mo_code", "op_date", "op_user_code", "op_user_name", "wp_finish_date");
            }
        });
    }

    /**
     * 查询已经扫描过的条码
     *
     * @param params 参数
     */
    public void queryNewTrLb(DataRow params) {
        // Requires org_code, mo_code and wp_code; queryNewTrLbData then puts the matching rows in
        // result.
        checkNewTrLbParams(params);
        queryNewTrLbData(params);
    }

    /**
     * 扫描提交
     *
     * @param params
     */
    public DataRow scanSubmit(DataRow params) {
        // Defaulted so the getInt calls further down always have a value.
        if (params.notExistsOrIsEmpty("data_trans_type")) {
            params.setInt("data_trans_type", 1);
        }
        // These checks run before the branch, so a missing wu_code, pallet_code or cur_lbs is
        // rejected on both the check-only path and the submit path.
        disHtmlWuExists(params);
        disHtmlDataPallet(params);
        disHtmlDataOuterLb(params);

        // Without wp_code or mo_code, or with is_check_lb y, the request only checks the scanned
        // rows and returns without submitting.
        boolean flag1 = params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code");
        boolean flag2 = params.existsAndNotEmpty("is_check_lb") && "y".equals(params.getString("is_check_lb"));
        if (flag1 || flag2) {
            checkLb(params);
            // For any type other than 3, an is_check_lb request must not also carry
            // is_scan_out_lb.
            if (params.getInt("data_trans_type") != 3) {
                disHtmlDataOutLbCkScanIn(params);
            }
            return params;
        }
        // Creates the outer code when automatic generation is on, or demands new_lbs when it is
        // off.
        disSubmitHtmlCreLb(params);
        // 不按组包装
        params.setString("is_lbwp_by_grp", "n");

        // Runs after disSubmitHtmlCreLb, so a generated outer code is checked against the pallet
        // too.
        checkPackPalletMtrl(params);

        submitLb(params);
        return params;
    }

    /**
     * (保存打印信息的接口)
     *
     * @param params
     */
    public void updatePrintData(DataRow params) {

        // select_data is required (check type 3 + 2) and read as a DataTable of the rows to mark
        // as printed.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 3 + 2, DataTable.class);

        String tableName = "mes_mo_lb";
        List<DataRow> updateList = new ArrayList<DataRow>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // The named columns are copied from the selected row before the new print values are
            // set below.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow,
                    new String[]{"is_print", "print_user", "print_times", "org_code",
                            "mo_code", "lb_code"});
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_user", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // Increments the count read from the selected row; for example, print_times 2 is
            // written as 3.
            updateRow.setObject("print_times", dataRow.getLong("print_times") + 1);

            updateList.add(updateRow);
        }
        // All rows are written to mes_mo_lb in one updateTable call.
        masterDaoHelper.updateTable(tableName, updateList);

        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        params.setObject("result", result);
    }

    /**
     * 修改工单工序的条码标准数量
     * @param params 参数
     */
    @MasterTransactional
    public void upMoTpwpQty(DataRow params) {
        // All five keys are required; before_qty is the lb_stdqty the caller last saw.
        checkHelper.checkParams(params, new String[] {
                "org_code",
                "mo_code",
                "wp_code",
                "before_qty",
                "lb_stdqty"
        },3L);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", params.getObject("mo_code"));
        up.setObject("old_wp_code", params.getObject("wp_code"));
        up.setObject("old_lb_stdqty", params.getObject("before_qty"));
        up.setObject("lb_stdqty", params.getObject("lb_stdqty"));
        up.setObject("updated_by", requestHelper.getUser().getUserCode());
        up.setObject("updated_date", masterDaoHelper.getServerDateTime());
        // The update matches only while the stored lb_stdqty still equals before_qty. If it has
        // changed, no row is updated and this method reports nothing, since the update count is
        // not read. Example: before_qty 50 against a stored 60 updates nothing.
        String sql = "update bs_mo_tpwp set lb_stdqty = :lb_stdqty,\n" +
                "updated_by = :updated_by,updated_date=:updated_date\n" +
                "where org_code=:old_org_code and mo_code=:old_mo_code \n" +
                "and wp_code =:old_wp_code and lb_stdqty=:old_lb_stdqty";
        masterDaoHelper.update(sql,up);
    }

    /**
     * 绑定栈板
     * @param params 参数
     * @return 返回数据
     */
    public DataRow upPallet(DataRow params) {
        // Only org_code and palls are required; disPallet then checks and saves each pallet row on
        // its own.
        checkPallet(params);
        return disPallet(params);
    }

    /**
     * (页面输入外箱时扫描的处理)
     *
     * @param mesWpContext
     * @return
     */
    private DataRow getOutLbInfo(DataRow mesWpContext) {
        // wp_rs defaults to 1 and final_rs to wp_rs, so when neither is set, final_rs becomes 1.
        if (mesWpContext.notExistsOrIsEmpty("wp_rs")) {
            mesWpContext.setInt("wp_rs", 1);
        }
        if (mesWpContext.notExistsOrIsEmpty("final_rs")) {
            mesWpContext.setInt("final_rs", mesWpContext.getInt("wp_rs"));
        }

        // An outer-only scan (no cur_lbs) is resolved here from the first new_lbs code; a context
        // that has cur_lbs goes to check instead.
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("lb_code", newLbs.get(0).getString("lb_code"));

            // mo_code is not part of the query; it is kept on dataRow so the not-found message at
            // 638 can name org_code, mo_code and lb_code.
            if (mesWpContext.existsAndNotEmpty("mo_code")) {
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
            }

            String lbSql = "select m.*, b.is_cancel, b.p_qty, b.prod_code, bms.std_cy, b.mo_stat, b.cal_res_type from mes_mo_lb m\n"
                    + " left join bs_mo b on m.org_code = b.org_code and m.mo_code = b.mo_code\n"
                    + " left join bs_mo_sched bms on bms.org_code = b.org_code and bms.mo_code = b.mo_code\n"
                    + " where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc, m.global_id desc";
            DataTable dataTable = masterDaoHelper.select(lbSql, dataRow);
            // For a known outer code, the context's mo, process and work unit are derived from the
            // stored row. For an unknown code, mo_code and wp_code must have been given and are
            // used instead.
            if (dataTable.isNotEmpty()) {
                DataRowImpl curLbInfo = dataTable.getRows().get(0);

                // When mo_code is given, a row for that mo_code and lb_code must be among the
                // results; otherwise the newest row of any mo_code is used.
                if (mesWpContext.existsAndNotEmpty("mo_code")) {
                    List<DataRowImpl> lbByMoInfos = dataTable.stream()
                            .filter(obj -> obj.getString("mo_code").equals(mesWpContext.getString("mo_code"))
                                    && dataRow.getString("lb_code").equals(obj.getString("lb_code")))
                            .collect(Collectors.toList());
                    if (lbByMoInfos.size() == 0) {
                        throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow,
                                new String[]{"org_code", "mo_code", "lb_code"}));
                    }
                    curLbInfo = lbByMoInfos.get(0);
                }

                DataRow moInfo = mesLbScanCheckService.getMoInfo(curLbInfo.getString("org_code"),
                        curLbInfo.getString("mo_code"));
                if (null != moInfo) {
                    mesWpContext.setObject("mo_info", moInfo);
                    mesWpContext.setString("mo_code", moInfo.getString("mo_code"));
                    mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
                    mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
                    mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
                    mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
                }
                mesWpContext.setObject("lb_info", curLbInfo);

                List<DataRowImpl> wpList = mesLbScanCheckService.getWpList(curLbInfo.getString("org_code"),
                        curLbInfo.getString("mo_code"));

                // wp_code通过当前条码的标签类型进行判断
                String lbtypeCode = curLbInfo.getString("lbtype_code");
                // The process chosen is the one whose new_lbtype_code equals the stored row's
                // lbtype_code. With several matches, the first in getWpList's order is taken; with
                // none, mes.msg.0846 is thrown.
                List<DataRowImpl> findBsMoTpwps = wpList.stream()
                        .filter(bsMoTpwp -> lbtypeCode.equals(bsMoTpwp.getString("new_lbtype_code")))
                        .collect(Collectors.toList());
                if (findBsMoTpwps.size() <= 0) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("mes.msg.0846", curLbInfo.getString("lb_code")));
                }

                // 工序必须产出条码
                DataRow wpInfo = findBsMoTpwps.get(0);
                // The chosen process must have an is_tf_lb other than n.
                if ("n".equals(wpInfo.getString("is_tf_lb"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2101", wpInfo.getString("wp_code"), messageHelper.getColumn("is_tf_lb")));
                }
                mesWpContext.setObject("wp_info", wpInfo);
                mesWpContext.setString("wp_code", wpInfo.getString("wp_code"));

                String wuCode = null;
                if (mesWpContext.existsAndNotEmpty("wu_code")) {
                    wuCode = mesWpContext.getString("wu_code");
                }
                // wu_code from the context, when given, is passed as the preferred work unit.
                DataRow wuInfo = mesLbScanCheckService.getWuByWp(moInfo, wpInfo, wuCode);
                if (null != wuInfo) {
                    mesWpContext.setObject("wu_info", wuInfo);
                    mesWpContext.setString("wu_code", wuInfo.getString("wu_code"));
                }

                mesLbScanCheckService.checkTransLbs(mesWpContext);

                // 清空new_lbs，将查询出来的附加上
                newLbs.clear();
                // new_lbs is refilled in place with the full stored row, so callers holding the
                // same table see all of its columns.
                newLbs.add(curLbInfo);
            } else {
                // Without a stored row nothing identifies the mo or the process, so both codes
                // must come from the caller.
                if (mesWpContext.notExistsOrIsEmpty("mo_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
                            messageHelper.getColumn("mo_code")));
                }
                if (mesWpContext.notExistsOrIsEmpty("wp_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
                            messageHelper.getColumn("wp_code")));
                }

                DataRow moInfo = mesLbScanCheckService.getMoInfo(mesWpContext.getString("org_code"),
                        mesWpContext.getString("mo_code"));
                if (null != moInfo) {
                    mesWpContext.setObject("mo_info", moInfo);
                    mesWpContext.setString("mo_code", moInfo.getString("mo_code"));
                    mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
                    mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
                    mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
                    mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
                }

                // getWpInfo uses the caller's wp_code already in the context, which is why wp_code
                // is not rewritten in this branch.
                DataRow wpInfo = mesLbScanCheckService.getWpInfo(mesWpContext);
                mesWpContext.setObject("wp_info", wpInfo);

                String wuCode = null;
                if (mesWpContext.existsAndNotEmpty("wu_code")) {
                    wuCode = mesWpContext.getString("wu_code");
                }
                DataRow wuInfo = mesLbScanCheckService.getWuByWp(moInfo, wpInfo, wuCode);
                if (null != wuInfo) {
                    mesWpContext.setObject("wu_info", wuInfo);
                    mesWpContext.setString("wu_code", wuInfo.getString("wu_code"));
                }

                mesLbScanCheckService.checkTransLbs(mesWpContext);
            }
            return mesWpContext;
        }

        return mesLbScanCheckService.check(mesWpContext);
    }

    /**
     * 判断当前扫入的条码是否来自多个工单（混箱），是则按工单分别检数并生成 cpx_context
     *
     * @param mesWpContext
     * @return 是否混箱
     */
    public boolean mixedBags(DataRow mesWpContext) {
        // mo_code, wp_code and an is_lb_mp other than n are required on the context; without them
        // the scan is treated as unmixed and nothing is changed.
        if (mesWpContext.notExistsOrIsEmpty("mo_code")) {
            return false;
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_code")) {
            return false;
        }
        if ("n".equals(mesWpContext.getString("is_lb_mp"))) {
            return false;
        }

        // 当前工单
        DataRow curBsMoDataRow = mesLbScanCheckService.getMoInfo(mesWpContext.getString("org_code"),
                mesWpContext.getString("mo_code"));

        // 校验是否支持混箱
        if ("n".equals(curBsMoDataRow.getString("is_lb_mp"))) {
            // The current bs_mo row itself must not have is_lb_mp n.
            return false;
        }

        // wp_type 4 is set on the context before getWpInfo and is copied to every sub-context
        // below.
        mesWpContext.setInt("wp_type", 4);
        // 当前工单工序
        DataRow curBsMoTpwpDataRow = mesLbScanCheckService.getWpInfo(mesWpContext);
        // 判断当前工序是否产出条码
        if ("n".equals(curBsMoTpwpDataRow.getString("is_tf_lb"))) {
            return false;
        }

        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // The lb_codes are kept in scan order, and this order decides which mo_code the loop below
        // sees last.
        List<String> lbCodeList = curLbDataTable.stream().map(lbInfo -> lbInfo.getString("lb_code"))
                .collect(Collectors.toList());

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        String sql = "select org_code, mo_code, lb_code, lb_qty, lb_grp, lbwp_pedate, rma_code, sku_code from mes_mo_lb where org_code =:org_code and lb_code in (:lb_code) order by created_date desc";
        // Codes are queried in chunks of at most 200 for the IN list; for example, 450 codes run
        // three selects of 200, 200 and 50, and their rows are appended to one table.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);
        DataTable dataTable = new DataTable();
        for (List<String> lbCodes : grpList) {
            dataRow.setObject("lb_code", lbCodes);
            DataTable mesMoLbDataTable = masterDaoHelper.select(sql, dataRow);
            dataTable.addRows(mesMoLbDataTable.getRows());
        }
        // If none of the codes is stored, mixedBags returns false and checkLb falls back to the
        // plain check.
        if (dataTable.isEmpty()) {
            return false;
        }

        // These keys are written before the mixed decision, so they stay on the context even when
        // false is returned later.
        mesWpContext.setObject("mo_info", curBsMoDataRow);
        mesWpContext.setObject("wp_info", curBsMoTpwpDataRow);
        mesWpContext.setInt("mo_type", curBsMoDataRow.getInt("mo_type"));
        mesWpContext.setString("prod_code", curBsMoDataRow.getString("prod_code"));
        mesWpContext.setString("phase_code", curBsMoDataRow.getString("phase_code"));
        mesWpContext.setString("pl_code", curBsMoDataRow.getString("pl_code"));

        String orgCode = curBsMoDataRow.getString("org_code");
        String moCode = curBsMoDataRow.getString("mo_code");

        Map<String, List<DataRowImpl>> groupMap = new HashMap<>();

        BigDecimal packQty = BigDecimal.ZERO;
        // Each scanned code maps to one stored row. With several rows, the row for the current
        // mo_code is preferred when it is the only such row; otherwise the newest row is used.
        // With no row, the not-found message is thrown. Example: code X stored for mo A and mo B
        // while the current mo is A gives A's row.
        for (String lbCode : lbCodeList) {
            List<DataRowImpl> temp = dataTable.stream()
                    .filter(dataRow1 -> dataRow1.getString("lb_code").equals(lbCode))
                    .collect(Collectors.toList());
            DataRowImpl mesMoLb = null;
            if (temp.size() > 1) {
                List<DataRowImpl> mesMoLbList = temp
                        .stream().filter(dataRow1 -> dataRow1.getString("mo_code")
                                .equals(curBsMoDataRow.getString("mo_code")))
                        .collect(Collectors.toList());
                if (mesMoLbList.size() == 1) {
                    moCode = mesMoLbList.get(0).getString("mo_code");
                    mesMoLb = mesMoLbList.get(0);
                } else {
                    moCode = temp.get(0).getString("mo_code");
                    mesMoLb = temp.get(0);
                }
            } else if (temp.size() == 1) {
                moCode = temp.get(0).getString("mo_code");
                mesMoLb = temp.get(0);
            }

            if (null == mesMoLb) {
                // 条码在工单：[mo_code]来源不存在
                DataRow dataRow1 = DataRowImpl.create();
                dataRow1.setString("org_code", curBsMoDataRow.getString("org_code"));
                dataRow1.setString("mo_code", curBsMoDataRow.getString("mo_code"));
                dataRow1.setString("lb_code", lbCode);

                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow1,
                        new String[]{"org_code", "mo_code", "lb_code"}));
            }

            // groupMap collects the chosen rows per mo_code, while moCode keeps the mo_code of the
            // last code processed.
            if (groupMap.containsKey(moCode)) {
                List<DataRowImpl> mesMoLbList = groupMap.get(moCode);
                mesMoLbList.add(mesMoLb);
            } else {
                List<DataRowImpl> mesMoLbList = new ArrayList<>(1);
                mesMoLbList.add(mesMoLb);
                groupMap.put(moCode, mesMoLbList);
            }

            // The whole scan's quantity counts against the current process's lb_stdqty. Example:
            // 20 + 20 + 15 = 55 against an lb_stdqty of 50 throws mes.msg.1067.
            packQty = NumberUtils.add(packQty, mesMoLb.getNumeric("lb_qty"));
        }

        if (NumberUtils.greater(packQty, curBsMoTpwpDataRow.getNumeric("lb_stdqty"))) {
            // 超包装
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.1067", packQty, curBsMoTpwpDataRow.getNumeric("lb_stdqty")));
        }

        // The scan is mixed when rows came from more than one mo_code, or from exactly one that is
        // not the context's. With one group, every row maps to the same mo_code, so the last value
        // of moCode names it.
        boolean flag = false;
        if (groupMap.size() > 1) {
            flag = true;
        }
        if (!flag && groupMap.size() == 1 && !moCode.equals(curBsMoDataRow.getString("mo_code"))) {
            flag = true;
        }

        if (flag) {
            // From here on, moCode is the context's own mo_code again.
            moCode = curBsMoDataRow.getString("mo_code");

            Set<String> moCodeSet = groupMap.keySet();
            // 校验当前工单与其他条码工单是否匹配
            for (String otherMoCode : moCodeSet) {
                if (otherMoCode.equals(moCode)) {
                    continue;
                }
                DataRow dataRow1 = DataRowImpl.create();
                dataRow1.setString("org_code", orgCode);
                dataRow1.setString("mo_code", otherMoCode);
                DataRow otherBsMoDataRow = checkHelper.checkData("bs_mo", dataRow1, 1L);
                // 判断两个工单是否可以混箱
                checkMo(curBsMoDataRow, otherBsMoDataRow, curBsMoTpwpDataRow);

                List<DataRowImpl> curLbList = groupMap.get(moCode);
                List<DataRowImpl> otherLbList = groupMap.get(otherMoCode);
                // When the current mo_code has no rows in this scan, there is nothing to compare
                // rma_code and sku_code against, so only checkMo applies.
                if (null == curLbList || null == otherLbList) {
                    continue;
                }

                Set<String> curRmaCodeSet = curLbList.stream()
                        .filter(curLb -> curLb.existsAndNotEmpty("rma_code"))
                        .map(curLb -> curLb.getString("rma_code")).collect(Collectors.toSet());
                Set<String> otherRmaCodeSet = otherLbList.stream()
                        .filter(otherLb -> otherLb.existsAndNotEmpty("rma_code"))
                        .map(otherLb -> otherLb.getString("rma_code")).collect(Collectors.toSet());

                // The rma_code sets must have the same size and, when both are non-empty, the
                // current set must contain the other. For example, {R1} against an empty set fails
                // on size and {R1} against {R2} fails on content; two empty sets pass.
                if (curRmaCodeSet.size() != otherRmaCodeSet.size()) {
                    DataRow curLb = otherLbList.get(0);
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1135",
                            curLb.getString("lb_code"), curLb.getString("rma_code")));
                }
                if (curRmaCodeSet.size() > 0 && otherRmaCodeSet.size() > 0
                        && !curRmaCodeSet.containsAll(otherRmaCodeSet)) {
                    DataRow curLb = otherLbList.get(0);
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1135",
                            curLb.getString("lb_code"), curLb.getString("rma_code")));
                }

                // The sku_code sets follow the same two rules and report mes.msg.1138.
                Set<String> curSkuCodeSet = curLbList.stream()
                        .filter(curLb -> curLb.existsAndNotEmpty("sku_code"))
                        .map(curLb -> curLb.getString("sku_code")).collect(Collectors.toSet());
                Set<String> otherSkuCodeSet = otherLbList.stream()
                        .filter(otherLb -> otherLb.existsAndNotEmpty("sku_code"))
                        .map(otherLb -> otherLb.getString("sku_code")).collect(Collectors.toSet());
                if (curSkuCodeSet.size() != otherSkuCodeSet.size()) {
                    DataRow curLb = otherLbList.get(0);
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1138",
                            curLb.getString("lb_code"), curLb.getString("sku_code")));
                }
                if (curSkuCodeSet.size() > 0 && otherSkuCodeSet.size() > 0
                        && !curSkuCodeSet.containsAll(otherSkuCodeSet)) {
                    DataRow curLb = otherLbList.get(0);
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1138",
                            curLb.getString("lb_code"), curLb.getString("sku_code")));
                }
            }

            // cur_lbs只保留当前工单的条码进行检数
            if (groupMap.containsKey(moCode)) {
                // The caller's cur_lbs table is cleared and refilled in place with only the
                // current mo_code's rows, then checked; is_exists records whether the current
                // mo_code had rows at all. Without such rows, the top-level context is not checked
                // here.
                List<DataRowImpl> curLbInfoList = groupMap.get(moCode);
                curLbDataTable.clear();
                curLbDataTable.addRows(curLbInfoList);
                mesWpContext.setString("is_cpx_pack", "y");
                mesLbScanCheckService.check(mesWpContext);
                mesWpContext.setString("is_exists", "y");
            } else {
                mesWpContext.setString("is_exists", "n");
            }

            // 其他工单的条码分别生成上下文并检数
            DataRow cpxDataRow = CaseSensitiveDataRowImpl.create();
            // Every other mo_code gets its own context, which copies the keys check needs, holds
            // that mo_code's rows as cur_lbs and gets a new table of the new_lbs rows. It is
            // checked before being stored under its mo_code.
            for (Map.Entry<String, List<DataRowImpl>> entry : groupMap.entrySet()) {
                if (moCode.equals(entry.getKey())) {
                    continue;
                }
                List<DataRowImpl> mesMoLbList = entry.getValue();

                DataTable otherCurLbDataTable = new DataTable();
                otherCurLbDataTable.addRows(mesMoLbList);

                DataRow otherMesWpContext = DataRowImpl.create();
                otherMesWpContext.setString("org_code", mesWpContext.getString("org_code"));
                otherMesWpContext.setString("mo_code", entry.getKey());
                otherMesWpContext.setObject("cur_lbs", otherCurLbDataTable);
                otherMesWpContext.setString("is_lbwp_by_grp", mesWpContext.getString("is_lbwp_by_grp"));
                if (mesWpContext.existsAndNotEmpty("pallet_code")) {
                    otherMesWpContext.setString("pallet_code", mesWpContext.getString("pallet_code"));
                }
                // 是否混箱
                otherMesWpContext.setString("is_cpx_pack", "y");
                otherMesWpContext.setInt("wp_type", mesWpContext.getInt("wp_type"));
                otherMesWpContext.setString("wp_code", mesWpContext.getString("wp_code"));
                if (mesWpContext.existsAndNotEmpty("wu_code")) {
                    otherMesWpContext.setString("wu_code", mesWpContext.getString("wu_code"));
                }
                if (mesWpContext.existsAndNotEmpty("dev_code")) {
                    otherMesWpContext.setString("dev_code", mesWpContext.getString("dev_code"));
                }
                if (mesWpContext.existsAndNotEmpty("new_lbs")) {
                    dataTable = mesWpContext.getObject("new_lbs", DataTable.class);
                    DataTable newLbDataTable = new DataTable();
                    newLbDataTable.addRows(dataTable.getRows());
                    otherMesWpContext.setObject("new_lbs", newLbDataTable);
                }

                mesLbScanCheckService.check(otherMesWpContext);

                cpxDataRow.setObject(entry.getKey(), otherMesWpContext);
            }

            // cpx_context is what submitLb, disSneakLbs and checkProductionConfirm later read.
            mesWpContext.setObject("cpx_context", cpxDataRow);
            return true;
        }

        return false;
    }

    /**
     * Throws unless the two bs_mo rows may share one pack. It checks, in turn, mo_type, prod_code,
     * routing (tp_code and the bs_mo_tpwp and bs_mo_tpstru rows), the other row's is_tf_lb at the
     * current wp_code, prod_sku_code, prod_lotno, and the process's new_lbtype_code, lb_stdqty and
     * label_temp_code. The first difference found decides the message.
     */
    private void checkMo(DataRow curBsMoDataRow, DataRow otherBsMoDataRow, DataRow curBsMoTpwpDataRow) {
        // 验证工单型态是否一致
        if (curBsMoDataRow.getInt("mo_type") != otherBsMoDataRow.getInt("mo_type")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0955", curBsMoDataRow.getString("mo_code"),
                    otherBsMoDataRow.getString("mo_code")));
        }
        // 验证品号是否一致
        if (!curBsMoDataRow.getString("prod_code").equals(otherBsMoDataRow.getString("prod_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0956", curBsMoDataRow.getString("mo_code"),
                    otherBsMoDataRow.getString("mo_code")));
        }
        // 验证工艺版本是否一致
        // 验证工艺组件版本是否一致
        boolean tpIsSame = true;
        // A different tp_code skips the structure queries and fails with mes.msg.0957.
        if (!curBsMoDataRow.getString("tp_code").equals(otherBsMoDataRow.getString("tp_code"))) {
            tpIsSame = false;
        }
        if (tpIsSame) {
            // Each bs_mo row's process and structure rows are read with its own org_code and
            // mo_code; only the counts and a few columns are compared below.
            String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n"
                    + " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code";
            DataTable srcMoTpwpDataTable = masterDaoHelper.select(sql, curBsMoDataRow);
            DataTable toMoTpwpDataTable = masterDaoHelper.select(sql, otherBsMoDataRow);
            sql = "select bs_mo_tpstru_id, org_code, mo_code, tp_code, tp_seq, wp_code, pre_tp_seq, pre_wp_code, is_pre_pass, pre_tp_clct_seq, pre_clct_wp_code, is_pre_clct_pass\n"
                    + " from bs_mo_tpstru where org_code =:org_code and mo_code =:mo_code order by tp_seq";
            DataTable srcMoTpstruDataTable = masterDaoHelper.select(sql, curBsMoDataRow);
            DataTable toMoTpstruDataTable = masterDaoHelper.select(sql, otherBsMoDataRow);
            // Different numbers of process rows or of structure rows already mean different
            // routings.
            if (tpIsSame && srcMoTpwpDataTable.size() != toMoTpwpDataTable.size()) {
                tpIsSame = false;
            }
            if (tpIsSame && srcMoTpstruDataTable.size() != toMoTpstruDataTable.size()) {
                tpIsSame = false;
            }
            // The flag starts at n and only the two comparisons below can set it to y. With no
            // structure rows on either side, the first process rows must share wp_code.
            String isTpWpEqual = "n";
            // 只有一个工序的情况
            if (tpIsSame && srcMoTpstruDataTable.size() == 0 && toMoTpstruDataTable.size() == 0) {
                String firstWpCode = srcMoTpwpDataTable.get(0).getString("wp_code");
                String toWpCode = toMoTpwpDataTable.get(0).getString("wp_code");
                if (firstWpCode.equals(toWpCode)) {
                    isTpWpEqual = "y";
                }
            }
            // Each source structure row needs a target row with the same tp_code, wp_code,
            // pre_wp_code and pre_clct_wp_code, and the first miss ends the loop with n. Because
            // the counts are already equal, the match is searched in one direction only.
            if (tpIsSame && !srcMoTpstruDataTable.isEmpty() && !toMoTpstruDataTable.isEmpty()) {
                for (int i = 0; i < srcMoTpstruDataTable.size(); ++i) {
                    DataRow src = srcMoTpstruDataTable.get(i);
                    boolean find = false;
                    for (int k = 0; k < toMoTpstruDataTable.size(); ++k) {
                        DataRow to = toMoTpstruDataTable.get(k);
                        if (src.getString("tp_code").equals(to.getString("tp_code"))
                                && src.getString("wp_code").equals(to.getString("wp_code"))
                                && src.getString("pre_wp_code").equals(to.getString("pre_wp_code"))
                                && src.getString("pre_clct_wp_code").equals(to.getString("pre_clct_wp_code"))) {
                            find = true;
                            break;
                        }
                    }
                    if (!find) {
                        isTpWpEqual = "n";
                        break;
                    }
                    isTpWpEqual = "y";
                }
            }
            if ("n".equals(isTpWpEqual)) {
                tpIsSame = false;
            }
        }
        if (!tpIsSame) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0957", curBsMoDataRow.getString("mo_code"),
                    otherBsMoDataRow.getString("mo_code")));
        }

        // 查询其他工单的当前工序
        DataRow dataRow2 = DataRowImpl.create();
        dataRow2.setString("org_code", otherBsMoDataRow.getString("org_code"));
        dataRow2.setString("mo_code", otherBsMoDataRow.getString("mo_code"));
        dataRow2.setString("wp_code", curBsMoTpwpDataRow.getString("wp_code"));
        // Looks up the other mo_code's process at the current wp_code; it must also produce rows
        // (is_tf_lb not n).
        DataRow otherBsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", dataRow2, 1L);
        // 其他工单的当前工序不产出条码
        if ("n".equals(otherBsMoTpwpDataRow.getString("is_tf_lb"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0957", curBsMoDataRow.getString("mo_code"),
                    otherBsMoDataRow.getString("mo_code")));
        }

        // 验证指定sku是否一致
        if ((curBsMoDataRow.existsAndIsEmpty("prod_sku_code")
                && otherBsMoDataRow.existsAndNotEmpty("prod_sku_code"))
                || (curBsMoDataRow.existsAndNotEmpty("prod_sku_code")
                && otherBsMoDataRow.existsAndIsEmpty("prod_sku_code"))
                || (curBsMoDataRow.existsAndNotEmpty("prod_sku_code")
                && otherBsMoDataRow.existsAndNotEmpty("prod_sku_code")
                && !curBsMoDataRow.getString("prod_sku_code")
                .equals(otherBsMoDataRow.getString("prod_sku_code")))) {
            // Thrown when one side holds an empty prod_sku_code and the other a non-empty one, or
            // when both are non-empty and differ; the prod_lotno check below follows the same
            // rule.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1133", curBsMoDataRow.getString("mo_code"),
                    otherBsMoDataRow.getString("mo_code")));
        }
        // 验证生产批次是否一致
        if ((curBsMoDataRow.existsAndIsEmpty("prod_lotno")
                && otherBsMoDataRow.existsAndNotEmpty("prod_lotno"))
                || (curBsMoDataRow.existsAndNotEmpty("prod_lotno") && otherBsMoDataRow.existsAndIsEmpty("prod_lotno"))
                || (curBsMoDataRow.existsAndNotEmpty("prod_lotno")
                && otherBsMoDataRow.existsAndNotEmpty("prod_lotno")
                && !curBsMoDataRow.getString("prod_lotno").equals(otherBsMoDataRow.getString("prod_lotno")))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1134", curBsMoDataRow.getString("mo_code"),
                    otherBsMoDataRow.getString("mo_code")));
        }
        // 验证条码类型是否一致
        if (!curBsMoTpwpDataRow.getString("new_lbtype_code")
                .equals(otherBsMoTpwpDataRow.getString("new_lbtype_code"))) {
            // The remaining checks compare the current process row with the other mo_code's
            // process row at the same wp_code.
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.1093", curBsMoTpwpDataRow.getString("mo_code"),
                            otherBsMoTpwpDataRow.getString("mo_code")));
        }
        // 验证条码数量标准是否一致
        if (NumberUtils.notEqual(curBsMoTpwpDataRow.getNumeric("lb_stdqty"),
                otherBsMoTpwpDataRow.getNumeric("lb_stdqty"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0958", curBsMoTpwpDataRow.getString("mo_code"),
                    otherBsMoTpwpDataRow.getString("mo_code")));
        }

        // 验证标签模板代码是否一致
        if (!curBsMoTpwpDataRow.getString("label_temp_code")
                .equals(otherBsMoTpwpDataRow.getString("label_temp_code"))) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.1068", curBsMoDataRow.getString("mo_code"),
                            otherBsMoTpwpDataRow.getString("mo_code")));
        }
    }

    /**
     * 条码检数：扫描箱/栈板检数
     * @param params 参数
     */
    private void checkLpnData(DataRow params) {
        // Looks up the lpn in bs_lpn_reg for the org_code with check type 545, limiting lpn_type
        // to the single value 2.
        DataRow in = new DataRowImpl();
        in.setString("model_code","bs_lpn_reg");
        in.setString("org_code",params.getString("org_code"));
        in.setString("lpn",params.getString("lpn"));
        in.setObject("_stat_values_in_lpn_type", Collections.singletonList(2));
        in.setLong("check_type",545L);
        checkHelper.checkData(in);
    }

    /**
     * 条码检数：扫描箱/栈板检数：参数检查
     * @param params 参数
     */
    private void checkLpnParams(DataRow params) {
        // org_code, lpn and prod_code must all be present.
        checkHelper.checkDataRow(params,new String[]{
                "org_code",
                "lpn",
                "prod_code",
        },3L);
    }

    /**
     * 条码检数：首扫参数验证：前端参数
     * @param params 参数
     */
    private void disHtml(DataRow params) {
        // 快速包装时，已包装数量达到外箱数量则提示
        if (checkPackingQty(params)) {
            return;
        }
        // 外箱首扫时外箱是否输入
        disHtmlOuterLbExists(params);
        // cal_res_type为2时，工作单元是否输入
        disHtmlWuExists(params);
        // 当前输入的标签是否已存在
        disHtmlLbExists(params);
        // 非首扫外箱时，条码是否输入
        disHtmlDataOuterLb(params);
        // 绑定栈板：栈板是否输入
        disHtmlDataPallet(params);
        // 条码校验
        disHtmlDataOuterLbCkLb(params);
        // 需要生产确认时直接返回
        if (checkProductionConfirm(params)) {
            return;
        }
        // 将混箱中其他工单的条码合并到cur_lbs
        disSneakLbs(params);
        // 是否结束本次包装（is_submit_lb）
        disHtmlIsSubmitLb(params);
        // 自动生成外箱条码
        disHtmlDataCreTrLb(params);
        // By this point, disHtml has run the box-full check, the required-input checks, the
        // existing-code check, the pallet check and checkLb, stopping early on production_confirm.
        // It has then merged the sub-context rows back, made the submit decision and possibly
        // generated an outer code. Only the string y submits.
        boolean flag1 = "y".equals(params.getString("is_submit_lb"));
        if (flag1) {
            // Forced to n before submission, as scanSubmit also does.
            params.setString("is_lbwp_by_grp", "n");
            checkPackPalletMtrl(params);
            // 提交
            submitLb(params);
        }
    }

    /**
     * 条码检数：首扫参数验证：快速包装时，已包装数量大于等于外箱数量，提示已经达到标准容量
     * @param params 参数
     * @return boolean true 是 否
     */
    private boolean checkPackingQty(DataRow params) {
        // Applies only to speed packing with a non-zero out_lb_qty: a packing_qty at or above it
        // throws mes.msg.2223, for example 24 packed against an out_lb_qty of 24. Every return
        // here is false.
        if (params.existsAndNotEmpty("is_speed_pack") &&
                "y".equals(params.getString("is_speed_pack"))) {
            // 外箱数量为0时不校验
            if (NumberUtils.equal(params.getNumeric("out_lb_qty"), BigDecimal.ZERO)) {
                return false;
            }
            if (NumberUtils.greaterEqual(params.getNumeric("packing_qty"),params.getNumeric("out_lb_qty"))) {
                String msg = messageHelper.getAsFormat("mes.msg.2223",NumberUtils.toStr(params.getNumeric("out_lb_qty")));
                throw new BusinessException(msg);
            }
            return false;
        }
        return false;
    }

    /**
     * 条码检数：首扫参数验证：生产确认
     * 当前上下文或混箱上下文中 production_confirm 为 y 时返回 true
     * @param params 参数
     * @return boolean true 是 否
     */
    private boolean checkProductionConfirm(DataRow params) {
        // True when the top-level context or any cpx_context entry has production_confirm y;
        // disHtml then stops before merging and submitting.
        if (params.existsAndNotEmpty("production_confirm") &&
                "y".equals(params.getString("production_confirm"))) {
            return true;
        }
        if (params.notExistsOrIsEmpty("cpx_context")) {
            return false;
        }
        // cpx_context is read as a map from each mo_code to that mo_code's context.
        Map<String, DataRow> cpxContext = params.getObject("cpx_context", Map.class);
        if (cpxContext.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, DataRow> entry : cpxContext.entrySet()) {
            DataRow value = entry.getValue();
            if (value.existsAndNotEmpty("production_confirm") &&
                    "y".equals(value.getString("production_confirm"))) {
                return true;
            }
        }
        return false;
    }


    /**
     * 条码检数：提交：is_check_lb 为 y 时，不允许扫描外箱
     * @param params 参数
     */
    private void disHtmlDataOutLbCkScanIn(DataRow params) {
        // Applies only with is_check_lb y; then any non-empty is_scan_out_lb value, not only y,
        // throws mes.msg.1761.
        boolean flag2 = (params.existsAndNotEmpty("is_check_lb")
                && "y".equals(params.getString("is_check_lb")));
        if (!flag2) {
            return;
        }

        if (params.existsAndNotEmpty("is_scan_out_lb")) {
            throw new BusinessException(messageHelper.get("mes.msg.1761"));
        }
    }

    /**
     * 条码校验：按组包装时，校验期间暂时清空 new_lbs，校验后再放回
     * @param params 参数
     */
    private void disHtmlDataOuterLbCkLb(DataRow params) {
        // For grouped packing, new_lbs is swapped for an empty table during checkLb, so neither
        // the first-scan-outer branch nor the new_lbs copy in mixedBags sees it; the original
        // table is put back afterwards. The restore is not in a finally block, so if checkLb
        // throws, params keeps the empty table.
        DataTable newLbs = null;
        if (params.existsAndNotEmpty("is_lbwp_by_grp")
                && "y".equals(params.getString("is_lbwp_by_grp"))
                && params.existsAndNotEmpty("new_lbs")) {
            newLbs = params.getObject("new_lbs", DataTable.class);

            // 设置为空，但是不去掉字段
            params.setObject("new_lbs", new DataTable());
        }

        if (params.getInt("data_trans_type") != 3) {
            checkLb(params);
        }
        if (null != newLbs) {
            params.setObject("new_lbs", newLbs);
        }
    }

    /**
     * 条码检数：首扫参数验证：将混箱中其他工单的条码合并到cur_lbs：快速包装时跳过
     * @param params 参数
     */
    private void disSneakLbs(DataRow params) {
        // Puts back into cur_lbs the rows that mixedBags moved into sub-contexts, skipping any
        // lb_code already present; speed packing keeps cur_lbs as it is.
        if (params.existsAndNotEmpty("is_speed_pack")
                && "y".equals(params.getString("is_speed_pack"))) {
            return;
        }
        if (params.notExistsOrIsEmpty("cur_lbs")) {
            return;
        }
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        if (params.notExistsOrIsEmpty("cpx_context")) {
            return;
        }
        Map<String, DataRow> cpxContext = params.getObject("cpx_context", Map.class);
        if (cpxContext.isEmpty()) {
            return;
        }
        DataTable mapCurLbs;
        for (Map.Entry<String, DataRow> entry : cpxContext.entrySet()) {
            DataRow value = entry.getValue();

            if (value.notExistsOrIsEmpty("cur_lbs")) {
                continue;
            }
            mapCurLbs = value.getObject("cur_lbs", DataTable.class);
            if (mapCurLbs.isEmpty()) {
                continue;
            }

            // 将mapCurLbs重新放到curLbs
            mapCurLbs.forEach(b -> {
                // Matching is by lb_code only; each code is added at most once because curLbs
                // grows as rows are added.
                List<DataRowImpl> list = curLbs.stream().filter(k -> k.getString("lb_code").equals(b.getString("lb_code")))
                        .collect(Collectors.toList());
                if (list.isEmpty()) {
                    curLbs.add(b);
                }
            });
        }
    }

    /**
     * 条码检数：首扫参数验证：外箱首扫且已输入工单、工序时，外箱必须输入
     * @param params 参数
     */
    private void disHtmlOuterLbExists(DataRow params) {
        // With first_scan_out y and both mo_code and wp_code given, new_lbs must be present.
        if (params.notExistsOrIsEmpty("first_scan_out")) {
            return;
        }
        if ("y".equals(params.getString("first_scan_out"))) {
            // 工单或工序未输入时不校验
            boolean flag1 = params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code");
            if (flag1) {
                return;
            }
            if (params.notExistsOrIsEmpty("new_lbs")) {
                String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",
                        messageHelper.get("bs.msg.2539"));
                throw new BusinessException(errorMessage);
            }
        }
    }

    /**
     * 条码检数：首扫参数验证：cal_res_type为2时，工作单元必须输入
     * @param params 参数
     */
    private void disHtmlWuExists(DataRow params) {
        // Only cal_res_type 2 requires wu_code; any other value, or a missing one, passes.
        if (params.notExistsOrIsEmpty("cal_res_type")) {
            return;
        }
        if (2 == params.getInt("cal_res_type")) {
            if (params.notExistsOrIsEmpty("wu_code")) {
                String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",
                        messageHelper.getColumn("wu_code"));
                throw new BusinessException(errorMessage);
            }
        }
    }

    /**
     * 条码检数：首扫参数验证：是否在系统中已存在当前输入的标签
     * @param params 参数
     */
    private void disHtmlLbExists(DataRow params) {
        // Runs before checkLb in disHtml, so it only sees an is_exists value the caller sent; y is
        // rejected with mes.msg.1708 naming curr_lb.
        if (params.notExistsOrIsEmpty("is_exists")) {
            return;
        }
        // 条码已存在
        if ("y".equals(params.getString("is_exists"))) {
            DataRow temp = new DataRowImpl();
            temp.setObject("lb_code", params.getObject("curr_lb"));
            String msg = messageHelper.getAsFormat("mes.msg.1708", checkHelper.getColumnNameAndValue(temp, "lb_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * 条码检数：首扫参数验证：绑定栈板：栈板是否输入
     * @param params 参数
     */
    private void disHtmlDataPallet(DataRow params) {
        // 选择了绑定栈板时，栈板必须输入
        if (params.existsAndNotEmpty("pallet_bind") && "y".equals(params.getString("pallet_bind"))) {
            // A bound pallet needs pallet_code, and a pallet_code key that is present but empty is
            // rejected in every case; the pallet and material check then follows.
            if (params.notExistsOrIsEmpty("pallet_code")) {
                // 栈板编码不能为空
                String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",
                        messageHelper.getColumn("pallet_code"));
                throw new BusinessException(errorMessage);
            }
        }
        // 传递了pallet_code但为空
        if (params.existsAndIsEmpty("pallet_code")) {
            // 栈板编码不能为空
            String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",
                    messageHelper.getColumn("pallet_code"));
            throw new BusinessException(errorMessage);
        }

        checkPackPalletMtrl(params);
    }

    /**
     * 校验栈板与外箱、品号的关系
     * @param params 参数
     */
    private void checkPackPalletMtrl(DataRow params) {
        // Needs pallet_code and a first new_lbs row. The material is prod_code, or, when prod_code
        // is missing, the bs_mo prod_code found by org_code and mo_code; that lookup runs before
        // the new_lbs test.
        if (params.notExistsOrIsEmpty("pallet_code")) {
            return;
        }
        DataRow temp = new DataRowImpl();
        if (params.notExistsOrIsEmpty("prod_code")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1L);
            DataRow moHd = checkHelper.checkData(in);
            temp.setObject("mtrl_code", moHd.getObject("prod_code"));
        } else {
            temp.setObject("mtrl_code", params.getObject("prod_code"));
        }

        if (params.notExistsOrIsEmpty("new_lbs")) {
            return;
        }

        DataTable newLbs = params.getObject("new_lbs", DataTable.class);
        if (newLbs.isEmpty()) {
            return;
        }
        String newLbCode = newLbs.get(0).getString("lb_code");
        temp.setObject("ext_lpn", params.getObject("pallet_code"));
        temp.setObject("seq_lpn", newLbCode);
        // Checks the pallet as ext_lpn together with the first outer code as seq_lpn and the
        // resolved material.
        bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);
    }

    /**
     * 条码检数：首扫参数验证：是否结束本次包装（is_submit_lb）：包装数量 ≥ 标准数
     * @param params 参数
     */
    private void disHtmlIsSubmitLb(DataRow params) {
        // 快速包装时跳过
        if (params.existsAndNotEmpty("is_speed_pack")
                && "y".equals(params.getString("is_speed_pack"))) {
            return;
        }
        // disHtmlIsSubmitLb sets is_submit_lb to y when the packed quantity reaches a positive
        // lb_stdqty, and throws when it exceeds it; speed packing and a missing wp_info or cur_lbs
        // skip it.
        if (params.notExistsOrIsEmpty("wp_info") || params.notExistsOrIsEmpty("cur_lbs")) {
            return;
        }
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        BigDecimal lbStdqty = wpInfo.getNumeric("lb_stdqty");
        // 当前总数
        BigDecimal packingQty = BigDecimal.ZERO;
        // 不按组包装
        if ("n".equals(params.getString("is_lbwp_by_grp"))) {
            // For ungrouped packing, the quantity is the sum of cur_lbs, and old_lbs is then
            // refreshed from cur_lbs.
            for (int i = 0; i < curLbs.size(); i++) {
                packingQty = NumberUtils.add(packingQty, curLbs.get(i).getNumeric("lb_qty"));
            }
            setOldLbsCopyCurLbs(params);
        }

        // Reset so the over-limit message names a group only when addPackGrpQty counted one. For
        // grouped packing the loop above has not run, so the total becomes the sum of old_lbs
        // after the scanned code's group is added.
        params.setObject("is_grp_other_lbs_temp_qty", "n");
        // 按组包装时累加组内条码数量
        packingQty = addPackGrpQty(params, packingQty);

        // Example: lb_stdqty 10 with 10 packed gives y, while an lb_stdqty of 0 never gives y.
        if (NumberUtils.greaterEqual(packingQty, lbStdqty) && NumberUtils.greater(lbStdqty, BigDecimal.ZERO)) {
            // 达到标准容量，结束本次包装
            params.setString("is_submit_lb", "y");

            if ("y".equals(params.getString("is_lbwp_by_grp"))) {
                // For grouped packing, the rows to submit are the accumulated old_lbs.
                params.setObject("cur_lbs", params.getObject("old_lbs"));
            }

            curLbs = params.getObject("cur_lbs", DataTable.class);
            // old_lbwp_pbdate为空时填充服务器时间
            curLbs.forEach(b -> {
                // Rows without old_lbwp_pbdate get the server time, with one query per such row.
                if (b.notExistsOrIsEmpty("old_lbwp_pbdate")) {
                    b.setObject("old_lbwp_pbdate", masterDaoHelper.getServerDateTime());
                }
            });
        } else {
            params.setString("is_submit_lb", "n");
        }

        // 超过标准数量时提示
        if (NumberUtils.greater(packingQty,lbStdqty)) {
            // Example: 12 packed against 10 throws. The message names the group and its quantity
            // when a group was counted, and otherwise curr_lb and its own lb_qty.
            if ("y".equals(params.getString("is_grp_other_lbs_temp_qty"))) {
                String msg = messageHelper.getAsFormat("bs.msg.2537",
                        messageHelper.getColumn("lb_grp"),
                        params.getString("grp_other_lbs_temp_code"),
                        params.getNumeric("grp_other_lbs_temp_qty"),
                        messageHelper.get("bs.msg.2535"),
                        messageHelper.get("bs.msg.2536"));
                throw new BusinessException(msg);
            } else {
                String currLb = params.getString("curr_lb");
                // Requires the curr_lb row to be in curLbs, which for grouped packing is now
                // old_lbs.
                List<DataRowImpl> list = curLbs.stream().filter(b -> currLb.equals(b.getString("lb_code"))).collect(Collectors.toList());
                String msg = messageHelper.getAsFormat("bs.msg.2537",
                        messageHelper.getColumn("lb_code"),
                        params.getString("curr_lb"),
                        list.get(0).getNumeric("lb_qty"),
                        messageHelper.get("bs.msg.2535"),
                        messageHelper.get("bs.msg.2536"));
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 条码检数：首扫参数验证：是否结束本次包装（is_submit_lb）：组合数量
     * @param params 参数
     * @param packingQty 总包装数量
     * @return BigDecimal 新总数量
     */
    private BigDecimal addPackGrpQty(DataRow params, BigDecimal packingQty) {
        // Used for grouped packing only. It finds the cur_lbs row for curr_lb, or the row whose
        // grp_other_lbs contains it, and adds that row and its siblings to old_lbs once each by
        // lb_code. It returns packingQty plus the sum of all old_lbs quantities.
        if ("n".equals(params.getString("is_lbwp_by_grp"))) {
            return packingQty;
        }
        if (params.notExistsOrIsEmpty("cur_lbs")) {
            return packingQty;
        }
        String currLb = params.getString("curr_lb");
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        DataTable oldLbs = params.getObject("old_lbs", DataTable.class);
        // 计算出来的临时数量
        BigDecimal tempQty = BigDecimal.ZERO;
        List<DataRowImpl> list = curLbs.stream().filter(b -> currLb.equals(b.getString("lb_code"))).collect(Collectors.toList());
        // curr_lb is not itself a cur_lbs row, so it is searched for among each row's group
        // siblings.
        if (list.isEmpty()) {
            // 当前条码不在cur_lbs中时，从各条码的同组条码中查找
            for (DataRowImpl b : curLbs.getRows()) {
                List<DataRow> grpOtherLbs = b.getObject("grp_other_lbs", List.class);
                if (grpOtherLbs.isEmpty()) {
                    continue;
                }
                List<DataRow> tempOthers = grpOtherLbs.stream()
                        .filter(k -> currLb.equals(k.getString("lb_code"))).collect(Collectors.toList());
                if (tempOthers.isEmpty()) {
                    continue;
                }

                // tempQty is the owning row's quantity plus all sibling quantities and is stored
                // for the over-limit message; for example, an owner of 5 with siblings of 3 and 2
                // gives 10. The group code is taken from the first sibling.
                tempQty = NumberUtils.add(tempQty, b.getNumeric("lb_qty"));
                for (DataRow grpOtherLb : grpOtherLbs) {
                    params.setObject("is_grp_other_lbs_temp_qty", "y");
                    // 记录组号
                    params.setObject("grp_other_lbs_temp_code", grpOtherLbs.get(0).getString("lb_grp"));
                    tempQty = NumberUtils.add(tempQty, grpOtherLb.getNumeric("lb_qty"));

                    // old_lbs中不存在时加入
                    List<DataRowImpl> list1 = oldLbs.stream()
                            .filter(k -> grpOtherLb.getString("lb_code").equals(k.getString("lb_code")))
                            .collect(Collectors.toList());
                    if (list1.isEmpty()) {
                        oldLbs.add((DataRowImpl) grpOtherLb);
                    }
                }
            }
        } else {
            for (DataRowImpl b : curLbs.getRows()) {
                if (currLb.equals(b.getString("lb_code"))) {
                    // old_lbs中不存在时加入
                    List<DataRowImpl> list2 = oldLbs.stream()
                            .filter(k -> currLb.equals(k.getString("lb_code")))
                            .collect(Collectors.toList());
                    if (list2.isEmpty()) {
                        oldLbs.add(b);
                    }
                    if (!b.existsAndNotEmpty("grp_other_lbs")) {
                        continue;
                    }
                    // 同组的其他条码
                    List<DataRowImpl> grpOtherLbs = b.getObject("grp_other_lbs", List.class);
                    if (grpOtherLbs.isEmpty()) {
                        continue;
                    }

                    tempQty = NumberUtils.add(tempQty, b.getNumeric("lb_qty"));
                    for (DataRowImpl grpOtherLb : grpOtherLbs) {
                        params.setObject("is_grp_other_lbs_temp_qty", "y");
                        // 记录组号
                        params.setObject("grp_other_lbs_temp_code", grpOtherLbs.get(0).getString("lb_grp"));
                        tempQty = NumberUtils.add(tempQty, grpOtherLb.getNumeric("lb_qty"));
                        // old_lbs中不存在时加入
                        List<DataRowImpl> list1 = oldLbs.stream()
                                .filter(k -> grpOtherLb.getString("lb_code").equals(k.getString("lb_code")))
                                .collect(Collectors.toList());
                        if (list1.isEmpty()) {
                            oldLbs.add(grpOtherLb);
                        }
                    }
                }
            }
        }

        params.setObject("grp_other_lbs_temp_qty", tempQty);

        // old_lbs rows are refreshed from cur_lbs before they are summed.
        setOldLbsCopyCurLbs(params);

        // 累加old_lbs中的条码数量
        for (DataRow grpOtherLb : oldLbs.getRows()) {
            packingQty = NumberUtils.add(packingQty, grpOtherLb.getNumeric("lb_qty"));
        }
        return packingQty;
    }

    /**
     * 条码检数：首扫参数验证：是否结束本次包装（is_submit_lb）：用cur_lbs的数据更新old_lbs
     * @param params 参数
     */
    private void setOldLbsCopyCurLbs(DataRow params) {
        // Both cur_lbs and old_lbs must be non-empty. Each old_lbs row then takes the columns of
        // the cur_lbs row with the same lb_code, or else those of the first matching group
        // sibling.
        if (params.notExistsOrIsEmpty("cur_lbs") || params.notExistsOrIsEmpty("old_lbs")) {
            return;
        }
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        DataTable oldLbs = params.getObject("old_lbs", DataTable.class);

        if (params.notExistsOrIsEmpty("old_lbs")) {
            if ("n".equals(params.getString("is_lbwp_by_grp"))) {
                // 将cur_lbs拷贝给old_lbs
                oldLbs.addRows(curLbs.getRows());
            } else {
                curLbs.forEach(b -> {
                    oldLbs.add(b);
                    List<DataRowImpl> grpOtherLbs = b.getObject("grp_other_lbs", List.class);
                    if (grpOtherLbs.isEmpty()) {
                        return;
                    }
                    for (DataRowImpl grpOtherLb : grpOtherLbs) {
                        oldLbs.add(grpOtherLb);
                    }
                });
            }
        } else {
            // old_lbs中的条码在cur_lbs或其同组条码中找到时，用找到的数据更新
            AtomicBoolean flag = new AtomicBoolean(false);
            // The AtomicBoolean lets the lambdas share a flag. It is reset for each old_lbs row,
            // and once it is set the remaining cur_lbs rows are skipped, because return only ends
            // the current lambda call.
            oldLbs.forEach(b -> {
                flag.set(false);
                List<DataRowImpl> list = curLbs.stream().filter(k -> b.getString("lb_code").equals(k.getString("lb_code")))
                        .collect(Collectors.toList());
                if (list.isEmpty()) {
                    curLbs.forEach(l -> {
                        if (flag.get()) {
                            return;
                        }
                        if (! l.existsAndNotEmpty("grp_other_lbs")) {
                            return;
                        }
                        // 同组的其他条码
                        List<DataRow> grpOtherLbs = l.getObject("grp_other_lbs", List.class);
                        if (grpOtherLbs.isEmpty()) {
                            return;
                        }
                        List<DataRow> list2 = grpOtherLbs.stream()
                                .filter(k -> b.getString("lb_code").equals(k.getString("lb_code")))
                                .collect(Collectors.toList());
                        if (list2.isEmpty()) {
                            return;
                        }
                        // addAll copies the found sibling's columns onto the old_lbs row.
                        b.addAll(list2.get(0));
                        // 已找到，跳过剩余条码
                        flag.set(true);
                    });
                } else {
                    // 在cur_lbs中找到
                    b.addAll(list.get(0));
                    flag.set(true);
                }
            });
        }
    }

    /**
     * 条码检数：首扫参数验证：自动生成外箱条码（is_auto_generate_lb）
     * @param params 参数
     */
    private void disHtmlDataCreTrLb(DataRow params) {
        // is_submit_lb is defaulted to Boolean false when it is absent.
        if (params.notExistsOrIsEmpty("is_submit_lb")) {
            params.setObject("is_submit_lb", false);
        }

        if (params.notExistsOrIsEmpty("is_auto_generate_lb")) {
            return;
        }
        // Without automatic generation, a pack that has no outer code is not submitted.
        if ("n".equals(params.getString("is_auto_generate_lb"))) {
            if (params.notExistsOrIsEmpty("new_lbs") && params.existsAndNotEmpty("is_submit_lb")) {
                // 不自动生成且未输入外箱时，不结束包装
                params.setObject("is_submit_lb", "n");
            }
            return ;
        }
        // A code is generated only when disHtmlIsSubmitLb has decided to submit.
        boolean flag1 = "y".equals(params.getString("is_submit_lb"));
        if (!flag1) {
            return;
        }
        if (params.notExistsOrIsEmpty("wp_info")) {
            return;
        }
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        BigDecimal lbStdqty = wpInfo.getNumeric("lb_stdqty");
        // 标签类型
        String newLbtypeCode = wpInfo.getString("new_lbtype_code");

        // Builds a request for one generated code (trans_total 1) with the process's lb_stdqty and
        // new_lbtype_code, diy_type 2 and no quantity check; prod_lotno is passed when given.
        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code", "mo_code");
        // 只需要产生一个外箱
        temp.setObject("trans_total", 1);
        temp.setObject("wp_code", params.getString("wp_code"));
        temp.setObject("lb_stdqty", lbStdqty);
        temp.setObject("lbtype_code", newLbtypeCode);
        temp.setObject("diy_type", 2);
        temp.setObject("is_check_qty", "n");
        if (params.existsAndNotEmpty("prod_lotno")) {
            // 批号
            temp.setObject("prod_lotno", params.getObject("prod_lotno"));
        }
        // A blank label type throws bs.msg.3152 with mo_code and wp_code before lbCreate is
        // called.
        if (StringUtils.isBlank(newLbtypeCode)) {
            // 工单[{0}],工序[{1}]未定义标签类型代码
            String msg = messageHelper.getAsFormat("bs.msg.3152", temp.getString("mo_code"), temp.getString("wp_code"));
            throw new BusinessException(msg);
        }

        DataRow result = mesAccWpScanService.lbCreate(temp);
        List<String> newTfLbs = (List<String>) result.getObject("new_tf_lbs", List.class);

        // new_lbs is replaced by a one-row table holding the first code in new_tf_lbs.
        DataTable newLbs = new DataTable();
        DataRowImpl newlb = new DataRowImpl();
        newLbs.add(newlb);
        newlb.setObject("lb_code", newTfLbs.get(0));
        params.setObject("new_lbs", newLbs);
    }

    /**
     * 条码检数：首扫参数验证：非首扫外箱时，条码必须输入
     * @param params 参数
     */
    private void disHtmlDataOuterLb(DataRow params) {
        // first_scan_out n requires cur_lbs.
        if (params.notExistsOrIsEmpty("first_scan_out")) {
            return;
        }
        if ("n".equals(params.getString("first_scan_out"))) {
            if (params.notExistsOrIsEmpty("cur_lbs")) {
                String msg = messageHelper.getAsFormat("common.detail.not.empty",
                        messageHelper.get("bs.msg.2535"));
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 条码检数首扫验证参数验证
     * @param params 参数
     */
    private void scanLbParams(DataRow params) {
        // org_code, first_scan_out and cur_lbs are required; wp_code is also required when
        // is_wp_need is y, and mo_code for type 3.
        checkHelper.checkParams(params, new String[]{
                "org_code",
                "first_scan_out",
                "cur_lbs",
        }, 3L);
        if (params.existsAndNotEmpty("is_wp_need")
                && "y".equals(params.getString("is_wp_need"))) {
            if (params.notExistsOrIsEmpty("wp_code")) {
                throw new BusinessException(
                        messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("wp_code")));
            }
        }
        if (params.getInt("data_trans_type") == 3) {
            if (params.notExistsOrIsEmpty("mo_code")) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
                        messageHelper.getColumn("mo_code")));
            }
        }
    }

    /**
     * 条码检数提交验证：创建外箱
     * @param params 参数
     */
    private void disSubmitHtmlCreLb(DataRow params) {
        // Performs the same creation as disHtmlDataCreTrLb, but it is not gated on is_submit_lb
        // and takes lb_stdqty and new_lbtype_code from params. When auto-generation is off, it
        // requires new_lbs instead.
        if (params.notExistsOrIsEmpty("is_auto_generate_lb")) {
            return;
        }
        if ("n".equals(params.getString("is_auto_generate_lb"))) {
            // 记录必须存在
            if (params.notExistsOrIsEmpty("new_lbs")) {
                String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",
                        messageHelper.get("bs.msg.2539"));
                throw new BusinessException(errorMessage);
            }
            return;
        }

        BigDecimal lbStdqty = params.getNumeric("lb_stdqty");
        // 标签类型
        String newLbtypeCode = params.getString("new_lbtype_code");

        // 未传入标签类型且data_trans_type为3时，从工单工序取
        if (StringUtils.isBlank(newLbtypeCode)
                && params.getInt("data_trans_type") == 3) {
            // For type 3 without a label type, both values come from the bs_mo_tpwp_mes row for
            // the params' keys; only new_lbtype_code is written back to params.
            DataRow bsMoTpwp = checkHelper.checkData("bs_mo_tpwp_mes", params, 1L);
            if (bsMoTpwp.existsAndIsEmpty("new_lbtype_code")) {
                // 标签类型代码未定义
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
                        messageHelper.getColumn("new_lbtype_code")));
            }
            newLbtypeCode = bsMoTpwp.getString("new_lbtype_code");
            lbStdqty = bsMoTpwp.getNumeric("lb_stdqty");
            params.setString("new_lbtype_code", newLbtypeCode);
        }

        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code", "mo_code", "wp_code");
        // 只需要产生一个外箱
        temp.setObject("trans_total", 1);
        temp.setObject("lb_stdqty", lbStdqty);
        temp.setObject("lbtype_code", newLbtypeCode);
        temp.setObject("diy_type", 2);
        temp.setObject("is_check_qty", "n");
        if (params.existsAndNotEmpty("prod_lotno")) {
            // 批号
            temp.setObject("prod_lotno", params.getObject("prod_lotno"));
        }
        if (StringUtils.isBlank(newLbtypeCode)) {
            // 工单[{0}],工序[{1}]未定义标签类型代码
            String msg = messageHelper.getAsFormat("bs.msg.3152", temp.getString("mo_code"), temp.getString("wp_code"));
            throw new BusinessException(msg);
        }

        DataRow result = mesAccWpScanService.lbCreate(temp);
        List<String> newTfLbs = (List<String>) result.getObject("new_tf_lbs", List.class);

        DataTable newLbs = new DataTable();
        DataRowImpl newlb = new DataRowImpl();
        newLbs.add(newlb);
        newlb.setObject("lb_code", newTfLbs.get(0));
        params.setObject("new_lbs", newLbs);
    }

    /**
     * 条码检数：提交：查询 返回前端的数据
     * @param params 参数
     */
    private void queryNewTrLbData(DataRow params) {
        // Lists rows of the mo_code at the given wp_code (matched through mo_tpwp_id) that have
        // is_tf_lb n and a positive lb_qty, most recently updated first. The filter on b.wp_code
        // drops rows without a matching bs_mo_tpwp, and the op_* aliases are the columns that
        // disOldLbsHtml keeps.
        String sql = "select a.*,iu.user_name print_by,a.print_times print_cn,\n"
                + "a.updated_by op_user_code,a.updated_date op_date,vi_updated_name.updated_name op_user_name \n"
                + "from mes_mo_lb a\n"
                + "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
                + "and a.mo_tpwp_id = b.mo_tpwp_id \n"
                + "left join ims_user iu on a.print_user =iu.user_code\n"
                + "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n"
                + "left join bs_mo mo on mo.org_code = a.org_code and mo.mo_code = a.mo_code \n"
                + "left join vi_bs_prod vbp on vbp.org_code = a.org_code and vbp.prod_code = mo.prod_code\n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and a.is_tf_lb = 'n' \n"
                + "and a.lb_qty >0 and b.wp_code =:wp_code order by a.updated_date desc";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code", "mo_code", "wp_code");
        DataTable dts = masterDaoHelper.select(sql, temp);
        params.setObject("result", dts);
    }

    /**
     * 查询已扫描条码：参数检查
     * @param params 参数
     */
    private void checkNewTrLbParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{
                "org_code", "mo_code", "wp_code",
        }, 3L);
    }

    /**
     * 取所选条码对应工单工序的标签模板代码
     *
     * @return label_temp_code
     */
    private String getTrLabelCode(DataRow params) {
        // Returns the label_temp_code of the lbcre_type 1 process that the first selected row
        // belongs to, matched by mo_tpwp_id; every failure throws mes.msg.0385 with that row's
        // lb_code.
        DataTable srcDts = params.getObject("select_data", DataTable.class);
        String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n"
                + " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and lbcre_type = 1";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code", "mo_code");
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            // 条码[{0}]找不到对应工单工序
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0)
                    .getObject("lb_code")));
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "mes_mo_lb");
        in.addAll(params, "org_code", "mo_code");
        in.setObject("lb_code", srcDts.get(0).getObject("lb_code"));
        in.setLong("check_type", 1L);
        // The mes_mo_lb row is found by org_code, mo_code and the first selected lb_code.
        DataRow dataRow = checkHelper.checkData(in);
        if (dataRow.existsAndIsEmpty("mo_tpwp_id")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0)
                    .getObject("lb_code")));
        }
        List<DataRowImpl> ids = dts.stream().filter(b -> dataRow.getString("mo_tpwp_id").equals(b.getString("mo_tpwp_id")))
                .collect(Collectors.toList());
        if (ids.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0)
                    .getObject("lb_code")));
        }
        if (ids.get(0).existsAndIsEmpty("label_temp_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0)
                    .getObject("lb_code")));
        }
        return ids.get(0).getString("label_temp_code");
    }

    /**
     * 绑定栈板
     * @param params 参数
     * @return 返回数据
     */
    private DataRow disPallet(DataRow params) {
        // 绑定数据
        DataTable tables = params.getObject("palls",DataTable.class);
        // Each palls row is checked and saved on its own; a failure is logged and counted without
        // stopping the remaining rows.
        int success = 0;
        int unSuccess = 0;
        DataRow result = new DataRowImpl();
        result.setObject("result", "ok");
        result.setInt("total", tables.size());
        DataRow par = new DataRowImpl();
        par.setObject("user_code", requestHelper.getUser().getUserCode());
        // org_code for this row comes from the logged-in user, not from params.
        par.setObject("org_code", requestHelper.getUser().getOrgCode());
        par.setDate("user_date", masterDaoHelper.getServerDateTime());
        StringBuilder errMsg = new StringBuilder();
        for (int i = 0; i < tables.size(); i++) {
            DataRow currRow = tables.get(i);
            try {
                if (currRow.notExistsOrIsEmpty("pallet_code")) {
                    // 条码[{0}]的栈板代码不能为空
                    String columnNameAndValue = checkHelper.getColumnNameAndValue(currRow, "lb_code");
                    String msg = messageHelper.getAsFormat("mes.msg.0952",
                            columnNameAndValue, messageHelper.getColumn("pallet_code"));
                    throw new BusinessException(msg);
                }
                // 校验栈板能否绑定
                mesWpScanCommonService.checkPackPallet(currRow);
                // 绑定栈板
                mesWpScanCommonService.savePackPallet(currRow);
                success += 1;
            } catch (Exception e) {
                logger.error(e.getMessage(),e);
                unSuccess += 1;
                // Only the first three error messages go into the summary; for example, 10 rows
                // with 4 failures report three messages.
                if (unSuccess <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
            }
        }
        String message = "";
        // The message key depends on whether any row failed, and the error version appends the
        // collected messages.
        if (unSuccess == 0) {
            // 批量处理[{0}]行数据,成功:{1};失败:{2}
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",tables.size(),success,unSuccess);
        } else {
            //批量处理[{0}]行数据时,成功:{1};失败:{2},部分错误信息:
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    tables.size(),success,unSuccess) + "\n" + errMsg;
        }
        result.setObject("result_message",message);

        result.setInt("total_count", tables.size());
        result.setInt("total_success_count", success);
        result.setInt("total_error_count", unSuccess);
        return result;
    }

    /**
     * 栈板绑定参数验证
     * @param params 参数
     */
    private void checkPallet(DataRow params) {
        // org_code and palls must be present before any pallet row is processed.
        checkHelper.checkParams(params, new String[] {
                "org_code",
                "palls"
        }, 3L);
    }
}
