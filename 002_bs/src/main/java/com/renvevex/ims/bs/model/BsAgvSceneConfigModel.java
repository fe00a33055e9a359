/*
 * Manages dispatch-configuration rows in bs_agv_scene_config. On update, a stored row is located
 * by the old values of org_code, scene_code, rcs_type and agv_type. Before an insert or update of
 * this model's own rows, the row is checked against the AGV model it names in bs_agv_md, together
 * with that model's bs_agv_rcs entry. The row is refused with a BusinessException when its
 * rcs_type or agv_type differs from the model's. On update, the submitted values are first laid
 * over the stored row, so the check sees the combination that would result. ColumnMapHelper turns
 * the numeric type codes into display names for the error message.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 派车配置信息
 */
@DataModel("bs/bsAgvSceneConfig")
public class BsAgvSceneConfigModel extends MasterDataModel {
	@Autowired
	private ColumnMapHelper columnMapHelper;

	public BsAgvSceneConfigModel() {
		setModelCode("bs_agv_scene_config");
		
		setBaseSelectSql("select bs_agv_scene_config.*,\n" + 
				"bs_agv_scene.scene_name,\n" + 
				"bs_agv_md.agv_md_name, bs_agv_md.is_cross_floor, bs_agv_md.is_cross_build,\n" + 
				"ims_org.org_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from bs_agv_scene_config\n" + 
				"left join bs_agv_scene on bs_agv_scene_config.scene_code = bs_agv_scene.scene_code \n" + 
				"left join bs_agv_md on bs_agv_scene_config.agv_md_code = bs_agv_md.agv_md_code and bs_agv_scene_config.org_code = bs_agv_md.org_code \n" + 
				"left join ims_org on bs_agv_scene_config.org_code = ims_org.org_code\n" + 
				"left join vi_created_name on bs_agv_scene_config.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on bs_agv_scene_config.updated_by=vi_updated_name.user_code\n" + 
				"");

		setDefaultValueProvider(values ->{
			values.setInt("rcs_type",1);
			values.setInt("agv_type",1);
			values.setString("is_valid", "y");
		});
		
		setDocColumnCode("scene_code");

		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(1L, 8L)));

		addVerificationRule(new UpdateRelationVerificationRule("scene_code", "bs_agv_scene",
				CoreUtils.bitOr(1L)));

		addVerificationRule(new UpdateRelationVerificationRule("agv_md_code", "bs_agv_md",
				CoreUtils.bitOr(1L, 8L)));
		
	}
	
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		super.beforeUpdateRow(event);
		// Events whose model is not this instance go only through the parent handler; the
		// AGV-model check is reserved for this model's own rows.
		if (event.getModel() != this) {
			return;
		}
		
		DataRow dataRow = event.getCurrentRow();
		if ("insert".equals(event.getUpdateType())) {			
			// An insert is checked directly, because the submitted row already carries org_code,
			// agv_md_code, rcs_type and agv_type from the input or from the defaults.
			validateAgvMd(dataRow);
		}
		if ("update".equals(event.getUpdateType())) { 
			// On update, the check runs only when agv_md_code is among the submitted columns. The
			// stored row, located by its old key values, is checked with the submitted values
			// laid over it.
			if (dataRow.exists("agv_md_code")) {
				String selectSql = " select org_code, scene_code, rcs_type, agv_type, agv_md_code from bs_agv_scene_config \n" +
								   " where org_code = :old_org_code and scene_code = :old_scene_code and rcs_type = :old_rcs_type and agv_type = :old_agv_type \n";
				DataRow sceneConfigDb = masterDaoHelper.selectOne(selectSql, dataRow);
				// If no stored row matches the old key values, no check runs.
				if (sceneConfigDb != null) {									
					// scene_code is not overlaid because validateAgvMd never reads it. For
					// example, suppose the stored row has agv_type 1, and the update submits
					// agv_md_code M2 with agv_type 2. The merged row then carries agv_type 2 and
					// M2, and M2's agv_type must also be 2.
					sceneConfigDb.setString("agv_md_code", dataRow.getString("agv_md_code"));
					if (dataRow.exists("org_code")) {
						sceneConfigDb.setString("org_code", dataRow.getString("org_code"));
					}
					if (dataRow.exists("rcs_type")) {
						sceneConfigDb.setInt("rcs_type", dataRow.getInt("rcs_type"));
					}
					if (dataRow.exists("agv_type")) {
						sceneConfigDb.setInt("agv_type", dataRow.getInt("agv_type"));
					}
					validateAgvMd(sceneConfigDb);
				}				
			}
		}
		
	}
	

    /**
     * Looks up the model by org_code and agv_md_code; when nothing is found, the method returns
     * without error. rcs_type is compared first, so when both types differ, only message
     * bs.msg.0201 is raised. Each message is built from the row's type name, the model code and
     * the model's type name.
     */
    private void validateAgvMd(DataRow dataRow) {	    	
    	String selectSql = " select bs_agv_md.agv_md_code, bs_agv_md.agv_type, bs_agv_rcs.rcs_type from bs_agv_md  \n" +
				   " left join bs_agv_rcs on bs_agv_rcs.agv_rcs_code = bs_agv_md.agv_rcs_code and bs_agv_rcs.org_code = bs_agv_md.org_code \n" +
		           " where bs_agv_md.org_code = :org_code and bs_agv_md.agv_md_code = :agv_md_code \n";
		DataRow agvMdDataRow = masterDaoHelper.selectOne(selectSql, dataRow);
		if (agvMdDataRow != null) {
			String message = "";
			if (dataRow.getInt("rcs_type") != agvMdDataRow.getInt("rcs_type")) {
            	message = messageHelper.getAsFormat("bs.msg.0201", columnMapHelper.getColumnValueName("rcs_type", dataRow.getInt("rcs_type")), 
		        		  agvMdDataRow.getString("agv_md_code"), columnMapHelper.getColumnValueName("rcs_type", agvMdDataRow.getInt("rcs_type")));
            	throw new BusinessException(message);
			}
			if (dataRow.getInt("agv_type") != agvMdDataRow.getInt("agv_type")) {
            	message = messageHelper.getAsFormat("bs.msg.0202", columnMapHelper.getColumnValueName("agv_type", dataRow.getInt("agv_type")), 
		        		  agvMdDataRow.getString("agv_md_code"), columnMapHelper.getColumnValueName("agv_type", agvMdDataRow.getInt("agv_type")));
            	throw new BusinessException(message);            	
			}
		}
    }

}
