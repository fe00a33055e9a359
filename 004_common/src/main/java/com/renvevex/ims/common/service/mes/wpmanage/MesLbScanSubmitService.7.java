package com.renvevex.ims.common.service.mes.wpmanage;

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
public class MesLbScanSubmitService extends BaseService {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    /**
     * 生产投料, 对标 生产投料作业
     *
     * @param moInfo
     * @param useMtrlLbList 使用的物料批次
     * @param revokeQty 撤销的物料数量
     * @param bsMoTpwpDataRow 对应的模板工艺工序信息
     * @param bsMoMtrllocDataRowList 对应的物料投点信息
     * @param mesMoMtrlLdDataRowList 币补的物料批次
     * @param updateMesMoMtrlLdList 要扣料的批次
     * @param updateBsLpnStockList 要更新库存LPN数据
     * @param updateBsMnLpnList 要更新MN_LPN数据
     * @param bsLogList 需要添加的日志
     * @param mesMoTraceMtrlDataRowList 需要添加的批次追溯数据
     * @param updateMsdList 要更新的全自动仓库
     */
    private void produceDedCutMtrlLd(DataRow moInfo, List<DataRow> useMtrlLbList, BigDecimal revokeQty,
                                    DataRow bsMoTpwpDataRow, List<DataRowImpl> bsMoMtrllocDataRowList,
                                    List<DataRowImpl> mesMoMtrlLdDataRowList, List<DataRow> updateMesMoMtrlLdList,
                                    List<DataRow> updateBsLpnStockList, List<DataRow> updateBsMnLpnList,
                                    List<BsLogDto> bsLogList, List<DataRow> mesMoTraceMtrlDataRowList,
                                     List<DataRow> updateMsdList)
    {
        String orgCode = moInfo.getString("org_code");
        String moCode = moInfo.getString("mo_code");

        //获取对应的物料投点信息
        String wpCode = bsMoTpwpDataRow.getString("wp_code");
        List<DataRowImpl> bsMoMtrllocFormsByWp = getMoMtrllocsByWp(wpCode, bsMoMtrllocDataRowList);
        // A step with no material points makes no changes at all.
        if (bsMoMtrllocFormsByWp == null || bsMoMtrllocFormsByWp.size() <= 0) {
            return;
        }

        //计算要消耗的批次数量
        BigDecimal totalLbQty = BigDecimal.ZERO;
        for (DataRow mesMoLb : useMtrlLbList) {
            BigDecimal lbQty = BigDecimal.ZERO;
            //判断工序是否有转批
            if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) {
                // On transfer-batch steps, the consumed quantity is lb_qty minus trans_qty minus
                // revokeQty. This value is not capped by init_lb_qty and can be negative.
                lbQty = NumberUtils.subtract(mesMoLb.getNumeric("lb_qty"), mesMoLb.getNumeric("trans_qty"))
                        .subtract(revokeQty);
            } else {
                lbQty = mesMoLb.getNumeric("lb_qty");
                //判断是否启动了NG判定类型
                if (mesMoLb.existsAndNotEmpty("ng_judge_type") && mesMoLb.getInt("ng_judge_type") == 3) {
                    // NG judge type 3 adds ng_judge_qty to the consumed quantity.
                    lbQty = NumberUtils.add(lbQty, mesMoLb.getNumeric("ng_judge_qty"));
                }
                if (bsMoTpwpDataRow.existsAndNotEmpty("cl_code") && mesMoLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                    lbQty = NumberUtils.add(lbQty, mesMoLb.getNumeric("lbwp_cl_scrap_qty"));
                }
                //判断消耗的数量是否大于初始数量
                lbQty = NumberUtils.greaterEqual(lbQty, mesMoLb.getNumeric("init_lb_qty")) ? mesMoLb.getNumeric("init_lb_qty") : lbQty;
            }
            totalLbQty = NumberUtils.add(totalLbQty, lbQty);
        }

        //判断总消耗的数量是否小于等于0
        if (NumberUtils.lessEqual(totalLbQty, BigDecimal.ZERO)) {
            return;
        }

        //遍历所有点, 生产投料
        for (DataRow bsMoMtrllocDataRow : bsMoMtrllocFormsByWp) {
            //如果不是主物料就跳过
            if ("n".equals(bsMoMtrllocDataRow.getString("is_main"))) {
                continue;
            }

            //获取一个物料对应的所有LPN(Material_id)
            List<DataRowImpl> mesMoMtrlLdFormsByLoc = mesLbScanCheckService.getMoMtrlLdsByLoc(bsMoMtrllocDataRow,
                    mesMoMtrlLdDataRowList);
            String nctlLd = bsMoMtrllocDataRow.getString("nctl_ld");
            if (mesMoMtrlLdFormsByLoc == null || mesMoMtrlLdFormsByLoc.size() < 1) {
                // A main point with no loads is an error, unless nctl_ld is "y" or mo_type is 3.
                // In those cases the point is passed over silently.
                if (!"y".equals(nctlLd) && moInfo.getInt("mo_type") != 3) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0866", new Object[] { bsMoMtrllocDataRow.getString("main_code")}));
                }
            } else {
                /*
                 * Filters and sorts mesMoMtrlLdFormsByLoc based on the given logic.
                 *
                 * The filtering `.filter(mesMoMtrlLd -> DateTimeUtils.greater(mesMoMtrlLd.getDate("ld_date"),
                 * moInfo.getDate("tb_date")))` keeps only records where the `ld_date` of the material load is greater
                 * than the `tb_date` of the mo.
                 *
                 * The sorting `.sorted(Comparator.comparing(j -> j.getLong("ld_inc"), Comparator.reverseOrder()))`
                 * orders the filtered results in descending order based on the `ld_inc` value.
                 *
                 * The `.collect(Collectors.toList())` collects the processed results into a new list, `filterList`.
                 */
                List<DataRowImpl> filterList = mesMoMtrlLdFormsByLoc.stream().filter(mesMoMtrlLd
                                -> DateTimeUtils.greater(mesMoMtrlLd.getDate("ld_date"), moInfo.getDate("tb_date")))
                        .sorted(Comparator.comparing(j -> j.getLong("ld_inc"), Comparator.reverseOrder()))
                        .collect(Collectors.toList());
                // The filtered loads are sorted by ld_inc in descending order, so the first one is
                // the load with the highest ld_inc whose ld_date is after the order's tb_date. If
                // that load has mtrlld_src 1, this point is not deducted and only gets trace rows.
                // If no load passes the filter, deduction goes ahead as normal.
                if (filterList.size() > 0) {
                    DataRow lastMesMoMtrlLd = filterList.get(0);
                    //判断最后一个物料是否是币补的
                    if (lastMesMoMtrlLd.getInt("mtrlld_src") == 1) {
                        //是币补, 不需要进行扣料, 直接存追溯数据
                        //遍历所有使用批次，生成追溯数据
                        for (DataRow mesMoLb : useMtrlLbList) {
                            // Rows without an lpn get "-" in the trace, and et_side is always 0.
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
                        // This skips the stock check and the deduction for this point. Each used
                        // batch still gets exactly one trace row, pointing at that latest load.
                        continue;
                    }
                }

                //计算本次消耗的数量
                BigDecimal prodDosage = bsMoMtrllocDataRow.getNumeric("prod_dosage");
                // A zero prod_dosage is treated as 1 so the division below cannot fail. The
                // quantity to deduct is totalLbQty / prodDosage rounded half-up to 2 places, then
                // times dosage. For example, 10 / 3 gives 3.33, and 3.33 times 2 gives 6.66.
                if (NumberUtils.equal(prodDosage, BigDecimal.ZERO)) {
                    prodDosage = BigDecimal.ONE;
                }
                /*
                 * This code performs arithmetic operations on BigDecimal values with rounding and scaling.
                 *
                 * 1. `NumberUtils.divide(totalLbQty, prodDosage)`:
                 *    - Divides the `totalLbQty` variable by the `prodDosage` variable.
                 *
                 * 2. `.setScale(2, RoundingMode.HALF_UP)`:
                 *    - Rounds the result of the division to 2 decimal places.
                 *    - `RoundingMode.HALF_UP` indicates that the number will be rounded to the nearest value,
                 *      and if there is a tie (exactly halfway), it will be rounded up.
                 *
                 * 3. `NumberUtils.multiply(..., bsMoMtrllocDataRow.getNumeric("dosage"))`:
                 *    - Multiplies the rounded division result by the dosage value fetched from `bsMoMtrllocDataRow`.
                 *
                 * The final result is assigned to `useQty`, the quantity to deduct.
                 */
                BigDecimal useQty = NumberUtils.multiply(NumberUtils.divide(totalLbQty, prodDosage)
                                .setScale(2, RoundingMode.HALF_UP),
                        bsMoMtrllocDataRow.getNumeric("dosage"));

                //计算库存里面的数量
                if (mesMoMtrlLdFormsByLoc.size() > 0) {
                    // Only positive remain_qty values count towards the available stock. Negative
                    // balances do not reduce it.
                    List<BigDecimal> list = mesMoMtrlLdFormsByLoc.stream().filter(mesMoMtrlLd
                                    -> NumberUtils.greater(mesMoMtrlLd.getNumeric("remain_qty"), BigDecimal.ZERO))
                            .map(mesMoMtrlLd -> mesMoMtrlLd.getNumeric("remain_qty")).collect(Collectors.toList());
                    BigDecimal totalRemainQty = BigDecimal.ZERO;
                    for (BigDecimal remainQty : list) {
                        totalRemainQty = NumberUtils.add(totalRemainQty, remainQty);
                    }

                    // The shortage check only applies when nctl_ld is exactly "n". With any other
                    // value the deduction may exceed the total positive remain_qty, and the excess
                    // is then booked on the last load row.
                    if ("n".equals(nctlLd) && NumberUtils.greater(useQty, totalRemainQty)) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0866",
                                new Object[]{bsMoMtrllocDataRow.getString("mtrl_code")}));
                    }
                }

                //生产投料
                /*
                 * This code snippet performs a series of operations on a list of data rows.
                 *
                 * 1. Creates a new `ArrayList` named `reverseList` with an initial capacity equal to
                 *    the size of `mesMoMtrlLdFormsByLoc`. This avoids unnecessary resizing of the list.
                 *
                 * 2. Adds all elements from `mesMoMtrlLdFormsByLoc` to `reverseList`.
                 *
                 * 3. Reverses the order of the elements in the `reverseList` using `Collections.reverse()`.
                 *
                 * 4. Retrieves the first element from the reversed list and assigns it to the variable
                 *    `lastMesMoMtrlLdDataRow`, which now represents the last element in the original list.
                 */
                List<DataRowImpl> reverseList = new ArrayList<>(mesMoMtrlLdFormsByLoc.size());
                reverseList.addAll(mesMoMtrlLdFormsByLoc);
                Collections.reverse(reverseList);
                // This is the last row in the original list order. Rows are consumed front to
                // back. Every row except the last is zeroed when it cannot cover what is left, but
                // the last row takes the whole remainder, so its remain_qty can go negative.
                DataRowImpl lastMesMoMtrlLdDataRow = reverseList.get(0);
                for (DataRow mesMoMtrlLdDataRow : mesMoMtrlLdFormsByLoc) {
                    // The loop stops once the quantity is fully covered. Later loads get no update
                    // row and no trace rows.
                    if (NumberUtils.equal(useQty, BigDecimal.ZERO)) {
                        break;
                    }

                    DataRow mesMoMtrlLdUpdate = DataRowImpl.create();
                    // The old_ fields keep the values read before this change, next to the new
                    // values.
                    mesMoMtrlLdUpdate.setObject("old_ld_inc", mesMoMtrlLdDataRow.getObject("ld_inc"));
                    mesMoMtrlLdUpdate.setObject("old_remain_qty", mesMoMtrlLdDataRow.getObject("remain_qty"));
                    mesMoMtrlLdUpdate.setObject("old_used_qty", mesMoMtrlLdDataRow.getObject("used_qty"));
                    if (NumberUtils.greaterEqual(mesMoMtrlLdDataRow.getNumeric("remain_qty"), useQty)) {
                        mesMoMtrlLdUpdate.setNumeric("remain_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("remain_qty"), useQty));
                        // A load that is used up exactly is closed with ld_stat 2. A partial use
                        // leaves ld_stat unchanged.
                        if (NumberUtils.lessEqual(mesMoMtrlLdUpdate.getNumeric("remain_qty"), BigDecimal.ZERO)) {
                            mesMoMtrlLdUpdate.setObject("old_ld_stat", mesMoMtrlLdDataRow.getObject("ld_stat"));
                            mesMoMtrlLdUpdate.setInt("ld_stat", 2);
                        }
                        useQty = BigDecimal.ZERO;
                    } else {
                        if (mesMoMtrlLdDataRow == lastMesMoMtrlLdDataRow) {
                            mesMoMtrlLdUpdate.setNumeric("remain_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("remain_qty"), useQty));
                        } else {
                            mesMoMtrlLdUpdate.setNumeric("remain_qty", BigDecimal.ZERO);
                        }
                        // The row's full remaining quantity is subtracted, even for the last row,
                        // where the remainder was written as negative instead.
                        useQty = NumberUtils.subtract(useQty, mesMoMtrlLdDataRow.getNumeric("remain_qty"));

                        mesMoMtrlLdUpdate.setObject("old_ld_stat", mesMoMtrlLdDataRow.getObject("ld_stat"));
                        mesMoMtrlLdUpdate.setInt("ld_stat", 2);
                    }
                    // used_qty is always recomputed as ld_qty minus the new remain_qty. For
                    // example, ld_qty 50 with a new remain_qty of 0 gives 50.
                    mesMoMtrlLdUpdate.setNumeric("used_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("ld_qty"), mesMoMtrlLdUpdate.getNumeric("remain_qty")));
                    updateMesMoMtrlLdList.add(mesMoMtrlLdUpdate);

                    //如果是领完，则将bs_lpn_stock和bs_mn_lpn领空
                    if (mesMoMtrlLdUpdate.existsAndNotEmpty("ld_stat") && mesMoMtrlLdUpdate.getInt("ld_stat") == 2) {
                        DataRow bsLpnStockUpdate = DataRowImpl.create();
                        DataRow bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", mesMoMtrlLdDataRow, 1l);
                        bsLpnStockUpdate.setObject("old_lpn_id", bsLpnStockDataRow.getObject("lpn_id"));
                        bsLpnStockUpdate.setObject("old_is_useup", bsLpnStockDataRow.getObject("is_useup"));
                        bsLpnStockUpdate.setString("is_useup", "y");
                        updateBsLpnStockList.add(bsLpnStockUpdate);

                        DataRow bsMnLpnUpdate = DataRowImpl.create();
                        String sql = "select mn_inc, lpn_mp_stat, is_bind, remain_qty, ud_by\n" +
                                " from bs_mn_lpn where org_code =:org_code and mn_inc =:mn_inc";
                        // The bs_mn_lpn row is looked up by the load's own org_code and mn_inc.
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

                        //将出库标识改为可转出
                        if (bsLpnStockDataRow.getInt("msd_stat") == 1) {
                            DataRow wmsDataRow = DataRowImpl.create();
                            wmsDataRow.setString("org_code", bsLpnStockDataRow.getString("org_code"));
                            wmsDataRow.setString("lpn_id", bsLpnStockDataRow.getString("lpn_id"));
                            updateMsdList.add(wmsDataRow);
                        }

                        //记录日志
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

                    //生成批次追溯数据
                    // 遍历所有使用批次，生成追溯数据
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

    /**
     * 根据制令单获取物料投点信息
     *
     * @param moInfo
     * @return
     */
    private List<DataRowImpl> getMoMtrllocsByMo(DataRow moInfo) {
        // before_date and after_date are written onto moInfo itself, so the caller's row is
        // changed. The window runs from the order's created_date to one day after the current
        // server time.
        moInfo.setDate("before_date", moInfo.getDate("created_date"));
        moInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql = "select mtrlloc_id, org_code, mo_code, wp_code, pl_code, dev_code, sub_code, pos_code, mtrl_code," +
                " is_main, main_code, dosage, point_str, sku_code, pos_type, fed_desc, top_dosage, bot_dosage, fbl_cmp, nctl_ld," +
                " verb_code, pole_value, track_num, is_mixed, locgrp_flag, prod_dosage from bs_mo_mtrlloc" +
                " where org_code =:org_code and mo_code =:mo_code" +
                " and created_date between :before_date and :after_date";
        DataTable dataTable = masterDaoHelper.select(sql, moInfo);
        return dataTable.getRows();
    }

    /**
     * 按工序筛选物料投点信息
     *
     * @param wpCode
     * @param bsMoMtrllocList
     * @return
     */
    private List<DataRowImpl> getMoMtrllocsByWp(String wpCode, List<DataRowImpl> bsMoMtrllocList) {
        // A null or empty list is returned as it is, so a null input stays null. The caller above
        // treats both cases as "no points".
        if (bsMoMtrllocList == null || bsMoMtrllocList.size() < 1) {
            return bsMoMtrllocList;
        }

        // Rows are kept only when their wp_code is equal to wpCode.
        return bsMoMtrllocList.stream()
                .filter(b -> b.getString("wp_code").equals(wpCode))
                .collect(Collectors.toList());
    }

    /**
     * 检查转批数据
     *
     * @param mesWpContext
     */
    private void checkTransLbs(DataRow mesWpContext) {
        //获取模板工艺工序信息
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        //判断是否有转批
        if (!wpInfo.getString("is_tf_lb").equals("y") || mesWpContext.getInt("wp_rs") != 1) {
            // The check only runs on transfer-batch steps where wp_rs is 1. Otherwise nothing is
            // checked or changed.
            return;
        }

        // new_lbs must be present before the new batches are read.
        checkHelper.checkParams(mesWpContext, new String[] { "new_lbs" }, 3L);

        //取出当前批次数量
        BigDecimal curLbQtys = BigDecimal.ZERO;
        DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow curLb : curLbDataTable.getRows()) {
            // Each current batch contributes lb_qty plus lb_grp_capacity to the quantity that is
            // available for transfer.
            curLbQtys = NumberUtils.add(curLbQtys, curLb.getNumeric("lb_qty")).add(curLb.getNumeric("lb_grp_capacity"));
        }

        //新工序所需数量总和
        BigDecimal totalTransQtys = BigDecimal.ZERO;
        DataTable newLbDataTable = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
        for (DataRow newLb : newLbDataTable.getRows()) {
            //判断批次类型是否符合
            if (!newLb.getString("lbtype_code").equals(wpInfo.getString("new_lbtype_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0846",
                        new Object[]{ newLb.getString("lb_code")}));
            }
            //判断工件规划条码是否存在或工件规划是否符合
            if (newLb.existsAndNotEmpty("mo_tpwp_id")
                    && !newLb.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0847",
                        new Object[]{newLb.getString("lb_code")}));
            }
            //判断批次数是否超过批次上限
            BigDecimal newLbQty = newLb.getNumeric("lb_qty");
            // A new batch must still be below its init_lb_qty. A batch that is already full cannot
            // receive anything.
            if (NumberUtils.greaterEqual(newLbQty, newLb.getNumeric("init_lb_qty"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0848",
                        new Object[]{newLb.getString("lb_code")}));
            }
            //计算出需要领用的数量
            BigDecimal transQty = NumberUtils.subtract(newLb.getNumeric("init_lb_qty"), newLbQty);
            totalTransQtys = NumberUtils.add(totalTransQtys, transQty);
            //判断扩批批次情况
            if (NumberUtils.greater(totalTransQtys, curLbQtys) && mesWpContext.existsAndNotEmpty("wp_type")
                    && 4 == mesWpContext.getInt("wp_type")) {
                //计算出超出的部分
                BigDecimal overQty = NumberUtils.subtract(totalTransQtys, curLbQtys);
                transQty = NumberUtils.subtract(transQty, overQty);
                totalTransQtys = NumberUtils.subtract(totalTransQtys, overQty);
            }
            // The batch is topped up, and trans_qty stores its quantity from before the transfer.
            // New batches are changed in place even if a later check throws.
            newLb.setNumeric("lb_qty", NumberUtils.add(newLbQty, transQty));
            newLb.setNumeric("trans_qty", newLbQty);
        }
        //判断转批新工序总数是否大于当前工序总数
        if (NumberUtils.greater(totalTransQtys, curLbQtys)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0857", new Object[]{ }));
        }
        //判断转批新工序总数是否小于当前工序总数
        if (NumberUtils.less(totalTransQtys, curLbQtys)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0858", new Object[]{ }));
        }
    }
}
