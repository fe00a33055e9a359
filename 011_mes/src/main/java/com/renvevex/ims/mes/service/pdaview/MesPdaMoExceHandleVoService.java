/*
 * Drives a step-by-step handheld screen for recording and handling exceptions on a work order.
 * moExceHandle reads the submitted step from params and picks a screen: a selection form, the
 * exception list, the add form or the handling form. Each builder fills a PdaHtmlVo with a form or
 * table plus visible button names, then writes it into result through
 * PdaUtils.convertToStepVueJsonObj. Saving, checking and list data go to mesMoExceHandleService.
 * The select_wp and select_dev flags are written into params at selection time, and the add form
 * reads them when it decides which fields to clear.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.othermanage.MesMoExceHandleService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DateComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.BoolComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextareaComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaMoExceHandleVoService extends BaseService {
	/**
	 * Does the mo-code check, the insert, the handling update and the list query; this class only
	 * decides which screen follows and delegates the data work here.
	 */
	@Autowired
	private MesMoExceHandleService mesMoExceHandleService;
    
    
    /**
     * Returns the same result row it was given after one builder has filled it; an unknown step
     * hits default and returns result unchanged. The step value must not be null, since a switch
     * on a null String throws NullPointerException.
     */
    public DataRow moExceHandle(DataRow params,DataRow result) {
		String current_step = PdaUtils.getCurrentStep(params);
		switch(current_step){
		case "start":
			getPdaHtmlVoByStartStep(params, result);
			break;
		// The selection form has been submitted: the mo code is checked before any list is built.
		// A chosen work process or device is marked with a "y" flag so the add form later keeps
		// that field instead of clearing it.
		case "select_org_code":
			mesMoExceHandleService.checkStepMoCode(params);
			if(params.existsAndNotEmpty("wp_code")){
				params.setString("select_wp", "y");
			}
			if(params.existsAndNotEmpty("dev_code")){
				params.setString("select_dev", "y");
			}
			getPdaHtmlVoByExceDetail(result, params);
			break;
		
		// From the list, next_step picks the screen: add_exce opens the add form and deal_exce
		// opens the handling form for the chosen row. Any other value, such as a refresh, rebuilds
		// the list. Each break inside the if leaves the whole switch.
		case "list_exce":
			String next_step = PdaUtils.getNextStep(params);
			if("add_exce".equals(next_step)){
				getPdaHtmlVoByAddExce(result, params);
				break;
			}else if("deal_exce".equals(next_step)){	
				getPdaHtmlVoByDealExce(result, params);
				break;
			}
			getPdaHtmlVoByExceDetail(result, params);
			break;
		// The mo code is checked again before addExce saves, so data edited on the add form cannot
		// skip the check done at selection. The list is then rebuilt, and it shows the success
		// dialog.
		case "add_exce":
			mesMoExceHandleService.checkStepMoCode(params);
			mesMoExceHandleService.addExce(params);
			getPdaHtmlVoByExceDetail(result, params);
			break;
		// Unlike adding, handling does no mo-code check first; it saves cause and method through
		// dealExce and returns to the list with a success dialog.
		case "deal_exce":
			mesMoExceHandleService.dealExce(params);
			getPdaHtmlVoByExceDetail(result, params);
			break;
		default:
			break;
		}
	  return result;
	}

    
    /**
     * Pure pass-through to the service with no step logic; whatever the service puts into result
     * is returned.
     */
    public Params exceTable(DataRow params, Params result) {
    	return mesMoExceHandleService.exceTable(params, result);
	}
	
       
    //异常列表
    private void getPdaHtmlVoByExceDetail(DataRow result, DataRow params) {
		// Columns only name fields with the flag "n"; rows come from the URL set at the end.
		// exce_hand_stat is the only column with a third argument. Keep names in line with the
		// fields the list data returns.
		TableComponent tableComponent = new TableComponentHandler().build()
				.setBaseData("table", messageHelper.get("mes.msg.0461"), "excetable")
				.addColModel("mo_code", "n", "", "")
	    		.addColModel("exce_code", "n", "", "")
	    		.addColModel("exce_name", "n", "", "")
	    		.addColModel("pl_code", "n", "", "")
	    		.addColModel("pl_name", "n", "", "")
	    		.addColModel("wp_code", "n", "", "")
	    		.addColModel("wp_name", "n", "", "")
				.addColModel("dev_code", "n", "", "")
				.addColModel("dev_name", "n", "", "")
	    		.addColModel("sub_code", "n", "", "")
	    		.addColModel("pos_code", "n", "", "")
	    		.addColModel("exce_hand_value", "n", "", "")
	    		.addColModel("exce_hand_stat", "n", "exce_hand_stat", "")
	    		.addColModel("exce_info", "n", "", "")
	    		.addColModel("lpn", "n", "", "")
				.addColModel("is_auto_handle", "n", "", "")
				.addColModel("auto_handle_date", "n", "", "")
				.addColModel("created_date", "n", "", "")
				.setUrl("/mes/mesOtherManage/moExce/exceTable")
				.setMultiSelect(null);
		PdaHtmlVo vo = new PdaHtmlVo();
		// A success dialog appears only when the request came from the list and was an add or
		// handling submission. On the first arrival from select_org_code, last_step is not
		// list_exce, so the plain list is shown.
		if(params.getString("last_step").equals("list_exce")){
			if(params.getString("current_step").equals("add_exce")){
				// After an add, next_step equal to list_exce returns to the list, while add_exce
				// reopens the add form and runs initHandValue after the dialog. The ok_and_add
				// button is set up with setSkipToStep("add_exce"). Any other next_step gives no
				// dialog.
				if(params.getString("next_step").equals("list_exce")){
					DialogComponent diaLogComponent = new DialogComponentHandler().build()			    	
			    			.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
			    			.setAfterToolBtnFn("skipToStep")
			    			.setSkipToStep("list_exce");
					vo.setDialogComponent(diaLogComponent);
				}else if(params.getString("next_step").equals("add_exce")){
					DialogComponent diaLogComponent = new DialogComponentHandler().build()			    	
			    			.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
			    			.setAfterToolBtnFn("skipToStep")
			    			.setSkipToStep("add_exce")
			    			.setAfterDialogFn("initHandValue");
					vo.setDialogComponent(diaLogComponent);
				}
			}else if(params.getString("current_step").equals("deal_exce")){
				DialogComponent diaLogComponent = new DialogComponentHandler().build()			    	
		    			.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
		    			.setAfterToolBtnFn("skipToStep")
		    			.setSkipToStep("list_exce");
				vo.setDialogComponent(diaLogComponent);
			}
		}
		
		// The step is fixed to list_exce, so the client's next submission from this screen arrives
		// in the list_exce case of moExceHandle.
		String current_step = "list_exce";
		vo.addStep("select_org_code", current_step, "deal_exce", "select_org_code");
		vo.addTableComponent(tableComponent);
		// These names match buttons built hidden in getPdaHtmlVoByStartStep; this call makes that
		// subset visible for the list.
		vo.addShowButtonComponent(new String[] { "lastButton","add_exce","deal_exce","refreshButton"});
		PdaUtils.convertToStepVueJsonObj(result, vo, current_step, params);		
	}
    
    //增加异常
    private void getPdaHtmlVoByAddExce(DataRow result,DataRow params) {
		
    	// Organization and phase are carried as hidden required spans so they return with the
    	// submission. The mo code is shown but not editable.
    	FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm").setScanForm("n")
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("org_code"))
						.setName("org_code")
						.setHide("y")
						.setDefaultValue(params.getString("org_code"))
						.setRequire("y")
						.setValueType("s"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("phase_code"))
						.setName("phase_code")
						.setHide("y")
						.setDefaultValue(params.getString("phase_code"))
						.setRequire("y")
						.setValueType("s"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("mo_code"))
						.setName("mo_code")
						.setDefaultValue(params.getString("mo_code"))
						.setRequire("y")
						.setValueType("s"));
				// A work process already picked is shown as a fixed span; if none was picked, a
				// selector is offered. Inside this branch the ternary always takes the params
				// value.
				if (params.existsAndNotEmpty("wp_code")) {
					formComponent.addComponent(new SpanComponentHandler().build()
							.setLabel(messageHelper.getColumn("wp_code"))
							.setName("wp_code")
							.setDefaultValue(params.existsAndNotEmpty("wp_code") ? params.getString("wp_code") : null)
							.setRequire("n")
							.setValueType("s"));
				} else {
					formComponent.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("wp_code"))
							.setName("wp_code")
							.setSelectorCode("bs_mo_tpwp_unique")
							.setRequire("n")
							.setValueType("s"));
				}
				// The name is shown only when params already carries it; otherwise the span starts
				// empty. The same holds for dev_name below.
				formComponent.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("wp_name"))
						.setName("wp_name")
						.setDefaultValue(params.existsAndNotEmpty("wp_name") ? params.getString("wp_name") : null)
						.setRequire("n")
						.setValueType("s"));
				// Same choice as for the work process: a picked device is fixed, otherwise the
				// bs_dev selector is offered.
				if (params.existsAndNotEmpty("dev_code")) {
					formComponent.addComponent(new SpanComponentHandler().build()
							.setLabel(messageHelper.getColumn("dev_code"))
							.setName("dev_code")
							.setDefaultValue(params.existsAndNotEmpty("dev_code") ? params.getString("dev_code") : null)
							.setRequire("n")
							.setValueType("s"));
				} else {
					formComponent.addComponent(new SelectorBoxComponentHandler().build()
							.setLabel(messageHelper.getColumn("dev_code"))
							.setName("dev_code")
							.setSelectorCode("bs_dev")
							.setRequire("n")
							.setValueType("s"));
				}
				formComponent.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("dev_name"))
						.setName("dev_name")
						.setDefaultValue(params.existsAndNotEmpty("dev_name") ? params.getString("dev_name") : null)
						.setRequire("n")
						.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("exce_code"))
						.setName("exce_code")
						.setSelectorCode("bs_exce")
						.setRequire("y")
						.setValueType("s"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("exce_name"))
						.setName("exce_name")
						.setRequire("n")
						.setValueType("s")	)
				.addComponent(new TextareaComponentHandler().build()
						.setLabel(messageHelper.getColumn("exce_info"))
						.setName("exce_info")
						.setRequire("n")
						.setValueType("s"))
				.addComponent(new BoolComponentHandler().build()
						.setBaseData("bool", messageHelper.get("column.mes_is_auto_handle"), "is_auto_handle")
						.setDefaultValue("n")
						.addParams("y", messageHelper.get("common.ui.true"))
						.addParams("n", messageHelper.get("common.ui.false")))
				.addComponent(new DateComponent("date", messageHelper.get("column.mes_auto_handle_date"), "auto_handle_date")
						.setValueType("d")
						.setDateType("datetime"));

		PdaHtmlVo vo = new PdaHtmlVo();
		
	    // These fields are cleared on the form, so repeated adds start fresh while mo, org and
	    // phase stay. For example, if wp_code was picked at selection, select_wp is "y", so
	    // wp_code is left off this list and stays for the next entry; with no flag it is cleared
	    // too.
	    List<String> cleatList = new ArrayList<String>();
	    cleatList.add("exce_code");
	    cleatList.add("exce_info");
		cleatList.add("auto_handle_date");
		cleatList.add("is_auto_handle");
		if(params.notExists("select_wp")){
			cleatList.add("wp_code");
		}
		if(params.notExists("select_dev")){
			cleatList.add("dev_code");
		}
		formComponent.setClears(cleatList);
		String current_step = "add_exce";
		// Both the return path and the next step lead back to list_exce, where moExceHandle sends
		// the submission on to addExce.
		vo.addStep("list_exce", current_step,"list_exce", "list_exce");
		vo.setFormComponent(formComponent);
		// ok submits and returns to the list. ok_and_add submits and, through its add_exce skip
		// step, lands again on this form.
		vo.addShowButtonComponent(new String[] { "returnButton", "ok",  "ok_and_add"});
		PdaUtils.convertToStepVueJsonObj(result, vo, current_step, params);		
	}
    
    //处理异常
    private void getPdaHtmlVoByDealExce(DataRow result, DataRow params) {
		
		// Only the first row of the submitted excetable is used, which fits the list turning off
		// multi-select. The list must send a row, or get(0) has nothing to read.
		DataTable dataTable = params.getObject("excetable", DataTable.class);
		DataRow dataRow = dataTable.get(0);
		
		// Every field from the chosen row is read-only display, and mo_code is taken from the
		// row's doc_code. Only exce_hand_cause and exce_hand_method are required inputs, each
		// capped at 512, while exce_info allows 2000 and is readonly.
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("n")
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("org_code"))
						.setName("org_code")
						.setHide("y")
						.setDefaultValue(params.getString("org_code"))
						.setRequire("y")
						.setValueType("s"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("phase_code"))
						.setName("phase_code")
						.setHide("y")
						.setDefaultValue(params.getString("phase_code"))
						.setRequire("y")
						.setValueType("s"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("mo_code"))
						.setName("mo_code")
						.setDefaultValue(dataRow.getString("doc_code"))
						.setRequire("y")
						.setValueType("s"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("wp_code"))
						.setName("wp_code")
						.setDefaultValue(dataRow.getString("wp_code"))
						.setRequire("n")
						.setValueType("s"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("wp_name"))
						.setName("wp_name")
						.setDefaultValue(dataRow.getString("wp_name"))
						.setRequire("n")
						.setValueType("s"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("dev_code"))
						.setName("dev_code")
						.setDefaultValue(dataRow.getString("dev_code"))
						.setRequire("n")
						.setValueType("s"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("dev_name"))
						.setName("dev_name")
						.setDefaultValue(dataRow.getString("dev_name"))
						.setRequire("n")
						.setValueType("s"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("exce_code"))
						.setName("exce_code")
						.setDefaultValue(dataRow.getString("exce_code"))
						.setRequire("n")
						.setValueType("s"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("exce_name"))
						.setName("exce_name")
						.setDefaultValue(dataRow.getString("exce_name"))
						.setRequire("n")
						.setValueType("s")	)
				.addComponent(new TextareaComponentHandler().build()
						.setLabel(messageHelper.getColumn("exce_info"))
						.setName("exce_info")
						.setDefaultValue(dataRow.getString("exce_info"))
						.setRequire("n")
						.setColumnSize(2000)
						.setValueType("s")
						.setReadonly("y"))//将该文本域不能设置为手输状态
				.addComponent(new TextareaComponentHandler().build()
						.setLabel(messageHelper.getColumn("exce_hand_cause"))
						.setName("exce_hand_cause")
						.setRequire("y")
						.setColumnSize(512)
						.setValueType("s"))
				.addComponent(new TextareaComponentHandler().build()
						.setLabel(messageHelper.getColumn("exce_hand_method"))
						.setName("exce_hand_method")
						.setRequire("y")
						.setValueType("s")
						.setColumnSize(512));
		PdaHtmlVo vo = new PdaHtmlVo();
		String current_step = "deal_exce";
		vo.addStep("list_exce", current_step,"list_exce", "list_exce");
		vo.setFormComponent(formComponent);
		// Unlike the add form, there is no ok_and_add here; one handling per visit, with
		// skipButton as an extra way out.
		vo.addShowButtonComponent(new String[] { "returnButton","skipButton", "ok"});
		PdaUtils.convertToStepVueJsonObj(result, vo, current_step, params);		
	}

        
    //选择操作单号
    private void getPdaHtmlVoByStartStep(DataRow params,DataRow result){
    	// Organization starts as the user's default from authorityHelper. Phase and mo code are
    	// required, while work process, device and production line are optional. The hidden name
    	// selectors hold the names that go with a chosen code.
    	FormComponent formComponent = new FormComponentHandler().build()
    			.setLabel("")
				.setName("selectOrgCodeForm")
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
						.setRequire("y")
						.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("phase_code"))
						.setName("phase_code")
						.setSelectorCode("bs_phase")
						.setRequire("y")
						.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("pl_code"))
						.setName("pl_code")
						.setSelectorCode("bs_pl_power-auth")
						.setRequire("n")
						.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("mo_code"))
						.setName("mo_code")
						.setSelectorCode("bs_mo")
						.setRequire("y")
						.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("dev_code"))
						.setName("dev_code")
						.setSelectorCode("bs_dev")
						.setRequire("n")
						.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("dev_name"))
						.setName("dev_name")
						.setHide("y")
						.setRequire("n")
						.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("wp_code"))
						.setName("wp_code")
						.setSelectorCode("bs_mo_tpwp_unique")
						.setRequire("n")
						.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("wp_name"))
						.setName("wp_name")
						.setHide("y")
						.setRequire("n")
						.setValueType("s"));
		PdaHtmlVo vo = new PdaHtmlVo();
		String current_step = "select_org_code";
		String next_step = "list_exce";
		// Here the step is select_org_code, so the submitted selection arrives in that case of
		// moExceHandle, which checks it and moves to the list.
		vo.addStep(current_step, current_step, next_step, current_step);
		vo.setFormComponent(formComponent);
		// Every button used in the flow is built here hidden, and later screens reveal subsets by
		// name. The buttons named ok, ok_and_add, add_exce and deal_exce submit through
		// submitNextStep. ok_and_add, add_exce and deal_exce also name the step to skip to, which
		// becomes the next_step that moExceHandle and the list dialog check.
		vo.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.selectmo"))
				.setName("lastButton")
				.setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.refresh"))
						.setName("refreshButton")
						.setTrigger("click")
						.setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.return"))
						.setName("returnButton")
						.setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.nextstep"))
						.setName("nextButton")
						.setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.button.ok"))
						.setName("ok")
						.setTrigger("click")
						.setAfterToolBtnFn("submitNextStep")
						.setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.button.ok_and_add"))
				.setName("ok_and_add")
				.setTrigger("click")
				.setSkipToStep("add_exce")
				.setAfterToolBtnFn("submitNextStep")
				.setHide("y"))
		
		.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("mes.msg.0459"))
						.setName("add_exce")
						.setTrigger("click")
						.setSkipToStep("add_exce")
						.setAfterToolBtnFn("submitNextStep")
						.setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("mes.msg.0460"))
						.setName("deal_exce")
						.setTrigger("click")
						.setSkipToStep("deal_exce")
						.setAfterToolBtnFn("submitNextStep")
						.setHide("y"))
		
		.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.skip"))
						.setName("skipButton")
						.setHide("y"));
		// Only nextButton is visible on the selection screen, so the user cannot add or handle
		// before choosing a work order.
		vo.addShowButtonComponent(new String[] { "nextButton" });
		PdaUtils.convertToStepVueJsonObj(result, vo, current_step, params);
    }
    
    


}
