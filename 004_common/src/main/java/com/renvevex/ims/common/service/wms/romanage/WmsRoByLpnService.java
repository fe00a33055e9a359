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

	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	@Autowired
	private FormatHelper formatHelper;

	@Autowired
	private BsService bsService;

	@Autowired
	private WmsRoTypePrmService wmsRoTypePrmService;

	@Autowired
	private WmsStrategyService wmsStrategyService;

	@Autowired
	private BsRcService bsRcService;

	@Autowired
	private WmsServiceIntercept wmsServiceIntercept;

	@Autowired
	private WmsRoCheckService wmsRoCheckService;

	@Autowired
	private BsMtrlSkuService bsMtrlSkuService;

	@Autowired
	private WmsScfmCommonService wmsScfmCommonService;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private SupCommonService supCommonService;

	public void checkDataAndSaveCommonForRoByLpn(final DataRow params) {
		checkDataAndSaveCommonForRoByLpn(params, DataRowImpl.create());
	}

	public void checkDataAndSaveCommonForRoByLpn(final DataRow params, final DataRow snQtyRow) {

		// 检查并记录参数err_msg
		this.checkHelper.checkParams(params, "org_code", 3);
		this.checkHelper.checkParams(params, "ro_code", 3);
		this.checkHelper.checkParams(params, "lpn_qty", 5);

		// 是否是扫料外箱码
		boolean isParamsOk = false;
		// Material plus outer-box mode counts only when neither lpn nor sn is given.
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
			// This copy must come before the required-field check below; otherwise an LPN scanned
			// without a QR code would fail that check even with QR checking turned off.
			params.setString("lpn_qrcode", params.getString("lpn"));
		}

		// None of the three scan modes matched, so lpn and lpn_qrcode become required and their
		// errors are recorded on params.
		if (!isParamsOk) {
			this.checkHelper.checkParams(params, "lpn", 3);
			this.checkHelper.checkParams(params, "lpn_qrcode", 3);
		}

		// 选择RO单号
		this.checkStepSelectRoCode(params);

		// 外箱码
		if (params.existsAndNotEmpty("ext_lpn")) {
			this.checkStepScanExtLpn(params);
		}

		// 若是扫描的lpn, 无需物料相关处理
		if (params.notExistsOrIsEmpty("lpn") && params.notExistsOrIsNull("sn_list")) {
			// 物料相关
			this.checkStepScanMtrlCode(params);
			this.checkStepScanMtrlAttr(params);
		}

		// The SN quantity row is stored before the scan steps run. The one-argument overload
		// passes an empty row.
		params.setObject("sn_qty_row", snQtyRow);
		if (params.existsAndNotEmpty("lpn")) {
			this.checkStepScanLpn(params);
		} else {
			this.checkStepScanMtrlQty(params);
		}

		this.checkHelper.checkCustomInterfaceCall(() -> {
			// The default of 1 applies only when the key is absent. A key that is present but
			// empty is left as it is.
			if (params.notExists("ro_menu_src")) {
				params.setInt("ro_menu_src", 1);
			}
			this.wmsServiceIntercept.wmsCheckLpnForRoApi(params);
		});

		// This is reached only if every check above passed, because any BusinessException ends the
		// call before anything is saved.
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

		DataRow wmsRoHdDto = (DataRow) params.getObject("wms_ro_hd", DataRow.class);

		DataTable mtrlDtTable = this.getWmsRoMtrlDtTable(params);
		if (mtrlDtTable.isEmpty()) {
			throw new BusinessException(this.messageHelper.get("wms.msg.0135"));
		}

		// The RO must have material lines, and at least one must be selected.
		if (params.notExists("wms_ro_mtrl_dt_table")) {
			throw new BusinessException(this.messageHelper.get("wms.msg.0135"));
		}

		// 获取选中的物料
		DataTable selectMtrlDtTable = (DataTable) params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
		if (selectMtrlDtTable.isEmpty()) {
			throw new BusinessException(this.messageHelper.get("wms.msg.0135"));
		}
		// Only the first selected line is checked.
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		String mtrlCode = selectMtrlDtRow.getString("mtrl_code");
		String roTypeCode = wmsRoHdDto.getString("ro_type_code");
		// ro0015为2时选中的物料明细须有制令单
		int ro0015 = this.wmsRoTypePrmService.getInt(orgCode, roTypeCode, "ro0015", true);
		// When ro0015 is 2, the selected line must carry a work order.
		if (2 == ro0015) {
			if (selectMtrlDtRow.notExistsOrIsEmpty("mo_code")) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0136", roCode, mtrlCode));
			}
		}
		String ro0003 = this.wmsRoTypePrmService.getString(orgCode, roTypeCode, "ro0003", false);
		params.setString("ro0003", ro0003);
	}

	/**
	 * 扫LPN
	 * @param params
	 */
	public void checkStepScanLpn(final DataRow params) {
		if (params.notExistsOrIsEmpty("lpn_qrcode")) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
					this.messageHelper.get("common.ui.pda.lpnqrcode")));
		}

		// 根据LPN获取来源单号 数量
		this.getRoLpnDataByAnalyLpnQrcode(params);

		// 检查是否连号
		String lpn = params.getString("lpn");
		this.bsLpnCommonService.checkSeqLpnForRo(lpn, params.getString("org_code"));

		// 检查LPN在bs_sntree是否存在 还包括数量
		this.checkLpnInBsSnTree(params, lpn);

		this.checkStepScanMtrlCode(params);
		// 库数和退料属性校验
		this.checkRoAndStockAttr(params);

		// 退货单供应商是否验证
		int ro0004 = this.wmsStrategyService.getRoSupCheckStrategy(params, null, null);
		if (params.existsAndNotEmpty("sup_code") && 1 != ro0004) {
			if (this.isCheckSupMtrlCode(params, ro0004)) {
				// A true result ends the whole LPN step, so the expiry, stock, SKU, quantity and
				// work-order checks below do not run. The same holds for the customer and factory
				// checks.
				return;
			}
			this.checkSupMtrlCode(params);
		}

		// 退货单客户是否验证
		int ro0005 = this.wmsStrategyService.getRoCustCheckStrategy(params, null, null);
		if (params.existsAndNotEmpty("cust_code") && 1 != ro0005) {
			if (this.isCheckCustMtrlCode(params, ro0005)) {
				return;
			}
			this.checkCustMtrlCode(params);
		}

		// 退货单厂别是否验证
		int ro0006 = this.wmsStrategyService.getRoMfCheckStrategy(params, null, null);
		if (params.existsAndNotEmpty("mf_code") && 1 != ro0006) {
			if (this.isCheckMfMtrlCode(params, ro0006)) {
				return;
			}
			this.checkMfMtrlCode(params);
		}

		// When SNs are collected, sn_qty replaces lpn_qty. Without sn_qty the remaining checks are
		// skipped.
		if (this.isCollectSn(params)) {
			if (params.notExistsOrIsEmpty("sn_qty")) {
				return;
			}
			params.setNumeric("lpn_qty", params.getNumeric("sn_qty"));
		}

		// With no quantity yet there is nothing to validate further.
		if (params.notExists("lpn_qty")) {
			return;
		}

		this.setMfdDateFormat(params);
		// 超期管理
		this.checkOverExpirateDateManage(params);
		// 超收管理
		this.checkOverMaxStockManage(params);
		// 是否限量领用
		this.checkRcMtrl(params);

		// 检验sku
		if ("y".equals(params.getString("is_show_sku_code"))) {
			if (params.notExists("sku_code")) {
				// A missing SKU is an error only for a third-party source. Otherwise the quantity
				// and work-order checks are skipped.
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
			return false;
		}

		// 已有MF_MTRL_CODE
		if (params.existsAndNotEmpty("mf_mtrl_code")) {
			return false;
		}

		// Strategy 2 returns true only when a mapping row exists for this factory, org and
		// material. Strategy 3 always returns true. Any other value returns false, and the caller
		// then runs checkMfMtrlCode.
		if (2 == ro0006) {
			String sql = "select 1 from bs_mf_mtrltf where mf_code=:mf_code and org_code =:org_code and mtrl_code =:mtrl_code ";
			if (this.masterDaoHelper.hasData(sql, params)) {
				return true;
			}
		}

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
			return false;
		}

		// 已有CUST_MTRL_CODE
		if (params.existsAndNotEmpty("cust_mtrl_code")) {
			return false;
		}

		// Strategy 2 returns true only when a customer mapping row exists. Strategy 3 always
		// returns true.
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
			return false;
		}

		// 已有SUP_MTRL_CODE
		if (params.existsAndNotEmpty("sup_mtrl_code")) {
			return false;
		}

		// Strategy 2 returns true only when a supplier mapping row exists. Strategy 3 always
		// returns true.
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
		int ro0015 = this.wmsStrategyService.getRoMtrlPointStrategy(params, null, null);
		// Strategy 1 turns this check off.
		if (1 == ro0015) {
			return;
		}

		DataTable selectMtrlDtTable = (DataTable) params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
		// Only the first selected row is used, as in checkStepSelectMtrlTable.
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		if (selectMtrlDtRow.notExistsOrIsEmpty("mo_code")) {
			return;
		}

		DataRow selParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(selectMtrlDtRow, selParams, "mo_code", "mtrl_code");
		selParams.setString("org_code", params.getString("org_code"));
		BsUtils.copyNotBlankValue(params, selParams, "sku_code");

		{
			// The bs_mn_mtrl key mn_code is bound to the row's mo_code.
			String sql = "select 1 from bs_mn_mtrl where mn_code=:mo_code and org_code=:org_code and mtrl_code=:mtrl_code";
			if (!this.masterDaoHelper.hasData(sql, selParams)) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0194", //
						selParams.getString("mtrl_code"), selParams.getString("mo_code")));
			}
		}

		if (!this.isMtrlUseSku(params)) {
			return;
		}

		{
			String sql = "select sku_code from bs_mn_opts where mn_code=:mo_code and org_code=:org_code and mtrl_code=:mtrl_code and sku_code is not null";
			DataTable dataTable = this.masterDaoHelper.select(sql, selParams);

			// When the work order defines no SKU for this material, a SKU given in params is
			// rejected.
			if (dataTable.isEmpty()) {
				// 该物料下没有定义sku
				if (selParams.existsAndNotEmpty("sku_code")) {
					throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1362", //
							selParams.getString("mtrl_code"), selParams.getString("sku_code"), selParams.getString("mo_code")));
				}
				return;
			}

			// When SKUs are defined, one must be given and must match one of them.
			if (selParams.notExistsOrIsEmpty("sku_code")) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1363", //
						selParams.getString("mtrl_code"), selParams.getString("mo_code")));
			}

			// The query excludes null sku_code, so calling equals on it is safe from a null value.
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
		this.checkHelper.checkData("ims_org", params, 1);

		{
			// 退货单相关的业务校验
			DataRow roHdDto = this.checkHelper.checkData("wms_ro_hd", params, 1 | 1024 | 16384);
			// cust_code, sup_code and rosrc_type must be on params before checkConfirmRoSup,
			// because isSrcSup reads them.
			BsUtils.copyNotBlankValue(roHdDto, params, "cust_code", "sup_code");
			params.setInt("rosrc_type", roHdDto.getInt("rosrc_type"));
			this.checkConfirmRoSup(params);
			int ro0002 = this.wmsRoTypePrmService.getInt(params.getString("org_code"), roHdDto.getString("ro_type_code"), "ro0002", true);
			params.setInt("ro0002", ro0002);
			params.setString("ro_type_code", roHdDto.getString("ro_type_code"));

			Params wmsRoHdDto = new Params(roHdDto);
			// checkStepSelectMtrlTable reads wms_ro_hd, so this step must run first.
			params.setObject("wms_ro_hd", wmsRoHdDto);
		}
	}

	private void checkConfirmRoSup(final DataRow params) {
		// Only source type 2 is checked. After the client confirms, all three strategies are set
		// to 1, the value at which checkStepScanLpn skips the supplier, customer and factory
		// checks.
		if (2 == params.getInt("rosrc_type")) {
			if (params.existsAndNotEmpty("confirm_ro_sup") && "y".equals(params.getString("confirm_ro_sup"))) {
				params.setInt("ro0004", 1);
				params.setInt("ro0005", 1);
				params.setInt("ro0006", 1);
			} else {
				if (this.isSrcSup(params)) {
					String confirmMsg = this.messageHelper.get("wms.msg.0438");
					// The confirm key matches confirm_ro_sup, which is checked above when the
					// request is sent again.
					throw new ClientConfirmException("confirm_ro_sup", confirmMsg);
				}
			}
		}
	}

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

	private boolean isSrcBox(final DataRow params) {
		if (params.existsAndNotNull("menu_scan_model") && 3 == params.getInt("menu_scan_model")) {
			return true;
		}
		return false;
	}

	private boolean isSrcAsn(final DataRow params) {
		if (params.existsAndNotNull("menu_scan_model") && 5 == params.getInt("menu_scan_model")) {
			return true;
		}
		return false;
	}

	/**
	 * The result is cached in is_src_sup. It is first set to "n" and becomes "y" only when the
	 * query matches, so later calls skip the query.
	 */
	private boolean isSrcSup(final DataRow params) {
		// 第三方来源不视为供应商来源
		if (this.isSrcThird(params)) {
			return false;
		}

		if (params.existsAndNotEmpty("is_src_sup")) {
			if ("y".equals(params.getString("is_src_sup"))) {
				return true;
			} else {
				return false;
			}
		} else {
			params.setString("is_src_sup", "n");
			if (params.notExistsOrIsNull("rosrc_type")) {
				return false;
			}
			if (2 == params.getInt("rosrc_type") && params.existsAndNotEmpty("sup_code")) {
				// An RO counts as supplier-sourced when it already has LPN lines with scan_mode 1.
				String sql = "select 1 from wms_ro_lpn_dt where org_code=:org_code and ro_code=:ro_code and scan_mode=1";
				if (this.masterDaoHelper.hasData(sql, params)) {
					params.setString("is_src_sup", "y");
					return true;
				}
			}
		}
		return false;
	}
}
