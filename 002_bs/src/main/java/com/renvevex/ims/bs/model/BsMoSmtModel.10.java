package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Master data model registered under bs/bsMoSmt. The helpers here split a production order and
 * prepare copied order and material rows.
 */
@DataModel(
        value = "bs/bsMoSmt",
        supportAtt = true
)
@SuppressWarnings("unused")

public class BsMoSmtModel extends MasterDataModel {

    /**
     * This service is used for the discrete cycle time lookup and for SKU checks.
     */
    @Autowired
    private BsService bsService;

    // 拆分工单：校验产线时间是否重叠，生成新工单行及其库位数据
    private DataRow splitDt(Params params) {
        // Inputs are bs_mo (the order being split), split_param (the new values), new_mo_dt (rows
        // already split off) and num. The result holds mo_dt and bs_mo_store_dt. This method only
        // reads from the database and never writes.
        DataRow result = new DataRowImpl();
        DataRow bsMo = params.getObject("bs_mo", DataRow.class);
        DataRow splitParam = params.getObject("split_param", DataRow.class);
        DataTable newMoDt = params.getObject("new_mo_dt", DataTable.class);
        int num = params.getInt("num");


        // The old dates come from split_param, not from bs_mo.
        Date oldPbdate = splitParam.getDate("old_pbdate");
        Date oldPedate = splitParam.getDate("old_pedate");

        Date newPbdate = splitParam.getDate("new_pbdate");
        Date newPedate = splitParam.getDate("new_pedate");


        String oldPlCode = bsMo.getString("pl_code");
        String newPlCode = splitParam.getString("new_pl_code");

        // The new dates are checked against the old schedule only when the line stays the same. An
        // empty new_pl_code skips this check and the other line overlap checks as well.
        if(!newPlCode.isEmpty() && oldPlCode.equals(newPlCode)){
            boolean overLap = BsUtils.hasOverLap(oldPbdate, oldPedate, newPbdate, newPedate);
            if(overLap){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0548"));
            }
        }

        StringBuilder str = new StringBuilder();
        DataRow moDt = new DataRowImpl();
        moDt.setString("global_id", uuidHelper.next());
        // With num 2 this gives "新工单-2". num must make the label unique among the split rows,
        // because store rows match on it.
        moDt.setString("mo_str",str.append("新工单").append("-").append(num).toString());
        moDt.setNumeric("p_qty", splitParam.getNumeric("split_num"));

        moDt.setString("pt_code", splitParam.getString("new_pt_code"));
        if(splitParam.existsAndNotEmpty("new_pt_code")){
            DataRow row4 = DataRowImpl.create();
            row4.setString("org_code", bsMo.getString("org_code"));
            row4.setString("pt_code", splitParam.getString("new_pt_code"));
            DataRow ptDt = getPtDt(row4);
            moDt.setString("pt_name", ptDt.getString("pt_name"));
        }
        moDt.setString("pl_code", splitParam.getString("new_pl_code"));
        if(splitParam.existsAndNotEmpty("new_pl_code")){
            DataRow row5 = DataRowImpl.create();
            row5.setString("org_code", bsMo.getString("org_code"));
            row5.setString("pl_code", splitParam.getString("new_pl_code"));
            DataRow plDt = getPlDt(row5);
            moDt.setString("pl_name", plDt.getString("pl_name"));
        }

        BigDecimal stdCy = BigDecimal.ZERO;
        // With cal_res_type 1 the cycle time is taken from the split input. Any other value looks
        // it up from product, phase and the new tp_code.
        if (1 == bsMo.getInt("cal_res_type")) {
            moDt.setNumeric("std_cy", splitParam.getNumeric("new_std_cy"));
        }else{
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
        // Unlike the part and line lookups, the tp lookup runs even when new_tp_code is empty.
        DataRow row8 = DataRowImpl.create();
        row8.setString("org_code", bsMo.getString("org_code"));
        row8.setString("tp_code", splitParam.getString("new_tp_code"));
        DataRow tpDt = getTpDt(row8);
        moDt.setString("tp_name", tpDt.getString("tp_name"));


        moDt.setInt("joined_mult", splitParam.getInt("new_joined_mult"));
        moDt.setInt("t_qty_type", splitParam.getInt("new_t_qty_type"));
        moDt.setInt("twoway_whole_type", splitParam.getInt("new_twoway_whole_type"));
        moDt.setInt("lbstat_type", splitParam.getInt("new_lbstat_type"));

        if(!newPlCode.isEmpty()){
            // This lists the schedules of other open orders in the same org on the new line. Open
            // means mo_stat 1, 2, 3 or 5, not over and not cancelled. The order being split is
            // excluded, so its own old schedule does not count as a clash. The first overlapping
            // schedule aborts the split and reports its mo_code.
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

                if(BsUtils.hasOverLap(plPbdate, plPedate, newPbdate, newPedate)){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0690",dsMos.get(i).getString("mo_code")));

                }
            }
        }

        // This checks against orders already split off in this session. Only a row on the same
        // non-empty line whose dates overlap the new dates aborts the split, and the message names
        // that row's mo_str.
        for (int i = 0; i < newMoDt.size(); i++) {
            DataRow newMo = newMoDt.get(i);
            Date pbdate = newMo.getDate("pbdate");
            Date pedate = newMo.getDate("pedate");
            String moStr = newMo.getString("mo_str");
            String newDtPlCode = newMo.getString("pl_code");

            boolean flag = !newPlCode.isEmpty()&& !newDtPlCode.isEmpty() &&newPlCode.equals(newDtPlCode) && BsUtils.hasOverLap(pbdate, pedate, newPbdate, newPedate);

            if(flag){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0549", moStr));
            }

        }

        //拆分工单的时候复制生产行库
        DataTable bsMnStore = new DataTable();
        // If the part is unchanged, the original order's own store rows are copied from
        // bs_mn_store, where mn_code holds the mo_code. Otherwise the new part's default stores
        // are taken from bs_pt_store.
        if(bsMo.existsAndNotEmpty("pt_code") && bsMo.getString("pt_code").equals(splitParam.getString("new_pt_code"))){
            String mnStoreSql = "select bs_mn_store.store_code,bs_store.store_name \n" +
                    "from bs_mn_store \n" +
                    "left join bs_store on bs_mn_store.org_code = bs_store.org_code and bs_mn_store.store_code = bs_store.store_code \n" +
                    "where bs_mn_store.org_code = :org_code and bs_mn_store.mn_code = :mn_code";
            DataRow mnStoreParam = DataRowImpl.create();
            mnStoreParam.setString("org_code",bsMo.getString("org_code"));
            mnStoreParam.setString("mn_code",bsMo.getString("mo_code"));
            DataTable mnstoreDt = masterDaoHelper.select(mnStoreSql, mnStoreParam);
            for (int i = 0; i < mnstoreDt.size(); i++) {
                // The selected rows are reused and extended in place rather than copied. Each one
                // gets a fresh global_id.
                DataRowImpl storeRow = (DataRowImpl)mnstoreDt.get(i);
                storeRow.setString("global_id", uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                // The store rows are tied to the new order row only through mo_str, because no
                // mo_code exists yet.
                storeRow.setString("mo_str", moDt.getString("mo_str"));
                storeRow.setString("pt_code", splitParam.getString("new_pt_code"));
                // pt_name is taken from split_param here, while moDt gets its pt_name from the
                // bs_pt lookup.
                storeRow.setString("pt_name", splitParam.getString("new_pt_name"));

                bsMnStore.add(storeRow);
            }

        }else{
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
                DataRowImpl storeRow = (DataRowImpl)dsStore.get(i);
                storeRow.setString("global_id", uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                storeRow.setString("mo_str", moDt.getString("mo_str"));
                bsMnStore.add(storeRow);
            }
        }

        result.setObject("mo_dt", moDt);
        result.setObject("bs_mo_store_dt", bsMnStore);

        return result;

    }

    /**
     * @description: 汇总该工单在工单进度表中的t_qty，无数据时为0
     */

    private DataRow reportSumTqty(Params param) {
        DataRow result = new DataRowImpl();

        String tQtySql = "select sum(t_qty) t_qty_s\n" +
                "from bs_mo_prog where org_code=:org_code and mo_code=:mo_code";

        DataRow tQtysRow = masterDaoHelper.selectOne(tQtySql, param);

        // The count is zero only when selectOne returns no row. Otherwise it is whatever the sum
        // column holds.
        if (tQtysRow != null ) {
            result.setObject("count", tQtysRow.getNumeric("t_qty_s"));
        }else {
            result.setObject("count", BigDecimal.ZERO);
        }
        return result;

    }

    /**
     * This copies a fixed set of fields from the old order onto the temporary row. mo_code,
     * pl_code, pt_code, p_qty and the schedule dates are not among them, so the caller has to set
     * those.
     */
    private void tmpParamSet(DataRow tmpMoRow, DataRow oldMoDs) {

        //这边是先把旧数据set进去
        tmpMoRow.setString("org_code",oldMoDs.getString("org_code"));
        tmpMoRow.setString("phase_code",oldMoDs.getString("phase_code"));
        tmpMoRow.setString("wplan_code",oldMoDs.getString("wplan_code"));
        tmpMoRow.setString("erp_mo",oldMoDs.getString("erp_mo"));
        tmpMoRow.setInt("mo_type",oldMoDs.getInt("mo_type"));
        tmpMoRow.setString("prod_code",oldMoDs.getString("prod_code"));
        tmpMoRow.setString("cust_code",oldMoDs.getString("cust_code"));
        tmpMoRow.setDate("delivery_date",oldMoDs.getDate("delivery_date"));
        tmpMoRow.setString("is_outs",oldMoDs.getString("is_outs"));
        tmpMoRow.setString("sup_code",oldMoDs.getString("sup_code"));
        tmpMoRow.setString("bom_ver",oldMoDs.getString("bom_ver"));
        tmpMoRow.setInt("cal_res_type",oldMoDs.getInt("cal_res_type"));
        tmpMoRow.setString("tp_code",oldMoDs.getString("tp_code"));
        tmpMoRow.setInt("mo_stat",oldMoDs.getInt("mo_stat"));
        tmpMoRow.setInt("mo_mp_stat",oldMoDs.getInt("mo_mp_stat"));
        tmpMoRow.setDate("mo_mp_bdate",oldMoDs.getDate("mo_mp_bdate"));
        tmpMoRow.setDate("mo_mp_edate",oldMoDs.getDate("mo_mp_edate"));
        tmpMoRow.setNumeric("pm_dpart",oldMoDs.getNumeric("pm_dpart"));
        tmpMoRow.setInt("mtrl_mp_stat",oldMoDs.getInt("mtrl_mp_stat"));
        tmpMoRow.setInt("mo_omtrl_type",oldMoDs.getInt("mo_omtrl_type"));
        tmpMoRow.setString("is_over",oldMoDs.getString("is_over"));
        tmpMoRow.setString("mo_grp",oldMoDs.getString("mo_grp"));
        tmpMoRow.setString("is_bonded",oldMoDs.getString("is_bonded"));
        tmpMoRow.setString("is_prochk",oldMoDs.getString("is_prochk"));
        tmpMoRow.setString("prochk_by",oldMoDs.getString("prochk_by"));
        tmpMoRow.setDate("prochk_date",oldMoDs.getDate("prochk_date"));
        tmpMoRow.setString("prod_sku_code",oldMoDs.getString("prod_sku_code"));
        tmpMoRow.setString("prod_lotno",oldMoDs.getString("prod_lotno"));
        tmpMoRow.setString("sku_src",oldMoDs.getString("sku_src"));
        tmpMoRow.setString("mtrl_lotno",oldMoDs.getString("mtrl_lotno"));
        tmpMoRow.setString("is_cancel",oldMoDs.getString("is_cancel"));
        tmpMoRow.setDate("cancel_date",oldMoDs.getDate("cancel_date"));
        tmpMoRow.setString("cancel_user",oldMoDs.getString("cancel_user"));
        tmpMoRow.setString("cancel_cause",oldMoDs.getString("cancel_cause"));
        tmpMoRow.setInt("fl_rule",oldMoDs.getInt("fl_rule"));
        tmpMoRow.setInt("rcv_type",oldMoDs.getInt("rcv_type"));
        tmpMoRow.setInt("rcv_stat",oldMoDs.getInt("rcv_stat"));
        tmpMoRow.setDate("rcv_bdate",oldMoDs.getDate("rcv_bdate"));
        tmpMoRow.setDate("rcv_edate",oldMoDs.getDate("rcv_edate"));
        tmpMoRow.setInt("include_pos",oldMoDs.getInt("include_pos"));
        tmpMoRow.setString("is_tf_lock",oldMoDs.getString("is_tf_lock"));
        tmpMoRow.setDate("tf_lock_date",oldMoDs.getDate("tf_lock_date"));
        tmpMoRow.setString("is_complex_mo",oldMoDs.getString("is_complex_mo"));
        tmpMoRow.setString("complex_mo_code",oldMoDs.getString("complex_mo_code"));
        tmpMoRow.setString("vm_store_code",oldMoDs.getString("vm_store_code"));
        tmpMoRow.setString("have_paused",oldMoDs.getString("have_paused"));
        tmpMoRow.setString("is_mtrlover",oldMoDs.getString("is_mtrlover"));
        tmpMoRow.setString("mo_code_src",oldMoDs.getString("mo_code_src"));
        tmpMoRow.setInt("lbcre_type",oldMoDs.getInt("lbcre_type"));
        tmpMoRow.setString("init_lbtype_code",oldMoDs.getString("init_lbtype_code"));
        tmpMoRow.setNumeric("lb_stdqty",oldMoDs.getNumeric("lb_stdqty"));
        tmpMoRow.setString("lbrule_code",oldMoDs.getString("lbrule_code"));
        tmpMoRow.setString("olbrule_code",oldMoDs.getString("olbrule_code"));
        tmpMoRow.setInt("pspl_fst_type",oldMoDs.getInt("pspl_fst_type"));
        tmpMoRow.setString("label_temp_code",oldMoDs.getString("label_temp_code"));
        tmpMoRow.setString("remark",oldMoDs.getString("remark"));
        
    }


    /**
     * Only the summed nn_qty_s and tn_qty_s are copied, not nn_qty, tn_qty or mn_code.
     */
    private void tmpMnParamSet(DataRow tmpMnParam, DataRow subMtrlDsRow) {

        tmpMnParam.setInt("mn_src_type",subMtrlDsRow.getInt("mn_src_type"));
        tmpMnParam.setString("mtrl_code",subMtrlDsRow.getString("mtrl_code"));
        tmpMnParam.setNumeric("dosage",subMtrlDsRow.getNumeric("dosage"));
        tmpMnParam.setNumeric("nn_qty_s",subMtrlDsRow.getNumeric("nn_qty_s"));
        tmpMnParam.setNumeric("tn_qty_s",subMtrlDsRow.getNumeric("tn_qty_s"));
        tmpMnParam.setString("is_main",subMtrlDsRow.getString("is_main"));
        tmpMnParam.setString("main_code",subMtrlDsRow.getString("main_code"));
        tmpMnParam.setString("point_str",subMtrlDsRow.getString("point_str"));
        tmpMnParam.setNumeric("fl_day",subMtrlDsRow.getNumeric("fl_day"));
        tmpMnParam.setString("third_rwn",subMtrlDsRow.getString("third_rwn"));
        tmpMnParam.setString("not_merge",subMtrlDsRow.getString("not_merge"));
        tmpMnParam.setNumeric("audit_uncmp_qty",subMtrlDsRow.getNumeric("audit_uncmp_qty"));
        tmpMnParam.setNumeric("audit_cmp_qty",subMtrlDsRow.getNumeric("audit_cmp_qty"));
        tmpMnParam.setString("remark",subMtrlDsRow.getString("remark"));

    }

    /**
     * Rows are grouped by mn_code and then by main_code, and every row in a group gets that
     * group's totals in nn_qty_s and tn_qty_s. For example, two rows with the same mn_code and
     * main_code and nn_qty 3 and 5 both end up with nn_qty_s 8. Collectors.groupingBy throws on a
     * null key, so mn_code and main_code must be non-null. BigDecimal.add also throws on null, so
     * nn_qty and tn_qty must be set on every row.
     */
    private void updateTmpMn(DataTable tmpMn) {
        // 实现分组和求和
        Map<String, List<DataRowImpl>> mnCodeMap = (Map) tmpMn.stream()
                .collect(Collectors.groupingBy(o -> o.getString("mn_code")));

        // 遍历每个 mn_code 组，并对 nn_qty 和 tn_qty 进行求和
        Set<String> mnCodeKeys = mnCodeMap.keySet();
        for (String mnCode : mnCodeKeys) {
            // 获取当前 mn_code 下的所有记录
            List<DataRowImpl> mnCodeList = mnCodeMap.get(mnCode);

            // 在当前 mn_code 下按照 main_code 进行分组
            Map<String, List<DataRowImpl>> mainCodeMap = mnCodeList.stream()
                    .collect(Collectors.groupingBy(o -> o.getString("main_code")));

            // 遍历每个 main_code 组并进行求和
            Set<String> mainCodeKeys = mainCodeMap.keySet();
            for (String mainCode : mainCodeKeys) {
                // 获取当前 main_code 下的所有记录
                List<DataRowImpl> mainCodeList = mainCodeMap.get(mainCode);

                // 对 nn_qty 和 tn_qty 进行求和
                BigDecimal nnQtys = mainCodeList.stream()
                        .map(o -> (BigDecimal) o.getNumeric("nn_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                BigDecimal tnQtys = mainCodeList.stream()
                        .map(o -> (BigDecimal) o.getNumeric("tn_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);


                // 更新 tmpMn 中符合条件的记录
                tmpMn.stream()
                        .filter(o -> mnCode.equals(o.getString("mn_code"))
                                && mainCode.equals(o.getString("main_code")))
                        .forEach(row -> {

                            // 设置求和后的结果
                            row.setNumeric("nn_qty_s", nnQtys);
                            row.setNumeric("tn_qty_s", tnQtys);

                        });
            }
        }

    }

    /**
     * The check is delegated to bsService with the params unchanged.
     */
    private DataRow checkSkuData(Params params) {
        //SKU相关信息
        return bsService.checkSkuData(params);
    }

    /**
     * This returns true when truncating bs down to the scale given by INT's precision leaves a
     * value equal to bs. bs must not be null.
     */
    private boolean isIntValue(BigDecimal bs) {
        return NumberUtils.equal(bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    //根据组织和编码获取信息--参数校验
    private DataRow getPtDt(DataRow row) {
        row.setString("model_code", "bs_pt");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }
    private DataRow getTpDt(DataRow row) {
        row.setString("model_code", "bs_tp");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }
    private DataRow getPlDt(DataRow row) {
        row.setString("model_code", "bs_pl");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    /**
     * A fresh row is built here, so the caller's params are left unchanged, unlike getPtDt.
     */
    private DataRow getPhasePrmByPhaseCode(DataRow params) {
        DataRow phasPrmParams = DataRowImpl.create();
        phasPrmParams.setString("model_code", "bs_phase_prm");
        phasPrmParams.setLong("check_type", 1L);

        phasPrmParams.setString("org_code", params.getString("org_code"));
        phasPrmParams.setString("phase_code", params.getString("phase_code"));
        phasPrmParams.setString("phase_prm_code", params.getString("phase_prm_code"));

        DataRow result = checkHelper.checkData(phasPrmParams);

        return result;
    }


    /**
     * Only cust_code is passed; no org_code is set on the lookup.
     */
    private DataRow getCustByCustCode(DataRow params) {

        DataRow custParams = DataRowImpl.create();
        custParams.setString("model_code", "bs_cust");
        custParams.setLong("check_type", 1L);

        custParams.setString("cust_code", params.getString("cust_code"));

        DataRow result = checkHelper.checkData(custParams);
        return result;
    }

}
