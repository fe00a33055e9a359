/*
 * Drives a handheld-terminal stock transfer as a chain of request steps, each of which validates
 * the submitted form through WmsAllotNotByMtrlService and answers with the next screen. saveByMtrl
 * reads the current step from the request, runs the matching check or save, and then calls one
 * builder that assembles a PdaHtmlVo of form, info, table, dialog and button components. The
 * builder converts that VO into the result row through PdaUtils.convertToStepVueJsonObj. State
 * between steps travels only in the request DataRow: the organisations, the source and target
 * stores, the optional target location, the selected stock row and the quantity. The main path
 * runs through the store selection, the code scan, the stock row choice and the quantity, then
 * loops back to scanning; an optional branch binds a fixed target location first.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotNotByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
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

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless apart from the injected service, so each call depends only on what the terminal posts
 * back in params.
 */
public class WmsPdaAllotNotByMtrlVoService extends BaseService{
	/**
	 * Every validation and the final save go through this service; the builders here only read
	 * what those calls leave in params.
	 */
	@Autowired
	private WmsAllotNotByMtrlService wmsAllotNotByMtrlService;

	/**
	 * @Description: 移库保存
	 */
	public DataRow saveByMtrl(final DataRow params, final DataRow result) {
		// The step name comes from the posted form, so each screen must send the step the client
		// was told to be on.
		String currentStep = PdaUtils.getCurrentStep(params);
		// Both flags are set on every request before dispatch, so every service check in the
		// switch sees them.
		params.setString("is_check_user_mtrl_power_allot", "y");
		params.setObject("src_allot_type", 3);
		try {
			// Each case validates first and builds the screen second, so a failed check never
			// renders the next screen.
			switch(currentStep) {
				case "start":	
					this.getPdaHtmlVoToStartStep(params, result);
					break;
				case "select_to_stock":
                    // Validates the organisation and store choices posted from the start form
                    // before the scan screen is shown.
                    this.wmsAllotNotByMtrlService.checkToStock(params);
                    this.getPdaHtmlVoByStepScanCode(params, result);
                    break;
				case "to_bind_storeloc":
					this.getPdaHtmlVoByStepToBindStorelc(params, result);
					break;
				case "scan_code":
				case "scan_code_last":
                    // The scan check reads store_code, so the source store is copied into it; this
                    // limits the scan to stock in that store.
                    params.setString("store_code", params.getString("src_store_code"));
                    wmsAllotNotByMtrlService.checkStepScanCode(params);
                    this.getPdaHtmlVoToStepStockMtrlTable(params,result);
                    break;
				case "bind_to_storeloc":
					wmsAllotNotByMtrlService.checkToStoreloc(params);
					// Marks that a previous step exists before the scan screen is rebuilt after a
					// location bind.
					params.setString("have_last", "y");
					this.getPdaHtmlVoByStepScanCode(params, result);
					break;
				case "select_stock_mtrl_table":
                    wmsAllotNotByMtrlService.checkStockMtrl(params);
                    this.getPdaHtmlVoToStepScanNumber(params, result);
                    break;
				case "in_number":
                    // Validation runs before the save, so a rejected quantity stops the step and
                    // nothing is written.
                    this.wmsAllotNotByMtrlService.checkBeforeSave(params);
                    this.wmsAllotNotByMtrlService.saveNotAllotNotByMtrl(params);
                    // The success screen reads bs_lpn_stock and allot_qty from params, so it must
                    // follow the save.
                    this.getPdaHtmlVoToStepScanMtrlEnd(params, result);
                    break;
				default:
					break;
			}
		}catch(ClientConfirmException e){
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		return result;
	}


    /**
     * Builds the code scan screen, which also offers the bind-location checkbox. The step becomes
     * scan_code_last when binding is on, so later screens know to show the target location and the
     * back button.
     */
    protected void getPdaHtmlVoByStepScanCode(final DataRow params,final DataRow result) {
		// Binding counts as on only when the flag is present and exactly "y"; missing, empty or
		// any other value means off.
		boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && 
				"y".equals(params.getString("bind_storeloc"));
		// Pre-ticks the checkbox to match the current state, so the choice survives the round trip
		// to this screen.
		String def = isForBindStoreloc ? "y" : "n";
        final PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
        		.setScanForm("y")
        		.addComponent(new TextBoxComponentHandler().build()
        				.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{this.messageHelper.get("wms.msg.0319")}))
        				.setName("scan_code").setRequire("y")
        				.setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep"));
        formComponent.addComponent(new CheckBoxComponentHandler().build().setName("bind_storeloc").setLabel("").setRequire("n")
        		.addParams("y", this.messageHelper.get("wms.msg.0510"), def));
        // The header repeats the choices from the start step so the operator can confirm them
        // while scanning.
        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        scanInfoComponent.addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.src_store_code"), params.getString("src_store_code"), "src_store_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.src_store_name"), params.getString("src_store_name"), "src_store_name");
        // The target organisation is listed only when the flag is not "y", including when the flag
        // is missing.
        if (!"y".equals(params.getString("is_org_code_eq"))) {
            scanInfoComponent.addInfo(this.messageHelper.get("column.to_org_code"), params.getString("to_org_code"), "to_org_code");
        }
        scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_code"), params.getString("to_store_code"), "to_store_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_name"), params.getString("to_store_name"), "to_store_name");
        if(isForBindStoreloc) {
        	scanInfoComponent.addInfo(this.messageHelper.get("column.wms_to_storeloc_code"), params.getString("to_storeloc_code"), "to_storeloc_code");
        }
        vo.addInfoComponent(scanInfoComponent);
		String currStep = isForBindStoreloc?"scan_code_last":"scan_code";
        // The first argument is whatever step the client posted, so the step model keeps track of
        // the screen it came from.
        vo.addStep(PdaUtils.getCurrentStep(params), currStep, "select_lpn_stock_table", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        // Must follow addStep, because setButtonComponent picks its buttons from the step model's
        // current step.
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, params);
    }


	/**
	 * Wraps the service's stock rows under wms_stock_mtrl_dt_table, the same key the stock table
	 * component and the quantity step read.
	 */
	public DataRow getWmsStockMtrlDtByMtrl(final DataRow params) {
		final DataRow result = DataRowImpl.create();
        result.setObject("wms_stock_mtrl_dt_table", this.wmsAllotNotByMtrlService.getDsStockTable(params));
        return result;
	}
	
    /**
     * Builds the screen where a target location is scanned. Its checkbox is always pre-ticked,
     * because reaching this screen means binding was chosen.
     */
    private void getPdaHtmlVoByStepToBindStorelc(final DataRow params,final DataRow result) {
        final PdaHtmlVo vo = new PdaHtmlVo();
        InputComponent inputComponent = new TextBoxComponentHandler().build()
        		.setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
        inputComponent.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{this.messageHelper.get("column.wms_to_storeloc_code")}))
        		.setName("to_storeloc_code");
        inputComponent.setRequire("y");
        // The step model is fixed to bind_to_storeloc, matching the case in saveByMtrl that checks
        // the scanned location.
        vo.addStep("scan_code", "bind_to_storeloc", "scan_code_last", "select_to_stock");
        FormComponent formComponent = new FormComponentHandler().build().setName("storelocBindForm")
        		.setScanForm("y").addComponent(inputComponent);
        formComponent.addComponent(new CheckBoxComponentHandler().build().setName("bind_storeloc").setLabel("").setRequire("n")
        		.addParams("y", this.messageHelper.get("wms.msg.0510"), "y"));
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        scanInfoComponent.addInfo(this.messageHelper.get("column.org_code"), 
        		params.getString("org_code"), "org_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.src_store_code"), 
        		params.getString("src_store_code"), "src_store_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.src_store_name"), 
        		params.getString("src_store_name"), "src_store_name");
        // Same rule as the scan screen: the target organisation is hidden only when the flag
        // equals "y".
        if (!"y".equals(params.getString("is_org_code_eq"))) {
        	scanInfoComponent.addInfo(this.messageHelper.get("column.to_org_code"), 
            		params.getString("to_org_code"), "to_org_code");
		}
    	scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_code"), 
    			params.getString("to_store_code"), "to_store_code");
    	scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_name"), 
    			params.getString("to_store_name"), "to_store_name");
    	vo.addInfoComponent(scanInfoComponent);
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo,params);
        PdaUtils.convertToStepVueJsonObj(result, vo, "bind_to_storeloc", params);
    }

    /**
     * Builds the result after a save: a success dialog that sends the client back to scanning,
     * plus a summary of the transfer just saved.
     */
    private void getPdaHtmlVoToStepScanMtrlEnd(final DataRow params, final DataRow result) {
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "in_number";
		String nextStep = "scan_code";
		// With binding on, the loop returns to scan_code_last and the back button is also shown;
		// otherwise only the store button is shown.
		if(params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
			nextStep = "scan_code_last";
			vo.addShowButtonComponent(new String[]{"select_to_stock", "lastButton"});
		}else {
			vo.addShowButtonComponent(new String[]{"select_to_stock"});
		}
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_to_stock");
        // nextStep is passed as the dialog's skip target, so closing the dialog jumps straight to
        // the next scan.
        this.setSuccessDialogComponent(params, nextStep, vo);
        this.setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the summary of the last transfer from params after the save. It expects bs_lpn_stock
     * to hold the stock row and org_code to be non-null. The material code is taken from that
     * stock row and then looked up in bs_mtrl for the organisation.
     */
    private void setHistoryInfoComponent(final DataRow params, final PdaHtmlVo vo) {
		final DataRow lpnStockDataRow = params.getObject("bs_lpn_stock", DataRow.class);
		final DataRow mtrlParams = DataRowImpl.create();
		mtrlParams.setString("mtrl_code", lpnStockDataRow.getString("mtrl_code"));
		mtrlParams.setString("org_code", params.getString("org_code"));
		// Loads the material row for its name and description; checkHelper resolves it from the
		// code and the organisation.
		final DataRow mtrlDataRow = this.checkHelper.checkData("bs_mtrl", mtrlParams, 0L);
		final InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
				.addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(this.messageHelper.get("column.src_store_code"), params.getString("src_store_code"), "src_store_code")
				.addInfo(this.messageHelper.get("column.src_store_name"), params.getString("src_store_name"), "src_store_name");
		// Unlike the other screens, this compares the two organisation codes directly instead of
		// reading is_org_code_eq. A null org_code here throws NullPointerException.
		if (!params.getString("org_code").equals(params.getString("to_org_code"))) {
			historyInfoComponent.addInfo(this.messageHelper.get("column.to_org_code"), params.getString("to_org_code"), "to_org_code");
		}
		historyInfoComponent.addInfo(this.messageHelper.get("column.to_store_code"), params.getString("to_store_code"), "to_store_code");
		historyInfoComponent.addInfo(this.messageHelper.get("column.to_store_name"), params.getString("to_store_name"), "to_store_name");
        if(params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
        	// Uses getStringOrBlank so a missing location still fills the row.
        	historyInfoComponent.addInfo(this.messageHelper.get("column.wms_to_storeloc_code"), 
        			PdaUtils.getStringOrBlank(params, "to_storeloc_code"), "to_storeloc_code");
        }
        // Formats the quantity without trailing zeros: 5.000 shows as "5", 1.50 as "1.5".
        // toPlainString keeps 100 as "100" instead of the 1E+2 that stripTrailingZeros alone would
        // print.
        historyInfoComponent.addInfo(this.messageHelper.get("column.allot_qty"), params.getNumeric("allot_qty").stripTrailingZeros().toPlainString(), "allot_qty");
        historyInfoComponent.addInfo(this.messageHelper.get("column.mtrl_code"), mtrlDataRow.getString("mtrl_code"), "mtrl_code").addInfo(this.messageHelper.get("column.mtrl_name"), mtrlDataRow.getString("mtrl_name"), "mtrl_name").addInfo(this.messageHelper.get("column.mtrl_desc"), mtrlDataRow.getString("mtrl_desc"), "mtrl_desc");
        vo.addInfoComponent(historyInfoComponent);
    }

    /**
     * Adds the success dialog. Its skip target is the step named in the third parameter, and it
     * lists the input to clear when the client returns there.
     */
    private void setSuccessDialogComponent(final DataRow params, final String currentStep, final PdaHtmlVo vo) {
    	String defaultClearInputName = "";
    	// Scan steps clear scan_code and the bind step clears to_storeloc_code; any other step
    	// leaves the clear name empty.
    	switch(currentStep) {
    		case "scan_code":
    		case "scan_code_last":
    			defaultClearInputName = "scan_code";
    			break;
    		case "bind_to_storeloc":
    			defaultClearInputName = "to_storeloc_code";
    			break;
    		default:
    			break;
    	}
        // The temp data is carried back with the skip, so the organisation, the binding flag and
        // the bound location stay in place for the next cycle without being entered again.
        final Params tempData = new Params();
        tempData.setString("org_code", params.getString("org_code"));
        tempData.setString("bind_storeloc", params.getString("bind_storeloc"));
        // Only a value of exactly "y" rewrites the flag and carries the location along; otherwise
        // the flag is copied over as posted.
        final boolean isBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"));
        if (isBindStoreloc) {
            tempData.setString("bind_storeloc", "y");
            tempData.setString("to_storeloc_code", params.getString("to_storeloc_code"));
        }
        vo.setDialogComponent(new ScanTipComponentHandler().build().setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
        		.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
        		.addClearComponent(new String[]{defaultClearInputName}).setTempData(tempData));
    }
    
    /**
     * Builds the screen that lists stock rows for the scanned code. The rows are fetched from the
     * table's URL, not placed in the result.
     */
    private void getPdaHtmlVoToStepStockMtrlTable(final DataRow params, final DataRow result) {
    	TableComponent stockMtrlDtTable = new TableComponentHandler().build().setName("wms_stock_mtrl_dt_table")
        		.setLabel(this.messageHelper.get("wms.msg.0535"))
        		.addColModel("lpn_id", "y", null, null)
        		.addColModel("store_code", "n", null, null)
        		.addColModel("storeloc_code", "n", null, null)
        		.addColModel("mtrl_code", "n", null, null)
        		.addColModel("lpn_qty", "n", null, null)
        		.addColModel("lotno", "n", null, null)
        		.addColModel("sku_code", "n", null, null)
        		.addColModel("sku_name", "n", null, null)
        		.addColModel("fifo_date", "n", null, null)
        		.addColModel("mtrl_name", "n", null, null)
        		.addColModel("mtrl_desc", "n", null, null).setNullTableNotToNext("y").setNullDataMessage(this.messageHelper.get("wms.msg.0050"))
        		.setUrl("wms/wmsAllotManage/pdaAllot/getWmsNotAllotStockMtrlDtByMtrl");
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_stock_mtrl_table";
        // The next step is in_number, matching the quantity case that follows selection in
        // saveByMtrl.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "in_number", "select_to_stock");
        vo.addTableComponent(stockMtrlDtTable);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the quantity screen for the stock row chosen on the table screen. It reads only the
     * first row of wms_stock_mtrl_dt_table, so that table must hold at least one row.
     */
    private void getPdaHtmlVoToStepScanNumber(final DataRow params, final DataRow result) 
    {
        final DataTable selectMtrlDtTable = params.getObject("wms_stock_mtrl_dt_table", DataTable.class);
        final DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        final PdaHtmlVo vo = new PdaHtmlVo();
        // The default quantity is the whole row's quantity, so pressing enter moves the full
        // amount.
        InputComponent inputComponent = new NumberComponentHandler().build().setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{this.messageHelper.get("column.allot_qty")}))
                .setName("allot_qty").setDefaultValue(selectMtrlDtRow.getString("lpn_qty"))
                .setFocus("y").setTriggerOverride("enter").setTrigger("enter")
                .setAfterToolBtnFnOverride("submitNextStep").setRequire("y");
        String nextStep = "scan_code";
        boolean isBindToStoreloc = params.existsAndNotEmpty("bind_storeloc") && 
				"y".equals(params.getString("bind_storeloc"));
        if(isBindToStoreloc) {
        	nextStep = "scan_code_last";
        }
    	// The scan step is passed both before and after in_number, so going back and going forward
    	// from this screen both lead to scanning.
    	vo.addStep(nextStep, "in_number", nextStep, "select_to_stock");
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
        		.setScanForm("y").addComponent(inputComponent);
        vo.setFormComponent(formComponent);
        // The shared header carries the stores, the organisations and, when binding, the target
        // location; the lines below add details from the chosen row.
        InfoComponent scanInfoComponent = this.getInfoComponent(params, result, vo, isBindToStoreloc);
        scanInfoComponent.addInfo(this.messageHelper.get("wms.msg.0536"), selectMtrlDtRow.getString("lpn_qty"), "lpn_qty");
        // Lot and SKU are appended only when the row has them, so rows without them show no empty
        // lines.
        if (selectMtrlDtRow.existsAndNotEmpty("lotno")) {
            scanInfoComponent.appendScanInfo(this.messageHelper.get("column.lotno"), selectMtrlDtRow.getString("lotno"), "lotno");
        }
        if (selectMtrlDtRow.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.appendScanInfo(this.messageHelper.get("column.sku_code"), selectMtrlDtRow.getString("sku_code"), "sku_code");
        }
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo,params);
        PdaUtils.convertToStepVueJsonObj(result, vo, "in_number", params);
    }

    /**
     * Builds the header for the quantity screen from params and the first selected stock row.
     */
    private InfoComponent getInfoComponent(final DataRow params, final DataRow result, final PdaHtmlVo vo,final boolean isForBindStoreloc) {
		final DataTable selectMtrlDtTable = params.getObject("wms_stock_mtrl_dt_table", DataTable.class);
		final DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		final InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(this.messageHelper.get("column.src_store_code"), params.getString("src_store_code"), "src_store_code")
				.addInfo(this.messageHelper.get("column.src_store_name"), params.getString("src_store_name"), "src_store_name");
		// Here the target organisation is shown only when the flag equals "n"; a missing flag
		// hides it, unlike the scan screens.
		if("n".equals(params.getString("is_org_code_eq"))) {
			scanInfoComponent.addInfo(this.messageHelper.get("column.to_org_code"), 
			params.getString("to_org_code"), "to_org_code");
		}
		scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_code"), 
		params.getString("to_store_code"), "to_store_code");
		scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_name"), 
		params.getString("to_store_name"), "to_store_name");
		if(isForBindStoreloc) {
			scanInfoComponent.addInfo(this.messageHelper.get("column.wms_to_storeloc_code"), 
					params.getString("to_storeloc_code"), "to_storeloc_code");
		}
		// The source location and material code come from the selected row, not from params, so
		// they show what was actually picked.
		scanInfoComponent.addInfo(this.messageHelper.get("column.storeloc_code"), 
		selectMtrlDtRow.getString("storeloc_code"), "storeloc_code");
		scanInfoComponent.addInfo(this.messageHelper.get("column.mtrl_code"), 
		selectMtrlDtRow.getString("mtrl_code"), "mtrl_code");
		return scanInfoComponent;
	}

    /**
     * Builds the first form, where the operator picks the organisations and the source and target
     * stores. Both organisation selectors default to the user's default organisation.
     */
    private void getPdaHtmlVoToStartStep(final DataRow params, final DataRow result) {
    	FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("pdaform").setScanForm("n")
    			.addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.org_code")).setName("org_code")
    					.setDefaultValue(this.authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
    			.addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.src_store_code")).setName("src_store_code").setSelectorCode("bs_store"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.to_org_code")).setName("to_org_code")
						.setDefaultValue(this.authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.to_store_code")).setName("to_store_code").setSelectorCode("bs_store"));
        final PdaHtmlVo vo = new PdaHtmlVo();
        // The screen is labelled select_to_stock because its submit is handled by the
        // select_to_stock case, which runs checkToStock.
        final String currentStep = "select_to_stock";
        String nextStep = "scan_lpn";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    
    
    /**
     * Sets the buttons for the step recorded in the VO's step model. Only select_to_stock creates
     * the six button definitions, all hidden except the next button. Every other step just names
     * the buttons to reveal, so the buttons created on that first screen must stay available on
     * the client.
     */
    private void setButtonComponent(final PdaHtmlVo vo, final DataRow params) 
    {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_to_stock": {    
            	// The store button skips back to select_to_stock, letting the operator change the
            	// stores at any point in the loop.
            	vo.addButtonComponent(new ButtonComponentHandler().build()    		
                        .setLabel(this.messageHelper.get("wms.msg.0542")).setName("select_to_stock".toString())
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_to_stock"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                								.setLabel(this.messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
		                .addButtonComponent(new ButtonComponentHandler().build()
		                        .setLabel(this.messageHelper.get("common.ui.pda.return")).setName("returnButton")
                        .setHide("y")).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(this.messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                		.addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.skip")).setName("skipButton").setHide("y"))
 								.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(this.messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"));
                break;
            }
           	case "bind_to_storeloc":
           		vo.addShowButtonComponent(new String[]{"select_to_stock"});
                break;
            case "scan_code_last":
            case "scan_code":{
				vo.addShowButtonComponent(new String[]{"select_to_stock"});
        		// Because && binds tighter than ||, a posted to_storeloc_code alone enables the
        		// back button. For example, an empty flag with location A01 still counts as
        		// binding.
        		final boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && 
        				"y".equals(params.getString("bind_storeloc"))
        				|| params.existsAndNotEmpty("to_storeloc_code");
        		if(isForBindStoreloc) {
        			vo.addShowButtonComponent(new String[]{"lastButton"});
        		}
                break;
            }
            case "in_number": {
            	// After a save the operator may go back or change the stores, but no next button
            	// is shown because the dialog drives the loop.
            	vo.addShowButtonComponent(new String[]{"lastButton", "select_to_stock"});
                break;
            }
            case "select_stock_mtrl_table":
                // The table screen needs next to confirm a row and back to rescan.
                vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});
                break;
            default:
                break;
        }
    }

}
