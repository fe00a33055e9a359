/*
 * Manages per-product label settings as a master model over products with two child tables,
 * bs_prod_lb (label rows) and bs_prod_lb_sub (sub-label rows). The constructor wires the select
 * SQL, verification rules, defaults and seq numbering for the master and both children. Save hooks
 * route each event by comparing event.getModel() with this or a child model. They run checkProd
 * first, then the row checks that read its phase_code, then uniqueness and authority checks.
 * Import hooks fill lbtf_type, copy the parent prod_code and flag duplicate lbtype_code/cust_code
 * pairs. afterUpdate then replaces key_values with the single saved product row.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateBooleanVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Registered under "bs/bsProdLb"; the master rows are products read from vi_bs_prod, and the label
 * data itself lives in the two SubDataModel children added at the end of the constructor.
 */
@DataModel("bs/bsProdLb")
public class BsProdLbModel extends MasterDataModel {
	public BsProdLbModel() {

		super();

		// The model code is bs_mtrl while the select reads vi_bs_prod; master writes are matched
		// on prod_code alone, as set a few lines below.
		this.setModelCode("bs_mtrl");
		// Left joins keep a product even when it has no bs_mtrl, unit, phase or user row, leaving
		// those columns null. :is_valid and :org_power_list are filled in beforeSelect. The exists
		// clause keeps only products that have at least one bs_prod_lb row in an org from that
		// list, so a product with no label rows does not appear here.
		this.setBaseSelectSql(" select vi_bs_prod.global_id,\n" + 
				"vi_bs_prod.prod_code,\n" + 
				"vi_bs_prod.prod_name,\n" + 
				"vi_bs_prod.prod_desc,\n" + 
				"bs_mtrl.mtrl_code,\n" + 
				"bs_mtrl.mtrl_ptype,\n" + 
				"vi_bs_prod.phase_code,\n" + 
				"bs_phase.phase_type,\n" + 
				"vi_bs_prod.prod_model,\n" + 
				"vi_bs_prod.munit,\n" + 
				"vi_bs_munit.munit_name, \n" + 
				"vi_bs_prod.is_valid,\n" + 
				"ims_org.org_code ,\n" + 
				"ims_org.org_name ,\n" + 
				"bs_mtrl.created_by,\n" + 
				"bs_mtrl.created_date,\n" + 
				"bs_mtrl.updated_by,\n" + 
				"bs_mtrl.updated_date,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from vi_bs_prod \n" + 
				"left join vi_bs_munit on vi_bs_prod.org_code=vi_bs_munit.org_code and vi_bs_prod.munit=vi_bs_munit.munit \n" + 
				"left join bs_mtrl on vi_bs_prod.org_code = bs_mtrl.org_code and vi_bs_prod.prod_code = bs_mtrl.mtrl_code\n" + 
				"left join bs_phase on vi_bs_prod.org_code = bs_phase.org_code\n" + 
				"and vi_bs_prod.phase_code = bs_phase.phase_code\n" + 
				"left join vi_created_name on vi_bs_prod.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on vi_bs_prod.updated_by=vi_updated_name.user_code\n" + 
				"left join ims_org on vi_bs_prod.org_code = ims_org.org_code\n" + 
				" where vi_bs_prod.is_valid = :is_valid  ${and exists(select 1 from bs_prod_lb x where  vi_bs_prod.org_code = x.org_code and x.prod_code = vi_bs_prod.prod_code and x.org_code in (:org_power_list))}\n");
		// Org authority is turned off for the master; the shown code limits rows through
		// org_power_list in the select and calls authorityHandler for child rows in
		// beforeUpdateRow.
		this.setCheckOrgAuthority("n");

		// New master rows start with mtrl_ptype set to null.
		this.setDefaultValueProvider(values -> {
			values.setObject("mtrl_ptype", null);
		});

		this.setUpdateWhereColumns(new String[] { "prod_code", });

		// Each UpdateRelationVerificationRule ties a column to a reference table, and the String
		// array names the columns brought back from it (here org_name from ims_org).
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(9L), new String[] { "org_name", }));

		// Unlike the org rule, this prod_code rule uses its own flag value and lists no columns to
		// bring back.
		this.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod",
				CoreUtils.bitOr(8201L)));

		// bsprodlb
		SubDataModel bsProdLbDtModel = new SubDataModel("bs_prod_lb");
		// :org_code and :prod_code tie the child rows to one product. bs_lbtype is joined twice,
		// the second time as bs_pre_lbtype, so that pre_lbtype_code gets its own display name,
		// pre_lbtype_name.
		bsProdLbDtModel.setBaseSelectSql("select bs_prod_lb.*,\n" + "bs_lbtype.lbtype_name ,\n"
				+ "bs_lbtype.lb_crt_type ,\n" + "bs_lbrule.lbrule_name ,\n" + "bs_olbrule.olbrule_name ,\n"
				+ "bs_label_temp.label_temp_name,\n" + "bs_pre_lbtype.lbtype_name as pre_lbtype_name ,\n"
				+ "bs_cust.cust_name,\n" + "bs_wp.wp_name,\n" + "ims_org.org_name,\n" + "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n" + "from bs_prod_lb \n"
				+ "left join ims_org on bs_prod_lb.org_code = ims_org.org_code\n"
				+ "left join bs_cust on bs_prod_lb.cust_code = bs_cust.cust_code\n"
				+ "left join bs_wp on bs_prod_lb.org_code = bs_wp.org_code and bs_prod_lb.wp_code = bs_wp.wp_code\n"
				+ "left join bs_lbtype on bs_prod_lb.org_code = bs_lbtype.org_code and bs_prod_lb.lbtype_code = bs_lbtype.lbtype_code\n"
				+ "left join bs_lbrule on bs_prod_lb.org_code = bs_lbrule.org_code and bs_prod_lb.lbrule_code = bs_lbrule.lbrule_code\n"
				+ "left join bs_olbrule on bs_prod_lb.org_code = bs_olbrule.org_code and bs_prod_lb.olbrule_code = bs_olbrule.olbrule_code\n"
				+ "left join bs_lbtype  bs_pre_lbtype on bs_prod_lb.org_code = bs_pre_lbtype.org_code and bs_prod_lb.pre_lbtype_code = bs_pre_lbtype.lbtype_code\n"
				+ "left join bs_label_temp on bs_prod_lb.label_temp_code = bs_label_temp.label_temp_code\n"
				+ "left join vi_created_name on bs_prod_lb.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_prod_lb.updated_by=vi_updated_name.user_code\n"
				+ "where bs_prod_lb.org_code=:org_code and bs_prod_lb.prod_code=:prod_code\n");
		// Child rows are matched for update on this five-column key rather than on seq.
		bsProdLbDtModel.setUpdateWhereColumns(new String[] { "prod_code", "lbcre_type", "lbtype_code", "cust_code",
				"wp_code" });

		// 检查至少必须存在
		bsProdLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(9L), new String[] { "org_name", }));
		// lbtype_code must exist in bs_lbtype, and lbtype_name is filled from it.
		bsProdLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("lbtype_code", "bs_lbtype",
				CoreUtils.bitOr(9L), new String[] { "lbtype_name", }));
		// lbrule_code uses a different flag value from the neighbouring rules.
		bsProdLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("lbrule_code", "bs_lbrule",
				CoreUtils.bitOr(521L), new String[] { "lbrule_name", }));
		bsProdLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("olbrule_code", "bs_olbrule",
				CoreUtils.bitOr(9L), new String[] { "olbrule_name", }));
		bsProdLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp",
				CoreUtils.bitOr(9L), new String[] { "wp_name", }));

		// 前序标签关系前序在bs_lbtype 上，但是索引不同，所以做一个mapping
		DataRow lbtypeColumnMap = new DataRowImpl();
		// The mapping entry pairs the bs_lbtype column lbtype_code with this row's
		// pre_lbtype_code, so the lookup can match columns whose names differ.
		lbtypeColumnMap.setString("lbtype_code", "pre_lbtype_code");
		bsProdLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("pre_lbtype_code", "bs_lbtype",
				CoreUtils.bitOr(9L), lbtypeColumnMap));

		// cust_code is checked against bs_cust; the child select joins bs_cust on cust_code alone,
		// without org_code.
		bsProdLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust",
				CoreUtils.bitOr(9L), new String[] { "cust_name", }));
		// label_temp_code uses the same flag value as the master prod_code rule; checkTemp later
		// also requires label_temp_type 5.
		bsProdLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("label_temp_code", "bs_label_temp",
				CoreUtils.bitOr(8201L), new String[] { "label_temp_name", }));

		// 缺省值
		bsProdLbDtModel.setDefaultValueProvider(values -> {
			// lb_stdqty 0 is the only value checkProdLbRowData accepts for lbcre_type 2, and it
			// also passes the lower bound of 0 for the other types.
			values.setNumeric("lb_stdqty", BigDecimal.ZERO);
			// Because lbcre_type defaults to 0, a new row that gives no type is checked as type 0
			// by checkProdLbRowData: wp_code must then be empty, and lbtype_code must not be empty
			// if the column is present.
			values.setInt("lbcre_type", 0);
			values.setString("is_valid", "y");
		});

		// seq is filled automatically from base 1 for each new bs_prod_lb row.
		bsProdLbDtModel.setAutoIncColumnCode("seq");
		bsProdLbDtModel.setAutoIncBaseNum(1);

		// Registering the child makes it reachable through getModel("bs_prod_lb"), which the event
		// hooks compare against.
		this.add(bsProdLbDtModel);

		// bsProdLbSub

		SubDataModel bsProdLbSubDtModel = new SubDataModel("bs_prod_lb_sub");

		// The sub-row select resolves names through differently named foreign columns:
		// sub_lbtype_code, sub_lbrule_code, chk_wp_code and mtrl_code.
		bsProdLbSubDtModel.setBaseSelectSql(
				"select bs_prod_lb_sub.* ,\n" + 
				"bs_lbtype.lbtype_name ,\n" + 
				"bs_lbtype.lb_crt_type ,\n" + 
				"bs_lbrule.lbrule_name ,\n" + 
				"bs_olbrule.olbrule_name ,\n" + 
				"bs_label_temp.label_temp_name,\n" + 
				"bs_cust.cust_name,\n" + 
				"bs_wp.wp_name,\n" + 
				"bs_mtrl.mtrl_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from bs_prod_lb_sub \n" + 
				"left join bs_lbtype on bs_prod_lb_sub.org_code = bs_lbtype.org_code and bs_prod_lb_sub.sub_lbtype_code = bs_lbtype.lbtype_code\n" + 
				"left join bs_lbrule on bs_prod_lb_sub.org_code = bs_lbrule.org_code and bs_prod_lb_sub.sub_lbrule_code = bs_lbrule.lbrule_code\n" + 
				"left join bs_olbrule on bs_prod_lb_sub.org_code = bs_olbrule.org_code and bs_prod_lb_sub.olbrule_code = bs_olbrule.olbrule_code\n" + 
				"left join bs_wp on bs_prod_lb_sub.org_code = bs_wp.org_code and bs_prod_lb_sub.chk_wp_code = bs_wp.wp_code\n" + 
				"left join bs_mtrl on bs_prod_lb_sub.org_code = bs_mtrl.org_code and bs_prod_lb_sub.mtrl_code = bs_mtrl.mtrl_code\n" + 
				"left join bs_cust on bs_prod_lb_sub.cust_code = bs_cust.cust_code\n" + 
				"left join bs_label_temp on bs_prod_lb_sub.label_temp_code = bs_label_temp.label_temp_code\n" + 
				"left join ims_org on bs_prod_lb_sub.org_code = ims_org.org_code\n" + 
				"left join vi_created_name on bs_prod_lb_sub.created_by= vi_created_name.user_code\n" + 
				"left join vi_updated_name on bs_prod_lb_sub.updated_by=vi_updated_name.user_code\n" + 
				"where bs_prod_lb_sub.org_code=:org_code and bs_prod_lb_sub.prod_code=:prod_code\n");
		// The sub-row update key uses the same seven columns that checkProdLbSubUnique compares
		// when it looks for duplicates.
		bsProdLbSubDtModel.setUpdateWhereColumns(new String[] { "prod_code", "sub_lbtype_code", "sub_lbrule_code",
				"olbrule_code", "chk_wp_code", "cust_code", "mtrl_code" });

		bsProdLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(9L), new String[] { "org_name", }));
		// Sub rows check prod_code against vi_bs_prod and bring back prod_name.
		bsProdLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod",
				CoreUtils.bitOr(9L), new String[] { "prod_name", }));

		// sub_lbtype_code 对应 bs_lbtype.lbtype_code，字段名不同，所以做一个mapping
		DataRow subLbtypeColumnMap = new DataRowImpl();
		// Maps bs_lbtype.lbtype_code onto sub_lbtype_code; this overload takes both the
		// return-column array and the mapping.
		subLbtypeColumnMap.setString("lbtype_code", "sub_lbtype_code");
		bsProdLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("sub_lbtype_code", "bs_lbtype",
				CoreUtils.bitOr(9L), new String[] { "lbtype_name" }, subLbtypeColumnMap));

		DataRow subLbruleColumnMap = new DataRowImpl();
		// Same pattern for sub_lbrule_code against bs_lbrule.lbrule_code.
		subLbruleColumnMap.setString("lbrule_code", "sub_lbrule_code");
		bsProdLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("sub_lbrule_code", "bs_lbrule",
				CoreUtils.bitOr(521L), new String[] { "lbrule_name" }, subLbruleColumnMap));
		bsProdLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("olbrule_code", "bs_olbrule",
				CoreUtils.bitOr(9L), new String[] { "olbrule_name", }));

		// lb_cnt must be a number from 1 up to DbConstants.INT_MAX_VALUE, checked with flag 2048.
		bsProdLbSubDtModel.addVerificationRule(new UpdateNumberVerificationRule("lb_cnt",
				2048L, BigDecimal.ONE, DbConstants.INT_MAX_VALUE));

		// 检查至少必须存在
		bsProdLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("label_temp_code", "bs_label_temp",
				CoreUtils.bitOr(8201L), new String[] { "label_temp_name", }));
		// cust_code rule for sub rows, matching the master child's rule.
		bsProdLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust",
				CoreUtils.bitOr(9L), new String[] { "cust_name", }));

		DataRow subWpColumnMap = new DataRowImpl();
		// chk_wp_code is looked up as bs_wp.wp_code and checked with a larger flag value than the
		// other rules.
		subWpColumnMap.setString("wp_code", "chk_wp_code");
		bsProdLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("chk_wp_code", "bs_wp",
				CoreUtils.bitOr(491529L), new String[] { "wp_name" }, subWpColumnMap));
		bsProdLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
				CoreUtils.bitOr(9L), new String[] { "mtrl_name" }));

		// The two check flags must be valid boolean values.
		bsProdLbSubDtModel.addVerificationRule(new UpdateBooleanVerificationRule("is_chk_ootime"));
		bsProdLbSubDtModel.addVerificationRule(new UpdateBooleanVerificationRule("is_chk_tfcmp"));

		// 缺省值
		bsProdLbSubDtModel.setDefaultValueProvider(values -> {
			// lb_cnt starts at 1, the lower bound of the rule above. is_inside_lb and is_chk_tfcmp
			// start at y, but checkProdLbSubRowData changes both to n when lb_crt_type is 1 or 2.
			values.setInt("lb_cnt", 1);
			values.setString("is_chk_ootime", "n");
			values.setString("is_inside_lb", "y");
			values.setString("is_chk_tfcmp", "y");

		});

		// Sub rows get their own seq sequence from 1.
		bsProdLbSubDtModel.setAutoIncColumnCode("seq");
		bsProdLbSubDtModel.setAutoIncBaseNum(1);

		this.add(bsProdLbSubDtModel);

	}

	/**
	 * After parsing, checks that every imported product has an lbcre_type 0 label row, either
	 * somewhere in the file or already in bs_prod_lb. Rows that fail get _error_message_ set
	 * rather than an exception.
	 */
	public void afterDataParser(DataRow importParams, DataTable sourceTable, Map<String, String> columnMaps) {
		// The raw code "0" is compared by default. With enable_column_map y the cells hold display
		// names, so the display name of value 0 is used instead.
		String valueName = Integer.toString(0);
		if ("y".equals(importParams.getString("enable_column_map"))) {
			valueName = this.columnMapHelper.getColumnValueName("lbcre_type", 0);
		}
		// The three keys name the source columns that hold these fields. When the lbcre_type or
		// prod_code key is empty, the whole check is skipped.
		String lbcreType = BsUtils.getImportColumnKey(importParams, "lbcre_type");
		String orgCode = BsUtils.getImportColumnKey(importParams, "org_code");
		String prodCode = BsUtils.getImportColumnKey(importParams, "prod_code");
		if (lbcreType.isEmpty() || prodCode.isEmpty()) {
			return;
		}
		// Copied into a final local so the lambdas below can read it.
		String finalValueName = valueName;
		for (DataRow dataRow : sourceTable.getRows()) {
			boolean anyMatch;
			String orgValue;
			// With an org column present, a match must share both org and product; without it,
			// rows match on product only and the user's org is used for the database lookup.
			// Example: a file with (P1, type 0) and (P1, type 1) finds a match for both rows and
			// issues no query.
			if (StringUtils.isNotEmpty(orgCode)) {
				orgValue = dataRow.getString(orgCode);
				anyMatch = sourceTable.stream().anyMatch(row -> finalValueName.equals(row.getString(lbcreType))
						&& row.getString(orgCode).equals(dataRow.getString(orgCode)) && row.getString(prodCode).equals(dataRow.getString(prodCode)));
			} else {
				orgValue = this.requestHelper.getUser().getOrgCode();
				anyMatch = sourceTable.stream().anyMatch(row -> finalValueName.equals(row.getString(lbcreType))
						&& row.getString(prodCode).equals(dataRow.getString(prodCode)));
			}
			// Example: a file whose only P2 row is type 1 finds no match here. bs_prod_lb is then
			// queried for P2 with lbcre_type 0, and if none exists bs.msg.2640 is reported with
			// the org and the display name of 0.
			if (!anyMatch) {
				DataRow param = DataRowImpl.create();
				param.setString("org_code", orgValue);
				param.setString("prod_code", dataRow.getString(prodCode));
				String sql = " select 1 from bs_prod_lb where org_code=:org_code and prod_code=:prod_code and lbcre_type = " + 0;
				Boolean hasData = this.masterDaoHelper.hasData(sql, param);
				if (!hasData) {
					dataRow.setObject("_error_message_",
							messageHelper.getAsFormat("bs.msg.2640", new Object[] { orgValue, columnMapHelper.getColumnValueName("lbcre_type", 0)}));
				}
			}

		}

	}

	// 前置控制
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// The parent checks run before this model's routing.
		super.beforeUpdateRow(event);
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		DataRow dataRow = event.getCurrentRow();

		// Master events are marked applied. For an insert, the org_code/prod_code pair must have
		// no bs_prod_lb rows yet, otherwise a column-exists error is raised. _update_type_ is then
		// rewritten to "update", which afterUpdate looks for.
		if (event.getModel() == this) {
			if ("insert".equals(event.getUpdateType())) {
				event.setApplied(true);
				DataRow param = DataRowImpl.create();
				param.setString("org_code", dataRow.getString("org_code"));
				param.setString("prod_code", dataRow.getString("prod_code"));
				String sql = " select 1 from bs_prod_lb where org_code=:org_code and prod_code=:prod_code";
				if (this.masterDaoHelper.hasData(sql, param)) {
					throw new BusinessException(this.checkHelper.getColumnExistsMsg(dataRow, new String[] { "org_code", "prod_code" }));
				}
				dataRow.setString("_update_type_", "update");
			}
			if ("delete".equals(event.getUpdateType())) {
				event.setApplied(true);
			}
		}

		// Child checks run for inserts and updates only; deletes reach just the authority step
		// below.
		boolean isUpdateAndInsert = isInsert || isUpdate;

		if (event.getModel() == this.getModel("bs_prod_lb") && isUpdateAndInsert) {
			// 选择产品检查
			DataRow prodDbRow = this.checkProd(dataRow);
			this.checkProdLbRowData(dataRow, prodDbRow);
			// The single | evaluates all three exists calls. Uniqueness is checked only on insert,
			// and only if at least one key column is present.
			boolean valueIsChange = dataRow.exists("lbcre_type") | dataRow.exists("cust_code") | dataRow.exists("wp_code");
			if (isInsert && valueIsChange) {
				// 新增时才检查
				this.checkProdLbUnique(dataRow);
			}

		}

		if (event.getModel() == this.getModel("bs_prod_lb_sub") && isUpdateAndInsert) {
			DataRow prodDbRow = this.checkProd(dataRow);
			this.checkProdLbSubRowData(dataRow, prodDbRow);
			// On insert, any one of the six key columns being present triggers the sub-row
			// duplicate check.
			boolean isCheck = (isInsert && (dataRow.exists("sub_lbtype_code") | dataRow.exists("sub_lbrule_code")
					| dataRow.exists("olbrule_code") | dataRow.exists("chk_wp_code") | dataRow.exists("cust_code")
					| dataRow.exists("mtrl_code")));
			if (isCheck) {
				this.checkProdLbSubUnique(dataRow, prodDbRow);
			}
		}

		// 添加主表附加权限控制
		if ((event.getModel() == this.getModel("bs_prod_lb") || event.getModel() == this.getModel("bs_prod_lb_sub"))) {
			// Both children map insert to "add", update to "modify" and any other update type to
			// "delete" before calling authorityHandler.
			if ("insert".equals(event.getUpdateType())) {
				this.authorityHandler("add", event.getCurrentRow());
			} else if ("update".equals(event.getUpdateType())) {
				this.authorityHandler("modify", event.getCurrentRow());
			} else {
				this.authorityHandler("delete", event.getCurrentRow());
			}
		}
	}

	// 控制查询权限（主表）
	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// Supplies the two named parameters of the master select: the org list allowed for
		// "select" and is_valid y.
		fixedParams.setObject("org_power_list", this.authorityHelper.getWhereOrgList("select"));
		fixedParams.setObject("is_valid", "y");
	}

	// 前置控制导入数据校验
	@Override
	protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
		// 产品检查
		this.checkHelper.checkData("vi_bs_prod", dataRow, 11L);
		if (!"bs_prod_lb".equals(model.getModelCode())) {
			return;
		}

		// An empty lbtf_type becomes 1 for lbcre_type 1 and 0 otherwise, which satisfies
		// checkLbtfType. A column that is missing altogether is left untouched.
		boolean lbcreTypeBool = 1 == dataRow.getInt("lbcre_type");
		if (dataRow.existsAndIsEmpty("lbtf_type")) {
			dataRow.setObject("lbtf_type", lbcreTypeBool ? 1 : 0);
		}

		// 获取关联bs_prod_lb下的全部数据
		if (dataRow.getInt("lbcre_type") == 2) {
			return;
		}
		// The current row supplies :prod_code and :org_code directly as query parameters.
		String sql = "select lbcre_type,lbtype_code,cust_code from bs_prod_lb where prod_code = :prod_code and org_code = :org_code";
		DataTable table = this.masterDaoHelper.select(sql, dataRow);
		// Only stored rows of type 0 or 1 take part.
		List<DataRowImpl> dataRows = table.stream()
				.filter(e -> e.getInt("lbcre_type") == 0 || e.getInt("lbcre_type") == 1)
				.collect(Collectors.toList());
		// The first stored row with the same lbtype_code and cust_code blocks the import, whatever
		// its lbcre_type. Example: stored (type 1, L1, C1) and imported (type 0, L1, C1) raise
		// bs.msg.2102 with L1.
		DataRow teamLeaders = dataRows.stream()
					  .filter(e -> e.getString("lbtype_code").equals(dataRow.getString("lbtype_code"))
							  && e.getString("cust_code").equals(dataRow.getString("cust_code")))
					  .findFirst()
					  .orElse(null);
		if (teamLeaders != null) {
			if (String.valueOf(0).equals(teamLeaders.getString("lbcre_type"))) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0703", new Object[] {dataRow.getString("lbtype_code")}));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2102", new Object[] {dataRow.getString("lbtype_code")}));
			}
		}

	}

	// virtual import row 前置控制
	@Override
	protected void beforeVirtualImportRow(final ImportRowEventObject event) {
		// For bs_prod_lb rows of type 0 or 2, a missing or empty lbtf_type is set to 0 before
		// validation; type 1 rows are left for checkLbtfType to judge.
		DataRow dataRow = event.getCurrentRow();
		if (event.getModel() == this.getModel("bs_prod_lb")) {
			boolean lbcreTypeBool = 0 == dataRow.getInt("lbcre_type") || 2 == dataRow.getInt("lbcre_type");
			if (lbcreTypeBool && dataRow.notExistsOrIsEmpty("lbtf_type")) {
				dataRow.setObject("lbtf_type", 0);
			}
		}
		this.checkVirtualImportRow(event);
		// 这里检查是为了不检查多次产品
		this.checkHelper.checkDataRow(event.getParentRow(), "prod_code", 11L);
		// The child row takes its prod_code from the parent, so checkProd below checks the
		// parent's product.
		event.getCurrentRow().setString("prod_code", event.getParentRow().getString("prod_code"));

		if (event.getModel() == this.getModel("bs_prod_lb")) {
			// 选择产品检查
			DataRow prodDbRow = this.checkProd(dataRow);
			this.checkProdLbRowData(dataRow, prodDbRow);
		}

		if (event.getModel() == this.getModel("bs_prod_lb_sub")) {
			DataRow prodDbRow = this.checkProd(dataRow);
			this.checkProdLbSubRowData(dataRow, prodDbRow);
		}

		// The row is marked applied once all checks have passed; any failed check throws before
		// this point.
		event.setApplied(true);
	}

	/**
	 * Runs only on the import step of a virtual import into bs_prod_lb, and flags rows that repeat
	 * an lbtype_code/cust_code pair within the batch.
	 */
	protected void afterImport(final DataRow importParams, final DataRow result) {

		if (!"import".equals(importParams.getString("step")) || !"y".equals(importParams.getString("virtual_import"))
				|| !"bs_prod_lb".equals(importParams.getString("model_code"))) {
			return;
		}
		Map<String, Object> messageMap = new HashMap<>(16);
		DataTable dataTable = null;
		// Rows already in the grid (importParams "bs_prod_lb") are merged with the spreadsheet
		// result; when the grid is empty or absent, only the spreadsheet rows are checked.
		DataTable excelDataTable = result.getObject("result_data", DataTable.class);
		if (importParams.exists("bs_prod_lb")) {
			DataTable gridDataTable = importParams.getObject("bs_prod_lb", DataTable.class);
			if (gridDataTable.isEmpty()) {
				dataTable = excelDataTable;
			} else {
				dataTable = gridDataTable.mergeDataTable(excelDataTable);
			}
		} else {
			dataTable = excelDataTable;
		}

		// 获取关联dataTable
		DataTable keyTable = new DataTable();
		// The key table copies lbcre_type, lbtype_code and cust_code from each row so that each
		// row can be compared against all of them.
		for (DataRowImpl row : dataTable.getRows()) {
			DataRowImpl toParam = new DataRowImpl();
			toParam.setObject("lbcre_type", row.getObject("lbcre_type"));
			toParam.setObject("lbtype_code", row.getObject("lbtype_code"));
			toParam.setObject("cust_code", row.getObject("cust_code"));
			keyTable.add(toParam);
		}

		for (DataRowImpl row : dataTable.getRows()) {
			if (row.existsAndNotEmpty("lbtype_code")) {
				// The count includes the row itself, so a value above 1 means a duplicate.
				// lbcre_type is ignored when matching. Example: rows (0, L1, C1) and (1, L1, C1)
				// each count 2; the first gets bs.msg.0703 and the second bs.msg.2102.
				long teamLeaders = keyTable.stream()
									  .filter(e -> e.getString("lbtype_code").equals(row.getString("lbtype_code"))
											  && e.getString("cust_code").equals(row.getString("cust_code")))
									  .count();
				if (teamLeaders > 1) {
					if (String.valueOf(0).equals(row.getString("lbcre_type"))) {
						row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0703", new Object[] {row.getString("lbtype_code")}));
					} else {
						row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.2102", new Object[] {row.getString("lbtype_code")}));
					}
				}
			}

		}
		// Rebuilds the import result so the error messages set above are included.
		importHelper.rebuildResult(importParams, result);
	}

	// 新增产品时添加productMain
	protected void afterUpdate(DataTable dataTable, DataRow result) {
		// The first row whose _update_type_ is "update" is used. This covers master inserts
		// rewritten in beforeUpdateRow as well as plain updates.
		DataRow firstAddRow = null;
		for (DataRow dataRow : dataTable.getRows()) {
			if ("update".equals(dataRow.getString("_update_type_")) && firstAddRow == null) {
				firstAddRow = dataRow;
			}
		}
		if (firstAddRow != null) {
			String sql = "select * from vi_bs_prod where org_code=:org_code and prod_code =:prod_code";
			DataRow param = DataRowImpl.create();
			param.setString("org_code", DataRowUtils.getStringOrOld(firstAddRow, "org_code"));
			param.setString("prod_code", DataRowUtils.getStringOrOld(firstAddRow, "prod_code"));
			// The product is read back by org_code and prod_code. Its first row, with mtrl_code
			// set to prod_code, becomes the only row of key_values in the result.
			DataTable mainProd = this.masterDaoHelper.select(sql, param);
			if (mainProd != null) {
				DataTable table = result.getObject("key_values", DataTable.class);
				mainProd.getRows().get(0).setString("mtrl_code", DataRowUtils.getStringOrOld(firstAddRow, "prod_code"));
				List<DataRowImpl> listRows = new ArrayList<>(16);
				listRows.add(mainProd.getRows().get(0));
				table.clearRows();
				table.addRows(listRows);
			}

		}

	}

	@Override
	protected void afterUpdateRow(final UpdateRowEventObject event) {

		// Every insert event, of any of the three models, must leave at least one bs_prod_lb row
		// for the product and org; otherwise bs.msg.0255 is raised.
		DataRow currentRow = event.getCurrentRow();
		boolean isInsert = "insert".equals(event.getUpdateType());
		if (isInsert) {
			String sql = "select 1 from bs_prod_lb where prod_code = :prod_code and org_code = :org_code";
			Boolean hasData = this.masterDaoHelper.hasData(sql, currentRow);

			BusinessAssertion.isTrue(hasData, this.messageHelper.getAsFormat("bs.msg.0255", new Object[0]));
		}

	}

	/**
	 * Raises a column-exists error when a sub row with the same org, product and six key values is
	 * already stored; org and product come from the product row.
	 */
	private void checkProdLbSubUnique(DataRow dataRow, DataRow prodDbRow) {

		DataRow param = DataRowImpl.create();
		param.setString("org_code", prodDbRow.getString("org_code"));
		param.setString("prod_code", prodDbRow.getString("prod_code"));
		param.setString("sub_lbtype_code", DataRowUtils.getStringOrOld(dataRow, "sub_lbtype_code"));
		param.setString("sub_lbrule_code", DataRowUtils.getStringOrOld(dataRow, "sub_lbrule_code"));
		param.setString("olbrule_code", DataRowUtils.getStringOrOld(dataRow, "olbrule_code"));
		param.setString("chk_wp_code", DataRowUtils.getStringOrOld(dataRow, "chk_wp_code"));
		param.setString("cust_code", DataRowUtils.getStringOrOld(dataRow, "cust_code"));
		param.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));

		StringBuilder whereSql = new StringBuilder();
		List<String> codes = new ArrayList<>(16);
		// Each blank key value becomes "is null", because "= :x" never matches a null. Only
		// non-blank columns are named in the error. Example: sub_lbtype_code L1 with all others
		// blank compares L1 by equality, tests the other five with is null, and the error names
		// sub_lbtype_code only.
		if (StringUtils.isBlank(param.getString("sub_lbtype_code"))) {
			whereSql.append(" and sub_lbtype_code is null");
		} else {
			whereSql.append(" and sub_lbtype_code =:sub_lbtype_code");
			codes.add("sub_lbtype_code");
		}

		if (StringUtils.isBlank(param.getString("sub_lbrule_code"))) {
			whereSql.append(" and sub_lbrule_code is null");
		} else {
			whereSql.append(" and sub_lbrule_code =:sub_lbrule_code");
			codes.add("sub_lbrule_code");
		}

		if (StringUtils.isBlank(param.getString("olbrule_code"))) {
			whereSql.append(" and olbrule_code is null");
		} else {
			whereSql.append(" and olbrule_code =:olbrule_code");
			codes.add("olbrule_code");
		}

		if (StringUtils.isBlank(param.getString("chk_wp_code"))) {
			whereSql.append(" and chk_wp_code is null");
		} else {
			whereSql.append(" and chk_wp_code =:chk_wp_code");
			codes.add("chk_wp_code");
		}

		if (StringUtils.isBlank(param.getString("cust_code"))) {
			whereSql.append(" and cust_code is null");
		} else {
			whereSql.append(" and cust_code =:cust_code");
			codes.add("cust_code");
		}

		if (StringUtils.isBlank(param.getString("mtrl_code"))) {
			whereSql.append(" and mtrl_code is null");
		} else {
			whereSql.append(" and mtrl_code =:mtrl_code");
			codes.add("mtrl_code");
		}

		String sql = "select 1 from bs_prod_lb_sub where org_code=:org_code and prod_code=:prod_code " + whereSql.toString();
		if (this.masterDaoHelper.hasData(sql, param)) {
			throw new BusinessException(this.checkHelper.getColumnExistsMsg(param, codes.toArray(new String[0])));
		}
	}

	private void checkProdLbSubRowData(DataRow dataRow, DataRow mainRow) {

		// The product row's org_code and prod_code are checked first, because the queries below
		// use them.
		this.checkHelper.checkDataRow(mainRow, "org_code", 3L);
		this.checkHelper.checkDataRow(mainRow, "prod_code", 3L);

		// -1 stays when there is no sub_lbtype_code. Since -1 is neither 1 nor 3, both
		// sub_lbrule_code and olbrule_code must then be empty.
		int lbCrtType = -1;

		String lbtypeCode = DataRowUtils.getStringOrOld(dataRow, "sub_lbtype_code");

		if (StringUtils.isNotEmpty(lbtypeCode)) {
			DataRow params = DataRowImpl.create();
			params.setString("org_code", mainRow.getString("org_code"));
			params.setString("model_code", "bs_lbtype");
			params.setString("lbtype_code", lbtypeCode);
			params.setLong("check_type", 11L);
			DataRow lbtypeRow = this.checkHelper.checkData(params);
			// The label type's lb_crt_type is also written back onto the row.
			lbCrtType = lbtypeRow.getInt("lb_crt_type");
			dataRow.setObject("lb_crt_type", lbCrtType);
		}

		this.checkTemp(dataRow, mainRow);

		// lb_crt_type 不为1时，sub_lbrule_code 禁止录入
		if (1 != lbCrtType && dataRow.existsAndNotEmpty("sub_lbrule_code")) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.condition.value.must.empty",
					new Object[] { this.messageHelper.getColumn("lb_crt_type"),
							this.columnMapHelper.getColumnValueName("lb_crt_type", lbCrtType),
							this.messageHelper.getColumn("sub_lbrule_code") }));
		}

		// lb_crt_type 不为3时，olbrule_code 禁止录入
		if (3 != lbCrtType && dataRow.existsAndNotEmpty("olbrule_code")) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.condition.value.must.empty",
					new Object[] { this.messageHelper.getColumn("lb_crt_type"),
							this.columnMapHelper.getColumnValueName("lb_crt_type", lbCrtType),
							this.messageHelper.getColumn("olbrule_code") }));
		}

		// lb_crt_type 为1或2时，is_inside_lb、is_chk_tfcmp 设置为 n
		if (dataRow.existsAndNotEmpty("is_inside_lb") && "y".equals(dataRow.getString("is_inside_lb")) && (1 == lbCrtType || 2 == lbCrtType)) {
			dataRow.setObject("is_inside_lb", "n");
			dataRow.setObject("is_chk_tfcmp", "n");
		}

		// 校验检查工序
		this.checkSubWpCode(dataRow, mainRow);

		// 客户检查
		if (dataRow.existsAndNotEmpty("cust_code")) {
			// A customer already used for this product in bs_cust_lb or bs_cust_lb_sub cannot be
			// set on a sub row; the first row found supplies prod_code for bs.msg.0388.
			DataRow params = DataRowImpl.create();
			params.setString("org_code", mainRow.getString("org_code"));
			params.setString("prod_code", mainRow.getString("prod_code"));
			params.setString("cust_code", dataRow.getString("cust_code"));
			String checkCustSql = "select bs_cust_lb.prod_code \n" + 
					"from bs_cust_lb \n" + 
					"where bs_cust_lb.org_code = :org_code and bs_cust_lb.prod_code = :prod_code \n" + 
					"and bs_cust_lb.cust_code = :cust_code \n" + 
					"union all \n" + 
					"select bs_cust_lb_sub.prod_code \n" + 
					"from bs_cust_lb_sub \n" + 
					"where bs_cust_lb_sub.org_code=:org_code and bs_cust_lb_sub.prod_code=:prod_code \n" + 
					"and bs_cust_lb_sub.cust_code=:cust_code ";
			DataRow custRow = this.masterDaoHelper.selectOne(checkCustSql, params);
			if (custRow != null) {
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0388", new Object[] { custRow.getString("prod_code") }));
			}

		}


	}

	/**
	 * 校验检查工序：阶别需与产品一致，标签工序类型需为普通工序，且不可为运输固定时间工序
	 * 
	 * @param dataRow
	 * @param mainRow
	 */
	private void checkSubWpCode(DataRow dataRow, DataRow mainRow) {
		// Rows without chk_wp_code skip the process checks.
		if (!dataRow.existsAndNotEmpty("chk_wp_code")) {
			return;
		}

		DataRow params = DataRowImpl.create();
		params.setString("org_code", mainRow.getString("org_code"));
		params.setString("model_code", "bs_wp");
		params.setString("wp_code", dataRow.getString("chk_wp_code"));
		// checkData loads the bs_wp row and fails if it does not meet the given check_type. Its
		// phase_code, lbwp_dpart_type, phase_type and wp_kind are read below.
		params.setLong("check_type", 8617995L);
		DataRow bsWpRow = this.checkHelper.checkData(params);

		String phaseCode = mainRow.getString("phase_code");
		String wpPhaseCode = bsWpRow.getString("phase_code");
		// The process phase must equal the product's phase_code from checkProd.
		if (!phaseCode.equals(wpPhaseCode)) {
			String message = this.messageHelper.getAsFormat("bs.msg.0389",
					new Object[] { dataRow.getString("chk_wp_code"), dataRow.getString("prod_code"), phaseCode });
			throw new BusinessException(message);
		}

		// 标签工序类型=普通工序
		if (0 != bsWpRow.getInt("lbwp_dpart_type")) {
			throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(bsWpRow, "wp_code", "lbwp_dpart_type"));
		}

		// 校验不可为运输固定时间工序
		// 用 phasetype 判断运输固定时间工序
		if (5 == bsWpRow.getInt("phase_type") && bsWpRow.getInt("wp_kind") == 2) {
			String message = this.checkHelper.getColumnNameAndValue(bsWpRow, "wp_code");
			throw new BusinessException(this.checkHelper.getMultiColumnStatNotOptMsg(bsWpRow, message, "wp_kind"));
		}

	}

	/**
	 * 检查产品
	 * 
	 * @param dataRow
	 * @return
	 */
	private DataRow checkProd(DataRow dataRow) {
		// Reads org_code and prod_code through getStringOrOld and returns the vi_bs_prod row from
		// checkData. Callers use that row as mainRow.
		String prodCode = DataRowUtils.getStringOrOld(dataRow, "prod_code");
		String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");

		DataRow params = new DataRowImpl();
		params.setString("model_code", "vi_bs_prod");
		params.setString("org_code", orgCode);
		params.setString("prod_code", prodCode);
		params.setLong("check_type", 9L);
		return this.checkHelper.checkData(params);
	}

	/**
	 * 校验产品标签行数据
	 * 
	 * @param dataRow
	 * @param mainRow
	 */
	private void checkProdLbRowData(final DataRow dataRow, DataRow mainRow) {

		this.checkHelper.checkDataRow(mainRow, "org_code", 3L);
		this.checkHelper.checkDataRow(mainRow, "prod_code", 3L);

		// lbcre_type drives every rule below. lbCrtType stays -1 when there is no lbtype_code, so
		// olbrule_code must then be empty.
		int lbcreType = DataRowUtils.getIntOrOld(dataRow, "lbcre_type");
		int lbCrtType = -1;

		String lbtypeCode = DataRowUtils.getStringOrOld(dataRow, "lbtype_code");
		if (StringUtils.isNotEmpty(lbtypeCode)) {
			// 检查标签类别
			DataRow params = DataRowImpl.create();
			params.setString("org_code", mainRow.getString("org_code"));
			params.setString("model_code", "bs_lbtype");
			params.setString("lbtype_code", lbtypeCode);
			params.setLong("check_type", 11L);
			DataRow lbtypeRow = this.checkHelper.checkData(params);
			lbCrtType = lbtypeRow.getInt("lb_crt_type");
			dataRow.setObject("lb_crt_type", lbCrtType);
		}

		// lbcre_type=2时禁止录入，其他类型必填
		if (2 == lbcreType && dataRow.existsAndNotEmpty("lbtype_code")) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.condition.value.must.empty", new Object[] {
					this.messageHelper.getColumn("lbcre_type"), this.columnMapHelper.getColumnValueName("lbcre_type", lbcreType), this.messageHelper.getColumn("lbtype_code") }));
		}

		// existsAndIsEmpty only fires when the column is sent, so an update that leaves out
		// lbtype_code is not checked here.
		if (2 != lbcreType && dataRow.existsAndIsEmpty("lbtype_code")) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.condition.value.not.empty",
					new Object[] { this.messageHelper.getColumn("lbcre_type"),
							this.columnMapHelper.getColumnValueName("lbcre_type", lbcreType), this.messageHelper.getColumn("lbtype_code") }));
		}
		// 对应的lb_crt_type不为1时，禁止录入
		if (dataRow.existsAndNotEmpty("lbtype_code") && 1 != lbCrtType && dataRow.existsAndNotEmpty("lbrule_code")) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.condition.value.must.empty",
					new Object[] { this.messageHelper.getColumn("lb_crt_type"),
							this.columnMapHelper.getColumnValueName("lb_crt_type", lbCrtType), this.messageHelper.getColumn("lbrule_code") }));
		}

		// 对应的lb_crt_type不为3时，禁止录入
		if (3 != lbCrtType && dataRow.existsAndNotEmpty("olbrule_code")) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.condition.value.must.empty",
					new Object[] { this.messageHelper.getColumn("lb_crt_type"),
							this.columnMapHelper.getColumnValueName("lb_crt_type", lbCrtType), this.messageHelper.getColumn("olbrule_code") }));
		}

		// 标准载具数量为数字
		if (dataRow.exists("lb_stdqty")) {
			// First checked with flag 4, then range-checked for non-2 types from 0 to
			// QTY_MAX_VALUE. Type 2 accepts only exactly 0.
			this.checkHelper.checkNumberDataRow(dataRow, "lb_stdqty", 4L);
			// lbcre_type=2时，标准载具数量必须为0
			if (2 == lbcreType && NumberUtils.notEqual(dataRow.getNumeric("lb_stdqty"), BigDecimal.ZERO)) {
				throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.equal.zero",
						new Object[] { this.checkHelper.getColumnNameAndValue(dataRow, "lb_stdqty", null) }));
			}

			// 其他类型时，标准载具数量必须≥0
			if (2 != lbcreType) {
				this.checkHelper.checkNumberDataRow(dataRow, "lb_stdqty", 65536L, BigDecimal.ZERO,
						DbConstants.QTY_MAX_VALUE);
			}
		}

		// lbcre_type=0时禁止录入，其他类型必填
		if (0 == lbcreType && dataRow.existsAndNotEmpty("wp_code")) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.condition.value.must.empty",
					new Object[] { this.messageHelper.getColumn("lbcre_type"),
							this.columnMapHelper.getColumnValueName("lbcre_type", lbcreType), this.messageHelper.getColumn("wp_code") }));
		}

		if (0 != lbcreType && dataRow.existsAndIsEmpty("wp_code")) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.condition.value.not.empty",
					new Object[] { this.messageHelper.getColumn("lbcre_type"),
							this.columnMapHelper.getColumnValueName("lbcre_type", lbcreType), this.messageHelper.getColumn("wp_code") }));
		}

		// 校验工序
		this.checkWpCode(dataRow, mainRow);

		// lbcre_type=2时必填
		if (2 == lbcreType && dataRow.notExistsOrIsEmpty("label_temp_code")) {
			throw new BusinessException(
					this.messageHelper.getAsFormat("common.condition.value.not.empty", new Object[] { this.messageHelper.getColumn("lbcre_type"),
							this.columnMapHelper.getColumnValueName("lbcre_type", lbcreType), this.messageHelper.getColumn("label_temp_code") }));
		}

		// pre_lbtype_code is allowed only for lbcre_type 1.
		if (1 != lbcreType && dataRow.existsAndNotEmpty("pre_lbtype_code")) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.condition.value.must.empty",
					new Object[] { this.messageHelper.getColumn("lbcre_type"),
							this.columnMapHelper.getColumnValueName("lbcre_type", lbcreType), this.messageHelper.getColumn("pre_lbtype_code") }));
		}

		// The lbtf_type, customer and template checks run last, after the process check.
		this.checkLbtfType(dataRow);

		this.checkCust(dataRow, mainRow);

		this.checkTemp(dataRow, mainRow);

	}

	/**
	 * 校验工序：阶别需与产品一致，is_tf_lb 需与标签创建类型相符
	 * 
	 * @param dataRow
	 * @param mainRow
	 */
	private void checkWpCode(DataRow dataRow, DataRow mainRow) {
		// Without wp_code there is nothing to check; checkProdLbRowData has already enforced
		// whether wp_code is required.
		if (!dataRow.existsAndNotEmpty("wp_code")) {
			return;
		}

		DataRow params = DataRowImpl.create();
		params.setString("org_code", mainRow.getString("org_code"));
		params.setString("model_code", "bs_wp");
		params.setString("wp_code", dataRow.getString("wp_code"));
		params.setLong("check_type", 229387L);
		DataRow bsWpRow = this.checkHelper.checkData(params);

		String phaseCode = mainRow.getString("phase_code");
		String wpPhaseCode = bsWpRow.getString("phase_code");
		// The process phase must match the product's phase_code.
		if (!phaseCode.equals(wpPhaseCode)) {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0389",
					new Object[] { dataRow.getString("wp_code"), dataRow.getString("prod_code"), phaseCode }));
		}

		String isTfLb = bsWpRow.getString("is_tf_lb");
		int lbcreType = DataRowUtils.getIntOrOld(dataRow, "lbcre_type");
		// is_tf_lb must be y exactly when lbcre_type is 1. Example: type 1 with is_tf_lb n raises
		// bs.msg.2101, and type 0 with is_tf_lb y raises bs.msg.2100.
		if (1 == lbcreType && "n".equals(isTfLb)) {
			throw new BusinessException(
					this.messageHelper.getAsFormat("bs.msg.2101", new Object[] { bsWpRow.getString("wp_code"), this.messageHelper.getColumn("is_tf_lb") }));
		}
		if (1 != lbcreType && "y".equals(isTfLb)) {
			throw new BusinessException(
					this.messageHelper.getAsFormat("bs.msg.2100", new Object[] { bsWpRow.getString("wp_code"), this.messageHelper.getColumn("is_tf_lb") }));
		}
	}

	/**
	 * lbtf_type校验
	 * lbcre_type 为 0 或 2 时必须为 0
	 * lbcre_type 为 1 时不可为 0
	 *
	 * @param dataRow
	 */
	private void checkLbtfType(DataRow dataRow) {
		// An empty or missing lbtf_type passes; the import hooks fill it in beforehand.
		if (!dataRow.existsAndNotEmpty("lbtf_type")) {
			return;
		}

		int lbcreType = DataRowUtils.getIntOrOld(dataRow, "lbcre_type");
		int lbtfType = dataRow.getInt("lbtf_type");
		boolean flat = (0 == lbcreType || 2 == lbcreType) && 0 != lbtfType;
		if (flat) {
			// mes.msg.0487 takes no arguments, while 0488 shows the display name of the rejected
			// lbtf_type.
			throw new BusinessException(this.messageHelper.get("mes.msg.0487"));
		}

		if (1 == lbcreType && 0 == lbtfType) {
			throw new BusinessException(
					this.messageHelper.getAsFormat("mes.msg.0488", new Object[] { this.columnMapHelper.getColumnValueName("lbtf_type", dataRow.getInt("lbtf_type")) }));
		}
	}

	/**
	 * Same customer rule as for sub rows: the customer must not already be linked to this product
	 * in bs_cust_lb or bs_cust_lb_sub.
	 */
	private void checkCust(DataRow dataRow, DataRow mainRow) {
		if (!dataRow.existsAndNotEmpty("cust_code")) {
			return;
		}

		DataRow params = DataRowImpl.create();
		params.setString("org_code", mainRow.getString("org_code"));
		params.setString("prod_code", mainRow.getString("prod_code"));
		params.setString("cust_code", dataRow.getString("cust_code"));
		String checkCustSql = " select bs_cust_lb.prod_code from bs_cust_lb \n" + 
				" where bs_cust_lb.org_code = :org_code and bs_cust_lb.prod_code = :prod_code " + 
				" and bs_cust_lb.cust_code = :cust_code \n" + 
				" union all \n" + 
				" select bs_cust_lb_sub.prod_code from bs_cust_lb_sub \n" + 
				" where bs_cust_lb_sub.org_code=:org_code and bs_cust_lb_sub.prod_code=:prod_code" + 
				" and bs_cust_lb_sub.cust_code=:cust_code \n";
		DataRow custRow = this.masterDaoHelper.selectOne(checkCustSql, params);
		if (custRow != null) {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0388", new Object[] { custRow.getString("prod_code") }));
		}
	}

	/**
	 * Used by both row checks. The template must pass checkData and its label_temp_type must equal
	 * 5.
	 */
	private void checkTemp(DataRow dataRow, DataRow mainRow) {

		if (!dataRow.existsAndNotEmpty("label_temp_code")) {
			return;
		}

		DataRow params = DataRowImpl.create();
		params.setString("org_code", mainRow.getString("org_code"));
		params.setString("model_code", "bs_label_temp");
		params.setString("label_temp_code", dataRow.getString("label_temp_code"));
		params.setLong("check_type", 11L);
		DataRow bsTempRow = this.checkHelper.checkData(params);

		int labelType = bsTempRow.getInt("label_temp_type");
		if (5 != labelType) {
			throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(bsTempRow, "label_temp_code", "label_temp_type"));
		}

	}

	/**
	 * Duplicates are keyed on org, product, lbcre_type, cust_code and wp_code; lbtype_code takes
	 * no part. Blank codes are matched with "is null".
	 */
	private void checkProdLbUnique(DataRow dataRow) {
		StringBuilder where = new StringBuilder();
		String custCode = DataRowUtils.getStringOrOld(dataRow, "cust_code");
		String wpCode = DataRowUtils.getStringOrOld(dataRow, "wp_code");
		if (StringUtils.isNotBlank(custCode)) {
			where.append(" and cust_code=:cust_code ");
		} else {
			where.append(" and cust_code is null ");
		}

		if (StringUtils.isNotBlank(wpCode)) {
			where.append(" and wp_code = :wp_code ");
		} else {
			where.append(" and wp_code is null ");
		}

		String sql = "select lbcre_type from bs_prod_lb where org_code=:org_code and prod_code=:prod_code and lbcre_type=:lbcre_type " + where.toString();

		// Example: lbcre_type 1 with cust C1 and a blank wp compares cust_code by equality and
		// wp_code with is null. A match raises bs.msg.0384.
		int lbcreType = DataRowUtils.getIntOrOld(dataRow, "lbcre_type");

		DataRow param = DataRowImpl.create();
		param.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
		param.setString("prod_code", DataRowUtils.getStringOrOld(dataRow, "prod_code"));
		param.setInt("lbcre_type", lbcreType);
		param.setString("cust_code", custCode);
		param.setString("wp_code", wpCode);

		DataRow existingRow = this.masterDaoHelper.selectOne(sql, param);
		if (existingRow == null) {
			return;
		}

		// Each of lbcre_type 0, 1 and 2 has its own message. A match for any other type returns
		// without an error.
		if (0 == lbcreType) {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0383", new Object[0]));
		} else if (1 == lbcreType) {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0384", new Object[0]));
		} else if (2 == lbcreType) {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0385", new Object[0]));
		}

	}

}
