/*
 * Backs the header table eam_uk_hd, whose base select keeps only source-3 rows tied to spare
 * models of management type 2. It has two sub-models: detail rows in eam_uk_dt, and dt_atts, which
 * reads ims_atts rows attached to the matching eam_spare_mt_pj project template. Before a header
 * insert, beforeUpdateRow fills the begin and end dates, the source and a generated uk_code. For
 * imported rows, afterUpdateRow then creates one detail per template project. The HTTP endpoints
 * compute default end dates, list template projects with their attachments, pass status changes to
 * EamMaintainSpareIdService, and set uk_dev_stat on detail rows.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.EamUkComService;
import com.renvevex.ims.common.service.eam.sparemanage.EamMaintainSpareIdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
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

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @description: 备件保养
 */
@DataModel(value = "eam/eamMaintainSpareId", supportAtt = true)
public class EamMaintainSpareIdModel extends MasterDataModel {

	/**
	 * Used to generate uk_code through the EAM_UK_CODE numbering rule, to look up the week end for
	 * cycle type 2, and to check a standard value during import.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * modifyEamUk hands every status transition to this service, and getEamSpareMjAtts hands it
	 * the whole attachment query.
	 */
	@Autowired
	private EamMaintainSpareIdService eamMaintainSpareIdService;

	@Autowired
	private EamUkComService eamUkComService;

	@Autowired
	private FormatHelper formatHelper;

	/**
	 * These are the check_type codes that modifyEamUk dispatches on. Any other value, such as 4,
	 * matches no branch and returns the empty result row.
	 */
	private static final int START_SPOT_CHECK = 1;
	private static final int CONFIRM_STRART_SPOT_CHECK = 2;
	private static final int COMPLETE_SPOT_CHECK = 3;
	private static final int CHECK_BEFORE_COMPLETE = 5;

	public EamMaintainSpareIdModel() {
		setModelCode("eam_uk_hd");

		// The WHERE clause filters on bs_spare_md.smd_mg_type, so headers with no matching spare
		// model drop out despite the left join. A plan_type 1 row appears only once uk_stat is
		// nonzero, while plan_type 2 rows appear in every status. New rows default to plan_type 2
		// and uk_stat 0, so they are visible right away.
		setBaseSelectSql(//
				"select eam_uk_hd.*,\n" + //
						"bs_spare.spare_code,bs_spare.spare_name,bs_spare.pl_code,bs_spare.dev_code,bs_wp.wp_code,ims_user.user_name,\n" + //
						"bs_spare_md.smd_name,bs_spare_md.smd_type,\n" + //
						"bs_pl.pl_name,\n" + //
						"bs_dev.dev_name,\n" + //
						"bs_wp.wp_name,\n" + //
						"ims_org.org_name,\n" + //
						"vi_created_name.created_name,\n" + //
						"vi_updated_name.updated_name\n" + //
						"from eam_uk_hd\n" + //
						"left join ims_org on eam_uk_hd.org_code = ims_org.org_code\n" + //
						"left join vi_created_name on eam_uk_hd.created_by=vi_created_name.user_code\n" + //
						"left join vi_updated_name on eam_uk_hd.updated_by=vi_updated_name.user_code\n" +//
						"left join bs_spare on eam_uk_hd.org_code=bs_spare.org_code and eam_uk_hd.ref_code=bs_spare.spare_code\n" + //
						"left join bs_spare_md on eam_uk_hd.org_code=bs_spare_md.org_code and eam_uk_hd.eam_model_code=bs_spare_md.smd_code\n" + //
						"left join bs_pl on bs_spare.org_code=bs_pl.org_code and bs_spare.pl_code=bs_pl.pl_code\n" + //
						"left join bs_dev on bs_spare.org_code=bs_dev.org_code and bs_spare.dev_code=bs_dev.dev_code\n" + //
						"left join bs_wp on bs_spare.org_code=bs_wp.org_code and bs_spare.wp_code=bs_wp.wp_code\n" + //
						"left join ims_user on eam_uk_hd.uk_user = ims_user.user_code\n" +//
						"where eam_uk_hd.uk_cyc_type in (2,3,4,5,6,7) and eam_uk_hd.eam_model_src=3 and " + //
						"bs_spare_md.smd_mg_type=2 and " + //
						"(eam_uk_hd.plan_type=1 and eam_uk_hd.uk_stat<>0 " + //
						"or eam_uk_hd.plan_type=2)\n");

		// The default cycle type 2 is the one whose default end date is the end of the begin
		// date's week, as set in calUkPeDateDefaultValue.
		setDefaultValueProvider((values) -> {
			values.setInt("uk_cyc_type", 2);
			values.setInt("uk_rs", 0);
			values.setInt("pir", 0);
			values.setInt("uk_stat", 0);
			values.setInt("plan_type", 2);
			values.setString("is_sick", "n");
		});

		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", //
				CoreUtils.bitOr(9L)));
		// The referenced table names its key spare_code, while this row names it ref_code, so the
		// map ties the two column names together for the relation check.
		DataRowImpl spareCodeMap = new DataRowImpl();
		spareCodeMap.put("spare_code", "ref_code");
		addVerificationRule(new UpdateRelationVerificationRule("ref_code", "bs_spare", //
				CoreUtils.bitOr(4105L), //
				spareCodeMap));
		// Same pairing for the spare model: smd_code in bs_spare_md against eam_model_code here.
		DataRowImpl smdCodeMap = new DataRowImpl();
		smdCodeMap.put("smd_code", "eam_model_code");
		addVerificationRule(new UpdateRelationVerificationRule("eam_model_code", "bs_spare_md", //
				CoreUtils.bitOr(4105L), //
				smdCodeMap));
		DataRowImpl ukUserMap = new DataRowImpl();
		ukUserMap.put("user_code", "uk_user");
		addVerificationRule(new UpdateRelationVerificationRule("uk_user", "ims_user", //
				CoreUtils.bitOr(9L), //
				ukUserMap));
		addVerificationRule(new UpdateNumberVerificationRule("stop_ts", 4097L));
		addVerificationRule(new UpdateNumberVerificationRule("stop_pts", 4097L));
		addVerificationRule(new UpdateNumberVerificationRule("pre_day", 4097L));

		// beforeUpdateRow also sets uk_code explicitly on insert, from bsService.createCode.
		setAutoCodeColumns("uk_code");

		setUpdateWhereColumns("uk_stat");

		// Detail Model: eam_uk_dt
		SubDataModel dtModel = new SubDataModel("eam_uk_dt");
		// The header join adds eam_model_code to every detail row. The dt_atts query reads
		// :eam_model_code together with the detail's :uk_cyc_type and :pj_code, so it depends on
		// this join.
		dtModel.setBaseSelectSql(//
				"select eam_uk_dt.*,eam_uk_hd.eam_model_code,\n" + //
						"ims_org.org_name,\n" + //
						"vi_created_name.created_name,\n" + //
						"vi_updated_name.updated_name\n" + //
						"from eam_uk_dt\n" + //
						"left join ims_org on eam_uk_dt.org_code = ims_org.org_code\n" + //
						"left join vi_created_name on eam_uk_dt.created_by=vi_created_name.user_code\n" + //
						"left join vi_updated_name on eam_uk_dt.updated_by=vi_updated_name.user_code\n" + //
						"left join eam_uk_hd on eam_uk_hd.org_code =eam_uk_dt.org_code and eam_uk_hd.uk_code = eam_uk_dt.uk_code "
						+ //
						"where eam_uk_dt.org_code = :org_code and eam_uk_dt.uk_code = :uk_code");
		dtModel.setDefaultValueProvider((values) -> {
			values.setInt("uk_cyc_type", 2);
			values.setInt("pj_type", 0);
			values.setInt("uk_dev_stat", 0);
		});
		dtModel.addVerificationRule(new UpdateNumberVerificationRule("uk_dpart", 4097L));
		// generateDetail4Spare writes seq itself, numbering from 1 in template order.
		dtModel.setAutoIncColumnCode("seq");
		dtModel.setAutoIncBaseNum(1);
		dtModel.add(new ImsAttsDataModel());
		add(dtModel);

		// The attachments are keyed by the project template's global_id, not by the detail row.
		// Every detail of the same model, cycle type and project therefore shows the same files.
		SubDataModel dtAttsModel = new SubDataModel("dt_atts");
		dtAttsModel.setTableName("ims_atts");
		dtAttsModel.setBaseSelectSql(//
				"select ims_atts.*," + //
						"vi_created_name.created_name,vi_updated_name.updated_name\n" + //
						"from ims_atts\n" + //
						"left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" + //
						"left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" + //
						" join eam_spare_mt_pj on eam_spare_mt_pj.global_id=ims_atts.att_ref_id " + //
						"where eam_spare_mt_pj.org_code=:org_code and eam_spare_mt_pj.smd_code=:eam_model_code " + //
						" and eam_spare_mt_pj.uk_cyc_type=:uk_cyc_type and eam_spare_mt_pj.pj_code=:pj_code ");
		dtModel.add(dtAttsModel);
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		boolean isDelete = "delete".equals(event.getUpdateType());
		// The reference comparison tells header events apart from events raised by the eam_uk_dt
		// or dt_atts sub-models.
		boolean isParent = event.getModel() == this;
		DataRow row = event.getCurrentRow();
		if (isParent) {
			if (isInsert) {
				// The dates are filled and validated before the code is generated, so an invalid
				// date stops the insert before any code is requested.
				setDefaultValueAndValidate4UkPbDateAndUkPeDate(row);
				// Source 3 is forced so that the new row satisfies the eam_model_src=3 filter in
				// the base select.
				row.setInt("eam_model_src", 3);
				DataRow params = new DataRowImpl();
				params.setString("dn_rule_code", "EAM_UK_CODE");
				params.setString("org_code", row.getString("org_code"));
				row.setString("uk_code", bsService.createCode(params));
				// Imported rows carry the spare as spare_code. It is copied into ref_code, and the
				// spare's model code is read from bs_spare.
				if (row.exists("_import_type_")) {
					row.setString("ref_code", row.getString("spare_code"));
					setEamModelCode4RefCode(row);
				}
			}
			// The stored row is looked up by the old key values, and its uk_stat is checked
			// against 0, 1 and 2. Updates whose row contains an enterrvalue field skip this check.
			if (isUpdate && !row.exists("enterrvalue")) {
				//修改
				DataRow params = DataRowImpl.create()//
						.setObject("org_code", row.getObject("old_org_code"))//
						.setObject("uk_code", row.getObject("old_uk_code"));
				DataRow dataRow = checkHelper.checkData("eam_uk_hd", params, 1L);
				checkHelper.checkStat(dataRow, "uk_code", "uk_stat", 0, 1, 2);
			}
			// Deletion uses the same lookup, but checks uk_stat against only 0 and 1.
			if (isDelete) {
				DataRow params = DataRowImpl.create()//
						.setObject("org_code", row.getObject("old_org_code"))//
						.setObject("uk_code", row.getObject("old_uk_code"));
				DataRow dataRow = checkHelper.checkData("eam_uk_hd", params, 1L);
				checkHelper.checkStat(dataRow, "uk_code", "uk_stat", 0, 1);
			}
		}
		// Attachment rows shown under details are template files, so their events are marked as
		// applied here instead of being left for the framework to process.
		if ("dt_atts".equals(event.getModel().getModelCode())) {
			event.setApplied(true);
		}
	}

	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isParent = event.getModel() == this;
		DataRow row = event.getCurrentRow();
		// Details are generated only for imported header inserts, and only after the insert, once
		// beforeUpdateRow has set uk_code and eam_model_code.
		if (isParent && isInsert) {
			if (row.exists("_import_type_")) {
				generateDetail4Spare(row);
			}
		}
	}

	/**
	 * For detail import rows, the template is looked up by the header's org_code and
	 * eam_model_code plus the detail's pj_code and uk_cyc_type. Its pj_name and uk_mtd always
	 * replace the imported values. Its uk_std is used only when the row has none.
	 */
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		checkVirtualImportRow(event);
		boolean isDt = event.getModel() == this.getModel("eam_uk_dt");
		if (isDt) {
			DataRow currentRow = event.getCurrentRow();
			DataRow parentRow = event.getParentRow();
			checkHelper.checkDataRow(currentRow, new String[] { "pj_code", "uk_cyc_type" }, 3L);
			DataRow pjParams = DataRowImpl.create();
			pjParams.setString("model_code", "eam_spare_mt_pj");
			pjParams.setString("org_code", parentRow.getString("org_code"));
			pjParams.setString("pj_code", currentRow.getString("pj_code"));
			pjParams.setString("smd_code", parentRow.getString("eam_model_code"));
			pjParams.setInt("uk_cyc_type", currentRow.getInt("uk_cyc_type"));
			pjParams.setLong("check_type", 1L);
			DataRow pjRow = checkHelper.checkData(pjParams);
			currentRow.setString("pj_name", pjRow.getString("pj_name"));
			currentRow.setInt("uk_mtd", pjRow.getInt("uk_mtd"));
			if (currentRow.notExistsOrIsNull("uk_std")) {
				currentRow.setString("uk_std", pjRow.getString("uk_std"));
			}
			// When uk_mtd is 2, the standard is passed to valueWithInStdRange as astdvalue, with
			// acompvalue 0.
			if (pjRow.getInt("uk_mtd") == 2) {
				DataRowImpl params = new DataRowImpl();
				params.setString("astdvalue", currentRow.getString("uk_std"));
				params.setInt("acompvalue", 0);
				bsService.valueWithInStdRange(params);
			}
		}
		// Runs for header rows too, after checkVirtualImportRow, not only for detail rows.
		event.setApplied(true);
	}

	@ResponseBody
	@RequestMapping(value = "/getDefaultUkPeDateValue", method = RequestMethod.POST)
	public DataRow getDefaultUkPeDateValue(@RequestBody Params params) {
		Date ukPbDate = checkHelper.checkParamsAndGetValue(params, "uk_pbdate", 3L, Date.class);
		int ukCycType = checkHelper.checkParamsAndGetValue(params, "uk_cyc_type", 3L, Integer.class);
		Date ukPeDate = calUkPeDateDefaultValue(ukPbDate, ukCycType);
		DataRow rs = DataRowImpl.create();
		rs.setString("uk_pedate", formatHelper.formatDateTime(ukPeDate));
		return rs;
	}

	@ResponseBody
	@RequestMapping(value = "/getSpareMtPjData", method = RequestMethod.POST)
	public DataTable getSpareMtPjData(@RequestBody Params params) {
		String smdCode = checkHelper.checkParamsAndGetValue(params, "smd_code", 3L, String.class);
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String sql = "select org_code,smd_code,uk_cyc_type,pj_code,pj_name,sp_pj_type,uk_mtd,uk_std,sts from eam_spare_mt_pj where org_code=:org_code and smd_code=:smd_code and uk_cyc_type=:uk_cyc_type";
		DataTable result = masterDaoHelper.select(sql, params);
		if (result.isNotEmpty()) {
			sql = "select ims_atts.* \n" +
					" from ims_atts\n" +
					" join eam_spare_mt_pj on eam_spare_mt_pj.global_id=ims_atts.att_ref_id \n" +
					"where eam_spare_mt_pj.org_code=:org_code and eam_spare_mt_pj.smd_code=:smd_code \n" +
					" and eam_spare_mt_pj.uk_cyc_type=:uk_cyc_type and eam_spare_mt_pj.pj_code=:pj_code ";
			for (DataRow pjRow : result.getRows()) {
				// The project row itself supplies the attachment query's parameters, since it
				// holds org_code, smd_code, uk_cyc_type and pj_code.
				DataTable dtAtts = masterDaoHelper.select(sql, pjRow);
				if (dtAtts.isNotEmpty()) {
					pjRow.setObject("dt_atts", dtAtts);
				} else {
					pjRow.setObject("dt_atts", new DataTable());
				}
			}
		}
		return result;
	}

	@ResponseBody
	@RequestMapping(value = "/getEamSpareMjAtts", method = RequestMethod.POST)
	public DataTable getEamSpareMjAtts(@RequestBody Params params) {
		DataTable dataTable = eamMaintainSpareIdService.getEamSpareMjAtts(params);
		return dataTable;
	}

	@ResponseBody
	@RequestMapping(value = "/modifyEamUk", method = RequestMethod.POST)
	public DataRow modifyEamUk(@RequestBody Params params) {
		checkHelper.checkParams(params, "check_type", 3L);
		DataRow result = DataRowImpl.create();
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		int checkType = params.getInt("check_type");
		if (checkType == START_SPOT_CHECK) {
			eamMaintainSpareIdService.startSpotCheck(params);
		} else if (checkType == CONFIRM_STRART_SPOT_CHECK) {
			eamMaintainSpareIdService.confirmStartSpotCheck(params);
		} else if (checkType == COMPLETE_SPOT_CHECK) {
			result = eamMaintainSpareIdService.completeSpotCheck(params);
		} else if (checkType == CHECK_BEFORE_COMPLETE) {
			result = eamMaintainSpareIdService.beforeCompleteSpotCheck(params);
		}
		return result;
	}

	@ResponseBody
	@RequestMapping(value = "/updateUkDevStat", method = RequestMethod.POST)
	public void updateUkDevStat(@RequestBody Params params) {
		checkHelper.checkParams(params, "org_code", 3L);
		checkHelper.checkParams(params, "uk_code", 3L);
		Integer devStat = checkHelper.checkParamsAndGetValue(params, "uk_dev_stat", 3L,
				Integer.class);
		DataTable dsUkDt = params.getObject("ds_uk_dt", DataTable.class);
		List<DataRowImpl> dsUkDtList = dsUkDt.stream()
				.filter(row -> 1 == row.getInt("uk_mtd"))
				.collect(Collectors.toList());
		for (DataRow dataRow : dsUkDtList) {
			DataRow eamUkDt = checkHelper.checkData("eam_uk_dt", dataRow, 3L);
			authorityHelper.checkUrl("modify", eamUkDt.getString("org_code"));
			DataRow updateP = DataRowImpl.create();
			updateP.setObject("old_org_code", eamUkDt.getObject("org_code"));
			updateP.setObject("old_uk_code", eamUkDt.getObject("uk_code"));
			updateP.setObject("old_seq", eamUkDt.getObject("seq"));
			updateP.setObject("old_uk_dev_stat", eamUkDt.getObject("uk_dev_stat"));
			updateP.setObject("uk_dev_stat", devStat);
			masterDaoHelper.updateTable("eam_uk_dt", updateP);
		}
	}

	/**
	 * Reads the bs_spare row for the org and ref_code, and copies its smd_code into
	 * eam_model_code. It is used only on the import insert path.
	 */
	private void setEamModelCode4RefCode(DataRow row) {
		String refCode = row.getString("ref_code");
		String orgCode = row.getString("org_code");
		DataRow spareParams = DataRowImpl.create();
		spareParams.setString("model_code", "bs_spare");
		spareParams.setString("org_code", orgCode);
		spareParams.setString("spare_code", refCode);
		spareParams.setLong("check_type", 4105L);
		DataRow spareRow = checkHelper.checkData(spareParams);
		row.setString("eam_model_code", spareRow.getString("smd_code"));
	}

	/**
	 * Creates one detail for each template project of the header's org, spare model and cycle
	 * type, in query order. For example, three projects give seq 1, 2 and 3. If there are no
	 * projects, no details are created. uk_dev_stat and uk_dpart start at 0.
	 */
	private void generateDetail4Spare(DataRow row) {
		//设置明细表的数据
		String sql = "select pj_code,pj_name,uk_mtd,uk_std,sp_pj_type from eam_spare_mt_pj " +
				"where org_code = :org_code and smd_code = :eam_model_code and uk_cyc_type = :uk_cyc_type";
		DataTable dataTable = masterDaoHelper.select(sql, row);
		for (int i = 0; i < dataTable.size(); i++) {
			DataRowImpl pjRow = dataTable.getRows().get(i);
			DataRow dtRow = DataRowImpl.create();
			dtRow.setObject("seq", i + 1);
			dtRow.setObject("org_code", row.getString("org_code"));
			dtRow.setObject("uk_code", row.getString("uk_code"));
			// Generated details get the header's cycle type, the same one the projects were
			// selected with.
			dtRow.setObject("uk_cyc_type", row.getInt("uk_cyc_type"));
			dtRow.setObject("pj_code", pjRow.getString("pj_code"));
			dtRow.setObject("pj_name", pjRow.getString("pj_name"));
			dtRow.setObject("pj_type", pjRow.getInt("sp_pj_type"));
			dtRow.setObject("uk_mtd", pjRow.getInt("uk_mtd"));
			dtRow.setObject("uk_std", pjRow.getString("uk_std"));
			dtRow.setObject("uk_dev_stat", 0);
			dtRow.setObject("uk_dpart", 0);
			masterDaoHelper.insertTable("eam_uk_dt", dtRow);
		}
	}

	/**
	 * Cycle types 2 to 7 map to the end of the week, month, quarter, half year, year and day. Any
	 * other type falls back to the current time.
	 */
	private Date calUkPeDateDefaultValue(Date ukPbDate, int ukCycType) {
		Date ukPeDate = new Date();
		if (ukCycType == 2) {
			ukPeDate = bsService.getWeekInfoByDate(ukPbDate).getDate("week_end");
		} else if (ukCycType == 3) {
			ukPeDate = CoreUtils.endOfMonth(ukPbDate);
		} else if (ukCycType == 4) {
			ukPeDate = CoreUtils.endOfQuarter(ukPbDate);
		} else if (ukCycType == 5) {
			ukPeDate = CoreUtils.endOfHalfYear(ukPbDate);
		} else if (ukCycType == 6) {
			ukPeDate = CoreUtils.endOfYear(ukPbDate);
		} else if (ukCycType == 7) {
			ukPeDate = CoreUtils.endOfDate(ukPbDate);
		}
		return ukPeDate;
	}

	/**
	 * A missing begin date becomes server time plus 180000 ms, for example 10:00 becomes 10:03. A
	 * missing end date is derived from the begin date and the cycle type. The begin date is then
	 * validated against the server time, and the end date against the begin date.
	 */
	private void setDefaultValueAndValidate4UkPbDateAndUkPeDate(DataRow row) {
		Date now = masterDaoHelper.getServerDateTime();
		if (row.notExistsOrIsNull("uk_pbdate")) {
			Date ukPbDate = new Date(now.getTime() + 3 * 60 * 1000);
			row.setDate("uk_pbdate", ukPbDate);
		}
		if (row.notExistsOrIsNull("uk_pedate")) {
			int ukCycType = row.getInt("uk_cyc_type");
			row.setDate("uk_pedate", calUkPeDateDefaultValue(row.getDate("uk_pbdate"), ukCycType));
		}
		checkHelper.checkDateDataRow(row, "uk_pbdate", //
				4097L, now);
		checkHelper.checkDateDataRow(row, "uk_pedate", //
				4097L, row.getDate("uk_pbdate"));
	}

}
