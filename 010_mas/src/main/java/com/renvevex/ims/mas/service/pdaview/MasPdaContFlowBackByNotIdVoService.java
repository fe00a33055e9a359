/*
 * Runs a step-by-step handheld (PDA) screen flow that records container flow-back quantities
 * against a container flow bill. saveByNotId reads the step the client reports and runs the
 * matching checks on masContFlowBackByNotIdService. It then builds a PdaHtmlVo for the next screen
 * and writes it into result. The flow is bill selection, then picking a line from the bill's
 * table, then scanning a container code (with an optional storage-location scan), then entering a
 * quantity that is saved. All state travels in the params DataRow the client sends back each time,
 * including the chosen table row and the storage-location checkbox. A ClientConfirmException from
 * any check is turned into a confirm response instead of the next screen.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.contmanage.MasContFlowBackByNotIdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaContFlowBackByNotIdVoService extends BaseService {

    /**
     * Serves three purposes under one key: the name of the table component, the key under which
     * the client sends back the selected row in params, and the key read from the service's
     * refreshed data in setUpdateCacheComponent.
     */
    private final static String MAS_CONT_FLOW_MD_TABLE = "mas_cont_flow_md_table";

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private MasContFlowBackByNotIdService masContFlowBackByNotIdService;


    /**
     * Each case validates what the client already entered and then builds the screen of the
     * following step, so the case label is the screen just submitted, not the one returned.
     * checkSelectContFlowCode runs again in most steps because the whole state arrives anew with
     * every request. The checked_bind_storeloc and uncheck_bind_storeloc cases come from toggling
     * the checkbox: ticking it leads to the storage-location scan, and unticking it returns to the
     * container scan. An unknown step leaves result unchanged.
     */
    public DataRow saveByNotId(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_bill":
                    masContFlowBackByNotIdService.checkSelectContFlowCode(params);
                    getPdaHtmlVoByStepShowContMdTable(params, result);
                    break;
                case "select_cont_flow_md_table":
                    // The selected line is checked first, before the bill code, and it is read
                    // from the table row the client returned.
                    masContFlowBackByNotIdService.checkSelectMdRow(getSelectTableRow(params));
                    masContFlowBackByNotIdService.checkSelectContFlowCode(params);
                    getPdaHtmlVoByScanContMdCode(params, result);
                    break;
                case "checked_bind_storeloc":
                    masContFlowBackByNotIdService.checkSelectContFlowCode(params);
                    getPdaHtmlVoByStepScanStorelocCode(params, result);
                    break;
                case "uncheck_bind_storeloc":
                    masContFlowBackByNotIdService.checkSelectContFlowCode(params);
                    getPdaHtmlVoByScanContMdCode(params, result);
                    break;
                case "scan_cont_md_code":
                    masContFlowBackByNotIdService.checkScanContMdCode(params);
                    getPdaHtmlVoByStepInputFlowQty(params, result);
                    break;
                case "scan_storeloc_code":
                    masContFlowBackByNotIdService.checkSelectContFlowCode(params);
                    masContFlowBackByNotIdService.checkScanStoreLocCode(params);
                    getPdaHtmlVoByScanContMdCode(params, result);
                    break;
                case "input_flow_qty":
                    masContFlowBackByNotIdService.checkSelectContFlowCode(params);
                    // The storage location is only validated when the checkbox value equals "y",
                    // which is the value the checkbox components below submit when ticked.
                    if (BsUtils.checkColumnEquals(params, "is_bind_storeloc", "y")) {
                        masContFlowBackByNotIdService.checkScanStoreLocCode(params);
                    }
                    masContFlowBackByNotIdService.checkScanContMdCode(params);
                    masContFlowBackByNotIdService.checkFlowQty(params);
                    // Saving happens only after every check above has passed without throwing. The
                    // end screen then reads result flags such as current_complete_flag,
                    // flow_audit_stat and out_by_num_cmp from the same params row.
                    masContFlowBackByNotIdService.saveData(params);
                    getPdaHtmlVoByEndStep(params, result);
                    break;
                default:
                    break;
            }
           return result;
        } catch (ClientConfirmException e) {
            // The confirm response built from the exception is returned in place of result, so no
            // step screen is sent for that request.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * Delegates to the service. setUpdateCacheComponent also uses it to reload the line table
     * after a save.
     */
    public DataRow getContFlowMdDt(DataRow params) {
        return masContFlowBackByNotIdService.getContFlowMdDt(params);
    }

    /**
     * Builds the first screen. The organisation selector defaults to the user's default org, taken
     * from the inherited authorityHelper. The store code and name are read-only spans, and the
     * store name is the only field marked as not required.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        String currentStep = "select_bill";
        PdaHtmlVo vo = new PdaHtmlVo();

        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("cont_flow_code"))
                        .setName("cont_flow_code")
                        .setSelectorCode("mas_cont_flow"))
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.getColumn("store_code"))
                        .setName("store_code")
                        .setReadonly("y"))
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.getColumn("store_name"))
                        .setName("store_name")
                        .setReadonly("y")
                        .setRequire("n"));

        vo.setFormComponent(formComponent);
        setPdaStepModel(params, vo, "select_bill");
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, "select_bill", params);
    }

    private void getPdaHtmlVoByStepShowContMdTable(DataRow params, DataRow result) {
        String currentStep = "select_cont_flow_md_table";
        // cont_md_code is the table's primary key. setUpdateCacheComponent uses the same key to
        // match the edited row in the refreshed table. The table also sets setNullTableNotToNext
        // to "y" and loads its rows from the given URL.
        TableComponent flowContDt = new TableComponentHandler().build().setName(MAS_CONT_FLOW_MD_TABLE)
                .setNullTableNotToNext("y")
                .setLabel(messageHelper.get("mas.msg.0509"))
                .addColModel("cont_md_code", "n", null, null)
                .addColModel("cont_md_name", "n", null, null)
                .addColModel("cont_md_type", "n", null, null)
                .addColModel("flow_in_qty", "n", null, null)
                .addColModel("cmp_qty", "n", null, null)
                .addColModel("uncmp_qty", "n", null, null)
                .addPrimaryKeys(new String[]{"cont_md_code"})
                .setUrl("mas/masContManage/pdaContFlowBack/getContFlowMdDtByNotId");
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addTableComponent(flowContDt);
        setPdaStepModel(params, vo, "select_cont_flow_md_table");
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, "select_cont_flow_md_table", params);
    }

    /**
     * Shared by three cases: after a line is picked, after the checkbox is unticked, and after a
     * storage location is scanned. As a result, the container-scan screen is always the point
     * where flow returns.
     */
    private void getPdaHtmlVoByScanContMdCode(DataRow params, DataRow result) {
        String currentStep = "scan_cont_md_code";
        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setName("cont_md_code")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("cont_md_code"))));
        // The checkbox starts from the is_bind_storeloc value in params, or "n" when absent, so
        // its ticked state carries across screens.
        CheckBoxComponent checkBoxComponent = new CheckBoxComponentHandler().build()
                .setBaseData("checkbox","", "is_bind_storeloc")
                .addParams("y", messageHelper.get("wms.msg.0554"), DataRowUtils.getStringOrDef(params, "is_bind_storeloc", "n"));
        formComponent.addComponent(checkBoxComponent);
        vo.setFormComponent(formComponent);
        DataRow selectRow = getSelectTableRow(params);
        addScanInfoComponent(params, selectRow, vo);
        setPdaStepModel(params, vo, "scan_cont_md_code");
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, "scan_cont_md_code", params);
    }

    /**
     * Builds the quantity screen. The quantity box is pre-filled with def_flow_qty from params.
     */
    private void getPdaHtmlVoByStepInputFlowQty(DataRow params, DataRow result) {
        String currentStep = "input_flow_qty";

        PdaHtmlVo vo = new PdaHtmlVo();

        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
                .setScanForm("y")
                .addComponent(new IntComponentHandler().build()
                        .setBaseDataOverride("int", messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("qty")), "qty")
                        .setRequire("y")
                        .setFocus("y")
                        .setKeyBoard("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                        .setDefaultValue(params.getNumeric("def_flow_qty")));

        vo.setFormComponent(formComponent);

        // Runs before the scan info below, so the cache component is built from a freshly reloaded
        // line table. The scan info that follows uses the row the client sent.
        setUpdateCacheComponent(params, vo);

        DataRow selectRow = getSelectTableRow(params);

        addScanInfoComponent(params, selectRow, vo);

        setPdaStepModel(params, vo, "input_flow_qty");

        setButtonComponent(vo);

        PdaUtils.convertToStepVueJsonObj(result, vo, "input_flow_qty", params);
    }

    /**
     * Mirrors the container-scan screen but asks for storeloc_code. It keeps the same checkbox so
     * the user can untick it and go back.
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
        String currentStep = "scan_storeloc_code";
        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setName("storeloc_code")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep").setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("storeloc_code"))));
        CheckBoxComponent checkBoxComponent = new CheckBoxComponentHandler().build()
                .setBaseData("checkbox","", "is_bind_storeloc")
                .addParams("y", messageHelper.get("wms.msg.0554"), DataRowUtils.getStringOrDef(params, "is_bind_storeloc", "n"));
        formComponent.addComponent(checkBoxComponent);
        vo.setFormComponent(formComponent);
        setPdaStepModel(params, vo, "scan_storeloc_code");
        DataRow selectRow = getSelectTableRow(params);
        addScanInfoComponent(params, selectRow, vo);
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, "scan_storeloc_code", params);
    }

    /**
     * Reports itself as the input_flow_qty step, so setPdaStepModel marks scan_cont_md_code as
     * both last and next step. The user keeps scanning on the same bill unless the dialog sends
     * them back.
     */
    private void getPdaHtmlVoByEndStep(DataRow params, DataRow result) {
        String currentStep = "input_flow_qty";
        PdaHtmlVo vo = new PdaHtmlVo();
        setPdaStepModel(params, vo, currentStep);
        addHistoryInfoComponent(params, vo);
        setDialogComponent(params, vo);
        // The dialog must be built before this check because its skip step decides what happens.
        // When the flow returns to select_bill the bill is finished, so the cached line table is
        // not refreshed.
        if (!"select_bill".equals(vo.getDialogComponent().getSkipToStep())) {
            setUpdateCacheComponent(params, vo);
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Expects params to hold a DataTable under MAS_CONT_FLOW_MD_TABLE and uses only its first row
     * as the selected line.
     */
    private DataRow getSelectTableRow(DataRow params) {
        DataTable dataTable = params.getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        return dataTable.get(0);
    }

    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
        // Reloads the bill's lines through the service, so the quantities shown after a save
        // reflect the stored data.
        DataTable showTable = getContFlowMdDt(params).getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        // With an empty reloaded table nothing is added, and the client keeps its cached table as
        // it was.
        if (showTable.isNotEmpty()) {
            DataRow selectRow = getSelectTableRow(params);
            String[] tableKey = new String[]{"cont_md_code"};
            // Passes the client's selected row, the key column cont_md_code and the reloaded table
            // so the matching cached row can be replaced. The scan info is then rebuilt from the
            // row the cache component selected.
            PdaUtils.setUpdateCacheComponent(params, MAS_CONT_FLOW_MD_TABLE, true, selectRow, tableKey, showTable, vo);
            vo.getCacheComponent().setUpdateTable("y");
            addScanInfoComponent(params, vo.getCacheComponent().getSelectRow(), vo);
        }
    }

    /**
     * Picks the success message and where the dialog leads. By default the message is the generic
     * success text and the skip step is the container scan.
     */
    private void setDialogComponent(DataRow params, PdaHtmlVo vo) {
        String flowCode = params.getString("cont_flow_code");
        String skipStep = "scan_cont_md_code";
        String successMsg = messageHelper.get("common.ui.pda.operatesuccess");

        // When the line was just completed, the message names the container code instead. The
        // checks below can still override it.
        if (BsUtils.checkColumnEquals(params, "current_complete_flag", "y")) {
            successMsg = messageHelper.getAsFormat("mas.msg.1154", params.getString("cont_md_code"));
        }

        // Either bill-level condition wins over the line message and sends the user back to bill
        // selection. For example, current_complete_flag "y" with flow_audit_stat 3 ends with
        // mas.msg.1144 formatted with the bill code, and skipStep becomes select_bill.
        if (3 == params.getInt("flow_audit_stat")) {
            skipStep = "select_bill";
            successMsg = messageHelper.getAsFormat("mas.msg.1144", flowCode);
        } else if ("y".equals(params.getString("out_by_num_cmp"))) {
            skipStep = "select_bill";
            // The second format argument is the display name that columnMapHelper returns for
            // cont_mg_type value 2.
            successMsg = messageHelper.getAsFormat("mas.msg.1143", flowCode,
                    columnMapHelper.getColumnValueName("cont_mg_type", 2));
        }

        // Returning to select_bill clears the bill code so a new bill can be chosen. Otherwise
        // only cont_md_code is cleared and the bill stays selected for the next scan.
        String clearCode = "select_bill".equals(skipStep) ? "cont_flow_code" : "cont_md_code";
        DialogComponent dialogComponent = new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(successMsg)
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(skipStep)
                .addClearComponent(clearCode);
        vo.setDialogComponent(dialogComponent);
    }

    /**
     * lastStep is always the step the client submitted, and returnStep defaults to select_bill.
     * For example, at input_flow_qty, lastStep is forced to scan_cont_md_code, nextStep is
     * scan_cont_md_code and returnStep is select_cont_flow_md_table. That makes repeated scans
     * loop on the same bill. Any step not listed keeps nextStep equal to currentStep.
     */
    private void setPdaStepModel(DataRow params, PdaHtmlVo vo, String currentStep) {
        String lastStep = PdaUtils.getCurrentStep(params);
        PdaStepModel pdaStepModel = new PdaStepModel();
        pdaStepModel.setLastStep(lastStep);
        pdaStepModel.setCurrentStep(currentStep);
        pdaStepModel.setReturnStep("select_bill");
        String nextStep = currentStep;
        switch (currentStep) {
            case "select_bill":
                nextStep = "select_cont_flow_md_table";
                break;
            case "select_cont_flow_md_table":
                nextStep = "scan_cont_md_code";
                break;
            case "scan_cont_md_code":
                nextStep = "input_flow_qty";
                pdaStepModel.setReturnStep("select_cont_flow_md_table");
                break;
            case "scan_storeloc_code":
                // The return step points back to the line table, the same as on the container-scan
                // screen.
                nextStep = "scan_cont_code";
                pdaStepModel.setReturnStep("select_cont_flow_md_table");
                break;
            case "input_flow_qty":
                pdaStepModel.setLastStep("scan_cont_md_code");
                nextStep = "scan_cont_md_code";
                pdaStepModel.setReturnStep("select_cont_flow_md_table");
                break;
            default:
                break;
        }
        pdaStepModel.setNextStep(nextStep);
        vo.setStepModel(pdaStepModel);
    }

    /**
     * Must run after setPdaStepModel, because it branches on the step model already stored in vo.
     * The first screen creates all six buttons by name and shows only the next button. Later
     * screens only list the names to make visible, and scan_storeloc_code falls through to the
     * default case, which shows only the return button.
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_bill":
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton").setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill"))
                        .setName("select_bill").setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_bill"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip"))
                        .setName("skipButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton").setHide("y"));
                break;
            case "select_cont_flow_md_table":
                vo.addShowButtonComponent("nextButton", "refreshButton", "select_bill");
                break;
            case "scan_cont_md_code":
                vo.addShowButtonComponent("skipButton", "returnButton");
                break;
            case "input_flow_qty":
                vo.addShowButtonComponent("lastButton", "returnButton");
                break;
            default:
                vo.addShowButtonComponent("returnButton");
                break;
        }
    }

    /**
     * Header fields such as org, bill and store come from params, while line fields come from
     * selectRow. The completed and uncompleted quantities are merged into one entry: one format
     * string builds the label and the same format builds the value, under key un_and_cmp_qty.
     */
    private void addScanInfoComponent(DataRow params, DataRow selectRow, PdaHtmlVo vo) {
        InfoComponent infoComponent = new InfosComponentHandler().build().setName("scanInfo");
        addInfo(infoComponent, params, "org_code");
        addInfo(infoComponent, params, "cont_flow_code");
        addInfo(infoComponent, selectRow, "cont_md_code");
        addInfo(infoComponent, selectRow, "flow_in_qty");
        BigDecimal cmpQty = selectRow.getNumeric("cmp_qty");
        BigDecimal unCmpQty = selectRow.getNumeric("uncmp_qty");
        infoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",
                messageHelper.getColumn("cmp_qty"), messageHelper.getColumn("uncmp_qty")),
                messageHelper.getAsFormat("common.ui.pda.oneandother", cmpQty, unCmpQty), "un_and_cmp_qty");
        addInfo(infoComponent, params, "store_code");
        addInfo(infoComponent, params, "store_name");
        // The supplier and customer pairs appear only when their code is present and non-empty.
        if (params.existsAndNotEmpty("sup_code")) {
            addInfo(infoComponent, params, "sup_code");
            addInfo(infoComponent, params, "sup_name");
        }
        if (params.existsAndNotEmpty("cust_code")) {
            addInfo(infoComponent, params, "cust_code");
            addInfo(infoComponent, params, "cust_name");
        }

        addInfo(infoComponent, selectRow, "cont_md_name");
        addInfo(infoComponent, selectRow, "cont_md_type");
        // The storage location appears only when the checkbox is ticked and a location was
        // actually entered.
        if (BsUtils.checkColumnEquals(params, "is_bind_storeloc", "y")
                && params.existsAndNotEmpty("storeloc_code")) {
            addInfo(infoComponent, params, "storeloc_code");
            // 实际上，库位信息是不一定会给的
        }
        vo.addInfoComponent(infoComponent);
    }

    /**
     * Shows the operation just saved. Unlike the scan info, every value is read from params,
     * including the container fields.
     */
    private void addHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        addInfo(historyInfoComponent, params, "org_code");
        addInfo(historyInfoComponent, params, "cont_flow_code");
        addInfo(historyInfoComponent, params, "cont_md_code");
        // The entered qty is shown under the flow_in_qty label, so this line shows the amount of
        // this operation and not the line's running total.
        historyInfoComponent.addInfo(messageHelper.getColumn("flow_in_qty"), params.getNumeric("qty"), "qty");
        if (BsUtils.checkColumnEquals(params, "is_bind_storeloc", "y")
                && params.existsAndNotEmpty("storeloc_code")) {
             addInfo(historyInfoComponent, params, "storeloc_code");
        }
        addInfo(historyInfoComponent, params, "store_code");
        addInfo(historyInfoComponent, params, "store_name");
        if (params.existsAndNotEmpty("sup_code")) {
            addInfo(historyInfoComponent, params, "sup_code");
            addInfo(historyInfoComponent, params, "sup_name");
        }
        if (params.existsAndNotEmpty("cust_code")) {
            addInfo(historyInfoComponent, params, "cust_code");
            addInfo(historyInfoComponent, params, "cust_name");
        }
        addInfo(historyInfoComponent, params, "cont_md_name");
        addInfo(historyInfoComponent, params, "cont_md_type");

        vo.addInfoComponent(historyInfoComponent);
    }

    /**
     * Reads the value as a string. When columnMapHelper knows the column, it swaps the code for
     * its display name, using the int overload for integer-looking text. For example, a value "2"
     * becomes getColumnValueName(columnCode, 2), while "A1" uses the string overload.
     */
    private void addInfo(InfoComponent infoComponent, DataRow params, String columnCode) {
        String value = params.getString(columnCode);
        if (columnMapHelper.exists(columnCode)) {
            if (CoreUtils.isInteger(value)) {
                value = columnMapHelper.getColumnValueName(columnCode, Integer.parseInt(value));
            } else {
                value = columnMapHelper.getColumnValueName(columnCode, value);
            }
        }
        // cont_md_type gets a label from the message mas.msg.2104 instead of its column label.
        // Every other column is labelled with its own column name.
        if (StringUtils.equals("cont_md_type", columnCode)) {
            infoComponent.addInfo(messageHelper.get("mas.msg.2104"), value, "cont_md_type");
        } else {
            infoComponent.addInfo(messageHelper.getColumn(columnCode), value, columnCode);
        }
    }

}
