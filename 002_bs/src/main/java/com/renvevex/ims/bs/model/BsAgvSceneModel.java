/*
 * Manages scene rows in bs_agv_scene, with the organization authority check turned off, because
 * the table's query carries no org column. Any is_preset value submitted in an insert or update is
 * forced to "n". Deleting a row whose stored is_preset is "y" is refused.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 * 场景信息
 */
@DataModel("bs/bsAgvScene")
public class BsAgvSceneModel extends MasterDataModel {

	public BsAgvSceneModel() {
		setModelCode("bs_agv_scene");
		
		setBaseSelectSql("select bs_agv_scene.*,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from bs_agv_scene\n" + 
				"left join vi_created_name on bs_agv_scene.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on bs_agv_scene.updated_by=vi_updated_name.user_code\n" + 
				"");
		
		setCheckOrgAuthority("n");
		
		setDefaultValueProvider(values ->{
			values.setString("is_preset","n");
			values.setString("is_valid", "y");
		});
		
		addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_scene_config"));
	}
	
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		super.beforeUpdateRow(event);
		if (event.getModel() != this) {
			return;
		}
		
		DataRow dataRow = event.getCurrentRow();
		if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) { 
			// Presetting cannot be switched on through this model. A submitted value is
			// overwritten, while a row that does not submit the column is left alone.
			if (dataRow.exists("is_preset")) {
				dataRow.setString("is_preset","n");				
			}
		}
		// The check reads old_is_preset, the stored value, so a preset scene stays undeletable
		// even if the request sends another is_preset.
		if ("delete".equals(event.getUpdateType()) && "y".equals(dataRow.getString("old_is_preset"))) {
			throw new BusinessException(messageHelper.get("common.delete.preset.error"));
		}
		
	}

}
