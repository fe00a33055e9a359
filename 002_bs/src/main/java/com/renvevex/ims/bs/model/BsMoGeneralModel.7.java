package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "bs/bsMoGeneral", supportAtt = true)
public class BsMoGeneralModel extends MasterDataModel {

    @Autowired
    private BsService bsService;
    @Autowired
    private BsMoService bsMoService;
    @Autowired
    private BsLinkCommonInterface bsLinkCommonInterface;

    /**
     * 工单拆分
     *
     * @param params 原工单、子工单及拆单物料数据
     * @return 传入的参数
     */
    @ResponseBody
    @MasterTransactional
    @RequestMapping(value = "/bsMoSplit", method = RequestMethod.POST)
    public DataRow bsMoSplit(@RequestBody final Params params) {
        DataRow dsOrgMo = (DataRow) params.getObject("ds_org_mo", DataRow.class);
        DataTable dsNewMo = (DataTable) params.getObject("ds_new_mo", DataTable.class);
        DataTable dsNewStore = (DataTable) params.getObject("ds_new_store", DataTable.class);
        //赋值aorg_pbdate,aorg_pedate用来判断拆单重叠
        String aOrgCode = dsOrgMo.getString("org_code");
        Date aOrgPbdate = params.getDate("org_pbdate");
        Date aOrgPedate = params.getDate("org_pedate");
        // Each child's planned window must not overlap the original's new window. An empty list
        // passes this check and is rejected just below.
        dsNewMo.forEach(row -> {
            boolean overLap = BsUtils.hasOverLap(aOrgPbdate, aOrgPedate, row.getDate("pbdate"), row.getDate("pedate"));
            if (overLap) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2976", row.getString("mo_str")));
            }
        });
        //拆分的子工单为空
        if (dsNewMo.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0770"));
        }
        //子工单和拆单物料数据验证一致
        Set<String> newMoStrSet = dsNewMo.stream().collect(Collectors.groupingBy(o -> o.getString("mo_str"))).keySet();
        Set<String> newStoreMoStrSet = dsNewStore.stream().collect(Collectors.groupingBy(o -> o.getString("mo_str"))).keySet();
        for (String moStr : newMoStrSet) {
            if (!newStoreMoStrSet.contains(moStr)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0771", moStr));
            }
        }
        List<String> storeMoStrList = dsNewStore.stream().map(o -> o.getString("mo_str")).collect(Collectors.toList());
        for (int i = 0; i < dsNewMo.size(); i++) {
            String moStr = dsNewMo.get(i).getString("mo_str");
            if (!storeMoStrList.contains(moStr)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0771", moStr));
            }
        }
        //物料主数量（累计值）
        BigDecimal aQty = BigDecimal.ZERO;
        //mo
        DataTable tmpMo = new DataTable();
        //物料
        DataTable tmpMn = new DataTable();
        DataTable tmpOpts = new DataTable();
        //排程
        DataTable tmpSched = new DataTable();
        // 检查工单
        DataRow oldMoDsParam = DataRowImpl.create();
        oldMoDsParam.setString("model_code", "bs_mo");
        oldMoDsParam.setLong("check_type", 1);
        oldMoDsParam.setString("org_code", dsOrgMo.getString("org_code"));
        oldMoDsParam.setString("mo_code", dsOrgMo.getString("mo_code"));
        // The stored row, not the request row, is used for status checks and is copied into the
        // children.
        DataRow oldMoDs = checkHelper.checkData(oldMoDsParam);
        // Only mo_stat 1 or 5 may be split. Cancelled, finished or tf-locked orders are also
        // refused.
        if (1 != oldMoDs.getInt("mo_stat") && 5 != oldMoDs.getInt("mo_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(oldMoDs, "mo_code", "mo_stat"));
        }
        if ("y".equals(oldMoDs.getString("is_cancel"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0544", oldMoDs.getString("mo_code")));
        }
        if ("y".equals(oldMoDs.getString("is_over"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0545", oldMoDs.getString("mo_code")));
        }
        if ("y".equals(oldMoDs.getString("is_tf_lock"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0689", oldMoDs.getString("mo_code")));
        }
        //检查工单数量是否匹配
        if (NumberUtils.notEqual(oldMoDs.getNumeric("p_qty"), dsOrgMo.getNumeric("p_qty"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0546", oldMoDs.getString("mo_code")));
        }
        //检查工单异常事件
        String dsAnalySql = ""
                + "select min(anay_info_type) anay_info_type \n"
                + "from bs_anay_info \n"
                + "where anay_info_stat = 1 ";
        // Any bs_anay_info row with anay_info_stat 1 blocks the split, with no filter on order or
        // organisation. The smallest anay_info_type found is named in the message.
        DataRow dsAnaly = masterDaoHelper.selectOne(dsAnalySql);
        if (dsAnaly != null && dsAnaly.existsAndNotEmpty("anay_info_type")) {
            String anayInfoType = columnMapHelper.getColumnValueName("anay_info_type", dsAnaly.getInt("anay_info_type"));
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0753", anayInfoType));
        }
        //赋值mo_code
        String moCodeSql = "" +
                "select bs_mo.org_code, bs_mo.mo_code,bs_mo.mo_code_src,bs_mo.created_date  \n" +
                "from bs_mo  \n" +
                "where bs_mo.org_code = :org_code \n" +
                "and bs_mo.mo_code_src = :mo_code_src \n";
        DataRow moCodeParam = DataRowImpl.create();
        moCodeParam.setString("org_code", dsOrgMo.getString("org_code"));
        moCodeParam.setString("mo_code_src", dsOrgMo.getString("mo_code"));
        DataTable moCodeDt = masterDaoHelper.select(moCodeSql, moCodeParam);
        int nextSeq = 1;
        if (moCodeDt.isNotEmpty()) {
            // The next suffix continues after the highest existing child number, compared as an
            // integer so "-10" ranks above "-9". Example: existing MO1-1 and MO1-3 make the new
            // children MO1-4 and MO1-5. Every mo_code with this source must end in "-<integer>",
            // otherwise parseInt throws.
            String maxMoCode = moCodeDt.stream()
                    .max(Comparator.comparing(dataRow -> Integer.parseInt(dataRow.getString("mo_code").substring(dataRow.getString("mo_code").lastIndexOf("-") + 1))))
                    .get()
                    .getString("mo_code");
            String maxSeq = maxMoCode.substring(maxMoCode.lastIndexOf("-") + 1);
            nextSeq = Integer.parseInt(maxSeq) + 1;
        }
        // This counter is used only when no child of this order exists yet, giving -1, -2, and so
        // on.
        int dsNewMoSeq = 1;
        for (int i = 0; i < dsNewMo.size(); i++) {
            DataRow dsNewMoRow = dsNewMo.get(i);
            // The temporary mo_str is captured before it is overwritten, so the store rows can
            // still be matched by it.
            String aMoStr = dsNewMoRow.getString("mo_str");
            String aMoCode = dsOrgMo.getString("mo_code");
            StringBuilder aMoCodeStr = new StringBuilder();
            if (moCodeDt.isNotEmpty()) {
                aMoCodeStr.append(aMoCode).append("-").append(nextSeq++);
            } else {
                aMoCodeStr.append(aMoCode).append("-").append(dsNewMoSeq++);
            }

            // This is the sum of child p_qty. The original keeps its stored p_qty minus this sum,
            // for example 1000 − 300 − 200 = 500.
            aQty = NumberUtils.add(aQty, dsNewMoRow.getNumeric("p_qty"));
            // 新工单编号写入
            dsNewMoRow.setString("mo_str", aMoCodeStr.toString());
            // 新工单物料关系归属写入
            dsNewStore.stream().filter(store -> store.getString("mo_str").equals(aMoStr)).forEach(store -> store.setString("mn_code", aMoCodeStr.toString()));
            //子工单表
            DataRowImpl tmpMoRow = new DataRowImpl();
            // A child starts as a full copy of the stored original row. Only the listed columns
            // are then replaced by the request values.
            tmpMoRow.addAll(oldMoDs);
            tmpMoRow.setString("mo_code", aMoCodeStr.toString());
            tmpMoRow.setNumeric("p_qty", dsNewMoRow.getNumeric("p_qty"));
            tmpMoRow.setString("pt_code", dsNewMoRow.getString("pt_code"));
            tmpMoRow.setString("tp_code", dsNewMoRow.getString("tp_code"));
            tmpMoRow.setDate("init_pbdate", dsNewMoRow.getDate("pbdate"));
            tmpMoRow.setDate("init_pedate", dsNewMoRow.getDate("pedate"));
            tmpMoRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
            tmpMoRow.setNumeric("person_num", dsNewMoRow.getNumeric("person_num"));
            tmpMo.add(tmpMoRow);

            //排程表
            DataRowImpl tmpSchedRow = new DataRowImpl();
            tmpSchedRow.setString("mo_code", aMoCodeStr.toString());
            tmpSchedRow.setString("org_code", dsOrgMo.getString("org_code"));
            tmpSchedRow.setString("pl_code", dsNewMoRow.getString("pl_code"));
            tmpSchedRow.setDate("pbdate", dsNewMoRow.getDate("pbdate"));
            tmpSchedRow.setDate("pedate", dsNewMoRow.getDate("pedate"));
            tmpSchedRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
            tmpSchedRow.setNumeric("person_num", dsNewMoRow.getNumeric("person_num"));
            // New schedule rows are created with is_slock "n".
            tmpSchedRow.setString("is_slock", "n");
            tmpSched.add(tmpSchedRow);
        }
        DataRowImpl dsNewMoParam = new DataRowImpl();
        dsNewMoParam.setString("mo_str", oldMoDs.getString("mo_code"));
        dsNewMoParam.setNumeric("p_qty", NumberUtils.subtract(oldMoDs.getNumeric("p_qty"), aQty));
        dsNewMoParam.setNumeric("std_cy", BigDecimal.ZERO);
        dsNewMoParam.setString("pt_code", oldMoDs.getString("pt_code"));
        dsNewMoParam.setString("pl_code", oldMoDs.getString("pl_code"));
        dsNewMoParam.setDate("pbdate", oldMoDs.getDate("init_pbdate"));
        dsNewMoParam.setDate("pedate", oldMoDs.getDate("init_pedate"));
        // The original order is appended as the last row of dsNewMo, keyed by its own mo_code. The
        // material loop below relies on this order: the children take their shares first, and the
        // original then keeps whatever remains.
        dsNewMo.add(dsNewMoParam);
        List<DataRowImpl> oldDsNewMoList = dsNewMo.stream().filter(o -> dsOrgMo.getString("mo_code").equals(o.getString("mo_str"))).collect(Collectors.toList());
        DataRow oldDsNewMoRow = oldDsNewMoList.get(0);
        // The original's plan dates come from the request's org_pbdate and org_pedate, not from
        // the stored init dates set just above.
        oldDsNewMoRow.setDate("init_pbdate", aOrgPbdate);
        oldDsNewMoRow.setDate("init_pedate", aOrgPedate);
        //关联物料备料数据
        DataRow mtrlDsParams = DataRowImpl.create();
        mtrlDsParams.setString("org_code", aOrgCode);
        mtrlDsParams.setString("mn_code", dsOrgMo.getString("mo_code"));
        String mtrlDsSql = "" +
                "select a.*,0 fp_nn,0 fp_tn " +
                "from bs_mn_mtrl a " +
                "where org_code=:org_code and mn_code=:mn_code";
        DataTable mtrlDs = masterDaoHelper.select(mtrlDsSql, mtrlDsParams);
        DataRow optDsParams = DataRowImpl.create();
        optDsParams.setString("org_code", aOrgCode);
        optDsParams.setString("mn_code", dsOrgMo.getString("mo_code"));
        String optDsSql = "" +
                "select a.* , \n" +
                "0 fp_qty \n" +
                "from bs_mn_opts a \n" +
                "where org_code =:org_code \n" +
                "and mn_code=:mn_code \n" +
                "order by seq,sku_mn_qty";
        DataTable optDs = masterDaoHelper.select(optDsSql, optDsParams);
        // Each pass handles one main_code group, which is the first remaining row's group. The
        // group is then removed from mtrlDs, so the loop ends once every group has been split.
        while (mtrlDs.isNotEmpty()) {
            String aMainCode = mtrlDs.get(0).getString("main_code");
            DataTable subMtrlDs = new DataTable();
            List<DataRowImpl> subMtrl = mtrlDs.stream().filter((mtrl -> aMainCode.equals(mtrl.getString("main_code")))).collect(Collectors.toList());
            subMtrlDs.addRows(subMtrl);
            List<DataRowImpl> isMainList = subMtrlDs.stream().filter(mtrl -> "y".equals(mtrl.getString("is_main"))).collect(Collectors.toList());
            // A group needs at least one is_main = "y" row. The first such row's dosage is the
            // unit usage for the whole group and must not be zero.
            if (isMainList.size() == 0) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0311", mtrlDs.get(0).getString("mtrl_code"), aMainCode));
            }
            BigDecimal adosage = isMainList.get(0).getNumeric("dosage");
            if (NumberUtils.equal(adosage, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0312", aMainCode));
            }
            BigDecimal aTnQtys = subMtrlDs.stream().map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal aNnQtys = subMtrlDs.stream().map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal aSrcPqty = oldMoDs.getNumeric("p_qty");
            //工单拆分
            for (int i = 0; i < dsNewMo.size(); i++) {
                //nnTnQty和工单的生产数量乘以单位用量一比，这将不再按比例拆分
                String nnFull = "";
                String tnFull = "";
                BigDecimal aFpNn = BigDecimal.ZERO;
                BigDecimal aFpTn = BigDecimal.ZERO;
                // nnFull and tnFull are "y" when the group's total demand or consumption exactly
                // equals dosage × original p_qty. In that case a child's share of the group is
                // dosage × child p_qty, split across the rows by their weight. Otherwise each row
                // is scaled by child p_qty / original p_qty.
                boolean equalsFlag = NumberUtils.equal(aNnQtys, NumberUtils.multiply(adosage, aSrcPqty));
                if (equalsFlag) {
                    nnFull = "y";
                } else {
                    nnFull = "n";
                }
                boolean biggerFlag = NumberUtils.equal(aTnQtys, NumberUtils.multiply(adosage, aSrcPqty));
                if (biggerFlag) {
                    tnFull = "y";
                } else {
                    tnFull = "n";
                }
                // aQty is reused here and no longer holds the sum of child quantities. It now
                // holds this child's requirement for the group. Example: dosage 2, child p_qty 30,
                // so aQty is 60.
                aQty = NumberUtils.multiply(adosage, dsNewMo.get(i).getNumeric("p_qty"));
                // Rows are sorted by ascending tn_qty, so the last row handled is the largest and
                // absorbs the rounding remainder.
                List<DataRowImpl> subMtrlDsAfterSort = subMtrlDs.stream().sorted(Comparator.comparing(dataRow -> dataRow.getNumeric("tn_qty"))).collect(Collectors.toList());
                subMtrlDs.clear();
                subMtrlDs.addRows(subMtrlDsAfterSort);
                //子工单物料拆分
                for (int j = 0; j < subMtrlDs.size(); j++) {
                    BigDecimal annQty = BigDecimal.ZERO;
                    BigDecimal atnQty = BigDecimal.ZERO;
                    // Only the appended original row matches here, since every child mo_str was
                    // replaced by a new "-n" code above. Its demand and consumption are the source
                    // row's quantities minus everything already given to children, floored at
                    // zero.
                    boolean moCodeFlag = dsNewMo.get(i).getString("mo_str").equals(dsOrgMo.getString("mo_code"));
                    BigDecimal aTnQty = BigDecimal.ZERO;
                    long mnSeq = 1;
                    //原工单数量计算
                    if (moCodeFlag) {
                        String isSrc = "y";
                        String newMoStr = dsNewMo.get(i).getString("mo_str");
                        long subMtrlSeq = subMtrlDs.get(j).getLong("seq");
                        // The row of mtrlDs with the same seq carries the running totals, so seq
                        // must identify a material row within this order.
                        List<DataRowImpl> mtrlDsSomeSeq = mtrlDs.stream().filter(x -> x.getLong("seq") == subMtrlSeq).collect(Collectors.toList());
                        DataRow mtrlDsDataRow = mtrlDsSomeSeq.get(0);
                        aTnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("tn_qty"), mtrlDsDataRow.getNumeric("fp_tn"));
                        BigDecimal nnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("nn_qty"), mtrlDsDataRow.getNumeric("fp_nn"));
                        if (NumberUtils.less(aTnQty, BigDecimal.ZERO)) {
                            aTnQty = BigDecimal.ZERO;
                        }
                        if (NumberUtils.less(nnQty, BigDecimal.ZERO)) {
                            nnQty = BigDecimal.ZERO;
                        }
                        //更新验证工单用物料表
                        DataRowImpl tmpMnParam = new DataRowImpl();
                        tmpMnParam.setString("mn_code", dsNewMo.get(i).getString("mo_str"));
                        tmpMnParam.setNumeric("nn_qty", nnQty);
                        tmpMnParam.setNumeric("tn_qty", aTnQty);
                        tmpMnParam.setString("org_code", aOrgCode);
                        if (tmpMn.isNotEmpty()) {
                            List<String> mnCodeList = tmpMn.stream().map(o -> o.getString("mn_code")).collect(Collectors.toList());
                            if (mnCodeList.contains(newMoStr)) {
                                // On the original code, seq continues after the highest seq
                                // already given to that code in tmpMn. Otherwise it starts at 1.
                                long maxSeq = tmpMn.stream().filter(o -> newMoStr.equals(o.getString("mn_code"))).max(Comparator.comparing(o -> o.getLong("seq"))).get().getLong("seq");
                                tmpMnParam.setLong("seq", maxSeq + 1);
                            } else {
                                tmpMnParam.setLong("seq", mnSeq++);
                            }
                        } else {
                            tmpMnParam.setLong("seq", mnSeq++);
                        }
                        DataRow subMtrlDsRow = subMtrlDs.get(j);
                        tmpMnParamSet(tmpMnParam, subMtrlDsRow);
                        tmpMn.add(tmpMnParam);
                        //可选物料处理
                        DataRow funSplitMnOptsParam = DataRowImpl.create();
                        funSplitMnOptsParam.setString("mo_code", dsNewMo.get(i).getString("mo_str"));
                        funSplitMnOptsParam.setString("is_src", isSrc);
                        funSplitMnOptsParam.setLong("seq", subMtrlDsRow.getLong("seq"));
                        funSplitMnOptsParam.setNumeric("atnQty", aTnQty);
                        // Optional materials for this row are split with the original's leftover
                        // consumption, and the results are collected into tmpOpts.
                        bsService.funSplitMnOptsForMo(funSplitMnOptsParam, optDs, tmpOpts);
                    } else {
                        // 工单物料用量写表处理
                        if (j == subMtrlDs.size() - 1) {
                            // In the full case the last row takes aQty minus what earlier rows
                            // got, so the group sums exactly to aQty despite truncation. Example:
                            // aQty 60, rows nn 80 and 120 (total 200). The first row gets
                            // 80×60/200 = 24, and the last gets 60 − 24 = 36.
                            if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                annQty = NumberUtils.subtract(aQty, aFpNn);
                            } else {
                                // Proportional case, example: row nn_qty 50, child p_qty 30,
                                // original p_qty 100, giving 50×30/100 = 15.
                                BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                annQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                            }
                            //取整和小数位控制
                            boolean isInt = isIntValue(aSrcPqty) && isIntValue(subMtrlDs.get(j).getNumeric("dosage"));
                            if (isInt) {
                                annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            } else {
                                annQty = annQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                            }

                            if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                atnQty = NumberUtils.subtract(aQty, aFpTn);
                            } else {
                                BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                atnQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                            }
                            if (isInt) {
                                atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            } else {
                                atnQty = atnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                            }
                            // 按拆分比例控制消耗数不得小于需求数
                            if (NumberUtils.less(atnQty, annQty)) {
                                atnQty = annQty;
                            }
                        } else {
                            if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"), aQty);
                                annQty = NumberUtils.divide(multiplyResult, aNnQtys);
                            } else {
                                BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                annQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                            }
                            if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"), aQty);
                                atnQty = NumberUtils.divide(multiplyResult, aTnQtys);
                            } else {
                                BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                atnQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                            }
                            boolean isInt = isIntValue(aSrcPqty) && isIntValue(subMtrlDs.get(j).getNumeric("dosage"));
                            if (isInt) {
                                annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            } else {
                                annQty = annQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                                atnQty = atnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                            }

                        }
                        DataRow tmpMnRow = DataRowImpl.create();
                        tmpMnRow.setString("mn_code", dsNewMo.get(i).getString("mo_str"));
                        tmpMnRow.setNumeric("nn_qty", annQty);
                        tmpMnRow.setNumeric("tn_qty", atnQty);
                        tmpMnRow.setString("org_code", subMtrlDs.get(j).getString("org_code"));
                        tmpMnRow.setLong("seq", subMtrlDs.get(j).getLong("seq"));
                        tmpMnParamSet(tmpMnRow, subMtrlDs.get(j));
                        tmpMn.add((DataRowImpl) tmpMnRow);
                        // These are the running totals on mtrlDs, matched by seq. The original's
                        // leftover is read from them, so every child share must be added here
                        // before the original row is processed.
                        for (int k = 0; k < mtrlDs.size(); k++) {
                            long mtrlSeq = mtrlDs.get(k).getLong("seq");
                            if (subMtrlDs.get(j).getLong("seq") == mtrlSeq) {
                                mtrlDs.get(k).setNumeric("fp_nn", NumberUtils.add(mtrlDs.get(k).getNumeric("fp_nn"), annQty));
                                mtrlDs.get(k).setNumeric("fp_tn", NumberUtils.add(mtrlDs.get(k).getNumeric("fp_tn"), atnQty));
                            }
                        }
                        // aFpNn and aFpTn restart at zero for each child and feed the last-row
                        // remainder above.
                        aFpNn = NumberUtils.add(aFpNn, annQty);
                        aFpTn = NumberUtils.add(aFpTn, atnQty);
                        //可选物料处理
                        String isSrc = "n";
                        DataRow paramsRow = new DataRowImpl();
                        paramsRow.setString("mo_code", dsNewMo.get(i).getString("mo_str"));
                        paramsRow.setString("is_src", isSrc);
                        paramsRow.setLong("seq", subMtrlDs.get(j).getLong("seq"));
                        paramsRow.setNumeric("atnQty", atnQty);
                        // The same call is made for a child, with is_src "n" and the child's
                        // consumption.
                        bsService.funSplitMnOptsForMo(paramsRow, optDs, tmpOpts);
                    }
                }
            }
            List<DataRowImpl> mtrlDsList = mtrlDs.stream().filter(m -> !aMainCode.equals(m.getString("main_code"))).collect(Collectors.toList());
            mtrlDs.clear();
            mtrlDs.addRows(mtrlDsList);
        }
        //更新验证工单用物料表
        if (tmpMn.isNotEmpty()) {
            updateTmpMn(tmpMn);
        }

        //关联单据取数
        DataRow allMoParam = DataRowImpl.create();
        allMoParam.setString("org_code", aOrgCode);
        allMoParam.setString("mo_code", dsOrgMo.getString("mo_code"));
        allMoParam.setString("is_cancel", "n");
        //SQL执行后的数据集合
        String bsMoTpSql = bsMoService.getMoTpSql() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoTpDs = masterDaoHelper.select(bsMoTpSql, allMoParam);

        String bsMoTpstruSql = bsMoService.getMoTpStruSql() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoTpstruDs = masterDaoHelper.select(bsMoTpstruSql, allMoParam);

        String bsMoTpWpSql = bsMoService.getMoTpWpSql() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoTpWpDs = masterDaoHelper.select(bsMoTpWpSql, allMoParam);

        String bsMoLbStdaccSql = bsMoService.getMoLbStdacc() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoLbStdaccDs = masterDaoHelper.select(bsMoLbStdaccSql, allMoParam);

        String bsMoFstSql = bsMoService.getMoFst() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoFstDs = masterDaoHelper.select(bsMoFstSql, allMoParam);

        String bsMoMtrllocSql = bsMoService.getMoMtrlloc() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoMtrllocDs = masterDaoHelper.select(bsMoMtrllocSql, allMoParam);

        String bsMoMnMtoolSql = bsMoService.getMoMnMtool() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoMnMtoolDs = masterDaoHelper.select(bsMoMnMtoolSql, allMoParam);

        String bsMoMnPostSql = bsMoService.getMoMnPost() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoMnPostDs = masterDaoHelper.select(bsMoMnPostSql, allMoParam);

        String bsMoRmaSql = bsMoService.getMoRma() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoRmaDs = masterDaoHelper.select(bsMoRmaSql, allMoParam);
        //工序进度取数
        String dsProgWpSql = ""
                + "with tmp_seq as ( \n"
                + "select max(seq) seq \n"
                + "from bs_mo_prog_wp \n"
                + "where org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id,wu_code ) \n"
                + "select bs_mo_prog_wp.* from \n"
                + "bs_mo_prog_wp  \n"
                + "where org_code=:org_code \n"
                + "and mo_code=:mo_code \n"
                + "and exists(select 1 from tmp_seq x where bs_mo_prog_wp.seq=x.seq) and is_cancel=:is_cancel";
        DataTable dsProgWp = masterDaoHelper.select(dsProgWpSql, allMoParam);
        //排程取数
        String dsSchedWpSql = ""
                + "with tmp_seq as \n"
                + "(select max(seq) seq \n"
                + "from bs_mo_sched_wp where org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id,wu_code ) \n"
                + "select bs_mo_sched_wp.* \n"
                + "from bs_mo_sched_wp \n"
                + "where org_code=:org_code \n"
                + "and mo_code=:mo_code \n"
                + "and exists(select 1 from tmp_seq x where bs_mo_sched_wp.seq=x.seq) and is_cancel=:is_cancel ";
        DataTable dsSchedWp = masterDaoHelper.select(dsSchedWpSql, allMoParam);

        //工序取数
        String dsTpWpSql = "select a.*,null new_mo_tpwp_id from bs_mo_tpwp a where org_code=:org_code and mo_code=:mo_code";
        DataTable dsTpWp = masterDaoHelper.select(dsTpWpSql, allMoParam);
        /* 获取工单预开工数据 */
        DataRow getMoPrewkDsParam = DataRowImpl.create();
        getMoPrewkDsParam.setString("aorg_code", dsOrgMo.getString("org_code"));
        getMoPrewkDsParam.setString("amo_code", dsOrgMo.getString("mo_code"));
        getMoPrewkDsParam.setLong("aseq", -1L);
        DataRow getMoPrewkDsResult = bsService.bsGetMoPrewkDs(getMoPrewkDsParam);
        int amoprewkStat = getMoPrewkDsResult.getInt("amoprewk_stat");
        DataTable dsItem = getMoPrewkDsResult.getObject("ds_item", DataTable.class);

        DataRow splitParam = DataRowImpl.create();
        splitParam.setObject("ds_new_mo", dsNewMo);
        splitParam.setObject("ds_org_mo", dsOrgMo);
        splitParam.setObject("old_ds_new_mo_row", oldDsNewMoRow);
        splitParam.setObject("ds_sched_wp", dsSchedWp);
        splitParam.setObject("ds_tp_wp", dsTpWp);
        splitParam.setObject("tmp_mo", tmpMo);
        splitParam.setObject("tmp_sched", tmpSched);
        splitParam.setObject("tmp_mn", tmpMn);
        splitParam.setObject("bs_mo_tp_ds", bsMoTpDs);
        splitParam.setObject("bs_mo_tpstru", bsMoTpstruDs);
        splitParam.setObject("bs_mo_mtrlloc_ds", bsMoMtrllocDs);
        splitParam.setObject("bs_mo_mn_mtool_ds", bsMoMnMtoolDs);
        splitParam.setObject("bs_mo_mn_post_ds", bsMoMnPostDs);
        splitParam.setObject("bs_mo_fst_ds", bsMoFstDs);
        splitParam.setObject("bs_mo_lb_stdacc_ds", bsMoLbStdaccDs);
        splitParam.setObject("bs_mo_rma", bsMoRmaDs);
        splitParam.setObject("bs_mo_tpwp", bsMoTpWpDs);
        splitParam.setObject("ds_new_store", dsNewStore);
        splitParam.setObject("ds_prog_wp", dsProgWp);
        splitParam.setObject("tmp_opts", tmpOpts);
        splitParam.setObject("ds_item", dsItem);
        splitParam.setInt("amoprewk_stat", amoprewkStat);
        // Everything gathered above, including the original row in dsNewMo, is handed over in this
        // one call.
        bsService.splitDtForDataBase(splitParam);

        // 重新计算并修改物料管控状态
        DataRow mtrlMpStatParam = DataRowImpl.create();
        mtrlMpStatParam.setString("aorg_code", dsOrgMo.getString("org_code"));
        mtrlMpStatParam.setString("amo_code", dsOrgMo.getString("mo_code"));
        mtrlMpStatParam.setString("aphase_code", dsOrgMo.getString("phase_code"));
        // Material status is recomputed after the split. bs_mo is updated and an EVT_BS00015 log
        // is written only when the status differs from the stored one.
        DataRow mtrlMpStatResult = bsLinkCommonInterface.bsGetMtrlMpStat(mtrlMpStatParam);
        int amtrlMpStat = mtrlMpStatResult.getInt("mtrl_mp_stat");
        if (oldMoDs.getInt("mtrl_mp_stat") != amtrlMpStat) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("old_mo_code", dsOrgMo.getObject("mo_code"));
            dataRow.setObject("old_org_code", dsOrgMo.getObject("org_code"));
            dataRow.setObject("old_mtrl_mp_stat", dsOrgMo.getObject("mtrl_mp_stat"));
            dataRow.setInt("mtrl_mp_stat", amtrlMpStat);
            masterDaoHelper.updateTable("bs_mo", dataRow);

            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", dsOrgMo.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_BS00015");
            bsLogDto.getBody().setString("doc_code", dsOrgMo.getString("mo_code"));
            bsLogDto.getBody().setInt("doc_src_type", 3);
            DataRow otherRow = bsLogDto.add("bs_mo");
            otherRow.setObject("mtrl_mp_stat", amtrlMpStat);
            otherRow.setObject("old_mtrl_mp_stat", dsOrgMo.getInt("mtrl_mp_stat"));
            bsService.insertBsDocLog(bsLogDto);
        }

        //刷新工单相关队列
        List<DataRowImpl> dsNewMoPqty = dsNewMo.stream().filter(o -> o.getString("mo_str").equals(dsOrgMo.getString("mo_code"))).collect(Collectors.toList());
        BigDecimal aPqty = dsNewMoPqty.get(0).getNumeric("p_qty");
        bsMoService.aboutMoUseBsRefreshQueue(dsOrgMo, dsOrgMo.getNumeric("p_qty"), aPqty, 121);
        return params;
    }

}
