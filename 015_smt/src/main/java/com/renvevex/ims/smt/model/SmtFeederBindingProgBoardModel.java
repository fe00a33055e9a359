/*
 * Builds a per-order progress board showing how far material positions and feeders are bound, for
 * production orders that are open and pre-checked. The base SQL is a chain of CTEs: it selects
 * orders, gathers bound records within a date window, classifies each main material position,
 * counts per order, and adds names and a bind rate. beforeSelect fills the named parameters that
 * chain needs: the permitted organisations, the window bounds and the scheduling cutoff, plus a
 * default sort. getPlData is a separate POST endpoint that lists the production lines visible to
 * the current user, and masterDaoHelper serves both paths.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Query model registered under the annotation path; the final select of its base SQL yields one
 * row per order that has at least one counted position.
 */
@DataModel(value = "smt/smtFeederBindingProgBoard")
public class SmtFeederBindingProgBoardModel extends QueryDataModel {
    /**
     * Supplies the server date-time for the window and cutoff parameters and runs the
     * production-line query in getPlData.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    public SmtFeederBindingProgBoardModel() {
        setModelCode("smt_feeder_binding_prog_board");
        setTableName("bs_lpn_stock");
        // tmp_allmo always keeps orders with status 2 or 3, keeps status 1 or 5 only when pbdate
        // is at or before :pbdate, and applies the optional pl_code filter. tmp_mp keeps one row
        // per order, device, sub and position, with the highest feeder_code among bound rows that
        // have a feeder and an mn_out_date inside the window. tmp_loc flags each main position of
        // type 1 or 3 as bound when such a row exists. It numbers the positions in a group with
        // bound ones first, so rw=1 is bound whenever any member is. When fed_bind_type is 2,
        // positions that differ only in the character after a final hyphen, such as A12-1 and
        // A12-2, are cut to one prefix and count as one feeder. bs_bind_rate cannot divide by
        // zero, because tmp_mo only has groups with at least one row; for example, 7 bound of 8
        // positions gives 87.50.
        setBaseSelectSql("with tmp_allmo as ( \n"+
                "select a.org_code,a.mo_code,a.prod_code,a.cust_code,c.pl_code,c.pbdate,a.mo_stat, \n"+
                "a.mo_mp_stat,a.mtrl_mp_stat,a.rcv_stat,b.phase_code,b.phase_name\n"+
                "  from bs_mo a \n"+
                "  inner join bs_phase b on b.org_code =a.org_code and a.phase_code=b.phase_code and b.phase_type=2\n"+
                "  inner join bs_mo_sched c on c.org_code =a.org_code and a.mo_code=c.mo_code\n"+
                "  where  a.is_cancel='n'  and a.is_over='n' and a.is_prochk='y'  \n"+
                "and a.org_code in(:org_power_list) \n"+
                "$[c.pl_code =pl_code] \n"+
                "  and (a.mo_stat in(2,3)  or a.mo_stat in (1,5) and c.pbdate <=:pbdate )\n"+
                "),\n"+
                "tmp_mp as (  \n"+
                "select a.org_code ,b.mo_code,a.dev_code,a.sub_code,a.pos_code,max(feeder_code)  feeder_code\n"+
                "  from bs_mn_lpn a \n"+
                "  inner join tmp_allmo b on b.org_code =a.org_code and a.mn_code=b.mo_code\n"+
                "  where a.is_bind='y' and a.feeder_code is not null  \n"+
                "  and a.mn_out_date between :start and :end\n"+
                "  group by a.org_code ,b.mo_code,a.dev_code,a.sub_code,a.pos_code \n"+
                "),\n"+
                "tmp_loc as (  \n"+
                "select a.org_code ,a.mo_code,b.dev_code,b.sub_code,b.pos_code,\n"+
                " case when f.mo_code is null then 'n' else 'y' end bind_flag,\n"+
                " row_number() over(partition by a.mo_code,b.dev_code,b.sub_code, \n"+
                " case when e.fed_bind_type=2 \n"+
                "      and b.pos_code like '%-_' then substr(b.pos_code,0,length(b.pos_code)-1) \n"+
                " else b.pos_code end \n"+
                " order by case when f.mo_code is null then '1' else '0' end ) rw \n"+
                "   from tmp_allmo a\n"+
                "   inner join bs_mo_mtrlloc b on b.org_code =a.org_code and a.mo_code=b.mo_code\n"+
                "   inner join bs_dev c on c.org_code =b.org_code and b.dev_code=c.dev_code\n"+
                "   inner join bs_dev_md d on d.org_code =c.org_code and c.dmd_code=d.dmd_code\n"+
                "   inner join bs_dev_md_smt e on e.org_code =d.org_code and d.dmd_code=e.dmd_code and e.is_need_bind='y'\n"+
                "   left join tmp_mp f on f.org_code =b.org_code and b.mo_code=f.mo_code and b.dev_code=f.dev_code and b.sub_code=f.sub_code and b.pos_code=f.pos_code\n"+
                "  where b.is_main='y'   \n"+
                "  and b.pos_type in (1,3)  \n"+
                "  and d.dmd_type in (2,4) \n"+
                "order  by a.org_code, a.mo_code,b.dev_code,b.sub_code,b.pos_code ),\n"+
                "tmp_mo as(  \n"+
                "select a.org_code,a.mo_code,count(1) bs_all_pos_cn,\n"+
                "    sum(case when bind_flag='y' then 1 else 0 end) bs_binded_pos_cn,\n"+
                "    sum(case when bind_flag='n' then 1 else 0 end) bs_unbind_pos_cn,\n"+
                "    sum(case when rw=1 then 1 else 0 end) bs_all_feeder_cn,\n"+
                "    sum(case when rw=1 and bind_flag='y' then 1 else 0 end ) bs_bind_feeders,\n"+
                "    sum(case when rw=1 and bind_flag='n' then 1 else 0 end ) bs_unbind_feeders  \n"+
                "  from tmp_loc a  group by a.org_code,a.mo_code \n"+
                " )\n"+
                "select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id ,a.org_code,a.mo_code,\n"+
                "   e.mtrl_code prod_code,e.mtrl_name prod_name,e.mtrL_desc bs_prod_desc,\n"+
                "   f.cust_code,f.cust_name,\n"+
                "   a.mo_stat, a.mo_mp_stat,a.mtrl_mp_stat,a.rcv_stat,a.pbdate,a.phase_code,a.phase_name,d.pl_code, d.pl_name, r.org_name ,\n"+
                "   b.bs_all_pos_cn, \n"+
                "   b.bs_binded_pos_cn, \n"+
                "   b.bs_unbind_pos_cn, \n"+
                "   b.bs_all_feeder_cn, \n"+
                "   b.bs_bind_feeders, \n"+
                "   b.bs_unbind_feeders, \n"+
                "   round(b.bs_binded_pos_cn*100.0/b.bs_all_pos_cn,2) bs_bind_rate  \n"+
                "from tmp_allmo a \n"+
                "  inner join tmp_mo b on b.org_code =a.org_code and a.mo_code=b.mo_code\n"+
                "  inner join bs_pl d on d.org_code =a.org_code and a.pl_code=d.pl_code\n"+
                "  left join bs_mtrl e on e.org_code =a.org_code and a.prod_code=e.mtrl_code\n"+
                "  left join bs_cust f on a.cust_code=f.cust_code\n"+
                "  left join ims_org r on r.org_code =a.org_code \n"+
                "");
    }
    /**
     * Runs with the select parameters and the fixed parameters, and fills every named parameter
     * the base SQL references except the optional pl_code filter.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Restricts tmp_allmo to the organisations the user may select from.
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // The start and end values bound mn_out_date in tmp_mp; 180 and 1 are day counts passed to
        // the CoreUtils helpers, both taken relative to the server time.
        fixedParams.setObject("start", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
        fixedParams.setObject("end", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));

        Params ext = selectParams.getExt();
        // The default order puts orders with status 2 or 3 first, then sorts by pbdate.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("case when mo_stat in (2,3) then 0 else 1 end,pbdate");
        }
        // When the request carries any extended parameters, mo_rule is passed as the hour count
        // for the cutoff; otherwise 12 is used. The cutoff only affects orders with status 1 or 5.
        if(!ext.isEmpty()){
            fixedParams.setObject("pbdate", BsUtils.afterDateOfHour(masterDaoHelper.getServerDateTime(),ext.getNumeric("mo_rule")));
        }else{
            fixedParams.setObject("pbdate", BsUtils.afterDateOfHour(masterDaoHelper.getServerDateTime(),BigDecimal.valueOf(12)));
        }
    }

    /**
     * Returns the valid lines in the permitted organisations whose phase has type 2. If the user
     * has any valid personal line grants (ref_obj_type 1), only those lines are listed; otherwise
     * all lines are. The where clause on b.phase_type drops lines that have no matching phase,
     * despite the left join.
     */
    @ResponseBody
    @RequestMapping(value = "/getPlData", method = RequestMethod.POST)
    public DataRow getPlData(@RequestBody final Params params) {
        String querySql = "with tmp_all_store as (\n"+
                "  select a.*,b.org_name from bs_pl a\n"+
                "  left join ims_org b on a.org_code = b.org_code\n"+
                "  where a.org_code in (:org_power_list) \n"+
                "), \n"+
                "tmp_store_fp as (\n"+
                "  select b.*\n"+
                "  from bs_pl_power a \n"+
                "    inner join tmp_all_store b on a.org_code=b.org_code and a.pl_code =b.pl_code \n"+
                "  where a.ref_obj_type =1 \n"+
                "    and a.ref_obj_code=:user \n"+
                "    and a.is_valid='y'\n"+
                "),\n"+
                "tmp_valid_store as (\n"+
                "  select * from tmp_store_fp\n"+
                "  union all\n"+
                "  select * \n"+
                "  from tmp_all_store \n"+
                "  where not exists(select 1 from tmp_store_fp)\n"+
                ")\n"+
                "select a.* from tmp_valid_store a \n"+
                "left join bs_phase b on a.org_code =b.org_code and a.phase_code =b.phase_code \n"+
                "where a.is_valid ='y' and b.phase_type = 2 ";
        // Both parameters are written into the caller's params object, so they override any values
        // of the same name sent by the client.
        params.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        params.setObject("user",requestHelper.getUser().getUserCode());
        DataTable dataTable = masterDaoHelper.select(querySql, params);
        DataRow result = new DataRowImpl();
        // The rows are wrapped under the key bs_pl, so the response is a single-entry row rather
        // than the bare table.
        result.setObject("bs_pl", dataTable);
        return result;
    }
}
