/*
 * Runs a three-step handheld (PDA) screen flow for bringing steel meshes online for a production
 * order. The step name read from the request picks the branch. The start branch builds a form for
 * choosing the organization, production line and manufacturing order. The select_mo_code branch
 * builds a scan form for the mesh code and shows the chosen values. The scan branch hands the
 * request to SmtSteelMeshOnlineService to check and save the scan, then shows the last operation
 * and a dialog that either loops back to scanning or returns to order selection. Every branch
 * writes its view into the caller's result row, and a ClientConfirmException from any branch is
 * turned into a confirm dialog instead.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.equipmanage.SmtSteelMeshOnlineService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtPdaSteelMeshOnlineVoService extends BaseService{
	
	private final String BUTTON_NEXT_STEP 				= "BUTTON_NEXT_STEP";
	private final String BUTTON_NAME_SELECT_MO 			= "BUTTON_NAME_SELECT_MO";
	
	/**
	 * Checks each scanned mesh code and records the mesh as online; this class only builds screens
	 * around those two calls.
	 */
	@Autowired
	private SmtSteelMeshOnlineService smtSteelMeshOnlineService;
	
	/**
	 * 钢网上线
	 * @param params
	 * @param result
	 */
	public DataRow steelMeshOnline(DataRow params, DataRow result){
		// An unrecognized step name matches no case, so the result row is returned as it came in.
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch(currentStep) {
			case "start":
				getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_mo_code":
				getPdaHtmlVoBySelectMoCodeStep(params, result);
				break;
			case "scan_steel_mesh_code":
				// The row returned here, not the raw request, is both saved and rendered, so it
				// must carry the keys that the later screen reads (cq, cn, apl_code, aorg_code,
				// bs_mo, bs_mtool, bs_prod). If either call throws ClientConfirmException, no scan
				// screen is built.
				DataRow rParam = smtSteelMeshOnlineService.scanSteelMeshCodeLogic(params);
				smtSteelMeshOnlineService.smtGwOnlineByhId(rParam);
				getPdaHtmlVoAfterScanSteelMeshCodeSave(rParam, result);
				break;
			default:
				break;
			}
		} catch (ClientConfirmException e) {
			//弹窗信息VO
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		
		return result;
	}
	
	/**
	 * 根据start步骤生成输出结果
	 *
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		//选项form
		FormComponent form = new FormComponentHandler().build();
		form.setLabel("").setName("selectInfoForm");
		//工单组织
		SelectorBoxComponent orgCodeSelector = new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getColumn("org_code")).setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org")
				.setRequire("y").setValueType("s");
		//产线
		SelectorBoxComponent plCodeSelector = new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getColumn("pl_code")).setName("pl_code").setSelectorCode("bs_pl")
				.setRequire("y").setValueType("s");
		//制造单号
		SelectorBoxComponent moCodeSelector = new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getColumn("mo_code")).setName("mo_code").setSelectorCode("bs_mo_smt")
				.setRequire("y").setValueType("s");
		//隐藏物料编号
		InputComponent prodCodeInput = new TextBoxComponentHandler().build().setLabel("prod_code").setName("prod_code").setHide("y");
		//隐藏物料名称
		InputComponent prodNameInput = new TextBoxComponentHandler().build().setLabel("prod_name").setName("prod_name").setHide("y");
		//添加到组件
		form.addComponent(orgCodeSelector).addComponent(plCodeSelector).addComponent(moCodeSelector).addComponent(prodCodeInput).addComponent(prodNameInput);

		//下一步按钮
		ButtonComponent buttonNextStep 	= (new ButtonComponentHandler().build()).setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setSkipToStep("scan_steel_mesh_code").setHide("n");
		//选择工单按钮
		ButtonComponent buttonSelectMo 	= (new ButtonComponentHandler().build()).setLabel(messageHelper.get("common.ui.pda.selectmo")).setName("lastButton").setHide("y");

		// The view records select_mo_code as its current step and scan_steel_mesh_code as its next
		// step; these names match the switch cases in steelMeshOnline.
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_mo_code";
		String nextStep = "scan_steel_mesh_code";
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(form);
		vo.addButtonComponent(buttonNextStep).addButtonComponent(buttonSelectMo);
		// Serializes the view into the caller's result row; nothing is returned.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 根据select_mo_code步骤生成输出结果
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoBySelectMoCodeStep(DataRow params, DataRow result) {
		//钢网编号扫描输入框
		InputComponent inputComponent = new TextBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("stencil_code")}))
				.setName("mtool_code")
				.setRequire("y")
				.setFocus("y")
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
		
		//加载组织 产线 工单 物料编号 物料名称到多个InfoComponent
		InfoComponent infoComponent = new InfosComponentHandler().build().setName("scanInfo")
				.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
				.addInfo(messageHelper.getColumn("pl_code"), params.getString("pl_code"))
				.addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code"))
				.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"))
				.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"));

		// A scan form holding only the mtool_code box. Pressing Enter in the box submits through
		// the submitNextStep override set on the input above.
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(inputComponent);
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_steel_mesh_code";
		// The next step is the same scan step, so every later scan comes back through the
		// scan_steel_mesh_code case.
		vo.addStep("select_mo_code", currentStep, currentStep, "select_mo_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(infoComponent);
		// Reveals lastButton, the order-selection button that the start screen created hidden.
		vo.addShowButtonComponent(new String[]{"lastButton"});
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 根据scan_steel_mesh_code步骤生成输出结果
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoAfterScanSteelMeshCodeSave(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		// cq is the number of meshes on the list. A missing or empty value counts as 0.
		int cq = 0;
		if(params.existsAndNotEmpty("cq")){ //判断钢网清单数量是否为空
			cq = params.getInt("cq");
		}
		// cn is the number of meshes already online before this scan, also 0 when absent. The
		// increment below adds the current scan.
		int cn = 0;
		if(params.existsAndNotEmpty("cn")){
			cn = params.getInt("cn");
		}
		cn++;
		DialogComponent successTipDialog = null;
		// Example: with cq=3 and a prior cn=2, cn becomes 3, which is at least 3, so the flow
		// returns to order selection. With a prior cn=0, cn becomes 1, which is below 3, so
		// scanning continues. When cq is 0 or absent, every scan takes the return branch.
		if(cn >= cq){//上线扫描数量大于等于清单数，返回选择工单界面
			String plCode = "";
			// A missing line code leaves it empty in the completion message.
			if(params.existsAndNotEmpty("apl_code")){ 
				plCode = params.getString("apl_code");
			}
			successTipDialog = createSuccessTipAndReturn(plCode, cq); //钢网上线成功，返回提示
		}else{
			messageHelper.get("common.ui.pda.operatesuccess");
			String skipToStep = "scan_steel_mesh_code";
			// Dialog that keeps the user on the scan step for the next mesh.
			successTipDialog = createSuccessTip();
		}

		String firstStep 	= "select_mo_code";
		String lastStep 	= "scan_steel_mesh_code";
		String currentStep 	= "scan_steel_mesh_code";
		
		// Both the previous step and the current step are the scan step, so the screen stays on
		// scanning until a dialog redirects it.
		vo.addStep(lastStep, currentStep, currentStep, lastStep);
		// Shows what was just saved, built from the service's returned row.
		vo.addInfoComponent(createHistoryInfo(params));
		vo.setDialogComponent(successTipDialog);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 创建历史数据信息层
	 * @param params
	 * @return
	 */
	private InfoComponent createHistoryInfo(DataRow params) {
		// The service row provides these a-prefixed codes and nested rows. The mo, mesh and
		// product rows are used below without null checks, so they must be present.
		String orgCode = params.getString("aorg_code");
		String plCode  = params.getString("apl_code");
		DataRow bsMoRow		 = params.getObject("bs_mo", DataRow.class);
		DataRow bsMtoolRow	 = params.getObject("bs_mtool", DataRow.class);
		DataRow bsMtoolMdRow = params.getObject("bs_mtool_md", DataRow.class);
		DataRow prodRow		 = params.getObject("bs_prod", DataRow.class);
		
		InfoComponent infoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo");
				infoComponent.addInfo(messageHelper.getColumn("org_code"), orgCode);
				infoComponent.addInfo(messageHelper.getColumn("pl_code"), plCode);
				infoComponent.addInfo(messageHelper.getColumn("mo_code"), bsMoRow.getString("mo_code"));
				infoComponent.addInfo(messageHelper.getColumn("prod_code"), bsMoRow.getString("prod_code"));
				infoComponent.addInfo(messageHelper.getColumn("stencil_code"), bsMtoolRow.getString("mtool_code"));
				infoComponent.addInfo(messageHelper.getColumn("prod_name"), prodRow.getString("mtrl_name"));
		return infoComponent;
	}

	/**
	 * 创建钢网上线成功后的提示，继续扫描钢网
	 * @return
	 */
	private DialogComponent createSuccessTip() {
		// Shows the generic success message, then returns to scan_steel_mesh_code and clears
		// mtool_code so the next scan starts from an empty box.
		DialogComponent scanTipDialogComponent = new ScanTipComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scan_steel_mesh_code")
				.addClearComponent(new String[]{"mtool_code"});
		return scanTipDialogComponent;
	}
	
	/**
	 * 创建钢网全部上线成功后的提示，返回选择工单界面
	 * @return
	 */
	private DialogComponent createSuccessTipAndReturn(String plCode, int cq) {
		// Fills the completion message with the line code and the list count. It returns to
		// select_mo_code and clears the mesh, line and order fields, leaving the organization
		// selection as it was.
		DialogComponent scanTipDialogComponent = new ScanTipComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.getAsFormat("smt.msg.0206", new Object[]{ plCode, cq}))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_mo_code")
				.addClearComponent(new String[]{"mtool_code","pl_code","mo_code"});
		return scanTipDialogComponent;
	}
}
