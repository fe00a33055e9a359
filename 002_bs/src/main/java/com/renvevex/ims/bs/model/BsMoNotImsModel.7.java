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
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Data model for splitting a production order into child orders. It redistributes the source's
 * material and BOM requirements between them.
 */
@DataModel(value = "bs/bsMoNotIms", supportAtt = true)
public class BsMoNotImsModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsMoService bsMoService;

    @Autowired
    private BsLinkCommonInterface bsLinkCommonInterface;

    /**
     * 利用生产订单渐进原理拆解生产订单
     */
    @ResponseBody
    @MasterTransactional
    @RequestMapping(value = "/bsMoSplit", method = RequestMethod.POST)
    public DataRow bsMoSplit(@RequestBody final Params params) {
        // dsOrgMo is the source order, dsNewMo the requested children, and dsNewStore their
        // receiving-storage rows, linked by mo_str.
        final DataRow dsOrgMo = (DataRow) params.getObject("dsOrgMo", DataRow.class);
        final DataTable dsNewMo = (DataTable) params.getObject("dsNewMo", DataTable.class);
        final DataTable dsNewStore = (DataTable) params.getObject("dsNewStore", DataTable.class);

        // 源头生产订单数据
        final String moOrgCode = dsOrgMo.getString("org_code");
        final String moCode = dsOrgMo.getString("mo_code");
        final int moStat = dsOrgMo.getInt("mo_stat");
        final Date aOrgPbdate = params.getDate("org_pbdate");
        final Date aOrgPedate = params.getDate("org_pedate");

        // 校验上传的新生产订单
        dsNewMo.forEach(row -> {
            // Each new order's planned dates must not overlap the source order's range. An empty
            // dsNewMo passes this and is rejected just below.
            boolean overLap = BsUtils.hasOverLap(aOrgPbdate,
                    aOrgPedate,
                    row.getDate("pbdate"),
                    row.getDate("pedate"));

            if (overLap) {
                // 生产订单的计划开始日期和计划结束日期不能在上层生产订单的开始日期和结束日期范围内
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2976", row.getString("mo_str")));
            }
        });

        // 校验是否有新生产订单
        if (dsNewMo.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0770"));
        }

        // 校验收料存储信息是否存在
        if (dsNewStore.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0771", dsOrgMo.getString("mo_code")));
        }

        // Every new order must have at least one store row. A store row whose mo_str matches no
        // new order is not rejected here.
        List<String> storeMoStrList = dsNewStore.stream().map(o -> o.getString("mo_str")).collect(Collectors.toList());
        for (int i = 0; i < dsNewMo.size(); i++) {
            String moStr = dsNewMo.get(i).getString("mo_str");
            if (!storeMoStrList.contains(moStr)) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0771", moStr));
            }
        }

        BigDecimal aQty = BigDecimal.ZERO;
        DataTable tmpMo = new DataTable();
        DataTable tmpMn = new DataTable();
        DataTable tmpOpts = new DataTable();
        DataTable tmpSched = new DataTable();

        // 校验并取业务数据：生产订单
        DataRow oldMoDsParam = DataRowImpl.create();
        oldMoDsParam.setString("model_code", "bs_mo");
        oldMoDsParam.setLong("check_type", 1L);
        oldMoDsParam.setString("org_code", dsOrgMo.getString("org_code"));
        oldMoDsParam.setString("mo_code", dsOrgMo.getString("mo_code"));
        DataRow oldMoDs = this.checkHelper.checkData(oldMoDsParam);

        // 校验状态
        if (4 == (oldMoDs.getInt("mo_stat"))) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(oldMoDs, "mo_code", "mo_stat"));
        }

        // 校验：不能取消
        if ("y".equals(oldMoDs.getString("is_cancel"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0544", oldMoDs.getString("mo_code")));
        }

        // 校验：不能完工
        if ("y".equals(oldMoDs.getString("is_over"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0545", oldMoDs.getString("mo_code")));
        }

        // 校验：生产订单计划数量没变动
        if (NumberUtils.notEqual(oldMoDs.getNumeric("p_qty"), dsOrgMo.getNumeric("p_qty"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0546", oldMoDs.getString("mo_code")));
        }

        // 查出已从该生产订单拆分出的生产订单
        String moCodeSql = "select bs_mo.org_code, \n"
                + "bs_mo.mo_code, \n"
                + "bs_mo.mo_code_src \n"
                + "from bs_mo  \n"
                + "where bs_mo.org_code = :org_code \n"
                + "and bs_mo.mo_code_src = :mo_code_src \n";
        DataRow moCodeParam = DataRowImpl.create();
        moCodeParam.setString("org_code", dsOrgMo.getString("org_code"));
        moCodeParam.setString("mo_code_src", dsOrgMo.getString("mo_code"));
        DataTable moCodeDt = masterDaoHelper.select(moCodeSql, moCodeParam);

        // Child codes are mo_code-n. If earlier splits exist, numbering continues after the
        // highest numeric suffix. For example, X-1 and X-3 give. Suffixes compare as
        // integers, so X-10 beats X-9. A suffix that is not an integer makes parseInt throw
        // NumberFormatException.
        long haveOldSeq = 1L;
        if (moCodeDt.isNotEmpty()) {
            DataRowImpl maxMoCodeDr = moCodeDt.stream().max(Comparator.comparing(row -> {
                String moCodeRow = row.getString("mo_code");
                String substring = moCodeRow.substring(moCodeRow.lastIndexOf("-") + 1);
                return Integer.parseInt(substring);
            })).get();
            String maxMoCode = maxMoCodeDr.getString("mo_code");
            String maxSeq = maxMoCode.substring(maxMoCode.lastIndexOf("-") + 1);
            haveOldSeq = Integer.parseInt(maxSeq) + 1;
        }

        int dsNewMoSeq = 1;
        for (int i = 0; i < dsNewMo.size(); i++) {
            DataRow dsNewMoRow = dsNewMo.get(i);
            String aMoStr = dsNewMoRow.getString("mo_str");
            String aMoCode = dsOrgMo.getString("mo_code");
            StringBuilder aMoCodeStr = new StringBuilder();

            if (moCodeDt.isNotEmpty()) {
                // 生产订单需要连号
                aMoCodeStr.append(aMoCode).append("-").append(haveOldSeq++);
            } else {
                aMoCodeStr.append(aMoCode).append("-").append(dsNewMoSeq++);
            }

            // Running total of the children's p_qty, subtracted from the source later. For
            // example, a source of 100 with children of 30 and 20 keeps 50.
            aQty = NumberUtils.add(aQty, dsNewMoRow.getNumeric("p_qty"));
            // The client placeholder in mo_str is replaced by the real code. aMoStr keeps the old
            // value so the store rows below can be matched before they too are rewritten.
            dsNewMoRow.setString("mo_str", aMoCodeStr.toString());

            //保存生产订单收料存储信息表：更新子订单号
            dsNewStore.stream().filter(store -> store.getString("mo_str").equals(aMoStr)).forEach(store -> store.setString("mo_str", aMoCodeStr.toString()));

            // 基本信息
            DataRowImpl tmpMoRow = new DataRowImpl();
            // The child starts as a copy of every column of the stored source order. Only the
            // fields set below differ.
            tmpMoRow.addAll(oldMoDs);

            // 编号相关
            tmpMoRow.setString("mo_code", aMoCodeStr.toString());
            tmpMoRow.setNumeric("p_qty", dsNewMoRow.getNumeric("p_qty"));

            // 产品相关
            tmpMoRow.setString("pt_code", dsNewMoRow.getString("pt_code"));
            tmpMoRow.setDate("init_pbdate", dsNewMoRow.getDate("pbdate"));
            tmpMoRow.setDate("init_pedate", dsNewMoRow.getDate("pedate"));
            tmpMoRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
            tmpMoRow.setNumeric("person_num", BigDecimal.ZERO);
            tmpMo.add(tmpMoRow);

            // 生成生产订单排程
            DataRowImpl tmpSchedRow = new DataRowImpl();
            tmpSchedRow.setString("mo_code", aMoCodeStr.toString());
            tmpSchedRow.setString("org_code", dsOrgMo.getString("org_code"));
            tmpSchedRow.setString("pl_code", dsNewMoRow.getString("pl_code"));
            tmpSchedRow.setDate("pbdate", dsNewMoRow.getDate("pbdate"));
            tmpSchedRow.setDate("pedate", dsNewMoRow.getDate("pedate"));
            tmpSchedRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
            tmpSchedRow.setNumeric("person_num", BigDecimal.ZERO);
            tmpSchedRow.setString("is_slock", "n");
            tmpSched.add(tmpSchedRow);
        }

        // 更改源头生产订单的数量
        DataRowImpl dsNewMoParam = new DataRowImpl();
        dsNewMoParam.setString("mo_str", oldMoDs.getString("mo_code"));
        dsNewMoParam.setNumeric("p_qty", NumberUtils.subtract(oldMoDs.getNumeric("p_qty"), aQty));
        dsNewMoParam.setNumeric("std_cy", BigDecimal.ZERO);
        dsNewMoParam.setString("pt_code", oldMoDs.getString("pt_code"));
        dsNewMoParam.setString("pl_code", null);
        dsNewMoParam.setDate("pbdate", oldMoDs.getDate("init_pbdate"));
        dsNewMoParam.setDate("pedate", oldMoDs.getDate("init_pedate"));

        // The source order is appended as the last row so the allocation loop below handles it
        // after every child. By then each child has added its share to fp_nn and fp_tn, so the
        // source branch keeps only the remainder. Its mo_str equals the original code, which is
        // how moCodeFlag and the lookup after the loop find it.
        dsNewMo.add(dsNewMoParam);

        /*
            重新分配生产订单拆分到默认表
         */
        // 取物料需求信息
        DataRow mtrlDsParams = DataRowImpl.create();
        mtrlDsParams.setString("org_code", dsOrgMo.getString("org_code"));
        mtrlDsParams.setString("mn_code", dsOrgMo.getString("mo_code"));
        // fp_nn and fp_tn start at zero and accumulate what the children take from each material
        // row.
        String mtrlDsSql = "select a.*,0 fp_nn,0 fp_tn from bs_mn_mtrl a where org_code=:org_code and mn_code=:mn_code";
        DataTable mtrlDs = masterDaoHelper.select(mtrlDsSql, mtrlDsParams);

        // 取bom用量需求信息
        DataRow optDsParams = DataRowImpl.create();
        optDsParams.setString("org_code", dsOrgMo.getString("org_code"));
        optDsParams.setString("mn_code", dsOrgMo.getString("mo_code"));
        String optDsSql = "select a.*,0 fp_qty from bs_mn_opts a where org_code =:org_code and mn_code=:mn_code order by seq,sku_mn_qty";
        DataTable optDs = masterDaoHelper.select(optDsSql, optDsParams);

        // 循环替代品物料需求
        while (mtrlDs.isNotEmpty()) {
            // 取第一行main_code替代物料号 物料组
            String aMainCode = mtrlDs.get(0).getString("main_code");
            DataTable subMtrlDs = new DataTable();
            List<DataRowImpl> subMtrl = mtrlDs.stream().filter(mtrl -> aMainCode.equals(mtrl.getString("main_code"))).collect(Collectors.toList());
            subMtrlDs.addRows(subMtrl);

            // 5 筛选出is_main = y的数据行
            List<DataRowImpl> isMainList = subMtrl.stream().filter(mtrl -> "y".equals(mtrl.getString("is_main"))).collect(Collectors.toList());
            //     存在主料，且用量不为0
            if (isMainList.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0311", mtrlDs.get(0).getString("mtrl_code"), aMainCode));
            }
            BigDecimal adosage = isMainList.get(0).getNumeric("dosage");
            if (NumberUtils.equal(adosage, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0312", aMainCode));
            }
            // 需求数量和已分配数量
            BigDecimal aTnQtys = subMtrlDs.stream().map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal aNnQtys = subMtrlDs.stream().map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal aSrcPqty = oldMoDs.getNumeric("p_qty");

            // 基于生产订单渐进思想拆解物料
            for (int i = 0; i < dsNewMo.size(); i++) {
                String nnFull = "";
                String tnFull = "";
                BigDecimal aFpNn = BigDecimal.ZERO;
                BigDecimal aFpTn = BigDecimal.ZERO;

                // "Full" means the group's summed quantity equals dosage times the source p_qty.
                // Neither sum changes inside this loop, so both flags are the same for every
                // order.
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

                // aQty is reused here, no longer holding the children's total. It now holds this
                // group's requirement for the current order, dosage times that order's p_qty. For
                // example, dosage 2 and p_qty 30 give 60.
                aQty = NumberUtils.multiply(adosage, dsNewMo.get(i).getNumeric("p_qty"));

                // Rows are sorted by ascending tn_qty, so the last row has the largest tn_qty. It
                // absorbs the remainder in the "full" case.
                List<DataRowImpl> subMtrlDsAfterSort = subMtrlDs.stream().sorted(Comparator.comparing(row -> row.getNumeric("tn_qty"))).collect(Collectors.toList());

                subMtrlDs.clear();
                subMtrlDs.addRows(subMtrlDsAfterSort);

                for (int j = 0; j < subMtrlDs.size(); j++) {
                    DataRow subMtrlDsRow = subMtrlDs.get(j);
                    BigDecimal annQty = BigDecimal.ZERO;
                    BigDecimal atnQty = BigDecimal.ZERO;

                    // 12 判断是否是被拆分的源头生产订单
                    boolean moCodeFlag = dsNewMo.get(i).getString("mo_str").equals(dsOrgMo.getString("mo_code"));
                    BigDecimal aTnQty = BigDecimal.ZERO;
                    int mnSeq = 1;
                    // 13 源头生产订单
                    if (moCodeFlag) {
                        String isSrc = "y";
                        // 17 生产订单不变             “y”
                        long subMtrlSeq = subMtrlDs.get(j).getLong("seq");
                        // Matches the source's material row by seq. get(0) throws if no row has
                        // that seq.
                        List<DataRowImpl> mtrlDsSomeSeq = mtrlDs.stream().filter(x -> x.getLong("seq") == subMtrlSeq).collect(Collectors.toList());
                        DataRow mtrlDsDataRow = mtrlDsSomeSeq.get(0);

                        // 14 需求数量-已拆数量
                        aTnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("tn_qty"), mtrlDsDataRow.getNumeric("fp_tn"));
                        BigDecimal nnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("nn_qty"), mtrlDsDataRow.getNumeric("fp_nn"));

                        // 15 剩余数量为负数时置为0
                        if (NumberUtils.less(aTnQty, BigDecimal.ZERO)) {
                            aTnQty = BigDecimal.ZERO;
                        }

                        // 16
                        if (NumberUtils.less(nnQty, BigDecimal.ZERO)) {
                            nnQty = BigDecimal.ZERO;
                        }

                        DataRowImpl tmpMnParam = new DataRowImpl();
                        tmpMnParam.setString("mn_code", dsNewMo.get(i).getString("mo_str"));
                        tmpMnParam.setNumeric("nn_qty", nnQty);
                        tmpMnParam.setNumeric("tn_qty", aTnQty);
                        tmpMnParam.setString("org_code", moOrgCode);
                        tmpMnParamSet(tmpMnParam, subMtrlDsRow);
                        tmpMn.add(tmpMnParam);

                        DataRow funSplitMnOptsParam = DataRowImpl.create();
                        funSplitMnOptsParam.setString("mo_code", dsNewMo.get(i).getString("mo_str"));
                        funSplitMnOptsParam.setString("is_src", isSrc);
                        funSplitMnOptsParam.setInt("seq", subMtrlDsRow.getInt("seq"));
                        funSplitMnOptsParam.setNumeric("atnQty", aTnQty);
                        bsService.funSplitMnOptsForMo(funSplitMnOptsParam, optDs, tmpOpts);

                    } else {
                        // 18 新生产订单，按比例分配物料需求
                        // 19 最后一条数据
                        if (j == subMtrlDs.size() - 1) {

                            //nn_qty > 0 and equal(nn_qty, 用量*上层生产订单的数量)
                            if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                // When the group's nn_qty is fully allocated, the last row takes
                                // whatever the earlier rows left. The group's total for this child
                                // then equals aQty exactly, and truncation in earlier rows is not
                                // lost. For example, aQty 60 with 12 already given leaves 48.
                                annQty = NumberUtils.subtract(aQty, aFpNn);
                            } else {
                                annQty = NumberUtils.multiply(dsNewMo.get(i).getNumeric("p_qty"), subMtrlDs.get(j).getNumeric("nn_qty"));
                                annQty = NumberUtils.divide(annQty, aSrcPqty);
                            }

                            // When both the source p_qty and this row's dosage are whole numbers,
                            // quantities are truncated toward zero to INT precision.
                            boolean isInt = this.isIntValue(aSrcPqty) && this.isIntValue(subMtrlDs.get(j).getNumeric("dosage"));
                            if (isInt) {
                                annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            }

                            if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                atnQty = NumberUtils.subtract(aQty, aFpTn);
                            } else {
                                atnQty = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                atnQty = NumberUtils.divide(atnQty, aSrcPqty);
                            }

                            if (isInt) {
                                atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            }
                            // The total requirement is never allowed below the outstanding
                            // requirement for this row.
                            if (NumberUtils.less(atnQty, annQty)) {
                                atnQty = annQty;
                            }
                        } else {
                            //最后一条之前的数据
                            if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                annQty = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"), aQty);
                                annQty = NumberUtils.divide(annQty, aNnQtys);
                            } else {
                                annQty = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                annQty = NumberUtils.divide(annQty, aSrcPqty);
                            }

                            if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                atnQty = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"), aQty);
                                atnQty = NumberUtils.divide(atnQty, aTnQtys);
                            } else {
                                atnQty = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                atnQty = NumberUtils.divide(atnQty, aSrcPqty);
                            }

                            boolean isInt = this.isIntValue(aSrcPqty) && this.isIntValue(subMtrlDs.get(j).getNumeric("dosage"));
                            if (isInt) {
                                annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            }
                        }

                        DataRowImpl tmpMnRow = new DataRowImpl();
                        tmpMnRow.setString("mn_code", dsNewMo.get(i).getString("mo_str"));
                        tmpMnRow.setNumeric("nn_qty", annQty);
                        tmpMnRow.setNumeric("tn_qty", atnQty);
                        tmpMnRow.setString("org_code", subMtrlDs.get(j).getString("org_code"));
                        tmpMnParamSet(tmpMnRow, subMtrlDs.get(j));
                        tmpMn.add(tmpMnRow);

                        // 累计已经拆件的
                        mtrlDs.stream().filter(o -> subMtrlDsRow.getLong("seq") == o.getLong("seq")).forEach(row -> {
                            row.setNumeric("fp_nn", NumberUtils.add(row.getNumeric("fp_nn"), tmpMnRow.getNumeric("nn_qty")));
                            row.setNumeric("fp_tn", NumberUtils.add(row.getNumeric("fp_tn"), tmpMnRow.getNumeric("tn_qty")));
                        });

                        aFpNn = NumberUtils.add(aFpNn, annQty);
                        aFpTn = NumberUtils.add(aFpTn, atnQty);

                        String isSrc = "n";
                        DataRow paramsRow = new DataRowImpl();
                        paramsRow.setString("mo_code", dsNewMo.get(i).getString("mo_str"));
                        paramsRow.setString("is_src", isSrc);
                        paramsRow.setInt("seq", subMtrlDs.get(j).getInt("seq"));
                        paramsRow.setNumeric("atnQty", atnQty);
                        bsService.funSplitMnOptsForMo(paramsRow, optDs, tmpOpts);
                    }
                }
            }
            // 删除main_code = aMainCode的数据，即替代物料列表
            List<DataRowImpl> mtrlDsList = mtrlDs.stream().filter(m -> !aMainCode.equals(m.getString("main_code"))).collect(Collectors.toList());
            mtrlDs.clear();
            mtrlDs.addRows(mtrlDsList);
        }
        if (tmpMn.isNotEmpty()) {
            updateTmpMn(tmpMn);
        }
        // 更新源头生产订单数据
        List<DataRowImpl> dsNewMoPqty = dsNewMo.stream().filter(o -> o.getString("mo_str").equals(moCode)).collect(Collectors.toList());
        BigDecimal aPqty = dsNewMoPqty.get(0).getNumeric("p_qty");
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("old_mo_code", moCode);
        dataRow.setObject("old_org_code", moOrgCode);
        dataRow.setObject("old_mo_stat", moStat);
        dataRow.setObject("old_p_qty", dsOrgMo.getNumeric("p_qty"));
        dataRow.setNumeric("p_qty", aPqty);
        dataRow.setDate("init_pbdate", aOrgPbdate);
        dataRow.setDate("init_pedate", aOrgPedate);
        masterDaoHelper.updateTable("bs_mo", dataRow);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", moOrgCode);
        bsLogDto.getBody().setString("evt_code", "EVT_BS00015");
        bsLogDto.getBody().setString("doc_code", moCode);
        bsLogDto.getBody().setInt("doc_src_type", 3);
        bsLogDto.getBody().setString("remark", this.messageHelper.get("bs.msg.3059"));

        DataRow otherRow = bsLogDto.add("bs_mo");
        otherRow.setObject("old_p_qty", dsOrgMo.getNumeric("p_qty"));
        otherRow.setObject("p_qty", aPqty);
        otherRow.setObject("old_init_pbdate", dsOrgMo.getDate("init_pbdate"));
        otherRow.setObject("init_pbdate", aOrgPbdate);
        otherRow.setObject("old_init_pedate", dsOrgMo.getDate("init_pedate"));
        otherRow.setObject("init_pedate", aOrgPedate);

        bsService.insertBsDocLog(bsLogDto);

        // Each child gets a copy of the source's RMA rows with org_code and mo_code replaced.
        String dsRmaSql = this.bsMoService.getMoRma() + "where org_code = :org_code \n" +
                "and mo_code = :mo_code";
        DataRow dsRmaParam = DataRowImpl.create();
        dsRmaParam.setString("org_code", dsOrgMo.getString("org_code"));
        dsRmaParam.setString("mo_code", dsOrgMo.getString("mo_code"));

        DataTable dsRma = masterDaoHelper.select(dsRmaSql, dsRmaParam);

        // Children are inserted with planning and receiving statuses and dates reset. mo_code_src
        // links them back for future sequence numbering.
        for (int i = 0; i < tmpMo.size(); i++) {
            DataRow tmpMoParam = tmpMo.get(i);
            tmpMoParam.setString("mo_code_src", dsOrgMo.getString("mo_code"));
            tmpMoParam.setInt("mo_mp_stat", 0);
            tmpMoParam.setDate("mo_mp_bdate", null);
            tmpMoParam.setDate("mo_mp_edate", null);
            tmpMoParam.setNumeric("pm_dpart", BigDecimal.ZERO);
            tmpMoParam.setInt("mtrl_mp_stat", 0);
            tmpMoParam.setInt("rcv_stat", 0);
            tmpMoParam.setInt("lbcre_type", 10);
            tmpMoParam.setDate("rcv_bdate", null);
            tmpMoParam.setDate("rcv_edate", null);

            masterDaoHelper.insertTable("bs_mo", tmpMoParam);

            // Works because dsNewMo's mo_str and tmpMo's mo_code were set to the same generated
            // code.
            List<DataRowImpl> bsMoSchedParamList = dsNewMo.stream().filter(o -> o.getString("mo_str").equals(tmpMoParam.getString("mo_code"))).collect(Collectors.toList());
            DataRow bsMoSchedParam = bsMoSchedParamList.get(0);

            DataRow param = DataRowImpl.create();
            param.setString("org_code", dsOrgMo.getString("org_code"));
            param.setString("mo_code", bsMoSchedParam.getString("mo_str"));
            param.setString("pl_code", bsMoSchedParam.getString("pl_code"));
            param.setDate("pbdate", bsMoSchedParam.getDate("pbdate"));
            param.setDate("pedate", bsMoSchedParam.getDate("pedate"));
            param.setNumeric("std_cy", bsMoSchedParam.getNumeric("std_cy"));
            param.setNumeric("person_num", BigDecimal.ZERO);
            param.setString("is_slock", "n");

            masterDaoHelper.insertTable("bs_mo_sched", param);

            BsLogDto bsLogDto2 = new BsLogDto();
            bsLogDto2.getBody().setString("org_code", tmpMoParam.getString("org_code"));
            bsLogDto2.getBody().setString("evt_code", "EVT_BS00015");
            bsLogDto2.getBody().setString("doc_code", tmpMoParam.getString("mo_code"));
            bsLogDto2.getBody().setInt("doc_src_type", 3);
            bsLogDto2.getBody().setString("remark", this.messageHelper.get("bs.msg.3060"));

            bsLogDto2.add("bs_mo").addAll(tmpMoParam);

            bsService.insertBsDocLog(bsLogDto2);

            DataTable insertDsRma = new DataTable();

            dsRma.forEach(row -> {
                DataRowImpl insertRow = new DataRowImpl();
                insertRow.addAll(row);
                insertRow.setString("org_code", dsOrgMo.getString("org_code"));
                insertRow.setString("mo_code", bsMoSchedParam.getString("mo_str"));

                insertDsRma.add(insertRow);
            });

            masterDaoHelper.insertTable("bs_mo_rma", insertDsRma);
        }

        /*
            重新生成BOM用量和物料需求
         */
        DataRow mnOptsParam = DataRowImpl.create();
        mnOptsParam.setString("org_code", moOrgCode);
        mnOptsParam.setString("mo_code", moCode);
        // Both source and child material and BOM rows come from tmpMn and tmpOpts. The source's
        // old rows are deleted before the new set is inserted. They were already read into memory.
        String bsMnOptsSql = "delete from bs_mn_opts where org_code=:org_code and mn_code=:mo_code";
        masterDaoHelper.update(bsMnOptsSql, mnOptsParam);

        DataRow mnMtrlParam = DataRowImpl.create();
        mnMtrlParam.setString("org_code", moOrgCode);
        mnMtrlParam.setString("mn_code", moCode);
        String bsMnMtrlSql = "delete from bs_mn_mtrl where org_code=:org_code and mn_code=:mn_code";
        masterDaoHelper.update(bsMnMtrlSql, mnMtrlParam);

        if (tmpMn.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
        }

        if (tmpOpts.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
        }

        //保存生产订单收料存储信息表
        dsNewStore.forEach(row -> {
            row.setString("mn_code", row.getString("mo_str"));
            row.setString("org_code", moOrgCode);
        });
        masterDaoHelper.insertTable("bs_mn_store", dsNewStore);

        // 通过物料的物料组计算工单与物料备料状态
        DataRow mtrlMpStatParam = DataRowImpl.create();
        mtrlMpStatParam.setString("aorg_code", dsOrgMo.getString("org_code"));
        mtrlMpStatParam.setString("amo_code", dsOrgMo.getString("mo_code"));
        mtrlMpStatParam.setString("aphase_code", dsOrgMo.getString("phase_code"));
        // Runs after the new material rows are inserted. The bs_mo row and a log entry are written
        // only when the computed status differs from the stored one.
        DataRow mtrlMpStatResult = this.bsLinkCommonInterface.bsGetMtrlMpStatForNotIms(mtrlMpStatParam);

        int amtrlMpStat = mtrlMpStatResult.getInt("mtrl_mp_stat");

        if (oldMoDs.getInt("mtrl_mp_stat") != amtrlMpStat) {
            DataRow dataRowParam = DataRowImpl.create();
            dataRowParam.setObject("old_mo_code", dsOrgMo.getObject("mo_code"));
            dataRowParam.setObject("old_org_code", dsOrgMo.getObject("org_code"));
            dataRowParam.setObject("old_mtrl_mp_stat", dsOrgMo.getObject("mtrl_mp_stat"));
            dataRowParam.setInt("mtrl_mp_stat", amtrlMpStat);

            masterDaoHelper.updateTable("bs_mo", dataRowParam);

            BsLogDto bsLogDtoForMo = new BsLogDto();
            bsLogDtoForMo.getBody().setString("org_code", dsOrgMo.getString("org_code"));
            bsLogDtoForMo.getBody().setString("evt_code", "EVT_BS00015");
            bsLogDtoForMo.getBody().setString("doc_code", dsOrgMo.getString("mo_code"));
            bsLogDtoForMo.getBody().setInt("doc_src_type", 3);

            DataRow otherRowForMo = bsLogDtoForMo.add("bs_mo");
            otherRowForMo.setObject("mtrl_mp_stat", amtrlMpStat);
            otherRowForMo.setObject("old_mtrl_mp_stat", dsOrgMo.getInt("mtrl_mp_stat"));

            bsService.insertBsDocLog(bsLogDtoForMo);
        }

        return params;
    }


}
