package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    /**
     * Deducts the label total from the main-material loads of this work process. Results are only
     * appended to the passed-in lists; nothing is written here. It returns without any checks when
     * the process has no material locations or the total is zero or less.
     */
    private void produceDedCutMtrlLd(DataRow moInfo, List<DataRow> useMtrlLbList, BigDecimal revokeQty, DataRow bsMoTpwpDataRow, List<DataRowImpl> bsMoMtrllocDataRowList, List<DataRowImpl> mesMoMtrlLdDataRowList, List<DataRow> updateMesMoMtrlLdList, List<DataRow> updateBsLpnStockList, List<DataRow> updateBsMnLpnList, List<BsLogDto> bsLogList, List<DataRow> mesMoTraceMtrlDataRowList, List<DataRow> updateMsdList) {
        String orgCode = moInfo.getString("org_code");
        String moCode = moInfo.getString("mo_code");
        String wpCode = bsMoTpwpDataRow.getString("wp_code");

        List<DataRowImpl> bsMoMtrllocFormsByWp = getMoMtrllocsByWp(wpCode, bsMoMtrllocDataRowList);

        if (bsMoMtrllocFormsByWp != null && bsMoMtrllocFormsByWp.size() > 0) {
            BigDecimal totalLbQty = BigDecimal.ZERO;
            for (DataRow mesMoLb : useMtrlLbList) {
                BigDecimal lbQty = BigDecimal.ZERO;
                if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) {
                    // lb_qty minus trans_qty minus revokeQty. checkTransLbs stores a label's
                    // pre-fill quantity in trans_qty, so lb_qty minus trans_qty is the amount
                    // added on top.
                    lbQty = NumberUtils.subtract(mesMoLb.getNumeric("lb_qty"), mesMoLb.getNumeric("trans_qty")).subtract(revokeQty);
                } else {
                    lbQty = mesMoLb.getNumeric("lb_qty");
                    if (mesMoLb.existsAndNotEmpty("ng_judge_type") && mesMoLb.getInt("ng_judge_type") == 3) {
                        lbQty = NumberUtils.add(lbQty, mesMoLb.getNumeric("ng_judge_qty"));
                        // A type 3 NG judgement adds ng_judge_qty back, capped at init_lb_qty. For
                        // example, lb_qty 8, ng 3 and init 10 give 10, not 11.
                        lbQty = NumberUtils.greaterEqual(lbQty, mesMoLb.getNumeric("init_lb_qty")) ? mesMoLb.getNumeric("init_lb_qty") : lbQty;
                    }
                }
                totalLbQty = NumberUtils.add(totalLbQty, lbQty);
            }
            // Returning here also skips the missing-load errors below.
            if (NumberUtils.lessEqual(totalLbQty, BigDecimal.ZERO)) {
                return;
            }
            for (DataRow bsMoMtrllocDataRow : bsMoMtrllocFormsByWp) {
                // Only an explicit "n" is skipped, so a null or any other is_main value is handled
                // as main material.
                if ("n".equals(bsMoMtrllocDataRow.getString("is_main"))) {
                    continue;
                }

                List<DataRowImpl> mesMoMtrlLdFormsByLoc = masLbScanCheckService.getMoMtrlLdsByLoc(bsMoMtrllocDataRow, mesMoMtrlLdDataRowList);

                String nctlLd = bsMoMtrllocDataRow.getString("nctl_ld");

                if (mesMoMtrlLdFormsByLoc == null || mesMoMtrlLdFormsByLoc.size() < 1) {
                    // A location with no loads is allowed only when nctl_ld is "y" or the order is
                    // mo_type 3.
                    if (!"y".equals(nctlLd) && moInfo.getInt("mo_type") != 3) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0867", new Object[]{bsMoMtrllocDataRow.getString("main_code")}));
                    }
                    continue;
                }

                // Only loads dated after the order's tb_date count, newest ld_inc first. If the
                // newest came from source 1, each label gets a trace row against that load and no
                // quantity is deducted for this location.
                List<DataRowImpl> filterList = mesMoMtrlLdFormsByLoc.stream().filter(mesMoMtrlLd -> DateTimeUtils.greater(mesMoMtrlLd.getDate("ld_date"), moInfo.getDate("tb_date"))).sorted(Comparator.comparing(j -> j.getLong("ld_inc"), Comparator.reverseOrder())).collect(Collectors.toList());
                if (filterList.size() > 0) {
                    DataRow lastMesMoMtrlLd = filterList.get(0);
                    if (lastMesMoMtrlLd.getInt("mtrlld_src") == 1) {
                        for (DataRow mesMoLb : useMtrlLbList) {
                            DataRow mesMoTraceMtrlDataRow = DataRowImpl.create();
                            mesMoTraceMtrlDataRow.setString("mtrl_trace_id", uuidHelper.next());
                            mesMoTraceMtrlDataRow.setString("org_code", orgCode);
                            mesMoTraceMtrlDataRow.setLong("ld_inc", lastMesMoMtrlLd.getLong("ld_inc"));
                            mesMoTraceMtrlDataRow.setString("mo_code", moCode);
                            mesMoTraceMtrlDataRow.setString("mtrl_code", lastMesMoMtrlLd.getString("mtrl_code"));
                            mesMoTraceMtrlDataRow.setString("lpn_id", lastMesMoMtrlLd.getString("lpn_id"));
                            if (lastMesMoMtrlLd.existsAndNotEmpty("lpn")) {
                                mesMoTraceMtrlDataRow.setString("lpn", lastMesMoMtrlLd.getString("lpn"));
                            } else {
                                mesMoTraceMtrlDataRow.setString("lpn", "-");
                            }
                            mesMoTraceMtrlDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                            mesMoTraceMtrlDataRow.setInt("et_side", 0);
                            mesMoTraceMtrlDataRowList.add(mesMoTraceMtrlDataRow);
                        }
                        continue;
                    }
                }

                BigDecimal prodDosage = bsMoMtrllocDataRow.getNumeric("prod_dosage");
                // A zero prod_dosage is treated as 1 so the division below cannot fail.
                if (NumberUtils.equal(prodDosage, BigDecimal.ZERO)) {
                    prodDosage = BigDecimal.ONE;
                }

                // The label total is divided by prod_dosage and rounded to 2 places half-up before
                // multiplying by dosage. For example, a total of 10, prod_dosage 3 and dosage 2
                // give 3.33 * 2 = 6.66.
                BigDecimal useQty = NumberUtils.multiply(NumberUtils.divide(totalLbQty, prodDosage).setScale(2, RoundingMode.HALF_UP), bsMoMtrllocDataRow.getNumeric("dosage"));

                // This always holds here, because locations without loads continued above.
                if (mesMoMtrlLdFormsByLoc.size() > 0) {
                    List<BigDecimal> list = mesMoMtrlLdFormsByLoc.stream().filter(mesMoMtrlLd -> NumberUtils.greater(mesMoMtrlLd.getNumeric("remain_qty"), BigDecimal.ZERO)).map(mesMoMtrlLd -> mesMoMtrlLd.getNumeric("remain_qty")).collect(Collectors.toList());
                    BigDecimal totalRemainQty = BigDecimal.ZERO;
                    for (BigDecimal remainQty : list) {
                        totalRemainQty = NumberUtils.add(totalRemainQty, remainQty);
                    }

                    // A shortage across all positive remain_qty values is an error only when
                    // nctl_ld is exactly "n".
                    if ("n".equals(nctlLd)) {
                        if (NumberUtils.greater(useQty, totalRemainQty)) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0867", new Object[]{bsMoMtrllocDataRow.getString("mtrl_code")}));
                        }
                    }
                }

                List<DataRowImpl> reverseList = new ArrayList<>(mesMoMtrlLdFormsByLoc.size());
                reverseList.addAll(mesMoMtrlLdFormsByLoc);
                Collections.reverse(reverseList);

                // The last load in list order, found by reversing a copy. It is compared by
                // reference below.
                DataRowImpl lastMesMoMtrlLdDataRow = reverseList.get(0);

                for (DataRow mesMoMtrlLdDataRow : mesMoMtrlLdFormsByLoc) {
                    // Once the quantity is covered, later loads get neither an update row nor
                    // trace rows.
                    if (NumberUtils.equal(useQty, BigDecimal.ZERO)) {
                        break;
                    }

                    DataRow mesMoMtrlLdUpdate = DataRowImpl.create();
                    // Pre-change values travel with the update row next to the new ones.
                    mesMoMtrlLdUpdate.setObject("old_ld_inc", mesMoMtrlLdDataRow.getObject("ld_inc"));
                    mesMoMtrlLdUpdate.setObject("old_remain_qty", mesMoMtrlLdDataRow.getObject("remain_qty"));
                    mesMoMtrlLdUpdate.setObject("old_used_qty", mesMoMtrlLdDataRow.getObject("used_qty"));

                    // remain_qty here is at least useQty, so the result is never below zero.
                    // ld_stat 2 is set only when it lands on exactly zero.
                    if (NumberUtils.greaterEqual(mesMoMtrlLdDataRow.getNumeric("remain_qty"), useQty)) {
                        mesMoMtrlLdUpdate.setNumeric("remain_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("remain_qty"), useQty));
                        if (NumberUtils.lessEqual(mesMoMtrlLdUpdate.getNumeric("remain_qty"), BigDecimal.ZERO)) {
                            mesMoMtrlLdUpdate.setObject("old_ld_stat", mesMoMtrlLdDataRow.getObject("ld_stat"));
                            mesMoMtrlLdUpdate.setInt("ld_stat", 2);
                        }
                        useQty = BigDecimal.ZERO;
                    } else {
                        // When the loads fall short, every load except the last in list order is
                        // emptied to zero. The last one takes the whole remainder and may go
                        // negative. For example, with useQty 5 and remain 3 then 1, the first load
                        // ends at 0 and the last at -1. This overrun is only reachable when
                        // nctl_ld is not "n".
                        if (mesMoMtrlLdDataRow == lastMesMoMtrlLdDataRow) {
                            mesMoMtrlLdUpdate.setNumeric("remain_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("remain_qty"), useQty));
                        } else {
                            mesMoMtrlLdUpdate.setNumeric("remain_qty", BigDecimal.ZERO);
                        }
                        useQty = NumberUtils.subtract(useQty, mesMoMtrlLdDataRow.getNumeric("remain_qty"));
                        mesMoMtrlLdUpdate.setObject("old_ld_stat", mesMoMtrlLdDataRow.getObject("ld_stat"));
                        mesMoMtrlLdUpdate.setInt("ld_stat", 2);
                    }
                    // used_qty is always ld_qty minus the new remain_qty, so a negative remain_qty
                    // on the last load makes used_qty larger than ld_qty.
                    mesMoMtrlLdUpdate.setNumeric("used_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("ld_qty"), mesMoMtrlLdUpdate.getNumeric("remain_qty")));
                    updateMesMoMtrlLdList.add(mesMoMtrlLdUpdate);

                    // A load driven to ld_stat 2 marks its LPN stock used up, releases the
                    // bs_mn_lpn row, and logs an EVT_MES00006 event.
                    if (mesMoMtrlLdUpdate.existsAndNotEmpty("ld_stat") && mesMoMtrlLdUpdate.getInt("ld_stat") == 2) {
                        DataRow bsLpnStockUpdate = DataRowImpl.create();
                        DataRow bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", mesMoMtrlLdDataRow, 1L);
                        bsLpnStockUpdate.setObject("old_lpn_id", bsLpnStockDataRow.getObject("lpn_id"));
                        bsLpnStockUpdate.setObject("old_is_useup", bsLpnStockDataRow.getObject("is_useup"));
                        bsLpnStockUpdate.setString("is_useup", "y");
                        updateBsLpnStockList.add(bsLpnStockUpdate);

                        DataRow bsMnLpnUpdate = DataRowImpl.create();
                        String sql = "select mn_inc, lpn_mp_stat, is_bind, remain_qty, ud_by\n" +
                                " from bs_mn_lpn where org_code =:org_code and mn_inc =:mn_inc";
                        // org_code and mn_inc are bound from the load row, so it must carry both.
                        DataRow bsMnLpn = masterDaoHelper.selectOne(sql, mesMoMtrlLdDataRow);

                        bsMnLpnUpdate.setObject("old_mn_inc", bsMnLpn.getObject("mn_inc"));
                        bsMnLpnUpdate.setObject("old_lpn_mp_stat", bsMnLpn.getObject("lpn_mp_stat"));
                        bsMnLpnUpdate.setObject("old_is_bind", bsMnLpn.getObject("is_bind"));
                        bsMnLpnUpdate.setObject("old_remain_qty", bsMnLpn.getObject("remain_qty"));
                        bsMnLpnUpdate.setObject("old_ud_by", bsMnLpn.getObject("ud_by"));

                        bsMnLpnUpdate.setInt("lpn_mp_stat", 3);
                        bsMnLpnUpdate.setString("is_bind", "n");
                        bsMnLpnUpdate.setNumeric("remain_qty", BigDecimal.ZERO);
                        bsMnLpnUpdate.setString("ud_by", requestHelper.getUser().getUserCode());
                        bsMnLpnUpdate.setDate("ud_date", masterDaoHelper.getServerDateTime());

                        updateBsMnLpnList.add(bsMnLpnUpdate);

                        // Only stock with msd_stat 1 is queued, by org_code and lpn_id.
                        if (bsLpnStockDataRow.getInt("msd_stat") == 1) {
                            DataRow wmsDataRow = DataRowImpl.create();
                            wmsDataRow.setString("org_code", bsLpnStockDataRow.getString("org_code"));
                            wmsDataRow.setString("lpn_id", bsLpnStockDataRow.getString("lpn_id"));
                            updateMsdList.add(wmsDataRow);
                        }

                        BsLogDto logDto = new BsLogDto();
                        DataRow body = logDto.getBody();
                        body.setString("org_code", orgCode);
                        body.setString("evt_code", "EVT_MES00006");
                        body.setString("evt_by", requestHelper.getUser().getUserCode());
                        body.setDate("evt_date", masterDaoHelper.getServerDateTime());
                        body.setString("lpn_id", mesMoMtrlLdDataRow.getString("lpn_id"));
                        body.setString("lpn", mesMoMtrlLdDataRow.getString("lpn"));
                        body.setString("mtrl_code", mesMoMtrlLdDataRow.getString("mtrl_code"));
                        body.setString("pl_code", bsMoMtrllocDataRow.getString("pl_code"));
                        body.setString("mo_code", bsMoMtrllocDataRow.getString("mo_code"));
                        body.setString("wp_code", bsMoMtrllocDataRow.getString("wp_code"));
                        body.setString("dev_code", bsMoMtrllocDataRow.getString("dev_code"));
                        body.setString("sub_code", bsMoMtrllocDataRow.getString("sub_code"));
                        body.setString("pos_code", bsMoMtrllocDataRow.getString("pos_code"));

                        bsLogList.add(logDto);
                    }

                    // One trace row per label for each load that received an update row.
                    for (DataRow mesMoLb : useMtrlLbList) {
                        DataRow mesMoTraceMtrlDataRow = DataRowImpl.create();
                        mesMoTraceMtrlDataRow.setString("mtrl_trace_id", uuidHelper.next());
                        mesMoTraceMtrlDataRow.setString("org_code", orgCode);
                        mesMoTraceMtrlDataRow.setLong("ld_inc", mesMoMtrlLdDataRow.getLong("ld_inc"));
                        mesMoTraceMtrlDataRow.setString("mo_code", moCode);
                        mesMoTraceMtrlDataRow.setString("mtrl_code", mesMoMtrlLdDataRow.getString("mtrl_code"));
                        mesMoTraceMtrlDataRow.setString("lpn_id", mesMoMtrlLdDataRow.getString("lpn_id"));
                        if (mesMoMtrlLdDataRow.existsAndNotEmpty("lpn")) {
                            mesMoTraceMtrlDataRow.setString("lpn", mesMoMtrlLdDataRow.getString("lpn"));
                        } else {
                            mesMoTraceMtrlDataRow.setString("lpn", "-");
                        }
                        mesMoTraceMtrlDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                        mesMoTraceMtrlDataRow.setInt("et_side", 0);
                        mesMoTraceMtrlDataRowList.add(mesMoTraceMtrlDataRow);
                    }
                }
            }
        }
    }

    private List<DataRowImpl> getMoMtrllocsByMo(DataRow moInfo) {
        // Writes before_date and after_date into the caller's row. The window runs from the
        // order's creation to one day after the current server time.
        moInfo.setDate("before_date", moInfo.getDate("created_date"));
        moInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        String sql = "select mtrlloc_id, org_code, mo_code, wp_code, pl_code, dev_code, sub_code, pos_code," +
                " mtrl_code, is_main, main_code, dosage, point_str, sku_code, pos_type, fed_desc, top_dosage," +
                " bot_dosage, fbl_cmp, nctl_ld, verb_code, pole_value, track_num, is_mixed, locgrp_flag, prod_dosage" +
                " from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code and created_date between :before_date and :after_date";

        DataTable dataTable = masterDaoHelper.select(sql, moInfo);
        return dataTable.getRows();
    }

    private List<DataRowImpl> getMoMtrllocsByWp(String wpCode, List<DataRowImpl> bsMoMtrllocList) {
        if (bsMoMtrllocList != null && bsMoMtrllocList.size() >= 1) {
            return bsMoMtrllocList.stream().filter(b -> b.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
        }
        // A null or empty input list is returned as it is.
        return bsMoMtrllocList;
    }

    private void checkTransLbs(DataRow mesWpContext) {
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        // Transfer checks apply only to processes with is_tf_lb "y" and a wp_rs of 1.
        if (wpInfo.getString("is_tf_lb").equals("y") && mesWpContext.getInt("wp_rs") == 1) {
            checkHelper.checkParams(mesWpContext, new String[]{"new_lbs"}, 3L);
            BigDecimal curLbQtys = BigDecimal.ZERO;
            DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curLb : curLbDataTable.getRows()) {
                // The available quantity counts both lb_qty and lb_grp_capacity of every current
                // label.
                curLbQtys = NumberUtils.add(curLbQtys, curLb.getNumeric("lb_qty")).add(curLb.getNumeric("lb_grp_capacity"));
            }
            BigDecimal totalTransQtys = BigDecimal.ZERO;
            DataTable newLbDataTable = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            for (DataRow newLb : newLbDataTable.getRows()) {
                if (!newLb.getString("lbtype_code").equals(wpInfo.getString("new_lbtype_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0846", new Object[]{newLb.getString("lb_code")}));
                }
                // mo_tpwp_id is compared only when the new label has one.
                if (newLb.existsAndNotEmpty("mo_tpwp_id") && !newLb.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0847", new Object[]{newLb.getString("lb_code")}));
                }
                BigDecimal newLbQty = newLb.getNumeric("lb_qty");
                // A new label must have room left below init_lb_qty to receive quantity.
                if (NumberUtils.greaterEqual(newLbQty, newLb.getNumeric("init_lb_qty"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0848", new Object[]{newLb.getString("lb_code")}));
                }
                BigDecimal transQty = NumberUtils.subtract(newLb.getNumeric("init_lb_qty"), newLbQty);
                totalTransQtys = NumberUtils.add(totalTransQtys, transQty);
                // Clamps this label's fill so the running total never passes what the current
                // labels hold. For example, with 30 available and fills of 15 then 25, the second
                // is cut to 15. Labels after the cap get a fill of 0.
                if (NumberUtils.greater(totalTransQtys, curLbQtys)) {
                    BigDecimal overQty = NumberUtils.subtract(totalTransQtys, curLbQtys);
                    transQty = NumberUtils.subtract(transQty, overQty);
                    totalTransQtys = NumberUtils.subtract(totalTransQtys, overQty);
                }

                newLb.setNumeric("lb_qty", NumberUtils.add(newLbQty, transQty));
                // trans_qty keeps the quantity the label had before the fill, not the amount
                // added.
                newLb.setNumeric("trans_qty", newLbQty);
            }
            if (NumberUtils.greater(totalTransQtys, curLbQtys)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0857", new Object[]{}));
            }
            if (NumberUtils.less(totalTransQtys, curLbQtys)) {
                // The new labels must absorb the current quantity exactly. Leftover quantity is
                // rejected. The rows were already changed in place above, even when this throws.
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0858", new Object[]{}));
            }
        }
    }
}
