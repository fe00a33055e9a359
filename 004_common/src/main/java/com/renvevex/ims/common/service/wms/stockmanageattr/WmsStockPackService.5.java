package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Collections;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsStockPackService extends BaseService {

	@Autowired
	private FormatHelper formatHelper;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;

	@Autowired
	private WmsTsHdCustomService wmsTsHdCustomService;

	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	@Autowired
	private BsRcService bsRcService;

	/**
	 * These columns must be equal between the inner LPN and the outer LPN's registration or stock.
	 * Adding a column here enforces it on every comparison path.
	 */
	private final String[] attributes = {"org_code","mtrl_code","store_code","qlty_stat","lotno","erp_lotno","dc","sup_code",
			"mf_code","mf_mtrl_code","cust_code","cust_mtrl_code","sku_code","is_scrap","msd_stat","sp_stat","lpn_lock_type"};

	/**
	 * Checks run in a fixed order and the first failure throws, so reordering them changes which
	 * message the user sees. isTopLpn picks the message form: the top form names only curLpn, the
	 * nested form also names the top LPN.
	 */
	private void checkLpnStockAttribute(DataRow params,String curLpn,boolean isTopLpn,DataRow drLpnStock){
		checkHelper.checkParams(params, new String[]{"org_code","ext_lpn"},3L);
		String message = "";

		String orgCode = params.getString("org_code");
		String extLpn = params.getString("ext_lpn");
		String topLpn = drLpnStock.getString("lpn");

		String storeCode = drLpnStock.getString( "store_code");
		String mtrlCode = drLpnStock.getString("mtrl_code");

		if(!orgCode.equals(drLpnStock.getString("org_code"))){
			if(isTopLpn){
				message = checkHelper.getColumnStatNotOptMsg(drLpnStock,"lpn","org_code");
			}else{
				message = messageHelper.getAsFormat("wms.msg.0273",curLpn,topLpn,drLpnStock.getString("org_code"));
			}
			throw new BusinessException(message);
		}

		this.checkStorePower(orgCode,storeCode);
		this.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));

		// Any nonzero lock type rejects the LPN.
		if(drLpnStock.getInt("lpn_lock_type") != 0){
			if(isTopLpn){
				message = checkHelper.getColumnStatNotOptMsg(drLpnStock,"lpn","lpn_lock_type");
			}else{
				message = messageHelper.getAsFormat("wms.msg.0274",curLpn,topLpn,
						columnMapHelper.getColumnValueName("lpn_lock_type",drLpnStock.getInt("lpn_lock_type")));
			}
			throw new BusinessException(message);
		}

		DataRow tsLockInParams = new DataRowImpl();
		tsLockInParams.setString("aorg_code", orgCode);
		tsLockInParams.setString("alpn_id", drLpnStock.getString("lpn_id"));
		DataRow tsLockResult = wmsTsHdCustomService.getLpnLockInfo(tsLockInParams);
		if("y".equals(tsLockResult.getString("is_lock"))){
			if(isTopLpn){
				message = messageHelper.getAsFormat("wms.msg.0285",curLpn
						,formatHelper.formatDateTime(tsLockResult.getDate("ts_lock_date"))
						,tsLockResult.getString("ts_code"));
			}else{
				message = messageHelper.getAsFormat("wms.msg.0275",curLpn,topLpn
						,formatHelper.formatDateTime(tsLockResult.getDate("ts_lock_date"))
						,tsLockResult.getString("ts_code"));
			}
			throw new BusinessException(message);
		}

		// Only loc_stat 1 passes.
		if(drLpnStock.getInt("loc_stat") != 1){
			if(isTopLpn){
				message = checkHelper.getColumnStatNotOptMsg(drLpnStock,"lpn","loc_stat");
			}else{
				message = messageHelper.getAsFormat("wms.msg.0276",curLpn,topLpn,
						columnMapHelper.getColumnValueName("loc_stat",drLpnStock.getInt("loc_stat")));
			}
			throw new BusinessException(message);
		}

		
		if(drLpnStock.getInt("qlty_stat") == 1){
			if(isTopLpn){
				message = checkHelper.getColumnStatNotOptMsg(drLpnStock,"lpn","qlty_stat");
			}else{
				message = messageHelper.getAsFormat("wms.msg.0277",curLpn,topLpn,
						columnMapHelper.getColumnValueName("qlty_stat",drLpnStock.getInt("qlty_stat")));
			}
			throw new BusinessException(message);
		}
				

		if ("y".equals(drLpnStock.getString("is_rc"))) {
			DataRow rcParams = new DataRowImpl();
			rcParams.setString("aorg_code", orgCode);
			rcParams.setString("amtrl_code", drLpnStock.getString("mtrl_code"));
			rcParams.setString("alpn_id", drLpnStock.getString("lpn_id"));
			String rcCode = bsRcService.bsGetLpnGlobalRcCode(rcParams).getString("rc_code");
			if (isTopLpn) {
				message = messageHelper.getAsFormat("wms.msg.0287", messageHelper.getColumn("lpn"), curLpn, rcCode);
			} else {
				message = messageHelper.getAsFormat("wms.msg.0278", curLpn, topLpn, rcCode);
			}
			throw new BusinessException(message);
		}

		DataRow drBsMtrl = checkHelper.checkData("bs_mtrl", drLpnStock,1L);
		int mtrlSpcl = drBsMtrl.getInt("mtrl_spcl");
		if("y".equals(drBsMtrl.getString("is_msd"))){
			if(isTopLpn){
				message = messageHelper.getAsFormat("wms.msg.0628", curLpn, messageHelper.get("wms.msg.1149"));
			}else{
				message = messageHelper.getAsFormat("wms.msg.0280",curLpn,topLpn,messageHelper.get("wms.msg.1149"));
			}
			throw new BusinessException(message);
		}

		if(drLpnStock.getInt("msd_stat") == 2){
			if(isTopLpn){
				message = checkHelper.getColumnStatNotOptMsg(drLpnStock,"lpn","msd_stat");
			}else{
				message = messageHelper.getAsFormat("wms.msg.0279",curLpn,topLpn);
			}
			throw new BusinessException(message);
		}

		// Materials with mtrl_spcl 2 or 3 are rejected.
		if(mtrlSpcl == 2 || mtrlSpcl == 3){
			if(isTopLpn)
			{
				message = messageHelper.getAsFormat("wms.msg.2037",curLpn,mtrlCode,columnMapHelper.getColumnValueName("mtrl_spcl",mtrlSpcl));
			}else
			{
				message = messageHelper.getAsFormat("wms.msg.2038",curLpn,topLpn,mtrlCode,columnMapHelper.getColumnValueName("mtrl_spcl",mtrlSpcl));
			}

			throw new BusinessException(message);
		}

		if(params.existsAndNotEmpty("inner_lpn")){
			// Only when inner_lpn is supplied must the LPN stock be above zero. Zero or negative
			// lpn_qty is rejected.
			if(NumberUtils.lessEqual(drLpnStock.getNumeric("lpn_qty"),BigDecimal.ZERO)){
				if(isTopLpn){
					message = messageHelper.getAsFormat("bs.msg.0471",messageHelper.getColumn("lpn"),curLpn);
				}else{
					message = messageHelper.getAsFormat("wms.msg.1150",curLpn,drLpnStock.getString("lpn"));
				}
				throw new BusinessException(message);
			}

			String innerLpn = params.getString("inner_lpn");
			//判断外部LPN已登记，
			DataRow drExtLpnReg = new DataRowImpl();
			drExtLpnReg.setString("lpn", extLpn);
			drExtLpnReg = checkHelper.checkData("bs_lpn_reg", drExtLpnReg,0L);

			DataRow drExtLpnStock = new DataRowImpl();
			drExtLpnStock.setString("lpn", extLpn);
			drExtLpnStock = checkHelper.checkData("bs_lpn_stock", drExtLpnStock,140737488355328L);

			// A registered outer LPN that has no stock constrains only the attributes it fills in.
			// An empty registered attribute matches anything.
			if(drExtLpnReg != null && drExtLpnStock == null){//只判断登记 LPN
				for(String attribute : attributes){
					if(drExtLpnReg.existsAndNotEmpty(attribute)){
						// getObject equality is type-sensitive, and a missing value on the stock
						// row counts as a mismatch.
						if(! drExtLpnReg.getObject(attribute).equals(drLpnStock.getObject(attribute))){
							message = messageHelper.getAsFormat("wms.msg.0293",innerLpn,messageHelper.getColumn(attribute));
							throw new BusinessException(message);
						}
					}
				}
			}

			if(drExtLpnStock != null){
				// For an outer LPN with lock type 3, its top LPN's stock is compared instead of
				// its own row.
				if(Integer.valueOf(3).equals(drExtLpnStock.getInt("lpn_lock_type"))){
					drExtLpnStock = this.getTopLpnStockByCurLpn(extLpn, orgCode);
				}
				// qlty_stat is also in attributes. It is compared first only to give its own
				// message.
				if(drExtLpnStock.getInt("qlty_stat") != drLpnStock.getInt("qlty_stat")){
					message = messageHelper.getAsFormat("wms.msg.0608",innerLpn,
							columnMapHelper.getColumnValueName("qlty_stat", drLpnStock.getInt("qlty_stat")));
					throw new BusinessException(message);
				}
				checkAttributeIsEqual(params, drExtLpnStock, drLpnStock, attributes);
			}

			// The outer LPN has neither registration nor stock, so the inner LPN must match the
			// outer LPN's top stock.
			if(drExtLpnReg == null && drExtLpnStock == null){
				DataRow drTopLpnStock = this.getTopLpnStockByCurLpn(extLpn, orgCode);
				checkAttributeIsEqual(params, drTopLpnStock, drLpnStock, attributes);
			}

		}
	}

	/**
	 * 判断LPN是否重复扫描,重复扫描需要提示
	 * @param lpn
	 * @param innerLpnDataTable
	 */
	public void checkInnerLpnIsRepeat(String lpn, DataTable innerLpnDataTable) {
		// Throws on the first row whose lpn matches, and an empty table passes. lpn must be
		// non-null.
		for(DataRowImpl innerLpnRow : innerLpnDataTable.getRows()){
			if(lpn.equals(innerLpnRow.getString("lpn"))){
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0299", lpn));
			}
		}
	}

	/**
	 * 判断装箱的内部LPN 是否能装入外部LPN中
	 * @param params
	 *        必填参数【"org_code","ext_lpn","ext_lpn_type","inner_lpn_qrcode"】
	 */
	public DataRow checkInnerLpn(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code","ext_lpn","ext_lpn_type","inner_lpn_qrcode"},3L);
		String orgCode = params.getString("org_code");
		String message = "";

		DataRow result = new DataRowImpl();

		int extLpnType = params.getInt("ext_lpn_type");

		DataRow explainParams = new DataRowImpl();
		explainParams.setString("org_code", orgCode);
		explainParams.setString("lpn_qrcode",params.getString("inner_lpn_qrcode"));
		//解码出内部LPN
		String scanInnerLpn;
		// A supplied temporary inner LPN skips QR decoding entirely.
		if(params.existsAndNotEmpty("check_temp_inner_lpn")){//直接使用传入的临时内部LPN
			scanInnerLpn = params.getString("check_temp_inner_lpn");
		}else {
			scanInnerLpn = bsIdQrcodeService.getLpn(explainParams);
		}
		// An LPN cannot be packed into itself.
		if(scanInnerLpn.equals(params.getString("ext_lpn"))){
			message = messageHelper.getAsFormat("wms.msg.1091", new Object[] {scanInnerLpn, params.getString("ext_lpn")});
			throw new BusinessException(message);
		}

		DataTable innerLpnDataTable =  new DataTable();
		if(params.existsAndNotEmpty("inner_lpn_data_table")) {
			innerLpnDataTable = (DataTable) params.getObject("inner_lpn_data_table",DataTable.class);
			//判断装箱内部LPN是否重复
			this.checkInnerLpnIsRepeat(scanInnerLpn, innerLpnDataTable);
		}

		// Later checks read inner_lpn from params, so this writes into the caller's row before any
		// branching.
		params.setString("inner_lpn",scanInnerLpn);
		// 0:SN 1:为序列LPN ，2.为组合LPN
		int innerLpnType = 0;
		DataRow drInnerLpnReg = new DataRowImpl();
		drInnerLpnReg.setString("lpn", scanInnerLpn);
		drInnerLpnReg = checkHelper.checkData("bs_lpn_reg", drInnerLpnReg,0L);
		//LPN类型
		if(Integer.valueOf(2).equals(extLpnType)){//组合LPN 扫描装箱
			if(drInnerLpnReg != null && Integer.valueOf(2).equals(drInnerLpnReg.getInt("lpn_type"))){
				if(!orgCode.equals(drInnerLpnReg.getString("org_code"))){
					message = checkHelper.getColumnStatNotOptMsg(drInnerLpnReg,"lpn","org_code");
					throw new BusinessException(message);
				}
				DataRow checkResult = this.checkInnerLpnIsPackForExtLpnIsPack(params, drInnerLpnReg);
				result.addAll(checkResult);
				innerLpnType = 2;

				// lpn_use_type is returned only for a combined inner LPN.
				result.setInt("lpn_use_type", drInnerLpnReg.getInt("lpn_use_type"));
			}else{
				DataRow checkResult = this.checkInnerLpnIsSeqForExtLpnIsPack(params);
				result.addAll(checkResult);
				innerLpnType = 1;
			}
		}else{
			//外部LPN是序列LPN,内部LPN只能为 序列LPN
			this.checkInnerLpnIsSeqForExtLpnIsSeq(params);
			innerLpnType = 1;
		}

		result.setInt("lpn_type", innerLpnType);
		if(params.existsAndNotEmpty("tag")){
			result.setInt("tag",params.getInt("tag"));
		}
		return result;
	}

	/**
	 * 外部LPN是序列LPN时,判断内部LPN是否可以装入
	 * @param params
	 */
	private void checkInnerLpnIsSeqForExtLpnIsSeq(DataRow params) {

		checkHelper.checkParams(params, new String[]{"org_code","ext_lpn","inner_lpn"},3L);
		String message = "";

		String orgCode = params.getString("org_code");
		String extLpn = params.getString("ext_lpn");
		String innerLpn = params.getString("inner_lpn");
		boolean isTopLpn = false;
		/**容器的数量*/
		BigDecimal innerLpnQty = BigDecimal.ZERO;
		//校验树
		DataRow drExtLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(extLpn,orgCode);
		DataRow drInnerLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(innerLpn,orgCode);

		if(null != drExtLpnSnTree && null != drInnerLpnSnTree){
			// Index 1 of the dot-split node_path is used as the tree's top node, so node_path must
			// contain at least one dot. Two LPNs with the same top node are in the same tree.
			String extLpnTopSnTreeNode = drExtLpnSnTree.getString("node_path").split("\\.")[1];
			long extLpnSnNodeLevel = drExtLpnSnTree.getLong("node_level");
			String innerLpnTopSnTreeNode = drInnerLpnSnTree.getString("node_path").split("\\.")[1];
			long innerLpnSnNodeLevel = drInnerLpnSnTree.getLong("node_level");

			if(extLpn.equals(drInnerLpnSnTree.getString("ext_lpn"))){
				message = messageHelper.getAsFormat("wms.msg.2028", innerLpn, extLpn);
				throw new BusinessException(message);
			}
			// The outer LPN already hangs directly under the inner LPN, so packing would create a
			// cycle.
			if(innerLpn.equals(drExtLpnSnTree.getString("ext_lpn"))){
				message = messageHelper.getAsFormat("wms.msg.0294",innerLpn);
				throw new BusinessException(message);
			}
			//内外部lpn 在同一树中
			if(extLpnTopSnTreeNode.equals(innerLpnTopSnTreeNode)){
				// Both LPNs are in the same tree. A lower node level means the inner LPN is above
				// the outer one, so it gets the same message as the direct-parent case above.
				if(innerLpnSnNodeLevel < extLpnSnNodeLevel){//树的层级小，为装箱LPN的子节点
					message = messageHelper.getAsFormat("wms.msg.0294",innerLpn);
				}else {
					message = messageHelper.getAsFormat("wms.msg.1090",extLpn,innerLpn);
				}
				throw new BusinessException(message);
			}
		}

		//内部LPN的上层节点下存在多个子节点时,需要输入数量
		if(drInnerLpnSnTree != null ){
			String innerLpnTopTreeNode = drInnerLpnSnTree.getString("node_path").split("\\.")[1];
			DataRow querySnTree = new DataRowImpl();
			querySnTree.setString("sn_tree_node", innerLpnTopTreeNode);
			DataTable innerLpnTopSnChildTable = bsLpnCommonService.getChildSnTreeNodeForCurrentNode(querySnTree);
			String[] lpnRparentNodes = drInnerLpnSnTree.getString("node_path").split("\\.");
			boolean hasNearChildNode = false;
			// Walks the ancestors of the inner LPN from the top node down to its direct parent,
			// skipping the last path element, which is the inner LPN itself. For example,
			// node_path R.A.B.C splits into [R, A, B, C], so only A and B are checked.
			for(int i = 1; i < lpnRparentNodes.length - 1; i++){
				long nearChildNodeNum  = 0;
				String snTreeNode = lpnRparentNodes[i];
				DataRow snTreeRow = (DataRow) innerLpnTopSnChildTable.stream().filter((dataRow) -> snTreeNode.equals(dataRow.getString("sn_tree_node")))
						.findFirst().orElse(new DataRowImpl());
				// Counts the rows in the top node's child table whose ext_lpn is this ancestor's
				// lpn. More than one such child means the inner LPN holds only part of the
				// ancestor's quantity, so the user has to enter that quantity.
				nearChildNodeNum = innerLpnTopSnChildTable.stream().filter((dataRow) ->
						dataRow.existsAndNotEmpty("ext_lpn") && snTreeRow.getString("lpn").equals(dataRow.getString("ext_lpn"))).count();
				if(nearChildNodeNum > 1){
					hasNearChildNode = true;
					break;
				}
			}
			if(hasNearChildNode){
				params.setString("need_input_lpn_r_qty","y");
			}
		}

		DataRow drInnerLpnReg = new DataRowImpl();
		drInnerLpnReg.setString("lpn", innerLpn);
		drInnerLpnReg = checkHelper.checkData("bs_lpn_reg", drInnerLpnReg,0L);

		//内部lpn库存
		DataRow drInnerLpnStock = new DataRowImpl();
		drInnerLpnStock.setString("org_code", orgCode);
		drInnerLpnStock.setString("lpn", innerLpn);
		drInnerLpnStock = checkHelper.checkData("bs_lpn_stock", drInnerLpnStock,140737488356352L);

		// An LPN without its own stock row is accepted only if it hangs under another LPN in the
		// tree. It is then checked against its top LPN's stock as a non-top LPN, and it takes the
		// top LPN's quantity.
		if(drInnerLpnStock == null){
			//内部LPN在有效的树中，选取最顶层来验证
			String querySnTree = "select 1 from bs_sn_tree where org_code = :org_code and lpn = :inner_lpn and ext_lpn is not null";
			// The :inner_lpn bind value comes from params, so inner_lpn must already be set there.
			if(!masterDaoHelper.hasData(querySnTree,params)){
				if(drInnerLpnReg != null && Integer.valueOf(2).equals(drInnerLpnReg.getInt("lpn_type"))){
					message = messageHelper.getAsFormat("wms.msg.0291",innerLpn);
				}else {
					message = checkHelper.getColumnUndefinedMsg(DataRowImpl.create().setString("lpn",innerLpn), new String[]{"lpn"});
				}
				throw new BusinessException(message);
			}else{
				DataRow drTopLpnStock = this.getTopLpnStockByCurLpn(innerLpn, orgCode);
				this.checkLpnStockAttribute(params,innerLpn,false,drTopLpnStock);
				innerLpnQty = drTopLpnStock.getNumeric("lpn_qty");
			}

		}else{
			// A stock row of type 2 is rejected with the same message as a combined registration.
			if(Integer.valueOf(2).equals(drInnerLpnStock.getInt("lpn_type"))){
				message = messageHelper.getAsFormat("wms.msg.0291",innerLpn);
				throw new BusinessException(message);
			}

			// In this branch isTopLpn stays false, so the cached row is marked is_top_lpn n even
			// when its top LPN is itself.
			if(Integer.valueOf(3).equals(drInnerLpnStock.getInt("lpn_lock_type"))){//挂件LPN
				if(null == drInnerLpnSnTree){
					message = messageHelper.getAsFormat("wms.msg.0272",innerLpn);
					throw new BusinessException(message);
				}
				DataRow drTopLpnStock = this.getTopLpnStockByCurLpn(innerLpn, orgCode);
				this.checkLpnStockAttribute(params,innerLpn,drTopLpnStock.getString("lpn").equals(innerLpn),drTopLpnStock);
				innerLpnQty = drTopLpnStock.getNumeric("lpn_qty");
			}else{
				// A tree row without ext_lpn is the root of its own tree. Its top stock is checked
				// as a top LPN.
				if(drInnerLpnSnTree != null){
					//已挂在其他LPN下的不能装入外部LPN中
					if(drInnerLpnSnTree.existsAndNotEmpty("ext_lpn")){
						message = messageHelper.getAsFormat("wms.msg.0272",innerLpn);
						throw new BusinessException(message);
					}
					DataRow drTopLpnStock = this.getTopLpnStockByCurLpn(innerLpn, orgCode);
					this.checkLpnStockAttribute(params,innerLpn,true,drTopLpnStock);
					innerLpnQty = drTopLpnStock.getNumeric("lpn_qty");
				}else{
					this.checkLpnStockAttribute(params,innerLpn,true,drInnerLpnStock);
					innerLpnQty = drInnerLpnStock.getNumeric("lpn_qty");
				}
				isTopLpn = true;
			}
		}

		// When need_input_lpn_r_qty is set, the inner LPN is not cached here. checkInputLpnRqty
		// caches it later with the quantity that was entered.
		if(params.notExistsOrIsEmpty("need_input_lpn_r_qty") || "n".equals(params.getString("need_input_lpn_r_qty"))) {
			//LPN通过所有的校验后加入缓存表中
			DataRow drInnerLpn = DataRowImpl.create()
					.setString("lpn", innerLpn)
					.setInt("lpn_type", 1)
					.setNumeric("lpn_qty", innerLpnQty);
			if(isTopLpn){
				drInnerLpn.setString("is_top_lpn", "y");
			}else{
				drInnerLpn.setString("is_top_lpn", "n");
			}
			this.addInnerLpn(params, drInnerLpn);
		}
	}

	/**
	 * 用于检查内部LPN库存数量是否足够
	 */
	public void checkInputLpnRqty(DataRow params){
		checkHelper.checkParams(params, new String[]{"org_code","ext_lpn","inner_lpn","lpn_r_qty"},3L);
		String message = "";

		String orgCode = params.getString("org_code");
		String lpnR = params.getString("inner_lpn");
		BigDecimal lpnRqty = params.getNumeric("lpn_r_qty");
		checkHelper.checkNumberDataRow(params, "lpn_r_qty", messageHelper.getColumn("lpn_qty"), 512L);

		DataRow curLpnTopLpnStock = this.getTopLpnStockByCurLpn(lpnR, orgCode);
		String lpnOo = curLpnTopLpnStock.getString("lpn");
		BigDecimal lpnOoQty = curLpnTopLpnStock.getNumeric("lpn_qty");

		// Entering exactly the top LPN's quantity is allowed. For example, with a top quantity of
		// 10, an entry of 10 passes and 12 throws.
		if(NumberUtils.greater(lpnRqty,lpnOoQty)){
			message = messageHelper.getAsFormat("wms.msg.0621",lpnR,lpnOo,lpnOoQty);
			throw new BusinessException(message);
		}

		//LPN通过所有的校验后加入缓存表中
		DataRow drInnerLpn = DataRowImpl.create()
				.setString("lpn", lpnR)
				.setInt("lpn_type", 1)
				.setNumeric("lpn_qty", lpnRqty)
				.setString("is_top_lpn", "n");
		this.addInnerLpn(params, drInnerLpn);

	}
}
