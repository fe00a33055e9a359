/*
 * Maintains the wms_three_mtrl table, one quantity per organisation, material and store, with
 * names from the organisation, store, material, material type and user tables joined in. The
 * constructor sets the base query and registers update rules: a numeric range for three_qty and
 * relation checks for org_code, mtrl_code and store_code. Before an inserted row is saved,
 * beforeUpdateRow gives it a new three_id and rejects it if the same organisation, material and
 * store combination already exists.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

@DataModel("wms/wmsThreeMtrl")
public class WmsThreeMtrlModel extends MasterDataModel {

	public WmsThreeMtrlModel() {
		setModelCode("wms_three_mtrl");
		setBaseSelectSql("select\n" + 
				"wms_three_mtrl.*,\n" + 
				"ims_org.org_name ,\n" + 
				"bs_store.store_name ,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name,\n" + 
				"bs_mtrl.mtrl_name ,\n" + 
				"bs_mtrl.mtrl_desc,\n" + 
				"bs_mtrl.mtrl_spcl,\n" + 
				"bs_mtrl.mtype_code,\n" + 
				"bs_mtrl_type.mtype_name,\n" + 
				"bs_mtrl.is_msd,\n" + 
				"bs_mtrl.is_led,\n" + 
				"bs_mtrl.mtrl_ptype\n" + 
				"from\n" + 
				"wms_three_mtrl\n" + 
				"left join ims_org on wms_three_mtrl.org_code = ims_org.org_code\n" + 
				"left join vi_created_name on wms_three_mtrl.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on wms_three_mtrl.updated_by=vi_updated_name.user_code\n" + 
				"left join bs_store on bs_store.org_code = wms_three_mtrl.org_code and bs_store.store_code  = wms_three_mtrl.store_code\n" + 
				"left join bs_mtrl on bs_mtrl.org_code = wms_three_mtrl.org_code and bs_mtrl.mtrl_code = wms_three_mtrl.mtrl_code\n" + 
				"left join bs_mtrl_type on bs_mtrl_type.org_code = wms_three_mtrl.org_code and bs_mtrl_type.mtype_code = bs_mtrl.mtype_code\n");
		
        // three_qty must lie between zero and DbConstants.QTY_MAX_VALUE for the update to pass.
        addVerificationRule(new UpdateNumberVerificationRule("three_qty", 65539L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(66057L)));
		}
	
	 /**
	  * Only inserts are handled here; updates of existing rows skip both the id generation and the
	  * duplicate check.
	  */
	 @Override
	    protected void beforeUpdateRow(final UpdateRowEventObject event) {
	        DataRow dataRow = event.getCurrentRow();
	        boolean isInsert = "insert".equals(event.getUpdateType());
	        if (isInsert) {
	            // The key is generated server side, so any three_id the client sends on insert is
	            // overwritten.
	            dataRow.setString("three_id", uuidHelper.next());
	            // The named parameters are bound from the row being inserted, so the query looks
	            // for any stored row with the same three codes.
	            String sqlStore = "select 1 from wms_three_mtrl where org_code = :org_code and mtrl_code = :mtrl_code and store_code = :store_code";
	            	Boolean flagTow = masterDaoHelper.hasData(sqlStore, dataRow);
	            	// A match makes the assertion fail with a message built from the three column
	            	// values, so the combination stays unique for inserts made through this model.
	            	BusinessAssertion.isFalse(flagTow, checkHelper.getColumnExistsMsg(dataRow, "org_code", "mtrl_code","store_code"));

	        }
	     }
}
