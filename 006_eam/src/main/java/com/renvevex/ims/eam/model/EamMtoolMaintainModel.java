/*
 * Exposes the eam_uk_hd plan header, listed only for cycle types 2 to 7 and model source 2,
 * together with its detail, tension, planeness and attachment sub-models, as one master data model
 * plus several POST endpoints. The constructor fixes the SQL, defaults, verification rules and
 * sub-model tree that the inherited update machinery then drives. On insert, beforeUpdateRow fills
 * dates, the source flag, a generated uk_code and, for imports, the model code; afterUpdateRow
 * then builds import details and enforces the tension/planeness limit. Value entry on update
 * recomputes the tension item's device status, which afterUpdate reads back into the response.
 * Spot-check state changes are delegated to EamMtoolSpotCheckService.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolSpotCheckService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Range;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * supportAtt enables attachments on the master; detail attachments are added separately through
 * ImsAttsDataModel and the dt_atts sub-model.
 */
@DataModel(value = "eam/eamMtoolMaintain", supportAtt = true)
public class EamMtoolMaintainModel extends MasterDataModel {

	/**
	 * Supplies generated document codes, week boundaries and standard-range checks used during
	 * insert and import.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * Handles the spot-check workflow steps and attachment lookup that the endpoints forward to.
	 */
	@Autowired
	private EamMtoolSpotCheckService eamMtoolSpotCheckService;
	
	@Autowired
	private FormatHelper formatHelper;
	
	/**
	 * The four constants are the check_type values modifyEamUk dispatches on; value 4 has no
	 * branch and leaves the result row empty.
	 */
	private static final int START_SPOT_CHECK = 1;// 1.开始点检
	private static final int CONFIRM_STRART_SPOT_CHECK = 2;// 2.确认开始点检
	private static final int COMPLETE_SPOT_CHECK = 3;// 3.完成点检
	private static final int CHECK_BEFORE_COMPLETE = 5;// 5.完成点检前的校验
	
	public EamMtoolMaintainModel() {
		setModelCode("eam_uk_hd");
		// The WHERE clause keeps plan_type 1 rows only once uk_stat is not 0, while plan_type 2
		// rows show in any status; inserts here default plan_type to 2 and force eam_model_src to
		// 2, so new rows match this filter.
		setBaseSelectSql("select eam_uk_hd.*,\n" +
				"bs_mtool.mtool_code,bs_mtool.mtool_name,bs_mtool.pl_code,bs_mtool.dev_code,bs_wp.wp_code,ims_user.user_name,\n" +
				"bs_mtool_md.mmd_name,bs_mtool_md.mmd_type,\n" +
				"bs_pl.pl_name,\n" +
				"bs_dev.dev_name,\n" +
				"bs_wp.wp_name,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from eam_uk_hd\n" +
				"left join ims_org on eam_uk_hd.org_code = ims_org.org_code\n" +
				"left join vi_created_name on eam_uk_hd.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on eam_uk_hd.updated_by=vi_updated_name.user_code\n" +
				"left join bs_mtool on eam_uk_hd.org_code=bs_mtool.org_code and eam_uk_hd.ref_code=bs_mtool.mtool_code\n" +
				"left join bs_mtool_md on eam_uk_hd.org_code=bs_mtool_md.org_code and eam_uk_hd.eam_model_code=bs_mtool_md.mmd_code\n" +
				"left join bs_pl on bs_mtool.org_code=bs_pl.org_code and bs_mtool.pl_code=bs_pl.pl_code\n" +
				"left join bs_dev on bs_mtool.org_code=bs_dev.org_code and bs_mtool.dev_code=bs_dev.dev_code\n" +
				"left join bs_wp on bs_mtool.org_code=bs_wp.org_code and bs_mtool.wp_code=bs_wp.wp_code\n" +
				"left join ims_user on eam_uk_hd.uk_user = ims_user.user_code\n" +
				"where eam_uk_hd.uk_cyc_type in (2,3,4,5,6,7) and eam_uk_hd.eam_model_src=2 and (eam_uk_hd.plan_type=1 and eam_uk_hd.uk_stat<>0 or eam_uk_hd.plan_type=2)\n"); // 点巡保养计划
		// Defaults apply to new header rows: cycle type 2 (weekly, per calUkPeDateDefaultValue's
		// labels) and status, result and sick flags set to their initial values.
		setDefaultValueProvider((values) -> {
			values.setInt("uk_cyc_type", 2);
			values.setInt("uk_rs",0);
			values.setInt("pir", 0);
			values.setInt("uk_stat", 0);
			values.setInt("plan_type", 2); // 点巡检计划
			values.setString("is_sick", "n");
		});

		// Each relation rule ties a header column to a master table; the DataRowImpl blocks below
		// pair the referenced table's key column with this row's column when the names differ.
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		{
			DataRowImpl r = new DataRowImpl();
			// bs_mtool's mtool_code is matched against this row's ref_code, the same column the
			// base SELECT joins bs_mtool on.
			r.put("mtool_code", "ref_code");
			addVerificationRule(new UpdateRelationVerificationRule("ref_code", "bs_mtool", CoreUtils.bitOr(4105L), r));
		}
		{
			DataRowImpl r = new DataRowImpl();
			r.put("mmd_code", "eam_model_code");
			addVerificationRule(new UpdateRelationVerificationRule("eam_model_code", "bs_mtool_md",  CoreUtils.bitOr(9L), r));
		}
		{
			DataRowImpl r = new DataRowImpl();
			r.put("user_code", "uk_user");
			addVerificationRule(new UpdateRelationVerificationRule("uk_user", "ims_user",  CoreUtils.bitOr(9L), r ));
		}
		// stop_ts, stop_pts and pre_day share one numeric rule with the same flag set as the date
		// checks further down.
		addVerificationRule(new UpdateNumberVerificationRule("stop_ts", 4097L));
		addVerificationRule(new UpdateNumberVerificationRule("stop_pts", 4097L));
		addVerificationRule(new UpdateNumberVerificationRule("pre_day", 4097L));
		// uk_code is listed as auto-coded, yet beforeUpdateRow also sets it explicitly from
		// bsService.createCode with rule EAM_UK_CODE before the insert.
		setAutoCodeColumns(new String[] { "uk_code" });
		setUpdateWhereColumns(new String[] { "uk_stat", "eam_model_code", "mmd_type" });
		// The detail SELECT joins eam_uk_hd so every detail row carries eam_model_code, which the
		// nested dt_atts query binds as :eam_model_code.
		SubDataModel dtModel = new SubDataModel("eam_uk_dt");
		dtModel.setBaseSelectSql("select eam_uk_dt.*,eam_uk_hd.eam_model_code,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from eam_uk_dt\n" +
				"left join ims_org on eam_uk_dt.org_code = ims_org.org_code\n" +
				"left join vi_created_name on eam_uk_dt.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on eam_uk_dt.updated_by=vi_updated_name.user_code\n" +
				" left join eam_uk_hd on eam_uk_hd.org_code =eam_uk_dt.org_code and eam_uk_hd.uk_code = eam_uk_dt.uk_code" +
				" where eam_uk_dt.org_code = :org_code and eam_uk_dt.uk_code = :uk_code");
		// Detail defaults start pj_type and uk_dev_stat at 0; uk_dev_stat is later rewritten by
		// updateUkDevStat or by the tension calculation.
		dtModel.setDefaultValueProvider((values) -> {
			values.setInt("uk_cyc_type", 2);
			values.setInt("pj_type", 0);
			values.setInt("uk_dev_stat", 0);  
		});
		dtModel.addVerificationRule(new UpdateNumberVerificationRule("uk_dpart", 4097L));
		// seq is numbered per plan starting from 1; generateDetail4Mtool assigns the same i + 1
		// numbering itself when it inserts details directly.
		dtModel.setAutoIncColumnCode("seq");
		dtModel.setAutoIncBaseNum(1);

		dtModel.add(new ImsAttsDataModel());
		add(dtModel);
		{
			// Tension readings hang off the header (org_code, uk_code) rather than a detail seq;
			// generateDetail4Mtool creates five of them, and calUkDevStatByTension reads them
			// back.
			SubDataModel m = new SubDataModel("eam_uk_dt_tension");
			m.setBaseSelectSql("select eam_uk_dt_tension.*,\n" +
					"ims_org.org_name,\n" +
					"vi_created_name.created_name,\n" +
					"vi_updated_name.updated_name\n" +
					"from eam_uk_dt_tension\n" +
					"left join ims_org on eam_uk_dt_tension.org_code = ims_org.org_code\n" +
					"left join vi_created_name on eam_uk_dt_tension.created_by=vi_created_name.user_code\n" +
					"left join vi_updated_name on eam_uk_dt_tension.updated_by=vi_updated_name.user_code\n" +
					"where eam_uk_dt_tension.org_code = :org_code and eam_uk_dt_tension.uk_code = :uk_code");
			add(m);
		}
		{
			// Planeness points default to "n" for a through e, matching what generateDetail4Mtool
			// writes for imported plans.
			SubDataModel m = new SubDataModel("eam_uk_dt_planeness");
			m.setBaseSelectSql("select eam_uk_dt_planeness.*,\n" +
					"ims_org.org_name,\n" +
					"vi_created_name.created_name,\n" +
					"vi_updated_name.updated_name\n" +
					"from eam_uk_dt_planeness\n" +
					"left join ims_org on eam_uk_dt_planeness.org_code = ims_org.org_code\n" +
					"left join vi_created_name on eam_uk_dt_planeness.created_by=vi_created_name.user_code\n" +
					"left join vi_updated_name on eam_uk_dt_planeness.updated_by=vi_updated_name.user_code\n" +
					"where eam_uk_dt_planeness.org_code = :org_code and eam_uk_dt_planeness.uk_code = :uk_code");
			m.setDefaultValueProvider((values) -> {
				values.setString("point_a", "n");
				values.setString("point_b", "n");
				values.setString("point_c", "n");
				values.setString("point_d", "n");
				values.setString("point_e", "n");	
			});
			m.setAutoIncColumnCode("planeness_point");
			m.setAutoIncBaseNum(1);
			add(m);
		}
		{
			// dt_atts reads ims_atts rows linked to the template project in eam_mtool_mt_pj, not
			// to the plan itself, so each detail shows the attachments of its source project.
			SubDataModel m = new SubDataModel("dt_atts");
			m.setTableName("ims_atts");
			m.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
					"from ims_atts\n" +
					"left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
					"left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
					" join eam_mtool_mt_pj on eam_mtool_mt_pj.global_id=ims_atts.att_ref_id where eam_mtool_mt_pj.org_code=:org_code and eam_mtool_mt_pj.mmd_code=:eam_model_code "+
					" and eam_mtool_mt_pj.uk_cyc_type=:uk_cyc_type and eam_mtool_mt_pj.pj_code=:pj_code ");
			// Added under the detail model, not the header, because its parameters pj_code and
			// uk_cyc_type come from a detail row.
			dtModel.add(m);
		}

	}
	
	/**
	 * 根据保养日期和保养周期计算保养截止日期
	 * 
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/getDefaultUkPeDateValue", method = RequestMethod.POST)
	public DataRow getDefaultUkPeDateValue(@RequestBody Params params) {
		// Both values are required; uk_cyc_type selects which period end calUkPeDateDefaultValue
		// returns.
		Date ukPbDate = checkHelper.checkParamsAndGetValue(params, "uk_pbdate", 3L, Date.class);
		int ukCycType = checkHelper.checkParamsAndGetValue(params, "uk_cyc_type", 3L, Integer.class);
		
		Date ukPeDate = calUkPeDateDefaultValue(ukPbDate, ukCycType);
		DataRow rs = DataRowImpl.create();
		// Returned as formatted text so the client can drop it into the uk_pedate field directly.
		rs.setString("uk_pedate", formatHelper.formatDateTime(ukPeDate));
		return rs;
	}

	/**
	 * 根据设备模型、点检周期获取模型点检项目
	 * 
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/getMtoolMtPjData", method = RequestMethod.POST)
	public DataTable getMtoolMtPjData(@RequestBody Params params) {
		// All three keys must be present because the query binds each of them.
		checkHelper.checkDataRow(params, new String[] { "org_code", "mmd_code", "uk_cyc_type" }, 3L);
		// The is_valid filter sits in WHERE, so project items with no matching eam_mtool_mt_hd row
		// are dropped despite the left join; only items from a valid template header are returned.
		String sql = "select eam_mtool_mt_pj.org_code, eam_mtool_mt_pj.mmd_code, eam_mtool_mt_pj.uk_cyc_type, eam_mtool_mt_pj.pj_code, \n"
				+ "eam_mtool_mt_pj.pj_name, eam_mtool_mt_pj.mtool_pj_type, eam_mtool_mt_pj.uk_mtd, eam_mtool_mt_pj.uk_std, eam_mtool_mt_pj.sts \n"
				+ "from eam_mtool_mt_pj \n"
				+ "left join eam_mtool_mt_hd on eam_mtool_mt_hd.org_code = eam_mtool_mt_pj.org_code \n"
				+ "and eam_mtool_mt_hd.mmd_code = eam_mtool_mt_pj.mmd_code \n"
				+ "and eam_mtool_mt_hd.uk_cyc_type = eam_mtool_mt_pj.uk_cyc_type \n"
				+ "where eam_mtool_mt_pj.org_code=:org_code and eam_mtool_mt_pj.mmd_code=:mmd_code \n"
				+ "and eam_mtool_mt_pj.uk_cyc_type=:uk_cyc_type and eam_mtool_mt_hd.is_valid='y'";
		DataTable result = masterDaoHelper.select(sql, params);
		if (result.isNotEmpty()) {
			// Each selected project row already holds org_code, mmd_code, uk_cyc_type and pj_code,
			// so the row itself is passed as the parameter set for its attachment query.
			sql = "select ims_atts.*  from ims_atts\n" +
					" join eam_mtool_mt_pj on eam_mtool_mt_pj.global_id=ims_atts.att_ref_id where eam_mtool_mt_pj.org_code=:org_code and eam_mtool_mt_pj.mmd_code=:mmd_code "+
					" and eam_mtool_mt_pj.uk_cyc_type=:uk_cyc_type and eam_mtool_mt_pj.pj_code=:pj_code ";
			for (DataRow pjRow : result.getRows()) {
				DataTable dtAtts = masterDaoHelper.select(sql, pjRow);
				if (dtAtts.isNotEmpty()) {
					pjRow.setObject("dt_atts", dtAtts);
				} else {
					// An empty table is stored rather than leaving the key absent, so every
					// returned project row has a dt_atts entry.
					pjRow.setObject("dt_atts", new DataTable());
				}
			}
		}
			
		return result;
	}
	/**
	 * 根据项目编码、设备模型，获取模型点检项目
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/getPjData", method = RequestMethod.POST)
	public DataTable getPjData(@RequestBody Params params) {
		// Only pj_code and org_code are checked here; the query also binds mmd_code and
		// uk_cyc_type from params, and it uses the same valid-header filter as getMtoolMtPjData.
		checkHelper.checkParams(params,"pj_code",3L);
		checkHelper.checkParams(params,"org_code",3L);
		String sql = "select eam_mtool_mt_pj.org_code, eam_mtool_mt_pj.mmd_code, eam_mtool_mt_pj.uk_cyc_type, eam_mtool_mt_pj.pj_code, \n"
				+ "eam_mtool_mt_pj.pj_name, eam_mtool_mt_pj.mtool_pj_type, eam_mtool_mt_pj.uk_mtd, eam_mtool_mt_pj.uk_std, eam_mtool_mt_pj.sts \n"
				+ "from eam_mtool_mt_pj \n"
				+ "left join eam_mtool_mt_hd on eam_mtool_mt_hd.org_code = eam_mtool_mt_pj.org_code \n"
				+ "and eam_mtool_mt_hd.mmd_code = eam_mtool_mt_pj.mmd_code \n"
				+ "and eam_mtool_mt_hd.uk_cyc_type = eam_mtool_mt_pj.uk_cyc_type \n"
				+ "where eam_mtool_mt_pj.org_code=:org_code and eam_mtool_mt_pj.pj_code=:pj_code \n"
				+ "and eam_mtool_mt_pj.mmd_code=:mmd_code \n"
				+ "and eam_mtool_mt_pj.uk_cyc_type=:uk_cyc_type and eam_mtool_mt_hd.is_valid='y'";
		DataTable result = masterDaoHelper.select(sql, params);
		return result;
	}

	/**
	 * 获取保养项目的附件
	 * 
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/getEamMtoolMjAtts", method = RequestMethod.POST)
	public DataTable getEamMtoolMjAtts(@RequestBody Params params) {
		// Delegates entirely to the spot-check service; parameter checks, if any, happen there.
		DataTable dataTable = eamMtoolSpotCheckService.getEamMtoolMjAtts(params);
		return dataTable;
	}

	/**
	 * 修改保养单 【开始点检】【确认开始点检】【完成点检】
	 * 
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/modifyEamUk", method = RequestMethod.POST)
	public DataRow modifyEamUk(@RequestBody Params params) {
		// check_type must be present before the permission check and dispatch; the permission is
		// checked against the org_code in params.
		checkHelper.checkParams(params, "check_type", 3L);
		DataRow result = DataRowImpl.create();
		authorityHelper.checkUrl("modify",params.getString("org_code"));
		// Steps 1 and 2 return an empty row; steps 3 and 5 return the service's result, and an
		// unmatched value such as 4 does nothing and returns the empty row.
		int checkType = params.getInt("check_type");
		if (checkType == START_SPOT_CHECK) {// 开始点检
			eamMtoolSpotCheckService.startSpotCheck(params);
		} else if (checkType == CONFIRM_STRART_SPOT_CHECK) {// 确认开始点检
			eamMtoolSpotCheckService.confirmStartSpotCheck(params);
		} else if (checkType == COMPLETE_SPOT_CHECK) {// 完成点检
			result = eamMtoolSpotCheckService.completeSpotCheck(params);
		} else if (checkType == CHECK_BEFORE_COMPLETE) {// 完成点检前的校验
			result = eamMtoolSpotCheckService.beforeCompleteSpotCheck(params);
		}
		return result;
	}
	
	/**
	 * 修改保养单设备状态
	 * 
	 * @param params
	 */
	@ResponseBody
	@RequestMapping(value = "/updateUkDevStat", method = RequestMethod.POST)
	public void updateUkDevStat(@RequestBody Params params) {
		checkHelper.checkParams(params, "org_code", 3L);
		checkHelper.checkParams(params, "uk_code", 3L);
		// The new status is required and applied to every matching detail row.
		Integer devStat = checkHelper.checkParamsAndGetValue(params, "uk_dev_stat", 3L, Integer.class);
		DataTable dsUkDt = params.getObject("ds_uk_dt", DataTable.class);
		// Only details whose uk_mtd is 1 are updated; for example, with three rows whose uk_mtd
		// values are 1, 2 and 1, only the first and third change.
		List<DataRowImpl> dsUkDtList = dsUkDt.stream().filter(row -> 1 == row.getInt("uk_mtd"))
				.collect(Collectors.toList());
		for (DataRow dataRow : dsUkDtList) {
			// Each detail is re-read from eam_uk_dt, and permission is checked against the stored
			// org_code, not the one sent by the client.
			DataRow eamUkDt = checkHelper.checkData("eam_uk_dt", dataRow, 3L);
			authorityHelper.checkUrl("modify", eamUkDt.getString("org_code"));
			DataRow updateP = DataRowImpl.create();
			// The old_ keys carry the stored key and current uk_dev_stat, the same convention
			// calUkDevStatByTension uses when it calls updateTable.
			updateP.setObject("old_org_code", eamUkDt.getObject("org_code"));
			updateP.setObject("old_uk_code", eamUkDt.getObject("uk_code"));
			updateP.setObject("old_seq", eamUkDt.getObject("seq"));
			updateP.setObject("old_uk_dev_stat", eamUkDt.getObject("uk_dev_stat"));
			updateP.setObject("uk_dev_stat", devStat);
			masterDaoHelper.updateTable("eam_uk_dt", updateP);
		}
		
		
	}
	
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// Runs for every row of the header and of each sub-model; isParent limits the header logic
		// to rows of this model.
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		boolean isDelete = "delete".equals(event.getUpdateType());
		boolean isParent = (event.getModel() == this);
		DataRow row = event.getCurrentRow();
		if (isParent) {
			if (isInsert) {
				// Dates are defaulted and validated first, because uk_pedate may be derived from
				// uk_pbdate and the row's cycle type.
				setDefaultValueAndValidate4UkPbDateAndUkPeDate(row);

				row.setInt("eam_model_src", 2);
				DataRow params = new DataRowImpl();
				params.setString("dn_rule_code", "EAM_UK_CODE");
				params.setString("org_code", row.getString("org_code"));
				// The code is generated before the insert so afterUpdateRow and
				// generateDetail4Mtool can key detail, tension and planeness rows on it.
				row.setString("uk_code", bsService.createCode(params));
				
				// Imported rows arrive with mtool_code; copying it into ref_code and resolving
				// eam_model_code here gives generateDetail4Mtool the model it queries on after the
				// insert.
				if (row.exists("_import_type_")) {
					row.setString("ref_code", row.getString("mtool_code"));
					setEamModelCode4RefCode(row);
				}
			}
			// Rows flagged enterrvalue, the value-entry path, skip this check; other edits need
			// the stored header in uk_stat 0, 1 or 2.
			if (isUpdate && !row.exists("enterrvalue")) {
				DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code"))
						.setObject("uk_code", row.getObject("old_uk_code"));
				// 检查数据
				DataRow dataRow = checkHelper.checkData("eam_uk_hd", params, 1L);
				// 检查状态
				checkHelper.checkStat(dataRow, "uk_code", "uk_stat",new int[] {0,1,2});
			}
			// Deletion is narrower than editing: only uk_stat 0 or 1 is allowed.
			if (isDelete) {
				DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code"))
						.setObject("uk_code", row.getObject("old_uk_code"));
				// 检查数据
				DataRow dataRow = checkHelper.checkData("eam_uk_hd", params, 1L);
				// 检查状态
				checkHelper.checkStat(dataRow, "uk_code", "uk_stat", new int[] { 0, 1});
			}
		}
		// dt_atts rows are marked applied here; beforeVirtualImportRow sets the same flag on every
		// imported row.
		if ("dt_atts".equals(event.getModel().getModelCode())) {
			event.setApplied(true);
		}
	}

	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		boolean isParent = (event.getModel() == this);
		DataRow row = event.getCurrentRow();
		if (isParent) {
			// Import inserts generate details first, so the repeat check below also sees the
			// generated rows.
			if (isInsert) {
				if (row.exists("_import_type_")) {
					generateDetail4Mtool(row);
				}
				checkPjTypeRepeat(row);			
			}
			if (isUpdate) {
				// The tension recalculation runs before the repeat check; it does nothing unless
				// the row carries both enterrvalue and havetension.
				calUkDevStatByTension(row);
				checkPjTypeRepeat(row);
			}
			
		}
		
		
	}
	
	/**
	 *  项目类型校验,同一个保养单中【张力类项目】和【平面度类项目】合计只能有一个
	 *  
	 * @param row
	 */
	private void checkPjTypeRepeat(DataRow row) {
		DataRow params = DataRowImpl.create();
		// getStringOrOld lets the same check serve inserts, which have plain keys, and updates,
		// which carry old_ keys.
		params.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
		params.setString("uk_code", DataRowUtils.getStringOrOld(row, "uk_code"));
		params.setInt("tension", 1); // 张力
		params.setInt("planeness", 2); // 平面度
		String sql = "select pj_type from eam_uk_dt \n"
				+ "where org_code = :org_code and uk_code = :uk_code \n"
				+ "and (pj_type = :tension or pj_type = :planeness)";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		// More than one tension or planeness detail fails; for example, one tension item plus one
		// planeness item gives size 2 and throws, and two tension items also throw.
		if (dataTable.size() > 1) { 
			throw new BusinessException(checkHelper.getColumnExistsMsg(dataTable.get(0), new String[] {"pj_type"}));
		}
	}

	/**
	 *  计算设备状态 张力类项目 【a低、a高、a中】
	 * @param row
	 */
	private void calUkDevStatByTension(DataRow row) {
		// Runs only on the value-entry path when the plan has tension data, as signalled by these
		// two flags in the updated row.
		if (row.exists("enterrvalue") && row.exists("havetension")) {
			String orgCode = row.getString("old_org_code");
			String mmdCode = row.getString("old_eam_model_code");
			String ukCode = row.getString("old_uk_code");
			String mmdType = row.getString("old_mmd_type");
			
			// Zero doubles as "not yet set" for aLow and as the start value of aHeight and aCent.
			BigDecimal aLow = BigDecimal.ZERO;
			BigDecimal aHeight = BigDecimal.ZERO;
			BigDecimal aCent = BigDecimal.ZERO;
			String result = "n";
			// The row is passed as the parameter set, so :old_org_code and :old_uk_code bind to
			// the header's stored key.
			String sql = "select global_id,org_code,uk_code,tension_type,tension_value,remark from eam_uk_dt_tension where org_code = :old_org_code and uk_code = :old_uk_code";
			DataTable tensionTable = masterDaoHelper.select(sql, row);
			
			
			String mdStencilSql = "select global_id,org_code,mmd_code,std_min_tension,std_max_tension,std_angle_max,std_all_diff,remark from bs_mtool_md_stencil where org_code = :old_org_code and mmd_code = :old_eam_model_code";
			DataRow mdStencilRow = masterDaoHelper.selectOne(mdStencilSql, row);
			// The model's stencil row is required; the message names the model code and the
			// display name of its mmd_type.
			BusinessAssertion.isNotNull(mdStencilRow, messageHelper.getAsFormat("eam.msg.0202", new Object[] {mmdCode, columnMapHelper.getColumnValueName("mmd_type", mmdType)}));
			BigDecimal stdMinTension = mdStencilRow.getNumeric("std_min_tension");
			BigDecimal stdMaxTension = mdStencilRow.getNumeric("std_max_tension");
			
			for (int i = 0; i < tensionTable.size(); i++) {
				DataRow tensionRow = tensionTable.get(i);
				int tensionType = tensionRow.getInt("tension_type");
				BigDecimal tensionValue = tensionRow.getNumeric("tension_value");
				Range<BigDecimal> range = Range.between(stdMinTension, stdMaxTension);
				// Any reading outside [std_min_tension, std_max_tension] stops the loop before the
				// final comparison, so the result stays "n" and the status becomes 1.
				if (!range.contains(tensionValue)) { // 计算标准最小值、标准最大值之间
					break;
				}
				// Type 5 is the center reading; types 1 to 4 feed the running low and high.
				if (tensionType == 5) {
					aCent = tensionValue;
				} else {
					aLow = aLow.compareTo(BigDecimal.ZERO) == 0 ? tensionValue : aLow.min(tensionValue);
					aHeight = aHeight.max(tensionValue);
				}
				// The limits are compared only once the last reading is processed. Example:
				// readings 12, 15, 14, 13 and center 14 with range 10 to 20 give low 12, high 15;
				// spread 3 must be within std_angle_max and the gaps 2 and 1 to the center within
				// std_all_diff.
				if (i == tensionTable.size() - 1) {
					boolean rs01 = aHeight.subtract(aLow).compareTo(mdStencilRow.getNumeric("std_angle_max")) <= 0;
					boolean rs02 = aLow.subtract(aCent).abs().compareTo(mdStencilRow.getNumeric("std_all_diff")) <= 0;
					boolean rs03 = aHeight.subtract(aCent).abs().compareTo(mdStencilRow.getNumeric("std_all_diff")) <= 0;
					if (rs01 && rs02 && rs03) {
						result = "y";
					}
				}
			}
			// Status 2 means all three limits held; 1 covers an out-of-range reading or a limit
			// exceeded.
			int newUkDevStat = "y".equals(result) ? 2 : 1;
			// The tension detail is the pj_type 1 row; checkPjTypeRepeat allows at most one
			// tension or planeness row per plan, so at most one row is expected here.
			String dtSql = "select seq, uk_dev_stat from eam_uk_dt where org_code = :old_org_code and uk_code = :old_uk_code and pj_type = 1";
			DataRow dtRow = masterDaoHelper.selectOne(dtSql, row);
			DataRow params = DataRowImpl.create();
			params.setObject("old_org_code", orgCode);
			params.setObject("old_uk_code", ukCode);
			params.setObject("old_seq", dtRow.getObject("seq"));
			params.setObject("old_uk_dev_stat", dtRow.getObject("uk_dev_stat"));
			params.setObject("uk_dev_stat", newUkDevStat);
			masterDaoHelper.updateTable("eam_uk_dt", params);
			
		}
	}
	

	
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
		// The shared row check runs before the detail-specific enrichment below.
		checkVirtualImportRow(event);
		boolean isDt = (event.getModel() == getModel("eam_uk_dt"));
		if (isDt) {
			DataRow currentRow = event.getCurrentRow();
			DataRow parentRow = event.getParentRow();
			// pj_code and uk_cyc_type come from the imported detail, while org_code and the model
			// code come from the parent header.
			checkHelper.checkDataRow(currentRow, new String[] { "pj_code", "uk_cyc_type" }, 3L);
			DataRow pjParams = DataRowImpl.create();
			pjParams.setString("model_code", "eam_mtool_mt_pj");
			pjParams.setString("org_code", parentRow.getString("org_code"));
			pjParams.setString("pj_code", currentRow.getString("pj_code"));
			pjParams.setString("mmd_code", parentRow.getString("eam_model_code"));
			pjParams.setInt("uk_cyc_type", currentRow.getInt("uk_cyc_type"));
			pjParams.setLong("check_type", 1L);
			DataRow pjRow = checkHelper.checkData(pjParams);
			
			// Name, method and type are always taken from the template project, but an imported
			// uk_std overrides the template standard.
			currentRow.setString("pj_name", pjRow.getString("pj_name"));
			currentRow.setInt("uk_mtd", pjRow.getInt("uk_mtd"));
			currentRow.setInt("pj_type", pjRow.getInt("mtool_pj_type"));
			if (currentRow.notExistsOrIsNull("uk_std")) {
				currentRow.setString("uk_std", pjRow.getString("uk_std"));
			}
			
			// For method 2 the standard text is passed to bsService.valueWithInStdRange with
			// compare value 0, so the imported standard is checked before it is stored.
			if (pjRow.getInt("uk_mtd") == 2) {
				DataRowImpl params = new DataRowImpl();
				params.setString("astdvalue", currentRow.getString("uk_std"));
				params.setInt("acompvalue", 0);
				bsService.valueWithInStdRange(params);
			}
		}
		event.setApplied(true);
	}
	
	protected void afterUpdate(DataTable dataTable, DataRow result) {
		// Runs over the rows of the completed update; only updates with both value-entry flags
		// contribute.
		List<DataRowImpl> rows = dataTable.getRows();
		for (int i = 0; i < rows.size(); i++) {
			DataRow dataRow =  (DataRow) rows.get(i);
			
			if ("update".equals(dataRow.getString("_update_type_")) && dataRow.exists("enterrvalue") && dataRow.exists("havetension")) {
				String sql = "select uk_dev_stat from eam_uk_dt where org_code = :old_org_code and uk_code = :old_uk_code and pj_type = 1";
				// Reads back the status calUkDevStatByTension wrote so the response carries the
				// recomputed uk_dev_stat; with several such rows the last one wins.
				DataRow row = masterDaoHelper.selectOne(sql, dataRow);
				result.setInt("uk_dev_stat", row.getInt("uk_dev_stat"));
			}
		}
	}
	
	private void setEamModelCode4RefCode(DataRow row) {
		String refCode = row.getString("ref_code");
		String orgCode = row.getString("org_code");
		DataRow mtoolParams = DataRowImpl.create();
		mtoolParams.setString("model_code", "bs_mtool");
		mtoolParams.setString("org_code", orgCode);
		mtoolParams.setString("mtool_code", refCode);
		mtoolParams.setLong("check_type", 9L);
		// The tool must exist and have mtool_stat 0 or 1 before its model code is adopted.
		DataRow mtoolRow = checkHelper.checkData(mtoolParams);
		checkHelper.checkStat(mtoolRow, "mtool_code", "mtool_stat", new int[] { 0, 1 });
		
		// Sets the model code that generateDetail4Mtool's query binds as :eam_model_code.
		row.setString("eam_model_code", mtoolRow.getString("mmd_code"));
	}

	/**
	 * 根据设备模型、点检周期获取模型点检项目插入到点检单明细中，以及需要点检的点检项目的张力参数插入张力表中
	 * 
	 * @param row
	 */
	private void generateDetail4Mtool(DataRow row) {
		String sql = "select eam_mtool_mt_pj.* \n"
				+ "from eam_mtool_mt_pj \n"
				+ "left join eam_mtool_mt_hd on eam_mtool_mt_hd.org_code = eam_mtool_mt_pj.org_code \n"
				+ "and eam_mtool_mt_hd.mmd_code = eam_mtool_mt_pj.mmd_code \n"
				+ "and eam_mtool_mt_hd.uk_cyc_type = eam_mtool_mt_pj.uk_cyc_type \n"
				+ "where eam_mtool_mt_pj.org_code=:org_code and eam_mtool_mt_pj.mmd_code=:eam_model_code \n"
				+ "and eam_mtool_mt_pj.uk_cyc_type=:uk_cyc_type and eam_mtool_mt_hd.is_valid='y'";
		// The header row supplies :org_code, :eam_model_code and :uk_cyc_type; as in
		// getMtoolMtPjData, only projects of a valid template header are used.
		DataTable dataTable = masterDaoHelper.select(sql, row);
		for (int i = 0; i < dataTable.size(); i++) {
			DataRowImpl pjRow = dataTable.getRows().get(i);
			DataRow dtRow = DataRowImpl.create();
			// seq follows query order from 1; for example, a second project of type 2 yields a
			// detail with seq 2 and a planeness row with seq 2.
			dtRow.setObject("seq", i + 1);
			dtRow.setObject("org_code", row.getString("org_code"));
			dtRow.setObject("uk_code", row.getString("uk_code"));
			// Generated details get the header's cycle type, the same one the projects were
			// selected with.
			dtRow.setObject("uk_cyc_type", row.getInt("uk_cyc_type"));
			dtRow.setObject("pj_code", pjRow.getString("pj_code"));
			dtRow.setObject("pj_name", pjRow.getString("pj_name"));
			dtRow.setObject("pj_type", pjRow.getInt("mtool_pj_type"));
			dtRow.setObject("uk_mtd", pjRow.getInt("uk_mtd"));
			dtRow.setObject("uk_std", pjRow.getString("uk_std"));
			dtRow.setObject("uk_dev_stat", 0);
			dtRow.setObject("uk_dpart", 0);
			masterDaoHelper.insertTable("eam_uk_dt", dtRow);

			// A tension project gets five readings of types 1 to 5 at value 0; type 5 is the
			// center value read by calUkDevStatByTension.
			if (pjRow.getInt("mtool_pj_type") == 1) { // 张力
				for (int j = 0; j < 5; j++) {
					DataRow tensionRow = DataRowImpl.create();
					tensionRow.setObject("org_code", row.getString("org_code"));
					tensionRow.setObject("uk_code", row.getString("uk_code"));
					tensionRow.setObject("tension_type", j + 1);
					tensionRow.setObject("tension_value", 0);
					masterDaoHelper.insertTable("eam_uk_dt_tension", tensionRow);
				}
			}
			// A planeness project gets one point row whose seq matches its detail's seq, with all
			// five points set to "n".
			if (pjRow.getInt("mtool_pj_type") == 2) { // 平面度
				DataRow planenessRow = DataRowImpl.create();
				planenessRow.setObject("org_code", row.getString("org_code"));
				planenessRow.setObject("uk_code", row.getString("uk_code"));
				planenessRow.setObject("seq", i + 1);
				planenessRow.setObject("planeness_point", 1);
				planenessRow.setObject("point_a", "n");
				planenessRow.setObject("point_b", "n");
				planenessRow.setObject("point_c", "n");
				planenessRow.setObject("point_d", "n");
				planenessRow.setObject("point_e", "n");
				masterDaoHelper.insertTable("eam_uk_dt_planeness", planenessRow);
			}
		}
	}
	
	/**
	 * 根据保养日期和保养周期计算保养截止日期
	 *
	 * @param ukPbDate  保养时间
	 * @param ukCycType 保养周期
	 * @return
	 */
	private Date calUkPeDateDefaultValue(Date ukPbDate, int ukCycType) {
		// Any cycle type outside 2 to 7 returns the current time from this machine's clock.
		Date ukPeDate = new Date();
		if (ukCycType == 2) { // 周
			// Weekly plans end at the week_end that bsService reports for the start date.
			ukPeDate = bsService.getWeekInfoByDate(ukPbDate).getDate("week_end");
		} else if (ukCycType == 3) { // 月
			ukPeDate = CoreUtils.endOfMonth(ukPbDate);
		} else if (ukCycType == 4) { // 季度
			ukPeDate = CoreUtils.endOfQuarter(ukPbDate);
		} else if (ukCycType == 5) { // 半年
			ukPeDate = CoreUtils.endOfHalfYear(ukPbDate);
		} else if (ukCycType == 6) { // 年
			ukPeDate = CoreUtils.endOfYear(ukPbDate);
		} else if (ukCycType == 7) {
			// Type 7 has no label here; it uses CoreUtils.endOfDate of the start date.
			ukPeDate = CoreUtils.endOfDate(ukPbDate);
		}
		return ukPeDate;
	}

	/**
	 * 根据系统时间和保养周期默认保养日期和和保养截止日期
	 * 
	 * @param row
	 */
	private void setDefaultValueAndValidate4UkPbDateAndUkPeDate(DataRow row) {
		// Server time, not the local clock, is the base for both the default start and the
		// validation below.
		Date now = masterDaoHelper.getServerDateTime();
		if (row.notExistsOrIsNull("uk_pbdate")) {
			// A missing start defaults to server time plus 3 × 60 × 1000 = 180000 ms, three
			// minutes ahead.
			Date ukPbDate = new Date(now.getTime() + 3 * 60 * 1000);
			row.setDate("uk_pbdate", ukPbDate);
		}
		if (row.notExistsOrIsNull("uk_pedate")) {
			int ukCycType = row.getInt("uk_cyc_type");
			// Uses the start date just set or supplied; for example, cycle 3 (month) takes
			// CoreUtils.endOfMonth of that start date.
			row.setDate("uk_pedate", calUkPeDateDefaultValue(row.getDate("uk_pbdate"), ukCycType));
		}
		// The start is validated against server time and the end against the start, so the end is
		// checked only after any default has been filled in.
		checkHelper.checkDateDataRow(row, "uk_pbdate", 4097L, now);
		checkHelper.checkDateDataRow(row, "uk_pedate", 4097L, row.getDate("uk_pbdate"));
	}

}
