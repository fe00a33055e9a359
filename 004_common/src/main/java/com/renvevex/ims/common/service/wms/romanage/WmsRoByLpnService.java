/*
 * Validates and saves return-order (RO) scans, where one mutable DataRow named params carries a
 * single scan through a chain of check steps and then into the save. A scan arrives in one of
 * three modes: a material code plus an outer box (ext_lpn), a single LPN with its QR code, or an
 * accumulated sn_list of serial numbers. checkStepSelectRoCode must run before the other steps,
 * because it puts the RO header into params as wms_ro_hd and most later checks read it from there.
 * The check steps also write derived values into params, such as mtrl_code, lpn_qty, is_use_sku,
 * require_sku_code, sn_list and select_mtrl_dt_sku_code, and later steps and the save read those
 * values back. saveByLpn runs in a master transaction: it writes wms_ro_box_dt and wms_ro_lpn_dt
 * rows, spends lpn_qty against wms_ro_mtrl_dt.ac_qty, and then updateWmsRoHdRoStatAndScfm closes
 * the header or creates a store-confirm record from the rows that the save left in
 * insert_wms_ro_lpn_dt.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsMtrlSkuService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.sup.SupCommonService;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsScfmCommonService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;
import org.springframework.beans.factory.annotation.Autowired;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import java.util.Date;
import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.exception.SystemException;
import java.math.BigDecimal;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

/**
 * Checks and saves return orders (RO) scanned by LPN, material or SN.
 */
public class WmsRoByLpnService extends BaseService {

	@Autowired
	private BsLpnStockService bsLpnStockService;

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;

	//包装箱管理
	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	@Autowired
	private FormatHelper formatHelper;

	@Autowired
	private BsService bsService;

	/**
	 * Source of the per-RO-type parameters, such as ro0002, ro0003 and ro0015, read by
	 * organisation and RO type code.
	 */
	@Autowired
	private WmsRoTypePrmService wmsRoTypePrmService;

	/**
	 * Source of the ro00xx strategy values that decide whether each check is skipped (1), a
	 * confirmation (2) or a hard error (3). Here they are read from params rather than from an
	 * explicit organisation and type.
	 */
	@Autowired
	private WmsStrategyService wmsStrategyService;

	@Autowired
	private BsRcService bsRcService;

	/**
	 * Custom hook that runs after the checks (wmsCheckLpnForRoApi) and after the save
	 * (wmsSaveDataForRoApi). Both calls go through checkHelper.checkCustomInterfaceCall.
	 */
	@Autowired
	private WmsServiceIntercept wmsServiceIntercept;

	/**
	 * Used only by pullToCheck, which hands the RO over to the check (inspection) process.
	 */
	@Autowired
	private WmsRoCheckService wmsRoCheckService;

	@Autowired
	private BsMtrlSkuService bsMtrlSkuService;

	/**
	 * Used to audit a store-confirm header straight away when the ro0012 strategy is 1.
	 */
	@Autowired
	private WmsScfmCommonService wmsScfmCommonService;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private SupCommonService supCommonService;

	/**
	 * Convenience overload for callers without per-SN quantities. The empty snQtyRow makes every
	 * serial number count as quantity one, because addWmsRoLpnDtListAndOther falls back to
	 * BigDecimal.ONE when a SN key is missing.
	 */
	public void checkDataAndSaveCommonForRoByLpn(final DataRow params) {
		checkDataAndSaveCommonForRoByLpn(params, DataRowImpl.create());
	}

	/**
	 * Full check-then-save path for one scan. snQtyRow maps each SN string to its quantity and is
	 * put into params as sn_qty_row for the SN save.
	 */
	public void checkDataAndSaveCommonForRoByLpn(final DataRow params, final DataRow snQtyRow) {

		// 检查并记录参数err_msg
		this.checkHelper.checkParams(params, "org_code", 3);
		// org_code and ro_code are always required; lpn_qty is checked at a different check level
		// than the two codes.
		this.checkHelper.checkParams(params, "ro_code", 3);
		// lpn_qty must be present here even in SN mode, although the SN save later sets its own
		// quantities per SN.
		this.checkHelper.checkParams(params, "lpn_qty", 5);

		// 是否是扫料外箱码
		boolean isParamsOk = false;
		// Material-plus-box mode needs both mtrl_code and ext_lpn, and holds only while neither
		// lpn nor sn is supplied; otherwise one of the other modes has to match.
		if (params.existsAndNotEmpty("mtrl_code") && params.existsAndNotEmpty("ext_lpn") && params.notExistsOrIsEmpty("lpn")
				&& params.notExistsOrIsEmpty("sn")) {
			isParamsOk = true;
		}
		// 是否是扫LPN
		if (params.existsAndNotEmpty("lpn") && params.existsAndNotEmpty("lpn_qrcode")) {
			isParamsOk = true;
		}
		// 是否是收集SN
		if (params.existsAndNotNull("sn_list") && params.existsAndNotEmpty("sn") && params.existsAndNotEmpty("sn_qrcode")) {
			isParamsOk = true;
		}
		// 不校验LPN二维码时以LPN作为二维码
		if ("n".equals(getStringOrDefaultBlank(params, "is_check_lpn_qrcode")) && params.existsAndNotEmpty("lpn")
				&& params.notExistsOrIsEmpty("lpn_qrcode")) {
			params.setString("lpn_qrcode", params.getString("lpn"));
		}

		// No recognised mode: lpn and lpn_qrcode are checked as required so the error names the
		// LPN fields the caller should have sent.
		if (!isParamsOk) {
			this.checkHelper.checkParams(params, "lpn", 3);
			this.checkHelper.checkParams(params, "lpn_qrcode", 3);
		}

		// 选择RO单号
		this.checkStepSelectRoCode(params);

		// 外箱码
		if (params.existsAndNotEmpty("ext_lpn")) {
			// The outer box is checked before material checks, so an invalid or occupied box fails
			// before any per-material lookup runs.
			this.checkStepScanExtLpn(params);
		}

		// 若是扫描的lpn, 无需物料相关处理
		if (params.notExistsOrIsEmpty("lpn") && params.notExistsOrIsNull("sn_list")) {
			// 物料相关
			this.checkStepScanMtrlCode(params);
			// Only in material mode do the user-typed attributes (supplier, customer and
			// manufacturer part numbers, SKU, dates) need checking; in LPN and SN modes these
			// values come from stored LPN data or QR analysis.
			this.checkStepScanMtrlAttr(params);
		}

		// Stored in params so saveByScanSn, which only receives params, can read the per-SN
		// quantities.
		params.setObject("sn_qty_row", snQtyRow);
		// An LPN scan takes its quantity from LPN data and runs the LPN checks; every other scan
		// is checked only against the remaining quantity on the RO lines.
		if (params.existsAndNotEmpty("lpn")) {
			this.checkStepScanLpn(params);
		} else {
			this.checkStepScanMtrlQty(params);
		}

		// ro_menu_src defaults to 1 only when the caller did not send it, so an explicit value
		// from another menu survives into the hook.
		this.checkHelper.checkCustomInterfaceCall(() -> {
			if (params.notExists("ro_menu_src")) {
				params.setInt("ro_menu_src", 1);
			}
			this.wmsServiceIntercept.wmsCheckLpnForRoApi(params);
		});

		// Saving happens only after every check above has passed, because any check failure is
		// thrown as an exception before this point.
		this.saveByLpn(params);
	}

	/**
	 * 选择物料明细页
	 * @param params
	 */
	public void checkStepSelectMtrlTable(final DataRow params) {

		// 当前组织
		String orgCode = this.checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
		// 退货单号
		String roCode = this.checkHelper.checkParamsAndGetValue(params, "ro_code", 3, String.class);

		// Expects checkStepSelectRoCode to have stored wms_ro_hd already; without it, reading
		// ro_type_code below fails.
		DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);

		// The same message wms.msg.0135 covers three cases: no open material lines on the RO, no
		// selection sent, and an empty selection.
		DataTable mtrlDtTable = this.getWmsRoMtrlDtTable(params);
		if (mtrlDtTable.isEmpty()) {
			throw new BusinessException(this.messageHelper.get("wms.msg.0135"));
		}

		if (params.notExists("wms_ro_mtrl_dt_table")) {
			throw new BusinessException(this.messageHelper.get("wms.msg.0135"));
		}

		// 获取选中的物料
		DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
		if (selectMtrlDtTable.isEmpty()) {
			throw new BusinessException(this.messageHelper.get("wms.msg.0135"));
		}
		// Only the first selected row counts; the client is expected to send the chosen line
		// first.
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		String mtrlCode = selectMtrlDtRow.getString("mtrl_code");
		String roTypeCode = wmsRoHdDto.getString("ro_type_code");
		// ro0015为2时选中的物料明细须有制令单
		int ro0015 = this.wmsRoTypePrmService.getInt(orgCode, roTypeCode, "ro0015", true);
		if (2 == ro0015) {
			if (selectMtrlDtRow.notExistsOrIsEmpty("mo_code")) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0136", roCode, mtrlCode));
			}
		}
		// ro0003 is passed back in params for the caller; the shown code does not read it again.
		String ro0003 = this.wmsRoTypePrmService.getString(orgCode, roTypeCode, "ro0003", false);
		params.setString("ro0003", ro0003);
	}

	/**
	 * 扫LPN
	 * @param params
	 */
	public void checkStepScanLpn(final DataRow params) {
		// The QR code is mandatory here even when lpn is set, because every later lookup keys on
		// it.
		if (params.notExistsOrIsEmpty("lpn_qrcode")) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
					this.messageHelper.get("common.ui.pda.lpnqrcode")));
		}

		// 根据LPN获取来源单号 数量
		this.getRoLpnDataByAnalyLpnQrcode(params);

		// 检查是否连号
		String lpn = params.getString("lpn");
		// Runs after getRoLpnDataByAnalyLpnQrcode, because that call may replace lpn with the
		// value resolved from the QR code.
		this.bsLpnCommonService.checkSeqLpnForRo(lpn, params.getString("org_code"));

		// 检查LPN在bs_sntree是否存在 还包括数量
		this.checkLpnInBsSnTree(params, lpn);

		// Material checks run on the mtrl_code resolved from LPN data and also fill is_use_sku,
		// require_sku_code and is_show_sku_code for the SKU checks below.
		this.checkStepScanMtrlCode(params);
		// 库数和退料属性校验
		this.checkRoAndStockAttr(params);

		// 退货单供应商是否验证
		int ro0004 = this.wmsStrategyService.getRoSupCheckStrategy(params, null, null);
		// The supplier part check runs only when the RO has a supplier and the ro0004 strategy is
		// not 1. When isCheckSupMtrlCode returns true, the step returns here, so the customer,
		// manufacturer, date, stock, SKU and quantity checks below do not run for this scan.
		if (params.existsAndNotEmpty("sup_code") && 1 != ro0004) {
			if (this.isCheckSupMtrlCode(params, ro0004)) {
				return;
			}
			this.checkSupMtrlCode(params);
		}

		// 退货单客户是否验证
		int ro0005 = this.wmsStrategyService.getRoCustCheckStrategy(params, null, null);
		// Same pattern for the customer with strategy ro0005.
		if (params.existsAndNotEmpty("cust_code") && 1 != ro0005) {
			if (this.isCheckCustMtrlCode(params, ro0005)) {
				return;
			}
			this.checkCustMtrlCode(params);
		}

		// 退货单厂别是否验证
		int ro0006 = this.wmsStrategyService.getRoMfCheckStrategy(params, null, null);
		// Same pattern for the manufacturer with strategy ro0006; here mf_code comes from params,
		// not from the RO header.
		if (params.existsAndNotEmpty("mf_code") && 1 != ro0006) {
			if (this.isCheckMfMtrlCode(params, ro0006)) {
				return;
			}
			this.checkMfMtrlCode(params);
		}

		// When serial numbers are collected, the quantity comes from sn_qty. Without sn_qty the
		// step stops, and the quantity checks wait for the SN scans.
		if (this.isCollectSn(params)) {
			if (params.notExistsOrIsEmpty("sn_qty")) {
				return;
			}
			params.setNumeric("lpn_qty", params.getNumeric("sn_qty"));
		}

		// Without a quantity there is nothing to check against stock, expiry or RO remainders.
		if (params.notExists("lpn_qty")) {
			return;
		}

		// Must run before the expiry check, which puts mf_date_str, set here, into its messages.
		this.setMfdDateFormat(params);
		// 超期管理
		this.checkOverExpirateDateManage(params);
		// 超收管理
		this.checkOverMaxStockManage(params);
		// 是否限量领用
		this.checkRcMtrl(params);

		// 检验sku
		if ("y".equals(params.getString("is_show_sku_code"))) {
			// A missing SKU is an error only for third-party sources; for other sources the step
			// ends here without the quantity check.
			if (params.notExists("sku_code")) {
				if (this.isSrcThird(params)) {
					throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0446", params.getString("ro_code"),
							params.getString("mtrl_code")));
				} else {
					return;
				}
			}
			this.checkMtrlSkuCode(params);
		}

		// 校验数量
		this.checkStepScanMtrlQty(params);

		// Runs last so the bound-MO check sees the final mtrl_code and sku_code.
		this.checkProdRoMtrlPointToMo(params);
	}

	/**
	 * 是否验证厂别物料
	 * @param params
	 * @param ro0006 退货单验证厂别策略
	 * @return
	 */
	public boolean isCheckMfMtrlCode(final DataRow params, final int ro0006) {
		// is_check_mf_mtrl为N, 则不验证
		if (params.existsAndNotEmpty("is_check_mf_mtrl") && "n".equals(params.getString("is_check_mf_mtrl"))) {
			// An explicit is_check_mf_mtrl of n always wins and reports that no check is pending.
			return false;
		}

		// 已有MF_MTRL_CODE
		if (params.existsAndNotEmpty("mf_mtrl_code")) {
			// Already having a manufacturer part number also reports false, which lets
			// checkStepScanLpn go on to checkMfMtrlCode.
			return false;
		}

		// Strategy 2 reports true only when the material has any manufacturer mapping row.
		// Example: ro0006=2 and one bs_mf_mtrltf row for (mf_code, org_code, mtrl_code) gives
		// true; with no row, the method falls through and returns false.
		if (2 == ro0006) {
			String sql = "select 1 from bs_mf_mtrltf where mf_code=:mf_code and org_code =:org_code and mtrl_code =:mtrl_code ";
			if (this.masterDaoHelper.hasData(sql, params)) {
				return true;
			}
		}

		// Strategy 3 reports true whenever no manufacturer part number was supplied.
		if (3 == ro0006) {
			return true;
		}

		return false;
	}

	/**
	 * 是否验证客户物料
	 * @param params
	 * @param ro0005 退货单验证客户策略
	 * @return
	 */
	public boolean isCheckCustMtrlCode(final DataRow params, final int ro0005) {
		// is_check_cust_mtrl为N, 则不验证
		if (params.existsAndNotEmpty("is_check_cust_mtrl") && "n".equals(params.getString("is_check_cust_mtrl"))) {
			// Mirrors isCheckMfMtrlCode for customers: is_check_cust_mtrl=n or an existing
			// cust_mtrl_code gives false.
			return false;
		}

		// 已有CUST_MTRL_CODE
		if (params.existsAndNotEmpty("cust_mtrl_code")) {
			return false;
		}

		// Strategy 2 needs a bs_cust_mtrltf mapping for (cust_code, org_code, mtrl_code); strategy
		// 3 returns true unconditionally; any other value returns false.
		if (2 == ro0005) {
			String sql = "select 1 from bs_cust_mtrltf where cust_code=:cust_code and org_code =:org_code and mtrl_code =:mtrl_code ";
			if (this.masterDaoHelper.hasData(sql, params)) {
				return true;
			}
		}

		if (3 == ro0005) {
			return true;
		}

		return false;
	}

	/**
	 * 是否验证供应商物料
	 * @param params
	 * @param ro0004 退货单验证供应商策略
	 * @return
	 */
	public boolean isCheckSupMtrlCode(final DataRow params, final int ro0004) {
		// is_check_sup_mtrl为N, 则不验证
		if (params.existsAndNotEmpty("is_check_sup_mtrl") && "n".equals(params.getString("is_check_sup_mtrl"))) {
			// Mirrors the customer version for suppliers, using is_check_sup_mtrl, sup_mtrl_code
			// and the bs_sup_mtrltf mapping.
			return false;
		}

		// 已有SUP_MTRL_CODE
		if (params.existsAndNotEmpty("sup_mtrl_code")) {
			return false;
		}

		// Example: ro0004=2 with a mapping row gives true; ro0004=2 without one, or ro0004=1,
		// gives false; ro0004=3 gives true.
		if (2 == ro0004) {
			String sql = "select 1 from bs_sup_mtrltf where sup_code=:sup_code and org_code =:org_code and mtrl_code =:mtrl_code ";
			if (this.masterDaoHelper.hasData(sql, params)) {
				return true;
			}
		}

		if (3 == ro0004) {
			return true;
		}

		return false;
	}

	/**
	 * 生产退料物料是否绑定了制令单物料
	 * @param params
	 */
	public void checkProdRoMtrlPointToMo(final DataRow params) {
		// Strategy 1 turns the check off entirely.
		int ro0015 = this.wmsStrategyService.getRoMtrlPointStrategy(params, null, null);
		if (1 == ro0015) {
			return;
		}

		// Needs the selected-line table in params; only its first row is checked, and a row
		// without mo_code has no order to check against.
		DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		if (selectMtrlDtRow.notExistsOrIsEmpty("mo_code")) {
			return;
		}

		// A separate selParams holds the MO and material from the selected line, the organisation
		// from params, and the scanned sku_code only when it is not blank.
		DataRow selParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(selectMtrlDtRow, selParams, "mo_code", "mtrl_code");
		selParams.setString("org_code", params.getString("org_code"));
		BsUtils.copyNotBlankValue(params, selParams, "sku_code");

		{
			// The material must be listed on the bom table bs_mn_mtrl for the MO (mn_code =
			// mo_code), otherwise wms.msg.0194 is raised.
			String sql = "select 1 from bs_mn_mtrl where mn_code=:mo_code and org_code=:org_code and mtrl_code=:mtrl_code";
			if (!this.masterDaoHelper.hasData(sql, selParams)) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0194", //
						selParams.getString("mtrl_code"), selParams.getString("mo_code")));
			}
		}

		// Materials that do not use SKUs need no SKU match against the MO.
		if (!this.isMtrlUseSku(params)) {
			return;
		}

		{
			// Collects the non-null SKU codes the MO defines for this material.
			String sql = "select sku_code from bs_mn_opts where mn_code=:mo_code and org_code=:org_code and mtrl_code=:mtrl_code and sku_code is not null";
			DataTable dataTable = this.masterDaoHelper.select(sql, selParams);

			// The MO defines no SKU: a scanned SKU is then rejected (wms.msg.1362), while no SKU
			// is accepted.
			if (dataTable.isEmpty()) {
				// 该物料下没有定义sku
				if (selParams.existsAndNotEmpty("sku_code")) {
					throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1362", //
							selParams.getString("mtrl_code"), selParams.getString("sku_code"), selParams.getString("mo_code")));
				}
				return;
			}

			// The MO defines SKUs, so a scanned SKU is required (wms.msg.1363).
			if (selParams.notExistsOrIsEmpty("sku_code")) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1363", //
						selParams.getString("mtrl_code"), selParams.getString("mo_code")));
			}

			// The scanned SKU must equal one of the MO's SKUs. Example: MO SKUs {A, B} with scan B
			// passes; with scan C it fails with wms.msg.1362.
			DataRow skuRow = dataTable.stream() //
					.filter(row -> row.getString("sku_code").equals(selParams.getString("sku_code"))) //
					.findAny().orElse(null);
			if (skuRow == null) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1362", //
						selParams.getString("mtrl_code"), selParams.getString("sku_code"), selParams.getString("mo_code")));
			}
		}
	}

	/**
	 * 退货单的校验
	 * @param params
	 */
	public void checkStepSelectRoCode(final DataRow params) {
		// 检查并记录参数
		this.checkHelper.checkParams(params, new String[] { "org_code", "ro_code" }, 3);
		// Both the organisation and the RO header must exist; the header check is done with extra
		// flags next.
		this.checkHelper.checkData("ims_org", params, 1);

		{
			// 退货单相关的业务校验
			DataRow roHdDto = this.checkHelper.checkData("wms_ro_hd", params, 1 | 1024 | 16384);
			// Only non-blank customer and supplier codes are copied, so blank header values never
			// overwrite values already in params.
			BsUtils.copyNotBlankValue(roHdDto, params, "cust_code", "sup_code");
			// rosrc_type must be in params before checkConfirmRoSup and isSrcSup, which both read
			// it.
			params.setInt("rosrc_type", roHdDto.getInt("rosrc_type"));
			this.checkConfirmRoSup(params);
			// ro0002 is read per RO type and cached in params, together with ro_type_code, for
			// later strategy lookups.
			int ro0002 = this.wmsRoTypePrmService.getInt(params.getString("org_code"), roHdDto.getString("ro_type_code"), "ro0002", true);
			params.setInt("ro0002", ro0002);
			params.setString("ro_type_code", roHdDto.getString("ro_type_code"));

			// The header row is wrapped in a Params object and stored as wms_ro_hd. Later checks
			// read customer, supplier, org_code, asn and rosrc_type from this copy rather than
			// querying the header again.
			Params wmsRoHdDto = new Params(roHdDto);
			params.setObject("wms_ro_hd", wmsRoHdDto);
		}
	}

	/**
	 * Only RO source type 2 needs the supplier-source confirmation.
	 */
	private void checkConfirmRoSup(final DataRow params) {
		if (2 == params.getInt("rosrc_type")) {
			// A confirmed resubmission puts 1 into ro0004, ro0005 and ro0006 in params before the
			// part-number checks read their strategies.
			if (params.existsAndNotEmpty("confirm_ro_sup") && "y".equals(params.getString("confirm_ro_sup"))) {
				params.setInt("ro0004", 1);
				params.setInt("ro0005", 1);
				params.setInt("ro0006", 1);
			} else {
				// Without confirmation, a supplier-sourced RO raises a ClientConfirmException
				// keyed confirm_ro_sup. A resubmission with confirm_ro_sup=y then takes the branch
				// above.
				if (this.isSrcSup(params)) {
					String confirmMsg = this.messageHelper.get("wms.msg.0438");
					throw new ClientConfirmException("confirm_ro_sup", confirmMsg);
				}
			}
		}
	}

	/**
	 * Only the exact value y counts; a missing or empty is_src_third, or any other value, means
	 * false.
	 */
	private boolean isSrcThird(final DataRow params) {
		if (params.existsAndNotEmpty("is_src_third")) {
			if ("y".equals(params.getString("is_src_third"))) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * menu_scan_model 3 marks a scan started from a box menu; those scans use box-specific
	 * messages that name box_lpn.
	 */
	private boolean isSrcBox(final DataRow params) {
		if (params.existsAndNotNull("menu_scan_model") && 3 == params.getInt("menu_scan_model")) {
			return true;
		}
		return false;
	}

	/**
	 * menu_scan_model 5 gives true; the same existence check as isSrcBox applies.
	 */
	private boolean isSrcAsn(final DataRow params) {
		if (params.existsAndNotNull("menu_scan_model") && 5 == params.getInt("menu_scan_model")) {
			return true;
		}
		return false;
	}

	/**
	 * A third-party source always wins over the supplier-source test.
	 */
	private boolean isSrcSup(final DataRow params) {
		// 第三方来源不视为供应商来源
		if (this.isSrcThird(params)) {
			return false;
		}

		// A cached is_src_sup value is reused, so the database test below runs at most once per
		// params.
		if (params.existsAndNotEmpty("is_src_sup")) {
			if ("y".equals(params.getString("is_src_sup"))) {
				return true;
			} else {
				return false;
			}
		} else {
			// The cache is set to n before the tests below, so every early return also leaves a
			// cached n. Example: with no rosrc_type, the first call stores n and returns false,
			// and a second call reads n without querying.
			params.setString("is_src_sup", "n");
			if (params.notExistsOrIsNull("rosrc_type")) {
				return false;
			}
			// Supplier source means RO type 2 with a supplier and at least one pre-registered LPN
			// row with scan_mode 1 on this RO; only then is the cache changed to y.
			if (2 == params.getInt("rosrc_type") && params.existsAndNotEmpty("sup_code")) {
				String sql = "select 1 from wms_ro_lpn_dt where org_code=:org_code and ro_code=:ro_code and scan_mode=1";
				if (this.masterDaoHelper.hasData(sql, params)) {
					params.setString("is_src_sup", "y");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param params
	 * org_code
	 * lpn_qrcode
	 * @return DataRow ro_code
	 */
	public DataRow scanLpnFindRo(DataRow params) {
		// Finds the RO to scan into from an LPN QR code alone; org_code and lpn_qrcode are
		// required.
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code",
				3L, String.class);
		String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "lpn_qrcode",
				3L, String.class);
		// Collects the candidate material codes decoded from the code; when it is non-empty, the
		// RO search is limited to those materials.
		List<Object> decodeMtrlCodes = new ArrayList<>();
		// A bs_code_map hit sets params.lpn and adds exactly one material; no hit leaves the list
		// empty, and the next branch then tries other sources.
		findMtrlByBsCodeMap(params, decodeMtrlCodes);  //先从物料条码找到所有可能的物料，如果存在则后面要加上物料条件 mtrl_code
		String roCode = "";
		String lpn = "";
		// Box mode resolves the LPN through the ID/QR service and takes the newest RO that
		// mentions either the LPN or the raw code.
		if(params.existsAndNotEmpty("src_by_box") && "y".equals(params.getString("src_by_box"))){
			//根据箱码找到收货单号
			lpn = bsIdQrcodeService.getLpn(lpnQrcode, orgCode);
			DataRow selParams = DataRowImpl.create();
			selParams.setString("org_code", orgCode);
			selParams.setString("du_code", lpnQrcode);
			selParams.setString("lpn", lpn);
			roCode = getRoCodeByBoxLpn(selParams);
		}else{
			//根据LPN条码找到收货单号,如果不存在，从lpn中找到收货单号
			roCode = getRoAndMtrlByAnalyLpnQrcode(params, decodeMtrlCodes);  //分析lpn码，拿到物料
			if(params.existsAndNotEmpty("lpn")) {
				lpn = params.getString("lpn");
			}
		}
		// The main query accepts only open headers (ro_stat 1), with an audit state other than 3,
		// that hold at least one managed material line (mg_type 1).
		StringBuilder query = new StringBuilder();
		//查找状态有效、未作废且审核通过、含管控物料的收货单
		query.append("select wms_ro_hd.ro_code,wms_ro_hd.org_code \n");
		query.append("from wms_ro_hd\n");
		query.append("left join wms_ro_type_prm on wms_ro_hd.ro_type_code =wms_ro_type_prm.ro_type_code\n");
		query.append("and wms_ro_hd.org_code =wms_ro_type_prm.org_code and wms_ro_type_prm.ro_prm_code ='ro0002'\n");
		query.append("left join wms_ro_type_prm prm0017 on wms_ro_hd.ro_type_code =prm0017.ro_type_code \n");
		query.append("  and wms_ro_hd.org_code =prm0017.org_code and prm0017.ro_prm_code ='ro0017'\n");
		query.append("where wms_ro_hd.ro_stat =1 \n");
		query.append("and case when ro_audit_stat is null then 0 else ro_audit_stat end  <> 3 \n");

		// When the RO type has ro0017 = '2', the audit state (null read as 0) must equal 2; for
		// any other ro0017 the expression yields 2, so the filter passes. Example: ro0017 '2' with
		// audit 1 is excluded; ro0017 '1' with audit 1 is kept.
		query.append("and(case when prm0017.ro_prm_value='2' then case when ro_audit_stat is null then 0 else ro_audit_stat end  else 2 end ) =2 \n");
		query.append("and exists (\n");
		query.append("select 1 from wms_ro_mtrl_dt\n");
		query.append("inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code\n");
		query.append("where bs_mtrl.mg_type =1\n");
		// In the same way, when ro0002 = '2' the line's smqc_stat must be 2; otherwise the
		// condition always holds.
		query.append("and case when wms_ro_type_prm.ro_prm_value='2' then smqc_stat else 2 end =2\n");
		query.append("and wms_ro_hd.ro_code =wms_ro_mtrl_dt.ro_code and wms_ro_mtrl_dt.org_code =wms_ro_hd.org_code\n");
		// The material filter is added only when material codes were decoded; otherwise
		// mtrl_code_list stays unused in this query.
		if(decodeMtrlCodes.size() > 0) {
			query.append("and wms_ro_mtrl_dt.mtrl_code in (:mtrl_code_list) \n");   //所有包含的物料
		}
		query.append(")\n");
		query.append("and wms_ro_hd.org_code =:org_code\n");
		// Without a known RO code the search spans every matching RO in the organisation.
		if(StringUtils.isNotBlank(roCode)) {
			query.append("and wms_ro_hd.ro_code=:ro_code");
		}
		DataRow selParams = DataRowImpl.create();
		selParams.setString("org_code", orgCode);
		selParams.setString("ro_code", roCode);
		selParams.setObject("mtrl_code_list", decodeMtrlCodes);
		DataTable dataTable = masterDaoHelper.select(query.toString(), selParams);
		// The first matching row is the answer; when rows match, no diagnosis runs.
		if (dataTable.isNotEmpty()) {
			return dataTable.get(0);
		}
		//如果进入这一步，说明没找到收货单
		List<DataRowImpl> roHdDtos = null;
		// Nothing qualified, so the code below only works out which error to raise, based on known
		// RO codes or on RO lines holding the decoded materials.
		if(StringUtils.isNotBlank(roCode)) {  //已知收货单号
			roHdDtos = getUnSuccessWmsRoHdDto(Arrays.asList(new String[]{roCode}), selParams);
		}else {  //没有收货单号，按物料查找
			// Lists RO codes of any line that has one of the decoded materials, with no state
			// filter, so that the causes can be told apart.
			String sql ="select ro_code from wms_ro_mtrl_dt where org_code=:org_code and mtrl_code in (:mtrl_code_list)";
			DataTable mtrlDtTable = masterDaoHelper.select(sql, selParams);
			if(mtrlDtTable.isEmpty()) {  //在组织下找不到含该物料的收货明细
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0127", lpn, lpnQrcode));
			}
			// Duplicate RO codes are possible here when one RO has several matching lines.
			List<String> roHdCodes = mtrlDtTable.stream().map(row->row.getString("ro_code")).collect(Collectors.toList());
			// When none of the decoded materials is managed by LPN (mg_type 1), the error names
			// the first decoded material and its actual management type.
			sql ="select 1 from bs_mtrl where org_code=:org_code and mtrl_code in (:mtrl_code_list) and mg_type=1";
			if(!masterDaoHelper.hasData(sql, selParams)) {
				selParams.setObject("mtrl_code", decodeMtrlCodes.get(0));
				DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", selParams, 1L);
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0128" , lpn, decodeMtrlCodes.get(0), columnMapHelper.getColumnValueName("mg_type", mtrlDataRow.getInt("mg_type")), lpnQrcode));
			}
			roHdDtos = getUnSuccessWmsRoHdDto(roHdCodes, selParams);
		}
		// getUnSuccessWmsRoHdDto returns null when none of the codes is an open header; the method
		// then ends with wms.msg.0129.
		if(roHdDtos != null && roHdDtos.size()!=0) {
			// ro_audit_stat was normalised in SQL to 2 when auditing is not required, so the
			// filter keeps headers that are approved or need no approval.
			List<DataRowImpl> roAuditStatCheckedList = roHdDtos.stream().filter(row->row.getInt("ro_audit_stat") == 2).collect(Collectors.toList());
			if(roAuditStatCheckedList.isEmpty()) {
				// Only the first header decides between the cancelled message (audit 3) and the
				// not-approved message.
				if(roHdDtos.get(0).getInt("ro_audit_stat")==3) { //校验作废
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1530", lpn));
				}else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1531", lpn));
				}
			}
			//查看物料状态是否全部为完成
			String sql ="select distinct org_code,ro_code from wms_ro_mtrl_dt where ro_code in (:ro_code_list) and org_code=:org_code and mtrl_ro_stat=1";
			// The remaining approved headers must still have an open material line (mtrl_ro_stat
			// 1); none gives wms.msg.0129.
			List<String> newRoHdCodes = roAuditStatCheckedList.stream().map(row->row.getString("ro_code")).collect(Collectors.toList());
			selParams.setObject("ro_code_list", newRoHdCodes);
			DataTable okMtrlRoDataTable = masterDaoHelper.select(sql,selParams);
			if(okMtrlRoDataTable.isEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0129", lpn));
			}
			// A set of RO codes with open lines, used to keep matching header rows in their
			// original order.
			Set<String> roCodeMap = okMtrlRoDataTable.stream().map(row->row.getString("ro_code")).collect(Collectors.toSet());
			List<DataRowImpl> okMtrlRoList = roHdDtos.stream().filter(row->roCodeMap.contains(row.getString("ro_code"))).collect(Collectors.toList());
			// Returns the first kept header whose ro0002 is unset or passes BsUtils.includeElement
			// with 1; if none does, wms.msg.0130 is raised.
			DataRowImpl ro0002 = okMtrlRoList.stream().filter(row->row.isNull("ro0002") ||  BsUtils.includeElement(row.getString("ro0002"),1)).findAny().orElse(null);
			if(ro0002 != null){
				return ro0002;
			}
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0130", lpn, lpnQrcode));
		}
		throw new BusinessException(messageHelper.getAsFormat("wms.msg.0129", lpn));
	}

	/**
	 * Takes the newest RO that links the code either as lpn or as du_code, in either the LPN table
	 * or the box table.
	 */
	private String getRoCodeByBoxLpn(DataRow selParams) {
		String lpnQrcode = selParams.getString("du_code");
		//拼成一个union 哪个日期最新就取哪个
		String sql = "select org_code ,ro_code from (\n"
				+ "  select org_code,ro_code,created_date from wms_ro_lpn_dt where org_code =:org_code and lpn in (:lpn, :du_code)\n"
				+ "  union all \n"
				+ "  select org_code,ro_code,created_date from wms_ro_lpn_dt where org_code =:org_code and du_code in(:lpn, :du_code)\n"
				+ "  union all \n"
				+ "  select org_code,ro_code,created_date from wms_ro_box_dt where org_code =:org_code and lpn in (:lpn, :du_code)\n"
				+ "  union all \n"
				+ "  select org_code,ro_code,created_date from wms_ro_box_dt where org_code =:org_code and du_code in(:lpn, :du_code)\n"
				+ ") a\n"
				+ "order by created_date desc";
		
		// Rows are ordered newest first by created_date, and the ro_code of the row returned by
		// selectOne is used; with no row at all the code is unknown (wms.msg.0037).
		DataRow topRow = masterDaoHelper.selectOne(sql, selParams);
		if(topRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0037", lpnQrcode));
		}
		return topRow.getString("ro_code");
	}

	//获取收货单及其审核状态、ro0002参数，找不到时返回null
	private List<DataRowImpl> getUnSuccessWmsRoHdDto(List<String> roCodes, DataRow params){
		params.setObject("ro_code_list", roCodes);
		// ro_audit_stat is normalised: 3 stays 3; with ro0017 '2' the real value is used, null
		// read as 0; otherwise 2. Example: audit 1 with ro0017 '1' gives 2; audit null with ro0017
		// '2' gives 0.
		String sql ="select wms_ro_hd.ro_code,wms_ro_hd.org_code,\n"
				+ "prm0002.ro_prm_value ro0002,\n"
				+ "case when ro_audit_stat=3 then 3 when prm0017.ro_prm_value='2' then case when ro_audit_stat is null then 0 else ro_audit_stat end else 2 end ro_audit_stat \n"
				+ "from wms_ro_hd \n"
				+ "left join wms_ro_type_prm prm0017 on wms_ro_hd.ro_type_code =prm0017.ro_type_code \n"
				+ "  and wms_ro_hd.org_code =prm0017.org_code and prm0017.ro_prm_code ='ro0017'\n"
				+ "left join wms_ro_type_prm prm0002 on wms_ro_hd.ro_type_code =prm0002.ro_type_code \n"
				+ "  and wms_ro_hd.org_code =prm0002.org_code and prm0002.ro_prm_code ='ro0002'\n"
				+ "where wms_ro_hd.ro_code in (:ro_code_list) \n"
				+ "and wms_ro_hd.org_code=:org_code \n"
				+ "and wms_ro_hd.ro_stat=1";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		// Returns null rather than an empty list; callers test for null before using the list.
		if(dataTable.isEmpty()) {
			return null;
		}
		return dataTable.getRows();
	}

	/**
	 * Resolves an RO code, and possibly the LPN and materials, from the QR code when the code-map
	 * lookup found nothing.
	 */
	private String getRoAndMtrlByAnalyLpnQrcode(DataRow params, List<Object> decodeMtrlCodes) {
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code",
				3L, String.class);
		String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "lpn_qrcode",
				3L, String.class);
		String roCode ="";
		// A code-map hit already gave materials, so none of the lookups below run and the method
		// returns an empty RO code.
		if(decodeMtrlCodes.size() == 0) {
			//用lpn码找到lpn参数，与收货关联
			String sql = "select ro_code,lpn from wms_ro_lpn_dt where org_code=:org_code and du_code=:lpn_qrcode order by created_date desc";
			DataRow wmsRoLpnDtRow = masterDaoHelper.selectOne(sql,params);
			if(wmsRoLpnDtRow == null) {
				// Second source: the newest box row with the same du_code.
				sql = "select ro_code,lpn from wms_ro_box_dt where org_code=:org_code and du_code=:lpn_qrcode order by created_date desc";
				DataRow wmsRoBoxDtRow = masterDaoHelper.selectOne(sql,params);
				if(wmsRoBoxDtRow == null) {
					DataRow anaOrgParams = DataRowImpl.create();
					anaOrgParams.setString("lpn_qrcode", lpnQrcode);
					anaOrgParams.setString("org_code", orgCode);
					DataRow anaOrgDataRow = DataRowImpl.create();
					//先取条码对应的LPN，到LPN登记表中找收货单
					String lpn = bsIdQrcodeService.getLpn(anaOrgParams);
					anaOrgDataRow.setString("lpn", lpn);
					String lpnSql = "select ro_code from bs_lpn_reg where lpn=:lpn and lpn_type=1";
					DataRow oneLpnRegRow =masterDaoHelper.selectOne(lpnSql, anaOrgDataRow);
					if(oneLpnRegRow != null && oneLpnRegRow.existsAndNotEmpty("ro_code")) {
						roCode = oneLpnRegRow.getString("ro_code");
						params.setString("lpn", anaOrgDataRow.getString("lpn"));
						return roCode;
					}
					// Fourth source: analysis rules taken from suppliers and customers on open ROs
					// in the organisation.
					List<String> lpnBarcodeAnaIds = getLpnBarcodeAnaIdsByRoHdCustIdAndSupId(params);
					if(lpnBarcodeAnaIds.size()>0) {
						for (String qrcodeCode : lpnBarcodeAnaIds) {
							// Each rule is tried on its own and failures are ignored. Every
							// success adds a material and overwrites params.lpn, so the last
							// successful rule's LPN is the one kept.
							try {
								DataRow anaParams =DataRowImpl.create();
								anaParams.setString("lpn_qrcode", lpnQrcode);
								anaParams.setString("qrcode_code", qrcodeCode);
								DataRow anaDataRow = bsIdQrcodeService.analysisLpnQrcodeData(anaParams);//分析lpn二维码
								decodeMtrlCodes.add(anaDataRow.getString("mtrl_code"));
								params.setString("lpn", anaDataRow.getString("lpn"));
							}catch (Exception e) {
								//解析失败则忽略，继续下一个解析规则
							}
						}
					}
					// Only when no rule produced a material does the default analysis run; its
					// exceptions are not caught, so an unreadable code fails here.
					if(decodeMtrlCodes.size()==0) {
						anaOrgDataRow = bsIdQrcodeService.analysisLpnQrcodeData(anaOrgParams);//按原先的分析方式分析
						decodeMtrlCodes.add(anaOrgDataRow.getString("mtrl_code"));
						params.setString("lpn", anaOrgDataRow.getString("lpn"));
					}
				}else {
					roCode = wmsRoBoxDtRow.getString("ro_code");
					params.setString("lpn", wmsRoBoxDtRow.getString("lpn"));
				}
			}else {
				roCode = wmsRoLpnDtRow.getString("ro_code");
				params.setString("lpn", wmsRoLpnDtRow.getString("lpn"));
			}
		}
		// The result is empty whenever only materials were found; the caller then searches by
		// material.
		return roCode;
	}

    /**
     * 根据lpn_qrcode,获取RO的LPN单据明细
     * @param params 字段:org_code,lpn_qrcode，ro_code，sup_code，cust_code
     */
    private void getRoLpnDataByAnalyLpnQrcode(DataRow params){
        // With QR checking off there is nothing to resolve, and the LPN data stays as the caller
        // sent it.
        if ("n".equals(getStringOrDefaultBlank(params, "is_check_lpn_qrcode"))) {
            return;
        }
        //如果不是供应商来源或者三方库存来源单据，则需要根据分析类型对lpn单据是否存在校验
        if (!isSrcSup(params) && !isSrcThird(params)) {
            String lpnQrcode=params.getString("lpn_qrcode");
            DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);
            //先按du_code查找已有的lpn单据明细，找不到则对lpn二维码进行解析，解析失败则提示异常。
            String sql = "select scan_mode,lpn, mtrl_code, lpn_qty, cust_code, mf_code, sup_code\n" +
                    ", lotno, erp_lotno, dc, mf_mtrl_code, mf_date, cust_mtrl_code, sup_mtrl_code, sku_code\n" +
                    ", heat_code, heat_lotno, cast_no, frgd_lotno \n" +
                    "from wms_ro_lpn_dt \n" +
                    "left join wms_ro_lpn_dt_mas on wms_ro_lpn_dt.org_code =wms_ro_lpn_dt_mas.org_code \n" +
                    "  and wms_ro_lpn_dt.ro_code =wms_ro_lpn_dt_mas.ro_code \n" +
                    "  and wms_ro_lpn_dt.seq =wms_ro_lpn_dt_mas.seq \n" +
                    "  and wms_ro_lpn_dt.sub_seq =wms_ro_lpn_dt_mas.sub_seq \n" +
                    "where du_code=:lpn_qrcode \n" +
                    "order by wms_ro_lpn_dt.created_date desc";
            // Looks for an existing LPN row by QR code, joined with its extra batch attributes in
            // wms_ro_lpn_dt_mas, newest first.
            DataRow wmsRoLpnDtRow = masterDaoHelper.selectOne(sql, params);
            // No stored row means the QR code has to be analysed. The rule is chosen from the
            // customer, then the supplier, then the system default, so at most one rule is tried.
            if(wmsRoLpnDtRow == null) {
                //查找客户或者供应商对应的lpn解析类型,解析类型如果有优先用这个解析lpn。没有就找系统默认的。
                List<String> qrcodeCodes = new ArrayList<>();
                DataRow selParams = DataRowImpl.create();
                BsUtils.copyNotBlankValue(wmsRoHdDto, selParams, new String[]{"org_code", "sup_code", "cust_code"});
                if (wmsRoHdDto.existsAndNotEmpty("cust_code")) {
                    DataRow custRow = checkHelper.checkData("bs_cust", selParams, 1L);
                    if (custRow.existsAndNotEmpty("lpn_barcode_ana_code")) {
                        qrcodeCodes.add(custRow.getString("lpn_barcode_ana_code"));
                    }
                }
                if (qrcodeCodes.isEmpty() && wmsRoHdDto.existsAndNotEmpty("sup_code")) {
                    DataRow supRow = checkHelper.checkData("bs_sup", selParams, 1L);
                    if (supRow.existsAndNotEmpty("lpn_barcode_ana_code")) {
                        qrcodeCodes.add(supRow.getString("lpn_barcode_ana_code"));
                    }
                }
                if (qrcodeCodes.isEmpty()) {
                    qrcodeCodes.add(wmsStrategyService.getBsPrmLpnQrcodeAnalysisRuleStrategy(params, null));
                }

                String lpn = "";
                String businessExceptionMsg = "";
                // The try encloses the whole loop, so the first exception ends the loop and only
                // its message is kept.
                try {
                    for (String qrcodeCode : qrcodeCodes) {
                        DataRow anaParams = DataRowImpl.create();
                        anaParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
                        anaParams.setString("qrcode_code", qrcodeCode);
                        DataRow anaDataRow = bsIdQrcodeService.analysisLpnQrcodeData(anaParams);
                        //如果存在sup_code要和单据的供应商相同
                        if (wmsRoHdDto.existsAndNotEmpty("sup_code") && anaDataRow.existsAndNotEmpty("sup_code")
                                && !wmsRoHdDto.getString("sup_code").equals(anaDataRow.getString("sup_code"))) {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0176",
                                    anaDataRow.getString("lpn"), anaDataRow.getString("sup_code"), wmsRoHdDto.getString("sup_code")));
                        }
                        if (anaDataRow.notExistsOrIsEmpty("sup_code") && wmsRoHdDto.existsAndNotEmpty("sup_code")) {
                            anaDataRow.setString("sup_code", wmsRoHdDto.getString("sup_code"));
                        }
                        //如果存在cust_code，则和单据客户相同
                        if (wmsRoHdDto.existsAndNotEmpty("cust_code") && anaDataRow.existsAndNotEmpty("cust_code")
                                && !wmsRoHdDto.getString("cust_code").equals(anaDataRow.getString("cust_code"))) {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0177",
                                    anaDataRow.getString("lpn"), anaDataRow.getString("cust_code"), wmsRoHdDto.getString("cust_code")));
                        }
                        if (anaDataRow.notExistsOrIsEmpty("cust_code") && wmsRoHdDto.existsAndNotEmpty("cust_code")) {
                            anaDataRow.setString("cust_code", wmsRoHdDto.getString("cust_code"));
                        }
                        // checkAnalysisLpnData validates the analysed fields and copies them,
                        // including lpn and lpn_qty, into params, which is why lpn is read back
                        // from params.
                        checkAnalysisLpnData(anaDataRow, params);
                        lpn = params.getString("lpn");
                    }
                } catch (Exception e) {
                    businessExceptionMsg = e.getMessage();
                }
                // A blank lpn means the analysis failed. Without an RMA the kept error, or
                // wms.msg.0178, is raised; with an RMA the message is kept in analysis_error_msg
                // and getRmaLpn is tried instead.
                if (StringUtils.isBlank(lpn)) {
                    if (!params.existsAndNotEmpty("rma_code")) {
                        if (StringUtils.isNotBlank(businessExceptionMsg)) {
                            throw new BusinessException(businessExceptionMsg);
                        }
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0178", lpnQrcode));
                    } else {
                        params.setString("analysis_error_msg", businessExceptionMsg);
                        //通过RMA获取
                        getRmaLpn(params);
                    }
                }
            } else {
                //取第一行的数据
                String lpn = wmsRoLpnDtRow.getString("lpn");
                // Rows not pre-registered (scan_mode other than 1) must not already be live on any
                // RO. Live means ro_lpn_stat other than 4 and a header audit state other than 3.
                // The query binds :lpn from the found row.
                if(1 != wmsRoLpnDtRow.getInt("scan_mode")){
                    //如果用户没有使用拣货打印的功能的个包码，则需要校验LPN是否在其他单据上面存在
                    sql = "select 1 from wms_ro_lpn_dt where lpn=:lpn and ro_lpn_stat <> 4\n" +
                            "and exists (\n" +
                            "  select 1 from wms_ro_hd \n" +
                            "  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n" +
                            "  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n" +
                            "  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n" +
                            ")  union all \n" +
                            "  select 1 from wms_ro_lpn_dt where ext_lpn=:lpn and ro_lpn_stat <> 4\n" +
                            "  and exists (\n" +
                            "  select 1 from wms_ro_hd \n" +
                            "  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n" +
                            "  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n" +
                            "  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n" +
                            ")";
                    if (masterDaoHelper.hasData(sql, wmsRoLpnDtRow)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175", lpn));
                    }
                }
                // Only non-blank stored values are copied, so values the user already sent are
                // kept when the stored column is empty.
                BsUtils.copyNotBlankValue(wmsRoLpnDtRow, params, new String[]{"lpn", "mtrl_code", "lpn_qty", "cust_code", "mf_code", "sup_code"
                        , "lotno", "erp_lotno", "dc", "mf_mtrl_code", "mf_date", "cust_mtrl_code", "sup_mtrl_code", "sku_code"
                        , "heat_code", "heat_lotno", "cast_no", "frgd_lotno"});
            }
            //校验下已有的lpn单据。
            String lpn = params.getString("lpn");
            // Runs again after params may have been updated above, this time also fetching ro_code
            // for the same-RO test.
            sql = "select wms_ro_lpn_dt.ro_code\n" +
                    ",scan_mode,lpn, mtrl_code, lpn_qty, cust_code, mf_code, sup_code\n" +
                    ", lotno, erp_lotno, dc, mf_mtrl_code, mf_date, cust_mtrl_code, sup_mtrl_code, sku_code\n" +
                    ", heat_code, heat_lotno, cast_no, frgd_lotno \n" +
                    "from wms_ro_lpn_dt \n" +
                    "left join wms_ro_lpn_dt_mas on wms_ro_lpn_dt.org_code =wms_ro_lpn_dt_mas.org_code \n" +
                    "  and wms_ro_lpn_dt.ro_code =wms_ro_lpn_dt_mas.ro_code \n" +
                    "  and wms_ro_lpn_dt.seq =wms_ro_lpn_dt_mas.seq \n" +
                    "  and wms_ro_lpn_dt.sub_seq =wms_ro_lpn_dt_mas.sub_seq \n" +
                    "where du_code=:lpn_qrcode \n" +
                    "order by wms_ro_lpn_dt.created_date desc";
            wmsRoLpnDtRow = masterDaoHelper.selectOne(sql, params);
            //获取第一行数据
            if (wmsRoLpnDtRow != null) {
                // Repeats the live-elsewhere test, now binding :lpn from params.
                if(1 != wmsRoLpnDtRow.getInt("scan_mode")){
                    sql = "select 1 from wms_ro_lpn_dt where lpn=:lpn and ro_lpn_stat <> 4\n" +
                            "and exists (\n" +
                            "  select 1 from wms_ro_hd \n" +
                            "  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n" +
                            "  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n" +
                            "  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n" +
                            ")  union all \n" +
                            "  select 1 from wms_ro_lpn_dt where ext_lpn=:lpn and ro_lpn_stat <> 4\n" +
                            "and exists (\n" +
                            "  select 1 from wms_ro_hd \n" +
                            "  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n" +
                            "  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n" +
                            "  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n" +
                            ")";
                    if (masterDaoHelper.hasData(sql, params)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175", lpn));
                    }
                }
                // Fetches the header to read its current ro_stat.
                DataRow wmsRoHdRow = checkHelper.checkData("wms_ro_hd", params, 1L);
                // A pre-registered LPN (scan_mode 1) on an open RO must belong to this RO.
                // Example: registered on R2 but scanned into R1 gives wms.msg.0936.
                if(1 == wmsRoLpnDtRow.getInt("scan_mode") && 1 == wmsRoHdRow.getInt("ro_stat")) {
                    //判断是否为同一RO单
                    if(!wmsRoLpnDtRow.getString("ro_code").equals(params.getString("ro_code"))){
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0936", lpn, wmsRoLpnDtRow.getString("ro_code")));
                    }
                }
                // Stored LPN data is copied only while the header is open (ro_stat 1).
                if(1 == wmsRoHdRow.getInt("ro_stat")) {
                    BsUtils.copyNotBlankValue(wmsRoLpnDtRow, params, new String[]{"lpn", "mtrl_code", "lpn_qty", "cust_code", "mf_code", "sup_code"
                            , "lotno", "erp_lotno", "dc", "mf_mtrl_code", "mf_date", "cust_mtrl_code", "sup_mtrl_code", "sku_code"
                            , "heat_code", "heat_lotno", "cast_no", "frgd_lotno"});
                }
            }
            // Once this RO has any pre-registered LPN, only pre-registered LPNs may be scanned
            // into it. Example: RO with rows L1 and L2 at scan_mode 1 accepts L2 and rejects L3
            // with wms.msg.0935.
            sql = "select 1 from wms_ro_lpn_dt where org_code=:org_code and ro_code=:ro_code and scan_mode=1";
            if (masterDaoHelper.hasData(sql, params)) {
                sql = "select 1 from wms_ro_lpn_dt where org_code=:org_code and ro_code=:ro_code and scan_mode=1 and lpn=:lpn";
                if (!masterDaoHelper.hasData(sql, params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0935", lpn, params.getString("ro_code")));
                }
            }
        } else {
            //供应商或三方来源单据
            if (isSrcThird(params) && params.existsAndNotEmpty("ro_for_asn") && grantHelper.enableSup()) {
                DataRow supCheckParams = DataRowImpl.create();
                supCheckParams.setString("aorg_code", params.getString("org_code"))
                        .setString("aasn_code", params.getString("ro_for_asn"));
                supCommonService.supGetAsnStat(supCheckParams);
            }
            getRoLpnDataBySup(params);
        }
    }

    /**
     * 根据lpn二维码，获取供应商送货单或者退货单的LPN
     * @param params
     */
    private void getRoLpnDataBySup(DataRow params){

        // Resolves LPN data only among this RO's rows, by QR code as du_code or as lpn.
        String lpnQrcode=params.getString("lpn_qrcode");
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"org_code","ro_code","lpn_qrcode"});
        selParams.setString("lpn", lpnQrcode);
        //根据分解型二维码或Lpn二维码编号进行获取锁定范围内的信息
        String sql = "select scan_mode,lpn, mtrl_code, lpn_qty, cust_code, mf_code, sup_code, lotno, erp_lotno\n" +
                "  , dc, mf_mtrl_code, mf_date, cust_mtrl_code, sup_mtrl_code, sku_code \n" +
                "  from wms_ro_lpn_dt \n" +
                "  where org_code=:org_code and ro_code=:ro_code and du_code=:lpn_qrcode\n" +
                "  union all \n" +
                "  select scan_mode,lpn, mtrl_code, lpn_qty, cust_code, mf_code, sup_code, lotno, erp_lotno\n" +
                "  , dc, mf_mtrl_code, mf_date, cust_mtrl_code, sup_mtrl_code, sku_code \n" +
                "  from wms_ro_lpn_dt \n" +
                "  where org_code=:org_code and ro_code=:ro_code and lpn=:lpn_qrcode";
        DataRow wmsRoLpnDtRow = masterDaoHelper.selectOne(sql, params);
        // A miss falls back to mapping the QR code to an LPN through the customer or supplier
        // analysis rule; if that also fails, wms.msg.1538 is raised.
        if (wmsRoLpnDtRow == null) {//找不到的话，就看是否有配置其他的二维码，然后转换进行获取
            wmsRoLpnDtRow = getWmsRoLpnDtRowByAnalyLpnForSup(params);
            if(wmsRoLpnDtRow == null){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1538", lpnQrcode,
                        columnMapHelper.getColumnValueName("rosrc_type",2), params.getString("ro_code")));
            }
        }
        //取第一行的数据
        String lpn = wmsRoLpnDtRow.getString("lpn");
        // Supplier-sourced LPNs must be pre-registered (scan_mode 1); any other row is rejected
        // with wms.msg.0175.
        if(1 != wmsRoLpnDtRow.getInt("scan_mode")){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175",lpn));
        }
        // Unlike copyNotBlankValue, empty stored values remove the key from params, so stale user
        // input cannot survive for these columns.
        copyNotBlankValueAndDeleteEmpty(wmsRoLpnDtRow,params,new String[]{"lpn","mtrl_code","lpn_qty","cust_code","mf_code","sup_code"
                ,"lotno","erp_lotno","dc","mf_mtrl_code","mf_date","cust_mtrl_code","sup_mtrl_code"});
        // sku_code is copied only when params has none, so a user-chosen SKU is kept.
        if (params.notExistsOrIsEmpty("sku_code") && wmsRoLpnDtRow.existsAndNotEmpty("sku_code")) {
            params.setString("sku_code", wmsRoLpnDtRow.getString("sku_code"));
        }

    }

    /**
     * 获取对应的LPN条码
     * @param params
     * @return
     */
    private DataRow getWmsRoLpnDtRowByAnalyLpnForSup(DataRow params){
        // Builds the lookup for the ID/QR service from the header's keys and the scanned QR code.
        DataRow wmsRoHdDto = params.getObject("wms_ro_hd",DataRow.class);
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(wmsRoHdDto, selParams, new String[]{"org_code","ro_code","cust_code","sup_code"});
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"lpn_qrcode"});
        DataRow custRow = null, supRow;
        // The customer's analysis rule is used only when the RO is not a supplier source;
        // otherwise, or when the customer has no rule, the supplier's rule is tried.
        if(!isSrcSup(params) && wmsRoHdDto.existsAndNotEmpty("cust_code")){
            custRow = checkHelper.checkData("bs_cust", selParams, 1L);
            if(custRow.existsAndNotEmpty("lpn_barcode_ana_code")){
                selParams.setString("qrcode_code", custRow.getString("lpn_barcode_ana_code"));
            }
        }
        if(selParams.notExistsOrIsEmpty("qrcode_code") && wmsRoHdDto.existsAndNotEmpty("sup_code")){
            supRow = checkHelper.checkData("bs_sup", selParams, 1L);
            if(supRow.existsAndNotEmpty("lpn_barcode_ana_code")){
                selParams.setString("qrcode_code", supRow.getString("lpn_barcode_ana_code"));
            }
        }
        // Maps the QR code to an LPN, using qrcode_code when one was found, and then searches this
        // RO's rows by that LPN.
        String lpn=bsIdQrcodeService.getLpn(selParams);
        selParams.setString("lpn",lpn);
        String sql="  select scan_mode,lpn, mtrl_code, lpn_qty, cust_code, mf_code, sup_code, lotno, erp_lotno\n" +
                "  , dc, mf_mtrl_code, mf_date, cust_mtrl_code, sup_mtrl_code, sku_code \n" +
                "  from wms_ro_lpn_dt \n" +
                "  where org_code=:org_code and ro_code=:ro_code and lpn=:lpn";
        // Returns null when the mapped LPN is not on this RO, which the caller turns into
        // wms.msg.1538.
        return masterDaoHelper.selectOne(sql,selParams);
    }

    /**
     * 如果source中存在非空值，则将值赋值到params中，否则在params中删除相应的值。
     * @param source
     * @param params
     * @param columnCodes
     */
    private void copyNotBlankValueAndDeleteEmpty(DataRow source,DataRow params,String[] columnCodes){
        // Example: source {lotno: L1, dc: ""} with columns [lotno, dc] sets lotno=L1 and removes
        // dc from params.
        for (String columnCode : columnCodes) {
            if(source.existsAndNotEmpty(columnCode)){
                params.setObject(columnCode,source.getObject(columnCode));
            }else{
                params.remove(columnCode);
            }
        }
    }

    /**
     * 如果params中存在mf_date，则将mf_date转换成日期String,并存入mf_date_str字段
     * @param params 字段包括：mf_date
     */
    private  void setMfdDateFormat(DataRow params) {
        // Only delegates; callers rely on mf_date_str being set before expiry messages are built.
        setMfdDateFormatTimeZone(params);
    }

    public void setMfdDateFormatTimeZone(DataRow params) {
        // A missing or null mf_date leaves mf_date_str unset.
        if (params.existsAndNotNull("mf_date")) {
            //用户的时间都默认以服务器的时间为准。
            Date curDate =CoreUtils.endOfDate(masterDaoHelper.getServerDateTime());
            if(params.getDate("mf_date").after(curDate)){//如果生产日期大于当前服务器日期
                throw new BusinessException(messageHelper.get("wms.msg.0483"));
            }
            // A value later than its own midnight has a time part and is shown with the time; a
            // bare date is shown as a date. Example: 08:30 gives a date-time string, 00:00 gives a
            // date string.
            if (params.getDate("mf_date").after(CoreUtils.truncateTime(params.getDate("mf_date")))){
                //如果包括时分秒，则返回日期和时间
                params.setString("mf_date_str", formatHelper.formatDateTime(params.getDate("mf_date")));
            } else {
                //只包括年月日
                params.setString("mf_date_str", formatHelper.formatDate(params.getDate("mf_date")));
            }

        }
    }

    /**
     * 获取RMA的LPN信息
     *
     * @param params 包含字段：org_code,lpn_qrcode
     */
    private void getRmaLpn(DataRow params){
        // Looks up data for an RMA return by treating the QR code itself as the LPN.
        DataRow selParams=DataRowImpl.create();
        selParams.setString("lpn",params.getString("lpn_qrcode"));
        selParams.setString("org_code",params.getString("org_code"));
        DataRow bsLpnStockDto=getValidBsLpnStockDto(selParams);
        // First source: a valid (not lock type 3) stock row for the code.
        if(bsLpnStockDto!=null){
            BsUtils.copyNotBlankValue(bsLpnStockDto,params,new String[]{"lpn","mtrl_code","cust_code","mf_code","sup_code","lotno","erp_lotno"
                    ,"dc","mf_code","mf_mtrl_code","mf_date","po_code","cust_mtrl_code","sup_mtrl_code","sku_code"});
        }else{
            // Second source: a serial-tree entry whose mn_inc points to a stock row.
            String sql="select mn_inc from bs_mn_sn_tree where lpn=:lpn ";
            DataRow bsMnSnTreeDto=masterDaoHelper.selectOne(sql, selParams);
            if(bsMnSnTreeDto!=null){
                bsLpnStockDto=checkHelper.checkData("bs_lpn_stock",bsMnSnTreeDto,1L);
                if(bsLpnStockDto!=null){
                    BsUtils.copyNotBlankValue(bsLpnStockDto,params,new String[]{"lpn","mtrl_code","cust_code","mf_code","sup_code","lotno","erp_lotno"
                            ,"dc","mf_code","mf_mtrl_code","mf_date","po_code","cust_mtrl_code","sup_mtrl_code","sku_code"});
                }else{
                    //对于RMA订单，可以接收没有绑定lpn台帐码的单码。
                    DataRow bsLpnRegDto=checkHelper.checkData("bs_lpn_reg", selParams,0L);//尝试在bs_lpn_reg中获取
                    // With no registration or no material, the analysis error kept earlier is
                    // raised; otherwise bs.msg.0470 is raised.
                    if(bsLpnRegDto==null || bsLpnRegDto.notExistsOrIsEmpty("mtrl_code")){
                        if (!params.existsAndNotEmpty("analysis_error_msg")) {
                            params.remove("analysis_error_msg");
                            throw new BusinessException(messageHelper.get("bs.msg.0470"));
                        }
                        throw new BusinessException(params.getString("analysis_error_msg"));
                    }else{
                        // A registration already flagged as RMA cannot be reused (wms.msg.0182);
                        // otherwise its data is copied.
                        if("y".equals(bsLpnRegDto.getString("is_rma"))){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0182",bsLpnRegDto.getString("lpn")));
                        }else{
                            BsUtils.copyNotBlankValue(bsLpnRegDto,params,new String[]{"lpn","mtrl_code","cust_code","mf_code","sup_code","lotno","erp_lotno"
                                    ,"dc","mf_code","mf_mtrl_code","mf_date","po_code","cust_mtrl_code","sup_mtrl_code","sku_code"});
                        }
                    }
                }
            }else{
                //对于RMA订单，可以接收没有绑定lpn台帐码的单码。
                DataRow bsLpnRegDto=checkHelper.checkData("bs_lpn_reg", selParams,0L);//尝试在bs_lpn_reg中获取
                // Same registration fallback when the serial tree has no entry.
                if(bsLpnRegDto==null || bsLpnRegDto.notExistsOrIsEmpty("mtrl_code")){
                    if (!params.existsAndNotEmpty("analysis_error_msg")) {
                        params.remove("analysis_error_msg");
                        throw new BusinessException(messageHelper.get("bs.msg.0470"));
                    }
                    throw new BusinessException(params.getString("analysis_error_msg"));
                }else{
                    if("y".equals(bsLpnRegDto.getString("is_rma"))){
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0182",bsLpnRegDto.getString("lpn")));
                    }else{
                        BsUtils.copyNotBlankValue(bsLpnRegDto,params,new String[]{"lpn","mtrl_code","cust_code","mf_code","sup_code","lotno","erp_lotno"
                                ,"dc","mf_code","mf_mtrl_code","mf_date","po_code","cust_mtrl_code","sup_mtrl_code","sku_code"});
                    }
                }
            }
        }
    }

    /**
     * 检查分析的lpn相关的数据
     */
    public void checkAnalysisLpnData(final DataRow anaDataRow,final DataRow params){
        // The current organisation is set on the analysed row so the master-data checks below look
        // it up in the right organisation.
        anaDataRow.setString("org_code", params.getString("org_code"));
        if (anaDataRow.existsAndNotEmpty("mtrl_code")) {
            // Every analysed reference code that is present must exist in its master table; absent
            // codes are not checked.
            checkHelper.checkData("bs_mtrl", anaDataRow, 9L);
        }
        if (anaDataRow.existsAndNotEmpty("sup_code")) {
            checkHelper.checkData("bs_sup", anaDataRow, 9L);
        }
        if (anaDataRow.existsAndNotEmpty("mf_code")) {
            checkHelper.checkData("bs_mf", anaDataRow, 9L);
        }
        if (anaDataRow.existsAndNotEmpty("cust_code")) {
            checkHelper.checkData("bs_cust", anaDataRow, 9L);
        }
        // Flags are normalised to y or n. Example: "1" or "true" become y, "0" or "N" become n,
        // and any other value such as "yes" is removed instead of being copied.
        if (anaDataRow.existsAndNotEmpty("is_led")) {
            String isLed = "";
            if (Arrays.asList("y", "Y", "1", "true").contains(anaDataRow.getString("is_led"))) {
                isLed = "y";
            }
            if (Arrays.asList("n", "N", "0", "false").contains(anaDataRow.getString("is_led"))) {
                isLed = "n";
            }
            if (StringUtils.isBlank(isLed)) {
                anaDataRow.remove("is_led");
            } else {
                anaDataRow.setString("is_led", isLed);
            }
        }
        if (anaDataRow.existsAndNotEmpty("sku_code")) {
            checkHelper.checkData("bs_mtrl_sku_hd", anaDataRow, 9L);
        }
        // Empty part numbers and SKU are removed so that the addAll below cannot overwrite
        // non-empty values already in params.
        if(anaDataRow.existsAndIsEmpty("sup_mtrl_code")){
            anaDataRow.remove("sup_mtrl_code");
        }
        if(anaDataRow.existsAndIsEmpty("cust_mtrl_code")){
            anaDataRow.remove("cust_mtrl_code");
        }
        if(anaDataRow.existsAndIsEmpty("mf_mtrl_code")){
            anaDataRow.remove("mf_mtrl_code");
        }
        if(anaDataRow.existsAndIsEmpty("sku_code")){
            anaDataRow.remove("sku_code");
        }

        if (anaDataRow.existsAndNotEmpty("is_msd")) {
            String isMsd = "";
            if (Arrays.asList("y", "Y", "1", "true").contains(anaDataRow.getString("is_msd"))) {
                isMsd = "y";
            }
            if (Arrays.asList("n", "N", "0", "false").contains(anaDataRow.getString("is_msd"))) {
                isMsd = "n";
            }
            if (StringUtils.isBlank(isMsd)) {
                anaDataRow.remove("is_msd");
            } else {
                anaDataRow.setString("is_msd", isMsd);
            }
        }
        if (anaDataRow.existsAndNotEmpty("msd_lv_code")) {
            checkHelper.checkData("bs_msd_lv", anaDataRow, 9L);
        }
        if (anaDataRow.existsAndNotEmpty("is_urgent")) {
            String isUrgent = "";
            if (Arrays.asList("y", "Y", "1", "true").contains(anaDataRow.getString("is_urgent"))) {
                isUrgent = "y";
            }
            if (Arrays.asList("n", "N", "0", "false").contains(anaDataRow.getString("is_urgent"))) {
                isUrgent = "n";
            }
            if (StringUtils.isBlank(isUrgent)) {
                anaDataRow.remove("is_urgent");
            } else {
                anaDataRow.setString("is_urgent", isUrgent);
            }
        }
        if (anaDataRow.existsAndNotEmpty("is_sts")) {
            String isSts = "";
            if (Arrays.asList("y", "Y", "1", "true").contains(anaDataRow.getString("is_sts"))) {
                isSts = "y";
            }
            if (Arrays.asList("n", "N", "0", "false").contains(anaDataRow.getString("is_sts"))) {
                isSts = "n";
            }
            if (StringUtils.isBlank(isSts)) {
                anaDataRow.remove("is_sts");
            } else {
                anaDataRow.setString("is_sts", isSts);
            }
        }

        // The key is_rma_sn is present only while checkStepScanSn is running, so this branch
        // handles serial-number scans.
        if(params.exists("is_rma_sn")){
            //判断是否采集lpn
            if(isCollectLpn(params) && params.existsAndNotEmpty("lpn_qrcode")){
                //判断料号是否一致
                if(!params.getString("mtrl_code").equals(anaDataRow.getString("mtrl_code"))){
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0183"
                            ,anaDataRow.getString("mtrl_code"),params.getString("mtrl_code")));
                }
                params.setString("sn",anaDataRow.getString("lpn"));
            }else{
                //如果没有采集lpn二维码，就是newLpn或者外部lpn二维码。
                params.setString("sn",anaDataRow.getString("lpn"));
                anaDataRow.remove("ext_lpn");
                anaDataRow.remove("lpn");
                params.setNumeric("lpn_qty",BigDecimal.ONE);
                anaDataRow.remove("qty");
                params.addAll(anaDataRow);
            }
        }else{
            // A normal scan takes qty as lpn_qty; a missing or non-numeric qty makes the
            // BigDecimal constructor throw.
            anaDataRow.remove("ext_lpn");
            params.setNumeric("lpn_qty",new BigDecimal(anaDataRow.getString("qty")));
            anaDataRow.remove("qty");
            params.addAll(anaDataRow);
        }

        // Zero or negative quantities are rejected, with a SN-specific message when serial numbers
        // are collected.
        BigDecimal lpnQty = params.getNumeric("lpn_qty");
        if(lpnQty.compareTo(BigDecimal.ZERO) <= 0){
            if(isCollectSn(params)){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0945",lpnQty));
            }else{
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0167",messageHelper.get("wms.msg.1223"),lpnQty));
            }
        }

        // Field lengths are checked on the analysed row after the merge, so oversized decoded
        // values fail before any insert.
        checkCommonColumnCodeLengthForParams(anaDataRow);
    }

    /**
     * The limits come from the column definitions in BsColumnDescDef; a column that is absent or
     * empty is skipped.
     */
    private void checkCommonColumnCodeLengthForParams(final DataRow params) {
        checkColumnCodeLength(params, "sup_mtrl_code", BsColumnDescDef.SUP_MTRL_CODE.getSize());
        checkColumnCodeLength(params, "cust_mtrl_code", BsColumnDescDef.CUST_MTRL_CODE.getSize());
        checkColumnCodeLength(params, "mf_mtrl_code", BsColumnDescDef.MF_MTRL_CODE.getSize());
        checkColumnCodeLength(params, "mtrl_desc", BsColumnDescDef.MTRL_DESC.getSize());
        checkColumnCodeLength(params, "dc", BsColumnDescDef.DC.getSize());
        checkColumnCodeLength(params, "lotno", BsColumnDescDef.LOTNO.getSize());
        checkColumnCodeLength(params, "unit", BsColumnDescDef.UNIT.getSize());
        checkColumnCodeLength(params, "mtrl_name", BsColumnDescDef.MTRL_NAME.getSize());
        checkColumnCodeLength(params, "po_code", BsColumnDescDef.PO_CODE.getSize());
        checkColumnCodeLength(params, "msd_lv_code", BsColumnDescDef.MSD_LV_CODE.getSize());
        checkColumnCodeLength(params, "erp_lotno", BsColumnDescDef.ERP_LOTNO.getSize());
        checkColumnCodeLength(params, "ext_lpn", BsColumnDescDef.EXT_LPN.getSize());
        checkColumnCodeLength(params, "heat_code", BsColumnDescDef.HEAT_CODE.getSize());
        checkColumnCodeLength(params, "heat_lotno", BsColumnDescDef.HEAT_LOTNO.getSize());
        checkColumnCodeLength(params, "cast_no", BsColumnDescDef.CAST_NO.getSize());
        checkColumnCodeLength(params, "frgd_lotno", BsColumnDescDef.FRGD_LOTNO.getSize());
        checkColumnCodeLength(params, "asn", BsColumnDescDef.ASN.getSize());
    }

    /**
     * Example: with maxSize 20, a 21-character lotno raises a SystemException naming the column
     * and the limit 20.
     */
    private void checkColumnCodeLength(final DataRow params,final String columnCode,final int maxSize) {
        if (params.existsAndNotEmpty(columnCode) && params.getString(columnCode).length() > maxSize) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.out.range",
                    messageHelper.getColumn(columnCode), maxSize));
        }

    }

    /**
     * Gathers barcode analysis rule codes from suppliers and customers on any open RO in the
     * organisation, not only the scanned one.
     */
    private List<String> getLpnBarcodeAnaIdsByRoHdCustIdAndSupId(final DataRow params) {
        List<String> result = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("select distinct tb2.lpn_barcode_ana_code sup_ana_code,tb3.lpn_barcode_ana_code cust_ana_code\n");
        query.append("from wms_ro_hd tb1\n");
        query.append("left join bs_sup tb2 on tb1.sup_code = tb2.sup_code\n");
        query.append("left join bs_cust tb3 on tb1.cust_code = tb3.cust_code\n");
        query.append("where  tb1.ro_stat ='1' and tb1.org_code=:org_code \n");
        query.append("and (tb2.lpn_barcode_ana_code is not null or tb3.lpn_barcode_ana_code is not null)\n");

        // Reads at most 10 distinct supplier-and-customer pairs. Both codes of a row are added, so
        // the same rule can appear more than once across rows.
        DataTable dataTable = masterDaoHelper.selectTop(query.toString(), params, 10);
        if (dataTable.isEmpty()) {
            return result;
        }
        dataTable.stream().forEach(row -> {
            if (row.existsAndNotEmpty("sup_ana_code")) {
                result.add(row.getString("sup_ana_code"));
            }
            if (row.existsAndNotEmpty("cust_ana_code")) {
                result.add(row.getString("cust_ana_code"));
            }
        });
        return result;
    }

    /**
     * 根据条码映射，匹配可能的料号
     */
    private void findMtrlByBsCodeMap(final DataRow params, final List<Object> decodeMtrlCodes) {
        // Maps a QR code through bs_code_map; the mapped si_doc becomes params.lpn.
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "lpn_qrcode",
                3L, String.class);
        DataRow bsCodeParams = DataRowImpl.create();
        bsCodeParams.setString("du_code", lpnQrcode);
        DataRow bsCodeMapRow = checkHelper.checkData("bs_code_map", bsCodeParams, 0L);
        if (bsCodeMapRow != null) {
            String lpn = bsCodeMapRow.getString("si_doc");
            params.setString("lpn", lpn);
            final String sql = "select mtrl_code from (\n" +
                    "  select mtrl_code,created_date from wms_ro_lpn_dt where lpn=:lpn\n" +
                    "  union all \n" +
                    "  select mtrl_code,created_date from wms_ro_lpn_dt where ext_lpn=:lpn\n" +
                    ") a\n" +
                    "order by created_date desc";
            // The material of the newest LPN row where the mapped value is the lpn or the ext_lpn
            // is taken; if there is none, wms.msg.0127 names both codes.
            DataRow mtrlOneRow = masterDaoHelper.selectOne(sql, params);
            if (mtrlOneRow == null) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0127"
                        , lpn, lpnQrcode));
            }
            // At most one material is added, so decodeMtrlCodes stays empty or holds one element.
            decodeMtrlCodes.add(mtrlOneRow.getString("mtrl_code"));
        }
    }

    /**
     * Wraps the open material lines in a row under wms_ro_mtrl_dt_table, the key that
     * checkStepSelectMtrlTable later reads the selection from.
     */
    public DataRow getWmsRoMtrlDt(final DataRow params) {
        DataTable dataTable = getWmsRoMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        result.setObject("wms_ro_mtrl_dt_table", dataTable);
        return result;
    }

    public DataTable getWmsRoMtrlDtTable(final DataRow params) {
        //检查组织
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        // The header is read from the database so ro_type_code and asn are current.
        DataRow roHdDto = checkHelper.checkData("wms_ro_hd", params, 3L);

        //获取收货流程策略
        int ro0002 = wmsStrategyService.getRoProcessStrategy(params,orgCode,roHdDto.getString("ro_type_code"));

        StringBuilder query = new StringBuilder();
        // With strategy ro0002 = 1, the remaining quantity is ordered plus given minus accepted;
        // otherwise it is the inspection-approved quantity minus accepted. Example: m 10, g 2, ac
        // 5 gives sub 7; smqc_ok 8 with ac 5 gives sub 3.
        if(1 == ro0002){
            query.append("select bs_mtrl.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,null asn\n");
            query.append(",sum(wms_ro_mtrl_dt.m_qty+wms_ro_mtrl_dt.g_qty) qty,sum(wms_ro_mtrl_dt.ac_qty) ac_qty,sum(wms_ro_mtrl_dt.m_qty+wms_ro_mtrl_dt.g_qty-wms_ro_mtrl_dt.ac_qty) sub_qty\n");
            query.append(",wms_ro_mtrl_dt.po_code,wms_ro_mtrl_dt.mo_code,wms_ro_mtrl_dt.sku_code\n");
            query.append("from wms_ro_mtrl_dt\n");
            query.append("inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code=bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code=bs_mtrl.org_code\n");
            // is_mtrl_manage=y lists materials with management types 2 and 3; otherwise only type
            // 1, the LPN-managed kind.
            if (params.existsAndNotEmpty("is_mtrl_manage") && "y".equals(params.getString("is_mtrl_manage"))) {
                query.append("where bs_mtrl.mg_type in (2,3)\n");
            }else{
                query.append("where bs_mtrl.mg_type =1\n");
            }
            // Only open lines (mtrl_ro_stat 1) with a positive remainder are listed, grouped per
            // material, PO, MO and SKU.
            query.append("and wms_ro_mtrl_dt.mtrl_ro_stat=1 and (wms_ro_mtrl_dt.m_qty+wms_ro_mtrl_dt.g_qty-wms_ro_mtrl_dt.ac_qty)>0\n");
            query.append("and wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code\n");
            query.append("group by bs_mtrl.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,wms_ro_mtrl_dt.po_code,wms_ro_mtrl_dt.mo_code,wms_ro_mtrl_dt.sku_code \n");
        }else{
            query.append("select bs_mtrl.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,null asn\n");
            query.append(",sum(wms_ro_mtrl_dt.smqc_ok_qty) qty,sum(wms_ro_mtrl_dt.ac_qty) ac_qty,sum(wms_ro_mtrl_dt.smqc_ok_qty-wms_ro_mtrl_dt.ac_qty) sub_qty\n");
            query.append(",wms_ro_mtrl_dt.po_code,wms_ro_mtrl_dt.mo_code,wms_ro_mtrl_dt.sku_code\n");
            query.append("from wms_ro_mtrl_dt\n");
            query.append("inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code=bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code=bs_mtrl.org_code\n");
            if (params.existsAndNotEmpty("is_mtrl_manage") && "y".equals(params.getString("is_mtrl_manage"))) {
                query.append("where bs_mtrl.mg_type in (2,3)\n");
            }else{
                query.append("where bs_mtrl.mg_type =1\n");
            }
            query.append("and wms_ro_mtrl_dt.mtrl_ro_stat=1 and (wms_ro_mtrl_dt.smqc_ok_qty -wms_ro_mtrl_dt.ac_qty)>0\n");
            query.append("and wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code\n");
            query.append("group by bs_mtrl.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,wms_ro_mtrl_dt.po_code,wms_ro_mtrl_dt.mo_code,wms_ro_mtrl_dt.sku_code \n");
        }

        // Binds org_code and ro_code from the header row.
        DataTable dataTable = masterDaoHelper.select(query.toString(), roHdDto);

        // asn is selected as null in SQL and then filled from the header for every row.
        dataTable.stream().forEach(row -> {
            // 赋值ASN值
            row.setString("asn", roHdDto.getString("asn"));
        });
        return dataTable;
    }

    /**
     * Returns the open remainder for one material on this RO, using the same two formulas as
     * getWmsRoMtrlDtTable.
     */
    private BigDecimal getMtrlSubQty(final DataRow params,final DataRow selectMtrlDtRow) {
        String mtrlCode = selectMtrlDtRow.getString("mtrl_code");
        DataRow checkParams = DataRowImpl.create();
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        DataRow roHdDto = checkHelper.checkData("wms_ro_hd", params, 3L);
        checkParams.setString("org_code", orgCode);
        checkParams.setString("ro_code", roHdDto.getString("ro_code"));
        checkParams.setString("mtrl_code", mtrlCode);
        //获取收货流程策略
        int ro0002 = wmsStrategyService.getRoProcessStrategy(params,orgCode,roHdDto.getString("ro_type_code"));

        StringBuilder query = new StringBuilder();
        if(1 == ro0002){
            query.append("select sum(wms_ro_mtrl_dt.m_qty+wms_ro_mtrl_dt.g_qty-wms_ro_mtrl_dt.ac_qty) sub_qty\n");
            query.append("from wms_ro_mtrl_dt\n");
            query.append("where wms_ro_mtrl_dt.mtrl_ro_stat=1 and (wms_ro_mtrl_dt.m_qty+wms_ro_mtrl_dt.g_qty-wms_ro_mtrl_dt.ac_qty)>0\n");
            query.append("and wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code\n");
            query.append("and wms_ro_mtrl_dt.mtrl_code=:mtrl_code \n");
        }else{
            query.append("select sum(wms_ro_mtrl_dt.smqc_ok_qty-wms_ro_mtrl_dt.ac_qty) sub_qty\n");
            query.append("from wms_ro_mtrl_dt\n");
            query.append("where wms_ro_mtrl_dt.mtrl_ro_stat=1 and (wms_ro_mtrl_dt.smqc_ok_qty -wms_ro_mtrl_dt.ac_qty)>0\n");
            query.append("and wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code\n");
            query.append("and wms_ro_mtrl_dt.mtrl_code=:mtrl_code \n");
        }

        DataRow oneRow = masterDaoHelper.selectOne(query.toString(), checkParams);
        // When the query returns no row, the caller's own sub_qty is returned instead.
        if (oneRow == null) {
            return params.getNumeric("sub_qty");
        }
        return oneRow.getNumeric("sub_qty");
    }

	//扫描外部LPN
	public void checkStepScanExtLpn(DataRow params) {
		//第三方来源不用校验LPN，直接返回
		if (isSrcThird(params))
			return;

		// Third-party sources skip every box check; that return comes just above.
		String extLpn = "";
		if (params.existsAndNotEmpty("ext_lpn")) {
			extLpn = params.getString("ext_lpn");
		}

		// An empty outer box is allowed only while an LPN or SN is collected, because then the
		// inner code identifies the goods.
		if (StringUtils.isBlank(extLpn)) {
			//既不收集LPN也不收集SN时，外部LPN不允许为空
			if (!this.isCollectLpn(params) && !this.isCollectSn(params)) {
				throw new BusinessException(messageHelper.get("wms.msg.0146"));
			}

			return;
		}

		//校验打包LPN
		bsLpnCommonService.checkPackLpn(extLpn, params.getString("org_code"));

		//供应商调拨从委外入库按箱调入 LPN强控
		if (isSrcSup(params)) {
			//要求LPN必传
			if (!this.isCollectLpn(params)) {
				// A supplier source always needs LPN collection when a box is scanned.
				throw new BusinessException(messageHelper.get("wms.msg.0146"));
			}

			//判断委外入库箱号明细表是否存在
			String sql = "select lpn from wms_ro_box_dt where box_src_type=2 and org_code=:org_code and lpn=:ext_lpn and ro_code=:ro_code\n" +
				"  union all \n" +
				"  select lpn from wms_ro_box_dt where box_src_type=2 and org_code=:org_code and du_code=:ext_lpn and ro_code=:ro_code";
			// A box registered for this RO with box_src_type 2 is accepted at once. Otherwise the
			// user must confirm through confirm_ro_sup_box; once it is y, the general box checks
			// below run.
			if (masterDaoHelper.hasData(sql, params)) {
				return;
			} else if (params.notExistsOrIsEmpty("confirm_ro_sup_box")
				|| "n".equals(params.getString("confirm_ro_sup_box"))) {
				//询问用户是否调拨
				String confirmMsg = messageHelper.getAsFormat("wms.msg.1539", new Object[]{extLpn, columnMapHelper.getColumnValueName("rosrc_type", 2),
						params.getString("ro_code")});
				throw new ClientConfirmException("confirm_ro_sup_box", confirmMsg);
			}
		}

		// From here on, every child of the box in the packing tree is checked as well as the box
		// itself.
		String org_code = params.getString("org_code");

		//获取包装LPN对应的包装树节点的行数据；
		DataRow bsLpnTreeDto = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, org_code);

		//获取当前树结构的全部子节点LPN
		List<String> extLpns = new ArrayList<>();
		// bsLpnTreeDto is null when the box is not in the packing tree; the child list then stays
		// empty.
		if (bsLpnTreeDto != null) {
			extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(bsLpnTreeDto);
		}

		//bs_lpn_tree 表中不存在扫描的LPN的记录，当做自己也是子节点
		if (extLpns.isEmpty()) {
			// A box without tree children is checked as its own only child.
			extLpns.add(extLpn);
		}

		//（1）校验打包LPN的所有子节点在bs_lpn_stock中是否存在loc_stat=2的记录，存在则报错
		String sql = "select 1 from bs_lpn_stock where ext_lpn in (:ext_lpn_list) and loc_stat=2";
		// before_date, 180 days before server time, limits the store-confirm check below to recent
		// records.
		DataRow selParams = DataRowImpl.create();

		selParams.setString("org_code", org_code);
		selParams.setObject("ext_lpn_list", extLpns);
		selParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		selParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		// Stock rows with loc_stat 2 on any child reject the box (wms.msg.1340).
		if (masterDaoHelper.hasData(sql, selParams)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1340", new Object[]{extLpn}));
		}

		//（2）校验打包LPN的所有子节点对应的包装容器是否存在待上架记录，如果存在，则报错
		sql = "select 1 from bs_lpn_stock where ext_lpn in (:ext_lpn_list) and loc_stat=1";
		// Stock rows with loc_stat 1 on any child reject it too (wms.msg.0142).
		if (masterDaoHelper.hasData(sql, selParams)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0142", new Object[]{extLpn}));
		}

		//（3）校验打包LPN的所有子节点对应的wms_ro_lpn_dt的scan_mode<>1且ro_lpn_stat in(2,3)的记录，如果存在，则报错
		sql = "select 1 from wms_ro_lpn_dt where ext_lpn in (:ext_lpn_list) and scan_mode <>1 and ro_lpn_stat in (2,3)";
		// Non-pre-registered RO LPN rows in states 2 or 3 on any child reject it (wms.msg.1341).
		if (masterDaoHelper.hasData(sql, selParams)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1341", new Object[]{extLpn}));
		}

		//（4）校验打包LPN所有子节点是否存在于待确认（is_scfm=n）的交接单中
		StringBuilder query = new StringBuilder();
		query.append("select 1\n");
		query.append("from wms_store_cfm_dt  a\n");
		query.append("inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code\n");
		query.append("where a.ext_lpn in (:ext_lpn_list)\n");
		query.append("and b.is_scfm='n'\n");
		query.append("and a.created_date >= :before_date\n");
		// Only confirm lines from the last 180 days whose header is still unconfirmed count here.
		DataRow dsOutRow = masterDaoHelper.selectOne(query.toString(), selParams);
		if (dsOutRow != null) {
			// 外部LPN存在于待确认单据中
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", new Object[]{extLpn}));
		}

		// lpn and ro_code are added to the shared selParams, which the registration and cross-RO
		// queries below bind.
		selParams.setString("lpn", extLpn);
		String roCode = params.getString("ro_code");
		selParams.setString("ro_code", roCode);

		//校验bs_lpn_reg中的LPN登记
		DataRow bsLpnRegDto = checkHelper.checkData("bs_lpn_reg", selParams, 1L);

		//lpn_crs_type=3时，校验LPN登记的物料是否存在于单据物料明细中
		if (3 == bsLpnRegDto.getInt("lpn_crs_type")) {
			// Example: a box with lpn_crs_type 3 whose registered materials include none of this
			// RO's lines fails with wms.msg.0144.
			DataRow bsLpnRegMtrlDto = this.getLpnRegMtrlDtoByRoHdAndLpn(selParams, extLpn, null);
			if (bsLpnRegMtrlDto == null) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0144", new Object[]{extLpn}));
			}
		}

		// check_mtrl_code is set by checkStepScanMtrlCode, so a material scan checks for other
		// materials in the box, while a plain box scan checks for rows belonging to other ROs.
		String otherMtrlCode = queryAndDecideContrainerHasOtherMtrlNotInRoHd(selParams, extLpns,
			params.exists("check_mtrl_code") ? params.getString("check_mtrl_code") : null);
		if (StringUtils.isNotEmpty(otherMtrlCode)) {
			//外部LPN上存在非单据物料
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0143", new Object[]{extLpn, otherMtrlCode}));
		}

		//判断扫描容器是否已存在于其他未作废的订单中
		String otherRoCode = this.queryAndDecideContrainerHasMtrlCodeNotInRoHd(selParams, extLpn);
		// A box still live on a different, non-cancelled RO is rejected, naming that RO.
		if (StringUtils.isNotBlank(otherRoCode)) {
			//外部LPN存在于其他订单，不可用
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0145", new Object[]{extLpn, otherRoCode}));
		}
	}

	/**
	 * Writes lpn, and mtrl_code when given, into the caller's row, so those keys stay set there.
	 */
	private DataRow getLpnRegMtrlDtoByRoHdAndLpn(DataRow params, String lpn, String mtrl_code) {
		params.setObject("lpn", lpn);

		// Without a material, returns any registered material of the box that also appears on the
		// RO; with one, returns that material's registration row.
		if (StringUtils.isBlank(mtrl_code)) {
			StringBuilder query = new StringBuilder();
			query.append("select bs_lpn_reg_mtrl.mtrl_code from bs_lpn_reg_mtrl\n");
			query.append("where lpn=:lpn and org_code =:org_code\n");
			query.append("and exists(\n");
			query.append("select 1 from wms_ro_mtrl_dt where bs_lpn_reg_mtrl.mtrl_code=wms_ro_mtrl_dt.mtrl_code \n");
			query.append("and bs_lpn_reg_mtrl.org_code=wms_ro_mtrl_dt.org_code and wms_ro_mtrl_dt.ro_code =:ro_code\n");
			query.append(")\n");
			return masterDaoHelper.selectOne(query.toString(), params);
		} else {
			params.setObject("mtrl_code", mtrl_code);
			String sql = "select bs_lpn_reg_mtrl.mtrl_code from bs_lpn_reg_mtrl where lpn=:lpn and org_code =:org_code and mtrl_code =:mtrl_code ";
			return masterDaoHelper.selectOne(sql, params);
		}
	}

	/*判断扫描容器是否已存在于其他未作废的订单中，返回该订单号*/
	private String queryAndDecideContrainerHasMtrlCodeNotInRoHd(DataRow params, String ext_lpn) {
		// An empty box code returns "" without querying.
		if (StringUtils.isEmpty(ext_lpn))
			return "";

		StringBuilder query = new StringBuilder();
		// Matches live rows (ro_lpn_stat other than 4, header not cancelled) under another RO or
		// another organisation; the first found ro_code is returned.
		query.append("select w.ro_code from wms_ro_lpn_dt w\n");
		query.append("inner join wms_ro_hd h on w.ro_code=h.ro_code and w.org_code=h.org_code\n");
		query.append("  and coalesce(h.ro_audit_stat,0) <> 3 \n");
		query.append("where w.ext_lpn =:ext_lpn and w.ro_lpn_stat <>4\n");
		query.append("and (w.ro_code <> :ro_code or w.org_code<>:org_code)\n");

		params.setObject("ext_lpn", ext_lpn);
		DataRow wmsRoHdDto = masterDaoHelper.selectOne(query.toString(), params);
		if (wmsRoHdDto == null) {
			return "";
		} else {
			return wmsRoHdDto.getString("ro_code");
		}
	}

	//查询LPN是否已关联其他订单的物料（或与指定物料不同的物料），返回该物料代码
	private String queryAndDecideContrainerHasOtherMtrlNotInRoHd(DataRow params, List<String> ext_lpns, String mtrl_code) {
		// A null or empty child list returns "" without querying.
		if (ext_lpns == null || ext_lpns.size() == 0)
			return "";

		params.setObject("ext_lpn_list", ext_lpns);
		StringBuilder query = new StringBuilder();

		// Without a material, any live row on the boxes belonging to another RO or organisation is
		// reported.
		if (StringUtils.isBlank(mtrl_code)) {
			
			query.append("select w.mtrl_code from wms_ro_lpn_dt w\n");
			query.append("inner join wms_ro_hd h on w.ro_code=h.ro_code and h.org_code=w.org_code\n");
			query.append("  and coalesce(h.ro_audit_stat,0) <> 3  and w.ro_lpn_stat <>4\n");
			query.append("where w.ext_lpn in (:ext_lpn_list)\n");
			query.append("and (w.ro_code <> :ro_code or w.org_code<>:org_code)\n");
			
			DataRow mtrl_Row = masterDaoHelper.selectOne(query.toString(), params);
			if (mtrl_Row != null && mtrl_Row.exists("mtrl_code")) {
				return mtrl_Row.getString("mtrl_code");
			}
		} else {
			// With a material, any live row on the boxes holding a different material is reported,
			// whichever RO it belongs to.
			params.setObject("mtrl_code", mtrl_code);
			
			query.append("select w.mtrl_code from wms_ro_lpn_dt w\n");
			query.append("inner join wms_ro_hd h on w.ro_code=h.ro_code and h.org_code=w.org_code\n");
			query.append("  and coalesce(h.ro_audit_stat,0) <> 3  and w.ro_lpn_stat <>4\n");
			query.append("where 1=1 and w.ext_lpn in (:ext_lpn_list)\n");
			query.append("and w.mtrl_code <> :mtrl_code\n");

			DataRow mtrl_Row = masterDaoHelper.selectOne(query.toString(), params);
			if (mtrl_Row != null && mtrl_Row.exists("mtrl_code")) {
				return mtrl_Row.getString("mtrl_code");
			}
		}
		return "";
	}

	//扫描RMA单号
	public void checkStepScanRmaCode(DataRow params) {
		// Only requires rma_code; the RMA itself is checked later through checkRmaSn.
		checkHelper.checkParams(params, "rma_code", 3L);
	}

	public void getCurMtrlCodeShowInfo(DataRow params) {
		// Reloads the header into params before the line checks below.
		this.checkStepSelectRoCode(params);
		//物料明细行存在mtrl_ro_stat=2且不存在mtrl_ro_stat=1的记录时，不允许继续扫描
		String sql = "select 1 from wms_ro_mtrl_dt where ro_code =:ro_code and org_code =:org_code and mtrl_code =:mtrl_code and mtrl_ro_stat=2";

		// Example: a material with a closed line and an open line passes; only closed lines gives
		// wms.msg.0481; no line at all gives wms.msg.0482.
		if (masterDaoHelper.hasData(sql, params)) {
			sql = "select 1 from wms_ro_mtrl_dt where ro_code =:ro_code and org_code =:org_code and mtrl_code =:mtrl_code and mtrl_ro_stat=1";
			if (!masterDaoHelper.hasData(sql, params)) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0481", new Object[]{params.getString("ro_code"), params.getString("mtrl_code")}));
			}
		} else {
			sql = "select 1 from wms_ro_mtrl_dt where ro_code =:ro_code and org_code =:org_code and mtrl_code =:mtrl_code and mtrl_ro_stat=1";
			if (!masterDaoHelper.hasData(sql, params)) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0482", new Object[]{params.getString("mtrl_code")}));
			}
		}

		//第三方来源不用控制
		if (isSrcThird(params))
			return;
		
		// RO source type 4 skips the selected-line display update, as third-party sources do.
		if (params.existsAndNotEmpty("rosrc_type") && 4 == params.getInt("rosrc_type")) {
			return;
		}
		
		// The selected-line table must be in params; if its first row is already this material,
		// its name, description and remainder are copied.
		DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		if (selectMtrlDtRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
			params.setString("mtrl_name", selectMtrlDtRow.getString("mtrl_name"));
			params.setString("mtrl_desc", selectMtrlDtRow.getString("mtrl_desc"));
			params.setNumeric("sub_qty", selectMtrlDtRow.getNumeric("sub_qty"));
			return;
		}

		// Otherwise the open lines are reloaded and the matching one replaces the selection.
		DataTable dataTable = this.getWmsRoMtrlDtTable(params);
		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0174", new Object[]{params.getString("ro_code")}));
		}

		//校验物料代码是否存在于订单
		boolean isExists = false;
		int rownum = 1;
		// rownum is the 1-based position in the reloaded list. Example: a match on the third row
		// is stored with rownum "3" as the new first and only selected row.
		for (DataRowImpl row : dataTable.getRows()) {
			if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
				params.setString("mtrl_name", row.getString("mtrl_name"));
				params.setString("mtrl_desc", row.getString("mtrl_desc"));
				params.setNumeric("sub_qty", row.getNumeric("sub_qty"));
				selectMtrlDtTable.remove(0);
				row.setString("rownum", String.valueOf(rownum));
				selectMtrlDtTable.add(row);
				isExists = true;
				break;
			}
			rownum++;
		}

		// Not found: ordinary scans fail with an LPN-specific or material-specific message; SN
		// scans fail only when sn is set.
		if (!isExists) {
			//非RMA序列号
			if (!params.exists("is_rma_sn")) {
				if (params.existsAndNotEmpty("lpn")) {
					//包装箱LPN对应的物料不在订单上
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0179", new Object[]{params.getString("lpn"), params.getString("mtrl_code")}));
				} else {
					//单据中不存在该物料代码
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0042", new Object[]{params.getString("mtrl_code")}));
				}
			}
			if (params.existsAndNotEmpty("sn")) {
				//单据中不存在该SN及物料代码
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0187", new Object[]{params.getString("sn"), params.getString("mtrl_code")}));
			}
		}
	}

	/**
	 * 检查mtrl_code，如果扫描了LPN，则要求物料的mg_type为1
	 * 返回物料的行数据
	 */
	public DataRow checkMtrlCodeByMgTypeIsLpn(DataRow params) {
		// An LPN scan needs an LPN-managed material (mg_type 1); otherwise wms.msg.0983 names the
		// LPN, the material and its actual type.
		if (params.existsAndNotEmpty("lpn")) {
			DataRow mtrlDto = checkHelper.checkData("bs_mtrl", params, 1L);
			if (1 == mtrlDto.getInt("mg_type")) {
				return mtrlDto;
			} else {
				//包装箱LPN对应的物料管理类型不符
				throw new BusinessException(
						messageHelper.getAsFormat("wms.msg.0983", new Object[]{params.getString("lpn"), params.getString("mtrl_code"), columnMapHelper.getColumnValueName("mg_type", mtrlDto.getInt("mg_type"))}));
			}
		} else {
			// Without an LPN the material is checked with a different set of check flags.
			return checkHelper.checkData("bs_mtrl", params, 8193L);
		}
	}

	/**
	 * 扫描物料编号
	 */
	public void checkStepScanMtrlCode(DataRow params) {
		// Checks the header with its own flags before any material lookup.
		checkHelper.checkData("wms_ro_hd", params, 17411L);
		//扫描了LPN时要求物料的mg_type为1，返回物料信息
		DataRow mtrlDto = checkMtrlCodeByMgTypeIsLpn(params);
		// Name, description and is_use_sku are cached in params; isMtrlUseSku then reads
		// is_use_sku instead of querying again.
		params.setString("mtrl_name", mtrlDto.getString("mtrl_name"));
		params.setString("mtrl_desc", mtrlDto.getString("mtrl_desc"));
		params.setString("is_use_sku", mtrlDto.getString("is_use_sku"));

		//按打包LPN备料且未扫描LPN/序列号时，校验物料特殊特征和湿敏感
		if (params.existsAndNotEmpty("ext_lpn")
		&& (params.notExistsOrIsEmpty("lpn") && params.notExistsOrIsEmpty("lpn_qrcode")
			&& params.notExistsOrIsEmpty("sn_qrcode") && params.notExistsOrIsEmpty("sn")
			&& params.notExistsOrIsEmpty("sn_list"))) {
			// A pure box scan with no LPN or serial number cannot carry materials of special types
			// 2 or 3, or moisture-sensitive materials.
			DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
			if(3 == bsMtrlRow.getInt("mtrl_spcl") || 2 == bsMtrlRow.getInt("mtrl_spcl") ) {
				// 物料为特征码/虚拟料，不支持包装容器备料
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1352", new Object[]{params.getString("mtrl_code"), columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"))}));
			}
			
			if ("y".equals(bsMtrlRow.getString("is_msd"))) {
				// 湿敏感物料不允许包装容器备料
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1353", new Object[]{params.getString("mtrl_code")}));
			}
		}

		//包装 LPN 不等于空
		if (params.existsAndNotEmpty("ext_lpn")) {
			//检验物料代码和包装容器的关系
			DataRow selParams = DataRowImpl.create();
			// The material must belong to the box: through the SN when one was given, otherwise
			// through the LPN, otherwise directly.
			selParams.setString("ext_lpn", params.getString("ext_lpn"));
			selParams.setString("mtrl_code", params.getString("mtrl_code"));
			//传了序列号
			if (params.existsAndNotEmpty("sn")) {
				selParams.setString("seq_lpn", params.getString("sn"));
				bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(selParams);
			}
			//传了LPN
			else if (params.existsAndNotEmpty("lpn")) {
				selParams.setString("seq_lpn", params.getString("lpn"));
				bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(selParams);
			}
			//上述均没有的话 就校验该物料是否在包装容器中
			else {
				bsLpnCommonService.checkPackAndMtrlRelation(selParams);
			}

			// Runs the box checks again, now in material-specific form, so a box holding another
			// material is rejected. In the full save path the box was already checked once without
			// a material.
			params.setString("check_mtrl_code", params.getString("mtrl_code"));
			checkStepScanExtLpn(params);
		}

		// Sets is_show_sku_code and require_sku_code, which the SKU checks read later.
		this.checkShowAndRequireSkuCode(params);

		/*获取物料交易模式策略*/
		wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, null);
		/*获取制造商、客户、供应商物料校验策略*/
		wmsStrategyService.getRoMfCheckStrategy(params, null, null);
		wmsStrategyService.getRoCustCheckStrategy(params, null, null);
		wmsStrategyService.getRoSupCheckStrategy(params, null, null);
		//回流料检验
		this.checkRcMtrl(params);
		//获取当前物料在订单明细上的显示信息
		this.getCurMtrlCodeShowInfo(params);

	}

	/**
	 * 判断是否需要显示和录入备货的SKU码
	 */
	public void checkShowAndRequireSkuCode(DataRow params) {
		// Open lines for the material come first; only when there are none is the reason worked
		// out from all lines.
		String sql = "select sku_code from wms_ro_mtrl_dt where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code and mtrl_ro_stat =1";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		if (dataTable.isEmpty()) {
			sql = "select sku_code from wms_ro_mtrl_dt where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code";
			dataTable = masterDaoHelper.select(sql, params);
			if (dataTable.isEmpty()) {
				// No line at all: box-menu scans report the box and material (wms.msg.0985),
				// others only the material (wms.msg.0147).
				if (isSrcBox(params)) {
					// 包装箱LPN对应的物料在单据上不存在
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0985", new Object[]{params.getString("box_lpn"), params.getString("mtrl_code")}));
				}
				//物料代码不存在
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0147", new Object[]{params.getString("mtrl_code")}));

			} else {
				//订单中不存在该物料的待处理明细行
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0148", new Object[]{params.getString("ro_code"), params.getString("mtrl_code")}));
			}
		}

		//物料无sku
		if (!this.isMtrlUseSku(params)) {
			//不显示备料SKU码， 不必录入备料SKU码
			params.setString("is_show_sku_code", "n");
			params.setString("require_sku_code", "n");
			return;
		}

		//单据中该物料所有明细行都有SKU时，显示且必须录入
		sql = "select sku_code from wms_ro_mtrl_dt where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code";
		// Reads every line of the material, open or closed, to decide how the SKU is shown and
		// required.
		dataTable = masterDaoHelper.select(sql, params);
		List<String> skuCodes = new ArrayList<>();
		dataTable.stream().forEach(row -> {
			if (row.existsAndNotEmpty("sku_code")) {
				skuCodes.add(row.getString("sku_code"));
			}
		});
		// Example: three lines all with a SKU show and require one; three lines of which one has
		// no SKU move on to the mixed case.
		if (skuCodes.size() == dataTable.size()) {
			params.setString("is_show_sku_code", "y");
			params.setString("require_sku_code", "y");
			return;
		}

		// 显示sku码，但是sku码不是必须录入
		params.setString("has_null_sku_code", "y");
		params.setString("is_show_sku_code", "y");
		params.setString("require_sku_code", "n");

		DataRow selParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, selParams, new String[] { "org_code", "mtrl_code" });
		// The SKUs already on the RO are excluded before asking whether the material has other
		// SKUs of a non-FTP kind.
		if (skuCodes.size() > 0) {
			selParams.setObject("exclude_sku_codes", skuCodes);
		}

		//存在非FTP类型的SKU时必须录入
		if (bsMtrlSkuService.hasNotFtpSkuByMtrlCode(selParams)) {
			// Any such SKU makes input mandatory even though some lines have no SKU.
			params.setString("require_sku_code", "y");
		}
	}

	/**
	 * 校验物料是否使用SKU
	 */
	private boolean isMtrlUseSku(DataRow params) {
		// A cached is_use_sku is trusted, including an explicit n; without one the material is
		// read.
		if (params.existsAndNotEmpty("is_use_sku")) {
			return "y".equals(params.getString("is_use_sku"));
		} else {
			DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
			return "y".equals(mtrlRow.getString("is_use_sku"));
		}
	}

	/**
	 * 扫描物料属性
	 */
	public void checkStepScanMtrlAttr(DataRow params) {
		/*校验公共字段长度*/
		this.checkCommonColumnCodeLengthForParams(params);
		// Runs after the length checks so oversized values fail first; the manufacturer, customer
		// and supplier checks each apply their own strategy.
		this.checkMfMtrlCode(params);
		this.checkCustMtrlCode(params);
		this.checkSupMtrlCode(params);
		//sku相关校验
		this.checkMtrlSkuCode(params);
		//设置生产日期格式
		this.setMfdDateFormat(params);
		//物料是否超效期校验
		this.checkOverExpirateDateManage(params);
		//超最大库存校验
		this.checkOverMaxStockManage(params);
		//回流料校验
		this.checkRcMtrl(params);
		//校验生产备货物料明细指向工单
		this.checkProdRoMtrlPointToMo(params);
	}

    /**
     * 物料是否有限制仓库/货主(分配规则)
     * @param params
     */
    public void checkRcMtrl(final DataRow params) {
        // A confirmed resubmission skips the check.
        if (params.existsAndNotEmpty("confirm_allow_rc") && "y".equals(params.getString("confirm_allow_rc"))) {
            return;
        }
        // Strategy 1 means no restriction check.
        int ro0009 = wmsStrategyService.getRoRcMtrlManageTypeStrategy(params, null, null);
        if (1 == ro0009) {
            return;
        }
        // The organisation and supplier come from the header copy in params, while manufacturer,
        // lot and date code come from the scan.
        DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);

        DataRow selParams = DataRowImpl.create();
        selParams.setString("aorg_code", wmsRoHdDto.getString("org_code"));
        selParams.setString("amtrl_code", params.getString("mtrl_code"));
        selParams.setString("asup_code", wmsRoHdDto.getString("sup_code"));
        selParams.setString("amf_code", params.exists("mf_code") ? params.getString("mf_code") : null);
        selParams.setString("alotno", params.exists("lotno") ? params.getString("lotno") : null);
        selParams.setString("adc", params.exists("dc") ? params.getString("dc") : null);
        // The a-prefixed keys and all_flg are the inputs the recycle service reads.
        selParams.setString("all_flg", "y");
        List<DataRowImpl> dataRows = bsRcService.bsGetMtrlRcCodeDataSet(selParams);
        // No restriction rows means nothing to enforce.
        if (dataRows == null || dataRows.size() == 0) {
            return;
        }
        // Strategy 3 raises a hard error naming the first restriction code; strategy 2 asks for
        // confirmation via confirm_allow_rc.
        if (3 == ro0009) {
            if ((isSrcBox(params) || isSrcThird(params)) && params.existsAndNotEmpty("box_lpn")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0939", params.getString("box_lpn"), params.getString("mtrl_code"),
                        dataRows.get(0).getString("rc_code")));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0161", params.getString("mtrl_code"), dataRows.get(0).getString("rc_code")));
            }
        } else if (2 == ro0009) {
            String confirmMsg = messageHelper.getAsFormat("wms.msg.0162", params.getString("mtrl_code"));
            if (isSrcBox(params)) {
                confirmMsg = messageHelper.getAsFormat("wms.msg.0993", params.getString("box_lpn"), params.getString("mtrl_code"));
            }
            throw new ClientConfirmException("confirm_allow_rc", confirmMsg);
        }

    }

    /**
     * 物料是否超过最大库存数量
     *
     * @param params
     */
    public void checkOverMaxStockManage(final DataRow params) {
        // A confirmed resubmission skips the check; strategy 1 disables it.
        if (params.existsAndNotEmpty("confirm_allow_over_max_stock") && "y".equals(params.getString("confirm_allow_over_max_stock"))) {
            return;
        }
        int ro0007 = wmsStrategyService.getRoOverMaxStockManageTypeStrategy(params, null, null);
        if (1 == ro0007) {
            return;
        }
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));

        DataRow mtrlDto = checkHelper.checkData("bs_mtrl", selParams, 1L);
        // 没有启用最大库存数量限制,不检查这个规则
        if (mtrlDto.notExistsOrIsNull("max_sk_qty")) {
            return;
        }
        // A null max_sk_qty (checked just above) or a value of zero or less disables the limit.
        BigDecimal maxSkQty = mtrlDto.getNumeric("max_sk_qty");
        // 最大stock数量小于=0，则不进行判断
        if (BigDecimal.ZERO.compareTo(maxSkQty) >= 0) {
            return;
        }

        // The quantity in stock and the quantity still waiting for store confirmation are added
        // together; the quantity being scanned is not added.
        BigDecimal inStockQty = getInStockMtrlQty(selParams);
        // 查询过去180天此料号未确认上架的数量
        BigDecimal scfmStockQty = getScfmStockMtrlQty(selParams);

        // Example: 80 in stock plus 30 pending against a maximum of 100 exceeds it, giving an
        // error under strategy 3 and a confirmation under strategy 2.
        if (inStockQty.add(scfmStockQty).compareTo(maxSkQty) > 0) {
            if (3 == ro0007) {
                if (isSrcBox(params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0991", params.getString("box_lpn"), params.getString("mtrl_code"),
                            inStockQty.add(scfmStockQty),
                            maxSkQty));
                }
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0159", params.getString("mtrl_code"), inStockQty.add(scfmStockQty), maxSkQty));
            } else if (2 == ro0007) {
                String confirmMsg = messageHelper.getAsFormat("wms.msg.0160", params.getString("mtrl_code"), inStockQty.add(scfmStockQty), maxSkQty);
                if (isSrcBox(params)) {
                    confirmMsg = messageHelper.getAsFormat("wms.msg.0992", params.getString("box_lpn"), params.getString("mtrl_code"), inStockQty.add
                            (scfmStockQty), maxSkQty);
                }
                throw new ClientConfirmException("confirm_allow_over_max_stock", confirmMsg);
            }
        }
    }

    /**
     * 统计上架中的料数量
     *
     * @param selParams
     * @return
     */
    public BigDecimal getScfmStockMtrlQty(final DataRow selParams) {
        // Only unconfirmed headers count, each as ordered minus bad quantity; the created_date
        // filter is written into the caller's selParams.
        String sql = "select sum(m_qty-bad_qty) m_qty from wms_store_cfm_hd where is_scfm='n' "
                + "and mtrl_code=:mtrl_code and org_code =:org_code and created_date>=:created_date";
        // The window is the last 180 days of server time.
        selParams.setDate("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        DataRow mtrlQtyRow = masterDaoHelper.selectOne(sql, selParams);
        BigDecimal qty = BigDecimal.ZERO;
        if (mtrlQtyRow != null) {
            qty = mtrlQtyRow.getNumeric("m_qty");
        }
        return qty;
    }

    /**
     * 统计在库的料数量(合格数量)
     *
     * @param selParams
     * @return
     */
    public BigDecimal getInStockMtrlQty(final DataRow selParams) {
        // 统计在库的料数量(合格数量)
        String sql = "select sum(lpn_qty) lpn_qty from bs_lpn_stock where loc_stat=1 and lpn_qty>0 "
                + "and qlty_stat=2 and mtrl_code=:mtrl_code and org_code =:org_code ";
        // Only stock with loc_stat 1, positive quantity and quality state 2 counts.
        DataRow mtrlQtyRow = masterDaoHelper.selectOne(sql, selParams);
        BigDecimal inStockQty = BigDecimal.ZERO;
        if (mtrlQtyRow != null) {
            inStockQty = mtrlQtyRow.getNumeric("lpn_qty");
        }
        return inStockQty;
    }

    /**
     * 料号是否超过有效日期
     *
     * @param params
     */
    public void checkOverExpirateDateManage(final DataRow params) {
        // Without a production date there is nothing to check.
        if (params.notExistsOrIsNull("mf_date")) {
            return;
        }
        // A confirmed resubmission or strategy 1 skips the check.
        if (params.existsAndNotEmpty("confirm_allow_over_expdate") && "y".equals(params.getString("confirm_allow_over_expdate"))) {
            return;
        }
        int ro0008 = wmsStrategyService.getRoOverExpirateDateManageTypeStrategy(params, null, null);
        if (1 == ro0008) {
            return;
        }
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));
        DataRow mtrlDto = checkHelper.checkData("bs_mtrl", selParams, 1L);
        Date expDate = null;
        int shelfLife = 0;
        // 有启用保质期
        if (mtrlDto.existsAndNotEmpty("sl_code")) {
            DataRow clRow = checkHelper.checkData("bs_sl", mtrlDto, 1L);
            shelfLife = clRow.getInt("shelf_life");
            if (shelfLife > 0) {
                expDate = DateTimeUtils.addDays(params.getDate("mf_date"), shelfLife);
            }
        }
        // 无保质期默认不进行验证
        if (expDate == null) {
            return;
        }

        // Dates are cut to the start of the day, so only calendar days are compared.
        expDate = CoreUtils.beginOfDate(expDate);
        // 超出有效期
        Date curDate = CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime());
        // mfDays is the age in days, and stays 0 when the production date is not before today.
        int mfDays = 0;
        if (curDate.after(params.getDate("mf_date"))) {
            Date curMfDate = CoreUtils.beginOfDate(params.getDate("mf_date"));
            mfDays = DateTimeUtils.daysBetween(curDate, curMfDate);
        }
        // Uses mf_date_str from setMfdDateFormat, so that call must come first. Example: made 40
        // days ago with a 30-day shelf life has expired; strategy 3 raises an error, strategy 2
        // asks through confirm_allow_over_expdate.
        if (expDate.before(curDate)) {
            if (3 == ro0008) {
                if ((isSrcBox(params) || isSrcThird(params)) && params.existsAndNotEmpty("box_lpn")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0938", params.getString("box_lpn"), params.getString("lpn"),
                            params.getString("mf_date_str"), shelfLife));
                } else if (params.existsAndNotEmpty("lpn")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0988", params.getString("lpn"), params.getString("mf_date_str"), shelfLife));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0157", params.getString("mtrl_code"), params.getString("mf_date_str"), shelfLife));
                }
            } else if (2 == ro0008) {
                String confirmMsg = messageHelper.getAsFormat("wms.msg.0158", params.getString("mtrl_code"), params.getString("mf_date_str"),
                        shelfLife);
                if (isSrcBox(params)) {
                    confirmMsg = messageHelper.getAsFormat("wms.msg.0989", params.getString("box_lpn"), params.getString("lpn"),
                            params.getString("mf_date_str"), shelfLife);
                } else if (params.existsAndNotEmpty("lpn")) {
                    confirmMsg = messageHelper.getAsFormat("wms.msg.0990", params.getString("lpn"), params.getString("mf_date_str"), shelfLife);
                }
                throw new ClientConfirmException("confirm_allow_over_expdate", confirmMsg);
            }
        } else {
            // 未过期，检查剩余保质天数
            if (3 == ro0008) {
                // Under strategy 3 the remaining life must also reach ro0011 days. Example: shelf
                // life 30, age 10, remaining 20, with ro0011 = 30 gives 20 < 30 and an error.
                int ro0011 = wmsStrategyService.getRoSubNotOverDueDaysStrategy(params, null, null);
                if (ro0011 > 0) {
                    if (shelfLife - mfDays < ro0011) {
                        if ((isSrcBox(params) || isSrcThird(params)) && params.existsAndNotEmpty("box_lpn")) {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1367",
                                    params.getString("box_lpn"), params.getString("lpn"), shelfLife - mfDays, ro0011));
                        } else if (params.existsAndNotEmpty("lpn")) {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1368",
                                    params.getString("lpn"), shelfLife - mfDays, ro0011));
                        } else {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1367", params.getString("mtrl_code"), shelfLife - mfDays, ro0011));
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验物料SKU CODE
     *
     * @param params
     */
    public void checkMtrlSkuCode(final DataRow params) {
        // require_sku_code comes from checkShowAndRequireSkuCode; it may change locally below.
        String requireSkuCode = params.getString("require_sku_code");
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));
        selParams.setString("ro_code", params.getString("ro_code"));

        // 验证是否使用sku
        if (!isMtrlUseSku(params)) {
            return;
        }
        // 入库单明细没有录入sku_code，并且不需要验证sku_code,不用验证
        if (params.notExistsOrIsEmpty("sku_code") && "n".equals(requireSkuCode)) {
            // No SKU and none required: nothing to check.
            return;
        }

        // 入库单没有录入sku_code,需要验证sku_code,不符合逻辑
        if (params.notExistsOrIsEmpty("sku_code") && "y".equals(requireSkuCode)) {
            // No SKU although one is required: a missing-column error naming sku_code.
            throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                    messageHelper.getColumn("sku_code")));
        }

        //判断sku是否存在
        if (params.existsAndNotEmpty("sku_code")) {
            // A given SKU must exist in the SKU master for the material.
            selParams.setString("sku_code", params.getString("sku_code"));
            checkHelper.checkData("bs_mtrl_sku_hd", selParams, 9L);
        }

        // 正常入库单
        // 需要验证
        boolean isMtrlSkuError = "y".equals(requireSkuCode) && (isSrcThird(params) || isSrcSup(params)) && params.notExistsOrIsEmpty("sku_code");
        // Third-party or supplier sources must send a required SKU (wms.msg.0446).
        if (isMtrlSkuError) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0446", params.getString("ro_code"), params.getString("mtrl_code")));
        }

        String isShowSkuCode = params.getString("is_show_sku_code");

        // Cleared on every call, so the SKU chosen for one scan cannot carry over into the
        // quantity check of the next.
        params.setString("select_mtrl_dt_sku_code", null);

        // 带入SKU CODE
        if (params.existsAndNotEmpty("sku_code")) {
            selParams.setString("sku_code", params.getString("sku_code"));
            // A SKU that appears on this RO becomes the selected SKU; the local requirement turns
            // to y, and the selected line's SKU is updated.
            String sql = "select 1 from wms_ro_mtrl_dt where ro_code=:ro_code and mtrl_code=:mtrl_code and org_code=:org_code and sku_code=:sku_code";
            if (masterDaoHelper.hasData(sql, selParams)) {
                requireSkuCode = "y";
                params.setString("select_mtrl_dt_sku_code", params.getString("sku_code"));
                if (params.existsAndNotNull("wms_ro_mtrl_dt_table")) {
                    DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
                    DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
                    selectMtrlDtRow.setString("sku_code", params.getString("sku_code"));
                }
            }
        }

        // 行需要显示不用输入Sku CODE的
        if ("y".equals(isShowSkuCode) && "n".equals(requireSkuCode)) {
            // When a SKU is shown but not required, an open line without a SKU must exist;
            // otherwise wms.msg.0155 is raised with an empty SKU.
            String sql = "select 1 from wms_ro_mtrl_dt where ro_code=:ro_code and mtrl_code=:mtrl_code and org_code=:org_code and " +
                    "sku_code is null and mtrl_ro_stat=1 ";
            if (masterDaoHelper.hasData(sql, selParams)) {
                return;
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0155", params.getString("ro_code"), params.getString("mtrl_code"), ""));
        }

        // This branch reads require_sku_code from params, so the local change above only affects
        // the branch before it.
        if ("y".equals(params.getString("require_sku_code"))) {
            // 验证上传的sku CODE是否合法,只需要验证这个状态
            selParams.setString("sku_code", params.getString("sku_code"));
            String sql = "select 1 from wms_ro_mtrl_dt where ro_code=:ro_code and mtrl_code=:mtrl_code and org_code=:org_code and " +
                    "sku_code=:sku_code and mtrl_ro_stat=1 ";
            // Passes when an open line carries the SKU; if only a closed line carries it,
            // wms.msg.0155 is raised.
            if (masterDaoHelper.hasData(sql, selParams)) {
                // 验证OK
                return;
            }
            // 两个失败原因
            sql = "select 1 from wms_ro_mtrl_dt where ro_code=:ro_code and mtrl_code=:mtrl_code and org_code=:org_code and sku_code=:sku_code";
            if (masterDaoHelper.hasData(sql, selParams)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0155", params.getString("ro_code"), params.getString("mtrl_code"),
                        params.getString("sku_code")));
            } else {
                // A SKU missing from the RO is accepted when some lines have no SKU
                // (has_null_sku_code); otherwise wms.msg.0156 is raised.
                if (params.exists("has_null_sku_code")) {
                    return;
                }
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0156", params.getString("ro_code"), params.getString("mtrl_code"),
                        params.getString("sku_code")));
            }
        }
    }

    /**
     * Uses mf_code from the scan, unlike the customer and supplier checks, which use the RO
     * header.
     */
    private void checkMfMtrlCode(final DataRow params) {
        // 强制指定不校验
        if (params.existsAndNotEmpty("is_check_mf_mtrl") && "n".equals(params.getString("is_check_mf_mtrl"))) {
            return;
        }

        // 制造商编号为空
        if (params.notExistsOrIsEmpty("mf_code")) {
            return;
        }

        int ro0006 = wmsStrategyService.getRoMfCheckStrategy(params, null, null);
        if (1 == ro0006) {
            return;
        }

        // A missing part number becomes "", which the blank checks below treat as not given.
        String mfMtrlCode = getStringOrDefaultBlank(params, "mf_mtrl_code");

        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));

        selParams.setString("mf_code", params.getString("mf_code"));
        selParams.setString("mf_mtrl_code", mfMtrlCode);

        String sql;
        // 不强制校验，上传的料号在制造商料号表里存在，那么上传的料号必须在制造商料号表中存在
        if (2 == ro0006) {
            // 上传的料号为空，则不进行校验
            if (StringUtils.isBlank(mfMtrlCode)) {
                return;
            }
            sql = "select 1 from bs_mf_mtrltf where mf_code=:mf_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            if (!masterDaoHelper.hasData(sql, selParams)) {
                return;
            }
        }
        // 必须校验，上传的料号必须在制造商料号表中存在
        if (3 == ro0006) {
            // 上传的料号为空，报错
            if (StringUtils.isBlank(mfMtrlCode)) {
                throw new BusinessException(messageHelper.get("wms.msg.0149"));
            }
            sql = "select 1 from bs_mf_mtrltf where mf_code=:mf_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            if (!masterDaoHelper.hasData(sql, selParams)) {
                throw new BusinessException(messageHelper.get("wms.msg.0149"));
            }
        }
        // Every path that reaches this point needs the exact mapping. Example: mapping MF1/M1 to
        // P1 with a scan of P2 gives wms.msg.0150.
        sql = "select 1 from bs_mf_mtrltf where mf_code=:mf_code and org_code =:org_code and mtrl_code =:mtrl_code and mf_mtrl_code =:mf_mtrl_code ";
        if (!masterDaoHelper.hasData(sql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0150", mfMtrlCode, selParams.getString("mtrl_code")));
        }
    }

    private void checkCustMtrlCode(final DataRow params) {
        // 强制指定不校验
        if (params.existsAndNotEmpty("is_check_cust_mtrl") && "n".equals(params.getString("is_check_cust_mtrl"))) {
            return;
        }

        // The customer comes from the header copy set by checkStepSelectRoCode, not from the scan.
        DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);

        // 入库单上客户编号为空
        if (wmsRoHdDto.notExistsOrIsEmpty("cust_code")) {
            return;
        }

        int ro0005 = wmsStrategyService.getRoCustCheckStrategy(params, null, null);
        if (1 == ro0005) {
            return;
        }

        String custMtrlCode = getStringOrDefaultBlank(params, "cust_mtrl_code");

        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));

        selParams.setString("cust_code", wmsRoHdDto.getString("cust_code"));
        selParams.setString("cust_mtrl_code", custMtrlCode);

        String sql;
        // 不强制校验，用户输入的客户料号如果在客户料号表里存在，那么要校验
        if (2 == ro0005) {
            // 用户未输入客户料号,不校验
            if (StringUtils.isBlank(custMtrlCode)) {
                return;
            }
            // 用户输入了客户料号
            sql = "select 1 from bs_cust_mtrltf where cust_code=:cust_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            // 客户料号表里不存在，不校验
            if (!masterDaoHelper.hasData(sql, selParams)) {
                return;
            }
        }
        // 强制校验，用户输入的客户料号必须在客户料号表里存在
        if (3 == ro0005) {
            // 用户未输入客户料号，校验报错
            if (StringUtils.isBlank(custMtrlCode)) {
                throw new BusinessException(messageHelper.get("wms.msg.0151"));
            }
            // 用户输入客户料号，查看客户料号表
            sql = "select 1 from bs_cust_mtrltf where cust_code=:cust_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            // 不存在则报错
            if (!masterDaoHelper.hasData(sql, selParams)) {
                throw new BusinessException(messageHelper.get("wms.msg.0151"));
            }
        }
        // 存在，校验用户输入的客户料号必须在客户料号表里存在
        sql = "select 1 from bs_cust_mtrltf where cust_code=:cust_code and org_code =:org_code and mtrl_code =:mtrl_code and cust_mtrl_code =:cust_mtrl_code ";
        // 不存在则报错
        if (!masterDaoHelper.hasData(sql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0152", custMtrlCode, selParams.getString("mtrl_code")));
        }
    }

    private void checkSupMtrlCode(final DataRow params) {
        // 强制指定不校验
        if (params.existsAndNotEmpty("is_check_sup_mtrl") && "n".equals(params.getString("is_check_sup_mtrl"))) {
            return;
        }

        // The supplier likewise comes from the header copy in params.
        DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);

        // 入库单上供应商编号为空
        if (wmsRoHdDto.notExistsOrIsEmpty("sup_code")) {
            return;
        }

        int ro0004 = wmsStrategyService.getRoSupCheckStrategy(params, null, null);
        if (1 == ro0004) {
            return;
        }

        String supMtrlCode = getStringOrDefaultBlank(params, "sup_mtrl_code");

        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));

        selParams.setString("sup_code", wmsRoHdDto.getString("sup_code"));
        selParams.setString("sup_mtrl_code", supMtrlCode);

        String sql;
        // 不强制校验，用户输入的供应商料号如果在供应商料号表里存在，那么要校验
        if (2 == ro0004) {
            // 用户未输入供应商料号,不校验
            if (StringUtils.isBlank(supMtrlCode)) {
                return;
            }
            // 用户输入了供应商料号
            sql = "select 1 from bs_sup_mtrltf where sup_code=:sup_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            // 供应商料号表里不存在，不校验
            if (!masterDaoHelper.hasData(sql, selParams)) {
                return;
            }
        }
        // 强制校验，用户输入的供应商料号必须在供应商料号表里存在
        if (3 == ro0004) {
            // 用户未输入供应商料号，校验报错
            if (StringUtils.isBlank(supMtrlCode)) {
                throw new BusinessException(messageHelper.get("wms.msg.0153"));
            }
            // 用户输入供应商料号，查看供应商料号表
            sql = "select 1 from bs_sup_mtrltf where sup_code=:sup_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            // 不存在则报错
            if (!masterDaoHelper.hasData(sql, selParams)) {
                throw new BusinessException(messageHelper.get("wms.msg.0153"));
            }
        }
        // 存在，校验用户输入的供应商料号必须在供应商料号表里存在
        sql = "select 1 from bs_sup_mtrltf where sup_code=:sup_code and org_code =:org_code and mtrl_code =:mtrl_code and sup_mtrl_code =:sup_mtrl_code ";

        if (!masterDaoHelper.hasData(sql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0154", supMtrlCode, selParams.getString("mtrl_code")));
        }
    }

    /**
     * 是否采集箱号/托盘号
     * 
     * @param params
     * @return
     * true:采集箱号/托盘号
     * false:不采集箱号/托盘号
     */
	public boolean isCollectLpn(DataRow params) {
		
		// LPN collection defaults to yes when collect_lpn is absent; an existing but null key
		// falls back to n.
		String isCollectLpn = "y";
		if(params.exists("collect_lpn")) {
			isCollectLpn = DataRowUtils.getStringOrDef(params, "collect_lpn", "n");
		}
		
		// At the scan_ext_lpn step with no collect_lpn choice, the answer is no. Example: absent
		// collect_lpn at another step gives true.
		if ("scan_ext_lpn".equals(PdaUtils.getCurrentStep(params)) &&  params.notExistsOrIsEmpty("collect_lpn")){
			//扫码外部箱号不逐个出现选是否采集箱号/托盘号的场合
			return false;
		}
		if ("y".equals(isCollectLpn)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否扫描序列号
	 * @param params
	 * @return
	 */
	public boolean isCollectSn(DataRow params) {
		
		// Serial collection is off unless collect_sn is exactly y.
		String isCollectSn = "";
		if(params.existsAndNotEmpty("collect_sn")) {
			isCollectSn = params.getString("collect_sn");
		}
		if ("y".equals(isCollectSn)) {
			return true;
		} else {
			return false;
		}
	}

	/** 步骤：扫描数量的合法性检查 **/
	public void checkStepScanMtrlQty(DataRow params) {
		
		// SN scans under is_rma_sn count as one unit each and skip the sign and integer tests.
		BigDecimal lpnQty = BigDecimal.ONE;
		
		if(params.notExistsOrIsEmpty("is_rma_sn")) {
			lpnQty = params.getNumeric("lpn_qty");
			
			// A zero or negative quantity is rejected; the plain-string form strips trailing
			// zeros, so 0.00 prints as 0.
			if(lpnQty.compareTo(BigDecimal.ZERO) <= 0) {
				if(isCollectSn(params)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0945", lpnQty.stripTrailingZeros().toPlainString()));
				}
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0167", messageHelper.get("wms.msg.1223"), lpnQty.stripTrailingZeros().toPlainString()));
			}
			
			// Serial quantities must be whole numbers. Example: 2.5 compared with its long value 2
			// differs, giving wms.msg.0946.
			if(isCollectSn(params) && lpnQty.compareTo(new BigDecimal(lpnQty.longValue())) != 0 ) {
				if(isCollectSn(params)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0946", lpnQty.stripTrailingZeros().toPlainString()));
				}
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0193", lpnQty.stripTrailingZeros().toPlainString()));
			}
		}
		
		// The SKU chosen in checkMtrlSkuCode decides which lines the remainder is taken from.
		String selectMtrlDtSkuCode = "";
		if(params.existsAndNotEmpty("select_mtrl_dt_sku_code")) {
			selectMtrlDtSkuCode = params.getString("select_mtrl_dt_sku_code");
		}
		
		DataRow selParams = DataRowImpl.create();
		selParams.setString("org_code", params.getString("org_code"));
		selParams.setString("mtrl_code", params.getString("mtrl_code"));
		selParams.setString("ro_code", params.getString("ro_code"));
		selParams.setString("sku_code", selectMtrlDtSkuCode);
		
		//判断单据的处理策略
		int ro0002 = wmsStrategyService.getRoProcessStrategy(params,null,null);
		//减除数量
		BigDecimal subtractNum = BigDecimal.ZERO;
		// Strategy 1: the remainder is the sum of ordered plus given minus accepted over lines
		// without a SKU, or lines with the chosen SKU, or all lines when the material does not use
		// SKUs.
		if(1 == ro0002) {
			//不检验合格状态
			String sql = "select mtrl_code,sum(m_qty +g_qty -ac_qty ) sub_qty from wms_ro_mtrl_dt where ro_code=:ro_code and org_code =:org_code and mtrl_code =:mtrl_code and sku_code is null group by mtrl_code";
			//sku_code
			if(StringUtils.isNotBlank(selectMtrlDtSkuCode)) {
				sql = "select mtrl_code,sum(m_qty +g_qty -ac_qty ) sub_qty from wms_ro_mtrl_dt where ro_code=:ro_code and org_code =:org_code and mtrl_code =:mtrl_code and sku_code =:sku_code group by mtrl_code";
			}
			//RO物料是否使用SKU
			if(!isMtrlUseSku(params)) {
				sql = "select mtrl_code,sum(m_qty +g_qty -ac_qty ) sub_qty from wms_ro_mtrl_dt where ro_code=:ro_code and org_code =:org_code and mtrl_code =:mtrl_code group by mtrl_code";
				selectMtrlDtSkuCode = null;
			}
			// The grouped query returns one row per material, and its remainder is compared with
			// the quantity.
			DataRow subRow = masterDaoHelper.selectOne(sql,selParams);
			subtractNum = subRow.getNumeric("sub_qty");
			// Example: a quantity of 12 against a remainder of 10 fails, with SKU-specific and
			// SN-specific variants of the message.
			if(lpnQty.compareTo(subtractNum) > 0 ) {
				if(isCollectSn(params)) {
					if(StringUtils.isBlank(selectMtrlDtSkuCode)) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0169", params.getString("mtrl_code"),lpnQty,subRow.getNumeric("sub_qty").stripTrailingZeros().toPlainString()));
					} else {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0170", params.getString("mtrl_code"),selectMtrlDtSkuCode,lpnQty,subRow.getNumeric("sub_qty").stripTrailingZeros().toPlainString()));
					}
				}
				if(StringUtils.isBlank(selectMtrlDtSkuCode)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0163", params.getString("mtrl_code"),lpnQty,subRow.getNumeric("sub_qty").stripTrailingZeros().toPlainString()));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0168", params.getString("mtrl_code"),selectMtrlDtSkuCode,lpnQty,subRow.getNumeric("sub_qty").stripTrailingZeros().toPlainString()));
				}
			}
		}else {
			//检验合格状态了
			String sql = "select smqc_ok_qty ,ac_qty from wms_ro_mtrl_dt where ro_code=:ro_code and org_code =:org_code and mtrl_code =:mtrl_code and sku_code is null";
			//sku_code
			if(params.existsAndNotEmpty("sku_code")) {
				sql = "select smqc_ok_qty ,ac_qty from wms_ro_mtrl_dt where ro_code=:ro_code and org_code =:org_code and mtrl_code =:mtrl_code and sku_code =:sku_code ";
				DataTable dataTable = masterDaoHelper.select(sql,selParams);
				if(dataTable.isEmpty()) {
					//按sku查无数据时不限sku
					sql = "select smqc_ok_qty ,ac_qty from wms_ro_mtrl_dt where ro_code=:ro_code and org_code =:org_code and mtrl_code =:mtrl_code";
				}
			}
			//RO物料是否使用SKU
			if(!isMtrlUseSku(params)) {
				sql = "select smqc_ok_qty ,ac_qty from wms_ro_mtrl_dt where ro_code=:ro_code and org_code =:org_code and mtrl_code =:mtrl_code";
				//置空
				selectMtrlDtSkuCode = null;
			}
			// Sums are built row by row; okQty and ngQty total the approved and accepted
			// quantities.
			DataTable dataTable = masterDaoHelper.select(sql,selParams);
			BigDecimal okQty = BigDecimal.ZERO;
			BigDecimal ngQty = BigDecimal.ZERO;
			for(DataRowImpl dtRow : (List<DataRowImpl>) (List) dataTable.getRows()) {
				subtractNum = subtractNum.add(dtRow.getNumeric("smqc_ok_qty").subtract(dtRow.getNumeric("ac_qty")));
				okQty = okQty.add(dtRow.getNumeric("smqc_ok_qty"));
				ngQty = ngQty.add(dtRow.getNumeric("ac_qty"));
			}
			// No approved quantity at all: wms.msg.0164 when nothing was accepted yet,
			// wms.msg.0165 otherwise.
			if(okQty.compareTo(BigDecimal.ZERO) <= 0) {
				if(ngQty.compareTo(BigDecimal.ZERO) == 0) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0164", params.getString("mtrl_code")));
				}else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0165", params.getString("mtrl_code")));
				}
			}
			
			// Example: approved 8 and accepted 5 leave 3, so a quantity of 4 fails.
			if(lpnQty.compareTo(subtractNum) > 0 ) {
				if(isCollectSn(params)) {
					if(StringUtils.isBlank(selectMtrlDtSkuCode)) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0172", params.getString("mtrl_code"),lpnQty.stripTrailingZeros().toPlainString(),subtractNum.stripTrailingZeros().toPlainString()));
					} else {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0173", params.getString("mtrl_code"),selectMtrlDtSkuCode,lpnQty.stripTrailingZeros().toPlainString(),subtractNum.stripTrailingZeros().toPlainString()));
					}
				}
				if(StringUtils.isBlank(selectMtrlDtSkuCode)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0166", params.getString("mtrl_code"),lpnQty.stripTrailingZeros().toPlainString(),subtractNum.stripTrailingZeros().toPlainString()));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0171", params.getString("mtrl_code"),selectMtrlDtSkuCode,lpnQty.stripTrailingZeros().toPlainString(),subtractNum.stripTrailingZeros().toPlainString()));
				}
			}
		}
	}

	/** 步骤：扫描SN码 **/
	public void checkStepScanSn(DataRow params) {
		// The previous SN is removed so this scan's SN is derived again from its QR code.
		params.remove("sn");
		
		List<String> snList = new ArrayList<>();//SN集合
		List<String> snQrcodeList = new ArrayList<>();//SN_QRCODE集合
		// sn_list and sn_qrcode_list carry the SNs accepted by earlier calls; both lists are kept
		// in step by index.
		if(params.exists("sn_list")) {
			snList = params.getObject("sn_list", List.class);
			snQrcodeList = params.getObject("sn_qrcode_list", List.class);
		}
		
		// is_rma_sn marks the SN pass for checkAnalysisLpnData and the quantity check; it is
		// removed again once the SN is accepted.
		params.setString("is_rma_sn", "y");// 逆卸采集序列号,无需检查
		// An RMA return resolves the SN through checkRmaSn and then checks stock and registration
		// rules.
		if(params.existsAndNotEmpty("rma_code")) {
			//检查RMA单的合法性
			checkRmaSn(params);
			
			this.checkRoAndStockAttr(params);
		}else {
			//品牌标准码解析
			checkProductSn(params);
			
			//检查LPN在wms_ro_lpn_dt是否存在 扫描模式是否为标准模式
			String sql = "select ro_code,scan_mode from (\n"
					+ "  select ro_code,scan_mode,created_date from wms_ro_lpn_dt where lpn=:sn and org_code=:org_code and ro_code=:ro_code\n"
					+ "  union all \n"
					+ "  select ro_code,scan_mode,created_date from wms_ro_lpn_dt where ext_lpn=:sn and org_code=:org_code and ro_code=:ro_code\n"
					+ ") a\n"
					+ "order by created_date desc";
			// Otherwise, after product SN analysis, a newest row on this RO with the SN as lpn or
			// ext_lpn must be pre-registered (scan_mode 1).
			DataRow lpnDtRow = masterDaoHelper.selectOne(sql,params);
			if(lpnDtRow != null && 1 != lpnDtRow.getInt("scan_mode")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0192", params.getString("sn")));
			}
		}
		
		String sn = params.getString("sn");
		// Serial numbers already in the SN tree are rejected.
		checkLpnInBsSnTree(params, sn);
		
		//检查SN码和LPN号是否相等
		if(params.existsAndNotEmpty("lpn") && params.getString("lpn").equals(params.getString("sn"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0188"));
		}
		
		//sn重复码校验
		if(snList.contains(sn)){
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0186",sn));
		}
		//当外箱二维码为空时才执行后续校验
		if(params.notExistsOrIsEmpty("lpn_qrcode")){
			//物料码解析
			this.checkStepScanMtrlCode(params);

			//供应商检查
			int ro0004 = wmsStrategyService.getRoSupCheckStrategy(params,null,null);
			// The per-SN material and attribute checks below run only when no LPN QR code is
			// present, because an LPN scan already checked them.
			if(params.existsAndNotEmpty("sup_code") && 1 != ro0004 ) {
				//检测是否有数据，有则不在检测
				if(this.isCheckSupMtrlCode(params,ro0004)) {
					return;
				}
				//供应商料号检查
				this.checkSupMtrlCode(params);
			}
			//客户料号检查
			int ro0005 = wmsStrategyService.getRoCustCheckStrategy(params,null,null);
			if(params.existsAndNotEmpty("cust_code") && 1 != ro0005 ) {
				//检测是否有数据，有则不在检测
				if(this.isCheckCustMtrlCode(params,ro0005)) {
					return;
				}
				//客户料号检查
				this.checkCustMtrlCode(params);
			}
			//制造商料号检查
			int ro0006 = wmsStrategyService.getRoMfCheckStrategy(params,null,null);
			if(params.existsAndNotEmpty("mf_code") && 1 != ro0006 ) {
				//是否检查过，是则不再进行后续校验
				if(this.isCheckMfMtrlCode(params,ro0006)) {
					return;
				}
				//制造商料号检查
				this.checkMfMtrlCode(params);
			}
			//生产日期格式化
			this.setMfdDateFormat(params);
			//保质期过期管控
			this.checkOverExpirateDateManage(params);
			//物料储位最大存放量管控
			this.checkOverMaxStockManage(params);
			//抽检管控
			this.checkRcMtrl(params);
			//物料SKU检查
			if("y".equals(params.getString("is_show_sku_code"))){
				// A shown SKU that was not sent ends the checks for this SN.
				if(params.notExists("sku_code")){
					//sku不存在时不做后续检验
					return ;
				}
				this.checkMtrlSkuCode(params);
			}
			//扫码数量检查
			this.checkStepScanMtrlQty(params);
		}
		// The SN and its QR code are appended only after every check passed, keeping both lists
		// the same length.
		snList.add(sn);
		//SN集合保存至上下文里
		params.setObject("sn_list", snList);
		params.remove("is_rma_sn");
		//SN_QRCODE集合保存至上下文里
		snQrcodeList.add(params.getString("sn_qrcode"));
		params.setObject("sn_qrcode_list", snQrcodeList);
		//首次解析sn码且无lpn时
		if(snList.size() == 1 && params.notExistsOrIsEmpty("lpn")) {
			this.checkProdRoMtrlPointToMo(params);
		}
		
	}

	/**
	 * Decides whether an LPN or SN may be received again and records the result as
	 * is_can_repeat_rma_ro for later steps.
	 */
	private void checkRoAndStockAttr(DataRow params) {
		String mtrlCode = params.getString("mtrl_code");
		boolean isCanRepeatRmaRo = false;
		if(params.existsAndNotEmpty("is_can_repeat_rma_ro")){
			isCanRepeatRmaRo = "y".equals(params.getString("is_can_repeat_rma_ro"));
		}
		// LPN rules: valid stock blocks reuse unless an RMA is present and the stock row is used
		// up.
		if(params.existsAndNotEmpty("lpn")){

			//获取有效的LPN库存
			DataRow bsLpnStockDto = this.getValidBsLpnStockDto(params);
			if(bsLpnStockDto != null) {
				if(params.notExistsOrIsEmpty("rma_code")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180",params.getString("lpn")));
				}
				// Positive stock always blocks reuse, even with an RMA.
				if(bsLpnStockDto.getNumeric("lpn_qty").compareTo(BigDecimal.ZERO) > 0) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180",params.getString("lpn")));
				}
				//可耗尽且物料与RMA一致
				if( params.existsAndNotEmpty("rma_code") && 2 == bsLpnStockDto.getInt("loc_stat")
						&& "y".equals(bsLpnStockDto.getString("is_useup")) && StringUtils.equals(bsLpnStockDto.getString("mtrl_code"),mtrlCode) ){
					// 合格状态非合格时允许再次使用
					if(1 != bsLpnStockDto.getInt("qlty_stat")){
						// Reuse is allowed only when there is an RMA, the stock row has loc_stat
						// 2, it is marked used up, it holds the same material, and its quality
						// state is not 1.
						isCanRepeatRmaRo = true;
					}
				}
				if(!isCanRepeatRmaRo) {
					if( this.isSrcBox(params) ){
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0986",params.getString("box_lpn"),params.getString("lpn")));
					}else{
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180",params.getString("lpn")));
					}
				}
			}

			//检查lpn是否已登记使用
			String sql = "select 1 from bs_lpn_reg where lpn=:lpn and is_lpn_used='y' ";
			// An LPN registered as used blocks reuse unless reuse was allowed above.
			if(masterDaoHelper.hasData(sql,params) && !isCanRepeatRmaRo) {
				if(this.isSrcBox(params)){
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0987",params.getString("box_lpn"),params.getString("lpn")));
				}else{
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0181",params.getString("lpn")));
				}
			}
			//检查LPN在wms_ro_lpn_dt是否存在 扫描模式是否为标准模式
			sql = "select ro_code,scan_mode,ro_lpn_stat from (\n"
					+ "  select ro_code,scan_mode,created_date,ro_lpn_stat from wms_ro_lpn_dt where lpn=:lpn\n"
					+ "and exists (\n"
					+ "  select 1 from wms_ro_hd \n"
					+ "  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n"
					+ "  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n"
					+ "  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n"
					+ ")"
					+ "  union all \n"
					+ "  select ro_code,scan_mode,created_date,ro_lpn_stat from wms_ro_lpn_dt where ext_lpn=:lpn\n"
					+ "and exists (\n"
					+ "  select 1 from wms_ro_hd \n"
					+ "  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n"
					+ "  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n"
					+ "  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n"
					+ ")"
					+ ") a\n"
					+ "order by created_date desc";
			// Checks the newest live RO row holding the LPN as lpn or ext_lpn.
			DataRow lpnDtRow = masterDaoHelper.selectOne(sql,params);
			// On this RO, a non-pre-registered row always blocks; on another RO it blocks unless
			// reuse is allowed or the row is in state 4.
			if(lpnDtRow != null && 1 != lpnDtRow.getInt("scan_mode")) {
				if(lpnDtRow.getString("ro_code").equals(params.getString("ro_code"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175",params.getString("lpn")));
				}else {
					if(!isCanRepeatRmaRo) {
						if(4 != lpnDtRow.getInt("ro_lpn_stat")) {
							throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175",params.getString("lpn")));
						}
					}
				}
			}
			// 有RMA单且无有效库存时允许重复使用
			if(bsLpnStockDto == null && params.existsAndNotEmpty("rma_code")){
				isCanRepeatRmaRo = true;
			}
		}
		// SN rules repeat the LPN rules with SN-specific messages, without requiring an RMA for
		// the used-up exception.
		if(params.existsAndNotEmpty("sn")){

			DataRow selParams = DataRowImpl.create();
			selParams.setString("lpn", params.getString("sn"));
			selParams.setString("org_code", params.getString("org_code"));

			//获取有效的LPN库存
			DataRow bsLpnStockDto = this.getValidBsLpnStockDto(selParams);
			if(bsLpnStockDto != null) {
				if(bsLpnStockDto.getNumeric("lpn_qty").compareTo(BigDecimal.ZERO) > 0) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180",params.getString("sn")));
				}
				//可耗尽且物料与RMA一致
				if( 2 == bsLpnStockDto.getInt("loc_stat")
						&& "y".equals(bsLpnStockDto.getString("is_useup")) && StringUtils.equals(bsLpnStockDto.getString("mtrl_code"),mtrlCode) ){
					if(1 != bsLpnStockDto.getInt("qlty_stat")){
						isCanRepeatRmaRo = true;
					}
				}
				if(!isCanRepeatRmaRo) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0189",params.getString("sn")));
				}
			}
			//检查sn是否已登记使用
			String sql = "select 1 from bs_lpn_reg where lpn=:lpn and is_lpn_used='y' ";
			if(masterDaoHelper.hasData(sql,selParams) && !isCanRepeatRmaRo) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0190",params.getString("sn")));
			}
			//检查LPN在wms_ro_lpn_dt是否存在 扫描模式是否为标准模式
			sql = "select ro_code,scan_mode,ro_lpn_stat from (\n"
					+ "  select ro_code,scan_mode,created_date,ro_lpn_stat from wms_ro_lpn_dt where lpn=:lpn \n"
					+ "and exists (\n"
					+ "  select 1 from wms_ro_hd \n"
					+ "  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n"
					+ "  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n"
					+ "  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n"
					+ ")"
					+ "  union all \n"
					+ "  select ro_code,scan_mode,created_date,ro_lpn_stat from wms_ro_lpn_dt where ext_lpn=:lpn \n"
					+ "and exists (\n"
					+ "  select 1 from wms_ro_hd \n"
					+ "  where wms_ro_hd.org_code =wms_ro_lpn_dt.org_code \n"
					+ "  and wms_ro_hd.ro_code =wms_ro_lpn_dt.ro_code\n"
					+ "  and coalesce(wms_ro_hd.ro_audit_stat,0) <> 3 \n"
					+ ")"
					+ ") a\n"
					+ "order by created_date desc";
			DataRow lpnDtRow = masterDaoHelper.selectOne(sql,selParams);
			if(lpnDtRow != null && 1 != lpnDtRow.getInt("scan_mode")) {
				if(lpnDtRow.getString("ro_code").equals(params.getString("ro_code"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0192",params.getString("sn")));
				}else {
					if(!isCanRepeatRmaRo) {
						if(4 != lpnDtRow.getInt("ro_lpn_stat")) {
							throw new BusinessException(messageHelper.getAsFormat("wms.msg.0192",params.getString("sn")));
						}
					}
				}
			}
		}

		//扫描模式校验
		checkHelper.checkData("wms_ro_hd",params,17409L);
		// 物料抽检信息检查
		checkHelper.checkData("bs_mtrl",params,8193L);

		// Written back so later checks and the next call see the decision.
		params.setString("is_can_repeat_rma_ro",isCanRepeatRmaRo?"y":"n");
	}

	/**
	 *	根据lpn_lock_type来获取可用的lpn_stock对象
	 * @param params
	 * @return
	 */
	public DataRow getValidBsLpnStockDto(DataRow params){
		// Lock type 3 stock is treated as not present, so callers see null.
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock",params,140737488355328L);
		if(bsLpnStockRow != null && 3 != bsLpnStockRow.getInt("lpn_lock_type")) {
			return bsLpnStockRow;
		}
		return null;
	}

	private void checkProductSn(DataRow params) {
		
		// 取物料二维码为sn
		String snQrcode = params.getString("sn_qrcode");

		// With an LPN present, the raw SN QR code is used as the SN without analysis.
		if (params.existsAndNotEmpty("lpn")){
			params.setString("sn", snQrcode);
			return ;
		}

		// Otherwise the raw code is checked, analysed into an SN, and the resulting SN is checked
		// again.
		this.checkProductSnInStore(params,snQrcode);
		
		this.checkAndAnalysisQrcode(params);

		this.checkProductSnInStore(params,params.getString("sn"));
	}

	/**
	 * 判断sn是否在bs_sn_tree中存在，存在则报错
	 */
	public void checkLpnInBsSnTree(DataRow params,String lpn){
		// Any SN-tree entry for the code blocks the scan, with box-menu wording when applicable.
		DataRow selParams = DataRowImpl.create();
		selParams.setString("lpn", lpn);
		selParams.setString("org_code", params.getString("org_code"));
		
		String sql = "select 1 from bs_sn_tree where lpn=:lpn ";
		if(masterDaoHelper.hasData(sql,selParams)) {
			if( this.isSrcBox(params) ){
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0986",params.getString("box_lpn"),lpn));
			}else{
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180",lpn));
			}		
		}
	}

    /**
     * 检验产品sn是否在库
     *
     * @param params
     */
    private void checkProductSnInStore(DataRow params, String sn) {
        // An SN is rejected if it is in valid stock, in the SN tree, registered as RMA, or
        // registered as used.
        DataRow selParams = DataRowImpl.create();
        selParams.setString("lpn", sn);
        selParams.setString("org_code", params.getString("org_code"));
        DataRow bsLpnStockDto = this.getValidBsLpnStockDto(selParams);
        if (bsLpnStockDto != null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0189", sn));
        }
        String sql = "select 1 from bs_sn_tree where lpn=:lpn ";
        if (masterDaoHelper.hasData(sql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0189", sn));
        }
        DataRow bsLpnRegDto = checkHelper.checkData("bs_lpn_reg", selParams, 0L);
        if (bsLpnRegDto != null) {
            if ("y".equals(bsLpnRegDto.getString("is_rma"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0182", bsLpnRegDto.getString("lpn")));
            } else if ("y".equals(bsLpnRegDto.getString("is_lpn_used"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0190", bsLpnRegDto.getString("lpn")));
            }
        }
    }

    /**
     * 校验RMA的sn，依次从库存、厂商sn树、lpn注册、退货lpn明细或条码解析中取得sn信息
     */
    private void checkRmaSn(DataRow params) {
        // Resolves the RMA SN from, in order: stock, manufacturing SN tree, LPN registration, this
        // organisation's RO LPN rows, and finally barcode analysis.
        String snQrcode = params.getString("sn_qrcode");
        String mtrlCode = this.getStringOrDefaultBlank(params, "mtrl_code");
        DataRow selParams = DataRowImpl.create();
        selParams.setString("lpn", params.getString("sn_qrcode"));
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", mtrlCode);
        // mtrl_code is "" when not yet known; with an LPN QR code present it must equal each
        // source's material.
        DataRow bsLpnStockDto = this.getValidBsLpnStockDto(selParams);
        if (bsLpnStockDto != null) {
            selParams.setString("mtrl_code", bsLpnStockDto.getString("mtrl_code"));
            DataRow mtrlDto = checkHelper.checkData("bs_mtrl", selParams, 1L);
            // Materials of ptype 1 still in stock cannot come back as RMA SNs (wms.msg.0189).
            if (1 == mtrlDto.getInt("mtrl_ptype")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0189", bsLpnStockDto.getString("lpn")));
            }
            // With an LPN QR code only the material and SN are taken; without one, the source's
            // attributes are copied as well.
            if (params.existsAndNotEmpty("lpn_qrcode")) {
                if (!mtrlCode.equals(bsLpnStockDto.getString("mtrl_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0183", bsLpnStockDto.getString("mtrl_code"), mtrlCode));
                }
                params.setString("mtrl_code", bsLpnStockDto.getString("mtrl_code"));
                params.setString("sn", bsLpnStockDto.getString("lpn"));
            } else {
                params.setString("sn", bsLpnStockDto.getString("lpn"));
                BsUtils.copyNotBlankValue(bsLpnStockDto, params, new String[]{"mtrl_code", "cust_code", "mf_code", "sup_code", "lotno", "erp_lotno", "dc", "mf_code", "mf_mtrl_code", "mf_date", "po_code", "cust_mtrl_code", "sup_mtrl_code", "sku_code"});
            }
            return;
        }
        String sql = "select mn_inc from bs_mn_sn_tree where lpn=:lpn ";
        DataRow bsMnSnTreeDto = masterDaoHelper.selectOne(sql, selParams);
        // A manufacturing SN-tree entry is resolved through its LPN record.
        if (bsMnSnTreeDto != null) {
            DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", bsMnSnTreeDto, 1L);
            selParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
            if (bsMnLpnRow != null) {
                if (params.existsAndNotEmpty("lpn_qrcode")) {
                    if (!mtrlCode.equals(bsMnLpnRow.getString("mtrl_code"))) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0183", bsMnLpnRow.getString("mtrl_code"), mtrlCode));
                    }
                    params.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
                    params.setString("sn", selParams.getString("lpn"));
                } else {
                    params.setString("sn", selParams.getString("lpn"));
                    BsUtils.copyNotBlankValue(bsMnLpnRow, params, new String[]{"mtrl_code", "lotno", "erp_lotno", "dc", "mf_code", "mf_mtrl_code", "mf_date", "po_code", "cust_mtrl_code", "sup_mtrl_code", "sku_code"});
                }
                return;
            }
        }
        DataRow bsLpnRegDto = checkHelper.checkData("bs_lpn_reg", selParams, 0L);
        if (bsLpnRegDto != null) {
            // A registration not flagged as RMA is rejected (wms.msg.0184).
            if ("n".equals(bsLpnRegDto.getString("is_rma"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0184", bsLpnRegDto.getString("lpn")));
            }
            if (params.existsAndNotEmpty("lpn_qrcode")) {
                if (!mtrlCode.equals(bsLpnRegDto.getString("mtrl_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0183", bsLpnRegDto.getString("mtrl_code"), mtrlCode));
                }
                params.setString("mtrl_code", bsLpnRegDto.getString("mtrl_code"));
                params.setString("sn", bsLpnRegDto.getString("lpn"));
            } else {
                params.setString("sn", bsLpnRegDto.getString("lpn"));
                BsUtils.copyNotBlankValue(bsLpnRegDto, params, new String[]{"mtrl_code", "cust_code", "mf_code", "sup_code", "lotno", "erp_lotno", "dc", "mf_code", "mf_mtrl_code", "mf_date", "po_code", "cust_mtrl_code", "sup_mtrl_code", "sku_code"});
            }
            // A missing SN QR code is filled with the resolved SN.
            if (params.notExistsOrIsEmpty("sn_qrcode")) {
                params.setString("sn_qrcode", params.getString("sn"));
            }
            return;
        }
        sql = "select lpn,scan_mode,mtrl_code,cust_code, mf_code, sup_code, lotno\n, erp_lotno, dc, mf_mtrl_code, mf_date, cust_mtrl_code, sup_mtrl_code, sku_code \n, ro_lpn_stat \n, ro_code \nfrom wms_ro_lpn_dt \nwhere org_code=:org_code and du_code=:sn_qrcode \norder by created_date desc";
        DataRow wmsRoLpnDtRow = masterDaoHelper.selectOne(sql, params);
        if (wmsRoLpnDtRow == null) {
            this.checkAndAnalysisQrcode(params);
        } else {
            String lpn = wmsRoLpnDtRow.getString("lpn");
            // A non-pre-registered row that is not in state 4 blocks the SN unless its RO is
            // cancelled (audit 3).
            if (1 != wmsRoLpnDtRow.getInt("scan_mode") && 4 != wmsRoLpnDtRow.getInt("ro_lpn_stat")) {
                DataRow hdCheckParams = DataRowImpl.create();
                hdCheckParams.setString("org_code", params.getString("org_code"));
                hdCheckParams.setString("ro_code", wmsRoLpnDtRow.getString("ro_code"));
                DataRow snRoHdDto = checkHelper.checkData("wms_ro_hd", hdCheckParams, 1L);
                if (3 != snRoHdDto.getInt("ro_audit_stat")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175", lpn));
                }
            }
            if (params.existsAndNotEmpty("lpn_qrcode")) {
                if (!mtrlCode.equals(wmsRoLpnDtRow.getString("mtrl_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0183", wmsRoLpnDtRow.getString("mtrl_code"), mtrlCode));
                }
                params.setString("mtrl_code", wmsRoLpnDtRow.getString("mtrl_code"));
                params.setString("sn", wmsRoLpnDtRow.getString("lpn"));
            } else {
                params.setString("sn", wmsRoLpnDtRow.getString("lpn"));
                BsUtils.copyNotBlankValue(wmsRoLpnDtRow, params, new String[]{"mtrl_code", "cust_code", "mf_code", "sup_code", "lotno", "erp_lotno", "dc", "mf_mtrl_code", "mf_date", "cust_mtrl_code", "sup_mtrl_code", "sku_code"});
            }
        }
        // Nothing resolved an SN: wms.msg.0178 names the scanned code.
        if (params.notExistsOrIsEmpty("sn")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0178", snQrcode));
        }
        // The resolved SN must finally be registered as RMA with a known material; an unregistered
        // SN fails with wms.msg.0191.
        selParams.setString("lpn", params.getString("sn"));
        bsLpnRegDto = checkHelper.checkData("bs_lpn_reg", selParams, 0L);
        if (bsLpnRegDto != null) {
            if ("n".equals(bsLpnRegDto.getString("is_rma"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0184", bsLpnRegDto.getString("lpn")));
            }
            if (params.notExistsOrIsEmpty("mtrl_code") && bsLpnRegDto.notExistsOrIsEmpty("mtrl_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0578", params.getString("sn")));
            }
            return;
        }
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0191", selParams.getString("lpn")));
    }

    /**
     * <功能描述> 自动解析条码
     */
    private void checkAndAnalysisQrcode(DataRow params) {
        // Collects analysis rules from the RO's supplier first and then its customer, both when
        // present, falling back to the system default.
        DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);
        List<String> qrcodeCodes = new ArrayList<>();
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(wmsRoHdDto, selParams, new String[]{"org_code", "sup_code", "cust_code"});
        if (wmsRoHdDto.existsAndNotEmpty("sup_code")) {
            DataRow supRow = checkHelper.checkData("bs_sup", selParams, 1L);
            if (supRow.existsAndNotEmpty("lpn_barcode_ana_code")) {
                qrcodeCodes.add(supRow.getString("lpn_barcode_ana_code"));
            }
        }
        if (wmsRoHdDto.existsAndNotEmpty("cust_code")) {
            DataRow custRow = checkHelper.checkData("bs_cust", selParams, 1L);
            if (custRow.existsAndNotEmpty("lpn_barcode_ana_code")) {
                qrcodeCodes.add(custRow.getString("lpn_barcode_ana_code"));
            }
        }
        if (qrcodeCodes.isEmpty()) {
            qrcodeCodes.add(wmsStrategyService.getBsPrmLpnQrcodeAnalysisRuleStrategy(params, null));
        }
        String businessExceptionMsg = "";
        // Each rule's analysis errors are not caught and end the method. Each successful result
        // goes through checkAnalysisLpnData, so a later rule overwrites fields set by an earlier
        // one.
        for (String qrcodeCode : qrcodeCodes) {
            DataRow anaParams = DataRowImpl.create();
            anaParams.setString("lpn_qrcode", params.getString("sn_qrcode"));
            anaParams.setString("qrcode_code", qrcodeCode);
            DataRow anaDataRow = bsIdQrcodeService.analysisLpnQrcodeData(anaParams);
            if (wmsRoHdDto.existsAndNotEmpty("sup_code") && anaDataRow.existsAndNotEmpty("sup_code") && !wmsRoHdDto.getString("sup_code").equals(anaDataRow.getString("sup_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0176", anaDataRow.getString("lpn"), anaDataRow.getString("sup_code"), wmsRoHdDto.getString("sup_code")));
            }
            // A missing analysed supplier or customer inherits the RO's; a conflicting one raises
            // wms.msg.0176 or wms.msg.0177.
            if (anaDataRow.notExistsOrIsEmpty("sup_code") && wmsRoHdDto.existsAndNotEmpty("sup_code")) {
                //如果解析不到供应商，则取退货单的供应商
                anaDataRow.setString("sup_code", wmsRoHdDto.getString("sup_code"));
            }
            if (wmsRoHdDto.existsAndNotEmpty("cust_code") && anaDataRow.existsAndNotEmpty("cust_code") && !wmsRoHdDto.getString("cust_code").equals(anaDataRow.getString("cust_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0177", anaDataRow.getString("lpn"), anaDataRow.getString("cust_code"), wmsRoHdDto.getString("cust_code")));
            }
            if (anaDataRow.notExistsOrIsEmpty("cust_code") && wmsRoHdDto.existsAndNotEmpty("cust_code")) {
                anaDataRow.setString("cust_code", wmsRoHdDto.getString("cust_code"));
            }
            checkAnalysisLpnData(anaDataRow, params);
        }
        // After analysis the SN must be set; otherwise wms.msg.0178 names the SN QR code.
        if (params.notExistsOrIsEmpty("sn")) {
            if (StringUtils.isNotBlank(businessExceptionMsg)) {
                throw new BusinessException(businessExceptionMsg);
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0178", params.getString("sn_qrcode")));
            }
        }
    }

    /**
     * <功能描述> 根据Lpn退货
     *
     * @param params
     */
    @MasterTransactional
    public void saveByLpn(DataRow params) {
        // The save mode follows the same priority as the checks: SN list, then LPN, then material.
        if (params.existsAndNotNull("sn_list")) {
            this.saveByScanSn(params);
        } else if (params.existsAndNotEmpty("lpn")) {
            this.saveByScanLpn(params);
        } else {
            this.saveByScanMtrlCode(params);
        }
        // Runs after the rows are written, because it reads the updated line states and
        // insert_wms_ro_lpn_dt.
        this.updateWmsRoHdRoStatAndScfm(params);
        // The save hook gets the same ro_menu_src default as the check hook.
        this.checkHelper.checkCustomInterfaceCall(() -> {
            if (params.notExists("ro_menu_src")) {
                params.setInt("ro_menu_src", 1);
            }
            this.wmsServiceIntercept.wmsSaveDataForRoApi(params);
        });
    }

    //根据物料编码全退
    private void saveByScanMtrlCode(DataRow params) {

        // A material-only scan uses the LPN save path with empty lpn, which setWmsRoLpnDtRow
        // records as scan_mode 4.
        this.saveByScanLpn(params);
    }

    public void updateWmsRoHdRoStatAndScfm(DataRow params) {
        // Only org_code, ro_code and mtrl_code go into the state queries.
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"org_code", "ro_code", "mtrl_code"});
        String sql = "select 1 from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and mtrl_ro_stat =1";
        // Open lines remain: when none of them is of the scanned management kind, lpn_ro_success=y
        // tells the client this kind is done. No open lines sets hd_ro_success=y.
        if (masterDaoHelper.hasData(sql, selParams)) {
            StringBuilder query = new StringBuilder();
            query.append("select 1 from wms_ro_mtrl_dt\n");
            query.append("inner join bs_mtrl on bs_mtrl.org_code =wms_ro_mtrl_dt.org_code and bs_mtrl.mtrl_code =wms_ro_mtrl_dt.mtrl_code \n");
            if (params.existsAndNotEmpty("is_mtrl_manage") && "y".equals(params.getString("is_mtrl_manage"))) {
                query.append("and mg_type in (2,3)\n");
            } else {
                query.append("and mg_type =1\n");
            }
            query.append("where wms_ro_mtrl_dt.org_code =:org_code and ro_code =:ro_code and mtrl_ro_stat =1\n");
            if (!masterDaoHelper.hasData(query.toString(), selParams)) {
                params.setString("lpn_ro_success", "y");
            }
        } else {
            params.setString("hd_ro_success", "y");
        }
        // The header closes (ro_stat 1 to 2) only when no line is open and every line has
        // smqc_stat 2; the old_ entries hold the current values of the header row.
        sql = "select 1 from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and (mtrl_ro_stat =1 or smqc_stat !=2)";
        if (!masterDaoHelper.hasData(sql, selParams)) {
            DataRow updateParams = DataRowImpl.create();
            updateParams.setObject("ro_stat", 2);
            updateParams.setObject("old_ro_stat", 1);
            updateParams.setObject("old_org_code", params.getObject("org_code"));
            updateParams.setObject("old_ro_code", params.getObject("ro_code"));
            masterDaoHelper.updateTable("wms_ro_hd", updateParams);
        }
        // Strategy ro0002 = 1 sets is_pull_to_check_tip; the flag is removed first so a stale
        // value does not remain.
        int ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
        wmsStrategyService.getRoCheckModelStrategy(params, null, null);
        params.remove("is_pull_to_check_tip");
        if (1 == ro0002) {
            params.setString("is_pull_to_check_tip", "y");
        }
        // Strategy 2 feeds store confirmation and needs the selected-line table in params.
        if (2 == ro0002) {
            DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
            DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
            DataRow selMtrlParams = DataRowImpl.create();
            BsUtils.copyNotBlankValue(params, selMtrlParams, new String[]{"org_code", "ro_code"});
            BsUtils.copyNotBlankValue(selectMtrlDtRow, selMtrlParams, new String[]{"mtrl_code", "sku_code"});
            // The first line with the same SKU, or with no SKU, supplies is_urgent and store_code.
            if (selMtrlParams.notExistsOrIsEmpty("sku_code")) {
                sql = "select is_urgent ,store_code from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and mtrl_code =:mtrl_code and sku_code is null";
            } else {
                sql = "select is_urgent ,store_code from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and mtrl_code =:mtrl_code and sku_code=:sku_code ";
            }
            DataRow firstWmsRoMtrlDtRow = masterDaoHelper.selectOne(sql, selMtrlParams);
            // Reuses an unconfirmed confirm header of type 1 and class 1 for this RO and material
            // when one exists.
            sql = "select org_code,scfm_code,m_qty,good_qty from wms_store_cfm_hd where org_code =:org_code and ro_code =:ro_code and mtrl_code =:mtrl_code and scfm_type=1 and scfm_class=1 and is_scfm='n'";
            DataRowImpl scfmHdDto = (DataRowImpl) masterDaoHelper.selectOne(sql, selParams);
            // Rows left by the save methods; each becomes one confirm detail row.
            List<DataRow> insertLpnDts = (List<DataRow>) params.getObject("insert_wms_ro_lpn_dt", List.class);
            if (scfmHdDto == null) {
                // Creates a header, or adds lpn_qty to its quantities. Example: m_qty 50 and
                // good_qty 50 with lpn_qty 10 become 60 and 60.
                scfmHdDto = this.addWmsStoreCfmHdOne(params, firstWmsRoMtrlDtRow);
            } else {
                DataRow updRow = DataRowImpl.create();
                updRow.setNumeric("m_qty", scfmHdDto.getNumeric("m_qty").add(params.getNumeric("lpn_qty")));
                updRow.setNumeric("good_qty", scfmHdDto.getNumeric("good_qty").add(params.getNumeric("lpn_qty")));
                updRow.setObject("old_m_qty", scfmHdDto.getObject("m_qty"));
                updRow.setObject("old_good_qty", scfmHdDto.getObject("good_qty"));
                updRow.setObject("old_org_code", scfmHdDto.getObject("org_code"));
                updRow.setObject("old_scfm_code", scfmHdDto.getObject("scfm_code"));
                masterDaoHelper.updateTable("wms_store_cfm_hd", updRow);
            }
            List<DataRow> batchInsertScfmDtRows = new ArrayList<DataRow>();
            // Each detail copies keys and quantities from its LPN row, starts with quality state 2
            // and no processed quantity, and gets a fresh id.
            for (DataRow lpnDtListRow : insertLpnDts) {
                DataRow insertScfmDtRow = DataRowImpl.create();
                BsUtils.copyNotBlankValue(scfmHdDto, insertScfmDtRow, new String[]{"org_code", "scfm_code"});
                BsUtils.copyNotBlankValue(lpnDtListRow, insertScfmDtRow, new String[]{"seq", "sub_seq", "lpn", "ext_lpn", "lpn_qty"});
                insertScfmDtRow.setInt("qc_scfm_stat", 1);
                insertScfmDtRow.setInt("qlty_stat", 2);
                insertScfmDtRow.setString("store_code", firstWmsRoMtrlDtRow.getString("store_code"));
                insertScfmDtRow.setObject("scfm_id", uuidHelper.next());
                insertScfmDtRow.setObject("qcdeal_qty", BigDecimal.ZERO);
                insertScfmDtRow.setObject("prt_md_code", null);
                // A box-only row uses the box code as its LPN.
                if (insertScfmDtRow.existsAndNotEmpty("ext_lpn") && insertScfmDtRow.notExistsOrIsEmpty("lpn")) {
                    insertScfmDtRow.setString("lpn", insertScfmDtRow.getString("ext_lpn"));
                }
                batchInsertScfmDtRows.add(insertScfmDtRow);
            }
            masterDaoHelper.insertTable("wms_store_cfm_dt", batchInsertScfmDtRows);
            // ro0012 = 1 audits and saves the confirmation straight away.
            int ro0012 = wmsStrategyService.getRoScfmModelStrategy(params, null, null);
            boolean isScfm = 1 == ro0012;
            if (isScfm) {
                DataRow saveParams = wmsScfmCommonService.checkByAuditOne(scfmHdDto);
                wmsScfmCommonService.saveByAuditOne(saveParams);
            }
        }
        // Removed so the rows are not reused by a later save in the same params.
        params.remove("insert_wms_ro_lpn_dt");
    }

    /**
     * Creates the confirm header, with its code taken from the WMS_SCFM_CODE numbering rule.
     */
    private DataRowImpl addWmsStoreCfmHdOne(DataRow params, DataRow firstWmsRoMtrlDtRow) {
        // 取扫码质检单号
        DataRow codeParams = new DataRowImpl();
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "WMS_SCFM_CODE");
        String newScfmCode = bsService.createCode(codeParams);
        // 插入扫码质检单头
        DataRowImpl insertScfmRow = new DataRowImpl();
        BsUtils.copyNotBlankValue(params, insertScfmRow, "org_code", "mtrl_code", "ro_code");
        insertScfmRow.setString("scfm_code", newScfmCode);
        insertScfmRow.setNumeric("m_qty", params.getNumeric("lpn_qty"));
        insertScfmRow.setNumeric("good_qty", params.getNumeric("lpn_qty"));
        insertScfmRow.setString("is_sts", "n");
        insertScfmRow.setString("is_qc_scfm", "y");
        DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);
        insertScfmRow.setString("is_urgent", firstWmsRoMtrlDtRow.getString("is_urgent"));
        insertScfmRow.setInt("scfm_type", 1);
        // RO source type 4 gives confirm type 2; other sources give type 1.
        if (4 == wmsRoHdDto.getInt("rosrc_type")) {
            insertScfmRow.setInt("scfm_type", 2);
        }
        insertScfmRow.setObject("scfm_class", 1);
        insertScfmRow.setObject("bad_qty", BigDecimal.ZERO);
        insertScfmRow.setObject("is_scfm", "n");
        masterDaoHelper.insertTable("wms_store_cfm_hd", insertScfmRow);
        return insertScfmRow;
    }

    /**
     * 按条码扫射退货
     *
     * @param params
     */
    private void saveByScanLpn(DataRow params) {
        // The box row uses the outer box code both as lpn and as du_code.
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        // 添加到退货装箱表
        addWmsRoBoxDtOne(params, extLpn, extLpn);
        // 添加到退货LPN表和更新其他表
        addWmsRoLpnDtOneAndOther(params);
        // 添加LPN关系，若非空，则将外部LPN作为LPN码添加到LPN关系树表
        addBsLpnTreeListByLpn(params);
    }

    /**
     * 若非空，则将外部LPN作为LPN码添加到LPN关系树表。
     *
     * @param params
     */
    public void addBsLpnTreeListByLpn(DataRow params) {
        // Only a non-blank outer box is added to the packing tree.
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        if (StringUtils.isBlank(extLpn)) {
            return;
        }
        DataRow treeParams = DataRowImpl.create();
        treeParams.setString("org_code", params.getString("org_code"));
        treeParams.setString("ext_lpn", extLpn);
        bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeParams);
    }

    /**
     * 扫码退货添加到LPN档
     * 更新料品档、批次注册表（is_lpn_used='y'）及条码映射
     *
     * @param params
     */
    private void addWmsRoLpnDtOneAndOther(DataRow params) {
        // Builds one LPN row for the scan and spends its quantity against the material lines.
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        String lpn = "";
        if (params.existsAndNotEmpty("lpn")) {
            lpn = params.getString("lpn");
        }
        // 读退货料品
        DataTable mtrlDtTable = new DataTable();
        String mtrlDtPoCodeOne = "";
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, "org_code", "ro_code", "mtrl_code");
        // point_seq pins the scan to one line; otherwise all lines of the material are used in seq
        // order.
        if (params.existsAndNotEmpty("point_seq")) {
            // 指定行
            selParams.setLong("seq", params.getLong("point_seq"));
            DataRow mtrlDtRow = checkHelper.checkData("wms_ro_mtrl_dt", selParams, 1L);

            mtrlDtPoCodeOne = mtrlDtRow.getString("po_code");
            mtrlDtTable.add((DataRowImpl) mtrlDtRow);
        } else {
            // 获取该料品的全部行
            String sql = "select global_id ,org_code ,ro_code ,seq ,mtrl_code ,store_code \n" +
                    ",po_code ,sku_code ,m_qty ,g_qty ,ac_qty ,mtrl_ro_stat ,smqc_qty ,smqc_stat \n" +
                    ",is_urgent ,inspect_loc_code ,scfm_qty ,g_scfm_qty ,smqc_ok_qty ,smqc_ng_qty \n" +
                    ",cl_code ,srqc_by ,srqc_date ,ref_mn_code ,third_rwn ,mo_code \n" +
                    "from wms_ro_mtrl_dt \n" +
                    "where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code \n" +
                    "order by seq";
            mtrlDtTable = masterDaoHelper.select(sql, selParams);
            List<String> poCodes = mtrlDtTable.stream().filter(row -> row.existsAndNotEmpty("po_code"))
                    .map(row -> row.getString("po_code")).distinct().collect(Collectors.toList());
            // A single distinct PO among the lines becomes the default PO for the row.
            if (poCodes.size() == 1) {
                mtrlDtPoCodeOne = poCodes.get(0);
            }
        }
        // 读退货LPN档的子序号
        String sql = "select max(sub_seq) sub_seq from wms_ro_lpn_dt where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code";
        // sub_seq continues per RO and material. Example: max 4 gives 5; no rows gives 1.
        DataRow subSeqRow = masterDaoHelper.selectOne(sql, selParams);
        long maxSubSeq = 0L;
        if (subSeqRow != null) {
            maxSubSeq = subSeqRow.getLong("sub_seq");
        }
        maxSubSeq += 1; // 最大序号+1

        DataRow insertLpnDtRow = DataRowImpl.create();
        DataRow insertMasLpnDtRow = DataRowImpl.create();
        String lpnQrcode = "";
        if (params.existsAndNotEmpty("lpn_qrcode")) {
            lpnQrcode = params.getString("lpn_qrcode");
        }
        // Fills insertLpnDtRow, or updates an existing row and sets is_update_lpn_dt=y.
        setWmsRoLpnDtRow(params, extLpn, lpn, params.getNumeric("lpn_qty"), lpnQrcode, mtrlDtPoCodeOne, maxSubSeq, mtrlDtTable, insertLpnDtRow, insertMasLpnDtRow);

        List<DataRow> insertLpnDts = new ArrayList<>();
        List<DataRow> insertBsCodeMaps = new ArrayList<>();
        List<DataRow> insertMasLpnDts = new ArrayList<>();
        insertLpnDts.add(insertLpnDtRow);
        // Extra batch attributes get their own wms_ro_lpn_dt_mas row.
        if (params.existsAndNotEmpty("heat_code") || params.existsAndNotEmpty("heat_lotno") || params.existsAndNotEmpty("cast_no") || params.existsAndNotEmpty("frgd_lotno")) {
            insertMasLpnDts.add(insertMasLpnDtRow);
        }
        // A code map is added when the document code differs from a non-empty LPN that is not just
        // the outer box, and only when the mapping does not already exist.
        if (!StringUtils.equals(insertLpnDtRow.getString("du_code"), insertLpnDtRow.getString("lpn"))
                && insertLpnDtRow.existsAndNotEmpty("lpn")
                && !StringUtils.equals(insertLpnDtRow.getString("lpn"), getStringOrDefaultBlank(insertLpnDtRow, "ext_lpn"))) {
            DataRow insertBsCodeMapRow = DataRowImpl.create();
            insertBsCodeMapRow.setString("du_code", insertLpnDtRow.existsAndNotEmpty("du_code") ? insertLpnDtRow.getString("du_code") : insertLpnDtRow.getString("lpn"));
            insertBsCodeMapRow.setString("si_doc", insertLpnDtRow.getString("lpn"));
            insertBsCodeMapRow.setInt("du_class", 1);
            DataRow bsCodeMapRow = checkHelper.checkData("bs_code_map", insertBsCodeMapRow, 0L);
            if (bsCodeMapRow == null) {
                insertBsCodeMaps.add(insertBsCodeMapRow);
            }
        }
        // 标记LPN已使用
        updateBsLpnRegAttrIsLpnUsedTrue(lpn);
        // 更新料品档
        updateWmsRoMtrlDtOne(insertLpnDtRow, mtrlDtTable, params);
        // 非供应商/第三方来源且未更新已有LPN时写入wms_ro_lpn_dt
        if (!isSrcSup(params) && !isSrcThird(params) && "n".equals(DataRowUtils.getStringOrDef(params, "is_update_lpn_dt", "n"))) {
            // A new row is inserted only for non-supplier, non-third-party sources that did not
            // update an existing row.
            masterDaoHelper.insertTable("wms_ro_lpn_dt", insertLpnDts);
            updateBsLotnoRegDataTable(insertLpnDts);
        }
        if (!insertMasLpnDts.isEmpty()) {
            // 添加到wms_ro_lpn_dt_mas
            masterDaoHelper.insertTable("wms_ro_lpn_dt_mas", insertMasLpnDts);
        }
        if (!insertBsCodeMaps.isEmpty()) {
            // 添加条码映射
            masterDaoHelper.insertTable("bs_code_map", insertBsCodeMaps);
        }
        // 更新料品档
        updateWmsRoMtrlDtDataTable(mtrlDtTable);
        // Left for updateWmsRoHdRoStatAndScfm.
        params.setObject("insert_wms_ro_lpn_dt", insertLpnDts);
    }

    /**
     * 将批次注册表中对应批次标记为已被LPN使用
     *
     * @param insertLpnDtRow 退货LPN表信息
     */
    @MasterTransactional
    public void updateBsLotnoRegDataTable(DataRow insertLpnDtRow) {
        // Single-row form of the list version below.
        List<DataRow> insertLpnDts = new ArrayList<>();
        insertLpnDts.add(insertLpnDtRow);
        updateBsLotnoRegDataTable(insertLpnDts);
    }

    /**
     * 将批次注册表中对应批次标记为已被LPN使用
     *
     * @param insertLpnDts 退货LPN表信息
     */
    @MasterTransactional
    public void updateBsLotnoRegDataTable(List<DataRow> insertLpnDts) {
        // Each org, material and lot combination is updated once per call. Example: two rows with
        // lot L1 cause one update.
        DataRow existsRow = DataRowImpl.create();
        for (DataRow insertLpnDt : insertLpnDts) {
            if (insertLpnDt.existsAndNotEmpty("lotno")) {
                String key = BsUtils.getKey(insertLpnDt, "org_code", "mtrl_code", "lotno");
                if (existsRow.notExists(key)) {
                    existsRow.setString(key, "y");
                    // Only registrations still marked unused are changed; they become used by the
                    // current user at server time.
                    String sql = "select lotno_reg_id,is_lpn_used,used_by from bs_lotno_reg where org_code=:org_code and mtrl_code=:mtrl_code and lotno=:lotno and is_lpn_used='n'";
                    DataRow oneRow = masterDaoHelper.selectOne(sql, insertLpnDt);
                    if (oneRow != null) {
                        DataRow updRow = DataRowImpl.create();
                        updRow.setString("is_lpn_used", "y");
                        updRow.setString("used_by", requestHelper.getUser().getUserCode());
                        updRow.setDate("used_date", masterDaoHelper.getServerDateTime());
                        updRow.setObject("old_lotno_reg_id", oneRow.getObject("lotno_reg_id"));
                        updRow.setObject("old_is_lpn_used", oneRow.getObject("is_lpn_used"));
                        updRow.setObject("old_used_by", oneRow.getObject("used_by"));

                        masterDaoHelper.updateTable("bs_lotno_reg", updRow);
                    }
                }
            }
        }
    }

    /**
     * 设置退货LPN维护的数据行
     *
     * @param params          退货参数信息
     * @param extLpn          外部LPN
     * @param thisLpn         内部LPN
     * @param lpnQty          此LPN装载的数量
     * @param thisLpnQrcode   此LPN二维码
     * @param thisPoCode      采购单号（行中无po_code时填入）
     * @param maxSubSeq       已有子序号最大值+1
     * @param mtrlDtTable     退货料品档（按sku_code匹配，否则取第一行）
     * @param insertLpnDtRow  维护退货LPN档
     * @param insertMasLpnDtRow  维护退货LPN批次档(根据需要处理)
     */
    private void setWmsRoLpnDtRow(DataRow params, String extLpn, String thisLpn, BigDecimal lpnQty, String thisLpnQrcode,
                                  String thisPoCode, long maxSubSeq, DataTable mtrlDtTable, DataRow insertLpnDtRow,
                                  DataRow insertMasLpnDtRow) {
        // The same user and server time stamp both updates and inserts.
        String userCode = requestHelper.getUser().getUserCode();
        Date curDate = masterDaoHelper.getServerDateTime();

        // 来源类型为2或3、有LPN且物料管理类型为1时，按已有LPN更新
        boolean isRoSrcTypeSupOrThird = Arrays.asList(2, 3).contains(DataRowUtils.getIntOrDef(params, "rosrc_type", 1));
        DataRow checkDtParams = DataRowImpl.create();
        checkDtParams.setString("org_code", DataRowUtils.getStringOrDef(params, "org_code", "-"));
        checkDtParams.setString("ro_code", DataRowUtils.getStringOrDef(params, "ro_code", "-"));
        checkDtParams.setString("lpn", thisLpn);
        if (isRoSrcTypeSupOrThird) {
            isRoSrcTypeSupOrThird = checkDtParams.existsAndNotEmpty("lpn");
            if (isRoSrcTypeSupOrThird && params.existsAndNotEmpty("mtrl_code")) {
                DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
                if (1 != bsMtrlRow.getInt("mg_type")) {
                    isRoSrcTypeSupOrThird = false;
                }
            } else {
                isRoSrcTypeSupOrThird = false;
            }
        }
        // Reset on every call; addWmsRoLpnDtOneAndOther reads it to decide whether to insert.
        params.setString("is_update_lpn_dt", "n");
        if (this.isSrcSup(params) || isSrcThird(params) || isRoSrcTypeSupOrThird) {
            DataRow dbWmsRoLpnDtRow = null;
            String sql = "select * from wms_ro_lpn_dt where ro_code=:ro_code and org_code=:org_code and lpn=:lpn";
            // A third-party scan with seq and sub_seq locates the row directly; otherwise the row
            // is found by LPN on this RO.
            if (this.isSrcThird(params) && params.existsAndNotNull("seq") && params.existsAndNotNull("sub_seq")) {
                dbWmsRoLpnDtRow = checkHelper.checkData("wms_ro_lpn_dt", params, 1L);
            } else if (checkDtParams.existsAndNotEmpty("lpn")) {
                dbWmsRoLpnDtRow = masterDaoHelper.selectOne(sql, checkDtParams);
            }
            if (dbWmsRoLpnDtRow != null) {
                // 已有LPN则变更LPN档内容
                params.setString("is_update_lpn_dt", "y");
                // The existing row is stamped with user and date, gets the new outer box and scan
                // mode, and has its state set through setRoLpnStat.
                DataRow updateLpnDtRow = DataRowImpl.create();
                updateLpnDtRow.setObject("ro_user", userCode);
                updateLpnDtRow.setObject("ro_date", curDate);
                // 更新wms_ro_lpn_dt为外LPN参数
                updateLpnDtRow.setObject("ext_lpn", params.existsAndNotEmpty("ext_lpn") ? params.getString("ext_lpn") : null);
                // 扫描方式
                if (params.existsAndNotNull("menu_scan_model")) {
                    updateLpnDtRow.setObject("scan_mode", params.getObject("menu_scan_model"));
                } else {
                    updateLpnDtRow.setObject("scan_mode", 2);
                }
                // 设置单据中LPN状态
                setRoLpnStat(params, updateLpnDtRow);
                // 历史数据
                updateLpnDtRow.setObject("old_scan_mode", 1);
                updateLpnDtRow.setObject("old_ro_lpn_stat", dbWmsRoLpnDtRow.getObject("ro_lpn_stat"));
                updateLpnDtRow.setObject("old_ro_code", dbWmsRoLpnDtRow.getObject("ro_code"));
                updateLpnDtRow.setObject("old_org_code", dbWmsRoLpnDtRow.getObject("org_code"));
                updateLpnDtRow.setObject("old_seq", dbWmsRoLpnDtRow.getObject("seq"));
                updateLpnDtRow.setObject("old_sub_seq", dbWmsRoLpnDtRow.getObject("sub_seq"));
                updateLpnDtRow.setObject("old_ext_lpn", dbWmsRoLpnDtRow.getObject("ext_lpn"));
                updateLpnDtRow.setObject("old_ro_user", null);
                updateLpnDtRow.setObject("old_ro_date", null);
                // SKU and RMA are changed only when they differ from the stored values.
                if (params.existsAndNotEmpty("sku_code")
                        && !params.getString("sku_code").equals(dbWmsRoLpnDtRow.getString("sku_code"))) {
                    updateLpnDtRow.setObject("sku_code", params.getString("sku_code"));
                    updateLpnDtRow.setObject("old_sku_code", dbWmsRoLpnDtRow.getObject("sku_code"));
                }
                if (params.existsAndNotEmpty("rma_code")
                        && !params.getString("rma_code").equals(dbWmsRoLpnDtRow.getString("rma_code"))) {
                    updateLpnDtRow.setObject("rma_code", params.getString("rma_code"));
                    updateLpnDtRow.setObject("old_rma_code", dbWmsRoLpnDtRow.getObject("rma_code"));
                }
                //更新退货LPN档
                masterDaoHelper.updateTable("wms_ro_lpn_dt", updateLpnDtRow);
                //如果退货LPN有物料批次编号，则更新物料批次注册表的使用LPN标志
                updateBsLotnoRegDataTable(dbWmsRoLpnDtRow);

                // 判断是否需要删除
                if (dbWmsRoLpnDtRow.existsAndNotEmpty("ext_lpn")) {
                    // After the row has moved to its new box, the old box row on this RO is
                    // deleted once no LPN row references it.
                    DataRow selParams = DataRowImpl.create();
                    BsUtils.copyNotBlankValue(dbWmsRoLpnDtRow, selParams, "ro_code", "org_code", "ext_lpn");
                    sql = "select 1 from wms_ro_box_dt where ro_code=:ro_code and org_code=:org_code and lpn=:ext_lpn";
                    if (masterDaoHelper.hasData(sql, selParams)) {
                        sql = "select 1 from wms_ro_lpn_dt where ro_code=:ro_code and org_code=:org_code and ext_lpn=:ext_lpn";
                        if (!masterDaoHelper.hasData(sql, selParams)) {
                            DataRow deleteBoxRow = DataRowImpl.create();
                            deleteBoxRow.setObject("old_lpn", dbWmsRoLpnDtRow.getObject("ext_lpn"));
                            deleteBoxRow.setObject("old_org_code", dbWmsRoLpnDtRow.getObject("org_code"));
                            deleteBoxRow.setObject("old_ro_code", dbWmsRoLpnDtRow.getObject("ro_code"));
                            masterDaoHelper.deleteTable("wms_ro_box_dt", deleteBoxRow);
                        }
                    }
                }
                // The stored row's values are returned, so the caller spends the stored lpn_qty.
                insertLpnDtRow.addAll(dbWmsRoLpnDtRow);
                return;
            }
        }
        // Insert path: the row is built from the scan's values.
        if (StringUtils.isNotBlank(extLpn)) {
            insertLpnDtRow.setString("ext_lpn", extLpn);
        }
        insertLpnDtRow.setString("org_code", params.getString("org_code"));
        insertLpnDtRow.setString("ro_code", params.getString("ro_code"));

        BsUtils.copyNotBlankValue(params, insertLpnDtRow, "org_code", "ro_code", "mtrl_code", "po_code",
                "lotno", "erp_lotno", "dc", "mf_code", "mf_mtrl_code", "mf_date", "cust_code", "cust_mtrl_code",
                "sup_code", "sup_mtrl_code", "sku_code", "rma_code", "country_code");

        insertLpnDtRow.setObject("sub_seq", maxSubSeq);
        DataRow minMtrlDtRow = null;
        // The row is linked to the line with the same SKU, or else to the first line in seq order.
        if (params.existsAndNotEmpty("sku_code")) {
            minMtrlDtRow = mtrlDtTable.stream().filter(row -> params.getString("sku_code").equals(row.getString("sku_code"))).findAny().orElse(null);
        }
        if (minMtrlDtRow == null) {
            minMtrlDtRow = mtrlDtTable.get(0);// 取退货料品序号最小的行
        }
        if (params.existsAndNotEmpty("heat_code")
                || params.existsAndNotEmpty("heat_lotno") || params.existsAndNotEmpty("cast_no") || params.existsAndNotEmpty("frgd_lotno")) {
            insertMasLpnDtRow.setString("org_code", params.getString("org_code"));
            insertMasLpnDtRow.setString("ro_code", params.getString("ro_code"));
            BsUtils.copyNotBlankValue(params, insertMasLpnDtRow, "org_code", "ro_code",
                    "heat_code", "heat_lotno", "cast_no", "frgd_lotno");
            insertMasLpnDtRow.setObject("sub_seq", maxSubSeq);
            insertMasLpnDtRow.setObject("seq", minMtrlDtRow.getObject("seq"));
        }
        insertLpnDtRow.setObject("seq", minMtrlDtRow.getObject("seq"));
        // 设置单据中LPN状态
        setRoLpnStat(params, insertLpnDtRow);
        // scan_mode is 2, or 4 when there is neither an LPN nor a box; a box-only row then takes
        // the box code as its LPN.
        insertLpnDtRow.setInt("scan_mode", 2);
        if (StringUtils.isBlank(thisLpn) && StringUtils.isBlank(extLpn)) {
            insertLpnDtRow.setInt("scan_mode", 4);
        }
        insertLpnDtRow.setString("ro_user", userCode);
        insertLpnDtRow.setDate("ro_date", curDate);
        insertLpnDtRow.setString("lpn", thisLpn);
        insertLpnDtRow.setNumeric("lpn_qty", lpnQty);
        insertLpnDtRow.setString("du_code", thisLpnQrcode);
        // lotno and erp_lotno fill each other. Example: lotno L1 with an empty erp_lotno sets
        // erp_lotno to L1.
        if (insertLpnDtRow.existsAndNotEmpty("lotno")
                && insertLpnDtRow.notExistsOrIsEmpty("erp_lotno")) {
            insertLpnDtRow.setString("erp_lotno", insertLpnDtRow.getString("lotno"));
        }
        if (insertLpnDtRow.existsAndNotEmpty("erp_lotno")
                && insertLpnDtRow.notExistsOrIsEmpty("lotno")) {
            insertLpnDtRow.setString("lotno", insertLpnDtRow.getString("erp_lotno"));
        }
        // Non-RMA SN scans get the product print template when one is configured.
        if (params.notExistsOrIsEmpty("rma_code") && params.exists("sn_qrcode")) {
            String bsp003 = wmsStrategyService.getBsPrmProductLpnPrintTemplateStrategy(params, null);
            if (StringUtils.isNotBlank(bsp003)) {
                insertLpnDtRow.setString("prt_md_code", bsp003);
            }
        }
        // 采购单号
        if (StringUtils.isNotBlank(thisPoCode) && insertLpnDtRow.notExistsOrIsEmpty("po_code")) {
            insertLpnDtRow.setString("po_code", thisPoCode);
        }
        // A missing production date defaults to the server time.
        if (insertLpnDtRow.notExistsOrIsNull("mf_date")) {
            insertLpnDtRow.setDate("mf_date", curDate);
        }
        if (insertLpnDtRow.existsAndNotEmpty("ext_lpn")
                && insertLpnDtRow.notExistsOrIsEmpty("lpn")) {
            insertLpnDtRow.setString("lpn", insertLpnDtRow.getString("ext_lpn"));
        }
    }

    private void setRoLpnStat(final DataRow params, final DataRow lpnDtRow) {
        // Rows start in state 1; strategy ro0002 = 2 sets state 3.
        lpnDtRow.setInt("ro_lpn_stat", 1);
        int ro0002;
        // With ro_type_code in params the strategy comes from params; otherwise the header is
        // read.
        if (params.existsAndNotEmpty("ro_type_code")) {
            ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
        } else {
            DataRow roHdRow = checkHelper.checkData("wms_ro_hd", params, 1L);
            ro0002 = wmsStrategyService.getRoProcessStrategy(roHdRow, null, null);
        }
        if (2 == ro0002) {
            lpnDtRow.setObject("ro_lpn_stat", 3);
        }
    }

    private void saveByScanSn(final DataRow params) {
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        String lpn = "";
        if (params.existsAndNotEmpty("lpn")) {
            lpn = params.getString("lpn");
        }
        // Two box rows: the outer box with its own code, and the LPN with its QR code as du_code.
        addWmsRoBoxDtOne(params, extLpn, extLpn);
        addWmsRoBoxDtOne(params, lpn, (params.exists("lpn_qrcode") ? params.getString("lpn_qrcode") : null));
        addWmsRoLpnDtListAndOther(params);
        addBsLpnTreeListBySn(params);
    }

    private void addBsLpnTreeListBySn(final DataRow params) {
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        String lpn = "";
        if (params.existsAndNotEmpty("lpn")) {
            lpn = params.getString("lpn");
        }
        // Both codes place the LPN under the box; a single code is added alone as ext_lpn.
        if (StringUtils.isBlank(extLpn) && StringUtils.isBlank(lpn)) {
            return;
        }

        DataRow treeParams = DataRowImpl.create();
        treeParams.setString("org_code", params.getString("org_code"));
        if (StringUtils.isNotBlank(extLpn) && StringUtils.isNotBlank(lpn)) {
            treeParams.setString("lpn", lpn);
            treeParams.setString("ext_lpn", extLpn);
        } else if (StringUtils.isBlank(extLpn) && StringUtils.isNotBlank(lpn)) {
            treeParams.setString("ext_lpn", lpn);
        } else if (StringUtils.isNotBlank(extLpn) && StringUtils.isBlank(lpn)) {
            treeParams.setString("ext_lpn", extLpn);
        }
        bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeParams);
    }

    private void addWmsRoLpnDtListAndOther(final DataRow params) {
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        String lpn = "";
        if (params.existsAndNotEmpty("lpn")) {
            lpn = params.getString("lpn");
        }
        // SNs and QR codes are read in parallel by index.
        List<String> snList = (List<String>)params.getObject("sn_list", List.class);
        List<String> snQrcodeList = (List<String>)params.getObject("sn_qrcode_list", List.class);

        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, "org_code", "ro_code", "mtrl_code");
        String sql = "select global_id ,org_code ,ro_code ,seq ,mtrl_code ,store_code \n" + 
        		",po_code ,sku_code ,m_qty ,g_qty ,ac_qty ,mtrl_ro_stat ,smqc_qty ,smqc_stat \n" + 
        		",is_urgent ,inspect_loc_code ,scfm_qty ,g_scfm_qty ,smqc_ok_qty ,smqc_ng_qty \n" + 
        		",cl_code ,srqc_by ,srqc_date ,ref_mn_code ,third_rwn ,mo_code \n" + 
        		"from wms_ro_mtrl_dt \n" + 
        		"where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code \n" +
        		"order by seq";
        DataTable mtrlDtTable =  masterDaoHelper.select(sql, selParams);
        String mtrlDtPoCodeOne = "";
        List<String> poCodes = mtrlDtTable.stream().filter(row3 -> row3.existsAndNotEmpty("po_code")).map(row3->row3.getString("po_code")).distinct().collect(Collectors.toList());
        if (poCodes.size() == 1) {
            mtrlDtPoCodeOne = poCodes.get(0);
        }
        sql = "select max(sub_seq) sub_seq from wms_ro_lpn_dt where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code";
        DataRow subSeqRow = masterDaoHelper.selectOne(sql, selParams);
        // Incremented before each row. Example: max 4 with three SNs gives 5, 6 and 7.
        long maxSubSeq = 0;
        if (subSeqRow != null) {
            maxSubSeq = subSeqRow.getLong("sub_seq");
        }

        DataRow snQtyRow = DataRowImpl.create();
        if (params.existsAndNotNull("sn_qty_row")) {
            snQtyRow = params.getObject("sn_qty_row", DataRow.class);
        }

        List<DataRow> insertLpnDts = new ArrayList<>();
        List<DataRow> insertBsCodeMaps = new ArrayList<>();
        List<DataRow> insertMasLpnDts = new ArrayList<>();
        int index = 0;
        for (String sn : snList) {
            DataRow insertLpnDtRow = DataRowImpl.create();
            DataRow insertMasLpnDtRow = DataRowImpl.create();
            // The LPN wins over the outer box as the SN row's ext_lpn.
            String thisExtLpn = "";
            if (StringUtils.isNotBlank(extLpn)) {
                thisExtLpn = extLpn;
            }
            if (StringUtils.isNotBlank(lpn)) {
                thisExtLpn = lpn;
            }
            maxSubSeq++;
            // An SN without an entry in snQtyRow counts as one.
            BigDecimal snQty = DataRowUtils.getNumericOrDef(snQtyRow, sn, BigDecimal.ONE);
            setWmsRoLpnDtRow(params, thisExtLpn, sn, snQty, snQrcodeList.get(index), mtrlDtPoCodeOne, maxSubSeq, mtrlDtTable, insertLpnDtRow, insertMasLpnDtRow);

            insertLpnDts.add(insertLpnDtRow);
            if (params.existsAndNotEmpty("heat_code")
                    || params.existsAndNotEmpty("heat_lotno")
                    || params.existsAndNotEmpty("cast_no")
                    || params.existsAndNotEmpty("frgd_lotno")) {
                insertMasLpnDts.add(insertMasLpnDtRow);
            }

            index++;
            // Maps the SN QR code to the SN when they differ and no mapping exists yet.
            if (!insertLpnDtRow.getString("du_code").equals(insertLpnDtRow.getString("lpn"))) {
                // map the document code to the LPN when they differ
                DataRow insertBsCodeMapRow = DataRowImpl.create();
                insertBsCodeMapRow.setString("du_code",(insertLpnDtRow.existsAndNotEmpty("du_code")?insertLpnDtRow.getString("du_code") : insertLpnDtRow.getString("lpn")));
                insertBsCodeMapRow.setString("si_doc", insertLpnDtRow.getString("lpn"));
                insertBsCodeMapRow.setInt("du_class", 1);
                DataRow bsCodeMapRow = checkHelper.checkData("bs_code_map", insertBsCodeMapRow, 0L);
                if(bsCodeMapRow==null)
                	  insertBsCodeMaps.add(insertBsCodeMapRow);
             
            }

            updateBsLpnRegAttrIsLpnUsedTrue(sn);
            // SNs spend against the same line table one after another, so later SNs see the ac_qty
            // raised by earlier ones.
            updateWmsRoMtrlDtOne(insertLpnDtRow, mtrlDtTable, params);
        }
        // All SN rows are inserted in one batch after the loop.
        masterDaoHelper.insertTable("wms_ro_lpn_dt", insertLpnDts);
        updateBsLotnoRegDataTable(insertLpnDts);
        if (!insertMasLpnDts.isEmpty()) {
            masterDaoHelper.insertTable("wms_ro_lpn_dt_mas", insertMasLpnDts);
        }
        if (!insertBsCodeMaps.isEmpty()) {
            masterDaoHelper.insertTable("bs_code_map", insertBsCodeMaps);
        }
        updateWmsRoMtrlDtDataTable(mtrlDtTable);
        params.setObject("insert_wms_ro_lpn_dt", insertLpnDts);
        // lpn_qty defaults to the SN count, which updateWmsRoHdRoStatAndScfm adds to the confirm
        // header.
        if (params.notExists("lpn_qty")) {
            params.setNumeric("lpn_qty", new BigDecimal(snList.size()));
        }
    }

    private void updateWmsRoMtrlDtDataTable(final DataTable mtrlDtTable) {
        // Only lines marked with old_ac_qty were changed and are written back.
        for (DataRowImpl row : mtrlDtTable.getRows()) {
            if (row.exists("old_ac_qty")) {
                DataRow updateWmsRoMtrlDtRow = DataRowImpl.create();
                updateWmsRoMtrlDtRow.setNumeric("ac_qty", row.getNumeric("ac_qty"));
                updateWmsRoMtrlDtRow.setObject("old_ac_qty", row.getObject("old_ac_qty"));
                // The line state is written only when a line was closed.
                if (row.exists("old_mtrl_ro_stat")) {
                    updateWmsRoMtrlDtRow.setInt("mtrl_ro_stat", row.getInt("mtrl_ro_stat"));
                    updateWmsRoMtrlDtRow.setObject("old_mtrl_ro_stat", row.getObject("old_mtrl_ro_stat"));
                }
                updateWmsRoMtrlDtRow.setObject("old_org_code", row.getObject("org_code"));
                updateWmsRoMtrlDtRow.setObject("old_ro_code", row.getObject("ro_code"));
                updateWmsRoMtrlDtRow.setObject("old_seq", row.getObject("seq"));
                masterDaoHelper.updateTable("wms_ro_mtrl_dt", updateWmsRoMtrlDtRow);
            }
        }
    }

    private void updateWmsRoMtrlDtOne(final DataRow lpnDtRow, final DataTable mtrlDtTable, DataRow params) {
        // Spends the LPN quantity across the lines in order and fails if any is left over.
        int ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
        BigDecimal lpnQty = lpnDtRow.getNumeric("lpn_qty");
        DataRow minMtrlDtRow = null;
        // Finds a line with the same SKU as the LPN row.
        if (lpnDtRow.existsAndNotEmpty("sku_code")) {
        	minMtrlDtRow = mtrlDtTable.stream().filter(row4 -> row4.getString("sku_code").equals(lpnDtRow.getString("sku_code"))).findAny().orElse(null);
        }
        for (DataRowImpl row : mtrlDtTable.getRows()) {
            // For SKU materials, lines with another SKU are skipped, and lines without a SKU are
            // skipped when a matching SKU line exists.
            if (isMtrlUseSku(params)) {
                if (row.existsAndNotEmpty("sku_code")) {
                    if (!row.getString("sku_code").equals(params.getString("sku_code"))) {
                        continue;
                    }
                } else if (minMtrlDtRow != null) {
                    continue;
                }
            }

            BigDecimal upMqty = row.getNumeric("m_qty");
            BigDecimal upGqty = row.getNumeric("g_qty");
            BigDecimal upAcQty = row.getNumeric("ac_qty");
            BigDecimal smqcOkQty = row.getNumeric("smqc_ok_qty");
            BigDecimal subtract = BigDecimal.ZERO;
            // The remainder uses the same two formulas as the quantity check.
            if (1 == ro0002) {
                subtract = upMqty.add(upGqty).subtract(upAcQty);
            } else {
                subtract = smqcOkQty.subtract(upAcQty);
            }
            // Stops once the quantity is fully spent; full lines are skipped.
            if (lpnQty.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }

            if (subtract.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // The original ac_qty is recorded once, which also marks the line for writing back.
            if (row.notExists("old_ac_qty")) {
                row.setObject("old_ac_qty", upAcQty);
            }

            // Example: remainders 4 and 8 with a quantity of 10: the first line gains 4 and
            // closes, the second gains 6 and stays open.
            if (lpnQty.compareTo(subtract) >= 0) {
                row.setObject("old_mtrl_ro_stat", 1);
                row.setNumeric("ac_qty", upAcQty.add(subtract));
                row.setInt("mtrl_ro_stat", 2);
                lpnQty = lpnQty.subtract(subtract);
            } else {
                row.setNumeric("ac_qty", upAcQty.add(lpnQty));
                lpnQty = BigDecimal.ZERO;
            }
        }

        // A leftover quantity raises wms.msg.0195.
        if (lpnQty.compareTo(BigDecimal.ZERO) > 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0195", lpnDtRow.getString("lpn"), lpnQty));
        }
    }

    /**
     * 添加退货入库装箱明细
     * @param params
     * @param extLpn 外部lpn
     * @param duCode 单据编码
     */
    public void addWmsRoBoxDtOne(final DataRow params, final String extLpn, String duCode) {
        // A blank code adds nothing.
        if (StringUtils.isBlank(extLpn)) {
            return;
        }
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, "org_code", "ro_code");
        selParams.setString("lpn", extLpn);
        String sql = "select 1 from wms_ro_box_dt where org_code =:org_code and lpn =:lpn and ro_code =:ro_code ";
        // One box row per organisation, RO and code, so repeated scans add nothing.
        if (masterDaoHelper.hasData(sql, selParams)) {
            return;
        }

        DataRow insertRow = DataRowImpl.create();
        BsUtils.copyNotBlankValue(selParams, insertRow, "org_code", "ro_code", "lpn");
        // New box rows start with zero totals and weights and source type 1.
        insertRow.setNumeric("lpn_qtys", BigDecimal.ZERO);
        insertRow.setInt("lpn_cn", 0);
        insertRow.setNumeric("gross_weight", BigDecimal.ZERO);
        insertRow.setNumeric("net_weight", BigDecimal.ZERO);
        insertRow.setInt("box_src_type", 1);
        insertRow.setString("du_code",duCode);
        masterDaoHelper.insertTable("wms_ro_box_dt", insertRow);

        // The box's registration is marked as used too.
        updateBsLpnRegAttrIsLpnUsedTrue(extLpn);
    }

    public void updateBsLpnRegAttrIsLpnUsedTrue(final String lpn) {
        // A blank, unregistered, or already-used code changes nothing.
        if (StringUtils.isBlank(lpn)) {
            return;
        }
        DataRow selParams = DataRowImpl.create();
        selParams.setString("lpn", lpn);
        DataRow lpnRegRow = checkHelper.checkData("bs_lpn_reg", selParams, 0L);
        if (lpnRegRow == null) {
            return;
        }

        if ("y".equals(lpnRegRow.getString("is_lpn_used"))) {
            return;
        }
        // Marks the registration used, by the current user, at server time.
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("is_lpn_used", "y");
        updateRow.setObject("old_lpn", lpn);
        updateRow.setObject("old_is_lpn_used", "n");
        updateRow.setObject("used_by", requestHelper.getUser().getUserCode());
        updateRow.setObject("old_used_by", lpnRegRow.getObject("used_by"));
        updateRow.setObject("used_date", masterDaoHelper.getServerDateTime());
        updateRow.setObject("old_used_date", lpnRegRow.getObject("used_date"));
        masterDaoHelper.updateTable("bs_lpn_reg", updateRow);
    }

    @MasterTransactional
    public DataRow pullToCheck(final DataRow params) {
        // Runs in a master transaction and delegates to the RO check service.
        return wmsRoCheckService.pullRoCodeToCheck(params);
    }

    public void checkBeforeSave(final DataRow params) {
        // Repeats the check order of checkDataAndSaveCommonForRoByLpn, with an extra RMA step,
        // unless not_check_before is present.
        if (params.notExists("not_check_before")) {
            checkStepSelectRoCode(params);
            if (params.existsAndNotEmpty("rma_code")) {
                checkStepScanRmaCode(params);
            }
            if (params.existsAndNotEmpty("ext_lpn")) {
                checkStepScanExtLpn(params);
            }
            if (params.notExistsOrIsEmpty("lpn") && params.notExistsOrIsNull("sn_list")) {
                checkStepScanMtrlCode(params);
                checkStepScanMtrlAttr(params);
            }
            if (params.existsAndNotEmpty("lpn")) {
                checkStepScanLpn(params);
            } else {
                checkStepScanMtrlQty(params);
            }
        }
        // Removed so the skip applies to this call only.
        params.remove("not_check_before");

        checkHelper.checkCustomInterfaceCall(() -> {
            if (params.notExists("ro_menu_src")) {
                params.setInt("ro_menu_src", 1);// default menu source
            }
            wmsServiceIntercept.wmsCheckLpnForRoApi(params);
        });
    }

    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
		// Returns "" for a missing or null value.
		return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
	}
}
