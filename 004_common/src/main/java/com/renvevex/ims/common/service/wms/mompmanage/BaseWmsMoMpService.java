/*
 * Validates and prepares the parameter row for the steps of work-order material preparation, and
 * builds per-order lookup rows that later steps read back from the same params.
 * checkStepSelectMoCode fills in display defaults, runs the subclass production-line and order
 * checks, and then copies the order's attributes into params. checkStepSelectMtrlTable records the
 * chosen material row as sel_* values, which getMoMtrllocData uses to find the location row.
 * Several helpers lazily create case-sensitive DataRows under fixed params keys (mn_mtrl_rel_data,
 * mo_mtrl_out_rel_data, pcb_and_aux_use_row and others), so totals and tags build up across calls
 * on one params object. The SQL builders share the temp_mo CTE from addTempQuerySql, which must be
 * appended first.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.producemanage.SmtPreTranService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工单备料服务基类
 */

public class BaseWmsMoMpService extends BaseWmsMpService{
	@Autowired
	protected WmsMoQueueAndVmStoreService wmsMoQueueAndVmStoreService;
	
	/**
	 * Supplies the first-batch table that getOtherMoToCurrentMoMpData merges with bs_mn_lpn rows.
	 */
	@Autowired
	protected SmtPreTranService smtPreTranService;

	/**
	 * Returns the constant 10 as the wave reference type for every subclass that does not override
	 * it again.
	 */
	@Override
	protected int getWaveRefType() {
		return 10;
	}	
	
	/**
	 * The steps run in a fixed order. Defaults come first so later checks see them; then come the
	 * production-line, order, device and sub-location checks, then the store checks. Order
	 * attributes are copied into params only at the end, so the line and order checks see the
	 * caller's values rather than the order's. In this base class the production-line step always
	 * throws, so a subclass must override checkStepSelectMoCodeForPl and
	 * checkStepSelectMoCodeForMo.
	 */
	public void checkStepSelectMoCode(DataRow params){
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3L);
		// StringUtils.join of {0,1,3} with "," yields the string "0,1,3", which becomes the
		// default material preparation status filter when the caller sends none.
		if(params.notExistsOrIsEmpty("show_mtrl_mp_stat"))
			params.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[]{ 0, 1, 3 }, ","));
		// 默认按物料升序
		if(params.notExistsOrIsEmpty("ob_rute"))
			params.setString("ob_rute", "mtrl_code");
		// 默认不是重工待备
		if(params.notExistsOrIsEmpty("is_rework_mp"))
			params.setString("is_rework_mp", "n");
		
		// 检查生产线
		checkStepSelectMoCodeForPl(params);
		// 检查工单
		DataRow bsMoRow = checkStepSelectMoCodeForMo(params);
		// The device and sub-location are checked only when supplied; the sub-location query also
		// binds dev_code, so it runs after the device check.
		checkStepSelectMoCodeForDevCode(params);
		checkStepSelectMoCodeForSubCode(params);
		
		// mn_code is set to the raw mo_code before the store check reads params; setMoAttrToParams
		// later overwrites mn_code with the order row's mo_code.
		if(params.existsAndNotEmpty("store_code")){			
			params.setString("mn_code", params.getString("mo_code"));
			checkHelper.checkData("bs_store", params, 2425353L);
		}
		if(params.existsAndNotEmpty("storesub_code")){
			checkHelper.checkData("bs_storesub", params, 9L);
		}
		
		// 把mo信息放到参数里
		setMoAttrToParams(params, bsMoRow);
		// The extension hook runs last, when params already hold the order's phase, customer,
		// product and type values.
		checkStepSelectMoCodeAfter(params);
	}
	
	/**
	 * A caller-supplied pl_code is kept and only falls back to the order's value. mn_code and
	 * ref_code both become the order code, and getMoMtrllocData later queries by ref_code.
	 * Customer, product and supplier default to blank rather than being left missing.
	 */
	protected void setMoAttrToParams(DataRow params, DataRow bsMoRow) {
		params.setString("phase_code", bsMoRow.getString("phase_code"));
		if(params.notExistsOrIsEmpty("pl_code"))
			params.setString("pl_code", bsMoRow.getString("pl_code"));
		params.setString("mn_code", bsMoRow.getString("mo_code"));
		params.setString("ref_code", bsMoRow.getString("mo_code"));
		params.setString("mo_grp", bsMoRow.getString("mo_grp"));
		params.setString("is_complex_mo", bsMoRow.getString("is_complex_mo"));
		params.setString("cust_code",  getStringOrDefaultBlank(bsMoRow, "cust_code"));
		params.setString("prod_code",  getStringOrDefaultBlank(bsMoRow, "prod_code"));
		params.setString("sup_code",  getStringOrDefaultBlank(bsMoRow, "sup_code"));
		params.setInt("mo_omtrl_type", bsMoRow.getInt("mo_omtrl_type"));
		params.setInt("mo_type", bsMoRow.getInt("mo_type"));
		params.setInt("fl_rule", bsMoRow.getInt("fl_rule"));
	}

	/**
	 * Requires a bs_mo_mtrlloc row for the same org, device, order and sub-location; without one
	 * it raises wms.msg.0594 with device, sub-location and order as arguments.
	 */
	protected void checkStepSelectMoCodeForSubCode(DataRow params) {
		if(params.existsAndNotEmpty("sub_code")){
			String sql = "select 1 \n"
					+"from bs_mo_mtrlloc \n"
					+"where org_code=:org_code and dev_code=:dev_code and mo_code =:mo_code \n"
					+"and sub_code=:sub_code";
			if(!masterDaoHelper.hasData(sql, params)) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0594", 
						params.getString("dev_code"), params.getString("sub_code"),params.getString("mo_code")));
			}
		}
	}

	/**
	 * A missing dev_code is not an error here; bs_dev is checked only when a device is supplied.
	 */
	protected void checkStepSelectMoCodeForDevCode(DataRow params) {
		if(params.existsAndNotEmpty("dev_code")) {
			checkHelper.checkData("bs_dev", params, 1099511627785L);
		}
	}
	
	/**
	 * 选择工单后执行的额外检查，供子类扩展
	 *
	 * @param params
	 */
	protected void checkStepSelectMoCodeAfter(DataRow params) {}
	
	/**
	 * The base implementation always throws with the override message, so any subclass that
	 * reaches checkStepSelectMoCode must provide its own production-line check.
	 */
	protected void checkStepSelectMoCodeForPl(DataRow params) {
		throw new BusinessException(getOverrideFuncExceptionMsg("checkStepSelectMoCodeForPl"));
	}

	/**
	 * Must be overridden to validate the order and return its bs_mo row; checkStepSelectMoCode
	 * passes that row to setMoAttrToParams.
	 */
	protected DataRow checkStepSelectMoCodeForMo(DataRow params) {
		throw new BusinessException(getOverrideFuncExceptionMsg("checkStepSelectMoCodeForMo"));
	}

	/**
	 * Keeps a duplicate-free list of order codes under mo_list. The first call creates and stores
	 * the list; later calls append to the list read back from params without calling setObject
	 * again. Example: calls with A, B, A leave [A, B].
	 */
	protected void setMoCodeList(DataRow params, String moCode) {
		List<String> moCodes = new ArrayList<>();
		if(params.exists("mo_list")){
			moCodes = (List<String>) params.getObject("mo_list",List.class);
			if(!moCodes.contains(moCode)) moCodes.add(moCode);
		}else{
			 moCodes.add(moCode);
			params.setObject("mo_list",moCodes);
		}
	}
	
	/**
	 * Returns null when setMoCodeList has never run for these params. addPcbAndAuxUseRowData
	 * iterates the result directly, so at least one setMoCodeList call must come first.
	 */
	protected List<String> getMoCodeList(DataRow params) {
		return (List<String>) params.getObject("mo_list",List.class);
	}

	/**
	 * Queries bsService for every order in mo_list and overwrites any cached tag, whereas
	 * isPcbCanMpForMo and isAuxCanMpForMo query only on a cache miss. Keys are built from amo_code
	 * with the suffix pcb or aux, exactly as those methods build them, so they read the values
	 * stored here.
	 */
	protected void addPcbAndAuxUseRowData(DataRow params) {
		DataRow pcbAndAuxUseRow = this.getPcbAndAuxUseRow(params);
		List<String> moCodeList = this.getMoCodeList(params);
		for(String moCode : moCodeList) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("aorg_code", params.getString("org_code"));
			checkParams.setString("amo_code", moCode);
			String pcbUseKey = this.getKey(checkParams, new String[] { "amo_code" }, "pcb");
			DataRow pcbRow = bsService.bsGetPcbCanUseTag(checkParams);
			pcbAndAuxUseRow.setInt(pcbUseKey, pcbRow.getInt("pcb_tag"));
			String auxUseKey = this.getKey(checkParams, new String[] { "amo_code" }, "aux");
			DataRow auxRow = bsService.bsGetAuxCanUseTag(checkParams);
			pcbAndAuxUseRow.setInt(auxUseKey, auxRow.getInt("aux_tag"));
		}
	}
	
	/**
	 * Lazily creates the case-sensitive tag cache in params, so all tag methods share one row per
	 * params object.
	 */
	private DataRow getPcbAndAuxUseRow(DataRow params) {
		if(params.notExists("pcb_and_aux_use_row"))
			params.setObject("pcb_and_aux_use_row", CaseSensitiveDataRowImpl.create());
		return params.getObject("pcb_and_aux_use_row", DataRow.class);
	}

	/**
	 * Returns true only when the cached or freshly fetched pcb_tag equals 1; any other value,
	 * including 2, gives false. A miss queries bsService once and stores the tag, so repeated
	 * calls for the same order reuse it.
	 */
	protected boolean isPcbCanMpForMo(DataRow params,  String moCode) {
		DataRow pcbAndAuxUseRow = this.getPcbAndAuxUseRow(params);
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("aorg_code",  params.getString("org_code"));
		checkParams.setString("amo_code",  moCode);
		String pcbUseKey = this.getKey(checkParams, new String[] { "amo_code" }, "pcb");
		if(pcbAndAuxUseRow.notExists(pcbUseKey)) {
			DataRow pcbRow = bsService.bsGetPcbCanUseTag(checkParams);
			pcbAndAuxUseRow.setInt(pcbUseKey, pcbRow.getInt("pcb_tag"));
		}
		return pcbAndAuxUseRow.getInt(pcbUseKey) == 1;
	}
	
	/**
	 * Same caching scheme as isPcbCanMpForMo, but for aux_tag under the key with the aux suffix.
	 */
	protected boolean isAuxCanMpForMo(DataRow params,  String moCode) {
		DataRow pcbAndAuxUseRow = this.getPcbAndAuxUseRow(params);
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("aorg_code",  params.getString("org_code"));
		checkParams.setString("amo_code",  moCode);
		String auxUseKey = this.getKey(checkParams, new String[] { "amo_code" }, "aux");
		if(pcbAndAuxUseRow.notExists(auxUseKey)) {
			DataRow auxRow = bsService.bsGetAuxCanUseTag(checkParams);
			pcbAndAuxUseRow.setInt(auxUseKey, auxRow.getInt("aux_tag"));
		}
		return pcbAndAuxUseRow.getInt(auxUseKey) == 1;
	}
	
	/**
	 * 设置工单批次子料与物料关系
	 *
	 * @param params - 存放关系行 mn_mtrl_rel_data
	 * @param row - 需要添加的行
	 *        DataRow key
	 * 			{mn_code}_{main_code}_{mtrl_code} + tn_qty - 需要用量
	 * 			{mtrl_code}_{sku_code} - 物料SKU需要量
	 * 			{mn_code}_{main_code} - 主料需要量
	 * 			{mo_code}_{main_code}_{mtrl_code}_{sku_code} - 每一行物料的需要量
	 * 			{mn_code}_{main_code} + mtrl_grp - 物料组的物料列表
	 * 			{mn_code}_{main_code} + not_merge - = y的话，说明该主料不能再与其他主料合并
	 * 
	 */
	protected void setMnMtrlRelationData(DataRow params, DataRow row) {
		// Reuses the relation row already stored in params, or stores a new one, so every call on
		// the same params adds to one shared row.
		String key = "mn_mtrl_rel_data";
		DataRow mnMtrlRelDataRow = CaseSensitiveDataRowImpl.create();
		if(params.exists(key))
			mnMtrlRelDataRow = params.getObject(key, DataRow.class);
		else
			params.setObject(key, mnMtrlRelDataRow);
		
		// tn_qty is set, not added, so a later row with the same order, main material and material
		// replaces the earlier value.
		String moTnQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
		mnMtrlRelDataRow.setNumeric(moTnQtyKey, row.getNumeric("tn_qty"));
		
		// Each row's mn_qty is passed to addQtyToRow under three keys of growing detail: material
		// plus SKU, order plus main material, and order plus main, material and SKU.
		BigDecimal mnQty = row.getNumeric("mn_qty");
		String mtrlSkuKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});
		this.addQtyToRow(mnMtrlRelDataRow, mtrlSkuKey, mnQty);
		
		String moMainQtyKey = this.getKey(row, new String[]{"mn_code", "main_code"});
		this.addQtyToRow(mnMtrlRelDataRow, moMainQtyKey,mnQty);
		
		String moMainMtrlSkuQtyKey = this.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
		this.addQtyToRow(mnMtrlRelDataRow, moMainMtrlSkuQtyKey,mnQty);
		
		// Group data is recorded only when params carry mo_grp. The material list for each order
		// and main material is stored once and then extended in place, skipping duplicates.
		// not_merge is only ever set to y, so once one row marks a main material as not mergeable
		// it stays that way for these params.
		if(params.existsAndNotEmpty("mo_grp")) {
			// 记录同一主料下物料组的物料
			String moMtrlGrpKey = this.getKey(row, new String[]{"mn_code", "main_code"},"mtrl_grp");
			List<String> mtrlCodes = new ArrayList<>();
			if(mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
				mtrlCodes =  (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
			}else
				mnMtrlRelDataRow.setObject(moMtrlGrpKey, mtrlCodes);			
			if(!mtrlCodes.contains(row.getString("mtrl_code")))
				mtrlCodes.add(row.getString("mtrl_code"));
			
			if("y".equals(row.getString("not_merge"))) {
				String moMainNotMergeKey = this.getKey(row, new String[]{"mn_code", "main_code"},"not_merge");
				mnMtrlRelDataRow.setString(moMainNotMergeKey, "y");
			}
		}
	}
	
	/**
	 * 获取生产主批物料整体关系行
	 *
	 * @param params - 参数
	 * @return mnMtrlRelationDataRow
	 * 
	 */
	protected DataRow getMnMtrlRelationDataRow(DataRow params) {
		// Lazily creates mn_mtrl_rel_data; setMnMtrlRelationData fills the same key and
		// calcCurMoMnMtrlQty reads it.
		DataRow mnMtrlRelDataRow = CaseSensitiveDataRowImpl.create();
		if(params.exists("mn_mtrl_rel_data"))
			return params.getObject("mn_mtrl_rel_data", DataRow.class);
		else
			params.setObject("mn_mtrl_rel_data", mnMtrlRelDataRow);
		
		return params.getObject("mn_mtrl_rel_data", DataRow.class);
	}
	
	/**
	 * 确保参数中存在工单位置关系行 mo_mtrlloc_rel_data
	 */
	protected void setMoMtrllocRelationData(DataRow params, DataRow row) {
		String key = "mo_mtrlloc_rel_data";
		DataRow moMtrllocRelDataRow =  CaseSensitiveDataRowImpl.create();
		if(params.exists(key)) moMtrllocRelDataRow = params.getObject(key, DataRow.class);
		else params.setObject(key, moMtrllocRelDataRow);
	}
	
	/**
	 * Same lazy-create pattern as getMnMtrlRelationDataRow, applied to mo_mtrlloc_rel_data.
	 */
	protected DataRow getMoMtrllocRelationData(DataRow params) {
		String key = "mo_mtrlloc_rel_data";		
		DataRow moMtrllocRelDataRow =  CaseSensitiveDataRowImpl.create();
		if(params.exists(key))
			return params.getObject(key, DataRow.class);
		else params.setObject(key, moMtrllocRelDataRow);
		return params.getObject(key, DataRow.class);
	}

	/**
	 * 按生产批次物料条码累计出库数量关系 mo_mtrl_out_rel_data
	 *
	 * @param params - 存放关系行
	 * @param row - 生产批次物料条码，计算出的 out_qty 会写回该行
	 */
	protected void setMoMtrlOutRelationData(DataRow params, DataRow row) {
		// Every figure below is the LPN's out quantity, passed to addQtyToRow under keys of
		// different granularity, so one container holds per-SKU, per-position, per-main-material
		// and per-device figures at once.
		String key = "mo_mtrl_out_rel_data";
		DataRow moMtrlOutRelDataRow =  CaseSensitiveDataRowImpl.create();
		if(params.exists(key)) moMtrlOutRelDataRow = params.getObject(key, DataRow.class);
		else params.setObject(key, moMtrlOutRelDataRow);
		
		// Out quantity is the initial LPN quantity minus the returned quantity; for example,
		// lpn_init_qty 100 and bk_qty 30 give 70. It is written back to the row before the zero
		// check, so callers see out_qty even for LPNs that add nothing. A result of exactly zero
		// ends the method after that write; a negative result is not zero and is still recorded.
		BigDecimal outQty = NumberUtils.subtract(row.getNumeric("lpn_init_qty"), row.getNumeric("bk_qty"));
		row.setNumeric("out_qty", outQty);	
		
		// 出库数量为0时不记录
		if(NumberUtils.equal(outQty, BigDecimal.ZERO)) return;
		
		// 物料SKU出库数量
		String mtrlSkuKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});
		this.addQtyToRow(moMtrlOutRelDataRow, mtrlSkuKey, outQty);
		
		//到位置上料的实际拣货数
		String locMtrlOutQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", 
				"sub_code", "pos_code", "main_code", "mtrl_code"});
		this.addQtyToRow(moMtrlOutRelDataRow, locMtrlOutQtyKey, outQty);
		
		// 位置上物料的条码数
		String locMtrlOutLpnCountKey = this.getKey(row, new String[]{"mo_code", "dev_code", 
		"sub_code", "pos_code", "main_code", "mtrl_code"},"lpn_count" );
		// Counts LPNs rather than quantity: each LPN with a non-zero out quantity passes one to
		// addQtyToRow under the lpn_count key for its position and material.
		this.addQtyToRow(moMtrlOutRelDataRow, locMtrlOutLpnCountKey, BigDecimal.ONE);
		
		// 每个位置上的子料实际取用数-主料整体
		String locMainOutQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", 
		"sub_code", "pos_code","main_code"});
		this.addQtyToRow(moMtrlOutRelDataRow, locMainOutQtyKey, outQty);
		
		// 条码备料状态为1、2、6时标记位置
		String locMainOutMpOrOnlineQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", 
		"sub_code", "pos_code", "main_code"}, "mp_or_online");
		// lpn_mp_stat values 1, 2 and 6 set the position flag to y. The flag is never reset here,
		// so a single such LPN marks the position for all later reads.
		boolean isMpOrRackOrStayChange = row.getInt("lpn_mp_stat") == 1 
				|| row.getInt("lpn_mp_stat") == 2 
				|| row.getInt("lpn_mp_stat") == 6;
		if(isMpOrRackOrStayChange)
			moMtrlOutRelDataRow.setString(locMainOutMpOrOnlineQtyKey, "y");
	
		//主料物料SKU实际数量
		String moMtrlSkuOutQtyKey = this.getKey(row, new String[]{"mo_code", "main_code", 
				"mtrl_code", "sku_code"});
		this.addQtyToRow(moMtrlOutRelDataRow, moMtrlSkuOutQtyKey, outQty);
		
		//主料实际数量-物料
		String moMtrlOutQtyKey = this.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
		this.addQtyToRow(moMtrlOutRelDataRow, moMtrlOutQtyKey, outQty);		
		
		//主料实际数量-主料整体
		String moMainOutQtyKey = this.getKey(row, new String[]{"mo_code", "main_code"});
		this.addQtyToRow(moMtrlOutRelDataRow, moMainOutQtyKey, outQty);	
		
		//设备上主料物料数量
		String trayLocMtrlOutQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", 
				"main_code", "mtrl_code"} , "tray");
		// The keys with the tray suffix leave out sub_code and pos_code, so they total per device
		// rather than per position.
		this.addQtyToRow(moMtrlOutRelDataRow, trayLocMtrlOutQtyKey, outQty);	
		
		//设备上主料整体数量
		String trayLocMainOutQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", 
				"main_code"}, "tray");
		this.addQtyToRow(moMtrlOutRelDataRow, trayLocMainOutQtyKey, outQty);
		
		// Device-level counterpart of the position flag, set under the same status condition.
		String locMainOutMpOrOnlineTrayQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", 
				"main_code"}, "mp_or_online_tray");
		if(isMpOrRackOrStayChange)
			moMtrlOutRelDataRow.setString(locMainOutMpOrOnlineTrayQtyKey, "y");
	}
	
	/**
	 * Lazily creates mo_mtrl_out_rel_data, so readers get an empty row rather than null before any
	 * LPN has been recorded.
	 */
	protected DataRow getMoMtrlOutRelationData(DataRow params) {
		String key = "mo_mtrl_out_rel_data";		
		if(params.notExists(key))
			params.setObject(key, CaseSensitiveDataRowImpl.create());
		return params.getObject(key, DataRow.class);
	}
	
	@Override
	public void checkStepSelectMtrlTable(DataRow params) {
		// The selected table row drives everything below: its order, material, main material and
		// location become the sel_* values in params.
		DataRow selRow = this.getSelectTableRow(params);
		// 选中行的工单与当前工单不同时，重新检查工单
		if(!StringUtils.equals(selRow.getString("mo_code"), params.getString("mo_code"))) {
			// Switching orders reruns the full order check with the selected row's order;
			// not_check_mo_pl is set to y first so it is present in params during that rerun.
			params.setString("mo_code", selRow.getString("mo_code"));
			params.setString("not_check_mo_pl", "y");
			this.checkStepSelectMoCode(params);
		} else if(params.existsAndNotEmpty("mo_code")) {
			// When the row belongs to the current order, only the bs_mo record is checked again.
			checkHelper.checkData("bs_mo", params, 145409L);
		}
		// A stock row with a null LPN and only the material code lets checkMnMtrlExists validate
		// the material against the order without any barcode.
		DataRow bsLpnStockRow = new DataRowImpl();
		bsLpnStockRow.setNull("lpn");
		bsLpnStockRow.setString("mtrl_code", selRow.getString("mtrl_code"));
		bsLpnStockRow.setString("org_code", params.getString("org_code"));
		this.checkMnMtrlExists(params, bsLpnStockRow);
		params.setString("mtrl_code", selRow.getString("mtrl_code"));
		params.setString("main_code", selRow.getString("main_code"));
		params.setString("sel_wp_code", selRow.getString("wp_code"));
		if(selRow.exists("wu_code"))
			params.setString("sel_wu_code", selRow.getString("wu_code"));
		params.setString("sel_dev_code", selRow.getString("dev_code"));
		// When the selected row has no sub-location or position, the value comes from
		// getMoMtrllocData. That method returns bs_mo_mtrlloc_row if it is already cached in
		// params, and otherwise queries with the current sel_* values.
		if(selRow.notExistsOrIsEmpty("sub_code"))
			params.setString("sel_sub_code", this.getMoMtrllocData(params).getString("sub_code"));
		else
			params.setString("sel_sub_code", selRow.getString("sub_code"));
		if(selRow.notExistsOrIsEmpty("pos_code"))
			params.setString("sel_pos_code", this.getMoMtrllocData(params).getString("pos_code"));
		else
			params.setString("sel_pos_code", selRow.getString("pos_code"));
		// The selected material's mg_type is stored for later steps. After that the cached
		// location row is removed, so the next getMoMtrllocData call queries with the new
		// selection.
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
		params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
		// 清除缓存的工单位置行
		params.remove("bs_mo_mtrlloc_row");
	}
	
	/**
	 * 添加临时工单 temp_mo 的查询
	 */
	protected void addTempQuerySql(DataRow params, StringBuilder query) {
		// Opens a WITH clause, so it must be the first text in the builder; callers then append
		// further CTEs starting with a comma, or the main select. bof_date is the earliest
		// created_date over all selected orders, through the empty over() window, and
		// addQueryMoMtrllocMpworkSkuSql uses it as a lower date bound.
		query.append("with temp_mo as(\n");
		query.append("    select org_code ,mo_code ,phase_code ,wplan_code ,erp_mo ,mo_type ,prod_code ,cust_code ,p_qty ,init_pbdate ,init_pedate \n");
		query.append("    ,sup_code ,cal_res_type ,tp_code ,mo_stat ,mo_mp_stat ,mo_mp_bdate ,mo_mp_edate \n");
		query.append("    ,mtrl_mp_stat ,mo_omtrl_type ,is_over ,mo_grp ,is_bonded ,is_prochk ,is_cancel \n");
		query.append("    ,fl_rule ,rcv_type ,rcv_stat ,include_pos ,is_tf_lock ,is_complex_mo ,complex_mo_code \n");
		query.append("    ,vm_store_code ,is_mtrlover ,label_temp_code\n");
		query.append("    ,min(created_date) over() bof_date from bs_mo where org_code =:org_code \n");
		// With mo_grp the CTE covers every order of the group; otherwise it covers only mo_code.
		if(params.existsAndNotEmpty("mo_grp"))
			query.append("and mo_grp =:mo_grp\n");
		else
			query.append("and mo_code =:mo_code\n");
		// Cancelled orders, finished orders and orders with mo_stat 4 are excluded from every
		// query built on temp_mo.
		query.append("and is_cancel='n' and is_over='n' and mo_stat <>4\n");
		query.append(")\n");
	}
	
	/**
	 * 获取其他工单备到当前工单的位置数据，放入 other_mo_mp_data
	 */
	protected void getOtherMoToCurrentMoMpData(DataRow params) {
		// Only org_code and mo_code are copied, and only when non-blank, so the first-batch lookup
		// sees no other params.
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, new String[] { "org_code", "mo_code" });
		DataTable dataTable = this.getTyMoFristBlTable(checkParams);
		StringBuilder query = new StringBuilder();
		query.append("select mtrl_code ,dev_code_t ,sub_code_t ,pos_code_t,pos_type \n");
		query.append("from bs_mn_lpn\n");
		query.append("where org_code =:org_code and mn_code_t =:mo_code\n");
		query.append("and lpn_mp_stat =6\n");
		// LPNs of other orders whose target order (mn_code_t) is this order and whose lpn_mp_stat
		// is 6 are appended to the first-batch rows.
		DataTable otherDataTable = masterDaoHelper.select(query.toString(), params);
		if(otherDataTable.isNotEmpty())
			dataTable.addRows(otherDataTable.getRows());
		DataRow otherMoMpDataRow = CaseSensitiveDataRowImpl.create();
		if(dataTable.isNotEmpty()) {
			dataTable.forEach(row -> {
				String key;
				// Rows with pos_type 2 are keyed by material and target device only, so they match
				// any sub-location and position on that device; other rows need the full key of
				// material, device, sub-location and position.
				if(2 == row.getInt("pos_type"))
					key = this.getKey(row, new String[] { "mtrl_code", "dev_code_t" });
				else
					key = this.getKey(row, new String[] { "mtrl_code", "dev_code_t", "sub_code_t", "pos_code_t" });
				otherMoMpDataRow.setString(key, "y");
			});
		}
		// The result is stored even when nothing was found, so later readers get an empty row
		// instead of a missing key.
		params.setObject("other_mo_mp_data", otherMoMpDataRow);
	}
	
	private DataTable getTyMoFristBlTable(DataRow params) {
		return smtPreTranService.getTyMoFristBlTable(params);
	}
	
	/**
	 * 在生产需求表找不到对应的物料时，抛出对应的异常
	 *
	 * @param params - mn_code, dev_code, sub_code, is_rework_mp
	 */
	protected void throwMoMpMnMtrlDtTableNullException(DataRow params) {
		// Every path ends in a BusinessException. The message depends on three things: rework mode
		// (is_rework_mp y), which of dev_code and sub_code are present, and
		// showAllMoDateTableInfo, which picks between the two variants of each case. A sub_code
		// without a dev_code falls into the order-only messages; for example, rework with only
		// sub_code gives wms.msg.1203 or wms.msg.0586.
		String moCode = this.getStringOrDefaultBlank(params, "mn_code");
		String devCode = this.getStringOrDefaultBlank(params, "dev_code");
		String subCode = this.getStringOrDefaultBlank(params, "sub_code");
		if("y".equals(this.getStringOrDefaultBlank(params, "is_rework_mp"))){
			if(params.existsAndNotEmpty("dev_code")&&params.existsAndNotEmpty("sub_code")) {
				if(this.showAllMoDateTableInfo(params)) throw new BusinessException(messageHelper.getAsFormat("wms.msg.1205", moCode, devCode, subCode));
				else throw new BusinessException(messageHelper.getAsFormat("wms.msg.1212", moCode, devCode, subCode));
			} else if(params.existsAndNotEmpty("dev_code")&& params.notExistsOrIsEmpty("sub_code")) {
				if(this.showAllMoDateTableInfo(params)) throw new BusinessException(messageHelper.getAsFormat("wms.msg.1206", moCode, devCode));
				else throw new BusinessException(messageHelper.getAsFormat("wms.msg.1213", moCode, devCode));
			} else {
				if(this.showAllMoDateTableInfo(params)) throw new BusinessException(messageHelper.getAsFormat("wms.msg.1203", moCode));
				else throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586", moCode));
			}
		}
		
		// Outside rework mode a separate set of messages is used, with the same split on device
		// and sub-location.
		if(params.existsAndNotEmpty("dev_code") && params.existsAndNotEmpty("sub_code")) {
			if(this.showAllMoDateTableInfo(params)) throw new BusinessException(messageHelper.getAsFormat("wms.msg.1208", moCode, devCode, subCode));			
			else throw new BusinessException(messageHelper.getAsFormat("wms.msg.1209", moCode, devCode, subCode));
		} else if(params.existsAndNotEmpty("dev_code") && params.notExistsOrIsEmpty("sub_code")) {
			if(this.showAllMoDateTableInfo(params)) throw new BusinessException(messageHelper.getAsFormat("wms.msg.1210", moCode, devCode));
			else throw new BusinessException(messageHelper.getAsFormat("wms.msg.1215", moCode, devCode));
		} else {
			if(this.showAllMoDateTableInfo(params)) throw new BusinessException(messageHelper.getAsFormat("wms.msg.1204", moCode));			
			else throw new BusinessException(messageHelper.getAsFormat("wms.msg.0585", moCode));
		}
	}
	
	/**
	 * Only the exact string y counts; a missing or empty value, or any other value, returns false.
	 */
	protected boolean isBackMo(DataRow params) {
		//是否是退料
		if(params.existsAndNotEmpty("is_back_mo") && "y".equals(params.getString("is_back_mo"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * 工单锁定后3分钟内不允许操作
	 *
	 * @param moRow - bs_mo
	 */
	protected void checkMoIsTfLock(DataRow moRow) {
		// Applies only when is_tf_lock is y and tf_lock_date is set. The lock date plus three
		// minutes is compared with the server time. A lock at T checked at T plus 2 minutes throws
		// wms.msg.0869; at exactly T plus 3 minutes after() is false and the check passes.
		if("y".equals(moRow.getString("is_tf_lock"))
				&& moRow.existsAndNotNull("tf_lock_date")) {
			Date afterDate = DateTimeUtils.addMinutes(moRow.getDate("tf_lock_date"), 3);
			if(afterDate.after(masterDaoHelper.getServerDateTime(true)))
				throw new BusinessException(
						messageHelper.getAsFormat("wms.msg.0869", moRow.getString("mo_code")));			
		}
	}
	
	protected void checkMoMpPcbAttr(DataRow params,DataRow bsMtrlDto) {
		// mtrl_spcl 4 is checked against the PCB tag and 5 against the auxiliary tag; other values
		// pass. bsService is queried directly, not through the cache that isPcbCanMpForMo uses.
		// When the tag is 2, the order's bom_side decides: side 1 reports side 2's display name in
		// wms.msg.0870, side 2 reports side 1's, and side 0 does not throw.
		int mtrlSpcl = bsMtrlDto.getInt("mtrl_spcl");
		if(4 == mtrlSpcl) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("aorg_code", params.getString("org_code"));
			checkParams.setString("amo_code", params.getString("mo_code"));
			DataRow pcbRow = bsService.bsGetPcbCanUseTag(checkParams);
			if(pcbRow.getInt("pcb_tag") == 2) {
				int bomSide = this.getMoBomSide(params);
				if(1 == bomSide)
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0870",
									bsMtrlDto.getString("mtrl_code"),
									columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl),
									columnMapHelper.getColumnValueName("bom_side", 2)));
				else if(2 == bomSide)
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0870",
							bsMtrlDto.getString("mtrl_code"),
							columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl),
							columnMapHelper.getColumnValueName("bom_side", 1)));
			}
		}
		if(5 == mtrlSpcl) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("aorg_code", params.getString("org_code"));
			checkParams.setString("amo_code", params.getString("mo_code"));
			DataRow auxRow = bsService.bsGetAuxCanUseTag(checkParams);
			if(auxRow.getInt("aux_tag") == 2) {
				int bomSide = this.getMoBomSide(params);
				if(1 == bomSide)
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0870",
									bsMtrlDto.getString("mtrl_code"),
									columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl),
									columnMapHelper.getColumnValueName("bom_side", 2)));
				else if(2 == bomSide)
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0870",
							bsMtrlDto.getString("mtrl_code"),
							columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl),
							columnMapHelper.getColumnValueName("bom_side", 1)));
			}
		}
	}
	
	/**
	 * Returns 0 both when the order has no bs_mo_smt row, since the CASE maps the null bom_side to
	 * 0, and when the order itself is not found.
	 */
	private int getMoBomSide(DataRow params) {
		String sql = "select case when b.bom_side is null then 0 else b.bom_side end bom_side\n" + 
				"from bs_mo a\n" + 
				"left join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" + 
				"where a.org_code=:org_code  and a.mo_code=:mo_code";
		DataRow oneRow = masterDaoHelper.selectOne(sql, params);
		if(oneRow == null)
			return 0;
		else
			return oneRow.getInt("bom_side");
	}	
	
	/**
	 * Cached per params in bs_mo_mtrlloc_row, so the first successful lookup is reused until a
	 * caller removes it. The query matches mo_code against ref_code, which setMoAttrToParams
	 * fills, plus main_code, mtrl_code and the sel_* values from checkStepSelectMtrlTable;
	 * sel_wp_code filters only when non-empty.
	 */
	protected DataRow getMoMtrllocData(DataRow params){
		if(params.existsAndNotNull("bs_mo_mtrlloc_row"))
			return params.getObject("bs_mo_mtrlloc_row", DataRow.class);
		
		StringBuilder query = new StringBuilder();
		query.append("select mtrlloc_id,org_code,mo_code,mtrl_code,main_code,is_main,dosage,sku_code \n");
		query.append(",wp_code,dev_code,sub_code,pos_code,pos_type,fbl_cmp,pl_code\n");
		query.append("from bs_mo_mtrlloc\n");
		query.append("where org_code=:org_code and mo_code =:ref_code and main_code=:main_code\n");
		if(params.existsAndNotEmpty("sel_wp_code"))
			query.append("and wp_code=:sel_wp_code\n");
		query.append("and dev_code=:sel_dev_code and sub_code=:sel_sub_code and pos_code=:sel_pos_code and mtrl_code=:mtrl_code\n");
		
		DataRow oneRow = masterDaoHelper.selectOne(query.toString(), params);
		// No match throws wms.msg.0887 with the names and values of the columns that were
		// searched, so the message shows exactly which location is missing.
		if(oneRow==null) {
			DataRow columnParams = DataRowImpl.create();
			columnParams.setString("org_code", params.getString("org_code"));
			columnParams.setString("mo_code", params.getString("ref_code"));
			columnParams.setString("wp_code", params.getString("sel_wp_code"));
			columnParams.setString("dev_code", params.getString("sel_dev_code"));
			columnParams.setString("sub_code", params.getString("sel_sub_code"));
			columnParams.setString("pos_code", params.getString("sel_pos_code"));
			columnParams.setString("mtrl_code", params.getString("mtrl_code"));				
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0887",
					checkHelper.getColumnNameAndValue(columnParams, new String[] { "org_code","mo_code",  "wp_code", "dev_code",  "sub_code" ,"pos_code","mtrl_code"})));
		}
		params.setObject("bs_mo_mtrlloc_row", oneRow);
		return oneRow;
	}
	
	/**
	 * is_msd is copied into params before any early exit, so callers see it even for materials
	 * that are not moisture-sensitive. Only materials whose is_msd is not n and whose mg_type is 1
	 * go further.
	 */
	protected void autoOperateMsdMtrl(DataRow params, DataRow lpnStockRow) {
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
		params.setString("is_msd", mtrlRow.getString("is_msd"));
		
		if("n".equals( mtrlRow.getString("is_msd"))) return;		
		if(1 != mtrlRow.getInt("mg_type"))return;
		// msd_stat 4 is handled with no phase or strategy check, and checkDisposePackOrThc runs
		// before disposePackOrThc with the same org and LPN id.
		if(4 == lpnStockRow.getInt("msd_stat")) {
			DataRow msdParams = DataRowImpl.create();
			msdParams.setString("org_code", lpnStockRow.getString("org_code"));
			msdParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
			wmsMsdManageService.checkDisposePackOrThc(msdParams);
			wmsMsdManageService.disposePackOrThc(msdParams);
			return;
		}
		// Without phase_code the phase strategy cannot be read, so the remaining automatic
		// handling is skipped.
		if(params.notExistsOrIsEmpty("phase_code")) return;
		
		String wmsp0035 = wmsStrategyService.getPhasePrmMsdAutoPartStrategy(params, null, null);
					
		// Automatic handling needs strategy wmsp0035 to include 1 and the LPN's msd_stat to be 0
		// or 3; any other status is left as is.
		boolean isAutoUnPack = BsUtils.includeElement(wmsp0035, new Object[] {1}) && (0 == lpnStockRow.getInt("msd_stat")
				|| 3 == lpnStockRow.getInt("msd_stat"));
		if(isAutoUnPack) {
			DataRow msdParams = DataRowImpl.create();
			msdParams.setString("org_code", lpnStockRow.getString("org_code"));
			msdParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
			wmsMsdManageService.checkDisposePackOrThc(msdParams);
			wmsMsdManageService.disposePackOrThc(msdParams);
		}	
	}

	
	/**
	 * 处理mn_lpn的信息
	 *
	 * @param saveParams
	 * @param insertBsMnLpnRow
	 */
	@Override
	protected void addBsMnLpnDtoAfter(DataRow saveParams, DataRow insertBsMnLpnRow) {
		// Runs only for saves that carry an order. getMoMtrllocData needs ref_code, main_code,
		// mtrl_code and the sel_* values already in saveParams. wp_code is written both to the new
		// row and back into saveParams.
		if(saveParams.existsAndNotEmpty("mo_code")){			
			DataRow moMtrllocRow = this.getMoMtrllocData(saveParams);
			insertBsMnLpnRow.setString("wp_code", moMtrllocRow.getString("wp_code"));
			insertBsMnLpnRow.setString("wu_code", this.getStringOrDefaultBlank(saveParams, "wu_code"));
			saveParams.setString("wp_code", moMtrllocRow.getString("wp_code"));
			insertBsMnLpnRow.setObject("sku_code", moMtrllocRow.getString("sku_code"));
			
			// is_cmp_sku is y only when the location has a SKU and that SKU equals stock_sku_code;
			// a blank location SKU gives n.
			if(moMtrllocRow.existsAndNotEmpty("sku_code") && 
					moMtrllocRow.getString("sku_code").equals(this.getStringOrDefaultBlank(saveParams, "stock_sku_code")))
				insertBsMnLpnRow.setString("is_cmp_sku", "y");
			else 
				insertBsMnLpnRow.setString("is_cmp_sku", "n");
			
			// New LPN records start at lpn_mp_stat 1. The location's non-blank fields are then
			// copied onto the row, so wp_code is written a second time from the same source.
			insertBsMnLpnRow.setInt("lpn_mp_stat", 1);
			BsUtils.copyNotBlankValue(moMtrllocRow, insertBsMnLpnRow, 
					new String[] { "pl_code","main_code", "is_main", "wp_code",
							"dev_code", "sub_code", "pos_code","pos_type"});
			// MES saves carry their own state in mes_* params; each value is copied only when
			// present, and the row keeps its existing value otherwise.
			if("y".equals(this.getStringOrDefaultBlank(saveParams, "is_mes"))) {
				if(saveParams.existsAndNotEmpty("mes_is_wrqueue"))
					insertBsMnLpnRow.setString("is_wrqueue", saveParams.getString("mes_is_wrqueue"));
				if(saveParams.existsAndNotNull("mes_mp_stat_t"))
					insertBsMnLpnRow.setObject("mp_stat_t", saveParams.getObject("mes_mp_stat_t"));
				if(saveParams.existsAndNotNull("mes_is_rcv"))
					insertBsMnLpnRow.setObject("is_rcv", saveParams.getObject("mes_is_rcv"));
				if(saveParams.existsAndNotNull("mes_rcv_by"))
					insertBsMnLpnRow.setObject("rcv_by", saveParams.getObject("mes_rcv_by"));
				if(saveParams.existsAndNotNull("mes_rcv_date"))
					insertBsMnLpnRow.setObject("rcv_date", saveParams.getObject("mes_rcv_date"));
				// When an outgoing QC status is sent, a bs_mn_lpn_qc row is inserted for the new
				// mn_inc. It starts from the old record's QC row if checkData finds one, otherwise
				// from n and zero defaults; the out_qc fields from params then overwrite it.
				// insertBsMnLpnRow must therefore already hold mn_inc.
				if(saveParams.existsAndNotNull("mes_out_qc_stat")) { //过QC 
					DataRow oldMnIncRow =  DataRowImpl.create();
					oldMnIncRow.setObject("mn_inc", saveParams.getObject("mes_old_mn_inc"));
					DataRow copyRow = checkHelper.checkData("bs_mn_lpn_qc", oldMnIncRow, 0L);
					DataRow qcAddRow = DataRowImpl.create();
					if(copyRow != null)  qcAddRow.addAll(copyRow);
					else {
						qcAddRow.setObject("is_online_chk", "n");
						qcAddRow.setObject("online_chk_qty", BigDecimal.ZERO);
						qcAddRow.setObject("online_chk_qlty", 0);
						qcAddRow.setObject("in_qc_stat", 0);
					}					
					qcAddRow.setObject("mn_inc", insertBsMnLpnRow.getObject("mn_inc"));
					qcAddRow.setObject("out_qc_code", saveParams.getObject("mes_out_qc_code"));
					qcAddRow.setObject("out_qc_stat", saveParams.getObject("mes_out_qc_stat"));
					qcAddRow.setObject("out_qc_by", saveParams.getObject("mes_out_qc_by"));
					qcAddRow.setObject("out_qc_date", saveParams.getObject("mes_out_qc_date"));
					masterDaoHelper.insertTable("bs_mn_lpn_qc", qcAddRow);
				}
			} 
		}
	}

	/**
	 * 工单组条码不能使用时的处理，供子类扩展
	 */
	protected void throwMoGrpNotUseLpn(DataRow lpnStockRow, DataRow params, String sku) {
		
	}
	
	/**
	 * 拆条码前设置打印类型
	 *
	 * @param params - 参数
	 * @param splitParams - 拆分参数
	 */
	@Override
	protected void saveBySplitLpnBefore(DataRow params, DataRow splitParams) {
		// Acts only when print_type is non-empty, and resets it to empty first. It becomes new
		// only when isMgTypeForLpn is true and phase_code is set, and goes back to empty if
		// not_ims_not_create_new_lpn is already present or strategy wmsp0042 is 1. In the second
		// case the flag is written to params, so a later split with the same params skips the
		// strategy lookup and keeps print_type empty.
		if(splitParams.existsAndNotEmpty("print_type")) {
			splitParams.setString("print_type", "");
			if(this.isMgTypeForLpn() && params.existsAndNotEmpty("phase_code")) {
				splitParams.setString("print_type", "new");		
				if(params.existsAndNotEmpty("not_ims_not_create_new_lpn")) {
					splitParams.setString("print_type", "");
				}else { 
					int wmsp0042 = wmsStrategyService.getPhasePrmOutLabelControlModelStrategy(params, null, null);
					if(1 == wmsp0042) {
						splitParams.setString("print_type", "");
						params.setString("not_ims_not_create_new_lpn", "y");
					}						
				}								
			}
		}
	}
	
	/**
	 * 设置出库检验属性前使用的策略值
	 */
	@Override
	protected DataRow setIsOutQcAttrBefore() {
		// Builds a new row on each call, with wmsp0029 and wmsp0036 both fixed at 1 instead of
		// read from strategy.
		DataRow strategyValueRow = DataRowImpl.create();
		strategyValueRow.setInt("wmsp0029", 1);
		strategyValueRow.setInt("wmsp0036", 1);
		return strategyValueRow;
	}
	
	protected Collection<DataRowImpl> orderByResultList(final DataRow params, final Collection<DataRowImpl> showMoMtrllocDtList) {
		// Every sort orders by mo_code first (blank when missing) so rows of one order stay
		// together, then by the column that ob_rute names. pos_code sorts by device and then by
		// numeric pos_seq, not by pos_code itself, and storeloc_code puts missing locations last.
		// An ob_rute outside the five handled values returns the input collection itself,
		// unsorted; otherwise a new list is returned.
		final String obRuteType = this.getStringOrDefaultBlank(params, "ob_rute");
		if (StringUtils.equals(obRuteType, "mtrl_code"))
			return showMoMtrllocDtList.stream().sorted(Comparator.comparing(row -> getStringOrDefaultBlank((DataRow) row, "mo_code"))
					.thenComparing(row -> ((DataRow) row).getString("mtrl_code"))).collect(Collectors.toList());

		if (StringUtils.equals(obRuteType, "pos_code"))
			return showMoMtrllocDtList.stream().sorted(Comparator.comparing(row -> getStringOrDefaultBlank((DataRow) row, "mo_code"))
					.thenComparing(row -> ((DataRow) row).getString("dev_code"))
					.thenComparing(row -> ((DataRow) row).getNumeric("pos_seq")))
					.collect(Collectors.toList());
		if (StringUtils.equals(obRuteType, "storeloc_code"))
			return showMoMtrllocDtList.stream().sorted(Comparator.comparing(row -> getStringOrDefaultBlank((DataRow) row, "mo_code"))
					.thenComparing(row -> (String) ((DataRow) row).getObject("storeloc_code"),
							Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
		if (StringUtils.equals(obRuteType, "wp_code"))
			return showMoMtrllocDtList.stream().sorted(Comparator.comparing(row -> getStringOrDefaultBlank((DataRow) row, "mo_code"))
					.thenComparing(row -> ((DataRow) row).getString("wp_code"))).collect(Collectors.toList());
		if (StringUtils.equals(obRuteType, "wu_code"))
			return showMoMtrllocDtList.stream().sorted(Comparator.comparing(row -> getStringOrDefaultBlank((DataRow) row, "mo_code"))
					.thenComparing(row -> ((DataRow) row).getString("wu_code"))).collect(Collectors.toList());
		
		return showMoMtrllocDtList;
	}
	
	/**
	 * Hook that defaults to false; subclasses override it.
	 */
	protected boolean isCalcWholeData() {
		return false;
	}
		
	/**
	 * 获取整个批次所有的备料条码信息
	 *
	 * @param params
	 * @return
	 */
	protected DataTable getAllMoMtrlOutData(DataRow params) {
		// Built on temp_mo, so it covers every order of the group when mo_grp is set. The inner
		// join to bs_mtrl drops LPNs whose material has no master row, and the trailing condition
		// comes from addBsMnLpnHalfYearQuery with the bs_mn_lpn prefix.
		StringBuilder query = new StringBuilder();
		this.addTempQuerySql(params, query);
		query.append("select bs_mn_lpn.mn_inc ,bs_mn_lpn.org_code ,bs_mn_lpn.mn_code ,bs_mn_lpn.mn_src_type ,bs_mn_lpn.mn_out_by\n");
		query.append(",bs_mn_lpn.lpn_id ,bs_mn_lpn.lpn ,bs_mn_lpn.main_code,bs_mn_lpn.is_main,bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_mn_lpn.lotno \n");
		query.append(",bs_mn_lpn.lpn_mp_stat ,bs_mn_lpn.lpn_out_stat ,bs_mn_lpn.lpn_init_qty ,bs_mn_lpn.bk_qty,bs_mn_lpn.remain_qty\n");
		query.append(",bs_mn_lpn.wp_code ,bs_mn_lpn.wu_code ,bs_mn_lpn.dev_code ,bs_mn_lpn.sub_code ,bs_mn_lpn.pos_code \n");
		query.append(",bs_mtrl.mg_type ,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl\n");
		query.append("from bs_mn_lpn\n");
		query.append("inner join temp_mo on temp_mo.org_code=bs_mn_lpn.org_code and bs_mn_lpn.mn_code =temp_mo.mo_code\n");
		query.append("inner join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code\n");
		query.append(this.addBsMnLpnHalfYearQuery(params, "where bs_mn_lpn."));
		return masterDaoHelper.select(query.toString(), params);
	}
		
	/**
	 * 按条码的物料和SKU选出匹配的行
	 *
	 * @param lpnStockRow - 条码
	 * @param mtrlCodeColecctMap - 按物料分组的行
	 * @param isCompareSku - 是否比较SKU
	 * @return 匹配的行
	 */
	protected DataRowImpl setNewSelectRowForPackLpn(DataRow lpnStockRow, 
			Map<String, List<DataRowImpl>> mtrlCodeColecctMap, boolean isCompareSku){
		// An exact material-plus-SKU match returns at once, even if it comes after rows already
		// judged usable. Otherwise, when the material uses SKUs and isCompareSku is true, each
		// candidate SKU is checked with bsGetDiffSkuValue, and an empty result marks it usable.
		// The answer is cached per target and source SKU key, so a repeated SKU is queried once.
		// The first usable row wins, else the first row of the list; for example, with rows [S1,
		// S2, S3] and LPN SKU S3, S3 is returned even if S1 was usable.
		String orgCode =  lpnStockRow.getString("org_code");
		String mtrlCode =  lpnStockRow.getString("mtrl_code");
		String isUseSku =  lpnStockRow.getString("is_use_sku");
		// A material with no entry, or with an empty list, cannot be matched and raises
		// wms.msg.1221 with the LPN.
		if( mtrlCodeColecctMap.get(mtrlCode)==null){
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1221",  lpnStockRow.getString("lpn")));
		}else{			
			List<DataRowImpl> list = mtrlCodeColecctMap.get(mtrlCode);
			if (list.isEmpty())
				throw new BusinessException(
						messageHelper.getAsFormat("wms.msg.1221", lpnStockRow.getString("lpn")));
			
			List<DataRowImpl> canUseSkuList = new ArrayList<>();
			DataRow existsRow = CaseSensitiveDataRowImpl.create();
			for(DataRowImpl row : list) {
				if(this.getKey(lpnStockRow, new String[] {"mtrl_code","sku_code"}).equals(
						this.getKey(row, new String[] {"mtrl_code","sku_code"}))){
					return row;
				}
				
				if("y".equals(isUseSku) && isCompareSku) {
					DataRow inParams = DataRowImpl.create();
					inParams.setString("aorg_code", orgCode);
					inParams.setString("amtrl_code", mtrlCode);
					inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
					inParams.setString("ato_sku_code", getStringOrDefaultBlank(row,"sku_code"));
					String key = this.getKey(inParams, new String[] { "ato_sku_code", "afm_sku_code" });
					if(existsRow.exists(key)) {
						if("y".equals(existsRow.getString(key)))
							canUseSkuList.add(row);
					}else {
						DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
						if(skuDataTable.isEmpty()) {
							canUseSkuList.add(row);
							existsRow.setString(key, "y");
						}else
							existsRow.setString(key, "n");
					}
				}				
			}
			if(canUseSkuList.isEmpty())
				return list.get(0);
			return canUseSkuList.get(0);
		}			
	}
	
	/**
	 * 选择条码备料出库方式之后
	 *
	 * @param params
	 */
	public void checkStepSelectLpnMpOutWay(DataRow params){
		// For a new packed LPN, materials with mtrl_spcl 2 or 3 and moisture-sensitive materials
		// may not be split: the selected out quantity must equal the old LPN quantity, with
		// missing values counted as zero. For example, old_lpn_qty 500 and select_out_qty 200
		// throw wms.msg.1336 or wms.msg.1337.
		if("new_pack_lpn".equals(params.getString("lpn_mp_out_way"))) {
			DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
			if((3 == bsMtrlRow.getInt("mtrl_spcl")||
					2 == bsMtrlRow.getInt("mtrl_spcl")) 
					&& NumberUtils.notEqual(this.getNumberOrDefaultZero(params, "old_lpn_qty"), this.getNumberOrDefaultZero(params, "select_out_qty"))){
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1336", params.getString("ext_lpn"),
						params.getString("mtrl_code"),
						columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"))));
			}
			// 湿敏物料需要全部出库
			if("y".equals(bsMtrlRow.getString("is_msd")) 
					&& NumberUtils.notEqual(this.getNumberOrDefaultZero(params, "old_lpn_qty"), this.getNumberOrDefaultZero(params, "select_out_qty"))) {			
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1337", params.getString("ext_lpn"),
						params.getString("mtrl_code")));
			}
			// is_save is set before ext_lpn is checked, so a missing ext_lpn still throws after
			// the flag has been written.
			params.setString("is_save", "y");// 去到fe马上保存
			checkHelper.checkParams(params, "ext_lpn" ,3L);
		}else if("auto_print".equals(params.getString("lpn_mp_out_way"))) {
			params.setString("is_save", "y");// 去到fe马上保存
		}else {
			// Any out way other than new_pack_lpn and auto_print, including a missing one, makes
			// the front end ask for a new LPN code instead of saving.
			params.setString("is_input_new_lpn_qrcode", "y");// 前台要弹出窗输入条码
		}		
	}
	
	/** 
	 * 计算当前工单每个主料可与其他主料合并的数量
	 *
	 * @param params
	 * @param moCode - 工单
	 */
	protected void calcCurMoMnMtrlQty(DataRow params, String moCode) {
		// Requires mn_mtrl_rel_data to be filled by setMnMtrlRelationData first; missing keys read
		// as zero. For each requirement row it looks at rows of the same material under a
		// different main material with the same material-plus-SKU key, and adds their quantity to
		// this row's order-and-main-material entry in the merge row.
		boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
		
		DataRow mainMergeTnQtyRow = this.getCurMoCanMergeOtherMainRow(params);
		DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
		DataTable mnMtrlTable = this.getCurMoMnMtrlDt(params, moCode, isPointMtrl);
		Map<String, List<DataRow>> mtrlCodeCollects = (Map) mnMtrlTable.stream().collect(Collectors.groupingBy(row -> {
			return ((DataRow)row).getString("mtrl_code");}));
		DataRow mainExistsRow = CaseSensitiveDataRowImpl.create();
		for(DataRow row : mnMtrlTable.getRows()) {
			String mergeMoMainKey = this.getKey(row, new String[] {"mn_code", "main_code"});
			String compareKey = this.getKey(row, new String[] {"main_code", "mtrl_code"});
			String compareMtrlSkuKey = this.getKey(row, new String[] {"mtrl_code", "sku_code"});
			String mtrlCode = row.getString("mtrl_code");
			if(mtrlCodeCollects.get(mtrlCode) == null) continue;
			List<DataRow> list = mtrlCodeCollects.get(mtrlCode);
			// In point mode the other main material's per-SKU quantity, read under its mn_code,
			// main, material and SKU key, is added once for each matching row.
			if(isPointMtrl) {
				for(DataRow mtrlMnQtyRow : list){
					String thisKey = this.getKey(mtrlMnQtyRow, new String[] { "main_code", "mtrl_code"});
					if(!thisKey.equals(compareKey)){
						//如果物料SKU一样，说明可以共用
						String thisMtrlSkuKey = this.getKey(mtrlMnQtyRow, new String[] {"mtrl_code", "sku_code"});
						if(compareMtrlSkuKey.equals(thisMtrlSkuKey)){
							String tnQtyKey = this.getKey(mtrlMnQtyRow, new String[] {"mn_code", "main_code", "mtrl_code","sku_code"});
							this.addQtyToRow(mainMergeTnQtyRow, mergeMoMainKey, 
									this.getNumberOrDefaultZero(mnMtrlRelDataRow, tnQtyKey));
						}
					}
				}
			}else {
				// Otherwise the other main material's whole order-and-main quantity is added, but
				// only once per ordered pair of main codes. Example: mains A and B both need
				// material M with SKU S, B's total is 40 and A's is 25. A's entry grows by 40 and
				// B's by 25, and a second material shared by A and B adds nothing more.
				for(DataRow mtrlMnQtyRow : list){
					String thisKey = this.getKey(mtrlMnQtyRow, new String[] { "main_code", "mtrl_code"});
					if(!thisKey.equals(compareKey)){
						//如果物料SKU一样，说明可以共用
						String thisMtrlSkuKey = this.getKey(mtrlMnQtyRow, new String[] {"mtrl_code", "sku_code"});
						if(compareMtrlSkuKey.equals(thisMtrlSkuKey)){
							String existsKey = row.getString("main_code")+"-"+mtrlMnQtyRow.getString("main_code");
							if(mainExistsRow.exists(existsKey))
								continue;
							mainExistsRow.setString(existsKey, "y");
							String moMainQtyKey = this.getKey(mtrlMnQtyRow, new String[] { "mn_code", "main_code"});
							BigDecimal moMainQty = this.getNumberOrDefaultZero(mnMtrlRelDataRow, moMainQtyKey);
							//物料数量可以合并
							this.addQtyToRow(mainMergeTnQtyRow, mergeMoMainKey, moMainQty);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses its own params built from org_code and the given moCode, not the mo_code in params. SKU
	 * is forced to null for materials that do not use SKUs, and options join only when sku_mn_qty
	 * is positive; grouping removes duplicates. Point mode keeps rows with tn_qty>0, otherwise
	 * rows with tn_qty_s>0, and rows come ordered by main material and material.
	 */
	private DataTable getCurMoMnMtrlDt(DataRow params, String moCode, boolean isPointMtrl) {
		StringBuilder query = new StringBuilder();
		query.append("select bs_mn_mtrl.org_code ,bs_mn_mtrl.mn_code ,bs_mn_mtrl.main_code ,bs_mn_mtrl.mtrl_code \n"); 
		query.append(",case when bs_mtrl.is_use_sku='n' then null else bs_mn_opts.sku_code end sku_code \n"); 
		query.append("from bs_mn_mtrl\n");
		query.append("left join bs_mtrl on bs_mn_mtrl.org_code =bs_mtrl.org_code and bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code \n");
		query.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq and bs_mn_opts.sku_mn_qty>0 \n");
		query.append("where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code=:mo_code \n");
		
		if(isPointMtrl) {
			query.append("and bs_mn_mtrl.tn_qty>0 \n");
		}else {
			query.append("and bs_mn_mtrl.tn_qty_s>0 \n");
		}
		query.append("group by bs_mn_mtrl.org_code ,bs_mn_mtrl.mn_code ,bs_mn_mtrl.main_code ,bs_mn_mtrl.mtrl_code \n");
		query.append(",case when bs_mtrl.is_use_sku='n' then null else bs_mn_opts.sku_code end \n");
		query.append("order by bs_mn_mtrl.main_code ,bs_mn_mtrl.mtrl_code  \n");
		
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code",params.getString("org_code"));
		checkParams.setString("mo_code",moCode);
		
		return masterDaoHelper.select(query.toString(), checkParams);
	}
	
	/**
	 * 获取所有工单的生产需求物料
	 *
	 * @param params
	 */
	protected DataTable getAllMoMnMtrlDt(DataRow params) {
		return wmsMnMpCountService.getAllMoMnMtrlDt(params);
	}

	/**
	 * 当前工单主料可以与其他主料合并的数量行
	 *
	 * @param params
	 * @return {mn_code}_{main_code} = 可合并数量
	 */
	
	protected DataRow getCurMoCanMergeOtherMainRow(DataRow params) {
		// Lazily creates the merge-quantity row; calcCurMoMnMtrlQty adds into this same row across
		// calls.
		String key = "cur_mo_main_can_merge_other_main_qty_row"; 
		if(params.notExists(key)){
			DataRow mainMergeTnQtyRow = CaseSensitiveDataRowImpl.create();
			params.setObject(key, mainMergeTnQtyRow);
		}
		return (DataRow) params.getObject(key, CaseSensitiveDataRowImpl.class);
	}
	
	/**
	 * Returns a SQL fragment that assumes the caller's query aliases the two tables as a and x; it
	 * treats two null SKUs as equal, which a plain = would not.
	 */
	protected String getMoMtrlStorelocCodeDataForSql(DataRow params) {
		// sku_code 同为空或相等
		return "  and ((a.sku_code is null and x.sku_code is null) or a.sku_code=x.sku_code ) \n";
	}
	
	/**
	 * 扫描lpn的sku是否在生产需求里
	 *
	 * @param saveParams
	 * @param bsLpnStockRow
	 */
	protected void selectMoMnOptsHasLpnSku(DataRow saveParams, DataRow bsLpnStockRow) {
		// An LPN without a SKU returns before is_cmp_stock_sku is touched, so any earlier value
		// stays. Otherwise the flag starts at n and becomes y when a requirement option of order
		// mn_code has the LPN's material and SKU.
		if (bsLpnStockRow.notExistsOrIsEmpty("sku_code"))
			return;
		
		saveParams.setString("is_cmp_stock_sku", "n");
		StringBuilder query = new StringBuilder();
		query.append("select 1 \n");
		query.append("from bs_mn_opts a    \n");
		query.append("inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mn_code=b.mn_code and  a.seq=b.seq \n");
		query.append("where a.sku_code=:sku_code and b.mtrl_code =:mtrl_code and a.org_code=:org_code and a.mn_code=:mn_code\n");
		
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(bsLpnStockRow, checkParams, new String[] {"sku_code","mtrl_code","org_code"});
		checkParams.setString("mn_code", saveParams.getString("mn_code"));
		
		if(masterDaoHelper.hasData(query.toString(), checkParams)) {
			saveParams.setString("is_cmp_stock_sku", "y");
		}
	}
	
	
	/**
	 * 添加查询工单位置物料SKU的sql
	 *
	 * @param query
	 */
	protected void addQueryMoMtrllocMpworkSkuSql(StringBuilder query) {
		// Appends a select that refers to temp_mo and bof_date, so addTempQuerySql must be
		// appended first. It keeps only location rows created between the earliest order date and
		// the day after current_date, and only SKUs whose SKU type has sku_type_spcl 2.
		query.append("select a.mo_code,a.mtrl_code ,a.sku_code,m.is_use_sku from bs_mo_mtrlloc a\n");
		query.append("inner join temp_mo on temp_mo.org_code=a.org_code and a.mo_code =temp_mo.mo_code\n"); 
		query.append("inner join bs_mtrl m on a.mtrl_code =m.mtrl_code and a.org_code =m.org_code\n");
		query.append("where a.org_code =:org_code \n");
		query.append("and a.created_date between temp_mo.bof_date and current_date +1\n");
		query.append("and exists (\n");
		query.append("  select 1 from bs_mtrl_sku_dt b,bs_sku_type_hd c\n");
		query.append("  where c.sku_type_spcl =2 and b.org_code =c.org_code and b.sku_type_code =c.sku_type_code \n");
		query.append("  and a.mtrl_code =b.mtrl_code and a.org_code =b.org_code and a.sku_code =b.sku_code \n");
		query.append(")\n");
		
	}

	/**
	 * 检查盲选列表是否与选择行一致，结果放入 blind_sel_row
	 *
	 * @param params - blind_list
	 */
	public void checkBlindEqualsSelectRow(DataRow params) {
		// A missing or null blind_list leaves blind_sel_row untouched, and an empty list counts as
		// a match. A non-empty list starts at n, and the hook may raise it to y, for example
		// through anyMatchSelectRow.
		if(params.notExistsOrIsNull("blind_list"))
			return;		
		List<DataRow> blindList = (List<DataRow>)params.getObject("blind_list", List.class);
		if(blindList.isEmpty()) {
			params.setString("blind_sel_row", "y");
			return;
		}
		
		params.setString("blind_sel_row", "n");
		this.checkBlindEqualsSelectRowAfter(params);
	}
	
	/**
	 * Empty in the base class, so a non-empty blind list stays at n unless a subclass overrides
	 * this.
	 */
	protected void checkBlindEqualsSelectRowAfter(DataRow params) {}
	
	/**
	 * Tries each column set of list in order, and sets blind_sel_row to y at the first set where
	 * any blind row has the same key as the selected row; with no match the value is left as it
	 * was.
	 */
	protected void anyMatchSelectRow(List<String[]> list, DataRow params) {
		DataRow selMpMtrlTableRow = this.getSelectTableRow(params);
		List<DataRow> blindList = (List<DataRow>)params.getObject("blind_list", List.class);
		for(String[] blindStr : list) {
			String compareStr = this.getKey(selMpMtrlTableRow, blindStr);
			boolean anyMatch = blindList.stream().anyMatch(row -> {
				return this.getKey(row, blindStr).equals(compareStr);
			});
			if(anyMatch) {
				params.setString("blind_sel_row", "y");
				break;
			}
		}
	}
	
	/**
	 * 一个物料号的关联主子料
	 *
	 * @param params
	 * @return
	 */
	public DataTable getOneMtrlCodeRelationAllMnMtrlDataNew(DataRow params){
		// Returns the pairs of order and main material that relate to mtrl_code within temp_mo.
		StringBuilder query = new StringBuilder();
		this.addTempQuerySql(params, query);
		
		boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);
		// Point mode returns only the pairs that list mtrl_code directly, without grouping.
		if(isPointMtrlNeed){
			query.append("select x.mn_code ,x.main_code from bs_mn_mtrl x \n");
			query.append("inner join temp_mo on temp_mo.org_code=x.org_code and x.mn_code =temp_mo.mo_code\n");//指定工单批次
			query.append("where x.mtrl_code =:mtrl_code\n");
		}else{
			// Otherwise the relation is widened by one step: temp_mtrl finds the main materials
			// that contain mtrl_code, temp_mn_mtrl collects all their materials, and the result is
			// every pair that uses any of those. Example: M is under main A, A also needs N, and
			// main B needs N; the result holds A and B, grouped to one row each.
			query.append(",temp_mtrl as (\n");
			query.append("  select bs_mn_mtrl.org_code,mn_code,main_code from bs_mn_mtrl \n");
			query.append("  inner join temp_mo on temp_mo.org_code=bs_mn_mtrl.org_code and bs_mn_mtrl.mn_code =temp_mo.mo_code\n");//指定工单批次
			query.append("  where mtrl_code =:mtrl_code\n");
			query.append(")\n");
			//查询出所有的主子料的
			query.append(",temp_mn_mtrl as (\n");
			query.append("  select bs_mn_mtrl.org_code,bs_mn_mtrl.mn_code,bs_mn_mtrl.main_code,bs_mn_mtrl.mtrl_code from bs_mn_mtrl \n");
			query.append("  inner join temp_mtrl on bs_mn_mtrl.org_code =temp_mtrl.org_code and bs_mn_mtrl.mn_code =temp_mtrl.mn_code  \n");
			query.append("  and bs_mn_mtrl.main_code =temp_mtrl.main_code\n");
			query.append(")\n");
			query.append("select bs_mn_mtrl.mn_code,bs_mn_mtrl.main_code from bs_mn_mtrl \n");
			query.append("inner join temp_mo on temp_mo.org_code=bs_mn_mtrl.org_code and bs_mn_mtrl.mn_code =temp_mo.mo_code\n");//指定工单批次
			query.append("where exists (\n");
			query.append("  select 1 from temp_mn_mtrl where temp_mn_mtrl.org_code=bs_mn_mtrl.org_code and bs_mn_mtrl.mtrl_code =temp_mn_mtrl.mtrl_code\n");
			query.append(")\n");
			query.append("group by bs_mn_mtrl.mn_code,bs_mn_mtrl.main_code\n");
		}
		return masterDaoHelper.select(query.toString(), params);
	}
	
}
