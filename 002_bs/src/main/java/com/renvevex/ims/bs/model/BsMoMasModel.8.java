package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "bs/bsMoMas", supportAtt = true)
public class BsMoMasModel extends MasterDataModel {
    @Autowired
    private BsService bsService;

    /**
     * Returns std_cy for the new line. When the line's pl_type is 0, the value is recomputed for
     * the order's product on that line. Any other pl_type gives zero.
     */
    public DataRow getNewPlCodeForStdCy(Params params) {
        DataRow result = new DataRowImpl();
        DataRow bsMo = (DataRow) params.getObject("bs_mo", DataRow.class);
        String newPlCode = params.getString("new_pl_code");
        String orgCode = bsMo.getString("org_code");
        String prodCode = bsMo.getString("prod_code");
        // 判断新的工艺路线是否为标准工艺路线
        DataRow newPlCodeParam = DataRowImpl.create();
        newPlCodeParam.setString("model_code", "bs_pl");
        newPlCodeParam.setLong("check_type", 1L);
        newPlCodeParam.setString("org_code", orgCode);
        newPlCodeParam.setString("pl_code", newPlCode);
        DataRow bsPl = this.checkHelper.checkData(newPlCodeParam);
        if (0 == bsPl.getInt("pl_type")) {
            // 新的工艺路线不是标准工艺路线需要重新计算新的定额产量
            DataRow rowParam = DataRowImpl.create();
            rowParam.setString("aorg_code", orgCode);
            rowParam.setString("aprod_code", prodCode);
            rowParam.setString("apl_code", newPlCode);
            rowParam.setInt("abom_side", 0);
            DataTable stdCyTable = this.bsService.bsGetStdCyDataSet(rowParam);
            // No standard output found for the product on that line is an error naming both codes.
            if (stdCyTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0598", new Object[]{prodCode, newPlCode}));
            }
            // Only the first row is used when several come back.
            result.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));
        } else {
            result.setNumeric("std_cy", BigDecimal.ZERO);
        }
        return result;
    }

    /**
     * Builds one split order row (mo_dt) and its production store rows (bs_mo_store_dt). It
     * rejects the split on the first time clash, whether with the original order, with another
     * live order on the line, or with an earlier draft.
     */
    public DataRow splitDt(Params params) {
        DataRow result = new DataRowImpl();
        //  工单表
        DataRow bsMo = (DataRow) params.getObject("bs_mo", DataRow.class);
        //  拆分数据
        DataRow splitParam = (DataRow) params.getObject("split_param", DataRow.class);
        //  工单初始化数据
        DataTable newMoDt = (DataTable) params.getObject("new_mo_dt", DataTable.class);
        int num = params.getInt("num");
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date oldPbdate = splitParam.getDate("old_pbdate");
        Date oldPedate = splitParam.getDate("old_pedate");
        Date newPbdate = splitParam.getDate("new_pbdate");
        Date newPedate = splitParam.getDate("new_pedate");
        String oldPlCode = bsMo.getString("pl_code");
        String newPlCode = splitParam.getString("new_pl_code");
        // The original order's dates are checked against the new dates only when the split stays
        // on the same non-empty line. A different line skips this check.
        if ((!newPlCode.isEmpty()) && oldPlCode.equals(newPlCode)) {
            //比较新增时间与原时间是否有交集
            boolean overLap = BsUtils.hasOverLap(oldPbdate, oldPedate, newPbdate, newPedate);
            if (overLap) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0548", new Object[0]));
            }
        }

        StringBuilder str = new StringBuilder();
        //  新工单
        DataRow moDt = new DataRowImpl();
        moDt.setString("global_id", this.uuidHelper.next());
        // With num 2, mo_str is "新工单-2". This string links the store rows below to this order row
        // and names the draft in bs.msg.0549, so each call needs its own num.
        moDt.setString("mo_str", str.append("新工单").append("-").append(num).toString());

        moDt.setNumeric("p_qty", splitParam.getNumeric("split_num"));

        moDt.setString("pt_code", splitParam.getString("new_pt_code"));
        // pt_code is set even when it is empty. The name is looked up only when a code is present.
        if (splitParam.existsAndNotEmpty("new_pt_code")) {
            DataRow row4 = DataRowImpl.create();
            row4.setString("org_code", bsMo.getString("org_code"));
            row4.setString("pt_code", splitParam.getString("new_pt_code"));
            DataRow ptDt = getPtDt(row4);
            moDt.setString("pt_name", ptDt.getString("pt_name"));
        }
        moDt.setString("pl_code", splitParam.getString("new_pl_code"));
        if (splitParam.existsAndNotEmpty("new_pl_code")) {
            DataRow row5 = DataRowImpl.create();
            row5.setString("org_code", bsMo.getString("org_code"));
            row5.setString("pl_code", splitParam.getString("new_pl_code"));
            DataRow plDt = getPlDt(row5);
            moDt.setString("pl_name", plDt.getString("pl_name"));
        }
         BigDecimal stdCy = BigDecimal.ZERO;
        // When cal_res_type is 1, std_cy is taken from the caller. Any other value recomputes it
        // from the order's product and phase together with the new tp_code.
        if (1 == bsMo.getInt("cal_res_type")) {
            moDt.setNumeric("std_cy", splitParam.getNumeric("new_std_cy"));
        } else {
            //  按新工序重新取标准产量
            DataRow moCyForDiscreteParam = DataRowImpl.create();
            moCyForDiscreteParam.setString("org_code", bsMo.getString("org_code"));
            moCyForDiscreteParam.setString("prod_code", bsMo.getString("prod_code"));
            moCyForDiscreteParam.setString("phase_code", bsMo.getString("phase_code"));
            moCyForDiscreteParam.setString("tp_code", splitParam.getString("new_tp_code"));
            DataRow stdCyRow = this.bsService.getMoCyForDiscrete(moCyForDiscreteParam);
            moDt.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
        }
        moDt.setDate("pbdate", newPbdate);
        moDt.setDate("pedate", newPedate);
        moDt.setString("tp_code", splitParam.getString("new_tp_code"));
        // Unlike the pt and pl names, the tp name lookup runs even when new_tp_code is empty.
        DataRow tpParam = DataRowImpl.create();
        tpParam.setString("org_code", bsMo.getString("org_code"));
        tpParam.setString("tp_code", splitParam.getString("new_tp_code"));
        DataRow tpDt = getTpDt(tpParam);
        moDt.setString("tp_name", tpDt.getString("tp_name"));
        // A missing or empty person count becomes zero rather than null.
        if (splitParam.notExistsOrIsEmpty("new_person_num")) {
            moDt.setNumeric("person_num", BigDecimal.ZERO);
        } else {
            moDt.setNumeric("person_num", splitParam.getNumeric("new_person_num"));
        }
        //  判断拆分是否与现有产线占用时间冲突
        if (!newPlCode.isEmpty()) {
            // Other live orders count here only if they are in status 1, 2, 3 or 5, not over, not
            // cancelled, and in the same org and on the new line. The order being split is
            // excluded because its own slot was already compared above. The WHERE conditions on
            // bs_mo drop schedule rows that have no matching order, even though the join is a left
            // join.
            String dsMosSql = "select bs_mo_sched.org_code, \n" +
                    " bs_mo_sched.mo_code, \n" +
                    " bs_mo_sched.pl_code, \n" +
                    " bs_mo_sched.pbdate, \n" +
                    " bs_mo_sched.pedate  \n" +
                    "from bs_mo_sched \n" +
                    "left join bs_mo on bs_mo.mo_code = bs_mo_sched.mo_code and bs_mo.org_code = bs_mo_sched.org_code \n" +
                    "where bs_mo.mo_stat in (1,2,3,5) \n" +
                    "and bs_mo.is_over = 'n' \n" +
                    "and bs_mo.is_cancel  = 'n' \n" +
                    "and bs_mo.org_code = :org_code \n" +
                    "and bs_mo.mo_code <> :mo_code \n" +
                    "and bs_mo_sched.pl_code = :pl_code";
            DataRow dsMosParam = DataRowImpl.create();
            dsMosParam.setString("org_code", bsMo.getString("org_code"));
            dsMosParam.setString("pl_code", newPlCode);
            dsMosParam.setString("mo_code", bsMo.getString("mo_code"));
            DataTable dsMos = masterDaoHelper.select(dsMosSql, dsMosParam);
            for (int i = 0; i < dsMos.size(); i++) {
                Date plPbdate = dsMos.get(i).getDate("pbdate");
                Date plPedate = dsMos.get(i).getDate("pedate");
                // The first clash aborts the split, and the message names that order's mo_code.
                if (BsUtils.hasOverLap(plPbdate, plPedate, newPbdate, newPedate)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0690", new Object[]{dsMos.get(i).getString("mo_code")}));
                }
            }
        }
        //判断新生成的工单是否与其他新生成的工单和工单初始化数据的产线有重叠
        for (int i = 0; i < newMoDt.size(); i++) {
            DataRow newMo = newMoDt.get(i);
            Date pbdate = newMo.getDate("pbdate");
            Date pedate = newMo.getDate("pedate");
            String moStr = newMo.getString("mo_str");
            String newDtPlCode = newMo.getString("pl_code");
            boolean flag = !newPlCode.isEmpty() && !newDtPlCode.isEmpty() && newPlCode.equals(newDtPlCode)
                    && BsUtils.hasOverLap(pbdate, pedate, newPbdate, newPedate);
            if (flag) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0549", new Object[]{moStr}));
            }
        }
        /*
         * 获取新工单的生产仓库：任务单未变更时沿用原工单的生产仓库，否则取新任务单的生产仓库
         * */
        DataTable bsMnStore = new DataTable();
        // An empty pt_code on the original order always takes the else branch, even when no new
        // pt_code is given.
        if (bsMo.existsAndNotEmpty("pt_code") && bsMo.getString("pt_code").equals(splitParam.getString("new_pt_code"))) {
            String mnStoreSql = "select bs_mn_store.store_code,bs_store.store_name \n" +
                    "from bs_mn_store \n" +
                    "left join bs_store on bs_mn_store.org_code = bs_store.org_code and bs_mn_store.store_code = bs_store.store_code \n" +
                    "where bs_mn_store.org_code = :org_code and bs_mn_store.mn_code = :mn_code";
            DataRow mnStoreParam = DataRowImpl.create();
            mnStoreParam.setString("org_code", bsMo.getString("org_code"));
            // Store rows of the original order are found by matching mn_code against its mo_code.
            mnStoreParam.setString("mn_code", bsMo.getString("mo_code"));
            DataTable mnstoreDt = masterDaoHelper.select(mnStoreSql, mnStoreParam);
            for (int i = 0; i < mnstoreDt.size(); i++) {
                // The selected rows are changed in place and returned as output. Each one gets a
                // fresh global_id so it is not confused with the source row.
                DataRowImpl storeRow = (DataRowImpl) mnstoreDt.get(i);
                storeRow.setString("global_id", this.uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                storeRow.setString("mo_str", moDt.getString("mo_str"));
                storeRow.setString("pt_code", splitParam.getString("new_pt_code"));
                // pt_name here comes from the caller's new_pt_name, not from the lookup done for
                // the order row.
                storeRow.setString("pt_name", splitParam.getString("new_pt_name"));
                bsMnStore.add(storeRow);
            }
        } else {
            // 任务单变更时取新任务单对应的生产仓库
            String ptStoreSql = "select bs_pt_store.store_code, bs_pt_store.pt_code, bs_pt.pt_name, bs_store.store_name \n" +
                    "from bs_pt_store \n" +
                    "left join bs_store on bs_pt_store.org_code = bs_store.org_code and bs_pt_store.store_code = bs_store.store_code \n" +
                    "left join bs_pt on bs_pt.org_code = bs_pt_store.org_code and bs_pt.pt_code = bs_pt_store.pt_code \n" +
                    "where bs_pt_store.org_code=:org_code and bs_pt_store.pt_code=:pt_code";
            DataRow ptStoreParam = DataRowImpl.create();
            ptStoreParam.setString("org_code", bsMo.getString("org_code"));
            ptStoreParam.setString("pt_code",splitParam.getString("new_pt_code"));
            DataTable dsStore = masterDaoHelper.select(ptStoreSql, ptStoreParam);
            for (int i = 0; i < dsStore.size(); i++) {
                DataRowImpl storeRow = (DataRowImpl) dsStore.get(i);
                storeRow.setString("global_id", this.uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                storeRow.setString("mo_str",moDt.getString("mo_str"));
                bsMnStore.add(storeRow);
            }
        }

        result.setObject("mo_dt", moDt);
        result.setObject("bs_mo_store_dt", bsMnStore);
        return result;
    }

    /**
     * An aggregate with no GROUP BY returns one row even when nothing matches, and its sum is then
     * null. So count can be null, and the zero fallback applies only when no row comes back.
     */
    public DataRow reportSumTqty(Params param) {
        DataRow result = new DataRowImpl();
        String tQtySql = "select sum(t_qty) t_qty_s \n" +
                "from bs_mo_prog \n" +
                "where org_code=:org_code \n" +
                "and mo_code=:mo_code";
        DataRow tQtysRow = masterDaoHelper.selectOne(tQtySql, param);
        if (tQtysRow != null) {
            result.setObject("count", tQtysRow.getNumeric("t_qty_s"));
        } else {
            result.setObject("count", BigDecimal.ZERO);
        }
        return result;
    }

    /**
     * Returns the stored tree info of the process, or an empty string when it is absent or empty,
     * so callers never see null here.
     */
    public DataRow getTpstruInfo(Params params) {
        /*
         * 直接获取工序定义中记录的树结构信息
         * */
        this.checkHelper.checkParams(params, "org_code", 3L);
        this.checkHelper.checkParams(params, "tp_code", 3L);
        DataRow result = new DataRowImpl();
        DataRow tpStruInfoParams = DataRowImpl.create();
        tpStruInfoParams.setString("model_code", "bs_tp");
        tpStruInfoParams.setLong("check_type", 1L);
        tpStruInfoParams.setString("org_code", params.getString("org_code"));
        tpStruInfoParams.setString("tp_code", params.getString("tp_code"));
        DataRow bsTp = this.checkHelper.checkData(tpStruInfoParams);
        if (bsTp.existsAndNotEmpty("tpstru_info")) {
            result.setString("tpstru_info", bsTp.getString("tpstru_info"));
        } else {
            result.setString("tpstru_info", "");
        }
        return result;
    }

    /**
     * 给新工单赋值
     *
     * @param tmpMoRow 新的工单数据
     * @param oldMoDs  旧的工单数据
     */
    private void tmpParamSet(DataRow tmpMoRow, DataRow oldMoDs) {
        tmpMoRow.setString("org_code", oldMoDs.getString("org_code"));
        tmpMoRow.setString("phase_code", oldMoDs.getString("phase_code"));
        tmpMoRow.setString("wplan_code", oldMoDs.getString("wplan_code"));
        tmpMoRow.setString("erp_mo", oldMoDs.getString("erp_mo"));
        tmpMoRow.setInt("mo_type", oldMoDs.getInt("mo_type"));
        tmpMoRow.setString("prod_code", oldMoDs.getString("prod_code"));
        tmpMoRow.setString("cust_code", oldMoDs.getString("cust_code"));
        tmpMoRow.setDate("delivery_date", oldMoDs.getDate("delivery_date"));
        tmpMoRow.setString("is_outs", oldMoDs.getString("is_outs"));
        tmpMoRow.setString("sup_code", oldMoDs.getString("sup_code"));
        tmpMoRow.setString("bom_ver", oldMoDs.getString("bom_ver"));
        tmpMoRow.setInt("cal_res_type", oldMoDs.getInt("cal_res_type"));
        tmpMoRow.setString("tp_code", oldMoDs.getString("tp_code"));
        tmpMoRow.setInt("mo_stat", oldMoDs.getInt("mo_stat"));
        tmpMoRow.setInt("mo_mp_stat", oldMoDs.getInt("mo_mp_stat"));
        tmpMoRow.setDate("mo_mp_bdate", oldMoDs.getDate("mo_mp_bdate"));
        tmpMoRow.setDate("mo_mp_edate", oldMoDs.getDate("mo_mp_edate"));
        tmpMoRow.setNumeric("pm_dpart", oldMoDs.getNumeric("pm_dpart"));
        tmpMoRow.setInt("mtrl_mp_stat", oldMoDs.getInt("mtrl_mp_stat"));
        tmpMoRow.setInt("mo_omtrl_type", oldMoDs.getInt("mo_omtrl_type"));
        tmpMoRow.setString("is_over", oldMoDs.getString("is_over"));
        tmpMoRow.setString("mo_grp", oldMoDs.getString("mo_grp"));
        tmpMoRow.setString("is_bonded", oldMoDs.getString("is_bonded"));
        tmpMoRow.setString("is_prochk", oldMoDs.getString("is_prochk"));
        tmpMoRow.setString("prochk_by", oldMoDs.getString("prochk_by"));
        tmpMoRow.setDate("prochk_date", oldMoDs.getDate("prochk_date"));
        tmpMoRow.setString("prod_sku_code", oldMoDs.getString("prod_sku_code"));
        tmpMoRow.setString("prod_lotno", oldMoDs.getString("prod_lotno"));
        tmpMoRow.setString("sku_src", oldMoDs.getString("sku_src"));
        tmpMoRow.setString("mtrl_lotno", oldMoDs.getString("mtrl_lotno"));
        tmpMoRow.setString("is_cancel", oldMoDs.getString("is_cancel"));
        tmpMoRow.setDate("cancel_date", oldMoDs.getDate("cancel_date"));
        tmpMoRow.setString("cancel_user", oldMoDs.getString("cancel_user"));
        tmpMoRow.setString("cancel_cause", oldMoDs.getString("cancel_cause"));
        tmpMoRow.setInt("fl_rule", oldMoDs.getInt("fl_rule"));
        tmpMoRow.setInt("rcv_type", oldMoDs.getInt("rcv_type"));
        tmpMoRow.setInt("rcv_stat", oldMoDs.getInt("rcv_stat"));
        tmpMoRow.setDate("rcv_bdate", oldMoDs.getDate("rcv_bdate"));
        tmpMoRow.setDate("rcv_edate", oldMoDs.getDate("rcv_edate"));
        tmpMoRow.setInt("include_pos", oldMoDs.getInt("include_pos"));
        tmpMoRow.setString("is_tf_lock", oldMoDs.getString("is_tf_lock"));
        tmpMoRow.setDate("tf_lock_date", oldMoDs.getDate("tf_lock_date"));
        tmpMoRow.setString("is_complex_mo", oldMoDs.getString("is_complex_mo"));
        tmpMoRow.setString("complex_mo_code", oldMoDs.getString("complex_mo_code"));
        tmpMoRow.setString("vm_store_code", oldMoDs.getString("vm_store_code"));
        tmpMoRow.setString("have_paused", oldMoDs.getString("have_paused"));
        tmpMoRow.setString("is_mtrlover", oldMoDs.getString("is_mtrlover"));
        tmpMoRow.setString("mo_code_src", oldMoDs.getString("mo_code_src"));
        tmpMoRow.setInt("lbcre_type", oldMoDs.getInt("lbcre_type"));
        tmpMoRow.setString("init_lbtype_code", oldMoDs.getString("init_lbtype_code"));
        tmpMoRow.setNumeric("lb_stdqty", oldMoDs.getNumeric("lb_stdqty"));
        tmpMoRow.setString("lbrule_code", oldMoDs.getString("lbrule_code"));
        tmpMoRow.setString("olbrule_code", oldMoDs.getString("olbrule_code"));
        tmpMoRow.setInt("pspl_fst_type", oldMoDs.getInt("pspl_fst_type"));
        tmpMoRow.setString("label_temp_code", oldMoDs.getString("label_temp_code"));
        tmpMoRow.setString("remark", oldMoDs.getString("remark"));
    }

    /**
     * Copies one material line. nn_qty_s and tn_qty_s are copied as they stand and are only
     * correct again after updateTmpMn re-sums them from nn_qty and tn_qty.
     */
    private void tmpMnParamSet(DataRow tmpMnParam, DataRow subMtrlDsRow) {
        tmpMnParam.setInt("mn_src_type", subMtrlDsRow.getInt("mn_src_type"));
        tmpMnParam.setString("mtrl_code", subMtrlDsRow.getString("mtrl_code"));
        tmpMnParam.setNumeric("dosage", subMtrlDsRow.getNumeric("dosage"));
        tmpMnParam.setNumeric("nn_qty_s", subMtrlDsRow.getNumeric("nn_qty_s"));
        tmpMnParam.setNumeric("tn_qty_s", subMtrlDsRow.getNumeric("tn_qty_s"));
        tmpMnParam.setString("is_main", subMtrlDsRow.getString("is_main"));
        tmpMnParam.setString("main_code", subMtrlDsRow.getString("main_code"));
        tmpMnParam.setString("point_str", subMtrlDsRow.getString("point_str"));
        tmpMnParam.setNumeric("fl_day", subMtrlDsRow.getNumeric("fl_day"));
        tmpMnParam.setString("third_rwn", subMtrlDsRow.getString("third_rwn"));
        tmpMnParam.setString("not_merge", subMtrlDsRow.getString("not_merge"));
        tmpMnParam.setNumeric("audit_uncmp_qty", subMtrlDsRow.getNumeric("audit_uncmp_qty"));
        tmpMnParam.setNumeric("audit_cmp_qty", subMtrlDsRow.getNumeric("audit_cmp_qty"));
        tmpMnParam.setString("remark", subMtrlDsRow.getString("remark"));
    }

    /**
     * Only nn_qty_s and tn_qty_s are written, so nn_qty and tn_qty on each row stay as they were.
     */
    private void updateTmpMn(DataTable tmpMn) {
        //  按工单分组→合并主副料数量→修改主副料数量
        Map<String, List<DataRowImpl>> mnCodeMap = (Map<String, List<DataRowImpl>>) tmpMn.stream().collect(Collectors.groupingBy(o -> o.getString("mn_code")));
        Set<String> mnCodeKeys = mnCodeMap.keySet();
        for (String mnCode : mnCodeKeys) {
            List<DataRowImpl> mnCodeList = mnCodeMap.get(mnCode);
            Map<String, List<DataRowImpl>> mainCodeMap = (Map<String, List<DataRowImpl>>) mnCodeList.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
            Set<String> mainCodeKeys = mainCodeMap.keySet();
            for (String mainCode : mainCodeKeys) {
                List<DataRowImpl> mainCodeList = mainCodeMap.get(mainCode);
                BigDecimal nnQtys = (BigDecimal) mainCodeList.stream().map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal tnQtys = (BigDecimal) mainCodeList.stream().map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The whole table is scanned again for each group, and the rows are changed in
                // place, so the caller's table holds the totals afterwards. An empty table is left
                // untouched.
                tmpMn.stream()
                        .filter(o -> mnCode.equals(o.getString("mn_code")) && mainCode.equals(o.getString("main_code")))
                        .forEach(row -> {
                            row.setNumeric("nn_qty_s", nnQtys);
                            row.setNumeric("tn_qty_s", tnQtys);
                        });
            }
        }
    }

}
