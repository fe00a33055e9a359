/*
 * Builds a read-only report with one row for each bs_mo_tpwp step whose is_rnd_wp_type is not 1,
 * for bs_mo records in the user's organisations. Each row gives the planned quantity and
 * percentage derived from rnd_wp_nu and rnd_wp_de, the completed quantity and the ng rate. The
 * constructor fixes the SQL, and a provider fills its two text placeholders with messages at query
 * time. beforeSelect supplies the organisation list that the SQL filters on, so both must be in
 * place before any select runs.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

@DataModel("mes/mesMoRndQuery")
public class MesMoRndQueryModel extends QueryDataModel{
	
	 /**
	  * Sets the model code, SQL, table and query provider once; none of them change per request.
	  */
	 public MesMoRndQueryModel(){
     	setModelCode("mes_mo_rnd_query");
     	// temp_mo picks the steps. tmp_real sums lb_qty of mes_mo_rndlb rows marked is_rnd_cmp
     	// 'y'. tmp_ng sums lb_qty of mes_mo_lbwp rows with wp_rs 0, is_lbwp_copy 'n' and
     	// wp_flow_stat 1 whose lb_code also appears in mes_mo_rndlb. The ratios guard against
     	// zero: if rnd_wp_de or rnd_wp_nu is 0 the sum and rates are 0, and a missing real_qty
     	// gives 0. Example with rnd_wp_type not 0, p_qty 100, de 3, nu 1: mes_p_sum is
     	// ceil(round(33.33,1)) = 34 and mes_p_rate is 0.33*100 = 33. A real_qty of 17 then gives
     	// mes_real_rate round(17/34,2)*100 = 50.
     	setBaseSelectSql("with temp_mo as (\n"
     			+ "select a.org_code,a.mo_code,a.prod_code,a.phase_code,a.p_qty,b.mo_tpwp_id,b.seq,b.wp_code,\n"
     			+ "b.rnd_wp_de,b.rnd_wp_nu,b.rnd_wp_type,a.created_date,a.updated_by,a.updated_date,a.remark\n"
     			+ "  from bs_mo a \n"
     			+ "  inner join bs_mo_tpwp b on b.org_code =a.org_code and b.mo_code =a.mo_code "
     			+ " \n  where b.is_rnd_wp_type <>1 and a.org_code in (:org_power_list) \n"
     			+ "  $[a.mo_code =mo_code] $[a.prod_code =prod_code] $[b.wp_code =wp_code] $[a.created_date =created_date]\n"
     			+ "),\n"
 	    		+ "tmp_rndlb as ( \n"
	    		+ "  select r.org_code,r.mo_code ,r.mo_tpwp_id,r.lb_code \n"
	    		+ "  from  mes_mo_rndlb r\n"
	    		+ "  inner join temp_mo m on m.org_code =r.org_code and m.mo_code =r.mo_code and m.mo_tpwp_id=r.mo_tpwp_id\n"
	    		+ "  where 1=1 $[m.created_date =created_date]\n"
	    		+ "), \n"
	    		+ "tmp_ng as ( \n"
	    		+ "  select b.org_code,b.mo_code ,b.mo_tpwp_id,sum(b.lb_qty) ng_num\n"
	    		+ "  from  mes_mo_lbwp b \n"
	    		+ "  inner join temp_mo a on b.org_code =a.org_code and b.mo_code =a.mo_code and a.mo_tpwp_id=b.mo_tpwp_id\n"
	    		+ "  where b.wp_rs =0 and b.is_lbwp_copy ='n' and b.wp_flow_stat =1 $[a.created_date =created_date]\n"
	    		+ "  and exists (select 1 from mes_mo_rndlb r\n"
	    		+ "  where r.org_code =b.org_code and r.mo_code =b.mo_code and r.lb_code =b.lb_code and r.mo_tpwp_id=b.mo_tpwp_id)\n"
	    		+ "  group by b.org_code,b.mo_code,b.mo_tpwp_id\n"
	    		+ "), \n"
	    		+ "tmp_real as( \n"
	    		+ "  select a.mo_code,a.mo_tpwp_id,sum(lb_qty) real_qty \n"
	    		+ "  from mes_mo_rndlb a \n"
	    		+ "  inner join temp_mo m on m.org_code=a.org_code and m.mo_code=a.mo_code and a.mo_tpwp_id=m.mo_tpwp_id\n"
	    		+ "  where 1=1 and a.is_rnd_cmp='y'\n"
	    		+ "  group by a.mo_code ,a.mo_tpwp_id  \n"
	    		+ ") \n"
	    		+ "select cast(row_number ()over(order by 1) as varchar(128)) global_id,a.mo_code,a.p_qty,\n"
	    		+ "c.mtrl_code as prod_code,c.mtrl_name as prod_name,c.mtrl_desc as prod_desc,e.pl_code,e.pl_name,\n"
	    		+ "f.phase_code,f.phase_name,g.wp_code,g.wp_name,a.seq ,\n"
	    		+ "case when a.rnd_wp_type=0 then '%s' else a.rnd_wp_de||'%s'||a.rnd_wp_nu end mes_rnd_range,\n"
	    		+ "case when a.rnd_wp_type=0 then a.p_qty else\n" + 
	    		"     case when a.rnd_wp_de =0 or a.rnd_wp_nu =0 then 0 else ceil(round(a.p_qty*(a.rnd_wp_nu/a.rnd_wp_de),1)) end \n" + 
	    		"end mes_p_sum ,\n" + 
	    		"case when a.rnd_wp_type=0 then 100 else \n" + 
	    		"    case when a.rnd_wp_de =0 or a.rnd_wp_nu =0 then 0 else round(a.rnd_wp_nu/a.rnd_wp_de,2)*100 end \n" + 
	    		"end mes_p_rate,\n" + 
	    		"case when tr.real_qty is null then 0 else tr.real_qty end mes_real_qty,\n" + 
	    		"case when tr.real_qty is null then 0 else\n" + 
	    		"     case when a.rnd_wp_de =0 or a.rnd_wp_nu =0 then 0 else round((tr.real_qty/ceil(round(a.p_qty*(a.rnd_wp_nu/a.rnd_wp_de),1))),2)*100 end \n" + 
	    		"end mes_real_rate,\n" + 
	    		"case when tr.real_qty is null or tr.real_qty=0 then 0 else round(case when tn.ng_num is null then 0 else tn.ng_num end /tr.real_qty,2)*100 end mes_ng_rate,\n" + 
	    		"a.org_code,r.org_name,a.updated_by,a.updated_date,vun.updated_name,a.remark\n"
	    		+ "from temp_mo a \n"
	    		+ "left join tmp_real tr on tr.mo_tpwp_id=a.mo_tpwp_id  \n"
	    		+ "left join tmp_ng tn on tn.mo_tpwp_id=a.mo_tpwp_id  \n"
	    		+ "left join bs_mtrl c on c.org_code =a.org_code and a.prod_code = c.mtrl_code  \n"
	    		+ "left join bs_mo_sched d on d.org_code =a.org_code and a.mo_code =d.mo_code  \n"
	    		+ "left join bs_pl e on e.org_code =a.org_code and d.pl_code =e.pl_code  \n"
	    		+ "left join bs_phase f on f.org_code =a.org_code and a.phase_code =f.phase_code  \n"
	    		+ "left join bs_wp g on g.org_code =a.org_code and a.wp_code =g.wp_code\n"
	    		+ "left join ims_org r on r.org_code =a.org_code\n"
	    		+ "left join vi_updated_name vun on vun.user_code = a.updated_by\n");
     	setTableName("bs_mo");
     	// The SQL is used as a String.format pattern, so any literal percent sign added to it must
     	// be written as %%. The first message becomes mes_rnd_range when rnd_wp_type is 0.
     	// Otherwise the second message is placed between rnd_wp_de and rnd_wp_nu.
     	setBaseSelectSqlProvider(eventObject -> String.format (this.getBaseSelectSql (), messageHelper.getAsFormat ("mes.msg.0769"), messageHelper.getAsFormat ("mes.msg.0770")));
     	// With this setting at 'n', the organisation restriction visible here is the
     	// :org_power_list filter inside temp_mo.
     	setCheckOrgAuthority("n");
     }
	
	 @Override
	 protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		 // Binds :org_power_list to the organisations the user may select from; the 'in
		 // (:org_power_list)' clause has no value without it.
		 fixedParams.setObject ("org_power_list", authorityHelper.getWhereOrgList ("select"));
	 }
}
