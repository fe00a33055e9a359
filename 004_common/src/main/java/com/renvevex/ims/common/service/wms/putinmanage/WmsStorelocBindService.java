/*
 * Checks and saves the binding of stock labels (LPNs) to storage locations in a warehouse, for a
 * single label, a pack of labels, a material, or a whole lot. The check methods read a shared
 * DataRow of request values and write results back into it. These include store_codes, the stock
 * row under BS_LPN_STOCK_DATA_ROW, the stock table under BS_LPN_STOCK_DATA_TABLE, and flags such
 * as scan_lpn_is_pack, all of which the save methods require later. Steps that need the user's
 * consent throw ClientConfirmException keyed by one of the CONFIRM_ constants, and the same check
 * passes once the request carries that key as "y". Every save ends in saveBindByLpnOne for each
 * label, which updates bs_lpn_stock, may delete a wave label row, inserts a location transaction
 * and writes two logs. Pack saves also rewrite the label tree through BsLpnCommonService.
 */
package com.renvevex.ims.common.service.wms.putinmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no request state of its own: everything for one call travels in the DataRow argument,
 * which most methods both read and modify in place. The helpers used but not declared here
 * (checkHelper, masterDaoHelper, messageHelper, requestHelper) are inherited from BaseService.
 */
public class WmsStorelocBindService extends BaseService {

	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Label-tree operations: looking up a tree node, finding the top or child nodes, re-parenting
	 * a node and removing an empty pack relation.
	 */
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	/**
	 * Supplies the organisation parameter bsp069, which decides whether a lot is identified by
	 * scfm_code, lotno or dc.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * Turns the scanned value carried in params into a label code.
	 */
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private BsLpnStockService bsLpnStockService;
	@Autowired
	private BsService bsService;
	/**
	 * Answers whether a location (getMtrlLockInfoForRo) or a single label (getLpnLockInfo) is held
	 * by another task, returning is_lock and the task code.
	 */
	@Autowired
	private WmsTsHdCustomService wmsTsHdCustomService;
	@Autowired
	private FormatHelper formatHelper;
	/**
	 * Performs the quantity split used when a material bind takes less than the label's whole
	 * quantity.
	 */
	@Autowired
	private WmsInStorePartByLpnService wmsInStorePartByLpnService;

	/**
	 * 入参, 仓储货位绑定时权限控制参数, 默认不控制
	 */
	public static final String IS_CHECK_USER_MTRL_POWER_BY_PUT_IN = "is_check_user_mtrl_power_by_put_in";

	/**
	 * 入参, 是否推荐仓库货位标识
	 */
	public static final String IS_RECOMMEND = "is_recommend";

	/**
	 * 出参, 是否有推荐货位, 推荐成功或推荐失败
	 */
	public static final String RECOMMEND_STORELOC = "recommend_storeloc";

	/**
	 * 出参, 推荐的仓库货位集合，datatable
	 */
	public static final String RECOMMEND_STORELOC_DATA_TABLE = "recommend_storeloc_data_table";

	/**
	 * 保存库存数据, 使用时需转换成DataRow
	 */
	public static final String BS_LPN_STOCK_DATA_ROW = "bs_lpn_stock_data_row";

	/**
	 * 出参, 保存库存数据，datatable
	 */
	public static final String BS_LPN_STOCK_DATA_TABLE = "bs_lpn_stock_data_table";

	/**
	 * 入参, 确认移除波次
	 */
	public static final String CONFIRM_REMOVE_WAVE = "confirm_remove_wave";

	/**
	 * 入参, 确认移除包材
	 */
	public static final String CONFIRM_REMOVE_EXT_LPN = "confirm_remove_ext_lpn";

	/**
	 * 入参, 确认按当前包材移除绑定
	 */
	public static final String CONFIRM_REMOVE_BIND_BY_PACK = "confirm_remove_bind_by_pack";

	/**
	 * 需要待上架包材的顶层树状结构，datatable
	 */
	public static final String NEED_CHANGE_TO_TOP_EXT_LPN_TREE_TABLE = "need_change_to_top_ext_lpn_tree_table";

	/**
	 * 需要新的外部标签, y需要
	 */
	public static final String NEED_NEW_PACK_LPN = "need_new_pack_lpn";

	/**
	 * 入参, 扫描标签是否为包材 y是，n不是
	 */
	public static final String SCAN_LPN_IS_PACK = "scan_lpn_is_pack";

	/**
	 * 入参, 扫描包材是否顶层 y是，n不是
	 */
	public static final String PACK_LPN_IS_TOP = "pack_lpn_is_top";

	/**
	 * 入参, 是否修改绑定包材 y是，n不是
	 */
	public static final String IS_CHANGE_EXT_LPN = "is_change_ext_lpn";
	
	/**
	 * 入参, 已选择的lpn库存记录
	 */
	public static final String SELECT_LPN_STOCK_ROW = "select_lpn_stock_row";

	/**
	 * 入参, 是否跳过货位为空检查 y跳过
	 */
	public static final String SKIP_CHECK_STORELOC_IS_EMPTY = "skip_check_storeloc_is_empty";

	/**
	 * 校验机构和仓库信息
	 */
	public void checkSelectOrgAndStoreCode(DataRow params) {
		// The organisation row is always checked. The store row is fetched only when a store code
		// was supplied, and its name is copied back into params so the caller can display it.
		checkHelper.checkData("ims_org", params, 9L);
		if (params.existsAndNotEmpty("store_code")) {
			DataRow drStore = checkHelper.checkData("bs_store", params, 66057L);
			params.setString("store_name", drStore.getString("store_name"));
		}
	}

	/**
	 * 按标签绑定的仓库货位检查
	 */
	public void checkStorelocCodeForBindByLpn(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "storeloc_code"}, 3L);
		// Fails with a specific message at the first filter that leaves no rows: missing, then not
		// valid, then warehouse location, then type 3. The order of the filters therefore decides
		// which message the user sees.
		String storelocCode = params.getString("storeloc_code");
		String message = "";
		List<DataRowImpl> storelocList = new ArrayList<>();
		// 检查多个仓库是否使用此货位，且仓库货位状态为可绑定
		String sql = "select store_code,is_swh_loc,storeloc_type,is_valid from bs_storeloc where org_code=:org_code and storeloc_code=:storeloc_code";
		// One location code can exist in several stores of the same organisation, so this query
		// returns one row per store rather than a single row.
		DataTable dsStoreloc = masterDaoHelper.select(sql, params);
		// No row at all means the organisation and location pair is undefined.
		if (dsStoreloc.isEmpty()) {
			String[] keyColumnCodes = new String[]{"org_code", "storeloc_code"};
			message = checkHelper.getColumnUndefinedMsg(params, keyColumnCodes);
			throw new BusinessException(message);
		}
		// y为有效
		storelocList = dsStoreloc.stream().filter(dataRow -> "y".equals(dataRow.getString("is_valid"))).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(storelocList)) {
			message = checkHelper.getColumnNotEnableMsg(params, new String[]{"storeloc_code"});
			throw new BusinessException(message);
		}
		// The warehouse-location filter is bypassed only when the caller passes skip_check_swh_loc
		// = y. Any other value, or no value, applies it.
		boolean isSkipCheckSwhLoc = params.existsAndNotEmpty("skip_check_swh_loc") && "y".equals(params.getString("skip_check_swh_loc"));
		if (!isSkipCheckSwhLoc) {
			// y 为仓库货位
			storelocList = storelocList.stream().filter(dataRow -> !"y".equals(dataRow.getString("is_swh_loc"))).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(storelocList)) {
				message = messageHelper.getAsFormat("wms.msg.0201", new Object[]{storelocCode});
				throw new BusinessException(message);
			}
		}

		// 排除货位类型为3的货位
		storelocList = storelocList.stream().filter(dataRow -> (3 != dataRow.getInt("storeloc_type"))).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(storelocList)) {
			params.setInt("storeloc_type", 3);
			message = checkHelper.getColumnStatNotOptMsg(params, "storeloc_code", "storeloc_type");
			throw new BusinessException(message);
		}
		// 仓库列表
		String storeCodes = storelocList.stream().map(dataRow -> dataRow.getString("store_code")).collect(Collectors.joining("、"));
		params.setString("store_codes", storeCodes);
		// y,则返回基础匹配的仓库列表
		if ("y".equals(DataRowUtils.getStringOrDef(params, "get_store_list", "n"))) {
			params.setObject("scfm_store_list",
					storelocList.stream().map(dataRow -> dataRow.getString("store_code")).collect(Collectors.toList()));
		}
	}

	/**
	 * 按批绑定的仓库货位检查, 按存货、客户、SKU组合检查货位
	 */
	public void checkStorelocCodeForBindByLot(DataRow params) {
		//参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "store_code", "storeloc_code", BS_LPN_STOCK_DATA_TABLE}, 3L);

		// Used for lot binding. The location must exist in the given store, and every distinct
		// material, customer and SKU combination in the stock table must be allowed there and free
		// of task locks.
		String orgCode = params.getString("org_code");
		String storeCode = params.getString("store_code");
		String storelocCode = params.getString("storeloc_code");

		//检查仓库下货位
		checkStorelocCodeByStoreCode(params);

		// The stock table must already be in params. queryLpnStockForLotnoByScanLpn and
		// queryLpnStockByMtrl both place it there.
		DataTable lpnStockTable = params.getObject(BS_LPN_STOCK_DATA_TABLE, DataTable.class);
		// A separate row is used for the per-group checks, so the caller's params keep their own
		// material values. checkStorelocIsTsLock also adds the sub-store and rack codes to this
		// row, not to params.
		DataRow checkParams = new DataRowImpl();
		checkParams.setString("org_code", orgCode);
		checkParams.setString("store_code", storeCode);
		checkParams.setString("storeloc_code", storelocCode);
		// 组合存货、客户、SKU检查货位
		Map<String, List<DataRowImpl>> mtrlGroup = lpnStockTable.stream().collect(Collectors.groupingBy(dataRow -> BsUtils.getKey(dataRow, new String[]{"mtrl_code", "cust_code", "sku_code"})));
		// The first row of each group supplies the key values. The shared checkParams is
		// overwritten on every iteration, so no values from the previous group remain.
		mtrlGroup.forEach((key, value) -> {
			checkParams.setString("mtrl_code", value.get(0).getString("mtrl_code"));
			checkParams.setString("cust_code", value.get(0).getString("cust_code"));
			checkParams.setString("sku_code", value.get(0).getString("sku_code"));
			// 检查货位绑定的物料有效
			checkMtrlAndStorelocRelation(checkParams);
			// 检查当前货位是否被任务锁定
			checkStorelocIsTsLock(checkParams);
		});

	}

	/**
	 * 仓库下的货位检查
	 */
	public void checkStorelocCodeByStoreCode(DataRow params) {

		// Same three required keys as the lot path. The check type passed to checkData decides
		// what "exists and usable" covers.
		checkHelper.checkParams(params, new String[]{"org_code", "store_code", "storeloc_code"}, 3L);
		// 确认货位在当前仓库中存在且可用
		checkHelper.checkData("bs_storeloc", params, 1545L);
	}

	/**
	 * 绑定的仓库货位推荐
	 */
	public void recommendStorelocByLpn(DataRow params) {
		// Resolves the scanned label to a single material and store, then delegates to
		// recommendStoreloc with those values in params.
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String message = "";
		// The resolved code replaces any lpn already in params, because the later lookups read lpn
		// from there.
		String lpn = bsIdQrcodeService.getLpn(params);
		params.setString("lpn", lpn);
		// Check type 0 lets the lookup return null. An unregistered label is therefore treated
		// like a plain label in the else branch instead of failing here.
		DataRow lpnRegData = checkHelper.checkData("bs_lpn_reg", params, 0L);
		// lpn_type 2 is the pack case. Its stock is collected through the label tree instead of a
		// single stock row.
		if (lpnRegData != null && lpnRegData.getInt("lpn_type") == 2) {
			if (!orgCode.equals(lpnRegData.getString("org_code"))) {
				message = checkHelper.getColumnStatNotOptMsg(lpnRegData, "lpn", "org_code");
				throw new BusinessException(message);
			}
			// The tree node supplies node_path, which is the root for the descendant search below.
			DataRow lpnTreeParams = bsLpnCommonService.getBsLpnTreeDataRow(lpn, orgCode);
			if (lpnTreeParams == null) {
				message = messageHelper.getAsFormat("bs.msg.0501", new Object[]{lpn});
				throw new BusinessException(message);
			}
			if (!orgCode.equals(lpnTreeParams.getString("org_code"))) {
				message = checkHelper.getColumnStatNotOptMsg(lpnTreeParams, "lpn", "org_code");
				throw new BusinessException(message);
			}
			DataRow queryParams = DataRowImpl.create();
			queryParams.setString("org_code", orgCode);
			// Prefix match on the tree path. A node_path of "001/005" becomes "001/005%", which
			// matches that node's own path and every path that starts with it.
			queryParams.setString("node_path_like", lpnTreeParams.getString("node_path") + "%");
			// Distinct material and store pairs of stock with a positive quantity whose outer
			// label is any of those tree nodes.
			String sql = " select distinct mtrl_code, store_code from bs_lpn_stock a \n where a.org_code = :org_code and a.lpn_qty > 0 \n"
					+ " and exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n"
					+ " and x.org_code=:org_code and x.node_path like :node_path_like)";
			DataTable lpnStockData = masterDaoHelper.select(sql, queryParams);
			if (lpnStockData.isEmpty()) {
				message = messageHelper.getAsFormat("bs.msg.0501", new Object[]{lpn});
				throw new BusinessException(message);
			}
			String mtrlCode = lpnStockData.get(0).getString("mtrl_code");
			String storeCode = lpnStockData.get(0).getString("store_code");
			// A pack yields a recommendation only when all its stock shares one material and one
			// store. For example, pairs (M1,S1) and (M1,S2) pass the material test but fail the
			// store test.
			if (lpnStockData.size() > 1) {
				if (lpnStockData.stream().anyMatch(dataRow -> !mtrlCode.equals(dataRow.getString("mtrl_code")))) {
					message = messageHelper.getAsFormat("wms.msg.0208", new Object[]{lpn});
					throw new BusinessException(message);
				}
				if (lpnStockData.stream().anyMatch(dataRow -> !storeCode.equals(dataRow.getString("store_code")))) {
					message = messageHelper.getAsFormat("wms.msg.0209", new Object[]{lpn});
					throw new BusinessException(message);
				}
			}
			params.setString("mtrl_code", mtrlCode);
			params.setString("store_code", storeCode);
		} else {
			// A plain label must have a stock row. Its organisation is compared separately because
			// the lookup itself did not filter by organisation code from params.
			DataRow lpnStockData = checkHelper.checkData("bs_lpn_stock", params, 1L);
			if (!StringUtils.equals(orgCode, lpnStockData.getString("org_code"))) {
				message = checkHelper.getColumnStatNotOptMsg(lpnStockData, "lpn", "org_code");
				throw new BusinessException(message);
			}
			params.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
			params.setString("store_code", lpnStockData.getString("store_code"));
		}
		// 根据存货基础匹配货位
		recommendStoreloc(params);

	}

	/**
	 * 按货品推荐的仓库货位<=3条
	 */
	public void recommendStorelocByMtrl(DataRow params) {
		// The material must pass its check before any location is suggested. params must also
		// already carry org_code and store_code for recommendStoreloc.
		checkHelper.checkData("bs_mtrl", params, 524297L);
		recommendStoreloc(params);

	}

	/**
	 * 按货品推荐的仓库货位<=3条 参数为:org_code, store_code, mtrl_code
	 */
	private void recommendStoreloc(DataRow params) {
		//参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"}, 3L);
		// 基础匹配
		String recSql = "select bs_storeloc_mtrl.storeloc_code,bs_storeloc.store_code, bs_storeloc.storesub_code, bs_storeloc.storerack_code \n"
				+ "from bs_storeloc_mtrl \n"
				+ "left join bs_storeloc on bs_storeloc_mtrl.org_code = bs_storeloc.org_code \n"
				+ "and bs_storeloc_mtrl.store_code = bs_storeloc.store_code \n"
				+ "and bs_storeloc_mtrl.storeloc_code = bs_storeloc.storeloc_code \n"
				+ "where bs_storeloc_mtrl.org_code = :org_code and bs_storeloc_mtrl.store_code = :store_code and bs_storeloc_mtrl.mtrl_code = :mtrl_code ";
		// First source: locations configured for the material in bs_storeloc_mtrl for this store,
		// capped at three rows by selectTop.
		DataTable recStorelocData = masterDaoHelper.selectTop(recSql, params, 3);
		// 如果存货基础匹配无货位推荐，则按当前仓库上已上架货品匹配的货位
		if (recStorelocData.isEmpty()) {
			// 当前仓库中此存货已上架过的货位且有库存
			recSql = "select distinct bs_lpn_stock.storeloc_code,bs_lpn_stock.store_code, bs_storeloc.storesub_code, bs_storeloc.storerack_code \n"
					+ "from bs_lpn_stock \n"
					+ "left join bs_storeloc on bs_lpn_stock.org_code = bs_storeloc.org_code \n"
					+ "and bs_lpn_stock.store_code = bs_storeloc.store_code \n"
					+ "and bs_lpn_stock.storeloc_code = bs_storeloc.storeloc_code \n"
					+ "where bs_lpn_stock.org_code = :org_code and bs_lpn_stock.store_code = :store_code and bs_lpn_stock.mtrl_code = :mtrl_code \n"
					+ "and bs_lpn_stock.storeloc_code is not null ";
			recStorelocData = masterDaoHelper.selectTop(recSql, params, 3);

			// RECOMMEND_STORELOC is always set to failed or success. The data table key is written
			// only on success.
			if (recStorelocData.isEmpty()) {
				params.setString(RECOMMEND_STORELOC, "failed");
			} else {
				params.setObject(RECOMMEND_STORELOC_DATA_TABLE, recStorelocData);
				params.setString(RECOMMEND_STORELOC, "success");
			}
		} else {
			params.setObject(RECOMMEND_STORELOC_DATA_TABLE, recStorelocData);
			params.setString(RECOMMEND_STORELOC, "success");
		}

	}

	/**
	 * 按标签绑定的库存标签检查：库存有效、用户仓库和存货权限、外部标签解绑确认、波次移除确认
	 */
	public void checkLpnIdForStorelocBind(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
		// Either lpn or lpn_id identifies the label. lpn_id becomes mandatory only when lpn is
		// missing or empty.
		if (params.notExistsOrIsEmpty("lpn")) {
			checkHelper.checkParams(params, new String[]{"lpn_id"}, 3L);
		}
		// 检查 库存有效
		String message = "";
		// Base check type for the stock lookup. An extra bit is OR-ed in unless
		// SKIP_CHECK_STORELOC_IS_EMPTY = y, so the skip flag changes only which checks checkData
		// performs on the label.
		long checkType = 68723819521L;
		// 可跳过货位为空检查
		boolean skipCheckStorelocIsEmpty = params.existsAndNotEmpty(SKIP_CHECK_STORELOC_IS_EMPTY) && "y".equals(params.getString(SKIP_CHECK_STORELOC_IS_EMPTY));
		if (!skipCheckStorelocIsEmpty) {
			checkType = checkType | 0x1000000L;
		}
		// The stock row found here is the source of truth. The fields copied below overwrite any
		// store, material, customer or SKU values the caller sent.
		DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, checkType);
		String lpn = drLpnStock.getString("lpn");
		params.setString("lpn_id", drLpnStock.getString("lpn_id"));
		params.setNumeric("lpn_qty", drLpnStock.getNumeric("lpn_qty"));
		params.setString("store_code", drLpnStock.getString("store_code"));
		params.setString("mtrl_code", drLpnStock.getString("mtrl_code"));
		params.setString("cust_code", drLpnStock.getString("cust_code"));
		params.setString("sku_code", drLpnStock.getString("sku_code"));
		// 判断存货是否正常有效
		DataRow drMtrl = checkHelper.checkData("bs_mtrl", params, 1L);
		params.setString("mtrl_name", drMtrl.getString("mtrl_name"));
		params.setString("mtrl_desc", drMtrl.getString("mtrl_desc"));
		params.setString("is_use_sku", drMtrl.getString("is_use_sku"));
		// When the material uses SKUs, a stock SKU code produces a name lookup that may return
		// nothing, leaving sku_name null. A stock row without a SKU clears both keys. When the
		// material does not use SKUs, sku_code stays as copied above.
		if ("y".equals(drMtrl.getString("is_use_sku"))) {
			if (drLpnStock.existsAndNotEmpty("sku_code")) {
				params.setString("sku_code", drLpnStock.getString("sku_code"));
				DataRow drMtrlSku = checkHelper.checkData("bs_mtrl_sku_hd", drLpnStock, 0L);
				if (drMtrlSku != null) {
					params.setString("sku_name", drMtrlSku.getString("sku_name"));
				} else {
					params.setNull("sku_name");
				}

			} else {
				params.setNull(new String[]{"sku_code", "sku_name"});
			}

		}
		// mg_type is kept in params. The wave confirmation message below uses it, and
		// saveBySplitMtrl requires it later.
		int mgType = drMtrl.getInt("mg_type");
		params.setInt("mg_type", mgType);

		// The full stock row is parked in params. checkInputQty, saveBindByLpn's single-label
		// branch and saveBindAndSplitLpnStockByMtrl all read it back from this key.
		params.setObject(BS_LPN_STOCK_DATA_ROW, drLpnStock);
		String orgCode = params.getString("org_code");
		String storeCode = drLpnStock.getString("store_code");
		String mtrlCode = drMtrl.getString("mtrl_code");

		//检查用户仓库权限
		checkUserStorePower(orgCode, storeCode);

		//检查用户存货权限
		checkUserMtrlPower(params, Collections.singletonList(mtrlCode));

		/**
		 * 校验是否存在包材
		 */
		boolean isPackMtrl = (2 == drLpnStock.getInt("lpn_type") &&
				drLpnStock.getString("lpn").equals(drLpnStock.getString("ext_lpn")));
		// A type-2 label whose own code equals its ext_lpn is the pack label itself and needs no
		// unbind confirmation. Callers can also skip this confirmation by passing
		// is_skip_confirm_remove_ext_lpn = y.
		boolean isSkipConfirmExtLpn = params.existsAndNotEmpty("is_skip_confirm_remove_ext_lpn") && "y".equals(params.getString("is_skip_confirm_remove_ext_lpn"));
		if (!isSkipConfirmExtLpn && !isPackMtrl) {
			// A label that sits inside an outer label must be confirmed before it is bound on its
			// own. The client resends with CONFIRM_REMOVE_EXT_LPN = y, and saveBindByLpnOne then
			// clears the label's ext_lpn.
			if (drLpnStock.existsAndNotEmpty("ext_lpn")) {
				boolean isConfirm = params.existsAndNotEmpty(CONFIRM_REMOVE_EXT_LPN) && "y".equals(params.getString(CONFIRM_REMOVE_EXT_LPN));
				if (!isConfirm) {
					message = messageHelper.getAsFormat("wms.msg.0211", new Object[]{lpn, drLpnStock.getString("ext_lpn")});
					throw new ClientConfirmException(CONFIRM_REMOVE_EXT_LPN, message);
				}
			}
		}

		/**
		 * 校验是否存在波次
		 */
		if (1 == drLpnStock.getInt("lpn_lock_type")) {
			// 波次
			String waveCode = drLpnStock.getString("ref_lock_code");
			// Lock type 1 is the wave case, and the wave code is in ref_lock_code. wave_code is
			// exposed in params even while the confirmation is still pending, so the client can
			// display it.
			params.setString("wave_code", waveCode);
			boolean isConfirm = params.existsAndNotEmpty(CONFIRM_REMOVE_WAVE) && "y".equals(params.getString(CONFIRM_REMOVE_WAVE));
			if (!isConfirm) {
				// The message names the label, the material, or the material and lot, depending on
				// mg_type (see getMsgTipByMgType).
				message = messageHelper.getAsFormat("wms.msg.2023", new Object[]{getMsgTipByMgType(mgType, drLpnStock), waveCode});
				throw new ClientConfirmException(CONFIRM_REMOVE_WAVE, message);
			}

		}

	}

	/**
	 * 仓库用户权限检查
	 */
	public void checkUserStorePower(String orgCode, String storeCode) {
		// The user comes from the current request. The rule itself, and any failure it raises,
		// live in bsService.bsCheckUserStorePower.
		DataRow powerParams = DataRowImpl.create();
		powerParams.setString("org_code", orgCode);
		powerParams.setString("store_code", storeCode);
		powerParams.setString("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(powerParams);
	}

	/**
	 * 存货用户权限检查
	 */
	public void checkUserMtrlPower(DataRow params, List<String> mtrlCodes) {
		// 检查用户存货权限，根据参数
		boolean isCheckMtrlPower = params.existsAndNotEmpty(IS_CHECK_USER_MTRL_POWER_BY_PUT_IN) && "y".equals(params.getString(IS_CHECK_USER_MTRL_POWER_BY_PUT_IN));
		// Opt-in only: nothing is checked unless params carry IS_CHECK_USER_MTRL_POWER_BY_PUT_IN =
		// y. The whole list of material codes is checked in one call, with auser_ctl_item fixed at
		// 1.
		if (isCheckMtrlPower) {
			// 检查用户权限
			DataRow powerParams = DataRowImpl.create();
			powerParams.setString("aorg_code", params.getString("org_code"));
			powerParams.setObject("amtrl_codes", mtrlCodes);
			powerParams.setString("auser_code", requestHelper.getUser().getUserCode());
			powerParams.setObject("auser_ctl_item", 1);
			bsService.bsCheckMtrlUserPower(powerParams);
		}
	}

	/**
	 * 根据物料管理类型返回提示信息
	 */
	public String getMsgTipByMgType(int mgType, DataRow drLpnStock) {
		// Any mg_type other than 1, 2 or 3 gives an empty string. For example, mg_type 3 gives the
		// name and value of both mtrl_code and lotno.
		String msgTip = "";
		if (1 == mgType) {
			// 按标签管理
			msgTip = checkHelper.getColumnNameAndValue(drLpnStock, "lpn");
		}
		if (2 == mgType) {
			// 按存货
			msgTip = checkHelper.getColumnNameAndValue(drLpnStock, "mtrl_code");
		}
		if (3 == mgType) {
			// 按批管理
			msgTip = checkHelper.getColumnNameAndValue(drLpnStock, new String[]{"mtrl_code", "lotno"});
		}

		return msgTip;
	}

	/**
	 * 包材的检查，先找出包材内所有标签，包材下标签不能跨仓库、不能有未知质量状态、不能已绑定货位、不能被锁定
	 */
	private void checkPackLpn(DataRow params) {
		//参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "pack_lpn"}, 3L);
		// Loads all stock under the pack and tallies problems over rows with a positive quantity.
		// It fails on the first non-zero tally, then checks permissions. For a pack of use type 1
		// it also decides whether a new outer pack is needed.
		String orgCode = params.getString("org_code");
		String packLpn = params.getString("pack_lpn");
		String message = "";
		// 先获取包材下的所有标签 同一包材同一仓库
		DataTable dsLpnStock = getPackLpnStockTable(params);
		if (dsLpnStock.isEmpty()) {
			message = messageHelper.getAsFormat("bs.msg.0501", new Object[]{packLpn});
			throw new BusinessException(message);
		}
		// The counters cover every row before any of them is reported, so each message can state
		// how many labels are affected. For example, 3 of 5 labels with unknown quality gives a
		// count of 3.
		long unknownQltyCount = 0;
		long bindStorelocCount = 0;
		long lockCount = 0;
		String curStoreCode = "";
		List<DataRowImpl> lpnStockList = new ArrayList<>();
		Set<String> mtrlCodes = new HashSet<String>(16);
		for (DataRowImpl drLpnStock : dsLpnStock.getRows()) {
			// 只取符合条件的标签
			if (NumberUtils.greater(drLpnStock.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
				lpnStockList.add(drLpnStock);
				int lpnLockType = drLpnStock.getInt("lpn_lock_type");
				if (1 == drLpnStock.getInt("qlty_stat")) {
					//未知数量统计
					unknownQltyCount++;
				}

				if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
					//已绑定货位数量统计
					bindStorelocCount++;
				}

				// Lock types 0 and 1 are not counted. A wave lock (1) instead triggers a
				// confirmation inside the loop, so the user is asked about the wave before any
				// quality, location or other-lock failure is reported.
				if (0 != lpnLockType && 1 != lpnLockType) {
					//其它锁定统计(非波次)
					lockCount++;
				}
				if (1 == lpnLockType) {
					// 波次
					String waveCode = drLpnStock.getString("ref_lock_code");
					params.setString("wave_code", waveCode);
					boolean isConfirm = params.existsAndNotEmpty(CONFIRM_REMOVE_WAVE) && "y".equals(params.getString(CONFIRM_REMOVE_WAVE));
					if (!isConfirm) {
						message = messageHelper.getAsFormat("wms.msg.2023", new Object[]{checkHelper.getColumnNameAndValue(drLpnStock, "lpn"), waveCode});
						throw new ClientConfirmException(CONFIRM_REMOVE_WAVE, message);
					}
				}
				// 包材下的标签不能跨仓库
				if (StringUtils.isEmpty(curStoreCode)) {
					curStoreCode = drLpnStock.getString("store_code");
				}
				if (!curStoreCode.equals(drLpnStock.getString("store_code"))) {
					message = messageHelper.getAsFormat("wms.msg.0207", new Object[]{packLpn});
					throw new BusinessException(message);
				}
				mtrlCodes.add(drLpnStock.getString("mtrl_code"));
			}
		}
		// The pack can have stock rows and still end up empty here if none of them has a positive
		// quantity.
		if (lpnStockList.size() == 0) {
			message = messageHelper.getAsFormat("bs.msg.0501", new Object[]{packLpn});
			throw new BusinessException(message);
		}
		// Failure order: unknown quality, then labels already at a location, then other locks.
		// Only the first non-zero tally is reported.
		if (unknownQltyCount > 0) {
			// 存在未知质量状态的标签
			message = messageHelper.getAsFormat("wms.msg.0204", new Object[]{packLpn, unknownQltyCount, columnMapHelper.getColumnValueName("qlty_stat", 1)});
			throw new BusinessException(message);
		}
		if (bindStorelocCount > 0) {
			// 存在已绑定货位的标签
			message = messageHelper.getAsFormat("wms.msg.0205", new Object[]{packLpn, bindStorelocCount});
			throw new BusinessException(message);
		}
		if (lockCount > 0) {
			// 存在锁定的标签
			message = messageHelper.getAsFormat("wms.msg.0206", new Object[]{packLpn, lockCount});
			throw new BusinessException(message);
		}

		// 检查用户仓库权限
		String storeCode = dsLpnStock.get(0).getString("store_code");
		checkUserStorePower(orgCode, storeCode);
		// 检查用户存货权限
		checkUserMtrlPower(params, new ArrayList<>(mtrlCodes));
		// lpn_use_type was set by getPackLpnStockTable. Value 1 is the pack that is still waiting
		// to be put away.
		if (params.getInt("lpn_use_type") == 1) {
			//待上架包材内存在子包材时需要新的包材
			boolean isExistPackMtrl = dsLpnStock.stream().anyMatch(drLpnStock ->
					2 == drLpnStock.getInt("lpn_type") &&
							drLpnStock.getString("lpn").equals(drLpnStock.getString("ext_lpn"))
			);
			// A put-away pack that contains a nested pack label (type 2 with lpn equal to ext_lpn)
			// sets NEED_NEW_PACK_LPN = y unless the key is already present.
			// checkScanLpnForBindByLpn then returns early, and checkBeforeSaveForBindByLpn
			// validates the new pack.
			if (isExistPackMtrl && params.notExistsOrIsEmpty(NEED_NEW_PACK_LPN)) {
				params.setString(NEED_NEW_PACK_LPN, "y");
			}
			// When the new pack is already given, it must not itself be of use type 1. It also
			// must not be the old pack or any node in the old pack's tree, which is checked node
			// by node against the new pack.
			if (params.existsAndNotEmpty("new_pack_lpn")) {
				//录入了新的包材
				String newPackLpn = params.getString("new_pack_lpn");
				//新包材不能是待上架类型
				DataRow drLpnReg = new DataRowImpl();
				drLpnReg.setString("org_code", orgCode);
				drLpnReg.setString("lpn", newPackLpn);
				drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 513L);
				if (drLpnReg.getInt("lpn_use_type") == 1) {
					message = messageHelper.getAsFormat("wms.msg.0213", new Object[]{newPackLpn, columnMapHelper.getColumnValueName("lpn_use_type", drLpnReg.getInt("lpn_use_type"))});
					throw new BusinessException(message);
				}
				//是否存在子包材类型,重新放置包材
				DataRow oldPackLpnParams = new DataRowImpl();
				oldPackLpnParams.setString("org_code", orgCode);
				oldPackLpnParams.setString("lpn", packLpn);
				List<String> oldExtLpns = bsLpnCommonService.getAllNodeLpnsForOneOfNode(oldPackLpnParams);
				DataRow checkParams = new DataRowImpl();
				checkParams.setString("org_code", orgCode);
				checkParams.setString("ext_lpn", newPackLpn);
				oldExtLpns.forEach(childExtLpn -> {
					//新包材不能绑定自身和子包材
					checkParams.setString("child_ext_lpn", childExtLpn);
					bsLpnCommonService.checkPackAndChildExtLpnRelation(checkParams);
					// The child key is removed after each check so the reused row carries no
					// leftover child once the loop ends.
					checkParams.remove("child_ext_lpn");
				});
			}
		}
		// The same table object is reused: its rows are replaced by the positive-quantity rows,
		// and it is published for the save. store_code comes from the first kept row, which the
		// earlier loop proved is shared by all kept rows.
		dsLpnStock.clearRows();
		dsLpnStock.addRows(lpnStockList);
		params.setObject(BS_LPN_STOCK_DATA_TABLE, dsLpnStock);
		params.setString("store_code", dsLpnStock.get(0).getString("store_code"));
	}

	/**
	 * 绑定的按标签的扫描标签判断，根据已选的货位 是否为包材 包材需要根据包材找出内部标签检查 非包材根据标签检查，是否在此仓库 得出仓库和货位信息
	 *
	 */
	public void checkScanLpnForBindByLpn(DataRow params) {
		//参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "store_codes"}, 3L);

		// store_codes must already be present. checkStorelocCodeForBindByLpn sets it, which is why
		// checkBeforeSaveForBindByLpn runs that check first.
		String orgCode = params.getString("org_code");
		String storeCodes;
		String scanLpn = null;
		String lpnStoreCode;

		// 解析扫描的标签
		scanLpn = bsIdQrcodeService.getLpn(params);
		params.setString("scan_lpn", scanLpn);

		String message = "";
		// 先获取标签信息
		params.setString("lpn", scanLpn);
		// Check type 0 allows a null result. An unregistered code is then validated as a plain
		// stock label.
		DataRow lpnRegData = checkHelper.checkData("bs_lpn_reg", params, 0L);
		// 如果是包材的话根据包材获取的标签信息
		if (lpnRegData != null && lpnRegData.getInt("lpn_type") == 2) {
			if (!orgCode.equals(lpnRegData.getString("org_code"))) {
				message = checkHelper.getColumnStatNotOptMsg(lpnRegData, "lpn", "org_code");
				throw new BusinessException(message);
			}
			params.setString(SCAN_LPN_IS_PACK, "y");
			params.setString("pack_lpn", scanLpn);
			// 获取包材下的标签信息
			checkPackLpn(params);
		} else {
			params.setString(SCAN_LPN_IS_PACK, "n");
			// 非包材的话根据标签检查
			params.setString("lpn", scanLpn);
			checkLpnIdForStorelocBind(params);
		}

		// When a new outer pack is still needed, the location checks are left for the next round,
		// once the new pack has been entered.
		if(params.existsAndNotEmpty(NEED_NEW_PACK_LPN)) {
			// 如果需要新的包材，先添加新包材，再进行下一步,暂时不需要之后的校验
			return;
		}

		/**
		 * 已输入货位时：扫描标签的仓库要在货位所属仓库范围内，并检查货位与存货关系及锁定情况
		 */
		lpnStoreCode = params.getString("store_code");
		// The location-dependent checks run only once a location has been chosen. Without one,
		// only the label itself is validated.
		if (params.existsAndNotEmpty("storeloc_code")) {
			String storelocCode = params.getString("storeloc_code");
			// 货位所属仓库范围内检查
			storeCodes = params.getString("store_codes");
			// The label's store must be one of the stores that hold the location. For example,
			// store_codes "S1、S2" and a label in S3 fail here.
			if (!ArrayUtils.contains(storeCodes.split("、"), lpnStoreCode)) {
				message = messageHelper.getAsFormat("wms.msg.0215", new Object[]{storelocCode, lpnStoreCode});
				throw new BusinessException(message);
			}
			// 货位存货基础匹配检查
			DataRow checkParams = new DataRowImpl();
			checkParams.setString("org_code", orgCode);
			checkParams.setString("store_code", lpnStoreCode);
			checkParams.setString("storeloc_code", storelocCode);
			// A pack can mix materials, so every material, customer and SKU combination in its
			// stock table is checked against the location and for task locks.
			if ("y".equals(params.getString(SCAN_LPN_IS_PACK))) {
				// 如果是包材需要组合存货、客户、SKU
				DataTable bsLpnStockDataTable = params.getObject(BS_LPN_STOCK_DATA_TABLE, DataTable.class);
				Map<String, List<DataRowImpl>> mtrlGroup = bsLpnStockDataTable.stream().collect(Collectors.groupingBy(dataRow -> BsUtils.getKey(dataRow, new String[]{"mtrl_code", "cust_code", "sku_code"})));
				mtrlGroup.forEach((key, value) -> {
					checkParams.setString("mtrl_code", value.get(0).getString("mtrl_code"));
					checkParams.setString("cust_code", value.get(0).getString("cust_code"));
					checkParams.setString("sku_code", value.get(0).getString("sku_code"));
					checkMtrlAndStorelocRelation(checkParams);
					// 检查当前货位是否有其他任务锁定
					checkStorelocIsTsLock(checkParams);
				});
				// A pack that is not the top of its tree (PACK_LPN_IS_TOP = n) needs
				// CONFIRM_REMOVE_BIND_BY_PACK = y before it can be bound by itself.
				if ("n".equals(params.getString(PACK_LPN_IS_TOP))) {
					// 非顶层包材按包材绑定需要确认
					boolean isConfirm = params.existsAndNotEmpty(CONFIRM_REMOVE_BIND_BY_PACK) && "y".equals(params.getString(CONFIRM_REMOVE_BIND_BY_PACK));
					if (!isConfirm) {
						message = messageHelper.getAsFormat("wms.msg.0216", new Object[]{scanLpn});
						throw new ClientConfirmException(CONFIRM_REMOVE_BIND_BY_PACK, message);
					}
				}

			} else {
				// A single label has one combination. cust_code and sku_code go through
				// getStringOrOldDef with an empty-string default before the relation and lock
				// checks.
				checkParams.setString("mtrl_code", params.getString("mtrl_code"));
				checkParams.setString("cust_code", DataRowUtils.getStringOrOldDef(params, "cust_code", ""));
				checkParams.setString("sku_code", DataRowUtils.getStringOrOldDef(params, "sku_code", ""));
				checkMtrlAndStorelocRelation(checkParams);
				// 检查当前货位是否有其他任务锁定
				checkStorelocIsTsLock(checkParams);
			}
		}

	}

	/**
	 * 绑定物料时，物料和货位关系检查
	 */
	public void checkMtrlAndStorelocRelation(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "store_code", "storeloc_code"}, 3L);
		// Builds a row with the four keys under the "a" prefix (org_code becomes aorg_code, as in
		// the other bsService calls here), then merges in the unprefixed params, so
		// bsCheckMtrlStoreloc receives both forms.
		DataRow checkParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "mtrl_code", "store_code", "storeloc_code"});
		checkParams.addAll(params);
		bsService.bsCheckMtrlStoreloc(checkParams);
	}

	/**
	 * 校验货位是否被锁定
	 *
	 */
	public void checkStorelocIsTsLock(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code", "storeloc_code"}, 3L);

		// Reads the location row and copies its sub-store and rack codes into the caller's params.
		// The caller's row therefore grows by these two keys.
		DataRow drStoreloc = checkHelper.checkData("bs_storeloc", params, 9L);
		params.addAll(drStoreloc, new String[]{"storesub_code", "storerack_code"});
		DataRow checkParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "store_code", "mtrl_code", "storeloc_code",
				"storesub_code", "storerack_code", "cust_code", "sku_code"});
		// The lock lookup includes cust_code and sku_code when params carry them. If is_lock = y,
		// the task code from the result is named in the error.
		DataRow checkResult = wmsTsHdCustomService.getMtrlLockInfoForRo(checkParams);
		if ("y".equals(checkResult.getString("is_lock"))) {
			// 货位存在其他作业任务中，无法使用
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0610", new Object[]{params.getString("storeloc_code"), checkResult.getString("ts_code")}));
		}
	}

	/**
	 * 检查新标签 检查是否为当前机构，是否为待上架类型，是否与当前仓库货位一致
	 */
	public void checkNewPackLpn(DataRow params) {
		//参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "new_pack_lpn", "store_code", "storeloc_code"}, 3L);
		// Validates the replacement pack entered when NEED_NEW_PACK_LPN was raised. It checks the
		// organisation, that the use type is not 1, and that any location it already has matches
		// the target store and location.
		String orgCode = params.getString("org_code");
		String newPackLpn = params.getString("new_pack_lpn");
		String message = "";
		DataRow lpnRegParams = new DataRowImpl();
		lpnRegParams.setString("lpn", newPackLpn);
		// The registration lookup is by label code only, so the organisation is compared
		// explicitly afterwards.
		lpnRegParams = checkHelper.checkData("bs_lpn_reg", lpnRegParams, 1L);
		if (!StringUtils.equals(orgCode, lpnRegParams.getString("org_code"))) {
			message = checkHelper.getColumnStatNotOptMsg(lpnRegParams, "lpn", "org_code");
			throw new BusinessException(message);
		}
		// A new pack of use type 1 would be dissolved again on put-away, so it is rejected with
		// the use type's display name.
		if (lpnRegParams.getInt("lpn_use_type") == 1) {
			// 新包材不能是待上架类型
			message = messageHelper.getAsFormat("wms.msg.0213", new Object[]{newPackLpn, columnMapHelper.getColumnValueName("lpn_use_type", lpnRegParams.getInt("lpn_use_type"))});
			throw new BusinessException(message);
		}

		//判断新外部标签是否已绑定货位，与当前仓库或货位不一致则不允许
		DataRow checkParams = DataRowImpl.create()
				.setString("aorg_code", orgCode)
				.setString("aext_lpn", newPackLpn);
		// Lists stock already under the new pack. The method returns an empty table when the pack
		// has no tree node or no stock, and then there is nothing to compare.
		DataTable dsLpnStock = checkStorelocBindPackLpnForThird(checkParams);
		if (dsLpnStock.isNotEmpty()) {
			// Among rows that have a location, the row with the greatest location code by string
			// order stands for the pack. For example, "A-10" and "A-9" pick "A-9". That row's
			// store and location must equal the target ones.
			Optional<DataRowImpl> maxStorelocOpt =  dsLpnStock.stream().filter(dataRow -> dataRow.existsAndNotEmpty("storeloc_code"))
					.max(Comparator.comparing(dataRow -> dataRow.getString("storeloc_code"), Comparator.nullsLast(Comparator.naturalOrder())));
			if (maxStorelocOpt.isPresent()) {
				String curStoreCode = maxStorelocOpt.get().getString("store_code");
				String curStorelocCode = maxStorelocOpt.get().getString("storeloc_code");
				if (!curStoreCode.equals(params.getString("store_code"))) {
					message = messageHelper.getAsFormat("wms.msg.2056", new Object[]{checkHelper.getColumnNameAndValue(params, "new_pack_lpn"), checkHelper.getColumnNameAndValue(maxStorelocOpt.get(), "store_code")});
					throw new BusinessException(message);
				}
				if (!curStorelocCode.equals(params.getString("storeloc_code"))) {
					message = messageHelper.getAsFormat("wms.msg.2057", new Object[]{newPackLpn, curStorelocCode});
					throw new BusinessException(message);
				}
			}
		}
	}

	/**
	 * 按标签绑定的物料，货位和标签(id) 检查
	 */
	public void checkMtrlRelationAndLpnIdForStorelocBind(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "store_code", "storeloc_code"}, 3L);
		// 检查货位
		checkStorelocCodeByStoreCode(params);
		// 检查货品货位关系
		checkMtrlAndStorelocRelation(params);
		// 检查库存标签信息
		checkLpnIdForStorelocBind(params);

	}

	/**
	 * 按物料查询当前仓库中未绑定货位的库存标签明细，不存在则报错
	 */
	public DataRow queryLpnStockByMtrl(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"}, 3L);
		// The material is validated, material permission is applied if requested, and then the
		// bindable stock of that material in the store is returned under BS_LPN_STOCK_DATA_TABLE.
		String message = "";
		// 获取物料
		DataRow drMtrl = checkHelper.checkData("bs_mtrl", params, 524289L);
		String mtrlCode = drMtrl.getString("mtrl_code");

		// 用户存货权限检查
		checkUserMtrlPower(params, Collections.singletonList(mtrlCode));

		// 校验是否在当前仓库是否有存货
		String queryStock = "select storeloc_code, lpn_qty from bs_lpn_stock \n"
				+ " where org_code = :org_code and mtrl_code = :mtrl_code and store_code = :store_code";
		// All stock rows of the material in the store, regardless of quantity or lock, used only
		// to tell "no stock" apart from "nothing left to bind".
		DataTable dsLpnStock = masterDaoHelper.select(queryStock, params);
		if (dsLpnStock.isEmpty()) {
			message = messageHelper.getAsFormat("wms.msg.0226", new Object[]{mtrlCode});
			throw new BusinessException(message);
		}
		// 校验库存数量是否都已经上架
		BigDecimal unbindQty = dsLpnStock.stream().filter(dataRow -> dataRow.existsAndIsEmpty("storeloc_code")).map(dataRow -> dataRow.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
		if (NumberUtils.equal(unbindQty, BigDecimal.ZERO)) {
			message = messageHelper.getAsFormat("wms.msg.0217", new Object[]{mtrlCode, params.getString("store_code")});
			throw new BusinessException(message);
		}


		// 获取库存标签明细
		String queryLpnStock = " select a.lpn_id, a.org_code, a.lpn, a.lpn_type, a.mtrl_code, a.init_lqty, a.lpn_qty, a.loc_stat, a.qlty_stat,\n"
				+ " a.store_code, a.storeloc_code, a.lotno, a.sku_code, a.is_useup, a.is_scrap, a.dc, a.cust_code,\n"
				+ " a.scfm_code, a.ext_lpn, a.is_rc, a.lpn_lock_type, a.ref_lock_code,\n"
				+ " b.mtrl_name, b.mtrl_desc, c.sku_name  \n"
				+ " from bs_lpn_stock a \n"
				+ " inner join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.mtrl_code\n"
				+ " left join bs_mtrl_sku_hd c on c.org_code = b.org_code and c.mtrl_code = b.mtrl_code and c.sku_code = a.sku_code  \n"
				+ " where a.org_code = :org_code and  a.store_code = :store_code and a.mtrl_code = :mtrl_code \n"
				+ " and a.lpn_qty > 0 and a.qlty_stat <> 1 and a.lpn_lock_type in (0,1) \n"
				+ " and a.storeloc_code is null ";

		// Narrows to stock that can actually be bound: positive quantity, quality not 1, lock type
		// 0 or 1, and no location. This can be empty even when the unbound quantity is above zero,
		// and then the same no-stock message is used.
		DataTable lpnStockTable = masterDaoHelper.select(queryLpnStock, params);
		if (lpnStockTable.isEmpty()) {
			message = messageHelper.getAsFormat("wms.msg.0226", new Object[]{mtrlCode});
			throw new BusinessException(message);
		}

		// Returns the same params object that was passed in, now holding the table and the
		// material names.
		params.setObject(BS_LPN_STOCK_DATA_TABLE, lpnStockTable);
		// 返回存货名称、存货描述
		params.setString("mtrl_name", drMtrl.getString("mtrl_name"));
		params.setString("mtrl_desc", drMtrl.getString("mtrl_desc"));
		return params;
	}

	/**
	 * 查询批号库存信息 参数 org_code, lpn
	 */
	public void queryLpnStockForLotnoByScanLpn(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, "org_code", 3L);
		// Lot binding starts from one scanned label. Its lot value selects every unbound,
		// positive, loc_stat 1 label of the same store, and each of those labels is checked in
		// turn.
		String orgCode = params.getString("org_code");
		String scanLpn = null;
		String message = "";

		scanLpn = bsIdQrcodeService.getLpn(params);
		params.setString("lpn", scanLpn);
		// A null registration is allowed. Such a code goes on to the stock lookup as a plain
		// label.
		DataRow lpnRegData = checkHelper.checkData("bs_lpn_reg", params, 0L);

		DataRow drScanLpnStock = new DataRowImpl();
		// 包材类型不允许按批绑定
		if (lpnRegData != null && lpnRegData.getInt("lpn_type") == 2) {
			message = checkHelper.getColumnStatNotOptMsg(lpnRegData, "lpn", "lpn_type");
			throw new BusinessException(message);
		} else {
			params.setString(SCAN_LPN_IS_PACK, "n");
			// 非包材的话根据标签检查
			drScanLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
		}

		// The stock lookup is not restricted to the request's organisation, so a label from
		// another organisation is rejected here.
		if (!StringUtils.equals(orgCode, drScanLpnStock.getString("org_code"))) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(drScanLpnStock, "lpn", "org_code"));
		}
		String lpn = drScanLpnStock.getString("lpn");
		// 仓库
		params.setString("store_code", drScanLpnStock.getString("store_code"));

		// Outer-label confirmation is skipped for the scanned label because outer labels are
		// handled per group further down. Only the wave confirmation from the request is forwarded
		// onto the row.
		drScanLpnStock.setString("is_skip_confirm_remove_ext_lpn", "y");
		if (params.existsAndNotEmpty(CONFIRM_REMOVE_WAVE)) {
			drScanLpnStock.setString(CONFIRM_REMOVE_WAVE, params.getString(CONFIRM_REMOVE_WAVE));
		}
		// 检查库存标签信息
		checkLpnIdForStorelocBind(drScanLpnStock);

		// 获取同批未绑定货位的库存标签
		StringBuilder query = new StringBuilder();
		query.append(" select a.lpn_id, a.org_code, a.lpn, a.lpn_type, a.mtrl_code, a.init_lqty, a.lpn_qty, a.loc_stat, a.qlty_stat,\n");
		query.append(" a.store_code, a.storeloc_code, a.lotno, a.sku_code, a.is_useup, a.is_scrap, a.dc, a.cust_code,\n");
		query.append(" a.scfm_code, a.ext_lpn, a.is_rc, a.lpn_lock_type, a.ref_lock_code, \n");
		query.append(" b.mtrl_name, b.mtrl_desc \n");
		query.append(" from bs_lpn_stock a \n");
		query.append(" inner join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.mtrl_code \n");
		query.append(" where a.org_code = :org_code and a.store_code = :store_code and a.storeloc_code is null \n");
		query.append(" and a.lpn_qty>0 and a.loc_stat = 1 \n");
		// 按批绑定
		int bsp069 = bsOrgPrmService.getInt(orgCode, "bsp069", true);
		String bindLotCode = "";
		if (bsp069 == 1) {
			// 批号取自scfm_code
			if (drScanLpnStock.notExistsOrIsEmpty("scfm_code")) {
				message = messageHelper.getAsFormat("wms.msg.1036", new Object[]{messageHelper.getColumn("lpn"), lpn, messageHelper.getColumn("scfm_code")});
				throw new BusinessException(message);
			}
			bindLotCode = drScanLpnStock.getString("scfm_code");
			params.setString("scfm_code", bindLotCode);
			query.append("and scfm_code = :scfm_code");
		}

		if (bsp069 == 2) {
			// 批号取自lotno
			if (drScanLpnStock.notExistsOrIsEmpty("lotno")) {
				message = messageHelper.getAsFormat("wms.msg.1036", new Object[]{messageHelper.getColumn("lpn"), lpn, messageHelper.getColumn("lotno")});
				throw new BusinessException(message);
			}
			bindLotCode = drScanLpnStock.getString("lotno");
			params.setString("lotno", bindLotCode);
			query.append("and lotno = :lotno");
		}

		if (bsp069 == 3) {
			// 批号取自dc
			if (drScanLpnStock.notExistsOrIsEmpty("dc")) {
				message = messageHelper.getAsFormat("wms.msg.1036", new Object[]{messageHelper.getColumn("lpn"), lpn, messageHelper.getColumn("dc")});
				throw new BusinessException(message);
			}
			bindLotCode = drScanLpnStock.getString("dc");
			params.setString("dc", bindLotCode);
			query.append("and dc = :dc");
		}
		// bind_lot_code carries whichever lot value was chosen, for display and for the messages
		// below.
		params.setString("bind_lot_code", bindLotCode);
		// Returns the same-lot candidates in this store that have no location yet.
		DataTable lpnStockTable = masterDaoHelper.select(query.toString(), params);
		// The message names the lot field that was used, matching bsp069.
		if (lpnStockTable.isEmpty()) {
			// 同批库存无法绑定
			if (bsp069 == 1) {
				message = messageHelper.getAsFormat("wms.msg.1526", new Object[]{scanLpn, checkHelper.getColumnNameAndValue(params, "scfm_code")});
			}
			if (bsp069 == 2) {
				message = messageHelper.getAsFormat("wms.msg.1526", new Object[]{scanLpn, checkHelper.getColumnNameAndValue(params, "lotno")});
			}
			if (bsp069 == 3) {
				message = messageHelper.getAsFormat("wms.msg.1526", new Object[]{scanLpn, checkHelper.getColumnNameAndValue(params, "dc")});
			}
			throw new BusinessException(message);
		}

		// 检查标签绑定
		params.setObject(BS_LPN_STOCK_DATA_TABLE, lpnStockTable);
		Set<String> mtrlCodes = new HashSet<String>(16);
		// Every candidate row is validated as its own params: its stock, its material, its store
		// permission and its wave confirmation.
		for (DataRowImpl drLpnStock : lpnStockTable.getRows()) {
			drLpnStock.setString("is_skip_confirm_remove_ext_lpn", "y");
			if (params.existsAndNotEmpty(CONFIRM_REMOVE_WAVE)) {
				drLpnStock.setString(CONFIRM_REMOVE_WAVE, params.getString(CONFIRM_REMOVE_WAVE));
			}
			checkLpnIdForStorelocBind(drLpnStock);
			mtrlCodes.add(drLpnStock.getString("mtrl_code"));
		}
		// 检查用户存货权限
		checkUserMtrlPower(params, new ArrayList<>(mtrlCodes));

		//检查外部标签绑定信息,仓库货位是否是同一个,归属同一外部标签
		//外部标签按照整箱包材处理
		Map<String, List<DataRowImpl>> extLpnStockGroup = lpnStockTable.stream().filter(
				drLpnStock ->
						drLpnStock.existsAndNotEmpty("ext_lpn")
		).collect(Collectors.groupingBy(drLpnStock -> drLpnStock.getString("ext_lpn")));
		// Effectively final copy of the lot code, so the lambda below can use it in messages.
		String finalBindLotCode = bindLotCode;
		//待上架的外部标签包材处理
		DataTable needChangeToTopExtLpnTreeTable = new DataTable();
		extLpnStockGroup.forEach((extLpn, dsLpnStock)->{
			String msg = "";
			//获取顶部外标签
			String topExtLpn = extLpn;
			// True when the group contains a nested pack label, meaning a type-2 label whose own
			// code equals its ext_lpn.
			boolean isExistPackMtrl = dsLpnStock.stream().anyMatch(drLpnStock ->
					2 == drLpnStock.getInt("lpn_type") &&
							drLpnStock.getString("lpn").equals(drLpnStock.getString("ext_lpn"))
			);
			// When no top node is found, the outer label itself is treated as the top.
			DataRow drTopExtLpnTree = bsLpnCommonService.getTopLpnTreeFromCurLpn(extLpn, orgCode);
			if (drTopExtLpnTree != null) {
				topExtLpn = drTopExtLpnTree.getString("lpn");
			}
			DataRow drTopExtLpnReg = DataRowImpl.create().setString("lpn", topExtLpn);
			drTopExtLpnReg = checkHelper.checkData("bs_lpn_reg", drTopExtLpnReg, 1L);
			// Only a top pack of use type 1 is dissolved during lot binding. Other tops keep their
			// structure and just pass checkPackLpn below.
			boolean isTopLpnPutWay = 1 == drTopExtLpnReg.getInt("lpn_use_type");
			//为待上架状态的需要检查包材和其下的标签正确性
			if (isTopLpnPutWay) {
				//最顶部包材包含自身的情况
				if (StringUtils.equals(extLpn, topExtLpn)) {
					if (isExistPackMtrl) {
						msg = messageHelper.getAsFormat("wms.msg.2081",
								new Object[]{finalBindLotCode, extLpn, columnMapHelper.getColumnValueName("lpn_use_type", 1)});
						throw new BusinessException(msg);
					} else {
						dsLpnStock.forEach(drLpnStock -> {
							//外部标签按照整箱处理
							drLpnStock.setString(CONFIRM_REMOVE_EXT_LPN, "y");
						});
					}
				}else{
					// The outer label sits below the top, at level curNodeLevel. Nodes of the
					// top's tree at a higher level, or the outer label itself, are inspected for a
					// registration whose use type is not 1.
					DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
					if (drExtLpnTree == null) {
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.0501", new Object[]{extLpn}));
					}
					long curNodeLevel = drExtLpnTree.getLong("node_level");
					boolean isExistChildNotPutWay = false;
					if (drTopExtLpnTree != null) {
						//获取包材的下层包材或堆放标签
						DataTable childLpnTreeTable = bsLpnCommonService.getChildTreeNodeForCurrentNode(drTopExtLpnTree);
						for (DataRowImpl drChildLpnTree : childLpnTreeTable.getRows()) {
							// The top itself is skipped. Same-level nodes other than the outer
							// label are ignored. For example, with the top at level 0 and the
							// outer label at level 2, only level-1 nodes and the outer label are
							// inspected.
							if (!topExtLpn.equals(drChildLpnTree.getString("lpn"))) {
								long nodeLevel = drChildLpnTree.getLong("node_level");
								if (nodeLevel <= curNodeLevel) {
									// 上层节点或当前外部标签自身
									if (nodeLevel < curNodeLevel || extLpn.equals(drChildLpnTree.getString("lpn"))) {
										DataRow drChildLpnReg = checkHelper.checkData("bs_lpn_reg", drChildLpnTree, 1L);
										// The first such node is recorded for detaching, and the
										// scan stops. Its rows are then not marked for unbinding;
										// the node is turned into a top node at save time instead.
										if (1 != drChildLpnReg.getInt("lpn_use_type")) {
											//校验外部标签下级是否有其他类型标签或包材
											isExistChildNotPutWay = true;
											//记录原始包材
											needChangeToTopExtLpnTreeTable.add(drChildLpnTree);
											break;
										}
									}
								}
							}
						}
					}
					// With no such node, the outcome matches the top case: a nested pack fails
					// with its own message, otherwise the group's rows are marked to clear
					// ext_lpn.
					if (!isExistChildNotPutWay) {
						if (isExistPackMtrl) {
							msg = messageHelper.getAsFormat("wms.msg.2082", new Object[]{finalBindLotCode, extLpn, columnMapHelper.getColumnValueName("lpn_use_type", 1)});
							throw new BusinessException(msg);
						} else {
							dsLpnStock.forEach(drLpnStock -> {
								//外部标签按照整箱处理
								drLpnStock.setString(CONFIRM_REMOVE_EXT_LPN, "y");
							});
						}
					}
				}
			}
			// The top pack goes through the full pack checks for every group, whatever its use
			// type. Any flags checkPackLpn sets land in this throwaway row, not in params.
			DataRow checkParams = DataRowImpl.create().setString("org_code", orgCode).setString("pack_lpn", topExtLpn);
			checkPackLpn(checkParams);
		});
		// Always published, possibly empty. savaBindByLotno acts only when the key is present and
		// non-empty.
		params.setObject(NEED_CHANGE_TO_TOP_EXT_LPN_TREE_TABLE, needChangeToTopExtLpnTreeTable);
		// Adds the lot's quantity summary and material list to params for display.
		getStockInfo(params);
	}

	/**
	 * 获取当前仓库中批号同批的库存信息
	 */
	public void getStockInfo(DataRow params) {
		// Summarises stock of the current lot in the store. The lot filter is chosen by bsp069
		// exactly as in queryLpnStockForLotnoByScanLpn, and the lot value is copied to batch_code.
		String orgCode = params.getString("org_code");
		// 批号绑定
		int bsp069 = bsOrgPrmService.getInt(orgCode, "bsp069", true);
		StringBuilder queryStock = new StringBuilder();
		// Covers positive, loc_stat 1, known-quality stock with lock type 0 or 1, whether or not
		// it is already at a location.
		queryStock.append("select lpn_qty, storeloc_code, is_scrap, qlty_stat \n from bs_lpn_stock \n"
				+ " where org_code = :org_code and store_code = :store_code \n"
				+ " and lpn_qty > 0 and loc_stat = 1 and qlty_stat <> 1 \n"
				+ " and lpn_lock_type in (0,1) ");
		// 按批绑定
		if (bsp069 == 1) {
			queryStock.append("and scfm_code = :scfm_code");
			params.setString("batch_code", params.getString("scfm_code"));
		}

		if (bsp069 == 2) {
			queryStock.append("and lotno = :lotno");
			params.setString("batch_code", params.getString("lotno"));
		}

		if (bsp069 == 3) {
			queryStock.append("and dc = :dc");
			params.setString("batch_code", params.getString("dc"));
		}

		DataTable dsLpnStock = masterDaoHelper.select(queryStock.toString(), params);

		// 好品、坏品、报废及总数量合计
		BigDecimal goodSumQty = BigDecimal.ZERO;
		BigDecimal badSumQty = BigDecimal.ZERO;
		BigDecimal scrapSumQty = BigDecimal.ZERO;
		BigDecimal sumQty = BigDecimal.ZERO;
		BigDecimal bindSumQty = BigDecimal.ZERO;

		// 报废标签合计
		long scrapCount = 0;
		// 好品标签合计
		long goodCount = 0;
		// 坏品标签合计
		long badCount = 0;
		// Scrap rows are counted as scrap whatever their quality. Good (quality 2) and bad
		// (quality 3) rows count only when is_scrap = n. For example, (10, good, at L1), (5, bad,
		// no location) and (3, scrap) give sum 18, good 10, bad 5, scrap 3, bound 10 and unbound
		// 8.
		for (DataRowImpl drLpnStock : dsLpnStock.getRows()) {
			BigDecimal lpnQty = drLpnStock.getNumeric("lpn_qty");
			sumQty = NumberUtils.add(sumQty, lpnQty);
			if ("y".equals(drLpnStock.getString("is_scrap"))) {
				scrapCount++;
				scrapSumQty = NumberUtils.add(scrapSumQty, lpnQty);
			}
			if (2 == drLpnStock.getInt("qlty_stat") && "n".equals(drLpnStock.getString("is_scrap"))) {
				goodCount++;
				goodSumQty = NumberUtils.add(goodSumQty, lpnQty);
			}
			if (3 == drLpnStock.getInt("qlty_stat") && "n".equals(drLpnStock.getString("is_scrap"))) {
				badCount++;
				badSumQty = NumberUtils.add(badSumQty, lpnQty);
			}
			if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
				// 已绑定数量合计
				bindSumQty = NumberUtils.add(bindSumQty, lpnQty);
			}
		}
		// Counts are numbers of labels. The *_sum_qty keys are quantities.
		params.setLong("good_count", goodCount);
		params.setLong("bad_count", badCount);
		params.setLong("scrap_count", scrapCount);
		params.setNumeric("sum_qty", sumQty);
		params.setNumeric("good_sum_qty", goodSumQty);
		params.setNumeric("bad_sum_qty", badSumQty);
		params.setNumeric("scrap_sum_qty", scrapSumQty);
		// 合计已绑定
		params.setNumeric("bind_qty", bindSumQty);
		// 未绑定数量
		params.setNumeric("unbind_qty", NumberUtils.subtract(sumQty, bindSumQty));

		// 货品信息
		StringBuilder query = new StringBuilder();
		// One row per material in the lot, with the earliest date found through the stock rows'
		// scfm_code. The same bsp069 filter is appended before the group by.
		query.append("select bs_mtrl.mtrl_code,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,min(wms_store_cfm_hd.scfm_date) scfm_date \n from bs_lpn_stock \n"
				+ " left join bs_mtrl on bs_lpn_stock.mtrl_code  = bs_mtrl.mtrl_code and bs_mtrl.org_code = bs_lpn_stock.org_code \n"
				+ " left join wms_store_cfm_hd on bs_lpn_stock.scfm_code = wms_store_cfm_hd.scfm_code and wms_store_cfm_hd.org_code = bs_lpn_stock.org_code \n"
				+ " where bs_lpn_stock.org_code = :org_code and bs_lpn_stock.store_code =:store_code \n"
				+ " and bs_lpn_stock.qlty_stat <> 1 and bs_lpn_stock.loc_stat=1 and bs_lpn_stock.lpn_qty>0 \n"
				+ " and bs_lpn_stock.lpn_lock_type in (0, 1) \n");
		// 按批绑定
		if (bsp069 == 1) {
			query.append("and bs_lpn_stock.scfm_code = :scfm_code \n");
		}
		if (bsp069 == 2) {
			query.append("and bs_lpn_stock.lotno = :lotno \n");
		}
		if (bsp069 == 3) {
			query.append("and bs_lpn_stock.dc = :dc \n");
		}
		query.append(" group by bs_mtrl.mtrl_code,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc");

		DataTable dsMtrlStock = masterDaoHelper.select(query.toString(), params);
		// ds_mtrl_stock can be empty. No error is raised here.
		params.setObject("ds_mtrl_stock", dsMtrlStock);
	}

	/**
	 * 绑定数量验证
	 */
	public void checkInputQty(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "lpn_id", "bind_qty"}, 3L);
		// Relies on BS_LPN_STOCK_DATA_ROW left by checkLpnIdForStorelocBind. Its lpn_qty is the
		// upper bound for the bind quantity.
		String message = "";
		DataRow drLpnStock = params.getObject(BS_LPN_STOCK_DATA_ROW, DataRow.class);
		BigDecimal srcLpnQty = drLpnStock.getNumeric("lpn_qty");
		BigDecimal bindQty = params.getNumeric("bind_qty");
		// 数量格式及范围校验
		checkHelper.checkNumberDataRow(params, "bind_qty", messageHelper.get("wms.msg.0686"), 66048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
		// For example, bind_qty 12 on a label holding 10 fails, while 10 passes and is later bound
		// without a split.
		if (NumberUtils.greater(bindQty, srcLpnQty)) {
			// 绑定数量不可大于标签数量
			message = messageHelper.getAsFormat("wms.msg.0225", new Object[]{messageHelper.get("wms.msg.0686"), bindQty, srcLpnQty});
			throw new BusinessException(message);
		}

		// 检查标签锁定情况
		DataRow checkParams = new DataRowImpl();
		checkParams.setString("aorg_code", params.getString("org_code"));
		checkParams.setString("alpn_id", params.getString("lpn_id"));
		DataRow checkLpnIsTsLock = wmsTsHdCustomService.getLpnLockInfo(checkParams);
		if ("y".equals(checkLpnIsTsLock.getString("is_lock"))) {
			message = messageHelper.getAsFormat("wms.msg.1008", new Object[]{
					messageHelper.getColumn("mtrl_code"),
					drLpnStock.getString("mtrl_code"),
					checkLpnIsTsLock.getString("ts_code"),
					formatHelper.formatDateTime(checkLpnIsTsLock.getDate("ts_lock_date"))
			});
			throw new BusinessException(message);
		}
	}

	/**
	 * 保存前检查
	 */
	public void checkBeforeSaveForBindByLpn(DataRow params) {
		// 根据机构和仓库检查
		checkSelectOrgAndStoreCode(params);

		// 货位检查
		checkStorelocCodeForBindByLpn(params);

		// 已选列表区扫描标签检查
		checkScanLpnForBindByLpn(params);

		// Order matters: the location check supplies store_codes for the scan check, and the scan
		// check may set NEED_NEW_PACK_LPN. In that case the new pack is validated against the
		// store_code and storeloc_code already in params.
		if(params.existsAndNotEmpty(NEED_NEW_PACK_LPN)) {
			// 需要新的外部标签时检查新包材
			checkNewPackLpn(params);
		}
	}

	/**
	 * 按标签绑定库存保存，主要是指按标签绑定箱/按物料绑定箱
	 *
	 * params参数为storeloc_code
	 */
	@MasterTransactional
	public void saveBindByLpn(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "storeloc_code", "scan_lpn", SCAN_LPN_IS_PACK}, 3L);
		// Pack scans have three branches. A use-type-1 pack holding a nested pack moves everything
		// under new_pack_lpn. A use-type-1 pack without one is dissolved. Any other pack keeps its
		// place in the tree. Plain labels bind their single row.
		String orgCode = params.getString("org_code");
		String scanLpn = params.getString("scan_lpn");
		// 判断是否为包材
		if ("y".equals(params.getString(SCAN_LPN_IS_PACK))) {
			// 检查库存标签信息
			checkHelper.checkParams(params, BS_LPN_STOCK_DATA_TABLE, 3L);

			DataRow drLpnReg = new DataRowImpl();
			drLpnReg.setString("lpn", scanLpn);
			// The registration is reloaded here because only its use type decides the branch, and
			// it was not kept in params under a fixed key.
			drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 1L);
			// y表示是包材
			DataTable dsLpnStock = params.getObject(BS_LPN_STOCK_DATA_TABLE, DataTable.class);
			//是否存在包材
			boolean isExistPackMtrl = dsLpnStock.stream().anyMatch(drLpnStock -> drLpnStock.getString("lpn").equals(drLpnStock.getString("ext_lpn")));
			// Unlike the check methods, this test looks only at lpn equal to ext_lpn, without the
			// type-2 condition.
			boolean isUsePutWay = 1 == drLpnReg.getInt("lpn_use_type");
			if (isUsePutWay && isExistPackMtrl) {
				//如果当前外标签是待上架包材，且存在包材，则更换外部标签.
				checkHelper.checkParams(params, "new_pack_lpn", 3L);
				String newPackLpn = params.getString("new_pack_lpn");
				DataRow changeParams = new DataRowImpl();
				changeParams.setString("org_code", orgCode);
				changeParams.setString("old_ext_lpn", scanLpn);
				changeParams.setString("new_ext_lpn", newPackLpn);
				// Moves the pack relation from the scanned pack to the new one before any stock
				// row is updated.
				bsLpnCommonService.changePackRelation(changeParams);
				//更新标签树节点
				DataRow drNewExtLpn = bsLpnCommonService.getBsLpnTreeDataRow(newPackLpn, orgCode);
				if (drNewExtLpn != null &&
						drNewExtLpn.existsAndNotEmpty("ext_lpn")) {
					//已存在包材
					changeParams.clear();
					changeParams.setString("org_code", orgCode)
							.setString("lpn", newPackLpn);
					bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(changeParams);
					bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drNewExtLpn.getString("ext_lpn"));
				}
				// new_ext_lpn lets saveBindByLpnOne rewrite ext_lpn. IS_CHANGE_EXT_LPN is set only
				// for rows directly under the scanned pack, and saveBindByLpnOne clears it after
				// each use, so deeper rows keep their own outer label.
				params.setString("new_ext_lpn", newPackLpn);
				dsLpnStock.forEach(dataRow -> {
					//扫描标签为外部标签
					if (scanLpn.equals(dataRow.getString("ext_lpn"))) {
						params.setString("is_change_ext_lpn", "y");
					}
					saveBindByLpnOne(params, dataRow);
				});
			} else {
				if (isUsePutWay) {
					DataRow qryTreeParams = new DataRowImpl();
					qryTreeParams.setString("org_code", orgCode);
					qryTreeParams.setString("ext_lpn", scanLpn);
					// Each direct child node of the dissolving pack is rebuilt in the tree before
					// the pack's own node is removed.
					DataTable dsChildLpnTree = bsLpnCommonService.getNextChildTreeNodeForCurrentNode(qryTreeParams);
					dsChildLpnTree.forEach(drChildLpnTree -> {
						//更新下级节点的包材关系
						DataRow updateTreeParams = DataRowImpl.create()
								.setString("org_code", orgCode)
								.setString("lpn", drChildLpnTree.getString("lpn"));
						bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(updateTreeParams);
					});
					//待上架包材绑定，则删除当前包材节点
					bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, scanLpn);
					dsLpnStock.forEach(drLpnStock -> {
						//扫描标签为外部标签
						if (scanLpn.equals(drLpnStock.getString("ext_lpn"))) {
							params.setString(CONFIRM_REMOVE_EXT_LPN, "y");
						}
						saveBindByLpnOne(params, drLpnStock);
					});
				}else{
					//除待上架类型包材绑定外，只需要把自身作为父包材节点放置到节点树上
					DataRow drScanLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(scanLpn, orgCode);
					DataRow lpnTreeParams = new DataRowImpl();
					lpnTreeParams.setString("org_code", orgCode);
					lpnTreeParams.setString("lpn", scanLpn);
					bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnTreeParams);
					if (drScanLpnTree != null &&
							drScanLpnTree.existsAndNotEmpty("ext_lpn")) {
						//已存在包材的情况.
						bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drScanLpnTree.getString("ext_lpn"));
					}
					dsLpnStock.forEach(dataRow->{
						saveBindByLpnOne(params, dataRow);
					});
				}
			}
		} else {
			// Single-label path: the row saved by checkLpnIdForStorelocBind is bound as is.
			checkHelper.checkParams(params, BS_LPN_STOCK_DATA_ROW, 3L);
			DataRow bsLpnStockDataRow = params.getObject(BS_LPN_STOCK_DATA_ROW, DataRow.class);
			saveBindByLpnOne(params, bsLpnStockDataRow);
		}
	}

	/**
	 * 按标签绑定库存保存，每一条库存标签明细的绑定
	 *
	 * params参数为storeloc_code
	 */
	@MasterTransactional
	public void saveBindByLpnOne(DataRow params, DataRow drLpnStock) {
		// 参数检查
		checkHelper.checkParams(params, "storeloc_code", 3L);
		// Binds one stock row to storeloc_code. It may also update quantity, outer label and wave
		// lock, then records a location transaction, a bs log and an ims log. Flags it consumes
		// are removed from params so they do not leak into the next row of a loop.
		String storelocCode = params.getString("storeloc_code");
		String userCode = requestHelper.getUser().getUserCode();
		// One server timestamp for this row's transaction record.
		Date currentDate       = masterDaoHelper.getServerDateTime();
		String orgCode = drLpnStock.getString("org_code");
		// 主单库存标签更新
		String oldLpn  = drLpnStock.getString("lpn");
		// The old_* keys hold the values read from drLpnStock. They travel with the new values
		// into updateTable and into the logs.
		DataRow updateLpnStock = new DataRowImpl();
		updateLpnStock.setObject("old_lpn_id", drLpnStock.getObject("lpn_id"));
		updateLpnStock.setObject("old_lpn", drLpnStock.getObject("lpn"));
		updateLpnStock.setObject("old_lpn_qty", drLpnStock.getObject("lpn_qty"));
		updateLpnStock.setObject("old_storeloc_code", drLpnStock.getObject("storeloc_code"));
		updateLpnStock.setObject("old_loc_stat", drLpnStock.getObject("loc_stat"));
		updateLpnStock.setObject("old_qlty_stat", drLpnStock.getObject("qlty_stat"));
		updateLpnStock.setObject("old_is_rc", drLpnStock.getObject("is_rc"));
		//锁定信息是否变化也需要记录
		updateLpnStock.setObject("old_lpn_lock_type", drLpnStock.getObject("lpn_lock_type"));
		updateLpnStock.setObject("old_ext_lpn", drLpnStock.getObject("ext_lpn"));
		updateLpnStock.setString("storeloc_code", storelocCode);
		// 传入绑定数量时更新标签数量
		if (params.existsAndNotNull("bind_qty")) {
			// 设置上架数量
			updateLpnStock.setNumeric("lpn_qty", params.getNumeric("bind_qty"));
		}
		//如果需要解绑,外部标签需要将字段置空
		boolean isRemoveExtLpn = params.existsAndNotEmpty(CONFIRM_REMOVE_EXT_LPN) && "y".equals(params.getString(CONFIRM_REMOVE_EXT_LPN)) && drLpnStock.existsAndNotEmpty("ext_lpn");
		// The outer label is cleared only when confirmed and actually present. The confirmation is
		// removed at once, so the next row in a loop needs its own flag.
		if (isRemoveExtLpn) {
			updateLpnStock.setObject("ext_lpn", null);
			//解绑后移除确认标识
			params.remove(CONFIRM_REMOVE_EXT_LPN);
		}
		// 清除波次
		int lpnLockType = drLpnStock.getInt("lpn_lock_type");
		// The wave is released only when confirmed and the lock type is 1. The lock is reset to 0,
		// and the wave's label row is deleted from wms_wave_lpn.
		boolean isConfirmWave = params.existsAndNotEmpty(CONFIRM_REMOVE_WAVE) && "y".equals(params.getString(CONFIRM_REMOVE_WAVE)) && 1 == lpnLockType;
		DataRow deleteWaveLpn = new DataRowImpl();
		if (isConfirmWave) {
			// 存在波次，且确认的情况
			updateLpnStock.setInt("lpn_lock_type", 0);
			updateLpnStock.setObject("ref_lock_code", null);
			updateLpnStock.setObject("old_lpn_lock_type", drLpnStock.getObject("lpn_lock_type"));
			updateLpnStock.setObject("old_ref_lock_code", drLpnStock.getObject("ref_lock_code"));
			//删除波次标签
			deleteWaveLpn.setObject("old_org_code", drLpnStock.getObject("org_code"));
			deleteWaveLpn.setObject("old_wave_code", drLpnStock.getObject("ref_lock_code"));
			deleteWaveLpn.setObject("old_lpn_id", drLpnStock.getObject("lpn_id"));
			deleteWaveLpn.setObject("old_lpn", drLpnStock.getObject("lpn"));
			deleteWaveLpn.setObject("old_mtrl_code", drLpnStock.getObject("mtrl_code"));
			masterDaoHelper.deleteTable("wms_wave_lpn", deleteWaveLpn);
		}
		// Changes ext_lpn only when IS_CHANGE_EXT_LPN = y, new_ext_lpn is present and differs from
		// the current outer label. This keeps rows that already point at the new pack untouched.
		boolean isChangeExtLpn = params.existsAndNotEmpty(IS_CHANGE_EXT_LPN) && "y".equals(params.getString(IS_CHANGE_EXT_LPN)) &&
				params.existsAndNotEmpty("new_ext_lpn") && !Objects.equals(params.getObject("new_ext_lpn"), drLpnStock.getObject("ext_lpn"));

		if (isChangeExtLpn) {
			updateLpnStock.setString("ext_lpn", params.getString("new_ext_lpn"));
			// The pack label's own row is renamed along with it, because its lpn equals its
			// ext_lpn.
			if (drLpnStock.getString("lpn").equals(drLpnStock.getString("ext_lpn"))) {
				//包材自身的标签随外部标签一起更换
				updateLpnStock.setString("lpn", params.getString("new_ext_lpn"));
			}
			params.remove(IS_CHANGE_EXT_LPN);
		}

		// Single update carrying the new location and whichever quantity, outer-label and lock
		// changes were decided above.
		masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

		// After an unbind, the former outer label's relation is removed if nothing is left in it.
		if (isRemoveExtLpn) {
			//如果进行了解绑, 包材为空时移除包材关系
			DataRow lpnTreeParams = new DataRowImpl();
			lpnTreeParams.setString("org_code", orgCode);
			lpnTreeParams.setString("ext_lpn", drLpnStock.getString("ext_lpn"));
			bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drLpnStock.getString("ext_lpn"));
		}
		// 重新获取最新库存
		drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 1L);
		params.setNumeric("lpn_qty", drLpnStock.getNumeric("lpn_qty"));
		//添加仓库货位移库明细
		DataRow storelocTran = new DataRowImpl();
		storelocTran.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
		storelocTran.setString("org_code", orgCode);
		storelocTran.setDate("trx_date", currentDate);
		storelocTran.setString("trx_by", userCode);
		// opt_src_type defaults to 3. saveBySplitMtrl applies the same default, so a split and its
		// bind are recorded alike.
		if (params.existsAndNotEmpty("opt_src_type")) {
			storelocTran.setInt("opt_src_type", params.getInt("opt_src_type"));
		} else {
			storelocTran.setInt("opt_src_type", 3);
		}
		if (params.existsAndNotEmpty("ref_trx_code")) {
			storelocTran.setString("ref_trx_code", params.getString("ref_trx_code"));
		}
		// The transaction quantity is bind_qty when given, otherwise the reloaded label quantity.
		// io_type 1 marks it as an inbound movement to the location.
		BigDecimal trxQty = drLpnStock.getNumeric("lpn_qty");
		if (params.existsAndNotEmpty("bind_qty")) {
			trxQty = params.getNumeric("bind_qty");
		}
		storelocTran.setNumeric("trx_qty", trxQty);
		storelocTran.setInt("io_type", 1);
		if (drLpnStock.existsAndNotEmpty("lpn")) {
			storelocTran.setString("lpn", drLpnStock.getString("lpn"));
		}
		storelocTran.setString("lpn_id", drLpnStock.getString("lpn_id"));
		storelocTran.setString("mtrl_code", drLpnStock.getString("mtrl_code"));
		storelocTran.setString("store_code", drLpnStock.getString("store_code")); // 仓库编码
		storelocTran.setString("storeloc_code", drLpnStock.getString("storeloc_code"));
		masterDaoHelper.insertTable("bs_storeloc_tran", storelocTran);

		BsLogDto bsLogDto = new BsLogDto();
		DataRow logBody = bsLogDto.getBody();
		logBody.setString("org_code", orgCode);

		// EVT_BS00002 is the default event. saveBySplitMtrl uses the same default.
		if (params.existsAndNotEmpty("evt_code")) {
			logBody.setString("evt_code", params.getString("evt_code"));
		} else {
			// 默认事件编码
			logBody.setString("evt_code", "EVT_BS00002");
		}
		if (drLpnStock.existsAndNotEmpty("lpn")) {
			logBody.setString("lpn", drLpnStock.getString("lpn"));
		}
		logBody.setString("lpn_id", drLpnStock.getString("lpn_id"));
		logBody.setString("mtrl_code", drLpnStock.getString("mtrl_code"));
		logBody.setString("store_code", drLpnStock.getString("store_code"));
		logBody.setString("storeloc_code", storelocCode);
		// ext_lpn is logged only when this call cleared or replaced it.
		if (isRemoveExtLpn || isChangeExtLpn) {
			logBody.setObject("ext_lpn", updateLpnStock.getObject("ext_lpn"));
		}

		// The stock-update log receives the full update row, after which
		// BsUtils.removeNotUpdatedOldKey trims it.
		DataRow lpnStockLog = bsLogDto.add("bs_lpn_stock");
		lpnStockLog.addAll(updateLpnStock);
		BsUtils.removeNotUpdatedOldKey(lpnStockLog);
		if (isConfirmWave) {
			//记录波次标签的删除
			DataRow waveLpnLog = bsLogDto.add("wms_wave_lpn");
			waveLpnLog.addAll(deleteWaveLpn);
		}
		bsService.insertBsLog(bsLogDto);

		// log_type m. The document code depends on mg_type and is set below.
		DataRow imsLog = new DataRowImpl();
		imsLog.setString("log_type", "m");
		BsUtils.removeNotUpdatedOldKey(updateLpnStock);
		imsLog.setObject("log_data", updateLpnStock);
		// 查询或获取管理类型
		int mgType = 1;
		if (params.existsAndNotEmpty("mgType")) {
			mgType = params.getInt("mg_type");
		} else {
			DataRow drMtrl = checkHelper.checkData("bs_mtrl", drLpnStock, 1L);
			mgType = drMtrl.getInt("mg_type");
		}
		// mg_type 1 logs oldLpn, the code read before the update, so a pack label renamed in this
		// call is logged under its previous code. Type 2 logs the material and type 3 the lot
		// number. Any other type leaves doc_code unset.
		if (1 == mgType) {
			// 按标签管理
			imsLog.setString("doc_code", oldLpn);
		}
		if (2 == mgType) {
			// 按存货
			imsLog.setString("doc_code", drLpnStock.getString("mtrl_code"));
		}
		if (3 == mgType) {
			// 按批管理
			imsLog.setString("doc_code", drLpnStock.getString("lotno"));
		}
		masterDaoHelper.insertImsLog(imsLog);
	}

	/**
	 * params参数为行信息
	 */
	@MasterTransactional
	public void saveBindAndSplitLpnStockByMtrl(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "lpn_id", "mtrl_code", "bind_qty", "storeloc_code"}, 3L);

		// Requires BS_LPN_STOCK_DATA_ROW in params. checkInputQty has already ensured that
		// bind_qty does not exceed the row's quantity.
		BigDecimal bindQty = params.getNumeric("bind_qty");
		DataRow drLpnStock = params.getObject(BS_LPN_STOCK_DATA_ROW, DataRow.class);
		BigDecimal srcLpnQty = drLpnStock.getNumeric("lpn_qty");
		// Partial bind: with 10 in stock and bind_qty 4, the 4 is split off into a new label, that
		// label is reloaded, and it is what gets bound. With bind_qty 10 no split happens.
		if (NumberUtils.less(bindQty, srcLpnQty)) {
			String newLpnId = saveBySplitMtrl(params, drLpnStock);
			drLpnStock.setString("lpn_id", newLpnId);
			drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 1L);
		}

		// 1.绑定处理
		saveBindByLpnOne(params, drLpnStock);
	}

	/**
	 * 按标签绑定后的拆分 params参数为行Map key lpn_id 转入标签 bind_qty 绑定数量
	 *
	 * @return 返回新的lpn_id 转入物料生成的新标签
	 */
	public String saveBySplitMtrl(DataRow params, DataRow drLpnStock) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"bind_qty", "mg_type"}, 3L);

		// mg_type must be in params. checkLpnIdForStorelocBind puts it there.
		BigDecimal oldLpnQty = drLpnStock.getNumeric("lpn_qty");
		BigDecimal bindQty = params.getNumeric("bind_qty");

		// 拆分参数
		DataRow splitParams = DataRowImpl.create();
		splitParams.setString("aorg_code", drLpnStock.getString("org_code"));
		splitParams.setString("alpn_id", drLpnStock.getString("lpn_id"));
		splitParams.setString("alpn_id", drLpnStock.getString("lpn_id"));
		splitParams.setNumeric("aold_lpn_qty", oldLpnQty);
		splitParams.setNumeric("asplit_qty", bindQty);
		splitParams.setInt("amg_type", params.getInt("mg_type"));
		// Split arguments use the "a" prefix. Event code and source type default to EVT_BS00002
		// and 3.
		if (params.existsAndNotEmpty("evt_code")) {
			splitParams.setString("aevt_code", params.getString("evt_code"));
		} else {
			splitParams.setString("aevt_code", "EVT_BS00002");
		}
		if (params.existsAndNotEmpty("opt_src_type")) {
			splitParams.setInt("aopt_src_type", params.getInt("opt_src_type"));
		} else {
			splitParams.setInt("aopt_src_type", 3);
		}
		// 执行拆分
		return wmsInStorePartByLpnService.saveByMtrlThird(splitParams);
	}

	/**
	 * 按批绑定 params参数为行Map key lpn_id 转入标签
	 */
	@MasterTransactional
	public void savaBindByLotno(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{BS_LPN_STOCK_DATA_TABLE}, 3L);

		// Nodes recorded by queryLpnStockForLotnoByScanLpn are first made top-level by setting
		// ext_lpn to null, and each former parent is removed once empty. This happens before any
		// stock row is bound.
		if (params.existsAndNotEmpty(NEED_CHANGE_TO_TOP_EXT_LPN_TREE_TABLE)) {
			//将原包材改为顶层节点(无包材节点)
			DataTable needChangeToTopExtLpnTreeTable = params.getObject(NEED_CHANGE_TO_TOP_EXT_LPN_TREE_TABLE, DataTable.class);
			needChangeToTopExtLpnTreeTable.forEach(drLpnTree -> {
				String orgCode = drLpnTree.getString("org_code");
				//修改包材为顶层结构并删除原始包材层级.
				DataRow changeParams = DataRowImpl.create().setString("org_code", orgCode)
						.setString("lpn", drLpnTree.getString("lpn"))
						.setNull("ext_lpn");
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(changeParams);
				if (drLpnTree.existsAndNotEmpty("ext_lpn")) {
					bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drLpnTree.getString("ext_lpn"));
				}
			});
		}
		// The table comes from queryLpnStockForLotnoByScanLpn, including the
		// CONFIRM_REMOVE_EXT_LPN marks it placed on rows.
		DataTable dsLpnStock = params.getObject(BS_LPN_STOCK_DATA_TABLE, DataTable.class);
		DataRow saveParams = new DataRowImpl();
		// One parameter row is reused for every label. Only alpn_id changes per iteration, and the
		// location stays the request's storeloc_code.
		saveParams.setString("astoreloc_code", params.getString("storeloc_code"));
		dsLpnStock.forEach(drLpnStock -> {
			saveParams.setString("alpn_id", drLpnStock.getString("lpn_id"));
			if (params.existsAndNotEmpty(CONFIRM_REMOVE_WAVE)) {
				saveParams.setString(CONFIRM_REMOVE_WAVE, params.getString(CONFIRM_REMOVE_WAVE));
			}
			// A row's outer-label mark is copied only when present. saveBindByLpnOne removes the
			// key from saveParams after using it, so an unmarked row never inherits the previous
			// row's mark.
			if (drLpnStock.existsAndNotEmpty(CONFIRM_REMOVE_EXT_LPN)) {
				saveParams.setString(CONFIRM_REMOVE_EXT_LPN, drLpnStock.getString(CONFIRM_REMOVE_EXT_LPN));
			}
			// No bs_lpn_stock key or aext_lpn is passed, so each call reloads the row and binds
			// just that one label.
			saveStorelocBindForThird(saveParams);
		});
	}

	/**
	 * 获取当前包材下的标签列表
	 */
	public DataTable getPackLpnStockTable(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"org_code", "pack_lpn"}, 3L);

		// Shared by the pack checks: it validates the pack registration and organisation, marks
		// whether the pack is the top of its tree, and returns its stock.
		String message = "";
		String orgCode = params.getString("org_code");
		String packLpn = params.getString("pack_lpn");
		// 检查包材标签
		DataRow drLpnReg = DataRowImpl.create();
		drLpnReg.setString("lpn", packLpn);
		drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 1L);
		if (!orgCode.equals(drLpnReg.getString("org_code"))) {
			message = checkHelper.getColumnStatNotOptMsg(drLpnReg, "lpn", "org_code");
			throw new BusinessException(message);
		}
		// These two values are side effects that checkPackLpn depends on. lpn_use_type decides
		// whether a new pack may be needed.
		params.setInt("lpn_use_type", drLpnReg.getInt("lpn_use_type"));
		params.setObject("bs_lpn_reg", drLpnReg);

		DataTable dsLpnStock = new DataTable();
		DataRow drLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(packLpn, orgCode);
		if (drLpnTree == null) {
			message = messageHelper.getAsFormat("bs.msg.0501", new Object[]{packLpn});
			throw new BusinessException(message);
		}

		// node_level 0 marks the top of a tree. checkScanLpnForBindByLpn asks for confirmation
		// when this is n.
		if (drLpnTree.getInt("node_level") == 0) {
			params.setString(PACK_LPN_IS_TOP, "y");
		} else {
			params.setString(PACK_LPN_IS_TOP, "n");
		}

		// 获取包材下的所有标签
		DataRow queryParams = DataRowImpl.create();
		queryParams.setString("org_code", orgCode);
		// Prefix match on node_path selects stock whose outer label is this node or any node whose
		// path starts with it.
		queryParams.setString("node_path_like", drLpnTree.getString("node_path") + "%");
		// Inner joins to material and store drop stock rows without matching rows there. Only
		// loc_stat 1 and positive quantities are returned.
		String sql = " select a.lpn_id, a.org_code, a.lpn, a.lpn_type, a.mtrl_code, a.init_lqty, a.lpn_qty, a.loc_stat, a.qlty_stat,\n"
				+ " a.store_code, a.storeloc_code, a.lotno, a.sku_code, a.is_useup, a.is_scrap, a.dc, a.cust_code,\n"
				+ " a.scfm_code, a.ext_lpn, a.is_rc, a.lpn_lock_type, a.ref_lock_code,\n"
				+ " b.mtrl_name, b.mtrl_desc, b.is_use_sku, c.store_name \n"
				+ "  from bs_lpn_stock a \n"
				+ " inner join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.mtrl_code \n"
				+ " inner join bs_store c on c.org_code = a.org_code and c.store_code = a.store_code \n"
				+ " where a.org_code=:org_code and a.loc_stat=1 and a.lpn_qty>0 \n"
				+ " and exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n"
				+ " and x.org_code=:org_code and x.node_path like :node_path_like) \n";
		dsLpnStock = masterDaoHelper.select(sql, queryParams);
		return dsLpnStock;
	}

	/**
	 * 检查包材和其关联的标签
	 */
	public void checkStorelocBindForThird(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"alpn_id", "astoreloc_code"}, 3L);

		// 去掉参数的别名
		params.addAll(BsUtils.removeColumnCodePrefixA(params,
				new String[]{"lpn_id", "storeloc_code", "ext_lpn", "opt_src_type", "evt_code"}));

		// 检查库存标签信息
		DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 68740595713L);
		// 设置相应的参数方便下面校验用到
		params.setString("org_code", drLpnStock.getString("org_code"));
		// Values are copied from the stock row, so the store, location and lock checks below use
		// the label's recorded store and material rather than caller input. The row is kept under
		// bs_lpn_stock, and saveStorelocBindForThird reuses it instead of querying again.
		params.setString("store_code", drLpnStock.getString("store_code"));
		params.setString("mtrl_code", drLpnStock.getString("mtrl_code"));
		params.setString("cust_code", drLpnStock.getString("cust_code"));
		params.setString("sku_code", drLpnStock.getString("sku_code"));
		params.setObject("bs_lpn_stock", drLpnStock);

		// In this path a wave label is confirmed automatically. No client confirmation is raised.
		if (1 == drLpnStock.getInt("lpn_lock_type")) {
			// 波次标签
			params.setString(CONFIRM_REMOVE_WAVE, "y");
		}

		// 检查仓库
		checkHelper.checkData("bs_store", params, 66057L);

		// 检查货位
		checkHelper.checkData("bs_storeloc", params, 521L);

		// 检查货位是否有锁定标签/库存
		checkStorelocIsTsLock(params);

		// Same material-location rule as checkMtrlAndStorelocRelation, called with the prefixed
		// keys only.
		DataRow checkParams = BsUtils.addColumnCodePrefixA(params,
				new String[]{"org_code", "mtrl_code", "store_code", "storeloc_code"});
		bsService.bsCheckMtrlStoreloc(checkParams);

		// When an outer label is supplied, its pack contents must also pass. aorg_code is taken
		// from the stock row for that check.
		if (params.existsAndNotEmpty("aext_lpn")) {
			params.setString("aorg_code", drLpnStock.getString("org_code"));
			// 检查是否包材，以及当前标签是否已经上架，是否仓库不一致
			checkStorelocBindPackLpnForThird(params);
		}
	}

	/**
	 * 检查包材
	 */
	public DataTable checkStorelocBindPackLpnForThird(DataRow params) {
		// Returns the stock under the pack after checking it, or an empty table when the pack has
		// no tree node or no stock. Callers use the returned table, as checkNewPackLpn does.
		DataTable dsLpnStock = new DataTable();
		// 参数检查
		checkHelper.checkParams(params, new String[]{"aorg_code", "aext_lpn"}, 3L);

		// 去掉入参的别名
		params.addAll(BsUtils.removeColumnCodePrefixA(params, new String[]{"org_code", "ext_lpn"}));

		String orgCode = params.getString("org_code");
		String packLpn = params.getString("ext_lpn");
		String message = "";
		DataRow drLpnReg = DataRowImpl.create();
		drLpnReg.setString("lpn", packLpn);
		// Looked up by label code alone, so the organisation is compared next.
		drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 1L);
		if (!orgCode.equals(drLpnReg.getString("org_code"))) {
			message = checkHelper.getColumnStatNotOptMsg(drLpnReg, "lpn", "org_code");
			throw new BusinessException(message);
		}
		if (!params.existsAndIsEmpty("acheck_storeloc_code")) {
			checkHelper.checkStatNot(drLpnReg, "lpn", "lpn_use_type", 1);
		}

		DataRow drLpnTree = DataRowImpl.create();
		drLpnTree.setString("lpn", packLpn);
		// A registered pack without a tree node is not an error here. The caller gets an empty
		// table.
		drLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(packLpn, orgCode);
		if (drLpnTree == null) {
			return dsLpnStock;
		}
		// 获取包材下的所有标签
		DataRow queryParams = DataRowImpl.create();
		queryParams.setString("org_code", orgCode);
		queryParams.setString("node_path_like", drLpnTree.getString("node_path") + "%");
		String sql = " select a.lpn_id, a.org_code, a.lpn, a.lpn_type, a.mtrl_code, a.init_lqty, a.lpn_qty, a.loc_stat, a.qlty_stat,\n"
				+ " a.store_code, a.storeloc_code, a.lotno, a.sku_code, a.is_useup, a.is_scrap, a.dc, a.cust_code,\n"
				+ " a.scfm_code, a.ext_lpn, a.is_rc, a.lpn_lock_type, a.ref_lock_code \n"
				+ " from bs_lpn_stock a \n"
				+ " where a.org_code=:org_code and a.lpn_qty>0 and a.loc_stat=1 \n"
				+ " and exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n"
				+ " and x.org_code=:org_code and x.node_path like :node_path_like) \n";
		// Only positive, loc_stat 1 stock is considered, whether or not it is already at a
		// location.
		dsLpnStock = masterDaoHelper.select(sql, queryParams);
		if (dsLpnStock.isEmpty()) {
			return dsLpnStock;
		}

		long unknownQltyStatQty = 0;
		long bindStorelocQty = 0;
		long lockTypeQty = 0;

		String curStore = "";
		String curStoreloc = "";
		// Each row is compared with the row before it, so all rows must share one store. For
		// example, stores S1, S1, S2 fail at the third row. Location codes are compared only when
		// both adjacent rows have one.
		for (int i = 0; i < dsLpnStock.size(); i++) {
			DataRow drLpnStock = dsLpnStock.get(i);
			curStore = drLpnStock.getString("store_code");
			curStoreloc = drLpnStock.getString("storeloc_code");

			// With acheck_storeloc_code present, every row's location must equal it. An empty
			// location and a different location get different messages.
			if (params.exists("acheck_storeloc_code") && !StringUtils.equals(curStoreloc, params.getString("acheck_storeloc_code"))) {
				// 货位不一致
				if (StringUtils.isBlank(curStoreloc)) {
					// 包材下的标签未绑定货位
					message = messageHelper.getAsFormat("wms.msg.1359", new Object[]{packLpn, curStoreloc});
					throw new BusinessException(message);
				} else {
					// 包材下的标签已绑定其他货位
					message = messageHelper.getAsFormat("wms.msg.1358", new Object[]{packLpn, curStoreloc});
					throw new BusinessException(message);
				}
			}

			if (i > 0) {
				// 包材下的标签存在多个仓库
				if (!curStore.equals(dsLpnStock.get(i - 1).getString("store_code"))) {
					message = messageHelper.getAsFormat("wms.msg.2041", new Object[]{packLpn});
					throw new BusinessException(message);
				}
				if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
					if (dsLpnStock.get(i - 1).existsAndNotEmpty("storeloc_code")) {
						if (!curStoreloc.equals(dsLpnStock.get(i - 1).getString("storeloc_code"))) {
							// 包材下的标签存在多个货位
							message = messageHelper.getAsFormat("wms.msg.2042", new Object[]{packLpn});
							throw new BusinessException(message);
						}
					}
				}
			}

			int lpnLockType = drLpnStock.getInt("lpn_lock_type");
			if (drLpnStock.getInt("qlty_stat") == 1) {
				// 未知质量类型累计
				unknownQltyStatQty++;
			}
			if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
				// 已绑定货位累计
				bindStorelocQty++;
			}
			// Any non-zero lock type counts here, including wave locks (1), unlike checkPackLpn,
			// which asks for a wave confirmation instead.
			if (lpnLockType != 0) {
				// 锁定
				lockTypeQty++;
			}
		}
		// Unknown quality is reported before locks. Either one fails the whole pack.
		if (unknownQltyStatQty > 0) {
			// 存在未知质量状态的标签
			message = messageHelper.getAsFormat("wms.msg.0204", new Object[]{packLpn, unknownQltyStatQty,
					columnMapHelper.getColumnValueName("qlty_stat", 1)});
			throw new BusinessException(message);
		}

		if (lockTypeQty > 0) {
			// 存在锁定的标签
			message = messageHelper.getAsFormat("wms.msg.0206", new Object[]{packLpn, lockTypeQty});
			throw new BusinessException(message);
		}
		return dsLpnStock;
	}

	/**
	 * Binds one label, or every unbound label under a given pack, to the location inside one
	 * transaction. Parameters arrive with the "a" prefix and are unprefixed first.
	 */
	@MasterTransactional
	public void saveStorelocBindForThird(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[]{"alpn_id", "astoreloc_code"}, 3L);

		// 去掉入参的别名
		params.addAll(BsUtils.removeColumnCodePrefixA(params,
				new String[]{"lpn_id", "storeloc_code", "ext_lpn", "opt_src_type", "evt_code", "ref_trx_code"}));

		// 检查库存标签信息
		DataRow drLpnStock = new DataRowImpl();
		// Reuses the stock row that checkStorelocBindForThird left under bs_lpn_stock, and queries
		// only when it is absent.
		if (params.existsAndNotEmpty("bs_lpn_stock")) {
			drLpnStock = params.getObject("bs_lpn_stock", DataRow.class);
		} else {
			drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
		}
		String orgCode = drLpnStock.getString("org_code");

		// With ext_lpn set, the pack's unbound stock is bound instead of the single lpn_id row.
		// The labels are found by the same tree-path prefix as the pack checks.
		if (params.existsAndNotEmpty("ext_lpn")) {
			// 当前标签是否包材
			String packLpn = params.getString("ext_lpn");
			DataRow drLpnReg = DataRowImpl.create();
			drLpnReg.setString("lpn", packLpn);
			drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 1L);
			if (!orgCode.equals(drLpnReg.getString("org_code"))) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(drLpnReg, "lpn", "org_code"));
			}

			DataRow drLpnTree = DataRowImpl.create();
			drLpnTree.setString("lpn", packLpn);
			drLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(packLpn, orgCode);
			// A pack with no tree node binds nothing and returns quietly.
			if (drLpnTree == null) {
				return;
			}
			// 获取包材下的所有未绑定货位的标签
			DataRow queryParams = DataRowImpl.create();
			queryParams.setString("org_code", orgCode);
			queryParams.setString("node_path_like", drLpnTree.getString("node_path") + "%");
			String sql = " select a.lpn_id, a.org_code, a.lpn, a.lpn_type, a.mtrl_code, a.init_lqty, a.lpn_qty, a.loc_stat, a.qlty_stat,\n"
					+ " a.store_code, a.storeloc_code, a.lotno, a.sku_code, a.is_useup, a.is_scrap, a.dc, a.cust_code,\n"
					+ " a.scfm_code, a.ext_lpn, a.is_rc, a.lpn_lock_type, a.ref_lock_code \n"
					+ " from bs_lpn_stock a \n"
					+ " where a.org_code=:org_code and a.lpn_qty>0 and a.loc_stat=1 and a.storeloc_code is null \n"
					+ " and exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n"
					+ " and x.org_code=:org_code and x.node_path like :node_path_like) \n";

			// The storeloc_code is null filter skips labels already at a location. Each remaining
			// label is bound with the same params, from which saveBindByLpnOne removes its
			// one-time flags after each row.
			DataTable dsLpnStock = masterDaoHelper.select(sql, queryParams);
			dsLpnStock.forEach(innerLpnStock -> saveBindByLpnOne(params, innerLpnStock));
		} else {
			// No outer label: the single stock row is bound directly.
			saveBindByLpnOne(params, drLpnStock);
		}

	}
}
