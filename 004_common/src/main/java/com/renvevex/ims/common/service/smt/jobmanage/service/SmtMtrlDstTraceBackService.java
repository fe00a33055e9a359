/*
 * Traces the material used by one production label back to the feeder loads it came from. A
 * standard quantity is charged per slot, first across tape rows and then across hand-tray rows,
 * and each charge is recorded in mes_mo_wp_track and mes_mo_trace_mtrl. Three public entry points
 * share this flow. The first ignores board sides. The other two allocate only rows on the label's
 * et_side and differ in the side value they store in trace rows. Each then marks the label's
 * mes_mo_lb_track row posted and runs the PCB, SR and assist-material traces in that order.
 * Quantities on the passed-in rows are lowered in place, so callers see what is left.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-call state in fields: every running total lives in local variables and in the
 * argument rows and tables. The class uses the masterDaoHelper, messageHelper and uuidHelper
 * members it inherits from BaseService for database access, error texts and trace ids.
 */
public class SmtMtrlDstTraceBackService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Allocates one label's consumption across every tape and hand-tray row without looking at
     * board side. The steps run in a fixed order. First comes the hand-tray shortage check, which
     * runs before any write. Then tape rows are allocated, then hand-tray rows. Only after both
     * loops are the collected mes_mo_trace_mtrl rows inserted, in one call. Rows of one
     * dev_code+pos_code slot must sit next to each other in each table, because a slot's running
     * totals reset whenever the key differs from the previous processed row.
     */
    @MasterTransactional
    public void commonDstMoLbMtrl(DataRow moRow, DataRow labelRow, DataRow pcbRow, DataTable smtMesMoWpEtTraceBackTupeTape, DataTable smtMesMoWpEtTraceBackHandTray, DataTable dsAssisLd, DataTable dsSrLd, DataTable dsProg) {
        Integer albstatType = moRow.getInt("lbstat_type");
        BigDecimal ajoinBoard = moRow.getNumeric("joined_board");
        Integer moStat = moRow.getInt("mo_stat");
        BigDecimal stdQty = BigDecimal.ONE;
        // stdQty is the share of one panel this label stands for. It is lb_qty divided by
        // joined_board, capped at 1. It stays at 1 unless lbstat_type is 1 and lb_qty is present
        // and positive. Example: lb_qty 3 on a 4-up board gives 0.75, while lb_qty 8 on a 4-up
        // board gives 2, which is cut back to 1.
        if (albstatType == 1) {
            if (labelRow.existsAndNotEmpty("lb_qty") && NumberUtils.greater(labelRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                stdQty = NumberUtils.divide(labelRow.getNumeric("lb_qty"), ajoinBoard);
                if (NumberUtils.greater(stdQty, BigDecimal.ONE)) {
                    stdQty = BigDecimal.ONE;
                }
            }
        }
        // When mo_stat is 4 this shortage check is skipped and allocation goes ahead with whatever
        // is on hand. Otherwise every hand-tray row, including rows whose v_qty is already zero,
        // must have v_qtys of at least dosage times stdQty.
        if (moStat != 4 && smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
            for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
                // Example: dosage 3 and stdQty 0.75 need v_qtys of 2.25. A row holding 2 raises
                // smt.msg.1002 with its material code, v_qtys and dosage, and nothing has been
                // written at that point.
                if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty))) {
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.1002",
                            smtMesMoWpEtTraceBack.getString("mtrl_code"), smtMesMoWpEtTraceBack.getNumeric("v_qtys"), smtMesMoWpEtTraceBack.getNumeric("dosage")));
                }
            }
        }
        // Collects the mes_mo_trace_mtrl rows from both loops for a single insert at the end.
        // Until then they are not in the table, so the duplicate lookups inside the loops only
        // find trace rows that existed before this call, not rows queued earlier in it.
        DataTable insertTable = new DataTable();
        if (smtMesMoWpEtTraceBackTupeTape.isNotEmpty()) {
            // Tape slot state. lAllStr is the key of the slot being filled. lSlQty is the quantity
            // still wanted when a row is reached. lModQty is what remains after subtracting that
            // row's v_qty.
            BigDecimal lvQty = BigDecimal.ZERO;
            String lAllStr = "";
            BigDecimal lSlQty = BigDecimal.ZERO;
            BigDecimal lModQty = BigDecimal.ZERO;
            // lNext stays n while the current slot still needs material and turns y once the need
            // has been met. From then on the slot's later rows take nothing.
            String lNext = "y";
            for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackTupeTape.getRows()) {
                lvQty = smtMesMoWpEtTraceBack.getNumeric("v_qty");
                // Rows with nothing left are skipped completely. They neither start nor continue a
                // slot, and their avalib_fp_qtys is left untouched.
                if (NumberUtils.lessEqual(lvQty, BigDecimal.ZERO)) {
                    continue;
                }
                // Outside mo_stat 4, a row whose avalib_fp_qtys is below stdQty stops the whole
                // trace with smt.msg.1003. The message names the row with the smallest v_qty in
                // the entire tape table, which need not be the row that failed. Rows handled
                // before this one have already written their mes_mo_wp_track records.
                if (moStat != 4 && NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty)) {
                    DataRow minQtyRow = getTraceBackMinVqtyMtrlCode(smtMesMoWpEtTraceBackTupeTape);
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.1003",
                            minQtyRow.getString("mtrl_code"), minQtyRow.getString("pos_code")));
                }
                // A row continues the current slot only when its dev_code+pos_code equals the key
                // of the previous processed row. In that case the remainder left by that row
                // becomes this row's need. Any other key starts a new slot that wants exactly
                // stdQty. If rows of one slot are not adjacent, the slot is started again and
                // charged a second stdQty.
                if (!StringUtils.isEmpty(lAllStr) && lAllStr.equals(smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code"))) {
                    lSlQty = lModQty;
                } else {
                    lAllStr = smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code");
                    lModQty = BigDecimal.ZERO;
                    lSlQty = stdQty;
                    lNext = "n";
                }
                // A positive lModQty means this row cannot cover the need. Zero or negative means
                // it covers the need with that much to spare. Example with stdQty 1: v_qty 0.4
                // leaves 0.6 for the next row of the slot. If that row has v_qty 2, then 0.6 minus
                // 2 gives -1.4.
                lModQty = NumberUtils.subtract(lSlQty, lvQty);
                DataRow selectParams = DataRowImpl.create();
                selectParams.setLong("wpet_inc", smtMesMoWpEtTraceBack.getLong("wpet_inc"));
                // This lookup runs for every processed row, whichever branch follows, so the
                // insert-or-update choice below knows whether this load entry already has a track
                // record.
                DataRow wpTrackRow = masterDaoHelper.selectOne("select * from mes_mo_wp_track where wpet_inc =:wpet_inc", selectParams);
                // The row is too small for what is wanted, so its whole v_qty is used and lNext
                // stays n. The next row of the same slot is then asked for the remainder. In the
                // example, stdQty 1 with v_qty 0.4 zeroes this row, tracks 0.4 and passes 0.6 on.
                if (NumberUtils.greater(lModQty, BigDecimal.ZERO) && Objects.equals("n", lNext)) {
                    smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
                    // Every processed tape row has avalib_fp_qtys lowered by stdQty, in all three
                    // branches. This includes rows that give nothing because their slot is already
                    // satisfied.
                    smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
                    if (null == wpTrackRow) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", moRow.getObject("org_code"));
                        insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                        insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                        insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                        insertParams.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
                        insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                        // lSlQty minus lModQty equals the row's original v_qty, which is
                        // everything the row had and so exactly what was taken from it.
                        insertParams.setObject("track_qty", NumberUtils.subtract(lSlQty, lModQty));
                        masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                        // edit_type E is set on the caller's row only when a new track record is
                        // inserted. Updating an existing record leaves edit_type as it was.
                        smtMesMoWpEtTraceBack.setString("edit_type", "E");
                    } else {
                        DataRow updateParams = new DataRowImpl();
                        // Adds this label's take to the existing track_qty. The sum is old +
                        // lSlQty - lModQty, which works out to old + v_qty.
                        updateParams.setObject("track_qty", NumberUtils.subtract(NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lSlQty), lModQty));
                        // The previous track_qty and the row's wpet_inc go to updateTable under
                        // old_-prefixed names, next to the new track_qty.
                        updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                        updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                    }
                    selectParams = DataRowImpl.create();
                    selectParams.setString("org_code", moRow.getString("org_code"));
                    selectParams.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                    selectParams.setString("mo_code", moRow.getString("mo_code"));
                    selectParams.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                    selectParams.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                    selectParams.setString("lb_code", labelRow.getString("lb_code"));
                    selectParams.setInt("et_side", labelRow.getInt("et_side"));
                    // Looks for a trace row with the same org, load, order, material, lpn_id,
                    // label and the label's et_side. A hit is allowed only when the label also has
                    // a mes_mo_lb_track record. Otherwise smt.msg.1004 is raised with the load,
                    // order, label, side, material and lpn_id.
                    DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams);
                    if (mtrlTraceRow != null) {
                        selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", moRow.getString("org_code"));
                        selectParams.setString("mo_code", moRow.getString("mo_code"));
                        selectParams.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams.setInt("et_side", labelRow.getInt("et_side"));
                        String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                        if (!masterDaoHelper.hasData(sql, selectParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                    smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                    labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                    smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                        }
                    }

                    // The trace row takes org_code and mo_code from the order, the load, material
                    // and lpn fields from the tape row, and lb_code and et_side from the label. It
                    // gets a fresh id from uuidHelper.
                    DataRow insertParams = DataRowImpl.create();
                    insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                    insertParams.setObject("org_code", moRow.getObject("org_code"));
                    insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                    insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                    insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                    insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                    // lpn falls back to a dash when the source row has none. molb_code is written
                    // as a dash in every trace row this class creates.
                    insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                    insertParams.setObject("molb_code", "-");
                    insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                    insertParams.setObject("et_side", labelRow.getObject("et_side"));
                    insertTable.add((DataRowImpl) insertParams);
                } else if (NumberUtils.lessEqual(lModQty, BigDecimal.ZERO) && Objects.equals("n", lNext)) {
                    smtMesMoWpEtTraceBack.setNumeric("v_qty", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lSlQty));
                    smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
                    if (null == wpTrackRow) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", moRow.getObject("org_code"));
                        insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                        insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                        insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                        insertParams.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
                        insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                        insertParams.setObject("track_qty", lSlQty);
                        masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                        smtMesMoWpEtTraceBack.setString("edit_type", "E");
                    } else {
                        DataRow updateParams = new DataRowImpl();
                        updateParams.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lSlQty));
                        updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                        updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                    }
                    // Zeroing lModQty means the slot's next row starts with lSlQty 0. Its lModQty
                    // then goes negative, but because lNext is y, that row can only reach the
                    // final branch.
                    lModQty = BigDecimal.ZERO;
                    lNext = "y";


                    selectParams = DataRowImpl.create();
                    selectParams.setString("org_code", moRow.getString("org_code"));
                    selectParams.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                    selectParams.setString("mo_code", moRow.getString("mo_code"));
                    selectParams.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                    selectParams.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                    selectParams.setString("lb_code", labelRow.getString("lb_code"));
                    selectParams.setInt("et_side", labelRow.getInt("et_side"));
                    DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams);
                    if (mtrlTraceRow != null) {
                        selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", moRow.getString("org_code"));
                        selectParams.setString("mo_code", moRow.getString("mo_code"));
                        selectParams.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams.setInt("et_side", labelRow.getInt("et_side"));
                        String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                        if (!masterDaoHelper.hasData(sql, selectParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                    smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                    labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                    smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                        }
                    }
                    DataRow insertParams = DataRowImpl.create();
                    insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                    insertParams.setObject("org_code", moRow.getObject("org_code"));
                    insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                    insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                    insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                    insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                    insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                    insertParams.setObject("molb_code", "-");
                    insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                    insertParams.setObject("et_side", labelRow.getObject("et_side"));
                    insertTable.add((DataRowImpl) insertParams);
                } else {
                    smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
                }
            }
        }
        // Hand-tray allocation works the other way round. Instead of carrying a remaining need
        // from row to row, it adds up the v_qty seen so far in the slot and compares the sum with
        // the slot's dosage scaled by stdQty. This loop also runs when mo_stat is 4, where the
        // shortage check above was skipped.
        if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
            BigDecimal lvQty = BigDecimal.ZERO;
            String lAllStr = "";
            BigDecimal lSlQty = BigDecimal.ZERO;
            BigDecimal lModQty = BigDecimal.ZERO;
            String lNext = "y";
            // stdDs is set when each slot starts. Until then it is 0, but the first processed row
            // always starts a slot because lAllStr is still empty.
            BigDecimal stdDs = BigDecimal.ZERO;
            for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
                lvQty = smtMesMoWpEtTraceBack.getNumeric("v_qty");
                if (NumberUtils.lessEqual(lvQty, BigDecimal.ZERO)) {
                    continue;
                }
                // A new dev_code+pos_code key resets the running sum and lNext and fixes stdDs
                // from the slot's first row. Later rows of the slot are measured against that
                // first row's dosage. Example: dosage 3 with stdQty 1 gives stdDs 3.
                if (StringUtils.isEmpty(lAllStr) || !lAllStr.equals(smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code"))) {
                    lAllStr = smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code");
                    lModQty = BigDecimal.ZERO;
                    lSlQty = BigDecimal.ZERO;
                    lNext = "n";
                    stdDs = NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty);
                }
                // This is the running total of v_qty over the slot's processed rows, including
                // this one. It keeps growing after the need is met, which keeps the slot's later
                // rows out of the first branch.
                lSlQty = NumberUtils.add(lSlQty, lvQty);
                DataRow selectParams = DataRowImpl.create();
                selectParams.setLong("wpet_inc", smtMesMoWpEtTraceBack.getLong("wpet_inc"));
                DataRow wpTrackRow = masterDaoHelper.selectOne("select * from mes_mo_wp_track where wpet_inc =:wpet_inc", selectParams);
                // The total is still below stdDs, so this row is used up completely and tracked
                // with its full v_qty. With stdDs 3, a first row with v_qty 2 gives a total of 2,
                // so it is zeroed and tracks 2.
                if (NumberUtils.less(lSlQty, stdDs)) {
                    lModQty =lvQty;
                    smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
                    // v_qtys drops by the full stdDs on every processed hand-tray row, whichever
                    // branch applies, not by the amount actually taken from that row.
                    smtMesMoWpEtTraceBack.setNumeric("v_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
                    if (null == wpTrackRow) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", moRow.getObject("org_code"));
                        insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                        insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                        insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                        insertParams.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
                        insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                        insertParams.setObject("track_qty", lModQty);
                        masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                        smtMesMoWpEtTraceBack.setString("edit_type", "E");
                    } else {
                        DataRow updateParams = new DataRowImpl();
                        updateParams.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lModQty));
                        updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                        updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                    }

                    selectParams = DataRowImpl.create();
                    selectParams.setString("org_code", moRow.getString("org_code"));
                    selectParams.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                    selectParams.setString("mo_code", moRow.getString("mo_code"));
                    selectParams.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                    selectParams.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                    selectParams.setString("lb_code", labelRow.getString("lb_code"));
                    selectParams.setInt("et_side", labelRow.getInt("et_side"));
                    DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams);
                    if (mtrlTraceRow != null) {
                        selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", moRow.getString("org_code"));
                        selectParams.setString("mo_code", moRow.getString("mo_code"));
                        selectParams.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams.setInt("et_side", labelRow.getInt("et_side"));
                        String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                        if (!masterDaoHelper.hasData(sql, selectParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                    smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                    labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                    smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                        }
                    }
                    DataRow insertParams = DataRowImpl.create();
                    insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                    insertParams.setObject("org_code", moRow.getObject("org_code"));
                    insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                    insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                    insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                    insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                    insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                    insertParams.setObject("molb_code", "-");
                    insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                    insertParams.setObject("et_side", labelRow.getObject("et_side"));
                    insertTable.add((DataRowImpl) insertParams);
                } else if (NumberUtils.greaterEqual(lSlQty, stdDs) && Objects.equals("n", lNext)) {
                    BigDecimal tmpQty = NumberUtils.subtract(lSlQty, lvQty);
                    lModQty = NumberUtils.subtract(stdDs, tmpQty);

                    smtMesMoWpEtTraceBack.setNumeric("v_qty", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty));
                    smtMesMoWpEtTraceBack.setNumeric("v_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
                    if (null == wpTrackRow) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", moRow.getObject("org_code"));
                        insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                        insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                        insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                        insertParams.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
                        insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                        insertParams.setObject("track_qty", lModQty);
                        masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                        smtMesMoWpEtTraceBack.setString("edit_type", "E");
                    } else {
                        DataRow updateParams = new DataRowImpl();
                        updateParams.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lModQty));
                        updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                        updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                    }
                    // After this point, every further row of the slot has a total of at least
                    // stdDs and lNext y, so it reaches only the last branch.
                    lNext = "y";


                    selectParams = DataRowImpl.create();
                    selectParams.setString("org_code", moRow.getString("org_code"));
                    selectParams.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                    selectParams.setString("mo_code", moRow.getString("mo_code"));
                    selectParams.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                    selectParams.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                    selectParams.setString("lb_code", labelRow.getString("lb_code"));
                    selectParams.setInt("et_side", labelRow.getInt("et_side"));
                    DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams);
                    if (mtrlTraceRow != null) {
                        selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", moRow.getString("org_code"));
                        selectParams.setString("mo_code", moRow.getString("mo_code"));
                        selectParams.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams.setInt("et_side", labelRow.getInt("et_side"));
                        String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                        if (!masterDaoHelper.hasData(sql, selectParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                    smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                    labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                    smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                        }
                    }
                    DataRow insertParams = DataRowImpl.create();
                    insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                    insertParams.setObject("org_code", moRow.getObject("org_code"));
                    insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                    insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                    insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                    insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                    insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                    insertParams.setObject("molb_code", "-");
                    insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                    insertParams.setObject("et_side", labelRow.getObject("et_side"));
                    insertTable.add((DataRowImpl) insertParams);
                }   else if (NumberUtils.greaterEqual(lSlQty, stdDs) && Objects.equals("y", lNext)){
                    smtMesMoWpEtTraceBack.setNumeric("v_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
                }
            }
        }
        // Writes all trace rows gathered by both loops in one call. This happens only after every
        // per-row check in the loops has passed, and is skipped when nothing was allocated.
        if (insertTable.isNotEmpty()) {
            masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertTable.getRows());
        }
        // Marks the label as posted by setting is_post to y and clearing post_msg. The
        // old_-prefixed entries pass is_post n, the label's current post_msg, its lbtrack_inc and
        // the order's org_code to updateTable next to the new values.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("is_post", "y");
        updateParams.setNull("post_msg");
        updateParams.setObject("old_is_post", "n");
        updateParams.setObject("old_post_msg", labelRow.getObject("post_msg"));
        updateParams.setObject("old_lbtrack_inc", labelRow.getObject("lbtrack_inc"));
        updateParams.setObject("old_org_code", moRow.getObject("org_code"));
        masterDaoHelper.updateTable("mes_mo_lb_track", updateParams);
        // The PCB trace runs only when pcbRow carries pcbTrackFlag y. The SR and assist traces
        // below run on every call that gets this far.
        if (Objects.equals("y", pcbRow.getString("pcbTrackFlag"))) {
            pcbTraceBack(moRow, labelRow, pcbRow);
        }
        //SR追溯
        srTraceBack(moRow, labelRow, dsSrLd, dsProg);
        // The assist-material trace follows the SR trace. Both pick records by comparing the
        // label's created_date with the production windows in dsProg.
        assisTraceBack(moRow, labelRow, dsAssisLd, dsProg);

    }

    /**
     * Side-aware variant. Only rows whose et_side matches the label's are allocated, slot keys
     * include et_side, and each trace row is inserted at once rather than in a batch. Before any
     * write it may raise smt.msg.1008 or smt.msg.1009, or return quietly and leave the label's
     * mes_mo_lb_track row untouched. After posting and the PCB, SR and assist traces, it also
     * lowers opposite-side hand-tray rows that share a seq with a completed side_cn 2 slot.
     */
    @MasterTransactional
    public void topBotDstMoLbMtrl(DataRow moRow, DataRow labelRow, DataRow pcbRow, DataTable smtMesMoWpEtTraceBackTupeTape, DataTable smtMesMoWpEtTraceBackHandTray, DataTable dsAssisLd, DataTable dsSrLd, DataTable dsProg) {
        // These allocation variables are shared by the tape and hand-tray loops. The hand-tray
        // loop resets them before use, so no tape state leaks into it.
        BigDecimal lvQty = BigDecimal.ZERO;
        String lAllStr = "";
        BigDecimal lSlQty = BigDecimal.ZERO;
        BigDecimal lModQty = BigDecimal.ZERO;
        String lNext = "y";
        // lJcFlag and lCalFlag are decided only in the pre-check block. lJcFlag can turn a side_cn
        // 2 row into an error, and lCalFlag n makes the method return without writing.
        String lJcFlag = "n";
        String lCalFlag = "y";
        // dsMod maps a hand-tray seq to the side, dev_code, pos_code and stdDs of the side_cn 2
        // slot completed for it. It is filled in the hand-tray loop and read only after posting,
        // to adjust the other side's rows in memory.
        HashMap<Object, Map<String, Object>> dsMod = new HashMap(16);
        Integer albstatType = moRow.getInt("lbstat_type");
        BigDecimal ajoinBoard = moRow.getNumeric("joined_board");
        Integer moStat = moRow.getInt("mo_stat");
        BigDecimal stdQty = BigDecimal.ONE;
        // stdQty follows the same rule as in the side-agnostic method: lb_qty over joined_board,
        // at most 1, and 1 otherwise.
        if (albstatType == 1) {
            if (labelRow.existsAndNotEmpty("lb_qty") && NumberUtils.greater(labelRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                stdQty = NumberUtils.divide(labelRow.getNumeric("lb_qty"), ajoinBoard);
                if (NumberUtils.greater(stdQty, BigDecimal.ONE)) {
                    stdQty = BigDecimal.ONE;
                }
            }
        }
        // The pre-checks and the early return apply only when mo_stat is not 4. With mo_stat 4, no
        // early return is possible and allocation always starts.
        if (moStat != 4) {
            // lJcFlag is set when the label has s_mo_seq above 1 and s_track_seq equal to 1. It
            // matters only for side_cn 2 hand-tray rows in the loop below.
            if (NumberUtils.greater(labelRow.getNumeric("s_mo_seq"), BigDecimal.ONE) && NumberUtils.equal(labelRow.getNumeric("s_track_seq"), BigDecimal.ONE)) {
                lJcFlag = "y";
            }
            if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
                //目的物料大于实际物料追溯，CalFlag=n 不追溯
                for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
                    // Only hand-tray rows on the label's side are checked, so rows of the other
                    // side can neither stop nor suppress this trace.
                    if (smtMesMoWpEtTraceBack.getInt("et_side") != labelRow.getInt("et_side")) {
                        continue;
                    }
                    // A side_cn 2 row that is short of dosage times stdQty is a hard error
                    // (smt.msg.1008). A short row with any other side_cn does not throw. Instead
                    // it sets lCalFlag to n further down, which makes the method return quietly.
                    if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty)) && smtMesMoWpEtTraceBack.getInt("side_cn") == 2) {
                        throw new BusinessException(messageHelper.getAsFormat("smt.msg.1008", smtMesMoWpEtTraceBack.getString("mtrl_code"), smtMesMoWpEtTraceBack.getNumeric("v_qtys"), smtMesMoWpEtTraceBack.getNumeric("dosage")));
                    }
                    // With lJcFlag y, any side_cn 2 row on this side fails with smt.msg.1009 when
                    // the tape table is non-empty and its first row has an o_etside_c value. Only
                    // that first tape row is consulted.
                    if (Objects.equals("y", lJcFlag) && smtMesMoWpEtTraceBack.getInt("side_cn") == 2 && smtMesMoWpEtTraceBackTupeTape.isNotEmpty() && smtMesMoWpEtTraceBackTupeTape.get(0).existsAndNotEmpty("o_etside_c")) {
                        // The side text inside the message is smt.msg.1011 for et_side 1 and
                        // smt.msg.1010 for any other side.
                        String etSideMsg = messageHelper.get("smt.msg.1010");
                        if (smtMesMoWpEtTraceBack.getInt("et_side") == 1) {
                            etSideMsg = messageHelper.get("smt.msg.1011");
                        }
                        throw new BusinessException(messageHelper.getAsFormat("smt.msg.1009", smtMesMoWpEtTraceBack.getString("mtrl_code"), etSideMsg));
                    }
                    if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty))) {
                        lCalFlag = "n";
                    }
                }
            }
            // Returns before any database write in two cases: a short hand-tray row without
            // side_cn 2 was found, or the first tape row's o_etside_c equals the label's et_side.
            // Either way the label is not marked posted and no PCB, SR or assist trace is written.
            boolean flag = Objects.equals("n", lCalFlag)
                    || (smtMesMoWpEtTraceBackTupeTape.isNotEmpty() && smtMesMoWpEtTraceBackTupeTape.get(0).getInt("o_etside_c") == labelRow.getInt("et_side"));
            if (flag) {
                return;
            }
        }
        // Tape allocation follows the same carry-the-remainder rule as the side-agnostic method,
        // using the method-level state variables declared at the top.
        if (smtMesMoWpEtTraceBackTupeTape.isNotEmpty()) {
            for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackTupeTape.getRows()) {
                lvQty = smtMesMoWpEtTraceBack.getNumeric("v_qty");
                // Rows on the other side are skipped before the key comparison, so they do not
                // break a slot's run of rows on this side.
                if (smtMesMoWpEtTraceBack.getInt("et_side") != labelRow.getInt("et_side") || NumberUtils.lessEqual(lvQty, BigDecimal.ZERO)) {
                    continue;
                }
                // Unless mo_stat is 4, smt.msg.1003 is raised here. It names the lowest-v_qty row
                // of the whole tape table, whichever side that row is on.
                if (moStat != 4 && NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty)) {
                    DataRow minQtyRow = getTraceBackMinVqtyMtrlCode(smtMesMoWpEtTraceBackTupeTape);
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.1003",
                            minQtyRow.getString("mtrl_code"), minQtyRow.getString("pos_code")));
                }
                // Appending et_side to dev_code+pos_code keeps the same feeder position on two
                // sides as two separate slots.
                if (!StringUtils.isEmpty(lAllStr) && lAllStr.equals(smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code") + smtMesMoWpEtTraceBack.getInt("et_side"))) {
                    lSlQty = lModQty;
                } else {
                    lAllStr = smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code") + smtMesMoWpEtTraceBack.getInt("et_side");
                    lModQty = BigDecimal.ZERO;
                    lSlQty = stdQty;
                    lNext = "n";
                }
                lModQty = NumberUtils.subtract(lSlQty, lvQty);
                DataRow selectParams = DataRowImpl.create();
                selectParams.setLong("wpet_inc", smtMesMoWpEtTraceBack.getLong("wpet_inc"));
                DataRow wpTrackRow = masterDaoHelper.selectOne("select * from mes_mo_wp_track where wpet_inc =:wpet_inc", selectParams);
                // The row is too small for what is wanted. As in the side-agnostic method, v_qty
                // is zeroed, the full v_qty is tracked and the remainder is carried to the next
                // row of the slot.
                if (NumberUtils.greater(lModQty, BigDecimal.ZERO) && Objects.equals("n", lNext)) {
                    smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
                    smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
                    if (null == wpTrackRow) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", moRow.getObject("org_code"));
                        insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                        insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                        insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                        insertParams.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
                        insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                        insertParams.setObject("track_qty", NumberUtils.subtract(lSlQty, lModQty));
                        masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                        smtMesMoWpEtTraceBack.setString("edit_type", "E");
                    } else {
                        DataRow updateParams = new DataRowImpl();
                        updateParams.setObject("track_qty", NumberUtils.subtract(NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lSlQty), lModQty));
                        updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                        updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                    }
                    selectParams = DataRowImpl.create();
                    selectParams.setString("org_code", moRow.getString("org_code"));
                    selectParams.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                    selectParams.setString("mo_code", moRow.getString("mo_code"));
                    selectParams.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                    selectParams.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                    selectParams.setString("lb_code", labelRow.getString("lb_code"));
                    selectParams.setInt("et_side", labelRow.getInt("et_side"));
                    // Both the duplicate lookup and the lb_track check use the label's et_side
                    // here, matching the side written into the trace row below.
                    DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams);
                    if (mtrlTraceRow != null) {
                        selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", moRow.getString("org_code"));
                        selectParams.setString("mo_code", moRow.getString("mo_code"));
                        selectParams.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams.setInt("et_side", labelRow.getInt("et_side"));
                        String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                        if (!masterDaoHelper.hasData(sql, selectParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                    smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                    labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                    smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                        }
                    }
                    DataRow insertParams = DataRowImpl.create();
                    insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                    insertParams.setObject("org_code", moRow.getObject("org_code"));
                    insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                    insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                    insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                    insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                    insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                    insertParams.setObject("molb_code", "-");
                    insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                    insertParams.setObject("et_side", labelRow.getObject("et_side"));
                    // Inserted immediately instead of batched. A later row of this call with the
                    // same load, material and lpn therefore finds this row in its duplicate lookup
                    // and then depends on the mes_mo_lb_track check.
                    masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
                } else if (NumberUtils.lessEqual(lModQty, BigDecimal.ZERO) && Objects.equals("n", lNext)) {
                    smtMesMoWpEtTraceBack.setNumeric("v_qty", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lSlQty));
                    smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
                    if (null == wpTrackRow) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", moRow.getObject("org_code"));
                        insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                        insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                        insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                        insertParams.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
                        insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                        insertParams.setObject("track_qty", lSlQty);
                        masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                        smtMesMoWpEtTraceBack.setString("edit_type", "E");
                    } else {
                        DataRow updateParams = new DataRowImpl();
                        updateParams.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lSlQty));
                        updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                        updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                    }
                    lModQty = BigDecimal.ZERO;
                    lNext = "y";


                    selectParams = DataRowImpl.create();
                    selectParams.setString("org_code", moRow.getString("org_code"));
                    selectParams.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                    selectParams.setString("mo_code", moRow.getString("mo_code"));
                    selectParams.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                    selectParams.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                    selectParams.setString("lb_code", labelRow.getString("lb_code"));
                    selectParams.setInt("et_side", labelRow.getInt("et_side"));
                    DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams);
                    if (mtrlTraceRow != null) {
                        selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", moRow.getString("org_code"));
                        selectParams.setString("mo_code", moRow.getString("mo_code"));
                        selectParams.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams.setInt("et_side", labelRow.getInt("et_side"));
                        String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                        if (!masterDaoHelper.hasData(sql, selectParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                    smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                    labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                    smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                        }
                    }
                    DataRow insertParams = DataRowImpl.create();
                    insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                    insertParams.setObject("org_code", moRow.getObject("org_code"));
                    insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                    insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                    insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                    insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                    insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                    insertParams.setObject("molb_code", "-");
                    insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                    insertParams.setObject("et_side", labelRow.getObject("et_side"));
                    masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
                } else {
                    // The slot is satisfied, so only avalib_fp_qtys drops by stdQty; v_qty and the
                    // database stay as they are.
                    smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
                }
            }
        }
        // Hand-tray allocation starts its state from scratch, because the tape loop left lAllStr,
        // lSlQty, lModQty and lNext holding its last slot.
        if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
            lvQty = BigDecimal.ZERO;
            lAllStr = "";
            lSlQty = BigDecimal.ZERO;
            lModQty = BigDecimal.ZERO;
            lNext = "y";
            BigDecimal stdDs = BigDecimal.ZERO;
            for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
                lvQty = smtMesMoWpEtTraceBack.getNumeric("v_qty");
                // canDst true means the row is skipped. That happens when it has no quantity left,
                // lies on a different side than the label, or meets the combined tape and side_cn
                // 1 condition. Skipped rows leave the slot key and the running sum unchanged.
                boolean canDst = NumberUtils.lessEqual(lvQty, BigDecimal.ZERO)
                        || smtMesMoWpEtTraceBack.getInt("et_side") != labelRow.getInt("et_side")
                        || (smtMesMoWpEtTraceBackTupeTape.isNotEmpty()
                        && smtMesMoWpEtTraceBackTupeTape.get(0).getInt("o_etside_c") == labelRow.getInt("et_side")
                        && smtMesMoWpEtTraceBack.getInt("side_cn") == 1
                        && moStat != 4);
                if (canDst) {
                    continue;
                }
                // The slot key again includes et_side. stdDs comes from the first row of each new
                // slot and stays fixed until the key changes.
                if (StringUtils.isEmpty(lAllStr) || !lAllStr.equals(smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code") + smtMesMoWpEtTraceBack.getInt("et_side"))) {
                    lAllStr = smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code") + smtMesMoWpEtTraceBack.getInt("et_side");
                    lModQty = BigDecimal.ZERO;
                    lSlQty = BigDecimal.ZERO;
                    lNext = "n";
                    stdDs = NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty);
                }
                lSlQty = NumberUtils.add(lSlQty, lvQty);
                DataRow selectParams = DataRowImpl.create();
                selectParams.setLong("wpet_inc", smtMesMoWpEtTraceBack.getLong("wpet_inc"));
                DataRow wpTrackRow = masterDaoHelper.selectOne("select * from mes_mo_wp_track where wpet_inc =:wpet_inc", selectParams);
                // The total is still below stdDs, so the row is used up and tracked with its whole
                // v_qty. For example, stdDs 3 and v_qty 2 tracks 2.
                if (NumberUtils.less(lSlQty, stdDs)) {
                    lModQty =lvQty;
                    smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
                    smtMesMoWpEtTraceBack.setNumeric("v_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
                    if (null == wpTrackRow) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", moRow.getObject("org_code"));
                        insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                        insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                        insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                        insertParams.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
                        insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                        insertParams.setObject("track_qty", lModQty);
                        masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                        smtMesMoWpEtTraceBack.setString("edit_type", "E");
                    } else {
                        DataRow updateParams = new DataRowImpl();
                        updateParams.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lModQty));
                        updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                        updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                    }
                    selectParams = DataRowImpl.create();
                    selectParams.setString("org_code", moRow.getString("org_code"));
                    selectParams.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                    selectParams.setString("mo_code", moRow.getString("mo_code"));
                    selectParams.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                    selectParams.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                    selectParams.setString("lb_code", labelRow.getString("lb_code"));
                    // The duplicate lookup here filters on the order's bom_side, while the
                    // lb_track check and the inserted trace row below use the label's et_side.
                    selectParams.setInt("et_side", moRow.getInt("bom_side"));
                    DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams);
                    if (mtrlTraceRow != null) {
                        selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", moRow.getString("org_code"));
                        selectParams.setString("mo_code", moRow.getString("mo_code"));
                        selectParams.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams.setInt("et_side", labelRow.getInt("et_side"));
                        String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                        if (!masterDaoHelper.hasData(sql, selectParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                    smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                    labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                    smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                        }
                    }
                    DataRow insertParams = DataRowImpl.create();
                    insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                    insertParams.setObject("org_code", moRow.getObject("org_code"));
                    insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                    insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                    insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                    insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                    insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                    insertParams.setObject("molb_code", "-");
                    insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                    insertParams.setObject("et_side", labelRow.getObject("et_side"));
                    masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
                } else if (NumberUtils.greaterEqual(lSlQty, stdDs) && Objects.equals("n", lNext)) {
                    BigDecimal tmpQty = NumberUtils.subtract(lSlQty, lvQty);
                    lModQty = NumberUtils.subtract(stdDs, tmpQty);
                    smtMesMoWpEtTraceBack.setNumeric("v_qty", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty));
                    smtMesMoWpEtTraceBack.setNumeric("v_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
                    if (null == wpTrackRow) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", moRow.getObject("org_code"));
                        insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                        insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                        insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                        insertParams.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
                        insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                        insertParams.setObject("track_qty", lModQty);
                        masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                        smtMesMoWpEtTraceBack.setString("edit_type", "E");
                    } else {
                        DataRow updateParams = new DataRowImpl();
                        updateParams.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lModQty));
                        updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                        updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                    }
                    lNext = "y";
                    // For a side_cn 2 row, the slot's stdDs is recorded under the row's seq unless
                    // that seq is already in dsMod. The recorded entries are applied to the
                    // opposite side's rows after posting.
                    if (smtMesMoWpEtTraceBack.getInt("side_cn") == 2 && !dsMod.keySet().contains(smtMesMoWpEtTraceBack.getString("seq"))) {
                        Map<String, Object> dsModMap = new HashMap(16);
                        dsModMap.put("seq", smtMesMoWpEtTraceBack.getString("seq"));
                        dsModMap.put("et_side", smtMesMoWpEtTraceBack.getInt("et_side"));
                        dsModMap.put("dev_code", smtMesMoWpEtTraceBack.getString("dev_code"));
                        dsModMap.put("pos_code", smtMesMoWpEtTraceBack.getString("pos_code"));
                        dsModMap.put("dosage", stdDs);
                        dsMod.put(smtMesMoWpEtTraceBack.getObject("seq"), dsModMap);
                    }
                    selectParams = DataRowImpl.create();
                    selectParams.setString("org_code", moRow.getString("org_code"));
                    selectParams.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                    selectParams.setString("mo_code", moRow.getString("mo_code"));
                    selectParams.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                    selectParams.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                    selectParams.setString("lb_code", labelRow.getString("lb_code"));
                    // As in the branch above, this lookup uses bom_side while the inserted row
                    // stores the label's et_side.
                    selectParams.setInt("et_side", moRow.getInt("bom_side"));
                    DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams);
                    if (mtrlTraceRow != null) {
                        selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", moRow.getString("org_code"));
                        selectParams.setString("mo_code", moRow.getString("mo_code"));
                        selectParams.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams.setInt("et_side", labelRow.getInt("et_side"));
                        String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                        if (!masterDaoHelper.hasData(sql, selectParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                    smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                    labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                    smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                        }
                    }
                    DataRow insertParams = DataRowImpl.create();
                    insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                    insertParams.setObject("org_code", moRow.getObject("org_code"));
                    insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                    insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                    insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                    insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                    insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                    insertParams.setObject("molb_code", "-");
                    insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                    insertParams.setObject("et_side", labelRow.getObject("et_side"));
                    masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
                }  else if (NumberUtils.greaterEqual(lSlQty, stdDs) && Objects.equals("y", lNext)){
                    smtMesMoWpEtTraceBack.setNumeric("v_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
                }
            }
        }
        // Posting happens only after both allocation loops finish without an exception. It is the
        // same update as in the side-agnostic method.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("is_post", "y");
        updateParams.setNull("post_msg");
        updateParams.setObject("old_is_post", "n");
        updateParams.setObject("old_post_msg", labelRow.getObject("post_msg"));
        updateParams.setObject("old_lbtrack_inc", labelRow.getObject("lbtrack_inc"));
        updateParams.setObject("old_org_code", moRow.getObject("org_code"));
        masterDaoHelper.updateTable("mes_mo_lb_track", updateParams);
        if (Objects.equals("y", pcbRow.getString("pcbTrackFlag"))) {
            pcbTraceBack(moRow, labelRow, pcbRow);
        }
        //SR追溯
        srTraceBack(moRow, labelRow, dsSrLd, dsProg);
        assisTraceBack(moRow, labelRow, dsAssisLd, dsProg);
        // Nothing more to do unless a side_cn 2 slot was completed in the hand-tray loop.
        if (dsMod.keySet().size() <= 0) {
            return;
        }
        // This step is purely in memory: nothing is written to the database, so it affects only
        // the caller's hand-tray rows. For each recorded seq, rows of the other side with that seq
        // give up the same stdDs, spread over their v_qty in table order. HashMap key order is
        // unspecified, but each seq touches only its own rows.
        for (Object key : dsMod.keySet()) {
            Map<String, Object> dsModMap = dsMod.get(key);
            BigDecimal dosage = (BigDecimal) dsModMap.get("dosage");
            // lModQty is reused as the amount still to take from the other side for this seq,
            // starting at the recorded stdDs.
            lModQty =dosage;
            if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
                for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
                    Integer etSide = (Integer) dsModMap.get("et_side");
                    String _dSeq = (String) key;
                    // Matches rows whose et_side differs from the recorded one and whose seq
                    // equals the key. Rows on the recorded side are left alone.
                    if (etSide != smtMesMoWpEtTraceBack.getInt("et_side") && Objects.equals(_dSeq, smtMesMoWpEtTraceBack.getString("seq"))) {
                        // Every matching row's v_qtys drops by the full dosage, even after lModQty
                        // has reached zero.
                        smtMesMoWpEtTraceBack.setNumeric("v_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), dosage));
                        // Drains lModQty across the matching rows. A row with enough v_qty gives
                        // exactly what is left; otherwise the row is emptied and the rest moves
                        // on. Example: dosage 3 over rows with v_qty 2 and 5 leaves them at 0 and
                        // 4.
                        if (NumberUtils.greaterEqual(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty) && NumberUtils.greater(lModQty, BigDecimal.ZERO)) {
                            smtMesMoWpEtTraceBack.setNumeric("v_qty", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty));
                            lModQty = BigDecimal.ZERO;
                        } else if (NumberUtils.greater(lModQty, BigDecimal.ZERO)) {
                            lModQty = NumberUtils.subtract(lModQty, smtMesMoWpEtTraceBack.getNumeric("v_qty"));
                            smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as the side-filtered variant above, with one difference in what is stored. Every
     * mes_mo_trace_mtrl row written by its tape and hand-tray loops takes et_side from the order's
     * bom_side instead of the label's et_side. Pre-checks, the early return, slot keys, quantity
     * arithmetic, posting and the final adjustment of opposite-side hand-tray rows by seq are
     * unchanged.
     */
    @MasterTransactional
    public void twoWayDstMoLbMtrl(DataRow moRow, DataRow labelRow, DataRow pcbRow, DataTable smtMesMoWpEtTraceBackTupeTape, DataTable smtMesMoWpEtTraceBackHandTray, DataTable dsAssisLd, DataTable dsSrLd, DataTable dsProg) {
        BigDecimal lvQty = BigDecimal.ZERO;
        String lAllStr = "";
        BigDecimal lSlQty = BigDecimal.ZERO;
        BigDecimal lModQty = BigDecimal.ZERO;
        String lNext = "y";
        String lJcFlag = "n";
        String lCalFlag = "y";
        // dsMod collects, per seq, the stdDs of each completed side_cn 2 hand-tray slot. It is
        // read only after posting.
        HashMap<Object, Map<String, Object>> dsMod = new HashMap(16);
        Integer albstatType = moRow.getInt("lbstat_type");
        BigDecimal ajoinBoard = moRow.getNumeric("joined_board");
        Integer moStat = moRow.getInt("mo_stat");
        BigDecimal stdQty = BigDecimal.ONE;
        if (albstatType == 1) {
            if (labelRow.existsAndNotEmpty("lb_qty") && NumberUtils.greater(labelRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                stdQty = NumberUtils.divide(labelRow.getNumeric("lb_qty"), ajoinBoard);
                if (NumberUtils.greater(stdQty, BigDecimal.ONE)) {
                    stdQty = BigDecimal.ONE;
                }
            }
        }
        // With mo_stat 4, every check below is skipped, including the early return, so the label
        // is allocated from whatever is on hand.
        if (moStat != 4) {
            if (NumberUtils.greater(labelRow.getNumeric("s_mo_seq"), BigDecimal.ONE) && NumberUtils.equal(labelRow.getNumeric("s_track_seq"), BigDecimal.ONE)) {
                lJcFlag = "y";
            }
            if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
                //目的物料大于实际物料追溯，CalFlag=n 不追溯
                for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
                    if (smtMesMoWpEtTraceBack.getInt("et_side") != labelRow.getInt("et_side")) {
                        continue;
                    }
                    // Side_cn 2 hand-tray rows on this side that are short of dosage times stdQty
                    // raise smt.msg.1008 before anything is written.
                    if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty)) && smtMesMoWpEtTraceBack.getInt("side_cn") == 2) {
                        throw new BusinessException(messageHelper.getAsFormat("smt.msg.1008", smtMesMoWpEtTraceBack.getString("mtrl_code"), smtMesMoWpEtTraceBack.getNumeric("v_qtys"), smtMesMoWpEtTraceBack.getNumeric("dosage")));
                    }
                    if (Objects.equals("y", lJcFlag) && smtMesMoWpEtTraceBack.getInt("side_cn") == 2 && smtMesMoWpEtTraceBackTupeTape.isNotEmpty() && smtMesMoWpEtTraceBackTupeTape.get(0).existsAndNotEmpty("o_etside_c")) {
                        String etSideMsg = messageHelper.get("smt.msg.1010");
                        if (smtMesMoWpEtTraceBack.getInt("et_side") == 1) {
                            etSideMsg = messageHelper.get("smt.msg.1011");
                        }
                        throw new BusinessException(messageHelper.getAsFormat("smt.msg.1009", smtMesMoWpEtTraceBack.getString("mtrl_code"), etSideMsg));
                    }
                    // Any other short row on this side turns lCalFlag to n. That ends the method
                    // at the flag test below without an error.
                    if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty))) {
                        lCalFlag = "n";
                    }
                }
            }
            // This return leaves everything unwritten, including the label's posting and the PCB,
            // SR and assist traces.
            boolean flag = Objects.equals("n", lCalFlag)
                    || (smtMesMoWpEtTraceBackTupeTape.isNotEmpty() && smtMesMoWpEtTraceBackTupeTape.get(0).getInt("o_etside_c") == labelRow.getInt("et_side"));
            if (flag) {
                return;
            }
        }
        if (smtMesMoWpEtTraceBackTupeTape.isNotEmpty()) {
            for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackTupeTape.getRows()) {
                lvQty = smtMesMoWpEtTraceBack.getNumeric("v_qty");
                // Only rows on the label's side with positive v_qty take part; the others do not
                // touch the slot key.
                if (smtMesMoWpEtTraceBack.getInt("et_side") != labelRow.getInt("et_side") || NumberUtils.lessEqual(lvQty, BigDecimal.ZERO)) {
                    continue;
                }
                // smt.msg.1003 names the tape row with the lowest v_qty across both sides, because
                // the whole tape table is searched, not just this side.
                if (moStat != 4 && NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty)) {
                    DataRow minQtyRow = getTraceBackMinVqtyMtrlCode(smtMesMoWpEtTraceBackTupeTape);
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.1003",
                            minQtyRow.getString("mtrl_code"), minQtyRow.getString("pos_code")));
                }
                // The key combines dev_code, pos_code and et_side, so a position used on both
                // sides forms two slots.
                if (!StringUtils.isEmpty(lAllStr) && lAllStr.equals(smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code") + smtMesMoWpEtTraceBack.getInt("et_side"))) {
                    lSlQty = lModQty;
                } else {
                    lAllStr = smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code") + smtMesMoWpEtTraceBack.getInt("et_side");
                    lModQty = BigDecimal.ZERO;
                    lSlQty = stdQty;
                    lNext = "n";
                }
                // Worked example with stdQty 0.5: a first row with v_qty 0.2 leaves 0.3 wanted. A
                // next row with v_qty 1 in the same slot then gives 0.3 minus 1, which is -0.7.
                lModQty = NumberUtils.subtract(lSlQty, lvQty);
                DataRow selectParams = DataRowImpl.create();
                selectParams.setLong("wpet_inc", smtMesMoWpEtTraceBack.getLong("wpet_inc"));
                DataRow wpTrackRow = masterDaoHelper.selectOne("select * from mes_mo_wp_track where wpet_inc =:wpet_inc", selectParams);
                if (NumberUtils.greater(lModQty, BigDecimal.ZERO) && Objects.equals("n", lNext)) {
                    smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
                    smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
                    if (null == wpTrackRow) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", moRow.getObject("org_code"));
                        insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                        insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                        insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                        insertParams.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
                        insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                        // The track quantity for a fully used row is lSlQty minus lModQty, which
                        // is its original v_qty: 0.2 in the example.
                        insertParams.setObject("track_qty", NumberUtils.subtract(lSlQty, lModQty));
                        masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                        smtMesMoWpEtTraceBack.setString("edit_type", "E");
                    } else {
                        DataRow updateParams = new DataRowImpl();
                        // Existing track records grow by the same amount: old track_qty plus
                        // lSlQty minus lModQty.
                        updateParams.setObject("track_qty", NumberUtils.subtract(NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lSlQty), lModQty));
                        updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                        updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                    }
                    selectParams = DataRowImpl.create();
                    selectParams.setString("org_code", moRow.getString("org_code"));
                    selectParams.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                    selectParams.setString("mo_code", moRow.getString("mo_code"));
                    selectParams.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                    selectParams.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                    selectParams.setString("lb_code", labelRow.getString("lb_code"));
                    selectParams.setInt("et_side", labelRow.getInt("et_side"));
                    // The duplicate lookup uses the label's et_side, although the row inserted
                    // below stores bom_side. A trace written under bom_side is matched here only
                    // when the two values are equal.
                    DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams);
                    if (mtrlTraceRow != null) {
                        selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", moRow.getString("org_code"));
                        selectParams.setString("mo_code", moRow.getString("mo_code"));
                        selectParams.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams.setInt("et_side", labelRow.getInt("et_side"));
                        String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                        if (!masterDaoHelper.hasData(sql, selectParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                    smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                    labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                    smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                        }
                    }
                    DataRow insertParams = DataRowImpl.create();
                    insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                    insertParams.setObject("org_code", moRow.getObject("org_code"));
                    insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                    insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                    insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                    insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                    insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                    insertParams.setObject("molb_code", "-");
                    insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                    // In this variant the trace row's et_side comes from the order's bom_side.
                    insertParams.setObject("et_side", moRow.getObject("bom_side"));
                    masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
                } else if (NumberUtils.lessEqual(lModQty, BigDecimal.ZERO) && Objects.equals("n", lNext)) {
                    smtMesMoWpEtTraceBack.setNumeric("v_qty", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lSlQty));
                    smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
                    if (null == wpTrackRow) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", moRow.getObject("org_code"));
                        insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                        insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                        insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                        insertParams.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
                        insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                        insertParams.setObject("track_qty", lSlQty);
                        masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                        smtMesMoWpEtTraceBack.setString("edit_type", "E");
                    } else {
                        DataRow updateParams = new DataRowImpl();
                        updateParams.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lSlQty));
                        updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                        updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                    }
                    lModQty = BigDecimal.ZERO;
                    lNext = "y";


                    selectParams = DataRowImpl.create();
                    selectParams.setString("org_code", moRow.getString("org_code"));
                    selectParams.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                    selectParams.setString("mo_code", moRow.getString("mo_code"));
                    selectParams.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                    selectParams.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                    selectParams.setString("lb_code", labelRow.getString("lb_code"));
                    selectParams.setInt("et_side", labelRow.getInt("et_side"));
                    DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams);
                    if (mtrlTraceRow != null) {
                        selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", moRow.getString("org_code"));
                        selectParams.setString("mo_code", moRow.getString("mo_code"));
                        selectParams.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams.setInt("et_side", labelRow.getInt("et_side"));
                        String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                        if (!masterDaoHelper.hasData(sql, selectParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                    smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                    labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                    smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                        }
                    }
                    DataRow insertParams = DataRowImpl.create();
                    insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                    insertParams.setObject("org_code", moRow.getObject("org_code"));
                    insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                    insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                    insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                    insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                    insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                    insertParams.setObject("molb_code", "-");
                    insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                    // As above, the stored side is bom_side, not the label's et_side.
                    insertParams.setObject("et_side", moRow.getObject("bom_side"));
                    masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
                } else {
                    // Rows after the need is met only lose stdQty from avalib_fp_qtys.
                    smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
                }
            }
        }
        // The hand-tray state is reset here, because the tape loop leaves its last slot in these
        // variables.
        if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
            lvQty = BigDecimal.ZERO;
            lAllStr = "";
            lSlQty = BigDecimal.ZERO;
            lModQty = BigDecimal.ZERO;
            lNext = "y";
            BigDecimal stdDs = BigDecimal.ZERO;
            for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
                lvQty = smtMesMoWpEtTraceBack.getNumeric("v_qty");
                // The skip rule is the same as in the side-filtered variant: empty rows,
                // other-side rows and the combined tape and side_cn 1 condition.
                boolean canDst = NumberUtils.lessEqual(lvQty, BigDecimal.ZERO)
                        || smtMesMoWpEtTraceBack.getInt("et_side") != labelRow.getInt("et_side")
                        || (smtMesMoWpEtTraceBackTupeTape.isNotEmpty()
                        && smtMesMoWpEtTraceBackTupeTape.get(0).getInt("o_etside_c") == labelRow.getInt("et_side")
                        && smtMesMoWpEtTraceBack.getInt("side_cn") == 1
                        && moStat != 4);
                if (canDst) {
                    continue;
                }
                if (StringUtils.isEmpty(lAllStr) || !lAllStr.equals(smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code") + smtMesMoWpEtTraceBack.getInt("et_side"))) {
                    lAllStr = smtMesMoWpEtTraceBack.getString("dev_code") + smtMesMoWpEtTraceBack.getString("pos_code") + smtMesMoWpEtTraceBack.getInt("et_side");
                    lModQty = BigDecimal.ZERO;
                    lSlQty = BigDecimal.ZERO;
                    lNext = "n";
                    // Example: dosage 4 with stdQty 0.5 gives stdDs 2 for the whole slot.
                    stdDs = NumberUtils.multiply(smtMesMoWpEtTraceBack.getNumeric("dosage"), stdQty);
                }
                lSlQty = NumberUtils.add(lSlQty, lvQty);
                DataRow selectParams = DataRowImpl.create();
                selectParams.setLong("wpet_inc", smtMesMoWpEtTraceBack.getLong("wpet_inc"));
                DataRow wpTrackRow = masterDaoHelper.selectOne("select * from mes_mo_wp_track where wpet_inc =:wpet_inc", selectParams);
                // The running total is under stdDs, for example 1.5 of 2, so the row is emptied
                // and tracks its full v_qty.
                if (NumberUtils.less(lSlQty, stdDs)) {
                    lModQty =lvQty;
                    smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
                    smtMesMoWpEtTraceBack.setNumeric("v_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
                    if (null == wpTrackRow) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", moRow.getObject("org_code"));
                        insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                        insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                        insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                        insertParams.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
                        insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                        insertParams.setObject("track_qty", lModQty);
                        masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                        smtMesMoWpEtTraceBack.setString("edit_type", "E");
                    } else {
                        DataRow updateParams = new DataRowImpl();
                        updateParams.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lModQty));
                        updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                        updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                    }
                    selectParams = DataRowImpl.create();
                    selectParams.setString("org_code", moRow.getString("org_code"));
                    selectParams.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                    selectParams.setString("mo_code", moRow.getString("mo_code"));
                    selectParams.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                    selectParams.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                    selectParams.setString("lb_code", labelRow.getString("lb_code"));
                    // Here the duplicate lookup and the inserted row both use bom_side; only the
                    // lb_track check uses the label's et_side.
                    selectParams.setInt("et_side", moRow.getInt("bom_side"));
                    DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams);
                    if (mtrlTraceRow != null) {
                        selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", moRow.getString("org_code"));
                        selectParams.setString("mo_code", moRow.getString("mo_code"));
                        selectParams.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams.setInt("et_side", labelRow.getInt("et_side"));
                        String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                        if (!masterDaoHelper.hasData(sql, selectParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                    smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                    labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                    smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                        }
                    }
                    DataRow insertParams = DataRowImpl.create();
                    insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                    insertParams.setObject("org_code", moRow.getObject("org_code"));
                    insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                    insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                    insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                    insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                    insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                    insertParams.setObject("molb_code", "-");
                    insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                    insertParams.setObject("et_side", moRow.getObject("bom_side"));
                    masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
                } else if (NumberUtils.greaterEqual(lSlQty, stdDs) && Objects.equals("n", lNext)) {
                    BigDecimal tmpQty = NumberUtils.subtract(lSlQty, lvQty);
                    lModQty = NumberUtils.subtract(stdDs, tmpQty);
                    smtMesMoWpEtTraceBack.setNumeric("v_qty", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty));
                    smtMesMoWpEtTraceBack.setNumeric("v_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
                    if (null == wpTrackRow) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", moRow.getObject("org_code"));
                        insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                        insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                        insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                        insertParams.setObject("dosage", smtMesMoWpEtTraceBack.getObject("dosage"));
                        insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                        insertParams.setObject("track_qty", lModQty);
                        masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                        smtMesMoWpEtTraceBack.setString("edit_type", "E");
                    } else {
                        DataRow updateParams = new DataRowImpl();
                        updateParams.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lModQty));
                        updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                        updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                        masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                    }
                    lNext = "y";
                    // A completed side_cn 2 slot is remembered under its seq unless that seq is
                    // already recorded, so the other side's rows can be lowered after posting.
                    if (smtMesMoWpEtTraceBack.getInt("side_cn") == 2 && !dsMod.keySet().contains(smtMesMoWpEtTraceBack.getString("seq"))) {
                        Map<String, Object> dsModMap = new HashMap(16);
                        dsModMap.put("seq", smtMesMoWpEtTraceBack.getString("seq"));
                        dsModMap.put("et_side", smtMesMoWpEtTraceBack.getInt("et_side"));
                        dsModMap.put("dev_code", smtMesMoWpEtTraceBack.getString("dev_code"));
                        dsModMap.put("pos_code", smtMesMoWpEtTraceBack.getString("pos_code"));
                        dsModMap.put("dosage", stdDs);
                        dsMod.put(smtMesMoWpEtTraceBack.getObject("seq"), dsModMap);
                    }
                    selectParams = DataRowImpl.create();
                    selectParams.setString("org_code", moRow.getString("org_code"));
                    selectParams.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                    selectParams.setString("mo_code", moRow.getString("mo_code"));
                    selectParams.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                    selectParams.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                    selectParams.setString("lb_code", labelRow.getString("lb_code"));
                    selectParams.setInt("et_side", moRow.getInt("bom_side"));
                    DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams);
                    if (mtrlTraceRow != null) {
                        selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", moRow.getString("org_code"));
                        selectParams.setString("mo_code", moRow.getString("mo_code"));
                        selectParams.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams.setInt("et_side", labelRow.getInt("et_side"));
                        String sql = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                        if (!masterDaoHelper.hasData(sql, selectParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                    smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                    labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                    smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                        }
                    }
                    DataRow insertParams = DataRowImpl.create();
                    insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                    insertParams.setObject("org_code", moRow.getObject("org_code"));
                    insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                    insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                    insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                    insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                    insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                    insertParams.setObject("molb_code", "-");
                    insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                    insertParams.setObject("et_side", moRow.getObject("bom_side"));
                    masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
                } else if (NumberUtils.greaterEqual(lSlQty, stdDs) && Objects.equals("y", lNext)) {
                    smtMesMoWpEtTraceBack.setNumeric("v_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), stdDs));
                }
            }
        }
        // The label is marked posted only after both loops finish; the values match the other two
        // entry points.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("is_post", "y");
        updateParams.setNull("post_msg");
        updateParams.setObject("old_is_post", "n");
        updateParams.setObject("old_post_msg", labelRow.getObject("post_msg"));
        updateParams.setObject("old_lbtrack_inc", labelRow.getObject("lbtrack_inc"));
        updateParams.setObject("old_org_code", moRow.getObject("org_code"));
        masterDaoHelper.updateTable("mes_mo_lb_track", updateParams);
        if (Objects.equals("y", pcbRow.getString("pcbTrackFlag"))) {
            pcbTraceBack(moRow, labelRow, pcbRow);
        }
        //SR追溯
        srTraceBack(moRow, labelRow, dsSrLd, dsProg);
        assisTraceBack(moRow, labelRow, dsAssisLd, dsProg);
        // Returns unless a side_cn 2 slot was completed; no database work follows in either case.
        if (dsMod.keySet().size() <= 0) {
            return;
        }
        // For each recorded seq, the other side's rows with that seq are lowered in memory by the
        // recorded stdDs. They lose it from v_qtys each, and share it out of v_qty in table order.
        for (Object key : dsMod.keySet()) {
            Map<String, Object> dsModMap = dsMod.get(key);
            BigDecimal dosage = (BigDecimal) dsModMap.get("dosage");
            lModQty =dosage;
            if (smtMesMoWpEtTraceBackHandTray.isNotEmpty()) {
                for (DataRow smtMesMoWpEtTraceBack : smtMesMoWpEtTraceBackHandTray.getRows()) {
                    Integer etSide = (Integer) dsModMap.get("et_side");
                    String _dSeq = (String) key;
                    if (etSide != smtMesMoWpEtTraceBack.getInt("et_side") && Objects.equals(_dSeq, smtMesMoWpEtTraceBack.getString("seq"))) {
                        smtMesMoWpEtTraceBack.setNumeric("v_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qtys"), dosage));
                        // Drains the dosage over matching rows. Example: dosage 2 over rows with
                        // v_qty 0.5 and 4 leaves 0 and 2.5.
                        if (NumberUtils.greaterEqual(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty) && NumberUtils.greater(lModQty, BigDecimal.ZERO)) {
                            smtMesMoWpEtTraceBack.setNumeric("v_qty", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lModQty));
                            lModQty = BigDecimal.ZERO;
                        } else if (NumberUtils.greater(lModQty, BigDecimal.ZERO)) {
                            lModQty = NumberUtils.subtract(lModQty, smtMesMoWpEtTraceBack.getNumeric("v_qty"));
                            smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
                        }
                    }
                }
            }
        }
    }

    /**
     * Charges the order's PCB material to the label. First it checks whether a material with
     * mtrl_spcl 4 used by the order already has a trace on this label or its source label inside
     * the look-back window; if so, it stops. Otherwise the rows of pcbRow's pcbDataSet are grouped
     * by main_code. Each group is charged stdQty, writing mes_mo_wp_track and at most one
     * mes_mo_trace_mtrl row per group. Used-up rows are removed from the caller's table.
     */
    private void pcbTraceBack(DataRow moRow, DataRow labelRow, DataRow pcbRow) {
        //找来源批次代码
        String sql = "select src_lb_code from mes_mo_lb a  "
                + "where org_code=:org_code and a.mo_code=:mo_code and a.lb_code=:lb_code and a.created_date>=:date1 ";
        // The window starts two calendar months before the database server's current time. Its
        // end, used only by the second query, is one day after that time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(masterDaoHelper.getServerDateTime());
        calendar.add(Calendar.MONTH, -2);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(masterDaoHelper.getServerDateTime());
        calendarEnd.add(Calendar.DAY_OF_MONTH, 1);
        DataRow selectParams = DataRowImpl.create();
        selectParams.setString("org_code", moRow.getString("org_code"));
        selectParams.setString("mo_code", moRow.getString("mo_code"));
        selectParams.setString("lb_code", labelRow.getString("lb_code"));
        selectParams.setDate("date1", calendar.getTime());
        // Reads src_lb_code from the label's mes_mo_lb rows created within the window. Only the
        // first returned row is used, and srcLbCode stays empty when there is no row or the value
        // is blank.
        DataTable mesMoLbTable = masterDaoHelper.select(sql, selectParams);
        String srcLbCode = "";
        if (mesMoLbTable.isNotEmpty() && mesMoLbTable.get(0).existsAndNotEmpty("src_lb_code")) {
            srcLbCode = mesMoLbTable.get(0).getString("src_lb_code");
        }
        //本批次或来源批次已追溯过PCB物料的不再追溯
        sql = "select * from bs_mo_mtrlloc a \n" +
                "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code  and b.mtrl_spcl=4   \n" +
                "   and exists(select 1 from mes_mo_trace_mtrl x where b.org_code=x.org_code and b.mtrl_code=x.mtrl_code   \n" +
                "   and x.lb_code in(:lb_code,:src_lb_code)  \n" +
                "   and x.created_date between :date1 and :date2 )";
        // The same parameter row is reused, so org_code, mo_code, lb_code and date1 carry over and
        // only src_lb_code and date2 are added.
        selectParams.setString("src_lb_code", srcLbCode);
        selectParams.setDate("date2", calendarEnd.getTime());
        DataTable mesMoLbPcbTable = masterDaoHelper.select(sql, selectParams);
        if (mesMoLbPcbTable.isNotEmpty()) {  //存在不用添加
            return;
        }


        // A joined_board of 0 is replaced by 1 before it can serve as the fallback stdQty.
        BigDecimal joinedBoard = moRow.getNumeric("joined_board");
        Integer lbstatType = moRow.getInt("lbstat_type");
        if (NumberUtils.equal(joinedBoard, BigDecimal.ZERO)) {
            joinedBoard = BigDecimal.ONE;
        }
        bsPhasePrmService.getInt(moRow.getString("org_code"), moRow.getString("phase_code"), "mesp0049", true);
        BigDecimal stdQty = BigDecimal.ONE;
        // Unlike in the allocation methods, stdQty here is a whole count rather than a capped
        // fraction of a panel. Example: lbstat_type 1 with no lb_qty and joined_board 4 gives 4,
        // and lb_qty 10 gives 10. When lbstat_type is not 1, stdQty stays 1.
        if (lbstatType == 1) {
            //有批次数量时取lb_qty，否则取连板数
            if (labelRow.existsAndNotEmpty("lb_qty") && NumberUtils.greater(labelRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                stdQty = labelRow.getNumeric("lb_qty");
            } else {
                stdQty = joinedBoard;
            }
        }

        //PCB物料追溯数据
        DataTable smtMesMoWpEtTraceBackPcb = pcbRow.getObject("pcbDataSet", DataTable.class);
        // An empty PCB data set raises smt.msg.1005 with the order code, once the check above has
        // found no earlier PCB trace.
        if (smtMesMoWpEtTraceBackPcb.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1005",
                    moRow.getString("mo_code")));
        }

        //主物料挑出来
        HashMap<String, String> mainMap = new HashMap<>(16);
        // Each distinct main_code becomes one group. Because a HashMap holds them, the groups are
        // processed in no defined order.
        for (int i = 0; i < smtMesMoWpEtTraceBackPcb.size(); i++) {
            mainMap.put(smtMesMoWpEtTraceBackPcb.get(i).getString("main_code"), "");
        }

        //群组的主物料循环
        Iterator<Map.Entry<String, String>> iteratorArr = mainMap.entrySet().iterator();
        // Per-group state is reset for each main_code. lSlQty is what is still wanted, lModQty
        // what is left after a row, addFlg whether the group's trace row exists yet, and addQty
        // the amount the group took.
        while (iteratorArr.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) iteratorArr.next();
            String lNext = "y";
            BigDecimal lSlQty = BigDecimal.ZERO;
            BigDecimal lModQty = BigDecimal.ZERO;
            String addFlg = "n";
            BigDecimal addQty = BigDecimal.ZERO;
            Boolean mainFirst = true; //群组内第一个
            for (int i = 0; i < smtMesMoWpEtTraceBackPcb.size(); i++) {

                //找出该主物料 对应的集合 可能有多个物料对应一个主物料
                if (Objects.equals(smtMesMoWpEtTraceBackPcb.get(i).getString("main_code"), entry.getKey())) {
                    DataRow smtMesMoWpEtTraceBack = smtMesMoWpEtTraceBackPcb.get(i);
                    // Every row of the group must have avalib_fp_qtys of at least stdQty, or
                    // smt.msg.1006 is raised with the order code. Unlike the tape check, mo_stat
                    // gives no exemption here.
                    if (NumberUtils.less(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty)) {
                        throw new BusinessException(
                                messageHelper.getAsFormat("smt.msg.1006",
                                        moRow.getString("mo_code")));
                    }
                    // The first row of a group wants the full stdQty. Each later row wants what
                    // the previous row left in lModQty.
                    if (mainFirst) {
                        lModQty = BigDecimal.ZERO;
                        lSlQty = stdQty;
                        lNext = "n";
                        mainFirst = false;
                    } else {
                        lSlQty = lModQty;
                    }

                    // v_qty is used as it stands; rows with zero or negative v_qty are not skipped
                    // here. Example with stdQty 4: v_qty 10 gives -6, v_qty 4 gives 0, and v_qty 3
                    // gives 1.
                    lModQty = NumberUtils.subtract(lSlQty, smtMesMoWpEtTraceBack.getNumeric("v_qty"));
                    DataRow selectParams2 = DataRowImpl.create();
                    selectParams2.setLong("wpet_inc", smtMesMoWpEtTraceBack.getLong("wpet_inc"));
                    DataRow wpTrackRow = masterDaoHelper.selectOne("select * from mes_mo_wp_track where wpet_inc =:wpet_inc", selectParams2);

                    // Zero falls into this branch, so a row whose v_qty equals the need, or is
                    // smaller than it, is emptied and tracked with its whole v_qty. For example,
                    // v_qty 3 against 4 tracks 3.
                    if (NumberUtils.greaterEqual(lModQty, BigDecimal.ZERO) && Objects.equals("n", lNext)) {
                        smtMesMoWpEtTraceBack.setNumeric("v_qty", BigDecimal.ZERO);
                        smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
                        // addQty keeps what the group took from this row. Rows reached afterwards
                        // lower avalib_fp_qtys by this amount rather than by stdQty.
                        addQty = NumberUtils.subtract(lSlQty, lModQty);
                        if (null == wpTrackRow) {
                            DataRow insertParams = DataRowImpl.create();
                            insertParams.setObject("org_code", moRow.getObject("org_code"));
                            insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                            insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                            insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                            insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                            // dosage goes through getObjectOrOldDef with 0 as the default passed
                            // in.
                            insertParams.setObject("dosage", DataRowUtils.getObjectOrOldDef(smtMesMoWpEtTraceBack, "dosage", BigDecimal.ZERO));
                            insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                            insertParams.setObject("track_qty", NumberUtils.subtract(lSlQty, lModQty));
                            masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                            smtMesMoWpEtTraceBack.setString("edit_type", "E");
                        } else {
                            DataRow updateParams = new DataRowImpl();
                            updateParams.setObject("track_qty", NumberUtils.subtract(NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lSlQty), lModQty));
                            updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                            updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                            masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                        }
                        selectParams2 = DataRowImpl.create();
                        selectParams2.setString("org_code", moRow.getString("org_code"));
                        selectParams2.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                        selectParams2.setString("mo_code", moRow.getString("mo_code"));
                        selectParams2.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                        selectParams2.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                        selectParams2.setString("lb_code", labelRow.getString("lb_code"));
                        // Here the duplicate lookup and the inserted trace use the PCB row's own
                        // et_side, while the lb_track check uses the label's.
                        selectParams2.setInt("et_side",smtMesMoWpEtTraceBack.getInt("et_side"));
                        DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams2);
                        if (mtrlTraceRow != null) {
                            selectParams2 = DataRowImpl.create();
                            selectParams2.setString("org_code", moRow.getString("org_code"));
                            selectParams2.setString("mo_code", moRow.getString("mo_code"));
                            selectParams2.setString("lb_code", labelRow.getString("lb_code"));
                            selectParams2.setInt("et_side", labelRow.getInt("et_side"));
                            String sql2 = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                            if (!masterDaoHelper.hasData(sql2, selectParams2)) {
                                throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                        smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                        labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                        smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                            }
                        }
                        // addFlg allows one mes_mo_trace_mtrl row per group. The insert also sets
                        // lNext to y, which ends the charging branches for the group.
                        if (Objects.equals("n", addFlg)) {
                            DataRow insertParams = DataRowImpl.create();
                            insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                            insertParams.setObject("org_code", moRow.getObject("org_code"));
                            insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                            insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                            insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                            insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                            insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                            insertParams.setObject("molb_code", "-");
                            insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                            insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                            masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
                            addFlg = "y";
                            lNext = "y";
                        }
                    } else if (NumberUtils.less(lModQty, BigDecimal.ZERO) && Objects.equals("n", lNext)) {
                        smtMesMoWpEtTraceBack.setNumeric("v_qty", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("v_qty"), lSlQty));
                        smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
                        addQty = lSlQty;
                        if (null == wpTrackRow) {
                            DataRow insertParams = DataRowImpl.create();
                            insertParams.setObject("org_code", moRow.getObject("org_code"));
                            insertParams.setObject("wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                            insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                            insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                            insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                            insertParams.setObject("dosage", DataRowUtils.getObjectOrOldDef(smtMesMoWpEtTraceBack, "dosage", BigDecimal.ZERO));
                            insertParams.setObject("et_flag", smtMesMoWpEtTraceBack.getObject("flag"));
                            insertParams.setObject("track_qty", lSlQty);
                            masterDaoHelper.insertTable("mes_mo_wp_track", insertParams);
                            smtMesMoWpEtTraceBack.setString("edit_type", "E");
                        } else {
                            DataRow updateParams = new DataRowImpl();
                            updateParams.setObject("track_qty", NumberUtils.add(wpTrackRow.getNumeric("track_qty"), lSlQty));
                            updateParams.setObject("old_track_qty", wpTrackRow.getNumeric("track_qty"));
                            updateParams.setObject("old_wpet_inc", smtMesMoWpEtTraceBack.getObject("wpet_inc"));
                            masterDaoHelper.updateTable("mes_mo_wp_track", updateParams);
                        }
                        lModQty = BigDecimal.ZERO;
                        lNext = "y";
                        selectParams2 = DataRowImpl.create();
                        selectParams2.setString("org_code", moRow.getString("org_code"));
                        selectParams2.setLong("ld_inc", smtMesMoWpEtTraceBack.getLong("ld_inc"));
                        selectParams2.setString("mo_code", moRow.getString("mo_code"));
                        selectParams2.setString("mtrl_code", smtMesMoWpEtTraceBack.getString("mtrl_code"));
                        selectParams2.setString("lpn_id", smtMesMoWpEtTraceBack.getString("lpn_id"));
                        selectParams2.setString("lb_code", labelRow.getString("lb_code"));
                        selectParams2.setInt("et_side", smtMesMoWpEtTraceBack.getInt("et_side"));
                        DataRow mtrlTraceRow = masterDaoHelper.selectOne("select * from mes_mo_trace_mtrl where org_code =:org_code and ld_inc =:ld_inc and mo_code=:mo_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id and lb_code=:lb_code and et_side=:et_side", selectParams2);
                        if (mtrlTraceRow != null) {
                            selectParams2 = DataRowImpl.create();
                            selectParams2.setString("org_code", moRow.getString("org_code"));
                            selectParams2.setString("mo_code", moRow.getString("mo_code"));
                            selectParams2.setString("lb_code", labelRow.getString("lb_code"));
                            selectParams2.setInt("et_side", labelRow.getInt("et_side"));

                            String sql2 = "select 1 from mes_mo_lb_track where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code and et_side=:et_side ";
                            if (!masterDaoHelper.hasData(sql2, selectParams2)) {
                                throw new BusinessException(messageHelper.getAsFormat("smt.msg.1004",
                                        smtMesMoWpEtTraceBack.getObject("ld_inc"), smtMesMoWpEtTraceBack.getObject("mo_code"),
                                        labelRow.getObject("lb_code"), labelRow.getObject("et_side"),
                                        smtMesMoWpEtTraceBack.getObject("mtrl_code"), smtMesMoWpEtTraceBack.getObject("lpn_id")));
                            }
                        }
                        if (Objects.equals("n", addFlg)) {
                            DataRow insertParams = DataRowImpl.create();
                            insertParams.setObject("mtrl_trace_id", uuidHelper.next());
                            insertParams.setObject("org_code", moRow.getObject("org_code"));
                            insertParams.setObject("ld_inc", smtMesMoWpEtTraceBack.getObject("ld_inc"));
                            insertParams.setObject("mo_code", moRow.getObject("mo_code"));
                            insertParams.setObject("mtrl_code", smtMesMoWpEtTraceBack.getObject("mtrl_code"));
                            insertParams.setObject("lpn_id", smtMesMoWpEtTraceBack.getObject("lpn_id"));
                            insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(smtMesMoWpEtTraceBack, "lpn", "-"));
                            insertParams.setObject("molb_code", "-");
                            insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
                            insertParams.setObject("et_side", smtMesMoWpEtTraceBack.getObject("et_side"));
                            masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
                            addFlg = "y";
                            lNext = "y";
                        }
                    } else if (Objects.equals("n", addFlg)) {
                        smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), stdQty));
                    } else {
                        smtMesMoWpEtTraceBack.setNumeric("avalib_fp_qtys", NumberUtils.subtract(smtMesMoWpEtTraceBack.getNumeric("avalib_fp_qtys"), addQty));
                    }
                }
            }

            //剔除已用完(v_qty<=0)的物料
            Iterator<DataRowImpl> iterator3 = smtMesMoWpEtTraceBackPcb.iterator();
            // Runs after each group and scans the whole table, so any row whose v_qty is zero or
            // less is dropped before the next group is scanned.
            while (iterator3.hasNext()) {
                DataRowImpl smtMesMoWpEtTraceBack = iterator3.next();
                if (NumberUtils.lessEqual(smtMesMoWpEtTraceBack.getNumeric("v_qty"), BigDecimal.ZERO)) {
                    iterator3.remove();
                }
            }

        }
    }


    /**
     * Returns the row with the smallest v_qty; it serves only to name a material and position in
     * smt.msg.1003. A single-row table is returned as is. Otherwise a stable sort by v_qty picks
     * the earliest row among equal minimums. Callers pass the tape table they are looping over, so
     * it is not empty there.
     */
    private DataRow getTraceBackMinVqtyMtrlCode(DataTable smtMesMoWpEtTraceBackTable) {
        if (smtMesMoWpEtTraceBackTable.size() == 1) {
            return smtMesMoWpEtTraceBackTable.get(0);
        }
        return smtMesMoWpEtTraceBackTable.stream().sorted(Comparator.comparing((DataRow p) -> p.getNumeric("v_qty"))).limit(1L).collect(Collectors.toList()).get(0);
    }


    /**
     * Adds one mes_mo_trace_mtrl row for the SR load that served the label. It picks a production
     * window from dsProg, collects the SR loads inside it and chooses one by the label's
     * created_date. It returns without writing when either table is empty or no load falls in the
     * window.
     */
    private void srTraceBack(DataRow moRow, DataRow labelRow, DataTable dsSrLd, DataTable dsProg) {
        if (dsProg.isEmpty() || dsSrLd.isEmpty()) {
            return;
        }
        DataTable dsSubSrTable = new DataTable();
        // Uses only the first dsProg row, in table order, whose tb_date is not after the label's
        // created_date. The break after the inner loop ends the search even when that window holds
        // no SR load.
        for (DataRow progRow : dsProg.getRows()) {
            if (progRow.getDate("tb_date").getTime() > labelRow.getDate("created_date").getTime()) {
                continue;
            }
            //生產期限
            Date bofDate = progRow.getDate("tb_date");
            Date eofDate = progRow.getDate("tf_date");
            //挑出生產區間的SR
            for (DataRow srRow : dsSrLd.getRows()) {
                // Both ends of the window are inclusive, so a load at exactly tb_date or tf_date
                // is taken.
                if(srRow.getDate("ld_date").getTime()>=bofDate.getTime()&& srRow.getDate("ld_date").getTime()<=eofDate.getTime()){
                    dsSubSrTable.add((DataRowImpl) srRow);
                }
            }
            break;
        }
        if (dsSubSrTable.isEmpty()) {
            return;
        }
        // Selection example: with the label created at time 100 and window loads at 130 then 90,
        // the load at 90 is chosen as the first one not after 100. If every load were after 100,
        // the last one in table order would be taken. Because the list is not empty, srCurRow is
        // always replaced.
        DataRow srCurRow = DataRowImpl.create();
        for (int i = 0; i < dsSubSrTable.size(); i++) {
            DataRow srSubRow = dsSubSrTable.get(i);
            //取第一个装料时间不晚于批次创建时间的SR，否则取最后一个SR
            if (srSubRow.getDate("ld_date").getTime() <= labelRow.getDate("created_date").getTime()) {
                srCurRow = srSubRow;
                break;
            } else {
                if (i == dsSubSrTable.size() - 1) {
                    srCurRow = srSubRow;
                    break;
                }
            }
        }
        // Exactly one SR trace row is written per call, on the label's side, with a dash as the
        // lpn fallback.
        DataRow insertParams = DataRowImpl.create();
        insertParams.setObject("mtrl_trace_id", uuidHelper.next());
        insertParams.setObject("org_code", moRow.getObject("org_code"));
        insertParams.setObject("ld_inc", srCurRow.getObject("ld_inc"));
        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
        insertParams.setObject("mtrl_code", srCurRow.getObject("mtrl_code"));
        insertParams.setObject("lpn_id", srCurRow.getObject("lpn_id"));
        insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(srCurRow, "lpn", "-"));
        insertParams.setObject("molb_code", "-");
        insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
        insertParams.setObject("et_side", labelRow.getObject("et_side"));
        masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);
    }

    /**
     * Selects the assist-material loads inside the same kind of production window as srTraceBack
     * and hands them to assisLoopTraceBack, which writes one trace per main_code. An empty dsProg
     * or dsAssisLd ends it early; an empty selection is handled by the recursive method.
     */
    private void assisTraceBack(DataRow moRow, DataRow labelRow, DataTable dsAssisLd, DataTable dsProg) {
        if (dsProg.isEmpty() || dsAssisLd.isEmpty()) {
            return;
        }
        DataTable dsSubAssisLtable = new DataTable();
        // The first dsProg row that does not start after the label's creation fixes the window;
        // the break ignores all later rows.
        for (DataRow progRow : dsProg.getRows()) {
            if (progRow.getDate("tb_date").getTime() > labelRow.getDate("created_date").getTime()) {
                continue;
            }
            //生產期限
            Date bofDate = progRow.getDate("tb_date");
            Date eofDate = progRow.getDate("tf_date");
            //生產區間内的使用的耗材記录
            for (DataRow assisRow : dsAssisLd.getRows()) {
                // Loads are taken when ld_date lies within the window, both ends included.
                if(assisRow.getDate("ld_date").getTime()>=bofDate.getTime()&& assisRow.getDate("ld_date").getTime()<=eofDate.getTime()){
                    dsSubAssisLtable.add((DataRowImpl) assisRow);
                }
            }
            break;
        }
        assisLoopTraceBack(moRow, labelRow, dsSubAssisLtable);
    }


    /**
     * Recursively writes one mes_mo_trace_mtrl row per distinct main_code. Each call takes the
     * main_code of the first remaining row, picks one load of that group by the label's
     * created_date, inserts the trace, removes the whole group from the table and calls itself
     * again. Every call removes at least the first row, so the depth equals the number of distinct
     * main_code values. A null main_code forms its own group, since Objects.equals treats two
     * nulls as equal.
     */
    private void assisLoopTraceBack(DataRow moRow, DataRow labelRow, DataTable dsSubAssisLtable) {
        if (dsSubAssisLtable.isEmpty()) {
            return;
        }
        //找出主物料
        String mainCode = dsSubAssisLtable.get(0).getString("main_code");
        // dsLd keeps the group's rows in table order, which decides the pick below.
        DataTable dsLd = new DataTable();
        for (DataRow assisSubRow : dsSubAssisLtable.getRows()) {
            if (Objects.equals(assisSubRow.getString("main_code"), mainCode)) {
                dsLd.add((DataRowImpl) assisSubRow);
            }
        }
        // Uses the same pick rule as for SR loads: the first row with ld_date not after the
        // label's created_date, otherwise the group's last row.
        DataRow assisCurRow = DataRowImpl.create();
        for (int i = 0; i < dsLd.size(); i++) {
            DataRow assisSubRow = dsLd.get(i);
            //取第一个装料时间不晚于批次创建时间的记录，否则取最后一个
            if (assisSubRow.getDate("ld_date").getTime() <= labelRow.getDate("created_date").getTime()) {
                assisCurRow = assisSubRow;
                break;
            } else {
                if (i == dsLd.size() - 1) {
                    assisCurRow = assisSubRow;
                    break;
                }
            }
        }

        // One trace row per main_code, on the label's side.
        DataRow insertParams = DataRowImpl.create();
        insertParams.setObject("mtrl_trace_id", uuidHelper.next());
        insertParams.setObject("org_code", moRow.getObject("org_code"));
        insertParams.setObject("ld_inc", assisCurRow.getObject("ld_inc"));
        insertParams.setObject("mo_code", moRow.getObject("mo_code"));
        insertParams.setObject("mtrl_code", assisCurRow.getObject("mtrl_code"));
        insertParams.setObject("lpn_id", assisCurRow.getObject("lpn_id"));
        insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(assisCurRow, "lpn", "-"));
        insertParams.setObject("molb_code", "-");
        insertParams.setObject("lb_code", labelRow.getObject("lb_code"));
        insertParams.setObject("et_side", labelRow.getObject("et_side"));
        masterDaoHelper.insertTable("mes_mo_trace_mtrl", insertParams);

        //找出主物料记录一次后 剔除掉 然后进行递归
        Iterator<DataRowImpl> iterator = dsSubAssisLtable.getRows().iterator();
        // The recursion relies on this removal, through the iterator from getRows(), changing the
        // table passed to the next call.
        while (iterator.hasNext()) {
            DataRowImpl assisSubRow = iterator.next();
            if (Objects.equals(assisSubRow.getString("main_code"), mainCode)) {
                iterator.remove();
            }
        }

        // Calls itself on the reduced table; an empty table ends the recursion at the top.
        assisLoopTraceBack(moRow, labelRow, dsSubAssisLtable);
    }


}
