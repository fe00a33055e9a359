/*
 * Spreads placed and lost component quantities reported by SMT placement across material load rows
 * in mes_mo_mtrl_ld, and writes matching tracking rows to mes_mo_wp_et and smt_mo_cah. The three
 * foreachDsPos methods each handle one load row: they charge part of the incoming quantity to the
 * row, write a tracking record through the matching writeMesMoWpEt method, and close out the row's
 * stock through useUpTubeTape once the row reaches ld_stat 2. They return what is still unplaced
 * (ak_qty, plus al_qty for loss), so a caller can pass it to the next row and set last_row on the
 * final one. beforeWriteMesMoWpEtTubetape and filterBfWriteMesMoWpEtTubetape prepare the location
 * tables that writeMesMoWpEtTubetape reads. smtFeederPosForeach takes one feeder position report
 * and either parks its quantities in smt_iot_mtrlld or folds earlier parked quantities into it.
 */
package com.renvevex.ims.common.service.smt.cutqtymanage.service;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtProduceCutForeachDsService extends BaseService {

    /**
     * Side keys. writeMesMoWpEtTray and writeMesMoWpEtTubetape pick one from the smt_mo_rel
     * top_cmp_flag. TOP is chosen when the flag is "y" and BOT otherwise, and the chosen side's
     * dosage then decides whether smt_mo_cah is written.
     */
    private static final String TOP = "top";

    private static final String BOT = "bot";

    /**
     * Used only in useUpTubeTape, and only for lpn stock rows whose msd_stat is 1.
     */
    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    /**
     * Used by useUpTubeTape to draw a document log code from the BS_DOCLOG_CODE rule and to insert
     * the event log that records an exhausted lpn.
     */
    @Autowired
    private BsService bsService;

    /**
     * Charges one load row (ds_pos_row) with up to akQty placed and alQty lost. One of four
     * branches applies: last row, overdrawn row, row that covers all of akQty, or row that is
     * drained. Each branch builds an update of new values next to old_ copies of the current ones,
     * then the method writes a tube/tape tracking record and closes the row's stock if it reached
     * ld_stat 2. totalSuckQty is a running sum of the suck_qty of exhausted rows. Once akQty
     * reaches zero, or on the last row, that sum is added to the feeder's bs_spare usage counters.
     */
    @MasterTransactional
    public DataRow foreachDsPosByMtrlLdRows(final DataRow dsPosParam, BigDecimal akQty,
                                            BigDecimal alQty, BigDecimal totalSuckQty) {
        DataRow result = DataRowImpl.create();
        // Declared final but not read-only: its suck_qty is overwritten after the database update,
        // so the totals below use the new cumulative value.
        final DataRow moMtrlLdRow = dsPosParam.getObject("ds_pos_row", DataRow.class);
        // The feeder load row. Only its feeder_code is read, and only to find the bs_spare row
        // whose usage counters are raised.
        DataRow mesMoMtrlLdRow = dsPosParam.getObject("ads_ld", DataRow.class);
        Boolean lastRow = dsPosParam.getObject("last_row", Boolean.class);
        String orgCode = dsPosParam.getString("org_code");
        DataRow updateMoMtrlLdRow = DataRowImpl.create(); // 投料
        // usQty and lsQty are this row's share of placed and lost quantity. They stay zero in the
        // overdrawn-row branch, so that branch never writes a tracking record.
        BigDecimal usQty = BigDecimal.ZERO;
        BigDecimal lsQty = BigDecimal.ZERO;
        // On the last row the whole akQty is charged to the row even when it exceeds remain_qty,
        // so remain_qty can go negative. usQty is capped at remain_qty and floored at zero, and it
        // is used only for tracking. Example: remain 30, akQty 50, alQty 5 gives suck +50, remain
        // -20, used +50, loss +5, usQty 30 and lsQty 5. ld_stat is not set here, so useUpTubeTape
        // is not called. akQty and alQty come back unchanged.
        if (lastRow) {// 最后一条做特殊处理：不管袋子里有多少料（不能超过余料），全部算上料，多则损耗到下员工处理
            usQty = akQty;
            if (NumberUtils.less(moMtrlLdRow.getNumeric("remain_qty"), akQty)) {
                usQty = moMtrlLdRow.getNumeric("remain_qty");
            }
            if (NumberUtils.less(usQty, BigDecimal.ZERO)) {
                usQty = BigDecimal.ZERO;
            }
            lsQty = alQty;
            updateMoMtrlLdRow.setObject("suck_qty", NumberUtils.add(moMtrlLdRow.getNumeric("suck_qty"), akQty));
            updateMoMtrlLdRow.setObject("remain_qty", NumberUtils.subtract(moMtrlLdRow.getNumeric("remain_qty"), akQty));
            updateMoMtrlLdRow.setObject("used_qty", NumberUtils.add(moMtrlLdRow.getNumeric("used_qty"), akQty));
            updateMoMtrlLdRow.setObject("loss_qty", NumberUtils.add(moMtrlLdRow.getNumeric("loss_qty"), lsQty));
            updateMoMtrlLdRow.setObject("old_suck_qty", moMtrlLdRow.getObject("suck_qty"));
            updateMoMtrlLdRow.setObject("old_remain_qty", moMtrlLdRow.getObject("remain_qty"));
            updateMoMtrlLdRow.setObject("old_used_qty", moMtrlLdRow.getObject("used_qty"));
            updateMoMtrlLdRow.setObject("old_loss_qty", moMtrlLdRow.getObject("loss_qty"));
        } else if (NumberUtils.less(moMtrlLdRow.getNumeric("remain_qty"), BigDecimal.ZERO)) {
            akQty = NumberUtils.subtract(akQty, moMtrlLdRow.getNumeric("remain_qty"));
            updateMoMtrlLdRow.setObject("suck_qty", NumberUtils.add(moMtrlLdRow.getNumeric("suck_qty"), moMtrlLdRow.getNumeric("remain_qty")));
            updateMoMtrlLdRow.setObject("used_qty", NumberUtils.add(moMtrlLdRow.getNumeric("used_qty"), moMtrlLdRow.getNumeric("remain_qty")));
            updateMoMtrlLdRow.setObject("remain_qty", BigDecimal.ZERO);
            updateMoMtrlLdRow.setObject("ld_stat", 2);
            updateMoMtrlLdRow.setObject("ud_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);// 最后更改人
            updateMoMtrlLdRow.setObject("ud_date", masterDaoHelper.getServerDateTime());// 最后更改时间
            updateMoMtrlLdRow.setObject("old_suck_qty", moMtrlLdRow.getObject("suck_qty"));
            updateMoMtrlLdRow.setObject("old_used_qty", moMtrlLdRow.getObject("used_qty"));
            updateMoMtrlLdRow.setObject("old_remain_qty", moMtrlLdRow.getObject("remain_qty"));
            updateMoMtrlLdRow.setObject("old_ld_stat", moMtrlLdRow.getObject("ld_stat"));
            updateMoMtrlLdRow.setObject("old_ud_by", moMtrlLdRow.getObject("ud_by"));
        } else if (NumberUtils.greaterEqual(moMtrlLdRow.getNumeric("remain_qty"), akQty)) {
            usQty = akQty;
            lsQty = alQty;
            updateMoMtrlLdRow.setObject("suck_qty", NumberUtils.add(moMtrlLdRow.getNumeric("suck_qty"), usQty));
            updateMoMtrlLdRow.setObject("remain_qty", NumberUtils.subtract(moMtrlLdRow.getNumeric("remain_qty"), usQty));
            updateMoMtrlLdRow.setObject("used_qty", NumberUtils.add(moMtrlLdRow.getNumeric("used_qty"), usQty));
            updateMoMtrlLdRow.setObject("loss_qty", NumberUtils.add(moMtrlLdRow.getNumeric("loss_qty"), lsQty));
            updateMoMtrlLdRow.setObject("old_suck_qty", moMtrlLdRow.getObject("suck_qty"));
            updateMoMtrlLdRow.setObject("old_remain_qty", moMtrlLdRow.getObject("remain_qty"));
            updateMoMtrlLdRow.setObject("old_used_qty", moMtrlLdRow.getObject("used_qty"));
            updateMoMtrlLdRow.setObject("old_loss_qty", moMtrlLdRow.getObject("loss_qty"));
            akQty = BigDecimal.ZERO;
            alQty = BigDecimal.ZERO;
            // Only a remain of exactly zero closes the row. A remain of zero before the call with
            // akQty zero also reaches this branch and is closed.
            if (NumberUtils.equal(updateMoMtrlLdRow.getNumeric("remain_qty"), BigDecimal.ZERO)) {/* 被投允许为0 */
                updateMoMtrlLdRow.setObject("ld_stat", 2);
                updateMoMtrlLdRow.setObject("ud_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null); // 最后更改人
                updateMoMtrlLdRow.setObject("ud_date", masterDaoHelper.getServerDateTime());// 最后更改时间
                updateMoMtrlLdRow.setObject("old_ld_stat", moMtrlLdRow.getObject("ld_stat"));
                updateMoMtrlLdRow.setObject("old_ud_by", moMtrlLdRow.getObject("ud_by"));
            }
        } else {
            usQty = moMtrlLdRow.getNumeric("remain_qty");
            lsQty = usQty;
            if (NumberUtils.less(alQty, usQty)) {
                lsQty = alQty;
            }
            updateMoMtrlLdRow.setObject("suck_qty", NumberUtils.add(moMtrlLdRow.getNumeric("suck_qty"), usQty));
            updateMoMtrlLdRow.setObject("remain_qty", BigDecimal.ZERO);
            updateMoMtrlLdRow.setObject("used_qty", NumberUtils.add(moMtrlLdRow.getNumeric("used_qty"), usQty));
            updateMoMtrlLdRow.setObject("loss_qty", NumberUtils.add(moMtrlLdRow.getNumeric("loss_qty"), lsQty));
            updateMoMtrlLdRow.setObject("ld_stat", 2);
            updateMoMtrlLdRow.setObject("ud_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null); // 最后更改人
            updateMoMtrlLdRow.setObject("ud_date", masterDaoHelper.getServerDateTime());
            updateMoMtrlLdRow.setObject("old_suck_qty", moMtrlLdRow.getObject("suck_qty"));
            updateMoMtrlLdRow.setObject("old_remain_qty", moMtrlLdRow.getObject("remain_qty"));
            updateMoMtrlLdRow.setObject("old_used_qty", moMtrlLdRow.getObject("used_qty"));
            updateMoMtrlLdRow.setObject("old_loss_qty", moMtrlLdRow.getObject("loss_qty"));
            updateMoMtrlLdRow.setObject("old_ld_stat", moMtrlLdRow.getObject("ld_stat"));
            updateMoMtrlLdRow.setObject("old_ud_by", moMtrlLdRow.getObject("ud_by"));
            akQty = NumberUtils.subtract(akQty, usQty);
            alQty = NumberUtils.subtract(alQty, lsQty);
        }
        // ld_inc and global_id are given only as old_ columns, with no new value set for either,
        // next to the old_ copies of every column that changes.
        updateMoMtrlLdRow.setObject("old_ld_inc", moMtrlLdRow.getObject("ld_inc"));
        updateMoMtrlLdRow.setObject("old_global_id", moMtrlLdRow.getObject("global_id"));
        // The load row is updated before tracking is attempted. If tracking then fails to match,
        // the early return below leaves this update in place.
        masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateMoMtrlLdRow);
        // Keeps the in-memory row's suck_qty in step with what was written, so the exhausted-row
        // branch adds the row's new cumulative suck_qty to totalSuckQty. remain_qty is not
        // refreshed, so it still holds the value from before this call.
        moMtrlLdRow.setNumeric("suck_qty", updateMoMtrlLdRow.getNumeric("suck_qty"));//更新 suck_qty
        // A tracking record is written only for a positive net placement (usQty minus lsQty) and
        // when pos_type is not 2. Example: usQty 30, lsQty 30 writes nothing, and usQty 30, lsQty
        // 5 writes a record for 25.
        if (NumberUtils.greater(NumberUtils.subtract(usQty, lsQty), BigDecimal.ZERO) && moMtrlLdRow.getInt("pos_type") != 2) {
            DataRow lsParamRow = DataRowImpl.create();
            lsParamRow.setObject("org_code", orgCode);
            lsParamRow.setObject("ld_inc", moMtrlLdRow.getObject("ld_inc"));
            lsParamRow.setObject("global_id", moMtrlLdRow.getObject("global_id"));
            lsParamRow.setObject("suck_qty", usQty);
            lsParamRow.setObject("loss_qty", lsQty);
            // Passes on the location tables and bs_pl_smt row the caller prepared in dsPosParam.
            // When all three are present, writeMesMoWpEtTubetape uses them and does not query
            // again.
            BsUtils.setColumnCodeAndValueFromRow(lsParamRow, dsPosParam,
                    "ds_loc_table", "bs_mo_mtrlloc_table", "bs_pl_smt_row");
            // A false result means no location row matched the load row's sub_code and pos_code.
            // The method then returns op_type 1 with the quantities computed so far, skipping the
            // useUpTubeTape step and the feeder counter update.
            if (!writeMesMoWpEtTubetape(lsParamRow)) {
                result.setNumeric("ak_qty", akQty);
                result.setNumeric("al_qty", alQty);
                result.setNumeric("total_suck_qty", totalSuckQty);
                result.setNumeric("us_qty", usQty);
                result.setNumeric("ls_qty", lsQty);
                result.setNumeric("op_type", BigDecimal.ONE);
                return result;
            }
        }
        // The row is exhausted in this call. totalSuckQty grows by the row's whole cumulative
        // suck_qty, not only by this call's share, and then the row's lpn is closed out.
        if (updateMoMtrlLdRow.existsAndNotEmpty("ld_stat") && updateMoMtrlLdRow.getInt("ld_stat") == 2) {
            totalSuckQty = NumberUtils.add(totalSuckQty, moMtrlLdRow.getNumeric("suck_qty"));
            useUpTubeTape(moMtrlLdRow);
        }
        // akQty of zero means all placements were covered. If the feeder load row has a
        // feeder_code and something has been totalled, totalSuckQty is added to both bs_spare
        // usage counters. op_type 0 tells the caller the quantity is used up.
        if (NumberUtils.equal(akQty, BigDecimal.ZERO)) {
            if (StringUtils.isNotBlank(mesMoMtrlLdRow.getString("feeder_code")) && NumberUtils.greater(totalSuckQty, BigDecimal.ZERO)) {
                DataRow spareParam = DataRowImpl.create();
                spareParam.setObject("org_code", orgCode);
                spareParam.setObject("spare_code", mesMoMtrlLdRow.getString("feeder_code"));
                // The flag-1 lookup result is used without a null test here, unlike the flag-0
                // lookups of smt_mo_rel elsewhere, which are tested.
                DataRow bsSpareRow = checkHelper.checkData("bs_spare", spareParam, 1);
                DataRow updateSpareRow = DataRowImpl.create();
                updateSpareRow.setObject("uk_used_times", NumberUtils.add(bsSpareRow.getNumeric("uk_used_times"), totalSuckQty));
                updateSpareRow.setObject("tot_used_times", NumberUtils.add(bsSpareRow.getNumeric("tot_used_times"), totalSuckQty));
                BsUtils.setOldColumnCodeAndValueFromRow(updateSpareRow, bsSpareRow,
                        "uk_used_times", "tot_used_times", "org_code", "spare_code");
                masterDaoHelper.updateTable("bs_spare", updateSpareRow);
            }
            result.setNumeric("op_type", BigDecimal.ZERO);
        } else if (lastRow && StringUtils.isNotBlank(mesMoMtrlLdRow.getString("feeder_code")) && NumberUtils.greater(totalSuckQty, BigDecimal.ZERO)) {
            DataRow spareParam = DataRowImpl.create();
            spareParam.setObject("org_code", orgCode);
            spareParam.setObject("spare_code", mesMoMtrlLdRow.getString("feeder_code"));
            DataRow bsSpareRow = checkHelper.checkData("bs_spare", spareParam, 1);
            DataRow updateSpareRow = DataRowImpl.create();
            updateSpareRow.setObject("uk_used_times", NumberUtils.add(bsSpareRow.getNumeric("uk_used_times"), totalSuckQty));
            updateSpareRow.setObject("tot_used_times", NumberUtils.add(bsSpareRow.getNumeric("tot_used_times"), totalSuckQty));
            BsUtils.setOldColumnCodeAndValueFromRow(updateSpareRow, bsSpareRow,
                    "uk_used_times", "tot_used_times", "org_code", "spare_code");
            masterDaoHelper.updateTable("bs_spare", updateSpareRow);
        }
        // Leftover quantities and the running total are returned so the caller can carry them into
        // the next load row. us_qty and ls_qty report this row's share.
        result.setNumeric("ak_qty", akQty);
        result.setNumeric("al_qty", alQty);
        result.setNumeric("total_suck_qty", totalSuckQty);
        result.setNumeric("us_qty", usQty);
        result.setNumeric("ls_qty", lsQty);
        return result;
    }

    /**
     * Same four-branch split as foreachDsPosByMtrlLdRows, but with no loss quantity and no feeder
     * counter total. A tracking record is written through writeMesMoWpEtHandAndPcb whenever usQty
     * is positive. The result holds ak_qty, and holds op_type 0 only when ak_qty reached zero.
     */
    @MasterTransactional
    public DataRow foreachDsPosByHandAndPcbMtrl(final DataRow dsPosParam,
                                                BigDecimal akQty) {
        DataRow result = DataRowImpl.create();
        final DataRow moMtrlLdRow = dsPosParam.getObject("ds_pos_row", DataRow.class);
        Boolean lastRow = dsPosParam.getObject("last_row", Boolean.class);
        String orgCode = dsPosParam.getString("org_code");
        DataRow updateMoMtrlLdRow = DataRowImpl.create(); // 投料
        BigDecimal usQty = BigDecimal.ZERO;
        // As in the loss-tracking method, all of akQty is charged on the last row, so remain_qty
        // may go negative. Only the capped usQty, between 0 and the old remain, reaches tracking.
        // Example: remain 10, akQty 25 gives remain -15 and usQty 10.
        if (lastRow) {// 最后一条做特殊处理：不管袋子里有多少料（不能超过余料），全部算上料，多则损耗到下员工处理
            usQty = akQty;
            if (NumberUtils.less(moMtrlLdRow.getNumeric("remain_qty"), akQty)) {
                usQty = moMtrlLdRow.getNumeric("remain_qty");
            }
            if (NumberUtils.less(usQty, BigDecimal.ZERO)) {
                usQty = BigDecimal.ZERO;
            }
            updateMoMtrlLdRow.setObject("suck_qty", NumberUtils.add(moMtrlLdRow.getNumeric("suck_qty"), akQty));
            updateMoMtrlLdRow.setObject("remain_qty", NumberUtils.subtract(moMtrlLdRow.getNumeric("remain_qty"), akQty));
            updateMoMtrlLdRow.setObject("used_qty", NumberUtils.add(moMtrlLdRow.getNumeric("used_qty"), akQty));
            updateMoMtrlLdRow.setObject("old_suck_qty", moMtrlLdRow.getObject("suck_qty"));
            updateMoMtrlLdRow.setObject("old_remain_qty", moMtrlLdRow.getObject("remain_qty"));
            updateMoMtrlLdRow.setObject("old_used_qty", moMtrlLdRow.getObject("used_qty"));
        } else if (NumberUtils.less(moMtrlLdRow.getNumeric("remain_qty"), BigDecimal.ZERO)) {
            akQty = NumberUtils.subtract(akQty, moMtrlLdRow.getNumeric("remain_qty"));
            updateMoMtrlLdRow.setObject("suck_qty", NumberUtils.add(moMtrlLdRow.getNumeric("suck_qty"), moMtrlLdRow.getNumeric("remain_qty")));
            updateMoMtrlLdRow.setObject("used_qty", NumberUtils.add(moMtrlLdRow.getNumeric("used_qty"), moMtrlLdRow.getNumeric("remain_qty")));
            updateMoMtrlLdRow.setObject("remain_qty", BigDecimal.ZERO);
            updateMoMtrlLdRow.setObject("ld_stat", 2);
            updateMoMtrlLdRow.setObject("ud_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null); // 最后更改人
            updateMoMtrlLdRow.setObject("ud_date", masterDaoHelper.getServerDateTime());// 最后更改时间
            updateMoMtrlLdRow.setObject("old_suck_qty", moMtrlLdRow.getObject("suck_qty"));
            updateMoMtrlLdRow.setObject("old_used_qty", moMtrlLdRow.getObject("used_qty"));
            updateMoMtrlLdRow.setObject("old_remain_qty", moMtrlLdRow.getObject("remain_qty"));
            updateMoMtrlLdRow.setObject("old_ld_stat", moMtrlLdRow.getObject("ld_stat"));
            updateMoMtrlLdRow.setObject("old_ud_by", moMtrlLdRow.getObject("ud_by"));
        } else if (NumberUtils.greaterEqual(moMtrlLdRow.getNumeric("remain_qty"), akQty)) {
            usQty = akQty;
            updateMoMtrlLdRow.setObject("suck_qty", NumberUtils.add(moMtrlLdRow.getNumeric("suck_qty"), usQty));
            updateMoMtrlLdRow.setObject("remain_qty", NumberUtils.subtract(moMtrlLdRow.getNumeric("remain_qty"), usQty));
            updateMoMtrlLdRow.setObject("used_qty", NumberUtils.add(moMtrlLdRow.getNumeric("used_qty"), usQty));
            updateMoMtrlLdRow.setObject("old_suck_qty", moMtrlLdRow.getObject("suck_qty"));
            updateMoMtrlLdRow.setObject("old_remain_qty", moMtrlLdRow.getObject("remain_qty"));
            updateMoMtrlLdRow.setObject("old_used_qty", moMtrlLdRow.getObject("used_qty"));
            akQty = BigDecimal.ZERO;
            if (NumberUtils.equal(updateMoMtrlLdRow.getNumeric("remain_qty"), BigDecimal.ZERO)) {/* 被投允许为0 */
                updateMoMtrlLdRow.setObject("ld_stat", 2);
                updateMoMtrlLdRow.setObject("ud_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null); // 最后更改人
                updateMoMtrlLdRow.setObject("ud_date", masterDaoHelper.getServerDateTime());// 最后更改时间
                updateMoMtrlLdRow.setObject("old_ld_stat", moMtrlLdRow.getObject("ld_stat"));
                updateMoMtrlLdRow.setObject("old_ud_by", moMtrlLdRow.getObject("ud_by"));
            }
        } else {
            usQty = moMtrlLdRow.getNumeric("remain_qty");
            updateMoMtrlLdRow.setObject("suck_qty", NumberUtils.add(moMtrlLdRow.getNumeric("suck_qty"), usQty));
            updateMoMtrlLdRow.setObject("remain_qty", BigDecimal.ZERO);
            updateMoMtrlLdRow.setObject("used_qty", NumberUtils.add(moMtrlLdRow.getNumeric("used_qty"), usQty));
            updateMoMtrlLdRow.setObject("ld_stat", 2);
            updateMoMtrlLdRow.setObject("ud_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null); // 最后更改人
            updateMoMtrlLdRow.setObject("ud_date", masterDaoHelper.getServerDateTime());// 最后更改时间
            updateMoMtrlLdRow.setObject("old_suck_qty", moMtrlLdRow.getObject("suck_qty"));
            updateMoMtrlLdRow.setObject("old_remain_qty", moMtrlLdRow.getObject("remain_qty"));
            updateMoMtrlLdRow.setObject("old_used_qty", moMtrlLdRow.getObject("used_qty"));
            updateMoMtrlLdRow.setObject("old_ld_stat", moMtrlLdRow.getObject("ld_stat"));
            updateMoMtrlLdRow.setObject("old_ud_by", moMtrlLdRow.getObject("ud_by"));
            akQty = NumberUtils.subtract(akQty, usQty);
        }
        updateMoMtrlLdRow.setObject("old_ld_inc", moMtrlLdRow.getObject("ld_inc"));
        updateMoMtrlLdRow.setObject("old_global_id", moMtrlLdRow.getObject("global_id"));
        // The load row is written first. The tracking write and the lpn close-out below rely on
        // the row's own fields and not on this update.
        masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateMoMtrlLdRow);
        // usQty is zero in the overdrawn branch and when the last row had nothing left, so no
        // tracking record is written for those.
        if (NumberUtils.greater(usQty, BigDecimal.ZERO)) {
            DataRow lsParamRow = DataRowImpl.create();
            lsParamRow.setObject("org_code", orgCode);
            lsParamRow.setObject("ld_inc", moMtrlLdRow.getObject("ld_inc"));
            lsParamRow.setObject("global_id", moMtrlLdRow.getObject("global_id"));
            lsParamRow.setObject("suck_qty", usQty);
            // This method records no loss, so tracking gets a loss of zero.
            lsParamRow.setObject("loss_qty", BigDecimal.ZERO);
            writeMesMoWpEtHandAndPcb(lsParamRow);
        }
        // ld_stat is set only by the three non-last branches, so a last-row call never closes the
        // lpn here.
        if (updateMoMtrlLdRow.existsAndNotEmpty("ld_stat") && updateMoMtrlLdRow.getInt("ld_stat") == 2) {
            useUpTubeTape(moMtrlLdRow);
        }
        // op_type is set only when akQty is used up. A missing op_type means more rows are needed.
        if (NumberUtils.equal(akQty, BigDecimal.ZERO)) {
            result.setNumeric("op_type", BigDecimal.ZERO);
        }
        result.setNumeric("ak_qty", akQty);
        return result;
    }

    /**
     * Same four-branch split as foreachDsPosByHandAndPcbMtrl, for tray material. The only
     * difference is that tracking goes through writeMesMoWpEtTray. The result holds ak_qty, and
     * holds op_type 0 only once ak_qty reached zero.
     */
    @MasterTransactional
    public DataRow foreachDsPosByTray(final DataRow dsPosParam, BigDecimal akQty) {
        DataRow result = DataRowImpl.create();
        final DataRow moMtrlLdRow = dsPosParam.getObject("ds_pos_row", DataRow.class);
        Boolean lastRow = dsPosParam.getObject("last_row", Boolean.class);
        String orgCode = dsPosParam.getString("org_code");
        BigDecimal usQty = BigDecimal.ZERO;
        DataRow updateMoMtrlLdRow = DataRowImpl.create(); // 投料
        // The last row absorbs all of akQty, and remain_qty may go negative. usQty, capped to the
        // old remain and floored at zero, is what tracking records.
        if (lastRow) {// 最后一条做特殊处理：不管袋子里有多少料（不能超过余料），全部算上料，多则损耗到下员工处理
            usQty = akQty;
            if (NumberUtils.less(moMtrlLdRow.getNumeric("remain_qty"), akQty)) {
                usQty = moMtrlLdRow.getNumeric("remain_qty");
            }
            if (NumberUtils.less(usQty, BigDecimal.ZERO)) {
                usQty = BigDecimal.ZERO;
            }
            updateMoMtrlLdRow.setObject("suck_qty", NumberUtils.add(moMtrlLdRow.getNumeric("suck_qty"), akQty));
            updateMoMtrlLdRow.setObject("remain_qty", NumberUtils.subtract(moMtrlLdRow.getNumeric("remain_qty"), akQty));
            updateMoMtrlLdRow.setObject("used_qty", NumberUtils.add(moMtrlLdRow.getNumeric("used_qty"), akQty));
            updateMoMtrlLdRow.setObject("old_suck_qty", moMtrlLdRow.getObject("suck_qty"));
            updateMoMtrlLdRow.setObject("old_remain_qty", moMtrlLdRow.getObject("remain_qty"));
            updateMoMtrlLdRow.setObject("old_used_qty", moMtrlLdRow.getObject("used_qty"));
        } else if (NumberUtils.less(moMtrlLdRow.getNumeric("remain_qty"), BigDecimal.ZERO)) {
            akQty = NumberUtils.subtract(akQty, moMtrlLdRow.getNumeric("remain_qty"));
            updateMoMtrlLdRow.setObject("suck_qty", NumberUtils.add(moMtrlLdRow.getNumeric("suck_qty"), moMtrlLdRow.getNumeric("remain_qty")));
            updateMoMtrlLdRow.setObject("used_qty", NumberUtils.add(moMtrlLdRow.getNumeric("used_qty"), moMtrlLdRow.getNumeric("remain_qty")));
            updateMoMtrlLdRow.setObject("remain_qty", BigDecimal.ZERO);
            updateMoMtrlLdRow.setObject("ld_stat", 2);
            updateMoMtrlLdRow.setObject("ud_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null); // 最后更改人
            updateMoMtrlLdRow.setObject("ud_date", masterDaoHelper.getServerDateTime());// 最后更改时间
            updateMoMtrlLdRow.setObject("old_suck_qty", moMtrlLdRow.getObject("suck_qty"));
            updateMoMtrlLdRow.setObject("old_used_qty", moMtrlLdRow.getObject("used_qty"));
            updateMoMtrlLdRow.setObject("old_remain_qty", moMtrlLdRow.getObject("remain_qty"));
            updateMoMtrlLdRow.setObject("old_ld_stat", moMtrlLdRow.getObject("ld_stat"));
            updateMoMtrlLdRow.setObject("old_ud_by", moMtrlLdRow.getObject("ud_by"));
        } else if (NumberUtils.greaterEqual(moMtrlLdRow.getNumeric("remain_qty"), akQty)) {
            usQty = akQty;
            updateMoMtrlLdRow.setObject("suck_qty", NumberUtils.add(moMtrlLdRow.getNumeric("suck_qty"), usQty));
            updateMoMtrlLdRow.setObject("remain_qty", NumberUtils.subtract(moMtrlLdRow.getNumeric("remain_qty"), usQty));
            updateMoMtrlLdRow.setObject("used_qty", NumberUtils.add(moMtrlLdRow.getNumeric("used_qty"), usQty));
            updateMoMtrlLdRow.setObject("old_suck_qty", moMtrlLdRow.getObject("suck_qty"));
            updateMoMtrlLdRow.setObject("old_remain_qty", moMtrlLdRow.getObject("remain_qty"));
            updateMoMtrlLdRow.setObject("old_used_qty", moMtrlLdRow.getObject("used_qty"));
            akQty = BigDecimal.ZERO;
            if (NumberUtils.equal(updateMoMtrlLdRow.getNumeric("remain_qty"), BigDecimal.ZERO)) {/* 被投允许为0 */
                updateMoMtrlLdRow.setObject("ld_stat", 2);
                updateMoMtrlLdRow.setObject("ud_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null); // 最后更改人
                updateMoMtrlLdRow.setObject("ud_date", masterDaoHelper.getServerDateTime());// 最后更改时间
                updateMoMtrlLdRow.setObject("old_ld_stat", moMtrlLdRow.getObject("ld_stat"));
                updateMoMtrlLdRow.setObject("old_ud_by", moMtrlLdRow.getObject("ud_by"));
            }
        } else {
            usQty = moMtrlLdRow.getNumeric("remain_qty");
            updateMoMtrlLdRow.setObject("suck_qty", NumberUtils.add(moMtrlLdRow.getNumeric("suck_qty"), usQty));
            updateMoMtrlLdRow.setObject("remain_qty", BigDecimal.ZERO);
            updateMoMtrlLdRow.setObject("used_qty", NumberUtils.add(moMtrlLdRow.getNumeric("used_qty"), usQty));
            updateMoMtrlLdRow.setObject("ld_stat", 2);
            updateMoMtrlLdRow.setObject("ud_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null); // 最后更改人
            updateMoMtrlLdRow.setObject("ud_date", masterDaoHelper.getServerDateTime());// 最后更改时间
            updateMoMtrlLdRow.setObject("old_suck_qty", moMtrlLdRow.getObject("suck_qty"));
            updateMoMtrlLdRow.setObject("old_remain_qty", moMtrlLdRow.getObject("remain_qty"));
            updateMoMtrlLdRow.setObject("old_used_qty", moMtrlLdRow.getObject("used_qty"));
            updateMoMtrlLdRow.setObject("old_ld_stat", moMtrlLdRow.getObject("ld_stat"));
            updateMoMtrlLdRow.setObject("old_ud_by", moMtrlLdRow.getObject("ud_by"));
            akQty = NumberUtils.subtract(akQty, usQty);
        }
        updateMoMtrlLdRow.setObject("old_ld_inc", moMtrlLdRow.getObject("ld_inc"));
        updateMoMtrlLdRow.setObject("old_global_id", moMtrlLdRow.getObject("global_id"));
        masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateMoMtrlLdRow);
        // A tracking record is written only for a positive charged quantity, with loss fixed at
        // zero.
        if (NumberUtils.greater(usQty, BigDecimal.ZERO)) {
            DataRow lsParamRow = DataRowImpl.create();
            lsParamRow.setObject("org_code", orgCode);
            lsParamRow.setObject("ld_inc", moMtrlLdRow.getObject("ld_inc"));
            lsParamRow.setObject("global_id", moMtrlLdRow.getObject("global_id"));
            lsParamRow.setObject("suck_qty", usQty);
            lsParamRow.setObject("loss_qty", BigDecimal.ZERO);
            writeMesMoWpEtTray(lsParamRow);
        }
        // An exhausted row (ld_stat 2) has its lpn stock and binding closed out and logged.
        if (updateMoMtrlLdRow.existsAndNotEmpty("ld_stat") && updateMoMtrlLdRow.getInt("ld_stat") == 2) {
            useUpTubeTape(moMtrlLdRow);
        }
        if (NumberUtils.equal(akQty, BigDecimal.ZERO)) {
            result.setNumeric("op_type", BigDecimal.ZERO);
        }
        result.setNumeric("ak_qty", akQty);
        return result;
    }

    /**
     * Closes out the lpn behind an exhausted load row. bs_lpn_stock is marked is_useup "y", and
     * bs_mn_lpn is set to lpn_mp_stat 3, unbound and remain 0. When the stock row's msd_stat is 1,
     * WMS MSD handling runs. Last, an EVT_MES00006 log carrying both change sets is written. Both
     * lookups use flag 1 and their results are used without a null test.
     */
    public void useUpTubeTape(final DataRow moMtrlLdRow) {
        DataRow commParam = DataRowImpl.create();
        commParam.setObject("lpn_id", moMtrlLdRow.getObject("lpn_id"));
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", commParam, 1);
        DataRow updateLpnStockRow = DataRowImpl.create();
        updateLpnStockRow.setObject("is_useup", "y");
        BsUtils.setOldColumnCodeAndValueFromRow(updateLpnStockRow, bsLpnStockRow, "is_useup","lpn_id");
        masterDaoHelper.updateTable("bs_lpn_stock",updateLpnStockRow);

        // The parameter row is reused, so it is cleared first to stop lpn_id from becoming a
        // filter on the bs_mn_lpn lookup. The mo_code value is passed under the mn_code key.
        commParam.clear();
        commParam.setObject("mn_inc", moMtrlLdRow.getObject("mn_inc"));
        commParam.setObject("mn_code", moMtrlLdRow.getObject("mo_code"));
        commParam.setObject("org_code", moMtrlLdRow.getObject("org_code"));
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", commParam, 1);
        DataRow updateBsMnLpnRow = DataRowImpl.create();
        updateBsMnLpnRow.setObject("lpn_mp_stat", 3);
        updateBsMnLpnRow.setObject("is_bind", "n");
        updateBsMnLpnRow.setObject("remain_qty", BigDecimal.ZERO);
        updateBsMnLpnRow.setObject("ud_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null); //最后更改人
        updateBsMnLpnRow.setObject("ud_date", masterDaoHelper.getServerDateTime()); //最后更改时间
        BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnLpnRow, bsMnLpnRow,
                "lpn_mp_stat", "is_bind", "remain_qty", "ud_by", "mn_inc");
        masterDaoHelper.updateTable("bs_mn_lpn",updateBsMnLpnRow);

        // Only stock rows with msd_stat 1 go through the two WMS MSD calls, and the check call
        // runs before the save call.
        if (bsLpnStockRow.getInt("msd_stat") == 1) {
            DataRow wmsDataRow = DataRowImpl.create();
            wmsDataRow.setString("org_code", moMtrlLdRow.getString("org_code"));
            wmsDataRow.setString("lpn_id",bsLpnStockRow.getString("lpn_id"));
            wmsMsdManageService.disposeCheckPacketLpn(wmsDataRow);
            wmsMsdManageService.disposeSaveLpnPacket(wmsDataRow);
        }

        // The log code is drawn from the BS_DOCLOG_CODE rule for the row's org before the log body
        // is built.
        DataRow logParamsCode = new DataRowImpl();
        logParamsCode.setString("org_code", moMtrlLdRow.getString("org_code"));
        logParamsCode.setString("dn_rule_code","BS_DOCLOG_CODE");
        String docLogCode=bsService.createCode(logParamsCode);
        BsLogDto bsLogDto=new BsLogDto();
        bsLogDto.getBody().setObject("doclog_code",docLogCode);
        bsLogDto.getBody().setObject("org_code",moMtrlLdRow.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code","EVT_MES00006");
        bsLogDto.getBody().setObject("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setObject("evt_by",requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        bsLogDto.getBody().setObject("lpn_id",moMtrlLdRow.getString("lpn_id"));
        bsLogDto.getBody().setObject("lpn",moMtrlLdRow.getString("lpn"));
        bsLogDto.getBody().setObject("mtrl_code",moMtrlLdRow.getString("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_qty",BigDecimal.ZERO);
        // The before quantity is the load row's remain_qty as the caller passed it in. The
        // foreachDsPos methods do not refresh that field after their update, so it reflects the
        // state before the current charge.
        bsLogDto.getBody().setObject("lpn_qty_bf",moMtrlLdRow.getNumeric("remain_qty"));
        bsLogDto.getBody().setObject("mo_code",moMtrlLdRow.getString("mo_code"));
        // Besides the event body, the log holds the bs_lpn_stock is_useup change and the full
        // bs_mn_lpn update row (new and old_ values), in that order.
        DataRow otherRow = bsLogDto.add("bs_lpn_stock");
        otherRow.setObject("is_useup","y");
        otherRow.setObject("old_is_useup",bsLpnStockRow.getObject("is_useup"));
        bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpnRow);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Adds atimes to a mold/tool's usage counters in two places: this_used_times on the mes_mo_eam
     * row, then uk_used_times and tot_used_times on the bs_mtool row. Multiplying by one with
     * scale 0 and RoundingMode.UP rounds each sum up to a whole number. Example: 10 + 2.3 gives
     * 13.
     */
    @MasterTransactional
    public void foreachUpMtoolRow(final DataRow mesMoEamRow, BigDecimal atimes) {
        DataRow param = DataRowImpl.create();
        // The mes_mo_eam row is found by the caller's org_code and moeam_inc, and its current
        // this_used_times is the base for the increment.
        BsUtils.setColumnCodeAndValueFromRow(param, mesMoEamRow, "org_code", "moeam_inc");
        DataRow moEamRow = checkHelper.checkData("mes_mo_eam", param, 1);
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("this_used_times", NumberUtils.multiply(BigDecimal.ONE,
                NumberUtils.add(moEamRow.getNumeric("this_used_times"), atimes), 0, RoundingMode.UP));
        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, moEamRow,
                "this_used_times", "moeam_inc");
        masterDaoHelper.updateTable("mes_mo_eam", updateRow);

        param.clear();
        // The bs_mtool lookup takes org_code from the fetched mes_mo_eam row but mtool_code from
        // the caller's row.
        BsUtils.setColumnCodeAndValueFromRow(param, moEamRow, "org_code");
        param.setObject("mtool_code", mesMoEamRow.getObject("mtool_code"));
        DataRow bsMtoolRow = checkHelper.checkData("bs_mtool", param, 1);
        DataRow updataBsMtoolRow = DataRowImpl.create();
        updataBsMtoolRow.setObject("uk_used_times", NumberUtils.multiply(BigDecimal.ONE,
                NumberUtils.add(bsMtoolRow.getNumeric("uk_used_times"), atimes), 0, RoundingMode.UP));
        updataBsMtoolRow.setObject("tot_used_times", NumberUtils.multiply(BigDecimal.ONE,
                NumberUtils.add(bsMtoolRow.getNumeric("tot_used_times"), atimes), 0, RoundingMode.UP));
        BsUtils.setOldColumnCodeAndValueFromRow(updataBsMtoolRow, bsMtoolRow,
                "uk_used_times", "tot_used_times", "org_code", "mtool_code");
        masterDaoHelper.updateTable("bs_mtool", updataBsMtoolRow);
    }

    /**
     * Records hand-placed and PCB material use for one load row found by global_id. If tracking is
     * on, the quantity is added to t_qty of the first open mes_mo_wp_et row (et_flag 0, created
     * within 90 days) for the same mo and ld_inc, or a new row is inserted. Then, if smt_mo_rel
     * exists with both completion flags "y", the same quantity is added to smt_mo_cah. The
     * loss_qty parameter is not read.
     */
    public void writeMesMoWpEtHandAndPcb(final DataRow params) {
        String orgCode = params.getString("org_code");
        String globalId = params.getString("global_id");
        BigDecimal usQty = params.getNumeric("suck_qty");
        boolean isTranck = true;
        // Tracking is off only when aneed_track is present and exactly "n". The foreachDsPos
        // callers in this file never set it, so for them tracking is on.
        if (params.existsAndNotEmpty("aneed_track") && "n".equals(params.getString("aneed_track"))) {
            isTranck = false;
        }
        BigDecimal tQty = usQty;
        BigDecimal dosage = BigDecimal.ZERO;
        BigDecimal usedQty = BigDecimal.ZERO;
        BigDecimal suckQty = BigDecimal.ZERO;
        DataRow commonParam = DataRowImpl.create();
        commonParam.setObject("global_id", globalId);
        commonParam.setObject("org_code", orgCode);
        // The load row is read again from the table by org_code and global_id to get its location
        // and lpn columns. The caller's in-memory row is not used.
        String sql = "select org_code,mo_code,ld_inc,mtrl_spcl,main_code,wp_code,pl_code, dev_code,sub_code,pos_code,lpn_id, lpn, mtrl_code,mn_inc \n" +
                " from mes_mo_mtrl_ld where org_code = :org_code and global_id = :global_id ";
        DataRow moMtrlLdRow = masterDaoHelper.selectOne(sql, commonParam);
        commonParam.clear();
        commonParam.setObject("aorg_code", orgCode);
        commonParam.setObject("amo_code", moMtrlLdRow.getObject("mo_code"));
        commonParam.setObject("ld_inc", moMtrlLdRow.getObject("ld_inc"));
        commonParam.setObject("et_flag", 0);
        // Only tracking rows created within the last 90 days of server time count. An older open
        // row for the same ld_inc leads to a new insert.
        commonParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 90));
        String bsMoMtrllocSql = " select wpet_inc,t_qty,suck_qty,used_qty,et_side \n" +
                " from mes_mo_wp_et where org_code=:aorg_code and mo_code=:amo_code \n" +
                " and ld_inc=:ld_inc and et_flag=:et_flag and created_date>=:date1";
        DataTable dsEtTable = masterDaoHelper.select(bsMoMtrllocSql, commonParam);
        if (isTranck) {
            if (dsEtTable.isEmpty()) {
                DataRow addMesMoWpEtRow = DataRowImpl.create();
                addMesMoWpEtRow.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                // With mtrl_spcl other than 4 the record is filed under main_code with pos_type 4.
                // With 4 it goes under the row's own pos_code with pos_type 0.
                if (moMtrlLdRow.getInt("mtrl_spcl") != 4) {
                    addMesMoWpEtRow.setObject("pos_code", moMtrlLdRow.getObject("main_code"));
                    addMesMoWpEtRow.setObject("pos_type", 4);
                } else {
                    addMesMoWpEtRow.setObject("pos_code", moMtrlLdRow.getObject("pos_code"));
                    addMesMoWpEtRow.setObject("pos_type", 0);
                }
                // A new record starts with t_qty equal to the placed quantity, while suck_qty,
                // used_qty and dosage start at zero. track_num is fixed at -1 and et_side at 0.
                addMesMoWpEtRow.setObject("track_num", -1);
                addMesMoWpEtRow.setObject("et_side", 0);
                addMesMoWpEtRow.setObject("t_qty", tQty);
                addMesMoWpEtRow.setObject("suck_qty", suckQty);
                addMesMoWpEtRow.setObject("used_qty", usedQty);
                addMesMoWpEtRow.setObject("dosage", dosage);
                addMesMoWpEtRow.setObject("et_flag", 0);
                BsUtils.setColumnCodeAndValueFromRow(addMesMoWpEtRow, moMtrlLdRow,
                        "mo_code", "wp_code", "pl_code",
                        "dev_code", "sub_code",
                        "lpn_id", "lpn",
                        "ld_inc", "mtrl_code", "org_code");
                addMesMoWpEtRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());// 创建人
                addMesMoWpEtRow.setObject("created_date", masterDaoHelper.getServerDateTime());// 创建时间
                masterDaoHelper.insertTable("mes_mo_wp_et", addMesMoWpEtRow);
            } else {
                // When several open rows match, only the first returned has the quantity added.
                DataRow mesMoWpEtRow = dsEtTable.get(0);
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("t_qty", NumberUtils.add(mesMoWpEtRow.getNumeric("t_qty"), usQty));
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mesMoWpEtRow, "wpet_inc", "t_qty");
                masterDaoHelper.updateTable("mes_mo_wp_et", updateRow);
            }
        }
        DataRow smtMoRelParam = DataRowImpl.create();
        smtMoRelParam.setObject("org_code", orgCode);
        smtMoRelParam.setObject("mo_code", moMtrlLdRow.getObject("mo_code"));
        // A flag of 0 lets the lookup come back null. A missing smt_mo_rel row skips the
        // smt_mo_cah write entirely.
        DataRow smtMoRelRow = checkHelper.checkData("smt_mo_rel", smtMoRelParam, 0);
        //先检查 Rel,再到 Cah
        if (smtMoRelRow != null) {// 存在 Rel 关系
            // Both one_cmp_flag and two_cmp_flag must be "y"; either flag missing or different
            // blocks the write.
            boolean isTr = "y".equals(smtMoRelRow.getString("one_cmp_flag")) && "y".equals(smtMoRelRow.getString("two_cmp_flag"));
            if (isTr) {// 回写 CAH
                String dsCahSql = " select ld_inc,mo_cah_id,used_qty from smt_mo_cah where org_code=:aorg_code and mo_code=:amo_code and ld_inc=:ld_inc and created_date>=:date1";
                DataRow dsCahParam = DataRowImpl.create();
                dsCahParam.setObject("aorg_code", orgCode);
                dsCahParam.setObject("amo_code", moMtrlLdRow.getObject("mo_code"));
                dsCahParam.setObject("ld_inc", moMtrlLdRow.getObject("ld_inc"));
                // The smt_mo_cah window is 60 days, narrower than the 90 used for mes_mo_wp_et.
                dsCahParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60));
                DataTable dsCahTable = masterDaoHelper.select(dsCahSql, dsCahParam);
                if (dsCahTable.isEmpty()) {
                    DataRow addSmtMoCah = DataRowImpl.create();
                    addSmtMoCah.setObject("mo_cah_id",uuidHelper.next());
                    addSmtMoCah.setObject("org_code", orgCode);
                    addSmtMoCah.setObject("used_qty",usQty);
                    addSmtMoCah.setObject("is_s_cmp", "n");
                    BsUtils.setColumnCodeAndValueFromRow(addSmtMoCah,moMtrlLdRow,
                            "mo_code","mn_inc","ld_inc",
                            "lpn_id","lpn","mtrl_code","wp_code",
                            "dev_code","sub_code","pos_code");
                    addSmtMoCah.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());// 创建人
                    addSmtMoCah.setObject("created_date", masterDaoHelper.getServerDateTime());// 创建时间
                    masterDaoHelper.insertTable("smt_mo_cah", addSmtMoCah);
                } else {
                    DataRow dsCahRow = dsCahTable.get(0);
                    DataRow updateSmtMoCah = DataRowImpl.create();
                    // ld_inc is set to the value it already matched on. Only used_qty actually
                    // changes, on the first row found.
                    updateSmtMoCah.setObject("ld_inc", moMtrlLdRow.getObject("ld_inc"));
                    updateSmtMoCah.setObject("used_qty", NumberUtils.add(dsCahRow.getNumeric("used_qty"), usQty));
                    BsUtils.setOldColumnCodeAndValueFromRow(updateSmtMoCah, dsCahRow, "ld_inc", "used_qty", "mo_cah_id");
                    masterDaoHelper.updateTable("smt_mo_cah",updateSmtMoCah);
                }
            }
        }
    }

    /**
     * Records tray material use for one load row found by global_id. The mes_mo_wp_et step matches
     * writeMesMoWpEtHandAndPcb except that new rows are always filed under main_code with pos_type
     * 2. The smt_mo_cah step differs: it uses the main tray location (bs_mo_mtrlloc, is_main "y",
     * pos_type 2) with the same main_code and dev_code. It writes only when that location's dosage
     * for the side chosen by top_cmp_flag is positive.
     */
    public void writeMesMoWpEtTray(final DataRow params) {
        String orgCode = params.getString("org_code");
        String globalId = params.getString("global_id");
        BigDecimal usQty = params.getNumeric("suck_qty");
        boolean isTranck = true;
        if (params.existsAndNotEmpty("aneed_track") && "n".equals(params.getString("aneed_track"))) {
            isTranck = false;
        }
        BigDecimal tQty = usQty;
        BigDecimal dosage = BigDecimal.ZERO;
        BigDecimal usedQty = BigDecimal.ZERO;
        BigDecimal suckQty = BigDecimal.ZERO;
        DataRow commonParam = DataRowImpl.create();
        commonParam.setObject("global_id", globalId);
        commonParam.setObject("org_code", orgCode);
        String sql = "select org_code,mo_code,ld_inc,mtrl_spcl,main_code,wp_code,pl_code,dev_code,sub_code,pos_code,lpn_id, \n" +
                " lpn, mtrl_code,mn_inc  \n" +
                " from mes_mo_mtrl_ld where org_code = :org_code and global_id = :global_id ";
        DataRow moMtrlLdRow = masterDaoHelper.selectOne(sql, commonParam);
        // Main pos_type-2 locations for the mo are loaded once. The matching row is picked in
        // memory after the tracking write.
        String adsLocSql = " select main_code,dev_code,top_dosage,bot_dosage,dosage from bs_mo_mtrlloc where org_code=:aorg_code and mo_code=:amo_code and is_main=:is_main " +
                " and pos_type=:pos_type";
        commonParam.clear();
        commonParam.setObject("aorg_code", orgCode);
        commonParam.setObject("amo_code", moMtrlLdRow.getObject("mo_code"));
        commonParam.setObject("is_main", "y");
        commonParam.setObject("pos_type", 2);
        DataTable adsLocTable = masterDaoHelper.select(adsLocSql, commonParam);
        commonParam.clear();
        commonParam.setObject("aorg_code", orgCode);
        commonParam.setObject("amo_code", moMtrlLdRow.getObject("mo_code"));
        commonParam.setObject("ld_inc", moMtrlLdRow.getObject("ld_inc"));
        commonParam.setObject("et_flag", 0);
        commonParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 90));
        String bsMoMtrllocSql = " select wpet_inc,t_qty,suck_qty,used_qty,et_side \n" +
                " from mes_mo_wp_et where org_code=:aorg_code and mo_code=:amo_code \n" +
                " and ld_inc=:ld_inc and et_flag=:et_flag and created_date>=:date1";
        DataTable dsEtTable = masterDaoHelper.select(bsMoMtrllocSql, commonParam);
        //是否跟单
        if (isTranck) {
            if (dsEtTable.isEmpty()) {
                DataRow addMesMoWpEtRow = DataRowImpl.create();
                addMesMoWpEtRow.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                addMesMoWpEtRow.setObject("pos_code", moMtrlLdRow.getObject("main_code"));
                addMesMoWpEtRow.setObject("pos_type", 2);
                addMesMoWpEtRow.setObject("track_num", -1);
                addMesMoWpEtRow.setObject("et_side", 0);
                addMesMoWpEtRow.setObject("t_qty", tQty);
                addMesMoWpEtRow.setObject("suck_qty", suckQty);
                addMesMoWpEtRow.setObject("used_qty", usedQty);
                addMesMoWpEtRow.setObject("dosage", dosage);
                addMesMoWpEtRow.setObject("et_flag", 0);
                BsUtils.setColumnCodeAndValueFromRow(addMesMoWpEtRow, moMtrlLdRow,
                        "mo_code", "wp_code", "pl_code",
                        "dev_code", "sub_code",
                        "lpn_id", "lpn",
                        "ld_inc", "mtrl_code", "org_code");
                addMesMoWpEtRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());// 创建人
                addMesMoWpEtRow.setObject("created_date", masterDaoHelper.getServerDateTime());// 创建时间
                masterDaoHelper.insertTable("mes_mo_wp_et", addMesMoWpEtRow);
            } else {
                DataRow mesMoWpEtRow = dsEtTable.get(0);
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("t_qty", NumberUtils.add(mesMoWpEtRow.getNumeric("t_qty"), usQty));
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mesMoWpEtRow, "wpet_inc", "t_qty");
                masterDaoHelper.updateTable("mes_mo_wp_et", updateRow);
            }
        }
        // Takes the first location whose main_code and dev_code both equal the load row's values.
        // Objects.equals lets two null codes match.
        DataRow bsMoMtrllocLdRow = null;
        Optional<DataRowImpl> optionRow = adsLocTable.stream().filter(adsLocRow ->
                        Objects.equals(adsLocRow.getString("main_code"),moMtrlLdRow.getString("main_code"))
                        && Objects.equals(adsLocRow.getString("dev_code"),moMtrlLdRow.getString("dev_code"))
        ).findFirst();
        if (optionRow.isPresent()) {
            bsMoMtrllocLdRow = optionRow.get();
        }
        DataRow smtMoRelParam = DataRowImpl.create();
        smtMoRelParam.setObject("org_code", orgCode);
        smtMoRelParam.setObject("mo_code", moMtrlLdRow.getObject("mo_code"));
        DataRow smtMoRelRow = checkHelper.checkData("smt_mo_rel", smtMoRelParam, 0);
        //先检查 Rel,再到 Cah
        if (smtMoRelRow != null) {// 存在 Rel 关系
            // The side defaults to bottom and becomes top only when top_cmp_flag is "y". The write
            // then needs a positive dosage on that side. Example: top flag "y" with top_dosage 2
            // writes, and with top_dosage 0 nothing is written even if bot_dosage is positive.
            String aside = BOT;
            if ("y".equals(smtMoRelRow.getString("top_cmp_flag"))) {
                aside = TOP;
            }
            boolean isTr = TOP.equals(aside) && NumberUtils.greater(bsMoMtrllocLdRow.getNumeric("top_dosage"), BigDecimal.ZERO)
                    || BOT.equals(aside) && NumberUtils.greater(bsMoMtrllocLdRow.getNumeric("bot_dosage"), BigDecimal.ZERO);
            if (isTr) {// 回写 CAH
                String dsCahSql = " select ld_inc,mo_cah_id,used_qty from smt_mo_cah where org_code=:aorg_code and mo_code=:amo_code and ld_inc=:ld_inc and created_date>=:date1";
                DataRow dsCahParam = DataRowImpl.create();
                dsCahParam.setObject("aorg_code", orgCode);
                dsCahParam.setObject("amo_code", moMtrlLdRow.getObject("mo_code"));
                dsCahParam.setObject("ld_inc", moMtrlLdRow.getObject("ld_inc"));
                // Existing smt_mo_cah rows count only if created within 60 days, and only the
                // first one found is increased.
                dsCahParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60));
                DataTable dsCahTable = masterDaoHelper.select(dsCahSql, dsCahParam);
                if (dsCahTable.isEmpty()) {
                    DataRow addSmtMoCah = DataRowImpl.create();
                    addSmtMoCah.setObject("mo_cah_id",uuidHelper.next());
                    addSmtMoCah.setObject("org_code", orgCode);
                    addSmtMoCah.setObject("used_qty",usQty);
                    addSmtMoCah.setObject("is_s_cmp", "n");
                    BsUtils.setColumnCodeAndValueFromRow(addSmtMoCah,moMtrlLdRow,"mo_code","mn_inc","ld_inc",
                            "lpn_id","lpn","mtrl_code","wp_code", "dev_code","sub_code","pos_code");
                    addSmtMoCah.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());// 创建人
                    addSmtMoCah.setObject("created_date", masterDaoHelper.getServerDateTime());// 创建时间
                    masterDaoHelper.insertTable("smt_mo_cah", addSmtMoCah);
                } else {
                    DataRow dsCahRow = dsCahTable.get(0);
                    DataRow updateSmtMoCah = DataRowImpl.create();
                    updateSmtMoCah.setObject("ld_inc", moMtrlLdRow.getObject("ld_inc"));
                    updateSmtMoCah.setObject("used_qty", NumberUtils.add(dsCahRow.getNumeric("used_qty"), usQty));
                    BsUtils.setOldColumnCodeAndValueFromRow(updateSmtMoCah, dsCahRow,"ld_inc", "used_qty", "mo_cah_id");
                    masterDaoHelper.updateTable("smt_mo_cah", updateSmtMoCah);
                }
            }
        }
    }

    /**
     * Loads the location data writeMesMoWpEtTubetape needs for one mo. bs_mo_smt must exist (flag
     * 1), bs_pl_smt is optional (flag 0). It also loads the raw main tube/tape locations (pos_type
     * 1 or 3) and a derived location table whose top/bot dosage, is_hx and is_track columns depend
     * on the line and BOM setup. Optional dev_code, sub_code and pos_code narrow both queries. The
     * three results come back under the keys the writer and foreachDsPosByMtrlLdRows read.
     */
    public DataRow beforeWriteMesMoWpEtTubetape(DataRow params) {
        String orgCode = params.getString("org_code");
        DataRow resultRow = DataRowImpl.create();
        DataRow commonParam = DataRowImpl.create();
        commonParam.clear();
        commonParam.setObject("org_code", orgCode);
        commonParam.setObject("mo_code", params.getString("mo_code"));
        DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", commonParam, 1);
        commonParam.clear();
        commonParam.setObject("org_code", orgCode);
        commonParam.setObject("pl_code", params.getString("pl_code"));
        DataRow bsPlSmtRow = checkHelper.checkData("bs_pl_smt", commonParam, 0);
        DataRow bsMoMtrllocParam = DataRowImpl.create();
        bsMoMtrllocParam.setObject("org_code", orgCode);
        bsMoMtrllocParam.setObject("mo_code", params.getObject("mo_code"));
        bsMoMtrllocParam.setObject("is_main", "y");
        // The two pos_type values are bound as a list into the IN clause of both queries.
        List<Integer> posTypeList = new ArrayList<>(16);
        posTypeList.add(1);
        posTypeList.add(3);
        bsMoMtrllocParam.setObject("pos_types", posTypeList);
        StringBuilder bsMoMtrllocSql = new StringBuilder(" select org_code,mo_code,dev_code,pos_code,pos_type,top_dosage,bot_dosage,dosage \n" +
                " from bs_mo_mtrlloc \n" +
                " where org_code=:org_code and mo_code=:mo_code and is_main=:is_main and pos_type in (:pos_types)");
        DataRow selectParams = DataRowImpl.create();
        // One shared fragment of optional filters is appended to both SQL strings, so each query
        // is narrowed the same way. Each filter value is bound into both parameter rows.
        StringBuilder commonSql = new StringBuilder();
        if (params.existsAndNotEmpty("dev_code")) {
            commonSql.append(" and dev_code=:dev_code \n");
            bsMoMtrllocParam.setObject("dev_code", params.getObject("dev_code"));
            selectParams.setObject("dev_code", params.getObject("dev_code"));
        }
        if (params.existsAndNotEmpty("sub_code")) {
            commonSql.append(" and sub_code = :sub_code \n");
            bsMoMtrllocParam.setObject("sub_code", params.getObject("sub_code"));
            selectParams.setObject("sub_code", params.getObject("sub_code"));
        }
        if (params.existsAndNotEmpty("pos_code")) {
            commonSql.append(" and pos_code = :pos_code \n");
            bsMoMtrllocParam.setObject("pos_code", params.getObject("pos_code"));
            selectParams.setObject("pos_code", params.getObject("pos_code"));
        }
        DataTable bsMoMtrllocTable = masterDaoHelper.select(bsMoMtrllocSql.append(commonSql).toString(), bsMoMtrllocParam);
        // The first form is chosen when there is no bs_pl_smt row, when dev_model is not 1, or
        // when is_twoway is not "y". The second form is considered only when none of these holds.
        boolean isOneTr = bsPlSmtRow == null || bsPlSmtRow.getInt("dev_model") != 1
                || !Objects.equals(bsPlSmtRow.getString("is_twoway"), "y");
        // bom_side 1 or 2 qualifies, and bom_side 0 qualifies only with twoway_whole_type 1. Any
        // other combination falls to the third form.
        boolean isTwoTr = bsMoSmtRow.getInt("bom_side") == 1 || bsMoSmtRow.getInt("bom_side") == 2
                || (bsMoSmtRow.getInt("bom_side") == 0 && bsMoSmtRow.getInt("twoway_whole_type") == 1);
        StringBuilder selectSql = new StringBuilder();
        selectParams.setObject("aorg_code", orgCode);
        selectParams.setObject("amo_code", params.getObject("mo_code"));
        selectParams.setObject("apl_code", params.getObject("pl_code"));
        selectParams.setObject("is_main", "y");
        selectParams.setObject("pos_types", posTypeList);
        if (isOneTr) {//一楼
            // Keeps the stored side dosages. is_hx is "y" when dosage is positive and the location
            // is mixed or has both side dosages positive. is_track is fixed at "n".
            selectSql = new StringBuilder(" select dev_code,sub_code,pos_code, pos_type, top_dosage,bot_dosage," +
                    " case when (is_mixed='y' or top_dosage>0 and bot_dosage>0 ) and dosage>0 then 'y' else 'n' end is_hx, " +
                    "'n' as is_track, dosage from bs_mo_mtrlloc " +
                    " where  org_code=:aorg_code and mo_code=:amo_code  and pl_code=:apl_code and is_main=:is_main and pos_type in (:pos_types) ");
        } else if (isTwoTr) {//二楼
            // Moves the location's single dosage onto one side by track_num: 1 puts it on top, 2
            // on bottom, any other value zeroes both. Example: dosage 3 with track_num 2 gives top
            // 0 and bot 3. is_hx is "y" for track_num 0 or mixed locations.
            selectSql = new StringBuilder(" select a.dev_code,a.sub_code,a.pos_code, a.pos_type," +
                    " case when a.track_num=1 then a.dosage when a.track_num=2 then 0 else 0 end top_dosage, " +
                    "case when a.track_num=2 then a.dosage when a.track_num=1 then 0 else 0 end bot_dosage," +
                    " case when a.track_num=0 or a.is_mixed='y' then 'y' else 'n' end is_hx, " +
                    "'y' as is_track, dosage from bs_mo_mtrlloc a where a.org_code=:aorg_code " +
                    " and a.mo_code=:amo_code    and a.pl_code=:apl_code  and a.is_main=:is_main    and a.pos_type in (:pos_types)");
        } else {//一楼二楼
            // Keeps the stored side dosages. is_hx is "y" only when both are positive, and
            // is_track is "y".
            selectSql = new StringBuilder(" select dev_code,sub_code,pos_code, pos_type, top_dosage, bot_dosage, \n" +
                    " case when top_dosage>0 and bot_dosage>0 then 'y' else 'n' end is_hx, 'y' as is_track, dosage \n" +
                    " from bs_mo_mtrlloc \n where org_code=:aorg_code " +
                    " and mo_code=:amo_code    and pl_code=:apl_code  and is_main=:is_main  and pos_type in (:pos_types)");
        }
        // The filter fragment uses unqualified column names, which also resolve in the aliased
        // second form because it reads a single table.
        DataTable smtBsMoMtrllocTable = masterDaoHelper.select(selectSql.append(commonSql).toString(), selectParams);
        resultRow.setObject("ds_loc_table", smtBsMoMtrllocTable);
        resultRow.setObject("bs_mo_mtrlloc_table", bsMoMtrllocTable);
        resultRow.setObject("bs_pl_smt_row", bsPlSmtRow);
        return resultRow;
    }

    /**
     * Narrows the two location tables in params to rows matching whichever of dev_code, sub_code
     * and pos_code are present, and leaves them unfiltered when none are. The table objects
     * obtained from params are cleared and refilled, and those same objects are returned, so any
     * holder of them sees the narrowed rows.
     */
    public DataRow filterBfWriteMesMoWpEtTubetape(DataRow params) {
        DataTable dsLocTable = params.getObject("ds_loc_table", DataTable.class);
        DataTable bsMomtrllocTable = params.getObject("bs_mo_mtrlloc_table", DataTable.class);
        // Each predicate passes every row when its key is absent or empty, so only the requested
        // columns filter. A row's own value is compared with equals against the requested one.
        Predicate<DataRow> devCodePredicate = param -> {
            if (params.existsAndNotEmpty("dev_code")) {
                return param.getString("dev_code").equals(params.getString("dev_code"));
            }
            return true;
        };
        Predicate<DataRow> subCodePredicate = param -> {
            if (params.existsAndNotEmpty("sub_code")) {
                return param.getString("sub_code").equals(params.getString("sub_code"));
            }
            return true;
        };
        Predicate<DataRow> posCodePredicate = param -> {
            if (params.existsAndNotEmpty("pos_code")) {
                return param.getString("pos_code").equals(params.getString("pos_code"));
            }
            return true;
        };
        // The same combined predicate is applied to both tables, so they stay narrowed to the same
        // slots.
        List<DataRowImpl> dsLocList = dsLocTable
                .stream()
                .filter(devCodePredicate.and(subCodePredicate.and(posCodePredicate)))
                .collect(Collectors.toList());
        List<DataRowImpl> bsMomtrlLocList = bsMomtrllocTable
                .stream()
                .filter(devCodePredicate.and(subCodePredicate.and(posCodePredicate)))
                .collect(Collectors.toList());
        // The filtered lists are collected before the tables are cleared, since the streams read
        // from those tables.
        dsLocTable.clear();
        dsLocTable.addRows(dsLocList);
        bsMomtrllocTable.clear();
        bsMomtrllocTable.addRows(bsMomtrlLocList);
        DataRow result = DataRowImpl.create();
        result.setObject("ds_loc_table", dsLocTable);
        result.setObject("bs_mo_mtrlloc_table", bsMomtrllocTable);
        return result;
    }

    /**
     * Writes the tube/tape tracking for one load row and returns false when no derived location
     * matches its sub_code and pos_code. On a match it computes the side, dosage and board count
     * from the raw location. It then adds to or inserts a mes_mo_wp_et row for that slot and side,
     * and updates smt_mo_cah when the rel side has a positive dosage. The net quantity recorded is
     * suck_qty minus loss_qty.
     */
    public boolean writeMesMoWpEtTubetape(final DataRow params) {
        String orgCode = params.getString("org_code");
        BigDecimal usQty = params.getNumeric("suck_qty");
        BigDecimal lsQty = params.getNumeric("loss_qty");
        DataRow commonParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(commonParam,params,"global_id","org_code");
        // The subquery attaches the largest track_num among bs_mo_mtrlloc rows for the same slot,
        // or 0 when there are none. It is used only when dev_model is 2.
        String sql = " select org_code,mo_code,ld_inc,mtrl_spcl,main_code,wp_code,pl_code,dev_code,sub_code,pos_code,lpn_id, \n" +
                " lpn, mtrl_code,mn_inc,(select coalesce(max(b.track_num),0) from bs_mo_mtrlloc b where b.org_code=a.org_code \n" +
                " and b.mo_code=a.mo_code and b.dev_code=a.dev_code and b.sub_code=a.sub_code and b.pos_code=a.pos_code) track_num \n" +
                " from mes_mo_mtrl_ld a where org_code = :org_code and global_id = :global_id ";
        DataRow moMtrlLdRow = masterDaoHelper.selectOne(sql, commonParam);
        DataTable adsLocTable = new DataTable();
        DataTable bsMoMtrllocTable = new DataTable();
        DataRow bsPlSmtRow = DataRowImpl.create();// bs_pl_smt 查询单行
        // If any of the three prepared inputs is missing, all three are reloaded for the load
        // row's mo, line and dev_code. sub_code and pos_code are not passed, so the reload is not
        // narrowed by them.
        if (params.notExistsOrIsEmpty("ds_loc_table") | params.notExistsOrIsEmpty("bs_mo_mtrlloc_table") | params.notExistsOrIsEmpty("bs_pl_smt_row")) {
            DataRow selectParams= DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(selectParams,moMtrlLdRow,"org_code","mo_code","pl_code","dev_code");
            DataRow resultRow = beforeWriteMesMoWpEtTubetape(selectParams);
            adsLocTable = resultRow.getObject("ds_loc_table",DataTable.class);
            bsMoMtrllocTable = resultRow.getObject("bs_mo_mtrlloc_table",DataTable.class);
            bsPlSmtRow = resultRow.getObject("bs_pl_smt_row",DataRow.class);
        } else {
            adsLocTable = params.getObject("ds_loc_table", DataTable.class);
            bsMoMtrllocTable = params.getObject("bs_mo_mtrlloc_table", DataTable.class);
            bsPlSmtRow = params.getObject("bs_pl_smt_row", DataRow.class);
        }
        // 过滤 ds_loc_table 和 bs_mo_mtrlloc_table
        if (params.existsAndNotEmpty("filter_column")) {
            DataRow filterRow = DataRowImpl.create();
            String[] filterColumn = params.getObject("filter_column", String[].class);
            if (Arrays.asList(filterColumn).contains("dev_code")) {
                filterRow.setString("dev_code",moMtrlLdRow.getString("dev_code"));
            }
            if (Arrays.asList(filterColumn).contains("sub_code")) {
                filterRow.setString("sub_code",moMtrlLdRow.getString("sub_code"));
            }
            if (Arrays.asList(filterColumn).contains("pos_code")) {
                filterRow.setString("pos_code",moMtrlLdRow.getString("pos_code"));
            }
            filterRow.setObject("ds_loc_table",adsLocTable);
            filterRow.setObject("bs_mo_mtrlloc_table",bsMoMtrllocTable);
            DataRow resultRow = filterBfWriteMesMoWpEtTubetape(filterRow);
            adsLocTable = resultRow.getObject("ds_loc_table", DataTable.class);
            bsMoMtrllocTable = resultRow.getObject("bs_mo_mtrlloc_table",DataTable.class);
        }

        boolean isTranck = true;
        if (params.existsAndNotEmpty("aneed_track") && "n".equals(params.getString("aneed_track"))) {
            isTranck = false;
        }
        // The first derived row with the same sub_code and pos_code decides whether anything is
        // written at all. Its is_hx column selects how dosage is handled.
        Optional<DataRowImpl> optionalRow = adsLocTable.stream().filter(moMtrllocRow ->
            Objects.equals(moMtrllocRow.getString("sub_code"),moMtrlLdRow.getString("sub_code"))
            &&
            Objects.equals(moMtrllocRow.getString("pos_code"),moMtrlLdRow.getString("pos_code"))
        ).findFirst();
        DataRow smtBsMoMtrllocDedCutRow;
        if (optionalRow.isPresent()) {
            smtBsMoMtrllocDedCutRow = optionalRow.get();
            DataRow bsMoMtrllocLdRow = null;
            // The raw location is matched on mo_code, dev_code and pos_code but not sub_code, and
            // the first match wins.
            for (int i = 0; i < bsMoMtrllocTable.size(); i++) {
                DataRow bsMoMtrllocRow = bsMoMtrllocTable.get(i);
                boolean isTr = bsMoMtrllocRow.getString("mo_code").equals(moMtrlLdRow.getString("mo_code"))
                        && bsMoMtrllocRow.getString("dev_code").equals(moMtrlLdRow.getString("dev_code"))
                        && bsMoMtrllocRow.getString("pos_code").equals(moMtrlLdRow.getString("pos_code"));
                if (isTr) {
                    bsMoMtrllocLdRow = bsMoMtrllocRow;
                    break;
                }
            }
            // The defaults stand for mixed (is_hx "y") locations: side 0, pos_type 2, dosage 0,
            // and t_qty equal to the net quantity, with nothing divided.
            Integer abomSide = 0;
            Integer aposType = 2;
            BigDecimal adosage = BigDecimal.ZERO;
            BigDecimal atQty = usQty.subtract(lsQty);
            // For other locations the raw row's dosages pick the side. Top only gives side 1,
            // bottom only side 2, and otherwise a positive dosage gives side 0. t_qty is the net
            // quantity divided by that dosage, kept to 2 places and rounded down. Example: us 100,
            // ls 3, top 3, bot 0 gives side 1 and t_qty 97/3 = 32.33.
            if (!"y".equals(smtBsMoMtrllocDedCutRow.getString("is_hx"))) {
                aposType = bsMoMtrllocLdRow.getInt("pos_type");
                if (NumberUtils.greater(bsMoMtrllocLdRow.getNumeric("top_dosage"), BigDecimal.ZERO)
                        && NumberUtils.equal(bsMoMtrllocLdRow.getNumeric("bot_dosage"), BigDecimal.ZERO)) {
                    abomSide = 1;
                    adosage = bsMoMtrllocLdRow.getNumeric("top_dosage");
                    atQty = NumberUtils.divide(NumberUtils.subtract(usQty, lsQty), adosage, 2, RoundingMode.DOWN);
                } else if (NumberUtils.equal(bsMoMtrllocLdRow.getNumeric("top_dosage"), BigDecimal.ZERO)
                        && NumberUtils.greater(bsMoMtrllocLdRow.getNumeric("bot_dosage"), BigDecimal.ZERO)) {
                    abomSide = 2;
                    adosage = bsMoMtrllocLdRow.getNumeric("bot_dosage");
                    atQty = NumberUtils.divide(NumberUtils.subtract(usQty, lsQty), adosage, 2, RoundingMode.DOWN);
                } else if (NumberUtils.greater(bsMoMtrllocLdRow.getNumeric("dosage"), BigDecimal.ZERO)) {
                    abomSide = 0;
                    adosage = bsMoMtrllocLdRow.getNumeric("dosage");
                    atQty = NumberUtils.divide(NumberUtils.subtract(usQty, lsQty), adosage, 2, RoundingMode.DOWN);
                } else if (NumberUtils.equal(bsMoMtrllocLdRow.getNumeric("top_dosage"), BigDecimal.ZERO)
                        && NumberUtils.equal(bsMoMtrllocLdRow.getNumeric("bot_dosage"), BigDecimal.ZERO)
                        && NumberUtils.equal(bsMoMtrllocLdRow.getNumeric("dosage"), BigDecimal.ZERO)
                ) {
                    // All three dosages zero gives side -1, with dosage 0 and t_qty left as the
                    // undivided net quantity.
                    abomSide = -1;
                }
            }

            // Open rows for exactly this mo, ld_inc and slot, created within 90 days. The side is
            // matched in memory below.
            String dsEtSql = " select wpet_inc,t_qty,suck_qty,used_qty,et_side,dosage\n" +
                    " from mes_mo_wp_et where org_code=:aorg_code and mo_code=:amo_code and ld_inc=:ld_inc and dev_code=:adev_code\n" +
                    " and sub_code=:sub_code  and pos_code=:pos_code\n" +
                    " and et_flag = :et_flag and created_date>=:date1";
            DataRow dsEtParam = DataRowImpl.create();
            dsEtParam.setObject("aorg_code", orgCode);
            dsEtParam.setObject("amo_code", moMtrlLdRow.getObject("mo_code"));
            dsEtParam.setObject("ld_inc", moMtrlLdRow.getObject("ld_inc"));
            dsEtParam.setObject("adev_code", moMtrlLdRow.getObject("dev_code"));
            dsEtParam.setObject("sub_code", moMtrlLdRow.getObject("sub_code"));
            dsEtParam.setObject("pos_code", moMtrlLdRow.getObject("pos_code"));
            dsEtParam.setObject("et_flag", 0);
            dsEtParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 90));
            DataTable mesMoWpEtTable = masterDaoHelper.select(dsEtSql, dsEtParam);
            boolean isAdd = mesMoWpEtTable.isEmpty();
            if (mesMoWpEtTable.isNotEmpty()) {
                // Only a row whose et_side equals the computed side is updated. If none matches,
                // or tracking is off, the flow falls through to the insert path, which itself
                // needs tracking on.
                Integer finalAbomSide = abomSide;
                Optional<DataRowImpl> optionalData = mesMoWpEtTable.stream().filter(mesMoWpEtRow ->
                        finalAbomSide == mesMoWpEtRow.getInt("et_side")
                ).findFirst();
                if (optionalData.isPresent() && isTranck) {
                    DataRow mesMoWpEtRow = optionalData.get();
                    DataRow updateRow = DataRowImpl.create();
                    updateRow.setObject("t_qty", NumberUtils.add(mesMoWpEtRow.getNumeric("t_qty"), atQty));
                    // suck_qty and used_qty grow by the net quantity, t_qty grows by the board
                    // count, and dosage is overwritten with the current value.
                    updateRow.setObject("suck_qty",NumberUtils.subtract(NumberUtils.add(mesMoWpEtRow.getNumeric("suck_qty"), usQty), lsQty));
                    updateRow.setObject("used_qty", NumberUtils.subtract(NumberUtils.add(mesMoWpEtRow.getNumeric("used_qty"), usQty), lsQty));
                    updateRow.setObject("dosage",adosage);
                    BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mesMoWpEtRow,
                            "wpet_inc", "t_qty", "suck_qty", "used_qty","dosage");
                    masterDaoHelper.updateTable("mes_mo_wp_et", updateRow);
                } else {
                    isAdd = true;
                }
            }
            //增加吃料单记录
            if (isAdd && isTranck) {
                DataRow addMesMoWpEtRow = DataRowImpl.create();
                addMesMoWpEtRow.setObject("wpet_inc", masterDaoHelper.getSequenceValue("wpet_inc"));
                // The slot's track_num from the subquery is stored only when the line's dev_model
                // is 2. With no line row or any other model it is 0.
                if (bsPlSmtRow != null && bsPlSmtRow.getInt("dev_model") == 2) {
                    addMesMoWpEtRow.setObject("track_num", moMtrlLdRow.getObject("track_num"));
                } else {
                    addMesMoWpEtRow.setObject("track_num", 0);
                }
                addMesMoWpEtRow.setObject("et_side", abomSide);
                addMesMoWpEtRow.setObject("pos_type", aposType);
                addMesMoWpEtRow.setObject("t_qty", atQty);
                addMesMoWpEtRow.setObject("suck_qty", NumberUtils.subtract(usQty, lsQty));
                addMesMoWpEtRow.setObject("used_qty", NumberUtils.subtract(usQty, lsQty));
                addMesMoWpEtRow.setObject("dosage", adosage);
                addMesMoWpEtRow.setObject("et_flag", 0);
                BsUtils.setColumnCodeAndValueFromRow(addMesMoWpEtRow, moMtrlLdRow,
                        "org_code", "mo_code", "wp_code", "dev_code", "sub_code", "pos_code",
                        "pl_code", "lpn_id", "lpn", "ld_inc", "mtrl_code");
                addMesMoWpEtRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());// 创建人
                addMesMoWpEtRow.setObject("created_date", masterDaoHelper.getServerDateTime());// 创建时间
                masterDaoHelper.insertTable("mes_mo_wp_et", addMesMoWpEtRow);
            }

            DataRow smtMoRelParam = DataRowImpl.create();
            smtMoRelParam.setObject("org_code", orgCode);
            smtMoRelParam.setObject("mo_code", moMtrlLdRow.getObject("mo_code"));
            DataRow smtMoRelRow = checkHelper.checkData("smt_mo_rel", smtMoRelParam, 0);
            //先检查 Rel,再到 Cah
            if (smtMoRelRow != null) {// 存在 Rel 关系
                // Side choice and dosage test as in writeMesMoWpEtTray, but against the raw
                // location matched above.
                String aside = "y".equals(smtMoRelRow.getString("top_cmp_flag")) ? TOP : BOT;
                boolean isTr = TOP.equals(aside) && NumberUtils.greater(bsMoMtrllocLdRow.getNumeric("top_dosage"), BigDecimal.ZERO)
                        || BOT.equals(aside) && NumberUtils.greater(bsMoMtrllocLdRow.getNumeric("bot_dosage"), BigDecimal.ZERO);
                if (isTr) {// 回写 CAH
                    String dsCahSql = " select ld_inc,mo_cah_id,used_qty from smt_mo_cah where org_code=:aorg_code and mo_code=:amo_code and ld_inc=:ld_inc and created_date>=:date1  ";
                    DataRow dsCahParam = DataRowImpl.create();
                    dsCahParam.setObject("aorg_code", orgCode);
                    dsCahParam.setObject("amo_code", moMtrlLdRow.getObject("mo_code"));
                    dsCahParam.setObject("ld_inc", moMtrlLdRow.getObject("ld_inc"));
                    dsCahParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60));
                    DataTable dsCahTable = masterDaoHelper.select(dsCahSql, dsCahParam);
                    if (dsCahTable.isEmpty()) {
                        DataRow addSmtMoCah = DataRowImpl.create();
                        addSmtMoCah.setObject("mo_cah_id",uuidHelper.next());
                        addSmtMoCah.setObject("org_code", orgCode);
                        addSmtMoCah.setObject("used_qty",NumberUtils.subtract(usQty, lsQty));
                        addSmtMoCah.setObject("is_s_cmp", "n");
                        BsUtils.setColumnCodeAndValueFromRow(addSmtMoCah, moMtrlLdRow,
                                        "mo_code", "mn_inc", "ld_inc", "lpn_id",
                                        "lpn", "mtrl_code", "wp_code", "dev_code", "sub_code", "pos_code");
                        addSmtMoCah.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());// 创建人
                        addSmtMoCah.setObject("created_date", masterDaoHelper.getServerDateTime());// 创建时间
                        masterDaoHelper.insertTable("smt_mo_cah", addSmtMoCah);
                    } else {
                        // Unlike the other writers, every smt_mo_cah row in the 60-day window gets
                        // the net quantity added, not only the first.
                        dsCahTable.forEach(dsCahRow -> {
                            DataRow updateSmtMoCah = DataRowImpl.create();
                            updateSmtMoCah.setObject("ld_inc", moMtrlLdRow.getObject("ld_inc"));
                            updateSmtMoCah.setObject("used_qty", NumberUtils.add(dsCahRow.getNumeric("used_qty"), NumberUtils.subtract(usQty, lsQty)));
                            BsUtils.setOldColumnCodeAndValueFromRow(updateSmtMoCah, dsCahRow,"ld_inc", "used_qty", "mo_cah_id");
                            masterDaoHelper.updateTable("smt_mo_cah", updateSmtMoCah);
                        });
                    }
                }
            }
            // True is returned once a derived location matched, even when tracking was off and
            // nothing was written to mes_mo_wp_et.
            return true;
        }
        return false;
    }

    /**
     * 上料雷达接口
     */
    @MasterTransactional
    public DataRow smtFeederPosForeach(DataRow params) {
        // Handles one feeder position report in smt_feeder_pos_map (posLoc, subId, mountQty,
        // lossQty, devTime, serailNo). Reports for skipped positions or with no positive mountQty
        // return op_type 1 at once. Otherwise the report is stored raw in smt_mo_muinfo. With no
        // matching load row its quantities are parked in smt_iot_mtrlld and op_type 1 is returned.
        // With matches, earlier parked quantities are folded into the map and the matching load
        // rows are returned.
        DataRow result=DataRowImpl.create();
        List<DataRow> skipExcePos = (List<DataRow>) params.getObject("skip_exce_pos", List.class);
        Map<String, Object> smtFeederPosMap = (Map<String, Object>) params.getObject("smt_feeder_pos_map", Map.class);
        DataTable mesMoMtrlLdTable = params.getObject("mes_mo_mtrl_ld_table", DataTable.class);
        // A position is skipped when any row in skip_exce_pos has a pos_code equal to posLoc's
        // string form.
        boolean skipPos = skipExcePos.stream().anyMatch(bsExceHandleRow -> Objects.equals(bsExceHandleRow.getString("pos_code"), smtFeederPosMap.get("posLoc").toString()));
        //存在于同步放弃的料位，直接跳出这次循环
        if (skipPos) {
            result.setNumeric("op_type",BigDecimal.ONE);
            return result;
        }
        //投料数量小于等于0 则跳过
        if (NumberUtils.lessEqual(new BigDecimal(smtFeederPosMap.get("mountQty").toString()), BigDecimal.ZERO)) {
            result.setNumeric("op_type",BigDecimal.ONE);
            return result;
        }
        // 将雷达的数据原样写入跟单信息 smt_mo_muinfo
        DataRow addSmtMoMuinfoRow = DataRowImpl.create();
        // The raw record is written before load rows are matched, so every report passing both
        // checks is stored even if it ends up parked.
        addSmtMoMuinfoRow.setObject("muinfo_id", uuidHelper.next());
        addSmtMoMuinfoRow.setObject("org_code", params.getObject("org_code"));
        addSmtMoMuinfoRow.setObject("mo_code", params.getObject("mo_code"));
        addSmtMoMuinfoRow.setObject("wp_code",params.getObject("wp_code"));
        addSmtMoMuinfoRow.setObject("pl_code", params.getObject("pl_code"));
        addSmtMoMuinfoRow.setObject("dev_code", params.getObject("dev_code"));
        addSmtMoMuinfoRow.setObject("sub_code",  smtFeederPosMap.get("subId"));
        addSmtMoMuinfoRow.setObject("pos_code",  smtFeederPosMap.get("posLoc"));
        // devTime must parse as yyyy-MM-dd HH:mm:ss. Any failure becomes a BusinessException
        // carrying the parser's message, thrown before the insert below, so nothing from this
        // report is stored.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parse= null;
        try {
            parse = sd.parse(smtFeederPosMap.get("devTime").toString());
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
        addSmtMoMuinfoRow.setObject("dev_time",  parse);
        // track_num is fixed at 1, and the two cumulative quantity fields start at zero.
        addSmtMoMuinfoRow.setObject("track_num", 1 );
        addSmtMoMuinfoRow.setObject("suck_qty",  smtFeederPosMap.get("mountQty"));
        addSmtMoMuinfoRow.setObject("loss_qty",  smtFeederPosMap.get("lossQty"));
        addSmtMoMuinfoRow.setObject("suck_qtys",  BigDecimal.ZERO);
        addSmtMoMuinfoRow.setObject("loss_qtys",  BigDecimal.ZERO);
        addSmtMoMuinfoRow.setObject("mf_dev_sn", smtFeederPosMap.get("serailNo"));
        addSmtMoMuinfoRow.setObject("created_by",   requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());// 创建人
        addSmtMoMuinfoRow.setObject("created_date", masterDaoHelper.getServerDateTime());// 创建时间
        masterDaoHelper.insertTable("smt_mo_muinfo", addSmtMoMuinfoRow);
        // 过滤料位上料过站表
        List<DataRow> mtrlLdFeederPos = mesMoMtrlLdTable.stream().filter(moMtrlRow ->
                Objects.equals(moMtrlRow.getString("pos_code"), smtFeederPosMap.get("posLoc"))
                        && Objects.equals(moMtrlRow.getString("sub_code"), smtFeederPosMap.get("subId"))
                //料盘过站，排序
        ).sorted(Comparator.comparing(o -> o.getLong("ld_inc"))).collect(Collectors.toList());
        // 查询料位存在的散料
        String dsIotSql = " select iot_mtrlld_id, sub_code,pos_code,suck_qty,loss_qty,org_code  from smt_iot_mtrlld  where  org_code=:aorg_code and mo_code=:amo_code and pl_code=:apl_code and dev_code=:adev_code" +
                " and sub_code=:sub_code and pos_code=:pos_code";
        // Parked quantities are looked up by mo, line, device, sub and position. iot_id is not
        // part of the match.
        DataRow dsIotParam=DataRowImpl.create();
        dsIotParam.setObject("aorg_code",params.getObject("org_code"));
        dsIotParam.setObject("apl_code",params.getObject("pl_code"));
        dsIotParam.setObject("adev_code",params.getObject("dev_code"));
        dsIotParam.setObject("amo_code",params.getObject("mo_code"));
        dsIotParam.setObject("sub_code",smtFeederPosMap.get("subId"));
        dsIotParam.setObject("pos_code",smtFeederPosMap.get("posLoc"));
        DataTable dsIotTmpTable=masterDaoHelper.select(dsIotSql, dsIotParam);
        // No load row for this sub and position yet. The report's quantities are stored as a
        // parked smt_iot_mtrlld row, and op_type 1 tells the caller nothing was matched.
        if (mtrlLdFeederPos.isEmpty()) {
            DataRow addSmtMoMuinfoTmpRow = DataRowImpl.create();
            addSmtMoMuinfoTmpRow.setObject("iot_mtrlld_id", uuidHelper.next());
            addSmtMoMuinfoTmpRow.setObject("org_code", params.getObject("org_code"));
            addSmtMoMuinfoTmpRow.setObject("iot_id",params.getObject("iot_id"));
            addSmtMoMuinfoTmpRow.setObject("wp_code", params.getObject("wp_code") );
            addSmtMoMuinfoTmpRow.setObject("mo_code", params.getObject("mo_code"));
            addSmtMoMuinfoTmpRow.setObject("pl_code",  params.getObject("pl_code"));
            addSmtMoMuinfoTmpRow.setObject("dev_code",  params.getObject("dev_code"));
            addSmtMoMuinfoTmpRow.setObject("sub_code",   smtFeederPosMap.get("subId"));
            addSmtMoMuinfoTmpRow.setObject("pos_code",   smtFeederPosMap.get("posLoc"));
            addSmtMoMuinfoTmpRow.setObject("suck_qty",   smtFeederPosMap.get("mountQty"));
            addSmtMoMuinfoTmpRow.setObject("loss_qty",   smtFeederPosMap.get("lossQty"));
            addSmtMoMuinfoTmpRow.setObject("created_by",   requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());// 创建人
            addSmtMoMuinfoTmpRow.setObject("created_date", masterDaoHelper.getServerDateTime());// 创建时间
            masterDaoHelper.insertTable("smt_iot_mtrlld", addSmtMoMuinfoTmpRow);
            result.setNumeric("op_type",BigDecimal.ONE);
            return result;
        } else {
            // The parked rows for this slot are folded into the report only when load rows match.
            if (dsIotTmpTable.isNotEmpty()) {
                // The limit comes from the dosage of the matching load row with the lowest ld_inc,
                // since the list was sorted on it ascending.
                BigDecimal dosage = mtrlLdFeederPos.get(0).getNumeric("dosage");
                //过滤
                List<DataRowImpl> dsSubQtyList = dsIotTmpTable.stream().filter(tmpRow ->
                        NumberUtils.lessEqual(tmpRow.getNumeric("suck_qty"), NumberUtils.multiply(dosage, new BigDecimal(100)))
                ).collect(Collectors.toList());
                //将领料和损耗数量累加
                dsSubQtyList.forEach(iotTmpRpw -> {
                    // The caller's map is changed in place: mountQty and lossQty grow by each
                    // absorbed row, and mountQty is stored back as a BigDecimal.
                    smtFeederPosMap.put("mountQty",NumberUtils.add(new BigDecimal(smtFeederPosMap.get("mountQty").toString()),iotTmpRpw.getNumeric("suck_qty")));
                    smtFeederPosMap.put("lossQty",NumberUtils.add(new BigDecimal(smtFeederPosMap.get("lossQty").toString()), iotTmpRpw.getNumeric("loss_qty")));
                });
                //删除原有的散料数据
                dsSubQtyList.forEach(deletTmpRow -> {
                    // Only the absorbed rows are deleted, by org_code and iot_mtrlld_id, so their
                    // quantities are not counted again by a later report.
                    DataRow deleteRow = DataRowImpl.create();
                    deleteRow.setObject("old_org_code", deletTmpRow.getObject("org_code"));
                    deleteRow.setObject("old_iot_mtrlld_id",deletTmpRow.getObject("iot_mtrlld_id"));
                    masterDaoHelper.deleteTable("smt_iot_mtrlld", deleteRow);
                });
            }
            // The sorted matching load rows are returned without op_type. The enlarged quantities
            // travel back through the changed map.
            result.setObject("mtrl_ld_feeder_pos",mtrlLdFeederPos);
            return result;
        }
    }

}
