/*
 * Checks that an exce template suits the requested exce_dist_type, and only when bit 512 of
 * check_type is set. getModelCode binds this interceptor to bs_exce_template, and getSql reads one
 * template with its org name by org_code and template_code. check compares the exce_dist_type in
 * params with the template_type of data_row. On the first mismatch it throws a BusinessException
 * whose message is built from localized column names.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsExceTemplateIntercept extends AbstractCheckDataIntercept{
	
	/**
	 * Builds the localized error texts from message keys and column labels.
	 */
	@Autowired
	protected MessageHelper messageHelper;
	/**
	 * Turns a template_type code into its display name for error messages.
	 */
	@Autowired
	protected ColumnMapHelper columnMapHelper;
	
	@Override
	public String getModelCode() {
		return "bs_exce_template";
	}
	
	@Override
	public String getSql(DataRow params) {
		// params must supply :org_code and :template_code. The left join keeps a template that has
		// no ims_org match, and org_name is then null.
		return "select bs_exce_template.org_code,\n"
				+ "bs_exce_template.template_code,\n"
				+ "bs_exce_template.template_name,\n"
				+ "bs_exce_template.template_theme,\n"
				+ "bs_exce_template.template_type,\n"
				+ "bs_exce_template.template_context,\n"
				+ "bs_exce_template.is_valid,\n"
				+ "bs_exce_template.remark,\n"
				+ "ims_org.org_name \n"
				+ "from bs_exce_template \n"
				+ "left join ims_org on bs_exce_template.org_code = ims_org.org_code \n"
				+ "where bs_exce_template.org_code =:org_code and bs_exce_template.template_code =:template_code";
	}

	@Override
	public void check(DataRow params, DataRow data_row) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// A null data_row passes without any test, even with bit 512 set.
		if (CoreUtils.bitIsSet(checkType, 512L) && data_row!=null) {
			// Once bit 512 applies, exce_dist_type is mandatory. A missing or empty value fails
			// before any type pairing is tested.
			if(params.notExistsOrIsEmpty("exce_dist_type")) {
				String errorMsg = messageHelper.getAsFormat("common.detail.not.empty",
						messageHelper.get("column.exce_dist_type"));
				throw new BusinessException(errorMsg);
			}
			// Allowed pairs are: dist type 3 with template type 2, dist 1 or 2 with type 1, dist 4
			// with type 3, and dist 5 with type 4. Any other dist type passes. For example, dist 1
			// with template_type 2 fails the second test.
			if(data_row.existsAndNotEmpty("template_type")) {
				String templateCode = messageHelper.get("column.template_code");
				String templateType = messageHelper.get("column.template_type");
				// Computed once before the tests, so every mismatch message shows the row's actual
				// template_type name.
				String templateTypeValue = columnMapHelper.getColumnValueName("template_type", data_row.getInt("template_type"));
				if (3 == params.getInt("exce_dist_type") && 2 != data_row.getInt("template_type")){
					String errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt", 
							templateCode,params.getString("template_code"),
							templateType,templateTypeValue);
					throw new BusinessException(errorMsg);
				}
				boolean judge = (1 == params.getInt("exce_dist_type") || 2 == params.getInt("exce_dist_type")) && 1 != data_row.getInt("template_type");
				if (judge){
					String errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt",
							templateCode,params.getString("template_code"),
							templateType,templateTypeValue);
					throw new BusinessException(errorMsg);
				}
				if (4 == params.getInt("exce_dist_type") && 3 != data_row.getInt("template_type")){
					String errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt",
							templateCode,params.getString("template_code"),
							templateType,templateTypeValue);
					throw new BusinessException(errorMsg);
				}
				if (5 == params.getInt("exce_dist_type") && 4 != data_row.getInt("template_type")){
					String errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt",
							templateCode,params.getString("template_code"),
							templateType,templateTypeValue);
					throw new BusinessException(errorMsg);
				}
			}
			// A template_type that is present but empty is rejected only for dist type 3. Its
			// message shows the display name of template type 1.
			if (data_row.existsAndIsEmpty("template_type") && 3 == params.getInt("exce_dist_type")){
				String templateCode = messageHelper.get("column.template_code");
				String templateType = messageHelper.get("column.template_type");
				String templateTypeValue = columnMapHelper.getColumnValueName("template_type", 1);
				String errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt",
						templateCode,params.getString("template_code"),
						templateType,templateTypeValue);
				throw new BusinessException(errorMsg);
			}
		}
	}

}
