/*
 * Drives a step-by-step PDA screen flow for online store operations. Each request names a step;
 * the dispatcher runs whatever MesOnlineStoreOperaService call that step needs, then builds the
 * next screen from form, info, table, dialog and button components and writes it into result
 * through PdaUtils.convertToStepVueJsonObj. No state is kept in the class between calls: every
 * choice made so far (org_code, opera_type, swh_opt_side, swh_dev_code, shwloc_size, out_range,
 * mo_code and the rest) travels in params and is read back on the next call. opera_type picks the
 * branch (the in flow with save and in command, the out flow, cancel, the exception table, or the
 * connection test), and for the out flow out_range picks which chain of selection screens comes
 * before the service call that does the removal. Shared helpers render the choices made so far,
 * map coded values to labels and fetch record counts, while three small public methods expose
 * cancel and the exception list outside the step flow.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineStoreOperaService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-request state in fields; the session lives entirely in params and result.
 * messageHelper, checkHelper and authorityHelper are not declared in this class and are inherited
 * from BaseService. Every screen builder except the single-org shortcut at the start step ends by
 * calling PdaUtils.convertToStepVueJsonObj, which is the only way a built screen reaches result.
 */
public class MesPdaOnlineStoreOperaVoService extends BaseService {
	
	/**
	 * Turns stored codes into display names: swh_op_type values 1 and 2, swh_opt_side values 1 and
	 * 2, and the swh_dmd_brand and swh_dmd_type numbers of bs_swh_dmd_row shown by the info
	 * helpers.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	/**
	 * Does all data work for the steps: validating swh_dev_code, shwloc_size and lpns, saving and
	 * sending the in command, each out operation, cancel, the connection test, listing and
	 * clearing exceptions, and the record count behind every arecord_count row shown on screen.
	 */
	@Autowired
	private MesOnlineStoreOperaService mesOnlineStoreOperaService;
	
	/**
	 * Customisation hook called once at the end of a normal onlineStoreOpera pass, after the
	 * screen is already in result, so it sees and can adjust the finished result.
	 */
	@Autowired
	private MesServiceIntercept mesServiceIntercept;
	
	/**
	 * Button name shared by allButton, which creates the button hidden, and createErrLocTableHtml,
	 * which asks for it to be shown; both must use the same string or the button never appears on
	 * the exception table screen.
	 */
	private final static String CLEAR_EXCE_BTN = "clear_exce_btn";
	
	/** 上一步操作，异常清除是否全部完成标识 **/
	private final static String ALL_EXCEPTION_COMPLETE_FLG = "all_exception_complete_flg";
	
	/**
	 * Single entry point for the step flow. The switch runs at most one case per call; a step name
	 * with no case leaves result untouched apart from the customisation hook. In each case the
	 * service calls come before screen building, so when a service call throws, nothing for the
	 * next screen is written. A ClientConfirmException from anywhere in the switch becomes a
	 * confirmation response that is returned at once; any other exception leaves the method.
	 */
	public DataRow onlineStoreOpera(DataRow params, DataRow result) {
		
		// The step name chooses the case; switching on a null String throws NullPointerException
		// in Java, so every request must carry a step.
		String currentStep = PdaUtils.getCurrentStep(params);
		
		try {
			
			switch (currentStep) {
			
			// First call of a session: show the org choice, or skip it when the user has exactly
			// one selectable org.
			case "start":
			
				getPdaHtmlVoByStartStep(params, result);
				
				// getPdaHtmlVoByStartStep rewrites current_step to select_org_code in params when
				// it finds a single org; when PdaUtils reports the org step as skipped, calling
				// this method again dispatches that rewritten step in the same request, so the
				// operation type screen comes back directly.
				if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
					
					onlineStoreOpera(params, result);
				}
				
				break;
	
			case "select_org_code": 
				
				// Org chosen: ask for the operation type, values 1 to 5 as offered by
				// createSelectOperaTypeHtml.
				createSelectOperaTypeHtml(params, result);
				
				break;
			
			case "select_opera_type":
				
				// Types 1 and 2 first ask for swh_opt_side; types 3, 4, 5 and any other number go
				// straight to the swh_dev_code scan screen, where an unknown type is only rejected
				// after the scan.
				int operaType = params.getInt("opera_type");
				
				if (1 == operaType || 2 == operaType) {
					
					createSelectOptSideHtml(params, result);
				} else {
					
					createScanSwhDevCodeHtml(params, result);
				}
				
				break;
			
			case "select_opt_side": 
				
				// Side chosen, which only the type 1 and 2 route reaches: ask for swh_dev_code.
				createScanSwhDevCodeHtml(params, result);
	
				break;
			
			case "scan_swh_dev_code":
				
				// opera_type is read again because each request is handled on its own; the value
				// chosen on an earlier screen comes back in params.
				operaType = params.getInt("opera_type");
				
				// Validation runs for every operation type before branching, so a bad swh_dev_code
				// stops cancel and connection test too; its result row is used only by types 1 and
				// 4.
				DataRow validateResultRow = mesOnlineStoreOperaService.validateSwhDevCode(params);
				
				if (1 == operaType) {
					
					// Type 1: ask for shwloc_size when validation reports several sizes, otherwise
					// go straight to lpn scanning.
					createSelectShwlocSizeOrScanLpnHtml(params, result, validateResultRow);
				} else if (2 == operaType) {
					
					// Type 2: the out flow starts by choosing out_range.
					careateSelectOutRangeHtml(params, result);
				} else if (3 == operaType) {
					
					// Type 3: the cancel runs here and the success screen is built only if
					// cancelIn returns without throwing.
					mesOnlineStoreOperaService.cancelIn(params);
					createCancelSuccessHtml(params, result);
				} else if (5 == operaType) {
					
					// Type 5: same pattern as cancel; the result screen is only built after
					// testConnection returns normally, so a test that throws never reaches it.
					mesOnlineStoreOperaService.testConnection(params);
					createTestConnectionResultHtml(params, result);
				} else if (4 == operaType) {
				
					// Type 4: list the exception locations returned by validation, which leads
					// into the clear_exception step.
					createErrLocTableHtml(validateResultRow, params, result);
				} else {
					
					// Any other type is rejected with a localised message that includes the
					// number, e.g. opera_type 9 yields the common.invalid.operator.type text
					// formatted with 9.
					String errMsg = messageHelper.getAsFormat("common.invalid.operator.type", operaType);
					throw new BusinessException(errMsg);
				}
	
				break;
				
			case "clear_exception":
				
				// Reached from the exception table. When the client sends
				// ALL_EXCEPTION_COMPLETE_FLG, clearing is treated as finished and the swh_dev_code
				// scan screen is shown with result_msg; otherwise the service clears exceptions
				// from params and this case writes no new screen into result.
				if (params.existsAndNotEmpty(ALL_EXCEPTION_COMPLETE_FLG)) {
					
					createScanSwhDevCodeFromExceptionTableHtml(params, result);
				} else {
					
					mesOnlineStoreOperaService.clearExceptionWithResultMsg(params);
				}
				
				break ;
			
			case "select_shwloc_size":
				
				// The chosen size is validated before the lpn scan screen is built; a failing
				// check throws before any screen is written.
				mesOnlineStoreOperaService.validateShwLocSize(params);
				
				createScanLpnForInHtml(params, result);
				
				break;
	
			case "scan_lpn_in":
				
				// Order matters: the lpn is validated before anything is saved, the save happens
				// before the in command is sent, and after-save work runs last; an exception at
				// any point leaves the later calls unrun and no next screen built.
				mesOnlineStoreOperaService.validateLpn(params);
				
				mesOnlineStoreOperaService.save(params);
				
				mesOnlineStoreOperaService.sendInCommand(params);
				
				mesOnlineStoreOperaService.operaAfterSave(params);
				
				// The follow-up screen depends on whether ds_swh_table in params is still
				// non-empty: if so the user keeps scanning lpns for the same swh_dev_code,
				// otherwise the flow returns to swh_dev_code scanning.
				createStepHtmlForOperaAfterSave(params, result);
				
				break;
				
			case "select_out_range":
				
				// out_range picks the removal scope. Value 1 removes at once; 2 asks for pl_code;
				// 3 to 6 start with mo_code and differ in what follows; 7 and 8 start with an lpn
				// scan.
				int outRange = params.getInt("out_range");
				
				if (1 == outRange) {
					
					// The removal runs before the result screen, so that screen only appears when
					// outRangeWithAllOut returned normally.
					mesOnlineStoreOperaService.outRangeWithAllOut(params);
					createAfterAllOutHtml(params, result);
					
				} else if (2 == outRange) {
					
					createSelectPlCodeHtml(params, result);
					
				} else if (3 == outRange) {
					
					// After mo_code, range 3 removes at once; 4 continues to wp_code and
					// mtrl_code; 5 to dev_code, sub_code and pos_code; 6 to mtrl_code.
					createSelectMoCodeWithMoOutHtml(params, result);
					
				} else if (4 == outRange) {
					
					createSelectMoCodeWithMoWpMtrlOutHtml(params, result);
					
				} else if (5 == outRange) {
					
					createSelectMoCodeWithMoPosCodeOutHtml(params, result);
					
				} else if (6 == outRange) {
					
					createSelectMoCodeWithMoMtrlOutHtml(params, result);
				} else if (7 == outRange) {
					
					// Range 7 asks for a quantity after the lpn; range 8 removes as soon as the
					// lpn passes validation.
					createScanLpnWithLpnSameMtrlOutHtml(params, result);
				} else if (8 == outRange) {
					
					createScanLpnWithLpnOtherMoOutHtml(params, result);
				} else {
					
					// out_range values outside 1 to 8 are rejected with the same formatted message
					// as an unknown operation type.
					String errMsg = messageHelper.getAsFormat("common.invalid.operator.type", outRange);
					throw new BusinessException(errMsg);
				}
				
				break;
				
			case "select_pl_code":
				
				// The pl_code removal runs first; craeteAfterPlOutHtml then clears pl_code on the
				// client and returns to this same step so another pl_code can be entered.
				mesOnlineStoreOperaService.outRangeWithPlCode(params);
				
				craeteAfterPlOutHtml(params, result);
				
				break;
				
			case "select_mo_code":
				
				// One step name serves ranges 3 to 6, so out_range decides whether the mo choice
				// ends the flow (3) or leads to another selection screen (4, 5, 6).
				outRange = params.getInt("out_range");
				if (outRange == 3) {
					
					mesOnlineStoreOperaService.outRangeWithMoCode(params);
					
					craeteAfterMoOutHtml(params, result);
					
				} else if (outRange == 4) {
					
					createSelectWpCodeWithMoWpMtrlOutHtml(params, result);
					
				} else if (outRange == 5) {
					
					createSelectDevCodeWithMoPosCodeOutHtml(params, result);
					
				} else if (outRange == 6) {
					
					createSelectMtrlCodeWithMoMtrlOutHtml(params, result);
				} else {
					
					String errMsg = messageHelper.getAsFormat("common.invalid.operator.type", outRange);
					throw new BusinessException(errMsg);
				}
				
				break;
				
			case "select_wp_code":
				
				// Only the range 4 screens name this step, so the next screen is the mtrl_code
				// choice for mo plus wp.
				createSelectMtrlCodeWithMoWpMtrlOutHtml(params, result);
				
				break;
				
			case "select_dev_code":
				
				// Range 5 chain, second selection: dev_code chosen, now offer sub_code values from
				// the service.
				createSelectSubCodeWithMoPosCodeOutHtml(params, result);
				
				break;
				
			case "select_sub_code":
				
				// Range 5 chain, third selection: sub_code chosen, now offer pos_code values.
				createSelectPosCodeWithMoPosCodeOutHtml(params, result);
				
				break;
				
			case "select_pos_code":
				
				// Range 5 chain, last selection: pos_code chosen, now ask for the quantity.
				createInputOutNumWithMoPosCodeOutHtml(params, result);
				
				break;
				
			case "select_mtrl_code":
				
				// Ranges 4 and 6 both end their selections at mtrl_code; any other out_range
				// writes no screen here and raises no error, unlike the other cases.
				outRange = params.getInt("out_range");
				if (outRange == 4) {
					
					createInputOutNumWithMoWpMtrlOutHtml(params, result);
					
				} else if (outRange == 6) {
					
					createInputOutNumWithMoMtrlOutHtml(params, result);
				}
				
				break;
			case "select_lpn_out":
				
				outRange = params.getInt("out_range");
				
				// Both lpn-based ranges arrive here after a scan, and each runs its own validation
				// before anything else.
				if (outRange == 7) {
					
					mesOnlineStoreOperaService.validateLpnWithLpnSameMtrlOut(params);
					
					craeteInputOutNumWithLpnSameMtrlOutHtml(params, result);
				} else if (outRange == 8) {
					
					// For range 8, validation and removal happen in the same request, so a valid
					// scan removes immediately without a quantity screen.
					mesOnlineStoreOperaService.validateLpnWithLpnOtherMoOut(params);
					
					mesOnlineStoreOperaService.outRangeWithLpnOtherMo(params);
					
					craeteAfterScanLpnWithLpnOtherMoOutHtml(params, result);
				} else {
					
					String errMsg = messageHelper.getAsFormat("common.invalid.operator.type", outRange);
					throw new BusinessException(errMsg);
				}
				
				break;
				
			case "input_out_num":
	
				// Final step of the chains that ask for a quantity (4, 5, 6, 7); the removal call
				// for the chosen range runs before its success screen is built.
				outRange = params.getInt("out_range");
				
				if (outRange == 4) {
					
					mesOnlineStoreOperaService.outRangeWithMoWpMtrl(params);
					craeteAfterMoWpMtrlOutHtml(params, result);
					
				} else if (outRange == 5) {
					
					mesOnlineStoreOperaService.outRangeWithMoPosCode(params);
					craeteAfterMoPosCodeOutHtml(params, result);
					
				} else if (outRange == 6) {
					
					// 出货方式-MO+物料码
					mesOnlineStoreOperaService.outRangeWithMoMtrl(params);
					craeteAfterMoMtrlCodeOutHtml(params, result);
					
				} else if (outRange == 7) {
					
					mesOnlineStoreOperaService.outRangeWithLpnSameMtrl(params);
					craeteAfterLpnSameMtrlOutHtml(params, result);
				} else {
					
					String errMsg = messageHelper.getAsFormat("common.invalid.operator.type", outRange);
					throw new BusinessException(errMsg);
				}
				
				break;
			}
		} catch(ClientConfirmException e) {
			// The confirmation response replaces the normal result and the method returns before
			// the customisation hook runs.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}

		///////////////////////////////////////////////////////////////
		///
        /// 以下代码用于自定义， 请勿删除
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesPdaResultSetDefine(params, result));
		///////////////////////////////////////////////////////////////
		
		return result;
	}
	
	/**
	 * Cancels outside the step flow without throwing: any Exception from cancelIn is caught and
	 * its message stored under err_msg, so callers test for err_msg instead of catching. A cancel
	 * that returns normally gives an empty row.
	 */
	public DataRow cancelInWithNoExcep(DataRow params) {
		
		DataRow resultRow = DataRowImpl.create();
		
		try {
			
			mesOnlineStoreOperaService.cancelIn(params);
		} catch (Exception e) {
			
			resultRow.setObject("err_msg", e.getMessage());
		}
		
		return resultRow;
	}
	
	/**
	 * Returns the current exception location table under exception_table, the same name
	 * createErrLocTableHtml passes to setBaseData for its table, whose refresh URL ends with this
	 * method's name.
	 */
	public DataRow getExceDtList(DataRow params) {
		
		DataRow resultRow = DataRowImpl.create();
		
		DataTable errLocTable = mesOnlineStoreOperaService.getErrLocTable(params);
		resultRow.setObject("exception_table", errLocTable);
		
		return resultRow;
	}

	public DataRow clearExceDtList(DataRow params) {
		
		// Returns the service's result row as is with no screen built; the clear_exception step
		// makes the same service call but does not pass its row on.
		DataRow resultRow = mesOnlineStoreOperaService.clearExceptionWithResultMsg(params);
		return resultRow;
	}


	////////////////////////////////////////////////////////////////////////
	//////// the private methods are for creating the html content 
	//////////////////////////////////////////////////////////////////////// 
	
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		
		// Start-step builder. With exactly one org it renders nothing and instead rewrites the
		// step keys in params so onlineStoreOpera can dispatch onward; with zero or several orgs
		// it renders a required org selector.
		PdaHtmlVo vo = new PdaHtmlVo();
		
		// Orgs the user may select; the size of this collection decides whether the selection
		// screen is needed.
		Collection<String> orgList = authorityHelper.getOrgList("select");
		
		// Hidden buttons are registered first; later screens reveal them by name through
		// addShowButtonComponent.
		allButton(vo);
		
		// Exactly one org: the choice is made for the user. An empty collection also falls through
		// to the selector.
		if (orgList.size() == 1) {
			
			// only one organization, continue
			
			params.setString("select_org_skip_to_next",  "y");
			// With a single element, getAnyOne can only return that org.
			params.setString("org_code", CoreUtils.getAnyOne(orgList));
			
			// The picked org is passed through checkHelper.checkData against ims_org before the
			// flow continues.
			checkHelper.checkData("ims_org", params, 9L);
			
			String currentStep = "select_org_code";
			// current_step makes the recursive dispatch land on select_org_code; next_step and
			// last_step name the operation type step and the org step.
			params.setString("current_step", "select_org_code");
			params.setString("next_step", "select_opera_type");
			params.setString("last_step", "select_org_code");
			
			return ;
		}
		
		// One required selector bound to org_code, preselected with the user's default org and
		// submitted on enter.
		FormComponent formComponent =	new FormComponentHandler().build()
				.setLabel("")
				.setName("selectOrgCodeForm")
				.addComponent(
						new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select")) 
						.setSelectorCode("ims_org")
						.setRequire("y")
						.setTriggerOverride("enter")  //可以在输入后直接添加
						.setValueType("s")
				);
		
		vo.setFormComponent(formComponent);
		
		String currentStep = "select_org_code";
		String nextStep = "select_opera_type";
		// addStep takes last, current, next and return steps in that order; the org screen is its
		// own last and return step because nothing comes before it.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.addShowButtonComponent("nextButton");
		
		// Writes the finished screen into result; everything built above reaches the client only
		// through this call.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * Operation type screen. The numbers offered, 1 to 5, are the opera_type values the
	 * select_opera_type and scan_swh_dev_code cases branch on, so adding an option means adding a
	 * branch there as well.
	 */
	private void createSelectOperaTypeHtml(DataRow params, DataRow result) {
		
		String selectOperaType = messageHelper.getAsFormat("common.ui.pda.pleaseselect", columnNameWith("swh_op_type"));
		// Labels come from getOperaTypeName, the same mapping the info panels use, so the combo
		// and the info rows name each type identically.
		String swhOpTypeInMsg = getOperaTypeName(1);
		String swhOpTypeOutMsg = getOperaTypeName(2);
		String swhOpTypeCancelMsg = getOperaTypeName(3);
		String swhOpTypeReleaseImsExceMsg = getOperaTypeName(4);
		String testConnectionMsg = getOperaTypeName(5);
		// Only the first entry passes y as its third argument; the other four pass n.
		CheckBoxComponent comBoxOperaType = 
				new ComboxComponentHandler().build()
					.setLabel(selectOperaType)
					.setName("opera_type")
					.setValueType("n")
					.addParams(1, swhOpTypeInMsg, "y")
					.addParams(2, swhOpTypeOutMsg, "n")
					.addParams(3, swhOpTypeCancelMsg, "n")
					.addParams(4, swhOpTypeReleaseImsExceMsg, "n")
					.addParams(5, testConnectionMsg, "n");
		
		
		FormComponent form = new FormComponentHandler().build();
		form.setLabel("").setName("select_opera_type_form").setScanForm("y");
		form.addComponent(comBoxOperaType);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		// The info panel shows the org and any choices already in params, so returning here after
		// a finished round still shows what was chosen before.
		appendInfos(params, infoComponent);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		// Hidden buttons are added only when the org step was skipped; on the normal path this
		// builder adds none.
		if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
			
			allButton(pdaHtmlVo);
		}
		
		String currentStep = "select_opera_type";
		
		String nextStep = "scan_swh_dev_code";
		// The back target comes from PdaUtils.getLastStep and is used as both the last and the
		// return step.
		String lastStep = PdaUtils.getLastStep(params);
		String returnStep = lastStep;
		
		pdaHtmlVo.setFormComponent(form);
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		// PdaUtils decides from params whether the org selection button is shown; the next button
		// is always shown.
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton");
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * Side screen for types 1 and 2. The choice is stored as swh_opt_side, which later info panels
	 * render through getOptSideName.
	 */
	private void createSelectOptSideHtml(DataRow params, DataRow result) {
		
		String selectOptSideMsg = messageHelper.getAsFormat("common.ui.pda.pleaseselect", columnNameWith("swh_opt_side"));
		
		String swhOptSidePositiveMsg = getOptSideName(1);
		String swhOptSideBackMsg = getOptSideName(2);
		
		CheckBoxComponent comBoxOperaType = 
				new ComboxComponentHandler().build()
					.setLabel(selectOptSideMsg)
					.setName("swh_opt_side")
					.setValueType("n")
					.addParams(1, swhOptSidePositiveMsg, "y")
					.addParams(2, swhOptSideBackMsg, "n");
		
		
		FormComponent form = new FormComponentHandler().build();
		form.setLabel("").setName("select_swh_opt_side_form").setScanForm("y");
		form.addComponent(comBoxOperaType);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
			
			allButton(pdaHtmlVo);
		}
		
		String currentStep = "select_opt_side";
		String nextStep = "scan_swh_dev_code";
		// The back target is the step that submitted this request, select_opera_type, taken from
		// the current step rather than from the last step as the type screen does.
		String lastStep = PdaUtils.getCurrentStep(params);
		String returnStep = lastStep;
		
		pdaHtmlVo.setFormComponent(form);
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		// Both last and next buttons, since this screen sits in the middle of the flow.
		pdaHtmlVo.addShowButtonComponent("lastButton", "nextButton");
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * swh_dev_code scan screen. The form submits swh_dev_code on enter, and the scan_swh_dev_code
	 * case then validates it before branching on opera_type.
	 */
	private void createScanSwhDevCodeHtml(DataRow params, DataRow result) {
		
		// org_code is checked before any component is built, since appendInfos and the info rows
		// depend on it.
		checkHelper.checkParams(params, new String[] {"org_code"}, 7L);
		
		String orgCode = params.getString("org_code");
		
		FormComponent formComponent = createScanSwhDevCodeFormComponent();
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		// The back target is whichever step submitted this request: select_opera_type or
		// select_opt_side depending on the type route.
		String lastStep = params.getString("current_step");
		
		String currentStep = "scan_swh_dev_code";
		String nextStep = "select_opera_type";
		// The return step always leads back to the org choice.
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * Screen shown once exception clearing is reported finished: a dialog with result_msg that
	 * closes after 2000 and jumps to scan_swh_dev_code, over an info panel and, when the flag is
	 * y, a second panel titled with the last operation text.
	 */
	private void createScanSwhDevCodeFromExceptionTableHtml(final DataRow params, DataRow result) {
		
		// Both org_code and result_msg are required; result_msg becomes the dialog message.
		checkHelper.checkParams(params, new String[] {"org_code", "result_msg"}, 7L);
		
		String orgCode = params.getString("org_code");
		String resultMsg = params.getString("result_msg");
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		infoComponent.addInfo(columnNameWith("org_code"), orgCode, "org_code");
		
		// Defaults to 1 when opera_type is absent, which later picks select_opt_side as the back
		// target.
		int operaType = 1;
		if (params.exists("opera_type")) {
			
			operaType = params.getInt("opera_type");
			String operaTypeName = getOperaTypeName(operaType);
			infoComponent.addInfo(columnNameWith("swh_op_type"), operaTypeName, "opera_type");
		}
		
		InfoComponent historyInfoComponent = null;
		// The dispatcher calls this method only when the flag is non-empty, so this test always
		// passes here; only the exact value y adds the history panel.
		if (params.existsAndNotEmpty(ALL_EXCEPTION_COMPLETE_FLG)) {
			
			String allExceptionCompleteFlg = params.getString(ALL_EXCEPTION_COMPLETE_FLG);
			
			if ("y".equals(allExceptionCompleteFlg)) {
				
				historyInfoComponent = new InfosComponentHandler().build();
				
				historyInfoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
				historyInfoComponent.addInfo(columnNameWith("org_code"), orgCode, "org_code");
				
				if (params.exists("opera_type")) {
					
					operaType = params.getInt("opera_type");
					String operaTypeName = getOperaTypeName(operaType);
					historyInfoComponent.addInfo(columnNameWith("swh_op_type"), operaTypeName, "opera_type");
				}
				
				// swh_dev_code and swh_dev_name rows appear only when bs_swh_dev_row is non-empty
				// in params.
				if (params.existsAndNotEmpty("bs_swh_dev_row")) {
					
					DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
					historyInfoComponent.addInfo(columnNameWith("swh_dev_code"), bsSwhDevRow.getString("swh_dev_code"), "swh_dev_code");
					historyInfoComponent.addInfo(columnNameWith("swh_dev_name"), bsSwhDevRow.getString("swh_dev_name"), "swh_dev_name");
				}
			}
		}
		
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(resultMsg)
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scan_swh_dev_code")
				.setCloseTime(2000);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setDialogComponent(successDialog);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		if (null != historyInfoComponent) {
			
			pdaHtmlVo.addInfoComponent(historyInfoComponent);
		}
		
		String lastStep = null;
		// The back target follows the route taken, since types 1 and 2 went through the side
		// screen. Example: opera_type 4, the route into the exception table, gives
		// select_opera_type; a missing opera_type keeps the default 1 and gives select_opt_side.
		if (1 == operaType || 2 == operaType) {
			
			lastStep = "select_opt_side";
		} else {
			
			lastStep = "select_opera_type";
		}
		
		String currentStep = "scan_swh_dev_code";
		
		String nextStep = "select_opera_type";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * Chooses what follows a valid type 1 scan from the ds_size_table in the validation result.
	 * Example: two rows with sizes 10 and 20 show the size choice; a single row, or no usable
	 * table, goes straight to lpn scanning.
	 */
	private void createSelectShwlocSizeOrScanLpnHtml(DataRow params, DataRow result, DataRow validateResultRow) {
		
		if (validateResultRow.existsAndNotEmpty("ds_size_table")) {
			
			DataTable dsSizeTable = validateResultRow.getObject("ds_size_table", DataTable.class);
			
			// Two or more rows mean more than one shwloc_size is possible, so the user must pick
			// one.
			if (dsSizeTable.size() >= 2) {
				
				// 不同货架货位尺寸
				createSelectShwlocSizeHtml(params, result, dsSizeTable);
			} else {
				
				// 相同货架货位尺寸，直接扫描lpn（清除ds_swh_table）
				
				if (params.existsAndNotEmpty("ds_swh_table")) {
					
					// The list is emptied and stored back under the same key;
					// createStepHtmlForOperaAfterSave later branches on ds_swh_table being
					// non-empty.
					DataTable tmpDsSwhTable = params.getObject("ds_swh_table", DataTable.class);
					tmpDsSwhTable.clear();
					params.setObject("ds_swh_table", tmpDsSwhTable);
				}
				
				createScanLpnForInHtml(params, result);
			}
		} else {
			
			// 直接扫描lpn
			createScanLpnForInHtml(params, result);
		}
	}
	
	/**
	 * shwloc_size selection screen. The combo offers each size found in the table, with the same
	 * text as value and label.
	 */
	private void createSelectShwlocSizeHtml(DataRow params, DataRow result, DataTable dsSizeTable) {
		
		String selectOperaType = messageHelper.getAsFormat("common.ui.pda.pleaseselect", columnNameWith("shwloc_size"));
		CheckBoxComponent comBoxOperaType = 
				new ComboxComponentHandler().build()
					.setLabel(selectOperaType)
					.setName("shwloc_size")
					.setValueType("n");
		
		// One entry per table row; duplicate sizes are not removed.
		List<BigDecimal> shwlocSizeList = dsSizeTable.stream().map(x -> x.getNumeric("shwloc_size")).collect(Collectors.toList());
		// sort(null) uses BigDecimal's natural order, so options appear ascending: rows holding
		// 20, 10 and 15 give 10, 15, 20.
		shwlocSizeList.sort(null);
		// NumberUtils.toStr formats each size once and that text serves as both the submitted
		// value and the label.
		shwlocSizeList.forEach(x -> comBoxOperaType.addParams(NumberUtils.toStr(x), NumberUtils.toStr(x)));
		
		FormComponent form = new FormComponentHandler().build();
		form.setLabel("").setName("select_shwloc_size_form").setScanForm("y");
		form.addComponent(comBoxOperaType);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
			
			allButton(pdaHtmlVo);
		}
		
		String currentStep = "select_shwloc_size";
		String nextStep = "scan_lpn_in";
		// The back target is scan_swh_dev_code, the step that produced the size table.
		String lastStep = PdaUtils.getCurrentStep(params);
		String returnStep = lastStep;
		
		pdaHtmlVo.setFormComponent(form);
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * Lpn scan screen for type 1; the form field is lpn_qrcode, submitted on enter to the
	 * scan_lpn_in case.
	 */
	private void createScanLpnForInHtml(DataRow params, DataRow result) {
		
		FormComponent formComponent = createScanLpnFormComponent();
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		// The back target is the step that led here: scan_swh_dev_code when there was one size or
		// none, select_shwloc_size otherwise.
		String lastStep = params.getString("current_step");
		
		String currentStep = "scan_lpn_in";
		String nextStep = "select_opera_type";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * Screen after one lpn is saved and the in command sent. While ds_swh_table in params is
	 * non-empty the user stays on lpn scanning for the same swh_dev_code; once it is empty the
	 * screen returns to swh_dev_code scanning and carries a tip message. The success dialog jumps
	 * to nextStep and, through set_next_temp_data, hands tmpData on.
	 */
	private void createStepHtmlForOperaAfterSave(DataRow params, DataRow result) {

		// Both org_code and swh_dev_code are required; createNoSwhLocTipComponent needs the
		// swh_dev_code.
		checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code"}, 7L);
		
		String currentStep = null;
		String lastStep = null;
		String nextStep = null;
		String returnStep = "select_org_code";
		
		// Collects what the dialog passes on: ds_swh_table on the stay branch, the tip message on
		// the return branch.
		Params tmpData = new Params();
		
		FormComponent formComponent = null;
		DialogComponent noSwhLocTipComponent = null;
		
		if (params.existsAndNotEmpty("ds_swh_table")) {
			
			tmpData.setObject("ds_swh_table", params.getObject("ds_swh_table"));
			
			formComponent = createScanLpnFormComponent();
			
			currentStep = "scan_lpn_in";
			
			// Presence of shwloc_size alone, even with an empty value, means the size screen was
			// on the route and becomes the back target.
			if (params.exists("shwloc_size")) {
				
				lastStep = "select_shwloc_size";
			} else {
				
				lastStep = "select_opera_type";
			}
			
			nextStep = "scan_lpn_in";
			
		} else {
			
			formComponent = createScanSwhDevCodeFormComponent();
			
			// The tip dialog itself is never added to the screen; only its message travels in
			// tmpData under no_shwloc_tip_msg.
			noSwhLocTipComponent = createNoSwhLocTipComponent(params);
			
			currentStep = "scan_swh_dev_code";
			lastStep = "select_opera_type";
			
			nextStep = "scan_swh_dev_code";
		}
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		
		// The history panel uses the in-specific helper, which also shows remain_qty and, for type
		// 1, the last onlineloc_code.
		appendHistoryInfosWithIn(params, infoComponent);
		
		if (null != noSwhLocTipComponent) {
			
			tmpData.setObject("no_shwloc_tip_msg", noSwhLocTipComponent.getMessage());
		}
		
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(nextStep)
				.setCloseTime(2000)
				.setTempData(tmpData)
				.setAfterDialogFn("set_next_temp_data");
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		pdaHtmlVo.setDialogComponent(successDialog);
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * Result screen after a cancel that returned normally: a success dialog with close time 2000
	 * that jumps back to scan_swh_dev_code so another code can be cancelled, over an info panel of
	 * the current choices.
	 */
	private void createCancelSuccessHtml(DataRow params, DataRow result) {
		
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scan_swh_dev_code")
				.setCloseTime(2000);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		
		appendInfos(params, infoComponent);
		
		String lastStep = "select_opera_type";
		String currentStep = "scan_swh_dev_code";
		String nextStep = currentStep;
		String returnStep = lastStep;
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.setDialogComponent(successDialog);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * Result screen after testConnection returned normally; same layout as the cancel result plus
	 * a test_result row whose text comes from message key bs.msg.0966.
	 */
	private void createTestConnectionResultHtml(DataRow params, DataRow result) {
		
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scan_swh_dev_code")
				.setCloseTime(2000);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		
		appendInfos(params, infoComponent);
		
		infoComponent.addInfo(columnNameWith("test_result"), messageHelper.getAsFormat("bs.msg.0966"), "test_result");
		
		String lastStep = "select_opera_type";
		String currentStep = "scan_swh_dev_code";
		String nextStep = currentStep;
		String returnStep = lastStep;
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.setDialogComponent(successDialog);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}	
		
	/**
	 * Exception table screen for type 4. Rows come from ds_err_loc_table of the validation result,
	 * or from a new empty DataTable when that key is missing or empty, so the screen always has a
	 * table.
	 */
	private void createErrLocTableHtml(DataRow validateResultRow, DataRow params, DataRow result) {
		
		DataTable errTable = validateResultRow.existsAndNotEmpty("ds_err_loc_table") ? 
				validateResultRow.getObject("ds_err_loc_table", DataTable.class) : new DataTable();
		
		TableComponent tableComp = new TableComponentHandler().build();
		tableComp.setBaseData("table", "xx", "exception_table");
		// global_id is the only column passed y as the second argument; every other column passes
		// n.
		tableComp.addColModel("global_id", "y", null, null);
		tableComp.addColModel("onlineloc_code", "n", null, null);
		tableComp.addColModel("swh_errmsg", "n", null, null);
		tableComp.addColModel("lpn", "n", null, null);
		tableComp.addColModel("lpn_mp_stat", "n", null, null);
		tableComp.addColModel("remain_qty", "n", null, null);
		tableComp.addColModel("mtrl_code", "n", null, null);
		tableComp.addColModel("mtrl_name", "n", null, null);
		tableComp.addColModel("mtrl_desc", "n", null, null);
		tableComp.addColModel("mo_code", "n", null, null);
		tableComp.addColModel("pl_code", "n", null, null);
		tableComp.addColModel("pl_name", "n", null, null);
		
		// Rows are keyed by org_code plus onlineloc_code, and multi-select lets several rows go in
		// one clear request.
		tableComp.setKeyColumns(new String[] {"org_code", "onlineloc_code"});
		tableComp.setNullTableNotToNext("y");
		tableComp.setMultiSelect("y");
		tableComp.setIsCache("y");
		
		// The row list is copied into a new ArrayList so the component holds its own list; the row
		// objects inside are the same ones.
		List<DataRow> tableRows = new ArrayList<>(errTable.getRows());
		tableComp.setRows(tableRows );
		
		// Refresh reloads rows from this URL, which ends with the name of the public getExceDtList
		// method.
		tableComp.setUrl("mes/mesOnlineLpnManage/onlineStoreOpera/getExceDtList");
		
		String lastStep = "scan_swh_dev_code";
		// Current and next are both clear_exception, so every submission from this screen goes to
		// that case until clearing is reported complete.
		String currentStep = "clear_exception";
		String nextStep = currentStep;
		String returnStep = lastStep;
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.addTableComponent(tableComp);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		// Shows back, clear and refresh; CLEAR_EXCE_BTN must match the name allButton gives the
		// hidden button.
		pdaHtmlVo.addShowButtonComponent("lastButton", CLEAR_EXCE_BTN, "refreshButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * Out range screen for type 2. Eight options, 1 to 8, labelled by getOutRangeName; these are
	 * the out_range values the select_out_range case branches on.
	 */
	private void careateSelectOutRangeHtml(DataRow params, DataRow result) {
		
		// The same message key labels the out_range info row on every later out screen.
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		String selectOperaType = messageHelper.getAsFormat("common.ui.pda.pleaseselect", outRangeMsg);
		
		CheckBoxComponent comBoxOutRange = 
				new ComboxComponentHandler().build()
					.setLabel(selectOperaType)
					.setName("out_range")
					.setValueType("n")
					.addParams(1, getOutRangeName(1), "y")
					.addParams(2, getOutRangeName(2), "n")
					.addParams(3, getOutRangeName(3), "n")
					.addParams(4, getOutRangeName(4), "n")
					.addParams(5, getOutRangeName(5), "n")
					.addParams(6, getOutRangeName(6), "n")
					.addParams(7, getOutRangeName(7), "n")
					.addParams(8, getOutRangeName(8), "n");
		
		FormComponent form = new FormComponentHandler().build();
		form.setLabel("").setName("select_out_range_form").setScanForm("y");
		form.addComponent(comBoxOutRange);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
			
			allButton(pdaHtmlVo);
		}
		
		String currentStep = "select_out_range";
		
		String nextStep = "scan_swh_dev_code";
		// The back target is scan_swh_dev_code, the step that submitted the type 2 scan.
		String lastStep = PdaUtils.getCurrentStep(params);
		String returnStep = lastStep;
		
		pdaHtmlVo.setFormComponent(form);
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		// The confirm button is shown instead of next.
		pdaHtmlVo.addShowButtonComponent("lastButton", "cacheConfirmButton");
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);		
	}
	
	/**
	 * pl_code choice for range 2. Its next step is itself, so each submission runs
	 * outRangeWithPlCode and comes back to this screen.
	 */
	private void createSelectPlCodeHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"out_range"}, 7L);
		
		int outRange = params.getInt("out_range");
		
		SelectorBoxComponent selectorPlCode = new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", columnNameWith("pl_code")))
				.setName("pl_code")
				.setSelectorCode("bs_pl")
				.setRequire("y")
				.setValueType("s");
		
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("pl_form")
				.setScanForm("y")
				.addComponent(selectorPlCode);
				
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		// The chosen range is shown by name on the info panel, since appendInfos does not show
		// out_range.
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "select_pl_code";
		String nextStep = "select_pl_code";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("cacheConfirmButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * mo_code choice for range 3; the next step is itself, where the select_mo_code case performs
	 * the removal.
	 */
	private void createSelectMoCodeWithMoOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"out_range"}, 7L);
		
		int outRange = params.getInt("out_range");
		
		SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", columnNameWith("mo_code")))
				.setName("mo_code")
				.setSelectorCode("bs_mo_pda")
				.setRequire("y")
				.setValueType("s");
		
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("mo_form")
				.setScanForm("y")
				.addComponent(selectorMoCode);
				
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "select_mo_code";
		String nextStep = "select_mo_code";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("cacheConfirmButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * mo_code choice for range 4, with the same form as range 3, but the next step is
	 * select_wp_code and the next button replaces confirm.
	 */
	private void createSelectMoCodeWithMoWpMtrlOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"out_range"}, 7L);
		
		int outRange = params.getInt("out_range");
		
		SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", columnNameWith("mo_code")))
				.setName("mo_code")
				.setSelectorCode("bs_mo_pda")
				.setRequire("y")
				.setValueType("s");
		
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("mo_form")
				.setScanForm("y")
				.addComponent(selectorMoCode);
				
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "select_mo_code";
		String nextStep = "select_wp_code";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * wp_code choice for range 4 once the mo is known. Before building the form it asks the
	 * service how many records match org, swh_dev_code and mo, resolves the mo's pl_code, and
	 * looks up the mo and its product so the info panel can show them.
	 */
	private void createSelectWpCodeWithMoWpMtrlOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "out_range"}, 7L);
		
		int outRange = params.getInt("out_range");
		
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		// One row p is reused for every query and lookup in this method; clearing it between them
		// keeps one query's keys out of the next.
		p.clear();
		// Count query keys carry an a prefix; aget_type 1 and anum -1 are passed unchanged by
		// every mo-based count in this class.
		p.setObject("aorg_code", params.getObject("org_code")); 
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aget_type", 1); 
		p.setObject("anum", -1);  
		p.setObject("amo_code", params.getObject("mo_code"));
		
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		// arecord_count is the number shown as the last row of the info panel.
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");
		
		// 获取MO对应的线别
		String plCode = mesOnlineStoreOperaService.getPlCodeByMoCode(params);
		
		// 从基础信息获取mo
		p.clear();
		p.setObject("org_code", orgCode); 
		p.setObject("mo_code", moCode);
		// The result is null-checked before every use below, so a missing mo or product only omits
		// its info rows.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 0L);
		
		// 从基础信息获取产品信息
		DataRow prodInfoRow = null;
		// The product lookup runs only when the mo row has a non-empty prod_code.
		if (null != bsMoRow && bsMoRow.existsAndNotEmpty("prod_code")) {
			
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("mtrl_code", bsMoRow.getObject("prod_code"));
			prodInfoRow = checkHelper.checkData("bs_mtrl", p, 0L);
		}
		
		SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", columnNameWith("wp_code")))
				.setName("wp_code")
				.setSelectorCode("bs_wp_mtrlloc")
				.setRequire("y")
				.setValueType("s");
		
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("wp_form")
				.setScanForm("y")
				.addComponent(selectorMoCode);
				
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		if (StringUtils.isNotEmpty(plCode)) {
			infoComponent.addInfo(columnNameWith("pl_code"), plCode, "pl_code");
		}
		
		if (null != bsMoRow) {
			
			infoComponent.addInfo(columnNameWith("mo_code"), bsMoRow.getString("mo_code"), "mo_code");
		}
		
		if (null != prodInfoRow) {
			
			infoComponent.addInfo(columnNameWith("prod_code"), prodInfoRow.getString("mtrl_code"), "prod_code");
			infoComponent.addInfo(columnNameWith("prod_name"), prodInfoRow.getString("mtrl_name"), "prod_name");
			infoComponent.addInfo(columnNameWith("prod_desc"), prodInfoRow.getString("mtrl_desc"), "pod_desc");
		}
		
		// The count row gets setLastSort(10), the value every count row in this class uses.
		infoComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "select_wp_code";
		String nextStep = "select_mtrl_code";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);		
	}
	
	/**
	 * mtrl_code choice for range 4. Same lookups as the wp screen plus the wp row from bs_wp, and
	 * the count is also narrowed by awp_code.
	 */
	private void createSelectMtrlCodeWithMoWpMtrlOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "wp_code", "out_range"}, 7L);
		
		int outRange = params.getInt("out_range");
		
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String wpCode = params.getString("wp_code");
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("aorg_code", params.getObject("org_code")); 
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aget_type", 1); 
		p.setObject("anum", -1);  
		p.setObject("amo_code", params.getObject("mo_code"));
		// Adding awp_code narrows the count to the chosen wp.
		p.setObject("awp_code", params.getObject("wp_code"));
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");
		
		// 获取MO对应的线别
		String plCode = mesOnlineStoreOperaService.getPlCodeByMoCode(params);
		
		// 从基础信息获取mo
		p.clear();
		p.setObject("org_code", orgCode); 
		p.setObject("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 0L);
		
		// 从基础信息获取产品信息
		DataRow prodInfoRow = null;
		if (null != bsMoRow && bsMoRow.existsAndNotEmpty("prod_code")) {
			
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("mtrl_code", bsMoRow.getObject("prod_code"));
			prodInfoRow = checkHelper.checkData("bs_mtrl", p, 0L);
		}
		
		// 从基础信息获取wp信息
		p.clear();
		p.setObject("org_code", orgCode); 
		p.setObject("wp_code", wpCode);
		// wp_code and wp_name rows appear only when bs_wp returns a row.
		DataRow wpInfoRow = checkHelper.checkData("bs_wp", p, 0L);
		
		SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", columnNameWith("mtrl_code")))
				.setName("mtrl_code")
				.setSelectorCode("bs_mtrl_extend")
				.setRequire("y")
				.setValueType("s");
		
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("mtrl_form")
				.setScanForm("y")
				.addComponent(selectorMoCode);
				
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		if (StringUtils.isNotEmpty(plCode)) {
			infoComponent.addInfo(columnNameWith("pl_code"), plCode, "pl_code");
		}
		
		if (null != bsMoRow) {
			
			infoComponent.addInfo(columnNameWith("mo_code"), bsMoRow.getString("mo_code"), "mo_code");
		}
		
		if (null != prodInfoRow) {
			
			infoComponent.addInfo(columnNameWith("prod_code"), prodInfoRow.getString("mtrl_code"), "prod_code");
			infoComponent.addInfo(columnNameWith("prod_name"), prodInfoRow.getString("mtrl_name"), "prod_name");
			infoComponent.addInfo(columnNameWith("prod_desc"), prodInfoRow.getString("mtrl_desc"), "pod_desc");
		}
		
		if (null != wpInfoRow) {
			
			infoComponent.addInfo(columnNameWith("wp_code"), wpInfoRow.getString("wp_code"), "wp_code");
			infoComponent.addInfo(columnNameWith("wp_name"), wpInfoRow.getString("wp_name"), "wp_name");
		}
		
		infoComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "select_mtrl_code";
		// Next is the quantity step, where the input_out_num case runs the mo plus wp plus mtrl
		// removal.
		String nextStep = "input_out_num";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * Quantity screen for range 4. The count is narrowed by mo, wp and mtrl; the default quantity
	 * is 1 capped by that count, and the count itself travels back in a hidden record_count field.
	 */
	private void createInputOutNumWithMoWpMtrlOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "out_range"}, 7L);
		
		String orgCode = params.getString("org_code");
		// pos_code is optional here and shown only when present.
		String posCode = params.existsAndNotEmpty("pos_code") ? params.getString("pos_code") : null;
		int outRange = params.getInt("out_range");
		// An absent mtrl_code becomes the empty string, which skips the bs_mtrl lookup below.
		String mtrlCode = params.existsAndNotEmpty("mtrl_code") ? params.getString("mtrl_code") : "";
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("aorg_code", params.getObject("org_code")); 
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aget_type", 1); 
		p.setObject("anum", -1);  
		p.setObject("amo_code", params.getObject("mo_code"));
		p.setObject("awp_code", params.getObject("wp_code"));
		p.setObject("amtrl_code", params.getObject("mtrl_code"));
		
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");
		
		// 从基础信息获取物资信息
		DataRow mtrlInfoRow = null;
		if (StringUtils.isNotEmpty(mtrlCode)) {
			
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("mtrl_code", mtrlCode);
			mtrlInfoRow = checkHelper.checkData("bs_mtrl", p, 0L);
		}
		
		// 数量
		String outNumsg = messageHelper.get("mes.msg.2628");
		String outNumMsg = messageHelper.getAsFormat("common.ui.pda.pleaseinput", outNumsg);
		// Default is the smaller of 1 and the count: a count of 0 gives a default of 0, a count of
		// 7 gives 1.
		BigDecimal defaultOutNumVal = BigDecimal.ONE;
		if (NumberUtils.less(arecordCount, defaultOutNumVal)) {
			
			defaultOutNumVal = arecordCount;
		}
		// Enter submits the quantity straight to the next step; the field is tagged int.
		InputComponent outNumCompont = new NumberComponentHandler().build()
				.setLabel(outNumMsg)
				.setName("out_num")
				.setFocus("y")
				.setDefaultValue(NumberUtils.toStr(defaultOutNumVal))
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep")
				.setTag("int");
		
		// 数量
		InputComponent recordCountCompont = new NumberComponentHandler().build()
				.setLabel("record_count")
				.setName("record_count")
				.setFocus("n")
				.setDefaultValue(arecordCount)
				.setValueType("n")
				.setHide("y");
		
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setLabel("").setName("out_num_form").setScanForm("y");
		formComponent.addComponent(outNumCompont);
		formComponent.addComponent(recordCountCompont);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		if (null != posCode) {
			
			infoComponent.addInfo(columnNameWith("pos_code"), posCode, "pos_code");
		}
		
		infoComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);
		
		if (null != mtrlInfoRow) {
			
			infoComponent.addInfo(columnNameWith("mtrl_code"), mtrlInfoRow.getString("mtrl_code"), "mtrl_code");
			infoComponent.addInfo(columnNameWith("mtrl_name"), mtrlInfoRow.getString("mtrl_name"), "mtrl_name");
			infoComponent.addInfo(columnNameWith("mtrl_desc"), mtrlInfoRow.getString("mtrl_desc"), "mtrl_desc");
		}
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "input_out_num";
		// Current and next are both input_out_num; the submission runs the removal in that case.
		String nextStep = "input_out_num";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);		
	}
	
	/**
	 * mo_code choice for range 5, leading to select_dev_code.
	 */
	private void createSelectMoCodeWithMoPosCodeOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"out_range"}, 7L);
		
		int outRange = params.getInt("out_range");
		
		SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", columnNameWith("mo_code")))
				.setName("mo_code")
				.setSelectorCode("bs_mo_pda")
				.setRequire("y")
				.setValueType("s");
		
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("mo_form")
				.setScanForm("y")
				.addComponent(selectorMoCode);
				
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "select_mo_code";
		String nextStep = "select_dev_code";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);		
	}
	
	/**
	 * dev_code choice for range 5. The count is narrowed by mo only; pl_code, mo and product rows
	 * come before the out_range row here, the reverse of the other mo-based screens.
	 */
	private void createSelectDevCodeWithMoPosCodeOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "out_range"}, 7L);
		
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		int outRange = params.getInt("out_range");
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("aorg_code", params.getObject("org_code")); 
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aget_type", 1); 
		p.setObject("anum", -1);  
		p.setObject("amo_code", params.getObject("mo_code"));
		
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");
		
		// 获取MO对应的线别
		String plCode = mesOnlineStoreOperaService.getPlCodeByMoCode(params);
		
		// 从基础信息获取mo
		p.clear();
		p.setObject("org_code", orgCode); 
		p.setObject("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 0L);
		
		// 从基础信息获取产品信息
		DataRow prodInfoRow = null;
		if (null != bsMoRow && bsMoRow.existsAndNotEmpty("prod_code")) {
			
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("mtrl_code", bsMoRow.getObject("prod_code"));
			prodInfoRow = checkHelper.checkData("bs_mtrl", p, 0L);
		}
		
		// Selector code bs_dev_copy supplies the dev_code values.
		SelectorBoxComponent selectorDevCode = new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", columnNameWith("dev_code")))
				.setName("dev_code")
				.setSelectorCode("bs_dev_copy")
				.setRequire("y")
				.setValueType("s");
		
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("dev_form")
				.setScanForm("y")
				.addComponent(selectorDevCode);
				
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		if (StringUtils.isNotEmpty(plCode)) {
			infoComponent.addInfo(columnNameWith("pl_code"), plCode, "pl_code");
		}
		
		if (null != bsMoRow) {
			
			infoComponent.addInfo(columnNameWith("mo_code"), bsMoRow.getString("mo_code"), "mo_code");
		}
		
		if (null != prodInfoRow) {
			
			infoComponent.addInfo(columnNameWith("prod_code"), prodInfoRow.getString("mtrl_code"), "prod_code");
			infoComponent.addInfo(columnNameWith("prod_name"), prodInfoRow.getString("mtrl_name"), "prod_name");
			infoComponent.addInfo(columnNameWith("prod_desc"), prodInfoRow.getString("mtrl_desc"), "pod_desc");
		}
		
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		infoComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "select_dev_code";
		String nextStep = "select_sub_code";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);		
	}
	
	/**
	 * sub_code choice for range 5. The count adds adev_code; options come from getSubCodeList, one
	 * per row, with the sub_code as both value and label.
	 */
	private void createSelectSubCodeWithMoPosCodeOutHtml(DataRow params, DataRow result) {

		checkHelper.checkParams(params, new String[] {"org_code", "dev_code", "out_range"}, 7L);

		String orgCode = params.getString("org_code");
		String devCode = params.getString("dev_code");
		int outRange = params.getInt("out_range");
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("aorg_code", params.getObject("org_code"));
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aget_type", 1);
		p.setObject("anum", -1);
		p.setObject("amo_code", params.getObject("mo_code"));
		p.setObject("adev_code", params.getObject("dev_code"));
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");

		// 从基础信息获取设备信息
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("dev_code", devCode);
		DataRow bsDevInfoRow = checkHelper.checkData("bs_dev", p, 0L);

		// An empty list from the service gives a combo with no options.
		DataTable subCodeTable = mesOnlineStoreOperaService.getSubCodeList(params);
		CheckBoxComponent comBoxSubCode = new ComboxComponentHandler()
				.build()
				.setLabel(columnNameWith("sub_code"))
				.setName("sub_code")
				.setBaseData("combox", messageHelper.getAsFormat("common.ui.pda.pleaseselect", 
						messageHelper.get("column.sub_code")), "sub_code")
				.setRequire("n")
				.setValueType("s")
				.setRequire("y");

		for (DataRowImpl subCodeRow : subCodeTable.getRows()) {

			String subCode = subCodeRow.getString("sub_code");
			comBoxSubCode.addParams(subCode, subCode);
		}

		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setLabel("").setName("sub_code_form").setScanForm("y");
		formComponent.addComponent(comBoxSubCode);

		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		if (null != bsDevInfoRow) {
			
			infoComponent.addInfo(columnNameWith("dev_code"), bsDevInfoRow.getString("dev_code"), "dev_code");
			infoComponent.addInfo(columnNameWith("dev_name"), bsDevInfoRow.getString("dev_name"), "dev_name");
		}
		
		infoComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);

		pdaHtmlVo.addInfoComponent(infoComponent);

		String lastStep = params.getString("current_step");
		String currentStep = "select_sub_code";
		String nextStep = "select_pos_code";
		String returnStep = "select_org_code";

		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * pos_code choice for range 5, requiring mo, dev and sub. The count adds asub_code; options
	 * come from getPosCodeList with the pos_code as both value and label.
	 */
	private void createSelectPosCodeWithMoPosCodeOutHtml(DataRow params, DataRow result) {

		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "dev_code", "sub_code", "out_range"}, 7L);

		String subCode = params.getString("sub_code");
		int outRange = params.getInt("out_range");
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("aorg_code", params.getObject("org_code"));
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aget_type", 1);
		p.setObject("anum", -1);
		p.setObject("amo_code", params.getObject("mo_code"));
		p.setObject("adev_code", params.getObject("dev_code"));
		p.setObject("asub_code", params.getObject("sub_code"));
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");

		DataTable posCodeTable = mesOnlineStoreOperaService.getPosCodeList(params);
		CheckBoxComponent comBoxSubCode = new ComboxComponentHandler()
				.build()
				.setLabel(columnNameWith("pos_code"))
				.setName("pos_code")
				.setBaseData("combox", messageHelper.getAsFormat("common.ui.pda.pleaseselect", 
						messageHelper.get("column.pos_code")), "pos_code")
				.setRequire("n")
				.setValueType("s")
				.setRequire("y");

		for (DataRowImpl posCodeRow : posCodeTable.getRows()) {

			String posCode = posCodeRow.getString("pos_code");
			comBoxSubCode.addParams(posCode, posCode);
		}

		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setLabel("").setName("pos_code_form").setScanForm("y");
		formComponent.addComponent(comBoxSubCode);

		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		// sub_code is not shown by appendInfos, so it is added here.
		infoComponent.addInfo(columnNameWith("sub_code"), subCode, "sub_code");
		infoComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);

		pdaHtmlVo.addInfoComponent(infoComponent);

		String lastStep = params.getString("current_step");
		String currentStep = "select_pos_code";
		String nextStep = "input_out_num";
		String returnStep = "select_org_code";

		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * Quantity screen for range 5. All five selection keys are required and the count is narrowed
	 * down to pos_code.
	 */
	private void createInputOutNumWithMoPosCodeOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "dev_code", "sub_code", "pos_code", "out_range"}, 7L);
		
		String orgCode = params.getString("org_code");
		String posCode = params.existsAndNotEmpty("pos_code") ? params.getString("pos_code") : null;
		int outRange = params.getInt("out_range");
		String mtrlCode = params.existsAndNotEmpty("mtrl_code") ? params.getString("mtrl_code") : "";
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("aorg_code", params.getObject("org_code")); 
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aget_type", 1); 
		p.setObject("anum", -1);  
		p.setObject("amo_code", params.getObject("mo_code"));
		p.setObject("adev_code", params.getObject("dev_code"));
		p.setObject("asub_code", params.getObject("sub_code"));
		p.setObject("apos_code", params.getObject("pos_code"));
		
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");
		
		// 从基础信息获取物资信息
		DataRow mtrlInfoRow = null;
		if (StringUtils.isNotEmpty(mtrlCode)) {
			
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("mtrl_code", mtrlCode);
			mtrlInfoRow = checkHelper.checkData("bs_mtrl", p, 0L);
		}
		
		// 数量
		String outNumsg = messageHelper.get("mes.msg.2628");
		String outNumMsg = messageHelper.getAsFormat("common.ui.pda.pleaseinput", outNumsg);
		// Default quantity is the smaller of 1 and the count: a count of 3 gives 1, a count of 0
		// gives 0.
		BigDecimal defaultOutNumVal = BigDecimal.ONE;
		if (NumberUtils.less(arecordCount, defaultOutNumVal)) {
			
			defaultOutNumVal = arecordCount;
		}
		InputComponent outNumCompont = new NumberComponentHandler().build()
				.setLabel(outNumMsg)
				.setName("out_num")
				.setFocus("y")
				.setDefaultValue(defaultOutNumVal)
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep")
				.setTag("int");
		
		// 数量
		InputComponent recordCountCompont = new NumberComponentHandler().build()
				.setLabel("record_count")
				.setName("record_count")
				.setFocus("n")
				.setDefaultValue(arecordCount)
				.setValueType("n")
				.setHide("y");
		
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setLabel("").setName("out_num_form").setScanForm("y");
		formComponent.addComponent(outNumCompont);
		formComponent.addComponent(recordCountCompont);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		if (null != posCode) {
			
			infoComponent.addInfo(columnNameWith("pos_code"), posCode, "pos_code");
		}
		
		infoComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);
		
		if (null != mtrlInfoRow) {
			
			infoComponent.addInfo(columnNameWith("mtrl_code"), mtrlInfoRow.getString("mtrl_code"), "mtrl_code");
			infoComponent.addInfo(columnNameWith("mtrl_name"), mtrlInfoRow.getString("mtrl_name"), "mtrl_name");
			infoComponent.addInfo(columnNameWith("mtrl_desc"), mtrlInfoRow.getString("mtrl_desc"), "mtrl_desc");
		}
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "input_out_num";
		String nextStep = "input_out_num";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);		
	}
	
	/**
	 * mo_code choice for range 6, leading to select_mtrl_code.
	 */
	private void createSelectMoCodeWithMoMtrlOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"out_range"}, 7L);
		
		int outRange = params.getInt("out_range");
		
		SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", columnNameWith("mo_code")))
				.setName("mo_code")
				.setSelectorCode("bs_mo_pda")
				.setRequire("y")
				.setValueType("s");
		
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("mo_form")
				.setScanForm("y")
				.addComponent(selectorMoCode);
				
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "select_mo_code";
		String nextStep = "select_mtrl_code";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * mtrl_code choice for range 6. The count is narrowed by mo only, unlike range 4, which also
	 * narrows by wp.
	 */
	private void createSelectMtrlCodeWithMoMtrlOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "out_range"}, 7L);
		
		int outRange = params.getInt("out_range");
		
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("aorg_code", params.getObject("org_code")); 
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aget_type", 1); 
		p.setObject("anum", -1);  
		p.setObject("amo_code", params.getObject("mo_code"));
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");
		
		// 获取MO对应的线别
		String plCode = mesOnlineStoreOperaService.getPlCodeByMoCode(params);
		
		// 从基础信息获取mo
		p.clear();
		p.setObject("org_code", orgCode); 
		p.setObject("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 0L);
		
		// 从基础信息获取产品信息
		DataRow prodInfoRow = null;
		if (null != bsMoRow && bsMoRow.existsAndNotEmpty("prod_code")) {
			
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("mtrl_code", bsMoRow.getObject("prod_code"));
			prodInfoRow = checkHelper.checkData("bs_mtrl", p, 0L);
		}
		
		SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", columnNameWith("mtrl_code")))
				.setName("mtrl_code")
				.setSelectorCode("bs_mtrl_extend")
				.setRequire("y")
				.setValueType("s");
		
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("mtrl_form")
				.setScanForm("y")
				.addComponent(selectorMoCode);
				
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		if (StringUtils.isNotEmpty(plCode)) {
			infoComponent.addInfo(columnNameWith("pl_code"), plCode, "pl_code");
		}
		
		if (null != bsMoRow) {
			
			infoComponent.addInfo(columnNameWith("mo_code"), bsMoRow.getString("mo_code"), "mo_code");
		}
		
		if (null != prodInfoRow) {
			
			infoComponent.addInfo(columnNameWith("prod_code"), prodInfoRow.getString("mtrl_code"), "prod_code");
			infoComponent.addInfo(columnNameWith("prod_name"), prodInfoRow.getString("mtrl_name"), "prod_name");
			infoComponent.addInfo(columnNameWith("prod_desc"), prodInfoRow.getString("mtrl_desc"), "pod_desc");
		}
		
		infoComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "select_mtrl_code";
		String nextStep = "input_out_num";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * Quantity screen for range 6, with the count narrowed by mo and mtrl.
	 */
	private void createInputOutNumWithMoMtrlOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "out_range"}, 7L);
		
		String orgCode = params.getString("org_code");
		String posCode = params.existsAndNotEmpty("pos_code") ? params.getString("pos_code") : null;
		int outRange = params.getInt("out_range");
		String mtrlCode = params.existsAndNotEmpty("mtrl_code") ? params.getString("mtrl_code") : "";
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("aorg_code", params.getObject("org_code")); 
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aget_type", 1); 
		p.setObject("anum", -1);  
		p.setObject("amo_code", params.getObject("mo_code"));
		p.setObject("amtrl_code", params.getObject("mtrl_code"));
		
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");
		
		// 从基础信息获取物资信息
		DataRow mtrlInfoRow = null;
		if (StringUtils.isNotEmpty(mtrlCode)) {
			
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("mtrl_code", mtrlCode);
			mtrlInfoRow = checkHelper.checkData("bs_mtrl", p, 0L);
		}
		
		// 数量
		String outNumsg = messageHelper.get("mes.msg.2628");
		String outNumMsg = messageHelper.getAsFormat("common.ui.pda.pleaseinput", outNumsg);
		BigDecimal defaultOutNumVal = BigDecimal.ONE;
		if (NumberUtils.less(arecordCount, defaultOutNumVal)) {
			
			defaultOutNumVal = arecordCount;
		}
		InputComponent outNumCompont = new NumberComponentHandler().build()
				.setLabel(outNumMsg)
				.setName("out_num")
				.setFocus("y")
				.setDefaultValue(defaultOutNumVal)
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep")
				.setTag("int");
		
		// 数量
		InputComponent recordCountCompont = new NumberComponentHandler().build()
				.setLabel("record_count")
				.setName("record_count")
				.setFocus("n")
				.setDefaultValue(arecordCount)
				.setValueType("n")
				.setHide("y");
		
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setLabel("").setName("out_num_form").setScanForm("y");
		formComponent.addComponent(outNumCompont);
		formComponent.addComponent(recordCountCompont);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		if (null != posCode) {
			
			infoComponent.addInfo(columnNameWith("pos_code"), posCode, "pos_code");
		}
		
		infoComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);
		
		if (null != mtrlInfoRow) {
			
			infoComponent.addInfo(columnNameWith("mtrl_code"), mtrlInfoRow.getString("mtrl_code"), "mtrl_code");
			infoComponent.addInfo(columnNameWith("mtrl_name"), mtrlInfoRow.getString("mtrl_name"), "mtrl_name");
			infoComponent.addInfo(columnNameWith("mtrl_desc"), mtrlInfoRow.getString("mtrl_desc"), "mtrl_desc");
		}
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "input_out_num";
		String nextStep = "input_out_num";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);		
	}
	
	/**
	 * Lpn scan for range 7; after validation the select_lpn_out case shows the quantity screen.
	 */
	private void createScanLpnWithLpnSameMtrlOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"out_range"}, 7L);
		
		int outRange = params.getInt("out_range");
		
		FormComponent formComponent = createScanLpnFormComponent();
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		String currentStep = "select_lpn_out";
		String nextStep = "input_out_num";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);		
	}
	
	/**
	 * Lpn scan for range 8; the next step is itself because each valid scan removes immediately.
	 */
	private void createScanLpnWithLpnOtherMoOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"out_range"}, 7L);
		
		int outRange = params.getInt("out_range");
		
		FormComponent formComponent = createScanLpnFormComponent();
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		String currentStep = "select_lpn_out";
		String nextStep = "select_lpn_out";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);		
	}
	
	////////////////// for result 
	
	private void createAfterAllOutHtml(DataRow params, DataRow result) {
		
		// After removing everything for the swh_dev_code (range 1): a success dialog back to
		// scan_swh_dev_code, and the history panel lists the removal with the number of
		// ds_loc_bind_table rows.
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scan_swh_dev_code")
				.setCloseTime(2000);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		
		appendHistoryInfosWithOut(params, infoComponent);
		
		String lastStep = "select_opera_type";
		String currentStep = "scan_swh_dev_code";
		
		String nextStep = currentStep;
		String returnStep = lastStep;
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.setDialogComponent(successDialog);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}

	/**
	 * After a pl_code removal: the dialog clears pl_code on the client and returns to
	 * select_pl_code so the next pl_code can be entered.
	 */
	private void craeteAfterPlOutHtml(DataRow params, DataRow result) {
		
		List<String> clearList = new ArrayList<String>();
		clearList.add("pl_code");
		
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_pl_code")
				.setClears(clearList)
				.setCloseTime(2000);
		
		InfoComponent infoComponent = new InfosComponentHandler().build();
		infoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		
		appendHistoryInfosWithOut(params, infoComponent);
		
		// The back target is select_out_range.
		String lastStep = "select_out_range";
		String currentStep = "select_pl_code";
		
		String nextStep = currentStep;
		String returnStep = lastStep;
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.setDialogComponent(successDialog);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * After an mo_code removal: clears mo_code and returns to select_mo_code; the back target is
	 * scan_swh_dev_code.
	 */
	private void craeteAfterMoOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code"}, 7L);
		
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		
		List<String> clearList = new ArrayList<String>();
		clearList.add("mo_code");
		
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setClears(clearList)
				.setSkipToStep("select_mo_code")
				.setCloseTime(2000);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		
		appendHistoryInfosWithOut(params, infoComponent);
		
		String lastStep = "scan_swh_dev_code";
		String currentStep = "select_mo_code";
		
		String nextStep = currentStep;
		String returnStep = lastStep;
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.setDialogComponent(successDialog);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * After an mo plus wp plus mtrl removal. The count is taken again now that
	 * outRangeWithMoWpMtrl has run, narrowed by mo and wp only, so it shows what is left for the
	 * wp rather than for the removed mtrl_code.
	 */
	private void craeteAfterMoWpMtrlOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "wp_code", "mtrl_code"}, 7L);
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("aorg_code", params.getObject("org_code")); 
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aget_type", 1); 
		p.setObject("anum", -1);  
		p.setObject("amo_code", params.getObject("mo_code"));
		p.setObject("awp_code", params.getObject("wp_code"));
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");
		
		List<String> clearList = new ArrayList<String>();
		// Only mtrl_code is cleared, so the user can pick the next mtrl_code for the same mo and
		// wp.
		clearList.add("mtrl_code");
		
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_mtrl_code")
				.setClears(clearList)
				.setCloseTime(2000);
		
		InfoComponent scanComponent = new AppendInfosComponentHandler().build();
		scanComponent.setName("scanInfo");
		scanComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		
		appendHistoryInfosWithOut(params, infoComponent);
		
		String lastStep = "select_wp_code";
		String currentStep = "select_mtrl_code";
		
		String nextStep = currentStep;
		String returnStep = lastStep;
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		// Two info panels: scanInfo with the fresh count, then historyInfo with the finished
		// removal.
		pdaHtmlVo.addInfoComponent(scanComponent).addInfoComponent(infoComponent);
		pdaHtmlVo.setDialogComponent(successDialog);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * After an mo plus pos_code removal: the count is narrowed by mo, dev and sub, then pos_code
	 * is cleared so another pos_code in the same sub_code can be chosen.
	 */
	private void craeteAfterMoPosCodeOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "dev_code", "sub_code", "pos_code"}, 7L);
		
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("aorg_code", params.getObject("org_code")); 
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aget_type", 1); 
		p.setObject("anum", -1);  
		p.setObject("amo_code", params.getObject("mo_code"));
		p.setObject("adev_code", params.getObject("dev_code"));
		p.setObject("asub_code", params.getObject("sub_code"));
		
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");
		
		List<String> clearList = new ArrayList<String>();
		clearList.add("pos_code");
		
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_pos_code")
				.setClears(clearList)
				.setCloseTime(2000);
		
		InfoComponent scanComponent = new AppendInfosComponentHandler().build();
		scanComponent.setName("scanInfo");
		scanComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		appendHistoryInfosWithOut(params, infoComponent);
		
		String lastStep = "select_sub_code";
		String currentStep = "select_pos_code";
		String nextStep = currentStep;
		String returnStep = lastStep;
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.addInfoComponent(scanComponent).addInfoComponent(infoComponent);
		pdaHtmlVo.setDialogComponent(successDialog);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**
	 * After an mo plus mtrl removal: the count is by mo only, mtrl_code is cleared and the screen
	 * returns to select_mtrl_code.
	 */
	private void craeteAfterMoMtrlCodeOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "mtrl_code"}, 7L);
		
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		
		String mtrlCode = params.exists("mtrl_code") ? params.getString("mtrl_code") : "";
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("aorg_code", params.getObject("org_code")); 
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aget_type", 1); 
		p.setObject("anum", -1);  
		p.setObject("amo_code", params.getObject("mo_code"));
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");
		
		List<String> clearList = new ArrayList<String>();
		clearList.add("mtrl_code");
		
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_mtrl_code")
				.setClears(clearList)
				.setCloseTime(2000);
		
		InfoComponent scanComponent = new AppendInfosComponentHandler().build();
		scanComponent.setName("scanInfo");
		scanComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);
				
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		appendHistoryInfosWithOut(params, infoComponent);
		String lastStep = "select_mo_code";
		String currentStep = "select_mtrl_code";
		String nextStep = currentStep;
		String returnStep = lastStep;
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.addInfoComponent(scanComponent).addInfoComponent(infoComponent);
		
		pdaHtmlVo.setDialogComponent(successDialog);
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}

	/**
	 * Quantity screen for range 7 after a valid lpn scan. bs_mn_lpn_row must be in params; its
	 * mn_code serves as the mo_code for the mo, product and pl_code lookups, and its mtrl_code for
	 * the mtrl rows.
	 */
	private void craeteInputOutNumWithLpnSameMtrlOutHtml(DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "out_range", "lpn", "bs_mn_lpn_row"}, 7L);
		
		int outRange = params.getInt("out_range");
		String orgCode = params.getString("org_code");
		String lpn = params.getString("lpn");
		
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
		String mnCode = bsMnLpnRow.getString("mn_code");
		String mtrlCode = bsMnLpnRow.getString("mtrl_code");
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("aorg_code", params.getObject("org_code")); 
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		// aget_type 7 with alpn counts by lpn instead of by mo.
		p.setObject("aget_type", 7); 
		p.setObject("anum", -1);  
		p.setObject("alpn", params.getObject("lpn"));
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");
		
		// 从基础信息获取mo
		DataRow moInfoRow = null;
		p.clear();
		p.setObject("org_code", orgCode); 
		p.setObject("mo_code", mnCode);
		moInfoRow = checkHelper.checkData("bs_mo", p, 0L);
		
		// 从基础信息获取产品信息
		DataRow prodInfoRow = null;
		if (null != moInfoRow) {
			
			String prodCode = moInfoRow.getString("prod_code");
			
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("mtrl_code", prodCode);
			prodInfoRow = checkHelper.checkData("bs_mtrl", p, 0L);
		}
		
		// getPlCodeByMoCode is given a row with org_code and mo_code, so the lpn's mn_code is put
		// under mo_code.
		p.clear();
		p.setObject("org_code", orgCode); 
		p.setObject("mo_code", mnCode);
		String plCode = mesOnlineStoreOperaService.getPlCodeByMoCode(p);
		
		// 从基础信息获取物料信息
		p.clear();
		p.setObject("org_code", orgCode); 
		p.setObject("mtrl_code", mtrlCode);
		DataRow mtrlInfoRow = checkHelper.checkData("bs_mtrl", p, 0L);
		
		// 数量
		String outNumsg = messageHelper.get("mes.msg.2628");
		String outNumMsg = messageHelper.getAsFormat("common.ui.pda.pleaseinput", outNumsg);
		BigDecimal defaultOutNumVal = BigDecimal.ONE;
		// Default quantity is the smaller of 1 and the count: a count of 4 gives 1, a count of 0
		// gives 0.
		if (NumberUtils.less(arecordCount, defaultOutNumVal)) {
			
			defaultOutNumVal = arecordCount;
		}
		InputComponent outNumCompont = new NumberComponentHandler().build()
				.setLabel(outNumMsg)
				.setName("out_num")
				.setFocus("y")
				.setDefaultValue(defaultOutNumVal)
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep")
				.setTag("int");
		
		// 数量
		InputComponent recordCountCompont = new NumberComponentHandler().build()
				.setLabel("record_count")
				.setName("record_count")
				.setFocus("n")
				.setDefaultValue(arecordCount)
				.setValueType("n")
				.setHide("y");
		
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setLabel("").setName("out_num_form").setScanForm("y");
		formComponent.addComponent(outNumCompont).addComponent(recordCountCompont);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel("").setName("scanInfo");
		appendInfos(params, infoComponent);
		String outRangeMsg = messageHelper.getAsFormat("mes.msg.2612");
		infoComponent.addInfo(outRangeMsg, getOutRangeName(outRange), "out_range");
		
		if (StringUtils.isNotEmpty(plCode)) {
			
			infoComponent.addInfo(columnNameWith("pl_code"), plCode, "pl_code");
		}
		
		if (null != moInfoRow) {
			
			infoComponent.addInfo(columnNameWith("mo_code"), moInfoRow.getString("mo_code"), "mo_code");
		}
		
		if (null != prodInfoRow) {
			
			infoComponent.addInfo(columnNameWith("prod_code"), prodInfoRow.getString("mtrl_code"), "prod_code");
			infoComponent.addInfo(columnNameWith("prod_name"), prodInfoRow.getString("mtrl_name"), "prod_name");
			infoComponent.addInfo(columnNameWith("prod_desc"), prodInfoRow.getString("mtrl_desc"), "prod_desc");
		}
		
		if (null != mtrlInfoRow) {
			
			infoComponent.addInfo(columnNameWith("mtrl_code"), mtrlInfoRow.getString("mtrl_code"), "mtrl_code");
			infoComponent.addInfo(columnNameWith("mtrl_name"), mtrlInfoRow.getString("mtrl_name"), "mtrl_name");
			infoComponent.addInfo(columnNameWith("mtrl_desc"), mtrlInfoRow.getString("mtrl_desc"), "mtrl_desc");
		}
		
		infoComponent.addInfo(messageHelper.get("mes.msg.2645"), 
				NumberUtils.toStr(arecordCount), "arecord_count").setLastSort(10);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		
		String currentStep = "input_out_num";
		String nextStep = "input_out_num";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);		
	}
	
	/**
	 * After an lpn removal for range 7: clears lpn and returns to select_lpn_out for the next
	 * scan; the form holds a quantity field with default 1 and the next button is shown.
	 */
	private void craeteAfterLpnSameMtrlOutHtml(final DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "out_range", "lpn", "bs_mn_lpn_row"}, 7L);
		
		int outRange = params.getInt("out_range");
		String orgCode = params.getString("org_code");
		String lpn = params.getString("lpn");
		
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
		String mnCode = bsMnLpnRow.getString("mn_code");
		String mtrlCode = bsMnLpnRow.getString("mtrl_code");
		
		List<String> clearList = new ArrayList<String>();
		clearList.add("lpn");
		
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_lpn_out")
				.setClears(clearList)
				.setCloseTime(2000);
		
		// 数量
		String outNumsg = messageHelper.get("mes.msg.2628");
		String outNumMsg = messageHelper.getAsFormat("common.ui.pda.pleaseinput", outNumsg);
		InputComponent outNumCompont = new NumberComponentHandler().build()
				.setLabel(outNumMsg)
				.setName("out_num")
				.setFocus("y")
				.setValueType("n")
				.setDefaultValue(1)
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep")
				.setTag("int");
		
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setLabel("").setName("out_num_form").setScanForm("y");
		formComponent.addComponent(outNumCompont);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		
		appendHistoryInfosWithOut(params, infoComponent);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setDialogComponent(successDialog);
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		String currentStep = "select_lpn_out";
		String nextStep = "input_out_num";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);		
	}
	
	/**
	 * After an lpn removal for range 8: the dialog returns to select_lpn_out without clearing any
	 * field, over the history panel of the removal.
	 */
	private void craeteAfterScanLpnWithLpnOtherMoOutHtml(final DataRow params, DataRow result) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "out_range", "lpn", "bs_mn_lpn_row"}, 7L);
		
		int outRange = params.getInt("out_range");
		String orgCode = params.getString("org_code");
		String lpn = params.getString("lpn");
		
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
		String mnCode = bsMnLpnRow.getString("mn_code");
		String mtrlCode = bsMnLpnRow.getString("mtrl_code");
		
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_lpn_out")
				.setCloseTime(2000);
		
		// 数量
		String outNumsg = messageHelper.get("mes.msg.2628");
		String outNumMsg = messageHelper.getAsFormat("common.ui.pda.pleaseinput", outNumsg);
		InputComponent outNumCompont = new NumberComponentHandler().build()
				.setLabel(outNumMsg)
				.setName("out_num")
				.setFocus("y")
				.setValueType("n")
				.setDefaultValue(1)
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep")
				.setTag("int");
		
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setLabel("").setName("out_num_form").setScanForm("y");
		formComponent.addComponent(outNumCompont);
		
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		
		appendHistoryInfosWithOut(params, infoComponent);
		
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setDialogComponent(successDialog);
		pdaHtmlVo.addInfoComponent(infoComponent);
		
		String lastStep = params.getString("current_step");
		String currentStep = "select_lpn_out";
		String nextStep = "select_lpn_out";
		String returnStep = "select_org_code";
		
		PdaUtils.addShowSelectOrgButton(pdaHtmlVo, params);
		pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);		
	}
	
	////////////////////////////////////////////////////////////////////////
	//////// the private methods are for general 
	//////////////////////////////////////////////////////////////////////// 
	
	private void appendInfos(DataRow params, InfoComponent infoComponent) {
		
		// Renders the choices made so far into an info panel, each row only when its key is
		// present, in a fixed order: org, type, side, swh_dev_code, dmd brand and type,
		// shwloc_size, lpn, then values from bs_mn_lpn_row with mtrl rows from bs_mtrl. org_code
		// is required.
		checkHelper.checkParams(params, new String[] {"org_code"}, 7L);
		
		String orgCode = params.getString("org_code");
		infoComponent.addInfo(columnNameWith("org_code"), orgCode, "org_code");
		
		// Defaults to 1 when opera_type is absent, so remain_qty is then shown.
		int operaType = 1;
		
		if (params.exists("opera_type")) {
			
			operaType = params.getInt("opera_type");
			String operaTypeName = getOperaTypeName(operaType);
			infoComponent.addInfo(columnNameWith("swh_op_type"), operaTypeName, "opera_type");
		}
		
		if (params.existsAndNotEmpty("swh_opt_side")) {
			
			int swhOptSide = params.getInt("swh_opt_side");
			String swhOptSideName = getOptSideName(swhOptSide);
			infoComponent.addInfo(columnNameWith("swh_opt_side"), swhOptSideName, "swh_opt_side");
		}
		
		if (params.existsAndNotEmpty("bs_swh_dev_row")) {
			
			DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
			infoComponent.addInfo(columnNameWith("swh_dev_code"), bsSwhDevRow.getString("swh_dev_code"), "swh_dev_code");
			infoComponent.addInfo(columnNameWith("swh_dev_name"), bsSwhDevRow.getString("swh_dev_name"), "swh_dev_name");
		}
		
		if (params.existsAndNotEmpty("bs_swh_dmd_row")) {
			
			DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);
			// Brand and type are read as numbers and shown through columnMapHelper's names.
			infoComponent.addInfo(columnNameWith("swh_dmd_brand"), 
					columnMapHelper.getColumnValueName("swh_dmd_brand", bsSwhDmdRow.getInt("swh_dmd_brand")), "swh_dmd_brand");
			
			int swhDmdType = bsSwhDmdRow.getInt("swh_dmd_type");
			infoComponent.addInfo(columnNameWith("swh_dmd_type"), 
					columnMapHelper.getColumnValueName("swh_dmd_type", swhDmdType), "swh_dmd_type");
		}
		
		if (params.existsAndNotEmpty("shwloc_size")) {
			
			infoComponent.addInfo(columnNameWith("shwloc_size"), 
					NumberUtils.toStr(params.getNumeric("shwloc_size")), "shwloc_size");
		}
		
		if (params.existsAndNotEmpty("lpn")) {
			
			infoComponent.addInfo(columnNameWith("lpn"), params.getString("lpn"), "lpn");
		}
		
		if (params.existsAndNotEmpty("bs_mn_lpn_row")) {
			
			DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
			
			// remain_qty appears only for type 1, or when opera_type is absent.
			if (1 == operaType) {
				
				BigDecimal remainQty = bsMnLpnRow.getNumeric("remain_qty");
				infoComponent.addInfo(columnNameWith("remain_qty"), remainQty, "remain_qty");
			}
			
			String mtrlCode = bsMnLpnRow.getString("mtrl_code");
			infoComponent.addInfo(columnNameWith("mtrl_code"), mtrlCode, "mtrl_code");
			
			// getMtrlInfo may give null; name and description are each skipped when empty.
			DataRow mtrlInfo = getMtrlInfo(orgCode, mtrlCode);
			if (null != mtrlInfo) {
				
				if (mtrlInfo.existsAndNotEmpty("mtrl_name")) {
					infoComponent.addInfo(columnNameWith("mtrl_name"), mtrlInfo.getString("mtrl_name"), "mtrl_name");
				}
				
				if (mtrlInfo.existsAndNotEmpty("mtrl_desc")) {
					infoComponent.addInfo(columnNameWith("mtrl_desc"), mtrlInfo.getString("mtrl_desc"), "mtrl_desc");
				}
			}
		}
	}
	
	private void appendHistoryInfosWithIn(DataRow params, InfoComponent infoComponent) {
		
		// History panel after a type 1 save. Same rows as appendInfos, except remain_qty is shown
		// whenever bs_mn_lpn_row is present, and for type 1 with last_ds_swh_row present the
		// onlineloc_code of that row is added.
		checkHelper.checkParams(params, new String[] {"org_code"}, 7L);
		
		String orgCode = params.getString("org_code");
		infoComponent.addInfo(columnNameWith("org_code"), orgCode, "org_code");
		
		if (params.exists("opera_type")) {
			
			int operaType = params.getInt("opera_type");
			String operaTypeName = getOperaTypeName(operaType);
			infoComponent.addInfo(columnNameWith("swh_op_type"), operaTypeName, "opera_type");
		}
		
		if (params.existsAndNotEmpty("swh_opt_side")) {
			
			int swhOptSide = params.getInt("swh_opt_side");
			String swhOptSideName = getOptSideName(swhOptSide);
			infoComponent.addInfo(columnNameWith("swh_opt_side"), swhOptSideName, "swh_opt_side");
		}
		
		if (params.existsAndNotEmpty("bs_swh_dev_row")) {
			
			DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
			infoComponent.addInfo(columnNameWith("swh_dev_code"), bsSwhDevRow.getString("swh_dev_code"), "swh_dev_code");
			infoComponent.addInfo(columnNameWith("swh_dev_name"), bsSwhDevRow.getString("swh_dev_name"), "swh_dev_name");
		}
		
		if (params.existsAndNotEmpty("bs_swh_dmd_row")) {
			
			DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);
			infoComponent.addInfo(columnNameWith("swh_dmd_brand"), 
					columnMapHelper.getColumnValueName("swh_dmd_brand", bsSwhDmdRow.getInt("swh_dmd_brand")), "swh_dmd_brand");
			
			int swhDmdType = bsSwhDmdRow.getInt("swh_dmd_type");
			infoComponent.addInfo(columnNameWith("swh_dmd_type"), 
					columnMapHelper.getColumnValueName("swh_dmd_type", swhDmdType), "swh_dmd_type");
		}
		
		if (params.existsAndNotEmpty("shwloc_size")) {
			
			infoComponent.addInfo(columnNameWith("shwloc_size"), 
					NumberUtils.toStr(params.getNumeric("shwloc_size")), "shwloc_size");
		}
		
		if (params.getInt("opera_type") == 1 && params.existsAndNotEmpty("last_ds_swh_row")) {
		
			DataRow lastDsSwhRow = params.getObject("last_ds_swh_row", DataRow.class);
			
			// This addInfo call passes only label and value, with no key.
			infoComponent.addInfo(columnNameWith("onlineloc_code"), lastDsSwhRow.getString("onlineloc_code"));
		}
		
		if (params.existsAndNotEmpty("lpn")) {
			
			infoComponent.addInfo(columnNameWith("lpn"), params.getString("lpn"), "lpn");
		}
		
		if (params.existsAndNotEmpty("bs_mn_lpn_row")) {
			
			DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
			
			BigDecimal remainQty = bsMnLpnRow.getNumeric("remain_qty");
			infoComponent.addInfo(columnNameWith("remain_qty"), remainQty, "remain_qty");
			
			String mtrlCode = bsMnLpnRow.getString("mtrl_code");
			infoComponent.addInfo(columnNameWith("mtrl_code"), mtrlCode, "mtrl_code");
			
			DataRow mtrlInfo = getMtrlInfo(orgCode, mtrlCode);
			if (null != mtrlInfo) {
				
				if (mtrlInfo.existsAndNotEmpty("mtrl_name")) {
					infoComponent.addInfo(columnNameWith("mtrl_name"), mtrlInfo.getString("mtrl_name"), "mtrl_name");
				}
				
				if (mtrlInfo.existsAndNotEmpty("mtrl_desc")) {
					infoComponent.addInfo(columnNameWith("mtrl_desc"), mtrlInfo.getString("mtrl_desc"), "mtrl_desc");
				}
			}
		}
	}
	
	private void appendHistoryInfosWithOut(DataRow params, InfoComponent infoComponent) {
	
		// History panel after any removal. It first resolves the mo, product, pl_code, mtrl and
		// dev rows with one reused row p, then adds the common rows and the rows for the chosen
		// out_range; values outside 1 to 8 get only the common rows.
		checkHelper.checkParams(params, new String[] {"org_code", "out_range"}, 7L);
		
		String orgCode = params.getString("org_code");
		int outRange = params.getInt("out_range");
		
		// An absent ds_loc_bind_table counts as empty, so the count row then shows 0; a table of 3
		// rows shows 3.
		DataTable dsLocBindTable = params.exists("ds_loc_bind_table") ? 
				params.getObject("ds_loc_bind_table", DataTable.class) : new DataTable();
		
		// 从基础信息获取mo
		DataRow p = DataRowImpl.create();
		DataRow bsMoInfoRow = null;
		if (params.existsAndNotEmpty("mo_code")) {
			
			String moCode = params.getString("mo_code");
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("mo_code", moCode);
			bsMoInfoRow = checkHelper.checkData("bs_mo", p, 0L);
		}
		
		DataRow bsProdInfoRow = null; 
		if (null != bsMoInfoRow && bsMoInfoRow.existsAndNotEmpty("prod_code")) {
			
			String prodCode = bsMoInfoRow.getString("prod_code");
			
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("mtrl_code", prodCode);
			bsProdInfoRow = checkHelper.checkData("bs_mtrl", p, 0L);
		}
		
		// 获取plCode，如果初始输入Mo code，需要先获取该mo code的pl code
		String plCode = null;
		// pl_code from params wins, as on the range 2 route; otherwise it is looked up from the mo
		// row.
		if (params.existsAndNotEmpty("pl_code")) {
			plCode = params.getString("pl_code");
		} else if (null != bsMoInfoRow) {
			
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("mo_code", bsMoInfoRow.getObject("mo_code"));
			plCode = mesOnlineStoreOperaService.getPlCodeByMoCode(p);
		}
			
		// 从基础信息获取物资信息
		DataRow bsMtrlInfoRow = null;
		// mtrl and dev rows are looked up whenever their keys are set, but only ranges 4 and 6
		// show the mtrl row and only range 5 the dev row.
		if (params.existsAndNotEmpty("mtrl_code")) {
			
			String mtrlCode = params.getString("mtrl_code");
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("mtrl_code", mtrlCode);
			bsMtrlInfoRow = checkHelper.checkData("bs_mtrl", p, 0L);
		}
		
		// 从基础信息获取设备信息
		DataRow bsDevInfoRow = null;
		if (params.existsAndNotEmpty("dev_code")) {
			
			String devCode = params.getString("dev_code");
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("dev_code", devCode);
			bsDevInfoRow = checkHelper.checkData("bs_dev", p, 0L);
		}
		
		infoComponent.addInfo(columnNameWith("org_code"), orgCode, "org_code");
		
		if (params.exists("opera_type")) {
			
			int operaType = params.getInt("opera_type");
			String operaTypeName = getOperaTypeName(operaType);
			infoComponent.addInfo(columnNameWith("swh_op_type"), operaTypeName, "opera_type");
		}
		
		if (params.existsAndNotEmpty("swh_opt_side")) {
			
			int optSide = params.getInt("swh_opt_side");
			String swhOptSideName = getOptSideName(optSide);
			infoComponent.addInfo(columnNameWith("swh_opt_side"), swhOptSideName, "swh_opt_side");
		}
		
		if (params.existsAndNotEmpty("bs_swh_dev_row")) {
			
			DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
			infoComponent.addInfo(columnNameWith("swh_dev_code"), bsSwhDevRow.getString("swh_dev_code"), "swh_dev_code");
			infoComponent.addInfo(columnNameWith("swh_dev_name"), bsSwhDevRow.getString("swh_dev_name"), "swh_dev_name");
		}
		
		// The out_range row is always present, labelled like the selection screens' out_range row.
		infoComponent.addInfo(messageHelper.getAsFormat("mes.msg.2612"), 
				getOutRangeName(outRange), "out_range");
		
		// Range 1 adds only the removal count.
		if (1 == outRange) {
			
			infoComponent.addInfo(messageHelper.get("mes.msg.2623"), 
					dsLocBindTable.size(), "arecord_count").setLastSort(10);
		}
		
		// Range 2 adds pl_code when known, then the count.
		if (2 == outRange) {
			
			if (null != plCode) {
				infoComponent.addInfo(columnNameWith("pl_code"), plCode, "pl_code");
			}
			
			infoComponent.addInfo(messageHelper.get("mes.msg.2623"), 
					dsLocBindTable.size(), "arecord_count").setLastSort(10);
		}
		
		if (3 == outRange) {
			
			// 线别、mo
			if (null != plCode) {
				infoComponent.addInfo(columnNameWith("pl_code"), plCode, "pl_code");
			}
			
			if (null != bsMoInfoRow) {
				infoComponent.addInfo(columnNameWith("mo_code"), bsMoInfoRow.getString("mo_code"), "mo_code");
			}
			
			if (null != bsProdInfoRow) {
				infoComponent.addInfo(columnNameWith("prod_code"), bsProdInfoRow.getString("mtrl_code"), "prod_code");
				infoComponent.addInfo(columnNameWith("prod_name"), bsProdInfoRow.getString("mtrl_name"), "prod_name");
				infoComponent.addInfo(columnNameWith("prod_desc"), bsProdInfoRow.getString("mtrl_desc"), "prod_desc");
			}
			
			infoComponent.addInfo(messageHelper.get("mes.msg.2623"), 
					dsLocBindTable.size(), "arecord_count").setLastSort(10);
		}
		
		if (4 == outRange) {
			
			// 线别、mo、wpCode
			if (null != plCode) {
				infoComponent.addInfo(columnNameWith("pl_code"), plCode, "pl_code");
			}
			
			if (null != bsMoInfoRow) {
				infoComponent.addInfo(columnNameWith("mo_code"), bsMoInfoRow.getString("mo_code"), "mo_code");
			}
			
			if (null != bsProdInfoRow) {
				infoComponent.addInfo(columnNameWith("prod_code"), bsProdInfoRow.getString("mtrl_code"), "prod_code");
				infoComponent.addInfo(columnNameWith("prod_name"), bsProdInfoRow.getString("mtrl_name"), "prod_name");
				infoComponent.addInfo(columnNameWith("prod_desc"), bsProdInfoRow.getString("mtrl_desc"), "prod_desc");
			}
			
			if (params.existsAndNotEmpty("wp_code")) {
				
				infoComponent.addInfo(columnNameWith("wp_code"), params.getString("wp_code"), "wp_code");
			}
			
			if (null != bsMtrlInfoRow) {
				
				infoComponent.addInfo(columnNameWith("mtrl_code"), bsMtrlInfoRow.getString("mtrl_code"), "mtrl_code");
				infoComponent.addInfo(columnNameWith("mtrl_name"), bsMtrlInfoRow.getString("mtrl_name"), "mtrl_name");
				infoComponent.addInfo(columnNameWith("mtrl_desc"), bsMtrlInfoRow.getString("mtrl_desc"), "mtrl_desc");
			}
			
			infoComponent.addInfo(messageHelper.get("mes.msg.2623"), 
					dsLocBindTable.size(), "arecord_count").setLastSort(10);
		}
		
		if (5 == outRange) {
			
			// 获取MO对应的线别
			if (null != plCode) {
				infoComponent.addInfo(columnNameWith("pl_code"), plCode, "pl_code");
			}
			
			// 从基础信息获取mo
			if (null != bsMoInfoRow) {
				infoComponent.addInfo(columnNameWith("mo_code"), bsMoInfoRow.getString("mo_code"), "mo_code");
			}
			
			if (null != bsDevInfoRow) {
				infoComponent.addInfo(columnNameWith("dev_code"), bsDevInfoRow.getString("dev_code"), "dev_code");
			}
			
			if (params.existsAndNotEmpty("sub_code")) {
				infoComponent.addInfo(columnNameWith("sub_code"), params.getString("sub_code"), "sub_code");
			}
			
			if (params.existsAndNotEmpty("pos_code")) {
				infoComponent.addInfo(columnNameWith("pos_code"), params.getString("pos_code"), "pos_code");
			}	
			
			infoComponent.addInfo(messageHelper.get("mes.msg.2623"), 
					dsLocBindTable.size(), "arecord_count").setLastSort(10);
			
			// 获取主物料信息
			String mainCodeInBsMoMtrlloc =
					mesOnlineStoreOperaService.getMainCodeInBsMoMtrlloc(params);
			// The main code comes from the service, which reads params; it is then expanded into
			// code, name and description through bs_mtrl.
			DataRow mainMtrlInfoRow = getMtrlInfo(orgCode, mainCodeInBsMoMtrlloc);
			
			if (null != mainMtrlInfoRow) {
				
				infoComponent.addInfo(columnNameWith("main_code"), mainMtrlInfoRow.getString("mtrl_code"), "main_code");
				infoComponent.addInfo(columnNameWith("main_name"), mainMtrlInfoRow.getString("mtrl_name"), "main_name");
				infoComponent.addInfo(columnNameWith("main_desc"), mainMtrlInfoRow.getString("mtrl_desc"), "main_desc");
			}
			
			if (null != bsProdInfoRow) {
				infoComponent.addInfo(columnNameWith("prod_code"), bsProdInfoRow.getString("mtrl_code"), "prod_code");
				infoComponent.addInfo(columnNameWith("prod_name"), bsProdInfoRow.getString("mtrl_name"), "prod_name");
				infoComponent.addInfo(columnNameWith("prod_desc"), bsProdInfoRow.getString("mtrl_desc"), "prod_desc");
			}
		}
		
		if (6 == outRange) {
			
			// 线别、mo、mtrl
			if (null != plCode) {
				infoComponent.addInfo(columnNameWith("pl_code"), plCode, "pl_code");
			}
			
			if (null != bsMoInfoRow) {
				infoComponent.addInfo(columnNameWith("mo_code"), bsMoInfoRow.getString("mo_code"), "mo_code");
			}
			
			if (null != bsProdInfoRow) {
				infoComponent.addInfo(columnNameWith("prod_code"), bsProdInfoRow.getString("mtrl_code"), "prod_code");
				infoComponent.addInfo(columnNameWith("prod_name"), bsProdInfoRow.getString("mtrl_name"), "prod_name");
				infoComponent.addInfo(columnNameWith("prod_desc"), bsProdInfoRow.getString("mtrl_desc"), "prod_desc");
			}
			
			if (null != bsMtrlInfoRow) {
				
				infoComponent.addInfo(columnNameWith("mtrl_code"), bsMtrlInfoRow.getString("mtrl_code"), "mtrl_code");
				infoComponent.addInfo(columnNameWith("mtrl_name"), bsMtrlInfoRow.getString("mtrl_name"), "mtrl_name");
				infoComponent.addInfo(columnNameWith("mtrl_desc"), bsMtrlInfoRow.getString("mtrl_desc"), "mtrl_desc");
			}
			
			infoComponent.addInfo(messageHelper.get("mes.msg.2623"), 
					dsLocBindTable.size(), "arecord_count").setLastSort(10);
		}
		
		if (7 == outRange) {
			
			if (params.existsAndNotEmpty("lpn")) {
				
				infoComponent.addInfo(columnNameWith("lpn"), params.getString("lpn"), "lpn");
			}
			
			// 线别、mo、mtrl_code
			if (null != plCode) {
				infoComponent.addInfo(columnNameWith("pl_code"), plCode, "pl_code");
			}
			
			if (null != bsMoInfoRow) {
				infoComponent.addInfo(columnNameWith("mo_code"), bsMoInfoRow.getString("mo_code"), "mo_code");
			}
			
			if (null != bsProdInfoRow) {
				infoComponent.addInfo(columnNameWith("prod_code"), bsProdInfoRow.getString("mtrl_code"), "prod_code");
				infoComponent.addInfo(columnNameWith("prod_name"), bsProdInfoRow.getString("mtrl_name"), "prod_name");
				infoComponent.addInfo(columnNameWith("prod_desc"), bsProdInfoRow.getString("mtrl_desc"), "prod_desc");
			}
			
			// 获取lpn库存对应的物料信息
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("lpn", params.getString("lpn"));
			// For ranges 7 and 8 the mtrl rows shown come from the lpn's bs_lpn_stock row, not
			// from mtrl_code in params.
			DataRow bsLpnStockInfoRow = checkHelper.checkData("bs_lpn_stock", p, 0L);
			if (null != bsLpnStockInfoRow) {
				
				String mtrlCode = bsLpnStockInfoRow.getString("mtrl_code");
				DataRow mtrlInfoRow = getMtrlInfo(orgCode, mtrlCode);
				
				if (null != mtrlInfoRow) {
					
					infoComponent.addInfo(columnNameWith("mtrl_code"), mtrlInfoRow.getString("mtrl_code"), "mtrl_code");
					infoComponent.addInfo(columnNameWith("mtrl_name"), mtrlInfoRow.getString("mtrl_name"), "mtrl_name");
					infoComponent.addInfo(columnNameWith("mtrl_desc"), mtrlInfoRow.getString("mtrl_desc"), "mtrl_desc");
				}
			}
			
			infoComponent.addInfo(messageHelper.get("mes.msg.2623"), 
					dsLocBindTable.size(), "arecord_count").setLastSort(10);
		}
		
		
		if (8 == outRange) {
			
			if (params.existsAndNotEmpty("lpn")) {
				
				infoComponent.addInfo(columnNameWith("lpn"), params.getString("lpn"), "lpn");
			}
			
			// 获取lpn库存对应的物料信息
			p.clear();
			p.setObject("org_code", orgCode); 
			p.setObject("lpn", params.getString("lpn"));
			DataRow bsLpnStockInfoRow = checkHelper.checkData("bs_lpn_stock", p, 0L);
			if (null != bsLpnStockInfoRow) {
				
				String mtrlCode = bsLpnStockInfoRow.getString("mtrl_code");
				
				DataRow mtrlInfoRow = getMtrlInfo(orgCode, mtrlCode);
				
				if (null != mtrlInfoRow) {
					
					infoComponent.addInfo(columnNameWith("mtrl_code"), mtrlInfoRow.getString("mtrl_code"), "mtrl_code");
					infoComponent.addInfo(columnNameWith("mtrl_name"), mtrlInfoRow.getString("mtrl_name"), "mtrl_name");
					infoComponent.addInfo(columnNameWith("mtrl_desc"), mtrlInfoRow.getString("mtrl_desc"), "mtrl_desc");
				}
			}
			
			infoComponent.addInfo(messageHelper.get("mes.msg.2623"), 
					dsLocBindTable.size(), "arecord_count").setLastSort(10);
		}
		
		
	}
	
	/**
	 * Maps swh_opt_side 1 or 2 to its column-map name; any other value gives the empty string,
	 * e.g. 3 gives an empty label.
	 */
	private String getOptSideName(int optSide) {
		
		String optSideName = "";
		if (1 == optSide) {
			
			optSideName = columnMapHelper.getColumnValueName("swh_opt_side", 1);
		}
		
		if (2 == optSide) {
			
			optSideName = columnMapHelper.getColumnValueName("swh_opt_side", 2);
		}
		
		return optSideName;
	}
	
	/**
	 * Values 1 and 2 come from the swh_op_type column map, and 3, 4 and 5 from message keys; any
	 * other value yields the empty string rather than an error.
	 */
	private String getOperaTypeName(int operaType) {
		
		String operaTypeName = "";
		if (1 == operaType) {
			
			operaTypeName = columnMapHelper.getColumnValueName("swh_op_type", 1);
		}
		
		if (2 == operaType) {
			
			operaTypeName = columnMapHelper.getColumnValueName("swh_op_type", 2);
		}
		
		if (3 == operaType) {
			
			operaTypeName = messageHelper.get("mes.msg.2608");
		}
		
		if (4 == operaType) {
			
			operaTypeName = messageHelper.get("mes.msg.2649");
		}
		
		if (5 == operaType) {
			
			operaTypeName = messageHelper.get("common.button.test.connect");
		}
		
		return operaTypeName;
	}
	
	/**
	 * Maps 1 to 8 onto message keys mes.msg.2613 to mes.msg.2620 in order, so 5 gives
	 * mes.msg.2617; other values give the empty string.
	 */
	private String getOutRangeName(int range) {
		
		String rangeName = null;
		
		if (range == 1) {
			
			rangeName = messageHelper.get("mes.msg.2613");
		} else if (range == 2) {
			
			rangeName = messageHelper.get("mes.msg.2614");
		} else if (range == 3) {
			
			rangeName = messageHelper.get("mes.msg.2615");
		} else if (range == 4) {
			
			rangeName = messageHelper.get("mes.msg.2616");
		} else if (range == 5) {
			
			rangeName = messageHelper.get("mes.msg.2617");
		} else if (range == 6) {
			
			rangeName = messageHelper.get("mes.msg.2618");
		} else if (range == 7) {
			
			rangeName = messageHelper.get("mes.msg.2619");
		} else if (range == 8) {
			
			rangeName = messageHelper.get("mes.msg.2620");
		} else {
			
			rangeName = "";
		}
		
		return rangeName;
	}
	
	/**
	 * Builds the notify dialog whose message is carried when ds_swh_table is empty after a save.
	 * With shwloc_size the message includes the swh_dev_code and the size text, e.g.
	 * NumberUtils.toStr of 10; without it, only the swh_dev_code.
	 */
	private DialogComponent createNoSwhLocTipComponent(DataRow params) {
		
		checkHelper.checkParams(params, new String[] {"swh_dev_code"}, 7L);
		
		String swhDevCode = params.getString("swh_dev_code");
		DialogComponent tipDialog = new DialogComponentHandler().build();
		
		String tipMsg = null;
		if (params.existsAndNotEmpty("shwloc_size")) {
			
			String swhlocSizeStr = NumberUtils.toStr(params.getNumeric("shwloc_size"));
			tipMsg = messageHelper.getAsFormat("mes.msg.2647", swhDevCode, swhlocSizeStr);
		} else {
			
			tipMsg = messageHelper.getAsFormat("mes.msg.2646", swhDevCode);
		}
		
		tipDialog.setTag("notify");
		tipDialog.setMessage(tipMsg);
		tipDialog.setCloseTime(2000);
		
		return tipDialog;
	}
	
	/**
	 * Uses a fresh lookup row per call; the bs_mtrl result is returned unchanged, possibly null,
	 * and every caller null-checks it.
	 */
	private DataRow getMtrlInfo(String orgCode, String mtrlCode) {
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", mtrlCode);
		DataRow mtrlInfo = checkHelper.checkData("bs_mtrl", p, 0L);
		
		return mtrlInfo;
	}
	
	/**
	 * swh_dev_code scan form shared by the scan screen and the return branch after a save; enter
	 * submits straight to the next step.
	 */
	private FormComponent createScanSwhDevCodeFormComponent() {
		
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setLabel("").setName("scan_swh_dev_code_form").setScanForm("y");
		
		InputComponent storeMachineCodeInputComp = new TextBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("mes.msg.2602")))
				.setName("swh_dev_code")
				.setFocus("y")
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
		
		formComponent.addComponent(storeMachineCodeInputComp);
		
		return formComponent;
	}
	
	/**
	 * Lpn scan form shared by the in and out lpn screens; the scanned text is submitted as
	 * lpn_qrcode.
	 */
	private FormComponent createScanLpnFormComponent() {
		
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setLabel("").setName("scan_lpn_form").setScanForm("y");
		
		InputComponent lpnQrCodeInputComp = new TextBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
				.setName("lpn_qrcode")
				.setFocus("y")
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
		
		formComponent.addComponent(lpnQrCodeInputComp);
		
		return formComponent;
	}
	
	/**
	 * Builds a count query from whichever selection keys are non-empty, requiring org_code and
	 * swh_dev_code, and returns arecord_count. Example: params with mo_code and wp_code add
	 * amo_code and awp_code and no other optional keys.
	 */
	private BigDecimal invokeMesGetBindOnLineLoc(DataRow params) {
		
		checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code"}, 7L);
		
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		
		// 获取满足条件的在线物料个数
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode); 
		p.setObject("aswh_dev_code", swhDevCode);
		p.setObject("aget_type", 1); 
		p.setObject("anum", -1);
		if (params.existsAndNotEmpty("pl_code")) {
			
			p.setObject("apl_code", params.getObject("pl_code"));
		}
		
		if (params.existsAndNotEmpty("mo_code")) {
			
			p.setObject("amo_code", params.getObject("mo_code"));
		}
		
		if (params.existsAndNotEmpty("wp_code")) {
			
			p.setObject("awp_code", params.getObject("wp_code"));
		}
		
		if (params.existsAndNotEmpty("mtrl_code")) {
			
			p.setObject("amtrl_code", params.getObject("mtrl_code"));
		}
		
		if (params.existsAndNotEmpty("dev_code")) {
			
			p.setObject("adev_code", params.getObject("dev_code"));
		}
		
		if (params.existsAndNotEmpty("sub_code")) {
			
			p.setObject("asub_code", params.getObject("sub_code"));
		}
		
		if (params.existsAndNotEmpty("pos_code")) {
			
			p.setObject("apos_code", params.getObject("pos_code"));
		}
		
		DataRow tmpResultRow = mesOnlineStoreOperaService.mesGetBindOnLineLoc(p);
		BigDecimal arecordCount = tmpResultRow.getNumeric("arecord_count");
		
		return arecordCount;
	}
	
	/**
	 * Creates the seven shared buttons, all hidden; a screen reveals the ones it needs by name
	 * through addShowButtonComponent, so these names must match those calls.
	 */
	private void  allButton(PdaHtmlVo vo) {
		
		ButtonComponent buttonPrevious = new ButtonComponentHandler().build();
		buttonPrevious.setLabel(messageHelper.get("common.ui.import.button.prior"))
			.setName("lastButton").setHide("y");
		
		ButtonComponent buttonNext = new ButtonComponentHandler().build();
		buttonNext.setLabel(messageHelper.get("common.ui.import.button.next"))
			.setName("nextButton").setHide("y");
		
		ButtonComponent buttonConfirm = new ButtonComponentHandler().build();
		buttonConfirm.setLabel(messageHelper.get("common.ui.button.ok"))
			.setName("cacheConfirmButton").setHide("y");
		
		ButtonComponent clearExceButton = new ButtonComponentHandler().build();
		clearExceButton.setLabel(messageHelper.get("common.ui.button.ok"))
			.setName(CLEAR_EXCE_BTN).setHide("y");
		
		ButtonComponent refreshButton = new ButtonComponentHandler().build();
		refreshButton.setLabel(messageHelper.get("common.ui.pda.refresh"))
			.setName("refreshButton").setHide("y");
		
		// returnButton jumps to scan_lpn_in on click, and selectOrgButton below jumps to
		// select_org_code the same way.
		ButtonComponent buttonBack = new ButtonComponentHandler().build();
		buttonBack.setLabel(messageHelper.get("common.ui.button.return"))
		.setName("returnButton").setSkipToStep("scan_lpn_in")
		.setAfterToolBtnFn("skipToStep").setTrigger("click")
		.setHide("y");
		
		ButtonComponent buttonSelectOrg = new ButtonComponentHandler().build();
		buttonSelectOrg.setLabel(messageHelper.get("common.ui.pda.selectorg"))
		.setName("selectOrgButton").setSkipToStep("select_org_code")
		.setAfterToolBtnFn("skipToStep").setTrigger("click")
		.setHide("y");
		
		vo.addButtonComponent(buttonPrevious).addButtonComponent(buttonNext)
		.addButtonComponent(buttonBack).addButtonComponent(clearExceButton)
		.addButtonComponent(refreshButton).addButtonComponent(buttonConfirm)
		.addButtonComponent(buttonSelectOrg);
	}
	
	/**
	 * Localised column label, used as the caption of every info row that names a column.
	 */
	private String columnNameWith(String column) {
		return messageHelper.getColumn(column);
	}
}
