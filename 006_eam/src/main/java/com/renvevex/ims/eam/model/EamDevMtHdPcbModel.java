/*
 * Shows the same maintenance headers and plans as a view limited to maintain_depart '2', with
 * extra columns kept in the parallel tables eam_dev_mt_hd_pcb and eam_dev_mt_pj_pcb. Reads start
 * from the pcb tables and inner join the main tables, so a main row with no pcb companion is not
 * shown. Writes target eam_dev_mt_hd and eam_dev_mt_pj. beforeUpdateRow copies each insert, update
 * or delete into the matching pcb table, then runs the insert-time plan checks and verifyUkStd.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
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

@DataModel(value="eam/eamDevMtHdPcb", supportAtt=true)
public class EamDevMtHdPcbModel extends MasterDataModel {
	
	@Autowired
	private BsService bsService;
	
	public EamDevMtHdPcbModel(){
		
		// The model code differs from the table name, so header rows are written to the shared
		// eam_dev_mt_hd table, while beforeUpdateRow recognises them by comparing the model with
		// this.
		this.setModelCode("eam_dev_mt_hd_pcb");
		this.setTableName("eam_dev_mt_hd");
		
        String selectSql;
		
		// Only maintain_depart comes from the pcb table. The inner join on org_code, dmd_code and
		// uk_cyc_type means the pcb row and the header row must agree on all three.
		selectSql =
				"select eam_dev_mt_hd_pcb.maintain_depart,eam_dev_mt_hd.*,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name,\n" +
				"bs_dev_md.dmd_name,bs_dev_md.dmd_type\n" +
				"from eam_dev_mt_hd_pcb\n" +
				"inner join eam_dev_mt_hd on eam_dev_mt_hd.org_code = eam_dev_mt_hd_pcb.org_code and eam_dev_mt_hd.dmd_code = eam_dev_mt_hd_pcb.dmd_code and eam_dev_mt_hd.uk_cyc_type = eam_dev_mt_hd_pcb.uk_cyc_type\n" +
				"left join ims_org on eam_dev_mt_hd_pcb.org_code = ims_org.org_code\n" +
				"left join vi_created_name on eam_dev_mt_hd_pcb.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on eam_dev_mt_hd_pcb.updated_by=vi_updated_name.user_code\n" +
				"left join bs_dev_md on bs_dev_md.org_code=eam_dev_mt_hd.org_code and bs_dev_md.dmd_code=eam_dev_mt_hd.dmd_code \n" +
				"where eam_dev_mt_hd_pcb.maintain_depart = '2' \n"
		;

		this.setBaseSelectSql(selectSql);

		// Defaulting maintain_depart to 2 matches the where clause, so a new header's pcb row
		// falls inside this view.
		this.setDefaultValueProvider(values -> {
			values.setInt("maintain_depart", 2);
		});

		this.setUpdateWhereColumns();

		this.addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org", CoreUtils.bitOr(9L)));
		this.addVerificationRule(new UpdateRelationVerificationRule("dmd_code","bs_dev_md", CoreUtils.bitOr(9L)));

		// The two pcb tables are declared parallel to the main ones, and beforeUpdateRow writes
		// their rows alongside each header or plan change.
		this.setParallelTables(new String[]{"eam_dev_mt_hd_pcb","eam_dev_mt_pj_pcb"});
		/*
		 * 设备计划
		 */
		SubDataModel eamDevMtPjModel=new SubDataModel("eam_dev_mt_pj");
		
		// The plan join adds pj_code to the three header keys, so a pcb plan row pairs with the
		// main plan row that has the same organization, device model, cycle type and plan code.
		// is_file_control is the only column taken from the pcb side.
		selectSql =
				"select eam_dev_mt_pj_pcb.is_file_control,eam_dev_mt_pj.*,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from eam_dev_mt_pj_pcb\n" +
				"inner join eam_dev_mt_pj on eam_dev_mt_pj.org_code = eam_dev_mt_pj_pcb.org_code and eam_dev_mt_pj.dmd_code = eam_dev_mt_pj_pcb.dmd_code and eam_dev_mt_pj.uk_cyc_type = eam_dev_mt_pj_pcb.uk_cyc_type and eam_dev_mt_pj.pj_code = eam_dev_mt_pj_pcb.pj_code\n" +
				"left join ims_org on eam_dev_mt_pj_pcb.org_code = ims_org.org_code\n" +
				"left join vi_created_name on eam_dev_mt_pj_pcb.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on eam_dev_mt_pj_pcb.updated_by=vi_updated_name.user_code\n" +
				"where    eam_dev_mt_pj_pcb.org_code=:org_code and eam_dev_mt_pj_pcb.dmd_code=:dmd_code and eam_dev_mt_pj_pcb.uk_cyc_type=:uk_cyc_type ";

		eamDevMtPjModel.setBaseSelectSql(selectSql);

		// New plan rows default is_file_control to "y". Unlike the plain header model, uk_mtd and
		// sts get no default here, so verifyUkStd sees whatever value the row carries.
		eamDevMtPjModel.setDefaultValueProvider( values -> {
			values.setString("is_file_control", "y");
		});

		eamDevMtPjModel.setUpdateWhereColumns();

		eamDevMtPjModel.addVerificationRule(new UpdateNumberVerificationRule("sts",2048, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		eamDevMtPjModel.addVerificationRule(new UpdateRelationVerificationRule("dmd_code","bs_dev_md", CoreUtils.bitOr(9L)));
		
		this.add(eamDevMtPjModel);
		
		/*
		 * 设备计划附件
		 */
		SubDataModel imsAttsModel=new ImsAttsDataModel();
		eamDevMtPjModel.add(imsAttsModel);
		
	}
	
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// The superclass hook runs first, before any pcb row is written.
		super.beforeUpdateRow(event);

		DataRow currentRow=event.getCurrentRow();
		String updateType = event.getUpdateType();
		String update="update";
		String insert="insert";
		String delete="delete";

		// 本模型
		if(event.getModel()==this){

			String table="eam_dev_mt_hd_pcb";

			if(delete.equals(updateType)){//删除
				//存在的话，就删除
				existsAndDelete(table,currentRow);
			}
			if(update.equals(updateType)||insert.equals(updateType)){//编辑或插入
				//不存在的话，就插入，存在的话，修改替换
				insertOrUpdate(table,currentRow);
			}
		}

		//设备计划
		if("eam_dev_mt_pj".equals(event.getModel().getModelCode())){

			// pj_code and org_code are set on the row from DataRowUtils.getObjectOrOld before the
			// pcb write, so the pcb row carries both keys that its join to eam_dev_mt_pj uses,
			// whatever the update type.
			DataRow dataRow=event.getCurrentRow();
			dataRow.setObject("pj_code", DataRowUtils.getObjectOrOld(currentRow, "pj_code"));
			dataRow.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));

			String table="eam_dev_mt_pj_pcb";

			if(update.equals(updateType)||insert.equals(updateType)){//编辑或插入
				//不存在的话，就插入，存在的话，修改替换
				insertOrUpdate(table,dataRow);
			}
			if(delete.equals(updateType)){//删除
				//存在的话，就删除
				existsAndDelete(table,dataRow);
			}

			// The pcb write has already been issued for every update type; only inserts go on to
			// the header data check and verifyUkStd.
			if(!"insert".equals(event.getUpdateType()))
				return;
			
			checkHelper.checkData("eam_dev_mt_hd",dataRow, 9);
			
			verifyUkStd(dataRow);
			
		}
		
	}

	/**
	 * Import rows are checked first, plan rows then go through verifyUkStd, and the event is
	 * always marked applied at the end.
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
	 * Only uk_mtd 2 triggers the check: uk_std must pass checkDataRow and is then sent as
	 * aStdValue, with aCompValue 0, to bsService.valueWithInStdRange. For example, uk_mtd 1 skips
	 * both steps, while uk_mtd 2 sends the row's uk_std string through both.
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
