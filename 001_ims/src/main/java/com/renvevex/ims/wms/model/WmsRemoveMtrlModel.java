/*
 * Maintains wms_remove_mtrl, a list of materials per organization. The select adds organization,
 * user and material details. The rules check the organization and material codes against their
 * master tables. Before an insert, the row gets a new id and is rejected if the same organization
 * and material pair already exists.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 *  免检物料表
 */
@DataModel("wms/wmsRemoveMtrl")
public class WmsRemoveMtrlModel extends MasterDataModel {

	public WmsRemoveMtrlModel() {
		setModelCode("wms_remove_mtrl");
		// The material type name is joined through the material's own mtype_code, so it is null
		// when the material itself is not found.
		setBaseSelectSql("select wms_remove_mtrl.*,\n" 
				+ "ims_org.org_name ,\n" 
				+ "vi_created_name.created_name,\n" 
				+ "vi_updated_name.updated_name,\n" 
				+ "bs_mtrl.mtrl_name ,\n"
				+ "bs_mtrl.mtrl_desc,\n" 
				+ "bs_mtrl.mtrl_spcl,\n" 
				+ "bs_mtrl.mtype_code,\n" 
				+ "bs_mtrl_type.mtype_name,\n" 
				+ "bs_mtrl.is_msd,\n" 
				+ "bs_mtrl.is_led,\n" 
				+ "bs_mtrl.mtrl_ptype\n" 
				+ "from\n"
				+ "wms_remove_mtrl\n" 
				+ "left join ims_org on wms_remove_mtrl.org_code = ims_org.org_code\n" 
				+ "left join vi_created_name on wms_remove_mtrl.created_by=vi_created_name.user_code\n" 
				+ "left join vi_updated_name on wms_remove_mtrl.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_mtrl on bs_mtrl.org_code = wms_remove_mtrl.org_code and bs_mtrl.mtrl_code = wms_remove_mtrl.mtrl_code\n"
				+ "left join bs_mtrl_type on bs_mtrl_type.org_code = wms_remove_mtrl.org_code and bs_mtrl_type.mtype_code = bs_mtrl.mtype_code\n");
		
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(9L)));
	}

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		DataRow dataRow = event.getCurrentRow();
		// Only inserts get an id and the duplicate check; other update types pass through
		// unchanged.
		boolean isInsert = "insert".equals(event.getUpdateType());

		if (isInsert) {
			dataRow.setString("remove_id", uuidHelper.next());

			String sql = "select 1 from wms_remove_mtrl where org_code = :org_code and mtrl_code = :mtrl_code";
			// The current row is used directly as the parameter source for :org_code and
			// :mtrl_code; the new remove_id is not part of the condition.
			Boolean flag = masterDaoHelper.hasData(sql, dataRow);
			BusinessAssertion.isFalse(flag, checkHelper.getColumnExistsMsg(dataRow, new String[]{ "org_code", "mtrl_code"}));
		}

	}

}
