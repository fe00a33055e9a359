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

@DataModel(value = "bs/bsMoGeneral", supportAtt = true)
public class BsMoGeneralModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    /**
     * 拆分时判断计划并创建bs_mo
     */
    private DataRow splitDt(Params params) {
        DataRow result = new DataRowImpl();
        DataRow bsMo = (DataRow) params.getObject("bs_mo", DataRow.class);
        DataRow splitParam = (DataRow) params.getObject("split_param", DataRow.class);
        DataTable newMoDt = (DataTable) params.getObject("new_mo_dt", DataTable.class);
        int num = params.getInt("num");

        SimpleDateFormat formatBs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date oldPbdate = splitParam.getDate("old_pbdate");
        Date oldPedate = splitParam.getDate("old_pedate");
        Date newPbdate = splitParam.getDate("new_pbdate");
        Date newPedate = splitParam.getDate("new_pedate");
        String oldPlCode = bsMo.getString("pl_code");
        String newPlCode = splitParam.getString("new_pl_code");
        // The old and new plans are compared only when the split keeps the same, non-empty line.
        // If their date ranges overlap there, bs.msg.0548 is raised, since one line would then
        // carry both plans at once.
        if (!newPlCode.isEmpty() && oldPlCode.equals(newPlCode)) {
            boolean overLap = BsUtils.hasOverLap(oldPbdate, oldPedate, newPbdate, newPedate);
            if (overLap) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0548"));
            }
        }
        StringBuilder str = new StringBuilder();
        DataRow moDt = new DataRowImpl();
        moDt.setString("global_id", uuidHelper.next());
        // This is a temporary key for the new MO, built from a fresh builder each call. For
        // example, num 3 gives "新工单-3". The store rows below carry the same mo_str, because moDt
        // has no mo_code at this point.
        moDt.setString("mo_str", str.append("新工单").append("-").append(num).toString());
        moDt.setNumeric("p_qty", splitParam.getNumeric("split_num"));
        moDt.setString("pt_code", splitParam.getString("new_pt_code"));
        // pt_name is looked up only when a new pt_code is given. Otherwise it stays unset on moDt.
        if (splitParam.existsAndNotEmpty("new_pt_code")) {
            DataRow row4 = DataRowImpl.create();
            row4.setString("org_code", bsMo.getString("org_code"));
            row4.setString("pt_code", splitParam.getString("new_pt_code"));
            DataRow ptDt = getPtDt(row4);
            moDt.setString("pt_name", ptDt.getString("pt_name"));
        }
        moDt.setString("pl_code", splitParam.getString("new_pl_code"));
        // pl_name is filled only when a new line is given. An empty line leaves pl_name unset.
        if (splitParam.existsAndNotEmpty("new_pl_code")) {
            DataRow row5 = DataRowImpl.create();
            row5.setString("org_code", bsMo.getString("org_code"));
            row5.setString("pl_code", splitParam.getString("new_pl_code"));
            DataRow plDt = getPlDt(row5);
            moDt.setString("pl_name", plDt.getString("pl_name"));
        }
        //std_cy
        BigDecimal stdCy = BigDecimal.ZERO;
        // When cal_res_type is 1, the cycle time comes straight from the split input. Otherwise it
        // is looked up for discrete production by org, prod, phase and the new tp_code.
        if (1 == bsMo.getInt("cal_res_type")) {
            moDt.setNumeric("std_cy", splitParam.getNumeric("new_std_cy"));
        }
        //非连续性生产（分立件）
        else {
            DataRow moCyForDiscreteParam = DataRowImpl.create();
            moCyForDiscreteParam.setString("org_code", bsMo.getString("org_code"));
            moCyForDiscreteParam.setString("prod_code", bsMo.getString("prod_code"));
            moCyForDiscreteParam.setString("phase_code", bsMo.getString("phase_code"));
            moCyForDiscreteParam.setString("tp_code", splitParam.getString("new_tp_code"));
            DataRow stdCyRow = bsService.getMoCyForDiscrete(moCyForDiscreteParam);
            moDt.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
        }
        moDt.setDate("pbdate", newPbdate);
        moDt.setDate("pedate", newPedate);
        moDt.setString("tp_code", splitParam.getString("new_tp_code"));
        DataRow tpParam = DataRowImpl.create();
        tpParam.setString("org_code", bsMo.getString("org_code"));
        tpParam.setString("tp_code", splitParam.getString("new_tp_code"));
        DataRow tpDt = getTpDt(tpParam);
        moDt.setString("tp_name", tpDt.getString("tp_name"));
        // person_num is stored as zero when the input is missing or empty, never as null.
        if (splitParam.notExistsOrIsEmpty("new_person_num")) {
            moDt.setNumeric("person_num", BigDecimal.ZERO);
        } else {
            moDt.setNumeric("person_num", splitParam.getNumeric("new_person_num"));
        }

        //判断能力是否冲突
        if (!newPlCode.isEmpty()) {
            // This selects the schedules on the new line that belong to other live MOs: mo_stat 1,
            // 2, 3 or 5, not over, not cancelled. The MO being split is left out by mo_code. The
            // WHERE filters on bs_mo columns, so schedules with no matching bs_mo row drop out as
            // well.
            String dsMosSql = "select bs_mo_sched.org_code, \n" +
                    " bs_mo_sched.mo_code, \n" +
                    " bs_mo_sched.pl_code, \n" +
                    " bs_mo_sched.pbdate, \n" +
                    " bs_mo_sched.pedate  \n" +
                    "from bs_mo_sched \n" +
                    "left join bs_mo on bs_mo.mo_code = bs_mo_sched.mo_code " +
                    "and bs_mo.org_code = bs_mo_sched.org_code \n" +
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
            /*
              循环工单，判断当前新工单排产是否冲突
             */
            for (int i = 0; i < dsMos.size(); i++) {
                Date plPbdate = dsMos.get(i).getDate("pbdate");
                Date plPedate = dsMos.get(i).getDate("pedate");
                // The first overlapping schedule stops the split. Its mo_code is shown in
                // bs.msg.0690.
                if (BsUtils.hasOverLap(plPbdate, plPedate, newPbdate, newPedate)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0690", dsMos.get(i).getString("mo_code")));
                }
            }
        }
        /*
          循环新工单，判断当前新工单排产是否冲突
         */
        for (int i = 0; i < newMoDt.size(); i++) {
            DataRow newMo = newMoDt.get(i);
            Date pbdate = newMo.getDate("pbdate");
            Date pedate = newMo.getDate("pedate");
            String moStr = newMo.getString("mo_str");
            String newDtPlCode = newMo.getString("pl_code");
            // The isEmpty checks come first, so the equals and overlap tests run only for two real
            // line codes.
            boolean flag = !newPlCode.isEmpty()
                    && !newDtPlCode.isEmpty()
                    && newPlCode.equals(newDtPlCode)
                    && BsUtils.hasOverLap(pbdate, pedate, newPbdate, newPedate);
            if (flag) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0549", moStr));
            }
        }
        //保存拆分后工单仓库设置
        DataTable bsMnStore = new DataTable();
        //如果拆分后新物料与原物料一致，则使用原仓库设置
        if (bsMo.existsAndNotEmpty("pt_code") && bsMo.getString("pt_code").equals(splitParam.getString("new_pt_code"))) {
            String mnStoreSql = "select bs_mn_store.store_code,bs_store.store_name \n" +
                    "from bs_mn_store \n" +
                    "left join bs_store on bs_mn_store.org_code = bs_store.org_code " +
                    "and bs_mn_store.store_code = bs_store.store_code \n" +
                    "where bs_mn_store.org_code = :org_code " +
                    "and bs_mn_store.mn_code = :mn_code";
            DataRow mnStoreParam = DataRowImpl.create();
            mnStoreParam.setString("org_code", bsMo.getString("org_code"));
            mnStoreParam.setString("mn_code", bsMo.getString("mo_code"));
            DataTable mnstoreDt = masterDaoHelper.select(mnStoreSql, mnStoreParam);
            for (int i = 0; i < mnstoreDt.size(); i++) {
                // The queried rows are reused in place. Each one gets a fresh global_id, so no id
                // from the source table is carried over.
                DataRowImpl storeRow = (DataRowImpl) mnstoreDt.get(i);
                storeRow.setString("global_id", uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                storeRow.setString("mo_str", moDt.getString("mo_str"));
                storeRow.setString("pt_code", splitParam.getString("new_pt_code"));
                // This branch takes pt_name from new_pt_name. The other branch gets it from the
                // bs_pt join.
                storeRow.setString("pt_name", splitParam.getString("new_pt_name"));
                bsMnStore.add(storeRow);
            }
        } else {
            String ptStoreSql = "select bs_pt_store.store_code, bs_pt_store.pt_code, bs_pt.pt_name, bs_store.store_name \n" +
                    "from bs_pt_store \n" +
                    "left join bs_store on bs_pt_store.org_code = bs_store.org_code " +
                    "and bs_pt_store.store_code = bs_store.store_code \n" +
                    "left join bs_pt on bs_pt.org_code = bs_pt_store.org_code " +
                    "and bs_pt.pt_code = bs_pt_store.pt_code \n" +
                    "where bs_pt_store.org_code=:org_code " +
                    "and bs_pt_store.pt_code=:pt_code";
            DataRow ptStoreParam = DataRowImpl.create();
            ptStoreParam.setString("org_code", bsMo.getString("org_code"));
            ptStoreParam.setString("pt_code", splitParam.getString("new_pt_code"));
            DataTable dsStore = masterDaoHelper.select(ptStoreSql, ptStoreParam);
            for (int i = 0; i < dsStore.size(); i++) {
                DataRowImpl storeRow = (DataRowImpl) dsStore.get(i);
                storeRow.setString("global_id", uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                storeRow.setString("mo_str", moDt.getString("mo_str"));
                bsMnStore.add(storeRow);
            }
        }
        // Callers read the new MO from mo_dt and its store rows from bs_mo_store_dt.
        // bs_mo_store_dt is empty when no store rows were found.
        result.setObject("mo_dt", moDt);
        result.setObject("bs_mo_store_dt", bsMnStore);
        return result;
    }

    /**
     * 汇总工单报工数量
     */
    private DataRow reportSumTqty(Params param) {
        DataRow result = new DataRowImpl();
        // This adds up t_qty over every progress row of one MO. param must carry org_code and
        // mo_code.
        String tQtySql = "select sum(t_qty) t_qty_s \n" +
                "from bs_mo_prog \n" +
                "where org_code=:org_code \n" +
                "and mo_code=:mo_code";
        DataRow tQtysRow = masterDaoHelper.selectOne(tQtySql, param);
        // When selectOne gives no row, count is set to zero rather than left unset.
        if (tQtysRow != null) {
            result.setObject("count", tQtysRow.getNumeric("t_qty_s"));
            return result;
        }
        //处理无报工时的情况
        result.setObject("count", BigDecimal.ZERO);
        return result;
    }

    /**
     * 拆分工单-暂存：工单
     */
    private void tmpParamSet(DataRow tmpMoRow, DataRow oldMoDs) {
        // This copies the old MO's header fields onto the temporary row. pt_code, pl_code, p_qty,
        // pbdate, pedate, std_cy and person_num are not copied here; splitDt builds those for each
        // new MO.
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
     * 拆分工单-暂存：表制单
     */
    private void tmpMnParamSet(DataRow tmpMnParam, DataRow subMtrlDsRow) {
        // Material line fields are copied one to one, including the nn_qty_s and tn_qty_s totals
        // as they stand on the source row.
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
     * 按mn_code、main_code分组汇总nn_qty、tn_qty，回写到暂存表的nn_qty_s、tn_qty_s
     */
    private void updateTmpMn(DataTable tmpMn) {
        //mn_code分组
        Map<String, List<DataRowImpl>> mnCodeMap = tmpMn.stream().collect(Collectors.groupingBy(o -> o.getString("mn_code")));
        Set<String> mnCodeKeys = mnCodeMap.keySet();
        for (String mnCode : mnCodeKeys) {
            List<DataRowImpl> mnCodeList = mnCodeMap.get(mnCode);
            //再用main_code分组
            Map<String, List<DataRowImpl>> mainCodeMap = mnCodeList.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
            Set<String> mainCodeKeys = mainCodeMap.keySet();
            for (String mainCode : mainCodeKeys) {
                List<DataRowImpl> mainCodeList = mainCodeMap.get(mainCode);
                // This sums nn_qty and tn_qty, never the _s totals, so running it again gives the
                // same result. A null quantity makes BigDecimal.add throw. For example, two rows
                // under mn A and main M with nn_qty 3 and 5 both get nn_qty_s 8.
                BigDecimal nnQtys = mainCodeList.stream().map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal tnQtys = mainCodeList.stream().map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The write goes to every row of the group in tmpMn, the same rows that were
                // summed in mainCodeList.
                tmpMn.stream().filter(o -> mnCode.equals(o.getString("mn_code")) && mainCode.equals(o.getString("main_code")))
                        .forEach(row -> {
                            row.setNumeric("nn_qty_s", nnQtys);
                            row.setNumeric("tn_qty_s", tnQtys);
                        });
            }
        }
    }
}
