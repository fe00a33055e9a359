/*
 * Keeps RC headers and their four child tables (rules, ranges, LPN list and passed LPNs) in step
 * through the framework's update hooks, and validates every row on save and on virtual import.
 * Each write first runs `beforeUpdateRow`, which checks status and cross-references and raises
 * `BusinessException` to stop it. Then `afterUpdateRow` passes pass-row changes to `BsRcService`
 * and trims rule rows. `afterImport` screens spreadsheet rows against the rows already accepted in
 * the same import. The `checkOpen`, `rcOpen`, `rcClose`, `checkPassLpn` and `checkLpnType`
 * endpoints let the client check an RC before switching it on or off.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Master data model registered under "bs/bsRc": the `bs_rc` header plus the `bs_rc_rule`,
 * `bs_rc_range`, `bs_rc_lpn` and `bs_rc_pass` sub-models added in the constructor, which the hooks
 * below tell apart by comparing `event.getModel()` with `getModel(...)`.
 */
@DataModel("bs/bsRc")
public class BsRcModel extends MasterDataModel {
	/**
	 * Status value 2: a header whose rc_stat is 2 cannot be updated, and a wms_mn record used as
	 * range item 5 must have a pmn_audit_stat in the one-element list holding this value.
	 */
	private static final int CHECKED = 2;
	/**
	 * Used only to create a new rc_code from the "BS_RC_CODE" numbering rule when a header is
	 * inserted.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Receives pass-row save and delete requests from the after-update hook, and the open and
	 * close requests from `rcUrl`.
	 */
	@Autowired
	private BsRcService bsRcService;
	/**
	 * Its `enableWms()` result decides whether range item 5 (a wms_mn code) may be saved or
	 * imported.
	 */
	@Autowired
	private GrantHelper grantHelper;
	/**
	 * Turns an item or type value into its display name for error messages, e.g. the rc_rule_item
	 * that is duplicated.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Configures the whole model once: header SQL, update-where columns, default values,
	 * auto-coded rc_code and org/material relation rules, then each child sub-model with its own
	 * SQL, defaults and rules, registered through `add` so `getModel` can find it by code.
	 */
	public BsRcModel() {
		setModelCode("bs_rc");
		// Header rows come back with org, material, material type, enabling/disabling user and
		// creator/updater names joined in; material type is matched through the material's
		// mtype_code, so it is empty whenever the material row is missing.
		setBaseSelectSql(
				"select bs_rc.*,\n"
						+ "ims_org.org_name,\n"
						+ "bs_mtrl.mtrl_name,\n"
						+ "bs_mtrl.mtrl_spcl,\n"
						+ "bs_mtrl.mtrl_ptype,bs_mtrl.prod_model,\n"
						+ "bs_mtrl.mtrl_desc,\n"
						+ "bs_mtrl.mtype_code,bs_mtrl_type.mtype_name,\n"
						+ "u1.user_name as disable_name,u2.user_name as enable_name,\n"
						+ "vi_created_name.created_name,\n"
						+ "vi_updated_name.updated_name\n"
						+ "from bs_rc\n"
						+ "left join ims_org on bs_rc.org_code = ims_org.org_code\n"
						+ "left join bs_mtrl on bs_rc.org_code = bs_mtrl.org_code\n"
						+ "and bs_rc.mtrl_code= bs_mtrl.mtrl_code\n"
						+ "left join bs_mtrl_type on bs_rc.org_code = bs_mtrl_type.org_code\n"
						+ "and bs_mtrl_type.mtype_code= bs_mtrl.mtype_code\n"
						+ "left join ims_user u1 on bs_rc.disable_user = u1.user_code\n"
						+ "left join ims_user u2 on bs_rc.enable_user = u2.user_code\n"
						+ "left join vi_created_name on bs_rc.created_by=vi_created_name.user_code\n"
						+ "left join vi_updated_name on bs_rc.updated_by=vi_updated_name.user_code \n");
		// 默认更新条件列
		setUpdateWhereColumns("rc_type", "rc_stat", "mtrl_code");

		// 默认值
		setDefaultValueProvider((values) -> {
			// New headers start with rc_type 0 and rc_stat 0; rc_stat 0 is also the only status at
			// which a header may be deleted (see `beforeUpdateRow`).
			values.setInt("rc_type", 0);
			values.setInt("rc_stat", 0);
		});

		// 自动生成code的字段
		setAutoCodeColumns("rc_code");

		// Relation rules tie org_code to ims_org and mtrl_code to bs_mtrl, using the same flag
		// value built by `CoreUtils.bitOr` for both.
		addVerificationRule(new UpdateRelationVerificationRule("org_code",
				"ims_org", CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("mtrl_code",
				"bs_mtrl", CoreUtils.bitOr(9L)));
		
		
		//Rc规则
		SubDataModel bs_rc_rule = new SubDataModel("bs_rc_rule");
		// rc_rule_value is left-joined to both bs_mf and bs_sup, so mf_name or sup_name is filled
		// depending on which table holds that code; :org_code and :rc_code restrict the rows to
		// one header.
		bs_rc_rule.setBaseSelectSql(
				"select bs_rc_rule.*,\n"
						+ "ims_org.org_name,\n"
						+ "bs_mf.mf_name,\n"
						+ "bs_sup.sup_name,\n"
						+ "vi_created_name.created_name,\n"
						+ "vi_updated_name.updated_name\n"
						+ "from bs_rc_rule\n"
						+ "left join bs_mf on bs_rc_rule.rc_rule_value = bs_mf.mf_code\n"
						+ "left join bs_sup on bs_rc_rule.rc_rule_value = bs_sup.sup_code\n"
						+ "left join ims_org on bs_rc_rule.org_code = ims_org.org_code\n"
						+ "left join vi_created_name on bs_rc_rule.created_by=vi_created_name.user_code\n"
						+ "left join vi_updated_name on bs_rc_rule.updated_by=vi_updated_name.user_code\n"
						+ "where bs_rc_rule.org_code=:org_code and bs_rc_rule.rc_code=:rc_code");
		// A new rule row defaults to rc_rule_item 1, which is the item validated against bs_sup.
		bs_rc_rule.setDefaultValueProvider((values) -> values.setInt("rc_rule_item", 1));
		bs_rc_rule.addVerificationRule(new UpdateRelationVerificationRule("org_code",
				"ims_org", CoreUtils.bitOr(9L)));
		// The sub-model must be added here for `getModel("bs_rc_rule")` in the hooks to return the
		// same instance that events carry.
		add(bs_rc_rule);
		
		//Rc范围
		SubDataModel bs_rc_range = new SubDataModel("bs_rc_range");
		// rc_range_value is one column holding codes of different kinds, so it is joined to
		// customer, product view, manufacturing order, wp and wms_mn tables at once; only the join
		// matching the row's item normally finds a row.
		bs_rc_range.setBaseSelectSql(
				"select bs_rc_range.*,\n"
						+ "bs_cust.cust_name,\n"
						+ "vi_bs_prod.prod_name ,\n"
						+ "bs_mo.mo_stat,\n"
						+ "bs_wp.wp_name ,\n"
						+ "wms_mn.pmn_type ,\n"
						+ "ims_org.org_name,\n"
						+ "vi_created_name.created_name,\n"
						+ "vi_updated_name.updated_name\n"
						+ "from bs_rc_range\n"
						+ "left join bs_cust on bs_rc_range.rc_range_value = bs_cust.cust_code\n"
						+ "left join vi_bs_prod on bs_rc_range.org_code = vi_bs_prod.org_code \n"
						+ "and bs_rc_range.rc_range_value = vi_bs_prod.prod_code\n"
						+ "left join bs_mo on bs_rc_range.org_code = bs_mo.org_code\n"
						+ "and bs_mo.mo_code = bs_rc_range.rc_range_value\n"
						+ "left join bs_wp on bs_rc_range.org_code = bs_wp.org_code\n"
						+ "and bs_wp.wp_code  = bs_rc_range.rc_range_value\n"
						+ "left join wms_mn on bs_rc_range.org_code = wms_mn.org_code\n"
						+ "and wms_mn.pmn_code = bs_rc_range.rc_range_value\n"
						+ "left join ims_org on bs_rc_range.org_code = ims_org.org_code\n"
						+ "left join vi_created_name on bs_rc_range.created_by=vi_created_name.user_code\n"
						+ "left join vi_updated_name on bs_rc_range.updated_by=vi_updated_name.user_code\n"
						+ "where bs_rc_range.org_code=:org_code and bs_rc_range.rc_code=:rc_code");
		// Range rows are matched for update by rc_range_value.
		bs_rc_range.setUpdateWhereColumns("rc_range_value");
		// A new range row defaults to rc_range_item 1, the customer item.
		bs_rc_range.setDefaultValueProvider((values) -> values.setInt("rc_range_item", 1));
		bs_rc_range.addVerificationRule(new UpdateRelationVerificationRule("org_code",
				"ims_org", CoreUtils.bitOr(9L)));
		add(bs_rc_range);
		
		//Rc序列号管理
		SubDataModel bs_rc_lpn = new SubDataModel("bs_rc_lpn");
		// Lists only the header's LPNs that have no matching bs_rc_pass row, comparing wp_code
		// with nulls mapped to '-' so two nulls match. For example, LPN L1 with no wp_code in both
		// tables is hidden, while L1 with wp W1 here and no wp_code in bs_rc_pass is still listed.
		bs_rc_lpn.setBaseSelectSql("select a.*,vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name,\n"
				+ "bs_wp.wp_name from bs_rc_lpn a \n"
				+ "left join vi_created_name on a.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_wp on a.org_code = bs_wp.org_code\n"
				+ "and a.wp_code = bs_wp.wp_code\n"
				+ "where not exists(\n" + 
				"select 1 from bs_rc_pass x \n" +
				"where a.org_code=x.org_code \n" +
				"and a.rc_code=x.rc_code \n" +
				"and x.rc_code=:rc_code \n" +
				"and a.lpn=x.lpn \n" + 
				"and case when a.wp_code is null then N'-' else  a.wp_code end = case when x.wp_code is null then N'-'\n" + 
				"else x.wp_code end\n" + 
				")"
				+ "and a.org_code=:org_code \n"
				+ "and a.rc_code=:rc_code");
		// seq is filled automatically, counting from base number 1.
		bs_rc_lpn.setAutoIncColumnCode("seq");
		bs_rc_lpn.setAutoIncBaseNum(1);
		bs_rc_lpn.addVerificationRule(new UpdateRelationVerificationRule("org_code",
				"ims_org", CoreUtils.bitOr(9L)));
		add(bs_rc_lpn);
		
		//Rc序列号FAI
		SubDataModel bs_rc_pass = new SubDataModel("bs_rc_pass");
		// Passed LPNs of one header, with the wp name and org name joined in.
		bs_rc_pass.setBaseSelectSql("select bs_rc_pass.*,\n" 
				+ "ims_org.org_name,bs_wp.wp_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from bs_rc_pass\n"
				+ "left join bs_wp on bs_rc_pass.org_code =bs_wp.org_code and bs_rc_pass.wp_code =bs_wp.wp_code\n"
				+ "left join ims_org on bs_rc_pass.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_rc_pass.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_rc_pass.updated_by=vi_updated_name.user_code\n"
				+ "where bs_rc_pass.org_code=:org_code and bs_rc_pass.rc_code=:rc_code");
		// Pass rows are matched for update by the pair lpn and wp_code, so the same LPN may be
		// passed once per wp_code.
		bs_rc_pass.setUpdateWhereColumns("lpn", "wp_code");
		bs_rc_pass.setAutoIncColumnCode("seq");
		bs_rc_pass.setAutoIncBaseNum(1);
		bs_rc_pass.addVerificationRule(new UpdateRelationVerificationRule("org_code",
				"ims_org", CoreUtils.bitOr(9L)));
		add(bs_rc_pass);
	}

	/**
	 * Runs after each row write: it calls the parent hook first, then reflects any bs_rc_pass
	 * insert, update or delete into the service, and finally calls `checkLpnOther` so rule rows
	 * are trimmed once the write is done.
	 */
	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		super.afterUpdateRow(event);

		// RcLpn
		if (event.getModel() == getModel("bs_rc_pass")) {
			// On insert, org_code and rc_code come from the header row and lpn from the pass row;
			// the helper can fall back to old values when new ones are absent.
			if ("insert".equals(event.getUpdateType())) {
				DataRow parentRow = event.getParentRow();
				DataRow currentRow = event.getCurrentRow();
				DataRowImpl params = new DataRowImpl();
				BsUtils.setColumnCodeAndValueFromRowOrOld(params, parentRow,
						new String[] { "org_code", "rc_code" });
				BsUtils.setColumnCodeAndValueFromRowOrOld(params, currentRow, new String[] { "lpn" });
				// RC序列号管理保存
				setRcPassSave(params);
			}
		}
		// RcLpn
		if (event.getModel() == getModel("bs_rc_pass")) {
			if ("update".equals(event.getUpdateType())) {
				DataRow parentRow = event.getParentRow();
				DataRow currentRow = event.getCurrentRow();
				DataRowImpl params = new DataRowImpl();
				// 若LPN更新不为空，原LPN Delete、新LPN insert
				if (currentRow.exists("old_lpn")) {
					// RC序列号管理删除
					BsUtils.setColumnCodeAndValueFromRowOrOld(params, parentRow,
							new String[] { "org_code", "rc_code" });
					// The old LPN is read from old_lpn, because lpn on the row already holds the
					// new value.
					params.setString("lpn", currentRow.getString("old_lpn"));
					setRcPassDelete(params);
				}
				// 新LPN不为空
				if (currentRow.exists("lpn")) {
					// RC序列号管理保存
					BsUtils.setColumnCodeAndValueFromRowOrOld(params, parentRow,
							new String[] { "org_code", "rc_code" });
					// `params` is reused from the delete step; org_code, rc_code and lpn are
					// written again here, and `setRcPassSave` rewrites the a-prefixed copies
					// before calling the service.
					BsUtils.setColumnCodeAndValueFromRowOrOld(params, currentRow, new String[] { "lpn" });
					setRcPassSave(params);
				}

			}
		}
		// RcLpn
		if (event.getModel() == getModel("bs_rc_pass")) {
			if ("delete".equals(event.getUpdateType())) {
				DataRow parentRow = event.getParentRow();
				DataRow currentRow = event.getCurrentRow();
				DataRowImpl params = new DataRowImpl();
				// RC序列号管理删除
				BsUtils.setColumnCodeAndValueFromRowOrOld(params, parentRow,
						new String[] { "org_code", "rc_code" });
				BsUtils.setColumnCodeAndValueFromRowOrOld(params, currentRow, new String[] { "lpn" });
				// A deleted pass row takes its lpn (or old lpn) out of the service through the
				// same aorg_code/arc_code/alpn keys as a save.
				setRcPassDelete(params);
			}
		}
		// Runs for every model, but only acts on rule rows.
		checkLpnOther(event);
	}

	/**
	 * Runs after each import step. On the "import" step of a virtual import it marks duplicate or
	 * conflicting rows in the spreadsheet result with an `_error_message_`, then rebuilds the
	 * result so those marks take effect.
	 */
	protected void afterImport(final DataRow importParams, final DataRow result) {

		if ("import".equals(importParams.getString("step"))) {
			//导入RC规则剔除导入结果中相同序号或重复序号
			if ("bs_rc_rule".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				// `dataTable` collects the accepted rule rows: it starts from rows the caller
				// already passed under "bs_rc_rule" (or empty), and each spreadsheet row that
				// passes is appended. Later spreadsheet rows are therefore checked against earlier
				// ones too.
				DataTable dataTable = new DataTable();
				DataTable excelDataTable = result.getObject("result_data", DataTable.class);
				if (importParams.exists("bs_rc_rule")) {
					dataTable = importParams.getObject("bs_rc_rule", DataTable.class);
				}
				// Only rows that have an `_error_message_` column and an empty value there are
				// screened; rows that already failed are left unchanged.
				for(int i=0;i<excelDataTable.getRows().size();i++) {
					int num =0;
					DataRowImpl row=excelDataTable.getRows().get(i);
					if(row.existsAndIsEmpty("_error_message_")) {
						// Rule item 5 cannot be mixed with other items, and other items may not
						// repeat. Example with nothing accepted yet and rows of items 1, 1, 5: the
						// first 1 is accepted; the second 1 meets an accepted 1 and gets
						// bs.msg.0733; the 5 meets an accepted 1 and gets bs.msg.0740.
						if (5 != row.getInt("rc_rule_item")) {
							// 本次EXCEL导入的数据
							for (DataRow dataRow : dataTable.getRows()) {
								// Any accepted item 5 blocks every other item, whatever its value.
								if (5 == dataRow.getInt("rc_rule_item")) {
									String errorMessage = messageHelper.getAsFormat("bs.msg.0740",columnMapHelper.getColumnValueName("rc_rule_item",dataRow.getInt("rc_rule_item")));
									row.setString("_error_message_", errorMessage);
									num++;
									break;
								} else if (row.getInt("rc_rule_item") == dataRow.getInt("rc_rule_item")) {
									String errorMessage = messageHelper.getAsFormat("bs.msg.0733",columnMapHelper.getColumnValueName("rc_rule_item",dataRow.getInt("rc_rule_item")));
									row.setString("_error_message_", errorMessage);
									num++;
									break;
								}
							}
							if(num > 0){
								continue;
							}
						} else {
							// 本次导入只允许导入一项LPN:5
							for (DataRow dataRow : dataTable.getRows()) {
								// An item-5 row fails on the first accepted row of a different
								// item, while further item-5 rows are accepted, so several LPN
								// rules can be imported together.
								if (row.getInt("rc_rule_item") != dataRow.getInt("rc_rule_item")) {
									String errorMessage = messageHelper.getAsFormat("bs.msg.0740",columnMapHelper.getColumnValueName("rc_rule_item",row.getInt("rc_rule_item")));
									row.setString("_error_message_", errorMessage);
									num++;
									break;
								}
							}
							if(num > 0){
								continue;
							}
						}
						// Reached only when no conflict was found, because both branches
						// `continue` when `num` was raised.
						dataTable.add(row);
					}
					
				}
			}
			//导入Rc范围剔除导入结果中相同序号或重复序号
			if ("bs_rc_range".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				// Same accumulation as for rules: rows already given under "bs_rc_range", then
				// each spreadsheet row that passes.
				DataTable dataTable = new DataTable();
				DataTable excelDataTable = result.getObject("result_data", DataTable.class);
				if (importParams.exists("bs_rc_range")) {
					dataTable = importParams.getObject("bs_rc_range", DataTable.class);
				}
				for(int i=0;i<excelDataTable.getRows().size();i++) {
					int num =0;
					DataRowImpl row=excelDataTable.getRows().get(i);
					// Range rows fail on a repeated item (bs.msg.0733) or on items 3 and 5
					// together in either order (bs.msg.0737). Example: accepted items 1 and 3,
					// then a row of item 5 gets 0737 and a second row of item 1 gets 0733.
					if(row.existsAndIsEmpty("_error_message_")) {
						// 本次EXCEL导入的数据
						for (DataRow dataRow : dataTable.getRows()) {
							if(row.existsAndIsEmpty("_error_message_")) {
								if (row.getInt("rc_range_item") == dataRow.getInt("rc_range_item")) {
									String errorMessage = messageHelper.getAsFormat("bs.msg.0733",columnMapHelper.getColumnValueName("rc_range_item",row.getInt("rc_range_item")));
									row.setString("_error_message_", errorMessage);
									num++;
									break;
								}else if (5 == row.getInt("rc_range_item") && 3 == dataRow.getInt("rc_range_item")) {
									String errorMessage = messageHelper.getAsFormat("bs.msg.0737");
									row.setString("_error_message_", errorMessage);
									num++;
									break;
								}else if (3 == row.getInt("rc_range_item") && 5 == dataRow.getInt("rc_range_item")) {
									String errorMessage = messageHelper.getAsFormat("bs.msg.0737");
									row.setString("_error_message_", errorMessage);
									num++;
									break;
								}
							}
						}
						// `num` stays 0 only when no accepted row conflicted, so only clean rows
						// join the accepted set.
						if(num <= 0){
							dataTable.add(row);
						}
					}
				}
			}
			//Rc序列号管理_导入
			if ("bs_rc_pass".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				//无校验
			}
			// Runs for every model code on the import step, including bs_rc_pass, which gets no
			// extra screening.
			importHelper.rebuildResult(importParams, result);
		}

	}

	/**
	 * Checks one row of a virtual import against reference data before it is applied, using the
	 * same lookups as `beforeUpdateRow` insert but with org data from the event's parent row. Any
	 * failed check raises `BusinessException`; on success the event is marked applied.
	 */
	@Override
	protected void beforeVirtualImportRow(final ImportRowEventObject event) {

		// The inherited import checks run first, so the lookups below only see rows that passed
		// them.
		checkVirtualImportRow(event);// 导入原有功能

		DataRow currentRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();

		// 关联字段校验
		DataRow params = DataRowImpl.create();
		// RC规则
		if (event.getModel() == getModel("bs_rc_rule")) {
			// Item 1 values must exist in bs_sup and item 2 values in bs_mf; items 3 and 4 get no
			// lookup here, and item 5 goes to `checkLpn` with the parent's org, rc_type and
			// material.
			if (5 != currentRow.getInt("rc_rule_item")) {
				if (1 == currentRow.getInt("rc_rule_item")) {
					params.clear();
					params.setLong("check_type", 9L);
					params.setString("model_code", "bs_sup");
					params.setString("sup_code", currentRow.getString("rc_rule_value"));
					checkHelper.checkData(params);
				} else if (2 == currentRow.getInt("rc_rule_item")) {
					params.clear();
					params.setLong("check_type", 9L);
					params.setString("model_code", "bs_mf");
					params.setString("mf_code", currentRow.getString("rc_rule_value"));
					checkHelper.checkData(params);
				}
			} else {
				params.clear();
				params.setString("rc_rule_value", currentRow.getString("rc_rule_value"));
				params.setString("org_code", parentRow.getString("org_code"));
				params.setInt("rc_type", parentRow.getInt("rc_type"));
				params.setString("mtrl_code", parentRow.getString("mtrl_code"));
				if (5 == currentRow.getInt("rc_rule_item")) {
					checkLpn(params);
				}
			}
		}
		// Rc范围
		if (event.getModel() == getModel("bs_rc_range")) {
			// An item-5 range (a wms_mn code) is refused unless WMS is enabled; the message names
			// the current user.
			if (!grantHelper.enableWms() && 5 == currentRow.getInt("rc_range_item")) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0738",requestHelper.getUser().getUserCode()));
			}
			// Each range item looks its value up in its own table: 1 in bs_cust, 2 in vi_bs_prod,
			// 3 in bs_mo, 4 in bs_wp and 5 in wms_mn. Items 2 to 5 are scoped to the parent's
			// org_code, and values outside 1 to 5 are not looked up.
			if (1 == currentRow.getInt("rc_range_item")) {
				DataRow paramsRow = DataRowImpl.create();
				paramsRow.setString("cust_code", currentRow.getString("rc_range_value"));
				paramsRow.setString("model_code", "bs_cust");
				paramsRow.setLong("check_type", 9L);
				checkHelper.checkData(paramsRow);
			} else if (2 == currentRow.getInt("rc_range_item")) {
				DataRow paramsRow = DataRowImpl.create();
				paramsRow.setString("prod_code", currentRow.getString("rc_range_value"));
				paramsRow.setString("model_code", "vi_bs_prod");
				paramsRow.setString("org_code", parentRow.getString("org_code"));
				paramsRow.setLong("check_type", 9L);
				checkHelper.checkData(paramsRow);
			} else if (3 == currentRow.getInt("rc_range_item")) {
				DataRow paramsRow = DataRowImpl.create();
				paramsRow.setString("mo_code", currentRow.getString("rc_range_value"));
				paramsRow.setString("model_code", "bs_mo");
				paramsRow.setString("org_code", parentRow.getString("org_code"));
				paramsRow.setString("is_cancel", "y");
				// Manufacturing orders are checked with is_cancel "y" and their own check type,
				// unlike the other items.
				paramsRow.setLong("check_type", 2057L);
				checkHelper.checkData(paramsRow);
			} else if (4 == currentRow.getInt("rc_range_item")) {
				DataRow paramsRow = DataRowImpl.create();
				paramsRow.setString("wp_code", currentRow.getString("rc_range_value"));
				paramsRow.setString("model_code", "bs_wp");
				paramsRow.setString("org_code", parentRow.getString("org_code"));
				paramsRow.setLong("check_type", 9L);
				checkHelper.checkData(paramsRow);
			} else if (5 == currentRow.getInt("rc_range_item")) {
				DataRow paramsRow = DataRowImpl.create();
				paramsRow.setString("pmn_code", currentRow.getString("rc_range_value"));
				paramsRow.setString("org_code", parentRow.getString("org_code"));
				paramsRow.setString("model_code", "wms_mn");
				// The wms_mn record must have a pmn_audit_stat in the list holding `CHECKED`.
				paramsRow.setObject("_stat_values_in_pmn_audit_stat", Collections.singletonList(CHECKED));
				paramsRow.setLong("check_type", 41L);
				checkHelper.checkData(paramsRow);
			}
		}
		// RcLpn
		if (event.getModel() == getModel("bs_rc_pass")) {
			// An imported pass row must carry an lpn, and that LPN must already be listed in
			// bs_rc_lpn under the org_code and rc_code found on the pass row itself.
			checkHelper.checkParams(currentRow, "lpn", 1L);
			//判断是否在Rc序列号管理中的LPN范围中（即bs_rc_lpn存在该LPN、rc_code、org_code）
			String bs_rc_lpn = "select 1 from bs_rc_lpn where org_code =:org_code and rc_code =:rc_code and lpn=:lpn";
			params.clear();
			params.setObject("org_code", currentRow.getObject("org_code"));
			params.setObject("rc_code", currentRow.getObject("rc_code"));
			params.setObject("lpn", currentRow.getObject("lpn"));
			if(!masterDaoHelper.hasData(bs_rc_lpn, params)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0745", currentRow.getObject("lpn")));
			}
			// Only headers of rc_type 1 may take a wp_code on a pass row, and a given wp_code must
			// exist in bs_wp for the header's org. For any other rc_type a non-empty wp_code fails
			// with bs.msg.0734.
			if (1 == parentRow.getInt("rc_type")) {
				if (currentRow.existsAndNotNull("wp_code")) {
					params.clear();
					params.setLong("check_type", 9L);
					params.setString("model_code", "bs_wp");
					params.setString("org_code", parentRow.getString("org_code"));
					params.setString("wp_code", currentRow.getString("wp_code"));
					checkHelper.checkData(params);
				}
			} else if(currentRow.existsAndNotEmpty("wp_code")) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0734", columnMapHelper.getColumnValueName("rc_type", currentRow.getString("rc_type"))));
			}
		}
		
		
		// Set only after every check above passed; an exception leaves the event unapplied.
		event.setApplied(true);

	}

	/**
	 * Validates every header and child write before it happens. Order matters: the parent hook
	 * runs first, then per-model checks, then the 3/5 range exclusion in `checkRcRangeItem`, then
	 * `checkLpnOther`. Because `checkLpnOther` runs here and again after the write, rule rows are
	 * trimmed both before and after the save.
	 */
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		super.beforeUpdateRow(event);
		
		// RC单
		if (event.getModel() == this) {
			DataRow currentRow = event.getCurrentRow();

			// A new header gets its rc_code from the numbering service keyed by org_code and
			// "BS_RC_CODE", overwriting any code sent in.
			if ("insert".equals(event.getUpdateType())) {
				// 取得单号
				DataRow params = new DataRowImpl();
				params.setString("org_code", event.getCurrentRow().getString("org_code"));
				params.setString("dn_rule_code", "BS_RC_CODE");
				event.getCurrentRow().setString("rc_code", bsService.createCode(params));
			} else if ("update".equals(event.getUpdateType())) {
				// A header is loaded by rc_code and org_code (new or old) and may not be updated
				// while its rc_stat equals `CHECKED`; deletes require rc_stat 0 instead.
				DataRow paramsRow = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRowOrOld(paramsRow, currentRow, new String[] { "rc_code", "org_code" });
				paramsRow.setString("model_code", "bs_rc");
				paramsRow.setLong("check_type", 1L);
				DataRow Row = checkHelper.checkData(paramsRow);
				checkHelper.checkStatNot(Row, "rc_code", "rc_stat",CHECKED);
			} else if ("delete".equals(event.getUpdateType())) {
				DataRow paramsRow = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRowOrOld(paramsRow, currentRow, new String[] { "rc_code", "org_code" });
				paramsRow.setString("model_code", "bs_rc");
				paramsRow.setLong("check_type", 1L);
				DataRow Row = checkHelper.checkData(paramsRow);
				checkHelper.checkStat(Row, "rc_code", "rc_stat",0);
			} 
		}
		// RC规则
		if (event.getModel() == getModel("bs_rc_rule")) {
			DataRow currentRow = event.getCurrentRow();
			DataRow parentRow = event.getParentRow();

			// 关联字段校验
			DataRow params = DataRowImpl.create();
			// Duplicate check for non-LPN rule items: any existing rule of the same header with
			// the same item, other than item 5, blocks the write.
			String bs_rc_rule = "select 1 from bs_rc_rule where org_code=:org_code and rc_code=:rc_code and rc_rule_item != 5 and rc_rule_item=:rc_rule_item";//rc_rule_item limit
			

			if ("insert".equals(event.getUpdateType())) {
				// rc_lpn唯一性，RC_xxx不唯一
				params.setString("rc_rule_value", currentRow.getString("rc_rule_value"));
				params.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
				params.setInt("rc_type", DataRowUtils.getIntOrOld(parentRow, "rc_type"));
				params.setString("mtrl_code", DataRowUtils.getStringOrOld(parentRow, "mtrl_code"));

				// 若导入1，2字段，判断是否维护在供应商，制造商基本信息中
				if (1 == currentRow.getInt("rc_rule_item")) {
					DataRow paramsRow = DataRowImpl.create();
					paramsRow.setString("sup_code", currentRow.getString("rc_rule_value"));
					paramsRow.setString("model_code", "bs_sup");
					paramsRow.setLong("check_type", 9L);
					checkHelper.checkData(paramsRow);
				}
				if (2 == currentRow.getInt("rc_rule_item")) {
					DataRow paramsRow = DataRowImpl.create();
					paramsRow.setString("mf_code", currentRow.getString("rc_rule_value"));
					paramsRow.setString("model_code", "bs_mf");
					paramsRow.setLong("check_type", 9L);
					checkHelper.checkData(paramsRow);
				}
				// 校验LPN
				if (5 == currentRow.getInt("rc_rule_item")) {
					checkLpn(params);
				}
				// The duplicate query is bound to the row being inserted, which must therefore
				// carry org_code, rc_code and rc_rule_item. For item 5 the `!= 5` filter always
				// returns nothing, so LPN rules never count as duplicates.
				if(masterDaoHelper.hasData(bs_rc_rule, currentRow)) {
					throw new BusinessException(
							messageHelper.getAsFormat("common.record.multi.column.exists", messageHelper.getAsFormat("rc_rule_item."+currentRow.getInt("rc_rule_item"))));
				}
			} else if ("update".equals(event.getUpdateType())) {
				DataRow paramsRow = DataRowImpl.create();
				// 判断RC单状态
				BsUtils.setColumnCodeAndValueFromRowOrOld(paramsRow, parentRow, new String[] { "rc_code", "org_code" });
				paramsRow.setString("model_code", "bs_rc");
				paramsRow.setLong("check_type", 1L);
				DataRow rcRow = checkHelper.checkData(paramsRow);
				// A rule may not be edited while its header has rc_stat 1.
				checkHelper.checkStatNot(rcRow, "rc_code", "rc_stat",1);
				
				
				// rc_lpn唯一性，RC_xxx不唯一
				params.setString("rc_rule_value", currentRow.getString("old_rc_rule_value"));
				params.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
				params.setString("rc_code", DataRowUtils.getStringOrOld(parentRow, "rc_code"));
				params.setString("mtrl_code", DataRowUtils.getStringOrOld(parentRow, "mtrl_code"));
				// These values are taken new-or-old, so the checks below see the rule as it will
				// be after the update.
				params.setString("rc_rule_value", DataRowUtils.getStringOrOld(currentRow, "rc_rule_value"));
				params.setInt("rc_rule_item", DataRowUtils.getIntOrOld(currentRow, "rc_rule_item"));
				params.setInt("rc_type", DataRowUtils.getIntOrOld(parentRow, "rc_type"));
				// 若更新1，2字段，判断是否维护在供应商，制造商基本信息中
				if (currentRow.exists("rc_rule_item") && 1 == currentRow.getInt("rc_rule_item")) {
					paramsRow.clear();
					paramsRow.setString("sup_code", currentRow.getString("rc_rule_value"));
					paramsRow.setString("model_code", "bs_sup");
					paramsRow.setLong("check_type", 9L);
					checkHelper.checkData(paramsRow);
				}
				if (currentRow.exists("rc_rule_item") && 2 == currentRow.getInt("rc_rule_item")) {
					paramsRow.clear();
					paramsRow.setString("mf_code", currentRow.getString("rc_rule_value"));
					paramsRow.setString("model_code", "bs_mf");
					paramsRow.setLong("check_type", 9L);
					checkHelper.checkData(paramsRow);
				}
				// 校验LPN
				if (currentRow.exists("rc_rule_item") && 5 == currentRow.getInt("rc_rule_item")) {
					checkLpn(params);
				}
				// On update the duplicate query also excludes the row's own global_id, so keeping
				// the item unchanged does not count as a clash with itself.
				bs_rc_rule = "select 1 from bs_rc_rule where org_code=:org_code and rc_code=:rc_code and rc_rule_item != 5 and rc_rule_item=:rc_rule_item and global_id!=:global_id";//rc_rule_item limit
				params.setString("global_id", DataRowUtils.getStringOrOld(currentRow, "global_id"));
				if(masterDaoHelper.hasData(bs_rc_rule, params)) {
					throw new BusinessException(
							messageHelper.getAsFormat("bs.msg.0853", columnMapHelper.getColumnValueName("rc_rule_item", params.getInt("rc_rule_item"))));
				}
			} 
		}
		// Rc范围
		if (event.getModel() == getModel("bs_rc_range")) {
			DataRow currentRow = event.getCurrentRow();
			DataRow parentRow = event.getParentRow();

			if ("insert".equals(event.getUpdateType())) {
				// Range inserts use the same per-item lookups as the import hook, but take
				// org_code new-or-old from the parent row.
				if (!grantHelper.enableWms() && 5 == currentRow.getInt("rc_range_item")) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0738",requestHelper.getUser().getUserCode()));
				}
				if (1 == currentRow.getInt("rc_range_item")) {
					DataRow paramsRow = DataRowImpl.create();
					paramsRow.setString("cust_code", currentRow.getString("rc_range_value"));
					paramsRow.setString("model_code", "bs_cust");
					paramsRow.setLong("check_type", 9L);
					checkHelper.checkData(paramsRow);
				} else if (2 == currentRow.getInt("rc_range_item")) {
					DataRow paramsRow = DataRowImpl.create();
					paramsRow.setString("prod_code", currentRow.getString("rc_range_value"));
					paramsRow.setString("model_code", "vi_bs_prod");
					paramsRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
					paramsRow.setLong("check_type", 9L);
					checkHelper.checkData(paramsRow);
				} else if (3 == currentRow.getInt("rc_range_item")) {
					DataRow paramsRow = DataRowImpl.create();
					paramsRow.setString("mo_code", currentRow.getString("rc_range_value"));
					paramsRow.setString("model_code", "bs_mo");
					paramsRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
					paramsRow.setString("is_cancel", "y");
					paramsRow.setLong("check_type", 2057L);
					checkHelper.checkData(paramsRow);
				} else if (4 == currentRow.getInt("rc_range_item")) {
					DataRow paramsRow = DataRowImpl.create();
					paramsRow.setString("wp_code", currentRow.getString("rc_range_value"));
					paramsRow.setString("model_code", "bs_wp");
					paramsRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
					paramsRow.setLong("check_type", 9L);
					checkHelper.checkData(paramsRow);
				} else if (5 == currentRow.getInt("rc_range_item")) {
					DataRow paramsRow = DataRowImpl.create();
					paramsRow.setString("pmn_code", currentRow.getString("rc_range_value"));
					paramsRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
					paramsRow.setString("model_code", "wms_mn");
					paramsRow.setObject("_stat_values_in_pmn_audit_stat", Arrays.asList(CHECKED));
					paramsRow.setLong("check_type", 41L);
					checkHelper.checkData(paramsRow);
				}
			} else if ("update".equals(event.getUpdateType())) {
				
				
				// A range row may not be changed while its header has rc_stat 1; `checkParams` is
				// loaded by the header lookup and then reused.
				DataRow checkParams = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, parentRow, new String[] { "rc_code", "org_code" });
				checkParams.setString("model_code", "bs_rc");
				checkParams.setLong("check_type", 1L);
				DataRow rcRow = checkHelper.checkData(checkParams);
				checkHelper.checkStatNot(rcRow, "rc_code", "rc_stat",1);

				// The merged item and value are copied into the same `checkParams`, so the item
				// checks use the values as they will be after the update. Example: changing only
				// the value of an item-4 row still checks the new value against bs_wp.
				BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow , new String[] { "rc_range_item",
						"rc_range_value" });
				if (!grantHelper.enableWms() && 5 == checkParams.getInt("rc_range_item")) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0738",requestHelper.getUser().getUserCode()));
				}
				if (1 == checkParams.getInt("rc_range_item")) {
					DataRow paramsRow = DataRowImpl.create();
					paramsRow.setString("cust_code", checkParams.getString("rc_range_value"));
					paramsRow.setString("model_code", "bs_cust");
					paramsRow.setLong("check_type", 9L);
					checkHelper.checkData(paramsRow);
				} else if (2 == checkParams.getInt("rc_range_item")) {
					DataRow paramsRow = DataRowImpl.create();
					paramsRow.setString("prod_code", checkParams.getString("rc_range_value"));
					paramsRow.setString("model_code", "vi_bs_prod");
					paramsRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
					paramsRow.setLong("check_type", 9L);
					checkHelper.checkData(paramsRow);
				} else if (3 == checkParams.getInt("rc_range_item")) {
					DataRow paramsRow = DataRowImpl.create();
					paramsRow.setString("mo_code", checkParams.getString("rc_range_value"));
					paramsRow.setString("model_code", "bs_mo");
					paramsRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
					paramsRow.setString("is_cancel", "y");
					paramsRow.setLong("check_type", 2057L);
					checkHelper.checkData(paramsRow);
				} else if (4 == checkParams.getInt("rc_range_item")) {
					DataRow paramsRow = DataRowImpl.create();
					paramsRow.setString("wp_code", checkParams.getString("rc_range_value"));
					paramsRow.setString("model_code", "bs_wp");
					paramsRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
					paramsRow.setLong("check_type", 9L);
					checkHelper.checkData(paramsRow);
				} else if (5 == checkParams.getInt("rc_range_item")) {
					DataRow paramsRow = DataRowImpl.create();
					paramsRow.setString("pmn_code", checkParams.getString("rc_range_value"));
					paramsRow.setString("model_code", "wms_mn");
					paramsRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
					paramsRow.setObject("_stat_values_in_pmn_audit_stat", Arrays.asList(CHECKED));
					paramsRow.setLong("check_type", 41L);
					checkHelper.checkData(paramsRow);
				}
				
				
			}
		}
		// RC_PASS、RC_Lpn
		if (event.getModel() == getModel("bs_rc_pass")) {
			DataRow currentRow = event.getCurrentRow();
			DataRow parentRow = event.getParentRow();
			// rc_type and org_code are taken from the parent row (new or old) for the wp_code
			// rules below.
			DataRowImpl newParentRow = new DataRowImpl();
			BsUtils.setColumnCodeAndValueFromRowOrOld(newParentRow, parentRow, new String[] {"rc_type", "org_code" });
			DataRow params = new DataRowImpl();

			if ("insert".equals(event.getUpdateType())) {
				// 校验rc_lpn中存在改条码
				checkHelper.checkParams(currentRow, "lpn", 1L);
				String bs_rc_lpn = "select mn_inc from bs_rc_lpn where org_code =:org_code and rc_code =:rc_code and lpn=:lpn";
				params.clear();
				params.setObject("org_code", currentRow.getObject("org_code"));
				params.setObject("rc_code", currentRow.getObject("rc_code"));
				params.setObject("lpn", currentRow.getObject("lpn"));
				// The LPN must be listed in bs_rc_lpn for the pass row's org and RC, and its
				// mn_inc is copied onto the new pass row so it is saved with it.
				DataRow rcLpn = masterDaoHelper.selectOne(bs_rc_lpn, params);
				if(rcLpn == null) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0745", currentRow.getObject("lpn")));
				}
				currentRow.setObject("mn_inc", rcLpn.getObject("mn_inc"));
				if (1 == newParentRow.getInt("rc_type")) {
					if (currentRow.existsAndNotNull("wp_code")) {
						params.clear();
						params.setLong("check_type", 9L);
						params.setString("model_code", "bs_wp");
						params.setString("org_code", newParentRow.getString("org_code"));
						params.setString("wp_code", currentRow.getString("wp_code"));
						checkHelper.checkData(params);
					}
				} else if(currentRow.existsAndNotEmpty("wp_code")) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0734", columnMapHelper.getColumnValueName("rc_type", currentRow.getString("rc_type"))));
				}
			} else if ("update".equals(event.getUpdateType())) {
				// 校验rc_lpn中存在改条码
				DataRowImpl checkParams = new DataRowImpl();
				// Update checks use the header's org, RC and type and the row's lpn and wp_code,
				// each new-or-old, so a partial update is checked as the full resulting row.
				BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, parentRow, new String[] { "org_code", "rc_code", "rc_type" });
				BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow, new String[] { "lpn", "wp_code" });

				String bs_rc_lpn = "select 1 from bs_rc_lpn where org_code =:org_code and rc_code =:rc_code and lpn=:lpn";
				params.clear();
				params.setObject("org_code", checkParams.getObject("org_code"));
				params.setObject("rc_code", checkParams.getObject("rc_code"));
				params.setObject("lpn", checkParams.getObject("lpn"));
				if(!masterDaoHelper.hasData(bs_rc_lpn, params)) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0745", checkParams.getObject("lpn")));
				}
				if (1 == checkParams.getInt("rc_type")) {
					if (checkParams.existsAndNotNull("wp_code")) {
						params.clear();
						params.setLong("check_type", 9L);
						params.setString("model_code", "bs_wp");
						params.setString("org_code", checkParams.getString("org_code"));
						params.setString("wp_code", checkParams.getString("wp_code"));
						checkHelper.checkData(params);
					}
				}else if(checkParams.existsAndNotEmpty("wp_code")){
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0734", columnMapHelper.getColumnValueName("rc_type", checkParams.getString("rc_type"))));
				}
			} 
		}
		
		// Runs for every model but acts only on range rows, after the per-item checks have passed.
		checkRcRangeItem(event);
		
		// lpn数据补充判断最后操作
		checkLpnOther(event);
	}

	//判断bs_rc_range新增和更新时与之互斥的rc_range_item是否存在， hold 和 release
	private void checkRcRangeItem(UpdateRowEventObject event) {
		// Rc范围
		if (event.getModel() == getModel("bs_rc_range")) {
			// Items 3 and 5 exclude each other within a header: inserting a 3 fails if a 5 exists,
			// and the reverse. On update the pairing is taken from the new item (or the old one
			// when it is not sent) and the old org and RC codes; the row's own old item is not a
			// conflict.
			DataRow currentRow = event.getCurrentRow();
			DataRow params = DataRowImpl.create();
			String bs_rc_range = "select 1 from bs_rc_range where org_code=:org_code and rc_code=:rc_code and rc_range_item=:rc_range_item";
			if ("insert".equals(event.getUpdateType())) {
				// 判断hold 和release
				if(3 == currentRow.getInt("rc_range_item") || 5 == currentRow.getInt("rc_range_item")) {
					params.setString("org_code", currentRow.getString("org_code"));
					params.setString("rc_code", currentRow.getString("rc_code"));
					if(3 == currentRow.getInt("rc_range_item")) {
						params.setInt("rc_range_item", 5);
					}else if(5 == currentRow.getInt("rc_range_item")) {
						params.setInt("rc_range_item", 3);
					}
					if(masterDaoHelper.hasData(bs_rc_range, params)) {
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.0737"));
					}
				}
			}else if ("update".equals(event.getUpdateType())) {
				// 判断hold 和release
				int rcRangeItem = DataRowUtils.getIntOrOld(currentRow, "rc_range_item");
				if(3 == rcRangeItem || 5 == rcRangeItem) {
					params.setString("org_code", currentRow.getString("old_org_code"));//org_code 新老构建相同
					params.setString("rc_code", currentRow.getString("old_rc_code"));//rc_code 新老构建相同
					if(3 == rcRangeItem) {
						params.setInt("rc_range_item", 5);
					}else if(5 == rcRangeItem) {
						params.setInt("rc_range_item", 3);
					}
					// Example: switching a row from item 5 to item 3 gives counterpart 5, which
					// equals the row's old item, so no query runs.
					if(params.getInt("rc_range_item") != currentRow.getInt("old_rc_range_item") && masterDaoHelper.hasData(bs_rc_range, params)) {
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.0737"));
					}
				}
			}
		}
		
	}

	/**
	 * When the header already holds an item-5 (LPN) rule, deletes all of its rules with other
	 * items, so such a header keeps only LPN rules. It acts on rule inserts and updates only,
	 * never on deletes.
	 */
	private void checkLpnOther(UpdateRowEventObject event) {
		// RC规则
		if (event.getModel() == getModel("bs_rc_rule")) {
			String bs_rc_rule = "delete from bs_rc_rule where org_code=:org_code and rc_code=:rc_code and rc_rule_item <> 5";
			String bs_rc_rule_lpn = "select 1 from bs_rc_rule where org_code=:org_code and rc_code=:rc_code and rc_rule_item = 5";

			DataRow currentRow = event.getCurrentRow();
			DataRow params = DataRowImpl.create();
			if ("insert".equals(event.getUpdateType())) {
				// On insert the row itself supplies org_code and rc_code to both statements.
				if (masterDaoHelper.hasData(bs_rc_rule_lpn, currentRow)) {
					masterDaoHelper.update(bs_rc_rule, currentRow);
				}
			} else if ("update".equals(event.getUpdateType())) {
				// On update the old org and RC codes address the header, since the new ones may be
				// absent from the row.
				params.setString("org_code", currentRow.getString("old_org_code"));
				params.setString("rc_code", currentRow.getString("old_rc_code"));
				if (masterDaoHelper.hasData(bs_rc_rule_lpn, params)) {
					masterDaoHelper.update(bs_rc_rule, params);
				}
			}
		}
	}

	/**
	 * POST endpoint that returns the bs_rc_lpn row for the posted org_code, rc_code and lpn.
	 */
	@ResponseBody
	@RequestMapping(value = "/checkPassLpn", method = RequestMethod.POST)
	public DataRow checkPassLpn(@RequestBody final Params params) {

		return checkUniqueWpCodeLpn(params);
	}

	/**
	 * Fetches one bs_rc_lpn row; throws bs.msg.0745 naming the LPN when none matches. The posted
	 * row must carry all three parameters.
	 */
	private DataRow checkUniqueWpCodeLpn(DataRow dataRow) {
		String getBsRcLpn = "select global_id,org_code,rc_code,rc_lpn_id,lpn_id,lpn,mn_inc,wp_code,remark from bs_rc_lpn where org_code=:org_code and rc_code=:rc_code and lpn=:lpn";
		DataRow row = masterDaoHelper.selectOne(getBsRcLpn, dataRow);
		if(row == null) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0745",dataRow.getString("lpn")));
		}
		return row;
	}

	/**
	 * Copies org_code, rc_code and lpn into aorg_code, arc_code and alpn on the caller's own row,
	 * then passes it to the service delete.
	 */
	private void setRcPassDelete(DataRow params){
		DataRowImpl.create();
		params.setString("aorg_code", params.getString("org_code"));
		params.setString("arc_code", params.getString("rc_code"));
		params.setString("alpn", params.getString("lpn"));
		bsRcService.setRcPassDelete(params);
	}
	
	/**
	 * Same key copying as the delete helper, but sent to the service save.
	 */
	private void setRcPassSave(DataRow params){
		DataRowImpl.create();
		params.setString("aorg_code", params.getString("org_code"));
		params.setString("arc_code", params.getString("rc_code"));
		params.setString("alpn", params.getString("lpn"));
		bsRcService.setRcPassSave(params);
	}


	/**
	 * POST endpoint that dispatches on the "url" field: "checkOpen", "rcOpen" or "rcClose". Any
	 * other value throws bs.msg.2224.
	 */
	@ResponseBody
	@RequestMapping(value = "/rcUrl", method = RequestMethod.POST)
	public DataRow rcUrl(@RequestBody final Params params) {
		if (params.getString("url").equals("checkOpen")) {
			return checkOpen(params);
		} else if (params.getString("url").equals("rcOpen")) {
			return rcOpen(params);
		} else if (params.getString("url").equals("rcClose")) {
			return rcClose(params);
		} else {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2224"));
		}
	}

	/**
	 * Checks whether an RC header may be switched on and reports the result as flags. The header
	 * must exist and not have rc_stat 1. For rc_type 0, every LPN rule must be in stock with
	 * lpn_type 1. It also searches the org's other headers with rc_stat 1 for one with the same
	 * material and identical rules and ranges; if found, its code is returned in rc_code with
	 * is_rc_code "y".
	 */
	public DataRow checkOpen(DataRow params) {
		DataRow result = DataRowImpl.create();
		//判断此RC单是否已生效（rc_stat<>1）
		checkHelper.checkParams(params, new String[] { "org_code", "rc_code" }, 1L);
		DataRowImpl checkParams = new DataRowImpl();
		checkParams.setString("model_code", "bs_rc");
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("rc_code", params.getString("rc_code"));
		checkParams.setLong("check_type", 1L);
		// The header row loaded here supplies rc_type below; is_rc_code starts as "n" and changes
		// only when a matching header is found.
		DataRow bs_rc_rows = checkHelper.checkData(checkParams);
		checkHelper.checkStatNot(bs_rc_rows, "rc_code", "rc_stat", 1);
		result.setString("is_rc_code", "n");
		//该RC单是否存在RC范围
		String  bs_rc_range = "select global_id,org_code,rc_code,rc_range_item,rc_range_value,remark from bs_rc_range where org_code=:org_code and rc_code=:rc_code order by rc_range_item";//rc_range_item limit
		// `hasData` runs the range query only to set the "bs_rc_range" flag; the same query is
		// selected again below for comparison.
		if(masterDaoHelper.hasData(bs_rc_range, params)) {
			result.setString("bs_rc_range", "y");
		}else {
			result.setString("bs_rc_range", "n");
		}
		
		String  bs_rc_rule = "select global_id,org_code,rc_code,rc_rule_item,rc_rule_value,remark from bs_rc_rule where org_code=:org_code and rc_code=:rc_code order by rc_rule_item";//rc_rule_item limit
		String  bs_rc = "select global_id,org_code,rc_code,rc_name,mtrl_code,rc_type,rc_stat,disable_user,disable_date,enable_user,enable_date,remark from bs_rc where rc_stat=1 and not (org_code =:org_code and rc_code =:rc_code) and org_code =:org_code";
		
		// The other headers with rc_stat 1 in the same org (this one excluded), plus this header's
		// ranges and rules, each sorted by item.
		DataTable tempBsRc = masterDaoHelper.select(bs_rc, params);
		DataTable tempBsRcRange = masterDaoHelper.select(bs_rc_range, params);
		DataTable tempBsRcRule = masterDaoHelper.select(bs_rc_rule, params);
		// For rc_type 0 the query returns LPN rules that either have no bs_lpn_stock row or have
		// an lpn_type other than 1; `selectOne` takes one such row.
		if(0 == bs_rc_rows.getInt("rc_type")) {
			String getDsLpn = 
					"select a.rc_rule_value lpn,b.lpn_id,b.lpn_type \n" +
					"from bs_rc_rule a \n" + 
					"left join bs_lpn_stock b on a.org_code=b.org_code and a.rc_rule_value=b.lpn \n" + 
					"where a.org_code=:org_code and a.rc_code=:rc_code and a.rc_rule_item=5 \n" + 
					"and (b.lpn_id is null or b.lpn_type<>1) \n" 
							;
			DataRow truLpn = masterDaoHelper.selectOne(getDsLpn, params);
			if(truLpn != null) {
				// A missing stock row throws bs.msg.0735 with the LPN and org; a stock row is
				// passed to `checkStat`, which expects lpn_type 1, although the query only returns
				// rows whose lpn_type is not 1.
				if(truLpn.existsAndIsEmpty("lpn_id")) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0735", truLpn.getString("lpn"), params.getString("org_code")));
				} else if(truLpn.existsAndNotEmpty("lpn_id")) {//判断LPN状态为1
					checkHelper.checkStat(truLpn, "lpn", "lpn_type", 1);
				}
			}
		}
		
		//按RC范围是否为空设置bs_rc_rule_is_null
		if(tempBsRcRange.size() == 0) {
			result.setString("bs_rc_rule_is_null", "y");
		}else {
			result.setString("bs_rc_rule_is_null", "n");
		}
		//按RC规则是否为空设置bs_rc_range_is_null
		if(tempBsRcRule.size() == 0) {
			result.setString("bs_rc_range_is_null", "y");
		}else {
			result.setString("bs_rc_range_is_null", "n");
		}
		//查询其它已生效RC单，比较物料、RC规则与RC范围是否完全相同
		bs_rc_rule = "select global_id,org_code,rc_code,rc_rule_item,rc_rule_value,remark from bs_rc_rule order by rc_rule_item";//rc_rule_item limit
		bs_rc_range = "select global_id,org_code,rc_code,rc_range_item,rc_range_value,remark from bs_rc_range order by rc_range_item";
		// These queries take no parameters, so they load ranges and rules of every header in every
		// org, sorted by item.
		DataTable tempBsRcRange2 = masterDaoHelper.select(bs_rc_range);
		DataTable tempBsRcRule2 = masterDaoHelper.select(bs_rc_rule);
		
		// Rows are grouped by the org_code plus rc_code key; each group keeps the query's order by
		// item, which is what the index-by-index comparison below relies on.
		Map<String,List<DataRowImpl>> tempBsRcRangeMap = tempBsRcRange2.stream().collect(Collectors.groupingBy(e -> BsUtils.getKey(e, new String[]{"org_code","rc_code"})));
		Map<String,List<DataRowImpl>> tempBsRcRuleMap = tempBsRcRule2.stream().collect(Collectors.groupingBy(e -> BsUtils.getKey(e, new String[]{"org_code","rc_code"})));
		if(tempBsRc.isNotEmpty()) {
			for (DataRow row : tempBsRc.getRows()) {
				boolean judge = false;
				// A header with no ranges or rules gets an empty list instead of null, so its size
				// comparison still works.
				List<DataRowImpl> tempBsRcRangeRow = tempBsRcRangeMap.get(BsUtils.getKey(row, new String[]{"org_code","rc_code"}))==null?new ArrayList<DataRowImpl>(0):tempBsRcRangeMap.get(BsUtils.getKey(row, new String[]{"org_code","rc_code"}));
				List<DataRowImpl> tempBsRcRuleRow = tempBsRcRuleMap.get(BsUtils.getKey(row, new String[]{"org_code","rc_code"}))==null?new ArrayList<DataRowImpl>(0):tempBsRcRuleMap.get(BsUtils.getKey(row, new String[]{"org_code","rc_code"}));
				// Only headers whose material equals the mtrl_code posted in the request are
				// compared; others are skipped.
				if(row.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
					// Lists of different length cannot match, so the header is skipped before
					// comparing positions.
					if(tempBsRcRuleRow.size() != tempBsRcRule.size() || tempBsRcRangeRow.size() != tempBsRcRange.size()) {
						continue;
					}
					// Rules are compared position by position on item and value, and any
					// difference sets `judge`. Example: this header has rules [(1,S1),(2,M1)] and
					// another has [(1,S1),(2,M2)]; position 2 differs, so that header is skipped.
					for(int i=0;i<tempBsRcRule.size();i++) {
						if(tempBsRcRule.get(i).getInt("rc_rule_item") != 		tempBsRcRuleRow.get(i).getInt("rc_rule_item")) {
							judge = true;
						}
						if(!tempBsRcRule.get(i).getString("rc_rule_value").equals(tempBsRcRuleRow.get(i).getString("rc_rule_value"))) {
							judge = true;
						}
					}
					if(judge) {
						continue;
					}
					// `judge` is still false here, so any true value comes from a range
					// difference.
					for(int i=0;i<tempBsRcRange.size();i++) {
						if(tempBsRcRange.get(i).getInt("rc_range_item") != 		tempBsRcRangeRow.get(i).getInt("rc_range_item")) {
							judge = true;
						}
						if(!tempBsRcRange.get(i).getString("rc_range_value").equals(tempBsRcRangeRow.get(i).getString("rc_range_value"))) {
							judge = true;
						}
					}
					if(judge) {
						continue;
					}	
					// The first header that matches on material, rules and ranges is reported, and
					// the search stops.
					result.setString("rc_code", row.getString("rc_code"));
					result.setString("is_rc_code", "y");
					break;
				}	
			}
		}
		return result;
	}

	/**
	 * Builds a one-row table with aorg_code and arc_code taken from the posted org_code and
	 * rc_code, and passes each row to the service `rcOpen`. It returns an empty row.
	 */
	public DataRow rcOpen(DataRow params) {
		DataRow result = DataRowImpl.create();
		DataTable bsLpnData = new DataTable();
		DataRowImpl bsLpnRow = new DataRowImpl();
		bsLpnRow.setString("aorg_code", params.getString("org_code"));
		bsLpnRow.setString("arc_code", params.getString("rc_code"));
		bsLpnData.add(bsLpnRow);
		
		for(int i=0;i<bsLpnData.size();i++) {
			DataRow datarow=bsLpnData.get(i);
			bsRcService.rcOpen(datarow);
		}
		
		return result;
	}
	
	/**
	 * Same as `rcOpen`, but calls the service `rcClose`.
	 */
	public DataRow rcClose(DataRow params) {
		DataRow result = DataRowImpl.create();
		DataTable bsLpnData = new DataTable();
		DataRowImpl bsLpnRow = new DataRowImpl();
		bsLpnRow.setString("aorg_code", params.getString("org_code"));
		bsLpnRow.setString("arc_code", params.getString("rc_code"));
		bsLpnData.add(bsLpnRow);
		
		for(int i=0;i<bsLpnData.size();i++) {
			DataRow datarow=bsLpnData.get(i);
			bsRcService.rcClose(datarow);
		}
		
		return result;
	}

	
	/**
	 * POST endpoint that validates an LPN rule value through `checkLpn`; the body must carry
	 * rc_rule_value, org_code, rc_type and, for rc_type 0, mtrl_code.
	 */
	@ResponseBody
	@RequestMapping(value = "/checkLpnType", method = RequestMethod.POST)
	public DataRow checkLpnType(@RequestBody final Params params) {

		return checkLpn(params);
	}
	
	
	/**
	 * Validates rc_rule_value as an LPN for one header and returns a copy of the inputs. Any
	 * failed check throws `BusinessException`.
	 */
	private DataRow checkLpn(DataRow params) {
		DataRow params2 = DataRowImpl.create();
		// The copy is taken before any lookup, so the caller gets back the values it sent.
		params2.addAll(params);
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("model_code", "bs_lpn_reg");
		checkParams.setString("lpn", params.getString("rc_rule_value"));
		checkParams.setLong("check_type", 0L);
		// The LPN is looked up in bs_lpn_reg with check type 0.
		DataRow bsLpnRegRow = checkHelper.checkData(checkParams);
  	  	// The lpn_type check applies only when a non-empty registration row is returned: an
  	  	// lpn_type of 2 is refused.
  	  	if (bsLpnRegRow != null  && !(bsLpnRegRow.isEmpty())) {
  	  		checkHelper.checkStatNot(bsLpnRegRow, "lpn", "lpn_type",2);
  	  	}
		//校验合法性（equals to bs_rc.mtrl_code）
		String getBsLpnStock = "select mtrl_code,lpn from bs_lpn_stock where org_code=:org_code and lpn=:rc_rule_value";
		String getMesMoLb = "select 1 from mes_mo_lb where org_code=:org_code and lb_code=:rc_rule_value";
		String getMesMoLbAcclb = "select 1 from mes_mo_lb_acclb where org_code=:org_code and acclb_code=:rc_rule_value";
		// rc_type 0 needs a bs_lpn_stock row for the LPN in the org, holding the header's
		// material. rc_type 1 accepts the LPN if it appears in any of bs_lpn_stock, mes_mo_lb (as
		// lb_code) or mes_mo_lb_acclb (as acclb_code). Other rc_type values get no further check.
		// Example: for rc_type 1, an LPN missing from stock but present in mes_mo_lb passes.
		if(0 == params.getInt("rc_type")) {
			DataRow lpnRow = masterDaoHelper.selectOne(getBsLpnStock, params);
			if(lpnRow == null) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0735", params.getString("rc_rule_value"), params.getString("org_code")));
			}
			// The error message is built from the stock row, naming its lpn and mtrl_code.
			if(!params.getString("mtrl_code").equals(lpnRow.getString("mtrl_code"))) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lpnRow, "lpn", "mtrl_code"));
			}
		}else if(1 == params.getInt("rc_type")) {
			//bs_lpn_stock、mes_mo_lb、mes_mo_lb_acclb均不存在该LPN时报错
			if(!masterDaoHelper.hasData(getBsLpnStock, params) && !masterDaoHelper.hasData(getMesMoLb, params) && !masterDaoHelper.hasData(getMesMoLbAcclb, params)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0736", params.getString("rc_rule_value"), params.getString("org_code")));
			}
		}
		
		// Returns the copy made on entry, not `params`.
		return params2;
	}

}
