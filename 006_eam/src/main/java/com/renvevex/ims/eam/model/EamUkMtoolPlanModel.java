/*
 * Maintains measuring-tool inspection plans, stored as eam_uk_hd header rows limited to
 * eam_model_src 2, with a bs_mtool sub-model that is only shown and never saved. An insert passes
 * through beforeUpdateRow, which issues a uk_code, fills ref_code and eam_model_code from the tool
 * and checks the tool's status, the cycle type, the maintenance template and that the week has no
 * duplicate; afterUpdateRow then has the service create the detail rows. Updates and deletes must
 * first pass eamUkComService.checkCanUpdateAndDelete, and a delete also removes the detail rows.
 * Web endpoints query plans by year or week, and batch-create or batch-delete plans for a list of
 * tool reference codes, reading existing headers in chunks of 200.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.EamUkComService;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamUkMtoolPlanService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 校检工具点检计划维护
 */
@DataModel("eam/eamUkMtoolPlan")
public class EamUkMtoolPlanModel extends MasterDataModel {
	@Autowired
	private BsService bsService;

	@Autowired
	private EamUkMtoolPlanService eamUkMtoolPlanService;

	@Autowired
	private EamUkComService eamUkComService;

	/**
	 * Cycle types a new plan may use; checkUkCycType rejects any other value. The batchSet query
	 * hardcodes the same set (2,3,4,5,6), so both places must change together.
	 */
	private final List<Integer> allowUkCycTypeList = Collections.unmodifiableList(Arrays.asList(2, 3, 4, 5, 6));

	public EamUkMtoolPlanModel() {
		setModelCode("eam_uk_mtool_plan");
		setTableName("eam_uk_hd");
		// The left joins keep a header visible even when its tool, tool model or line row is
		// missing, with those columns null. The eam_model_src=2 filter matches the default set
		// below, so rows saved here stay visible to this model.
		String baseSelectSql = 
				"select eam_uk_hd.*,\n" + 
				"ims_org.org_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" +
				",bs_mtool.mtool_code,bs_mtool.mtool_stat,bs_mtool_md.mmd_code,bs_mtool_md.mmd_name,bs_mtool_md.mmd_type\n"+
				",bs_pl.pl_code,bs_pl.pl_name \n"+
				"from eam_uk_hd\n" + 
				"left join ims_org on eam_uk_hd.org_code = ims_org.org_code\n" +
				"left join vi_created_name on eam_uk_hd.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on eam_uk_hd.updated_by=vi_updated_name.user_code\n " +
				"left join bs_mtool on bs_mtool.org_code=eam_uk_hd.org_code and bs_mtool.mtool_code=eam_uk_hd.ref_code \n"+
				" left join bs_mtool_md on bs_mtool_md.org_code=eam_uk_hd.org_code and bs_mtool_md.mmd_code=bs_mtool.mmd_code \n"+
				" left join bs_pl on bs_pl.org_code=bs_mtool.org_code and bs_pl.pl_code=bs_mtool.pl_code \n"+
				"where eam_model_src=2\n";
		setBaseSelectSql(baseSelectSql);

		// Defaults for new rows; plan_type 1 and eam_model_src 2 are exactly what
		// checkUkPlanInWeek and both batch queries filter on.
		setDefaultValueProvider(values -> {
			values.setInt("eam_model_src", 2);
			values.setString("is_sick", "n");
			values.setInt("uk_rs", 0);
			values.setInt("pir", 0);
			values.setInt("uk_stat", 0);
			values.setInt("plan_type", 1);
			values.setInt("pre_day", 1);

		});
		/* 机构编码验证 */
		addVerificationRule(
				new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		// Keeps pre_day between zero and DbConstants.INT_MAX_VALUE.
		addVerificationRule(new UpdateNumberVerificationRule("pre_day", 34817L, BigDecimal.ZERO,
				DbConstants.INT_MAX_VALUE));

		// On insert, beforeUpdateRow overwrites uk_code with a code from bsService.createCode,
		// using rule EAM_UK_CODE within the row's organisation.
		setAutoCodeColumns("uk_code");
		// Joins store, workplace, line, supplier, maker and model names for display;
		// beforeUpdateRow marks its row events as applied, so they never reach the database.
		SubDataModel eamModel = new SubDataModel("bs_mtool");
        String bsMtoolSqlBase =
        "select bs_mtool.*,\n" +
                "bs_store.store_name,\n" +
                "bs_wp.wp_name, \n" +
                "bs_pl.pl_name,\n" +
                "bs_sup.sup_name,\n" +
                "bs_mf.mf_name,\n" +
                "bs_mtool_md.mmd_name,\n" +
                "bs_mtool_md.mmd_type,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_mtool\n" +
                "left join ims_org on bs_mtool.org_code = ims_org.org_code\n" +
                "left join bs_mtool_md on bs_mtool.mmd_code = bs_mtool_md.mmd_code and bs_mtool.org_code = bs_mtool_md.org_code\n" +
                "left join vi_created_name on bs_mtool.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mtool.updated_by=vi_updated_name.user_code\n" +
                "left join bs_store on bs_store.store_code = bs_mtool.store_code and bs_store.org_code = bs_mtool.org_code\n" +
                "left join bs_wp on bs_wp.wp_code = bs_mtool.wp_code and bs_wp.org_code = bs_mtool.org_code\n" +
                "left join bs_pl on bs_pl.pl_code = bs_mtool.pl_code and bs_pl.org_code = bs_mtool.org_code\n" +
                "left join bs_sup on bs_sup.sup_code = bs_mtool.sup_code \n" +
                "left join bs_mf on bs_mf.mf_code = bs_mtool.mf_code \n";
        eamModel.setBaseSelectSql(bsMtoolSqlBase);
        add(eamModel);
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		DataRow row = event.getCurrentRow();
		// Each update type sets at most one of these flags; any other type string leaves all three
		// false and skips the checks.
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		boolean isDelete = "delete".equals(event.getUpdateType());
        // Compares by identity to tell header events apart from bs_mtool sub-model events.
        if(event.getModel() == this) {
            if (isInsert) {
                String orgCode = DataRowUtils.getStringOrOld(row, "org_code");
                DataRow params = new DataRowImpl();
                params.setString("dn_rule_code","EAM_UK_CODE");
                params.setString("org_code",orgCode);
                row.setString("uk_code", bsService.createCode(params));

				// ref_code falls back to mtool_code, so a client may name the tool under either
				// column; it must be resolved before the tool lookup below.
				boolean notExistsRefCode = row.notExistsOrIsEmpty("ref_code");
				if (notExistsRefCode) {
					row.setString("ref_code", DataRowUtils.getStringOrOld(row, "mtool_code"));
				}

				DataRow mtoolParam = DataRowImpl.create();
				mtoolParam.setObject("org_code", orgCode);
				mtoolParam.setObject("mtool_code", row.getString("ref_code"));
				// Loads the tool row for this organisation and ref_code. Its status, scrap check
				// and mmd_code all feed the steps that follow.
				DataRow mtoolRow = checkHelper.checkData("bs_mtool", mtoolParam, 9L);
				// 判断工具状态和报废

				checkMtool(mtoolRow, row);

				// With no model code given, the plan takes the tool's own mmd_code;
				// checkEamMtoolMt and the detail creation in afterUpdateRow both depend on it.
				boolean notExistsEamModelCode = row.notExistsOrIsEmpty("eam_model_code");
				if (notExistsEamModelCode) {
					row.setString("eam_model_code", mtoolRow.getString("mmd_code"));
				}

				// The cycle type is validated before checkEamMtoolMt and checkUkPlanInWeek use it
				// in their queries.
				checkUkCycType(row);

				checkEamMtoolMt(row);

				checkUkPlanInWeek(row);

			}
            
            // Builds the key from current-or-old values, so a delete row that carries only old
            // values still yields org_code and uk_code.
            if(isUpdate || isDelete) {
            	DataRow ukRow = DataRowImpl.create();
            	ukRow.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
            	ukRow.setString("uk_code", DataRowUtils.getStringOrOld(row, "uk_code"));
            	
            	eamUkComService.checkCanUpdateAndDelete(ukRow);
            }

        }else if(event.getModel() == getModel("bs_mtool")) {
            // bs_mtool 子模型的行只作展示, 不做保存
            event.setApplied(true);
        }
	}

	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		super.afterUpdateRow(event);
		DataRow row = event.getCurrentRow();
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isDelete = "delete".equals(event.getUpdateType());

		if (event.getModel() == this) {
			if (isInsert) {

				// Runs after the header insert, so the generated uk_code is available; the detail
				// rows use eam_model_code as mmd_code and follow the plan's cycle type.
				DataRow ukDtParams = DataRowImpl.create();
				ukDtParams.setObject("uk_code", row.getObject("uk_code"));
				ukDtParams.setObject("org_code", row.getObject("org_code"));
				ukDtParams.setObject("mmd_code", row.getObject("eam_model_code"));
				ukDtParams.setObject("uk_cyc_type", row.getObject("uk_cyc_type"));
				eamUkMtoolPlanService.saveEamUkDt(ukDtParams);
			}
			if (isDelete) {
            	// Copies the old key values into the current fields so deleteEamUkDt can read them
            	// from a deleted row.
            	row.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
            	row.setString("uk_code", DataRowUtils.getStringOrOld(row, "uk_code"));
            	
				eamUkComService.deleteEamUkDt(row);
			}
		}
	}

	/**
	 * The tool's mtool_stat must be 0, 1 or 5 under checkStat; the service then runs its own scrap
	 * check against the plan row.
	 */
	private void checkMtool(DataRow mtoolRow, DataRow ukRow) {
		checkHelper.checkStat(mtoolRow, "mtool_code", "mtool_stat", new int[] { 0, 1, 5 });

		// 判断工具状态是否已报废。
		eamUkMtoolPlanService.checkMtoolScrap(mtoolRow, ukRow);
	}

	private void checkUkCycType(DataRow row) {
		// Example: uk_cyc_type 2 passes, while 1 or 7 throws a BusinessException built from the
		// uk_code and uk_cyc_type columns.
		int ukCycType = row.getInt("uk_cyc_type");
		if (!allowUkCycTypeList.contains(ukCycType)) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row, "uk_code", "uk_cyc_type"));
		}
	}

	/**
	 * Requires a maintenance template for this organisation, model and cycle type; when none
	 * exists it fails with eam.msg.0088, showing the model code and the cycle type's display name.
	 */
	private void checkEamMtoolMt(DataRow row) {
		String orgCode = DataRowUtils.getStringOrOld(row, "org_code");

		String mmdCode = DataRowUtils.getStringOrOld(row, "eam_model_code");
		int ukCycType = DataRowUtils.getIntOrOld(row, "uk_cyc_type");

		// 如果没有填充保养计划
		DataRow eamDevMtParam = DataRowImpl.create();
		eamDevMtParam.setObject("org_code", orgCode);
		eamDevMtParam.setObject("mmd_code", mmdCode);
		eamDevMtParam.setObject("uk_cyc_type", ukCycType);

		// The exists clause means a template header with no eam_mtool_mt_pj rows does not count.
		String sql = "select 1 from eam_mtool_mt_hd a where org_code=:org_code and mmd_code=:mmd_code and uk_cyc_type=:uk_cyc_type and exists(select 1 from eam_mtool_mt_pj x where a.org_code=x.org_code and a.mmd_code=x.mmd_code and a.uk_cyc_type=x.uk_cyc_type)  ";
		boolean hasDatas = masterDaoHelper.hasData(sql, eamDevMtParam);
		BusinessAssertion.isTrue(hasDatas, messageHelper.getAsFormat("eam.msg.0088", mmdCode,
				columnMapHelper.getColumnValueName("uk_cyc_type", ukCycType)));
	}

	/**
	 * 判断同一周内是否已存在相同周期的计划<br>
	 */
	private void checkUkPlanInWeek(DataRow row) {
		// Uses ref_code as already defaulted in beforeUpdateRow, so it must run after that
		// fallback.
		String refCode = row.getString("ref_code");
		int ukCycType = DataRowUtils.getIntOrOld(row, "uk_cyc_type");

		Date aukPbdate = row.getDate("uk_pbdate");
		// The week that contains the start date supplies the year, the week number and the week's
		// first and last dates used in the duplicate query.
		DataRow weekRet = bsService.getWeekInfoByDate(aukPbdate);

		DataRow inParams = DataRowImpl.create();
		inParams.setInt("year", weekRet.getInt("year"));
		inParams.setInt("week", weekRet.getInt("cur_week"));
		inParams.setDate("bofwk", weekRet.getDate("week_start"));
		inParams.setDate("eofwk", weekRet.getDate("week_end"));
		inParams.setInt("aeam_model_src", 2);
		inParams.setInt("uk_cyc_type", ukCycType);
		inParams.setString("ref_code", refCode);
		// 起始日期
		checkHelper.checkDateDataRow(row, "uk_pbdate", 16389L,
				masterDaoHelper.getServerDateTime());
		// 终止日期
		checkHelper.checkDateDataRow(row, "uk_pedate", 517L, row.getDate("uk_pbdate"));

		// The start date is checked against server time and the end date against the start date
		// before the duplicate query runs. The query finds plans of the same tool, organisation
		// and cycle type whose start falls in that week; for example, a cycle 3 plan starting
		// Wednesday conflicts with a cycle 3 plan starting Monday of the same week, but not with a
		// cycle 4 one.
		String sql = "select org_code,uk_code,uk_cyc_type,ref_code,uk_stat,uk_pbdate,uk_pedate,pir,pre_day \n"
				+ " from eam_uk_hd where uk_pbdate between :bofwk and :eofwk and uk_cyc_type =:uk_cyc_type and plan_type=1 and eam_model_src=:aeam_model_src and ref_code=:ref_code and org_code=:org_code ";
		// org_code is bound here, after the SQL text is built, but before hasData runs.
		inParams.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));

		boolean hasData = masterDaoHelper.hasData(sql, inParams);
		if (hasData) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0089", refCode,
					weekRet.getInt("year"), weekRet.getInt("cur_week"),
					columnMapHelper.getColumnValueName("uk_cyc_type", ukCycType)));
		}
	}

	/**
	 * 点检计划维护
	 * 
	 * @param params 查询参数
	 * @return 点检计划数据
	 */
	@ResponseBody
	@RequestMapping("/queryEamUkByYearWeek")
	public DataTable queryEamUkByYearWeek(@RequestBody Params params) {
		// The service returns a row that wraps the result table under "data".
		DataRow result = eamUkMtoolPlanService.queryEamUkMtoolPlan(params);
		DataTable retTable = result.getObject("data", DataTable.class);
		return retTable;
	}

	/**
	 * 点检计划维护的查询方法
	 * 
	 * @param selectParams 查询条件
	 * @return 点检计划数据
	 */
	@ResponseBody
	@RequestMapping("/selectUkPlan")
	public DataTable selectUkPlan(@RequestBody SelectParams selectParams) {
		DataRow params = DataRowImpl.create();
		// The ayear value comes from the first matching condition and is passed to the service
		// separately as a plain parameter.
		Collection<ConditionDto> ayearCondList = selectParams.getConditionDto("ayear");
		if (!ayearCondList.isEmpty()) {
			params.setObject("ayear", CoreUtils.getAnyOne(ayearCondList).getCondition().getValue());
		}
		// 只查询校检工具的保养数据
		params.setInt("aeam_model_src", 2);

		// Finds the condition group that contains an ayear column and removes it, so the generic
		// conditions given to eamGetUkDetail never hold the year. The break only ends the scan of
		// the current group, so the last such group found is the one removed.
		Collection<ConditionGroup> condGroupList = selectParams.getConditionGroups();
		ConditionGroup yearCondGroup = null;
		for (ConditionGroup condGroup : condGroupList) {
			Collection<ColumnCondition> condList = condGroup.getConditions();
			Iterator<ColumnCondition> iter = condList.iterator();
			while (iter.hasNext()) {
				ColumnCondition cond = iter.next();
				if ("ayear".equals(cond.getColumnCode())) {
					yearCondGroup = condGroup;
					break;
				}
			}
		}
		if (yearCondGroup != null) {
			selectParams.remove(yearCondGroup);
		}

		DataRow result = eamUkComService.eamGetUkDetail(selectParams, params);
		// The service returns several tables; only the header table dsEamUkHd is sent back.
		DataTable retTable = result.getObject("dsEamUkHd", DataTable.class);
		return retTable;
	}

	/**
	 * 批量校检计划生成
	 * 
	 * @param inParams 批量设置参数
	 * @return 处理结果
	 */
	@ResponseBody
	@PostMapping("/batchSet")
	public DataRow batchSet(@RequestBody Params inParams) {
		DataRow result = new DataRowImpl();

		// The server time is put into inParams as "now" for dealBatchSetSingle to use.
		Date now = masterDaoHelper.getServerDateTime();
		inParams.setDate("now", now);

		checkHelper.checkParams(inParams, "auk_cyc_type", 3L);
		checkHelper.checkParams(inParams, "auk_pbdate", 3L);
		checkHelper.checkParams(inParams, "aeam_model_src", 3L);
		checkHelper.checkParams(inParams, "dsrefcode", 1L);

		checkHelper.checkParams(inParams, "auk_pedate", 3L);
		checkHelper.checkParams(inParams, "apir", 3L);
		checkHelper.checkParams(inParams, "apre_day", 3L);

		Date aukPbdate = inParams.getDate("auk_pbdate");

		// 获取参数
		DataTable dsRefCode = inParams.getObject("dsrefcode", DataTable.class);

		// 判断是否有权限修改
		List<String> orgCodeList = dsRefCode.stream().filter(e -> StringUtils.isNotBlank("org_code"))
				.map(e -> e.getString("org_code")).distinct().collect(Collectors.toList());
		// Permission is checked for every distinct organisation before any row is processed, so
		// one refused organisation aborts the whole batch.
		for (String orgCode : orgCodeList) {
			authorityHelper.checkUrl("modify", orgCode);
		}

		int totalCount = dsRefCode.size();
		int okNum = 0;
		int ngNum = 0;
		StringBuilder errMsg = new StringBuilder();
		// 获取周信息
		DataRow weekRet = bsService.getWeekInfoByDate(aukPbdate);
		// The week is taken once from auk_pbdate and shared by all rows as year, week, bofwk and
		// eofwk.
		inParams.setInt("year", weekRet.getInt("year"));
		inParams.setInt("week", weekRet.getInt("cur_week"));
		inParams.setDate("bofwk", weekRet.getDate("week_start"));
		inParams.setDate("eofwk", weekRet.getDate("week_end"));

		// The query does not filter on organisation, so headers of other organisations with the
		// same ref codes are also loaded; dealBatchSetSingle judges each row's conflicts from this
		// list.
		String sql = "select org_code,uk_code,uk_cyc_type,ref_code,uk_stat,uk_pbdate,uk_pedate,pir,pre_day  \n"
				+ " from eam_uk_hd where uk_pbdate between :bofwk and :eofwk and uk_cyc_type in (2,3,4,5,6) and plan_type=1 and eam_model_src=:aeam_model_src and ref_code in (:part_ref_code_list) ";

		// 下面逻辑是把所有可能有冲突的数据都找出来,后面逐条判断现在的数据是否冲突
		List<DataRowImpl> dsRefCodeList = dsRefCode.getRows();
		List<String> refCodeList = dsRefCodeList.stream().map(e -> e.getString("ref_code"))
				.collect(Collectors.toList());
		List<DataRowImpl> dsHdList = new ArrayList<DataRowImpl>();

		// Splits the codes to limit the size of the IN list; for example, 450 codes give three
		// queries of 200, 200 and 50.
		List<List<String>> allRefCodeList = BsUtils.splitList(refCodeList, 200);
		for (List<String> partRefCodeList : allRefCodeList) {
			inParams.setObject("part_ref_code_list", partRefCodeList);
			DataTable dsHdPart = masterDaoHelper.select(sql, inParams);
			dsHdList.addAll(dsHdPart.getRows());
		}

		// Rows are processed one by one and a failure does not stop the rest. Only the first three
		// error messages are kept; for example, 10 rows with 5 failures report 5 ok and 5 failed,
		// with three messages.
		for (DataRow dsRefRow : dsRefCode.getRows()) {
			try {
				eamUkMtoolPlanService.dealBatchSetSingle(inParams, dsHdList, dsRefRow);
				okNum++;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				ngNum++;
				if (ngNum <= 3) {
					if (errMsg.length() > 0) {
						errMsg.append("\n");
					}
					errMsg.append(ex.getMessage());
				}
			}
		}
		
		// A separate message key is used when any row failed, with the collected errors appended.
		String message = "";
		if(ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",totalCount, okNum, ngNum);
		}else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",totalCount, okNum, ngNum)+"\n"+errMsg;
		}
		result.setString("result_message", message);
		result.setInt("total_count", totalCount);
		result.setInt("total_success_count", okNum);
		result.setInt("total_error_count", ngNum);

		return result;
	}

	@ResponseBody
	@PostMapping("/batchDeleteUk")
	public DataRow batchDeleteUk(@RequestBody Params inParams) {
		DataRow result = new DataRowImpl();

		Date now = masterDaoHelper.getServerDateTime();
		inParams.setDate("now", now);
		// Requires the year, model source, reference table, cycle types and weeks; the last two
		// are comma-separated strings.
		int ayear = checkHelper.checkParamsAndGetValue(inParams, "ayear", 3L, Integer.class);

		checkHelper.checkParams(inParams, "aeam_model_src", 3L);
		DataTable dsRefCode = checkHelper.checkParamsAndGetValue(inParams, "dsrefcode", 1L,
				DataTable.class);
		String aukCycTypes = checkHelper.checkParamsAndGetValue(inParams, "auk_cyc_types", 1L,
				String.class);
		String wks = checkHelper.checkParamsAndGetValue(inParams, "wks", 1L, String.class);

		// 判断是否有权限删除
		List<String> orgCodeList = dsRefCode.stream().filter(e -> StringUtils.isNotBlank("org_code"))
				.map(e -> e.getString("org_code")).distinct().collect(Collectors.toList());
		for (String orgCode : orgCodeList) {
			authorityHelper.checkUrl("delete", orgCode);
		}

		// A non-numeric token throws NumberFormatException and aborts the whole request; for
		// example, "2,3" becomes [2, 3].
		List<Integer> ukCycTypeList = Arrays.stream(aukCycTypes.split(",")).map(e -> Integer.valueOf(e))
				.collect(Collectors.toList());
		List<Integer> wkList = Arrays.stream(wks.split(",")).map(e -> Integer.valueOf(e)).collect(Collectors.toList());

		// Keeps the current date but replaces its year, then takes the first and last instants of
		// that year as the range.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, ayear);
		Date bofWk = CoreUtils.beginOfYear(cal.getTime());
		Date eofWk = CoreUtils.endOfYear(cal.getTime());

		inParams.setDate("bofwk", bofWk);
		inParams.setDate("eofwk", eofWk);
		inParams.setObject("uk_cyc_type_list", ukCycTypeList);
		// Only plans with uk_stat 0 are found, each with its ISO week from to_char 'iw'. Early
		// January dates can report week 52 or 53 and late December dates can report week 1.
		String sql = "select org_code,uk_code,uk_cyc_type,ref_code,to_char(uk_pbdate , 'iw') wk \n"
				+ "from eam_uk_hd where uk_pbdate between :bofwk and :eofwk and uk_cyc_type in (:uk_cyc_type_list) and plan_type=1 and eam_model_src=:aeam_model_src and ref_code in (:part_ref_code_list ) and uk_stat=0  ";

		List<DataRowImpl> dsRefCodeList = dsRefCode.getRows();
		List<String> refCodeList = dsRefCodeList.stream().map(e -> e.getString("ref_code"))
				.collect(Collectors.toList());

		List<DataRowImpl> dsHdList = new ArrayList<>();
		List<List<String>> allRefCodeList = BsUtils.splitList(refCodeList, 200);
		for (List<String> partRefCodeList : allRefCodeList) {
			inParams.setObject("part_ref_code_list", partRefCodeList);
			DataTable dsHdPart = masterDaoHelper.select(sql, inParams);
			dsHdList.addAll(dsHdPart.getRows());
		}

		// The query matched ref_code regardless of organisation, so this loop keeps only headers
		// whose (org_code, ref_code) pair appears in the request. For example, a request for ref A
		// in org X drops a plan for ref A in org Y.
		Iterator<DataRowImpl> it = dsHdList.iterator();
		while (it.hasNext()) {
			DataRowImpl dsHdRow = it.next();
			boolean inDsRefCode = false;
			for (DataRowImpl dsRefRow : dsRefCodeList) {
				if (dsHdRow.getString("org_code").equals(dsRefRow.getString("org_code"))
						&& dsHdRow.getString("ref_code").equals(dsRefRow.getString("ref_code"))) {
					inDsRefCode = true;
					break;
				}
			}
			if (inDsRefCode == false) {
				it.remove();
			}
		}
		int totalDelSize = 0;
		// Each requested week is deleted separately, and the service's del_size counts are summed
		// into the total.
		for (int awk : wkList) {
			DataRow delRet = eamUkComService.deleteUkPlanByWk(inParams, dsHdList, awk);
			int delSize = delRet.getInt("del_size");
			totalDelSize += delSize;
		}

		String message = "";
		// Reports success with the total number of plans deleted; a deletion count of zero is
		// still reported as success.
		message = messageHelper.get("common.ui.pda.operatesuccess") + "，" +messageHelper.getAsFormat("eam.msg.0325",totalDelSize);
		result.setString("result_message", message);
		result.setInt("total_success_count", totalDelSize);

		return result;
	}
}
