/*
 * Drives a step-by-step handheld (PDA) flow for receiving a receipt order by material. Each
 * request names its current step. saveByMtrl validates that step's input through
 * WmsRoByMtrlService, then builds the next screen as a PdaHtmlVo and passes it with the result row
 * to PdaUtils.convertToStepVueJsonObj. The flow goes from choosing org and order, to picking a
 * material detail row, an optional RMA scan, a material scan, optional lot attributes or SKU, and
 * quantity, after which the save runs. Every screen builder calls addStep before
 * setButtonComponent, which reads the step back from the vo.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsRoByLpnService;
import com.renvevex.ims.common.service.wms.romanage.WmsRoByMtrlService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DateComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring-injected service that turns a posted step into the next screen's description. It keeps no
 * per-request state, so everything a screen needs must travel in params.
 */
public class WmsPdaRoByMtrlVoService extends BaseService {

	/**
	 * Used for the manufacturer, customer and supplier material-code checks on the attributes
	 * screen, and for pullToCheckByMtrl.
	 */
	@Autowired
	private WmsRoByLpnService wmsRoByLpnService;
	
	/**
	 * Holds the per-step checks, the save, scan-to-order lookup and the detail rows shown in the
	 * material table and cache refresh.
	 */
	@Autowired
	private WmsRoByMtrlService wmsRoByMtrlService;
	
	/**
	 * Supplies the strategy numbers that decide which attribute fields are required and whether
	 * the inspect button shows.
	 */
	@Autowired
	private WmsStrategyService wmsStrategyService;
	
	/**
	 * 保存
	 * @param params
	 * @param result
	 * @return
	 */
	public DataRow saveByMtrl(final DataRow params, final DataRow result) {
		// A step name not matched below falls to default, and result comes back without a new
		// screen.
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			// Each case checks the posted step first and builds the next screen only if no
			// exception is thrown. The attribute step and the SKU step both lead to the quantity
			// screen.
			switch (currentStep) {
			case "start":
				getPdaHtmlVoByStartStep(params,result);
				break;
			case "select_ro_code":
				wmsRoByMtrlService.checkStepSelectRoCode(params);
				getPdaHtmlVoByStepSelectMtrlTable(params,result);
				break;
			case "select_mtrl_table":
				wmsRoByMtrlService.checkStepSelectMtrlTable(params);
				getPdaHtmlVoByStepScanFormFirst(params,result);
				break;
			case "scan_rma_code":
				wmsRoByMtrlService.checkStepScanRmaCode(params);
				getPdaHtmlVoByStepScanMtrlCode(params,result);
				break;
			case "scan_mtrl_code":
				wmsRoByMtrlService.checkStepScanMtrlCode(params);
				getPdaHtmlVoByStepScanMtrlCodeNext(params,result);
				break;
			case "scan_mtrl_attr":
				wmsRoByMtrlService.checkStepScanMtrlAttr(params);
				getPdaHtmlVoByStepScanMtrlQty(params,result);
				break;	
			case "scan_lpn_sku_code":
				wmsRoByMtrlService.checkStepScanMtrlSkuCode(params);
				getPdaHtmlVoByStepScanMtrlQty(params,result);
				break;
			case "scan_mtrl_qty":
				// The save runs only after checkBeforeSave returns normally, and the post-save
				// screen is built only after the save returns.
				wmsRoByMtrlService.checkBeforeSave(params);
				wmsRoByMtrlService.saveByMtrl(params);
                getPdaHtmlVoByStepScanMtrlQtyEnd(params,result);
                break;
			default:
				break;
			}
		}catch(ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		return result;
	}
	
	/**
	 * 批号管理时进入扫描物料属性，否则按是否显示SKU进入扫描SKU或输入数量
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanMtrlCodeNext(DataRow params,DataRow result) {
		// With mg_type 3 the attributes screen comes next. Otherwise is_show_sku_code decides
		// between the SKU screen and the quantity screen.
		if(isMgTypeForLotno(params)) {
			getPdaHtmlVoByStepScanMtrlAttr(params,result);
		}else {
			// Only the exact string "y" counts; a missing value gives false because
			// "y".equals(null) is false.
			boolean isShowSkuCode = "y".equals(params.getString("is_show_sku_code"));
			if(isShowSkuCode) {
				getPdaHtmlVoByStepScanMtrlSkuCode(params,result);
			}else {
				getPdaHtmlVoByStepScanMtrlQty(params,result);
			}
		}
		
	}
	
	/**
	 * Summarises the record just saved, using values still in params from the finished steps.
	 * Optional codes are added only when present and non-empty.
	 */
	private void setHistoryInfoComponent(DataRow params,PdaHtmlVo vo) {
		
		InfoComponent historyInfoComponent = new InfosComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"),params.getString("org_code"))
				.addInfo(messageHelper.get("column.ro_code"),params.getString("ro_code"))
				.addInfo(messageHelper.get("column.mtrl_code"),params.getString("mtrl_code"));
		if(params.existsAndNotEmpty("sku_code")) {
			historyInfoComponent.addInfo(messageHelper.get("column.sku_code"),PdaUtils.getStringOrBlank(params, "sku_code"));
		}
		// stripTrailingZeros then toPlainString gives plain text without padding or exponent:
		// 12.500 shows as "12.5", and 10.00 shows as "10" rather than "1E+1".
		historyInfoComponent.addInfo(messageHelper.get("wms.msg.1223"),params.getNumeric("lpn_qty").stripTrailingZeros().toPlainString());
		if(params.existsAndNotEmpty("cust_mtrl_code")) {
			historyInfoComponent.addInfo(messageHelper.get("column.cust_mtrl_code"),params.getString("cust_mtrl_code"),"cust_mtrl_code");
		}
		if(params.existsAndNotEmpty("sup_mtrl_code")) {
			historyInfoComponent.addInfo(messageHelper.get("column.sup_mtrl_code"),params.getString("sup_mtrl_code"),"sup_mtrl_code");
		}
		if(params.existsAndNotEmpty("mf_mtrl_code")) {
			historyInfoComponent.addInfo(messageHelper.get("column.mf_mtrl_code"),params.getString("mf_mtrl_code"),"mf_mtrl_code");
		}
		if(params.existsAndNotEmpty("erp_lotno")) {
			historyInfoComponent.addInfo(messageHelper.get("column.lotno"),params.getString("erp_lotno"),"erp_lotno");
		}
		historyInfoComponent
		.addInfo(messageHelper.get("column.mtrl_name"),params.getString("mtrl_name"))
		.addInfo(messageHelper.get("column.mtrl_desc"),PdaUtils.getStringOrBlank(params, "mtrl_desc"));
		
		vo.addInfoComponent(historyInfoComponent);
	}
	
	/**
	 * Builds the post-save dialog. It starts with a success tip that returns to currentStep, and
	 * is then replaced by an order-finished dialog when the save reported lpn_ro_success or
	 * hd_ro_success.
	 */
	private void setSuccessDialogComponent(DataRow params,String currentStep,PdaHtmlVo vo) {
		// Picks which input the tip clears. For "scan_mtrl_code" it is "mtrl_code"; steps not
		// listed keep the empty name.
		String defaultClearInputName = "";
		switch(currentStep) {
		case "scan_rma_code":defaultClearInputName = "rma_code";break;
		case "scan_ext_lpn":defaultClearInputName = "ext_lpn";break;
		case "scan_mtrl_code":defaultClearInputName = "mtrl_code";break;
		default:break;
		}
		
		// Carries ro_code and org_code into the dialog so the next screen still knows the order
		// after inputs are cleared.
		Params tempData = new Params();
		tempData.setString("ro_code",params.getString("ro_code"));
		tempData.setString("org_code",params.getString("org_code"));

		vo.setDialogComponent(
				new ScanTipComponentHandler()
				.build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep)
				.addClearComponent(defaultClearInputName)
				.setTempData(tempData)
				);
		// Only presence of the key matters here, not its value. When present, the finished-order
		// dialogs are confirm dialogs with yes and no buttons; otherwise they are plain messages.
		boolean isPullToCheckTip = params.exists("is_pull_to_check_tip");
		if(isPullToCheckTip) {
			if(params.existsAndNotEmpty("lpn_ro_success")) {
				vo.setDialogComponent(
						new DialogComponentHandler()
						.build()
						.setMessage(messageHelper.getAsFormat("wms.msg.0937",params.getString("ro_code")))
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep("select_ro_code")
						.setType("confirm")
						.addClearComponent("ro_code")
						.setTempData(tempData)
						.addButtonComponent(
								new ButtonComponentHandler()
								.build()
								.setLabel(messageHelper.get("is_valid.y"))
								.setName("pull_to_check")
								.setTrigger("click"))
						.addButtonComponent(
								new ButtonComponentHandler()
								.build()
								.setLabel(messageHelper.get("is_valid.n"))
								.setName("pull_to_check_close")
								.setTrigger("click")
								));
			}
			// Checked after lpn_ro_success, so when both flags are set this dialog is the last one
			// set on the vo.
			if(params.existsAndNotEmpty("hd_ro_success")) {
				vo.setDialogComponent(
						new DialogComponentHandler()
						.build()
						.setMessage(messageHelper.getAsFormat("wms.msg.0198",params.getString("ro_code")))
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep("select_ro_code")
						.setType("confirm")
						.addClearComponent("ro_code")
						.setTempData(tempData)
						.addButtonComponent(
								new ButtonComponentHandler()
								.build()
								.setLabel(messageHelper.get("is_valid.y"))
								.setName("pull_to_check")
								.setTrigger("click"))
						.addButtonComponent(
								new ButtonComponentHandler()
								.build()
								.setLabel(messageHelper.get("is_valid.n"))
								.setName("pull_to_check_close")
								.setTrigger("click")
								));
			}
		}else {
			// Same two flags as above, but without buttons, and still sending the operator back to
			// order selection.
			if(params.existsAndNotEmpty("lpn_ro_success")) {
				vo.setDialogComponent(
						new DialogComponentHandler()
						.build()
						.setMessage(messageHelper.getAsFormat("wms.msg.1226",params.getString("ro_code")))
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep("select_ro_code")
						.addClearComponent("ro_code")
						.setTempData(tempData)
						);
			}
			if(params.existsAndNotEmpty("hd_ro_success")) {
				vo.setDialogComponent(
						new DialogComponentHandler()
						.build()
						.setMessage(messageHelper.getAsFormat("wms.msg.1225",params.getString("ro_code")))
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep("select_ro_code")
						.addClearComponent("ro_code")
						.setTempData(tempData)
						);
			}
		}
	}
	
	/**
	 * Screen shown after a successful save. It normally loops back to material scanning for the
	 * same order, with the back step being the RMA scan when an RMA code was used.
	 */
	private void getPdaHtmlVoByStepScanMtrlQtyEnd(DataRow params,DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		
		String currentStep = "scan_mtrl_code";		
		if(params.existsAndNotEmpty("rma_code")) {
			vo.addStep("scan_rma_code", currentStep, "scan_mtrl_attr","select_mtrl_table");
		}else {
			vo.addStep("select_mtrl_table", currentStep, "scan_mtrl_attr","select_mtrl_table");
		}
		
		// The dialog is built before the step may switch, so its tip still points at
		// "scan_mtrl_code".
		setSuccessDialogComponent(params,currentStep,vo);
		// When the save reports the order finished, the step is reset to order selection and the
		// cached detail row is not refreshed.
		if(params.existsAndNotEmpty("lpn_ro_success") || params.existsAndNotEmpty("hd_ro_success")) {
			currentStep = "select_ro_code";	
			vo.addStep(currentStep, currentStep, "select_mtrl_table",currentStep);
		}else {
			// Refreshes the selected detail row so its remaining quantity reflects this save
			// before the next scan.
			setUpdateCacheComponent(params,"wms_ro_mtrl_dt_table",true,vo);
		}
		
		// The history panel is added in both branches, so the operator always sees what was just
		// received.
		setHistoryInfoComponent(params,vo);
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
	}
	
	/**
	 * SKU entry screen. Whether the SKU may be left blank comes from require_sku_code, and enter
	 * submits straight to the next step.
	 */
	private void getPdaHtmlVoByStepScanMtrlSkuCode(DataRow params,DataRow result) {
		boolean requireSkuCode = "y".equals(params.getString("require_sku_code"));
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setName(PdaConstants.PDA_FORM)
				.setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler()
						.build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.sku_code")))
						.setName("sku_code")
						.setRequire(requireSkuCode?"y":"n")
						.setFocus("y")
						.setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep")
						);
		
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
				.build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.mtrl_code"),params.getString("mtrl_code"),"mtrl_code")
				.addInfo(messageHelper.get("wms.msg.0137"),params.getNumeric("sub_qty").stripTrailingZeros().toPlainString(),"sub_qty")
				.addInfo(messageHelper.get("column.mtrl_name"),params.getString("mtrl_name"),"mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"),params.getString("mtrl_desc"),"mtrl_desc");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn_sku_code";
		// The back step is whatever step this request came from, so return goes to the screen that
		// led here.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_mtrl_attr","select_mtrl_table");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
	}
	
	/**
	 * Quantity entry screen. The info panel repeats the material plus every attribute captured so
	 * far that is non-empty.
	 */
	private void getPdaHtmlVoByStepScanMtrlQty(DataRow params,DataRow result) {
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setName(PdaConstants.PDA_FORM)
				.setScanForm("y")
				.addComponent(
						new NumberComponentHandler()
						.build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.1223")))
						.setName("lpn_qty")
						.setRequire("y")
						.setFocus("y")
						.setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep")
						);
		
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
				.build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.mtrl_code"),params.getString("mtrl_code"),"mtrl_code")
				.addInfo(messageHelper.get("wms.msg.0137"),params.getNumeric("sub_qty").stripTrailingZeros().toPlainString(),"sub_qty")
				.addInfo(messageHelper.get("column.mtrl_name"),params.getString("mtrl_name"),"mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"),params.getString("mtrl_desc"),"mtrl_desc");
		
		if(params.existsAndNotEmpty("erp_lotno")) {
			scanInfoComponent.addInfo(messageHelper.get("column.lotno"),params.getString("erp_lotno"),"erp_lotno");
		}
		if(params.existsAndNotEmpty("dc")) {
			scanInfoComponent.addInfo(messageHelper.get("column.dc"),params.getString("dc"),"dc");
		}
		if(params.existsAndNotEmpty("mf_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.mf_mtrl_code"),params.getString("mf_mtrl_code"),"mf_mtrl_code");
		}
		if(params.existsAndNotEmpty("mf_date")) {
			// Presence is tested on mf_date, but the displayed value is mf_date_str.
			scanInfoComponent.addInfo(messageHelper.get("column.mf_date"),params.getString("mf_date_str"),"mf_date");
		}
		if(params.existsAndNotEmpty("cust_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.cust_mtrl_code"),params.getString("cust_mtrl_code"),"cust_mtrl_code");
		}
		if(params.existsAndNotEmpty("sup_mtrl_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sup_mtrl_code"),params.getString("sup_mtrl_code"),"sup_mtrl_code");
		}
		if(params.existsAndNotEmpty("sku_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sku_code"),params.getString("sku_code"),"sku_code");
		}
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_mtrl_qty";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_mtrl_code","select_mtrl_table");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
	}
	
	/**
	 * Attributes screen for lot-managed material. Each optional code becomes required only when
	 * its strategy and the matching party code call for it.
	 */
	private void getPdaHtmlVoByStepScanMtrlAttr(DataRow params,DataRow result) {
		// Within this class the only caller reaches here after isMgTypeForLotno is true, so on
		// that path the lot number is always required.
		boolean requireErpLotno = false;
		if(isMgTypeForLotno(params)) {
			requireErpLotno = true;
		}
		
		// A strategy value of 1 switches the check off. Otherwise all three conditions must hold;
		// for example mf_code "M1" present, ro0006 = 2 and isCheckMfMtrlCode true make both the
		// manufacturer selector and its material code required.
		int ro0006 = wmsStrategyService.getRoMfCheckStrategy(params, null, null);
		boolean requireMfMtrlCode = false;
		if(params.existsAndNotEmpty("mf_code") && 1 != ro0006 && wmsRoByLpnService.isCheckMfMtrlCode(params, ro0006)){
			requireMfMtrlCode = true;
		}
		
		int ro0005 = wmsStrategyService.getRoCustCheckStrategy(params, null, null);
		boolean requireCustMtrlCode = false;
		if(params.existsAndNotEmpty("cust_code") && 1 != ro0005 && wmsRoByLpnService.isCheckCustMtrlCode(params, ro0005)){
			requireCustMtrlCode = true;
		}
		
		int ro0004 = wmsStrategyService.getRoSupCheckStrategy(params, null, null);
		boolean requireSupMtrlCode = false;
		if(params.existsAndNotEmpty("sup_code") && 1 != ro0004 && wmsRoByLpnService.isCheckSupMtrlCode(params, ro0004)){
			requireSupMtrlCode = true;
		}
		
		boolean isShowSkuCode = "y".equals(params.getString("is_show_sku_code"));
		boolean requireSkuCode = "y".equals(params.getString("require_sku_code"));
		
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setName(PdaConstants.PDA_FORM)
				.setScanForm("y");
		
		// A lot number already in params is shown read-only with that value; otherwise an empty,
		// focused text box asks for it.
		if(params.existsAndNotEmpty("erp_lotno")) {
			formComponent.addComponent(
					new SpanComponentHandler()
					.build()
					.setLabel(messageHelper.get("column.lotno"))
					.setName("erp_lotno")
					.setRequire(requireErpLotno?"y":"n")
					.setDefaultValue(params.getString("erp_lotno"))
				);
		}else {
			formComponent.addComponent(
					new TextBoxComponentHandler()
					.build()
					.setLabel(messageHelper.get("column.lotno"))
					.setName("erp_lotno")
					.setRequire(requireErpLotno?"y":"n")
					.setFocus("y")
				);
		}
		formComponent
		.addComponent(
				new TextBoxComponentHandler()
				.build()
				.setLabel(messageHelper.get("column.dc"))
				.setName("dc")
				.setRequire("n")
				)
		.addComponent(
				new DateComponentHandler()
				.build()
				.setLabel(messageHelper.get("column.mf_date"))
				.setName("mf_date")
				.setDateType("date")
				.setRequire("n")
				.setKeyBoard("y")
				)
		.addComponent(
				new TextBoxComponentHandler()
				.build()
				.setLabel(messageHelper.get("column.cust_mtrl_code"))
				.setName("cust_mtrl_code")
				.setRequire(requireCustMtrlCode?"y":"n")
				)
		.addComponent(
				new TextBoxComponentHandler()
				.build()
				.setLabel(messageHelper.get("column.sup_mtrl_code"))
				.setName("sup_mtrl_code")
				.setRequire(requireSupMtrlCode?"y":"n")
				)
		.addComponent(
				new SelectorBoxComponentHandler()
				.build()
				.setLabel(messageHelper.get("column.mf_code"))
				.setName("mf_code")
				.setSelectorCode("bs_mf")
				.setRequire(requireMfMtrlCode?"y":"n")
				)
		.addComponent(
				new TextBoxComponentHandler()
				.build()
				.setLabel(messageHelper.get("column.mf_mtrl_code"))
				.setName("mf_mtrl_code")
				.setRequire(requireMfMtrlCode?"y":"n")
				)
		;
		// When SKU is neither shown nor required, a hidden span still keeps the sku_code field in
		// the form; otherwise a selector plus a read-only SKU name are shown.
		if(!isShowSkuCode && !requireSkuCode) {
			formComponent.addComponent(
					new SpanComponentHandler()
					.build()
					.setLabel(messageHelper.get("column.sku_code"))
					.setName("sku_code")
					.setRequire("n")
					.setHide("y")
					);
		}else {
			formComponent
			.addComponent(
					new SelectorBoxComponentHandler()
					.build()
					.setLabel(messageHelper.get("column.sku_code"))
					.setName("sku_code")
					.setSelectorCode("bs_mtrl_sku_hd")
					.setRequire(requireSkuCode?"y":"n")
					)
			.addComponent(
					new SpanComponentHandler()
					.build()
					.setLabel(messageHelper.get("column.sku_name"))
					.setName("sku_name")
					.setRequire("n")
					);
		}
		
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
				.build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.mtrl_code"),params.getString("mtrl_code"),"mtrl_code")
				.addInfo(messageHelper.get("wms.msg.0137"),params.getNumeric("sub_qty").stripTrailingZeros().toPlainString(),"sub_qty")
				.addInfo(messageHelper.get("column.mtrl_name"),params.getString("mtrl_name"),"mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"),params.getString("mtrl_desc"),"mtrl_desc");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_mtrl_attr";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_mtrl_qty","select_mtrl_table");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
	}
	
	/**
	 * Material-code scan screen, also reached after an RMA scan. The RMA code is echoed in the
	 * info panel so the operator sees which return is being received.
	 */
	private void getPdaHtmlVoByStepScanMtrlCode(DataRow params,DataRow result) {
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setName(PdaConstants.PDA_FORM)
				.setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler()
						.build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.mtrl_code")))
						.setName("mtrl_code")
						.setRequire("y")
						.setFocus("y")
						.setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep")
						);

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
				.build()
				.setLabel("")
				.setName("scanInfo");
		
		// Uses exists rather than existsAndNotEmpty, so an rma_code key holding an empty value
		// still adds the row.
		if(params.exists("rma_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.rma_code"),params.getString("rma_code"),"rma_code");
		}

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_mtrl_code";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_mtrl_attr","select_mtrl_table");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
	}
	
	/**
	 * Shows the order's material detail lines so one can be picked. Its rows are loaded from the
	 * URL given on the table, not from this method.
	 */
	private void getPdaHtmlVoByStepSelectMtrlTable(DataRow params,DataRow result) {
		TableComponent roMtrlDtTable = new TableComponentHandler().build()
				.setName("wms_ro_mtrl_dt_table")
				.setLabel(messageHelper.get("wms.msg.0131"))
				.addColModel("mtrl_code", "n", null, null)
				.addColModel("qty", "n", null, null, messageHelper.get("wms.msg.0132"))
				.addColModel("ac_qty", "n", null, null, messageHelper.get("wms.msg.0133"))
				.addColModel("sub_qty", "n", null, null, messageHelper.get("wms.msg.0134"))
				.addColModel("asn", "n", null, null)
				.addColModel("mo_code","y", null, null)
				.addColModel("sku_code", "y", null, null)
				.addColModel("po_code", "n", null, null)
				.addColModel("mtrl_name", "n", null, null)
				.addColModel("mtrl_desc", "n", null, null)
				.setUrl("wms/wmsRoManage/pdaRo/getWmsRoMtrlDtByMtrl")
				;
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_mtrl_table";
		// Back goes to order selection, and the next step is material scanning.
		vo.addStep("select_ro_code", currentStep, "scan_mtrl_code","select_ro_code");
		vo.addTableComponent(roMtrlDtTable);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
	}
	
	/**
	 * First scan screen after a detail row is chosen. It either asks for an RMA code or goes
	 * straight to the material code, and it shows header and selected-line details.
	 */
	private void getPdaHtmlVoByStepScanFormFirst(DataRow params,DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		
		InputComponent inputComponent = new TextBoxComponentHandler()
				.build()
				.setFocus("y")
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
				
		String ro0003 = params.getString("ro0003");
		String currentStep = "scan_mtrl_code";
		// When BsUtils.includeElement reports 2 in ro0003, an RMA code must be scanned first and
		// the material scan follows. Otherwise the material is scanned directly and attributes
		// follow.
		if(BsUtils.includeElement(ro0003,2)) {
			inputComponent
			.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.rma_code")))
			.setName("rma_code")
			.setRequire("y");
			currentStep = "scan_rma_code";
			String nextStep = "scan_mtrl_code";
			vo.addStep("select_mtrl_table", currentStep, nextStep,"select_mtrl_table");
		}else {
			inputComponent
			.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.mtrl_code")))
			.setName("mtrl_code")
			.setRequire("y");
			currentStep = "scan_mtrl_code";
			String nextStep = "scan_mtrl_attr";
			vo.addStep("select_mtrl_table", currentStep, nextStep,"select_mtrl_table");
		}
		
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setName(PdaConstants.PDA_FORM)
				.setScanForm("y")
				.addComponent(inputComponent);
		// Expects the order header as a DataRow under wms_ro_hd, placed in params by an earlier
		// step.
		DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);
		InfoComponent scanInfoComponent = new InfosComponentHandler()
				.build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"),wmsRoHdDto.getString("org_code"))
				.addInfo(messageHelper.get("column.ro_code"),wmsRoHdDto.getString("ro_code"));
		if(wmsRoHdDto.existsAndNotEmpty("asn")) {
			scanInfoComponent.addInfo(messageHelper.get("column.asn"),wmsRoHdDto.getString("asn"),"asn");
		}
		if(wmsRoHdDto.existsAndNotEmpty("cust_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.cust_code"),wmsRoHdDto.getString("cust_code"),"cust_code");
		}
		if(wmsRoHdDto.existsAndNotEmpty("sup_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sup_code"),wmsRoHdDto.getString("sup_code"),"sup_code");
		}
		// Only the first row of the posted table selection is used for the material shown.
		DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"),selectMtrlDtRow.getString("mtrl_code"),"mtrl_code");
		scanInfoComponent.addInfo(messageHelper.get("wms.msg.0137"),selectMtrlDtRow.getNumeric("sub_qty").stripTrailingZeros().toPlainString(),"sub_qty");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"),selectMtrlDtRow.getString("mtrl_name"),"mtrl_name");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"),selectMtrlDtRow.getString("mtrl_desc"),"mtrl_desc");
		
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
	}
	
	/**
	 * Entry screen. The operator picks an org, defaulting to the user's default, and an order, or
	 * scans a material code into scan_mtrl_find_ro_code to locate an order. That scan field is
	 * cleared after use.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params,DataRow result) {
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("")
				.setName(PdaConstants.PDA_FORM)
				.addComponent(
						new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
						)
				.addComponent(
						new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.ro_code"))
						.setName("ro_code")
						.setSelectorCode("wms_ro_hd_pda_mtrl")
						)
				.addComponent(
						new TextBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("wms.msg.0045"))
						.setName("scan_mtrl_find_ro_code")
						.setRequire("n")
						.setTrigger("enter")
						.setFocus("y")
				)
				.addClearComponent("scan_mtrl_find_ro_code");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_ro_code";
		String nextStep = "select_mtrl_table";
		vo.addStep(currentStep, currentStep, nextStep,currentStep);
		vo.setFormComponent(formComponent);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
	}
	
	/**
	 * On the order-selection step it registers every button, with only nextButton visible. Every
	 * other step only names which of those buttons to reveal.
	 */
	private void setButtonComponent(PdaHtmlVo vo,DataRow params) {
		// Defaults to an empty string so includeElement never receives a missing strategy value.
		String ro0003 = "";
		if(params.existsAndNotEmpty("ro0003")) {
			ro0003 = params.getString("ro0003");
		}
		// Reads the step stored by addStep, so callers must add the step before calling this.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch(currentStep) {
		case "select_ro_code":
			vo.addButtonComponent(new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("common.ui.pda.selectbill"))
					.setName("select_ro_code")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_ro_code")
					)
			.addButtonComponent(new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("common.ui.pda.laststep"))
					.setName("lastButton")
					.setHide("y")
					)
			.addButtonComponent(new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("common.ui.pda.return"))
					.setName("returnButton")
					.setHide("y")
					)
			.addButtonComponent(new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("common.ui.pda.nextstep"))
					.setName("nextButton")
					.setHide("n")
					)
			.addButtonComponent(new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("common.ui.pda.nextstep"))
					.setName("cacheConfirmButton")
					.setHide("y")
					)
			.addButtonComponent(new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("common.ui.pda.refresh"))
					.setName("refreshButton")
					.setHide("y")
					)
			.addButtonComponent(new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("wms.msg.0139"))
					.setName("scan_rma_code")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("scan_rma_code")
					)
			.addButtonComponent(new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("wms.msg.0196"))
					.setName("btn_inspect")
					.setHide("y")
					)
			; 
			break;
		case "select_mtrl_table":
			vo.addShowButtonComponent("select_ro_code","nextButton","refreshButton");
			
			// A process strategy of 1 reveals the inspect button on the table step and the
			// material scan step.
			int ro0002 = wmsStrategyService.getRoProcessStrategy(params,null,null);
			if(1 == ro0002) {
				vo.addShowButtonComponent("btn_inspect");
			}
			break;
		case "scan_rma_code":
			vo.addShowButtonComponent("returnButton");
			break;
		case "scan_mtrl_code":
			vo.addShowButtonComponent("returnButton");
			// Reuses the ro0002 variable declared in the earlier case, because all cases share one
			// switch scope.
			ro0002 = wmsStrategyService.getRoProcessStrategy(params,null,null);
			if(1 == ro0002) {
				vo.addShowButtonComponent("btn_inspect");
			}
			if(BsUtils.includeElement(ro0003,2)) {
				vo.addShowButtonComponent("scan_rma_code");
			}
			break;
		case "scan_mtrl_attr":
			vo.addShowButtonComponent("cacheConfirmButton","lastButton");
			break;
		// Covers the quantity, SKU and any other step: back and return, plus the RMA button when
		// RMA scanning is enabled.
		default:
			vo.addShowButtonComponent("lastButton","returnButton");
			if(BsUtils.includeElement(ro0003,2)) {
				vo.addShowButtonComponent("scan_rma_code");
			}
		}
	}
	
	/**
	 * 扫物料编号定位单据
	 * @param params
	 * @return
	 */
	public DataRow scanMtrlFindRo(DataRow params) {
		// Overwrites any mtrl_code already in params with the scanned value, because the lookup
		// service reads mtrl_code.
		params.setString("mtrl_code", params.getString("scan_mtrl_find_ro_code"));
		return wmsRoByMtrlService.scanMtrlFindRo(params);
	}
	
	/**
	 * 获取按物料收货的明细
	 * @param params
	 * @return
	 */
	public DataRow getWmsRoMtrlDtByMtrl(DataRow params) {
		return wmsRoByMtrlService.getWmsRoMtrlDt(params);
	}
	
	/**
	 * 更新缓存组件
	 * @param params
	 * @param vo
	 */
	private void setUpdateCacheComponent(DataRow params,String tableName,boolean isUpdateInfos,PdaHtmlVo vo) {
		// Refreshes the cached row for the selected line. It compares fresh detail rows against
		// the row chosen earlier, using material, purchase order and SKU as keys.
		DataTable selectTable = params.getObject(tableName, DataTable.class);
		DataRow selectRow = selectTable.get(0);
		DataTable dataTable = wmsRoByMtrlService.getWmsRoMtrlDtTable(params);
		// When the fresh query returns no rows, nothing is added to the vo, and the screen keeps
		// its existing cache and info.
		if(dataTable.isEmpty()) {
			return;
		}
		String[] compareColumns = {"mtrl_code","po_code","sku_code"};
		PdaUtils.setUpdateCacheComponent(params, tableName, isUpdateInfos, selectRow, compareColumns, dataTable, vo);
		// The row to display is taken from the cache component that PdaUtils just set, not from
		// the posted selection.
		DataRow selectMtrlDtRow = vo.getCacheComponent().getSelectRow();
		InfoComponent scanInfoComponent = new InfosComponentHandler()
				.build()
				.appendScanInfo(messageHelper.get("column.mtrl_code"),selectMtrlDtRow.getString("mtrl_code"),"mtrl_code");
		scanInfoComponent.addInfo(messageHelper.get("wms.msg.0137"),selectMtrlDtRow.getNumeric("sub_qty").stripTrailingZeros().toPlainString(),"sub_qty");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"),selectMtrlDtRow.getString("mtrl_name"),"mtrl_name");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"),selectMtrlDtRow.getString("mtrl_desc"),"mtrl_desc");
		vo.addInfoComponent(scanInfoComponent);
	}
	
	/**
	 * 是否批号管理
	 * @param params
	 * @return
	 */
	private boolean isMgTypeForLotno(DataRow params) {
		// Lot management is identified solely by mg_type equal to 3; any other number returns
		// false.
		if(3 == params.getInt("mg_type")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 送检操作
	 * @param params
	 * @return
	 */
	public DataRow pullToCheckByMtrl(DataRow params) {
		// Delegates to the LPN receiving service, so the material flow uses the same inspection
		// request logic.
		return wmsRoByLpnService.pullToCheck(params);
	}
	
}
