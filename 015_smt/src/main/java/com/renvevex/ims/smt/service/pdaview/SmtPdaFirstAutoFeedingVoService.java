/*
 * Drives a step-by-step PDA screen for first-time material feeding. firstAutoFeeding reads the
 * current step from the request and builds the view model for the next screen. The start step
 * gives a form for organization, production line, order and an LPN scan box. The select_mo_code
 * step validates the selection and builds the LPN detail table. The show_lpn_details step either
 * asks for confirmation or saves and reports the outcome. Each builder fills a PdaHtmlVo with a
 * step model, components and buttons and writes it into result, and the three public query methods
 * pass straight through to the feeding service.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.materialmanage.SmtFirstAutoFeedingService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ConfirmComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtPdaFirstAutoFeedingVoService extends BaseService{
	/**
	 * The feeding service supplies the step check, the save, the position-count message and the
	 * LPN queries this class displays.
	 */
	@Autowired
	private SmtFirstAutoFeedingService smtFirstAutoFeedingService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	/**
	 * 首次上料PDA
	 * @param params
	 * @param result
	 * @return
	 */
	public DataRow firstAutoFeeding(final DataRow params, final DataRow result){
		//判断当前步骤
		String currentStep = PdaUtils.getCurrentStep(params);
		// A switch on a String throws NullPointerException when currentStep is null. An
		// unrecognized step falls to default and leaves result untouched.
		switch(currentStep) {
			case "start":
				this.getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_mo_code":
				// The check runs before any view model is built, so however it handles a bad
				// selection, that happens before result is written.
				smtFirstAutoFeedingService.checkStepSelectMoCode(params);
				this.getPdaHtmlVoByShowLpnDetail(params, result);
				break;
			case "show_lpn_details":
				//判断是否是确认询问步骤
				if(params.exists("confirm_ask") && "y".equals(params.getString("confirm_ask"))){
					// confirm_ask is tested before confirm, so a request with both set to y only
					// shows the dialog. If neither is y, nothing is written to result.
					this.getConfirmDialog(params, result);
				}else if(params.exists("confirm") && "y".equals(params.getString("confirm"))) {
					//确认保存，并跳转到下一个步骤
					DataRow saveRet = smtFirstAutoFeedingService.save(params);
					this.getPdaHtmlVoByStepScanEnd(params, result, saveRet);
				}
		
				break;
			default:
				break;
		}
		
		return result;
	}
	
	/**
	 * 开始步骤
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		//表单组件
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("pdaform")
				//组织
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.org_code"))
						.setName("org_code").setDefaultValue(this.authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
				//生产线
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.pl_code"))
						.setName("pl_code").setSelectorCode("bs_pl"))
				//生产单号
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.mo_code"))
						.setName("mo_code").setSelectorCode("bs_mo_smt"))
				//扫LPN码带出生产单号
				.addComponent(new TextBoxComponentHandler().build().setLabel(this.messageHelper.get("smt.msg.0155"))
						.setName("scan_lpn_find_mo_code").setRequire("n").setTrigger("enter").setFocus("y"));
		
		
		//步骤模型
		PdaHtmlVo vo = new PdaHtmlVo();
		// The start screen already presents itself as select_mo_code, so the next submit from this
		// form enters the select_mo_code branch rather than start again.
		String currentStep = "select_mo_code";
		String nextStep = "show_lpn_details";
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		
		//表单组件
		vo.setFormComponent(formComponent);
		// This call must come after addStep because it reads the current step back from the step
		// model. Here that step is select_mo_code, which adds the full button set.
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
		
	}
	
	/**
	 * 生产单号，显示LPN明细
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByShowLpnDetail(DataRow params, DataRow result) {
		FormComponent formComponent= new FormComponentHandler().build().setName("tableForm");
		InputComponent textComponent = new SpanComponentHandler().build().setName("pos_num_info");
		formComponent.addComponent(textComponent);
		// The service's msg field becomes the text of the read-only span shown above the table.
		DataRow posNumInfo = smtFirstAutoFeedingService.getPosNumInfo(params);
		textComponent.setDefaultValue(posNumInfo.getString("msg"));
		
		//表格组件
		TableComponent lpnDtTableComp = new TableComponentHandler().build();
		lpnDtTableComp.setBaseData("table", null, "lpn_dt_table");
		lpnDtTableComp.addColModel("mo_code","n",null, null);
		lpnDtTableComp.addColModel("mtrl_code","n",null, null);
		lpnDtTableComp.addColModel("dev_code","n",null, null);
		lpnDtTableComp.addColModel("sub_code","n",null, null);
		lpnDtTableComp.addColModel("pos_code","n",null, null);
		lpnDtTableComp.addColModel("lpn","n",null, null);
		lpnDtTableComp.addColModel("remain_qty","n",null, null);
		lpnDtTableComp.addColModel("is_bind","n",null, null);
		lpnDtTableComp.addColModel("feeder_code","n",null, null);
		lpnDtTableComp.addColModel("prod_code","n",null, null);
		lpnDtTableComp.addColModel("mtrl_name","n",null, null);
		lpnDtTableComp.addColModel("mtrl_desc","n",null, null);
		lpnDtTableComp.setUrl("/smt/smtMaterialManage/firstAutoFeeding/queryFirstAutoLpnDetail");
		lpnDtTableComp.setNullTableNotToNext("y");
		
		//步骤模型
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "show_lpn_details";
		String returnStep = "select_mo_code";
		// The previous step is taken from the request, while the next step is this same step. That
		// way the following submit lands in show_lpn_details again, where the confirm flags decide
		// what happens.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		
		//表单组件和表格组件
		vo.addTableComponent(lpnDtTableComp);
		vo.setFormComponent(formComponent);
		// For show_lpn_details this only lists button names to show (select_mo_code,
		// refreshButton, feeding). The buttons themselves are the ones built in the select_mo_code
		// branch.
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 获取上料确认弹框
	 * @param params
	 * @param result
	 */
	private void getConfirmDialog(DataRow params, DataRow result) {
		//弹出框组件
		DialogComponent dialog = new ConfirmComponentHandler().build()
			.setMessage(this.messageHelper.getAsFormat("bs.msg.0728", new Object[]{this.messageHelper.get("smt.msg.0186")}))
			.setName("confirm").setYesOrNoBtn("y");
		
		//步骤模型
		PdaHtmlVo vo = new PdaHtmlVo();
		// The prompt formats bs.msg.0728 with the localized feeding label, the same
		// smt.msg.0187-style key smt.msg.0186 used for the feeding button.
		vo.setDialogComponent(dialog);
		String lastStep = "select_mo_code";
		String currentStep = "show_lpn_details";
		vo.addStep(lastStep, currentStep, currentStep, currentStep);
		// Unlike the other builders, this one skips setButtonComponent and
		// convertToStepVueJsonObj. It writes the step fields into params itself and puts the view
		// and params into result under pda_html_vo and pda_data.
		params.setString("current_step", currentStep);
		params.setString("next_step", currentStep);
		
		result.setObject("pda_html_vo", vo);
		result.setObject("pda_data", params);
	}
	
	/**
	 * 执行完上料后，跳转到指定步骤
	 * @param params
	 * @param result
	 * @param saveRet
	 */
	private void getPdaHtmlVoByStepScanEnd(DataRow params, DataRow result, DataRow saveRet) {
		String retMsg = saveRet.getString("rst_msg");
		long errMsgCount = saveRet.getLong("err_msg_cout");
		
		//弹出框组件
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "select_mo_code";
		String currentStep = "show_lpn_details";
		vo.addStep(lastStep, currentStep,currentStep,currentStep);
		// Any positive error count gives a closable dialog that returns to show_lpn_details, so
		// the LPN list stays for another try. For example, a count of 2 keeps the user there,
		// while a count of 0 sends them back to select_mo_code.
		if(errMsgCount > 0) {
			ButtonComponent closeButton = new ButtonComponentHandler().build()
					.setLabel(this.messageHelper.get("common.ui.button.close")).setName("close").setTrigger("click");
			DialogComponent dialog = new DialogComponentHandler().build()
					.setMessage(retMsg).setAfterToolBtnFn("skipToStep")
					.setSkipToStep("show_lpn_details")
					.addButtonComponent(closeButton).setName("rst_tip");
			vo.setDialogComponent(dialog);
		}else {
			// On success, the dialog clears pl_code and mo_code and carries the current params as
			// temp data, so the form starts fresh for the next order.
			vo.setDialogComponent(new DialogComponentHandler()
					.build().setMessage(retMsg).setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_mo_code").addClearComponent(new String[]{"pl_code", "mo_code"}).setTempData(params));
		}
		// The step model's current step is show_lpn_details, so the same three buttons are shown
		// as on the detail screen.
		this.setButtonComponent(vo, params);
		
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 设置PDA按钮
	 * @param vo
	 * @param params
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		// Every builder that calls this sets a step on the model first; a null step here would
		// make the switch throw.
		String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_mo_code":
            	
            	// Six buttons are defined, but only nextButton is visible (hide n). The others
            	// exist hidden so that later steps can reveal them by name.
            	vo.addButtonComponent(new ButtonComponentHandler().build()
            							.setLabel(this.messageHelper.get("smt.msg.0156"))//选择生产单
            							.setName("select_mo_code").setHide("y")
            							.setTrigger("click")
            							.setAfterToolBtnFn("skipToStep").setSkipToStep("select_mo_code"))
            				//刷新
            				.addButtonComponent(new ButtonComponentHandler().build()
            							.setLabel(this.messageHelper.get("common.ui.pda.refresh"))
            							.setName("refreshButton").setHide("y"))
            				//上料
            				.addButtonComponent(new ButtonComponentHandler().build()
            							.setLabel(this.messageHelper.get("smt.msg.0186"))//上料
            							.setName("feeding").setHide("y"))
            				//上一步
            				.addButtonComponent(new ButtonComponentHandler().build()
            							.setLabel(this.messageHelper.get("common.ui.pda.laststep"))
            							.setName("lastButton").setHide("y"))
            				//返回
            				.addButtonComponent(new ButtonComponentHandler().build()
            							.setLabel(this.messageHelper.get("common.ui.pda.return"))
            							.setName("returnButton").setHide("y"))
            				//下一步
            				.addButtonComponent(new ButtonComponentHandler().build()
            							.setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
            							.setName("nextButton").setHide("n"));

                break;
            case "show_lpn_details":
            	//选择生产单	刷新		上料	
            	vo.addShowButtonComponent(new String[]{"select_mo_code", "refreshButton", "feeding"});
            	break;
            default:
            	// Any other step reveals only the select_mo_code button.
            	vo.addShowButtonComponent(new String[]{"select_mo_code"});
                break;
        }
	}
	
	/**
	 * 扫描lpn查找生产单号
	 * @param params
	 * @return
	 */
	public DataRow scanLpnFindMo(Params params) {
		// Looks up the production order from a scanned LPN; the scan box on the start form is
		// named scan_lpn_find_mo_code.
		return smtFirstAutoFeedingService.scanLpnFindMo(params);
	}
	
	/**
	 * 查询首次上料LPN明细
	 * @param params
	 * @return
	 */
	public DataRow queryFirstAutoLpnDetail(Params params) {
		// Returns rows for the LPN detail table, whose column models list mo_code through
		// mtrl_desc.
		return smtFirstAutoFeedingService.queryFirstAutoLpnDetail(params);
	}
	
	/**
	 * 获取仓位剩余信息
	 * @param params
	 * @return
	 */
	public DataRow getPosNumInfo(Params params) {
		// The same service lookup is also made during the detail step with the request DataRow;
		// this variant takes Params.
		return smtFirstAutoFeedingService.getPosNumInfo(params);
	}

}
