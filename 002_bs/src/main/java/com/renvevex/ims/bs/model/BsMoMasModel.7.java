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
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Master data model for production orders, exposed at bs/bsMoMas.
 */
@DataModel(value = "bs/bsMoMas", supportAtt = true)
public class BsMoMasModel extends MasterDataModel {
    @Autowired
    private BsService bsService;
    @Autowired
    private BsLinkCommonInterface bsLinkCommonInterface;
    @Autowired
    private BsMoService bsMoService;

    /**
     * Splits one production order into new orders plus a remainder kept under the original code.
     * It checks dates, store rows, status and quantity, generates codes, divides material and
     * option quantities, hands everything to splitDtForDataBase, then refreshes material status
     * and the queue.
     */
    @ResponseBody
    @MasterTransactional
    @RequestMapping(
            value = {"/bsMoSplit"},
            method = {RequestMethod.POST}
    )
    /**
     * 生产订单拆分
     */
    public DataRow bsMoSplit(@RequestBody final Params params) {
        DataRow dsOrgMo = (DataRow) params.getObject("dsOrgMo", DataRow.class);
        DataTable dsNewMo = (DataTable) params.getObject("dsNewMo", DataTable.class);
        DataTable dsNewStore = (DataTable) params.getObject("dsNewStore", DataTable.class);
        String aOrgCode = dsOrgMo.getString("org_code");
        Date aOrgPbdate = params.getDate("org_pbdate");
        Date aOrgPedate = params.getDate("org_pedate");
        // No new order's planned range may overlap the original order's range from the request.
        // The first overlap aborts the split and names that order's mo_str.
        dsNewMo.forEach(row -> {
            boolean overLap = BsUtils.hasOverLap(aOrgPbdate, aOrgPedate, row.getDate("pbdate"), row.getDate("pedate"));
            if (overLap) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2976", new Object[]{row.getString("mo_str")}));
            }
        });
        // An empty dsNewMo passes the overlap check trivially and is rejected here.
        if (dsNewMo.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0770", new Object[0]));
        } else {
            // Every new order must have at least one store row with the same mo_str.
            Set<String> newMoStrSet = ((Map) dsNewMo.stream().collect(Collectors.groupingBy(o -> {
                return o.getString("mo_str");
            }))).keySet();
            Set<String> newStoreMoStrSet = ((Map) dsNewStore.stream().collect(Collectors.groupingBy(o -> {
                return o.getString("mo_str");
            }))).keySet();

            for (String moStr : newMoStrSet) {
                if (!newStoreMoStrSet.contains(moStr)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0771", new Object[]{moStr}));
                }
            }

            List<String> storeMoStrList = (List) dsNewStore.stream().map((o) -> {
                return o.getString("mo_str");
            }).collect(Collectors.toList());

            for (int i = 0; i < dsNewMo.size(); ++i) {
                String moStr = dsNewMo.get(i).getString("mo_str");
                if (!storeMoStrList.contains(moStr)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0771", new Object[]{moStr}));
                }
            }

            BigDecimal aQty = BigDecimal.ZERO;
            DataTable tmpMo = new DataTable();
            DataTable tmpMn = new DataTable();
            DataTable tmpOpts = new DataTable();
            DataTable tmpSched = new DataTable();
            DataRowImpl.create();
            String masMoSql = "select bs_mo.*, \nbs_mo_sched.pl_code, \nbs_pl.pl_name, \nbs_mo_sched.person_num, \nbs_mo_sched.std_cy, \nbs_mo_mas.pro_code, \nbs_mo_mas.mo_level, \nbs_mo_mas.wc_code, \nbs_mo_mas.team_code, \nbs_mo_mas.use_job, \nbs_mo_mas.use_job_lb, \nbs_mo_mas.prod_fixtp_ver \nfrom bs_mo \nleft join bs_mo_mas on bs_mo.org_code = bs_mo_mas.org_code and bs_mo.mo_code = bs_mo_mas.mo_code \nleft join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code \nleft join bs_pl on bs_mo_sched.org_code=bs_pl.org_code and bs_mo_sched.pl_code=bs_pl.pl_code \nleft join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code \nwhere bs_mo.org_code = :org_code and bs_mo.mo_code = :mo_code ";
            // The stored order, with its mas, schedule and line columns, is the template copied
            // into every new order row. Its state, not the caller's copy, is what gets checked
            // below.
            DataRow oldMoDs = this.masterDaoHelper.selectOne(masMoSql, dsOrgMo);
            Params judgeParam = new Params();
            judgeParam.setString("org_code", dsOrgMo.getString("org_code"));
            judgeParam.setString("mo_code", dsOrgMo.getString("mo_code"));
            this.judgeCanSplitOrDel(judgeParam);
            // Only orders with mo_stat 1 or 5 can be split, and not when is_cancel, is_over or
            // is_tf_lock is "y".
            if (1 != oldMoDs.getInt("mo_stat") && 5 != oldMoDs.getInt("mo_stat")) {
                throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(oldMoDs, "mo_code", "mo_stat"));
            } else if ("y".equals(oldMoDs.getString("is_cancel"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0544", new Object[]{oldMoDs.getString("mo_code")}));
            } else if ("y".equals(oldMoDs.getString("is_over"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0545", new Object[]{oldMoDs.getString("mo_code")}));
            } else if ("y".equals(oldMoDs.getString("is_tf_lock"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0689", new Object[]{oldMoDs.getString("mo_code")}));
            } else if (NumberUtils.notEqual(oldMoDs.getNumeric("p_qty"), dsOrgMo.getNumeric("p_qty"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0546", new Object[]{oldMoDs.getString("mo_code")}));
            } else {
                // Any bs_anay_info row with anay_info_stat 1 blocks the split, and the message
                // names the smallest such type.
                String dsAnalySql = "select min(anay_info_type) anay_info_type \nfrom bs_anay_info \nwhere anay_info_stat = 1 ";
                DataRow dsAnaly = this.masterDaoHelper.selectOne(dsAnalySql);
                if (dsAnaly != null && dsAnaly.existsAndNotEmpty("anay_info_type")) {
                    String anayInfoType = this.columnMapHelper.getColumnValueName("anay_info_type", dsAnaly.getInt("anay_info_type"));
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0753", new Object[]{anayInfoType}));
                } else {
                    String moCodeSql = "select bs_mo.org_code, bs_mo.mo_code,bs_mo.mo_code_src,bs_mo.created_date  \nfrom bs_mo  \nwhere bs_mo.org_code = :org_code \nand bs_mo.mo_code_src = :mo_code_src \n";
                    DataRow moCodeParam = DataRowImpl.create();
                    moCodeParam.setString("org_code", dsOrgMo.getString("org_code"));
                    moCodeParam.setString("mo_code_src", dsOrgMo.getString("mo_code"));
                    DataTable moCodeDt = this.masterDaoHelper.select(moCodeSql, moCodeParam);
                    int nextSeq = 1;
                    // Earlier splits of this order are found by mo_code_src, and numbering
                    // continues after the highest numeric suffix. Suffixes are compared as
                    // integers so X-10 beats X-9, e.g. existing give X-4 next. Without
                    // earlier splits, codes start at X-1.
                    if (moCodeDt.isNotEmpty()) {
                        // highest numeric suffix after the last "-" among existing split orders
                        String maxMoCode = ((DataRowImpl)moCodeDt.stream().max(Comparator.comparing((moRow) -> {
                            return Integer.parseInt(moRow.getString("mo_code").substring(moRow.getString("mo_code").lastIndexOf("-") + 1));
                        })).get()).getString("mo_code");
                        String maxSeq = maxMoCode.substring(maxMoCode.lastIndexOf("-") + 1);
                        nextSeq = Integer.parseInt(maxSeq) + 1;
                    }

                    int dsNewMoSeq = 1;

                    for (int i = 0; i < dsNewMo.size(); ++i) {
                        DataRow dsNewMoRow = dsNewMo.get(i);
                        String aMoStr = dsNewMoRow.getString("mo_str");
                        String aMoCode = dsOrgMo.getString("mo_code");
                        StringBuilder aMoCodeStr = new StringBuilder();
                        if (moCodeDt.isNotEmpty()) {
                            aMoCodeStr.append(aMoCode).append("-").append(nextSeq++);
                        } else {
                            aMoCodeStr.append(aMoCode).append("-").append(dsNewMoSeq++);
                        }

                        // This sums the new orders' quantities, and the original keeps the rest,
                        // e.g. 100 split into 30 and 20 leaves 50.
                        aQty = NumberUtils.add(aQty, dsNewMoRow.getNumeric("p_qty"));
                        // aMoStr keeps the caller's key so that store rows still match after
                        // mo_str is replaced by the generated code. The generated code is written
                        // into those store rows' mn_code.
                        dsNewMoRow.setString("mo_str", aMoCodeStr.toString());
                        dsNewStore.stream().filter((store) -> {
                            return store.getString("mo_str").equals(aMoStr);
                        }).forEach((store) -> {
                            store.setString("mn_code", aMoCodeStr.toString());
                        });
                        // Each new order starts as a full copy of the original's columns. Only the
                        // code, quantity, pt and tp codes, initial dates, std_cy and person_num
                        // are overridden.
                        DataRowImpl tmpMoRow = new DataRowImpl();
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

                    // The original order is added to dsNewMo as the last row, keyed by its own
                    // code, with the leftover quantity and std_cy 0. The material, option and
                    // database steps then treat it as one more target.
                    DataRowImpl dsNewMoParam = new DataRowImpl();
                    dsNewMoParam.setString("mo_str", oldMoDs.getString("mo_code"));
                    dsNewMoParam.setNumeric("p_qty", NumberUtils.subtract(oldMoDs.getNumeric("p_qty"), aQty));
                    dsNewMoParam.setNumeric("std_cy", BigDecimal.ZERO);
                    dsNewMoParam.setString("pt_code", oldMoDs.getString("pt_code"));
                    dsNewMoParam.setString("pl_code", oldMoDs.getString("pl_code"));
                    dsNewMoParam.setDate("pbdate", oldMoDs.getDate("init_pbdate"));
                    dsNewMoParam.setDate("pedate", oldMoDs.getDate("init_pedate"));
                    dsNewMo.add(dsNewMoParam);
                    // Generated codes all end in "-n", so only the row appended above matches the
                    // original code. Its init dates are replaced by the range the caller sent.
                    List<DataRowImpl> oldDsNewMoList = (List)dsNewMo.stream().filter((o) -> {
                        return dsOrgMo.getString("mo_code").equals(o.getString("mo_str"));
                    }).collect(Collectors.toList());
                    DataRow oldDsNewMoRow = oldDsNewMoList.get(0);
                    oldDsNewMoRow.setDate("init_pbdate", aOrgPbdate);
                    oldDsNewMoRow.setDate("init_pedate", aOrgPedate);
                    DataRow mtrlDsParams = DataRowImpl.create();
                    mtrlDsParams.setString("org_code", aOrgCode);
                    mtrlDsParams.setString("mn_code", dsOrgMo.getString("mo_code"));
                    // fp_nn and fp_tn start at 0 and accumulate what each material row has
                    // allocated to the orders processed so far.
                    String mtrlDsSql = "select a.*,0 fp_nn,0 fp_tn from bs_mn_mtrl a where org_code=:org_code and mn_code=:mn_code";
                    DataTable mtrlDs = this.masterDaoHelper.select(mtrlDsSql, mtrlDsParams);
                    DataRow optDsParams = DataRowImpl.create();
                    optDsParams.setString("org_code", aOrgCode);
                    optDsParams.setString("mn_code", dsOrgMo.getString("mo_code"));
                    String optDsSql = "select a.* , \n0 fp_qty \nfrom bs_mn_opts a \nwhere org_code =:org_code \nand mn_code=:mn_code \norder by seq,sku_mn_qty";
                    DataTable optDs = this.masterDaoHelper.select(optDsSql, optDsParams);

                    // Materials are handled one main_code group at a time. Each pass removes its
                    // group at the end, so the loop stops once every group is done.
                    while(mtrlDs.isNotEmpty()) {
                        String aMainCode = mtrlDs.get(0).getString("main_code");
                        DataTable subMtrlDs = new DataTable();
                        List<DataRowImpl> subMtrl = (List)mtrlDs.stream().filter((mtrl) -> {
                            return aMainCode.equals(mtrl.getString("main_code"));
                        }).collect(Collectors.toList());
                        subMtrlDs.addRows(subMtrl);
                        List<DataRowImpl> isMainList = (List)subMtrlDs.stream().filter((mtrl) -> {
                            return "y".equals(mtrl.getString("is_main"));
                        }).collect(Collectors.toList());
                        // Each group needs an is_main row, and that row's dosage must be non-zero
                        // because it scales the requirement.
                        if (isMainList.size() == 0) {
                            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0311", new Object[]{mtrlDs.get(0).getString("mtrl_code"), aMainCode}));
                        }

                        BigDecimal adosage = isMainList.get(0).getNumeric("dosage");
                        if (NumberUtils.equal(adosage, BigDecimal.ZERO)) {
                            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0312", new Object[]{aMainCode}));
                        }

                        BigDecimal aTnQtys = (BigDecimal)subMtrlDs.stream().map((o) -> {
                            return o.getNumeric("tn_qty");
                        }).reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal aNnQtys = (BigDecimal)subMtrlDs.stream().map((o) -> {
                            return o.getNumeric("nn_qty");
                        }).reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal aSrcPqty = oldMoDs.getNumeric("p_qty");

                        // New orders are processed before the remainder row, which was appended
                        // last. Their allocations accumulate in fp_nn and fp_tn, so the remainder
                        // row receives only what the new orders left over.
                        for (int j = 0; j < dsNewMo.size(); ++j) {
                            String nnFull = "";
                            String tnFull = "";
                            BigDecimal aFpNn = BigDecimal.ZERO;
                            BigDecimal aFpTn = BigDecimal.ZERO;
                            // nnFull (and tnFull below) is "y" only when the group's total exactly
                            // equals dosage × the original p_qty, e.g. dosage 2 and p_qty 100 need
                            // 200. Neither flag depends on j.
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

                            // aQty is reused here. The split total has already gone into the
                            // remainder row, and from now on aQty holds this group's requirement
                            // for the current order, dosage × p_qty, e.g. 2 × 30 = 60.
                            aQty = NumberUtils.multiply(adosage, dsNewMo.get(j).getNumeric("p_qty"));
                            // Rows are sorted ascending by tn_qty, so the row with the largest
                            // tn_qty comes last and absorbs the rounding leftover in the z == size
                            // - 1 branch.
                            List<DataRowImpl> subMtrlDsAfterSort = (List)subMtrlDs.stream().sorted(Comparator.comparing((subRow) -> {
                                return subRow.getNumeric("tn_qty");
                            })).collect(Collectors.toList());
                            subMtrlDs.clear();
                            subMtrlDs.addRows(subMtrlDsAfterSort);

                            for (int z = 0; z < subMtrlDs.size(); ++z) {
                                BigDecimal annQty = BigDecimal.ZERO;
                                BigDecimal atnQty = BigDecimal.ZERO;
                                boolean moCodeFlag = dsNewMo.get(j).getString("mo_str").equals(dsOrgMo.getString("mo_code"));
                                BigDecimal aTnQty = BigDecimal.ZERO;
                                // mnSeq restarts at 1 for every row, so the first remainder row
                                // for a code gets seq 1 and each later one takes the highest seq
                                // already in tmpMn for that code plus 1. Rows for new orders copy
                                // the source seq instead.
                                long mnSeq = 1L;
                                // The remainder row keeps the original code. It takes the source
                                // row's quantities minus what earlier orders took, e.g. tn_qty 200
                                // with fp_tn 60 gives 140, and negatives are clamped to 0.
                                if (moCodeFlag) {
                                    String isSrc = "y";
                                    String newMoStr = dsNewMo.get(j).getString("mo_str");
                                    long subMtrlSeq = subMtrlDs.get(z).getLong("seq");
                                    List<DataRowImpl> mtrlDsSomeSeq = (List)mtrlDs.stream().filter((mtrlRow) -> {
                                        return mtrlRow.getLong("seq") == subMtrlSeq;
                                    }).collect(Collectors.toList());
                                    // This takes the first original material row with the same
                                    // seq.
                                    DataRow mtrlDsDataRow = mtrlDsSomeSeq.get(0);
                                    aTnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("tn_qty"), mtrlDsDataRow.getNumeric("fp_tn"));
                                    BigDecimal nnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("nn_qty"), mtrlDsDataRow.getNumeric("fp_nn"));
                                    if (NumberUtils.less(aTnQty, BigDecimal.ZERO)) {
                                        aTnQty = BigDecimal.ZERO;
                                    }

                                    if (NumberUtils.less(nnQty, BigDecimal.ZERO)) {
                                        nnQty = BigDecimal.ZERO;
                                    }

                                    DataRowImpl tmpMnParam = new DataRowImpl();
                                    tmpMnParam.setString("mn_code", dsNewMo.get(j).getString("mo_str"));
                                    tmpMnParam.setNumeric("nn_qty", nnQty);
                                    tmpMnParam.setNumeric("tn_qty", aTnQty);
                                    tmpMnParam.setString("org_code", aOrgCode);
                                    if (tmpMn.isNotEmpty()) {
                                        List<String> mnCodeList = (List)tmpMn.stream().map((o) -> {
                                            return o.getString("mn_code");
                                        }).collect(Collectors.toList());
                                        if (mnCodeList.contains(newMoStr)) {
                                            long maxSeq = ((DataRowImpl)tmpMn.stream().filter((o) -> {
                                                return newMoStr.equals(o.getString("mn_code"));
                                            }).max(Comparator.comparing((o) -> {
                                                return o.getLong("seq");
                                            })).get()).getLong("seq");
                                            tmpMnParam.setLong("seq", maxSeq + 1L);
                                        } else {
                                            long seqNo = mnSeq;
                                            ++mnSeq;
                                            tmpMnParam.setLong("seq", seqNo);
                                        }
                                    } else {
                                        long seqNo = mnSeq;
                                        ++mnSeq;
                                        tmpMnParam.setLong("seq", seqNo);
                                    }

                                    DataRow subMtrlDsRow = subMtrlDs.get(z);
                                    this.tmpMnParamSet(tmpMnParam, subMtrlDsRow);
                                    tmpMn.add(tmpMnParam);
                                    DataRow funSplitMnOptsParam = DataRowImpl.create();
                                    funSplitMnOptsParam.setString("mo_code", dsNewMo.get(j).getString("mo_str"));
                                    funSplitMnOptsParam.setString("is_src", isSrc);
                                    funSplitMnOptsParam.setLong("seq", subMtrlDsRow.getLong("seq"));
                                    funSplitMnOptsParam.setNumeric("atnQty", aTnQty);
                                    // Options for this material row are split using the tn_qty
                                    // just assigned; is_src "y" marks the remainder order, and "n"
                                    // is used for new orders.
                                    this.bsService.funSplitMnOptsForMo(funSplitMnOptsParam, optDs, tmpOpts);
                                } else {
                                    // For the last row of the group, a fully issued group gets
                                    // this order's requirement minus what the earlier rows got, so
                                    // the group still sums to dosage × p_qty despite rounding
                                    // down. Otherwise the row is scaled like the others.
                                    if (z == subMtrlDs.size() - 1) {
                                        if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                            annQty = NumberUtils.subtract(aQty, aFpNn);
                                        } else {
                                            BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(z).getNumeric("nn_qty"), dsNewMo.get(j).getNumeric("p_qty"));
                                            annQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                                        }

                                        // Quantities are truncated with RoundingMode.DOWN. They go
                                        // to whole numbers when both the original p_qty and the
                                        // row's dosage are integers, and to QTY precision
                                        // otherwise.
                                        boolean isInt = this.isIntValue(aSrcPqty) && this.isIntValue(subMtrlDs.get(z).getNumeric("dosage"));
                                        if (isInt) {
                                            annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                        } else {
                                            annQty = annQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                                        }

                                        if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                            atnQty = NumberUtils.subtract(aQty, aFpTn);
                                        } else {
                                            BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(z).getNumeric("tn_qty"), dsNewMo.get(j).getNumeric("p_qty"));
                                            atnQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                                        }

                                        if (isInt) {
                                            atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                        } else {
                                            atnQty = atnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                                        }

                                        // On the last row tn_qty is raised to at least nn_qty.
                                        if (NumberUtils.less(atnQty, annQty)) {
                                            atnQty = annQty;
                                        }
                                    } else {
                                        BigDecimal multiplyResult;
                                        // When the group is fully issued, this order's requirement
                                        // is spread in proportion to each row's issued quantity,
                                        // e.g. aQty 60, row nn_qty 50 and group total 200 give 15.
                                        // Otherwise the row is scaled by the order's share of the
                                        // original, e.g. nn_qty 60 × 30 / 100 = 18.
                                        if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                            multiplyResult = NumberUtils.multiply(subMtrlDs.get(z).getNumeric("nn_qty"), aQty);
                                            annQty = NumberUtils.divide(multiplyResult, aNnQtys);
                                        } else {
                                            multiplyResult = NumberUtils.multiply(subMtrlDs.get(z).getNumeric("nn_qty"), dsNewMo.get(j).getNumeric("p_qty"));
                                            annQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                                        }

                                        if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                            multiplyResult = NumberUtils.multiply(subMtrlDs.get(z).getNumeric("tn_qty"), aQty);
                                            atnQty = NumberUtils.divide(multiplyResult, aTnQtys);
                                        } else {
                                            multiplyResult = NumberUtils.multiply(subMtrlDs.get(z).getNumeric("tn_qty"), dsNewMo.get(j).getNumeric("p_qty"));
                                            atnQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                                        }

                                        boolean isInt = this.isIntValue(aSrcPqty) && this.isIntValue(subMtrlDs.get(z).getNumeric("dosage"));
                                        if (isInt) {
                                            annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                            atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                        } else {
                                            annQty = annQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                                            atnQty = atnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                                        }
                                    }

                                    DataRow tmpMnRow = DataRowImpl.create();
                                    tmpMnRow.setString("mn_code", dsNewMo.get(j).getString("mo_str"));
                                    tmpMnRow.setNumeric("nn_qty", annQty);
                                    tmpMnRow.setNumeric("tn_qty", atnQty);
                                    tmpMnRow.setString("org_code", subMtrlDs.get(z).getString("org_code"));
                                    tmpMnRow.setLong("seq", subMtrlDs.get(z).getLong("seq"));
                                    this.tmpMnParamSet(tmpMnRow, subMtrlDs.get(z));
                                    tmpMn.add((DataRowImpl)tmpMnRow);

                                    // Recording the allocation against the source row is what lets
                                    // the remainder pass subtract it. Without it the original
                                    // order would again receive the full source quantity.
                                    for(int k = 0; k < mtrlDs.size(); ++k) {
                                        long mtrlSeq = mtrlDs.get(k).getLong("seq");
                                        if (subMtrlDs.get(z).getLong("seq") == mtrlSeq) {
                                            mtrlDs.get(k).setNumeric("fp_nn", NumberUtils.add(mtrlDs.get(k).getNumeric("fp_nn"), annQty));
                                            mtrlDs.get(k).setNumeric("fp_tn", NumberUtils.add(mtrlDs.get(k).getNumeric("fp_tn"), atnQty));
                                        }
                                    }

                                    aFpNn = NumberUtils.add(aFpNn, annQty);
                                    aFpTn = NumberUtils.add(aFpTn, atnQty);
                                    String isSrc = "n";
                                    DataRow paramsRow = new DataRowImpl();
                                    paramsRow.setString("mo_code", dsNewMo.get(j).getString("mo_str"));
                                    paramsRow.setString("is_src", isSrc);
                                    paramsRow.setLong("seq", subMtrlDs.get(z).getLong("seq"));
                                    paramsRow.setNumeric("atnQty", atnQty);
                                    this.bsService.funSplitMnOptsForMo(paramsRow, optDs, tmpOpts);
                                }
                            }
                        }

                        List<DataRowImpl> mtrlDsList = (List)mtrlDs.stream().filter((m) -> {
                            return !aMainCode.equals(m.getString("main_code"));
                        }).collect(Collectors.toList());
                        mtrlDs.clear();
                        mtrlDs.addRows(mtrlDsList);
                    }

                    // tmpMn is written only when at least one material row was produced.
                    if (tmpMn.isNotEmpty()) {
                        this.updateTmpMn(tmpMn);
                    }

                    DataRow allMoParam = DataRowImpl.create();
                    allMoParam.setString("org_code", aOrgCode);
                    allMoParam.setString("mo_code", dsOrgMo.getString("mo_code"));
                    allMoParam.setString("is_cancel", "n");
                    String bsMoTpSql = this.bsMoService.getMoTpSql() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoTpDs = this.masterDaoHelper.select(bsMoTpSql, allMoParam);
                    String bsMoTpstruSql = this.bsMoService.getMoTpStruSql() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoTpstruDs = this.masterDaoHelper.select(bsMoTpstruSql, allMoParam);
                    String bsMoTpWpSql = this.bsMoService.getMoTpWpSql() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoTpWpDs = this.masterDaoHelper.select(bsMoTpWpSql, allMoParam);
                    String bsMoLbStdaccSql = this.bsMoService.getMoLbStdacc() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoLbStdaccDs = this.masterDaoHelper.select(bsMoLbStdaccSql, allMoParam);
                    String bsMoFstSql = this.bsMoService.getMoFst() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoFstDs = this.masterDaoHelper.select(bsMoFstSql, allMoParam);
                    String bsMoMtrllocSql = this.bsMoService.getMoMtrlloc() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoMtrllocDs = this.masterDaoHelper.select(bsMoMtrllocSql, allMoParam);
                    String bsMoMnMtoolSql = this.bsMoService.getMoMnMtool() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoMnMtoolDs = this.masterDaoHelper.select(bsMoMnMtoolSql, allMoParam);
                    String bsMoMnPostSql = this.bsMoService.getMoMnPost() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoMnPostDs = this.masterDaoHelper.select(bsMoMnPostSql, allMoParam);
                    String bsMoRmaSql = this.bsMoService.getMoRma() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoRmaDs = this.masterDaoHelper.select(bsMoRmaSql, allMoParam);
                    // Only the latest seq per mo_tpwp_id and wu_code is carried over, and only
                    // rows with is_cancel "n".
                    String dsProgWpSql = "with tmp_seq as ( \nselect max(seq) seq \nfrom bs_mo_prog_wp \nwhere org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id,wu_code ) \nselect bs_mo_prog_wp.* from \nbs_mo_prog_wp  \nwhere org_code=:org_code \nand mo_code=:mo_code \nand exists(select 1 from tmp_seq x where bs_mo_prog_wp.seq=x.seq) and is_cancel=:is_cancel";
                    DataTable dsProgWp = this.masterDaoHelper.select(dsProgWpSql, allMoParam);
                    // This uses the same latest-seq and is_cancel filter as the progress rows
                    // above.
                    String dsSchedWpSql = "with tmp_seq as \n(select max(seq) seq \nfrom bs_mo_sched_wp where org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id,wu_code ) \nselect bs_mo_sched_wp.* \nfrom bs_mo_sched_wp \nwhere org_code=:org_code \nand mo_code=:mo_code \nand exists(select 1 from tmp_seq x where bs_mo_sched_wp.seq=x.seq) and is_cancel=:is_cancel ";
                    DataTable dsSchedWp = this.masterDaoHelper.select(dsSchedWpSql, allMoParam);
                    String dsTpWpSql = "select a.*,null new_mo_tpwp_id from bs_mo_tpwp a where org_code=:org_code and mo_code=:mo_code";
                    DataTable dsTpWp = this.masterDaoHelper.select(dsTpWpSql, allMoParam);
                    DataRow getMoPrewkDsParam = DataRowImpl.create();
                    getMoPrewkDsParam.setString("aorg_code", dsOrgMo.getString("org_code"));
                    getMoPrewkDsParam.setString("amo_code", dsOrgMo.getString("mo_code"));
                    getMoPrewkDsParam.setLong("aseq", -1L);
                    DataRow getMoPrewkDsResult = this.bsService.bsGetMoPrewkDs(getMoPrewkDsParam);
                    int amoprewkStat = getMoPrewkDsResult.getInt("amoprewk_stat");
                    DataTable dsItem = (DataTable) getMoPrewkDsResult.getObject("ds_item", DataTable.class);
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
                    splitParam.setString("is_mas", "y");
                    splitParam.setObject("ds_item", dsItem);
                    splitParam.setInt("amoprewk_stat", amoprewkStat);
                    this.bsService.splitDtForDataBase(splitParam);
                    DataRow mtrlMpStatParam = DataRowImpl.create();
                    mtrlMpStatParam.setString("aorg_code", dsOrgMo.getString("org_code"));
                    mtrlMpStatParam.setString("amo_code", dsOrgMo.getString("mo_code"));
                    mtrlMpStatParam.setString("aphase_code", dsOrgMo.getString("phase_code"));
                    DataRow mtrlMpStatResult = this.bsLinkCommonInterface.bsGetMtrlMpStat(mtrlMpStatParam);
                    int amtrlMpStat = mtrlMpStatResult.getInt("mtrl_mp_stat");
                    // The material status is recomputed after the split, and only a change updates
                    // bs_mo and writes a doc log entry. The comparison uses the stored value,
                    // while the update key and the logged old value come from the caller's row.
                    if (oldMoDs.getInt("mtrl_mp_stat") != amtrlMpStat) {
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setObject("old_mo_code", dsOrgMo.getObject("mo_code"));
                        dataRow.setObject("old_org_code", dsOrgMo.getObject("org_code"));
                        dataRow.setObject("old_mtrl_mp_stat", dsOrgMo.getObject("mtrl_mp_stat"));
                        dataRow.setInt("mtrl_mp_stat", amtrlMpStat);
                        this.masterDaoHelper.updateTable("bs_mo", dataRow);
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody().setString("org_code", dsOrgMo.getString("org_code"));
                        bsLogDto.getBody().setString("evt_code", "EVT_BS00015");
                        bsLogDto.getBody().setString("doc_code", dsOrgMo.getString("mo_code"));
                        bsLogDto.getBody().setInt("doc_src_type", 3);
                        DataRow otherRow = bsLogDto.add("bs_mo");
                        otherRow.setObject("mtrl_mp_stat", amtrlMpStat);
                        otherRow.setObject("old_mtrl_mp_stat", dsOrgMo.getInt("mtrl_mp_stat"));
                        this.bsService.insertBsDocLog(bsLogDto);
                    }

                    // The remainder row's quantity is the original order's new p_qty. It is passed
                    // to the refresh queue together with the old p_qty.
                    List<DataRowImpl> dsNewMoPqty = (List)dsNewMo.stream().filter((o) -> {
                        return o.getString("mo_str").equals(dsOrgMo.getString("mo_code"));
                    }).collect(Collectors.toList());
                    BigDecimal aPqty = dsNewMoPqty.get(0).getNumeric("p_qty");
                    this.bsMoService.aboutMoUseBsRefreshQueue(dsOrgMo, dsOrgMo.getNumeric("p_qty"), aPqty, 121);
                    return params;
                }
            }
        }
    }

}
