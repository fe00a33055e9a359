/*
 * Checks a scanned LPN against a work order's material needs and then records the LPN's issue to
 * that order. checkStepSelectMoCode validates the order and fills defaults. checkStepScanLpn
 * re-runs the material step, then takes either the pack-LPN path or the single-LPN path, which
 * compare quantities and filter requirement rows by SKU, supplier and lot. saveByLpnForSeqLpn and
 * saveByExtLpn write stock, issue, queue, transaction and log records. Every step reads and writes
 * one shared params DataRow, which carries keys such as mtrl_code, dosage, sel_sku_code,
 * sel_lotno, over_msg, ds_mn_table and bs_lpn_stock_table from step to step.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Specializes the base LPN picking service through overridden hooks; getBaseWmsRecommendService
 * supplies the recommender used by this class and by any inherited step that goes through that
 * getter.
 */
public class BaseWmsMoMpForReturnBackByLpnService extends BaseWmsMoMpByLpnService {

	private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForReturnBackByLpnService.class);

	/**
	 * Supplies the remaining-requirement counts (calcMoMtrlMaxNeedMpQty) and the material detail
	 * table used by the over-issue hook below.
	 */
	@Autowired
	protected WmsReturnBackMoCountService wmsReturnBackMoCountService;

	/**
	 * Read only through getBaseWmsRecommendService, never directly elsewhere in this class.
	 */
	@Autowired
	private WmsReturnBackMoRecommendService wmsReturnBackMoRecommendService;

	/**
	 * Every recommend call here and getCheckUserMtrlPowerParamsKey go through this getter rather
	 * than the field, so overriding it redirects all of them.
	 */
	@Override
	protected WmsReturnBackMoRecommendService getBaseWmsRecommendService() {
		return wmsReturnBackMoRecommendService;

	}

	/**
	 * Passes a single key group holding only mtrl_code to anyMatchSelectRow, so the comparison
	 * with the selected row uses material code alone.
	 */
	@Override
	protected void checkBlindEqualsSelectRowAfter(DataRow params) {
		List<String[]> list = new ArrayList<>();
		list.add(new String[]{"mtrl_code"});
		anyMatchSelectRow(list, params);

	}

	/**
	 * Validates the work order chosen on the first step and prepares params for later steps:
	 * required keys first, then defaults, then optional production line, store and sub-store
	 * checks only when those are given, then the order's attributes are copied in and mo_grp is
	 * cleared before the after-hook.
	 */
	@Override
	public void checkStepSelectMoCode(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
		// With no display filter given, the status list defaults to the string "0,1,3", built by
		// joining three integers.
		if (params.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
			params.setString("show_mtrl_mp_stat",
					StringUtils.join(new Integer[]{Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(3)}, ","));
		}
		// Defaulting ob_rute to mtrl_code makes orderByResultList sort the material list by
		// material code unless the caller asked for storeloc_code.
		if (params.notExistsOrIsEmpty("ob_rute")) {
			params.setString("ob_rute", "mtrl_code");

		}

		// The pl_code check runs on a copy so the _stat_values_not_phase_type filter key is not
		// left in params for later checks.
		if (params.existsAndNotEmpty("pl_code")) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.addAll(params);
			checkParams.setObject("_stat_values_not_phase_type", Collections.singletonList(3));
			checkHelper.checkData("bs_pl", checkParams, 4169L);
		}
		// Fetched before the store checks but applied to params only afterwards by
		// setMoAttrToParams.
		DataRow bsMoRow = checkStepSelectMoCodeForMo(params);
		// 检查所选工单仓
		if (params.existsAndNotEmpty("store_code")) {
			// mn_code mirrors mo_code so the bs_store check, and later readers of mn_code such as
			// orderByResultList, see the selected work order.
			params.setString("mn_code", params.getString("mo_code"));
			checkHelper.checkData("bs_store", params, 2163209L);
		}

		// 检查所选工单仓分区
		if (params.existsAndNotEmpty("storesub_code")) {
			checkHelper.checkData("bs_storesub", params, 9L);
		}
		setMoAttrToParams(params, bsMoRow);

		// Clearing mo_grp after setMoAttrToParams means no mo_grp value, including one copied from
		// the order row, reaches checkStepSelectMoCodeAfter.
		params.setNull("mo_grp");
		checkStepSelectMoCodeAfter(params);

	}

	/**
	 * Looks up the order through vi_bs_mo_smt with a copy of params carrying three status filters:
	 * mo_stat not 4, mo_type 2 or 1, phase_type not 3. The copy keeps these filter keys out of the
	 * caller's params.
	 */
	@Override
	protected DataRow checkStepSelectMoCodeForMo(DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.addAll(params);
		checkParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
		checkParams.setObject("_stat_values_in_mo_type", Arrays.asList(new Integer[]{2, 1}));
		checkParams.setObject("_stat_values_not_phase_type", Collections.singletonList(3));
		long checkType = 4261473L;
		// With a production line selected, three more flag bits are ORed into the check type; OR
		// only adds bits, so the base flags stay set.
		if (params.existsAndNotEmpty("pl_code")) {
			checkType = checkType | 0x200000L | 0x2000L | 0x1000L;
		}
		DataRow bsMoRow = checkHelper.checkData("vi_bs_mo_smt", checkParams, checkType);
		return bsMoRow;
	}

	/**
	 * Loads the selected material row into params (mtrl_code, main_code, dosage) and sets mg_type
	 * from bs_mtrl; checkStepScanLpn and the pack save loop call it again, so these keys follow
	 * the current selection.
	 */
	@Override
	public void checkStepSelectMtrlTable(DataRow params) {
		final DataRow selRow = getSelectTableRow(params);
		// The work order is re-checked only when mo_code is present; the NOTNEED_INCLUDE_POS flag
		// is added to the long check type with BigInteger arithmetic.
		if (params.existsAndNotEmpty("mo_code")) {
			long checkType = 145409L;
			checkHelper.checkData("bs_mo", params, BigInteger.valueOf(checkType)
					.add(BsCheckType.BsMo.NOTNEED_INCLUDE_POS));
		}

		params.setString("mtrl_code", selRow.getString("mtrl_code"));
		params.setString("main_code", selRow.getString("main_code"));
		// With no dosage on the selected row, it is read from the requirement line whose mtrl_code
		// and main_code both equal the selected main_code, i.e. the main material's own line; with
		// no such line dosage falls back to 1.
		if (selRow.notExistsOrIsEmpty("dosage")) {
			String sql = "select dosage from bs_mn_mtrl where mn_code=:mo_code and org_code=:org_code and mtrl_code=:main_code and main_code=:main_code";
			DataRow oneRow = masterDaoHelper.selectOne(sql, params);
			if (oneRow == null) {
				params.setNumeric("dosage", BigDecimal.ONE);
			} else {
				params.setNumeric("dosage", oneRow.getNumeric("dosage"));
			}
		} else {
			params.setNumeric("dosage", selRow.getNumeric("dosage"));
		}
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
		params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));

	}

	/**
	 * The pack-LPN check uses this table to find which of the order's materials have mg_type 1.
	 */
	@Override
	protected DataTable getMpLpnStockDtForMnMtrlDtTableForMpInit(DataRow checkParams) {
		return wmsMnMpCountService.getMnMtrlDtTableDataForMpInit(checkParams);
	}

	/**
	 * Requests a list recommendation (recommend_type 2) for the selected material and returns it
	 * under recommend_dt_table; unlike getRecommendOne, store and sub-store are passed on when
	 * present.
	 */
	@Override
	public DataRow getRecommendDt(DataRow params) {
		DataRow recParams = DataRowImpl.create();
		recParams.setInt("recommend_type", 2);
		// 入参拷贝
		BsUtils.copyNotBlankValue(params, recParams, new String[]{"org_code", "mo_code",
				"store_code", "storesub_code"});

		DataRow selectRow = getSelectTableRow(params);
		recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
		// A row without main_code is treated as its own main material, so main_code falls back to
		// mtrl_code.
		if (selectRow.notExistsOrIsEmpty("main_code")) {
			recParams.setString("main_code", selectRow.getString("mtrl_code"));
		} else {
			recParams.setString("main_code", selectRow.getString("main_code"));
		}
		// A non-blank mo_code on the selected row is copied over the one taken from params.
		BsUtils.copyNotBlankValue(selectRow, recParams, new String[]{"mo_code"});
		setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);
		DataRow recDataRow = getBaseWmsRecommendService().recommend(recParams);
		DataRow result = DataRowImpl.create();
		result.setObject("recommend_dt_table", recDataRow.getObject("_result_"));
		return result;

	}

	/**
	 * Same request as getRecommendDt but with recommend_type 1 and no store filters, returning the
	 * single _result_ row instead of a table.
	 */
	@Override
	public DataRow getRecommendOne(DataRow params) {
		DataRow recParams = DataRowImpl.create();
		recParams.setInt("recommend_type", 1);
		// 入参拷贝
		BsUtils.copyNotBlankValue(params, recParams, new String[]{"org_code", "mo_code"});

		final DataRow selectRow = getSelectTableRow(params);
		recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
		if (selectRow.notExistsOrIsEmpty("main_code")) {
			recParams.setString("main_code", selectRow.getString("mtrl_code"));
		} else {
			recParams.setString("main_code", selectRow.getString("main_code"));
		}
		BsUtils.copyNotBlankValue(selectRow, recParams, new String[]{"mo_code"});
		setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);
		DataRow recDataRow = getBaseWmsRecommendService().recommend(recParams);
		return recDataRow.getObject("_result_", DataRow.class);
	}

	/**
	 * Re-runs the material step so mtrl_code, dosage and mg_type match the current selection,
	 * parses the barcode, then branches: scan_lpn_type 2 takes the pack-LPN path, any other value
	 * the single-LPN path.
	 */
	@Override
	public void checkStepScanLpn(DataRow params) {

		// 检查部分
		checkStepSelectMtrlTable(params);
		analysisLpnQrcode(params);// 条形码解析

		// Read only after analysisLpnQrcode has run on the same params.
		final int scanLpnType = params.getInt("scan_lpn_type");

		if (2 == scanLpnType) {
			checkStepScanLpnForPackLpn(params);
		} else {
			checkStepScanLpnCommon(params);
		}

	}

	/**
	 * Pack-LPN path: after the common check it stops unless every LPN in the pack is a serial LPN.
	 * The pack is then marked for saving only when pack_lpn_out_flag holds a value other than "n";
	 * otherwise a ClientConfirmException keyed by pack_lpn_out_flag is raised with the scanned LPN
	 * in the message.
	 */
	private void checkStepScanLpnForPackLpn(DataRow params) {
		final DataTable lpnStockTable = checkStepScanLpnForPackLpnCommon(params);

		final boolean allSeqLpn = isAllSeqLpn(params);
		if (!allSeqLpn) {
			return;
		}

		// 已确认整包出库时才保存, 否则请求客户端确认
		if (!params.notExistsOrIsEmpty("pack_lpn_out_flag")
				&& !"n".equals(params.getString("pack_lpn_out_flag"))) {

			// Stores the pack's stock rows for saveByExtLpn and marks the request for saving.
			params.setObject("bs_lpn_stock_table", lpnStockTable);
			params.setString("is_save", "y");
		} else {
			throw new ClientConfirmException("pack_lpn_out_flag",
					messageHelper.getAsFormat("wms.msg.0954", params.getString("scan_lpn")));
		}
	}

	/**
	 * Returns the pack's LPN rows when the table is non-empty and all are serial LPNs. Otherwise
	 * at least one LPN row must carry a material that the order lists with mg_type 1, or it
	 * throws. An empty LPN table always throws, since no row can match.
	 */
	private DataTable checkStepScanLpnForPackLpnCommon(DataRow params) {

		final String lpn = params.getString("scan_lpn");
		final DataTable dataTable = getAllSeqLpnForPackLpn(params);

		// 空表不往下落了.
		if (dataTable.isNotEmpty() && isAllSeqLpn(params)) {
			return dataTable;
		}

		// Used as a set: keys are material codes with mg_type 1, and the value "y" only marks
		// presence.
		DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("phase_code", getStringOrDefaultBlank(params, "phase_code"));
		checkParams.setString("mo_code", params.getString("mo_code"));
		checkParams.setString("mn_code", params.getString("mo_code"));


		DataTable mnMtrlTable = getMpLpnStockDtForMnMtrlDtTableForMpInit(checkParams);
		mnMtrlTable.forEach(row -> {
			if (1 == row.getInt("mg_type")) {
				mnMtrlMap.setString(row.getString("mtrl_code"), "y");
			}
		});

		// Any one matching row is enough; which one is found does not matter because only null is
		// tested.
		final DataRow hasMtrlRow = dataTable.stream()
				.filter(row -> mnMtrlMap.exists(row.getString("mtrl_code")))
				.findAny().orElse(null);


		if (hasMtrlRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0955"
					, lpn
					, messageHelper.getColumn("mo_code")
					, params.getString("mo_code")));
		}
		// Reaching this line means the pack table is non-empty but not every LPN is serial, so the
		// caller returns before using the table.
		return new DataTable();

	}

	/**
	 * Single-LPN checks followed by the custom interceptor; the closing checkStepScanLpnAfter is
	 * skipped when a specific LPN was chosen (select_lpn_id) but no select_out_qty has been
	 * entered yet.
	 */
	@Override
	public void checkStepScanLpnCommon(DataRow params) {
		checkStepScanLpnForSeqLpn(params);
		// 调用客制化接口
		checkHelper.checkCustomInterfaceCall(()->wmsServiceIntercept.wmsCheckForRwMoApi(params));
		// 如果指定了箱号且未输入出库数量,直接返回
		if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
			return;
		}
		checkStepScanLpnAfter(params);
	}

	/**
	 * Validates one scanned LPN in a fixed order: stock attributes, order and store membership,
	 * quantity override, material master and SKU use, optional shelf-life and lock checks, ERP lot
	 * and external barcode, requirement quantity with SKU/lot/supplier filters, checkRcData or
	 * setRcDataInParams, and the recommend check. The filtered requirement rows are left in params
	 * as ds_mn_table.
	 */
	protected void checkStepScanLpnForSeqLpn(DataRow params) {
		// 获取序列号lpn的属性
		DataRow lpnStockRow;
		lpnStockRow = checkLpnStockAttr(params);
		// 检查lpn是否属于选中的工单
		checkIsInMnStore(params, lpnStockRow);
		// 检查物料存放地点是否在材料仓及分仓
		checkStoreCodeAndStoresubCode(params, lpnStockRow);
		// When both are given, split_out_qty is applied second and wins; for example select 20 and
		// split 15 leave lpn_qty at 15.
		if (params.exists("select_out_qty")) {// 如果在扫描lpn的时候输入了数量,设置lpn的数量为输入的数量
			lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
		}
		if (params.exists("split_out_qty")) {// 如果在扫描lpn的时候输入了数量,设置lpn的数量为输入的数量
			lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
		}
		// The result is tested for null and for empty below; a missing material is reported with
		// the LPN, material and org codes.
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0L);
		// 判断物料是否存在
		if (mtrlRow == null || mtrlRow.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918"
					, lpnStockRow.getString("lpn")
					, lpnStockRow.getString("mtrl_code")
					, lpnStockRow.getString("org_code")));
		}
		// is_use_sku is kept in params for later steps and for the final result.
		params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
		if ("n".equals(mtrlRow.getString("is_use_sku"))) { // 清空本批的SKU
			lpnStockRow.setNull("sku_code");
		}
		// 检查保质期
		if ("y".equals(params.getString("is_check_msd"))) {
			checkMsdOverDueData(lpnStockRow);
		}
		// 检查锁定
		if ("y".equals(params.getString("is_check_ts_lock"))) {
			checkTsLockData(lpnStockRow);
		}

		checkErpLotnoData(params, lpnStockRow);
		// 如果有外部条码,条码规则
		checkExtLpnAndLpnRalation(params, lpnStockRow);
		// Requirement rows for this material; checkLpnSkuAndLotnoByReturnBackMo may replace its
		// rows in place with a filtered subset, and that filtered table is what is stored as
		// ds_mn_table.
		DataTable dsMnTable = checkMoMnMtrlQty(params);
		// 比较本批数量与需求数量
		checkLpnSkuAndLotnoByReturnBackMo(params, lpnStockRow, dsMnTable);
		if ("y".equals(params.getString("is_check_rc"))) {
			checkRcData(params, lpnStockRow); // 综考校验
		} else {
			setRcDataInParams(params, lpnStockRow);
		}

		// 最终的推荐
		checkLpnByReturnBackMoRecommendValid(params, lpnStockRow);

		// 将中间的数据放入
		params.setObject("ds_mn_table", dsMnTable);

	}


	/**
	 * Loads the order's requirement lines for the scanned material, one row per positive SKU
	 * option through the left join, and checks that SKU quantities add up. Under the
	 * point-material strategy a line needs its own tn_qty above zero; otherwise tn_qty_s above
	 * zero is used. An empty result is accepted only outside point strategy and only when the
	 * material's main_code group still has a positive total; then the empty table is returned.
	 */
	protected DataTable checkMoMnMtrlQty(DataRow params) {
		// 判断物料备料策略
		boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
		// 获取本单的需备料数量
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams,
				new String[]{"mo_code", "org_code", "mtrl_code"});
		StringBuilder query = new StringBuilder();
		query.append("select a.dosage,a.is_main,a.mn_code,a.tn_qty,a.main_code,a.mtrl_code,b.sup_code, c.mo_code,c.prod_code,c.cust_code,b.sku_code,b.lotno,b.sku_mn_qty \n");
		// sku_mn_qtys totals all SKU options of one requirement line (mn_code, seq); for a line
		// with no option rows it is null, since the left join yields nulls.
		query.append(",sum(b.sku_mn_qty) over(partition by a.mn_code,a.seq) sku_mn_qtys \n");

		query.append("from bs_mn_mtrl a \n");
		query.append("left join bs_mn_opts b on a.org_code=b.org_code and a.mn_code=b.mn_code and  a.seq=b.seq and b.sku_mn_qty>0 \n");
		query.append("inner join bs_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n");
		query.append("where a.org_code=:org_code \n");
		query.append("  and a.mn_code =:mo_code   and a.mtrl_code=:mtrl_code \n");
		if (isPointMtrl) {
			query.append("  and a.tn_qty>0 \n");
		} else {
			query.append("  and a.tn_qty_s>0 \n");
		}
		DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
		if (dataTable.isEmpty()) {
			boolean isMatch = false;
			if (!isPointMtrl) {
				query = new StringBuilder();
				query.append("select 1\n");
				query.append("from bs_mn_mtrl x\n");
				// Joins every line of the groups whose main_code also holds the scanned material;
				// HAVING without GROUP BY treats the whole set as one group, so a row comes back
				// only when the group total tn_qty is above zero.
				query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
				query.append("where x.org_code=:org_code and x.mn_code =:mo_code \n");
				query.append("having sum(x.tn_qty)>0\n");
				isMatch = masterDaoHelper.hasData(query.toString(), checkParams);

			}
			if (!isMatch) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1240"
						, params.getString("mtrl_code")
						, params.getString("mo_code")));
			}
		}
		// Each line with SKU options must have them sum exactly to tn_qty. Example: tn_qty 100
		// with options 60 and 30 gives sku_mn_qtys 90, so it throws; lines with no options (null
		// sku_mn_qtys) pass.
		dataTable.forEach(row -> {
			if (row.existsAndNotNull("sku_mn_qtys") && NumberUtils.notEqual(row.getNumeric("tn_qty"),
					row.getNumeric("sku_mn_qtys"))) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1242"
						, params.getString("mtrl_code")
						, params.getString("mo_code")
						, row.getNumeric("sku_mn_qtys")
						, row.getNumeric("tn_qty")));
			}
		});


		return dataTable;
	}

	/**
	 * For an order with mo_type 1 for which isBackMo is true and an LPN with qlty_stat 2, first
	 * restores is_check_msd and is_check_rc from their _old copies; the caller has already run
	 * those checks, so the restored values reach this recommend request and later steps. Then,
	 * unless is_skip_rec_check is "y", sends a recommend_type 5 request for the scanned LPN.
	 */
	private void checkLpnByReturnBackMoRecommendValid(DataRow params, DataRow lpnStockRow) {

		if (1 == params.getInt("mo_type")
				&& isBackMo(params)
				&& 2 == lpnStockRow.getInt("qlty_stat")) {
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

		// 拷贝部分信息
		DataRow recParams = DataRowImpl.create();
		// The recommend call's return value is not used here.
		recParams.setInt("recommend_type", 5);

		// 入参拷贝
		BsUtils.copyNotBlankValue(params, recParams, new String[]{"org_code", "mo_code",
				"lpn_id", "is_check_fifo", "is_check_bulk", "is_check_msd",
				"is_check_ts_lock", "is_check_lpn_lock_type", "scan_lpn_type",
				"scan_lpn"});
		final DataRow selRow = getSelectTableRow(params);
		// 选中行物料信息拷贝
		BsUtils.copyNotBlankValue(selRow, recParams, new String[]{"mtrl_code", "main_code"});

		// Same fallback as the recommend getters: a missing main_code becomes the material code.
		if (recParams.notExistsOrIsEmpty("main_code")) {
			recParams.setString("main_code", recParams.getString("mtrl_code"));
		}

		// 有选择sku,则设置传递的sku_code为选择的sku_code
		if (params.existsAndNotEmpty("sel_sku_code")) {
			recParams.setString("sku_code", params.getString("sel_sku_code"));
		}

		// 有选择 lotno,则设置传递的 lotno为选择的 lotno
		if (params.existsAndNotEmpty("sel_lotno")) {
			recParams.setString("lotno", params.getString("sel_lotno"));
		}

		// led备注的供应商
		if (params.exists("led_sup_code")) {
			// Tested with exists rather than existsAndNotEmpty, so an empty led_sup_code is still
			// passed on.
			recParams.setString("led_sup_code", params.getString("led_sup_code"));
		}

		// The store comes from the LPN's stock row, not from the store chosen on the work order
		// step.
		recParams.setString("store_code", lpnStockRow.getString("store_code"));
		getBaseWmsRecommendService().recommend(recParams);
	}

	/**
	 * Compares the LPN quantity with what the order still needs for this material, then narrows
	 * dsMnTable by SKU and, under lot control, by lot. Any over_msg from an earlier scan is
	 * removed first, so only a message set during this call survives. Over-issue either goes to
	 * checkSplitLpn with a message or, when isAllowMtrlOver permits, becomes an over_msg followed
	 * by the needed-quantity and LPN-count checks.
	 */
	private void checkLpnSkuAndLotnoByReturnBackMo(DataRow params, DataRow lpnStockRow, DataTable dsMnTable) {
		params.remove("over_msg");
		final DataRow selDataRow = getSelectTableRow(params);
		DataRow countParams = DataRowImpl.create();
		countParams.setString("org_code", params.getString("org_code"));
		countParams.setString("mtrl_code", params.getString("mtrl_code"));
		countParams.setString("main_code",
				selDataRow.existsAndNotEmpty("main_code") ? selDataRow.getString("main_code") : params.getString("main_code"));
		countParams.setString("mo_code", params.getString("mo_code"));
		DataRow countQtyRow = wmsReturnBackMoCountService.calcMoMtrlMaxNeedMpQty(countParams);
		// Remaining need is total requirement minus total issued and may be negative; messages
		// show it clamped at zero. Example: need 100, issued 80 gives 20, so a 30-unit LPN is
		// over; need 100, issued 110 gives -10, shown as 0.
		BigDecimal maxSubMnQty = NumberUtils.subtract(countQtyRow.getNumeric("total_mtrl_mn_qty"), countQtyRow.getNumeric("total_mtrl_out_qty"));
		BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
		String lpn = lpnStockRow.getString("lpn");
		// Only the value 1 of bsp131 turns on the lot filter below.
		int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);

		boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
		// When isSkipOverCheck is true, the over-issue comparison below is bypassed entirely.
		boolean isSkipOver = isSkipOverCheck(params);
		// 需要校验多领超领
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
		// 检查对比物料需求数量
		if (NumberUtils.greater(lpnQty, maxSubMnQty) && !isSkipOver) {// 本批数量大于可备料数量
			// The message key depends on mg_type: 1 keeps the first key and any other value
			// switches to the second; checkSplitLpn then receives both quantities and the message.
			if (!isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
				String errorMsg = messageHelper.getAsFormat("wms.msg.0881"
						, lpnStockRow.getString("mtrl_code")
						, lpnQty
						, maxSubMnQty.max(BigDecimal.ZERO)
				);
				if (1 != bsMtrlRow.getInt("mg_type")) {
					errorMsg = messageHelper.getAsFormat("wms.msg.0883"
							, lpnStockRow.getString("mtrl_code")
							, lpnQty
							, maxSubMnQty.max(BigDecimal.ZERO)
					);
				}
				checkSplitLpn(lpnQty, maxSubMnQty, params, errorMsg);
			} else {
				params.setString("over_msg"
						, messageHelper.getAsFormat("wms.msg.0882"
								, messageHelper.getColumn("mtrl_code")
								, lpnStockRow.getString("mtrl_code")
								, lpnQty
								, lpnStockRow.getString("mtrl_code")
								, maxSubMnQty.max(BigDecimal.ZERO)));
				// For mg_type 1 the message names the LPN barcode instead of the material code
				// column.
				if (1 == bsMtrlRow.getInt("mg_type")) {
					params.setString("over_msg"
							, messageHelper.getAsFormat("wms.msg.0882"
									, messageHelper.getColumn("lpn")
									, lpn
									, lpnQty
									, lpnStockRow.getString("mtrl_code")
									, maxSubMnQty.max(BigDecimal.ZERO)));
				}

				// Both tn_qty and tn_qty_s are set to the total requirement before checkOverLpnNum
				// reads countParams.
				countParams.setNumeric("tn_qty", countQtyRow.getNumeric("total_mtrl_mn_qty"));
				countParams.setNumeric("tn_qty_s", countQtyRow.getNumeric("total_mtrl_mn_qty"));
				setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, maxSubMnQty);
				checkOverLpnNum(params, countParams, isPointTag);

			}
		}

		// Runs on every scan, not only on over-issue ones, with the LPN quantity.
		checkMainAndMtrlAllowOverAttr(params, null, isPointTag, lpnQty);

		// main_other_list is filled by getWmsReturnBackMpMtrlDtTableByMtrlCode below; removing it
		// here keeps that list out of later steps and the save.
		params.remove("main_other_list");

		// 当物料使用SKU时，根据LPN的SKU过滤工单数据
		if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
			// Only SKU materials get the SKU and supplier filter; it may set sel_sku_code, which
			// the recommend and save steps pass on.
			checkLpnSkuAndLotnoForSelectMtrlDtRow(params, lpnStockRow, dsMnTable);
		}

		// Lot filter, applied when bsp131 is 1 and isMgTypePartNo is false. Rows without a lot are
		// kept; rows with a lot are kept only when it equals the LPN's lot, and each match sets
		// sel_lotno. Example: rows with lot A, lot B and none, LPN lot B: rows B and none remain
		// and sel_lotno is B.
		if (1 == bsp131
				&& !isMgTypePartNo(params)) {
			List<DataRowImpl> mnMtrlList = dsMnTable.stream()
					.filter(row -> {
						// 有批号先校验批号是否一致
						if (row.existsAndNotEmpty("lotno")) {
							// 批号不一致,直接返回false,过滤掉.
							if (!StringUtils.equals(row.getString("lotno"),
									lpnStockRow.getString("lotno"))) {
								return false;
							}
							// 批号一致,设置为已经选择的批号
							params.setString("sel_lotno", row.getString("lotno"));
						}
						return true;
					}).collect(Collectors.toList());

			// 过滤结果为空,就报出错误.
			if (mnMtrlList.isEmpty()) {
				// An LPN without a lot gets one of two messages by mg_type; an LPN with a lot gets
				// a message including the SKU when sel_sku_code is set, one without it otherwise.
				// An empty dsMnTable also lands here.
				if (lpnStockRow.notExistsOrIsEmpty("lotno")) {
					if (1 == bsMtrlRow.getInt("mg_type")) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0915"
								, getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow)
								, getLpnOrMtrlOrLotno(lpnStockRow)));
					}
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0399", lpnStockRow.getString("mtrl_code")));

				}
				if (params.existsAndNotEmpty("sel_sku_code")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0871"
							, lpnStockRow.getString("mtrl_code")
							, lpnStockRow.getString("sku_code")
							, lpnStockRow.getString("lotno")
							, params.getString("mo_code")));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0873"
							, lpnStockRow.getString("mtrl_code")
							, lpnStockRow.getString("lotno")
							, params.getString("mo_code")));
				}

			}
			// 更新一下数据
			dsMnTable.clearRows();
			// Rows are replaced in place so the caller's dsMnTable, later stored as ds_mn_table,
			// holds only the kept rows.
			dsMnTable.addRows(mnMtrlList);
		}
	}

	/**
	 * Keeps requirement rows the LPN's SKU can serve: rows without a SKU, rows with the same SKU,
	 * and rows whose SKU canUseLpnSku accepts as a substitute. Then applies the supplier filter
	 * for materials with is_led "y" when bsp024 is 1, and, once a SKU is selected, checks the LPN
	 * quantity against that SKU's remaining quantity.
	 */
	private void checkLpnSkuAndLotnoForSelectMtrlDtRow(DataRow params, DataRow lpnStockRow, DataTable dsMnTable) {
		// 获取可使用的SKU
		final String lpn = lpnStockRow.getString("lpn");


		// One row object is reused for every substitute check and passed as both arguments to
		// canUseLpnSku; each check overwrites its four keys first.
		DataRow skuParams = DataRowImpl.create();
		List<DataRowImpl> mnMtrlList = dsMnTable.stream()
				.filter(row -> {
					if (row.existsAndNotEmpty("sku_code")) {
						if (StringUtils.equals(row.getString("sku_code"), lpnStockRow.getString("sku_code"))) {// 前后一致,
							// An exact match is held under temp_sel_sku_code so it can win over
							// any substitute chosen in the same pass.
							params.setString("temp_sel_sku_code", row.getString("sku_code"));
							return true;
						}
						skuParams.setString("org_code", params.getString("org_code"));
						skuParams.setString("to_sku_code", row.getString("sku_code"));
						skuParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
						skuParams.setString("src_sku_code", lpnStockRow.getString("sku_code"));
						boolean canUseSku = wmsMnMpCountService.canUseLpnSku(skuParams, skuParams);
						if (canUseSku) {
							// With several accepted substitutes, sel_sku_code ends as the last one
							// in stream order.
							params.setString("sel_sku_code", row.getString("sku_code"));
						}
						return canUseSku;
					}
					return true;
				}).collect(Collectors.toList());

		// SKU完全一致的优先作为选择的SKU
		if (params.existsAndNotEmpty("temp_sel_sku_code")) {
			// Example: a row with SKU S1 accepted as substitute and a later row with S2 equal to
			// the LPN's SKU put S1 into sel_sku_code during the pass, and S2 replaces it here.
			params.setString("sel_sku_code", params.getString("temp_sel_sku_code"));
			params.remove("temp_sel_sku_code");
		}

		// The message depends on whether the LPN itself has a SKU.
		if (mnMtrlList.isEmpty()) {
			if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0910",
						getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow)
						, getLpnOrMtrlOrLotno(lpnStockRow)));
			}
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1244",
					getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow)
					, getLpnOrMtrlOrLotno(lpnStockRow)
					, lpnStockRow.getString("sku_code")
					, params.getString("mo_code")
			));
		}

		// 判断供应商控制方式, 若有则过滤供应商.
		final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
		// Supplier filter: rows without sup_code pass; rows with one must equal the LPN's
		// sup_code. An empty result is reported differently when the LPN has no supplier.
		if ("y".equals(bsMtrlRow.getString("is_led"))) {
			int bsp024 = wmsStrategyService.getBsPrmLedSupControlModelStrategy(params, null);
			if (1 == bsp024) {
				mnMtrlList = mnMtrlList.stream()
						.filter(row -> {
							if (row.existsAndNotEmpty("sup_code")
									&& !StringUtils.equals(row.getString("sup_code")
									, lpnStockRow.getString("sup_code"))) {
								return false;
							}
							return true;
						}).collect(Collectors.toList());
				if (mnMtrlList.isEmpty()) {
					if (lpnStockRow.notExistsOrIsEmpty("sup_code")) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1246"
								, getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow)
								, getLpnOrMtrlOrLotno(lpnStockRow)));
					}
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1247"
							, getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow)
							, getLpnOrMtrlOrLotno(lpnStockRow)
							, lpnStockRow.getString("sup_code")
							, params.getString("mo_code")));
				}
			}
		}

		// sub_mp_qty for the chosen SKU is clamped at zero before comparing, so with -5 remaining
		// any positive LPN quantity counts as over; blocking, non-blocking and mg_type 1 message
		// rules mirror the material-level check above.
		if (params.existsAndNotEmpty("sel_sku_code")) {// 如果选择了sku, 那么进行数量比较.
			final String selSkuCode = params.getString("sel_sku_code");
			final DataRow selDataRow = getSelectTableRow(params);
			DataRow countParams = DataRowImpl.create();
			countParams.setString("org_code", params.getString("org_code"));
			countParams.setString("mtrl_code", params.getString("mtrl_code"));
			countParams.setString("main_code",
					selDataRow.existsAndNotEmpty("main_code") ? selDataRow.getString("main_code") : params.getString("main_code"));
			countParams.setString("mo_code", params.getString("mo_code"));
			countParams.setString("sku_code", selSkuCode);
			boolean isSkipOver = isSkipOverCheck(params);
			DataRow countQtyRow = wmsReturnBackMoCountService.calcMoMtrlMaxNeedMpQty(countParams);
			BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
			BigDecimal subMnQty = countQtyRow.getNumeric("sub_mp_qty").max(BigDecimal.ZERO);
			if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {// 本批数量大于可备料数量
				if (!isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
					String errorMsg = messageHelper.getAsFormat("wms.msg.0875",
							messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, selSkuCode, subMnQty.max(BigDecimal.ZERO));

					if (1 == bsMtrlRow.getInt("mg_type")) {
						errorMsg = messageHelper.getAsFormat("wms.msg.0875", messageHelper.getColumn("lpn"), lpn, lpnQty, selSkuCode, subMnQty.max(BigDecimal.ZERO));
					}
					checkSplitLpn(lpnQty, subMnQty, params, errorMsg);

				} else {
					// 后台提示不阻断
					params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0877",
							messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, selSkuCode, subMnQty.max(BigDecimal.ZERO)));
					if (1 == bsMtrlRow.getInt("mg_type")) {
						params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0877",
								messageHelper.getColumn("lpn"), lpn, lpnQty, selSkuCode, subMnQty.max(BigDecimal.ZERO)));
					}
				}

			}
		}

		// Replaced in place, as in the lot filter, so the caller keeps working on the SKU- and
		// supplier-filtered rows.
		dsMnTable.clearRows();
		dsMnTable.addRows(mnMtrlList);
	}

	/**
	 * Override of the base hook; here it only fills new_row and main_other_list in params.
	 */
	@Override
	protected void checkMainAndMtrlAllowOverAttrBefore(DataRow params) {
		getWmsReturnBackMpMtrlDtTableByMtrlCode(params);
	}

	/**
	 * Loads the order's material detail rows (by org, mn_code, mtrl_code, phase_code) and puts all
	 * of them into main_other_list. new_row gets mn_code, mtrl_code, tn_qty and out_mtrl_qty from
	 * the row matching the scanned material, and main_code from the first row with a non-empty
	 * one; each row is then stamped with curRowParams' main_code, so rows before that one keep the
	 * blank value held at that time.
	 */
	protected void getWmsReturnBackMpMtrlDtTableByMtrlCode(DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, "org_code", "mn_code", "mtrl_code"
				, "phase_code");
		DataTable mtrlDtTable = wmsReturnBackMoCountService.getWmsReturnBackMoMpMtrlDtTableForMp(checkParams);
		List<DataRow> otherList = new ArrayList<>();
		final DataRow curRowParams = DataRowImpl.create();
		mtrlDtTable.forEach(row -> {
			otherList.add(row);
			if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
				BsUtils.copyNotBlankValue(row, curRowParams, "mn_code", "mtrl_code", "tn_qty"
						, "out_mtrl_qty");
			}
			if (curRowParams.notExistsOrIsEmpty("main_code")) {
				curRowParams.setString("main_code", row.getString("main_code"));
			}
			row.setString("main_code", curRowParams.getString("main_code"));
		});

		params.setObject("new_row", curRowParams);
		params.setObject("main_other_list", otherList);
	}

	@Override
	@MasterTransactional
	public void saveByExtLpn(final DataRow params) {

		// Runs only when the scanned pack consists of serial LPNs; otherwise nothing is saved
		// here.
		if (isAllSeqLpn(params)) {
			final DataTable mpMnMtrlDtTable = getMpMnMtrlDtTable(params);

			// Groups the order's material list by mtrl_code so setNewSelectRowForPackLpn can find
			// the matching row for each LPN.
			final Map<String, List<DataRowImpl>> mtrlCodeColecctMap
					= mpMnMtrlDtTable.stream().collect(Collectors.groupingBy(row -> row.getString("mtrl_code")));

			// Set by checkStepScanLpnForPackLpn once the pack-out flag was given.
			final DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);

			// The pack's LPN rows are processed in the order returned here.
			List<DataRow> bulkList = bsLpnStockService.orderByRmaCodeAndBadAndBulkAndFifoForPackLpnStockData(lpnStockTable, params);

			BigDecimal totalFinalLpnQty = BigDecimal.ZERO;
			// 1-based counter, so index equals bulkList.size() exactly on the final LPN; with 3
			// LPNs last_index is set on the third.
			int index = 1;

			for (DataRow row : bulkList) {

				// 设置新的 wms_mn_mtrl_dt_table.
				DataTable mpDataTable = params.getObject("wms_mn_mtrl_dt_table", DataTable.class);

				// Builds the selection row for this LPN's material, so each LPN is checked and
				// saved against its own requirement line.
				final DataRowImpl newSelRow = setNewSelectRowForPackLpn(row, mtrlCodeColecctMap, false);

				// 覆盖选择
				mpDataTable.remove(0);
				// Drops the first selection row and appends the new one before re-running the
				// material step.
				mpDataTable.add(newSelRow);
				// 再走一遍流程.
				checkStepSelectMtrlTable(params);

				if (index == bulkList.size()) {// 最后一个.
					params.setString("last_index", "y");
				}
				index++;
				// lpnId(主键)
				params.setString("lpn_id", row.getString("lpn_id"));
				// 设置条形码
				params.setString("lpn", row.getString("lpn"));
				// Each LPN goes through the full single-LPN check before its own save.
				checkStepScanLpnCommon(params);

				// 这里只管单个保存
				saveByLpnForSeqLpn(params);
				// final_lpn_qty is rewritten by saveByLpnForSeqLpn on every pass, so the running
				// total adds each LPN's issued quantity.
				totalFinalLpnQty = NumberUtils.add(totalFinalLpnQty, params.getNumeric("final_lpn_qty"));
			}

			// Clears the pack table and the light-off keys left by the last LPN save.
			params.remove("bs_lpn_stock_table");
			params.remove("light_off_lpn_id");
			params.remove("light_off_storeloc_code");
			params.remove("light_off_store_code");

			// 总出库数量
			params.setNumeric("total_final_lpn_qty", totalFinalLpnQty);

		}

	}

	/**
	 * Issues one LPN to the work order: calls releaseDynamicTsLpn, splits the LPN when a smaller
	 * quantity was asked for, updates stock and the LPN tree, inserts the issue row and related
	 * records, writes queue, transaction and log rows, updates the order, and saves option times
	 * with the value read before any change. Results for the client come back as final_* keys.
	 */
	@Override
	@MasterTransactional
	public void saveByLpnForSeqLpn(final DataRow params) {
		// Read first so saveBsMtrlOptFgDto receives the value from before this save.
		long oldOptTimes = getMtrlOptFgOptTimes(params);
		DataRow comParams = DataRowImpl.create();
		// The release call takes org and LPN under aorg_code and alpn_id.
		comParams.setString("aorg_code", params.getString("org_code"));
		comParams.setString("alpn_id", params.getString("lpn_id"));
		wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

		DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);

		autoOperateMsdMtrl(params, oldBsLpnStockRow);

		// Light-off keys keep the original LPN's location even when a split produces a new LPN.
		params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
		params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
		params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));

		// 处理数量, 有拆分数量时进行拆零.
		String finalLpnId = params.getString("lpn_id");
		// Out quantity defaults to the whole old_lpn_qty. split_out_qty splits off that amount.
		// select_out_qty splits only when it is not above old_lpn_qty, and only when no
		// split_out_qty is given. Example: old 50 with select 20 splits 20; select 60 does not
		// split.
		BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
		// Checked with existsAndNotNull, so a present but null split_out_qty falls through to the
		// select_out_qty branch.
		if (params.existsAndNotNull("split_out_qty")) {
			finalOutQty = params.getNumeric("split_out_qty");
			// saveBySplitLpn returns the LPN id that carries the split-off quantity, and the rest
			// of the save works on that LPN.
			finalLpnId = saveBySplitLpn(params, finalOutQty);

		} else if (params.existsAndNotNull("select_out_qty")
				&& params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) >= 0) {
			finalOutQty = params.getNumeric("select_out_qty");
			finalLpnId = saveBySplitLpn(params, finalOutQty);
		}

		DataRow saveParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, saveParams, new String[]{"org_code", "old_lpn_id"
				, "old_lpn_qty" // 旧数量
				, "ext_lpn" // 外部条码(非必须)
				, "new_lpn" // 外壳新条码
				, "new_lpn_type"
				, "pack_lpn_out_flag"
				, "mn_code", "main_code", "phase_code", "sel_sku_code" // SKU
				, "sel_lotno" // LOTNO
				, "mo_code", "max_need_qty", "ref_code", "pl_code"
				, "is_back_mo", "dosage", "last_index", "scan_lpn"
				, "is_all_seq_lpn", "amn_out_by", "amn_out_date"
		});

		setThirdOrMesParams(params, saveParams);

		// 获取工单
		DataRow bsMoRow = checkHelper.checkData("bs_mo", saveParams, 1L);
		// The order row travels in saveParams as bs_mo_row.
		saveParams.setObject("bs_mo_row", bsMoRow);

		// 获取需要处理的lpn
		saveParams.setString("lpn_id", finalLpnId);
		// Reloads stock for the final LPN, which after a split is the new LPN.
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);

		saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));

		// When the final LPN differs from old_lpn_id, as after a split, old_lpn_id and old_lpn_qty
		// are repointed to it and its current stock quantity.
		if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
			saveParams.setString("old_lpn_id", finalLpnId);
			saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
		}

		saveParams.setNumeric("lpn_qty", finalOutQty);
		// Exposed to the caller; saveByExtLpn sums it across a pack.
		params.setNumeric("final_lpn_qty", finalOutQty);

		saveParams.setInt("doc_src_type", 3);
		saveParams.setInt("mn_src_type", 2);
		saveParams.setString("trx_type", "WMS0003");
		// Orders with rcv_type 2 get is_wrqueue "n"; all others get "y".
		saveParams.setString("is_wrqueue",
				2 == bsMoRow.getInt("rcv_type") ? "n" : "y");

		setIsOutQcAttr(saveParams);

		saveParams.setString("is_allow_back", "n");
		// is_allow_back becomes "y" only with a phase_code present and the allow-back strategy
		// including 1; otherwise it stays "n".
		String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
		if (saveParams.existsAndNotEmpty("phase_code")) {
			if (BsUtils.includeElement(allowBackMtrlRangeValue, new Object[]{1})) {
				saveParams.setString("is_allow_back", "y");
			}
		}
		saveParams.setString("update_is_useup", "y"); // 设置更新LPN状态为已领取。
		updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);

		selectMoMnOptsHasLpnSku(saveParams, bsLpnStockRow);

		DataRow bsMnLpnRow = addBsMnLpnDto(saveParams, bsLpnStockRow);

		addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
		// Taken from the inserted issue row rather than set here.
		saveParams.setInt("lpn_mp_stat", bsMnLpnRow.getInt("lpn_mp_stat"));

		addBsMnSnTreeList(bsMnLpnRow);

		// final_scan_lpn and the final_* keys below report the LPN actually issued, which after a
		// split is the new one.
		params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
		saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
		addBsQueueAndMtrlTranAndLogByMo(saveParams, bsMnLpnRow, bsMoRow, bsLpnStockRow);

		updateBsMoDtoAndDocLog(saveParams);
		// 调用客制化接口
		checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForRwMoApi(saveParams));

		saveParams.setObject("old_opt_times", oldOptTimes);
		saveBsMtrlOptFgDto(saveParams);

		saveParams.remove("stock_update_row");
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);

		params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
		params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
		params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
		params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
		params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
		params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

	}

	/**
	 * When mo_code is present, sets on the issue row: SKU from sel_sku_code or null, is_cmp_sku,
	 * lpn_mp_stat 3, remain_qty 0 and pl_code. Without mo_code the row is left unchanged.
	 */
	@Override
	protected void addBsMnLpnDtoAfter(final DataRow saveParams, final DataRow insertBsMnLpnRow) {
		if (saveParams.existsAndNotEmpty("mo_code")) {
			if (saveParams.existsAndNotEmpty("sel_sku_code")) {
				insertBsMnLpnRow.setString("sku_code", saveParams.getString("sel_sku_code"));
			} else {
				insertBsMnLpnRow.setNull("sku_code");
			}

			// An explicit is_cmp_stock_sku wins; otherwise "y" only when the row's SKU equals
			// stock_sku_code, else "n".
			if (saveParams.existsAndNotEmpty("is_cmp_stock_sku")) {
				insertBsMnLpnRow.setString("is_cmp_sku", saveParams.getString("is_cmp_stock_sku"));
			} else if (insertBsMnLpnRow.existsAndNotEmpty("sku_code")
					&& insertBsMnLpnRow.getString("sku_code").equals(getStringOrDefaultBlank(saveParams, "stock_sku_code"))) {

				insertBsMnLpnRow.setString("is_cmp_sku", "y");
			} else {
				insertBsMnLpnRow.setString("is_cmp_sku", "n");
			}
			insertBsMnLpnRow.setInt("lpn_mp_stat", 3);
			insertBsMnLpnRow.setNumeric("remain_qty", BigDecimal.ZERO);
			// pl_code comes from params, else from the order schedule when one is found with a
			// pl_code; otherwise the field is not touched.
			if (saveParams.existsAndNotEmpty("pl_code")) {
				insertBsMnLpnRow.setString("pl_code",
						saveParams.getString("pl_code"));
			} else {
				DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", saveParams, 0L);
				if (bsMoSchedRow != null && bsMoSchedRow.existsAndNotEmpty("pl_code")) {
					insertBsMnLpnRow.setString("pl_code", bsMoSchedRow.getString("pl_code"));
				}
			}
		}

	}

	/**
	 * Skipped only when is_update_mo is exactly "n"; setThirdOrMesParams defaults it to "y".
	 */
	private void updateBsMoDtoAndDocLog(DataRow saveParams) {
		if ("n".equals(getStringOrDefaultBlank(saveParams, "is_update_mo"))) {
			return;
		}

		// 调用公共的接口

		wmsMoCommonService.updateBsMoDtoAndDocLogForMp(saveParams);
	}

	/**
	 * Fills PDA data, then defaults: is_update_mo "y", opt_src_type 28 when params lacks it,
	 * evt_code EVT_WMS00033. The final copy lets non-blank params values override those defaults.
	 */
	private void setThirdOrMesParams(DataRow params, DataRow saveParams) {
		setPdaDataToSaveParams(params, saveParams);
		saveParams.setString("is_update_mo", DataRowUtils.getStringOrDef(params, "is_update_mo", "y"));
		if (params.notExistsOrIsNull("opt_src_type")) {
			saveParams.setInt("opt_src_type", 28);
		}
		saveParams.setString("evt_code", DataRowUtils.getStringOrDef(params, "evt_code", "EVT_WMS00033"));
		// 入参中有值时以入参为准
		BsUtils.copyNotBlankValue(params, saveParams, new String[]{"is_update_mo", "opt_src_type", "evt_code"});
	}

	/**
	 * Runs updateMoQueueAndVmStoreTran first with order-level keys and out_qty equal to the issued
	 * quantity, then adds the LPN's material, lot, SKU, store and location details to the same row
	 * for the material and location transactions, and writes the log last.
	 */
	private void addBsQueueAndMtrlTranAndLogByMo(DataRow saveParams, DataRow bsMnLpnRow, DataRow bsMoRow,
			DataRow bsLpnStockRow) {
		DataRow queueParams = CaseSensitiveDataRowImpl.create();
		BsUtils.copyNotBlankValue(saveParams, queueParams, new String[]{"is_wrqueue", "org_code", "main_code",
				"opt_src_type", "evt_code", "trx_type", "mo_code", "lpn_id"});
		queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
		queueParams.setString("is_write_vm_and_over", "y");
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
		wmsMnMpQueueService.addBsStorelocTranDtoByMo(queueParams);
		addBsLogDtoByMo(saveParams, bsMnLpnRow);
	}

	/**
	 * Builds the list from a copy of params, so keys added while building it stay off the caller's
	 * row.
	 */
	@Override
	public DataTable getMpMnMtrlDtTable(DataRow params) {
		DataRow tableParams = DataRowImpl.create();
		tableParams.addAll(params);
		return getMpMnMtrlDtTableForReturnBackMoMp(tableParams);
	}

	/**
	 * SQL selection, ordering by ob_rute, wrapping in a typed table, then the
	 * wmsGetMtrlMpTableDataApi hook on the finished table.
	 */
	protected DataTable getMpMnMtrlDtTableForReturnBackMoMp(final DataRow params) {

		logger.debug("excute 获取返工类工单备料列表明细" + "method:{}"
				+ "  ,start.", "getMpMnMtrlDtTableForReturnBackMoMp");

		List<DataRowImpl> moMpMtrlList = screenMnMtrlDataTable(params);

		Collection<DataRowImpl> resultList= orderByResultList(params, moMpMtrlList);

		DataTable result = getMpMnMtrlDtTableResult(resultList);

		logger.debug("excute 获取返工类工单备料列表明细" + "method:{}"
				+ "  ,end.", "getMpMnMtrlDtTableForReturnBackMoMp");

		wmsGetMtrlMpTableDataApi(params, result);

		return result;
	}

	@Override
	public Integer getMtrlMpTableSrc() {
		return 9;
	}

	/**
	 * Declares nine columns with type codes matching the final SELECT before the rows are added.
	 */
	private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
		DataTable dataTable = new DataTable();
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("tn_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("dosage", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("out_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("over_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("storeloc_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("main_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));
		dataTable.addRows(resultList);
		return dataTable;

	}

	/**
	 * Builds the material list from three CTEs. tmp_tn sums need per material and main_code and
	 * the group total per main_code; tmp_bl sums issued quantity (lpn_init_qty minus bk_qty) per
	 * material, limited by addBsMnLpnHalfYearQuery; tmp_all joins them with bs_mtrl and computes
	 * shortage per material (re_qty) and per main_code group (re_qty_s), negative meaning still
	 * short.
	 */
	private List<DataRowImpl> screenMnMtrlDataTable(final DataRow params) {
		boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
		StringBuilder query = new StringBuilder();
		query.append("with tmp_tn as (\n");
		query.append("  select a.*,sum(needqty) over(partition by main_code) needqty_s \n");
		query.append("  from (\n");
		query.append("    select org_code,mn_code mo_code,mtrl_code,main_code,sum(tn_qty) needqty,max(dosage) dosage,max(is_main) is_main\n");
		query.append("    from bs_mn_mtrl x \n");
		query.append("    where org_code=:org_code\n");
		query.append("      and mn_code=:mo_code\n");
		query.append("    group by org_code,mn_code,mtrl_code,main_code\n");
		query.append("  ) a \n");
		query.append("),\n");
		query.append("tmp_bl as (\n");
		query.append("  select mn_code mo_code,mtrl_code,main_code,sum(lpn_init_qty-bk_qty) mp_qty \n");
		query.append("  from bs_mn_lpn x\n");
		query.append("  where org_code=:org_code\n");
		query.append("    and mn_code=:mo_code\n");
		// The appended clause comes from addBsMnLpnHalfYearQuery with "and " as its prefix.
		query.append(addBsMnLpnHalfYearQuery(params, "and "));
		query.append("  group by mn_code,mtrl_code,main_code\n");
		query.append("),\n");
		query.append("tmp_all as (\n");
		query.append("  select a.mo_code,a.mtrl_code,a.dosage,a.is_main,\n");
		query.append("    a.main_code,\n");
		query.append("    d.mtrl_name,d.mtrl_desc\n");
		query.append("    ,a.needqty wms_needqty,\n");
		query.append("    case when c.mp_qty is null then 0 else c.mp_qty end wms_mp_qty,\n");
		query.append("    a.needqty_s wms_needqty_s,\n");
		query.append("    sum(c.mp_qty) over(partition by a.main_code) wms_mp_qty_s,\n");

		query.append("    null storeloc_code,d.mtrl_spcl,\n");
		query.append("    case when c.mp_qty is null then 0 else c.mp_qty end-a.needqty re_qty,\n");
		query.append("    sum(case when c.mp_qty is null then 0 else c.mp_qty end) over(partition by a.main_code) -a.needqty_s re_qty_s \n");
		query.append("  from tmp_tn a \n");
		query.append("    left join tmp_bl c on a.main_code=c.main_code and a.mtrl_code=c.mtrl_code\n");
		query.append("    inner join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code\n");
		query.append("  where d.mtrl_spcl in (1,4,5)\n");
		// isMgTypeForLpn chooses mg_type 1 materials or mg_type 2 and 3.
		if (isMgTypeForLpn()) {
			query.append("    and d.mg_type=1\n");
		} else {
			query.append("    and d.mg_type in (2,3)\n");
		}
		if (isPointMtrl) {
			query.append("    and a.needqty>0  \n");
		}
		query.append("    and a.needqty_s>0\n");
		query.append(")\n");
		query.append("select a.mtrl_code,a.dosage,a.main_code,a.storeloc_code,a.mtrl_name,a.mtrl_desc\n");
		query.append(",a.wms_needqty tn_qty,a.wms_mp_qty out_qty\n");
		// Point strategy reports each material's own over-issue; group strategy reports the
		// group's over-issue on main rows and 0 on rows with is_main 'n'.
		if (isPointMtrl) {
			query.append(",case when re_qty>0 then re_qty else 0 end over_qty \n");
		} else {
			query.append(",case when is_main='n' then 0 when re_qty_s>0 then re_qty_s else 0 end over_qty \n");
		}
		query.append("from tmp_all a\n");
		query.append("where 1=1\n");
		// 是否只查询未备齐的物料
		if (!isShowAll(params)) {
			// Unless show_all is "y", only short rows remain. Example: main M needs 100,
			// substitute S (is_main 'n') needs 0, issued M 60 and S 50. Group mode: re_qty_s is
			// 110 - 100 = 10, not short, so neither row shows. Point mode: S is dropped by needqty
			// > 0, and M with re_qty -40 shows with over_qty 0.
			if (isPointMtrl) {
				query.append("and re_qty<0 \n");
			} else {
				query.append("and re_qty_s<0 \n");
			}
		}

		DataTable dataTable = masterDaoHelper.select(query.toString(), params);
		return dataTable.getRows();

	}

	/**
	 * Sorts by mtrl_code or by storeloc_code as ob_rute asks; any other value keeps the SQL order.
	 * The storeloc branch overwrites each row's mo_code with params mn_code and its storeloc_code
	 * with the looked-up location, blank when none is found.
	 */
	@Override
	protected Collection<DataRowImpl> orderByResultList(DataRow params, final Collection<DataRowImpl> showMoMpMtrlList) {
		String obRuteType = getStringOrDefaultBlank(params, "ob_rute");
		if (StringUtils.equals(obRuteType, "mtrl_code")) {
			return showMoMpMtrlList.stream().sorted(Comparator.comparing(row -> ((DataRow) row).getString("mtrl_code"))).collect(Collectors.toList());
		} else if (StringUtils.equals(obRuteType, "storeloc_code")) {
			final DataRow storelocCodeDataRow = getMoMtrlStorelocCodeData(params);
			showMoMpMtrlList.forEach(row -> {
				row.setString("mo_code", params.getString("mn_code"));
				// The lookup key combines mo_code and mtrl_code, so mo_code must be set on the row
				// first.
				final String storelocKey = getKey(row, new String[]{"mo_code", "mtrl_code"});
				row.setString("storeloc_code", getStringOrDefaultBlank(storelocCodeDataRow, storelocKey));
			});
			return showMoMpMtrlList.stream().sorted(Comparator.comparing(row -> ((DataRow) row).getString("storeloc_code"))).collect(Collectors.toList());
		}
		return showMoMpMtrlList;
	}

	/**
	 * Only the exact value "y" shows all rows; absent, blank or other values keep the short-only
	 * filter.
	 */
	private boolean isShowAll(DataRow params) {
		if ("y".equals(getStringOrDefaultBlank(params, "show_all"))) {
			return true;
		}
		return false;
	}

	/**
	 * Delegates so the key matches the one used by the recommend service.
	 */
	@Override
	public String getCheckUserMtrlPowerParamsKey() {
		return getBaseWmsRecommendService().getCheckUserMtrlPowerParamsKey();

	}
}
