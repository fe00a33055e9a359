/*
 * Serves a low-stock warning board through POST endpoints that pass requests to
 * MasStoreLowWarnService and reshape what it returns. The constructor only declares column layouts
 * for the master model and two sub-models. Each data endpoint first limits the request to the orgs
 * returned by authorityHelper.getOrgList("select"). It does this either by skipping other orgs or
 * by intersecting the requested codes through retainOrgCodes. queryMtrlLowerWarnData makes one
 * service call per org and key type, merges the tables, then reorders and renumbers the rows.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.mompmanage.MasStoreLowWarnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "mas/masStoreLowWarnBoard")
public class MasStoreLowWarnBoardModel extends MasterDataModel {

	@Autowired
	private MasStoreLowWarnService masStoreLowWarnService;

	public MasStoreLowWarnBoardModel() {
		setModelCode("mas_store_low_warn_board");
		setTableName("bs_mo_mtrlloc");
		// The where clause and every join condition are 1 = 2, so this query matches no rows and
		// only fixes the columns the board uses. Among them are wms_lack_qty, aliased from p_qty,
		// and the empty wms_remain_dpart_str that queryMtrlLowerWarnData fills in later.
		setBaseSelectSql("select a.org_code,a.mo_code,a.std_cy,a.pl_code,a.wp_code,a.dev_code,a.dosage,a.mtrl_code,a.wu_code, \n" +
				"a.remain_board,a.remain_qty_s,a.phase_code,a.prod_code,a.alarm_bdate,a.mp_qty_all,a.mo_stat,a.p_qty,\n" +
				"b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.pack_qty, \n" +
				"c.prod_name,c.prod_desc, \n" +
				"d.pl_name, \n" +
				"e.tn_qty_s, \n" +
				"a.p_qty wms_lack_qty , \n" +
				"'' wms_remain_dpart_str \n" +
				"from wms_alarm_log a \n" +
				"left join bs_mtrl b on 1=2 \n" +
				"left join vi_bs_prod c on 1=2 \n" +
				"left join bs_pl d on 1=2 \n" +
				"left join bs_mn_mtrl e on 1=2 \n" +
				"where 1 = 2 \n");

		// Both sub-models follow the same pattern: where 1 = 2 returns no rows, and aliases such
		// as bom_ver reused as pl_name, prod_name and fout_by_name only name the grid columns.
		SubDataModel wmsMoLowForSmtWarnBoardModel = new SubDataModel("mas_mo_low_warn_board");
		wmsMoLowForSmtWarnBoardModel.setTableName("bs_mo");
		wmsMoLowForSmtWarnBoardModel.setBaseSelectSql(" select mo_code,cust_code,prod_code,p_qty,mo_stat,mo_mp_stat,mtrl_mp_stat, \n" +
				" pt_code pl_code,mo_mp_bdate pbdate, \n" +
				" bom_ver pl_name, created_by fout_by, \n" +
				" bom_ver fout_by_name,created_date fout_date,bom_ver prod_name,cancel_cause prod_desc \n" +
				" from bs_mo where 1 = 2 \n"
		);
		add(wmsMoLowForSmtWarnBoardModel);

		SubDataModel wmsMnLowForSmtWarnBoardModel = new SubDataModel("mas_mn_low_warn_board");
		wmsMnLowForSmtWarnBoardModel.setTableName("wms_mn");
		wmsMnLowForSmtWarnBoardModel.setBaseSelectSql("select pmn_code, pmn_code mo_code, pmn_type wave_ref_type, \n" +
				"pmn_plan_qty mtrl_cn,pmn_plan_qty audit_qty,pmn_plan_qty audit_uncmp_qty \n" +
				"from wms_mn where 1 = 2 \n");
		add(wmsMnLowForSmtWarnBoardModel);
	}

	@ResponseBody
	@RequestMapping(value = "/getBoardConfigParams", method = RequestMethod.POST)
	public DataRow getBoardConfigParams(@RequestBody final Params params) {
		// phase_type is overwritten with 5 before the call, replacing any value the client sent.
		params.setInt("phase_type", 5);
		return masStoreLowWarnService.getBoardConfigParams(params);
	}

	@ResponseBody
	@RequestMapping(value = "/queryMtrlLowerWarnData", method = RequestMethod.POST)
	public DataTable queryMtrlLowerWarnData(@RequestBody SelectParams selectParams) {
		DataRow extParams = selectParams.getExt();

		// 根据组织分组工位
		Map<String, List<String>> orgMap = new HashMap<>(16);
		// 根据组织分组阶段,用于工位为空的情况
		Map<String, List<String>> orgPhaseMap = new HashMap<>(16);
		// Fetched once, this list seeds orgMap when no mtrl_alarm rows are sent and filters every
		// org key before a service call, so alarm rows for other orgs are dropped.
		Collection<String> permittedOrgs = authorityHelper.getOrgList("select");
		if (extParams.existsAndNotEmpty("mtrl_alarm")) {
			DataTable plTable = extParams.getObject("mtrl_alarm", DataTable.class);
			// Only a non-blank pl_code is added to its org. A row with a blank pl_code records its
			// phase_code instead, so that org is queried by phase below.
			plTable.forEach(row -> {
				String orgCode = row.getString("org_code");
				String plCode = row.getString("pl_code");
				String phaseCode = row.getString("phase_code");
				if (StringUtils.isNotBlank(plCode)) {
					List<String> plCodeList = new ArrayList<>();
					if (orgMap.containsKey(orgCode)) {
						plCodeList = orgMap.get(orgCode);
					}
					// Duplicates are kept: two rows with the same org and pl_code add that code
					// twice.
					plCodeList.add(plCode);
					orgMap.put(orgCode, plCodeList);
				} else {
					// 如果为空则使用阶段进行后续查询
					List<String> phaseCodeList = new ArrayList<>();
					if (orgPhaseMap.containsKey(orgCode)) {
						phaseCodeList = orgPhaseMap.get(orgCode);
					}
					phaseCodeList.add(phaseCode);
					orgPhaseMap.put(orgCode, phaseCodeList);
				}
			});
		} else {
			Collection<String> orgCodeList = permittedOrgs;
			// Each permitted org maps to null here, so the loop below sets no apl_codes and
			// queries that org by aorg_code alone.
			orgCodeList.forEach(orgCode -> {
				 orgMap.put(orgCode, null);
			});
		}

		DataTable resultData = new DataTable();
		// An org with rows both with and without pl_code sits in both maps, so it is queried
		// twice, once with apl_codes and once with aphase_codes, and both tables are merged.
		for (String orgCode : orgMap.keySet()) {
			if (permittedOrgs == null || !permittedOrgs.contains(orgCode)) {
				continue;
			}
			DataRow queryParams = DataRowImpl.create();
			queryParams.setObject("aorg_code", orgCode);
			if (CollectionUtils.isNotEmpty(orgMap.get(orgCode))) {
				queryParams.setObject("apl_codes", orgMap.get(orgCode));
			}
			DataRow result = masStoreLowWarnService.wmsStoreLowerForMes(queryParams);
			DataTable lowWarnData = result.getObject("store_lower_data", DataTable.class);
			resultData.mergeDataTable(lowWarnData);
		}
		for (String orgCode : orgPhaseMap.keySet()) {
			if (permittedOrgs == null || !permittedOrgs.contains(orgCode)) {
				continue;
			}
			DataRow queryParams = DataRowImpl.create();
			queryParams.setObject("aorg_code", orgCode);
			if (CollectionUtils.isNotEmpty(orgPhaseMap.get(orgCode))) {
				queryParams.setObject("aphase_codes", orgPhaseMap.get(orgCode));
			}
			DataRow result = masStoreLowWarnService.wmsStoreLowerForMes(queryParams);
			DataTable lowWarnData = result.getObject("store_lower_data", DataTable.class);
			resultData.mergeDataTable(lowWarnData);
		}
		// 处理结果
		List<DataRowImpl> datas = resultData.stream().sorted(Comparator.comparing(row -> row.getNumeric("lower_tag"), Comparator.reverseOrder())).collect(Collectors.toList());
		// A LongAdder is used because the lambda cannot assign a local long; incrementing before
		// reading makes numbering start at 1.
		LongAdder seq = new LongAdder();
		datas.forEach(row -> {
			seq.increment();
			row.setLong("global_id", seq.longValue());
			// 转换耗尽时间格式为指定的HH:mm:ss
			row.setString("wms_remain_dpart_str", BsUtils.convertToHourMinutesSecond((long) BsUtils.mintueToSecondConvert(row.getNumeric("remain_dpart"))));
			row.remove("remain_dpart");
		});
		// resultData is emptied and refilled from the sorted list because sorting a stream does
		// not reorder the table itself.
		resultData.clearRows();
		resultData.addRows(datas);

		return resultData;
	}

	@ResponseBody
	@RequestMapping(value = "/queryBillWarnData", method = RequestMethod.POST)
	public DataTable queryBillWarnData(@RequestBody SelectParams selectParams) {
		DataRow queryParams = DataRowImpl.create();
		// 组织参数
		Collection<String> permittedOrgs = this.authorityHelper.getOrgList("select");
		// aorg_codes defaults to all permitted orgs, and an org_code condition replaces it with
		// the intersection. For example, requested [A, X] with permitted [A, B] gives [A]. An
		// empty intersection returns an empty table without calling the service.
		queryParams.setObject("aorg_codes", permittedOrgs);
		Collection<ConditionDto> orgList = selectParams.getConditionDto("org_code");
		if(CollectionUtils.isNotEmpty(orgList)){
			Object orgValue = CoreUtils.getAnyOne(orgList).getCondition().getValue();
			if (orgValue != null) {
				List<String> orgCodes = retainOrgCodes(orgValue, permittedOrgs);
				if (orgCodes.isEmpty()) {
					return new DataTable();
				}
				queryParams.setObject("aorg_codes", orgCodes);
			}
		}
		return masStoreLowWarnService.wmsBillWarnForMas(queryParams);
	}

	@ResponseBody
	@RequestMapping(value = "/queryMoWarnData", method = RequestMethod.POST)
	public DataTable queryMoWarnData(@RequestBody SelectParams selectParams) {
		DataRow queryParams = DataRowImpl.create();
		// 组织参数
		Collection<String> permittedOrgs = this.authorityHelper.getOrgList("select");
		// Org handling matches queryBillWarnData, but phase codes pass through unfiltered, and
		// mtrl_mp_stat is forwarded only when it is a non-empty List.
		queryParams.setObject("aorg_codes", permittedOrgs);
		Collection<ConditionDto> orgList = selectParams.getConditionDto("org_code");
		if(CollectionUtils.isNotEmpty(orgList)){
			Object orgValue = CoreUtils.getAnyOne(orgList).getCondition().getValue();
			if (orgValue != null) {
				List<String> orgCodes = retainOrgCodes(orgValue, permittedOrgs);
				if (orgCodes.isEmpty()) {
					return new DataTable();
				}
				queryParams.setObject("aorg_codes", orgCodes);
			}
		}
		Collection<ConditionDto> phaseList = selectParams.getConditionDto("phase_code");
		if(CollectionUtils.isNotEmpty(phaseList)){
			queryParams.setObject("aphase_codes", CoreUtils.getAnyOne(phaseList).getCondition().getValue());
		}
		// 物料备料状态
		Params ext = selectParams.getExt();
		if (ext.existsAndNotNull("mtrl_mp_stat") && CollectionUtils.isNotEmpty(ext.getObject("mtrl_mp_stat", List.class))) {
			queryParams.setObject("amtrl_mp_stats", ext.getObject("mtrl_mp_stat"));
		}
		DataRow result = masStoreLowWarnService.wmsMoWarnForMas(queryParams);
		return result.getObject("mo_lower_data", DataTable.class);
	}

	/**
	 * Accepts one value or a collection and keeps the entries whose toString is in permittedOrgs,
	 * in request order, duplicates included. Null entries are skipped. A null permittedOrgs yields
	 * an empty list, which makes both callers return an empty table.
	 */
	private static List<String> retainOrgCodes(Object value, Collection<String> permittedOrgs) {
		Collection<?> requested = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
		List<String> orgCodes = new ArrayList<>();
		if (permittedOrgs == null) {
			return orgCodes;
		}
		for (Object code : requested) {
			if (code != null && permittedOrgs.contains(code.toString())) {
				orgCodes.add(code.toString());
			}
		}
		return orgCodes;
	}
}
