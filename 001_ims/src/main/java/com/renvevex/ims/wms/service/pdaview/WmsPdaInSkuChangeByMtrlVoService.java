/*
 * Runs a multi-screen handheld flow where the user picks an organisation, store, material and
 * target SKU, then a row from a detail table, then enters a quantity that is submitted through the
 * injected service. execute reads the current step from params and calls a builder that assembles
 * components into a PdaHtmlVo, which PdaUtils.convertToStepVueJsonObj writes into result under a
 * step name. The order is start, select_org, select_detail, scanner. The last two call checkDetail
 * first, and scanner then calls updateLpnQty before the end screen. Later screens read back from
 * params the values earlier screens submitted, such as org_code, mtrl_name and old_lpn_qty.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInSkuChangeByMtrlService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaInSkuChangeByMtrlVoService extends BaseService {
	/**
	 * These step names are also the values PdaUtils.getCurrentStep returns, so a request carrying
	 * SELECT_ORG means the org screen was just submitted and execute answers with the screen that
	 * follows it.
	 */
	public static final String SELECT_ORG = "select_org";
	public static final String SELECT_DETAIL = "select_detail";
	public static final String SCANNER = "scanner";

	@Autowired
	private WmsInSkuChangeByMtrlService wmsInSkuChangeByMtrlService;

	/**
	 * Each case builds the screen after the step named in params. A step value matching no case
	 * leaves result untouched. In both later cases checkDetail runs before anything else, so
	 * whatever it does to params or result happens before the form is built or the quantity is
	 * updated.
	 */
	public void execute(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		switch (currentStep) {
			case "start":
				getSelectOrgForm(params, result);
				break;
			case SELECT_ORG:
				getSelectDetailForm(params, result);
				break;
			case SELECT_DETAIL:
				wmsInSkuChangeByMtrlService.checkDetail(params, result);
				this.getScannerForm(params, result);
				break;
			// checkDetail runs again here, before updateLpnQty, on the request that carries the
			// entered quantity, instead of relying on the check made when the detail row was
			// chosen.
			case SCANNER:
				wmsInSkuChangeByMtrlService.checkDetail(params, result);
				wmsInSkuChangeByMtrlService.updateLpnQty(params, result);
				this.getEndForm(params, result);
				break;
		}
	}

	/**
	 * Builds the screen shown after a successful update: a summary of the row just changed, plus a
	 * dialog that closes after 2000 and then jumps to SELECT_DETAIL. This lets the user pick
	 * another row without filling in the org form again. The summary lists old_lpn_qty as a
	 * string, which is the quantity field's default, next to lpn_qty read as a numeric, which is
	 * the value just submitted.
	 */
	private void getEndForm(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();

		InfoComponent historyInfoComponent = new InfosComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
				.addInfo(messageHelper.get("column.storesub_code"), params.getString("storesub_code"))
				.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"))
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
				.addInfo(messageHelper.get("column.after_change_sku_code"), params.getString("after_change_sku_code"))
				.addInfo(messageHelper.get("column.after_change_sku_name"), params.getString("after_change_sku_name"))
				.addInfo(messageHelper.get("column.lpn_qty"), params.getString("old_lpn_qty"))
				.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"))
				.addInfo(messageHelper.get("wms.msg.0867"), params.getNumeric("lpn_qty"));
		vo.addInfoComponent(historyInfoComponent);

		// Uses the same step list as getSelectDetailForm and is emitted under SELECT_DETAIL, so to
		// execute the end screen counts as the select-detail step.
		vo.addStep(SELECT_ORG, SELECT_DETAIL, SCANNER, SELECT_ORG);
		vo.setDialogComponent(new ScanTipComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess", new Object[0]))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(SELECT_DETAIL)
				.setCloseTime(2000));
		PdaUtils.convertToStepVueJsonObj(result, vo, SELECT_DETAIL, params);
	}

	/**
	 * Builds the quantity screen. The number field is named lpn_qty and starts from old_lpn_qty.
	 * Enter runs submitNextStep. Because the screen is emitted under SCANNER, that submission
	 * reaches the SCANNER case, which calls updateLpnQty.
	 */
	private void getScannerForm(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("")
				.setName("scannerForm")
				.setScanForm("y")
				.addComponent(new NumberComponentHandler()
						.build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{messageHelper.getColumn("lpn_qty")}))
						.setName("lpn_qty")
						.setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep")
						.setDefaultValue(params.getString("old_lpn_qty"))
						.setValueType("n"));
		// Repeats the chosen context so the user can see which row is being changed. Every value
		// comes from params, so each must still be present in the request that reaches this step.
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
				.addInfo(messageHelper.get("column.storesub_code"), params.getString("storesub_code"))
				.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"))
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
				.addInfo(messageHelper.get("column.after_change_sku_code"), params.getString("after_change_sku_code"))
				.addInfo(messageHelper.get("column.after_change_sku_name"), params.getString("after_change_sku_name"))
				.addInfo(messageHelper.get("column.lpn_qty"), params.getString("old_lpn_qty"))
				.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"))
				;
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(SELECT_DETAIL, SCANNER, SCANNER, SELECT_DETAIL);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// returnButton is defined only in getSelectOrgForm. This screen shows it by name, so the
		// two names must stay the same.
		vo.addShowButtonComponent(new String[]{"returnButton"});
		PdaUtils.convertToStepVueJsonObj(result, vo, SCANNER, params);
	}


	/**
	 * Builds the detail-table screen. The rows are not built here: the table fetches them from the
	 * URL below, and the column names added here are the keys read from each row.
	 */
	private void getSelectDetailForm(DataRow params, DataRow result) {
		TableComponent tableComponent = new TableComponentHandler().build();
		tableComponent.setBaseData("table", null, "detailtable");
		tableComponent.addColModel("org_code", "y", null, null);
		tableComponent.addColModel("lpn_id", "y", null, null);
		tableComponent.addColModel("lpn_qty", "n", null, null);
		tableComponent.addColModel("lotno", "n", null, null);
		tableComponent.addColModel("sku_code", "n", null, null);
		tableComponent.addColModel("storesub_code", "n", null, null);
		tableComponent.addColModel("storeloc_code", "n", null, null);
		// This endpoint supplies the table rows, so a column added above only shows data if the
		// endpoint's rows carry a field of that name.
		tableComponent.setUrl("/wms/wmsStockManageAttr/pdaInSkuChange/byMtrl/selectDetail");
		tableComponent.setNullTableNotToNext("y");

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(SELECT_ORG, SELECT_DETAIL, SCANNER, SELECT_ORG);
		vo.addTableComponent(tableComponent);
		// All three buttons are defined in getSelectOrgForm and are only made visible here.
		// selectOrgButton jumps back to SELECT_ORG, so the user can change org, store, material or
		// SKU.
		vo.addShowButtonComponent(new String[]{"selectOrgButton", "nextButton", "refreshButton"});
		PdaUtils.convertToStepVueJsonObj(result, vo, SELECT_DETAIL, params);
	}

	/**
	 * Builds the first screen. The org selector defaults to
	 * authorityHelper.getDefOrgCode("select"). The four hidden, optional text boxes (mg_type,
	 * mtrl_name, mtrl_desc, after_change_sku_name) are submitted with the form, so later screens
	 * can show those values from params without looking them up.
	 */
	private void getSelectOrgForm(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("")
				.setName("selectOrgForm")
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.store_code"))
						.setName("store_code")
						.setSelectorCode("bs_store_4_authority"))
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.mtrl_code"))
						.setName("mtrl_code")
						.setSelectorCode("bs_mtrl"))
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.after_change_sku_code"))
						.setName("after_change_sku_code")
						.setSelectorCode("bs_mtrl_sku_hd"))
				.addComponent(new TextBoxComponentHandler()
						.build()
						.setName("mg_type")
						.setHide("y")
						.setRequire("n")
						.setValueType("n"))
				.addComponent(new TextBoxComponentHandler()
						.build()
						.setName("mtrl_name")
						.setHide("y")
						.setRequire("n"))
				.addComponent(new TextBoxComponentHandler()
						.build()
						.setName("mtrl_desc")
						.setHide("y")
						.setRequire("n"))
				.addComponent(new TextBoxComponentHandler()
						.build()
						.setName("after_change_sku_name")
						.setHide("y")
						.setRequire("n"))
				;
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(SELECT_ORG, SELECT_ORG, SCANNER, SELECT_ORG);
		vo.setFormComponent(formComponent);
		// Defines all four buttons, but only nextButton is visible on this screen. Later screens
		// reveal the others by name through addShowButtonComponent, so renaming a button here
		// needs the same change in those calls.
		vo.addButtonComponent(new ButtonComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.pda.nextstep"))
				.setName("nextButton")
				.setHide("n"))
				.addButtonComponent(new ButtonComponentHandler()
						.build()
						.setLabel(messageHelper.get("common.ui.pda.refresh"))
						.setName("refreshButton")
						.setHide("y"))
				.addButtonComponent(new ButtonComponentHandler()
						.build()
						.setLabel(messageHelper.get("wms.msg.0853"))
						.setName("selectOrgButton")
						.setHide("y")
						.setTrigger("click")
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep(SELECT_ORG))
				.addButtonComponent(new ButtonComponentHandler()
						.build()
						.setLabel(messageHelper.get("common.ui.pda.return"))
						.setName("returnButton")
						.setHide("y"));
		// Emitted under SELECT_ORG, so submitting this form reaches execute with that step and the
		// detail-table screen is built.
		PdaUtils.convertToStepVueJsonObj(result, vo, SELECT_ORG, params);
	}

}
