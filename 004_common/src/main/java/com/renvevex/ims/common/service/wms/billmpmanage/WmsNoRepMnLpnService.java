/*
 * Handles scan-based counting of LPN labels, in which the counted quantity is deducted from stock.
 * A scanned QR code is resolved to an LPN and checked for registration, stock, locks and user
 * permissions. A registered outer-pack label expands into its unlocked, permitted child labels;
 * any other label loads just its own stock row. The save methods deduct the counted quantity from
 * bs_lpn_stock, mark exhausted labels as used up, remove pack and serial-tree relations, and write
 * transaction, location-transaction and bs_log records. State moves through the caller's params
 * row: the check methods write keys such as ds_lpn, bs_lpn_stock and lpn_qty, and the saves set
 * lights_out plus store and location keys that lightsOut reads afterwards. Two further methods
 * read and write a per-organization local parameter keyed by the current menu code.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 用于处理扫码盘点
 *
 */
public class WmsNoRepMnLpnService extends BaseService{
	
	@Autowired private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private BsService bsService;
	@Autowired
	private WmsTsHdCustomService wmsTsHdCustomService;
	@Autowired
	private WmsSwhDevApiService wmsSwhDevApiService;
	@Autowired
	private BsLpnStockService bsLpnStockService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private WmsMsdManageService wmsMsdManageService;
	@Autowired
	private FormatHelper formathelper;
	@Autowired
	private WmsStrategyService wmsStrategyService;

	
	/**
	 * 扫码-校验序列号
	 * @param params
	 */
	public void checkSingleLpnCountingScanLpn(DataRow params){
		// lpn_qrcode must pass the parameter check before anything else runs; reload is forced to
		// "n" on the caller's row.
		checkHelper.checkParams(params, "lpn_qrcode",3L);
		String lpnQrcode = params.getString("lpn_qrcode");
		params.setString("reload", "n");
		String orgCode = params.getString("org_code");
		
		//传入盘点单号时，转存为 ats_code
		if(params.exists("ts_code")){
			params.setString("ats_code", params.getString("ts_code"));
		}
		
		//根据二维码获取LPN
		DataRow strategyDataRow = DataRowImpl.create();
		strategyDataRow.setString("org_code", orgCode);
		strategyDataRow.setString("lpn_qrcode", lpnQrcode);
		// The QR content is resolved to an LPN within the organization, and the result goes into
		// params because checkLibraryLpnMergeScan reads lpn from there, not from the QR field.
		String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
		params.setString("lpn", lpn);
		
		checkLibraryLpnMergeScan(params);
	}
	
	
	/**
	 * 库内 LPN 合并扫码 / 单LPN 扫码校验
	 * @param params
	 */
	public void checkLibraryLpnMergeScan(DataRow params){
		// Works in two branches: a registered pack label fills mtrl_lpn, ds_lpn, is_stock and
		// bs_lpn_stock and returns early; any other label falls through to the single-label path,
		// which fills lpn_qty, mtrl_code, mtrl_name, mtrl_desc and store_code.
		String lpn = params.getString("lpn");
		String orgCode = params.getString("org_code");
		
		DataRow checkLpnRegParams = new DataRowImpl();
		//判断LPN注册
		checkLpnRegParams.setString("lpn", lpn);
		checkLpnRegParams.setString("model_code", "bs_lpn_reg");
		checkLpnRegParams.setString("org_code", orgCode);
		checkLpnRegParams.setLong("check_type", 0L);
		// With check_type 0 the result is tested for null and emptiness below, and either outcome
		// routes the scan to the single-label path.
		DataRow bsLpnRegRow = checkHelper.checkData(checkLpnRegParams);
		
		if(bsLpnRegRow!=null&&!bsLpnRegRow.isEmpty()&&bsLpnCommonService.isPackLpn(lpn)){//逻辑:lpn注册不为空, 且为外箱标签, 则允许合并扫码
			
			// A registered pack label must belong to the caller's organization; otherwise
			// wms.msg.0427 reports both codes.
			BusinessAssertion.isTrue(orgCode.equals(bsLpnRegRow.getString("org_code")),
					messageHelper.getAsFormat("wms.msg.0427",lpn,bsLpnRegRow.getString("org_code")));
			
			//外箱标签校验
			//如果为外箱标签，判断是否存在树结构
			checkLpnRegParams.setLong("check_type", 16385L);
			// Same lookup parameters with a different check type; the returned row is not used.
			checkHelper.checkData(checkLpnRegParams);
			
			String getBsLpnTree = "select 1 from bs_lpn_tree where lpn=:lpn and org_code=:org_code";
			// Binds lpn and org_code straight from params; a pack label without a bs_lpn_tree row
			// fails with wms.msg.0615.
			DataRow bsLpnTree = masterDaoHelper.selectOne(getBsLpnTree,params);
			BusinessAssertion.isFalse(bsLpnTree==null,messageHelper.getAsFormat("wms.msg.0615",lpn));
			//根据外箱标签获取可用叶子节点的标签号
			List<String> lpnList = bsLpnCommonService.getChildExtLpnsForCurrentNode(params);
			
			//获取标签有库存的
			String getBsLpnStock = "select a.store_code,c.storesub_code,b.mtrl_name,b.mtrl_desc,a.lpn,a.lpn_qty,a.storeloc_code,a.lotno,a.sku_code,a.mtrl_code,a.lpn_id,a.org_code \n"
					+ "from bs_lpn_stock a\n"
					+ "inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
				    + "inner join bs_store on bs_store.org_code = a.org_code and bs_store.store_code=a.store_code\n"
					+ "left join bs_storeloc c on a.org_code =c.org_code and a.store_code =c.store_code and a.storeloc_code =c.storeloc_code \n"
					+ "where a.lpn_qty>0 and a.qlty_stat!=1 and a.lpn_lock_type=0 and \n"
					+ "b.mg_type = 1 and\n"
					+ "a.org_code =:org_code and a.loc_stat=1 and a.is_rc ='n' and \n"
					+ "(a.lpn in(:lpnlist) or a.ext_lpn in(:lpnlist))\n";
			// The parameter row is cleared and reused; lpnlist feeds both IN clauses, so a stock
			// row matches on its own lpn or on its ext_lpn.
			checkLpnRegParams.clear();
			checkLpnRegParams.setString("org_code", orgCode);
			checkLpnRegParams.setObject("lpnlist", lpnList);
			checkLpnRegParams.setObject("ref_obj_code", requestHelper.getUser().getUserCode());
			// Only rows with positive quantity, qlty_stat not 1, lpn_lock_type 0, material mg_type
			// 1, loc_stat 1 and is_rc 'n' come back.
			DataTable bsLpnStock = masterDaoHelper.select(getBsLpnStock, checkLpnRegParams);
			
			//过滤掉已锁定的标签
			ArrayList<DataRowImpl> dsLpn = new ArrayList<>();
			// Each stock row's lock state is looked up with a-prefixed org_code and lpn_id, and
			// only rows whose is_lock is exactly "n" are kept.
			for (DataRowImpl stockRow : bsLpnStock.getRows()) {
				DataRow lockInfo = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(stockRow, new String[]{"org_code","lpn_id"}));
				if("n".equals(lockInfo.getString("is_lock"))){//逻辑:标签未锁定
					dsLpn.add(stockRow);
				}
			}
			// If every row was dropped, or the query found nothing, the scan fails with
			// wms.msg.0417.
			BusinessAssertion.isFalse(dsLpn.isEmpty(), messageHelper.getAsFormat("wms.msg.0417",lpn));
			
			// The store code comes from the first row of the query result as it stood before lock
			// filtering, and only that store is checked for user store power.
			String storeCode = bsLpnStock.get(0).getString("store_code");
			
			//校验用户仓库权限
			DataRow paramsPower = DataRowImpl.create();
			paramsPower.setString("org_code",orgCode);
			paramsPower.setString("store_code",storeCode);
			paramsPower.setString("user_code",requestHelper.getUser().getUserCode());
			bsService.bsCheckUserStorePower(paramsPower);
			
			//权限控制: 判断盘点用户对所有物料仓库的权限。
			//		  手机盘点功能基于用户ID；若在后台调整用户物料权限导致当前用户对于某物料无相关物料仓库权限
			//		  即无法盘点，给控制，提示用户
			List<String> mtrlCodes = dsLpn.stream().map(row -> row.getString("mtrl_code")).distinct().collect(Collectors.toList());
			// Material permission is asked for every distinct material still in dsLpn at once,
			// with user control item 3.
			DataRow checkMtrlUserParams = BsUtils.addColumnCodePrefixA(params,new String[]{"org_code"});
			// A missing user yields an empty user code here instead of a dereference.
			String userCode = requestHelper.getUser() == null ? "":requestHelper.getUser().getUserCode();
			checkMtrlUserParams.setString("auser_code",userCode);
			checkMtrlUserParams.setObject("amtrl_codes",mtrlCodes);
			checkMtrlUserParams.setInt("auser_ctl_item",3);
			DataTable powerMtrlData = bsService.bsGetMtrlUserPower(checkMtrlUserParams);
			// Rows whose power_tag is 2 are the materials treated as lacking permission.
			List<DataRowImpl> noPowerList = powerMtrlData.stream().filter(row -> row.getInt("power_tag")==2).collect(Collectors.toList());
			//找出无权限物料所在的行
			List<Integer> removeList = new ArrayList<>();
			// removeList1 maps a position to each no-permission material code, and removeList2
			// holds dsLpn's material codes in row order, so positions line up with dsLpn.
			HashMap<Integer, String> removeList1 = new HashMap<>(16);
			List<String> removeList2 = new ArrayList<>();
			for(int i = 0 ; i < noPowerList.size() ; i++) {
				DataRowImpl noPowerRow = noPowerList.get(i);
				removeList1.put(i,noPowerRow.getString("mtrl_code"));		
			}
			for(int i = 0 ; i< dsLpn.size() ; i++ ) {
				DataRowImpl dsLpnRow = dsLpn.get(i);
				removeList2.add(dsLpnRow.getString("mtrl_code"));
			}
			
			// Collects the dsLpn positions whose material has no permission. For example,
			// materials [A, B, A] with no permission on A give removeList [0, 2].
			for(int i = 0 ; i < removeList2.size();i++) {
				for(int j = 0 ; j < removeList1.size();j++) {
					if(removeList2.get(i).equals(removeList1.get(j)))
						removeList.add(i);
				}
			}
			//排序
	        Collections.sort(removeList);
	        // Removing from the highest position down keeps the lower positions valid: with [0,
	        // 2], row 2 goes first and then row 0, leaving only the B row.
	        for(int i=removeList.size()-1;i>=0;i--){
	        	dsLpn.remove((int)removeList.get(i));
	        }
	        // If permissions remove every row, the error names the user, the LPN and the display
	        // label of control range 3.
	        if(dsLpn.isEmpty()) {
	        	throw new BusinessException(messageHelper.getAsFormat("wms.msg.2244", new Object []{userCode,lpn,columnMapHelper.getColumnValueName("user_ctl_range",3)}));
	        }
			// lpnList is emptied and refilled with lpn_id values, not label codes, because the
			// aggregate query below filters on a.lpn_id.
			lpnList.clear();
			for (DataRow lpnRow : dsLpn) {
				lpnList.add(lpnRow.getString("lpn_id"));
			}
			
			// Sums lpn_qty per material over the surviving labels; the left join leaves name and
			// description null when the material row is missing.
			getBsLpnStock = "select a.mtrl_code,b.mtrl_name,b.mtrl_desc,sum(lpn_qty) stock_qty from bs_lpn_stock a\n"
					+ "left join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
					+ "where a.lpn_id in (:lpnlist) and a.org_code =:org_code\n"
					+ "group by a.mtrl_code,b.mtrl_name,b.mtrl_desc";
			checkLpnRegParams.clear();
			checkLpnRegParams.setString("org_code", orgCode);
			checkLpnRegParams.setObject("lpnlist", lpnList);
			DataTable mtrlLpn = masterDaoHelper.select(getBsLpnStock, checkLpnRegParams);
			List<DataRowImpl> rows = mtrlLpn.getRows();
			params.setObject("mtrl_lpn", rows);
			
			// The query table is refilled with the filtered rows, so bs_lpn_stock and ds_lpn hold
			// the same labels for getDsLpnTable and saveNoErpLpns.
			bsLpnStock.clearRows();
			bsLpnStock.addRows(dsLpn);
			
			params.setObject("ds_lpn",dsLpn);//选定记录
			params.setObject("is_stock", "y");//库内扫码
			
			params.setObject("bs_lpn_stock", bsLpnStock);
			// Returning here skips the single-label checks below, so lpn_qty and mtrl_code are not
			// set on this branch.
			return;
		}

		// Single-label path: the label must have a stock row under check type 1025.
		checkLpnRegParams.clear();
		//判断LPN库存数据
		checkLpnRegParams.setString("lpn", lpn);
		checkLpnRegParams.setString("model_code", "bs_lpn_stock");
		checkLpnRegParams.setString("org_code", orgCode);
		checkLpnRegParams.setLong("check_type", 1025L);
		DataRow bsLpnStockRow = checkHelper.checkData(checkLpnRegParams);


		// 根据物料编码获取物料描述信息
		checkLpnRegParams.clear();
		checkLpnRegParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		checkLpnRegParams.setString("model_code", "bs_mtrl");
		checkLpnRegParams.setString("org_code", orgCode);
		checkLpnRegParams.setLong("check_type", 1L);
		// The material row supplies name and description; the same parameter row is then reused
		// for the material-permission check, which reads the a-prefixed keys.
		DataRow bsMtrl = checkHelper.checkData(checkLpnRegParams);
		checkLpnRegParams.setObject("aorg_code", bsLpnStockRow.getString("org_code"));
		checkLpnRegParams.setObject("amtrl_codes", Collections.singletonList(bsLpnStockRow.getString("mtrl_code")));
		checkLpnRegParams.setObject("auser_code", requestHelper.getUser().getUserCode());
		checkLpnRegParams.setObject("auser_ctl_item", 3);
		bsService.bsCheckMtrlUserPower(checkLpnRegParams);
		
		//检查标签是否锁定
		DataRow lockInfo = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(bsLpnStockRow, new String[]{"org_code","lpn_id"}));
		
		//校验标签库存属性
		checkLpnRegParams.setString("lpn", lpn);
		// The attribute check replaces bsLpnStockRow, so the store code and lpn_qty written below
		// come from the row this service returns.
		checkLpnRegParams.setLong("check_type", 12889247745L);
		bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnRegParams);
		
		// The lock test runs after the attribute check; a locked label reports its formatted lock
		// date and the locking counting code.
		if("y".equals(lockInfo.getString("is_lock"))){
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0285", lpn, formathelper.formatDateTime(lockInfo.getDate("ts_lock_date")), lockInfo.getString("ts_code")));
		}
		
		//校验用户仓库权限
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setString("org_code",bsLpnStockRow.getString("org_code"));
		paramsPower.setString("store_code",bsLpnStockRow.getString("store_code"));
		paramsPower.setString("user_code",requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(paramsPower);
		
		//数据
		params.setString("lpn", lpn);
		// These values let the caller show quantity, material and store for a single label.
		params.setNumeric("lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
		params.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		params.setString("mtrl_name",bsMtrl.getString("mtrl_name"));
		params.setString("mtrl_desc",bsMtrl.getString("mtrl_desc"));
		params.setString("store_code",bsLpnStockRow.getString("store_code"));
	}
	
	public DataRow getDsLpnTable(DataRow params){
		// Runs the full QR scan check first; bs_lpn_stock is only put into params by the
		// pack-label branch.
		checkSingleLpnCountingScanLpn(params);
		DataRowImpl result = new DataRowImpl();
		result.setObject("ds_lpn_table", params.getObject("bs_lpn_stock", DataTable.class));
		return result;
	}
	
	/**
	 * 根据扫描LPN，获取其他信息显示到界面中
	 * @param params
	 */
	public void checkSingleLpnCounting(DataRow params){
		// stock_qty and lpn_qty must be present before the scan check runs.
		checkHelper.checkParams(params,new String[]{"stock_qty","lpn_qty"},3L);
		
		//校验库内LPN 合并扫码
		checkLibraryLpnMergeScan(params);
		
		DataRow checkLpnRegParams = new DataRowImpl();
		//判断LPN库存数据
		checkLpnRegParams.setString("lpn", params.getString("lpn"));
		checkLpnRegParams.setString("org_code", params.getString("org_code"));
		checkLpnRegParams.setString("model_code", "bs_lpn_stock");
		checkLpnRegParams.setLong("check_type", 1025L);
		// lpn_qty is re-read from the database and overwrites the caller's value, so the
		// comparison below uses stored stock.
		DataRow bsLpnStock = checkHelper.checkData(checkLpnRegParams);
		params.setNumeric("lpn_qty", bsLpnStock.getNumeric("lpn_qty"));
		
		//校验扫描数量应规则
		BigDecimal stockQty = params.getNumeric("stock_qty");
		BigDecimal lpnQty = params.getNumeric("lpn_qty");
		
		// The counted quantity must be above zero and must not exceed stock. For example,
		// stock_qty 5 against lpn_qty 3 fails with wms.msg.0418, and stock_qty 0 fails the
		// greater-than-zero check.
		BusinessAssertion.isTrue(NumberUtils.greater(stockQty,0),
				messageHelper.getAsFormat("common.column.value.greater.zero",messageHelper.get("wms.msg.0416")+messageHelper.get("common.colon")+NumberUtils.toStr(stockQty)));
		BusinessAssertion.isFalse(stockQty.compareTo(lpnQty) > 0,
				messageHelper.getAsFormat("wms.msg.0418",stockQty,lpnQty));
		
	}
	
	/**
	 * 点击按钮-保存校验序列号
	 * @param params
	 */
	@MasterTransactional
	public void saveNoErpLpns(DataRow params){
		// Expects the ds_lpn list that checkLibraryLpnMergeScan put into params, and processes
		// each row fully, one after another, inside one transaction.
		Object dsLpnObjects = params.getObject("ds_lpn");
		
		List<DataRowImpl> dsLpn = (ArrayList)dsLpnObjects;
		for (DataRow row : dsLpn) {
			// The counted quantity is each row's whole scanned lpn_qty. A row scanned at 10
			// against 10 in the database ends at 0 and is marked used up; if the database now
			// holds 8, the check below fails.
			params.setNumeric("stock_qty", row.getNumeric("lpn_qty"));
			params.setString("store_code", row.getString("store_code"));
			// The parameter check needs lpn in params, while the label code used below comes from
			// each row.
			checkHelper.checkParams(params,new String[]{"org_code","lpn","stock_qty"},3L);
	
			BigDecimal stockQty = params.getNumeric("stock_qty");
			String orgCode = params.getString("org_code");
			String lpn = row.getString("lpn");
			
			DataRow checkLpnRegParams = new DataRowImpl();
			checkLpnRegParams.clear();
			// The stock row is fetched by lpn_id, so each child label resolves to its own record.
			checkLpnRegParams.setString("lpn_id", row.getString("lpn_id"));
			checkLpnRegParams.setString("org_code", orgCode);
			checkLpnRegParams.setString("model_code", "bs_lpn_stock");
			checkLpnRegParams.setLong("check_type", 1025L);
			DataRow bsLpnStock = checkHelper.checkData(checkLpnRegParams);
			
			DataRow mtrlPowerParams = DataRowImpl.create();
			mtrlPowerParams.setObject("aorg_code", bsLpnStock.getString("org_code"));
			mtrlPowerParams.setObject("amtrl_codes", Collections.singletonList(bsLpnStock.getString("mtrl_code")));
			mtrlPowerParams.setObject("auser_code", requestHelper.getUser().getUserCode());
			mtrlPowerParams.setObject("auser_ctl_item", 3);
			bsService.bsCheckMtrlUserPower(mtrlPowerParams);
			
			//校验用户仓库权限
			DataRow paramsPower = DataRowImpl.create();
			paramsPower.setString("org_code",bsLpnStock.getString("org_code"));
			paramsPower.setString("store_code",bsLpnStock.getString("store_code"));
			paramsPower.setString("user_code",requestHelper.getUser().getUserCode());
			bsService.bsCheckUserStorePower(paramsPower);
			
			//检查标签是否锁定
			DataRow lockInfo = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(bsLpnStock, new String[]{"org_code","lpn_id"}));
			if("y".equals(lockInfo.getString("is_lock"))){
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0285", bsLpnStock.getString("lpn"), formathelper.formatDateTime(lockInfo.getDate("ts_lock_date")), lockInfo.getString("ts_code")));
			}
			//当盘点标签有解冻临时标签占用关系时，需要先释放临时标签占用
			DataRow comParams = DataRowImpl.create();
			comParams.setString("aorg_code", bsLpnStock.getString("org_code"));
			comParams.setString("alpn_id", bsLpnStock.getString("lpn_id"));
			// Temporary label holds are released before stock is deducted.
			wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
			//标签处于该状态时先做出库处理
			if(4 == bsLpnStock.getInt("msd_stat"))
			{
				// For labels with msd_stat 4, the check runs before the save-out, in this order,
				// before counting continues.
				DataRow p = DataRowImpl.create();
				p.setString("org_code",orgCode);
				p.setString("lpn_qrcode",lpn);
				p.setString("lpn_id",bsLpnStock.getString("lpn_id"));
				wmsMsdManageService.disposeCheckThcOutLpn(p);
				wmsMsdManageService.disposeSaveLpnThcOut(p);
			}
			
			BusinessAssertion.isFalse(stockQty.compareTo(bsLpnStock.getNumeric("lpn_qty")) > 0,
		    	messageHelper.getAsFormat("wms.msg.0418",stockQty,bsLpnStock.getNumeric("lpn_qty")));
			
			//更新标签库存
			checkLpnRegParams.clear();
			// The new quantity is stored minus counted. BsUtils records the stock row's current
			// values of the listed columns as old values alongside the new one for updateTable.
			checkLpnRegParams.setNumeric("lpn_qty",bsLpnStock.getNumeric("lpn_qty").subtract(stockQty));
			BsUtils.setOldColumnCodeAndValueFromRow(checkLpnRegParams,bsLpnStock,new String[]{"lpn_qty","loc_stat","ext_lpn","qlty_stat","lpn_lock_type","lpn_id"});
			// Exact exhaustion marks the label used up and clears its location and outer-pack
			// link; the old values of those columns are recorded as well.
			if(bsLpnStock.getNumeric("lpn_qty").compareTo(stockQty) == 0){
				//数量用完时标记用完
				checkLpnRegParams.setString("is_useup", "y");
				checkLpnRegParams.setNull(new String[]{"storeloc_code","ext_lpn"});//清空库位和库存关联外箱号
				BsUtils.setOldColumnCodeAndValueFromRow(checkLpnRegParams,bsLpnStock,new String[]{"is_useup","storeloc_code","ext_lpn"});
			}
			masterDaoHelper.updateTable("bs_lpn_stock", checkLpnRegParams);
			
			DataRow logRow = DataRowImpl.create();
			logRow.setString("log_type","m");
			// The log keeps the exact update parameters as JSON bytes, under the label code as
			// doc_code.
			logRow.setObject("log_data",CoreUtils.objectToJsonBytes(checkLpnRegParams));
			logRow.setString("doc_code",lpn);
			masterDaoHelper.insertImsLog(logRow);
			
			//删除关系
			checkLpnRegParams.clear();
			// Outer-pack relations are deleted only when the label had an ext_lpn and its quantity
			// reached exactly zero.
			checkLpnRegParams.setString("ext_lpn", bsLpnStock.getString("ext_lpn"));
			checkLpnRegParams.setString("org_code", orgCode);
			if(bsLpnStock.existsAndNotNull("ext_lpn") && bsLpnStock.getNumeric("lpn_qty").compareTo(stockQty) == 0) {
				bsLpnCommonService.deletePackRelationForMp(checkLpnRegParams);
			}
			
			//删除序列号树关系
			this.deletePackRelationForSn(row);
			
			//生成事务号
			DataRow codeParams = DataRowImpl.create();
			codeParams.setString("org_code", orgCode);
			codeParams.setString("dn_rule_code", "BS_TRX_CODE");
			// Each label gets its own transaction code from rule BS_TRX_CODE, with trx_seq 1.
			String aTrxCode = bsService.createCode(codeParams);
			
			//记录事务日志
			checkLpnRegParams.clear();
			// The material transaction is recorded as io_type 2 with trx_type WMS0013 and source
			// type 59, using the counted quantity.
			checkLpnRegParams.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
			checkLpnRegParams.setString("org_code",orgCode);
			checkLpnRegParams.setString("trx_code",aTrxCode);
			checkLpnRegParams.setLong("trx_seq",1L);
			checkLpnRegParams.setInt("ref_trx_seq",0);
			checkLpnRegParams.setString("trx_type","WMS0013");
			checkLpnRegParams.setDate("trx_date",masterDaoHelper.getServerDateTime());
			checkLpnRegParams.setString("trx_by", requestHelper.getUser().getUserCode());
			checkLpnRegParams.setInt("opt_src_type",59);
			checkLpnRegParams.setNumeric("trx_qty",stockQty);
			checkLpnRegParams.setInt("io_type",2);
			checkLpnRegParams.setString("lpn_id",bsLpnStock.getString("lpn_id"));
			checkLpnRegParams.setString("lpn",lpn);
			checkLpnRegParams.setString("mtrl_code",bsLpnStock.getString("mtrl_code"));
			checkLpnRegParams.setString("store_code",bsLpnStock.getString("store_code"));
			checkLpnRegParams.setString("erp_lotno",bsLpnStock.getString("erp_lotno"));
			checkLpnRegParams.setString("sku_code",bsLpnStock.getString("sku_code"));
			checkLpnRegParams.setString("is_vmtran","n");
			masterDaoHelper.insertTable("bs_mtrl_tran", checkLpnRegParams);
			
			// A location transaction is written only when the label had a storage location.
			if(bsLpnStock.existsAndNotNull("storeloc_code")){
				checkLpnRegParams.clear();
				checkLpnRegParams.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
				checkLpnRegParams.setString("org_code",orgCode);
				checkLpnRegParams.setDate("trx_date",masterDaoHelper.getServerDateTime());
				checkLpnRegParams.setString("trx_by", requestHelper.getUser().getUserCode());
				checkLpnRegParams.setInt("opt_src_type",59);
				checkLpnRegParams.setNumeric("trx_qty",stockQty);
				checkLpnRegParams.setInt("io_type",2);
				checkLpnRegParams.setString("lpn",lpn);
				checkLpnRegParams.setString("mtrl_code",bsLpnStock.getString("mtrl_code"));
				checkLpnRegParams.setString("mtrl_code",bsLpnStock.getString("mtrl_code"));
				checkLpnRegParams.setString("store_code",bsLpnStock.getString("store_code"));
				checkLpnRegParams.setString("storeloc_code",bsLpnStock.getString("storeloc_code"));
				masterDaoHelper.insertTable("bs_storeloc_tran", checkLpnRegParams);
			}
			
			//记录日志 bs_log
			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code",orgCode);
			bsLogDto.getBody().setString("evt_code","EVT_WMS00050");
			bsLogDto.getBody().setString("lpn",lpn);
			bsLogDto.getBody().setString("lpn_id",bsLpnStock.getString("lpn_id"));
			bsLogDto.getBody().setString("mtrl_code",bsLpnStock.getString("mtrl_code"));
			// lpn_qty in the log body is the quantity after counting and lpn_qty_bf the quantity
			// before; for example, 10 before and 4 counted gives 6.
			bsLogDto.getBody().setObject("lpn_qty",NumberUtils.subtract(bsLpnStock.getNumeric("lpn_qty"),stockQty));
			bsLogDto.getBody().setObject("lpn_qty_bf",bsLpnStock.getNumeric("lpn_qty"));
			DataRow otherRow = bsLogDto.add("bs_lpn_stock");
			otherRow.setObject("old_lpn_qty",bsLpnStock.getNumeric("lpn_qty"));
			otherRow.setObject("lpn_qty",bsLpnStock.getNumeric("lpn_qty").subtract(stockQty));
			// Same exhaustion test as the update above, so the log's cleared columns match what
			// was written.
			if(NumberUtils.equal(bsLpnStock.getNumeric("lpn_qty"),stockQty)){//逻辑:盘点出来lpn库存=盘点到的lpn数量，表示lpn_qty被用完
				otherRow.setNull("storeloc_code");
				otherRow.setObject("old_storeloc_code",bsLpnStock.getObject("storeloc_code"));
				otherRow.setNull("ext_lpn");
				otherRow.setObject("old_ext_lpn",bsLpnStock.getObject("ext_lpn"));
				otherRow.setObject("is_useup","y");
				otherRow.setObject("old_is_useup",bsLpnStock.getObject("is_useup"));

			}
			// On every located label the location keys are overwritten, so after the loop
			// lightsOut sees only the last located label.
			if(bsLpnStock.existsAndNotNull("storeloc_code")){
				params.setString("lights_out","y");
				params.setString("__storeloc_code__",bsLpnStock.getString("storeloc_code"));
				params.setString("__store_code__",bsLpnStock.getString("store_code"));
			}

			bsService.insertBsLog(bsLogDto);
		}
	}
	
	public void checkPower(DataRow params){
		// lpn_qrcode is used here as the label code itself, without resolving the QR content,
		// unless ds_lpn_table is present.
		String orgCode = params.getString("org_code");
		String lpn = params.getString("lpn_qrcode");
		
		DataRow checkLpnRegParams = new DataRowImpl();
		
		if (params.existsAndNotNull("ds_lpn_table")) {
			DataTable dsLpnTable = params.getObject("ds_lpn_table",DataTable.class);
			// With a table present, the first row's lpn decides which label is checked.
			lpn = dsLpnTable.get(0).getString("lpn");
		}
		
		
		checkLpnRegParams.clear();
		//判断LPN库存数据
		checkLpnRegParams.setString("lpn", lpn);
		checkLpnRegParams.setString("org_code", orgCode);
		checkLpnRegParams.setString("model_code", "bs_lpn_stock");
		checkLpnRegParams.setLong("check_type", 1025L);
		DataRow bsLpnStock = checkHelper.checkData(checkLpnRegParams);

		
		checkLpnRegParams.setObject("aorg_code", bsLpnStock.getString("org_code"));
		checkLpnRegParams.setObject("amtrl_codes", Collections.singletonList(bsLpnStock.getString("mtrl_code")));
		checkLpnRegParams.setObject("auser_code", requestHelper.getUser().getUserCode());
		checkLpnRegParams.setObject("auser_ctl_item", 3);
		// Material permission and store permission are both checked against the stored stock row's
		// organization, material and store.
		bsService.bsCheckMtrlUserPower(checkLpnRegParams);
		
		//校验用户仓库权限
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setString("org_code",bsLpnStock.getString("org_code"));
		paramsPower.setString("store_code",bsLpnStock.getString("store_code"));
		paramsPower.setString("user_code",requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(paramsPower);
	}
	
	/**
	 * 点击按钮-保存
	 * @param params
	 */
	@MasterTransactional
	public void saveNoErpLpn(DataRow params){
		// Counting for one label; org_code, lpn and stock_qty are all required.
		checkHelper.checkParams(params,new String[]{"org_code","lpn","stock_qty"},3L);

		BigDecimal stockQty = params.getNumeric("stock_qty");
		String orgCode = params.getString("org_code");
		String lpn = params.getString("lpn");
		
		DataRow checkLpnRegParams = new DataRowImpl();
		
		checkLpnRegParams.clear();
		//判断LPN库存数据
		checkLpnRegParams.setString("lpn", lpn);
		checkLpnRegParams.setString("org_code", orgCode);
		checkLpnRegParams.setString("model_code", "bs_lpn_stock");
		checkLpnRegParams.setLong("check_type", 1025L);
		DataRow bsLpnStock = checkHelper.checkData(checkLpnRegParams);
		// lpn_id is put into params for later steps; deletePackRelationForSn also reads lpn and
		// org_code from params.
		params.setString("lpn_id", bsLpnStock.getString("lpn_id"));

		
		checkLpnRegParams.setObject("aorg_code", bsLpnStock.getString("org_code"));
		checkLpnRegParams.setObject("amtrl_codes", Collections.singletonList(bsLpnStock.getString("mtrl_code")));
		checkLpnRegParams.setObject("auser_code", requestHelper.getUser().getUserCode());
		checkLpnRegParams.setObject("auser_ctl_item", 3);
		// The same parameter row still holds the lookup keys; the a-prefixed keys are added for
		// the material-permission call.
		bsService.bsCheckMtrlUserPower(checkLpnRegParams);
		
		//校验用户仓库权限
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setString("org_code",bsLpnStock.getString("org_code"));
		paramsPower.setString("store_code",bsLpnStock.getString("store_code"));
		paramsPower.setString("user_code",requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(paramsPower);
		
		//当盘点标签有解冻临时标签占用关系时，需要先释放临时标签占用
		DataRow comParams = DataRowImpl.create();
		comParams.setString("aorg_code", bsLpnStock.getString("org_code"));
		comParams.setString("alpn_id", bsLpnStock.getString("lpn_id"));
		// Temporary label holds are released before the msd handling and the deduction.
		wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
		//标签处于该状态时先做出库处理
		if(4 == bsLpnStock.getInt("msd_stat"))
		{
			DataRow p = DataRowImpl.create();
			p.setString("org_code",orgCode);
			p.setString("lpn_qrcode",lpn);
			p.setString("lpn_id",bsLpnStock.getString("lpn_id"));
			wmsMsdManageService.disposeCheckThcOutLpn(p);
			wmsMsdManageService.disposeSaveLpnThcOut(p);
		}
		
		// When a table is supplied, its first row's lpn_id is added to the remaining lookup keys
		// and the result replaces bsLpnStock. Permissions and hold release above were done on the
		// row found by lpn.
		if(params.existsAndNotEmpty("ds_lpn_table")) {
			DataTable dsLpnTable = params.getObject("ds_lpn_table",DataTable.class);
			DataRow lpnTable = dsLpnTable.get(0);
			checkLpnRegParams.setString("lpn_id",lpnTable.getString("lpn_id"));
			bsLpnStock = checkHelper.checkData(checkLpnRegParams);
		}
		
		// For example, with 10 in stock, stock_qty 4 leaves 6; stock_qty 10 leaves 0 and marks the
		// label used up; stock_qty 12 fails with wms.msg.0418.
		BusinessAssertion.isFalse(stockQty.compareTo(bsLpnStock.getNumeric("lpn_qty")) > 0,
	    	messageHelper.getAsFormat("wms.msg.0418",stockQty,bsLpnStock.getNumeric("lpn_qty")));
		
		//更新标签库存
		checkLpnRegParams.clear();
		checkLpnRegParams.setNumeric("lpn_qty",bsLpnStock.getNumeric("lpn_qty").subtract(stockQty));
		BsUtils.setOldColumnCodeAndValueFromRow(checkLpnRegParams,bsLpnStock,new String[]{"lpn_qty","loc_stat","ext_lpn","qlty_stat","lpn_lock_type","lpn_id"});
		if(bsLpnStock.getNumeric("lpn_qty").compareTo(stockQty) == 0){
			//数量用完时标记用完
			checkLpnRegParams.setString("is_useup", "y");
			checkLpnRegParams.setNull(new String[]{"storeloc_code","ext_lpn"});//清空库位和库存关联外箱号
			BsUtils.setOldColumnCodeAndValueFromRow(checkLpnRegParams,bsLpnStock,new String[]{"is_useup","storeloc_code","ext_lpn"});
		}
		masterDaoHelper.updateTable("bs_lpn_stock", checkLpnRegParams);
		
		DataRow logRow = DataRowImpl.create();
		logRow.setString("log_type","m");
		logRow.setObject("log_data",CoreUtils.objectToJsonBytes(checkLpnRegParams));
		logRow.setString("doc_code",lpn);
		masterDaoHelper.insertImsLog(logRow);
		
		//删除关系
		checkLpnRegParams.clear();
		checkLpnRegParams.setString("ext_lpn", bsLpnStock.getString("ext_lpn"));
		checkLpnRegParams.setString("org_code", orgCode);
		// Outer-pack relations are removed only on full exhaustion of a label that had an ext_lpn.
		if(bsLpnStock.existsAndNotNull("ext_lpn") && bsLpnStock.getNumeric("lpn_qty").compareTo(stockQty) == 0) { 
			bsLpnCommonService.deletePackRelationForMp(checkLpnRegParams);
		}
		
		//删除序列号树关系
		this.deletePackRelationForSn(params);
		
		//生成事务号
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", orgCode);
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		// A fresh transaction code is generated for this single count.
		String aTrxCode = bsService.createCode(codeParams);
		
		//记录事务日志
		checkLpnRegParams.clear();
		checkLpnRegParams.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
		checkLpnRegParams.setString("org_code",orgCode);
		checkLpnRegParams.setString("trx_code",aTrxCode);
		checkLpnRegParams.setInt("trx_seq",1);
		checkLpnRegParams.setInt("ref_trx_seq",0);
		checkLpnRegParams.setString("trx_type","WMS0013");
		checkLpnRegParams.setDate("trx_date",masterDaoHelper.getServerDateTime());
		checkLpnRegParams.setString("trx_by", requestHelper.getUser().getUserCode());
		checkLpnRegParams.setInt("opt_src_type",59);
		checkLpnRegParams.setNumeric("trx_qty",stockQty);
		checkLpnRegParams.setInt("io_type",2);
		checkLpnRegParams.setString("lpn_id",bsLpnStock.getString("lpn_id"));
		checkLpnRegParams.setString("lpn",lpn);
		checkLpnRegParams.setString("mtrl_code",bsLpnStock.getString("mtrl_code"));
		checkLpnRegParams.setString("store_code",bsLpnStock.getString("store_code"));
		checkLpnRegParams.setString("erp_lotno",bsLpnStock.getString("erp_lotno"));
		checkLpnRegParams.setString("sku_code",bsLpnStock.getString("sku_code"));
		checkLpnRegParams.setString("is_vmtran","n");
		masterDaoHelper.insertTable("bs_mtrl_tran", checkLpnRegParams);
		
		// A location transaction exists only for labels with a storage location; it carries lpn_id
		// as well.
		if(bsLpnStock.existsAndNotNull("storeloc_code")){
			checkLpnRegParams.clear();
			checkLpnRegParams.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
			checkLpnRegParams.setString("org_code",orgCode);
			checkLpnRegParams.setDate("trx_date",masterDaoHelper.getServerDateTime());
			checkLpnRegParams.setString("trx_by", requestHelper.getUser().getUserCode());
			checkLpnRegParams.setInt("opt_src_type",59);
			checkLpnRegParams.setNumeric("trx_qty",stockQty);
			checkLpnRegParams.setInt("io_type",2);
			checkLpnRegParams.setString("lpn_id",bsLpnStock.getString("lpn_id"));
			checkLpnRegParams.setString("lpn",lpn);
			checkLpnRegParams.setString("mtrl_code",bsLpnStock.getString("mtrl_code"));
			checkLpnRegParams.setString("store_code",bsLpnStock.getString("store_code"));
			checkLpnRegParams.setString("storeloc_code",bsLpnStock.getString("storeloc_code"));
			masterDaoHelper.insertTable("bs_storeloc_tran", checkLpnRegParams);
		}
		
		//记录日志 bs_log
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code",orgCode);
		bsLogDto.getBody().setString("evt_code","EVT_WMS00050");
		bsLogDto.getBody().setString("lpn",lpn);
		bsLogDto.getBody().setString("lpn_id",bsLpnStock.getString("lpn_id"));
		bsLogDto.getBody().setString("mtrl_code",bsLpnStock.getString("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_qty",NumberUtils.subtract(bsLpnStock.getNumeric("lpn_qty"),stockQty));
		bsLogDto.getBody().setObject("lpn_qty_bf",bsLpnStock.getNumeric("lpn_qty"));
		DataRow otherRow = bsLogDto.add("bs_lpn_stock");
		otherRow.setObject("old_lpn_qty",bsLpnStock.getNumeric("lpn_qty"));
		// After the quantity log, exhaustion again clears location and outer pack and logs their
		// old values.
		otherRow.setObject("lpn_qty",bsLpnStock.getNumeric("lpn_qty").subtract(stockQty));//逻辑：数据库中lpn_qty-盘点到的lpn数量=盘点后lpn_qty
		if(NumberUtils.equal(bsLpnStock.getNumeric("lpn_qty"),stockQty)){//逻辑:盘点出来lpn库存=盘点到的lpn数量，表示lpn_qty被用完
			otherRow.setNull("storeloc_code");
			otherRow.setObject("old_storeloc_code",bsLpnStock.getObject("storeloc_code"));
			otherRow.setNull("ext_lpn");
			otherRow.setObject("old_ext_lpn",bsLpnStock.getObject("ext_lpn"));
			otherRow.setObject("is_useup","y");
			otherRow.setObject("old_is_useup",bsLpnStock.getObject("is_useup"));
		}
		// These keys hand the location to lightsOut, which must be called after this save in the
		// same params.
		if(bsLpnStock.existsAndNotNull("storeloc_code")){
			params.setString("lights_out","y");
			params.setString("__storeloc_code__",bsLpnStock.getString("storeloc_code"));
			params.setString("__store_code__",bsLpnStock.getString("store_code"));

		}
				
		bsService.insertBsLog(bsLogDto);

	}

	public void lightsOut(DataRow params){
		// Does nothing unless a save set lights_out in params.
		if(params.exists("lights_out")){
			// Walks from storage location to device to demand type; the left joins give a null
			// type when there is no device or demand.
			String getBsSwhDmd = "select c.swh_dmd_type  from bs_storeloc a\n"
					+ "left join bs_swh_dev b on a.swh_dev_code =b.swh_dev_code \n"
					+ "left join bs_swh_dmd c on b.swh_dmd_code =c.swh_dmd_code \n"
					+ "where a.org_code =:org_code and a.storeloc_code=:storeloc_code and a.store_code =:store_code";
			DataRow row = new DataRowImpl();
			row.setString("storeloc_code",params.getString("__storeloc_code__"));
			row.setString("store_code",params.getString("__store_code__"));
			row.setString("org_code",params.getString("org_code"));

			DataRow swhDmdType = masterDaoHelper.selectOne(getBsSwhDmd,row);
			// No row comes back when the location does not exist under that org and store.
			if (swhDmdType!=null){
				if(1 == swhDmdType.getInt("swh_dmd_type")){//设备类型为1时灭灯
					// Only the org, store and location built above are passed to the light-off
					// call.
					wmsSwhDevApiService.lightOffShelfStorelocOne(row);
				}
			}
			// Removing the flag makes a repeat call a no-op; the location keys stay in params.
			params.remove("lights_out");
		}
	}
	
	/**
	 * 删除序列号树中该标签对应的子树
	 * @param params
	 */
	private void deletePackRelationForSn(DataRow params) {
		// params must carry org_code and lpn, as both save methods provide.
		String getBsSnTree = "select node_path from bs_sn_tree where org_code=:org_code and lpn=:lpn ";
		//查询标签在序列号树中的节点路径，存在则删除其子树
		DataRow row = masterDaoHelper.selectOne(getBsSnTree,params);
		if (row != null) {
			String delete = "delete from bs_sn_tree\n"+
					"where node_path like :node_path and org_code =:org_code ";
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("org_code",params.getString("org_code"));
			// The trailing % makes LIKE match every row whose node_path starts with the label's
			// path, so the node and its whole subtree are deleted.
			dataRow.setString("node_path",row.getString("node_path")+"%");
			
			masterDaoHelper.update(delete,dataRow);
		}
	}
	
	 /**
	   * 获取本地参数：LPN拆分后是否打印旧序列号
	   * 本地参数编码取当前菜单编码，参数值按组织编码保存
	   */
	public DataRow getBsLocalPrmForSplitPrintOldLpn(DataRow params)
	{
		// The local parameter code is the current request's menu code, and the user code comes
		// from the logged-in user.
		checkHelper.checkParams(params,new String[]{"org_code","_menu_code_"},3L);
		String orgCode =params.getString("org_code");
		String lpnSplitLocalPrmCode = requestHelper.getMenuCode();
		DataRow localPrmParams = DataRowImpl.create();
	    localPrmParams.setString("user_code", requestHelper.getUser().getUserCode());
	    localPrmParams.setString("local_prm_code", lpnSplitLocalPrmCode);
	    DataRow result = DataRowImpl.create();
	    // Strategy value 1 hides the option with an empty value, and 2 shows it with the stored or
	    // default value.
	    int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params,null);
	    if(1 == bsp007) {//bsp007 = 1 隐藏功能
	    	result.setObject("local_prm_value", "");
	    	result.setObject("hide", "y");
	    	return result;
	    } else if(2 == bsp007) {//bsp007 = 2 不隐藏功能
		    //获取bs_local_prm
		    DataRow oneRow = checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
		    if (oneRow != null) {
				// The stored value is a JSON object keyed by organization code, read
				// case-sensitively.
				DataRow localDataRow = (DataRow)CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), CaseSensitiveDataRowImpl.class);
				if (localDataRow.exists(orgCode)) {
				  result.setObject("local_prm_value", localDataRow.getObject(orgCode));
				}
		    } 
		    // If there is no stored row or no entry for this organization, the option defaults to
		    // "y".
		    if (result.notExists("local_prm_value")) {
		    	result.setObject("local_prm_value", "y");
		    }
		    result.setObject("hide", "n");
	    }
	    // Reached without a value only when the strategy returns something other than 1 or 2; the
	    // value is then null and hide is not set.
	    if (result.notExists("local_prm_value")) {
	    	result.setNull("local_prm_value");
	    }
	    return result;
	  }
	  
	  /**
	   * 保存本地参数：LPN拆分后是否打印旧序列号
	   */
	  public DataRow saveBsLocalPrmForSplitPrintOldLpn(DataRow params){
		  	checkHelper.checkParams(params,new String[]{"org_code","_menu_code_"},3L);
		  	// split_print_old_lpn is required and read as a String.
		  	String splitPrintOldLpn = checkHelper.checkParamsAndGetValue(params, "split_print_old_lpn", 1L, String.class);
		  	String orgCode =params.getString("org_code");
		  	String lpnSplitLocalPrmCode = requestHelper.getMenuCode();
		  	DataRow localPrmParams = DataRowImpl.create();
		    localPrmParams.setString("user_code", requestHelper.getUser().getUserCode());
		    localPrmParams.setString("local_prm_code", lpnSplitLocalPrmCode);
		    
		    // isUpdate stays true unless this organization already holds the same value. For
		    // example, stored {"A":"y"} with new "y" skips the write entirely, including any
		    // is_valid change.
		    boolean isUpdate = true;
		    DataRow oneRow = checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
		    if(oneRow!=null){
		      DataRow localDataRow = (DataRow)CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), CaseSensitiveDataRowImpl.class);
		      
		      if(localDataRow.exists(orgCode))
		      {
		        isUpdate = !StringUtils.equals(localDataRow.getString(orgCode), splitPrintOldLpn);
		      }
		      // Sets this organization's entry while keeping other organizations' entries in the
		      // same JSON.
		      localDataRow.setString(orgCode, splitPrintOldLpn);
		      if("n".equals(oneRow.getString("is_valid")))
		      {
		        localPrmParams.setString("is_valid","y");
		      }
		      localPrmParams.setString("local_prm_value",CoreUtils.objectToJson(localDataRow));
		    }
		    else
		    {
		      // A new row holds only this organization's value, with its name from message
		      // wms.msg.1565.
		      DataRow localDataRow = CaseSensitiveDataRowImpl.create();
		      localDataRow.setObject(orgCode,splitPrintOldLpn);
		      localPrmParams.setString("local_prm_value", CoreUtils.objectToJson(localDataRow));
		      localPrmParams.setString("local_prm_name", messageHelper.get("wms.msg.1565"));
		    }
		    if(isUpdate){
		      bsService.updateBsLocalPrm(localPrmParams);
		    }
		    // Returns the row that was written, or would have been written when unchanged.
		    return localPrmParams;
	  }

}
