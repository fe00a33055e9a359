/*
 * Lists manufacturing orders with product, line, phase, org and audit names, plus each order's
 * total produced and scrapped quantity from bs_mo_prog and the quantity still to produce. A
 * SubDataModel lists the selected order's mes_mo_lb rows, newest first, with label type and
 * process names. When the client sends no sort, orders come newest code first.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("serial")
@DataModel("mes/mesMoProdLbQuery")
public class MesMoProdLbQueryModel extends QueryDataModel {
	@Autowired
	private MasterDaoHelper masterDaoHelper;

	public MesMoProdLbQueryModel() {
		setModelCode("mes_mo_prod_lb_query");
		setTableName("bs_mo");
		// The $[...] conditions on prod_code, mo_code and org_code narrow the temp_qty CTE, and
		// the inner join keeps only orders that CTE returned. mes_mo_remain_qty is p_qty minus
		// t_qty: 100 planned and 60 produced gives 40. An order with no bs_mo_prog rows has a null
		// t_qty sum, so its remaining quantity is null.
		setBaseSelectSql(
				"with temp_qty as(\n" +
						"select m.org_code ,m.mo_code ,sum(p.t_qty) t_qty,sum(p.scrap_qty) scrap_qty \n" +
						"from bs_mo m  \n" +
						"left join bs_mo_prog  p on m.org_code =p.org_code and m.mo_code =p.mo_code \n" +
						"\n" +
						"where 1=1 \n" +
						"$[m.prod_code=prod_code]\n" +
						"$[m.mo_code=mo_code]\n" +
						"$[m.org_code=org_code]\n" +
						"group by m.org_code ,m.mo_code \n" +
						")\n" +
						"select m.*,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,pl.pl_code ,pl.pl_name ,bp.phase_name,\n"
						+
						"q.t_qty,q.scrap_qty,\n" +
						"(m.p_qty -q.t_qty) mes_mo_remain_qty,\n" +
						"r.org_name ,vcn.created_name,vun.updated_name\n" +
						"from bs_mo m \n" +
						"left join bs_mtrl prod on prod.org_code =m.org_code and prod.mtrl_code =m.prod_code \n" +
						"left join bs_mo_sched s on s.org_code =m.org_code and s.mo_code =m.mo_code \n" +
						"left join bs_phase bp on bp.org_code =m.org_code and bp.phase_code =m.phase_code \n" +
						"left join bs_pl pl on pl.org_code =s.org_code and pl.pl_code =s.pl_code \n" +
						"inner join temp_qty q on q.org_code =m.org_code and q.mo_code=m.mo_code \n" +
						"left join ims_org r on r.org_code =m.org_code \n" +
						"left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
						"left join vi_updated_name vun on vun.user_code = m.updated_by \n");

		// The child rows are bound to the parent by :org_code and :mo_code, and rows with
		// is_chg_lb other than 'n' are left out.
		SubDataModel bsMoDtModel = new SubDataModel("mes_mo_lb");
		bsMoDtModel.setBaseSelectSql("select m.*,lt.lbtype_name ,wp.wp_code ,wp.wp_name,\n" +
				"r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from mes_mo_lb m\n" +
				"left join bs_lbtype lt on lt.org_code =m.org_code and lt.lbtype_code =m.lbtype_code \n" +
				"left join bs_mo_tpwp tpwp on tpwp.mo_tpwp_id =m.mo_tpwp_id and tpwp.mo_code =m.mo_code\n" +
				"left join bs_wp wp on wp.org_code =tpwp.org_code and wp.wp_code =tpwp.wp_code \n" +
				"left join ims_org r on r.org_code =m.org_code \n" +
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
				"left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
				"where 1=1 \n" +
				"--and not exist (select 1 from mes_mo_lb l where l.org_code =m.org_code and l.mo_code != m.mo_code "
				+
				" and l.src_mo_code = m.mo_code and l.lb_code = m.lb_code)\n" +
				"and m.org_code =:org_code and m.mo_code=:mo_code and m.is_chg_lb='n'\n");
		bsMoDtModel.setOrderBy("created_date desc");
		this.add(bsMoDtModel);
	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// The default applies only when the client gives no order of its own.
		if (StringUtils.isEmpty(selectParams.getOrderBy())) {
			selectParams.setOrderBy("mo_code desc");
		}
	}
}
