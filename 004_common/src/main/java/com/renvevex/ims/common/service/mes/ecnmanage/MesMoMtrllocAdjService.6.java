package com.renvevex.ims.common.service.mes.ecnmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adjusts order material quantities and usage in bs_mn_mtrl. A plain order is changed directly,
 * and a complex order through its child orders.
 */
public class MesMoMtrllocAdjService extends BaseService {

    /**
     * Supplies the bsp0001 phase parameter that picks how quantities are allocated across child
     * orders.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 更新子工单物料和母工单物料数据
     *
     * @param params        参数实体
     * @param bsMo          工单信息
     * @param isDosage      更新方式，true：增加子工单数量，false：减少子工单的数量
     */
    private void updateBsMtrl(DataRow params, DataRow bsMo, boolean isDosage) {
        // Reads dosage_old, dosage_new, mtrl_code, org_code, mo_code and mes_nn_qty_add or
        // mes_nn_qty_subtract from params, and writes the collected update rows back into params.
        BigDecimal dosageOld = params.getNumeric("dosage_old");
        BigDecimal dosageNew = params.getNumeric("dosage_new");
        String mtrlCode = params.getString("mtrl_code");
        //查询所有主物料，添加到集合中
        List<DataRow> mainUpdateMnMtrlList = new ArrayList<>(16);
        // The list is stored in params before it is filled, so the caller sees the rows collected
        // below. It stays empty for a complex order.
        params.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
        //是否复合工单
        boolean isComplexMo = "y".equals(bsMo.getString("is_complex_mo"));
        // A complex order's own rows are not changed here. They are set from its child orders'
        // totals further down.
        if (!isComplexMo) {
            //非复合工单，添加完成数量和需求数量
            String sql = "select org_code , mn_code , seq ,\n" +
                "  mtrl_code , is_main , main_code , dosage ,\n" +
                "  nn_qty , tn_qty , nn_qty_s , tn_qty_s\n" +
                "from bs_mn_mtrl\n" +
                "where\n" +
                "  org_code =:org_code\n" +
                "  and mn_code = :mo_code\n" +
                "  and main_code =:mtrl_code\n" +
                "order by is_main desc";
            // Selects rows whose main_code is the requested material, with the main row first
            // since 'y' sorts above 'n'.
            DataTable mnMtrlTable = masterDaoHelper.select(sql, params);
            //修改MES传递过来的物料数据
            for (int i = 0; i < mnMtrlTable.size(); i++) {
                DataRow mnMtrl = mnMtrlTable.get(i);
                //更新bs_mn_mtrl表数据
                DataRow updateBsMnMtrl = DataRowImpl.create();
                //用量 = 父工单用量 +（新用料 - 旧用料）
                updateBsMnMtrl.setObject("dosage", NumberUtils.subtract(NumberUtils.add(mnMtrl.getNumeric("dosage"), dosageNew), dosageOld));
                if (isDosage) {//增加数量
                    //更新bs_mn_mtrl
                    BigDecimal addMnQty = params.getNumeric("mes_nn_qty_add");
                    if ("y".equals(mnMtrl.getString("is_main"))) {//主物料
                        updateBsMnMtrl.setObject("nn_qty", NumberUtils.add(mnMtrl.getNumeric("nn_qty"), addMnQty));
                        updateBsMnMtrl.setObject("tn_qty", NumberUtils.add(mnMtrl.getNumeric("tn_qty"), addMnQty));
                    } else {//替代物料
                        updateBsMnMtrl.setObject("nn_qty", mnMtrl.getNumeric("nn_qty"));
                        updateBsMnMtrl.setObject("tn_qty", mnMtrl.getNumeric("tn_qty"));
                    }
                    // The _s quantities grow on every row, main or substitute. nn_qty and tn_qty
                    // grow only on the main row.
                    updateBsMnMtrl.setObject("nn_qty_s", NumberUtils.add(mnMtrl.getNumeric("nn_qty_s"), addMnQty));
                    updateBsMnMtrl.setObject("tn_qty_s", NumberUtils.add(mnMtrl.getNumeric("tn_qty_s"), addMnQty));
                    //旧值
                    updateBsMnMtrl.setObject("old_org_code", mnMtrl.getObject("org_code"));
                    updateBsMnMtrl.setObject("old_mn_code", mnMtrl.getObject("mn_code"));
                    updateBsMnMtrl.setObject("old_seq", mnMtrl.getObject("seq"));
                    updateBsMnMtrl.setObject("old_dosage", mnMtrl.getObject("dosage"));
                    updateBsMnMtrl.setObject("old_nn_qty", mnMtrl.getObject("nn_qty"));
                    updateBsMnMtrl.setObject("old_tn_qty", mnMtrl.getObject("tn_qty"));
                    updateBsMnMtrl.setObject("old_nn_qty_s", mnMtrl.getObject("nn_qty_s"));
                    updateBsMnMtrl.setObject("old_tn_qty_s", mnMtrl.getObject("tn_qty_s"));
                    //更新bs_mn_mtrl
                    masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrl);
                    //复制物料编码和主物料编码
                    BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl, mnMtrl, new String[]{"mtrl_code", "main_code"});
                    //添加到主物料集合中
                    mainUpdateMnMtrlList.add(updateBsMnMtrl);
                    //实领数量
                    updateBsMnMtrl.setObject("tn_qty", updateBsMnMtrl.existsAndNotEmpty("tn_qty") ? updateBsMnMtrl.getObject("tn_qty") : mnMtrl.getNumeric("tn_qty"));
                    updateBsMnOpts(mnMtrl, updateBsMnMtrl, bsMo);
                } else {//减少数量
                    // Clears the dosage set above and rebuilds the row for the decrease path.
                    updateBsMnMtrl.clear();
                    //用量 = 父工单用量 +（新用料 - 旧用料）
                    updateBsMnMtrl.setObject("dosage", NumberUtils.subtract(NumberUtils.add(mnMtrl.getNumeric("dosage"), dosageNew), dosageOld));
                    //需求数量
                    BigDecimal subtractMnQty = params.getNumeric("mes_nn_qty_subtract");
                    // nnQty is reduced for main and substitute rows alike.
                    BigDecimal nnQty = NumberUtils.subtract(mnMtrl.getNumeric("nn_qty"), subtractMnQty);
                    //完成数量
                    BigDecimal tnQty = mnMtrl.getNumeric("tn_qty");
                    if ("y".equals(mnMtrl.getString("is_main"))) {//主物料
                        tnQty = NumberUtils.subtract(mnMtrl.getNumeric("tn_qty"), subtractMnQty);
                    }
                    // tnQty was reduced only for a main row. For a substitute it is the stored
                    // tn_qty unchanged.
                    if (NumberUtils.less(tnQty, BigDecimal.ZERO)) {//完成数量小于0时置为0，不足部分从其他替代物料中扣减
                        updateBsMnMtrl.setObject("nn_qty", NumberUtils.less(nnQty, BigDecimal.ZERO) ? BigDecimal.ZERO : nnQty);
                        updateBsMnMtrl.setObject("tn_qty", BigDecimal.ZERO);
                        //完成量
                        BigDecimal nnQtyS = NumberUtils.subtract(mnMtrl.getNumeric("nn_qty_s"), subtractMnQty);
                        // Each _s value drops by the full subtractMnQty and is clamped at zero.
                        updateBsMnMtrl.setObject("nn_qty_s", NumberUtils.less(nnQtyS, BigDecimal.ZERO) ? BigDecimal.ZERO : nnQtyS);
                        BigDecimal tnQtyS = NumberUtils.subtract(mnMtrl.getNumeric("tn_qty_s"), subtractMnQty);
                        updateBsMnMtrl.setObject("tn_qty_s", NumberUtils.less(tnQtyS, BigDecimal.ZERO) ? BigDecimal.ZERO : tnQtyS);
                        //旧值
                        updateBsMnMtrl.setObject("old_org_code", mnMtrl.getObject("org_code"));
                        updateBsMnMtrl.setObject("old_mn_code", mnMtrl.getObject("mn_code"));
                        updateBsMnMtrl.setObject("old_seq", mnMtrl.getObject("seq"));
                        updateBsMnMtrl.setObject("old_dosage", mnMtrl.getObject("dosage"));
                        updateBsMnMtrl.setObject("old_nn_qty", mnMtrl.getObject("nn_qty"));
                        updateBsMnMtrl.setObject("old_tn_qty", mnMtrl.getObject("tn_qty"));
                        updateBsMnMtrl.setObject("old_nn_qty_s", mnMtrl.getObject("nn_qty_s"));
                        updateBsMnMtrl.setObject("old_tn_qty_s", mnMtrl.getObject("tn_qty_s"));
                        //更新bs_mn_mtrl
                        masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrl);
                        //复制物料编码和主物料编码
                        BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl, mnMtrl, new String[]{"mtrl_code", "main_code"});
                        //添加到主物料集合中
                        mainUpdateMnMtrlList.add(updateBsMnMtrl);
                        updateBsMnOpts(mnMtrl, updateBsMnMtrl, bsMo);
                        //移除当前物料
                        mnMtrlTable.remove(mnMtrl);
                        //查询其他替代物料，实领数量 > 0 的替代物料
                        List<DataRow> tnQtyList = mnMtrlTable.stream().filter(subtractRow -> NumberUtils.greater(subtractRow.getNumeric("tn_qty"), BigDecimal.ZERO)).collect(Collectors.toList());
                        //调整完成数量和包材
                        for (int j = 0; j < tnQtyList.size(); j++) {
                            DataRow tnQtyRow = tnQtyList.get(j);
                            //不是最后一条数据，踢出该数据
                            if (j != tnQtyList.size() - 1) {
                                mnMtrlTable.remove(tnQtyRow);
                            }
                            //更新用量
                            updateBsMnMtrl.clear();
                            //用量 = 父工单用量 +（新用料 - 旧用料）
                            updateBsMnMtrl.setObject("dosage", NumberUtils.subtract(NumberUtils.add(tnQtyRow.getNumeric("dosage"), dosageNew), dosageOld));
                            //完成量
                            BigDecimal reNnQtyS = NumberUtils.subtract(tnQtyRow.getNumeric("nn_qty_s"), subtractMnQty);
                            updateBsMnMtrl.setObject("nn_qty_s", NumberUtils.less(reNnQtyS, BigDecimal.ZERO) ? BigDecimal.ZERO : reNnQtyS);
                            BigDecimal reTnQtyS = NumberUtils.subtract(tnQtyRow.getNumeric("tn_qty_s"), subtractMnQty);
                            updateBsMnMtrl.setObject("tn_qty_s", NumberUtils.less(reTnQtyS, BigDecimal.ZERO) ? BigDecimal.ZERO : reTnQtyS);
                            //旧值
                            updateBsMnMtrl.setObject("old_org_code", tnQtyRow.getObject("org_code"));
                            updateBsMnMtrl.setObject("old_mn_code", tnQtyRow.getObject("mn_code"));
                            updateBsMnMtrl.setObject("old_seq", tnQtyRow.getObject("seq"));
                            updateBsMnMtrl.setObject("old_dosage", tnQtyRow.getObject("dosage"));
                            updateBsMnMtrl.setObject("old_nn_qty", tnQtyRow.getObject("nn_qty"));
                            updateBsMnMtrl.setObject("old_tn_qty", tnQtyRow.getObject("tn_qty"));
                            updateBsMnMtrl.setObject("old_nn_qty_s", tnQtyRow.getObject("nn_qty_s"));
                            updateBsMnMtrl.setObject("old_tn_qty_s", tnQtyRow.getObject("tn_qty_s"));
                            //主物料的领用数量仍为负数时，从当前替代物料中扣减
                            if (NumberUtils.less(tnQty, BigDecimal.ZERO)) {
                                tnQty = NumberUtils.add(tnQtyRow.getNumeric("tn_qty"), tnQty);
                                updateBsMnMtrl.setObject("tn_qty", NumberUtils.less(tnQty, BigDecimal.ZERO) ? BigDecimal.ZERO : tnQty);
                                nnQty = NumberUtils.add(tnQtyRow.getNumeric("nn_qty"), nnQty);
                                updateBsMnMtrl.setObject("nn_qty", NumberUtils.less(nnQty, BigDecimal.ZERO) ? BigDecimal.ZERO : nnQty);
                            } else {
                                updateBsMnMtrl.setObject("tn_qty", tnQtyRow.getNumeric("tn_qty"));
                                updateBsMnMtrl.setObject("nn_qty", tnQtyRow.getNumeric("nn_qty"));
                            }
                            //更新bs_mn_mtrl
                            masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrl);
                            //复制物料编码和主物料编码
                            BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl, mnMtrl, new String[]{"mtrl_code", "main_code"});
                            //添加到主物料集合中
                            mainUpdateMnMtrlList.add(updateBsMnMtrl);
                            //实领数量
                            updateBsMnMtrl.setObject("tn_qty", NumberUtils.less(tnQty, BigDecimal.ZERO) ? updateBsMnMtrl.getObject("tn_qty") : tnQtyRow.getNumeric("tn_qty"));
                            updateBsMnOpts(tnQtyRow, updateBsMnMtrl, bsMo);
                        }
                    } else {
                        updateBsMnMtrl.clear();
                        //用量 = 父工单用量 +（新用料 - 旧用料）
                        updateBsMnMtrl.setObject("dosage", NumberUtils.subtract(NumberUtils.add(mnMtrl.getNumeric("dosage"), dosageNew), dosageOld));
                        // Only the main row's need and received quantity shrink, clamped at zero.
                        // A substitute keeps both.
                        if ("y".equals(mnMtrl.getString("is_main"))) {//主物料
                            updateBsMnMtrl.setObject("nn_qty", NumberUtils.less(nnQty, BigDecimal.ZERO) ? BigDecimal.ZERO : nnQty);
                            updateBsMnMtrl.setObject("tn_qty", NumberUtils.less(tnQty, BigDecimal.ZERO) ? BigDecimal.ZERO : tnQty);
                        } else {
                            updateBsMnMtrl.setObject("nn_qty", mnMtrl.getObject("nn_qty"));
                            updateBsMnMtrl.setObject("tn_qty", mnMtrl.getObject("tn_qty"));
                        }
                        //完成量
                        BigDecimal nnQtyS = NumberUtils.subtract(mnMtrl.getNumeric("nn_qty_s"), subtractMnQty);
                        updateBsMnMtrl.setObject("nn_qty_s", NumberUtils.less(nnQtyS, BigDecimal.ZERO) ? BigDecimal.ZERO : nnQtyS);
                        BigDecimal tnQtyS = NumberUtils.subtract(mnMtrl.getNumeric("tn_qty_s"), subtractMnQty);
                        updateBsMnMtrl.setObject("tn_qty_s", NumberUtils.less(tnQtyS, BigDecimal.ZERO) ? BigDecimal.ZERO : tnQtyS);
                        //旧值
                        updateBsMnMtrl.setObject("old_org_code", mnMtrl.getObject("org_code"));
                        updateBsMnMtrl.setObject("old_mn_code", mnMtrl.getObject("mn_code"));
                        updateBsMnMtrl.setObject("old_seq", mnMtrl.getObject("seq"));
                        updateBsMnMtrl.setObject("old_dosage", mnMtrl.getObject("dosage"));
                        updateBsMnMtrl.setObject("old_nn_qty", mnMtrl.getObject("nn_qty"));
                        updateBsMnMtrl.setObject("old_tn_qty", mnMtrl.getObject("tn_qty"));
                        updateBsMnMtrl.setObject("old_nn_qty_s", mnMtrl.getObject("nn_qty_s"));
                        updateBsMnMtrl.setObject("old_tn_qty_s", mnMtrl.getObject("tn_qty_s"));
                        //更新bs_mn_mtrl
                        masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrl);
                        //复制物料编码和主物料编码
                        BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl, mnMtrl, new String[]{"mtrl_code", "main_code"});
                        //添加到主物料集合中
                        mainUpdateMnMtrlList.add(updateBsMnMtrl);
                        updateBsMnOpts(mnMtrl, updateBsMnMtrl, bsMo);
                    }
                }
            }
        }
        //数量是否不等于0
        boolean nnQtyBool = false;
        //母工单数量
        BigDecimal mesNnQty = BigDecimal.ZERO;
        if (isDosage) {//增加数量
            nnQtyBool = NumberUtils.notEqual(params.getNumeric("mes_nn_qty_add"), BigDecimal.ZERO);
            mesNnQty = params.getNumeric("mes_nn_qty_add");
        } else {//减少数量
            nnQtyBool = NumberUtils.notEqual(params.getNumeric("mes_nn_qty_subtract"), BigDecimal.ZERO);
            mesNnQty = params.getNumeric("mes_nn_qty_subtract");
        }
        //是复合工单并且数量不等于0才去修改
        if (isComplexMo && nnQtyBool) {
            //需要修改子工单
            Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
            params.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
            BigDecimal lastQty = mesNnQty;
            //获取子工单和工单物料
            DataTable subBsMoAndMnMtrlTable = getSubBsMoAndMnMtrl(params);
            //bsp0001：是否需要执行指定物料功能
            int assignMtrl = bsPhasePrmService.getInt(bsMo.getString("org_code"), bsMo.getString("phase_code"), "bsp0001", true);
            // A bsp0001 value of 0 sums and allocates only rows with the same mtrl_code. Any other
            // value sums all main rows.
            boolean bsp0001 = 0 == assignMtrl;
            //sum主物料的所有需求数量
            BigDecimal sumMtrlNnQty = BigDecimal.ZERO;
            //sum主物料的所有实领数量
            BigDecimal sumMtrlTnQty = BigDecimal.ZERO;
            //判断是否开启了公式1，是否指定物料，如果bsp0001不为0，则不指定物料，需要把所有的主物料的用量累计
            if (bsp0001) {
                //累计相同物料的需求数量和实领数量
                sumMtrlNnQty = subBsMoAndMnMtrlTable.stream().filter(row -> mtrlCode.equals(row.getString("mtrl_code"))).map(row -> row.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The sums are taken over the same rows that later receive shares, so each row's
                // ratio is its part of that total.
                sumMtrlTnQty = subBsMoAndMnMtrlTable.stream().filter(row -> mtrlCode.equals(row.getString("mtrl_code"))).map(row -> row.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            } else {//需要累计所有主的物料用量，但是有的需要找出主物料
                //所有物料
                DataTable mnDataTable = new DataTable();
                mnDataTable.addRows(subBsMoAndMnMtrlTable.getRows());
                // The loop runs over a copy because main rows found below are appended to
                // subBsMoAndMnMtrlTable while it runs.
                for (DataRow d : mnDataTable.getRows()) {
                    //1.主 ，累计主物料
                    if ("y".equals(d.getString("is_main"))) {
                        sumMtrlNnQty = NumberUtils.add(sumMtrlNnQty, d.getNumeric("nn_qty"));
                        sumMtrlTnQty = NumberUtils.add(sumMtrlTnQty, d.getNumeric("tn_qty"));
                    } else {
                        //2. 替代 ，当前需要的物料相同，去查询主物料，累计主物料
                        if (mtrlCode.equals(d.getString("mtrl_code")) && "n".equals(d.getString("is_main"))) {
                            //查找对应的主物料
                            DataRow dataRow = getIsMainTrueRow(d);
                            if (dataRow != null) {
                                sumMtrlNnQty = NumberUtils.add(sumMtrlNnQty, dataRow.getNumeric("nn_qty"));
                                sumMtrlTnQty = NumberUtils.add(sumMtrlTnQty, dataRow.getNumeric("tn_qty"));
                                //主物料加入子工单物料表，一并更新
                                subBsMoAndMnMtrlTable.add((DataRowImpl) dataRow);
                            }
                        }
                    }
                }
            }
            //1.如果开启公式1，并且是增加数量，需要按照所需数量进行匹配，每个工单分配剩余数量，最后一个工单分配上剩余最后的所有数量
            if (bsp0001 && isDosage) {
                //过滤相同物料
                List<DataRowImpl> dataRowList = subBsMoAndMnMtrlTable.stream().filter(row -> row.getString("mtrl_code").equals(mtrlCode)).collect(Collectors.toList());
                for (int i = 0; i < dataRowList.size(); i++) {
                    //循环每条MN数据，修改数量
                    DataRow mnMtrlRow = dataRowList.get(i);
                    //创建方法需要的update参数
                    List<DataRow> subUpdateMnMtrlList = new ArrayList<>(16);
                    // The map is keyed by mn_code, so when two rows share an mn_code the later
                    // list replaces the earlier one.
                    subMoUpMnMtrlMap.put(mnMtrlRow.getString("mn_code"), subUpdateMnMtrlList);
                    if (i == dataRowList.size() - 1) {//是最后一条,更新所有剩余数量到子工单物料上
                        updateBsMnMtrlBySubMnMtrlAndIsYadd(mnMtrlRow, lastQty, lastQty, subUpdateMnMtrlList);
                    } else {//不是最后一条按照比例分配，最后剩下的数量分配到没有分配的
                        //相同物料 * 母工单需求数量 / 所有相同的物料
                        BigDecimal nnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("nn_qty")), sumMtrlNnQty, 0, RoundingMode.DOWN);
                        //相同物料 * 母工单实领数量 / 所有相同的物料
                        BigDecimal tnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("tn_qty")), sumMtrlTnQty, 0, RoundingMode.DOWN);
                        updateBsMnMtrlBySubMnMtrlAndIsYadd(mnMtrlRow, nnQty, tnQty, subUpdateMnMtrlList);
                        //最后剩余数量
                        lastQty = NumberUtils.subtract(lastQty, nnQty);
                    }
                }
            } else if (isDosage) {//2. 如果所有主物料累计，并且是增加数量，需要按照所需数量进行匹配，每个工单分配剩余数量，最后一个工单分配上剩余剩下的所有数量
                List<DataRowImpl> mtrlTable = subBsMoAndMnMtrlTable.stream().filter(row -> "y".equals(row.getString("is_main"))).collect(Collectors.toList());
                for (int i = 0; i < mtrlTable.size(); i++) {
                    //循环每条MN数据，修改数量
                    DataRow mnMtrlRow = mtrlTable.get(i);
                    //创建方法需要的update参数
                    List<DataRow> subUpdateMnMtrlList = new ArrayList<>(16);
                    subMoUpMnMtrlMap.put(mnMtrlRow.getString("mn_code"), subUpdateMnMtrlList);
                    if (i == mtrlTable.size() - 1) {//是最后一条,更新所有剩余数量到子工单物料上
                        updateBsMnMtrlBySubMnMtrlAndIsNadd(mnMtrlRow, lastQty, lastQty, subUpdateMnMtrlList);
                    } else {//不是最后一条按照比例分配，最后剩下的数量分配到没有分配的
                        //相同物料 * 母工单需求数量 / 所有相同的物料
                        BigDecimal nnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("nn_qty")), sumMtrlNnQty, 0, RoundingMode.DOWN);
                        //相同物料 * 母工单实领数量 / 所有相同的物料
                        BigDecimal tnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("tn_qty")), sumMtrlTnQty, 0, RoundingMode.DOWN);
                        updateBsMnMtrlBySubMnMtrlAndIsNadd(mnMtrlRow, nnQty, tnQty, subUpdateMnMtrlList);
                        //最后剩余数量
                        lastQty = NumberUtils.subtract(lastQty, nnQty);
                    }
                }
            } else if (bsp0001) { //3.如果开启了公式1 ，按照每个工单的物料匹配
                //过滤相同物料
                List<DataRowImpl> dataRowList = subBsMoAndMnMtrlTable.stream().filter(row -> row.getString("mtrl_code").equals(mtrlCode)).collect(Collectors.toList());
                for (int i = 0; i < dataRowList.size(); i++) {
                    //循环每条MN数据，修改数量
                    DataRow mnMtrlRow = dataRowList.get(i);
                    //创建方法需要的update参数
                    List<DataRow> subUpdateMnMtrlList = new ArrayList<>(16);
                    //subMoUpMnMtrlMap保存 mn_code 和 mnMtrl
                    subMoUpMnMtrlMap.put(mnMtrlRow.getString("mn_code"), subUpdateMnMtrlList);
                    if (i == dataRowList.size() - 1) {//是最后一条,更新所有剩余数量到子工单物料上
                        updateBsMnMtrlBySubMnMtrlAndIsYsubtract(mnMtrlRow, lastQty, lastQty, subUpdateMnMtrlList);
                    } else {//不是最后一条按照比例分配，最后剩下的数量分配到没有分配的
                        //相同物料 * 母工单需求数量 / 所有相同的物料 ，向下取整
                        BigDecimal nnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("nn_qty")), sumMtrlNnQty, 0, RoundingMode.DOWN);
                        //相同物料 * 母工单实领数量 / 所有相同的物料 ，向下取整
                        BigDecimal tnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("tn_qty")), sumMtrlTnQty, 0, RoundingMode.DOWN);
                        updateBsMnMtrlBySubMnMtrlAndIsYsubtract(mnMtrlRow, nnQty, tnQty, subUpdateMnMtrlList);
                        //最后剩余数量
                        lastQty = NumberUtils.subtract(lastQty, nnQty);
                    }
                }
            } else {//4. 如果所有主物料累计，并且是减少数量，需要按照所需数量进行匹配，每个工单分配剩余数量，最后一个工单分配上剩余剩下的所有数量
                List<DataRowImpl> mtrlTable = subBsMoAndMnMtrlTable.stream().filter(row -> "y".equals(row.getString("is_main"))).collect(Collectors.toList());
                for (int i = 0; i < mtrlTable.size(); i++) {
                    //循环每条MN数据，修改数量
                    DataRow mnMtrlRow = mtrlTable.get(i);
                    //创建方法需要的update参数
                    List<DataRow> subUpdateMnMtrlList = new ArrayList<>(16);
                    subMoUpMnMtrlMap.put(mnMtrlRow.getString("mn_code"), subUpdateMnMtrlList);
                    if (i == mtrlTable.size() - 1) {//是最后一条,更新所有剩余数量到子工单物料上
                        updateBsMnMtrlBySubMnMtrlAndIsNsubtract(mnMtrlRow, lastQty, lastQty, subUpdateMnMtrlList);
                    } else {//不是最后一条按照比例分配，最后剩下的数量分配到没有分配的
                        //相同物料 * 母工单需求数量 / 所有相同的物料
                        BigDecimal nnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("nn_qty")), sumMtrlNnQty, 0, RoundingMode.DOWN);
                        //相同物料 * 母工单实领数量 / 所有相同的物料
                        BigDecimal tnQty = NumberUtils.divide(NumberUtils.multiply(mesNnQty, mnMtrlRow.getNumeric("tn_qty")), sumMtrlTnQty, 0, RoundingMode.DOWN);
                        updateBsMnMtrlBySubMnMtrlAndIsNsubtract(mnMtrlRow, nnQty, tnQty, subUpdateMnMtrlList);
                        //最后剩余数量
                        lastQty = NumberUtils.subtract(lastQty, nnQty);
                    }
                }
            }
            //子工单物料数量汇总后同步到复合工单
            String sql = "select org_code,mtrl_code,main_code,sum(nn_qty) nn_qty,\n" +
                "  sum(tn_qty) tn_qty,sum(nn_qty_s) nn_qty_s,sum(tn_qty_s) tn_qty_s\n" +
                "from bs_mn_mtrl\n" +
                "where org_code =:org_code\n" +
                "  and mn_code in (\n" +
                "  select mo_code from bs_mo\n" +
                "  where\n" +
                "    org_code =:org_code\n" +
                "    and (complex_mo_code =:mo_code)\n" +
                "    and is_complex_mo = 'n'\n" +
                "  )\n" +
                "group by org_code,mtrl_code,main_code";
            DataTable complexTable = masterDaoHelper.select(sql, params);
            for (DataRow comRow : complexTable.getRows()) {
                String sqlMo = "select org_code,mn_code,seq,dosage,tn_qty,tn_qty_s,nn_qty,nn_qty_s from bs_mn_mtrl \n" +
                    "where org_code=:org_code and mn_code=:mn_code and mtrl_code =:mtrl_code and main_code =:main_code";
                // This must be set before selectOne, since sqlMo binds :mn_code. It looks up the
                // complex order's own row by mo_code together with the group's mtrl_code and
                // main_code.
                comRow.setString("mn_code", params.getString("mo_code"));
                DataRow dsMnMtrlRow = masterDaoHelper.selectOne(sqlMo, comRow);
                // A summed group with no matching row on the complex order is skipped, not
                // inserted.
                if (dsMnMtrlRow != null) {
                    StringBuffer sb1 = new StringBuffer();
                    sb1.append(comRow.getString("tn_qty")).append(comRow.getString("nn_qty")).append(comRow.getString("tn_qty_s")).append(comRow.getString("nn_qty_s"));
                    StringBuffer sb2 = new StringBuffer();
                    sb2.append(dsMnMtrlRow.getString("tn_qty")).append(dsMnMtrlRow.getString("nn_qty")).append(dsMnMtrlRow.getString("tn_qty_s")).append(dsMnMtrlRow.getString("nn_qty_s"));
                    // The four quantities are compared as concatenated text. The same number
                    // written with a different scale, such as 1 and 1.0, counts as a change and is
                    // written.
                    boolean isSame = StringUtils.equals(sb1.toString(), sb2.toString());
                    if (!isSame) {
                        DataRow p = DataRowImpl.create();
                        p.setString("old_org_code", dsMnMtrlRow.getString("org_code"));
                        p.setString("old_mn_code", dsMnMtrlRow.getString("mn_code"));
                        p.setString("old_seq", dsMnMtrlRow.getString("seq"));
                        p.setString("old_tn_qty", dsMnMtrlRow.getString("tn_qty"));
                        p.setString("old_nn_qty", dsMnMtrlRow.getString("nn_qty"));
                        p.setString("old_tn_qty_s", dsMnMtrlRow.getString("tn_qty_s"));
                        p.setString("old_nn_qty_s", dsMnMtrlRow.getString("nn_qty_s"));
                        p.setString("old_dosage", dsMnMtrlRow.getString("dosage"));

                        p.setString("tn_qty", comRow.getString("tn_qty"));
                        p.setString("nn_qty", comRow.getString("nn_qty"));
                        p.setString("tn_qty_s", comRow.getString("tn_qty_s"));
                        p.setString("nn_qty_s", comRow.getString("nn_qty_s"));
                        //用量 = 复合工单用量 +（新用料 - 旧用料）
                        p.setObject("dosage", NumberUtils.subtract(NumberUtils.add(dsMnMtrlRow.getNumeric("dosage"), dosageNew), dosageOld));
                        masterDaoHelper.updateTable("bs_mn_mtrl", p);
                    }
                }
            }
        }
    }
}
