/*
 * Builds the low-stock warning analysis for one material (amtrl_code) on one order (mo_code),
 * using lookup rows that the caller prepares in lowParams. getLowWarnData visits every location
 * that shares a main_code with that material and picks a message path from quantities and times
 * derived per location. Shortage paths call addAnalysiData, which turns the location's supply
 * locations into result rows. Every recorded row then passes through traySetAdd, which folds txt
 * into msg and uses one shared set so each tray (main_code plus dev_code) is written once.
 * Hand-alarm rows are added after that, and the returned table keeps only rows of the analysed
 * material, one per location key, optionally led by a row that carries only msg.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides the getLowWarnData and getDsHandData hooks of BaseWmsStoreLowWarnForSmtService; the
 * public entry point is inherited unchanged.
 */
public class WmsStoreLowWarnAnalysisForSmtService extends BaseWmsStoreLowWarnForSmtService {
    private static final Logger logger = LoggerFactory.getLogger(WmsStoreLowWarnAnalysisForSmtService.class);

    /**
     * Value -1 lies outside the alower_tag values 0, 1 and 2 that this class assigns.
     */
    protected static final int LOWER_TAG_NONE = -1;

    /**
     * Delegates to the parent without change; this subclass differs only through the overridden
     * hooks below.
     */
    @Override
    public DataRow wmsStoreLowerForSmt(DataRow inParams) {
        return super.wmsStoreLowerForSmt(inParams);
    }

    /**
     * Each tmp_ and tb_ entry in lowParams is a lookup row keyed by order or by joined key
     * columns, and the code dereferences them without null checks. If tb_all_mo_row has no entry
     * for mo_code, drMo is null and the next line throws NullPointerException. The returned table
     * is built at the end, and supply rows that are written into it during analysis are discarded
     * there.
     */
    @Override
    protected DataTable getLowWarnData(DataRow lowParams) {
        String moCode = lowParams.getString("mo_code");
        DataRow tbAllMoRow = lowParams.getObject("tb_all_mo_row", DataRow.class);
        DataRow mergeLowerRows = lowParams.getObject("tmp_merge_lower_row", DataRow.class);
        DataRow bitPcbMoRow = lowParams.getObject("tmp_for_bit_pcb", DataRow.class);
        DataRow bitSkuMoRow = lowParams.getObject("bit_sku", DataRow.class);
        DataRow allTnRow = lowParams.getObject("tmp_all_tn_row", DataRow.class);
        DataRow overMtrlRow = lowParams.getObject("tmp_over_mtrl_row", DataRow.class);
        DataRow allBlRow = lowParams.getObject("tmp_all_bl_row", DataRow.class);
        DataRow allLdRow = lowParams.getObject("tmp_all_ld_row", DataRow.class);
        DataRow alarmLogRow = lowParams.getObject("tmp_alarm_log_row", DataRow.class);
        DataRow gyRow = lowParams.getObject("tmp_gy_row", DataRow.class);
        DataRow tmpLocForMo = lowParams.getObject("tmp_loc_for_mo", DataRow.class);
        // All location rows of this order; every later per-location lookup works from this list.
        List<DataRowImpl> tmpLoc = getListRowsForRow(tmpLocForMo, lowParams.getString("mo_code"));
        //pcb工单标识
        String bitPcbMoFlag = bitPcbMoRow.existsAndNotEmpty(moCode) ? "y" : "n";
        //分析的物料
        String mtrlCode = lowParams.getString("amtrl_code");
        // Order-level settings (warning minutes, scheme, loss flag, cycle values) all come from
        // this row.
        DataRow drMo = tbAllMoRow.getObject(moCode, DataRow.class);
        // mo_grp decides whether the merged-warning shortcut applies and how flg is set in the
        // satisfied branch.
        boolean moGrpIsEmpty = drMo.notExistsOrIsEmpty("mo_grp");
        String moGrp = drMo.getString("mo_grp");
        //最终的返回
        DataTable analysiDataTable = new DataTable();
        //分析数据源
        List<DataRowImpl> tmpSubAllLoc = tmpLoc.stream()
                .filter(a -> mtrlCode.equals(a.getString("mtrl_code")))
                .collect(Collectors.toList());
        //验证数据源并保存结果
        DataRowImpl analysisRow = new DataRowImpl();
        // When the material sits on no location, analysisRow gets a msg, and it is later placed as
        // the first row of the result.
        if (CollectionUtils.isEmpty(tmpSubAllLoc)) {
            analysisRow.setString("msg", messageHelper.getAsFormat("wms.msg.1723", mtrlCode, mtrlCode));
        }
        //取所有相同的主板
        Set<String> mainSet = tmpSubAllLoc.stream().map(a -> a.getString("main_code")).collect(Collectors.toSet());
        List<DataRowImpl> tmpMtrlLoc = tmpLoc.stream()
                .filter(a -> mainSet.contains(a.getString("main_code")))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(tmpSubAllLoc) && CollectionUtils.isEmpty(tmpMtrlLoc)) {
            analysisRow.setString("msg", messageHelper.getAsFormat("wms.msg.1723", mtrlCode, tmpSubAllLoc.get(0).getString("main_code")));
        }
        //转换为DataRow
        DataTable tmpLocGroup = new DataTable();
        // The grouped copies index the same rows two ways: by the M_M_D_CODE_ARR columns for tray
        // locations and by the M_M_D_S_P_CODE_ARR columns for the others.
        tmpLocGroup.addRows(tmpLoc);
        DataRow tmpLocForMmd = BsUtils.dataTableConvertDataRow(tmpLocGroup, M_M_D_CODE_ARR);
        DataRow tmpLocForMmdsp = BsUtils.dataTableConvertDataRow(tmpLocGroup, M_M_D_S_P_CODE_ARR);
        //已处理的托盘标识(主板+设备)
        Set<String> traySet = new HashSet<>();
        //======================行转列===========================
        //预警时间(分钟)
        BigDecimal wmsp0015 = drMo.getNumeric("wmsp0015");
        //报警方案
        int wmsp0016 = drMo.getInt("wmsp0016");
        //报警是否包含损耗
        int wmsp0017 = drMo.getInt("wmsp0017");
        //缺料方案分钟数
        BigDecimal wmsp0018 = drMo.getNumeric("wmsp0018");
        //拼板数
        BigDecimal ajoinedBoard = getNumericDefaultOne(drMo, "joined_board");
        // Together with dosage and joined_board this gives the per-cycle consumption used for
        // posBlTime.
        BigDecimal jtimes = drMo.getNumeric("jtimes");
        //====================================================
        //是否能包含损耗
        boolean lowWarnInCludeLoss = 1 == wmsp0017;
        //所有数据
        List<DataRowImpl> analyList = new ArrayList<>();
        //bs_mo_tf 工单转换需求分析只需要查询一次
        DataRow bsMoTfRow = getAnalysisForBsMoTf(lowParams);
        // Each return inside this lambda ends only the current location; the loop continues with
        // the next one.
        tmpMtrlLoc.forEach(drMtrl -> {
            //开始处理单笔数据
            DataRowImpl dissWarnRow = BsUtils.deepCopyColumnValueRow(drMtrl, "mtrl_code,main_code,mtrl_spcl,dev_code,pos_code,sub_code,pos_type,mtrl_lev".split(","));
            dissWarnRow.setString("write_flg", "y");
            dissWarnRow.setString("ok_flg", "n");
            dissWarnRow.setNull("txt");
            dissWarnRow.setNull("msg");
            // Lets traySetAdd reach the shared traySet through the row itself.
            dissWarnRow.setObject("tray_set", traySet);
            dissWarnRow.setObject("alower_tag", 1);
            //主站位标识
            String moMainCodeKeys = BsUtils.getKey(drMtrl, MO_MAIN_CODE_ARR);
            //是否是托盘物料
            boolean isTray = 2 == drMtrl.getInt("pos_type");
            String trayKeys = BsUtils.getKey(drMtrl, "main_code,dev_code".split(","));
            //mo_grp 不为空时,按合并预警数据判断
            DataRow drMerge = getFirstRowForRow(mergeLowerRows, moMainCodeKeys);
            // For grouped orders, a merge row whose getDiffQty result is zero or more records the
            // location with wms.msg.1724 and skips all further analysis of it. A negative
            // difference falls through to the normal checks.
            if (!moGrpIsEmpty && !drMerge.isEmpty()) {
                BigDecimal mpQty = drMerge.getNumeric("mp_qty");
                BigDecimal lossQty = drMerge.getNumeric("loss_qty");
                BigDecimal tnQtys = drMerge.getNumeric("tn_qty_s");
                BigDecimal diffQty = getDiffQty(mpQty, lossQty, tnQtys);
                if (NumberUtils.greaterEqual(diffQty, BigDecimal.ZERO)) {
                    dissWarnRow.setInt("alower_tag", 1);
                    String dissTxt = messageHelper.getAsFormat("wms.msg.1724", moGrp, diffQty);
                    dissWarnRow.setString("txt", dissTxt);
                    //tray_set add and mo add
                    traySetAdd(dissWarnRow);
                    analyList.add(dissWarnRow);
                    return;
                }
            }
            //tray_set is exists
            if (isTray &&
                    traySet.contains(trayKeys)) {
                return;
            }
            //是PCB且工单包含PCB 写入tray
            boolean isPcb = 4 == drMtrl.getInt("mtrl_spcl");
            // PCB locations on a PCB order only reserve their tray and produce no row; for a
            // non-tray location the value added is null, which HashSet accepts.
            if (isPcb && bitPcbMoRow.exists(moCode)) {
                traySet.add(isTray ? trayKeys : null);
                return;
            }
            //是否存在超额物料数据
            boolean isOverMtrl = overMtrlRow.existsAndNotEmpty(moMainCodeKeys);
            //最终状态
            int alowerTag = 1;
            //是否生产站位扫描
            String aIsProdScan = drMtrl.getString("is_prod_scan");
            //是否有托盘流程标识
            String locgrpFlag = drMtrl.getString("locgrp_flag");
            //是否有主数据标识
            DataRow dsBl = getDsBlaFirstRow(drMtrl, allBlRow);
            DataRow dsLd = getDsBlaFirstRow(drMtrl, allLdRow);
            //所有tn
            DataRow dsAllTn = getFirstRowForRow(allTnRow, moMainCodeKeys);
            // Loss quantities stay zero unless the loss condition below holds, so excluding loss
            // simply compares mp against tn.
            BigDecimal aPosLossQty = BigDecimal.ZERO;
            BigDecimal aLossQtys = BigDecimal.ZERO;
            BigDecimal tnQtys = getNumberOrDefaultZero(dsAllTn, "tn_qty_s");
            BigDecimal aMpQtys = getNumberOrDefaultZero(dsBl, "mp_qty_s");
            BigDecimal remainQtys = getNumberOrDefaultZero(dsBl, "remain_qty_s");
            BigDecimal lpnCns = getNumberOrDefaultZero(dsBl, "lpncn_s");
            BigDecimal blTime = BigDecimal.ZERO;
            BigDecimal allTime = BigDecimal.ZERO;
            //用量
            BigDecimal adosage = getNumericDefaultOne(drMtrl, "dosage");
            BigDecimal stdCy = drMo.getNumeric("std_cy");
            BigDecimal posMpQty = getNumberOrDefaultZero(dsBl, "pos_mp_qty_s");
            BigDecimal posNum = drMtrl.getNumeric("pos_num");
            // 位组数,如果不存在的一些异常数据,默认为1
            BigDecimal adgs = getAdgs(drMtrl, tmpMtrlLoc);
            // A zero group count becomes 1 so that the posTn division cannot divide by zero.
            adgs = NumberUtils.equal(adgs, BigDecimal.ZERO) ? BigDecimal.ONE : adgs;
            //包含损耗时取损耗数量
            if (!dsLd.isEmpty() && isOverMtrl && lowWarnInCludeLoss) {
                //站位损耗数量
                aPosLossQty = getNumberOrDefaultZero(dsLd, "pos_loss_qty");
                //物料损耗数量
                aLossQtys = getNumberOrDefaultZero(dsLd, "loss_qty_s");
            }
            //当前有线边库物料数据时,才能分析绑定数据,否则是缺失的数据
            if (!dsBl.isEmpty()) {
                BigDecimal tnDosage = getNumericDefaultOne(dsAllTn, "dosage");
                // Minutes of remaining stock: remain*60 / (tn dosage * std_cy), truncated to 2
                // decimals. Example: remain 300, tn dosage 2, std_cy 30 gives 18000/60 = 300.00.
                blTime = NumberUtils.divide(
                        NumberUtils.multiply(remainQtys, BigDecimal.valueOf(60L)),
                        NumberUtils.multiply(tnDosage, stdCy), 2, RoundingMode.DOWN
                );
                // Same formula with the total mp quantity, giving the minutes the whole supply
                // covers.
                allTime = NumberUtils.divide(
                        NumberUtils.multiply(aMpQtys, BigDecimal.valueOf(60L)),
                        NumberUtils.multiply(tnDosage, stdCy), 2, RoundingMode.DOWN
                );
            }
            //站位投料的tn_qty_u，向上取整
            BigDecimal posTn = NumberUtils.divide(NumberUtils.multiply(adosage, tnQtys), adgs)
                    .setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
            // Context handed to addAnalysiData; the quantities are set on dissWarnRow before
            // addAll, so the copies carry them and also carry tray_set.
            DataRowImpl currentWarnParams = new DataRowImpl();
            currentWarnParams.setObject("dr_mo", drMo);
            currentWarnParams.setObject("dr_mtrl", drMtrl);
            currentWarnParams.setObject("alower_tag", alowerTag);
            currentWarnParams.setObject("bit_sku", bitSkuMoRow);
            currentWarnParams.setObject("ds_all_tn", allTnRow);
            // Supply locations are looked up by the tray key for trays and by the full location
            // key otherwise, matching how traySetAdd tracks them.
            String[] subLocKeyArr = isTray ? M_M_D_CODE_ARR : M_M_D_S_P_CODE_ARR;
            DataRow subLocRow = isTray ? tmpLocForMmd : tmpLocForMmdsp;
            List<DataRowImpl> subLoc = getListRowsForRow(subLocRow, BsUtils.getKey(drMtrl, subLocKeyArr));
            currentWarnParams.setObject("sub_loc", subLoc);
            dissWarnRow.setNumeric("atn_qty_s", tnQtys);
            dissWarnRow.setNumeric("amp_qty_s", aMpQtys);
            dissWarnRow.setNumeric("aloss_qty", aLossQtys);
            currentWarnParams.addAll(dissWarnRow);
            //设置分析当前的物料
            currentWarnParams.setString("analy_mtrl_code", mtrlCode);
            //当前物料板边库的站位扣除全损耗，小与理论投料，或者小于站位tn，进行预警
            if (NumberUtils.less(aMpQtys, NumberUtils.add(aLossQtys, tnQtys))) {
                StringBuilder passTxt = new StringBuilder();
                //是否使用损耗的提示，例如：使用损耗数量不足
                if (lowWarnInCludeLoss) {
                    passTxt.append(messageHelper.get("wms.msg.1725")).append("\n");
                } else {
                    passTxt.append(messageHelper.get("wms.msg.1726")).append("\n");
                }
                //当前用量/UPPH的时间：
                passTxt.append(messageHelper.get("wms.msg.1729")).append("\n");
                //如果没有主数据并且方案2添加一条到最后
                if (dsBl.isEmpty() && 1 == wmsp0016) {
                    if (!mtrlCode.equals(currentWarnParams.getString("mtrl_code"))) {
                        return;
                    }
                    passTxt.append(messageHelper.get("wms.msg.1730"));
                    currentWarnParams.setObject("txt", passTxt.toString());
                    List<DataRowImpl> subAnalyList = addAnalysiData(analysiDataTable, currentWarnParams);
                    //set tray and mo
                    traySetAdd(subAnalyList);
                    analyList.addAll(subAnalyList);
                    return;
                }
                //当前是否不是生产站位扫描的方案二
                if ("n".equals(aIsProdScan) && NumberUtils.less(allTime, wmsp0015)) {
                    passTxt.append(messageHelper.getAsFormat("wms.msg.1731", allTime, wmsp0015));
                    currentWarnParams.setObject("txt", passTxt.toString());
                    List<DataRowImpl> subAnalyList = addAnalysiData(analysiDataTable, currentWarnParams);
                    //set tray and mo
                    traySetAdd(subAnalyList);
                    analyList.addAll(subAnalyList);
                    return;
                }
                //区分命令不是生产站位扫描并且当前是方案二
                if (1 == wmsp0016) {
                    //获取当前工单站位的可用时间,与wmsp0015比较,检查当前工单单站是否可供料
                    BigDecimal posRemainQtys = dsBl.getNumeric("pos_remain_qty_s");
                    // Per-cycle usage: dosage / joined_board * jtimes. Example: dosage 2,
                    // joined_board 2, jtimes 1 gives 1; remain 120 with std_cy 60 then gives
                    // posBlTime 120*60/60 = 120.00.
                    BigDecimal tmpQty = NumberUtils.multiply(NumberUtils.divide(adosage, ajoinedBoard), jtimes);
                    BigDecimal posBlTime = NumberUtils.divide(
                            NumberUtils.multiply(posRemainQtys, BigDecimal.valueOf(60L)),
                            NumberUtils.multiply(tmpQty, stdCy),
                            2, RoundingMode.DOWN
                    );
                    BigDecimal posMpQtys = dsBl.getNumeric("pos_mp_qty_s");

                    BigDecimal posLpncns = dsBl.getNumeric("pos_lpncn_s");
                    // The location itself is short when its mp is below its tn share plus its own
                    // loss.
                    if (NumberUtils.less(posMpQtys, NumberUtils.add(posTn, aPosLossQty))) {
                        // Supply rows are added when time runs short or the location has no LPN;
                        // otherwise only the reason is recorded, and the row stays unsatisfied.
                        if (NumberUtils.less(posBlTime, wmsp0015) || NumberUtils.equal(posLpncns, BigDecimal.ZERO)) {
                            //配送站位给出
                            if (NumberUtils.equal(posLpncns, BigDecimal.ZERO)) {
                                // A zero LPN count takes precedence over the time message.
                                passTxt.append(messageHelper.get("wms.msg.1736"));
                            } else {
                                passTxt.append(messageHelper.getAsFormat("wms.msg.1735", posBlTime, wmsp0015));
                            }
                            currentWarnParams.setString("txt", passTxt.toString());
                            List<DataRowImpl> subAnalyList = addAnalysiData(analysiDataTable, currentWarnParams);
                            //set tray and mo
                            traySetAdd(subAnalyList);
                            analyList.addAll(subAnalyList);
                        } else {
                            passTxt.append(messageHelper.getAsFormat("wms.msg.1734", posBlTime, wmsp0015));
                            dissWarnRow.setString("txt", passTxt.toString());
                            //set tray and mo
                            traySetAdd(dissWarnRow);
                            analyList.add(dissWarnRow);
                        }
                    } else {
                        //当前工单站位数量已满足需求量UPPH
                        if (lowWarnInCludeLoss) {
                            passTxt.append(messageHelper.getAsFormat("wms.msg.1732", posMpQtys, posTn, aPosLossQty));
                        } else {
                            passTxt.append(messageHelper.getAsFormat("wms.msg.1733", posMpQtys, posTn));
                        }
                        dissWarnRow.setString("txt", passTxt.toString());
                        //set tray and mo
                        traySetAdd(dissWarnRow);
                        analyList.add(dissWarnRow);
                    }
                } else { //不是方案二,判断当前的绑定LPN站位是否满足下个工单或者绑定的LPN可用时间是否小于
                    //站位的LPN数量不足
                    if (!NumberUtils.less(lpnCns, posNum) && !NumberUtils.less(blTime, wmsp0015)) {
                        //由于残余和站位容量不足，导致物料不足
                        passTxt.append(messageHelper.getAsFormat("wms.msg.1737", blTime, wmsp0015, lpnCns, posNum));
                        dissWarnRow.setString("txt", passTxt.toString());
                        //set tray and mo
                        traySetAdd(dissWarnRow);
                        analyList.add(dissWarnRow);
                        return;
                    } else {
                        //站位的LPN数量不足
                        if (NumberUtils.less(blTime, wmsp0015)) {
                            passTxt.append(messageHelper.getAsFormat("wms.msg.1738", blTime, wmsp0015));
                        } else {
                            passTxt.append(messageHelper.getAsFormat("wms.msg.1739", lpnCns, posNum));
                        }
                        currentWarnParams.setString("txt", passTxt.toString());
                        List<DataRowImpl> subAnalyList = addAnalysiData(analysiDataTable, currentWarnParams);
                        //set tray and mo
                        traySetAdd(subAnalyList);
                        analyList.addAll(subAnalyList);
                        return;
                    }
                }
            } else {//物料满足理论投料
                //系统损耗数量不足
                StringBuilder passTxt = new StringBuilder();
                // Same test as lowWarnInCludeLoss, read straight from wmsp0017.
                if (1 == wmsp0017) {
                    passTxt.append(messageHelper.get("wms.msg.1727")).append("\n");
                } else {
                    passTxt.append(messageHelper.get("wms.msg.1728")).append("\n");
                }
                //当前用量/UPPH的时间：
                passTxt.append(messageHelper.get("wms.msg.1729")).append("\n");
                //工单损耗相关
                List<DataRowImpl> drGy = getListRowsForRow(gyRow, BsUtils.getKey(drMtrl, MO_MAIN_CODE_ARR));
                // Stays n unless one of the checks below sets it; y routes into the time-based
                // block, and every path in that block returns.
                String flg = "n";
                //mo_grp 为空并且生产站位扫描时，才有是否有工单损耗的优先判断，否则默认已使用楼边库
                if (moGrpIsEmpty) {
                    // Needs order-loss data and production scanning. Example: mp 50 + mp_t 10 = 60
                    // against tn 55 + min_tn 8 + loss 0 = 63 gives flag true.
                    if (CollectionUtils.isNotEmpty(drGy) && "y".equals(aIsProdScan)) {
                        DataRow drGyRow = drGy.get(0);
                        BigDecimal mpQtyt = drGyRow.getNumeric("mp_qty_t");
                        BigDecimal minTnQtys = drGyRow.getNumeric("min_tn_qty_t");
                        //判断当前投料：既板边扣站位扣工单损耗扣固定件损耗，小于站位tn_qty +班路minTN+固定件扣损耗
                        boolean flag = NumberUtils.less(NumberUtils.add(aMpQtys, mpQtyt), NumberUtils.add(tnQtys, minTnQtys, aLossQtys));
                        //站位不满足时，由于结构可能存在一对多，判断当前站位投料,当前站位是固定件或者是位组数大于1
                        if (!flag && isOverMtrl &&
                                "n".equals(locgrpFlag) && NumberUtils.greater(posNum, BigDecimal.ONE)) {
                            flag = NumberUtils.less(posMpQty, NumberUtils.add(posTn, aPosLossQty));
                        }
                        flg = BsUtils.convertBooleanToYN(flag);
                    }
                } else {
                    // Grouped orders always use the time-based check.
                    flg = "y";
                }
                //必须存在工单损耗数量并且不存站位损耗时,不写当前方案
                if ("y".equals(flg)) {
                    // With mo_grp empty, flg y is only reached when drGy is non-empty, so every
                    // ungrouped row here gets alower_tag 0.
                    if (moGrpIsEmpty && CollectionUtils.isNotEmpty(drGy)) {
                        alowerTag = 0;
                        currentWarnParams.setObject("alower_tag", alowerTag);
                        dissWarnRow.setObject("alower_tag", alowerTag);
                    }
                    BigDecimal blPosRemainQtys = getNumberOrDefaultZero(dsBl, "pos_remain_qty_s");
                    BigDecimal ldPosRemainQty = getNumberOrDefaultZero(dsLd, "pos_remain_qty");
                    //预扣以外的站位残余
                    BigDecimal sumPosRemainQtys = NumberUtils.add(blPosRemainQtys, ldPosRemainQty);
                    BigDecimal boardJtimes = NumberUtils.multiply(NumberUtils.divide(adosage, ajoinedBoard), jtimes);
                    BigDecimal posBlTime = NumberUtils.divide(
                            NumberUtils.multiply(sumPosRemainQtys, BigDecimal.valueOf(60L)),
                            NumberUtils.multiply(boardJtimes, stdCy),
                            2, RoundingMode.DOWN
                    );

                    // Scheme value 1 compares location residue minutes with wmsp0018; other
                    // schemes compare the bl-wide blTime instead.
                    if (1 == wmsp0016) {
                        //小于可用时间
                        if (NumberUtils.less(posBlTime, wmsp0018)) {
                            passTxt.append(messageHelper.getAsFormat("wms.msg.1757", posBlTime, wmsp0018));
                            currentWarnParams.setString("txt", passTxt.toString());
                            List<DataRowImpl> subAnalyList = addAnalysiData(analysiDataTable, currentWarnParams);
                            //set tray and mo
                            traySetAdd(subAnalyList);
                            analyList.addAll(subAnalyList);
                            return;
                        } else {//大于可用时间
                            passTxt.append(messageHelper.getAsFormat("wms.msg.1758", posBlTime, wmsp0018));
                            dissWarnRow.setString("txt", passTxt.toString());
                            traySetAdd(dissWarnRow);
                            analyList.add(dissWarnRow);
                            return;
                        }
                    } else {
                        //判断是否小于可用时间
                        if (NumberUtils.less(blTime, wmsp0018)) {
                            //小于可用时间
                            passTxt.append(messageHelper.getAsFormat("wms.msg.1759", blTime, wmsp0018));
                            currentWarnParams.setString("txt", passTxt.toString());
                            List<DataRowImpl> subAnalyList = addAnalysiData(analysiDataTable, currentWarnParams);
                            //set tray and mo
                            traySetAdd(subAnalyList);
                            analyList.addAll(subAnalyList);
                            return;
                        } else {
                            //满足可用时间
                            passTxt.append(messageHelper.getAsFormat("wms.msg.1760", blTime, wmsp0018));
                            dissWarnRow.setString("txt", passTxt.toString());
                            //set tray and mo
                            traySetAdd(dissWarnRow);
                            analyList.add(dissWarnRow);
                            return;
                        }
                    }
                }
                //没有工单损耗时,判断超额物料与物料转换情况
                if (CollectionUtils.isEmpty(drGy)) {
                    passTxt.append(messageHelper.get("wms.msg.1740"));
                    if (!isOverMtrl) {
                        passTxt.append(messageHelper.get("wms.msg.1741"));
                        dissWarnRow.setString("txt", passTxt.toString());
                        //set tray and mo
                        traySetAdd(dissWarnRow);
                        analyList.add(dissWarnRow);
                        return;
                    } else {
                        //当前有物料转换标识是否写入当前物料
                        if (bsMoTfRow == null) {
                            passTxt.append(messageHelper.get("wms.msg.1742"));
                        } else {
                            //2=部分转换、3=全部转换
                            int mtrlTfType = bsMoTfRow.getInt("mtrl_tf_type");
                            boolean flag = 2 == mtrlTfType || 3 == mtrlTfType;
                            if (!flag) {
                                // A transfer type other than 2 or 3 is reported through its column
                                // name and value.
                                passTxt.append(checkHelper.getColumnNameAndValue(bsMoTfRow, "mtrl_tf_type"));
                            } else {
                                //判断new mo是否存在bs_mo_mtrlloc，且这个物料的用量大于1
                                DataTable tmpNewMo = lowParams.getObject("tmp_new_mo", DataTable.class);
                                String moCodet = bsMoTfRow.getString("mo_code_t");
                                boolean existFlag = tmpNewMo.stream().anyMatch(a ->
                                        moCodet.equals(a.getString("mo_code_t")) && mtrlCode.equals(a.getString("mtrl_code")));
                                boolean cnGtOne = tmpNewMo.stream().anyMatch(a ->
                                        moCodet.equals(a.getString("mo_code_t"))
                                                && mtrlCode.equals(a.getString("mtrl_code"))
                                                && NumberUtils.greater(a.getNumeric("cn"), BigDecimal.ONE));
                                // Absence is tested first, so a cn above 1 matters only when the
                                // material is also on the target order.
                                if (!existFlag) {
                                    //对应工单不存在当前物料，正常调换
                                    passTxt.append(messageHelper.getAsFormat("wms.msg.1743", moCodet));
                                } else if (cnGtOne) {
                                    //对应工单存在当前物料用量大于1，请检查工单BOM用量
                                    passTxt.append(messageHelper.getAsFormat("wms.msg.1744", moCodet));
                                } else {
                                    passTxt.append(messageHelper.get("wms.msg.1745"));
                                }
                            }
                        }
                    }
                }
                //模板点位站位，工单损耗是否满足，不满足是否需要系统损耗
                // 已经分配
                if (CollectionUtils.isNotEmpty(drGy)) {
                    passTxt.append(messageHelper.get("wms.msg.1748"));
                    //不是生产站位扫描时直接写入
                    if ("n".equals(aIsProdScan)) {
                        passTxt.append(messageHelper.get("wms.msg.1749"));
                    } else {
                        DataRow drGyRow = drGy.get(0);
                        BigDecimal mpQtyt = drGyRow.getNumeric("mp_qty_t");
                        BigDecimal minTnQtys = drGyRow.getNumeric("min_tn_qty_t");
                        //判断当前投料：既板边扣站位扣工单损耗扣固定件损耗，小于站位tn_qty +班路minTN+固定件扣损耗
                        boolean flag = NumberUtils.greaterEqual(NumberUtils.add(aMpQtys, mpQtyt), NumberUtils.add(tnQtys, minTnQtys, aLossQtys));
                        if (flag) {
                            //当前包含损耗时
                            if (1 == wmsp0017) {
                                passTxt.append("\n").append(messageHelper.getAsFormat("wms.msg.1751", aMpQtys, mpQtyt, tnQtys, minTnQtys, aLossQtys));
                            } else {
                                passTxt.append("\n").append(messageHelper.getAsFormat("wms.msg.1750", aMpQtys, mpQtyt, tnQtys, minTnQtys));
                            }
                        } else {
                            //当前站位损耗是否满足
                            if (1 == wmsp0017) {
                                passTxt.append("\n").append(messageHelper.getAsFormat("wms.msg.1753", aPosLossQty, posTn, aLossQtys));
                            } else {
                                passTxt.append("\n").append(messageHelper.getAsFormat("wms.msg.1752", posMpQty, posTn));
                            }
                        }
                    }
                }
                // Every non-returning path in the satisfied branch ends here with an unsatisfied
                // explanatory row.
                dissWarnRow.setString("txt", passTxt.toString());
                //set tray and mo
                traySetAdd(dissWarnRow);
                analyList.add(dissWarnRow);
            }
        });
        //device == null,可能是缺料的手动换料站位
        DataTable dsHand = lowParams.getObject("ds_hand", DataTable.class);
        dsHand.forEach(handRow -> {
            String locKeys = BsUtils.getKey(handRow, M_M_D_S_P_CODE_ARR);
            // Hand alarms for locations outside this order's location set are ignored.
            if (tmpLocForMmdsp.notExists(locKeys)) {
                return;
            }
            DataRow drMtrl = getFirstRowForRow(tmpLocForMmdsp, locKeys);
            DataRowImpl analysiRow = BsUtils.deepCopyColumnValueRow(drMtrl,
                    "main_code,mtrl_spcl,dev_code,sub_code,pos_code,mtrl_code,pos_type,mtrl_lev".split(",")
            );
            // Tag 2 rows skip tray tracking in traySetAdd, and ok_flg y keeps the wms.msg.1765
            // suffix off them.
            analysiRow.setInt("alower_tag", 2);
            analysiRow.setString("ok_flg", "y");
            analysiRow.setString("write_flg", "y");
            analysiRow.setString("txt", messageHelper.get("wms.msg.1763") + "\n" + messageHelper.get("wms.msg.1764"));
            analysiRow.setNull("msg");
            DataRowImpl currentWarnParams = new DataRowImpl();
            currentWarnParams.setObject("dr_mo", drMo);
            currentWarnParams.setObject("bit_pcb", bitPcbMoFlag);
            currentWarnParams.setObject("dr_mtrl", drMtrl);
            currentWarnParams.setObject("alower_tag", 2);
            currentWarnParams.setObject("bit_sku", bitSkuMoRow);
            currentWarnParams.setObject("ds_all_tn", allTnRow);
            currentWarnParams.addAll(analysiRow);
            currentWarnParams.setString("analy_mtrl_code", mtrlCode);
            boolean isTray = 2 == drMtrl.getInt("pos_type");
            String[] subLocKeyArr = isTray ? M_M_D_CODE_ARR : M_M_D_S_P_CODE_ARR;
            DataRow subLocRow = isTray ? tmpLocForMmd : tmpLocForMmdsp;
            List<DataRowImpl> subLoc = getListRowsForRow(subLocRow, BsUtils.getKey(drMtrl, subLocKeyArr));
            currentWarnParams.setObject("sub_loc", subLoc);
            // Goes through the same supply-row logic as shortage rows, including the existence
            // checks when the scheme value is not 1.
            List<DataRowImpl> subAnalyList = addAnalysiData(analysiDataTable, currentWarnParams);
            //set tray and mo
            traySetAdd(subAnalyList);
            analyList.addAll(subAnalyList);
        });
        //analy all data
        //将当前分析的物料返回即可
        List<DataRowImpl> rightList = new ArrayList<>();
        // Only the analysed material's rows are returned, reduced to the listed columns; msg now
        // holds the merged text, and txt and tray_set are dropped.
        analyList.forEach(row -> {
            if (mtrlCode.equals(row.getString("mtrl_code"))) {
                DataRowImpl lowRow = BsUtils.deepCopyColumnValueRow(row,
                        ("mtrl_code,main_code,mtrl_spcl,dev_code,pos_code,sub_code,pos_type," +
                                "atn_qty_s,amp_qty_s,aloss_qty,alower_tag,msg,mtrl_lev").split(",")
                );
                String thisKey = BsUtils.getKey(lowRow, M_M_D_S_P_CODE_ARR);
                // The first row per location key wins, so main-loop rows take precedence over
                // hand-alarm rows for the same location; the search rescans the list for each row.
                boolean existFlg = rightList.stream().anyMatch(a -> BsUtils.getKey(a, M_M_D_S_P_CODE_ARR).equals(thisKey));
                if (existFlg) {
                    return;
                }
                rightList.add(lowRow);
            }
        });
        // Removes the supply rows that addAnalysiData added during analysis; they served only its
        // existence checks.
        analysiDataTable.clearRows();
        // analysisRow has content only when the material was found on no location.
        if (!analysisRow.isEmpty()) {
            analysiDataTable.add(analysisRow);
        }
        analysiDataTable.addRows(rightList);
        //返回最终的结果
        return analysiDataTable;
    }


    /**
     * Returns the rows the caller should record and, for each plain supply location, also adds a
     * row to lowWarnData. Early returns stop at the first SKU or zero-tn supply location, keeping
     * rows already built in earlier iterations.
     */
    private List<DataRowImpl> addAnalysiData(DataTable lowWarnData, DataRowImpl currentWarnRow) {
        List<DataRowImpl> subAnalyList = new ArrayList<>();
        // Every caller sets txt first; new StringBuilder(null) would throw NullPointerException.
        StringBuilder passTxt = new StringBuilder(currentWarnRow.getString("txt"));
        DataRow drMoRow = currentWarnRow.getObject("dr_mo", DataRow.class);
        DataRow drMtrlRow = currentWarnRow.getObject("dr_mtrl", DataRow.class);
        DataRow bitSku = currentWarnRow.getObject("bit_sku", DataRow.class);
        DataRow dsAllTn = currentWarnRow.getObject("ds_all_tn", DataRow.class);
        // tn rows for this order and main location, used for the zero-tn check.
        List<DataRowImpl> dsTnList = getListRowsForRow(dsAllTn, BsUtils.getKey(drMtrlRow, MO_MAIN_CODE_ARR));
        String moMainKeys = BsUtils.getKey(drMtrlRow, MO_MAIN_CODE_ARR);
        //过滤出当前分析物料的可供料站位
        List<DataRowImpl> subLoc = (List<DataRowImpl>) currentWarnRow.getObject("sub_loc", List.class);
        // Restricts supply locations to the material being analysed, so every copyRow below
        // carries that material code.
        subLoc = subLoc.stream().filter(a -> a.getString("mtrl_code").equals(currentWarnRow.getString("analy_mtrl_code")))
                .collect(Collectors.toList());
        //是否方案二
        int wmsp0016 = drMoRow.getInt("wmsp0016");
        String mtrlCode = drMtrlRow.getString("mtrl_code");
        int posType = drMtrlRow.getInt("pos_type");
        boolean isTray = 2 == posType;
        String[] keyArr = isTray ? M_M_D_CODE_ARR : M_M_D_S_P_CODE_ARR;
        String rowKeyVals = BsUtils.getKey(drMtrlRow, keyArr);
        // Under scheme value 1 the duplicate and main-data checks are skipped, and supply rows are
        // always built.
        if (1 != wmsp0016) {//如果是方案二运行则不判断是否存在,否则其他方案需要进行判断
            //如果已存在数据,则跳过后续的功能
            boolean existData = lowWarnData.stream().anyMatch(a ->
                    a.existsAndNotEmpty("alower_tag") && rowKeyVals.equals(BsUtils.getKey(a, keyArr))
            );
            if (existData) {
                return subAnalyList;
            }
            //可供料站位都没有sku,并且主站位已有数据时,直接写主物料并返回
            boolean subLocSkuNotEmpty = subLoc.stream().anyMatch(a -> a.existsAndNotEmpty("sku_code"));
            boolean existMainData = lowWarnData.stream().anyMatch(a -> a.existsAndNotEmpty("alower_tag") &&
                    moMainKeys.equals(BsUtils.getKey(a, MO_MAIN_CODE_ARR)));
            // With no SKU on any supply location and main data already present, the location
            // itself is returned as satisfied instead of supply rows.
            if (!subLocSkuNotEmpty && existMainData) {
                passTxt.append("\n")
                        .append(messageHelper.get("wms.msg.1761")).append("\n")
                        .append(messageHelper.getAsFormat("wms.msg.1756", mtrlCode));
                currentWarnRow.setObject("ok_flg", "y");
                currentWarnRow.setString("txt", passTxt.toString());
                subAnalyList.add(currentWarnRow);
                return subAnalyList;
            }
        }
        //循环可供料站位,写入可供料物料数据
        for (DataRow subRow : subLoc) {
            DataRowImpl copyRow = new DataRowImpl();
            copyRow.addAll(currentWarnRow);
            String subMtrlCode = subRow.getString("mtrl_code");
            String bitSkuKeys = BsUtils.getKey(subRow, M_M_S_CODE_ARR);
            //当前可供料的物料存在sku,且sku_code is exists. 当前物料是sku物料，不做处理返回
            if (subRow.existsAndNotEmpty("sku_code") && bitSku.exists(bitSkuKeys)) {
                passTxt.append("\n")
                        .append(messageHelper.getAsFormat("wms.msg.1754", subRow.getString("mtrl_code")))
                        .append("\n")
                        .append(messageHelper.getAsFormat("wms.msg.1756", subMtrlCode));
                copyRow.setString("txt", passTxt.toString());
                copyRow.setObject("ok_flg", "y");
                subAnalyList.add(copyRow);
                return subAnalyList;
            }
            //指定取料时,可供料物料的tn_qty为0则标识并返回
            if (isAppointMtrlNeed(drMoRow)) {
                // When isAppointMtrlNeed holds, a supply material with a tn_qty of 0 for this
                // station ends the loop the same way.
                boolean skipFlag = dsTnList.stream().anyMatch(a -> NumberUtils.equal(a.getNumeric("tn_qty"), BigDecimal.ZERO)
                        && subMtrlCode.equals(a.getString("mtrl_code")));
                if (skipFlag) {
                    passTxt.append("\n")
                            .append(messageHelper.getAsFormat("wms.msg.1762", subRow.getString("mtrl_code")))
                            .append("\n")
                            .append(messageHelper.getAsFormat("wms.msg.1756", subMtrlCode));
                    copyRow.setString("txt", passTxt.toString());
                    copyRow.setObject("ok_flg", "y");
                    subAnalyList.add(copyRow);
                    return subAnalyList;
                }
            }
            //后续写入,将主物料数据与可供料物料信息渲染到当前分析数据并写入到数据集中
            DataRowImpl addWarnRow = BsUtils.deepCopyColumnValueRow(subRow,
                    ("pl_code,pl_name,mo_code,dev_code,sub_code,pos_code,mtrl_code,mtrl_name,mtrl_desc," +
                            "pos_seq,fed_desc,main_code,mtrl_spcl,wp_code,pos_type,pack_qty,sku_code").split(",")
            );
            BsUtils.setColumnCodeAndValueFromRow(addWarnRow, drMoRow,
                    "org_code,prod_code,std_cy,mo_stat,phase_code,p_qty,joined_board,prod_name,prod_desc".split(","));
            copyRow.setString("txt", passTxt.toString());
            copyRow.setObject("ok_flg", "y");
            // The returned row takes the supply location's identity, so its result key points at
            // the supply position, not the warned one.
            BsUtils.setColumnCodeAndValueFromRow(copyRow, subRow, "mtrl_code,main_code,sub_code,pos_code".split(","));
            //写入新数据到数据集
            lowWarnData.add(addWarnRow);
            subAnalyList.add(copyRow);
        }
        return subAnalyList;
    }

    /**
     * 获取手动报警数据ds_hand
     *
     * @param lowParams
     */
    @Override
    protected DataTable getDsHandData(DataRow lowParams) {
        // Selects hand alarms of the order whose pl, main, dev, sub and pos location carries the
        // bound material in bs_mo_mtrlloc.
        String querySql = "" +
                "select * from wms_hand_alarm a\n" +
                " where \n" +
                " org_code =:org_code\n" +
                " and mo_code =:mo_code\n" +
                " and exists( \n" +
                " select 1 from \n" +
                " bs_mo_mtrlloc x \n" +
                " where x.org_code =:org_code \n" +
                " and x.mo_code =:mo_code \n" +
                " and x.mtrl_code =:mtrl_code \n" +
                " and a.main_code = x.main_code \n" +
                " and a.dev_code = x.dev_code \n" +
                " and a.sub_code = x.sub_code \n" +
                " and a.pos_code = x.pos_code \n" +
                " and a.pl_code = x.pl_code) \n";
        // Binds the mtrl_code column of lowParams, while getLowWarnData reads the analysed
        // material from amtrl_code.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(lowParams, "org_code,mo_code,mtrl_code".split(","));
        return masterDaoHelper.select(querySql, queryParams);
    }

    private void traySetAdd(List<DataRowImpl> analyListRow) {
        // Applies the single-row logic to each row in list order, so tray claims follow that
        // order.
        analyListRow.forEach(this::traySetAdd);
    }

    /**
     * Appends txt to msg, after a newline when msg already has text. Example: msg "A" and txt "B"
     * give "A\nB".
     */
    private void traySetAdd(final DataRow row) {
        String txt = row.getString("txt");
        String msg = row.getString("msg");
        if (StringUtils.isNotBlank(txt)) {
            if (StringUtils.isNotBlank(msg)) {
                msg += "\n" + txt;
            } else {
                msg = txt;
            }
        }
        int posType = row.getInt("pos_type");
        String trayKeys = BsUtils.getKey(row, "main_code,dev_code".split(","));
        // Tag 2 rows, which come from hand alarms and carry no tray_set, do not touch tray
        // tracking.
        if (row.getInt("alower_tag") != 2) {
            Set<String> traySet = (Set<String>) row.getObject("tray_set", Set.class);
            //托盘已处理过时不再写入
            if (2 == posType) {
                if (traySet.contains(trayKeys)) {
                    row.setObject("write_flg", "n");
                } else {
                    traySet.add(trayKeys);
                }
            }
        }
        //需要写入且未满足时,追加报错信息
        if ("y".equals(getStringOrDefaultBlank(row, "write_flg")) &&
                "n".equals(getStringOrDefaultBlank(row, "ok_flg"))
        ) {
            msg += "\n" + messageHelper.get("wms.msg.1765");
        }
        row.setString("msg", msg);
    }

    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        // A missing column yields "" instead of null, so the equals checks above stay false rather
        // than failing.
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }


    /**
     * Fetches the order's transfer record with tf_stat 1; the caller treats null as no such
     * record.
     */
    private DataRow getAnalysisForBsMoTf(DataRow analysisParams) {
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(analysisParams, new String[]{"org_code", "mo_code"});
        queryParams.setInt("tf_stat", 1);
        String querySql = "select mtrl_tf_type,mo_code_t from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat =:tf_stat";
        return masterDaoHelper.selectOne(querySql, queryParams);
    }

    /**
     * Empty lookup rows give zero instead of null, so the arithmetic and comparisons in
     * getLowWarnData receive numbers.
     */
    protected static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }
}
