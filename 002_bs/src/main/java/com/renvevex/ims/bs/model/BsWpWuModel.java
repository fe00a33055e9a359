/*
 * Maintains bs_wp_wu rows, each pairing a bs_wp code with a bs_wu code inside one org, and keeps
 * both sides on the same phase_code. Reads join the bs_wp and bs_wu names, the bs_wp phase_code
 * and its bs_phase phase_type. Imports compare the two stored rows in beforeImportRow. Inserts go
 * through beforeUpdateRow, which fills phase_code from bs_wp when it is absent and then calls
 * checkInsert. Updates and deletes get no phase check here.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel("bs/bsWpWu")
public class BsWpWuModel extends MasterDataModel {
	public BsWpWuModel() {
		setModelCode("bs_wp_wu");
		// bs_phase is matched on bs_wp's phase_code plus the row's org_code, so phase_type
		// reflects the bs_wp side of the pair.
		setBaseSelectSql("select bs_wp_wu.*,\n" + "ims_org.org_name,\n" + "bs_wp.wp_name,\n" + "bs_wp.phase_code,\n" + "bs_phase.phase_type,\n"
				+ "bs_wu.wu_name,\n" + "vi_created_name.created_name,\n" 
				+ "vi_updated_name.updated_name\n" + "from bs_wp_wu\n"
				+ "left join ims_org on bs_wp_wu.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_wp_wu.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_wp_wu.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_wp on bs_wp_wu.org_code=bs_wp.org_code and bs_wp_wu.wp_code=bs_wp.wp_code\n"
				+ "left join bs_wu on bs_wp_wu.org_code=bs_wu.org_code and bs_wp_wu.wu_code=bs_wu.wu_code \n"
				+ "left join bs_phase on bs_phase.phase_code=bs_wp.phase_code and bs_wp_wu.org_code=bs_phase.org_code\n");
		
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		
	}
	
	@Override
	protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
	  super.beforeImportRow(model, modelDto, dataRow);
	
	  // Both referenced rows are loaded with checkData, and the mismatch message names each side
	  // with its phase_code. Example: a bs_wp in phase P1 paired with a bs_wu in phase P2 is
	  // refused.
	  DataRow bsWuRow = checkHelper.checkData("bs_wu", dataRow, 9L);
	  DataRow bsWpRow = checkHelper.checkData("bs_wp", dataRow, 9L);
	  
	  if (!bsWuRow.getString("phase_code").equals(bsWpRow.getString("phase_code"))) {
	    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0087", new Object[] { messageHelper.get("column.wp_code"),checkHelper.getColumnNameAndValue(bsWpRow, new String[] { "phase_code" }),
	                                                                                       messageHelper.get("column.wu_code"),checkHelper.getColumnNameAndValue(bsWuRow, new String[] { "phase_code" })
	                                                 }
	                               )
	       );
	  }
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
	  super.beforeUpdateRow(event);
	  
	  // Only inserts of this model are checked; imports are covered separately by beforeImportRow.
	  if (event.getModel() == this) {
	      DataRow dataRow = event.getCurrentRow();
	      if ("insert".equals(event.getUpdateType())) {
	          checkHelper.checkData("bs_wu", dataRow, 9L);
 
	          // phase_code is copied from bs_wp only when the column is absent from the row; a
	          // supplied phase_code, even an empty one, is used as given.
	          if (dataRow.notExists("phase_code")) {
	             DataRow bsWpRow = checkHelper.checkData("bs_wp", dataRow, 9L);
	           
	             dataRow.setString("phase_code", bsWpRow.getString("phase_code"));
	          }
	          // The comparison runs after phase_code is settled, so checkInsert sees either the
	          // caller's value or the one copied from bs_wp.
	          checkInsert(dataRow);
	      }
	  }
	}

	 private void checkInsert(DataRow dataRow) {
         
	     DataRow bsWuRow = checkHelper.checkData("bs_wu", dataRow, 9L);
	     
	     // Compares bs_wu's stored phase_code with the row's phase_code, which stands for the
	     // bs_wp side in the error message.
	     if (!bsWuRow.getString("phase_code").equals(dataRow.getString("phase_code"))) {
	       throw new BusinessException(messageHelper.getAsFormat("bs.msg.0087", new Object[] { messageHelper.get("column.wp_code"),checkHelper.getColumnNameAndValue(dataRow, new String[] { "phase_code" }),
	                                                                                          messageHelper.get("column.wu_code"),checkHelper.getColumnNameAndValue(bsWuRow, new String[] { "phase_code" })
	                                                    }
	                                  )
	          );
	     }
	 }
	    
	 private void checkUnique(DataRow dataRow)
	 {
	     String querySql = "select wu_code,wp_code from bs_wp_wu where org_code=:org_code and wu_code=:wu_code";
	     DataRow bsWpWu = masterDaoHelper.selectOne(querySql, dataRow);
	     if (bsWpWu != null) {
	         throw new BusinessException
	         (messageHelper.getAsFormat("bs.msg.0088", new Object[] {checkHelper.getColumnNameAndValue(dataRow, new String[] { "wu_code" }), 
	                                                                  checkHelper.getColumnNameAndValue(bsWpWu, new String[] { "wp_code" })
	                       }
	          )
	          );
	     }
	 }
	
}
