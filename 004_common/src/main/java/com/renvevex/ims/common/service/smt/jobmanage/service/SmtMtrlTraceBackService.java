/*
 * Runs a batch trace-back that hands unposted SMT label tracks to SmtMtrlDstTraceBackService
 * together with the material data each label needs. smtMtrlTraceBack walks the valid
 * organizations, selects MOs that have unposted label tracks from the last month, and sends each
 * MO to one of three routines according to bom_side, is_twoway, dev_model and twoway_whole_type.
 * Each routine reads the MO row and derives a position-type code and a date window around the
 * first progress date. It then queries remaining material for two position groups and loads PCB,
 * load and progress data through the helper methods before looping over the label tracks. One
 * AtomicInteger label budget is created per run and shared by every routine. A failing label has
 * its message written back onto its track row, and a BusinessException ends the labels of that MO.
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
 * Keeps no run state in fields: the label budget is a local of smtMtrlTraceBack and is passed down
 * as an argument, so each call starts with a fresh budget.
 */
public class SmtMtrlTraceBackService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * An exception whose message contains this code is logged at debug level instead of error
     * level; the label track row is still updated with the message in both cases.
     */
    private static final String SPECIAL_TRACE_ERR = "SMT1004";
    /**
     * Budget for one whole run, shared by all organizations and MOs. The routines decrement before
     * they test, so a budget of 10000 lets 9999 labels through: the label that brings the counter
     * to 0 is not traced.
     */
    private static final Integer TRACE_LABEL_COUNT = 10000;
    /**
     * Row limit passed to selectTop for the label tracks of one MO, so a single MO contributes at
     * most 200 labels per run even when the budget is larger.
     */
    private static final Integer TRACE_MO_LABEL_COUNT = 200;

    /**
     * Supplies the phase parameter mesp0049. When it equals 1, every position query keeps only
     * positions that have a matching load record in the date window.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Receives, for each label track, the MO row, the PCB row and the prepared data sets. It is
     * called through commonDstMoLbMtrl, topBotDstMoLbMtrl or twoWayDstMoLbMtrl, depending on the
     * routine.
     */
    @Autowired
    private SmtMtrlDstTraceBackService smtMtrlDstTraceBackService;

    /**
     * Used only by validatePcbTraceBack to ask whether PCB tracing is usable for the MO.
     */
    @Autowired
    private BsService bsService;

    /**
     * Returns the result row, which stays empty unless an MO routine throws; such exceptions are
     * logged, added through checkHelper.addJobException, and the loop goes on with the next MO.
     */
    public DataRow smtMtrlTraceBack() {
        if (logger.isDebugEnabled()) {
            logger.debug("smtMtrlTraceBackJob begin.");
        }
        var result = DataRowImpl.create();
        // Selects every valid organization except the one whose code is '.'; the query has no
        // ordering, so the database decides which organizations are served first when the budget
        // runs out.
        var sql = "select org_code from ims_org where is_valid=:is_valid and org_code<>:org_code";
        var params = DataRowImpl.create();
        params.setString("is_valid", "y");
        params.setString("org_code", ".");
        var dsOrg = masterDaoHelper.select(sql, params);
        // No valid organization means nothing to trace, and the empty result is returned at once.
        if (dsOrg.isEmpty()) {
            return result;
        }
        // An AtomicInteger is used as a mutable counter passed by reference, so decrements made
        // inside the MO routines are visible to the checks in this loop.
        var labelCount = new AtomicInteger(TRACE_LABEL_COUNT);
        // Process organization by organization until the label budget is used up.
        for (var orgRow : dsOrg.getRows()) {
            // The budget is checked again before each organization, so no MO query is issued once
            // a routine has used it up.
            if (labelCount.get() <= 0) {
                return result;
            }
            // SMT MOs of the organization with unposted label tracks from the last month.
            sql = "select a.org_code,a.mo_code,b.pl_code,a.bom_side,a.twoway_whole_type,d.is_twoway,d.dev_model\n" +
                    "from bs_mo_smt a " +
                    " inner join bs_mo c on a.org_code=c.org_code and a.mo_Code=c.mo_code\n" +
                    "   inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                    "   left join bs_pl_smt d on a.org_code=d.org_code and b.pl_code=d.pl_code\n" +
                    "where  a.org_code=:org_code and c.is_tf_lock=N'n' \n" +
                    "  and  exists (select 1 from mes_mo_lb_track x where x.created_date between :date1 and :date2 \n" +
                    "and x.is_post=N'n' and a.org_code=x.org_code and a.mo_code=x.mo_code)";
            // The window runs from server time minus one month to server time plus one day; for a
            // server time T it is T-1 month to T+1 day, and the extra day keeps rows stamped later
            // on the same day inside the range.
            var begDate = Calendar.getInstance();
            begDate.setTime(masterDaoHelper.getServerDateTime());
            begDate.add(Calendar.MONTH, -1);
            var endDate = Calendar.getInstance();
            endDate.setTime(masterDaoHelper.getServerDateTime());
            endDate.add(Calendar.DAY_OF_MONTH, 1);
            // A new parameter row is built for each organization; it reuses the variable of the
            // organization query.
            params = DataRowImpl.create();
            params.setDate("date1", begDate.getTime());
            params.setDate("date2", endDate.getTime());
            params.setString("org_code", orgRow.getString("org_code"));
            // Each returned row carries org_code and mo_code, which the MO routines reuse directly
            // as their query parameters. It also carries the line attributes is_twoway and
            // dev_model from the left-joined line table, so these may be null.
            var dsSmtMo = masterDaoHelper.select(sql, params);
            // An organization without qualifying MOs is skipped, and the budget is left unchanged.
            if (dsSmtMo.isEmpty()) {
                continue;
            }
            // Dispatch each MO by BOM side and line type.
            for (var moRow : dsSmtMo.getRows()) {
                // The try block wraps one MO, so an exception from one routine is recorded and the
                // next MO is still processed.
                try {
                    if (labelCount.get() > 0) {
                        // First case: bom_side 0 on a line with is_twoway 'y' and dev_model 1.
                        // Here twoway_whole_type picks the routine. Objects.equals also handles a
                        // null is_twoway when no line row was joined.
                        if (moRow.getInt("bom_side") == 0 && Objects.equals(moRow.getString("is_twoway"), "y") && moRow.getInt("dev_model") == 1) {
                            if (moRow.getInt("twoway_whole_type") == 0) {
                                topBotMoTraceBack(moRow, labelCount);
                            } else {
                                commonMoTraceBack(moRow, labelCount);
                            }
                        } else if (moRow.getInt("bom_side") != 0 && Objects.equals(moRow.getString("is_twoway"), "y") && moRow.getInt("dev_model") == 1) {
                            twoWayMoTraceBack(moRow, labelCount);
                        } else {
                            // Every other MO is split the same way as the first case. For example,
                            // bom_side 0 with twoway_whole_type 0 goes to topBotMoTraceBack, while
                            // bom_side 1 on a line that is not two-way goes to commonMoTraceBack.
                            if (moRow.getInt("bom_side") == 0 && moRow.getInt("twoway_whole_type") == 0) {
                                topBotMoTraceBack(moRow, labelCount);
                            } else {
                                commonMoTraceBack(moRow, labelCount);
                            }
                        }
                    } else {
                        // The budget ran out inside an earlier MO routine; the method returns at
                        // once and skips the remaining MOs and organizations.
                        return result;
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    // The exception is collected into the result row, so the caller sees every
                    // failed MO of the run and not only the first.
                    checkHelper.addJobException(result,ex);
                }
            }
        }
        return result;
    }

    // Trace back the labels of an ordinary SMT MO.
    private void commonMoTraceBack(DataRow params, AtomicInteger labelCount) {
        // The left join keeps the MO even when it has no bs_mo_smt row; in that case joined_board
        // and lbstat_type come from the missing columns.
        var sql = "select bs_mo.mo_stat, bs_mo.phase_code, bs_mo_smt.* from bs_mo " +
                "left join bs_mo_smt on bs_mo.mo_code = bs_mo_smt.mo_code and  bs_mo.org_code = bs_mo_smt.org_code " +
                "where bs_mo.org_code = :org_code and bs_mo.mo_code = :mo_code";
        var moRow = masterDaoHelper.selectOne(sql, params);
        // joined_board scales label-based quantities when lbstat_type is 2 and divides dosages in
        // the hand/tray query.
        var dJoinedBoard = moRow.getNumeric("joined_board");
        var dMoStat = moRow.getInt("mo_stat");
        var lbStatType = moRow.getInt("lbstat_type");
        // A joined_board of zero is replaced by one so that the multiply and divide in the SQL
        // stay meaningful; for example, a stored 0 behaves like a single board.
        if (NumberUtils.equal(dJoinedBoard, BigDecimal.ZERO)) {
            dJoinedBoard = BigDecimal.ONE;
        }
        // Read per organization and phase of this MO; the result decides whether the l_postype
        // query and both material queries are restricted to loaded positions.
        var mesp0049 = bsPhasePrmService.getInt(moRow.getString("org_code"), moRow.getString("phase_code"), "mesp0049", true);
        // l_postype: 3 if both kinds of position exist, 1 or 2 if only one does, 0 if none.
        sql = "select case when pos1=1 and pos2=2 then 3 " +
                "when pos1=1 then 1 when pos2=2 then 2 else 0 end l_postype\n" +
                "    from (select max(case when pos_type in (1,3) and case when is_mixed is null then N'n' else is_mixed end = N'n' and (top_dosage>0 and bot_dosage = 0 or top_dosage = 0 and bot_dosage>0 ) then 1 else 0 end) pos1,\n" +
                "    max(case when pos_type =2 or is_mixed = N'y' or top_dosage>0 and bot_dosage>0 then 2 else 0 end) pos2 ";
        // With mesp0049 equal to 1, only positions that have a load record in mes_mo_mtrl_ld count
        // toward l_postype. Positions that were never loaded then cannot demand material.
        if (mesp0049 == 1) {
            sql = sql + "from bs_mo_mtrlloc a where org_code = :org_code and mo_code = :mo_code and pos_type<>0 " +
                    "and exists( select 1 from mes_mo_mtrl_ld b where b.org_code=a.org_code and b.mo_code=a.mo_code " +
                    "and b.dev_code=a.dev_code and a.sub_code=b.sub_code and b.pos_code=a.pos_code)) x";
        } else {
            sql = sql + "from bs_mo_mtrlloc a where org_code = :org_code and mo_code = :mo_code " +
                    "and pos_type<>0 ) x";
        }
        // l_postype decides which empty material set is an error for each label: 1 needs the tape
        // set, 2 needs the hand/tray set, 3 needs both, and 0 needs neither.
        var l_postype = masterDaoHelper.selectOne(sql, params).getInt("l_postype");
        // min(tb_date) returns a single row that may hold null, so the code checks both for a row
        // and for a non-empty value.
        sql = "select min(tb_date) as tb_date from bs_mo_prog where org_code = :org_code and mo_code = :mo_code";
        var moDateTable = masterDaoHelper.select(sql, params);
        // Without a progress date, the current server time anchors the window.
        var l_prog = masterDaoHelper.getServerDateTime();
        if (moDateTable.isNotEmpty() && moDateTable.get(0).existsAndNotEmpty("tb_date")) {
            l_prog = moDateTable.get(0).getDate("tb_date");
        }
        // Search window: three days before the first board date up to two months after it.
        var begDate = Calendar.getInstance();
        // For an anchor date T, the window is T-3 days to T+2 months; the label tracks, work-piece
        // entries and load records are all filtered with it.
        begDate.setTime(l_prog);
        begDate.add(Calendar.DAY_OF_MONTH, -3);
        var endDate = Calendar.getInstance();
        endDate.setTime(l_prog);
        endDate.add(Calendar.MONTH, 2);
        // A separate parameter row is used because the label query, the material queries and the
        // helper methods all need the window dates. This same row is also passed to
        // validatePcbTraceBack, which adds mdate1 and mdate2 to it.
        var selectParams = DataRowImpl.create();
        selectParams.setDate("date1", begDate.getTime());
        selectParams.setDate("date2", endDate.getTime());
        selectParams.setString("org_code", params.getString("org_code"));
        selectParams.setString("mo_code", params.getString("mo_code"));
        // With lbstat_type 2, each entry quantity is multiplied by joined_board before tracked
        // quantity is subtracted. For example, t_qty 100, joined_board 4 and track_qty 150 give
        // v_qty 250.
        selectParams.setInt("lbstat_type", lbStatType);
        selectParams.setNumeric("joined_board", dJoinedBoard);
        // Remaining material per tape position.
                sql = "with temp_pos as( \n" +
                        "    select mo_code,dev_code,sub_code,pos_code,pos_type,0 et_side , case when locgrp_flag=N'y' then mtrlloc_id else N'0' end grp_seq,\n" +
                        "    case when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by mo_code,main_code) else N'0' end max_seq \n" +
                        "    from bs_mo_mtrlloc a where org_code=:org_code and mo_code=:mo_code and pos_type in (1,3) and dosage>0 and is_mixed=N'n' and (top_dosage>0 and bot_dosage=0 or top_dosage=0 and bot_dosage>0 ) and is_main=N'y' \n";
        // The load filter reuses the label window, so a position loaded only outside T-3 days to
        // T+2 months is left out.
        if (mesp0049 == 1) {
            sql += "      and exists( select 1 from mes_mo_mtrl_ld x  \n" +
                    "      where x.org_code=a.org_code and x.mo_code=a.mo_code and x.dev_code=a.dev_code and a.sub_code=x.sub_code and x.pos_code=a.pos_code \n" +
                    "         and x.ld_date between :date1 and :date2 \n" +
                    "        )   \n";
        }
        // temp_board remaps entries on any group member to the representative position through the
        // c and d joins. It sums the remaining quantity per position as v_qtys and marks entries
        // that already have a track row with edit_type 'e'.
        sql = sql + "), \n" +
                "temp_board as( \n" +
                "    select a.wpet_inc,a.mo_code,case when d.mo_code is null then a.dev_code else d.dev_code end dev_code,\n" +
                "    case when d.mo_code is null then a.sub_code else d.sub_code end sub_code,   \n" +
                "    case when d.mo_code is null then a.pos_code else d.pos_code end pos_code,\n" +
                "    a.track_num,a.lpn_id,a.et_side,a.pos_type,a.ld_inc,a.mtrl_code, a.et_flag,a.lpn,\n" +
                "    a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end-case when b.wpet_inc is null then 0 else b.track_qty end v_qty,\n" +
                "    sum(a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end-case when b.wpet_inc is null then 0 else b.track_qty end)  over(partition by   \n" +
                "    case when d.mo_code is null then a.dev_code else d.dev_code end,   \n" +
                "    case when d.mo_code is null then a.sub_code else d.sub_code end,\n" +
                "    case when d.mo_code is null then a.pos_code else d.pos_code end) v_qtys,\n" +
                "    case when b.wpet_inc is null then null else N'e' end edit_type,c.grp_seq,c.max_seq    \n" +
                "    from mes_mo_wp_et a   \n" +
                "    left join mes_mo_wp_track b on a.wpet_inc=b.wpet_inc\n" +
                "    left join temp_pos c on a.dev_code=c.dev_code and a.sub_code=c.sub_code and a.pos_code=c.pos_code and c.max_seq<>N'0'     \n" +
                "    left join temp_pos d on c.max_seq=d.grp_seq\n" +
                "    where a.org_code=:org_code and a.mo_code=:mo_code and a.pos_type in (1,3)  \n" +
                "    and a.created_date between :date1 and :date2 \n" +
                "    and a.t_qty*case when :lbstat_type=2 then :joined_board else 1 end >case when b.wpet_inc is null then 0 else b.track_qty end   \n" +
                ")\n" +
                "select a.mo_code,a.dev_code,a.sub_code,a.pos_code,a.mtrl_code,a.wpet_inc,a.ld_inc,a.lpn_id,a.lpn,a.pos_type,a.et_side,0 dosage,a.flag\n" +
                "   ,case when a.v_qty is null then 0 else a.v_qty end v_qty\n" +
                "   ,case when a.v_qtys is null then 0 else a.v_qtys end v_qtys\n" +
                "   ,a.is_cancel,a.avalib_fp_qtys,a.edit_type,0 track_qty,0 side_cn\n" +
                "from( \n" +
                "   select a.mo_code,a.dev_code,a.sub_code,a.pos_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn_id,b.lpn,a.pos_type, a.et_side,\n" +
                "   case when b.et_flag is null then 0 else b.et_flag end flag,b.v_qty,b.v_qtys,\n" +
                "   max(case when b.dev_code is null then N'y' else N'n' end) over(partition by a.et_side) is_cancel,\n";

        if (dMoStat != 4) {
            // Every position must still have material left.
            sql = sql + " min(case when b.v_qtys is null then 0 else b.v_qtys end) over(partition by a.et_side) avalib_fp_qtys,";
        } else {
            // MO status 4: material left on any position is enough.
            sql = sql + " max(case when b.v_qtys is null then 0 else b.v_qtys end) over(partition by a.et_side) avalib_fp_qtys,";
        }
        // Every required position is kept through the left join. is_cancel becomes 'y' on a side
        // when any of its positions has no remaining entry at all.
        sql = sql + "    b.edit_type \n" +
                "    from (select * from temp_pos where grp_seq=max_seq) a \n" +
                "    left join temp_board b on a.dev_code=b.dev_code and a.sub_code=b.sub_code and a.pos_code=b.pos_code \n" +
                "    order by a.et_side,a.dev_code,a.pos_code,b.wpet_inc\n" +
                ") a \n" +
                "where 1=1\n";
        // For a status other than 4, a side whose positions have v_qtys 30 and 0 gets a minimum of
        // 0, and all of its rows are dropped. With status 4 no filter is added, so rows without
        // material remain with v_qty 0.
        if (dMoStat != 4) {
            sql += "    and avalib_fp_qtys>0\n    and is_cancel=N'n' ";
        }
        // An empty result is not an error at this point; it only becomes one per label, depending
        // on l_postype.
        var smtMesMoWpEtTraceBackTupeTape = masterDaoHelper.select(sql, selectParams);
        // Remaining material per hand-placed or tray position.
                sql = "with temp_pos as(\n" +
                        "  select mo_code,dev_code,main_code,\n" +
                        "  max(case when (is_mixed=N'y' or (top_dosage>0 and bot_dosage>0)) and pos_type in(1,3) then pos_code else main_code end) pos_code,\n" +
                        "  case when pos_type in (1,3) then 2 else pos_type end pos_type,\n" +
                        "  0 et_side,\n" +
                        "  max(dosage)/case when :lbstat_type=1 then 1 else :joined_board end dosage,0 side_cn\n" +
                        "  from bs_mo_mtrlloc a  where org_code=:org_code and mo_code=:mo_code  and (pos_type =2 or pos_type =4 or is_mixed=N'y' or top_dosage>0 and bot_dosage>0 ) and dosage>0 and is_main=N'y'\n";
        // The load match compares main_code for pos_type 2 and pos_code otherwise, on both sides
        // of the join.
        if (mesp0049 == 1) {
            sql += "    and exists(select 1 from mes_mo_mtrl_ld x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.dev_code=x.dev_code and a.main_code=x.main_code \n" +
                    "    and x.ld_date between :date1 and :date2 \n" +
                    "    and case when a.pos_type=2 then a.main_code else a.pos_code end=case when x.pos_type=2 then x.main_code else x.pos_code end\n" +
                    "    )\n";
        }
        // In this set, remaining quantity is t_qty minus track_qty without the joined_board
        // factor, and avalib_fp_qtys is the single entry's v_qty rather than a side aggregate.
        sql = sql + "  group by a.mo_code,a.dev_code,a.main_code,pos_type\n" +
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
        if (dMoStat != 4) {
            sql += "    and avalib_fp_qtys>0\n    and is_cancel=N'n' ";
        }
        // The status filter works as in the tape query, so for status 4 the set can hold positions
        // that have no material.
        var smtMesMoWpEtTraceBackHandTray = masterDaoHelper.select(sql, selectParams);
                // Always returns a row; pcbTrackFlag is 'n' when PCB tracing does not apply, and
                // the destination service receives the row either way.
                var pcbRow = validatePcbTraceBack(selectParams);
        // These three sets are read once per MO and shared by all of its labels, so the
        // destination service sees the same snapshot for every label in this loop.
        var dsAssisLd = getAssisLd(selectParams);
        var dsSrLd = getSrLd(selectParams);
        var dsProg = getProg(selectParams);
        // Unposted label tracks of the MO, oldest first.
                sql = "select lbtrack_inc,lb_code,et_side,lb_qty,post_msg,is_post,created_date \n" +
                "from mes_mo_lb_track \n" +
                "where org_code=:org_code and mo_code=:mo_code \n" +
                "   and is_post=N'n' and lbsrc_type=0 \n" +
                "   and created_date between :date1 and :date2 \n" +
                "order by lbtrack_inc";
        // At most TRACE_MO_LABEL_COUNT rows are fetched, so an MO with more unposted labels is
        // continued by a later run.
        var dsLbTrack = masterDaoHelper.selectTop(sql, selectParams, TRACE_MO_LABEL_COUNT);
        // No labels means nothing is traced, and the budget is not touched.
        if (dsLbTrack.isEmpty()) {
            return;
        }
        for (var drTrack : dsLbTrack.getRows()) {
            try {
                // The budget is decremented before the test. When it reaches zero, the method
                // returns and the remaining rows of this MO are left as they are.
                if (labelCount.decrementAndGet() > 0) {
                    // The missing-material checks sit inside the loop so that the failure goes
                    // through the catch block. There it is written onto the first label row, and
                    // the BusinessException then ends the loop.
                    if (smtMesMoWpEtTraceBackTupeTape.isEmpty() && (l_postype == 1 || l_postype == 3)) {
                        throw new BusinessException(messageHelper.getAsFormat("smt.msg.1000", new Object[]{params.getString("mo_code")}));
                    }
                    if (smtMesMoWpEtTraceBackHandTray.isEmpty() && (l_postype == 2 || l_postype == 3)) {
                        throw new BusinessException(messageHelper.getAsFormat("smt.msg.1001", new Object[]{params.getString("mo_code")}));
                    }
                    // The destination service does the per-label work; any exception it throws is
                    // handled per label below.
                    smtMtrlDstTraceBackService.commonDstMoLbMtrl(moRow, drTrack, pcbRow, smtMesMoWpEtTraceBackTupeTape, smtMesMoWpEtTraceBackHandTray, dsAssisLd, dsSrLd, dsProg);
                } else {
                    return;
                }
            } catch (Exception ex) {
                // The message can be null for some exceptions, so it is tested before contains is
                // called.
                if (ex.getMessage() != null && ex.getMessage().contains(SPECIAL_TRACE_ERR)) {
                    // Special branch (SMT1004): no error log written.
                    if (logger.isDebugEnabled()) {
                        logger.debug(ex.getMessage());
                    }
                } else {
                    logger.error(ex.getMessage(), ex);
                }
                var sExMsg = new StringBuffer(ex.getClass().getSimpleName()).append(":").append(ex.getMessage());
                if (ex.getStackTrace() != null && ex.getStackTrace().length > 0) {
                    sExMsg.append(":[").append(ex.getStackTrace()[0]).append("]");
                }
                // The update sets is_post to 'n' and post_msg to the exception message. The old_
                // entries carry the current lbtrack_inc, org code, is_post and post_msg of this
                // row, which updateTable receives together with the new values.
                var updParams = new DataRowImpl();
                updParams.setObject("is_post", "n");
                // post_msg receives the raw message, which may be null for an exception without
                // one.
                updParams.setObject("post_msg", ex.getMessage());
                updParams.setObject("old_is_post", drTrack.getObject("is_post"));
                updParams.setObject("old_post_msg", drTrack.getObject("post_msg"));
                updParams.setObject("old_lbtrack_inc", drTrack.getObject("lbtrack_inc"));
                updParams.setObject("old_org_code", selectParams.getObject("org_code"));
                masterDaoHelper.updateTable("mes_mo_lb_track", updParams);
                // Any other exception only marks this label, and the loop moves on to the next
                // one.
                if (ex instanceof BusinessException) {
                    // A business error stops the remaining labels of this MO.
                    return;
                }
            }
        }
    }

    // Trace back the labels of an MO whose top and bottom sides are tracked separately.
    private void topBotMoTraceBack(DataRow params, AtomicInteger labelCount) {
        // The MO is read the same way as in commonMoTraceBack, and zero joined_board gets the same
        // substitution.
        var sql = "select bs_mo.mo_stat, bs_mo.phase_code, bs_mo_smt.* from bs_mo " +
                "left join bs_mo_smt on bs_mo.mo_code = bs_mo_smt.mo_code and  bs_mo.org_code = bs_mo_smt.org_code " +
                "where bs_mo.org_code = :org_code and bs_mo.mo_code = :mo_code";
        var moRow = masterDaoHelper.selectOne(sql, params);
        var dJoinedBoard = moRow.getNumeric("joined_board");
        var dMoStat = moRow.getInt("mo_stat");
        var lbStatType = moRow.getInt("lbstat_type");
        if (NumberUtils.equal(dJoinedBoard, BigDecimal.ZERO)) {
            dJoinedBoard = BigDecimal.ONE;
        }
        var mesp0049 = bsPhasePrmService.getInt(moRow.getString("org_code"), moRow.getString("phase_code"), "mesp0049", true);
        // A position counts as one-sided when top_dosage times bot_dosage is zero. Unlike the
        // common routine, is_mixed is ignored and mesp0049 does not filter this count.
        sql = "select case when pos1=1 and pos2=2 then 3  when pos1=1 then 1  when pos2=2 then 2  else 0 end l_postype  \n" +
                "from \n" +
                "   (select max(case when pos_type in (1,3) and top_dosage*bot_dosage=0 then 1 else 0 end) pos1,\n" +
                "       max(case when pos_type =2 or pos_type in(1,3) and top_dosage*bot_dosage>0 then 2 else 0 end) pos2\n" +
                "   from bs_mo_mtrlloc where org_code=:org_code and  mo_code=:mo_code and pos_type<>0 \n" +
                "   ) a";
        var l_postype = masterDaoHelper.selectOne(sql, params).getInt("l_postype");
        // With no counted position, the exception is thrown before any label is read; it reaches
        // the dispatcher, which records it in the job result, and no label row is updated.
        if (l_postype == 0) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1007", new Object[]{params.getString("mo_code")}));
        }
        sql = "select min(tb_date) as tb_date from bs_mo_prog where org_code = :org_code and mo_code = :mo_code";
        var moDateTable = masterDaoHelper.select(sql, params);
        var l_prog = masterDaoHelper.getServerDateTime();
        // As in the common routine, the earliest progress date anchors a window of three days
        // before to two months after.
        if (moDateTable.isNotEmpty() && moDateTable.get(0).existsAndNotEmpty("tb_date")) {
            l_prog = moDateTable.get(0).getDate("tb_date");
        }
        var begDate = Calendar.getInstance();
        begDate.setTime(l_prog);
        begDate.add(Calendar.DAY_OF_MONTH, -3);
        var endDate = Calendar.getInstance();
        endDate.setTime(l_prog);
        endDate.add(Calendar.MONTH, 2);
        var selectParams = DataRowImpl.create();
        selectParams.setDate("date1", begDate.getTime());
        selectParams.setDate("date2", endDate.getTime());
        selectParams.setString("org_code", params.getString("org_code"));
        selectParams.setString("mo_code", params.getString("mo_code"));
        selectParams.setInt("lbstat_type", lbStatType);
        selectParams.setNumeric("joined_board", dJoinedBoard);
        // Remaining material per tape position and board side.
        sql = "with temp_pos as(\n" +
                "   select mo_code,dev_code,sub_code,pos_code,pos_type\n" +
                "   ,case when top_dosage>0 then 1 else 2 end et_side,\n" +
                "   case when locgrp_flag=N'y' then mtrlloc_id else N'0' end  grp_seq,\n" +
                "   case when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by mo_code,main_code,case when top_dosage>0 then 1 else 2   end) else N'0' end max_seq\n" +
                "   from bs_mo_mtrlloc a \n" +
                "   where org_code=:org_code and mo_code=:mo_code and pos_type in (1,3) and (top_dosage>0 and bot_dosage=0 or top_dosage=0 and bot_dosage>0)  and is_main=N'y'\n";
        if (mesp0049 == 1) {
            sql += "       and exists( select 1 from mes_mo_mtrl_ld x  where x.org_code=a.org_code and x.mo_code=a.mo_code and x.dev_code=a.dev_code and x.sub_code=a.sub_code and x.pos_code=a.pos_code \n" +
                    "           and x.ld_date between :date1 and :date2 \n" +
                    "           )\n";
        }
        // The quantity factor differs from the other routines: lbstat_type 2 multiplies by 2, and
        // any other value multiplies by joined_board. For example, t_qty 50 gives 100 with
        // lbstat_type 2, and 200 with lbstat_type 1 and joined_board 4.
        sql = sql + "),\n" +
                "temp_board as( \n" +
                "    select a.wpet_inc,a.mo_code,\n" +
                "    case when d.mo_code is null then a.dev_code else d.dev_code end dev_code,\n" +
                "    case when d.mo_code is null then a.sub_code else d.sub_code end sub_code, \n" +
                "    case when d.mo_code is null then a.pos_code else d.pos_code end pos_code,a.track_num,a.lpn_id,a.et_side,a.pos_type,a.ld_inc,a.mtrl_code,a.et_flag,a.lpn,\n" +
                "    a.t_qty*case when :lbstat_type =2 then 2 else :joined_board end-case when b.wpet_inc is null then 0 else b.track_qty end v_qty,\n" +
                "    sum(a.t_qty*case when :lbstat_type =2 then 2 else :joined_board end-case when b.wpet_inc is null then 0 else b.track_qty end)  \n" +
                "    over(partition by case when d.mo_code is null then a.dev_code else d.dev_code end,case when d.mo_code is null then a.sub_code else d.sub_code end,\n" +
                "    case when d.mo_code is null then a.pos_code else d.pos_code end) v_qtys,\n" +
                "    case when b.wpet_inc is null then null else N'e' end edit_type\n" +
                "   from mes_mo_wp_et a   left join  mes_mo_wp_track b on a.wpet_inc=b.wpet_inc\n" +
                "    left join temp_pos c on a.dev_code=c.dev_code and a.sub_code=c.sub_code and a.pos_code=c.pos_code and c.max_seq<>N'0' \n" +
                "    left join temp_pos d on c.max_seq=d.grp_seq \n" +
                "    where a.org_code=:org_code and a.mo_code=:mo_code and a.pos_type in (1,3) \n" +
                "    and a.created_date between :date1 and :date2\n" +
                "    and a.t_qty*case when :lbstat_type =2 then 2 else :joined_board end >case when b.wpet_inc is null then 0 else b.track_qty end\n" +
                ") \n" +
                "select a.mo_code,a.dev_code,a.sub_code,a.pos_code,a.mtrl_code,a.wpet_inc,a.ld_inc,a.lpn_id,a.lpn,a.pos_type,a.et_side,0 dosage,a.flag, \n" +
                "   a.v_qty,a.v_qtys,a.is_cancel,avalib_fp_qtys,a.edit_type,0 track_qty,0 side_cn,a.o_etside_c\n" +
                "from( \n" +
                "    select a.mo_code,a.dev_code,a.sub_code,a.pos_code,b.mtrl_code,b.wpet_inc,b.ld_inc,b.lpn_id,b.lpn,a.pos_type, a.et_side,\n" +
                "    case when b.et_flag is null then 0 else b.et_flag end flag,b.v_qty,b.v_qtys,\n" +
                "    max(case when b.dev_code is null then N'y' else N'n' end) over(partition by a.et_side) is_cancel,\n" +
                "    min(case when b.v_qtys is null then 0 else b.v_qtys end) over(partition by a.et_side) avalib_fp_qtys, \n" +
                "    b.edit_type, \n" +
                "    max(case when b.dev_code is null then a.et_side else null end) over() o_etside_c\n" +
                "    from (select * from temp_pos where grp_seq=max_seq) a   \n" +
                "    left join temp_board b on a.dev_code=b.dev_code and a.sub_code=b.sub_code and a.pos_code=b.pos_code and a.et_side=b.et_side\n" +
                "   order by a.et_side,a.dev_code,a.pos_code,b.wpet_inc\n" +
                ") a \n" +
                "where 1=1\n";
        // avalib_fp_qtys is always the per-side minimum here, whatever the MO status. o_etside_c
        // names a side that has a position without an entry, or is null when every position has
        // one.
        if (dMoStat != 4) {
            sql = sql + "    and avalib_fp_qtys>0\n    and is_cancel=N'n' ";
        }
        var smtMesMoWpEtTraceBackTupeTape = masterDaoHelper.select(sql, selectParams);
        // Remaining material per hand-placed or tray position, split into top and bottom side.
        sql = "with tmp_srcloc as ( \n" +
                "    select mo_code,mtrlloc_id,dev_code,case when pos_type in(1,3) then pos_code else main_code end pos_code,pos_type,main_code,dosage,top_dosage,bot_dosage,  \n" +
                "    case when locgrp_flag=N'y' then mtrlloc_id else N'0' end grp_seq,\n" +
                "    case when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by mo_code,main_code)  else N'0' end max_seq\n" +
                "    from bs_mo_mtrlloc a \n" +
                "    where org_code=:org_code and mo_code=:mo_code and (pos_type in(2,4) or pos_type in (1,3) and top_dosage>0 and bot_dosage>0 ) and is_main=N'y'\n";
        if (mesp0049 == 1) {
            sql += "      and exists(select 1 from mes_mo_mtrl_ld x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.dev_code=x.dev_code \n" +
                    "      and x.ld_date between :date1 and :date2\n" +
                    "      and case when a.pos_type in(2,4) then a.main_code else a.pos_code end = case when x.pos_type in(2,4) then x.main_code else x.pos_code end \n" +
                    "      ) \n";
        }
        // Each source row can yield one row per side. For example, top_dosage 3 and bot_dosage 5
        // with lbstat_type 1 give side 1 with dosage 3 and side 2 with dosage 5, both with side_cn
        // 2.
        sql = sql + ") , \n" +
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
                "    a.track_num,a.lpn_id,a.et_side,a.ld_inc,a.mtrl_code, \n" +
                "    a.et_flag,a.lpn, \n" +
                "    a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end v_qty,\n" +
                "    sum(a.t_qty-case when b.wpet_inc is null then 0 else b.track_qty end) over(partition by a.dev_code,a.pos_code) v_qtys,  \n" +
                "    case when b.wpet_inc is null then null else N'e' end edit_type    \n" +
                "    from mes_mo_wp_et a  \n" +
                "    left join  mes_mo_wp_track b on a.wpet_inc=b.wpet_inc\n" +
                "    left join tmp_srcloc c on a.dev_code=c.dev_code and a.pos_code=c.pos_code and c.max_seq<>N'0' and c.pos_type in (1,3) \n" +
                "    left join tmp_srcloc d on c.max_seq=d.grp_seq  \n" +
                "    where a.org_code=:org_code and a.mo_code=:mo_code  and a.pos_type in (2,4)  \n" +
                "    and a.created_date between :date1 and :date2 \n" +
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
        if (dMoStat != 4) {
            sql += "    and avalib_fp_qtys>0\n    and is_cancel=N'n' ";
        }
        // Rows carry seq (the smallest mtrlloc_id in the group) and a null o_etside_c, so both
        // sets share the tape set's column layout.
        var smtMesMoWpEtTraceBackHandTray = masterDaoHelper.select(sql, selectParams);
                var pcbRow = validatePcbTraceBack(selectParams);
        var dsAssisLd = getAssisLd(selectParams);
        var dsSrLd = getSrLd(selectParams);
        var dsProg = getProg(selectParams);
        // Unposted label tracks of the MO, oldest first, ranked per side and per MO.
                sql = "select lbtrack_inc,lb_code,et_side,lb_qty, rank() over(partition by et_side order by lbtrack_inc) s_track_seq,\n" +
                "  rank() over(partition by mo_code order by lbtrack_inc) s_mo_seq ,post_msg, is_post, created_date \n" +
                "from mes_mo_lb_track tr where org_code=:org_code and mo_code=:mo_code and is_post=N'n' and lbsrc_type=0  \n" +
                "   and created_date between :date1 and :date2 \n" +
                "   order by lbtrack_inc";
        var dsLbTrack = masterDaoHelper.selectTop(sql, selectParams, TRACE_MO_LABEL_COUNT);
        if (dsLbTrack.isEmpty()) {
            return;
        }
        for (var drTrack : dsLbTrack.getRows()) {
            try {
                // The budget and error handling follow the same rules as in commonMoTraceBack.
                if (labelCount.decrementAndGet() > 0) {
                    if (smtMesMoWpEtTraceBackTupeTape.isEmpty() && (l_postype == 1 || l_postype == 3)) {
                        throw new BusinessException(messageHelper.getAsFormat("smt.msg.1000", new Object[]{params.getString("mo_code")}));
                    }
                    if (smtMesMoWpEtTraceBackHandTray.isEmpty() && (l_postype == 2 || l_postype == 3)) {
                        throw new BusinessException(messageHelper.getAsFormat("smt.msg.1001", new Object[]{params.getString("mo_code")}));
                    }
                    smtMtrlDstTraceBackService.topBotDstMoLbMtrl(moRow, drTrack, pcbRow, smtMesMoWpEtTraceBackTupeTape, smtMesMoWpEtTraceBackHandTray, dsAssisLd, dsSrLd, dsProg);
                } else {
                    return;
                }
            } catch (Exception ex) {
                if (ex.getMessage() != null && ex.getMessage().contains(SPECIAL_TRACE_ERR)) {
                    // Special branch (SMT1004): no error log written.
                    if (logger.isDebugEnabled()) {
                        logger.debug(ex.getMessage());
                    }
                } else {
                    logger.error(ex.getMessage(), ex);
                }
                var sExMsg = new StringBuffer(ex.getClass().getSimpleName()).append(":").append(ex.getMessage());
                if (ex.getStackTrace() != null && ex.getStackTrace().length > 0) {
                    sExMsg.append(":[").append(ex.getStackTrace()[0]).append("]");
                }
                var updParams = new DataRowImpl();
                updParams.setObject("is_post", "n");
                updParams.setObject("post_msg", ex.getMessage());
                updParams.setObject("old_is_post", drTrack.getObject("is_post"));
                updParams.setObject("old_post_msg", drTrack.getObject("post_msg"));
                updParams.setObject("old_lbtrack_inc", drTrack.getObject("lbtrack_inc"));
                updParams.setObject("old_org_code", selectParams.getObject("org_code"));
                masterDaoHelper.updateTable("mes_mo_lb_track", updParams);
                if (ex instanceof BusinessException) {
                    // A business error stops the remaining labels of this MO.
                    return;
                }
            }
        }
    }

    // Trace back the labels of an MO on a two-way line, tracked per track number.
    private void twoWayMoTraceBack(DataRow params, AtomicInteger labelCount) {
        // The MO is read the same way as in the other routines; only the position split and side
        // keys differ.
        var sql = "select bs_mo.mo_stat, bs_mo.phase_code, bs_mo_smt.* from bs_mo " +
                "left join bs_mo_smt on bs_mo.mo_code = bs_mo_smt.mo_code and  bs_mo.org_code = bs_mo_smt.org_code " +
                "where bs_mo.org_code = :org_code and bs_mo.mo_code = :mo_code";
        var moRow = masterDaoHelper.selectOne(sql, params);
        var dJoinedBoard = moRow.getNumeric("joined_board");
        var dMoStat = moRow.getInt("mo_stat");
        var lbStatType = moRow.getInt("lbstat_type");
        if (NumberUtils.equal(dJoinedBoard, BigDecimal.ZERO)) {
            dJoinedBoard = BigDecimal.ONE;
        }
        var mesp0049 = bsPhasePrmService.getInt(moRow.getString("org_code"), moRow.getString("phase_code"), "mesp0049", true);
        // l_postype: 3 if both kinds of position exist, 1 or 2 if only one does, 0 if none.
        sql = "select case when pos1=1 and pos2=2 then 3  when pos1=1 then 1\n" +
                "  when pos2=2 then 2  else 0 end l_postype\n" +
                "from ( \n" +
                "       select max(case when is_mixed=N'n' and track_num<>0 then 1 else 0 end) pos1, \n" +
                "           max(case when is_mixed = N'y' or track_num=0 then 2 else 0 end) pos2 \n" +
                "       from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and pos_type<>0 \n" +
                ") a";
        var l_postype = masterDaoHelper.selectOne(sql, params).getInt("l_postype");
        // Zero counted positions ends the routine before any label is read, as in
        // topBotMoTraceBack.
        if (l_postype == 0) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1007", new Object[]{params.getString("mo_code")}));
        }
        sql = "select min(tb_date) as tb_date from bs_mo_prog where org_code = :org_code and mo_code = :mo_code";
        var moDateTable = masterDaoHelper.select(sql, params);
        var l_prog = masterDaoHelper.getServerDateTime();
        if (moDateTable.isNotEmpty() && moDateTable.get(0).existsAndNotEmpty("tb_date")) {
            l_prog = moDateTable.get(0).getDate("tb_date");
        }
        var begDate = Calendar.getInstance();
        begDate.setTime(l_prog);
        begDate.add(Calendar.DAY_OF_MONTH, -3);
        var endDate = Calendar.getInstance();
        endDate.setTime(l_prog);
        endDate.add(Calendar.MONTH, 2);
        var selectParams = DataRowImpl.create();
        selectParams.setDate("date1", begDate.getTime());
        selectParams.setDate("date2", endDate.getTime());
        selectParams.setString("org_code", params.getString("org_code"));
        selectParams.setString("mo_code", params.getString("mo_code"));
        selectParams.setInt("lbstat_type", lbStatType);
        selectParams.setNumeric("joined_board", dJoinedBoard);
        // Remaining material per position on tracks 1 and 2.
                sql = "with temp_pos as(\n" +
                "   select mo_code,dev_code,sub_code,pos_code,pos_type, track_num et_side, main_code,\n" +
                "   case when locgrp_flag=N'y' then mtrlloc_id else N'0' end  grp_seq,\n" +
                "   case when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by mo_code,main_code,track_num) else N'0' end max_seq\n" +
                "   from bs_mo_mtrlloc a  \n" +
                "   where org_code=:org_code and mo_code=:mo_code \n" +
                "   and track_num in (1,2) and is_mixed=N'n' and dosage>0 and is_main=N'y' \n";
        if (mesp0049 == 1) {
            sql += "        and exists( select 1 from mes_mo_mtrl_ld x \n" +
                "           where x.org_code=a.org_code and x.mo_code=a.mo_code and x.dev_code=a.dev_code and x.sub_code=a.sub_code and x.pos_code=a.pos_code \n" +
                "           and x.ld_date between :date1 and :date2 \n" +
                "       )\n";
        }
        // temp_board takes every non-zero pos_type. The final join matches main_code for pos_type
        // 2 and 4 and pos_code otherwise, so hand and tray positions on a track are matched by
        // their main code.
        sql = sql + "),\n" +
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
        if (dMoStat != 4) {
            sql = sql + "    and avalib_fp_qtys>0\n    and is_cancel=N'n' ";
        }
        // Here too avalib_fp_qtys is the per-side minimum regardless of status, and only the final
        // filter depends on dMoStat.
        var smtMesMoWpEtTraceBackTupeTape = masterDaoHelper.select(sql, selectParams);
        // Remaining material per mixed or trackless position, counted for both sides.
        sql = "with tmp_srcloc as ( \n" +
                "    select mo_code,mtrlloc_id seq,dev_code,\n" +
                "       case when pos_type in(1,3) then pos_code else main_code end pos_code,\n" +
                "       pos_type,main_code,dosage,\n" +
                "        case when locgrp_flag=N'y' then mtrlloc_id else N'0' end grp_seq, \n" +
                "        case when locgrp_flag=N'y' then max(case when locgrp_flag=N'y' then mtrlloc_id else N'0' end) over(partition by  mo_code,main_code)  else N'0' end max_seq \n" +
                "    from bs_mo_mtrlloc a \n" +
                "    where org_code=:org_code and mo_code=:mo_code  \n" +
                "       and (is_mixed=N'y' or track_num=0) and dosage>0 and is_main=N'y' and pos_type<>0 \n";
        if (mesp0049 == 1) {
            sql += "       and exists(select 1 from mes_mo_mtrl_ld x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.dev_code=x.dev_code \n" +
                    "       and x.ld_date between :date1 and :date2\n" +
                    "       and case when a.pos_type in(2,4) then a.main_code else a.pos_code end = case when x.pos_type in(2,4) then x.main_code else x.pos_code end \n" +
                    "       ) \n";
        }
        // Both halves of the union read the same rows and differ only in et_side, so every such
        // position must be covered on both tracks.
        sql = sql + ")\n" +
                ", temp_pos as( \n" +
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
                "  x.flag,x.v_qty,x.v_qtys,x.is_cancel,avalib_fp_qtys,x.edit_type,0 track_qty,x.side_cn,null o_etside_c,x.seq\n" +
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
        if (dMoStat != 4) {
            sql += "    and avalib_fp_qtys>0\n    and is_cancel=N'n' ";
        }
        var smtMesMoWpEtTraceBackHandTray = masterDaoHelper.select(sql, selectParams);
                var pcbRow = validatePcbTraceBack(selectParams);
        var dsAssisLd = getAssisLd(selectParams);
        var dsSrLd = getSrLd(selectParams);
        var dsProg = getProg(selectParams);
        // Unposted label tracks of the MO, oldest first, ranked per track and per MO.
                sql = "select lbtrack_inc,lb_code,track_num et_side,lb_qty, rank() over(partition by track_num order by lbtrack_inc) s_track_seq,\n" +
                "  rank() over(partition by mo_code order by lbtrack_inc) s_mo_seq ,post_msg ,is_post ,created_date \n" +
                "from mes_mo_lb_track tr where org_code=:org_code and mo_code=:mo_code and is_post=N'n' and lbsrc_type=0  \n" +
                "   and created_date between :date1 and :date2 \n" +
                "   order by lbtrack_inc";
        var dsLbTrack = masterDaoHelper.selectTop(sql, selectParams, TRACE_MO_LABEL_COUNT);
        if (dsLbTrack.isEmpty()) {
            return;
        }
        for (var drTrack : dsLbTrack.getRows()) {
            try {
                if (labelCount.decrementAndGet() > 0) {
                    if (smtMesMoWpEtTraceBackTupeTape.isEmpty()&&(l_postype == 1 || l_postype == 3)) {
                        throw new BusinessException(messageHelper.getAsFormat("smt.msg.1000", new Object[]{params.getString("mo_code")}));
                    }
                    if (smtMesMoWpEtTraceBackHandTray.isEmpty()&&(l_postype == 2 || l_postype == 3)) {
                        throw new BusinessException(messageHelper.getAsFormat("smt.msg.1001", new Object[]{params.getString("mo_code")}));
                    }
                    // The same budget, error and BusinessException rules as in the other routines
                    // apply to each label.
                    smtMtrlDstTraceBackService.twoWayDstMoLbMtrl(moRow, drTrack, pcbRow, smtMesMoWpEtTraceBackTupeTape, smtMesMoWpEtTraceBackHandTray, dsAssisLd, dsSrLd, dsProg);
                } else {
                    return;
                }
            } catch (Exception ex) {
                if (ex.getMessage() != null && ex.getMessage().contains(SPECIAL_TRACE_ERR)) {
                    // Special branch (SMT1004): no error log written.
                    if (logger.isDebugEnabled()) {
                        logger.debug(ex.getMessage());
                    }
                } else {
                    logger.error(ex.getMessage(), ex);
                }
                var sExMsg = new StringBuffer(ex.getClass().getSimpleName()).append(":").append(ex.getMessage());
                if (ex.getStackTrace() != null && ex.getStackTrace().length > 0) {
                    sExMsg.append(":[").append(ex.getStackTrace()[0]).append("]");
                }
                var updParams = new DataRowImpl();
                updParams.setObject("is_post", "n");
                updParams.setObject("post_msg", ex.getMessage());
                updParams.setObject("old_is_post", drTrack.getObject("is_post"));
                updParams.setObject("old_post_msg", drTrack.getObject("post_msg"));
                updParams.setObject("old_lbtrack_inc", drTrack.getObject("lbtrack_inc"));
                updParams.setObject("old_org_code", selectParams.getObject("org_code"));
                masterDaoHelper.updateTable("mes_mo_lb_track", updParams);
                if (ex instanceof BusinessException) {
                    // A business error stops the remaining labels of this MO.
                    return;
                }
            }
        }
    }

    // Collects the available PCB material of the MO when PCB tracing applies; pcbTrackFlag tells whether it does.
    private DataRow validatePcbTraceBack(DataRow params) {
        // The returned row always has pcbTrackFlag. pcbDataSet is set only when the flag is 'y',
        // so the destination service must check the flag before reading the set.
        var pcbRow = DataRowImpl.create();
        // Counts this MO's position rows whose material has mtrl_spcl 4; a count of zero skips all
        // further PCB work.
        var sql = "select count(1) as cn from bs_mo_mtrlloc a " +
                "inner join bs_mtrl b on a.mtrl_code  = b.mtrl_code and a.org_code = b.org_code " +
                " where a.org_code = :org_code and mo_code = :mo_code and mtrl_spcl = 4";
        var cn = masterDaoHelper.selectOne(sql, params).getInt("cn");
        if (cn == 0) {
            pcbRow.setString("pcbTrackFlag", "n");
            return pcbRow;
        }
                var dic = DataRowImpl.create();
        dic.setString("aorg_code", params.getString("org_code"));
        dic.setString("amo_code", params.getString("mo_code"));
        // bsGetPcbCanUseTag takes the org and MO codes under the keys aorg_code and amo_code; any
        // pcb_tag other than 1 turns tracing off.
        var dr = bsService.bsGetPcbCanUseTag(dic);
                if (1 != (dr.getInt("pcb_tag"))) {
            pcbRow.setString("pcbTrackFlag", "n");
            return pcbRow;
        }
        // temp_pos lists each material with mtrl_spcl 4 once, on side 0. temp_board takes entries
        // with pos_type 0 that still have remaining quantity, and takes main_code from a load
        // record in the mdate window, or '-' when there is none.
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
        // Load records from one day before the MO was created up to one day after now.
                var dr1 = checkHelper.checkData("bs_mo", params, 1L);
        // The MO creation date anchors mdate1; the row comes from checkData on bs_mo with the same
        // org and MO codes.
        var dCreateDate = dr1.getDate("created_date");
        // mdate1 and mdate2 are added to the caller's selectParams row. Later helper calls receive
        // that row too, but getSrLd and getAssisLd build their own parameter rows.
        params.setObject("mdate1", DateTimeUtils.addDays(dCreateDate, -1));
        params.setObject("mdate2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        // Only rows from a side where every material has entries and the minimum remaining sum is
        // above zero reach the set.
        pcbRow.setObject("pcbDataSet", masterDaoHelper.select(sql, params));
        pcbRow.setString("pcbTrackFlag", "y");
        return pcbRow;
    }

    // Loads of materials with mtrl_spcl 2 or 3 from the last two months, newest first.
    private DataTable getSrLd(DataRow params) {
        // This window is anchored on server time, not on the MO progress date: T-2 months to T+1
        // day for a server time T.
        var begDate = Calendar.getInstance();
        begDate.setTime(masterDaoHelper.getServerDateTime());
        begDate.add(Calendar.MONTH, -2);
        var endDate = Calendar.getInstance();
        endDate.setTime(masterDaoHelper.getServerDateTime());
        endDate.add(Calendar.DAY_OF_MONTH, 1);
        // A fresh row binds only the keys this query uses, so the caller's extra keys such as
        // lbstat_type are not passed.
        var params1 = DataRowImpl.create();
        params1.setDate("date1", begDate.getTime());
        params1.setDate("date2", endDate.getTime());
        params1.setString("org_code", params.getString("org_code"));
        params1.setString("mo_code", params.getString("mo_code"));
        var sql = "select a.ld_inc,a.mtrl_code,a.lpn_id,a.lpn,a.ld_date,a.mo_code\n" +
                "from mes_mo_mtrl_ld a\n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                "where a.org_code=:org_code  and a.mo_code=:mo_code and b.mtrl_spcl in (2,3)\n" +
                "  and a.ld_date between :date1 and :date2 \n" +
                "order by a.ld_inc desc";
        // Newest load first, by ld_inc descending, so the destination service meets the latest
        // load of each material first.
        var dsSrLd = masterDaoHelper.select(sql, params1);
        return dsSrLd;
    }

    // Loads of materials with mtrl_spcl 5 from the last two months, per main code, newest first.
    private DataTable getAssisLd(DataRow params) {
        // The window has the same span as in getSrLd, also anchored on current server time.
        var begDate = Calendar.getInstance();
        begDate.setTime(masterDaoHelper.getServerDateTime());
        begDate.add(Calendar.MONTH, -2);
        var endDate = Calendar.getInstance();
        endDate.setTime(masterDaoHelper.getServerDateTime());
        endDate.add(Calendar.DAY_OF_MONTH, 1);
        var params1 = DataRowImpl.create();
        params1.setDate("date1", begDate.getTime());
        params1.setDate("date2", endDate.getTime());
        params1.setString("org_code", params.getString("org_code"));
        params1.setString("mo_code", params.getString("mo_code"));
        var sql = "select a.ld_inc,a.mtrl_code,a.lpn_id,a.lpn,a.ld_date,a.mo_code,a.main_code\n" +
                "from mes_mo_mtrl_ld a\n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                "where a.org_code=:org_code   and a.mo_code=:mo_code   and b.mtrl_spcl in (5)\n" +
                "  and a.ld_date between :date1 and :date2\n" +
                "order by a.main_code,a.ld_inc desc";
        // Rows are grouped by main_code and, within it, ordered newest first by ld_inc.
        var dsAssisLd = masterDaoHelper.select(sql, params1);
        return dsAssisLd;
    }

    // Progress periods of the MO, newest first; an open period ends at the current time.
    private DataTable getProg(DataRow params) {
        var params1 = DataRowImpl.create();
        // cur_date stands in for tf_date on periods that have none yet, so every period has an
        // end.
        params1.setDate("cur_date", masterDaoHelper.getServerDateTime());
        params1.setString("org_code", params.getString("org_code"));
        params1.setString("mo_code", params.getString("mo_code"));
        // Rows come back in descending seq order; the SQL already replaces a null tf_date with
        // cur_date.
        var sql = "select tb_date,case when tf_date is null then :cur_date else tf_date end tf_date from bs_mo_prog where org_code=:org_code and mo_code=:mo_code order by  seq desc";
        var dsProg = masterDaoHelper.select(sql, params1);
        // A missing tb_date falls back to the MO creation date.
        var dr = checkHelper.checkData("bs_mo", params, 1L);
        // The MO row is read once before the loop, even when no period needs the fallback.
        var dCreateDate = dr.getDate("created_date");
        // Rows are changed in place, so the returned table is the same one that the select
        // produced.
        dsProg.forEach(dr1->{
            if(dr1.notExistsOrIsEmpty("tb_date")) {
                dr1.setObject("tb_date", dCreateDate);
            }
        });
        return dsProg;
    }
}
