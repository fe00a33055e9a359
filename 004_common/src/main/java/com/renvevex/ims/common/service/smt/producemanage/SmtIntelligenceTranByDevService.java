/*
 * Runs the per-device changeover of an SMT work order. validate rejects a device that already has
 * an open smt_dev_tf record, checks the entered quantities against plan limits and, on
 * transfer-in, lists short materials. save runs in one master transaction: it needs an open
 * bs_mo_tf row, inserts smt_dev_tf, clears pending prescan headers and takes the order's result
 * table from SmtPreTranService, narrowed to the device. That table then goes through the
 * trace-back fill, then handleSlMtrlData, which edits its rows in place, then the bs_mn_lpn,
 * bs_lpn_stock and bs_mo_tf_mtrl writes that persist those edits. No mutable instance state is
 * kept, and phase parameters are read fresh on every call.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsPlSchedMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import java.util.Date;
import java.util.Set;
import org.springframework.util.CollectionUtils;
import java.util.Arrays;
import java.util.Iterator;

/**
 * 智能转工序扫描设备
 */
public class SmtIntelligenceTranByDevService extends BaseService {
    /**
     * Written to only through debug() at the end of the class, which skips the logger call unless
     * debug logging is enabled.
     */
    private Logger logger = LoggerFactory.getLogger(SmtIntelligenceTranByDevService.class);

    /**
     * Source of every phase parameter read by getBsp001 and the getMesp00xx helpers, each keyed by
     * organization and the order's phase_code.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Used for the document and stock logs, for generating prescan codes (createCode) and for the
     * PCB usable tag that widens the shortage test in validate.
     */
    @Autowired
    private BsService bsService;
    /**
     * Its queryCommStatements call builds the order-wide tb_result and tb_result_db tables that
     * save narrows to one device.
     */
    @Autowired
    private SmtPreTranService smtPreTranService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * save calls smtRemovePreSL on it once per pending prescan sub_code of the device before the
     * transfer result is built.
     */
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;
    /**
     * Target of invokeRefreshPlanDateForPl, which only checks its parameters and delegates here.
     */
    @Autowired
    private BsPlSchedMoService bsPlSchedMoService;
    /**
     * handleSlMtrlData ends by unbinding feeders one bs_mn_lpn row at a time through this service.
     */
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;
    @Autowired
    private MesSmartTranService mesSmartTranService;
    /**
     * Formats the begin and end timestamps written into the elapsed-time log at the end of save.
     */
    @Autowired
    private FormatHelper formatHelper;
    /**
     * invokeOffline calls checkLpnOffline and then saveLpnOffline on it, with the same result row
     * passed to both.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    /**
     * Tenant hooks: one runs before validate's own checks, one before save starts and one after
     * save has written everything.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * 获取产线中,未生产完成的设备(没有设备交接单)
     */
    public DataTable getPlUnTranDevTable(DataRow params) {
        // Only org_code, pl_code and mo_code are required here; tf_code is optional in the
        // signature but its absence is rejected after the order status check.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code"}, 5L);
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        // tf_code becomes null when the key is missing or empty, so the StringUtils.isEmpty test
        // below catches both cases.
        String tfCode = params.existsAndNotEmpty("tf_code") ? params.getString("tf_code") : null;

        //直接根据工单获取设备 需要判断工单状态
        DataRow p = DataRowImpl.create();
        // The order row is looked up by organization and order code only; pl_code is bound later
        // for the device query.
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // The bs_mo row feeds the status check that follows; the order status is tested before the
        // tf_code test, so a bad status is reported first.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        //校验工单状态
        checkHelper.checkStat(bsMoRow, "mo_code", "mo_stat", 2);
        // A missing transfer code raises mes.msg.0318 with the order code, the same message save
        // raises when no open bs_mo_tf row exists.
        if (StringUtils.isEmpty(tfCode)) {
            String errMsg = messageHelper.getAsFormat("mes.msg.0318", new Object[]{moCode});
            throw new BusinessException(errMsg);
        }

        // The tmp_dev CTE finds the highest dev_seq among line devices that hold material
        // locations for this order and whose model has dmd_type 2 and is_vm_dev 'n'. The main
        // select returns those same devices ordered by dev_seq, minus any with an smt_dev_tf row
        // in status 1 or 2 for the order, minus the one at that highest seq. Example: qualifying
        // devices at seq 1, 2 and 3 with none transferred return seq 1 and 2 only.
        String sql = "with tmp_dev as (select max(a.dev_seq) max_seq \n" +
                " from bs_pl_dev a \n" +
                " inner join bs_dev b \n" +
                " on a.org_code=b.org_code and a.dev_code =b.dev_code \n" +
                " inner join bs_dev_md c \n" +
                " on b.org_code=c.org_code and b.dmd_code =c.dmd_code \n" +
                " where a.org_code=:org_code and a.pl_code=:pl_code \n" +
                " and exists(select 1 from bs_mo_mtrlloc x where x.pl_code=:pl_code and x.mo_code =:mo_code and x.dev_code=a.dev_code) \n" +
                " and c.dmd_type =2 \n" +
                " and c.is_vm_dev ='n') \n" +
                " select a.dev_code,a.org_code,a.pl_code,a.dev_seq,b.dev_name \n" +
                " from bs_pl_dev a \n" +
                " inner join bs_dev b \n" +
                " on a.org_code=b.org_code and a.dev_code =b.dev_code \n" +
                " inner join bs_dev_md c \n" +
                " on b.org_code=c.org_code and b.dmd_code =c.dmd_code \n" +
                " where a.org_code=:org_code and a.pl_code=:pl_code \n" +
                " and exists(select 1 from bs_mo_mtrlloc x where x.pl_code=:pl_code and x.mo_code =:mo_code and x.dev_code=a.dev_code) \n" +
                " and not exists(select 1 from smt_dev_tf x where x.pl_code=pl_code and x.mo_code=:mo_code and x.dev_code=a.dev_code and x.dev_tf_stat in (1,2)) \n" +
                " and c.dmd_type =2 \n" +
                " and c.is_vm_dev ='n' \n" +
                " and not exists(select 1 from tmp_dev x where a.dev_seq=x.max_seq) \n" +
                " order by a.dev_seq asc ";

        // p is reused, so it is cleared of the order lookup keys before the three query parameters
        // are bound.
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("mo_code", moCode);

        // Returns the device rows as a DataTable, which is empty when every qualifying device is
        // excluded.
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 获取预转换表DataRow
     */
    public DataRow getMoPreTranDataRow(DataRow params) {
        // Both keys are required because they are the only filters besides status and the creation
        // window.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        // Selects open transfer rows (tf_stat 1) for the order, newest first, and keeps one
        // through selectOne; save treats a null result as "no open transfer" and stops with
        // mes.msg.0318.
        String sql = "select * from bs_mo_tf \n" +
                " where org_code =:org_code \n" +
                " and mo_code =:mo_code \n" +
                " and tf_stat=1\n" +
                " and created_date between :created_date1 and :created_date2 \n" +
                " order by created_date desc \n";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // The window bounds come from CoreUtils.beforeOfDay with 180 and afterOfDay with 1 around
        // the server time; each bound asks the server for the time separately.
        p.setDate("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setDate("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        // Returns the single selected row, or whatever selectOne yields when nothing matches the
        // filters.
        return masterDaoHelper.selectOne(sql, p);
    }

    /**
     * 获取累计数量数据的DataRow
     */
    public DataRow getMoAccumData(DataRow params) {
        // Requires the same two keys as the other order lookups; no quantity is read from params
        // here.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        // Left-joins the order to its progress rows and folds them into one row per order: p_qty
        // is the plan, t_qtys, scrap_qtys, top_t_qtys and bot_t_qtys sum progress rows already
        // stamped with a real tf_code (not '-' and not null), and this_t_qty and this_scrap_qty
        // sum rows still unstamped. Example: progress rows T1 with t_qty 100 and '-' with t_qty 30
        // give t_qtys 100 and this_t_qty 30. An order without progress rows still yields one row,
        // with the stamped sums at 0.
        String sql = "select a.org_code ,a.mo_code , \n" +
                " max(a.p_qty) p_qty , \n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.t_qty else 0 end) t_qtys, \n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.scrap_qty else 0 end) scrap_qtys, \n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.top_t_qty else 0 end) top_t_qtys, \n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.bot_t_qty else 0 end) bot_t_qtys, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.t_qty else 0 end) this_t_qty, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.top_t_qty else b.top_t_qty end) this_top_t_qty, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.bot_t_qty else b.bot_t_qty end) this_bot_t_qty, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.scrap_qty else 0 end) this_scrap_qty \n" +
                " from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                " where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "group by a.org_code ,a.mo_code ";

        // A fresh parameter row is built because the incoming params may carry extra keys not
        // meant for the query.
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);

        // Returns the single aggregate row; validate and save both read p_qty and the split sums
        // from it.
        return masterDaoHelper.selectOne(sql, p);
    }

    /**
     * 判断累计数量是否小于计划数量（need_auth），并返回累计数量
     */
    public DataRow isNeedConfirm(DataRow params) {
        // Only the order keys are checked here; the quantity fields needed for the order's
        // t_qty_type are checked later once that type is known.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);

        // These two codes key every lookup below: bs_mo, bs_mo_smt and the stamped progress rows.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        // The clear on a freshly created row has no effect on the result; the two keys below are
        // all it holds.
        DataRow p = DataRowImpl.create();
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);

        // bs_mo supplies the plan quantity p_qty that the total is compared against.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        // bs_mo_smt supplies t_qty_type, which decides between the two-sided and the one-sided
        // sum.
        DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);

        // Plan quantity of the order; the return flag is 'y' only when the computed total stays
        // below it.
        BigDecimal pQty = bsMoRow.getNumeric("p_qty");
        //单复面类型
        int tQtyType = bsMoSmtRow.getInt("t_qty_type");

        //先校验参数，不符合则抛出异常
        checkParamsWithTqtyType(tQtyType, params);

        //工单进度
        DataTable moProgTable = getMoProg(orgCode, moCode);
        //已生产完成的数量，总数！
        BigDecimal totalQty = BigDecimal.ZERO;

        // Types 2 and 3 count top and bottom sides separately and take the larger side's total.
        // Example: stamped progress top 100 and bottom 90, entered top 20 and bottom 40, gives top
        // 120 and bottom 130, so total_qty is 130.
        if (tQtyTypeIsTopAndBot(tQtyType)) {
            //双面时取正反面累计数量中较大者
            BigDecimal thisTopqty = params.getNumeric("this_top_t_qty");
            // A missing entered top quantity counts as zero so the side total falls back to
            // stamped progress alone.
            thisTopqty = null == thisTopqty ? BigDecimal.ZERO : thisTopqty;

            // Same zero default for the entered bottom quantity.
            BigDecimal thisBotqty = params.getNumeric("this_bot_t_qty");
            thisBotqty = null == thisBotqty ? BigDecimal.ZERO : thisBotqty;

            //正
            BigDecimal tmpTop = moProgTable.stream().map(x -> {
                // Progress rows with a null top_t_qty add zero instead of breaking the reduction.
                BigDecimal tmpT = x.getNumeric("top_t_qty");
                if (null == tmpT) {
                    tmpT = BigDecimal.ZERO;
                }
                return tmpT;
            }).reduce(BigDecimal.ZERO, BigDecimal::add);

            //反
            BigDecimal tmpBot = moProgTable.stream().map(x -> {
                // Progress rows with a null bot_t_qty likewise add zero.
                BigDecimal tmpB = x.getNumeric("bot_t_qty");
                if (null == tmpB) {
                    tmpB = BigDecimal.ZERO;
                }
                return tmpB;
            }).reduce(BigDecimal.ZERO, BigDecimal::add);

            // Side total equals stamped progress plus the quantity entered now.
            BigDecimal topTotal = NumberUtils.add(tmpTop, thisTopqty);
            // Same sum for the bottom side.
            BigDecimal botTotal = NumberUtils.add(tmpBot, thisBotqty);

            // When both side totals are equal the bottom total is taken, which has the same value.
            totalQty = (NumberUtils.greater(topTotal, botTotal)) ? topTotal : botTotal;

        } else {
            //单面时将本次数量与已生产数量相加
            BigDecimal thisQty = params.getNumeric("this_t_qty");
            // One-sided types sum t_qty of stamped progress rows, with null rows counted as zero,
            // then add the entered this_t_qty.
            BigDecimal tmpQty = moProgTable.stream().map(x -> {
                BigDecimal tmp = x.getNumeric("t_qty");
                if (null == tmp) {
                    tmp = BigDecimal.ZERO;
                }
                return tmp;
            }).reduce(BigDecimal.ZERO, BigDecimal::add);

            // Example: stamped rows 300 and 150 plus this_t_qty 40 give total_qty 490.
            totalQty = NumberUtils.add(tmpQty, thisQty);
        }

        // The result row carries only need_auth and total_qty; the order rows loaded above are not
        // returned.
        DataRow r = DataRowImpl.create();
        // Example with plan 500: a total of 480 gives need_auth 'y', while 500 or 520 gives 'n'.
        if (NumberUtils.less(totalQty, pQty)) {
            r.setString("need_auth", "y");
        } else {
            r.setString("need_auth", "n");
        }
        // total_qty is returned so the caller can show the computed figure next to the flag.
        r.setNumeric("total_qty", totalQty);
        return r;
    }

    public void confirm(DataRow params) {

    }

    /**
     * Looks only for status-1 transfer records of this order and device; save inserts exactly such
     * a record, so once a device is saved validate rejects it for that order.
     */
    private boolean isDevHasTran(String orgCode, String moCode, String devCode) {
        // No date window is applied here, unlike most queries in this class.
        String sql = " SELECT 1 FROM SMT_DEV_TF \n" +
                " WHERE ORG_CODE =:org_code AND \n" +
                " MO_CODE =:mo_code \n" +
                " AND DEV_CODE =:dev_code \n" +
                " AND DEV_TF_STAT =1 ";
        // The three keys match the three bound names in the SQL.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);

        // hasData returns whether at least one matching row exists.
        return masterDaoHelper.hasData(sql, p);
    }

    /**
     * 验证
     */
    public DataRow validate(DataRow params) {
        // Collects the three outputs: the shortage list, the bsp001 value and the mesp0045 value.
        DataRow returnRow = DataRowImpl.create();
        //服创用校验接口
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtDevIntelligenceTranBeforeCheckForApi(params));

        // Stays null unless the material check runs, so the caller receives null rather than an
        // empty list when it is skipped.
        List<DataRow> lackMtrlRowList = null;

        // tf_mo_stat decides the extra checks: value 1 (transfer-in) adds the mesp0089 receipt
        // control, the lower quantity limits and the material shortage test.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code", "tf_mo_stat"}, 5L);

        // These four values key every lookup in validate.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String devCode = params.getString("dev_code");
        // tf_mo_stat is read as an int and compared against 1 in several places below.
        int tfMoStat = params.getInt("tf_mo_stat");

        // Shared parameter row, cleared and refilled before each lookup or limit check.
        DataRow p = DataRowImpl.create();

        // Any status-1 transfer record of this device for the order stops validation at once with
        // smt.msg.1375.
        boolean isDevHasTran = isDevHasTran(orgCode, moCode, devCode);
        // The message carries the order and device codes so the operator sees which pair is
        // already transferred.
        if (isDevHasTran) {
            String errMsg = messageHelper.getAsFormat("smt.msg.1375", new Object[]{moCode, devCode});
            throw new BusinessException(errMsg);
        }

        //bs_mo 校验
        p.clear();
        // Order keys for the bs_mo and bs_mo_smt lookups below.
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);

        // bs_mo supplies phase_code and, in the material check, organization, order and phase for
        // the summaries.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        // bs_mo_smt supplies t_qty_type, the side-counting mode of the order.
        DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);

        // Every phase parameter read below is keyed by this phase code.
        String phaseCode = bsMoRow.getString("phase_code");

        //This entered quantity
        BigDecimal thisTopTqty = null;
        // Entered top and bottom quantities stay null for one-sided types.
        BigDecimal thisBotTqty = null;

        // Only assigned for type 3.
        String traceOneIsTop = null;

        // Entered total and scrap stay null for two-sided types.
        BigDecimal thisTqty = null;
        BigDecimal thisScrapQty = null;
        // Part quantities used only by type 4.
        BigDecimal thisOneQty = null;
        BigDecimal thisTwoQty = null;


        //0,获取标量类型，通过这个判断是复面还是单面
        int tQtyType = bsMoSmtRow.getInt("t_qty_type");
        //先校验参数，不符合则抛出异常
        checkParamsWithTqtyType(tQtyType, params);


        //t_qty_type=4 时本次数量为两部分数量之和，报废量为0
        if (tQtyType == 4) {
            // Type 4 enters two part quantities; their sum becomes this_t_qty, scrap is set to 0,
            // and both are written back into params so the one-sided branch below reads them.
            // Example: parts 60 and 40 give this_t_qty 100.
            thisOneQty = params.getNumeric("this_oneqty");
            thisTwoQty = params.getNumeric("this_twoqty");
            thisTqty = NumberUtils.add(thisOneQty, thisTwoQty);
            thisScrapQty = BigDecimal.ZERO;
            params.setObject("this_t_qty", thisTqty);
            params.setObject("this_scrap_qty", thisScrapQty);
        }

        // Types 2 and 3 must carry numeric top and bottom quantities; other types must carry
        // numeric total and scrap quantities.
        if (isTqtyInTarget(tQtyType, 2, 3)) {
            checkHelper.checkNumberDataRow(params, "this_top_t_qty", "column.this_top_t_qty", 4096L);
            checkHelper.checkNumberDataRow(params, "this_bot_t_qty", "column.this_top_t_qty", 4096L);
            thisTopTqty = params.getNumeric("this_top_t_qty");
            thisBotTqty = params.getNumeric("this_bot_t_qty");

            // Type 3 additionally requires trace_one_is_top.
            if (tQtyType == 3) {
                checkHelper.checkParams(params, new String[]{"trace_one_is_top"}, 5L);
                traceOneIsTop = params.getString("trace_one_is_top");
            }
        } else {
            // Also reached by type 4, whose this_t_qty and this_scrap_qty were just written into
            // params.
            checkHelper.checkNumberDataRow(params, "this_t_qty", 4096L);
            checkHelper.checkNumberDataRow(params, "this_scrap_qty", 4096L);
            thisTqty = params.getNumeric("this_t_qty");
            thisScrapQty = params.getNumeric("this_scrap_qty");
        }


        //如果是转入 实施validate 实施控制 MESP0089
        if (tfMoStat == 1) {
            // The receipt control runs only on transfer-in (tf_mo_stat 1).
            tfMoStatMesp0089Control(bsMoRow);
        }


        // The accumulated quantities are loaded with fresh order keys.
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // Provides stamped and unstamped sums used for the cumulative totals below.
        DataRow dsTqtysRow = getMoAccumData(p);
        // The plan quantity every limit check compares against.
        BigDecimal pQty = dsTqtysRow.getNumeric("p_qty");

        //正
        BigDecimal tmpTopQtys = null;
        //反
        BigDecimal tmpBotQtys = null;
        //不单复
        BigDecimal tmpQtys = null;
        // Running total for one-sided types, with or without scrap.
        BigDecimal ql = null;


        // Two-sided types check each side's cumulative total separately: atype 1 for top, then
        // atype 2 for bottom. Top is checked first, so a failing top hides the bottom result.
        // Example: stamped top_t_qtys 400 plus entered top 100 gives qtys 500, compared with
        // p_qty.
        if (tQtyTypeIsTopAndBot(tQtyType)) {
            // Stamped top total already transferred.
            tmpTopQtys = dsTqtysRow.getNumeric("top_t_qtys");
            if (null != thisTopTqty) {
                tmpTopQtys = NumberUtils.add(tmpTopQtys, thisTopTqty);
            } else {
                tmpTopQtys = NumberUtils.add(tmpTopQtys, dsTqtysRow.getNumeric("this_top_t_qty"));
            }
            // p is rebuilt in full for every limit call, since checkQtyUpperAndLowerLimit requires
            // all six keys.
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("tf_mo_stat", tfMoStat);
            //atype: 1 正面
            p.setObject("atype", 1);
            // The plan is passed explicitly rather than reread by the limit check.
            p.setObject("p_qty", pQty);
            p.setObject("qtys", tmpTopQtys);
            //验证转入的数量
            checkQtyUpperAndLowerLimit(p);


            // Bottom side uses stamped bottom total plus entered, or unstamped, bottom quantity.
            tmpBotQtys = dsTqtysRow.getNumeric("bot_t_qtys");
            if (null != thisBotTqty) {
                tmpBotQtys = NumberUtils.add(tmpBotQtys, thisBotTqty);
            } else {
                tmpBotQtys = NumberUtils.add(tmpBotQtys, dsTqtysRow.getNumeric("this_bot_t_qty"));
            }
            // Same six keys for the bottom check, with atype 2.
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("tf_mo_stat", tfMoStat);
            //atype: 2 反面
            p.setObject("atype", 2);
            p.setObject("p_qty", pQty);
            p.setObject("qtys", tmpBotQtys);
            //验证转入的数量
            checkQtyUpperAndLowerLimit(p);
        } else {
            // One-sided total starts at zero; it is replaced by ql or the scrap-free sum below.
            tmpQtys = BigDecimal.ZERO;
            //以前转入的数量
            BigDecimal dsTqtysTqtys = dsTqtysRow.getNumeric("t_qtys");
            //尚未转入的数量
            BigDecimal dsTqtysThisTqty = dsTqtysRow.getNumeric("this_t_qty");
            //以前转入的报废量
            BigDecimal dsTqtysScrapQtys = dsTqtysRow.getNumeric("scrap_qtys");
            //尚未转入的报废量
            BigDecimal dsTqtysThisScrapqty = dsTqtysRow.getNumeric("this_scrap_qty");


            //参数未传本次数量时取尚未转入的数量
            if (null == thisTqty) {
                // Without an entered quantity the unstamped progress quantity and scrap stand in
                // for the entered ones.
                ql = NumberUtils.add(dsTqtysTqtys, dsTqtysThisTqty);
                ql = NumberUtils.add(ql, dsTqtysScrapQtys);
                ql = NumberUtils.add(ql, dsTqtysThisScrapqty);
            } else {
                // ql sums stamped and entered quantities plus both scraps. Example: t_qtys 300,
                // entered 150, scrap_qtys 10, entered scrap 5 give ql 465.
                ql = NumberUtils.add(dsTqtysTqtys, thisTqty);
                ql = NumberUtils.add(ql, dsTqtysScrapQtys);
                ql = NumberUtils.add(ql, thisScrapQty);
            }

            //mesp0114 = 1 需要考虑报废量
            int mesp0114Val = getMesp0114(orgCode, phaseCode);
            // mesp0114 defaults to 1 when unset, so scrap is counted unless the phase turns it
            // off. With the example above, value 1 checks 465 and any other value checks 450.
            if (mesp0114Val == 1) {
                tmpQtys = ql;
            } else {
                if (null == thisTqty) {
                    tmpQtys = NumberUtils.add(dsTqtysTqtys, dsTqtysThisTqty);
                } else {
                    tmpQtys = NumberUtils.add(dsTqtysTqtys, thisTqty);
                }

            }

            //处理p参数
            p.clear();
            // atype 0 marks the whole-board check, which selects the whole-board error messages.
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("tf_mo_stat", tfMoStat);
            //atype: 0 整体
            p.setObject("atype", 0);
            // Plan quantity passed as-is.
            p.setObject("p_qty", pQty);
            p.setObject("qtys", tmpQtys);
            //验证转入的数量
            checkQtyUpperAndLowerLimit(p);

        }


        //bsp001 参数
        int bsp001Val = getBsp001(orgCode, phaseCode);
        //工单用料校验
        int mesp0045Val = getMesp0045(orgCode, phaseCode);

        //转入时才校验工单用料
        if (tfMoStat == 1 && mesp0045Val != 0) {
            // Holds the computed need (tns) and stock (mpqtys) per material or merged material
            // group.
            DataTable summaryTable = null;

            //谓词
            Predicate<DataRow> predicate = null;


            // Two-sided orders whose top and bottom totals are equal are summarised as one whole
            // quantity; otherwise each side gets its own split ratio.
            if (tQtyTypeIsTopAndBot(tQtyType)) {
                //正反面数量相等时按整体汇总
                if (NumberUtils.equal(tmpTopQtys, tmpBotQtys)) {
                    // Equal sides make the top total the whole quantity.
                    tmpQtys = tmpTopQtys;
                    summaryTable = summaryMtrlDosageWithWhole(tmpQtys, bsp001Val, dsTqtysRow, bsMoRow);

                    //PCB可用时不限物料属性
                    int canUsePcb = invokeBsGetPcbCanUseTag(orgCode, moCode);
                    // PCB tag 1 tests every summary row; otherwise only rows with mtrl_spcl 1 are
                    // tested.
                    if (canUsePcb == 1) {
                        predicate = x -> NumberUtils.less(x.getNumeric("mpqtys"), x.getNumeric("tns"));
                    } else {
                        predicate = x -> x.getInt("mtrl_spcl") == 1 && NumberUtils.less(x.getNumeric("mpqtys"), x.getNumeric("tns"));
                    }
                } else {//分正反
                    // Uses the separate top and bottom ratios; the predicate below is the same for
                    // both PCB tag values.
                    summaryTable = summaryMtrlDosageWithTopAndBot(tmpTopQtys, tmpBotQtys, bsp001Val, dsTqtysRow, bsMoRow);

                    // The tag comes from bsService and is read as pcb_tag.
                    int canUsePcb = invokeBsGetPcbCanUseTag(orgCode, moCode);
                    if (canUsePcb == 1) {
                        predicate = x -> NumberUtils.less(x.getNumeric("mpqtys"), x.getNumeric("tns"));
                    } else {
                        predicate = x -> NumberUtils.less(x.getNumeric("mpqtys"), x.getNumeric("tns"));
                    }
                }
            } else {
                // One-sided orders summarise with the whole quantity computed above.
                summaryTable = summaryMtrlDosageWithWhole(tmpQtys, bsp001Val, dsTqtysRow, bsMoRow);

                //PCB可用时不限物料属性
                int canUsePcb = invokeBsGetPcbCanUseTag(orgCode, moCode);
                // Same PCB rule as the equal-sides case.
                if (canUsePcb == 1) {
                    predicate = x -> NumberUtils.less(x.getNumeric("mpqtys"), x.getNumeric("tns"));
                } else {
                    predicate = x -> x.getInt("mtrl_spcl") == 1 && NumberUtils.less(x.getNumeric("mpqtys"), x.getNumeric("tns"));
                }
            }
            // A row is short when stock is below need. Example: tns 1000 and mpqtys 800 makes the
            // row appear, with lack_qty 200.
            lackMtrlRowList = summaryTable.stream().filter(predicate).collect(Collectors.toList());
        }
        // May be null when the material check was skipped.
        returnRow.setObject("lack_mtrl_row_list", lackMtrlRowList);
        // Returned so the caller knows which summary mode was used.
        returnRow.setObject("bsp001", bsp001Val);
        // A value of 0 tells the caller no material check was made.
        returnRow.setObject("mesp0045", mesp0045Val);
        return returnRow;
    }

    /**
     * Exposes the line plan-date refresh of BsPlSchedMoService behind this service's parameter
     * check.
     */
    public void invokeRefreshPlanDateForPl(DataRow params) {
        // is_update is required here even though it is only passed through to the delegate.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "is_update"}, 5L);
        // params is passed as received; no key is added or removed.
        bsPlSchedMoService.refreshPlanDateForPl(params);
    }


    /**
     * Fills up material traceback records when a work order is completed.
     */
    public void fillUpMtrlTraceBackDataWhenComplete(DataRow params) {
        // All five keys are required although only tf_mo_stat 1 leads to any work.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "dev_code", "tf_mo_stat"}, 5L);
        // Organization, order and device key both the load query and the inserted trace rows.
        String orgCode = params.getString("org_code");
        params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String devCode = params.getString("dev_code");
        // tf_mo_stat selects whether any trace record is written at all.
        int tfMoStat = params.getInt("tf_mo_stat");
        // Any other tf_mo_stat returns without touching mes_mo_wp_et.
        if (tfMoStat == 1) {//work order complete
            //include feeder, hx ,rein
            String sql = "select a.mo_code ,a.dev_code ,a.sub_code , \n" +
                    " case when b.pos_type =2 then a.main_code else a.pos_code end pos_code, \n" +
                    " a.lpn_id ,a.lpn, case when b.pos_type=2 or b.is_mixed='y' or (b.top_dosage>0 and b.bot_dosage>0) then 2 else a.pos_type end pos_type, b.dosage ,b.top_dosage ,b.bot_dosage ,a.ld_qty ,a.used_qty ,a.mtrl_code ,a.main_code , \n" +
                    " case when b.pos_type=2 or b.is_mixed ='y' or (b.top_dosage>0 and b.bot_dosage>0) then 'y' else 'n' end is_hx, \n" +
                    " a.ld_inc ,max(a.ld_inc)over (partition by a.mo_code,a.dev_code,a.sub_code,a.main_code,case when b.pos_type=2 then a.main_code else a.pos_code end ) ld_inc_max, \n" +
                    " a.ld_date ,a.ld_by ,a.wp_code ,b.pl_code ,b.track_num \n" +
                    " from mes_mo_mtrl_ld a \n" +
                    " inner join bs_mo_mtrlloc b on a.org_code=b.org_code and a.mo_code =b.mo_code \n" +
                    " and a.wp_code =b.wp_code and a.dev_code =b.dev_code \n" +
                    " and a.pos_code =b.pos_code and a.main_code =b.main_code \n" +
                    " inner join bs_mtrl c on a.org_code =c.org_code  and a.mtrl_code =c.mtrl_code \n" +
                    " where 1=1 \n" +
                    " and a.org_code =:org_code \n" +
                    " and a.mo_code =:mo_code \n" +
                    " and a.dev_code=:dev_code \n" +
                    " and a.ld_stat =1 \n" +
                    " and c.mtrl_spcl in (1,4,5) and b.is_main='y' \n" +
                    " and a.ld_date between :ld_date1 and :ld_date2 \n" +
                    " order by a.mo_code ,a.dev_code ,a.sub_code ,a.main_code , \n" +
                    " case when b.pos_type=2 then a.main_code else a.pos_code end, a.ld_inc ";
            // The load query rows are live loads (ld_stat 1) of main location rows on this device,
            // for materials with mtrl_spcl 1, 4 or 5. pos_code becomes main_code when the location
            // pos_type is 2. pos_type is forced to 2 and is_hx to 'y' when the location pos_type
            // is 2, it is mixed, or both its top and bottom dosages are positive. ld_inc_max marks
            // the latest load per order, device, sub, main and position group.
            DataRow sqlParams = DataRowImpl.create();
            sqlParams.setObject("org_code", orgCode);
            sqlParams.setObject("mo_code", moCode);
            sqlParams.setObject("dev_code", devCode);
            // Same CoreUtils window as the other queries: 180 days back and one day forward from
            // server time.
            sqlParams.setObject("ld_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            sqlParams.setObject("ld_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
            // Rows come ordered by group and then by ascending ld_inc, so the latest load of each
            // group comes last.
            DataTable adsLdTable = masterDaoHelper.select(sql, sqlParams);

            // No qualifying loads means nothing to trace, so the method returns before any insert.
            if (adsLdTable.isEmpty()) {
                debug("Collection ADsLd is null or size=0,return.");
                return;
            }
            // The cast turns the raw row list into DataRow for the loop.
            for (DataRow row : (List<DataRow>) (List) adsLdTable.getRows()) {
                // ldInc is compared with ldIncMax to tell the latest load of a group from earlier
                // ones.
                long ldInc = row.getLong("ld_inc");
                long ldIncMax = row.getLong("ld_inc_max");
                BigDecimal ldQty = row.getNumeric("ld_qty");
                BigDecimal usedQty = row.getNumeric("used_qty");
                int posType = row.getInt("pos_type");
                String isHx = row.getString("is_hx");
                BigDecimal topDosage = row.getNumeric("top_dosage");
                BigDecimal botDosage = row.getNumeric("bot_dosage");
                BigDecimal dosage = row.getNumeric("dosage");
                // Returns the trace rows with the highest wpet_inc for this load; an existing row
                // is topped up, otherwise a new one is inserted.
                DataTable mesMoWpEtTable = getMesMoWpEtByLdInc(orgCode, ldInc);
                //feeder rein hx
                if (ldInc == ldIncMax) {
                    // For the latest load of a group with pos_type 0, 2 or 4, the fixed amount
                    // 10000000 is recorded: either appended to the existing trace row or written
                    // into a new row with et_flag 1, suck and used quantities of -1 and zero
                    // dosage.
                    if (posType == 0 || posType == 2 || posType == 4) {
                        // A non-empty trace table means the existing row's t_qty is raised rather
                        // than a second row inserted.
                        if (mesMoWpEtTable.isNotEmpty()) {
                            // The fixed amount used for every latest-load record in this method.
                            BigDecimal append = new BigDecimal("10000000");
                            String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                            this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                        } else {
                            // New trace row keyed by a fresh wpet_inc sequence value.
                            DataRow updateP = DataRowImpl.create();
                            // getSequenceValue supplies the key; no uniqueness check is made here.
                            updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                            updateP.setObject("org_code", orgCode);
                            // Copies identity, position, track and reel fields from the load row,
                            // including the derived pos_type.
                            updateP.addAll(row, "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                    "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code");
                            // et_side 0 for these rows, whatever the top or bottom dosage.
                            updateP.setObject("et_side", 0);
                            updateP.setObject("t_qty", new BigDecimal("10000000"));
                            updateP.setObject("suck_qty", BigDecimal.ONE.negate()); //-1
                            updateP.setObject("used_qty", BigDecimal.ONE.negate()); //-1
                            updateP.setObject("dosage", BigDecimal.ZERO);
                            // et_flag 1 marks latest-load records, as opposed to 0 for earlier
                            // loads below.
                            updateP.setObject("et_flag", 1);
                            String remark = messageHelper.getAsFormat("smt.msg.0745");
                            updateP.setObject("remark", remark);
                            // Inserted row by row, one insert per load.
                            masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                        }
                    } else {
                        // Other pos_type values with is_hx 'y' record the same fixed amount but
                        // store pos_type 2 explicitly.
                        if (StringUtils.equals(isHx, "y")) {
                            if (mesMoWpEtTable.isNotEmpty()) {
                                BigDecimal append = new BigDecimal("10000000");
                                String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                            } else {
                                DataRow updateP = DataRowImpl.create();
                                updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                updateP.setObject("org_code", orgCode);
                                updateP.addAll(row, "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                        "track_num", "lpn_id", "lpn", "ld_inc", "mtrl_code");
                                updateP.setObject("pos_type", 2);
                                updateP.setObject("et_side", 0);
                                updateP.setObject("t_qty", new BigDecimal("10000000"));
                                updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                updateP.setObject("dosage", BigDecimal.ZERO);
                                updateP.setObject("et_flag", 1);
                                String remark = messageHelper.getAsFormat("smt.msg.0745");
                                updateP.setObject("remark", remark);
                                masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                            }
                        } else {
                            // For the remaining rows a record is written only when dosage is
                            // positive; zero or missing dosage writes nothing.
                            if (NumberUtils.greater(dosage, BigDecimal.ZERO)) {
                                // et_side records which side the material feeds: top only gives 1,
                                // bottom only gives 2, anything else 0. Example: top dosage 2 and
                                // bottom 0 gives 1.
                                int abomSide = 0;
                                if (NumberUtils.greater(topDosage, BigDecimal.ZERO) && NumberUtils.equal(botDosage, BigDecimal.ZERO)) {
                                    abomSide = 1;
                                } else if (NumberUtils.equal(topDosage, BigDecimal.ZERO) && NumberUtils.greater(botDosage, BigDecimal.ZERO)) {
                                    abomSide = 2;
                                } else {
                                    abomSide = 0;
                                }
                                if (mesMoWpEtTable.isNotEmpty()) {
                                    BigDecimal append = new BigDecimal("10000000");
                                    String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                    this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                                } else {
                                    DataRow updateP = DataRowImpl.create();
                                    updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                    updateP.setObject("org_code", orgCode);
                                    // dosage is copied from the load row here instead of being set
                                    // to zero.
                                    updateP.addAll(row, "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                            "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code", "dosage");
                                    // Uses the side computed above.
                                    updateP.setObject("et_side", abomSide);
                                    updateP.setObject("t_qty", new BigDecimal("10000000"));
                                    updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                    updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                    updateP.setObject("et_flag", 1);
                                    String remark = messageHelper.getAsFormat("smt.msg.0745");
                                    updateP.setObject("remark", remark);
                                    masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                                }
                            }
                        }
                    }
                } else {
                    //不是物料的结束
                    BigDecimal asuckQty = NumberUtils.subtract(ldQty, usedQty);
                    // Earlier loads record what was left on the reel: ld_qty minus used_qty.
                    // Example: loaded 5000 and used 4200 leaves 800, which is appended to the
                    // trace row or written as t_qty 800 with et_flag 0.
                    if (NumberUtils.greater(asuckQty, BigDecimal.ZERO)) {
                        if (mesMoWpEtTable.isNotEmpty()) {
                            // The appended amount is the reel's remainder, not the fixed amount.
                            BigDecimal append = asuckQty;
                            String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                            this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                        } else {
                            DataRow updateP = DataRowImpl.create();
                            updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                            updateP.setObject("org_code", orgCode);
                            updateP.addAll(row, "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                    "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code");
                            updateP.setObject("et_side", 0);
                            // The remainder itself becomes the trace quantity.
                            updateP.setObject("t_qty", asuckQty);
                            updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                            updateP.setObject("used_qty", BigDecimal.ONE.negate());
                            updateP.setObject("dosage", BigDecimal.ZERO);
                            // et_flag 0 marks records of earlier, non-latest loads.
                            updateP.setObject("et_flag", 0);
                            String remark = messageHelper.getAsFormat("smt.msg.0745");
                            updateP.setObject("remark", remark);
                            masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                        }
                    } else {
                        //不是最后一个物料
                        if (StringUtils.equals(isHx, "y")) {
                            // Here the remainder is zero or negative, so appending it lowers or
                            // keeps the existing t_qty.
                            if (mesMoWpEtTable.isNotEmpty()) {
                                BigDecimal append = asuckQty;
                                String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                            } else {
                                DataRow updateP = DataRowImpl.create();
                                updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                updateP.setObject("org_code", orgCode);
                                updateP.addAll(row, "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                        "track_num", "lpn_id", "lpn", "ld_inc", "mtrl_code");
                                updateP.setObject("pos_type", 2);
                                updateP.setObject("et_side", 0);
                                updateP.setObject("t_qty", asuckQty);
                                updateP.setObject("suck_qty", BigDecimal.ONE.negate());
                                updateP.setObject("used_qty", BigDecimal.ONE.negate());
                                updateP.setObject("dosage", BigDecimal.ZERO);
                                updateP.setObject("et_flag", 0);
                                String remark = messageHelper.getAsFormat("smt.msg.0745");
                                updateP.setObject("remark", remark);
                                masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                            }
                        } else {
                            // Non-hx earlier loads with positive dosage convert the remainder into
                            // a board count. Example: remainder -100 with dosage 2 gives t_qty
                            // -50.
                            if (NumberUtils.greater(dosage, BigDecimal.ZERO)) {
                                // The conversion divides by dosage, which the test above keeps
                                // above zero.
                                BigDecimal atqty = NumberUtils.divide(asuckQty, dosage);
                                // Side rule identical to the latest-load branch.
                                int abomSide = 0;
                                if (NumberUtils.greater(topDosage, BigDecimal.ZERO) && NumberUtils.equal(botDosage, BigDecimal.ZERO)) {
                                    abomSide = 1;
                                } else if (NumberUtils.equal(topDosage, BigDecimal.ZERO) && NumberUtils.greater(botDosage, BigDecimal.ZERO)) {
                                    abomSide = 2;
                                } else {
                                    abomSide = 0;
                                }
                                if (mesMoWpEtTable.isNotEmpty()) {
                                    BigDecimal append = asuckQty;
                                    String remark = messageHelper.getAsFormat("smt.msg.0744", append);
                                    this.batchUpdateMesMoWpEt(mesMoWpEtTable, append, remark);
                                } else {
                                    DataRow updateP = DataRowImpl.create();
                                    updateP.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                                    updateP.setObject("org_code", orgCode);
                                    updateP.addAll(row, "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code",
                                            "track_num", "lpn_id", "lpn", "pos_type", "ld_inc", "mtrl_code", "dosage");
                                    updateP.setObject("et_side", abomSide);
                                    // Board count derived from the remainder.
                                    updateP.setObject("t_qty", atqty);
                                    // The raw remainder is kept as both the suck and used
                                    // quantities.
                                    updateP.setObject("suck_qty", asuckQty);
                                    updateP.setObject("used_qty", asuckQty);
                                    updateP.setObject("et_flag", 0);
                                    String remark = messageHelper.getAsFormat("smt.msg.0745");
                                    updateP.setObject("remark", remark);
                                    masterDaoHelper.insertTable("mes_mo_wp_et", updateP);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

	public void handleSlMtrlData(DataRow params) {
		// Marks the start of the reel settlement in the debug log.
		debug("method [handleSlMtrlData] begin");
		// Flag 1L is used here instead of 5L as elsewhere; dev_code is read below although it is
		// not in the required list.
		checkHelper.checkParams(params, new String[]{
			"org_code", "pl_code", "mo_code",
			"tf_mo_stat", "mtrl_tf_type", "is_rx_bind_k",
			"tb_result"
		}, 1L);
		// Organization, line and order key every lookup in this method.
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		// The device filters the location and load lookups; tb_result rows carry their own
		// dev_code.
		String currentDevCode = params.getString("dev_code");
		// 'y' makes every bound feeder in tb_result a candidate for unbinding.
		String isRxBindK = params.getString("is_rx_bind_k");
		// Value 4 changes the feeder unbind rule in the second loop.
		int mtrlTfType = params.getInt("mtrl_tf_type");
		// tf_mo_stat is read but does not steer this method.
		params.getInt("tf_mo_stat");
		// tb_result is expected as a DataTable object; save passes the device-narrowed table from
		// SmtPreTranService, and its rows are edited in place.
		DataTable tbResultTable = params.getObject("tb_result", DataTable.class);
		//table of mo from database
		DataRow p = DataRowImpl.create();
		// Clearing a fresh row has no effect; only the order keys are set.
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		// bs_mo supplies phase_code for the parameters below.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		// bs_mo_smt supplies t_qty_type, which selects the usage formula.
		DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);
		// Phase code keying the ABC recalculation and loss parameters.
		String phaseCode = bsMoRow.getString("phase_code");
		// Types 2 and 3 may use the top and bottom quantities in the usage formulas.
		int tQtyType = bsMoSmtRow.getInt("t_qty_type");

		// Entered total and scrap as passed by save.
		BigDecimal thisTqty = params.getNumeric("this_t_qty");
		BigDecimal thisScrapQty = params.getNumeric("this_scrap_qty");
		// mesp0114 defaults to 1, in which case scrap is added to the quantity used for reel
		// consumption. Example: 200 boards plus 5 scrap consumes as 205.
		int mesp0114Val = getMesp0114(orgCode, phaseCode);
		if(mesp0114Val == 1) {
			thisTqty = NumberUtils.add(thisTqty, thisScrapQty);
		}
		// Side quantities used by the two-sided formulas.
		BigDecimal thisTopTqty = params.getNumeric("this_top_t_qty");
		BigDecimal thisBotTqty = params.getNumeric("this_bot_t_qty");
		// Part quantities used by the track-1 and track-2 formulas of type 4.
		BigDecimal thisOneQty = params.getNumeric("this_oneqty");
		BigDecimal thisTwoQty = params.getNumeric("this_twoqty");

		// mesp0038, mesp0039 and mesp0040 give the remainder recalculation type for material
		// levels 1, 2 and 3, each defaulting to 0.
		int aMesp0038Val = getMesp0038(orgCode, phaseCode);
		int bMesp0039Val = getMesp0039(orgCode, phaseCode);
		int cMesp0040Val = getMesp0040(orgCode, phaseCode);
		// mesp0041 to mesp0043 hold per-level loss values that are divided by 1000 below.
		BigDecimal aMesp0041Val = getMesp0041(orgCode, phaseCode);
		BigDecimal bMesp0042Val = getMesp0042(orgCode, phaseCode);
		BigDecimal cMesp0043Val = getMesp0043(orgCode, phaseCode);
		// Maps material level to recalculation type: 0 takes the offline-only path, 1 is standard,
		// 2 also subtracts loss.
		Map<Integer, Integer> abcReCalRemainQtyTypeMap = new HashMap<>(16);
		abcReCalRemainQtyTypeMap.put(1, aMesp0038Val);
		abcReCalRemainQtyTypeMap.put(2, bMesp0039Val);
		abcReCalRemainQtyTypeMap.put(3, cMesp0040Val);
		// Maps material level to loss rate. Example: mesp0041 of 5 gives 0.005 for level 1.
		Map<Integer, BigDecimal> abcLossRateMap = new HashMap<>(16);
		abcLossRateMap.put(1, NumberUtils.divide(aMesp0041Val, 1000));
		abcLossRateMap.put(2, NumberUtils.divide(bMesp0042Val, 1000));
		abcLossRateMap.put(3, NumberUtils.divide(cMesp0043Val, 1000));
		//每机台余料处理
		getMoPlDevFeedBindType(orgCode, plCode);
		// Location rows of this device for mtrl_spcl 1 and 4, with per-position and per-main
		// dosage aggregates and the cn count.
		DataTable tbSingleMtrlTable = getMoMtrllocPosCode(orgCode, moCode, currentDevCode);
		// Main order materials with their dosage and level.
		DataTable tbMnTable = getMoMnMtrl(orgCode, moCode);
		// Unstamped loads of this device, per slot and summed per main code, with the online-check
		// flag.
		DataTable tbLdTable = getMoMtrlLd(orgCode, moCode, currentDevCode);
		// Any smt_mo_rel row for the order lets reels of no-recalc levels reach the remainder
		// calculation.
		DataTable tbRelTable = getMoRel(orgCode, moCode);
		// Only reels with lpn_mp_stat 2 get a remainder calculated; the second loop visits every
		// row.
		List<DataRowImpl> slTbResult = tbResultTable.stream().filter(x -> x.getInt("lpn_mp_stat") == 2).collect(Collectors.toList());
		// Logs both sizes so the filter's effect is visible.
		debug("tbResult size:[{}], tbResult(lpn_mp_satt==2) size:[{}]", tbResultTable.size(), slTbResult.size());
		// Visited keys of wp, device, sub and position (or main) so each slot is settled only
		// once.
		List<String> aJsonList = new ArrayList<>();
		// Remainder and its formula log per main, device, sub and position, read back in the
		// second loop.
		Map<String, DataRow> mainMap = new HashMap<>(16);
		//set boolean isVirtualMtrlloc according to bs_pl_smt
		int smtMtrllocSrc = 0;
		// The line's SMT settings decide whether locations are virtual.
		DataRow bsPlSmtRow = getBsPlSmt(orgCode, plCode);
		// A missing row or empty smt_mtrlloc_src keeps the default 0.
		if(null != bsPlSmtRow && bsPlSmtRow.existsAndNotEmpty("smt_mtrlloc_src")) {
			smtMtrllocSrc = bsPlSmtRow.getInt("smt_mtrlloc_src");
		}
		// Source value 1 marks virtual locations, which always take the offline-only path below.
		boolean isVirtualMtrlloc = 1 == smtMtrllocSrc;
		// Each qualifying reel is settled in turn; every path offlines the reel through
		// invokeOffline.
		for(DataRow tbResult : slTbResult) {
			debug("current tbResultRow:[{}]", CoreUtils.objectToJson(tbResult));
			String wpCode = tbResult.getString("wp_code");
			String devCode = tbResult.getString("dev_code");
			String subCode = tbResult.getString("sub_code");
			String posCode = tbResult.getString("pos_code");
			int posType = tbResult.getInt("pos_type");
			String lpnId = tbResult.getString("lpn_id");
			String mtrlCode = tbResult.getString("mtrl_code");
			String mainCode = tbResult.getString("main_code");
			int mtrlSpcl = tbResult.getInt("mtrl_spcl");
			int mtrlLev = tbResult.getInt("mtrl_lev");

			// The slot key uses the position code by default.
			String posCodeOrMainCode = posCode;
			//pos_type==2 || mtrl_spcl==4 then key by mainCode
			if(posType == 2 || 4 == mtrlSpcl) {
				// pos_type 2 and mtrl_spcl 4 key by main_code, so reels sharing one main code on
				// the same wp, device and sub are settled once. Example: two pos_type 2 reels of
				// main M1 on D1/S1 leave the second skipped.
				posCodeOrMainCode = mainCode;
			}
			// A slot already settled is skipped, with no offline call for that reel.
			if(existsInAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList)) {
				continue;
			}
			// True when this reel's level has recalculation type 0.
			boolean currentMtrlLevIsNoCal = isReCalTypeIsNo(mtrlLev, abcReCalRemainQtyTypeMap);
			// Offline-only when the level is no-recalc or locations are virtual, and at the same
			// time smt_mo_rel is empty or locations are virtual. So virtual lines always go
			// offline-only, and a no-recalc level does so only without smt_mo_rel rows.
			boolean tmpOnlyOffLineBool = (currentMtrlLevIsNoCal || isVirtualMtrlloc) && (tbRelTable.isEmpty() || isVirtualMtrlloc);
			// The offline-only path passes no remainder, only the level's loss rate.
			if(tmpOnlyOffLineBool) {
				// Loss rate of the reel's own material level.
				BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
				//刷新线上物料
				DataRow offLineParam = DataRowImpl.create();
				offLineParam.setObject("org_code", orgCode);
				offLineParam.setObject("lpn_id", lpnId);
				offLineParam.setObject("loss_rate", lossRate);
				invokeOffline(offLineParam);
				addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
				continue;
			}
			// Matching location row: same material, main code, device and position.
			Optional<DataRowImpl> findFirstTbSingleMtrlOptional = tbSingleMtrlTable.stream()
				.filter(x -> StringUtils.equals(mtrlCode, x.getString("mtrl_code"))
					&& StringUtils.equals(mainCode, x.getString("main_code"))
					&& StringUtils.equals(devCode, x.getString("dev_code"))
					&& StringUtils.equals(posCode, x.getString("pos_code")))
				.findFirst();
			// Main material row with the order dosage and level.
			Optional<DataRowImpl> findMainCodeInTbMnOptional = tbMnTable.stream()
				.filter(x -> StringUtils.equals(mainCode, x.getString("main_code")))
				.findFirst();
			// Any load row of the same main code; the single-row formula uses its main-wide sums.
			Optional<DataRowImpl> findMainCodeInTbLdOptional = tbLdTable.stream()
				.filter(x -> StringUtils.equals(mainCode, x.getString("main_code")))
				.findFirst();
			debug("findFirstTbSingleMtrlOptional.isPresent:[{}]", findFirstTbSingleMtrlOptional.isPresent());
			debug("findMainCodeInTbMnOptional.isPresent:[{}]", findMainCodeInTbMnOptional.isPresent());
			debug("findMainCodeInTbLdOptional.isPresent:[{}]", findMainCodeInTbLdOptional.isPresent());
			//表中存在tb_single_mtrl && tb_mn.main_code && tb_ld.main_code
			if(findFirstTbSingleMtrlOptional.isPresent() && findMainCodeInTbMnOptional.isPresent() && findMainCodeInTbLdOptional.isPresent()) {
				// All three matches exist from here on.
				DataRowImpl singleMtrlRow = findFirstTbSingleMtrlOptional.get();
				DataRowImpl tbMnRow = findMainCodeInTbMnOptional.get();
				DataRowImpl tbLdRow = findMainCodeInTbLdOptional.get();
				debug("singleMtrlRow:[{}]", CoreUtils.objectToJson(singleMtrlRow));
				debug("tbMnRow:[{}]", CoreUtils.objectToJson(tbMnRow));
				debug("tbLdRow:[{}]", CoreUtils.objectToJson(tbLdRow));

				// A main code with any online-checked reel is offlined without a remainder.
				if(StringUtils.equals(tbLdRow.getString("is_online_check"), "y")) {
					BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
					//刷新线上物料
					DataRow offLineParam = DataRowImpl.create();
					offLineParam.setObject("org_code", orgCode);
					offLineParam.setObject("lpn_id", lpnId);
					offLineParam.setObject("loss_rate", lossRate);
					invokeOffline(offLineParam);
					addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
					continue;
				}
				// Set by one of the branches below, then possibly reduced by loss.
				BigDecimal astdRemainQty = null;
				BigDecimal aLossQty = null;
				StringBuilder astdRemainQtyLogMsgBuilder = new StringBuilder();
				// singleMtrlRow中同一主物料同一机台同一站位下只能存在一条记录
				if(singleMtrlRow.getInt("cn") == 1) {
					// cn counts location rows per main and material; 1 means this material sits at
					// one location for its main.
					BigDecimal topDosage = singleMtrlRow.getNumeric("top_dosage");
					BigDecimal botDosage = singleMtrlRow.getNumeric("bot_dosage");
					BigDecimal astdUsedQty = null;
					// Side dosages decide whether the two-sided formula applies.
					BigDecimal tmpDosage = NumberUtils.add(topDosage, botDosage);
					// Two-sided types with positive combined side dosage: used = (top×topQty +
					// bot×botQty) × mnDosage / dosage, rounded up to an integer. Example: top
					// 2×100 + bottom 1×100 = 300, ×1 / 3 gives 100.
					if(isTqtyInTarget(tQtyType, 2, 3) && NumberUtils.greater(tmpDosage, BigDecimal.ZERO)) {
						// Location dosage is the divisor of the two-sided formula.
						BigDecimal dosage = singleMtrlRow.getNumeric("dosage");
						BigDecimal tbMnDosage = tbMnRow.getNumeric("dosage");
						//(topDosage*topTQty+botDosage*botTQty)*mnDosage/dosage
						BigDecimal tmpTop = NumberUtils.multiply(topDosage, thisTopTqty);
						BigDecimal tmpBot = NumberUtils.multiply(botDosage, thisBotTqty);
						BigDecimal tmpTopAndBot = NumberUtils.add(tmpTop, tmpBot);
						BigDecimal tmp = NumberUtils.multiply(tmpTopAndBot, tbMnDosage);
						// Scale 0 with RoundingMode.UP, so 100.2 becomes 101.
						astdUsedQty = NumberUtils.divide(tmp, dosage, 0, RoundingMode.UP);
						astdRemainQtyLogMsgBuilder
							.append("astdUsedQty=(topDosage*topTQty+botDosage*botTQty)*mnDosage/dosage")
							.append(System.lineSeparator());
						String tmpLog = String.format("%s=(%s*%s+%s*%s)*%s/%s",
							astdUsedQty, topDosage, thisTopTqty, botDosage, thisBotTqty, tbMnDosage, dosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					}
					else {
						// Other cases multiply the board quantity by the order dosage without
						// rounding.
						BigDecimal tbMnDosage = tbMnRow.getNumeric("dosage");
						// Example: 205 boards × dosage 2 = 410.
						astdUsedQty = NumberUtils.multiply(thisTqty, tbMnDosage);
						astdRemainQtyLogMsgBuilder
							.append("astdUsedQty=tbTQty*mnDosage")
							.append(System.lineSeparator());
						String tmpLog = String.format("%s=%s*%s",
							astdUsedQty, thisTqty, tbMnDosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					}
					// Remainder = loaded quantity of the main code minus usage. Example: 5000 −
					// 410 leaves 4590.
					BigDecimal aLdQty = tbLdRow.getNumeric("ld_qtys");
					// Main-wide loss quantity, subtracted later only for recalculation type 2.
					aLossQty = tbLdRow.getNumeric("loss_qtys");
					// May be negative when usage exceeds what was loaded.
					astdRemainQty = NumberUtils.subtract(aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append("astdRemainQty=ldQtys-astdUsedQty").append(System.lineSeparator());
					String tmpLog = String.format("%s=%s-%s", astdRemainQty, aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
				} // singleMtrlRow.count==1 end
				else { //singleMtrlRow.count!=1
					// Shared-material case: usage is scaled by this location's share of the main
					// code's dosage.
					BigDecimal astdUsedQty = null;
					BigDecimal topDosage = singleMtrlRow.getNumeric("top_dosage");
					BigDecimal botDosage = singleMtrlRow.getNumeric("bot_dosage");
					BigDecimal dosage = singleMtrlRow.getNumeric("dosage");
					//指定工单下同一工作中心同一机台相同物料(共用物料)使用数量合计
					BigDecimal topDosages = singleMtrlRow.getNumeric("top_dosages");
					// Main-wide side sums decide whether the two-sided split applies.
					BigDecimal botDosages = singleMtrlRow.getNumeric("bot_dosages");
					BigDecimal dosages = singleMtrlRow.getNumeric("dosages");
					//指定工单下同一工作中心同一机台小料混合的使用数量
					BigDecimal mixedDosages = singleMtrlRow.getNumeric("mixed_dosages");
					// Main-wide dosage of track-1 and track-2 main rows, divisors of the type-4
					// formulas.
					BigDecimal oneDosages = singleMtrlRow.getNumeric("one_dosages");
					BigDecimal twoDosages = singleMtrlRow.getNumeric("two_dosages");
					BigDecimal tbMnDosage = tbMnRow.getNumeric("dosage");
					// The divisor is the main code's summed dosage, except pos_type 2, which
					// divides by the location's own dosage.
					BigDecimal dosagesOrDosage = dosages;
					// pos_type 2 is the only case that changes the divisor.
					if (posType == 2) {
						dosagesOrDosage = dosage;
					}
					// Main-wide combined side dosage.
					BigDecimal tmpDosage = NumberUtils.add(topDosages, botDosages);
					//双尾料
					if(isTqtyInTarget(tQtyType, 2, 3) && NumberUtils.greater(tmpDosage, BigDecimal.ZERO)) {
						// Same side products as the single-row formula, but divided by
						// dosagesOrDosage. Example: top 2×100 + bottom 0, ×1 / 4 gives 50.
						BigDecimal tmpTop = NumberUtils.multiply(topDosage, thisTopTqty);
						BigDecimal tmpBot = NumberUtils.multiply(botDosage, thisBotTqty);
						// (topDosage*topTQty+botDosage*botTQty)*mnDosage/dosagesOrDosage
						astdUsedQty = NumberUtils.add(tmpTop, tmpBot);
						// Multiplied by the order's main dosage before dividing.
						astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
						// Rounded up to a whole quantity.
						astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
						astdRemainQtyLogMsgBuilder
							.append("astdUsedQty=(topDosage*topQty+botDosage*botQty)*tbMn.dosage/dosagesOrDosage")
							.append(System.lineSeparator());
						String tmpLog = String.format("%s=(%s*%s+%s*%s)*%s/%s", astdUsedQty, topDosage, thisTopTqty, botDosage, thisBotTqty, tbMnDosage, dosagesOrDosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					}
					else {
						// Mixed flag and track number choose among the type-4 formulas.
						String isMixed = singleMtrlRow.getString("is_mixed");
						BigDecimal trackNum = singleMtrlRow.getNumeric("track_num");
						//单尾料
						if(tQtyType != 4) {
							// dosage*tbQty*tbMnDosage/dosagesOrDosage
							astdUsedQty = NumberUtils.multiply(dosage, thisTqty);
							// Types other than 4: dosage × boards × mnDosage / dosagesOrDosage,
							// rounded up. Example: 2 × 100 × 1 / 4 gives 50.
							astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
							astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
							astdRemainQtyLogMsgBuilder
								.append("astdUsedQty=dosage*tbQty*tbMnDosage/dosagesOrDosage")
								.append(System.lineSeparator());
							String tmpLog = String.format("%s=%s*%s*%s/%s", astdUsedQty, dosage, thisTqty, tbMnDosage, dosagesOrDosage);
							astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
						}
						else {
							//混料
							if(StringUtils.equals(isMixed, "y")) {
								// dosage*tbQty*tbMn.dosage/dosagesOrDosage
								astdUsedQty = NumberUtils.multiply(dosage, thisTqty);
								// Mixed type-4 locations use the total board count (sum of both
								// parts).
								astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
								astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
								astdRemainQtyLogMsgBuilder
									.append("astdUsedQty=dosage*tbQty*tbMn.dosage/dosagesOrDosage")
									.append(System.lineSeparator());
								String tmpLog = String.format("%s=%s*%s*%s/%s", astdUsedQty, dosage, thisTqty, tbMnDosage, dosagesOrDosage);
								astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
							}
							else {
								//一尾料
								if(NumberUtils.equal(trackNum, BigDecimal.ONE)) {
									//(1-mixedDosages/dosagesOrDosage)*(dosage/oneDosages)*tbMnDosage*traceOneTQty
									BigDecimal tmp1 = NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(mixedDosages, dosagesOrDosage));
									// dosage / oneDosages is this location's share within track 1.
									BigDecimal tmp2 = NumberUtils.multiply(NumberUtils.divide(dosage, oneDosages), tbMnDosage);
									// Unrounded until the final multiplication.
									astdUsedQty = NumberUtils.multiply(tmp1, tmp2);
									// The multiplication by the part quantity rounds up to an
									// integer.
									astdUsedQty = NumberUtils.multiply(astdUsedQty, thisOneQty, 0, RoundingMode.UP);
									astdRemainQtyLogMsgBuilder
										.append("astdUsedQty=(1-mixedDosages/dosagesOrDosage)*(dosage/oneDosages)*tbMnDosage*traceOneTQty")
										.append(System.lineSeparator());
									String tmpLog = String.format("%s=(1-%s/%s)*(%s/%s)*%s*%s",
										astdUsedQty, mixedDosages, dosagesOrDosage, dosage, oneDosages, tbMnDosage, thisOneQty);
									astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
								}
								else {
									//二尾料
									if(NumberUtils.equal(trackNum, 2)) {
										//(1-mixedDosages/dosagesOrDosage)*(dosage/twoDosages)*tbMnDosage*traceTwoTQty
										BigDecimal tmp1 = NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(mixedDosages, dosagesOrDosage));
										BigDecimal tmp2 = NumberUtils.multiply(NumberUtils.divide(dosage, twoDosages), tbMnDosage);
										astdUsedQty = NumberUtils.multiply(tmp1, tmp2);
										astdUsedQty = NumberUtils.multiply(astdUsedQty, thisTwoQty, 0, RoundingMode.UP);
										astdRemainQtyLogMsgBuilder
											.append("astdUsedQty=(1-mixedDosages/dosagesOrDosage)*(dosage/twoDosages)*tbMnDosage*traceTwoTQty")
											.append(System.lineSeparator());
										String tmpLog = String.format("%s=(1-%s/%s)*(%s/%s)*%s*%s",
											astdUsedQty, mixedDosages, dosagesOrDosage, dosage, twoDosages, tbMnDosage, thisTwoQty);
										astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
									}
									else {
										// Any other track number falls back to the total-quantity
										// formula.
										astdUsedQty = NumberUtils.multiply(dosage, thisTqty);
										astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
										astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
										astdRemainQtyLogMsgBuilder
											.append("astdUsedQty=dosage*tbQty*tbMnDosage/dosagesOrDosage")
											.append(System.lineSeparator());
										String tmpLog = String.format("%s=%s*%s*%s/%s",
											astdUsedQty, dosage, thisTqty, tbMnDosage, dosagesOrDosage);
										astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
									}
								}
							}
						}//上一层else
					}//上一层else
					// Finds this reel's own load slot instead of the main-wide row used above.
					Predicate<DataRow> predicate = null;
					// pos_type 2 ignores the position and matches on device, sub and main; other
					// types also require the position.
					if(posType == 2) {
						String tmpStr = devCode+subCode+mainCode;
						predicate = (x) -> tmpStr.equals(x.getString("dev_code")+x.getString("sub_code")+x.getString("main_code"));
					}
					else {
						String tmpStr = devCode+subCode+posCode+mainCode;
						predicate = x -> tmpStr.equals(x.getString("dev_code")+x.getString("sub_code")+x.getString("pos_code")+x.getString("main_code"));
					}
					// The first matching slot is used.
					Optional<DataRowImpl> tmpFindFirstOptional = tbLdTable.stream().filter(predicate).findFirst();
					// The matched slot replaces the main-wide load row for the remainder below.
					if(tmpFindFirstOptional.isPresent()) {
						tbLdRow = tmpFindFirstOptional.get();
					}
					else {
						// No slot for this reel raises smt.msg.1307, which aborts the whole
						// settlement.
						String errMsg = messageHelper.getAsFormat("smt.msg.1307", new Object[0]);
						throw new BusinessException(errMsg);
					}
					// Per-slot load quantity rather than the main-wide sum.
					BigDecimal aLdQty = tbLdRow.getNumeric("ld_qty");
					// Per-slot loss, used when recalculation type 2 applies.
					aLossQty = tbLdRow.getNumeric("loss_qty");
					// Example: slot loaded 3000 with usage 50 leaves 2950.
					astdRemainQty = NumberUtils.subtract(aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append("astdRemainQty=ldQty-astdUsedQty").append(System.lineSeparator());
					String tmpLog = String.format("%s=%s-%s", astdRemainQty, aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
				}//上一层else-> singleMtrlRow.count!=1 end
				// Writes the accumulated formula trace when debug logging is on.
				debug(astdRemainQtyLogMsgBuilder.toString());
				// The recalculation type here comes from the main material's level, not the
				// reel's.
				int tbMnMtrlLev = tbMnRow.getInt("mtrl_lev");
				abcReCalRemainQtyTypeMap.get(tbMnMtrlLev).intValue();
				//暗盈
				if(isReCalTypeIsStandardAndExtr(tbMnMtrlLev, abcReCalRemainQtyTypeMap)) {
					//快拷
					BigDecimal astdremainQtyTmp = new BigDecimal(astdRemainQty.toString());
					// astdRemainQty=astdRemainQty-alossQty
					astdRemainQty = NumberUtils.subtract(astdRemainQty, aLossQty);
					// Type 2 lowers the remainder by the loss quantity. Example: 4590 − 30 leaves
					// 4560.
					astdRemainQtyLogMsgBuilder
						.append("astdRemainQty=astdRemainQty-alossQty")
						.append(System.lineSeparator());
					String tmpLog = String.format("%s=%s-%s", astdRemainQty, astdremainQtyTmp, aLossQty);
					astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
				}
				else {
					// Neither type 2 nor standard type 1, and no smt_mo_rel rows: the reel goes
					// offline without a remainder.
					boolean tmpBool = isReCalTypeIsStandard(tbMnMtrlLev, abcReCalRemainQtyTypeMap) || tbRelTable.isNotEmpty();
					// The skipped reel's slot is still marked visited.
					if(!tmpBool) {
						BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
						//刷新线上物料
						DataRow offLineParam = DataRowImpl.create();
						offLineParam.setObject("org_code", orgCode);
						offLineParam.setObject("lpn_id", lpnId);
						offLineParam.setObject("loss_rate", lossRate);
						invokeOffline(offLineParam);
						addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
						continue;
					}
				}
				// The reel's own level supplies the loss rate passed with the remainder.
				BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
				// 刷新线上物料
				DataRow offLineParam = DataRowImpl.create();
				offLineParam.setObject("org_code", orgCode);
				offLineParam.setObject("lpn_id", lpnId);
				// rq carries the computed remainder into the offline service as arq.
				offLineParam.setObject("rq", astdRemainQty);
				offLineParam.setObject("loss_rate", lossRate);
				// Offline runs before the tb_result row is updated, so a failure leaves the row
				// unchanged.
				invokeOffline(offLineParam);

				// A remainder of zero or less sets mp_stat_t 0; exactly zero also sets tf_m_stat
				// 5.
				if(NumberUtils.lessEqual(astdRemainQty, BigDecimal.ZERO)) {
					tbResult.setObject("mp_stat_t", 0);
					// Negative remainders keep their tf_m_stat and are flagged for a quantity
					// check in the second loop.
					if(NumberUtils.equal(astdRemainQty, BigDecimal.ZERO)) {
						tbResult.setObject("tf_m_stat", 5);
					}
				}
				else {
					// auto_sl defaults to 'n' when absent.
					String autoSl = "n";
					if (tbResult.existsAndNotEmpty("auto_sl")) {
						autoSl = tbResult.getString("auto_sl");
					}
					// Positive remainder with auto_sl 'y' sets mp_stat_t 2; otherwise mp_stat_t
					// stays as delivered.
					if(StringUtils.equals(autoSl, "y")) {
						tbResult.setObject("mp_stat_t", 2);
					}
				}
				// Key without wp_code, matching the one the second loop builds.
				String tmpKey = mainCode + devCode + subCode + posCode;
				// The first remainder stored for a key is kept; later reels with the same key do
				// not overwrite it.
				if(null == mainMap.get(tmpKey)) {
					DataRow remainQtyLogRow = DataRowImpl.create();
					remainQtyLogRow.setObject("astd_remain_qty", astdRemainQty);
					remainQtyLogRow.setObject("astd_remain_qty_log", astdRemainQtyLogMsgBuilder.toString());
					mainMap.put(tmpKey, remainQtyLogRow);
				}
				// Marks the slot settled only after the remainder has been applied.
				addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
			} //if(findFirstTbSingleMtrlOptional.isPresent() && findMainCodeInTbMnOptional.isPresent() && findMainCodeInTbLdOptional.isPresent())end
			//表中不存在tb_single_mtrl || tb_mn.main_code || tb_ld.main_code
			else {
				// Any missing match among location, main material or load sends the reel offline
				// without a remainder.
				BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
				//刷新线上物料
				DataRow offLineParam = DataRowImpl.create();
				offLineParam.setObject("org_code", orgCode);
				offLineParam.setObject("lpn_id", lpnId);
				offLineParam.setObject("loss_rate", lossRate);
				invokeOffline(offLineParam);
				addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
			}
		}	//for(DataRow tbResult : slTbResult) end

		// Main codes with a negative remainder, flagged order-wide when mesp0034 is 0.
		final List<String> aMinusList = new ArrayList<>();
		// Latest load row and its ld_stat per mn_inc for the order.
		DataTable tbNewLdTable = getMoLdLpn(orgCode, moCode);
		// Feeder codes to unbind after the loop.
		final List<String> feederList = new ArrayList<>();
		// Visits every row, including those not filtered to lpn_mp_stat 2 above.
		for(DataRow tbResult : tbResultTable.getRows()) {
			int lpnMpStat = tbResult.getInt("lpn_mp_stat");
			int tfMmStat = tbResult.getInt("tf_m_stat");
			String isCheckQty = tbResult.getString("is_check_qty");
			String mainCode = tbResult.getString("main_code");
			String devCode = tbResult.getString("dev_code");
			String subCode = tbResult.getString("sub_code");
			String posCode = tbResult.getString("pos_code");
			String isCheckForce = tbResult.getString("is_check_force");
			long ldInc = tbResult.getLong("ld_inc");
			String tmpKey = mainCode + devCode + subCode + posCode;
			// Rows without a stored remainder keep their check flags as delivered.
			DataRow mainMapRow = mainMap.get(tmpKey);
			// True only for slots settled with a remainder in the first loop.
			boolean tmpBool = null != mainMapRow;
			if(tmpBool) {
				BigDecimal mainMapValueKey = mainMapRow.getNumeric("astd_remain_qty");
				String astdRemainQtyLog = mainMapRow.getString("astd_remain_qty_log");
				// A negative remainder flags the row for a quantity check, with cause mes.msg.0278
				// carrying the formula log, unless it is already flagged. Example: remainder −20
				// flags the row.
				if(NumberUtils.less(mainMapValueKey, BigDecimal.ZERO) && !StringUtils.equals(isCheckQty, "y")) {
					String checkCause = messageHelper.getAsFormat("mes.msg.0278", new Object[]{astdRemainQtyLog});
					tbResult.setObject("is_check_qty", "y");
					tbResult.setObject("check_cause", checkCause);
					aMinusList.add(mainCode);
				}
				// A zero or positive remainder clears the flag unless it was forced
				// (is_check_force 'y').
				if(NumberUtils.greaterEqual(mainMapValueKey, BigDecimal.ZERO) && !StringUtils.equals(isCheckForce, "y")) {
					tbResult.setObject("is_check_qty", "n");
					tbResult.setNull("check_cause");
				}
			}
			//线上有余量，自动更新绑定状态、上架状态
			if(lpnMpStat == 2) {
				// Looks for the latest load whose ld_inc equals this row's.
				Optional<DataRowImpl> findFirst = tbNewLdTable.stream().filter(x -> x.getLong("ld_inc") == ldInc).findFirst();
				// Without such a load the row's settle and bind fields are left alone.
				if(findFirst.isPresent()) {	//tb_newld_table中存在tb_newld_row:只有一条
					DataRow tbNewLdRow = findFirst.get();
					int ldStat = tbNewLdRow.getInt("ld_stat");
					//盘点物料剔除拆料功能
					if(ldStat == 2) {
						// ld_stat 2 sets tf_m_stat 5, stops auto-binding and clears mp_stat_t.
						tbResult.setObject("tf_m_stat", 5);
						tbResult.setObject("is_auto_bind", "n");
						tbResult.setObject("mp_stat_t", 0);
					}
					// Prefers the computed remainder, then the row's own remain_qty.
					DataRow tmpRow = mainMap.get(mainCode + devCode + subCode + posCode);
					BigDecimal tmpRemainQty = null;
					if(null != tmpRow) {
						tmpRemainQty = (tmpRow.existsAndNotEmpty("astd_remain_qty") ? tmpRow.getNumeric("astd_remain_qty") : null);
					}
					// remain_qty from tb_result is the fallback when no remainder was stored.
					if(null == tmpRemainQty) {
						tmpRemainQty = tbResult.getNumeric("remain_qty");
					}
					// Re-read because the block above may have changed is_check_qty.
					isCheckQty = tbResult.getString("is_check_qty");
					// Unflagged rows with exactly zero remaining get the same three settings as
					// ld_stat 2.
					if(!StringUtils.equals(isCheckQty, "y") && NumberUtils.equal(tmpRemainQty, BigDecimal.ZERO)) {
						tbResult.setObject("tf_m_stat", 5);
						tbResult.setObject("is_auto_bind", "n");
						tbResult.setObject("mp_stat_t", 0);
					}
				}
			}
			// Bound reels may add their feeder to the unbind list; each feeder code is added once.
			String isBind = tbResult.getString("is_bind");
			if(StringUtils.equals(isBind, "y")) {
				String feederCode = tbResult.getString("feeder_code");
				// Empty feeder codes are ignored here; bound rows without a feeder are handled in
				// the final loop.
				if(!feederList.contains(feederCode) && StringUtils.isNotEmpty(feederCode)) {
					// is_rx_bind_k 'y' adds the feeder regardless of status.
					if(StringUtils.equals(isRxBindK, "y")) {
						feederList.add(feederCode);
						continue;
					}
					// Otherwise the feeder is left bound when mtrl_tf_type is 4 and tf_m_stat is
					// not 5, or when tf_m_stat is 2. Example: type 4 with tf_m_stat 5 adds it;
					// type 4 with tf_m_stat 3 does not.
					boolean tmpIsUnbind = mtrlTfType == 4 && tfMmStat != 5;
					// Any other status adds the feeder.
					if(!tmpIsUnbind && tfMmStat != 2) {
						feederList.add(feederCode);
					}
				}
			}
		}
		// mesp0034 defaults to 0, which turns on the order-wide flagging below.
		int mesp0034Val = getMesp0034(orgCode, phaseCode);
		// With value 0, every row sharing a main code with a negative remainder is flagged with
		// cause smt.msg.0878, replacing the cause set above.
		if(mesp0034Val == 0) {
			// Runs over the full table, not only the rows whose own remainder was negative.
			tbResultTable.stream().filter(x -> aMinusList.contains(x.getString("main_code")))
				.forEach(x -> {
					x.setObject("is_check_qty", "y");
					x.setObject("check_cause", messageHelper.getAsFormat("smt.msg.0878", new Object[0]));
				});
		}

		// Bound reels of the whole order within the mn_out_date window.
		DataTable tbLpnBindTable = getMoBindBsMnLpn(orgCode, moCode);
		// Each bound reel is either set unbound directly or passed to the feeder unbind service.
		for(DataRow tbLpnBindRow : tbLpnBindTable.getRows()) {
			long mnInc = tbLpnBindRow.getLong("mn_inc");
			tbLpnBindRow.getString("lpn_id");
			String feederCode = tbLpnBindRow.getString("feeder_code");
			// A bound reel without a feeder only has is_bind set to 'n'.
			if(StringUtils.isEmpty(feederCode)) {
				updateBsMnLpnIsBindToN(mnInc);
				continue;
			}
			// Reels whose feeder is in the list are unbound through the equipment service, one at
			// a time.
			if(feederList.contains(feederCode)) {
				// p is the shared row from the top of the method, cleared before use.
				p.clear();
				p.setObject("aorg_code", orgCode);
				p.setObject("dr_mn_lpn", tbLpnBindRow);
				//按tbBsMnLpn.mn_inc发射单个物料上料机状态为线上结余
				smtEquipCommonService.smtFeederUnBindByMnInc(p);
			}
		}
	}

    /**
     * 判断 工序+设备+种类号+站位码 的组合是否已在列表中
     */
    private boolean existsInAaJsonList(String wpCode, String devCode, String subCode, String posCode,
            List<String> aJsonList) {
        // Same concatenation as addToAaJsonList, so a key written there is found here.
        String tmp = wpCode + devCode + subCode + posCode;
        // Linear scan of the visited list.
        boolean anyMatch = aJsonList.stream().anyMatch(x -> StringUtils.equals(x, tmp));
        return anyMatch;
    }

    /**
     * 将 工序+设备+种类号+站位码（或主材编号）的组合加入列表
     */
    private void addToAaJsonList(String wpCode, String devCode, String subCode, String posCodeOrMainCode,
            List<String> ajsonList) {
        // A null list is replaced by a new local list, so the caller's list is unchanged in that
        // case.
        if (null == ajsonList) {
            ajsonList = new ArrayList<>();
        }
        // Adds the concatenated key; duplicates are not filtered here.
        ajsonList.add(wpCode + devCode + subCode + posCodeOrMainCode);
    }

    /**
     * 保存（按设备智能转产）
     * @param params
     *      org_code : String
     *      pl_code : String
     *      mo_code : String
     *      dev_code : String
     *      user_code : String // 确认用户（可选）
     *      mo_code_t : String // 转产单据号（可选）
     *      tf_mo_stat : int
     *      mtrl_tf_type : int
     *      is_rx_bind_k : String
     *      is_rx_bind_c : String
     *      mtool_tf_type : int
     *      post_tf_type : int
     *      cause : String // 抛料原因（可选）
     *
     *      按单据的总产数量类型（bs_mo_smt.t_qty_type）所需：
     *      -- 0、1：this_t_qty, this_scrap_qty
     *      -- 2：this_top_t_qty, this_bot_t_qty, this_scrap_qty
     *      -- 3：this_top_t_qty, this_bot_t_qty, trace_one_is_top, this_scrap_qty
     *      -- 4：this_oneqty, this_twoqty, this_scrap_qty
     * @return 处理上料物料数据时所用的参数（含本次总产及tb_result）
     */
    @MasterTransactional
    public DataRow save(DataRow params) {

        // 【验证参数】
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "dev_code",
                "tf_mo_stat", "mtrl_tf_type", "is_rx_bind_k", "is_rx_bind_c", "mtool_tf_type", "post_tf_type"}, 5L);
        // [租户接口] 自定义接口保存前检查
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtDevIntelligenceTranCheckForApi(params));

        // 【参数初始化】
        String orgCode = params.getString("org_code");
        // Line code for the smt_dev_tf record and the trace-back fill.
        String plCode = params.getString("pl_code");
        // Order code keying every lookup and write below.
        String moCode = params.getString("mo_code");
        // The changeover applies to this one device; the result table is narrowed to it.
        String devCode = params.getString("dev_code");
        // Passed to the trace-back fill, where only value 1 writes records.
        int tfMoStat = params.getInt("tf_mo_stat");
        // Forwarded with the other transfer options into the pre-transfer query and read by
        // handleSlMtrlData.
        int mtrlTfType = params.getInt("mtrl_tf_type");
        String isRxBindK = params.getString("is_rx_bind_k");
        String isRxBindC = params.getString("is_rx_bind_c");
        int mtoolTfType = params.getInt("mtool_tf_type");
        // The four transfer options are forwarded unchanged through custTfParam.
        int postTfType = params.getInt("post_tf_type");
        // Optional target order; null when absent, and also used to look up existing prescan
        // headers.
        String moCodeT = params.existsAndNotEmpty("mo_code_t") ? params.getString("mo_code_t") : null;

        // 【服务器日期】
        Date begin = masterDaoHelper.getServerDateTime(true);

        // 转产参数
        DataRow custTfParam = DataRowImpl.create();
        // Only these six options go to SmtPreTranService.
        custTfParam.addAll(params, new String[]{"mtrl_tf_type", "tf_mo_stat", "is_rx_bind_k", "is_rx_bind_c", "mtool_tf_type", "post_tf_type"});

        // 本次总产（假定没有，后面计算赋值）
        BigDecimal thisTqty = null;
        // Stays null for types 2 and 3 unless entered.
        BigDecimal thisScrapQty = null;
        // 抛料原因
        String cause = params.existsAndNotEmpty("cause") ? params.getString("cause") : null;
        // 确认用户（可能没有）
        String confirmUserCode = params.existsAndNotEmpty("user_code") ? params.getString("user_code") : requestHelper.getUser().getUserCode();
        // 总产数类型（t_qty_type : int=2：前后取小）
        BigDecimal thisTopTqty = null;
        // Used only for types 2 and 3.
        BigDecimal thisBotTqty = null;
        // 总产数类型（t_qty_type : int=3：指定前后）
        String traceOneIsTop = null;
        // 总产数类型（t_qty_type : int=4：投同取小）
        BigDecimal thisOneQty = null;
        BigDecimal thisTwoQty = null;
        // region P-数据准备
        DataRow p = DataRowImpl.create();
        // Clearing a fresh row has no effect; the order keys are set next.
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // Accumulated quantities, needed for the type-2 total.
        DataRow dsTqtysRow = getMoAccumData(p);

        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // A bs_mo_sched row must exist for the order.
        checkHelper.checkData("bs_mo_sched", p, 5L);
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // bs_mo supplies phase_code, prod_code and mo_grp_type later.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        // region 1查询单据（查询方式，单据条件）
        DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);
        // Open pre-transfer row; its absence is only checked after the quantities are read.
        DataRow bsMoPreTranDataRow = getMoPreTranDataRow(p);
        // The side-counting mode selects which entered fields are read below.
        int tQtyType = bsMoSmtRow.getInt("t_qty_type"); // 总产计算方式
        // Makes sure the quantity fields required by this type exist before they are read.
        checkParamsWithTqtyType(tQtyType, params);

        // region 初始化总产
        if (isTqtyInTarget(tQtyType, 0, 1)) {
            // Types 0 and 1 take total and scrap as entered.
            thisTqty = params.getNumeric("this_t_qty");
            thisScrapQty = params.getNumeric("this_scrap_qty");
        }
        // Type 2 derives the total from cumulative top and bottom quantities.
        if (isTqtyInTarget(tQtyType, 2)) {
            thisTopTqty = params.getNumeric("this_top_t_qty");
            thisBotTqty = params.getNumeric("this_bot_t_qty");
            thisScrapQty = params.getNumeric("this_scrap_qty");
            // 根据上下总产计算本次总产
            thisTqty = calculateThisTqtyWithTopAndBot(thisTopTqty, thisBotTqty, dsTqtysRow);
        }
        // Type 3 leaves thisTqty null, so it reaches the pre-transfer query and handleSlMtrlData
        // as null.
        if (isTqtyInTarget(tQtyType, 3)) {
            thisTopTqty = params.getNumeric("this_top_t_qty");
            thisBotTqty = params.getNumeric("this_bot_t_qty");
            traceOneIsTop = params.getString("trace_one_is_top");
            thisScrapQty = params.getNumeric("this_scrap_qty");
        }
        // Type 4 sums the parts and writes the sum back into params.
        if (isTqtyInTarget(tQtyType, 4)) {
            thisOneQty = params.getNumeric("this_oneqty");
            thisTwoQty = params.getNumeric("this_twoqty");
            // Example: parts 60 and 40 give 100.
            thisTqty = NumberUtils.add(thisOneQty, thisTwoQty); // 本次总产数
            thisScrapQty = params.getNumeric("this_scrap_qty");
            // params is later copied into the returned row, so the sum and scrap travel with it.
            params.setObject("this_t_qty", thisTqty);
            params.setObject("this_scrap_qty", thisScrapQty);
        }
        // endregion

        if (null == bsMoPreTranDataRow){
            // No open bs_mo_tf row stops save before any write, with mes.msg.0318.
            String errMsg = messageHelper.getAsFormat("mes.msg.0318", new Object[]{moCode});
            throw new BusinessException(errMsg);
        }
        // The transfer code stamped onto loads, reels and settlement rows below.
        String tfCode = bsMoPreTranDataRow.getString("tf_code");
        // Phase code used by the trace fill and the settlement parameters.
        String phaseCode = bsMoRow.getString("phase_code");
        // Inserts the status-1 device transfer record; from here on validate rejects this device
        // for the order.
        DataRow insertSmtDevTfParam = addSmtDevTf(plCode, devCode, bsMoRow, bsMoPreTranDataRow);
        // region 【操作日志】
        BsLogDto smtDevTfLogDto = new BsLogDto();
        // Log body fields of the bs_doc log entry.
        DataRow smtDevTfLogBody = smtDevTfLogDto.getBody();
        smtDevTfLogBody.setObject("org_code", orgCode); // 1. 组织
        // Fixed event code for this log entry.
        smtDevTfLogBody.setObject("evt_code", "EVT_MES00041"); // 2. 事件
        smtDevTfLogBody.setObject("evt_date", masterDaoHelper.getServerDateTime()); // 3. 事件日期
        smtDevTfLogBody.setObject("evt_by", requestHelper.getUser().getUserCode()); // 4. 事件执行人
        smtDevTfLogBody.setObject("doc_code", moCode); // 5. 单据号
        smtDevTfLogBody.setObject("doc_src_type", 3); // 6. 单据号类型（MES）
        smtDevTfLogBody.setObject("mtrl_code", "-"); // 7. 物料编号
        smtDevTfLogBody.setObject("remark", messageHelper.getAsFormat("smt.msg.0877", new Object[]{devCode})); // 8. 备注
        // Adds a smt_dev_tf detail section to the log.
        DataRow smtDevTfLogBodyOther = smtDevTfLogDto.add("smt_dev_tf");
        // Copies status, date, user and transfer code from the inserted record.
        smtDevTfLogBodyOther.addAll(insertSmtDevTfParam, new String[]{"dev_tf_stat","tf_date","tf_user","tf_code"});

        // Written before the prescan clean-up, inside the same transaction.
        bsService.insertBsDocLog(smtDevTfLogDto);
        // endregion 【操作日志】

        // region 清空SMT_MO_PRESCAN_HD的数据（未拆盘）
        List<String> subCodeList = getDistinctSubCodeInSmtMoPrescanHdByDev(orgCode, moCode, devCode);
        // Each pending prescan sub_code of the device is removed with remove_tag 1 before the
        // result is built.
        for (String currentSubCode : subCodeList) {
            p.clear();
            p.setObject("aorg_code", orgCode);
            p.setObject("amo_code", moCode);
            p.setObject("adev_code", devCode);
            p.setObject("asub_code", currentSubCode);
            // remove_tag 1 is the value this call uses for every sub_code.
            p.setObject("remove_tag", 1); // 1清空数据、照常拆盘
            p.setObject("aremark", messageHelper.get("smt.msg.1382"));
            smtRelieveCommonService.smtRemovePreSL(p);
        }
        // endregion 清空SMT_MO_PRESCAN_HD的数据（未拆盘）

        // region 获取当前设备的转产结果
        DataRow invokeResultRow = invokeToGetCurrentDevCodeTbResult(orgCode, moCode, devCode, moCodeT, thisTqty, custTfParam);
        // Rows of this device only; handleSlMtrlData edits them in place.
        DataTable tbResultTable = invokeResultRow.getObject("tb_result", DataTable.class);
        // The narrowed tb_result_db table is taken from the same result row.
        DataTable tbResultDbTable = invokeResultRow.getObject("tb_result_db", DataTable.class);
        // endregion

        // region 补全物料追溯数据
        p.clear();
        // Trace-back fill runs first, on loads not yet stamped with tf_code.
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);
        p.setObject("tf_mo_stat", tfMoStat);
        // Must run before updateMesMoMtrlLdTfCode: handleSlMtrlData's load lookup also keeps only
        // rows with a null tf_code, and stamping first would remove them.
        fillUpMtrlTraceBackDataWhenComplete(p);

        // p is reused as the settlement input and becomes the return value.
        p.clear();
        // Every incoming parameter is copied, then the computed quantities override them.
        p.addAll(params);
        p.setObject("this_t_qty", thisTqty);
        p.setObject("this_scrap_qty", thisScrapQty);
        p.setObject("this_top_t_qty", thisTopTqty);
        p.setObject("this_bot_t_qty", thisBotTqty);
        p.setObject("this_oneqty", thisOneQty);
        p.setObject("this_twoqty", thisTwoQty);
        // The same table object is passed, so edits made in handleSlMtrlData reach the writes
        // below.
        p.setObject("tb_result", tbResultTable);
        // Settles remainders, flags and feeder unbinds on the tb_result rows.
        handleSlMtrlData(p);

        // mo_grp_type 2 records auto-split prescan data for the target order.
        int moGrpType = bsMoRow.getInt("mo_grp_type");
        if(moGrpType == 2){ // 一单多线
            // 前扫中自动拆盘的数据日志记录相关
            List<DataRow> dsPreScanRowList = tbResultTable.stream().filter(x -> x.getInt("tf_m_stat") == 3 && StringUtils.equals(x.getString("auto_sl"), "y")).collect(Collectors.toList());
            // Existing status-1 headers of the target order are used to skip duplicate groups.
            DataTable smtMoPrescanHdDataTable = this.getSmtMoPrescanHdData(orgCode, moCodeT, 1); // 为了增加 拆盘记录时去重
            // Groups rows with tf_m_stat 3 and auto_sl 'y' into new prescan headers and details.
            insertSmtMoPrescan(orgCode, smtMoPrescanHdDataTable, dsPreScanRowList);
        }
        // endregion 补全物料追溯数据

        // 更新MES_MO_MTRL_LD表的tf_code
        updateMesMoMtrlLdTfCode(orgCode, moCode, devCode, tfCode);

        // 未用完的物料记录
        DataTable tbUseUpTable = getMoUseUpLpnId(orgCode, moCode, devCode);
        // Rows whose reel is not in the use-up set.
        List<DataRow> tmpUnUseUpRowList = new ArrayList<>();
        // A reel is use-up when its latest bs_mn_lpn row on the device has lpn_mp_stat 3.
        for (DataRow tbResultRow : tbResultTable.getRows()) {
            long mnInc = tbResultRow.getLong("mn_inc");
            // Compares by mn_inc against the use-up set.
            boolean nonMatch = tbUseUpTable.stream().noneMatch(x -> x.getLong("mn_inc") == mnInc);
            if (nonMatch) {
                tmpUnUseUpRowList.add(tbResultRow);
            }
        }
        // Updates bs_mn_lpn, and bs_lpn_stock for status 5, for the non-use-up rows.
        batchUpdateWithUnUseUpList(orgCode, tfCode, moCode, devCode, tmpUnUseUpRowList);
        // Remain quantities of non-use-up reels, which override tb_result values on insert.
        DataTable tbUseQtyTable = getMoTbUseQty(orgCode, moCode, devCode);
        // Same selection as the loop above, so the updated and inserted sets are the same rows.
        for (DataRow tbResultRow : tbResultTable.getRows()) {
            long mnInc = tbResultRow.getLong("mn_inc");
            // Identical use-up test by mn_inc.
            boolean nonMatch = tbUseUpTable.stream().noneMatch(x -> x.getLong("mn_inc") == mnInc);
            if (nonMatch) {
                insertBsMoTfMtrl(orgCode, tfCode, bsMoRow, tbResultRow, tbUseQtyTable);
            }
        }
        // Stamps the transfer code on the device's bs_mn_lpn rows that have none.
        updateBsMnLpnTfCode(orgCode, tfCode, moCode, devCode);

        // 添加日志
        Date end = masterDaoHelper.getServerDateTime(true);

        // Elapsed milliseconds between the two server time reads.
        long gap = end.getTime() - begin.getTime();// 毫秒
        BigDecimal  gapDecimal = new BigDecimal(gap + "");
        // Converts to seconds: 2350 ms becomes 2350 / 1000, at the scale NumberUtils.divide
        // applies.
        BigDecimal takes = NumberUtils.divide(gapDecimal, 1000);

        // Message smt.msg.0888 receives device, begin, end and duration.
        String remark = messageHelper.getAsFormat("smt.msg.0888", new Object[]{devCode, formatHelper.formatDateTime(begin), formatHelper.formatDateTime(end), takes.toString()});

        // Log row of type 'm' for the order.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setString("doc_code", moCode);
        logParams.setObject("remark", remark);
        // Written inside the same transaction.
        masterDaoHelper.insertImsLog(logParams);


        // [租户接口] 自定义接口保存后执行
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtDevIntelligenceTranSaveForApi(params));
        // Returns the settlement input, including tb_result as edited by handleSlMtrlData.
        return p;
    }

    /**
     * 前后取小方式计算本次总产
     * @param thisTopTqty 本次上总产
     * @param thisBotTqty 本次下总产
     * @param dsTqtysRow 单据累计数详情（t_qtys, top_t_qtys, bot_t_qtys）
     * @return 本次总产：累计上、下总产中的较小值减去累计总产
     */
    private BigDecimal calculateThisTqtyWithTopAndBot(BigDecimal thisTopTqty, BigDecimal thisBotTqty, DataRow dsTqtysRow) {
        // Cumulative top and bottom totals, the smaller one minus what is already counted as
        // total.
        BigDecimal result = BigDecimal.ZERO;
        BigDecimal tQtys = dsTqtysRow.getNumeric("t_qtys");
        BigDecimal topTtQtys = dsTqtysRow.getNumeric("top_t_qtys");
        BigDecimal botTtQtys = dsTqtysRow.getNumeric("bot_t_qtys");

        // Entered top plus stamped top total.
        thisTopTqty = NumberUtils.add(thisTopTqty, topTtQtys);
        thisBotTqty = NumberUtils.add(thisBotTqty, botTtQtys);
        // The smaller cumulative side limits finished boards.
        BigDecimal min = NumberUtils.min(thisTopTqty, thisBotTqty);
        // Example: top 400+100=500, bottom 380+150=530, min 500 minus t_qtys 400 gives 100.
        result = NumberUtils.subtract(min, tQtys);

        return result;
    }

    /**
     * 批量更新MES_MO_WP_ET
     * @param mesMoWpEtTable
     * @param append
     * @param remark
     */
    private void batchUpdateMesMoWpEt(DataTable mesMoWpEtTable, BigDecimal append, String remark) {
        // Adds append to t_qty; the old t_qty in the WHERE clause makes a row changed since
        // reading match nothing.
        String updateSql = "update mes_mo_wp_et set \n" +
                " t_qty=:t_qty, \n" +
                " remark=:remark ,\n" +
                " updated_by=:updated_by ,\n" +
                " updated_date=:updated_date \n" +
                " where wpet_inc=:old_wpet_inc and t_qty=:old_t_qty";
        // One update row per trace row, run as a single batch.
        List<DataRow> updateRowList = new ArrayList<>();
        mesMoWpEtTable.forEach(x -> {
            DataRow updateP = DataRowImpl.create();
            BigDecimal oldTqty = x.getNumeric("t_qty");
            // New quantity = old t_qty + append.
            BigDecimal tQty = NumberUtils.add(oldTqty, append);
            updateP.setObject("t_qty", tQty);
            updateP.setObject("remark", remark);
            // Each row asks for the user and server time separately.
            updateP.setObject("updated_by", requestHelper.getUser().getUserCode());
            updateP.setObject("updated_date", masterDaoHelper.getServerDateTime());
            // The key and old quantity bind the WHERE clause.
            updateP.setObject("old_wpet_inc", x.getObject("wpet_inc"));
            updateP.setObject("old_t_qty", x.getObject("t_qty"));
            updateRowList.add(updateP);
        });
        // Executed once for all rows of the table.
        masterDaoHelper.batchUpdate(updateSql, updateRowList);
    }

    /**
     * 新增转产
     * @param plCode 频道编号
     * @param devCode 设备编号
     * @param bsMoRow 原始单据
     * @param bsMoPreTranDataRow 转产单据
     * @return
     */
    private DataRow addSmtDevTf(String plCode, String devCode, DataRow bsMoRow, DataRow bsMoPreTranDataRow) {
        // New transfer record with a UUID id, status 1 and the current user and server time.
        DataRow insertP = DataRowImpl.create();
        insertP.setObject("dev_tf_id", uuidHelper.next());
        insertP.setObject("org_code", bsMoRow.getObject("org_code"));
        insertP.setObject("mo_code", bsMoRow.getObject("mo_code"));
        insertP.setObject("prod_code", bsMoRow.getObject("prod_code"));
        insertP.setObject("pl_code", plCode);
        insertP.setObject("dev_code", devCode);
        // Target order comes from the pre-transfer row, not the parameters.
        insertP.setObject("mo_code_t", bsMoPreTranDataRow.getObject("mo_code_t"));
        // Status 1 is what isDevHasTran looks for.
        insertP.setObject("dev_tf_stat", 1);
        insertP.setObject("tf_user", requestHelper.getUser().getUserCode());
        insertP.setObject("tf_date", masterDaoHelper.getServerDateTime());
        // Transfer code copied from the open bs_mo_tf row.
        insertP.setObject("tf_code", bsMoPreTranDataRow.getObject("tf_code"));
        masterDaoHelper.insertTable("smt_dev_tf", insertP);
        // Returned so the log can copy status, date, user and code.
        return insertP;
    }

    /**
     * 插入自动拆盘分组后插入拆盘记录
     * @param orgCode 组织编码
     * @param dsPreScanRowList
     * @param smtMoPrescanHdDataTable 已存在拆盘的拆盘记录
     */
    private void insertSmtMoPrescan(String orgCode, DataTable smtMoPrescanHdDataTable, List<DataRow> dsPreScanRowList) {
        // Groups rows by target order, device, sub and pos_type, so each group gets one header.
        Map<String, List<DataRow>> dsPreScanGroupMap = dsPreScanRowList.stream().collect(Collectors.groupingBy(x -> {
            String mnCodeT = x.getString("mn_code_t");
            String devCodeT1 = x.getString("dev_code_t");
            String subCodeT1 = x.getString("sub_code_t");
            int posTypeT1 = x.getInt("pos_type_t");
            return mnCodeT + devCodeT1 + subCodeT1 + posTypeT1;
        }));
        // 转产单 + 转产机器号 + 种类号 + (0/1)
        List<String> smtMoPrescanHdStrList = smtMoPrescanHdDataTable.stream().map(x -> x.getString("mo_code") + x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_type")).collect(Collectors.toList());
        // Each group not already present among existing headers gets a new header and detail rows.
        for (Map.Entry<String, List<DataRow>> entry : dsPreScanGroupMap.entrySet()) {
            String currentGroupKey = entry.getKey();
            // Matching key built from the existing header's mo_code, dev_code, sub_code and
            // pos_type.
            if (smtMoPrescanHdStrList.contains(currentGroupKey)) {
                continue;
            }
            List<DataRow> currentGroupDsPreScanRowList = entry.getValue();

            // The first row supplies the header's target fields.
            DataRow dsPreScanRow = currentGroupDsPreScanRowList.get(0);
            String moCodeT = dsPreScanRow.getString("mn_code_t");
            String devCodeT = dsPreScanRow.getString("dev_code_t");
            String subCodeT = dsPreScanRow.getString("sub_code_t");
            int posTypeT = dsPreScanRow.getInt("pos_type_t");

            // 新增拆盘编号
            DataRow p = DataRowImpl.create();
            // The header code is generated by the SMT_PRESL_CODE rule.
            p.setObject("org_code",orgCode);
            p.setObject("dn_rule_code", "SMT_PRESL_CODE");
            // One code per group, shared by the header and its details.
            String preslCode = bsService.createCode(p);

            // 插入拆盘单
            DataRow insertHdRow = DataRowImpl.create();
            insertHdRow.setObject("org_code", orgCode);
            insertHdRow.setObject("presl_code", preslCode);
            insertHdRow.setObject("mo_code", moCodeT);
            // wp_code is fixed to '-'.
            insertHdRow.setObject("wp_code", "-");
            insertHdRow.setObject("dev_code", devCodeT);
            insertHdRow.setObject("sub_code", subCodeT);
            insertHdRow.setObject("pos_type", posTypeT);
            // New headers start with presl_stat 1.
            insertHdRow.setObject("presl_stat", 1);
            masterDaoHelper.insertTable("smt_mo_prescan_hd", insertHdRow);

            // 插入拆盘记录
            int seq = 0;
            // Details are inserted as one list per group.
            List<DataRow> smtMoPrescanDtRowList = new ArrayList<>();
            for (DataRow currentDsPreScanRow : currentGroupDsPreScanRowList) {
                DataRow insertDtRow = DataRowImpl.create();
                insertDtRow.setObject("org_code", orgCode);
                insertDtRow.setObject("presl_code", preslCode);
                // seq starts at 1 per group. Example: three rows give seq 1, 2, 3.
                insertDtRow.setObject("seq", ++seq);
                insertDtRow.setObject("pos_code", currentDsPreScanRow.getString("pos_code_t"));
                insertDtRow.setObject("lpn_id", currentDsPreScanRow.getObject("lpn_id"));
                insertDtRow.setObject("main_code", currentDsPreScanRow.getObject("main_code"));
                insertDtRow.setObject("feeder_code", currentDsPreScanRow.getObject("feeder_code"));
                smtMoPrescanDtRowList.add(insertDtRow);
            }
            // One insert call per group.
            masterDaoHelper.insertTable("smt_mo_prescan_dt",smtMoPrescanDtRowList);
        }
    }

    /**
     * 根据组织、单据、设备，为表MES_MO_MTRL_LD中尚无tf_code的记录写入转产编号
     * @param orgCode
     * @param moCode
     * @param devCode
     * @param tfCode 转产编号
     */
    private void updateMesMoMtrlLdTfCode(String orgCode, String moCode, String devCode, String tfCode) {
        // Stamps only rows with a null or empty tf_code, so loads stamped by earlier transfers
        // keep theirs.
        String sql = "update mes_mo_mtrl_ld set tf_code=:tf_code " +
                " where org_code=:org_code and mo_code=:mo_code and dev_code=:dev_code " +
                "and (tf_code is null or tf_code ='')";
        DataRow p = DataRowImpl.create();
        p.setObject("tf_code", tfCode);
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);
        // Rows of this order and device only.
        masterDaoHelper.update(sql, p);
    }

	/**
	 * 功能描述:ut版存在有否消耗完成料捲需要處理時,使用該服務進行批次更新
	 */
	private void batchUpdateWithUnUseUpList(String orgCode, String tfCode, String moCode, String devCode, List<DataRow> tmpUnUseUpRowList) {
		//定義mnIncSet,在下方會用到
		Set<Long> mnIncSet = tmpUnUseUpRowList.stream().map(x -> x.getLong("mn_inc")).collect(Collectors.toSet());
		//定義lpnIdSet,在下方會用到
		Set<String> lpnIdSet = tmpUnUseUpRowList.stream().map(x -> x.getString("lpn_id")).collect(Collectors.toSet());
		//獲取待更新的bsMnLpnList
		List<DataRow> bsMnLpnRowList = getBsMnLpnBatch(orgCode, new ArrayList<>(mnIncSet));
		//獲取等更新的bsLpnStockList
		List<DataRow> bsLpnStockRowList = getBsLpnStockBatch(orgCode, new ArrayList<>(lpnIdSet));

		// Collected first and written at the end, so an error raised in the loop leaves this
		// method's tables unchanged.
		List<DataRow> tmpUpdateBsMnLpnList = new ArrayList<>();
		// Stock updates for rows reaching tf_m_stat 5.
		List<DataRow> tmpUpdateBsLpnStockList = new ArrayList<>();

		// Each row maps its tf_m_stat to an lpn_mp_stat and gets an update with old values.
		for (DataRow tbResultRow : tmpUnUseUpRowList) {
			//獲取mnInc
			long mnInc = tbResultRow.getLong("mn_inc");
			//獲取lpnId
			String lpnId = tbResultRow.getString("lpn_id");
			//tfMstat
			int tfMstat = tbResultRow.getInt("tf_m_stat");

			//查找oldBsMnLpn
			Optional<DataRow> bsMnLpnFindFirst = bsMnLpnRowList.stream()
					.filter(x -> x.getLong("mn_inc") == mnInc)
					.findFirst();
			// A reel absent from bs_mn_lpn raises common.undefined.with.org.
			if (!bsMnLpnFindFirst.isPresent()) {
				String mnIncName = messageHelper.getColumn("mn_inc");
				// Message names the mn_inc column, its value and the organization.
				String msg = messageHelper.getAsFormat("common.undefined.with.org", mnIncName, mnInc, orgCode);
				throw new BusinessException(msg);
			}
			//拿取oldBsMnLpnRow
			DataRow oldBsMnLpnRow = bsMnLpnFindFirst.get();
			//處理lpnMpStat
			int lpnMpStat = 0;
			// tf_m_stat maps 1→4, 2→1, 3→6, 5→3; any other value keeps 0.
			if (tfMstat == 1) {
				lpnMpStat = 4;
			}
			if (tfMstat == 2) {
				lpnMpStat = 1;
			}
			if (tfMstat == 3) {
				lpnMpStat = 6;
			}
			// Status 5 also triggers the stock update below.
			if (tfMstat == 5) {
				lpnMpStat = 3;
			}
			//****************以下是更新bs_mn_lpn表的相關代碼*******************
			//定義更新bs_mn_lpn的p
			DataRow p = DataRowImpl.create();
			// New values come from the edited tb_result row.
			p.setObject("tf_code", tfCode);
			p.setObject("mp_stat_t", tbResultRow.getObject("mp_stat_t"));
			p.setObject("tf_m_stat", tbResultRow.getObject("tf_m_stat"));
			p.setObject("lpn_mp_stat", lpnMpStat);
			p.setObject("mn_code_t", tbResultRow.getObject("mn_code_t"));
			p.setObject("wp_code_t", tbResultRow.getObject("wp_code_t"));
			p.setObject("pl_code_t", tbResultRow.getObject("pl_code_t"));
			p.setObject("dev_code_t", tbResultRow.getObject("dev_code_t"));
			p.setObject("sub_code_t", tbResultRow.getObject("sub_code_t"));
			p.setObject("pos_code_t", tbResultRow.getObject("pos_code_t"));
			p.setObject("is_auto_bind", tbResultRow.getObject("is_auto_bind"));
			p.setObject("is_check_qty", tbResultRow.getObject("is_check_qty"));
			p.setObject("check_cause", tbResultRow.getObject("check_cause"));
			p.setObject("updated_by", requestHelper.getUser().getUserCode());
			p.setObject("updated_date", masterDaoHelper.getServerDateTime());
			//新增old參數
			p.setObject("old_mn_inc", oldBsMnLpnRow.getObject("mn_inc"));
			p.setObject("old_tf_code", oldBsMnLpnRow.getObject("tf_code"));
			p.setObject("old_mp_stat_t", oldBsMnLpnRow.getObject("mp_stat_t"));
			p.setObject("old_tf_m_stat", oldBsMnLpnRow.getObject("tf_m_stat"));
			p.setObject("old_lpn_mp_stat", oldBsMnLpnRow.getObject("lpn_mp_stat"));
			p.setObject("old_mn_code_t", oldBsMnLpnRow.getObject("mn_code_t"));
			p.setObject("old_wp_code_t", oldBsMnLpnRow.getObject("wp_code_t"));
			p.setObject("old_pl_code_t", oldBsMnLpnRow.getObject("pl_code_t"));
			p.setObject("old_dev_code_t", oldBsMnLpnRow.getObject("dev_code_t"));
			p.setObject("old_sub_code_t", oldBsMnLpnRow.getObject("sub_code_t"));
			p.setObject("old_pos_code_t", oldBsMnLpnRow.getObject("pos_code_t"));
			p.setObject("old_is_auto_bind", oldBsMnLpnRow.getObject("is_auto_bind"));
			p.setObject("old_is_check_qty", oldBsMnLpnRow.getObject("is_check_qty"));
			p.setObject("old_check_cause", oldBsMnLpnRow.getObject("check_cause"));

			// Queued for the single batch update after the loop.
			tmpUpdateBsMnLpnList.add(p);
			//****************以上是更新bs_mn_lpn表的相關代碼*******************

			//****************以下是更新bs_lpn_stock表的相關代碼*******************

			if (tfMstat == 5) {
				//查找bsLpnStock
				Optional<DataRow> bsLpnStockFindFirst = bsLpnStockRowList.stream()
						.filter(x -> StringUtils.equals(x.getString("lpn_id"), lpnId))
						.findFirst();
				// A status-5 reel without a stock row raises the same undefined message for
				// lpn_id.
				if (!bsLpnStockFindFirst.isPresent()) {
					String lpnIdName = messageHelper.getColumn("lpn_id");
					String msg = messageHelper.getAsFormat("common.undefined.with.org", lpnIdName, lpnId, orgCode);
					throw new BusinessException(msg);
				}
				//bs_lpn_stock表的相關處理
				DataRow bsLpnStockRow = bsLpnStockFindFirst.get();
				// Stock already marked use-up gets neither an update nor a log.
				String isUseup = bsLpnStockRow.getString("is_useup");
				// Only rows not yet 'y' are updated and logged.
				if (!StringUtils.equals(isUseup, "y")) {

					//定義更新 bs_lpn_stock 的 p2
					DataRow p2 = DataRowImpl.create();
					// Marks the reel used up.
					p2.setObject("is_useup", "y");
					p2.setObject("updated_by", requestHelper.getUser().getUserCode());
					p2.setObject("updated_date", masterDaoHelper.getServerDateTime());
					// Old key and value passed to updateTable.
					p2.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id"));
					p2.setObject("old_is_useup", bsLpnStockRow.getObject("is_useup"));
					tmpUpdateBsLpnStockList.add(p2);
					//定義bsLog
					BsLogDto bsLogDto = new BsLogDto();
					DataRow body = bsLogDto.getBody();
					body.setObject("org_code", orgCode);
					// Stock change logged under event EVT_MES00006 with reel and material.
					body.setObject("evt_code","EVT_MES00006");
					body.addAll(bsLpnStockRow,"lpn_id","lpn","mtrl_code");
					body.setObject("mo_code",moCode);
					// Log detail reuses the update row.
					bsLogDto.add("bs_lpn_stock").addAll(p2);
					// Written per reel inside the loop, before the batched updates.
					bsService.insertBsLog(bsLogDto);
				}
			}
			//****************以上是更新bs_lpn_stock表的相關代碼*******************
		}
		//最後才进行更新
		if (tmpUpdateBsMnLpnList.size() > 0) {
			// Skipped when the list is empty.
			masterDaoHelper.updateTable("bs_mn_lpn", tmpUpdateBsMnLpnList);
		}
		// Only status-5 reels not yet used up appear here.
		if (tmpUpdateBsLpnStockList.size() > 0) {
			masterDaoHelper.updateTable("bs_lpn_stock", tmpUpdateBsLpnStockList);
		}
	}

	/**
	 * 功能描述:公用新增 bs_mo_tf_mtrl
	 */
	private void insertBsMoTfMtrl(String orgCode, String tfCode, DataRow bsMoRow, DataRow tbResultRow,
								  DataTable tbUseQtyTable) {
		// One bs_mo_tf_mtrl row per tb_result row.
		DataRow p = DataRowImpl.create();
		// Links to the remain quantity lookup.
		long mnInc = tbResultRow.getLong("mn_inc");
		int tfMstat = tbResultRow.getInt("tf_m_stat");
		// Same tf_m_stat mapping as the batch update: 1→4, 2→1, 3→6, 5→3, else 0.
		int lpnMpStat = 0;
		if (tfMstat == 1) {
			lpnMpStat = 4;
		}
		if (tfMstat == 2) {
			lpnMpStat = 1;
		}
		if (tfMstat == 3) {
			lpnMpStat = 6;
		}
		if (tfMstat == 5) {
			lpnMpStat = 3;
		}
		//處理remainQty
		BigDecimal remainQty = tbResultRow.getNumeric("remain_qty");
		//若remainQty有更新,則替換新的值進去
		Optional<DataRowImpl> findFirst = tbUseQtyTable
				.stream()
				.filter(x -> x.getLong("mn_inc") == mnInc)
				.findFirst();
		// A non-status-3 reel's current remain_qty replaces the tb_result value.
		if (findFirst.isPresent()) {
			// Takes the first matching row for that mn_inc.
			remainQty = findFirst.get().getNumeric("remain_qty");
		}
		// New UUID for each inserted row.
		p.setObject("bs_mo_tf_mtrl_id", uuidHelper.next());
		p.setObject("org_code", orgCode);
		// Copies identity, settlement and target fields from the edited tb_result row.
		p.addAll(tbResultRow,
				"mo_code",
				"mn_inc",
				"wp_code",
				"pl_code",
				"dev_code",
				"sub_code",
				"pos_code",
				"pos_type",
				"lpn_id",
				"lpn",
				"mtrl_code",
				"is_main",
				"main_code",
				"tf_m_stat",
				"used_qty",
				"loss_qty",
				"mo_code_t",
				"wp_code_t",
				"pl_code_t",
				"dev_code_t",
				"sub_code_t",
				"pos_code_t",
				"mp_stat_t",
				"is_auto_bind",
				"is_check_qty",
				"check_cause"
		);
		// Product code comes from the order.
		p.setObject("prod_code", bsMoRow.getObject("prod_code"));
		p.setObject("lpn_mp_stat", lpnMpStat);
		p.setObject("tf_code", tfCode);
		p.setObject("remain_qty", remainQty);
		// Inserted one row per call.
		masterDaoHelper.insertTable("bs_mo_tf_mtrl", p);
	}

	/**
	 * 功能描述:更新bs_mn_lpn表的tf_code
	 */
	private void updateBsMnLpnTfCode(String orgCode, String tfCode, String moCode, String devCode) {
		// Matches mn_code against the order code and stamps only rows without a tf_code.
		String sql = "update bs_mn_lpn \n" +
				" set tf_code=:tf_code \n" +
				" where org_code=:org_code and mn_code=:mo_code \n" +
				" and dev_code=:dev_code \n" +
				" and (tf_code is null or tf_code='')";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("tf_code", tfCode);
		// Runs after the settlement rows are inserted.
		masterDaoHelper.update(sql, p);
	}

	/**
	 * 功能描述:更新bs_mn_lpn且is_bind為n
	 */
	private void updateBsMnLpnIsBindToN(long mnInc) {
		//這里进行is_bind的处理
		DataRow p = DataRowImpl.create();
		// Reloads the reel by mn_inc to get its current is_bind.
		p.setObject("mn_inc", mnInc);
		// The loaded row provides the old_ values.
		DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);
		//置空p参数
		p.clear();
		// Only is_bind changes.
		p.setObject("is_bind", "n");
		// Old values passed with the new one to updateTable.
		p.setObject("old_is_bind", bsMnLpnRow.getObject("is_bind"));
		p.setObject("old_mn_inc", bsMnLpnRow.getObject("mn_inc"));
		//更新
		masterDaoHelper.updateTable("bs_mn_lpn", p);
	}

	/**
	 * Fetches the order-wide result from SmtPreTranService and narrows both tables in place to
	 * rows of devCode.
	 */
	private DataRow invokeToGetCurrentDevCodeTbResult(String orgCode, String moCode, String devCode, String moCodeT,
													  BigDecimal thisTqty, DataRow tfParamRow) {
		//查詢的入參param
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("mo_code_t", moCodeT);
		p.setNumeric("this_t_qty", thisTqty);
		p.addAll(tfParamRow);
		//執行對接查詢服務
		DataRow resultRow = smtPreTranService.queryCommStatements(p);
		//從 resultRow 中获取tbResultTable
		DataTable tbResultTable = resultRow.getObject("tb_result", DataTable.class);
		//獲取 tb_result_db
		DataTable tbResultDbTable = resultRow.getObject("tb_result_db", DataTable.class);
		//拿到過濾后的tbResultRowList
		List<DataRowImpl> tbResultRowList = tbResultTable.stream()
				.filter(x -> StringUtils.equals(x.getString("dev_code"), devCode))
				.collect(Collectors.toList());
		//拿到過濾后的tbResultDbList
		List<DataRowImpl> tbResultDbRowList = tbResultDbTable.stream()
				.filter(x -> StringUtils.equals(x.getString("dev_code"), devCode))
				.collect(Collectors.toList());
		//清空原來的tbResultTable/tbResultDbTable並塞入重新過濾后的rowList
		tbResultTable.clear();
		// The same table object is refilled, so holders of it see only this device's rows.
		tbResultTable.addRows(tbResultRowList);
		// tb_result_db is narrowed the same way.
		tbResultDbTable.clear();
		tbResultDbTable.addRows(tbResultDbRowList);
		//放入到resultRow中
		resultRow.setObject("tb_result", tbResultTable);
		// Puts the narrowed tables back under their keys.
		resultRow.setObject("tb_result_db", tbResultDbTable);
		// Returns the service's result row.
		return resultRow;
	}

	/**
	 * 根据上下投数量计算关键物料的用量
	 * @param topQtys 上投产品数量
	 * @param botQtys 下投产品数量
	 * @param dsTqtysRow 排单数量DataRow
	 * @param bsMoRow BS_MO 排单DataRow
	 * @return
	 */
	private DataTable summaryMtrlDosageWithTopAndBot(BigDecimal topQtys, BigDecimal botQtys, int bsp001Val, DataRow dsTqtysRow, DataRow bsMoRow) {
		// Rows appended per material (or merged group) with need and stock.
		DataTable mtrlSummaryTable = new DataTable();
		String orgCode = bsMoRow.getString("org_code");
		String moCode = bsMoRow.getString("mo_code");
		String phaseCode = bsMoRow.getString("phase_code");
		// Plan quantity for the split ratios.
		BigDecimal pQty = dsTqtysRow.getNumeric("p_qty");
		// Missing side totals count as zero.
		topQtys = null == topQtys ? BigDecimal.ZERO : topQtys;
		botQtys = null == botQtys ? BigDecimal.ZERO : botQtys;

		// 当前的拆分比例，不可能大于1
		BigDecimal crt = NumberUtils.divide(topQtys, pQty);
		// Ratio capped at 1. Example: plan 1000, top 600 gives 0.6; bottom 1200 gives 1.
		crt = NumberUtils.greater(crt, BigDecimal.ONE) ? BigDecimal.ONE : crt;
		// Bottom ratio, same cap.
		BigDecimal crb = NumberUtils.divide(botQtys, pQty);
		crb = NumberUtils.greater(crb, BigDecimal.ONE) ? BigDecimal.ONE : crb;

		// bsp001 0 summarises per material code; anything else per merged main-code group.
		if (bsp001Val == 0) {
			// 按物料编码汇总
			DataTable mpqtysTable = getMtrlMpQtysGroupByMtrlCode(orgCode, moCode);
			// Order material needs per material and main code.
			DataTable bsMnMtrlNnQtysTable = getBsMnMtrlNnQtysGroupMtrlCode(orgCode, moCode);
			// Location dosages summed per material.
			DataTable mtrllocDosagesTable = getMtrllocDosagesGroupByMtrlCode(orgCode, moCode);
			// Stock summed per material code.
			DataTable newMpqtysTable = sumMpqtysGroupByMtrlCode(mpqtysTable);
			DataTable newBsMnMtrlNnQtysTable = sumNnqtysGroupByMtrlCode(bsMnMtrlNnQtysTable);
			// One summary row per material code.
			for (DataRow bsMnMtrlMnQtysRow : newBsMnMtrlNnQtysTable.getRows()) {
				String mtrlCode = bsMnMtrlMnQtysRow.getString("mtrl_code");
				int mtrlSpcl = bsMnMtrlMnQtysRow.getInt("mtrl_spcl");
				String isMain = bsMnMtrlMnQtysRow.getString("is_main");
				String mainCode = bsMnMtrlMnQtysRow.getString("main_code");
				// Summed need of this material.
				BigDecimal nnQtys = bsMnMtrlMnQtysRow.getNumeric("nn_qtys");
				BigDecimal mpQtys = null;
				BigDecimal tns = null;
				// 过滤当前物料的库存数据
				mpQtys = newMpqtysTable.stream()
						.filter(x -> StringUtils.equals(x.getString("mtrl_code"), mtrlCode))
						.findFirst()
						.orElse((DataRowImpl) getEmptyMpQtysRow(mtrlCode))
						.getNumeric("mpqtys");

				// mtrl_spcl 为4时按较大的拆分比例计算
				if (mtrlSpcl == 4) {
					// mtrl_spcl 4 scales need by the larger ratio, without rounding.
					BigDecimal maxCr = NumberUtils.greater(crt, crb) ? crt : crb;
					// Example: need 500 with ratios 0.6 and 1 gives 500.
					tns = NumberUtils.multiply(nnQtys, maxCr);
				} else {
					// Zero dosages when the material has no location.
					DataRow mtrllocDosagesRow = mtrllocDosagesTable.stream()
							.filter(m -> StringUtils.equals(m.getString("mtrl_code"), mtrlCode))
							.findFirst()
							.orElse((DataRowImpl) getEmptyMtrllocDosagesRow(mtrlCode));
					BigDecimal topDosages = mtrllocDosagesRow.getNumeric("top_dosages");
					BigDecimal botDosages = mtrllocDosagesRow.getNumeric("bot_dosages");
					BigDecimal dosages = mtrllocDosagesRow.getNumeric("dosages");
					// Zero summed dosage becomes 1 so the division below has a divisor.
					dosages = NumberUtils.equal(dosages, BigDecimal.ZERO) ? BigDecimal.ONE : dosages;
					// 上投的需求数量
					BigDecimal tnst = NumberUtils.multiply(nnQtys, crt);
					// Top need = need × top ratio × top dosage / dosages.
					tnst = NumberUtils.multiply(tnst, topDosages);
					// Example: 2000 × 0.6 × 1 / 2 = 600.
					tnst = NumberUtils.divide(tnst, dosages);
					// 下投的需求数量
					BigDecimal tnsb = NumberUtils.multiply(nnQtys, crb);
					tnsb = NumberUtils.multiply(tnsb, botDosages);
					tnsb = NumberUtils.divide(tnsb, dosages);
					// Plus bottom 2000 × 1 × 1 / 2 = 1000 gives 1600, rounded up next.
					tns = NumberUtils.add(tnst, tnsb);
					// 向上取整
					tns = tns.setScale(0, RoundingMode.UP);
				}

				// Stock and need become one summary row with lack_qty.
				DataRow t = createSummaryMtrlRow(mtrlCode, mainCode, isMain, mtrlSpcl, tns, mpQtys);
				mtrlSummaryTable.add((DataRowImpl) t);
			}
		} else {
			// 按合并后的主代码汇总
			DataTable mpqtyTable = getMtrlMpQty(orgCode, moCode);
			// Raw needs, dosages and stock per main code.
			DataTable bsMnMtrlNnQtyTable = getBsMnMtrlNnQty(orgCode, moCode);
			// Location dosages per row.
			DataTable mtrllocDosageTable = getMtrllocDosage(orgCode, moCode);
			// Merges main codes that share any material and sums their need.
			DataTable mainCodesNnQtysTable = mergerMainCode(new ArrayList<>(bsMnMtrlNnQtyTable.getRows()));

			// 迭代所有的物料
			for (DataRow row : mainCodesNnQtysTable.getRows()) {
				// Summed need of the merged group.
				BigDecimal nnQtys = row.getNumeric("nn_qtys");
				int mtrlSpcl = row.getInt("mtrl_spcl");
				// Comma list of the group's main codes.
				String mainCodes = row.getString("main_codes");
				// Split back into single main codes to collect dosages and stock.
				String[] mainCodeArr = StringUtils.split(mainCodes, ",");
				List<BigDecimal> topDosagesList = new ArrayList<>();
				List<BigDecimal> botDosagesList = new ArrayList<>();
				List<BigDecimal> dosagesList = new ArrayList<>();
				List<BigDecimal> mpqtysList = new ArrayList<>();
				// Each main code adds one value to each of the four lists.
				for (String mainCode : mainCodeArr) {
					// 当前的物料的上投用量
					BigDecimal currentMainCodeTopDosage = BigDecimal.ZERO;
					// Top dosages of this main code's locations, nulls counted as zero.
					if (mtrllocDosageTable.isNotEmpty()) {
						List<DataRow> tmpList = mtrllocDosageTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
								.collect(Collectors.toList());
						if (!CollectionUtils.isEmpty(tmpList)) {
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> {
										return null == x.getNumeric("top_dosage") ? BigDecimal.ZERO : x.getNumeric("top_dosage");
									})
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeTopDosage = optional.get();
							}
						}
					}
					// Zero when the main code has no location.
					topDosagesList.add(currentMainCodeTopDosage);

					// 当前物料的下投用量
					BigDecimal currentMainCodeBotDosage = BigDecimal.ZERO;
					if (mtrllocDosageTable.isNotEmpty()) {
						List<DataRow> tmpList = mtrllocDosageTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
								.collect(Collectors.toList());
						if (!CollectionUtils.isEmpty(tmpList)) {
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> {
										return null == x.getNumeric("bot_dosage") ? BigDecimal.ZERO : x.getNumeric("bot_dosage");
									})
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeBotDosage = optional.get();
							}
						}
					}
					// Bottom dosage total of this main code.
					botDosagesList.add(currentMainCodeBotDosage);

					// 当前物料的总投用量
					BigDecimal currentMainCodeDosage = BigDecimal.ZERO;
					if (mtrllocDosageTable.isNotEmpty()) {
						List<DataRow> tmpList = mtrllocDosageTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
								.collect(Collectors.toList());
						if (!CollectionUtils.isEmpty(tmpList)) {
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> {
										return null == x.getNumeric("dosage") ? BigDecimal.ZERO : x.getNumeric("dosage");
									})
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeDosage = optional.get();
							}
						}
					}
					// Total dosage of this main code.
					dosagesList.add(currentMainCodeDosage);

					// 当前批次物料池中物料的库存
					BigDecimal currentMainCodeMpQty = BigDecimal.ZERO;
					if (mpqtyTable.isNotEmpty()) {
						List<DataRow> tmpList = mpqtyTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
								.collect(Collectors.toList());
						if (!CollectionUtils.isEmpty(tmpList)) {
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> {
										return null == x.getNumeric("mpqty") ? BigDecimal.ZERO : x.getNumeric("mpqty");
									})
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeMpQty = optional.get();
							}
						}
					}
					// Stock of this main code in the order's reels.
					mpqtysList.add(currentMainCodeMpQty);
				}

				// 当前合并物料的上投用量
				BigDecimal topDosages = (topDosagesList.stream()
						.reduce((x, y) -> NumberUtils.add(x, y)).get());
				// 当前合并物料的下投用量
				BigDecimal botDosages = (botDosagesList.stream()
						.reduce((x, y) -> NumberUtils.add(x, y)).get());
				// 当前合并物料的总投用量
				BigDecimal dosages = (dosagesList.stream()
						.reduce((x, y) -> NumberUtils.add(x, y)).get());
				// Group stock is the sum over its main codes.
				BigDecimal mpQtys = (mpqtysList.stream()
						.reduce((x, y) -> NumberUtils.add(x, y)).get());
				BigDecimal tns = null;
				// mtrl_spcl 4 again uses the larger ratio.
				if (mtrlSpcl == 4) {
					BigDecimal maxCr = NumberUtils.greater(crt, crb) ? crt : crb;
					// Need × larger ratio.
					tns = NumberUtils.multiply(nnQtys, maxCr);
				} else {
					// 当前物料的需求数量
					BigDecimal tnst = NumberUtils.multiply(nnQtys, crt);
					// Same top and bottom split as the material branch, with the group's dosages.
					tnst = NumberUtils.multiply(tnst, topDosages);
					tnst = NumberUtils.divide(tnst, dosages);
					BigDecimal tnsb = NumberUtils.multiply(nnQtys, crb);
					tnsb = NumberUtils.multiply(tnsb, botDosages);
					tnsb = NumberUtils.divide(tnsb, dosages);
					// Top and bottom parts added.
					tns = NumberUtils.add(tnst, tnsb);
				}
				// Rounded up to an integer in both cases.
				tns = tns.setScale(0, RoundingMode.UP);
				// Group rows have a null material code, main_code as the comma list and is_main
				// 'y'.
				DataRow t = createSummaryMtrlRow(null, mainCodes, "y", mtrlSpcl, tns, mpQtys);
				mtrlSummaryTable.add((DataRowImpl) t);
			}
		}
		return mtrlSummaryTable;
	}

	/**
	 * 按整体投产数量计算关键物料的用量
	 * @param tQtys 投产数量
	 * @param dsTqtysRow 排单数量DataRow
	 * @param bsMoRow BS_MO DataRow
	 * @return
	 */
	private DataTable summaryMtrlDosageWithWhole(BigDecimal tQtys, int bsp001Val, DataRow dsTqtysRow, DataRow bsMoRow) {
		// One row per material or merged group.
		DataTable mtrlSummaryTable = new DataTable();
		String orgCode = bsMoRow.getString("org_code");
		String moCode = bsMoRow.getString("mo_code");
		String phaseCode = bsMoRow.getString("phase_code");
		// Plan quantity from the accumulated row.
		BigDecimal pQty = dsTqtysRow.getNumeric("p_qty");
		// Share of plan covered. Example: 800 of 1000 gives 0.8.
		BigDecimal cr = NumberUtils.divide(tQtys, pQty);
		// True only when the ratio reaches 1 and bsp001 is 0.
		boolean appointMtrl = false;
		// A ratio of 1 or more is capped at 1.
		if (NumberUtils.greaterEqual(cr, BigDecimal.ONE)) {
			cr = BigDecimal.ONE;
			// bs_p001 = 0 并且拆分比例不小于1 则 appointMtrl = y
			if (bsp001Val == 0) {
				// Per-material summary only in this case; otherwise merged groups are used.
				appointMtrl = true;
			}
		}
		// appointMtrl = y 根据mtrl_code分组汇总用量，并且查询物料池该code的库存
		if (appointMtrl) {
			// Stock per material and main code.
			DataTable mpqtysTable = getMtrlMpQtysGroupByMtrlCode(orgCode, moCode);
			DataTable newMpqtysTable = sumMpqtysGroupByMtrlCode(mpqtysTable);
			DataTable bsMnMtrlNnQtysTable = getBsMnMtrlNnQtysGroupMtrlCode(orgCode, moCode);
			DataTable newBsMnMtrlNnQtysTable = sumNnqtysGroupByMtrlCode(bsMnMtrlNnQtysTable);

			// Need × ratio per material.
			for (DataRow bsMnMtrlMnQtysRow : newBsMnMtrlNnQtysTable.getRows()) {
				String mtrlCode = bsMnMtrlMnQtysRow.getString("mtrl_code");
				String isMain = bsMnMtrlMnQtysRow.getString("is_main");
				String mainCode = bsMnMtrlMnQtysRow.getString("main_code");
				int mtrlSpcl = bsMnMtrlMnQtysRow.getInt("mtrl_spcl");
				BigDecimal nnQtys = bsMnMtrlMnQtysRow.getNumeric("nn_qtys");
				// Example: need 2000 × 0.8 gives 1600.
				BigDecimal tns = NumberUtils.multiply(nnQtys, cr);
				// Rounded up to an integer.
				tns = tns.setScale(0, RoundingMode.UP);
				// Stock defaults to zero for materials without reels.
				BigDecimal mpqtys = newMpqtysTable.stream()
						.filter(x -> StringUtils.equals(x.getString("mtrl_code"), mtrlCode))
						.findFirst()
						.orElse((DataRowImpl) getEmptyMpQtysRow(mtrlCode))
						.getNumeric("mpqtys");
				// Summary row with the computed lack.
				DataRow r = createSummaryMtrlRow(mtrlCode, mainCode, isMain, mtrlSpcl, tns, mpqtys);
				mtrlSummaryTable.add((DataRowImpl) r);
			}
		} else {
			// 按合并后的主代码汇总
			DataTable mpqtyTable = getMtrlMpQty(orgCode, moCode);
			// Raw need and stock per main code.
			DataTable bsMnMtrlNnQtyTable = getBsMnMtrlNnQty(orgCode, moCode);
			DataTable mtrllocDosageTable = getMtrllocDosage(orgCode, moCode);
			// Groups main codes that share materials.
			DataTable mainCodesNnQtysTable = mergerMainCode(new ArrayList<>(bsMnMtrlNnQtyTable.getRows()));

			// One row per group, need scaled by the same ratio.
			for (DataRow row : mainCodesNnQtysTable.getRows()) {
				List<BigDecimal> mpqtysList = new ArrayList<>();
				BigDecimal nnQtys = row.getNumeric("nn_qtys");
				int mtrlSpcl = row.getInt("mtrl_spcl");
				String mainCodes = row.getString("main_codes");
				// Each main code's stock is looked up separately.
				String[] mainCodeArr = StringUtils.split(mainCodes, ",");
				for (String mainCode : mainCodeArr) {
					// 当前批次物料池中物料的库存
					BigDecimal currentMainCodeMpQty = BigDecimal.ZERO;
					// Empty stock tables leave the value at zero.
					if (mpqtyTable.isNotEmpty()) {
						List<DataRow> tmpList = mpqtyTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
								.collect(Collectors.toList());
						if (!CollectionUtils.isEmpty(tmpList)) {
							Optional<BigDecimal> reduce = tmpList.stream()
									.map(x -> {
										return null == x.getNumeric("mpqty") ? BigDecimal.ZERO : x.getNumeric("mpqty");
									})
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (reduce.isPresent()) {
								currentMainCodeMpQty = reduce.get();
							}
						}
					}
					mpqtysList.add(currentMainCodeMpQty);
				}

				// 当前合并物料的库存
				BigDecimal mpQtys = (mpqtysList.stream()
						.reduce((x, y) -> NumberUtils.add(x, y)).get());
				// Need × ratio for the group.
				BigDecimal tns = NumberUtils.multiply(nnQtys, cr);
				// Rounded up.
				tns = tns.setScale(0, RoundingMode.UP);
				// Null material code, main_code set to the comma list.
				DataRow r = createSummaryMtrlRow(null, mainCodes, "y", mtrlSpcl, tns, mpQtys);
				mtrlSummaryTable.add((DataRowImpl) r);
			}
		}
		return mtrlSummaryTable;
	}

	/**
	 * 根据物编汇总用量
	 * @param bsMnMtrlNnQtysTable
	 * @return
	 */
	private DataTable sumNnqtysGroupByMtrlCode(DataTable bsMnMtrlNnQtysTable) {
		// Groups need rows by material code.
		Map<String, List<DataRowImpl>> tmpGroupListMap = bsMnMtrlNnQtysTable.stream()
				.collect(Collectors.groupingBy(x -> x.getString("mtrl_code"), Collectors.toList()));
		// New table of one row per material.
		DataTable newBsMnMtrlNnQtysTable = new DataTable();
		for (Map.Entry<String, List<DataRowImpl>> entry : tmpGroupListMap.entrySet()) {
			List<DataRowImpl> tmpList = entry.getValue();
			// Empty main codes join as empty strings between commas.
			String mainCodesStr = tmpList.stream().map(x -> x.existsAndNotEmpty("main_code") ? x.getString
					("main_code") : "")
					.collect(Collectors.joining(","));
			// The first row provides the non-summed fields.
			DataRow tmpRow = tmpList.get(0);
			// 汇总当前物料的用量
			DataRow groupByMtrlRow = DataRowImpl.create();
			// Copies the first row into a new row.
			groupByMtrlRow.addAll(tmpRow);
			// Example: rows of main M1 (100) and M2 (50) for one material give nn_qtys 150 and
			// main_code "M1,M2".
			BigDecimal currentGroupNnQtys = tmpList.stream()
					.map(x -> x.existsAndNotEmpty("nn_qtys") ? x.getNumeric("nn_qtys") : BigDecimal.ZERO)
					.reduce((x, y) -> NumberUtils.add(x, y)).get();
			// Summed need replaces the first row's value.
			groupByMtrlRow.setObject("nn_qtys", currentGroupNnQtys);
			// Main codes joined by commas.
			groupByMtrlRow.setObject("main_code", mainCodesStr);
			newBsMnMtrlNnQtysTable.add((DataRowImpl) groupByMtrlRow);
		}
		return newBsMnMtrlNnQtysTable;
	}

	/**
	 * 根据物料编码汇总库存
	 * @param mpqtysTable
	 * @return
	 */
	private DataTable sumMpqtysGroupByMtrlCode(DataTable mpqtysTable) {
		// Groups stock rows by material code.
		Map<String, List<DataRowImpl>> mtrlCodeGroupMpqtysListMap = mpqtysTable.stream()
				.collect(Collectors.groupingBy(x -> x.getString("mtrl_code"), Collectors.toList()));
		DataTable newMpqtysTable = new DataTable();
		for (Map.Entry<String, List<DataRowImpl>> entry : mtrlCodeGroupMpqtysListMap.entrySet()) {
			List<DataRowImpl> tmpList = entry.getValue();
			// Main codes joined with commas, empty ones as empty strings.
			String mainCodesStr = tmpList.stream()
					.map(x -> x.existsAndNotEmpty("main_code") ? x.getString("main_code") : "")
					.collect(Collectors.joining(","));
			// The first row of each group carries the totals.
			DataRow tmpRow = tmpList.get(0);
			// 汇总当前物料的库存
			DataRow groupByMtrlRow = DataRowImpl.create();
			// A new row is filled from the first row.
			groupByMtrlRow.addAll(tmpRow);
			// Stock summed over the group.
			BigDecimal currentGroupMpqtys = tmpList.stream()
					.map(x -> x.existsAndNotEmpty("mpqtys") ? x.getNumeric("mpqtys") : BigDecimal.ZERO)
					.reduce((x, y) -> NumberUtils.add(x, y)).get();
			// The totals are written into the group's first row itself, which is the row added to
			// the result, so the source table row changes too.
			tmpRow.setObject("mpqtys", currentGroupMpqtys);
			tmpRow.setObject("main_code", mainCodesStr);;
			// Adds that first row.
			newMpqtysTable.add((DataRowImpl) tmpRow);
		}
		return newMpqtysTable;
	}

	/**
	 * 从物料池获取物料库存
	 * @param orgCode
	 * @param moCode
	 * @return
	 */
	private DataTable getMtrlMpQty(String orgCode, String moCode) {
		// Stock per reel = lpn_init_qty − bk_qty, for mtrl_spcl 1 and 4 within the window.
		String sql = "select a.mtrl_code , \n" +
				" a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl, \n" +
				" (a.lpn_init_qty -a.bk_qty) mpqty \n" +
				" from bs_mn_lpn a \n" +
				" inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
				" where a.org_code =:org_code \n" +
				" and a.mn_code =:mo_code \n" +
				" and b.mtrl_spcl in (1,4) \n" +
				" and a.mn_out_date between :mn_out_date1 and :mn_out_date2";
		// The same two keys plus the window bounds.
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		// 180 days back to one day forward, via CoreUtils.
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		// Returns one row per reel.
		return masterDaoHelper.select(sql, p);
	}

    // query all mtrl's mpqtys.
    private DataTable getMtrlMpQtysGroupByMtrlCode(String orgCode, String moCode) {
        // Same stock as getMtrlMpQty, summed per material, main code and main flag.
        String sql = "select a.mtrl_code , \n a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl, \n sum(a.lpn_init_qty - a.bk_qty) mpqtys  \n from bs_mn_lpn a \n inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n where a.org_code =:org_code \n and a.mn_code =:mo_code \n and b.mtrl_spcl in (1,4) \n and a.mn_out_date between :mn_out_date1 and :mn_out_date2 " +
                "group by a.org_code ,a.mtrl_code,a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl \n";
        // Window bound like the other reel queries.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // if do not have the mtrlData, create a empty data row
    private DataRow getEmptyMpQtysRow(String mtrlCode) {
        DataRow r = DataRowImpl.create();
        r.setObject("mtrl_code", mtrlCode);
        r.setObject("mpqtys", BigDecimal.ZERO);
        return r;
    }

    // query mtrlloc's dosage in specifications.
    private DataTable getMtrllocDosage(String orgCode, String moCode) {
        // Raw location dosages of the order within the creation window.
        String sql = "select a.mtrl_code, a.main_code, a.is_main, \n a.top_dosage , \n a.bot_dosage , \n a.dosage \n from bs_mo_mtrlloc a \n where a.org_code=:org_code \n and a.mo_code=:mo_code \n and a.created_date between :created_date1 and :created_date2";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // query mtrlloc's dosage in specifications. as a group
    private DataTable getMtrllocDosagesGroupByMtrlCode(String orgCode, String moCode) {
        // Dosages summed per material.
        String sql = "select a.mtrl_code, \n sum(a.top_dosage) top_dosages, \n sum(a.bot_dosage) bot_dosages, \n sum(a.dosage) dosages \n from bs_mo_mtrlloc a \n where a.org_code=:org_code \n and a.mo_code=:mo_code \n and a.created_date between :created_date1 and :created_date2 \n group by a.org_code,a.mtrl_code";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // if do not have the mtrlloc data, create a empty dataRow.
    private DataRow getEmptyMtrllocDosagesRow(String mtrlCode) {
        // Zero dosages; the caller replaces the zero divisor with 1.
        DataRow r = DataRowImpl.create();
        r.setObject("mtrl_code", mtrlCode);
        r.setObject("top_dosages", BigDecimal.ZERO);
        r.setObject("bot_dosages", BigDecimal.ZERO);
        r.setObject("dosages", BigDecimal.ZERO);
        return r;
    }

    // query bsMnMtrlRow nn_qty with mn_src_type 2;
    private DataTable getBsMnMtrlNnQty(String orgCode, String moCode) {
        // Order material needs from source type 2 for mtrl_spcl 1 and 4.
        String sql = "select a.mtrl_code,a.main_code ,a.is_main,b.mtrl_spcl, a.nn_qty \n from bs_mn_mtrl a \n inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n where a.org_code =:org_code \n and a.mn_code =:mo_code \n and a.mn_src_type =2 \n and b.mtrl_spcl in (1,4) \n and a.created_date between :created_date1 and :created_date2 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // query bsMnMtrlRow nn_qty with mn_src_type 2 as a group;
    private DataTable getBsMnMtrlNnQtysGroupMtrlCode(String orgCode, String moCode) {
        // Same needs, summed per material, main code, main flag and spcl.
        String sql = "select a.mtrl_code,a.main_code ,a.is_main,b.mtrl_spcl  ,sum(a.nn_qty)nn_qtys \n from bs_mn_mtrl a \n inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n where a.org_code =:org_code \n and a.mn_code =:mo_code \n and a.mn_src_type =2 \n and b.mtrl_spcl in (1,4) \n and a.created_date between :created_date1 and :created_date2 \n group by a.mtrl_code,a.main_code ,a.is_main ,b.mtrl_spcl ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // create a new dataRow with "mtrl_code","mtrl_spcl","is_main","main_code","tns","mpqtys" & "lack_qty".
    private DataRow createSummaryMtrlRow(String mtrlCode, String mainCode, String isMain, int mtrlSpcl, BigDecimal tns,
                                         BigDecimal mpqtys) {
        // Summary row with material, main, spcl, need and stock.
        DataRow t = DataRowImpl.create();
        t.setObject("mtrl_code", mtrlCode);
        t.setObject("mtrl_spcl", mtrlSpcl);
        t.setObject("is_main", isMain);
        t.setObject("main_code", mainCode);
        t.setObject("tns", tns);
        t.setObject("mpqtys", mpqtys);
        // lack_qty is the absolute difference, so surplus also gives a positive value. Example:
        // stock 800 vs need 1000 gives 200, and 1200 vs 1000 also gives 200.
        t.setObject("lack_qty", NumberUtils.subtract(mpqtys, tns).abs());
        return t;
    }

    // 检查所投料数量上下限
    public void checkQtyUpperAndLowerLimit(DataRow params) {
        // All six keys are required, including atype, which selects the message set.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code",
                "tf_mo_stat", "atype", "p_qty", "qtys"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        int tfMoStat = params.getInt("tf_mo_stat");
        int atype = params.getInt("atype");
        BigDecimal pQty = params.getNumeric("p_qty");
        BigDecimal qtys = params.getNumeric("qtys");
        DataRow p = DataRowImpl.create();
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // The order row supplies the phase for the limit parameters.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        String phaseCode = bsMoRow.getString("phase_code");
        // Lower limits apply only on transfer-in; upper limits apply to every status.
        if (tfMoStat == 1) {
            // mesp0094 defaults to 0, which skips every lower-limit check.
            int mesp0094 = getMesp0094(orgCode, phaseCode);
            // 校验投料数量必须等于计划数量
            if ((mesp0094 == 1) && (NumberUtils.notEqual(pQty, qtys))) {
                // Value 1 requires the quantity to equal the plan; atype 1, 2 or other picks the
                // top, bottom or whole message.
                String errCode = null;
                if (atype == 1) {
                    errCode = "smt.msg.0734";
                } else if (atype == 2) {
                    errCode = "smt.msg.0735";
                } else {
                    errCode = "smt.msg.0733";
                }
                // The message receives the entered and plan quantities.
                String msg = messageHelper.getAsFormat(errCode, qtys, pQty);
                throw new BusinessException(msg);
            }
            // 校验下限，投料上限无限制
            if (mesp0094 == 2) {
                // Value 2: quantity must be at least plan − mesp0095.
                BigDecimal mesp0095Val = getMesp0095(orgCode, phaseCode);
                // Example: plan 1000 and mesp0095 20 gives 980.
                BigDecimal tmp = NumberUtils.subtract(pQty, mesp0095Val);
                // Below the bound raises the lower-limit message.
                if (NumberUtils.less(qtys, tmp)) {
                    String errCode = null;
                    if (atype == 1) {
                        errCode = "smt.msg.0736";
                    } else if (atype == 2) {
                        errCode = "smt.msg.0737";
                    } else {
                        errCode = "smt.msg.0738";
                    }
                    String msg = messageHelper.getAsFormat(errCode, qtys, tmp);
                    throw new BusinessException(msg);
                }
            }
            // 校验下限(按百分比)，投料上限无限制
            if (mesp0094 == 3) {
                // Value 3: bound = plan × (1 − mesp0096/100).
                BigDecimal mesp0096Val = getMesp0096(orgCode, phaseCode);
                // Percentage turned into a fraction.
                BigDecimal tmp = NumberUtils.divide(mesp0096Val, 100);
                // Example: mesp0096 5 gives 0.95.
                tmp = NumberUtils.subtract(BigDecimal.ONE, tmp);
                // 1000 × 0.95 gives 950.
                tmp = NumberUtils.multiply(pQty, tmp);
                if (NumberUtils.less(qtys, tmp)) {
                    String errCode = null;
                    if (atype == 1) {
                        errCode = "smt.msg.0736";
                    } else if (atype == 2) {
                        errCode = "smt.msg.0737";
                    } else {
                        errCode = "smt.msg.0738";
                    }
                    String msg = messageHelper.getAsFormat(errCode, qtys, tmp);
                    throw new BusinessException(msg);
                }
            }
            // 取校验下限校验下限(固定值)和校验下限(百分比)的小值来控制下限
            if (mesp0094 == 4) {
                // Value 4 takes the smaller of the fixed and percentage bounds.
                BigDecimal mesp0095Val = getMesp0095(orgCode, phaseCode);
                BigDecimal tmp = NumberUtils.subtract(pQty, mesp0095Val);
                BigDecimal mesp0096Val = getMesp0096(orgCode, phaseCode);
                BigDecimal tmp2 = NumberUtils.divide(mesp0096Val, 100);
                tmp2 = NumberUtils.subtract(BigDecimal.ONE, tmp2);
                tmp2 = NumberUtils.multiply(pQty, tmp2);
                // Example: 980 and 950 give 950.
                BigDecimal min = NumberUtils.less(tmp, tmp2) ? tmp : tmp2;
                // The quantity may go down to the looser bound.
                if (NumberUtils.less(qtys, min)) {
                    String errCode = null;
                    if (atype == 1) {
                        errCode = "smt.msg.0736";
                    } else if (atype == 2) {
                        errCode = "smt.msg.0737";
                    } else {
                        errCode = "smt.msg.0738";
                    }
                    String msg = messageHelper.getAsFormat(errCode, qtys, min);
                    throw new BusinessException(msg);
                }
            }
        }
        // 投料上限控制
        int mesp0097Val = getMesp0097(orgCode, phaseCode);
        // 校验投料数量必须等于计划数量
        if ((mesp0097Val == 1) && (NumberUtils.notEqual(qtys, pQty))) {
            // mesp0097 defaults to 1, so without a setting the quantity must equal the plan.
            String errCode = null;
            if (atype == 1) {
                errCode = "smt.msg.0734";
            } else if (atype == 2) {
                errCode = "smt.msg.0735";
            } else {
                errCode = "smt.msg.0733";
            }
            // The same equality messages as the lower check.
            String msg = messageHelper.getAsFormat(errCode, qtys, pQty);
            throw new BusinessException(msg);
        }
        // 校验上限，下限无限制
        if (mesp0097Val == 2) {
            // Value 2: upper bound = plan + mesp0098.
            BigDecimal mesp0098Val = getMesp0098(orgCode, phaseCode);
            // Example: 1000 + 20 gives 1020.
            BigDecimal tmp = NumberUtils.add(pQty, mesp0098Val);
            if (NumberUtils.greater(qtys, tmp)) {
                String errCode = null;
                if (atype == 1) {
                    errCode = "smt.msg.0740";
                } else if (atype == 2) {
                    errCode = "smt.msg.0741";
                } else {
                    errCode = "smt.msg.0739";
                }
                String msg = messageHelper.getAsFormat(errCode, qtys, tmp);
                throw new BusinessException(msg);
            }
        }
        // 校验上限(按百分比)，下限无限制
        if (mesp0097Val == 3) {
            // Value 3: bound = plan × (1 + mesp0099/100).
            BigDecimal mesp0099Val = getMesp0099(orgCode, phaseCode);
            // Example: 5 gives 1.05 and then 1050.
            BigDecimal tmp = NumberUtils.divide(mesp0099Val, 100);
            tmp = NumberUtils.add(BigDecimal.ONE, tmp);
            tmp = NumberUtils.multiply(pQty, tmp);
            if (NumberUtils.greater(qtys, tmp)) {
                String errCode = null;
                if (atype == 1) {
                    errCode = "smt.msg.0740";
                } else if (atype == 2) {
                    errCode = "smt.msg.0741";
                } else {
                    errCode = "smt.msg.0739";
                }
                String msg = messageHelper.getAsFormat(errCode, qtys, tmp);
                throw new BusinessException(msg);
            }
        }
        // 校验上限(固定值)和校验上限(百分比)'取其大值'来控制上限
        if (mesp0097Val == 4) {
            // Value 4 takes the larger of the fixed and percentage bounds.
            BigDecimal mesp0098Val = getMesp0098(orgCode, phaseCode);
            BigDecimal tmp = NumberUtils.add(pQty, mesp0098Val);
            BigDecimal mesp0099Val = getMesp0099(orgCode, phaseCode);
            BigDecimal tmp2 = NumberUtils.divide(mesp0099Val, 100);
            tmp2 = NumberUtils.add(BigDecimal.ONE, tmp2);
            tmp2 = NumberUtils.multiply(pQty, tmp2);
            // Example: 1020 and 1050 give 1050.
            BigDecimal max = NumberUtils.greater(tmp, tmp2) ? tmp : tmp2;
            if (NumberUtils.greater(qtys, max)) {
                String errCode = null;
                if (atype == 1) {
                    errCode = "smt.msg.0740";
                } else if (atype == 2) {
                    errCode = "smt.msg.0741";
                } else {
                    errCode = "smt.msg.0739";
                }
                String msg = messageHelper.getAsFormat(errCode, qtys, max);
                throw new BusinessException(msg);
            }
        }
    }

    // 根据ldInc获取mes工单追溯实绩，取wpet_inc最大的一条。
    private DataTable getMesMoWpEtByLdInc(String orgCode, long ldInc) {
        // Latest trace row for a load, by the highest wpet_inc within the window.
        String sql = "select * from mes_mo_wp_et \n where wpet_inc =( \n select max(wpet_inc) from mes_mo_wp_et \n where org_code =:org_code and ld_inc =:ld_inc \n and created_date between :date1 and :date2 \n ) ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("ld_inc", ldInc);
        p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // retrieve the moProgTable which tfCode is not null nor '-'.
    private DataTable getMoProg(String orgCode, String moCode) {
        // Progress rows stamped with a real transfer code.
        String sql = "select * from bs_mo_prog \n where org_code=:org_code \n and mo_code=:mo_code \n and tf_code is not null and tf_code <> '-' ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        DataTable table = masterDaoHelper.select(sql, p);
        return table;
    }

    // judge tQtyType is in Targets
    private boolean isTqtyInTarget(int tQtyType, int ... targetType) {
        // False when no targets are given.
        boolean result = false;
        // Guards a null or empty varargs array.
        if ((null != targetType) && (targetType.length > 0)) {
            // True when any target equals the type.
            result = Arrays.stream(targetType).anyMatch(t -> t == tQtyType);
        }
        return result;
    }

    /**
     * Requires the fields for each type; other type values require nothing.
     */
    private void checkParamsWithTqtyType(int tQtyType, DataRow params) {
        // Logs the type used.
        debug("tQtyType:[{}]", tQtyType);
        // Types 0 and 1 need total and scrap, 2 top and bottom, 3 also trace_one_is_top, 4 the two
        // parts.
        if (isTqtyInTarget(tQtyType, 0, 1)) {
            checkHelper.checkParams(params, new String[]{"this_t_qty", "this_scrap_qty"}, 5L);
        }
        if (isTqtyInTarget(tQtyType, 2)) {
            checkHelper.checkParams(params, new String[]{"this_top_t_qty", "this_bot_t_qty"}, 5L);
        }
        if (isTqtyInTarget(tQtyType, 3)) {
            checkHelper.checkParams(params, new String[]{"this_top_t_qty", "this_bot_t_qty", "trace_one_is_top"}, 5L);
        }
        if (isTqtyInTarget(tQtyType, 4)) {
            checkHelper.checkParams(params, new String[]{"this_oneqty", "this_twoqty"}, 5L);
        }
    }

    // judge tQtyType is a top/bottom type (2 or 3).
    private boolean tQtyTypeIsTopAndBot(int tQtyType) {
        // True only for 2 and 3.
        if (tQtyType != 2 && tQtyType != 3) {
            return false;
        }
        return true;
    }

    // when mesp0089 is on, the MO must have no unreceived picking records.
    private void tfMoStatMesp0089Control(DataRow bsMoRow) {
        // Order keys and phase from the bs_mo row.
        String orgCode = bsMoRow.getString("org_code");
        String moCode = bsMoRow.getString("mo_code");
        String phaseCode = bsMoRow.getString("phase_code");
        int rcvType = bsMoRow.getInt("rcv_type");
        // mesp0089 defaults to 1, so the control is on unless configured off.
        int mesp0089 = getMesp0089(orgCode, phaseCode);
        // Applies only to rcv_type 1 or 2.
        if ((mesp0089 == 1) && (rcvType == 1 || rcvType == 2)) {
            // <没有未接收的领料实绩>
            boolean b = hasUnIsRcvBsMnLpnRow(orgCode, moCode);
            // Any unreceived picking record raises mes.msg.0464.
            if (b) {
                String msg = messageHelper.getAsFormat("mes.msg.0464", moCode);
                throw new BusinessException(msg);
            }
        }
    }

    // 是否有未接收的领料实绩
    private boolean hasUnIsRcvBsMnLpnRow(String orgCode, String moCode) {
        // Picking records of source type 2, out status 1 and is_rcv 'n' within the window.
        String sql = "select mn_inc,is_rcv from \n bs_mn_lpn where org_code =:org_code \n and mn_code=:mo_code \n and mn_src_type =2 \n and lpn_out_stat=1 \n and is_rcv ='n' \n and mn_out_date between :mn_out_date1 and :mn_out_date2 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.hasData(sql, p);
    }

    // 按 mainCode 分组，物料有交集的组合并，汇总每组的 nn_qty。
    private DataTable mergerMainCode(List<DataRow> bsMnMtrlRowList) {
        // Rows grouped by main_code first.
        Map<String, List<DataRow>> mainCodeGroup = bsMnMtrlRowList.stream().collect(Collectors.groupingBy(x -> x.getString("main_code")));
        List<List<DataRow>> mergerList = new ArrayList<>();
        // HashMap order decides which group is met first.
        Iterator<Map.Entry<String, List<DataRow>>> iterator = mainCodeGroup.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DataRow>> entry = iterator.next();
            List<DataRow> mtrlCodeRowList = entry.getValue();
            // Materials of this main code.
            Set<String> currentMainCodeMtrlCodeSet = mtrlCodeRowList.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
            int matchIndex = -1;
            // Joins the first existing merged group that shares any material.
            for (int i = 0; i < mergerList.size(); i++) {
                List<DataRow> tmpList = mergerList.get(i);
                Set<String> currentMergerMtrlCodeSet= tmpList.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
                // retainAll leaves the shared materials in the copied set.
                currentMergerMtrlCodeSet.retainAll(currentMainCodeMtrlCodeSet);
                if (currentMergerMtrlCodeSet.size() > 0) {
                    matchIndex = i;
                    break;
                }
            }
            // Otherwise starts a new merged group. Example: M1{A}, M2{B}, then M3{A,B} joins M1's
            // group while M2 stays alone.
            if (matchIndex > -1) {
                mergerList.get(matchIndex).addAll(mtrlCodeRowList);
            } else {
                mergerList.add(mtrlCodeRowList);
            }
        }
        DataTable table = new DataTable();
        for (List<DataRow> tmpList : mergerList) {
            // Main codes of is_main 'y' rows joined with commas, one entry per row.
            String mainCodes = tmpList.stream().filter(x -> StringUtils.equals(x.getString("is_main"), "y")).map(x -> x.getString("main_code")).collect(Collectors.joining(","));
            // Need summed over every row of the group.
            BigDecimal nnQtys = tmpList.stream().map(x -> x.getNumeric("nn_qty")).reduce((x, y) -> NumberUtils.add(x, y)).get();
            // Spcl taken from the group's first row.
            int mtrlSpcl = tmpList.get(0).getInt("mtrl_spcl");
            DataRow p = DataRowImpl.create();
            p.setString("main_codes", mainCodes);
            p.setInt("mtrl_spcl", mtrlSpcl);
            p.setNumeric("nn_qtys", nnQtys);
            table.add((DataRowImpl) p);
        }
        return table;
    }

	/**
	 * Reads pcb_tag from bsService for the order.
	 */
	private int invokeBsGetPcbCanUseTag(String orgCode,String moCode) {
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("amo_code", moCode);
		// Parameters use the aorg_code and amo_code names.
		DataRow resultRow = bsService.bsGetPcbCanUseTag(p);
		int pcbTag = resultRow.getInt("pcb_tag");
		return pcbTag; 
	}

	/**
	 * Devices of the line whose model needs binding, with their bind type.
	 */
	private DataTable getMoPlDevFeedBindType(String orgCode, String plCode)
	{
		// Only models with is_need_bind 'y'.
		String sql  = "select a.dev_code,c.fed_bind_type  \n"
				+ " from bs_pl_dev a \n"
				+ " inner join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n"
				+ " inner join bs_dev_md_smt c on b.org_code=c.org_code and b.dmd_code =c.dmd_code \n"
				+ " where a.org_code =:org_code and a.pl_code =:pl_code and c.is_need_bind ='y' "
				;
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		
		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * Location rows of one device with aggregates used by the remainder formulas.
	 */
	private DataTable getMoMtrllocPosCode(String orgCode,String moCode,String devCode) {
		// Per main, wp, device and position: the main row's track, mixed flag and dosages. Per
		// main: summed dosages split by side, mixed and track. cn counts rows per main and
		// material.
		String sql = "select main_code,mtrl_code,dev_code,pos_code, \n"
				+ " max(case when is_main='y' then track_num else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) track_num, \n"
				+ " max(case when is_main='y' then is_mixed else null end) over(partition by main_code,wp_code,dev_code,pos_code) is_mixed, \n"
				+ " max(case when is_main='y' then dosage else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) dosage, \n"
				+ " max(case when is_main='y' then top_dosage else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) top_dosage, \n"
				+ " max(case when is_main='y' then bot_dosage else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) bot_dosage, \n"
				+ " sum(case when is_main='y' then dosage else 0 end)over (partition by main_code) dosages, \n"
				+ " sum(case when is_main='y' then top_dosage else 0 end) over(partition by main_code) top_dosages, \n"
				+ " sum(case when is_main='y' then bot_dosage else 0 end) over(partition by main_code) bot_dosages, \n"
				+ " sum(case when is_main='y' and is_mixed='y' then dosage  else 0 end) over(partition by main_code)mixed_dosages, \n"
				+ " sum(case when is_main='y' and track_num=1 then dosage else 0 end) over(partition by main_code) one_dosages, \n"
				+ " sum(case when is_main='y' and track_num=2 then dosage else 0 end) over(partition by main_code) two_dosages, \n"
				+ " count(1) over(partition by main_code,mtrl_code) cn \n"
				+ " from bs_mo_mtrlloc a \n"
				+ " where a.org_code =:org_code \n"
				+ " and a.mo_code =:mo_code \n"
				+ " and a.dev_code=:dev_code \n"
				+ " and exists (select 1 from bs_mtrl x where a.org_code =x.org_code and  a.mtrl_code =x.mtrl_code and x.mtrl_spcl in (1,4)) "
				;
			
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		
		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * Main order materials with their dosage and ABC level.
	 */
	private DataTable getMoMnMtrl(String orgCode, String moCode) {
		// Only is_main 'y' rows.
		String sql="select a.main_code ,a.dosage ,b.mtrl_lev  \n"
				+ " from bs_mn_mtrl a \n"
				+ " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
				+ " where a.org_code =:org_code and a.mn_code=:mo_code and a.is_main ='y' \n";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		
		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * Unstamped loads of one device, per slot and per main.
	 */
	private DataTable getMoMtrlLd(String orgCode, String moCode,String devCode) {
		// ld_qty uses used_qty when ld_stat is 3. is_online_check is the max per main of the
		// reels, so any 'y' wins over 'n'. Outer sums repeat per main. Example: slots of 3000 and
		// 2000 give ld_qtys 5000 on both rows.
		String sql="select main_code,dev_code,sub_code,pos_code,ld_qty,used_qty,loss_qty,is_online_check, \n"
				+ " sum(ld_qty) over (partition by main_code)ld_qtys, \n"
				+ " sum(used_qty) over (partition by main_code) used_qtys, \n"
				+ " sum(loss_qty) over (partition by main_code) loss_qtys \n"
				+ " from (select a.main_code,a.dev_code,a.sub_code,a.pos_code,sum(case when a.ld_stat=3 then a.used_qty else a.ld_qty end) ld_qty, \n"
				+ " sum(a.used_qty) used_qty, \n"
				+ " sum(loss_qty) loss_qty, \n"
				+ " b.is_online_check \n"
				+ " from mes_mo_mtrl_ld a \n"
				+ " left join (select main_code,max(is_online_check) as is_online_check from bs_mn_lpn where org_code =:org_code and mn_code =:mo_code \n"
				+ " and dev_code=:dev_code \n"
				+ " and ld_date between :ld_date1 and :ld_date2 \n"
				+ " group by main_code )b on a.main_code =b.main_code \n"
				+ " where a.org_code=:org_code and a.mo_code=:mo_code \n"
				+ " and dev_code=:dev_code \n"
				+ " and a.tf_code is null and ld_date between :ld_date1 and :ld_date2 \n"
				+ " group by a.main_code,a.dev_code,a.sub_code,a.pos_code,b.is_online_check) x ";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("ld_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(),180));
		p.setObject("ld_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(),1));
		
		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * Relation rows of the order.
	 */
	private DataTable getMoRel(String orgCode,String moCode) {
		// No window here.
		String sql = "select * from smt_mo_rel smr where org_code =:org_code and mo_code =:mo_code ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * Latest load per mn_inc with its ld_stat.
	 */
	private DataTable getMoLdLpn(String orgCode,String moCode) {
		// The subquery picks the max ld_inc per mn_inc.
		String sql="select ld_inc,ld_stat from mes_mo_mtrl_ld a \n"
				+ " inner join (select max(ld_inc) max_ld_inc from mes_mo_mtrl_ld where org_code=:org_code \n"
				+ " and mo_code=:mo_code group by mn_inc)b on a.ld_inc =b.max_ld_inc \n"
				+ " where org_code=:org_code and mo_code=:mo_code \n"
				;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		return this.masterDaoHelper.select(sql, p);		
	}

	/**
	 * Bound reels of the order within the window.
	 */
	private DataTable getMoBindBsMnLpn(String orgCode,String moCode) {
		// is_bind 'y' only.
		String sql="select org_code, pl_code ,mn_inc ,mn_code ,dev_code ,sub_code ,pos_code, wp_code ,\n"
				+ " mtrl_code ,main_code ,is_main ,lpn_mp_stat ,lpn_id ,lpn ,feeder_code ,is_bind ,bind_by ,bind_date ,\n"
				+ " unbind_by ,unbind_date  \n"
				+ " from bs_mn_lpn a \n"
				+ "where org_code=:org_code and mn_code=:mo_code \n"
				+ "and is_bind ='y' and mn_out_date between :mn_out_date1 and :mn_out_date2 "
				;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(),180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(),1));
		return this.masterDaoHelper.select(sql, p);		
	}

	/**
	 * Reels whose latest row on the device has status 3.
	 */
	private DataTable getMoUseUpLpnId(String orgCode,String moCode,String devCode) {
		// Max mn_inc per lpn_id gives the latest row.
		String sql="select a.mn_inc from bs_mn_lpn a \n"
				+ " inner join ( \n"
				+ "        select max(mn_inc) max_mn_inc \n"
				+ "                from bs_mn_lpn \n"
				+ "                where org_code=:org_code and mn_code=:mo_code and dev_code=:dev_code \n"
				+ "                group by lpn_id \n"
				+ "            ) b  on a.mn_inc=b.max_mn_inc \n"
				+ " where org_code=:org_code and mn_code=:mo_code and dev_code=:dev_code and a.lpn_mp_stat=3 ";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		return this.masterDaoHelper.select(sql, p);	
		
	}

	/**
	 * Non-status-3 reels of the device with their remain_qty.
	 */
	private DataTable getMoTbUseQty(String orgCode,String moCode,String devCode) {
		// Window on mn_out_date.
		String sql="select mn_inc ,lpn_id,lpn,remain_qty  \n"
				+ " from bs_mn_lpn \n"
				+ " where org_code =:org_code \n"
				+ " and mn_code =:mo_code \n"
				+ " and dev_code=:dev_code \n"
				+ " and lpn_mp_stat <>3 \n"
				+ " and mn_out_date between :mn_out_date1 and :mn_out_date2 \n";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code",devCode);
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(),180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(),1));
		return this.masterDaoHelper.select(sql, p);
		
	}

	/**
	 * 获取生产领料记录表数据
	 */
	private List<DataRow> getBsMnLpnBatch(String orgCode,List<Long> mnIncList)
	{
		// Results of every chunk are appended here.
		List<DataRow> resultList = new ArrayList<DataRow>();
	
		// IN list bound per chunk.
		String sql = "select * from bs_mn_lpn where org_code=:org_code and mn_inc in(:mn_inc_list) ";
		
		List<Long> tmpList = new ArrayList<Long>();
		
		int segIndex = 0;
		
		// Chunks of at most 500 ids. Example: 1200 ids run 500, 500 and 200.
		for(int i=0;i<mnIncList.size();i++)
		{
			tmpList.add(mnIncList.get(i));
			
			segIndex++;
			
			// Flushes at 500 or at the last element; an empty list runs no query.
			if(segIndex>=500 || i>=mnIncList.size()-1)
			{
				DataRow p = DataRowImpl.create();
				p.setString("org_code", orgCode);
				// The list object is bound and then cleared after the select.
				p.setObject("mn_inc_list", tmpList);
				DataTable tmpTable = this.masterDaoHelper.select(sql, p);
				
				if(tmpTable.isNotEmpty())
				{
					resultList.addAll(tmpTable.getRows());
				}
				
				// Starts the next chunk.
				tmpList.clear();
				segIndex = 0;
			}
		}
		
		return resultList;
	}

	/**
	 * 获取物料批次库存表数据
	 */
	private List<DataRow> getBsLpnStockBatch(String orgCode,List<String> lpnIdList)
	{
		// Same chunking for lpn_id lists.
		List<DataRow> resultList = new ArrayList<DataRow>();

		String sql = "select * from bs_lpn_stock where org_code=:org_code and lpn_id in(:lpn_id_list) ";

		List<String> tmpList = new ArrayList<String>();
		
		int segIndex = 0;
		
		for(int i=0;i<lpnIdList.size();i++)
		{
			tmpList.add(lpnIdList.get(i));
			
			segIndex++;
			
			// At most 500 ids per query.
			if(segIndex>=500 || i>=lpnIdList.size()-1)
			{
				DataRow p = DataRowImpl.create();
				p.setString("org_code", orgCode);
				p.setObject("lpn_id_list", tmpList);
				DataTable tmpTable = this.masterDaoHelper.select(sql, p);

				if(tmpTable.isNotEmpty())
				{
					resultList.addAll(tmpTable.getRows());
				}
				
				tmpList.clear();
				segIndex = 0;
			}
		}
		
		return resultList;
	}

	/**
	 * bsp001 read with getInt, not a default getter.
	 */
	private int getBsp001(String orgCode, String phaseCode)
	{
		// The parameter code queried is "bsp0001".
		int bsp001 = this.bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001",true);
		
		return bsp001;
	}

	/**
	 * Default 0 disables validate's material check.
	 */
	private int getMesp0045(String orgCode, String phaseCode) 
	{
		// getIntDef returns the default when unset.
		int mesp0045 = this.bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0045",0);
		
		return mesp0045;
	}

	private int getMesp0089(String orgCode, String phaseCode)
	{
		// Default 1.
		int mesp0089 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0089",1);
		
		return mesp0089;
	}

	private int getMesp0094(String orgCode, String phaseCode)
	{
		// Default 0: no lower limit.
		int mesp0094 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0094",0);
		
		return mesp0094;
	}

	private BigDecimal getMesp0095(String orgCode, String phaseCode)
	{
		// Numeric parameter mesp0095, default zero.
		BigDecimal mesp0095 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0095",BigDecimal.ZERO);
		
		return mesp0095;
	}

	private BigDecimal getMesp0096(String orgCode, String phaseCode)
	{
		BigDecimal mesp0096 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0096",BigDecimal.ZERO);
		
		return mesp0096;
	}

	private int getMesp0097(String orgCode, String phaseCode)
	{
		// Default 1: quantity must equal plan.
		int mesp0097 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0097",1);
		
		return mesp0097;
	}

	private BigDecimal getMesp0098(String orgCode, String phaseCode)
	{
		BigDecimal mesp0098 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0098",BigDecimal.ZERO);
		
		return mesp0098;
	}

	private BigDecimal getMesp0099(String orgCode, String phaseCode)
	{
		BigDecimal mesp0099 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0099",BigDecimal.ZERO);
		
		return mesp0099;
	}

	private int getMesp0038(String orgCode, String phaseCode)
	{
		 // Default 0.
		 int mesp0038 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0038",0);
		 
		 return mesp0038;
	}

	private int getMesp0039(String orgCode, String phaseCode)
	{
		 int mesp0039 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0039",0);
		 
		 return mesp0039;
	}

	private int getMesp0040(String orgCode, String phaseCode)
	{
		 int mesp0040 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0040",0);
		 
		 return mesp0040;
	}

	private BigDecimal getMesp0041(String orgCode, String phaseCode)
	{
		// Default zero; divided by 1000 by the caller.
		BigDecimal mesp0041 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0041",BigDecimal.ZERO);
		
		return mesp0041;
	}

	private BigDecimal getMesp0042(String orgCode, String phaseCode)
	{
		BigDecimal mesp0042 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0042",BigDecimal.ZERO);
		
		return mesp0042;
	}

	private BigDecimal getMesp0043(String orgCode, String phaseCode)
	{
		BigDecimal mesp0043 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0043",BigDecimal.ZERO);
		
		return mesp0043;
	}

	private int getMesp0034(String orgCode, String phaseCode)
	{
		 // Default 0 enables the order-wide flagging.
		 int mesp0034 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0034",0);
		 
		 return mesp0034;
	}

	private int getMesp0114(String orgCode, String phaseCode)
	{
		 // Default 1 counts scrap.
		 int mesp0114 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0114",1);
		 
		 return mesp0114;
	}

	/**
	 * True when the level's configured type is 2.
	 */
	private boolean isReCalTypeIsStandardAndExtr(int mtrlLev,Map<Integer,Integer> abcReCalRemainQtyTypeMap)
	{
		boolean result = false;
		
		// The type is unboxed from the map before the level branch.
		int mtrlLevReCalType = abcReCalRemainQtyTypeMap.get(mtrlLev);
		
		if(mtrlLev==1)
		{
			if(mtrlLevReCalType ==2)
			{
				result = true;
			}
		}
		else if(mtrlLev==2)
		{
			if(mtrlLevReCalType ==2)
			{
				result = true;
			}
		}
		else if(mtrlLev==3)
		{
			if(mtrlLevReCalType ==2)
			{
				result = true;
			}
		}
		else
		{
			throw new BusinessException("Unknow mtrl_lev:"+"["+mtrlLev+"]");
		}
		
		return result;
	}

	/**
	 * True when the type is 1.
	 */
	private boolean isReCalTypeIsStandard(int mtrlLev,Map<Integer,Integer> abcReCalRemainQtyTypeMap)
	{
		boolean result = false;
		
		int mtrlLevReCalType = abcReCalRemainQtyTypeMap.get(mtrlLev);
		
		if(mtrlLev==1)
		{
			if(mtrlLevReCalType ==1)
			{
				result = true;
			}
		}
		else if(mtrlLev==2)
		{
			if(mtrlLevReCalType ==1)
			{
				result = true;
			}
		}
		else if(mtrlLev==3)
		{
			if(mtrlLevReCalType ==1)
			{
				result = true;
			}
		}
		else
		{
			throw new BusinessException("Unknow mtrl_lev:"+"["+mtrlLev+"]");
		}
		
		return result;
	}

	/**
	 * True when the type is 0.
	 */
	private boolean isReCalTypeIsNo(int mtrlLev,Map<Integer,Integer> abcReCalRemainQtyTypeMap)
	{
		boolean result = false;
		
		int mtrlLevReCalType = abcReCalRemainQtyTypeMap.get(mtrlLev);
		
		if(mtrlLev==1)
		{
			if(mtrlLevReCalType ==0)
			{
				result = true;
			}
		}
		else if(mtrlLev==2)
		{
			if(mtrlLevReCalType ==0)
			{
				result = true;
			}
		}
		else if(mtrlLev==3)
		{
			if(mtrlLevReCalType ==0)
			{
				result = true;
			}
		}
		else
		{
			throw new BusinessException("Unknow mtrl_lev:"+"["+mtrlLev+"]");
		}
		
		return result;
	}

	/**
	 * Offlines one reel with an optional remainder and loss rate.
	 */
	private void invokeOffline(DataRow params) 
	{
		// Only org and reel are required.
		this.checkHelper.checkParams(params, new String[] {"org_code","lpn_id"}, 5L);
		
		String orgCode = params.getString("org_code");
		String lpnId = params.getString("lpn_id");
		// rq is optional; the offline-only paths pass none.
		BigDecimal rq = params.existsAndNotEmpty("rq")?params.getNumeric("rq"):null;
		// Loss rate maps to awastage_t.
		BigDecimal lossRate = params.existsAndNotEmpty("loss_rate")?params.getNumeric("loss_rate"):null;
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code",orgCode);
		p.setString("alpn_id",lpnId);
		if(null != rq)
		{
			p.setObject("arq",rq);
		}
		if(null != lossRate)
		{
			p.setObject("awastage_t", lossRate);
		}
		// Shared between check and save.
		DataRow row2 = DataRowImpl.create();
		// The check runs first on the same rows.
		this.mesLpnOfflineService.checkLpnOffline(p,row2);
		// Saves with the row filled by the check.
		this.mesLpnOfflineService.saveLpnOffline(p, row2);
		
	}

	//根据机台编码 从预上料表中获取预上料子阶
	private List<String> getDistinctSubCodeInSmtMoPrescanHdByDev(String orgCode,String moCode,String devCode)
	{
		// Distinct sub codes of pending headers.
		List<String> subCodeList = new ArrayList<String>();
		
		// presl_stat 1 only.
		String sql = " select distinct sub_code from smt_mo_prescan_hd \n"
				+ " where org_code =:org_code \n"
				+ " and mo_code =:mo_code \n"
				+ " and dev_code =:dev_code \n"
				+ " and presl_stat =1\n";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code",moCode);
		p.setObject("dev_code", devCode);
		
		DataTable tmpTable = this.masterDaoHelper.select(sql, p);
		
		// Collects each sub code.
		tmpTable.forEach(x->subCodeList.add(x.getString("sub_code")));
		
		return subCodeList;
	}

	/**
	 * 获取预上料表中的数据
	 * @param orgCode
	 * @param moCode
	 * @param preslStat
	 * @return
	 */
	private DataTable getSmtMoPrescanHdData(String orgCode,String moCode,int preslStat)
	{
		// Headers of a given status.
		String sql = "select mo_code ,wp_code ,dev_code ,sub_code ,pos_type ,presl_stat \n"
				+ " from smt_mo_prescan_hd \n"
				+ " where org_code=:org_code \n"
				+ " and mo_code=:mo_code \n"
				+ " and presl_stat=:presl_stat";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("presl_stat", preslStat);
		
		return this.masterDaoHelper.select(sql, p);
		
	}

	/**
	 * Line SMT settings.
	 */
	private DataRow getBsPlSmt(String orgCode,String plCode)
	{
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		// Flag 0L; the caller handles a null result.
		DataRow resultRow = this.checkHelper.checkData("bs_pl_smt", p, 0L);
		return resultRow;
	}

	/**
	 * Skips the logger unless debug is enabled.
	 */
	private void debug(String log, Object... objs) {
		// Checked each call.
		if (logger.isDebugEnabled()) {
			logger.debug(log, objs);
		}
	}
}
