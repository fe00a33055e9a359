/*
 * Drives a step-by-step handheld screen flow for a material change document: choose the document,
 * list its before-change material rows, optionally scan a storage location, scan the material and
 * lot number, enter a quantity, then save. The one public method reads the current step from the
 * request, runs the matching check on the injected material change service, and calls a private
 * builder that assembles the next screen into a PdaHtmlVo and writes it into result. The builders
 * share state through params, above all the cached "change_mtrl_be_table", whose first row is the
 * material row being worked on. After a save, the end step reloads that table and either returns
 * to the document choice or refreshes the cached row and loops back to scanning.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.disassymanage.MasMtrlChangeByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-request state of its own; every step method works only on the params and result
 * rows passed in, plus the injected service and the inherited message and authority helpers.
 */
public class MasPdaMtrlChangeByMtrlVoService extends BaseService {

	/**
	 * Does all validation, saving and data lookup for the flow; this class only chooses steps and
	 * builds screens around its results.
	 */
	@Autowired
	private MasMtrlChangeByMtrlService masMtrlChangeByMtrlService;

	/**
	 * Maps the incoming step to the screen that should follow it and returns result filled with
	 * that screen. A step name not matched by any case leaves result untouched.
	 */
	public DataRow getPdaHtmlVoByStepByMtrl(DataRow params, DataRow result) {
		// The step named here is the screen the user just submitted from, not the one about to be
		// shown.
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			// Each check call runs before its builder, so a failed check stops the flow before any
			// screen is built.
			switch (currentStep) {
			case "start":
				getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_change_code":
				getPdaHtmlVoByStepDetailed(params, result);
				break;
			case "mtrl_list":
				// The "is_scan_storeloc" checkbox from the start form decides whether the location
				// scan screen comes first; any value other than "y" goes straight to material
				// scanning.
				if ("y".equals(params.getString("is_scan_storeloc"))) {
					getPdaHtmlVoByStepStoreLoc(params, result);
				} else {
					getPdaHtmlVoByStepMtrlCode(params, result);
				}
				break;
			case "scan_storeloc":
				// The location screen does not require input, so an empty submit skips the
				// location check and falls back to the material screen.
				if (params.existsAndNotEmpty("storeloc_code")) {
					masMtrlChangeByMtrlService.checkStoreloc(params);
					// "is_step" is read only after checkStoreloc has run, so whatever params holds
					// at that point picks the next screen: material scan, lot scan, or quantity
					// entry.
					if ("scan_mtrl".equals(params.getString("is_step"))) {
						getPdaHtmlVoByStepMtrlCode(params, result);
					} else if ("scan_lotno".equals(params.getString("is_step"))) {
						getPdaHtmlVoByStepLotno(params, result);
					} else {
						getPdaHtmlVoByStepInputQty(params, result);
					}
				} else {
					getPdaHtmlVoByStepMtrlCode(params, result);
				}
				break;
			case "scan_mtrl":
				// Same routing as after the location scan, minus the material screen itself: lot
				// scan when "is_step" says so, otherwise quantity entry.
				masMtrlChangeByMtrlService.checkMtrl(params);
				if ("scan_lotno".equals(params.getString("is_step"))) {
					getPdaHtmlVoByStepLotno(params, result);
				} else {
					getPdaHtmlVoByStepInputQty(params, result);
				}
				break;
			case "scan_lotno":
				masMtrlChangeByMtrlService.checkLotno(params);
				getPdaHtmlVoByStepInputQty(params, result);
				break;
			case "input_qty":
				masMtrlChangeByMtrlService.checkQty(params);
				// Order matters: the quantity is validated, then the whole entry, and only then
				// saved, so a rejected quantity never reaches save.
				masMtrlChangeByMtrlService.checkBeforeSave(params);
				masMtrlChangeByMtrlService.save(params);
				// The end screen runs after save so that it reloads the rows with the quantity
				// just posted.
				getPdaHtmlVoByStepEnd(params, result);
				break;
			}
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		return result;
	}

	/**
	 * Builds the quantity entry screen for the first cached before-change row, showing its details
	 * together with its after-change material.
	 */
	private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();

		FormComponent formComponent = new FormComponentHandler().build();
		// form 配置
		formComponent.setBaseData("form", "", "scanForm");
		// A scan form, so pressing enter in the quantity box submits it straight to the next step.
		formComponent.setScanForm("y");
		InputComponent qtyComponent = new NumberComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput",
						new Object[] { messageHelper.get("column.lpn_qty") }))
				.setName("qty").setFocus("y").setRequire("y").setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep").setDefaultValue("");
		formComponent.addComponent(qtyComponent);
		vo.setFormComponent(formComponent);

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"),
						"mtrl_change_code")
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code");

		// The first row of the cached table is always the row being changed; an empty table would
		// fail here, and the list screen is configured not to move on when its table is empty.
		DataTable mtrlList = params.getObject("change_mtrl_be_table", DataTable.class);
		DataRow changeMtrlRow = mtrlList.get(0);
		// Copies the row's group number into params so the input_qty check and save calls see
		// which group the quantity belongs to.
		params.setObject("group_no", changeMtrlRow.getObject("group_no"));

		// The service is given the before row and returns a row carrying the matching after-change
		// material under "change_mtrl_af_row".
		DataRow beAndAf = masMtrlChangeByMtrlService.getMasChangeBeMtrlList(changeMtrlRow);
		DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);
		scanInfoComponent.addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"), "group_no");
		// The completed and uncompleted quantities are passed to the mas.msg.1003 pattern in that
		// order; with cmp_qty 4 and uncmp_qty 6 the arguments are [4, 6].
		scanInfoComponent
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"),
						"mas_change_be_mtrl_code")
				.addInfo(messageHelper.get("mas.msg.1002"),
						messageHelper.getAsFormat("mas.msg.1003", new Object[] { changeMtrlRow.getNumeric("cmp_qty"),
								changeMtrlRow.getNumeric("uncmp_qty") }),
						"uncmp_qty")
				.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "sku_code")
				.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "lotno")
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"),
						"mas_change_be_mtrl_name")
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"),
						"mas_change_be_mtrl_desc")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_code"), afRow.getString("mtrl_code"),
						"mas_change_af_mtrl_code")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_name"), afRow.getString("mtrl_name"),
						"mas_change_af_mtrl_name")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_desc"), afRow.getString("mtrl_desc"),
						"mas_change_af_mtrl_desc");
		// The location line is added only when a location was actually scanned, so a skipped
		// location scan leaves no empty entry.
		if (params.existsAndNotEmpty("storeloc_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"),
					"storeloc_code");
		}
		// The scanned lot is shown as an extra line after the row's own lot, so both values can
		// appear.
		if (params.existsAndNotEmpty("lotno")) {
			scanInfoComponent.addInfo(messageHelper.get("column.lotno"), params.getString("lotno"), "lotno");
		}
		vo.addInfoComponent(scanInfoComponent);

		// Extra material codes for the row get their own block, shown only when the row has any.
		if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
			InfoComponent defineInfo = new InfosComponentHandler().build()
					.setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
					.addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"),
							"mtrl_code_list");
			vo.addInfoComponent(defineInfo);
		}

		// The previous step is whatever step the request came from, so the back button returns to
		// the location, material or lot screen, whichever led here.
		String lastStep = PdaUtils.getCurrentStep(params);
		String currentStep = "input_qty";
		// Next is the same step, so submitting this form always posts back as input_qty, which
		// triggers the save.
		String nextStep = "input_qty";
		String returnStep = "select_change_code";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.addShowButtonComponent(new String[] { "lastButton", "returnButton" });
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the material scan screen, where a code is picked or scanned against the before-change
	 * material selector.
	 */
	private void getPdaHtmlVoByStepMtrlCode(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();

		// The selector code "mas_mtrl_change_mtrl_be" limits choices to before-change materials;
		// the field is required and focused.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("scanMtrlCodeForm")
				.setScanForm("y")
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput",
								new Object[] { messageHelper.get("column.mtrl_code") }))
						.setName("mtrl_code").setSelectorCode("mas_mtrl_change_mtrl_be").setTriggerOverride("enter")
						.setFocus("y").setRequire("y"));
		vo.setFormComponent(formComponent);

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"),
						"mtrl_change_code")
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code");

		DataTable mtrlList = params.getObject("change_mtrl_be_table", DataTable.class);
		DataRow changeMtrlRow = mtrlList.get(0);
		// Sets the group number in params, as the quantity screen does, so the checkMtrl call that
		// follows sees the current group.
		params.setObject("group_no", changeMtrlRow.getObject("group_no"));

		DataRow beAndAf = masMtrlChangeByMtrlService.getMasChangeBeMtrlList(changeMtrlRow);
		DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);
		scanInfoComponent.addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"), "group_no");
		scanInfoComponent
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"),
						"mas_change_be_mtrl_code")
				.addInfo(messageHelper.get("mas.msg.1002"),
						messageHelper.getAsFormat("mas.msg.1003", new Object[] { changeMtrlRow.getNumeric("cmp_qty"),
								changeMtrlRow.getNumeric("uncmp_qty") }),
						"uncmp_qty")
				.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "sku_code")
				.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "lotno")
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"),
						"mas_change_be_mtrl_name")
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"),
						"mas_change_be_mtrl_desc")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_code"), afRow.getString("mtrl_code"),
						"mas_change_af_mtrl_code")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_name"), afRow.getString("mtrl_name"),
						"mas_change_af_mtrl_name")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_desc"), afRow.getString("mtrl_desc"),
						"mas_change_af_mtrl_desc");

		// Only checks that the key exists, so a location that was submitted empty is still listed,
		// with a blank value.
		if (params.exists("storeloc_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"),
					"storeloc_code");
		}
		vo.addInfoComponent(scanInfoComponent);

		if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
			InfoComponent defineInfo = new InfosComponentHandler().build()
					.setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
					.addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"),
							"mtrl_code_list");
			vo.addInfoComponent(defineInfo);
		}

		String lastStep = PdaUtils.getCurrentStep(params);
		String currentStep = "scan_mtrl";
		// Next is declared as scan_lotno, but the dispatch method picks lot or quantity entry from
		// "is_step" after checkMtrl.
		String nextStep = "scan_lotno";
		String returnStep = "select_change_code";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		// When the location checkbox was left unticked, the key is present but null, so a skip
		// button is offered; otherwise the back button leads to the location screen.
		if (params.existsAndIsNull("is_scan_storeloc")) {
			vo.addShowButtonComponent(new String[] { "skipButton" });
		} else {
			vo.addShowButtonComponent(new String[] { "lastButton" });
		}
		// Next and return are shown in both cases and are added after the branch-specific button.
		vo.addShowButtonComponent(new String[] { "nextButton", "returnButton" });
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the lot number scan screen for the first cached row; unlike the material and quantity
	 * screens it does not copy group_no into params.
	 */
	private void getPdaHtmlVoByStepLotno(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();

		// The lot field is not marked required, so an empty enter still posts scan_lotno and
		// leaves the empty lot to checkLotno.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("scanLotnoForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								new Object[] { messageHelper.get("column.lotno") }))
						.setName("lotno").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		vo.setFormComponent(formComponent);

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"),
						"mtrl_change_code")
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code");

		DataTable mtrlList = params.getObject("change_mtrl_be_table", DataTable.class);
		DataRow changeMtrlRow = mtrlList.get(0);

		DataRow beAndAf = masMtrlChangeByMtrlService.getMasChangeBeMtrlList(changeMtrlRow);
		DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);
		scanInfoComponent.addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"), "group_no");
		scanInfoComponent
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"),
						"mas_change_be_mtrl_code")
				.addInfo(messageHelper.get("mas.msg.1002"),
						messageHelper.getAsFormat("mas.msg.1003", new Object[] { changeMtrlRow.getNumeric("cmp_qty"),
								changeMtrlRow.getNumeric("uncmp_qty") }),
						"uncmp_qty")
				.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "sku_code")
				.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "lotno")
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"),
						"mas_change_be_mtrl_name")
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"),
						"mas_change_be_mtrl_desc")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_code"), afRow.getString("mtrl_code"),
						"mas_change_af_mtrl_code")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_name"), afRow.getString("mtrl_name"),
						"mas_change_af_mtrl_name")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_desc"), afRow.getString("mtrl_desc"),
						"mas_change_af_mtrl_desc");
		if (params.existsAndNotEmpty("storeloc_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"),
					"storeloc_code");
		}
		vo.addInfoComponent(scanInfoComponent);

		if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
			InfoComponent defineInfo = new InfosComponentHandler().build()
					.setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
					.addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"),
							"mtrl_code_list");
			vo.addInfoComponent(defineInfo);
		}

		String lastStep = PdaUtils.getCurrentStep(params);
		String currentStep = "scan_lotno";
		// Always heads to quantity entry; scan_lotno is the last check before the quantity is
		// entered.
		String nextStep = "input_qty";
		String returnStep = "select_change_code";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.addShowButtonComponent(new String[] { "lastButton", "returnButton" });
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the location scan screen, the first scanning screen when the start form's location
	 * checkbox was ticked.
	 */
	private void getPdaHtmlVoByStepStoreLoc(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();

		// Location entry is optional ("n"), and together with the skip button this lets the user
		// carry on without a location.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("scannerStorelocCodeForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								new Object[] { messageHelper.get("column.storeloc_code") }))
						.setName("storeloc_code").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep").setRequire("n"));
		vo.setFormComponent(formComponent);

		// Uses the plain info handler rather than the appending one the later screens use for
		// "scanInfo", and adds no location line, since none has been scanned yet.
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"),
						"mtrl_change_code")
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code");

		DataTable mtrlList = params.getObject("change_mtrl_be_table", DataTable.class);
		DataRow changeMtrlRow = mtrlList.get(0);

		DataRow beAndAf = masMtrlChangeByMtrlService.getMasChangeBeMtrlList(changeMtrlRow);
		DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);
		scanInfoComponent.addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"), "group_no");
		scanInfoComponent
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"),
						"mas_change_be_mtrl_code")
				.addInfo(messageHelper.get("mas.msg.1002"),
						messageHelper.getAsFormat("mas.msg.1003", new Object[] { changeMtrlRow.getNumeric("cmp_qty"),
								changeMtrlRow.getNumeric("uncmp_qty") }),
						"uncmp_qty")
				.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "sku_code")
				.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "lotno")
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"),
						"mas_change_be_mtrl_name")
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"),
						"mas_change_be_mtrl_desc")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_code"), afRow.getString("mtrl_code"),
						"mas_change_af_mtrl_code")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_name"), afRow.getString("mtrl_name"),
						"mas_change_af_mtrl_name")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_desc"), afRow.getString("mtrl_desc"),
						"mas_change_af_mtrl_desc");

		vo.addInfoComponent(scanInfoComponent);

		if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
			InfoComponent defineInfo = new InfosComponentHandler().build()
					.setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
					.addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"),
							"mtrl_code_list");
			vo.addInfoComponent(defineInfo);
		}

		String lastStep = PdaUtils.getCurrentStep(params);
		String currentStep = "scan_storeloc";
		// Declares material scan as next; the dispatch method may instead jump to lot or quantity
		// entry when "is_step" says so.
		String nextStep = "scan_mtrl";
		String returnStep = "select_change_code";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		// No back button here, because this is the first scan screen after the list.
		vo.addShowButtonComponent(new String[] { "skipButton", "returnButton" });
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the screen shown after a save: a summary of the last operation plus a timed tip that
	 * sends the user back into the flow.
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();

		// Values come from params after save, including "history_change_qty" for the quantity just
		// posted.
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"))
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
				.addInfo(messageHelper.get("column.group_no"), params.getString("group_no"))
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
				.addInfo(messageHelper.get("column.change_qty"), params.getString("history_change_qty"))
				.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"));
		vo.addInfoComponent(historyInfoComponent);

		// Reloads the before-change rows for the document so the result reflects the save just
		// done.
		DataRow mtrlBeList = masMtrlChangeByMtrlService.getPdaMtrlBeByMtrlList(params);
		DataTable mtrlBeDable = mtrlBeList.getObject("change_mtrl_be_table", DataTable.class);
		String currentStep = "";
		// No rows left means the document has nothing more to change, so the flow goes back to
		// choosing a document.
		if (mtrlBeDable.isEmpty()) {
			List<String> clearsList = new ArrayList<>();
			// Clearing "mtrl_change_code" makes the user pick a new document instead of re-listing
			// the finished one.
			clearsList.add("mtrl_change_code");
			currentStep = "select_change_code";
			// Every step slot is set to the same step so the screen stays put until the tip jumps
			// away.
			vo.addStep(currentStep, currentStep, currentStep, currentStep);
			// The tip closes after 2000 and then jumps to the document choice step.
			vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
					.setMessage(messageHelper.getAsFormat("mas.msg.1005",
							new Object[] { params.getString("mtrl_change_code") }))
					.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setClears(clearsList).setCloseTime(2000));
		} else {

			String message = "";
			// Checks whether the saved group is still in the reloaded list; for example, saving
			// group 2 when the reload returns only groups 1 and 3 gives no match and the
			// mas.msg.1006 message with group 2.
			boolean anyMatch = mtrlBeDable.stream().anyMatch(row -> row.getInt("group_no") == params.getInt("group_no")
			);
			if (anyMatch) {
				message = messageHelper.get("common.ui.pda.operatesuccess");
			} else {
				message = messageHelper.getAsFormat("mas.msg.1006", new Object[] { params.getObject("group_no") });
			}
			// Loops back to the first scan screen of the chosen mode: location scan when the
			// checkbox was "y", otherwise material scan.
			if ("y".equals(params.getString("is_scan_storeloc"))) {
				currentStep = "scan_storeloc";
			} else {
				currentStep = "scan_mtrl";
			}
			vo.addStep(currentStep, currentStep, currentStep, currentStep);
			vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(message)
					.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setCloseTime(2000));
			// Replaces the cached row and info lines on the client so the next loop works on fresh
			// data.
			setUpdateCacheComponent(params, vo);
		}
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Refreshes the client-side cached table and its selected row after a save, and rebuilds the
	 * info lines for that row.
	 */
	private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
		DataTable mtrlList = params.getObject("change_mtrl_be_table", DataTable.class);
		// The first cached row is the row that was just worked on and is matched against the
		// reloaded table.
		DataRow dtRow = mtrlList.get(0);
		// Queries the service a second time, separate from the reload in the end step.
		DataRow mtrlBeList = masMtrlChangeByMtrlService.getPdaMtrlBeByMtrlList(params);
		DataTable mtrlBeDable = mtrlBeList.getObject("change_mtrl_be_table", DataTable.class);

		// With nothing to compare against, no cache update is sent.
		if (mtrlBeDable.isEmpty()) {
			return;
		}

		// Rows are matched on both group number and material code.
		String[] compareColumns = { "group_no", "mtrl_code" };
		// The next line reads the cache component back from vo, so this call is relied on to place
		// one there with the matching row selected.
		PdaUtils.setUpdateCacheComponent(params, "change_mtrl_be_table", true, dtRow, compareColumns, mtrlBeDable, vo);

		// The selected row may be a different row than the one just saved, and every info line
		// below is built from it.
		DataRow changeMtrlRow = vo.getCacheComponent().getSelectRow();
		InfoComponent updateInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"),
						"mtrl_change_code")
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code");

		DataRow beAndAf = masMtrlChangeByMtrlService.getMasChangeBeMtrlList(changeMtrlRow);
		DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);
		updateInfoComponent.addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"),
				"group_no");
		updateInfoComponent
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"),
						"mas_change_be_mtrl_code")
				.addInfo(messageHelper.get("mas.msg.1002"),
						messageHelper.getAsFormat("mas.msg.1003", new Object[] { changeMtrlRow.getNumeric("cmp_qty"),
								changeMtrlRow.getNumeric("uncmp_qty") }),
						"uncmp_qty")
				.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "sku_code")
				.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "lotno")
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"),
						"mas_change_be_mtrl_name")
				.addInfo(messageHelper.get("column.mas_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"),
						"mas_change_be_mtrl_desc")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_code"), afRow.getString("mtrl_code"),
						"mas_change_af_mtrl_code")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_name"), afRow.getString("mtrl_name"),
						"mas_change_af_mtrl_name")
				.addInfo(messageHelper.get("column.mas_change_af_mtrl_desc"), afRow.getString("mtrl_desc"),
						"mas_change_af_mtrl_desc");

		vo.addInfoComponent(updateInfoComponent);

		if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
			InfoComponent defineInfo = new InfosComponentHandler().build()
					.setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
					.addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"),
							"mtrl_code_list");
			vo.addInfoComponent(defineInfo);
		}

		// A new cache component replaces the one set by the utility call, keeping only its
		// selected row.
		CacheComponent cacheComponent = new CacheComponent();
		// Row number "1" keeps the selected row first, matching how every step reads row 0 of the
		// cached table.
		cacheComponent.setRownum("1");
		cacheComponent.setSelectRow(changeMtrlRow);
		// Both flags are "y" so the client refreshes the info lines and the cached table together.
		cacheComponent.setUpdateInfos("y");
		cacheComponent.setUpdateTable("y");
		vo.setCacheComponent(cacheComponent);
	}

	/**
	 * Builds the list screen of before-change material rows for the chosen document; the rows
	 * themselves are loaded from the URL set below.
	 */
	private void getPdaHtmlVoByStepDetailed(DataRow params, DataRow result) {
		TableComponent mtrlBeTableComponent = new TableComponentHandler().build();
		// The table name "change_mtrl_be_table" is the key under which later steps read the
		// selected rows from params.
		mtrlBeTableComponent.setBaseData("table", null, "change_mtrl_be_table");
		mtrlBeTableComponent.addColModel("org_code", "y", null, null);
		mtrlBeTableComponent.addColModel("group_no", "n", null, null);
		mtrlBeTableComponent.addColModel("mtrl_code", "n", null, null);
		mtrlBeTableComponent.addColModel("mtrl_name", "n", null, null);
		mtrlBeTableComponent.addColModel("mtrl_desc", "n", null, null);
		mtrlBeTableComponent.addColModel("cmp_qty", "n", null, null);
		mtrlBeTableComponent.addColModel("uncmp_qty", "n", null, null);
		mtrlBeTableComponent.addColModel("dosage", "n", null, null);
		mtrlBeTableComponent.addColModel("change_qty", "n", null, null);
		mtrlBeTableComponent.addColModel("sku_code", "n", null, null);
		mtrlBeTableComponent.addColModel("sku_name", "n", null, null);
		mtrlBeTableComponent.addColModel("lotno", "n", null, null);
		mtrlBeTableComponent.addColModel("heat_code", "n", null, null);
		mtrlBeTableComponent.addColModel("cast_no", "n", null, null);
		mtrlBeTableComponent.addColModel("frgd_lotno", "n", null, null);
		mtrlBeTableComponent.addColModel("remark", "n", null, null);
		// Blocks moving to the next step while the table is empty, which is what lets later steps
		// read row 0 without a check.
		mtrlBeTableComponent.setNullTableNotToNext("y");
		// Rows are identified by group number, the same value the end step compares after a save.
		mtrlBeTableComponent.addPrimaryKeys(new String[] { "group_no" });

		// The empty-table message is filled with the chosen document code.
		mtrlBeTableComponent
				.setNullDataMessage(messageHelper.getAsFormat("mas.msg.1007", new Object[] { params.getString("mtrl_change_code") }));

		mtrlBeTableComponent.setUrl("/mas/masDisassyManage/getPdaMtrlBeByMtrlList");

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "mtrl_list";
		String nextStep = "scan_storeloc";
		String lastStep = "select_change_code";
		String returnStep = "select_change_code";
		// Both back and return lead to document selection, since this is the first screen after
		// it.
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.addTableComponent(mtrlBeTableComponent);
		// Select-bill here jumps back to document selection, using the target set on that button
		// in the start step.
		vo.addShowButtonComponent(new String[] { "nextButton", "refreshButton", "selectBillButton" });
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the first screen, which collects organization, optional customer, store, material
	 * change document and the location scan choice, and defines every button used later.
	 */
	private void getPdaHtmlVoByStartStep(DataRow dataRow, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgForm")
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
						.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.cust_code"))
						.setName("cust_code").setRequire("n").setSelectorCode("bs_cust"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code"))
						.setName("store_code").setSelectorCode("bs_store"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.mtrl_change_code")).setName("mtrl_change_code")
						.setSelectorCode("mas_mtrl_change"))
				.addComponent(new CheckBoxComponentHandler().build().setBaseData("checkbox", "", "is_scan_storeloc")
						.setRequire("n")
						.addParams("y", messageHelper.get("mas.msg.0569"), "y", messageHelper.get("mas.msg.1030")));
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_change_code";
		String nextStep = "mtrl_list";
		// Next leads to the list screen; back and return both stay on this screen.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		// All buttons are defined once here, mostly hidden; later steps only name the ones they
		// show.
		vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
				.setName("lastButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("selectBillButton").setHide("y")
						.setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_change_code"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("mas.msg.1028"))
						.setName("skipButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setTrigger("click")
						.setAfterToolBtnFn("skipToStep").setSkipToStep("mtrl_list").setHide("y"));
		// Every builder ends this way, writing the built screen and its step into result for the
		// dispatch method to return.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
	}
}
