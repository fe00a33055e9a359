/*
 * Maintains number-rule headers in bs_code_hd, filling in defaults for validity and the serial and
 * date bit settings on new rows. Deletion is refused when bs_code_dt still references the header,
 * or when any organisation parameter value equals the rule's old dn_rule_code.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 * @Description：单号规则头
 * @Project：IMS2.0
 */
@DataModel("bs/bsCodeHd")
public class BsCodeHdModel extends MasterDataModel {

	public BsCodeHdModel() {
		setModelCode("bs_code_hd");
		setBaseSelectSql("select bs_code_hd.*,\n" //
				+ "vi_created_name.created_name,\n" //
				+ "vi_updated_name.updated_name\n" //
				+ "from bs_code_hd\n" //
				+ "left join vi_created_name on bs_code_hd.created_by=vi_created_name.user_code\n" //
				+ "left join vi_updated_name on bs_code_hd.updated_by=vi_updated_name.user_code\n");

		setCheckOrgAuthority("n");

		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
			values.setInt("sn_bit", 5);
			values.setInt("sn_bit_type", 1);
			values.setInt("date_bit_type", 1);
		});

		addVerificationRule(new DeleteReferenceVerificationRule("bs_code_dt"));
	}

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// Events for other models pass through untouched.
		if (event.getModel() != this) {
			return;
		}

		if ("delete".equals(event.getUpdateType())) {
			// Any parameter whose value equals the old rule code blocks deletion, whatever the
			// parameter's key.
			String sql = "select org_prm_value from bs_org_prm\n"//
					+ "where org_prm_value=:old_dn_rule_code";
			if (masterDaoHelper.hasData(sql, event.getCurrentRow())) {
				throw new SystemException(
						checkHelper.getDeleteReferenceMsg(event.getCurrentRow(), "dn_rule_code", "bs_org_prm"));
			}
		}
	}
}
