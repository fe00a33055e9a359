/*
 * Builds a board of released orders (mo_stat 2, not cancelled, in orgs the user may select) with
 * one row per process step whose is_rnd_wp_type is not 1. Each row shows a planned count and rate,
 * an actual count from completed mes_mo_rndlb rows, and an NG rate from mes_mo_lbwp. beforeSelect
 * supplies the org list and the date1 cutoff. The SQL provider fills the two %s markers with
 * localized text before the query runs.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.BaseSelectSqlEventObject;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("mes/mesMoRndBoard")
public class MesMoRndBoardModel extends QueryDataModel {
	@Autowired
	private MasterDaoHelper masterDaoHelper;

	public MesMoRndBoardModel() {
		this.setModelCode("mes_mo_rnd_board");
		// global_id is a row number cast to text, giving each board row a key. When rnd_wp_type is
		// 0, the plan is the whole p_qty at 100. Otherwise mes_p_sum is ceil(round(p_qty times
		// nu/de, 1)), and it is 0 when either part is 0. For example, if nu/de is 0.5 and p_qty is
		// 50, mes_p_sum is 25 and mes_p_rate is 50. A real_qty of 20 then gives mes_real_rate 80,
		// and 5 NG gives mes_ng_rate 25. tmp_ng counts only rows created on or after :date1, while
		// tmp_real sums lb_qty with no date limit. Both are joined on mo_tpwp_id alone.
		this.setBaseSelectSql(
				"with temp_mo as (\n" +
						"select a.org_code ,a.mo_code,a.prod_code ,a.phase_code ,a.p_qty,b.mo_tpwp_id,b.seq ,b.wp_code,b.rnd_wp_de,b.rnd_wp_nu,b.rnd_wp_type \n"
						+
						"  from bs_mo a \n" +
						"  inner join bs_mo_tpwp b on b.org_code =a.org_code and b.mo_code =a.mo_code  \n" +
						"  where b.is_rnd_wp_type !=1 and a.mo_stat=2 and a.is_cancel ='n' and a.org_code in (:org_power_list)\n"
						+
						"),\n" +
						"tmp_rndlb as ( \n" +
						"  select r.org_code,r.mo_code ,r.mo_tpwp_id,r.lb_code \n" +
						"  from  mes_mo_rndlb r\n" +
						"  inner join temp_mo m on m.org_code =r.org_code and m.mo_code =r.mo_code and m.mo_tpwp_id=r.mo_tpwp_id\n"
						+
						"  where 1=1 and r.is_rnd_cmp='y' and r.created_date >= to_date(:date1,'yyyy-mm-dd hh24:mi:ss')\n"
						+
						"), \n" +
						"tmp_ng as ( \n" +
						"  select b.org_code,b.mo_code ,b.mo_tpwp_id,sum(b.lb_qty) ng_num\n" +
						"  from  mes_mo_lbwp b \n" +
						"  inner join temp_mo a on b.org_code =a.org_code and b.mo_code =a.mo_code and a.mo_tpwp_id=b.mo_tpwp_id\n"
						+
						"  where b.wp_rs =0 and b.is_lbwp_copy ='n' and b.wp_flow_stat =1 and b.created_date >= to_date(:date1,'yyyy-mm-dd hh24:mi:ss')\n"
						+
						"  and exists (select 1 from mes_mo_rndlb r\n" +
						"  where r.org_code =b.org_code and r.mo_code =b.mo_code and r.lb_code =b.lb_code and r.mo_tpwp_id=b.mo_tpwp_id)\n"
						+
						"  group by b.org_code,b.mo_code,b.mo_tpwp_id\n" +
						"), \n" +
						"tmp_real as( \n" +
						"  select a.mo_code,a.mo_tpwp_id,sum(lb_qty) real_qty \n" +
						"  from mes_mo_rndlb a \n" +
						"  inner join temp_mo m on m.org_code=a.org_code and m.mo_code=a.mo_code and a.mo_tpwp_id=m.mo_tpwp_id\n"
						+
						"   where a.is_rnd_cmp='y'\n" +
						"  group by a.mo_code ,a.mo_tpwp_id  \n" +
						") \n" +
						"select cast(row_number ()over(order by 1) as varchar(128)) global_id,a.mo_code,a.p_qty,\n" +
						"c.mtrl_code as prod_code,c.mtrl_name as prod_name,c.mtrl_desc as prod_desc,e.pl_code,e.pl_name,\n"
						+
						"f.phase_code,f.phase_name,g.wp_code,g.wp_name,a.seq ,\n" +
						"case when a.rnd_wp_type=0 then '%s' else a.rnd_wp_de||'%s'||a.rnd_wp_nu end mes_rnd_range,\n"
						+
						"case when a.rnd_wp_type=0 then a.p_qty else\n" +
						"     case when a.rnd_wp_de =0 or a.rnd_wp_nu =0 then 0 else ceil(round(a.p_qty*(a.rnd_wp_nu/a.rnd_wp_de),1)) end \n"
						+
						"end mes_p_sum ,\n" +
						"case when a.rnd_wp_type=0 then 100 else \n" +
						"    case when a.rnd_wp_de =0 or a.rnd_wp_nu =0 then 0 else round(a.rnd_wp_nu/a.rnd_wp_de,2)*100 end \n"
						+
						"end mes_p_rate,\n" +
						"case when tr.real_qty is null then 0 else tr.real_qty end mes_real_qty,\n" +
						"case when tr.real_qty is null then 0 else\n" +
						"     case when a.rnd_wp_de =0 or a.rnd_wp_nu =0 then 0 else round((tr.real_qty/ceil(round(a.p_qty*(a.rnd_wp_nu/a.rnd_wp_de),1))),2)*100  end \n"
						+
						"end mes_real_rate,\n" +
						"case when tr.real_qty is null or tr.real_qty=0 then 0 else round(case when tn.ng_num is null then 0 else tn.ng_num end /tr.real_qty,2)*100  \n"
						+
						"end mes_ng_rate\n" +
						"from temp_mo a \n" +
						"left join tmp_real tr on tr.mo_tpwp_id=a.mo_tpwp_id  \n" +
						"left join tmp_ng tn on tn.mo_tpwp_id=a.mo_tpwp_id  \n" +
						"left join bs_mtrl c on c.org_code =a.org_code and a.prod_code = c.mtrl_code  \n" +
						"left join bs_mo_sched d on d.org_code =a.org_code and a.mo_code =d.mo_code  \n" +
						"left join bs_pl e on e.org_code =a.org_code and d.pl_code =e.pl_code  \n" +
						"left join bs_phase f on f.org_code =a.org_code and a.phase_code =f.phase_code  \n" +
						"left join bs_wp g on g.org_code =a.org_code and a.wp_code =g.wp_code\n");

		this.setTableName("bs_mo");
		// In mes_rnd_range, type 0 shows mes.msg.0769, and other types show de, then mes.msg.0770,
		// then nu. Because String.format is used, the SQL must hold no other % sign.
		this.setBaseSelectSqlProvider((BaseSelectSqlEventObject eventObject) -> {
			return String.format(getBaseSelectSql(), messageHelper.getAsFormat("mes.msg.0769"),
					messageHelper.getAsFormat("mes.msg.0770"));
		});
		// The org limit comes from :org_power_list, which beforeSelect sets.
		setCheckOrgAuthority("n");

	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// Orgs the user may select feed the temp_mo filter, so other orgs' orders never enter any
		// CTE.
		fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
		// date1 is the server time passed through CoreUtils.beforeOfDay with 180. It is formatted
		// to match the SQL's to_date mask 'yyyy-mm-dd hh24:mi:ss'.
		fixedParams.setString("date1",
				DateTimeUtils.format(
						CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180),
						"yyyy-MM-dd HH:mm:ss"));
	}
}
