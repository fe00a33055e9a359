/*
 * Runs a PDA flow that binds lpn values to a storage location. The operator picks org and store,
 * scans a storeloc_code, then scans lpn values one after another. bindByLpn dispatches on the step
 * name to WmsEmptyLpnStorelocBindService checks and the save. It then calls a private builder that
 * puts form, info and button components into a PdaHtmlVo written into result. The chosen org,
 * store and location travel in params between steps. Buttons are defined on the first screen, and
 * later steps only unhide them by name.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.putinmanage.WmsEmptyLpnStorelocBindService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 空托盘库位绑定
 * 
 */
public class WmsPdaEmptyLpnStorelocBindVoService  extends BaseService {
	/**
	 * Service that holds the step checks and the bind save called from bindByLpn.
	 */
	@Autowired
	private WmsEmptyLpnStorelocBindService wmsPdaEmptyLpnStorelocService;

	/**
	 * 按当前步骤处理并返回界面结果
	 * @param params 参数
	 * @param result 结果
	 * @return 结果
	 */
	public DataRow bindByLpn(DataRow params, final DataRow result) {
		// Step names that match no case return result unchanged. A ClientConfirmException becomes
		// a confirmation response; other exceptions propagate.
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			//当前步骤
			switch(currentStep){
				case "start":
					getPdaHtmlVoByStartStep(params,result);
					break;
				//选择仓库
				case "select_store":
					// user_code comes from the logged-in request user and is set before the store
					// check, which receives it through params.
					params.setString("user_code",requestHelper.getUser().getUserCode());
					wmsPdaEmptyLpnStorelocService.emptyStorelocBindSelectStoreCheck(params);
					getPdaHtmlVoByStepScanStorelocCode(params,result);
					break;
				//扫描库位
				case "scan_storeloc_code":
					// The location check runs before the lpn screen is built, so a location for
					// which it throws never reaches the lpn step.
					wmsPdaEmptyLpnStorelocService.scanStorelocCodeStepCheck(params);
					getPdaHtmlVoByStepScanStorelocCodeEnd(params,result);
					break;
				//扫描托盘
				case "scan_lpn":
					// Both checks run before saveBindContainer, so the bind is saved only when
					// neither of them throws.
					wmsPdaEmptyLpnStorelocService.bindCheckStepScanLpn(params);
					wmsPdaEmptyLpnStorelocService.bindTotalControlCheck(params);
					wmsPdaEmptyLpnStorelocService.saveBindContainer(params);
					getPdaHtmlVoByStepEnd(params,result);
					break;
			}
		}catch (ClientConfirmException e) {
			return  PdaUtils.convertToConfirmVoDefault(e,params,result);
			}

		return result;
	}

	/**
	 * Builds the first screen: a required org selector preset to the user's default org, a store
	 * selector and a store name display.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result){
		//表单（可以添加多个文本框组件、下拉组件等）
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("")
				.setName("selectOrgCodeForm")
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
						.setRequire("y")
						.setValueType("s")
				)
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.store_code"))
						.setName("store_code")
						.setSelectorCode("bs_store")
				)
				.addComponent(new SpanComponentHandler()
						.build()
						.setBaseData("span", messageHelper.get("column.store_name"),"store_name")
						.setDefaultValue("")
				);

		//步骤节点模型
		PdaHtmlVo vo = new PdaHtmlVo();
		// Named select_store with next step scan_storeloc_code, matching the cases in bindByLpn
		// that check the store and then the location.
		String lastStep = "select_store";
		String currentStep = "select_store";
		String nextStep = "scan_storeloc_code";
		vo.addStep(lastStep, currentStep, nextStep, lastStep);

		//添加表单组件
		vo.setFormComponent(formComponent);
		//添加按钮组件
		setButtonComponent(vo);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描库位
	 * @param params 参数
	 * @param result 结果
	 */
	private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(
						messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code"))).
						setName("storeloc_code").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		//扫描数据的info组件
		InfoComponent scanInfoComponent = new InfosComponentHandler()
				.build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
				.addInfo(messageHelper.get("column.store_name"), params.getString("store_name"));

		//步骤节点模型
		PdaHtmlVo vo = new PdaHtmlVo();
		// lastStep points back to select_store, so stepping back from the location scan returns to
		// store choice.
		String lastStep = "select_store";
		String currentStep = "scan_storeloc_code";
		String nextStep = "scan_lpn";
		vo.addStep(lastStep, currentStep, nextStep, lastStep);

		//添加表单组件
		vo.setFormComponent(formComponent);
		//添加info组件
		vo.addInfoComponent(scanInfoComponent);

		// Adds no new buttons; on this step it only unhides the select_store skip defined on the
		// first screen.
		setButtonComponent(vo);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描托盘
	 * @param params 参数
	 * @param result 结果
	 */
	private void getPdaHtmlVoByStepScanStorelocCodeEnd(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(
						messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.pack_lpn"))).
						setName("lpn").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		//步骤节点模型
		PdaHtmlVo vo = new PdaHtmlVo();

		//扫描数据的info组件
		InfoComponent scanInfoComponent = new InfosComponentHandler()
				.build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
				.addInfo(messageHelper.get("column.store_name"), params.getString("store_name"))
				.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"));


		//添加info组件
		vo.addInfoComponent(scanInfoComponent);

		//添加表单组件
		vo.setFormComponent(formComponent);
		// Current and next step are both scan_lpn while lastStep is scan_storeloc_code. The lpn
		// screen repeats, and stepping back returns to the location scan.
		String lastStep = "scan_storeloc_code";
		String currentStep = "scan_lpn";
		String nextStep = "scan_lpn";
		vo.addStep(lastStep, currentStep, nextStep, lastStep);

		//添加按钮组件
		setButtonComponent(vo);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 设置按钮状态（多个按钮）
	 * @param vo 各种组件和节点模型对象
	 */
	private void setButtonComponent(PdaHtmlVo vo) {
		//按钮（可以有多个按钮）
		String currentStep = vo.getStepModel().getCurrentStep();

		// Only select_store defines buttons; the later cases only unhide them, so the names used
		// there must match the definitions.
		switch(currentStep){
			case "select_store":
				// Four buttons, three hidden. select_store skips back to store choice, and
				// lastButton is unhidden later on the lpn step.
				vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0425")).
						setName("select_store").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_store"))
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).
								setName("lastButton").setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).
								setName("nextButton").setHide("n"))
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).
								setName("refreshButton").setHide("y"));

				break;
			case "scan_storeloc_code":
				vo.addShowButtonComponent("select_store");
				break;
			case "scan_lpn":
				vo.addShowButtonComponent("lastButton","select_store");
				break;
			default:
				break;

		}

	}
	/**
	 * 成功节点
	 * @param params 参数
	 * @param result 结果
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {


		//历史信息组件
		InfoComponent historyInfoComponent = new InfosComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
				.addInfo(messageHelper.get("column.store_name"), params.getString("store_name"))
				.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"))
				.addInfo(messageHelper.get(messageHelper.getColumn("pack_lpn")), params.getString("lpn"));

		//步骤节点模型
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		// Keeps scan_lpn as both current and next step, so the next lpn scan is handled by the
		// scan_lpn case again.
		vo.addStep("scan_lpn", currentStep, currentStep, "scan_lpn");

		//添加按钮组件
		setButtonComponent(vo);

		//添加info组件
		vo.addInfoComponent(historyInfoComponent);

		//成功消息提示
		vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).
				setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn").addClearComponent("lpn").setCloseTime(2000)
		);
		// No form component is set on this screen. The dialog skips back to scan_lpn and clears
		// only the lpn field, with a close time of 2000.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

}
