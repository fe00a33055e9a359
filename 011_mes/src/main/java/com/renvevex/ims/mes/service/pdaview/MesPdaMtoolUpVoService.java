/*
 * Drives a step-by-step PDA scanning flow for the mtool-up operation and returns the screen that
 * follows each scan. mtoolUp reads the current step from the request row p and runs the
 * MesMtoolUpService checks and saves for that step. It then hands p to one private builder, which
 * assembles a PdaHtmlVo (scan form, info panel, optional tip dialog, step links, buttons) and
 * writes it into result through PdaUtils.convertToStepVueJsonObj. The builders share state only
 * through p: they read row, scan, scan_message, warnmsg and last_step_temp, drop row before
 * conversion, and several record last_step_temp. A ClientConfirmException from any step is turned
 * into a confirm screen instead.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolUpService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Receives MesMtoolUpService by injection; messageHelper and authorityHelper, used for captions
 * and the default org, are not declared here and come through BaseService.
 */
public class MesPdaMtoolUpVoService extends BaseService{
	/**
	 * Does all validation, saving and result loading; this class only orders those calls for each
	 * step and renders the outcome.
	 */
	@Autowired
	private MesMtoolUpService mesMtoolService;
	
	/**
	 * Returns the same result row it was given, filled for the screen after the current step.
	 * Every case except start calls checkMtoolUpMoData first, so each scan re-checks the chosen
	 * org and order before anything else runs. A ClientConfirmException from any call is handed,
	 * with the same p and result, to PdaUtils.convertToConfirmVoDefault, whose return value
	 * replaces result.
	 */
	public DataRow mtoolUp(DataRow p, final DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(p);		
		try {
			/**
			 * start 第一个界面，选择组织、指令
			 * scan_org 第二个界面，扫描工序
			 * scan_mtool 扫描治具
			 */
			switch (currentStep) {
			// First call: only renders the org, line and order selection form, with no service
			// call.
			case "start":
				getPdaHtmlVoByStartStep(p, result);
				break;
			// Order chosen: validate it, load the display row, then render the process scan
			// screen.
			case "scan_org": // 扫描组织、指令
				mesMtoolService.checkMtoolUpMoData(p);
				mesMtoolService.getResultMtoolUp(p);
				getPdaHtmlVoByStepMoPl(result, p);
				break;
			// After the process check, getPdaHtmlVoByStepMoWp reads scan from p to pick the next
			// input, either the tool or the unit.
			case "scan_wp": // 扫描工序
				mesMtoolService.checkMtoolUpMoData(p);
				mesMtoolService.checkMtoolUpWp(p);
				mesMtoolService.getResultMtoolUp(p);
				getPdaHtmlVoByStepMoWp(result, p);
				break;
			case "scan_mtool":	// 扫描治具
				mesMtoolService.checkMtoolUpMoData(p);
				// page is set to y before checkMtoolUp and stays in p for the later save and scan
				// calls of this case.
				p.setString("page", "y");
				mesMtoolService.checkMtoolUp(p);
				// Only when scan_dev is exactly y is the tool left unsaved: the result row is
				// loaded and the device scan screen shown, and saving waits for the scan_dev case.
				// An absent, empty or other value falls through to an immediate save.
				if(p.existsAndNotEmpty("scan_dev") && "y".equals(p.getString("scan_dev"))) {
					mesMtoolService.getResultMtoolUp(p);
					getPdaHtmlVoByStepDev(result, p);
					break;
				}
				
				// Order matters: save, then scan, then reload the result row, so the screen built
				// next shows data read after the save.
				mesMtoolService.saveMtoolUp(p);
				mesMtoolService.scanMtoolUp(p);
				mesMtoolService.getResultMtoolUp(p);
				
				getPdaHtmlVoByStepMtool(result, p);
				break;
			// Unit scanned: check it, reload, and move on to the tool scan screen.
			case "scan_wu":
				mesMtoolService.checkMtoolUpMoData(p);
				mesMtoolService.checkMtoolUpWu(p);
				mesMtoolService.getResultMtoolUp(p);
				getPdaHtmlVoByStepWuPl(result, p);
				break;
			// Device scanned after the tool: the same tool check as scan_mtool is repeated, then
			// the device check, then save, scan and reload in the same order as the plain tool
			// path.
			case "scan_dev":
				mesMtoolService.checkMtoolUpMoData(p);
				mesMtoolService.checkMtoolUp(p);
				// If p carries a row, its ds_dmd table is copied to the top level of p before
				// checkMtoolUpDev runs; with no row, whatever ds_dmd p already holds is left as
				// is.
				if(p.existsAndNotEmpty("row")) {
					DataRow row = p.getObject("row", DataRow.class);
					DataTable dsDmd = row.getObject("ds_dmd", DataTable.class);
					p.setObject("ds_dmd", dsDmd);					
				}
				
				mesMtoolService.checkMtoolUpDev(p);
				mesMtoolService.saveMtoolUp(p);
				mesMtoolService.scanMtoolUp(p);
				mesMtoolService.getResultMtoolUp(p);
				getPdaHtmlVoByStepDevMtool(result, p);
				break;
			// An unknown step builds nothing, and result is returned as passed in.
			default:
				break;
			}

			return result;
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, p, result);
		} 		
	}

	/**
	 * Renders the screen shown after a tool and device are saved; it matches
	 * getPdaHtmlVoByStepMtool except that the info panel also lists the device when row has
	 * dev_code. Both scan and the row object must be present in p, since each is dereferenced
	 * without a check.
	 */
	private void getPdaHtmlVoByStepDevMtool(DataRow result, DataRow p) {	
		String scan = p.getString("scan");
		String scanMsg = p.getString("scan_message");
		// exists rather than existsAndNotEmpty: a present but empty warnmsg still appends a CRLF
		// to the message.
		if(p.exists("warnmsg")) {
			scanMsg = scanMsg+"\r\n"+p.getString("warnmsg");
		}
		
		// scan chooses the next input field and its caption key: scan_mtool gives field mtool_code
		// with caption mtool_code_m, scan_wp gives wp_code, scan_wu gives wu_code. Any other value
		// leaves the field name empty while the caption stays mtool_code_m. For example, scan =
		// scan_wu yields a text box named wu_code labelled with the wu_code column caption.
		String scanTemp = ""; 
		String messTemp = "mtool_code_m";
		if(scan.equals("scan_mtool")) {
			scanTemp = "mtool_code";
			messTemp = "mtool_code_m";
		}else if(scan.equals("scan_wp")) {
			scanTemp = "wp_code";
			messTemp = "wp_code";
		}else if(scan.equals("scan_wu")) {
			scanTemp = "wu_code";
			messTemp = "wu_code";
		}else {
			scanTemp = "";
		}
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[] {messageHelper.getColumn(messTemp)}))
						.setName(scanTemp).setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		
		// Labelled as last operation info: org comes from p and the rest from the loaded row.
		// Line, unit and device lines appear only when row has a non-empty code for them.
		DataRow row = p.getObject("row", DataRow.class);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.getColumn("org_code"), p.getString("org_code"));
		if(row.existsAndNotEmpty("pl_code")) {
			scanInfoComponent
			.addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
			.addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));
		}
		scanInfoComponent	
		.addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
		.addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
		.addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
		.addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"))
		.addInfo(messageHelper.getColumn("wp_code"), row.getString("wp_code"))
		.addInfo(messageHelper.getColumn("wp_name"), row.getString("wp_name"));
		if(row.existsAndNotEmpty("wu_code")) {
			scanInfoComponent
			.addInfo(messageHelper.getColumn("wu_code"), row.getString("wu_code"))
			.addInfo(messageHelper.getColumn("wu_name"), row.getString("wu_name"));
		}
		scanInfoComponent
		.addInfo(messageHelper.getColumn("mtool_code_m"), row.getString("mtool_code"))
		.addInfo(messageHelper.getColumn("mtool_name_m"), row.getString("mtool_name"));
		if(row.existsAndNotEmpty("dev_code")) {
			scanInfoComponent
			.addInfo(messageHelper.getColumn("dev_code"), row.getString("dev_code"))
			.addInfo(messageHelper.getColumn("dev_name"), row.getString("dev_name"));
		}
				
		// The previous step is whatever last_step_temp held, the current one is scan and the next
		// is fixed to scan_wp, with scan_org as the fourth argument, as in the other builders.
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = p.getString("scan");
		String lastStep = p.getString("last_step_temp");
		vo.addStep(lastStep, currentStep, "scan_wp", "scan_org");
		
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// When no field name was mapped (scan is none of the three known values), the tip dialog
		// also clears mo_code and pl_code; otherwise it clears only the mapped field. In both
		// branches scanMsg is used as a message key, and the dialog skips to the scan step and
		// closes after 2000.
		if(StringUtils.isEmpty(scanTemp)) {
			vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
					.setMessage(messageHelper.get(scanMsg))
					.setAfterToolBtnFn("skipToStep").setSkipToStep(scan)
					.addClearComponent(scanTemp)
					.addClearComponent("mo_code", "pl_code")
					.setCloseTime(2000));
		}else {
			vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
					.setMessage(messageHelper.get(scanMsg))
					.setAfterToolBtnFn("skipToStep").setSkipToStep(scan)
					.addClearComponent(scanTemp)
					.setCloseTime(2000));
		}
		
		// The cache component carries updateInfos = y, and returnButton, declared hidden on the
		// start screen, is revealed here.
		CacheComponent cacheComponent = new CacheComponent();
		cacheComponent.setUpdateInfos("y");
		vo.setCacheComponent(cacheComponent);
		vo.addShowButtonComponent("returnButton");
		
		// row is dropped from p before conversion so it is not passed along with p; last_step_temp
		// is written only after conversion.
		p.remove("row");
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, p);
		
		p.setString("last_step_temp", currentStep);	
	}
	
	/**
	 * Device scan screen, reached from scan_mtool when scan_dev = y. It has a fixed dev_code field
	 * and an info panel without device lines, and shows only lastButton.
	 */
	private void getPdaHtmlVoByStepDev(DataRow result, DataRow p) {		
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[] {messageHelper.getColumn("dev_code")}))
						.setName("dev_code").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		
		DataRow row = p.getObject("row", DataRow.class);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.getColumn("org_code"), p.getString("org_code"));
		if(row.existsAndNotEmpty("pl_code")) {
			scanInfoComponent
			.addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
			.addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));
		}
		scanInfoComponent	
		.addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
		.addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
		.addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
		.addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"))
		.addInfo(messageHelper.getColumn("wp_code"), row.getString("wp_code"))
		.addInfo(messageHelper.getColumn("wp_name"), row.getString("wp_name"));
		if(row.existsAndNotEmpty("wu_code")) {
			scanInfoComponent
			.addInfo(messageHelper.getColumn("wu_code"), row.getString("wu_code"))
			.addInfo(messageHelper.getColumn("wu_name"), row.getString("wu_name"));
		}
		scanInfoComponent
		.addInfo(messageHelper.getColumn("mtool_code_m"), row.getString("mtool_code"))
		.addInfo(messageHelper.getColumn("mtool_name_m"), row.getString("mtool_name"));
				
		p.remove("row");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_dev";
		String lastStep = "scan_mtool";
		// The previous step is fixed to scan_mtool, and the current and next steps are both
		// scan_dev.
		vo.addStep(lastStep, currentStep, currentStep, "scan_org");
		
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		vo.addShowButtonComponent("lastButton");	
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, p);
		
		// Records scan_mtool, not scan_dev, in last_step_temp, the key that
		// getPdaHtmlVoByStepDevMtool, getPdaHtmlVoByStepMtool and getPdaHtmlVoByStepWuPl read as
		// lastStep.
		p.setString("last_step_temp", lastStep);	
	}
	
	/**
	 * Screen after a tool is saved without a device step. It uses the same field mapping, message,
	 * dialog, steps and buttons as getPdaHtmlVoByStepDevMtool, minus the device lines, so keep the
	 * two in step when editing. Here too scan and row must be present in p.
	 */
	private void getPdaHtmlVoByStepMtool(DataRow result, DataRow p) {	
		String scan = p.getString("scan");
		String scanMsg = p.getString("scan_message");
		if(p.exists("warnmsg")) {
			scanMsg = scanMsg+"\r\n"+p.getString("warnmsg");
		}
		
		String scanTemp = ""; 
		String messTemp = "mtool_code_m";
		if(scan.equals("scan_mtool")) {
			scanTemp = "mtool_code";
			messTemp = "mtool_code_m";
		}else if(scan.equals("scan_wp")) {
			scanTemp = "wp_code";
			messTemp = "wp_code";
		}else if(scan.equals("scan_wu")) {
			scanTemp = "wu_code";
			messTemp = "wu_code";
		}else {
			scanTemp = "";
		}
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[] {messageHelper.getColumn(messTemp)}))
						.setName(scanTemp).setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		
		DataRow row = p.getObject("row", DataRow.class);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.getColumn("org_code"), p.getString("org_code"));
		if(row.existsAndNotEmpty("pl_code")) {
			scanInfoComponent
			.addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
			.addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));
		}
		scanInfoComponent	
		.addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
		.addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
		.addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
		.addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"))
		.addInfo(messageHelper.getColumn("wp_code"), row.getString("wp_code"))
		.addInfo(messageHelper.getColumn("wp_name"), row.getString("wp_name"));
		if(row.existsAndNotEmpty("wu_code")) {
			scanInfoComponent
			.addInfo(messageHelper.getColumn("wu_code"), row.getString("wu_code"))
			.addInfo(messageHelper.getColumn("wu_name"), row.getString("wu_name"));
		}
		scanInfoComponent
		.addInfo(messageHelper.getColumn("mtool_code_m"), row.getString("mtool_code"))
		.addInfo(messageHelper.getColumn("mtool_name_m"), row.getString("mtool_name"));

		// As in the device variant, the previous step comes from last_step_temp and is overwritten
		// with scan once the result is converted.
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = p.getString("scan");
		String lastStep = p.getString("last_step_temp");
		vo.addStep(lastStep, currentStep, "scan_wp", "scan_org");
		
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		if(StringUtils.isEmpty(scanTemp)) {
			vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
					.setMessage(messageHelper.get(scanMsg))
					.setAfterToolBtnFn("skipToStep").setSkipToStep(scan)
					.addClearComponent(scanTemp)
					.addClearComponent("mo_code", "pl_code")
					.setCloseTime(2000));
		}else {
			vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
					.setMessage(messageHelper.get(scanMsg))
					.setAfterToolBtnFn("skipToStep").setSkipToStep(scan)
					.addClearComponent(scanTemp)
					.setCloseTime(2000));
		}
		
		CacheComponent cacheComponent = new CacheComponent();
		cacheComponent.setUpdateInfos("y");
		vo.setCacheComponent(cacheComponent);
		vo.addShowButtonComponent("returnButton");
		
		p.remove("row");
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, p);
		
		p.setString("last_step_temp", currentStep);	
	}
	
	/**
	 * Shown after a unit scan passes: it always asks for mtool_code next, and lists wu_code and
	 * wu_name without the emptiness check the other builders apply.
	 */
	private void getPdaHtmlVoByStepWuPl(DataRow result, DataRow p) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[] {messageHelper.getColumn("mtool_code_m")}))
						.setName("mtool_code").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		
		DataRow row = p.getObject("row", DataRow.class);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.getColumn("org_code"), p.getString("org_code"));
		if(row.existsAndNotEmpty("pl_code")) {
			scanInfoComponent
			.addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
			.addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));
		}
		scanInfoComponent	
		.addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
		.addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
		.addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
		.addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"))
		.addInfo(messageHelper.getColumn("wp_code"), row.getString("wp_code"))
		.addInfo(messageHelper.getColumn("wp_name"), row.getString("wp_name"))
		.addInfo(messageHelper.getColumn("wu_code"), row.getString("wu_code"))
		.addInfo(messageHelper.getColumn("wu_name"), row.getString("wu_name"));
		
		p.remove("row");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_mtool";
		String lastStep = p.getString("last_step_temp");
		// The current and next steps are both scan_mtool, and the previous one comes from
		// last_step_temp; afterwards scan_mtool is stored there.
		vo.addStep(lastStep, currentStep, currentStep, "scan_org");
		
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		vo.addShowButtonComponent("lastButton", "returnButton");	
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, p);
		
		p.setString("last_step_temp", currentStep);	
	}

	/**
	 * Shown after the process scan passes. scan from p decides the next field: scan_mtool asks for
	 * mtool_code, and any other value asks for wu_code. For example, scan = scan_wu gives a
	 * wu_code box, and then the current step is scan_wu too. scan must be non-null because equals
	 * is called on it directly.
	 */
	private void getPdaHtmlVoByStepMoWp(DataRow result, DataRow p) {
		FormComponent formComponent = null;
		if(p.getString("scan").equals("scan_mtool")) {
			formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
					.addComponent(new TextBoxComponentHandler().build()
							.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[] {messageHelper.getColumn("mtool_code_m")}))
							.setName("mtool_code").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
			
		}else {
			formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
					.addComponent(new TextBoxComponentHandler().build() 
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[] {messageHelper.getColumn("wu_code")}))
						.setName("wu_code").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		}
		DataRow row = p.getObject("row", DataRow.class);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.getColumn("org_code"), p.getString("org_code"));
		if(row.existsAndNotEmpty("pl_code")) {
			scanInfoComponent
			.addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
			.addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));
		}
		scanInfoComponent	
		.addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
		.addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
		.addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
		.addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"))
		.addInfo(messageHelper.getColumn("wp_code"), row.getString("wp_code"))
		.addInfo(messageHelper.getColumn("wp_name"), row.getString("wp_name"));
		if(row.existsAndNotEmpty("wu_code")) {
			scanInfoComponent
			.addInfo(messageHelper.getColumn("wu_code"), row.getString("wu_code"))
			.addInfo(messageHelper.getColumn("wu_name"), row.getString("wu_name"));
		}
		
		p.remove("row");
		PdaHtmlVo vo = new PdaHtmlVo();
		// The previous step is fixed to scan_wp rather than read from last_step_temp, and the
		// current and next steps are both scan.
		String currentStep = p.getString("scan");
		String scanLast = "scan_wp";
		vo.addStep(scanLast, currentStep, currentStep, "scan_org");
		
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		vo.addShowButtonComponent("lastButton", "returnButton");
		
		
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, p);
		p.setString("last_step_temp", currentStep);	
	}

	/**
	 * Shown after the org and order are accepted. It asks for wp_code and lists only org, the
	 * optional line, the order and the product. Unlike the later builders, it does not write
	 * last_step_temp.
	 */
	private void getPdaHtmlVoByStepMoPl(DataRow result, DataRow p) {
		//扫描工序
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[] {messageHelper.getColumn("wp_code")}))
						.setName("wp_code").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		
		DataRow row = p.getObject("row", DataRow.class);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.getColumn("org_code"), p.getString("org_code"));
		if(row.existsAndNotEmpty("pl_code")) {
			scanInfoComponent
			.addInfo(messageHelper.getColumn("pl_code"), row.getString("pl_code"))
			.addInfo(messageHelper.getColumn("pl_name"), row.getString("pl_name"));
		}
		scanInfoComponent	
		.addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
		.addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
		.addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
		.addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"));
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_wp";
		// The previous step is scan_org, and the current and next steps are both scan_wp.
		vo.addStep("scan_org", currentStep, currentStep, "scan_org");
		
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		vo.addShowButtonComponent("returnButton");
		
		p.remove("row");
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, p);
	}

	/**
	 * Takes (p, result), the reverse of the other builders' parameter order. It builds the opening
	 * form: an org selector defaulted from authorityHelper.getDefOrgCode("select") and required,
	 * an optional line selector, and a required order selector, all with value type s.
	 */
	private void getPdaHtmlVoByStartStep(DataRow p, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(this.messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
						.setRequire("y")
						.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(this.messageHelper.getColumn("pl_code"))
						.setName("pl_code")
						.setSelectorCode("bs_pl")
						.setRequire("n")
						.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(this.messageHelper.getColumn("mo_code"))
						.setName("mo_code")
						.setSelectorCode("bs_mo_pda")
						.setRequire("y")
						.setValueType("s"));
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_org";
		String nextStep = "scan_lpn";
		// The start screen passes scan_org as previous, current and fourth argument, with scan_lpn
		// as the next step.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		
		// The three buttons are declared only here. returnButton and lastButton start hidden and
		// later screens reveal them by name through addShowButtonComponent, while nextButton is
		// visible from the start.
		vo.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(this.messageHelper.get("common.ui.pda.selectmo")).setName("returnButton").setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(this.messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(this.messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"));
		// Unlike most other builders, the start screen neither removes row nor records
		// last_step_temp.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, p);		
	}
}
