/*
 * Validates and saves the issue of scanned LPN stock against a wms_aux document and the bs_mo
 * order named by its mn_code, overriding hooks of BaseWmsMoMpByLpnService. Check steps run in
 * order: selecting the order fills params from wms_aux and bs_mo, selecting a material row checks
 * that row, and scanning an LPN either handles a whole pack (scan_lpn_type 2) or runs the chain in
 * checkStepScanLpnForSeqLpn. Every step reads and writes one shared params DataRow, so keys such
 * as sel_sku_code, sel_lotno, dosage, main_code and old_audit_uncmp_qty set by earlier checks feed
 * later checks and saveByLpnForSeqLpn. Saving updates the LPN stock, adds a wms_aux_lpn row,
 * reduces the open quantity of the wms_aux_mtrl line, closes wms_aux when no line stays open, and
 * writes queue, transaction and log data. Recommendations come from WmsAuxSupplyRecommendService
 * with recommend_type 1, 2 or 5.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses supply the remaining hooks; most methods here are protected or override the base
 * flow, so call order is set by the base class's step methods.
 */
public class BaseWmsAuxSupplyByLpnService extends BaseWmsMoMpByLpnService {

	/**
	 * Protected so subclasses can reuse it; here it only supplies the material table used by the
	 * pack-LPN check through getMpLpnStockDtForMnMtrlDtTableForMpInit.
	 */
	@Autowired
	protected WmsAuxSupplyCountService wmsAuxSupplyCountService;
	/**
	 * Used directly for recommendations and also handed to the base class through
	 * getBaseWmsRecommendService.
	 */
	@Autowired
	private WmsAuxSupplyRecommendService wmsAuxSupplyRecommendService;

	@Override
	protected WmsAuxSupplyRecommendService getBaseWmsRecommendService() {
		return wmsAuxSupplyRecommendService;
	}

	/**
	 * Builds the column sets that anyMatchSelectRow compares between the scan and the selected
	 * row. Example: a selected row with pos_code and is_use_sku "y" gives [mtrl_code, dev_code,
	 * sub_code, pos_code, sku_code] then [mtrl_code, sku_code]; a row with neither pos_code nor
	 * wu_code gives only [mtrl_code], and sku is not compared.
	 */
	@Override
	protected void checkBlindEqualsSelectRowAfter(DataRow params) {
		List<String[]> list = new ArrayList<>();
		List<String> primaryKeys = new ArrayList<>();
		DataRow selRow = getSelectTableRow(params);
		if (selRow.exists("pos_code")) {
			primaryKeys.add("mtrl_code");
			primaryKeys.addAll(Arrays.asList("dev_code", "sub_code", "pos_code"));
		}
		if (selRow.exists("wu_code")) {
			primaryKeys.add("mtrl_code");
			primaryKeys.addAll(Arrays.asList("dev_code", "wp_code", "wu_code"));
		}

		// No position columns on the selected row: the only set is mtrl_code, regardless of
		// is_use_sku.
		if (primaryKeys.isEmpty()) {
			primaryKeys.add("mtrl_code");
			list.add(primaryKeys.toArray(new String[0]));
		} else {
			// With position columns, a second, looser set is added after the full one, with
			// sku_code only when the material uses SKUs.
			if ("y".equals(params.getString("is_use_sku"))) {
				primaryKeys.add("sku_code");
				list.add(primaryKeys.toArray(new String[0]));
				list.add(new String[] { "mtrl_code", "sku_code" });
			} else {
				list.add(primaryKeys.toArray(new String[0]));
				list.add(new String[] { "mtrl_code" });
			}
		}

		anyMatchSelectRow(list, params);
	}

	/**
	 * Entry step for the order: fills params with the wms_aux reference and the order's attributes
	 * that later checks and getMpMnMtrlDtTable read, then runs the subclass hook.
	 */
	@Override
	public void checkStepSelectMoCode(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code" },
				2 | 1);// 检查业务数据
		// ob_rute decides the ORDER BY of getMpMnMtrlDtTable; without a value it falls back to
		// ordering by material.
		if (params.notExistsOrIsEmpty("ob_rute")) {
			params.setString("ob_rute", "mtrl_code");
		}
		DataRow wmsAuxRow = checkHelper.checkData("wms_aux", params, 6556673L);
		// mn_code and mo_code both take the wms_aux mn_code, so the bs_mo lookup just below finds
		// the order by that document's mn_code.
		params.setString("ref_code", wmsAuxRow.getString("wms_aux_code"));
		params.setString("mn_code", wmsAuxRow.getString("mn_code"));
		params.setString("mo_code", wmsAuxRow.getString("mn_code"));
		DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1 | 0x2000);
		checkMoIsTfLock(bsMoRow);
		if (params.existsAndNotEmpty("store_code")) {
			checkHelper.checkData("bs_store", params, 2425353L);// 仓库
		}
		if (params.existsAndNotEmpty("storesub_code")) {
			checkHelper.checkData("bs_storesub", params, 1 | 8);
		}
		// pl_code is only filled from bs_mo_sched when the caller sent none; the lookup here may
		// return null, in which case pl_code stays unset.
		if (params.notExistsOrIsEmpty("pl_code")) {
			DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", params, 0);
			if (bsMoSchedRow != null) {
				params.setString("pl_code", bsMoSchedRow.getString("pl_code"));
			}
		}
		params.setString("phase_code", bsMoRow.getString("phase_code"));
		params.setNull("mo_grp");
		params.setString("is_complex_mo", bsMoRow.getString("is_complex_mo"));
		params.setString("cust_code", getStringOrDefaultBlank(bsMoRow, "cust_code"));
		params.setString("prod_code", getStringOrDefaultBlank(bsMoRow, "prod_code"));
		params.setString("sup_code", getStringOrDefaultBlank(bsMoRow, "sup_code"));
		params.setInt("mo_omtrl_type", bsMoRow.getInt("mo_omtrl_type"));
		params.setInt("mo_type", bsMoRow.getInt("mo_type"));
		params.setInt("fl_rule", bsMoRow.getInt("fl_rule"));
		params.setInt("include_pos", bsMoRow.getInt("include_pos"));
		// phase_type is looked up from bs_phase using the phase_code copied from bs_mo just above,
		// so that copy must come first.
		if (params.notExistsOrIsEmpty("phase_type")) {
			DataRow bsPhaseRow = checkHelper.checkData("bs_phase", params, 1);
			params.setInt("phase_type", bsPhaseRow.getInt("phase_type"));
		}
		// aux_type is fixed to 3 before the subclass hook runs.
		params.setInt("aux_type", 3);
		checkStepSelectMoCodeAfter(params);
	}

	/**
	 * Re-validates the wms_aux and order on each call and copies the selected row's material into
	 * params; main_code starts as the material itself and may be replaced later by
	 * checkLpnSkuAndLotnoByWmsAuxSupply.
	 */
	@Override
	public void checkStepSelectMtrlTable(DataRow params) {
		DataRow selRow = getSelectTableRow(params);
		// 检查业务数据
		checkHelper.checkData("wms_aux", params, 3073L);
		if (params.existsAndNotEmpty("mo_code")) {
			DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 14337L);
			checkMoIsTfLock(bsMoRow);
		}
		params.setString("mtrl_code", selRow.getString("mtrl_code"));
		params.setString("main_code", selRow.getString("mtrl_code"));
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
		params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
		// The process-step check only runs when both an order and a wp_code on the selected row
		// are present.
		if (params.existsAndNotEmpty("mo_code")
				&& selRow.existsAndNotEmpty("wp_code")) {
			DataRow checkParams = DataRowImpl.create();
			BsUtils.copyNotBlankValue(params, checkParams, "org_code", "mo_code");
			BsUtils.copyNotBlankValue(selRow, checkParams, "wp_code");
			checkWpInMoProgWp(checkParams);
		}
	}

	/**
	 * Passes when any progress row of the step is neither status 4 nor cancelled; otherwise looks
	 * at any progress row and rejects a cancelled step (bs.msg.2159) or one in status 4. A step
	 * with no progress rows at all passes.
	 */
	private void checkWpInMoProgWp(DataRow checkParams) {
		// 查出一条工序状态不为4且未取消的数据
		String sql = "select b.wp_code,a.wp_stat,a.is_cancel \n" +
				"from bs_mo_prog_wp a \n" +
				"inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
				"where b.org_code=:org_code \n" +
				"  and b.mo_code=:mo_code\n" +
				"  and b.wp_code=:wp_code and a.wp_stat<>4 and a.is_cancel='n'";
		DataRow oneRow = masterDaoHelper.selectOne(sql, checkParams);
		if (oneRow != null) {
			return;
		}
		sql = "select b.wp_code,a.wp_stat,a.is_cancel \n" +
				"from bs_mo_prog_wp a \n" +
				"inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
				"where b.org_code=:org_code \n" +
				"  and b.mo_code=:mo_code\n" +
				"  and b.wp_code=:wp_code";
		// 没有满足条件的数据
		oneRow = masterDaoHelper.selectOne(sql, checkParams);
		// No progress rows for this step at all: nothing to reject.
		if (oneRow == null) {
			return;
		}
		// 取第一条
		if ("y".equals(oneRow.getString("is_cancel"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2159", checkParams.getString("wp_code")));
		} else if (4 == oneRow.getInt("wp_stat")) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(oneRow, "wp_code", "wp_stat"));
		}
	}

	/**
	 * Hook used by the pack-LPN check to list the document's material needs through the count
	 * service.
	 */
	@Override
	protected DataTable getMpLpnStockDtForMnMtrlDtTableForMpInit(DataRow checkParams) {
		return wmsAuxSupplyCountService.getMnMtrlDtTableDataForMpInit(checkParams);
	}

	/**
	 * Asks the recommend service for a list (recommend_type 2) for the selected row and returns it
	 * under recommend_dt_table.
	 */
	@Override
	public DataRow getRecommendDt(DataRow params) {
		DataRow recParams = DataRowImpl.create();
		recParams.setInt("recommend_type", 2);
		BsUtils.copyNotBlankValue(params, recParams, "org_code", "wms_aux_code",
				"mo_code", "phase_type", "include_pos",
				"store_code", "storesub_code");

		DataRow selectRow = getSelectTableRow(params);
		recParams.setObject("sel_row", selectRow);

		DataRow recDataRow = wmsAuxSupplyRecommendService.recommend(recParams);

		DataRow result = DataRowImpl.create();
		result.setObject("recommend_dt_table", recDataRow.getObject("_result_"));
		return result;
	}

	/**
	 * Same inputs as getRecommendDt but with recommend_type 1, returning the _result_ value itself
	 * as a single DataRow.
	 */
	@Override
	public DataRow getRecommendOne(DataRow params) {
		DataRow recParams = DataRowImpl.create();
		recParams.setInt("recommend_type", 1);
		BsUtils.copyNotBlankValue(params, recParams, "org_code", "wms_aux_code",
				"mo_code", "phase_type", "include_pos",
				"store_code", "storesub_code");

		DataRow selectRow = getSelectTableRow(params);
		recParams.setObject("sel_row", selectRow);

		DataRow recDataRow = wmsAuxSupplyRecommendService.recommend(recParams);
		return recDataRow.getObject("_result_", DataRow.class);
	}

	/**
	 * Re-runs the material-row step first so mtrl_code, main_code and mg_type in params match the
	 * current selection before the LPN code is parsed.
	 */
	@Override
	public void checkStepScanLpn(DataRow params) {
		checkStepSelectMtrlTable(params);

		analysisLpnQrcode(params);
		// scan_lpn_type 2 (set by analysisLpnQrcode or the caller) takes the pack path; every
		// other value takes the single-LPN chain.
		if (2 == params.getInt("scan_lpn_type")) {
			checkStepScanLpnForPackLpn(params);
		} else {
			checkStepScanLpnCommon(params);
		}
	}

	/**
	 * 检查步骤扫描包装箱号
	 *
	 */
	private void checkStepScanLpnForPackLpn(DataRow params) {
		// For a pack whose LPNs all qualify, the save needs explicit client consent: with
		// pack_lpn_out_flag present and not "n", the LPN list is kept in params for saveByExtLpn
		// and is_save is set; otherwise a ClientConfirmException keyed on pack_lpn_out_flag is
		// raised. A pack that does not qualify returns without either.
		DataTable lpnStockTable = checkStepScanLpnForPackLpnCommon(params);
		if (isAllSeqLpn(params)) {
			if (!params.notExistsOrIsEmpty("pack_lpn_out_flag")
					&& !"n".equals(params.getString("pack_lpn_out_flag"))) {
				params.setObject("bs_lpn_stock_table", lpnStockTable);
				params.setString("is_save", "y");
				return;
			}
			throw new ClientConfirmException("pack_lpn_out_flag",
					messageHelper.getAsFormat("wms.msg.0954", params.getString("scan_lpn")));
		}
	}

	/**
	 * Returns the pack's LPN table when it is non-empty and isAllSeqLpn holds; otherwise checks
	 * that at least one LPN material belongs to the document and returns an empty table.
	 */
	private DataTable checkStepScanLpnForPackLpnCommon(DataRow params) {
		String lpn = params.getString("scan_lpn");
		DataTable dataTable = getAllSeqLpnForPackLpn(params);
		if (dataTable.isNotEmpty() && isAllSeqLpn(params)) {
			return dataTable;
		}

		// 校验物料是否存在于电子表单中
		DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("phase_code", getStringOrDefaultBlank(params, "phase_code"));
		checkParams.setString("mo_code", params.getString("mo_code"));
		// mn_code is set from mo_code so the bs_mn_mtrl query further down reads the order's own
		// material list.
		checkParams.setString("mn_code", params.getString("mo_code"));
		checkParams.setString("wms_aux_code", params.getString("wms_aux_code"));
		DataTable mnMtrlTable = getMpLpnStockDtForMnMtrlDtTableForMpInit(checkParams);
		mnMtrlTable.forEach(row5 -> {
			// Only needs rows with mg_type 1 count at this first stage.
			if (1 == row5.getInt("mg_type")) {
				mnMtrlMap.setString(row5.getString("mtrl_code"), "y");
			}
		});

		DataRow hasMtrlRow = dataTable.stream().filter(row5 -> mnMtrlMap.exists(row5.getString("mtrl_code"))).findAny()
				.orElse(null);
		// If no pack material is among those needs, it must appear in both wms_aux_mtrl and
		// bs_mn_mtrl; each miss throws wms.msg.0955, naming the source through wave_ref_type 9 or
		// 10.
		if (hasMtrlRow == null) {
			// 用料需求中没有物料代码,则校验应采表
			String sql = "select mtrl_code from wms_aux_mtrl where org_code=:org_code and wms_aux_code=:wms_aux_code";
			DataTable auxMtrlTable = masterDaoHelper.select(sql, checkParams);

			mnMtrlMap.clear();
			auxMtrlTable.forEach(row5 -> mnMtrlMap.setString(row5.getString("mtrl_code"), "y"));
			hasMtrlRow = dataTable.stream().filter(row5 -> mnMtrlMap.exists(row5.getString("mtrl_code"))).findAny()
					.orElse(null);
			if (hasMtrlRow == null) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0955", lpn,
						columnMapHelper.getColumnValueName("wave_ref_type", 9), params.getString("wms_aux_code")));
			}

			// 校验领料单据
			sql = "select mtrl_code from bs_mn_mtrl where org_code=:org_code and mn_code=:mn_code";
			DataTable moMnMtrlTable = masterDaoHelper.select(sql, checkParams);

			mnMtrlMap.clear();
			moMnMtrlTable.forEach(row5 -> mnMtrlMap.setString(row5.getString("mtrl_code"), "y"));
			hasMtrlRow = dataTable.stream().filter(row5 -> mnMtrlMap.exists(row5.getString("mtrl_code"))).findAny()
					.orElse(null);
			if (hasMtrlRow == null) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0955", lpn,
						columnMapHelper.getColumnValueName("wave_ref_type", 10), params.getString("wms_aux_code")));
			}
		}
		return new DataTable();
	}

	/**
	 * Runs the single-LPN checks and the custom patch hook before the after-hook.
	 */
	@Override
	public void checkStepScanLpnCommon(DataRow params) {
		checkStepScanLpnForSeqLpn(params);

		checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForPatchApi(params));

		// When an LPN has been chosen (select_lpn_id) but no select_out_qty has been sent yet,
		// checkStepScanLpnAfter is skipped.
		if (params.existsAndNotEmpty("select_lpn_id")
				&& params.notExists("select_out_qty")) {
			return;
		}
		checkStepScanLpnAfter(params);
	}

	/**
	 * Ordered chain of checks for one LPN; later checks read params keys written by earlier ones,
	 * so reordering them changes results.
	 */
	protected void checkStepScanLpnForSeqLpn(DataRow params) {
		DataRow lpnStockRow = checkLpnStockAttr(params);

		checkStoreCodeAndStoresubCode(params, lpnStockRow);

		// The chosen quantity replaces the stock quantity for the checks below; split_out_qty is
		// applied second and wins when both are sent.
		if (params.exists("select_out_qty")) {
			lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
		}
		if (params.exists("split_out_qty")) {
			lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
		}
		// 物料检查
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0);
		// The lookup is made with flag 0 and may return null or an empty row, which is turned into
		// wms.msg.0918 naming the LPN, material and org.
		if (mtrlRow == null || mtrlRow.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918", lpnStockRow.getString("lpn"),
					lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")));
		}
		params.setInt("mtrl_spcl", mtrlRow.getInt("mtrl_spcl"));
		params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
		// is_use_sku is also stored in params because checkLpnSkuAndLotnoByWmsAuxSupply and
		// addBsMnLpnDtoAfter branch on it.
		if ("n".equals(mtrlRow.getString("is_use_sku"))) {
			lpnStockRow.setNull("sku_code");// 物料不启用规格时不允许存在规格
		}

		// 物料原因码检查
		if ("y".equals(params.getString("is_check_rc"))) {
			checkRcData(params, lpnStockRow);
		} else {
			setRcDataInParams(params, lpnStockRow);
		}

		// MSD物料过期检查
		if ("y".equals(params.getString("is_check_msd"))) {
			checkMsdOverDueData(lpnStockRow);
		}

		if ("y".equals(params.getString("is_check_ts_lock"))) {
			checkTsLockData(lpnStockRow);
		}

		checkErpLotnoData(params, lpnStockRow);
		checkExtLpnAndLpnRalation(params, lpnStockRow);

		// 检查物料用量
		DataTable dsMnTable = checkMoMnMtrlQty(params);

		// 校验物料在电子单据是否存在且数量足够
		checkMtrlExistsInWmsAux(params, lpnStockRow);

		checkIsInMnStore(params, lpnStockRow);

		// 检查PCB板和辅料是否允许上料
		checkMtrlSpclForPcbAndMa(params, lpnStockRow);

		// 校验电子表单中工序位置数据有效性
		checkWpCodeNotCancleAttr(params);

		// 检查批次与规格
		checkLpnSkuAndLotnoByWmsAuxSupply(params, lpnStockRow, dsMnTable);

		// 检查LPN推荐有效性
		checkLpnByWmsAuxSupplyRecommendValid(params, lpnStockRow);

		// 检查需求量
		checkLpnStockQtyByWmsAuxSupply(params, lpnStockRow);
	}

	/**
	 * 物料用量校验
	 *
	 */
	private void checkLpnStockQtyByWmsAuxSupply(DataRow params, DataRow lpnStockRow) {
		// Compares the LPN quantity with the open document quantity and hands any excess to
		// checkSplitLpn. Example: lpn_qty 500 against old_audit_uncmp_qty 300 builds a message
		// with 500 and 300; an open quantity of -20 is shown as 0. max_need_qty is set to the open
		// quantity in every case that gets past this check.
		boolean isSkipOver = isSkipOverCheck(params);
		BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
		BigDecimal subMnQty = params.getNumeric("old_audit_uncmp_qty");
		if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
			String errorMsg = messageHelper.getAsFormat("wms.msg.0881", lpnStockRow.getString("mtrl_code"),
					lpnQty, subMnQty.max(BigDecimal.ZERO));
			// Message wms.msg.0881 is used for mg_type 1 and wms.msg.0883 for any other mg_type.
			if (1 != params.getInt("mg_type")) {
				errorMsg = messageHelper.getAsFormat("wms.msg.0883", lpnStockRow.getString("mtrl_code"),
						lpnQty, subMnQty.max(BigDecimal.ZERO));
			}
			checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
		}
		params.setNumeric("max_need_qty", subMnQty);
	}

	/**
	 * 检查PCB板和辅料是否允许上料
	 *
	 */
	private void checkMtrlSpclForPcbAndMa(DataRow params, DataRow lpnStockRow) {
		// mtrl_spcl 4 asks bsGetPcbCanUseTag and mtrl_spcl 5 asks bsGetAuxCanUseTag for the order;
		// a tag of 2 rejects the LPN.
		if (4 == params.getInt("mtrl_spcl")) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("aorg_code", params.getString("org_code"));
			checkParams.setString("amo_code", params.getString("mo_code"));
			DataRow pcbRow = bsService.bsGetPcbCanUseTag(checkParams);
			if (2 == pcbRow.getInt("pcb_tag")) {
				throwCannotMpMtrlSpclForPcbOrMa(params, lpnStockRow);
			}
		}
		if (5 == params.getInt("mtrl_spcl")) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("aorg_code", params.getString("org_code"));
			checkParams.setString("amo_code", params.getString("mo_code"));
			DataRow auxRow = bsService.bsGetAuxCanUseTag(checkParams);
			if (2 == auxRow.getInt("aux_tag")) {
				throwCannotMpMtrlSpclForPcbOrMa(params, lpnStockRow);
			}
		}
	}

	/**
	 * Names the board side from bs_mo_smt: bom_side 1 is shown with the label for value 2, 2 with
	 * the label for value 1, and any other value with the label for 0.
	 */
	private void throwCannotMpMtrlSpclForPcbOrMa(DataRow params, DataRow lpnStockRow) {
		DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", params, 1);
		String bomSideMsg = columnMapHelper.getColumnValueName("bom_side", 0);
		if (1 == bsMoSmtRow.getInt("bom_side")) {
			bomSideMsg = columnMapHelper.getColumnValueName("bom_side", 2);
		}
		if (2 == bsMoSmtRow.getInt("bom_side")) {
			bomSideMsg = columnMapHelper.getColumnValueName("bom_side", 1);
		}
		throw new BusinessException(messageHelper.getAsFormat("wms.msg.1268", lpnStockRow.getString("mtrl_code"),
				columnMapHelper.getColumnValueName("mtrl_spcl", params.getInt("mtrl_spcl")), bomSideMsg));
	}

	/**
	 * Rejects an LPN outside the order's issue stores with wms.msg.1266, naming the LPN, material
	 * or lot column.
	 */
	@Override
	protected void checkIsInMnStoreThrowExceptionMsg(DataRow params, DataRow lpnStockRow) {
		throw new BusinessException(
				messageHelper.getAsFormat("wms.msg.1266", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
	}

	/**
	 * 校验LPN工序位置是否存在于电子表单、工序存在且未取消
	 *
	 */
	protected void checkWpCodeNotCancleAttr(DataRow params) {
		// Same process-step rule as checkWpInMoProgWp, preceded by a check that the step appears
		// in bs_mo_mtrlloc for this order (bs.msg.2155).
		DataRow selRow = getSelectTableRow(params);

		// 值为“-”时,不需要校验
		if (selRow.existsAndNotEmpty("wp_code") && !"-".equals(selRow.getString("wp_code"))) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("mo_code", params.getString("mo_code"));
			checkParams.setString("org_code", params.getString("org_code"));
			checkParams.setString("wp_code", selRow.getString("wp_code"));
			String sql = "select 1 from bs_mo_mtrlloc where wp_code=:wp_code and org_code=:org_code and mo_code=:mo_code";
			if (!masterDaoHelper.hasData(sql, checkParams)) {
				throw new BusinessException(
						messageHelper.getAsFormat("bs.msg.2155", checkParams.getString("wp_code"), checkParams.getString("mo_code")));
			}

			// 查出一条工序状态不为4且未取消的数据
			sql = "select b.wp_code,a.wp_stat,a.is_cancel \n" +
					"from bs_mo_prog_wp a \n" +
					"inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
					"where b.org_code=:org_code \n" +
					"  and b.mo_code=:mo_code\n" +
					"  and b.wp_code=:wp_code and a.wp_stat<>4 and a.is_cancel='n'";
			DataRow oneRow = masterDaoHelper.selectOne(sql, checkParams);
			if (oneRow != null) {
				return;
			}
			sql = "select b.wp_code,a.wp_stat,a.is_cancel \n" +
					"from bs_mo_prog_wp a \n" +
					"inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
					"where b.org_code=:org_code \n" +
					"  and b.mo_code=:mo_code\n" +
					"  and b.wp_code=:wp_code";
			// 没有满足条件的数据
			oneRow = masterDaoHelper.selectOne(sql, checkParams);
			if (oneRow == null) {
				return;
			}
			// 取第一条
			if ("y".equals(oneRow.getString("is_cancel"))) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2159", checkParams.getString("wp_code")));
			} else if (4 == oneRow.getInt("wp_stat")) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(oneRow, "wp_code", "wp_stat"));
			}
		}
	}

	/**
	 * Returns the bs_mo_mtrlloc SKU codes that bsGetDiffSkuValue finds compatible with the LPN's
	 * SKU; an empty result from that call counts as compatible. Returns an empty list when the
	 * material does not use SKUs or the order has include_pos 0.
	 */
	protected List<String> checkMtrlSkuExistsInWmsAux(DataRow params, DataRow lpnStockRow) {
		List<String> blindSkuList = new ArrayList<>();
		if ("n".equals(params.getString("is_use_sku"))) {
			return blindSkuList;
		}
		checkMnMtrlExists(params, lpnStockRow);
		if (0 == params.getInt("include_pos")) {
			return blindSkuList;
		}

		StringBuilder query = new StringBuilder();
		query.append("select bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.sku_code  \n");
		query.append("from bs_mo_mtrlloc\n");
		query.append("where bs_mo_mtrlloc.mo_code=:mo_code and bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
		DataTable dataTable = masterDaoHelper.select(query.toString(), params);
		// No location rows for the material: wms.msg.1220 when isMgTypeForLpn holds, otherwise
		// wms.msg.0414.
		if (dataTable.isEmpty()) {
			if (isMgTypeForLpn()) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"),
						lpnStockRow.getString("mtrl_code"), params.getString("mo_code")));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", lpnStockRow.getString("mtrl_code"),
						params.getString("mo_code")));
			}
		}
		DataRow existsRow = CaseSensitiveDataRowImpl.create();
		boolean isExistsSku = false;
		for (DataRowImpl row : dataTable.getRows()) {
			if (row.existsAndNotEmpty("sku_code")) {
				isExistsSku = true;
			}
			DataRow inParams = DataRowImpl.create();
			inParams.setString("aorg_code", params.getString("org_code"));
			inParams.setString("amtrl_code", params.getString("mtrl_code"));
			inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
			inParams.setString("ato_sku_code", row.getString("sku_code"));
			// Pairs already compared are cached under this key as "y" or "n", so bsGetDiffSkuValue
			// runs once per pair; a cached "y" adds the row's SKU again, so the list can repeat a
			// code.
			String key = getKey(inParams, "ato_sku_code", "afm_sku_code");
			if (existsRow.exists(key)) {
				if ("y".equals(existsRow.getString(key))) {
					blindSkuList.add(row.getString("sku_code"));
				}
			} else {
				DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
				if (skuDataTable.isEmpty()) {
					blindSkuList.add(row.getString("sku_code"));
					existsRow.setString(key, "y");
				} else {
					existsRow.setString(key, "n");
				}
			}
		}
		// Some location row has a SKU but none matched: wms.msg.0910 when the LPN has no SKU, else
		// wms.msg.1244.
		if (isExistsSku && blindSkuList.isEmpty()) {
			if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
						getLpnOrMtrlOrLotno(lpnStockRow)));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1244", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
						getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sku_code"),
						params.getString("mo_code")));
			}
		}
		// No location row carries a SKU: the strategy value 2 marks not_control_sku "y" in params.
		if (!isExistsSku) {
			int mesp0121 = wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, null, null);
			if (2 == mesp0121) {
				params.setString("not_control_sku", "y");
			}
		}
		return blindSkuList;
	}

	/**
	 * 校验物料需求
	 *
	 */
	protected void checkMtrlExistsInWmsAux(DataRow params, DataRow lpnStockRow) {
		// Rejects a material with no wms_aux_mtrl line, an LPN already recorded on this document
		// in wms_aux_lpn (wms.msg.0696), and a line with nothing left open.
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("wms_aux_code", params.getString("wms_aux_code"));
		BsUtils.copyNotBlankValue(lpnStockRow, checkParams, "mtrl_code", "lpn_id");

		StringBuilder query = new StringBuilder();
		query.append("select seq, audit_qty, audit_cmp_qty, audit_uncmp_qty\n");
		query.append("from wms_aux_mtrl\n");
		query.append("where org_code =:org_code and wms_aux_code =:wms_aux_code and mtrl_code =:mtrl_code\n");
		DataRow wmsAuxMtrlRow = masterDaoHelper.selectOne(query.toString(), checkParams);
		if (wmsAuxMtrlRow == null) {
			throwMtrlNotExistsInMnException(params, lpnStockRow);
		}

		// lpn_id is only copied when not blank, so without it the duplicate-LPN query is skipped.
		if (checkParams.existsAndNotEmpty("lpn_id")) {
			query = new StringBuilder();
			query.append("select 1\n");
			query.append("from wms_aux_lpn\n");
			query.append("where org_code =:org_code and wms_aux_code =:wms_aux_code and lpn_id =:lpn_id\n");
			if (masterDaoHelper.hasData(query.toString(), checkParams)) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0696",
						getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
			}
		}

		// 数量已经领取完毕
		if (NumberUtils.lessEqual(wmsAuxMtrlRow.getNumeric("audit_uncmp_qty"), BigDecimal.ZERO)) {
			if (isMgTypeForLpn()) {
				throw new BusinessException(
						messageHelper.getAsFormat("wms.msg.1267", lpnStockRow.getString("mtrl_code")));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1350", lpnStockRow.getString("mtrl_code"),
						columnMapHelper.getColumnValueName("wave_ref_type", 9),
						params.getString("wms_aux_code")));
			}
		}
		// The line's seq and quantities go into params as old values; the quantity check,
		// setThirdOrMesParams and updateWmsAuxMtrlDt read them.
		BsUtils.setOldColumnCodeAndValueFromRow(params, wmsAuxMtrlRow, "seq", "audit_qty", "audit_cmp_qty",
				"audit_uncmp_qty");
	}

	/**
	 * 检查物料用量
	 *
	 */
	protected DataTable checkMoMnMtrlQty(DataRow params) {
		// Loads the order's need rows for the material, one per positive bs_mn_opts SKU row (or
		// one row with null SKU columns), and checks the need is usable and that SKU splits add
		// up.
		boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, "mo_code", "org_code",
				"mtrl_code");

		StringBuilder query = new StringBuilder();
		query.append(
				"select a.dosage,a.is_main,a.mn_code,a.tn_qty,a.tn_qty_s,a.main_code,a.mtrl_code,b.sup_code, c.mo_code,c.prod_code,c.cust_code,b.sku_code,b.lotno,b.sku_mn_qty \n");
		// Per need line (mn_code, seq) this sums the SKU split quantities; a line with no split
		// rows gets null, which the final loop skips.
		query.append(",sum(b.sku_mn_qty) over(partition by a.mn_code,a.seq) sku_mn_qtys \n");
		query.append("from bs_mn_mtrl a \n");
		query.append("left join bs_mn_opts b on a.org_code=b.org_code and a.mn_code=b.mn_code and  a.seq=b.seq and b.sku_mn_qty>0 \n");
		query.append("inner join bs_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n");
		query.append("where a.org_code=:org_code \n");
		query.append("  and a.mn_code =:mo_code   and a.mtrl_code=:mtrl_code \n");

		DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1257", checkParams.getString("mtrl_code"),
					checkParams.getString("mo_code")));
		}

		// A positive tn_qty on the material itself is enough; failing that, unless isPointMtrlNeed
		// holds, the query below passes when rows sharing a main_code with this material have a
		// tn_qty sum above zero.
		boolean isMatch = dataTable.stream().anyMatch(row -> NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO));
		if (!isMatch && !isPointMtrl) {
			query = new StringBuilder();
			query.append("select 1\n");
			query.append("from bs_mn_mtrl x\n");
			query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
			query.append("where x.org_code=:org_code and x.mn_code =:mo_code \n");
			query.append("having sum(x.tn_qty)>0\n");
			isMatch = masterDaoHelper.hasData(query.toString(), checkParams);
		}
		if (!isMatch) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1240", params.getString("mtrl_code"),
					params.getString("mo_code")));
		}

		// Example: tn_qty 100 with split rows of 60 and 30 gives sku_mn_qtys 90 and raises
		// wms.msg.1242.
		dataTable.forEach(row -> {
			if (row.existsAndNotNull("sku_mn_qtys")
					&& NumberUtils.notEqual(row.getNumeric("tn_qty"), row.getNumeric("sku_mn_qtys"))) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1242", params.getString("mtrl_code"),
						params.getString("mo_code"), row.getNumeric("sku_mn_qtys"), row.getNumeric("tn_qty")));
			}
		});
		return dataTable;
	}

	/**
	 * 检查LPN推荐有效性
	 *
	 */
	private void checkLpnByWmsAuxSupplyRecommendValid(DataRow params, DataRow lpnStockRow) {
		// Re-runs the recommendation with recommend_type 5 for this exact LPN, SKU and lot; the
		// returned row is not used. It reads sel_sku_code and sel_lotno, so it must run after
		// checkLpnSkuAndLotnoByWmsAuxSupply.
		if (params.existsAndNotEmpty("is_skip_rec_check") && "y".equals(params.getString("is_skip_rec_check"))) {
			return;
		}
		DataRow recParams = DataRowImpl.create();
		recParams.setInt("recommend_type", 5);
		BsUtils.copyNotBlankValue(params, recParams, "org_code", "wms_aux_code",
				"mo_code", "phase_type", "include_pos",
				"lpn_id", "is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock",
				"is_check_lpn_lock_type", "scan_lpn_type", "scan_lpn");

		DataRow selectRow = getSelectTableRow(params);
		recParams.setObject("sel_row", selectRow);
		if (params.existsAndNotEmpty("sel_sku_code")) {
			recParams.setString("sku_code", params.getString("sel_sku_code"));
		}
		if (params.existsAndNotEmpty("sel_lotno")) {
			recParams.setString("lotno", params.getString("sel_lotno"));
		}
		// led_sup_code is copied whenever the key exists, even when blank, unlike the copied keys
		// above.
		if (params.exists("led_sup_code")) {
			recParams.setString("led_sup_code", params.getString("led_sup_code"));
		}
		// The store comes from the scanned LPN's stock row, not from the store chosen in params.
		recParams.setString("store_code", lpnStockRow.getString("store_code"));

		wmsAuxSupplyRecommendService.recommend(recParams);
	}

	/**
	 * 检查规格及批次以及料号批次控管模型
	 *
	 */
	private void checkLpnSkuAndLotnoByWmsAuxSupply(DataRow params, DataRow lpnStockRow, DataTable dsMnTable) {
		// Narrows dsMnTable to the need rows the LPN may fill by SKU, then by lot, and sets
		// sel_sku_code, sel_lotno, dosage, main_code and is_main in params for the save.
		DataRow selRow = getSelectTableRow(params);
		if ("y".equals(params.getString("is_use_sku"))) {
			boolean checkLocPosSku = selRow.existsAndNotEmpty("main_code");
			boolean isNotControlSku = false;
			// With a main_code on the selected row, only need rows with the same main_code,
			// mtrl_code and sku_code and a positive sku_mn_qty are kept, but only when strategy
			// value 1 applies or one of those rows has a SKU; otherwise SKU matching is dropped
			// and sel_sku_code cleared.
			if (checkLocPosSku) {
				DataRow locExistsMtrlRow = CaseSensitiveDataRowImpl.create();
				String key = getKey(selRow, "main_code", "mtrl_code", "sku_code");
				locExistsMtrlRow.setString(key, "y");
				List<DataRowImpl> dsSkulist = dsMnTable.stream().filter(row9 -> {
					String compKey = getKey(row9, "main_code", "mtrl_code", "sku_code");
					return locExistsMtrlRow.existsAndNotEmpty(compKey) && NumberUtils.greater(row9.getNumeric("sku_mn_qty"), BigDecimal.ZERO);
				}).collect(Collectors.toList());
				int mesp0121 = wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, null, null);
				boolean hasSku = dsSkulist.stream().anyMatch(row9 -> row9.existsAndNotEmpty("sku_code"));
				if (1 == mesp0121 || hasSku) {
					dsMnTable.clearRows();
					dsMnTable.addRows(dsSkulist);
				} else {
					isNotControlSku = true;
				}
			}
			if (isNotControlSku) {
				params.setNull("sel_sku_code");
			} else {
				boolean isThrowSkuException = false;
				// An empty need table only fails when the LPN carries a SKU; an LPN without a SKU
				// passes with no sel_sku_code.
				if (dsMnTable.isEmpty()) {
					if (lpnStockRow.existsAndNotEmpty("sku_code")) {
						isThrowSkuException = true;
					}
				} else {
					List<DataRowImpl> dsSkulist = dsMnTable.stream().filter(row9 -> {
						// Rows with a positive split quantity are kept when bsGetDiffSkuValue
						// finds no difference to the LPN's SKU; rows without one are kept unless a
						// location row was selected and the LPN has a SKU.
						if (NumberUtils.greater(row9.getNumeric("sku_mn_qty"), BigDecimal.ZERO)) {
							DataRow inParams = DataRowImpl.create();
							inParams.setString("aorg_code", params.getString("org_code"));
							inParams.setString("amtrl_code", params.getString("mtrl_code"));
							inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
							inParams.setString("ato_sku_code", row9.getString("sku_code"));
							DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
							return skuDataTable.isEmpty();
						}
						if (checkLocPosSku) {
							if (lpnStockRow.existsAndNotEmpty("sku_code")) {
								return false;
							}
						}
						return true;
					}).collect(Collectors.toList());
					if (dsSkulist.isEmpty()) {
						isThrowSkuException = true;
					} else {
						dsMnTable.clearRows();
						dsMnTable.addRows(dsSkulist);
						// sel_sku_code takes the SKU of the first kept row, which can be null for
						// a row with no split data.
						params.setString("sel_sku_code", dsSkulist.get(0).getString("sku_code"));
					}
				}
				if (isThrowSkuException) {
					if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
								getLpnOrMtrlOrLotno(lpnStockRow)));
					} else {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1244", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
								getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sku_code"),
								params.getString("mo_code")));
					}
				}
			}
		}
		// Lot control applies for strategy value 1 unless isMgTypePartNo holds: rows with no lotno
		// or the LPN's lotno are kept, and a lot match sets sel_lotno.
		int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
		// 料碼批次控管
		if (1 == bsp131 && !isMgTypePartNo(params)) {
			List<DataRowImpl> mnMtrlList = dsMnTable.stream().filter(row9 -> {
				if (row9.existsAndNotEmpty("lotno")) {
					if (!StringUtils.equals(row9.getString("lotno"), lpnStockRow.getString("lotno"))) {
						return false;
					}
					params.setString("sel_lotno", lpnStockRow.getString("lotno"));
				}
				return true;
			}).collect(Collectors.toList());
			// Nothing kept: the message depends on whether the LPN has a lot, then on
			// isMgTypeForLpn or on whether sel_sku_code is set.
			if (mnMtrlList.isEmpty()) {
				if (lpnStockRow.notExistsOrIsEmpty("lotno")) {
					if (isMgTypeForLpn()) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0915", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
								getLpnOrMtrlOrLotno(lpnStockRow)));
					} else {
						throw new BusinessException(
								messageHelper.getAsFormat("wms.msg.0399", lpnStockRow.getString("mtrl_code")));
					}

				} else {
					if (params.existsAndNotEmpty("sel_sku_code")) {
						throw new BusinessException(
								messageHelper.getAsFormat("wms.msg.0871", lpnStockRow.getString("mtrl_code"),
										lpnStockRow.getString("sku_code"), lpnStockRow.getString("lotno"),
										params.getString("mo_code")));
					} else {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0873",
								lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("lotno"),
								params.getString("mo_code")));
					}
				}
			}
			dsMnTable.clearRows();
			dsMnTable.addRows(mnMtrlList);
		}

		// Defaults used when no need rows remain: dosage 0, main_code from the selected row or
		// else the material, and is_main "y".
		params.setNumeric("dosage", BigDecimal.ZERO);
		params.setString("main_code", selRow.existsAndNotEmpty("main_code")
				? selRow.getString("main_code") : params.getString("mtrl_code"));
		params.setString("is_main", "y");
		// A remaining row marked is_main "y" supplies dosage and main_code; otherwise dosage is
		// read from bs_mn_mtrl by the first row's main_code and is_main becomes "n", and when that
		// read finds nothing the defaults stay.
		if (dsMnTable.isNotEmpty()) {
			List<DataRowImpl> mnMtrlList = dsMnTable.stream().filter(row9 -> StringUtils.equals("y", row9.getString("is_main"))).collect(Collectors.toList());
			if (mnMtrlList.isEmpty()) {
				DataRow checkParams = DataRowImpl.create();
				checkParams.setString("org_code", params.getString("org_code"));
				checkParams.setString("mo_code", params.getString("mo_code"));
				checkParams.setString("main_code", dsMnTable.get(0).getString("main_code"));
				String sql = "select dosage from bs_mn_mtrl where mn_code=:mo_code and main_code=:main_code and org_code=:org_code";
				DataRow oneRow = masterDaoHelper.selectOne(sql, checkParams);
				if (oneRow != null) {
					params.setNumeric("dosage", oneRow.getNumeric("dosage"));
					params.setString("main_code", checkParams.getString("main_code"));
					params.setString("is_main", "n");
				}
			} else {
				params.setNumeric("dosage", mnMtrlList.get(0).getNumeric("dosage"));
				params.setString("main_code", mnMtrlList.get(0).getString("main_code"));
			}
		}
	}

	/**
	 * Quantity chosen on the client is checked by the inherited wms_aux variant.
	 */
	@Override
	public void checkStepScanSelectOutQty(DataRow params) {
		checkStepScanSelectOutQtyByWmsAux(params);
	}

	/**
	 * Split quantity is checked by the inherited wms_aux variant.
	 */
	@Override
	protected void checkStepScanSplitOutQty(DataRow params) {
		checkStepScanSplitOutQtyByWmsAux(params);
	}

	/**
	 * Saves every LPN of a pack in one transaction, doing nothing unless isAllSeqLpn holds; the
	 * LPN list is the one stored in params by checkStepScanLpnForPackLpn.
	 */
	@Override
	@MasterTransactional
	public void saveByExtLpn(DataRow params) {
		if (isAllSeqLpn(params)) {
			DataTable mpMnMtrlDtTable = getMpMnMtrlDtTable(params);
			// Document rows grouped by material so setNewSelectRowForPackLpn can build a selection
			// row matching each LPN.
			Map<String, List<DataRowImpl>> mtrlCodeColecctMap = mpMnMtrlDtTable.stream()
					.collect(Collectors.groupingBy(row4 -> row4.getString("mtrl_code")));

			DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
			List<DataRow> bulkList = bsLpnStockService.orderByRmaCodeAndBadAndBulkAndFifoForPackLpnStockData(lpnStockTable, params);
			BigDecimal totalFinalLpnQty = BigDecimal.ZERO;
			int index = 1;
			for (DataRow row : bulkList) {
				DataTable mpDataTable = params.getObject("wms_mn_mtrl_dt_table", DataTable.class);
				// The row at index 0 of wms_mn_mtrl_dt_table is swapped for the row built for this
				// LPN before the selection and scan checks rerun, so each LPN is checked and saved
				// against its own row.
				DataRowImpl newSelRow = setNewSelectRowForPackLpn(row, mtrlCodeColecctMap,
						row.exists("sku_code"));
				mpDataTable.remove(0);
				mpDataTable.add(newSelRow);
				checkStepSelectMtrlTable(params);
				// index starts at 1 and is compared before it is incremented, so only the last LPN
				// sets last_index. Example: with 3 LPNs the third pass has index 3.
				if (index == bulkList.size()) {
					params.setString("last_index", "y");
				}
				index++;
				params.setString("lpn_id", row.getString("lpn_id"));
				params.setString("lpn", row.getString("lpn"));
				checkStepScanLpnCommon(params);
				saveByLpnForSeqLpn(params);
				totalFinalLpnQty = NumberUtils.add(totalFinalLpnQty, params.getNumeric("final_lpn_qty"));
			}
			params.remove("bs_lpn_stock_table");// 要等lpn都点完后再删除
			params.remove("light_off_lpn_id");// 要等lpn都点完后再删除
			params.remove("light_off_storeloc_code");// 要等lpn都点完后再删除
			params.remove("light_off_store_code");// 要等lpn都点完后再删除
			// Sum of the final_lpn_qty written by each saveByLpnForSeqLpn call. Example: LPNs
			// issuing 40, 60 and 25 give 125.
			params.setNumeric("total_final_lpn_qty", totalFinalLpnQty);
		}
	}

	@Override
	@MasterTransactional
	public void saveByLpnForSeqLpn(DataRow params) {
		// The option times are read before anything is written, then passed to saveBsMtrlOptFgDto
		// at the end as old_opt_times.
		DataRow checkOptParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkOptParams, "org_code", "mtrl_code");
		checkOptParams.setString("ref_code", params.getString("mo_code"));
		long oldOptTimes = getMtrlOptFgOptTimes(checkOptParams);

		// 试流批释放
		DataRow comParams = DataRowImpl.create();
		comParams.setString("aorg_code", params.getString("org_code"));
		comParams.setString("alpn_id", params.getString("lpn_id"));
		wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

		DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1);
		autoOperateMsdMtrl(params, oldBsLpnStockRow);

		// These light_off keys are overwritten by each LPN of a pack; saveByExtLpn removes them
		// after its loop.
		params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
		params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
		params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));
		String finalLpnId = params.getString("lpn_id");
		// By default the whole LPN quantity is issued under the scanned LPN.
		BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
		// 拆分Lpn扫描时（按拆分数量）
		if (params.existsAndNotNull("split_out_qty")) {
			finalOutQty = params.getNumeric("split_out_qty");
			finalLpnId = saveBySplitLpn(params, finalOutQty);
		}
		// 拆分Lpn扫描时（拆分量等于选择的数量）
		if (!params.existsAndNotNull("split_out_qty") && params.existsAndNotNull("select_out_qty")
				&& params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) >= 0) {
			finalOutQty = params.getNumeric("select_out_qty");
			finalLpnId = saveBySplitLpn(params, finalOutQty);
		}

		DataRow saveParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, saveParams, "org_code",
				"old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag",
				"mn_code", "main_code", "phase_code",
				"sel_sku_code", "sel_lotno", "mo_code",
				"max_need_qty", "pl_code",
				"is_back_mo", "dosage",
				"wms_aux_code", "is_use_sku",
				"last_index", "scan_lpn", "is_all_seq_lpn");
		setThirdOrMesParams(params, saveParams);

		// The order is re-read here, and its include_pos, not the value in params, drives the
		// save.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", saveParams, 1);
		saveParams.setObject("bs_mo_row", bsMoRow);
		saveParams.setObject("include_pos", bsMoRow.getObject("include_pos"));
		saveParams.setObject("wms_mn_mtrl_dt_table", params.getObject("wms_mn_mtrl_dt_table", DataTable.class));
		saveParams.setString("lpn_id", finalLpnId);
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1);
		saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		// After a split the issued LPN differs from the scanned one, so old_lpn_id and old_lpn_qty
		// are repointed to the new LPN's stock row.
		if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
			saveParams.setString("old_lpn_id", finalLpnId);
			saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
		}
		saveParams.setNumeric("lpn_qty", finalOutQty);
		params.setNumeric("final_lpn_qty", finalOutQty);

		saveParams.setInt("doc_src_type", 2);
		saveParams.setInt("mn_src_type", 2);
		saveParams.setString("trx_type", "WMS0006");

		// rcv_type 2 on the order turns off is_wrqueue; any other value turns it on.
		saveParams.setString("is_wrqueue", 2 == bsMoRow.getInt("rcv_type") ? "n" : "y");
		// Only include_pos 0 sets update_is_useup "y"; other values leave it unset.
		if (bsMoRow.getInt("include_pos") == 0) {
			saveParams.setString("update_is_useup", "y");
		}

		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
		// 设置出库检验属性
		setIsOutQcAttr(saveParams);
		updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
		DataRow bsMnLpnRow = addBsMnLpnDto(saveParams, bsLpnStockRow);
		addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
		saveParams.setInt("lpn_mp_stat", bsMnLpnRow.getInt("lpn_mp_stat"));
		addBsMnSnTreeList(bsMnLpnRow);
		params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
		saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));

		// Order matters: the wms_aux_lpn row is added, then the line's open quantity is reduced
		// and stored in saveParams, then updateWmsAux checks whether any line remains open.
		addWmsAuxLpnDt(saveParams, bsMnLpnRow, bsLpnStockRow);
		updateWmsAuxMtrlDt(saveParams);
		updateWmsAux(saveParams);

		addBsQueueAndMtrlTranAndLogByWmsAuxSupply(saveParams, bsMnLpnRow, bsMoRow, bsLpnStockRow);
		updateBsMoDtoAndDocLog(saveParams);

		// The patch hook sees saveParams after all document, stock and order updates but before
		// the option times are saved.
		checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForPatchApi(saveParams));
		saveParams.setObject("old_opt_times", oldOptTimes);
		saveBsMtrlOptFgDto(saveParams);

		saveParams.remove("stock_update_row");
		params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
		params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
		params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
		params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
		params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));

		params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
		// final_audit_uncmp_qty falls back to zero; final_aux_stat is 2 unless updateWmsAux closed
		// the document and set 5.
		params.setObject("final_audit_uncmp_qty", getNumberOrDefaultZero(saveParams, "audit_uncmp_qty"));
		params.setObject("final_aux_stat", DataRowUtils.getIntOrDef(saveParams, "aux_stat", 2));
	}

	/**
	 * 更新wmsaux的状态 如果已经领取完成，则更新为关闭
	 *
	 */
	private void updateWmsAux(DataRow saveParams) {
		// Leaves the document alone while any line has audit_uncmp_qty above zero; otherwise sets
		// aux_stat 5 with the closing user and server time, writes a document log and records
		// aux_stat in saveParams.
		String sql = "select 1 from wms_aux_mtrl where org_code=:org_code and wms_aux_code=:wms_aux_code and audit_uncmp_qty>0";
		if (masterDaoHelper.hasData(sql, saveParams)) {
			return;
		}
		DataRow updateWmsAuxRow = DataRowImpl.create();
		updateWmsAuxRow.setInt("aux_stat", 5);
		updateWmsAuxRow.setString("close_by", requestHelper.getUser().getUserCode());
		updateWmsAuxRow.setDate("close_date", masterDaoHelper.getServerDateTime());
		BsUtils.setOldColumnCodeAndValueFromRow(updateWmsAuxRow, saveParams, "org_code", "wms_aux_code");
		// The old_ entries give updateTable the prior values, aux_stat 2 and a null close_by,
		// together with the key columns.
		updateWmsAuxRow.setObject("old_aux_stat", 2);
		updateWmsAuxRow.setObject("old_close_by", null);
		masterDaoHelper.updateTable("wms_aux", updateWmsAuxRow);

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", saveParams.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
		bsLogDto.getBody().setString("doc_code", saveParams.getString("wms_aux_code"));
		bsLogDto.getBody().setInt("doc_src_type", 2);
		DataRow otherRow = bsLogDto.add("wms_aux");
		otherRow.addAll(updateWmsAuxRow);
		bsService.insertBsDocLog(bsLogDto);
		saveParams.setObject("aux_stat", updateWmsAuxRow.getObject("aux_stat"));
	}

	/**
	 * 更新应采数据
	 *
	 */
	private void updateWmsAuxMtrlDt(DataRow saveParams) {
		// Moves the issued quantity from open to completed on the wms_aux_mtrl line. Example: open
		// 300, completed 200, issued 120 gives 180 and 320. When the over-quantity check was
		// skipped the open value can drop below zero, which updateWmsAux treats like zero.
		BigDecimal lpnQty = saveParams.getNumeric("lpn_qty");
		DataRow updateWmsAuxMtrlDtRow = DataRowImpl.create();
		updateWmsAuxMtrlDtRow.setNumeric("audit_uncmp_qty",
				NumberUtils.subtract(saveParams.getNumeric("old_audit_uncmp_qty"), lpnQty));
		updateWmsAuxMtrlDtRow.setNumeric("audit_cmp_qty",
				NumberUtils.add(saveParams.getNumeric("old_audit_cmp_qty"), lpnQty));
		BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateWmsAuxMtrlDtRow, saveParams, "seq", "audit_cmp_qty", "audit_uncmp_qty");
		BsUtils.setOldColumnCodeAndValueFromRow(updateWmsAuxMtrlDtRow, saveParams, "org_code", "wms_aux_code");
		masterDaoHelper.updateTable("wms_aux_mtrl", updateWmsAuxMtrlDtRow);
		// Stored back so updateWmsAux and the final_audit_uncmp_qty result see the new open
		// quantity.
		saveParams.setObject("audit_uncmp_qty", updateWmsAuxMtrlDtRow.getObject("audit_uncmp_qty"));
	}

	/**
	 * 添加LPN备料单据
	 *
	 */
	private void addWmsAuxLpnDt(DataRow saveParams, DataRow bsMnLpnRow, DataRow bsLpnStockRow) {
		// Records the issued LPN on the document from the stock row read after any split, so its
		// lpn_qty is that row's; this row is what makes checkMtrlExistsInWmsAux reject the same
		// LPN on the same document again.
		DataRow insertWmsAuxLpnRow = DataRowImpl.create();
		BsUtils.copyNotBlankValue(saveParams, insertWmsAuxLpnRow, "org_code", "wms_aux_code");
		BsUtils.copyNotBlankValue(bsLpnStockRow, insertWmsAuxLpnRow,
				"lpn_id", "lpn", "store_code",
				"mtrl_code", "lotno", "sku_code",
				"lpn_qty");
		// seq is the document line's old value, linking the LPN row to its wms_aux_mtrl line;
		// mn_inc links it to the issue row just added.
		insertWmsAuxLpnRow.setObject("seq", DataRowUtils.getObjectOld(saveParams, "seq"));
		insertWmsAuxLpnRow.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
		masterDaoHelper.insertTable("wms_aux_lpn", insertWmsAuxLpnRow);
	}

	@Override
	protected DataRow setIsOutQcAttrBefore() {
		DataRow strategyValueRow = DataRowImpl.create();
		strategyValueRow.setInt("wmsp0029", 3);
		strategyValueRow.setInt("wmsp0036", 3);
		return strategyValueRow;
	}

	@Override
	protected void addBsMnLpnDtoAfter(DataRow saveParams, DataRow insertBsMnLpnRow) {
		// The SKU is read before the include_pos block may overwrite sku_code from the selected
		// row, so is_cmp_sku compares the issue row's own SKU with stock_sku_code.
		String skuCode = getStringOrDefaultBlank(insertBsMnLpnRow, "sku_code");
		// 备料单据时设置lpn_mp_stat，包含站位时为1，否则为3
		if (saveParams.existsAndNotEmpty("wms_aux_code")) {
			insertBsMnLpnRow.setInt("lpn_mp_stat", 3);
			insertBsMnLpnRow.setNumeric("remain_qty", BigDecimal.ZERO);
			insertBsMnLpnRow.setString("main_code", DataRowUtils.getStringOrDef(saveParams, "main_code",
					saveParams.getString("mtrl_code")));
			// dosage falls back to 1 when params have none.
			insertBsMnLpnRow.setNumeric("dosage", DataRowUtils.getNumericOrDef(saveParams, "dosage", BigDecimal.ONE));
			if ("n".equals(saveParams.getString("is_use_sku"))) {
				insertBsMnLpnRow.setNull("sku_code");// 物料不启用规格时不允许存在规格
			}
			if (1 == saveParams.getInt("include_pos")) {
				insertBsMnLpnRow.setInt("lpn_mp_stat", 1);
				insertBsMnLpnRow.setNumeric("remain_qty", saveParams.getNumeric("lpn_qty"));

				// With position data, main_code, dosage, wp_code, dev_code, sub_code, pos_code,
				// pos_type and sku_code from the selected row overwrite the values set above when
				// not blank.
				DataRow selRow = getSelectTableRow(saveParams);
				BsUtils.copyNotBlankValue(selRow, insertBsMnLpnRow, "main_code", "dosage",
						"wp_code", "dev_code", "sub_code",
						"pos_code", "pos_type", "sku_code");
			}
			insertBsMnLpnRow.setString("is_cmp_sku", "n");
			if (insertBsMnLpnRow.existsAndNotEmpty("sku_code")
					&& StringUtils.equals(skuCode, getStringOrDefaultBlank(saveParams, "stock_sku_code"))) {
				insertBsMnLpnRow.setString("is_cmp_sku", "y");
			}
			if (saveParams.existsAndNotEmpty("pl_code")) {
				insertBsMnLpnRow.setString("pl_code", saveParams.getString("pl_code"));
			}
			// is_main is computed last, after main_code may have been replaced from the selected
			// row.
			insertBsMnLpnRow.setString("is_main", StringUtils.equals(insertBsMnLpnRow.getString("main_code"),
					insertBsMnLpnRow.getString("mtrl_code")) ? "y" : "n");
			insertBsMnLpnRow.setInt("mn_out_way", 5);
		}

	}

	/**
	 * The order update and its document log are done by the shared order service.
	 */
	private void updateBsMoDtoAndDocLog(DataRow saveParams) {
		wmsMoCommonService.updateBsMoDtoAndDocLogForMp(saveParams);
	}

	/**
	 * Prefers the old_audit_* quantities stored by the checks and falls back to the plain audit_*
	 * keys in params when they are absent or empty.
	 */
	private void setThirdOrMesParams(DataRow params, DataRow saveParams) {
		setPdaDataToSaveParams(params, saveParams);
		if (params.existsAndNotEmpty("old_audit_cmp_qty")) {
			saveParams.setObject("old_audit_cmp_qty", params.getObject("old_audit_cmp_qty"));
		} else {
			saveParams.setObject("old_audit_cmp_qty", params.getObject("audit_cmp_qty"));
		}
		if (params.existsAndNotEmpty("old_audit_uncmp_qty")) {
			saveParams.setObject("old_audit_uncmp_qty", params.getObject("old_audit_uncmp_qty"));
		} else {
			saveParams.setObject("old_audit_uncmp_qty", params.getObject("audit_uncmp_qty"));
		}
		BsUtils.setOldColumnCodeAndValueFromRowOrOld(saveParams, params, "seq", "audit_qty");
		BsUtils.copyNotBlankValue(params, saveParams, "is_update_mo",
				"opt_src_type", "evt_code");
	}

	private void addBsQueueAndMtrlTranAndLogByWmsAuxSupply(DataRow saveParams, DataRow bsMnLpnRow, DataRow bsMoRow, DataRow bsLpnStockRow) {
		// One case-sensitive row serves three calls: the queue and virtual store update sees only
		// the order fields, then the LPN stock fields are added before the material and
		// store-location transactions are written.
		DataRow queueParams = CaseSensitiveDataRowImpl.create();
		BsUtils.copyNotBlankValue(saveParams, queueParams, "is_wrqueue",
				"org_code", "main_code",
				"opt_src_type", "evt_code",
				"trx_type", "mo_code",
				"lpn_id");
		queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
		queueParams.setString("is_write_vm_and_over", "n");
		queueParams.setString("ref_trx_code", saveParams.getString("wms_aux_code"));
		queueParams.setString("is_save_vm_qty", "n");
		wmsMoQueueAndVmStoreService.updateMoQueueAndVmStoreTran(queueParams);

		queueParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		queueParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
		queueParams.setString("lotno", bsLpnStockRow.getString("lotno"));
		queueParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
		queueParams.setString("store_code", bsLpnStockRow.getString("store_code"));
		queueParams.setString("lpn", bsLpnStockRow.getString("lpn"));
		queueParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		queueParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
		queueParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
		wmsMnMpQueueService.addBsMtrlTranDtoByMo(queueParams);
		wmsMnMpQueueService.addBsStorelocTranDtoByAux(queueParams);

		// ref_trx_code is set on saveParams too, before the order log is written.
		saveParams.setString("ref_trx_code", saveParams.getString("wms_aux_code"));
		addBsLogDtoByMo(saveParams, bsMnLpnRow);
	}

	@Override
	protected DataTable getMpMnMtrlDtTable(DataRow params) {
		boolean isObRuteByMtrl = "mtrl_code".equals(params.getString("ob_rute"));
		boolean isObRuteByStoreloc = "storeloc_code".equals(params.getString("ob_rute"));
		StringBuilder query = new StringBuilder();
		query.append("with tmp_mn as ( \n");
		query.append(
				" select a.mtrl_code,a.audit_qty,a.audit_uncmp_qty,a.audit_cmp_qty,b.mtrl_name,b.mtrl_desc,b.org_code,b.is_use_sku \n");
		query.append(" from wms_aux_mtrl a \n");
		query.append(" inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n");
		query.append(" where a.org_code =:org_code \n");
		query.append(" and a.wms_aux_code =:wms_aux_code \n");
		if (isMgTypeForLpn()) {
			query.append(" and b.mg_type = 1 \n");
		} else {
			query.append(" and b.mg_type in (2,3) \n");
		}

		query.append(" and a.audit_qty > 0 \n");
		query.append(" and a.audit_uncmp_qty > 0 \n");
		query.append(") \n");

		// For material ordering tmp_loc is an empty CTE so the shared left join on it still
		// resolves.
		if (isObRuteByMtrl) {
			query.append(",tmp_loc as ( \n");
			query.append(" select null mtrl_code,null storeloc_code  \n");
			query.append(" from bs_mn_mtrl \n");
			query.append(" where 1=0 \n");
			query.append(") \n");
		}
		// For store-location ordering each material gets the highest storeloc_code among its
		// available stock, limited to store_code when given, else to the order's issue stores in
		// bs_mn_store.
		if (isObRuteByStoreloc) {
			query.append(",tmp_loc as (\n");
			query.append("  select mtrl_code,max(storeloc_code) storeloc_code\n");
			query.append("  from bs_lpn_stock a\n");
			query.append("  where a.org_code=:org_code\n");
			query.append("    and exists(select 1 from tmp_mn x where a.mtrl_code=x.mtrl_code and a.org_code=x.org_code)\n");
			query.append("    and loc_stat=1 \n");
			query.append("    and qlty_stat=2 \n");
			query.append("    and lpn_qty>0\n");
			query.append("    and is_rc='n'\n");
			query.append("    and lpn_lock_type=0 \n");
			query.append("    and storeloc_code is not null\n");
			if (params.existsAndNotEmpty("store_code")) {
				query.append("    and a.store_code=:store_code\n");
			} else {
				query.append("    and exists(select 1 from bs_mn_store x where a.org_code=x.org_code and a.store_code=x.store_code and x.mn_code=:mn_code)\n");
			}
			query.append("  group by mtrl_code\n");
			query.append(")\n");
		}

		// phase_type 2 with include_pos 1 joins one row per bs_mo_mtrlloc position; phase_type 3
		// or include_pos 0 returns one row per material.
		if (2 == params.getInt("phase_type") && 1 == params.getInt("include_pos")) {
			query.append(
					"select a.*,b.storeloc_code,c.wp_code,c.dev_code,c.sub_code,c.pos_code,c.dosage,c.sku_code,d.sku_name,c.main_code,c.pos_type\n");
			query.append(",c.fbl_cmp \n");
			query.append("from tmp_mn a \n");
			query.append("  left join tmp_loc b on a.mtrl_code=b.mtrl_code\n");
			query.append(
					"  inner join bs_mo_mtrlloc c on c.org_code=:org_code and c.mo_code=:mo_code and c.mtrl_code=a.mtrl_code\n");
			query.append(
					"  left join bs_mtrl_sku_hd d on c.org_code=d.org_code and c.sku_code=d.sku_code and c.mtrl_code=d.mtrl_code\n");
		}
		if (3 == params.getInt("phase_type") || 0 == params.getInt("include_pos")) {
			query.append("select a.*,b.storeloc_code \n");
			query.append(" from tmp_mn a ");
			query.append(" left join tmp_loc b on a.mtrl_code=b.mtrl_code \n");
		}

		// For other phase types with include_pos 1 no SELECT has been appended yet, so tmp_wu
		// continues the WITH list; it keeps each step's latest progress row when that row is
		// absent or neither status 4 nor cancelled, and shows a missing wu_code as '-'.
		boolean showCommon = !Arrays.asList(2, 3).contains(params.getInt("phase_type"))
				&& 1 == params.getInt("include_pos");
		if (showCommon) {
			query.append(",tmp_wu as (\n");
			query.append("select wp_code,case when wu_code is null then N'-' else wu_code end wu_code\n");
			query.append("from (\n");
			query.append(
					"    select a.wp_code,b.wu_code,b.wp_stat,b.is_cancel,row_number() over(partition by a.mo_tpwp_id order by a.mo_tpwp_id,b.seq desc) rw \n");
			query.append("    from bs_mo_tpwp a \n");
			query.append("    left join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
			query.append("    where a.org_code=:org_code and a.mo_code=:mo_code \n");
			query.append(") x \n");
			query.append("where rw=1 and (wp_stat is null or wp_stat<>4 and is_cancel='n')\n");
			query.append(")\n");
			query.append(
					"select a.*,b.storeloc_code,c.wp_code,d.wu_code,c.dev_code,c.sub_code,c.pos_code,c.dosage,c.sku_code,e.sku_name,c.main_code,c.pos_type\n");
			query.append(",c.fbl_cmp \n");
			query.append("from tmp_mn a \n");
			query.append("  left join tmp_loc b on a.mtrl_code=b.mtrl_code\n");
			query.append(
					"  inner join bs_mo_mtrlloc c on c.org_code=:org_code and c.mo_code=:mo_code and c.mtrl_code=a.mtrl_code\n");
			query.append("  inner join tmp_wu d on c.wp_code=d.wp_code\n");
			query.append(
					"  left join bs_mtrl_sku_hd e on c.org_code=e.org_code and c.sku_code=e.sku_code and c.mtrl_code=e.mtrl_code\n");
		}

		query.append("order by \n");
		if (isObRuteByMtrl) {
			query.append("a.mtrl_code \n");
		}
		if (isObRuteByStoreloc) {
			query.append("b.storeloc_code \n");
		}

		// The result goes through wmsGetMtrlMpTableDataApi before being returned.
		DataTable result = masterDaoHelper.select(query.toString(), params);
		wmsGetMtrlMpTableDataApi(params, result);
		return result;
	}

	@Override
	public Integer getMtrlMpTableSrc() {
		return 11;
	}

	@Override
	protected int getWaveRefType() {
		return 9;
	}

	@Override
	public String getCheckUserMtrlPowerParamsKey() {
		return getBaseWmsRecommendService().getCheckUserMtrlPowerParamsKey();
	}
}
