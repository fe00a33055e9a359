/*
 * Drives a step-by-step handheld-terminal flow for returning spare parts, returning the screen
 * description for the next step given the step just submitted. The dispatcher reads the current
 * step from the request and hands off to one builder per screen: select organisation, store and
 * spare part; pick a detail row from a loaded table; scan a storage location; enter a quantity;
 * then save and show the result. Each builder fills a PdaHtmlVo with form, info, table and button
 * components, records the step links, and converts it into the shared result row. Data carried
 * between screens, such as the chosen table row under "au_spare_dt_table" and the store fields,
 * comes back in params on each call.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareReturnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 备件退货维护PdaVo 服务类
 *
 */
public class EamPdaSpareReturnVoService extends BaseService {

    /**
     * Service that validates the storage location and the quantity before saving, and writes the
     * return record; this class calls it only in the scan_storeloc_code and input_quantity cases.
     */
    @Autowired
    private EamSpareReturnService eamSpareReturnService;

    /**
     * The case label is the step the device just submitted, and each branch renders the following
     * screen. For example, "select_smd_code" builds the detail table for step
     * select_au_spare_dt_detail. An unknown step leaves result untouched. The result row is filled
     * in place and also returned.
     */
    public DataRow getPdaHtmlVoByStepSpareReturn(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start":
                getPdaHtmlVoByStartStep(params,result);
                break;
            case "select_smd_code":
                getPdaHtmlVoByStepDetailed(params,result);
                break;
            case "select_au_spare_dt_detail":
                getPdaHtmlVoByStepStoreLoc(params,result);
                break;
            case "scan_storeloc_code":
                // The location box is built with require "n" and a skip button, so the location
                // may be blank; it is checked only when a value was actually entered.
                boolean flag = params.existsAndNotEmpty("storeloc_code");
                if (flag) {
                    eamSpareReturnService.checkStoreLocCode(params);
                }
                getPdaHtmlVoByStepInputQty(params,result);
                break;
            case "input_quantity":
                // Validation runs before the insert, and the result screen is built only after
                // both calls return.
                eamSpareReturnService.checkBeforeSave(params);
                eamSpareReturnService.insertDb(params);
                getPdaHtmlVoByStepEnd(params,result);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Builds the screen shown after a save and decides where the flow continues, based on the
     * is_warehousing_done flag in params.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // The detail table posted back from the table step is read from params, and its first row
        // is used as the row the user selected.
        DataTable auSpareDtTable= params.getObject("au_spare_dt_table", DataTable.class);
        DataRow spareDtRow=auSpareDtTable.get(0);
        //最后操作信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
            .setName("historyInfo")
            .addInfo(messageHelper.get("column.org_code"), spareDtRow.getString("org_code"))
            .addInfo(messageHelper.get("column.audit_code"), spareDtRow.getString("audit_code"))
            .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
            .addInfo(messageHelper.get("column.store_name"), params.getString("store_name"))
            .addInfo(messageHelper.get("column.smd_code"), spareDtRow.getString("smd_code"),"smdCode")
            .addInfo(messageHelper.get("column.smd_name"), spareDtRow.getString("smd_name"),"smdName")
            .addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"))
            .addInfo(messageHelper.get("column.eam_rtn_qty"), params.getString("eam_rtn_qty"));
        // This history block always shows the last operation, including the entered location and
        // return quantity.
        vo.addInfoComponent(historyInfoComponent);
        //添加更新信息
        InfoComponent updateInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
            .addInfo(messageHelper.get("column.org_code"), spareDtRow.getString("org_code"),"orgCode")
            .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"),"storeCode")
            .addInfo(messageHelper.get("column.store_name"), params.getString("store_name"),"storeName")
            .addInfo(messageHelper.get("column.smd_code"), spareDtRow.getString("smd_code"),"smdCode")
            .addInfo(messageHelper.get("column.smd_name"), spareDtRow.getString("smd_name"),"smdName")
            .addInfo(messageHelper.get("column.audit_code"), spareDtRow.getString("audit_code"),"auditCode")
            .addInfo(messageHelper.get("column.eam_can_rtn_qty"), spareDtRow.getString("eam_can_rtn_qty"),"eamCanRtnQty");
        // Step names are collected here and filled in by the branch below; lastStep stays
        // "input_quantity" only for the finished branch.
        String lastStep = "input_quantity", currentStep = "", nextStep = "", returnStep = "";
        boolean flag = "y".equals(params.getString("is_warehousing_done"));
        // 如果已完成入库操作，则回到选择备件步骤，重新表格展示进行下一步操作
        if (flag) {
            // Clearing smd_code makes the user pick a spare part again when the flow jumps back to
            // the first selection step.
            List<String> clearsList = new ArrayList<>();
            clearsList.add("smd_code");
            // The message combines text formatted with the spare code and the service's
            // success_message. The dialog closes after 2000 and then jumps back to
            // select_smd_code.
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.getAsFormat("eam.msg.0148", params.getString("smd_code")) + params.getString("success_message"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("select_smd_code").setClears(clearsList).setCloseTime(2000));
            currentStep = "select_smd_code";
            nextStep ="select_au_spare_dt_detail";
            returnStep = "select_smd_code";
            vo.addStep(lastStep, currentStep, nextStep, returnStep);
        } else {
            // If warehousing is not finished, the dialog jumps back to location scanning so that
            // more of the same spare row can be returned.
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess") + params.getString("success_message"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_storeloc_code").setCloseTime(2000));
            // The refreshed info bar is added only in this branch, because the user stays on the
            // same row.
            vo.addInfoComponent(updateInfoComponent);
            // The cache flags tell the client to refresh its info bar and table and to keep
            // spareDtRow selected, so that the remaining returnable quantity shown stays current.
            CacheComponent cacheComponent=new CacheComponent();
            cacheComponent.setUpdateInfos("y");
            cacheComponent.setUpdateTable("y");
            cacheComponent.setSelectRow(spareDtRow);
            vo.setCacheComponent(cacheComponent);
            currentStep = "scan_storeloc_code";
            nextStep ="input_quantity";
            returnStep = "select_smd_code";
            // The last and current step are both scan_storeloc_code, which loops the flow back
            // into location scanning.
            vo.addStep(currentStep, currentStep, nextStep, returnStep);
        }
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }

    /**
     * Builds the quantity-entry screen; its submission comes back to the dispatcher as
     * "input_quantity", which saves.
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params,DataRow result) {
        //录入框
        FormComponent formComponent = new FormComponentHandler().build();
        // Marking the form as a scan form lets pressing enter in the field submit it through
        // submitNextStep.
        formComponent.setBaseData("form","","scanForm");
        formComponent.setScanForm("y");
        // The field name eam_rtn_qty is the key under which the quantity later reaches
        // checkBeforeSave, insertDb and the history info.
        InputComponent scanInput = new IntComponentHandler().build().setBaseDataOverride("int",
            messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.eam_rtn_qty")), "eam_rtn_qty")
            .setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
        scanInput.setKeyBoard("y");
        formComponent.addComponent(scanInput);
        // 信息栏
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
            .addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), null);

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_storeloc_code", currentStep = "input_quantity",
            returnStep ="select_au_spare_dt_detail";
        // The next step equals the current step, so the submission is handled by the dispatcher's
        // "input_quantity" branch and not by another screen.
        vo.addStep(lastStep, currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Only the last and return buttons are unhidden; these buttons were registered hidden in
        // the start step.
        vo.addShowButtonComponent("lastButton","returnButton");
        PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
    }

    /**
     * Builds the location-scan screen, showing the selected detail row's organisation, audit,
     * spare and returnable quantity.
     */
    private void getPdaHtmlVoByStepStoreLoc(DataRow params, DataRow result) {
        String currentStep = "", returnStep = "";
        //录入框
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("storelocCodeForm").setScanForm("y")
            .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code")))
                .setName("storeloc_code").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep").setRequire("n"));
        // This is the same table key that the detail-table step binds, so the selected row arrives
        // here as row 0.
        DataTable spareDtTable= params.getObject("au_spare_dt_table", DataTable.class);
        DataRow dtTable = spareDtTable.get(0);
        // 信息栏
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
            .addInfo(messageHelper.get("column.org_code"), dtTable.getString("org_code"),"orgCode")
            .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"),"storeCode")
            .addInfo(messageHelper.get("column.store_name"), params.getString("store_name"),"storeName")
            .addInfo(messageHelper.get("column.smd_code"), dtTable.getString("smd_code"),"smdCode")
            .addInfo(messageHelper.get("column.smd_name"), dtTable.getString("smd_name"),"smdName")
            .addInfo(messageHelper.get("column.audit_code"), dtTable.getString("audit_code"),"auditCode")
            .addInfo(messageHelper.get("column.eam_can_rtn_qty"), dtTable.getString("eam_can_rtn_qty"),"eamCanRtnQty");

        PdaHtmlVo vo = new PdaHtmlVo();
        currentStep = "scan_storeloc_code";
        returnStep ="select_au_spare_dt_detail";
        // Both the previous and the return step point back to the detail-table screen, and the
        // next step is the quantity input.
        vo.addStep(returnStep, currentStep,  "input_quantity", returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // The skip button lets the user continue without a location, which matches the optional
        // check in the dispatcher.
        vo.addShowButtonComponent("returnButton","skipButton");
        PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
    }

    /**
     * Builds the table of returnable detail rows for the chosen spare part; the device loads the
     * rows from the URL set below.
     */
    private void getPdaHtmlVoByStepDetailed(DataRow params,DataRow result) {
        //PDA表格组件 表格内容并展示
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        // The table name au_spare_dt_table is the key that later steps read from params to get the
        // selected row.
        smdRecTableComponent.setBaseData( "table",null,"au_spare_dt_table");
        smdRecTableComponent.addColModel("org_code", "y", null, null);
        smdRecTableComponent.addColModel("audit_code", "n", null, null);
        smdRecTableComponent.addColModel("smd_code", "n", null, null);
        smdRecTableComponent.addColModel("smd_name", "n", null, null);
        smdRecTableComponent.addColModel("eam_can_rtn_qty", "n", null, null);
        smdRecTableComponent.addColModel("eam_rcv_by", "n", null, null);
        smdRecTableComponent.addColModel("eam_rcv_name", "n", null, null);
        smdRecTableComponent.addColModel("eam_rcv_date", "n", null, null);
        // With an empty result the table blocks moving to the next step and shows eam.msg.0367
        // formatted with the chosen spare code.
        smdRecTableComponent.setNullTableNotToNext("y");
        smdRecTableComponent.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0367", params.getString("smd_code")));
        smdRecTableComponent.setUrl("/eam/eamSpareManager/getEamAuSpareDtReturnList");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_au_spare_dt_detail";
        String nextStep ="scan_storeloc_code";
        String lastStep = "select_smd_code";
        // The previous and the return step are both the selection screen.
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        vo.addTableComponent(smdRecTableComponent);
        // selectSmdButton is shown here; it is configured in the start step to jump back to
        // select_smd_code.
        vo.addShowButtonComponent("nextButton","refreshButton","selectSmdButton");
        PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
    }

    /**
     * Builds the first screen. Its selectors fill org_code, store_code and smd_code, and the
     * hidden spans carry store_name and smd_name, which later steps read from params.
     */
    private void getPdaHtmlVoByStartStep(DataRow dataRow,DataRow resultDataRow) {
        //加入form，供选择
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectBillForm")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                .setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code"))
                .setName("store_code")
                .setSelectorCode("bs_store"))
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.store_name"))
                .setName("store_name")
                .setHide("y"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.smd_code"))
                .setName("smd_code")
                .setSelectorCode("bs_spare_md"))
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.smd_name"))
                .setName("smd_name")
                .setHide("y"));
        //总数据组
        PdaHtmlVo vo = new PdaHtmlVo();
        // 当前步骤
        String  currentStep = "select_smd_code";
        // All four step slots are select_smd_code, so submitting this form reaches the
        // dispatcher's "select_smd_code" case.
        vo.addStep(currentStep, currentStep, currentStep, currentStep);
        vo.setFormComponent(formComponent);
        // All six navigation buttons are defined once here, and only nextButton is visible. Later
        // screens unhide subsets by name through addShowButtonComponent.
        vo.addButtonComponent(
            new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("eam.msg.0366")).setName("selectSmdButton").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_smd_code"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
            .addButtonComponent(new ButtonComponent("button").setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton").setHide("y"));
        // Writes the step description into resultDataRow. The incoming dataRow is passed along so
        // that the conversion can use the request values.
        PdaUtils.convertToStepVueJsonObj(resultDataRow,vo,currentStep,dataRow);
    }
}
