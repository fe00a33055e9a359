package com.renvevex.ims.common.service.wms.romanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Step checks for scanning against an RO by LPN. Each check throws BusinessException with a
 * message key at the first broken rule.
 */
public class WmsRoByLpnService extends BaseService {

	@Autowired
	private WmsStrategyService wmsStrategyService;
	
    /**
     * 是否采集箱号/托盘号
     * 
     * @param params
     * @return
     * true:采集箱号/托盘号
     * false:不采集箱号/托盘号
     */
	public boolean isCollectLpn(DataRow params) {
		
		// Collection defaults to on when collect_lpn is absent. Once the key exists, only "y"
		// enables it.
		String isCollectLpn = "y";
		if(params.exists("collect_lpn")) {
			isCollectLpn = DataRowUtils.getStringOrDef(params, "collect_lpn", "n");
		}
		
		// In the scan_ext_lpn step, a missing or empty collect_lpn turns collection off even
		// though the default above is "y".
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
		
		// Only an exact "y" counts. A missing or empty collect_sn means no SN scanning.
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
		
		// For RMA serial capture the quantity is fixed at one, and the positive and whole-number
		// checks are skipped.
		BigDecimal lpnQty = BigDecimal.ONE;
		
		if(params.notExistsOrIsEmpty("is_rma_sn")) {
			lpnQty = params.getNumeric("lpn_qty");
			
			if(lpnQty.compareTo(BigDecimal.ZERO) <= 0) {
				if(isCollectSn(params)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0945", lpnQty.stripTrailingZeros().toPlainString()));
				}
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0167", messageHelper.get("wms.msg.1223"), lpnQty.stripTrailingZeros().toPlainString()));
			}
			
			// With SN collection each scan must be a whole number of units. The value is compared
			// with its truncated long value: 2.5 against 2 fails, and 3.00 against 3 passes
			// because compareTo ignores scale.
			if(isCollectSn(params) && lpnQty.compareTo(new BigDecimal(lpnQty.longValue())) != 0 ) {
				if(isCollectSn(params)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0946", lpnQty.stripTrailingZeros().toPlainString()));
				}
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0193", lpnQty.stripTrailingZeros().toPlainString()));
			}
		}
		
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
		// Strategy 1 checks against what is left to receive (m_qty + g_qty - ac_qty). Any other
		// value checks against the qualified quantity (smqc_ok_qty - ac_qty). Example: m_qty 100,
		// g_qty 0 and ac_qty 30 leave 70, so scanning 80 fails.
		if(1 == ro0002) {
			//不检验合格状态
			String sql = "select mtrl_code,sum(m_qty +g_qty -ac_qty ) sub_qty from wms_ro_mtrl_dt where ro_code=:ro_code and org_code =:org_code and mtrl_code =:mtrl_code and sku_code is null group by mtrl_code";
			//sku_code
			if(StringUtils.isNotBlank(selectMtrlDtSkuCode)) {
				sql = "select mtrl_code,sum(m_qty +g_qty -ac_qty ) sub_qty from wms_ro_mtrl_dt where ro_code=:ro_code and org_code =:org_code and mtrl_code =:mtrl_code and sku_code =:sku_code group by mtrl_code";
			}
			//RO物料是否使用SKU
			if(!isMtrlUseSku(params)) {
				// When the material does not use SKU, the SKU filter is dropped and the SKU is
				// cleared, so the error message is the variant without SKU.
				sql = "select mtrl_code,sum(m_qty +g_qty -ac_qty ) sub_qty from wms_ro_mtrl_dt where ro_code=:ro_code and org_code =:org_code and mtrl_code =:mtrl_code group by mtrl_code";
				selectMtrlDtSkuCode = null;
			}
			DataRow subRow = masterDaoHelper.selectOne(sql,selParams);
			subtractNum = subRow.getNumeric("sub_qty");
			// The scanned quantity may equal the remaining amount but not exceed it.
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
				// If no detail row matches the SKU, the check falls back to all rows of the
				// material, whatever their SKU.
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
			DataTable dataTable = masterDaoHelper.select(sql,selParams);
			BigDecimal okQty = BigDecimal.ZERO;
			BigDecimal ngQty = BigDecimal.ZERO;
			// Sums over every matching detail row. Rows (ok 50, ac 20) and (ok 30, ac 0) give
			// subtractNum 60, okQty 80 and ngQty 20.
			for(DataRowImpl dtRow : (List<DataRowImpl>) (List) dataTable.getRows()) {
				subtractNum = subtractNum.add(dtRow.getNumeric("smqc_ok_qty").subtract(dtRow.getNumeric("ac_qty")));
				okQty = okQty.add(dtRow.getNumeric("smqc_ok_qty"));
				ngQty = ngQty.add(dtRow.getNumeric("ac_qty"));
			}
			// Nothing qualified: message 0164 when ac_qty is also zero, 0165 otherwise.
			if(okQty.compareTo(BigDecimal.ZERO) <= 0) {
				if(ngQty.compareTo(BigDecimal.ZERO) == 0) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0164", params.getString("mtrl_code")));
				}else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0165", params.getString("mtrl_code")));
				}
			}
			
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
		// Clears the previous scan's sn so that the value read after the RMA or product-code path
		// comes from this scan only.
		params.remove("sn");
		
		List<String> snList = new ArrayList<>();//SN集合
		List<String> snQrcodeList = new ArrayList<>();//SN_QRCODE集合
		// sn_list and sn_qrcode_list are carried in params between scans and grow together, one
		// entry per accepted SN.
		if(params.exists("sn_list")) {
			snList = params.getObject("sn_list", List.class);
			snQrcodeList = params.getObject("sn_qrcode_list", List.class);
		}
		
		// Marks this as a serial scan so checkStepScanMtrlQty uses a quantity of one. It is
		// removed again once the SN is accepted.
		params.setString("is_rma_sn", "y");// 逆卸采集序列号,无需检查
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
			// The newest detail row by created_date for this sn, as lpn or ext_lpn on the same RO,
			// decides. A scan_mode other than 1 rejects the SN.
			DataRow lpnDtRow = masterDaoHelper.selectOne(sql,params);
			if(lpnDtRow != null && 1 != lpnDtRow.getInt("scan_mode")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0192", params.getString("sn")));
			}
		}
		
		String sn = params.getString("sn");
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
			// Strategy value 1 turns the supplier check off.
			if(params.existsAndNotEmpty("sup_code") && 1 != ro0004 ) {
				//检测是否有数据，有则不在检测
				if(this.isCheckSupMtrlCode(params,ro0004)) {
					// Returning here ends the scan early: the remaining checks are skipped, the SN
					// is not added to sn_list and is_rma_sn stays set. The same applies to the
					// other early returns below.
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
				// With SKU shown but no sku_code key, the scan ends here the same way as the early
				// returns above.
				if(params.notExists("sku_code")){
					//sku不存在时不做后续检验
					return ;
				}
				this.checkMtrlSkuCode(params);
			}
			//扫码数量检查
			this.checkStepScanMtrlQty(params);
		}
		// Reached only when every check passed, so sn_list holds accepted SNs only.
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
	 * Checks LPN and SN reuse for RMA scanning and records the outcome in is_can_repeat_rma_ro.
	 */
	private void checkRoAndStockAttr(DataRow params) {
		String mtrlCode = params.getString("mtrl_code");
		// Starts from the flag passed in. The rules below can only turn it on.
		boolean isCanRepeatRmaRo = false;
		if(params.existsAndNotEmpty("is_can_repeat_rma_ro")){
			isCanRepeatRmaRo = "y".equals(params.getString("is_can_repeat_rma_ro"));
		}
		if(params.existsAndNotEmpty("lpn")){

			//获取有效的LPN库存
			DataRow bsLpnStockDto = this.getValidBsLpnStockDto(params);
			// Active stock with a positive quantity always rejects. Zero-quantity stock is
			// accepted only when reuse is allowed.
			if(bsLpnStockDto != null) {
				if(params.notExistsOrIsEmpty("rma_code")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180",params.getString("lpn")));
				}
				if(bsLpnStockDto.getNumeric("lpn_qty").compareTo(BigDecimal.ZERO) > 0) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180",params.getString("lpn")));
				}
				//可耗尽且物料与RMA一致
				if( params.existsAndNotEmpty("rma_code") && 2 == bsLpnStockDto.getInt("loc_stat")
						&& "y".equals(bsLpnStockDto.getString("is_useup")) && StringUtils.equals(bsLpnStockDto.getString("mtrl_code"),mtrlCode) ){
					// 合格状态非合格时允许再次使用
					if(1 != bsLpnStockDto.getInt("qlty_stat")){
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
			// Only rows whose RO header audit stat is not 3 count, with null treated as 0. A
			// non-standard scan mode on the same RO always rejects. On another RO it rejects
			// unless reuse is allowed or ro_lpn_stat is 4.
			DataRow lpnDtRow = masterDaoHelper.selectOne(sql,params);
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
		// The SN is checked like an LPN against stock, registration and detail rows, using only
		// the sn and org_code.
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

		// Written back as "y" or "n" so the result carries over to later steps.
		params.setString("is_can_repeat_rma_ro",isCanRepeatRmaRo?"y":"n");
	}

	/**
	 *	根据lpn_lock_type来获取可用的lpn_stock对象
	 * @param params
	 * @return
	 */
	public DataRow getValidBsLpnStockDto(DataRow params){
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock",params,140737488355328L);
		// A record with lpn_lock_type 3 is treated as having no usable stock.
		if(bsLpnStockRow != null && 3 != bsLpnStockRow.getInt("lpn_lock_type")) {
			return bsLpnStockRow;
		}
		return null;
	}

	private void checkProductSn(DataRow params) {
		
		// 取物料二维码为sn
		String snQrcode = params.getString("sn_qrcode");

		// With an LPN present, the raw QR code becomes the SN and no parsing or store check is
		// done.
		if (params.existsAndNotEmpty("lpn")){
			params.setString("sn", snQrcode);
			return ;
		}

		// The raw QR code is checked before parsing and the parsed SN after it, so both must pass.
		this.checkProductSnInStore(params,snQrcode);
		
		this.checkAndAnalysisQrcode(params);

		this.checkProductSnInStore(params,params.getString("sn"));
	}

	/**
	 * 判断sn是否在bs_sn_tree中存在，存在则报错
	 */
	public void checkLpnInBsSnTree(DataRow params,String lpn){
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
}
