/*
 * Stores per-org notification templates in bs_exce_template and shapes each row by template_type
 * before insert or update: type 2 rows are filled from a bs_wechat_template row, and any other
 * type has wechat_template_id and var_compare cleared.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * 异常通知模版设置表数据模型
 */
@DataModel("bs/bsExceTemplate")
public class BsExceTemplateModel extends MasterDataModel {

	public BsExceTemplateModel() {

		this.setModelCode("bs_exce_template");

		final StringBuilder baseSql = new StringBuilder();
		baseSql.append("select bs_exce_template.*,ims_org.org_name,\n");
		baseSql.append("vi_created_name.created_name,vi_updated_name.updated_name \n");
		baseSql.append("from bs_exce_template\n");
		baseSql.append("left join ims_org on ims_org.org_code = bs_exce_template.org_code \n");
		baseSql.append("left join vi_created_name on bs_exce_template.created_by=vi_created_name.user_code\n");
		baseSql.append("left join vi_updated_name on bs_exce_template.updated_by=vi_updated_name.user_code");

		this.setBaseSelectSql(baseSql.toString());

		this.setDefaultValueProvider(values -> {
			values.setObject("is_valid", "y");
		});

		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(9L)));

		// Registers template_type as the model's update where-column.
		this.setUpdateWhereColumns(new String[] { "template_type" });
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		DataRow row = event.getCurrentRow();
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		if (event.getModel() == this) {
			if (isInsert) {
				int templateType = row.getInt("template_type");
				if (templateType == 2) {
					// Type 2 requires wechat_template_id and a bs_wechat_template row found from
					// the current row's values; its theme and context overwrite whatever was
					// submitted.
					this.checkHelper.checkDataRow(row, "wechat_template_id", 3L);
					DataRow wechatTemplateRow = this.checkHelper.checkData("bs_wechat_template", row, 521L);

					row.setString("template_theme", wechatTemplateRow.getString("template_theme"));
					row.setString("template_context", wechatTemplateRow.getString("template_context"));
					if (row.notExistsOrIsEmpty("var_compare")) {
						// 从模版内容中提取 {{...}} 变量，生成默认的变量对照
						String context = wechatTemplateRow.getString("template_context");
						// The lazy .*? ends each match at the first closing braces. Example: a
						// context "Dear {{name.DATA}}, at {{time.DATA}}" yields
						// "{{name.DATA}}=,{{time.DATA}}=". A context with no placeholder leaves
						// the result empty and is rejected below.
						Matcher match = Pattern.compile("\\{\\{.*?\\}\\}").matcher(context);
						StringBuilder result = new StringBuilder();
						while (match.find()) {
							if (result.length() > 0) {
								result.append(",");
							}
							result.append(match.group()).append("=");
						}
						if (result.length() == 0) {
							throw new BusinessException(this.messageHelper.getAsFormat(
									"common.detail.not.empty", this.messageHelper.getColumn("var_compare")));
						}
						row.setString("var_compare", result.toString());
					}
				} else {
					row.setNull("wechat_template_id");
					row.setNull("var_compare");
				}
			} else if (isUpdate) {
				// The type is the new value or, if it was not sent, the stored one; a type 2 row
				// is left unchanged, so its theme, context and var_compare are not refreshed from
				// bs_wechat_template on update.
				int templateType = DataRowUtils.getIntOrOld(row, "template_type");
				if (2 != templateType) {
					row.setNull("wechat_template_id");
					row.setNull("var_compare");
				}
			}
		}
	}
}
