/*
 * Keeps humidity-range grade rows in bs_dry_be, each tied to an organisation and a bs_dry_lv grade
 * and holding dry_be_tm and dry_bx_te. Before a row of this model is saved, beforeUpdateRow gives
 * new rows a generated dry_be_id. It then checks that no other row shares the same org_code,
 * dry_lv_code and dry_bx_te.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * 湿度范围等级
 */
@DataModel("bs/bsDryBe")
public class BsDryBeModel extends MasterDataModel {

	public BsDryBeModel() {
		super();
		setModelCode("bs_dry_be");
		setBaseSelectSql("select bs_dry_be.*,\n"
				+ "ims_org.org_name,\n"
				+ "bs_dry_lv.dry_lv_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from bs_dry_be\n"
				+ "left join ims_org on bs_dry_be.org_code = ims_org.org_code\n"
				+ "left join bs_dry_lv on bs_dry_be.org_code=bs_dry_lv.org_code and bs_dry_be.dry_lv_code=bs_dry_lv.dry_lv_code\n"
				+ "left join vi_created_name on bs_dry_be.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_dry_be.updated_by=vi_updated_name.user_code\n"
				+ "");

		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
		});

		// Same three columns as checkUkBsDrybe uses, so the two lists must be kept in step.
		setUpdateWhereColumns(new String[]{"org_code", "dry_lv_code", "dry_bx_te"});//参数修改和新增唯一的字段
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));
		addVerificationRule(new UpdateRelationVerificationRule("dry_lv_code", "bs_dry_lv", CoreUtils.bitOr(new Object[]{9L})));
		// dry_be_tm and dry_bx_te must each lie between zero and DbConstants.QTY_MAX_VALUE, and
		// the two rules pass different flag values.
		addVerificationRule(new UpdateNumberVerificationRule("dry_be_tm", 65536L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		addVerificationRule(new UpdateNumberVerificationRule("dry_bx_te", 2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// super runs first, so the base handling comes before key assignment and the uniqueness
		// check.
		super.beforeUpdateRow(event);
		DataRow currentRow = event.getCurrentRow();
		if (event.getModel() == this) {
			// 新增赋值主键
			if ("insert".equals(event.getUpdateType())) {
				// The id must be set before checkUkBsDrybe runs, because its query excludes the
				// row's own dry_be_id.
				currentRow.setString("dry_be_id", uuidHelper.next());
			}
			this.checkUkBsDrybe(currentRow);
		}
	}

	private void checkUkBsDrybe(DataRow currentRow) {
		String[] columnCodeArr = new String[]{"org_code", "dry_lv_code", "dry_bx_te"};
		// Returns early when none of the three key columns is in the saved row, since leaving them
		// untouched cannot create a duplicate.
		boolean  existUpdate   = currentRow.keySet().stream().anyMatch((column) -> Arrays.asList(columnCodeArr).contains(column));
		if (!existUpdate) {
			return;
		}
		String querySql = "select 1 from bs_dry_be \n" + "where org_code =:org_code \n" + "and dry_lv_code =:dry_lv_code \n" + "and dry_bx_te =:dry_bx_te \n" + "and dry_be_id <>:dry_be_id";
		DataRow queryParams = new DataRowImpl();
		// Key columns not in the row are filled from their old values, so editing only dry_bx_te
		// still compares against the stored org_code and dry_lv_code. For example, changing
		// dry_bx_te from 30 to 40 looks for another row of the same org and grade with 40.
		BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, currentRow, columnCodeArr);
		queryParams.setString("dry_be_id", DataRowUtils.getStringOrOld(currentRow, "dry_be_id"));

		boolean hasData = masterDaoHelper.hasData(querySql, queryParams);

		// Throws, with a message naming the three key values, when another row already has them.
		BusinessAssertion.isFalse(hasData, checkHelper.getColumnExistsMsg(queryParams, columnCodeArr));

	}
}
