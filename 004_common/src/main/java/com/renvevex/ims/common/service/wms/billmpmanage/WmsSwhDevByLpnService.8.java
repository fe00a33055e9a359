package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSwhDevByLpnService extends BaseService {

	@Autowired
	protected BsLpnStockService bsLpnStockService;
	@Autowired
	protected BsLpnCommonService bsLpnCommonService;
	@Autowired
	protected WmsStrategyService wmsStrategyService;
	@Autowired
	protected WmsMnRecommendService wmsMnRecommendService;
	@Autowired
	protected WmsMnMpCountService wmsMnMpCountService;
	@Autowired
	protected ColumnMapHelper columnMapHelper;

	protected void checkMtrlInStockForNewPackLpn(DataRow params) {
		String oOrgCode = params.getString("org_code");
		String oLpnO = params.getString("new_lpn");
		DataRow bsLpnTree = DataRowImpl.create();
		bsLpnTree.setString("lpn", oLpnO);
		bsLpnTree.setString("org_code", oOrgCode);
		List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(bsLpnTree);
		// With no child ext LPNs the method returns here. Neither checkPackLpn nor the open
		// receipt and confirmation checks run in that case.
		if (null == extLpns || extLpns.isEmpty()) {
			return;
		}
		bsLpnTree.setObject("ext_lpn_list", extLpns);
		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.mtrl_code,bs_lpn_stock.ext_lpn\n");
		querySql.append("from bs_lpn_stock\n");
		querySql.append("where bs_lpn_stock.loc_stat=1 and bs_lpn_stock.lpn_qty > 0 \n");
		querySql.append(
				"and bs_lpn_stock.org_code=:org_code and bs_lpn_stock.ext_lpn in (:ext_lpn_list) \n");
		// One in-stock row anywhere under the new LPN's child ext LPNs is enough to reject it.
		// selectOne returns a single match, and the error reports only that one.
		DataRow bsLpnStock = masterDaoHelper.selectOne(querySql.toString(), bsLpnTree);
		if (bsLpnStock == null) {
			checkStayAndConfirmStockForNewPackLpn(params);
			return;
		}
		// A matching row whose lpn equals its ext_lpn holds stock directly on that LPN, so message
		// 0956 names the material. Otherwise the stock sits on another LPN in the tree, and
		// message 0957 names that LPN.
		if (bsLpnStock.getString("lpn").equals(bsLpnStock.getString("ext_lpn"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0956",
					oLpnO, bsLpnStock.getString("mtrl_code")));
		}
		throw new BusinessException(messageHelper.getAsFormat("wms.msg.0957",
				oLpnO, bsLpnStock.getString("lpn")));
	}

	protected void checkStayAndConfirmStockForNewPackLpn(DataRow params) {
		String oNewLpn = params.getString("new_lpn");
		bsLpnCommonService.checkPackLpn(oNewLpn, params.getString("org_code"));
		DataRow nodeParams = DataRowImpl.create();
		// only unconfirmed store records of the last 180 days are checked
		nodeParams.setDate("mn_out_date",
				CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		nodeParams.setString("aorg_code", params.getString("org_code"));
		nodeParams.setString("lpn_o", oNewLpn);
		String sql = "select node_path from bs_lpn_tree where org_code=:aorg_code and lpn=:lpn_o";
		DataRow lpnO = masterDaoHelper.selectOne(sql, nodeParams);
		// An LPN that has no bs_lpn_tree row skips both open-document checks.
		if (lpnO == null) {
			return;
		}
		// Appending "%" makes a prefix LIKE pattern, so the LPN's own tree row and every row whose
		// node_path starts with it are matched.
		nodeParams.setString("node_path", lpnO.getString("node_path") + "%");
		String querySql = " select 1 from wms_ro_lpn_dt a  inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code \n"
				+ " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code \n"
				+ " and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path) \n"
				+ " and b.ro_stat =1  and a.ro_lpn_stat in(0,1) \n";
		// Any open receipt LPN line (header ro_stat 1, line stat 0 or 1) under this subtree blocks
		// reuse. Both checks raise the same message 0966.
		boolean isHasData = masterDaoHelper.hasData(querySql, nodeParams);
		if (isHasData) {
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0966", oNewLpn));
		}
		querySql = " select 1 from wms_store_cfm_dt a \n"
				+ " inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code \n"
				+ " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code \n"
				+ " and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path ) \n"
				+ " and b.is_scfm='n' and a.created_date>=:mn_out_date \n";
		isHasData = masterDaoHelper.hasData(querySql, nodeParams);
		if (isHasData) {
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0966", oNewLpn));
		}
	}

	/**
	 * The result always carries bs_lpn_stock_table. It is null when nothing qualifies and
	 * otherwise holds at most 50 rows.
	 */
	public DataRow getWmsMnBsLpnStockDt(DataRow params) {
		DataRow result = DataRowImpl.create();
		result.setObject("bs_lpn_stock_table", null);
		String orgCode = params.getString("org_code");
		String oLpnO = params.getString("scan_lpn");
		DataRow bsLpnTree = DataRowImpl.create();
		bsLpnTree.setString("lpn", oLpnO);
		bsLpnTree.setString("org_code", orgCode);
		List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(bsLpnTree);
		bsLpnTree.setObject("ext_lpn_list", extLpns);
		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.lpn_qty,bs_lpn_stock.qlty_stat\n");
		querySql.append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno\n");
		querySql.append(
				",bs_lpn_stock.fifo_date ,bs_lpn_stock.store_code ,bs_lpn_stock.storeloc_code\n");
		querySql.append(",bs_mtrl_sku_hd.sku_name\n");
		querySql.append(",bs_lpn_attr.lpnattr_value rma_code \n");
		querySql.append("from bs_lpn_stock \n");
		querySql.append(
				"inner join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code  and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code \n");
		querySql.append(
				"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code =bs_lpn_stock.sku_code \n");
		querySql.append(
				"left join bs_lpn_attr on bs_lpn_stock.lpn_id=bs_lpn_attr.lpn_id and bs_lpn_attr.lpnattr_type = 1 \n");
		querySql.append("where bs_lpn_stock.lpn_type = 2 \n");
		querySql.append("and bs_mtrl.mg_type = 1 \n");
		querySql.append("and bs_lpn_stock.ext_lpn in (:ext_lpn_list) \n");
		// The default flag condition is built first. Types 3, 4 and 5 replace it entirely rather
		// than add to it.
		String conditionSql = setQueryWmsMnBsLpnStockDtConditionSql(params);
		if (params.existsAndNotEmpty("pmn_type")) {
			int pmnType = params.getInt("pmn_type");
			if (6 == pmnType) {
				// Only non-blank sup_code and cust_code are copied into the bind row. The SQL text
				// itself is not extended here.
				BsUtils.copyNotBlankValue(params, bsLpnTree, new String[] { "sup_code", "cust_code" });
			}
			if (3 == pmnType) {
				// stock state flags
				conditionSql =
						bsLpnStockService.getConditionSql("bs_lpn_stock",
								new Long[] { 1024L, 4194304L, 16384L, 1048576L, 536870912L, 8589934592L,
										1073741824L });
				if (params.existsAndNotEmpty("store_code")) {
					querySql.append("and bs_lpn_stock.store_code =:store_code ");
					bsLpnTree.setString("store_code", params.getString("store_code"));
				}
			}
			// Types 1, 2 and 11 keep only stock in stores linked to mn_code. mn_code is bound
			// below for every type.
			if (1 == pmnType || 2 == pmnType || 11 == pmnType) {
				querySql.append("and exists (\n");
				querySql.append(
						"select 1 from bs_mn_store where bs_mn_store.org_code =bs_lpn_stock.org_code and bs_mn_store.store_code =bs_lpn_stock.store_code\n");
				querySql.append("and bs_mn_store.mn_code =:mn_code\n");
				querySql.append(")\n");
			}
			if (4 == pmnType) {
				querySql.append(" and bs_lpn_stock.sup_code =:sup_code ");
				conditionSql =
						bsLpnStockService.getConditionSql("bs_lpn_stock",
								new Long[] { 1024L, 4194304L, 16384L, 131072L, 8589934592L, 536870912L,
										1073741824L });
				bsLpnTree.setString("sup_code", params.getString("sup_code"));
				if (params.existsAndNotEmpty("store_code")) {
					querySql.append("and bs_lpn_stock.store_code =:store_code ");
					bsLpnTree.setString("store_code", params.getString("store_code"));
				}
			}
			if (5 == pmnType) {
				conditionSql =
						bsLpnStockService.getConditionSql("bs_lpn_stock",
								new Long[] { 1024L, 4194304L, 16384L, 1073741824L, 131072L, 8589934592L });
				if (params.existsAndNotEmpty("store_code")) {
					querySql.append("and bs_lpn_stock.store_code =:store_code ");
					bsLpnTree.setString("store_code", params.getString("store_code"));
				}
			}
		}
		bsLpnTree.setString("mn_code", params.getString("mn_code"));
		querySql.append(conditionSql + "\n");
		bsLpnTree.setDate("current_date", masterDaoHelper.getServerDateTime());
		DataTable dataTable = masterDaoHelper.select(querySql.toString(), bsLpnTree);
		if (dataTable.isEmpty()) {
			return result;
		}
		// For types 4 and 5, any row with qlty_stat 3 makes the table keep only those rows, at
		// most 50. If there are none, all rows stay.
		if (BsUtils.checkColumnEquals(params, "pmn_type",
				new Object[] { Integer.valueOf(4), Integer.valueOf(5) })) {
			List<DataRowImpl> badList =
					(List) dataTable
							.stream()
							.filter(row -> Integer.valueOf(3).equals(Integer.valueOf(row.getInt("qlty_stat"))))
							.limit(50L).collect(Collectors.toList());
			if (!badList.isEmpty()) {
				dataTable.clearRows();
				dataTable.addRows(badList);
			}
		}
		// The case-sensitive row serves as a set of material codes. Only codes seen with mg_type 1
		// are added, so only those survive the filter below.
		DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
		DataTable mnMtrlTable = wmsMnMpCountService.getMnMtrlDtTableDataForMpInit(params);
		List<String> mtrlCodes = new ArrayList<>();
		mnMtrlTable.forEach(row -> {
			if (mnMtrlMap.notExists(row.getString("mtrl_code"))) {
				mtrlCodes.add(row.getString("mtrl_code"));
			}
			if (1 == row.getInt("mg_type")) {
				mnMtrlMap.setString(row.getString("mtrl_code"), "y");
			}
		});
		List<DataRowImpl> list = (List) dataTable
				.stream()
				.filter(row -> mnMtrlMap.exists(row.getString("mtrl_code")))
				.collect(Collectors.toList());
		if (list.isEmpty()) {
			return result;
		}
		DataRow checkParams = DataRowImpl.create();
		checkParams.addAll(params);
		list = wmsMnRecommendService.screenMsdOverDueData(checkParams, list);
		// The cap of 50 applies after screening. The total size reports the capped count, not the
		// query count: 120 screened rows give totalSize 50.
		list = list.stream().limit(50L).collect(Collectors.toList());
		dataTable.clearRows();
		dataTable.addRows(list);
		dataTable.setTotalSize(list.size());
		result.setObject("bs_lpn_stock_table", dataTable);
		return result;
	}

	/**
	 * The stock query runs only when at least one scan_code_* key is non-empty. Otherwise the
	 * table stays null.
	 */
	public DataRow getWmsMnBsLpnStockDtByMtrl(DataRow params) {
		DataRow result = DataRowImpl.create();
		result.setObject("bs_lpn_stock_table", null);
		DataRow checkParams = DataRowImpl.create();
		checkParams.addAll(params);
		checkParams.setString("show_all", "y");
		checkParams.setDate("current_date", masterDaoHelper.getServerDateTime());
		// In this class the table is always empty. Unless a subclass overrides it, the material
		// set is empty and every stock row is filtered out.
		DataTable mnMtrlTable = getWmsMnMtrlDtTable(checkParams);
		boolean isHasScanCode =
				BsUtils.checkOneColumnNotEmpty(params, new String[] { "scan_code_mtrl_code",
						"scan_code_storeloc_code", "scan_code_ext_lpn" });
		if (isHasScanCode) {
			checkForScanCode(params, checkParams, mnMtrlTable);
			StringBuilder querySql = setQueryWmsMnBsLpnStockDtByMtrlBaseSql(params);
			String baseConditionSql = setQueryWmsMnBsLpnStockDtByMtrlConditionSql(params);
			querySql.append(baseConditionSql);
			// Rows come back oldest fifo_date first. Later screening keeps this order.
			querySql.append("order by bs_lpn_stock.fifo_date \n");
			// Bind values come from checkParams, not params. Every named parameter in the base SQL
			// must therefore be present there, including org_code, mn_code, and the scan, store
			// and supplier keys.
			DataTable dataTable = masterDaoHelper.select(querySql.toString(), checkParams);
			if (dataTable.isEmpty()) {
				return result;
			}
			DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
			List<String> mtrlCodes = new ArrayList<>();
			mnMtrlTable.forEach(row -> {
				if (mnMtrlMap.notExists(row.getString("mtrl_code"))) {
					mtrlCodes.add(row.getString("mtrl_code"));
				}
				mnMtrlMap.setString(row.getString("mtrl_code"), "y");
			});
			List<DataRowImpl> list = (List) dataTable
					.stream()
					.filter(row -> mnMtrlMap.exists(row.getString("mtrl_code")))
					.collect(Collectors.toList());
			if (CollectionUtils.isEmpty(list)) {
				return result;
			}
			// amtrl_codes holds every distinct MN material code, whether or not any stock row
			// matched it.
			checkParams.setObject("amtrl_codes", mtrlCodes);
			list = wmsMnRecommendService.screenMsdOverDueData(checkParams, list);
			if (CollectionUtils.isEmpty(list)) {
				return result;
			}
			if (params.existsAndNotEmpty("pmn_type")
					&& 4 == params.getInt("pmn_type")) {
				list = wmsMnRecommendService.screenBadLpnData(checkParams, list);
			}
			List<DataRowImpl> powerList = wmsMnRecommendService.screenMtrlUserPower(checkParams, list);
			// An empty permission result is an error only for a storage-location scan. For other
			// scan types it yields an empty, non-null table.
			if (CollectionUtils.isEmpty(powerList) && isScanCodeType(params, "storeloc_code")) {
				String userCode = requestHelper.getUser().getUserCode();
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1481", userCode,
						getScanCodeValue(params), columnMapHelper.getColumnValueName(
								"user_ctl_range", 3)));
			}
			list = powerList;
			dataTable.clearRows();
			dataTable.addRows(list);
			dataTable.setTotalSize(list.size());
			result.setObject("bs_lpn_stock_table", dataTable);
			return result;
		}
		return result;
	}

	public StringBuilder setQueryWmsMnBsLpnStockDtByMtrlBaseSql(DataRow params) {
		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.lpn_qty,bs_lpn_stock.qlty_stat\n");
		querySql.append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno\n");
		querySql.append(
				",bs_lpn_stock.fifo_date ,bs_lpn_stock.store_code ,bs_lpn_stock.storeloc_code\n");
		querySql.append(",bs_mtrl_sku_hd.sku_name\n");
		querySql.append("from bs_lpn_stock\n");
		querySql.append(
				"inner join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code  and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code \n");
		querySql.append(
				"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code =bs_lpn_stock.sku_code\n");
		querySql.append("where bs_lpn_stock.org_code =:org_code \n");
		querySql.append("and bs_lpn_stock.is_return = 'n' \n");
		if (params.existsAndNotEmpty("store_code")) {
			querySql.append("and bs_lpn_stock.store_code =:store_code \n");
		}
		// This query covers mg_type 2 and 3 materials. getWmsMnBsLpnStockDt covers mg_type 1.
		querySql.append("and bs_mtrl.mg_type in (2,3)\n");
		if (isScanCodeType(params, "mtrl_code")) {
			querySql.append("and bs_lpn_stock.mtrl_code =:mtrl_code \n");
		}
		if (isScanCodeType(params, "storeloc_code")) {
			querySql.append("and bs_lpn_stock.storeloc_code =:storeloc_code\n");
		}
		if (isScanCodeType(params, "ext_lpn")) {
			querySql.append("and exists (select 1 from bs_lpn_tree where bs_lpn_stock.org_code =bs_lpn_tree.org_code \n");
			querySql.append("and bs_lpn_stock.ext_lpn =bs_lpn_tree.lpn and bs_lpn_tree.node_path like :node_path_like \n");
			querySql.append(")\n");
		}
		querySql.append("and exists (select 1 from bs_mn_mtrl where bs_lpn_stock.org_code = bs_mn_mtrl.org_code \n");
		querySql.append(
				"and bs_lpn_stock.mtrl_code = bs_mn_mtrl.mtrl_code and bs_mn_mtrl.mn_code =:mn_code \n");
		// tn_qty_s > 0 always applies. tn_qty > 0 is added only when the strategy asks for it.
		querySql.append("and bs_mn_mtrl.tn_qty_s > 0 \n");
		if (wmsStrategyService.isPointMtrlNeed(params)) {
			querySql.append("and bs_mn_mtrl.tn_qty > 0 \n");
		}
		querySql.append(") \n");
		if (params.existsAndNotEmpty("pmn_type")) {
			int pmnType = params.getInt("pmn_type");
			// Unlike getWmsMnBsLpnStockDt, type 6 is also restricted here to stores linked to
			// mn_code.
			if (1 == pmnType || 2 == pmnType || 6 == pmnType || 11 == pmnType) {
				querySql.append("and exists (\n");
				querySql.append(
						"select 1 from bs_mn_store where bs_mn_store.org_code =bs_lpn_stock.org_code and bs_mn_store.store_code =bs_lpn_stock.store_code\n");
				querySql.append("and bs_mn_store.mn_code =:mn_code\n");
				querySql.append(")\n");
			}
			if (4 == pmnType) {
				querySql.append("and sup_code =:sup_code \n");
			}
		}
		return querySql;
	}

	protected String setQueryWmsMnBsLpnStockDtByMtrlConditionSql(DataRow params) {
		String conditionSql =
				bsLpnStockService.getConditionSql("bs_lpn_stock", new Long[] {
						1024L, 4194304L, 16384L, 262144L, 536870912L, 8589934592L, 4294967296L,
						274877906944L, 1073741824L });
		return conditionSql;
	}

	/**
	 * This returns the same flag set as the by-material condition. Keeping them as separate
	 * protected methods lets each be overridden on its own.
	 */
	protected String setQueryWmsMnBsLpnStockDtConditionSql(DataRow params) {
		String conditionSql =
				bsLpnStockService.getConditionSql("bs_lpn_stock", new Long[] {
						1024L, 4194304L, 16384L, 262144L, 536870912L, 8589934592L, 4294967296L,
						274877906944L, 1073741824L });
		return conditionSql;
	}

	protected DataTable getWmsMnMtrlDtTable(DataRow params) {
		return new DataTable();
	}

	/**
	 * Returns 0 when no bs_mtrl_opt_fg row matches org_code, ref_code and mtrl_code.
	 */
	protected long getMtrlOptFgOptTimes(DataRow params) {
		String sql =
				"select mtrl_code,opt_times from bs_mtrl_opt_fg where org_code=:org_code and ref_code=:ref_code and mtrl_code=:mtrl_code";
		DataRow optFg = masterDaoHelper.selectOne(sql, params);
		if (null == optFg || optFg.isEmpty()) {
			return 0L;
		}
		return optFg.getLong("opt_times");
	}
}
