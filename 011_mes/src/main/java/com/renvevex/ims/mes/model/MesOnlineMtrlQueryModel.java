/*
 * Provides a read-only query model that sums line-side material license plates from bs_mn_lpn into
 * one row per organization and material. It also offers a detail endpoint listing the individual
 * plates behind one selected summary row. Both queries use the same remaining-quantity rule. A
 * plate with lpn_mp_stat 3 counts as 0 remaining. A plate with status 2 and an active load record
 * (ld_stat=1) takes the load's remain_qty. Any other plate uses its own remain_qty.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * ModelCode : mes_online_mtrl_query
 * 产线库存物料明细表
 */
@DataModel("mes/mesOnlineMtrlQuery")
public class MesOnlineMtrlQueryModel extends QueryDataModel {

	@Autowired
	private QueryDaoHelper queryDaoHelper;

	public MesOnlineMtrlQueryModel() {
		setModelCode("mes_online_mtrl_query");
		// row_number supplies global_id because grouped rows have no single key column. Worked
		// example for one material: a status-3 plate with init 100 and bk_qty 20 adds 0 to
		// remain_qty and 80 to wms_useup_qty, and a status-1 plate with remain 50 adds 50 to
		// remain_qty. The row shows remain_qty 50 and wms_useup_qty 80. The inner join to bs_mo
		// drops plates whose mn_code matches no order. The max() columns show only one value per
		// group, even when plates differ.
		setBaseSelectSql("select row_number()over(order by 1) global_id ,a.mtrl_code ,b.mtrl_name,b.mtrl_desc,a.org_code,c.org_name, \n"
				+" max( a.mn_out_date) mn_out_date ,max( e.mo_code)mo_code , max( a.pl_code)pl_code ,max( e.cust_code)cust_code, max(a.lpn_mp_stat)lpn_mp_stat ,\n"
				+" sum(case when a.lpn_mp_stat=3 then 0 \n"
				+" when a.lpn_mp_stat=2 and d.ld_inc is not null then d.remain_qty \n"
				+" else a.remain_qty end ) remain_qty , \n"
				+" sum(case when a.lpn_mp_stat=3 then a.lpn_init_qty-a.bk_qty else 0 end ) wms_useup_qty \n"
				+" from bs_mn_lpn a \n"
				+" inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"
				+" inner join ims_org c on a.org_code=c.org_code \n"
				+" left join mes_mo_mtrl_ld d on a.mn_inc=d.mn_inc and d.ld_stat=1 \n"
				+" inner join bs_mo e on a.org_code=e.org_code and a.mn_code=e.mo_code  \n"
				+" where 1=1  $[ a.mn_out_date=mn_out_date ] \n"
				+" $[ a.mtrl_code =mtrl_code ] \n"
				+" $[ e.mo_code=mo_code ] \n"
				+" $[ a.pl_code=pl_code ] \n"
				+" $[ e.cust_code=cust_code ] \n"
				+" $[ a.lpn_mp_stat=lpn_mp_stat ] \n"
				+" group by a.mtrl_code,b.mtrl_name,b.mtrl_desc,a.org_code,c.org_name \n"
				+" order by org_code , mtrl_code ");
		// The table name is set separately because the select SQL is an aggregate over several
		// joined tables.
		setTableName("bs_mn_lpn");
	}

	/**
	 * 线边库存-物料明细表弹出页面查询
	 */
	@ResponseBody
	@RequestMapping(value = "/getLpnDetail")
	public DataTable getLpnDetail(@RequestBody SelectParams selectParams) {
		// Only the first row of the "selected_row" table in the request's ext data is read, so the
		// caller must send at least one selected row.
		DataTable selectedTable = selectParams.getExt().getObject("selected_row",DataTable.class);
		DataRow selectedRow = selectedTable.get(0);
		String orgCode = selectedRow.getString("org_code");
		String mtrlCode = selectedRow.getString("mtrl_code");
		// The org_code and mtrl_code equality conditions are added to the incoming params, so the
		// detail query is limited to the selected summary row's organization and material.
		ColumnCondition orgCodeCondition = new ColumnCondition();
		orgCodeCondition.setLinkOperator("and");
		orgCodeCondition.setColumnCode("org_code");
		orgCodeCondition.setOperator("eq");
		orgCodeCondition.setValue(orgCode);
		ColumnCondition mtrlCodeCondition = new ColumnCondition();
		mtrlCodeCondition.setLinkOperator("and");
		mtrlCodeCondition.setColumnCode("mtrl_code");
		mtrlCodeCondition.setOperator("eq");
		mtrlCodeCondition.setValue(mtrlCode);
		// Each condition is added through its own add() group, and both are joined with "and".
		selectParams.add().add(orgCodeCondition);
		selectParams.add().add(mtrlCodeCondition);

		// The detail query applies the same per-plate remaining-quantity rule as the summary
		// query, without grouping or wms_useup_qty. It also adds production line, work process and
		// product names through left joins, so missing master data leaves those names empty rather
		// than dropping the plate.
		String sql = "select row_number()over(order by 1) global_id ,e.mo_code ,a.lpn ,a.mtrl_code ,b.mtrl_name ,b.mtrl_desc ,\n"
				+ " a.org_code ,c.org_name ,a.mn_out_date ,e.cust_code ,a.lpn_mp_stat , \n"
				+" case when a.lpn_mp_stat=3 then 0 \n"
				+" when a.lpn_mp_stat=2 and d.ld_inc is not null then d.remain_qty \n"
				+" else a.remain_qty end  remain_qty , \n"
				+" a.pl_code,f.pl_name,a.wp_code,g.wp_name,e.prod_code,h.mtrl_name prod_name, \n"
				+" h.mtrl_desc prod_desc ,a.dev_code ,a.sub_code ,a.pos_code \n"
				+" from bs_mn_lpn a \n"
				+" inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"
				+" inner join ims_org c on a.org_code=c.org_code \n"
				+" left join mes_mo_mtrl_ld d on a.mn_inc=d.mn_inc and d.ld_stat=1 \n"
				+" inner join bs_mo e on a.org_code=e.org_code and a.mn_code=e.mo_code \n"
				+" left join bs_pl f on a.org_code=f.org_code and a.pl_code=f.pl_code \n"
				+" left join bs_wp g on a.org_code=g.org_code and a.wp_code=g.wp_code \n"
				+" left join bs_mtrl h on e.org_code=h.org_code and e.prod_code=h.mtrl_code \n"
				+" where 1=1 \n"
				+" $[a.org_code=org_code] \n"
				+" $[a.mtrl_code=mtrl_code] \n";
		// Runs through queryDaoHelper, so this SQL is used instead of the model's base select.
		DataTable table = queryDaoHelper.select(sql, selectParams);
		return table;
	}

}
