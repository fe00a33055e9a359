/*
 * Defines the colour master model for bs_swh_colour: a select joined to bs_swh_dmd for name, brand
 * and type; default values; and a relation rule limiting swh_dmd_code to bs_swh_dmd rows, with
 * swh_dmd_type values 1 and 4 passed as parameters. beforeUpdateRow resets is_preset on writes,
 * checks that colour codes are numeric for brands 2 and 5, and refuses to delete preset rows.
 * afterUpdateRow runs after the row is written: it rechecks the code for brand 2, then counts rows
 * per series by name and by class. Because the new row is already included in those counts, a
 * count above one means a duplicate.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

@DataModel("bs/bsSwhColour")
public class BsSwhColourModel extends MasterDataModel {
	public BsSwhColourModel() {
		setModelCode("bs_swh_colour");
		String sql =
			"select bs_swh_colour.*, \n" +
				"bs_swh_dmd.swh_dmd_name, \n" +
				"bs_swh_dmd.swh_dmd_brand, \n" +
				"bs_swh_dmd.swh_dmd_type, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name \n" +
				"from bs_swh_colour \n" +
				"left join bs_swh_dmd on bs_swh_colour.swh_dmd_code=bs_swh_dmd.swh_dmd_code \n" +
				"left join vi_created_name on bs_swh_colour.created_by=vi_created_name.user_code \n" +
				"left join vi_updated_name on bs_swh_colour.updated_by=vi_updated_name.user_code \n";
		setBaseSelectSql(sql);
		setCheckOrgAuthority("n");

		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
			//颜色分类默认值：0
			values.setInt("swh_colour_cls", 0);
		});

		DataRow params = DataRowImpl.create();
		// The swh_dmd_type values 1 and 4 reach the relation rule through this parameter row.
		params.setObject("_stat_values_in_swh_dmd_type", Arrays.asList(1, 4));
		addVerificationRule(new UpdateRelationVerificationRule("swh_dmd_code","bs_swh_dmd", CoreUtils.bitOr(41L),params));

		setUpdateWhereColumns(new String[] {"swh_colour_name"});
	}
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		super.beforeUpdateRow(event);
		if (event.getModel() != this) {
			return;
		}

		DataRow dataRow = event.getCurrentRow();

		if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
			// is_preset is forced to "n" whenever a write sends the column, so the preset flag
			// cannot be set through this path. The delete check below then only blocks rows
			// already stored as "y".
			if (dataRow.exists("is_preset")) {
				dataRow.setString("is_preset", "n");
			}
			if (dataRow.existsAndNotEmpty("swh_colour_code")) {
				// Falls back to the old value, so an update that leaves the series unchanged still
				// finds it.
				String swhDmdCode = DataRowUtils.getStringOrOld(dataRow, "swh_dmd_code");
				DataRow checkParams = DataRowImpl.create();
				checkParams.setString("swh_dmd_code", swhDmdCode);
				// The lookup's result row supplies swh_dmd_brand for the numeric-code rule.
				DataRow drBsSwhDmd = checkHelper.checkData("bs_swh_dmd", checkParams, 1L);
				//控制规则：系列品牌 品牌外码 只能为数字，否则报错
				if (2 == drBsSwhDmd.getInt("swh_dmd_brand") || 5 == drBsSwhDmd.getInt("swh_dmd_brand")) {
					checkSwhColourIsInt(dataRow.getString("swh_colour_code"), drBsSwhDmd.getInt("swh_dmd_brand"));
				}
			}
		}

		if ("delete".equals(event.getUpdateType())) {
			if ("y".equals(DataRowUtils.getStringOrOld(dataRow, "is_preset")))
				throw new BusinessException(messageHelper.get("common.delete.preset.error"));
		}

	}

	@Override
	protected void afterUpdateRow(final UpdateRowEventObject event) {
		// Child and attachment events are ignored; only master rows are rechecked.
		if (event.getModel() != this) {
			return;
		}
		DataRow currentRow = event.getCurrentRow();

		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		if (isInsert || isUpdate) {
			DataRow checkSwhParams = DataRowImpl.create();
			// Each key is copied from the row, or from its old value, so the count queries see the
			// complete stored combination.
			BsUtils.setColumnCodeAndValueFromRowOrOld(checkSwhParams, currentRow, new String[]{"swh_dmd_code", "swh_colour_code", "swh_colour_name", "swh_colour_cls"});
			DataRow drSwhDmd = checkHelper.checkData("bs_swh_dmd", checkSwhParams, 1L);

			//控制规则：系列品牌 品牌外码 只能为数字，否则报错
			if (2 == drSwhDmd.getInt("swh_dmd_brand") && !CoreUtils.isInteger(DataRowUtils.getStringOrOld(currentRow, "swh_colour_code"))) {
				String message = messageHelper.getAsFormat("bs.msg.1149", columnMapHelper.getColumnValueName("swh_dmd_brand", 2));
				throw new BusinessException(message);
			}
			//控制规则：同一个车型，品牌、颜色简称只能存一个，
			if (currentRow.existsAndNotEmpty("swh_colour_name")) {
				checkExistsColorName(checkSwhParams);
			}
			//控制规则：同一个车型，颜色分类 1、2 各只能存一条
			if (currentRow.existsAndNotEmpty("swh_colour_cls")) {
				checkExistsColourCls(checkSwhParams);
			}
		}
	}

	private void checkExistsColourCls(final DataRow checkParams) {
		int colourCls = checkParams.getInt("swh_colour_cls");
		// Only classes 1 and 2 are limited to one row per series; the default 0 is unrestricted.
		// Example: writing class 1 while another class-1 row exists gives cls_count 2 and raises
		// bs.msg.0624.
		boolean isCheck = (1 == colourCls || 2 == colourCls);
			if (isCheck) {
				String querySql = " select count(*) cls_count from bs_swh_colour \n" +
						"where swh_dmd_code =:swh_dmd_code \n" +
						"and swh_colour_cls=:swh_colour_cls \n";
				DataRow result = masterDaoHelper.selectOne(querySql, checkParams);
				long clsCount = result.getLong("cls_count");
				if (clsCount > 1) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0624", checkParams.getString("swh_dmd_code"), checkParams.getString("swh_colour_code"), checkParams.getString("swh_colour_name"), columnMapHelper.getColumnValueName("swh_colour_cls", colourCls)));
				}
			}
	}

	private void checkExistsColorName(final DataRow checkParams) {
		String querySql = "select count(*) name_count from \n" +
			" bs_swh_colour \n" +
				" where swh_dmd_code =:swh_dmd_code \n" +
			" and swh_colour_name=:swh_colour_name \n";

		DataRow result = masterDaoHelper.selectOne(querySql, checkParams);
		long nameCount = result.getLong("name_count");
		// The written row counts as one, so two or more rows with the same name in the series
		// raise the column-exists message.
		if (nameCount > 1) {
			String errorMsg = checkHelper.getColumnExistsMsg(checkParams, new String[]{"swh_dmd_code", "swh_colour_name"});
			throw new BusinessException(messageHelper.getAsFormat(errorMsg));
		}
	}

	private void checkSwhColourIsInt(final String swhColourCode, final int swhDmdBrand) {
		// isNumeric rejects null, empty strings, signs and decimal points, so "-5" and "1.0" both
		// fail here.
		boolean isInt = StringUtils.isNumeric(swhColourCode) && CoreUtils.isInteger(swhColourCode);
		if (!isInt) {
			String message = messageHelper.getAsFormat("bs.msg.1139", messageHelper.getColumn("swh_dmd_brand"), columnMapHelper.getColumnValueName("swh_dmd_brand", swhDmdBrand), messageHelper.getColumn("swh_colour_code"));
			throw new BusinessException(message);
		}
	}
}
