/*
 * Configures the master data model for work-center rows in bs_wc, with three child blocks: jobs
 * (bs_wu), devices (bs_dev) and staff (bs_wc_emp). Each child query filters on the parent's
 * :org_code and :wc_code. The constructor registers the queries, defaults, relation checks and
 * delete-reference checks. beforeUpdateRow and beforeVirtualImportRow fill erp_wc_code and check
 * staff rows against bs_emp, using the parent's org, work center and optional department.
 * afterImport flags duplicate org/work-center/employee rows after a virtual staff import and
 * empties rows that already carry updated_date before the import result is rebuilt.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@DataModel("bs/bsWc")
public class BsWcModel extends MasterDataModel{
	public BsWcModel() {
		// 初始化方法
		setModelCode("bs_wc");
		// Every join is a left join, so a work center is still listed when its org, process,
		// department or user-name rows are missing. The bs_pt and ims_dept joins also match on
		// org_code, so a code reused in another org is not picked up.
		setBaseSelectSql("select bs_wc.*,\n"
				+ "bs_pt.pt_name ,ims_dept.dept_name,\n"
				+ "ims_org.org_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from bs_wc\n"
				+ "left join ims_org on bs_wc.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_wc.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_wc.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_pt on bs_wc.pt_code =bs_pt.pt_code and bs_pt.org_code =bs_wc.org_code \n"
				+ "left join ims_dept on ims_dept.dept_code = bs_wc.dept_code and ims_dept.org_code =bs_wc.org_code");
		// The default-value provider puts is_valid = "y" into the value row.
		setDefaultValueProvider((values) -> {
			values.setString("is_valid", "y");
		});
		// Updates locate the row by the pair wc_code and dept_code, not by a single column.
		setUpdateWhereColumns(new String[] {"wc_code", "dept_code"});
		
		// org_code, pt_code and dept_code are each checked against ims_org, bs_pt and ims_dept,
		// all with the same flag value from CoreUtils.bitOr(9L).
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		//工艺记录
		this.addVerificationRule(new UpdateRelationVerificationRule("pt_code", "bs_pt", CoreUtils.bitOr(9L)));
		// The seven DeleteReferenceVerificationRule entries after this line each name a table that
		// is checked for references when a row is deleted.
		this.addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));
		//固定资产
		this.addVerificationRule(new DeleteReferenceVerificationRule("bs_fixtp_mas"));
		//制造令
		this.addVerificationRule(new DeleteReferenceVerificationRule("bs_mo_mas"));
		//作业
		this.addVerificationRule(new DeleteReferenceVerificationRule("bs_wu_mas"));
		//设备
		this.addVerificationRule(new DeleteReferenceVerificationRule("bs_dev_mas"));
		//制令统筹维护
		this.addVerificationRule(new DeleteReferenceVerificationRule("bs_mo_tpwp_mas"));
		//工次排配
		this.addVerificationRule(new DeleteReferenceVerificationRule("mas_mo_job_dt"));
		//生产重工统筹
		this.addVerificationRule(new DeleteReferenceVerificationRule("mes_mo_lbwp_sub"));
		
		//作业
		SubDataModel bsWuModel = new SubDataModel("bs_wu");
		// Jobs reach the work center through bs_wu_mas.wc_code. The where clause tests bs_wu_mas
		// columns, so a job with no bs_wu_mas row drops out even though the join is a left join.
		bsWuModel.setBaseSelectSql("select bs_wu.*,bs_wu_mas.is_bp ,bs_wu_mas.wc_code ,bs_wu_mas.wait_loc_code ,bs_wc.wc_name,"
				+ "vi_created_name.created_name,vi_updated_name.updated_name\n"
				+ "from bs_wu \n"
				+ "left join bs_wu_mas on bs_wu_mas.wu_code = bs_wu.wu_code and bs_wu_mas.org_code =bs_wu.org_code\n"
				+ "left join bs_wc on bs_wc.wc_code=bs_wu_mas.wc_code and bs_wc.org_code=bs_wu_mas.org_code\n"
				+ "left join vi_created_name on bs_wu.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_wu.updated_by=vi_updated_name.user_code\n"
				+ "where bs_wu.org_code=:org_code and bs_wu_mas.org_code=:org_code and bs_wu_mas.wc_code=:wc_code "
		);
		// wu_code must exist in bs_wu; wu_name is passed to the rule as an extra column.
		bsWuModel.addVerificationRule(new UpdateRelationVerificationRule("wu_code", "bs_wu", CoreUtils.bitOr(9L),"wu_name"));
		add(bsWuModel);
		//设备
		SubDataModel bsDevModel = new SubDataModel("bs_dev");
		// The inner joins mean a device without a bs_dev_mas row or a bs_dev_md row is not listed.
		// Only rows with is_valid = 'y' whose master row names this work center are returned.
		bsDevModel.setBaseSelectSql("select bs_dev.*,bs_dev_md.dmd_name,bs_wu.wu_name,vi_created_name.created_name,vi_updated_name.updated_name \n"
				+ "from bs_dev\n"
				+ "inner join bs_dev_mas on bs_dev_mas.dev_code=bs_dev.dev_code and bs_dev_mas.org_code=bs_dev.org_code\n"
				+ "inner join bs_dev_md on bs_dev_md.dmd_code =bs_dev.dmd_code  and bs_dev_md.org_code=bs_dev.org_code\n"
				+ "left join bs_wu on bs_dev.wu_code=bs_wu.wu_code and bs_wu.org_code=bs_dev.org_code \n"
				+ "left join vi_created_name on bs_dev.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_dev.updated_by=vi_updated_name.user_code\n"
				+ "where bs_dev.org_code =:org_code and bs_dev.is_valid ='y'\n"
				+ "and bs_dev_mas.wc_code =:wc_code ");
		bsDevModel.addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev", CoreUtils.bitOr(9L),"dev_name"));
		add(bsDevModel);
		//人员区块
		SubDataModel bsWcEmpModel = new SubDataModel("bs_wc_emp");
		// bs_emp is joined on em_code alone, with no org_code condition, unlike the other joins in
		// this file.
		bsWcEmpModel.setBaseSelectSql("select bs_wc_emp.*,bs_emp.em_name \n" + 
				"from bs_wc_emp\n" + 
				"left join bs_emp on bs_wc_emp.em_code =bs_emp.em_code\n" + 
				"where bs_wc_emp.wc_code =:wc_code and bs_wc_emp.org_code =:org_code\n");
				
		bsWcEmpModel.addVerificationRule(new UpdateRelationVerificationRule("em_code", "bs_emp", CoreUtils.bitOr(9L),"em_name"));
		
		// The model is registered under "bs_wc_emp". The hooks below use getModel("bs_wc_emp") and
		// compare by identity to find this block's events.
		add(bsWcEmpModel);
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// The parent row is read for every event but used only in the staff branch.
		DataRow parentRow = event.getParentRow();

		// Runs only for new master rows. An empty erp_wc_code takes the row's own wc_code, so
		// wc_code "WC01" with no erp_wc_code is saved with erp_wc_code "WC01".
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			DataRow currentRow = event.getCurrentRow();
			// 没有erp_wc_code（erp工作中心代码）时，给个初始值
			if (currentRow.notExistsOrIsEmpty("erp_wc_code")) {
				currentRow.setString("erp_wc_code", currentRow.getString("wc_code"));
			}
			// pt_code is checked with flag 3L only on insert; updates do not repeat this check.
			checkHelper.checkDataRow(currentRow, "pt_code", 3L);
		}
		
		
		if (event.getModel() == this.getModel("bs_wc_emp")) {
			if ("insert".equals(event.getUpdateType())) {
				DataRow currentRow = event.getCurrentRow();
				// Same default as for the master row, but wc_code is read from the staff row
				// itself, not from the parent.
				if (currentRow.notExistsOrIsEmpty("erp_wc_code")) {
					currentRow.setString("erp_wc_code", currentRow.getString("wc_code"));
				}
			}
			
			// Both inserts and updates of staff rows are checked; deletes skip this block.
			if ("insert".equals(event.getUpdateType())||"update".equals(event.getUpdateType())) {
				String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
				String wcCode = DataRowUtils.getStringOrOld(parentRow, "wc_code");
				String deptCode = DataRowUtils.getStringOrOld(parentRow, "dept_code");

				DataRow currentRow = event.getCurrentRow();
				String emCode = DataRowUtils.getStringOrOld(currentRow, "em_code");

				DataRow checkRow = DataRowImpl.create();
				checkRow.setString("org_code", orgCode);
				checkRow.setString("em_code", emCode);
				checkRow.setString("wc_code", wcCode);
				// dept_code becomes a criterion only when the parent has one, so a work center
				// without a department checks on org, employee and work center alone.
				if(StringUtils.isNotEmpty(deptCode)){
					checkRow.setString("dept_code", deptCode);
				}
				// Looks the employee up in bs_emp with the assembled criteria and a fixed flag
				// value.
				checkHelper.checkData("bs_emp", checkRow, 67121673L);
			}
		}
	}
	
	
	@Override
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		// The base handling runs first. Then only inserts that have a current row go on.
		super.beforeVirtualImportRow(event);
		
		if(!("insert".equals(event.getUpdateType()))) {
			return;
		}
		
		DataRow parentRow = event.getParentRow();
		DataRow currentRow = event.getCurrentRow();
		
		if(null == currentRow) {
			return;
		}
		
		// Only imported staff rows that carry the _import_type_ key are checked. The insert test
		// repeats the early return above.
		if ((event.getModel() == this.getModel("bs_wc_emp")) && "insert".equals(event.getUpdateType()) && event.getCurrentRow().exists("_import_type_")) {
			// em_code must be present before the bs_emp check is built.
			checkHelper.checkDataRow(currentRow, new String[] {"em_code"}, 3L);

			DataRow checkRow = DataRowImpl.create();
			checkRow.setString("org_code", parentRow.getString("org_code"));
			checkRow.setString("em_code", currentRow.getString("em_code"));
			checkRow.setString("wc_code", parentRow.getString("wc_code"));
			// Same optional department rule as in beforeUpdateRow: an empty dept_code is left out
			// of checkRow.
			if(parentRow.existsAndNotEmpty("dept_code")) {
				checkRow.setString("dept_code", parentRow.getString("dept_code"));
			}
			checkHelper.checkData("bs_emp", checkRow, 67121673L);

		}
	}
	
	// 导入逻辑
	protected void afterImport(final DataRow importParams, final DataRow result) {
		// Acts only on the import step of a virtual import of the staff block.
		if ("import".equals(importParams.getString("step"))
				&& "y".equals(importParams.getString("virtual_import")) 
				&& "bs_wc_emp".equals(importParams.getString("model_code"))) {
			Map<String, String> map = new HashMap<String, String>(16);
			DataTable dataTable = null;
			DataTable excelDataTable = result.getObject("result_data", DataTable.class);
			// Grid rows already on screen are merged with the spreadsheet rows. When the grid is
			// empty or absent, the spreadsheet rows are used alone.
			if (importParams.exists("bs_wc_emp")) {
				DataTable gridDataTable = importParams.getObject("bs_wc_emp", DataTable.class);
				if (gridDataTable.isEmpty()) {
					dataTable = excelDataTable;
				} else {
					dataTable = gridDataTable.mergeDataTable(excelDataTable);
				}
			} else {
				dataTable = excelDataTable; 
			}
			List<String> columnCodes = new ArrayList<String>();
			for (DataRowImpl row : dataTable.getRows()) {
				// Rows that already carry an error are skipped and never claim a key in the map.
				if (row.notExistsOrIsEmpty("_error_message_")) { 
					if(row.existsAndNotEmpty("org_code")) {
						columnCodes.add("org_code");
					}
					if(row.existsAndNotEmpty("wc_code")) {
						columnCodes.add("wc_code");
					}
					if(row.existsAndNotEmpty("em_code")) {
						columnCodes.add("em_code");
					}
					// The key is built from whichever of org_code, wc_code and em_code are
					// non-empty. The first row with a key keeps it. Any later row with the same
					// key gets the "common.record.multi.column.exists" error. For example, two
					// rows with O1/W1/E1 leave the first intact and flag the second.
					String unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
					String isUnique = map.get(unique);
					if ("y".equals(isUnique)) {
						row.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
					} else {
						map.put(unique, "y");
					}

					// Clearing happens after the key is stored. A saved row still occupies its
					// key, so a new spreadsheet row with the same org, work center and employee is
					// flagged as a duplicate.
					if (row.existsAndNotEmpty("updated_date")) {
						// 删除已存在记录
						row.clear();
					}
					// The column list is reused for each row, so it must be emptied here, or the
					// next row's key would repeat column names.
					columnCodes.clear();
				}
			}

			// Runs after all error marks and clears, so the rebuilt result reflects them.
			importHelper.rebuildResult(importParams, result);
		}
	}
}
