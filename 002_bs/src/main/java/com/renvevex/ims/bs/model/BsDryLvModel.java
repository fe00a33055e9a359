/*
 * Keeps humidity grade rows in bs_dry_lv. Before each save, it derives dry_ex_rtm in hours from
 * dry_ex_tm and its unit dry_ex_unit, where unit 2 means years and any other unit is taken as
 * hours.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 湿度等级
 */
@DataModel("bs/bsDryLv")
public class BsDryLvModel extends MasterDataModel {

	public BsDryLvModel() {
		super();
		setModelCode("bs_dry_lv");
		setBaseSelectSql("select bs_dry_lv.*,\n"
				+ "ims_org.org_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from bs_dry_lv\n"
				+ "left join ims_org on bs_dry_lv.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_dry_lv.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_dry_lv.updated_by=vi_updated_name.user_code\n"
				+ "");
		setUpdateWhereColumns(new String[]{"dry_ex_unit", "dry_ex_tm"});
		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
			values.setInt("dry_ex_unit", 1);//默认小时
		});

		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));
		// 删除引用校验
		addVerificationRule(new DeleteReferenceVerificationRule("bs_mtrl_dry"));
		addVerificationRule(new DeleteReferenceVerificationRule("bs_dry_be"));// 删除引用校验
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		super.beforeUpdateRow(event);
		// On insert, dry_ex_rtm is computed only when both unit and time are in the row. Years are
		// limited to 0–15 and hours to 0–131400, so either way the result is at most 131400 hours.
		if ("insert".equals(event.getUpdateType()) && event.getCurrentRow().exists("dry_ex_unit") && event.getCurrentRow().exists("dry_ex_tm")) {
			if (2 == event.getCurrentRow().getInt("dry_ex_unit")) {//年->转小时
				checkHelper.checkNumberDataRow(event.getCurrentRow(), "dry_ex_tm", 2048L, 0L, 15L);
				// Years times 8760, rounded down to whole hours. For example, 1.5 years gives
				// 13140 hours.
				BigDecimal dryExRtm = NumberUtils.multiply(event.getCurrentRow().getNumeric("dry_ex_tm"), 8760, 0, RoundingMode.DOWN);
				event.getCurrentRow().setNumeric("dry_ex_rtm", dryExRtm);
			} else {
				checkHelper.checkNumberDataRow(event.getCurrentRow(), "dry_ex_tm", 2048L, 0L, 131400L);//15*8760
				event.getCurrentRow().setNumeric("dry_ex_rtm", event.getCurrentRow().getNumeric("dry_ex_tm"));
			}
		}
		// On update, a change to either column recomputes dry_ex_rtm, reading the other column
		// from its old value. The range checks above run only on insert.
		if ("update".equals(event.getUpdateType()) && (event.getCurrentRow().exists("dry_ex_unit") || event.getCurrentRow().exists("dry_ex_tm"))) {
			int dryExUnit = DataRowUtils.getIntOrOld(event.getCurrentRow(), "dry_ex_unit");
			BigDecimal dryExTm= DataRowUtils.getNumericOrOld(event.getCurrentRow(), "dry_ex_tm");
			if (2 == dryExUnit) {//年->转小时
				BigDecimal dryExRtm = NumberUtils.multiply(dryExTm, 8760, 0, RoundingMode.DOWN);
				event.getCurrentRow().setNumeric("dry_ex_rtm", dryExRtm);
			} else {
				// Any unit other than 2, including the default 1, stores the time unchanged as
				// hours.
				event.getCurrentRow().setNumeric("dry_ex_rtm", dryExTm);
			}

		}
	}
}
