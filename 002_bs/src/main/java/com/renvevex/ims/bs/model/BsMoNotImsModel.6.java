package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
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
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "bs/bsMoNotIms", supportAtt = true)
public class BsMoNotImsModel extends MasterDataModel {
    @Autowired
    private BsService bsService;
    @Autowired
    private BsMoService bsMoService;

    /**
     * 判断是否拆分单据
     */
    private void isComplexMo(DataRow params) {
        // Turns a combined work plan into one order per child plan. Throws if the plan has fewer
        // than two child plans, or if any child has no material rows.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wplanCode = params.getString("wplan_code");
        int moType = params.getInt("mo_type");
        String prodCode = params.getString("prod_code");

        DataRow wplanParam = DataRowImpl.create();
        wplanParam.setString("org_code", orgCode);
        wplanParam.setString("wplan_code", wplanCode);

        // 查出子生产单
        String sonWplanSql = bsMoService.getWplanSql() +" " +
                "where org_code= :org_code and vm_wplan_code= :wplan_code and wplan_code<> :wplan_code";
        DataTable dsWplan = masterDaoHelper.select(sonWplanSql, wplanParam);

        // 不存在子生产指令
        if (dsWplan.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0540", new Object[]{wplanCode}));
        }

        // 仅存在一个子生产指令
        if (dsWplan.size() == 1) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0541",new Object[]{wplanCode}));
        }

        // 子生产单物料
        String dsMnSql = bsMoService.getWplanMnMtrlSql() +
                " a \n" +
                "where exists(select 1 from bs_wplan x where a.org_code=x.org_code and a.wplan_code=x.wplan_code " +
                "and x. org_code=:org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code) " +
                "and bom_side=0";


        // Options have no bom_side filter, so every option row of each child is copied.
        String dsOptsSql = bsMoService.getWplanMnMtrlOptsSql() +
                " a \n" +
                "where exists(select 1 from bs_wplan x where a.org_code=x.org_code and a.wplan_code=x.wplan_code " +
                "and x. org_code= :org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code)";


        DataTable dsMn  = masterDaoHelper.select(dsMnSql, wplanParam);

        DataTable dsOpts = masterDaoHelper.select(dsOptsSql, wplanParam);

        // Each child is checked and then inserted in turn. If a later child throws, the orders,
        // materials and options of earlier children have already been inserted.
        dsWplan.forEach(wplanRow -> {
            String wplanCodeRow = wplanRow.getString("wplan_code");
            DataTable dsSubMn = new DataTable();
            DataTable dsSubOpts = new DataTable();
            dsSubMn.addRows(dsMn.stream().filter(o->wplanCodeRow.equals(o.getString("wplan_code"))).collect(Collectors.toList()));
            dsSubOpts.addRows(dsOpts.stream().filter(o->wplanCodeRow.equals(o.getString("wplan_code"))).collect(Collectors.toList()));
            if (dsSubMn.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0542", new Object[]{wplanCode, wplanCodeRow}));
            }

            DataRow bsMoParam = DataRowImpl.create();
            StringBuilder moCodeForWplan = new StringBuilder();
            // The generated order code is the child plan code plus "-UD", e.g. plan "W01" gives
            // order "W01-UD". Material and option rows below must use the same value as mn_code.
            moCodeForWplan.append(wplanCodeRow).append("-UD");

            bsMoParam.setString("mo_code", moCodeForWplan.toString());
            bsMoParam.setString("org_code", wplanRow.getString("org_code"));
            bsMoParam.setString("phase_code", wplanRow.getString("phase_code"));
            bsMoParam.setString("wplan_code", wplanRow.getString("wplan_code"));
            bsMoParam.setString("erp_mo", wplanRow.getString("erp_mo"));
            bsMoParam.setInt("mo_type", wplanRow.getInt("mo_type"));
            bsMoParam.setString("prod_code", wplanRow.getString("prod_code"));
            bsMoParam.setString("cust_code", wplanRow.getString("cust_code"));
            bsMoParam.setNumeric("p_qty", wplanRow.getNumeric("p_qty"));
            // The planned start and end dates come from the caller for every child. They are not
            // taken from the child plan row.
            bsMoParam.setDate("init_pbdate", params.getDate("init_pbdate"));
            bsMoParam.setDate("init_pedate", params.getDate("init_pedate"));
            bsMoParam.setDate("delivery_date", wplanRow.getDate("delivery_date"));
            bsMoParam.setString("is_outs", wplanRow.getString("is_outs"));
            bsMoParam.setString("sup_code", wplanRow.getString("sup_code"));
            bsMoParam.setString("bom_ver", wplanRow.getString("bom_ver"));
            bsMoParam.setString("prod_sku_code", wplanRow.getString("prod_sku_code"));
            bsMoParam.setString("prod_lotno", wplanRow.getString("prod_lotno"));
            bsMoParam.setString("mtrl_lotno", wplanRow.getString("mtrl_lotno"));
            // Each child order is inserted as cancelled and non-complex. It is linked to the
            // parent order through complex_mo_code.
            bsMoParam.setString("is_cancel", "y");
            bsMoParam.setString("is_complex_mo", "n");
            bsMoParam.setString("complex_mo_code", moCode);
            bsMoParam.setString("is_over", "n");
            bsMoParam.setString("is_bonded", "n");
            bsMoParam.setString("is_prochk", "n");
            bsMoParam.setString("is_tf_lock", "n");
            bsMoParam.setString("have_paused", "n");
            bsMoParam.setString("is_mtrlover", "n");
            bsMoParam.setInt("lbcre_type", 10);
            bsMoParam.setNumeric("lb_stdqty",BigDecimal.ZERO);
            bsMoParam.setInt("pspl_fst_type",0);
            bsMoParam.setInt("cal_res_type",1);
            bsMoParam.setInt("mo_stat",1);
            bsMoParam.setInt("fl_rule",1);
            bsMoParam.setInt("include_pos",1);
            bsMoParam.setInt("mtrl_mp_stat",0);
            masterDaoHelper.insertTable("bs_mo", bsMoParam);
            // These rows are re-keyed to the new order. Audit quantities are reset to zero so no
            // audited progress carries over from the plan.
            for (int i = 0; i < dsSubMn.size(); i++) {
                DataRow dsSubMnRow = dsSubMn.get(i);
                dsSubMnRow.setString("mn_code", moCodeForWplan.toString());
                dsSubMnRow.setInt("mn_src_type", 2);
                dsSubMnRow.setString("not_merge", "n");
                dsSubMnRow.setNumeric("audit_uncmp_qty",BigDecimal.ZERO);
                dsSubMnRow.setNumeric("audit_cmp_qty",BigDecimal.ZERO);
            }

            // This uses the parent's mo_type and prod_code, not the child's. It runs before the
            // insert, so any change it makes to the material rows is what gets stored.
            if (1 == moType || 2 == moType) {
                DataRow judeParams = DataRowImpl.create();
                judeParams.setString("prod_code", prodCode);
                judeParams.setObject("bs_mn_mtrl", dsSubMn);
                judeParams.setInt("mo_type", moType);
                bsService.judeMoTyeToBsMnMtrl(judeParams);
            }
            masterDaoHelper.insertTable("bs_mn_mtrl", dsSubMn);
            for (int i = 0; i < dsSubOpts.size(); i++) {
                DataRow dsSunOptsRow = dsSubOpts.get(i);
                // This must produce the same code as moCodeForWplan, or the options would attach
                // to a different order.
                dsSunOptsRow.setString("mn_code", new StringBuilder(wplanRow.getString("wplan_code")).append("-UD").toString());
            }
            masterDaoHelper.insertTable("bs_mn_opts", dsSubOpts);
        });
    }

    /**
     * 获取最大变化序号
     */
    private long getMaxSeqFormBsMoProg(Params param) {
        // Rows are sorted by seq descending, so the first row holds the highest seq.
        String sql = "select " +
                "bs_mo_prog.org_code, " +
                "bs_mo_prog.mo_code, " +
                "bs_mo_prog.seq " +
                "from bs_mo_prog \n" +
                "where bs_mo_prog.org_code = :org_code " +
                "and bs_mo_prog.mo_code = :mo_code order by bs_mo_prog.seq desc";
        DataRow dataRow = masterDaoHelper.selectOne(sql, param);
        // Returns 0 when the order has no progress rows yet.
        if (null != dataRow) {
            return dataRow.getInt("seq");
        }
        return 0;
    }

    /**
     * 获取已完工数量
     */
    private DataRow getSumTqtysFromMoGrop(DataRow params) {
        // A SUM without GROUP BY always yields one row. t_qtys is null when the order has no
        // progress rows.
        String sql = "select sum(t_qty) t_qtys from bs_mo_prog " +
                "where bs_mo_prog.org_code = :org_code " +
                "and bs_mo_prog.mo_code = :mo_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        return dataRow;
    }

    /**
     * 校验sku数据
     */
    private DataRow checkSkuData(Params params){
        return bsService.checkSkuData(params);
    }

    /**
     * 拆分单时需要的组件数据
     */
    private DataRow splitDt(Params params) {
        // Builds one proposed split order (mo_dt) and its store rows without writing anything. It
        // throws if the new time span clashes on the same line.
        DataRow result = new DataRowImpl();
        DataRow bsMo = (DataRow) params.getObject("bs_mo", DataRow.class);
        DataRow splitParam = (DataRow) params.getObject("split_param", DataRow.class);
        //UI传递过来的拆分记录
        DataTable newMoDt = (DataTable) params.getObject("new_mo_dt", DataTable.class);
        int num = params.getInt("num");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date oldPbdate = splitParam.getDate("old_pbdate");
        Date oldPedate = splitParam.getDate("old_pedate");
        Date newPbdate = splitParam.getDate("new_pbdate");
        Date newPedate = splitParam.getDate("new_pedate");
        String oldPlCode = bsMo.getString("pl_code");
        String newPlCode = splitParam.getString("new_pl_code");
        //当是同一条线的时候的时候比较拆分前后的时间段是否重叠
        if (!newPlCode.isEmpty() && oldPlCode.equals(newPlCode)) {
            boolean overLap = BsUtils.hasOverLap(oldPbdate, oldPedate, newPbdate, newPedate);
            if (overLap) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0548", new Object[0]));
            }
        }
        StringBuilder moStrBuilder = new StringBuilder();
        DataRow moDt = new DataRowImpl();
        moDt.setString("global_id", uuidHelper.next());
        // The display name is built from the sequence number, e.g. num 3 gives "新工单-3".
        moDt.setString("mo_str", moStrBuilder.append("新工单").append("-").append(num).toString());
        moDt.setNumeric("p_qty", splitParam.getNumeric("split_num"));
        moDt.setString("pt_code", splitParam.getString("new_pt_code"));
        // pt_name and pl_name are only looked up and set when a new code was given. Otherwise they
        // stay absent.
        if (splitParam.existsAndNotEmpty("new_pt_code")){
            DataRow ptParam=DataRowImpl.create();
            ptParam.setString("org_code", bsMo.getString("org_code"));
            ptParam.setString("pt_code", splitParam.getString("new_pt_code"));
            DataRow ptDt=getPtDt(ptParam);
            moDt.setString("pt_name", ptDt.getString("pt_name"));
        }
        moDt.setString("pl_code", splitParam.getString("new_pl_code"));
        if (splitParam.existsAndNotEmpty("new_pl_code")){
            DataRow plParam=DataRowImpl.create();
            plParam.setString("org_code", bsMo.getString("org_code"));
            plParam.setString("pl_code", splitParam.getString("new_pl_code"));
            DataRow plDt=getPlDt(plParam);
            moDt.setString("pl_name", plDt.getString("pl_name"));
        }
        BigDecimal stdCy = BigDecimal.ZERO;
        DataRow paramStdCy = DataRowImpl.create();
        paramStdCy.setString("aorg_code", bsMo.getString("org_code"));
        paramStdCy.setString("aprod_code", bsMo.getString("prod_code"));
        paramStdCy.setString("aphase_code", bsMo.getString("phase_code"));
        paramStdCy.setString("apl_code", splitParam.getString("new_pl_code"));
        paramStdCy.setInt("abom_side", 0);
        // Cycle time falls back to zero when no standard row exists or the lookup throws. The
        // split is never blocked by this lookup.
        try {
            DataTable stdCyTable = bsService.bsGetStdCyDataSet(paramStdCy);
            if (stdCyTable.isEmpty()) {
                moDt.setNumeric("std_cy", stdCy);
            } else {
                stdCy = stdCyTable.get(0).getNumeric("std_cy");
                moDt.setNumeric("std_cy", stdCy);
            }
        } catch (Exception e) {
            moDt.setNumeric("std_cy", stdCy);
        }
        moDt.setDate("pbdate", newPbdate);
        moDt.setDate("pedate", newPedate);
        /*校验拆分的时间段的资源是否已排程*/
        if (!newPlCode.isEmpty()) {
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
                    "and bs_mo.mo_code <> :mo_code \n" +
                    "and bs_mo.org_code = :org_code \n" +
                    "and bs_mo_sched.pl_code = :pl_code";
            DataRow dsMosParam = DataRowImpl.create();
            dsMosParam.setString("org_code", bsMo.getString("org_code"));
            dsMosParam.setString("pl_code", newPlCode);
            dsMosParam.setString("mo_code", bsMo.getString("mo_code"));
            DataTable dsMos = masterDaoHelper.select(dsMosSql, dsMosParam);
            for (int i = 0; i < dsMos.size(); i++) {
                Date plPbdate = dsMos.get(i).getDate("pbdate");
                Date plPedate = dsMos.get(i).getDate("pedate");
                boolean hasOverLap = BsUtils.hasOverLap(plPbdate, plPedate, newPbdate, newPedate);
                if (hasOverLap) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0690", new Object[]{dsMos.get(i).getString("mo_code")}));
                }
            }
        }
        //拆分新单与已拆分的新单判断时间段是否重叠
        for (int i = 0; i < newMoDt.size(); i++) {
            DataRow newMo = newMoDt.get(i);
            Date pbdate = newMo.getDate("pbdate");
            Date pedate = newMo.getDate("pedate");
            String moStr = newMo.getString("mo_str");
            String newDtPlCode = newMo.getString("pl_code");
            //当为同一条线并且时间重叠的时候
            boolean flag = !newPlCode.isEmpty() && !newDtPlCode.isEmpty()
                    && newPlCode.equals(newDtPlCode)
                    && BsUtils.hasOverLap(pbdate, pedate, newPbdate, newPedate);
            if (flag) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0549", new Object[]{moStr}));
            }
        }
        DataTable bsMnStore = new DataTable();
        //制令单原品号=新品号品号的时候取原单的仓库
        if (bsMo.existsAndNotEmpty("pt_code") && bsMo.getString("pt_code").equals(splitParam.getString("new_pt_code"))) {
            String mnStoreSql = "select bs_mn_store.store_code,bs_store.store_name \n" +
                    "from bs_mn_store \n" +
                    "left join bs_store on bs_mn_store.org_code = bs_store.org_code and bs_mn_store.store_code = bs_store.store_code \n" +
                    "where bs_mn_store.org_code = :org_code and bs_mn_store.mn_code = :mn_code";
            DataRow mnStoreParam = DataRowImpl.create();
            mnStoreParam.setString("org_code", bsMo.getString("org_code"));
            mnStoreParam.setString("mn_code", bsMo.getString("mo_code"));
            DataTable mnstoreDt = masterDaoHelper.select(mnStoreSql, mnStoreParam);
            for (int i = 0; i < mnstoreDt.size(); i++) {
                // Each store row gets a fresh global_id and the new order's mo_str, so rows can be
                // matched to mo_dt.
                DataRowImpl storeRow = (DataRowImpl) mnstoreDt.get(i);
                storeRow.setString("global_id", uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                storeRow.setString("mo_str", moDt.getString("mo_str"));
                storeRow.setString("pt_code", splitParam.getString("new_pt_code"));
                storeRow.setString("pt_name", splitParam.getString("new_pt_name"));
                bsMnStore.add(storeRow);
            }
        //制令单原品号不等于新品号品号的时候取品号库存信息
        } else {
            String ptStoreSql = "select bs_pt_store.store_code, bs_pt_store.pt_code, bs_pt.pt_name, bs_store.store_name \n" +
                    "from bs_pt_store \n" +
                    "left join bs_store on bs_pt_store.org_code = bs_store.org_code and bs_pt_store.store_code = bs_store.store_code \n" +
                    "left join bs_pt on bs_pt.org_code = bs_pt_store.org_code and bs_pt.pt_code = bs_pt_store.pt_code \n" +
                    "where bs_pt_store.org_code=:org_code and bs_pt_store.pt_code=:pt_code";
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
        result.setObject("mo_dt", moDt);
        result.setObject("bs_mo_store_dt", bsMnStore);
        return result;
    }

    /**
     * 获取产品代码对应的相关仓库
     */
    private DataRow getUpdatePtCodeStoreDt(Params params) {
        return bsService.getUpdatePtCodeStoreDt(params);
    }

    //获取工作线信息
    private DataRow getPlDt(DataRow row) {
        // These helpers write model_code and check_type into the caller's row before the check.
        row.setString("model_code", "bs_pl");
        row.setLong("check_type", 1);
        return checkHelper.checkData(row);
    }

    //获取品号信息
    private DataRow getPtDt(DataRow row) {
        row.setString("model_code", "bs_pt");
        row.setLong("check_type", 1);
        return checkHelper.checkData(row);
    }

}
