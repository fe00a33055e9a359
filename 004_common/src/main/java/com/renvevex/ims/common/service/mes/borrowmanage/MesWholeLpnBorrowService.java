/*
 * Validates and performs a whole-reel borrow, moving a lot's current issue record (bs_mn_lpn) to a
 * target work order, station and work unit. The check methods resolve the scanned lot and apply
 * order, SKU, MSD and quantity rules. They write their results (lpn, lpn_id, main_code,
 * created_date, bs_mtrl_row, last_bs_mn_lpn_row, lpn_whole_tree_table, is_save) into the shared
 * params row that save later reads. In one master transaction, save closes the old record and
 * creates the new one, moves the SN tree along and recomputes the orders' preparation status. It
 * writes queue, transaction and log rows directly, or calls the WMS return and issue services when
 * WMS is enabled.
 */
package com.renvevex.ims.common.service.mes.borrowmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackLpnCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsUniversalMpSaveService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.Attribute;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 整盘借料逻辑
 */
public class MesWholeLpnBorrowService extends BaseService {

	/**
	 * The only fields are injected collaborators; the working data of each call travels in the
	 * DataRow passed to the public methods, so callers must run the check methods on the same
	 * params row that is later handed to save.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;

	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	@Autowired
	private BsLpnStockService bsLpnStockService;

	@Autowired
	private BsService bsService;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private BsRcService bsRcService;

	@Autowired
	private WmsMsdManageService wmsMsdManageService;

	@Autowired
	private SmtEquipCommonService smtEquipCommonService;

	@Autowired
	private SmtInternalService smtInternalService;

	@Autowired
	private WmsBackLpnCommonService wmsBackLpnCommonService;

	@Autowired
	private WmsUniversalMpSaveService wmsUniversalMpSaveService;

	@Autowired
	private WmsBackCommonService wmsBackCommonService;

	@Autowired
	private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;

	/**
	 * Supplies phase-level parameters: bsp0001 chooses between tn_qty and tn_qty_s (or
	 * material-wide and main-code-wide sums), and mesp0111 switches the available-quantity check
	 * in mesCheckJLQty on and off.
	 */
	@Autowired
	protected BsPhasePrmService bsPhasePrmService;

	/**
	 * Source of the SKU tag: a tag of 1 for an order, material and main code is what makes the SKU
	 * matching rules below apply.
	 */
	@Autowired
	private MesUpperFeedCommonService mesUpperFeedCommonService;

	/**
	 * Validates a scanned lot against the target order and station, then stores the resolved lpn,
	 * lpn_id, mn_inc, material data and the lot's last issue row in params. mo_code is set to the
	 * lot's current issue order, not the target. The first rule that fails throws through
	 * BusinessAssertion or BusinessException, so nothing is written back for a rejected lot.
	 */
	public void checkLpn(DataRow params) {

		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String scanLpn = checkHelper.checkParamsAndGetValue(params, "scan_lpn", 3L, String.class);
		String phCodeT = checkHelper.checkParamsAndGetValue(params, "ph_code_t", 3L, String.class);
		String moCodeT = checkHelper.checkParamsAndGetValue(params, "mo_code_t", 3L, String.class);
		String wpCodeT = checkHelper.checkParamsAndGetValue(params, "wp_code_t", 3L, String.class);
		// A missing target work unit becomes "-". That value is used both in the concatenated
		// same-location comparison and in the bs_mo_prog_wp lookup, so it must match how work
		// units are stored.
		String wuCodeT = params.notExistsOrIsEmpty("wu_code_t") ? "-" : params.getString("wu_code_t");

		DataRow checkP = DataRowImpl.create();
		checkP.setString("org_code", orgCode);
		checkP.setString("mo_code", moCodeT);
		checkP.setString("phase_code", params.getString("ph_code_t"));
		DataRow dataRow = null;
		// With a production line given, pl_code joins the criteria and a different check type is
		// used for the bs_mo check.
		if (params.existsAndNotEmpty("pl_code_t")) {
			checkP.setString("pl_code", params.getString("pl_code_t"));
			dataRow = checkHelper.checkData("bs_mo", checkP, 18014398531635205L);
			// checkStatNot is later told to report the mo_code_t column, so the checked row is
			// given that value here.
			dataRow.setObject("mo_code_t", moCodeT);

		} else {
			dataRow = checkHelper.checkData("bs_mo", checkP, 18014398530455557L);
			dataRow.setObject("mo_code_t", moCodeT);

		}
		// Rejects the target order when mo_stat is 4; getAndCheckBsMo below enforces the same
		// status rule again with its own message.
		checkHelper.checkStatNot(dataRow, "mo_code_t", "mo_stat", 4);

		DataRow strategyDataRow = DataRowImpl.create();
		strategyDataRow.setString("org_code", orgCode);
		strategyDataRow.setString("lpn_qrcode", scanLpn);
		// The scanned text is turned into an lpn by the configured QR strategy. The result is
		// written back into params, so checkSku, checkInputQty and save work with the resolved
		// code rather than the raw scan.
		String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
		params.setString("lpn", lpn);

		DataRow lastBsMnLpnRow = null;
		DataRow bsLpnStockRow = null;
		// 检查批次号
		DataRow checkLpnParams = DataRowImpl.create();
		// A box code is resolved to the single issued lot inside it. A plain lot is checked in
		// bs_lpn_stock, by lpn_id when the caller already has one, otherwise by lpn.
		boolean packLpn =bsLpnCommonService.isPackLpn(lpn);
		if (packLpn) {
			// Throws unless the box holds exactly one qualifying issued lot; the returned issue
			// row then supplies the lpn_id used to load stock.
			lastBsMnLpnRow = getBsMnLpnRowWhenLpnIsPack(orgCode, lpn);
			// The criteria row is cleared so that the lot id alone identifies the stock row.
			checkLpnParams.clear();
			checkLpnParams.setObject("lpn_id", lastBsMnLpnRow.getObject("lpn_id"));
			bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkLpnParams, 5L);
		} else {
			checkLpnParams.setString("org_code", orgCode);
			checkLpnParams.setLong("check_type", 1073775617L);
			if (params.existsAndNotEmpty("lpn_id")) {
				checkLpnParams.setString("lpn_id", params.getString("lpn_id"));
				bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(checkLpnParams);
			} else {
				checkLpnParams.setString("lpn", lpn);
				bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
			}
		}

		// The target order must exist, pass the bs_mo check and not be at mo_stat 4. isMoTtfLock
		// then rejects it while its is_tf_lock flag is set and the lock is under three minutes
		// old.
		DataRow moTrow = getAndCheckBsMo(orgCode, moCodeT);
		isMoTtfLock(moTrow);

		// For a box the last issue row was already found through the tree; for a plain lot it is
		// fetched here from the lot id.
		if (!packLpn) {
			lastBsMnLpnRow = invokeBsGetLpnLastMnInfo(orgCode, bsLpnStockRow.getString("lpn_id"));
		}
		// A lot with no issue record has never been issued, so there is nothing to borrow from.
		BusinessAssertion.isFalse(lastBsMnLpnRow == null, messageHelper.getAsFormat("mes.msg.0411", lpn));
		// Only lots whose last issue record has mn_src_type 2 may be borrowed; any other source
		// raises smt.msg.0212 naming the current order.
		boolean srcTypeBool = lastBsMnLpnRow.getInt("mn_src_type") == 2;
		BusinessAssertion.isTrue(srcTypeBool, messageHelper.getAsFormat("smt.msg.0212", lpn, lastBsMnLpnRow.getString("mn_code")));
		// Rejects lots whose last issue record has lpn_mp_stat 3, 5 or 2.
		checkHelper.checkStatNot(lastBsMnLpnRow, "lpn", "lpn_mp_stat", new int[]{3, 5, 2});
		DataRow bsMoRow = getBsMo(orgCode, moCodeT);

		// The target order's creation date anchors the date windows of the main-code and location
		// queries: from one day before it to one day after the server's current time.
		params.setObject("created_date", bsMoRow.getDate("created_date"));
		String lpnMtrlCode = lastBsMnLpnRow.getString("mtrl_code");
		params.setObject("lpn_mtrl_code", lpnMtrlCode);
		// Main codes of the lot's material that the target order has issued with a positive
		// quantity and that are also placed at the target station.
		DataTable tmpTable = getMtrllocMainList(params);
		String mnLpnMoCode = lastBsMnLpnRow.getString("mn_code");
		String mnLpnWpCode = lastBsMnLpnRow.getString("wp_code");
		String mnLpnWuCode = lastBsMnLpnRow.getString("wu_code");

		// sb1 and sb2 join order, station and work unit of the lot's current record and of the
		// target, e.g. "MO1"+"WP1"+"-" against "MO1"+"WP1"+"-". Equal keys with only one candidate
		// main code mean the lot is already where it would go, so mes.msg.0720 is raised. With
		// several main codes the move is still allowed here, and checkSku repeats the comparison
		// with the main code included.
		StringBuilder sb1 = new StringBuilder();
		sb1.append(mnLpnMoCode).append(mnLpnWpCode).append(mnLpnWuCode);

		StringBuilder sb2 = new StringBuilder();
		sb2.append(moCodeT).append(wpCodeT).append(wuCodeT);
		boolean eq = StringUtils.equals(sb1, sb2);
		BusinessAssertion.isFalse(eq && tmpTable.size() == 1, messageHelper.getAsFormat("mes.msg.0720", lpn));
		// No candidate main code means the target station does not use this material for the
		// order.
		BusinessAssertion.isFalse(tmpTable.isEmpty(), messageHelper.getAsFormat("mes.msg.0721", lpn, lpnMtrlCode, wpCodeT));

		// When exactly one main code qualifies, getDsMain stores it in params as main_code and
		// returns "y" only if that main code has SKU tag 1; with several it returns "n" and sets
		// is_select_main to "y".
		String isSkuTag = getDsMain(params, lpnMtrlCode);

		// Work-unit progress checks apply only when both the order and the phase have cal_res_type
		// 2. Then the target unit's bs_mo_prog_wp row, if any, must not be at wp_stat 4 or
		// cancelled.
		DataRow bsPhaseRow = getBsPhase(orgCode, phCodeT);
		boolean resTypeBool = 2 == bsMoRow.getInt("cal_res_type")
				&& 2 == bsPhaseRow.getInt("cal_res_type");
		if (resTypeBool) {
			DataRow progWpRow = getMoProgWp(orgCode, moCodeT, wpCodeT, wuCodeT);
			if (progWpRow != null) {
				boolean wpStatBool = 4 == progWpRow.getInt("wp_stat");
				BusinessAssertion.isFalse(wpStatBool, messageHelper.getAsFormat("common.column.stat.not.opt"
						, messageHelper.get("column.wu_code_t"), wuCodeT, messageHelper.get("column.lpn_mp_stat"),
						columnMapHelper.getColumnValueName("wp_stat", progWpRow.getInt("wp_stat"))));
				boolean isCancel = "y".equals(progWpRow.getString("is_cancel"));
				BusinessAssertion.isFalse(isCancel, messageHelper.getAsFormat("mes.msg.0321",
						messageHelper.getColumn("wu_code_t"), wuCodeT));
			}
		}

		//物料属性检查
		DataRow lpnBsMtrlRow = getBsMtrl(orgCode, lpnMtrlCode, 5L);
		// Order types 1 and 2 skip the restricted-code and MSD checks. For other types, any
		// rc_code found for the lot and the target order rejects the lot with smt.msg.0218.
		int moType = moTrow.getInt("mo_type");
		if(moType != 1 && moType != 2) {
			String rcCode =invokeBsGetLpnPartRcCode(orgCode, moTrow, bsLpnStockRow);
			if(StringUtils.isNotEmpty(rcCode)) {
				String msg = messageHelper.getAsFormat("smt.msg.0218", lpn,rcCode);
				throw new BusinessException(msg);
			}

			// For MSD materials WMS must not report the lot as over its limit, and the lot's stock
			// row is then checked again under a further check type.
			if ("y".equals(lpnBsMtrlRow.getString("is_msd"))) {
				invokeWmsCheckLpnIsMsdOverDue(orgCode, bsLpnStockRow.getString("lpn_id"));
				DataRow p = DataRowImpl.create();
				p.setString("lpn", lastBsMnLpnRow.getString("lpn"));
				p.setString("lpn_id", lastBsMnLpnRow.getString("lpn_id"));
				checkHelper.checkData("bs_lpn_stock", p, 274877906944L);
			}
		}

		//投料记录校验
		DataTable moTlpnMtrlCodeBsMnOptsTable = getBsMnOpts(orgCode, moCodeT, lpnMtrlCode);
		String lpnSkuCode = bsLpnStockRow.getString("sku_code");
		//bs_mtrl->is_use_sku=Y
		if (StringUtils.equals(lpnBsMtrlRow.getString("is_use_sku"), "y") && StringUtils.isNotEmpty(lpnSkuCode)) {
			// With the SKU tag set, the target location row for the chosen main code must define a
			// SKU.
			if ("y".equals(isSkuTag)) {
				//MO_MTRLLOC->sku_code非空
				DataRow wuCodeTmtrllocRow = getBsMoMtrllocWithPosCodeT(params, params.getString("main_code"));
				String wpSkuCode = wuCodeTmtrllocRow.getString("sku_code");
				boolean wpSkuCodeBool = wuCodeTmtrllocRow.existsAndNotEmpty("sku_code");
				BusinessAssertion.isTrue(wpSkuCodeBool, messageHelper.getAsFormat("mes.msg.0722", lpn, lpnSkuCode, wpCodeT));

				// Same SKU on lot and location: the order must hold an option row for that SKU
				// with a positive sku_mn_qty.
				if (StringUtils.equals(lpnSkuCode, wpSkuCode)) {
					// 判断该SKU是否存在投料记录(bs_mn_opts)
					Predicate<DataRow> tmpPredicate = (x -> NumberUtils.greater(x.getNumeric("sku_mn_qty"), BigDecimal.ZERO)
							&& x.getString("sku_code").equals(lpnSkuCode));
					List<DataRow> tmpList = isExistsBsMnOpt(moTlpnMtrlCodeBsMnOptsTable, tmpPredicate);
					BusinessAssertion.isFalse(tmpList.isEmpty(), messageHelper.getAsFormat("mes.msg.1852", lpnMtrlCode, lpnSkuCode, moCodeT));
				} else {
					// Different SKUs: any row returned by bsGetDiffSkuValue for the location SKU
					// and lot SKU rejects the lot with mes.msg.0722.
					DataTable dataTable = invokeBsGetDiffSkuValue(orgCode, lpnMtrlCode, wpSkuCode, lpnSkuCode);
					BusinessAssertion.isFalse(dataTable.isNotEmpty(), messageHelper.getAsFormat("mes.msg.0722", lpn, lpnSkuCode, wpCodeT));

					// LED materials also need the location SKU to belong to a SKU type with
					// sku_type_spcl 1. When org parameter bsp024 is 1, an option row must match
					// the lot's supplier, with a missing supplier on either side compared as "".
					if ("y".equals(lpnBsMtrlRow.getString("is_led"))) {
						boolean hasLedBinType = isLedHasLedBinSkuType(orgCode, lpnMtrlCode, wpSkuCode);
						BusinessAssertion.isTrue(hasLedBinType, messageHelper.getAsFormat("mes.msg.0723", wpCodeT, lpnMtrlCode));
						int bsp024Val = bsOrgPrmService.getInt(orgCode, "bsp024", true);
						if (bsp024Val == 1) {
							String lpnSupCode = bsLpnStockRow.existsAndNotEmpty("sup_code") ? bsLpnStockRow.getString("sup_code") : "";
							Predicate<DataRow> tmpPredicate = (x -> {
								String mnSupCode = x.existsAndNotEmpty("sup_code") ? x.getString("sup_code") : "";
								return StringUtils.isNotEmpty(mnLpnMoCode) && StringUtils.equals(mnSupCode, lpnSupCode);
							});
							List<DataRow> tmpList = isExistsBsMnOpt(moTlpnMtrlCodeBsMnOptsTable, tmpPredicate);
							BusinessAssertion.isFalse(tmpList.isEmpty(), messageHelper.getAsFormat("smt.msg.0223", lpn, lpnSupCode));
						}
					}
				}
			}
		} else {
			boolean isLedBool = "y".equals(lpnBsMtrlRow.getString("is_led"));
			BusinessAssertion.isFalse(isLedBool, messageHelper.getAsFormat("smt.msg.0221", lpn));
		}

		// Material and last-issue rows are wrapped as Params so checkSku can read them back with
		// getObject. mo_code is set to the lot's current order, which invokeMesCheckJLQty then
		// checks.
		params.setObject("bs_mtrl_row", new Params(lpnBsMtrlRow));
		params.setObject("last_bs_mn_lpn_row", new Params(lastBsMnLpnRow));
		params.setObject("mtrl_code", lpnBsMtrlRow.getObject("mtrl_code"));
		params.setObject("mtrl_name", lpnBsMtrlRow.getObject("mtrl_name"));
		params.setObject("mtrl_desc", lpnBsMtrlRow.getObject("mtrl_desc"));
		params.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
		params.setObject("mn_inc", lastBsMnLpnRow.getObject("mn_inc"));
		params.setString("mo_code", lastBsMnLpnRow.getString("mn_code"));
		// With a zero quantity only the rule "available quantity must be above zero" can fail, and
		// only when mesp0111 is not 0 for that order's phase.
		invokeMesCheckJLQty(params, BigDecimal.ZERO);
	}

	/**
	 * Second-stage check after a main code is chosen. It re-runs the SKU rules against that main
	 * code and rejects a move whose order, station, work unit and main code all equal the lot's
	 * current ones. It relies on lpn_id, created_date, bs_mtrl_row and last_bs_mn_lpn_row left in
	 * params by checkLpn.
	 */
	public void checkSku(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code", "lpn", "mo_code_t", "wp_code_t", "lpn_mtrl_code", "main_code"}, 3L);

		String orgCode = params.getString("org_code");
		String lpn = params.getString("lpn");
		String moCodeT = params.getString("mo_code_t");
		String wpCodeT = params.getString("wp_code_t");
		String lpnMtrlCode = params.getString("lpn_mtrl_code");
		String mainCode = params.getString("main_code");
		String lpnId = params.getString("lpn_id");
		DataRow bsLpnStockRow = getBsLpnStock(orgCode, lpnId);
		DataTable moTlpnMtrlCodeBsMnOptsTable = getBsMnOpts(orgCode, moCodeT, lpnMtrlCode);

		DataRow lpnBsMtrlRow = params.getObject("bs_mtrl_row", DataRow.class);
		DataRow lastBsMnLpnRow = params.getObject("last_bs_mn_lpn_row", DataRow.class);
		String mnLpnMoCode = lastBsMnLpnRow.getString("mn_code");
		// main_code is already present here, so getDsMain restricts its query to it and returns
		// the SKU tag for that main code alone.
		String isSkuTag = getDsMain(params, lpnMtrlCode);

		String lpnSkuCode = bsLpnStockRow.getString("sku_code");
		//bs_mtrl->is_use_sku=Y
		if (StringUtils.equals(lpnBsMtrlRow.getString("is_use_sku"), "y") && StringUtils.isNotEmpty(lpnSkuCode)) {
			if ("y".equals(isSkuTag)) {
				//MO_MTRLLOC->sku_code非空
				DataRow wuCodeTmtrllocRow = getBsMoMtrllocWithPosCodeT(params, mainCode);
				String wpSkuCode = wuCodeTmtrllocRow.getString("sku_code");
				boolean wpSkuCodeBool = wuCodeTmtrllocRow.existsAndNotEmpty("sku_code");
				BusinessAssertion.isTrue(wpSkuCodeBool, messageHelper.getAsFormat("mes.msg.0722", lpn, lpnSkuCode, wpCodeT));

				if (StringUtils.equals(lpnSkuCode, wpSkuCode)) {
					// 判断该SKU是否存在投料记录(bs_mn_opts)
					Predicate<DataRow> tmpPredicate = (x -> NumberUtils.greater(x.getNumeric("sku_mn_qty"), BigDecimal.ZERO)
							&& x.getString("sku_code").equals(lpnSkuCode));
					List<DataRow> tmpList = isExistsBsMnOpt(moTlpnMtrlCodeBsMnOptsTable, tmpPredicate);
					BusinessAssertion.isFalse(tmpList.isEmpty(), messageHelper.getAsFormat("mes.msg.1852", lpnMtrlCode, lpnSkuCode, moCodeT));
				} else {
					DataTable dataTable = invokeBsGetDiffSkuValue(orgCode, lpnMtrlCode, wpSkuCode, lpnSkuCode);
					BusinessAssertion.isFalse(dataTable.isNotEmpty(), messageHelper.getAsFormat("mes.msg.0722", lpn, lpnSkuCode, wpCodeT));

					if ("y".equals(lpnBsMtrlRow.getString("is_led"))) {
						boolean hasLedBinType = isLedHasLedBinSkuType(orgCode, lpnMtrlCode, wpSkuCode);
						BusinessAssertion.isTrue(hasLedBinType, messageHelper.getAsFormat("mes.msg.0723", wpCodeT, lpnMtrlCode));
						int bsp024Val = bsOrgPrmService.getInt(orgCode, "bsp024", true);
						if (bsp024Val == 1) {
							String lpnSupCode = bsLpnStockRow.existsAndNotEmpty("sup_code") ? bsLpnStockRow.getString("sup_code") : "";
							Predicate<DataRow> tmpPredicate = (x -> {
								String mnSupCode = x.existsAndNotEmpty("sup_code") ? x.getString("sup_code") : "";
								return StringUtils.isNotEmpty(mnLpnMoCode) && StringUtils.equals(mnSupCode, lpnSupCode);
							});
							List<DataRow> tmpList = isExistsBsMnOpt(moTlpnMtrlCodeBsMnOptsTable, tmpPredicate);
							BusinessAssertion.isFalse(tmpList.isEmpty(), messageHelper.getAsFormat("smt.msg.0223", lpn, lpnSupCode));
						}
					}
				}
			}
		} else {
			boolean isLedBool = "y".equals(lpnBsMtrlRow.getString("is_led"));
			BusinessAssertion.isFalse(isLedBool, messageHelper.getAsFormat("smt.msg.0221", lpn));
		}

		String mnLpnWpCode = lastBsMnLpnRow.getString("wp_code");
		String mnLpnWuCode = lastBsMnLpnRow.getString("wu_code");
		String mnLpnMainCode = lastBsMnLpnRow.getString("main_code");

		// Unlike checkLpn, the key includes main_code. For example "MO1WP1-A" against "MO1WP1-B"
		// differs, so moving to another main code at the same station is allowed.
		StringBuilder sb1 = new StringBuilder();
		sb1.append(mnLpnMoCode).append(mnLpnWpCode).append(mnLpnWuCode).append(mnLpnMainCode);

		// The target work unit defaults to "-" as in checkLpn so both keys are built the same way.
		String wuCodeT = params.notExistsOrIsEmpty("wu_code_t") ? "-" : params.getString("wu_code_t");
		StringBuilder sb2 = new StringBuilder();
		sb2.append(moCodeT).append(wpCodeT).append(wuCodeT).append(mainCode);
		boolean eq = StringUtils.equals(sb1, sb2);
		BusinessAssertion.isFalse(eq, messageHelper.getAsFormat("mes.msg.0720", lpn));
	}

	/**
	 * Finds the main codes of a material that the target order issued with a positive quantity and
	 * that also sit at the target station, inside the date window. Throws mes.msg.1887 when none
	 * qualify. Side effects on params: is_select_main becomes "y" for more than one result, and
	 * with exactly one result main_code is set to it.
	 */
	private String getDsMain(DataRow params, String lpnMtrlCode) {
		String orgCode = params.getString("org_code");
		String phaseCode = params.getString("ph_code_t");
		String moCodeT = params.getString("mo_code_t");
		String wpCodeT = params.getString("wp_code_t");
		Date createdDate = params.getDate("created_date");

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code_t", moCodeT);
		p.setObject("wp_code_t", wpCodeT);
		p.setObject("lpn_mtrl_code", lpnMtrlCode);
		// Window bounds: for an order created on day D and a current server day N, rows created
		// from D-1 to N+1 match.
		p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
		p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

		String mainSql = "";
		// When the caller already chose a main code, both the outer and the inner query are
		// limited to it, so at most one row can come back.
		if (params.existsAndNotEmpty("main_code")) {
			mainSql = " and main_code =:main_code \n";
			p.setObject("main_code", params.getString("main_code"));
		}
		StringBuilder sql = new StringBuilder();
		sql.append("select distinct main_code from bs_mn_mtrl \n");
		sql.append("where org_code=:org_code and mn_code=:mo_code_t and mtrl_code=:lpn_mtrl_code \n");
		sql.append(mainSql);
		sql.append("and created_date between :date1 and :date2 \n");
		sql.append("and main_code in (\n");
		sql.append("  select distinct main_code \n");
		sql.append("  from bs_mo_mtrlloc \n");
		sql.append("  where org_code =:org_code \n");
		sql.append("  and mo_code =:mo_code_t \n");
		sql.append("  and wp_code =:wp_code_t \n");
		sql.append("  and mtrl_code =:lpn_mtrl_code \n");
		sql.append(mainSql);
		sql.append("and created_date between :date1 and :date2 )\n");
		// bsp0001 0 filters on tn_qty, any other value on tn_qty_s. The filter is appended after
		// the closing bracket of the sub-query, so it applies to bs_mn_mtrl rows.
		int bsp0001Val = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
		if (bsp0001Val == 0) {
			sql.append("and tn_qty>0 \n");
		} else {
			sql.append("and tn_qty_s>0 \n");
		}
		DataTable dataTable = masterDaoHelper.select(sql.toString(), p);
		BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.getAsFormat("mes.msg.1887", lpnMtrlCode, moCodeT));
		params.setObject("is_select_main", dataTable.size() > 1 ? "y" : "n");

		// Stays "n" when several main codes qualify, because the tag is looked up only once a
		// single main code is known.
		String isSkuTag = "n";
		if (dataTable.size() == 1) {
			params.setString("main_code", dataTable.get(0).getString("main_code"));
			DataRow dataRow = DataRowImpl.create();
			dataRow.setObject("org_code", orgCode);
			dataRow.setObject("mo_code", moCodeT);
			dataRow.setObject("mtrl_code", lpnMtrlCode);
			dataRow.setObject("main_code", dataTable.get(0).getString("main_code"));
			DataRow skuTagRow = mesUpperFeedCommonService.mesGetCrtSkuTag(dataRow);
			if (skuTagRow.getInt("tag") == 1) {
				isSkuTag = "y";
			}
		}
		return isSkuTag;
	}

	/**
	 * Maps params onto the a-prefixed keys mesCheckJLQty expects. It reads mo_code and mtrl_code,
	 * not the target keys, so the caller must have set them (checkLpn does).
	 */
	public void invokeMesCheckJLQty(DataRow params, BigDecimal qdQty) {
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", params.getString("org_code"));
		p.setObject("amo_code", params.getString("mo_code"));
		p.setObject("amtrl_code", params.getString("mtrl_code"));
		p.setObject("aqd_qty", qdQty);
		mesCheckJLQty(p);
	}

	/**
	 * 检查mes_mo_lpn_mix表中是否有数据
	 *
	 * @param params
	 * @return
	 */
	public DataTable checkIfMesMoLpnMixHasData(DataRow params) {

		// Lists the lpns of sub-lots mixed into an issue record (by mn_inc) that still have a
		// remaining quantity above zero.
		checkHelper.checkParams(params, new String[]{"org_code", "mn_inc"}, 5L);
		String orgCode = params.getString("org_code");
		long mnInc = params.getLong("mn_inc");
		String sql = "select b.lpn  from mes_mo_lpn_mix a \n"
				+ " inner join bs_lpn_stock b on a.org_code =b.org_code and a.sub_lpn_id =b.lpn_id \n"
				+ " where a.org_code=:org_code \n" + " and a.mn_inc =:mn_inc \n" + " and a.remain_qty >0 \n";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mn_inc", mnInc);
		return masterDaoHelper.select(sql, p);
	}

	// 按工单和站别找wu_code，仅找到一个时返回该值
	public DataRow getWuCode(Params params) {
		// Looks up the active work units (wp_stat 1, 2, 3 or 5, not cancelled, neither null nor
		// "-") of the target order and station. params is bound directly to the query, so its keys
		// org_code, mo_code_t and wp_code_t fill the named placeholders.
		checkHelper.checkParams(params, new String[]{"org_code", "mo_code_t", "wp_code_t"}, 3L);

		DataRow result = DataRowImpl.create();
		String sql="select distinct a.wu_code from bs_mo_prog_wp a \n"
				+"inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n"
				+"where b.org_code=:org_code and b.mo_code=:mo_code_t\n"
				+"and b.wp_code=:wp_code_t and a.wp_stat in (1,2,3,5) and a.is_cancel='n'\n"
				+"and a.wu_code is not null and a.wu_code <> '-'";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		// A work unit is returned only when it is unique. wu_code_size tells the caller whether
		// there was none (0) or a choice to make (above 1).
		if(dataTable.size() ==1) {
			result.setString("wu_code_t", dataTable.get(0).getString("wu_code"));
		}else {
			result.setString("wu_code_t", null);
		}
		result.setObject("wu_code_size", dataTable.size());

		return result;
	}

	/**
	 * From a scanned lot, proposes a target station and work unit for the target order. The
	 * station comes from the first suitable bs_mo_mtrlloc row of the lot's material, and the work
	 * unit is the lowest scheduled one at that station.
	 */
	public DataRow scanLpnFindWuCode(Params params) {
		String lpnQrcode = checkHelper.checkDataRowAndGetValue(params, "lpn_qrcode", 3L, String.class);
		String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
		String moCodeT = checkHelper.checkDataRowAndGetValue(params, "mo_code_t", 3L, String.class);

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCodeT);
		p.setString("phase_code", params.getString("ph_code_t"));
		p.setString("pl_code", params.getString("pl_code_t"));
		checkHelper.checkData("bs_mo", p, 18014398531643397L);

		// The user's permission for the production line is checked only when a line was supplied.
		if (params.existsAndNotEmpty("pl_code_t")) {
			DataRow paramsPower = DataRowImpl.create();
			paramsPower.setString("org_code", orgCode);
			paramsPower.setString("pl_code", params.getString("pl_code_t"));
			paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
			bsService.bsCheckUserPlPower(paramsPower);
		}

		DataRow strategyDataRow = DataRowImpl.create();
		strategyDataRow.setString("org_code", orgCode);
		strategyDataRow.setString("lpn_qrcode", lpnQrcode);
		String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
		params.setString("lpn", lpn);

		// Box codes are refused here with a message naming lpn_type 2; this lookup works only on
		// single lots.
		boolean packLpn = bsLpnCommonService.isPackLpn(lpn);  //判断是否为箱号
		if(packLpn) {
			String message =messageHelper.getAsFormat("common.column.stat.not.opt"
					, messageHelper.get("column.lpn"), lpn,  messageHelper.get("column.lpn_type"),columnMapHelper.getColumnValueName("lpn_type", 2));
			throw new BusinessException(message);
		}
		DataRow checkLpnParams = DataRowImpl.create();
		checkLpnParams.setString("org_code", params.getString("org_code"));
		checkLpnParams.setString("lpn", lpn);
		checkLpnParams.setLong("check_type", 37889L);
		DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
		String mtrlCode = bsLpnStockRow.getString("mtrl_code");
		// Location rows come back ordered by fbl_cmp, and the loop below takes the first
		// acceptable one; smt.msg.0207 is raised when the order has no location for the material.
		DataTable dsLocTable = getMoMtrllocAsDsLoc(orgCode, moCodeT, mtrlCode);
		BusinessAssertion.isFalse(dsLocTable.isEmpty(), messageHelper.getAsFormat("smt.msg.0207", lpn, mtrlCode, moCodeT));
		DataRow bsMtrlRow = getBsMtrl(orgCode, mtrlCode, 5L);

		// A null material code loads option rows for every material of the order, so the predicate
		// below must also match on mtrl_code.
		DataTable moTlpnBsMnOptsTable = getBsMnOpts(orgCode, moCodeT, null);
		DataRow dsLocRow = null;
		// A SKU material accepts a location row in one of three cases. A tag other than 1 always
		// accepts. With tag 1 and no location SKU, the row is accepted only if the lot has no SKU
		// either. With a location SKU, the order needs a positive option row for that material and
		// SKU, and bsGetDiffSkuValue must return nothing for the location and lot SKUs.
		if (StringUtils.equals(bsMtrlRow.getString("is_use_sku"), "y")) {
			String lpnSkuCode = bsLpnStockRow.existsAndNotEmpty("sku_code") ? bsLpnStockRow.getString("sku_code") : "";
			for (DataRow x : dsLocTable.getRows()) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setObject("org_code", orgCode);
				dataRow.setObject("mo_code", moCodeT);
				dataRow.setObject("mtrl_code", x.getString("mtrl_code"));
				dataRow.setObject("main_code", x.getString("main_code"));
				DataRow skuTagRow = mesUpperFeedCommonService.mesGetCrtSkuTag(dataRow);
				if (skuTagRow.getInt("tag") != 1) {
					dsLocRow = x;
				} else {
					String dsLocSkuCode = x.existsAndNotEmpty("sku_code") ? x.getString("sku_code") : "";
					if (StringUtils.isEmpty(dsLocSkuCode)) {
						if (StringUtils.isEmpty(lpnSkuCode)) {
							dsLocRow = x;
						}
					} else {
						//bs_mn_opts投料记录
						String dsLocMtrlCode = x.getString("mtrl_code");
						Predicate<DataRow> tmpPredicate = (y -> {
							String mnMtrlCode = y.getString("mtrl_code");
							String mnSku = y.existsAndNotEmpty("sku_code") ? y.getString("sku_code") : "";
							BigDecimal tnQty = y.getNumeric("sku_mn_qty");
							return StringUtils.equals(mnMtrlCode, dsLocMtrlCode) && StringUtils.equals(mnSku, dsLocSkuCode) && NumberUtils.greater(tnQty, BigDecimal.ZERO);
						});
						List<DataRow> tmpList = isExistsBsMnOpt(moTlpnBsMnOptsTable, tmpPredicate);
						if (!tmpList.isEmpty()) {
							DataTable tmpTable = invokeBsGetDiffSkuValue(orgCode, mtrlCode, dsLocSkuCode, lpnSkuCode);
							if (tmpTable.isEmpty()) {
								dsLocRow = x;
							}
						}
					}
				}
				if (null != dsLocRow) {
					break;
				}
			}
			BusinessAssertion.isFalse(null == dsLocRow, messageHelper.getAsFormat("smt.msg.0208", lpn, moCodeT));
		} else {
			// A material without SKUs simply takes the first location row in fbl_cmp order.
			dsLocRow = dsLocTable.get(0);
		}
		// 取工单站别对应的最小wu_code
		String sql = "select min(a.wu_code) wu_code\n"
				+"from bs_mo_sched_wp a\n"
				+"inner join bs_mo_tpwp b on a.mo_tpwp_id = b.mo_tpwp_id\n"
				+"where \n"
				+"b.org_code =:org_code\n"
				+"and b.mo_code =:mo_code\n"
				+"and a.is_cancel ='n'\n"
				+"and b.wp_code =:wp_code";
		DataRow wpParams = DataRowImpl.create();
		wpParams.setString("org_code", orgCode);
		wpParams.setString("mo_code", moCodeT);
		wpParams.setString("wp_code", dsLocRow.getString("wp_code"));

		DataRow wpRow = masterDaoHelper.selectOne(sql, wpParams);

		DataRow result = DataRowImpl.create();
		result.setString("wp_code_t", dsLocRow.getString("wp_code"));
		result.setString("wu_code_t", !"-".equals(wpRow.getString("wu_code")) ? wpRow.getString("wu_code") : null);

		return result;
	}

	// 校验输入数量
	public void checkInputQty(DataRow params) {
		// Validates the borrow quantity for the issue record mn_inc and sets is_save. The quantity
		// must fit the QTY decimal precision, be above zero and not exceed remain_qty. A borrow to
		// another order must also pass the transfer and WMS return checks and the
		// available-quantity check.
		checkHelper.checkParams(params, new String[]{"org_code", "mo_code_t", "qty", "mn_inc"}, 5L);
		BigDecimal qty = params.getNumeric("qty");
		// scale() counts digits after the point. If the precision were 2, 1.234 (scale 3) would
		// raise a SystemException rather than a business error.
		if (qty.scale() > ColumnDescDef.QTY.getPrecision()) {
			throw new SystemException(messageHelper.getAsFormat("common.column.value.decimal.overflow",
					messageHelper.getColumn("inventory_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(qty), ColumnDescDef.QTY.getPrecision()));
		}
		BusinessAssertion.isFalse(NumberUtils.lessEqual(qty, BigDecimal.ZERO), messageHelper.getAsFormat("smt.msg.0224", qty));

		String orgCode = params.getString("org_code");
		String moCodeT = params.getString("mo_code_t");
		long mnInc = params.getLong("mn_inc");

		DataRow queryP = DataRowImpl.create();
		queryP.setObject("mn_inc", mnInc);
		DataRow lastBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", queryP, 5L);
		BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");
		String lpnMoCode = lastBsMnLpnRow.getString("mn_code");

		// With remain_qty 100, a quantity of 120 is rejected and 100 passes.
		BusinessAssertion.isFalse(NumberUtils.greater(qty, remainQty), messageHelper.getAsFormat("smt.msg.0231", qty, remainQty));

		queryP.clear();
		queryP.setObject("org_code", orgCode);
		queryP.setObject("mo_code", moCodeT);
		DataRow bsMotRow = checkHelper.checkData("bs_mo", queryP, 5L);
		// The transfer and return quantity checks run only when the lot moves to a different
		// order; a same-order move skips them.
		if (!StringUtils.equals(lpnMoCode, moCodeT)) {

			DataRow invokeParams = DataRowImpl.create();
			invokeParams.setObject("org_code", orgCode);
			invokeParams.setObject("phase_code", bsMotRow.getObject("phase_code"));
			invokeParams.setObject("mo_code", moCodeT);
			invokeParams.setObject("lpn_id", lastBsMnLpnRow.getObject("lpn_id"));
			// An issue record without an lpn is passed on as "-".
			invokeParams.setObject("lpn", lastBsMnLpnRow.existsAndNotEmpty("lpn") ? lastBsMnLpnRow.getObject("lpn") : "-");
			invokeParams.setObject("mn_inc", mnInc);
			invokeParams.setObject("qty", qty);
			mesTranMtrlQdCommonService.tranMtrlQdCheckQty(invokeParams);

			DataRow p = DataRowImpl.create();
			p.setString("aorg_code", orgCode);
			p.setLong("amn_inc", mnInc);
			p.setNumeric("artn_qty", qty);
			wmsBackCommonService.wmsCheckRtnQty(p);
		}
		// params mo_code here is the lot's current order set by checkLpn, so availability is
		// checked against that order with the entered quantity.
		invokeMesCheckJLQty(params, qty);
		
		BigDecimal lpnInitQty=lastBsMnLpnRow.getNumeric("lpn_init_qty");
		String sql = "select 1 from bs_mn_sn_tree where mn_inc =:mn_inc";
		DataRow p = DataRowImpl.create();
		p.setLong("mn_inc", mnInc);
		boolean hasSnTreeData = masterDaoHelper.hasData(sql, p);

		// 存在SN树且数量不等于批次初始数量时，不能直接保存
		if(hasSnTreeData && NumberUtils.notEqual(qty, lpnInitQty)) {
			params.setString("is_save","n");
		}else {
			params.setString("is_save","y");
		}


	}




	/**
	 * Last gate before save. When is_sav is "y", at least one SN in lpn_whole_tree_table must
	 * carry has_scan "y". It then runs checkLpn and checkInputQty again, so the lot and quantity
	 * are validated against the current data.
	 */
	public void checkBeforeSave(DataRow params) {
		//判断save前是否需要校验SN
		if(params.existsAndNotEmpty("is_sav") && "y".equals(params.getString("is_sav"))) {
			List<DataRow> hasScanSnRowList = new ArrayList<>();
			if(params.existsAndNotEmpty("lpn_whole_tree_table")) {
				DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
				hasScanSnRowList = lpnWholeTreeTable.stream().filter(x ->
				x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y")
						).collect(Collectors.toList());

			}
			boolean snListBool = hasScanSnRowList.size()>0;
			BusinessAssertion.isTrue(snListBool, messageHelper.getAsFormat("mes.msg.0729"));
		}
		checkLpn(params);
		checkInputQty(params);

	}

	/**
	 * 整盘借料
	 *
	 * @param params
	 */
	@MasterTransactional
	public void save(DataRow params) {

		// Performs the borrow in one master transaction. It loads fresh lot data, clears mix rows,
		// disposes MSD, unbinds the feeder, then closes the old issue record and creates the new
		// one. Without WMS it finally recomputes preparation status. The path depends on whether
		// the lot's current order equals the target and whether WMS is enabled. main_code and
		// lpn_id must already be in params.
		checkHelper.checkParams(params, new String[]{"org_code", "ph_code_t", "mo_code_t", "wp_code_t", "lpn", "qty", "mn_inc", "lpn_mtrl_code", "main_code"},
				5L);

		String orgCode = params.getString("org_code");
		String moCodeT = params.getString("mo_code_t");
		String wpCodeT = params.getString("wp_code_t");
		String mainCode = params.getString("main_code");
		BigDecimal qty = params.getNumeric("qty");
		String lpn = params.getString("lpn");

		// is_batch defaults to "n" and is written back; the WMS calls turn "y" into is_update_mo
		// "n".
		String isBatch = params.existsAndNotEmpty("is_batch") ? params.getString("is_batch") : "n";
		params.setObject("is_batch", isBatch);


		// hasScanSnTable holds the scanned top-level SNs, and hasScanSnTreeTable holds them plus
		// everything below each one. Without a scan tree, the record's whole downward SN tree
		// fills both tables, so the entire tree moves.
		DataTable hasScanSnTable = new DataTable();
		DataTable hasScanSnTreeTable = new DataTable();
		if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
			DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
			List<DataRow> lpnWholeTreeRowList  = new ArrayList<>(lpnWholeTreeTable.getRows());

			List<DataRowImpl>  hasScanRowList=  lpnWholeTreeTable.stream().filter(x ->
			x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y")
					).collect(Collectors.toList());
			hasScanSnTable.addRows(hasScanRowList);

			List<DataRow> tmpSnTreeRowList = new ArrayList<>();
			hasScanSnTable.forEach(x -> {
				long tmpMnInc = x.getLong("mn_inc");
				String tmpLpn = x.getString("lpn");
				tmpSnTreeRowList.add(x);
				// Each scanned SN is added first and its subtree is then appended from the
				// in-memory tree rows, so parents precede their descendants in the list.
				smtInternalService.recursiveToGetSubTreeDown(tmpMnInc, tmpLpn, null, lpnWholeTreeRowList, tmpSnTreeRowList);
			});
			hasScanSnTreeTable.addRows(new ArrayList<>(tmpSnTreeRowList));
		} else {
			List<DataRow> currentSnTreeList = new ArrayList<>();
			smtInternalService.recursiveToGetBsMnSnTreeDown(params.getLong("mn_inc"), lpn, currentSnTreeList);
			hasScanSnTable.addRows(new ArrayList<>(currentSnTreeList));
			hasScanSnTreeTable.addRows(new ArrayList<>(currentSnTreeList));
		}

		int optSrcType = params.existsAndNotEmpty("opt_src_type") ? params.getInt("opt_src_type")
				: 48;
		DataRow externalParams = DataRowImpl.create();
		externalParams.setObject("opt_src_type", optSrcType);
		String lpnId = params.getString("lpn_id");
		// Lot stock and last issue record are reloaded by lpn_id, not taken from params, so the
		// writes below start from the current database state.
		DataRow lpnBsLpnStockRow = getBsLpnStock(orgCode, lpnId);
		DataRow lpnLastBsMnLpnRow = invokeBsGetLpnLastMnInfo(orgCode, lpnId);

		String lpnMtrlCode = lpnBsLpnStockRow.getString("mtrl_code");
		DataRow lpnBsMtrlRow = getBsMtrl(orgCode, lpnMtrlCode, 5L);

		String lpnMoCode = lpnLastBsMnLpnRow.getString("mn_code");
		DataRow lpnBsMoRow = getBsMo(orgCode, lpnMoCode);
		DataRow moCodeTbsMoRow = getBsMo(orgCode, moCodeT);
		// created_date is set from the target order because getBsMoMtrllocWithPosCodeT builds its
		// date window from it.
		params.setObject("created_date", moCodeTbsMoRow.getDate("created_date"));

		// Target location row for the chosen main code; it supplies station, line, device,
		// position, SKU and dosage for the new record and raises mes.msg.0721 if missing.
		DataRow lpnPosCodeTargetRow = getBsMoMtrllocWithPosCodeT(params, mainCode);

		// Mix rows of the old issue record are removed before that record is closed.
		deleteMesMoLpnMix(lpnLastBsMnLpnRow.getLong("mn_inc"));

		//获取物料的是否控MSD
		String isMsd = lpnBsMtrlRow.getString("is_msd");
		if (StringUtils.equals(isMsd, "y")) {
			invokeWmsToDealWithMsd(orgCode, lpnLastBsMnLpnRow.getString("lpn_id"));
		}
		//对绑定的feeder进行解绑
		unbindFeeder(lpnLastBsMnLpnRow);
		//再次查询最新的bsMnLpnRow
		lpnLastBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", lpnLastBsMnLpnRow,
				5L);

		// Same order: close the old record by the borrowed quantity, re-read the lot's last
		// record, and remove the moved SN rows from it. Then insert the new record at the target
		// location, attach the SN tree to it and write the return and issue logs. This path runs
		// whether or not WMS is enabled.
		if (StringUtils.equals(lpnMoCode, moCodeT)) {
			DataRow updateBsMnLpnParam = updateBsMnLpnWithSameMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow);
			lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
			if (hasScanSnTable.isNotEmpty()) {
				deleteOldLpnBsMnSnTree(lpnLastBsMnLpnRow, hasScanSnTable, hasScanSnTreeTable);
			}
			DataRow insertBsMnLpnParam = addLpnBsMnLpnWithSameMoCode(params, qty, lpnBsLpnStockRow, lpnBsMtrlRow, lpnLastBsMnLpnRow, lpnPosCodeTargetRow);
			if (hasScanSnTable.isNotEmpty()) {
				addBsMnSnTree(insertBsMnLpnParam, hasScanSnTreeTable);
			}
			addBsLogBackWithSameMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, updateBsMnLpnParam, params);
			addBsLogMpWithSameMoCode(qty, moCodeT, lpnBsLpnStockRow, insertBsMnLpnParam, params);

		}

		boolean enableWms = grantHelper.enableWms();

		// 工单不同且启用WMS：调用WMS退料和发料
		if (!StringUtils.equals(lpnMoCode, moCodeT) && enableWms) {

			invokeWmsBackValidateAndSave(params, qty, lpnLastBsMnLpnRow, hasScanSnTable);

			invokeWmsMpValidateAndSave(params, lpnBsLpnStockRow, lpnLastBsMnLpnRow, lpnPosCodeTargetRow, lpnBsMtrlRow);
		}


		// 工单不同且未启用WMS
		int oldLpnMpStat = 0;
		if (!StringUtils.equals(lpnMoCode, moCodeT) && !enableWms) {

			// Captured before the old record is updated, so the status-recompute step at the end
			// can tell whether the record was at lpn_mp_stat 1.
			oldLpnMpStat = lpnLastBsMnLpnRow.getInt("lpn_mp_stat");
			//源工单bs_mn_lpn退料更新
			DataRow updateBsMnLpnRow = updateBsMnLpnBackWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow);

			lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
			if (hasScanSnTable.isNotEmpty()) {
				deleteOldLpnBsMnSnTree(lpnLastBsMnLpnRow, hasScanSnTable, hasScanSnTreeTable);
			}

			//bs_queue 交易类型 BS0050
			List<DataRow> bsQueueBackRowList = insertBsQueueBackWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow);

			insertBsMtrlTranBackWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, bsQueueBackRowList.get(0));
			//bs_log 记录
			insertBsLogBackWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, updateBsMnLpnRow);

			// A lot whose is_rc is "n" is checked for a restricted code against the target order;
			// if one is found, the new record gets is_rc "y" and a bs_rc_lpn link.
			String aisRc = lpnBsLpnStockRow.getString("is_rc");
			String arcCode=null;
			if(StringUtils.equals(aisRc, "n")) {
				arcCode=invokeBsGetLpnPartRcCode(orgCode, moCodeTbsMoRow, lpnBsLpnStockRow);
			}
			if(StringUtils.isNotEmpty(arcCode)) {
				aisRc="y";
			}
			//新工单新增bs_mn_lpn记录
			DataRow insertBsMnLpnParam = insertBsMnLpnMpWithDifferentMoCode(params, qty, aisRc, lpnBsLpnStockRow, lpnBsMtrlRow, lpnLastBsMnLpnRow, lpnPosCodeTargetRow);
			if(hasScanSnTable.isNotEmpty()) {
				addBsMnSnTree(insertBsMnLpnParam,hasScanSnTreeTable);
			}

			if(StringUtils.isNotEmpty(arcCode)) {
				addBsRcLpn(orgCode, arcCode, insertBsMnLpnParam.getLong("mn_inc"), lpnBsLpnStockRow);
			}		

			//bs_queue
			List<DataRow> bsQueueMpDataRow = insertBsQueueMpWithDifferentMoCode(params, qty, lpnBsLpnStockRow,
					lpnLastBsMnLpnRow, moCodeTbsMoRow, lpnPosCodeTargetRow);
			insertBsMtrlTranMpWithDifferentMoCode(params, qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow,
					bsQueueMpDataRow.get(0));
			insertBsLogMpWithDifferentMoCode(qty, moCodeT, lpnBsLpnStockRow, insertBsMnLpnParam);

		}

		// Without WMS the target order's preparation status is recomputed. The source order is
		// recomputed only when it is not at mo_stat 4 and its old record was at lpn_mp_stat 1.
		// oldLpnMpStat stays 0 on the same-order path, so there the source step is skipped.
		if(!enableWms) {
			DataRow p = DataRowImpl.create();
			p.setObject("aorg_code", orgCode);
			p.setObject("amo_code", moCodeT);
			p.setObject("aevt_code", "EVT_MES00017");
			mesUpdateMoMpStatForBl(p);
			
			int moStat=lpnBsMoRow.getInt("mo_stat");
			if (moStat !=4 && oldLpnMpStat==1) {
				// The same parameter row is reused; only amo_code changes to the source order,
				// keeping the EVT_MES00017 event code.
				p.setObject("amo_code", lpnBsMoRow.getObject("mo_code"));
				mesUpdateMoMpStatForRtn(p);
			}
		}
		
	}

	/**
	 * Links the lot and its new issue record (mn_inc) to a restricted code under a fresh UUID key.
	 */
	private void addBsRcLpn(String orgCode, String arcCode, long mnInc, DataRow newLpnBsStockRow) {
		
		DataRow insertP = DataRowImpl.create();
		insertP.setObject("rc_lpn_id", uuidHelper.next());
		insertP.setObject("org_code", orgCode);
		insertP.setObject("rc_code", arcCode);
		insertP.setObject("lpn_id", newLpnBsStockRow.getObject("lpn_id"));
		insertP.setObject("lpn", newLpnBsStockRow.getObject("lpn"));
		insertP.setObject("mn_inc", mnInc);

		masterDaoHelper.insertTable("bs_rc_lpn", insertP);
		
	}
	/**
	 * Asks the base service for a restricted code for the lot against an order, passing its
	 * customer and product and an explicit null amn_code. Returns null when none comes back.
	 */
	private String invokeBsGetLpnPartRcCode(String orgCode, DataRow moCodeTargetBsMoRow, DataRow newLpnBsLpnStockRow) {
		String rcCode = null;
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("amo_code", moCodeTargetBsMoRow.getObject("mo_code"));
		p.setObject("acust_code", moCodeTargetBsMoRow.getObject("cust_code"));
		p.setObject("aprod_code", moCodeTargetBsMoRow.getObject("prod_code"));
		p.setObject("alpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
		p.setObject("amtrl_code", newLpnBsLpnStockRow.getObject("mtrl_code"));
		p.setNull("amn_code");

		DataRow r = bsService.bsGetLpnPartRcCode(p);
		if (r.existsAndNotEmpty("rc_code")) {
			rcCode = r.getString("rc_code");
		}
		return rcCode;
	}

	/**
	 * Removes every mes_mo_lpn_mix row of the given issue record.
	 */
	private void deleteMesMoLpnMix(long mnInc) {
		String sql = "delete from mes_mo_lpn_mix where mn_inc=:mn_inc";
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		masterDaoHelper.update(sql, p);
	}


	/**
	 * 退料后更新工单备料状态
	 *
	 * @param params
	 */
	@MasterTransactional
	public void mesUpdateMoMpStatForRtn(DataRow params) {
		// Recomputes an order's preparation status after a return. Nothing changes at mo_mp_stat
		// 0. With no records at lpn_mp_stat 1 to 3 the status resets to 0 and the begin date is
		// cleared. With a required location left uncovered at status 2 it drops to 1. Both cases
		// clear the end date and zero pm_dpart, and write a bs_mo document log.
		checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code"}, 5L);
		String orgCode = params.getString("aorg_code");
		String moCode = params.getString("amo_code");
		// The event code defaults to "." when the caller passes none.
		String evtCode=".";
		if(params.existsAndNotEmpty("aevt_code")) {
			evtCode=params.getString("aevt_code");
		}
		String flg = "n";
		int newMoMpStat = 0;
		DataRow bsMoRow = getBsMo(orgCode, moCode);
		int moMpStat = bsMoRow.getInt("mo_mp_stat");
		if (moMpStat != 0) {
			DataTable mtrllocAsMlTable = getMtrllocAsMl(orgCode, moCode);
			DataTable bsMnLpnForRtnAsClTable = getBsMnLpnForRtnAsCl(orgCode, moCode);
			if (bsMnLpnForRtnAsClTable.isEmpty()) {
				flg = "y";
			} else {
				// Required (ml) and covered (cl) locations become string keys of station, work
				// unit, device and main code joined without a separator, e.g.
				// "WP1"+"U1"+"D1"+"M1".
				List<String> mlStringList = new ArrayList<>();
				if (mtrllocAsMlTable.isNotEmpty()) {
					mtrllocAsMlTable.forEach(x -> {
						String wpCode = DataRowUtils.getStringOrOldDef(x, "wp_code", "");
						String wuCode = DataRowUtils.getStringOrOldDef(x, "wu_code", "");
						String devCode = DataRowUtils.getStringOrOldDef(x, "dev_code", "");
						String mainCode = DataRowUtils.getStringOrOldDef(x, "main_code", "");
						mlStringList.add(wpCode + wuCode + devCode + mainCode);
					});
				}

				List<String> clStringList = new ArrayList<>();
				if (bsMnLpnForRtnAsClTable.isNotEmpty()) {
					bsMnLpnForRtnAsClTable.forEach(x -> {
						String wpCode = DataRowUtils.getStringOrOldDef(x, "wp_code", "");
						String wuCode = DataRowUtils.getStringOrOldDef(x, "wu_code", "");
						String devCode = DataRowUtils.getStringOrOldDef(x, "dev_code", "");
						String mainCode = DataRowUtils.getStringOrOldDef(x, "main_code", "");
						clStringList.add(wpCode + wuCode + devCode + mainCode);
					});
				}
				// removeAll deletes every occurrence of a covered key. With ml {WP1U1D1M1,
				// WP1U1D1M2} and cl {WP1U1D1M1}, M2 remains, so a status of 2 falls back to 1.
				mlStringList.removeAll(clStringList);
				if (mlStringList.size() > 0 && moMpStat == 2) {
					flg = "y";
					newMoMpStat = 1;
				}
			}
		}


		if (StringUtils.equals(flg, "y")) {
			DataRow updateBsMoParam = DataRowImpl.create();
			updateBsMoParam.setObject("mo_mp_stat", newMoMpStat);
			updateBsMoParam.setObject("old_mo_mp_stat", bsMoRow.getObject("mo_mp_stat"));
			// The begin date is cleared only on a reset to 0; a fall back to 1 keeps it.
			if (newMoMpStat == 0) {
				updateBsMoParam.setNull("mo_mp_bdate");
				updateBsMoParam.setObject("old_mo_mp_bdate", bsMoRow.getObject("mo_mp_bdate"));
			}
			updateBsMoParam.setNull("mo_mp_edate");
			updateBsMoParam.setObject("old_mo_mp_edate", bsMoRow.getObject("mo_mp_edate"));
			// 放料耗时(min)
			updateBsMoParam.setObject("pm_dpart", BigDecimal.ZERO);
			updateBsMoParam.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));


			// Every updateTable call in this class passes the new values plus old_ prefixed
			// counterparts, with the key columns given only in old_ form.
			updateBsMoParam.setObject("old_org_code", orgCode);
			updateBsMoParam.setObject("old_mo_code", moCode);
			masterDaoHelper.updateTable("bs_mo", updateBsMoParam);

			BsLogDto bsLogDto = new BsLogDto();
			DataRow body = bsLogDto.getBody();
			body.setString("org_code", orgCode);
			body.setString("evt_code", evtCode);
			body.setDate("evt_date", masterDaoHelper.getServerDateTime());
			body.setString("evt_by", requestHelper.getUser().getUserCode());
			body.setString("doc_code", moCode);
			body.setInt("doc_src_type", 3);
			bsLogDto.add("bs_mo").addAll(updateBsMoParam);
			bsService.insertBsDocLog(bsLogDto);
		}
	}

	/**
	 * 备料后更新工单备料状态
	 *
	 * @param params
	 */
	@MasterTransactional
	public void mesUpdateMoMpStatForBl(DataRow params) {

		// Recomputes an order's preparation status after an issue. Nothing changes at mo_mp_stat
		// 2. If every required location key is covered by a record at lpn_mp_stat 1 or 2, the
		// status becomes 2. Otherwise a status of 0 becomes 1, and a status of 1 with gaps is left
		// alone. Each change is written to bs_mo and logged.
		checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code"}, 5L);
		String orgCode = params.getString("aorg_code");
		String moCode = params.getString("amo_code");
		String evtCode=".";
		if(params.existsAndNotEmpty("aevt_code")) {
			evtCode=params.getString("aevt_code");
		}

		String flg = "n";
		int newMoMpStat = 0;
		DataRow bsMoRow = getBsMo(orgCode, moCode);
		int moMpStat = bsMoRow.getInt("mo_mp_stat");
		if (moMpStat != 2) {
			DataTable mtrllocAsMlTable = getMtrllocAsMl(orgCode, moCode);
			List<String> mlStringList = new ArrayList<>();
			if (mtrllocAsMlTable.isNotEmpty()) {
				mtrllocAsMlTable.forEach(x -> {
					String wpCode = DataRowUtils.getStringOrOldDef(x, "wp_code", "");
					String wuCode = DataRowUtils.getStringOrOldDef(x, "wu_code", "");
					String devCode = DataRowUtils.getStringOrOldDef(x, "dev_code", "");
					String mainCode = DataRowUtils.getStringOrOldDef(x, "main_code", "");
					mlStringList.add(wpCode + wuCode + devCode + mainCode);
				});
			}
			DataTable bsMnLpnForBlAsClTable = getBsMnLpnForBlAsCl(orgCode, moCode);
			List<String> clStringList = new ArrayList<>();
			if (bsMnLpnForBlAsClTable.isNotEmpty()) {
				bsMnLpnForBlAsClTable.forEach(x -> {
					String wpCode = DataRowUtils.getStringOrOldDef(x, "wp_code", "");
					String wuCode = DataRowUtils.getStringOrOldDef(x, "wu_code", "");
					String devCode = DataRowUtils.getStringOrOldDef(x, "dev_code", "");
					String mainCode = DataRowUtils.getStringOrOldDef(x, "main_code", "");
					clStringList.add(wpCode + wuCode + devCode + mainCode);
				});
			}
			mlStringList.removeAll(clStringList);
			if (mlStringList.isEmpty()) {
				flg = "y";
				newMoMpStat = 2;
			} else if (moMpStat == 0) {
				flg = "y";
				newMoMpStat = 1;
			}
		}
		if (StringUtils.equals(flg, "y")) {
			Date now = masterDaoHelper.getServerDateTime();
			// An existing begin date is kept; a missing one is set to the current server time.
			Date moMpBdate = bsMoRow.existsAndNotEmpty("mo_mp_bdate") ? bsMoRow.getDate("mo_mp_bdate")
					: now;
			Date moMpEdate = bsMoRow.existsAndNotEmpty("mo_mp_edate") ? bsMoRow.getDate("mo_mp_edate")
					: now;

			DataRow updateBsMoParam = DataRowImpl.create();
			updateBsMoParam.setInt("mo_mp_stat", newMoMpStat);
			updateBsMoParam.setObject("old_mo_mp_stat",
					bsMoRow.getObject("mo_mp_stat"));
			updateBsMoParam.setObject("mo_mp_bdate", moMpBdate);
			updateBsMoParam.setObject("old_mo_mp_bdate",
					bsMoRow.getObject("mo_mp_bdate"));
			// 备料完成时间
			if (newMoMpStat == 2) {
				updateBsMoParam.setObject("mo_mp_edate", now);
				updateBsMoParam.setObject("old_mo_mp_edate",
						bsMoRow.getObject("mo_mp_edate"));
				// 放料耗时(min)
				BigDecimal gap = CoreUtils.differenceOfMin(moMpBdate, moMpEdate);
				updateBsMoParam.setObject("pm_dpart", gap);
				updateBsMoParam.setObject("old_pm_dpart",
						bsMoRow.getObject("pm_dpart"));
			}

			updateBsMoParam.setObject("old_org_code", orgCode);
			updateBsMoParam.setObject("old_mo_code", moCode);
			masterDaoHelper.updateTable("bs_mo", updateBsMoParam);

			BsLogDto bsLogDto = new BsLogDto();
			DataRow body = bsLogDto.getBody();
			body.setString("org_code", orgCode);
			body.setString("evt_code", evtCode);
			body.setString("doc_code", moCode);
			body.setInt("doc_src_type", 3);
			bsLogDto.add("bs_mo").addAll(updateBsMoParam);
			bsService.insertBsDocLog(bsLogDto);
		}
	}

	/**
	 * 扫描SN校验
	 *
	 * @param params
	 */

	public void checkScanSn(DataRow params,int srcType) {
		// Validates one scanned SN for a partial borrow. The SN must be in this record's
		// bs_mn_sn_tree and must not be scanned already. It must not lie under a scanned SN or
		// have one beneath it. Once it is the last unscanned unit, the quantity must reach
		// lpn_init_qty. It is then flagged has_scan "y" in lpn_whole_tree_table, which params
		// carries between calls. A srcType of 1 only changes the message key.
		checkHelper.checkParams(params, new String[]{"org_code", "sn_qrcode", "lpn", "qty", "mn_inc"}, 5L);
		//扫描SN
		String orgCode = params.getString("org_code");
		String lpn = params.getString("lpn");
		String snQrcode = params.getString("sn_qrcode");
		BigDecimal qty = params.getNumeric("qty");
		long mnInc = params.getLong("mn_inc");
		DataRow p =DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setLong("mn_inc", mnInc);
		DataRow lastBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 1L);
		BigDecimal lpnInitQty = lastBsMnLpnRow.getNumeric("lpn_init_qty");
		DataRow strategyDataRow = DataRowImpl.create();
		strategyDataRow.setString("org_code", orgCode);
		strategyDataRow.setString("lpn_qrcode", snQrcode);
		// SN codes go through the same QR strategy as lots, so the resolved sn is what is compared
		// with tree rows.
		String sn = bsIdQrcodeService.getLpn(strategyDataRow);
		params.setString("sn", sn);

		DataTable snTable = getBsMnSnTreeWithSnAndMnInc(mnInc, sn);
		BusinessAssertion.isFalse(snTable.isEmpty(), messageHelper.getAsFormat("smt.msg.0226", sn, lpn));
		DataRow snRow = snTable.get(0);
		DataTable lpnWholeTreeTable = new DataTable();
		List<DataRow> lpnWholeTreeRowList = new ArrayList<>();
		// The first call builds the lot's full tree from the database, both downward and upward,
		// and caches it in params. Later calls reuse that table, so the has_scan flags accumulate
		// across scans.
		if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
			lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
			lpnWholeTreeRowList.addAll(lpnWholeTreeTable.getRows());

		} else {
			//获取整个Lpn树
			smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, lpn, lpnWholeTreeRowList);
			smtInternalService.recursiveToGetBsMnSnTreeUp(mnInc, lpn, lpnWholeTreeRowList);
			lpnWholeTreeTable.addRows(new ArrayList<>(lpnWholeTreeRowList));
			// Column attributes are copied from the first row so the cached table carries column
			// definitions when passed along in params.
			addTableColumnAttributes(lpnWholeTreeTable);
			params.setObject("lpn_whole_tree_table", lpnWholeTreeTable);
		}
		//已经扫描的的SN数据
		List<DataRow> hasScanSnRowList = new ArrayList<>();
		List<DataRow> unScanSnRowList = new ArrayList<>();
		lpnWholeTreeRowList.stream().forEach(x -> {
			boolean tmp = x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y");
			if (tmp) {
				hasScanSnRowList.add(x);
			} else {
				unScanSnRowList.add(x);
			}
		});
		//不能重复扫描同一SN
		boolean isHasScanSn = hasScanSnRowList.stream().anyMatch(x -> StringUtils.equals(x.getString("lpn"), sn));
		if (isHasScanSn) {
			String msg = messageHelper.getAsFormat("smt.msg.0227", sn);
			throw new BusinessException(msg);
		}
		//当前SN不能已包含在已扫描SN的下层中

		List<DataRow> hasScanSnTreeRowList = new ArrayList<>();
		hasScanSnRowList.forEach(x -> {
			smtInternalService.recursiveToGetSubTreeDown(x.getLong("mn_inc"), x.getString("lpn"), null, lpnWholeTreeRowList, hasScanSnTreeRowList);
		});
		// Gathers the descendants of every scanned SN. If the current SN is among them, the
		// message names its parent (ext_lpn) as the scanned unit that already contains it.
		Optional<DataRow> containsSnOptional = hasScanSnTreeRowList.stream().filter(x -> StringUtils.equals(x.getString("lpn"), sn)).findFirst();
		if (containsSnOptional.isPresent()) {
			DataRow tmpRow = containsSnOptional.get();
			String msg = messageHelper.getAsFormat("smt.msg.0228", tmpRow.getString("ext_lpn"), sn);
			throw new BusinessException(msg);
		}

		//查找当前SN的下层树，下层中不能有已扫描的SN
		List<DataRow> currentSnTreeRowList = new ArrayList<>();
		// Descendants of the current SN; finding an already scanned one among them rejects the
		// scan, because scanning the parent would include it twice.
		smtInternalService.recursiveToGetSubTreeDown(mnInc, sn, null, lpnWholeTreeRowList, currentSnTreeRowList);

		currentSnTreeRowList.forEach(x -> {
			long tmpCurrentMnInc = x.getLong("mn_inc");
			String currentSn = x.getString("lpn");
			Optional<DataRow> findFirstOptional = hasScanSnRowList.stream().filter(scanSnRow -> x.getLong("mn_inc") == tmpCurrentMnInc
					&& StringUtils.equals(scanSnRow.getString("lpn"), currentSn)).findFirst();
			if (findFirstOptional.isPresent()) {
				DataRow tmpRow = findFirstOptional.get();
				String msg = messageHelper.getAsFormat("smt.msg.0228", sn, tmpRow.getString("lpn"));
				throw new BusinessException(msg);
			}
		});

		boolean isLastOneOrIsTop = false;
		// Decided before the current SN is flagged, so the unscanned list still contains it;
		// isLastSn excludes it by its own lpn.
		isLastOneOrIsTop = isLastSn(lpn, snRow, unScanSnRowList);

		//最后一个单位需要拉完所有数量
		if (isLastOneOrIsTop) {
			// The last unit must take the full quantity. For example, lpn_init_qty 1000 with
			// quantity 600 is rejected, while 1000 passes.
			if(NumberUtils.less(qty, lpnInitQty)) {
				if(srcType==1) {
					String msg = messageHelper.getAsFormat("mes.msg.1806", qty, lpnInitQty);
					throw new BusinessException(msg);
				}
				String msg = messageHelper.getAsFormat("smt.msg.0229", qty, lpnInitQty);
				throw new BusinessException(msg);
			}
		}
		
		//标记当前SN为已扫描
		lpnWholeTreeRowList.stream().filter(x -> StringUtils.equals(x.getString("lpn"), sn)).forEach(x -> x.setObject("has_scan", "y"));
		lpnWholeTreeTable.clear();
		lpnWholeTreeTable.addRows(new ArrayList<>(lpnWholeTreeRowList));
		addTableColumnAttributes(lpnWholeTreeTable);
		params.setObject("lpn_whole_tree_table", lpnWholeTreeTable);
		
	}

/**
 * 判断扫描当前snRow后，lpn的snTree中是否已没有其他未扫描的SN
 * 如果当前snRow存在未扫描的同级snRow，return false;
 * 如果当前snRow的上层就是lpn，return true;
 * 否则递归上层snRow判断
 * @param lpn
 * @param snRow
 * @param unScanSnRowList
 * @return
 */
	private boolean isLastSn(String lpn, DataRow snRow, List<DataRow> unScanSnRowList) {
		// Walks upward from the scanned SN. Any unscanned sibling (same ext_lpn, different lpn)
		// gives false, and a parent equal to the lot gives true. Otherwise it recurses on the
		// parent found among unscanned rows of the same mn_inc, or gives true if none is found.
		// Example: lot L holds boxes B1 and B2 and B1 holds S1 and S2. Scanning S1 with S2
		// unscanned gives false. Later, with S2 scanned, scanning S1 reaches B1, whose unscanned
		// sibling B2 gives false.
		boolean result = false;
		String currentSn = snRow.getString("lpn");
		String currentSnExtLpn = snRow.getString("ext_lpn");
		List<DataRow> brotherRowList = unScanSnRowList.stream().filter(x -> StringUtils.equals(x.getString("ext_lpn"), currentSnExtLpn)
				&& !StringUtils.equals(x.getString("lpn"), currentSn)
				).collect(Collectors.toList());
		if (brotherRowList.size() > 0) {
			result = false;
		} else if (StringUtils.equals(currentSnExtLpn, lpn) && brotherRowList.size() <= 0) {
			result = true;
		} else {
			//往上找
			Optional<DataRow> findFirstOptional = unScanSnRowList.stream().filter(x -> x.getLong("mn_inc") == snRow.getLong("mn_inc")
					&& StringUtils.equals(x.getString("lpn"), currentSnExtLpn)).findFirst();

			if (findFirstOptional.isPresent()) {
				DataRow tmp = findFirstOptional.get();
				result = isLastSn(lpn, tmp, unScanSnRowList);
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Declares one column attribute per key of the first row; an empty table is left unchanged.
	 */
	private void addTableColumnAttributes(DataTable table) {
		if (table.isNotEmpty()) {
			DataRow tmpRow = table.get(0);
			Params tmpP = new Params(tmpRow);
			for (String key : tmpP.keySet()) {
				Attribute attribute = tmpP.getAttribute(key);
				table.setColumnAttribute(new ColumnAttribute(attribute.getName(), attribute.getType()));
			}
		}
	}

	/**
	 * Writes the distinct material codes of the target order and station into all_mtrl_code as one
	 * comma-separated string, or null when there are none; the query sets no order.
	 */
	public void allMtrlCode(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code", "mo_code_t", "wp_code_t"}, 5L);
		String sql = "select distinct mtrl_code from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code_t and wp_code = :wp_code_t";
		DataTable allMtrlCodeTable = masterDaoHelper.select(sql, params);
		if (allMtrlCodeTable.isNotEmpty()) {
			List<String> allMtrlCode = allMtrlCodeTable.stream().map(row -> {
				return row.getString("mtrl_code");
			}).collect(Collectors.toList());
			params.setString("all_mtrl_code", String.join(",", allMtrlCode));
		} else {
			params.setString("all_mtrl_code", null);
		}
	}

	/**
	 * Copies the schedule's production line into pl_code_t when a bs_mo_sched row exists and has
	 * one. The null test shows the lookup with check type 0 may return nothing.
	 */
	public void getBsMoSched(DataRow params) {

		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", params.getString("org_code"));
		dataRow.setString("mo_code", params.getString("mo_code_t"));
		DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", dataRow,
				0L);
		if (dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code")) {
			params.setString("pl_code_t", dsMoSched.getString("pl_code"));
		}
	}

	/**
	 * 投料数量检验：借料数量不能超过工单物料的可用数量
	 *
	 * @param inParams
	 */
	public void mesCheckJLQty(DataRow inParams) {

		// Available-quantity check, active only when phase parameter mesp0111 is not 0. It sums
		// the issued quantity bl (lpn_init_qty minus bk_qty and overbk_qty) and tn_qty and nn_qty
		// from the order's material rows, within the order-creation-to-now window. Available is bl
		// minus nn_qty when mesp0111 is 1, else bl minus tn_qty. For example, bl 500 and tn_qty
		// 300 give 200: borrowing 250 fails and 150 passes.
		checkHelper.checkParams(inParams, new String[]{"aorg_code", "amo_code", "amtrl_code", "aqd_qty"}, 5L);
		String moCode = inParams.getString("amo_code");
		String orgCode = inParams.getString("aorg_code");
		String mtrlCode = inParams.getString("amtrl_code");
		BigDecimal aqdQty = inParams.getNumeric("aqd_qty");

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", inParams.getObject("amo_code"));
		DataRow dsMo = checkHelper.checkData("bs_mo", p, 1L);

		int bsp0001 = bsPhasePrmService.getInt(orgCode, dsMo.getString("phase_code"), "bsp0001", true);
		int mesp0111 = bsPhasePrmService.getInt(orgCode, dsMo.getString("phase_code"), "mesp0111", true);

		if (0 != mesp0111) {
			// The lookup row is reused and given the a-prefixed keys the queries bind to.
			p.setObject("aorg_code", orgCode);
			p.setObject("amo_code", inParams.getObject("amo_code"));
			p.setObject("amtrl_code", inParams.getObject("amtrl_code"));
			DataRow dsMn = null;
			// bsp0001 0 sums rows of this material only. Otherwise the sums cover every row
			// sharing a main code with this material, so materials under one main code are pooled.
			if (0 == bsp0001) {
				String sql = "with tmp_tn as(\n"
						+ "  select sum(tn_qty) tn_qty,sum(nn_qty) nn_qty   from bs_mn_mtrl \n"
						+ "  where org_code=:aorg_code and mn_code=:amo_code and mtrl_code=:amtrl_code\n"
						+ "  and created_date between :mo_created_date and :current_date\n" + "),\n" + "tmp_bl as (\n"
						+ "  select sum(lpn_init_qty-bk_qty-overbk_qty) bl_qty from bs_mn_lpn   \n"
						+ "  where org_code=:aorg_code and mn_code=:amo_code and mtrl_code=:amtrl_code\n"
						+ "  and mn_out_date between :mo_created_date and :current_date\n" + ") \n"
						+ "select a.*,case when b.bl_qty is null then 0 else b.bl_qty end bl_qty from tmp_tn a,tmp_bl b";
				p.setObject("mo_created_date", dsMo.getObject("created_date"));
				// The upper bound is derived from the server time moved on by one day, so records
				// written today fall inside the window.
				p.setObject("current_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
				dsMn = masterDaoHelper.selectOne(sql, p);
			} else { // 按main_code汇总
				String sql = "with tmp_main as (\n"
						+ "  select main_code from bs_mn_mtrl \n"
						+ "  where org_code=:aorg_code and mn_code=:amo_code and mtrl_code=:amtrl_code\n"
						+ "  and created_date between :mo_created_date and :current_date\n"
						+ "  group by main_code\n"
						+ "),\n"
						+ "tmp_tn as(\n"
						+ "  select sum(tn_qty) tn_qty,sum(nn_qty) nn_qty from bs_mn_mtrl a\n" + "  inner join tmp_main b on a.main_code=b.main_code\n"
						+ "  where org_code=:aorg_code and mn_code=:amo_code\n"
						+ "  and created_date between :mo_created_date and :current_date\n" + "),\n" + "tmp_bl as (\n"
						+ "  select sum(lpn_init_qty-bk_qty-overbk_qty) bl_qty from bs_mn_lpn a\n" + "  inner join tmp_main b on a.main_code=b.main_code\n"
						+ "  where org_code=:aorg_code and mn_code=:amo_code\n"
						+ "  and mn_out_date between :mo_created_date and :current_date\n" + ")\n"
						+ "select a.*,case when b.bl_qty is null then 0 else b.bl_qty end bl_qty from tmp_tn a,tmp_bl b";
				p.setObject("mo_created_date", dsMo.getObject("created_date"));
				p.setObject("current_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
				dsMn = masterDaoHelper.selectOne(sql, p);
			}
			// SQL sum() over no rows yields null, so a missing tn_qty means the order has no
			// material rows for this material; mes.msg.1828 is raised. A null bl_qty is turned
			// into 0 by the query itself.
			if (dsMn == null || dsMn.notExistsOrIsEmpty("tn_qty")) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1828", mtrlCode, orgCode, moCode));
			}
			BigDecimal aqty = BigDecimal.ZERO;
			if (1 == mesp0111) {
				aqty = NumberUtils.subtract(dsMn.getNumeric("bl_qty"), dsMn.getNumeric("nn_qty"));
			} else {
				aqty = NumberUtils.subtract(dsMn.getNumeric("bl_qty"), dsMn.getNumeric("tn_qty"));
			}
			// A zero or negative available quantity is rejected even when the requested quantity
			// is 0, which is how checkLpn uses this check.
			if (NumberUtils.lessEqual(aqty, BigDecimal.ZERO)) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1829", mtrlCode, moCode));
			}
			if (NumberUtils.greater(aqdQty, aqty)) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1830", aqdQty, mtrlCode, aqty));
			}
		}
	}

	/*
	 * ***************************************************************************
	 * ***************************************************************************
	 * 实体数据查询
	 * ***************************************************************************
	 * ***************************************************************************
	 */
	private DataTable getBsMnSnTreeWithSnAndMnInc(long mnInc, String sn) {
		// Tree rows of one issue record; an empty sn returns every row of that mn_inc.
		DataRow p = DataRowImpl.create();
		StringBuilder sql = new StringBuilder("select mn_inc ,lpn ,ext_lpn ,remark \n"
				+ "    from bs_mn_sn_tree a\n");
		sql.append("    where a.mn_inc =:mn_inc \n");
		if (StringUtils.isNotEmpty(sn)) {
			sql.append(" and lpn=:sn \n");
			p.setString("sn", sn);
		}
		p.setLong("mn_inc", mnInc);
		return masterDaoHelper.select(sql.toString(), p);
	}

	/**
	 * Locations covered by the order's issue records at lpn_mp_stat 1, 2 or 3. A null or empty
	 * work unit is reported as "-" so keys line up with getMtrllocAsMl, which also uses "-".
	 */
	private DataTable getBsMnLpnForRtnAsCl(String orgCode, String moCode) {
		String sql = "select distinct  wp_code,case when wu_code is null or wu_code='' then N'-' else wu_code end wu_code,dev_code,main_code \n"
				+ "from bs_mn_lpn  \n" + "where org_code=:aorg_code and mn_code=:amo_code and lpn_mp_stat in (1,2,3)";
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("amo_code", moCode);
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Same as the return variant but counting only lpn_mp_stat 1 and 2 as covering a location.
	 */
	private DataTable getBsMnLpnForBlAsCl(String orgCode, String moCode) {
		String sql = "select distinct  wp_code,case when wu_code is null or wu_code='' then N'-' else wu_code end wu_code,dev_code,main_code \n"
				+ "from bs_mn_lpn  \n" + "where org_code=:aorg_code and mn_code=:amo_code and lpn_mp_stat in (1,2)";
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("amo_code", moCode);
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Required locations: main rows (is_main 'y') of materials with mtrl_spcl 1, 4 or 5. Each row
	 * is paired with the active work units (wp_stat 1, 2, 3 or 5, not cancelled) of its station,
	 * or "-" when there are none, so a station with two active units yields two keys.
	 */
	private DataTable getMtrllocAsMl(String orgCode, String moCode) {
		String sql = "with tmp_wu as (\n"
				+ "  select distinct b.wp_code, a.wu_code\n" + "  from bs_mo_prog_wp a\n"
				+ "  inner join bs_mo_tpwp b on a.mo_tpwp_id = b.mo_tpwp_id\n" + "  where b.org_code =:aorg_code and b.mo_code =:amo_code and a.wp_stat in (1, 2, 3, 5) and a.is_cancel = 'n' \n"
				+ ")\n"
				+ "select distinct a.wp_code, case when b.wu_code is null then N'-' else b.wu_code end wu_code, a.dev_code, main_code\n"
				+ "from bs_mo_mtrlloc a \n" + "left join tmp_wu b on a.wp_code = b.wp_code \n" + "inner join bs_mtrl c on a.org_code = c.org_code and a.mtrl_code = c.mtrl_code\n"
				+ "where a.org_code =:aorg_code and mo_code =:amo_code and is_main = 'y' and c.mtrl_spcl in (1, 4, 5)";
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("amo_code", moCode);
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * Issue log EVT_WMS00030 for the target order: the stock part records the lot going from qty
	 * to 0 and loc_stat 1 to 2, and the new bs_mn_lpn row is attached as-is.
	 */
	private void insertBsLogMpWithDifferentMoCode(BigDecimal qty, String moCodeT, DataRow bsLpnStockRow, DataRow updateBsMnLpnRow) {

		BsLogDto bsLogDto = new BsLogDto();
		DataRow body = bsLogDto.getBody();
		body.setObject("org_code", bsLpnStockRow.getObject("org_code"));
		body.setObject("evt_code", "EVT_WMS00030");
		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", bsLpnStockRow.getString("lpn_id"));
		body.setObject("lpn", bsLpnStockRow.getString("lpn"));
		body.setObject("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		body.setObject("lpn_qty", BigDecimal.ZERO);
		body.setObject("lpn_qty_bf", qty);
		body.setObject("mo_code", moCodeT);

		DataRow bsLpnStockLog = DataRowImpl.create();

		bsLpnStockLog.setObject("old_loc_stat", 1);
		bsLpnStockLog.setObject("loc_stat", 2);
		bsLpnStockLog.setObject("old_lpn_qty", qty);
		bsLpnStockLog.setObject("lpn_qty", BigDecimal.ZERO);

		bsLogDto.add("bs_lpn_stock").addAll(bsLpnStockLog);
		bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpnRow);
		bsService.insertBsLog(bsLogDto);
	}


	/**
	 * Material transaction WMS0003 with io_type 2, booked to the target order; trx_code, trx_seq
	 * and opt_src_type come from the first queue row so both tables refer to the same transaction.
	 */
	private void insertBsMtrlTranMpWithDifferentMoCode(DataRow params, BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnLastBsMnLpnRow, DataRow bsQueueRow) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", bsLpnStockRow.getObject("org_code"));
		p.setObject("trx_code", bsQueueRow.getObject("trx_code"));
		p.setObject("trx_seq", bsQueueRow.getObject("trx_seq"));
		p.setObject("trx_type", "WMS0003");
		p.setObject("trx_date", masterDaoHelper.getServerDateTime());
		p.setObject("trx_by", requestHelper.getUser().getUserCode());
		p.setObject("opt_src_type", bsQueueRow.getObject("opt_src_type"));
		p.setObject("trx_qty", qty);
		p.setObject("io_type", 2);
		p.setObject("mtrl_code", bsLpnStockRow.getObject("mtrl_code"));
		p.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
		p.setObject("lpn", bsLpnStockRow.getObject("lpn"));
		p.setObject("erp_lotno", bsLpnStockRow.getObject("erp_lotno"));
		p.setObject("sku_code", bsLpnStockRow.getObject("sku_code"));
		p.setObject("mo_code", params.getObject("mo_code_t"));
		p.setObject("store_code", bsLpnStockRow.getObject("store_code"));
		p.setObject("is_vmtran", "n");
		p.setObject("ref_trx_seq", 0);
		p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));

		masterDaoHelper.insertTable("bs_mtrl_tran", p);
	}

	/**
	 * 1,根据bs_complex_mtrl判断物料是否为复合料
	 * 2,复合料按子料插入多条数据，否则插入一条
	 *
	 * @param params
	 * @param qty
	 * @param bsLpnStockRow
	 * @param lpnLastBsMnLpnRow
	 * @param bsMoTrow
	 * @param bsMoMtrllocWithPosCodeTrow
	 * @return
	 */
	private List<DataRow> insertBsQueueMpWithDifferentMoCode(DataRow params, BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnLastBsMnLpnRow, DataRow bsMoTrow, DataRow bsMoMtrllocWithPosCodeTrow) {
		// All rows share one trx_code from rule BS_TRX_CODE, the target order's erp_mo,
		// opt_src_type 48 and the target location's main code. A complex material gets one row per
		// component with quantity board_qty times qty and trx_seq 1, 2, and so on. For example,
		// board_qty 2 and 3 with qty 100 give 200 and 300.
		String orgCode = bsLpnStockRow.getString("org_code");
		List<DataRow> queueRowList = new ArrayList<>();

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("dn_rule_code", "BS_TRX_CODE");
		String trxCode = bsService.createCode(p);

		DataRow bsQueueInsertP = DataRowImpl.create();
		bsQueueInsertP.setObject("org_code", orgCode);
		bsQueueInsertP.setObject("trx_code", trxCode);
		bsQueueInsertP.setObject("trx_date", masterDaoHelper.getServerDateTime());
		bsQueueInsertP.setObject("trx_by", requestHelper.getUser().getUserCode());
		bsQueueInsertP.setObject("trx_type", "WMS0003");
		bsQueueInsertP.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
		bsQueueInsertP.setObject("lpn", bsLpnStockRow.getObject("lpn"));
		bsQueueInsertP.setObject("store_code", bsLpnStockRow.getObject("store_code"));
		bsQueueInsertP.setObject("quantity", qty);
		bsQueueInsertP.setObject("erp_lotno", bsLpnStockRow.getObject("erp_lotno"));
		bsQueueInsertP.setObject("sku_code", bsLpnStockRow.getObject("sku_code"));
		bsQueueInsertP.setObject("mo_code", params.getObject("mo_code_t"));
		bsQueueInsertP.setObject("erp_mo", bsMoTrow.getObject("erp_mo"));

		bsQueueInsertP.setObject("opt_src_type", 48);
		bsQueueInsertP.setObject("main_code", bsMoMtrllocWithPosCodeTrow.getObject("main_code"));
		bsQueueInsertP.setObject("trx_post", "n");
		bsQueueInsertP.setObject("is_del", "n");
		bsQueueInsertP.setObject("o_inf_type", 1);
		bsQueueInsertP.setObject("ref_trx_seq", 0);
		bsQueueInsertP.setObject("merge_qty", BigDecimal.ZERO);
		bsQueueInsertP.setObject("post_num", BigDecimal.ZERO);

		DataTable bsComplexMtrlSumTable = getBsComplexMtrlSumBoardQtyList(orgCode, lpnLastBsMnLpnRow.getString("mtrl_code"));
		if (bsComplexMtrlSumTable.isNotEmpty()) {
			BigDecimal trxSeq = BigDecimal.ONE;
			for (DataRowImpl dr : bsComplexMtrlSumTable.getRows()) {
				String mtrlCode = dr.getString("mtrl_code");
				BigDecimal boardQty = dr.getNumeric("board_qty");
				DataRow tmpP = DataRowImpl.create();
				tmpP.addAll(bsQueueInsertP);
				tmpP.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
				tmpP.setNumeric("trx_seq", trxSeq);
				tmpP.setString("mtrl_code", mtrlCode);
				tmpP.setNumeric("quantity", NumberUtils.multiply(boardQty, qty));
				queueRowList.add(tmpP);
				trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
			}
		} else {
			// A plain material gets a single row for the lot's own material at trx_seq 1.
			bsQueueInsertP.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
			bsQueueInsertP.setObject("trx_seq", BigDecimal.ONE);
			bsQueueInsertP.setObject("mtrl_code", lpnLastBsMnLpnRow.getObject("mtrl_code"));
			queueRowList.add(bsQueueInsertP);
		}

		queueRowList.forEach(x -> masterDaoHelper.insertTable("bs_queue", x));

		return queueRowList;
	}

	/**
	 * 工单不同时，为新工单新增bs_mn_lpn记录
	 */
	private DataRow insertBsMnLpnMpWithDifferentMoCode(DataRow params, BigDecimal qty, String aisRc, DataRow lpnBsStockRow, DataRow lpnBsMtrlRow, DataRow lpnLastBsMnLpnRow, DataRow bsMoMtrllocWithPosCodeT) {

		// Inserts the target order's new issue record: mn_src_type 2, mn_out_way 3, lpn_out_stat
		// and lpn_mp_stat 1, with the borrowed quantity as both lpn_init_qty and remain_qty and
		// all return counters at zero. Placement comes from the target location row. The _t fields
		// and the receipt and QC flags are copied from the old record, and is_rc comes from the
		// caller.
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
		p.setObject("org_code", lpnBsStockRow.getObject("org_code"));
		p.setObject("mn_code", params.getString("mo_code_t"));
		p.setObject("mn_src_type", 2);
		p.setObject("mn_out_by", requestHelper.getUser().getUserCode());
		p.setObject("mn_out_date", masterDaoHelper.getServerDateTime());

		p.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));
		p.setObject("lpn", lpnBsStockRow.getObject("lpn"));
		p.setObject("out_store_code", lpnBsStockRow.getObject("store_code"));
		p.setObject("out_storeloc_code", lpnBsStockRow.getObject("storeloc_code"));

		p.setObject("mtrl_code", lpnBsStockRow.getObject("mtrl_code"));
		p.setObject("main_code", bsMoMtrllocWithPosCodeT.getObject("main_code"));
		p.setObject("is_main", bsMoMtrllocWithPosCodeT.getObject("is_main"));
		p.setObject("mtrl_spcl", lpnBsMtrlRow.getObject("mtrl_spcl"));
		p.setObject("lotno", lpnBsStockRow.getObject("lotno"));
		p.setObject("sku_code", bsMoMtrllocWithPosCodeT.getObject("sku_code"));

		// 批次SKU与站位SKU一致时is_cmp_sku=y，否则is_cmp_sku=n
		String lpnSkuCode = lpnBsStockRow.getString("sku_code");
		String mtrllocSkuCode = bsMoMtrllocWithPosCodeT.getString("sku_code");
		// This variant compares SKUs ignoring case: lot "ab" and location "AB" give is_cmp_sku
		// "y". An empty location SKU always gives "n".
		if (StringUtils.isNotEmpty(mtrllocSkuCode) && StringUtils.equalsIgnoreCase(lpnSkuCode, mtrllocSkuCode)) {
			p.setObject("is_cmp_sku", "y");
		} else {
			p.setObject("is_cmp_sku", "n");
		}

		p.setObject("lpn_init_qty", qty);
		p.setObject("lpn_out_stat", 1);
		p.setObject("lpn_mp_stat", 1);
		p.setObject("is_rcv", lpnLastBsMnLpnRow.getObject("is_rcv"));
		p.setObject("rcv_by", lpnLastBsMnLpnRow.getObject("rcv_by"));
		p.setObject("rcv_date", lpnLastBsMnLpnRow.getObject("rcv_date"));
		p.setObject("is_wrqueue", lpnLastBsMnLpnRow.getObject("is_wrqueue"));

		p.setObject("remain_qty", qty);
		p.setObject("mn_out_way", 3);
		p.setObject("is_out_qc", lpnLastBsMnLpnRow.getObject("is_out_qc"));

		p.setObject("wp_code", bsMoMtrllocWithPosCodeT.getObject("wp_code"));

		p.setObject("pl_code", bsMoMtrllocWithPosCodeT.getObject("pl_code"));
		p.setObject("dev_code", bsMoMtrllocWithPosCodeT.getObject("dev_code"));
		p.setObject("sub_code", bsMoMtrllocWithPosCodeT.getObject("sub_code"));
		p.setObject("pos_code", bsMoMtrllocWithPosCodeT.getObject("pos_code"));
		p.setObject("pos_type", bsMoMtrllocWithPosCodeT.getObject("pos_type"));
		p.setObject("dosage", bsMoMtrllocWithPosCodeT.getObject("dosage"));

		p.setObject("is_rc", aisRc);
		// A missing target work unit is stored as "-".
		p.setObject("wu_code", params.existsAndNotEmpty("wu_code_t") ? params.getObject("wu_code_t") : "-");
		//以前旧值

		p.setObject("mn_code_t", lpnLastBsMnLpnRow.getObject("mn_code_t"));
		p.setObject("wp_code_t", lpnLastBsMnLpnRow.getObject("wp_code_t"));

		p.setObject("pl_code_t", lpnLastBsMnLpnRow.getObject("pl_code_t"));
		p.setObject("dev_code_t", lpnLastBsMnLpnRow.getObject("dev_code_t"));
		p.setObject("sub_code_t", lpnLastBsMnLpnRow.getObject("sub_code_t"));
		p.setObject("pos_code_t", lpnLastBsMnLpnRow.getObject("pos_code_t"));
		p.setObject("wu_code_t", lpnLastBsMnLpnRow.getObject("wu_code_t"));

		p.setObject("bk_qty", BigDecimal.ZERO);
		p.setObject("lbk_qty", BigDecimal.ZERO);
		p.setObject("bk_type", 0);
		p.setObject("userrt_initqty", BigDecimal.ZERO);
		p.setObject("overbk_qty", BigDecimal.ZERO);

		p.setObject("is_bind", "n");
		p.setObject("lld_qty", BigDecimal.ZERO);
		p.setObject("lud_qty", BigDecimal.ZERO);

		p.setObject("mp_stat_t", 0);
		p.setObject("is_auto_bind", "n");
		p.setObject("is_check_qty", "n");
		p.setObject("is_online_check", "n");
		p.setObject("tf_m_stat", 0);

		masterDaoHelper.insertTable("bs_mn_lpn", p);
		// Must follow the insert, since the copied QC row points at the new mn_inc.
		copyBsMnLpnQcFromBsMnLpnToNewBsMnLpn(lpnLastBsMnLpnRow, p);
		return p;
	}

	/**
	 * 工单不同时，源工单退料日志
	 *
	 * @param qty
	 * @param bsLpnStockRow
	 * @param lpnBsMnLpnOldRow
	 * @param updateBsMnLpnRow
	 */
	private void insertBsLogBackWithDifferentMoCode(BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnBsMnLpnOldRow, DataRow updateBsMnLpnRow) {

		// Return log EVT_WMS00049 for the source order: the stock part records the lot going from
		// 0 back to qty and loc_stat 2 to 1, and the old record's update row is attached.
		BsLogDto bsLogDto = new BsLogDto();
		DataRow body = bsLogDto.getBody();
		body.setObject("org_code", bsLpnStockRow.getObject("org_code"));
		body.setObject("evt_code", "EVT_WMS00049");
		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
		body.setObject("lpn", bsLpnStockRow.getObject("lpn"));
		body.setObject("mtrl_code", bsLpnStockRow.getObject("mtrl_code"));
		body.setObject("lpn_qty", qty);// 本次增加/减少的数量
		body.setObject("lpn_qty_bf", BigDecimal.ZERO);// 批次原来的数量
		body.setObject("mo_code", lpnBsMnLpnOldRow.getObject("mn_code"));

		DataRow bsLpnStockLog = DataRowImpl.create();

		bsLpnStockLog.setObject("old_loc_stat", 2);
		bsLpnStockLog.setObject("loc_stat", 1);
		bsLpnStockLog.setObject("old_lpn_qty", BigDecimal.ZERO);
		bsLpnStockLog.setObject("lpn_qty", qty);

		bsLogDto.add("bs_lpn_stock").addAll(bsLpnStockLog);
		bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpnRow);
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * Material transaction BS0050 with io_type 1, booked to the lot's source order and linked to
	 * the first return queue row.
	 */
	private void insertBsMtrlTranBackWithDifferentMoCode(BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnBsMnLpnOldRow, DataRow bsQueueRow) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", bsLpnStockRow.getObject("org_code"));
		p.setObject("trx_code", bsQueueRow.getObject("trx_code"));
		p.setObject("trx_seq", bsQueueRow.getObject("trx_seq"));
		p.setObject("trx_type", "BS0050");
		p.setObject("trx_date", masterDaoHelper.getServerDateTime());
		p.setObject("trx_by", requestHelper.getUser().getUserCode());
		p.setObject("opt_src_type", bsQueueRow.getObject("opt_src_type"));
		p.setObject("trx_qty", qty);
		p.setObject("io_type", 1);
		p.setObject("mtrl_code", bsLpnStockRow.getObject("mtrl_code"));
		p.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
		p.setObject("lpn", bsLpnStockRow.getObject("lpn"));
		p.setObject("erp_lotno", bsLpnStockRow.getObject("erp_lotno"));
		p.setObject("sku_code", bsLpnStockRow.getObject("sku_code"));
		p.setObject("mo_code", lpnBsMnLpnOldRow.getObject("mn_code"));
		p.setObject("store_code", bsLpnStockRow.getObject("store_code"));
		p.setObject("is_vmtran", "n");
		p.setObject("ref_trx_seq", 0);
		p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));

		masterDaoHelper.insertTable("bs_mtrl_tran", p);
	}

	/**
	 * 1,根据bs_complex_mtrl判断物料是否为复合料
	 * 2,复合料按子料插入多条数据，否则插入一条
	 *
	 * @param qty
	 * @param bsLpnStockRow
	 * @param lpnBsMnLpnOldRow
	 * @return
	 */
	private List<DataRow> insertBsQueueBackWithDifferentMoCode(BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnBsMnLpnOldRow) {
		// Return-side queue rows: same layout as the issue side, but with trx_type BS0050, the
		// source order, its erp_mo and the old record's main code and material.
		List<DataRow> bsQueueRowList = new ArrayList<>();
		String orgCode = bsLpnStockRow.getString("org_code");
		DataRow lpnBsMoRow = getBsMo(orgCode, lpnBsMnLpnOldRow.getString("mn_code"));

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("dn_rule_code", "BS_TRX_CODE");
		String trxCode = bsService.createCode(p);

		DataRow bsQueueInsertP = DataRowImpl.create();
		bsQueueInsertP.setObject("org_code", orgCode);
		bsQueueInsertP.setObject("trx_code", trxCode);
		bsQueueInsertP.setObject("trx_date", masterDaoHelper.getServerDateTime());
		bsQueueInsertP.setObject("trx_by", requestHelper.getUser().getUserCode());
		bsQueueInsertP.setObject("trx_type", "BS0050");
		bsQueueInsertP.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
		bsQueueInsertP.setObject("lpn", bsLpnStockRow.getObject("lpn"));
		bsQueueInsertP.setObject("store_code", bsLpnStockRow.getObject("store_code"));
		bsQueueInsertP.setObject("quantity", qty);
		bsQueueInsertP.setObject("erp_lotno", bsLpnStockRow.getObject("erp_lotno"));
		bsQueueInsertP.setObject("sku_code", bsLpnStockRow.getObject("sku_code"));
		bsQueueInsertP.setObject("mo_code", lpnBsMnLpnOldRow.getObject("mn_code"));
		bsQueueInsertP.setObject("erp_mo", lpnBsMoRow.getObject("erp_mo"));

		bsQueueInsertP.setObject("opt_src_type", 48);
		bsQueueInsertP.setObject("main_code", lpnBsMnLpnOldRow.getObject("main_code"));
		bsQueueInsertP.setObject("trx_post", "n");
		bsQueueInsertP.setObject("is_del", "n");
		bsQueueInsertP.setObject("o_inf_type", 1);
		bsQueueInsertP.setObject("ref_trx_seq", 0);
		bsQueueInsertP.setObject("merge_qty", BigDecimal.ZERO);
		bsQueueInsertP.setObject("post_num", BigDecimal.ZERO);

		DataTable bsComplexMtrlSumTable = getBsComplexMtrlSumBoardQtyList(orgCode, lpnBsMnLpnOldRow.getString("mtrl_code"));
		if (bsComplexMtrlSumTable.isNotEmpty()) {
			BigDecimal trxSeq = BigDecimal.ONE;
			for (DataRowImpl dr : bsComplexMtrlSumTable.getRows()) {
				String mtrlCode = dr.getString("mtrl_code");
				BigDecimal boardQty = dr.getNumeric("board_qty");
				DataRow tmpP = DataRowImpl.create();
				tmpP.addAll(bsQueueInsertP);
				tmpP.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
				tmpP.setObject("trx_seq", trxSeq);
				tmpP.setObject("mtrl_code", mtrlCode);
				tmpP.setNumeric("quantity", NumberUtils.multiply(boardQty, qty));
				bsQueueRowList.add(tmpP);
				trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
			}
		} else {
			bsQueueInsertP.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
			bsQueueInsertP.setObject("trx_seq", BigDecimal.ONE);
			bsQueueInsertP.setObject("mtrl_code", lpnBsMnLpnOldRow.getString("mtrl_code"));
			bsQueueRowList.add(bsQueueInsertP);
		}
		for (DataRow x : bsQueueRowList) {
			masterDaoHelper.insertTable("bs_queue", x);
		}
		return bsQueueRowList;
	}

	/**
	 * Components of a complex material with board_qty summed per component; a plain material
	 * yields no rows.
	 */
	private DataTable getBsComplexMtrlSumBoardQtyList(String orgCode, String mtrlCode) {
		String sql = "select mtrl_code ,sum(board_qty)as board_qty  \n"
				+ "from bs_complex_mtrl \n"
				+ "where org_code =:org_code \n"
				+ "and complex_mtrl_code =:mtrl_code \n"
				+ "group by mtrl_code  ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mtrl_code", mtrlCode);
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * 工单不同时，源工单bs_mn_lpn退料更新
	 *
	 * @param qty
	 * @param bsLpnStockRow
	 * @param lpnBsMnLpnOldRow
	 */
	private DataRow updateBsMnLpnBackWithDifferentMoCode(BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnBsMnLpnOldRow) {
		// Closes the old record for a return to another order: lpn_out_stat 2, lpn_mp_stat 5,
		// bk_type 5, and lbk_qty, userrt_initqty and in_store_code set for this return. bk_qty
		// grows by the borrowed quantity, e.g. 10 plus 90 gives 100. The returned row with its
		// old_ values is reused as the log payload.
		DataRow p = DataRowImpl.create();
		p.setObject("lpn_out_stat", 2);
		p.setObject("lpn_mp_stat", 5);

		BigDecimal bkQty = lpnBsMnLpnOldRow.getNumeric("bk_qty");
		p.setObject("bk_qty", NumberUtils.add(bkQty, qty));
		p.setObject("bk_by", requestHelper.getUser().getUserCode());
		p.setObject("bk_date", masterDaoHelper.getServerDateTime());
		p.setObject("bk_type", 5);
		p.setObject("lbk_qty", qty);

		p.setObject("in_store_code", bsLpnStockRow.getObject("store_code"));
		p.setObject("userrt_initqty", qty);

		p.setObject("old_org_code", bsLpnStockRow.getObject("org_code"));
		p.setObject("old_mn_inc", lpnBsMnLpnOldRow.getObject("mn_inc"));

		p.setObject("old_lpn_out_stat", lpnBsMnLpnOldRow.getObject("lpn_out_stat"));
		p.setObject("old_lpn_mp_stat", lpnBsMnLpnOldRow.getObject("lpn_mp_stat"));
		p.setObject("old_bk_qty", lpnBsMnLpnOldRow.getObject("bk_qty"));
		p.setObject("old_bk_by", lpnBsMnLpnOldRow.getObject("bk_by"));
		p.setObject("old_bk_date", lpnBsMnLpnOldRow.getObject("bk_date"));
		p.setObject("old_bk_type", lpnBsMnLpnOldRow.getObject("bk_type"));
		p.setObject("old_lbk_qty", lpnBsMnLpnOldRow.getObject("lbk_qty"));
		p.setObject("old_in_store_code", lpnBsMnLpnOldRow.getObject("in_store_code"));
		p.setObject("old_userrt_initqty", lpnBsMnLpnOldRow.getObject("userrt_initqty"));

		masterDaoHelper.updateTable("bs_mn_lpn", p);
		return p;
	}

	/**
	 * 调用WMS发料校验并保存
	 *
	 * @param params
	 * @param lpnBsStockRow
	 * @param lpnBsMnLpnRow
	 * @param bsMtrllocRow
	 * @param lpnBsMtrlRow
	 */
	private void invokeWmsMpValidateAndSave(DataRow params, DataRow lpnBsStockRow, DataRow lpnBsMnLpnRow, DataRow bsMtrllocRow, DataRow lpnBsMtrlRow) {
		// Issues the lot to the target location through WMS. Material with mg_type 1 is checked
		// and saved by lot; other materials go by material with the borrowed quantity as
		// select_out_qty. The check result is merged into the request before saving, and MES
		// fields from the old record are passed along.
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", params.getObject("org_code"));
		p.setObject("phase_code", params.getObject("ph_code_t"));
		p.setObject("mo_code", params.getObject("mo_code_t"));
		p.setObject("lpn", lpnBsStockRow.getObject("lpn"));
		p.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));

		p.setObject("mtrl_code", bsMtrllocRow.getObject("mtrl_code"));
		p.setObject("main_code", bsMtrllocRow.getObject("main_code"));

		p.setObject("sel_wp_code", bsMtrllocRow.getObject("wp_code"));
		p.setObject("sel_dev_code", bsMtrllocRow.getObject("dev_code"));
		p.setObject("sel_wu_code", params.existsAndNotEmpty("wu_code_t") ? params.getObject("wu_code_t") : "-");

		// FIFO, lock, bulk and user-store permission checks are switched off for this call, while
		// the MSD check stays on.
		p.setObject("is_check_fifo", "n");
		p.setObject("is_check_ts_lock", "n");
		p.setObject("is_check_bulk", "n");
		p.setObject("is_skip_over", "y");
		p.setObject("is_check_msd", "y");
		p.setObject("is_skip_rec_check", "y");
		p.setObject("is_check_user_store_power", "n");

		DataRow r;
		if (1 == lpnBsMtrlRow.getInt("mg_type")) { //整盘控制
			r = wmsUniversalMpSaveService.checkByLpnForThird(p);
		} else {
			p.setObject("select_out_qty", params.getObject("qty"));
			r = wmsUniversalMpSaveService.checkByMtrlForThird(p);
		}
		p.addAll(r);

		p.setObject("opt_src_type", 48);
		if (params.existsAndNotEmpty("opt_src_type")) {
			p.setObject("opt_src_type", params.getObject("opt_src_type"));
		}
		if ("y".equals(params.getString("is_batch"))) {
			p.setObject("is_update_mo", "n");
		} else {
			p.setObject("is_update_mo", "y");
		}

		// Receipt state, old mn_inc and mp_stat_t of the old record are handed over; receiver and
		// date only when is_rcv is "y".
		p.setObject("mes_is_rcv", lpnBsMnLpnRow.getObject("is_rcv"));
		p.setObject("mes_mn_out_way", 3);
		p.setObject("mes_old_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
		p.setObject("mes_mp_stat_t", lpnBsMnLpnRow.getObject("mp_stat_t"));
		if (StringUtils.equalsIgnoreCase("y", lpnBsMnLpnRow.getString("is_rcv"))) {
			p.setObject("mes_rcv_by", lpnBsMnLpnRow.getObject("rcv_by"));
			p.setObject("mes_rcv_date", lpnBsMnLpnRow.getObject("rcv_date"));
		}

		// is_mes is "y" only when the old record has a bs_mn_lpn_qc row, whose outgoing QC fields
		// then travel with the request.
		p.setObject("is_mes", "n");
		DataRow bsMnLpnQcRow = getBsMnLpnQc(lpnBsMnLpnRow.getLong("mn_inc"));
		if (null != bsMnLpnQcRow) {

			p.setObject("is_mes", "y");
			p.setObject("mes_out_qc_stat", bsMnLpnQcRow.getObject("out_qc_stat"));
			p.setObject("mes_out_qc_code", bsMnLpnQcRow.getObject("out_qc_code"));
			p.setObject("mes_out_qc_by", bsMnLpnQcRow.getObject("out_qc_by"));
			p.setObject("mes_out_qc_date", bsMnLpnQcRow.getObject("out_qc_date"));

		}

		if (1 == lpnBsMtrlRow.getInt("mg_type")) { //整盘控制
			wmsUniversalMpSaveService.saveByLpnForThird(p);
		} else {
			wmsUniversalMpSaveService.saveByMtrlForThird(p);
		}
	}

	/**
	 * QC row of an issue record; the caller treats a null result as no QC data.
	 */
	private DataRow getBsMnLpnQc(long mnInc) {
		String sql = "select out_qc_stat,out_qc_code,out_qc_by,out_qc_date from bs_mn_lpn_qc where mn_inc=:mn_inc";
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		return masterDaoHelper.selectOne(sql, p);
	}

	/**
	 * 调用WMS退料校验并保存
	 *
	 * @param params
	 * @param qty
	 * @param lpnLastBsMnLpnRow
	 * @param snTable
	 */
	private void invokeWmsBackValidateAndSave(DataRow params, BigDecimal qty, DataRow lpnLastBsMnLpnRow, DataTable snTable) {

		// Returns the borrowed quantity of the old record through WMS. The storage-location
		// binding is off, and the back and MSD checks are skipped. When SNs were scanned, their
		// lpns go along as asn_list. The check runs first, and its result is merged in before the
		// save.
		DataRow p = DataRowImpl.create();
		p.setObject("amn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
		//退料数量
		p.setObject("aback_qty", qty);
		p.setObject("ais_bind_storeloc", "n");
		p.setObject("askip_back_check", "y");
		p.setObject("askip_msd_check", "y");

		if (snTable.isNotEmpty()) {
			List<String> snList = snTable.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());
			p.setObject("asn_list", snList);
		}

		DataRow r = wmsBackLpnCommonService.checkByThird(p);
		p.setObject("opt_src_type", 48);
		if (params.existsAndNotEmpty("opt_src_type")) {
			p.setObject("opt_src_type", params.getObject("opt_src_type"));
		}
		if ("y".equals(params.getString("is_batch"))) {
			p.setObject("is_update_mo", "n");
		} else {
			p.setObject("is_update_mo", "y");
		}
		p.addAll(r);

		wmsBackLpnCommonService.saveByThird(p);

	}

	/*
	 * ***************************************************************************
	 * **************************************************************************
	 * 辅助方法
	 * ***************************************************************************
	 * ***************************************************************************
	 */


	/**
	 * 删除bs_mn_sn_tree,组装一个树，递归删除，还需要判断删除的Sn是不是当前mn_inc的最后一个
	 *
	 * @param lpnLastBsMnLpnRow
	 * @param snTable
	 * @param snTreeTable
	 */
	private void deleteOldLpnBsMnSnTree(DataRow lpnLastBsMnLpnRow, DataTable snTable, DataTable snTreeTable) {

		// Removes moved SN rows from the old record. If only top-level SNs were given, their
		// subtrees are read from the database and added without duplicates. Each row is then
		// deleted, which can cascade to parents left without children.
		long mnInc = lpnLastBsMnLpnRow.getLong("mn_inc");
		String lpn = lpnLastBsMnLpnRow.getString("lpn");
		if (snTreeTable.isEmpty() && snTable.isNotEmpty()) {
			for (DataRow snRow : snTable.getRows()) {
				String sn = snRow.getString("lpn");
				List<DataRow> currentSnTreeList = new ArrayList<>();
				smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, sn, currentSnTreeList);
				//组装一个树，递归删除，还需要判断删除的Sn是不是当前mn_inc的最后一个
				reBuildSnTreeRowList(currentSnTreeList, snTreeTable);
			}
		}
		if (snTreeTable.isNotEmpty()) {
			snTreeTable.forEach(x -> deleteBsMnSnTree(x));
		}
	}

	/**
	 * 根据snTreeRow信息，删除bs_mn_sn_tree表中的数据
	 *
	 * @param bsMnSnTreeRow
	 */
	private void deleteBsMnSnTree(DataRow bsMnSnTreeRow) {
		// Deletes one tree row, keyed by old_mn_inc and old_lpn set on the row itself. If its
		// parent then has no children left under this mn_inc, the parent is deleted the same way.
		// Example: removing S1, the last child of B1, also removes B1, and then continues upward.
		long mnInc = bsMnSnTreeRow.getLong("mn_inc");
		String extLpn = bsMnSnTreeRow.getString("ext_lpn");

		bsMnSnTreeRow.setObject("old_mn_inc", mnInc);
		bsMnSnTreeRow.setObject("old_lpn", bsMnSnTreeRow.getObject("lpn"));
		masterDaoHelper.deleteTable("bs_mn_sn_tree", bsMnSnTreeRow);

		//如果上层sn已没有下层sn，则递归删除上层sn
		if (StringUtils.isNotEmpty(extLpn)) {
			String sql = "select 1 from bs_mn_sn_tree where mn_inc=:mn_inc and ext_lpn=:ext_lpn ";
			// The row itself supplies mn_inc and ext_lpn as query parameters.
			Boolean hasData = masterDaoHelper.hasData(sql, bsMnSnTreeRow);
			if (!hasData) {
				DataRow p = DataRowImpl.create();
				p.setObject("mn_inc", mnInc);
				p.setObject("lpn", extLpn);

				DataRow parentSnRow = checkHelper.checkData("bs_mn_sn_tree", p, 0L);
				if (null != parentSnRow) {
					deleteBsMnSnTree(parentSnRow);
				}
			}
		}
	}

	/**
	 * Appends subtree rows not yet in the table, keyed by mn_inc joined to lpn, e.g. 12 and "S1"
	 * give "12S1".
	 */
	private void reBuildSnTreeRowList(List<DataRow> currentSnTreeRowList, DataTable snTreeTable) {
		List<String> tmpList = snTreeTable.stream().map(x -> x.getLong("mn_inc") + x.getString("lpn")).collect(Collectors.toList());
		List<DataRow> newList = currentSnTreeRowList.stream().filter(x -> {
			long mnInc = x.getLong("mn_inc");
			String lpn = x.getString("lpn");
			return !tmpList.contains(mnInc + lpn);
		}).collect(Collectors.toList());

		snTreeTable.addRows(new ArrayList<>(newList));
	}

	/**
	 * 同工单借料的投料日志
	 *
	 * @param qty
	 * @param moCodeT
	 * @param lpnBsLpnStockRow
	 * @param insertBsMnLpnParam
	 * @param params
	 */
	private void addBsLogMpWithSameMoCode(BigDecimal qty, String moCodeT, DataRow lpnBsLpnStockRow, DataRow insertBsMnLpnParam, DataRow params) {
		// Issue log for a same-order borrow: the event code comes from params or defaults to
		// EVT_MES00017, lpn_qty is the borrowed quantity against 0 before, and the new record is
		// attached.
		String evtCode = params.existsAndNotEmpty("evt_code") ? params.getString("evt_code") : "EVT_MES00017";
		BsLogDto bsLogDto = new BsLogDto();
		DataRow body = bsLogDto.getBody();
		body.setObject("org_code", lpnBsLpnStockRow.getObject("org_code"));
		body.setObject("evt_code", evtCode);
		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", lpnBsLpnStockRow.getString("lpn_id"));
		body.setObject("lpn", lpnBsLpnStockRow.getString("lpn"));
		body.setObject("mtrl_code", lpnBsLpnStockRow.getString("mtrl_code"));
		body.setObject("lpn_qty", qty);// 本次增加/减少的数量
		body.setObject("lpn_qty_bf", BigDecimal.ZERO);// 批次原来的数量
		body.setObject("mo_code", moCodeT);
		DataRow otherRow = bsLogDto.add("bs_mn_lpn");
		otherRow.addAll(insertBsMnLpnParam);
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 同工单借料的退料日志
	 *
	 * @param qty
	 * @param lpnBsLpnStockRow
	 * @param lpnLastBsMnLpnRow
	 * @param updateBsMnLpnParam
	 * @param params
	 */
	private void addBsLogBackWithSameMoCode(BigDecimal qty, DataRow lpnBsLpnStockRow, DataRow lpnLastBsMnLpnRow, DataRow updateBsMnLpnParam, DataRow params) {
		// Return log for a same-order borrow: lpn_qty is remain_qty minus the borrowed quantity
		// and lpn_qty_bf is remain_qty, e.g. 300 and 300 give 0; the update row of the old record
		// is attached.
		String evtCode = params.existsAndNotEmpty("evt_code") ? params.getString("evt_code") : "EVT_MES00017";
		BsLogDto bsLogDto = new BsLogDto();
		DataRow body = bsLogDto.getBody();
		body.setObject("org_code", lpnBsLpnStockRow.getObject("org_code"));
		body.setObject("evt_code", evtCode);
		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", lpnBsLpnStockRow.getObject("lpn_id"));
		body.setObject("lpn", lpnBsLpnStockRow.getObject("lpn"));
		body.setObject("mtrl_code", lpnBsLpnStockRow.getObject("mtrl_code"));
		BigDecimal remainQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");
		body.setObject("lpn_qty", NumberUtils.subtract(remainQty, qty));
		body.setObject("lpn_qty_bf", remainQty);// 批次原来的数量
		body.setObject("mo_code", lpnLastBsMnLpnRow.getString("mn_code"));

		DataRow otherRow = bsLogDto.add("bs_mn_lpn");
		otherRow.addAll(updateBsMnLpnParam);

		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 同工单借料时新增bs_mn_lpn记录
	 *
	 * @param params
	 * @param qty
	 * @param lpnBsStockRow
	 * @param lpnBsMtrlRow
	 * @param lpnLastBsMnLpnRow
	 * @param bsMoMtrllocWithPosCodeT
	 */

	private DataRow addLpnBsMnLpnWithSameMoCode(DataRow params, BigDecimal qty, DataRow lpnBsStockRow, DataRow lpnBsMtrlRow, DataRow lpnLastBsMnLpnRow, DataRow bsMoMtrllocWithPosCodeT) {

		// Same-order counterpart of insertBsMnLpnMpWithDifferentMoCode. is_rc is copied from the
		// old record instead of being recomputed, and the SKU comparison for is_cmp_sku is
		// case-sensitive.
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
		p.setObject("org_code", lpnBsStockRow.getObject("org_code"));
		p.setObject("mn_code", params.getString("mo_code_t"));
		p.setObject("mn_src_type", 2);

		p.setObject("mn_out_by", requestHelper.getUser().getUserCode());
		p.setObject("mn_out_date", masterDaoHelper.getServerDateTime());

		p.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));
		p.setObject("lpn", lpnBsStockRow.getObject("lpn"));

		p.setObject("out_store_code", lpnBsStockRow.getObject("store_code"));
		p.setObject("out_storeloc_code", lpnBsStockRow.getObject("storeloc_code"));

		p.setObject("mtrl_code", lpnBsStockRow.getObject("mtrl_code"));
		p.setObject("main_code", bsMoMtrllocWithPosCodeT.getObject("main_code"));
		p.setObject("is_main", bsMoMtrllocWithPosCodeT.getObject("is_main"));
		p.setObject("mtrl_spcl", lpnBsMtrlRow.getObject("mtrl_spcl"));
		p.setObject("lotno", lpnBsStockRow.getObject("lotno"));
		p.setObject("sku_code", bsMoMtrllocWithPosCodeT.getObject("sku_code"));

		// 批次SKU与站位SKU一致时is_cmp_sku=y，否则is_cmp_sku=n
		String lpnSkuCode = lpnBsStockRow.getString("sku_code");
		String mtrllocSkuCode = bsMoMtrllocWithPosCodeT.getString("sku_code");
		if (StringUtils.isNotEmpty(mtrllocSkuCode) && StringUtils.equals(lpnSkuCode, mtrllocSkuCode)) {
			p.setObject("is_cmp_sku", "y");
		} else {
			p.setObject("is_cmp_sku", "n");
		}


		p.setObject("lpn_init_qty", qty);
		p.setObject("lpn_out_stat", 1);
		p.setObject("lpn_mp_stat", 1);
		p.setObject("is_rcv", lpnLastBsMnLpnRow.getObject("is_rcv"));
		p.setObject("rcv_by", lpnLastBsMnLpnRow.getObject("rcv_by"));
		p.setObject("rcv_date", lpnLastBsMnLpnRow.getObject("rcv_date"));
		p.setObject("is_wrqueue", lpnLastBsMnLpnRow.getObject("is_wrqueue"));
		p.setObject("is_rc", lpnLastBsMnLpnRow.getObject("is_rc"));
		p.setObject("remain_qty", qty);
		p.setObject("mn_out_way", 3);
		p.setObject("is_out_qc", lpnLastBsMnLpnRow.getObject("is_out_qc"));


		p.setObject("wp_code", bsMoMtrllocWithPosCodeT.getObject("wp_code"));

		p.setObject("pl_code", bsMoMtrllocWithPosCodeT.getObject("pl_code"));
		p.setObject("dev_code", bsMoMtrllocWithPosCodeT.getObject("dev_code"));
		p.setObject("sub_code", bsMoMtrllocWithPosCodeT.getObject("sub_code"));
		p.setObject("pos_code", bsMoMtrllocWithPosCodeT.getObject("pos_code"));
		p.setObject("wu_code", params.existsAndNotEmpty("wu_code_t") ? params.getObject("wu_code_t") : "-");
		p.setObject("pos_type", bsMoMtrllocWithPosCodeT.getObject("pos_type"));
		p.setObject("dosage", bsMoMtrllocWithPosCodeT.getObject("dosage"));
		//以前旧值

		p.setObject("mn_code_t", lpnLastBsMnLpnRow.getObject("mn_code_t"));
		p.setObject("wp_code_t", lpnLastBsMnLpnRow.getObject("wp_code_t"));

		p.setObject("pl_code_t", lpnLastBsMnLpnRow.getObject("pl_code_t"));
		p.setObject("dev_code_t", lpnLastBsMnLpnRow.getObject("dev_code_t"));
		p.setObject("sub_code_t", lpnLastBsMnLpnRow.getObject("sub_code_t"));
		p.setObject("pos_code_t", lpnLastBsMnLpnRow.getObject("pos_code_t"));
		p.setObject("wu_code_t", lpnLastBsMnLpnRow.getObject("wu_code_t"));

		p.setObject("bk_qty", BigDecimal.ZERO);
		p.setObject("lbk_qty", BigDecimal.ZERO);
		p.setObject("bk_type", 0);
		p.setObject("userrt_initqty", BigDecimal.ZERO);
		p.setObject("overbk_qty", BigDecimal.ZERO);

		p.setObject("is_bind", "n");
		p.setObject("lld_qty", BigDecimal.ZERO);
		p.setObject("lud_qty", BigDecimal.ZERO);

		p.setObject("mp_stat_t", 0);
		p.setObject("is_auto_bind", "n");
		p.setObject("is_check_qty", "n");
		p.setObject("is_online_check", "n");
		p.setObject("tf_m_stat", 0);

		masterDaoHelper.insertTable("bs_mn_lpn", p);
		copyBsMnLpnQcFromBsMnLpnToNewBsMnLpn(lpnLastBsMnLpnRow, p);
		return p;
	}

	/**
	 * bs_mn_lpn --> bs_mn_lpn_qc
	 *
	 * @param lpnLastBsMnLpnRow
	 * @param newLpnBsMnLpnRow
	 */
	private void copyBsMnLpnQcFromBsMnLpnToNewBsMnLpn(DataRow lpnLastBsMnLpnRow, DataRow newLpnBsMnLpnRow) {
		// When the old record has a bs_mn_lpn_qc row (null with check type 0 means none), that row
		// is inserted again under the new record's mn_inc.
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
		DataRow tmpRow = checkHelper.checkData("bs_mn_lpn_qc", p, 0L);
		if (null != tmpRow) {
			tmpRow.setObject("mn_inc", newLpnBsMnLpnRow.getObject("mn_inc"));
			masterDaoHelper.insertTable("bs_mn_lpn_qc", tmpRow);
		}
	}

	/**
	 * Inserts a root row for the new record's lpn, then copies the moved rows under the new
	 * mn_inc. A row whose parent is not in the moved set is re-parented under the new lpn, and
	 * deeper rows keep their parents. Example: S1 (parent B1) with child S1a; B1 was not moved, so
	 * S1 hangs under the lot and S1a stays under S1. The rows are changed in place.
	 */
	private void addBsMnSnTree(DataRow newLpnBsMnLpnRow, DataTable snTreeTable) {
		if (snTreeTable.isNotEmpty()) {
			long mnInc = newLpnBsMnLpnRow.getLong("mn_inc");
			String newLpn = newLpnBsMnLpnRow.getString("lpn");
			DataRow insert = DataRowImpl.create();
			insert.setObject("mn_inc", mnInc);
			insert.setObject("lpn", newLpn);
			masterDaoHelper.insertTable("bs_mn_sn_tree", insert);

			snTreeTable.forEach(x -> {
				String extLpn = x.getString("ext_lpn");
				//不是顶层的sn，则沿用原先的ext_lpn
				boolean anyMatch = snTreeTable.stream().anyMatch(y -> StringUtils.equals(y.getString("lpn"), extLpn));
				if (!anyMatch) {
					x.setString("ext_lpn", newLpn);
				}
				x.setObject("mn_inc", mnInc);
				masterDaoHelper.insertTable("bs_mn_sn_tree", x);
			});
		}
	}

	/**
	 * Closes the old record on a same-order borrow: lpn_out_stat 2, lpn_mp_stat 5, bk_type 5,
	 * bk_qty increased by the borrowed quantity, lbk_qty and userrt_initqty set to it,
	 * in_store_code from the lot's store. The row is returned for the return log.
	 */
	private DataRow updateBsMnLpnWithSameMoCode(BigDecimal qty, DataRow lpnStockRow, DataRow lpnLastBsMnLpnRow) {
		DataRow p = DataRowImpl.create();
		p.setInt("lpn_out_stat", 2);
		p.setInt("lpn_mp_stat", 5);

		BigDecimal bkQty = lpnLastBsMnLpnRow.getNumeric("bk_qty");
		p.setNumeric("bk_qty", NumberUtils.add(bkQty, qty));
		p.setString("bk_by", requestHelper.getUser().getUserCode());
		p.setDate("bk_date", masterDaoHelper.getServerDateTime());
		p.setInt("bk_type", 5);

		p.setNumeric("lbk_qty", qty);
		p.setNumeric("userrt_initqty", qty);
		p.setString("in_store_code", lpnStockRow.getString("store_code"));

		p.setObject("old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
		p.setObject("old_org_code", lpnLastBsMnLpnRow.getObject("org_code"));
		p.setObject("old_lpn_out_stat", lpnLastBsMnLpnRow.getObject("lpn_out_stat"));
		p.setObject("old_lpn_mp_stat", lpnLastBsMnLpnRow.getObject("lpn_mp_stat"));
		p.setObject("old_bk_qty", lpnLastBsMnLpnRow.getObject("bk_qty"));
		p.setObject("old_bk_by", lpnLastBsMnLpnRow.getObject("bk_by"));
		p.setObject("old_bk_date", lpnLastBsMnLpnRow.getObject("bk_date"));
		p.setObject("old_bk_type", lpnLastBsMnLpnRow.getObject("bk_type"));
		p.setObject("old_lbk_qty", lpnLastBsMnLpnRow.getObject("lbk_qty"));
		p.setObject("old_userrt_initqty", lpnLastBsMnLpnRow.getObject("userrt_initqty"));
		p.setObject("old_in_store_code", lpnLastBsMnLpnRow.getObject("in_store_code"));

		masterDaoHelper.updateTable("bs_mn_lpn", p);

		return p;
	}

	/**
	 * 已绑定feeder时进行解绑
	 */
	private void unbindFeeder(DataRow lastBsMnLpnRow) {

		// Unbinds the record's feeder only when is_bind is "y", in either case; otherwise nothing
		// is called.
		String isBind = lastBsMnLpnRow.getString("is_bind");
		if (StringUtils.equalsIgnoreCase(isBind, "y")) {
			DataRow dataRow = DataRowImpl.create();
			dataRow.setObject("aorg_code", lastBsMnLpnRow.getObject("org_code"));
			dataRow.setObject("afeeder_code", lastBsMnLpnRow.getObject("feeder_code"));
			smtEquipCommonService.smtFeederUnBindById(dataRow);
		}
	}

	/**
	 * 调用WMS处理MSD物料
	 *
	 * @param orgCode
	 * @param lpnId
	 */
	private void invokeWmsToDealWithMsd(String orgCode, String lpnId) {
		// The WMS check runs before the disposal, so a lot that fails the check raises an error
		// before any disposal takes place.
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn_id", lpnId);
		wmsMsdManageService.checkDisposePackOrThc(p);
		wmsMsdManageService.disposePackOrThc(p);
	}


	/*
	 * 查询数据（通用）
	 */

	private DataRow getBsLpnStock(String orgCode, String lpnId) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn_id", lpnId);
		return checkHelper.checkData("bs_lpn_stock", p, 11L);
	}

	/**
	 * True when the material's SKU belongs to a SKU type whose sku_type_spcl is 1.
	 */
	private boolean isLedHasLedBinSkuType(String orgCode, String mtrlCode, String skuCode) {
		String sql = "select 1 \n"
				+ "from bs_mtrl_sku_dt a\n"
				+ "inner join bs_sku_type_hd b on a.org_code =b.org_code and a.sku_type_code =b.sku_type_code \n"
				+ "where a.org_code =:org_code \n"
				+ "and a.mtrl_code =:mtrl_code \n"
				+ "and a.sku_code =:sku_code \n" + "and b.sku_type_spcl =1";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mtrl_code", mtrlCode);
		p.setString("sku_code", skuCode);
		return masterDaoHelper.hasData(sql, p);
	}

	/**
	 * Lets the WMS MSD service judge whether the lot is over its MSD limit.
	 */
	private void invokeWmsCheckLpnIsMsdOverDue(String orgCode, String lpnId) {
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("alpn_id", lpnId);
		wmsMsdManageService.wmsCheckLpnIsMsdOverDue(p);
	}

	/**
	 * Progress row of the target order, station and work unit, ordered by seq descending; only
	 * wp_stat and is_cancel are read.
	 */
	private DataRow getMoProgWp(String orgCode, String moCodeT, String wpCodeT, String wuCodeT) {
		String sql = "select a.wp_stat,a.is_cancel\n"
				+ "    from bs_mo_prog_wp a\n"
				+ "    inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n"
				+ "    where b.org_code=:org_code and b.mo_code=:mo_code\n"
				+ "    and b.wp_code=:wp_code and a.wu_code=:wu_code\n"
				+ "    order by a.seq desc";
		DataRow params = DataRowImpl.create();
		params.setString("org_code", orgCode);
		params.setString("mo_code", moCodeT);
		params.setString("wp_code", wpCodeT);
		params.setString("wu_code", wuCodeT);
		return masterDaoHelper.selectOne(sql, params);
	}

	/**
	 * The target station's location row for the lot's material and a given main code, inside the
	 * creation-date window. A missing row raises mes.msg.0721, so save cannot proceed without a
	 * valid placement.
	 */
	private DataRow getBsMoMtrllocWithPosCodeT(DataRow params, String mainCode) {

		Date createdDate = params.getDate("created_date");
		String orgCode = params.getString("org_code");
		String lpn = params.getString("lpn");
		String moCodeT = params.getString("mo_code_t");
		String wpCodeT = params.getString("wp_code_t");
		String lpnMtrlCode = params.getString("lpn_mtrl_code");
		String sql = "select main_code,is_main,sku_code,wp_code,pl_code,dev_code,sub_code,pos_code,pos_type,dosage,mtrl_code \n"
				+ "from bs_mo_mtrlloc \n"
				+ "where org_code =:org_code \n"
				+ "and mo_code =:mo_code_t \n"
				+ "and wp_code =:wp_code_t \n"
				+ "and mtrl_code =:lpn_mtrl_code \n"
				+ "and main_code =:main_code \n"
				+ "and created_date between :date1 and :date2\n";

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code_t", moCodeT);
		p.setObject("wp_code_t", wpCodeT);
		p.setObject("lpn_mtrl_code", lpnMtrlCode);
		p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
		p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		p.setObject("main_code", mainCode);

		DataRow dataRow = masterDaoHelper.selectOne(sql, p);
		BusinessAssertion.isFalse(dataRow == null,
				messageHelper.getAsFormat("mes.msg.0721", lpn, lpnMtrlCode, wpCodeT));
		return dataRow;
	}

	/**
	 * Same candidate-main-code query as getDsMain, but without the main_code filter and without
	 * writing anything to params.
	 */
	private DataTable getMtrllocMainList(DataRow params) {
		Date createdDate = params.getDate("created_date");
		String orgCode = params.getString("org_code");
		String moCodeT = params.getString("mo_code_t");
		String wpCodeT = params.getString("wp_code_t");
		String lpnMtrlCode = params.getString("lpn_mtrl_code");
		String phaseCode = params.getString("ph_code_t");
		StringBuilder sql = new StringBuilder();
		sql.append("select distinct main_code from bs_mn_mtrl \n");
		sql.append("where org_code=:org_code and mn_code=:mo_code_t and mtrl_code=:lpn_mtrl_code \n");
		sql.append("and created_date between :date1 and :date2 \n");
		sql.append("and main_code in (\n");
		sql.append("  select distinct main_code \n");
		sql.append("  from bs_mo_mtrlloc \n");
		sql.append("  where org_code =:org_code \n");
		sql.append("  and mo_code =:mo_code_t \n");
		sql.append("  and wp_code =:wp_code_t \n");
		sql.append("  and mtrl_code =:lpn_mtrl_code \n");
		sql.append("and created_date between :date1 and :date2 )\n");
		int bsp0001Val = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
		if (bsp0001Val == 0) {
			sql.append("and tn_qty>0 \n");
		} else {
			sql.append("and tn_qty_s>0 \n");
		}
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code_t", moCodeT);
		p.setObject("wp_code_t", wpCodeT);
		p.setObject("lpn_mtrl_code", lpnMtrlCode);
		p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
		p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql.toString(), p);
	}

	/**
	 * Latest issue record of a lot; checkLpn treats a null result as never issued.
	 */
	private DataRow invokeBsGetLpnLastMnInfo(String orgCode, String lpnId) {
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("alpn_id", lpnId);
		return bsService.bsGetLpnLastMnInfo(p);
	}

	/**
	 * When is_tf_lock is "y", tf_lock_date must be present and at least three minutes must have
	 * passed. A lock set two minutes ago rejects the order; one set five minutes ago passes.
	 */
	private void isMoTtfLock(DataRow moTrow) {
		String isTfLock = moTrow.getString("is_tf_lock");
		if (StringUtils.equalsIgnoreCase(isTfLock, "y")) {
			checkHelper.checkDataRow(moTrow, "tf_lock_date", 3L);
			Date tfLockDate = moTrow.getDate("tf_lock_date");
			BigDecimal gap = CoreUtils.differenceOfMin(tfLockDate, masterDaoHelper.getServerDateTime());
			BusinessAssertion.isFalse(NumberUtils.less(gap, 3),
					messageHelper.getAsFormat("smt.msg.0211", moTrow.getString("mo_code")));
		}
	}

	/**
	 * Material row fetched through checkHelper with the caller's check type.
	 */
	private DataRow getBsMtrl(String orgCode, String mtrlCode, long checkType) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mtrl_code", mtrlCode);
		return checkHelper.checkData("bs_mtrl", p, checkType);
	}

	/**
	 * Order row fetched with check type 1; used for both source and target orders.
	 */
	private DataRow getBsMo(String orgCode, String moCodeT) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCodeT);
		DataRow r = checkHelper.checkData("bs_mo", p, 1L);
		return r;
	}

	/**
	 * Phase row fetched with check type 1; its cal_res_type feeds the work-unit progress check.
	 */
	private DataRow getBsPhase(String orgCode, String phaseCode) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("phase_code", phaseCode);
		return checkHelper.checkData("bs_phase", p, 1L);
	}

	/**
	 * Loads the order, runs the bs_mo check on the model_code, org_code and mo_code criteria, and
	 * rejects mo_stat 4 with a message naming the status value.
	 */
	private DataRow getAndCheckBsMo(String orgCode, String moCode) {
		DataRow bsMoRow = getBsMo(orgCode, moCode);
		DataRow p = DataRowImpl.create();
		p.setString("model_code", "bs_mo");
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		checkHelper.checkData("bs_mo", p, 16779269L);
		int moStat = bsMoRow.getInt("mo_stat");
		if (moStat == 4) {
			String moCodeTargetName = messageHelper.getColumn("mo_code_t");
			String moStatName = messageHelper.getColumn("mo_stat");
			String moStatValueName = columnMapHelper.getColumnValueName("mo_stat", moStat);
			String msg = messageHelper.getAsFormat("common.column.stat.not.opt", moCodeTargetName, moCode, moStatName, moStatValueName);
			throw new BusinessException(msg);
		}
		return bsMoRow;
	}

	//通过箱号获取箱内批次的发料信息
	private DataRow getBsMnLpnRowWhenLpnIsPack(String orgCode, String lpn) {
		// Resolves a box to the single issued lot inside it. Lots are matched whose ext_lpn is a
		// node under the box's node_path (prefix match) and whose issue record is at lpn_mp_stat
		// 1, 2, 4 or 6. No box in the tree or no match raises smt.msg.0209. Exactly one match with
		// lpn_type 2 returns its full bs_mn_lpn row, and anything else raises smt.msg.0210.
		String sql = "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn", lpn);
		DataRow bsLpnTreeRow = masterDaoHelper.selectOne(sql, p);

		if (null != bsLpnTreeRow && !bsLpnTreeRow.notExistsOrIsEmpty("node_path")) {
			String nodePath = bsLpnTreeRow.getString("node_path");
			sql = "select c.mn_inc,c.lpn_id ,b.lpn_type  \n"
					+ "from bs_lpn_tree a  \n"
					+ "inner join bs_lpn_stock b on a.lpn=b.ext_lpn and a.org_code=b.org_code\n"
					+ "inner join bs_mn_lpn c on b.lpn_id=c.lpn_id  and a.org_code=c.org_code\n"
					+ "where  a.node_path like :node_path\n"
					+ "and c.lpn_mp_stat in(1,2,4,6)\n"
					+ "and a.org_code=:org_code";
			p.setString("node_path", nodePath + "%");

			DataTable tmpTable = masterDaoHelper.select(sql, p);
			if (tmpTable.isEmpty()) {
				String msg = messageHelper.getAsFormat("smt.msg.0209", lpn);
				throw new BusinessException(msg);
			}
			DataRow dataRow = tmpTable.get(0);
			int lpnType = dataRow.getInt("lpn_type");
			if (tmpTable.size() == 1 && lpnType == 2) {
				DataRow param = DataRowImpl.create();
				param.setString("org_code", orgCode);
				param.setLong("mn_inc", dataRow.getLong("mn_inc"));
				dataRow = checkHelper.checkData("bs_mn_lpn", param, 1L);
				return dataRow;
			} else {
				String msg = messageHelper.getAsFormat("smt.msg.0210", lpn);
				throw new BusinessException(msg);
			}
		}
		String msg = messageHelper.getAsFormat("smt.msg.0209", lpn);
		throw new BusinessException(msg);
	}

	/**
	 * The location SKU is passed as the target (ato) and the lot SKU as the source (afm).
	 */
	private DataTable invokeBsGetDiffSkuValue(String orgCode, String mtrlCode, String locSkuCode, String lpnSkuCode) {
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("amtrl_code", mtrlCode);
		p.setString("ato_sku_code", locSkuCode);
		p.setString("afm_sku_code", lpnSkuCode);
		return bsService.bsGetDiffSkuValue(p);
	}

	/**
	 * Returns the option rows matching the predicate. An empty table yields the shared immutable
	 * empty list, which callers only test with isEmpty.
	 */
	private List<DataRow> isExistsBsMnOpt(DataTable moTlpnMtrlCodeBsMnOptsTable, Predicate<DataRow> predicate) {
		List<DataRow> resultList = Collections.EMPTY_LIST;
		if (moTlpnMtrlCodeBsMnOptsTable.isNotEmpty()) {
			resultList = moTlpnMtrlCodeBsMnOptsTable.stream().filter(x -> predicate.test(x)).collect(Collectors.toList());
		}
		return resultList;
	}

	/**
	 * Option rows of an order joined to bs_mn_mtrl on seq to add tn_qty; a null or empty material
	 * code leaves out the material filter.
	 */
	private DataTable getBsMnOpts(String orgCode, String moCodeT, String mtrlCode) {
		DataRow p = DataRowImpl.create();
		StringBuilder sb = new StringBuilder();
		sb.append("select a.global_id,a.org_code,a.mn_code,a.seq,a.sub_seq,a.mtrl_code,a.lotno,a.sku_code,a.sku_grp_code,\n"
				+ "a.sup_code,a.sku_mn_qty,a.audit_uncmp_qty,a.audit_cmp_qty,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n"
				+ "b.tn_qty  \n"
				+ "from bs_mn_opts a \n"
				+ "inner join bs_mn_mtrl b \n"
				+ "on a.org_code =b.org_code and a.mn_code =b.mn_code and a.seq =b.seq \n"
				+ "where a.org_code =:org_code \n"
				+ "and a.mn_code =:mo_code\n");

		if (StringUtils.isNotEmpty(mtrlCode)) {
			sb.append(" and a.mtrl_code=:mtrl_code");
			p.setString("mtrl_code", mtrlCode);
		}
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCodeT);
		return masterDaoHelper.select(sb.toString(), p);
	}

	/**
	 * 查询工单物料的站位数据
	 *
	 * @param orgCode
	 * @param moCodeT
	 * @param mtrlCode
	 * @return
	 */
	private DataTable getMoMtrllocAsDsLoc(String orgCode, String moCodeT, String mtrlCode) {

		// All location rows of the order for one material, ordered by fbl_cmp so callers can take
		// the first acceptable row.
		String locSql = "select global_id,mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,\n"
				+ "is_main,main_code,dosage,point_str,sku_code,pos_type,fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,\n"
				+ "pole_value,track_num,is_mixed,locgrp_flag,prod_dosage,remark,created_by,created_date,updated_by,updated_date\n"
				+ "from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and mtrl_code=:mtrl_code order by fbl_cmp ";
		DataRow locParams = DataRowImpl.create();
		locParams.setString("org_code", orgCode);
		locParams.setString("mo_code", moCodeT);
		locParams.setString("mtrl_code", mtrlCode);
		return masterDaoHelper.select(locSql, locParams);
	}

}
