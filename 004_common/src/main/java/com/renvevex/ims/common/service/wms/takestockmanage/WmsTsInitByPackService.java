/*
 * Backs a take-stock initialisation flow driven by a scanned pack barcode. The barcode is resolved
 * to a node in the LPN tree, and in-stock LPNs under that node's path are listed for the order.
 * Check methods share and fill one params row. The quantity check, the per-LPN check and saving
 * are handed to WmsTsInitByLpnService. The list is returned in params under ts_lpn_stock_table.
 */
package com.renvevex.ims.common.service.wms.takestockmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsTsInitByPackService extends BaseService {

	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	
	@Autowired
	private WmsTsInitByLpnService wmsTsInitByLpnService;
	
	@Autowired
	private FormatHelper formatHelper;
	
	@Autowired
	private BsService bsService;
	
	/**
	 * 根据整包号条码查询tree表，找出其下面所有的lpn，从库存中取出来<br/>
	 * @param params
	 */
	public DataRow queryTsMtrlTableByPack(DataRow params) {
		//检查参数
		checkHelper.checkParams(params, new String[]{"org_code","ts_code","pack_lpn"},3L);
		
		//检查盘点单
		params.setObject("_stat_values_in_ts_stat", Arrays.asList(new Integer[]{1, 2}));
		// The allowed order statuses 1 and 2 are put into params before this header check, which
		// receives the same params row.
		DataRow wmsTsHd = checkHelper.checkData("wms_ts_hd", params, 545L);

		String message = "";
		
		String orgCode = params.getString("org_code");
		
		String tssCode = wmsTsHd.getString("tss_code");
		int tsType = wmsTsHd.getInt("ts_type");
		params.setString("tss_code", tssCode);
		params.setInt("tss_type", wmsTsHd.getInt("tss_type"));
		params.setInt("ts_type", tsType);
		
		String packLpn = params.getString("pack_lpn");
		// 通过LPN条码获取树表数据
		DataRow drLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(packLpn, orgCode);

		// An unknown pack barcode stops here with a message naming the barcode.
		if(drLpnTree == null) {
			message = messageHelper.getAsFormat("bs.msg.0501",new Object[] {packLpn});
			throw new BusinessException(message);
		}

		// A prefix match on node_path selects the node and every tree row whose path starts with
		// it. For example "001002" becomes "001002%", matching "001002" and "001002003".
		String nodePathLike = drLpnTree.getString("node_path")+"%";
		params.setString("node_path_like", nodePathLike);
		
		StringBuilder query = new StringBuilder();
		query.append("select case when c.ts_lpn_stat is null then 0 else c.ts_lpn_stat end ts_lpn_stat, \n");	
		query.append("a.lpn_id,a.lpn,lpn_qty,a.lpn_type,a.mtrl_code,a.store_code,a.storeloc_code,b.mtrl_lev, \n");
		query.append("a.cust_code,b.mtype_code,a.ext_lpn  from bs_lpn_stock a \n"); 
		query.append("  inner join bs_mtrl  b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n");
		query.append("  left join wms_ts_lpn_dt c on a.org_code=c.org_code and a.lpn_id=c.lpn_id and c.ts_code=:ts_code\n");
		// Stock rows are kept when their ext_lpn is a tree row under the pack and the row's own
		// lpn equals its ext_lpn. Rows must also be in location with qlty_stat 2 or 3, and not
		// held by another order's unposted detail.
		query.append("where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n");
		query.append("and x.org_code=:org_code and x.node_path like :node_path_like) \n");
		query.append("and a.loc_stat=1 and a.qlty_stat in (2,3)  and a.lpn=a.ext_lpn\n");
		query.append("and not exists(select 1 from wms_ts_lpn_dt x where a.org_code=x.org_code and a.lpn_id=x.lpn_id and x.is_post='n' and x.ts_code<>:ts_code)\n");
		
		// Unlike the material/lot flow, this lock rule applies to every order type. An LPN already
		// in this order passes; any other needs lpn_lock_type 0.
		query.append("and 1=case when c.org_code is not null then 1 ");		
		query.append(" when a.loc_stat=1 and a.qlty_stat in (2,3) and lpn_lock_type=0 then 1 "); 
		query.append(" else 0 end \n");
		
		// For type 1 orders the scheme range's tss_lp_value restricts material level (option 1,
		// parsed as an integer), material type (2) or customer code (3).
		if(tsType == 1) {//转化抽盘
			String queryTsSchRg = "select tss_lp_value from wms_ts_sch_rg where org_code = :org_code and tss_code = :tss_code ";
			int tssLpOpt = wmsTsHd.getInt("tss_lp_opt");
			DataRow tsSchRgRow = masterDaoHelper.selectOne(queryTsSchRg, params);
			// A missing scheme range row gives the same pack-barcode message as an empty result.
			if (tsSchRgRow == null) {
				message = messageHelper.getAsFormat("wms.msg.0854",new Object[] {packLpn});
				throw new BusinessException(message);
			}
			String tssLpValue = tsSchRgRow.getString("tss_lp_value");
			
			params.setString("tss_lp_value", tssLpValue);
			if (tssLpOpt == 1) {
				//tssLpOpt =1  物料等级
				params.setInt("tss_lp_value",Integer.parseInt(tssLpValue));
				query.append(" and b.mtrl_lev = :tss_lp_value");
			}
			if(tssLpOpt == 2) {
				//物料类型
				query.append(" and b.mtype_code = :tss_lp_value");
			}
			if(tssLpOpt == 3) {
				//客户代码
				query.append(" and a.cust_code = :tss_lp_value");
			}
		}
		// Rows not yet in this order's details sort first as status 0.
		query.append(" order by case when c.ts_lpn_stat is null then 0 else c.ts_lpn_stat end \n");
	
		DataTable tsLpnStockTable = masterDaoHelper.select(query.toString(), params);
		
		if (tsLpnStockTable.isEmpty()) {
			message = messageHelper.getAsFormat("wms.msg.0854",new Object[] {packLpn});
			throw new BusinessException(message);
		}
		
		wmsTsInitByLpnService.filterByUserMtrlPower(params, tsLpnStockTable);
		
		// 将tree表中父节点的行过滤出来
		List<DataRowImpl> filterTsLpnList = tsLpnStockTable.stream().filter(drTsLpn -> {
			// Only rows whose lpn equals the scanned pack barcode are kept, after the permission
			// filter has already run.
			return packLpn.equals(drTsLpn.getString("lpn"));
		}).collect(Collectors.toList());
		
		// The table is emptied and refilled with the kept rows so its column layout is reused.
		tsLpnStockTable.clearRows();
		
		tsLpnStockTable.addRows(filterTsLpnList);
		
		// Checked again because the barcode filter can leave nothing even when the query returned
		// rows.
		if (tsLpnStockTable.isEmpty()) {
			message = messageHelper.getAsFormat("wms.msg.0854",new Object[] {packLpn});
			throw new BusinessException(message);
		}
		
		params.setObject("ts_lpn_stock_table", tsLpnStockTable);
		
		return params;
	}
	
	/**
	 * 扫描整包号，检查整包号登记信息及存储单位权限，并查询其库存<br/>
	 * @param params
	 */
	public void checkScanPackLpn(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code","pack_lpn"}, 3L);
		
		String orgCode = params.getString("org_code");
		
		// A separate row carries only the organisation and barcode, so the registration lookup
		// does not see the other keys in params.
		DataRow lpnRegParams = new DataRowImpl();
		lpnRegParams.setString("org_code", orgCode);
		lpnRegParams.setString("lpn", params.getString("pack_lpn"));
		checkHelper.checkData("bs_lpn_reg", lpnRegParams, 18945L);
		
		//检查存储单位权限
		if (params.existsAndNotEmpty("store_code")) {
			String storeCode = params.getString("store_code");
			
			wmsTsInitByLpnService.checkUserStorePower(orgCode, storeCode);
		}
		
		// The return value is not needed because the list is written into params, which the caller
		// already holds.
		queryTsMtrlTableByPack(params);
	}
	
	/**
	 * checkChooseTsMtrlLpnStockRecord: 选择某个整包号，检查是否都能盘点<br/>
	 * 
	 * @param params
	 */
	public void checkChooseTsMtrlLpnStockRecord(DataRow params) {
		//这几个是必填
		checkHelper.checkParams(params, new String[]{"org_code","ts_code","lpn_id"}, 3L);
	
		// Only the three keys checked above are required here; any other checks are left to
		// checkTsInitLpn.
		wmsTsInitByLpnService.checkTsInitLpn(params);
	}
	
	/**
	 * 校验盘点的数量 <br/>
	 * @param params
	 */
	public void checkTsQty(DataRow params) {
		// The pack flow uses the shared quantity-and-count check instead of the multiplier rule in
		// the material/lot flow.
		wmsTsInitByLpnService.checkTsInitQtyAndCount(params);
	}
	
	/**
	 * 检查整包号并保存<br/>
	 * @param params
	 */
	@MasterTransactional
	public void saveTsInitByPack(DataRow params) {
		// Saving is the same as the LPN flow; this entry point adds the MasterTransactional
		// annotation around the delegated call.
		wmsTsInitByLpnService.saveTsInitByLpn(params);
	}
	
	/**
	 * Key under which queryTsMtrlTableByPack stores the list in params.
	 */
	public static final String TS_LPN_STOCK_TABLE = "ts_lpn_stock_table";
}
