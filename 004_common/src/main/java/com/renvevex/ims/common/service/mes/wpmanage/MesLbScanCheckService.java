/*
 * Checks a production scan before any work is reported. It resolves the order (MO), the scanned
 * lots, the route steps and the target step into one shared context DataRow, and throws
 * BusinessException with a message key at the first rule that fails. check() is the entry point:
 * it fills defaults, hands rework lots to MesLbScanRpCheckService, then runs mesLbCodeInfo,
 * checkMoWp and a chain of further checks, many of them delegated to MasLbScanCheckService. Every
 * method reads and writes keys of the same mesWpContext, so call order matters. mesLbCodeInfo must
 * leave mo_info, cur_lbs, lb_info, mo_tpwps and mo_tpstrus before checkMoWp or wpTimeControll read
 * them. The ...ForWpcl wrappers convert DataTable values to Lists before one check and back
 * afterwards.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCheckService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcCommonService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <h3>批次扫描校验</h3>
 * MES生产扫描的批次、工单、工序检查，重工批次交由MesLbScanRpCheckService检查
 */
@Service
public class MesLbScanCheckService extends BaseService {

    /**
     * Takes over the whole context when the first scanned lot has a row in mes_mo_lb_rp. check()
     * then returns that service's result and runs none of the checks below.
     */
    @Autowired // 重工扫描类
    private MesLbScanRpCheckService mesLbScanRpCheckService;
    /**
     * Most route lookups and many checks here are one-line delegations to this service. It reads
     * and writes the same context keys as this class, so its checks depend on the values prepared
     * here.
     */
    @Autowired // 与装配扫描相同的检查由它完成
    private MasLbScanCheckService masLbScanCheckService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsRcService bsRcService;
    // 生产批次管理服务
    @Autowired
    private MesMoLbService mesMoLbService;
    /** 阶段参数 */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Turns coded values such as mo_stat, mo_type and wp_stat into display names, which are placed
     * into error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Hooks called by check(): checkBefore before any default is filled, and checkAfter only after
     * every check has passed. Both run through checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;
    /**
     * Used by moWpProductionCheck for the step-level material issue check and output check when
     * the order's cal_res_type is 2.
     */
    @Autowired
    private MesWpInvestService mesWpInvestService;
    /**
     * Used by moWpProductionCheck for the order-level BOM check when cal_res_type is 1 and
     * include_pos is 1.
     */
    @Autowired
    private MesInvestService mesInvestService;
    /**
     * Used by moWpProductionCheck for the order-level BOM check when cal_res_type is 1 and
     * include_pos is 0.
     */
    @Autowired
    private MesInvestNoMtrlLocService mesInvestNoMtrlLocService;
    @Autowired
    private QcCommonService qcCommonService;

    /**
     * MES生产扫描
     *
     * @param mesWpContext
     *            必填: <br>
     *            org_code, cur_lbs(lb_code) <br>
     * @return mesWpContext
     */
    public DataRow check(final DataRow mesWpContext) {
        // Fails at once when org_code or cur_lbs is missing, using checkHelper's flag value 0x3.
        // Nothing in the context has been changed at this point.
        checkHelper.checkParams(mesWpContext, new String[] { "org_code", "cur_lbs" }, 0x3l);
        // The before-hook sees the context exactly as the caller sent it, before any of the
        // defaults below are written.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.checkBefore(mesWpContext));

        /* 验证参数1：传入的参数是为了容错下列几个默认值 */
        if (mesWpContext.notExistsOrIsEmpty("wp_rs"))
            mesWpContext.setInt("wp_rs", 1);
        // final_rs defaults to wp_rs, and wp_rs has just defaulted to 1. A bare call therefore
        // runs with wp_rs 1 and final_rs 1, and these two defaults must stay in this order.
        if (mesWpContext.notExistsOrIsEmpty("final_rs"))
            mesWpContext.setInt("final_rs", mesWpContext.getInt("wp_rs"));
        // dev_code, wu_code, et_side and track_num are added only when the key is absent. An
        // explicit empty value from the caller is kept, unlike wp_rs and final_rs, which are also
        // replaced when empty.
        if (mesWpContext.notExists("dev_code"))
            mesWpContext.setString("dev_code", null); // 设备
        if (mesWpContext.notExists("wu_code"))
            mesWpContext.setString("wu_code", null); // 制造流程
        if (mesWpContext.notExists("et_side"))
            mesWpContext.setInt("et_side", 0); // 板面
        if (mesWpContext.notExists("track_num"))
            mesWpContext.setInt("track_num", 0); // 轨道

        // is_check_wu becomes "y" only when the caller supplied both mo_code and wp_code, and "n"
        // in every other case.
        if ((!mesWpContext.notExistsOrIsEmpty("mo_code")) && (!mesWpContext.notExistsOrIsEmpty("wp_code"))) {
            mesWpContext.setString("is_check_wu", "y");
        } else {
            mesWpContext.setString("is_check_wu", "n");
        }

        /* 验证2：检验工序扫描样件时，返回样件 */
        if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 2
                && null != this.checkSampleQC(mesWpContext)) {
            // A lot found in mes_sample at a wp_type 2 step returns here with mes_sample in the
            // context. No rework, lot, route, time, lock or first-piece check runs for it. A null
            // result (not a sample) continues normally, but checkSampleQC may still throw through
            // checkProdSample.
            return mesWpContext;
        }

        /* 验证3：是否重工批次 */
        DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
        // The parameter row holds org_code plus every column of the first scanned lot. The rework
        // lookup therefore uses only cur_lbs row 0; other scanned lots are not tested for rework
        // here.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.addAll(curLbs.get(0));
        // Default rework query: organisation and lot code only. Without mo_code, a rework row of
        // any order matches.
        String sql = "select global_id, org_code, mo_code, lb_code, lb_tpwp_id, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_lb_tpwp_id, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, lbwp_id, bat_lbwp_id, is_wp_cmp, is_sdcl, sd_cl_user, remark\n"
                + " from mes_mo_lb_rp\n" + " where org_code =:org_code and lb_code =:lb_code";
        // With mo_code given and no preloaded mo_info, the order is loaded and cached once here.
        // getMoInfo may throw for a blocked order, or may mark production_confirm on the returned
        // row.
        if (mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.notExistsOrIsEmpty("mo_info")) {
            dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
            /* 验证4：MO状态 */
            DataRow moInfo = getMoInfo(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"));
            // The cached order fields let later steps read prod_code, phase_code and pl_code from
            // the context without reloading the order.
            mesWpContext.setObject("mo_info", moInfo);
            mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
            mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
            mesWpContext.setString("prod_name", moInfo.getString("prod_name"));
            mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
            mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
            // before_date and after_date bound the created_date search window: from the order's
            // creation up to one day after the current server time. The same window shape is used
            // by most queries in this class.
            mesWpContext.setDate("before_date", moInfo.getDate("created_date"));
            mesWpContext.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

            // With a known order, the rework lookup is narrowed to that order's rows created
            // inside its date window.
            sql = "select global_id, org_code, mo_code, lb_code, lb_tpwp_id, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_lb_tpwp_id, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, lbwp_id, bat_lbwp_id, is_wp_cmp, is_sdcl, sd_cl_user, remark\n"
                    + " from mes_mo_lb_rp\n"
                    + " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date";
        }
        // mo_info may come from the caller rather than the block above, so production_confirm is
        // read from whichever order row is in the context.
        DataRow curMoInfo = mesWpContext.exists("mo_info") ? mesWpContext.getObject("mo_info", DataRow.class) : null;
        if (null != curMoInfo && curMoInfo.existsAndNotEmpty("production_confirm") && "y".equals(curMoInfo.getString("production_confirm"))) {
            // 工单待确认生产
            mesWpContext.setString("production_confirm", "y");
            // An order waiting for production confirmation stops before the rework lookup.
            // production_confirm "y" is copied onto the context for the caller to act on, and the
            // after-hook is not run.
            return mesWpContext;
        }
        // Runs whichever of the two rework queries was chosen above, with the date bounds only
        // when the narrowed query is used.
        DataTable childDataTable = masterDaoHelper.select(sql, dataRow);
        if (childDataTable.isNotEmpty()) {
            // Only the first matching rework row is used. Its mo_code fills the context when the
            // caller gave none, so the rework service knows the order.
            DataRow mesMoLbRp = childDataTable.get(0);
            if (mesWpContext.notExistsOrIsEmpty("mo_code"))
                mesWpContext.setString("mo_code", mesMoLbRp.getString("mo_code"));
            mesWpContext.setObject("lb_info", mesMoLbRp);
            mesWpContext.setString("is_rework", "y");  // 重工
            // Rework scans are checked entirely by MesLbScanRpCheckService. Nothing below,
            // including the after-hook, runs for them.
            return mesLbScanRpCheckService.check(mesWpContext);
        }
        // Set before lot resolution. mesLbCodeInfo can still turn it to "y" when the first lot has
        // a mes_mo_lb_rp row under its own order, without rerouting the check.
        mesWpContext.setString("is_rework", "n");  // 非重工

        /* 验证5：批次是否存在 */
        this.mesLbCodeInfo(mesWpContext);
        // mesLbCodeInfo sets production_confirm when it loaded the order itself and the order
        // awaits confirmation. Checking stops before any route check, because cur_lbs may not have
        // been resolved.
        if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
            // 工单待确认生产，需提前结束掉代码，不要往下执行校验
            return mesWpContext;
        }
        // wp_type 9 takes the revoke path. After lot resolution only checkRevokeMoWp runs; the RC,
        // time, defect report, lock and first-piece checks and the after-hook are skipped.
        if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 9) {
            // 撤销工序
            this.checkRevokeMoWp(mesWpContext);
            return mesWpContext;
        }
        /* 验证6：工单工序检查 */
        this.checkMoWp(mesWpContext);
        // checkMoWp sets production_confirm for the first step of an mo_stat 5 order when mesp0075
        // is 1, or through checkWpProduction. Either way the remaining checks are skipped.
        if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
            // 该标志位为y时，需要提前结束掉代码，不要往下执行校验。
            return mesWpContext;
        }

        /* 验证7：批次的RC状态 */
        masLbScanCheckService.checkLbCodeRc(mesWpContext);

        /* 验证8：可报工时段 */
        this.wpTimeControll(mesWpContext, false);

        /* 验证9：不合格上报未处理 */
        masLbScanCheckService.checkRphoStat(mesWpContext);

        /* 验证10：批次是否锁定 */
        if (mesWpContext.notExists("cl_code")) {
            // The lock check runs only when cl_code is not in the context at all.
            masLbScanCheckService.checkSdclLb(mesWpContext);
        }
        /* 验证11：首件是否已过 */
        if (mesWpContext.notExists("close_first_piece") || "n".equals(mesWpContext.getString("close_first_piece"))) {
            // checkForQc sets close_first_piece to "y" to skip this check. Absence of the key or
            // "n" runs it; any other value also skips it.
            this.checkMoFirstPiece(mesWpContext);
        }

        // Reached only when every check passed. All early returns above skip the after-hook.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.checkAfter(mesWpContext));
        return mesWpContext;
    }

    /**
     * 首件检验扫描批次：按批次带出工单及工序信息，不检查首件
     */
    public DataRow checkForQc(final DataRow mesWpContext) {
        // Always overwrites a caller's close_first_piece, then runs the full check() unchanged.
        mesWpContext.setString("close_first_piece", "y");
        return this.check(mesWpContext);
    }

    /**
     * 检验确认报废前检查批次：批次需在工单中且未完工，报废数量不能大于批次数量
     *
     * @param mesWpContext org_code, mo_code, cur_lbs(lb_code, scrap_qty)
     */
    public void checkForScrap(final DataRow mesWpContext) {
        // org_code and mo_code are required. cur_lbs may be missing or empty, which returns
        // without any check or query.
        checkHelper.checkParams(mesWpContext, new String[] { "org_code", "mo_code" }, 3L);
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        if (null == curLbDataTable || curLbDataTable.isEmpty()) {
            return;
        }
        // Only rows with scrap_qty greater than zero are checked. Rows with zero or a negative
        // value are ignored, and if none remain the method returns.
        List<DataRowImpl> scrapLbs = curLbDataTable.stream()
                .filter(curLb -> NumberUtils.greater(curLb.getNumeric("scrap_qty"), BigDecimal.ZERO))
                .collect(Collectors.toList());
        if (scrapLbs.isEmpty()) {
            return;
        }
        // getMoInfo also enforces order status and open exceptions, so scrapping on a pending or
        // blocked order fails here before any lot is read.
        DataRow moInfo = this.getMoInfo(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"));
        List<String> lbCodeList = scrapLbs.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        // The query is limited to this order and its date window, so a lot code of another order
        // never matches.
        String sql = "select org_code, mo_code, lb_code, lb_qty, is_wp_cmp from mes_mo_lb\n"
                + " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";
        DataTable mesMoLbDataTable = new DataTable();
        // Lot codes are grouped by BsUtils.splitList with size 500 for the IN list. Each group
        // runs its own query, and the rows are appended into one table.
        for (List<String> grp : BsUtils.splitList(lbCodeList, 500)) {
            dataRow.setObject("lb_code", grp);
            mesMoLbDataTable.addRows(masterDaoHelper.select(sql, dataRow).getRows());
        }
        for (DataRow scrapLb : scrapLbs) {
            // A linear search per scrapped lot. When a lot code is listed twice in cur_lbs, both
            // entries are checked against the same database row.
            DataRow mesMoLb = mesMoLbDataTable.stream()
                    .filter(m -> m.getString("lb_code").equals(scrapLb.getString("lb_code"))).findFirst().orElse(null);
            if (null == mesMoLb) {
                // lb_code is put into the parameter row only so the not-defined message can name
                // org_code, mo_code and lb_code.
                dataRow.setString("lb_code", scrapLb.getString("lb_code"));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[] { "org_code", "mo_code", "lb_code" }));
            }
            // 批次工艺路线已完成，不允许作业
            if ("y".equals(mesMoLb.getString("is_wp_cmp"))) {
                // A lot whose route is complete (is_wp_cmp "y") cannot be scrapped.
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0306", new Object[] { mesMoLb.getString("lb_code") }));
            }
            // 报废数量不能大于批次数量
            if (NumberUtils.greater(scrapLb.getNumeric("scrap_qty"), mesMoLb.getNumeric("lb_qty"))) {
                // The message shows scrap_qty against the allowed range 0 to lb_qty. Only a
                // strictly greater value fails: on a lot of 10, scrap_qty 12 throws and 10 passes.
                String mess = messageHelper.get("column.scrap_qty") + messageHelper.get("common.colon") + scrapLb.getNumeric("scrap_qty");
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.3", mess, BigDecimal.ZERO, mesMoLb.getNumeric("lb_qty")));
            }
        }
    }

	/**
	 * 产线排线确认功能
	 */
	public void checkWpProduction(DataRow mesWpContext) {
		// In checkMoWp this runs after the progress checks, and a production_confirm of "y" left
		// by it ends checkMoWp early.
		masLbScanCheckService.checkWpProduction(mesWpContext);
	}

    /**
     * 获取工单信息并检查工单是否可扫描，附加工单进展的汇总数据
     */
    public DataRow getMoInfo(String orgCode, String moCode) {
        // The same parameter row is reused for the exception query and the progress query;
        // exce_hand_stat is added to it later.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        // Loads the bs_mo row for the order, using checkHelper.checkData with flag 0x801.
        DataRow moInfo = checkHelper.checkData("bs_mo", dataRow, 0x801l);
        // 待投产工单需确认生产后才能扫描
        if (moInfo.getInt("cal_res_type") == 1 && moInfo.getInt("mo_stat") == 1 && !masLbScanCheckService.checkMoInRelMo(moInfo)) {
            // A cal_res_type 1 order with mo_stat 1 that checkMoInRelMo does not accept needs
            // phase parameter mesp0075. Values 1 or 2 mark production_confirm; any other value
            // throws mes.msg.0409 with the status name.
            int mesp0075 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0075", false);
            if (mesp0075 == 1 || mesp0075 == 2) {
                // The flag is set on the returned order row, not on a context. Callers copy it to
                // their context and stop their checks.
                moInfo.setString("production_confirm", "y");
            } else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0409",
                        new Object[] { moInfo.getString("mo_code"), columnMapHelper.getColumnValueName("mo_stat", moInfo.getInt("mo_stat")) }));
            }
        }
        // mesp0085为1时，工单存在未处理的异常则不允许继续
        int mesp0085 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0085", false);
        // When mesp0085 is 1, exce_hand_stat 0 selects the order's unhandled exception records;
        // doc_code holds the mo_code.
        if (1 == mesp0085) {
            dataRow.setInt("exce_hand_stat", 0);
            // The three LIKE patterns match any exce_stats value that contains the character 6.
            String sql = "select b.exce_code, b.exce_name from bs_exce_handle a\n"
                    + "  left join bs_exce b on a.org_code = b.org_code and a.exce_code = b.exce_code\n"
                    + " left join bs_exce_type c on b.org_code = c.org_code and b.exce_type_code = c.exce_type_code\n"
                    + " where a.doc_code =:mo_code and a.org_code =:org_code and a.exce_hand_stat =:exce_hand_stat and ( c.exce_stats like '%6%' or c.exce_stats like '6%' or c.exce_stats like '%6')";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            // Only the first open exception is named in mes.msg.0840, formatted as
            // exce_name:exce_code.
            if (dataTable.isNotEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0840",
                        new Object[] { moInfo.getString("mo_code"), dataTable.get(0).getString("exce_name") + ":" + dataTable.get(0).getString("exce_code") }));
            }
        }
        //获取制程工单维度时间
        String sqlMoProg = "select sum(t_qty) t_qty, min(tb_date) tb_date, min(fw_bdate) fw_bdate, max(seq) seq\n"
                + " from bs_mo_prog\n"
                + "   where org_code =:org_code and mo_code =:mo_code";
        // Aggregates all bs_mo_prog rows of the order: total t_qty, earliest tb_date and fw_bdate,
        // and highest seq. When selectOne returns null these keys stay unset.
        DataRow bsMoProgDataRow = masterDaoHelper.selectOne(sqlMoProg, dataRow);
        if (null != bsMoProgDataRow) {
            // Stored under new names (total_tqty and max_seq) so they do not overwrite bs_mo
            // columns of the same row.
            moInfo.setNumeric("total_tqty", bsMoProgDataRow.getNumeric("t_qty"));
            moInfo.setDate("tb_date", bsMoProgDataRow.getDate("tb_date"));
            moInfo.setDate("fw_bdate", bsMoProgDataRow.getDate("fw_bdate"));
            moInfo.setLong("max_seq", bsMoProgDataRow.getLong("seq"));
        }
        return moInfo;
    }

    /**
     * 检查工单首件要求
     */
    public void checkMoFirstPiece(DataRow mesWpContext) {
        masLbScanCheckService.checkMoFirstPiece(mesWpContext);
    }

    /**
     * 获取工单批次总数
     */
    public DataRow getBsMoProgWpTotal(DataRow dataRow) {
        // checkMoWp passes org_code, mo_code, mo_tpwp_id and wu_code ("-" when none) and reads
        // wp_tqty and wp_ngqty from the result.
        return masLbScanCheckService.getBsMoProgWpTotal(dataRow);
    }

    /**
     * <h3>样件检查</h3>
     * <p>
     * 当前批次为样件时检查样件是否可用及其适用范围，返回样件并存入上下文mes_sample；
     * 当前批次不是样件时，产品在当前工序需要验证样件的，检查工单工序的样件验证结果，返回null
     * </p>
     *
     * @param mesWpContext org_code, mo_code, wp_code, cur_lbs(lb_code)
     * @return 样件，非样件时为null
     */
    public DataRow checkSampleQC(DataRow mesWpContext) {
        // Without cur_lbs there is nothing to look up as a sample, and no product-sample check
        // runs either.
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            return null;
        }
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // 工单信息
        if (mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.notExistsOrIsEmpty("mo_info")) {
            // Loads and caches the order the same way check() does, except prod_name, so check()
            // does not reload it afterwards.
            DataRow moInfo = this.getMoInfo(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"));
            mesWpContext.setObject("mo_info", moInfo);
            mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
            mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
            mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
            mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
        }
        // 工序信息
        if (mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.existsAndNotEmpty("wp_code")
                && mesWpContext.notExistsOrIsEmpty("wp_info")) {
            // Resolved through getWpInfo and cached under wp_info, so mesLbCodeInfo and checkMoWp
            // reuse it.
            mesWpContext.setObject("wp_info", this.getWpInfo(mesWpContext));
        }
        // Either row may be null when mo_code or wp_code was not supplied. The range check and the
        // product-sample check below are then skipped.
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        // Only the first scanned lot code is looked up as a sample code; other lots in cur_lbs are
        // not.
        dataRow.setString("sample_code", curLbDataTable.get(0).getString("lb_code"));
        String sql = "select org_code, sample_code, sample_desc, sample_type, max_use_times, used_times, ng_times, used_stat, is_valid\n"
                + " from mes_sample where org_code =:org_code and sample_code =:sample_code";
        DataRow mesSample = masterDaoHelper.selectOne(sql, dataRow);
        // Not a sample. When both order and step are known, checkProdSample may still throw if the
        // product requires passing sample checks at this step; otherwise null is returned.
        if (null == mesSample) {
            if (null != moInfo && null != wpInfo) {
                this.checkProdSample(moInfo, wpInfo);
            }
            return null;
        }
        // 样件需有效且未报废
        if (!"y".equals(mesSample.getString("is_valid"))) {
            // The sample must have is_valid exactly "y".
            throw new BusinessException(checkHelper.getColumnNotEnableMsg(mesSample, "sample_code"));
        }
        // A sample with used_stat 2 cannot be used.
        if (2 == mesSample.getInt("used_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(mesSample, "sample_code", "used_stat"));
        }
        // 样件适用范围：产品、工序
        if (null != moInfo && null != wpInfo) {
            // The sample needs a valid mes_sample_range row for this product and step. Without
            // order or step info the range is not checked.
            dataRow.setString("prod_code", moInfo.getString("prod_code"));
            dataRow.setString("wp_code", wpInfo.getString("wp_code"));
            sql = "select 1 from mes_sample_range\n"
                    + " where org_code =:org_code and sample_code =:sample_code and prod_code =:prod_code and wp_code =:wp_code and is_valid = 'y'";
            if (!masterDaoHelper.hasData(sql, dataRow)) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, "sample_code", "prod_code", "wp_code"));
            }
        }
        // Stored in the context so later steps can read the sample without querying again.
        mesWpContext.setObject("mes_sample", mesSample);
        return mesSample;
    }

    /**
     * 产品在工序需验证样件时，工单工序最近一次该类型样件的验证结果需为合格
     */
    private void checkProdSample(DataRow moInfo, DataRow wpInfo) {
        // One parameter row feeds both queries below, and sample_type is added to it only for the
        // error message.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("prod_code", moInfo.getString("prod_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        String sql = "select b.check_type from mes_prod_sample a\n"
                + " join mes_prod_sample_wp b on a.org_code = b.org_code and a.prod_code = b.prod_code\n"
                + " where a.org_code =:org_code and a.prod_code =:prod_code and b.wp_code =:wp_code and a.is_valid = 'y'";
        // selectOne takes one matching product-sample step row; when none exists the product needs
        // no sample check here.
        DataRow prodSampleWp = masterDaoHelper.selectOne(sql, dataRow);
        if (null == prodSampleWp) {
            return;
        }
        // 验证类型：1-OK+NG类型，2-OK类型，3-NG类型；样件类型：1-NG类型，2-OK类型
        int checkType = prodSampleWp.getInt("check_type");
        // check_type maps to required sample types: 1 needs type 2 and type 1, 2 needs type 2
        // only, 3 needs type 1 only. Any other value needs none and passes.
        List<Integer> sampleTypes = new ArrayList<>(2);
        if (checkType == 1 || checkType == 2) {
            sampleTypes.add(2);
        }
        if (checkType == 1 || checkType == 3) {
            sampleTypes.add(1);
        }
        // Newest record first, so findFirst below yields the latest result for each sample type.
        sql = "select sample_type, check_rs from mes_mo_sample_qc\n"
                + " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code and is_valid = 'y' order by created_date desc";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        for (Integer sampleType : sampleTypes) {
            // For each required type the latest record must have check_rs 1. A missing record
            // fails just as a non-1 result does. For check_type 1, a passed OK sample with a
            // failed NG sample still throws.
            DataRow lastSampleQc = dataTable.stream().filter(m -> m.getInt("sample_type") == sampleType.intValue()).findFirst().orElse(null);
            if (null == lastSampleQc || lastSampleQc.getInt("check_rs") != 1) {
                dataRow.setInt("sample_type", sampleType);
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, "mo_code", "wp_code", "sample_type"));
            }
        }
    }

    /**
     * 工单产出检查：工单按BOM投料检查，或工序发料及产出检查
     *
     * @param mesWpContext mo_info, wp_info
     */
    public void moWpProductionCheck(DataRow mesWpContext) {
        // mo_info is required; wp_info is required only in the cal_res_type 2 branch.
        checkHelper.checkParams(mesWpContext, new String[]{"mo_info"}, 3L);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // cal_res_type 1 checks material for the whole order by BOM. include_pos values other than
        // 0 and 1 check nothing, and cal_res_type values other than 1 and 2 do nothing.
        if (1 == moInfo.getInt("cal_res_type")) {
            DataRow params = DataRowImpl.create();
            params.setString("org_code", moInfo.getString("org_code"));
            params.setString("mo_code", moInfo.getString("mo_code"));
            params.setString("pl_code", moInfo.getString("pl_code"));
            // The planned start date comes from the order's init_pbdate.
            params.setDate("pbdate", moInfo.getDate("init_pbdate"));
            params.setString("phase_code", moInfo.getString("phase_code"));
            if (moInfo.getInt("include_pos") == 0) {
                // 产线按BOM消耗组件且不检查齐套
                mesInvestNoMtrlLocService.checkInvestMo(params);
            } else if (moInfo.getInt("include_pos") == 1) {
                // 产线按BOM消耗组件且检查齐套
                mesInvestService.checkInvest(params);
            }
        } else if (2 == moInfo.getInt("cal_res_type")) {
            checkHelper.checkParams(mesWpContext, new String[]{"wp_info"}, 3L);
            DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
            // Without bs_mo_prog_wp on wp_info, no step-level check runs.
            if (wpInfo.existsAndNotEmpty("bs_mo_prog_wp")) {
                DataRow bsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
                // 工作中心
                DataRow params = DataRowImpl.create();
                params.setString("aorg_code", moInfo.getString("org_code"));
                params.setString("amo_code", moInfo.getString("mo_code"));
                params.setString("amo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                params.setString("awp_code", wpInfo.getString("wp_code"));
                // The work unit comes from the step's progress row, not from the context's
                // wu_code.
                params.setString("awu_code", bsMoProgWpDataRow.getString("wu_code"));
                params.setString("tips_msg", "y");
                // 发料检查
                mesWpInvestService.mesCheckBtWpInvest(params);
                // 产出检查
                mesWpInvestService.mesWpProductionCheck(params);
            }
        }
    }

    /**
     * 获取批次下一工序，没有则为空
     */
    @SuppressWarnings("unchecked")
    public List<DataRowImpl> getLbNextWp(DataRow mesWpContext) {
        // The context must already hold the route (mo_tpwps, mo_tpstrus) and lb_info, as
        // mesLbCodeInfo leaves them; flag 5 applies checkHelper's row check to these keys.
        checkHelper.checkDataRow(mesWpContext, new String[]{"org_code", "mo_code", "lb_code", "mo_tpwps", "mo_tpstrus", "lb_info"}, 5L);
        // 工单流程工序
        List<DataRowImpl> moTpwpList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
        // 当前批次
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        // mo_info is not in the required list but is passed on to getMesMoLbwpUnos.
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow lbwpInfo = null;

        // 获取批次已投入的工序记录
        DataTable curLbDataTable = new DataTable();
        // A one-row table holding only lb_code is built so getMesMoLbwpUnos can read past step
        // records for this single lot.
        DataRowImpl curLb = new DataRowImpl();
        curLb.setString("lb_code", lbInfo.getString("lb_code"));
        curLbDataTable.add(curLb);
        List<DataRowImpl> mesMoLbwpUnos = masLbScanCheckService.getMesMoLbwpUnos(moInfo, curLbDataTable);

        // 特定不合格判定的批次不存在下工序
        List<DataRowImpl> nextWpList = new ArrayList<>();
        // For wp_rs 0, ng_judge_type 4, or ng_judge_type 3 with zero quantity, returns an empty
        // list. checkMoWp throws mes.msg.1112 or mes.msg.1059 for the same states instead.
        if (lbInfo.getInt("wp_rs") == 0) {
            if (NumberUtils.equal(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO) && lbInfo.getInt("ng_judge_type") == 3) {
                return nextWpList;
            } else if (lbInfo.getInt("ng_judge_type") == 4) {
                return nextWpList;
            }
        }
        // 批次数量为0则不能进站
        if (NumberUtils.equal(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            // Any lot with quantity zero also gets an empty list, before any route lookup.
            return nextWpList;
        }
        // 查找批次当前工序
        if (lbInfo.existsAndNotEmpty("mo_tpwp_id")) {
            // The lot's current step is looked up by mo_tpwp_id. If none matches, lbwpInfo stays
            // null and getLbWps works without a current step.
            List<DataRowImpl> findByMoTpwpId = moTpwpList.stream()
                    .filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id")))
                    .collect(Collectors.toList());
            if (findByMoTpwpId.size() > 0) {
                lbwpInfo = findByMoTpwpId.get(0);
            }
        }
        // An lbwp_info already in the context is kept, while the lot's own copy is always
        // overwritten.
        if (mesWpContext.notExistsOrIsEmpty("lbwp_info")) {
            mesWpContext.setObject("lbwp_info", lbwpInfo);
        }
        lbInfo.setObject("lbwp_info", lbwpInfo);

        // 获取批次下一工序，填充并行工序组的工序
        List<DataRowImpl> lbNextWpList = this.getLbWps(mesWpContext, lbInfo, mesMoLbwpUnos);
        // getLbWps picks the candidate steps; fillNextParWpGrpWps then adds the remaining steps of
        // the same parallel group, using the lot's past step records.
        return masLbScanCheckService.fillNextParWpGrpWps(lbInfo, lbNextWpList, moTpwpList, mesMoLbwpUnos);
    }

    /**
     * wpcl调用的批次信息检查
     */
    public void mesLbCodeInfoForWpcl(DataRow mesWpContext) {
        // Each wrapper converts the context to the List shapes the check reads, runs one check,
        // then converts back for the caller. If the check throws, the conversion back does not run
        // and the context is left in List form.
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.mesLbCodeInfo(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的工单工序检查
     */
    public void checkMoWpForWpcl(DataRow mesWpContext) {
        // checkMoWp casts mo_tpwps, mo_tpstrus, retest_wps and grp_other_lbs to List, which the
        // before-conversion provides.
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.checkMoWp(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的撤销工序检查
     */
    public void checkRevokeMoWpForWpcl(DataRow mesWpContext) {
        // checkRevokeMoWp reads mo_tpwps as a List and grp_other_lbs on each lot as a List.
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.checkRevokeMoWp(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的批次载具检查
     */
    public void checkLbCodeRcForWpcl(DataRow mesWpContext) {
        // Same conversion around the RC check of MasLbScanCheckService.
        this.wpclInvokeMesMethodBefore(mesWpContext);
        masLbScanCheckService.checkLbCodeRc(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的工序时间检查
     */
    public void wpTimeControllForWpcl(DataRow mesWpContext, boolean submit) {
        // wpTimeControll reads mes_mo_lbtimes and grp_other_lbs as Lists and stores the computed
        // time records back as a List.
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.wpTimeControll(mesWpContext, submit);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的不合格上报检查
     */
    public void checkRphoStatForWpcl(DataRow mesWpContext) {
        // Same conversion around the defect report check.
        this.wpclInvokeMesMethodBefore(mesWpContext);
        masLbScanCheckService.checkRphoStat(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的批次锁定检查
     */
    public void checkSdclLbForWpcl(DataRow mesWpContext) {
        // Same conversion around the lock check.
        this.wpclInvokeMesMethodBefore(mesWpContext);
        masLbScanCheckService.checkSdclLb(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的首件检查
     */
    public void checkMoFirstPieceForWpcl(DataRow mesWpContext) {
        // Same conversion around the first-piece check.
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.checkMoFirstPiece(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * 检查前将上下文中的DataTable转换为List
     */
    private void wpclInvokeMesMethodBefore(DataRow mesWpContext) {
        // mo_tpwps arrives as a DataTable and is replaced by its row list, which the checks cast
        // to List.
        if (mesWpContext.existsAndNotEmpty("mo_tpwps")) {
            DataTable dataTable = mesWpContext.getObject("mo_tpwps", DataTable.class);
            mesWpContext.setObject("mo_tpwps", dataTable.getRows());
        }
        if (mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
            DataTable dataTable = mesWpContext.getObject("mo_tpstrus", DataTable.class);
            // Each structure row's nested bs_mo_tpwp is replaced by a plain DataRowImpl copy built
            // with addAll. prev_bs_mo_tpwp is copied only when present.
            for (DataRow dataRow : dataTable.getRows()) {
                DataRow tpwpRow = DataRowImpl.create();
                tpwpRow.addAll(dataRow.getObject("bs_mo_tpwp", DataRow.class));
                dataRow.setObject("bs_mo_tpwp", tpwpRow);
                if (dataRow.existsAndNotEmpty("prev_bs_mo_tpwp")) {
                    DataRow prevTpwpRow = DataRowImpl.create();
                    prevTpwpRow.addAll(dataRow.getObject("prev_bs_mo_tpwp", DataRow.class));
                    dataRow.setObject("prev_bs_mo_tpwp", prevTpwpRow);
                }
            }
            // The row list replaces the table under the same key.
            mesWpContext.setObject("mo_tpstrus", dataTable.getRows());
        }
        if (mesWpContext.existsAndNotEmpty("mo_info")) {
            // mo_info is replaced by a fresh DataRowImpl holding the same values.
            DataRow dataRow = DataRowImpl.create();
            dataRow.addAll(mesWpContext.getObject("mo_info", DataRow.class));
            mesWpContext.setObject("mo_info", dataRow);
        }
        // mes_mo_lbtimes becomes a List; wpTimeControll reuses such a list instead of querying.
        if (mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
            DataTable dataTable = mesWpContext.getObject("mes_mo_lbtimes", DataTable.class);
            mesWpContext.setObject("mes_mo_lbtimes", dataTable.getRows());
        }
        // cur_lbs itself stays a DataTable; only each lot's grp_other_lbs becomes a List.
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbsTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curRow : curLbsTable.getRows()) {
                if (curRow.existsAndNotEmpty("grp_other_lbs")) {
                    DataTable dataTable = curRow.getObject("grp_other_lbs", DataTable.class);
                    curRow.setObject("grp_other_lbs", dataTable.getRows());
                }
            }
        }
    }

    /**
     * 检查后将上下文中的List转换回DataTable
     */
    @SuppressWarnings("unchecked")
    private void wpclInvokeMesMethodAfter(DataRow mesWpContext) {
        // Single-row entries are wrapped in new Params objects, the shape the wpcl caller
        // receives.
        if (mesWpContext.existsAndNotEmpty("mo_info")) {
            mesWpContext.setObject("mo_info", new Params(mesWpContext.getObject("mo_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("wp_info")) {
            mesWpContext.setObject("wp_info", new Params(mesWpContext.getObject("wp_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("lb_info")) {
            mesWpContext.setObject("lb_info", new Params(mesWpContext.getObject("lb_info", DataRow.class)));
        }
        // Lists left by the checks are put back into DataTables under the same keys.
        if (mesWpContext.existsAndNotEmpty("mo_tpwps")) {
            List<DataRowImpl> moTpwps = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
            DataTable dataTable = new DataTable();
            dataTable.addRows(moTpwps);
            mesWpContext.setObject("mo_tpwps", dataTable);
        }
        if (mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
            List<DataRowImpl> moTpstrus = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);
            // Structure rows keep their order; their nested step rows become Params again.
            for (DataRowImpl bsMoTpstru : moTpstrus) {
                bsMoTpstru.setObject("bs_mo_tpwp", new Params(bsMoTpstru.getObject("bs_mo_tpwp", DataRow.class)));
                if (bsMoTpstru.existsAndNotEmpty("prev_bs_mo_tpwp")) {
                    bsMoTpstru.setObject("prev_bs_mo_tpwp", new Params(bsMoTpstru.getObject("prev_bs_mo_tpwp", DataRow.class)));
                }
            }
            DataTable dataTable = new DataTable();
            dataTable.addRows(moTpstrus);
            mesWpContext.setObject("mo_tpstrus", dataTable);
        }
        // lbwp_info is wrapped like the other single-row entries.
        if (mesWpContext.existsAndNotEmpty("lbwp_info")) {
            mesWpContext.setObject("lbwp_info", new Params(mesWpContext.getObject("lbwp_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
            List<DataRowImpl> mesMoLbtimes = (List<DataRowImpl>) mesWpContext.getObject("mes_mo_lbtimes", List.class);
            DataTable dataTable = new DataTable();
            dataTable.addRows(mesMoLbtimes);
            mesWpContext.setObject("mes_mo_lbtimes", dataTable);
        }
        // cur_lbs is not replaced, but each lot's group list becomes a DataTable again and its
        // lbwp_info becomes Params.
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbsTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curRow : curLbsTable.getRows()) {
                if (curRow.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRowImpl> grpOtherLbs = (List<DataRowImpl>) curRow.getObject("grp_other_lbs", List.class);
                    DataTable dataTable = new DataTable();
                    dataTable.addRows(grpOtherLbs);
                    // cur_rs and final_rs get integer ("i") column attributes on every group
                    // table.
                    dataTable.setColumnAttribute(new ColumnAttribute("cur_rs", "i"));
                    dataTable.setColumnAttribute(new ColumnAttribute("final_rs", "i"));
                    curRow.setObject("grp_other_lbs", dataTable);
                }
                if (curRow.existsAndNotEmpty("lbwp_info")) {
                    curRow.setObject("lbwp_info", new Params(curRow.getObject("lbwp_info", DataRow.class)));
                }
            }
            // The same integer attributes are set on cur_lbs itself.
            curLbsTable.setColumnAttribute(new ColumnAttribute("cur_rs", "i"));
            curLbsTable.setColumnAttribute(new ColumnAttribute("final_rs", "i"));
        }
    }

    /**
     * 实验室时间控管
     */
    public void wpTimeControll(DataRow mesWpContext, boolean submit) {
        // 补测不做实验室时间控制
        if (mesWpContext.existsAndNotEmpty("is_retest_wp") && "y".equals(mesWpContext.getString("is_retest_wp"))) {
            // A retest step (is_retest_wp "y", set by checkMoWp) skips the whole wait-time check.
            return;
        }
        // wp_info and mo_info must already be in the context; check() calls this after checkMoWp.
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // 获取所有批次和其组合
        List<DataRow> mesMoLbList = new ArrayList<>();
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // Collects every scanned lot plus each lot's grp_other_lbs, so group members are checked
        // against the same wait window.
        for (DataRow curLb : curLbDataTable.getRows()) {
            mesMoLbList.add(curLb);
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                mesMoLbList.addAll(lbsGrpList);
            }
        }
        //从工序过站上下处理上下文获取上一站的实验室时间，如果存在直接使用，不重新查询
        List<DataRowImpl> mesMoLbtimeList = null;
        // A list already in mes_mo_lbtimes is reused as is, so none of the lookups below run again
        // on a later call with the same context.
        if (mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
            mesMoLbtimeList = (List<DataRowImpl>) mesWpContext.getObject("mes_mo_lbtimes", List.class);
        }
        // First lookup: open time records (ctrl_wp_rs 0) whose control step id equals the target
        // step's mo_tpwp_id, inside the order's date window, in groups of 500 lot codes.
        if (null == mesMoLbtimeList) {
            List<String> lbCodeList = mesMoLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            mesMoLbtimeList = new ArrayList<>();
            for (List<String> lbCodes : grpList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                dataRow.setString("ctrl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                dataRow.setObject("lb_code", lbCodes);
                //查询范围：生产凭证创建时间到当前日期后一天
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                String sql = "select m.lbtime_id, m.org_code, m.mo_code, m.lb_code, m.pre_mo_tpwp_id, m.pre_lbwp_id, " +
                        "m.pre_wp_pbdate, m.pre_wp_pedate, m.ctrl_mo_tpwp_id, m.ctrl_mo_code, m.ctrl_wp_code, m.ctrl_wp_pbdate, " +
                        "m.ctrl_wp_pedate, m.ctrl_wp_rs, m.ctrl_lbwp_id\n" +
                        "from mes_mo_lbtime m " +
                        "where m.org_code =:org_code and m.mo_code =:mo_code and m.ctrl_mo_tpwp_id =:ctrl_mo_tpwp_id " +
                        "and m.lb_code in (:lb_code) and ctrl_wp_rs = 0 and m.created_date between :before_date and :after_date";
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                mesMoLbtimeList.addAll(dataTable.getRows());
            }
            // Each record needs the minimum and maximum wait taken from the parameters linking its
            // previous step to the target step.
            if (mesMoLbtimeList.size() > 0) {
                List<DataRowImpl> wpList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
                //上站工序数据
                Set<String> preBsMoTpwpIdSet = mesMoLbtimeList.stream().map(mesMoLbtime -> mesMoLbtime.getString("pre_mo_tpwp_id")).collect(Collectors.toSet());
                List<DataRowImpl> preBsMoTpwpList = wpList.stream().filter(bsMoTpwp -> preBsMoTpwpIdSet.contains(bsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", moInfo.getString("org_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setString("prod_code", moInfo.getString("prod_code"));
                dataRow.setString("after_wp_code", wpInfo.getString("wp_code"));
                dataRow.setString("tp_code", wpInfo.getString("tp_code"));
                DataTable bsWpParamDataTable = new DataTable();
                for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                    dataRow.setString("wp_code", preBsMoTpwp.getString("wp_code"));
                    // lbwp_dpart_dtsrc 0 reads product step parameters for the target's tp_code,
                    // then rows with no tp_code.
                    if (preBsMoTpwp.getInt("lbwp_dpart_dtsrc") == 0) {
                        //时间来源于工序参数
                        String sql = "select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                "  from bs_wpparm bw left join bs_wpparm_lbtime bwl on  bw.prod_wpparm_code = bwl.prod_wpparm_code " +
                                "where bw.org_code =:org_code and bw.prod_code =:prod_code and wp_code =:wp_code and bwl.after_wp_code =:after_wp_code and tp_code =:tp_code";
                        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                        if (dataTable.isNotEmpty()) {
                            bsWpParamDataTable.addRows(dataTable.getRows());
                        }
                        // The table accumulates across previous steps, so the no-tp_code query
                        // runs only while nothing has been collected for any earlier previous
                        // step.
                        if (bsWpParamDataTable.isEmpty()) {
                            sql = "select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                    "  from bs_wpparm bw left join bs_wpparm_lbtime bwl on  bw.prod_wpparm_code = bwl.prod_wpparm_code " +
                                    "where bw.org_code =:org_code and bw.prod_code =:prod_code and wp_code =:wp_code and bwl.after_wp_code =:after_wp_code and tp_code is null";
                            dataTable = masterDaoHelper.select(sql, dataRow);
                            if (dataTable.isNotEmpty()) {
                                bsWpParamDataTable.addRows(dataTable.getRows());
                            }
                        }
                    } else if (preBsMoTpwp.getInt("lbwp_dpart_dtsrc") == 2) {
                        // lbwp_dpart_dtsrc 2 reads the order's own step wait parameters. Other
                        // values add nothing, so those records get zero limits below.
                        String sql = "" +
                                "  select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                "  from bs_mo_tpwp bw \n" +
                                "  left join bs_mo_tpwp_lbtime bwl on bw.org_code = bwl.org_code and bw.mo_tpwp_id = bwl.mo_tpwp_id\n" +
                                "  where bw.org_code =:org_code and bw.mo_code =:mo_code and bw.wp_code =:wp_code and bwl.after_wp_code =:after_wp_code";
                        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                        if (dataTable.isNotEmpty()) {
                            bsWpParamDataTable.addRows(dataTable.getRows());
                        }
                    }
                }
                // Parameter rows carry only wp_code, so each is tagged with the mo_tpwp_id of the
                // first previous step that has the same wp_code.
                for (DataRow bsWpParam : bsWpParamDataTable.getRows()) {
                    for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                        if (bsWpParam.getString("wp_code").equals(preBsMoTpwp.getString("wp_code"))) {
                            bsWpParam.setString("mo_tpwp_id", preBsMoTpwp.getString("mo_tpwp_id"));
                            break;
                        }
                    }
                }
                // Groups parameters by that id. A record takes the first parameter of its previous
                // step, or 0 and 0 when there is none; a limit of 0 is not enforced below.
                Map<String, List<DataRowImpl>> wpParamGrp = (Map) bsWpParamDataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_tpwp_id")));
                for (DataRow mesMoLbtime : mesMoLbtimeList) {
                    List<DataRowImpl> wpParamList = wpParamGrp.get(mesMoLbtime.getString("pre_mo_tpwp_id"));
                    if (null != wpParamList && wpParamList.size() > 0) {
                        mesMoLbtime.setNumeric("lb_max_dpart", wpParamList.get(0).getNumeric("lb_max_dpart"));
                        mesMoLbtime.setNumeric("lb_min_dpart", wpParamList.get(0).getNumeric("lb_min_dpart"));
                    } else {
                        mesMoLbtime.setNumeric("lb_max_dpart", BigDecimal.ZERO);
                        mesMoLbtime.setNumeric("lb_min_dpart", BigDecimal.ZERO);
                    }
                }
            }
            // The enriched records are cached in the context for later calls, even when the list
            // is empty.
            mesWpContext.setObject("mes_mo_lbtimes", mesMoLbtimeList);
        }
        //实验室时间记录为空则按控管工序查询
        if (mesMoLbtimeList.size() == 0) {
            // Second lookup, only when the first found nothing: open records bound to the target
            // wp_code with ctrl_mo_tpwp_id "-", from any order of the organisation and without a
            // date window.
            List<String> lbCodeList = mesMoLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            mesMoLbtimeList = new ArrayList<>();
            for (List<String> lbCodes : grpList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                dataRow.setString("ctrl_wp_code", wpInfo.getString("wp_code"));
                dataRow.setObject("lb_code", lbCodes);
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                String sql = "select m.lbtime_id, m.org_code, m.mo_code, m.lb_code, m.pre_mo_tpwp_id, m.pre_lbwp_id, " +
                        "m.pre_wp_pbdate, m.pre_wp_pedate, m.ctrl_mo_tpwp_id, m.ctrl_mo_code, m.ctrl_wp_code, m.ctrl_wp_pbdate, " +
                        "m.ctrl_wp_pedate, m.ctrl_wp_rs, m.ctrl_lbwp_id, bmt.tp_code, bmt.wp_code\n" +
                        "from mes_mo_lbtime m\n" +
                        "left join bs_mo_tpwp bmt on m.org_code = bmt.org_code and m.mo_code = bmt.mo_code and m.pre_mo_tpwp_id = bmt.mo_tpwp_id\n" +
                        "where m.org_code =:org_code and m.ctrl_wp_code =:ctrl_wp_code and m.ctrl_mo_tpwp_id = '-' and ctrl_wp_rs = 0 and m.lb_code in (:lb_code)";
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                mesMoLbtimeList.addAll(dataTable.getRows());
                // Runs after each group of 500 codes, over all records collected so far,
                // regrouping them by order.
                if (mesMoLbtimeList.size() > 0) {
                    Map<String, List<DataRowImpl>> mesMoLbtimeListByMo = mesMoLbtimeList.stream().collect(Collectors.groupingBy(mesMoLbtime -> mesMoLbtime.getString("mo_code")));
                    for (Map.Entry<String, List<DataRowImpl>> entry : mesMoLbtimeListByMo.entrySet()) {
                        String moCode = entry.getKey();
                        List<DataRowImpl> moLbtimeList = entry.getValue();
                        DataRow temp = DataRowImpl.create();
                        temp.setString("org_code", mesWpContext.getString("org_code"));
                        temp.setString("mo_code", moCode);
                        // Each record's own order is loaded, and its route is read through
                        // getWpList, because these records may belong to other orders.
                        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", temp, 1L);
                        List<DataRowImpl> wpList = masLbScanCheckService.getWpList(bsMoDataRow);
                        //上站工序数据
                        Set<String> preBsMoTpwpIdSet = moLbtimeList.stream().map(mesMoLbtime -> mesMoLbtime.getString("pre_mo_tpwp_id")).collect(Collectors.toSet());
                        List<DataRowImpl> preBsMoTpwpList = wpList.stream().filter(bsMoTpwp -> preBsMoTpwpIdSet.contains(bsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());

                        DataTable bsWpParamDataTable = new DataTable();
                        for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                            // For each previous step: the order's step wait parameters first, then
                            // product parameters for that step's tp_code, then rows with no
                            // tp_code. The fallbacks run only while nothing has been collected for
                            // this order.
                            dataRow = DataRowImpl.create();
                            dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                            dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
                            dataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
                            dataRow.setString("wp_code", preBsMoTpwp.getString("wp_code"));
                            dataRow.setString("after_wp_code", wpInfo.getString("wp_code"));
                            dataRow.setString("tp_code", preBsMoTpwp.getString("tp_code"));
                            sql = "" +
                                    "  select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                    "  from bs_mo_tpwp bw \n" +
                                    "  left join bs_mo_tpwp_lbtime bwl on bw.org_code = bwl.org_code and bw.mo_tpwp_id = bwl.mo_tpwp_id\n" +
                                    "  where bw.org_code =:org_code and bw.mo_code =:mo_code and bw.wp_code =:wp_code and bwl.after_wp_code =:after_wp_code";
                            dataTable = masterDaoHelper.select(sql, dataRow);
                            if (dataTable.isNotEmpty()) {
                                bsWpParamDataTable.addRows(dataTable.getRows());
                            }
                            if (bsWpParamDataTable.isEmpty()) {
                                sql = "select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                        "  from bs_wpparm bw left join bs_wpparm_lbtime bwl on  bw.prod_wpparm_code = bwl.prod_wpparm_code " +
                                        "where bw.org_code =:org_code and bw.prod_code =:prod_code and wp_code =:wp_code and bwl.after_wp_code =:after_wp_code and tp_code =:tp_code";
                                dataTable = masterDaoHelper.select(sql, dataRow);
                                if (dataTable.isNotEmpty()) {
                                    bsWpParamDataTable.addRows(dataTable.getRows());
                                }
                                if (bsWpParamDataTable.isEmpty()) {
                                    sql = "select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                            "  from bs_wpparm bw left join bs_wpparm_lbtime bwl on  bw.prod_wpparm_code = bwl.prod_wpparm_code " +
                                            "where bw.org_code =:org_code and bw.prod_code =:prod_code and wp_code =:wp_code and bwl.after_wp_code =:after_wp_code and tp_code is null";
                                    dataTable = masterDaoHelper.select(sql, dataRow);
                                    if (dataTable.isNotEmpty()) {
                                        bsWpParamDataTable.addRows(dataTable.getRows());
                                    }
                                }
                            }
                        }
                        // Same tagging by mo_tpwp_id as in the first lookup.
                        for (DataRow bsWpParam : bsWpParamDataTable.getRows()) {
                            for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                                if (bsWpParam.getString("wp_code").equals(preBsMoTpwp.getString("wp_code"))) {
                                    bsWpParam.setString("mo_tpwp_id", preBsMoTpwp.getString("mo_tpwp_id"));
                                    break;
                                }
                            }
                        }
                        // Same first-parameter choice and zero default as in the first lookup.
                        // These records are not stored in mes_mo_lbtimes.
                        Map<String, List<DataRowImpl>> wpParamGrp = (Map) bsWpParamDataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_tpwp_id")));
                        for (DataRow mesMoLbtime : moLbtimeList) {
                            List<DataRowImpl> wpParamList = wpParamGrp.get(mesMoLbtime.getString("pre_mo_tpwp_id"));
                            if (null != wpParamList && wpParamList.size() > 0) {
                                mesMoLbtime.setNumeric("lb_max_dpart", wpParamList.get(0).getNumeric("lb_max_dpart"));
                                mesMoLbtime.setNumeric("lb_min_dpart", wpParamList.get(0).getNumeric("lb_min_dpart"));
                            } else {
                                mesMoLbtime.setNumeric("lb_max_dpart", BigDecimal.ZERO);
                                mesMoLbtime.setNumeric("lb_min_dpart", BigDecimal.ZERO);
                            }
                        }
                    }
                }
            }
        }
        //实验室时间记录为空，则无需判断后面执行逻辑
        if (mesMoLbtimeList.size() == 0) {
            // No open time record means these lots have no wait control at this step.
            return;
        }
        List<DataRow> updateParams = new ArrayList<>();
        for (DataRow mesMoLbDataRow : mesMoLbList) {
            // Lots with final_rs 2 are not checked.
            if (mesMoLbDataRow.getInt("final_rs") == 2) {
                continue;
            }
            // Every open record of the lot is checked; each may come from a different previous
            // step.
            List<DataRowImpl> temp = mesMoLbtimeList.stream().filter(m -> m.getString("lb_code").equals(mesMoLbDataRow.getString("lb_code"))).collect(Collectors.toList());
            if (temp.size() > 0) {
                DataRow mesMoLbtimeDto = DataRowImpl.create();
                // One update holder per lot: both control dates use server time, plus the lot's
                // lbwp_id and mo_code; lbtime_id is overwritten for each record.
                mesMoLbtimeDto.setDate("ctrl_wp_pbdate", masterDaoHelper.getServerDateTime());
                mesMoLbtimeDto.setDate("ctrl_wp_pedate", masterDaoHelper.getServerDateTime());
                mesMoLbtimeDto.setString("ctrl_lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
                mesMoLbtimeDto.setString("ctrl_mo_code", mesMoLbDataRow.getString("mo_code"));
                for (DataRow mesMoLbtimeDataRow : temp) {
                    mesMoLbtimeDto.setString("lbtime_id", mesMoLbtimeDataRow.getString("lbtime_id"));
                    // 计算待干 = 当前时间 - 上站过站时间
                    long second = DateTimeUtils.betweenSecond(mesMoLbtimeDataRow.getDate("pre_wp_pedate"), masterDaoHelper.getServerDateTime());
                    //计算时间差，使用秒 1小时 60分钟 60秒，相除得出分钟
                    BigDecimal timeGap = NumberUtils.divide(new BigDecimal(second), new BigDecimal(60)).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    // timeGap is whole seconds since the previous step ended divided by 60, cut
                    // down to the QTY precision. For example, 5,430 s gives 90.5 minutes.
                    boolean flag = true;
                    String timeRange = "";
                    // A positive lb_min_dpart requires timeGap >= min; zero imposes nothing. With
                    // min 30 and max 120, a gap of 90.5 passes, and a gap of 20 fails with range
                    // "30.0~120.0".
                    if (NumberUtils.greater(mesMoLbtimeDataRow.getNumeric("lb_min_dpart"), BigDecimal.ZERO)) {
                        flag = NumberUtils.greaterEqual(timeGap, mesMoLbtimeDataRow.getNumeric("lb_min_dpart"));
                        timeRange = ">=" + mesMoLbtimeDataRow.getNumeric("lb_min_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                    }
                    // A positive max adds timeGap <= max, tested only when the min passed. The
                    // range text is ">=min", "<=max" or "min~max".
                    if (NumberUtils.greater(mesMoLbtimeDataRow.getNumeric("lb_max_dpart"), BigDecimal.ZERO)) {
                        if (StringUtils.isEmpty(timeRange)) {
                            timeRange = "<=" + mesMoLbtimeDataRow.getNumeric("lb_max_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                        } else {
                            timeRange = mesMoLbtimeDataRow.getNumeric("lb_min_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue()
                                    + "~" + mesMoLbtimeDataRow.getNumeric("lb_max_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                        }
                        if (flag) {
                            flag = NumberUtils.lessEqual(timeGap, mesMoLbtimeDataRow.getNumeric("lb_max_dpart"));
                        }
                    }
                    // In range and submit: an update row marking ctrl_wp_rs 1 is queued, carrying
                    // the record's old_ values beside the new values.
                    if (flag) {
                        if (submit) {
                            mesMoLbtimeDto.setInt("ctrl_wp_rs", 1);

                            DataRow dataRow = DataRowImpl.create();
                            dataRow.setObject("old_lbtime_id", mesMoLbtimeDataRow.getObject("lbtime_id"));
                            dataRow.setObject("old_ctrl_lbwp_id", mesMoLbtimeDataRow.getObject("ctrl_lbwp_id"));
                            dataRow.setObject("old_ctrl_wp_rs", mesMoLbtimeDataRow.getObject("ctrl_wp_rs"));
                            dataRow.setObject("old_ctrl_mo_code", mesMoLbtimeDataRow.getObject("ctrl_mo_code"));
                            dataRow.setDate("ctrl_wp_pbdate", mesMoLbtimeDto.getDate("ctrl_wp_pbdate"));
                            dataRow.setDate("ctrl_wp_pedate", mesMoLbtimeDto.getDate("ctrl_wp_pedate"));
                            dataRow.setString("ctrl_lbwp_id", mesMoLbtimeDto.getString("ctrl_lbwp_id"));
                            dataRow.setInt("ctrl_wp_rs", mesMoLbtimeDto.getInt("ctrl_wp_rs"));
                            dataRow.setString("ctrl_mo_code", mesMoLbtimeDto.getString("ctrl_mo_code"));
                            updateParams.add(dataRow);
                        }
                    } else {
                        // Out of range: with submit the record is updated to ctrl_wp_rs 2 at once.
                        // Then, only when the context wp_rs is 1, mes.msg.0839 is thrown with the
                        // gap and range text.
                        if (submit) {
                            mesMoLbtimeDto.setInt("ctrl_wp_rs", 2);
                            masLbScanCheckService.updateMesMoLbtime(mesMoLbtimeDto, mesMoLbtimeDataRow);
                        }
                        if (mesWpContext.getInt("wp_rs") == 1) {
                            // 超出时间范围，抛出异常
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0839", new Object[]{timeGap, timeRange}));
                        }
                    }
                }
            }
        }
        // The queued in-range updates are written in one updateTable call, reached only when no
        // lot threw above.
        if (updateParams.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lbtime", updateParams);
        }
    }

    /**
     * 按工单和工序代码检查并获取工单工序，检查类型按工序操作类型wp_type决定
     */
    public DataRow getWpInfo(final DataRow params) {
        // Called by mesLbCodeInfo, checkSampleQC and checkMoWp, each caching the result under
        // wp_info.
        return masLbScanCheckService.getWpInfo(params);
    }

    /**
     * 检查连批对应的基本信息
     * @param mesWpContext 提交的相关参数
     */
    @SuppressWarnings("unchecked")
	public void mesLbCodeInfo(final DataRow mesWpContext) {
        // Becomes "y" when the step has is_bat_exec "y" and the caller set no is_lbwp_by_grp, or
        // when the caller set is_lbwp_by_grp to "y". The result is written back to the context.
        String isLbwpByGrp = "n";  // 连批 是否连批作业
        // 根据工单号加载工单信息
        if (mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.notExistsOrIsEmpty("mo_info")) {
            // Same order loading as in check(). It runs here when check() had no mo_code, or when
            // called through a wpcl wrapper.
            final DataRow moInfo = getMoInfo(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"));
            if (null != moInfo) {
                mesWpContext.setObject("mo_info", moInfo);
                mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
                mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
                mesWpContext.setString("prod_name", moInfo.getString("prod_name"));
                mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
                mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
                // A pending order stops lot resolution here, before cur_lbs is replaced by
                // database rows, so callers must test production_confirm before reading lb_info.
                if (moInfo.existsAndNotEmpty("production_confirm") && "y".equals(moInfo.getString("production_confirm"))) {
                    // 工单待确认生产
                    mesWpContext.setString("production_confirm", "y");
                    return;
                }
            }
        }
        if(mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.existsAndNotEmpty("wp_code")
                && mesWpContext.notExistsOrIsEmpty("wp_info")){
            // getWpInfo runs before the group decision below, because the step's is_bat_exec feeds
            // it.
            final DataRow wpInfo = this.getWpInfo(mesWpContext);
            mesWpContext.setObject("wp_info", wpInfo);
            if (mesWpContext.notExistsOrIsEmpty("is_lbwp_by_grp") && "y".equals(wpInfo.getString("is_bat_exec"))) {
                isLbwpByGrp = "y";
            }
        }

        if (mesWpContext.existsAndNotEmpty("is_lbwp_by_grp") && "y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
            isLbwpByGrp = "y";
        }
        mesWpContext.setString("is_lbwp_by_grp", isLbwpByGrp);
        final List<DataRowImpl> curLbs = new ArrayList<>();

        DataTable curLbsDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // 未传入批次时按临时批次组加载批次
        if (curLbsDataTable.isEmpty() && mesWpContext.existsAndNotEmpty("tmp_lb_grp")) {
            // An empty cur_lbs with tmp_lb_grp loads every lot of that temporary group; mo_code
            // and a loaded mo_info are required for the date window.
            checkHelper.checkParams(mesWpContext, new String[] {"mo_code"}, 3L);
            final DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            mesWpContext.setDate("before_date", moInfo.getDate("created_date"));
            mesWpContext.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            String lbSql = "select lb_code from mes_mo_lb\nwhere org_code =:org_code and mo_code =:mo_code and tmp_lb_grp =:tmp_lb_grp and created_date between :before_date and :after_date";
            // The context itself is the parameter row, so its org_code, mo_code, tmp_lb_grp and
            // the dates just set bind the query. No lot throws mes.msg.0800.
            DataTable dataTable =  masterDaoHelper.select(lbSql, mesWpContext);
            if (dataTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0800", new Object[] {mesWpContext.getString("tmp_lb_grp")}));
            } else {
                curLbsDataTable = dataTable;
                mesWpContext.setObject("cur_lbs", curLbsDataTable);
            }
        }

        if(curLbsDataTable.isNotEmpty()){
            //判断重复添加相同的批次
            final HashSet<String> repeat = new HashSet<>(); //记录下已经存在hashset中的对象数据
            // Duplicate lot codes in one scan are refused with mes.msg.0801, naming the code whose
            // second occurrence made HashSet.add return false.
            for (DataRow mesMoLbDataRow : curLbsDataTable.getRows()) {
                if (!repeat.add(mesMoLbDataRow.getString("lb_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0801", new Object[] {mesMoLbDataRow.getString("lb_code")}));
                }
            }
            // Loads the scanned lots' database rows and, for group work, their group members. It
            // may replace cur_lbs and mo_info, and set lbs_by_grp, lbs_grp, is_tmp_grp and
            // production_confirm.
            final List<DataRowImpl> allLbs = this.getLbsAndGrpLbs(mesWpContext);
            final DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            // prod_code is put on every loaded lot: from mo_info for lots of the current order,
            // from bs_mo for lots of other orders, with checkData throwing when that order is
            // missing.
            Map<String, List<DataRowImpl>> mesMoLbByMoCode = allLbs.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
            if (mesMoLbByMoCode.size() > 0){
                for (Map.Entry<String, List<DataRowImpl>> entry : mesMoLbByMoCode.entrySet()){
                    String moCode = entry.getKey();
                    List<DataRowImpl> mesMoLbList = entry.getValue();
                    String prodCode = null;
                    if (moCode.equals(moInfo.getString("mo_code"))){
                        prodCode = moInfo.getString("prod_code");
                    }else{
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", moInfo.getString("org_code"));
                        dataRow.setString("mo_code", moCode);
                        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", dataRow,1L);
                        prodCode = bsMoDataRow.getString("prod_code");
                    }
                    for (DataRow mesMoLb : mesMoLbList){
                        mesMoLb.setString("prod_code", prodCode);
                    }
                }
            }
            // Rows by lot code; for each scanned code only the first row of its group is used
            // below.
            Map<String, List<DataRowImpl>> mesMoLbByLbCode = allLbs.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
            // An order whose init_lbtype_code key is present but empty is refused with
            // mes.msg.1173.
            if (moInfo.existsAndIsEmpty("init_lbtype_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", new Object[] {moInfo.getString("mo_code")}));
            }
            // Refuses an order whose route converts lots (is_tf_lb "y") into the same lot type the
            // order starts with; the first such step is named in mes.msg.1199.
            String sql = "select a.mo_code, a.wp_code, a.new_lbtype_code\n" +
                    " from bs_mo_tpwp a\n" +
                    " where a.org_code =:org_code and a.mo_code =:mo_code and a.is_tf_lb = 'y' and a.new_lbtype_code is not null" +
                    " and exists (select 1 from bs_mo x where x.org_code = a.org_code and x.mo_code = a.mo_code and x.init_lbtype_code = a.new_lbtype_code)";
            DataTable bsMoTpwpDataTable = this.masterDaoHelper.select(sql, moInfo);
            if (bsMoTpwpDataTable.isNotEmpty()){
                DataRow dataRow = bsMoTpwpDataTable.get(0);
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1199", new Object[] {dataRow.getString("mo_code"), dataRow.getString("new_lbtype_code"), dataRow.getString("wp_code")}));
            }

            // cur_lbs is read again because getLbsAndGrpLbs may have replaced it.
            DataTable newCurLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (final Iterator iterator = newCurLbDataTable.getRows().iterator(); iterator.hasNext();) {
                final DataRow curLb = (DataRow) iterator.next();
                String lbCode = curLb.getString("lb_code");
                // lb_code is set on the context each round so the not-defined message below names
                // the current lot.
                mesWpContext.setString("lb_code", lbCode);

                DataRowImpl lbInfo = null;
                if (mesMoLbByLbCode.containsKey(lbCode)) {
                    lbInfo = mesMoLbByLbCode.get(lbCode).get(0);
                }
                // For an mo_type 2 order, a lot that is missing or belongs to another order is
                // resolved through checkCustomerReturnLb, passing the found row's prod_code when
                // there is one.
                if(moInfo.getInt("mo_type") == 2 && (null == lbInfo || !lbInfo.getString("mo_code").equals(moInfo.getString("mo_code")))) {
                    // 客户退回批次追溯对应工单
                    lbInfo = masLbScanCheckService.checkCustomerReturnLb(moInfo, lbCode, null != lbInfo ? lbInfo.getString("prod_code") : null);
                }
                // 批次属于其他工单时处理跨单返回
                if (null != lbInfo && lbInfo.getInt("wp_rs") == 0 && lbInfo.getInt("ng_judge_type") == 4
                        && moInfo.getInt("mo_type") == 1 && !lbInfo.getString("mo_code").equals(moInfo.getString("mo_code"))) {
                    // Cross-order return applies only to an mo_type 1 order and a lot of another
                    // order held at wp_rs 0 with ng_judge_type 4. The lot's product must equal the
                    // order's, else mes.msg.0886.
                    if (!lbInfo.getString("prod_code").equals(moInfo.getString("prod_code"))) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0886", new Object[] {lbCode,
                                columnMapHelper.getColumnValueName("mo_type", 1)}));
                    }
                    //过滤掉原始批次相同批次组, 添加用于连批作业
                    List<DataRow> acrossLbSource = new ArrayList<>(); //跨单返回值
                    // acrossLbSource is filled by checkInsideReturnLb and then extended with
                    // update rows for the other members of the lot's group.
                    List<DataRow> otherGrpLbs = new ArrayList<>();
                    //处理连批
                    if ("y".equals(isLbwpByGrp) && lbInfo.existsAndNotEmpty("lb_grp")) {
                        // lbs_by_grp comes from getLbsAndGrpLbs. A group already used (its value
                        // set to null below) skips this scanned lot with continue, so it is not
                        // added to the result.
                        final Map<String, List<DataRow>> map = (Map<String, List<DataRow>>)mesWpContext.getObject("lbs_by_grp", Map.class);
                        if(null != map && map.size() > 0) {
                            if (null == map.get(lbInfo.getString("lb_grp"))) {
                                continue;
                            }
                            final List<DataRow> grpLbs = map.get(lbInfo.getString("lb_grp"));
                            // Group members other than the scanned lot must pass
                            // checkLbAndGrpLbAsSample against it.
                            otherGrpLbs = grpLbs.stream().filter(lb -> !lbCode.equals(lb.getString("lb_code"))).collect(Collectors.toList()); // 排除当前批次,筛选出相同批次组的其余批次
                            // 校验当前批次与相同批次组的其余批次
                            if(otherGrpLbs.size()>0) {
                                masLbScanCheckService.checkLbAndGrpLbAsSample(lbInfo, otherGrpLbs);
                            }
                        }
                    }
                    //处理跨单返回
                    lbInfo = masLbScanCheckService.checkInsideReturnLb(moInfo, lbInfo, acrossLbSource);
                    //被影响到的其余相同批次组批次，添加标记
                    if (acrossLbSource.size() > 0 && otherGrpLbs.size() > 0) {
                        // When the return produced source rows, every other group member gets an
                        // update row with is_chg_lb "y", the current user, this order as
                        // chg_mo_code and server time; its old_ values are kept alongside.
                        for (DataRow lbGrp : otherGrpLbs) {
                            DataRow updateDataRow = DataRowImpl.create();
                            updateDataRow.setObject("old_org_code", lbGrp.getObject("org_code"));
                            updateDataRow.setObject("old_mo_code", lbGrp.getObject("mo_code"));
                            updateDataRow.setObject("old_lb_code", lbGrp.getObject("lb_code"));
                            updateDataRow.setObject("old_is_chg_lb", lbGrp.getObject("is_chg_lb"));
                            updateDataRow.setObject("old_chg_mo_code", lbGrp.getObject("chg_mo_code"));
                            updateDataRow.setObject("old_chglb_user", lbGrp.getObject("chglb_user"));
                            updateDataRow.setString("is_chg_lb", "y");
                            updateDataRow.setString("chglb_user", requestHelper.getUser().getUserCode());
                            updateDataRow.setString("chg_mo_code", moInfo.getString("mo_code"));
                            updateDataRow.setDate("chglb_date", masterDaoHelper.getServerDateTime());
                            acrossLbSource.add(updateDataRow);
                        }
                    }
                    // Left in the context under across_lb_source; nothing in this method writes it
                    // to the database.
                    if (acrossLbSource.size() > 0) {
                        mesWpContext.setObject("across_lb_source", acrossLbSource);
                    }
                }
                // 工单中未找到批次，查找外部批次
                if (null == lbInfo) {
                    // For a lot code not found in this order, checkExternalLb is tried; a null
                    // result throws the not-defined message naming org_code, mo_code and lb_code.
                    lbInfo = masLbScanCheckService.checkExternalLb(moInfo, lbCode);
                }
                if (null == lbInfo) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext, new String[] {"org_code", "mo_code", "lb_code"}));
                }
                final DataRowImpl curLbDb = lbInfo;
                // Sum of lb_qty over the other members of the lot's group, excluding the scanned
                // lot. For example, members of 20 and 30 give 50.
                BigDecimal totalCapacity = BigDecimal.valueOf(0L);
                // 普通连批
                if ("y".equals(isLbwpByGrp) && curLbDb.existsAndNotEmpty("lb_grp") && "n".equals(mesWpContext.getString("is_tmp_grp"))) {
                    // Regular groups look up lbs_by_grp by lb_grp; this branch requires is_tmp_grp
                    // "n".
                    final Map<String, List<DataRow>> map = (Map<String, List<DataRow>>)mesWpContext.getObject("lbs_by_grp", Map.class);
                    if(null != map && map.size() > 0) {
                        if (null == map.get(curLbDb.getString("lb_grp"))) {
                            continue;
                        }
                        final List<DataRow> grpLbs = map.get(curLbDb.getString("lb_grp"));
                        final List<DataRow> otherGrpLbs = grpLbs.stream().filter(lb -> !curLbDb.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList()); // 排除当前批次,筛选出相同批次组的其余批次
                        curLbDb.setObject("grp_other_lbs", otherGrpLbs);
                        if (otherGrpLbs != null && otherGrpLbs.size()>0){
                            for(DataRow grpLbDataRow : otherGrpLbs){
                                totalCapacity = NumberUtils.add(totalCapacity, grpLbDataRow.getNumeric("lb_qty"));
                            }
                        }
                        // Marks the group used, so a second scanned lot of the same group is
                        // skipped with continue and the group is handled once.
                        map.put(curLbDb.getString("lb_grp"), null);
                    }
                }
                // 临时批次组连批
                if ("y".equals(isLbwpByGrp) && curLbDb.existsAndNotEmpty("tmp_lb_grp") && "y".equals(mesWpContext.getString("is_tmp_grp"))) {
                    // Temporary groups look up lbs_by_grp by tmp_lb_grp; this branch requires
                    // is_tmp_grp "y".
                    final Map<String, List<DataRow>> map = (Map<String, List<DataRow>>)mesWpContext.getObject("lbs_by_grp", Map.class);
                    if(null != map && map.size() > 0) {
                        if (null == map.get(curLbDb.getString("tmp_lb_grp"))) {
                            continue;
                        }
                        final List<DataRow> grpLbs = map.get(curLbDb.getString("tmp_lb_grp"));
                        final List<DataRow> otherGrpLbs = grpLbs.stream().filter(lb -> !curLbDb.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList()); // 排除当前批次,筛选出相同批次组的其余批次
                        curLbDb.setObject("grp_other_lbs", otherGrpLbs);
                        if (otherGrpLbs != null && otherGrpLbs.size()>0){
                            for(DataRow grpLbDataRow : otherGrpLbs){
                                totalCapacity = NumberUtils.add(totalCapacity, grpLbDataRow.getNumeric("lb_qty"));
                            }
                        }
                        // Same one-time use as for regular groups.
                        map.put(curLbDb.getString("tmp_lb_grp"), null);
                    }
                }
                // 批次组其余批次的数量合计
                lbInfo.setNumeric("lb_grp_capacity", totalCapacity);

                // 备注
                if (curLb.existsAndNotEmpty("lbwp_remark")) {
                    // Values the operator entered on the scanned row are copied onto the database
                    // row, which replaces the scanned row in cur_lbs.
                    curLbDb.setString("lbwp_remark", curLb.getString("lbwp_remark"));
                }

                if (curLb.existsAndNotEmpty("mo_job_dt_code")) {
                    curLbDb.setString("mo_job_dt_code", curLb.getString("mo_job_dt_code"));
                }

                if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                    curLbDb.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
                }
                if (curLb.existsAndNotEmpty("lbwp_ng_judge_qty")) {
                    curLbDb.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lbwp_ng_judge_qty"));
                }
                if (curLb.existsAndNotEmpty("cur_rs")) {
                    curLbDb.setInt("cur_rs", curLb.getInt("cur_rs"));
                }
                if (curLb.existsAndNotEmpty("final_rs")) {
                    curLbDb.setInt("final_rs", curLb.getInt("final_rs"));
                }
                // 批次解绑标志
                if ("y".equals(curLbDb.getString("is_tf_lb"))) {
                    // is_unbind_lbwp is taken from the scan only for a converted lot (is_tf_lb
                    // "y") that already has a new_lb_code.
                    if (curLbDb.existsAndNotEmpty("new_lb_code") && curLb.existsAndNotEmpty("is_unbind_lbwp")) {
                        curLbDb.setString("is_unbind_lbwp", curLb.getString("is_unbind_lbwp"));
                    }
                }
                // 结果参数处理 未设置时取作业上下文的值
                if (curLbDb.notExistsOrIsEmpty("cur_rs")) {
                    // cur_rs and final_rs fall back to the context's wp_rs and final_rs, which
                    // check() defaults to 1.
                    curLbDb.setInt("cur_rs", mesWpContext.getInt("wp_rs"));
                }
                if (curLbDb.notExistsOrIsEmpty("final_rs")) {
                    curLbDb.setInt("final_rs", mesWpContext.getInt("final_rs"));
                }
                // Group members inherit the scanned row's remark, job detail and judgement fields
                // and the same result defaults, so the whole group is reported alike.
                if(curLbDb.existsAndNotEmpty("grp_other_lbs")) {
                    final List<DataRow> grpOtherLbs = (List<DataRow>) curLbDb.getObject("grp_other_lbs", List.class);
                    for (final DataRow lbGrp : grpOtherLbs) {
                        if (curLb.existsAndNotEmpty("lbwp_remark")) {
                            lbGrp.setString("lbwp_remark", curLb.getString("lbwp_remark"));
                        }

                        if (curLb.existsAndNotEmpty("mo_job_dt_code")) {
                            lbGrp.setString("mo_job_dt_code", curLb.getString("mo_job_dt_code"));
                        }

                        if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                            lbGrp.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
                        }
                        if (curLb.existsAndNotEmpty("lbwp_ng_judge_qty")) {
                            lbGrp.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lbwp_ng_judge_qty"));
                        }

                        if (lbGrp.notExistsOrIsEmpty("cur_rs")) {
                            lbGrp.setInt("cur_rs", mesWpContext.getInt("wp_rs"));
                        }
                        if (lbGrp.notExistsOrIsEmpty("final_rs")) {
                            lbGrp.setInt("final_rs", mesWpContext.getInt("final_rs"));
                        }

                        // 批次组批次解绑标志
                        if (lbGrp.existsAndNotEmpty("is_tf_lb") && lbGrp.getString("is_tf_lb").contentEquals("y")) {
                            if (lbGrp.existsAndNotEmpty("new_lb_code") && curLb.existsAndNotEmpty("is_unbind_lbwp")) {
                                lbGrp.setString("is_unbind_lbwp", curLb.getString("is_unbind_lbwp"));
                            }
                        }
                    }
                }
                // A converted lot whose new_lb_code differs from its own code is refused with
                // mes.msg.0806, unless this scan unbinds it with is_unbind_lbwp "y".
                if (curLbDb.existsAndNotEmpty("new_lb_code") && !curLbDb.getString("new_lb_code").equals(curLbDb.getString("lb_code"))) {
                    if (curLbDb.notExistsOrIsEmpty("is_unbind_lbwp") || curLbDb.getString("is_unbind_lbwp").equals("n")) {
                        String newLbCode = curLbDb.getString("new_lb_code");
                        // A new_lb_code of "-" is replaced in the message by up to three codes
                        // from mes_mo_tflb joined with "、"; with five rows only the first three
                        // are shown.
                        if ("-".equals(newLbCode)) {
                            sql = "select new_lb_code from mes_mo_tflb\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                            DataTable mesMoTflbDataTable = masterDaoHelper.select(sql, curLbDb.asMap());
                            if (mesMoTflbDataTable.isNotEmpty()) {
                                List<String> newLbCodeList = mesMoTflbDataTable.stream().map(mesMoTflb -> mesMoTflb.getString("new_lb_code"))
                                        .collect(Collectors.toList());
                                if (newLbCodeList.size() > 3) {
                                    newLbCodeList = newLbCodeList.subList(0, 3);
                                }
                                newLbCode = String.join("、", newLbCodeList);
                            }
                        }
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0806", new Object[] {curLbDb.getString("lb_code"), newLbCode}));
                    }
                }
                // A lot already moved to another order (is_chg_lb "y") is refused, naming
                // chg_mo_code.
                if ("y".equals(curLbDb.getString("is_chg_lb"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0807", new Object[] {curLbDb.getString("lb_code"), curLbDb.getString("chg_mo_code")}));
                }
                curLbs.add(curLbDb);
            }
        }
        // cur_lbs now holds the database rows, not the scanned rows, and lb_info is the first of
        // them. An empty list has no first row.
        DataTable dataTable = new DataTable();
        dataTable.addRows(curLbs);
        mesWpContext.setObject("cur_lbs", dataTable);
        final DataRow firstLbInfo = curLbs.get(0);
        mesWpContext.setObject("lb_info", curLbs.get(0));
        // Outside a cl_code flow, a completed first lot that was converted is refused with
        // mes.msg.0806. Here the code list excludes tf_src_type 2 and 3 and is joined with commas.
        if (mesWpContext.notExistsOrIsEmpty("cl_code") && "y".equals(curLbs.get(0).getString("is_wp_cmp"))
                && "y".equals(firstLbInfo.getString("is_tf_lb")) && firstLbInfo.existsAndNotEmpty("new_lb_code")) {
            String newLbCode = firstLbInfo.getString("new_lb_code");
            if ("-".equals(newLbCode)) {
                final String sql = "select new_lb_code from mes_mo_tflb\n" +
                        " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and tf_src_type not in (2, 3)";
                DataTable mesMoTflbDataTable = masterDaoHelper.select(sql, curLbs.get(0).asMap());
                if (mesMoTflbDataTable.isNotEmpty()) {
                    List<String> newLbCodeList = mesMoTflbDataTable.stream().map(mesMoTflb -> mesMoTflb.getString("new_lb_code"))
                            .collect(Collectors.toList());
                    if (newLbCodeList.size() > 3) {
                        newLbCodeList = newLbCodeList.subList(0, 3);
                    }
                    newLbCode = String.join(",", newLbCodeList);
                }
            }
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0806", new Object[] {curLbs.get(0).getString("lb_code"), newLbCode}));
        }
        // Unless cl_code is set or wp_type is 7 or 9, the first lot may be moved to the other-side
        // order of the same work plan, and the context's order fields are then replaced by that
        // order's.
        if (mesWpContext.notExistsOrIsEmpty("cl_code") && (mesWpContext.notExistsOrIsEmpty("wp_type")
                || (mesWpContext.getInt("wp_type") != 9 && mesWpContext.getInt("wp_type") != 7))) {//wp_type 为 9 或 7 时不判断
            final DataRow otherSmtMoDataRow = this.checkLbIdIsSmtMoFrontAndBack(mesWpContext.getObject("mo_info", DataRow.class), curLbs.get(0));
            if (null != otherSmtMoDataRow) {
                mesWpContext.setObject("mo_info", otherSmtMoDataRow);
                mesWpContext.setString("mo_code", otherSmtMoDataRow.getString("mo_code"));
                mesWpContext.setInt("mo_type", otherSmtMoDataRow.getInt("mo_type"));
                mesWpContext.setString("prod_code", otherSmtMoDataRow.getString("prod_code"));
                mesWpContext.setString("prod_name", otherSmtMoDataRow.getString("prod_name"));
                mesWpContext.setString("phase_code", otherSmtMoDataRow.getString("phase_code"));
                mesWpContext.setString("pl_code", otherSmtMoDataRow.getString("pl_code"));
            }
        }
        // Read again because the order may just have been switched; init_lbtype_code is checked
        // again for it.
        final DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        if (moInfo.existsAndIsEmpty("init_lbtype_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", new Object[] {moInfo.getString("mo_code")}));
        }
        // Route steps and structure of the order now in the context are stored as Lists for
        // checkMoWp, getLbWps and wpTimeControll.
        final List<DataRowImpl> wpList = masLbScanCheckService.getWpList(moInfo);
        mesWpContext.setObject("mo_tpwps", wpList);
        final List<DataRowImpl> tpstruList = this.getTpstruList(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"), wpList);
        mesWpContext.setObject("mo_tpstrus", tpstruList);
        //wp_type 为空或者不等于9 都要进行校验
        if (mesWpContext.notExistsOrIsEmpty("wp_type") || mesWpContext.getInt("wp_type") != 9) {
            // Cross-order checks of MasLbScanCheckService are skipped only for wp_type 9.
            masLbScanCheckService.lbAcrossMoWp(mesWpContext);
        }

        //判断批次是否返工
        DataRow dataRow = DataRowImpl.create();
        // Rework is tested for the first lot under its own mo_code. A match only sets is_rework
        // "y"; it does not send the scan to the rework service.
        dataRow.addAll(curLbs.get(0));
        String sql = "select global_id from mes_mo_lb_rp\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
        if (masterDaoHelper.hasData(sql, dataRow)) {
            mesWpContext.setString("is_rework", "y");
        }
    }

	/**
	 * @param mesWpContext cur_lbs
	 * @return List<DataRowImpl>
	 */
	private List<DataRowImpl> getLbsAndGrpLbs(DataRow mesWpContext) {
		// Works in four stages: load the scanned lots, keep one row per code, resolve the order,
		// then for group work load the group members.
		DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);

		// 筛选出 lb_code 所有的值（列表）
		List<String> lbCodeList = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());

		// ① 查询客户条码信息 - 特定工站且传进来MO号时，按MO创建时间到次日查询
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", mesWpContext.getString("org_code"));

		// 此为需要处理的核心List，返回的结构体
		List<DataRowImpl> allLbs = new ArrayList<>();

		// Default query by organisation and lot code only, so one code can match rows of several
		// orders.
		String lbSql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty,m.lbtype_code, m.lb_grp, m.tmp_lb_grp,"
				+ " m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb,"
				+ " m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty,"
				+ " m.wp_sp_qty, m.wp_rw_qty, m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
				+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times, m.is_sdcl, m.sd_cl_user,"
				+ " m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.created_date, m.next_wp_code"
				+ "\n from mes_mo_lb m"
				+ "\n where m.org_code =:org_code and m.lb_code in (:lb_code)";
		// 仅当满足以下条件时，使用更复杂的 SQL 查询，带后24小时
		if (mesWpContext.existsAndNotEmpty("wp_type") && //
				(mesWpContext.getInt("wp_type") == 8 || mesWpContext.getInt("wp_type") == 7 || mesWpContext.getInt("wp_type") == 9) //
				&& mesWpContext.existsAndNotEmpty("mo_code")) {
			// For wp_type 7, 8 or 9 with a known order, the query is limited to that order and its
			// date window.
			dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
			DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
			dataRow.setDate("before_date", moInfo.getDate("created_date"));
			dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			lbSql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty, m.lbtype_code, m.lb_grp, m.tmp_lb_grp,"
					+ " m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb,"
					+ " m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty,"
					+ " m.wp_sp_qty, m.wp_rw_qty, m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
					+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times, m.is_sdcl, m.sd_cl_user,"
					+ " m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.created_date, m.next_wp_code"
					+ "\n from mes_mo_lb m"
					+ "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code)"
					+ " and m.created_date between :before_date and :after_date";
		}

		// 500 lot codes per IN list, with rows from all groups merged into one table.
		List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
		DataTable dataTable = new DataTable();
		for (List<String> lbCodes : grpList) {
			dataRow.setObject("lb_code", lbCodes);

			DataTable temp = masterDaoHelper.select(lbSql, dataRow);
			dataTable.addRows(temp.getRows());
		}

		// lbCodeList 得到的所有值 经遍历后都查询到的范围
		List<DataRowImpl> queryMesMoLbList = dataTable.getRows();

		// 按照 created_date global_id DESC排序
		if (queryMesMoLbList.size() > 0) {
			// Newest first by created_date, with ties broken by global_id compared as strings,
			// both descending, so the first row per code is the latest.
			queryMesMoLbList = queryMesMoLbList.stream()//
					.sorted(
							Comparator.comparing((DataRow row) -> row.getDate("created_date"), Comparator.reverseOrder())//
									.thenComparing((row) -> row.getString("global_id"), Comparator.reverseOrder())//
					)
					.collect(Collectors.toList());
		}

		// ② 处理前端map数据[{qty:, lb_code: }]
		for (DataRow lbInfo : curLbDataTable.getRows()) {

			// 一般 过滤后 List只有一条数据 ,前端页面展示mo_code条码数量>1 筛选不为空
			List<DataRowImpl> lbByMoInfos = null;

			// 只留下 1:1 的条码数据
			List<DataRowImpl> temp = queryMesMoLbList.stream()//
					.filter(mesMoLb -> mesMoLb.getString("lb_code").equals(lbInfo.getString("lb_code")))//
					.collect(Collectors.toList());

			// With a context mo_code, all rows of that order are kept for the code.
			if (mesWpContext.existsAndNotEmpty("mo_code")) {
				// 筛选mo_code相同的数据
				lbByMoInfos = temp.stream()//
						.filter(obj -> obj.getString("mo_code").equals(mesWpContext.getString("mo_code")))//
						.collect(Collectors.toList());
			}

			// Otherwise the newest row of any order is taken, one per scanned code. Codes with no
			// row are dropped here and handled later in mesLbCodeInfo.
			if (CollectionUtils.isEmpty(lbByMoInfos)) {
				if (temp.size() > 0) {
					allLbs.add(temp.get(0));// 结果为1:1数据
				}
			} else {
				allLbs.addAll(lbByMoInfos);
			}
		}

		// ③ 从查询出来的条码信息中获取组织和MO
		String orgCode = null;
		String moCode = null;
		Date moCreateDate = null;
		// Without a context mo_code, the order comes from the first resolved lot. No row at all
		// throws not-defined for the first lot code.
		if (mesWpContext.notExistsOrIsEmpty("mo_code")) {
			if (allLbs.size() <= 0) {
				// For wp_type 9 the message row is the context, after its lb_code is set;
				// otherwise a fresh row is used.
				if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 9) {
					DataTable curLbsDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
					mesWpContext.setString("lb_code", curLbsDataTable.get(0).getString("lb_code"));
					throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext, new String[] { "org_code", "lb_code" }));
				}
				DataRow temp = DataRowImpl.create();
				temp.setString("org_code", mesWpContext.getString("org_code"));
				temp.setString("lb_code", lbCodeList.get(0));
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(temp, new String[] { "org_code", "lb_code" }));
			}

			orgCode = allLbs.get(0).getString("org_code");
			moCode = allLbs.get(0).getString("mo_code");

			// 获取MO和组织
			DataRow moInfo = this.getMoInfo(orgCode, moCode);

			// The resolved order becomes the context's order with the same fields check() sets,
			// and its created_date is kept for the group window.
			if (null != moInfo) {
				// 保存工单信息
				mesWpContext.setObject("mo_info", moInfo);

				// 保存工单基本信息 - 为了方便从context里取值
				mesWpContext.setString("mo_code", moInfo.getString("mo_code"));
				mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
				mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
				mesWpContext.setString("prod_name", moInfo.getString("prod_name"));
				mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
				mesWpContext.setString("pl_code", moInfo.getString("pl_code"));

				moCreateDate = moInfo.getDate("created_date");
			}

			// A pending order returns the lots now, before any group lookup, with
			// production_confirm on the context.
			if (moInfo.existsAndNotEmpty("production_confirm") && "y".equals(moInfo.getString("production_confirm"))) {
				mesWpContext.setString("production_confirm", "y");
				return allLbs;
			}

		} else {
			// 从context信息获取mo信息
			DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
			// With a context mo_code, mo_info must already be loaded.
			orgCode = moInfo.getString("org_code");
			moCode = moInfo.getString("mo_code");
			moCreateDate = moInfo.getDate("created_date");
		}

		// ④ 根据分组获取所有分组条码信息
		// 是否启用分组条码
		String isLbwpByGrp = mesWpContext.getString("is_lbwp_by_grp");
		// Group loading runs only for group work with at least one resolved lot; is_tmp_grp starts
		// as "n".
		if ("y".equals(isLbwpByGrp) && allLbs.size() > 0) {
			// 默认不是临时组
			mesWpContext.setString("is_tmp_grp", "n");

			// Only the first resolved lot decides whether the scan belongs to the current order.
			boolean lbCodeInCurMo = false;// 扫描的条码属于相同MO
			DataRowImpl lbInfo = allLbs.get(0);
			if (lbInfo.getString("mo_code").equals(moCode)) {
				lbCodeInCurMo = true;
			}

			dataRow.setString("mo_code", moCode);
			dataRow.setDate("before_date", moCreateDate);
			// Group queries use the order's date window from creation to one day after now.
			dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

			// A lot of the current order with temporary groups: all members of each tmp_lb_grp are
			// loaded and keyed by it, and is_tmp_grp becomes "y" only when some member was found.
			if (lbCodeInCurMo) {
				// lbCodeInCurMo为true,则分组条码就在临时组条码带出的数据中
				// 获取临时组条码信息
				Set<String> tmpLbGrps = allLbs.stream()//
						.filter(lb -> lb.existsAndNotEmpty("tmp_lb_grp"))//
						.map(grpLb -> grpLb.getString("tmp_lb_grp"))//
						.collect(Collectors.toSet());

				// 若有临时组条码，则通过临时组条码得到分组条码集合列表
				if (tmpLbGrps.size() > 0) {
					lbSql = "select m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty," + " m.lbtype_code, m.lb_grp,"
							+ " m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type,"
							+ " m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code,"
							+ " m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty,"
							+ " m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
							+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times,"
							+ " m.is_sdcl, m.sd_cl_user, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.next_wp_code"
							+ "\n from mes_mo_lb m"
							+ "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.tmp_lb_grp =:tmp_lb_grp"
							+ " and m.created_date between :before_date and :after_date";

					List<DataRowImpl> allMoLbGrpList = new ArrayList<>();
					// 根据tmpLbGrp分组分离List<DataRowImpl>
					Map<String, List<DataRowImpl>> lbsByLbGrp = new HashMap<>(16);
					for (String tmpLbGrp : tmpLbGrps) {
						dataRow.setString("tmp_lb_grp", tmpLbGrp);
						dataTable = masterDaoHelper.select(lbSql, dataRow);
						allMoLbGrpList.addAll(dataTable.getRows());

						lbsByLbGrp.put(tmpLbGrp, dataTable.getRows());
					}

					// tmpLbGrps没查到 返回现有值
					if (allMoLbGrpList.size() == 0) {
						// No temporary member found: the resolved lots return without lbs_by_grp
						// and with is_tmp_grp "n"; lb_grp groups are not tried.
						return allLbs;
					}

					mesWpContext.setObject("lbs_grp", tmpLbGrps);
					mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
					mesWpContext.setString("is_tmp_grp", "y");

					return allLbs;
				}
			}

			// When no resolved lot has an lb_grp, each lot code is tried as a group code, and
			// reset lets the group rows replace cur_lbs.
			boolean reset = false;
			Set<String> lbGrps = allLbs.stream()//
					.filter(lb -> lb.existsAndNotEmpty("lb_grp"))//
					.map(grpLb -> grpLb.getString("lb_grp"))//
					.collect(Collectors.toSet());
			if (lbGrps.size() == 0) {
				// 若条码都没有lb_grp,则以条码作为lb_grp
				Set<String> lbIds = allLbs.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toSet());
				lbGrps.addAll(lbIds);
				reset = true;
			}

			// 条码不属于当前MO时，按条码所属MO查询
			if (!lbCodeInCurMo) {
				// A lot of another order reads groups within that order and its date window;
				// checkData throws if the order is missing.
				DataRow otherBsMoDataRow = DataRowImpl.create();
				otherBsMoDataRow.setString("org_code", orgCode);
				otherBsMoDataRow.setString("mo_code", lbInfo.getString("mo_code"));

				otherBsMoDataRow = checkHelper.checkData("bs_mo", otherBsMoDataRow, 1L);

				dataRow.setString("mo_code", otherBsMoDataRow.getString("mo_code"));

				dataRow.setDate("before_date", otherBsMoDataRow.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			}

			lbSql = "select m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty," + " m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type,"
					+ " m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code,"
					+ " m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty,"
					+ " m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
					+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times,"
					+ " m.is_sdcl, m.sd_cl_user, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.next_wp_code"
					+ "\n from mes_mo_lb m"
					+ "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_grp =:lb_grp"
					+ " and m.created_date between :before_date and :after_date";

			List<DataRowImpl> allMoLbGrpList = new ArrayList<>();
			Map<String, List<DataRowImpl>> lbsByLbGrp = new HashMap<>(16);
			// One query per group code. lbs_by_grp maps each code to its rows, an empty list when
			// none.
			for (String lbGrp : lbGrps) {
				dataRow.setString("lb_grp", lbGrp);
				dataTable = masterDaoHelper.select(lbSql, dataRow);
				allMoLbGrpList.addAll(dataTable.getRows());

				lbsByLbGrp.put(lbGrp, dataTable.getRows());
			}

			// No group rows at all: the resolved lots return and lbs_by_grp is not set.
			if (allMoLbGrpList.size() == 0) {
				return allLbs;
			}

			// 若从分组条码列表中查询到mes_mo_lb的数据
			if (reset) {
				// With reset, the group rows become both the returned lots and the new cur_lbs.
				allLbs = allMoLbGrpList; // 以分组查询结果作为当前条码
				dataTable = new DataTable();
				dataTable.addRows(allMoLbGrpList);
				mesWpContext.setObject("cur_lbs", dataTable);

				mesWpContext.setObject("lbs_grp", lbGrps);
				mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
			} else {
				mesWpContext.setObject("lbs_grp", lbGrps);
				mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
			}

		} else if ("y".equals(isLbwpByGrp) && CollectionUtils.isEmpty(allLbs)) {
			// 默认不是临时组
			mesWpContext.setString("is_tmp_grp", "n");
			// No lot resolved but group work is on: each scanned code is treated as a group code,
			// which requires mo_code.
			checkHelper.checkParams(mesWpContext, new String[] { "mo_code" }, 3L);

			// Default group query by organisation and group code, without order or date limits.
			lbSql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty,"
					+ " m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type,"
					+ " m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code,"
					+ " m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty,"
					+ " m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
					+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times,"
					+ " m.is_sdcl, m.sd_cl_user, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.created_date, m.next_wp_code"
					+ "\n from mes_mo_lb m"
					+ "\n where m.org_code =:org_code and m.lb_grp =:lb_grp";

			// wp_type 7, 8 or 9 limits it to the context order and its date window; dataRow
			// already holds mo_code from the first query, set under the same wp_type condition.
			if (mesWpContext.existsAndNotEmpty("wp_type") && //
					(mesWpContext.getInt("wp_type") == 8 || mesWpContext.getInt("wp_type") == 7 || mesWpContext.getInt("wp_type") == 9)) {

				lbSql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty,"
						+ " m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type,"
						+ " m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code,"
						+ " m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty,"
						+ " m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
						+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times,"
						+ " m.is_sdcl, m.sd_cl_user, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.created_date, m.next_wp_code"
						+ "\n from mes_mo_lb m"
						+ "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_grp =:lb_grp"
						+ " and m.created_date between :before_date and :after_date";

				DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
				dataRow.setDate("before_date", moInfo.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			}

			Map<String, List<DataRowImpl>> lbsByLbGrp = new HashMap<>(16);
			// lbs_grp here is the list of scanned codes, including codes with no group rows.
			List<String> lbGrps = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
			dataTable = new DataTable();
			for (DataRow lbGrp : curLbDataTable.getRows()) {
				dataRow.setString("lb_grp", lbGrp.getString("lb_code"));
				DataTable grpDataTable = masterDaoHelper.select(lbSql, dataRow);
				// Codes with no group rows are skipped without error.
				if (grpDataTable.isEmpty()) {
					continue;
				}

				List<DataRowImpl> queryAll = grpDataTable.getRows();
				// comparing reversed 时间倒序
				if (queryAll.size() > 1) {
					// Newest first; rows of the context order replace the list when there are any.
					queryAll = queryAll.stream()//
							.sorted(
									Comparator.comparing((DataRow row) -> row.getDate("created_date"), Comparator.reverseOrder())//
											.thenComparing((row) -> row.getString("global_id"), Comparator.reverseOrder())//
							)
							.collect(Collectors.toList());
				}

				// 优先取当前MO的条码
				List<DataRowImpl> lbGrpByMoList = queryAll.stream()//
						.filter(obj -> mesWpContext.getString("mo_code").equals(obj.getString("mo_code")))//
						.collect(Collectors.toList());
				if (lbGrpByMoList.size() > 0) {
					queryAll = lbGrpByMoList;
				}

				allLbs.addAll(queryAll);
				lbsByLbGrp.put(lbGrp.getString("lb_code"), queryAll);

				// The new cur_lbs gets one row per found group, holding only the lb_code of the
				// group's first row after sorting.
				DataRowImpl curLb = new DataRowImpl();
				curLb.setString("lb_code", queryAll.get(0).getString("lb_code"));
				dataTable.add(curLb);
			}

			// The context is updated only when at least one group was found.
			if (allLbs.size() > 0) {
				mesWpContext.setObject("cur_lbs", dataTable);
				mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
				mesWpContext.setObject("lbs_grp", lbGrps);
			}

		}

		return allLbs;

	}

    /**
     * Returns the MO info of another board side in the same work plan. This needs is_wp_cmp "y",
     * is_tf_lb "n", a step that is not a retest, and phase_type 2. Returns null otherwise,
     * including when the lot already exists under every other-side MO.
     */
    private DataRow checkLbIdIsSmtMoFrontAndBack(DataRow moInfo, DataRow curLbDb) {
        // Only a completed lot (is_wp_cmp "y") with is_tf_lb "n" qualifies.
        if (("y".equals(curLbDb.getString("is_wp_cmp"))) && ("n".equals(curLbDb.getString("is_tf_lb")))) {
            String sql = "select is_retest from bs_mo_tpwp where org_code =:org_code" +
                    " and mo_code =:mo_code" +
                    " and mo_tpwp_id =:mo_tpwp_id";
            // The lot row supplies org_code, mo_code and mo_tpwp_id. A current step with is_retest
            // "y" stops the search.
            DataRow bsMoTpwpDataRow = masterDaoHelper.selectOne(sql, curLbDb);
            if (bsMoTpwpDataRow != null && "y".equals(bsMoTpwpDataRow.getString("is_retest"))) {
                return null;
            }
            if (moInfo.getInt("phase_type") == 2) {
                //查找同一工作计划下另一面的mo
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", moInfo.getString("org_code"));
                dataRow.setString("wplan_code", moInfo.getString("wplan_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setInt("bom_side", moInfo.getInt("bom_side"));
                // Other orders of the same work plan whose bom_side is neither 0 nor this order's
                // side.
                sql = "select a.org_code, a.wplan_code, a.mo_code, a.mo_type, b.bom_side from bs_mo a" +
                        "\n left join bs_mo_smt b on a.org_code = b.org_code and a.mo_code = b.mo_code" +
                        "\n where a.org_code =:org_code and a.wplan_code =:wplan_code and a.mo_code <> :mo_code and b.bom_side not in (0,:bom_side)";
                DataTable bsMoDataTable = masterDaoHelper.select(sql, dataRow);
                if (bsMoDataTable.isNotEmpty()) {
                    for (DataRow otherBsMoDataRow : bsMoDataTable.getRows()) {
                        dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", moInfo.getString("org_code"));
                        dataRow.setString("mo_code", otherBsMoDataRow.getString("mo_code"));
                        dataRow.setString("lb_code", curLbDb.getString("lb_code"));
                        sql = "select global_id from mes_mo_lb" +
                                "\n where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                        DataTable mesMoLbDataTable = masterDaoHelper.select(sql, dataRow);
                        // The first such order with no mes_mo_lb row for this lot code is loaded
                        // through getMoInfo and returned, so its status and exception checks also
                        // run.
                        if (mesMoLbDataTable.isEmpty()) { //未产生另外一个面的mo投产 为正面
                            moInfo = this.getMoInfo(otherBsMoDataRow.getString("org_code"), otherBsMoDataRow.getString("mo_code"));
                            return moInfo; //另外一面mo不为已投产的反面
                        }

                    }
                }

            }
        }
        return null;
    }

    /**
     * Loads the MO's structure rows and links each one to its step and predecessor step. It then
     * flags first, last and next-is-defect-handling on the steps. Throws mes.msg.0808 or
     * mes.msg.0892 when no first or last collection step is found.
     */
    public List<DataRowImpl> getTpstruList(String orgCode, String moCode, List<DataRowImpl> bsMoTpwps) {
        return masLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwps);
    }

    /**
     * 获取前面最近的有效采集工序（采集点、非随机、非不良处理工序）
     */
    public List<DataRowImpl> getPrevClctNotRndWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        return masLbScanCheckService.getPrevClctNotRndWps(i, moCode, wpCode, isPass, tpstruList);
    }

    public void fillLbTrackWp(DataRow mesWpContext) {
        masLbScanCheckService.fillLbTrackWp(mesWpContext);
    }

    public void fillSpareLbTrackWp(DataRow mesWpContext) {
        masLbScanCheckService.fillSpareLbTrackWp(mesWpContext);
    }

    /**
     * 获取下道工序；未指定工序时获取首道工序
     */
    public List<DataRowImpl> getNextWps(String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        return masLbScanCheckService.getNextWps(wpCode, isPass, tpstruList);
    }

    public List<DataRowImpl> getPrevWps(String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        return masLbScanCheckService.getPrevWps(wpCode, isPass, tpstruList);
    }

    public List<DataRowImpl> getFirstClctWp(String moCode, List<DataRowImpl> tpstruList, List<DataRowImpl> tpwpList) {
        return masLbScanCheckService.getFirstClctWp(moCode, tpstruList, tpwpList);
    }

    /**
     * 获取最后扫码工序
     * @param tpstruList
     * @param tpwpList
     * @return
     */
    public List<DataRow> getLastClctWp(List<DataRowImpl> tpstruList, List<DataRowImpl> tpwpList) {
        return masLbScanCheckService.getLastClctWp(tpstruList, tpwpList);
    }

    /**
     * 获取下一需要扫码的工序
     * @param i
     * @param moCode
     * @param wpCode
     * @param isPass
     * @param tpstruList
     * @return
     */
    public List<DataRowImpl> getNextClctWp(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        return masLbScanCheckService.getNextClctWp(i, moCode, wpCode, isPass, tpstruList);
    }

    /**
     * 获取上一不需要扫码的工序
     * @param i
     * @param moCode
     * @param wpCode
     * @param isPass
     * @param tpstruList
     * @return
     */
    public List<DataRowImpl> getPrevNotClctWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        return masLbScanCheckService.getPrevNotClctWps(i, moCode, wpCode, isPass, tpstruList);
    }

    /**
     * 获取上一需要扫码的工序
     * @param i
     * @param moCode
     * @param wpCode
     * @param isPass
     * @param tpstruList
     * @return
     */
    public List<DataRowImpl> getPrevClctWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        return masLbScanCheckService.getPrevClctWps(i, moCode, wpCode, isPass, tpstruList);
    }

    /**
     * 获取下一不需要扫码的工序
     * @param i
     * @param moCode
     * @param wpCode
     * @param isPass
     * @param tpstruList
     * @return
     */
    public List<DataRowImpl> getNextNotClctWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        return masLbScanCheckService.getNextNotClctWps(i, moCode, wpCode, isPass, tpstruList);
    }

    /**
     * 根据工单号 获取当前工单对应的工序
     * @param orgCode
     * @param moCode
     * @return
     */
    public List<DataRowImpl> getWpList(String orgCode, String moCode) {
        return masLbScanCheckService.getWpList(orgCode, moCode);
    }

    /**
     * 总成生产进度查询
     * @param moInfo
     * @param wpInfo
     * @param wuCode
     * @return
     */
    public DataRow getWpProg(DataRow moInfo, DataRow wpInfo, String wuCode) {
        return masLbScanCheckService.getWpProg(moInfo, wpInfo, wuCode);
    }

    /**
     * Returns the processes the label may be scanned at next, also putting retest_wps into the
     * context when the label already has a current process.
     */
    private List<DataRowImpl> getLbWps(DataRow mesWpContext, DataRow lbInfo, List<DataRowImpl> mesMoLbwpUnos) {
        // The route must be a List here, as mesLbCodeInfo and the wpcl wrapper leave it.
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);

        List<DataRowImpl> nextWpList = new ArrayList<>();

        // lbwp_info was set on lbInfo by the caller; it may be null.
        DataRowImpl lbwpInfo = lbInfo.getObject("lbwp_info", DataRowImpl.class);

        // A lot with no current step gets its next_mo_tpwp_id step as the only candidate, or else
        // every step flagged is_first_wp.
        if (lbInfo.existsAndIsEmpty("mo_tpwp_id")) {
            if (lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {//返工区拆出来的条码，需要收集返工具体工序
                List<DataRowImpl> findByMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("next_mo_tpwp_id"))).collect(Collectors.toList());
                if (null != findByMoTpwpId && findByMoTpwpId.size() > 0) {
                    nextWpList.add(findByMoTpwpId.get(0));
                }
            } else {
                List<DataRowImpl> firstWps = moTpwpList.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_first_wp"))).collect(Collectors.toList());
                nextWpList.addAll(firstWps);
            }
        } else {

            // Retest steps are gathered only when wp_rs is not 0, and retest_wps is always
            // written, null included; checkMoWp reads it.
            List<DataRowImpl> retestWpList = null; //需要复测的工序
            if (lbInfo.getInt("wp_rs") != 0) { //非入站扫描
                retestWpList = getPrevRetestWps(mesWpContext.getObject("mo_info", DataRow.class), lbInfo.getString("lb_code"), moTpwpList);
            }

            mesWpContext.setObject("retest_wps", retestWpList);

            //如果是暂停工序，则不需要扫描出站条码
            boolean pass = lbInfo.getInt("wp_rs") != 99 || (null != lbwpInfo && lbwpInfo.getString("is_clct_wp").equals("n"));
            // Not pass means wp_rs 99 with a current step that is missing or a collection step;
            // the current step itself is then the only candidate.
            if (pass) {
                // isPass "y" for wp_rs 1 and "n" for any other value chooses the pass or fail
                // branch of the route.
                String isPass = lbInfo.getInt("wp_rs") == 1 ? "y" : "n";
                DataRow curWpInfo = lbwpInfo;

                //如果是随机命中的工序，且不是第一道命中的工序，则以第一道命中工序为当前工序
                if (null != curWpInfo && curWpInfo.existsAndNotEmpty("par_wp_grp") && curWpInfo.getInt("par_wp_grp_type") == 2) {
                    // In a random-hit group (par_wp_grp_type 2), the route lookup starts from the
                    // group's step with the lowest seq.
                    List<DataRow> randomWpGrpList = moTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(lbwpInfo.getString("par_wp_grp"))).collect(Collectors.toList());
                    DataRow firstRandomWp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                    if (!firstRandomWp.getString("mo_tpwp_id").equals(curWpInfo.getString("mo_tpwp_id"))) {
                        curWpInfo = firstRandomWp;
                    }
                }

                //并行工序也需要要先完成(手动命中)，再如果随机命中
                String parWpGrp = null;
                // A parallel group (par_wp_grp_type 1) is followed only when wp_rs is 1.
                if (null != lbwpInfo  && lbwpInfo.existsAndNotEmpty("par_wp_grp") && lbwpInfo.getInt("par_wp_grp_type") == 1) {
                    parWpGrp = lbwpInfo.getString("par_wp_grp");
                }

                //如果是并行组中的某道工序，并且其他工序没有完成到，则继续扫该并行组的其他工序，或者该组全部工序扫完，则扫随机命中
                List<DataRowImpl> nextParWps = new ArrayList<>();
                if (!StringUtils.isEmpty(parWpGrp) && lbInfo.getInt("wp_rs") == 1) {
                    String finalParWpGrp = parWpGrp;

                    List<DataRow> parWpGrps = moTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(finalParWpGrp)).collect(Collectors.toList());

                    // Open steps of the parallel group come first. When none are left, lookup
                    // continues from the group's lowest-seq step.
                    nextParWps = masLbScanCheckService.getParWpGrpWps(parWpGrp, moTpwpList, mesMoLbwpUnos);
                    if (nextParWps == null || nextParWps.size() < 1) {
                        DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                        curWpInfo = firstParWp;
                    }
                }


                String wpCode = null;
                if (null != curWpInfo) {
                    wpCode = curWpInfo.getString("wp_code");
                }
                List<DataRowImpl> bsMoTpwps  = new ArrayList<>();
                if (nextParWps != null && nextParWps.size() > 0) {
                    bsMoTpwps = nextParWps;
                } else {
                    // Otherwise the next steps come from the route after wpCode; a null wpCode is
                    // passed when the current step is unknown.
                    bsMoTpwps = getNextLbwps(0, wpCode, isPass, mesWpContext);
                }


                if (bsMoTpwps == null) {
                    bsMoTpwps = new ArrayList<>();
                }

                // Retest steps are added as further candidates after the route steps.
                if (retestWpList != null && retestWpList.size() > 0) {
                    bsMoTpwps.addAll(retestWpList);
                }

                // A lot-level next_mo_tpwp_id replaces every candidate, retest steps included,
                // with that one step when it is in the route.
                if (lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
                    bsMoTpwps.clear();
                    List<DataRowImpl> findByBsMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("next_mo_tpwp_id"))).collect(Collectors.toList());
                    if (null != findByBsMoTpwpId && findByBsMoTpwpId.size() > 0) {
                        bsMoTpwps.add(findByBsMoTpwpId.get(0));
                    }
                }

                // No candidate throws mes.msg.0860 for a completed lot, else mes.msg.0820.
                if (bsMoTpwps == null || bsMoTpwps.size() < 1) {
                    if ("y".equals(lbInfo.getString("is_wp_cmp"))) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0860", new Object[]{lbInfo.getString("lb_code")}));
                    }
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0820", new Object[]{lbInfo.getString("lb_code")}));
                }

                DataRowImpl curNextWp = null;
                for (DataRowImpl bsMoTpwp : bsMoTpwps) {
                    nextWpList.add(bsMoTpwp);
                    if (bsMoTpwp.getString("mo_tpwp_id").equals(lbInfo.getString("next_mo_tpwp_id"))) {
                        curNextWp = bsMoTpwp;
                    }
                }

                // With next_mo_tpwp_id the result is cut down to that step; mes.msg.0843 lists the
                // candidates as code：name when it is absent.
                if (lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
                    if (curNextWp == null) {
                        List<String> nextWpCodeList = nextWpList.stream().map(b -> b.getString("wp_code") + "：" + b.getString("wp_name")).collect(Collectors.toList());
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0843", new Object[]{lbInfo.getString("lb_code"), nextWpCodeList}));
                    }
                    nextWpList = new ArrayList<>();
                    nextWpList.add(curNextWp);
                }
            } else {
                nextWpList.add(lbwpInfo);
            }
        }

        return nextWpList;
    }

    /**
     * 获取批次投入数据（非返工流程）
     *
     * @param moInfo  工单信息
     * @param lbCodes 批次代码
     * @return 未复判且已完成，或未完成且未结束的投入数据，按投入ID倒序
     */
    public List<DataRowImpl> getLbwpsByLbs(DataRow moInfo, List<String> lbCodes) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setObject("lb_code", lbCodes);
        // The three keys are checked with flag 5 before the date window is added.
        checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mo_code", "lb_code"}, 5L);
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        // Excludes rework records (rework_tp_code set), ng_judge_type 5, and any record already
        // linked to an mes_mo_lbcl_dt row, within the order's date window.
        String sql = "select m.lbwp_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lb_sku_code, m.lbtype_code, " +
                "m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.wp_code, m.pl_code, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, " +
                "m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, " +
                "m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty, m.cur_wvalue, " +
                "m.wp_flow_stat, m.retest_stat, m.is_wp_cmp, m.bat_lbwp_id, m.et_side, m.track_num, m.sd_cl_user, m.sd_cl_date, " +
                "m.pallet_code, m.rework_tp_code, m.is_lbwp_copy, m.pre_mo_tpwp_id, m.pre_wp_code, m.remark, m.created_by, m.created_date, " +
                "m.updated_by, m.updated_date\n" +
                " from mes_mo_lbwp m left join mes_mo_lbcl_dt mmld on mmld.lbwp_id = m.lbwp_id\n" +
                " where m.org_code =:org_code and m.mo_code =:mo_code and m.rework_tp_code is null and m.lb_code in (:lb_code)" +
                " and m.ng_judge_type != 5 and mmld.lbcl_id is null and m.created_date between :before_date and :after_date";
        DataTable dataTable = new DataTable();
        // 500 codes per query. Kept records: retest_stat 0 with wp_flow_stat 1, or wp_flow_stat 0
        // with wp_rs not 99 and an empty lbwp_pedate; ordered by lbwp_id as strings, newest first.
        for (List<String> grp : BsUtils.splitList(lbCodes, 500)) {
            dataRow.setObject("lb_code", grp);
            dataTable.addRows(masterDaoHelper.select(sql, dataRow).getRows());
        }
        // 筛选未复判且已完成，或未完成且未结束的投入数据，按投入ID倒序
        return dataTable.stream().filter(m -> (m.getInt("retest_stat") == 0) &&
                (m.getInt("wp_flow_stat") == 1 ||
                        (m.getInt("wp_flow_stat") == 0 && m.getInt("wp_rs") != 99 && m.existsAndIsEmpty("lbwp_pedate"))))
                .sorted(Comparator.comparing(j -> j.getString("lbwp_id"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
    }

    //找出条码已完成但还需要复测的工序
    private List<DataRowImpl> getPrevRetestWps(DataRow moInfo, String lbCode, List<DataRowImpl> moTpwpList) {
        List<DataRowImpl> prevRetestWps = new ArrayList<>();

        // Route steps with is_retest "y"; none returns an empty list without querying.
        List<DataRow> findRetestWps = moTpwpList.stream().filter(b -> b.existsAndNotEmpty("is_retest") && b.getString("is_retest").equals("y")).collect(Collectors.toList());
        if (findRetestWps.isEmpty()) {
            return prevRetestWps;
        }
        List<String> lbCodes = new ArrayList<>(1);
        lbCodes.add(lbCode);
        // Only finished records (wp_flow_stat 1) of this lot are considered, newest first.
        List<DataRowImpl> lbwpForms = getLbwpsByLbs(moInfo, lbCodes).stream().filter(l -> l.getInt("wp_flow_stat") == 1).collect(Collectors.toList());
        for (DataRow lbwpForm : lbwpForms) {
            List<DataRowImpl> findLbWps = moTpwpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(lbwpForm.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (findLbWps.isEmpty()) {
                continue;
            }
            // 当前批次已经执行完的工序
            DataRowImpl lbwpInfo = findLbWps.get(0);
            // A finished step with is_tf_lb "y" ends the search, returning the retest steps found
            // on newer records only.
            if ("y".equals(lbwpInfo.getString("is_tf_lb"))) {//已换型，不需要复测
                return prevRetestWps;
            }
            List<DataRow> isRetestWps = findRetestWps.stream().filter(b -> b.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (isRetestWps.isEmpty()) {
                continue;
            }
            // 去除重复的工序
            boolean hasExists = prevRetestWps.stream().anyMatch(b -> b.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id")));
            // Each retest step appears once, even when the lot finished it several times.
            if (!hasExists) {
                prevRetestWps.add(lbwpInfo);
            }
        }
        return prevRetestWps;
    }

    /**
     * 撤销工序时检查批次状态
     *
     * @param mesWpContext
     */
    @SuppressWarnings("unchecked")
    private void checkRevokeMoWp(DataRow mesWpContext) {
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // An empty cur_lbs ends the revoke check.
        if (curLbDataTable.isEmpty()) {
            return;//没有批次时，不用处理后续逻辑
        }
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> moTpwpList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
        DataRow lbwpInfo = null;
        // The revoke target starts as the lot's current step in the route.
        List<DataRowImpl> findByMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
        if (findByMoTpwpId.size() > 0) {
            lbwpInfo = findByMoTpwpId.get(0);
        }
        //检查条前工序
        if (masLbScanCheckService.isTfLb(moTpwpList, lbInfo) && lbInfo.existsAndIsEmpty("src_lb_code")) {
            // A lot created by conversion without src_lb_code cannot be revoked.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0832", new Object[]{lbInfo.getString("lb_code")}));
        }
        // The current step must be in the route, else mes.msg.0819.
        if (null == lbwpInfo) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", new Object[]{lbInfo.getString("lb_code")}));
        }
        // When the current step is a defect-handling step and the lot has a next step, the target
        // becomes the previous step stored on the lot's lbwp_id record, if that step is in the
        // route.
        if ("y".equals(lbwpInfo.getString("is_ngdeal_wp")) && lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
            //如果撤销的是ng处理工序，则取投入记录的前工序
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", lbInfo.getString("org_code"));
            dataRow.setString("mo_code", lbInfo.getString("mo_code"));
            dataRow.setString("lbwp_id", lbInfo.getString("lbwp_id"));
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            String sql = "select pre_mo_tpwp_id, pre_wp_code\n from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and lbwp_id =:lbwp_id"
                    + " and created_date between :before_date and :after_date";
            DataRow mesMoLbwpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (null != mesMoLbwpDataRow && mesMoLbwpDataRow.existsAndNotEmpty("pre_mo_tpwp_id")) {
                findByMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(mesMoLbwpDataRow.getString("pre_mo_tpwp_id"))).collect(Collectors.toList());
                if (findByMoTpwpId.size() > 0) {
                    lbwpInfo = findByMoTpwpId.get(0);
                }
            }
        }
        mesWpContext.setObject("lbwp_info", lbwpInfo);
        //检查锁定状态
        for (DataRow curLb : curLbDataTable.getRows()) {
            // Every scanned lot needs wp_rs other than 0 and a quantity above zero.
            if (curLb.getInt("wp_rs") == 0) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0483", new Object[]{curLb.getString("lb_code")}));
            }
            // 批次数量需大于0
            if (NumberUtils.lessEqual(curLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0845", new Object[]{curLb.getString("lb_code")}));
            }
            //同组批次检查
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                // Members must match the main lot's effective step (next_mo_tpwp_id when set, else
                // mo_tpwp_id) and its wp_rs. A member with wp_rs 99 beside a main lot with wp_rs 1
                // fails with mes.msg.1101.
                int mainLbWpRs = curLb.getInt("wp_rs");
                String mainMoTpwpId = curLb.existsAndIsEmpty("next_mo_tpwp_id") ? curLb.getString("mo_tpwp_id") : curLb.getString("next_mo_tpwp_id");
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                for (DataRow lbGrp : lbsGrpList) {
                    if (lbGrp.getInt("wp_rs") == 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0483", new Object[]{lbGrp.getString("lb_code")}));
                    }
                    if (NumberUtils.lessEqual(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817", new Object[]{lbGrp.getString("lb_code")}));
                    }
                    String grpMoTpwpId = lbGrp.existsAndIsEmpty("next_mo_tpwp_id") ? lbGrp.getString("mo_tpwp_id") : lbGrp.getString("next_mo_tpwp_id");
                    //同组批次在不同当前工艺工序
                    if (!mainMoTpwpId.equals(grpMoTpwpId)) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0818", new Object[]{lbGrp.getString("lb_grp")}));
                    }
                    //同组批次锁定状态不一致
                    if (mainLbWpRs != lbGrp.getInt("wp_rs")) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1101", new Object[]{lbGrp.getString("lb_grp")}));
                    }
                    if (masLbScanCheckService.isTfLb(moTpwpList, lbGrp) && lbGrp.existsAndIsEmpty("src_lb_code")) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0821", new Object[]{lbGrp.getString("lb_code")}));
                    }
                }
            }
        }

        // The work unit comes from the revoke step and the lot's wu_code; the device comes from
        // that unit. Each is stored only when found.
        DataRow wuInfo = getWuByWp(moInfo, lbwpInfo, lbInfo.getString("wu_code"));
        if (null != wuInfo) {
            mesWpContext.setObject("wu_info", wuInfo);
            mesWpContext.setString("wu_code", wuInfo.getString("wu_code"));
        }
        DataRow devInfo = getDevByWu(wuInfo);
        if (null != devInfo) {
            mesWpContext.setObject("dev_info", devInfo);
            mesWpContext.setString("dev_code", devInfo.getString("dev_code"));
            mesWpContext.setString("dev_name", devInfo.getString("dev_name"));
        }
    }

    /**
     * Check whether the production order process route data is correct.
     *
     * @param mesWpContext The report page shares data related entities with the back end.
     */
    public void checkMoWp(DataRow mesWpContext) {

        // wp_info is loaded only when wp_code is given; it is replaced later by the chosen step.
        if (mesWpContext.existsAndNotEmpty("wp_code") && mesWpContext.notExistsOrIsEmpty("wp_info")) {
            // 根据工序获取工序信息
            DataRow wpInfo = getWpInfo(mesWpContext);
            mesWpContext.setObject("wp_info", wpInfo);
        }

        // Reads the order, route, structure and first lot left by mesLbCodeInfo.
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRowImpl> moTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);

        // Without lb_info nothing is checked.
        if (null == lbInfo) {
            return;
        }

        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        DataRow lbwpInfo = null;
        DataRow wpInfo = null;
        // Past step records for all scanned lots, filtered per lot below.
        List<DataRowImpl> mesMoLbwpUnoList = masLbScanCheckService.getMesMoLbwpUnos(moInfo, curLbDataTable);
        // 需要报废批次
        List<DataRow> scrapLbAcross=new ArrayList<>();

        // Running intersection of the lots' candidate steps.
        List<DataRowImpl> nextWpList = new ArrayList<>();
        for (DataRow lbForm : curLbDataTable.getRows()) {
            // The states that make getLbNextWp return empty are errors here: mes.msg.1059 and
            // mes.msg.1112.
            if (lbForm.getInt("wp_rs") == 0) {
                if (NumberUtils.equal(lbForm.getNumeric("lb_qty"), BigDecimal.ZERO) && lbForm.getInt("ng_judge_type") == 3) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1059", new Object[]{lbForm.getString("lb_code")}));
                }
                if (lbForm.getInt("ng_judge_type") == 4) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("mes.msg.1112", new Object[]{lbForm.getString("lb_code")}));
                }
            }
            // A zero-quantity lot always throws: mes.msg.0821 when some step of the order converts
            // into this lot's type, else mes.msg.0817.
            if (NumberUtils.equal(lbForm.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                dataRow.setString("new_lbtype_code", lbForm.getString("lbtype_code"));
                String sql = "select global_id from bs_mo_tpwp\n"
                        + " where org_code =:org_code and mo_code =:mo_code and new_lbtype_code =:new_lbtype_code";
                DataRow bsMoTpwpDataRow = masterDaoHelper.selectOne(sql, dataRow);
                if(null != bsMoTpwpDataRow)
                {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0821",  new Object[]{lbForm.getString("lb_code")}));
                }
                else
                {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817",  new Object[]{lbForm.getString("lb_code")}));
                }
            }

            // 转换生成的批次必须有原批次
            if(masLbScanCheckService.isTfLb(moTpwpList, lbForm))
            {
                if(lbForm.existsAndIsEmpty("src_lb_code"))
                {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0832", new Object[]{lbForm.getString("lb_code")}));
                }

            }
            List<DataRowImpl> lbNextWpList = new ArrayList<>();

            // An unbinding scan takes its position from the new lot: mo_tpwp_id and wp_rs of
            // new_lb_code are copied onto the scanned lot, and the row is kept as outer_lb_info;
            // wp_code is required.
            if (lbForm.existsAndNotEmpty("is_unbind_lbwp") && "y".equals(lbForm.getString("is_unbind_lbwp"))) {
				if (lbForm.existsAndNotEmpty("new_lb_code")) {
					if (!mesWpContext.existsAndNotEmpty("wp_code")) {
						// 字段%s1是不能为空.
						throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
								new Object[] { messageHelper.getColumn("wp_code") }));
					}
					
		            DataRow dataRow = DataRowImpl.create();
		            dataRow.setString("org_code", mesWpContext.getString("org_code"));
		            dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
		            dataRow.setString("lb_code", lbForm.getString("new_lb_code"));
		            dataRow.setDate("before_date", moInfo.getDate("created_date"));
		            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                    String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, org_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code,  is_print, print_user, print_times, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, remark from mes_mo_lb\n"
									+ " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date";
					DataRow newLbDataRow = masterDaoHelper.selectOne(sql, dataRow);
					if (null == newLbDataRow) {
						throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow,
								new String[] { "org_code", "mo_code", "lb_code" }));
					}
					lbForm.setObject("outer_lb_info", newLbDataRow);
					lbForm.setString("mo_tpwp_id", newLbDataRow.getString("mo_tpwp_id"));
					lbForm.setInt("wp_rs", newLbDataRow.getInt("wp_rs"));
				}

            }
            // The lot's current step is looked up in the route, then in bs_mo_tpwp_alter; missing
            // from both throws mes.msg.0819.
            if (lbForm.existsAndNotEmpty("mo_tpwp_id")) {
            	
            	List<DataRow> findByMoTpwpId=moTpwpList.stream().filter(w->w.getString("mo_tpwp_id").equals(lbForm.getString("mo_tpwp_id"))).collect(Collectors.toList());

            	if (findByMoTpwpId!=null&&findByMoTpwpId.size()>0) {            		
            		lbwpInfo =  findByMoTpwpId.get(0);
            	}

            	if (null == lbwpInfo) {

      			   DataRow dataRow = DataRowImpl.create();
                   dataRow.setString("org_code", mesWpContext.getString("org_code"));
                 
                   dataRow.setString("mo_tpwp_id", lbForm.getString("mo_tpwp_id")); 
                   // Steps no longer in the route are found by mo_tpwp_id in the alteration table.
                   String sql = "select mo_tpwp_alter_id, alter_type, tp_code, tp_seq, mo_tpwp_id, org_code, mo_code, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark from bs_mo_tpwp_alter where org_code =:org_code and mo_tpwp_id =:mo_tpwp_id";
                   DataTable dataTable = masterDaoHelper.select( sql, dataRow);
                   if(dataTable.isNotEmpty())
                   {
                	   lbwpInfo = dataTable.get(0);
                   }

                   if (null == lbwpInfo) {
                       throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", new Object[]{lbForm.getString("lb_code")}));
                   }
                }
            }
            // The first lot's current step fills lbwp_info in the context when unset, and each lot
            // keeps its own copy.
            if (mesWpContext.notExistsOrIsEmpty("lbwp_info")) {
                mesWpContext.setObject("lbwp_info", lbwpInfo);
            }

            lbForm.setObject("lbwp_info", lbwpInfo);
            
            List<DataRowImpl> mesMoLbwpUnos = mesMoLbwpUnoList.stream()
                    .filter(mesMoLbwpUno -> mesMoLbwpUno.getString("lb_code").equals(lbForm.getString("lb_code")))
                    .collect(Collectors.toList());
            // Candidate steps for this lot, widened with parallel group steps; none throws
            // mes.msg.0820.
            lbNextWpList = getLbWps(mesWpContext, lbForm, mesMoLbwpUnos);

            lbNextWpList = masLbScanCheckService.fillNextParWpGrpWps(lbForm, lbNextWpList, moTpwpList, mesMoLbwpUnos);
            if (lbNextWpList == null || lbNextWpList.size()< 1) {
                // 批次没有获取到下工序
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0820", new Object[]{lbForm.getString("lb_code")}));
            }
            // A requested wp_code must be among this lot's candidates, else mes.msg.0822 lists
            // them as code：name.
            if (mesWpContext.existsAndNotEmpty("wp_code") && lbNextWpList.size() > 0) {
                final List<DataRow> findByWpCode=lbNextWpList.stream().filter(b->b.getString("wp_code").equals(mesWpContext.getString("wp_code"))).collect(Collectors.toList());
                if(findByWpCode == null ||findByWpCode.size() < 1) {
                    List<String> nextWpCodeList = lbNextWpList.stream()
                            .map(obj -> obj.getString("wp_code") + "：" + obj.getString("wp_name")).collect(Collectors.toList());

                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822", new Object[]{
                                    lbForm.getString("lb_code"), nextWpCodeList
                    }));
                }
            }

            // 多个批次时取各批次下工序的交集
            if (nextWpList.size() < 1) nextWpList = lbNextWpList;
            else{
                // Keeps only mo_tpwp_ids common to all lots, read again from the route. If lot 1
                // allows A and B and lot 2 allows B and C, only B stays; an empty intersection
                // throws mes.msg.0822 with "[]".
                List<String> beforeMoTpwpIdList = nextWpList.stream().map(nextWp -> nextWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                List<String> afterMoTpwpIdList = lbNextWpList.stream().map(nextWp -> nextWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                beforeMoTpwpIdList.retainAll(afterMoTpwpIdList);
                if(beforeMoTpwpIdList.size() > 0){
                    nextWpList = moTpwpList.stream().filter(bsMoTpwp -> beforeMoTpwpIdList.contains(bsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                }
                else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822", new Object[]{
                            lbForm.getString("lb_code"), "[]"
                    }));
                }
            }
        }

        List<String> nextWpCodeList = nextWpList.stream()
                .map(obj -> obj.getString("wp_code") + "：" + obj.getString("wp_name")).collect(Collectors.toList());

        // A requested wp_code selects the matching common step.
        if (mesWpContext.existsAndNotEmpty("wp_code") ) {
            final List<DataRow> findByWpCode=nextWpList.stream().filter(b->b.getString("wp_code").equals(mesWpContext.getString("wp_code"))).collect(Collectors.toList());
            if(findByWpCode == null ||findByWpCode.size() < 1) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822", new Object[]{
                                lbInfo.getString("lb_code"), nextWpCodeList
                }));
            }
            wpInfo=findByWpCode.get(0);
        }
        else {
            // Without wp_code the candidate with the lowest seq is taken; seq 20 wins over seq 30.
            if(nextWpList.size() > 1) {
                //报工扫描批次没有传入工序时,获取工序排序最小的工序
                wpInfo = nextWpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
            } else {
                wpInfo = nextWpList.get(0);
            }
        }

        if (wpInfo == null) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0820", new Object[]{lbInfo.getString("lb_code")}));
        }
        // The first step of an mo_stat 5 order that checkMoInRelMo does not accept needs mesp0075
        // 1, which sets production_confirm and ends this check; any other value throws
        // mes.msg.0823.
        if ("y".equals(wpInfo.getString("is_first_wp"))&&moInfo.getInt("mo_stat")==5&&!masLbScanCheckService.checkMoInRelMo(moInfo)) {
            Integer mesP0075 = bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"),
                        "mesp0075", false);
            if(mesP0075.intValue() == 1) {
            	mesWpContext.setString("production_confirm", "y");
            	return;
            }else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0823", new Object[]{moInfo.getString("mo_code")}));
            }
        }

        // The step's summary label rows are attached as acc_lbs and checked below.
        List<DataRow> bsMoLbStdaccList=selectByMoAndWpBySplit(moInfo.getString("org_code"),moInfo.getString("mo_code"),wpInfo.getString("mo_tpwp_id")); 
        wpInfo.setObject("acc_lbs",bsMoLbStdaccList);

        // wp_type 1 refuses steps that convert lots (1152 or 1151), have acc_lbs (1153), batch QC
        // (1154), lbwp_dpart_type 1 (1155) or defect handling (1156).
        if(mesWpContext.existsAndNotEmpty("wp_type") && 1 == mesWpContext.getInt("wp_type")){
            if("y".equals(wpInfo.getString("is_tf_lb"))){
                // The order's lb_stdqty counts as 0 when empty. A step lb_stdqty of 50 against an
                // empty order value gives mes.msg.1152, and an equal or smaller one gives 1151.
                BigDecimal initLbQty = BigDecimal.ZERO;
                if (moInfo.existsAndNotEmpty("lb_stdqty")) {
                    initLbQty = moInfo.getNumeric("lb_stdqty");
                }
                BigDecimal tfLbQty = wpInfo.getNumeric("lb_stdqty");
                if(NumberUtils.greater(tfLbQty,initLbQty)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1152", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1151", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                }
            }
            if(wpInfo.existsAndNotEmpty("acc_lbs")){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1153", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }
            if ("y".equals(wpInfo.getString("is_bat_qc"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1154", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }else if(1 == wpInfo.getInt("lbwp_dpart_type")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1155", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }else if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                 throw new BusinessException(messageHelper.getAsFormat("mes.msg.1156", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }
           
        }
        //批量起始[lbwp_dpart_type=1]
        if (wpInfo.getInt("lbwp_dpart_type") == 1) {
            // On the start scan of a timed batch step, every lot and group member must pass
            // checkHasFristScan.
            if(mesWpContext.existsAndNotEmpty("is_start_lbwp") && "y".equals(mesWpContext.getString("is_start_lbwp"))) {
	             DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
	             for(DataRow curLb: curLbs.getRows()) {
	                 masLbScanCheckService.checkHasFristScan(curLb, wpInfo);
	                 
	                 if(curLb.existsAndNotEmpty("grp_other_lbs")) {
		                 List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
		                 for(DataRow lbGrp:lbsGrpList) {
		                     masLbScanCheckService.checkHasFristScan(lbGrp, wpInfo);
		                 }
	                 }
	             }
            }
            //起始批量和结束批量都为空时,先取参数,再按物料和工序取工序参数
            if(wpInfo.existsAndIsEmpty("lbwp_min_dpart") && wpInfo.existsAndIsEmpty("lbwp_max_dpart") && wpInfo.getInt("lbwp_dpart_dtsrc") == 0) {
            	// With no limits on the step and lbwp_dpart_dtsrc 0, limits come from mesp0086 and
            	// mesp0087. A product step parameter with no tp_code that has either value
            	// replaces both.
            	BigDecimal lbwpMinDpart = bsPhasePrmService.getNumeric(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0086", false);
            	BigDecimal lbwpMaxDpart = bsPhasePrmService.getNumeric(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0087", false);
            	String sqlBsWpparm = "select b.lbwp_max_dpart, b.lbwp_min_dpart from bs_wpparm b\n"
            			+ " where b.org_code =:org_code and b.prod_code =:prod_code and b.wp_code =:wp_code and b.tp_code is null";
            	DataRow dataRow = DataRowImpl.create();
            	dataRow.setString("org_code", mesWpContext.getString("org_code"));
            	dataRow.setString("prod_code", moInfo.getString("prod_code"));
            	dataRow.setString("wp_code", wpInfo.getString("wp_code"));
            	DataRow bsWpparmDataRow = masterDaoHelper.selectOne(sqlBsWpparm, dataRow);
            	if(null != bsWpparmDataRow && (bsWpparmDataRow.existsAndNotEmpty("lbwp_min_dpart") || bsWpparmDataRow.existsAndNotEmpty("lbwp_max_dpart"))) {
            		lbwpMinDpart = bsWpparmDataRow.getNumeric("lbwp_min_dpart");
            		lbwpMaxDpart = bsWpparmDataRow.getNumeric("lbwp_max_dpart");
            	}
            	wpInfo.setNumeric("lbwp_min_dpart", lbwpMinDpart);
            	wpInfo.setNumeric("lbwp_max_dpart", lbwpMaxDpart);
            }
            // Both limits equal to zero throws mes.msg.1196.
            if (NumberUtils.equal(wpInfo.getNumeric("lbwp_min_dpart"), BigDecimal.ZERO) && NumberUtils.equal(wpInfo.getNumeric("lbwp_max_dpart"), BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1196",
                        new Object[]{wpInfo.getString("wp_code")}));
            }
        }
        String moTpwpId = wpInfo.getString("mo_tpwp_id");
        // Reset to "n", then "y" only when the chosen step is one of the retest_wps from getLbWps.
        // wpTimeControll and the checks below read it.
        mesWpContext.setString("is_retest_wp", "n");
        if (mesWpContext.existsAndNotEmpty("retest_wps")) {
            List<DataRow> retestWpList = mesWpContext.getObject("retest_wps", List.class);
            List<DataRow> findByBsMoTpwpId=retestWpList.stream().filter(b->b.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
            if (findByBsMoTpwpId.size()>0) {
                mesWpContext.setString("is_retest_wp", "y");
            }
        }

        //下一工序不良处理工序,选择不良处理下一工序
        if("y".equals(wpInfo.getString("is_ngdeal_wp")))
        {
            // Defect-handling target: the current step's tp_seq becomes pre_tp_seq on both wp_info
            // and the context, and the query binds wp_info's keys.
            wpInfo.setLong("pre_tp_seq", lbwpInfo.getLong("tp_seq"));
            mesWpContext.setLong("pre_tp_seq", lbwpInfo.getLong("tp_seq"));
            // Steps that may follow the defect step on pass: branches back to a tp_seq at or
            // before pre_tp_seq, and one forward step (row 1) at the collection step following
            // pre_tp_seq.
            String sql = "select a.wp_code, b.wp_name, a.tp_seq, 0 rw from bs_mo_tpstru a\n"
                            	 			+ " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n"
											+ " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq and a.is_pre_pass = 'y'\n"
											+ "union all \n"
											+ "select wp_code, wp_name, tp_seq, rw from (\n"
											+ "select a.wp_code, b.wp_name, a.tp_seq, row_number() over (order by pre_tp_seq) rw from bs_mo_tpstru a\n"
											+ "  left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n"
											+ " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq and a.tp_seq = (select bmt1.tp_seq from bs_mo_tpstru bmt1\n"
											+ " left join bs_mo_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.mo_code = bmt2.mo_code and bmt1.tp_code = bmt2.tp_code and bmt1.wp_code = bmt2.wp_code\n"
											+ " where bmt1.org_code =:org_code and bmt1.mo_code =:mo_code and bmt1.pre_tp_clct_seq =:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y')\n"
											+ ") x where rw = 1";
			// wp_rs 0 uses the fail branches (is_pre_pass "n") instead.
			if(mesWpContext.getInt("wp_rs") == 0) {
				sql = "select a.wp_code, b.wp_name, a.tp_seq, 0 rw from bs_mo_tpstru a\n"
						 			+ " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n"
									+ " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.is_pre_pass = 'n'";
			}
			DataTable dataTable = masterDaoHelper.select(sql, wpInfo);
			// Exactly one candidate is offered to the caller as next_wp_code and next_wp_name.
			if(dataTable.size()==1)
	        	{
	        	    mesWpContext.setString("next_wp_code", dataTable.get(0).getString("wp_code"));
	        	    mesWpContext.setString("next_wp_name", dataTable.get(0).getString("wp_name"));
	        	}
			// A chosen next_tpwp_code must be a candidate and exist in the route with the same
			// wp_code and tp_seq; the route row becomes next_wp_info.
			if(mesWpContext.existsAndNotEmpty("next_tpwp_code"))
            {
                if(dataTable.isEmpty())
                {
                    throw new BusinessException(messageHelper.getAsFormat("common.undefined",new Object[] {messageHelper.getColumn("mes_next_tpwp_code"), mesWpContext.getString("wp_code")}));
                }
                List<DataRow> temp=dataTable.stream().filter(pointWp -> pointWp.getString("wp_code").equals(mesWpContext.getString("next_tpwp_code"))).collect(Collectors.toList());
                if(temp.size()==0)
                {
                    throw new BusinessException(messageHelper.getAsFormat("common.undefined",new Object[] {messageHelper.getColumn("mes_next_tpwp_code"), mesWpContext.getString("wp_code")}));
                }
                DataRow nextWp = temp.get(0);
                DataRow finalNextWp = nextWp;
                temp=moTpwpList.stream().filter(bsMoTpwp -> finalNextWp.getString("wp_code").equals(bsMoTpwp.getString("wp_code")) && finalNextWp.getLong("tp_seq") == bsMoTpwp.getLong("tp_seq")).collect(Collectors.toList());
                if(temp.size() == 0){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0859", new Object[]{mesWpContext.getString("next_tpwp_code")}));
                }
                nextWp=temp.get(0);
                mesWpContext.setObject("next_wp_info", nextWp);
            }
        }

        //返回工序
        mesWpContext.setObject("wp_info", wpInfo);
        // The chosen step replaces the caller's wp_code and wp_name.
        mesWpContext.setString("wp_code", wpInfo.getString("wp_code"));
        mesWpContext.setString("wp_name", wpInfo.getString("wp_name"));

        //工序[is_clct_wp='n']时,不能采集工序!
        if ("n".equals(wpInfo.getString("is_clct_wp"))) {
            // A step with is_clct_wp "n" cannot be scanned.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0826", new Object[]{wpInfo.getString("wp_code")}));
        }
        
        //判断是否是最后一道分层抽检判定工序
        boolean isLastRndWp = false;
        // For is_rnd_wp_type 2 outside a retest, isLastRndWp is true when this step is among the
        // random steps after the lowest-seq last step; it lets completed lots pass below.
        if((wpInfo.getInt("is_rnd_wp_type") == 2) && "n".equals(mesWpContext.getString("is_retest_wp"))) {
            List<DataRow> lastWps = moTpwpList.stream().filter(w -> "y".equals(w.getString("is_last_wp"))).collect(Collectors.toList());
            if(lastWps != null && lastWps.size() > 0) {
            	DataRow lastWp = null;
            	if(lastWps.size() > 1) {
            		lastWp = lastWps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
            	} else {
            		lastWp = lastWps.get(0);
            	}

                List<DataRowImpl> nextRndWps = getNextRndWps(0, mesWpContext.getString("mo_code"), lastWp.getString("wp_code"), "y", moTpstruList);
                if(nextRndWps != null && nextRndWps.size() > 0) {
                	List<DataRow> findById = nextRndWps.stream().filter(n-> n.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
                	isLastRndWp =  findById != null && findById.size() > 0;
                }
            }
        }

        // Finds which scanned lots already have an mes_mo_lbcl_dt row for this step, 500 codes per
        // query, within the date window.
        List<String> lbCodeList = curLbDataTable.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        DataTable clDtDataTable = new DataTable();
        for (List<String> grp : grpList) {
            DataRow in = DataRowImpl.create();
            in.setObject("lb_code", grp);
            in.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            in.setDate("before_date", moInfo.getDate("created_date"));
            in.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            String clDtSql = "select mmld.lb_code from mes_mo_lbcl_dt mmld\n"
										+ " where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:cl_mo_tpwp_id and mmld.created_date between :before_date and :after_date";
					DataTable dataTable = masterDaoHelper.select(clDtSql, in);

            clDtDataTable.addRows(dataTable.getRows());
        }

        for (DataRow curLb : curLbDataTable.getRows()) {

            // Lots flagged is_check "y" skip every check in this loop.
            if(curLb.existsAndNotEmpty("is_check") && "y".equals(curLb.getString("is_check"))) {
                continue;
            }

            final List<DataRow> temp =clDtDataTable.stream().filter(m-> m.getString("lb_code").equals(curLb.getString("lb_code"))).collect(Collectors.toList());
            // is_lb_cl is read by checkProgWp, which checks material only when some lot has "n".
            curLb.setString("is_lb_cl", temp.size()>0 ? "y" : "n");

            // Group work is refused when the step has summary labels (mes.msg.0827) or new_lbs is
            // not empty (mes.msg.0828).
            if(wpInfo.existsAndNotEmpty("acc_lbs") && curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> accLbs=wpInfo.getObject("acc_lbs",List.class);
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                if(accLbs.size()>0 && lbsGrpList.size()>0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0827", new Object[]{wpInfo.getString("wp_code")}));
                }
            }

            if(mesWpContext.existsAndNotEmpty("new_lbs") && curLb.existsAndNotEmpty("grp_other_lbs")) {
                DataTable newLbDataTable=mesWpContext.getObject("new_lbs",DataTable.class);
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                if (newLbDataTable.isNotEmpty() && lbsGrpList.size() > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0828", new Object[]{wpInfo.getString("wp_code")}));
                }
            }

            // wp_rs 0 lots may only go to defect-handling steps.
            if (curLb.getInt("wp_rs") == 0 && "n".equals(wpInfo.getString("is_ngdeal_wp"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0829", new Object[]{curLb.getString("lb_code")}));
            }

            if("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                // A nonzero mesp0108 caps the number of records a lot may have at this
                // defect-handling step; a cap of 2 with 2 records throws mes.msg.0893.
                Integer mesp0108 = bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"),
							"mesp0108", false);
                if(null != mesp0108 && mesp0108 != 0) {

							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("org_code", wpInfo.getString("org_code"));
							dataRow.setString("mo_code", wpInfo.getString("mo_code"));
							dataRow.setString("lb_code", curLb.getString("lb_code"));
							dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
							dataRow.setDate("before_date", moInfo.getDate("created_date"));
							dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
							String sql = "select lbwp_id from mes_mo_lbwp\n"
											+ " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
							DataTable dataTable = masterDaoHelper.select(sql, dataRow);

							if (dataTable.size() >= mesp0108) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0893", new Object[]{curLb.getString("lb_code"), mesp0108}));
                    }

                }

            }

            // A failing lot (final_rs 0) without an operator judgement at a normal step needs a
            // fail branch after this step, else mes.msg.0862.
            if (curLb.getInt("final_rs") == 0 && wpInfo.getString("is_ngdeal_wp").equals("n") && curLb.notExistsOrIsEmpty("lbwp_ng_judge_type"))
            {
                 List<DataRowImpl> bsMoTpwpDataRows = getNextLbwps(0, wpInfo.getString("wp_code"), "n", mesWpContext);
                 if(bsMoTpwpDataRows == null || bsMoTpwpDataRows.size() < 1)
                 {
                     throw new BusinessException(messageHelper.getAsFormat("mes.msg.0862", new Object[]{curLb.getString("lb_code")}));
                 }
            }


            // Members are compared with the main lot; at a defect-handling step, mismatching
            // members are removed instead of throwing.
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                int mainLbWpRs = curLb.getInt("wp_rs");
                String curMoTpwpId = curLb.getString("mo_tpwp_id");
                String nextMoTpwpId = curLb.getString("next_mo_tpwp_id");
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                Iterator<DataRow> iterator = lbsGrpList.iterator();
                while (iterator.hasNext()) {
                    DataRow lbGrp = iterator.next();
                    
                    // Members with ng_judge_type 3 at a normal step are removed from the group;
                    // those with is_lb_across "y" are also collected for scrap_lb_across.
                    if(lbGrp.getInt("ng_judge_type")==3 && "n".contentEquals(wpInfo.getString("is_ngdeal_wp")))//批次不良处理方案==报废,不能报工
                    {
                    	//如果批次是跨层包的批次,则批次报废
                        if(lbGrp.existsAndNotEmpty("is_lb_across") && "y".equals(lbGrp.getString("is_lb_across"))) {
                            scrapLbAcross.add(lbGrp); 
                        }
                    	iterator.remove();
                        continue;
                    }
                    
                    // Zero-quantity members throw mes.msg.0817.
                    if (NumberUtils.equal(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                    	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817",  new Object[]{lbGrp.getString("lb_code")}));
                    }

                    String curGrpMoTpwpId = lbGrp.getString("mo_tpwp_id");
                    String nextGrpMoTpwpId = lbGrp.getString("next_mo_tpwp_id");
                    // Current and next step ids must equal the main lot's, else mes.msg.0818 at a
                    // normal step.
                    if (!curMoTpwpId.equals(curGrpMoTpwpId) || !nextMoTpwpId.equals(nextGrpMoTpwpId)) {
                        if (!"y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                            //批量组的当前工序和下一工序和主批次不一致
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0818", new Object[]{lbGrp.getString("lb_grp")}));
                        }
                        iterator.remove();
                        continue;
                    }

                    // wp_rs must equal the main lot's, else mes.msg.1101 at a normal step.
                    int grpLbWpRs = lbGrp.getInt("wp_rs");
                    if (mainLbWpRs != grpLbWpRs) {
                        if (!"y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                            //批次组的当前工序产品状态和扫描的主批次不一致
                        	throw new BusinessException(messageHelper.getAsFormat("mes.msg.1101", new Object[]{lbGrp.getString("lb_grp")}));
                        }
                        iterator.remove();
                        continue;
                    }
                    
                    if(masLbScanCheckService.isTfLb(moTpwpList, lbGrp))
                    {
                        if(lbGrp.existsAndIsEmpty("src_Lb_code"))
                        {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0821", new Object[]{lbGrp.getString("lb_code")}));
                        }

                    }
                }
            }
            // Timed batch step, non-start scan: lbwp_pbdate is required, and a lot not at wp_rs 99
            // throws mes.msg.1063 unless it is a retest.
            if(wpInfo.getInt("lbwp_dpart_type") == 1 && (mesWpContext.notExists("is_start_lbwp") || "n".equals(mesWpContext.getString("is_start_lbwp")))){
            	//非起始扫描时,批量开始时间不能为空
	            checkHelper.checkDataRow(curLb, new String[]{"lbwp_pbdate"}, 3L);
               if (curLb.getInt("wp_rs") != 99 && "n".equals(mesWpContext.getString("is_retest_wp"))) {
            	   throw new BusinessException(messageHelper.getAsFormat("mes.msg.1063", new Object[]{curLb.getString("lb_code")}));
               }
               //校验批量起始到现在的时间差(分钟)
               BigDecimal lbwpMinDpart = wpInfo.getNumeric("lbwp_min_dpart");
               BigDecimal lbwpMaxDpart = wpInfo.getNumeric("lbwp_max_dpart");
               
               // Minutes since the batch start, cut to QTY precision. Limits are shown with
               // HALF_UP and no trailing zeros, so 30 and 120 give "30~120". Only final_rs 1
               // throws mes.msg.0870 when out of range.
               long second = DateTimeUtils.betweenSecond(curLb.getDate("lbwp_pbdate"), masterDaoHelper.getServerDateTime());
               BigDecimal timeGap = NumberUtils.divide(new BigDecimal(second), new BigDecimal(60)).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
               boolean flag=true;
               String timeRange = "";
               if(lbwpMinDpart != null && NumberUtils.greater(lbwpMinDpart, BigDecimal.ZERO)) {
            	   flag = NumberUtils.greaterEqual(timeGap, lbwpMinDpart);
            	   timeRange = ">=" + lbwpMinDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
               }
               if(lbwpMaxDpart != null && NumberUtils.greater(lbwpMaxDpart, BigDecimal.ZERO)) {
            	   if(StringUtils.isEmpty(timeRange)) {
            		   timeRange = "<=" + lbwpMaxDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            	   } else {
            		   timeRange = lbwpMinDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "~"  + lbwpMaxDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            	   }
            	   if(flag)
            	   flag =  NumberUtils.lessEqual(timeGap, lbwpMaxDpart);
               }
               if(!flag && curLb.getInt("final_rs") == 1) {
            	   throw new BusinessException(messageHelper.getAsFormat("mes.msg.0870", new Object[]{timeGap, timeRange}));
               }
               // The in-range result of the last lot checked is left on wp_info as flag.
               wpInfo.setObject("flag", flag);
            }
            boolean isUnBindLbwp = curLb.existsAndNotEmpty("is_unbind_lbwp") && curLb.getString("is_unbind_lbwp").contentEquals("y");
            // A completed lot is refused (mes.msg.0860) unless this is a retest, the last random
            // step, or an unbinding scan.
            if ("n".equals(mesWpContext.getString("is_retest_wp")) && "y".equals(curLb.getString("is_wp_cmp")) && !isLastRndWp && !isUnBindLbwp) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0860", new Object[]{curLb.getString("lb_code")}));
	        }

        }

        // Batch QC step: packed lots (is_cpx_pack "y") also present in other orders are refused
        // (mes.msg.1109) when one of those orders has this step with a different cl_lev_type.
        if("y".equals(wpInfo.getString("is_bat_qc"))) {
            List<DataRowImpl> cpxPackLbList = curLbDataTable.stream().filter(curLb -> "y".equals(curLb.getString("is_cpx_pack"))).collect(Collectors.toList());
            if(cpxPackLbList.size() > 0) {
                lbCodeList = cpxPackLbList.stream().map(cpxPackLb -> cpxPackLb.getString("lb_code")).collect(Collectors.toList());
                DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", moInfo.getString("org_code"));
				dataRow.setString("mo_code", moInfo.getString("mo_code"));
				dataRow.setObject("lb_code", lbCodeList);
				String sql = "select distinct mo_code from mes_mo_lb\n"
						+ " where org_code =:org_code and mo_code <>:mo_code and lb_code in (:lb_code)";
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);

                if(dataTable.isNotEmpty()) {
                    List<String> moCodeList = dataTable.stream().map(mo -> mo.getString("mo_code")).collect(Collectors.toList());
                    dataRow = DataRowImpl.create();
					dataRow.setString("org_code", moInfo.getString("org_code"));
					dataRow.setString("wp_code", wpInfo.getString("wp_code"));
					dataRow.setObject("mo_code", moCodeList);
					dataRow.setInt("cl_lev_type", wpInfo.getInt("cl_lev_type"));
					sql = "select distinct mo_code from bs_mo_tpwp\n"
							+ " where org_code =:org_code and mo_code in (:mo_code) and wp_code =:wp_code and cl_lev_type <>:cl_lev_type";
					dataTable = masterDaoHelper.select(sql, dataRow);
                    if(dataTable.isNotEmpty()) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1109", new Object[]{dataTable.get(0).getString("mo_code"), wpInfo.getString("wp_code")}));
                    }
                }
            }
        }

        checkTransLbs(mesWpContext);
        // Members removed above because they were packed across levels are handed on under
        // scrap_lb_across.
        mesWpContext.setObject("scrap_lb_across", scrapLbAcross);
        // 工作单元
        String wuCode = mesWpContext.getString("wu_code");
        // The work unit is resolved from order, step and the context's wu_code; when none is
        // found, wu_name is cleared but wu_code stays.
        DataRow wuInfo = getWuByWp(moInfo, wpInfo, wuCode);
        if (null != wuInfo) {
            wuCode = wuInfo.getString("wu_code");
            mesWpContext.setObject("wu_info", wuInfo);
            mesWpContext.setString("wu_code", wuInfo.getString("wu_code"));
            mesWpContext.setString("wu_name", wuInfo.getString("wu_name"));
        }
        else {
            mesWpContext.setString("wu_name", null);
        }

        // 设备
        DataRow devInfo = getDevByWu(wuInfo);
        if (null != devInfo) {
            mesWpContext.setObject("dev_info", devInfo);
            mesWpContext.setString("dev_code", devInfo.getString("dev_code"));
        }

        // 作业组
        if (mesWpContext.existsAndNotEmpty("wc_code")) {
            // wc_code and team_code must exist in bs_wc and bs_team; checkData binds the whole
            // context with flag 9.
            DataRow wcInfo = checkHelper.checkData("bs_wc", mesWpContext, 9L);
            mesWpContext.setObject("wc_info", wcInfo);
        }

        if(mesWpContext.existsAndNotEmpty("team_code")) {
            DataRow teamInfo = checkHelper.checkData("bs_team", mesWpContext, 9L);
            mesWpContext.setObject("team_info", teamInfo);
        }



        // 检查订单工序生产
        List<DataRow> relationWpList = new ArrayList<>();
		// Progress row for the order step and unit. When it is missing, cal_res_type 1 or 2
		// throws: a missing-wu_code message when no unit was given, else mes.msg.1172.
		DataRow bsMoProgWpDataRow = getWpProg(moInfo, wpInfo, wuCode);
        if (null == bsMoProgWpDataRow) {
        	if(moInfo.getInt("cal_res_type")==2&&null==wuInfo) {
        		throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("wu_code")}));
        	}
        	else if(moInfo.getInt("cal_res_type")==2) {
        		throw new BusinessException(messageHelper.getAsFormat("mes.msg.1172", new Object[]{mesWpContext.getString("mo_code"),mesWpContext.getString("wp_code"),mesWpContext.getString("wu_code")}));
        	}
        	else if(moInfo.getInt("cal_res_type")==1) {
        		if(null==wuInfo) {
	        		if(StringUtils.isBlank(wuCode)) {
	            		throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("wu_code")}));
	            	}
	        		else {
            			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1172", new Object[]{mesWpContext.getString("mo_code"),mesWpContext.getString("wp_code"),mesWpContext.getString("wu_code")}));
	        		}
	        	}else {
        			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1172", new Object[]{mesWpContext.getString("mo_code"),mesWpContext.getString("wp_code"),mesWpContext.getString("wu_code")}));
	        	}
        	}
        }
        // A first step whose progress wp_stat is 4 cannot be scanned.
        if("y".equals(wpInfo.getString("is_first_wp"))&&bsMoProgWpDataRow.getInt("wp_stat")==4) {
		            	String wpMsg =  messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + wpInfo.getString("wp_code");
		            	String wpStatMsg =  columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"));
		            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0967", 
		    					new Object[] {messageHelper.getColumn("mo_code"), moInfo.getString("mo_code"), wpMsg, wpStatMsg}));
        }
        
        // checkWpProduction may set production_confirm, which ends this check before totals, posts
        // and material are checked.
        checkWpProduction(mesWpContext);
        if(mesWpContext.existsAndNotEmpty("production_confirm")&&"y".equals(mesWpContext.getString("production_confirm"))) {
        	return;
        }

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        // A null wuCode is sent as "-".
        dataRow.setString("wu_code", null == wuCode ?"-" :wuCode);
        DataRow temp = getBsMoProgWpTotal(dataRow);
        bsMoProgWpDataRow.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
        bsMoProgWpDataRow.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));
        // wp_stat 1 blocks a cal_res_type 1 order outside phase_type 2, unless checkMoInRelMo
        // accepts the order.
        if (moInfo.getInt("phase_type") != 2 && moInfo.getInt("cal_res_type") == 1 && null != bsMoProgWpDataRow
                && bsMoProgWpDataRow.getInt("wp_stat") == 1) {
        	if(!masLbScanCheckService.checkMoInRelMo(moInfo)) {
           dataRow = new DataRowImpl();
           dataRow.setObject("wp_code", wpInfo.getObject("wp_code"));
           dataRow.setObject("wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
           String msg = checkHelper.getColumnStatNotOptMsg(dataRow, "wp_code","wp_stat");
           throw new BusinessException(msg);
        }
        }

        // A normal step is checked with its related steps from getRelationWps; a defect-handling
        // step is checked alone.
        if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
            relationWpList = masLbScanCheckService.getRelationWps(mesWpContext);
        }else{
            relationWpList.add(wpInfo);
        }
        mesWpContext.setObject("relation_wps", relationWpList);
        

		Integer mesP0123 = bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"),
				"mesp0123", false);
		// 同岗位多人报工时,检查当前用户是否为该岗位的上岗人员
		if (2 == mesP0123 && mesWpContext.notExistsOrIsEmpty("lbwp_src_type")) {
			// With mesp0123 2 and no lbwp_src_type: when the step has posts, the user must map to
			// an employee, and no other employee may hold an active post on the same unit. The
			// block exits early when the step has no posts.
			can: {
				String sql = "select 1 from bs_mo_mn_post bm\n"
						+ " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
				if (!masterDaoHelper.hasData(sql, wpInfo))
					break can;
				String userCode = requestHelper.getUser().getUserCode();
				dataRow = DataRowImpl.create();
				dataRow.setString("org_code", mesWpContext.getString("org_code"));
				dataRow.setString("login_user_code", userCode);
				sql = "select em_code from bs_emp where org_code =:org_code and login_user_code =:login_user_code";
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);

				boolean isError = false;
				if (dataTable.isEmpty())
					isError = true;
				if (!isError) {
					String emCode = dataTable.get(0).getString("em_code");
					sql = "select ml.pstld_user, ml.wu_code from mes_mo_post_ld ml\n"
							+ " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.pstld_stat = 1 and ml.created_date between :before_date and :after_date";
					DataTable mesMoPostLdDataTable = masterDaoHelper.select( sql, wpInfo);
					DataRow finalBsMoProgWpDataRow = bsMoProgWpDataRow;
					List<DataRowImpl> curMesPostLdList = mesMoPostLdDataTable.stream()
							.filter(mesMoPostLd -> finalBsMoProgWpDataRow.getString("wu_code")
									.equals(mesMoPostLd.getString("wu_code")))
							.collect(Collectors.toList());
					if (curMesPostLdList.size() > 0) {
						List<DataRowImpl> otherMesPostLdList = curMesPostLdList.stream()
								.filter(mesMoPostLd -> !emCode.equals(mesMoPostLd.getString("pstld_user")))
								.collect(Collectors.toList());
						if (otherMesPostLdList.size() > 0)
							isError = true;
					}
				}
				if (isError) {
					if ("-".equals(bsMoProgWpDataRow.getString("wu_code")))
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1204", new Object[]{userCode,
								wpInfo.getString("wp_code")}));
					else
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1203", new Object[]{userCode,
								wpInfo.getString("wp_code"), bsMoProgWpDataRow.getString("wu_code")}));
				}
			}
		}
        
        
        // The target and each related step get the same status check. Related steps also need
        // their own progress row (mes.msg.1706) and totals, and checkProgWp runs for each unless
        // mo_type is 3.
        for(DataRow bsMoTpwpDataRow: relationWpList) {
            if (bsMoTpwpDataRow.getString("wp_code").equals(wpInfo.getString("wp_code"))) {
	            if (moInfo.getInt("phase_type") != 2 && moInfo.getInt("cal_res_type") == 1 && bsMoProgWpDataRow.getInt("wp_stat") == 1) {
	            	if(!masLbScanCheckService.checkMoInRelMo(moInfo)) {
		            	String wpMsg =  messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + bsMoTpwpDataRow.getString("wp_code");
		            	String wpStatMsg =  columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"));
		            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0967", 
		    					new Object[] {messageHelper.getColumn("mo_code"), moInfo.getString("mo_code"), wpMsg, wpStatMsg}));
	            	}
	            }
	            
	            //检查工序产出批量
	            if(moInfo.getInt("mo_type")!= 3) {
	            	checkProgWp(moInfo, wpInfo, curLbDataTable.getRows());
	            }
	        }else {
                String wuCodeTemp=masLbScanCheckService.getWuByMoWp(bsMoTpwpDataRow);
            DataRow otherBsMoProgWpDataRow = getWpProg(moInfo, bsMoTpwpDataRow, wuCodeTemp);
            if (null == otherBsMoProgWpDataRow) {
            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.1706", new Object[]{moInfo.getString("mo_code"),bsMoTpwpDataRow.getString("wp_code")}));
            }
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", moInfo.getString("org_code"));
            dataRow.setString("mo_code", moInfo.getString("mo_code"));
            dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            // Totals of related steps use the target step's wuCode.
            dataRow.setString("wu_code", null == wuCode ?"-" :wuCode);
            temp = getBsMoProgWpTotal(dataRow);
            otherBsMoProgWpDataRow.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
            otherBsMoProgWpDataRow.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));

            if (moInfo.getInt("phase_type") != 2 && moInfo.getInt("cal_res_type") == 1 && otherBsMoProgWpDataRow.getInt("wp_stat") == 1) {
	            	if(!masLbScanCheckService.checkMoInRelMo(moInfo)) {
		            	String wpMsg =  messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + bsMoTpwpDataRow.getString("wp_code");
		            	String wpStatMsg =  columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"));
		            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0967", 
		    					new Object[] {messageHelper.getColumn("mo_code"), moInfo.getString("mo_code"), wpMsg, wpStatMsg}));
	            	}
	            }

            //检查工序产出批量
            if(moInfo.getInt("mo_type")!= 3) {
            	checkProgWp(moInfo, bsMoTpwpDataRow, curLbDataTable.getRows());
            }
            }
        }
    }

    /**
     * 根据工单id和工序扫码分割后的工序的工单id 查询汇总标签 返回多个 每个只有一个标签数量
     *
     * @param orgCode
     * @param moCode
     * @param moTpwpId
     * @return
     */
    public List<DataRow> selectByMoAndWpBySplit(String orgCode, String moCode, String moTpwpId) {
        return masLbScanCheckService.selectByMoAndWpBySplit(orgCode, moCode, moTpwpId);
    }

	// 检查转换批次
	public void checkTransLbs(DataRow mesWpContext) {
		masLbScanCheckService.checkTransLbs(mesWpContext);
	}

	// 获取工单工序所在工作单元
	public DataRow getWuByWp(DataRow moInfo, DataRow wpInfo, String wuCode){
		return masLbScanCheckService.getWuByWp(moInfo, wpInfo, wuCode);
	}

	// 获取设备
	public DataRow getDevByWu(DataRow wuInfo){
		return masLbScanCheckService.getDevByWu(wuInfo);
	}

    /**
     * 获取订单所有线材
     */
    public List<DataRowImpl> getMoMtrlLdsByMo(DataRow moInfo,DataRow wpInfo,String wuCode){
        return masLbScanCheckService.getMoMtrlLdsByMo(moInfo, wpInfo, wuCode);
    }

    /**
     * 获取需求位置线材
     */
    public List<DataRowImpl> getMoMtrlLdsByLoc(DataRow bsMoMtrllocForm,List<DataRowImpl> mesMoMtrlLdForms){
        return masLbScanCheckService.getMoMtrlLdsByLoc(bsMoMtrllocForm, mesMoMtrlLdForms);
    }

    /**
     * 校验可编程工位
     * 	1.需求治具是否上机
     * 	2.需求岗位是否上岗
     * 	3.需求位置是否全部上料
     */
    public void checkProgWp(DataRow moInfo,DataRow wpInfo,List<DataRowImpl> curLbs){

        // Skipped for defect-handling steps of cal_res_type 2 orders, completed orders (mo_stat 4)
        // and completed steps (wp_stat 4).
        if(moInfo.getInt("cal_res_type")==2&& "y".equals(wpInfo.getString("is_ngdeal_wp"))){
            return;
        }
        if(moInfo.getInt("mo_stat")==4){
            //订单完工
            return;
        }
        // Reads the progress row from wp_info under bs_mo_prog_wp.
        DataRow bsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        if(null!=bsMoProgWpDataRow){
            if(bsMoProgWpDataRow.getInt("wp_stat")==4){
                //工位完工
                return;
            }
        }

        String orgCode = moInfo.getString("org_code");
        String moCode = moInfo.getString("mo_code");
        String wpCode = wpInfo.getString("wp_code");

        String wuCode = bsMoProgWpDataRow.getString("wu_code");

        // wp_info doubles as the query parameter row, gaining the date window and the progress
        // row's wu_code.
        wpInfo.setDate("before_date", moInfo.getDate("created_date"));
        wpInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        wpInfo.setString("wu_code", wuCode);

        String sql = "";

        //判断治具是否上机
        if(bsMoProgWpDataRow.getInt("wp_mtld_stat") != 1 && bsMoProgWpDataRow.getInt("wp_mtld_stat") != 10){
            // Unless wp_mtld_stat is 1 or 10, any required tool for the step throws: mes.msg.0850
            // when wuCode is "-", mes.msg.1177 otherwise.
            sql= "select bm.mmd_code, bm.main_mmd_code from bs_mo_mn_mtool bm\n"+
                    " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
            DataTable bsMoMnMtoolDataTable = this.masterDaoHelper.select(sql, wpInfo);
            if(bsMoMnMtoolDataTable.isNotEmpty()){
                if("-".equals(wuCode)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0850", orgCode,moCode,wpCode));
                }else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1177", orgCode,moCode,wpCode,wuCode));
                }
            }
        }

        //判断岗位
        boolean checkPostBool = bsMoProgWpDataRow.getInt("wp_pstld_stat")!=1 && bsMoProgWpDataRow.getInt("wp_pstld_stat")!=10;
        // Unless wp_pstld_stat is 1 or 10, each required post needs active records on this unit.
        // With mesp0116 1 their count must reach std_pnum, so std_pnum 3 with 2 records fails.
        if(checkPostBool){

            //岗位表
            sql = "select bm.ps_code, bm.std_pnum from bs_mo_mn_post bm\n"+
                    " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
            DataTable bsMoMnPostDataTable = this.masterDaoHelper.select(sql, wpInfo);

            sql = "select ml.wu_code, ml.ps_code from mes_mo_post_ld ml\n"+
                    " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.pstld_stat = 1"+
                    " and ml.created_date between :before_date and :after_date";
            DataTable mesMoPostLdDataTable = this.masterDaoHelper.select(sql, wpInfo);

            List<String> psCodes = new ArrayList<>();
            if(bsMoMnPostDataTable.isNotEmpty() && bsMoMnPostDataTable.size()>0){
                List<DataRowImpl> bsMoMnPostList = bsMoMnPostDataTable.getRows();
                Integer mesP0116 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0116", false);
                for (DataRow bsMoMnPostDataRow:bsMoMnPostList){
                    long stdPnum = bsMoMnPostDataRow.getLong("std_pnum");
                    List<DataRow> findByMnPost =null;
                    if(mesMoPostLdDataTable.isNotEmpty() && mesMoPostLdDataTable.size()>0){
                        findByMnPost = mesMoPostLdDataTable.stream().filter(m ->{
                            return m.getString("ps_code").equals(bsMoMnPostDataRow.getString("ps_code")) && bsMoProgWpDataRow.getString("wu_code").equals(m.getString("wu_code"));
                        }).collect(Collectors.toList());
                    }

                    if(null==findByMnPost || findByMnPost.size()==0){
                        //岗位没找到
                        psCodes.add(bsMoMnPostDataRow.getString("ps_code"));
                    }else{

                        if(mesP0116.intValue()==1){
                            //报工岗位既要满足上岗，也要满足数量
                            if(findByMnPost.size()<stdPnum){
                                //岗位数量不满足
                                psCodes.add(bsMoMnPostDataRow.getString("ps_code"));
                            }
                        }
                    }
                }
                // Only the first failing post is named: mes.msg.0851 when wuCode is "-",
                // mes.msg.1146 otherwise.
                if(psCodes!=null && psCodes.size()>0){
                    if("-".equals(wuCode)){
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0851", orgCode,moCode,wpCode,psCodes.get(0)));
                    }else {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1146", orgCode,moCode,wpCode,bsMoProgWpDataRow.getString("wu_code"),psCodes.get(0)));
                    }

                }

            }
        }


        //判断需求位置是否全部上料
        if(moInfo.getInt("phase_type") == 2 || bsMoProgWpDataRow.getInt("wp_ld_stat")==10|| moInfo.getInt("mo_stat")==4){
            // Material is not checked for phase_type 2, wp_ld_stat 10 or completed orders.
            return;
        }

        // Material is checked only when some lot has is_lb_cl "n", set earlier in checkMoWp.
        boolean validateMtrl = false;
        for(DataRow lbForm:curLbs){
            if(lbForm.existsAndNotEmpty("is_lb_cl") && "n".equals(lbForm.getString("is_lb_cl"))){
                //非中断备

                validateMtrl = true;
                break;
            }
        }

        if(!validateMtrl){
            //中断备，不进行投料校验
            return;
        }

        // Material positions of the step, sorted by the main material's mtrl_spcl through the CASE
        // mapping.
        sql="select bmm.mtrlloc_id, bmm.org_code, bmm.mo_code, bmm.wp_code, bmm.pl_code, bmm.dev_code,"+
                " bmm.sub_code, bmm.pos_code, bmm.mtrl_code, bmm.is_main, bmm.main_code,"+
                " bmm.dosage, bmm.point_str, bmm.sku_code, bmm.pos_type, bmm.fed_desc,"+
                " bmm.top_dosage, bmm.bot_dosage, bmm.fbl_cmp, bmm.nctl_ld, bmm.verb_code,"+
                " bmm.pole_value, bmm.track_num, bmm.is_mixed, bmm.locgrp_flag, bmm.prod_dosage\n"+
                " from bs_mo_mtrlloc bmm\n"+
                " left join bs_mtrl bm on bmm.org_code = bm.org_code and bmm.main_code = bm.mtrl_code\n"+
                " where bmm.org_code =:org_code and bmm.mo_code =:mo_code and bmm.wp_code =:wp_code"+
                " and bmm.created_date between :before_date and :after_date"+
                " order by "+
                " case "+
                " bm.mtrl_spcl"+
                " when 1 then 1 when 4 then 2 when 5 then 3 when 2 then 4 when 3 then 5"+
                " end";

        DataTable bsMoMtrllocDataTable = masterDaoHelper.select(sql, wpInfo);

        // All loaded material of the order step, matched per position by getMoMtrlLdsByLoc.
        List<DataRowImpl> mesMoMtrlLdList = getMoMtrlLdsByMo(moInfo, wpInfo, null);

        List<String> mtrlCodes = new ArrayList<>();
        List<String> notLdmtrlCodes = new ArrayList<>();

        if(bsMoMtrllocDataTable.isNotEmpty() && bsMoMtrllocDataTable.size()>0){
            List<DataRowImpl> bsMoMtrllocList = bsMoMtrllocDataTable.getRows();
            for(DataRow bsMoMtrllocDataRow :bsMoMtrllocList){
                String nctlLd = bsMoMtrllocDataRow.getString("nctl_ld");
                // For nctl_ld "y" positions, main positions are skipped, and a substitute is
                // skipped when its main material has a main nctl_ld row.
                if(nctlLd.equals("y")){
                    if(!"n".equals(bsMoMtrllocDataRow.getString("is_main"))){
                        continue;
                    }

                    String mainCode = bsMoMtrllocDataRow.getString("main_code");

                    List<DataRowImpl> temp = bsMoMtrllocList.stream().filter(bsMoMtrlLoc->{
                        return bsMoMtrlLoc.getString("mtrl_code").equals(mainCode) && "y".equals(bsMoMtrlLoc.getString("is_main")) &&  "y".equals(bsMoMtrlLoc.getString("nctl_ld"));
                    }).collect(Collectors.toList());
                    if(temp.size()>0){
                        continue;
                    }
                }

                List<DataRowImpl> findByLoc = getMoMtrlLdsByLoc(bsMoMtrllocDataRow, mesMoMtrlLdList);

                if(null!=findByLoc && findByLoc.size()>=1 ){

                    // Loaded material that needs loading QC (is_ld_qc "y") with ld_qc_qlty 0 does
                    // not count.
                    Iterator<DataRowImpl> iterator = findByLoc.iterator();
                    while (iterator.hasNext()){
                        DataRowImpl mesMoMtrlLdDataRow = iterator.next();

                        String isLdQc = mesMoMtrlLdDataRow.getString("is_ld_qc");
                        Integer ldQcQlty = mesMoMtrlLdDataRow.getInt("ld_qc_qlty");
                        if(isLdQc.equals("y") && ldQcQlty.intValue()==0){
                            iterator.remove();
                        }
                    }

                    if(null!=findByLoc && findByLoc.size()>=1){
                        //已经找到线材，不进行处理
                        continue;
                    }else{
                        //线材未检验，记录线材编码
                        notLdmtrlCodes.add(bsMoMtrllocDataRow.getString("mtrl_code"));
                    }
                }else{
                    // With no loaded material, the position's main_code is recorded as missing.
                    mtrlCodes.add(bsMoMtrllocDataRow.getString("main_code"));
                }
            }

            // Unqualified loads are reported before missing loads, each naming only the first
            // code.
            if(notLdmtrlCodes!=null && notLdmtrlCodes.size()>0){
                if("-".equals(wuCode)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0853", orgCode,moCode,wpCode,notLdmtrlCodes.get(0)));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1178", orgCode,moCode,wpCode,wuCode,notLdmtrlCodes.get(0)));
                }
            }

            if(mtrlCodes!=null && mtrlCodes.size()>0){
                if("-".equals(wuCode)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0854", orgCode,moCode,wpCode,mtrlCodes.get(0)));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1179", orgCode,moCode,wpCode,wuCode,mtrlCodes.get(0)));
                }
            }
        }
    }

    /**
     * 获取下次工位
     */
    public List<DataRowImpl> getNextLbwps(int i,String wpCode,String isPass,DataRow mesWpContext){
        return masLbScanCheckService.getNextLbwps(i, wpCode, isPass, mesWpContext);
    }

    /**
     * 获取下次工位：excludeNg=y时过滤NG工位
     */
    public List<DataRowImpl> getNextLbwps(String wpCode,String isPass,DataRow mesWpContext,String excludeNg) {
        return masLbScanCheckService.getNextLbwps(wpCode, isPass, mesWpContext, excludeNg);
    }

    /**
     * Decides whether the current lots may pass this sampling process without scanning. An empty
     * sampling history means they may.
     */
    public boolean jumpEnable(DataRow bsMoTpwpForm, DataRow mesWpContext) {
        return masLbScanCheckService.jumpEnable(bsMoTpwpForm, mesWpContext);
    }

    // 获取后续连续需要抽检的采集工序
    public List<DataRowImpl> getNextRndWps(int i, String moCode, String wpCode, String isPass,
            List<DataRowImpl> tpstruList) {
        // checkMoWp calls it from the lowest-seq last step with isPass "y" to decide isLastRndWp.
        return masLbScanCheckService.getNextRndWps(i, moCode, wpCode, isPass, tpstruList);
    }

    // 获取前面连续需要抽检的采集工序，到批次所在工序为止
    public List<DataRow> getPrevRndWps(DataRow lbwpInfo, DataRow wpInfo, String isPass,
            List<DataRowImpl> tpstruList) {
        return masLbScanCheckService.getPrevRndWps(lbwpInfo, wpInfo, isPass, tpstruList);
    }
}
