/*
 * Runs the SMT material fill-up workflow. An operator scans an old LPN and resolves its station,
 * then scans a replacement LPN and is walked through return, whole-package borrow, feeder binding
 * and neighbour-slot checks. Finally the new package is recorded as fed onto the station. The
 * steps share one params row: validateOldLpn, validateNewLpn and validateWithDiffLpnMpStat write
 * keys such as selected_sl_pos_code_row, old_lpn_bs_mn_lpn_row, new_lpn_bs_mn_lpn_row and sfsl
 * into it, and save requires them all. validateWithDiffLpnMpStat answers with a next_step name
 * until it answers save, and the already_* flags it sets keep repeated calls from redoing finished
 * sub-steps. Separate entry points build the low-material warning list for a work order, keep a
 * per-user local parameter, queue an online-store outbound entry and forward results to the device
 * docking service.
 */
package com.renvevex.ims.common.service.smt.materialmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesMoHandalarmService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.othermanage.SmtOtherManageCommonService;
import com.renvevex.ims.common.util.SmtColumnType;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * checkHelper, messageHelper, masterDaoHelper, requestHelper and uuidHelper are not declared here
 * and come from BaseService; they supply row checks, message formatting, SQL access, the current
 * user and row ids to every method below.
 */
public class SmtMtrlFillUpService extends BaseService {

	@Autowired
	private SmtInternalService smtInternalService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private SmtMaterialCommonService smtMaterialCommonService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private SmtEquipCommonService smtEquipCommonService;
	@Autowired
	private IotExceHandleManageService iotExceHandleManageService;
	@Autowired
	private FormatHelper formatHelper;
	@Autowired
	private BsService bsService;
	@Autowired
	private MesMoHandalarmService mesMoHandalarmService;
	@Autowired
	private MesLpnOfflineService mesLpnOfflineService;
	@Autowired
	private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
	@Autowired
	private SmtOtherManageCommonService smtOtherManageCommonService;
	/**
	 * Hook points called at three moments of the fill-up flow: after the new QR code becomes an
	 * LPN, after the new LPN passes validation, and at the end of save. Each call is wrapped by
	 * checkHelper.checkCustomInterfaceCall and receives a copy of the params taken on entry
	 * together with the live params.
	 */
	@Autowired
	private SmtServiceIntercept smtServiceIntercept;
	@Autowired
	private SmtOnlineStoreService smtOnlineStoreService;
	/**
	 * Target of the three send methods at the end; every request is built with async n and a
	 * business_params row whose dev_opt_type tells the operations apart.
	 */
	@Autowired
	private SmtDevDepthDockService smtDevDepthDockService;

	/**
	 * 获取组织参数bsp187的值
	 * 
	 * @param orgCode
	 * @return
	 */
	public String getBsp187Val(String orgCode) {
		String bsp187Val = this.bsOrgPrmService.getString(orgCode, "bsp187", false);
		return bsp187Val;
	}

	/**
	 * 物料填充-扫描LPN查找预警工单
	 * 
	 * @param params
	 *            输入参数
	 * 
	 * @return result 返回数据
	 */
	public DataRow scanLpnToFindWarningMo(DataRow params) {
		// The result carries the production line, work order, device and sub codes taken from the
		// LPN's last incoming record, plus the phase code; getMtrlFillUpWarningDetailsTable
		// expects the same org_code, pl_code and mo_code keys. Every failed check throws, so a
		// partially filled row is never returned.
		DataRow r = DataRowImpl.create();

		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode_find_mo" }, 5L);

		String orgCode = params.getString("org_code");
		String lpnQrCode = params.getString("lpn_qrcode_find_mo");

		DataRow p = DataRowImpl.create();

		// The scanned QR content is turned into the LPN first; the stock row, its lpn_id and the
		// last incoming record are all looked up by that LPN, never by the raw code.
		String lpn = smtInternalService.invokeGetLpn(orgCode, lpnQrCode);

		// 校验LPN的当前位置
		DataRow bsLpnStockRow = smtInternalService.getSeqLpnBsLpnStock(orgCode, lpn, 5L);
		checkHelper.checkStatNot(bsLpnStockRow, "lpn", "loc_stat", 1);

		String lpnId = bsLpnStockRow.getString("lpn_id");

		// **************************校验用料包是否工单的来料**************************//
		// 取用料包最后一笔来料信息
		DataRow lpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);

		if (null == lpnBsMnLpnRow) {
			String msg = messageHelper.getAsFormat("smt.msg.0126", lpn);
			throw new BusinessException(msg);
		}

		String mnCode = lpnBsMnLpnRow.getString("mn_code");

		// mn_src_type 2 is the only source accepted, because the next step looks mn_code up in
		// bs_mo; any other source ends the scan with smt.msg.0127 naming the LPN and mn_code.
		int mnSrcType = lpnBsMnLpnRow.getInt("mn_src_type");

		// 校验用料包是否工单的来料
		if (mnSrcType != 2) {
			String msg = messageHelper.getAsFormat("smt.msg.0127", lpn, mnCode);
			throw new BusinessException(msg);
		}

		// **************************校验用料包是否工单的来料**************************//

		// **************************校验工单合格**************************//
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", mnCode);

		// The work order is found by mn_code and its phase must have phase_type 2; any other type
		// throws smt.msg.0128 with the type's display name from columnMapHelper, so the message
		// shows a label instead of the raw number.
		DataRow bsMoRow = this.checkHelper.checkData("bs_mo", p, 5L);

		String moCode = bsMoRow.getString("mo_code");

		String phaseCode = bsMoRow.getString("phase_code");

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("phase_code", phaseCode);

		DataRow bsPhaseRow = this.checkHelper.checkData("bs_phase", p, 5L);

		int phaseType = bsPhaseRow.getInt("phase_type");
		// 校验工单所属阶段的类型
		if (phaseType != 2) {
			String phaseTypeValueName = this.columnMapHelper.getColumnValueName("phase_type", phaseType);

			String msg = messageHelper.getAsFormat("smt.msg.0128", lpn, mnCode, phaseTypeValueName);
			throw new BusinessException(msg);
		}

		// The production line is taken from the incoming record rather than from the work order.
		// The line check and the work-order status check below each catch any exception from
		// checkHelper and throw a new BusinessException naming the LPN and work order, so the
		// caller never sees the underlying check message.
		String plCode = lpnBsMnLpnRow.getString("pl_code");

		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);

		try {
			this.checkHelper.checkData("bs_pl", p, 266253L);
		} catch (Exception e1) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0130", lpn, moCode);
			throw new BusinessException(errMsg);
		}

		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		// The second work-order check adds the _stat_values_in_mo_stat list of 2 and 3; when it
		// fails, smt.msg.0131 replaces the original error.
		p.setObject("_stat_values_in_mo_stat", Arrays.asList(2, 3));

		try {
			this.checkHelper.checkData("bs_mo", p, 2251799831541805L);
		} catch (Exception e2) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0131", lpn, moCode);
			throw new BusinessException(errMsg);
		}

		// **************************校验工单合格**************************//

		String devCode = lpnBsMnLpnRow.getString("dev_code");
		String subCode = lpnBsMnLpnRow.getString("sub_code");

		// **************************return**************************//
		r.setString("phase_coce", phaseCode);
		r.setString("pl_code", plCode);
		// mo_code is filled from mn_code, which equals moCode here because the bs_mo row was found
		// by that value; dev_code and sub_code come from the incoming record.
		r.setString("mo_code", mnCode);
		r.setString("dev_code", devCode);
		r.setString("sub_code", subCode);
		// **************************return**************************//
		return r;
	}

	/**
	 * 物料填充预警明细
	 * 
	 * @param params
	 *            输入参数
	 * 
	 * @return result 返回数据
	 */
	public DataTable getMtrlFillUpWarningDetailsTable(DataRow params) {
		// Rows reach this table only through toWarningRow, and after the loop each one gets a
		// fresh global_id from uuidHelper. A work order whose main materials all pass both rules
		// below yields an empty table, not null.
		DataTable warningTable = new DataTable();

		checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code" }, 5L);

		String orgCode = params.getString("org_code");
		params.getString("pl_code");
		String moCode = params.getString("mo_code");

		DataRow p = DataRowImpl.create();

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		// 工单档案
		DataRow bsMoRow = this.checkHelper.checkData("bs_mo", p, 5L);
		// 工单贴片信息
		DataRow bsMoSmtRow = this.checkHelper.checkData("bs_mo_smt", p, 5L);
		// 标准CY
		BigDecimal stdCy = getMoStdCy(orgCode, moCode);

		// getMoStdCy returns zero when the order has no bs_mo_prog row; replacing zero with one
		// keeps the later division of tmm by stdCy away from a zero divisor.
		if (NumberUtils.equal(stdCy, BigDecimal.ZERO)) {
			stdCy = BigDecimal.ONE;
		}

		String phaseCode = bsMoRow.getString("phase_code");

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("phase_code", phaseCode);

		this.checkHelper.checkData("bs_phase", p, 5L);

		// Thresholds for the first warning rule: slq is compared with ldq, from phase parameter
		// mesp0004 with default 200, and tmm with ldm, from mesp0005 with default 5.
		BigDecimal ldq = this.bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0004", new BigDecimal("200"));

		BigDecimal ldm = this.bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0005", new BigDecimal("5"));
		// 工单计划数量
		BigDecimal pqs = bsMoRow.getNumeric("p_qty");
		// 未换线的工单进度数量
		BigDecimal tmpQty = this.sumMoProgPqty(orgCode, moCode, true);
		// pq is the planned quantity minus progress booked on rows whose tf_date is null, while
		// tqs sums every progress row. Example: p_qty 1000, progress 300 with tf_date null and 100
		// with tf_date set give pq 700 and tqs 400.
		BigDecimal pq = NumberUtils.subtract(pqs, tmpQty);
		// 工单进度求和
		BigDecimal tqs = this.sumMoProgPqty(orgCode, moCode, false);
		// 取工单上料信息
		DataTable mlTable = getCollectionMlInWraning(orgCode, moCode);
		// 取工单主料信息
		DataTable mTable = getCollectionMainCodeInWarning(orgCode, moCode);
		// ****************************托盘料按【设备+底座+主料】分组****************************//
		List<DataRowImpl> trayPosTypeRowList = mTable.stream()
				.filter(x -> x.getInt("pos_type") == 2).collect(Collectors.toList());

		// Tray positions (pos_type 2) are reduced to one row per device, sub code and main
		// material, so a tray material spread over several slots is judged once. The kept row is
		// the one whose pos_code sorts first as a string: for slots "10" and "9", "10" is kept
		// because the comparison runs character by character.
		if (!CollectionUtils.isEmpty(trayPosTypeRowList)) {
			// 存放每组第一笔数据
			List<DataRowImpl> firstPosCodeTrayRowList = new ArrayList<>();
			// 按设备+底座+主料进行分组
			Map<String, List<DataRowImpl>> tmpGroupMap = trayPosTypeRowList.stream()
					.collect(Collectors.groupingBy(x -> x.getString("dev_code") + x.getString("sub_code")
							+ x.getString("main_code")));

			for (Map.Entry<String, List<DataRowImpl>> entry : tmpGroupMap.entrySet()) {
				// 每个分组中所有的数据
				List<DataRowImpl> tmpList = entry.getValue();
				// 找到组内槽号最小的数据
				Optional<DataRowImpl> findFirstOptional = tmpList.stream()
						// 槽号由小到大排序
						.sorted(Comparator.comparing(x -> x.getString("pos_code")))
						.findFirst();

				if (findFirstOptional.isPresent()) {
					firstPosCodeTrayRowList.add(findFirstOptional.get());
				}
			}
			// 获取非托盘的行数据
			List<DataRowImpl> unTrayPosTypeRowList = mTable.stream()
					.filter(x -> x.getInt("pos_type") != 2).collect(Collectors.toList());
			// 将每组槽号最小的数据与非托盘数据合并
			unTrayPosTypeRowList.addAll(firstPosCodeTrayRowList);
			// The table is rebuilt with the non-tray rows first and the kept tray rows after them,
			// so row order changes only when tray rows exist.
			mTable.clear();
			mTable.addRows(unTrayPosTypeRowList);
		}
		// ****************************托盘料按【设备+底座+主料】分组****************************//

		// 贴片机是否可使用PCB 1是
		int pcbTag = invokeBsGetPcbCanUseTag(orgCode, moCode);

		// The main-material query returns only mtrl_spcl 1 or 4; when the tag from
		// bsGetPcbCanUseTag is not 1, rows with mtrl_spcl 4 are dropped and only mtrl_spcl 1 rows
		// remain.
		if (pcbTag != 1) {
			// 非PCB的主料行
			List<DataRowImpl> nonPcbRowList = mTable.stream()
					.filter(x -> x.getInt("mtrl_spcl") != 4).collect(Collectors.toList());
			mTable.clear();
			mTable.addRows(nonPcbRowList);
		}
		// ****************************处理拼板****************************//
		// 拼板数
		BigDecimal joinedBoard = bsMoSmtRow.getNumeric("joined_board");

		// A joined_board of zero is treated as one, so dosage is never divided by zero here.
		joinedBoard = NumberUtils.equal(joinedBoard, BigDecimal.ZERO) ? BigDecimal.ONE : joinedBoard;

		int joinedType = bsMoSmtRow.getInt("joined_type");

		int joinedMult = bsMoSmtRow.getInt("joined_mult");

		// lTimes depends on joined_type: 0 gives 1, 1 gives 2, 2 gives 1 / joined_mult and 3 gives
		// 2 / joined_mult; any other value leaves it at zero, which makes every sdg zero. Example:
		// dosage 8, joined_board 2, joined_type 3 and joined_mult 4 give 8 / 2 × (2 / 4) = 2.
		BigDecimal lTimes = BigDecimal.ZERO;

		if (joinedType == 0) {
			lTimes = BigDecimal.ONE;
		}

		if (joinedType == 1) {
			lTimes = new BigDecimal("2");
		}

		if (joinedType == 2) {
			lTimes = NumberUtils.divide(BigDecimal.ONE, joinedMult);
		}

		if (joinedType == 3) {
			lTimes = NumberUtils.divide(new BigDecimal("2"), joinedMult);
		}

		// sdg is written back onto each main-material row, so the loop below and toWarningRow read
		// the same figure.
		for (DataRow mRow : mTable.getRows()) {
			BigDecimal dosage = mRow.getNumeric("dosage");
			BigDecimal tmp = NumberUtils.divide(dosage, joinedBoard);

			BigDecimal sdg = NumberUtils.multiply(tmp, lTimes);

			mRow.setNumeric("sdg", sdg);
		}
		// ****************************处理拼板****************************//

		DataRow moPreTfDataRow = this.getMoTfData(orgCode, moCode, 1);

		List<DataRow> shareMtrlRowList = null;
		// 获取换线共用料信息
		if (null != moPreTfDataRow && !moPreTfDataRow.notExistsOrIsEmpty("mo_code_t")) {
			String moCodeT = moPreTfDataRow.getString("mo_code_t");

			p.clear();
			p.setString("org_code", orgCode);
			p.setString("mo_code", moCodeT);

			DataRow bsMoRowT = this.checkHelper.checkData("bs_mo", p, 5L);

			shareMtrlRowList = getShareMtrl(bsMoRow, bsMoRowT);
		} else {
			// 无换线目标工单,不需要获取共用料信息
			shareMtrlRowList = new ArrayList<>();
		}
		// ****************************处理共用料、余量****************************//
		for (DataRow currentMtableRow : mTable.getRows()) {
			// Each remaining main-material row is matched to its aggregated load row from
			// getCollectionMlInWraning and judged by two rules; when several load rows fit, the
			// first match is used.
			String devCode = currentMtableRow.getString("dev_code");
			String mainCode = currentMtableRow.getString("main_code");
			String posCode = currentMtableRow.getString("pos_code");
			int posType = currentMtableRow.getInt("pos_type");

			DataRow currentMlRow = null;
			// ****************************获取主料对应的上料行****************************//
			if (posType == 2) {
				// Tray load rows are aggregated per main material and device with pos_code '-', so
				// they can only be matched on device and main material, never on slot.
				Optional<DataRowImpl> findFirst = mlTable.stream()
						// 托盘料按设备+主料匹配
						.filter(x -> StringUtils.equals(x.getString("dev_code"), devCode)
								&& StringUtils.equals(x.getString("main_code"), mainCode))
						.findFirst();

				if (findFirst.isPresent()) {
					currentMlRow = findFirst.get();
				}
			} else {
				// Non-tray rows match on device, slot and main material; sub_code is not compared
				// because the load aggregation does not group by it.
				Optional<DataRowImpl> findFirst = mlTable.stream()
						// 按设备+槽号+主料匹配
						.filter(x -> StringUtils.equals(x.getString("dev_code"), devCode)
								&& StringUtils.equals(x.getString("pos_code"), posCode)
								&& StringUtils.equals(x.getString("main_code"), mainCode))
						.findFirst();

				if (findFirst.isPresent()) {
					currentMlRow = findFirst.get();
				}
			}
			// ****************************获取主料对应的上料行****************************//
			String gyFlg = "y";

			// A main material with no load row gets a synthetic row with zero slq and slqs, ld_flg
			// 0 and no ld_date. It is then judged as never loaded, and toWarningRow reports an
			// empty last load date.
			if (null == currentMlRow) {
				currentMlRow = DataRowImpl.create();

				currentMlRow.setObject("main_code", mainCode);
				currentMlRow.setObject("dev_code", devCode);
				currentMlRow.setObject("pos_code", posCode);
				currentMlRow.setNull("ld_date");
				currentMlRow.setObject("slq", BigDecimal.ZERO);
				currentMlRow.setObject("slqs", BigDecimal.ZERO);
				currentMlRow.setObject("ld_flg", 0);
			}

			// First rule: when slqs is below pq × sdg, or the material is shared with the
			// changeover order, the row is a warning if slq is under ldq or tmm (slq / sdg / stdCy
			// × 60) is under ldm. Example: pq 700, sdg 1 and slqs 500 satisfy 500 < 700; slq 300
			// with stdCy 20 gives tmm 900. With ldq 200 and ldm 5 neither limit is crossed, so the
			// row goes on to the second rule.
			BigDecimal sdg = currentMtableRow.getNumeric("sdg");
			BigDecimal slqs = currentMlRow.getNumeric("slqs");
			BigDecimal slq = currentMlRow.getNumeric("slq");
			int ldFlg = currentMlRow.getInt("ld_flg");
			// 本工单是否是换线共用料
			boolean isShare = shareMtrlRowList.stream()
					.anyMatch(x -> StringUtils.equals(x.getString("mtrl_code"), mainCode));

			gyFlg = isShare ? "y" : "n";

			// slqs小于该工单剩余需求,或是共用料,继续后面的判断
			if (NumberUtils.less(slqs, NumberUtils.multiply(pq, sdg)) || isShare) {
				// 按标准CY折算剩余可生产分钟数
				BigDecimal tmm = NumberUtils.divide(slq, sdg);
				tmm = NumberUtils.divide(tmm, stdCy);
				tmm = NumberUtils.multiply(tmm, new BigDecimal("60"));

				// continue stops the second rule from adding the same material a second time.
				if (NumberUtils.less(slq, ldq) || NumberUtils.less(tmm, ldm)) {
					DataRow warningRow = toWarningRow(stdCy, gyFlg, currentMtableRow, currentMlRow);
					warningTable.add((DataRowImpl) warningRow);
					continue;
				}
			}
			// 计划数大于进度数且无在线上料
			boolean pqsGreaterThenTqs = NumberUtils.greater(pqs, tqs) && ldFlg == 0;
			// slq小于0或pqsGreaterThenTqs为true,将该行加入到预警
			if (NumberUtils.less(slq, BigDecimal.ZERO) || pqsGreaterThenTqs) {
				// Second rule, reached whenever the first did not add the row: a negative slq, or
				// a planned quantity still above all booked progress while no load record of the
				// material is online (ld_flg 0). Example: pqs 1000, tqs 400 and ld_flg 0 give a
				// warning even when slq is large.
				DataRow warningRow = toWarningRow(stdCy, gyFlg, currentMtableRow, currentMlRow);
				warningTable.add((DataRowImpl) warningRow);
			}
		}
		// ****************************处理共用料、余量****************************//

		warningTable.forEach(x -> x.setObject("global_id", this.uuidHelper.next()));
		return warningTable;
	}

	/**
	 * 物料填充预警明细,按条件过滤
	 * 
	 * @param params
	 *            输入参数
	 * @param predicate
	 *            过滤条件
	 * 
	 * @return 过滤后的预警明细
	 */
	public DataTable getMtrlFillUpWarningDetailsTableWithPredicate(DataRow params, Predicate<DataRow> predicate) {
		// The full warning table is built first and filtered in place afterwards, so the global_id
		// values assigned inside getMtrlFillUpWarningDetailsTable stay on the rows that survive
		// the predicate.
		DataTable tmpTable = this.getMtrlFillUpWarningDetailsTable(params);

		List<DataRowImpl> tmpRowList = tmpTable.stream().filter(predicate).collect(Collectors.toList());

		tmpTable.clear();
		tmpTable.addRows(tmpRowList);

		return tmpTable;
	}

	/**
	 * 是否显示【扫描下一站位馈料器】勾选框
	 * 
	 * @param params
	 *            输入参数
	 * 
	 * @return result 是否显示
	 */
	public boolean isShowScanNextFeederCheckbox(DataRow params) {
		// The device is found by the selected station's dev_code. Its model setting in
		// bs_dev_md_smt is looked up by dmd_code and null-checked, so a model without a setting
		// hides the checkbox instead of failing. The box is shown only for is_need_bind y together
		// with fed_bind_type 1.
		checkHelper.checkParams(params, new String[] { "org_code", "selected_sl_pos_code_row" }, 5L);
		// 默认不可见
		boolean visable = false;
		// 参数
		String orgCode = params.getString("org_code");
		DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);

		String devCode = selectedSlPosCodeRow.getString("dev_code");

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("dev_code", devCode);
		DataRow bsDevRow = this.checkHelper.checkData("bs_dev", p, 5L);

		String dmdCode = bsDevRow.getString("dmd_code");

		p.clear();

		p.setString("org_code", orgCode);
		p.setString("dmd_code", dmdCode);

		DataRow bsDevMdSmtRow = this.checkHelper.checkData("bs_dev_md_smt", p, 0L);

		if (bsDevMdSmtRow != null) {
			String isNeedBind = bsDevMdSmtRow.getString("is_need_bind");
			int fedBindType = bsDevMdSmtRow.getInt("fed_bind_type");

			if (StringUtils.equals(isNeedBind, "y") && fedBindType == 1) {
				// 需要绑定,且上料绑定方式为1
				visable = true;
			}
		}
		return visable;
	}

	/**
	 * 是否自动勾选【扫描下一站位馈料器】勾选框
	 * 
	 * @param params
	 *            输入参数
	 * 
	 * @return result 是否自动勾选
	 */
	public boolean isAutoCheckScanNextFeederCheckbox(DataRow params) {
		// The box is ticked automatically only when it is visible, a new_lpn_bs_mn_lpn_row is
		// present, the old LPN has lpn_mp_stat 2 and the new LPN has is_bind n. The same params
		// are passed to isShowScanNextFeederCheckbox, so selected_sl_pos_code_row must carry a
		// dev_code. Without a new LPN row the answer is always false.
		checkHelper.checkParams(params, new String[] { "org_code", "selected_sl_pos_code_row", "old_lpn_bs_mn_lpn_row" },
						5L);
		// 默认不勾选
		boolean autoCheck = false;
		// 参数
		params.getString("org_code");
		DataRow oldLpnBsMnLpnRow = params.getObject("old_lpn_bs_mn_lpn_row", DataRow.class);
		DataRow newLpnBsMnLpnRow = params.existsAndNotEmpty("new_lpn_bs_mn_lpn_row")
				? params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class)
				: null;
		// 可见性
		boolean visable = isShowScanNextFeederCheckbox(params);
		int oldLpnMpStat = oldLpnBsMnLpnRow.getInt("lpn_mp_stat");

		if (null != newLpnBsMnLpnRow) {
			String newLpnIsBind = newLpnBsMnLpnRow.getString("is_bind");

			boolean tmpBool = oldLpnMpStat == 2 // 旧LPN状态为2
					&& StringUtils.equals(newLpnIsBind, "n"); // 新LPN未绑定

			if (visable && tmpBool) {
				autoCheck = true;
			}
		}
		return autoCheck;
	}

	/**
	 * 根据类型获取或保存本地参数
	 * 
	 * @param params
	 * 
	 * @return
	 */
	public DataRow getOrUpdateBsLocalPrm(DataRow params) {
		// Type s reads and type u writes the same bs_local_prm row; any other value throws
		// common.invalid.operator.type with the given type.
		checkHelper.checkParams(params, new String[] { "type" }, 7L);
		// s — 获取本地参数，u修改本地参数
		String type = params.getString("type");

		if ("s".equals(type)) {
			return getBsLocalPrm(params);
		} else if ("u".equals(type)) {
			return insertOrUpdateBsLocalPrm(params);
		} else {
			String errMsg = this.messageHelper.getAsFormat("common.invalid.operator.type", type);
			throw new BusinessException(errMsg);
		}
	}

	/**
	 * 获取本地参数
	 * 
	 * @param params
	 * 
	 * @return
	 */
	public DataRow getBsLocalPrm(DataRow params) {
		// The row is keyed by menu_code and the current user, and local_prm_value holds a JSON
		// object mapping organisation codes to integers. Example: value {"A":1,"B":0} read for
		// organisation A gives swh_opt_side 1. A missing row, an empty value or a missing
		// organisation key all give 0.
		checkHelper.checkParams(params, new String[] { "org_code", "menu_code" }, 7L);
		DataRow resultRow = DataRowImpl.create();
		int prmVal = 0;
		String orgCode = params.getString("org_code");
		String menuCode = params.getString("menu_code");

		DataRow p = DataRowImpl.create();
		p.setObject("local_prm_code", menuCode);
		p.setObject("user_code", this.requestHelper.getUser().getUserCode());
		DataRow bsLocalPrmRow = this.checkHelper.checkData("bs_local_prm", p, 0L);
		// 参数值为按组织存放的JSON
		if (null != bsLocalPrmRow) {
			if (bsLocalPrmRow.existsAndNotEmpty("local_prm_value")) {
				String localPrmValue = bsLocalPrmRow.getString("local_prm_value");
				@SuppressWarnings({ "rawtypes", "unchecked" })
				HashMap<String, Integer> localPrmMap = CoreUtils.jsonToObject(localPrmValue, HashMap.class);

				if (localPrmMap.containsKey(orgCode)) {
					prmVal = localPrmMap.get(orgCode).intValue();
				}
			}
		}

		resultRow.setObject("swh_opt_side", prmVal);
		return resultRow;
	}

	/**
	 * 保存物料填充本地参数
	 * 
	 * @param params
	 * 
	 * @return
	 */
	public DataRow insertOrUpdateBsLocalPrm(DataRow params) {
		// swh_opt_side defaults to 0 when not supplied. The method returns an empty row in every
		// case, and when params match no ims_org row nothing is written.
		checkHelper.checkParams(params, new String[] { "org_code", "menu_code" }, 7L);

		DataRow resultRow = DataRowImpl.create();

		String orgCode = params.getString("org_code");
		String menuCode = params.getString("menu_code");

		int swhOptSide = params.existsAndNotEmpty("swh_opt_side") ? params.getInt("swh_opt_side") : 0;

		DataRow imsOrg = this.checkHelper.checkData("ims_org", params, 0L);

		if (imsOrg == null) {
			return resultRow;
		}

		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("user_code", this.requestHelper.getUser().getUserCode());
		dataRow.setString("local_prm_code", menuCode);

		DataRow localPrm = this.checkHelper.checkData("bs_local_prm", dataRow, 0L);

		// For an existing row, the stored JSON is parsed, this organisation's entry is replaced
		// and the whole map is written back, so other organisations' entries survive. Example:
		// stored {"A":1} saved for B with 2 becomes {"A":1,"B":2}. The old_ keys carry the row's
		// existing user_code and local_prm_code.
		if (localPrm != null) {
			String prmValue = localPrm.getString("local_prm_value");
			@SuppressWarnings({ "rawtypes", "unchecked" })
			HashMap<String, Integer> prmValueMap = CoreUtils.jsonToObject(prmValue, HashMap.class);

			prmValueMap.put(orgCode, swhOptSide);
			// 更新已有参数
			DataRow updateLocalPrm = DataRowImpl.create();

			updateLocalPrm.setObject("old_user_code", localPrm.getObject("user_code"));
			updateLocalPrm.setObject("old_local_prm_code", localPrm.getObject("local_prm_code"));
			updateLocalPrm.setObject("local_prm_value", CoreUtils.objectToJson(prmValueMap));
			masterDaoHelper.updateTable("bs_local_prm", updateLocalPrm);
		} else {// 新增参数
			// A first save creates the row for the current user and menu with a one-entry map, the
			// name from message smt.msg.1397 and is_valid y.
			DataRow updateLocalPrm = DataRowImpl.create();

			updateLocalPrm.setObject("user_code", this.requestHelper.getUser().getUserCode());
			updateLocalPrm.setObject("local_prm_code", menuCode);
			updateLocalPrm.setObject("local_prm_name", this.messageHelper.get("smt.msg.1397"));
			updateLocalPrm.setObject("is_valid", "y");
			Map<String, Integer> hashMap = new HashMap<String, Integer>();

			hashMap.put(orgCode, swhOptSide);

			updateLocalPrm.setObject("local_prm_value", CoreUtils.objectToJson(hashMap));
			this.masterDaoHelper.insertTable("bs_local_prm", updateLocalPrm);
		}

		return resultRow;
	}

	/**
	 * 获取该站位所有物料信息
	 * 
	 * @param params
	 *            输入参数
	 * 
	 * @return result 返回数据
	 */
	public DataTable getPosCodeAllMtrlCodeInfo(DataRow params) {
		// Returns every bs_mo_mtrlloc row of one station (work order, device, sub code and slot),
		// whatever the material.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "dev_code", "sub_code", "pos_code" },
						5L);

		params.getString("org_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String subCode = params.getString("sub_code");
		String posCode = params.getString("pos_code");

		String sql = "select * from bs_mo_mtrlloc bmm \n"//
				+ " where org_code =:org_code \n"//
				+ " and mo_code =:mo_code \n"//
				+ " and dev_code =:dev_code \n"//
				+ " and sub_code =:sub_code \n"//
				+ " and pos_code =:pos_code \n";

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", params.getObject("org_code"));
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);

		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * 校验旧LPN
	 * 
	 * @param params
	 *            输入参数
	 * 
	 * @return result 返回数据
	 */
	public DataRow validateOldLpn(DataRow params) {
		// Returns an empty row when the old LPN and its station are settled. When the operator
		// must pick among several stations, it returns a row holding table_name_selected_sl_table,
		// and the caller resubmits params with selected_sl_pos_code_row. On success, old_lpn,
		// selected_sl_pos_code_row and old_lpn_bs_mn_lpn_row are written into params for the later
		// steps.
		DataRow r = DataRowImpl.create();

		checkHelper.checkParams(params, new String[] { "org_code", "old_lpn_qrcode" }, 5L);

		String orgCode = params.getString("org_code");
		// 旧LPN条码
		String oldLpnQrCode = params.getString("old_lpn_qrcode");

		DataRow p = DataRowImpl.create();
		// 校验LPN
		String oldLpn = smtInternalService.invokeGetLpn(orgCode, oldLpnQrCode);

		DataRow oldLpnBsLpnStockRow = smtInternalService.getSeqLpnBsLpnStock(orgCode, oldLpn, 5L);
		checkHelper.checkStatNot(oldLpnBsLpnStockRow, "lpn", "loc_stat", 1);

		String oldLpnId = oldLpnBsLpnStockRow.getString("lpn_id");

		// 取旧LPN最后一笔来料信息
		DataRow oldLpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, oldLpnId);

		if (null == oldLpnBsMnLpnRow) {
			String msg = messageHelper.getAsFormat("smt.msg.0126", oldLpn);
			throw new BusinessException(msg);
		}

		// As in scanLpnToFindWarningMo, only a package whose last incoming record came from a work
		// order (mn_src_type 2) can be the old LPN; here the rejection message is smt.msg.0714.
		int mnSrcType = oldLpnBsMnLpnRow.getInt("mn_src_type");
		// 旧LPN必须来源于工单
		if (mnSrcType != 2) {
			String msg = messageHelper.getAsFormat("smt.msg.0714", oldLpn);
			throw new BusinessException(msg);
		}

		String mnCode = oldLpnBsMnLpnRow.getString("mn_code");
		String devCode = oldLpnBsMnLpnRow.getString("dev_code");
		String subCode = oldLpnBsMnLpnRow.getString("sub_code");
		String posCode = oldLpnBsMnLpnRow.getString("pos_code");

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mtrl_code", oldLpnBsLpnStockRow.getString("mtrl_code"));

		// The material row is taken from the stock row's mtrl_code, not from the incoming record;
		// for a stat-2 package it later must have mtrl_spcl 1.
		DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", p, 5L);

		String mtrlCode = bsMtrlRow.getString("mtrl_code");
		// 检查来料工单的生产阶段
		p.clear();
		// The work order and its phase are read with the incoming record's own org_code, so an
		// order from another organisation is still found. The explicit organisation comparison
		// below then rejects it with smt.msg.1312 instead of a generic not-found error.
		p.setString("org_code", oldLpnBsMnLpnRow.getString("org_code"));
		p.setString("mo_code", mnCode);
		// 旧LPN所在的工单
		DataRow oldLpnMnBsMoRow = this.checkHelper.checkData("bs_mo", p, 5L);

		String phaseCode = oldLpnMnBsMoRow.getString("phase_code");

		p.clear();
		p.setString("org_code", oldLpnBsMnLpnRow.getString("org_code"));
		p.setString("phase_code", phaseCode);
		// 工单生产阶段
		DataRow bsPhaseRow = this.checkHelper.checkData("bs_phase", p, 5L);

		int phaseType = bsPhaseRow.getInt("phase_type");

		if (phaseType != 2) {
			String phaseTypeValueName = this.columnMapHelper.getColumnValueName("phase_type", phaseType);

			String msg = messageHelper.getAsFormat("smt.msg.0128", oldLpn, mnCode, phaseTypeValueName);
			throw new BusinessException(msg);
		}

		// *****************工单所属组织和当前组织不一致********************//
		if (!StringUtils.equals(oldLpnMnBsMoRow.getString("org_code"), orgCode)) {
			String errMsg = messageHelper.getAsFormat("smt.msg.1312", oldLpn, oldLpnMnBsMoRow.getString("mo_code"),
							oldLpnMnBsMoRow.getString("org_code"));
			throw new BusinessException(errMsg);
		}
		// ***************************************************************//

		checkHelper.checkStat(oldLpnBsMnLpnRow, "lpn", "lpn_mp_stat", new int[] { 1, 2 });
		// 旧LPN所处的站位:设备+底座+槽号
		DataRow selectedSlPosCodeRow = null;

		// Only lpn_mp_stat 1 or 2 get past the checkStat call; the two branches below fill
		// selectedSlPosCodeRow differently for each value.
		int lpnMpStat = oldLpnBsMnLpnRow.getInt("lpn_mp_stat");

		// For stat 2, the package must sit on a pos_type 1 or 3 slot and its material must have
		// mtrl_spcl 1. The station then comes from the last online load record of the package's
		// own station, and that record must hold this LPN; otherwise smt.msg.0715 names the LPN
		// that is there.
		if (lpnMpStat == 2) {
			int posType = oldLpnBsMnLpnRow.getInt("pos_type");

			if (posType != 1 && posType != 3) {
				String tmpLpn = oldLpnBsMnLpnRow.getString("lpn");
				String tmpDevCode = oldLpnBsMnLpnRow.getString("dev_code");
				String tmpPosCode = oldLpnBsMnLpnRow.getString("pos_code");
				String posTypeValueName = this.columnMapHelper.getColumnValueName("pos_type", posType);

				String errMsg = this.messageHelper.getAsFormat("smt.msg.1308", tmpLpn, tmpDevCode, tmpPosCode,
								posTypeValueName);
				throw new BusinessException(errMsg);
			}

			checkHelper.checkStat(oldLpnBsMnLpnRow, "lpn", "pos_type", new int[] { 1, 3 });

			int mtrlSpcl = bsMtrlRow.getInt("mtrl_spcl");

			if (mtrlSpcl != 1) {
				String mtrlSpclValueName = this.columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl);

				String errMsg = this.messageHelper.getAsFormat("smt.msg.1316",
								oldLpnBsMnLpnRow.getString("lpn"), mtrlCode, mtrlSpclValueName);

				throw new BusinessException(errMsg);
			}

			checkHelper.checkStat(bsMtrlRow, "mtrl_code", "mtrl_spcl", 1);
			// 该站位最后一笔在线上料记录
			DataRow lastMesMoMtrlLdRow = getLastMesMoMtrlLd(orgCode, mnCode, devCode, subCode, posCode);

			// No online load record for that station within the 180-day window raises smt.msg.0720
			// with the stat's display name.
			if (null == lastMesMoMtrlLdRow) {
				String lpnMpStatValueName = this.columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat);

				String msg = messageHelper.getAsFormat("smt.msg.0720", oldLpn, lpnMpStatValueName);
				throw new BusinessException(msg);
			}

			String lastSlLpn = lastMesMoMtrlLdRow.getString("lpn");
			// 旧LPN不是该站位最后上料的用料包
			if (!StringUtils.equals(lastSlLpn, oldLpn)) {
				String msg = messageHelper.getAsFormat("smt.msg.0715", devCode, posCode, lastSlLpn);
				throw new BusinessException(msg);
			}

			selectedSlPosCodeRow = DataRowImpl.create();

			// Only non-blank values of the listed keys are copied; sku_code is then set directly
			// so it always mirrors the load record.
			BsUtils.copyNotBlankValue(lastMesMoMtrlLdRow, selectedSlPosCodeRow,
							new String[] { "pl_code", "mo_code", "dev_code", "sub_code", "pos_code", "sku_code" });

			selectedSlPosCodeRow.setString("sku_code", lastMesMoMtrlLdRow.getString("sku_code"));
		}

		// For stat 1, a bound package takes the first bs_mo_mtrlloc row matching its own device,
		// sub code, slot and material.
		if (lpnMpStat == 1) {
			String oldLpnIsBind = oldLpnBsMnLpnRow.getString("is_bind");
			// 已绑定
			if (StringUtils.equals(oldLpnIsBind, "y")) {
				String tmpDevCode = oldLpnBsMnLpnRow.getString("dev_code");
				String tmpSubCode = oldLpnBsMnLpnRow.getString("sub_code");
				String tmpPosCode = oldLpnBsMnLpnRow.getString("pos_code");
				String tmpMtrlCode = oldLpnBsMnLpnRow.getString("mtrl_code");
				// 同设备+底座+槽号且同物料的料位行
				DataTable bsMoMtrllocTable = getBsMoMtrllocRow(orgCode, mnCode, tmpDevCode, tmpSubCode, tmpPosCode,
								tmpMtrlCode);

				DataRow bsMoMtrllocRow = null;

				if (bsMoMtrllocTable.isNotEmpty()) {
					bsMoMtrllocRow = bsMoMtrllocTable.get(0);
				}

				selectedSlPosCodeRow = bsMoMtrllocRow;
			} else { // 未绑定
				// An unbound stat-1 package is placed by counting its material's stations without
				// an online load (m2Table). With 0 stations it throws: smt.msg.0716 when the
				// package's recorded station has an online load on a pos_type 1 or 3 slot,
				// otherwise smt.msg.0717. With exactly 1 station and no load record, that station
				// is used directly. With 2 or more stations, or 1 station while a load record
				// exists, the operator must choose.
				DataRow lastMesMoMtrlLdRow = getLastMesMoMtrlLd(orgCode, mnCode, devCode, subCode, posCode);
				// 该物料尚未上料的站位
				DataTable m2Table = getPosCodeUnSlDataTable(orgCode, mnCode, mtrlCode);

				boolean lastMesMoMtrlLdRowIsNotNull = (null != lastMesMoMtrlLdRow && m2Table.size() == 1);

				if (m2Table.size() <= 1 && !lastMesMoMtrlLdRowIsNotNull) {
					if (m2Table.size() != 1) {
						if (null != lastMesMoMtrlLdRow) {
							int posType = lastMesMoMtrlLdRow.getInt("pos_type");

							if (posType == 1 || posType == 3) {
								String msg = messageHelper.getAsFormat("smt.msg.0716", devCode, posCode,
										lastMesMoMtrlLdRow.getString("lpn"));

								throw new BusinessException(msg);
							}
						}

						String msg = messageHelper.getAsFormat("smt.msg.0717", mtrlCode, mnCode);

						throw new BusinessException(msg);
					} else {
						// 只有一个未上料站位,直接使用
						DataRow tmpRow = m2Table.get(0);

						// Before a station is accepted, its device and sub code must have a
						// production scan with is_prod_scan y, otherwise smt.msg.0718.
						this.validateDevSubCodeHasProdScan(orgCode, tmpRow.getString("mo_code"),
										tmpRow.getString("dev_code"), tmpRow.getString("sub_code"));

						selectedSlPosCodeRow = DataRowImpl.create();

						BsUtils.copyNotBlankValue(tmpRow, selectedSlPosCodeRow,
										new String[] { "pl_code", "mo_code", "dev_code", "sub_code", "pos_code",
														"sku_code" });

						selectedSlPosCodeRow.setString("sku_code", tmpRow.getString("sku_code"));
					}
				} else {
					// 多个站位可选时,返回站位列表由用户选择
					if (!params.existsAndNotEmpty("selected_sl_pos_code_row")) {
						// Without a choice, the candidate stations go back to the caller and
						// params are left untouched; the next call carrying
						// selected_sl_pos_code_row takes the other path and validates the chosen
						// station.
						r.setObject("table_name_selected_sl_table", m2Table);
						return r;
					}
					// 用户选择的站位
					DataRow tmpRow = params.getObject("selected_sl_pos_code_row", DataRow.class);

					this.validateDevSubCodeHasProdScan(orgCode, tmpRow.getString("mo_code"), tmpRow.getString("dev_code"),
									tmpRow.getString("sub_code"));

					selectedSlPosCodeRow = tmpRow;
				}
			}

		}

		// *************************校验当前站位是否存在生产扫码*************************//
		this.posCodeIsProdScan(orgCode, selectedSlPosCodeRow);
		// ***************************************************************//

		params.setString("old_lpn", oldLpn);
		// The production-scan check just above covers every path, including stations taken from a
		// load record. Both rows are stored wrapped in Params, and later steps read them back with
		// getObject(..., DataRow.class).
		params.setObject("selected_sl_pos_code_row", new Params(selectedSlPosCodeRow));
		params.setObject("old_lpn_bs_mn_lpn_row", new Params(oldLpnBsMnLpnRow));

		return r;
	}

	/**
	 * 在线仓出库
	 * 
	 * @param params
	 *            输入参数
	 * 
	 * @return result 返回数据
	 */
	public DataRow onlineStoreOut(DataRow params) {
		// Uses the selected_sl_pos_code_row and old_lpn_bs_mn_lpn_row written by validateOldLpn.
		// The store query runs only when swh_opt_side is supplied. A queue entry is written only
		// when that query returns a bound location and the old LPN has lpn_mp_stat 2; otherwise
		// ds_loc_bind_row comes back empty.
		checkHelper.checkParams(params, new String[] { "org_code", "selected_sl_pos_code_row", "old_lpn_bs_mn_lpn_row" },
						7L);

		DataRow resultRow = DataRowImpl.create();
		String orgCode = params.getString("org_code");
		// *************************参数*************************//
		DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);
		DataRow oldLpnBsMnLpnRow = params.getObject("old_lpn_bs_mn_lpn_row", DataRow.class);
		// 是否传入线旁方式
		String hasSwhOptSide = params.existsAndNotEmpty("swh_opt_side") ? "y" : "n";

		selectedSlPosCodeRow.getString("pl_code");
		String moCode = selectedSlPosCodeRow.getString("mo_code");
		String devCode = selectedSlPosCodeRow.getString("dev_code");
		String subCode = selectedSlPosCodeRow.getString("sub_code");
		String posCode = selectedSlPosCodeRow.getString("pos_code");
		// 旧LPN位置类型
		int posType = oldLpnBsMnLpnRow.getInt("pos_type");
		int lpnMpStat = oldLpnBsMnLpnRow.getInt("lpn_mp_stat");

		// posType defaults to the old LPN's pos_type and is replaced by the station's first
		// bs_mo_mtrlloc row when one exists; the station's distinct material codes are passed to
		// the store query.
		DataTable bsMoMtrllocTable = getBsMoMtrllocRow(orgCode, moCode, devCode, subCode, posCode, null);

		if (bsMoMtrllocTable.isNotEmpty()) {
			posType = bsMoMtrllocTable.get(0).getInt("pos_type");
		}
		// 站位下去重后的料号
		Set<String> mtrlCodeSet = bsMoMtrllocTable.stream().map(x -> x.getString("mtrl_code"))
						.collect(Collectors.toSet());

		DataTable dsLocBindTable = new DataTable();

		if (params.existsAndNotEmpty("swh_opt_side")) {
			DataRow p = DataRowImpl.create();

			// smtGetLpnWithSwhForLD takes a-prefixed keys; amesp0003 is passed as 0 and the
			// station's full material list as amtrl_codes.
			p.setObject("aorg_code", orgCode);
			p.setObject("amo_code", moCode);
			p.setObject("apos_type", posType);
			p.setObject("amtrl_codes", new ArrayList<>(mtrlCodeSet));
			p.setObject("amesp0003", 0);
			p.setObject("adev_code", devCode);
			p.setObject("asub_code", subCode);
			p.setObject("apos_code", posCode);

			DataRow tmpLdRow = smtOnlineStoreService.smtGetLpnWithSwhForLD(p);

			dsLocBindTable = tmpLdRow.getObject("ds_loc_bind_table", DataTable.class);
		}

		DataRow dsLocBindRow = DataRowImpl.create();

		if (dsLocBindTable.isNotEmpty() && 2 == lpnMpStat && "y".equals(hasSwhOptSide)) {
			// Only the first bound location is used. Its swh_dev_code leads to bs_swh_dev and then
			// to bs_swh_dmd, whose swh_dmd_type is stored on the queue row.
			dsLocBindRow.addAll(dsLocBindTable.get(0));

			String swhDevCode = dsLocBindRow.getString("swh_dev_code");

			DataRow p = DataRowImpl.create();
			p.clear();
			p.setObject("org_code", orgCode);
			p.setObject("swh_dev_code", swhDevCode);
			DataRow bsSwhDevRow = this.checkHelper.checkData("bs_swh_dev", p, 7L);

			p.setObject("swh_dmd_code", bsSwhDevRow.getObject("swh_dmd_code"));

			DataRow bsSwhDmdRow = this.checkHelper.checkData("bs_swh_dmd", p, 7L);

			int swhDmdType = bsSwhDmdRow.getInt("swh_dmd_type");

			checkHelper.doMasterTransactionWrapper(() -> insertWmsSwhQueue(params, swhDmdType, dsLocBindRow));
		}

		resultRow.setObject("ds_loc_bind_row", dsLocBindRow);
		return resultRow;
	}

	/**
	 * Builds one wms_swh_queue row from the bound location: storeloc_code comes from
	 * onlineloc_code and ref_code from mn_code. store_code '-', swh_op_type 10, swhsrc_type 0 and
	 * the zero statuses are fixed. swh_opt_side is read with getInt, so this relies on
	 * onlineStoreOut having found it in params.
	 */
	private void insertWmsSwhQueue(DataRow params, int swhDmdType, DataRow dsLocBindRow) {
		String orgCode = params.getString("org_code");

		int swhOptSide = params.getInt("swh_opt_side");

		DataRow updateP = DataRowImpl.create();

		updateP.setObject("org_code", orgCode);
		updateP.setObject("store_code", "-");
		updateP.setObject("storeloc_code", dsLocBindRow.getObject("onlineloc_code"));
		updateP.setObject("swh_dev_code", dsLocBindRow.getObject("swh_dev_code"));
		updateP.setObject("swh_devlayer_no", dsLocBindRow.getObject("swh_devlayer_no"));
		updateP.setObject("swh_loc_no", dsLocBindRow.getObject("swh_loc_no"));
		updateP.setObject("mtrl_code", dsLocBindRow.getObject("mtrl_code"));
		updateP.setObject("lpn_id", dsLocBindRow.getObject("lpn_id"));
		updateP.setObject("lpn", dsLocBindRow.getObject("lpn"));
		updateP.setObject("mn_inc", dsLocBindRow.getObject("mn_inc"));
		updateP.setObject("swh_area", dsLocBindRow.getObject("swh_area"));
		updateP.setObject("swh_loc_layer", dsLocBindRow.getObject("swh_loc_layer"));
		updateP.setObject("ref_code", dsLocBindRow.getObject("mn_code"));
		updateP.setObject("swh_op_type", 10);
		updateP.setObject("swhsrc_type", 0);
		updateP.setObject("swh_opt_side", swhOptSide);
		// 按单号规则生成下放单号
		DataRow ruleParams = new DataRowImpl();
		ruleParams.setString("org_code", orgCode);
		ruleParams.setString("dn_rule_code", "WMS_SWH_LOTNO");

		// The lot number comes from the WMS_SWH_LOTNO numbering rule and swh_queue_inc from its
		// own sequence, so each call consumes one value of each.
		String swhLotno = bsService.createCode(ruleParams);

		updateP.setObject("swh_queue_inc", this.masterDaoHelper.getSequenceValue("swh_queue_inc"));
		updateP.setObject("swh_lotno", swhLotno);
		// 出库物料去向类型,取自bs_swh_dmd
		updateP.setObject("swh_dmd_type", swhDmdType);
		updateP.setObject("send_status", 0);
		updateP.setObject("exec_status", 0);
		updateP.setObject("ims_type", 2);
		updateP.setObject("ims_status", 0);
		updateP.setObject("ims_time", BigDecimal.ZERO);

		updateP.setObject("is_del", "n");
		updateP.setObject("queue_status", 0);

		this.masterDaoHelper.insertTable("wms_swh_queue", updateP);
	}

	/**
	 * 扫描新LPN与校验
	 * 
	 * @param params
	 *            输入参数
	 */
	public void validateNewLpn(DataRow params) {
		// customerInParams is a copy taken before params is changed, so the custom hooks see the
		// caller's inputs (plus new_lpn) next to the updated params.
		checkHelper.checkParams(params, new String[] { "org_code", "old_lpn", "old_lpn_bs_mn_lpn_row",
						"selected_sl_pos_code_row", "new_lpn_qrcode" }, 5L);

		DataRow customerInParams = DataRowImpl.create();

		customerInParams.addAll(params);

		String oldLpn = params.getString("old_lpn");
		DataRow oldLpnBsMnLpnRow = params.getObject("old_lpn_bs_mn_lpn_row", DataRow.class);
		// **************************选中站位**************************//
		DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);
		String selectedPlCode = selectedSlPosCodeRow.getString("pl_code");
		String selectedMoCode = selectedSlPosCodeRow.getString("mo_code");
		String selectedDevCode = selectedSlPosCodeRow.getString("dev_code");
		String selectedSubCode = selectedSlPosCodeRow.getString("sub_code");
		String selectedPosCode = selectedSlPosCodeRow.getString("pos_code");
		// **************************选中站位**************************//

		String orgCode = params.getString("org_code");
		// 新LPN条码
		String newLpnQrcode = params.getString("new_lpn_qrcode");
		// 校验LPN
		String newLpn = smtInternalService.invokeGetLpn(orgCode, newLpnQrcode);

		// The before-check hook runs after the QR code is turned into an LPN but before the stock
		// lookup and smtFirstFeedingValidateLpn.
		this.checkHelper.checkCustomInterfaceCall(() -> {
			customerInParams.setObject("new_lpn", newLpn);
			// 扫描LPN后、校验LPN之前的客制化接口
			smtServiceIntercept.smtBeforeCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.MTRL_FILL_UP,
							customerInParams, params);
		});

		String scanNextFeederCode = params.existsAndNotEmpty("scan_next_feeder_code")
						? params.getString("scan_next_feeder_code")
						: "n";

		// The validation row starts as a copy of params; org_code, lpn_id and the selected
		// station's codes then override any same-named keys, and sku_code is added only when the
		// station has one.
		DataRow p = DataRowImpl.create();
		DataRow newLpnBsLpnStockRow = smtInternalService.getSeqLpnBsLpnStock(orgCode, newLpn, 5L);
		newLpnBsLpnStockRow.getString("mtrl_code");
		p.addAll(params);
		p.setString("org_code", orgCode);
		p.setString("lpn_id", newLpnBsLpnStockRow.getString("lpn_id"));
		p.setString("pl_code", selectedPlCode);
		p.setString("mo_code", selectedMoCode);
		p.setString("dev_code", selectedDevCode);
		p.setString("sub_code", selectedSubCode);
		p.setString("pos_code", selectedPosCode);

		if (selectedSlPosCodeRow.existsAndNotEmpty("sku_code")) {
			p.setString("sku_code", selectedSlPosCodeRow.getString("sku_code"));
		}

		// 首次上料校验LPN
		DataRow resultRow = this.smtMaterialCommonService.smtFirstFeedingValidateLpn(p);
		// LPN用料包信息行
		DataRow newLpnBsMnLpnRow = resultRow.getObject("bs_mn_lpn_row", DataRow.class);
		// 是否共用料
		String isShare = resultRow.getString("is_share");
		// 闲置料标识
		String unusedFlag = resultRow.getString("unused_flag");

		// smtFirstFeedingValidateLpn returns the new LPN's incoming row plus is_share, unused_flag
		// and an optional pole_value_tip, which become null when absent. All of them are stored in
		// params for validateWithDiffLpnMpStat and save.
		String poleValueTip = resultRow.existsAndNotEmpty("pole_value_tip")
						? resultRow.getString("pole_value_tip")
						: null;
		// 旧LPN/新LPN的MP状态
		int oldLpnMpStat = oldLpnBsMnLpnRow.getInt("lpn_mp_stat");
		// When the old LPN has stat 1, the only accepted new LPN is the same package, compared
		// ignoring case, and it must also be stat 1; any other scan throws smt.msg.0721.
		int newLpnMpStat = newLpnBsMnLpnRow.getInt("lpn_mp_stat");
		// 旧LPN状态为1时,新旧LPN必须一致
		if (oldLpnMpStat == 1) {
			boolean tmpBool = newLpnMpStat == 1
							&& StringUtils.equalsIgnoreCase(oldLpn, newLpn);
			if (!tmpBool) {
				String msg = messageHelper.getAsFormat("smt.msg.0721");
				throw new BusinessException(msg);
			}
		}
		// 校验是否需要优先使用散料
		this.isLooseMtrlFirst(orgCode, oldLpnBsMnLpnRow, newLpnBsMnLpnRow, selectedSlPosCodeRow);

		// isLooseMtrlFirst has to pass before these keys are written, so a rejected scan leaves
		// any earlier new_lpn values in params unchanged.
		params.setString("new_lpn", newLpn);
		params.setObject("new_lpn_bs_mn_lpn_row", new Params(newLpnBsMnLpnRow));

		params.setString("is_share", isShare);
		params.setString("unused_flag", unusedFlag);
		params.setString("pole_value_tip", poleValueTip);

		// The post-check hook sees the copy taken on entry, plus params that now hold new_lpn, the
		// new row, is_share, unused_flag and pole_value_tip.
		this.checkHelper.checkCustomInterfaceCall(() -> {
			// 扫描LPN后校验LPN的客制化接口
			smtServiceIntercept.smtCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.MTRL_FILL_UP, customerInParams,
							params);
		});
	}

	/**
	 * 根据新LPN状态进入相应分支
	 * 
	 * @param params
	 * 
	 * @return
	 */
	public DataRow validateWithDiffLpnMpStat(DataRow params) {
		// Called repeatedly with the same params. Each call returns next_step naming the input
		// still missing (input_qty_to_qd, scan_feeder_code, input_qty_to_whole_borrow,
		// scan_feeder_code_to_validate, scan_next_feeder_code or scan_next_lpn), or save once
		// every check passes. The already_* flags and the stored sfsl let a repeated call skip
		// work finished earlier.
		DataRow r = DataRowImpl.create();
		String nextStep = null;

		checkHelper.checkParams(params, new String[] { "org_code", "old_lpn", "new_lpn", "old_lpn_bs_mn_lpn_row",
						"new_lpn_bs_mn_lpn_row", "selected_sl_pos_code_row", "is_share",
						"unused_flag" },
						5L);

		// 参数
		String orgCode = params.getString("org_code");
		params.getString("old_lpn");
		String newLpn = params.getString("new_lpn");

		String scanNextFeederCode = params.existsAndNotEmpty("scan_next_feeder_code")
						? params.getString("scan_next_feeder_code")
						: "n";
		// 信息行
		DataRow oldLpnBsMnLpnRow = params.getObject("old_lpn_bs_mn_lpn_row", DataRow.class);
		DataRow newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);
		DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);

		int oldLpnMpStat = oldLpnBsMnLpnRow.getInt("lpn_mp_stat");

		String newLpnMnCode = newLpnBsMnLpnRow.getString("mn_code");
		int newLpnMpStat = newLpnBsMnLpnRow.getInt("lpn_mp_stat");
		String newlpnIsBind = newLpnBsMnLpnRow.getString("is_bind");

		selectedSlPosCodeRow.getString("pl_code");
		String selectedMoCode = selectedSlPosCodeRow.getString("mo_code");
		String selectedDevCode = selectedSlPosCodeRow.getString("dev_code");
		String selectedSubCode = selectedSlPosCodeRow.getString("sub_code");
		String selectedPosCode = selectedSlPosCodeRow.getString("pos_code");

		// The first branch depends on the new LPN. Stat 6 goes to the return step, and stat 1 on
		// the selected work order goes to feeder binding. Everything else goes to the
		// whole-package borrow onto the selected station.
		if (newLpnMpStat == 6) {
			// 输入退料数量
			nextStep = inputQtyToQd(params);
		} else if (newLpnMpStat == 1
						&& StringUtils.equals(selectedMoCode, newLpnMnCode)) {
			// 扫描馈料器绑定
			nextStep = scanFeederCodeToBind(params);
		} else {
			// 整包借料
			nextStep = inputQtyToWholeBorrow(params);
			// 重新取借料后的新LPN信息
			newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);

			// The borrow step replaces new_lpn_bs_mn_lpn_row in params, so the row is read again
			// before is_rcv is checked. For a work order with rcv_type 1 or 2, the new package
			// must have is_rcv y. This check also runs when the borrow step only asked for a
			// quantity, and then it sees the row from before borrowing.
			DataRow moRow = getBsMoInfo(orgCode, selectedMoCode);

			String isRcv = newLpnBsMnLpnRow.getString("is_rcv");

			int rcvType = moRow.getInt("rcv_type");

			boolean tmpBoolean = (rcvType == 1 || rcvType == 2) && !StringUtils.equals(isRcv, "y");

			if (tmpBoolean) {
				String msg = messageHelper.getAsFormat("smt.msg.0510", newLpn);
				throw new BusinessException(msg);
			}
		}

		// A non-empty next step from any branch ends this call; the station checks below run only
		// once the branch has completed.
		if (StringUtils.isNotEmpty(nextStep)) {
			r.setString("next_step", nextStep);

			return r;
		}

		// **************************是否需要绑定**************************//
		DataRow bsDevMdSmtRow = getDevMdSmtByDevCode(orgCode, selectedDevCode);

		String dmdCode = bsDevMdSmtRow.getString("dmd_code");

		int joinlType = bsDevMdSmtRow.getInt("joinl_type");
		// 是否需要绑定
		String isNeedBind = bsDevMdSmtRow.getString("is_need_bind");
		// 上料绑定方式
		int fedBindType = bsDevMdSmtRow.getInt("fed_bind_type");

		// sfsl becomes y only when four things hold. The device model has joinl_type 2, it needs
		// binding with fed_bind_type 1, the old LPN has stat 2, and the new LPN is not bound. save
		// then moves the feeder from the old LPN to the new one.
		String sfsl = "n";

		if (joinlType == 2 && StringUtils.equals(isNeedBind, "y")
						&& fedBindType == 1
						&& oldLpnMpStat == 2 && !StringUtils.equals(newlpnIsBind, "y")) {
			sfsl = "y";
		}

		// The first call stores sfsl; later calls recompute it and throw smt.msg.1307 when it
		// differs, so save acts on the value the operator was walked through.
		if (params.existsAndNotEmpty("sfsl")) {
			// 与上一次的sfsl不一致时报错
			String lastSfsl = params.getString("sfsl");
			if (!StringUtils.equals(sfsl, lastSfsl)) {
				String errMsg = this.messageHelper.getAsFormat("smt.msg.1307");
				throw new BusinessException(errMsg);
			}
		} else {
			params.setString("sfsl", sfsl);
		}

		// 取该站位在设备机型中的槽位顺序
		DataRow bsDevMdPosRow = getPosCodeSeq(orgCode, dmdCode, selectedSubCode, selectedPosCode);

		// The previous slot is the station with the highest pos_seq below the current one, among
		// this order's pos_type 1 or 3 locations on the same device and sub code. Example: current
		// pos_seq 10 with locations at 4, 7 and 12 gives the slot at 7. With no lower slot,
		// prePosCode stays the selected slot itself.
		int currentPosSeq = bsDevMdPosRow.getInt("pos_seq");
		// 找到槽位顺序比当前小的最近一个槽位
		String prePosCode = selectedPosCode;
		DataRow preMaxPosSeqBsDevMdPosRow = getPreMaxPosSeq(orgCode, selectedMoCode, selectedDevCode, selectedSubCode,
						currentPosSeq);

		if (null != preMaxPosSeqBsDevMdPosRow) {
			prePosCode = preMaxPosSeqBsDevMdPosRow.getString("pos_code");
		}

		// With sfsl y, the scanned feeder must first pass scanFeederCodeToValidate; the actual
		// binding happens in save.
		if (StringUtils.equals(sfsl, "y")) {
			// 扫描馈料器条码校验
			nextStep = scanFeederCodeToValidate(params);

			if (StringUtils.isNotEmpty(nextStep)) {
				r.setString("next_step", nextStep);
				return r;
			}

		}

		// **************根据场景自动勾选扫描下一站位馈料器**************//
		if (StringUtils.equals(sfsl, "n")) {
			// The automatic tick applies only when sfsl is n. scan_next_feeder_code_force_value
			// then overrides both the request value and the automatic choice, and anything other
			// than y means n.
			boolean autoCheck = isAutoCheckScanNextFeederCheckbox(params);

			if (autoCheck) {
				scanNextFeederCode = "y";
			}
		}
		if (params.existsAndNotEmpty("scan_next_feeder_code_force_value")) {
			// 强制指定的勾选值
			String forceCheckValue = params.getString("scan_next_feeder_code_force_value");

			if (StringUtils.equals(forceCheckValue, "y")) {
				scanNextFeederCode = "y";
			} else {
				scanNextFeederCode = "n";
			}
		}
		// **************根据场景自动勾选扫描下一站位馈料器**************//

		// **************scan_next_feeder_code**************//
		if (StringUtils.equals(scanNextFeederCode, "y") && fedBindType == 1) {
			// Next-feeder check: the scanned code must be well formed and its prefix must exist in
			// bs_spare. A bound stat 1 or 2 package on the same line, order, device and sub code
			// must carry that feeder on the previous slot. The empty-result and wrong-slot
			// failures also log an exce_028 exception through addMtrlFillUpExce before throwing.
			String nextFeederCode = null;

			if (params.notExistsOrIsEmpty("next_feeder_code")) {
				nextStep = "scan_next_feeder_code";
				r.setString("next_step", nextStep);
				return r;
			}

			nextFeederCode = params.getString("next_feeder_code");

			boolean formatCorrect = smtEquipCommonService.isFeederCodeFormatCorrect(nextFeederCode);

			if (!formatCorrect) {
				String msg = messageHelper.getAsFormat("smt.msg.0134");
				throw new BusinessException(msg);
			}

			String oid = this.smtEquipCommonService.getFeederCodePrefix(nextFeederCode);
			// 校验馈料器存在
			getFeederRow(orgCode, oid);
			// 选中站位所在工单/设备/底座上绑定该馈料器的在线LPN
			DataTable mTable = getBsMnLpnWithSelectRowAndFeederCode(orgCode, oid, selectedSlPosCodeRow);

			if (mTable.isEmpty()) {
				String msg = messageHelper.getAsFormat("smt.msg.0724", oid);
				addMtrlFillUpExce(orgCode, newLpnBsMnLpnRow, selectedSlPosCodeRow, StringUtils.substring(msg, 8));
				throw new BusinessException(msg);
			}

			// Only the first matching package is compared; its pos_code must equal prePosCode.
			DataRow mRow = mTable.get(0);

			String mPosCode = mRow.getString("pos_code");
			// 馈料器所在槽号必须是前一槽号
			if (!StringUtils.equals(mPosCode, prePosCode)) {
				String msg = messageHelper.getAsFormat("smt.msg.0725", mPosCode, prePosCode);
				addMtrlFillUpExce(orgCode, newLpnBsMnLpnRow, selectedSlPosCodeRow, StringUtils.substring(msg, 8));

				throw new BusinessException(msg);
			}

		}
		// **************scan_next_lpn**************//
		else {
			// Next-LPN check. It is skipped when the scanned next LPN is the new LPN itself and
			// there is no lower slot, since the previous slot is then the selected one. Otherwise
			// the previous slot must hold a stat 1 or 2 package.
			String nextLpnQrcode = null;

			if (params.notExistsOrIsEmpty("next_lpn_qrcode")) {
				nextStep = "scan_next_lpn";
				r.setString("next_step", nextStep);
				return r;
			}

			nextLpnQrcode = params.getString("next_lpn_qrcode");

			String nextLpn = smtInternalService.invokeGetLpn(orgCode, nextLpnQrcode);
			params.setObject("next_lpn", nextLpn);

			if (!StringUtils.equals(nextLpn, newLpn) || !StringUtils.equals(prePosCode, selectedPosCode)) {
				// 前一槽号上的在线LPN
				DataTable mTable = getBsMnLpnWithNextPosCode(orgCode, selectedMoCode, selectedDevCode, selectedSubCode,
								prePosCode);

				if (mTable.isEmpty()) {
					String msg = messageHelper.getAsFormat("smt.msg.0726", prePosCode);
					addMtrlFillUpExce(orgCode, newLpnBsMnLpnRow, selectedSlPosCodeRow, StringUtils.substring(msg, 8));

					throw new BusinessException(msg);
				}

				// Packages come ordered by their latest load record, so mRow is the most recently
				// loaded one; if it has stat 2, it must be the scanned LPN, otherwise smt.msg.0727
				// names the LPN that is there.
				DataRow mRow = mTable.get(0);
				int mLpnMpStat = mRow.getInt("lpn_mp_stat");

				String mLpn = mRow.getString("lpn");

				if (mLpnMpStat == 2 && !StringUtils.equals(mLpn, nextLpn)) {
					String mPosCode = mRow.getString("pos_code");

					String msg = messageHelper.getAsFormat("smt.msg.0727", mPosCode, mLpn);
					addMtrlFillUpExce(orgCode, newLpnBsMnLpnRow, selectedSlPosCodeRow, StringUtils.substring(msg, 8));
					throw new BusinessException(msg);
				}

				// When the scanned LPN is not on the previous slot at all, its own last incoming
				// record decides the message. The same work order gives smt.msg.0728 and logs an
				// exception. Another order gives smt.msg.0729 for mn_src_type 2, or smt.msg.1313
				// otherwise, without logging.
				Optional<DataRowImpl> findFirst = mTable.stream()
								.filter(x -> StringUtils.equals(x.getString("lpn"), nextLpn)).findFirst();

				if (!findFirst.isPresent()) {
					DataRow nextLpnBsLpnStockRow = smtInternalService.getSeqLpnBsLpnStock(orgCode, nextLpn, 1029L);
					String nextLpnId = nextLpnBsLpnStockRow.getString("lpn_id");

					DataRow nextLpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, nextLpnId);

					if (null == nextLpnBsMnLpnRow) {
						String msg = messageHelper.getAsFormat("smt.msg.0126", nextLpn);
						throw new BusinessException(msg);
					}

					String nextLpnMnCode = nextLpnBsMnLpnRow.getString("mn_code");
					int mnSrcType = nextLpnBsMnLpnRow.getInt("mn_src_type");

					if (StringUtils.equals(nextLpnMnCode, selectedMoCode)) {
						int nextLpnMpStat = nextLpnBsMnLpnRow.getInt("lpn_mp_stat");
						this.columnMapHelper.getColumnValueName("lpn_mp_stat", nextLpnMpStat);

						String msg = messageHelper.getAsFormat("smt.msg.0728", prePosCode, mRow.getString("lpn"));
						addMtrlFillUpExce(orgCode, newLpnBsMnLpnRow, selectedSlPosCodeRow,
										StringUtils.substring(msg, 8));
						throw new BusinessException(msg);
					}

					String msg = null;

					if (mnSrcType == 2) {
						msg = messageHelper.getAsFormat("smt.msg.0729", nextLpn, nextLpnMnCode);
					} else {
						msg = messageHelper.getAsFormat("smt.msg.1313", nextLpn, nextLpnMnCode);
					}

					throw new BusinessException(msg);
				}
			}
		}

		// Reaching here means the branch step and the neighbour check have both passed; next_step
		// save tells the caller that save may now be called with the same params.
		nextStep = "save";
		r.setString("next_step", nextStep);

		return r;
	}

	/**
	 * 校验旧LPN的状态在近180天的来料记录中仍然有效
	 * 
	 * @param params
	 */
	public void validateOldLpnMpStat(DataRow params) {
		// Confirms that the bs_mn_lpn row with the old LPN's mn_inc still has the lpn_mp_stat
		// captured at scan time. Its mn_out_date must also lie between 180 days before and one day
		// after the server time. A change made elsewhere in the meantime throws smt.msg.1502.
		checkHelper.checkParams(params, new String[] { "org_code", "old_lpn_bs_mn_lpn_row" }, 7L);

		DataRow oldLpnBsMnLpnRow = params.getObject("old_lpn_bs_mn_lpn_row", DataRow.class);

		long mnInc = oldLpnBsMnLpnRow.getLong("mn_inc");

		int lpnMpStat = oldLpnBsMnLpnRow.getInt("lpn_mp_stat");

		String lpn = oldLpnBsMnLpnRow.getString("lpn");

		DataRow p = DataRowImpl.create();

		String sql = "select 1 from bs_mn_lpn \n" //
						+ " where mn_inc=:mn_inc and lpn_mp_stat=:lpn_mp_stat \n" //
						+ " and mn_out_date between :six_months_ago and :tomorrow";

		p.setObject("mn_inc", mnInc);
		p.setObject("lpn_mp_stat", lpnMpStat);
		p.setObject("six_months_ago", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("tomorrow", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));

		Boolean hasData = this.masterDaoHelper.hasData(sql, p);

		if (!hasData) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.1502", lpn);
			throw new BusinessException(errMsg);
		}

	}

	/**
	 * 保存物料填充
	 * 
	 * @param params
	 */
	@MasterTransactional
	public void save(DataRow params) {
		// Requires the keys written by validateOldLpn, validateNewLpn and
		// validateWithDiffLpnMpStat, including sfsl; the steps below run in a fixed order within
		// this @MasterTransactional method.
		checkHelper.checkParams(params,
						new String[] { "org_code", "old_lpn", "old_lpn_bs_mn_lpn_row", "new_lpn", "new_lpn_bs_mn_lpn_row",
										"selected_sl_pos_code_row", "sfsl" },
						5L);

		DataRow customerInParams = DataRowImpl.create();

		customerInParams.addAll(params);
		// 操作来源,默认36
		int optSrcType = params.existsAndNotEmpty("opt_src_type") ? params.getInt("opt_src_type")
						: 36;

		String evtCode = params.existsAndNotEmpty("evt_code") ? params.getString("evt_code") : "EVT_MES00004";

		String orgCode = params.getString("org_code");

		DataRow oldLpnBsMnLpnRow = params.getObject("old_lpn_bs_mn_lpn_row", DataRow.class);
		DataRow newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);
		DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);

		// 重新查询新旧LPN最新的来料信息
		oldLpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode,
						oldLpnBsMnLpnRow.getString("lpn_id"));
		// Both LPN rows are re-read by lpn_id rather than taken from params, since the return,
		// borrow and binding steps may have changed them after they were stored.
		newLpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode,
						newLpnBsMnLpnRow.getString("lpn_id"));

		String sfsl = params.getString("sfsl");

		String feederCode = null;

		// feeder_code is required only for sfsl y; it is the code checked earlier by
		// scanFeederCodeToValidate.
		if (StringUtils.equals(sfsl, "y")) {
			checkHelper.checkParams(params, new String[] { "feeder_code" }, 5L);
			feederCode = params.getString("feeder_code");
		}

		// The new LPN is first fed onto the selected station. Then, for an old LPN with stat 2,
		// the old LPN's binding fields are copied to the new package. When the old LPN is bound,
		// its feeder code goes onto the new package's online load records. The load-record sync
		// looks records up by the new mn_inc, so it runs after the feeding call.
		invokeFirstFeeding(optSrcType, oldLpnBsMnLpnRow, newLpnBsMnLpnRow, selectedSlPosCodeRow);

		syncBsMnLpnFeederInfoWithOldLpn(oldLpnBsMnLpnRow, newLpnBsMnLpnRow);

		syncMesMoMtrlLdFeederInfoWithOldLpn(oldLpnBsMnLpnRow, newLpnBsMnLpnRow);

		// For sfsl y, the new LPN is taken offline and the old feeder is unbound. The scanned
		// feeder's prefix is then bound to the new LPN on the old LPN's line, order, device, sub
		// code and slot. The re-read package is fed again, so the feeding call sees the bound
		// state.
		if (StringUtils.equals(sfsl, "y")) {
			// 新LPN下线
			invokeOffLine(orgCode, newLpnBsMnLpnRow.getString("lpn_id"));
			// 解绑旧LPN的馈料器
			invokeFeederUnBind(orgCode, oldLpnBsMnLpnRow.getString("feeder_code"));
			// 只取馈料器条码前缀
			String feederCodeOnlyPrefix = smtEquipCommonService.getFeederCodePrefix(feederCode);

			newLpnBsMnLpnRow.setObject("feeder_code", feederCodeOnlyPrefix);
			// mn_code copied into the new row becomes mo_code inside invokeFeederBind.
			newLpnBsMnLpnRow.addAll(oldLpnBsMnLpnRow,
							new String[] { "pl_code", "mn_code", "dev_code", "sub_code", "pos_code" });
			// 新LPN绑定馈料器
			invokeFeederBind(orgCode, null, newLpnBsMnLpnRow);
			// 绑定后重查新LPN信息
			newLpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode,
							newLpnBsMnLpnRow.getString("lpn_id"));
			// 新LPN再次上料
			invokeFirstFeeding(optSrcType, oldLpnBsMnLpnRow, newLpnBsMnLpnRow, selectedSlPosCodeRow);
		}

		// The save hook receives the params copy taken on entry and the live params.
		checkHelper.checkCustomInterfaceCall(() -> {
			smtServiceIntercept.smtSaveDataForLoadMtrlApi(SmtColumnType.FeedingType.MTRL_FILL_UP, customerInParams,
							params);
		});
	}

	/**
	 * 物料填充取料号信息
	 * 
	 * @param orgCode
	 * @param lpn
	 * @param mtrlCode
	 * @return
	 */
	public DataRow getLpnMtrlInfo(String orgCode, String lpn, String mtrlCode) {
		// Returns every column of the bs_mtrl row for the given organisation and material.
		DataRow r = DataRowImpl.create();

		DataRow p = DataRowImpl.create();
		// 料号档案
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", mtrlCode);

		DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", p, 5L);

		r.addAll(bsMtrlRow);

		return r;
	}

	/**
	 * 校验当前站位的设备底座是否存在生产扫码
	 * 
	 * @param orgCode
	 * @param selectedSlPosCodeRow
	 */
	private void posCodeIsProdScan(String orgCode, DataRow selectedSlPosCodeRow) {
		// The check is made per device and sub code; pos_code is not part of the query, so any
		// production scan on the sub code satisfies it.
		String moCode = selectedSlPosCodeRow.getString("mo_code");
		String devCode = selectedSlPosCodeRow.getString("dev_code");
		String subCode = selectedSlPosCodeRow.getString("sub_code");

		String sql = "select 1 from mes_mo_sub_scan \n" //
						+ " where org_code=:org_code and mo_code=:mo_code \n" //
						+ " and dev_code=:dev_code and sub_code=:sub_code \n" //
						+ " and is_prod_scan=:is_prod_scan \n";

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("is_prod_scan", "y");

		Boolean hasData = this.masterDaoHelper.hasData(sql, p);

		if (!hasData) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0718", devCode, subCode);
			throw new BusinessException(errMsg);
		}

	}

	/**
	 * 主料行和上料行转换成预警行
	 * 
	 * @param stdCy
	 * @param gyFlg
	 * @param mRow
	 * @param mlRow
	 */
	private DataRow toWarningRow(BigDecimal stdCy, String gyFlg, DataRow mRow, DataRow mlRow) {
		// remain_prod_time is slq / sdg / stdCy and remain_prod_qty is slq / sdg rounded down,
		// each zero when its divisor is zero. Example: slq 250, sdg 3 and stdCy 20 give
		// remain_prod_qty 83 and remain_prod_time about 4.17. Unlike tmm in the warning loop, the
		// time is not multiplied by 60.
		DataRow p = DataRowImpl.create();

		BigDecimal sdg = mRow.getNumeric("sdg");
		BigDecimal slq = mlRow.getNumeric("slq");

		BigDecimal remainProdTime = NumberUtils.equal(sdg, 0)//
						? BigDecimal.ZERO
						: NumberUtils.divide(slq, sdg);

		remainProdTime = NumberUtils.equal(stdCy, 0) //
						? BigDecimal.ZERO
						: NumberUtils.divide(remainProdTime, stdCy);
		// 剩余可生产数量,向下取整
		BigDecimal remainProdQty = NumberUtils.equal(sdg, 0)//
						? BigDecimal.ZERO
						: NumberUtils.divide(slq, sdg, 0, RoundingMode.DOWN);

		Date ldDate = mlRow.getDate("ld_date");

		p.setString("mtrl_code", mRow.getString("main_code"));
		p.setString("dev_code", mRow.getString("dev_code"));
		p.setString("sub_code", mRow.getString("sub_code"));
		p.setString("pos_code", mRow.getString("pos_code"));

		p.setInt("pos_type", mRow.getInt("pos_type"));
		p.setNumeric("remain_prod_time", remainProdTime);
		// 余量
		p.setNumeric("remain_qty", slq);
		p.setNumeric("remain_prod_qty", remainProdQty);

		// theory_total_ld_qty is the same slq / sdg quotient without rounding down; mtrl_code and
		// main_code both take the main material code.
		BigDecimal theoryTotalLdQty = NumberUtils.divide(slq, sdg);

		p.setNumeric("theory_total_ld_qty", theoryTotalLdQty);
		p.setNumeric("dosage", mRow.getNumeric("dosage"));
		p.setString("main_code", mRow.getString("main_code"));
		// 最后上料日期
		if (null != ldDate) {
			// ld_date is formatted as text when present; otherwise it is set to null, which is the
			// case for materials with no load row.
			p.setString("ld_date", this.formatHelper.formatDateTime(ldDate));
		} else {
			p.setNull("ld_date");
		}
		// 共用料
		p.setString("is_share", gyFlg);

		return p;
	}

	/**
	 * LPN下线
	 * 
	 * @param orgCode
	 * @param lpnId
	 */
	private void invokeOffLine(String orgCode, String lpnId) {
		// The same scratch row tmp is passed to both the check and the save, so anything the check
		// leaves there reaches the save; atype is fixed at 1.
		DataRow p = DataRowImpl.create();

		p.setObject("aorg_code", orgCode);
		p.setObject("alpn_id", lpnId);
		p.setObject("atype", 1);

		DataRow tmp = DataRowImpl.create();

		mesLpnOfflineService.checkLpnOffline(p, tmp);

		mesLpnOfflineService.saveLpnOffline(p, tmp);
	}

	/**
	 * 馈料器解绑
	 * 
	 * @param orgCode
	 * @param feederCode
	 */
	private void invokeFeederUnBind(String orgCode, String feederCode) {
		// Unbinds by feeder code alone; save passes the old LPN's feeder_code.
		DataRow p = DataRowImpl.create();

		p.setObject("aorg_code", orgCode);
		p.setObject("afeeder_code", feederCode);

		smtEquipCommonService.smtFeederUnBindById(p);
	}

	/**
	 * 馈料器绑定
	 * 
	 * @param orgCode
	 * @param oid
	 *            扫描的馈料器条码,不为空时校验馈料器
	 * @param feederBindParam
	 */
	private void invokeFeederBind(String orgCode, String oid, DataRow feederBindParam) {
		// All caller keys are copied first, then mn_code is mapped to mo_code. The LPN is
		// validated before the feeder, and the feeder is validated only when oid is given; save
		// passes null because scanFeederCodeToValidate already checked that code.
		DataRow p = DataRowImpl.create();

		p.addAll(feederBindParam);

		p.setObject("org_code", orgCode);
		p.setObject("pl_code", feederBindParam.getObject("pl_code"));
		// 工单
		p.setObject("mo_code", feederBindParam.getObject("mn_code"));
		// 设备
		p.setObject("dev_code", feederBindParam.getObject("dev_code"));
		// 底座
		p.setObject("sub_code", feederBindParam.getObject("sub_code"));
		// 槽号
		p.setObject("pos_code", feederBindParam.getObject("pos_code"));
		p.setObject("lpn", feederBindParam.getObject("lpn"));
		p.setObject("lpn_id", feederBindParam.getObject("lpn_id"));
		p.setObject("main_code", feederBindParam.getObject("main_code"));

		DataRow validateResultRow = smtEquipCommonService.feederBindValidateLpn(p);

		if (!StringUtils.isEmpty(oid)) {
			p.setObject("feeder_code", oid);

			smtEquipCommonService.feederBindValidateFeeder(p);
		}

		// ot_flag from the LPN validation travels into the bind call. feeder_code is then reset
		// from feederBindParam, so the bind uses the prefix supplied by the caller rather than the
		// raw oid used for validation.
		p.setObject("ot_flag", validateResultRow.getObject("ot_flag"));
		p.setObject("feeder_code", feederBindParam.getObject("feeder_code"));

		smtEquipCommonService.feederBind(p);
	}

	/**
	 * 汇总工单进度数量,onlyCurrentMo为true时只统计tf_date为空的记录
	 * 
	 * @param orgCode
	 * @param moCode
	 * @param onlyCurrentMo
	 * @return
	 */
	private BigDecimal sumMoProgPqty(String orgCode, String moCode, boolean onlyCurrentMo) {
		// With onlyCurrentMo true, only progress rows whose tf_date is null are summed, otherwise
		// all rows; the result is read from t_qtys of the single aggregate row.
		StringBuilder sql = new StringBuilder(" select sum(t_qty) t_qtys from bs_mo_prog  \n"//
						+ " where org_code =:org_code \n"//
						+ " and mo_code =:mo_code \n");

		if (onlyCurrentMo) {
			sql.append(" and tf_date is null ");
		}

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);

		DataRow row2 = this.masterDaoHelper.selectOne(sql.toString(), p);

		return row2.getNumeric("t_qtys");
	}

	/**
	 * 执行首次上料
	 */
	private void invokeFirstFeeding(int optSrcType, DataRow oldLpnBsMnLpnRow, DataRow newLpnBsMnLpnRow,
					DataRow selectedSlPosCodeRow) {
		// Organisation, incoming record and material come from the new LPN. Line, order, device,
		// sub code, slot and sku come from the selected station. The old LPN only supplies its
		// code for the remark and possibly its binding.
		String orgCode = newLpnBsMnLpnRow.getString("org_code");
		String oldLpn = oldLpnBsMnLpnRow.getString("lpn");
		long mnInc = newLpnBsMnLpnRow.getLong("mn_inc");
		String lpnId = newLpnBsMnLpnRow.getString("lpn_id");
		String newLpn = newLpnBsMnLpnRow.getString("lpn");
		String mtrlCode = newLpnBsMnLpnRow.getString("mtrl_code");
		String plCode = selectedSlPosCodeRow.getString("pl_code");
		String moCode = selectedSlPosCodeRow.getString("mo_code");
		String devCode = selectedSlPosCodeRow.getString("dev_code");
		String subCode = selectedSlPosCodeRow.getString("sub_code");
		String posCode = selectedSlPosCodeRow.getString("pos_code");
		String skuCode = selectedSlPosCodeRow.getString("sku_code");

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		DataRow bsMoRow = this.checkHelper.checkData("bs_mo", p, 5L);

		// is_ld_qc stays n unless the phase parameter mesp0118 includes 2, in which case
		// smtMaterialCommonService decides from the work order and the new package.
		String isLdQc = "n";

		boolean contain = isMesp0118ContainsMtrlFillUp(orgCode, bsMoRow.getString("phase_code"));

		if (contain) {
			isLdQc = this.smtMaterialCommonService.getIsLdQcByPrm(bsMoRow, newLpnBsMnLpnRow);
		}
		// 绑定信息,新LPN已绑定时优先取新LPN的
		String feederCode = null;
		String isBind = null;
		String bindBy = null;
		Date bindDate = null;

		// Binding fields come from the old LPN when it is bound, and are overwritten by the new
		// LPN's when that one is bound too; when neither is bound, all four stay null. Example:
		// old bound to one feeder and new bound to another gives the new LPN's feeder.
		if (StringUtils.equals(oldLpnBsMnLpnRow.getString("is_bind"), "y")) {
			feederCode = oldLpnBsMnLpnRow.getString("feeder_code");
			isBind = oldLpnBsMnLpnRow.getString("is_bind");
			bindBy = oldLpnBsMnLpnRow.getString("bind_by");
			bindDate = oldLpnBsMnLpnRow.getDate("bind_date");
		}

		if (StringUtils.equals(newLpnBsMnLpnRow.getString("is_bind"), "y")) {
			feederCode = newLpnBsMnLpnRow.getString("feeder_code");
			isBind = newLpnBsMnLpnRow.getString("is_bind");
			bindBy = newLpnBsMnLpnRow.getString("bind_by");
			bindDate = newLpnBsMnLpnRow.getDate("bind_date");
		}
		// **********************调用首次上料**********************//
		p.clear();

		p.setString("org_code", orgCode);
		p.setInt("opt_src_type", optSrcType);
		p.setString("evt_code", "EVT_MES00004");
		p.setLong("mn_inc", mnInc);
		p.setString("lpn_id", lpnId);
		// 业务数据
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);
		p.setObject("mtrl_code", mtrlCode);
		p.setObject("feeder_code", feederCode);
		p.setObject("is_bind", isBind);
		p.setObject("bind_by", bindBy);
		p.setObject("bind_date", bindDate);
		p.setObject("is_ld_qc", isLdQc);
		p.setObject("pl_code", plCode);
		p.setString("lpn", newLpn);
		p.setObject("sku_code", skuCode);

		// The remark names both LPNs through message smt.msg.0731.
		String remark = messageHelper.getAsFormat("smt.msg.0731", oldLpn, newLpn);
		p.setObject("remark", remark);

		this.smtMaterialCommonService.smtFirstFeedingSaveSingle(p);
	}

	/**
	 * 旧LPN状态为2时,将旧LPN的馈料器绑定信息同步到新LPN的来料记录
	 *
	 * @param oldLpnBsMnLpnRow
	 * @param newLpnBsMnLpnRow
	 */
	private void syncBsMnLpnFeederInfoWithOldLpn(DataRow oldLpnBsMnLpnRow, DataRow newLpnBsMnLpnRow) {
		// Only an old LPN with stat 2 passes its binding on. The update targets the new package's
		// bs_mn_lpn row, and the old_ keys hold that row's current mn_inc, is_bind and
		// feeder_code. bind_by and bind_date are added only when the old LPN is bound.
		int oldLpnMpStat = oldLpnBsMnLpnRow.getInt("lpn_mp_stat");

		String oldLpnIsBind = oldLpnBsMnLpnRow.getString("is_bind");

		long newLpnMnInc = newLpnBsMnLpnRow.getLong("mn_inc");
		DataRow p = DataRowImpl.create();

		if (oldLpnMpStat == 2) {
			p.setObject("is_bind", oldLpnBsMnLpnRow.getObject("is_bind"));
			p.setObject("feeder_code", oldLpnBsMnLpnRow.getObject("feeder_code"));
			p.setObject("old_mn_inc", newLpnMnInc);
			p.setObject("old_is_bind", newLpnBsMnLpnRow.getObject("is_bind"));
			p.setObject("old_feeder_code", newLpnBsMnLpnRow.getObject("feeder_code"));
			// 旧LPN已绑定时同步绑定人和绑定时间
			if (StringUtils.equals(oldLpnIsBind, "y")) {
				p.setObject("bind_by", oldLpnBsMnLpnRow.getObject("bind_by"));
				p.setObject("bind_date", oldLpnBsMnLpnRow.getObject("bind_date"));
				p.setObject("old_bind_by", newLpnBsMnLpnRow.getObject("bind_by"));
				p.setObject("old_bind_date", newLpnBsMnLpnRow.getObject("bind_date"));
			}

			masterDaoHelper.updateTable("bs_mn_lpn", p);
		}
	}

	/**
	 * 旧LPN已绑定时,将旧LPN的馈料器同步到新LPN的在线上料记录
	 *
	 * @param oldLpnBsMnLpnRow
	 * @param newLpnBsMnLpnRow
	 */
	private void syncMesMoMtrlLdFeederInfoWithOldLpn(DataRow oldLpnBsMnLpnRow, DataRow newLpnBsMnLpnRow) {
		String orgCode = oldLpnBsMnLpnRow.getString("org_code");
		String mnCode = oldLpnBsMnLpnRow.getString("mn_code");
		String isBind = oldLpnBsMnLpnRow.getString("is_bind");
		String oldLpnFeedeRcode = oldLpnBsMnLpnRow.getString("feeder_code");
		long newLpnMnInc = newLpnBsMnLpnRow.getLong("mn_inc");

		// Runs only when the old LPN is bound. Each online load record of the old LPN's work order
		// that has the new package's mn_inc and falls in the 180-day window gets the old feeder
		// code. old_ld_inc and old_feeder_code carry each record's current values.
		if ("y".equals(isBind)) {// 绑定状态
			String sql = "select * from mes_mo_mtrl_ld \n"//
							+ " where org_code =:org_code \n"//
							+ " and mo_code =:mo_code \n"//
							// 在线
							+ " and ld_stat =1 \n"//
							+ " and mn_inc =:mn_inc \n"//
							+ " and ld_date between :ld_date1 and :ld_date2 \n";

			DataRow p = DataRowImpl.create();

			p.setString("org_code", orgCode);
			p.setString("mo_code", mnCode);
			p.setLong("mn_inc", newLpnMnInc);
			p.setDate("ld_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
			p.setDate("ld_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));

			DataTable table = masterDaoHelper.select(sql, p);
			if (table.isNotEmpty()) {
				List<DataRow> updateRowList = new ArrayList<>();

				table.forEach(x -> {
					DataRow r = DataRowImpl.create();
					r.setObject("feeder_code", oldLpnFeedeRcode);
					r.setObject("old_ld_inc", x.getObject("ld_inc"));
					r.setObject("old_feeder_code", x.getObject("feeder_code"));

					updateRowList.add(r);
				});

				masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateRowList);
			}
		}
	}

	/**
	 * 记录物料填充日志到BS_LOG
	 * 
	 * @param oldLpnBsMnLpnRow
	 * @param newLpnBsMnLpnRow
	 */
	private void addMtrlFillUpBsLog(DataRow oldLpnBsMnLpnRow, DataRow newLpnBsMnLpnRow) {
		// Builds one BS_LOG entry for event EVT_MES00004 with the current user and server time. It
		// carries the new LPN's package and material, its mn_code as mo_code, and a remark naming
		// both LPNs.
		String oldLpn = oldLpnBsMnLpnRow.getString("lpn");
		String newLpn = newLpnBsMnLpnRow.getString("lpn");

		String remark = messageHelper.getAsFormat("smt.msg.0731", oldLpn, newLpn);

		BsLogDto logDto = new BsLogDto();
		DataRow body = logDto.getBody();

		body.setObject("org_code", newLpnBsMnLpnRow.getObject("org_code"));
		body.setObject("evt_code", "EVT_MES00004");
		body.setObject("evt_date", this.masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", this.requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", newLpnBsMnLpnRow.getObject("lpn_id"));
		body.setObject("lpn", newLpnBsMnLpnRow.getObject("lpn"));
		body.setObject("mtrl_code", newLpnBsMnLpnRow.getObject("mtrl_code"));
		body.setObject("mo_code", newLpnBsMnLpnRow.getObject("mn_code"));
		body.setObject("remark", remark);

		this.bsService.insertBsLog(logDto);
	}

	/**
	 * 输入退料数量
	 * 
	 * @param params
	 * @return
	 */
	private String inputQtyToQd(DataRow params) {
		// Acts only for a new LPN with stat 6, and only once per flow thanks to already_qd. When
		// is_check_qty is y the quantity must come from qty_to_qd; otherwise the whole remain_qty
		// is returned. The amount must be above zero and has_confirm_authority must be y.
		// Authority is checked after the quantity, so the operator is asked for the amount first.
		String nextStep = null;

		checkHelper.checkParams(params,
						new String[] { "org_code", "old_lpn", "new_lpn", "old_lpn_bs_mn_lpn_row",
										"selected_sl_pos_code_row", "new_lpn_bs_mn_lpn_row" },
						5L);
		DataRow oldLpnBsMnLpnRow = params.getObject("old_lpn_bs_mn_lpn_row", DataRow.class);

		String alreadyQd = params.existsAndNotEmpty("already_qd") ? params.getString("already_qd") : "n";

		if (StringUtils.equals(alreadyQd, "n")) {
			String orgCode = params.getString("org_code");

			DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);

			DataRow newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);

			String newLpnId = newLpnBsMnLpnRow.getString("lpn_id");

			int lpnMpStat = newLpnBsMnLpnRow.getInt("lpn_mp_stat");

			String isCheckQty = newLpnBsMnLpnRow.getString("is_check_qty");

			String moCode = selectedSlPosCodeRow.getString("mo_code");

			DataRow bsMoRow = getBsMoInfo(orgCode, moCode);

			if (lpnMpStat == 6) {
				BigDecimal qtyToQd = null;
				if (StringUtils.equals(isCheckQty, "y")) { // 需要输入数量
					if (params.notExistsOrIsEmpty("qty_to_qd")) {
						nextStep = "input_qty_to_qd";
						return nextStep;
					}

					qtyToQd = params.getNumeric("qty_to_qd");

				} else {
					qtyToQd = newLpnBsMnLpnRow.getNumeric("remain_qty");
				}
				// 退料数量必须大于0
				if (NumberUtils.lessEqual(qtyToQd, BigDecimal.ZERO)) {
					String errMsg = this.messageHelper.getAsFormat("smt.msg.1302");
					throw new BusinessException(errMsg);
				}
				if (!hasConfirmAuthority(params)) {
					throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0467",
									this.requestHelper.getUser().getUserCode()));
				}

				DataRow tranMtrlQdParam = DataRowImpl.create();

				// The return copies the new package's target fields (pl_code_t to pos_code_t) and
				// is posted under the package's own mn_code. It uses phase_type 2, no feeder,
				// opt_src_type 36 and enable_crs_sl y.
				tranMtrlQdParam.addAll(newLpnBsMnLpnRow, new String[] { "org_code", "lpn_id", "lpn", "main_code",
								"mn_inc", "pl_code_t", "wp_code_t", "dev_code_t", "sub_code_t", "pos_code_t",
								"is_wrqueue" });

				tranMtrlQdParam.setObject("mo_code", newLpnBsMnLpnRow.getObject("mn_code"));
				tranMtrlQdParam.setObject("phase_type", 2);
				tranMtrlQdParam.setNull("feeder_code");
				tranMtrlQdParam.setObject("phase_code", bsMoRow.getString("phase_code"));

				tranMtrlQdParam.setObject("qty", qtyToQd);
				tranMtrlQdParam.setObject("bind_feeder", "n");
				tranMtrlQdParam.setObject("opt_src_type", 36);
				tranMtrlQdParam.setObject("enable_crs_sl", "y");

				// The quantity is checked before serial numbers are gathered; validateAndGetSnList
				// gets the amount and the package row, and a non-empty list is attached as sn_list
				// before saving.
				mesTranMtrlQdCommonService.tranMtrlQdCheckQty(tranMtrlQdParam);

				String mesTranMtrlQdMsg = this.messageHelper.get("smt.msg.1387");
				List<String> snList = this.smtMaterialCommonService.validateAndGetSnList(qtyToQd, newLpnBsMnLpnRow,
								mesTranMtrlQdMsg);

				if (!snList.isEmpty()) {
					tranMtrlQdParam.setObject("sn_list", snList);
				}

				mesTranMtrlQdCommonService.tranMtrlQdSave(tranMtrlQdParam);
				// 退料后重查新LPN信息
				newLpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, newLpnId);
				// After the return, the new row is re-read and stored. When old and new are the
				// same package, the old row is replaced too, so later steps do not see the
				// pre-return values. already_qd then blocks a second return.
				params.setObject("new_lpn_bs_mn_lpn_row", new Params(newLpnBsMnLpnRow));
				// 新旧LPN为同一包时同步更新旧LPN信息
				if (oldLpnBsMnLpnRow.getString("lpn_id").equals(newLpnId)) {
					params.setObject("old_lpn_bs_mn_lpn_row", new Params(newLpnBsMnLpnRow));
				}

				params.setObject("already_qd", "y");
			}
		}

		return nextStep;
	}

	/**
	 * 扫描馈料器绑定
	 * 
	 * @param params
	 * @return
	 */
	private String scanFeederCodeToBind(DataRow params) {
		// Binding happens only when the new package is stat 1, on the selected work order and
		// still unbound, the old LPN is not stat 2, and the device model needs binding. In every
		// other case null is returned and the flow continues. The raw scan is validated and its
		// prefix is bound.
		String nextStep = null;

		String alreadyFeederBind = params.existsAndNotEmpty("already_feeder_bind")
						? params.getString("already_feeder_bind")
						: "n";

		if (StringUtils.equals(alreadyFeederBind, "n")) {
			// ******************参数*****************//
			String orgCode = params.getString("org_code");
			DataRow oldLpnBsMnLpnRow = params.getObject("old_lpn_bs_mn_lpn_row", DataRow.class);
			DataRow newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);
			DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);
			int oldLpnMpStat = oldLpnBsMnLpnRow.getInt("lpn_mp_stat");

			int newLpnMpStat = newLpnBsMnLpnRow.getInt("lpn_mp_stat");

			String newLpnMnCode = newLpnBsMnLpnRow.getString("mn_code");

			String newLpnId = newLpnBsMnLpnRow.getString("lpn_id");

			String newLpnIsBind = newLpnBsMnLpnRow.getString("is_bind");

			String selectedMoCode = selectedSlPosCodeRow.getString("mo_code");

			String selectedDevCode = selectedSlPosCodeRow.getString("dev_code");
			// ******************校验是否需要绑定*****************//
			DataRow devMdSmtRow = getDevMdSmtByDevCode(orgCode, selectedDevCode);
			String isNeedBind = devMdSmtRow.getString("is_need_bind");

			if (newLpnMpStat == 1
							&& StringUtils.equals(newLpnMnCode, selectedMoCode) // 新LPN与选中站位同工单
							&& oldLpnMpStat != 2 && StringUtils.equals(isNeedBind, "y") // 需要绑定
							&& StringUtils.equals(newLpnIsBind, "n")) {
				String oid = null;

				if (params.notExistsOrIsEmpty("feeder_code")) {
					nextStep = "scan_feeder_code";
					return nextStep;
				}

				oid = params.getString("feeder_code");
				// 只取馈料器条码前缀
				String feederCode = this.smtEquipCommonService.getFeederCodePrefix(oid);
				// ******************校验是否需要绑定*****************//
				// **************馈料器绑定**************//
				DataRow feederBindParam = DataRowImpl.create();

				// The bind row starts from all params and takes the station codes from the
				// selected row; the selected mo_code goes into mn_code, which invokeFeederBind
				// maps back to mo_code.
				feederBindParam.addAll(params);

				feederBindParam.addAll(selectedSlPosCodeRow,
								new String[] { "pl_code", "mo_code", "dev_code", "sub_code", "pos_code" });

				feederBindParam.setObject("mn_code", selectedSlPosCodeRow.getObject("mo_code"));
				feederBindParam.setObject("lpn", newLpnBsMnLpnRow.getObject("lpn"));
				feederBindParam.setObject("lpn_id", newLpnBsMnLpnRow.getObject("lpn_id"));
				feederBindParam.setObject("main_code", newLpnBsMnLpnRow.getString("main_code"));
				feederBindParam.setObject("feeder_code", feederCode);

				invokeFeederBind(orgCode, oid, feederBindParam);
				// **************馈料器绑定**************//
				// 绑定后重查新LPN信息
				newLpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode,
								newLpnBsMnLpnRow.getString("lpn_id"));

				// Re-reading after binding stores the new package's bound state in params. The old
				// row is replaced too when both are the same package, and already_feeder_bind
				// stops a second bind on later calls.
				params.setObject("new_lpn_bs_mn_lpn_row", new Params(newLpnBsMnLpnRow));
				// 新旧LPN为同一包时同步更新旧LPN信息
				if (oldLpnBsMnLpnRow.getString("lpn_id").equals(newLpnId)) {
					params.setObject("old_lpn_bs_mn_lpn_row", new Params(newLpnBsMnLpnRow));
				}

				params.setObject("already_feeder_bind", "y");
			}
		}

		return nextStep;
	}

	/**
	 * 整包借料
	 * 
	 * @param params
	 * @return
	 */
	private String inputQtyToWholeBorrow(DataRow params) {
		// When unused_flag is y the whole remain_qty is borrowed; otherwise the operator must
		// supply qty_to_whole_borrow. has_confirm_authority must be y. The amount is then
		// validated by wholeLpnBorrowValidateQty and serial numbers are gathered before
		// wholeLpnBorrowSave is called with the selected station as the _t target.
		String nextStep = null;
		String alreadyWholeBorrow = params.existsAndNotEmpty("already_whole_borrow")
						? params.getString("already_whole_borrow")
						: "n";

		if (StringUtils.equals(alreadyWholeBorrow, "n")) {
			DataRow oldLpnBsMnLpnRow = params.getObject("old_lpn_bs_mn_lpn_row", DataRow.class);
			String orgCode = params.getString("org_code");
			String unusedFlag = params.getString("unused_flag");

			DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);
			DataRow newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);

			String newLpnId = newLpnBsMnLpnRow.getString("lpn_id");

			BigDecimal qtyToWholeBorrow = null;
			if (StringUtils.equals(unusedFlag, "y")) {// 闲置料取剩余量
				qtyToWholeBorrow = newLpnBsMnLpnRow.getNumeric("remain_qty");
			} else {// 非闲置料需要输入借料数量
				if (params.notExistsOrIsEmpty("qty_to_whole_borrow")) {
					nextStep = "input_qty_to_whole_borrow";
					return nextStep;
				}

				qtyToWholeBorrow = params.getNumeric("qty_to_whole_borrow");
			}

			if (!hasConfirmAuthority(params)) {
				throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.0467",
								this.requestHelper.getUser().getUserCode()));
			}

			DataRow wholeBorrowParam = DataRowImpl.create();

			wholeBorrowParam.setObject("org_code", orgCode);
			wholeBorrowParam.setObject("pl_code_t", selectedSlPosCodeRow.getObject("pl_code"));
			wholeBorrowParam.setObject("mo_code_t", selectedSlPosCodeRow.getObject("mo_code"));
			wholeBorrowParam.setObject("dev_code_t", selectedSlPosCodeRow.getObject("dev_code"));
			wholeBorrowParam.setObject("sub_code_t", selectedSlPosCodeRow.getObject("sub_code"));
			wholeBorrowParam.setObject("pos_code_t", selectedSlPosCodeRow.getObject("pos_code"));
			wholeBorrowParam.setObject("lpn_id", newLpnBsMnLpnRow.getObject("lpn_id"));
			wholeBorrowParam.setObject("lpn", newLpnBsMnLpnRow.getObject("lpn"));
			wholeBorrowParam.setObject("qty", qtyToWholeBorrow);
			wholeBorrowParam.setObject("mn_inc", newLpnBsMnLpnRow.getObject("mn_inc"));
			wholeBorrowParam.setObject("opt_src_type", 36);

			this.smtOtherManageCommonService.wholeLpnBorrowValidateQty(wholeBorrowParam);

			String wholeLpnBorrowMsg = this.messageHelper.get("smt.msg.1384");
			List<String> snList = this.smtMaterialCommonService.validateAndGetSnList(qtyToWholeBorrow, newLpnBsMnLpnRow,
							wholeLpnBorrowMsg);

			if (!snList.isEmpty()) {
				wholeBorrowParam.setObject("sn_list", snList);
			}

			this.smtOtherManageCommonService.wholeLpnBorrowSave(wholeBorrowParam);
			// 借料后重查新LPN信息
			newLpnBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, newLpnId);
			// The borrowed package is re-read and stored, the old row follows when it is the same
			// package, and already_whole_borrow keeps later calls from borrowing again.
			params.setObject("new_lpn_bs_mn_lpn_row", new Params(newLpnBsMnLpnRow));
			// 新旧LPN为同一包时同步更新旧LPN信息
			if (oldLpnBsMnLpnRow.getString("lpn_id").equals(newLpnId)) {
				params.setObject("old_lpn_bs_mn_lpn_row", new Params(newLpnBsMnLpnRow));
			}

			params.setObject("already_whole_borrow", "y");

		}

		return nextStep;
	}

	/**
	 * 扫描馈料器条码绑定校验
	 * 
	 * @param params
	 * @return
	 */
	private String scanFeederCodeToValidate(DataRow params) {
		// Validates the scanned feeder against the new LPN and the selected station without
		// binding it, passing validate_lpn_mp_stat_list with the single value 1;
		// already_feeder_validate stops it from running again once passed.
		String nextStep = null;

		String alreadyFeederValidate = params.existsAndNotEmpty("already_feeder_validate")
						? params.getString("already_feeder_validate")
						: "n";

		if (StringUtils.equals(alreadyFeederValidate, "n")) {
			if (params.notExistsOrIsEmpty("feeder_code")) {
				nextStep = "scan_feeder_code_to_validate";
			} else {
				String oid = params.getString("feeder_code");

				DataRow newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);
				DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);

				DataRow p = DataRowImpl.create();

				p.setObject("org_code", params.getString("org_code"));
				p.setObject("pl_code", selectedSlPosCodeRow.getString("pl_code"));
				p.setObject("mo_code", selectedSlPosCodeRow.getString("mo_code"));
				p.setObject("dev_code", selectedSlPosCodeRow.getString("dev_code"));
				p.setObject("sub_code", selectedSlPosCodeRow.getString("sub_code"));
				p.setObject("pos_code", selectedSlPosCodeRow.getString("pos_code"));
				// 新LPN
				p.setObject("lpn", newLpnBsMnLpnRow.getString("lpn"));
				p.setObject("lpn_id", newLpnBsMnLpnRow.getString("lpn_id"));
				p.setObject("main_code", newLpnBsMnLpnRow.getString("main_code"));
				p.setObject("feeder_code", oid);
				p.setObject("validate_lpn_mp_stat_list", Arrays.asList(1));

				smtEquipCommonService.feederBindValidateFeeder(p);

				params.setObject("already_feeder_validate", "y");
			}
		}

		return nextStep;
	}

	/**
	 * 校验是否需要优先使用未绑定的散料
	 * 
	 * @param orgCode
	 * @param oldLpnBsMnLpnRow
	 * @param newLpnBsMnLpnRow
	 * @param selectedSlPosCodeRow
	 */
	private void isLooseMtrlFirst(String orgCode, DataRow oldLpnBsMnLpnRow, DataRow newLpnBsMnLpnRow,
					DataRow selectedSlPosCodeRow) {
		// 选中站位信息
		String selectedDevCode = selectedSlPosCodeRow.getString("dev_code");
		// Applies only when the old LPN is stat 1 and unbound, the phase parameter mesp0003 is 1,
		// and the new LPN is stat 1. In that case, if any unbound stat-1 packages of the material
		// count as loose under isLooseMtrl and the new LPN is not one of them, the scan is always
		// rejected. The rejection message names the loose package to use instead.
		String selectedSubCode = selectedSlPosCodeRow.getString("sub_code");
		String selectedPosCode = selectedSlPosCodeRow.getString("pos_code");
		// 旧LPN信息
		String moCode = oldLpnBsMnLpnRow.getString("mn_code");

		int oldLpnMpStat = oldLpnBsMnLpnRow.getInt("lpn_mp_stat");
		String oldLpnIsBind = oldLpnBsMnLpnRow.getString("is_bind");
		// 新LPN信息
		String newLpnMtrlCode = newLpnBsMnLpnRow.getString("mtrl_code");

		String newLpnMoCode = newLpnBsMnLpnRow.getString("mn_code");

		String newLpn = newLpnBsMnLpnRow.getString("lpn");

		DataRow p = DataRowImpl.create();

		p.clear();

		p.setString("org_code", orgCode);
		p.setString("mo_code", newLpnMoCode);

		// The work order row supplying rcv_type and the phase comes from the new LPN's mn_code,
		// while the package search below uses the old LPN's mn_code.
		DataRow bsMoRow = this.checkHelper.checkData("bs_mo", p, 5L);

		String phaseCode = bsMoRow.getString("phase_code");

		int rcvType = bsMoRow.getInt("rcv_type");

		int mesp0003Val = this.bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0003", true);

		boolean tmpBool = (oldLpnMpStat == 1
						&& StringUtils.equals(oldLpnIsBind, "n") // 旧LPN未绑定
						&& mesp0003Val == 1);

		if (tmpBool) {
			int newLpnMpStat = newLpnBsMnLpnRow.getInt("lpn_mp_stat");

			List<DataRow> looseMtrlRowList = new ArrayList<>();

			if (newLpnMpStat == 1) {
				// 同工单同物料未绑定的来料包
				DataTable m2Table = getUnbindMpBsMnLpnRows(orgCode, moCode, newLpnMtrlCode, rcvType);

				if (m2Table.isNotEmpty()) {
					// bsp061 is read once and passed with each package's remaining, initial and
					// pack quantities to isLooseMtrl; each candidate costs one bs_mtrl lookup.
					int bsp061 = this.bsOrgPrmService.getInt(orgCode, "bsp061", true);

					m2Table.forEach(x -> {
						DataRow bsMtrlRow = getBsMtrlRow(x.getString("org_code"), x.getString("mtrl_code"));
						// 包装量
						BigDecimal packQty = bsMtrlRow.getNumeric("pack_qty");
						// 剩余量
						BigDecimal remainQty1 = x.getNumeric("remain_qty");
						// 初始量
						BigDecimal lpnInitQty = x.getNumeric("init_lqty");
						boolean looseMtrl = smtInternalService.isLooseMtrl(bsp061, remainQty1, lpnInitQty, packQty);

						if (looseMtrl) {
							looseMtrlRowList.add(x);
						}
					});
				}

				if (looseMtrlRowList.size() > 0) {
					// 新LPN本身是散料时放行
					Optional<DataRow> sameLpnFindFirst = looseMtrlRowList.stream()
									.filter(x -> StringUtils.equals(x.getString("lpn"), newLpn)).findFirst();

					// The package named is the loose one on the selected device, sub code and slot
					// if there is one, otherwise the first in query order. A remain_qty of zero or
					// less selects smt.msg.0722, anything else smt.msg.0723.
					if (!sameLpnFindFirst.isPresent()) {
						// 优先取同一站位的散料
						Optional<DataRow> samePosCodeFindFirst = looseMtrlRowList.stream().filter(x -> {
							String tmp = x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_code");

							return StringUtils.equals(tmp,
											selectedDevCode + selectedSubCode + selectedPosCode);
						}).findFirst();

						DataRow finalLooseMtrlRow = null;

						if (samePosCodeFindFirst.isPresent()) {
							finalLooseMtrlRow = samePosCodeFindFirst.get();
						} else {
							finalLooseMtrlRow = looseMtrlRowList.get(0);
						}

						String looseLpn = finalLooseMtrlRow.getString("lpn");

						BigDecimal remainQty = finalLooseMtrlRow.getNumeric("remain_qty");

						if (NumberUtils.lessEqual(remainQty, BigDecimal.ZERO)) {
							String msg = messageHelper.getAsFormat("smt.msg.0722",
											finalLooseMtrlRow.getString("dev_code"),
											finalLooseMtrlRow.getString("pos_code"),
											looseLpn);

							throw new BusinessException(msg);
						}

						String msg = messageHelper.getAsFormat("smt.msg.0723",
										finalLooseMtrlRow.getString("dev_code"),
										finalLooseMtrlRow.getString("pos_code"),
										looseLpn);

						throw new BusinessException(msg);
					}
				}

			}

		}

	}

	/**
	 * 登记物料填充异常(exce_028)
	 * 
	 * @param orgCode
	 * @param newLpnBsMnLpnRow
	 * @param selectedSlPosCodeRow
	 * @param errMsg
	 */
	private void addMtrlFillUpExce(String orgCode, DataRow newLpnBsMnLpnRow, DataRow selectedSlPosCodeRow,
					String errMsg) {
		// Nothing is logged when exce_028 is undefined or its is_valid is not y. An open
		// (exce_hand_stat 0) exce_028 on the same order, device, sub code and slot also suppresses
		// a new one, so repeated failures at one station leave a single open record.
		String plCode = selectedSlPosCodeRow.getString("pl_code");
		String moCode = selectedSlPosCodeRow.getString("mo_code");
		String devCode = selectedSlPosCodeRow.getString("dev_code");
		String subCode = selectedSlPosCodeRow.getString("sub_code");
		String posCode = selectedSlPosCodeRow.getString("pos_code");

		DataRow bsExceRow = getBsExceRow(orgCode, "exce_028");

		if (null != bsExceRow) {
			String isValid = bsExceRow.getString("is_valid");

			if (StringUtils.equals(isValid, "y")) {
				// 是否存在未处理异常,避免重复添加异常
				DataTable tmpTable = getUnHandleExce(orgCode, moCode, devCode, subCode, posCode, "exce_028");

				if (tmpTable.isEmpty()) {
					// The text combines the new LPN's device, sub code and slot, the current
					// user's name and code, the server time and the error message; the record
					// itself is keyed by the selected station and stored with exce_src 0.
					String exceInfo = this.messageHelper.getAsFormat("smt.msg.0730", newLpnBsMnLpnRow.getString("dev_code"),
									newLpnBsMnLpnRow.getString("sub_code"), newLpnBsMnLpnRow.getString("pos_code"),
									this.requestHelper.getUser().getUserName(),
									this.requestHelper.getUser().getUserCode(),
									this.formatHelper.formatDateTime(this.masterDaoHelper.getServerDateTime()),
									errMsg);

					DataRow insertP = DataRowImpl.create();

					insertP.setObject("exce_hand_inc", this.masterDaoHelper.getSequenceValue("exce_hand_inc"));
					insertP.setObject("org_code", orgCode);
					insertP.setObject("doc_code", moCode);
					insertP.setObject("exce_code", "exce_028");
					insertP.setObject("wp_code", newLpnBsMnLpnRow.getString("wp_code"));
					insertP.setObject("pl_code", plCode);
					insertP.setObject("dev_code", devCode);
					insertP.setObject("sub_code", subCode);
					insertP.setObject("pos_code", posCode);
					// 未处理
					insertP.setObject("exce_hand_stat", 0);
					insertP.setObject("exce_info", exceInfo);
					insertP.setObject("lpn_id", newLpnBsMnLpnRow.getString("lpn_id"));
					insertP.setObject("lpn", newLpnBsMnLpnRow.getString("lpn"));
					insertP.setObject("mtrl_code", newLpnBsMnLpnRow.getString("mtrl_code"));
					insertP.setObject("exce_src", 0);

					this.iotExceHandleManageService.addExc(insertP);
				}
			}
		}

	}

	/**
	 * Material row lookup used once per candidate package in isLooseMtrlFirst.
	 */
	private DataRow getBsMtrlRow(String orgCode, String mtrlCode) {
		DataRow p = DataRowImpl.create();

		p.setString("org_code", orgCode);
		p.setString("mtrl_code", mtrlCode);

		return this.checkHelper.checkData("bs_mtrl", p, 5L);
	}

	/**
	 * 获取馈料器信息
	 * 
	 * @param orgCode
	 * @param feederCode
	 * @return
	 */
	private DataRow getFeederRow(String orgCode, String feederCode) {
		// Feeders live in bs_spare under spare_code. A missing row throws the checkHelper
		// undefined-column message built from feeder_code and org_code; feeder_code is added to p
		// only to name it in that message.
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("spare_code", feederCode);

		DataRow bsSpareRow = this.checkHelper.checkData("bs_spare", p, 0L);

		if (null == bsSpareRow) {
			p.setObject("feeder_code", feederCode);

			String errMsg = this.checkHelper.getColumnUndefinedMsg(p, new String[] { "feeder_code", "org_code" });
			throw new BusinessException(errMsg);
		}

		return bsSpareRow;

	}

	/**
	 * Returns null when the exception code is not defined, which addMtrlFillUpExce treats as
	 * nothing to log.
	 */
	private DataRow getBsExceRow(String orgCode, String exceCode) {
		DataRow p = DataRowImpl.create();

		p.setString("org_code", orgCode);
		p.setString("exce_code", exceCode);

		DataRow bsExceRow = this.checkHelper.checkData("bs_exce", p, 0L);

		return bsExceRow;
	}

	/**
	 * 获取未处理的异常行
	 * 
	 * @param orgCode
	 * @param moCode
	 * @param devCode
	 * @param subCode
	 * @param posCode
	 * @param exceCode
	 * @return
	 */
	private DataTable getUnHandleExce(String orgCode, String moCode, String devCode, String subCode, String posCode,
					String exceCode) {
		// Open records only (exce_hand_stat 0), with the work order code held in doc_code.
		String sql = "select * from bs_exce_handle \n" //
						+ " where org_code =:org_code \n" //
						+ " and doc_code=:mo_code \n" //
						+ " and dev_code=:dev_code \n" //
						+ " and sub_code=:sub_code \n" //
						+ " and pos_code=:pos_code \n" //
						+ " and exce_code =:exce_code \n" //
						+ " and exce_hand_stat =0 ";

		DataRow p = DataRowImpl.create();

		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("dev_code", devCode);
		p.setString("sub_code", subCode);
		p.setString("pos_code", posCode);
		p.setString("exce_code", exceCode);

		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * 工单下该物料未绑定的来料包
	 * 
	 * @param orgCode
	 * @param moCode
	 * @param mtrlCode
	 * @param rcvType
	 * @return
	 */
	private DataTable getUnbindMpBsMnLpnRows(String orgCode, String moCode, String mtrlCode, int rcvType) {
		// Joins stock to get init_lqty, which isLooseMtrl needs. Only unbound stat-1 packages with
		// mn_out_date from 180 days before to one day after server time are returned; for rcv_type
		// 1 or 2, an is_rcv y condition is appended.
		StringBuilder sql = new StringBuilder("select a.*,b.init_lqty \n"//
						+ " from bs_mn_lpn a \n"//
						+ " inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n"//
						+ " where a.org_code =:org_code \n"//
						+ " and a.mn_code =:mo_code \n"//
						+ " and a.mtrl_code =:mtrl_code \n"//
						+ " and a.lpn_mp_stat =1 \n"//
						// 未绑定
						+ " and a.is_bind =N'n' \n"//
						+ " and a.mn_out_date between :mn_out_date1 and :mn_out_date2 ");

		if (rcvType == 1 || rcvType == 2) {
			sql.append(" and is_rcv=N'y' \n");
		}

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("mtrl_code", mtrlCode);
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));

		return this.masterDaoHelper.select(sql.toString(), p);

	}

	/**
	 * 查找该站位最后一笔在线上料记录
	 * 
	 * @param orgCode
	 * @param moCode
	 * @param devCode
	 * @param subCode
	 * @param posCode
	 * @return
	 */
	private DataRow getLastMesMoMtrlLd(String orgCode, String moCode, String devCode, String subCode, String posCode) {
		// The subquery finds the highest ld_inc among the station's online (ld_stat 1) load
		// records in the date window. The outer query returns that record joined to bs_mo_mtrlloc,
		// so only a station that still has a location row for the order matches. The result is
		// null when none exists.
		String sql = "select a.* from mes_mo_mtrl_ld a \n"//
						+ " inner join bs_mo_mtrlloc b on a.org_code =b.org_code and a.mo_code =b.mo_code \n"//
						+ " and a.dev_code =b.dev_code and a.sub_code =b.sub_code and a.pos_code =b.pos_code \n"//
						+ " where a.org_code=:org_code \n"//
						+ " and a.ld_inc =( \n"//
						+ " select max(ld_inc) from mes_mo_mtrl_ld \n"//
						+ " where org_code =:org_code \n"//
						+ " and mo_code =:mo_code \n"//
						+ " and dev_code =:dev_code \n"//
						+ " and sub_code =:sub_code \n"//
						+ " and pos_code =:pos_code \n"//
						+ " and ld_stat=1 \n"//
						+ " and ld_date between :ld_date1 and :ld_date2 ) ";

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);
		p.setObject("ld_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("ld_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));

		return this.masterDaoHelper.selectOne(sql, p);

	}

	/**
	 * 工单中该物料尚未上料的站位
	 * 
	 * @param orgCode
	 * @param moCode
	 * @param mtrlCode
	 * @return
	 */
	private DataTable getPosCodeUnSlDataTable(String orgCode, String moCode, String mtrlCode) {
		// Candidate stations of a material are this order's pos_type 1 or 3 locations. A location
		// counts only when no online load record in the 180-day window exists on the same device,
		// sub code and slot.
		String sql = "select a.* from bs_mo_mtrlloc a \n"//
						+ " where a.org_code =:org_code \n"//
						+ " and a.mo_code =:mo_code \n"//
						+ " and a.mtrl_code =:mtrl_code \n"//
						+ " and a.pos_type in (1,3) \n"//
						+ " and not exists( \n"//
						+ " select 1 from mes_mo_mtrl_ld x \n"//
						+ " where x.org_code =a.org_code and x.mo_code =a.mo_code \n"//
						+ " and x.dev_code =a.dev_code and x.sub_code =a.sub_code \n"//
						+ " and x.pos_code =a.pos_code \n"//
						+ " and x.ld_stat =1 \n"//
						+ "  and x.ld_date between :ld_date1 and :ld_date2 \n"//
						+ " ) ";

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("mtrl_code", mtrlCode);
		p.setObject("ld_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("ld_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));

		return this.masterDaoHelper.select(sql, p);

	}

	/**
	 * 校验设备底座是否存在生产扫码记录
	 * 
	 * @param orgCode
	 * @param moCode
	 * @param devCode
	 * @param subCode
	 */
	private void validateDevSubCodeHasProdScan(String orgCode, String moCode, String devCode, String subCode) {
		// Same condition as posCodeIsProdScan, but with explicit codes and a selectOne null check;
		// validateOldLpn calls it before accepting a station.
		String sql = "select * from mes_mo_sub_scan \n"//
						+ " where org_code =:org_code \n"//
						+ " and mo_code =:mo_code \n"//
						+ " and dev_code =:dev_code \n"//
						+ " and sub_code =:sub_code \n"//
						+ " and is_prod_scan =N'y' ";

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);

		DataRow row4 = this.masterDaoHelper.selectOne(sql, p);

		if (null == row4) {
			String msg = this.messageHelper.getAsFormat("smt.msg.0718",
							devCode, subCode);

			throw new BusinessException(msg);
		}
	}

	/**
	 * 获取工单站位的料位行,mtrlCode为空时不限料号
	 * 
	 * @param orgCode
	 * @param moCode
	 * @return
	 */
	private DataTable getBsMoMtrllocRow(String orgCode, String moCode, String devCode, String subCode, String posCode,
					String mtrlCode) {
		// When mtrlCode is null, any material at the station matches, as onlineStoreOut needs;
		// validateOldLpn passes a code to get only that material's rows.
		StringBuilder sql = new StringBuilder();

		sql.append("select * \n"//
						+ " from bs_mo_mtrlloc \n"//
						+ " where org_code =:org_code \n"//
						+ " and mo_code =:mo_code \n"//
						+ " and dev_code =:dev_code \n"//
						+ " and sub_code =:sub_code \n"//
						+ " and pos_code =:pos_code \n");

		if (null != mtrlCode) {
			sql.append(" and mtrl_code=:mtrl_code \n");
		}

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);
		p.setObject("mtrl_code", mtrlCode);

		return this.masterDaoHelper.select(sql.toString(), p);
	}

	/**
	 * 取得设备机型的贴片设定
	 * 
	 * @param devCode
	 * @return
	 */
	private DataRow getDevMdSmtByDevCode(String orgCode, String devCode) {
		// Reaches the model setting through the device row; a device whose model has no
		// bs_dev_md_smt row throws smt.msg.1503.
		String sql = "select a.* from \n"//
						+ " bs_dev_md_smt a \n"//
						+ " inner join bs_dev b \n"//
						+ " on a.org_code =b.org_code and a.dmd_code =b.dmd_code \n"//
						+ " where a.org_code =:org_code and b.dev_code =:dev_code ";

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("dev_code", devCode);

		DataRow row2 = this.masterDaoHelper.selectOne(sql, p);

		if (null == row2) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.1503", devCode);
			throw new BusinessException(errMsg);
		}

		return row2;
	}

	/**
	 * 获取设备机型槽位顺序
	 * 
	 * @param orgCode
	 * @param dmdCode
	 * @param subCode
	 * @param posCode
	 * @return
	 */
	private DataRow getPosCodeSeq(String orgCode, String dmdCode, String subCode, String posCode) {
		// Looks up the station's pos_seq in the model's bs_dev_md_pos.
		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("dmd_code", dmdCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);

		DataRow bsDevMdPosRow = this.checkHelper.checkData("bs_dev_md_pos", p, 5L);

		return bsDevMdPosRow;
	}

	/**
	 * 找到槽位顺序小于当前的最近一个槽位
	 * 
	 * @param orgCode
	 * @param moCode
	 * @param devCode
	 * @param subCode
	 * @param currentPosSeq
	 * @return
	 */
	private DataRow getPreMaxPosSeq(String orgCode, String moCode, String devCode, String subCode, int currentPosSeq) {
		// Passes currentPosSeq - 1 and filters pos_seq <= that value, so only strictly lower slots
		// qualify. The descending order puts the nearest lower slot first. Only slots holding a
		// pos_type 1 or 3 location for the order, device and sub code count, and the result is
		// null when there is none.
		String sql = "select a.* from bs_dev_md_pos a \n"//
						+ " inner join bs_dev b on a.org_code =b.org_code and a.dmd_code =b.dmd_code  \n"//
						+ " inner join bs_mo_mtrlloc c on a.org_code =c.org_code and b.dev_code =c.dev_code and a.sub_code =c.sub_code and c.pos_code =a.pos_code \n"
						+ "where a.org_code=:org_code \n"//
						+ " and c.mo_code=:mo_code \n"//
						+ " and c.dev_code=:dev_code \n"//
						+ " and c.sub_code=:sub_code \n"//
						+ " and c.pos_type in (1,3) \n"//
						+ " and a.pos_seq <=:seq \n" //
						+ " order by a.pos_seq desc ";

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("seq", currentPosSeq - 1);

		return this.masterDaoHelper.selectOne(sql, p);
	}

	/**
	 * 选中站位所在工单/设备/底座上绑定该馈料器的在线来料包
	 * 
	 * @param orgCode
	 * @param feederCode
	 * @param selectedSlPosCodeRow
	 * @return
	 */
	private DataTable getBsMnLpnWithSelectRowAndFeederCode(String orgCode, String feederCode,
					DataRow selectedSlPosCodeRow) {
		// pos_code is not filtered, so the feeder is searched on every slot of the selected sub
		// code; the caller compares the found slot with the previous slot.
		String selectedPlCode = selectedSlPosCodeRow.getString("pl_code");
		String selectedMoCode = selectedSlPosCodeRow.getString("mo_code");
		String selectedDevCode = selectedSlPosCodeRow.getString("dev_code");
		String selectedSubCode = selectedSlPosCodeRow.getString("sub_code");
		selectedSlPosCodeRow.getString("pos_code");
		String sql = "select * from bs_mn_lpn \n"//
						+ " where org_code =:org_code \n"//
						+ " and pl_code =:pl_code \n"//
						+ " and mn_code =:mo_code \n"//
						+ " and dev_code =:dev_code \n"//
						+ " and sub_code =:sub_code \n"//
						+ " and feeder_code =:feeder_code \n"//
						+ " and is_bind =N'y' \n"//
						+ " and lpn_mp_stat in (1,2) "//
						+ " and mn_out_date between :mn_out_date1 and :mn_out_date2 \n";

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("pl_code", selectedPlCode);
		p.setObject("mo_code", selectedMoCode);
		p.setObject("dev_code", selectedDevCode);
		p.setObject("sub_code", selectedSubCode);
		p.setObject("feeder_code", feederCode);
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));

		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * 指定槽号上的在线来料包,按最近上料记录倒序
	 * 
	 * @param orgCode
	 * @param moCode
	 * @param devCode
	 * @param subCode
	 * @param posCode
	 * @return
	 */
	private DataTable getBsMnLpnWithNextPosCode(String orgCode, String moCode, String devCode, String subCode,
					String posCode) {
		// The left join keeps packages that were never loaded; their null ld_inc sorts as -1,
		// after every real load. Example: packages with ld_inc 57, 12 and none come out as 57, 12,
		// none. A package with several load records appears once per record.
		String sql = "select a.* from bs_mn_lpn a \n"//
						+ " left join mes_mo_mtrl_ld b \n"//
						+ " on a.org_code =b.org_code  and a.mn_inc =b.mn_inc \n"//
						+ " where a.org_code =:org_code \n"//
						+ " and a.mn_code =:mo_code \n"//
						+ " and a.dev_code =:dev_code \n"//
						+ " and a.sub_code=:sub_code \n"//
						+ " and a.pos_code =:pos_code \n"//
						+ " and a.lpn_mp_stat in (1,2) \n"//
						+ " and a.mn_out_date between :mn_out_date1 and :mn_out_date2 \n"//
						+ " order by case when b.ld_inc is null then -1 else b.ld_inc end desc ";

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));

		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * 获取工单的有效主料数据
	 * 
	 * @param moCode
	 * @return
	 */
	private DataTable getCollectionMainCodeInWarning(String orgCode, String moCode) {
		// Main materials only (is_main y), with dosage above zero, mtrl_spcl 1 or 4 and nctl_ld n;
		// these rows drive the warning loop.
		String sql = "select a.mtrlloc_id ,a.org_code ,a.mo_code ,a.dev_code ,a.sub_code ,a.pos_code ,a.main_code ,\n"//
						+ " a.dosage ,a.top_dosage ,a.bot_dosage ,a.pos_type, \n"//
						+ " b.mtrl_spcl  from bs_mo_mtrlloc a \n"//
						+ " inner join bs_mtrl b on a.org_code =b.org_code and a.main_code =b.mtrl_code \n"//
						+ " where a.org_code =:org_code \n"//
						+ " and a.mo_code =:mo_code \n"//
						+ " and a.is_main =N'y' \n"//
						+ " and a.dosage >0 \n"//
						+ " and b.mtrl_spcl in (1,4) \n"//
						+ " and a.nctl_ld=N'n' \n";

		DataRow p = DataRowImpl.create();

		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);

		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * 获取工单的上料汇总信息,托盘料按设备+主料汇总,其他按设备+槽号+主料汇总
	 * 
	 * @param moCode
	 * @return
	 */
	private DataTable getCollectionMlInWraning(String orgCode, String moCode) {
		// slq sums remain_qty of online records, slqs sums ld_qty for online records and used_qty
		// for the rest, and ld_flg is 1 when any record is online. Example: online records with
		// ld_qty 500 and 400 and remain_qty 100 and 50, plus one offline with used_qty 300, give
		// slq 150, slqs 1200 and ld_flg 1. Only records without tf_code in the 180-day window
		// count.
		DataRow p = DataRowImpl.create();

		StringBuilder baseSql = new StringBuilder("select main_code,dev_code, N'-' pos_code, \n"//
						+ " max(ld_date)ld_date, \n"//
						+ " sum(case when ld_stat=1 then remain_qty else 0 end) slq, \n"//
						+ " sum(case when ld_stat=1 then ld_qty else used_qty end)slqs, \n"//
						+ " max(case when ld_stat=1 then 1 else 0 end)ld_flg \n"//
						+ " from mes_mo_mtrl_ld \n"//
						+ " where org_code=:org_code \n"//
						+ " and mo_code =:mo_code \n"//
						+ " and tf_code is null \n"//
						+ " and ld_date between :ld_date1 and :ld_date2 \n");

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("ld_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("ld_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));

		// Tray records (pos_type 2) are grouped by material and device with pos_code fixed as '-',
		// and the others by material, device and slot; both queries share p and their results are
		// merged.
		StringBuilder traySql = new StringBuilder(baseSql);

		traySql.append(" and pos_type=2 \n");
		traySql.append(" group by main_code,dev_code ");

		DataTable tmpTable1 = this.masterDaoHelper.select(traySql.toString(), p);

		baseSql = new StringBuilder("select main_code,dev_code, pos_code, \n"//
						+ " max(ld_date)ld_date, \n"//
						+ " sum(case when ld_stat=1 then remain_qty else 0 end) slq, \n"//
						+ " sum(case when ld_stat=1 then ld_qty else used_qty end)slqs, \n"//
						+ " max(case when ld_stat=1 then 1 else 0 end)ld_flg \n"//
						+ " from mes_mo_mtrl_ld \n"//
						+ " where org_code=:org_code \n"//
						+ " and mo_code =:mo_code \n"//
						+ " and tf_code is null \n"//
						+ " and ld_date between :ld_date1 and :ld_date2 \n");

		StringBuilder unTraySql = new StringBuilder(baseSql);

		unTraySql.append(" and pos_type <>2 \n");
		unTraySql.append(" group by main_code,dev_code,pos_code ");

		DataTable tmpTable2 = this.masterDaoHelper.select(unTraySql.toString(), p);

		return tmpTable1.mergeDataTable(tmpTable2);
	}

	/**
	 * 取得贴片机是否可以使用PCB料
	 * 
	 * @param moCode
	 * @return
	 */
	private int invokeBsGetPcbCanUseTag(String orgCode, String moCode) {
		// Returns pcb_tag from bsGetPcbCanUseTag; the warning loop keeps mtrl_spcl 4 rows only
		// when it is 1.
		DataRow p = DataRowImpl.create();

		p.setObject("aorg_code", orgCode);
		p.setObject("amo_code", moCode);

		DataRow resultRow = this.bsService.bsGetPcbCanUseTag(p);

		int pcbTag = resultRow.getInt("pcb_tag");

		return pcbTag;
	}

	/**
	 * 根据tf_stat获取bs_mo_tf的换线行
	 * 
	 * @param orgCode
	 * @param moCode
	 * @param tfStat
	 * @return
	 */
	private DataRow getMoTfData(String orgCode, String moCode, int tfStat) {
		// Returns the order's bs_mo_tf row with the given tf_stat, or null; the warning
		// computation asks for tf_stat 1 and reads mo_code_t.
		String sql = "select * \n"//
						+ " from bs_mo_tf \n"//
						+ " where org_code=:org_code \n"//
						+ " and mo_code =:mo_code \n"//
						+ " and tf_stat =:tf_stat ";

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("tf_stat", tfStat);

		return this.masterDaoHelper.selectOne(sql, p);
	}

	/**
	 * 获取工单料位中的物料及其规格、是否不合并
	 * 
	 * @param orgCode
	 * @param moCode
	 * @return
	 */
	private DataTable getMergeMtrlInMtrlloc(String orgCode, String moCode) {
		// sku_code becomes '-' when the material does not use sku or has none, so
		// material-plus-sku keys of two orders compare equal for such materials. PCB (mtrl_spcl 4)
		// is excluded, and only locations created in the 180-day window count.
		String sql = "select a.mo_code  ,a.mtrl_code ,b.mtrl_lev ,b.mtrl_spcl,b.is_use_sku  ,c.not_merge "
						+ ",case when b.is_use_sku =N'y' then case when a.sku_code is null then N'-' else a.sku_code end "//
						+ " else N'-'end sku_code \n"//
						+ " from bs_mo_mtrlloc a \n"//
						+ " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"//
						+ " inner join bs_mn_mtrl c on a.org_code =c.org_code and a.mo_code=c.mn_code and a.mtrl_code =c.mtrl_code \n"//
						+ " where a.org_code =:org_code and a.mo_code =:mo_code \n" //
						+ " and b.mtrl_spcl <>4 \n"// 排除PCB
						+ " and a.created_date between :date1 and :date2 ";

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));

		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * 获取本工单与换线目标工单的共用料
	 * 
	 * @param bsMoRow
	 * @param bsMotRow
	 * @return
	 */
	private List<DataRow> getShareMtrl(DataRow bsMoRow, DataRow bsMotRow) {
		// A material is shared when both orders have it with the same material and sku key. When
		// both orders carry the same non-empty mo_grp, the list is further limited by mtrl_lev
		// according to the source order's mo_omtrl_type. It is finally limited to the materials
		// returned by getShareMtrlTable.
		String orgCode = bsMoRow.getString("org_code");
		String moCode = bsMoRow.getString("mo_code");
		String moGrp = bsMoRow.getString("mo_grp");

		int moOmtrlType = bsMoRow.getInt("mo_omtrl_type");
		// 换线的目标工单
		String moCodeT = bsMotRow.getString("mo_code");
		String moGrpT = bsMotRow.getString("mo_grp");
		// 本工单
		DataTable moCodeMtrllocTable = getMergeMtrlInMtrlloc(orgCode, moCode);

		List<DataRowImpl> moCodeMtrllocRows = moCodeMtrllocTable.getRows();
		// 换线目标工单
		DataTable moCodetMtrllocTable = getMergeMtrlInMtrlloc(orgCode, moCodeT);

		List<DataRowImpl> moCodetMtrllocRows = moCodetMtrllocTable.getRows();
		// 目标工单的料号+规格
		List<String> moCodetMtrlAndSkuList = moCodetMtrllocRows.stream()
						.map(x -> {
							return x.getString("mtrl_code") + x.getString("sku_code");
						}).collect(Collectors.toList());

		List<DataRow> tmpList = moCodeMtrllocRows.stream()
						.filter(x-> moCodetMtrlAndSkuList.contains(x.getString("mtrl_code") + x.getString("sku_code")))
						.collect(Collectors.toList());

		List<DataRow> finalRowList = tmpList;

		boolean isMoGrp = StringUtils.isNotEmpty(moGrp) && StringUtils.isNotEmpty(moGrpT)
						&& StringUtils.equals(moGrp, moGrpT);

		if (isMoGrp) {
			// For mo_omtrl_type 0, the allowed levels come from the phase parameters wmsp0007,
			// wmsp0008 and wmsp0009: each one containing 1 adds level 1, 2 or 3 respectively. Type
			// 1 allows none, 2 allows level 1, 3 allows levels 2 and 3, and 4 allows all three.
			// Any other value also allows none. Example: type 3 keeps levels 2 and 3 and drops
			// level 1.
			Set<Integer> moAllowOmtrlTypeSet = new HashSet<>();

			if (moOmtrlType == 0) {
				String phaseCode = bsMoRow.getString("phase_code");

				boolean wmsp0007ContainMo = this.bsPhasePrmService.contain(orgCode, phaseCode, "wmsp0007", 1);

				boolean wmsp0008ContainMo = this.bsPhasePrmService.contain(orgCode, phaseCode, "wmsp0008", 1);

				boolean wmsp0009ContainMo = this.bsPhasePrmService.contain(orgCode, phaseCode, "wmsp0009", 1);

				if (wmsp0007ContainMo) {
					moAllowOmtrlTypeSet.add(1);
				}

				if (wmsp0008ContainMo) {
					moAllowOmtrlTypeSet.add(2);
				}

				if (wmsp0009ContainMo) {
					moAllowOmtrlTypeSet.add(3);
				}
			} else if (moOmtrlType == 1) {
				moAllowOmtrlTypeSet.clear();
			} else if (moOmtrlType == 2) {
				moAllowOmtrlTypeSet.add(1);
			} else if (moOmtrlType == 3) {
				moAllowOmtrlTypeSet.add(2);
				moAllowOmtrlTypeSet.add(3);
			} else if (moOmtrlType == 4) {
				moAllowOmtrlTypeSet.add(1);
				moAllowOmtrlTypeSet.add(2);
				moAllowOmtrlTypeSet.add(3);
			}
			// 按物料等级过滤
			finalRowList = finalRowList.stream()
							.filter(x -> moAllowOmtrlTypeSet.contains(x.getInt("mtrl_lev")))
							.collect(Collectors.toList());
		}

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("fm_mo_code", moCode);
		p.setObject("to_mo_code", moCodeT);

		DataTable shareMtrlTable = this.getShareMtrlTable(p);

		List<String> shareMtrlCodeList = shareMtrlTable.stream()
						.map(x -> x.getString("mtrl_code"))
						.collect(Collectors.toList());

		finalRowList = finalRowList.stream()
						.filter(x -> shareMtrlCodeList.contains(x.getString("mtrl_code")))
						.collect(Collectors.toList());

		return finalRowList;
	}

	/**
	 * 获取换线共用料
	 *
	 * @param params
	 * @return
	 */
	private DataTable getShareMtrlTable(DataRow params) {
		// Both orders must exist in bs_mo and bs_mo_smt. The source order's phase parameter
		// bsp0001 picks the query: 0 uses getDsMnWithBsp001Yes, anything else getDsMnWithBsp001No.
		// Main materials with cn at most 1 and not_merge n are kept, minus those whose main_code
		// appears in getPreWorkTable's material list. The result is the target order's location
		// materials for the remaining main codes, or an empty table.
		checkHelper.checkParams(params, //
						new String[] { "org_code", "fm_mo_code", "to_mo_code" },
						5L);

		DataTable resultTable = new DataTable();

		String orgCode = params.getString("org_code");
		String fmMoCode = params.getString("fm_mo_code");
		String toMoCode = params.getString("to_mo_code");

		DataRow p = DataRowImpl.create();

		// 校验源工单
		p.setString("org_code", orgCode);
		p.setString("mo_code", fmMoCode);

		DataRow fmMoBsMoRow = this.checkHelper.checkData("bs_mo", p, 5L);

		// p keeps org_code while mo_code is swapped to the target, so the same row checks both
		// orders.
		this.checkHelper.checkData("bs_mo_smt", p, 5L);
		// 校验目标工单
		p.setString("mo_code", toMoCode);

		this.checkHelper.checkData("bs_mo", p, 5L);

		this.checkHelper.checkData("bs_mo_smt", p, 5L);

		String fmMoPhaseCode = fmMoBsMoRow.getString("phase_code");

		int bsp0001 = this.bsPhasePrmService.getInt(orgCode, fmMoPhaseCode, "bsp0001", true);

		DataTable dsMnTable = null;

		if (bsp0001 == 0) {
			dsMnTable = getDsMnWithBsp001Yes(orgCode, fmMoCode, toMoCode);
		} else {
			dsMnTable = getDsMnWithBsp001No(orgCode, fmMoCode, toMoCode);
		}

		List<DataRow> dsMnShareRowList = new ArrayList<>();

		List<DataRowImpl> dsMnMainRowList = dsMnTable.stream()
						.filter(x -> x.getInt("cn") <= 1 && "n".equals(x.getString("not_merge")))
						.collect(Collectors.toList());

		if (!dsMnMainRowList.isEmpty()) {
			DataTable dsWkTable = getPreWorkTable(orgCode, fmMoCode, toMoCode);

			List<String> dsWkMtrlCodeList = dsWkTable.stream().map(x -> x.getString("mtrl_code"))
							.collect(Collectors.toList());

			dsMnShareRowList = dsMnMainRowList.stream()
							.filter(x -> !dsWkMtrlCodeList.contains(x.getString("main_code")))
							.collect(Collectors.toList());
		}

		if (!dsMnShareRowList.isEmpty()) {
			List<String> dsMnShareMoCodeList = dsMnShareRowList.stream()
							.map(x -> x.getString("main_code"))
							.collect(Collectors.toList());

			String sql = "select mtrl_code from bs_mo_mtrlloc \n"//
							+ " where org_code=:org_code and mo_code=:to_mo_code \n"//
							+ " and main_code in (:main_code_list) ";

			p.clear();
			p.setObject("org_code", orgCode);
			p.setObject("to_mo_code", toMoCode);
			p.setObject("main_code_list", dsMnShareMoCodeList);

			resultTable = this.masterDaoHelper.select(sql, p);
		}

		return resultTable;
	}

	/**
	 * bsp0001为0时,按tn_qty统计源工单与目标工单的主料
	 * 
	 * @param orgCode
	 * @param fmMoCode
	 * @param toMoCode
	 * @return
	 */
	private DataTable getDsMnWithBsp001Yes(String orgCode, String fmMoCode, String toMoCode) {
		// cn counts the bs_mn_mtrl rows with tn_qty > 0 per order and main material, so a main
		// material with two such rows gets cn 2 and is dropped by getShareMtrlTable.
		String sql = "with tmp_main as ( \n"//
						+ " select mn_code,main_code from bs_mn_mtrl  \n"//
						+ " where org_code=:org_code and mn_code in (:fm_mo_code,:to_mo_code) \n"//
						+ " and tn_qty>0 group by mn_code,main_code ) \n"//
						+ " select a.mn_code mo_code , a.main_code ,count(1) cn ,max(not_merge) not_merge \n"//
						+ " from bs_mn_mtrl a \n"//
						+ " inner join tmp_main b on a.mn_code =b.mn_code and a.main_code =b.main_code \n"//
						+ " where org_code=:org_code and a.mn_code in(:fm_mo_code,:to_mo_code) \n"//
						+ " and tn_qty >0 group by a.mn_code ,a.main_code ";

		DataRow p = DataRowImpl.create();

		p.setString("org_code", orgCode);
		p.setString("fm_mo_code", fmMoCode);
		p.setString("to_mo_code", toMoCode);

		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * bsp0001不为0时,按tn_qty_s统计源工单与目标工单的主料
	 * 
	 * @param orgCode
	 * @param fmMoCode
	 * @param toMoCode
	 * @return
	 */
	private DataTable getDsMnWithBsp001No(String orgCode, String fmMoCode, String toMoCode) {
		// The CTE selects main materials by tn_qty_s > 0 while the outer query still requires
		// tn_qty > 0; cn is always 1, so every row passes the cn test in getShareMtrlTable.
		String sql = "with tmp_main as ( \n"//
						+ " select mn_code,main_code from bs_mn_mtrl  \n"//
						+ " where org_code=:org_code and mn_code in (:fm_mo_code,:to_mo_code) \n"//
						+ " and tn_qty_s>0 group by mn_code,main_code ) \n"//
						+ " select a.mn_code mo_code , a.main_code ,1 cn ,max(not_merge) not_merge \n"//
						+ " from bs_mn_mtrl a \n"//
						+ " inner join tmp_main b on a.mn_code =b.mn_code and a.main_code =b.main_code \n"//
						+ " where org_code=:org_code and a.mn_code in(:fm_mo_code,:to_mo_code) \n"//
						+ " and tn_qty >0 group by a.mn_code ,a.main_code ";

		DataRow p = DataRowImpl.create();

		p.setString("org_code", orgCode);
		p.setString("fm_mo_code", fmMoCode);
		p.setString("to_mo_code", toMoCode);

		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * 源工单与目标工单中使用规格且规格类型特性为2的物料
	 * 
	 * @param orgCode
	 * @param fmMoCode
	 * @param toMoCode
	 * @return
	 */
	private DataTable getPreWorkTable(String orgCode, String fmMoCode, String toMoCode) {
		// Returns materials of either order that use sku, have a positive sku_mn_qty and belong to
		// a sku type with sku_type_spcl 2; their codes are removed from the shared main materials.
		String sql = "select a.mtrl_code,max(1) cn \n"//
						+ " from bs_mn_opts a \n"//
						+ " inner join bs_mtrl_sku_dt b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code and a.sku_code =b.sku_code \n"//
						+ " inner join bs_sku_type_hd c on a.org_code =c.org_code and b.sku_type_code =c.sku_type_code \n"//
						+ " where a.org_code =:org_code \n"//
						+ " and a.mn_code in (:fm_mo_code,:to_mo_code) \n"//
						+ " and exists( select 1 from bs_mtrl x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code and x.is_use_sku='y') \n"
						+ " and a.sku_mn_qty>0 and c.sku_type_spcl=2 \n"
						+ " group by a.mtrl_code ";

		DataRow p = DataRowImpl.create();

		p.setString("org_code", orgCode);
		p.setString("fm_mo_code", fmMoCode);
		p.setString("to_mo_code", toMoCode);

		return this.masterDaoHelper.select(sql, p);

	}

	/**
	 * 取得该工单的标准CY
	 * 
	 * @param orgCode
	 * @param moCode
	 * @return
	 */
	private BigDecimal getMoStdCy(String orgCode, String moCode) {
		// std_cy comes from the bs_mo_prog row with the highest seq; it is zero when the order has
		// none, which the warning computation turns into one.
		BigDecimal stdCy = BigDecimal.ZERO;

		String sql = "select * from bs_mo_prog \n"//
						+ " where org_code =:org_code \n"//
						+ " and mo_code=:mo_code \n"//
						+ " order by seq desc ";

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);

		DataRow tmpRow = this.masterDaoHelper.selectOne(sql, p);

		if (null != tmpRow) {
			stdCy = tmpRow.getNumeric("std_cy");
		}

		return stdCy;
	}

	/**
	 * 获取工单档案
	 * 
	 * @param orgCode
	 * @param moCode
	 * @return
	 */
	private DataRow getBsMoInfo(String orgCode, String moCode) {
		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);

		return this.checkHelper.checkData("bs_mo", p, 5L);
	}

	/**
	 * 生产阶段参数mesp0118是否包含物料填充(2)
	 * 
	 * @param orgCode
	 * @param phaseCode
	 * @return
	 */
	private boolean isMesp0118ContainsMtrlFillUp(String orgCode, String phaseCode) {
		// mesp0118 is read as a string and tested with BsUtils.includeElement for element 2.
		String mesp0118Val = getMesp0118(orgCode, phaseCode);

		boolean containsFirstFeeding = BsUtils.includeElement(mesp0118Val, 2);

		return containsFirstFeeding;
	}

	/**
	 * 获取生产阶段参数mesp0118
	 * 
	 * @param orgCode
	 * @param phaseCode
	 * @return
	 */
	private String getMesp0118(String orgCode, String phaseCode) {
		String mesp0118Val = this.bsPhasePrmService.getString(orgCode, phaseCode, "mesp0118", false);

		return mesp0118Val;
	}

	/**
	 * 是否已确认权限
	 * 
	 * @param params
	 * @return
	 */
	private boolean hasConfirmAuthority(DataRow params) {
		// Only the exact value y counts; a missing or empty key means no confirmation.
		String hasConfirm = params.existsAndNotEmpty("has_confirm_authority")
						? params.getString("has_confirm_authority")
						: "n";
		return StringUtils.equals(hasConfirm, "y");
	}

	/**
	 * 向设备深度对接发送上料登记
	 * 
	 * @param params
	 * @return
	 */
	public DataRow sendMtrlRegForDevDepthDock(DataRow params) {
		// Sends dev_opt_type 1 with ims_exec_type 4, the selected station's line and device, and a
		// one-entry lpn_list whose lpn_qty is the new package's remain_qty. The call is
		// synchronous (async n). A non-zero ret_code throws ret_msg, while a result without
		// ret_code is returned as is.
		DataRow newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);
		DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);
		// 组装接口业务数据
		DataRow businessParams = DataRowImpl.create();
		businessParams.setInt("dev_opt_type", 1);
		businessParams.setInt("ims_exec_type", 4);
		// 组织\线体\设备信息
		BsUtils.setColumnCodeAndValueFromRow(businessParams, params, new String[] { "org_code" });
		BsUtils.setColumnCodeAndValueFromRow(businessParams, selectedSlPosCodeRow, new String[] { "pl_code", "dev_code" });
		// 来料包信息
		List<DataRow> lpnList = new ArrayList<>();
		DataRow lpnRow = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(lpnRow, newLpnBsMnLpnRow,
						new String[] { "lpn_id", "lpn", "lpn_init_qty", "mtrl_code", "main_code" });
		lpnRow.setObject("lpn_qty", newLpnBsMnLpnRow.getObject("remain_qty"));
		BsUtils.setColumnCodeAndValueFromRow(lpnRow, newLpnBsMnLpnRow,
						new String[] { "pl_code", "dev_code", "sub_code", "pos_code", "pos_type", "feeder_code" });
		lpnList.add(lpnRow);
		businessParams.setObject("lpn_list", lpnList);

		DataRow sendParams = DataRowImpl.create();
		sendParams.setString("org_code", params.getString("org_code"));
		BsUtils.setColumnCodeAndValueFromRow(sendParams, selectedSlPosCodeRow, new String[] { "pl_code", "dev_code" });
		sendParams.setObject("async", "n");// 同步
		sendParams.setObject("business_params", businessParams);

		DataRow result = this.smtDevDepthDockService.devDepthDockSendEntrance(sendParams);

		if (result.existsAndNotEmpty("ret_code") && result.getInt("ret_code") != 0) {
			throw new BusinessException(result.getString("ret_msg"));
		}

		return result;
	}

	/**
	 * 向设备深度对接发送物料填充
	 * 
	 * @param params
	 * @return
	 */
	public DataRow sendMtrlFillUpForDevDepthDock(DataRow params) {
		// Same envelope as the registration call, but with dev_opt_type 6, the station's sub code
		// and slot, the new LPN fields and the whole incoming row; the error handling is
		// identical.
		DataRow newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);
		DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);
		// 组装接口业务数据
		DataRow businessParams = DataRowImpl.create();
		businessParams.setInt("dev_opt_type", 6);
		businessParams.setInt("ims_exec_type", 4);
		// 组织\线体\设备\站位信息
		BsUtils.setColumnCodeAndValueFromRow(businessParams, params, new String[] { "org_code" });
		BsUtils.setColumnCodeAndValueFromRow(businessParams, selectedSlPosCodeRow, new String[] { "pl_code", "dev_code", "sub_code", "pos_code" });
		// 来料包信息
		businessParams.setString("new_lpn", newLpnBsMnLpnRow.getString("lpn"));
		businessParams.setString("new_lpn_id", newLpnBsMnLpnRow.getString("lpn_id"));
		businessParams.setString("mtrl_code", newLpnBsMnLpnRow.getString("mtrl_code"));

		businessParams.setObject("new_lpn_bs_mn_lpn_row", newLpnBsMnLpnRow);

		DataRow sendParams = DataRowImpl.create();
		sendParams.setString("org_code", params.getString("org_code"));
		BsUtils.setColumnCodeAndValueFromRow(sendParams, selectedSlPosCodeRow, new String[] { "pl_code", "dev_code" });
		sendParams.setObject("async", "n");// 同步
		sendParams.setObject("business_params", businessParams);

		DataRow result = this.smtDevDepthDockService.devDepthDockSendEntrance(sendParams);

		if (result.existsAndNotEmpty("ret_code") && result.getInt("ret_code") != 0) {
			throw new BusinessException(result.getString("ret_msg"));
		}

		return result;
	}

	/**
	 * 向设备深度对接发送物料填充撤销
	 *
	 * @param params
	 * @return
	 */
	public DataRow sendMtrlFillUpUndoForDevDepthDock(DataRow params) {
		// dev_opt_type 13 with the new LPN and its incoming row; the result is returned without
		// any ret_code check, so callers must inspect it themselves.
		DataRow newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);
		DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);
		// 组装接口业务数据
		DataRow businessParams = DataRowImpl.create();
		businessParams.setInt("dev_opt_type", 13);
		businessParams.setInt("ims_exec_type", 4);
		// 组织\线体\设备信息
		BsUtils.setColumnCodeAndValueFromRow(businessParams, params, new String[] { "org_code" });
		BsUtils.setColumnCodeAndValueFromRow(businessParams, selectedSlPosCodeRow, new String[] { "pl_code", "dev_code" });
		// 来料包信息
		BsUtils.setColumnCodeAndValueFromRow(businessParams, newLpnBsMnLpnRow, new String[] { "lpn", "lpn_id" });
		businessParams.setObject("bs_mn_lpn_row", newLpnBsMnLpnRow);

		DataRow sendParams = DataRowImpl.create();
		sendParams.setString("org_code", params.getString("org_code"));
		BsUtils.setColumnCodeAndValueFromRow(sendParams, selectedSlPosCodeRow, new String[] { "pl_code", "dev_code" });
		sendParams.setObject("async", "n");// 同步
		sendParams.setObject("business_params", businessParams);

		DataRow result = this.smtDevDepthDockService.devDepthDockSendEntrance(sendParams);
		return result;
	}
}
