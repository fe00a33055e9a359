/*
 * Shared base for WMS PDA step pages: it dispatches button setup by step name and builds the scan
 * forms for the LPN, material code and quantity steps. Each page builder makes a form whose single
 * input comes from an overridable factory, fills an info panel through an empty hook, adds the
 * step model to a PdaHtmlVo, lets another hook extend it, sets buttons and then converts the view
 * into result. The button methods for these three steps are empty here, so without an override
 * they add nothing; setButtonComponentAfter runs for every step.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.BaseComponent;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BasePdaVoService;

public class BaseWmsPdaVoService extends BasePdaVoService {

	protected void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep();
		// Org and bill steps go to methods inherited from the parent class; steps not listed get
		// no step-specific call.
		switch (currentStep) {
		case "select_org_code": { // 选择组织单元
			setButtonByStepSelectOrg(vo, params);
			break;
		}
		case "select_bill": { // 选择业务单据
			setButtonByStepSelectBill(vo, params);
			break;
		}
		case "scan_lpn": { // 扫描LPN
			setButtonByStepScanLpn(vo, params);
			break;
		}
		case "scan_mtrl_code": { // 扫描物料编码
			setButtonByStepScanMtrlCode(vo, params);
			break;
		}
		case "input_qty": { // 输入上架数量
			setButtonByStepInputQty(vo, params);
			break;
		}
		default: {
			break;
		}
		}
		// Always runs after the switch, including for steps with no case.
		setButtonComponentAfter(vo, params);
	}

	/**
	 * 扫描LPN的按钮
	 * @param vo
	 * @param params
	 */
	protected void setButtonByStepScanLpn(PdaHtmlVo vo, DataRow params) {
		// 为空覆盖
	}

	/**
	 * 扫描物料编码的按钮
	 * @param vo
	 * @param params
	 */
	protected void setButtonByStepScanMtrlCode(PdaHtmlVo vo, DataRow params) {
		// 为空覆盖
	}

	/**
	 * 输入数量的按钮
	 * @param vo
	 * @param params
	 */
	protected void setButtonByStepInputQty(PdaHtmlVo vo, DataRow params) {
		// 为空覆盖
	}

	/**
	 * 扫描LPN码的表单
	 * @param stepModel
	 * @param params
	 * @param result
	 */
	protected void getPdaHtmlVoByStepScanLpn(PdaStepModel stepModel, DataRow params, DataRow result) {
		// The input comes from getFormComponentByStepScanLpn, so a subclass can swap the field
		// without rewriting this sequence.
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm").setScanForm("y")
				.addComponent(getFormComponentByStepScanLpn(params));
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		getInfoComponentByStepScanLpn(scanInfoComponent, params);
		PdaHtmlVo vo = new PdaHtmlVo();
		// The step is added first because setButtonComponent reads the current step name from the
		// view.
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setOtherVoInfoByStepScanLpn(vo, params);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	/**
	 * 扫描 lpn_qrcode 的 表单输入组件 
	 * @param params
	 * @return
	 */
	protected BaseComponent getFormComponentByStepScanLpn(DataRow params) {
		// Default is a required, focused text box named lpn_qrcode whose Enter key submits to the
		// next step.
		BaseComponent component = new TextBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
				.setName("lpn_qrcode").setRequire("y")
				.setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
		// Optional overrides from params: e.g. name "tgt_lpn_qrcode" renames the input in place of
		// lpn_qrcode, and label replaces the formatted please-scan text. The same label and name
		// keys also override the material and quantity inputs.
		if(params.existsAndNotEmpty("label")) {
			component.setLabel(params.getString("label"));
		}
		if(params.existsAndNotEmpty("name")) {
			component.setName(params.getString("name"));
		}
		return component;
	}

	protected void getInfoComponentByStepScanLpn(InfoComponent infoComponent, DataRow params) {
		// 为空覆盖
	}

	protected void setOtherVoInfoByStepScanLpn(PdaHtmlVo vo, DataRow params) {
		// 为空覆盖
	}
	
	/**
	 * 扫描物料的表单
	 * @param stepModel
	 * @param params
	 * @param result
	 */
	protected void getPdaHtmlVoByStepScanMtrlCode(PdaStepModel stepModel, DataRow params, DataRow result) {
		// Same sequence as the LPN page, with the input from getFormComponentByStepScanMtrlCode
		// and this step's own hooks.
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm").setScanForm("y")
				.addComponent(getFormComponentByStepScanMtrlCode(params));
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		getInfoComponentByStepScanMtrlCode(scanInfoComponent, params);
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setOtherVoInfoByStepScanMtrlCode(vo, params);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	/**
	 * 扫描 mtrl_code 的 表单输入组件 
	 * @param params
	 * @return
	 */
	protected BaseComponent getFormComponentByStepScanMtrlCode(DataRow params) {
		// Default input named mtrl_code; label and name in params override it exactly as for the
		// LPN input.
		BaseComponent component = new TextBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.mtrl_code")) )
				.setName("mtrl_code").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
		if(params.existsAndNotEmpty("label")) {
			component.setLabel(params.getString("label"));
		}
		if(params.existsAndNotEmpty("name")) {
			component.setName(params.getString("name"));
		}
		return component;
	}

	protected void getInfoComponentByStepScanMtrlCode(InfoComponent infoComponent, DataRow params) {
		// 为空覆盖
	}

	protected void setOtherVoInfoByStepScanMtrlCode(PdaHtmlVo vo, DataRow params) {
		// 为空覆盖
	}
	
	/**
	 * 输入数量的表单
	 * @param stepModel
	 * @param params
	 * @param result
	 */
	protected void getPdaHtmlVoByStepInputQty(PdaStepModel stepModel, DataRow params, DataRow result) {
		// Same sequence for the quantity step, with the number input from
		// getFormComponentByStepInputQty.
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm").setScanForm("y")
				.addComponent(getFormComponentByStepInputQty(params));
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		getInfoComponentByStepInputQty(scanInfoComponent, params);
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setOtherVoInfoByStepInputQty(vo, params);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	protected BaseComponent getFormComponentByStepInputQty(DataRow params) {
		// Number input named qty with the keyboard enabled; besides the label and name overrides,
		// a non-empty default_value in params becomes its default, e.g. default_value "5" sets 5.
		InputComponent component = new NumberComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.qty")) )
				.setName("qty").setRequire("y").setFocus("y").setKeyBoard("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
		if(params.existsAndNotEmpty("label")) {
			component.setLabel(params.getString("label"));
		}
		if(params.existsAndNotEmpty("name")) {
			component.setName(params.getString("name"));
		}
		if(params.existsAndNotEmpty("default_value")) {
			component.setDefaultValue(params.getString("default_value"));
		}
		return component;
	}

	protected void getInfoComponentByStepInputQty(InfoComponent infoComponent, DataRow params) {
		// 为空覆盖
	}

	protected void setOtherVoInfoByStepInputQty(PdaHtmlVo vo, DataRow params) {
		// 为空覆盖
	}
}
