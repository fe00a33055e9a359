/*
 * Drives a step-by-step handheld (PDA) screen flow that records initial stock by license plate
 * number (LPN). Each request carries the current step name. saveStoreInitByLpn has the domain
 * service validate the scanned input for that step, then builds the page for the next step into
 * the result row. The order of steps depends on the ro0003 collection strategy: an optional RMA
 * code, then an optional outer box (ext_lpn), then the storage location, then LPN scans until the
 * record is saved. The page builders all follow one pattern: form, info panel, step links, then
 * buttons, with setButtonComponent reading the step back from the vo.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsRoStoreInitByLpnService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA视图桥接器
 */
public class WmsPdaRoStoreInitByLpnVoService extends BaseService {
	
	@Autowired
	private WmsRoStoreInitByLpnService wmsRoStoreInitByLpnService;
	@Autowired
	private WmsStrategyService wmsStrategyService;
	@Autowired
	private WmsServiceIntercept wmsServiceIntercept;

	
	/**
	 * Entry point for every PDA request of this flow; the step name in params selects the
	 * validation and the next page. An unknown step falls to default and leaves result as it came
	 * in.
	 */
	public DataRow saveStoreInitByLpn(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			// Each case validates before rendering, so an exception from a check method stops the
			// next page from being built. The steps run start → select_org_code → [scan_rma_code]
			// → [scan_ext_lpn] → scan_storeloc → scan_lpn.
			switch (currentStep) {
			case "start":
				getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_org_code":
				wmsRoStoreInitByLpnService.checkStepSelectOrgCode(params);
				getPdaHtmlVoByStepSelectOrgCodeNext(params, result);
				break;
			case "scan_rma_code":
				wmsRoStoreInitByLpnService.checkStepScanRmaCode(params);
				getPdaHtmlVoByStepScanRmaCodeNext(params, result);
				break;
			case "scan_ext_lpn":
				wmsRoStoreInitByLpnService.checkStepScanExtLpn(params);
				getPdaHtmlVoByStepScanStoreloc(params, result);
				break;
			case "scan_storeloc":
				wmsRoStoreInitByLpnService.checkStepScanStoreloc(params);
				getPdaHtmlVoByStepScanLpn(params, result);
				break;
			// The material-code and SKU variants share the LPN check. The SKU page submits as
			// scan_lpn_sku_code and lands here again, which lets the second pass save once
			// sku_code is present.
			case "scan_lpn_sup_mtrl_code":
			case "scan_lpn_cust_mtrl_code":
			case "scan_lpn_mf_mtrl_code":
			case "scan_lpn_sku_code":
			case "scan_lpn":
				wmsRoStoreInitByLpnService.checkStepScanLpn(params);
				skipToStepScanLpnNext(params, result);
				break;
			default:
				break;
			}
		} catch (ClientConfirmException e) {
			// A confirmation request turns into a confirm dialog page and returns at once, so the
			// custom result hook below is skipped on this path.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		// Runs only after a normal page build, so a customised result definition can adjust result
		// before it goes back to the device.
		checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsPdaResultSetDefine(params, result));
		return result;
	}
	

	/**
	 * 跳入scan_lpn步骤后，进行相关操作
	 * @param params
	 * @param result
	 */
	private void skipToStepScanLpnNext(DataRow params, DataRow result) {
		//如果子物料是显示 
		if ("y".equals(params.getString("is_show_sku_code"))) {
			// The first pass after an LPN scan carries no sku_code key at all, so the SKU prompt
			// page is shown before anything is saved.
			if(params.notExists("sku_code")){
				getPdaHtmlVoByStepScanLpnSkuCode(params, result);
				return;
			}
			// The key exists but is blank. This is a second prompt only when the SKU is mandatory;
			// otherwise a blank SKU goes on to saving.
			if("y".equals(params.getString("require_sku_code"))&&params.existsAndIsEmpty("sku_code")){
				getPdaHtmlVoByStepScanLpnSkuCode(params, result);
				return;
			}
		}
		//保存
		wmsRoStoreInitByLpnService.checkBeforeSave(params);
		// Saving happens only after checkBeforeSave returns, and the success page is built only
		// after the save completes.
		wmsRoStoreInitByLpnService.saveByLpn(params);

		getPdaHtmlVoByStepScanLpnEnd(params, result);
	}

	/**
	 * 跳转回scan_lpn的逻辑
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanLpnEnd(DataRow params, DataRow result) {
		// Builds the post-save page: a success dialog that jumps back to scanning plus a summary
		// of what was just saved.
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		
		//先判断lastStep 是否是rma_code等步骤,往回跳
		String lastStep = "scan_storeloc";
		// The back target is chosen in a fixed order, and the ext_lpn test comes last so it wins.
		// Example: rma_code "R1" with ext_lpn present gives scan_ext_lpn; rma_code "R1" alone
		// gives scan_rma_code; neither gives scan_storeloc.
		if(params.existsAndNotEmpty("rma_code")) {
			lastStep = "scan_rma_code";
		}
		// This uses exists, not existsAndNotEmpty, so an empty ext_lpn key still makes the
		// outer-box step the back target.
		if(params.exists("ext_lpn")) { 
			lastStep = "scan_ext_lpn";
		}
		vo.addStep(lastStep,currentStep,"scan_lpn", "select_org_code");
 
		//swh_dmd_type为1或4时直接回到scan_storeloc
		boolean isBackToScanStoreloc = params.existsAndNotEmpty("swh_dmd_type")&&(1==params.getInt("swh_dmd_type")||4==params.getInt("swh_dmd_type"));
		if(isBackToScanStoreloc) {  
			currentStep = "scan_storeloc"; 
			vo.addStep(lastStep,currentStep,"scan_lpn", "select_org_code");
		}
		
		//对话框提醒
		vo.setDialogComponent(new ScanTipComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep)
				.addClearComponent(new String[] {"lpn_qrcode"}));
		//历史操作栏
		setHistoryInfoComponent(params, vo);
		// currentStep may be scan_lpn or scan_storeloc at this point; the same value drives the
		// dialog's skip target and the rendered step.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}


	/**
	 * Fills the "last operation" panel from the values just saved. Location, RMA code and outer
	 * box are added only when their keys exist in params.
	 */
	private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		//上次自己操作的信息
		InfoComponent historyInfoComponent=new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"),params.getString("org_code"))
				.addInfo(messageHelper.get("column.store_code"),params.getString("store_code"));
		if(params.exists("storeloc_code")) {
			 historyInfoComponent.addInfo(messageHelper.get("column.storeloc_code"),params.getString("storeloc_code"));
		}
		if(params.exists("rma_code")) {
			 historyInfoComponent.addInfo(messageHelper.get("column.rma_code"),params.getString("rma_code"));
		}
		if(params.exists("ext_lpn")) {
			historyInfoComponent.addInfo(messageHelper.get("column.pack_lpn"),params.getString("ext_lpn"));
		}
		// stripTrailingZeros().toPlainString() shows quantities without padding or scientific
		// notation. For example, 5.000 becomes "5" and 100.00 becomes "100", where
		// stripTrailingZeros alone would print 1E+2.
		historyInfoComponent.addInfo(messageHelper.get("column.lpn"), PdaUtils.getStringOrBlank(params, "lpn"))
							.addInfo(messageHelper.get("column.lpn_qty"), params.getNumeric("lpn_qty").stripTrailingZeros().toPlainString())
							.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
							.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
							.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"));
		vo.addInfoComponent(historyInfoComponent);
	}

	/**
	 * Builds the SKU prompt shown after an LPN scan. The require flag mirrors require_sku_code, so
	 * with "n" the operator can press enter on an empty box and the save path accepts it.
	 */
	private void getPdaHtmlVoByStepScanLpnSkuCode(DataRow params, DataRow result) {
		boolean requireSkuCode="y".equals(params.getString("require_sku_code"));
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y") 
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] {messageHelper.get("column.sku_code")}))
						.setName("sku_code")
						.setRequire(requireSkuCode?"y":"n")
						.setFocus("y")
						.setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep")
					);
		
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"),"mtrl_code")
				.addInfo(messageHelper.get("column.lpn_qty"), params.getNumeric("lpn_qty").stripTrailingZeros().toPlainString())
				.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"),"mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"),"mtrl_desc");
		
		// The scanned LPN is echoed only when present, and a SKU already entered is shown so the
		// operator sees the earlier value when asked again.
		if (params.exists("lpn")) {
			scanInfoComponent.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"),"lpn");
		}
		if (params.existsAndNotEmpty("sku_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("sku_code"),"sku_code");
		}
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn_sku_code";
		// The back step is whichever scan step brought the operator here, and the next step is
		// scan_lpn, the step the flow returns to after the save.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		//按钮栏
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * Picks the page after a valid RMA code from the ro0003 value carried in params. When it
	 * includes 1 the outer box is asked next; otherwise the flow goes straight to the location.
	 */
	private void getPdaHtmlVoByStepScanRmaCodeNext(DataRow params, DataRow result) {
		//按收集方式策略决定下一步
		String ro0003 = params.getString("ro0003");
		if(BsUtils.includeElement(ro0003, new Object[] {1})) {
			getPdaHtmlVoByStepScanExtLpn(params, result);//显示箱号
		}else {
			getPdaHtmlVoByStepScanStoreloc(params, result);
		}
		
	}
	
	/**
	 * Builds the LPN QR scan page. Its next step is scan_lpn itself, so the operator can scan
	 * repeatedly without leaving the step.
	 */
	private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()    
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] {messageHelper.get("common.ui.pda.lpnqrcode")}))
						.setName("lpn_qrcode")
						.setRequire("y")
						.setFocus("y")
						.setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep")
						);
		
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo");
		
		// RMA code, outer box and location are echoed when present so the operator keeps the
		// context chosen in the earlier steps.
		if (params.exists("rma_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.rma_code"), params.getString("rma_code"),"rma_code");
		}
		if (params.exists("ext_lpn")) {
			scanInfoComponent.addInfo(messageHelper.get("column.pack_lpn"), params.getString("ext_lpn"),"ext_lpn");
		}
		if (params.exists("storeloc_code")) {
			// On this page the location line is passed "n" for setLastInfoHide; the location page
			// below passes "y".
			scanInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"),"storeloc_code")
			.setLastInfoHide("n");
		}

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		// Back goes to whichever step submitted this request, and next stays on scan_lpn.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		//按钮栏 
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the location scan page; the location is optional here (require "n").
	 */
	private void getPdaHtmlVoByStepScanStoreloc(DataRow params, DataRow result) {
		//清空变量
		params.remove("lpn_qrcode");
		
		FormComponent formComponent = new FormComponentHandler().build()
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] {messageHelper.getColumn("storeloc_code")}))
						.setName("storeloc_code")
						.setRequire("n")
						.setFocus("y")
						.setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep")
						);

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo");
		  
		if (params.exists("rma_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.rma_code"), params.getString("rma_code"),"rma_code");
		}
		if (params.exists("ext_lpn")) {
			scanInfoComponent.addInfo(messageHelper.get("column.pack_lpn"), params.getString("ext_lpn"),"ext_lpn");
		}
		if (params.exists("storeloc_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"),"storeloc_code")
			.setLastInfoHide("y");
		}
		
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_storeloc";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		//按钮栏 
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the outer-box scan page shown after an RMA code when the strategy includes 1. The box
	 * number is optional, so an empty enter moves on to the location page.
	 */
	private void getPdaHtmlVoByStepScanExtLpn(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] {messageHelper.get("column.pack_lpn")}))
						.setName("ext_lpn")
						.setRequire("n")
						.setFocus("y")
						.setTriggerOverride("enter")		
						.setAfterToolBtnFnOverride("submitNextStep")
						);
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.rma_code"), params.getString("rma_code"),"rma_code");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_ext_lpn";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_storeloc", "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		//按钮栏 
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the first scan page after org and store are chosen. The strategy service supplies
	 * ro0003, and that value decides both the input field and the step links.
	 */
	private void getPdaHtmlVoByStepSelectOrgCodeNext(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
 		InputComponent inputComponent = new TextBoxComponentHandler().build()
		.setFocus("y")
		.setTriggerOverride("enter")
		.setAfterToolBtnFnOverride("submitNextStep");
		//获取入库策略
		String ro0003 = wmsStrategyService.getRoCollectTypeStrategy(params, null, null);
		String currentStep="scan_lpn";
		
		// Value 2 means the RMA code comes first and is mandatory. If 1 is also included, the step
		// after the RMA code is the outer box; otherwise it is the location. Example: a strategy
		// containing 1 and 2 gives scan_rma_code with next scan_ext_lpn.
		if(BsUtils.includeElement(ro0003, new Object[] {2})) { //如果启用,则下一步为扫描RMA编号
			inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] {messageHelper.get("column.rma_code")}))
			.setName("rma_code")
			.setRequire("y");
			currentStep="scan_rma_code";
			//步骤的回逻辑(如果会到外箱步骤,则跳转scan_ext_lpn,否则跳转scan_storeloc )
			String nextStep="scan_storeloc";
			if(BsUtils.includeElement(ro0003, new Object[] {1})) { 
				nextStep="scan_ext_lpn"; 
			}
			vo.addStep("select_org_code",currentStep,nextStep, "select_org_code");
		}else if(BsUtils.includeElement(ro0003, new Object[] {1})) {
			inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] {messageHelper.get("column.pack_lpn")}))
			.setName("ext_lpn")
			.setRequire("n");
			currentStep = "scan_ext_lpn";
			//步骤的回逻辑(如果会到RMA编号,则跳转scan_rma_code,否则跳转select_org_code )
			String lastStep="select_org_code"; 
			if(BsUtils.includeElement(ro0003, new Object[] {2})) {  
				lastStep="scan_rma_code";
			}  
			vo.addStep(lastStep,currentStep,"scan_storeloc", "select_org_code");
		}else { //扫描库位
			inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] {messageHelper.getColumn("storeloc_code")}))
			.setName("storeloc_code");
			inputComponent.setRequire("n");
			currentStep = "scan_storeloc";
			vo.addStep("select_org_code",currentStep,"scan_lpn", "select_org_code");
		}
		
		// One input component was configured by the branches above; its name (rma_code, ext_lpn or
		// storeloc_code) sets which param the next request carries.
		FormComponent formComponent = new FormComponentHandler().build()
				.setName(PdaConstants.PDA_FORM)
				.setScanForm("y")
				.addComponent(inputComponent);
		  
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
				.addInfo(messageHelper.get("column.store_name"), params.getString("store_name"));
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		//按钮栏 
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the opening page with org, receipt type and store selectors. The org defaults to the
	 * user's default org, and focus goes to the receipt type.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName(PdaConstants.PDA_FORM)
				.addComponent(
						new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(
						new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.ro_type_code")) 		
						.setName("ro_type_code")
						.setFocus("y")
						.setSelectorCode("wms_ro_type_pda_store_init_lpn")
						.setDesc(messageHelper.get("wms.msg.1361"))
						)
				.addComponent(
						new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.store_code"))
						.setName("store_code")
						.setSelectorCode("bs_store")
						);

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_org_code";
		String nextStep = "scan_lpn";
		// The first page is its own back and home step; the next step is passed as scan_lpn.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		//按钮栏 
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 设置底边按钮体验
	 * @param vo
	 * @param params
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		 
		/*-----底边按钮配置-----*/  
		String ro0003 = "";
		// A missing or empty ro0003 stays "", so no strategy-specific jump button is shown.
		if(params.existsAndNotEmpty("ro0003")) {
			ro0003 = params.getString("ro0003");
		}
		// The step comes from the vo, so each builder must call addStep before calling this
		// method.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch(currentStep) {
		case "select_org_code":
			vo.addButtonComponent(
					new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.laststep"))
					.setName("lastButton")
					.setHide("y")
					)
			.addButtonComponent(
					new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.selectstore"))
					.setName("returnButton")
					.setHide("y")
					)
			.addButtonComponent(
					new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.nextstep"))
					.setName("nextButton")
					.setHide("n")
					)
			.addButtonComponent(
					new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("wms.msg.0138"))
					.setName("scan_ext_lpn")
					.setHide("y")
					.setTrigger("click")		
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("scan_ext_lpn")
					)
			.addButtonComponent(
					new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("wms.msg.0139"))
					.setName("scan_rma_code")
					.setHide("y")
					.setTrigger("click")		
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("scan_rma_code")
					);
			break;
			
		case "scan_rma_code":
			vo.addShowButtonComponent("returnButton");
			break;
		case "scan_ext_lpn":
			vo.addShowButtonComponent("returnButton");
			if(BsUtils.includeElement(ro0003, new Object[] {2})) {
				vo.addShowButtonComponent("scan_rma_code");
			}
			break;
		case "scan_storeloc":
			vo.addShowButtonComponent("returnButton");
			if(BsUtils.includeElement(ro0003, new Object[] {2})) {
				vo.addShowButtonComponent("scan_rma_code");
			}
			if(BsUtils.includeElement(ro0003, new Object[] {1})) {
				vo.addShowButtonComponent("scan_ext_lpn");
			} 
			break;
		case "scan_lpn":
			// Example on scan_lpn with ro0003 including 1 and 2: return, last, scan_rma_code and
			// scan_ext_lpn are all shown.
			vo.addShowButtonComponent("returnButton","lastButton"); 
			if(BsUtils.includeElement(ro0003, new Object[] {2})) {
				vo.addShowButtonComponent("scan_rma_code");
			}
			if(BsUtils.includeElement(ro0003, new Object[] {1})) {
				vo.addShowButtonComponent("scan_ext_lpn");
			}   
			break;
		// Covers scan_lpn_sku_code and any other step, which get the same buttons as scan_lpn.
		default:
			vo.addShowButtonComponent("lastButton", "returnButton");
			if(BsUtils.includeElement(ro0003, new Object[] {2})) {
				vo.addShowButtonComponent("scan_rma_code");
			}
			if(BsUtils.includeElement(ro0003, new Object[] {1})) {
				vo.addShowButtonComponent("scan_ext_lpn");
			}
			break;
		}
	}
}
