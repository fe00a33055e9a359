/*
 * Builds the PDA screens for splitting a mixed LPN as a four-step flow: organization selection,
 * LPN scan, a selectable list of the LPN's mixed contents, and a success screen. One entry method
 * reads the current step from the request row. It runs the matching check or save through the
 * split service and then fills the same response row with the next page. Each page builder sets
 * its step chain (last, current, next, return), forms, tables, info blocks and buttons on a
 * PdaHtmlVo, then converts it into the response. The request row carries state between steps: the
 * start step writes org_code and the skip flag into it, and the end page reads tables and lists
 * from it.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.othermanage.SmtMixLpnSplitService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageHelper, authorityHelper and checkHelper come from BaseService, and the only fields
 * declared here are injected services, so each call works only on the param and ajaxData rows it
 * is handed.
 */
public class SmtPdaMixLpnSplitVoService extends BaseService {

	/**
	 * Checks the scanned LPN and the selection before saving, and writes the split to the
	 * database.
	 */
	@Autowired
	private SmtMixLpnSplitService smtMixLpnSplitService;
	/**
	 * Turns the numeric lpn_mp_stat code into its display name on the success screen.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	/**
	 * Dispatches on the step the client submitted and returns the same ajaxData row the page
	 * builders filled; an unknown step returns it untouched.
	 */
	public DataRow getPdaHtmlVoByStepSplit(DataRow param,DataRow ajaxData) {
	    String currentStep = PdaUtils.getCurrentStep(param);
		switch (currentStep) {
        case "start":
            getPdaHtmlVoByStartStep(param,ajaxData);
            // With a single permitted org the start step renders nothing and rewrites current_step
            // to select_org_code, so this recursive call dispatches again and sends the scan page
            // straight away.
            if(PdaUtils.isSkipSelectOrgStepToNext(param)) {
                getPdaHtmlVoByStepSplit(param, ajaxData);
            }
            break;
        case "select_org_code":
            getPdaHtmlVoByStepScanLpn(param, ajaxData);
            break;
        case "scan_lpn":
            // The scanned LPN is checked before the list page is built.
            smtMixLpnSplitService.checkLpn(param);
            getPdaHtmlVoByStepLpnList(param, ajaxData);
            break;
        case "lpn_list":
            // Check, then save, then the end page, which reads mes_mo_lpn_mix_table, no_split_list
            // and slp_list from param; those must be present by the time it runs.
            smtMixLpnSplitService.checkBeforeSave(param);
            smtMixLpnSplitService.insertDb(param);
            getPdaHtmlVoByStepEnd(param, ajaxData);
            break;
		default:
			break;
		}
		return ajaxData;
	}

    /**
     * Keeps lpn_list as the current step and shows a tip that skips back to scan_lpn after a close
     * time of 2000, clearing the scan_lpn field. It also lists the processed LPN, the rows left
     * unsplit and the split result.
     */
    private void getPdaHtmlVoByStepEnd(DataRow param,DataRow ajaxData) {
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        String currentStep = "lpn_list";
        String nextStep = "lpn_list";
        String returnStep = "select_org_code";
        List<String> clearsList = new ArrayList<>();
        clearsList.add("scan_lpn");
        htmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
        htmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn").setCloseTime(2000).setClears(clearsList));

        DataTable mesMoLpnMixTable = param.getObject("mes_mo_lpn_mix_table", DataTable.class);
        // Row 0 is taken as the processed LPN, so the table must hold at least one row.
        DataRow lpnMixRow = mesMoLpnMixTable.get(0);

        DataTable noSplitList = param.getObject("no_split_list", DataTable.class);
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), param.getString("org_code"))
                .addInfo(messageHelper.get("column.lpn"), lpnMixRow.getString("lpn"))
                .addInfo(messageHelper.get("column.mtrl_code"), lpnMixRow.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat",lpnMixRow.getInt("lpn_mp_stat")))
                .addInfo(messageHelper.get("column.smt_total_remain_qty"), lpnMixRow.getNumeric("remain_qty"));
        htmlVo.addInfoComponent(historyInfoComponent);

        DialogComponent dialogComponent = new ScanTipComponentHandler().build().setTag("scanTip").setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn").setCloseTime(2000).setClears(clearsList);
        Params printData = new Params();
        // print_split is the checkbox from the list page; only the value "y" requests printing.
        String printTypes = param.getString("print_split");
        if(param.existsAndNotEmpty("print_split") && "y".equals(printTypes)) {
            printData.setString("slp_list",param.getString("slp_list"));
        }
        // Example: print_split "y" puts slp_list into printData, which makes it non-empty, so
        // check_type is added and the dialog runs pda_print afterwards. Any other value leaves
        // printData empty, and no print data is attached.
        if(!printData.isEmpty()) {
            printData.setLong("check_type", 512L);
            dialogComponent.setPrintData(printData).setAfterDialogFn("pda_print");
        }
        htmlVo.setDialogComponent(dialogComponent);

        InfoComponent noSplitInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("smt.msg.0320")).setName("historyInfo");
        // Every unsplit row adds three lines to one shared info block; two rows give six lines,
        // ordered lpn, material code and remaining quantity for each row.
        for (DataRow dataRow : noSplitList.getRows()) {
            noSplitInfoComponent
                .addInfo(messageHelper.get("column.lpn"), dataRow.getString("lpn"))
                .addInfo(messageHelper.get("column.mtrl_code"), dataRow.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.remain_qty"), dataRow.getString("remain_qty"))
            ;
        }
        htmlVo.addInfoComponent(noSplitInfoComponent);

        // slp_list is shown as a single line with no label.
        InfoComponent splitInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("smt.msg.0321")).setName("historyInfo")
                .addInfo(null, param.getString("slp_list"))
        ;
        htmlVo.addInfoComponent(splitInfoComponent);
        PdaUtils.convertToStepVueJsonObj(ajaxData, htmlVo, currentStep, param);
    }

    /**
     * Builds the page where the user picks rows to split and decides whether to print.
     */
    private void getPdaHtmlVoByStepLpnList(DataRow param,DataRow ajaxData) {
        FormComponent formComponent = new FormComponentHandler().build();
        CheckBoxComponent radioComponent = new CheckBoxComponentHandler().build();
        // The checkbox is named print_split and its only option value is "y", which is exactly
        // what the end page tests.
        radioComponent.setBaseData("checkbox", null, "print_split");
        radioComponent.addParams("y",messageHelper.get("smt.msg.0317"));
        formComponent.addComponent(radioComponent);

        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        // Bound to mes_mo_lpn_mix_table, the same name the end page reads back from param.
        smdRecTableComponent.setBaseData("table", null, "mes_mo_lpn_mix_table");
        smdRecTableComponent.addColModel("lpn","n",null,null);
        smdRecTableComponent.addColModel("remain_qty","n",null,null);
        smdRecTableComponent.addColModel("mtrl_code","n",null,null);
        smdRecTableComponent.addColModel("lotno","n",null,null);
        smdRecTableComponent.addColModel("sku_code","n",null,null);
        smdRecTableComponent.addColModel("mtrl_name","n",null,null);
        smdRecTableComponent.addColModel("mtrl_desc","n",null,null);
        smdRecTableComponent.addColModel("mn_inc","n",null,null);
        // Several rows can be selected, and the rows are loaded from the URL set below.
        smdRecTableComponent.setMultiSelect("y");
        smdRecTableComponent.setUrl("/smt/smtOtherManage/cheLpnAndMixList");
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        String nextStep = "lpn_list";
        String currentStep = "lpn_list";
        String returnStep = "select_org_code";
        htmlVo.setFormComponent(formComponent);
        htmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
        htmlVo.addTableComponent(smdRecTableComponent);
        // setButtonComponent reads the current step from htmlVo, so it must run after addStep.
        setButtonComponent(htmlVo,param);
        PdaUtils.convertToStepVueJsonObj(ajaxData, htmlVo, currentStep, param);
    }

    /**
     * Pressing enter in the scan_lpn box submits to the next step, where the entry method checks
     * the value before the list is shown.
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow param,DataRow ajaxData) {
        FormComponent formComponent =
                new FormComponentHandler().build()
                        .setLabel("")
                        .setName("lpnForm")
                        .setScanForm("y")
                        .addComponent(new TextBoxComponentHandler().build().setLabel(
                                messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                        messageHelper.get("common.ui.pda.lpnqrcode"))).setName("scan_lpn").setFocus("y")
                                .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // Shows which org the scan applies to.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), param.getString("org_code"));

        PdaHtmlVo htmlVo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_lpn";
        String nextStep = "lpn_list";
        String returnStep = "select_org_code";
        htmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
        htmlVo.setFormComponent(formComponent);
        htmlVo.addInfoComponent(scanInfoComponent);
        setButtonComponent(htmlVo,param);
        PdaUtils.convertToStepVueJsonObj(ajaxData, htmlVo, currentStep, param);
    }

    /**
     * With exactly one permitted org, this branch fills org_code, validates it and sets the skip
     * flag. It also moves current_step and next_step to select_org_code without rendering
     * anything, and the caller then dispatches again. Any other count, including zero, renders a
     * selector that defaults to the user's default org. All four step names are select_org_code
     * there, so the page stays put until it is submitted.
     */
    private void getPdaHtmlVoByStartStep(DataRow param, DataRow ajaxData) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            param.setString("select_org_skip_to_next", "y");
            param.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", param, 3L);
            param.setString("current_step", "select_org_code");
            param.setString("next_step", "select_org_code");
        } else {
            FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectBillForm")
                    .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code")
                            .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                            .setSelectorCode("ims_org"));
            PdaHtmlVo htmlVo = new PdaHtmlVo();
            String currentStep = "select_org_code";
            htmlVo.addStep(currentStep, currentStep, currentStep, currentStep);
            htmlVo.setFormComponent(formComponent);
            this.setButtonComponent(htmlVo, param);
            PdaUtils.convertToStepVueJsonObj(ajaxData, htmlVo, currentStep, param);
        }
    }

    private void setButtonComponent(PdaHtmlVo htmlVo, DataRow param) {
        // Buttons depend on the step already set on htmlVo.
        String currentStep = htmlVo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // The org page defines all four buttons and shows only nextButton; the non-skip path
            // in later steps only shows these by name.
            case "select_org_code" :
                htmlVo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                .setName("returnButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.ok")).setName("okButton")
                                .setHide("y").setTrigger("click").setAfterToolBtnFn("submitNextStep"));
                break;
            case "scan_lpn" :
                // When the org page was skipped, the scan page defines the same four buttons
                // itself, all hidden, so no return button is offered.
                if(PdaUtils.isSkipSelectOrgStepToNext(param)) {
                    htmlVo.addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                            .setName("nextButton")
                            .setHide("y"))
                            .addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                    .setName("returnButton").setHide("y"))
                            .addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
                                    .setHide("y"))
                            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.ok")).setName("okButton")
                                    .setHide("y").setTrigger("click").setAfterToolBtnFn("submitNextStep"));
                } else {
                    htmlVo.addShowButtonComponent("returnButton");
                }
                break;
            case "lpn_list" :
                // Return to org selection is offered only when the user actually chose an org.
                if(!PdaUtils.isSkipSelectOrgStepToNext(param)) {
                    htmlVo.addShowButtonComponent("returnButton");
                }
                // okButton submits the selection through submitNextStep on click, and lastButton
                // is shown with it.
                htmlVo.addShowButtonComponent("okButton","lastButton");
                break;
            default:
                break;
        }
    }
}
