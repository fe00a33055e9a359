/*
 * Serves a warehouse overview board through a data model registered as "wms/wmsStoreSynthBoard".
 * The base query lists stock records that are in stock, each with a day count since its last
 * receipt. The five sub-models only set a table name and a select list; each ends in where 1 = 2,
 * so running one returns no rows. The POST endpoints do the real work: they look up orgs, phases
 * and lines for board settings, and they merge warning rows from the MES and SMT services, one org
 * at a time where needed. Each endpoint limits its results to the orgs that authorityHelper grants
 * for "select". beforeSelect supplies the server time and org list that the base query needs.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsStoreLowForMesService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsStoreLowForSmtService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registers the model under the path "wms/wmsStoreSynthBoard"; the endpoint mappings below are
 * added to that path.
 */
@DataModel("wms/wmsStoreSynthBoard")
public class WmsStoreSynthBoardModel extends QueryDataModel {
    /**
     * Runs the raw SQL built in this class and supplies the server time used for day counts and
     * the three-month cutoff.
     */
    @Autowired
    private QueryDaoHelper queryDaoHelper;
    /**
     * Supplies the MES side of each warning query; its results are always merged with those of
     * wmsStoreLowForSmtService.
     */
    @Autowired
    private WmsStoreLowForMesService wmsStoreLowForMesService;
    @Autowired
    private WmsStoreLowForSmtService wmsStoreLowForSmtService;

    /**
     * Sets the model code, main table and base SQL, then registers the five sub-models with add.
     */
    public WmsStoreSynthBoardModel() {
        this.setModelCode("wms_dull_stock_board");
        this.setTableName("bs_lpn_stock");
        // The tmp_stock CTE computes wms_rt_days as the whole days between :current_date_time and
        // last_rt_date, or created_date when last_rt_date is null. It adds constant 0 columns
        // a_rt_days, b_rt_days and c_rt_days, and keeps only rows with lpn_qty above 0, loc_stat 1
        // and lpn_lock_type 0 or 4. In the outer WHERE, the case picks a $[...] condition by
        // material level 1, 2 or 3. Any other mtrl_lev, or null, falls to else 0, so that row is
        // dropped whatever the filters are.
        this.setBaseSelectSql(" with tmp_stock as ( \n" +
                "  select extract (day from :current_date_time - \n" +
                "    case when a.last_rt_date is null then a.created_date else a.last_rt_date end) wms_rt_days,\n" +
                "    0 a_rt_days, 0 b_rt_days, 0 c_rt_days,\n" +
                "  a.*\n" +
                "  from bs_lpn_stock a \n" +
                "  where 1=1 \n" +
                "  and org_code in (:org_power_list) \n" +
                "  and a.lpn_qty>0 \n" +
                "  and a.loc_stat=1 \n" +
                "  and a.lpn_lock_type in(0,4) \n" +
                "  $[a.lpn=lpn] \n" +
                "  $[a.mtrl_code=mtrl_code] \n" +
                "  $[a.store_code=store_code] \n" +
                ") \n" +
                "select a.*,case when a.last_rt_date is null then a.created_date else a.last_rt_date end wms_last_indate, \n" +
                "  b.mtrl_name,b.mtrl_desc,b.erp_mtrl_code,b.mtype_code,b.mtrl_spcl,b.mtrl_ptype,b.phase_code, \n" +
                "b.prod_model,b.pack_qty,b.min_sk_qty,b.max_sk_qty,b.mtrl_lev,b.mg_type,b.is_use_sku,b.munit munit_code,b.pkg_cap, \n" +
                "b.is_msd,b.is_led,b.sl_code,b.is_mtrl_crs,b.is_bomver_ctrl,b.nctl_ld,b.std_warn_fpy,b.std_warn_fr,b.is_lb_mp, \n" +
                "b.is_ld_qc,b.domain_type,l.sku_name,d.lpnattr_value rma_code,\n" +
                "e.item_value munit_name,f.store_name,g.sup_name,h.mf_name,j.cust_name,k.is_sts_qc,c.org_name, \n" +
                "vcn.created_name,vun.updated_name \n" +
                "from tmp_stock a \n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                "  inner join ims_org c on a.org_code=c.org_code \n" +
                "  left join bs_lpn_attr d on a.lpn_id=d.lpn_id and d.lpnattr_type=1 \n" +
                "  left join bs_item e on a.org_code=e.org_code and b.munit=e.item_code and e.item_type=1 \n" +
                "  left join bs_store f on a.org_code=f.org_code and a.store_code=f.store_code \n" +
                "  left join bs_sup g on a.sup_code=g.sup_code \n" +
                "  left join bs_mf h on a.mf_code=h.mf_code  \n" +
                "  left join bs_cust j on a.cust_code=j.cust_code \n" +
                "  left join qc_mtrl k on a.org_code=k.org_code and a.mtrl_code=k.mtrl_code \n" +
                "  left join bs_mtrl_sku_hd l on b.mtrl_code=l.mtrl_code and a.sku_code=l.sku_code and a.org_code=l.org_code \n" +
                "  left join vi_created_name vcn on vcn.user_code = a.created_by \n" +
                "  left join vi_updated_name vun on vun.user_code = a.updated_by \n" +
                "  where 1 = case when b.mtrl_lev=1 $[wms_rt_days=a_rt_days] then 1 \n" +
                "   when b.mtrl_lev=2 $[wms_rt_days=b_rt_days] then 1 \n" +
                "   when b.mtrl_lev=3 $[wms_rt_days=c_rt_days] then 1 \n" +
                "  else 0 end ");

        // Selects from wms_alarm_log with every join on 1=2 and where 1 = 2, so it yields no rows.
        // wms_lack_qty is p_qty under another name, and wms_remain_dpart_str is an empty string,
        // the same field queryMtrlLowerWarnData fills in on each row it returns.
        SubDataModel wmsMtrlLowWarnBoardModel = new SubDataModel("wms_mtrl_low_warn_board");
        wmsMtrlLowWarnBoardModel.setTableName("bs_mo_mtrlloc");
        wmsMtrlLowWarnBoardModel.setBaseSelectSql("select a.org_code,a.mo_code,a.std_cy,a.pl_code,a.wp_code,a.dev_code,a.dosage,a.mtrl_code,a.wu_code, \n" +
                "a.remain_board,a.remain_qty_s,a.phase_code,a.prod_code,a.alarm_bdate,a.mp_qty_all,a.mo_stat, \n" +
                "a.p_qty,a.pos_code,a.pos_type,a.sub_code,a.joined_board, \n" +
                "b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.pack_qty, \n" +
                "c.prod_name,c.prod_desc, \n" +
                "d.pl_name, \n" +
                "e.tn_qty_s, \n" +
                "a.p_qty wms_lack_qty , \n" +
                "'' wms_remain_dpart_str \n" +
                "from wms_alarm_log a \n" +
                "left join bs_mtrl b on 1=2 \n" +
                "left join vi_bs_prod c on 1=2 \n" +
                "left join bs_pl d on 1=2\n" +
                "left join bs_mn_mtrl e on 1=2 \n" +
                "where  1 = 2 \n");
        // add attaches the sub-model to this model under its code, wms_mtrl_low_warn_board.
        this.add(wmsMtrlLowWarnBoardModel);

        //mo报警表
        SubDataModel wmsMoLowWarnBoardModel = new SubDataModel("wms_mo_low_warn_board");
        wmsMoLowWarnBoardModel.setTableName("bs_mo");
        // Reuses bs_mo columns under other aliases, such as pt_code as pl_code and bom_ver as
        // pl_name, prod_name and fout_by_name. where 1 = 2 keeps the result empty.
        wmsMoLowWarnBoardModel.setBaseSelectSql(
                " select mo_code,cust_code,prod_code,p_qty,mo_stat,mo_mp_stat,mtrl_mp_stat, \n" +
                        " pt_code pl_code,mo_mp_bdate pbdate, \n" +
                        " bom_ver pl_name, created_by fout_by, \n" +
                        " bom_ver fout_by_name,created_date fout_date,bom_ver prod_name,cancel_cause prod_desc \n" +
                        " from bs_mo where 1 = 2 \n");
        this.add(wmsMoLowWarnBoardModel);

        //MN预警表
        SubDataModel wmsMnLowWarnBoardModel = new SubDataModel("wms_mn_low_warn_board");
        wmsMnLowWarnBoardModel.setTableName("wms_mn");
        // pmn_plan_qty appears under three aliases (mtrl_cn, audit_qty, audit_uncmp_qty), and
        // pmn_code appears as both pmn_code and mo_code. No row is ever returned.
        wmsMnLowWarnBoardModel.setBaseSelectSql("select pmn_code, pmn_code mo_code, pmn_type wave_ref_type, \n" +
                "pmn_plan_qty mtrl_cn,pmn_plan_qty audit_qty,pmn_plan_qty audit_uncmp_qty \n" +
                "from wms_mn where 1 = 2 \n");
        this.add(wmsMnLowWarnBoardModel);

        //未质检单据
        SubDataModel qcUnCheckBoardModel = new SubDataModel("qc_un_check_board");
        qcUnCheckBoardModel.setTableName("qc_cl");
        // Uses the same select list and joins as queryQcUnCheckData, but with where 1 = 2. If one
        // list changes and the other does not, the columns of the two stop matching.
        qcUnCheckBoardModel.setBaseSelectSql("select\n" +
                "q.global_id ,q.cl_code,q.inspect_loc_code,m.mtrl_code,m.mtrl_name ,m.mtrl_desc ,s.sup_code ,s.sup_name ,q.sd_mqty ,u.cust_code ,u.cust_name ,\n" +
                "q.lau_type qc_lau_type,q.cl_stat ,q.cl_rs ,q.is_urgent ,q.is_mrb ,q.tspl_ctrl ,q.tspl_stat ,q.remark,\n" +
                "q.ro_date ,q.bad_store_code,st.store_name bad_store_name,c.org_code,c.org_name,q.created_by ,q.created_date,\n" +
                "vi_created_name.created_name\n" +
                "from qc_cl q \n" +
                "left join bs_mtrl m on m.org_code =q.org_code and q.mtrl_code = m.mtrl_code \n" +
                "left join bs_mtrl_type mt on mt.org_code =q.org_code and mt.mtype_code = m.mtype_code \n" +
                "left join bs_store st on st.org_code =q.org_code and st.store_code = q.bad_store_code \n" +
                "left join bs_sup s on q.sup_code = s.sup_code \n" +
                "left join bs_cust u on q.cust_code = u.cust_code \n" +
                "left join bs_mo bm on bm.org_code =q.org_code and bm.mo_code = q.mo_code \n" +
                "left join bs_pl bp on bp.org_code =q.org_code and bp.pl_code = q.pl_code \n" +
                "left join bs_wp bw1 on bw1.org_code =q.org_code and bw1.wp_code = q.sd_wp_code \n" +
                "left join bs_wp bw2 on bw2.org_code =q.org_code and bw2.wp_code = q.qc_wp_code \n" +
                "left join ims_org c on c.org_code = q.org_code \n" +
                "left join vi_created_name on q.created_by=vi_created_name.user_code\n" +
                "where 1 = 2 \n");
        this.add(qcUnCheckBoardModel);

        SubDataModel wmsStoreCfmHdBoardModel = new SubDataModel("wms_store_cfm_hd_board");
        wmsStoreCfmHdBoardModel.setTableName("wms_store_cfm_hd");
        // Uses the same grouping SQL as queryWmsStoreCfmHdData, but leaves out the three-month
        // date filter and the org filter. Its final where 1 = 2 removes every row.
        wmsStoreCfmHdBoardModel.setBaseSelectSql("with temp_cfm_hd as (\n" +
                "select m.org_code , m.scfm_code, m.cl_code,m.mtrl_code, m.is_urgent,m.is_sts ,m.ro_code ,mt.store_code ,\n" +
                "mt.qlty_stat ,count(mt.lpn_qty) wms_lpn_count,sum(mt.lpn_qty) total_qty,\n" +
                "max(mt.global_id ) global_id ,max(m.created_by ) created_by,max(m.updated_by) updated_by ,\n" +
                "max(m.created_date ) created_date ,max(m.updated_date ) updated_date \n" +
                "from wms_store_cfm_hd m\n" +
                "inner join wms_store_cfm_dt mt on mt.org_code =m.org_code and m.scfm_code = mt.scfm_code \n" +
                "where 1=1  and m.is_scfm ='n' and mt.qlty_stat >1 and mt.qc_scfm_stat in (1,3)\n" +
                "and m.scfm_type in (1,3) \n" +
                "group by m.org_code ,m.scfm_code,  m.org_code, m.scfm_code, m.cl_code,m.mtrl_code, m.is_urgent,m.is_sts ,m.ro_code ,mt.store_code ,\n" +
                "mt.qlty_stat \n" +
                ")\n" +
                "select m.*,m.wms_lpn_count lpn_count,e.mtrl_name,e.mtrl_desc, e.munit ,\n" +
                "bc.cust_code ,bc.cust_name,bs.store_name,loc.storeloc_code,c.org_name ,created_name,updated_name\n" +
                "from temp_cfm_hd m\n" +
                "left join ims_org c on c.org_code=m.org_code \n" +
                "left join bs_mtrl e on e.org_code =m.org_code and e.mtrl_code=m.mtrl_code\n" +
                "left join wms_ro_hd h on h.org_code =m.org_code and h.ro_code=m.ro_code\n" +
                "left join qc_cl l on l.org_code =m.org_code and m.cl_code = l.cl_code\n" +
                "left join bs_cust bc on  h.cust_code = bc.cust_code\n" +
                "left join bs_store bs on bs.org_code =m.org_code and bs.store_code = m.store_code\n" +
                "left join bs_storeloc_mtrl loc on loc.org_code =e.org_code and loc.mtrl_code =e.mtrl_code and loc.store_code =bs.store_code \n" +
                "and storeloc_class in(2,3) \n" +
                "left join vi_created_name vcn on vcn.user_code=m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code=m.updated_by \n" +
                "where 1 = 2 \n");
        this.add(wmsStoreCfmHdBoardModel);

    }

    /**
     * Returns one row holding three tables: ims_org, bs_phase and bs_pl. All three are limited to
     * the "select" orgs and to is_valid 'y'. One queryParams row is shared by all four queries, so
     * each query simply ignores the keys it does not use.
     */
    @ResponseBody
    @RequestMapping(value = "/getBoardConfigParams", method = RequestMethod.POST)
    public DataRow getBoardConfigParams(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        DataRow queryParams = DataRowImpl.create();

        //查询阶段
        queryParams.setObject("phase_type", Arrays.asList(1, 2));
        queryParams.setString("is_valid", "y");
        queryParams.setInt("ref_obj_type", 1);
        // ref_obj_type 1 together with the current user's code picks this user's rows in
        // bs_pl_power.
        queryParams.setString("ref_obj_code", requestHelper.getUser().getUserCode());

        StringBuilder querySql = new StringBuilder();
        querySql.append("select org_code,org_name from ims_org where org_code in (:org_list) and is_valid =:is_valid \n");
        // org_list must be set before the first select runs; every later query reuses the same
        // value.
        queryParams.setObject("org_list", authorityHelper.getWhereOrgList("select"));
        DataTable imsOrgTable = queryDaoHelper.select(querySql.toString(), queryParams);
        result.setObject("ims_org", imsOrgTable);

        StringBuilder queryPhaseSql = new StringBuilder();
        queryPhaseSql.append("select phase_code,phase_name,phase_type,a.org_code,b.org_name from bs_phase a \n");
        queryPhaseSql.append("left join ims_org b on a.org_code = b.org_code \n");
        queryPhaseSql.append("where a.org_code in (:org_list) \n");
        queryPhaseSql.append("and phase_type in (:phase_type) and a.is_valid =:is_valid \n");

        DataTable bsPhaseTable = queryDaoHelper.select(queryPhaseSql.toString(), queryParams);
        result.setObject("bs_phase", bsPhaseTable);

        // A line is kept only when its own phase, in the same org, has phase_type 1 or 2. Lines
        // whose phase is missing fail the exists check.
        StringBuilder queryPlSql = new StringBuilder();
        queryPlSql.append(" select a.pl_code,a.pl_name,a.phase_code,b.phase_name,b.phase_type,a.org_code,c.org_name from bs_pl a  \n");
        queryPlSql.append(" left join bs_phase b on a.org_code = b.org_code and a.phase_code =b.phase_code  \n");
        queryPlSql.append(" left join ims_org c on a.org_code = c.org_code  \n");
        queryPlSql.append(" where a.org_code in (:org_list) and a.is_valid =:is_valid and exists \n");
        queryPlSql.append(" (select 1 from bs_phase d where d.org_code = a.org_code \n");
        queryPlSql.append(" and d.phase_code = a.phase_code and d.phase_type in (:phase_type)) \n");

        StringBuilder queryPlPowerSql = new StringBuilder();
        queryPlPowerSql.append("select pl_code from bs_pl_power \n");
        queryPlPowerSql.append("where org_code in (:org_list)  \n");
        queryPlPowerSql.append("and ref_obj_type=:ref_obj_type\n");
        queryPlPowerSql.append("and ref_obj_code=:ref_obj_code\n");
        queryPlPowerSql.append("and is_valid=:is_valid \n");
        // Checks whether the user has any valid bs_pl_power row in these orgs. If a row is found,
        // the line query also needs a matching bs_pl_power row for each line. If none is found,
        // the extra clause is skipped and every valid line of the orgs is listed. For example, a
        // user with no bs_pl_power rows sees all lines.
        DataRow dataRow = queryDaoHelper.selectOne(queryPlPowerSql.toString(), queryParams);
        if (null != dataRow) {
            queryPlSql.append(" and exists (select 1 from bs_pl_power \n");
            queryPlSql.append(" where bs_pl_power.org_code = a.org_code and bs_pl_power.pl_code=a.pl_code \n");
            queryPlSql.append(" and bs_pl_power.ref_obj_type=:ref_obj_type \n");
            queryPlSql.append(" and bs_pl_power.ref_obj_code=:ref_obj_code and bs_pl_power.is_valid =:is_valid ) \n");
        }

        DataTable bsPlTable = queryDaoHelper.select(queryPlSql.toString(), queryParams);
        result.setObject("bs_pl", bsPlTable);
        return result;
    }

    /**
     * Provides the fixed parameters the base SQL binds. :current_date_time takes the server time
     * from queryDaoHelper, so wms_rt_days counts against that clock. :org_power_list takes the
     * where-org list for "select".
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        fixedParams.setDate("current_date_time", queryDaoHelper.getServerDateTime());
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
    }

    /**
     * Picks the orgs to check, asks both services for bill warnings with aorg_codes, merges the
     * two tables and removes duplicate rows. For example, if mn_alarm names orgs A and B and the
     * user may select B and C, only B is queried. If mn_alarm names only A, an empty table is
     * returned and neither service is called.
     */
    @ResponseBody
    @RequestMapping(value = "/queryBillWarnData", method = RequestMethod.POST)
    public DataTable queryBillWarnData(@RequestBody SelectParams selectParams) {
        DataRow extParams = selectParams.getExt();
        Collection<String> orgList;
        Collection<String> authOrgList = authorityHelper.getOrgList("select");
        // With no mn_alarm in ext, every org the user may select is passed on unfiltered.
        if (extParams.existsAndNotEmpty("mn_alarm")) {
            DataTable orgTable = extParams.getObject("mn_alarm", DataTable.class);
            orgList = orgTable.stream().map(v -> v.getString("org_code"))
                    .filter(authOrgList::contains).collect(Collectors.toList());
            if (orgList.isEmpty()) {
                return new DataTable();
            }
        } else {
            orgList = authOrgList;
        }
        DataTable mergeData = new DataTable();
        DataRow queryParams = DataRowImpl.create();
        queryParams.setObject("aorg_codes", orgList);
        DataTable mesBillWarnData = wmsStoreLowForMesService.wmsBillWarnForMes(queryParams);
        DataTable smtBillWarnData = wmsStoreLowForSmtService.wmsBillWarnForSmt(queryParams);
        // The MES rows come first in the merged table, followed by the SMT rows.
        mergeData.mergeDataTable(mesBillWarnData).mergeDataTable(smtBillWarnData);
        // distinct compares rows with DataRowImpl equality. On this ordered stream it keeps the
        // first copy of each row, so MES rows win over identical SMT rows.
        List<DataRowImpl> collect = mergeData.stream().distinct().collect(Collectors.toList());
        DataTable result = new DataTable();
        result.addRows(collect);
        return result;
    }

    /**
     * Lists QC documents with cl_stat 0, 1 or 2, cl_rs 0 and is_sts_qc 'n', for the user's orgs.
     * When grantHelper.enableQc() is false, it returns an empty table without querying.
     */
    @ResponseBody
    @RequestMapping(value = "/queryQcUnCheckData", method = RequestMethod.POST)
    public DataTable queryQcUnCheckData(@RequestBody SelectParams selectParams) {
        if (!grantHelper.enableQc()) {
            return new DataTable();
        }
        DataRow extParams = selectParams.getExt();
        // The string ends with a space after the last condition. That space keeps the appended
        // "and ..." and "order by ..." fragments separate from it.
        String sql = "select \n" +
                "q.global_id ,q.cl_code,q.inspect_loc_code,m.mtrl_code,m.mtrl_name ,m.mtrl_desc ,s.sup_code ,s.sup_name ,q.sd_mqty ,u.cust_code ,u.cust_name ,\n" +
                "q.lau_type qc_lau_type,q.cl_stat ,q.cl_rs ,q.is_urgent ,q.is_mrb ,q.tspl_ctrl ,q.tspl_stat ,q.remark,\n" +
                "q.ro_date ,q.bad_store_code,st.store_name bad_store_name,c.org_code,c.org_name,q.created_by ,q.created_date,\n" +
                "vi_created_name.created_name\n" +
                "from qc_cl q \n" +
                "left join bs_mtrl m on m.org_code =q.org_code and q.mtrl_code = m.mtrl_code \n" +
                "left join bs_mtrl_type mt on mt.org_code =q.org_code and mt.mtype_code = m.mtype_code \n" +
                "left join bs_store st on st.org_code =q.org_code and st.store_code = q.bad_store_code \n" +
                "left join bs_sup s on q.sup_code = s.sup_code \n" +
                "left join bs_cust u on q.cust_code = u.cust_code \n" +
                "left join bs_mo bm on bm.org_code =q.org_code and bm.mo_code = q.mo_code \n" +
                "left join bs_pl bp on bp.org_code =q.org_code and bp.pl_code = q.pl_code \n" +
                "left join bs_wp bw1 on bw1.org_code =q.org_code and bw1.wp_code = q.sd_wp_code \n" +
                "left join bs_wp bw2 on bw2.org_code =q.org_code and bw2.wp_code = q.qc_wp_code \n" +
                "left join ims_org c on c.org_code = q.org_code \n" +
                "left join vi_created_name on q.created_by=vi_created_name.user_code\n" +
                "where q.org_code in (:org_list) and q.cl_stat in(0,1,2) and q.cl_rs=0 and is_sts_qc =N'n' ";
        DataRow queryParams = DataRowImpl.create();
        queryParams.setObject("org_list", authorityHelper.getWhereOrgList("select"));
        // The lau_type filter is added only when ext holds a non-empty qc_lau_type; otherwise rows
        // of every lau_type are returned.
        if (extParams.existsAndNotEmpty("qc_lau_type")) {
            queryParams.setObject("qc_lau_type", extParams.getObject("qc_lau_type"));
            sql = sql + "and q.lau_type in (:qc_lau_type) \n";
        }
        // The order clause is added after any optional filter, because SQL needs ORDER BY to
        // follow the WHERE conditions. Rows are sorted by is_urgent descending, then oldest
        // created_date first.
        sql = sql + "order by q.is_urgent desc,q.created_date asc \n";
        return queryDaoHelper.select(sql, queryParams);
    }

    /**
     * Groups confirmation detail rows by header, material, store and quality status. Each group
     * gets the LPN count (wms_lpn_count, also returned as lpn_count) and the summed lpn_qty
     * (total_qty). Only headers with is_scfm 'n' and scfm_type 1 or 3 count, with details of
     * qlty_stat above 1 and qc_scfm_stat 1 or 3. The request body is not read.
     */
    @ResponseBody
    @RequestMapping(value = "/queryWmsStoreCfmHdData", method = RequestMethod.POST)
    public DataTable queryWmsStoreCfmHdData(@RequestBody SelectParams selectParams) {
        String sql = "with temp_cfm_hd as (\n" +
                "select m.org_code , m.scfm_code, m.cl_code,m.mtrl_code, m.is_urgent,m.is_sts ,m.ro_code ,mt.store_code ,\n" +
                "mt.qlty_stat ,count(mt.lpn_qty) wms_lpn_count,sum(mt.lpn_qty) total_qty,\n" +
                "max(mt.global_id ) global_id ,max(m.created_by ) created_by,max(m.updated_by) updated_by ,\n" +
                "max(m.created_date ) created_date ,max(m.updated_date ) updated_date \n" +
                "from wms_store_cfm_hd m\n" +
                "inner join wms_store_cfm_dt mt on mt.org_code =m.org_code and m.scfm_code = mt.scfm_code \n" +
                "where 1=1  and m.is_scfm ='n' and mt.qlty_stat >1 and mt.qc_scfm_stat in (1,3)\n" +
                "and m.scfm_type in (1,3) \n" +
                "and mt.created_date >= :date1\n" +
                "group by m.org_code ,m.scfm_code,  m.org_code, m.scfm_code, m.cl_code,m.mtrl_code, m.is_urgent,m.is_sts ,m.ro_code ,mt.store_code ,\n" +
                "mt.qlty_stat \n" +
                ")\n" +
                "select m.*,m.wms_lpn_count lpn_count,e.mtrl_name,e.mtrl_desc, e.munit ,\n" +
                "bc.cust_code ,bc.cust_name,bs.store_name,loc.storeloc_code,c.org_name ,created_name,updated_name\n" +
                "from temp_cfm_hd m\n" +
                "left join ims_org c on c.org_code=m.org_code \n" +
                "left join bs_mtrl e on e.org_code =m.org_code and e.mtrl_code=m.mtrl_code\n" +
                "left join wms_ro_hd h on h.org_code =m.org_code and h.ro_code=m.ro_code\n" +
                "left join qc_cl l on l.org_code =m.org_code and m.cl_code = l.cl_code\n" +
                "left join bs_cust bc on  h.cust_code = bc.cust_code\n" +
                "left join bs_store bs on bs.org_code =m.org_code and bs.store_code = m.store_code\n" +
                "left join bs_storeloc_mtrl loc on loc.org_code =e.org_code and loc.mtrl_code =e.mtrl_code \n" +
                "and loc.store_code =bs.store_code and storeloc_class in(2,3) \n" +
                "left join vi_created_name vcn on vcn.user_code=m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code=m.updated_by \n" +
                "where m.org_code in (:org_list) \n";
        DataRow queryParams = DataRowImpl.create();
        queryParams.setObject("org_list", authorityHelper.getWhereOrgList("select"));
        // date1 is the server time moved back three months. Only detail rows created on or after
        // it take part in the grouping.
        queryParams.setDate("date1", DateTimeUtils.addMonths(queryDaoHelper.getServerDateTime(), -3));
        return queryDaoHelper.select(sql, queryParams);
    }

    /**
     * Builds a map from each org to its phase codes, then calls both MO warning services once per
     * org. Each call gets a one-element aorg_codes and, when present, aphase_codes and
     * amtrl_mp_stats. The mo_lower_data tables are merged without removing duplicates. For
     * example, mo_alarm rows (A,P1), (A,P2) and (B,P1), with only A allowed, give A→[P1,P2] and
     * one pair of service calls.
     */
    @ResponseBody
    @RequestMapping(value = "/queryMoWarnData", method = RequestMethod.POST)
    public DataTable queryMoWarnData(@RequestBody SelectParams selectParams) {
        DataRow extParams = selectParams.getExt();
        // HashMap iteration order decides which org's rows come first in the merged result.
        Map<String, List<String>> orgMap = new HashMap<>(16);
        //如果有MO报警数据，则根据条件查询，否则查询所有权限org
        if (extParams.existsAndNotEmpty("mo_alarm")) {
            Collection<String> authOrgList = authorityHelper.getOrgList("select");
            DataTable phaseTable = extParams.getObject("mo_alarm", DataTable.class);
            phaseTable.forEach(row -> {
                String orgCode = row.getString("org_code");
                if (!authOrgList.contains(orgCode)) {
                    return;
                }
                // phase_code is added exactly as read; blank values are not filtered out here.
                String phaseCode = row.getString("phase_code");
                List<String> phaseCodeList = new ArrayList<>();
                if (orgMap.containsKey(orgCode)) {
                    phaseCodeList = orgMap.get(orgCode);
                }
                phaseCodeList.add(phaseCode);
                orgMap.put(orgCode, phaseCodeList);
            });
        } else {
            Collection<String> orgCodeList = authorityHelper.getOrgList("select");
            // Mapping an org to null means no phase filter, because
            // CollectionUtils.isNotEmpty(null) is false and so aphase_codes is never set.
            orgCodeList.forEach(orgCode -> orgMap.put(orgCode, null));
        }
        DataTable resultData = new DataTable();
        for (String orgCode : orgMap.keySet()) {
            DataRow queryParams = DataRowImpl.create();
            queryParams.setObject("aorg_codes", Collections.singletonList(orgCode));
            if (CollectionUtils.isNotEmpty(orgMap.get(orgCode))) {
                queryParams.setObject("aphase_codes", orgMap.get(orgCode));
            }
            //存在物料状态过滤
            if (extParams.existsAndNotEmpty("mtrl_mp_stat")) {
                // The same mtrl_mp_stat list is applied to every org's calls.
                queryParams.setObject("amtrl_mp_stats", extParams.getObject("mtrl_mp_stat", List.class));
            }
            DataTable mesMoWarnData = wmsStoreLowForMesService.wmsMoWarnForMes(queryParams)
                    .getObject("mo_lower_data", DataTable.class);
            DataTable smtMoWarnData = wmsStoreLowForSmtService.wmsMoWarnForSmt(queryParams)
                    .getObject("mo_lower_data", DataTable.class);
            resultData.mergeDataTable(mesMoWarnData).mergeDataTable(smtMoWarnData);
        }
        return resultData;
    }

    /**
     * Splits mtrl_alarm rows by org into two maps: rows with a pl_code go to orgMap, and rows
     * without one put their phase_code into orgPhaseMap. It then runs MES by line, MES by phase
     * and SMT by line, sorts the merged rows by lower_tag descending, numbers them and formats the
     * remaining time. An org with only blank-pl_code rows is never in orgMap, so SMT is not
     * queried for it.
     */
    @ResponseBody
    @RequestMapping(value = "/queryMtrlLowerWarnData", method = RequestMethod.POST)
    public DataTable queryMtrlLowerWarnData(@RequestBody SelectParams selectParams) {
        DataRow extParams = selectParams.getExt();
        Map<String, List<String>> orgMap = new HashMap<>(16);
        Map<String, List<String>> orgPhaseMap = new HashMap<>(16);
        //如果有工单物料报警数据，则根据条件查询，否则查询所有权限org
        if (extParams.existsAndNotEmpty("mtrl_alarm")) {
            Collection<String> authOrgList = authorityHelper.getOrgList("select");
            DataTable plTable = extParams.getObject("mtrl_alarm", DataTable.class);
            plTable.forEach(row -> {
                String orgCode = row.getString("org_code");
                if (!authOrgList.contains(orgCode)) {
                    return;
                }
                String plCode = row.getString("pl_code");
                List<String> plCodeList = new ArrayList<>();
                if (orgMap.containsKey(orgCode)) {
                    plCodeList = orgMap.get(orgCode);
                }
                // An org is added to orgMap only by a row with a non-blank pl_code. Blank pl_code
                // rows affect only orgPhaseMap.
                if (StringUtils.isNotBlank(plCode)) {
                    plCodeList.add(plCode);
                    orgMap.put(orgCode, plCodeList);
                }
                if (StringUtils.isBlank(plCode)) {
                    List<String> phaseCodeList = new ArrayList<>();
                    if (orgPhaseMap.containsKey(orgCode)) {
                        phaseCodeList = orgPhaseMap.get(orgCode);
                    }
                    String phaseCode = row.getString("phase_code");
                    if (StringUtils.isNotBlank(phaseCode)) {
                        phaseCodeList.add(phaseCode);
                    }
                    // The org is stored even when its phase list stays empty. Example: an org
                    // whose only row has blank pl_code and blank phase_code maps to [], and its
                    // MES call then has no phase filter.
                    orgPhaseMap.put(orgCode, phaseCodeList);
                }
            });
        } else {
            Collection<String> orgCodeList = authorityHelper.getOrgList("select");
            // With no mtrl_alarm, orgPhaseMap stays empty, so only the two line-based passes run,
            // each once per org without apl_codes.
            orgCodeList.forEach(orgCode -> orgMap.put(orgCode, null));
        }
        DataTable resultData = new DataTable();
        for (String orgCode : orgMap.keySet()) {
            //MES库存预警
            DataRow queryParams = DataRowImpl.create();
            // Unlike the MO query, these services take a single aorg_code string rather than a
            // list.
            queryParams.setObject("aorg_code", orgCode);
            if (CollectionUtils.isNotEmpty(orgMap.get(orgCode))) {
                queryParams.setObject("apl_codes", orgMap.get(orgCode));
            }
            DataRow result = wmsStoreLowForMesService.wmsStoreLowerForMes(queryParams);
            DataTable lowWarnData = result.getObject("store_lower_data", DataTable.class);
            resultData.mergeDataTable(lowWarnData);
        }
        // An org with rows of both kinds is in both maps, so MES is called for it once by line and
        // once by phase.
        for (String orgCode : orgPhaseMap.keySet()) {
            //MES库存预警(按阶段)
            DataRow queryParams = DataRowImpl.create();
            queryParams.setObject("aorg_code", orgCode);
            if (CollectionUtils.isNotEmpty(orgPhaseMap.get(orgCode))) {
                queryParams.setObject("aphase_codes", orgPhaseMap.get(orgCode));
            }
            DataRow result = wmsStoreLowForMesService.wmsStoreLowerForMes(queryParams);
            DataTable lowWarnData = result.getObject("store_lower_data", DataTable.class);
            resultData.mergeDataTable(lowWarnData);
        }
        for (String orgCode : orgMap.keySet()) {
            //SMT库存预警
            DataRow queryParams = DataRowImpl.create();
            queryParams.setObject("aorg_code", orgCode);
            if (CollectionUtils.isNotEmpty(orgMap.get(orgCode))) {
                queryParams.setObject("apl_codes", orgMap.get(orgCode));
            }
            DataRow result = wmsStoreLowForSmtService.wmsStoreLowerForSmt(queryParams);
            DataTable lowWarnData = result.getObject("store_lower_data", DataTable.class);
            resultData.mergeDataTable(lowWarnData);
        }
        // Stream sorting is stable, so rows with equal lower_tag keep their merge order: MES by
        // line, then MES by phase, then SMT.
        List<DataRowImpl> datas = resultData.stream()
                .sorted(Comparator.comparing(v -> v.getNumeric("lower_tag"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // LongAdder acts as a counter the lambda can change. global_id becomes 1, 2, 3… in sorted
        // order, replacing any id the services returned.
        LongAdder seq = new LongAdder();
        datas.forEach(row -> {
            seq.increment();
            row.setLong("global_id", seq.longValue());
            // remain_dpart goes through BsUtils.mintueToSecondConvert, is cast to long, and is
            // formatted by BsUtils.convertToHourMinutesSecond into wms_remain_dpart_str. The raw
            // remain_dpart field is then removed from the row.
            row.setString("wms_remain_dpart_str",
                    BsUtils.convertToHourMinutesSecond((long) BsUtils.mintueToSecondConvert(row.getNumeric("remain_dpart"))));
            row.remove("remain_dpart");
        });
        // The table is emptied and refilled with the same row objects, now sorted and updated, so
        // the response follows the new order.
        resultData.clearRows();
        resultData.addRows(datas);
        return resultData;
    }
}
