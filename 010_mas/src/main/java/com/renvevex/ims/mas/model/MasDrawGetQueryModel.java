/*
 * Queries resource draw-get records (mas_draw_get) together with their draw plan, employee, work
 * position, device, organization and user names, plus a mas_draw_res child grid keyed by
 * draw_get_id. res_by is a column of the child rows, not of the main select. beforeSelect
 * therefore turns a res_by filter into an EXISTS subquery, so that parent records are filtered by
 * who handled their child records.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <pre>
 *资源领取查询模板
 * ModelCode:mas_draw_get_query
 * TableName:mas_draw_get
 * </pre>
 */
@DataModel("mas/masDrawGetQuery")
public class MasDrawGetQueryModel extends QueryDataModel {
	/**
	 * The main select inner-joins mas_wp_draw on draw_code and org_code, so a draw-get row whose
	 * draw plan is missing does not appear at all.
	 */
	public MasDrawGetQueryModel() {
		// 初始化基础信息
		setModelCode("mas_draw_get_query");
		// The table name is set separately from the model code, which is mas_draw_get_query and is
		// not a table.
		setTableName("mas_draw_get");
		setBaseSelectSql("select s.draw_get_id , s.draw_code,d.draw_name,s.get_stat,s.get_qty,s.t_res_qty,\n"
				+ "d.wp_code,wp.wp_name,d.draw_qty,d.draw_get_qty,d.dev_code,dv.dev_name,s.get_by,e.em_name get_name,s.get_date,\n"
				+ "s.org_code,r.org_name,\n"
				+ "s.remark,s.updated_by,vun.updated_name,s.updated_date,\n"
				+ "s.global_id,s.created_by,s.created_date,vcn.created_name\n"
				+ "from mas_draw_get s \n"
				+ "inner join mas_wp_draw d on s.draw_code =d.draw_code and s.org_code =d.org_code \n"
				+ "left join bs_emp e on e.em_code =s.get_by and e.org_code =s.org_code \n"
				+ "left join bs_wp wp on wp.wp_code=d.wp_code and wp.org_code =d.org_code\n"
				+ "left join bs_dev dv on d.org_code=dv.org_code and d.dev_code=dv.dev_code\n"
				+ "left join ims_org r on r.org_code =s.org_code \n"
				+ "left join vi_created_name vcn on vcn.user_code = s.created_by \n"
				+ "left join vi_updated_name vun on vun.user_code = s.updated_by\n");
		// 子表mas_draw_res model
		SubDataModel masDrawResModel = new SubDataModel("mas_draw_res");
		// The child rows are tied to the parent through :draw_get_id. The join to mas_draw_get
		// supplies the org_code used to match res_by to an employee in the same organization.
		masDrawResModel.setBaseSelectSql("select res.* ,emp.em_name res_name\n"
				+ "from mas_draw_res res \n"
				+ "inner join mas_draw_get gt on gt.draw_get_id = res.draw_get_id \n"
				+ "left join bs_emp emp on emp.em_code =res.res_by and emp.org_code =gt.org_code\n"
				+ "where res.draw_get_id=:draw_get_id");
		// Registers the child grid so it loads alongside each draw-get record.
		add(masDrawResModel);
	}

	/*
	 * 查询之前的准备动作，如在数据查询之前，根据业务需要对selectParam中指定的条件做变换修改等
	 *
	 * @param fixedParams 固定参数
	 */
	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// Looks for a filter on res_by. If none was sent, the select runs unchanged.
		Collection<ConditionDto> bList=selectParams.getConditionDto("res_by");
		if (CollectionUtils.isNotEmpty(bList)) {
			// Takes one condition from the collection with CoreUtils.getAnyOne and rewrites that
			// one.
			ConditionDto conditionDto= CoreUtils.getAnyOne(bList);
			conditionDto.getCondition().setCustom("n");
			// Switching the operator to "sql" makes the condition value be used as a SQL fragment
			// rather than compared against a column.
			conditionDto.getCondition().setOperator("sql");
			// The user's value is moved into fixedParams under res_by before the value is
			// overwritten with SQL text. Reversing these two steps would bind the SQL text instead
			// of the employee code.
			fixedParams.setObject("res_by",conditionDto.getCondition().getValue());
			// The subquery correlates on xx.draw_get_id and binds the saved value through :res_by.
			// For example, a filter res_by=E01 keeps only draw-get records that have at least one
			// mas_draw_res row handled by E01.
			conditionDto.getCondition().setValue("exists (select 1 from mas_draw_res res\n" +
					"where res.draw_get_id =xx.draw_get_id and res.res_by =:res_by )");
		}
	}

}
