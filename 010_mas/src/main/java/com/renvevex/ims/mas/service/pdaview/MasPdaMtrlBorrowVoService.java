/*
 * Runs the PDA material borrow wizard: a start form picks organisation, phase, line, order,
 * process and work unit; then come the source order, the material code, a list fetched by the
 * table component from a URL, an optional main code, the quantity, and save.
 * getPdaHtmlVoByStepMtrlBorrow names each case for the step just submitted, runs the
 * MasMtrlBorrowService loads and checks for it, and calls one private builder that converts a
 * PdaHtmlVo into result. Builders read all_mtrl_code, bs_mtrl_row, ds_mn_lpn_row and mn_lpn_list
 * from paramRow, and in each branch that uses them the service calls run first. Any
 * ClientConfirmException becomes a confirm view, and after a save the end view sends the operator
 * back to input_mtrl. Buttons are declared on the start page and shown by name later.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.borrowmanage.MasMtrlBorrowService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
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
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * View service for the PDA material borrow wizard. It turns the submitted step into the component
 * tree for the next step.
 */
public class MasPdaMtrlBorrowVoService extends BaseService {
	/**
	 * Injected service that loads order and material data, checks input and saves the borrow.
	 */
	@Autowired
	private MasMtrlBorrowService masMtrlBorrowService;
	/**
	 * Turns the numeric lpn_mp_stat into its display name on the main code and quantity pages.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	// Builds the PDA view for the current step of the material borrow wizard
	public DataRow getPdaHtmlVoByStepMtrlBorrow(DataRow paramRow, DataRow result) {
		// A null step makes the switch throw NullPointerException, which this catch does not
		// handle.
		String currentStep = PdaUtils.getCurrentStep(paramRow);
		try {
			// Each case is named for the step being submitted and renders the step after it, so
			// "start" draws the organisation form and "input_qty" saves and draws the end view.
			switch(currentStep){
			// start calls no service and only draws the first form and the button set.
			case "start":
				this.getPdaHtmlVoByStartStep(paramRow, result);
				break;
			case "select_org_code":
				// Both loads run before the source order view is built, since that view reads
				// all_mtrl_code from paramRow.
				masMtrlBorrowService.allMtrlCode(paramRow);
				masMtrlBorrowService.getBsMoSched(paramRow);
				this.getPdaHtmlVoByStepInputSrcMo(paramRow, result);
				break;
			// input_src_mo and input_mtrl call no service; the list rows are fetched by the table
			// component itself.
			case "input_src_mo":
				this.getPdaHtmlVoByStepInputMtrl(paramRow, result);
				break;
			case "input_mtrl":
				this.getPdaHtmlVoByStepMtrlList(paramRow, result);
				break;
			case "mtrl_list":
				// checkMtrl runs before either view, so a confirm exception here stops the wizard
				// on the list step.
				masMtrlBorrowService.checkMtrl(paramRow);
				// Only "y" adds the main code step; any other value, including absent, goes
				// straight to quantity.
				if ("y".equals(paramRow.getString("is_select_main")))
					this.getPdaHtmlVoByStepInputMain(paramRow, result);
				else
					this.getPdaHtmlVoByStepInputQty(paramRow, result);
				break;
			case "input_main":
				// checkSku runs before the quantity view, so a rejected main code never reaches
				// quantity entry.
				masMtrlBorrowService.checkSku(paramRow);
				this.getPdaHtmlVoByStepInputQty(paramRow, result);
				break;
			case "input_qty":
				// Validation runs before save, so a ClientConfirmException thrown here leaves
				// nothing saved and sends the operator a confirm view instead.
				masMtrlBorrowService.checkBeforeSave(paramRow);
				// save runs only after checkBeforeSave has returned without throwing.
				masMtrlBorrowService.save(paramRow);
				this.getPdaHtmlVoByStepEnd(paramRow, result);
				break;
			default:
				break;
			}
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, paramRow, result);
		}
		// An unknown step falls through the default and returns result as it came in.
		return result;
	}
	
	/**
	 * Builds the end view: a summary of the saved borrow and a self-closing success dialog.
	 */
	private void getPdaHtmlVoByStepEnd(DataRow paramRow, DataRow result) {
		// bs_mtrl_row decides below whether the SKU line is listed.
		DataRow bsMtrlRow = paramRow.getObject("bs_mtrl_row", DataRow.class);
		DataTable mnLpnList = paramRow.getObject("mn_lpn_list", DataTable.class);
		// Line details come from the first row of mn_lpn_list, so that list must hold at least one
		// row by this step.
		DataRow ds_mn_lpn_row = mnLpnList.get(0);
		// The summary echoes header values straight from paramRow, so it shows what the operator
		// submitted.
		InfoComponent historyInfos = new InfosComponentHandler().build()
			.setLabel(super.messageHelper.get("common.ui.pda.lastoperateinfo"))
			.setName("historyInfo")
			.addInfo(super.messageHelper.get("column.org_code"), paramRow.getString("org_code"))
			.addInfo(super.messageHelper.get("column.pl_code_t"), paramRow.getString("pl_code_t"))
			.addInfo(super.messageHelper.get("column.mo_code_t"), paramRow.getString("mo_code_t"))
			.addInfo(super.messageHelper.get("column.wp_code_t"), paramRow.getString("wp_code_t"));
		// wu_code_t is optional on the start form, so it is listed only when filled in.
		if (paramRow.existsAndNotEmpty("wu_code_t"))
			historyInfos.addInfo(super.messageHelper.get("column.wu_code_t"), paramRow.getString("wu_code_t"));
		// main_code, src_mo_code and mtrl_code are always listed, whichever path led to the save.
		historyInfos.addInfo(super.messageHelper.get("mes.msg.1886"), paramRow.getString("main_code"))
			.addInfo(super.messageHelper.get("column.src_mo_code"), paramRow.getString("src_mo_code"))
			.addInfo(super.messageHelper.get("column.mtrl_code"), paramRow.getString("mtrl_code"));
		// The lot number is shown only when mg_type is 3.
		if (3 == ds_mn_lpn_row.getInt("mg_type"))
			historyInfos.addInfo(super.messageHelper.get("column.lotno"), ds_mn_lpn_row.getString("lotno"));
		// The SKU code is listed only for materials with is_use_sku set to "y".
		if ("y".equals(bsMtrlRow.getString("is_use_sku")))
			historyInfos.addInfo(super.messageHelper.get("column.sku_code"), ds_mn_lpn_row.getString("sku_code"));
		// The quantity is echoed as the submitted string, with name and description from
		// bs_mtrl_row.
		historyInfos.addInfo(super.messageHelper.get("smt.msg.0288"), paramRow.getString("qty"))
			.addInfo(super.messageHelper.get("column.mtrl_name"), bsMtrlRow.getString("mtrl_name"))
			.addInfo(super.messageHelper.get("column.mtrl_desc"), bsMtrlRow.getString("mtrl_desc"));
		// The success dialog closes after 2000 ms and jumps to input_mtrl, so the next borrow
		// keeps the organisation and source order already chosen.
		DialogComponent dialogComponent = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(super.messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("input_mtrl")
				.setCloseTime(2000);
		
		// After the end view the wizard resumes at input_mtrl.
		String firstStep = "select_org_code", lastStep = "input_mtrl", currentStep = "input_mtrl", nextStep = firstStep;
		// The end view carries only the summary and the dialog, with no form and no shown buttons.
		PdaHtmlVo step3Vo = new PdaHtmlVo();
		step3Vo.addStep(firstStep, lastStep, currentStep, nextStep)
			.addInfoComponent(historyInfos).setDialogComponent(dialogComponent);
		// input_mtrl is passed as the current step, matching the dialog's skip target.
		PdaUtils.convertToStepVueJsonObj(result, step3Vo, currentStep, paramRow); 
	}
	/**
	 * Builds the quantity entry step. Remaining quantity and status come from ds_mn_lpn_row, while
	 * name, description, lot and SKU come from the first row of mn_lpn_list; both must be on
	 * paramRow.
	 */
	private void getPdaHtmlVoByStepInputQty(DataRow paramRow, DataRow result) {
		// bs_mtrl_row decides whether the SKU line is listed.
		DataRow bsMtrlRow = paramRow.getObject("bs_mtrl_row", DataRow.class);
		DataRow dsMnLpnRow = paramRow.getObject("ds_mn_lpn_row", DataRow.class);
		// Remaining quantity and status come from the ds_mn_lpn_row object, not from the list row
		// read below under a similar name.
		BigDecimal remainQty = dsMnLpnRow.getNumeric("remain_qty");
		
		DataTable mnLpnList = paramRow.getObject("mn_lpn_list", DataTable.class);
		// mnLpnList.get(0) needs at least one row, which the list step's no-data rule is meant to
		// keep.
		DataRow ds_mn_lpn_row = mnLpnList.get(0);
		// The form is named scanForm and marked as a scan form so the quantity box takes scanner
		// input.
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setBaseData(
				"form", 
				"", 
				"scanForm");
		formComponent.setScanForm("y");
		// Enter in the quantity box triggers submitNextStep, which posts the input_qty step.
		InputComponent QtyComponent =  new NumberComponentHandler().build()
    			.setLabel(super.messageHelper.get("smt.msg.0700"))
    			.setName("qty")
    			.setFocus("y")
    			.setRequire("y")
    			.setTriggerOverride("enter")
    			.setAfterToolBtnFnOverride("submitNextStep");
		formComponent.addComponent(QtyComponent);
		// AppendInfos takes a third key per line, for example mtrlCode, alongside the label and
		// value.
		InfoComponent scanInfos = new AppendInfosComponentHandler().build()
    			.setLabel("").setName("scanInfo")
    			.addInfo(super.messageHelper.get("column.mtrl_code"), paramRow.getString("mtrl_code"), "mtrlCode")
    			.addInfo(super.messageHelper.get("column.mtrl_name"), ds_mn_lpn_row.getString("mtrl_name"), "mtrlName")
    			.addInfo(super.messageHelper.get("column.mtrl_desc"), ds_mn_lpn_row.getString("mtrl_desc"), "mtrlDesc");
		if (3 == ds_mn_lpn_row.getInt("mg_type"))
			scanInfos.addInfo(super.messageHelper.get("column.lotno"), ds_mn_lpn_row.getString("lotno"), "lotno");
		if ("y".equals(bsMtrlRow.getString("is_use_sku")))
			scanInfos.addInfo(super.messageHelper.get("column.sku_code"), ds_mn_lpn_row.getString("sku_code"), "skuCode");
		// The status number is passed through columnMapHelper so the operator sees its name rather
		// than the code.
		scanInfos.addInfo(super.messageHelper.get("column.remain_qty"), remainQty, "remainQty")
			.addInfo(
				super.messageHelper.get("column.lpn_mp_stat"), 
				columnMapHelper.getColumnValueName("lpn_mp_stat", dsMnLpnRow.getInt("lpn_mp_stat")), 
				"lpnMpStat");
		if ("y".equals(bsMtrlRow.getString("is_use_sku")))
			scanInfos.addInfo(super.messageHelper.get("column.sku_code"), ds_mn_lpn_row.getString("sku_code"), "skuCode");
		// main_code is listed whether or not the main code step ran.
		scanInfos.addInfo(super.messageHelper.get("mes.msg.1886"), paramRow.getString("main_code"), "mainCode");
		// The back target is whichever step was submitted, mtrl_list or input_main, so one
		// quantity view serves both the direct path and the path through the main code step.
		String lastStep = PdaUtils.getCurrentStep(paramRow);
		// Next equals current, so submitting the quantity posts input_qty and reaches the save
		// branch.
		String currentStep = "input_qty", nextStep = "input_qty";
		PdaHtmlVo step6Vo = new PdaHtmlVo();
		// Only the back button and select_bill are shown; the number box's enter submits the step.
		step6Vo.addStep(lastStep, currentStep, nextStep, lastStep)
			.setFormComponent(formComponent).addInfoComponent(scanInfos)
			.addShowButtonComponent("lastButton", "select_bill");
		PdaUtils.convertToStepVueJsonObj(result, step6Vo, currentStep, paramRow);
	}
	/**
	 * Builds the list step whose rows are fetched from getBsMnLpnList. An empty result shows the
	 * no-match message and is marked not to move on.
	 */
	private void getPdaHtmlVoByStepMtrlList(DataRow paramRow, DataRow result) {
		// Every column is registered with "n"; the rows come from getBsMnLpnList, and an empty
		// table keeps the operator on this step with the no-match message.
		TableComponent mtrlList = new TableComponentHandler().build()
				.setBaseData(
						"table", null, "mn_lpn_list")
						.addColModel("mtrl_code",  "n", null, null)
						.addColModel("lpn_mp_stat",  "n", null, null)
						.addColModel("remain_qty", "n", null, null)
						.addColModel("lotno",  "n", null, null)
	                    .addColModel("sku_code",  "n", null, null)
	                    .addColModel("sku_name",  "n", null, null)	 
	                    .addColModel("wp_code",  "n", null, null)
	                    .addColModel("wp_name",  "n", null, null)
	                    .addColModel("wu_code",  "n", null, null)
	                    .addColModel("wu_name",  "n", null, null)
	                    .addColModel("mtrl_name",  "n", null, null)
	                    .addColModel("mtrl_desc",  "n", null, null)
						.setNullTableNotToNext("y")
						.setNullDataMessage(super.messageHelper.get("common.no.match.condition.data"))
						.setUrl("/mas/masBorrowManage/getBsMnLpnList");
		PdaHtmlVo step4Vo = new PdaHtmlVo();
		// Current and next are both mtrl_list, so moving on posts mtrl_list and reaches checkMtrl;
		// the return target is input_mtrl.
		String lastStep = "input_mtrl", firstStep = "mtrl_list", returnStep = lastStep;
		step4Vo.addStep(lastStep, firstStep, firstStep, returnStep)
					.addTableComponent(mtrlList)
					.addShowButtonComponent("lastButton","nextButton");
		PdaUtils.convertToStepVueJsonObj(result, step4Vo, firstStep, paramRow);
	}
	/**
	 * Builds the source order entry step and echoes the header chosen on the start form, plus the
	 * material codes loaded for the selected order.
	 */
	private void getPdaHtmlVoByStepInputSrcMo(DataRow paramRow, DataRow result) {
		PdaHtmlVo step2Vo = new PdaHtmlVo();
		// The source order is picked with the bs_mo_pda selector and confirmed with enter.
		FormComponent formComponent = new FormComponentHandler().build()
			.setLabel("").setName("inputMoForm").setScanForm("y")
			.addComponent(
				new SelectorBoxComponentHandler().build()
				.setLabel(super.messageHelper.getAsFormat("common.ui.pda.pleaseinput",
						super.messageHelper.get("column.src_mo_code")))
				.setName("src_mo_code").setSelectorCode("bs_mo_pda")
				.setTriggerOverride("enter").setFocus("y").setRequire("y")
			);
		step2Vo.setFormComponent(formComponent);
		
		// The header values come from the start form as submitted, and prod_code is the hidden
		// start field.
		InfoComponent scanInfos = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
			.addInfo(super.messageHelper.get("column.org_code"), paramRow.getString("org_code"))
			.addInfo(super.messageHelper.get("column.pl_code_t"), paramRow.getString("pl_code_t"))
			.addInfo(super.messageHelper.get("column.mo_code_t"), paramRow.getString("mo_code_t"))
			.addInfo(super.messageHelper.get("column.prod_code"), paramRow.getString("prod_code"))
			.addInfo(super.messageHelper.get("column.wp_code_t"), paramRow.getString("wp_code_t"));
		// Only the work unit is skipped when empty; the line code is listed even though the start
		// form does not require it.
		if (paramRow.existsAndNotEmpty("wu_code_t"))
			scanInfos.addInfo(super.messageHelper.get("column.wu_code_t"), paramRow.getString("wu_code_t"));
		// all_mtrl_code was loaded by allMtrlCode in the select_org_code branch just before this
		// view.
		scanInfos.addInfo(super.messageHelper.get("smt.msg.0287"), paramRow.getString("all_mtrl_code"));
		
		// Next is input_mtrl, so submitting the source order reaches the case that draws the
		// material code form.
		String firstStep = "select_org_code", currentStep = "input_src_mo",  nextStep = "input_mtrl", lastStep = firstStep;
		step2Vo.addStep(firstStep, currentStep, nextStep, lastStep)
			.setFormComponent(formComponent).addInfoComponent(scanInfos)
			.addShowButtonComponent("select_bill", "nextButton");
		PdaUtils.convertToStepVueJsonObj(result, step2Vo, currentStep, paramRow);
	}
	
	/**
	 * Builds the material code entry step and shows the chosen source order above the form.
	 */
	private void getPdaHtmlVoByStepInputMtrl(DataRow paramRow, DataRow result) {
		PdaHtmlVo step3Vo = new PdaHtmlVo();
    	
		// The material code is picked with the bs_mtrl selector and confirmed with enter.
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("").setName("inputMtrlForm").setScanForm("y")
				.addComponent(
					new SelectorBoxComponentHandler().build()
					.setLabel(super.messageHelper.getAsFormat("common.ui.pda.pleaseinput",
							super.messageHelper.get("column.mtrl_code")))
					.setName("mtrl_code").setSelectorCode("bs_mtrl")
					.setTriggerOverride("enter").setFocus("y").setRequire("y")
				);
    	step3Vo.setFormComponent(formComponent);
    	// Only the chosen source order is echoed above the form.
    	InfoComponent scanInfos = new AppendInfosComponentHandler().build()
    			.setLabel("").setName("scanInfo")
    			.addInfo(super.messageHelper.get("column.src_mo_code"), paramRow.getString("src_mo_code"));
    	// Next is mtrl_list, so the submitted code reaches the case that builds the list table.
    	String lastStep = "input_src_mo", currentStep = "input_mtrl", nextStep = "mtrl_list",
    			firstStep = "select_org_code";
    	step3Vo.addStep(lastStep, currentStep, nextStep, firstStep)
				.setFormComponent(formComponent).addInfoComponent(scanInfos)
				.addShowButtonComponent("select_bill", 
						"nextButton", "lastButton");
    	PdaUtils.convertToStepVueJsonObj(result, step3Vo, currentStep, paramRow);
	}
	/**
	 * Builds the main code entry step. It shows the same line details as the quantity step, so it
	 * needs bs_mtrl_row, ds_mn_lpn_row and a non-empty mn_lpn_list.
	 */
	private void getPdaHtmlVoByStepInputMain(DataRow paramRow, DataRow result) {
		PdaHtmlVo step5Vo = new PdaHtmlVo();
    	
		// The main code is picked with the bs_mtrl_extend selector and confirmed with enter.
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("").setName("inputMainForm").setScanForm("y")
				.addComponent(
					new SelectorBoxComponentHandler().build()
					.setLabel(super.messageHelper.getAsFormat("common.ui.pda.pleaseinput",
							super.messageHelper.get("column.main_code")))
					.setName("main_code").setSelectorCode("bs_mtrl_extend")
					.setTriggerOverride("enter").setFocus("y").setRequire("y")
				);
    	step5Vo.setFormComponent(formComponent);
    	
    	// get(0) needs a non-empty mn_lpn_list, as on the quantity page.
    	DataTable mnLpnList = paramRow.getObject("mn_lpn_list", DataTable.class);
    	DataRow ds_mn_lpn_row = mnLpnList.get(0);
    	
		DataRow bsMtrlRow = paramRow.getObject("bs_mtrl_row", DataRow.class);
		
		DataRow dsMnLpnRow = paramRow.getObject("ds_mn_lpn_row", DataRow.class);
		// Remaining quantity is taken from the ds_mn_lpn_row object, as on the quantity page.
		BigDecimal remainQty = dsMnLpnRow.getNumeric("remain_qty");
		
    	InfoComponent scanInfos = new AppendInfosComponentHandler().build()
    			.setLabel("").setName("scanInfo")
    			.addInfo(super.messageHelper.get("column.mtrl_code"), paramRow.getString("mtrl_code"), "mtrlCode")
    			.addInfo(super.messageHelper.get("column.mtrl_name"), ds_mn_lpn_row.getString("mtrl_name"), "mtrlName")
    			.addInfo(super.messageHelper.get("column.mtrl_desc"), ds_mn_lpn_row.getString("mtrl_desc"), "mtrlDesc");
		if (3 == ds_mn_lpn_row.getInt("mg_type"))
			scanInfos.addInfo(super.messageHelper.get("column.lotno"), ds_mn_lpn_row.getString("lotno"), "lotno");
		if ("y".equals(bsMtrlRow.getString("is_use_sku")))
			scanInfos.addInfo(super.messageHelper.get("column.sku_code"), ds_mn_lpn_row.getString("sku_code"), "skuCode");
		scanInfos.addInfo(super.messageHelper.get("column.remain_qty"), remainQty, "remainQty")
				.addInfo(
						super.messageHelper.get("column.lpn_mp_stat"), 
						this.columnMapHelper.getColumnValueName(
								"lpn_mp_stat", dsMnLpnRow.getInt("lpn_mp_stat")), 
						"lpnMpStat");
    	
    	// The back target is input_mtrl rather than mtrl_list, and next is input_qty, so
    	// submitting reaches checkSku.
    	String lastStep = "input_mtrl", currentStep = "input_main", nextStep = "input_qty",
    			firstStep = "select_org_code";
    	// Back, next and select_bill are shown.
    	step5Vo.addStep(lastStep, currentStep, nextStep, firstStep)
				.setFormComponent(formComponent).addInfoComponent(scanInfos)
				.addShowButtonComponent("select_bill", 
						"nextButton", "lastButton");
    	PdaUtils.convertToStepVueJsonObj(result, step5Vo, currentStep, paramRow);
	}
	
	/**
	 * Builds the first form and the full button set. Later steps turn these buttons on by name
	 * through addShowButtonComponent, so a renamed button here needs the same name there.
	 */
	private void getPdaHtmlVoByStartStep(DataRow paramRow, DataRow result) {
		// 表单组件
		FormComponent formComponent =  new FormComponentHandler().build()
				.setLabel("").setName("selectOrgForm")
				.addComponent(
					new SelectorBoxComponentHandler().build()
						.setLabel(super.messageHelper.get("column.org_code")) //组织
						.setName("org_code")
						.setDefaultValue(
							super.authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
					)
				.addComponent(
					new SelectorBoxComponentHandler().build()
						.setLabel(super.messageHelper.get("column.mes_ph_code_t")) //阶段
						.setName("ph_code_t")
						.setSelectorCode("bs_phase")
					)
				.addComponent(
					new SelectorBoxComponentHandler().build() //线体
						.setLabel(super.messageHelper.get("column.pl_code_t"))
						.setName("pl_code_t")
						.setSelectorCode("bs_pl")
						.setRequire("n")
					)
				.addComponent(
					new SelectorBoxComponentHandler().build() //生产令号
						.setLabel(super.messageHelper.get("column.mo_code_t"))
						.setName("mo_code_t")
						.setSelectorCode("bs_mo")
					)
				.addComponent(
					new DateComponentHandler().build()
						.setLabel(super.messageHelper.get("column.created_date"))
						.setName("created_date")
						.setHide("y")
					)
				.addComponent(
					new TextBoxComponentHandler().build() //机种
						.setLabel(super.messageHelper.get("column.prod_code"))
						.setName("prod_code")
						.setHide("y")
					)
				.addComponent(
					new SelectorBoxComponentHandler().build() //制程
						.setLabel(super.messageHelper.get("column.wp_code_t"))
						.setName("wp_code_t")
						.setSelectorCode("bs_wp_mo")
					)
				.addComponent(
					new SelectorBoxComponentHandler().build() //工位
						.setLabel(super.messageHelper.get("column.wu_code_t"))
						.setName("wu_code_t")
						.setRequire("n")
						.setSelectorCode("bs_wu")
					);
		// The form above asks for org, defaulting to the user's default org, plus phase, order and
		// process; line and work unit are marked not required, while created_date and prod_code
		// are hidden fields.
		PdaHtmlVo step1Vo = new PdaHtmlVo();
		// Next is input_src_mo, and the submitted step select_org_code runs both loads before the
		// source order view.
		String firstStep = "select_org_code", currentStep = firstStep, nextStep = "input_src_mo";
		// Only nextButton starts visible; select_bill is clicked to skip back to select_org_code,
		// which restarts the wizard with a new header.
		step1Vo.addStep(firstStep, currentStep, nextStep, firstStep).setFormComponent(formComponent)
			.addButtonComponent(
					new ButtonComponentHandler().build()
					.setLabel(super.messageHelper.get("common.ui.pda.nextstep"))
					.setName("nextButton").setHide("n"))
			.addButtonComponent(
					new ButtonComponentHandler().build()
						.setLabel(super.messageHelper.get("common.ui.pda.laststep"))
						.setName("lastButton").setHide("y"))
			.addButtonComponent(
					new ButtonComponentHandler().build()
						.setLabel(super.messageHelper.get("common.ui.pda.refresh"))
						.setName("refreshButton").setHide("y"))
			.addButtonComponent(
					new ButtonComponentHandler().build()
						.setLabel(super.messageHelper.get("common.ui.pda.return")) //返回
						.setName("returnButton").setHide("y"))
			.addButtonComponent(
					new ButtonComponentHandler().build() //选单
						.setLabel(super.messageHelper.get("smt.msg.0237"))
						.setName("select_bill")
						.setTrigger("click")
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep(firstStep).setHide("y"));
		// The start page is written into result under select_org_code.
		PdaUtils.convertToStepVueJsonObj(result, step1Vo, currentStep, paramRow);
	}
	
}
