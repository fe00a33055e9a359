/*
 * Maintains collection templates: a bs_clt_hd header with bs_clt_dt detail lines keyed by
 * clt_code, where each line names a collection column and optionally a selector. Before a row is
 * saved, deleting a preset header is refused, and detail rows get their localised column name
 * filled in. Imported detail rows are checked for the lpn, selector and required/continue
 * combinations. After a header is inserted or updated, the stored template is reloaded to confirm
 * that last_clt_ord names an existing detail ordinal and that no column code repeats within the
 * template.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description：采集模板
 * @Project：IMS2.0
 */
@DataModel("bs/bsCltHd")
public class BsCltHdModel extends MasterDataModel {

	public BsCltHdModel() {
		setModelCode("bs_clt_hd");
		setBaseSelectSql("select bs_clt_hd.*,\n"//
				+ "vi_created_name.created_name,\n"//
				+ "vi_updated_name.updated_name\n"//
				+ "from bs_clt_hd\n"//
				+ "left join vi_created_name on bs_clt_hd.created_by=vi_created_name.user_code\n"//
				+ "left join vi_updated_name on bs_clt_hd.updated_by=vi_updated_name.user_code\n");

		// Turns off the organisation authority check for this model.
		setCheckOrgAuthority("n");

		addVerificationRule(new UpdateNumberVerificationRule("last_clt_ord", 4096L));

		setDefaultValueProvider(values -> {
			// A last_clt_ord of zero means no ordinal needs to exist, because afterUpdateRow
			// checks only values above zero.
			values.setNumeric("last_clt_ord", BigDecimal.ZERO);
			values.setString("is_preset", "n");
			values.setString("is_valid", "y");
		});

		SubDataModel bsCltDtModel = new SubDataModel("bs_clt_dt");
		// The column name and selector name are joined by :current_locale_code, so the listing
		// shows them in the caller's language.
		bsCltDtModel.setBaseSelectSql("select bs_clt_dt.*,\n"//
				+ "vi_ims_model_column.column_name bs_clt_dt_column_name,\n"//
				+ "ims_message.msg_value selector_name,\n"//
				+ "vi_created_name.created_name,\n"//
				+ "vi_updated_name.updated_name\n"//
				+ "from bs_clt_dt\n" //
				+ "left join vi_ims_model_column on bs_clt_dt.clt_column_code=vi_ims_model_column.column_code"//
				+ " and vi_ims_model_column.locale_code=:current_locale_code\n"//
				+ "left join ims_selector on bs_clt_dt.selector_code=ims_selector.selector_code\n"//
				+ "left join ims_message on ims_selector.selector_name_key=ims_message.msg_key"//
				+ " and ims_message.locale_code=:current_locale_code\n"//
				+ "left join vi_created_name on bs_clt_dt.created_by=vi_created_name.user_code\n"//
				+ "left join vi_updated_name on bs_clt_dt.updated_by=vi_updated_name.user_code\n"//
				+ "where bs_clt_dt.clt_code=:clt_code\n");
		bsCltDtModel.setDefaultValueProvider(values -> {
			values.setString("is_required", "y");
			values.setString("is_continue", "n");
		});

		String[] updateWhereColumns = new String[] {"selector_code", "clt_column_code"};
		bsCltDtModel.setUpdateWhereColumns(updateWhereColumns);

		bsCltDtModel.addVerificationRule(new UpdateNumberVerificationRule("clt_ord", 512L));
		bsCltDtModel.addVerificationRule(//
				new UpdateRelationVerificationRule("selector_code", "ims_selector", CoreUtils.bitOr(9L), new String[] {"selector_name"}));

		bsCltDtModel.setAutoIncColumnCode("seq");
		bsCltDtModel.setAutoIncBaseNum(1);
		// Detail lines come back sorted by their collection order.
		bsCltDtModel.setOrderBy("clt_ord asc");

		add(bsCltDtModel);
	}

	/**
	 * 预设数据
	 */
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// The inherited checks run before the preset and column checks below.
		super.beforeUpdateRow(event);
		boolean isDelete = "delete".equals(event.getUpdateType());
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		DataRow currentRow = event.getCurrentRow();
		if (event.getModel() == this) {
			// Deletion looks up the stored header by old_clt_code and refuses with a
			// SystemException when it is a preset template (is_preset = "y").
			if (isDelete) {
				DataRow p = DataRowImpl.create();
				p.setString("clt_code", currentRow.getString("old_clt_code"));
				DataRow tempDb = checkHelper.checkData("bs_clt_hd", p, 1L);
				if ("y".equals(tempDb.getString("is_preset"))) {
					throw new SystemException(messageHelper.get("common.delete.preset.error"));
				}
			}

		}
		// Detail inserts and updates refresh the cached column name before saving.
		if (event.getModel() == this.getModel("bs_clt_dt") && (isInsert || isUpdate)) {
			checkCltColumnCode(currentRow);
		}
	}

	/**
	 * Resolves clt_column_code against vi_ims_model_column for the request locale and copies its
	 * column_name into bs_clt_dt_column_name. This happens only when the row carries selector_code
	 * or old_selector_code and the resolved selector code is not blank; rows without a selector
	 * are left unchanged.
	 */
	private void checkCltColumnCode(final DataRow currentRow) {
		if (currentRow.exists("selector_code") || currentRow.exists("old_selector_code")) {

			String selectorCode = DataRowUtils.getStringOrOld(currentRow, "selector_code");
			if (StringUtils.isNotBlank(selectorCode)) {
				DataRow cltColumnMap = new DataRowImpl();
				cltColumnMap.setString("column_code", DataRowUtils.getStringOrOld(currentRow, "clt_column_code"));
				cltColumnMap.setString("locale_code", requestHelper.getLocaleCode());
				DataRow viImsModelColumnRow = checkHelper.checkData("vi_ims_model_column", cltColumnMap, 9L);
				currentRow.setString("bs_clt_dt_column_name", viImsModelColumnRow.getString("column_name"));
			}
		}
	}

	/**
	 * 保存时check
	 */
	@Override
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		// Generic import checks run first; the rules below apply only to detail rows.
		checkVirtualImportRow(event);
		if (event.getModel() == this.getModel("bs_clt_dt")) {
			DataRow row = event.getCurrentRow();
			// This fills the column name and then enforces that the lpn column is collected with
			// clt_method 1; any other method raises bs.msg.0167.
			if (row.existsAndNotEmpty("clt_column_code")) {
				checkCltColumnCode(row);
				//采集列代码为lpn时，采集方式必须为1
				if (row.getString("clt_column_code").equals("lpn") && 1 != (row.getInt("clt_method"))) {
					String errorMessage = messageHelper.getAsFormat("bs.msg.0167", //
							new Object[] {messageHelper.getColumn("clt_column_code"), "lpn",
									messageHelper.getColumn("clt_method"), columnMapHelper.getColumnValueName("clt_method", 1)});
					throw new BusinessException(errorMessage);
				}
			}
			// 采集方式为2时，selector_code字段必须不能为空，否则必须为空
			if (row.existsAndNotEmpty("clt_method")) {
				// For example, clt_method 3 with selector_code "X" fails with the must-be-empty
				// message, and clt_method 2 with no selector fails with the not-empty message.
				if (2 == row.getInt("clt_method")) {
					if (row.notExistsOrIsEmpty("selector_code")) {
						String errorMessage = messageHelper.getAsFormat("common.condition.value.not.empty", //
								new Object[] {messageHelper.getColumn("clt_method"),
										columnMapHelper.getColumnValueName("clt_method", row.getInt("clt_method")),
										messageHelper.getColumn("selector_code")});
						throw new BusinessException(errorMessage);
					}
				} else if (row.existsAndNotEmpty("selector_code")) {
					String errorMessage = messageHelper.getAsFormat("common.condition.value.must.empty", //
							new Object[] {messageHelper.getColumn("clt_method"),
									columnMapHelper.getColumnValueName("clt_method", row.getInt("clt_method")),
									messageHelper.getColumn("selector_code")});
					throw new BusinessException(errorMessage);
				}
			}
			// 是否必填=n，是否顺序录入=y
			if (row.existsAndNotEmpty("is_required") && row.existsAndNotEmpty("is_continue")) {
				// A line that is not required cannot be marked for continuous entry; the error
				// names the offending column code.
				if ("n".equals(row.getString("is_required")) && "y".equals(row.getString("is_continue"))) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2170", new Object[] {row.getString("clt_column_code")}));
				}
			}
		}
		// Every imported row, header or detail, is marked applied once it passes these checks.
		event.setApplied(true);
	}

	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		DataRow row = event.getCurrentRow();
		boolean insert = "insert".equals(event.getUpdateType());
		boolean update = "update".equals(event.getUpdateType());
		boolean flag = event.getModel() == this && (insert || update);
		if (flag) {
			// 与明细同步：bs_clt_hd.last_clt_ord大于0时，必须在bs_clt_dt的明细行中存在。
			DataRow checkParams = DataRowImpl.create().setString("clt_code",
					DataRowUtils.getStringOrOld(row, "clt_code"));
			// The header is reloaded from the database, so the checks see stored values rather
			// than only the submitted ones.
			DataRow hdRow = checkHelper.checkData("bs_clt_hd", checkParams, 1L);
			if (NumberUtils.greater(hdRow.getNumeric("last_clt_ord"), BigDecimal.ZERO)) {
				String sql = "select 1 from bs_clt_dt where clt_code=:clt_code and clt_ord=:last_clt_ord";
				// The error is raised only when the template has detail lines but none at that
				// ordinal; a template with no lines at all passes. For example, last_clt_ord 3
				// with lines at ordinals 1 and 2 raises bs.msg.2165 with the value 3.
				if (!masterDaoHelper.hasData(sql, hdRow)) {
					sql = "select 1 from bs_clt_dt where clt_code=:clt_code ";
					if (masterDaoHelper.hasData(sql, hdRow)) {
						throw new BusinessException(//
								messageHelper.getAsFormat("bs.msg.2165", //
										new Object[] {hdRow.getNumeric("last_clt_ord")}));
					}
				}
			}
			// 明细+采集列在头档下唯一。
			String sql = "select clt_column_code,count(1) cn \n"//
					+ "from bs_clt_dt \n"//
					+ "where clt_code=:clt_code\n"//
					+ "group by clt_column_code having count(1)>1";
			DataRow dataRow = masterDaoHelper.selectOne(sql, hdRow);
			if (dataRow != null) {
				throw new SystemException(checkHelper.getColumnExistsMsg(dataRow, new String[] {"clt_column_code"}));
			}

		}
	}

}
