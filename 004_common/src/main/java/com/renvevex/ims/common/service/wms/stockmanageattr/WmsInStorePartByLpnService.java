package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按LPN拆件入库
 */

public class WmsInStorePartByLpnService extends BaseService {

	/**
	 * Spring-injected collaborators. Each one is reached only through the calls made in this
	 * class; the class keeps no other instance state between calls.
	 */
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private WmsStrategyService wmsStrategyService;
	@Autowired
	private BsLpnStockService bsLpnStockService;
	@Autowired
	private WmsTsHdCustomService wmsTsHdCustomService;
	@Autowired
	private WmsSwhDevService wmsSwhDevService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private BsService bsService;
	@Autowired
	private WmsMsdManageService wmsMsdManageService;
	@Autowired
	private WmsQueueCommonService wmsQueueCommonService;
	@Autowired
	private FormatHelper formatHelper;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private WmsServiceIntercept wmsServiceIntercept;

	/**
	 * 对第三方的接口
	 * 返回值为新托lpn_id
	 */
	@MasterTransactional
	public String saveByMtrlThird(final DataRow saveParams) {
		// Builds a new row instead of reusing saveParams. The listed keys are taken from
		// saveParams through the prefix-removing helper, so saveByLpn reads them under these plain
		// names.
		DataRow params = DataRowImpl.create();
		params.addAll(BsUtils.removeColumnCodePrefixA(saveParams,
				new String[] { "org_code", "lpn_id", "old_lpn_qty", "split_qty", "opt_src_type", "mg_type" }));
		// An empty new_lpn makes createNewLpn generate and register a code when mg_type resolves
		// to 1. new_lpn_id is filled by addNewBsLpnStockDto during saveByLpn and returned to the
		// caller.
		params.setString("new_lpn", "");
		this.saveByLpn(params);
		return params.getString("new_lpn_id");
	}

	/**
	 * 对第三方的接口
	 * 返回值为新托lpn_id
	 */
	@MasterTransactional
	public String saveByLpnThird(final DataRow saveParams) {
		DataRow params = DataRowImpl.create();
		params.addAll(BsUtils.removeColumnCodePrefixA(saveParams,
				new String[] { "org_code", "lpn_id", "old_lpn", "old_lpn_qty", "print_type", "split_qty",
						"opt_src_type" }));
		// new_lpn is copied only when the caller's row has the anew_lpn key. Otherwise new_lpn
		// stays absent and createNewLpn generates a code.
		if (saveParams.exists("anew_lpn")) {
			params.addAll(BsUtils.removeColumnCodePrefixA(saveParams, new String[] { "new_lpn" }));
		}
		// mg_type is not among the copied keys here, so saveByLpn defaults it to 1 and this entry
		// always splits onto a new LPN code.
		this.saveByLpn(params);
		return params.getString("new_lpn_id");
	}

	/**
	 * @param params org_code, lpn_id/old_lpn_qrcode, new_lpn_qrcode, split_qty
	 */
	public void checkBeforeSave(final DataRow params) {
		// 校验原托母箱
		this.checkStepScanOldLpn(params);
		// 校验新托母箱码
		if (params.existsAndNotEmpty("new_lpn_qrcode")) {
			// Runs only when a new code was scanned. It compares against old_lpn, which the
			// preceding step sets when the old code was scanned, and uses mtrl_code and the
			// old_lpn_* values copied there for its consistency checks.
			this.checkStepScanNewLpn(params);
		}
		// 校验拆包托数量
		this.checkStepScanSplitQty(params);
	}

	/**
	 * <pre>
	 * 从本地参数bs_local_prm(按用户及菜单)读取打印类型，如果有配置取出来赋值到print_type
	 * 未配置时按bsp007策略取默认值
	 * 原箱标识为old，新箱标识为new
	 * </pre>
	 */
	public void getDefaultPrintTypeBsLocalPrm(final DataRow params) {
		// The preference row is keyed by the current user and menu code. Check type 0 lets the
		// lookup return null, which is handled below.
		DataRow selParams = DataRowImpl.create();
		selParams.setString("user_code", requestHelper.getUser().getUserCode());
		selParams.setString("local_prm_code", requestHelper.getMenuCode());
		DataRow oneRow = checkHelper.checkData("bs_local_prm", selParams, 0L);
		// 默认不打印
		params.setString("print_type", "");
		boolean isFindDefault = false;
		// A missing row, or one whose is_valid is 'n', falls back to the bsp007 strategy. Any
		// other is_valid value, including null, uses the stored JSON.
		if (oneRow != null && !"n".equals(oneRow.getString("is_valid"))) {
			try {
				DataRowImpl localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), DataRowImpl.class);
				// The old key marks the JSON as a print preference, and a missing new key counts
				// as 'n'. Examples: {old:y} gives old; {old:n,new:y} gives new; both 'y' gives
				// old,new; both 'n' keeps the empty default. {new:y} without old falls back to
				// bsp007.
				if (localDataRow.exists("old")) {
					// 原箱
					boolean isPrintOld = "y".equals(DataRowUtils.getStringOrDef(localDataRow, "old", "n"));
					// 新箱
					boolean isPrintNew = "y".equals(DataRowUtils.getStringOrDef(localDataRow, "new", "n"));
					if (isPrintOld && isPrintNew) {
						params.setString("print_type", "old,new");
					} else {
						if (isPrintOld) {
							params.setString("print_type", "old");
						}
						if (isPrintNew) {
							params.setString("print_type", "new");
						}
					}
				} else {
					// 没属性old，就去取参数
					isFindDefault = true;
				}
			} catch (Exception e) {
				// 转换json异常
				// 当作没有配置本地参数,去取本地默认参数
				isFindDefault = true;
			}
		} else {
			isFindDefault = true;
		}
		// Reached on a missing or invalid row, on JSON without old, or on JSON that fails to
		// parse. Example: strategy value 2 yields new, so only the new label prints; any other
		// value means no printing.
		if (isFindDefault) {
			// bsp007: 拆包新托打印标签
			int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
			if (2 == bsp007) {
				params.setString("print_type", "new");
			} else {
				params.setString("print_type", "");
			}
		}
	}

	/**
	 * 保存打印类型到本地参数
	 */
	public DataRow saveBsLocalPrmForPrintType(final DataRow params) {
		// Reads the same user-and-menu row as getDefaultPrintTypeBsLocalPrm, so keys other than
		// old and new in the stored JSON are carried over.
		String localPrmCode = requestHelper.getMenuCode();
		DataRow localPrmParams = DataRowImpl.create();
		localPrmParams.setString("local_prm_code", localPrmCode);
		localPrmParams.setString("user_code", requestHelper.getUser().getUserCode());
		DataRow oneRow = checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
		String value = oneRow == null ? "" : this.getStringOrDefaultBlank(oneRow, "local_prm_value");
		DataRow localDataRow = new DataRowImpl();
		// A blank stored value, or JSON that fails to parse, leaves localDataRow empty, so the
		// value written back holds only the print keys.
		if (StringUtils.isNotBlank(value)) {
			try {
				localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), DataRowImpl.class);
			} catch (Exception e) {
				// json abnormal
			}
		}
		// Both keys are cleared before the flags are set. A print_type without old or new
		// therefore stores them as null instead of keeping earlier 'y' values. Substring matching
		// means old,new sets both.
		localDataRow.setNull(new String[] { "old", "new" });
		if (params.existsAndNotEmpty("print_type")) {
			if (params.getString("print_type").contains("old")) {
				localDataRow.setString("old", "y");
			}
			if (params.getString("print_type").contains("new")) {
				localDataRow.setString("new", "y");
			}
		}
		// The merged row is serialized back into local_prm_value. updateBsLocalPrm receives
		// user_code, local_prm_code and that value, and the same row is returned to the caller.
		localPrmParams.setString("local_prm_value", CoreUtils.objectToJson(localDataRow));
		bsService.updateBsLocalPrm(localPrmParams);
		return localPrmParams;
	}

	/**
	 * @param params org_code, lpn_id/old_lpn_qrcode
	 */
	public void checkStepScanOldLpn(final DataRow params) {
		// Resolves the source stock row, copies its key fields into params, and then runs
		// authorization, material, MSD, stock-take lock and location checks against it.
		String orgCode = params.getString("org_code");
		DataRow lpnStockRow = null;
		// 1.校验托母箱是否可用
		if (params.existsAndNotEmpty("lpn_id")) {
			lpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
		} else {
			// 1.1托析箱识别码解析
			DataRow selParams = DataRowImpl.create();
			selParams.setString("org_code", params.getString("org_code"));
			selParams.setString("lpn_qrcode", params.getString("old_lpn_qrcode"));
			// The decoded code is stored as old_lpn. checkStepScanNewLpn compares the new code
			// against it, and the logs and doc codes in saveByLpn use it.
			String oldLpn = bsIdQrcodeService.getLpn(selParams);
			params.setString("old_lpn", oldLpn);
			// 1.2 校验LPN
			bsLpnCommonService.checkSeqLpn(oldLpn, orgCode);
			// 1.3查库存是否存在
			selParams.setString("lpn", oldLpn);
			lpnStockRow = checkHelper.checkData("bs_lpn_stock", selParams, 1L);
			// 当前LPN如果存在SN不支持操作报错
			if (bsLpnCommonService.hasSnInBsSnTree(selParams)) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0970", oldLpn));
			}
			// 扫描托母箱会赋到lpn_id隐藏域再提交
			params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
		}
		// These copies feed later steps. lpn_qty and mtrl_code are read again by the material
		// lookup, and checkStepScanNewLpn compares a registered new code's sku_code, lotno,
		// sup_code and cust_code against the old_lpn_* values.
		params.setObject("lpn_qty", lpnStockRow.getObject("lpn_qty"));
		params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
		params.setString("old_lpn_sku_code", lpnStockRow.getString("sku_code"));
		params.setString("old_lpn_lotno", lpnStockRow.getString("lotno"));
		params.setString("old_lpn_sup_code", lpnStockRow.getString("sup_code"));
		params.setString("old_lpn_cust_code", lpnStockRow.getString("cust_code"));
		// 校验传入的批属性是否正确
		DataRow lpnStockCheckDataRow = DataRowImpl.create();
		lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
		lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
		lpnStockCheckDataRow.setString("lpn", lpnStockRow.getString("lpn"));

		// Base flags for the attribute check. The two power helpers below may OR extra bits into
		// check_type, so they must run before checkBsLpnStockAttributeByLpn reads it.
		lpnStockCheckDataRow.setLong("check_type", 281755764540449L);
		//检查仓库授权及物料授权(如果传入对应参数)
		this.checkUserMtrlPower(params, lpnStockCheckDataRow);
		this.checkUserStorePower(params, lpnStockCheckDataRow);
		// lpnStockRow is replaced by the row returned from the attribute check, and every check
		// below reads that returned row.
		lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
		// params now holds the old LPN's mtrl_code, so this loads the source material. The type-1
		// lookup result is used without a null check.
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
		// 特殊物料不能拆包
		if (2 == mtrlRow.getInt("mtrl_spcl") || 3 == mtrlRow.getInt("mtrl_spcl")) {
			// The message names the LPN, its material and the display name of the mtrl_spcl value,
			// 2 or 3, that blocked the split.
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0013", lpnStockRow.getString("lpn"),
					lpnStockRow.getString("mtrl_code"), columnMapHelper.getColumnValueName("mtrl_spcl", mtrlRow.getInt("mtrl_spcl"))));
		}
		// 物料返回值
		params.setString("mtrl_name", mtrlRow.getString("mtrl_name"));
		params.setString("mtrl_desc", mtrlRow.getString("mtrl_desc"));
		// 物料是MSD物料且超过暴露时长报错
		this.checkMsdOverDueData(lpnStockRow);
		// 旧托码被盘点锁定时，不能执行此功能
		DataRow lockRow = wmsTsHdCustomService.getLpnLockInfo(
				BsUtils.addColumnCodePrefixA(lpnStockRow, new String[] { "org_code", "lpn_id" }));
		// A lock row with a non-empty ts_code means a stock-take holds the LPN. The message gives
		// the take code and its formatted lock time.
		if (lockRow != null && lockRow.existsAndNotEmpty("ts_code")) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0247", lpnStockRow.getString("lpn"),
					lockRow.getString("ts_code"), formatHelper.formatDateTime(lockRow.getDate("ts_lock_date"))));
		}
		// The location check runs only when the stock sits in a storage location; scan_lpn hands
		// the LPN to that check.
		if (lpnStockRow.existsAndNotEmpty("storeloc_code")) {
			DataRow storelocParam = DataRowImpl.create();
			BsUtils.copyNotBlankValue(lpnStockRow, storelocParam, new String[] { "org_code", "store_code", "storeloc_code" });
			storelocParam.setString("scan_lpn", lpnStockRow.getString("lpn"));
			// 校验原托所在仓位
			checkHelper.checkData("bs_storeloc", storelocParam, 32769L);
		}
		// 取MAS扩展信息
		DataRow lpnMasRow = checkHelper.checkData("bs_lpn_stock_mas", lpnStockRow, 0L);
		// The MAS row is cached in params, so addNewBsLpnStockDto can reuse it instead of querying
		// again.
		if (null != lpnMasRow) {
			params.setObject("lpn_stock_mas", lpnMasRow);
		}

		// Batch mode returns the extra fields its caller needs (pack_qty, store_code, lpn, is_msd)
		// and skips the custom interception hook. The single-LPN path runs the hook on the
		// enriched params instead.
		if (params.existsAndNotEmpty("is_batch_lpn_part")) {
			// 批量按lpn拆件提前参数
			params.setNumeric("pack_qty", mtrlRow.getNumeric("pack_qty"));
			params.setString("store_code", lpnStockRow.getString("store_code"));
			params.setString("lpn", lpnStockRow.getString("lpn"));
			params.setString("is_msd", mtrlRow.getString("is_msd"));

		} else {
			checkHelper.checkCustomInterfaceCall(() -> {
				wmsServiceIntercept.wmsCheckLpnForInStorePartApi(params);
			});
		}

	}

	private void checkUserMtrlPower(DataRow params, DataRow lpnStockCheckDataRow) {
		// Applies only when params has the key and its value equals the current menu code.
		// Example: a value set for another menu leaves check_type unchanged.
		if (!params.exists(this.getCheckUserMtrlPowerParamsKey()) || !StringUtils.equals(requestHelper.getMenuCode(), params.getString(this.getCheckUserMtrlPowerParamsKey()))) {
			return;
		}
		// 验证该物料是否属于该操作人，该操作人是否有权操作
		lpnStockCheckDataRow.setString("auser_code", requestHelper.getUser().getUserCode());
		// 对物料的授权控制
		lpnStockCheckDataRow.setInt("auser_ctl_item", 2);
		// ORs one more flag bit onto the check_type set in checkStepScanOldLpn, so bits already
		// set stay set. auser_code and auser_ctl_item go with it.
		lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x8000000000000L);
	}

	/**
	 * Same gate as checkUserMtrlPower but with its own params key. When it passes, only the
	 * check_type bits change.
	 */
	private void checkUserStorePower(DataRow params, DataRow lpnStockCheckDataRow) {
		if (!params.exists(this.getCheckUserStorePowerParamsKey()) || !StringUtils.equals(requestHelper.getMenuCode(), params.getString(this.getCheckUserStorePowerParamsKey()))) {
			return;
		}
		lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x400000000000L);
	}

	/**
	 * A caller turns on the warehouse authorization check by putting this key in params with the
	 * current menu code as its value.
	 */
	public String getCheckUserStorePowerParamsKey() {
		return "check_user_store_power_for_in_store_part";
	}

	/**
	 * A caller turns on the material authorization check by putting this key in params with the
	 * current menu code as its value.
	 */
	public String getCheckUserMtrlPowerParamsKey() {
		return "check_user_mtrl_power_for_in_store_part";
	}

	/**
	 * Passes org_code and lpn_id to the MSD exposure check under a-prefixed names. Any failure is
	 * left to that service to raise.
	 */
	private void checkMsdOverDueData(final DataRow lpnStockRow) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("aorg_code", lpnStockRow.getString("org_code"));
		checkParams.setString("alpn_id", lpnStockRow.getString("lpn_id"));
		this.wmsMsdManageService.wmsCheckLpnIsMsdOverDue(checkParams);
	}

	/**
	 * @param params org_code, mtrl_code, new_lpn_qrcode
	 */
	public void checkStepScanNewLpn(final DataRow params) {
		// Decodes the scanned new code and validates it by registration state. There are three
		// branches: unregistered, registered with lpn_type 2, and registered with any other type.
		DataRow selParams = DataRowImpl.create();
		selParams.setString("org_code", params.getString("org_code"));
		selParams.setString("lpn_qrcode", params.getString("new_lpn_qrcode"));
		// 1.校验托母箱码并解析
		String newLpn = bsIdQrcodeService.getLpn(selParams);
		// new_lpn is written before any check, so later messages and saveByLpn see the decoded
		// code.
		params.setString("new_lpn", newLpn);
		// Refuses a new code equal to old_lpn, which checkStepScanOldLpn sets when the old code
		// was scanned.
		if (newLpn.equals(params.getString("old_lpn"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0972", newLpn));
		}
		selParams.setString("lpn", newLpn);
		DataRow lpnDataRow = checkHelper.checkData("bs_lpn_reg", selParams, 0L);
		if (lpnDataRow == null) {
			// 未登记的箱码
			// 按LPN拆件采箱源
			int bsp176 = wmsStrategyService.getBsPrmInStorePartCollectLpnSrcStrategy(selParams, null);
			// With bsp176 equal to 1 the registration lookup is repeated with check type 1. For
			// other values an unregistered code goes straight on to the in-use checks.
			if (bsp176 == 1) {
				checkHelper.checkData("bs_lpn_reg", selParams, 1L);
			}
			// 避免使用已被使用的箱码
			DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", selParams, 0L);
			if (lpnStockRow != null) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1566", newLpn));
			}
			// 避免被系列号占用的箱码
			DataRow oneSnRow = bsLpnCommonService.getBsSnTreeDataRow(newLpn, selParams.getString("org_code"));
			if (oneSnRow != null) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1566", newLpn));
			}
		} else if (2 == lpnDataRow.getInt("lpn_type")) {
			// For a pack code the old material must not be special (mtrl_spcl 2 or 3) or MSD, and
			// it must fit the pack according to checkPackAndMtrlRelation.
			DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
			// 校验拆件箱码物料类型
			if (3 == bsMtrlRow.getInt("mtrl_spcl") || 2 == bsMtrlRow.getInt("mtrl_spcl")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1336", params.getString("new_lpn"),
						params.getString("mtrl_code"), columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"))));
			}
			// 校验拆件箱码是否是msd物料
			if ("y".equals(bsMtrlRow.getString("is_msd"))) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1337", params.getString("new_lpn"),
						params.getString("mtrl_code")));
			}
			// 校验拆件箱码与物料的一致性
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("ext_lpn", newLpn);
			checkParams.setString("mtrl_code", params.getString("mtrl_code"));
			bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
			// 整箱库存校验
			selParams.setString("lpn", params.getString("old_lpn"));
			// selParams is reused after its lpn was set to old_lpn, so this reloads the source
			// stock, narrowed by lpn_id when one is known.
			if (params.existsAndNotEmpty("lpn_id")) {
				selParams.setString("lpn_id", params.getString("lpn_id"));
			}

			DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", selParams, 0L);

			// Refuses the pack code when an in-location, unlocked stock row already on it has the
			// same material, sku and lot but a different quality status.
			this.checkExtLpnQltyStat(lpnStockRow, newLpn);

			// 当前包装箱码下的所有子箱码
			DataRow treeParams = DataRowImpl.create();
			treeParams.setString("lpn", newLpn);
			treeParams.setString("org_code", lpnStockRow.getString("org_code"));
			// Collects the child pack codes under the new code; the four list-based checks below
			// use them as an IN list.
			List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(treeParams);
			// 查询条件
			DataRow queryParams = DataRowImpl.create();
			queryParams.setString("org_code", lpnStockRow.getString("org_code"));
			queryParams.setString("store_code", lpnStockRow.getString("store_code"));
			queryParams.setObject("ext_lpn", extLpns);
			// A null or empty child list returns here and skips the receipt, scan-confirm,
			// out-of-store and other-store checks.
			if (extLpns == null || extLpns.size() == 0) {
				return;
			}
			// 箱码存在正在入库的状态
			this.checkExtLpnHasInRo(queryParams, newLpn);
			// 箱码存在未确认的扫描确认记录
			this.checkExtLpnHasInScfm(queryParams, newLpn);
			// 箱码存在不在库的库存
			this.checkExtLpnHasOutMtrl(queryParams, newLpn);
			// 当前包装箱码存在其他仓库下的库存
			this.checkExtLpnHasOtherStoreMtrl(queryParams, newLpn);
		} else {
			// 拆件箱码是否已经存在于库存中
			selParams.setString("lpn", newLpn);
			// For any other registered type, the new code must not already hold stock.
			DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", selParams, 0L);
			if (lpnStockRow != null) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", newLpn));
			}
			// Works on a copy of the registration row and reads every field from the copy.
			DataRow lpnRegRow = DataRowImpl.create().addAll(lpnDataRow);
			if (lpnRegRow != null) {
				// For an RMA code, lpn_id is first resolved from old_lpn when it was not supplied.
				// The source LPN must then have an lpnattr_type 1 attribute, or wms.msg.1351 is
				// raised.
				if ("y".equals(lpnRegRow.getString("is_rma"))) {
					if (params.notExistsOrIsEmpty("lpn_id")) {
						// 传递旧托码时，原箱码隐藏域没有值
						selParams.setString("lpn", params.getString("old_lpn"));
						DataRow oldLpnStockRow = checkHelper.checkData("bs_lpn_stock", selParams, 1L);
						params.setString("lpn_id", oldLpnStockRow.getString("lpn_id"));
					}

					// 无效的RMA退货托码！是退货码，但是没有退货单号，数据异常。
					String sql = "select 1 from bs_lpn_attr where lpn_id =:lpn_id and lpnattr_type = 1";
					if (!masterDaoHelper.hasData(sql, params)) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1351", newLpn));
					}
				}
				// Fields preset on the registration must match the old LPN; empty preset fields
				// are skipped. Example: registration lotno L1 against old_lpn_lotno L2 is rejected
				// with wms.msg.0896.
				if (lpnRegRow.existsAndNotEmpty("mtrl_code") && !lpnRegRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
					throw new BusinessException(
							messageHelper.getAsFormat("wms.msg.0980", newLpn, lpnRegRow.getString("mtrl_code"),
									params.getString("old_lpn"), params.getString("mtrl_code")));
				}
				// org_code is compared even when empty, and a mismatch raises a SystemException
				// instead of a BusinessException.
				if (!lpnRegRow.getString("org_code").equals(params.getString("org_code"))) {
					throw new SystemException(checkHelper.getColumnStatNotOptMsg(lpnRegRow, "lpn", "org_code"));
				}
				// A code already marked used cannot take the split, even when all attribute checks
				// pass.
				if ("y".equals(lpnRegRow.getString("is_lpn_used"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0973", newLpn));
				}

				if (lpnRegRow.existsAndNotEmpty("sku_code") && !lpnRegRow.getString("sku_code").equals(params.getString("old_lpn_sku_code"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0895", lpnRegRow.getString("lpn"),
							lpnRegRow.getString("sku_code")));
				}
				if (lpnRegRow.existsAndNotEmpty("lotno") && !lpnRegRow.getString("lotno").equals(params.getString("old_lpn_lotno"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0896", lpnRegRow.getString("lpn"),
							messageHelper.getColumn("lotno"), lpnRegRow.getString("lotno"), messageHelper.getColumn("lotno")));
				}
				if (lpnRegRow.existsAndNotEmpty("sup_code") && !lpnRegRow.getString("sup_code").equals(params.getString("old_lpn_sup_code"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0896", lpnRegRow.getString("lpn"),
							messageHelper.getColumn("sup_code"), lpnRegRow.getString("sup_code"), messageHelper.getColumn("sup_code")));
				}
				if (lpnRegRow.existsAndNotEmpty("cust_code") && !lpnRegRow.getString("cust_code").equals(params.getString("old_lpn_cust_code"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0896", lpnRegRow.getString("lpn"),
							messageHelper.getColumn("cust_code"), lpnRegRow.getString("cust_code"), messageHelper.getColumn("cust_code")));
				}
			}
		}
	}

	/**
	 * The sku_code and lotno conditions switch between equality and IS NULL, so a blank attribute
	 * on the old stock matches only blank rows. qlty_stat is compared with the old stock's own
	 * status.
	 */
	private void checkExtLpnQltyStat(DataRow lpnStockRow, String newLpn) {
		StringBuilder query = new StringBuilder();
		// 托及同物料的质量状态
		query.append("select qlty_stat from bs_lpn_stock\n");
		query.append("where ext_lpn =:ext_lpn and org_code =:org_code and loc_stat =1 and lpn_lock_type <>3 \n");
		query.append("and mtrl_code =:mtrl_code \n");
		if (lpnStockRow.existsAndNotEmpty("sku_code")) {
			query.append("and sku_code =:sku_code \n");
		} else {
			query.append("and sku_code is null \n");
		}
		if (lpnStockRow.existsAndNotEmpty("lotno")) {
			query.append("and lotno =:lotno \n");
		} else {
			query.append("and lotno is null \n");
		}
		query.append("and qlty_stat <> :qlty_stat");
		// ext_lpn is written onto the stock row itself, because that row supplies the query's
		// named parameters. The row therefore keeps this key afterwards.
		lpnStockRow.setString("ext_lpn", newLpn);
		DataRow oneRow = masterDaoHelper.selectOne(query.toString(), lpnStockRow);
		if (oneRow != null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1211", newLpn, lpnStockRow.getString("mtrl_code"),
					columnMapHelper.getColumnValueName("qlty_stat", oneRow.getInt("qlty_stat"))));
		}
	}

	/**
	 * Refuses when any positive-quantity, in-location stock row on the child codes sits in another
	 * store. The message names the store of the row selectOne returns.
	 */
	private void checkExtLpnHasOtherStoreMtrl(DataRow queryParams, String newLpn) {
		//@formatter:off
		String sql = "select store_code from bs_lpn_stock \n"
				+ "where org_code=:org_code and lpn_qty>0 \n"
				+ "and loc_stat=1 and store_code<>:store_code \n"
				+ "and ext_lpn in (:ext_lpn) and lpn_lock_type <> 3";
		//@formatter:on
		DataRow otherStoreRow = masterDaoHelper.selectOne(sql, queryParams);
		if (otherStoreRow != null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1214", newLpn, otherStoreRow.getString("store_code")));
		}
	}

	/**
	 * Any stock row on the child codes with loc_stat 2 blocks the split, apart from rows with
	 * lpn_lock_type 3.
	 */
	private void checkExtLpnHasOutMtrl(DataRow queryParams, String newLpn) {
		//@formatter:off
		String sql = "select mtrl_code from bs_lpn_stock \n"
				+ "where org_code=:org_code \n"
				+ "and loc_stat=2 \n"
				+ "and ext_lpn in (:ext_lpn) and lpn_lock_type <> 3";
		//@formatter:on
		DataRow outLpnRow = masterDaoHelper.selectOne(sql, queryParams);
		if (outLpnRow != null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1217", newLpn));
		}
	}

	/**
	 * Joins scan-confirm detail to header and refuses when any unconfirmed (is_scfm 'n') detail on
	 * the child codes was created within the window set below.
	 */
	private void checkExtLpnHasInScfm(DataRow queryParams, String newLpn) {
		StringBuilder query = new StringBuilder();
		query.append(
				"select wms_store_cfm_hd.mtrl_code,wms_store_cfm_hd.scfm_code from wms_store_cfm_dt\n");
		query.append(
				"inner join wms_store_cfm_hd on wms_store_cfm_hd.org_code =wms_store_cfm_dt.org_code and wms_store_cfm_hd.scfm_code =wms_store_cfm_dt.scfm_code\n");
		query.append("where wms_store_cfm_hd.org_code=:org_code and wms_store_cfm_dt.ext_lpn in (:ext_lpn)\n");
		query.append("and wms_store_cfm_hd.is_scfm ='n'\n");
		// 只取最近180天的记录
		query.append("and wms_store_cfm_dt.created_date >=:before_date \n");
		// The window is 180 days back from the server time. Older unconfirmed records are ignored,
		// and before_date is left in queryParams for any later use of that row.
		queryParams.setObject("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		DataRow lpnScfmDataRow = masterDaoHelper.selectOne(query.toString(), queryParams);
		if (lpnScfmDataRow != null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1216", newLpn));
		}
	}

	/**
	 * Joins receipt lines to their headers. A line on the child codes with ro_lpn_stat 1 under a
	 * header with ro_stat 1 blocks the split; the message is wms.msg.1216, the same one the
	 * scan-confirm check uses.
	 */
	private void checkExtLpnHasInRo(DataRow queryParams, String newLpn) {
		StringBuilder query = new StringBuilder();
		query.append("select wms_ro_lpn_dt.mtrl_code from wms_ro_lpn_dt \n");
		query.append(
				"inner join wms_ro_hd on wms_ro_lpn_dt.org_code =wms_ro_hd.org_code and wms_ro_lpn_dt.ro_code =wms_ro_hd.ro_code \n");
		query.append(
				"where wms_ro_hd.org_code=:org_code and wms_ro_lpn_dt.ext_lpn in (:ext_lpn) and wms_ro_lpn_dt.ro_lpn_stat=1 \n");
		query.append("and wms_ro_hd.ro_stat =1 \n");
		// 箱码存在正在入库的状态
		DataRow lpnRoDataRow = masterDaoHelper.selectOne(query.toString(), queryParams);
		if (lpnRoDataRow != null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1216", newLpn));
		}
	}

	/**
	 * 前台参数：lpn_id, split_qty
	 * 输出结果：old_lpn_qty
	 */
	public void checkStepScanSplitQty(final DataRow params) {
		// lpn_id is required. checkStepScanOldLpn fills it when only a code was scanned, so that
		// step must run first. The method ends by storing the stock's lpn_qty as old_lpn_qty,
		// which saveByLpn and the logs subtract split_qty from.
		checkHelper.checkParams(params, "lpn_id", 3L);
		// Reloads the stock row with its own check flags instead of reusing the row from the
		// old-LPN step, so the quantity is read fresh.
		DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 70368744177665L);
		// split_qty is validated under its own flags and label key before it is compared with the
		// stock quantity.
		checkHelper.checkNumberDataRow(params, "split_qty", "column.split_num", 512L);
		// Both branches use the same rule, split_qty strictly below lpn_qty, and differ only in
		// the message: whole pack (lpn equals ext_lpn) or combined. Example: lpn_qty 10 accepts 9
		// and rejects 10.
		if (lpnStockRow.getString("lpn").equals(lpnStockRow.getString("ext_lpn"))) {
			// 整箱拆件,拆件数要小于物料的总箱数
			if (params.getNumeric("split_qty").compareTo(lpnStockRow.getNumeric("lpn_qty")) >= 0) {
				throw new BusinessException(
						messageHelper.getAsFormat("wms.msg.0975", params.getString("split_qty"), lpnStockRow.getString("lpn_qty")));
			}
		} else {
			// 组合箱拆件,拆件数要小于物料的托上数量
			if (params.getNumeric("split_qty").compareTo(lpnStockRow.getNumeric("lpn_qty")) >= 0) {
				throw new BusinessException(
						messageHelper.getAsFormat("wms.msg.0974", params.getString("split_qty"), lpnStockRow.getString("lpn_qty")));
			}
		}
		// 原箱码参数
		params.setNumeric("old_lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
	}

	/**
	 * @param params org_code, lpn_id, old_lpn_qty, split_qty, 【old_lpn, mg_type, new_lpn】,
	 * new_ext_lpn,【opt_src_type】
	 */
	@MasterTransactional
	public void saveByLpn(final DataRow params) {
		// Loads the source row before any update. Later steps copy fields from this pre-split
		// snapshot, not from the updated row.
		DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
		// opt_src_type defaults to 6 when absent or empty, and mg_type defaults to 1 when absent
		// or null. evt_code is overwritten unconditionally.
		if (params.notExistsOrIsEmpty("opt_src_type")) {
			params.setObject("opt_src_type", 6);
		}
		params.setString("evt_code", "EVT_BS00008");
		if (params.notExistsOrIsNull("mg_type")) { // mg_type:1.拆托 2.拆件
			params.setObject("mg_type", 1);
		}

		// The lock release reads a-prefixed org_code and lpn_id. It runs before any stock change,
		// so the source is free for the update below.
		DataRow comParams = DataRowImpl.create();
		comParams.setString("aorg_code", params.getString("org_code"));
		comParams.setString("alpn_id", params.getString("lpn_id"));
		// 释放动态锁定
		wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

		// Only mg_type 1 checks light shelves, creates a new code and runs MSD handling. For a
		// piece split new_lpn may stay empty, and the new row's lpn comes from the ext_lpn
		// handling.
		if (this.isMgTypeLpn(params)) {// 拆箱
			this.checkStorelocInLightShelf(params, lpnStockRow);
			// 创建新托
			this.createNewLpn(params, lpnStockRow);
			// 自动拆件MSD物料
			this.autoOperateMsdMtrl(params, lpnStockRow);
		}
		// Order matters. addNewBsLpnStockDto sets new_lpn_id, which the rc, attribute, queue,
		// transaction and log steps read. addBsQueueList may set mtrl_tran_trx_code, which
		// addBsMtrlTranList reuses.
		updateOldLpnStock(params, lpnStockRow);
		DataRow newLpnStockRow = addNewBsLpnStockDto(params, lpnStockRow);
		// 添加rc托
		addBsRcLpnList(lpnStockRow, newLpnStockRow);
		// 更新bs_lpn_reg
		updateBsLpnRegIsUsed(params, newLpnStockRow);
		// 添加批量码表bs_lpn_attr
		addBsLpnAttrList(params, lpnStockRow);
		// 添加物料事务单物料流水交易表
		addBsQueueList(params, lpnStockRow);
		// 添加物料交易表bs_mtrl_tran
		addBsMtrlTranList(params, lpnStockRow);
		// 新箱码仓位为空时生成移库数据
		addBsStorelocTranDto(params, lpnStockRow, newLpnStockRow);
		// 添加bs_log表日志
		addBsLogDto(params, lpnStockRow, newLpnStockRow);

		// The customization hook runs last, after every write in this transaction, with the params
		// row holding all keys set above.
		checkHelper.checkCustomInterfaceCall(() -> {
			wmsServiceIntercept.wmsSaveDataForInStorePartApi(params);
		});
	}

	/**
	 * Copies each bs_rc_lpn row of the source with mn_inc 0 onto the new stock. lpn_id and lpn
	 * come from the new row when they are non-blank; otherwise the source values stay.
	 */
	private void addBsRcLpnList(DataRow lpnStockRow, DataRow newLpnStockRow) {
		String sql = "select org_code ,rc_code,mn_inc ,wp_code ,remark from bs_rc_lpn where lpn_id=:lpn_id and mn_inc=0";
		DataTable dataTable = masterDaoHelper.select(sql, lpnStockRow);
		if (dataTable.isEmpty()) {
			return;
		}
		// Rows are collected into a list and inserted together; when the query finds nothing,
		// nothing is inserted.
		List<DataRowImpl> list = new ArrayList<DataRowImpl>(16);
		dataTable.forEach(row -> {
			// 避免修改传入的变量
			DataRowImpl addRow = new DataRowImpl();
			addRow.addAll(row);
			addRow.setObject("rc_lpn_id", uuidHelper.next());
			BsUtils.copyNotBlankValue(newLpnStockRow, addRow, new String[] { "lpn_id", "lpn" });
			list.add(addRow);
		});
		masterDaoHelper.insertTable("bs_rc_lpn", list);

	}

	private void addBsStorelocTranDto(DataRow params, DataRow lpnStockRow, DataRow newLpnStockRow) {
		// Runs only when the source had a storage location and the new row has an empty
		// storeloc_code. That happens when addNewBsLpnStockDto cleared it for a light-shelf split
		// or for lock type 6.
		if (!lpnStockRow.existsAndNotEmpty("storeloc_code") || !newLpnStockRow.existsAndIsEmpty("storeloc_code")) {
			return;
		}
		DataRow queueParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(lpnStockRow, queueParams,
				new String[] { "lpn_id", "org_code", "lpn", "mtrl_code", "store_code", "storeloc_code" });
		BsUtils.copyNotBlankValue(params, queueParams, new String[] { "opt_src_type" });
		// opt_src_type falls back to 6 when the params value was blank and therefore not copied.
		// trx_qty below is the new row's lpn_qty, which equals split_qty.
		if (queueParams.notExists("opt_src_type")) {
			queueParams.setObject("opt_src_type", 6);
		}
		queueParams.setString("trx_type", "BS0037"); // 仓库管理拆件扫描事务单
		// 拆件数量
		queueParams.setNumeric("trx_qty", newLpnStockRow.getNumeric("lpn_qty"));

		DataRow updRow = DataRowImpl.create();
		updRow.setInt("io_type", 2); // 出库
		wmsQueueCommonService.addBsStorelocTranDto(queueParams, updRow);
	}

	/**
	 * <pre>
	 * @description 新托码在bs_lpn_reg中标记为已使用
	 * 1.未使用时更新is_lpn_used = 'y'，并在为空时补充used_by、used_date
	 * 2.拆件箱码同步lpn_loc_stat为新托库存的loc_stat
	 * </pre>
	 */
	private void updateBsLpnRegIsUsed(DataRow params, DataRow newLpnStockRow) {
		// Does nothing when new_lpn is empty, for example on a piece split without a code.
		if (params.existsAndNotEmpty("new_lpn")) {
			DataRow selParams = DataRowImpl.create();
			selParams.setString("lpn", params.getString("new_lpn"));
			DataRow lpnRegRow = checkHelper.checkData("bs_lpn_reg", selParams, 0L);
			if (lpnRegRow != null) {
				DataRow updRow = DataRowImpl.create();
				// Only an 'n' flag changes to used. used_by and used_date are filled only when
				// null, so earlier values are kept, and each new value is paired with an old_*
				// entry.
				if ("n".equals(lpnRegRow.getString("is_lpn_used"))) {
					updRow.setObject("is_lpn_used", "y");
					updRow.setObject("old_is_lpn_used", "n");
					if (lpnRegRow.notExistsOrIsNull("used_by")) {
						updRow.setObject("used_by", requestHelper.getUser().getUserCode());
						updRow.setNull("old_used_by");
					}
					if (lpnRegRow.notExistsOrIsNull("used_date")) {
						updRow.setObject("used_date", masterDaoHelper.getServerDateTime());
						updRow.setNull("old_used_date");
					}
				}
				// 如果是拆件箱码
				if (2 == lpnRegRow.getInt("lpn_type") && newLpnStockRow.getInt("loc_stat") != lpnRegRow.getInt(
						"lpn_loc_stat")) {
					// For a pack registration, lpn_loc_stat follows the new stock's loc_stat.
					// Example: stock 1 and registration 2 writes 1 with old value 2.
					updRow.setObject("lpn_loc_stat", newLpnStockRow.getObject("loc_stat"));
					updRow.setObject("old_lpn_loc_stat", lpnRegRow.getObject("lpn_loc_stat"));
				}
				// updateTable runs only when some column changed. old_lpn is set to the new code,
				// in the same old_* form used for the other columns.
				if (!updRow.isEmpty()) {
					updRow.setObject("old_lpn", params.getObject("new_lpn"));
					masterDaoHelper.updateTable("bs_lpn_reg", updRow);
				}
			}
		}
	}

	/**
	 * mg_type 1 means a split onto a new LPN; every other value, 2 included, returns false and
	 * takes the piece-split path.
	 */
	private boolean isMgTypeLpn(DataRow params) {
		// 拆箱
		if (1 == params.getInt("mg_type")) {
			return true;
		}
		return false;
	}

	/**
	 * 校验是否是亮灯仓位
	 *
	 * @param params         输出参数：is_light_shelf_storeloc
	 * @param lpnStockRow    store_code, lpn, storeloc_code
	 */
	private void checkStorelocInLightShelf(DataRow params, DataRow lpnStockRow) {
		// The flag is reset first, so a 'y' left in params from an earlier call cannot carry over.
		params.setString("is_light_shelf_storeloc", "n");
		// 有仓位时才检查
		if (lpnStockRow.existsAndNotEmpty("storeloc_code")) {
			DataRow swhDmdRow = wmsSwhDevService.getSwhDmdDataRowByStorelocCode(lpnStockRow);
			// 亮灯仓位
			if (swhDmdRow != null && swhDmdRow.existsAndNotNull("swh_dmd_type") && (1 == swhDmdRow.getInt(
					"swh_dmd_type") || 4 == swhDmdRow.getInt("swh_dmd_type"))) {
				// swh_dmd_type 1 or 4 counts as a light shelf. addNewBsLpnStockDto then clears the
				// new row's storage location.
				params.setString("is_light_shelf_storeloc", "y");
			}
		}
	}

	/**
	 * 添加bs_log日志表对象
	 *
	 * @param params         mg_type, org_code, evt_code, lpn_id, old_lpn
	 * @param lpnStockRow    mtrl_code
	 * @param newLpnStockRow mtrl_code, lpn_qty
	 */
	private void addBsLogDto(DataRow params, DataRow lpnStockRow, DataRow newLpnStockRow) {
		// 旧箱日志
		addBsLogDtoForOldLpn(params, lpnStockRow);
		// 新箱日志
		addBsLogDtoForNewLpn(params, newLpnStockRow);
	}

	/**
	 * Logs the new LPN going from 0 to its lpn_qty under new_lpn_id and new_lpn, with the
	 * non-empty fields of the new stock row attached.
	 */
	private void addBsLogDtoForNewLpn(final DataRow params, DataRow lpnStockRow) {
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", params.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", params.getString("evt_code"));
		bsLogDto.getBody().setString("lpn_id", params.getString("new_lpn_id"));
		bsLogDto.getBody().setString("lpn", params.getString("new_lpn"));
		bsLogDto.getBody().setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
		bsLogDto.getBody().setNumeric("lpn_qty_bf", BigDecimal.ZERO);
		bsLogDto.getBody().setNumeric("lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
		DataRow otherRow = bsLogDto.add("bs_lpn_stock");
		otherRow.addAll(BsUtils.exludeEmptyAttr(lpnStockRow));
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * The old LPN log records old_lpn_qty as the before value and old_lpn_qty minus split_qty as
	 * the after value. Example: 10 and 3 log 10 to 7.
	 */
	private void addBsLogDtoForOldLpn(DataRow params, final DataRow lpnStockRow) {
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", params.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", params.getString("evt_code"));
		bsLogDto.getBody().setString("lpn_id", params.getString("lpn_id"));
		// 只有拆箱才记录箱码lpn
		if (this.isMgTypeLpn(params)) {
			bsLogDto.getBody().setString("lpn", params.getString("old_lpn"));
		}
		bsLogDto.getBody().setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
		bsLogDto.getBody().setNumeric("lpn_qty_bf", params.getNumeric("old_lpn_qty"));
		bsLogDto.getBody().setNumeric("lpn_qty", params.getNumeric("old_lpn_qty").subtract(params.getNumeric("split_qty")));
		DataRow otherRow = bsLogDto.add("bs_lpn_stock");
		otherRow.setObject("old_lpn_qty", params.getObject("old_lpn_qty"));
		otherRow.setObject("lpn_qty", params.getNumeric("old_lpn_qty").subtract(params.getNumeric("split_qty")));
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * <pre>
	 * @description 添加物料交易表bs_mtrl_tran
	 * 对应的物料事务表，都要生成2条记录，
	 * A：针对旧托扫描，记录物料事务交易trx_type = BS0037
	 * B：针对新托扫描，记录物料事务交易trx_type = BS0036
	 * </pre>
	 *
	 * @param params      opt_src_type, mtrl_tran_trx_code, org_code, split_qty,
	 * new_lpn_id, new_lpn
	 * @param lpnStockRow lpn_id, lpn
	 */

	private void addBsMtrlTranList(final DataRow params, final DataRow lpnStockRow) {
		DataRow mtrlTranParams = DataRowImpl.create();
		// mtrl_tran_trx_code is set by addBsQueueList when bsp064 is 1 and the queue returned a
		// first_trx_code, so both tables share one transaction code. Otherwise a new code is
		// requested here.
		if (params.existsAndNotEmpty("mtrl_tran_trx_code")) {
			// 已生成过事务单号时沿用同一个
			mtrlTranParams.setString("trx_code", params.getString("mtrl_tran_trx_code"));
		} else {
			mtrlTranParams.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(mtrlTranParams, lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")));
		}
		// Shared header values. Each addBsMtrlTranDto call combines them with its own line row,
		// and both lines carry split_qty.
		mtrlTranParams.setInt("opt_src_type", params.getInt("opt_src_type"));
		mtrlTranParams.setNumeric("trx_qty", params.getNumeric("split_qty"));
		mtrlTranParams.setString("org_code", lpnStockRow.getString("org_code"));
		mtrlTranParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
		mtrlTranParams.setString("store_code", lpnStockRow.getString("store_code"));
		mtrlTranParams.setString("erp_lotno", lpnStockRow.getString("erp_lotno"));
		mtrlTranParams.setString("sku_code", lpnStockRow.getString("sku_code"));
		/*
		 * 有旧托生成的库存事务1条
		 */
		DataRow outMtrlTranParams = DataRowImpl.create();
		// Sequence 1 is the outbound BS0037 line (io_type 2) for the old LPN.
		outMtrlTranParams.setLong("trx_seq", 1L);
		outMtrlTranParams.setString("trx_type", "BS0037");
		outMtrlTranParams.setInt("io_type", 2);
		outMtrlTranParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
		outMtrlTranParams.setString("lpn", lpnStockRow.getString("lpn"));
		wmsQueueCommonService.addBsMtrlTranDto(mtrlTranParams, outMtrlTranParams);
		/*
		 * 有新托生成的库存事务1条
		 */
		DataRow inMtrlTranParams = DataRowImpl.create();
		// Sequence 2 is the inbound BS0036 line (io_type 1) for the new LPN, using new_lpn_id set
		// by addNewBsLpnStockDto.
		inMtrlTranParams.setLong("trx_seq", 2L);
		inMtrlTranParams.setString("trx_type", "BS0036");
		inMtrlTranParams.setInt("io_type", 1);
		inMtrlTranParams.setString("lpn_id", params.getString("new_lpn_id"));
		inMtrlTranParams.setString("lpn", params.getString("new_lpn"));
		wmsQueueCommonService.addBsMtrlTranDto(mtrlTranParams, inMtrlTranParams);
	}

	/**
	 * <pre>
	 * @description 添加物料事务单物料流水交易表
	 * 主要更新:bs_queue表，对应的物料事务表，都要生成2条记录，
	 * A：针对旧托扫描，记录物料事务交易trx_type = BS0037
	 * B：针对新托扫描，记录物料事务交易trx_type = BS0036
	 * </pre>
	 *
	 * @param params      org_code, split_qty
	 * @param lpnStockRow mtrl_code, store_code, erp_lotno, sku_code, lpn_id, lpn
	 */
	private void addBsQueueList(DataRow params, DataRow lpnStockRow) {
		// bsp064为1时才写入bs_queue
		int getBsp064 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp064", true);
		// Any bsp064 value other than 1 skips all queue rows, and mtrl_tran_trx_code is then not
		// set here.
		if (1 == getBsp064) {
			// rma单号
			DataRow rmaCodeParams = DataRowImpl.create();
			// rma_code comes from the source LPN's lpnattr_type 1 attribute; a missing row or an
			// empty value gives an empty string.
			rmaCodeParams.setString("model_code", "bs_lpn_attr");
			rmaCodeParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
			rmaCodeParams.setInt("lpnattr_type", 1);
			rmaCodeParams.setLong("check_type", 0L);
			DataRow rmaCodeBsLpnAttr = checkHelper.checkData(rmaCodeParams);
			String rmaCode = "";
			if (rmaCodeBsLpnAttr != null && rmaCodeBsLpnAttr.existsAndNotEmpty("lpnattr_value")) {
				rmaCode = rmaCodeBsLpnAttr.getString("lpnattr_value");
			}
			DataRow queueParams = CaseSensitiveDataRowImpl.create();
			queueParams.setString("org_code", lpnStockRow.getString("org_code"));
			queueParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
			queueParams.setString("store_code", lpnStockRow.getString("store_code"));
			queueParams.setNumeric("quantity", params.getNumeric("split_qty"));
			queueParams.setInt("opt_src_type", params.getInt("opt_src_type"));
			queueParams.setString("rma_code", rmaCode);
			queueParams.setString("erp_lotno", lpnStockRow.getString("erp_lotno"));
			queueParams.setString("sku_code", lpnStockRow.getString("sku_code"));
			/*
			 * 有旧托生成的事务1条
			 */
			DataRow outQueueParams = DataRowImpl.create();
			outQueueParams.setInt("trx_seq", 1);
			outQueueParams.setString("trx_type", "BS0037");
			outQueueParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
			outQueueParams.setString("lpn", lpnStockRow.getString("lpn"));
			wmsQueueCommonService.insertBsQueueDto(queueParams, outQueueParams);
			// first_trx_code is recorded only when no code was already in params, so a
			// caller-supplied mtrl_tran_trx_code takes precedence.
			if (params.notExists("mtrl_tran_trx_code") && outQueueParams.existsAndNotEmpty("first_trx_code")) {
				// outQueueParams 生成第一次队列时
				params.setString("mtrl_tran_trx_code", outQueueParams.getString("first_trx_code"));
			}
			/*
			 * 有新托生成的事务1条
			 */
			DataRow inQueueParams = DataRowImpl.create();
			inQueueParams.setInt("trx_seq", 2);
			inQueueParams.setString("trx_type", "BS0036");
			inQueueParams.setString("lpn_id", params.getString("new_lpn_id"));
			inQueueParams.setString("lpn", params.getString("new_lpn"));
			wmsQueueCommonService.insertBsQueueDto(queueParams, inQueueParams);
		}
	}

	/**
	 * <pre>
	 * @description 添加批量码表bs_lpn_attr
	 * 更新字段:拷贝旧托lpn_id的所有bs_lpn_attr 数据到目标对象新托
	 * 在这里mg_type=拆箱 才进行MSD追溯关系处理,否则不处理
	 * </pre>
	 *
	 * @param params      mg_type:类型1.拆箱，2.拆件, lpn_id, new_lpn_id, new_lpn
	 */
	private void addBsLpnAttrList(DataRow params, DataRow lpnStockRow) {
		// Copies every attribute row of the source lpn_id onto new_lpn_id, one insert per row;
		// with no rows nothing is inserted.
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("lpn_id", params.getString("lpn_id"));
		String sql = "select lpn_id,lpnattr_type,lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id";
		DataTable dataTable = masterDaoHelper.select(sql, checkParams);
		if (dataTable.isNotEmpty()) {
			for (DataRow row : dataTable.getRows()) {
				DataRow addRow = DataRowImpl.create();
				addRow.setString("lpn_id", params.getString("new_lpn_id"));
				addRow.setObject("lpnattr_type", row.getObject("lpnattr_type"));
				addRow.setObject("lpnattr_value", row.getObject("lpnattr_value"));
				masterDaoHelper.insertTable("bs_lpn_attr", addRow);
			}
		}
		// 仅拆箱时转移MSD管控记录
		if (this.isMgTypeLpn(params)) {
			// For mg_type 1, MSD records move from the source to the new LPN. The check call comes
			// first, so a rejected transfer raises before anything is copied.
			DataRow inParams = DataRowImpl.create();
			inParams.setString("asrc_lpn_id", params.getString("lpn_id"));
			inParams.setString("adest_lpn_id", params.getString("new_lpn_id"));
			inParams.setString("adest_lpn", params.getString("new_lpn"));
			// 拆件时检查是否可以将MSD管控记录转移到新的LPN上
			wmsMsdManageService.checkWmsCopMsdRecordForSplit(inParams);
			wmsMsdManageService.wmsCopMsdRecordForSplit(inParams);
		}
	}

	/**
	 * <pre>
	 * @description 新增拆出的新托库存
	 * 1.插入一条新托信息到bs_lpn_stock中, lpn_qty记录拆件数量,其他字段以源托为准
	 * 2.ims_log 新建托日志
	 * 3.bs_lpn_stock_split 拆分关系
	 * 4.启用MAS时复制bs_lpn_stock_mas
	 * </pre>
	 *
	 * @param params      new_lpn, new_ext_lpn, org_code, split_qty, lpn_id, mg_type
	 * @param lpnStockRow lotno, mtrl_code
	 */
	private DataRow addNewBsLpnStockDto(DataRow params, DataRow lpnStockRow) {
		/*
		 * 1.新增1条新的库存
		 */
		String newLpn = params.getString("new_lpn");
		// 新建托
		DataRow addRow = DataRowImpl.create();
		// Starts from a full copy of the source row. global_id is dropped and lpn_id is
		// regenerated, so the insert gets a new identity.
		addRow.addAll(lpnStockRow);
		addRow.remove("global_id");
		addRow.setString("lpn_id", uuidHelper.next());
		// 拆托
		if (this.isMgTypeLpn(params)) {
			// mg_type 1 uses the new code as lpn with lpn_type 1, or lpn_type 2 with ext_lpn set
			// to itself for a pack code. A supplied new_ext_lpn overrides ext_lpn.
			addRow.setString("lpn", newLpn);
			addRow.setInt("lpn_type", 1);// 托码
			if (bsLpnCommonService.isPackLpn(newLpn)) {
				// 包装箱码
				addRow.setInt("lpn_type", 2);
				addRow.setString("ext_lpn", newLpn);
			}
			if (params.existsAndNotEmpty("new_ext_lpn")) {
				addRow.setObject("ext_lpn", params.getString("new_ext_lpn"));
			}
			// Any ext_lpn, whether copied from the source or set above, is registered in the pack
			// tree with lpn null.
			if (addRow.existsAndNotEmpty("ext_lpn")) {
				// 更新ext_lpn到箱码树
				DataRow treeParams = DataRowImpl.create();
				treeParams.setString("org_code", params.getString("org_code"));
				treeParams.setString("ext_lpn", addRow.getString("ext_lpn"));
				treeParams.setString("lpn", null);
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeParams);
			}

			// 针对是否是msd物料
			if ("y".equals(params.getString("is_msd"))) {
				// is_msd is set by autoOperateMsdMtrl earlier in saveByLpn, or by batch mode in
				// checkStepScanOldLpn.
				addRow.setInt("msd_stat", 1);
			}
			// 亮灯仓位拆托 仓位为空
			if ("y".equals(params.getString("is_light_shelf_storeloc"))) {
				addRow.setString("storeloc_code", null);
			}
			// A copied lpn_lock_type 6 is reset to 0, and the location and lock reference are
			// cleared, so the new LPN does not inherit that lock.
			if (6 == addRow.getInt("lpn_lock_type")) {
				addRow.setInt("lpn_lock_type", 0);
				addRow.setNull(new String[] { "storeloc_code", "ref_lock_code" });
			}
		} else {// 拆件
			// A piece split keeps the source's code fields. Without ext_lpn, lpn is nulled; with
			// ext_lpn, an empty lpn takes ext_lpn, and a non-empty lpn stays as copied.
			if (addRow.notExistsOrIsEmpty(("ext_lpn"))) {
				addRow.setNull("lpn");
			} else {
				if (addRow.notExistsOrIsEmpty(("lpn"))) {
					addRow.setString("lpn", addRow.getString("ext_lpn"));
				}
			}
		}
		// The quantity is set after the branches, so it is split_qty whichever path was taken.
		addRow.setNumeric("lpn_qty", params.getNumeric("split_qty")); // 新托拆托件数

		masterDaoHelper.insertTable("bs_lpn_stock", addRow);
		// Publishes new_lpn_id for the later steps in saveByLpn and for the return value of the
		// third-party entries.
		params.setString("new_lpn_id", addRow.getString("lpn_id"));
		/*
		 * 2.记录新托库存日志表
		 */
		DataRow imsLogInsertParams = DataRowImpl.create();
		// doc_code is the new code for mg_type 1 and mtrl_code for 2. Any other value uses lotno,
		// or mtrl_code when lotno is empty.
		imsLogInsertParams.setString("log_type", "a");
		imsLogInsertParams.setNumeric("lpn_qty_bf", BigDecimal.ZERO);
		imsLogInsertParams.setNumeric("lpn_qty", addRow.getNumeric("lpn_qty"));
		// 拆托
		if (this.isMgTypeLpn(params)) {
			imsLogInsertParams.setString("doc_code", newLpn);// 取新托码
		} else if (2 == (params.getInt("mg_type"))) { // 拆件
			imsLogInsertParams.setString("doc_code", lpnStockRow.getString("mtrl_code"));
		} else {
			imsLogInsertParams.setString("doc_code", lpnStockRow.existsAndNotEmpty("lotno") ? lpnStockRow.getString("lotno") : lpnStockRow.getString("mtrl_code"));
		}
		imsLogInsertParams.setObject("log_data", addRow);
		masterDaoHelper.insertImsLog(imsLogInsertParams);

		// Split lineage: src_lpn_id is the direct source and org_lpn_id the first ancestor,
		// inherited when the source was itself split. Example: A split to B, then B to C, gives C
		// src B and org A.
		String srcLpnId = params.getString("lpn_id");
		String lpnId = addRow.getString("lpn_id");
		String orgLpnId = srcLpnId;
		DataRow splitParams = DataRowImpl.create();
		splitParams.setString("lpn_id", srcLpnId);
		DataRow srcSplitRow = checkHelper.checkData("bs_lpn_stock_split", splitParams, 0L);
		if (srcSplitRow != null) {
			orgLpnId = srcSplitRow.getString("org_lpn_id");
		}
		DataRow addSplitRow = DataRowImpl.create();
		addSplitRow.setString("lpn_id", lpnId);
		addSplitRow.setString("src_lpn_id", srcLpnId);
		addSplitRow.setString("org_lpn_id", orgLpnId);
		masterDaoHelper.insertTable("bs_lpn_stock_split", addSplitRow);
		// With MAS enabled, the row cached by checkStepScanOldLpn is reused, or fetched and
		// cached. It is inserted under the new lpn_id without global_id and audit columns.
		if (grantHelper.enableMas()) {
			DataRow lpnMas = params.existsAndNotNull("lpn_stock_mas") ? params.getObject("lpn_stock_mas", DataRow.class) : checkHelper.checkData(
					"bs_lpn_stock_mas", lpnStockRow,
					0L);
			if (lpnMas != null) {
				params.setObject("lpn_stock_mas", lpnMas);
				DataRow insertMasStockRow = DataRowImpl.create().addAll(lpnMas);
				insertMasStockRow.remove("global_id", "created_by", "created_date", "updated_by", "updated_date");
				insertMasStockRow.setString("lpn_id", lpnId);
				masterDaoHelper.insertTable("bs_lpn_stock_mas", insertMasStockRow);
			}
		}

		return addRow;
	}

	/**
	 * <pre>
	 * @description 更新原托lpn_id数据业务落地处理
	 * 															 bs_lpn_stock表
	 * --------------------------------------------, --------------------------------------------
	 * 1.更新原托库存的托/拆件 数量相应的加减处理
	 * 2.如果原托lpn_qty <=0 会置位is_useup = Y
	 * 3.原托相应库存日志数据处理
	 *   l 拆托原托码生成一条m的库存日志记录
	 *   l 拆托新托码会生成一条a的库存日志记录
	 *
	 * ----------------------------------	----------------------------------	----------------------------------
	 * </pre>
	 *
	 * @param params      lpn_id,old_lpn_qty,split_qty
	 * @param lpnStockRow lotno, sku_code,erp_lotno,mtrl_code,lpn_qty
	 */
	private void updateOldLpnStock(DataRow params, DataRow lpnStockRow) {
		// old_lpn_qty comes from params, as captured by checkStepScanSplitQty, not from the stock
		// row loaded in saveByLpn.
		BigDecimal oldLpnQty = params.getNumeric("old_lpn_qty");

		/*
		 * 扣减原托数量
		 */
		DataRow updRow = DataRowImpl.create();
		// updateTable receives new values paired with old_* entries; old_lpn_id carries the source
		// lpn_id.
		updRow.setObject("old_lpn_id", params.getObject("lpn_id"));
		updRow.setObject("old_lpn_qty", oldLpnQty);
		// Example: old 5 and split 5 give 0, so the row is marked used up, its lock type set to 3
		// and its ext_lpn cleared. Old 5 and split 3 write only lpn_qty 2.
		updRow.setObject("lpn_qty", oldLpnQty.subtract(params.getNumeric("split_qty")));
		// 物料数量为0时标记为已用完
		if (updRow.getNumeric("lpn_qty").compareTo(BigDecimal.ZERO) <= 0) {
			updRow.setObject("old_is_useup", "n");
			updRow.setObject("is_useup", "y");
			updRow.setObject("old_lpn_lock_type", lpnStockRow.getObject("lpn_lock_type"));
			updRow.setObject("lpn_lock_type", 3);
			if (lpnStockRow.existsAndNotEmpty("ext_lpn")) {
				// lpn_qty已经等于0,就不应该有箱码了，ext_lpn置空
				updRow.setNull("ext_lpn");
				updRow.setObject("old_ext_lpn", lpnStockRow.getObject("ext_lpn"));
			}
		}
		masterDaoHelper.updateTable("bs_lpn_stock", updRow);
		// 拆外箱并完全拆完时，解除对应的箱码树
		if (lpnStockRow.existsAndNotEmpty("ext_lpn") && NumberUtils.equal(oldLpnQty, params.getNumeric("split_qty"))) {
			// The tree is removed only when split_qty equals old_lpn_qty. It reads ext_lpn from
			// lpnStockRow, because updRow may already have nulled it.
			DataRow delTreeRow = DataRowImpl.create();
			delTreeRow.setString("org_code", lpnStockRow.getString("org_code"));
			delTreeRow.setString("ext_lpn", lpnStockRow.getString("ext_lpn"));
			bsLpnCommonService.deletePackRelationForMp(delTreeRow);
		}
		/*
		 * 2.记录老托码的日志
		 */
		DataRow imsLogInsertParams = DataRowImpl.create();
		// An 'm' log of the old row's quantity change, with doc_code chosen by the same mg_type
		// rule as the new row's log.
		imsLogInsertParams.setString("log_type", "m");
		imsLogInsertParams.setNumeric("lpn_qty_bf", oldLpnQty);
		imsLogInsertParams.setNumeric("lpn_qty", updRow.getNumeric("lpn_qty"));
		// 拆托
		if (this.isMgTypeLpn(params)) {
			imsLogInsertParams.setString("doc_code", params.getString("old_lpn"));
		} else if (2 == (params.getInt("mg_type"))) { // 拆件
			imsLogInsertParams.setString("doc_code", lpnStockRow.getString("mtrl_code"));
		} else { // 按物料拆件入库，会透传过来
			imsLogInsertParams.setString("doc_code", lpnStockRow.existsAndNotEmpty("lotno") ? lpnStockRow.getString("lotno") : lpnStockRow.getString("mtrl_code"));
		}
		imsLogInsertParams.setObject("log_data", updRow);
		masterDaoHelper.insertImsLog(imsLogInsertParams);
	}

	/**
	 * MSD物料拆箱时自动处理开封/回潮任务
	 *
	 * @param params      输出参数：is_msd
	 * @param lpnStockRow org_code, lpn_id, mtrl_code
	 */
	private void autoOperateMsdMtrl(final DataRow params, DataRow lpnStockRow) {
		// Stores is_msd before the early return, so addNewBsLpnStockDto can read it even when no
		// MSD tasks are created.
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
		params.setString("is_msd", mtrlRow.getString("is_msd"));
		// Reads mg_type from the material row, not from params. Only material mg_type 1 with
		// is_msd 'y' runs the pack or humidity task check and creation.
		if (1 != mtrlRow.getInt("mg_type")) {
			return;
		}
		if ("y".equals(mtrlRow.getString("is_msd"))) {
			DataRow msdParams = DataRowImpl.create();
			msdParams.setString("org_code", lpnStockRow.getString("org_code"));
			msdParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
			wmsMsdManageService.checkDisposePackOrThc(msdParams);
			// 生成相应的MSD管控任务
			wmsMsdManageService.disposePackOrThc(msdParams);
		}
	}

	/**
	 * 未传入新托码时自动生成新托码并登记到bs_lpn_reg
	 *
	 * @param lpnStockRow mtrl_code,loc_stat
	 */
	public void createNewLpn(final DataRow params, DataRow lpnStockRow) {
		// 已传入新托码时不再创建
		if (params.existsAndNotEmpty("new_lpn")) {
			return;
		}
		// bsp013 supplies the label rule. createLabelCode receives the source stock fields plus
		// that rule, and the first returned code becomes new_lpn.
		String prmValue = bsOrgPrmService.getString(params.getString("org_code"), "bsp013", true);
		DataRow lcParams = new DataRowImpl();
		lcParams.addAll(lpnStockRow);
		lcParams.setString("label_rule_code", prmValue);
		List<String> codes = bsService.createLabelCode(lcParams);
		// 拆自动生成托码
		params.setString("new_lpn", codes.get(0));

		// 校验自动生成的托码
		bsLpnCommonService.checkAutoCreateLpn(params, params.getString("new_lpn"));

		// 生成托码表记录
		DataRow addBsLpnRegRow = DataRowImpl.create();
		// The registration row starts from the source stock fields and is marked used by the
		// current user at server time.
		addBsLpnRegRow.addAll(lpnStockRow);
		addBsLpnRegRow.setObject("lpn_loc_stat", lpnStockRow.getObject("loc_stat"));
		addBsLpnRegRow.setObject("lpn", params.getString("new_lpn"));
		addBsLpnRegRow.setObject("lpn_type", 1);// 普通托
		addBsLpnRegRow.setObject("lpn_crs_type", 1);
		addBsLpnRegRow.setObject("mtrl_qtys", BigDecimal.ZERO);
		addBsLpnRegRow.setObject("pack_qty", BigDecimal.ZERO);
		addBsLpnRegRow.setObject("lpn_qty", BigDecimal.ZERO);
		addBsLpnRegRow.setObject("is_print", "n");
		addBsLpnRegRow.setObject("print_cn", BigDecimal.ZERO);
		addBsLpnRegRow.setObject("is_lpn_used", "y");
		addBsLpnRegRow.setObject("used_by", requestHelper.getUser().getUserCode());
		addBsLpnRegRow.setObject("used_date", masterDaoHelper.getServerDateTime());
		addBsLpnRegRow.setObject("is_rma", "n");
		addBsLpnRegRow.setObject("lpn_use_type", 0);
		addBsLpnRegRow.setObject("lpn_nest_type", 0);
		// lpn_loc_stat is written twice in this block; this later value, 1, is the one inserted.
		addBsLpnRegRow.setObject("lpn_loc_stat", 1);
		addBsLpnRegRow.setObject("reg_src_type", 1);
		addBsLpnRegRow.setObject("lpn_pkg_cap", BigDecimal.ZERO);
		addBsLpnRegRow.setObject("lpn_unit_type", 0);
		addBsLpnRegRow.setObject("bs_pack_reg_num", BigDecimal.ZERO);
		masterDaoHelper.insertTable("bs_lpn_reg", addBsLpnRegRow);
	}

	/**
	 * 按print_type打印原箱和/或新箱标签
	 *
	 * @param params print_type, old_lpn_id, new_lpn_id
	 */
	public DataRow printBySplitLpn(final DataRow params) {
		// Substring checks mean old,new prints both labels, old first. One printParams row is
		// reused with lpn_id overwritten, and it reads old_lpn_id and new_lpn_id rather than
		// lpn_id.
		String printType = params.getString("print_type");
		DataRow printParams = DataRowImpl.create();
		if (printType.contains("old")) {
			// 原箱码
			printParams.setString("lpn_id", params.getString("old_lpn_id"));
			bsLpnStockService.printStockLpn(printParams);
		}
		if (printType.contains("new")) {
			// 新箱码
			printParams.setString("lpn_id", params.getString("new_lpn_id"));
			bsLpnStockService.printStockLpn(printParams);
		}
		return params;
	}

	/**
	 * Gives an empty string when the column is missing, so the blank check in
	 * saveBsLocalPrmForPrintType covers both cases.
	 */
	private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
		return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
	}

	/**
	 * 特别注意:
	 * org_code,可选
	 *
	 * @param params org_code
	 */
	public DataRow getPdaPrintLabelTempCode(final DataRow params) {
		// Forwards only org_code, which may be absent; no other key in params reaches the lookup.
		DataRow inParams = DataRowImpl.create().setString("org_code", params.getString("org_code"));
		return bsLpnCommonService.getPdaPrintLabelTempCode(inParams);
	}
}
