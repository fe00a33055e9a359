package com.renvevex.ims.mes.model;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 条码投入表。
 */
@DataModel("mes/mesMoSin")
public class MesMoSinModel extends MasterDataModel implements SubmitOperation {

    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 更新载具容器
     */
    private void updateBsLpnReg(String orgCode, DataTable mesMoSinLbDataTable) {
        // Candidate codes are the distinct ext_lb_code values followed by the distinct pallet_code
        // values. When no scanned row names either, nothing is queried.
        List<String> extLbCodes = (List) mesMoSinLbDataTable.stream().filter(e -> e.existsAndNotEmpty("ext_lb_code")).map(e -> e.getString("ext_lb_code")).distinct().collect(Collectors.toList());
        if (mesMoSinLbDataTable.isNotEmpty()) {
            extLbCodes.addAll((Collection) mesMoSinLbDataTable.stream().filter(e -> e.existsAndNotEmpty("pallet_code")).map(e -> e.getString("pallet_code")).distinct().collect(Collectors.toList()));
        }
        if (extLbCodes.isEmpty()) {
            return;
        }
        List<DataRow> updateList = new ArrayList<>(extLbCodes.size());

        // Codes are queried in groups of at most 200 to keep each IN list bounded.
        List<List<String>> grpList = BsUtils.splitList(extLbCodes, 200);

        String sql = "select org_code, lpn, is_lpn_used, used_by from bs_lpn_reg\n" +
                " where org_code =:org_code and is_lpn_used =:is_lpn_used and lpn in (:lpn)";
        List<DataRowImpl> bsLpnRegList = new ArrayList<>(extLbCodes.size());
        DataRow in = DataRowImpl.create();
        in.setString("org_code", orgCode);
        // Only registrations still marked unused are fetched, so a code that is unregistered or
        // already used is skipped without error.
        in.setString("is_lpn_used", "n");
        for (List<String> lpnList : grpList) {
            in.setObject("lpn", lpnList);
            DataTable dataTable = masterDaoHelper.select(sql, in);
            bsLpnRegList.addAll(dataTable.getRows());
        }

        for (String extLbCode : extLbCodes) {
            List<DataRowImpl> temp = bsLpnRegList.stream().filter(bsLpnReg -> bsLpnReg.getString("lpn").equals(extLbCode)).collect(Collectors.toList());
            if (temp.size() == 0) {
                continue;
            }
            DataRowImpl bsLpnRegDataRow = temp.get(0);

            // Each update carries the row as read under old_ names next to the new values. used_by
            // becomes the current user and used_date the server time.
            DataRow update = DataRowImpl.create();
            update.setObject("old_org_code", bsLpnRegDataRow.getObject("org_code"));
            update.setObject("old_lpn", bsLpnRegDataRow.getObject("lpn"));
            update.setObject("old_is_lpn_used", bsLpnRegDataRow.getObject("is_lpn_used"));
            update.setObject("old_used_by", bsLpnRegDataRow.getObject("used_by"));

            update.setString("is_lpn_used", "y");
            update.setString("used_by", requestHelper.getUser().getUserCode());
            update.setDate("used_date", masterDaoHelper.getServerDateTime());
            updateList.add(update);
        }

        if (updateList.size() > 0) {
            masterDaoHelper.updateTable("bs_lpn_reg", updateList);
        }
    }

    /**
     * 更新生产母批
     */
    private void updateMesMoLb(DataRow bsMoDataRow, DataTable mesMoSinLbDataTable) {
        // 同moCode的扫入物料为一组
        Map<String, List<DataRowImpl>> moMesSinLbGrp = (Map) mesMoSinLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
        List<BsLogDto> bsLogDataRowList = new ArrayList<>();
        List<DataRow> updateDataRowList = new ArrayList<>();
        // Each mo_code group is read and matched on its own, because mes_mo_lb is queried per
        // order.
        for (Map.Entry<String, List<DataRowImpl>> entry : moMesSinLbGrp.entrySet()) {
            String moCode = entry.getKey();
            List<DataRowImpl> valueList = entry.getValue();

            List<String> extLbCodeList = valueList.stream().filter(e -> e.existsAndNotEmpty("ext_lb_code")).map(e -> e.getString("ext_lb_code")).distinct().collect(Collectors.toList());

            // Outer label codes and scanned label codes are looked up in one set of batched
            // queries, and rows are matched by lb_code afterwards.
            List<String> allLbCodeList = new ArrayList<>(extLbCodeList.size() + valueList.size());
            allLbCodeList.addAll(extLbCodeList);
            allLbCodeList.addAll(valueList.stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList()));

            String sql = "select org_code, mo_code, lb_code, lb_qty, pallet_code from mes_mo_lb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code)";
            List<List<String>> grpList = BsUtils.splitList(allLbCodeList, 200);
            String orgCode = bsMoDataRow.getString("org_code");
            String prodCode = bsMoDataRow.getString("prod_code");
            DataRow in = DataRowImpl.create();
            in.setString("org_code", orgCode);
            in.setString("mo_code", moCode);

            List<DataRowImpl> mesMoLbList = new ArrayList<>(allLbCodeList.size());
            for (List<String> lbCodeList : grpList) {
                in.setObject("lb_code", lbCodeList);
                DataTable dataTable = masterDaoHelper.select(sql, in);
                mesMoLbList.addAll(dataTable.getRows());
            }

            // First pass, for outer labels. The target pallet comes from the first scanned row
            // naming this outer label, and an empty value means the pallet is cleared.
            for (String extLbCode : extLbCodeList) {
                List<DataRowImpl> temp = mesMoLbList.stream().filter(mesMoLb -> mesMoLb.getString("lb_code").equals(extLbCode)).collect(Collectors.toList());
                if (temp.size() == 0) {
                    continue;
                }

                DataRow mesMoLbDataRow = temp.get(0);
                if (null != mesMoLbDataRow) {
                    String palletCode = "";
                    String oldPalletCode = "";
                    String extLpn = "";
                    List<DataRow> mesMoSinLbList = (List) mesMoSinLbDataTable.stream().filter(e -> e.existsAndNotEmpty("ext_lb_code") && extLbCode.equals(e.getString("ext_lb_code"))).collect(Collectors.toList());
                    if (mesMoSinLbList.size() > 0) {
                        DataRow dataRow = mesMoSinLbList.get(0);
                        if (dataRow.existsAndNotEmpty("pallet_code")) {
                            palletCode = dataRow.getString("pallet_code");
                        }
                    }
                    boolean addLog = false;
                    String evtCode = null;
                    // A stored pallet_code that is null or empty always counts as a change when a
                    // new pallet is given.
                    boolean havePallet = !palletCode.equals(mesMoLbDataRow.getString("pallet_code")) || mesMoLbDataRow.existsAndIsEmpty("pallet_code");
                    if (StringUtils.isNotBlank(palletCode) && havePallet) {
                        extLpn = palletCode;
                        oldPalletCode = mesMoLbDataRow.getString("pallet_code");
                        addUpdateRecord(mesMoLbDataRow, palletCode, updateDataRowList);
                        addLog = true;
                        evtCode = "EVT_MES00036";
                    } else if (StringUtils.isBlank(palletCode) && mesMoLbDataRow.existsAndNotEmpty("pallet_code")) {
                        oldPalletCode = mesMoLbDataRow.getString("pallet_code");
                        extLpn = oldPalletCode;
                        // On clearing, this pass logs the old pallet as both the old and the new
                        // pallet_code.
                        palletCode = oldPalletCode;
                        addUpdateRecord(mesMoLbDataRow, null, updateDataRowList);
                        addLog = true;
                        evtCode = "EVT_MES00037";
                    }
                    if (addLog) {
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody().setString("org_code", orgCode);
                        // Each log entry draws its own bslog_inc value from the sequence.
                        bsLogDto.getBody().setLong("bslog_inc", masterDaoHelper.getSequenceValue("bslog_inc"));
                        bsLogDto.getBody().setString("evt_code", evtCode);
                        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
                        bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
                        bsLogDto.getBody().setString("mo_code", moCode);
                        bsLogDto.getBody().setString("mtrl_code", prodCode);
                        bsLogDto.getBody().setString("lpn", mesMoLbDataRow.getString("lb_code"));
                        // Quantity before and after are the same because only the pallet changes.
                        bsLogDto.getBody().setNumeric("lpn_qty", mesMoLbDataRow.getNumeric("lb_qty"));
                        bsLogDto.getBody().setNumeric("lpn_qty_bf", mesMoLbDataRow.getNumeric("lb_qty"));
                        bsLogDto.getBody().setString("ext_lpn", extLpn);

                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setObject("old_pallet_code", oldPalletCode);
                        dataRow.setString("pallet_code", palletCode);
                        bsLogDto.getOther().setObject("mes_mo_sin_lb", dataRow);

                        bsLogDataRowList.add(bsLogDto);
                    }
                }
            }

            // Second pass, for scanned labels without an outer label. The mes_mo_lb rows
            // transferred into them (is_tf_lb 'y', new_lb_code equal to the scanned lb_code) move
            // with them.
            List<DataRowImpl> allInnerLbList = new ArrayList<>();
            List<DataRowImpl> list = valueList.stream().filter(mesMoSinLb -> mesMoSinLb.existsAndIsEmpty("ext_lb_code")).collect(Collectors.toList());
            if (list.size() > 0) {
                List<String> newLbCodeList = list.stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList());

                sql = "select org_code, mo_code, lb_code, lb_qty, new_lb_code, pallet_code\n" +
                        " from mes_mo_lb\n" +
                        " where org_code =:org_code and mo_code =:mo_code and new_lb_code in (:new_lb_code) and is_tf_lb = 'y'";

                grpList = BsUtils.splitList(newLbCodeList, 200);
                for (List<String> newLbCodes : grpList) {
                    in.setObject("new_lb_code", newLbCodes);
                    DataTable dataTable = masterDaoHelper.select(sql, in);
                    allInnerLbList.addAll(dataTable.getRows());
                }
            }

            // This pass covers every scanned row of the group, including rows that have an outer
            // label; those get no inner labels.
            for (DataRow mesMoSinLb : valueList) {
                List<DataRowImpl> temp = mesMoLbList.stream().filter(mesMoLb -> mesMoLb.getString("lb_code").equals(mesMoSinLb.getString("lb_code"))).collect(Collectors.toList());
                if (temp.size() == 0) {
                    continue;
                }

                DataRow mesMoLbDataRow = temp.get(0);
                if (null != mesMoLbDataRow) {
                    List<DataRowImpl> innerLbList = new ArrayList<>();
                    if (mesMoSinLb.existsAndIsEmpty("ext_lb_code")) {
                        innerLbList = allInnerLbList.stream().filter(mesMoLb -> mesMoLb.getString("new_lb_code").equals(mesMoSinLb.getString("lb_code"))).collect(Collectors.toList());
                    }
                    String palletCode = "";
                    String oldPalletCode = "";
                    String extLpn = "";
                    boolean addLog = false;
                    String evtCode = null;

                    // Setting a pallet logs EVT_MES00036 and clearing logs EVT_MES00037. In both
                    // cases the label and its inner labels are written the same way.
                    boolean havePallet = !mesMoSinLb.getString("pallet_code").equals(mesMoLbDataRow.getString("pallet_code")) || mesMoLbDataRow.existsAndIsEmpty("pallet_code");
                    if (mesMoSinLb.existsAndNotEmpty("pallet_code") && havePallet) {
                        palletCode = mesMoSinLb.getString("pallet_code");
                        extLpn = palletCode;
                        oldPalletCode = mesMoLbDataRow.getString("pallet_code");
                        addUpdateRecord(mesMoLbDataRow, palletCode, updateDataRowList);
                        for (DataRowImpl innerLb : innerLbList) {
                            addUpdateRecord(innerLb, palletCode, updateDataRowList);
                        }
                        addLog = true;
                        evtCode = "EVT_MES00036";
                    } else if (mesMoSinLb.existsAndIsEmpty("pallet_code") && mesMoLbDataRow.existsAndNotEmpty("pallet_code")) {
                        oldPalletCode = mesMoLbDataRow.getString("pallet_code");
                        extLpn = oldPalletCode;
                        addUpdateRecord(mesMoLbDataRow, null, updateDataRowList);
                        for (DataRowImpl innerLb : innerLbList) {
                            addUpdateRecord(innerLb, null, updateDataRowList);
                        }
                        addLog = true;
                        evtCode = "EVT_MES00037";
                    }

                    if (addLog) {
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody().setString("org_code", orgCode);
                        bsLogDto.getBody().setLong("bslog_inc", masterDaoHelper.getSequenceValue("bslog_inc"));
                        bsLogDto.getBody().setString("evt_code", evtCode);
                        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
                        bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
                        bsLogDto.getBody().setString("mo_code", mesMoLbDataRow.getString("mo_code"));
                        bsLogDto.getBody().setString("mtrl_code", prodCode);
                        bsLogDto.getBody().setString("lpn", mesMoLbDataRow.getString("lb_code"));
                        bsLogDto.getBody().setNumeric("lpn_qty", mesMoLbDataRow.getNumeric("lb_qty"));
                        bsLogDto.getBody().setNumeric("lpn_qty_bf", mesMoLbDataRow.getNumeric("lb_qty"));
                        bsLogDto.getBody().setString("ext_lpn", extLpn);

                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setObject("old_pallet_code", oldPalletCode);
                        dataRow.setString("pallet_code", palletCode);
                        bsLogDto.getOther().setObject("mes_mo_sin_lb", dataRow);

                        bsLogDataRowList.add(bsLogDto);
                    }
                }
            }
        }

        // All updates across groups are written in one call, before any log is inserted.
        if (updateDataRowList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", updateDataRowList);
        }
        if (bsLogDataRowList.size() > 0) {
            bsService.insertBsLog(bsLogDataRowList);
        }
    }

    /**
     * Builds one mes_mo_lb update keyed by the row's org, mo and label codes as read, along with
     * the pallet as read. A null palletCode clears the pallet.
     */
    private void addUpdateRecord(DataRow mesMoLbDataRow, String palletCode, List<DataRow> updateDataRowList) {
        DataRow update = DataRowImpl.create();
        update.setObject("old_org_code", mesMoLbDataRow.getString("org_code"));
        update.setObject("old_mo_code", mesMoLbDataRow.getString("mo_code"));
        update.setObject("old_lb_code", mesMoLbDataRow.getString("lb_code"));
        update.setObject("old_pallet_code", mesMoLbDataRow.getObject("pallet_code"));
        update.setString("pallet_code", palletCode);
        updateDataRowList.add(update);
    }


    /**
     * Template lookup order is the label type's label_temp_code, then the phase parameter
     * mesp0082, otherwise null. dataRow must carry org_code, mo_code, lb_code and phase_code.
     */
    private String getLabelTempCode(DataRow dataRow) {
        String sql = "select bs_lbtype.label_temp_code from mes_mo_lb\n" +
                " left join bs_lbtype on mes_mo_lb.org_code = bs_lbtype.org_code and mes_mo_lb.lbtype_code = bs_lbtype.lbtype_code\n" +
                " where mes_mo_lb.org_code =:org_code and mes_mo_lb.mo_code =:mo_code and mes_mo_lb.lb_code =:lb_code";
        DataRow bsLbtypeDataRow = masterDaoHelper.selectOne(sql, dataRow);
        if (null != bsLbtypeDataRow && bsLbtypeDataRow.existsAndNotEmpty("label_temp_code")) {
            return bsLbtypeDataRow.getString("label_temp_code");
        }

        String mesp0082 = bsPhasePrmService.getString(dataRow.getString("org_code"), dataRow.getString("phase_code"), "mesp0082", false);
        if (StringUtils.isNotBlank(mesp0082)) {
            return mesp0082;
        }
        return null;
    }

    /**
     * 检测条码投入模式
     */
    private void checkMoSinMode(DataRow mesMoSinDataRow, DataRow bsMoDataRow) {

        String orgCode = mesMoSinDataRow.getString("org_code");
        String moCode = mesMoSinDataRow.getString("mo_code");
        String wplanCode = bsMoDataRow.getString("wplan_code");
        String phaseCode = bsMoDataRow.getString("phase_code");

        // mesp0078 is tested digit by digit, so one value can turn on several checks. For example,
        // "13" runs the shortage check and the theoretical-total check but not the p_qty check. A
        // blank value skips every check.
        String mesp0078 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0078", false);
        // 获取模式
        if (StringUtils.isBlank(mesp0078)) {
            return;
        }
        int bomSide = bsMoDataRow.getInt("bom_side");

        // 根据库存量+条码投入总量
        BigDecimal storeQty = getStoreQty(bsMoDataRow);
        BigDecimal lpnQty = mesMoSinDataRow.getNumeric("sin_lb_qty");
        // This is the quantity already stored plus this scan's sin_lb_qty, and all three modes
        // compare against this total.
        BigDecimal totleQty = NumberUtils.add(storeQty, lpnQty);

        BigDecimal pQty = bsMoDataRow.getNumeric("p_qty");

        // 不足时需要控件投入（投入物料数量只能尝试能否满足单侧BOM，当单侧不存在该物料时，才判断是否与wplan_code关联）
        if (mesp0078.contains("1")) {
            // 查出发料不足的物料并返回报错(因为组存在可投入数量大于0 单存在可投入数量小于n的情况所以判断1次不行,需要2次)
            DataRow errMap = null;
            // MESP0084为0时使用nn_qty计算，否则使用tn_qty计算
            int mesp0084 = bsPhasePrmService.getInt(orgCode, bsMoDataRow.getString("phase_code"), "mesp0084", false);

            //1、卡控加限制，只计算单侧件；
            DataTable unMtrls = this.queryUnMtrls(orgCode, moCode, bomSide, totleQty, pQty, mesp0084);

            // Only the first short material is reported. The wplan-wide check runs only for a
            // nonzero bom_side, and only when the single-side check found nothing.
            if (!unMtrls.isEmpty()) {
                errMap = unMtrls.get(0);
            } else if (bomSide != 0) {
                //2.非0侧不满足，再使用站位汇总，即A+C面物料一起算。
                unMtrls = this.queryUnMtrls(orgCode, moCode, wplanCode, totleQty, pQty, mesp0084);
                if (unMtrls != null && unMtrls.size() > 0) {
                    errMap = unMtrls.get(0);
                }
            }

            if (errMap != null) {
                String mtrlCode = errMap.getString("mtrl_code");
                BigDecimal mnQty = errMap.getNumeric("mn_qty");
                BigDecimal mpQty = errMap.getNumeric("mp_qty");
                try {
                    // Truncates the required quantity to the QTY column precision, never rounding
                    // up, before it goes into the message.
                    mnQty = mnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                } catch (Exception e) {
                    mnQty = mnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                }
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0129", new Object[]{mtrlCode, mpQty, totleQty, mnQty}));
            }
        }

        // 超过时需要报错
        if (mesp0078.contains("2")) {
            // For example, with p_qty 1000, stored 900 and a scan of 150, the total of 1050
            // exceeds 1000, and the message reports 100 as still allowed.
            if (NumberUtils.greater(totleQty, pQty)) {
                // 计算剩余可扫入数量
                BigDecimal canSinQty = NumberUtils.subtract(pQty, storeQty);
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0130", new Object[]{moCode, lpnQty, canSinQty}));
            }
        }

        // 超过物料理论总数时报错
        if (mesp0078.contains("3")) {
            // Mode 3 compares against the theoretical total from queryTotalTqty instead of p_qty.
            BigDecimal totalTqty = this.queryTotalTqty(bsMoDataRow);
            if (NumberUtils.greater(totleQty, totalTqty)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0131", new Object[]{moCode, storeQty, lpnQty, totalTqty}));
            }
        }
    }

    /**
     * 查出发料不足的物料
     *
     * @param mesp0084 为0时使用nn_qty计算，否则使用tn_qty计算
     */
    private DataTable queryUnMtrls(String orgCode, String moCode, int bomSide, BigDecimal totleQty, BigDecimal pQty, int mesp0084) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setDate("mn_out_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
        dataRow.setNumeric("totle_qty", totleQty);
        dataRow.setNumeric("p_qty", pQty);
        // Required quantity scales the BOM total to the quantity being put in. For example, with
        // sum(nn_qty) 2000, p_qty 1000 and totle_qty 500, mn_qty is 1000. Issued quantity counts
        // only this order's labels issued in the last six months, minus bk_qty. bom_side 0 checks
        // mtrl_spcl 1, 4 and 5, and any other side checks only 1. Only rows whose required
        // quantity exceeds issued quantity come back, so an empty table means nothing is short.
        String sql = "select a.mtrl_code,a.mn_qty,a.tn_qty,case when b.mp_qty is null then 0 else b.mp_qty end mp_qty from (\n" +
                " select a.main_code,b.mtrl_code,sum(a.tn_qty) as tn_qty," + (mesp0084 == 0 ? "sum(a.nn_qty) * :totle_qty / :p_qty as mn_qty" : "sum(a.tn_qty) * :totle_qty / :p_qty as mn_qty") + " from bs_mn_mtrl a\n" +
                " left join bs_mtrl b on a.org_code = b.org_code and a.main_code = b.mtrl_code where a.org_code =:org_code and a.mn_code =:mo_code and a.tn_qty > 0" + (bomSide == 0 ? " and b.mtrl_spcl in(1,4,5)" : " and b.mtrl_spcl in(1)") + " group by a.main_code, b.mtrl_code) a\n" +
                " left join ( select sum(lpn_init_qty - case when bk_qty is null then 0 else bk_qty end ) mp_qty, main_code from bs_mn_lpn where org_code =:org_code and mn_code =:mo_code and mn_out_date >=:mn_out_date group by main_code ) b\n" +
                " on a.main_code = b.main_code where a.mn_qty > case when b.mp_qty is null then 0 else b.mp_qty end";
        return masterDaoHelper.select(sql, dataRow);
    }

    /**
     * 查出发料不足的物料
     *
     * @param mesp0084  为0时使用nn_qty计算，否则使用tn_qty计算
     */
    private DataTable queryUnMtrls(String orgCode, String moCode, String wplanCode, BigDecimal totleQty, BigDecimal pQty, int mesp0084) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("wplan_code", wplanCode);
        dataRow.setDate("mn_out_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
        dataRow.setNumeric("totle_qty", totleQty);
        dataRow.setNumeric("p_qty", pQty);
        // Pools issued quantity from other orders, not this one. It counts labels of any other MO
        // issued in the last six months, net of bk_qty and overbk_qty, and narrows them to the
        // same wplan_code only when wplan_code is not blank. Only mtrl_spcl 4 and 5 are checked
        // here.
        String sql = "select a.mtrl_code,a.mn_qty,a.tn_qty,case when b.mp_qty is null then 0 else b.mp_qty end mp_qty from (\n" +
                " select a.main_code, b.mtrl_code, sum(a.tn_qty) as tn_qty," + (mesp0084 == 0 ? "sum(a.nn_qty) * :totle_qty / :p_qty as mn_qty" : "sum(a.tn_qty) * :totle_qty / :p_qty as mn_qty") + " from bs_mn_mtrl a\n" +
                " left join bs_mtrl b on a.org_code = b.org_code and a.main_code = b.mtrl_code where a.org_code =:org_code and a.mn_code =:mo_code and a.tn_qty > 0 and b.mtrl_spcl in (4,5) group by a.main_code, b.mtrl_code) a\n" +
                " left join ( select sum(a.lpn_init_qty - case when a.bk_qty is null then 0 else a.bk_qty end ) - sum(case when a.overbk_qty is null then 0 else a.overbk_qty end) mp_qty, main_code from bs_mn_lpn a " +
                " inner join bs_mo b on a.org_code = b.org_code and a.mn_code = b.mo_code where a.mn_code !=:mo_code and a.mn_out_date >=:mn_out_date" + (StringUtils.isNotBlank(wplanCode) ? " and b.wplan_code =:wplan_code" : "") + " group by main_code ) b\n" +
                " on a.main_code = b.main_code where a.mn_qty > case when b.mp_qty is null then 0 else b.mp_qty end";
        return masterDaoHelper.select(sql, dataRow);
    }


}
