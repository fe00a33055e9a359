/*
 * Drives a step-by-step handheld-terminal flow with two jobs: binding inner boxes into a pack
 * container, and sending a pack container in at a pick desk to a scanned or recommended storage
 * location. Each request enters ctuStorelocBindByLpn. It reads the current step from params, runs
 * the matching WmsCtuStorelocBindService checks or save, and calls a page builder that fills
 * result with the next page's form, info blocks, step model and buttons. This class keeps no
 * per-request fields, so earlier scans reach later steps only through params. setInitButton is
 * shared by most page builders and decides which toolbar buttons each step shows.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.putinmanage.WmsCtuStorelocBindService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.RadioComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageHelper, checkHelper and authorityHelper are used below but not declared in this class, so
 * they come from BaseService or its ancestors.
 */
public class WmsPdaCtuStorelocBindByLpnVoService extends BaseService {

	/**
	 * Every check, save and pre-schedule task call in this class goes through this service; the
	 * page builders themselves only read params.
	 */
	@Autowired
	private WmsCtuStorelocBindService wmsCtuStorelocBindService;

	/**
	 * Used as the name of the pre-schedule checkbox built on the pick-desk page.
	 */
	public static final String IS_PRE_SCHED = "is_pre_sched";// 是否预约入站台

	// ----------------------------------------------------PDA页面--------------------------------------------------
	public DataRow ctuStorelocBindByLpn(DataRow params, DataRow result) {

		// Dispatches one request by its current step and returns result after a page builder has
		// filled it. An unknown step falls to default and returns result unchanged.
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
			case "start":
				getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_org_code":
				// The org_code submitted from the org page is checked before the container-scan
				// page is built.
				checkHelper.checkData("ims_org", params, 9L);
				getPdaHtmlVoByStepScanPackLpn(params, result);
				break;
			case "scan_pack_lpn":
				// Set on each step that validates a scanned container, before any service call, so
				// the flag is already in params when the checks run.
				params.setString("is_check_user_mtrl_power_by_put_in", "y");
				// The ctu_put_in toolbar button is declared with skip step scan_pickdesk_code. A
				// request whose next step is that leaves the binding path, so no pack check runs
				// and the pick-desk page is built directly.
				if ("scan_pickdesk_code".equals(PdaUtils.getNextStep(params))) {
					// 下一页是预约指定站台时,当前步骤不校验整包容器
					getPdaHtmlVoByStepScanPickdeskCode(params, result);
				} else {
					// The pack must pass its check before the inner-box form is offered.
					wmsCtuStorelocBindService.checkPackLpn(params);
					getPdaHtmlVoByStepScanInnerLpn(params, result);
				}
				break;
			case "scan_inner_lpn":
				params.setString("is_check_user_mtrl_power_by_put_in", "y");
				// Same shortcut as on the pack step: heading for scan_pickdesk_code skips every
				// check and the save.
				if ("scan_pickdesk_code".equals(PdaUtils.getNextStep(params))) {
					// 下一页是预约指定站台时,当前步骤不校验内部箱
					getPdaHtmlVoByStepScanPickdeskCode(params, result);
				} else {
					// The pack is checked again because each request is validated on its own. Both
					// checks come before saveCtuPack, so the save is reached only when both return
					// normally.
					wmsCtuStorelocBindService.checkPackLpn(params);
					wmsCtuStorelocBindService.checkInnerLpn(params);
					wmsCtuStorelocBindService.saveCtuPack(params);
					// After a save, the end page loops back to scan_inner_lpn, so several inner
					// boxes can be bound to the same pack one scan at a time.
					getPdaHtmlVoBypPackStepEnd(params, result);
				}
				break;
			case "scan_pickdesk_code":
				// Routing uses the checkbox and radio values submitted with the pick-desk form. If
				// the recommend box is checked, recommend_type 1 goes to the device page and 2 to
				// the roadway page; if it is unchecked, the storage-point page follows. For
				// example, is_recommend_storeloc=y with recommend_type=2 calls only the roadway
				// builder.
				wmsCtuStorelocBindService.checkPickdeskCode(params);
				if ("y".equals(params.getString("is_recommend_storeloc"))) {
					if (1 == params.getInt("recommend_type")) {
						getPdaHtmlVoByStepScanSwhDevCode(params, result);
					}
					if (2 == params.getInt("recommend_type")) {
						getPdaHtmlVoByStepScanSwhRoadwayCode(params, result);
					}
				} else {
					getPdaHtmlVoByStepScanStorelocPointCode(params, result);
				}
				break;
			case "scan_swh_dev_code":
				// Every put-in step re-runs checkPickdeskCode, so each request validates the whole
				// chain of scanned codes, not only the newest one.
				wmsCtuStorelocBindService.checkPickdeskCode(params);
				wmsCtuStorelocBindService.checkSwhDevCode(params);
				getPdaHtmlVoByStepScanPutInPackLpn(params, result);
				break;
			case "scan_swh_roadway_code":
				wmsCtuStorelocBindService.checkPickdeskCode(params);
				wmsCtuStorelocBindService.checkSwhRoadwayCode(params);
				getPdaHtmlVoByStepScanPutInPackLpn(params, result);
				break;
			case "scan_storeloc_point_code":
				wmsCtuStorelocBindService.checkPickdeskCode(params);
				wmsCtuStorelocBindService.checkStorelocPointCode(params);
				getPdaHtmlVoByStepScanPutInPackLpn(params, result);
				break;
			case "scan_put_in_pack_lpn":
				params.setString("is_check_user_mtrl_power_by_put_in", "y");
				// The location check mirrors the route chosen on the pick-desk page: the same
				// recommend flags pick the device, roadway or storage-point check. Only then is
				// the container itself checked and the end page built.
				wmsCtuStorelocBindService.checkPickdeskCode(params);
				if ("y".equals(params.getString("is_recommend_storeloc"))) {
					if (1 == params.getInt("recommend_type")) {
						wmsCtuStorelocBindService.checkSwhDevCode(params);
					}
					if (2 == params.getInt("recommend_type")) {
						wmsCtuStorelocBindService.checkSwhRoadwayCode(params);
					}
				} else {
					wmsCtuStorelocBindService.checkStorelocPointCode(params);
				}
				wmsCtuStorelocBindService.checkPutInPackLpn(params);
				getPdaHtmlVoByPutInStepEnd(params, result);
				break;
			default:

				break;
			}
			return result;
		} catch (final ClientConfirmException e) {
			// A confirm exception from any branch ends the step here, and
			// PdaUtils.convertToConfirmVoDefault builds the reply instead of a page builder. Other
			// exceptions are not caught in this method.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}

	}

	/** pda流程的开始步骤 **/
	@SuppressWarnings("unchecked")
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		// Builds the org selection page with the user's default org preselected. org_code is
		// marked required, so the form cannot be submitted without it.
		final FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
				.addComponent(new SelectorBoxComponentHandler().build()//
						.setLabel(messageHelper.get("column.org_code")).setName("org_code")//
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org").setRequire("y").setValueType("s"));
		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "select_org_code";
		final String nextStep = "scan_pack_lpn";
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		// Must run after addStep, because setInitButton reads the current step from the vo's step
		// model.
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

		// 只有一个组织时自动选中并跳到下一步
		final Collection<String> orgCodes = authorityHelper.getOrgList("select");
		// With exactly one org, the org page is skipped: org_code is set to that org and checked,
		// and the dispatcher is re-entered with select_org_code as the current step and
		// scan_pack_lpn as the next. The same result then goes on to the container-scan page, and
		// checkData runs a second time inside that nested branch. select_org_skip_to_next is set
		// before the re-entry, so the nested page build sees it. With zero orgs or several, the
		// user picks on the page.
		if (orgCodes.size() == 1) {
			params.setString("select_org_skip_to_next", "y");
			params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
			checkHelper.checkData("ims_org", params, 9L);
			params.setString("current_step", "select_org_code");
			params.setString("next_step", "scan_pack_lpn");
			ctuStorelocBindByLpn(params, result);
		}
	}

	/**
	 * Sets toolbar buttons by the vo's current step. Two cases declare the six buttons with labels
	 * and actions: the select_org_code page, and the scan_pack_lpn page when the org page was
	 * skipped. Every other step only lists button names to show, and those names refer to these
	 * declarations. For example, scan_inner_lpn without the skip shows selectOrgButton, lastButton
	 * and ctu_put_in.
	 */
	private void setInitButton(PdaHtmlVo vo, DataRow params) {
		// pda页面上有"选择组织"按钮的话，点击此按钮后返回到选择组织页面
		final boolean isSkipSelectOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
		final String currentStep = vo.getStepModel().getCurrentStep();
		final String selectOrgCode = "select_org_code";
		final String scanPackLpn = "scan_pack_lpn";
		final String newPackLpn = "new_pack_lpn";
		final String scanInnerLpn = "scan_inner_lpn";

		switch (currentStep) {
		case selectOrgCode:
			// Only nextButton is visible on the org page; the rest are declared hidden so later
			// steps can reveal them by name. new_pack_lpn jumps back to scan_pack_lpn, and
			// ctu_put_in submits with skip step scan_pickdesk_code.
			vo.addButtonComponent(
					new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg"))
							.setName("selectOrgButton").setHide("y").setTrigger("click")
							.setAfterToolBtnFn("skipToStep").setSkipToStep(selectOrgCode))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
							.setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
							.setHide("n"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
							.setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("wms.msg.0268")).setName(newPackLpn).setHide("y")
							.setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep(scanPackLpn))
					.addButtonComponent(
							new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.1084"))
									.setName("ctu_put_in").setHide("y")
									.setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_pickdesk_code"));
			break;
		case scanPackLpn:
			if (isSkipSelectOrg) {
				// The org page was skipped, so the full button set is declared again on this page,
				// with only ctu_put_in visible.
				vo.addButtonComponent(
						new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg"))
								.setName("selectOrgButton").setHide("y").setTrigger("click")
								.setAfterToolBtnFn("skipToStep").setSkipToStep(selectOrgCode))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
								.setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
								.setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
								.setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("wms.msg.0268")).setName(newPackLpn)
								.setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
								.setSkipToStep(scanPackLpn))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("wms.msg.1084")).setName("ctu_put_in")
								.setHide("n").setTrigger("click").setAfterToolBtnFn("submitNextStep")
								.setSkipToStep("scan_pickdesk_code"));
			} else {
				// Relies on the buttons declared on the org page; only their visibility is set
				// here.
				vo.addShowButtonComponent(new String[] { "selectOrgButton", "ctu_put_in" });
			}
			break;
		case scanInnerLpn:
			if (isSkipSelectOrg) {
				vo.addShowButtonComponent(new String[] { "lastButton", "ctu_put_in" });
			} else {
				vo.addShowButtonComponent(new String[] { "selectOrgButton", "lastButton", "ctu_put_in" });
			}
			break;

		// The pick-desk page offers new_pack_lpn to go back to binding, but not lastButton.
		case "scan_pickdesk_code":
			if (isSkipSelectOrg) {
				vo.addShowButtonComponent(new String[] { "new_pack_lpn" });
			} else {
				vo.addShowButtonComponent(new String[] { "selectOrgButton", "new_pack_lpn" });
			}
			break;
		// All four put-in scanning steps share one button layout.
		case "scan_swh_dev_code":
		case "scan_swh_roadway_code":
		case "scan_storeloc_point_code":
		case "scan_put_in_pack_lpn":
			if (isSkipSelectOrg) {
				vo.addShowButtonComponent(new String[] { "lastButton",  "new_pack_lpn" });
			} else {
				vo.addShowButtonComponent(new String[] { "selectOrgButton", "lastButton",
						"new_pack_lpn" });
			}
			break;
		default:
			break;
		}
	}

	// 扫描整包容器编码
	private void getPdaHtmlVoByStepScanPackLpn(DataRow params, DataRow result) {
		// Builds the pack container scan page: the pack_lpn box submits on enter, and the info
		// block shows the org chosen earlier. The step model records the incoming step and uses
		// select_org_code as the last step.
		final FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()//
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("column.pack_lpn")))
						.setName("pack_lpn").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		final InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("")
				.setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "scan_pack_lpn";
		final String nextStep = "scan_inner_lpn";
		final String lastStep = "select_org_code";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setInitButton(vo, params);
		// Nested DataRow values in params are wrapped as Params before params goes into the page
		// JSON; only this page and the inner-box page do this.
		dataRowImplCastToParams(params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	// 扫描内部箱编码
	private void getPdaHtmlVoByStepScanInnerLpn(DataRow params, DataRow result) {
		// Builds the inner-box scan page. The scanned code is submitted as inner_lpn_qrcode, and
		// the info block lists the pack and lpn_md_code, which this class never sets itself.
		final FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build() //
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("column.inner_lpn")))
						.setName("inner_lpn_qrcode").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
				.setName("scanInfo").addInfo(messageHelper.get("column.pack_lpn"), params.getString("pack_lpn"))
				.addInfo(messageHelper.get("column.lpn_md_code"), params.getString("lpn_md_code"));
		
		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "scan_inner_lpn";
		final String nextStep = "scan_pack_lpn";
		final String lastStep = "select_org_code";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setInitButton(vo, params);
		dataRowImplCastToParams(params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	// 扫描站台编码
	@SuppressWarnings("unchecked")
	private void getPdaHtmlVoByStepScanPickdeskCode(DataRow params, DataRow result) {
		// Builds the pick-desk scan page. It also carries the options that steer the put-in path:
		// the pre-schedule checkbox, the recommend checkbox, and the recommend-type radio with
		// values 1 and 2.
		final FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build() //
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("column.pickdesk_code")))
						.setName("pickdesk_code").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		final InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("")
				.setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        // 是否预约入站台(y/n)
        final CheckBoxComponent preSchedCheckBox = new CheckBoxComponentHandler().build();
        preSchedCheckBox.setBaseData("checkbox", "", WmsPdaCtuStorelocBindByLpnVoService.IS_PRE_SCHED);
        preSchedCheckBox.addParams("y", messageHelper.get("wms.msg.1085"), "n");
        formComponent.addComponent(preSchedCheckBox);
        
		// 是否推荐储位
		final CheckBoxComponent recommendStorelocCheckBox = new CheckBoxComponentHandler().build();
		recommendStorelocCheckBox.setBaseData("checkbox", "", "is_recommend_storeloc");
		recommendStorelocCheckBox.addParams("y", messageHelper.get("wms.msg.1086"), "y");
		formComponent.addComponent(recommendStorelocCheckBox);

		final CheckBoxComponent recommendTypeRadio = new RadioComponentHandler().build();// 推荐类型
		recommendTypeRadio.setBaseData("radio", messageHelper.get("wms.msg.1087"), "recommend_type")
				.setValueType("n").setHide("n");
		recommendTypeRadio.addParams(1, messageHelper.get("wms.msg.1088"), "y");
		recommendTypeRadio.addParams(2, messageHelper.get("wms.msg.1089"));
		formComponent.addComponent(recommendTypeRadio);

		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "scan_pickdesk_code";
		String nextStep = "scan_storeloc_point_code";
		final String lastStep = "scan_pack_lpn";
		// The step model's next step is derived from params when the page is built, while the
		// dispatcher re-derives the route from the values submitted with this page. Arriving from
		// scan_pack_lpn without the recommend fields gives scan_storeloc_point_code;
		// is_recommend_storeloc=y with recommend_type=1 gives scan_swh_dev_code. exists is tested
		// first, so a request lacking the field keeps the default.
		if (params.exists("is_recommend_storeloc") && "y".equals(params.getString("is_recommend_storeloc"))) {
			if (1 == params.getInt("recommend_type")) {
				nextStep = "scan_swh_dev_code";
			}
			if (2 == params.getInt("recommend_type")) {
				nextStep = "scan_swh_roadway_code";
			}
		}
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	// 扫描设备编码
	private void getPdaHtmlVoByStepScanSwhDevCode(DataRow params, DataRow result) {
		// Scan page for the device code when recommending by device. It shows the pick desk plus
		// agv_rcs_code and work_in_point_code, values this class never sets.
		final FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()//
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("column.swh_dev_code")))
						.setName("swh_dev_code").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
				.setName("scanInfo").addInfo(messageHelper.get("column.pickdesk_code"), params.getString("pickdesk_code"))
				.addInfo(messageHelper.get("column.agv_rcs_code"), params.getString("agv_rcs_code"))
				.addInfo(messageHelper.get("column.work_in_point_code"), params.getString("work_in_point_code"));

		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "scan_swh_dev_code";
		final String nextStep = "scan_put_in_pack_lpn";
		final String lastStep = "scan_pack_lpn";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	// 扫描巷道编码
	private void getPdaHtmlVoByStepScanSwhRoadwayCode(DataRow params, DataRow result) {
		// Same layout as the device page, but the form field is swh_roadway_code; used when
		// recommend_type is 2.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()//
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("column.swh_roadway_code")))
						.setName("swh_roadway_code").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.pickdesk_code"), params.getString("pickdesk_code"))
				.addInfo(messageHelper.get("column.agv_rcs_code"), params.getString("agv_rcs_code"))
				.addInfo(messageHelper.get("column.work_in_point_code"), params.getString("work_in_point_code"));

		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "scan_swh_roadway_code";
		final String nextStep = "scan_put_in_pack_lpn";
		final String lastStep = "scan_pack_lpn";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	// 扫描站台储位编码
	private void getPdaHtmlVoByStepScanStorelocPointCode(DataRow params, DataRow result) {
		// Used when no recommendation is asked for: the operator scans the storage point directly
		// into storeloc_point_code.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()//
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("wms.msg.1075")))
						.setName("storeloc_point_code").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.pickdesk_code"), params.getString("pickdesk_code"))
				.addInfo(messageHelper.get("column.agv_rcs_code"), params.getString("agv_rcs_code"))
				.addInfo(messageHelper.get("column.work_in_point_code"), params.getString("work_in_point_code"));

		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "scan_storeloc_point_code";
		final String nextStep = "scan_put_in_pack_lpn";
		final String lastStep = "scan_pack_lpn";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	// 扫描入站的整包容器编码
	private void getPdaHtmlVoByStepScanPutInPackLpn(DataRow params, DataRow result) {
		// Final scan before put-in; its info depends on the route. With recommendation, the scan
		// block shows the scanned device or roadway code, and a separate block lists the rec_
		// fields, or a no-recommendation line when rec_storeloc_code is empty. Without
		// recommendation, the scan block shows store, storage location and AGV point, and the
		// recommend block is built but never added to the vo.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()//
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("column.pack_lpn")))
						.setName("put_in_pack_lpn").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
		// 勾选了推荐储位时显示推荐信息,否则显示扫描的储位信息
		InfoComponent recommendInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("wms.msg.0219")).setName("recInfo");// 推荐信息
		if ("y".equals(params.getString("is_recommend_storeloc"))) {
			if (1 == params.getInt("recommend_type")) {
				scanInfoComponent.addInfo(messageHelper.get("column.swh_dev_code"),
						params.getString("swh_dev_code"), "swh_dev_code");
			}
			if (2 == params.getInt("recommend_type")) {
				scanInfoComponent.addInfo(messageHelper.get("column.swh_roadway_code"),
						params.getString("swh_roadway_code"), "swh_roadway_code");
			}
			if (params.existsAndNotEmpty("rec_storeloc_code")) {
				recommendInfoComponent.addInfo(messageHelper.get("column.store_code"),
						params.getString("rec_store_code"), "store_code")
						.addInfo(messageHelper.getColumn("storeloc_code"),
								params.getString("rec_storeloc_code"), "rec_storeloc_code")
						.addInfo(messageHelper.getColumn("agv_point_code"),
								params.getString("rec_agv_point_code"), "rec_agv_point_code");
				// In roadway mode no device was scanned, so the recommended device code is listed
				// too; in device mode the scan block already holds the device.
				if (2 == params.getInt("recommend_type")) {
					recommendInfoComponent.addInfo(messageHelper.getColumn("swh_dev_code"),
							params.getString("rec_swh_dev_code"), "rec_swh_dev_code");
				}
				recommendInfoComponent
						.addInfo(messageHelper.getColumn("swh_devlayer_no"),
								params.getString("rec_swh_devlayer_no"), "rec_swh_devlayer_no")
						.addInfo(messageHelper.getColumn("swh_loc_no"),
								params.getString("rec_swh_loc_no"), "rec_swh_loc_no");
			} else {
				recommendInfoComponent.addInfo(null, messageHelper.get("wms.msg.0222"));// 无推荐
			}
		} else {
			scanInfoComponent
					.addInfo(messageHelper.get("column.store_code"),
							params.getString("store_code"), "store_code")
					.addInfo(messageHelper.get("column.storeloc_code"),
							params.getString("storeloc_code"), "storeloc_code")
					.addInfo(messageHelper.get("column.agv_point_code"),
							params.getString("agv_point_code"), "agv_point_code");
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "scan_put_in_pack_lpn";
		// Next step equals current step, so successive containers are scanned on this same page.
		final String nextStep = "scan_put_in_pack_lpn";
		final String lastStep = "scan_pack_lpn";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		if ("y".equals(params.getString("is_recommend_storeloc"))) {
			vo.addInfoComponent(recommendInfoComponent);
		}
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	// 整包容器绑定内部箱后的结果页
	private void getPdaHtmlVoBypPackStepEnd(DataRow params, DataRow result) {
		// Result page after saveCtuPack: a summary of the last bind, plus a success dialog. The
		// dialog jumps back to scan_inner_lpn and clears inner_lpn_qrcode so the next inner box
		// can be scanned.
		final InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.pack_lpn"), params.getString("pack_lpn"))
				.addInfo(messageHelper.get("column.inner_lpn"), params.getString("inner_lpn"));
		
		if (params.existsAndNotEmpty("store_code")) {
			historyInfoComponent.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"));
        }
		// Material rows appear only for inner_lpn_type 1 with a non-empty mtrl_code; with
		// inner_lpn_type 2, for example, no material rows are added.
		if (params.existsAndNotEmpty("inner_lpn_type") && 1 == params.getInt("inner_lpn_type")) {
            if (params.existsAndNotEmpty("mtrl_code")) {
                historyInfoComponent
                        .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                        .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                        .addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"));
            }
		}
		
		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "scan_inner_lpn";
		final String nextStep = currentStep;
		final String lastStep = "select_org_code";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
		vo.addInfoComponent(historyInfoComponent);

		vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep).addClearComponent(new String[] { "inner_lpn_qrcode" }).setCloseTime(2000));
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	// 整包容器入站后的最后一页
	private void getPdaHtmlVoByPutInStepEnd(DataRow params, DataRow result) {
		// End page after checkPutInPackLpn passes. The loop-back step depends on the route: a
		// recommended put-in returns to scan_put_in_pack_lpn, while a manual one returns to
		// scan_storeloc_point_code, where a new storage point is scanned first. The dialog goes
		// back to that step and clears put_in_pack_lpn.
		final InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.pack_lpn"), params.getString("pack_lpn"))
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
				.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"))
				.addInfo(messageHelper.get("column.swh_dev_code"), params.getString("swh_dev_code"));
		// existsAndNotEmpty guards the compare; the roadway row is added only when recommending by
		// roadway (recommend_type 2).
		boolean isRecStoreloc = params.existsAndNotEmpty("is_recommend_storeloc")
				&& "y".equals(params.getString("is_recommend_storeloc"));
		if (isRecStoreloc && 2 == params.getInt("recommend_type")) {// 按巷道推荐时显示巷道编码
			historyInfoComponent.addInfo(messageHelper.get("column.swh_roadway_code"),
					params.getString("swh_roadway_code"));
		}

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_storeloc_point_code";
		if (isRecStoreloc) {
			currentStep = "scan_put_in_pack_lpn";
		}
		String nextStep = currentStep;
		String lastStep = "scan_pack_lpn";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);

		// With recommendation, a cache component flagged to update infos is set. A block holding
		// this request's recommendation is also added to the vo ahead of the history block.
		if ("y".equals(params.getString("is_recommend_storeloc"))) {
			CacheComponent cacheComponent = new CacheComponent();
			cacheComponent.setUpdateInfos("y");
			vo.setCacheComponent(cacheComponent);

			InfoComponent recommendInfoComponent = new InfosComponentHandler().build()
					.setLabel(messageHelper.get("wms.msg.0219"))// 本次推荐信息
					.setName("recInfo");
			if (params.existsAndNotEmpty("rec_storeloc_code")) {
				recommendInfoComponent.addInfo(messageHelper.getColumn("swh_devlayer_no"),
						params.getLong("rec_swh_devlayer_no"), "rec_swh_devlayer_no")
						.addInfo(messageHelper.getColumn("swh_loc_no"),
								params.getLong("rec_swh_loc_no"), "rec_swh_loc_no")
						.addInfo(messageHelper.getColumn("storeloc_code"),
								params.getString("rec_storeloc_code"), "rec_storeloc_code")
						.addInfo(messageHelper.getColumn("agv_point_code"),
								params.getString("rec_agv_point_code"), "rec_agv_point_code");
			} else {
				recommendInfoComponent.addInfo(null, messageHelper.get("wms.msg.0222"));// 无推荐
			}
			vo.addInfoComponent(recommendInfoComponent);
		}
		vo.addInfoComponent(historyInfoComponent);

		// 提示框
		vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(messageHelper.get("wms.msg.2087")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep).addClearComponent(new String[] { "put_in_pack_lpn" }).setCloseTime(2000));
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	// 预约指定站台，生成预约任务
	public DataRow ctuPreSched(DataRow params) {
		// Separate entry, outside the step dispatcher, that has the service create the
		// pre-schedule task from params and returns the service's DataRow.
		return wmsCtuStorelocBindService.createCtuPreSchedTask(params);
	}

	/**
	 * Wraps nested DataRow values of params in new Params objects, two levels deep, and stores
	 * each under its own key. For example, {a: {b: {c: {}}}} becomes a as Params holding b as
	 * Params, while c keeps its original type. Values that are not DataRow are left as they are.
	 */
	private void dataRowImplCastToParams(final DataRow params) {
		// 把两层内嵌套的 DataRow 值转换成 Params
		params.forEach((k, v) -> {
			if (params.getObject(k) instanceof DataRow) {
				final DataRow castParams = new Params((DataRow) v);
				castParams.forEach((k1, v1) -> {
					if (castParams.getObject(k1) instanceof DataRow) {
						final DataRow innerCastParams = new Params((DataRow) v1);
						castParams.setObject(k1, innerCastParams);
					}
				});
				params.setObject(k, castParams);
			}
		});
	}

}
