/*
 * Query-only model over bs_lpn_stock that sums positive lpn_qty per org, material and store. The
 * totals are split into three quantity columns by qlty_stat, and up to six extra grouping columns
 * can be added. beforeSelect stores the user's permitted org list and points filter columns at the
 * inner query's table aliases. It also joins the summary_level values into the __sum_level__ fixed
 * parameter and removes that condition. The SQL provider reads those digits to choose grouping
 * columns and renders the remaining conditions into the inner query. It then wraps the totals with
 * name lookups.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@DataModel("bs/bsMtrlLpnStock")
public class BsMtrlLpnStockModel extends QueryDataModel {
	public BsMtrlLpnStockModel(){
		setModelCode("bs_lpn_stock");

		// The org-authority setting is turned off; the SQL below limits rows itself with
		// a.org_code in (:org_power_list).
		setCheckOrgAuthority("n");

		setBaseSelectSqlProvider(eventObject -> {

			// With no summary level set, all six optional columns come out as null and are left
			// out of the group by.
			String sumLeve = "";
			if(eventObject.getFixedParams().exists(SUM_LEVEL_)){
				sumLeve = eventObject.getFixedParams().getString(SUM_LEVEL_);
			}


			// max(global_id) gives each grouped row one id. qlty_stat 2, 3 and 1 feed the ok, ng
			// and undefind sums.
			StringBuilder sb = new StringBuilder("with tmp_stock as (\n" +
					"select max(a.global_id) global_id,a.org_code ,a.mtrl_code ,a.store_code," +
					"\n" +
					"sum(case when a.qlty_stat=2 then a.lpn_qty else 0 end) bs_lpn_stock_lpn_ok_qty," +
					"\n" +
					"sum(case when a.qlty_stat=3 then a.lpn_qty else 0 end) bs_lpn_stock_lpn_ng_qty," +
					"\n" +
					"sum(case when a.qlty_stat=1 then a.lpn_qty else 0 end) bs_lpn_stock_lpn_undefind_qty,\n" +
					"c.mtrl_name ,c.mtrl_desc,c.mtrl_lev ,c.mtrl_spcl ,c.min_sk_qty ,c.max_sk_qty ,c.mtype_code\n");

			// Each digit 1 to 6 found in the level string selects one real column. Without it, a
			// null placeholder keeps the column set fixed for the outer joins. For example, "13"
			// keeps storesub_code and storeloc_code and nulls the other four.
			sb.append(sumLeve.contains("1") ? ", b.storesub_code" : ", null storesub_code");
			sb.append(sumLeve.contains("2") ? ", b.storerack_code" : ", null storerack_code");
			sb.append(sumLeve.contains("3") ? ", a.storeloc_code" : ", null storeloc_code");
			sb.append(sumLeve.contains("4") ? ", a.cust_code" : ", null cust_code");
			sb.append(sumLeve.contains("5") ? ", a.sku_code" : ", null sku_code");
			sb.append(sumLeve.contains("6") ? ", a.lotno" : ", null lotno");

			SelectParams selectParams = eventObject.getSelectParams();

			if (selectParams != null) {
				// The conditions are rendered once and then cleared, so they are applied only
				// inside the inner query, where the a, b and c aliases exist.
				String whereSql = selectParams.whereSql(this.getDatabaseType(), (List)null);
				selectParams.clear();

				sb.append("\n" +
						"from bs_lpn_stock a\n" +
						"left join bs_storeloc b on a.org_code =b.org_code and a.store_code =b.store_code  and a.storeloc_code =b.storeloc_code \n" +
						"left join bs_mtrl c on a.org_code =c.org_code  and a.mtrl_code =c.mtrl_code \n" +
						"where a.lpn_qty>0\n" +
						"and a.org_code in (:org_power_list)\n");


				// User conditions are added with "and" after the fixed lpn_qty and org filters.
				if (StringUtils.isNotEmpty(whereSql)) {
					sb.append("and " + whereSql);
					sb.append("\n");
				}

				sb.append("group by  a.org_code,a.mtrl_code ,a.store_code,c.mtrl_name ,c.mtrl_desc,c.mtrl_lev ,c.mtrl_spcl ,c.min_sk_qty ,c.max_sk_qty ,c.mtype_code\n");
				// The group-by additions follow the same digits as the select list above; a column
				// added to one must also be added to the other.
				sb.append(sumLeve.contains("1") ? ", b.storesub_code" : "");
				sb.append(sumLeve.contains("2") ? ", b.storerack_code" : "");
				sb.append(sumLeve.contains("3") ? ", a.storeloc_code" : "");
				sb.append(sumLeve.contains("4") ? ", a.cust_code" : "");
				sb.append(sumLeve.contains("5") ? ", a.sku_code" : "");
				sb.append(sumLeve.contains("6") ? ", a.lotno" : "");
				// bs_cust is joined on cust_code alone, while the other lookups also match on
				// org_code.
				sb.append(") \n" +
						"select * from ( \n" +
						"select a.*,b.store_name,c.cust_name,d.storesub_name, e.storerack_name, f.sku_name, ims_org.org_name \n" +
						"from tmp_stock a \n" +
						"left join bs_store b on a.org_code =b.org_code  and a.store_code =b.store_code \n" +
						"left join bs_cust c on a.cust_code =c.cust_code \n" +
						"left join bs_storesub d on a.org_code =d.org_code and a.store_code =d.store_code and a.storesub_code =d.storesub_code \n" +
						"left join bs_storerack e on a.org_code =e.org_code and a.store_code =e.store_code and a.storerack_code =e.storerack_code \n" +
						"left join bs_mtrl_sku_hd f on a.org_code =f.org_code and a.mtrl_code =f.mtrl_code and a.sku_code =f.sku_code \n" +
						"left join ims_org on a.org_code = ims_org.org_code \n" +
						"order by a.org_code ,a.mtrl_code ,a.store_code \n" +
						") bs_lpn_stock \n");
				return sb.toString();
			} else {
				return getBaseSelectSql();
			}
		});
	}

	/**
	 * Key of the fixed parameter through which beforeSelect hands the summary-level digits to the
	 * SQL provider.
	 */
	private final String SUM_LEVEL_ = "__sum_level__";

	protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
		// Fills :org_power_list in the inner query.
		fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));

		// Starts empty, so only this request's summary_level values are appended below.
		fixedParams.setString(SUM_LEVEL_, "");
		Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("summary_level");


		// Filter columns in this list belong to bs_lpn_stock (alias a), those in bb to bs_storeloc
		// (alias b) and those in cc to bs_mtrl (alias c). For each column, the condition returned
		// by CoreUtils.getAnyOne gets the prefixed column code.
		String[] aa = {"mtrl_code", "store_code", "storeloc_code", "cust_code", "sku_code", "lotno","org_code"};

		String[] bb = {"storesub_code", "storesub_code"};

		String[] cc = {"mtype_code"};

		List<String> a = new ArrayList<>();
		Collections.addAll(a,aa);
		List<String> b = new ArrayList<>();
		Collections.addAll(b,bb);
		List<String> c = new ArrayList<>();
		Collections.addAll(c,cc);

		for (String columnName :
				a) {
			Collection<ConditionDto> columnCode = selectParams.getConditionDto(columnName);
			if (columnCode.size() > 0) {
				ConditionDto dto = CoreUtils.getAnyOne(columnCode);
				dto.getCondition().setColumnCode("a." + columnName);
			}
		}

		for (String columnName :
				b) {
			Collection<ConditionDto> columnCode = selectParams.getConditionDto(columnName);
			if (columnCode.size() > 0) {
				ConditionDto dto = CoreUtils.getAnyOne(columnCode);
				dto.getCondition().setColumnCode("b." + columnName);
			}
		}


		for (String columnName :
				c) {
			Collection<ConditionDto> columnCode = selectParams.getConditionDto(columnName);
			if (columnCode.size() > 0) {
				ConditionDto dto = CoreUtils.getAnyOne(columnCode);
				dto.getCondition().setColumnCode("c." + columnName);
			}
		}
		
		// the summary_level values pick the extra grouping columns used by the select sql
		for (ConditionDto conditionDto :
				conditionDtos) {
			// Non-blank values are concatenated; conditions "1" and "3" produce "13".
			Object rightValue = conditionDto.getCondition().getValue();
			if (rightValue != null && StringUtils.isNotEmpty(rightValue.toString())) {
				fixedParams.setString(SUM_LEVEL_, fixedParams.getString(SUM_LEVEL_) + rightValue.toString());
			}
		}
		// The summary_level condition group is removed so it never reaches the rendered where SQL.
		if(!conditionDtos.isEmpty()){
			selectParams.remove(CoreUtils.getAnyOne(conditionDtos).getGroup());
		}
		
	}

}
