/*
 * Runs a step-by-step handheld receiving dialogue that builds arrival records from scanned LPNs.
 * saveByLpn reads the current step from the request and has WmsRoByLpnService validate that step's
 * input. It then builds the next page as a PdaHtmlVo and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The request DataRow is the shared state: earlier scans
 * (rma_code, ext_lpn, lpn, sn_list, material codes, quantities) travel in it between steps, and
 * helpers set and remove flags such as not_check_before, is_lpn_require and is_check_lpn_qrcode
 * around service calls. The ro0003 collection setting and the WmsStrategyService values decide
 * which pages appear, from order and line selection through RMA, external LPN, LPN or material
 * scans and SN collection to the save, after which a success dialog, refreshed line data and a
 * history panel are returned.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsRoByLpnService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DateComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 根据外部LPN生成到货单(备件管理)
 */
public class WmsPdaRoByLpnVoService extends BaseService {

	/**
	 * Validates every step, answers isCollectSn, isCollectLpn and the material-code check
	 * questions, runs checkBeforeSave and saveByLpn, and reloads order line data; each branch of
	 * saveByLpn calls it before building a page.
	 */
	@Autowired
	private WmsRoByLpnService wmsRoByLpnService;
	
	/**
	 * Supplies the strategy numbers read in this class (ro0002, ro0004, ro0005, ro0006, the ro0003
	 * collection type and the lot-number model); for ro0004, ro0005 and ro0006 a value of 1 always
	 * skips the matching material-code prompt.
	 */
	@Autowired
	private WmsStrategyService wmsStrategyService;
	
	/**
	 * 根据外部LPN生成到货单
	 * 
	 * @param params
	 * @param result
	 * @return
	 */
	public DataRow saveByLpn(final DataRow params, final DataRow result) {
		// The step name posted by the handheld picks the branch; pages are written into result, so
		// on the normal path the method returns the same result object it was given.
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			// Each case validates first and only then builds the next page; any exception other
			// than ClientConfirmException thrown by a check or save propagates out of this method,
			// so no page is built for that request.
			switch (currentStep) {
			// The start step only builds the order-selection page; nothing is validated yet.
			case "start":
				// 到货单查询
				getPdaHtmlVoByStartStep(params, result);
				break;
			// After the order is chosen, checkRo0003ForSup may store ro0003 in params;
			// getPdaHtmlVoByStepScanFormFirst, the later scan pages and setButtonComponent all
			// read that value to choose inputs and buttons.
			case "select_ro_code":
				// 选择订单
				wmsRoByLpnService.checkStepSelectRoCode(params);
				// 按来源类型校验
				checkRo0003ForSup(params);
				getPdaHtmlVoByStepSelectMtrlTable(params, result);
				break;
			// The source-type check runs again on this request, so ro0003 is in params before
			// getPdaHtmlVoByStepScanFormFirst reads it to pick the first scan input.
			case "select_mtrl_table":
				// 选择物料明细指令，到扫描页面
				wmsRoByLpnService.checkStepSelectMtrlTable(params);
				// 按来源类型校验
				checkRo0003ForSup(params);
				getPdaHtmlVoByStepScanFormFirst(params, result);
				break;
			// After the RMA number the next page is the external LPN page when ro0003 includes 1,
			// and the LPN page otherwise.
			case "scan_rma_code":
				// 扫描RMA号
				wmsRoByLpnService.checkStepScanRmaCode(params);
				getPdaHtmlVoByStepScanRmaCodeNext(params, result);
				break;
			// After the external LPN the next page is the LPN, SN or material-code page, chosen in
			// getPdaHtmlVoByStepScanExtLpnNext from isCollectLpn and isCollectSn.
			case "scan_ext_lpn":
				// 扫描外部LPN
				wmsRoByLpnService.checkStepScanExtLpn(params);
				getPdaHtmlVoByStepScanExtLpnNext(params, result);
				break;
			// Material-code path without an LPN: code, then the attribute form, then the quantity,
			// then the save.
			case "scan_mtrl_code":
				// 扫描物料号
				wmsRoByLpnService.checkStepScanMtrlCode(params);
				getPdaHtmlVoByStepScanMtrlAttr(params, result);
				break;
			case "scan_mtrl_attr":
				// 扫描物料属性
				wmsRoByLpnService.checkStepScanMtrlAttr(params);
				getPdaHtmlVoByStepScanMtrlQty(params, result);
				break;
			// On the material path the quantity step checks and saves in the same request, then
			// returns to the material-code page for the next item.
			case "scan_mtrl_qty":
				// 扫描数量
				wmsRoByLpnService.checkBeforeSave(params);
				wmsRoByLpnService.saveByLpn(params);
				getPdaHtmlVoByStepScanMtrlQtyEnd(params, result);
				break;
			// These follow-up steps are shared by the LPN path and the SN loop, and the presence
			// of lpn_qrcode tells them apart. Example: with no lpn_qrcode and SN collection on, a
			// submitted supplier material code is checked as part of the SN loop; with an
			// lpn_qrcode it goes back through the LPN check and skipToStepScanLpnNext.
			case "scan_lpn_sup_mtrl_code":
			case "scan_lpn_cust_mtrl_code":	
			case "scan_lpn_mf_mtrl_code":
			case "scan_lpn_sku_code":
			case "scan_lpn_qty":
				// 扫描物料号后如果为收集SN
				if (params.notExistsOrIsEmpty("lpn_qrcode") && wmsRoByLpnService.isCollectSn(params)) {
					wmsRoByLpnService.checkStepScanSn(params);
					// 检查通过后的下一步
					skipToStepScanSnNext(params, result);
				} else {
					//执行直接返回step_scan_lpn，该节点对lpn扫描故不重复检查
					params.setString("is_check_lpn_qrcode", "n");
					// The flag is set only around this one check and removed after it returns, so
					// later checks in the same request do not see it.
					wmsRoByLpnService.checkStepScanLpn(params);
					params.remove("is_check_lpn_qrcode");
					// 检查通过后的下一步
					skipToStepScanLpnNext(params, result);
				}
				break;
			// The plain LPN step first rejects SN collection for source type 2, before any service
			// check runs.
			case "scan_lpn":
				checkCollectSnForSup(params);
				// 未扫描外部LPN和内部LPN且收集SN时跳转到扫描SN页面，否则检查内部LPN
				if (params.notExistsOrIsEmpty("ext_lpn") && params.notExistsOrIsEmpty("lpn_qrcode") && wmsRoByLpnService.isCollectSn(params)) {
					getPdaHtmlVoByStepScanSn(params, result);
				} else {
					wmsRoByLpnService.checkStepScanLpn(params);
					// 检查通过后的下一步
					skipToStepScanLpnNext(params, result);
				}
				break;
			// The default branch covers scan_sn and every SN-loop page named by the builders
			// below, such as scan_sn_sup_mtrl_code or scan_sn3; each submitted SN or SN follow-up
			// code is checked and then routed by skipToStepScanSnNext.
			default:
				wmsRoByLpnService.checkStepScanSn(params);
				// 检查通过后的下一步
				skipToStepScanSnNext(params, result);
				break;
			}
			return result;
		} catch (ClientConfirmException e) {
			// A confirmation raised by any check or save is turned into a confirm response built
			// from the same params and returned in place of the step page.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	/**
	 * 检查通过扫描SN后的下一步操作
	 * 
	 * @param params
	 * @param result
	 */
	private void skipToStepScanSnNext(DataRow params, DataRow result) {
		// 调取供应商物料策略
		int ro0004 = wmsStrategyService.getRoSupCheckStrategy(params, null, null);
		// 检查供应商物料号
		if (params.existsAndNotEmpty("sup_code")
				&& 1 != ro0004
				&& wmsRoByLpnService.isCheckSupMtrlCode(params, ro0004)
				) {
			// Prompts are tried in a fixed order (supplier, customer, manufacturer material code,
			// then SKU); the first one needed builds its page and returns, so at most one extra
			// code is asked per request. When none is needed, the SN count decides between another
			// SN page and the save.
			getPdaHtmlVoByStepScanLpnSupMtrlCode(params, result);
			return;
		}

		// 调取客户物料策略
		int ro0005 = wmsStrategyService.getRoCustCheckStrategy(params, null, null);
		// 检查客户物料号
		if (params.existsAndNotEmpty("cust_code")
				&& 1 != ro0005
				&& wmsRoByLpnService.isCheckCustMtrlCode(params, ro0005)
				) {
			getPdaHtmlVoByStepScanLpnCustMtrlCode(params, result);
			return;
		}

		// 调取制造商物料策略
		int ro0006 = wmsStrategyService.getRoMfCheckStrategy(params, null, null);
		// 检查制造商物料号
		if(params.existsAndNotEmpty("mf_code")
				&& 1 != ro0006
				&& wmsRoByLpnService.isCheckMfMtrlCode(params, ro0006)) {
			getPdaHtmlVoByStepScanLpnMfMtrlCode(params, result);
			return;
		}
		
		// getStringOrDef with an empty default means a missing is_show_sku_code counts as not
		// shown. SKU is asked when sku_code was never submitted, or when it is required and was
		// submitted empty; an optional SKU submitted empty is accepted.
		if("y".equals(DataRowUtils.getStringOrDef(params, "is_show_sku_code", ""))
				) {
			/* 需要判断SKU物料征集是否符合要求 */
			if (params.notExists("sku_code")) {
				getPdaHtmlVoByStepScanLpnSkuCode(params, result);
				return;
			} else if ("y".equals(params.getString("require_sku_code")) 
					&& params.existsAndIsEmpty("sku_code")) {
				getPdaHtmlVoByStepScanLpnSkuCode(params, result);
				return;
			}
		}

		// Collection is complete once sn_list holds at least lpn_qty entries. Example: lpn_qty 5
		// with 3 entries gives 3 < 5, so another SN page is built; with 5 entries the code falls
		// through to the save. When sn_list is absent no count is compared, and without an lpn or
		// without SN collection not_check_before is set to y instead.
		if (wmsRoByLpnService.isCollectSn(params) && params.existsAndNotEmpty("lpn")) {
			/*
			 * 检查通过后SN集合是否等于lpn数量，如果不相等且序列号征集那么跳转到step_scan_sn页面,继续输入
			 */
			if (params.exists("sn_list")) {
				List<String> snList = params.getObject("sn_list", List.class);
				// lpn_qty is taken as a number and truncated by intValue, so a fractional quantity
				// such as 2.5 compares as 2.
				int lpnQty = params.getNumeric("lpn_qty").intValue();
				if (snList.size() < lpnQty) {
					getPdaHtmlVoByStepScanSn(params, result);
					return;
				}
			}
		} else {
			// 扫描完LPN如果不是收集SN，则直接保存,直接填写了数量的情形
			params.setString("not_check_before", "y");
		}

		// not_check_before is removed after checkBeforeSave and before saveByLpn, so the save
		// itself never sees the flag.
		wmsRoByLpnService.checkBeforeSave(params);
		params.remove("not_check_before");
		wmsRoByLpnService.saveByLpn(params);
		getPdaHtmlVoByStepScanSnEnd(params, result);
	}

	/**
	 * 扫描SN完成后走到的步骤
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanSnEnd(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		// The step the success dialog returns to comes from what was scanned: collecting LPNs
		// gives scan_lpn; otherwise an ext_lpn gives scan_sn; otherwise a non-empty rma_code gives
		// scan_rma_code; otherwise scan_lpn. Example: ext_lpn present and isCollectLpn false gives
		// scan_sn, so setSuccessDialogComponent clears sn_qrcode.
		String currentStep = "scan_lpn";
		String lastStep = "scan_lpn";
		
		// 步骤调整为真实物料所在的步骤
		if (params.existsAndNotEmpty("rma_code")) {
			currentStep = "scan_rma_code";
		}
		if (params.exists("ext_lpn")) {
			currentStep = "scan_ext_lpn";
		}
		if(wmsRoByLpnService.isCollectLpn(params)) {
			currentStep = "scan_lpn";
		}else if(params.exists("ext_lpn")) {
			currentStep = "scan_sn";
		}
		// The previous step stays scan_lpn while the derived step is the current one;
		// select_mtrl_table is passed as the fourth step name, as on the other pages.
		vo.addStep(lastStep, currentStep, "scan_lpn", "select_mtrl_table");

		// 设置成功后操作
		setSuccessDialogComponent(params, currentStep, vo);

		// When either lpn_ro_success or hd_ro_success is non-empty after the save, a second step
		// entry moves the page to select_ro_code and the line cache is not refreshed; otherwise
		// the selected line is reloaded for display.
		if (params.existsAndNotEmpty("lpn_ro_success") || params.existsAndNotEmpty("hd_ro_success")) {
			currentStep = "select_ro_code";
			vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
		} else {
			// 设置缓存更新（返回表体，当单据信息、表体数据更新时，加载这部分数据，i:是否更新单据信息,true:更新，false:不更新）
			setUpdateCacheComponent(params, "wms_ro_mtrl_dt_table", true, vo);
		}
		// The history panel is added in every case, after the dialog and the cache parts.
		setHistoryInfoComponent(params, vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the last-operation panel from params as they stand after the save: org and order
	 * code, optional RMA and external LPN, then the lpn or, failing that, the sn, then quantity
	 * and material fields. lpn_qty must be present and numeric; stripTrailingZeros with
	 * toPlainString prints 10.000 as 10 rather than 1E+1.
	 */
	private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.ro_code"), params.getString("ro_code"));
		if (params.existsAndNotEmpty("rma_code")) {
			historyInfoComponent.addInfo(messageHelper.get("column.rma_code"),
					PdaUtils.getStringOrBlank(params, "rma_code"));
		}
		if (params.existsAndNotEmpty("ext_lpn")) {
			historyInfoComponent.addInfo(messageHelper.get("column.pack_lpn"),
					PdaUtils.getStringOrBlank(params, "ext_lpn"));
		}
		if (params.existsAndNotEmpty("lpn")) {
			historyInfoComponent.addInfo(messageHelper.get("column.lpn"), PdaUtils.getStringOrBlank(params, "lpn"));
		} else if (params.existsAndNotEmpty("sn")) {
			historyInfoComponent.addInfo(messageHelper.get("ro0003.3"), PdaUtils.getStringOrBlank(params, "sn"));
		}
		historyInfoComponent.addInfo(messageHelper.get("column.lpn_qty"),
				params.getNumeric("lpn_qty").stripTrailingZeros().toPlainString());
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
				.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
				.addInfo(messageHelper.get("column.mtrl_desc"), PdaUtils.getStringOrBlank(params, "mtrl_desc"));
		// Each sn_list entry gets its own line under the same sn column label; without a non-empty
		// lpn nothing from the list is shown.
		if(params.existsAndNotEmpty("lpn") && params.exists("sn_list")) {
			List<String> snList = params.getObject("sn_list", List.class);
			for(String sn : snList) {
				historyInfoComponent.addInfo(messageHelper.getColumn("sn"), sn);
			}
		}
		vo.addInfoComponent(historyInfoComponent);
	}

	/**
	 * 检查通过扫描LPN后的下一步操作
	 * 
	 * @param params
	 * @param result
	 */
	private void skipToStepScanLpnNext(DataRow params, DataRow result) {
		// 调取供应商物料策略
		int ro0004 = wmsStrategyService.getRoSupCheckStrategy(params, null, null);
		// 检查供应商物料号
		if (params.existsAndNotEmpty("sup_code")
				&& 1 != ro0004
				&& wmsRoByLpnService.isCheckSupMtrlCode(params, ro0004)
				){
			// Same supplier, customer and manufacturer order as the SN path; after those come the
			// quantity prompt, the SKU prompt and then either the SN page or the save, and the
			// first prompt needed ends the method.
			getPdaHtmlVoByStepScanLpnSupMtrlCode(params, result);
			return;
		}
		
		// 调取客户物料策略
		int ro0005 = wmsStrategyService.getRoCustCheckStrategy(params, null, null);
		// 检查客户物料号
		if (params.existsAndNotEmpty("cust_code")
				&& 1 != ro0005
				&& wmsRoByLpnService.isCheckCustMtrlCode(params, ro0005)
				){
			getPdaHtmlVoByStepScanLpnCustMtrlCode(params, result);
			return;
		}
		
		// 调取制造商物料策略
		int ro0006 = wmsStrategyService.getRoMfCheckStrategy(params, null, null);
		// 检查制造商物料号
		if(params.existsAndNotEmpty("mf_code")
				&& 1 != ro0006
				&& wmsRoByLpnService.isCheckMfMtrlCode(params, ro0006)
				) {
			getPdaHtmlVoByStepScanLpnMfMtrlCode(params, result);
			return;
		}
		/* 如果扫描了LPN但未输入数量，需要输入数量 */
		if (params.existsAndNotEmpty("lpn_qrcode") && params.notExists("lpn_qty")) {
			getPdaHtmlVoByStepScanLpnQty(params, result);
			return;
		}
		// When SNs are collected the quantity is asked once: only while sn_qty is absent and the
		// request is not already the scan_lpn_qty submission. The step test keeps a submitted
		// quantity page from showing again even when sn_qty is still absent, for example when the
		// field was posted as lpn_qty.
		if (wmsRoByLpnService.isCollectSn(params) && params.notExists("sn_qty") && !"scan_lpn_qty".equals(PdaUtils.getCurrentStep(params))) {
			/* 如果需要收集序列号，那么需要输入数量 */
			getPdaHtmlVoByStepScanLpnQty(params, result);
			return;
		}
		if("y".equals(params.getString("is_show_sku_code"))) {
			/* 需要判断SKU物料征集是否符合要求 */
			if (params.notExists("sku_code")) {
				getPdaHtmlVoByStepScanLpnSkuCode(params, result);
				return;
			} else if ("y".equals(params.getString("require_sku_code")) 
					&& params.existsAndIsEmpty("sku_code")) {
				getPdaHtmlVoByStepScanLpnSkuCode(params, result);
				return;
			}
		}

		// With SN collection the save waits for the SN loop; otherwise the receipt is saved in
		// this request.
		if (wmsRoByLpnService.isCollectSn(params)) {
			/* 收集序列号时需要输入SN */
			getPdaHtmlVoByStepScanSn(params, result);
		} else {
			/* 正式保存 */
			params.remove("not_check_before");
			if("scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
				params.setString("not_check_before", "y");
			}
			wmsRoByLpnService.checkBeforeSave(params);
			wmsRoByLpnService.saveByLpn(params);
			getPdaHtmlVoByStepScanLpnEnd(params, result);
		}
	}

	/**
	 * 扫描LPN完成后走到的步骤
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanLpnEnd(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		// Unlike the SN end page the current step is always scan_lpn; only the previous step
		// changes, to scan_ext_lpn when ext_lpn exists (which wins over an RMA number) or to
		// scan_rma_code.
		String currentStep = "scan_lpn";
		String lastStep = "scan_lpn";
		
		// 回退步骤调整为真实物料所在的步骤
		if (params.existsAndNotEmpty("rma_code")) {
			lastStep = "scan_rma_code";
		}
		if (params.exists("ext_lpn")) {
			lastStep = "scan_ext_lpn";
		}
		vo.addStep(lastStep, currentStep, "scan_lpn", "select_mtrl_table");

		// 设置成功后操作
		setSuccessDialogComponent(params, currentStep, vo);

		// Same switch to select_ro_code as on the SN end page when either success flag is set.
		if (params.existsAndNotEmpty("lpn_ro_success") || params.existsAndNotEmpty("hd_ro_success")) {
			currentStep = "select_ro_code";
			vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
		} else {
			// 设置缓存更新（返回表体，当单据信息、表体数据更新时，加载这部分数据，i:是否更新单据信息,true:更新，false:不更新）
			setUpdateCacheComponent(params, "wms_ro_mtrl_dt_table", true, vo);
		}
		setHistoryInfoComponent(params, vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 设置保存成功后组件
	 * 
	 * @param params
	 * @param currentStep
	 * @param vo
	 */
	private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo) {
		// Maps the step the dialog returns to onto the input it clears, so the next scan starts
		// empty. Example: scan_lpn clears lpn_qrcode, scan_mtrl_code clears mtrl_code, and any
		// step not listed, such as scan_sn, clears sn_qrcode.
		String defaultClearInputName = "";
		switch (currentStep) {
		case "scan_ext_lpn":
			defaultClearInputName = "ext_lpn";
			break;
		case "scan_rma_code":
			defaultClearInputName = "rma_code";
			break;
		case "scan_lpn":
			defaultClearInputName = "lpn_qrcode";
			break;
		case "scan_mtrl_code":
			defaultClearInputName = "mtrl_code";
			break;
		default:
			defaultClearInputName = "sn_qrcode";
			break;
		}

		// tempData carries only ro_code and org_code, and the same object is attached to whichever
		// dialog is set below.
		Params tempData = new Params();
		tempData.setString("ro_code", params.getString("ro_code"));
		tempData.setString("org_code", params.getString("org_code"));
		// The scan tip is set first; the blocks below call setDialogComponent again only when
		// lpn_ro_success or hd_ro_success is non-empty, so without either flag the page keeps the
		// scan tip.
		vo.setDialogComponent(new ScanTipComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep).addClearComponent(new String[] { defaultClearInputName })
				.setTempData(tempData));
		// Only the presence of is_pull_to_check_tip matters, not its value. With it, each success
		// flag gets a confirm dialog with two buttons named pull_to_check and pull_to_check_close;
		// without it, a plain message dialog. Every one of these dialogs goes to select_ro_code
		// and clears ro_code.
		if (params.exists("is_pull_to_check_tip")) {// 是否提示拉起质检单
			if (params.existsAndNotEmpty("lpn_ro_success")) {
				vo.setDialogComponent(new DialogComponentHandler().build()
						.setMessage(messageHelper.getAsFormat("wms.msg.0197", params.getString("ro_code")))
						.setAfterToolBtnFn("skipToStep").setSkipToStep("select_ro_code").setType("confirm").addClearComponent(new String[] { "ro_code"}).setTempData(tempData)
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("is_valid.y")).setName("pull_to_check").setTrigger("click"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("is_valid.n")).setName("pull_to_check_close").setTrigger("click"))
						.setType("confirm"));
			}
			// The two flag checks are independent; when both flags are set, the hd_ro_success
			// dialog is the last one set.
			if(params.existsAndNotEmpty("hd_ro_success")) {
				vo.setDialogComponent(new DialogComponentHandler().build()
						.setMessage(messageHelper.getAsFormat("wms.msg.0198", params.getString("ro_code")))
						.setAfterToolBtnFn("skipToStep").setSkipToStep("select_ro_code").setType("confirm").addClearComponent(new String[] { "ro_code"}).setTempData(tempData)
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("is_valid.y")).setName("pull_to_check").setTrigger("click"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("is_valid.n")).setName("pull_to_check_close").setTrigger("click"))
						.setType("confirm"));
			}
		} else {
			// 不提示是否拉起质检单
			if (params.existsAndNotEmpty("lpn_ro_success")) {
				vo.setDialogComponent(new DialogComponentHandler().build()
						.setMessage(messageHelper.getAsFormat("wms.msg.1224", params.getString("ro_code")))
						.setAfterToolBtnFn("skipToStep").setSkipToStep("select_ro_code").addClearComponent(new String[] { "ro_code"})
						.setTempData(tempData));
			}
			if(params.existsAndNotEmpty("hd_ro_success")) {
				vo.setDialogComponent(new DialogComponentHandler().build()
						.setMessage(messageHelper.getAsFormat("wms.msg.1225", params.getString("ro_code")))
						.setAfterToolBtnFn("skipToStep").setSkipToStep("select_ro_code").addClearComponent(new String[] { "ro_code"})
						.setTempData(tempData));
			}
		}
	}

	/**
	 * 扫描LPN完成后输入数量
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanLpnQty(DataRow params, DataRow result) {
		// The number field is posted as sn_qty unless an lpn exists without an lpn_qty, in which
		// case it is posted as lpn_qty. Example: lpn present and lpn_qty empty gives lpn_qty; once
		// lpn_qty is filled the same page posts sn_qty and pre-fills lpn_qty as its default.
		String labelName = "sn_qty";
		if (params.existsAndNotEmpty("lpn") && params.notExistsOrIsEmpty("lpn_qty")) {
			labelName = "lpn_qty";
		}
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new NumberComponentHandler().build()
						.setLabel(
								messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.0461")))
						.setName(labelName).setRequire("y").setFocus("y")
						.setDefaultValue(params.existsAndNotEmpty("lpn_qty") ? params.getNumeric("lpn_qty") : null)
						.setTrigger("enter").setAfterToolBtnFn("submitNextStep"));

		// sub_qty must be present and numeric on this and the other LPN-path pages; a value of
		// 3.50 is shown as 3.5.
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
				.addInfo(messageHelper.get("wms.msg.0137"),
						params.getNumeric("sub_qty").stripTrailingZeros().toPlainString(), "sub_qty")
				.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
		// The lpn line uses exists rather than existsAndNotEmpty, so an empty lpn still gets a
		// line, while each code below is shown only when non-empty.
		if (params.exists("lpn")) {
			scanInfoComponent.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn");
		}
		if (params.existsAndNotEmpty("mf_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.mf_mtrl_code"), params.getString("mf_mtrl_code"),
					"mf_mtrl_code");
		}
		if (params.existsAndNotEmpty("cust_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.cust_mtrl_code"), params.getString("cust_mtrl_code"),
					"cust_mtrl_code");
		}
		if (params.existsAndNotEmpty("sup_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sup_mtrl_code"), params.getString("sup_mtrl_code"),
					"sup_mtrl_code");
		}
		if (params.existsAndNotEmpty("sku_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("sku_code"),
					"sku_code");
		}
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn_qty";
		// The previous step is whatever step posted this request; the page names itself
		// scan_lpn_qty, which saveByLpn handles with the other follow-up steps, and scan_lpn as
		// the following step.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_mtrl_table");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描物料数量完成后走到的步骤
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanMtrlQtyEnd(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		// After a material-path save the dialog returns to scan_mtrl_code, clearing mtrl_code for
		// the next item; the previous step is fixed to scan_ext_lpn and the following one is
		// scan_mtrl_attr.
		String currentStep = "scan_mtrl_code";

		vo.addStep("scan_ext_lpn", currentStep, "scan_mtrl_attr", "select_mtrl_table");

		// 设置成功后操作
		setSuccessDialogComponent(params, currentStep, vo);

		if (params.existsAndNotEmpty("lpn_ro_success") || params.existsAndNotEmpty("hd_ro_success")) {
			currentStep = "select_ro_code";
			vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
		} else {
			// 设置缓存更新（返回表体，当单据信息、表体数据更新时，加载这部分数据，i:是否更新单据信息,true:更新，false:不更新）
			setUpdateCacheComponent(params, "wms_ro_mtrl_dt_table", true, vo);
		}
		setHistoryInfoComponent(params, vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 扫描SUP物料编码
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanLpnSupMtrlCode(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler().build()
								.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
										messageHelper.get("column.sup_mtrl_code")))
								.setName("sup_mtrl_code").setRequire("y").setFocus("y").setTrigger("enter") // 扫描条码/识别码
								.setAfterToolBtnFn("submitNextStep"));

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
				.addInfo(messageHelper.get("wms.msg.0137"),
						params.getNumeric("sub_qty").stripTrailingZeros().toPlainString(), "sub_qty")
				.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
		if (params.exists("lpn")) {
			scanInfoComponent.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn");
		}
		if (params.existsAndNotEmpty("mf_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.mf_mtrl_code"), params.getString("mf_mtrl_code"),
					"mf_mtrl_code");
		}
		if (params.existsAndNotEmpty("cust_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.cust_mtrl_code"), params.getString("cust_mtrl_code"),
					"cust_mtrl_code");
		}
		if (params.existsAndNotEmpty("sup_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sup_mtrl_code"), params.getString("sup_mtrl_code"),
					"sup_mtrl_code");
		}
		if (params.existsAndNotEmpty("sku_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("sku_code"),
					"sku_code");
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn_sup_mtrl_code";
		// On the LPN path this page is scan_lpn_sup_mtrl_code, with scan_lpn as the following
		// step.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_mtrl_table");

		// A present sn_list means the request came from the SN loop: the last sn is appended as
		// SN_<count>, and a second step entry renames the page scan_sn_sup_mtrl_code with the next
		// numbered SN page after it. Example: 2 SNs gives info key SN_2 and next step scan_sn3.
		if (params.exists("sn_list")) {
			List<String> snList = params.getObject("sn_list", List.class);
			scanInfoComponent.addInfo("SN_" + snList.size(), params.getString("sn"), "SN_" + snList.size());
			// 上个步骤是扫描SN,则增加sup_mtrl_code步骤
			int index = snList.size() + 1;
			String nextStep = "scan_sn" + index;
			currentStep = "scan_sn_sup_mtrl_code";
			vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_mtrl_table");
		}

		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描cust物料编码
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanLpnCustMtrlCode(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler().build()
								.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
										messageHelper.get("column.cust_mtrl_code")))
								.setName("cust_mtrl_code").setRequire("y").setFocus("y").setTrigger("enter") // 扫描条码/识别码
								.setAfterToolBtnFn("submitNextStep"));

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
				.addInfo(messageHelper.get("wms.msg.0137"),
						params.getNumeric("sub_qty").stripTrailingZeros().toPlainString(), "sub_qty")
				.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
		if (params.exists("lpn")) {
			scanInfoComponent.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn");
		}
		if (params.existsAndNotEmpty("mf_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.mf_mtrl_code"), params.getString("mf_mtrl_code"),
					"mf_mtrl_code");
		}
		if (params.existsAndNotEmpty("cust_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.cust_mtrl_code"), params.getString("cust_mtrl_code"),
					"cust_mtrl_code");
		}
		if (params.existsAndNotEmpty("sup_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sup_mtrl_code"), params.getString("sup_mtrl_code"),
					"sup_mtrl_code");
		}
		if (params.existsAndNotEmpty("sku_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("sku_code"),
					"sku_code");
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn_cust_mtrl_code";
		// On the LPN path this page is scan_lpn_cust_mtrl_code, returning to scan_lpn.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_mtrl_table");

		// As on the supplier page, an existing sn_list switches the page to scan_sn_cust_mtrl_code
		// and points the next step at scan_sn plus one more than the list size.
		if (params.exists("sn_list")) {
			List<String> snList = params.getObject("sn_list", List.class);
			scanInfoComponent.addInfo("SN_" + snList.size(), params.getString("sn"), "SN_" + snList.size());
			// 上个步骤是扫描SN,则增加cust_mtrl_code步骤
			int index = snList.size() + 1;
			String nextStep = "scan_sn" + index;
			currentStep = "scan_sn_cust_mtrl_code";
			vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_mtrl_table");
		}

		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描mf物料编码
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanLpnMfMtrlCode(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler().build()
								.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
										messageHelper.get("column.mf_mtrl_code")))
								.setName("mf_mtrl_code").setRequire("y").setFocus("y").setTrigger("enter") // 扫描条码/识别码
								.setAfterToolBtnFn("submitNextStep"));

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
				.addInfo(messageHelper.get("wms.msg.0137"),
						params.getNumeric("sub_qty").stripTrailingZeros().toPlainString(), "sub_qty")
				.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
		if (params.exists("lpn")) {
			scanInfoComponent.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn");
		}
		if (params.existsAndNotEmpty("mf_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.mf_mtrl_code"), params.getString("mf_mtrl_code"),
					"mf_mtrl_code");
		}
		if (params.existsAndNotEmpty("cust_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.cust_mtrl_code"), params.getString("cust_mtrl_code"),
					"cust_mtrl_code");
		}
		if (params.existsAndNotEmpty("sup_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sup_mtrl_code"), params.getString("sup_mtrl_code"),
					"sup_mtrl_code");
		}
		if (params.existsAndNotEmpty("sku_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("sku_code"),
					"sku_code");
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn_mf_mtrl_code";
		// On the LPN path this page is scan_lpn_mf_mtrl_code, returning to scan_lpn.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_mtrl_table");

		// As on the supplier page, an existing sn_list switches the page to scan_sn_mf_mtrl_code;
		// with 4 SNs the info key is SN_4 and the next step scan_sn5.
		if (params.exists("sn_list")) {
			List<String> snList = params.getObject("sn_list", List.class);
			scanInfoComponent.addInfo("SN_" + snList.size(), params.getString("sn"), "SN_" + snList.size());
			// 上个步骤是扫描SN,则增加mf_mtrl_code步骤
			int index = snList.size() + 1;
			String nextStep = "scan_sn" + index;
			currentStep = "scan_sn_mf_mtrl_code";
			vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_mtrl_table");
		}

		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}
	
	/**
	 * 征集SKU物料编码
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanLpnSkuCode(DataRow params, DataRow result) {
		// SKU is required only when require_sku_code is y; otherwise an empty submission is
		// allowed, and the skip methods then accept it because sku_code now exists, even though
		// empty.
		boolean requireSkuCode = "y".equals(params.getString("require_sku_code"));
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler().build().setLabel(
								messageHelper.getAsFormat("common.ui.pda.pleasescan",
										messageHelper.get("column.sku_code")))
								.setName("sku_code")
								.setRequire(requireSkuCode ? "y" : "n").setFocus("y").setTrigger("enter") // 扫描条码/识别码
								.setAfterToolBtnFn("submitNextStep"));

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
				.addInfo(messageHelper.get("wms.msg.0137"),
						params.getNumeric("sub_qty").stripTrailingZeros().toPlainString(), "sub_qty")
				.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
		if (params.exists("lpn")) {
			scanInfoComponent.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn");
		}
		if (params.existsAndNotEmpty("mf_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.mf_mtrl_code"), params.getString("mf_mtrl_code"),
					"mf_mtrl_code");
		}
		if (params.existsAndNotEmpty("cust_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.cust_mtrl_code"), params.getString("cust_mtrl_code"),
					"cust_mtrl_code");
		}
		if (params.existsAndNotEmpty("sup_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sup_mtrl_code"), params.getString("sup_mtrl_code"),
					"sup_mtrl_code");
		}
		if (params.existsAndNotEmpty("sku_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("sku_code"),
					"sku_code");
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn_sku_code";
		// On the LPN path the page is scan_lpn_sku_code; inside the SN loop it becomes
		// scan_sn_sku_code below.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_mtrl_table");

		if (params.exists("sn_list")) {
			List<String> snList = params.getObject("sn_list", List.class);
			
			scanInfoComponent.addInfo("SN_" + snList.size(), params.getString("sn"), "SN_" + snList.size());
			// 上个步骤是扫描SN,则增加sku_code步骤
			int index = snList.size() + 1;
			String nextStep = "scan_sn" + index;
			currentStep = "scan_sn_sku_code";
			vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_mtrl_table");
		}

		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描完物料属性后，下一步征集数量
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanMtrlQty(DataRow params, DataRow result) {
		// The field is posted as lpn_qty and is required; the scan_mtrl_qty branch then validates
		// and saves in the same request.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new NumberComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.1223"))) // 请输入XXX
						.setName("lpn_qty").setRequire("y").setFocus("y").setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep"));

		// Unlike the LPN pages, this panel shows only the attributes entered on the previous form,
		// each only when non-empty.
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
		if (params.existsAndNotEmpty("erp_lotno")) {
			scanInfoComponent.addInfo(messageHelper.get("column.lotno"), params.getString("erp_lotno"), "erp_lotno");
		}
		if (params.existsAndNotEmpty("dc")) {
			scanInfoComponent.addInfo(messageHelper.get("column.dc"), params.getString("dc"), "dc");
		}
		if (params.existsAndNotEmpty("mf_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.mf_mtrl_code"), params.getString("mf_mtrl_code"),
					"mf_mtrl_code");
		}
		// Presence is tested on mf_date, but the text shown is taken from mf_date_str.
		if (params.existsAndNotEmpty("mf_date")) {
			scanInfoComponent.addInfo(messageHelper.get("column.mf_date"), params.getString("mf_date_str"),
					"mf_date");
		}
		if (params.existsAndNotEmpty("cust_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.cust_mtrl_code"), params.getString("cust_mtrl_code"),
					"cust_mtrl_code");
		}
		if (params.existsAndNotEmpty("sup_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sup_mtrl_code"), params.getString("sup_mtrl_code"),
					"sup_mtrl_code");
		}
		if (params.existsAndNotEmpty("sku_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("sku_code"),
					"sku_code");
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_mtrl_qty";
		// The page is scan_mtrl_qty with scan_mtrl_code as the following step, where the dialog
		// later returns after the save.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_mtrl_code", "select_mtrl_table");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描完物料号后，下一步物料属性表单
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanMtrlAttr(DataRow params, DataRow result) {
		// 获取入库批号策略
		int bsp060 = wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, null);
		// The ERP lot number is required when the lot-model strategy returns 2 or 4; for any other
		// value the material master decides below.
		boolean requireErpLotno = false; 
		if(
			2 == bsp060
			|| 4==bsp060
			){
			requireErpLotno = true;
		}
		
		// 从物料信息 lotno_tran_cls 获取是否校验 ERP批号（批号属性 0）
		if(!requireErpLotno){
			// A null material row or an empty lotno_tran_cls leaves the lot optional.
			DataRow wmsBsMtrlRow = checkHelper.checkData("wms_bs_mtrl", params, 0L);
			// 物料信息 lotno_tran_cls	如果为空，不进行校验
			if (wmsBsMtrlRow != null && wmsBsMtrlRow.existsAndNotEmpty("lotno_tran_cls")) {
				String lotnoClsStr = wmsBsMtrlRow.getString("lotno_tran_cls");
				// lotno_tran_cls is read as a comma list, and the lot becomes required when one
				// element is exactly "0". Example: "1,0" splits into 1 and 0 and matches; "1, 0"
				// gives " 0" and does not match.
				String[] valueArr = lotnoClsStr.split(",");
				if (Arrays.asList(valueArr).contains(String.valueOf(0))) {
					requireErpLotno = true;
				}
			}			
		}


		// 调取制造商物料策略
		int ro0006 = wmsStrategyService.getRoMfCheckStrategy(params, null, null);
		// Each of the three material-code fields is required under the same test the skip methods
		// use: a code on the order, a strategy other than 1, and a true isCheck answer from the
		// service.
		boolean requireMfMtrlCode = false;
		if (params.existsAndNotEmpty("mf_code")
			&& 1 != ro0006
			&& wmsRoByLpnService.isCheckMfMtrlCode(params, ro0006)) {
			requireMfMtrlCode = true;
		}

		// 调取客户物料策略
		int ro0005 = wmsStrategyService.getRoCustCheckStrategy(params, null, null);
		boolean requireCustMtrlCode = false;
		if( params.existsAndNotEmpty("cust_code")
			&& 1 != ro0005
			&& wmsRoByLpnService.isCheckCustMtrlCode(params, ro0005)) {
			requireCustMtrlCode = true;
		}                                   
				
		// 调取供应商物料策略
		int ro0004 = wmsStrategyService.getRoSupCheckStrategy(params, null, null);
		boolean requireSupMtrlCode = false;
		if (params.existsAndNotEmpty("sup_code")
			&& 1 != ro0004
			&& wmsRoByLpnService.isCheckSupMtrlCode(params, ro0004)
		){
			requireSupMtrlCode = true;
		}
		// SKU是否显示及必输
		boolean isShowSkuCode = "y".equals(params.getString("is_show_sku_code"));
		boolean requireSkuCode = "y".equals(params.getString("require_sku_code"));

		// Only erp_lotno takes focus and no field here sets an Enter trigger; for this step
		// setButtonComponent shows cacheConfirmButton and lastButton.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.lotno"))
						.setName("erp_lotno").setRequire(requireErpLotno ? "y" : "n").setFocus("y"))
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.dc"))
						.setName("dc").setRequire("n"))
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.mf_mtrl_code"))
						.setName("mf_mtrl_code").setRequire(requireMfMtrlCode ? "y" : "n"))
				.addComponent(new DateComponentHandler().build().setLabel(messageHelper.get("column.mf_date"))
						.setName("mf_date").setDateType("date").setRequire("n").setKeyBoard("y"))
				.addComponent(
						new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.cust_mtrl_code"))
								.setName("cust_mtrl_code").setRequire(requireCustMtrlCode ? "y" : "n"))
				.addComponent(
						new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.sup_mtrl_code"))
								.setName("sup_mtrl_code").setRequire(requireSupMtrlCode ? "y" : "n"))
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.sku_code"))
						.setName("sku_code").setRequire(requireSkuCode ? "y" : "n").setHide(isShowSkuCode ? "n" : "y")	//是否显示
						);
				
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
				.addInfo(messageHelper.get("wms.msg.0137"),
						params.getNumeric("sub_qty").stripTrailingZeros().toPlainString(), "sub_qty")
				.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_mtrl_attr";
		// The following step is scan_mtrl_qty; the submitted attributes are checked in the
		// scan_mtrl_attr branch of saveByLpn.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_mtrl_qty", "select_mtrl_table");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描外部LPN完成后下一步
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanExtLpnNext(DataRow params, DataRow result) {
		// LPN collection takes priority over SN collection; the temporary is_lpn_require of y
		// makes the LPN field required whatever ro0003 says, and it is removed once the page is
		// built.
		if (wmsRoByLpnService.isCollectLpn(params)) {
			params.setString("is_lpn_require", "y");
			getPdaHtmlVoByStepScanLpn(params, result);
			params.remove("is_lpn_require");
		}else {
			// Without LPN collection, SN collection gives the SN page; with neither, the
			// material-code path starts.
			if(wmsRoByLpnService.isCollectSn(params)) {
				getPdaHtmlVoByStepScanSn(params, result);
			}else {
				getPdaHtmlVoByStepScanMtrlCode(params, result);
			}
		}
	}

	/**
	 * 扫描外部LPN完成后跳转到扫描物料号页面
	 * 
	 * @param params
	 * @param result
	 */	
	private void getPdaHtmlVoByStepScanMtrlCode(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(
						messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.mtrl_code")))
						.setName("mtrl_code").setRequire("y").setFocus("y").setTrigger("enter") // 扫描条码/识别码
						.setAfterToolBtnFn("submitNextStep"));

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
		// rma_code uses exists, so an empty RMA number still gets a line; the ext_lpn line is
		// placed before the mtrl_code entry through setBefore.
		if (params.exists("rma_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.rma_code"), params.getString("rma_code"), "rma_code");
		}
		if (params.exists("ext_lpn")) {
			scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.pack_lpn"),
					params.getString("ext_lpn"), "ext_lpn").setBefore("mtrl_code"));
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_mtrl_code";
		// The following step is scan_mtrl_attr, matching the scan_mtrl_code branch that builds the
		// attribute form.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_mtrl_attr", "select_mtrl_table");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描SN页面
	 * 
	 * @param params
	 * @param result
	 */
	@SuppressWarnings("unchecked")
	private void getPdaHtmlVoByStepScanSn(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y") // 征收序列号
				.addComponent(
						new TextBoxComponentHandler().build()
								.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
										messageHelper.get("ro0003.3")))
								.setName("sn_qrcode").setRequire("y").setFocus("y").setTrigger("enter") // 扫描条码/识别码
								.setAfterToolBtnFn("submitNextStep"));

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");

		// The first SN page (sn_list absent or null) shows the whole context; once SNs are being
		// gathered only the latest sn is shown, keyed by the list size. Example: after two SNs the
		// key is SN_2.
		if (params.notExistsOrIsNull("sn_list")) {
			if (params.existsAndNotEmpty("rma_code")) {
				scanInfoComponent.addInfo(messageHelper.get("column.rma_code"), params.getString("rma_code"),
						"rma_code");
			}
			if (params.exists("ext_lpn")) {
				scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.pack_lpn"),
						params.getString("ext_lpn"), "ext_lpn").setBefore("mtrl_code"));
			}
			if (params.exists("lpn")) {
				scanInfoComponent.addInfo(
						new InfoComponent.InfoEntity(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn"));
			}
			if (params.exists("lpn_qty")) {
				scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0461"),
						params.getString("lpn_qty"), "lpn_qty"));
			}
			if (params.existsAndNotEmpty("mf_mtrl_code")) {
				scanInfoComponent.addInfo(messageHelper.get("column.mf_mtrl_code"), params.getString("mf_mtrl_code"),
						"mf_mtrl_code");
			}
			if (params.existsAndNotEmpty("cust_mtrl_code")) {
				scanInfoComponent.addInfo(messageHelper.get("column.cust_mtrl_code"),
						params.getString("cust_mtrl_code"), "cust_mtrl_code");
			}
			if (params.existsAndNotEmpty("sup_mtrl_code")) {
				scanInfoComponent.addInfo(messageHelper.get("column.sup_mtrl_code"), params.getString("sup_mtrl_code"),
						"sup_mtrl_code");
			}
			if (params.existsAndNotEmpty("sku_code")) {
				scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("sku_code"),
						"sku_code");
			}
		} else if (params.exists("sn_list")) {
			List<String> snList = params.getObject("sn_list", List.class);
			scanInfoComponent.addInfo(messageHelper.getColumn("sn") + "_" + snList.size(), params.getString("sn"),
					"SN_" + snList.size());
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		if(params.existsAndNotEmpty("lpn_qrcode")) {//扫码才需默认重复数组字段
			vo.addPdaDataRepeatColumns(new String[] { "sn_list", "sn_qrcode_list" });
		}
		String currentStep = "scan_sn";
		// The page names itself as its own following step, so each scan posts back as scan_sn,
		// lands in the default branch of saveByLpn and loops until skipToStepScanSnNext saves.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描RMA完成后下一步
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanRmaCodeNext(DataRow params, DataRow result) {
		// 到货来源
		String ro0003 = params.getString("ro0003");
		// Only the ro0003 value already in params is read; when it does not include 1 the LPN page
		// is shown directly after the RMA number.
		if(BsUtils.includeElement(ro0003, new Object[] {1})) {//收集外部LPN
			getPdaHtmlVoByStepScanExtLpn(params, result);
		}else {
			getPdaHtmlVoByStepScanLpn(params, result);
		}
	}

	/**
	 * 扫描外部LPN页面
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanExtLpn(DataRow params, DataRow result) {
		// 到货来源
		String ro0003 = params.getString("ro0003");
		// ext_lpn is optional here, and the override setters are used for its Enter trigger and
		// after-function.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(
						messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.pack_lpn")))
						.setName("ext_lpn").setRequire("n").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep")); // 扫描条码/识别码
		// The collect_lpn checkbox starts checked; the collect_sn checkbox, also checked by
		// default, is added only when ro0003 includes 3.
		formComponent.addComponent(new CheckBoxComponentHandler().build().setName("collect_lpn").setLabel("")
				.setRequire("n").addParams("y", messageHelper.get("wms.msg.0141"), "y"));
		if(BsUtils.includeElement(ro0003, new Object[] {3})) {
			formComponent.addComponent(new CheckBoxComponentHandler().build().setName("collect_sn").setLabel("")
					.setRequire("n").addParams("y", messageHelper.get("wms.msg.0140"), "y"));
		}
				
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.rma_code"), params.getString("rma_code"), "rma_code");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_ext_lpn";
		// The previous step is fixed to scan_rma_code, and the page names itself as the following
		// step.
		vo.addStep("scan_rma_code", currentStep, currentStep, "select_mtrl_table");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);		
	}

	/**
	 * 扫描LPN页面
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
		// 是否需要必输
		String ro0003 = params.getString("ro0003");
		// The LPN is optional when ro0003 includes 3 and required otherwise; a non-empty
		// is_lpn_require replaces either value.
		String isLpnRequire = BsUtils.includeElement(ro0003, new Object[] {3})?"n":"y";
		if(params.existsAndNotEmpty("is_lpn_require")) {
			isLpnRequire = params.getString("is_lpn_require");
		}
		
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("common.ui.pda.lpnqrcode")))
						.setName("lpn_qrcode").setRequire(isLpnRequire).setFocus("y").setTrigger("enter") // 扫描条码/识别码
						.setAfterToolBtnFn("submitNextStep"));
		
		// 到货物料收集序列号
		if(BsUtils.includeElement(ro0003, new Object[] {3})) {
			// The SN checkbox starts checked when collect_sn was never posted or was posted as y;
			// any other posted value leaves it unchecked.
			String isCollectSn = "n";
			if (params.notExists("collect_sn")) {
				isCollectSn = "y";
			} else if ("y".equals(params.getString("collect_sn"))) {
				isCollectSn = "y";
			}	
			formComponent.addComponent(new CheckBoxComponentHandler().build().setName("collect_sn").setLabel("")
				.setRequire("n").addParams("y", messageHelper.get("wms.msg.0140"), isCollectSn));
		}
	
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
		// The previous step starts as scan_rma_code and becomes scan_ext_lpn whenever ext_lpn
		// exists, even an empty one.
		String lastStep = "scan_rma_code";
		if (params.exists("rma_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.rma_code"), params.getString("rma_code"), "rma_code");
		}
		if (params.exists("ext_lpn")) {
			lastStep = "scan_ext_lpn";
			scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.pack_lpn"),
					params.getString("ext_lpn"), "ext_lpn").setBefore("mtrl_code"));
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		// scan_lpn names itself as the following step, so the submission comes back to the
		// scan_lpn branch of saveByLpn.
		vo.addStep(lastStep, currentStep, currentStep, "select_mtrl_table");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 选择单据后跳转到物料明细选择页面
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepSelectMtrlTable(DataRow params, DataRow result) {
		/* 新建表格组件，构造表头 */
		TableComponent roMtrlDtTable = new TableComponentHandler().build().setName("wms_ro_mtrl_dt_table")
				.setLabel(messageHelper.get("wms.msg.0131")).addColModel("mtrl_code", "n", null, null)
				.addColModel("qty", "n", null, null, messageHelper.get("wms.msg.0132"))
				.addColModel("ac_qty", "n", null, null, messageHelper.get("wms.msg.0133"))
				.addColModel("sub_qty", "n", null, null, messageHelper.get("wms.msg.0134"))
				.addColModel("asn", "n", null, null).addColModel("mo_code", "y", null, null)
				.addColModel("sku_code", "y", null, null)
				.addColModel("po_code", "n", null, null)
				.addColModel("mtrl_name", "n", null, null).addColModel("mtrl_desc", "n", null, null)
				.setNullTableNotToNext("y").setNullDataMessage(messageHelper.get("wms.msg.0050")) // 没有可收货数量，请选择其他指令
				.setUrl("wms/wmsRoManage/pdaRo/getWmsRoMtrlDt"); // PDA列表页面请求数据的URL
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_mtrl_table";
		// select_ro_code is both the previous and the fourth step name, and scan_lpn the following
		// one; the table rows are fetched from the URL set above.
		vo.addStep("select_ro_code", currentStep, "scan_lpn", "select_ro_code");
		vo.addTableComponent(roMtrlDtTable);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 选择物料明细成功后执行，显示第一个扫描页面
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanFormFirst(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		InputComponent inputComponent = new TextBoxComponentHandler().build().setFocus("y").setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
		
		// ro0003 decides the first input: including 2 gives a required rma_code field; otherwise
		// including 1 gives an optional ext_lpn field with a collect_lpn checkbox; otherwise an
		// lpn_qrcode field, optional with a collect_sn checkbox when 3 is included and required
		// when it is not. Example: ro0003 including both 2 and 1 asks for RMA first, with
		// scan_ext_lpn as the following step.
		String ro0003 =  params.getString("ro0003");
		// 当前步骤名称
		String currentStep = "scan_lpn";
		// 征集序列号
		CheckBoxComponent checkBoxComponent = null;
		// 征集LPN
		CheckBoxComponent collectSeqLpnCheckBoxComponent =  null;
		if (BsUtils.includeElement(ro0003, new Object[] {2})) {
			// 到货来源：输入RMA
			inputComponent.setLabel(
					messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.rma_code")))
					.setName("rma_code").setRequire("y");
			currentStep = "scan_rma_code";
			String nextStep = "scan_lpn";
			if(BsUtils.includeElement(ro0003, new Object[] {1})) {
				nextStep = "scan_ext_lpn";
			}
			vo.addStep("select_mtrl_table", currentStep, nextStep, "select_mtrl_table");
		} else if (BsUtils.includeElement(ro0003, new Object[] {1})) {
			// 到货来源：输入外部LPN
			inputComponent
					.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.pack_lpn")))
					.setName("ext_lpn").setRequire("n");
			currentStep = "scan_ext_lpn";
			String lastStep = "select_mtrl_table";
			if(BsUtils.includeElement(ro0003, new Object[] {2})) {
				lastStep = "scan_rma_code";
			}
			vo.addStep(lastStep, currentStep, "scan_lpn", "select_mtrl_table");
			
			// 征集LPN
			collectSeqLpnCheckBoxComponent = new CheckBoxComponentHandler().build().setName("collect_lpn").setLabel("")
					.setRequire("n").addParams("y", messageHelper.get("wms.msg.0141"), "y");
			
			// 到货物料收集序列号
			if(BsUtils.includeElement(ro0003, new Object[] {3})) {
				// 默认征集序列号
				checkBoxComponent = new CheckBoxComponentHandler().build().setName("collect_sn").setLabel("")
						.setRequire("n").addParams("y", messageHelper.get("wms.msg.0140"), "y");
			}			
		} else {
			// 到货来源：扫描LPN
			inputComponent.setLabel(messageHelper
					.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
					.setName("lpn_qrcode");
			// 到货物料收集序列号
			if(BsUtils.includeElement(ro0003, new Object[] {3})) {
				// 非必输
				inputComponent.setRequire("n");
				// 默认征集序列号
				checkBoxComponent = new CheckBoxComponentHandler().build().setName("collect_sn").setLabel("")
						.setRequire("n").addParams("y", messageHelper.get("wms.msg.0140"), "y");
			}else {
				// 必输
				inputComponent.setRequire("y");
			}
			currentStep = "scan_lpn";
			vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
		}
		// The checkboxes follow the input field in this order: collect_lpn, then collect_sn.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(inputComponent);
		if(collectSeqLpnCheckBoxComponent!=null) {
			formComponent.addComponent(collectSeqLpnCheckBoxComponent);
		}
		if (checkBoxComponent != null) {
			formComponent.addComponent(checkBoxComponent);
		}
		// wms_ro_hd must be present in params as a DataRow; it supplies the header lines, with
		// asn, cust_code and sup_code shown only when non-empty.
		DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), wmsRoHdDto.getString("org_code"))
				.addInfo(messageHelper.get("column.ro_code"), wmsRoHdDto.getString("ro_code"));
		if (wmsRoHdDto.existsAndNotEmpty("asn")) {
			scanInfoComponent.addInfo(messageHelper.get("column.asn"), wmsRoHdDto.getString("asn"), "asn");
		}
		if (wmsRoHdDto.existsAndNotEmpty("cust_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.cust_code"), wmsRoHdDto.getString("cust_code"),
					"cust_code");
		}
		if (wmsRoHdDto.existsAndNotEmpty("sup_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sup_code"), wmsRoHdDto.getString("sup_code"),
					"sup_code");
		}
		/* 选择的表体信息 */
		DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
		// Only the first row of the selected table is shown, so wms_ro_mtrl_dt_table must hold at
		// least one row here.
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectMtrlDtRow.getString("mtrl_code"),
				"mtrl_code");
		scanInfoComponent.addInfo(messageHelper.get("wms.msg.0137"),
				selectMtrlDtRow.getNumeric("sub_qty").stripTrailingZeros().toPlainString(), "sub_qty");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), selectMtrlDtRow.getString("mtrl_name"),
				"mtrl_name");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), selectMtrlDtRow.getString("mtrl_desc"),
				"mtrl_desc");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 来源类型为2时校验到货收集方式并记录，来源类型为4时校验单据来源类型
	 * @param params
	 */
	private void checkRo0003ForSup(DataRow params) {
		// A missing rosrc_type counts as 1, so neither branch runs. For type 2 the collection
		// strategy is fetched, rejected when it includes 2, and otherwise stored as ro0003 for the
		// later pages. For type 4 the order header is loaded and checkStatNot is applied to its
		// rosrc_type against 4. One value cannot match both tests, so at most one branch runs.
		if(
			2 == DataRowUtils.getIntOrDef(params, "rosrc_type", 1)
			){
			String ro0003 = wmsStrategyService.getRoCollectTypeStrategy(params, null, null);
			if (BsUtils.includeElement(ro0003, new Object[] {2})) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1650", messageHelper.get("ro0003.2")));
			}
			params.setObject("ro0003", ro0003);
		}
		if (
			4 == DataRowUtils.getIntOrDef(params, "rosrc_type", 1)){
			DataRow hdRow = checkHelper.checkData("wms_ro_hd", params, 1L);
			checkHelper.checkStatNot(hdRow, "ro_code", "rosrc_type", 4);			
		}
	}
	/**
	 * 来源类型为2时不允许收集序列号
	 * @param params
	 */
	private void checkCollectSnForSup(DataRow params) {
		// Raised only for rosrc_type 2 when the service reports SN collection; the scan_lpn branch
		// runs this before any service check.
		if(
				2 == DataRowUtils.getIntOrDef(params, "rosrc_type", 1)
				&& wmsRoByLpnService.isCollectSn(params)
				){
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1649", messageHelper.get("ro0003.3")));
		}
	}

	/**
	 * 读取PDA开始页面
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

		// org_code is pre-filled from authorityHelper.getDefOrgCode; scan_lpn_find_ro_code has an
		// Enter trigger, is listed as a clear component, and is the field scanLpnFindRo reads.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
						.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.ro_code"))
						.setName("ro_code").setSelectorCode("wms_ro_hd_pda_lpn"))
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("wms.msg.0123"))
						.setName("scan_lpn_find_ro_code").setRequire("n").setTrigger("enter").setFocus("y")) // 扫描条码/识别码
				.addClearComponent(new String[] {"scan_lpn_find_ro_code"});
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_ro_code";
		String nextStep = "select_mtrl_table";
		// select_ro_code is its own previous and fourth step name, and select_mtrl_table follows
		// it.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 设置按钮
	 * 
	 * @param vo
	 * @param params
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		// 到货来源
		String ro0003 = "";
		// ro0003 stays an empty string when absent, so the includeElement tests below get a
		// non-null value.
		if(params.existsAndNotEmpty("ro0003")) {
			ro0003 = params.getString("ro0003");
		}
		// Buttons depend on the current step already placed in vo, so every page builder must call
		// addStep before this method.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		// Only the order-selection page registers the full button set, all hidden except
		// cacheConfirmButton; later steps just name which of them to show, so the names given to
		// addShowButtonComponent must match the names registered here.
		case "select_ro_code":
			vo.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_ro_code".toString())
					.setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_ro_code"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("cacheConfirmButton").setHide("n"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("wms.msg.0138")).setName("scan_ext_lpn".toString()).setHide("y")
							.setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("scan_ext_lpn"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("wms.msg.0139")).setName("scan_rma_code".toString()).setHide("y")
							.setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("scan_rma_code"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("wms.msg.0196")).setName("btn_inspect").setHide("y"));
			break;
		case "select_mtrl_table": {
			// The line-selection page shows order selection, next and refresh, plus the inspection
			// button when ro0002 is 1.
			vo.addShowButtonComponent(new String[] { "select_ro_code", "nextButton", "refreshButton" });
			int ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
			if (1 == ro0002) {
				// 质检策略开启，显示【拉起质检】按钮
				vo.addShowButtonComponent(new String[] { "btn_inspect" });
			}
			break;
		}
		case "scan_rma_code":
			// The RMA page shows only the return button.
			vo.addShowButtonComponent(new String[] { "returnButton" });
			break;
		case "scan_ext_lpn":
			vo.addShowButtonComponent(new String[] { "returnButton" });
			if(BsUtils.includeElement(ro0003, new Object[] {2})) {
				vo.addShowButtonComponent(new String[] { "scan_rma_code" });
			}
			break;
		// No break here: scan_mtrl_code shows lastButton and then falls through to the scan_lpn
		// buttons.
		case "scan_mtrl_code":
			vo.addShowButtonComponent(new String[] { "lastButton" });
		case "scan_lpn": {
			int ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
			if (1 == ro0002) {
				// 质检策略开启，显示【拉起质检】按钮
				vo.addShowButtonComponent(new String[] { "btn_inspect" });
			}
			// The return button is always shown on these steps, and the RMA and external-LPN jump
			// buttons only when ro0003 includes 2 or 1.
			vo.addShowButtonComponent(new String[] { "returnButton" });
			if(BsUtils.includeElement(ro0003, new Object[] {2})) {
				vo.addShowButtonComponent(new String[] { "scan_rma_code" });
			}
			if(BsUtils.includeElement(ro0003, new Object[] {1})) {
				vo.addShowButtonComponent(new String[] { "scan_ext_lpn" });
			}
			break;
		}
		// The attribute form gets cacheConfirmButton and lastButton only.
		case "scan_mtrl_attr":
			vo.addShowButtonComponent(new String[] { "cacheConfirmButton", "lastButton" });
			break;
		default:
			// The default covers the quantity, material-code, SKU and SN pages. The inspection
			// button appears only on pages whose step name starts with scan_sn, including
			// scan_sn_sup_mtrl_code, when no lpn_qrcode was scanned and ro0002 is 1.
			vo.addShowButtonComponent(new String[] { "lastButton" , "returnButton"});
			if(BsUtils.includeElement(ro0003, new Object[] {2})) {
				vo.addShowButtonComponent(new String[] { "scan_rma_code" });
			}
			if(BsUtils.includeElement(ro0003, new Object[] {1})) {
				vo.addShowButtonComponent(new String[] { "scan_ext_lpn" });
			}
			if(params.notExistsOrIsEmpty("lpn_qrcode") && currentStep.startsWith("scan_sn")) {
				int ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
				if (1 == ro0002) {
					// 质检策略开启，显示【拉起质检】按钮
					vo.addShowButtonComponent(new String[] { "btn_inspect" });
				}
			}
			break;
		}
	}

	/**
	 * 根据LPN查询入库通知单
	 * @param params
	 * @return
	 */
	public DataRow scanLpnFindRo(DataRow params) {
		// The start page's scan field is copied into lpn_qrcode, the key the scan steps use,
		// before the service lookup.
		params.setString("lpn_qrcode", params.getString("scan_lpn_find_ro_code"));
		return wmsRoByLpnService.scanLpnFindRo(params);
	}
	/**
	 * 选择单据获取表体
	 * 
	 * @param params
	 * @return
	 */
	public DataRow getWmsRoMtrlDt(DataRow params) {
		// Delegates directly; the rows returned fill the line table on the select_mtrl_table page.
		return wmsRoByLpnService.getWmsRoMtrlDt(params);
	}
	
	/**
	 * 设置页面缓存更新
	 * 
	 * @param params
	 * @param tableName
	 * @param isUpdateInfos
	 * @param vo
	 */
	private void setUpdateCacheComponent(DataRow params, String tableName, boolean isUpdateInfos, PdaHtmlVo vo) {
		// The row selected before the save is the reference, the line table is reloaded through
		// the service, and PdaUtils matches the fresh rows on mtrl_code, po_code and sku_code to
		// refresh the page cache. If the reload is empty the method returns with no cache and no
		// info panel.
		DataTable selectTable = params.getObject(tableName, DataTable.class);
		DataRow selectRow = selectTable.get(0);
		DataTable dataTable = wmsRoByLpnService.getWmsRoMtrlDtTable(params);
		if (dataTable.isEmpty()) {
			return;
		}
		String[] compareColumns = new String[] { "mtrl_code", "po_code", "sku_code" };
		PdaUtils.setUpdateCacheComponent(params, tableName, isUpdateInfos, selectRow, compareColumns, dataTable, vo);
		// params now holds the reloaded table, so later reads of wms_ro_mtrl_dt_table in this
		// request see the fresh rows.
		params.setObject(tableName, dataTable);
		// The info panel is built from the row chosen by the cache component, not from selectRow;
		// its sub_qty must be numeric.
		DataRow selectMtrlDtRow = vo.getCacheComponent().getSelectRow();

		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.appendScanInfo(messageHelper.get("column.mtrl_code"), selectMtrlDtRow.getString("mtrl_code"),
						"mtrl_code");
		scanInfoComponent.addInfo(messageHelper.get("wms.msg.0137"),
				selectMtrlDtRow.getNumeric("sub_qty").stripTrailingZeros().toPlainString(), "sub_qty");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), selectMtrlDtRow.getString("mtrl_name"),
				"mtrl_name");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), selectMtrlDtRow.getString("mtrl_desc"),
				"mtrl_desc");
		vo.addInfoComponent(scanInfoComponent);
	}
	
	/**
	 * 拉起质检单
	 * 
	 * @param params
	 * @return
	 */
	public DataRow pullToCheck(DataRow params) {
		// Delegates directly; it is not called from the step flow in this class.
		return wmsRoByLpnService.pullToCheck(params);
	}
}
