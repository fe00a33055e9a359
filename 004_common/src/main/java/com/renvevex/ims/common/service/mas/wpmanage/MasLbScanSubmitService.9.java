package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {

	@Autowired
	private BsService bsService;

	@Autowired
	private MasLbScanCheckService masLbScanCheckService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private AttHelper attHelper;

	/**
	 * Collects the current, grouped, new and cross-order split lots, sets scrap and completion
	 * flags, then inserts and updates every lot, route step, QC, transfer and log row in one pass.
	 */
	private void updateList(DataRow mesWpContext) {
		DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		mesWpContext.setInt("phase_type", moInfo.getInt("phase_type"));
		// 所有批次列表
		DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
		List<DataRow> allMesMoLbs = new ArrayList<>();
		for (DataRow curLb : curLbDataTable.getRows()) {
			allMesMoLbs.add(curLb);
			DataRow oldDataRow = addOldValue(curLb, wpInfo);
			if (null != oldDataRow) {
				curLb.setObject("old_value", oldDataRow);
			}
			// 批量扫描情况下
			if (curLb.existsAndNotEmpty("grp_other_lbs")) {
				List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
				for (DataRow lbGrp : lbsGrpList) {
					allMesMoLbs.add(lbGrp);
					DataRow grpOldDataRow = addOldValue(lbGrp, wpInfo);
					if (null != grpOldDataRow) {
						lbGrp.setObject("old_value", grpOldDataRow);
					}
				}
			}
		}
		// 默认都不自动报废
		for (DataRow curLb : allMesMoLbs) {
			// Only current lots and their grouped lots get this flag, because new lots and
			// cross-order split lots join the list after the scrap check.
			curLb.setString("ng_is_auto_scrap", "n");
		}
		// 强制报废 按照该途程是否已经累计超过了报上限，超过则自动报废
		if (NumberUtils.greater(wpInfo.getNumeric("rp_scrap_times"), BigDecimal.ZERO) && 0 == mesWpContext.getInt("final_rs")) {
			// 所有待生产的批次列表
			List<String> lbCodeList = allMesMoLbs.stream().map(curLb -> {
				return curLb.getString("lb_code");
			}).collect(Collectors.toList());
			// 查询已经报废的批次列表
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("org_code", moInfo.getString("org_code"));
			dataRow.setString("mo_code", moInfo.getString("mo_code"));
			dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
			// 时间取从单据创建日期到给当前日期+1天前
			dataRow.setDate("before_date", moInfo.getDate("created_date"));
			// Created_date of the order up to server time plus one day, so rows created earlier
			// today still fall inside the BETWEEN range.
			dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			String sql = """
					select lb_code from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and wp_rs = 0 and wp_flow_stat = 1 and retest_stat = 0 and created_date between :before_date and :after_date""";
			// The lot codes are queried in chunks of 500 to bound the IN list. The same parameter
			// row is reused, and lb_code is overwritten per chunk.
			List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
			List<DataRowImpl> list = new ArrayList<>();
			for (List<String> grp : grpList) {
				dataRow.setObject("lb_code", grp);
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);
				list.addAll(dataTable.getRows());
			}
			// 批次号为key分组
			Map<String, List<DataRowImpl>> moMesLbwpGrp = list.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
			for (DataRow curLb : allMesMoLbs) {
				// A lot is auto-scrapped when its earlier failed, flowed, non-retest rows at this
				// route step reach rp_scrap_times. For example, a limit of 3 with 3 such rows
				// gives "y", and 2 rows leave it "n".
				if (moMesLbwpGrp.containsKey(curLb.getString("lb_code")) && NumberUtils.lessEqual(wpInfo.getNumeric("rp_scrap_times"), moMesLbwpGrp.get(curLb.getString("lb_code")).size())) {
					curLb.setString("ng_is_auto_scrap", "y");
				}
			}
		}
		if (mesWpContext.existsAndNotEmpty("new_lbs")) {
			DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
			for (DataRow newLb : newLbDataTable.getRows()) {
				allMesMoLbs.add(newLb);
				DataRow oldDataRow = addOldValue(newLb, wpInfo);
				if (null != oldDataRow) {
					newLb.setObject("old_value", oldDataRow);
				}
			}
		}
		// 跨单拆卡
		if (mesWpContext.existsAndNotEmpty("scrap_lb_across")) {
			List<DataRow> scrapLbAcrossList = mesWpContext.getObject("scrap_lb_across", List.class);
			for (DataRow scrapLb : scrapLbAcrossList) {
				allMesMoLbs.add(scrapLb);
				DataRow scrapOldDataRow = addOldValue(scrapLb, wpInfo);
				if (null != scrapOldDataRow) {
					scrapLb.setObject("old_value", scrapOldDataRow);
				}
			}
		}

		// A shared batch id is set only when the total, including new and cross-order lots, is
		// more than one.
		if (allMesMoLbs.size() > 1) {
			// 批量生成统一批次流水ID
			mesWpContext.setString("bat_lbwp_id", uuidHelper.next());
		}
		// 新批次的批次属性检查
		checkTransLbs(mesWpContext);
		String newLbCode = "";
		String newLbtypeCode = "";
		String srcLbCode = "";
		String srcMoCode = "";
		boolean isFinalLb = true;
		if (mesWpContext.existsAndNotEmpty("new_lbs")) {
			// 新增批次大于1个时，新批次号记为"-"
			DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
			// One new lot keeps its own code, while several collapse to "-". The source side does
			// the same with the current lots, and the order code is kept either way.
			if (newLbDataTable.size() == 1) {
				newLbCode = newLbDataTable.get(0).getString("lb_code");
				newLbtypeCode = newLbDataTable.get(0).getString("lbtype_code");
			} else {
				newLbCode = "-";
				newLbtypeCode = "-";
			}
			// Once new lots exist, the current lots are passed to updateMesMoLb as non-final,
			// while the new and cross-order lots are always passed true.
			isFinalLb = false;
			if (curLbDataTable.size() == 1) {
				srcLbCode = curLbDataTable.get(0).getString("lb_code");
				srcMoCode = moInfo.getString("mo_code");
			} else {
				srcLbCode = "-";
				srcMoCode = moInfo.getString("mo_code");
			}
		}
		// 托盘编码，同步到批次中
		String palletCode = null;
		if (mesWpContext.existsAndNotEmpty("pallet_code")) {
			palletCode = mesWpContext.getString("pallet_code");
		}
		List<DataRow> mesMoLbwpQcDtolist = new ArrayList<>();
		List<DataRow> mesMoLbwpTflbDtoList = new ArrayList<>();
		List<DataRow> mesMoTflbDtoList = new ArrayList<>();
		List<DataRow> mesMoLbwpDtoList = new ArrayList<>();
		List<DataRow> mesMoLbwpUnoDtos = new ArrayList<>();
		List<BsLogDto> bsLogDtos = new ArrayList<>();
		List<DataRow> masMoLbwpMasDtoList = new ArrayList<>();
		List<DataRow> masMoLbwpSubDtoList = new ArrayList<>();
		// 批量qc时取抽样数量参数
		if (mesWpContext.existsAndNotEmpty("cl_code") && "y".equals(wpInfo.getString("is_bat_qc"))) {
			// 抽样数量
			int mesp0115 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0115", true);
			// The sample size is stored on wpInfo only for batch QC with a cl_code present.
			wpInfo.setInt("mesp0115", mesp0115);
		}

		List<DataRow> wpList = mesWpContext.getObject("mo_tpwps", List.class);
		// Maps the route step id to its step code, and a repeated id keeps the last code.
		Map<String, String> map = new HashMap<>(wpList.size());
		for (DataRow bsMoTpwp : wpList) {
			map.put(bsMoTpwp.getString("mo_tpwp_id"), bsMoTpwp.getString("wp_code"));
		}

		// 如果非不良处理工序且非重测工序
		if ("n".equals(wpInfo.getString("is_ngdeal_wp")) && "n".equals(mesWpContext.getString("is_retest_wp"))) {
			// 工单途程结构集合
			List<DataRowImpl> moTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
			String wpCode = wpInfo.getString("wp_code");
			// 如果是并行工序组中的工序，则取并行工序组中序号最小的工序
			if (wpInfo.existsAndNotEmpty("par_wp_grp")) {

				// 找出同一并行工序组中的工序
				List<DataRow> randomWpGrpList = wpList.stream().filter(b -> b.getString("par_wp_grp").equals(wpInfo.getString("par_wp_grp"))).collect(Collectors.toList());
				// In a parallel group, the next step is looked up from the group member with the
				// lowest seq.
				DataRow firstWp = randomWpGrpList.stream().min(Comparator.comparing(o1 -> o1.getLong("seq"))).get();
				wpCode = firstWp.getString("wp_code");
			}
			List<DataRowImpl> nextWpList = masLbScanCheckService.getNextWps(wpCode, "y", moTpstruList);
			// next_wp is set only when there is exactly one successor and that successor is
			// outside any parallel group.
			if ((null != nextWpList && nextWpList.size() == 1) && nextWpList.get(0).existsAndIsEmpty("par_wp_grp")) {
				wpInfo.setObject("next_wp", nextWpList.get(0));
			}
		}

		// This set is shared by every lot in the call, so a field added for one lot is also
		// written, with its old value, for every existing lot in the update loop below.
		Set<String> updateFieldList = new HashSet<>();
		for (DataRow curLb : curLbDataTable.getRows()) {
			if (StringUtils.isNotBlank(palletCode)) {
				curLb.setString("pallet_code", palletCode);
				updateFieldList.add("pallet_code");
			}
			if ((wpInfo.getString("is_tf_lb").contentEquals("y")) && (mesWpContext.getInt("wp_rs") == 1)) {
				curLb.setString("new_lb_code", newLbCode);
				curLb.setString("new_lbtype_code", newLbtypeCode);
				updateFieldList.add("new_lb_code");
				updateFieldList.add("new_lbtype_code");
				// 只要判断New_lb_code不空就可以的
				if (!StringUtils.isEmpty(newLbCode)) {
					// A "-" code is not empty, so lots that split into several new lots are still
					// marked complete here.
					curLb.setString("is_wp_cmp", "y");
					updateFieldList.add("is_wp_cmp");
				}
			}
			// The current step fields are filled only when the lot's route step appears in
			// mo_tpwps.
			if (curLb.existsAndNotEmpty("mo_tpwp_id") && map.containsKey(curLb.getString("mo_tpwp_id"))) {
				curLb.setString("cur_mo_tpwp_id", curLb.getString("mo_tpwp_id"));
				curLb.setString("cur_wp_code", map.get(curLb.getString("mo_tpwp_id")));
			}
			this.updateMesMoLb(mesWpContext, curLb, isFinalLb, wpInfo, mesMoLbwpDtoList, mesMoLbwpUnoDtos, updateFieldList, masMoLbwpMasDtoList, masMoLbwpSubDtoList);

			if (curLb.existsAndNotEmpty("grp_other_lbs")) {
				List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
				for (DataRow curLbGrp : lbsGrpList) {
					if ((wpInfo.getString("is_tf_lb").equals("y")) && (mesWpContext.getInt("wp_rs") == 1)) {
						curLbGrp.setString("new_lb_code", newLbCode);
						curLbGrp.setString("new_lbtype_code", newLbtypeCode);
						updateFieldList.add("new_lb_code");
						updateFieldList.add("new_lbtype_code");
						// 只要判断New_lb_code不空就可以的
						if (!StringUtils.isEmpty(newLbCode)) {
							curLbGrp.setString("is_wp_cmp", "y");
							updateFieldList.add("is_wp_cmp");
						}
					}
					if (curLbGrp.existsAndNotEmpty("mo_tpwp_id") && map.containsKey(curLbGrp.getString("mo_tpwp_id"))) {
						curLbGrp.setString("cur_mo_tpwp_id", curLbGrp.getString("mo_tpwp_id"));
						curLbGrp.setString("cur_wp_code", map.get(curLbGrp.getString("mo_tpwp_id")));
					}
					this.updateMesMoLb(mesWpContext, curLbGrp, isFinalLb, wpInfo, mesMoLbwpDtoList, mesMoLbwpUnoDtos, updateFieldList, masMoLbwpMasDtoList, masMoLbwpSubDtoList);
				}
			}

		}

		if (mesWpContext.existsAndNotEmpty("new_lbs")) {
			DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
			String rmaCode = null;
			// 返工单取来源批次rma单号
			if (moInfo.getInt("mo_type") == 2) {
				// 多个来源批，只能一个RMA单
				if (curLbDataTable.size() > 1) {
					List<String> rmaCodes = curLbDataTable.stream().map(lb -> lb.getString("rma_code")).collect(Collectors.toList());
					rmaCodes = rmaCodes.stream().distinct().collect(Collectors.toList());
					if (rmaCodes.size() > 1) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0861"));
					}
					rmaCode = rmaCodes.get(0);
				} else {
					rmaCode = curLbDataTable.get(0).getString("rma_code");
				}
			}
			// The seq counter runs across all new lots and all sources. For example, 2 new lots
			// with 3 source lots and no groups give seq 1 to 6.
			long seq = 0;
			for (DataRow newLb : newLbDataTable.getRows()) {
				newLb.setInt("cur_rs", 1);
				newLb.setInt("final_rs", 1);
				newLb.setString("src_lb_code", srcLbCode);
				newLb.setString("src_mo_code", srcMoCode);
				// 起始新批次
				newLb.setInt("src_lb_type", 0);
				updateFieldList.add("src_lb_code");
				updateFieldList.add("src_mo_code");
				updateFieldList.add("src_lb_type");
				// 当源批次是一个时，继承这些特征
				if (!"-".equals(srcLbCode)) {
					newLb.setString("heat_code", curLbDataTable.get(0).getString("heat_code"));
					newLb.setString("heat_lotno", curLbDataTable.get(0).getString("heat_lotno"));
				}
				if (StringUtils.isNotBlank(palletCode)) {
					newLb.setString("pallet_code", palletCode);
					updateFieldList.add("pallet_code");
					// 新增托盘，记录托盘日志
					BsLogDto bsLogDto = new BsLogDto();
					bsLogDto.getBody().setString("org_code", mesWpContext.getString("org_code"));
					bsLogDto.getBody().setString("mo_code", mesWpContext.getString("mo_code"));
					bsLogDto.getBody().setString("evt_code", "EVT_MES00036");
					bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
					bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
					// 批次号码
					bsLogDto.getBody().setString("lpn", newLb.getString("lb_code"));
					// 生产料号
					bsLogDto.getBody().setString("mtrl_code", moInfo.getString("prod_code"));
					// 批次数量
					bsLogDto.getBody().setNumeric("lpn_qty", newLb.getNumeric("lb_qty"));
					// 拖盘
					bsLogDto.getBody().setString("ext_lpn", palletCode);
					bsLogDtos.add(bsLogDto);
				}

				if (StringUtils.isNotBlank(rmaCode)) {
					newLb.setString("rma_code", rmaCode);
					updateFieldList.add("rma_code");
				}

				this.updateMesMoLb(mesWpContext, newLb, true, wpInfo, mesMoLbwpDtoList, mesMoLbwpUnoDtos, updateFieldList, masMoLbwpMasDtoList, masMoLbwpSubDtoList);

				// 每个新批次都与所有源批一一对应
				for (DataRow curLb : curLbDataTable.getRows()) {
					seq = seq + 1;
					mesMoLbwpTflbDtoList.add(this.addMesMoLbwpTflbDto(wpInfo, curLb, newLb, seq));
					mesMoTflbDtoList.add(this.addMesMoTflbDto(wpInfo, curLb, newLb));
					// 批量扫描
					if (curLb.existsAndNotEmpty("grp_other_lbs")) {
						List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
						for (DataRow lbGrp : lbsGrpList) {
							seq = seq + 1;
							mesMoLbwpTflbDtoList.add(this.addMesMoLbwpTflbDto(wpInfo, lbGrp, newLb, seq));
							mesMoTflbDtoList.add(this.addMesMoTflbDto(wpInfo, lbGrp, newLb));
						}
					}
				}
			}
		}
		// 跨单拆卡
		if (mesWpContext.existsAndNotEmpty("scrap_lb_across")) {
			List<DataRow> scrapLbAcrossList = mesWpContext.getObject("scrap_lb_across", List.class);
			for (DataRow scrapLb : scrapLbAcrossList) {
				// Cross-order split lots are recorded as failed with NG judge type 3.
				scrapLb.setInt("final_rs", 0);
				scrapLb.setInt("cur_rs", 0);
				scrapLb.setInt("lbwp_ng_judge_type", 3);
				this.updateMesMoLb(mesWpContext, scrapLb, true, wpInfo, mesMoLbwpDtoList, mesMoLbwpUnoDtos, updateFieldList, masMoLbwpMasDtoList, masMoLbwpSubDtoList);
			}
		}
		// 最终生产批次列表
		List<DataRow> finalLbList = this.getFinalLbList(mesWpContext, true, true);
		mesWpContext.setObject("final_lb_list", finalLbList);
		// 校验批次是否工序完工，赋值到is_wp_cmp字段上
		this.lbIsWpCmpCheck(mesWpContext, allMesMoLbs);
		// Added unconditionally so that the completion state computed just above is written for
		// every existing lot.
		updateFieldList.add("is_wp_cmp");
		// 更新子批
		for (DataRow mesMoLb : allMesMoLbs) {
			// 如果是完工批，子批也全部修改
			if ("y".equals(mesMoLb.getString("is_wp_cmp"))) {
				// Sub rows are matched by lb_code and changed in place, and this must happen
				// before mes_mo_lbwp_sub is inserted further down.
				List<DataRow> curLbSubList = masMoLbwpSubDtoList.stream().filter(res -> res.getString("lb_code").equals(mesMoLb.getString("lb_code"))).collect(Collectors.toList());
				for (int i = 0; i < curLbSubList.size(); i++) {
					curLbSubList.get(i).setString("is_wp_cmp", "y");
				}
			}
		}
		// qc结果记录保存
		if (mesWpContext.existsAndNotEmpty("lbwp_qcs")) {
			DataTable dataTable = mesWpContext.getObject("lbwp_qcs", DataTable.class);
			if (dataTable.isNotEmpty()) {
				for (DataRow mesMoLb : allMesMoLbs) {
					// One QC row is made per lot for each result row, with seq restarting at 1 per
					// lot. For example, 2 lots with 3 results give 6 rows.
					for (int i = 0; i < dataTable.size(); i++) {
						DataRow mesMoLbwpQcDataRow = DataRowImpl.create();
						mesMoLbwpQcDataRow.addAll(dataTable.get(i));
						mesMoLbwpQcDataRow.setString("lbwp_id", mesMoLb.getString("lbwp_id"));
						mesMoLbwpQcDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
						mesMoLbwpQcDataRow.setString("org_code", mesMoLb.getString("org_code"));
						mesMoLbwpQcDataRow.setString("mo_code", mesMoLb.getString("mo_code"));
						mesMoLbwpQcDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
						mesMoLbwpQcDataRow.setLong("seq", i + 1);
						// 结果为空时，默认取2
						if (mesMoLbwpQcDataRow.notExistsOrIsEmpty("spl_item_rs")) {
							mesMoLbwpQcDataRow.setInt("spl_item_rs", 2);
						}
						mesMoLbwpQcDtolist.add(mesMoLbwpQcDataRow);
					}
				}
			}
		}
		if (allMesMoLbs.size() > 0) {
			List<DataRow> updateList = new ArrayList<>(allMesMoLbs.size());
			List<DataRow> updateMasList = new ArrayList<>(allMesMoLbs.size());
			for (DataRow form : allMesMoLbs) {
				// This copies the final completion flag into the lot's mes_mo_lbwp row before that
				// table is inserted below.
				if ("n".equals(form.getString("is_tf_lb"))) {
					DataRow mesMoLbwp = form.getObject("mes_mo_lbwp", DataRow.class);
					mesMoLbwp.setString("is_wp_cmp", form.getString("is_wp_cmp"));
				}
				// Only an explicit "n" inserts. A lot without is_exist takes the update path and
				// relies on its old_value snapshot.
				if (form.existsAndNotEmpty("is_exist") && "n".equals(form.getString("is_exist"))) {
					masterDaoHelper.insertTable("mes_mo_lb", form);
					// 子批信息
					DataRow masInLb = new DataRowImpl();
					masInLb.setObject("org_code", form.getString("org_code"));
					masInLb.setObject("mo_code", form.getString("mo_code"));
					masInLb.setObject("lb_code", form.getString("lb_code"));
					if (form.existsAndNotEmpty("heat_code")) {
						masInLb.setObject("heat_code", form.getString("heat_code"));
					}
					if (form.existsAndNotEmpty("heat_lotno")) {
						masInLb.setObject("heat_lotno", form.getString("heat_lotno"));
					}
					// 待流转
					masInLb.setNumeric("wp_flow_qty", BigDecimal.ZERO);
					masInLb.setObject("wp_flow_stat", 1);
					// Only the presence of qctp_check matters, not its value. When present, the
					// full lot quantity is put in judgement with flow state 0, and otherwise
					// nothing has passed yet.
					if (mesWpContext.exists("qctp_check")) {
						masInLb.setObject("wp_pass_qty", form.getNumeric("lb_qty"));
						// 判定中
						masInLb.setObject("wp_flow_stat", 0);
					} else {
						masInLb.setObject("wp_pass_qty", BigDecimal.ZERO);
					}
					masInLb.setObject("lb_is_out", "n");
					masInLb.setObject("isrp_tpwp", "n");
					// 可生产
					masInLb.setObject("lb_stat", 2);
					masterDaoHelper.insertTable("mes_mo_lb_mas", masInLb);
				} else {
					DataRow oldMesMoLb = form.getObject("old_value", DataRow.class);
					DataRow update = DataRowImpl.create();
					// Each changed column goes in next to its old_ counterpart taken from the
					// old_value snapshot. The process dates are always written and carry no old
					// value.
					update.setObject("old_org_code", oldMesMoLb.getObject("old_org_code"));
					update.setObject("old_mo_code", oldMesMoLb.getObject("old_mo_code"));
					update.setObject("old_lb_code", oldMesMoLb.getObject("old_lb_code"));
					update.setDate("lbwp_pbdate", form.getDate("lbwp_pbdate"));
					update.setDate("lbwp_pedate", form.getDate("lbwp_pedate"));
					if (updateFieldList.contains("lb_qty")) {
						update.setObject("old_lb_qty", oldMesMoLb.getObject("old_lb_qty"));
						update.setNumeric("lb_qty", form.getNumeric("lb_qty"));
					}
					if (updateFieldList.contains("mo_tpwp_id")) {
						update.setObject("old_mo_tpwp_id", oldMesMoLb.getObject("old_mo_tpwp_id"));
						update.setString("mo_tpwp_id", form.getString("mo_tpwp_id"));
					}
					if (updateFieldList.contains("src_lb_code")) {
						update.setObject("old_src_lb_code", oldMesMoLb.getObject("old_src_lb_code"));
						update.setString("src_lb_code", form.getString("src_lb_code"));
					}
					if (updateFieldList.contains("src_mo_code")) {
						update.setObject("old_src_mo_code", oldMesMoLb.getObject("old_src_mo_code"));
						update.setString("src_mo_code", form.getString("src_mo_code"));
					}
					if (updateFieldList.contains("src_lb_type")) {
						update.setObject("old_src_lb_type", oldMesMoLb.getObject("old_src_lb_type"));
						update.setInt("src_lb_type", form.getInt("src_lb_type"));
					}
					if (updateFieldList.contains("is_tf_lb")) {
						update.setObject("old_is_tf_lb", oldMesMoLb.getObject("old_is_tf_lb"));
						update.setString("is_tf_lb", form.getString("is_tf_lb"));
					}
					if (updateFieldList.contains("new_lb_code")) {
						update.setObject("old_new_lb_code", oldMesMoLb.getObject("old_new_lb_code"));
						update.setString("new_lb_code", form.getString("new_lb_code"));
					}
					if (updateFieldList.contains("new_lbtype_code")) {
						update.setObject("old_new_lbtype_code", oldMesMoLb.getObject("old_new_lbtype_code"));
						update.setString("new_lbtype_code", form.getString("new_lbtype_code"));
					}
					if (updateFieldList.contains("pallet_code")) {
						update.setObject("old_pallet_code", oldMesMoLb.getObject("old_pallet_code"));
						update.setString("pallet_code", form.getString("pallet_code"));
					}
					if (updateFieldList.contains("is_cpx_pack")) {
						update.setObject("old_is_cpx_pack", oldMesMoLb.getObject("old_is_cpx_pack"));
						update.setString("is_cpx_pack", form.getString("is_cpx_pack"));
					}
					if (updateFieldList.contains("is_wp_cmp")) {
						update.setObject("old_is_wp_cmp", oldMesMoLb.getObject("old_is_wp_cmp"));
						update.setString("is_wp_cmp", form.getString("is_wp_cmp"));
					}
					if (updateFieldList.contains("wp_rs")) {
						update.setObject("old_wp_rs", oldMesMoLb.getObject("old_wp_rs"));
						update.setInt("wp_rs", form.getInt("wp_rs"));
					}
					if (updateFieldList.contains("lb_grp")) {
						update.setObject("old_lb_grp", oldMesMoLb.getObject("old_lb_grp"));
						update.setString("lb_grp", form.getString("lb_grp"));
					}
					if (updateFieldList.contains("cur_wvalue")) {
						update.setObject("old_cur_wvalue", oldMesMoLb.getObject("old_cur_wvalue"));
						update.setString("cur_wvalue", form.getString("cur_wvalue"));
					}
					if (updateFieldList.contains("tmp_lb_grp")) {
						update.setObject("old_tmp_lb_grp", oldMesMoLb.getObject("old_tmp_lb_grp"));
						update.setString("tmp_lb_grp", form.getString("tmp_lb_grp"));
					}
					if (updateFieldList.contains("lbwp_id")) {
						update.setObject("old_lbwp_id", oldMesMoLb.getObject("old_lbwp_id"));
						update.setString("lbwp_id", form.getString("lbwp_id"));
					}
					if (updateFieldList.contains("bat_lbwp_id")) {
						update.setObject("old_bat_lbwp_id", oldMesMoLb.getObject("old_bat_lbwp_id"));
						update.setString("bat_lbwp_id", form.getString("bat_lbwp_id"));
					}
					if (updateFieldList.contains("next_mo_tpwp_id")) {
						update.setObject("old_next_mo_tpwp_id", oldMesMoLb.getObject("old_next_mo_tpwp_id"));
						update.setString("next_mo_tpwp_id", form.getString("next_mo_tpwp_id"));
					}
					if (updateFieldList.contains("next_wp_code")) {
						update.setObject("old_next_wp_code", oldMesMoLb.getObject("old_next_wp_code"));
						update.setString("next_wp_code", form.getString("next_wp_code"));
					}
					if (updateFieldList.contains("rework_tp_code")) {
						update.setObject("old_rework_tp_code", oldMesMoLb.getObject("old_rework_tp_code"));
						update.setString("rework_tp_code", form.getString("rework_tp_code"));
					}
					if (updateFieldList.contains("wp_rp_qty")) {
						update.setObject("old_wp_rp_qty", oldMesMoLb.getObject("old_wp_rp_qty"));
						update.setNumeric("wp_rp_qty", form.getNumeric("wp_rp_qty"));
					}
					if (updateFieldList.contains("wp_mj_qty")) {
						update.setObject("old_wp_mj_qty", oldMesMoLb.getObject("old_wp_mj_qty"));
						update.setNumeric("wp_mj_qty", form.getNumeric("wp_mj_qty"));
					}
					if (updateFieldList.contains("wp_sp_qty")) {
						update.setObject("old_wp_sp_qty", oldMesMoLb.getObject("old_wp_sp_qty"));
						update.setNumeric("wp_sp_qty", form.getNumeric("wp_sp_qty"));
					}
					if (updateFieldList.contains("wp_rw_qty")) {
						update.setObject("old_wp_rw_qty", oldMesMoLb.getObject("old_wp_rw_qty"));
						update.setNumeric("wp_rw_qty", form.getNumeric("wp_rw_qty"));
					}
					if (updateFieldList.contains("ng_judge_type")) {
						update.setObject("old_ng_judge_type", oldMesMoLb.getObject("old_ng_judge_type"));
						update.setInt("ng_judge_type", form.getInt("ng_judge_type"));
					}
					if (updateFieldList.contains("wu_code")) {
						update.setObject("old_wu_code", oldMesMoLb.getObject("old_wu_code"));
						update.setString("wu_code", form.getString("wu_code"));
					}
					if (updateFieldList.contains("dev_code")) {
						update.setObject("old_dev_code", oldMesMoLb.getObject("old_dev_code"));
						update.setString("dev_code", form.getString("dev_code"));
					}
					if (updateFieldList.contains("rma_code")) {
						update.setObject("old_rma_code", oldMesMoLb.getObject("old_rma_code"));
						update.setString("rma_code", form.getString("rma_code"));
					}
					updateList.add(update);

					DataRow masInLb = new DataRowImpl();
					String sql = """
							select * from mes_mo_lb_mas
							 where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code""";
					// The mas row is read one lot at a time and updated only if it exists, and its
					// previous state is kept in the old_ fields.
					DataRow lbRow = masterDaoHelper.selectOne(sql, form);
					if (null != lbRow) {
						masInLb.setString("old_org_code", form.getString("org_code"));
						masInLb.setString("old_mo_code", form.getString("mo_code"));
						masInLb.setString("old_lb_code", form.getString("lb_code"));
						// 装载原批次状态值
						masInLb.setInt("old_lb_stat", lbRow.getInt("lb_stat"));
						masInLb.setInt("old_wp_flow_stat", lbRow.getInt("wp_flow_stat"));
						masInLb.setObject("old_wp_pass_qty", lbRow.getNumeric("wp_pass_qty"));
						masInLb.setObject("old_isrp_tpwp", lbRow.getString("isrp_tpwp"));
						masInLb.setObject("old_rp_code", lbRow.getString("rp_code"));
						// 待生产
						masInLb.setInt("lb_stat", 2);
						masInLb.setInt("wp_flow_stat", 1);
						if (mesWpContext.exists("qctp_check")) {
							masInLb.setObject("wp_pass_qty", form.getNumeric("lb_qty"));
							// 判定中
							masInLb.setInt("wp_flow_stat", 0);
						} else {
							masInLb.setObject("wp_pass_qty", BigDecimal.ZERO);
						}
						masInLb.setObject("isrp_tpwp", "n");
						// rp_code设置为空
						masInLb.setObject("rp_code", null);
						if (form.existsAndNotEmpty("heat_code")) {
							masInLb.setObject("old_heat_code", lbRow.getString("heat_code"));
							masInLb.setObject("heat_code", form.getString("heat_code"));
						}
						if (form.existsAndNotEmpty("heat_lotno")) {
							masInLb.setObject("old_heat_lotno", lbRow.getString("heat_lotno"));
							masInLb.setObject("heat_lotno", form.getString("heat_lotno"));
						}
						updateMasList.add(masInLb);
					}
				}
			}
			masterDaoHelper.updateTable("mes_mo_lb", updateList);
			if (updateMasList.size() > 0) {
				masterDaoHelper.updateTable("mes_mo_lb_mas", updateMasList);
			}
		}
		// 跨单拆卡时更新源批次
		if (mesWpContext.existsAndNotEmpty("across_lb_source")) {
			List<DataRow> acrossLbSource = mesWpContext.getObject("across_lb_source", List.class);
			masterDaoHelper.updateTable("mes_mo_lb", acrossLbSource);
		}
		if (mesMoLbwpQcDtolist.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_qc", mesMoLbwpQcDtolist);
		}
		if (mesMoLbwpTflbDtoList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_tflb", mesMoLbwpTflbDtoList);
		}
		if (mesMoTflbDtoList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_tflb", mesMoTflbDtoList);
		}
		if (mesMoLbwpDtoList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp", mesMoLbwpDtoList);
			if (mesWpContext.existsAndNotEmpty("ims_mes_atts")) {
				// All attachments point at one batch id, the first distinct bat_lbwp_id among the
				// inserted rows.
				Optional<String> batLbwpId = mesMoLbwpDtoList.stream().map(mesMoLbwp -> mesMoLbwp.getString("bat_lbwp_id")).collect(Collectors.toSet()).stream().findFirst();
				DataTable dataTable = mesWpContext.getObject("ims_mes_atts", DataTable.class);
				for (DataRowImpl att : dataTable.getRows()) {
					att.setString("att_table_name", "ims_mes");
				}
				List<DataRow> imsMesAtts = new ArrayList<>();
				for (DataRow imsAtt : dataTable.getRows()) {
					imsAtt.setString("att_ref_id", batLbwpId.get());
					imsMesAtts.add(imsAtt);
				}
				masterDaoHelper.insertTable("ims_mes_atts", imsMesAtts);
				for (DataRow imsAtt : imsMesAtts) {
					// Each attachment is committed only after its row has been inserted.
					attHelper.commit(imsAtt);
				}
			}
		}
		if (mesMoLbwpUnoDtos.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_uno", mesMoLbwpUnoDtos);
		}
		if (bsLogDtos.size() > 0) {
			bsService.insertBsLog(bsLogDtos);
		}
		if (masMoLbwpMasDtoList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_mas", masMoLbwpMasDtoList);
		}
		if (masMoLbwpSubDtoList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_sub", masMoLbwpSubDtoList);
		}
		// 存在acc_lbs且本次结果不为0时，处理acc_lbs数据
		if (mesWpContext.existsAndNotEmpty("acc_lbs") && wpInfo.existsAndNotEmpty("acc_lbs") && (mesWpContext.getInt("wp_rs") != 0)) {
			this.addAcclbData(mesWpContext);
		}
	}

}
