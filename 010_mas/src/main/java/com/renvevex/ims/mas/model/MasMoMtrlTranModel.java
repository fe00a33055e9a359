/*
 * Backs the material transfer screen for production orders. The master select lists orders ready
 * for transfer together with their latest transfer record and target order, and the child select
 * lists each order's active license plates. beforeSelect supplies the org list, a 180-day cutoff
 * and a default 90-day mn_out_date window. queryDatas dispatches lookups by a numeric type, while
 * upMoTf, qdBatch and upLocalPrm perform saves; upMoTf and qdBatch first merge the first row of
 * current_data into the request parameters. The work itself is done by the four injected services.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.common.service.mas.prodmanage.MasMoMtrlTranService;
import com.renvevex.ims.common.service.mas.prodmanage.MasPreTranService;
import com.renvevex.ims.common.service.mas.prodmanage.MasSmartTranCommonService;
import com.renvevex.ims.common.service.mas.prodmanage.MasSmartTranService;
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
 * 物料转储关联返修流程
 */
@DataModel("mas/masMoMtrlTran")
public class MasMoMtrlTranModel extends MasterDataModel {

    /**
     * Handles statement lookups, statement detail analysis, and line-side stock reads and moves.
     */
    @Autowired
    private MasPreTranService masPreTranService;

    /**
     * Runs the pre-transfer checks, the updates when a transfer is saved, and the inspection
     * check.
     */
    @Autowired
    private MasMoMtrlTranService masMoMtrlTranService;

    /**
     * Performs the batch transfers for qdBatch.
     */
    @Autowired
    private MasSmartTranCommonService masSmartTranCommonService;

    /**
     * Writes the transfer log in upMoTf's finally block.
     */
    @Autowired
    private MasSmartTranService masSmartTranService;

    public MasMoMtrlTranModel() {
        setModelCode("mes_mo_mtrl_tran");
        setTableName("bs_mo");
        // Orders qualify only when is_prochk is 'y', the phase type is 5, the order is neither
        // cancelled nor finished, and mo_stat is 4. Subquery b ranks each order's bs_mo_tf rows
        // created after :date_180 by updated_date, newest first, and tf_seq=1 keeps only the
        // newest. So each qualifying order yields one row per bs_mo_sched match, and an order with
        // no recent transfer still appears, with null transfer columns. The target order's product
        // is reached through b.mo_code_t.
        setBaseSelectSql("select a.*,g.pl_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n" +
                "e.cust_name,g.pbdate, g.pedate,f.pt_name,b.tf_code,b.tf_mo_stat,b.mtrl_tf_type,\n" +
                "b.mo_code_t,b.tf_user,b.tf_date,k.pl_name,io.org_name,v.updated_name,vc.created_name,\n" +
                "mo.prod_code prod_code_t,mtrl.prod_name prod_name_t,mtrl.prod_desc prod_desc_t,\n" +
                "b.mtool_tf_type,b.post_tf_type \n" +
                "from bs_mo a \n" +
                "  inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" +
                "left join \n" +
                "  (select post_tf_type,mtool_tf_type,org_code,mo_code,tf_code,tf_mo_stat,mtrl_tf_type,mo_code_t,tf_user,tf_date,\n" +
                "    row_number() over(partition by org_code,mo_code order by updated_date desc) as tf_seq  \n" +
                "from bs_mo_tf where created_date>:date_180) b " +
                "on a.org_code =b.org_code and a.mo_code=b.mo_code and b.tf_seq=1\n" +
                "left join bs_mo mo on mo.org_code = a.org_code and mo.mo_code = b.mo_code_t\n" +
                "left join vi_bs_prod mtrl on mtrl.org_code = mo.org_code and mtrl.prod_code = mo.prod_code \n" +
                "left join bs_mtrl d on a.prod_code=d.mtrl_code and a.org_code=d.org_code\n" +
                "left join bs_cust e on a.cust_code=e.cust_code\n" +
                "left join bs_pt f on a.org_code=f.org_code and a.pt_code=f.pt_code\n" +
                "left join bs_phase j on a.org_code=j.org_code and a.phase_code=j.phase_code\n" +
                "left join bs_pl k on k.org_code = g.org_code and k.pl_code = g.pl_code\n" +
                "left join ims_org io on io.org_code = a.org_code \n" +
                "left join vi_updated_name v on a.updated_by = v.user_code\n" +
                "left join vi_created_name vc on a.created_by = vc.user_code\n" +
                "where \n" +
                "a.is_prochk='y'\n" +
                "and j.phase_type=5\n" +
                "  and a.is_cancel='n'\n" +
                "  and a.is_over='n'\n" +
                "and a.mo_stat =4 $@and exists(select 1 from bs_mn_lpn lpn where a.org_code=lpn.org_code and a.mo_code=lpn.mn_code and lpn.lpn_mp_stat=1  $[lpn.mn_out_date = mn_out_date])#");

        SubDataModel bsLpnStockModel = new SubDataModel("bs_mo_lpn");
        // Lists the order's license plates whose lpn_mp_stat is 1, matched by :org_code and
        // :mo_code. The inner join to bs_mtrl drops plates whose material is not found in that
        // org.
        bsLpnStockModel.setBaseSelectSql("select b.global_id,b.lpn_id,b.lpn,b.mtrl_code,c.mtrl_name,c.mtrl_desc,b.lpn_mp_stat,b.remain_qty,\n" +
                "b.is_main,b.main_code,b.tf_m_stat,b.pl_code,b.wp_code,b.wu_code,b.dev_code,b.pos_code,\n" +
                "b.pos_type,b.mtrl_spcl,b.mn_out_way,a.mo_code,a.prod_code,b.remark,b.created_by,b.created_date,\n" +
                "vi_created_name.created_name ,vi_updated_name.updated_name,b.updated_date,b.updated_by\n" +
                "from bs_mo a \n" +
                "inner join bs_mn_lpn b on a.org_code=b.org_code and a.mo_code=b.mn_code \n" +
                "inner join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n" +
                "left join vi_created_name on b.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on b.updated_by=vi_updated_name.user_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "and b.lpn_mp_stat=1 ");
        bsLpnStockModel.setTableName("bs_mo");
        add(bsLpnStockModel);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        fixedParams.setObject("org_power_list", this.authorityHelper.getWhereOrgList("select"));
        // The cutoff comes from masterDaoHelper.getServerDateTime rather than the local clock, and
        // it limits which bs_mo_tf rows the master select ranks.
        Date date_180 = DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), -180);
        fixedParams.setObject("date_180", date_180);
        checkSelectMnOutDate(selectParams, fixedParams);
    }

    @ResponseBody
    @RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
    public DataRow queryDatas(@RequestBody final Params params) {
        // Any type other than 1 to 5 returns the request parameters as they came in.
        int type = params.getInt("type");
        switch (type) {
            case 1: //转储查询
                return getTf(params);
            case 2: //是否需要检验
                return checkBreMo(params);

            case 3: //发卷单查询
                return queryStatements(params);
            case 4: //发卷单明细
                return analystReMoData(params);

            case 5: //线边查询
                return queryLocalPrm(params);

            default:
                return params;
        }
    }

    /**
     * 发卷单查询
     *
     * @param params
     * @return
     */
    private DataRow queryStatements(DataRow params) {
        //生产工单发卷单
        params.setString("fns_mo_flg", "y");
        // The service leaves its answer in params under "result", and that entry is what is
        // returned.
        this.masPreTranService.queryStatements(params);

        return params.getObject("result", DataRow.class);
    }

    /**
     * 发卷单转储明细
     *
     * @param params
     * @return DataRow
     */
    private DataRow analystReMoData(DataRow params) {

        // The flag tells the service that no production-line list was given, whether pl_list is
        // absent or empty.
        if (params.notExistsOrIsEmpty("pl_list")) {
            params.setString("is_pl_list_null", "y");
        }

        this.masPreTranService.analystReMoData(params);

        return params;
    }

    /**
     * 转储-获取线边在制转移数据
     *
     * @return
     */
    private DataRow queryLocalPrm(DataRow params) {
        this.masPreTranService.queryLocalPrm(params);
        return params;
    }

    /**
     * 转储-移库
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/upLocalPrm", method = RequestMethod.POST)
    public DataRow upLocalPrm(@RequestBody final Params params) {
        this.masPreTranService.upLocalPrm(params);
        return params;
    }

    /**
     * 转储数据修改保存
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/upMoTf", method = RequestMethod.POST)
    public DataRow upMoTf(@RequestBody final Params params) {
        // Runs first so that org_code and the other fields of the submitted row are in params
        // before the permission check reads org_code.
        setUpMoTfData(params);

        //权限校验
        this.authorityHelper.checkUrl("confirm", params.getString("org_code"));

        // Validation runs before any update, so a rejected transfer reaches neither update call.
        this.masMoMtrlTranService.checkBreforeTf(params);

        // The two updates run in this order: bs_mo first, then the material transfer. The finally
        // block writes the transfer log whether they succeed or throw, and an exception is
        // rethrown unchanged.
        try {
            this.masMoMtrlTranService.upMoTfBsMo(params);
            this.masMoMtrlTranService.upMoMtrlTran(params);
        } catch (Exception e) {
            throw e;
        } finally {
            this.masSmartTranService.lastTranTfMoLog(params);
        }

        return params;
    }

    /**
     * 批量转移
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/qdBatch", method = RequestMethod.POST)
    public DataRow qdBatch(@RequestBody final Params params) {
        // Merges the first row of current_data into params, then passes the whole request to the
        // shared transfer service.
        this.setUpMoTfData(params);
        this.masSmartTranCommonService.disTranMtrlQdBatch(params);
        return params;
    }

    /**
     * Returns the order's bs_mo_tf row with the latest tf_date, or the request itself when the
     * order has no transfer or none of its transfers has a tf_date. Unlike the master select, it
     * looks at rows of any age and ranks them by tf_date, not by updated_date.
     */
    private DataRow getTf(DataRow params) {
        String sql = "select tf_code, org_code, mo_code, prod_code, pl_code, mtrl_tf_type, tf_mo_stat," +
                " is_rx_bind_k, is_rx_bind_c, mo_code_t, prod_code_t, pl_code_t, tf_stat," +
                " btf_user, btf_date, tf_user, tf_date, mtool_tf_type, post_tf_type from bs_mo_tf " +
                "where org_code =:org_code and mo_code =:mo_code ";
        DataTable dts = this.masterDaoHelper.select(sql, params);

        if (dts.isEmpty()) {
            return params;
        }

        List<DataRowImpl> tfDatas = dts.stream().filter(b -> b.existsAndNotEmpty("tf_date")).collect(Collectors.toList());

        if (tfDatas.isEmpty()) {
            return params;
        }

        // Sorting in descending order puts the newest first: rows with tf_date on day 3 and day 9
        // give the day 9 row. The sort is stable, so rows with equal tf_date keep their select
        // order.
        List<DataRowImpl> datas = tfDatas.stream().sorted(Comparator.comparing(j -> j.getDate("tf_date")
                , Comparator.reverseOrder())).collect(Collectors.toList());

        return datas.get(0);
    }

    /**
     * 转移是否需要检验
     *
     * @param params
     * @return
     */
    private DataRow checkBreMo(DataRow params) {
        // The service gets a separate row filled from params, and the method returns params itself
        // rather than that row.
        DataRow temp = new DataRowImpl();
        temp.addAll(params);

        this.masMoMtrlTranService.checkBreMo(temp);

        return params;
    }

    /**
     * 未指定mn_out_date条件时，默认查询最近90天
     *
     * @param selectParams
     * @param fixedParams
     */
    private void checkSelectMnOutDate(SelectParams selectParams, DataRow fixedParams) {
        // When the query has no mn_out_date condition, two are added to the collection returned
        // here: mn_out_date on or after server time minus 90 days, and on or before server time,
        // joined with "and". For a server time T, the window runs from T minus 90 days to T. A
        // caller-supplied mn_out_date condition suppresses both defaults.
        Collection<ConditionDto> aList = selectParams.getConditionDto("mn_out_date");

        if (aList.isEmpty()) {

            Date time = masterDaoHelper.getServerDateTime();
            Date date_90 = DateTimeUtils.addDays(time, -90);

            // Index 0 builds the lower bound and index 1 the upper bound, and each gets its own
            // condition and a new group.
            for (int i = 0; i < 2; i++) {
                ColumnCondition condition = new ColumnCondition();
                ConditionGroup group = new ConditionGroup();
                condition.setCustom("y");
                condition.setColumnCode("mn_out_date");
                if (i == 0) {
                    condition.setOperator("ge");
                    condition.setValue(date_90);
                } else {
                    condition.setOperator("le");
                    condition.setValue(time);
                }

                condition.setLinkOperator("and");
                ConditionDto c = new ConditionDto(condition, group);

                aList.add(c);
            }
        }
    }

    private void setUpMoTfData(DataRow params) {
        // current_data must be present with at least one row, and only its first row is added to
        // params.
        DataTable current_data = params.getObject("current_data", DataTable.class);
        params.addAll(current_data.get(0));
        // s_time comes from the application host's clock through new Date(), unlike the server
        // time used for the query windows.
        params.setDate("s_time", new Date());
    }

}
