/*
 * Provides a read-only query over container flow totals (mas_cont_flow_total), enriched with
 * container model, customer, supplier, organization and user names. It has two detail grids over
 * mas_cont_flow_lpn joined to mas_cont_flow. They are identical except that one keeps flow_type 1
 * rows, aliased as out columns, and the other keeps flow_type 2 rows, aliased as res columns.
 * beforeSelect supplies a default sort when the caller gives none.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * 集合查询模板
 * ModelCode:mas_cont_flow_total
 * TableName:mas_cont_flow_total
 * </pre>
 *
 */
@DataModel("mas/masContainerQuery")
public class MasContainerQueryModel extends QueryDataModel {

	/**
	 * The base query ends in "where 1=1" so that later conditions can always be appended with a
	 * leading "and". The mas_cont_md join matches on both org_code and cont_md_code, so a model
	 * code is only resolved within the same organization.
	 */
	public MasContainerQueryModel() {
		// 初始化基础信息
		setModelCode("mas_cont_flow_total");

		// 设置默认Select对象(Select基础SQL)
		// 注意：select和from开始关键字必须为小写
		setBaseSelectSql("select mcm.cont_md_name,mcm.cont_mg_type,mcm.cont_md_type,\n"
				+ "mas_cont_flow_total.*,bc.cust_name ,bs.sup_name ,\n"
				+ "io.org_name,v1.created_name,v2.updated_name\n"
				+ "from mas_cont_flow_total \n"
				+ "left join mas_cont_md mcm on mas_cont_flow_total.org_code = mcm.org_code\n"
				+ "and mas_cont_flow_total.cont_md_code = mcm.cont_md_code \n"
				+ "left join bs_cust bc on mas_cont_flow_total.cust_code = bc.cust_code \n"
				+ "left join bs_sup bs on mas_cont_flow_total.sup_code =bs.sup_code \n"
				+ "left join ims_org io on mas_cont_flow_total.org_code =io.org_code \n"
				+ "left join vi_created_name v1 on v1.user_code = mas_cont_flow_total.created_by \n"
				+ "left join vi_updated_name v2 on v2.user_code = mas_cont_flow_total.updated_by\n"
				+ "where 1=1  ");

 //////////////// 配置出库明细 //////////////
		 SubDataModel masDrawResModel1 = new SubDataModel("mas_cont_flow_total_1");

		 // Only flow_type 1 rows appear here. Inside the sup_code and cust_code ${...} blocks, a flow whose sup_code or
		 // cust_code is null still matches the given code.
		 masDrawResModel1.setBaseSelectSql("select l.*, \n"
		 		+ "l.created_date mas_out_date, \n"
				+ "l.created_by mas_out_by, \n"
				+ "v1.created_name,v2.updated_name,v1.created_name mas_out_name \n"
				+ "from mas_cont_flow_lpn l \n"
				+ "join mas_cont_flow  t on t.cont_flow_code =l.cont_flow_code and t.org_code =l.org_code \n"
				+ "left join vi_created_name v1 on v1.user_code = l.created_by \n"
				+ "left join vi_updated_name v2 on v2.user_code = l.updated_by \n"
				+ "where t.flow_type =1\n"
				+ "and l.cont_md_code  =:cont_md_code \n"
				+ "${and l.org_code =:org_code}\n"
				+ "${and (t.sup_code =:sup_code or t.sup_code is null)}\n"
				+ "${and (t.cust_code =:cust_code or t.cust_code is null) }");

		 // Sets the underlying table to mas_cont_flow_lpn, which is the table both detail queries
		 // select from as alias l.
		 masDrawResModel1.setTableName("mas_cont_flow_lpn");

		// Registers the outbound-detail grid as a child of this query model.
		add(masDrawResModel1);

		////////////////配置消库明细///////////

		SubDataModel masDrawResModel2 = new SubDataModel("mas_cont_flow_total_2");
		// Differs from the previous detail query only in flow_type 2 and in the mas_res_date,
		// res_by and mas_res_name aliases. As there, cont_md_code is bound directly, while the
		// org, supplier and customer conditions sit inside ${...} blocks.
		masDrawResModel2.setBaseSelectSql("select l.* , \n"
				+ "l.created_date mas_res_date, \n"
				+ "l.created_by res_by, \n"
				+ "v1.created_name,v2.updated_name,v1.created_name mas_res_name \n"
				+ " from mas_cont_flow_lpn l \n"
				+ "join mas_cont_flow  t on t.cont_flow_code =l.cont_flow_code and t.org_code =l.org_code \n"
				+ "left join vi_created_name v1 on v1.user_code = l.created_by \n"
				+ "left join vi_updated_name v2 on v2.user_code = l.updated_by \n"
				+ "where t.flow_type =2\n"
				+ "and l.cont_md_code  =:cont_md_code \n"
				+ "${and l.org_code =:org_code}\n"
				+ "${and (t.sup_code =:sup_code or t.sup_code is null)}\n"
				+ "${and (t.cust_code =:cust_code or t.cust_code is null) }");

		// Uses the same lpn table as the first detail grid.
		masDrawResModel2.setTableName("mas_cont_flow_lpn");
		// Registers the consumption-detail grid as a second child.
		add(masDrawResModel2);


	}

	/**
	 * Fills in an ordering only when the request has none, so an explicit sort from the caller is
	 * kept.
	 */
	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// 设置默认的排序字段
		if (StringUtils.isEmpty(selectParams.getOrderBy())) {
			// Orders by customer, then supplier, then container model. StringUtils.isEmpty treats
			// both null and "" as having no ordering.
			selectParams.setOrderBy("cust_code ,sup_code,cont_md_code");
		}
	}
}
