/*
 * Runs the SMT material trace-back job. It walks each valid organization, finds manufacturing
 * orders that still have unposted label tracking rows, prepares location, board and load data sets
 * for each order, and hands every pending label to SmtAsmMtrlDstTraceBackService. smtMtrlTraceBack
 * picks one of three per-order routines from bom_side, is_twoway, dev_model and twoway_whole_type.
 * Each routine loads the order, derives a date window from its earliest progress date, runs its
 * own board SQL, and then shares validatePcbTraceBack, getAssisLd, getSrLd and getProg. One
 * AtomicInteger label budget is passed through every routine, so the whole run stops near
 * TRACE_LABEL_COUNT labels, and each order reads at most TRACE_MO_LABEL_COUNT labels per run. A
 * failure on a label is caught and written back to that label's mes_mo_lb_track row.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * masterDaoHelper, checkHelper and messageHelper are not declared here; they come from the
 * BaseService chain and serve SQL access, job error collection and message lookup.
 */
public class SmtAsmMtrlTraceBackService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * When a caught label exception's message contains this text, the message is logged at debug
     * level only, without stack trace; any other exception is logged at error level with its
     * trace. The label row is updated in both cases.
     */
    private final static String SPECIAL_TRACE_ERR = "SMT1004";

    //单次Job最多处理标签数
    private final static Integer TRACE_LABEL_COUNT = 10000;

    //单个制令处理最多标签数
    private final static Integer TRACE_MO_LABEL_COUNT = 200;

    /**
     * Supplies the phase parameter mesp0049 per org and phase code; its value decides whether
     * location queries also require a matching mes_mo_mtrl_ld load row.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Receives each label together with the prepared data sets, through one entry point per
     * routine: commonDstMoLbMtrl, topBotDstMoLbMtrl and twoWayDstMoLbMtrl.
     */
    @Autowired
    private SmtAsmMtrlDstTraceBackService smtAsmMtrlDstTraceBackService;

    /**
     * Used only by validatePcbTraceBack, to ask whether PCB tracking can be used for an order.
     */
    @Autowired
    private BsService bsService;

    /**
     * 贴片物料追溯，按组织循环处理待追溯的制令
     *
     * @return 处理结果
     */
    public DataRow smtMtrlTraceBack() {
        if (logger.isDebugEnabled()) {
            logger.debug("smtAsmMtrlTraceBackJob begin.");
        }
        // The result row stays empty when nothing fails; addJobException adds each per-order
        // failure to it, and it is returned as soon as the label budget runs out.
        DataRow result = DataRowImpl.create();
        DataTable orgTable;
        DataTable smtMoTable;
        // Every valid organization except the one whose code is '.' is processed, in the order the
        // query returns them.
        String sql = "select org_code from ims_org where is_valid=:is_valid and org_code<>:org_code";
        DataRow selectParams = DataRowImpl.create();
        selectParams.setString("is_valid", "y");
        selectParams.setString("org_code", ".");
        orgTable = masterDaoHelper.select(sql, selectParams);
        // With no organizations there is nothing to trace, and the empty result is returned.
        if (orgTable.isEmpty()) {
            return result;
        }
        //记录本次Job剩余可处理标签数量
        AtomicInteger labelCounter = new AtomicInteger(TRACE_LABEL_COUNT);
        //循环组织
        for (DataRow orgRow : orgTable.getRows()) {
            // If earlier organizations have used up the budget, the whole job ends here, and the
            // remaining organizations wait for the next run.
            if (labelCounter.get() <= 0) {
                return result;
            }
            // Picks this organization's orders whose bs_mo row has is_tf_lock 'n' and that have at
            // least one unposted mes_mo_lb_track row created in the window below. pl_code comes
            // from bs_mo_sched, and is_twoway and dev_model come from the line's bs_pl_smt row,
            // which the left join may leave empty.
            sql = "select a.org_code,a.mo_code,b.pl_code,a.bom_side,a.twoway_whole_type,d.is_twoway,d.dev_model\n" +
                    "from bs_mo_smt a " +
                    " inner join bs_mo c on a.org_code=c.org_code and a.mo_Code=c.mo_code\n" +
                    "   inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                    "   left join bs_pl_smt d on a.org_code=d.org_code and b.pl_code=d.pl_code\n" +
                    "where  a.org_code=:org_code and c.is_tf_lock=N'n' \n" +
                    "  and  exists (select 1 from mes_mo_lb_track x where x.created_date between :date1 and :date2 \n" +
                    "and x.is_post=N'n' and a.org_code=x.org_code and a.mo_code=x.mo_code)";
            // The exists window runs from one month before server time to one day after it. A
            // label created today counts; an order whose only unposted labels are older than a
            // month is not selected.
            Calendar calendarBegin = Calendar.getInstance();
            calendarBegin.setTime(masterDaoHelper.getServerDateTime());
            calendarBegin.add(Calendar.MONTH, -1);

            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTime(masterDaoHelper.getServerDateTime());
            calendarEnd.add(Calendar.DATE, 1);

            selectParams = DataRowImpl.create();
            selectParams.setDate("date1", calendarBegin.getTime());
            selectParams.setDate("date2", calendarEnd.getTime());
            // The date bounds are recomputed from server time for each organization, together with
            // that organization's code.
            selectParams.setString("org_code", orgRow.getString("org_code"));
            smtMoTable = masterDaoHelper.select(sql, selectParams);
            if (smtMoTable.isEmpty()) {
                continue;
            }

            // Each order runs in its own try block. A failure is logged and recorded in the
            // result, and the loop moves on to the next order.
            for (DataRow moRow : smtMoTable.getRows()) {
                try {
                    // The budget is checked again for each order, because the previous order may
                    // have consumed it; at zero the job ends at once.
                    if (labelCounter.get() > 0) {
                        // An order with bom_side 0 on a line whose is_twoway is 'y' and dev_model
                        // is 1 goes to topBotMoTraceBack when twoway_whole_type is 0, and to
                        // commonMoTraceBack otherwise.
                        if (moRow.getInt("bom_side") == 0 && Objects.equals(moRow.getString("is_twoway"), "y") && moRow.getInt("dev_model") == 1) {
                            if (moRow.getInt("twoway_whole_type") == 0) {
                                topBotMoTraceBack(moRow, labelCounter);
                            } else {
                                commonMoTraceBack(moRow, labelCounter);
                            }
                        } else if (moRow.getInt("bom_side") != 0 && Objects.equals(moRow.getString("is_twoway"), "y") && moRow.getInt("dev_model") == 1) {
                            twoWayMoTraceBack(moRow, labelCounter);
                        } else if (moRow.getInt("bom_side") == 0 && moRow.getInt("twoway_whole_type") == 0) {
                            topBotMoTraceBack(moRow, labelCounter);
                        } else {
                            commonMoTraceBack(moRow, labelCounter);
                        }
                    } else {
                        return result;
                    }
                } catch (Exception e) {
                    // The order's exception is logged with its stack trace and also added to the
                    // job result; the next order is then tried.
                    logger.error(e.getMessage(), e);
                    checkHelper.addJobException(result, e);
                }
            }
        }
        return result;
    }

    /**
     * Handles orders routed as common. It builds a single-side (et_side 0) view of main locations
     * with pos_type 4 and their remaining board quantities, then passes each pending label to
     * commonDstMoLbMtrl, taking one unit of labelCounter per label attempted.
     */
    private void commonMoTraceBack(DataRow params, AtomicInteger labelCounter) {
        // Reads mo_stat and phase_code from bs_mo plus every bs_mo_smt column. params is the
        // dispatch row, whose org_code and mo_code bind the named parameters.
        String sql = "select bs_mo.mo_stat, bs_mo.phase_code, bs_mo_smt.* from bs_mo \n" +
                "left join bs_mo_smt on bs_mo.mo_code = bs_mo_smt.mo_code and  bs_mo.org_code = bs_mo_smt.org_code \n" +
                "where bs_mo.org_code = :org_code and bs_mo.mo_code = :mo_code";
        DataRow moRow = masterDaoHelper.selectOne(sql, params);
        // joined_board and lbstat_type control how dosage is scaled in temp_pos; mo_stat decides
        // whether the final row filter is added.
        BigDecimal joinedBoard = moRow.getNumeric("joined_board");
        Integer moStat = moRow.getInt("mo_stat");
        Integer lbstatType = moRow.getInt("lbstat_type");
        //平板及一些其他没有拼板制令处理
        if (NumberUtils.equal(joinedBoard, BigDecimal.ZERO)) {
            // Replacing zero with one keeps the dosage division in temp_pos from dividing by zero.
            // For example, joined_board 0 with a dosage of 3 yields a dosage of 3.
            joinedBoard = BigDecimal.ONE;
        }
        // Read per org and phase. When it equals 1, both the pos-type probe and the temp_pos CTE
        // add an exists check against mes_mo_mtrl_ld.
        Integer mesp0049 = bsPhasePrmService.getInt(
                moRow.getString("org_code")
                , moRow.getString("phase_code")
                , "mesp0049"
                , true);
        // pos2 is 2 when any counted location has pos_type 4, and 0 when the counted locations
        // have only other non-zero types. With no counted rows, max yields null and posType keeps
        // -1.
        sql = "select pos2  from (  select  max(case when pos_type =4 then 2 else 0 end) pos2 \n";
        //参数mesp0049为1时只统计已上料的位置
        if (mesp0049.equals(1)) {sql=sql+"from bs_mo_mtrlloc a where org_code = :org_code and mo_code = :mo_code and pos_type<>0 and exists( select 1 from mes_mo_mtrl_ld b where b.org_code=a.org_code and b.mo_code=a.mo_code and b.dev_code=a.dev_code and a.sub_code=b.sub_code and b.pos_code=a.pos_code)) x";}
        else {sql=sql+"from bs_mo_mtrlloc a where org_code = :org_code and mo_code = :mo_code and pos_type<>0 ) x";}

        DataRow typeRow = masterDaoHelper.selectOne(sql, params);
        Integer posType = -1;
        // posType matters only in the label loop: a value of 2 together with an empty board table
        // makes every label fail with smt.msg.1027.
        if (null != typeRow && typeRow.existsAndNotEmpty("pos2")) {
            posType = typeRow.getInt("pos2");
        }
        // The earliest tb_date in bs_mo_prog anchors the data window. When the order has no
        // progress rows or the minimum is null, server time is used instead.
        sql = "select min(tb_date) as tb_date from bs_mo_prog where org_code = :org_code and mo_code = :mo_code";
        DataTable moDateTable = masterDaoHelper.select(sql, params);
        Date tbDate = masterDaoHelper.getServerDateTime();
        if (moDateTable.isNotEmpty() && moDateTable.get(0).existsAndNotEmpty("tb_date")) {
            tbDate = moDateTable.get(0).getDate("tb_date");
        }
        // The window spans three days before the anchor to two months after it; an anchor on day D
        // gives D minus 3 days through D plus 2 months. The same bounds apply to the load check,
        // the board rows, validatePcbTraceBack and the label query.
        Calendar calendarBegin = Calendar.getInstance();
        calendarBegin.setTime(tbDate);
        calendarBegin.add(Calendar.DATE, -3);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(tbDate);
        calendarEnd.add(Calendar.MONTH, 2);
        // selectParams is shared by every later query in this routine, including
        // validatePcbTraceBack, which adds mdate1 and mdate2 to it.
        DataRow selectParams = DataRowImpl.create();
        selectParams.setDate("date1", calendarBegin.getTime());
        selectParams.setDate("date2", calendarEnd.getTime());
        selectParams.setString("org_code", params.getString("org_code"));
        selectParams.setString("mo_code", params.getString("mo_code"));
        selectParams.setInt("lbstat_type", lbstatType);
        selectParams.setNumeric("joined_board", joinedBoard);
        // temp_pos keeps one row per mo, device, main_code and pos_type for main pos_type 4
        // locations with positive dosage, all on et_side 0 with side_cn 0. Dosage is the largest
        // location dosage, divided by joined_board unless lbstat_type is 1. For example, max
        // dosage 8, joined_board 4 and lbstat_type 2 give 2, while lbstat_type 1 keeps 8.
        sql = "with temp_pos as(\n" +
                "  select mo_code,dev_code,main_code,\n" +
                "  max(case when (is_mixed=N'y' or (top_dosage>0 and bot_dosage>0)) and pos_type in(1,3) then pos_code else main_code end) pos_code,\n" +
                "  case when pos_type in (1,3) then 2 else pos_type end pos_type,\n" +
                "  0 et_side,\n" +
                "  max(dosage)/case when :lbstat_type=1 then 1 else :joined_board end dosage,0 side_cn\n" +
                "  from bs_mo_mtrlloc a  where org_code=:org_code and mo_code=:mo_code " +
                " and pos_type =4 and dosage>0 and is_main=N'y'\n";
        // The load must share org, mo, device and main_code with the location and be dated inside
        // the window. Positions are compared by main_code when pos_type is 2 and by pos_code
        // otherwise.
        if (mesp0049.equals(1)) {
            sql = sql+"    and exists(select 1 from mes_mo_mtrl_ld x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.dev_code=x.dev_code and a.main_code=x.main_code \n" +
                "    and x.ld_date between :date1 and :date2 \n" +
                "    and case when a.pos_type=2 then a.main_code else a.pos_code end=case when x.pos_type=2 then x.main_code else x.pos_code end\n    )\n";
        }
        // temp_board lists board rows of pos_type 2 or 4, created in the window, that still have
        // quantity left. v_qty is t_qty minus the tracked quantity (zero when there is no
        // mes_mo_wp_track row), v_qtys totals v_qty per device and position, and edit_type is 'e'
        // when a track row exists. For example, t_qty 100 with track_qty 30 gives v_qty 70, while
        // t_qty 30 with track_qty 30 drops the row.
        sql=sql+"  group by a.mo_code,a.dev_code,a.main_code,pos_type\n" +
                "),\n" +
                "temp_board as(\n" +
                "  select a.*,a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end v_qty,\n" +
                "    sum(a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end) over(partition by a.dev_code,a.pos_code) v_qtys,\n" +
                "    case when b.wpet_inc is null then null else N'e' end edit_type\n" +
                "  from mes_mo_wp_et a   \n" +
                "   left join  mes_mo_wp_track b on a.wpet_inc=b.wpet_inc\n" +
                "  where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "   and a.pos_type in (2,4)  \n" +
                "   and a.created_date between :date1 and :date2    \n" +
                "    and a.t_qty>case when b.wpet_inc is null then 0 else b.track_qty end\n" +
                "    )\n" +
                "select x.mo_code,x.dev_code,x.sub_code,x.pos_code,x.mtrl_code,x.wpet_inc,x.ld_inc,x.lpn_id,x.lpn,x.pos_type,x.et_side,x.dosage,\n" +
                "  x.flag,x.v_qty,x.v_qtys,x.is_cancel,avalib_fp_qtys,x.edit_type,0 track_qty,x.side_cn\n" +
                "from(\n" +
                "  select a.mo_code,a.dev_code,N'-' sub_code,a.pos_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn_id,b.lpn,a.pos_type,\n" +
                "    a.et_side,a.dosage,case when b.et_flag is null then 0 else b.et_flag end flag\n" +
                "    ,case when b.v_qty is null then 0 else b.v_qty end v_qty\n" +
                "    ,case when b.v_qtys is null then 0 else b.v_qtys end v_qtys,\n" +
                "    max(case when b.dev_code is null then N'y' else N'n' end) over(partition by a.et_side) is_cancel,\n" +
                "    b.v_qty avalib_fp_qtys,\n" +
                "    b.edit_type,a.side_cn  \n" +
                "  from temp_pos a  \n" +
                "   left join temp_board b on a.dev_code=b.dev_code and a.pos_code=b.pos_code\n" +
                "  order by a.et_side,a.dev_code,a.pos_code,b.wpet_inc\n" +
                " ) x \n" +
                " where 1=1\n";
        // Each temp_pos row is left-joined to its board rows. is_cancel becomes 'y' for the whole
        // et_side as soon as one position on it has no board row, and avalib_fp_qtys is the row's
        // own v_qty. Unless mo_stat is 4, only positive-quantity rows on sides without such gaps
        // are kept; at mo_stat 4 every row is returned, gaps included.
        if (moStat != 4) {
            sql = sql + "    and avalib_fp_qtys>0\n" +
                    "    and is_cancel=N'n' ";
        }
        // The result drives both the empty check that raises smt.msg.1027 and the data handed to
        // commonDstMoLbMtrl.
        DataTable smtMesMoWpEtTraceBackHandTray = masterDaoHelper.select(sql, selectParams);

        // This set and the three below are loaded once per order and reused for all of its labels.
        DataRow pcbRow = validatePcbTraceBack(selectParams);

        DataTable dsAssisLd = getAssisLd(selectParams);

        DataTable dsSrLd = getSrLd(selectParams);

        DataTable dsProg = getProg(selectParams);

        // Reads pending labels of this order: unposted, lbsrc_type 1, created in the window,
        // oldest lbtrack_inc first. selectTop caps the list at TRACE_MO_LABEL_COUNT, so an order
        // with 500 pending labels has only its first 200 read in this run.
        sql = "select lbtrack_inc,lb_code,et_side,lb_qty,post_msg,is_post,created_date \n" +
                "from mes_mo_lb_track \n" +
                "where org_code=:org_code and mo_code=:mo_code \n" +
                "   and is_post=N'n' and lbsrc_type=1 \n" +
                "   and created_date between :date1 and :date2 \n" +
                "order by lbtrack_inc";
        DataTable lbTable = masterDaoHelper.selectTop(sql, selectParams, TRACE_MO_LABEL_COUNT);
        // With no pending labels, the routine returns without touching the budget.
        if (lbTable.isEmpty()) {
            return;
        }
        //循环标签
        for (DataRow labelRow : lbTable.getRows()) {
            try {
                // The decrement happens before any work, and it also counts labels that then fail.
                // When the budget stands at 1, the decrement gives 0, so that label is skipped and
                // the routine returns; a fresh budget of 10000 therefore covers at most 9999
                // labels.
                if (labelCounter.decrementAndGet() > 0) {
                    // With no board rows and posType 2, every label fails with smt.msg.1027. The
                    // throw is caught below and recorded on the label, and because it is a
                    // BusinessException it stops the loop for this order.
                    boolean trayPos = smtMesMoWpEtTraceBackHandTray.isEmpty()
                            && (posType == 2 || posType == 3);
                    if (trayPos) {
                        throw new BusinessException(messageHelper.get("smt.msg.1027"));
                    } else {
                        // The order row, the current label and the prepared sets are passed as
                        // they are; the per-label distribution happens in
                        // SmtAsmMtrlDstTraceBackService.
                        smtAsmMtrlDstTraceBackService.commonDstMoLbMtrl(
                                moRow
                                , labelRow
                                , pcbRow
                                , smtMesMoWpEtTraceBackHandTray
                                , dsAssisLd
                                , dsSrLd
                                , dsProg);
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
                if (null != e.getMessage()
                        && e.getMessage().contains(SPECIAL_TRACE_ERR)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(e.getMessage());
                    }
                } else {
                    logger.error(e.getMessage(), e);
                }
                // The stored message is the exception's simple class name, its message and the top
                // stack frame, such as "BusinessException:text:[first frame]". The frame part is
                // added only when a stack trace is present.
                StringBuffer sb = new StringBuffer(e.getClass().getSimpleName()).append(":").append(e.getMessage());
                if (null != e.getStackTrace() && e.getStackTrace().length > 0) {
                    sb.append(":[").append(e.getStackTrace()[0]).append("]");
                }

                // The label row is written with is_post 'n' and the new post_msg. The old_ entries
                // carry the is_post, post_msg and lbtrack_inc read with the label, plus the
                // order's org code.
                DataRow updateParams = new DataRowImpl();
                updateParams.setObject("is_post", "n");
                updateParams.setObject("post_msg", sb.toString());
                updateParams.setObject("old_is_post", labelRow.getObject("is_post"));
                updateParams.setObject("old_post_msg", labelRow.getObject("post_msg"));
                updateParams.setObject("old_lbtrack_inc", labelRow.getObject("lbtrack_inc"));
                updateParams.setObject("old_org_code", selectParams.getObject("org_code"));
                masterDaoHelper.updateTable("mes_mo_lb_track", updateParams);
                // A BusinessException ends this order's labels and leaves the rest pending. Any
                // other exception is recorded, and the next label is tried.
                if (e instanceof BusinessException) {
                    return;
                }
            }
        }
    }

    /**
     * Handles orders routed as top/bottom. Main pos_type 4 locations are split into a top side
     * (et_side 1) and a bottom side (et_side 2) by their top and bottom dosages, and each pending
     * label goes to topBotDstMoLbMtrl. Window and budget handling follow commonMoTraceBack; on
     * failure, post_msg holds only the exception message.
     */
    private void topBotMoTraceBack(DataRow params, AtomicInteger labelCounter) {
        String sql = "select bs_mo.mo_stat, bs_mo.phase_code, bs_mo_smt.* from bs_mo \n" +
                "left join bs_mo_smt on bs_mo.mo_code = bs_mo_smt.mo_code and  bs_mo.org_code = bs_mo_smt.org_code \n" +
                "where bs_mo.org_code = :org_code and bs_mo.mo_code = :mo_code";
        // The same order row as in the common routine; joined_board zero is again replaced by one
        // below.
        DataRow moRow = masterDaoHelper.selectOne(sql, params);
        BigDecimal joinedBoard = moRow.getNumeric("joined_board");
        Integer moStat = moRow.getInt("mo_stat");
        Integer lbstatType = moRow.getInt("lbstat_type");
        //平板及一些其他没有拼板制令处理
        if (NumberUtils.equal(joinedBoard, BigDecimal.ZERO)) {
            joinedBoard = BigDecimal.ONE;
        }
        Integer mesp0049 = bsPhasePrmService.getInt(
                moRow.getString("org_code")
                , moRow.getString("phase_code")
                , "mesp0049"
                , true);
        // min(2) yields 2 when the order has any pos_type 4 location and null otherwise. In the
        // null case posType stays -1, and the empty-board failure in the label loop can never
        // trigger.
        sql = "select min(2) as l_postype from bs_mo_mtrlloc where org_code=:org_code and  mo_code=:mo_code  and pos_type=4  ";
        DataRow typeRow = masterDaoHelper.selectOne(sql, params);
        Integer posType = -1;
        if (null != typeRow && typeRow.existsAndNotEmpty("l_postype")) {
            posType = typeRow.getInt("l_postype");
        }

        sql = "select min(tb_date) as tb_date from bs_mo_prog where org_code = :org_code and mo_code = :mo_code";
        // The tb_date anchor and its window of minus three days to plus two months match the
        // common routine.
        DataTable moDateTable = masterDaoHelper.select(sql, params);
        Date tbDate = masterDaoHelper.getServerDateTime();
        if (moDateTable.isNotEmpty() && moDateTable.get(0).existsAndNotEmpty("tb_date")) {
            tbDate = moDateTable.get(0).getDate("tb_date");
        }
        Calendar calendarBegin = Calendar.getInstance();
        calendarBegin.setTime(tbDate);
        calendarBegin.add(Calendar.DATE, -3);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(tbDate);
        calendarEnd.add(Calendar.MONTH, 2);
        DataRow selectParams = DataRowImpl.create();
        selectParams.setDate("date1", calendarBegin.getTime());
        selectParams.setDate("date2", calendarEnd.getTime());
        selectParams.setString("org_code", params.getString("org_code"));
        selectParams.setString("mo_code", params.getString("mo_code"));
        selectParams.setInt("lbstat_type", lbstatType);
        selectParams.setNumeric("joined_board", joinedBoard);
        // tmp_srcloc marks grouped locations. When locgrp_flag is 'y', grp_seq is the row's
        // mtrlloc_id and max_seq is the largest mtrlloc_id for the same mo and main_code;
        // ungrouped rows get '0' for both. Keeping grp_seq=max_seq later leaves every ungrouped
        // row plus one representative per group, the one with the greatest id.
        sql = "with tmp_srcloc as ( \n" +
                "    select mo_code,mtrlloc_id,dev_code,case when pos_type in(1,3) then pos_code else main_code end pos_code,pos_type,main_code,dosage,top_dosage,bot_dosage,  \n" +
                "    case when locgrp_flag=N'y' then mtrlloc_id else N'0' end grp_seq,\n" +
                "    case when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by mo_code,main_code)  else N'0' end max_seq\n" +
                "    from bs_mo_mtrlloc a \n" +
                "    where org_code=:org_code and mo_code=:mo_code and (pos_type in(4)) and is_main=N'y'\n";
        // When mesp0049 is 1, a location is kept only if a load exists on the same device within
        // the window. The load must match by main_code for pos_type 2 or 4, and by pos_code
        // otherwise.
        if (mesp0049.equals(1)) {
            sql = sql+"      and exists(select 1 from mes_mo_mtrl_ld x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.dev_code=x.dev_code \n" +
                    "      and x.ld_date between :date1 and :date2\n" +
                    "      and case when a.pos_type in(2,4) then a.main_code else a.pos_code end = case when x.pos_type in(2,4) then x.main_code else x.pos_code end \n" +
                    "      ) \n";}
        // temp_pos emits a top row (et_side 1) for each representative with top_dosage>0 and a
        // bottom row (et_side 2) for bot_dosage>0. Each divides the side's max dosage by
        // joined_board unless lbstat_type is 1. side_cn is 2 when the position also has dosage on
        // the other side, otherwise 1; top 2 with bottom 0 gives a single et_side 1 row with
        // side_cn 1.
        sql = sql +
                ") , \n" +
                "temp_pos as( \n" +
                "    select mo_code,dev_code,pos_code,pos_type,1 et_side,min(mtrlloc_id) seq,\n" +
                "    max(top_dosage)/case when :lbstat_type=1 then 1 else :joined_board end dosage,\n" +
                "    max(case when bot_dosage>0 then 2 else 1 end) side_cn\n" +
                "    from tmp_srcloc where grp_seq=max_seq and top_dosage>0 \n" +
                "    group by mo_code,dev_code,pos_code,pos_type\n" +
                "    union all \n" +
                "    select mo_code,dev_code,pos_code,pos_type,2 et_side,min(mtrlloc_id) seq,\n" +
                "    max(bot_dosage)/case when :lbstat_type=1 then 1 else :joined_board end dosage,\n" +
                "    max(case when top_dosage>0 then 2 else 1 end) side_cn\n" +
                "    from tmp_srcloc \n" +
                "    where grp_seq=max_seq and bot_dosage>0  \n" +
                "    group by mo_code,dev_code,pos_code,pos_type \n" +
                "), \n" +
                "temp_board as( \n" +
                "    select a.wpet_inc,a.mo_code,\n" +
                "    case when d.mo_code is null then a.dev_code else d.dev_code end dev_code,\n" +
                "    case when d.mo_code is null then a.pos_code else d.pos_code end pos_code, \n" +
                "    a.track_num,a.lpn_id,a.et_side,a.ld_inc,a.mtrl_code,a.et_flag,a.lpn, \n" +
                "    a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end v_qty,\n" +
                "    sum(a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end) over(partition by a.dev_code,a.pos_code) v_qtys,  \n" +
                "    case when b.wpet_inc is null then null else N'e' end edit_type    \n" +
                "    from mes_mo_wp_et a  \n" +
                "    left join  mes_mo_wp_track b on a.wpet_inc=b.wpet_inc\n" +
                "    left join tmp_srcloc c on a.dev_code=c.dev_code and a.pos_code=c.pos_code and c.max_seq<>N'0' and c.pos_type in (1,3) \n" +
                "    left join tmp_srcloc d on c.max_seq=d.grp_seq  \n" +
                "    where a.org_code=:org_code and a.mo_code=:mo_code  and a.pos_type in (2,4)  \n" +
                "    and a.created_date between :date1 and :date2\n" +
                "    and a.t_qty>case when b.wpet_inc is null then 0 else b.track_qty end\n" +
                ") \n" +
                "select x.mo_code,x.dev_code,x.sub_code,x.pos_code,x.mtrl_code,x.wpet_inc,x.ld_inc,x.lpn_id,x.lpn,x.pos_type,x.et_side,x.dosage,\n" +
                "   x.flag,x.v_qty,x.v_qtys,x.is_cancel,avalib_fp_qtys,x.edit_type,0 track_qty,x.side_cn,null o_etside_c,x.seq\n" +
                "    from( \n" +
                "        select a.mo_code,a.dev_code,N'-' sub_code,a.pos_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn_id,b.lpn,a.pos_type,\n" +
                "        a.et_side,a.dosage,case when b.et_flag is null then 0 else b.et_flag end flag,b.v_qty,b.v_qtys,a.seq,\n" +
                "        max(case when b.dev_code is null then N'y' else N'n' end) over(partition by a.et_side) is_cancel, \n" +
                "        b.v_qty avalib_fp_qtys,\n" +
                "        b.edit_type,a.side_cn  \n" +
                "        from temp_pos a  \n" +
                "        left join temp_board b on a.dev_code=b.dev_code and a.pos_code=b.pos_code\n" +
                "        order by a.et_side,a.dev_code,a.pos_code,b.wpet_inc\n" +
                "    ) x \n" +
                "where 1=1\n";
        // In temp_board, a board row that matches a grouped source location through c takes the
        // device and position of the group's representative d; otherwise its own values are kept.
        // The final rows carry seq, the smallest mtrlloc_id of the position, and a null
        // o_etside_c, and the mo_stat 4 exception works as in the common routine.
        if (moStat != 4) {
            sql = sql + "    and avalib_fp_qtys>0\n" +
                    "    and is_cancel=N'n' ";
        }
        DataTable smtMesMoWpEtTraceBackHandTray = masterDaoHelper.select(sql, selectParams);
        // validatePcbTraceBack adds mdate1 and mdate2 to selectParams; the load helpers that
        // follow build their own parameters.
        DataRow pcbRow = validatePcbTraceBack(selectParams);
        DataTable dsAssisLd = getAssisLd(selectParams);
        DataTable dsSrLd = getSrLd(selectParams);
        DataTable dsProg = getProg(selectParams);


        // Besides the common columns, s_track_seq ranks each label within its et_side and s_mo_seq
        // ranks it within the order, both by lbtrack_inc.
        sql = "select lbtrack_inc,lb_code,et_side,lb_qty, rank() over(partition by et_side order by lbtrack_inc) s_track_seq,\n" +
                "  rank() over(partition by mo_code order by lbtrack_inc) s_mo_seq ,post_msg, is_post, created_date \n" +
                "from mes_mo_lb_track tr where org_code=:org_code and mo_code=:mo_code and is_post=N'n' and lbsrc_type=1  \n" +
                "   and created_date between :date1 and :date2 \n" +
                "   order by lbtrack_inc";
        DataTable lbTable = masterDaoHelper.selectTop(sql, selectParams, TRACE_MO_LABEL_COUNT);
        if (lbTable.isEmpty()) {
            return;
        }
        //循环标签
        for (DataRow labelRow : lbTable.getRows()) {
            try {
                // Same budget rule as the common routine: decrement first, and stop the order when
                // the result is not positive.
                if (labelCounter.decrementAndGet() > 0) {
                    // posType here is only 2 or -1, so the empty-board failure applies only to
                    // orders that have pos_type 4 locations.
                    boolean trayPos = smtMesMoWpEtTraceBackHandTray.isEmpty()
                            && (posType == 2 || posType == 3);
                    if (trayPos) {
                        throw new BusinessException(messageHelper.get("smt.msg.1027"));
                    } else {
                        smtAsmMtrlDstTraceBackService.topBotDstMoLbMtrl(
                                moRow
                                , labelRow
                                , pcbRow
                                , smtMesMoWpEtTraceBackHandTray
                                , dsAssisLd
                                , dsSrLd
                                , dsProg);
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
                if (null != e.getMessage()
                        && e.getMessage().contains(SPECIAL_TRACE_ERR)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(e.getMessage());
                    }
                } else {
                    logger.error(e.getMessage(), e);
                }
                StringBuffer sb = new StringBuffer(e.getClass().getSimpleName()).append(":").append(e.getMessage());
                if (null != e.getStackTrace() && e.getStackTrace().length > 0) {
                    sb.append(":[").append(e.getStackTrace()[0]).append("]");
                }

                DataRow updateParams = new DataRowImpl();
                updateParams.setObject("is_post", "n");
                // post_msg gets the bare exception message, without the class name or stack frame.
                updateParams.setObject("post_msg", e.getMessage());
                updateParams.setObject("old_is_post", labelRow.getObject("is_post"));
                updateParams.setObject("old_post_msg", labelRow.getObject("post_msg"));
                updateParams.setObject("old_lbtrack_inc", labelRow.getObject("lbtrack_inc"));
                updateParams.setObject("old_org_code", selectParams.getObject("org_code"));
                masterDaoHelper.updateTable("mes_mo_lb_track", updateParams);
                // As in the common routine, a BusinessException stops this order's remaining
                // labels, while other exceptions move on to the next label.
                if (e instanceof BusinessException) {
                    return;
                }
            }
        }
    }

    /**
     * Handles two-way orders. It builds a TupeTape set for unmixed locations on track 1 or 2 and a
     * HandTray set for mixed or track 0 locations, requires each set that posType needs to be
     * non-empty, and passes both with each pending label to twoWayDstMoLbMtrl.
     */
    private void twoWayMoTraceBack(DataRow params, AtomicInteger labelCounter) {
        String sql = "select bs_mo.mo_stat, bs_mo.phase_code, bs_mo_smt.* from bs_mo \n" +
                "left join bs_mo_smt on bs_mo.mo_code = bs_mo_smt.mo_code and  bs_mo.org_code = bs_mo_smt.org_code \n" +
                "where bs_mo.org_code = :org_code and bs_mo.mo_code = :mo_code";
        DataRow moRow = masterDaoHelper.selectOne(sql, params);
        BigDecimal joinedBoard = moRow.getNumeric("joined_board");
        Integer moStat = moRow.getInt("mo_stat");
        Integer lbstatType = moRow.getInt("lbstat_type");
        //平板及一些其他没有拼板制令处理
        if (NumberUtils.equal(joinedBoard, BigDecimal.ZERO)) {
            joinedBoard = BigDecimal.ONE;
        }
        Integer mesp0049 = bsPhasePrmService.getInt(
                moRow.getString("org_code")
                , moRow.getString("phase_code")
                , "mesp0049"
                , true);
        // l_postype combines two flags over pos_type 4 locations: 1 when some are unmixed on a
        // non-zero track, 2 when some are mixed or on track 0, 3 when both occur, and 0 when
        // neither occurs, which includes an order with no such locations.
        sql = "select case when pos1=1 and pos2=2 then 3  when pos1=1 then 1\n" +
                "  when pos2=2 then 2  else 0 end l_postype\n" +
                "from ( \n" +
                "       select max(case when is_mixed=N'n' and track_num<>0 then 1 else 0 end) pos1, \n" +
                "           max(case when is_mixed = N'y' or track_num=0 then 2 else 0 end) pos2 \n" +
                "       from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and pos_type=4 \n" +
                ") a";
        // posType 0 aborts the order before any label is read. The smt.msg.1007 BusinessException,
        // carrying the mo_code, reaches the catch in smtMtrlTraceBack, and no label row is
        // updated.
        Integer posType = masterDaoHelper.selectOne(sql, params).getInt("l_postype");
        if (posType == 0) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1007"
                    , new Object[]{params.getString("mo_code")}));
        }

        sql = "select min(tb_date) as tb_date from bs_mo_prog where org_code = :org_code and mo_code = :mo_code";
        // The window is built from the earliest tb_date exactly as in the other routines, with
        // server time as the fallback.
        DataTable moDateTable = masterDaoHelper.select(sql, params);
        Date tbDate = masterDaoHelper.getServerDateTime();
        if (moDateTable.isNotEmpty() && moDateTable.get(0).existsAndNotEmpty("tb_date")) {
            tbDate = moDateTable.get(0).getDate("tb_date");
        }
        Calendar calendarBegin = Calendar.getInstance();
        calendarBegin.setTime(tbDate);
        calendarBegin.add(Calendar.DATE, -3);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(tbDate);
        calendarEnd.add(Calendar.MONTH, 2);
        DataRow selectParams = DataRowImpl.create();
        selectParams.setDate("date1", calendarBegin.getTime());
        selectParams.setDate("date2", calendarEnd.getTime());
        selectParams.setString("org_code", params.getString("org_code"));
        selectParams.setString("mo_code", params.getString("mo_code"));
        selectParams.setInt("lbstat_type", lbstatType);
        selectParams.setNumeric("joined_board", joinedBoard);
        // The TupeTape temp_pos takes main pos_type 4 locations with positive dosage on track 1 or
        // 2 that are not mixed, using track_num as et_side. Grouping works as in the top/bottom
        // routine, but max_seq is computed per mo, main_code and track_num, so a group spanning
        // both tracks keeps one representative per track.
        sql = "with temp_pos as(\n" +
                "   select mo_code,dev_code,sub_code,pos_code,pos_type, track_num et_side, main_code,\n" +
                "   case when locgrp_flag=N'y' then mtrlloc_id else N'0' end  grp_seq,\n" +
                "   case when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by mo_code,main_code,track_num) else N'0' end max_seq\n" +
                "   from bs_mo_mtrlloc a  \n" +
                "   where org_code=:org_code and mo_code=:mo_code \n" +
                "   and track_num in (1,2) and is_mixed=N'n' and dosage>0 and is_main=N'y' and pos_type=4 \n";
        // This load check matches device, sub_code and pos_code exactly instead of comparing
        // main_code.
        if (mesp0049.equals(1)) {
            sql = sql +
                "        and exists( select 1 from mes_mo_mtrl_ld x \n" +
                "           where x.org_code=a.org_code and x.mo_code=a.mo_code and x.dev_code=a.dev_code and x.sub_code=a.sub_code and x.pos_code=a.pos_code \n" +
                "           and x.ld_date between :date1 and :date2 \n" +
                "       )\n";}
        // temp_board multiplies t_qty by joined_board when lbstat_type is 2 before subtracting the
        // tracked quantity; t_qty 50, joined_board 4 and track_qty 120 give v_qty 80. Any non-zero
        // pos_type is accepted. The outer query matches positions by main_code for pos_type 2 or
        // 4. avalib_fp_qtys is the smallest v_qtys on the side, counting 0 for a position without
        // board. o_etside_c is the highest et_side that has such a missing position, and dosage
        // and side_cn are fixed at 0.
        sql = sql +
                "),\n" +
                "temp_board as(\n" +
                "   select a.wpet_inc,a.mo_code,case when d.mo_code is null then a.dev_code else d.dev_code end dev_code,\n" +
                "   case when d.mo_code is null then a.sub_code else d.sub_code end sub_code, \n" +
                "   case when d.mo_code is null then a.pos_code else d.pos_code end pos_code,\n" +
                "   a.lpn_id,a.et_side,a.pos_type,a.ld_inc,a.mtrl_code, a.et_flag,a.lpn,\n" +
                "   a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end-case when b.wpet_inc is null then 0 else b.track_qty end v_qty,\n" +
                "   sum(a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end-case when b.wpet_inc is null then 0 else b.track_qty end)  over(partition by case when d.mo_code is null then a.dev_code else d.dev_code end,case when d.mo_code is null then a.sub_code else d.sub_code end,\n" +
                "   case when d.mo_code is null then a.pos_code else d.pos_code end) v_qtys,\n" +
                "   case when b.wpet_inc is null then null else N'e' end edit_type\n" +
                "       from mes_mo_wp_et a \n" +
                "       left join  mes_mo_wp_track b on a.wpet_inc=b.wpet_inc \n" +
                "       left join temp_pos c on a.dev_code=c.dev_code and a.sub_code=c.sub_code and a.pos_code=c.pos_code and c.max_seq<>N'0' \n" +
                "       left join temp_pos d on c.max_seq=d.grp_seq  \n" +
                "       where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "        and a.pos_type<>0  \n" +
                "        and a.created_date between :date1 and :date2\n" +
                "        and a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end >case when b.wpet_inc is null then 0 else b.track_qty end \n" +
                ") \n" +
                "select a.mo_code,a.dev_code,a.sub_code,a.pos_code,a.mtrl_code,a.wpet_inc,a.ld_inc,a.lpn_id,a.lpn,a.pos_type,a.et_side,0 dosage,a.flag,\n" +
                "   a.v_qty,a.v_qtys,a.is_cancel,avalib_fp_qtys,a.edit_type,0 track_qty,0 side_cn,a.o_etside_c \n" +
                "from( \n" +
                "    select a.mo_code,a.dev_code,a.sub_code,a.pos_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn_id,b.lpn,a.pos_type, a.et_side, \n" +
                "        case when b.et_flag is null then 0 else b.et_flag end flag,b.v_qty,b.v_qtys, \n" +
                "        max(case when b.dev_code is null then N'y' else N'n' end) over(partition by a.et_side) is_cancel, \n" +
                "        min(case when b.v_qtys is null then 0 else b.v_qtys end) over(partition by a.et_side) avalib_fp_qtys,  \n" +
                "        b.edit_type,\n" +
                "        max(case when b.dev_code is null then a.et_side else null end) over() o_etside_c     \n" +
                "        from temp_pos a \n" +
                "        left join temp_board b on a.dev_code=b.dev_code and a.sub_code=b.sub_code and case when a.pos_type in (2,4) then a.main_code else a.pos_code end = b.pos_code \n" +
                "        where a.grp_seq=a.max_seq \n" +
                "        order by a.et_side,a.dev_code,a.pos_code,b.wpet_inc\n" +
                ") a \n" +
                "where 1=1\n";
        // When mo_stat is not 4, one missing position or one zero remaining total on a side
        // removes that whole side from the TupeTape set, because avalib_fp_qtys is a minimum over
        // the side.
        if (moStat != 4) {
            sql = sql + "    and avalib_fp_qtys>0\n" +
                    "    and is_cancel=N'n' ";
        }
        // Kept separate from the HandTray set; both go to twoWayDstMoLbMtrl and are checked
        // against posType in the label loop.
        DataTable smtMesMoWpEtTraceBackTupeTape = masterDaoHelper.select(sql, selectParams);

        // The HandTray source takes mixed or track_num 0 main pos_type 4 locations with positive
        // dosage, grouped as in the top/bottom routine. Each representative is emitted twice, as
        // et_side 1 and et_side 2, with the same dosage and side_cn 2, so each location appears
        // under both sides.
        sql = "with tmp_srcloc as ( \n" +
                "    select mo_code,mtrlloc_id seq,dev_code,\n" +
                "       case when pos_type in(1,3) then pos_code else main_code end pos_code,\n" +
                "       pos_type,main_code,dosage,\n" +
                "        case when locgrp_flag=N'y' then mtrlloc_id else N'0' end grp_seq, \n" +
                "        case when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by  mo_code,main_code)  else N'0' end max_seq \n" +
                "    from bs_mo_mtrlloc a \n" +
                "    where org_code=:org_code and mo_code=:mo_code  \n" +
                "       and (is_mixed=N'y' or track_num=0) and dosage>0 and is_main=N'y' and pos_type=4 \n";
        // The load check compares main_code for pos_type 2 or 4 and pos_code otherwise, on the
        // same device and within the window.
        if (mesp0049.equals(1)) {
            sql = sql +
                "       and exists(select 1 from mes_mo_mtrl_ld x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.dev_code=x.dev_code \n" +
                "       and x.ld_date between :date1 and :date2\n" +
                "       and case when a.pos_type in(2,4) then a.main_code else a.pos_code end = case when x.pos_type in(2,4) then x.main_code else x.pos_code end \n" +
                "       ) \n";}
        // temp_board and the outer select mirror the top/bottom routine. Quantities are not scaled
        // by joined_board, grouped board rows are remapped to their representative's device and
        // position, and avalib_fp_qtys is each row's own v_qty.
        sql = sql +
                ")\n, temp_pos as( \n" +
                "    select mo_code,dev_code,pos_code,pos_type,1 et_side,min(seq) seq, \n" +
                "        max(dosage)/case when :lbstat_type=1 then 1 else :joined_board end dosage,2 side_cn\n" +
                "    from tmp_srcloc where grp_seq=max_seq  group by mo_code,dev_code,pos_code,pos_type \n" +
                "    union all \n" +
                "    select mo_code,dev_code,pos_code,pos_type,2 et_side,min(seq) seq,\n" +
                "        max(dosage)/case when :lbstat_type=1 then 1 else :joined_board end dosage,2 side_cn\n" +
                "    from tmp_srcloc \n" +
                "    where grp_seq=max_seq \n" +
                "    group by mo_code,dev_code,pos_code,pos_type  \n" +
                "), temp_board as( \n" +
                "    select a.wpet_inc,a.mo_code,case when d.mo_code is null then a.dev_code else d.dev_code end dev_code,\n" +
                "        case when d.mo_code is null then a.pos_code else d.pos_code end pos_code, a.track_num,a.lpn_id,a.et_side,a.ld_inc,a.mtrl_code, \n" +
                "        a.et_flag,a.lpn, a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end v_qty,\n" +
                "        sum(a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end) over(partition by case when d.mo_code is null then a.dev_code else d.dev_code end, \n" +
                "        case when d.mo_code is null then a.pos_code else d.pos_code end) v_qtys,  case when b.wpet_inc is null then null else N'e' end edit_type  \n" +
                "    from mes_mo_wp_et a \n" +
                "    left join  mes_mo_wp_track b on a.wpet_inc=b.wpet_inc\n" +
                "    left join tmp_srcloc c on a.dev_code=c.dev_code and a.pos_code=c.pos_code and c.max_seq<>N'0' and c.pos_type in (1,3) \n" +
                "    left join tmp_srcloc d on c.max_seq=d.grp_seq \n" +
                "    where a.org_code=:org_code and a.mo_code=:mo_code and a.pos_type in (2,4)  \n" +
                "    and a.created_date between :date1 and :date2 \n" +
                "    and a.t_qty>case when b.wpet_inc is null then 0 else b.track_qty end \n" +
                ") \n" +
                "select x.mo_code,x.dev_code,x.sub_code,x.pos_code,x.mtrl_code,x.wpet_inc,x.ld_inc,x.lpn_id,x.lpn,x.pos_type,x.et_side,x.dosage,\n" +
                "   x.flag,x.v_qty,x.v_qtys,x.is_cancel,avalib_fp_qtys,x.edit_type,0 track_qty,x.side_cn,null o_etside_c,x.seq\n" +
                "from( \n" +
                "    select a.mo_code,a.dev_code,N'-' sub_code,a.pos_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn_id,b.lpn,a.pos_type,\n" +
                "        a.et_side,a.dosage,case when b.et_flag is null then 0 else b.et_flag end flag,b.v_qty,b.v_qtys ,a.seq,\n" +
                "        max(case when b.dev_code is null then N'y' else N'n' end) over(partition by a.et_side) is_cancel,b.v_qty avalib_fp_qtys,\n" +
                "        b.edit_type,a.side_cn  \n" +
                "    from temp_pos a  \n" +
                "    left join temp_board b on a.dev_code=b.dev_code and a.pos_code=b.pos_code\n" +
                "    order by a.et_side,a.dev_code,a.pos_code,b.wpet_inc\n" +
                "    ) x \n" +
                "where 1=1\n";
        if (moStat != 4) {
            sql = sql + "    and avalib_fp_qtys>0\n" +
                    "    and is_cancel=N'n' ";
        }
        DataTable smtMesMoWpEtTraceBackHandTray = masterDaoHelper.select(sql, selectParams);
        // The PCB, load and progress sets are shared by both board sets and by every label of the
        // order.
        DataRow pcbRow = validatePcbTraceBack(selectParams);
        DataTable dsAssisLd = getAssisLd(selectParams);
        DataTable dsSrLd = getSrLd(selectParams);
        DataTable dsProg = getProg(selectParams);
        // track_num is returned under the et_side column name, and s_track_seq ranks labels within
        // each track by lbtrack_inc.
        sql = "select lbtrack_inc,lb_code,track_num et_side,lb_qty, rank() over(partition by track_num order by lbtrack_inc) s_track_seq,\n" +
                "  rank() over(partition by mo_code order by lbtrack_inc) s_mo_seq ,post_msg ,is_post ,created_date \n" +
                "from mes_mo_lb_track tr where org_code=:org_code and mo_code=:mo_code and is_post=N'n' and lbsrc_type=1  \n" +
                "   and created_date between :date1 and :date2 \n" +
                "   order by lbtrack_inc";
        DataTable lbTable = masterDaoHelper.selectTop(sql, selectParams, TRACE_MO_LABEL_COUNT);
        if (lbTable.isEmpty()) {
            return;
        }
        //循环标签
        for (DataRow labelRow : lbTable.getRows()) {
            try {
                if (labelCounter.decrementAndGet() > 0) {
                    // tupeTapePos covers posType 1 or 3 with an empty TupeTape set, and trayPos
                    // covers posType 2 or 3 with an empty HandTray set. The TupeTape check wins
                    // when both hold: posType 3 with both sets empty raises smt.msg.1000. Each
                    // message names the order, and as a BusinessException it stops this order once
                    // the label row is updated.
                    boolean tupeTapePos = smtMesMoWpEtTraceBackTupeTape.isEmpty()
                            && (posType == 1 || posType == 3);
                    boolean trayPos = smtMesMoWpEtTraceBackHandTray.isEmpty()
                            && (posType == 2 || posType == 3);
                    if (tupeTapePos) {
                        throw new BusinessException(
                                messageHelper.getAsFormat("smt.msg.1000"
                                        , new Object[]{params.getString("mo_code")}));
                    } else if (trayPos) {
                        throw new BusinessException(
                                messageHelper.getAsFormat("smt.msg.1001"
                                        , new Object[]{params.getString("mo_code")}));
                    } else {
                        smtAsmMtrlDstTraceBackService.twoWayDstMoLbMtrl(
                                moRow
                                , labelRow
                                , pcbRow
                                , smtMesMoWpEtTraceBackTupeTape
                                , smtMesMoWpEtTraceBackHandTray
                                , dsAssisLd
                                , dsSrLd
                                , dsProg);
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
                if (null != e.getMessage()
                        && e.getMessage().contains(SPECIAL_TRACE_ERR)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(e.getMessage());
                    }
                } else {
                    logger.error(e.getMessage(), e);
                }
                StringBuffer sb = new StringBuffer(e.getClass().getSimpleName()).append(":").append(e.getMessage());
                if (null != e.getStackTrace() && e.getStackTrace().length > 0) {
                    sb.append(":[").append(e.getStackTrace()[0]).append("]");
                }

                DataRow updateParams = new DataRowImpl();
                updateParams.setObject("is_post", "n");
                // As in the top/bottom routine, only the exception message is stored in post_msg.
                updateParams.setObject("post_msg", e.getMessage());
                updateParams.setObject("old_is_post", labelRow.getObject("is_post"));
                updateParams.setObject("old_post_msg", labelRow.getObject("post_msg"));
                updateParams.setObject("old_lbtrack_inc", labelRow.getObject("lbtrack_inc"));
                updateParams.setObject("old_org_code", selectParams.getObject("org_code"));
                masterDaoHelper.updateTable("mes_mo_lb_track", updateParams);
                if (e instanceof BusinessException) {
                    return;
                }
            }
        }
    }

    /**
     * Decides whether material with mtrl_spcl 4 is traced for the order and, if so, loads its
     * board rows. The returned row always carries pcbTrackFlag, and it carries pcbDataSet only
     * when the flag is 'y'.
     */
    private DataRow validatePcbTraceBack(DataRow params) {
        DataRow pcbRow = DataRowImpl.create();
        String sql = "select count(1) as cn from bs_mo_mtrlloc a inner join bs_mtrl b on a.mtrl_code  = b.mtrl_code and a.org_code = b.org_code " +
                " where a.org_code = :org_code and mo_code = :mo_code and mtrl_spcl = 4";
        Integer cn = masterDaoHelper.selectOne(sql, params).getInt("cn");
        // No location of the order uses such material, so the flag is 'n' and no further queries
        // run.
        if (cn == 0) {
            pcbRow.setString("pcbTrackFlag", "n");
            return pcbRow;
        }
        // bsGetPcbCanUseTag is given the keys aorg_code and amo_code; any pcb_tag other than 1
        // yields flag 'n'.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("aorg_code", params.getString("org_code"));
        checkParams.setString("amo_code", params.getString("mo_code"));

        DataRow pcbRet = bsService.bsGetPcbCanUseTag(checkParams);
        if (1 != pcbRet.getInt("pcb_tag")) {
            pcbRow.setString("pcbTrackFlag", "n");
            return pcbRow;
        }

        // temp_pos holds one row per mtrl_spcl 4 material on et_side 0. temp_board takes pos_type
        // 0 board rows created in the window that still have quantity left; main_code comes from
        // the load dated within mdate1 to mdate2, or '-'. The inner join on et_side admits only
        // board rows on side 0. The final filter keeps rows with positive avalib_fp_qtys, and
        // unlike the routines' own queries it applies whatever mo_stat is.
        sql = "with temp_pos as(\n" +
                "  select a.mtrl_code,0 et_side\n" +
                "  from bs_mo_mtrlloc a  \n" +
                "   \tinner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                "  where a.org_code=:org_code and a.mo_code=:mo_code and b.mtrl_spcl =4  group by a.mtrl_code\n" +
                "),\n" +
                "temp_board as(\n" +
                "  select a.*,\n" +
                "    a.t_qty-case when b.track_qty is null then 0 else b.track_qty end v_qty,\n" +
                "    sum(a.t_qty-case when b.track_qty is null then 0 else b.track_qty end) over(partition by a.et_side) v_qtys,\n" +
                "    case when b.track_qty is null then null else N'e' end edit_type, case when d.main_code is null then N'-' else d.main_code end main_code \n" +
                "  from mes_mo_wp_et a   inner join temp_pos c on a.mtrl_code=c.mtrl_code  left join  mes_mo_wp_track b on a.wpet_inc=b.wpet_inc\n" +
                "  left join mes_mo_mtrl_ld d on a.ld_inc=d.ld_inc and d.ld_date between :mdate1 and :mdate2 \n" +
                "  where a.org_code=:org_code and a.mo_code=:mo_code  and a.pos_type = 0  \n" +
                "    and a.t_qty>case when b.track_qty is null then 0 else b.track_qty end \n" +
                "    and a.created_date between :date1 and :date2  \n" +
                ")\n" +
                "select a.mo_code,a.mtrl_code,a.wpet_inc,a.ld_inc,a.lpn,a.lpn_id,a.et_side,a.flag, a.v_qty,a.v_qtys,a.is_cancel,\n" +
                "   avalib_fp_qtys,a.edit_type,a.o_etside_c,a.main_code \n" +
                "from(\n" +
                "  select b.mo_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn,b.lpn_id,a.et_side, case when b.et_flag is null then 0 else b.et_flag end flag,b.v_qty,b.v_qtys ,b.main_code,\n" +
                "    max(case when b.mtrl_code is null then N'y' else N'n' end) over(partition by a.et_side) is_cancel, \n" +
                "    min(case when b.v_qtys is null then 0 else b.v_qtys end) over(partition by a.et_side) avalib_fp_qtys, \n" +
                "    b.edit_type, max(case when b.mtrl_code is null then a.et_side else null end) over() o_etside_c \n" +
                "  from temp_pos a  \n" +
                "    inner join temp_board b on a.mtrl_code=b.mtrl_code and a.et_side= b.et_side  \n" +
                "  order by a.et_side,b.wpet_inc\n" +
                ") a \n" +
                "where is_cancel=N'n' and avalib_fp_qtys>0";
        // created_date of the order's bs_mo row, fetched through checkHelper, sets the lower load
        // bound: one day before creation up to one day after server time.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
        Date createDate = bsMoRow.getDate("created_date");

        // These keys are written into the caller's selectParams and remain there for the rest of
        // that routine.
        params.setObject("mdate1", DateTimeUtils.addDays(createDate, -1));
        params.setObject("mdate2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        pcbRow.setObject("pcbDataSet", masterDaoHelper.select(sql, params));
        pcbRow.setString("pcbTrackFlag", "y");
        return pcbRow;
    }

    /**
     * Loads of mtrl_spcl 2 or 3 material for the order, newest ld_inc first. The window is two
     * months before to one day after server time, independent of the order's tb_date window, and
     * only org_code and mo_code are read from params.
     */
    private DataTable getSrLd(DataRow params) {
        Calendar calendarBegin = Calendar.getInstance();
        calendarBegin.setTime(masterDaoHelper.getServerDateTime());
        calendarBegin.add(Calendar.MONTH, -2);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(masterDaoHelper.getServerDateTime());
        calendarEnd.add(Calendar.DATE, 1);

        DataRow selectParams = DataRowImpl.create();
        selectParams.setDate("date1", calendarBegin.getTime());
        selectParams.setDate("date2", calendarEnd.getTime());
        selectParams.setString("org_code", params.getString("org_code"));
        selectParams.setString("mo_code", params.getString("mo_code"));

        String sql = "select a.ld_inc,a.mtrl_code,a.lpn_id,a.lpn,a.ld_date,a.mo_code\n" +
                "from mes_mo_mtrl_ld a\n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                "where a.org_code=:org_code  and a.mo_code=:mo_code and b.mtrl_spcl in (2,3)\n" +
                "  and a.ld_date between :date1 and :date2 \n" +
                "order by a.ld_inc desc";
        DataTable dsSrLd = masterDaoHelper.select(sql, selectParams);
        return dsSrLd;
    }

    /**
     * Same window and parameters as getSrLd, but for mtrl_spcl 5, ordered by main_code and then
     * newest ld_inc first, and also returning main_code.
     */
    private DataTable getAssisLd(DataRow params) {
        Calendar calendarBegin = Calendar.getInstance();
        calendarBegin.setTime(masterDaoHelper.getServerDateTime());
        calendarBegin.add(Calendar.MONTH, -2);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(masterDaoHelper.getServerDateTime());
        calendarEnd.add(Calendar.DATE, 1);

        DataRow selectParams = DataRowImpl.create();
        selectParams.setDate("date1", calendarBegin.getTime());
        selectParams.setDate("date2", calendarEnd.getTime());
        selectParams.setString("org_code", params.getString("org_code"));
        selectParams.setString("mo_code", params.getString("mo_code"));

        String sql = "select a.ld_inc,a.mtrl_code,a.lpn_id,a.lpn,a.ld_date,a.mo_code,a.main_code\n" +
                "from mes_mo_mtrl_ld a\n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                "where a.org_code=:org_code   and a.mo_code=:mo_code   and b.mtrl_spcl in (5)\n" +
                "  and a.ld_date between :date1 and :date2\n" +
                "order by a.main_code,a.ld_inc desc";
        DataTable dsAssisLd = masterDaoHelper.select(sql, selectParams);

        return dsAssisLd;
    }

    /**
     * Progress rows of the order, highest seq first. A row with no tf_date gets the current server
     * time, so an open segment is treated as ending now.
     */
    private DataTable getProg(DataRow params) {
        DataRow selectParams = DataRowImpl.create();
        selectParams.setDate("cur_date", masterDaoHelper.getServerDateTime());
        selectParams.setString("org_code", params.getString("org_code"));
        selectParams.setString("mo_code", params.getString("mo_code"));
        String sql = "select tb_date,case when tf_date is null then :cur_date else tf_date end tf_date from bs_mo_prog where org_code=:org_code and mo_code=:mo_code order by  seq desc";
        DataTable dsProg = masterDaoHelper.select(sql, selectParams);
        return dsProg;
    }

}
