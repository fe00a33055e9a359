/*
 * Drives a step-by-step handheld (PDA) flow that records res_qty against a draw code. The user
 * picks an org and res_by, scans a draw code, picks the matching get records and enters a
 * quantity; the flow then saves and loops back to scanning. drawRes reads the current step from
 * params and lets MasDrawResService check what the previous screen submitted. It then builds the
 * next screen as a PdaHtmlVo, which PdaUtils.convertToStepVueJsonObj writes into result. Each
 * switch case matches a step name that a builder registers through addStep, so the screen order
 * lives in those strings.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.drawmanage.MasDrawResService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaDrawResVoService extends BaseService {
	@Autowired
	private MasDrawResService masDrawResService;
	@Autowired
	private FormatHelper formatHelper;
	
	/**
	 * Each case first checks the fields sent from the screen of that step and then builds the
	 * following screen. For example, a request at scan_draw_code runs checkDrawCode and answers
	 * with the select_get_info table. An unknown step falls to default and returns result
	 * untouched.
	 */
	public DataRow drawRes(DataRow params, DataRow result){
		final String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
			case "start":
				getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_res_by":
				masDrawResService.checkResBy(params);
				getPdaHtmlVoByScanDrawCode(params, result);
				break;
			case "scan_draw_code":
				masDrawResService.checkDrawCode(params);
				getPdaHtmlVoByGetInfo(params, result);
				break;
			case "select_get_info":
				masDrawResService.checkGetInfo(params);
				getPdaHtmlVoByInputResQty(params,result);
				break;
			// The final submit runs checkResBy and checkDrawCode again, not only checkResQty, so
			// the person and draw code carried in params are checked just before saving.
			// saveDrawResInfo runs only if all three checks pass.
			case "input_res_qty":
				masDrawResService.checkResBy(params);
				masDrawResService.checkDrawCode(params);
				masDrawResService.checkResQty(params);
				saveDrawResInfo(params);
				getPdaHtmlVoByEnd(params,result);
				break;
			default:
				break;
			}
			return result;
		} catch (ClientConfirmException e) {
			// A ClientConfirmException from any check or from the save does not propagate. It
			// becomes a confirm response built from the same params and result.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	/**
	 * Builds buttons only while the step model is at select_res_by, which in this class is only
	 * the start screen. Later screens add no buttons; they only name, through
	 * addShowButtonComponent, which of these buttons to show.
	 */
	private void setButtonComponent(PdaHtmlVo vo) {
		String currentStep = vo.getStepModel().getCurrentStep();
		if("select_res_by".equals(currentStep)){
			vo.addButtonComponent(
					new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("mas.msg.0008"))
					.setName("select_res_by")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_res_by")
				)
				.addButtonComponent(
					new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("common.ui.pda.nextstep"))
					.setName("nextButton")
					.setHide("n")
				)
				.addButtonComponent(
						new ButtonComponentHandler()
							.build()
							.setLabel(messageHelper.get("common.ui.pda.laststep"))
							.setName("lastButton")
							.setHide("y")
				).addButtonComponent(
						new ButtonComponentHandler()
						.build()
						.setLabel(messageHelper.get("mas.msg.0055"))
						.setName("input_diff_reason")
						.setHide("y")
						.setTrigger("click")
						.setAfterToolBtnFn("submitNextStep")
				);
		}
	}
	
	/**
	 * On the start screen the org selector defaults to the user's default org, beside a res_by
	 * selector and a non-required name span. The screen is registered as step select_res_by, so
	 * its submit is handled by that case.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result){
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("").setName(PdaConstants.PDA_FORM)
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
					.setLabel(messageHelper.get("column.res_by"))
					.setName("res_by")
					.setSelectorCode("bs_emp")
				)
				.addComponent(
					new SpanComponentHandler().build()
					.setLabel(messageHelper.get("column.mas_res_name"))
					.setName("em_name")
					.setRequire("n")
				);
		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "select_res_by";
		final String nextStep = "scan_draw_code";
		vo.addStep(currentStep, currentStep,nextStep,currentStep);
		vo.setFormComponent(formComponent);
		setButtonComponent(vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * Shown once res_by passes its check. It echoes org_code, res_by and res_name from params
	 * above a draw_code box whose enter key submits the next step.
	 */
	private void getPdaHtmlVoByScanDrawCode(DataRow params, DataRow result){
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm").setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("draw_code"))).setName("draw_code")
						.setRequire("y").setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep")
				);
		
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.getColumn("res_by"), params.getString("res_by"))
				.addInfo(messageHelper.getColumn("mas_res_name"), params.getString("res_name"))
				;
		
		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "scan_draw_code";
		final String nextStep = "select_get_info";
		vo.addStep(currentStep, currentStep,nextStep,currentStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// Reveals the select_res_by button defined on the start screen, so the person can be
		// chosen again.
		vo.addShowButtonComponent(new String[]{"select_res_by"});
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * Lists get records for the draw code in a multi-select table loaded from the set URL rather
	 * than from params. The first addStep argument is scan_draw_code and the fourth is
	 * select_res_by, unlike the other screens, which repeat their current step in both places.
	 */
	private void getPdaHtmlVoByGetInfo(final DataRow params, DataRow result){
		TableComponent roMtrlDtTable = new TableComponentHandler().build()
				.setBaseData("table", messageHelper.get("mas.msg.0007"), "mas_draw_get_table")
				.addColModel("draw_code", "n", null, null)
				.addColModel("draw_name", "n", null, null)
				.addColModel("get_by", "n", null, null)
				.addColModel("get_name", "n", null, null)
				.addColModel("get_date", "n", null, null)
				.addColModel("get_qty", "n", null, null)
				.addColModel("t_res_qty", "n", null, null)
				.addColModel("get_stat", "n", null, null)
				.addColModel("wp_code", "n", null, null)
				.addColModel("wp_name", "n", null, null)
				.setNullTableNotToNext("y")
				.setMultiSelect("y")
				.setNullDataMessage(messageHelper.get("wms.msg.0050"))
				.setUrl("mas/masDrawManage/pdaDraw/selectGetInfo");
		PdaHtmlVo vo = new PdaHtmlVo();
		final String lastStep = "scan_draw_code";
		final String currentStep = "select_get_info";
		final String nextStep = "input_res_qty";
		vo.addStep(lastStep, currentStep,nextStep,"select_res_by");
		vo.addTableComponent(roMtrlDtTable);
		vo.addShowButtonComponent(new String[]{"lastButton","nextButton"});
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * res_qty is an integer box prefilled with default_res_qty only when that key exists and is
	 * not empty; otherwise its default is null.
	 */
	private void getPdaHtmlVoByInputResQty(final DataRow params, DataRow result){
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(
						new IntComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("res_qty"))).setName("res_qty")
						.setTag("int").setRequire("y").setFocus("y")
						.setTriggerOverride("enter").setDefaultValue(params.existsAndNotEmpty("default_res_qty")?params.getString("default_res_qty"):null)
						.setAfterToolBtnFnOverride("submitNextStep")
				);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build();
		showDrawResInfo(scanInfoComponent, params);
		
		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "input_res_qty";
		final String nextStep = "scan_draw_code";
		// The back target depends on select_count. With 1 it is scan_draw_code. With any other
		// count it is select_get_info.
		if(params.getInt("select_count")==1){
			vo.addStep("scan_draw_code", currentStep,nextStep,nextStep);
		}else{
			vo.addStep("select_get_info", currentStep,nextStep,nextStep);
		}
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		vo.addShowButtonComponent(new String[]{"select_res_by","lastButton"});
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * After a save this screen shows a fresh draw_code scan form chained from scan_draw_code to
	 * itself, with only the org in scanInfo. A historyInfo block echoes the saved person, quantity
	 * and draw.
	 */
	private void getPdaHtmlVoByEnd(final DataRow params, DataRow result){
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm").setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("draw_code"))).setName("draw_code")
						.setRequire("y").setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep")
				);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "scan_draw_code";
		final String nextStep = "scan_draw_code";
		vo.addStep(currentStep, currentStep,nextStep,currentStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		vo.addShowButtonComponent(new String[]{"select_get_by","lastButton"});
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
				.addInfo(messageHelper.getColumn("res_by"), params.getString("res_by"))
				.addInfo(messageHelper.getColumn("mas_res_name"), params.getString("res_name"))
				.addInfo(messageHelper.getColumn("res_qty"), params.getString("res_qty"));
		historyInfoComponent.addInfo(messageHelper.getColumn("draw_code"), params.getString("draw_code"))
		.addInfo(messageHelper.getColumn("draw_name"), params.getString("draw_name"));
		vo.addInfoComponent(historyInfoComponent);
		// The success tip skips to scan_draw_code and clears draw_code, so the next scan starts
		// empty; it closes after the set time of 2000.
		vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep).addClearComponent(new String[]{"draw_code"}).setCloseTime(2000));
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * Fixed rows come first. Quantities are joined with a slash: draw_qty 10 and draw_get_qty 4
	 * show as "10/4", and total_get_qty/total_res_qty works the same way. The wp, dev and res_qty
	 * rows appear only when their key is present and not empty, so the row count varies.
	 */
	private void showDrawResInfo(InfoComponent scanInfoComponent,DataRow params) {
		scanInfoComponent.setLabel("").setName("scanInfo")
		.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
		.addInfo(messageHelper.getColumn("res_by"), params.getString("res_by"))
		.addInfo(messageHelper.getColumn("mas_res_name"), params.getString("res_name"))
		.addInfo(messageHelper.getColumn("draw_code"), params.getString("draw_code"))
		.addInfo(messageHelper.getColumn("draw_name"), params.getString("draw_name"))
		.addInfo(messageHelper.getColumn("draw_qty")+"/"+messageHelper.getColumn("draw_get_qty"), params.getString("draw_qty")+"/"+params.getString("draw_get_qty"));
		if(params.existsAndNotEmpty("wp_code"))scanInfoComponent.addInfo(messageHelper.getColumn("wp_code"), params.getString("wp_code"));
		if(params.existsAndNotEmpty("wp_name"))scanInfoComponent.addInfo(messageHelper.getColumn("wp_name"), params.getString("wp_name"));
		if(params.existsAndNotEmpty("dev_code"))scanInfoComponent.addInfo(messageHelper.getColumn("dev_code"), params.getString("dev_code"));
		if(params.existsAndNotEmpty("dev_name"))scanInfoComponent.addInfo(messageHelper.getColumn("dev_name"), params.getString("dev_name"));
		scanInfoComponent.addInfo(messageHelper.getAsFormat("mas.msg.0925"), params.getString("total_get_qty")+"/"+params.getString("total_res_qty"));
		if(params.existsAndNotEmpty("res_qty"))scanInfoComponent.addInfo(messageHelper.getColumn("res_qty"), params.getString("res_qty"));
	}
	//save DrawRes
	private void saveDrawResInfo(DataRow params) {
		// Reached only from the input_res_qty case, after all three checks there have passed.
		masDrawResService.saveDrawResInfo(params);
	}
	
	/**
	 * Passes params to the service and returns its row as is.
	 */
	public DataRow selectGetInfo(DataRow params) {
		return masDrawResService.selectGetInfo(params);
	}
	
	public DataTable diffReasonList(DataRow params) {
		return masDrawResService.diffReasonList(params);
	}
}
