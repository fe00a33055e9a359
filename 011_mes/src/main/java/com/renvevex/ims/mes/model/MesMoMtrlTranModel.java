/*
 * Backs a screen that transfers material between production orders. The master query lists bs_mo
 * orders that pass the phase and status filters, each joined with its latest bs_mo_tf transfer
 * record from the last 180 days. A sub model lists the active LPNs of the selected order.
 * beforeSelect binds the org list and date parameters and adds a default mn_out_date range before
 * each select. The endpoints queryDatas (dispatching on "type"), upLocalPrm, upMoTf and qdBatch
 * pass params to injected services; upMoTf and qdBatch first merge the first row of current_data
 * into params.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.common.service.mes.prodmanage.MesMoMtrlTranService;
import com.renvevex.ims.common.service.mes.prodmanage.MesPreTranService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.Collection;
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
 * 生产工单用料转移视图
 */
@DataModel("mes/mesMoMtrlTran")
public class MesMoMtrlTranModel extends MasterDataModel {

    @Autowired
    private MesPreTranService mesPreTranService;

    @Autowired
    private MesMoMtrlTranService mesMoMtrlTranService;

    @Autowired
    private MesSmartTranCommonService mesSmartTranCommonService;

    @Autowired
    private MesSmartTranService mesSmartTranService;

    public MesMoMtrlTranModel() {
        setModelCode("mes_mo_mtrl_tran");
        setTableName("bs_mo");
        // Subquery b ranks each order's bs_mo_tf rows by updated_date descending and keeps
        // tf_seq=1, so only the most recently updated transfer created after :date_180 is joined.
        // The mo and mtrl joins then use b.mo_code_t to resolve the target order's product as
        // prod_code_t, prod_name_t and prod_desc_t. The exists clause ties orders to bs_mn_lpn
        // rows with lpn_mp_stat=1.
        setBaseSelectSql("" +
                "select a.*,g.pl_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n" +
                "e.cust_name,g.pbdate, g.pedate,f.pt_name,b.tf_code,b.tf_mo_stat,b.mtrl_tf_type,\n" +
                "b.mo_code_t,b.tf_user,b.tf_date,k.pl_name,io.org_name,v.updated_name,vc.created_name,\n"+
                "mo.prod_code prod_code_t,mtrl.prod_name prod_name_t,mtrl.prod_desc prod_desc_t,\n" +
                "b.mtool_tf_type,b.post_tf_type \n" +
                "from bs_mo a \n"+
                "  inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" +
                "left join \n"+
                "  (select post_tf_type,mtool_tf_type,org_code,mo_code,tf_code,tf_mo_stat,mtrl_tf_type,mo_code_t,tf_user,tf_date,\n" +
                    "    row_number() over(partition by org_code,mo_code order by updated_date desc) as tf_seq  \n" +
                    "from bs_mo_tf where created_date>:date_180) b on a.org_code =b.org_code and a.mo_code=b.mo_code and b.tf_seq=1\n" +
                "left join bs_mo mo on mo.org_code = a.org_code and mo.mo_code = b.mo_code_t\n" +
                "left join vi_bs_prod mtrl on mtrl.org_code = mo.org_code and mtrl.prod_code = mo.prod_code \n" +
                "left join bs_mtrl d on a.prod_code=d.mtrl_code and a.org_code=d.org_code\n" +
                "left join bs_cust e on a.cust_code=e.cust_code\n"+
                "left join bs_pt f on a.org_code=f.org_code and a.pt_code=f.pt_code\n"+
                "left join bs_phase j on a.org_code=j.org_code and a.phase_code=j.phase_code\n" +
                "left join bs_pl k on k.org_code = g.org_code and k.pl_code = g.pl_code\n" +
                "left join ims_org io on io.org_code = a.org_code \n" +
                "left join vi_updated_name v on a.updated_by = v.user_code\n" +
                "left join vi_created_name vc on a.created_by = vc.user_code\n" +
                "where \n" +
                "a.is_prochk='y'\n" +
                "and j.phase_type=1\n" +
                "  and a.is_cancel='n'\n" +
                "  and a.is_over='n'\n"+
                "and a.mo_stat =4 $@and exists(select 1 from bs_mn_lpn lpn where a.org_code=lpn.org_code and a.mo_code=lpn.mn_code and lpn.lpn_mp_stat=1  $[lpn.mn_out_date = mn_out_date])#");

        // Lists one order's LPNs, bound by :org_code and :mo_code, with lpn_mp_stat=1. The inner
        // join on bs_mtrl drops LPNs whose material has no bs_mtrl row in the same org.
        SubDataModel bsLpnStockModel = new SubDataModel("bs_mo_lpn");
        bsLpnStockModel.setBaseSelectSql("select b.global_id,b.lpn_id,b.lpn,b.mtrl_code,c.mtrl_name,c.mtrl_desc,b.lpn_mp_stat,b.remain_qty,\n" +
                "b.is_main,b.main_code,b.tf_m_stat,b.pl_code,b.wp_code,b.wu_code,b.dev_code,b.pos_code,\n" +
                "b.pos_type,b.mtrl_spcl,b.mn_out_way,a.mo_code,a.prod_code,b.remark,b.created_by,b.created_date,\n" +
                "vi_created_name.created_name,vi_updated_name.updated_name,b.updated_date,b.updated_by\n" +
                "from bs_mo a \n"+
                "inner join bs_mn_lpn b on a.org_code=b.org_code and a.mo_code=b.mn_code \n"+
                "inner join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n"+
                "left join vi_created_name on b.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on b.updated_by=vi_updated_name.user_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "and b.lpn_mp_stat=1");
        bsLpnStockModel.setTableName("bs_mo");
        this.add(bsLpnStockModel);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        fixedParams.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));
        // Uses server time, not the JVM clock, for the :date_180 bound in the transfer subquery.
        // Transfers created more than 180 days ago never appear as an order's latest transfer.
        Date date1 = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180);
        fixedParams.setObject("date_180", date1);
        // Runs after the fixed parameters are set and adds a default mn_out_date range only when
        // the caller gave none.
        this.checkSelectMnOutDate(selectParams, fixedParams);
    }

    @ResponseBody
    @RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
    public DataRow queryDatas(@RequestBody final Params params) {
        // Type 1 returns the latest transfer row, and 2 to 5 call the service wrappers below. Any
        // other value falls through and returns params unchanged.
        int type = params.getInt("type");
        switch (type){
            case 1:
            //查询单据号
                return getTf(params);
            case 2:
                return checkBreMo(params);
            case 3:
                return queryStatements(params);
            case 4:
                return analystReMoData(params);
            case 5:
            //获取本地参数
                return queryLocalPrm(params);
        }
        return params;
    }

    private DataRow queryStatements(DataRow params) {
        // Sets the fns_mo_flg flag before the service call. The method then returns whatever
        // DataRow the service leaves under "result", not params itself.
        params.setString("fns_mo_flg", "y");
        mesPreTranService.queryStatements(params);
        return params.getObject("result", DataRow.class);
    }

    private DataRow analystReMoData(DataRow params) {
        // Tells the service explicitly that no production line list was supplied when pl_list is
        // missing or empty.
        if (params.notExistsOrIsEmpty("pl_list")) {
            params.setString("is_pl_list_null", "y");
        }
        mesPreTranService.analystReMoData(params);
        return params;
    }

    private DataRow queryLocalPrm(DataRow params) {
        mesPreTranService.queryLocalPrm(params);
        return params;
    }

    @ResponseBody
    @RequestMapping(value = "/upLocalPrm", method = RequestMethod.POST)
    public DataRow upLocalPrm(@RequestBody final Params params) {
        mesPreTranService.upLocalPrm(params);
        return params;
    }


    @ResponseBody
    @RequestMapping(value = "/upMoTf", method = RequestMethod.POST)
    public DataRow upMoTf(@RequestBody final Params params) {
        // Must run before checkUrl, because org_code is read from params only after the first
        // current_data row has been merged in.
        setUpMoTfData(params);
        authorityHelper.checkUrl("confirm", params.getString("org_code"));
        mesMoMtrlTranService.checkBreforeTf(params);
        // The updates run in this order: upMoTfBsMo, then upMoMtrlTran. The catch rethrows
        // unchanged, so the finally block writes lastTranTfMoLog both when the updates succeed and
        // when they throw, and the exception still reaches the caller.
        try {
            mesMoMtrlTranService.upMoTfBsMo(params);
            mesMoMtrlTranService.upMoMtrlTran(params);
        } catch (Exception e) {
            throw e;
        } finally {
            mesSmartTranService.lastTranTfMoLog(params);
        }
        return params;

    }

    @ResponseBody
    @RequestMapping(value = "/qdBatch", method = RequestMethod.POST)
    public DataRow qdBatch(@RequestBody final Params params) {

        // Merges the first current_data row and s_time into params, as upMoTf does, then hands the
        // batch to disTranMtrlQdBatch.
        setUpMoTfData(params);
        mesSmartTranCommonService.disTranMtrlQdBatch(params);

        return params;
    }


    //查询最近一次转移的单据（按 tf_date 取最新一条）
    private DataRow getTf(DataRow params){
        // Returns params unchanged when the order has no transfer rows, or when no row has a
        // tf_date. Otherwise it returns the row with the latest tf_date, not params. Example: rows
        // dated day 1, day 5 and one with an empty tf_date give a filtered list of two, sorted day
        // 5 first, so the day-5 row is returned.
        String sql = "select tf_code, org_code, mo_code, prod_code, pl_code, mtrl_tf_type, tf_mo_stat, is_rx_bind_k, is_rx_bind_c, mo_code_t, prod_code_t, pl_code_t, tf_stat, btf_user, btf_date, tf_user, tf_date, mtool_tf_type, post_tf_type " +
                "from bs_mo_tf where org_code =:org_code and mo_code =:mo_code ";
        DataTable dts = masterDaoHelper.select(sql, params);
        if (dts.isEmpty()) {
            return params;
        }
        //获取 tf_date 不为空的行
        List<DataRowImpl> tfDatas = dts.stream()
                .filter(row -> row.existsAndNotEmpty("tf_date"))
                .collect(Collectors.toList());

        if (tfDatas.isEmpty()) {
            return params;
        }

        // 按 tf_date 降序排序
        List<DataRowImpl> datas = tfDatas.stream()
                .sorted(Comparator.comparing(row -> row.getDate("tf_date"), Comparator.reverseOrder())).collect(Collectors.toList());

        return datas.get(0);
    }

    //在参数副本上校验工单，返回原参数
    private DataRow checkBreMo(DataRow params){
        // The service validates a copy, so keys it sets on temp do not show up in the returned
        // params.
        DataRow temp = new DataRowImpl();
        temp.addAll(params);
        mesMoMtrlTranService.checkBreMo(temp);
        return params;
    }

    //未指定出库日期条件时，默认查询近90天
    private void checkSelectMnOutDate(SelectParams selectParams, DataRow fixedParams){
        // When no mn_out_date condition exists, the loop adds two to this collection: i=0 gives
        // mn_out_date >= now minus 90 days, and i=1 gives mn_out_date <= now, joined by "and".
        // Example: a server time T yields the range [T-90d, T]. Each condition gets its own empty
        // ConditionGroup.
        Collection<ConditionDto>  aList = selectParams.getConditionDto("mn_out_date");
        if(aList.isEmpty()){
            Date time = masterDaoHelper.getServerDateTime();
            Date date1 = DateTimeUtils.addDays(time, -90);
            for (int i = 0; i < 2; i++) {
                ColumnCondition condition = new ColumnCondition();
                ConditionGroup group = new ConditionGroup();
                condition.setCustom("y");
                condition.setColumnCode("mn_out_date");
                if(i==0){
                    condition.setOperator("ge");
                    condition.setValue(date1);
                }else{
                    condition.setOperator("le");
                    condition.setValue(time);
                }
                condition.setLinkOperator("and");
                ConditionDto c = new ConditionDto(condition, group);
                aList.add(c);
            }
        }
    }

    private void setUpMoTfData(DataRow params){
        // current_data must hold at least one row, and only the first row is merged into params.
        // s_time comes from the JVM clock, unlike the server time used in beforeSelect.
        DataTable currentData = params.getObject("current_data", DataTable.class);
        params.addAll(currentData.get(0));
        params.setDate("s_time", new Date());
    }

}
