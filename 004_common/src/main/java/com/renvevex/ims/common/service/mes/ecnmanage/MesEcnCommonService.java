/*
 * Applies a revised per-wu plan (new_p_qty, std_cy, cy_pnum) for one mo_tpwp row to bs_mo_prog_wp
 * and bs_mo_sched_wp, and takes offline the materials, posts and eam links of any wu that it
 * cancels. saveWuChange runs in two passes. The first pass matches each input row to an existing
 * bs_mo_prog_wp row by wu_code, then cancels it, zeroes it, updates it or sets it aside, and
 * writes the batched updates and logs at the end. The second pass creates or reactivates rows for
 * the rows set aside, first replacing a lone "-" placeholder row when cal_res_type is 1. The tpwp
 * row doubles as the query parameter row, and its wu_code is overwritten for each input row;
 * masCheck reads it from there.
 */
package com.renvevex.ims.common.service.mes.ecnmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolCommonService;
import com.renvevex.ims.common.service.mes.postmanage.MesPostCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fields used below but not declared here (checkHelper, masterDaoHelper, messageHelper,
 * requestHelper) come from BaseService.
 */
public class MesEcnCommonService extends BaseService {

    /**
     * Writes the bs log entries: as one batch (insertBsLog) after the first pass, and one entry at
     * a time (insertBsDocLog) in the second pass.
     */
    @Autowired
    private BsService bsService;
    /**
     * Takes an LPN offline. For each loaded material row, checkLpnOffline and then saveLpnOffline
     * are called with the same params and a fresh, empty second row.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;
    /**
     * Takes posts offline for an org/mo/wp scope, narrowed to one wu when awu_code is given, with
     * apost_batch_down set to y.
     */
    @Autowired
    private MesPostCommonService mesPostCommonService;
    /**
     * Takes each linked eam_code offline through mesMtoolOffLineById.
     */
    @Autowired
    private MesMtoolCommonService mesMtoolCommonService;
    /**
     * Turns the numeric code of a status column (wp_stat, job_dt_stat) into its display name for
     * error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * bsMoDataRow supplies prod_code, phase_type, cal_res_type and mo_stat. bsMoTpwpDataRow
     * carries the existing bs_mo_prog_wp rows of this tpwp plus the keys used in every query.
     * bsMoSchedWpDataTable holds one input row per wu, with the current p_qty and the requested
     * new_p_qty. Some writes happen inside the loops and others are batched, so a thrown
     * BusinessException can leave earlier statements of this call already issued.
     */
    @MasterTransactional
    public void saveWuChange(DataRow bsMoDataRow, DataRow bsMoTpwpDataRow, DataTable bsMoSchedWpDataTable) {

        // checkParams is run on bs_mo_prog_wp before that entry is read as a DataTable on the next
        // line, and again by the wu_code filters in both passes.
        checkHelper.checkParams(bsMoTpwpDataRow, new String[]{"bs_mo_prog_wp"}, 3L);
        DataTable bsMoProgWpDataTable = bsMoTpwpDataRow.getObject("bs_mo_prog_wp", DataTable.class);
        // org_code, mo_code and mo_tpwp_id of the tpwp row are the keys of every row this method
        // inserts, and the old_ key of every row it updates.
        String orgCode = bsMoTpwpDataRow.getString("org_code");
        String moCode = bsMoTpwpDataRow.getString("mo_code");
        String moTpwpId = bsMoTpwpDataRow.getString("mo_tpwp_id");
        String prodCode = bsMoDataRow.getString("prod_code");

        // The next free seq of each table is taken once from max(seq), then raised locally before
        // each insert. If max is 7, later inserts get 8, 9 and so on. If no row comes back,
        // numbering starts at 1.
        long bsMoProgWpSeq = 0;
        String sql = "select max(seq) seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code";
        DataRow seqDataRow = masterDaoHelper.selectOne(sql, bsMoTpwpDataRow);
        if (null != seqDataRow) {
            bsMoProgWpSeq = seqDataRow.getLong("seq");
        }

        long bsMoSchedWpSeq = 0;
        sql = "select max(seq) seq from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code";
        seqDataRow = masterDaoHelper.selectOne(sql, bsMoTpwpDataRow);
        if (null != seqDataRow) {
            bsMoSchedWpSeq = seqDataRow.getLong("seq");
        }

        // Aggregate over bs_mo_prog for this mo. Only tb_date is used, and only for new
        // bs_mo_prog_wp rows when cal_res_type is 1.
        String sqlMoProg = "select sum(t_qty) t_qty, max(tb_date) tb_date, max(seq) seq from bs_mo_prog\n" +
                "   where org_code =:org_code and mo_code =:mo_code";
        DataRow bsMoProgDataRow = masterDaoHelper.selectOne(sqlMoProg, bsMoDataRow);

        List<DataRow> addWuDataRowList = new ArrayList();

        // Each flag becomes 10 if any matched existing row (or the replaced placeholder) has 10 in
        // the same column. Rows created in the second pass inherit these values, otherwise 0.
        int wpLdStat = 0;
        int wpMtldStat = 0;
        int wpPstldStat = 0;

        // bs_mo_prog_wp updates, most bs_mo_sched_wp updates and their logs are collected here.
        // They are written once after the first pass.
        List<DataRow> bsMoProgWpUpdateList = new ArrayList(bsMoSchedWpDataTable.size());
        List<DataRow> bsMoSchedWpUpdateList = new ArrayList(bsMoSchedWpDataTable.size());
        List<DataRow> imsLogList = new ArrayList<>(bsMoSchedWpDataTable.size());
        List<BsLogDto> bsLogDtoList = new ArrayList(bsMoSchedWpDataTable.size());
        for (DataRow bsMoSchedWpData : bsMoSchedWpDataTable.getRows()) {
            BigDecimal pQty = bsMoSchedWpData.getNumeric("p_qty");
            // wpPqty holds the input row's wp_tqty. The branches below use it to tell whether this
            // wu has any recorded quantity yet.
            BigDecimal wpPqty = bsMoSchedWpData.getNumeric("wp_tqty");
            BigDecimal newPqty = bsMoSchedWpData.getNumeric("new_p_qty");

            String wuCode = bsMoSchedWpData.getString("wu_code");
            String wpCode = bsMoSchedWpData.getString("wp_code");

            BigDecimal stdCy = bsMoSchedWpData.getNumeric("std_cy");
            BigDecimal cyPnum = BigDecimal.ZERO;
            if (bsMoSchedWpData.existsAndNotEmpty("cy_pnum"))
                cyPnum = bsMoSchedWpData.getNumeric("cy_pnum");

            // Only the first existing row with the same wu_code is used. Input rows with no such
            // row are set aside for the second pass, whatever their quantities.
            List<DataRow> bsMoProgWpWuDataTable = bsMoProgWpDataTable.stream().filter(bsMoProgWpData -> bsMoProgWpData.getString("wu_code").equals(bsMoSchedWpData.getString("wu_code"))).collect(Collectors.toList());
            if (bsMoProgWpWuDataTable.isEmpty()) {

                addWuDataRowList.add(bsMoSchedWpData);
                continue;
            }
            DataRow bsMoProgWpDataRow = bsMoProgWpWuDataTable.get(0);

            // An existing row at wp_stat 4 may not have its planned quantity changed. The check
            // runs before any write for this row. Because of it, later branches see wp_stat 4 only
            // when p_qty equals new_p_qty.
            if (bsMoProgWpDataRow.getInt("wp_stat") == 4 && NumberUtils.notEqual(bsMoSchedWpData.getNumeric("p_qty"), bsMoSchedWpData.getNumeric("new_p_qty"))) {

                // The message names the wu as "<wu_code label><colon><value>". It also passes the
                // wp_code of the tpwp row and the display name of the blocking wp_stat.
                String wpMsg = messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + bsMoProgWpDataRow.getString("wu_code");
                String wpStatMsg = columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"));

                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0967", messageHelper.getColumn("wp_code"),
                        bsMoTpwpDataRow.getString("wp_code"), wpMsg, wpStatMsg));
            }
            // The flags are raised for every matched row, even one that the branches below leave
            // unchanged.
            if (bsMoProgWpDataRow.getInt("wp_ld_stat") == 10) {

                wpLdStat = 10;
            }
            if (bsMoProgWpDataRow.getInt("wp_mtld_stat") == 10) {

                wpMtldStat = 10;
            }
            if (bsMoProgWpDataRow.getInt("wp_pstld_stat") == 10) {

                wpPstldStat = 10;
            }

            // Writes this row's wu_code into the shared parameter row, so the lookup below and
            // masCheck both act on this wu. After the method returns, that row keeps the last
            // wu_code written.
            bsMoTpwpDataRow.setString("wu_code", wuCode);
            String sqlStr = "select * from bs_mo_sched_wp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and wu_code =:wu_code";
            DataRow bsMoSchedWpDataRow = masterDaoHelper.selectOne(sqlStr, bsMoTpwpDataRow);

            // Case p_qty > 0: the wu was planned before. Every path in this block ends with
            // continue, so these rows never reach the second pass.
            if (NumberUtils.greater(pQty, BigDecimal.ZERO)) {

                // No quantity recorded yet (wp_tqty 0), so the wu may still be dropped or freely
                // re-planned.
                if (NumberUtils.equal(wpPqty, BigDecimal.ZERO)) {

                    // A new plan of zero removes the wu. Rows at wp_stat 2 are only zeroed; all
                    // others are cancelled and deleted.
                    if (NumberUtils.equal(newPqty, BigDecimal.ZERO)) {

                        if (bsMoProgWpDataRow.getInt("wp_stat") != 2) {

                            DataRow bsMoProgWpUpdate = DataRowImpl.create();
                            // As in every update and delete here, the old_ entries hold the row
                            // key (org_code, mo_code, seq) and the previous value of each changed
                            // column, next to the new values.
                            bsMoProgWpUpdate.setObject("old_org_code", orgCode);
                            bsMoProgWpUpdate.setObject("old_mo_code", moCode);
                            bsMoProgWpUpdate.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                            bsMoProgWpUpdate.setObject("old_is_cancel", bsMoProgWpDataRow.getObject("is_cancel"));
                            bsMoProgWpUpdate.setString("is_cancel", "y");
                            bsMoProgWpUpdateList.add(bsMoProgWpUpdate);
                            DataRow imsLog = new DataRowImpl();
                            // Each bs_mo_prog_wp change is also logged with log_type m, the change
                            // row as log_data and wp_code as doc_code.
                            imsLog.setString("log_type", "m");
                            imsLog.setObject("log_data", bsMoProgWpUpdate);
                            imsLog.setString("doc_code", wpCode);
                            imsLogList.add(imsLog);

                            // The bs_mo_sched_wp row is deleted right away, not batched. The bs
                            // log entry below records the full stored row as it was before the
                            // delete.
                            DataRow bsMoSchedWpDelete = DataRowImpl.create();
                            bsMoSchedWpDelete.setObject("old_org_code", orgCode);
                            bsMoSchedWpDelete.setObject("old_mo_code", moCode);
                            bsMoSchedWpDelete.setObject("old_seq", bsMoSchedWpDataRow.getObject("seq"));
                            masterDaoHelper.deleteTable("bs_mo_sched_wp", bsMoSchedWpDelete);
                            BsLogDto bsLogDto = new BsLogDto();
                            bsLogDto.getBody().setString("org_code", orgCode);
                            bsLogDto.getBody().setString("evt_code", "EVT_MES00030");
                            bsLogDto.getBody().setString("doc_code", moCode);
                            bsLogDto.getBody().setString("mo_code", moCode);
                            bsLogDto.getBody().setString("mtrl_code", prodCode);
                            bsLogDto.getBody().setInt("doc_src_type", 3);
                            bsLogDto.add("bs_mo_sched_wp").addAll(bsMoSchedWpDataRow);
                            bsLogDtoList.add(bsLogDto);

                            // Each loaded material LPN listed on the input row for this wu is
                            // taken offline.
                            if (bsMoSchedWpData.existsAndNotEmpty("mes_mo_mtrl_ld")) {
                                DataTable mesMoMtrlLdDataTable = bsMoSchedWpData.getObject("mes_mo_mtrl_ld", DataTable.class);
                                mesMoMtrlLdDataTable.forEach(mesMoMtrlLd -> {
                                    DataRow params = DataRowImpl.create();
                                    params.setString("aorg_code", mesMoMtrlLd.getString("org_code"));
                                    params.setString("alpn_id", mesMoMtrlLd.getString("lpn_id"));
                                    DataRow row26 = DataRowImpl.create();
                                    mesLpnOfflineService.checkLpnOffline(params, row26);
                                    mesLpnOfflineService.saveLpnOffline(params, row26);
                                });
                            }
                            // Posts are taken offline for this org, mo, wp and wu. The call is
                            // made once when the input row carries any mes_mo_post_ld, and the
                            // listed rows themselves are not read.
                            if (bsMoSchedWpData.existsAndNotEmpty("mes_mo_post_ld")) {
                                DataRow params = DataRowImpl.create();
                                params.setString("aorg_code", bsMoSchedWpDataRow.getString("org_code"));
                                params.setString("amo_code", bsMoSchedWpDataRow.getString("mo_code"));
                                params.setString("awp_code", bsMoTpwpDataRow.getString("wp_code"));
                                params.setString("awu_code", bsMoSchedWpDataRow.getString("wu_code"));
                                params.setString("apost_batch_down","y");
                                mesPostCommonService.mesPostOffLineByScope(params);
                            }
                            // Each eam_code listed on the input row is taken offline one by one.
                            if(bsMoSchedWpData.existsAndNotEmpty("mes_mo_eam")){
                                DataTable mesMoEamDataTable = bsMoSchedWpData.getObject("mes_mo_eam", DataTable.class);
                                mesMoEamDataTable.forEach(mesMoEam->{
                                     DataRow params = DataRowImpl.create();
                                     params.setString("aorg_code",mesMoEam.getString("org_code"));
                                     params.setString("amtool_code",mesMoEam.getString("eam_code"));
                                    mesMtoolCommonService.mesMtoolOffLineById(params);
                                });

                            }
                        } else {

                            // At wp_stat 2 the bs_mo_sched_wp row is kept, with p_qty set to 0 at
                            // once. The bs_mo_prog_wp row is not touched.
                            DataRow bsMoSchedWpUpdate = DataRowImpl.create();
                            bsMoSchedWpUpdate.setObject("old_org_code", orgCode);
                            bsMoSchedWpUpdate.setObject("old_mo_code", moCode);
                            bsMoSchedWpUpdate.setObject("old_seq", bsMoSchedWpDataRow.getObject("seq"));
                            bsMoSchedWpUpdate.setObject("old_p_qty", bsMoSchedWpDataRow.getObject("p_qty"));
                            bsMoSchedWpUpdate.setNumeric("p_qty", BigDecimal.ZERO);
                            masterDaoHelper.updateTable("bs_mo_sched_wp", bsMoSchedWpUpdate);
                            BsLogDto bsLogDto = new BsLogDto();
                            bsLogDto.getBody().setString("org_code", orgCode);
                            bsLogDto.getBody().setString("evt_code", "EVT_MES00030");
                            bsLogDto.getBody().setString("doc_code", moCode);
                            bsLogDto.getBody().setString("mo_code", moCode);
                            bsLogDto.getBody().setString("mtrl_code", prodCode);
                            bsLogDto.getBody().setInt("doc_src_type", 3);
                            bsLogDto.add("bs_mo_sched_wp").addAll(bsMoSchedWpDataRow);
                            bsLogDtoList.add(bsLogDto);
                        }
                        // For phase_type 5, masCheck runs after the delete or update above and
                        // throws if a mas job detail or label still refers to this wu.
                        if (bsMoDataRow.getInt("phase_type") == 5) {

                            masCheck(bsMoTpwpDataRow);
                        }

                    } else if (!(NumberUtils.equal(pQty, newPqty) &&
                            NumberUtils.equal(bsMoSchedWpDataRow.getNumeric("std_cy"), stdCy))) {

                        // A nonzero new plan with a changed quantity or std_cy. If both p_qty and
                        // std_cy match, nothing is written for this wu.
                        DataRow bsMoProgWpUpdate = DataRowImpl.create();
                        bsMoProgWpUpdate.setObject("old_org_code", orgCode);
                        bsMoProgWpUpdate.setObject("old_mo_code", moCode);
                        bsMoProgWpUpdate.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                        bsMoProgWpUpdate.setObject("old_std_cy", bsMoProgWpDataRow.getObject("std_cy"));
                        bsMoProgWpUpdate.setNumeric("std_cy", stdCy);

                        // Because of the earlier throw, this reset from 4 to 1 is reached only
                        // when the quantity is unchanged and std_cy differs.
                        if (bsMoProgWpDataRow.getInt("wp_stat") == 4) {

                            bsMoProgWpUpdate.setObject("old_wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
                            bsMoProgWpUpdate.setInt("wp_stat", 1);
                        }
                        bsMoProgWpUpdateList.add(bsMoProgWpUpdate);
                        DataRow imsLog = new DataRowImpl();
                        imsLog.setString("log_type", "m");
                        imsLog.setObject("log_data", bsMoProgWpUpdate);
                        imsLog.setString("doc_code", wpCode);
                        imsLogList.add(imsLog);

                        // The bs_mo_sched_wp change updates p_qty and std_cy and moves wp_pedate.
                        // wp_pbdate is kept.
                        DataRow bsMoSchedWpUpdate = DataRowImpl.create();
                        bsMoSchedWpUpdate.setObject("old_org_code", orgCode);
                        bsMoSchedWpUpdate.setObject("old_mo_code", moCode);
                        bsMoSchedWpUpdate.setObject("old_seq", bsMoSchedWpDataRow.getObject("seq"));
                        bsMoSchedWpUpdate.setObject("old_p_qty", bsMoSchedWpDataRow.getObject("p_qty"));
                        bsMoSchedWpUpdate.setNumeric("p_qty", newPqty);
                        bsMoSchedWpUpdate.setObject("old_std_cy", bsMoSchedWpDataRow.getObject("std_cy"));
                        bsMoSchedWpUpdate.setNumeric("std_cy", stdCy);

                        // pTime is the run time in seconds: new_p_qty × 3600 / std_cy, so std_cy
                        // acts as a quantity per hour. The quotient is cut to QTY precision, then
                        // to whole seconds. For 100 at std_cy 120 this gives 3000; for 10 at
                        // std_cy 7 it gives 5142.857…, which becomes 5142. A std_cy of zero makes
                        // divide throw ArithmeticException.
                        int pTime = newPqty.multiply(new BigDecimal(3600)).divide(stdCy, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).intValue();
                        // The end is the stored start plus pTime plus 60 seconds. With pTime 3000,
                        // wp_pedate lands 3060 seconds after wp_pbdate.
                        Date wpPedate = DateTimeUtils.addSeconds(bsMoSchedWpDataRow.getDate("wp_pbdate"), (pTime + 60));
                        bsMoSchedWpUpdate.setDate("wp_pedate", wpPedate);

                        bsMoSchedWpUpdateList.add(bsMoSchedWpUpdate);
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody().setString("org_code", orgCode);
                        bsLogDto.getBody().setString("evt_code", "EVT_MES00030");
                        bsLogDto.getBody().setString("doc_code", moCode);
                        bsLogDto.getBody().setString("mo_code", moCode);
                        bsLogDto.getBody().setString("mtrl_code", prodCode);
                        bsLogDto.getBody().setInt("doc_src_type", 3);
                        bsLogDto.add("bs_mo_sched_wp").addAll(bsMoSchedWpUpdate);
                        bsLogDtoList.add(bsLogDto);
                    }
                } else {
                    // && binds tighter than ||. The row is skipped when either p_qty equals
                    // new_p_qty and std_cy is unchanged, or new_p_qty equals wp_tqty at wp_stat 4.
                    // Example: p_qty 50, new_p_qty 50 and the same std_cy is skipped. Example:
                    // p_qty 50, new_p_qty 50, a new std_cy, wp_tqty 50 and wp_stat 4 is also
                    // skipped.
                    if (NumberUtils.equal(pQty, newPqty) &&
                            NumberUtils.equal(bsMoSchedWpDataRow.getNumeric("std_cy"), stdCy) ||
                            NumberUtils.equal(newPqty, wpPqty) && bsMoProgWpDataRow.getInt("wp_stat") == 4) {
                        continue;
                    }

                    // Quantity already recorded: the same update as the zero-wp_tqty change
                    // branch. The std_cy is written to both tables, and wp_pedate is recomputed
                    // from the unchanged start.
                    DataRow bsMoProgWpUpdate = DataRowImpl.create();
                    bsMoProgWpUpdate.setObject("old_org_code", orgCode);
                    bsMoProgWpUpdate.setObject("old_mo_code", moCode);
                    bsMoProgWpUpdate.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                    bsMoProgWpUpdate.setObject("old_std_cy", bsMoProgWpDataRow.getObject("std_cy"));
                    bsMoProgWpUpdate.setNumeric("std_cy", stdCy);

                    if (bsMoProgWpDataRow.getInt("wp_stat") == 4) {

                        bsMoProgWpUpdate.setObject("old_wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
                        bsMoProgWpUpdate.setInt("wp_stat", 1);
                    }
                    bsMoProgWpUpdateList.add(bsMoProgWpUpdate);
                    DataRow imsLog = new DataRowImpl();
                    imsLog.setString("log_type", "m");
                    imsLog.setObject("log_data", bsMoProgWpUpdate);
                    imsLog.setString("doc_code", wpCode);
                    imsLogList.add(imsLog);

                    DataRow bsMoSchedWpUpdate = DataRowImpl.create();
                    bsMoSchedWpUpdate.setObject("old_org_code", orgCode);
                    bsMoSchedWpUpdate.setObject("old_mo_code", moCode);
                    bsMoSchedWpUpdate.setObject("old_seq", bsMoSchedWpDataRow.getObject("seq"));
                    bsMoSchedWpUpdate.setObject("old_p_qty", bsMoSchedWpDataRow.getObject("p_qty"));
                    bsMoSchedWpUpdate.setNumeric("p_qty", newPqty);
                    bsMoSchedWpUpdate.setObject("old_std_cy", bsMoSchedWpDataRow.getObject("std_cy"));
                    bsMoSchedWpUpdate.setNumeric("std_cy", stdCy);

                    int pTime = newPqty.multiply(new BigDecimal(3600)).divide(stdCy, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).intValue();
                    Date wpPedate = DateTimeUtils.addSeconds(bsMoSchedWpDataRow.getDate("wp_pbdate"), (pTime + 60));
                    bsMoSchedWpUpdate.setDate("wp_pedate", wpPedate);

                    bsMoSchedWpUpdateList.add(bsMoSchedWpUpdate);
                    BsLogDto bsLogDto = new BsLogDto();
                    bsLogDto.getBody().setString("org_code", orgCode);
                    bsLogDto.getBody().setString("evt_code", "EVT_MES00030");
                    bsLogDto.getBody().setString("doc_code", moCode);
                    bsLogDto.getBody().setString("mtrl_code", prodCode);
                    bsLogDto.getBody().setInt("doc_src_type", 3);
                    bsLogDto.add("bs_mo_sched_wp").addAll(bsMoSchedWpUpdate);
                    bsLogDtoList.add(bsLogDto);
                }
                // Handled above: only existing rows whose p_qty is zero or less can reach the
                // second pass from here.
                continue;
            }
            // An existing wu with no current plan goes to the second pass only when it is now
            // given a positive quantity. With zero or less it is left alone.
            if (NumberUtils.greater(newPqty, BigDecimal.ZERO)) {

                addWuDataRowList.add(bsMoSchedWpData);
            }
        }
        // The batches are written in this order: bs_mo_prog_wp, then bs_mo_sched_wp, then ims log,
        // then bs log. The lists are sized to the input table, since each input row adds at most
        // one entry to each list.
        if (bsMoProgWpUpdateList.size() > 0) {

            masterDaoHelper.updateTable("bs_mo_prog_wp", bsMoProgWpUpdateList);
        }
        if (bsMoSchedWpUpdateList.size() > 0) {

            masterDaoHelper.updateTable("bs_mo_sched_wp", bsMoSchedWpUpdateList);
        }
        if (imsLogList.size() > 0) {
            masterDaoHelper.insertImsLog(imsLogList);
        }
        if (bsLogDtoList.size() > 0) {

            bsService.insertBsLog(bsLogDtoList);
        }

        // Quantities carried into the first new bs_mo_prog_wp row. They stay zero unless a "-"
        // placeholder row is replaced below.
        BigDecimal wpTqty = BigDecimal.ZERO;
        BigDecimal wpPsqty = BigDecimal.ZERO;
        BigDecimal wpFpsqty = BigDecimal.ZERO;
        BigDecimal wpNgqty = BigDecimal.ZERO;
        BigDecimal wpNgqtySeq = BigDecimal.ZERO;
        BigDecimal wpScqty = BigDecimal.ZERO;
        BigDecimal wpRwqty = BigDecimal.ZERO;
        BigDecimal wpMjqty = BigDecimal.ZERO;
        BigDecimal wpFlqty = BigDecimal.ZERO;
        BigDecimal wpClqty = BigDecimal.ZERO;
        // Default wp_stat for new rows. It is replaced by the placeholder's wp_stat, and by
        // mo_stat when cal_res_type is 1.
        int wpStat = 1;

        if (addWuDataRowList.size() > 0) {

            // A single placeholder work unit "-" is replaced by the real work units
            if (bsMoDataRow.getInt("cal_res_type") == 1 && bsMoProgWpDataTable.size() == 1
                    && "-".equals(bsMoProgWpDataTable.get(0).getString("wu_code"))) {

                // The placeholder's loaded materials, eam links and posts are looked up under
                // wu_code "-" and taken offline. Each lookup runs only when the matching load
                // status of the placeholder is nonzero.
                DataRow bsMoProgWpDataRow = bsMoProgWpDataTable.get(0);
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
                dataRow.setString("wp_code", bsMoTpwpDataRow.getString("wp_code"));
                dataRow.setString("wu_code", "-");
                if (bsMoProgWpDataRow.getInt("wp_ld_stat") != 0) {

                    // Only rows still loaded (ld_stat 1) are taken offline, with the same
                    // check-then-save pair as in the first pass.
                    sql = "select * from mes_mo_mtrl_ld\n" +
                            " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code and wu_code =:wu_code and ld_stat = 1";
                    DataTable mesMoMtrlLdDataTable = masterDaoHelper.select(sql, dataRow);
                    if (mesMoMtrlLdDataTable.isNotEmpty()) {
                        mesMoMtrlLdDataTable.forEach(mesMoMtrlLd -> {
                            DataRow params = DataRowImpl.create();
                            params.setString("aorg_code", mesMoMtrlLd.getString("org_code"));
                            params.setString("alpn_id", mesMoMtrlLd.getString("lpn_id"));
                            DataRow row26 = DataRowImpl.create();
                            mesLpnOfflineService.checkLpnOffline(params, row26);
                            mesLpnOfflineService.saveLpnOffline(params, row26);
                        });
                    }
                }
                if (bsMoProgWpDataRow.getInt("wp_mtld_stat") != 0) {
                    // Only eam links with is_rel_mo = 'y' and eam_src 2 are selected.
                    sql = "select ml.org_code, ml.eam_code from mes_mo_eam ml\n" +
                            " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and wu_code =:wu_code and ml.is_rel_mo = 'y' and ml.eam_src = 2";
                    DataTable mesMoEamDataTable = masterDaoHelper.select(sql, dataRow);
                    if (mesMoEamDataTable.isNotEmpty()) {
                        mesMoEamDataTable.forEach(mesMoEam -> {
                            DataRow params = DataRowImpl.create();
                            params.setString("aorg_code", mesMoEam.getString("org_code"));
                            params.setString("amtool_code", mesMoEam.getString("eam_code"));
                            mesMtoolCommonService.mesMtoolOffLineById(params);
                        });
                    }
                }
                if (bsMoProgWpDataRow.getInt("wp_pstld_stat") != 0) {

                    // When any post is still loaded (pstld_stat 1), posts are taken offline for
                    // the whole org/mo/wp scope in one call, without a wu filter.
                    sql = "select * from mes_mo_post_ld\n" +
                            " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code and wu_code =:wu_code and pstld_stat = 1";
                    DataTable mesMoPostLdDataTable = masterDaoHelper.select(sql, dataRow);
                    if (mesMoPostLdDataTable.isNotEmpty()) {
                        DataRow params = DataRowImpl.create();
                        params.setString("aorg_code", bsMoTpwpDataRow.getString("org_code"));
                        params.setString("amo_code", bsMoTpwpDataRow.getString("mo_code"));
                        params.setString("awp_code", bsMoTpwpDataRow.getString("wp_code"));
                        params.setString("apost_batch_down","y");
                        mesPostCommonService.mesPostOffLineByScope(params);
                    }
                }

                // The placeholder's recorded quantities and wp_stat are kept so the first new row
                // can take them over, as worked through below.
                wpTqty = bsMoProgWpDataRow.getNumeric("wp_tqty");
                wpPsqty = bsMoProgWpDataRow.getNumeric("wp_psqty");
                wpFpsqty = bsMoProgWpDataRow.getNumeric("wp_fpsqty");
                wpNgqty = bsMoProgWpDataRow.getNumeric("wp_ngqty");
                wpNgqtySeq = bsMoProgWpDataRow.getNumeric("wp_ngqty_seq");
                wpScqty = bsMoProgWpDataRow.getNumeric("wp_scqty");
                wpRwqty = bsMoProgWpDataRow.getNumeric("wp_rwqty");
                wpMjqty = bsMoProgWpDataRow.getNumeric("wp_mjqty");
                wpFlqty = bsMoProgWpDataRow.getNumeric("wp_flqty");
                wpClqty = bsMoProgWpDataRow.getNumeric("wp_clqty");

                wpStat = bsMoProgWpDataRow.getInt("wp_stat");

                if (bsMoProgWpDataRow.getInt("wp_ld_stat") == 10) {

                    wpLdStat = 10;
                }
                if (bsMoProgWpDataRow.getInt("wp_mtld_stat") == 10) {

                    wpMtldStat = 10;
                }
                if (bsMoProgWpDataRow.getInt("wp_pstld_stat") == 10) {

                    wpPstldStat = 10;
                }
                // The placeholder bs_mo_prog_wp row is deleted. Then every bs_mo_sched_wp row of
                // this tpwp is deleted, so each new wu gets a freshly inserted schedule row.
                DataRow del = DataRowImpl.create();
                del.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
                del.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
                del.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                masterDaoHelper.deleteTable("bs_mo_prog_wp", del);

                sql = "select org_code, mo_code, seq from bs_mo_sched_wp\n" +
                        " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";

                DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
                if (dataTable.isNotEmpty()) {
                    List<DataRow> delRows = new ArrayList<>();
                    for (DataRowImpl bsMoSchedWp : dataTable.getRows()){
                        del = DataRowImpl.create();
                        del.setObject("old_org_code", bsMoSchedWp.getObject("org_code"));
                        del.setObject("old_mo_code", bsMoSchedWp.getObject("mo_code"));
                        del.setObject("old_seq", bsMoSchedWp.getObject("seq"));
                        delRows.add(del);
                    }
                    for (DataRow delRow : delRows) {
                        masterDaoHelper.deleteTable("bs_mo_sched_wp", delRow);
                    }
                }
            }

            // Second pass. Input rows are handled in list order, so the carried quantities and seq
            // numbers follow that order.
            for (DataRow addBsMoSchedWpData : addWuDataRowList) {
                BigDecimal pQty = addBsMoSchedWpData.getNumeric("p_qty");
                BigDecimal newPqty = addBsMoSchedWpData.getNumeric("new_p_qty");

                String wuCode = addBsMoSchedWpData.getString("wu_code");

                BigDecimal stdCy = addBsMoSchedWpData.getNumeric("std_cy");
                BigDecimal personNum = BigDecimal.ZERO;
                if (addBsMoSchedWpData.existsAndNotEmpty("cy_pnum"))
                    personNum = addBsMoSchedWpData.getNumeric("cy_pnum");

                // Only rows going from a zero plan to a nonzero one are acted on. Set-aside rows
                // with p_qty > 0 and no existing row, or with new_p_qty 0, pass through unchanged.
                if (NumberUtils.equal(pQty, BigDecimal.ZERO) && NumberUtils.notEqual(newPqty, BigDecimal.ZERO)) {
                    List<DataRow> bsMoProgWpWuDataTable = bsMoProgWpDataTable.stream().filter(bsMoProgWpData -> bsMoProgWpData.getString("wu_code").equals(addBsMoSchedWpData.getString("wu_code"))).collect(Collectors.toList());
                    if (bsMoProgWpWuDataTable.isEmpty()) {
                        // A new bs_mo_prog_wp row takes the next local seq. Its keys come from the
                        // tpwp row, and is_cancel is n.
                        bsMoProgWpSeq += 1;

                        DataRow bsMoProgWpDataRow = DataRowImpl.create();

                        bsMoProgWpDataRow.setString("org_code", orgCode);
                        bsMoProgWpDataRow.setString("mo_code", moCode);
                        bsMoProgWpDataRow.setLong("seq", bsMoProgWpSeq);
                        bsMoProgWpDataRow.setString("mo_tpwp_id", moTpwpId);
                        bsMoProgWpDataRow.setString("wu_code", wuCode);

                        // The new row copies the load flags gathered from the matched rows and the
                        // placeholder, so a 10 seen anywhere marks every new row.
                        bsMoProgWpDataRow.setInt("wp_ld_stat", wpLdStat);
                        bsMoProgWpDataRow.setInt("wp_mtld_stat", wpMtldStat);
                        bsMoProgWpDataRow.setInt("wp_pstld_stat", wpPstldStat);
                        bsMoProgWpDataRow.setInt("wp_stat", wpStat);

                        // When cal_res_type is 1, the new row's wp_stat follows mo_stat instead of
                        // the default or the placeholder value.
                        if ((bsMoDataRow.getInt("cal_res_type") == 1) && (bsMoDataRow.getInt("mo_stat") != bsMoProgWpDataRow.getInt("wp_stat")))
                            bsMoProgWpDataRow.setInt("wp_stat", bsMoDataRow.getInt("mo_stat"));

                        // tb_date comes from the bs_mo_prog aggregate and tb_user from the current
                        // request's user. Both are set only when cal_res_type is 1 and the
                        // aggregate row exists.
                        if (bsMoDataRow.getInt("cal_res_type") == 1 && null != bsMoProgDataRow) {
                            bsMoProgWpDataRow.setDate("tb_date", bsMoProgDataRow.getDate("tb_date"));
                            bsMoProgWpDataRow.setString("tb_user", requestHelper.getUser().getUserCode());
                        }

                        bsMoProgWpDataRow.setNumeric("std_cy", stdCy);
                        bsMoProgWpDataRow.setString("is_cancel", "n");

                        bsMoProgWpDataRow.setNumeric("wp_tqty", wpTqty);
                        bsMoProgWpDataRow.setNumeric("wp_psqty", wpPsqty);
                        bsMoProgWpDataRow.setNumeric("wp_fpsqty", wpFpsqty);
                        bsMoProgWpDataRow.setNumeric("wp_ngqty", wpNgqty);
                        bsMoProgWpDataRow.setNumeric("wp_ngqty_seq", wpNgqtySeq);
                        bsMoProgWpDataRow.setNumeric("wp_scqty", wpScqty);
                        bsMoProgWpDataRow.setNumeric("wp_rwqty", wpRwqty);
                        bsMoProgWpDataRow.setNumeric("wp_mjqty", wpMjqty);
                        bsMoProgWpDataRow.setNumeric("wp_flqty", wpFlqty);
                        bsMoProgWpDataRow.setNumeric("wp_clqty", wpClqty);

                        // Only the first inserted row takes the carried quantities. Positive
                        // values are reset to zero after use, so the next new row starts at zero.
                        // Example: a placeholder with wp_tqty 40 and three new wu codes gives 40,
                        // 0 and 0.
                        if (NumberUtils.greater(wpTqty, BigDecimal.ZERO)) wpTqty = BigDecimal.ZERO;
                        if (NumberUtils.greater(wpPsqty, BigDecimal.ZERO)) wpPsqty = BigDecimal.ZERO;
                        if (NumberUtils.greater(wpFpsqty, BigDecimal.ZERO)) wpFpsqty = BigDecimal.ZERO;
                        if (NumberUtils.greater(wpNgqty, BigDecimal.ZERO)) wpNgqty = BigDecimal.ZERO;
                        if (NumberUtils.greater(wpNgqtySeq, BigDecimal.ZERO)) wpNgqtySeq = BigDecimal.ZERO;
                        if (NumberUtils.greater(wpScqty, BigDecimal.ZERO)) wpScqty = BigDecimal.ZERO;
                        if (NumberUtils.greater(wpRwqty, BigDecimal.ZERO)) wpRwqty = BigDecimal.ZERO;
                        if (NumberUtils.greater(wpMjqty, BigDecimal.ZERO)) wpMjqty = BigDecimal.ZERO;
                        if (NumberUtils.greater(wpFlqty, BigDecimal.ZERO)) wpFlqty = BigDecimal.ZERO;
                        if (NumberUtils.greater(wpClqty, BigDecimal.ZERO)) wpClqty = BigDecimal.ZERO;
                        masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProgWpDataRow);
                    } else {
                        // The wu already has a bs_mo_prog_wp row, from the first pass's p_qty ≤ 0
                        // case. It is updated in place with the new std_cy instead of inserted.
                        DataRow bsMoProgWpDataRow = bsMoProgWpWuDataTable.get(0);

                        DataRow bsMoProgWpUpdate = DataRowImpl.create();
                        bsMoProgWpUpdate.setObject("old_org_code", orgCode);
                        bsMoProgWpUpdate.setObject("old_mo_code", moCode);
                        bsMoProgWpUpdate.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                        bsMoProgWpUpdate.setObject("old_std_cy", bsMoProgWpDataRow.getObject("std_cy"));
                        bsMoProgWpUpdate.setNumeric("std_cy", stdCy);

                        // A cancelled row is reactivated. Each load flag keeps the value 10; any
                        // other value is reset to 0.
                        if ("y".equals(bsMoProgWpDataRow.getObject("is_cancel"))) {
                            bsMoProgWpUpdate.setObject("old_is_cancel", bsMoProgWpDataRow.getObject("is_cancel"));
                            bsMoProgWpUpdate.setString("is_cancel", "n");
                            bsMoProgWpUpdate.setObject("old_wp_ld_stat", bsMoProgWpDataRow.getObject("wp_ld_stat"));
                            bsMoProgWpUpdate.setObject("old_wp_mtld_stat", bsMoProgWpDataRow.getObject("wp_mtld_stat"));
                            bsMoProgWpUpdate.setObject("old_wp_pstld_stat", bsMoProgWpDataRow.getObject("wp_pstld_stat"));

                            if (bsMoProgWpDataRow.getInt("wp_ld_stat") == 10)
                                bsMoProgWpUpdate.setInt("wp_ld_stat", 10);
                            else
                                bsMoProgWpUpdate.setInt("wp_ld_stat", 0);

                            if (bsMoProgWpDataRow.getInt("wp_mtld_stat") == 10)
                                bsMoProgWpUpdate.setInt("wp_mtld_stat", 10);
                            else
                                bsMoProgWpUpdate.setInt("wp_mtld_stat", 0);

                            if (bsMoProgWpDataRow.getInt("wp_pstld_stat") == 10)
                                bsMoProgWpUpdate.setInt("wp_pstld_stat", 10);
                            else
                                bsMoProgWpUpdate.setInt("wp_pstld_stat", 0);
                        }
                        // When cal_res_type is 1, wp_stat is brought into line with mo_stat,
                        // keeping the old value under old_wp_stat.
                        if ((bsMoDataRow.getInt("cal_res_type") == 1) && (bsMoDataRow.getInt("mo_stat") != bsMoProgWpDataRow.getInt("wp_stat"))) {

                            bsMoProgWpUpdate.setObject("old_wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
                            bsMoProgWpUpdate.setInt("wp_stat", bsMoDataRow.getInt("mo_stat"));
                        }

                        // This update and its ims log are written immediately, one row at a time,
                        // unlike the batches of the first pass.
                        masterDaoHelper.updateTable("bs_mo_prog_wp", bsMoProgWpUpdate);
                        DataRow imsLog = new DataRowImpl();
                        imsLog.setString("log_type", "m");
                        imsLog.setObject("log_data", bsMoProgWpUpdate);
                        imsLog.setString("doc_code", bsMoTpwpDataRow.getString("wp_code"));
                        masterDaoHelper.insertImsLog(imsLog);
                    }

                    // The shared parameter row is pointed at this wu again before the
                    // bs_mo_sched_wp lookup.
                    bsMoTpwpDataRow.setString("wu_code", addBsMoSchedWpData.getString("wu_code"));
                    String sqlStr = "select * from bs_mo_sched_wp\n" +
                            " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and wu_code =:wu_code";
                    DataRow bsMoSchedWpDataRow = masterDaoHelper.selectOne(sqlStr, bsMoTpwpDataRow);

                    // An existing schedule row gets the new p_qty, std_cy and person_num (from
                    // cy_pnum, 0 when absent). Its wp_pbdate and wp_pedate are left as stored.
                    if (null != bsMoSchedWpDataRow) {

                        DataRow bsMoSchedWpUpdate = DataRowImpl.create();
                        bsMoSchedWpUpdate.setObject("old_org_code", orgCode);
                        bsMoSchedWpUpdate.setObject("old_mo_code", moCode);
                        bsMoSchedWpUpdate.setObject("old_seq", bsMoSchedWpDataRow.getObject("seq"));
                        bsMoSchedWpUpdate.setObject("old_p_qty", bsMoSchedWpDataRow.getObject("p_qty"));
                        bsMoSchedWpUpdate.setObject("old_person_num", bsMoSchedWpDataRow.getObject("person_num"));
                        bsMoSchedWpUpdate.setObject("old_std_cy", bsMoSchedWpDataRow.getObject("std_cy"));

                        bsMoSchedWpUpdate.setNumeric("std_cy", stdCy);
                        bsMoSchedWpUpdate.setNumeric("p_qty", newPqty);
                        bsMoSchedWpUpdate.setNumeric("person_num", personNum);
                        masterDaoHelper.updateTable("bs_mo_sched_wp", bsMoSchedWpUpdate);
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody().setString("org_code", orgCode);
                        bsLogDto.getBody().setString("evt_code", "EVT_MES00030");
                        bsLogDto.getBody().setString("doc_code", moCode);
                        bsLogDto.getBody().setString("mtrl_code", prodCode);
                        bsLogDto.getBody().setInt("doc_src_type", 3);
                        bsLogDto.add("bs_mo_sched_wp").addAll(bsMoSchedWpUpdate);
                        bsService.insertBsDocLog(bsLogDto);
                    } else {

                        // lastWuPedate is the latest end already scheduled in this tpwp, including
                        // rows inserted earlier in this loop.
                        Date lastWuPedate = null;

                        sqlStr = "select max(bs_mo_sched_wp.wp_pedate ) wp_pedate from bs_mo_sched_wp\n" +
                                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
                        DataRow wpPedateDataRow = masterDaoHelper.selectOne(sqlStr, bsMoTpwpDataRow);
                        if (null != wpPedateDataRow) {
                            lastWuPedate = wpPedateDataRow.getDate("wp_pedate");
                        }

                        Date preWpPedate = null;

                        // preWpPedate is the latest end among the schedule rows of the tpwps that
                        // bs_mo_tpstru lists as pre_wp_code for this wp, leaving out this tpwp.
                        sqlStr = "select max(bs_mo_sched_wp.wp_pedate) wp_pedate from bs_mo_tpstru\n" +
                                "left join bs_mo_tpwp on bs_mo_tpstru.org_code = bs_mo_tpwp.org_code and bs_mo_tpstru.mo_code = bs_mo_tpwp.mo_code and bs_mo_tpwp.wp_code = bs_mo_tpstru.pre_wp_code\n" +
                                " left join bs_mo_sched_wp on bs_mo_tpwp.org_code = bs_mo_sched_wp.org_code and bs_mo_tpwp.mo_code = bs_mo_sched_wp.mo_code and bs_mo_tpwp.mo_tpwp_id = bs_mo_sched_wp.mo_tpwp_id\n" +
                                "where bs_mo_tpstru.org_code =:org_code and bs_mo_tpstru.mo_code =:mo_code and bs_mo_tpstru.wp_code =:wp_code and bs_mo_tpwp.mo_tpwp_id <> :mo_tpwp_id";
                        DataRow preWpPedateDataRow = masterDaoHelper.selectOne(sqlStr, bsMoTpwpDataRow);
                        if (null != preWpPedateDataRow) {
                            preWpPedate = preWpPedateDataRow.getDate("wp_pedate");
                        }

                        // The start is chosen from the two ends and the server time. With neither
                        // end, it is now. With only the predecessor end, or only this tpwp's end,
                        // it is that end if later than now. With both, it is the later one, but
                        // never before now. Example: now 10:00, this tpwp ends 11:00 and the
                        // predecessor ends 12:00, giving 12:00. If both ended at 09:00, it gives
                        // 10:00.
                        Date currentDate = masterDaoHelper.getServerDateTime();
                        Date lastWpPbdate = currentDate;
                        if (null == lastWuPedate) {

                            if (null != preWpPedate && preWpPedate.compareTo(currentDate) > 0)
                                lastWpPbdate = preWpPedate;
                        } else {

                            if (null == preWpPedate) {

                                if (lastWuPedate.compareTo(currentDate) > 0)
                                    lastWpPbdate = lastWuPedate;
                            } else {

                                if (lastWuPedate.compareTo(preWpPedate) < 0) {

                                    lastWpPbdate = preWpPedate;
                                } else {

                                    lastWpPbdate = lastWuPedate;
                                }
                                if (lastWpPbdate.compareTo(currentDate) < 0) lastWpPbdate = currentDate;
                            }
                        }
                        bsMoSchedWpSeq += 1;
                        bsMoSchedWpDataRow = DataRowImpl.create();

                        bsMoSchedWpDataRow.setString("org_code", orgCode);
                        bsMoSchedWpDataRow.setString("mo_code", moCode);
                        bsMoSchedWpDataRow.setLong("seq", bsMoSchedWpSeq);
                        bsMoSchedWpDataRow.setString("mo_tpwp_id", moTpwpId);
                        bsMoSchedWpDataRow.setString("wu_code", wuCode);
                        bsMoSchedWpDataRow.setNumeric("p_qty", newPqty);
                        bsMoSchedWpDataRow.setNumeric("std_cy", stdCy);
                        bsMoSchedWpDataRow.setNumeric("person_num", personNum);

                        // Same duration rule as in the first pass, counted from the chosen start.
                        // With new_p_qty 100 and std_cy 120, a start at 12:00 ends at 12:51.
                        int pTime = newPqty.multiply(new BigDecimal(3600)).divide(stdCy, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).intValue();
                        Date wpPedate = DateTimeUtils.addSeconds(lastWpPbdate, (pTime + 60));
                        bsMoSchedWpDataRow.setDate("wp_pbdate", lastWpPbdate);
                        bsMoSchedWpDataRow.setDate("wp_pedate", wpPedate);

                        bsMoSchedWpDataRow.setString("is_cancel", "n");

                        masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpDataRow);
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody().setString("org_code", orgCode);
                        bsLogDto.getBody().setString("evt_code", "EVT_MES00030");
                        bsLogDto.getBody().setString("doc_code", moCode);
                        bsLogDto.getBody().setString("mtrl_code", prodCode);
                        bsLogDto.getBody().setInt("doc_src_type", 3);
                        bsLogDto.add("bs_mo_sched_wp").addAll(bsMoSchedWpDataRow);
                        bsService.insertBsDocLog(bsLogDto);
                    }
                }
            }
        }

        // For phase_type 5, bs_mo_tpwp_mas.wc_code is recalculated after all the writes above, so
        // it reads bs_mo_prog_wp as this call left it.
        if (bsMoDataRow.getInt("phase_type") == 5) {

            sql = "select org_code, mo_tpwp_id, wc_code from bs_mo_tpwp_mas where mo_tpwp_id =:mo_tpwp_id";
            DataRow bsMoTpwpMas = masterDaoHelper.selectOne(sql, bsMoTpwpDataRow);

            if (null != bsMoTpwpMas) {
                DataRow update = DataRowImpl.create();
                update.setObject("old_mo_tpwp_id", bsMoTpwpMas.getObject("mo_tpwp_id"));
                update.setObject("old_wc_code", bsMoTpwpMas.getObject("wc_code"));
                sql = "select distinct bw.wc_code from bs_mo_prog_wp bm \n" +
                        "left join bs_mo_tpwp t on t.mo_tpwp_id = bm.mo_tpwp_id \n" +
                        "left join bs_wu_mas bw on bm.wu_code = bw.wu_code and bm.org_code = bw.org_code \n" +
                        "where bm.org_code =:org_code and bm.mo_code =:mo_code and t.mo_tpwp_id =:mo_tpwp_id and bw.wc_code is not null";
                DataTable dataTable = masterDaoHelper.select(sql,bsMoTpwpDataRow);
                if(dataTable.isNotEmpty()){
                    // The wc_code is set only when every wu of this tpwp maps to one single
                    // bs_wu_mas.wc_code. Zero or several distinct values clear it to null.
                    List<String> wcCodeList = dataTable.stream().map(wcData -> wcData.getString("wc_code")).collect(Collectors.toList());
                    if (wcCodeList.size() == 1)
                        update.setString("wc_code",wcCodeList.get(0));
                    else
                        update.setString("wc_code",null);
                }
                else
                    update.setString("wc_code",null);
                masterDaoHelper.updateTable("bs_mo_tpwp_mas", update);
            }
        }
    }

    /**
     * Throws when a wu cannot be removed from this tpwp. It reads org_code, mo_code, wp_code,
     * mo_tpwp_id and wu_code from the shared parameter row, so the caller must set wu_code first.
     */
    private void masCheck(DataRow bsMoTpwp) {

        // First check: a mas_mo_job detail for this wp and wu with job_dt_stat 1, 2 or 3, under a
        // job of mo_job_type 1 and mo_job_stat 1 or 2, blocks the change. The first such row is
        // named in the message with its status label.
        String sql = "select jd.mo_job_dt_code, jd.job_dt_stat  from mas_mo_job j join mas_mo_job_dt jd on j.mo_job_code = jd.mo_job_code and j.org_code = jd.org_code\n" +
                "where jd.wp_code =:wp_code\n" +
                "and jd.wu_code=:wu_code\n" +
                "and jd.job_dt_stat in (1,2,3)\n" +
                "and j.mo_code =:mo_code and j.org_code =:org_code and j.mo_job_type =1 and j.mo_job_stat in (1,2)\n";
        DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwp);
        if (dataTable.isNotEmpty()) {
            DataRow masMoJobDt = dataTable.get(0);
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.2022", bsMoTpwp.getString("mo_code"), bsMoTpwp.getString("wp_code"),bsMoTpwp.getString("wu_code"), masMoJobDt.getString("mo_job_dt_code"),
                    columnMapHelper.getColumnValueName("job_dt_stat", masMoJobDt.getInt("job_dt_stat"))));
        }

        // Second check: a label linked to this tpwp and wu whose mes_mo_lb_mas.wp_flow_stat is 0
        // blocks the change. It runs only if the first check found nothing.
        sql = "select distinct lb.lb_code from mes_mo_lbwp_sub s join mes_mo_lb lb on s.lbwp_id = lb.lbwp_id\n" +
                "join mes_mo_lb_mas m on lb.org_code = m.org_code and lb.mo_code = m.mo_code and lb.lb_code = m.lb_code\n" +
                "where s.org_code =:org_code and s.mo_code =:mo_code and s.mo_tpwp_id =:mo_tpwp_id and s.wu_code =:wu_code and m.wp_flow_stat = 0";
        dataTable = masterDaoHelper.select(sql, bsMoTpwp);
        if (dataTable.isNotEmpty()) {

            DataRow dataRow = dataTable.get(0);
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.2023",dataRow.getString("lb_code"), bsMoTpwp.getString("wu_code")));
        }
    }
}
