/*
 * Validates and records outsourced processing ("wp out") for lots on manufacturing orders, and
 * posts the resulting quantities to order, lot, job and queue tables. Most actions come in pairs:
 * a check method validates a request and stores the rows it read in the same params DataRow
 * (out_info, lb_info, mp_check, job_dt), and the matching @MasterTransactional method reads those
 * stored rows instead of reloading them. So each check must run on the same params object before
 * its action. wpOutShipCheck can also call moJobMpCheck and store its result under mp_check, which
 * wpOutShip later hands to moJobMp. Every update passes the new values together with old_-prefixed
 * copies of the row keys and of the values read earlier.
 */
package com.renvevex.ims.common.service.mas.wpoutmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.MasCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanSubmitService;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * mas_wpout 相关调用的方法
 */
public class MasWpOutCommonService extends BaseService {

    /**
     * Used only for masCommonLbCheck in masCheckLbOutType, whose returned lot row drives all later
     * checks there.
     */
    @Autowired
    private MasCommonService masCommonService;
    /**
     * Turns a stored status code such as wp_rs, wp_out_type, rp_hd_stat or mo_stat into its
     * display name for error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Generates document codes from numbering rules: BS_TRX_CODE for queue rows and
     * MAS_OUT_CFM_CODE for confirmation headers.
     */
    @Autowired
    private BsService bsService;
    /**
     * Provides getLbNextWp and checkLbQc, both called at the end of masCheckLbOutType.
     */
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;
    /**
     * Provides getMaxPqty, which replaces the order's p_qty as the upper bound in wpOutQtyCheck.
     */
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;

    /**
     * 获取外发类型
     */
    public DataRow masGetLbWpOutInfo(DataRow params) {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "lb_code", "mo_code", "wp_code"}, 3L);
        // Every query below bounds created_date by this value, so lots and sub records older than
        // 180 days before server time are ignored. A lot chain that reaches past that window stops
        // there.
        Date minDate = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180);
        // Default result. It stays 1 unless the lot or one of its ancestors has a sub record at
        // the requested wp_code.
        params.setInt("wp_out_type", 1);
        params.setDate("min_date", minDate);
        // First looks for a mes_mo_lbwp_sub row on the lot itself, joined to a bs_mo_tpwp row with
        // the requested wp_code.
        String lbSql = "select a.lb_code from mes_mo_lbwp_sub a \n" +
                "left join bs_mo_tpwp b on a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                "where a.lb_code =:lb_code and b.wp_code =:wp_code and b.mo_code =:mo_code and a.org_code =:org_code and a.created_date>=:min_date";
        DataRow lbInfo = masterDaoHelper.selectOne(lbSql, params);
        // A direct match settles the type as 2 at once, with no walk up the parent chain.
        if (lbInfo != null) {
            params.setInt("wp_out_type", 2);
            return params;
        } else {
            // Loads the lot's own row to get its src_lb_code, the parent to walk to.
            lbSql = "select a.org_code,a.mo_code,a.lb_code,a.src_lb_code,a.created_date from mes_mo_lb a \n" +
                    "where a.lb_code =:lb_code and a.mo_code =:mo_code and a.org_code =:org_code \n" +
                    "and a.created_date>=:min_date";
            DataRow lbRow = masterDaoHelper.selectOne(lbSql, params);
            // The walk runs only when the lot row was found inside the window and src_lb_code is
            // not empty. Otherwise the type stays 1.
            if (lbRow != null && !lbRow.existsAndIsEmpty("src_lb_code")) {
                // 逐级向上追溯父批次
                int level = 1;
                // Keys are lot codes already visited. A lot seen twice means the src_lb_code chain
                // loops back on itself.
                Map<String, Integer> lbMap = new HashMap<>(16);
                boolean isEnd = false;
                while (!isEnd) {
                    // The lower time bound for the parent's sub records starts as the current
                    // lot's creation time.
                    Date curDate = lbRow.getDate("created_date");
                    DataRow rpParams = new DataRowImpl();
                    rpParams.setString("org_code", lbRow.getString("org_code"));
                    rpParams.setString("mo_code", lbRow.getString("mo_code"));
                    rpParams.setString("lb_code", lbRow.getString("lb_code"));
                    rpParams.setDate("min_date", minDate);
                    // Looks for a mas_rp_hd row whose rp_lb_code is the current lot under a
                    // different lb_code. If there is one, its created_date becomes the bound
                    // instead.
                    String rpSql = " select lb_code,org_code,rp_code,created_date from mas_rp_hd where rp_lb_code=:lb_code " +
                            "and mo_code=:mo_code and org_code=:org_code and lb_code <>:lb_code and created_date>=:min_date";
                    DataRow rpRow = masterDaoHelper.selectOne(rpSql, rpParams);
                    if (rpRow != null) {
                        curDate = rpRow.getDate("created_date");
                    }
                    String srcLbCode = lbRow.getString("src_lb_code");
                    DataRow curParams = new DataRowImpl();
                    curParams.setString("org_code", lbRow.getString("org_code"));
                    curParams.setString("mo_code", lbRow.getString("mo_code"));
                    curParams.setString("lb_code", srcLbCode);
                    curParams.setString("wp_code", params.getString("wp_code"));
                    // The parent's sub record counts only if it was created no earlier than
                    // curDate. Sub records that predate the child lot (or its mas_rp_hd row) do
                    // not make it type 2.
                    curParams.setDate("created_date", curDate);
                    curParams.setDate("min_date", minDate);
                    // 检查父批次是否已经外发了
                    String lbSubSql = "select a.lb_code,b.wp_code from mes_mo_lbwp_sub a \n" +
                            "left join bs_mo_tpwp b on a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                            "where a.lb_code =:lb_code and b.wp_code =:wp_code and b.mo_code =:mo_code \n" +
                            "and a.org_code =:org_code and a.created_date>=:created_date ";
                    // The parent already has a sub record at this wp_code, so the type becomes 2
                    // and the loop ends.
                    if (masterDaoHelper.hasData(lbSubSql, curParams)) {
                        params.setInt("wp_out_type", 2);
                        isEnd = true;
                    } else {
                        // The check runs before the current lot is recorded. Meeting a lot a
                        // second time throws mas.msg.0029 with the originally requested lot and
                        // org, which stops an endless loop.
                        if (lbMap.containsKey(lbRow.getString("lb_code"))) {
                            // 死循环
                            throw new BusinessException(messageHelper.getAsFormat(
                                    "mas.msg.0029", new Object[]{params.getString("lb_code"),
                                            params.getString("org_code")}));
                        }
                        // Records the current lot before moving to its parent.
                        lbMap.put(lbRow.getString("lb_code"), level);
                        lbSql = "select a.org_code,a.mo_code,a.lb_code,a.src_lb_code,a.created_date from mes_mo_lb a \n" +
                                "where a.lb_code =:lb_code and a.mo_code =:mo_code and a.org_code =:org_code \n" +
                                " and a.created_date>=:min_date \n";
                        // curParams holds the parent code as lb_code, so this loads the parent
                        // row. Example: for chain C→B→A, the first pass checks B and loads B, the
                        // second checks A and loads A. A has no src_lb_code, so the walk ends with
                        // type 1.
                        lbRow = masterDaoHelper.selectOne(lbSql, curParams);
                        if (lbRow == null || lbRow.existsAndIsEmpty("src_lb_code")) {
                            isEnd = true;
                        }
                    }
                }
            }
        }
        // The caller's params come back mutated: wp_out_type is 1 or 2 and min_date is added.
        return params;
    }

    /**
     * 检查写配 工序外发
     */
    public DataRow masCheckLbOutType(DataRow params) {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "lb_code", "mo_code", "wp_code", "wp_out_type"}, 3L);
        // Supplies mo_tpwp_id for the lot check below.
        DataRow row = checkHelper.checkData("bs_mo_tpwp_mas", params, 1L);
        DataRow lbCheck = new DataRowImpl();
        lbCheck.setString("org_code", params.getString("org_code"));
        lbCheck.setString("lb_code", params.getString("lb_code"));
        lbCheck.setString("mo_code", params.getString("mo_code"));
        // These flags and mo_tpwp_id are passed to masCommonLbCheck, which returns the lot row
        // used by every later check.
        lbCheck.setString("no_check_stat", "y");
        lbCheck.setString("mo_tpwp_id", row.getString("mo_tpwp_id"));
        // 校验热循环
        lbCheck.setString("check_heat_type", "y");
        DataRow outLb = masCommonService.masCommonLbCheck(lbCheck);
        // A lot whose isrp_tpwp is y is rejected with mas.msg.0217.
        if ("y".equals(outLb.getString("isrp_tpwp"))) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "mas.msg.0217", new Object[]{outLb.getString("lb_code")}));
        }
        // For wp_rs 0, a mas_rp_hd row for this lot with rp_hd_stat 1 blocks the request. outLb is
        // the query's parameter source, so it must carry mo_code, org_code and lb_code.
        if (0 == outLb.getInt("wp_rs")) {
            String lbSql = "select rp_code,rp_hd_stat,lb_code  from  mas_rp_hd where mo_code =:mo_code and org_code =:org_code and lb_code =:lb_code \n" +
                    "and rp_hd_stat = 1";
            DataRow rpInfo = masterDaoHelper.selectOne(lbSql, outLb);
            if (null != rpInfo) {
                String lbCodeValue = checkHelper.getColumnNameAndValue(rpInfo,"lb_code");
                String rpCodeValue = checkHelper.getColumnNameAndValue(rpInfo,"rp_code");
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0319",new Object[]{lbCodeValue,rpCodeValue,
                        messageHelper.getColumn("rp_hd_stat"),columnMapHelper.getColumnValueName("rp_hd_stat",rpInfo.getInt("rp_hd_stat"))}));
            }
        }
        // 判断批次报废状态
        if (outLb.existsAndNotEmpty("scrap_type")) {
            // Any non-empty scrap_type rejects the lot.
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(outLb,
                    "lb_code", "scrap_type"));
        }
        // 校验工序状态与外发类型
        if (0 == outLb.getInt("wp_rs")
                && 1 == params.getInt("wp_out_type")) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "mas.msg.0241", new Object[]{outLb.getString("lb_code"), columnMapHelper.getColumnValueName("wp_rs", outLb.getInt("wp_rs")),
                            columnMapHelper.getColumnValueName("wp_out_type", params.getInt("wp_out_type"))}));
        }
        // 外发类型为2时校验批次工序状态
        if (((outLb.existsAndIsEmpty("mo_tpwp_id") || 1 == outLb.getInt("wp_rs"))
                && 2 == params.getInt("wp_out_type"))) {
            // Same message as the type 1 case, with the lot's wp_rs name and the requested type
            // name.
            throw new BusinessException(messageHelper.getAsFormat(
                    "mas.msg.0241", new Object[]{outLb.getString("lb_code"), columnMapHelper.getColumnValueName("wp_rs", outLb.getInt("wp_rs")),
                            columnMapHelper.getColumnValueName("wp_out_type", params.getInt("wp_out_type"))}));
        }
        // With wp_rs 0, the lot's own wp_code must equal the requested one (mas.msg.0104). Any
        // other wp_rs hands the requested wp_code to getLbNextWp instead.
        if (0 == outLb.getInt("wp_rs")) {
            // 校验当前工序
            if (!outLb.getString("wp_code").equals(params.getString("wp_code"))) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "mas.msg.0104", new Object[]{
                                outLb.getString("lb_code"), outLb.getString("wp_code"), params.getString("wp_code")}));
            }
        } else {
            // 校验下一工序
            masReportWorkPublicFunService.getLbNextWp(outLb, params.getString("wp_code"));
        }
        // 校验检验界线
        masReportWorkPublicFunService.checkLbQc(outLb);
        // Returns the lot row from masCommonLbCheck, not params.
        return outLb;
    }


    /**
     * 外发数量
     */
    public void wpOutQtyCheck(DataRow params) {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code",
                "wp_out_type", "wp_out_qty", "mo_code", "wp_code", "is_update"}, 3L);
        // Validates wp_out_qty as a number using rule 513.
        checkHelper.checkNumberDataRow(params, "wp_out_qty", 513);
        // out is null for an order code with no mas_wp_out row. outRow then stays null and no
        // add-back happens at the end.
        DataRow out = checkHelper.checkData("mas_wp_out", params, 0L);
        DataRow outRow = null;
        if (null != out) {
            DataRow wpParams = new DataRowImpl();
            // A job-driven update needs the order at mas_audit_stat 2 and out_status 0. Any other
            // caller needs mas_audit_stat 1.
            if (params.existsAndNotEmpty("update_by_job")
                    && "y".equals(params.getString("update_by_job"))) {
                wpParams.setObject("_stat_values_in_mas_audit_stat", Collections.singletonList(2));
                wpParams.setObject("_stat_values_in_out_status", Collections.singletonList(0));
            } else {
                wpParams.setObject("_stat_values_in_mas_audit_stat", Collections.singletonList(1));
            }
            wpParams.setString("model_code", "mas_wp_out");
            wpParams.setLong("check_type", 33L);
            wpParams.setString("wp_out_code", params.getString("wp_out_code"));
            wpParams.setString("org_code", params.getString("org_code"));
            // outRow is the order as seen through these status filters. Its wp_out_qty is added
            // back below.
            outRow = checkHelper.checkData(wpParams);
        }
        // Reads p_qty from the order.
        DataRow moRow = checkHelper.checkData("bs_mo", params, 1L);
        BigDecimal pQty = moRow.getNumeric("p_qty");
        DataRow param =DataRowImpl.create();
        param.setString("org_code", moRow.getString("org_code"));
        param.setString("phase_code",moRow.getString("phase_code"));
        param.setNumeric("p_qty", pQty);
        param.setString("is_mas_up","y");
        // getMaxPqty turns the order's p_qty into the bound for the order's phase. A null result
        // skips all quantity checks.
        pQty =mesLbScanSubmitService.getMaxPqty(param);
        if (null == pQty) {
            return;
        }
        // Type 2 is bounded only by the whole bound: for example, 1200 against a bound of 1000
        // throws mas.msg.0056.
        if (params.getInt("wp_out_type") == 2) {
            if (NumberUtils.greater(params.getNumeric("wp_out_qty"), pQty)) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "mas.msg.0056", new Object[]{params.getString("wp_out_qty"),
                                params.getString("mo_code"), pQty}));
            }
        } else {
            //查询现有未收货的数
            DataRow notEndParams = new DataRowImpl();
            // The same mo_code, org_code and wp_code parameters feed all four sums below.
            notEndParams.setString("wp_code", params.getString("wp_code"));
            notEndParams.setString("mo_code", params.getString("mo_code"));
            notEndParams.setString("org_code", params.getString("org_code"));

            // Outstanding type 1 quantity over every order for this mo and wp, including the order
            // being edited.
            String notEndSql = "select sum(t.wp_out_qty-t.return_qty)\n" +
                    "wp_out_qty from mas_wp_out t\n" +
                    "where t.mo_code=:mo_code and t.org_code=:org_code\n" +
                    "and t.wp_code=:wp_code \n" +
                    "and t.wp_out_type = 1 ";
            // The sum is read without a null check on the returned row.
            DataRow notEndRows = masterDaoHelper.selectOne(notEndSql, notEndParams);
            BigDecimal notEndOutQty = notEndRows.getNumeric("wp_out_qty");
            //已确认收回的数
            String returnSql = "select sum(m.ic_qty) ic_qty from mas_wp_out o \n" +
                    " join mas_out_rcv m on o.org_code =m.org_code and o.wp_out_code =m.wp_out_code \n" +
                    " where o.mo_code=:mo_code and o.wp_code=:wp_code \n" +
                    "and o.wp_out_type = 1 and o.org_code=:org_code and m.is_rcv_cfm ='y' ";
            // Only receipts with is_rcv_cfm y count as returned.
            DataRow returnRow = masterDaoHelper.selectOne(returnSql, notEndParams);
            BigDecimal returnQty = returnRow.getNumeric("ic_qty");

            //在制品
            String prodWpSql = "select sum(t.wp_psqty) wp_tqty from bs_mo_prog_wp  t \n" +
                    "join bs_mo_tpwp tp on tp.mo_tpwp_id =t.mo_tpwp_id\n" +
                    "where t.mo_code=:mo_code and t.org_code=:org_code\n" +
                    "and tp.wp_code=:wp_code\n";
            // Work-in-process quantity at this wp, summed from bs_mo_prog_wp.
            DataRow proWp = masterDaoHelper.selectOne(prodWpSql, notEndParams);
            BigDecimal wpTqty = proWp.getNumeric("wp_tqty");
            //工序已开工未过站的数量
            String startQtySql = " select sum(lb.lb_qty -m.wp_pass_qty) start_qty  from mes_mo_lb lb join mes_mo_lb_mas m on " +
                    " lb.org_code =m.org_code and lb.mo_code =m.mo_code and lb.lb_code =m.lb_code \n" +
                    "join bs_mo_tpwp t on t.mo_tpwp_id =lb.mo_tpwp_id\n" +
                    "where m.lb_stat  =1 and t.wp_code =:wp_code and lb.org_code =:org_code and lb.mo_code =:mo_code and lb.wp_rs =99\n";
            // Quantity on lots with lb_stat 1 and wp_rs 99 at this wp that has not yet passed the
            // station: lb_qty minus wp_pass_qty.
            DataRow startRow = masterDaoHelper.selectOne(startQtySql, notEndParams);
            BigDecimal startQty = startRow.getNumeric("start_qty");
            //可外发数=生产数量-未完成外发数+已收回数-在制品-开工数量
            BigDecimal canWpOutQty = NumberUtils.subtract(pQty, notEndOutQty);
            canWpOutQty = NumberUtils.add(canWpOutQty, returnQty);
            canWpOutQty = NumberUtils.subtract(canWpOutQty, wpTqty);
            canWpOutQty = NumberUtils.subtract(canWpOutQty, startQty);
            // Editing an order for the same mo and wp adds its own wp_out_qty back, because that
            // order is already inside the outstanding sum. Example: 550 + 120 = 670, so a request
            // of 600 passes.
            if (null != out && out.getString("mo_code").equals(params.getString("mo_code"))
                    && out.getString("wp_code").equals(params.getString("wp_code"))) {
                //加回本单原有外发数量
                canWpOutQty = NumberUtils.add(canWpOutQty, outRow.getNumeric("wp_out_qty"));
            }
            // Anything above the computed limit throws mas.msg.0057 with the request and the
            // limit.
            if (NumberUtils.greater(params.getNumeric("wp_out_qty"), canWpOutQty)) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "mas.msg.0057", new Object[]{params.getString("wp_out_qty"), canWpOutQty}));
            }
        }
    }

    /**
     * 外发出货批次校验
     */
    public void wpOutShipCheck(DataRow params) {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code", "lb_code"}, 3L);
        // 检测组织
        checkHelper.checkData("ims_org", params, 1L);
        // 检测外发单号
        DataRow outInfo = checkHelper.checkData("mas_wp_out", params, 1L);
        // The order's mas_audit_stat is checked against 2 and out_status against 0 or 1.
        checkHelper.checkStat(outInfo, "wp_out_code", "mas_audit_stat", 2);
        checkHelper.checkStat(outInfo, "wp_out_code", "out_status", new int[]{0, 1});
        // 检测批次信息
        String lbSql = "select mas_wp_out_dt.*,mas_wp_out.mo_code,mes_mo_lb_mas.lb_is_out,vi_bs_prod.prod_code  \n" +
                "from mas_wp_out_dt \n" +
                "left join mas_wp_out on mas_wp_out_dt.org_code =mas_wp_out.org_code and mas_wp_out_dt.wp_out_code =mas_wp_out.wp_out_code\n" +
                "left join mes_mo_lb_mas on mes_mo_lb_mas.org_code =mas_wp_out_dt.org_code and mes_mo_lb_mas.mo_code =mas_wp_out.mo_code and mes_mo_lb_mas.lb_code =mas_wp_out_dt.lb_code\n" +
                "left join bs_mo on bs_mo.org_code =mes_mo_lb_mas.org_code and bs_mo.mo_code =mes_mo_lb_mas.mo_code\n" +
                "left join vi_bs_prod on bs_mo.org_code =vi_bs_prod.org_code and bs_mo.prod_code  =vi_bs_prod.prod_code\n" +
                "where mas_wp_out_dt.org_code=:org_code and mas_wp_out_dt.wp_out_code=:wp_out_code \n" +
                "and mas_wp_out_dt.lb_code=:lb_code\n";
        // Reads the detail row for this lot on the order. It carries the order's mo_code,
        // lb_is_out from mes_mo_lb_mas, and prod_code through bs_mo and vi_bs_prod, all of which
        // wpOutShip needs.
        DataRow lbInfo = masterDaoHelper.selectOne(lbSql, params);
        // The lot is not a detail of this order: mas.msg.0168.
        if (lbInfo == null) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "mas.msg.0168", new Object[]{params.getString("lb_code"), params.getString("wp_out_code")}));
        }
        // The detail's out_lb_stat is checked against 1, the value wpOutShip later moves to 2.
        checkHelper.checkStat(lbInfo, "lb_code", "out_lb_stat", 1);
        // Stored for wpOutShip, which reads out_info and lb_info instead of querying again.
        params.setObject("out_info", outInfo);
        params.setObject("lb_info", lbInfo);
        // The order is linked to a job detail, so this shipment also counts as a job shipment of
        // out_dt_qty. moJobMpCheck adds job_dt to mpCheck, and the whole row is kept as mp_check
        // for wpOutShip.
        if (outInfo.existsAndNotEmpty("mo_job_dt_code")) {
            DataRow mpCheck = new DataRowImpl();
            mpCheck.setString("org_code", params.getString("org_code"));
            mpCheck.setString("mo_job_dt_code", outInfo.getString("mo_job_dt_code"));
            mpCheck.setString("lb_code", params.getString("lb_code"));
            mpCheck.setNumeric("mp_qty", lbInfo.getNumeric("out_dt_qty"));
            moJobMpCheck(mpCheck);
            params.setObject("mp_check", mpCheck);
        }
    }

    /**
     * 外发出货批次校验
     */
    public void wpOutShipCheckEx(DataRow params) {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code", "lb_code"}, 3L);
        // 检测组织
        checkHelper.checkData("ims_org", params, 1L);
        // 检测外发单号
        DataRow wpOutInfo = checkHelper.checkData("mas_wp_out", params, 1L);
        // The same order status checks as wpOutShipCheck.
        checkHelper.checkStat(wpOutInfo, "wp_out_code", "mas_audit_stat", 2);
        checkHelper.checkStat(wpOutInfo, "wp_out_code", "out_status", new int[]{0, 1});
        // 检测批次信息
        String lbSql = "select mas_wp_out_dt.*,mas_wp_out.mo_code,mes_mo_lb_mas.lb_is_out,vi_bs_prod.prod_code  \n" +
                "from mas_wp_out_dt \n" +
                "left join mas_wp_out on mas_wp_out_dt.org_code =mas_wp_out.org_code and mas_wp_out_dt.wp_out_code =mas_wp_out.wp_out_code\n" +
                "left join mes_mo_lb_mas on mes_mo_lb_mas.org_code =mas_wp_out_dt.org_code and mes_mo_lb_mas.mo_code =mas_wp_out.mo_code and mes_mo_lb_mas.lb_code =mas_wp_out_dt.lb_code\n" +
                "left join bs_mo on bs_mo.org_code =mes_mo_lb_mas.org_code and bs_mo.mo_code =mes_mo_lb_mas.mo_code\n" +
                "left join vi_bs_prod on bs_mo.org_code =vi_bs_prod.org_code and bs_mo.prod_code  =vi_bs_prod.prod_code\n" +
                "where mas_wp_out_dt.org_code=:org_code and mas_wp_out_dt.wp_out_code=:wp_out_code \n" +
                "and mas_wp_out_dt.lb_code=:lb_code and mas_wp_out_dt.out_lb_stat =1 \n";
        // Unlike wpOutShipCheck, the query filters on out_lb_stat 1. A detail in another state
        // therefore reports mas.msg.0168.
        DataRow lbInfo = masterDaoHelper.selectOne(lbSql, params);
        if (lbInfo == null) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "mas.msg.0168", new Object[]{params.getString("lb_code"), params.getString("wp_out_code")}));
        }
        checkHelper.checkStat(lbInfo, "lb_code", "out_lb_stat", 1);
        // No job check runs here and mp_check is never set, so wpOutShip after this variant skips
        // moJobMp.
        params.setObject("out_info", wpOutInfo);
        params.setObject("lb_info", lbInfo);
    }

    /**
     * 检测成功后 后续的操作
     */
    @MasterTransactional
    public void wpOutShip(DataRow params) {
        // Must follow wpOutShipCheck or wpOutShipCheckEx on the same params, which put out_info
        // and lb_info there.
        checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code", "lb_code"}, 3L);
        // 更改mas_wp_out_dt 批次状态
        DataRow outInfo = params.getObject("out_info", DataRow.class);
        DataRow outLbInfo = params.getObject("lb_info", DataRow.class);
        DataRow outDtParams = new DataRowImpl();
        // Moves the detail's out_lb_stat from 1 to 2. The old_ keys carry its org, order, lot and
        // detail id.
        outDtParams.setObject("out_lb_stat", 2);
        outDtParams.setObject("old_out_lb_stat", 1);
        outDtParams.setObject("old_org_code", outInfo.getObject("org_code"));
        outDtParams.setObject("old_wp_out_code", outInfo.getObject("wp_out_code"));
        outDtParams.setObject("old_lb_code", outLbInfo.getObject("lb_code"));
        outDtParams.setObject("old_wp_out_dt_id", outLbInfo.getObject("wp_out_dt_id"));
        masterDaoHelper.updateTable("mas_wp_out_dt", outDtParams);
        // 更改主表数量
        BigDecimal mpQty = NumberUtils.add(outInfo.getNumeric("ship_qty"), outLbInfo.getNumeric("out_dt_qty"));
        DataRow outParams = new DataRowImpl();
        outParams.setObject("ship_qty", mpQty);
        if (NumberUtils.equal(mpQty, outInfo.getNumeric("wp_out_qty"))) {
            outParams.setObject("out_status", 2);
        } else {
            outParams.setObject("out_status", 1);
        }
        // 外发单状态
        outParams.setObject("wp_out_stat", 1);
        outParams.setObject("old_org_code", outInfo.getObject("org_code"));
        outParams.setObject("old_wp_out_code", outInfo.getObject("wp_out_code"));
        outParams.setObject("old_ship_qty", outInfo.getObject("ship_qty"));
        outParams.setObject("old_out_status", outInfo.getObject("out_status"));
        outParams.setObject("old_wp_out_stat", outInfo.getObject("wp_out_stat"));
        masterDaoHelper.updateTable("mas_wp_out", outParams);
        // 更改mes_mo_lb_mas
        if (outLbInfo.existsAndIsEmpty("mas_lb_code")) {
            DataRow masLbParams = new DataRowImpl();
            masLbParams.setObject("org_code", outInfo.getObject("org_code"));
            masLbParams.setObject("mo_code", outInfo.getObject("mo_code"));
            masLbParams.setObject("lb_code", outLbInfo.getObject("lb_code"));
            masLbParams.setObject("wp_pass_qty", 0);
            masLbParams.setObject("lb_is_out", "y");
            masLbParams.setObject("isrp_tpwp", "n");
            masLbParams.setObject("wp_flow_stat", 0);
            // The new row starts with wp_pass_qty 0, isrp_tpwp n and wp_flow_stat 0.
            masterDaoHelper.insertTable("mes_mo_lb_mas", masLbParams);
        } else {
            DataRow masLbParams = new DataRowImpl();
            masLbParams.setObject("lb_is_out", "y");
            masLbParams.setObject("old_org_code", outLbInfo.getObject("org_code"));
            masLbParams.setObject("old_mo_code", outLbInfo.getObject("mo_code"));
            masLbParams.setObject("old_lb_code", outLbInfo.getObject("lb_code"));
            masLbParams.setObject("old_lb_is_out", outLbInfo.getObject("lb_is_out"));
            masterDaoHelper.updateTable("mes_mo_lb_mas", masLbParams);
        }

        // 外发出货时写消息表
        DataRow bsQueueParam = DataRowImpl.create();
        bsQueueParam.setObject("org_code", params.getObject("org_code"));
        // 生成trx_code
        DataRow codeParams = DataRowImpl.create();
        codeParams.setObject("org_code", params.getObject("org_code"));
        codeParams.setObject("dn_rule_code", "BS_TRX_CODE");
        // Each shipment draws a fresh trx_code from the BS_TRX_CODE rule, so trx_seq is always 1.
        String trxCode = bsService.createCode(codeParams);
        // queue_inc comes from the database sequence of the same name.
        bsQueueParam.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        bsQueueParam.setObject("trx_code", trxCode);
        bsQueueParam.setObject("trx_seq", 1);
        bsQueueParam.setObject("trx_date", masterDaoHelper.getServerDateTime());
        // The current request user is recorded as trx_by.
        bsQueueParam.setObject("trx_by", requestHelper.getUser().getUserCode());
        bsQueueParam.setObject("trx_type", "MAS0008");
        // 外发出货
        bsQueueParam.setObject("o_inf_type", 1);
        // quantity is the lot's out_dt_qty, mtrl_code is the prod_code from the check's join, and
        // lpn is the lot code.
        bsQueueParam.setObject("quantity", outLbInfo.getObject("out_dt_qty"));
        // mas_wp_out
        bsQueueParam.setObject("opt_src_type", 508);
        bsQueueParam.setObject("ref_trx_code", outInfo.getObject("wp_out_code"));
        bsQueueParam.setObject("mo_code", outLbInfo.getObject("mo_code"));
        bsQueueParam.setObject("mtrl_code", outLbInfo.getObject("prod_code"));
        bsQueueParam.setObject("lpn", outLbInfo.getObject("lb_code"));
        bsQueueParam.setObject("post_num", 0);
        bsQueueParam.setObject("trx_post", "n");
        bsQueueParam.setObject("is_del", "n");
        masterDaoHelper.insertTable("bs_queue", bsQueueParam);
        // 工序外发数量
        if (params.existsAndNotEmpty("mp_check")) {
            DataRow mpCheck = params.getObject("mp_check", DataRow.class);
            moJobMp(mpCheck);
        }
    }

    /**
     * 退货 校验
     */
    public void moJobReturnCheck(DataRow params) {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "mo_job_dt_code", "lb_code",
                "return_qty"}, 3L);
        // The job detail's job_dt_stat is checked against 2 or 3 and wp_work_type against 2. The
        // returned row is stored as job_dt for moJobReturn.
        DataRow wpParams = new DataRowImpl();
        wpParams.setString("model_code", "mas_mo_job_dt");
        wpParams.setObject("_stat_values_in_job_dt_stat", Arrays.asList(2, 3));
        wpParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(2));
        wpParams.setLong("check_type", 33L);
        wpParams.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
        wpParams.setString("org_code", params.getString("org_code"));
        DataRow dtRow = checkHelper.checkData(wpParams);
        params.setObject("job_dt", dtRow);
        // 可退货数量
        BigDecimal canRtQty = NumberUtils.subtract(dtRow.getNumeric("out_ship_qty"),
                dtRow.getNumeric("out_return_qty"));


        if (NumberUtils.greater(params.getNumeric("return_qty"), canRtQty)) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "mas.msg.0159", new Object[]{params.getString("return_qty"),
                            params.getString("mo_job_dt_code"), canRtQty}));
        }
    }

    /**
     * 检测成功后 后续的操作
     */
    @MasterTransactional
    public void moJobReturn(DataRow params) {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "mo_job_dt_code", "lb_code",
                "return_qty"}, 3L);
        // 更改mas_mo_job_dt
        DataRow jobDt = params.getObject("job_dt", DataRow.class);
        DataRow update = new DataRowImpl();
        // A return raises out_return_qty and cmp_qty and lowers uncmp_qty by return_qty. Example:
        // cmp 50, uncmp 50, return 50 gives cmp 100, uncmp 0.
        update.setObject("out_return_qty", NumberUtils.add(jobDt.getNumeric("out_return_qty"), params.getNumeric("return_qty")));
        // 完成数量
        update.setObject("cmp_qty", NumberUtils.add(jobDt.getNumeric("cmp_qty"), params.getNumeric("return_qty")));
        // 未完成数量
        update.setObject("uncmp_qty", NumberUtils.subtract(jobDt.getNumeric("uncmp_qty"), params.getNumeric("return_qty")));
        // The old uncmp_qty is compared, so a return covering all remaining work closes the detail
        // with job_dt_stat 4.
        if (NumberUtils.lessEqual(jobDt.getNumeric("uncmp_qty"), params.getNumeric("return_qty"))) {
            update.setObject("job_dt_stat", 4);
            update.setObject("old_job_dt_stat", jobDt.getObject("job_dt_stat"));
        }
        update.setObject("old_out_return_qty", jobDt.getObject("out_return_qty"));
        update.setObject("old_uncmp_qty", jobDt.getObject("uncmp_qty"));
        update.setObject("old_cmp_qty", jobDt.getObject("cmp_qty"));
        update.setObject("old_org_code", params.getObject("org_code"));
        update.setObject("old_mo_job_dt_code", params.getObject("mo_job_dt_code"));
        masterDaoHelper.updateTable("mas_mo_job_dt", update);
        // Runs after the update, so within this transaction the just-closed detail no longer has
        // stat 1, 2 or 3.
        if (NumberUtils.lessEqual(jobDt.getNumeric("uncmp_qty"), params.getNumeric("return_qty"))) {
            String dtSql = "select 1 from mas_mo_job_dt where mo_job_code=:mo_job_code\n" +
                    " and org_code=:org_code and job_dt_stat in (1,2,3) ";
            // jobDt serves as the parameter source, so the job detail row must carry mo_job_code
            // and org_code.
            if (!masterDaoHelper.hasData(dtSql, jobDt)) {
                String jobSql = "select * from mas_mo_job where mo_job_code=:mo_job_code\n" +
                        " and org_code=:org_code ";
                // With no open details left, the parent mas_mo_job moves to mo_job_stat 3.
                DataRow job = masterDaoHelper.selectOne(jobSql, jobDt);
                DataRow updateJob = new DataRowImpl();
                updateJob.setObject("mo_job_stat", 3);
                updateJob.setObject("old_mo_job_stat", job.getObject("mo_job_stat"));
                updateJob.setObject("old_mo_job_code", job.getObject("mo_job_code"));
                updateJob.setObject("old_org_code", job.getObject("org_code"));
                masterDaoHelper.updateTable("mas_mo_job", updateJob);
            }
        }
    }

    /**
     * 直接出货 校验
     */
    public void moJobMpCheck(DataRow params) {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "mo_job_dt_code", "lb_code",
                "mp_qty"}, 3L);
        // The same job detail status checks as moJobReturnCheck. The row is stored as job_dt for
        // moJobMp.
        DataRow wpParams = new DataRowImpl();
        wpParams.setString("model_code", "mas_mo_job_dt");
        wpParams.setObject("_stat_values_in_job_dt_stat", Arrays.asList(2, 3));
        wpParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(2));
        wpParams.setLong("check_type", 33L);
        wpParams.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
        wpParams.setString("org_code", params.getString("org_code"));
        DataRow jobDt = checkHelper.checkData(wpParams);
        params.setObject("job_dt", jobDt);
        // 可出货数量
        BigDecimal canMpQty = NumberUtils.subtract(jobDt.getNumeric("job_qty"),
                jobDt.getNumeric("out_ship_qty"));
        if (NumberUtils.greater(params.getNumeric("mp_qty"), canMpQty)) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "mas.msg.0160", new Object[]{params.getString("mp_qty"),
                            params.getString("mo_job_dt_code"), canMpQty}));
        }
    }

    /**
     * 检测成功后 后续的操作
     */
    @MasterTransactional
    public void moJobMp(DataRow params) {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "mo_job_dt_code", "lb_code",
                "mp_qty"}, 3L);
        // One server time is used for both the job detail and the job, so their real_stime values
        // match on a first shipment.
        Date curDate = masterDaoHelper.getServerDateTime();
        // 更改mas_mo_job_dt
        DataRow jobDt = params.getObject("job_dt", DataRow.class);
        DataRow update = new DataRowImpl();
        // Adds mp_qty to out_ship_qty. Each call overwrites real_stime and sets job_dt_stat 3,
        // whatever the old state.
        update.setObject("out_ship_qty", NumberUtils.add(jobDt.getNumeric("out_ship_qty"), params.getNumeric("mp_qty")));
        update.setObject("real_stime", curDate);
        update.setObject("job_dt_stat", 3);

        update.setObject("old_out_ship_qty", jobDt.getObject("out_ship_qty"));
        update.setObject("old_real_stime", jobDt.getObject("real_stime"));
        update.setObject("old_job_dt_stat", jobDt.getObject("job_dt_stat"));
        update.setObject("old_org_code", params.getObject("org_code"));
        update.setObject("old_mo_job_dt_code", params.getObject("mo_job_dt_code"));
        masterDaoHelper.updateTable("mas_mo_job_dt", update);
        // Loads the parent job using the key columns of the job detail row.
        DataRow jobRow = checkHelper.checkData("mas_mo_job", jobDt, 1L);
        // The job's real_stime is written only while it is empty, so the job keeps the time of its
        // first shipment.
        if (jobRow.existsAndIsEmpty("real_stime")) {
            DataRow job = new DataRowImpl();
            job.setObject("real_stime", curDate);
            job.setObject("old_real_stime", jobRow.getObject("real_stime"));
            job.setObject("old_org_code", params.getObject("org_code"));
            job.setObject("old_mo_job_code", jobRow.getObject("mo_job_code"));
            masterDaoHelper.updateTable("mas_mo_job", job);
        }

    }

    /**
     * 将检验结果推送至外发出货
     */
    @MasterTransactional
    public void qcToOutCfm(DataRow params) {
        // All listed header fields are required. lb_list is checked separately, at level 1.
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code", "mo_code", "wp_code", "prod_code", "is_sts","pass_qty", "ng_qty",
                "scfm_stat_by", "scfm_stat_date", "wp_out_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"lb_list"}, 1L);
        //1.生成出货审核单号
        DataRow codeParams = DataRowImpl.create();
        codeParams.setObject("org_code", params.getObject("org_code"));
        codeParams.setObject("dn_rule_code", "MAS_OUT_CFM_CODE");
        // One out_cfm_code from the MAS_OUT_CFM_CODE rule links the header with every detail row
        // below.
        String trxCode = bsService.createCode(codeParams);
        //2.填充并新增mas_wpout_cfm_hd出货审核单头表
        DataRow cfmHdParam = DataRowImpl.create();
        cfmHdParam.setObject("org_code", params.getObject("org_code"));
        cfmHdParam.setObject("cl_code", params.getObject("cl_code"));
        cfmHdParam.setObject("out_cfm_code", trxCode);
        cfmHdParam.setObject("wp_out_code", params.getObject("wp_out_code"));
        cfmHdParam.setObject("mo_code", params.getObject("mo_code"));
        cfmHdParam.setObject("wp_code", params.getObject("wp_code"));
        cfmHdParam.setObject("prod_code", params.getObject("prod_code"));
        cfmHdParam.setObject("is_sts", params.getObject("is_sts"));
        cfmHdParam.setObject("pass_qty", params.getObject("pass_qty"));
        cfmHdParam.setObject("ng_qty", params.getObject("ng_qty"));
        // A new confirmation starts with is_rcv_cfm n and is_qc_scfm y.
        cfmHdParam.setObject("is_rcv_cfm", "n");
        cfmHdParam.setObject("is_qc_scfm", "y");
        cfmHdParam.setObject("scfm_stat_by", params.getObject("scfm_stat_by"));
        cfmHdParam.setObject("scfm_stat_date", params.getObject("scfm_stat_date"));
        masterDaoHelper.insertTable("mas_wpout_cfm_hd", cfmHdParam);
        //3.并新增mas_wpout_cfm_dt出货审核单明细表
        DataTable listTable = params.getObject("lb_list", DataTable.class);
        // Inserts one mas_wpout_cfm_dt row per lb_list entry. An empty list leaves only the
        // header.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow dataRow = listTable.get(i);
            DataRow masLbParams = new DataRowImpl();
            masLbParams.setObject("org_code", params.getObject("org_code"));
            masLbParams.setObject("out_cfm_code", trxCode);
            masLbParams.setObject("lb_code", dataRow.getObject("lb_code"));
            masLbParams.setObject("qlty_stat", dataRow.getObject("qlty_stat"));
            masLbParams.setObject("qc_scfm_stat", dataRow.getObject("qc_scfm_stat"));
            masLbParams.setObject("src_lb_code", dataRow.getObject("src_lb_code"));
            // ng_judge_type and scrap_type are copied only when the column exists in the list row,
            // so they may be missing from some inserts.
            if (dataRow.exists("ng_judge_type"))
                masLbParams.setObject("ng_judge_type", dataRow.getObject("ng_judge_type"));
            if (dataRow.exists("scrap_type"))
                masLbParams.setObject("scrap_type", dataRow.getObject("scrap_type"));
            masLbParams.setObject("lb_qty", dataRow.getObject("lb_qty"));
            masterDaoHelper.insertTable("mas_wpout_cfm_dt", masLbParams);
        }

    }

    /**
     * 检查单号 外发
     */
    public DataRow wpOutMoCheck(DataRow params) {
        // No parameter check runs here: mo_code and org_code go straight into the lookup.
        DataRow moParams = new DataRowImpl();
        moParams.setString("model_code", "bs_mo_mas");
        // 检测工单状态
        moParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        // 检测生产环节
        moParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));
        moParams.setLong("check_type", 1633L);
        moParams.setString("mo_code", params.getString("mo_code"));
        moParams.setString("org_code", params.getString("org_code"));
        return checkHelper.checkData(moParams);
    }

    /**
     * Loads the order and rejects it, in this order, for mo_stat 4 (mas.msg.0236), is_cancel y
     * (mas.msg.0237) or is_over y (mas.msg.0238). lb_code is used only inside the messages.
     */
    public void checkMoByLbCode(DataRow params) {
        DataRow wpParams = new DataRowImpl();
        wpParams.setString("model_code", "bs_mo");
        wpParams.setLong("check_type", 1L);
        wpParams.setString("mo_code", params.getString("mo_code"));
        wpParams.setString("org_code", params.getString("org_code"));
        DataRow moRow = checkHelper.checkData(wpParams);
        if (4 == moRow.getInt("mo_stat")) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "mas.msg.0236", new Object[]{params.getString("lb_code"),
                            moRow.getString("mo_code"), columnMapHelper.getColumnValueName("mo_stat", moRow.getInt("mo_stat"))}));
        }
        if ("y".equals(moRow.getString("is_cancel"))) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "mas.msg.0237", new Object[]{params.getString("lb_code"),
                            moRow.getString("mo_code")}));
        }
        if ("y".equals(moRow.getString("is_over"))) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "mas.msg.0238", new Object[]{params.getString("lb_code"),
                            moRow.getString("mo_code")}));
        }
        // The use_job check applies only when the caller sets is_check_job to y. Then an order
        // with use_job y is rejected with mas.msg.0259.
        if (params.existsAndNotEmpty("is_check_job")
                && "y".equals(params.getString("is_check_job"))) {
            if ("y".equals(moRow.getString("use_job"))) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "mas.msg.0259", new Object[]{params.getString("lb_code"),
                                moRow.getString("mo_code")}));
            }
        }
    }

}
