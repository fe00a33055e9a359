/*
 * Defines the data model for maintenance headers in eam_dev_mt_hd. Each header has child plan rows
 * from eam_dev_mt_pj, and each plan row has attachment rows. The constructor sets the select
 * statements, default values and verification rules. The plan select is bound to its header
 * through :org_code, :dmd_code and :uk_cyc_type. On save, only inserted plan rows go through the
 * data check and verifyUkStd; on virtual import, every plan row goes through verifyUkStd before
 * the row is marked applied.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value="eam/eamDevMtHd", supportAtt=true)
public class EamDevMtHdModel extends MasterDataModel {

	@Autowired
	private BsService bsService;
	
	public EamDevMtHdModel(){
		
		this.setModelCode("eam_dev_mt_hd");
		
        String selectSql;
		
		// Adds the organization name, the creator and updater names, and the device model name and
		// type to each header. All joins are left joins, so a header with no matching ims_org,
		// user or bs_dev_md row is still returned, with nulls in those columns.
		selectSql =
				 "select eam_dev_mt_hd.*,\n" +
				 "ims_org.org_name,\n" +
				 "vi_created_name.created_name,\n" +
				 "vi_updated_name.updated_name,\n" +
				 "bs_dev_md.dmd_name,bs_dev_md.dmd_type\n" +
				 "from eam_dev_mt_hd\n" +
				 "left join ims_org on eam_dev_mt_hd.org_code = ims_org.org_code\n" +
				 "left join vi_created_name on eam_dev_mt_hd.created_by=vi_created_name.user_code\n" +
				 "left join vi_updated_name on eam_dev_mt_hd.updated_by=vi_updated_name.user_code\n" +
				 "left join bs_dev_md on bs_dev_md.org_code=eam_dev_mt_hd.org_code and bs_dev_md.dmd_code=eam_dev_mt_hd.dmd_code \n"
		;
		
		this.setBaseSelectSql(selectSql);

		// New headers start with is_valid "y" and uk_cyc_type 1; uk_cyc_type is one of the three
		// keys the plan select filters on.
		this.setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
			values.setInt("uk_cyc_type", 1);
		});

		// On update, org_code must relate to ims_org and dmd_code must relate to bs_dev_md.
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org", CoreUtils.bitOr(9L)));
		this.addVerificationRule(new UpdateRelationVerificationRule("dmd_code","bs_dev_md", CoreUtils.bitOr(9L)));

		/*
		 * 设备计划
		 */
		SubDataModel eamDevMtPjModel=new SubDataModel("eam_dev_mt_pj");
		
		// The named parameters take their values from the current header, so only plan rows with
		// the same organization, device model and cycle type are loaded.
		selectSql =
				 "select eam_dev_mt_pj.*,\n" +
				 "ims_org.org_name,\n" +
				 "vi_created_name.created_name,\n" +
				 "vi_updated_name.updated_name\n" +
				 "from eam_dev_mt_pj\n" +
				 "left join ims_org on eam_dev_mt_pj.org_code = ims_org.org_code\n" +
				 "left join vi_created_name on eam_dev_mt_pj.created_by=vi_created_name.user_code\n" +
				 "left join vi_updated_name on eam_dev_mt_pj.updated_by=vi_updated_name.user_code\n" +
				 "where (1=1) "+
				 " and eam_dev_mt_pj.org_code=:org_code and eam_dev_mt_pj.dmd_code=:dmd_code and eam_dev_mt_pj.uk_cyc_type=:uk_cyc_type ";
		
		eamDevMtPjModel.setBaseSelectSql(selectSql);

		// New plan rows default to uk_mtd 1, which verifyUkStd does not check, and to sts zero.
		eamDevMtPjModel.setDefaultValueProvider(values -> {
			values.setInt("uk_mtd", 1);
			values.setNumeric("sts", BigDecimal.ZERO);
		});
		
		// On update, sts must lie between zero and DbConstants.QTY_MAX_VALUE.
		eamDevMtPjModel.addVerificationRule(new UpdateNumberVerificationRule("sts",2048, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		eamDevMtPjModel.addVerificationRule(new UpdateRelationVerificationRule("dmd_code","bs_dev_md", CoreUtils.bitOr(9L)));

		this.add(eamDevMtPjModel);
		
		/*
		 * 设备计划附件
		 */
		SubDataModel imsAttsModel=new ImsAttsDataModel();
		// Attachments hang under each plan row, not under the header.
		eamDevMtPjModel.add(imsAttsModel);
		
	}
	
	/**
	 * Acts only on plan rows being inserted; header rows, plan updates and plan deletes pass
	 * through with no check here, and the superclass hook is not called.
	 */
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {

		//设备计划
		if("eam_dev_mt_pj".equals(event.getModel().getModelCode())){
			if(!"insert".equals(event.getUpdateType()))
				return;

			DataRow dataRow=event.getCurrentRow();

			// The plan row is checked against the eam_dev_mt_hd rules before its uk_std is
			// validated.
			checkHelper.checkData("eam_dev_mt_hd",dataRow, 9);

			verifyUkStd(dataRow);

		}
		
	}

	/**
	 * Runs for every imported row: checkVirtualImportRow runs first, then verifyUkStd runs for
	 * plan rows. Unlike the save path, this covers all plan rows, not only inserts, and the event
	 * is marked applied even when no plan check ran.
	 */
	protected void beforeVirtualImportRow(ImportRowEventObject event) {

		checkVirtualImportRow(event);
		
		//设备计划
		if("eam_dev_mt_pj".equals(event.getModel().getModelCode())){
			DataRow dataRow=event.getCurrentRow();
			
			verifyUkStd(dataRow);

		}
		
		event.setApplied(true);

	}

	/**
	 * When uk_mtd is 2, uk_std must pass checkDataRow and is then sent as aStdValue, with
	 * aCompValue 0, to bsService.valueWithInStdRange. Any other uk_mtd, such as the default 1,
	 * leaves uk_std unchecked.
	 */
	private void verifyUkStd(DataRow row){
		int ukMtd=row.getInt("uk_mtd");
		String ukStd=row.getString("uk_std");
		
		if(ukMtd==2){

			checkHelper.checkDataRow(row, "uk_std", 3);

			DataRowImpl dataRow=new DataRowImpl();

			dataRow.setString("aStdValue", ukStd);
			dataRow.setInt("aCompValue", 0);
			bsService.valueWithInStdRange(dataRow);

		}
	}




	
}
