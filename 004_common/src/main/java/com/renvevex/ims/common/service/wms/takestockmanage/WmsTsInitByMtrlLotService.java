/*
 * Backs a take-stock initialisation flow in which the operator narrows the in-stock LPN list for a
 * take-stock order by storage location or material, picks one LPN, enters a counted quantity and
 * saves. Each check method fills the shared params row in place and may call
 * queryTsMtrlLpnStockTable, which returns the same row with the list under
 * ts_mtrl_lpn_stock_table. Questionable cases throw ClientConfirmException with a confirmation
 * key. The client resends with that key set to "y" to pass. Permission checks, further LPN checks
 * and saving are delegated to WmsTsInitByLpnService.
 */
package com.renvevex.ims.common.service.wms.takestockmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsTsInitByMtrlLotService extends BaseService {

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	@Autowired
	private WmsTsInitByLpnService wmsTsInitByLpnService;

	@Autowired
	private FormatHelper formatHelper;

	@Autowired
	private BsService bsService;

	/**
	 * Builds the candidate LPN list for the take-stock order in params and returns params itself
	 * with the table added, so callers read the result from the same row they passed in.
	 */
	public DataRow queryTsMtrlLpnStockTable(DataRow params) {
		// 检查参数
		checkHelper.checkParams(params, new String[] { "org_code", "ts_code", "store_code" }, 3L);

		// 检查盘点单
		params.setObject("_stat_values_in_ts_stat", Arrays.asList(new Integer[] { 1, 2 }));

		// The allowed order statuses 1 and 2 are put into params before this header check, which
		// receives the same params row.
		DataRow wmsTsHd = checkHelper.checkData("wms_ts_hd", params, 545L);

		String tssCode = wmsTsHd.getString("tss_code");
		int tsType = wmsTsHd.getInt("ts_type");

		params.setString("tss_code", tssCode);
		params.setInt("tss_type", wmsTsHd.getInt("tss_type"));
		// The query that follows joins LPN stock to valid materials of mg_type 2 or 3 that are in
		// location (loc_stat 1) with qlty_stat 2 or 3. The left join gives ts_lpn_stat 0 to LPNs
		// not yet in this order's details. The not-exists clause drops any LPN held by an unposted
		// detail of another order.
		params.setInt("ts_type", tsType);

		// 1.过滤在其他未过账盘点单中的LPN
		// 2.只取在库且质检状态为2、3的库存
		String querySql = "select case when c.ts_lpn_stat is null then 0 else c.ts_lpn_stat end ts_lpn_stat, \n"
				+ "   a.lpn_id, a.lpn, a.lpn_qty, a.lpn_type, a.mtrl_code, a.store_code, a.storeloc_code, a.lotno, a.sku_code, \n"
				+ "   b.mtrl_lev, a.cust_code, b.mtype_code, b.mtrl_name, b.mtrl_desc \n" + "from bs_lpn_stock a \n"
				+ "  inner join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n"
				+ "  left join wms_ts_lpn_dt c on a.org_code = c.org_code and a.lpn_id = c.lpn_id and c.ts_code = :ts_code \n" + "where b.is_valid = 'y'\n"
				+ "  and b.mg_type in (2,3) \n" + "  and a.loc_stat = 1 \n" + "  and a.qlty_stat in (2,3)\n" + "  and a.org_code = :org_code \n"
				+ "  and a.store_code = :store_code \n" + "  and not exists (select 1 from wms_ts_lpn_dt x \n"
				+ "      where a.org_code = x.org_code and a.lpn_id = x.lpn_id and x.is_post = 'n' and x.ts_code <> :ts_code)\n";

		// 存储区过滤
		if (params.existsAndNotEmpty("storeloc_code")) {
			// Applied only when storeloc_code is non-empty; checkStorelocCode fills it from the
			// scanned code before calling here.
			querySql = querySql + " and a.storeloc_code = :storeloc_code  \n";
		}

		// 物料过滤
		if (params.existsAndNotEmpty("scan_mtrl_code")) {
			// Binds scan_mtrl_code rather than mtrl_code, so the material filter only applies when
			// the client sent a scanned code.
			querySql = querySql + " and a.mtrl_code = :scan_mtrl_code  \n";
		}

		// For type 2, an LPN already in this order's details passes regardless of lock state; any
		// other LPN also needs lpn_lock_type 0.
		if (tsType == 2) {
			// 盘点类型为盘盈盘亏
			querySql += " and 1=case when c.org_code is not null then 1 " + "when a.loc_stat=1 and a.qlty_stat in (2,3) and lpn_lock_type=0 then 1  else 0 end \n";
		}

		// 单据头盘点类型为转化抽盘
		if (tsType == 1) {
			// 查看物料盘点策略
			String queryTsSchRg = "select tss_lp_value from wms_ts_sch_rg where org_code = :org_code and tss_code = :tss_code\n";
			// tss_lp_opt on the header picks which column the scheme's single tss_lp_value
			// restricts: 1 material level, 2 material type, 3 customer code, any other value adds
			// no filter.
			int tssLpOpt = wmsTsHd.getInt("tss_lp_opt");

			DataRow tsSchRgRow = masterDaoHelper.selectOne(queryTsSchRg, params);
			// A type 1 order with no scheme range row for its tss_code cannot be listed, and gets
			// the same message as an empty result.
			if (tsSchRgRow == null) {
				throw new BusinessException(messageHelper.get("wms.msg.0050"));
			}

			String tssLpValue = tsSchRgRow.getString("tss_lp_value");
			params.setString("tss_lp_value", tssLpValue);

			// Material level is compared as a number, so the string bound above is replaced by its
			// integer value. A non-numeric value makes Integer.parseInt throw
			// NumberFormatException.
			if (tssLpOpt == 1) {
				// tssLpOpt =1 物料等级
				params.setInt("tss_lp_value", Integer.parseInt(tssLpValue));
				querySql += " and b.mtrl_lev = :tss_lp_value";
			}
			if (tssLpOpt == 2) {
				// 物料类型
				querySql += " and b.mtype_code = :tss_lp_value";
			}
			if (tssLpOpt == 3) {
				// 客户代码
				querySql += " and a.cust_code = :tss_lp_value";
			}
		}

		// Sorts by the detail status with missing details counted as 0, so LPNs not yet counted in
		// this order come first.
		querySql += " order by case when c.ts_lpn_stat is null then 0 else c.ts_lpn_stat end";

		// 盘点单明细
		DataTable tsLpnStockTable = masterDaoHelper.select(querySql, params);

		// Emptiness is checked before the user's material-permission filter is applied.
		if (tsLpnStockTable.isEmpty()) {
			throw new BusinessException(messageHelper.get("wms.msg.0050"));
		}

		// 根据用户的物料权限过滤
		wmsTsInitByLpnService.filterByUserMtrlPower(params, tsLpnStockTable);
		// The key matches the TS_MTRL_LPN_STOCK_TABLE constant.
		params.setObject("ts_mtrl_lpn_stock_table", tsLpnStockTable);

		return params;
	}

	/**
	 * checkStorelocCode:存储区校验<br/>
	 * 
	 * @param params
	 *            参数
	 * @return 盘点单明细里的批次信息
	 */
	public DataRow checkStorelocCode(DataRow params) {
		// 参数转化
		if (params.existsAndNotEmpty("scan_storeloc_code")) {
			// A scanned location code replaces any storeloc_code already in params, so the list is
			// filtered by the scan.
			params.setString("storeloc_code", params.getString("scan_storeloc_code"));
		}
		// 检查参数
		checkHelper.checkParams(params, new String[] { "org_code", "store_code", "storeloc_code" }, 3L);

		// The location must exist for the organisation and store before the filtered list is
		// built.
		checkHelper.checkData("bs_storeloc", params, 9L);

		return queryTsMtrlLpnStockTable(params);
	}

	/**
	 * checkMtrlCode:物料校验
	 * 
	 * @param params
	 */
	public DataRow checkMtrlCode(DataRow params) {
		// 参数转化
		if (params.existsAndNotEmpty("scan_mtrl_code")) {
			// mtrl_code is used for the checks here, while the list query still filters on
			// scan_mtrl_code.
			params.setString("mtrl_code", params.getString("scan_mtrl_code"));
		}

		checkHelper.checkParams(params, new String[] { "org_code", "ts_code", "mtrl_code" }, 3L);

		// 检查物料
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 524297L);

		// The material code from the checked row is used for the permission check rather than the
		// raw input.
		String mtrlCode = mtrlRow.getString("mtrl_code");

		// 校验物料权限
		wmsTsInitByLpnService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));

		// Name and description stay in the returned params alongside the list so the client can
		// show them.
		params.setString("mtrl_name", mtrlRow.getString("mtrl_name"));
		params.setString("mtrl_desc", mtrlRow.getString("mtrl_desc"));

		return queryTsMtrlLpnStockTable(params);
	}

	/**
	 * checkChooseTsMtrlLpnStockRecord: 选择某个批次/LPN，检查是否能盘点该批次<br/>
	 * 
	 * @param params
	 */
	public void checkChooseTsMtrlLpnStockRecord(DataRow params) {
		// 这几个是必填
		checkHelper.checkParams(params, new String[] { "org_code", "ts_code", "lpn_id" }, 3L);

		String message = "";

		String orgCode = params.getString("org_code");
		// 检查存储单位权限
		if (params.existsAndNotEmpty("store_code")) {
			String storeCode = params.getString("store_code");

			wmsTsInitByLpnService.checkUserStorePower(orgCode, storeCode);
		}

		// Values from the stock row then overwrite the caller's quantity, store and material, so
		// later checks use what is registered on the LPN.
		DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 8590083073L);

		// 库存中设置库存数量
		params.setNumeric("lpn_qty", drLpnStock.getNumeric("lpn_qty"));
		// 将lpn上登记的相关信息传过去
		params.setString("store_code", drLpnStock.getString("store_code"));
		params.setString("mtrl_code", drLpnStock.getString("mtrl_code"));
		// Location and lot are only overwritten when the LPN has them, so otherwise the caller's
		// values remain.
		if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
			params.setString("storeloc_code", drLpnStock.getString("storeloc_code"));
		}
		// 设置批次
		if (drLpnStock.existsAndNotEmpty("lotno")) {
			params.setString("lotno", drLpnStock.getString("lotno"));
		}

		// 检查物料
		DataRow drMtrl = checkHelper.checkData("bs_mtrl", params, 1L);

		// mg_type is copied into params along with the material's name and description.
		params.setString("mtrl_name", drMtrl.getString("mtrl_name"));
		params.setString("mtrl_desc", drMtrl.getString("mtrl_desc"));
		params.setInt("mg_type", drMtrl.getInt("mg_type"));

		// 校验物料权限
		wmsTsInitByLpnService.checkUserMtrlPower(params, Collections.singletonList(drMtrl.getString("mtrl_code")));

		// 如果选中的批次，在盘点单里的明细状态已经盘点过的话，就提示盘库是否要重复盘点
		String queryTsLpn = "select mtrl_code, ts_lpn_stat, fact_by, fact_date \n" + "from wms_ts_lpn_dt \n"
				+ "where org_code = :org_code and ts_code = :ts_code and lpn_id = :lpn_id";

		DataRow dsTsLpnRow = masterDaoHelper.selectOne(queryTsLpn, params);

		if (dsTsLpnRow != null) {
			// Status 1 means the LPN was already counted in this order. The user must confirm a
			// recount, shown with who counted it and when.
			if (dsTsLpnRow.getInt("ts_lpn_stat") == 1) {
				// 如果之前有盘点过了
				boolean isConfirm = params.existsAndNotEmpty("confirm_mtrl_already_ts") && "y".equals(params.getString("confirm_mtrl_already_ts"));

				// Once confirmed, the method returns without running checkTsInitLpn.
				if (!isConfirm) {
					message = messageHelper.getAsFormat("wms.msg.0257",
							new Object[] { drLpnStock.getString("mtrl_code"), dsTsLpnRow.getString("fact_by"), formatHelper.formatDateTime(dsTsLpnRow.getDate("fact_date")) });

					throw new ClientConfirmException("confirm_mtrl_already_ts", message);
				}
			} else {
				// 还没有盘点的话
				wmsTsInitByLpnService.checkTsInitLpn(params);
			}
		} else {
			// An LPN with no detail in this order gets the same initial-LPN checks as one with an
			// uncounted detail.
			wmsTsInitByLpnService.checkTsInitLpn(params);
		}
	}

	/**
	 * checkTsQty:校验盘点数量，当盘点数量超过了库存数量的参数倍数时，提示用户是否确定盘点
	 * 
	 * @param params
	 */
	public void checkTsQty(DataRow params) {
		// 这几个是必填
		checkHelper.checkParams(params, new String[] { "org_code", "ts_code", "lpn_id", "ts_qty" }, 3L);

		// 检查盘点数量
		checkHelper.checkNumberDataRow(params, "ts_qty", "wms.msg.0241", 4096L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE);

		String message = "";

		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 8590083073L);

		String mtrlCode = bsLpnStockRow.getString("mtrl_code");

		// 校验物料权限
		wmsTsInitByLpnService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));

		// 批次存入参数中
		params.setString("lotno", bsLpnStockRow.getString("lotno"));

		// 检查 输入的盘点数量超过批次数量的参数倍数时，需提醒客户确认是否按盘点数量进行盘点
		BigDecimal lpnQty = bsLpnStockRow.getNumeric("lpn_qty");
		// ts_qty has already passed the range check against zero and DbConstants.AMOUNT_MAX_VALUE
		// above.
		BigDecimal tsQty = params.getNumeric("ts_qty");

		// 盘点最大数量乘数是从参数bsp072获取
		int bsp072 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp072", true);
		// 获取盘点最大数量
		BigDecimal tsMaxQty = lpnQty.multiply(BigDecimal.valueOf(bsp072));

		// Example: lpn_qty 10 with bsp072 3 gives a limit of 30, so ts_qty 45 needs confirmation.
		// With lpn_qty 0 the limit is 0, so any positive count needs confirmation.
		if (NumberUtils.greater(tsQty, tsMaxQty)) {

			// A zero stock quantity is divided as 1, so the multiple shown then equals ts_qty.
			if (NumberUtils.equal(lpnQty, BigDecimal.ZERO)) {
				lpnQty = BigDecimal.ONE;
			}

			// Continuing the example, 45 / 10 gives a multiple of 4.50 (two places, half-up) in
			// the confirmation message.
			BigDecimal multiple = NumberUtils.divide(tsQty, lpnQty).setScale(2, RoundingMode.HALF_UP);

			boolean isConfirm = params.existsAndNotEmpty("confirm_ts_qty_attain_max") && "y".equals(params.getString("confirm_ts_qty_attain_max"));

			if (!isConfirm) {
				message = messageHelper.getAsFormat("wms.msg.0256", new Object[] { tsQty, multiple });

				throw new ClientConfirmException("confirm_ts_qty_attain_max", message);
			}
		}
	}

	/**
	 * saveTsInitByMtrlLot:保存lpn/批次初始化<br/>
	 * 
	 * @param params
	 *            参数
	 */
	@MasterTransactional
	public void saveTsInitByMtrlLot(DataRow params) {
		// Saving is the same as the LPN flow; this entry point only adds the MasterTransactional
		// annotation around the delegated call.
		wmsTsInitByLpnService.saveTsInitByLpn(params);
	}

	// 参数键名常量
	public static final String TS_MTRL_LPN_STOCK_TABLE = "ts_mtrl_lpn_stock_table";
	/**
	 * Confirmation keys the client sends back as "y" to pass the already-counted and over-limit
	 * prompts.
	 */
	public static final String CONFIRM_MTRL_ALREADY_TS = "confirm_mtrl_already_ts";
	public static final String CONFIRM_TS_QTY_ATTAIN_MAX = "confirm_ts_qty_attain_max";
}
