package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.prodmanage.MasPreTranService;
import com.renvevex.ims.common.service.wms.mompmanage.BaseWmsMoMpByLpnService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Work-order material picking by LPN for the MAS side. It routes recommendations to
 * MasMoRecommendService and checks the order against vi_bs_mo_smt. It also combines demand across
 * orders of the same order group when it computes the totals that may still be picked.
 */
public class BaseMasMoMpForMasByLpnService extends BaseWmsMoMpByLpnService {

	private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasByLpnService.class);

	@Autowired
	protected MasMoCountService masMoCountService;

	@Autowired
	protected MasMoRecommendService masMoRecommendService;

	@Autowired
	protected MasPreTranService masPreTranService;

	@Autowired
	protected MasServiceIntercept masServiceIntercept;

	/**
	 * Base-class recommendation calls go to the MAS recommend service.
	 */
	@Override
	protected MasMoRecommendService getBaseWmsRecommendService() {
		return masMoRecommendService;
	}

	/**
	 * Builds blind_list, the demand rows the scanned LPN can be bound to. It throws the most
	 * specific message when none qualify. getMtrlDtForBlind and getFinalBlindList must be
	 * overridden or this step throws.
	 */
	@Override
	public void checkStepScanAndBlind(DataRow params) {
		if (params.existsAndNotEmpty("mo_code")) {
			checkHelper.checkData("bs_mo", params, 14337L);
		}
		List<DataRow> blindList = new ArrayList<>();
		params.setObject("blind_list", blindList);
		DataRow selMpMtrlTableRow = getSelectTableRow(params);
		params.setString("main_code", selMpMtrlTableRow.getString("main_code"));
		if (isMgTypeForLpn()) {
			// For LPN-managed materials, only a type 2 scan takes lpn_id from the stock table. The
			// table must then hold at least one row.
			if (params.existsAndNotNull("scan_lpn_type") && 2 == (params.getInt("scan_lpn_type"))) {
				DataRow selectRow = (params.getObject("bs_lpn_stock_table", DataTable.class)).get(0);
				params.setString("lpn_id", selectRow.getString("lpn_id"));
			}
		} else {
			DataRow selectRow = (params.getObject("bs_lpn_stock_table", DataTable.class)).get(0);
			params.setString("lpn_id", selectRow.getString("lpn_id"));
			params.setString("mtrl_code", selectRow.getString("mtrl_code"));
		}
		DataRow blindParams = checkStepScanAndBlindBase(params);
		// A null result means no blind step is needed. blind_list stays the empty list already
		// placed in params.
		if (blindParams == null) {
			return;
		}
		DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
		params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
		// Overwritten from the base result before the bs_mtrl lookup, so the material checked is
		// the LPN's material.
		params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
		DataTable dataTable = getMtrlDtForBlind(params, blindParams);

		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);

		if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {

			int mesp0121 = wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, null, null);

			// Caches, per source and target SKU pair, whether bsGetDiffSkuValue found no
			// differences ("y"). Each pair is then queried once per call.
			DataRow existsRow = CaseSensitiveDataRowImpl.create();
			for (DataRowImpl row : dataTable.getRows()) {
				DataRow inParams = DataRowImpl.create();
				inParams.setString("aorg_code", params.getString("org_code"));
				inParams.setString("amtrl_code", params.getString("mtrl_code"));
				inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
				inParams.setString("ato_sku_code", row.getString("sku_code"));
				String key = getKey(inParams, "ato_sku_code", "afm_sku_code");
				if (existsRow.exists(key)) {
					if ("y".equals(existsRow.getString(key))) {
						blindList.add(row);
					} else {
						// Under strategy value 2, a demand row without a SKU is still accepted
						// when the SKUs differ. The same rule applies on a cache hit and on the
						// first lookup.
						if (2 == mesp0121 && row.notExistsOrIsEmpty("sku_code")) {
							blindList.add(row);
						}
					}
				} else {
					DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
					if (skuDataTable.isEmpty()) {
						blindList.add(row);
						existsRow.setString(key, "y");
					} else {
						existsRow.setString(key, "n");
						if (2 == mesp0121 && row.notExistsOrIsEmpty("sku_code")) {
							blindList.add(row);
						}
					}
				}
			}
		} else {
			blindList.addAll(dataTable.getRows());
		}

		// Default message, replaced in order by the SKU message and then the LPN-managed message.
		// The later assignment wins, and for LPN-managed SKU materials the SKU variants win again.
		String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1259", lpnStockRow.getString("mtrl_code"));
		if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
			if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
				if (params.existsAndNotEmpty("scan_lpn_type")) {
					// Scan data is copied onto the stock row before it is passed to the
					// LPN/material/lot description helpers.
					lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
					lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
				}
				blindErrorMsg = messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow));
			} else {
				blindErrorMsg = messageHelper.getAsFormat("wms.msg.1338", lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sku_code"));
			}
		}

		if (isMgTypeForLpn()) {
			blindErrorMsg = messageHelper.getAsFormat("wms.msg.1221", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"));
			if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
				if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
					if (params.existsAndNotEmpty("scan_lpn_type")) {
						lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
						lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
					}
					blindErrorMsg = messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow));
				} else {
					blindErrorMsg = messageHelper.getAsFormat("wms.msg.0772", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sku_code"));
				}
			}
		}
		// A non-empty list stores the message in blind_error_msg for later steps instead of
		// throwing.
		if (blindList.isEmpty()) {
			throw new BusinessException(blindErrorMsg);
		} else {
			params.setString("blind_error_msg", blindErrorMsg);
		}

		getFinalBlindList(params, blindParams, blindList);

		checkMnMtrlExists(params, lpnStockRow);

	}

	/**
	 * The chosen row must match the selection on order, device, work place, main material and
	 * material.
	 */
	@Override
	public void checkBlindEqualsSelectRowAfter(DataRow params) {
		List<String[]> list = new ArrayList<>();
		list.add(new String[] { "mo_code", "dev_code", "wp_code", "main_code", "mtrl_code" });
		anyMatchSelectRow(list, params);
	}

	/**
	 * Hook with no default; subclasses must override it before checkStepScanAndBlind can finish.
	 */
	protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
		throw new BusinessException(getOverrideFuncExceptionMsg("getFinalBlindList"));
	}

	/**
	 * Hook with no default; checkStepScanAndBlind calls it to get the demand rows for the blind
	 * step.
	 */
	protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
		throw new BusinessException(getOverrideFuncExceptionMsg("getMtrlDtForBlind"));
	}

	/**
	 * Validates the selected order and fills defaults. show_mtrl_mp_stat becomes "0,1,3", ob_rute
	 * becomes mtrl_code and is_rework_mp becomes "n" when absent.
	 */
	@Override
	public void checkStepSelectMoCode(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code" }, 3L);
		if (params.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
			params.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[] { 0, 1, 3 }, ","));
		}
		if (params.notExistsOrIsEmpty("ob_rute")) {
			params.setString("ob_rute", "mtrl_code");
		}
		if (params.notExistsOrIsEmpty("is_rework_mp")) {
			params.setString("is_rework_mp", "n");
		}
		// cal_res_type is taken from the phase here, before checkStepSelectMoCodeForMo, which
		// fills it from the order only when still empty.
		if (params.existsAndNotEmpty("phase_code")) {
			DataRow bsPhaseRow = checkHelper.checkData("bs_phase", params, 16393L);
			params.setInt("cal_res_type", bsPhaseRow.getInt("cal_res_type"));
		}
		// A pl_code of "-" counts as no production line.
		if (params.existsAndNotEmpty("pl_code") && !"-".equals(params.getString("pl_code"))) {
			checkStepSelectMoCodeForPl(params);
		}
		DataRow bsMoRow = checkStepSelectMoCodeForMo(params);
		if (params.existsAndNotEmpty("wp_code")) {
			long checkTypeLong = 16777225L;
			if (isCalResTypeWu(params)) {
				checkTypeLong = checkTypeLong | 0x2000000L;
			}
			if (showAllMoDateTableInfo(params)) {
				// Replaces the flag value rather than adding to it, so the cal_res_type 2 bit
				// added above is not kept. A different bit is used in this mode.
				checkTypeLong = 134217737L;
				if (isCalResTypeWu(params)) {
					checkTypeLong = checkTypeLong | 0x10000000L;
				}
			}
			checkHelper.checkData("bs_wp", params, checkTypeLong);
		}
		if (params.existsAndNotEmpty("store_code")) {
			// mn_code is set before the store check. It is overwritten again from the order row
			// below.
			params.setString("mn_code", params.getString("mo_code"));
			checkHelper.checkData("bs_store", params, 2425353L);
		}
		if (params.existsAndNotEmpty("storesub_code")) {
			checkHelper.checkData("bs_storesub", params, 9L);
		}

		// 组合非必传参数
		params.setString("phase_code", bsMoRow.getString("phase_code"));
		// Values from the order row replace any caller-supplied ones, phase_code included.
		params.setString("mn_code", bsMoRow.getString("mo_code"));
		params.setString("ref_code", bsMoRow.getString("mo_code"));
		// 工单组
		params.setString("mo_grp", bsMoRow.getString("mo_grp"));
		// 是否复合工单
		params.setString("is_complex_mo", bsMoRow.getString("is_complex_mo"));
		// 客户
		params.setString("cust_code", getStringOrDefaultBlank(bsMoRow, "cust_code"));
		// 成品型号
		params.setString("prod_code", getStringOrDefaultBlank(bsMoRow, "prod_code"));
		// 供应商
		params.setString("sup_code", getStringOrDefaultBlank(bsMoRow, "sup_code"));
		// 领料模式
		params.setInt("mo_omtrl_type", bsMoRow.getInt("mo_omtrl_type"));
		// 工单类型
		params.setInt("mo_type", bsMoRow.getInt("mo_type"));
		// 发料规则
		params.setInt("fl_rule", bsMoRow.getInt("fl_rule"));
		params.setInt("rcv_type", bsMoRow.getInt("rcv_type"));
		checkStepSelectMoCodeAfter(params);
	}

	protected boolean isCalResTypeWu(DataRow params) {
		return 2 == params.getInt("cal_res_type");
	}

	@Override
	protected void checkStepSelectMoCodeForPl(DataRow params) {
		if (params.notExistsOrIsEmpty("pl_code")) {
			return;
		}
		DataRow checkParams = DataRowImpl.create();
		checkParams.addAll(params);
		checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));
		long checkType = 4137L;
		if (params.existsAndNotEmpty("phase_code")) {
			checkType = checkType | 0x4000L;
		}
		checkHelper.checkData("bs_pl", checkParams, checkType);
	}

	@Override
	protected DataRow checkStepSelectMoCodeForMo(DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.addAll(params);
		// 工单状态为4的不可以领料
		checkParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
		checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));
		long checkTypeLong = 18017L;
		if (params.existsAndNotEmpty("phase_code")) {
			checkTypeLong = checkTypeLong | 0x800000L;
		}
		// Production-line bits are added only when not_check_mo_pl is "n" (its default) and a real
		// pl_code is given.
		if ("n".equals(DataRowUtils.getStringOrDef(params, "not_check_mo_pl", "n"))) {
			if (params.existsAndNotEmpty("pl_code") && !"-".equals(params.getString("pl_code"))) {
				checkTypeLong = checkTypeLong | 0x2000L | 0x1000L | 0x10000L;
			}
		}

		// Exactly one of the two bits is set, depending on whether the material is LPN-managed.
		if (isMgTypeForLpn()) {
			checkTypeLong = checkTypeLong | 0x20000L;
		} else {
			checkTypeLong = checkTypeLong | 0x40000L;
		}

		DataRow bsMoRow = checkHelper.checkData("vi_bs_mo_smt", checkParams, checkTypeLong);
		// Filled from the order only when the caller or the phase check has not set it.
		if (params.notExistsOrIsEmpty("cal_res_type")) {
			params.setObject("cal_res_type", bsMoRow.getObject("cal_res_type"));
		}
		return bsMoRow;
	}

	/**
	 * Recommendation type 1. mo_grp is set even when blank, and a non-blank selected-row mo_code
	 * overrides the one from params.
	 */
	@Override
	public DataRow getRecommendOne(DataRow params) {
		DataRow recParams = DataRowImpl.create();
		recParams.setInt("recommend_type", 1);

		BsUtils.copyNotBlankValue(params, recParams, "org_code", "mo_code", "mo_grp");

		recParams.setString("mo_grp", params.getString("mo_grp"));
		DataRow selectRow = getSelectTableRow(params);
		if (selectRow.existsAndNotEmpty("mo_code")) {
			recParams.setString("mo_code", selectRow.getString("mo_code"));
		}
		recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
		recParams.setString("main_code", selectRow.getString("main_code"));

		recParams.setString("dev_code", selectRow.getString("dev_code"));
		recParams.setString("wp_code", selectRow.getString("wp_code"));
		setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);
		DataRow recDataRow = getBaseWmsRecommendService().recommend(recParams);
		return recDataRow.getObject("_result_", DataRow.class);
	}

	@Override
	public DataRow getRecommendDt(DataRow params) {
		DataRow recParams = DataRowImpl.create();
		// set：type = 2
		recParams.setInt("recommend_type", 2);
		// org_code, mo_code, store_code, storesub_code
		BsUtils.copyNotBlankValue(params, recParams, "org_code", "mo_code", "store_code", "storesub_code");
		DataRow selectRow = getSelectTableRow(params);
		// mo_code, wp_code, dev_code
		BsUtils.copyNotBlankValue(selectRow, recParams, "mo_code", "wp_code", "dev_code");
		// mtrl_code
		recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
		// main_code
		if (selectRow.notExistsOrIsEmpty("main_code")) {
			// Without a main_code the material itself is used as its main code.
			recParams.setString("main_code", selectRow.getString("mtrl_code"));
		} else {
			recParams.setString("main_code", selectRow.getString("main_code"));
		}
		setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);
		// 调用推荐算法获取推荐列表
		DataRow recDataRow = getBaseWmsRecommendService().recommend(recParams);
		DataRow result = DataRowImpl.create();
		result.setObject("recommend_dt_table", recDataRow.getObject("_result_"));
		return result;
	}

	/**
	 * analysisLpnQrcode runs before scan_lpn_type is read.
	 */
	@Override
	public void checkStepScanLpn(DataRow params) {
		// 选择物料联动
		checkStepSelectMtrlTable(params);
		// 解析扫描内容
		analysisLpnQrcode(params);
		// Type 2 LPNs take the mixed-LPN path and return without the common scan checks. They are
		// checked one by one later in saveByExtLpn.
		if (2 == params.getInt("scan_lpn_type")) {
			// 混合lpn处理
			checkStepScanLpnForPackLpn(params);
			return;
		}
		// 公共部分校验
		checkStepScanLpnCommon(params);
	}

	/**
	 * 混合lpn扫描校验
	 *
	 * @param params
	 */
	private void checkStepScanLpnForPackLpn(DataRow params) {
		// An all-sequence mixed LPN needs the client to confirm pack_lpn_out_flag first. The
		// ClientConfirmException carries that key, so the resubmission sets it. Only then are the
		// stock table and is_save stored.
		DataTable lpnStockTable = checkStepScanLpnForPackLpnCommon(params);
		// 是否可以处理全序列号
		if (isAllSeqLpn(params)) {
			if (params.notExistsOrIsEmpty("pack_lpn_out_flag") || "n".equals(params.getString("pack_lpn_out_flag"))) {
				throw new ClientConfirmException("pack_lpn_out_flag",
						messageHelper.getAsFormat("wms.msg.0954", params.getString("scan_lpn")));
			}
			params.setObject("bs_lpn_stock_table", lpnStockTable);
			params.setString("is_save", "y");
		}
	}

	/**
	 * 混合lpn扫描公共信息校验
	 *
	 * @param params
	 * @return
	 */
	private DataTable checkStepScanLpnForPackLpnCommon(DataRow params) {
		String lpn = params.getString("scan_lpn");
		// 通用组装交集可以领取的序列号部分
		DataTable dataTable = getAllSeqLpnForPackLpn(params);
		// All-sequence rows are returned for saving. Otherwise the method only requires that some
		// row's material is an LPN-managed (mg_type 1) demand of the order, and returns an empty
		// table.
		if (dataTable.isNotEmpty() && isAllSeqLpn(params)) {
			return dataTable;
		}
		DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
		if (showAllMoDateTableInfo(params)) {
			params.setString("select_mo_grp", params.getString("mo_grp"));
		}
		// select_mo_grp is present only for this call and is removed right after, so later queries
		// are not widened to the group.
		DataTable mnMtrlTable = wmsMnMpCountService.getMnMtrlDtTableDataForMpInit(params);
		params.remove("select_mo_grp");
		mnMtrlTable.forEach(row -> {
			if (1 == row.getInt("mg_type")) {
				mnMtrlMap.setString(row.getString("mtrl_code"), "y");
			}
		});
		DataRow hasMtrlRow = dataTable.stream().filter(row -> mnMtrlMap.exists(row.getString("mtrl_code"))).findAny()
				.orElse(null);
		// Also thrown when the scan yields no rows at all.
		if (hasMtrlRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0955", lpn,
					messageHelper.getColumn("mo_code"), params.getString("mo_code")));
		}
		return new DataTable();
	}

	/**
	 * Common scan checks, followed by the custom API hook.
	 */
	@Override
	public void checkStepScanLpnCommon(DataRow params) {
		checkStepScanLpnForSeqLpn(params);
		checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoMpCheckForApi(params));
		// When an LPN is chosen from the list but no select_out_qty key exists yet,
		// checkStepScanLpnAfter is skipped. The test is on the key being present, not on its
		// value.
		if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
			return;
		}
		checkStepScanLpnAfter(params);
	}

	/**
	 * Validation sequence for one scanned single LPN. Later checks read lpn_qty from the stock
	 * row, so a chosen quantity is written onto it first.
	 */
	private void checkStepScanLpnForSeqLpn(DataRow params) {
		DataRow lpnStockRow = checkLpnStockAttr(params);
		checkIsInMnStore(params, lpnStockRow);
		checkStoreCodeAndStoresubCode(params, lpnStockRow);
		if (params.exists("select_out_qty")) {
			lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
		}
		// Applied after select_out_qty, so split_out_qty wins when both are present.
		if (params.exists("split_out_qty")) {
			lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
		}
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0L);
		if (mtrlRow == null || mtrlRow.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918", lpnStockRow.getString("lpn"),
					lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")));
		}
		params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
		// For materials without SKUs, the LPN's sku_code is cleared so the SKU rules below ignore
		// it.
		if ("n".equals(mtrlRow.getString("is_use_sku"))) {
			// 不用 SKU 的清掉 lpn的sku_code
			lpnStockRow.setNull("sku_code");
		}
		// 是否检查上料信息
		if ("y".equals(params.getString("is_check_rc"))) {
			checkRcData(params, lpnStockRow);
		} else {
			setRcDataInParams(params, lpnStockRow);
		}
		// 检查物料是否是过期物料
		if ("y".equals(params.getString("is_check_msd"))) {
			checkMsdOverDueData(lpnStockRow);
		}
		if ("y".equals(params.getString("is_check_ts_lock"))) {
			checkTsLockData(lpnStockRow);
		}
		// 批次过滤
		checkErpLotnoData(params, lpnStockRow);

		// 检查外部LPN是否可以进行领料动作
		checkExtLpnAndLpnRalation(params, lpnStockRow);
		// 检查物料是否在工单领料表中存在
		checkMoMpWpAndStat(params);
		// 检查物料是否在需求bom表中存在
		checkMnMtrlExists(params, lpnStockRow);
		// 通用化工单LPN SKU 以及批次的判断
		checkLpnSkuAndLotnoByUniversalMo(params, lpnStockRow);
		// 通用化工单推荐校验是否符合推荐项
		checkLpnByUniversalMoRecommendValid(params, lpnStockRow);
	}

	/**
	 * Two checks in order. First the material must be planned for the selected device and work
	 * place in bs_mo_mtrlloc. Then the work place's progress must be open.
	 */
	protected void checkMoMpWpAndStat(DataRow params) {
		// 检查工单物物料需求表中是否存在该工位的该物料
		StringBuilder query = new StringBuilder();
		query.append("select 1 from bs_mo_mtrlloc\n");
		query.append("where org_code=:org_code and mo_code =:ref_code \n");
		query.append("and dev_code=:sel_dev_code and wp_code=:sel_wp_code and mtrl_code=:mtrl_code\n");
		if (!masterDaoHelper.hasData(query.toString(), params)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1287", params.getString("lpn"),
					params.getString("mtrl_code"), params.getString("sel_wp_code")));
		}
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, "org_code", "mo_code");
		// 工单状态为4的不可以领料
		checkParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
		DataRow moRow = checkHelper.checkData("bs_mo", params, 2113L);
		checkMoIsTfLock(moRow);
		// For each wu_code, keeps only its bs_mo_prog_wp row with the highest seq.
		String sql = "select wp_stat,is_cancel from (\n" +
				"        select bs_mo_prog_wp.wp_stat,bs_mo_prog_wp.is_cancel,row_number() over(partition by wu_code order by wu_code,bs_mo_prog_wp.seq desc) rw\n" +
				"        from bs_mo_prog_wp \n" +
				"          inner join bs_mo_tpwp on bs_mo_prog_wp.mo_tpwp_id=bs_mo_tpwp.mo_tpwp_id\n" +
				"        where bs_mo_tpwp.org_code=:org_code and bs_mo_tpwp.mo_code=:mo_code and bs_mo_tpwp.wp_code=:sel_wp_code\n" +
				"        ) a\n" +
				"        where rw=1 ";
		DataTable bsMoProgWpTable = masterDaoHelper.select(sql.toString(), params);
		// No progress rows means the work place passes. Any single wu whose latest row is neither
		// status 4 nor cancelled accepts at once.
		if (bsMoProgWpTable.isNotEmpty()) {
			String errorMsg = "";
			for (DataRowImpl bsMoProgWpRow : bsMoProgWpTable.getRows()) {
				boolean isOk = (4 != bsMoProgWpRow.getInt("wp_stat") && !"y".equals(bsMoProgWpRow.getString("is_cancel")));
				if (isOk) {
					return;
				}
				if (4 == bsMoProgWpRow.getInt("wp_stat")) {
					errorMsg = messageHelper.getAsFormat("wms.msg.1288", params.getString("sel_wp_code"), columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpRow.getInt("wp_stat")));
				}
				// Checked after the status test, so when the last rejected row is both status 4
				// and cancelled, the cancel message is the one thrown.
				if ("y".equals(bsMoProgWpRow.getString("is_cancel"))) {
					errorMsg = messageHelper.getAsFormat("wms.msg.1289", params.getString("sel_wp_code"));
				}
			}
			if (StringUtils.isNotBlank(errorMsg)) {
				throw new BusinessException(errorMsg);
			}
		}
	}

	protected void checkLpnByUniversalMoRecommendValid(DataRow params, DataRow lpnStockRow) {
		// For a mo_type 1 back order with a qlty_stat 2 LPN, the saved is_check_msd and
		// is_check_rc values are restored. This happens before the skip test, so it applies even
		// when the recommendation check is skipped.
		if (1 == params.getInt("mo_type") && isBackMo(params) && 2 == lpnStockRow.getInt("qlty_stat")) {
			if (params.existsAndNotEmpty("is_check_msd_old")) {
				params.setString("is_check_msd", params.getString("is_check_msd_old"));
			}
			if (params.existsAndNotEmpty("is_check_rc_old")) {
				params.setString("is_check_rc", params.getString("is_check_rc_old"));
			}
		}
		if (params.existsAndNotEmpty("is_skip_rec_check") && "y".equals(params.getString("is_skip_rec_check"))) {
			return;
		}
		// Recommendation type 5 validates the scanned LPN against the recommendation, and the
		// returned row is discarded. The flags copied from params must already be final when this
		// runs.
		DataRow recParams = DataRowImpl.create();
		recParams.setInt("recommend_type", 5);
		// is_check_msd：是否做MSD过期判断
		// is_check_ts_lock：是否做锁储位判断
		// is_check_lpn_lock_type：是否做LPN锁类型判断
		BsUtils.copyNotBlankValue(params, recParams, "org_code", "mo_code", "store_code", "storesub_code", "lpn_id",
				"is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock", "is_check_lpn_lock_type", "scan_lpn_type", "scan_lpn");
		// mo_code, dev_code, wp_code, mtrl_code, main_code
		DataRow selRow = getSelectTableRow(params);
		// Non-blank selected-row values override the mo_code copied from params.
		BsUtils.copyNotBlankValue(selRow, recParams, "mo_code", "dev_code", "wp_code", "mtrl_code", "main_code");
		// sku_code
		if (params.existsAndNotEmpty("sel_sku_code")) {
			recParams.setString("sku_code", params.getString("sel_sku_code"));
		}
		// lotno
		if (params.existsAndNotEmpty("sel_lotno")) {
			recParams.setString("lotno", params.getString("sel_lotno"));
		}
		// led_sup_code
		if (params.exists("led_sup_code")) {
			// Copied whenever the key exists, even when blank, unlike the keys copied with
			// copyNotBlankValue.
			recParams.setString("led_sup_code", params.getString("led_sup_code"));
		}
		// The LPN's own store replaces any store_code copied from params.
		recParams.setString("store_code", lpnStockRow.getString("store_code"));
		getBaseWmsRecommendService().recommend(recParams);
	}

	/**
	 * 通用化工单LPN SKU 以及批次的判断
	 *
	 * @param params
	 * @param lpnStockRow
	 */
	protected void checkLpnSkuAndLotnoByUniversalMo(DataRow params, DataRow lpnStockRow) {
		// When the material uses SKUs, the bs_mo_mtrlloc row decides the rule. With a SKU, there
		// must be a matching demand SKU with quantity above zero. Without one, no SKU demand may
		// exist for the main material. sel_sku_code is set from the mtrlloc row, or null, before
		// checkLpnSkuAndLotno runs.
		DataRow moMtrllocRow = getMoMtrllocData(params);
		// 物料是否使用SKU
		if ("y".equals(params.getString("is_use_sku"))) {
			// 未指定 SKU情况时，判定是否存在 SKU的需求信息，有则报出，无则继续流程
			if (moMtrllocRow.existsAndNotEmpty("sku_code")) {
				StringBuilder query = new StringBuilder();
				query.append("select 1 from bs_mn_mtrl\n");
				query.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
				query.append("where bs_mn_opts.sku_code =:sku_code and bs_mn_mtrl.mtrl_code =:mtrl_code and bs_mn_mtrl.main_code =:main_code\n");
				query.append("and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mo_code and bs_mn_opts.sku_mn_qty>0\n");
				// The filter on bs_mn_opts columns in the where clause means only demand rows that
				// have a matching opts row count, despite the left join.
				if (!masterDaoHelper.hasData(query.toString(), moMtrllocRow)) {
					// An lpn_type 1 LPN gets a message that names the LPN. Other LPNs get the
					// material and SKU message.
					if (1 == lpnStockRow.getInt("lpn_type")) {
						throw new BusinessException(
								messageHelper.getAsFormat("wms.msg.0888", lpnStockRow.getString("lpn"),
										moMtrllocRow.getString("mtrl_code"), moMtrllocRow.getString("sku_code"),
										moMtrllocRow.getString("mo_code")));
					}
					throw new BusinessException(
							messageHelper.getAsFormat("wms.msg.0872", moMtrllocRow.getString("mtrl_code"),
									moMtrllocRow.getString("sku_code"), moMtrllocRow.getString("mo_code")));
				} else {
					throwMoGrpNotUseLpn(lpnStockRow, params, "sku");
					DataRow checkParams = DataRowImpl.create();
					checkParams.setString("aorg_code", moMtrllocRow.getString("org_code"));
					checkParams.setString("amtrl_code", moMtrllocRow.getString("mtrl_code"));
					checkParams.setString("aloc_sku_code", moMtrllocRow.getString("sku_code"));
					checkParams.setString("alpn", lpnStockRow.getString("lpn"));
					checkParams.setString("alpn_sku_code", lpnStockRow.getString("sku_code"));
					checkParams.setString("adev_code", moMtrllocRow.getString("dev_code"));
					checkParams.setString("awp_code", moMtrllocRow.getString("wp_code"));
					wmsMoCommonService.wmsCheckSkuForMesMo(checkParams);
				}
			} else {
				StringBuilder query = new StringBuilder();
				query.append("select 1 from bs_mn_mtrl\n");
				query.append("inner join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
				query.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mo_code and bs_mn_mtrl.main_code =:main_code\n");
				query.append("and bs_mn_opts.sku_code is not null \n");
				query.append("and bs_mn_opts.sku_mn_qty>0\n");
				boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
				// Under point-material mode the no-SKU check is narrowed to this exact material.
				// Otherwise any material under the main code with SKU demand blocks the pick.
				if (isPointTag) {
					query.append("and bs_mn_mtrl.mtrl_code =:mtrl_code\n");
				}
				if (masterDaoHelper.hasData(query.toString(), params)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1290", moMtrllocRow.getString("mtrl_code"), moMtrllocRow.getString("wp_code")));
				}
				if (lpnStockRow.existsAndNotEmpty("sku_code")) {
					int mesp0121 = wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, null, null);
					// Under strategy value 1, an LPN carrying a SKU is rejected for a location
					// with no SKU. Other strategy values let it through.
					if (1 == mesp0121) {
						throwMoGrpNotUseLpn(lpnStockRow, params, "sku");
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1284", lpnStockRow.getString("lpn"), lpnStockRow.getString("sku_code"), moMtrllocRow.getString("wp_code")));
					}
				}
			}
		}
		if ("y".equals(params.getString("is_use_sku"))) {
			params.setString("sel_sku_code", moMtrllocRow.getString("sku_code"));
		} else {
			params.setNull("sel_sku_code");
		}

		checkLpnSkuAndLotno(params, lpnStockRow);
	}

	/**
	 * Checks the LPN quantity against what may still be picked for the selected row. On an allowed
	 * overrun it leaves the message in over_msg. Both the plain path and the SKU/lot path end with
	 * the main-material check and the removal of main_other_list.
	 */
	protected void checkLpnSkuAndLotno(DataRow params, DataRow lpnStockRow) {
		// Cleared first so an over_msg from a previous LPN is not reported for this one.
		params.remove("over_msg");
		String lpn = lpnStockRow.getString("lpn");
		int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null); // 物料控制批次模式
		// 是否点单
		boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
		// 选物料表信息
		DataRow selDataRow = getSelectTableRow(params);
		// Must run before the quantity reads below. It sets max_need_qty, max_total_need_qty,
		// is_mtrl_over, sel_lotno and led_sup_code in params.
		checkLpnSkuAndLotnoForSelectMtrlDtRow(params, lpnStockRow);
		boolean isSkipOver = isSkipOverCheck(params);
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
		checkMtrlOptsAndMnMtrlQty(selDataRow, params);
		DataRow row = DataRowImpl.create();
		row.addAll(selDataRow);
		// The LED supplier rule applies only to a selected row with a SKU, a supplier list, and an
		// LED material (is_led "y"). Under strategy value 1 the LPN's supplier must appear in
		// led_sup_code.
		if (row.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("led_sup_code")
				&& "y".equals(bsMtrlRow.getString("is_led"))) {
			int bsp024 = wmsStrategyService.getBsPrmLedSupControlModelStrategy(params, null);
			if (1 == bsp024 && !BsUtils.includeElement(params.getString("led_sup_code"),
					new Object[] { lpnStockRow.getString("sup_code") })) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0874",
						getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow),
						lpnStockRow.getString("sup_code"), lpnStockRow.getString("sku_code"), params.getString("mn_code")
				));
			}
		}

		// 领料数量校验
		BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
		BigDecimal subMnQty = params.getNumeric("max_need_qty");
		boolean isMtrlOver = "y".equals(params.getString("is_mtrl_over"));

		// 判定是否未指定物料还是指定物料
		boolean isTipNotSkuAndLotno = isMtrlOver || row.notExistsOrIsEmpty("sku_code") && params.notExistsOrIsEmpty("sel_lotno");
		// In the flag above, && binds tighter than ||. It is true either when the material as a
		// whole is over, or when the row has no SKU and no selected lot. When the material is over
		// but the row carries a SKU, or a lot under lot mode 1, and the material total still
		// covers max_need_qty, the flag is cleared. The SKU or lot branch then does the check
		// instead.
		if (isTipNotSkuAndLotno && isMtrlOver) {
			boolean hasMtrlSkuOrLotno = row.existsAndNotEmpty("sku_code") || (1 == bsp131 && row.existsAndNotEmpty("lotno"));
			if (hasMtrlSkuOrLotno) {
				BigDecimal maxMtrlMnQty = params.getNumeric("max_total_need_qty");
				if (NumberUtils.greaterEqual(maxMtrlMnQty, subMnQty)) {
					isTipNotSkuAndLotno = false;
				}
			}
		}

		BigDecimal maxMtrlMnQty = params.getNumeric("max_total_need_qty");
		// The limit is the smaller of the row's remaining need and the material's remaining need.
		// Example: max_need_qty 50 and max_total_need_qty 80 give 50. An LPN of 100 then exceeds
		// it by 50.
		subMnQty = subMnQty.min(maxMtrlMnQty);
		if (isTipNotSkuAndLotno) {
			if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
				if (!isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
					String errorMsg = messageHelper.getAsFormat("wms.msg.0881", lpnStockRow.getString("mtrl_code"),
							lpnQty, subMnQty.max(BigDecimal.ZERO));
					// This branch uses 0881 for mg_type 1 and 0883 otherwise. The SKU and lot
					// branches below keep one code and only swap the column label to lpn for
					// mg_type 1.
					if (1 != bsMtrlRow.getInt("mg_type")) {
						errorMsg = messageHelper.getAsFormat("wms.msg.0883", lpnStockRow.getString("mtrl_code"), lpnQty,
								subMnQty.max(BigDecimal.ZERO));
					}
					checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
				} else {
					params.setString("over_msg",
							messageHelper.getAsFormat("wms.msg.0882", messageHelper.getColumn("mtrl_code"),
									lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("mtrl_code"),
									subMnQty.max(BigDecimal.ZERO)));
					if (1 == bsMtrlRow.getInt("mg_type")) {
						params.setString("over_msg",
								messageHelper.getAsFormat("wms.msg.0882", messageHelper.getColumn("lpn"), lpn, lpnQty,
										row.getString("mtrl_code"), subMnQty.max(BigDecimal.ZERO)));
					}

					// Only on an allowed overrun are the needed LPN quantity and the LPN count
					// checked. A disallowed one is handed to checkSplitLpn with the message.
					setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
					checkOverLpnNum(params, row, isPointTag);
				}
			}
			checkMainAndMtrlAllowOverAttr(params, row, isPointTag, lpnQty);
			params.remove("main_other_list");
			return;
		}

		if (row.existsAndNotEmpty("sku_code")) {
			if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
				if (!isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
					String errorMsg = messageHelper.getAsFormat("wms.msg.0875", messageHelper.getColumn("mtrl_code"),
							lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("sku_code"),
							subMnQty.max(BigDecimal.ZERO));
					if (1 == bsMtrlRow.getInt("mg_type")) {
						errorMsg = messageHelper.getAsFormat("wms.msg.0875", messageHelper.getColumn("lpn"), lpn, lpnQty,
								row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO));
					}

					if (row.existsAndNotEmpty("lotno")) {
						errorMsg = messageHelper.getAsFormat("wms.msg.0876", messageHelper.getColumn("mtrl_code"),
								lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("sku_code"),
								row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));
						if (1 == bsMtrlRow.getInt("mg_type")) {
							errorMsg = messageHelper.getAsFormat("wms.msg.0876", messageHelper.getColumn("lpn"), lpn,
									lpnQty, row.getString("sku_code"), row.getString("lotno"),
									subMnQty.max(BigDecimal.ZERO));
						}
					}
					checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
				} else {
					params.setString("over_msg",
							messageHelper.getAsFormat("wms.msg.0877", messageHelper.getColumn("mtrl_code"),
									lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("sku_code"),
									subMnQty.max(BigDecimal.ZERO)));
					if (1 == bsMtrlRow.getInt("mg_type")) {
						params.setString("over_msg",
								messageHelper.getAsFormat("wms.msg.0877", messageHelper.getColumn("lpn"), lpn, lpnQty,
										row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO)));
					}

					if (row.existsAndNotEmpty("lotno")) {
						params.setString("over_msg",
								messageHelper.getAsFormat("wms.msg.0878", messageHelper.getColumn("mtrl_code"),
										lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("sku_code"),
										row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));
						if (1 == bsMtrlRow.getInt("mg_type")) {
							params.setString("over_msg",
									messageHelper.getAsFormat("wms.msg.0878", messageHelper.getColumn("lpn"), lpn,
											lpnQty, row.getString("sku_code"), row.getString("lotno"),
											subMnQty.max(BigDecimal.ZERO)));
						}
					}
					setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
					checkOverLpnNum(params, row, isPointTag);
				}
			}
		} else {
			// With no SKU, a quantity check happens only when lot control mode is 1 or 2 and the
			// row has a lot. Otherwise an over quantity passes straight to the main-material
			// check.
			if ((1 == bsp131 || 2 == bsp131) && row.existsAndNotEmpty("lotno") && lpnQty.compareTo(subMnQty) > 0
					&& !isSkipOver) {
				if (!isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
					String errorMsg = messageHelper.getAsFormat("wms.msg.0879", messageHelper.getColumn("mtrl_code"),
							lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("lotno"),
							subMnQty.max(BigDecimal.ZERO));
					if (1 == bsMtrlRow.getInt("mg_type")) {
						errorMsg = messageHelper.getAsFormat("wms.msg.0879", messageHelper.getColumn("lpn"), lpn, lpnQty,
								row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));
					}
					checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
				} else {
					params.setString("over_msg",
							messageHelper.getAsFormat("wms.msg.0880", messageHelper.getColumn("mtrl_code"),
									lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("lotno"),
									subMnQty.max(BigDecimal.ZERO)));
					if (1 == bsMtrlRow.getInt("mg_type")) {
						params.setString("over_msg",
								messageHelper.getAsFormat("wms.msg.0880", messageHelper.getColumn("lpn"), lpn, lpnQty,
										row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));
					}

					setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
					checkOverLpnNum(params, row, isPointTag);
				}
			}
		}
		// 主料数量比较处理
		checkMainAndMtrlAllowOverAttr(params, row, isPointTag, lpnQty);
		params.remove("main_other_list");

	}

	@Override
	protected void checkMainAndMtrlAllowOverAttrBefore(DataRow params) {
		getWmsUniversalMpMtrlDtTableByMtrlCode(params);
	}

	/**
	 * Fills main_other_list for the main-material comparison, and throws when the main code has no
	 * demand. The caller uses only that side effect.
	 */
	private List<DataRow> getWmsUniversalMpMtrlDtTableByMtrlCode(DataRow params) {
		getStringOrDefaultBlank(params, "lpn");
		String mtrlCode = params.getString("mtrl_code");
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, "mn_code", "org_code", "phase_code", "main_code");
		DataTable mtrlDtTable = masMoCountService.getMasMoMpMtrlDtTableForMp(checkParams);
		if (mtrlDtTable.isEmpty()) {
			if (params.existsAndNotEmpty("lpn") && isMgTypeForLpn()) {
				throw new BusinessException(
						messageHelper.getAsFormat("wms.msg.1275", params.getString("lpn"), params.getString("mtrl_code"),
								getMoCodeDesc(params), getMnCodeValue(params)));
			}
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0397", params.getString("mtrl_code"), getMoCodeDesc(params), getMnCodeValue(params)));
		}
		List<DataRow> list = new ArrayList<>();
		List<DataRow> otherList = new ArrayList<>();
		// 相同的主料
		DataRow mainRow = CaseSensitiveDataRowImpl.create();
		// 是否点单
		boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);

		// 先按物料取出需要的物料和主料
		mtrlDtTable.forEach(row -> {
			// First pass: in point mode the matching rows go to list, and the main codes of this
			// material are collected in either mode.
			if (row.getString("mtrl_code").equals(mtrlCode)) {
				if (isPointTag) {
					list.add(row);
				}
				mainRow.setString(row.getString("main_code"), "y");
			}
		});
		// Second pass: every row under those main codes goes to list in non-point mode and to
		// otherList in point mode. Example: A and B under main M give list [A, B] in non-point
		// mode. In point mode they give list [A] and otherList [A, B].
		mtrlDtTable.forEach(row -> {
			if (mainRow.existsAndNotEmpty(row.getString("main_code"))) {
				if (!isPointTag) {
					list.add(row);
				} else {
					otherList.add(row);
				}
			}
		});
		params.setObject("main_other_list", otherList);
		if (list.isEmpty()) {
			// An LPN-managed scan with an LPN gets a message naming the LPN. Other cases get the
			// material message.
			if (params.existsAndNotEmpty("lpn") && isMgTypeForLpn()) {
				throw new BusinessException(
						messageHelper.getAsFormat("wms.msg.1275", params.getString("lpn"), params.getString("mtrl_code"),
								getMoCodeDesc(params), getMnCodeValue(params)));
			}
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0397", params.getString("mtrl_code"), getMoCodeDesc(params), getMnCodeValue(params)));
		}
		return list;
	}

	/**
	 * 计算当前选择的物料最大可领量，并校验LPN批次是否在需求中
	 *
	 * @param params
	 * @param lpnStockRow
	 */
	protected void checkLpnSkuAndLotnoForSelectMtrlDtRow(DataRow params, DataRow lpnStockRow) {
		// Cleared first, so sel_lotno is set again only when the LPN's lot matches lot demand
		// below.
		params.setNull("sel_lotno");
		// mtrl_code
		String mtrlCode = params.getString("mtrl_code");
		lpnStockRow.getString("lpn");
		int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null); // 物料控制批次模式
		DataRow selDataRow = getSelectTableRow(params);
		DataRow subRow = masMoCountService.calcMoMtrlMaxNeedMpQty(selDataRow);
		// LED供应商
		params.setString("led_sup_code", subRow.getString("sup_code"));
		BigDecimal subMpQty = subRow.getNumeric("sub_mp_qty");
		// 是否超出物料最大可领取量
		params.setString("is_mtrl_over", "n");
		// LPN数量
		BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
		// 物料总需求
		BigDecimal totalMnQty = getNumberOrDefaultZero(subRow, "total_mtrl_mn_qty");
		// 物料总领料量
		BigDecimal totalMpQty = getNumberOrDefaultZero(subRow, "total_mtrl_out_qty");
		// 物料最大可领取量
		BigDecimal maxMtrlSubMpQty = NumberUtils.subtract(totalMnQty, totalMpQty);
		params.setNumeric("max_total_need_qty", maxMtrlSubMpQty);
		if (NumberUtils.greater(lpnQty, maxMtrlSubMpQty)) {
			params.setString("is_mtrl_over", "y");
		}
		subMpQty = subMpQty.min(maxMtrlSubMpQty);
		// Lot matching applies only to orders outside a group and under lot control mode 1. When
		// there are no lot-specific demand rows, the LPN passes without a lot check.
		if (!isMoGrp(params) && 1 == bsp131) {
			DataTable skuLotnoTable = getMainMtrlSkuLotnoData(params);
			if (skuLotnoTable.isNotEmpty()) {
				// LPN上的批次不在需求表中的,报错
				boolean hasLotnoMatch = skuLotnoTable.stream()
						.anyMatch(row -> StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno")));
				// The demand query keeps only rows with a lot. An LPN without a lot therefore
				// never matches here and always takes the no-lot error below.
				if (!hasLotnoMatch) {
					if (lpnStockRow.notExistsOrIsEmpty("lotno")) {
						DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
						if (1 == bsMtrlRow.getInt("mg_type")) {
							throw new BusinessException(
									messageHelper.getAsFormat("wms.msg.0915", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
											getLpnOrMtrlOrLotno(lpnStockRow)));
						}
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0399", mtrlCode));
					}
					if (params.existsAndNotEmpty("sel_sku_code")) {
						// throwMoGrpNotUseLpn gets the first chance to raise its own message
						// before the generic SKU-and-lot or lot-only error.
						throwMoGrpNotUseLpn(lpnStockRow, params, "all");
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0871", mtrlCode,
								lpnStockRow.getString("sku_code"), lpnStockRow.getString("lotno"),
								params.getString("mo_code")));
					}
					throwMoGrpNotUseLpn(lpnStockRow, params, "lotno");
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0873", mtrlCode,
							lpnStockRow.getString("lotno"), params.getString("mo_code")));
				} else {
					// A matching lot further caps the pickable quantity by that lot's remaining
					// demand. The lot is also written onto the selected row, so later steps see it
					// there.
					BigDecimal lotnoSubMpQty = getLotnoSubMpQty(selDataRow, lpnStockRow);
					subMpQty = subMpQty.min(lotnoSubMpQty);
					params.setString("sel_lotno", lpnStockRow.getString("lotno"));
					selDataRow.setString("lotno", lpnStockRow.getString("lotno"));
				}
			}
		}

		// These values are the outputs that checkLpnSkuAndLotno and the save step read from
		// params.
		params.setString("main_code", selDataRow.getString("main_code"));
		params.setNumeric("dosage", selDataRow.getNumeric("dosage"));
		params.setString("sel_sku_code", selDataRow.getString("sku_code"));
		params.setNumeric("max_need_qty", subMpQty);

	}

	/**
	 * Remaining demand for one lot is the sum of sku_mn_qty minus the sum of (lpn_init_qty -
	 * bk_qty) already issued for it. Example: 500 needed, 200 issued and 20 returned give 500 -
	 * 180 = 320. The SKU filter is added only when the selected row has a SKU.
	 */
	private BigDecimal getLotnoSubMpQty(DataRow selDataRow, DataRow lpnStockRow) {
		StringBuilder query = new StringBuilder();
		query.append("select sum(bs_mn_opts.sku_mn_qty) sku_mn_qty\n");
		query.append(
				"from bs_mn_mtrl\ninner join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
		query.append(
				"where bs_mn_mtrl.mn_code=:mo_code and bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.main_code=:main_code\n");
		if (selDataRow.existsAndNotEmpty("sku_code")) {
			query.append("and bs_mn_opts.sku_code=:sku_code\n");
		}
		query.append("and bs_mn_opts.lotno =:lotno\n");
		DataRow checkParams = DataRowImpl.create();
		// copyNotBlankValue leaves out a blank sku_code. This matches the queries, which reference
		// :sku_code only when the row has one.
		BsUtils.copyNotBlankValue(selDataRow, checkParams, "mo_code", "org_code", "main_code", "sku_code");
		checkParams.setString("lotno", lpnStockRow.getString("lotno"));
		DataRow mnRow = masterDaoHelper.selectOne(query.toString(), checkParams);
		if (mnRow == null) {
			return BigDecimal.ZERO;
		}
		query = new StringBuilder();
		query.append("select sum(lpn_init_qty -bk_qty ) out_qty\n");
		query.append("from bs_mn_lpn\n");
		query.append("where mn_code=:mo_code and org_code=:org_code and main_code=:main_code\n");
		if (selDataRow.existsAndNotEmpty("sku_code")) {
			query.append("and sku_code=:sku_code\n");
		}
		query.append(" and lotno =:lotno\n");
		DataRow outRow = masterDaoHelper.selectOne(query.toString(), checkParams);
		if (outRow == null) {
			return mnRow.getNumeric("sku_mn_qty");
		}
		return NumberUtils.subtract(getNumberOrDefaultZero(mnRow, "sku_mn_qty"),
				getNumberOrDefaultZero(outRow, "out_qty"));
	}

	/**
	 * 获取主料的批次与SKU信息
	 *
	 * @param params
	 * @return
	 */
	private DataTable getMainMtrlSkuLotnoData(DataRow params) {
		// Lot-specific demand for the main material. The SKU must equal the bs_mo_mtrlloc SKU, or
		// be null when that row has none. Binding uses the mtrlloc row, not params.
		StringBuilder query = new StringBuilder();
		query.append(
				"select bs_mn_mtrl.global_id,bs_mn_mtrl.org_code ,bs_mn_mtrl.mn_code,bs_mn_mtrl.not_merge\n,bs_mn_mtrl.mtrl_code ,"
						+
						"bs_mn_mtrl.dosage ,bs_mn_mtrl.nn_qty ,bs_mn_mtrl.tn_qty ,bs_mn_mtrl.nn_qty_s \n" +
						",bs_mn_mtrl.tn_qty_s ,bs_mn_mtrl.is_main ,bs_mn_mtrl.main_code\n" +
						",bs_mn_mtrl.audit_uncmp_qty ,bs_mn_mtrl.audit_cmp_qty \n" +
						",bs_mn_opts.sku_mn_qty ,bs_mn_opts.lotno ,bs_mn_opts.sku_code ,bs_mn_opts.sku_grp_code ,bs_mn_opts.sub_seq ,bs_mn_opts.sup_code\n");
		query.append(
				"from bs_mn_mtrl\n" +
						"inner join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and " +
						"bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
		query.append("where bs_mn_mtrl.mn_code=:mo_code and bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.main_code=:main_code\n");
		DataRow moMtrllocRow = getMoMtrllocData(params);
		if (moMtrllocRow.existsAndNotEmpty("sku_code")) {
			query.append("and bs_mn_opts.sku_code=:sku_code\n");
		} else {
			query.append("and bs_mn_opts.sku_code is null\n");
		}
		query.append("and bs_mn_opts.lotno is not null\n");

		return masterDaoHelper.select(query.toString(), moMtrllocRow);
	}

	/*********************************************************** 保存领料 *****************************************************/

	@Override
	@MasterTransactional
	public void saveByExtLpn(DataRow params) {
		// Only all-sequence LPNs are saved here; for anything else the method does nothing. Each
		// stock row, in the order produced by
		// orderByRmaCodeAndBadAndBulkAndFifoForPackLpnStockData, goes through the select, scan and
		// save steps as if scanned alone. All rows share one transaction.
		if (isAllSeqLpn(params)) {
			// 获取用户选择并对应栏位的数据
			// 设置处理后的是bs_mn_mtrl的需求数据
			DataTable mpMnMtrlDtTable = getMpMnMtrlDtTable(params);
			Map<String, List<DataRowImpl>> mtrlCodeColecctMap = mpMnMtrlDtTable.stream()
					.collect(Collectors.groupingBy(row -> row.getString("mtrl_code")));
			DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
			List<DataRow> bulkList = bsLpnStockService.orderByRmaCodeAndBadAndBulkAndFifoForPackLpnStockData(lpnStockTable, params);
			BigDecimal totalFinalLpnQty = BigDecimal.ZERO;
			int index = 1;
			for (DataRow row : bulkList) {
				DataTable mpDataTable = params.getObject("wms_mn_mtrl_dt_table", DataTable.class);
				// The first row of wms_mn_mtrl_dt_table is replaced with a selection built for
				// this LPN's material. checkStepSelectMtrlTable then re-validates against that row
				// before the scan checks run.
				DataRowImpl newSelRow = setNewSelectRowForPackLpn(row, mtrlCodeColecctMap, true);
				mpDataTable.remove(0);
				mpDataTable.add(newSelRow);
				// 数据校验前的校验
				checkStepSelectMtrlTable(params);
				// index starts at 1, so last_index is set to "y" only on the final LPN of the
				// loop.
				if (index == bulkList.size()) {
					params.setString("last_index", "y");
				}
				index++;
				// 重写父类参数
				params.setString("lpn_id", row.getString("lpn_id"));
				params.setString("lpn", row.getString("lpn"));
				checkStepScanLpnCommon(params);
				saveByLpnForSeqLpn(params);
				// Sums the quantity each save actually issued, after any split. The total is
				// published as total_final_lpn_qty.
				totalFinalLpnQty = NumberUtils.add(totalFinalLpnQty, params.getNumeric("final_lpn_qty"));
			}
			// The stock table and the light-off keys belong to the loop. They are removed so a
			// later step does not act on them.
			params.remove("bs_lpn_stock_table");
			params.remove("light_off_lpn_id");
			params.remove("light_off_storeloc_code");
			params.remove("light_off_store_code");
			params.setNumeric("total_final_lpn_qty", totalFinalLpnQty);
		}
	}

	/**
	 * Posts one LPN issue for the order. The order of writes is fixed: stock and LPN tree, then
	 * bs_mn_lpn, then bs_rc_lpn and bs_mn_sntree, then bs_mo_mtrlloc, then queue and transactions,
	 * then the order and its log. Runs inside the master transaction, so a failure anywhere rolls
	 * back every step before it.
	 */
	@Override
	@MasterTransactional
	public void saveByLpnForSeqLpn(DataRow params) {
		// Read before any stock is changed. It is stored as old_opt_times near the end so
		// saveBsMtrlOptFgDto receives the count from before this issue.
		long oldOptTimes = getMtrlOptFgOptTimes(params);
		DataRow comParams = DataRowImpl.create();
		comParams.setString("aorg_code", params.getString("org_code"));
		comParams.setString("alpn_id", params.getString("lpn_id"));
		wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
		// 从数据库获取LPN库存数据
		DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);

		// MSD物料自动处理
		autoOperateMsdMtrl(params, oldBsLpnStockRow);
		// 灭灯数据
		params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
		params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
		params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));

		String finalLpnId = params.getString("lpn_id");
		// 旧LPN需要扣减的数量
		BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");

		// A split takes precedence over issuing the whole LPN. finalLpnId then points at the LPN
		// created by the split, and the split quantity is the amount issued.
		if (params.existsAndNotNull("split_out_qty")) {
			finalOutQty = params.getNumeric("split_out_qty");
			// 拆分后生成新的LPN
			finalLpnId = saveBySplitLpn(params, finalOutQty);
		}

		// 扫描LPN时，选择领料数量
		if (!params.existsAndNotNull("split_out_qty") && params.existsAndNotNull("select_out_qty") && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) >= 0) {
			// Applies only when the chosen quantity does not exceed old_lpn_qty. Equal quantities
			// also go through saveBySplitLpn.
			finalOutQty = params.getNumeric("select_out_qty");
			// 拆分后生成新的LPN
			finalLpnId = saveBySplitLpn(params, finalOutQty);
		}

		DataRow saveParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, saveParams, "org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn",
				"new_lpn_type", "pack_lpn_out_flag", "mn_code", "main_code", "phase_code", "sel_sku_code", "sel_lotno",
				"mo_code", "max_need_qty", "pl_code", "is_back_mo", "dosage", "last_index", "scan_lpn", "is_all_seq_lpn", "sel_wu_code","rcv_code",
				"store_code", "amn_out_by", "amn_out_date");
		setThirdOrMesParams(params, saveParams);
		DataRow moMtrllocRow = getMoMtrllocData(params);
		saveParams.setObject("bs_mo_mtrlloc_row", moMtrllocRow);
		saveParams.setString("wp_code", moMtrllocRow.getString("wp_code"));
		String wuCode = getStringOrDefault(saveParams, "sel_wu_code");
		saveParams.setString("wu_code", wuCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", saveParams, 1L);
		saveParams.setObject("bs_mo_row", bsMoRow);
		saveParams.setString("lpn_id", finalLpnId);
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
		saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		// When a split produced a new LPN, old_lpn_id and old_lpn_qty in saveParams are replaced
		// by that LPN and its stock quantity. The caller's params still hold the original LPN.
		if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
			saveParams.setString("old_lpn_id", finalLpnId);
			saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
		}
		// 本次领料数量
		saveParams.setNumeric("lpn_qty", finalOutQty);
		// 记录拆分后的最终领料数量
		params.setNumeric("final_lpn_qty", finalOutQty);

		saveParams.setInt("doc_src_type", 3);
		saveParams.setInt("mn_src_type", 2);
		// WMS0003:领料
		saveParams.setString("trx_type", "WMS0003");
		// 是否需要调用队列 默认调用
		String isWrqueue = "y";
		// MES calls always queue. Otherwise an order with rcv_type 2 does not queue, and every
		// other case queues. The MES branch is tested first, so it wins over rcv_type.
		if (params.existsAndNotEmpty("is_mes") && "y".equals(params.getString("is_mes"))) {
			isWrqueue = "y";
		} else if (2 == bsMoRow.getInt("rcv_type")) {
			isWrqueue = "n";
		}
		saveParams.setString("is_wrqueue", isWrqueue);

		// 检查是否出质检
		setIsOutQcAttr(saveParams);
		// 自动领料的LPN不计算出货检验
		if (saveParams.existsAndNotEmpty("is_auto_mp") && "y".equals(saveParams.getString("is_auto_mp"))) {
			// Applied after setIsOutQcAttr, so an auto-pick LPN ends with is_out_qc "n" whatever
			// that method decided.
			saveParams.setString("is_out_qc", "n");
		}
		// Defaults to "n". It becomes "y" only when saveParams has a phase_code and the back-flush
		// strategy value includes 1.
		saveParams.setString("is_allow_back", "n");
		String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
		if (saveParams.existsAndNotEmpty("phase_code")) {
			// 是否可以回冲的判定
			if (BsUtils.includeElement(allowBackMtrlRangeValue, new Object[] { 1 })) {
				saveParams.setString("is_allow_back", "y");
			}
		}
		// -----------------------------------------------------------------------------------------------------------------------------//
		// 更新bs_lpn_stock,bs_lpn_tree数据
		updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
		// 组装bs_mn_lpn的DTO并直接生成表记录
		DataRow bsMnLpnRow = addBsMnLpnDto(saveParams, bsLpnStockRow);
		// 组装bs_rc_lpn的DTO
		addBsRcLpnList(params,bsMnLpnRow,bsLpnStockRow);
		// 设置bs_lpn_stock中的lpn_mp_stat值
		saveParams.setInt("lpn_mp_stat", bsMnLpnRow.getInt("lpn_mp_stat"));
		// 生成bs_mn_sntree的DTO
		addBsMnSnTreeList(bsMnLpnRow);
		// 更新bs_mo_mtrlloc的物料领用数量字段,返回需要自动完工的列表
		moMtrllocRow.setString("wu_code", wuCode);
		// The returned row holds the auto-completion data and is merged into the caller's params.
		// Keys it shares with params overwrite them.
		DataRow fblCmpRow = wmsMoCommonService.updateBsMoMtrllocForFblCmpMes(moMtrllocRow, bsMoRow);
		params.addAll(fblCmpRow);
		params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
		// 剩余需求大于本次领料数量时，当前物料尚未领用完毕
		if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0) {
			// Marks the material as not finished while the remaining need is larger than this
			// issue. Example: max_need_qty 50 with 30 issued gives "n"; with 50 issued it gives
			// "y".
			params.setObject("cur_mtrl_mp_stat", "n");
		} else {
			params.setObject("cur_mtrl_mp_stat", "y");
		}

		// The queue and transaction DTOs below must refer to the LPN that was actually issued,
		// which may be the one created by the split, so lpn_id and lpn are reset from that stock
		// row.
		saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
		// -----------------------------------------------------------------------------------------------------------------------------//
		// 更新队列及vm_store，生成bs_mtrl_tran、bs_storeloc_tran和bs_log的DTO
		addBsQueueAndMtrlTranAndLogByMo(saveParams, bsMnLpnRow, bsMoRow, bsLpnStockRow);
		// 领料后删除工单手持告警数据
		deleteWmsHandAlarmData(moMtrllocRow);
		// 更新工单领料数据及单据日志
		updateBsMoDtoAndDocLog(saveParams);
		// Runs after all table updates, so the custom API sees the finished issue. Runs before the
		// after-update hook and the opt-times save.
		checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoMpSaveForApi(saveParams));
		saveByLpnForSeqLpnAfterUpdate(saveParams, bsLpnStockRow);
		saveParams.setObject("old_opt_times", oldOptTimes);
		saveBsMtrlOptFgDto(saveParams);
		// stock_update_row is removed so it does not leak into the next LPN when saveByExtLpn
		// loops with the same data.
		saveParams.remove("stock_update_row");
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
		params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
		params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
		params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
		params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
		params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
		params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
		params.setString("final_dev_code", moMtrllocRow.getString("dev_code"));
		params.setString("final_wp_code", moMtrllocRow.getString("wp_code"));
		params.setString("final_wu_code", params.getString("sel_wu_code"));
		params.setString("final_store_code", bsLpnStockRow.getString("store_code"));
	}

	/**
	 * Empty extension point, called after the order update and before the opt-times save.
	 */
	protected void saveByLpnForSeqLpnAfterUpdate(DataRow saveParams, DataRow bsLpnStockRow) {
	}

	/**
	 * is_update_mo defaults to "y" in setThirdOrMesParams, so only an explicit "n" skips the order
	 * update.
	 */
	private void updateBsMoDtoAndDocLog(DataRow saveParams) {
		if ("n".equals(getStringOrDefaultBlank(saveParams, "is_update_mo"))) {
			return;
		}
		wmsMoCommonService.updateBsMoDtoAndDocLogForMp(saveParams);
	}

	private void deleteWmsHandAlarmData(DataRow moMtrllocRow) {
		StringBuilder query = new StringBuilder();
		query.append("select hand_alarm_id as old_hand_alarm_id from wms_hand_alarm\n");
		query.append("where org_code=:org_code and mo_code=:mo_code\n");
		query.append("and dev_code=:dev_code and wp_code=:wp_code\n");
		query.append("and wu_code=:wu_code and main_code=:main_code\n");
		DataTable dataTable = masterDaoHelper.select(query.toString(), moMtrllocRow);
		if (dataTable.isNotEmpty()) {
			dataTable.forEach(row -> {
				masterDaoHelper.deleteTable("wms_hand_alarm", row);
			});
		}
	}

	/**
	 * Defaults are set first and then overwritten by any non-blank caller value. A default
	 * survives only when the caller's value is blank.
	 */
	private void setThirdOrMesParams(DataRow params, DataRow saveParams) {
		// 获取参数赋值进去
		setPdaDataToSaveParams(params, saveParams);
		// 获取参数赋值进去
		saveParams.setString("is_update_mo", DataRowUtils.getStringOrDef(params, "is_update_mo", "y"));
		saveParams.setString("is_mes", DataRowUtils.getStringOrDef(params, "is_mes", "n"));
		saveParams.setString("mes_is_rcv", DataRowUtils.getStringOrDef(params, "mes_is_rcv", "n"));
		// A received MES issue always writes the MES queue.
		if ("y".equals(saveParams.getString("mes_is_rcv"))) {
			saveParams.setString("mes_is_wrqueue", "y");
		}
		if (params.notExistsOrIsNull("mes_mn_out_way")) {
			saveParams.setInt("mes_mn_out_way", 1);
		}
		// 操作来源类型赋默认值
		if (params.notExistsOrIsNull("opt_src_type")) {
			saveParams.setInt("opt_src_type", 23);
		}
		// 事件代码默认值
		saveParams.setString("evt_code", DataRowUtils.getStringOrDef(params, "evt_code", "EVT_WMS00028"));
		BsUtils.copyNotBlankValue(params, saveParams, "is_update_mo", "is_mes", "mes_is_rcv", "mes_is_wrqueue",
				"mes_mn_out_way", "mes_old_mn_inc", "opt_src_type", "evt_code",
				"mes_mp_stat_t", "mes_out_qc_stat", "mes_out_qc_code",
				"mes_out_qc_by", "mes_out_qc_date", "mes_rcv_by", "mes_rcv_date");
		// MES calls must supply receipt, old mn increment and mp status. QC fields are required
		// only when a QC status is given, and receiver fields only when mes_is_rcv is "y".
		if ("y".equals(saveParams.getString("is_mes"))) {
			checkHelper.checkParams(saveParams, new String[] { "mes_is_rcv", "mes_old_mn_inc", "mes_mp_stat_t" },
					3L);
			if (saveParams.existsAndNotNull("mes_out_qc_stat")) {
				checkHelper.checkParams(saveParams, new String[] { "mes_out_qc_by", "mes_out_qc_date" },
						3L);
				if (saveParams.notExists("mes_out_qc_code")) {
					saveParams.setString("mes_out_qc_code", getStringOrDefaultBlank(params, "mes_out_qc_code"));
				}
			}
			if ("y".equals(saveParams.getString("mes_is_rcv"))) {
				checkHelper.checkParams(saveParams, new String[] { "mes_rcv_by", "mes_rcv_date" },
						3L);
			}
		}
	}

	private void addBsQueueAndMtrlTranAndLogByMo(DataRow saveParams, DataRow bsMnLpnRow, DataRow bsMoRow, DataRow bsLpnStockRow) {
		DataRow queueParams = CaseSensitiveDataRowImpl.create();
		BsUtils.copyNotBlankValue(saveParams, queueParams, "is_wrqueue", "org_code", "main_code", "opt_src_type", "evt_code",
				"trx_type", "mo_code", "lpn_id", "wp_code", "wu_code");
		// The queue receives this quantity, not the LPN's full stock.
		queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
		queueParams.setString("is_write_vm_and_over", "y");
		wmsMoQueueAndVmStoreService.updateMoQueueAndVmStoreTran(queueParams);
		// 生成bs_mtrl_tran和bs_storeloc_tran的DTO
		queueParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		queueParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
		queueParams.setString("lotno", bsLpnStockRow.getString("lotno"));
		queueParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
		queueParams.setString("store_code", bsLpnStockRow.getString("store_code"));
		queueParams.setString("lpn", bsLpnStockRow.getString("lpn"));
		queueParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		// 质量状态
		queueParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
		// 储位
		queueParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
		wmsMnMpQueueService.addBsMtrlTranDtoByMo(queueParams);
		wmsMnMpQueueService.addBsStorelocTranDtoByMo(queueParams);

		// 生成bs_log的DTO
		addBsLogDtoByMo(saveParams, bsMnLpnRow);
	}

	/**
	 * Uses work-unit capacity when mo plus wp plus wu has an entry. Otherwise it falls back to the
	 * order's capacity keyed by mo_code, which is 0 when missing.
	 */
	protected BigDecimal getStdcyForWuCode(DataRowImpl mtrllocRow, DataRow stdCyRow) {
		String key = getKey(mtrllocRow, "mo_code", "wp_code", "wu_code");
		if (stdCyRow.existsAndNotEmpty(key)) {
			logger.debug("工单：{}，设备：{}，工序：{}，工位：{}，=工位产能：{}",
					mtrllocRow.getString("mo_code"), mtrllocRow.getString("dev_code"),
					mtrllocRow.getString("wp_code"), mtrllocRow.getString("wu_code"), stdCyRow.getNumeric(key));
			return stdCyRow.getNumeric(key);
		} else {
			logger.debug("工单：{}，设备：{}，工序：{}，工位：{}，=工单产能：{}",
					mtrllocRow.getString("mo_code"), mtrllocRow.getString("dev_code"),
					mtrllocRow.getString("wp_code"), mtrllocRow.getString("wu_code"),
					getNumberOrDefaultZero(stdCyRow, mtrllocRow.getString("mo_code")));
			return getNumberOrDefaultZero(stdCyRow, mtrllocRow.getString("mo_code"));
		}
	}

	/**
	 * Accumulates out quantities for many keys into one relation row. The row is created and
	 * stored on the first call and reused afterwards. The input row is modified: it receives
	 * out_qty, and "-" for a blank wu_code.
	 */
	@Override
	protected void setMoMtrlOutRelationData(DataRow params, DataRow row) {
		String key = "mo_mtrl_out_rel_data";
		DataRow moMtrlOutRelDataRow = CaseSensitiveDataRowImpl.create();
		if (params.exists(key)) {
			moMtrlOutRelDataRow = params.getObject(key, DataRow.class);
		} else {
			params.setObject(key, moMtrlOutRelDataRow);
		}
		// Example: lpn_init_qty 100 with bk_qty 30 gives 70 for every key. Rows with zero out are
		// skipped entirely, so they add neither to the LPN count nor to the mp_or_online flag.
		BigDecimal outQty = NumberUtils.subtract(row.getNumeric("lpn_init_qty"), row.getNumeric("bk_qty"));
		row.setNumeric("out_qty", outQty);
		if (NumberUtils.equal(outQty, BigDecimal.ZERO)) {
			return;
		}
		// 物料+SKU的出库量
		String mtrlSkuKey = getKey(row, "mtrl_code", "sku_code");
		addQtyToRow(moMtrlOutRelDataRow, mtrlSkuKey, outQty);
		// "-" replaces a blank wu_code before the location keys are built. The material plus SKU
		// key above is built before this and does not include wu.
		if (row.notExistsOrIsEmpty("wu_code")) {
			row.setString("wu_code", "-");
		}
		// 某个工单的某个工位的某个主料下物料的出库量
		String locMtrlOutQtyKey = getKey(row, "mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code");
		addQtyToRow(moMtrlOutRelDataRow, locMtrlOutQtyKey, outQty);

		// 某个工单的某个工位的某个主料下物料的LPN数
		String locMtrlOutLpnCountKey = getKey(row,
				new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code" }, "lpn_count");
		// 该工位该主料批次数量+1
		addQtyToRow(moMtrlOutRelDataRow, locMtrlOutLpnCountKey, BigDecimal.ONE);
		// 某个工单的某个工位的某个主料的出库量
		String locMainOutQtyKey = getKey(row, "mo_code", "dev_code", "wp_code", "wu_code", "main_code");
		addQtyToRow(moMtrlOutRelDataRow, locMainOutQtyKey, outQty);
		// 某个工位的某个主料是否存在已领料或在线的LPN
		String locMainOutMpOrOnlineQtyKey = getKey(row,
				new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" }, "mp_or_online");
		// lpn_mp_stat 1, 2 or 6 marks the location's main material as having a picked or online
		// LPN.
		boolean isMpOrRackOrStayChange = 1 == row.getInt("lpn_mp_stat") || 2 == row.getInt("lpn_mp_stat") || 6 == row.getInt("lpn_mp_stat");
		if (isMpOrRackOrStayChange) {
			moMtrlOutRelDataRow.setString(locMainOutMpOrOnlineQtyKey, "y");
		}
		// 某个工单的某个SKU物料的所有出库量
		String moMtrlSkuOutQtyKey = getKey(row, "mo_code", "main_code", "mtrl_code", "sku_code");
		addQtyToRow(moMtrlOutRelDataRow, moMtrlSkuOutQtyKey, outQty);
		// 某个工单的某个物料的所有出库量
		String moMtrlOutQtyKey = getKey(row, "mo_code", "main_code", "mtrl_code");
		addQtyToRow(moMtrlOutRelDataRow, moMtrlOutQtyKey, outQty);
		// 某个工单的某个主料的所有出库量
		String moMainOutQtyKey = getKey(row, "mo_code", "main_code");
		addQtyToRow(moMtrlOutRelDataRow, moMainOutQtyKey, outQty);

	}

	/**
	 * Always stores other_mo_mp_data, empty when no rows are found. Each key is material plus
	 * device plus work place plus work unit.
	 */
	@Override
	protected void getOtherMoToCurrentMoMpData(DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, "org_code", "mo_code");
		DataTable dataTable = getTyMoFristBlTableForMes(checkParams);
		DataRow otherMoMpDataRow = CaseSensitiveDataRowImpl.create();
		if (dataTable.isNotEmpty()) {
			dataTable.forEach(row -> {
				String key = getKey(row, "mtrl_code", "dev_code", "wp_code", "wu_code");
				otherMoMpDataRow.setString(key, "y");
			});
		}
		params.setObject("other_mo_mp_data", otherMoMpDataRow);
	}

	private DataTable getTyMoFristBlTableForMes(DataRow params) {
		return masPreTranService.getTyMoFristBlTable(params);
	}

	/**
	 * Combines total demand for orders in the same group. The merged figure is cached in the
	 * relation row under mo or mn plus main, with the suffix merge_tn_qty_s, and copied onto each
	 * current row.
	 */
	protected void calcMergeTnQtysForMoGrp(DataRow params, final List<DataRow> moMnMtrlDtList) {
		logger.debug("合并物料总需求start。");
		// 是否点单
		boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
		// 按工单分组
		List<DataRow> curMoMnMtrlList = new ArrayList<>();
		List<DataRow> otherMoMnMtrlList = new ArrayList<>();
		groupByMoMnMtrlList(params, moMnMtrlDtList, curMoMnMtrlList, otherMoMnMtrlList);
		// 可合物料总需数据
		DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
		DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
		DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
		// Other orders are screened first. The current-order screen reads otherMoMtrlSkuMergeRow
		// and writes cur_mo_merge lists into otherMoCanMergeDataRow.
		screenOtherMoCanMergeMnMtrlList(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);
		screenCurMoCanMergeMnMtrlList(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow,
				otherMoCanMergeDataRow);
		List<DataRow> notMergeList = new ArrayList<>();
		List<DataRow> mergeList = new ArrayList<>();
		curMoMnMtrlList.forEach(row -> {
			if (curMoCanMergeDataRow.exists(row.getString("global_id"))) {
				mergeList.add(row);
			} else {
				notMergeList.add(row);
			}
		});

		// 合并之后的总需求
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		// Whole-coefficient totals are computed only under point-material mode and when
		// isCalcWholeData allows it.
		boolean isCalcWholeData = isPointMtrlNeed && isCalcWholeData();
		if (isCalcWholeData) {
			// 计算整系数的相关数据
			calcWholeData(params, notMergeList, mergeList, otherMoCanMergeDataRow);
		}
		notMergeList.forEach(row -> {
			// 当前需求中的总需求数量
			String moMainQtyKey = getKey(row, "mn_code", "main_code");
			BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
			String moMainMergeQtyKey = getKey(row, new String[] { "mn_code", "main_code" }, "merge_tn_qty_s");
			// A cached merged total is reused. Otherwise the row's own total becomes its merged
			// total.
			if (mnMtrlRelDataRow.existsAndNotNull(moMainMergeQtyKey)) {
				row.setNumeric("merge_tn_qty_s", mnMtrlRelDataRow.getNumeric(moMainMergeQtyKey));
				logger.debug("已合并工单：{} ，主料：{} ，总需求数：{}", row.getString("mo_code"), row.getString("main_code"),
						mnMtrlRelDataRow.getNumeric(moMainMergeQtyKey));
			} else {

				mnMtrlRelDataRow.setNumeric(moMainMergeQtyKey, moMainTnQtys);
				row.setNumeric("merge_tn_qty_s", moMainTnQtys);
				logger.debug("不可合并的物料总需求数，工单：{}，主料：{}。", row.getString("mn_code"), row.getString("main_code"));
			}
		});

		DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();
		mergeList.forEach(row -> {
			// 当前需求中的总需求数量
			String curMoMainKey = getKey(row, "mo_code", "main_code");
			// 合并后的需求
			String moMainQtyExistsKey = getKey(row, new String[] { "mo_code", "main_code" }, "merge_tn_qty_s");
			BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(curMoMainKey);
			// A key seen before means the merged total already exists. In non-point mode the row
			// is then skipped.
			if (mnMtrlRelDataRow.existsAndNotNull(moMainQtyExistsKey)) {
				logger.debug("已合并工单：{} ，主料：{} ，总需求数：{}", row.getString("mo_code"), row.getString("main_code"),
						mnMtrlRelDataRow.getNumeric(moMainQtyExistsKey));
				if (!isPointMtrlNeed) {

					return;
				}
			} else {
				logger.debug("当前工单：{} ，主料：{} ，总需求数：{}", row.getString("mo_code"), row.getString("main_code"),
						moMainTnQtys);
				// The first row of a mo plus main seeds the merged total with that pair's own
				// demand.
				addQtyToRow(mnMtrlRelDataRow, moMainQtyExistsKey, moMainTnQtys);
			}

			// Point mode adds demand from other orders' rows with the same material and SKU. The
			// other mode adds whole other mo plus main totals listed under cur_mo_merge, each pair
			// once via mnMtrlQtyRow.
			if (isPointMtrlNeed) {
				// 点单方式来处理合并物料
				String mtrlSkuMergeKey = getKey(row, "mtrl_code", "sku_code");
				if (otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey)) {
					List<DataRow> otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey,
							List.class);
					if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {
						otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
							String otherMoMtrlSkuMnQtyKey = getKey(otherRow, "mo_code", "main_code", "mtrl_code",
									"sku_code");
							// 其它同物料SKU的主料+物料+SKU
							BigDecimal otherMoMtrlSkuMnQty = mnMtrlRelDataRow.getNumeric(otherMoMtrlSkuMnQtyKey);
							// 合并其它工单的物料需求
							addQtyToRow(mnMtrlRelDataRow, moMainQtyExistsKey, otherMoMtrlSkuMnQty);
							logger.debug("合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，总需求数：{}", otherRow.getString("mo_code"),
									otherRow.getString("main_code"), otherRow.getString("mtrl_code"),
									otherRow.getString("sku_code"), otherMoMtrlSkuMnQty);
						});
					}
				}
			} else {
				// 按照工单+主料来处理合并物料
				String curMoMainCanMergeKey = getKey(row, new String[] { "mo_code", "main_code" }, "cur_mo_merge");
				if (otherMoCanMergeDataRow.existsAndNotNull(curMoMainCanMergeKey)) {
					List<String> otherMoMainStrs = new ArrayList<>();
					if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
						otherMoMainStrs = otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
					}
					for (String otherMoMainStr : otherMoMainStrs) {
						// 相同主料只计算一次
						String curMainMergeOtherMoMainStr = getKey(row, "mo_code", "main_code") + otherMoMainStr;
						if (mnMtrlQtyRow.existsAndNotEmpty(curMainMergeOtherMoMainStr)) {
							return;
						}

						// 其它工单主料的需求数
						BigDecimal otherMoMainMnQty = mnMtrlRelDataRow.getNumeric(otherMoMainStr);
						// 合并其它工单的物料需求
						addQtyToRow(mnMtrlRelDataRow, moMainQtyExistsKey, otherMoMainMnQty);
						logger.debug("合并工单：主料：{} ，总需求数：{}", otherMoMainStr, otherMoMainMnQty);
						mnMtrlQtyRow.setString(curMainMergeOtherMoMainStr, "y");
					}
				}
			}
		});
		logger.debug("合并物料总需求end。");
	}

	/**
	 * Builds merged need and picked totals per mn plus main plus material plus SKU. Rows that
	 * cannot merge keep their own figures.
	 */
	private void calcWholeData(DataRow params, List<DataRow> notMergeList, List<DataRow> mergeList,
			DataRow otherMoCanMergeDataRow) {
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
		// 合并之后的总需求
		notMergeList.forEach(row -> {
			// 当前需求的整系数总需求
			String moMainMtrlSkuQtyKey = getKey(row, "mn_code", "main_code", "mtrl_code", "sku_code");
			BigDecimal moMainMtrlSkuTnQtys = getNumberOrDefaultZero(mnMtrlRelDataRow, moMainMtrlSkuQtyKey);
			// 当前需求的出库量
			BigDecimal moMainMtrlSkuOutQtys = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
			// 当前需求中的总需求数量
			String moMainMtrlSkuMergeQtyKey = getKey(row,
					new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" }, "merge_whole_mn_qty");
			String moMainMtrlSkuMergOutQtyKey = getKey(row,
					new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" }, "merge_whole_out_qty");
			if (mnMtrlRelDataRow.existsAndNotNull(moMainMtrlSkuMergeQtyKey)) {
				row.setNumeric("merge_whole_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuMergeQtyKey));
				row.setNumeric("merge_whole_out_qty", moMtrlOutRelDataRow.getNumeric(moMainMtrlSkuMergOutQtyKey));
				logger.debug(
						"wmsp0021=1，已合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，需求数：{}，备料数：{}",
						row.getString("mo_code"), row.getString("main_code"), row.getString("mtrl_code"),
						row.getString("sku_code"), mnMtrlRelDataRow.getNumeric(moMainMtrlSkuMergeQtyKey),
						moMtrlOutRelDataRow.getNumeric(moMainMtrlSkuMergOutQtyKey));

			} else {
				mnMtrlRelDataRow.setNumeric(moMainMtrlSkuMergeQtyKey, moMainMtrlSkuTnQtys);
				moMtrlOutRelDataRow.setNumeric(moMainMtrlSkuMergOutQtyKey, moMainMtrlSkuOutQtys);
				row.setNumeric("merge_whole_mn_qty", moMainMtrlSkuTnQtys);
				row.setNumeric("merge_whole_out_qty", moMainMtrlSkuOutQtys);
				logger.debug("wmsp0021=1，不可合并的物料需求数，工单：{} ，主料：{} ，物料：{} ，SKU：{}", row.getString("mo_code"),
						row.getString("main_code"), row.getString("mtrl_code"), row.getString("sku_code"));
			}

		});

		mergeList.forEach(row -> {
			String moMainMtrlSkuQtyKey = getKey(row, "mn_code", "main_code", "mtrl_code", "sku_code");
			BigDecimal moMainMtrlSkuTnQtys = getNumberOrDefaultZero(mnMtrlRelDataRow, moMainMtrlSkuQtyKey);
			BigDecimal moMainMtrlSkuOutQtys = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);

			// 当前需求中的总需求数量
			String moMainMtrlSkuMergeQtyKey = getKey(row,
					new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" }, "merge_whole_mn_qty");
			String moMainMtrlSkuMergOutQtyKey = getKey(row,
					new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" }, "merge_whole_out_qty");
			if (mnMtrlRelDataRow.existsAndNotNull(moMainMtrlSkuMergeQtyKey)) {
				logger.debug(
						"wmsp0021=1，已合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，需求数：{}，备料数：{}",
						row.getString("mo_code"), row.getString("main_code"), row.getString("mtrl_code"),
						row.getString("sku_code"), mnMtrlRelDataRow.getNumeric(moMainMtrlSkuMergeQtyKey),
						moMtrlOutRelDataRow.getNumeric(moMainMtrlSkuMergOutQtyKey));
				return;
			}
			logger.debug(
					"wmsp0021=1，当前工单：{} ，主料：{} ，物料：{} ，SKU：{} ，需求数：{}，备料数：{}",
					row.getString("mo_code"), row.getString("main_code"), row.getString("mtrl_code"),
					row.getString("sku_code"), moMainMtrlSkuTnQtys, moMainMtrlSkuOutQtys);
			// The first merge row seeds its totals and adds every other order's same material and
			// SKU. Example: current need 100 and picked 40, another order 60 and 10, give 160 and
			// 50.
			addQtyToRow(mnMtrlRelDataRow, moMainMtrlSkuMergeQtyKey, moMainMtrlSkuTnQtys);
			addQtyToRow(moMtrlOutRelDataRow, moMainMtrlSkuMergOutQtyKey, moMainMtrlSkuOutQtys);

			// 点单方式来处理合并物料
			String mtrlSkuMergeKey = getKey(row, "mtrl_code", "sku_code");
			if (otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey)) {
				List<DataRow> otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
				if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {
					otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
						String otherMoMtrlSkuMnQtyKey = getKey(otherRow, "mo_code", "main_code", "mtrl_code",
								"sku_code");
						// 其它同物料SKU的主料+物料+SKU的需求数
						BigDecimal otherMoMtrlSkuMnQty = getNumberOrDefaultZero(mnMtrlRelDataRow,
								otherMoMtrlSkuMnQtyKey);
						// 其它同物料SKU的主料+物料+SKU的出库数
						BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,
								otherMoMtrlSkuMnQtyKey);
						// 合并其它工单的物料需求总数
						addQtyToRow(mnMtrlRelDataRow, moMainMtrlSkuMergeQtyKey, otherMoMtrlSkuMnQty);
						// 合并其它工单的物料需求出库总数
						addQtyToRow(moMtrlOutRelDataRow, moMainMtrlSkuMergOutQtyKey, otherMoMtrlSkuOutQty);
						logger.debug(
								"wmsp0021=1，合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，需求数：{}，备料数：{}",
								otherRow.getString("mo_code"), otherRow.getString("main_code"),
								otherRow.getString("mtrl_code"), otherRow.getString("sku_code"), otherMoMtrlSkuMnQty,
								otherMoMtrlSkuOutQty);
					});
					BigDecimal thisTotalMnQty = getNumberOrDefaultZero(mnMtrlRelDataRow, moMainMtrlSkuMergeQtyKey);
					BigDecimal thisTotalOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,
							moMainMtrlSkuMergOutQtyKey);

					// The merged totals are written back under each other order's key, so those
					// orders read the same combined figures.
					otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
						String otherMoMainMtrlSkuMergeQtyKey = getKey(otherRow,
								new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" }, "merge_whole_mn_qty");
						String otherMoMainMtrlSkuMergOutQtyKey = getKey(otherRow,
								new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" }, "merge_whole_out_qty");
						mnMtrlRelDataRow.setNumeric(otherMoMainMtrlSkuMergeQtyKey, thisTotalMnQty);
						moMtrlOutRelDataRow.setNumeric(otherMoMainMtrlSkuMergOutQtyKey, thisTotalOutQty);
						logger.debug(
								"wmsp0021=1，赋值已合并工单：{} ，主料：{} ，物料：{} ，SKU：{}，需求数：{}，备料数：{}",
								otherRow.getString("mo_code"), otherRow.getString("main_code"),
								otherRow.getString("mtrl_code"), otherRow.getString("sku_code"), thisTotalMnQty,
								thisTotalOutQty);
					});
				}
			}
		});
	}

	/**
	 * 按工单分组物料需求
	 *
	 * @param params
	 * @param moMnMtrlDtList
	 * @param curMoMnMtrlList
	 * @param otherMoMnMtrlList
	 */
	protected void groupByMoMnMtrlList(DataRow params, final List<DataRow> moMnMtrlDtList,
			List<DataRow> curMoMnMtrlList, List<DataRow> otherMoMnMtrlList) {
		// Rows whose mo_code equals the current order's go to the current list. All others count
		// as other orders.
		moMnMtrlDtList.forEach(row -> {
			if (row.getString("mo_code").equals(params.getString("mo_code"))) {
				curMoMnMtrlList.add(row);
			} else {
				otherMoMnMtrlList.add(row);
			}
		});
	}

	/**
	 * 过滤其它工单可合并的物料需求
	 *
	 * @param otherMoMnMtrlList
	 * @param otherMoCanMergeDataRow
	 * @param otherMoMtrlSkuMergeRow
	 */
	protected void screenOtherMoCanMergeMnMtrlList(DataRow params, final List<DataRow> otherMoMnMtrlList,
			DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {
		// Other-order rows are excluded by the not_merge flag, by special class 4 or 5 when the
		// order's bom side is not 0, by a pre-processing SKU entry, and in point mode by a
		// material group with more than one material. mpwork_sku_row, bom_side_row and
		// mo_mn_mtrl_can_merge_list must already be in params.
		boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
		logger.debug("其它工单过滤可合并数据，start.");
		otherMoMnMtrlList.stream().forEach(row -> {
			String moMainNotMergeKey = getKey(row, new String[] { "mn_code", "main_code" }, "not_merge");
			if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
				logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
				return;
			}
			if (((4 == (row.getInt("mtrl_spcl"))) || (5 == (row.getInt("mtrl_spcl"))))
					&& (!isEqualsBomSide(params, row.getString("mo_code"), 0))) {
				logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
				return;
			}
			String mpworkSkuDataKey = getKey(row, "mo_code", "mtrl_code", "sku_code");
			if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
				logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"),
						row.getString("sku_code"), CoreUtils.objectToJson(row));
				return;
			}
			if (isPointMtrlNeed) {
				String moMtrlGrpKey = getKey(row, new String[] { "mn_code", "main_code" }, "mtrl_grp");
				List<String> mtrlCodes = new ArrayList<>();
				if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
					mtrlCodes = mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
				}
				// More than one material under the mn plus main group marks a main and substitute
				// relation, which is never merged in point mode.
				if (mtrlCodes.size() > 1) {
					logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
					return;
				}
				String mtrlSkuMergeKey = getKey(row, "mtrl_code", "sku_code");
				otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");
				List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
				if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
					otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
				}

				otherMoMtrlSkuMnMtrlList.add(row);
				otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuMnMtrlList);
			} else {
				// 不点单方式来处理合并物料
				String mtrlSkuToMainKey = getKey(row, new String[] { "mtrl_code", "sku_code" }, "main");
				// Non-point mode records, per material and SKU, which other mo plus main pairs use
				// it. Each pair is listed once.
				String moMainKey = getKey(row, "mo_code", "main_code");
				List<String> moMainList = new ArrayList<>();
				if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
					moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
				} else {
					otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
				}
				if (!moMainList.contains(moMainKey)) {
					moMainList.add(moMainKey);
				}

				List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
				if (otherMoCanMergeDataRow.exists(moMainKey)) {
					otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(moMainKey, List.class);
				}

				otherMoMtrlSkuMnMtrlList.add(row);
				otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuMnMtrlList);
			}
			List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
			moMnMtrlCanMergeList.add(row);

		});
		logger.debug("其它工单过滤可合并数据，end.");
	}

	/**
	 * 过滤当前工单可合并的物料需求
	 *
	 * @param curMoMnMtrlList 当前工单物料需求
	 * @param curMoCanMergeDataRow     当前工单可视为合并的物料
	 * @param otherMoMtrlSkuMergeRow      其它工单可视为合并的物料
	 */
	protected void screenCurMoCanMergeMnMtrlList(DataRow params, final List<DataRow> curMoMnMtrlList,
			DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, DataRow otherMoCanMergeDataRow) {
		// Same exclusions as for other orders.
		boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
		// 获取总需求
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
		logger.debug("当前工单过滤可合并数据，start.");
		DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
		for (DataRow row : curMoMnMtrlList) {
			// 需求表标识不合并的主料
			String moMainNotMergeKey = getKey(row, new String[] { "mn_code", "main_code" }, "not_merge");
			if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
				logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
				continue;
			}
			if (((4 == (row.getInt("mtrl_spcl"))) || (5 == (row.getInt("mtrl_spcl"))))
					&& (!isEqualsBomSide(params, row.getString("mo_code"), 0))) {
				logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
				continue;
			}
			// 选择的物料存在前加工不允许合并
			String mpworkSkuDataKey = getKey(row, "mo_code", "mtrl_code", "sku_code");
			if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
				logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"),
						row.getString("sku_code"), CoreUtils.objectToJson(row));
				continue;
			}
			if (isPointMtrlNeed) {
				// 存在主替料的物料不合并
				String moMtrlGrpKey = getKey(row, new String[] { "mn_code", "main_code" }, "mtrl_grp");
				List<String> mtrlCodes = new ArrayList<>();
				if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
					mtrlCodes = mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
				}
				if (mtrlCodes.size() > 1) {
					logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
					continue;
				}
				// Point mode additionally requires another order that passed screening to have the
				// same material and SKU.
				String mtrlSkuMergeKey = getKey(row, "mtrl_code", "sku_code");
				if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
					logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
					continue;
				}
			} else {
				// 不点单方式来处理合并物料
				String mtrlSkuToMainKey = getKey(row, new String[] { "mtrl_code", "sku_code" }, "main");
				// In non-point mode a row is marked mergeable even when no other order shares its
				// material and SKU. It then contributes only its own total.
				if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
					List<String> moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
					for (String moMainStr : moMainList) {
						// 相同主料只计算一次
						String curMainMergeMoMainStr = getKey(row, "mo_code", "main_code") + moMainStr;
						if (existsMergeRow.notExists(curMainMergeMoMainStr)) {
							String curMoMainCanMergeKey = getKey(row, new String[] { "mo_code", "main_code" },
									"cur_mo_merge");
							List<String> otherMoMainStrs = new ArrayList<>();
							if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
								otherMoMainStrs = otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
							}
							otherMoMainStrs.add(moMainStr);
							otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);
							existsMergeRow.setString(curMainMergeMoMainStr, "y");
						}
					}
				}
			}
			// Marks the row by global_id. calcMergeTnQtysForMoGrp uses this mark to split merge
			// from non-merge rows.
			curMoCanMergeDataRow.setString(row.getString("global_id"), "y");
			List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
			moMnMtrlCanMergeList.add(row);
		}
		logger.debug("当前工单过滤可合并数据，end.");
	}

	/**
	 * bom_side_row in params must hold an entry for moCode.
	 */
	protected boolean isEqualsBomSide(DataRow params, String moCode, int bomSide) {
		DataRow bomSideRow = params.getObject("bom_side_row", DataRow.class);
		if (bomSide == bomSideRow.getInt(moCode)) {
			return true;
		}
		return false;
	}

	/**
	 * Always true here.
	 */
	protected boolean isNotControlPosType() {
		return true;
	}

	/**
	 * Finds the next group order, by init_pbdate, that can still be picked. Without confirmation
	 * it asks the client with the first candidate that passes the order check. With confirmation
	 * it returns the first candidate with demand rows. Returns null when none qualify.
	 */
	@Override
	public String getMoGrpNextMo(DataRow params, String confirmCode) {
		DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);

		Date initPbdate = bsMoRow.getDate("init_pbdate");

		StringBuilder query = new StringBuilder();
		// 临时表
		addTempQuerySql(params, query);
		query.append(
				"select temp_mo.mo_code,temp_mo.init_pbdate from temp_mo \n");
		query.append(
				"left join bs_mo_sched on bs_mo_sched.org_code =temp_mo.org_code and bs_mo_sched.mo_code =temp_mo.mo_code \n");
		query.append("where temp_mo.org_code =:org_code and temp_mo.mo_stat <>4 \n");
		query.append("and temp_mo.is_cancel ='n' and temp_mo.is_over ='n'\n");
		// For mo_type 0, 1 or 2 the order must have include_pos equal to 1. Other types pass this
		// condition.
		query.append("and 1=(case when temp_mo.mo_type in (0,1,2) then temp_mo.include_pos else 1 end)\n");

		if (params.existsAndNotEmpty("phase_code")) {
			query.append("and temp_mo.phase_code=:phase_code\n");
		}
		if (params.existsAndNotEmpty("pl_code")) {
			query.append("and bs_mo_sched.pl_code=:pl_code\n");
		}
		query.append("order by temp_mo.init_pbdate \n");
		DataTable dataTable = masterDaoHelper.select(query.toString(), params);
		// 是否继续领料
		for (DataRowImpl row : dataTable.getRows()) {
			if (row.getString("mo_code").equals(bsMoRow.getString("mo_code"))) {
				continue;
			}
			// Strictly later orders only, so an order with the same init_pbdate is never offered.
			if (row.getDate("init_pbdate").after(initPbdate)) {
				// 组装校验条件
				DataRow checkParams = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, params, "org_code", "phase_code", "mo_code",
						"show_mtrl_mp_stat", "wp_code", "store_code", "storesub_code", "ob_rute", "is_rework_mp");
				BsUtils.copyNotBlankValue(params, checkParams, "mo_show_model", "mo_grp", "pl_code");
				checkParams.setString("mo_code", row.getString("mo_code"));

				DataRow bsPhaseRow = checkHelper.checkData("bs_phase", params, 1L);
				params.setInt("cal_res_type", bsPhaseRow.getInt("cal_res_type"));
				// An order that fails the check is skipped, not reported.
				try {
					checkStepSelectMoCodeForMo(checkParams);
				} catch (Exception e) {
					continue;
				}
				// 是否已确认继续领料
				if (!params.notExistsOrIsEmpty("confirm_next_mo") && !"n".equals(params.getString("confirm_next_mo"))) {
					// Reached only when confirm_next_mo is present, non-empty and not "n".
					DataRow newMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
					// 组合非必传参数
					checkParams.setString("phase_code", newMoRow.getString("phase_code"));
					checkParams.setString("mn_code", newMoRow.getString("mo_code"));
					checkParams.setString("ref_code", newMoRow.getString("mo_code"));
					// 工单组
					checkParams.setString("mo_grp", newMoRow.getString("mo_grp"));
					// 是否复合工单
					checkParams.setString("is_complex_mo", newMoRow.getString("is_complex_mo"));
					// 客户
					checkParams.setString("cust_code", getStringOrDefaultBlank(newMoRow, "cust_code"));
					// 成品型号
					checkParams.setString("prod_code", getStringOrDefaultBlank(newMoRow, "prod_code"));
					// 供应商
					checkParams.setString("sup_code", getStringOrDefaultBlank(newMoRow, "sup_code"));
					// 领料模式
					checkParams.setInt("mo_omtrl_type", newMoRow.getInt("mo_omtrl_type"));
					// 工单类型
					checkParams.setInt("mo_type", newMoRow.getInt("mo_type"));
					// 发料规则
					checkParams.setInt("fl_rule", newMoRow.getInt("fl_rule"));

					try {
						DataTable mpDataTable = getMpMnMtrlDtTable(checkParams);
						if (mpDataTable.isNotEmpty()) {
							return row.getString("mo_code");
						}
					} catch (Exception e) {
						continue;
					}

				} else {
					// The message code comes from the caller. The exception carries the key the
					// client must confirm.
					throw new ClientConfirmException("confirm_next_mo",
							messageHelper.getAsFormat(confirmCode, row.getString("mo_code")));
				}
			}
		}
		return null;
	}

	/**
	 * Collects mo plus material plus SKU keys that have pre-processing and stores them as
	 * mpwork_sku_row, which the merge screens require.
	 */
	protected DataRow getMpworkSkuAttr(DataRow params) {
		DataRow mpworkSkuDataRow = CaseSensitiveDataRowImpl.create();
		StringBuilder query = new StringBuilder();
		addTempQuerySql(params, query);
		addQueryMoMtrllocMpworkSkuSql(query);
		DataTable dataTable = masterDaoHelper.select(query.toString(), params);
		boolean isMatchMo = dataTable.stream()
				.anyMatch((row) -> params.getString("mo_code").equals(row.getString("mo_code")));
		// 非返工工单
		if (!isMatchMo && "y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
			// A rework pick requires the current order to appear in the result.
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586", params.getString("mo_code")));
		}
		dataTable.forEach(row -> {
			String key = getKey(row, "mo_code", "mtrl_code", "sku_code");
			mpworkSkuDataRow.setString(key, "y");
		});
		params.setObject("mpwork_sku_row", mpworkSkuDataRow);
		return mpworkSkuDataRow;
	}

	/**
	 * After the base material scan check, the scanned code must also be a demand within the order
	 * group.
	 */
	@Override
	protected void checkStepScanCodeForMtrlCode(DataRow params) {
		super.checkStepScanCodeForMtrlCode(params);
		checkMnMtrlExistsForMtrlCodeForMoGrp(params, params.getString("scan_code"));
	}

	/**
	 * Re-runs the step checks in the order the client walks them. The external LPN step runs only
	 * when ext_lpn is given.
	 */
	@Override
	public void checkBeforeSave(DataRow params) {
		checkStepSelectMoCode(params);
		checkStepSelectMtrlTable(params);
		if (params.existsAndNotEmpty("ext_lpn")) {
			checkStepScanExtLpn(params);
		}
		checkStepScanCode(params);
		checkStepSelectLpnStockTable(params);
		checkStepScanSelectOutQty(params);
	}

	@Override
	public String getCheckUserMtrlPowerParamsKey() {
		return getBaseWmsRecommendService().getCheckUserMtrlPowerParamsKey();
	}

}
