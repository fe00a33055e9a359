/*
 * Drives a step-by-step PDA screen for returning containers against a container flow document.
 * saveById reads the step the client just submitted, runs the checks and the save through
 * MasContFlowBackByIdService, then builds a PdaHtmlVo for the next screen (form, table, info
 * panels, buttons, dialog, step model) and writes it into the result row. Screens go select_bill,
 * then select_cont_flow_md_table, then scan_cont_code, with an extra scan_storeloc_code screen
 * while the bind-storage-location box is ticked. Each builder sets the step model before calling
 * setButtonComponent, because the buttons are chosen from the step already stored on the vo.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.contmanage.MasContFlowBackByIdService;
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

/**
 * Description ： 容器回收PDA单据vo对象设置
 */
public class MasPdaContFlowBackByIdVoService extends BaseService {

    /**
     * Serves as the table component's name, the key under which the client sends its selected
     * rows, and the key under which getContFlowMdDt returns the row data.
     */
    private static final String MAS_CONT_FLOW_MD_TABLE = "mas_cont_flow_md_table";
    @Autowired
    private MasContFlowBackByIdService masContFlowBackByIdService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * The switch label is the step the client has just finished, not the screen being built. Each
     * branch first validates what that step submitted and then renders the following screen. For
     * example, "select_bill" means a document was picked, so it checks cont_flow_code and then
     * shows the row table. An unknown step returns result unchanged.
     */
    public DataRow saveById(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                // 开始选择容器流转单
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                // 已选择容器流转单，选择容器单据行
                case "select_bill":
                    // Every branch after "start" repeats this document check before doing its own
                    // work.
                    masContFlowBackByIdService.checkSelectContFlowCode(params);
                    getPdaHtmlVoByStepShowContMdTable(params, result);
                    break;
                // 选择容器单据行
                case "select_cont_flow_md_table":
                    // Only the first selected table row is validated, because getSelectTableRow
                    // always returns index 0.
                    masContFlowBackByIdService.checkSelectMdRow(getSelectTableRow(params));
                    masContFlowBackByIdService.checkSelectContFlowCode(params);
                    getPdaHtmlVoByScanContCode(params, result);
                    break;
                // 已勾选绑定库位，扫描库位
                case "checked_bind_storeloc":
                    // Ticking the checkbox on the container screen leads here and swaps in the
                    // storage-location scan screen.
                    masContFlowBackByIdService.checkSelectContFlowCode(params);
                    getPdaHtmlVoByStepScanStorelocCode(params, result);
                    break;
                // 取消勾选绑定库位，扫描容器
                case "uncheck_bind_storeloc":
                    // Unticking the box goes straight back to the container scan screen without
                    // any location check.
                    masContFlowBackByIdService.checkSelectContFlowCode(params);
                    getPdaHtmlVoByScanContCode(params, result);
                    break;
                // 已扫描库位，校验后扫描容器
                case "scan_storeloc_code":
                    masContFlowBackByIdService.checkSelectContFlowCode(params);
                    masContFlowBackByIdService.checkSelectMdRow(getSelectTableRow(params));
                    // The location is checked together with the row, then the container screen is
                    // shown; its checkbox keeps the submitted "y".
                    masContFlowBackByIdService.checkScanStoreLocCode(params);
                    getPdaHtmlVoByScanContCode(params, result);
                    break;
                // 扫描容器
                case "scan_cont_code":
                    masContFlowBackByIdService.checkSelectContFlowCode(params);
                    // The location is validated again only while the box is ticked, so with "n"
                    // the container is saved with no location check.
                    if (BsUtils.checkColumnEquals(params, "is_bind_storeloc", "y")) {
                        masContFlowBackByIdService.checkScanStoreLocCode(params);
                    }
                    masContFlowBackByIdService.checkScanContCode(params);
                    // The save runs only after every check above has passed without throwing. The
                    // end screen then reads flags such as current_complete_flag, flow_audit_stat
                    // and out_by_id_cmp from params.
                    masContFlowBackByIdService.saveData(params);
                    getPdaHtmlVoByEndStep(params, result);
                    break;
                default:
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            // Any ClientConfirmException thrown while handling the step replaces the next screen
            // with a confirmation built from the exception, and that response is returned instead.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * Also called by setUpdateCacheComponent after a save to reload the rows. The returned row
     * holds a DataTable under MAS_CONT_FLOW_MD_TABLE.
     */
    public DataRow getContFlowMdDt(DataRow params) {
        return masContFlowBackByIdService.getContFlowMdDt(params);
    }

    /**
     * 构建结束步骤信息
     *
     * @param params 输入数据行
     * @param result vo数据行
     */
    private void getPdaHtmlVoByEndStep(DataRow params, DataRow result) {
        // The step stays scan_cont_code, so the step model points next to scan_cont_code and back
        // to the row table. No form or buttons are built here; the dialog decides where the client
        // jumps. setUpdateCacheComponent reads the dialog's skip step, so it must run after
        // setDialogComponent.
        String currentStep = "scan_cont_code";
        PdaHtmlVo vo = new PdaHtmlVo();

        // 设置步骤信息
        setPdaStepModel(params, vo, currentStep);

        // 设置上次操作信息
        addHistoryInfoComponent(params, vo);

        // 设置弹框信息
        setDialogComponent(params, vo);

        // 更新分页信息
        setUpdateCacheComponent(params, vo);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描库位开始步骤信息
     *
     * @param params 输入数据行
     * @param result vo数据行
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
        // Builds the storage-location scan form. Pressing Enter in the text box submits it as the
        // next step.
        String currentStep = "scan_storeloc_code";
        PdaHtmlVo vo = new PdaHtmlVo();
        // 设置扫描表单信息
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName(PdaConstants.PDA_FORM)
                .setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler()
                                .build()
                                .setName("storeloc_code")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("storeloc_code")))

                );

        // 是否绑定库位
        CheckBoxComponent bindStoreLocBox = new CheckBoxComponentHandler()
                .build()
                .setBaseData("checkbox", "", "is_bind_storeloc")
                .addParams("y", messageHelper.get("wms.msg.0554"), DataRowUtils.getStringOrDef(params, "is_bind_storeloc", "y"));

        formComponent.addComponent(bindStoreLocBox);
        vo.setFormComponent(formComponent);

        // 设置步骤信息
        setPdaStepModel(params, vo, currentStep);

        // 设置扫描信息
        DataRow selectRow = getSelectTableRow(params);
        // The info panel shows the quantities of the first selected row from the table sent with
        // the request.
        addScanInfoComponent(params, selectRow, vo);

        // 设置按钮
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 扫描容器开始步骤信息
     *
     * @param params 输入数据行
     * @param result vo数据行
     */
    private void getPdaHtmlVoByScanContCode(DataRow params, DataRow result) {
        // Builds the container scan form. It is reached after a row is chosen, after the box is
        // unticked, after a location scan, and again after each save through the dialog's skip
        // step.
        String currentStep = "scan_cont_code";
        PdaHtmlVo vo = new PdaHtmlVo();
        // 设置表单信息
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName(PdaConstants.PDA_FORM)
                .setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler()
                                .build()
                                .setName("cont_code")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("cont_code")))
                );

        // Here the default is "n", so binding starts off on the first container screen. A request
        // that carried "y" from a location scan keeps the box ticked.
        CheckBoxComponent bindStoreLocBox = new CheckBoxComponentHandler()
                .build()
                .setBaseData("checkbox", "", "is_bind_storeloc")
                .addParams("y", messageHelper.get("wms.msg.0554"), DataRowUtils.getStringOrDef(params, "is_bind_storeloc", "n"));

        formComponent.addComponent(bindStoreLocBox);
        vo.setFormComponent(formComponent);

        DataRow selectRow = getSelectTableRow(params);
        // 设置扫描信息
        addScanInfoComponent(params, selectRow, vo);

        // 设置步骤信息
        setPdaStepModel(params, vo, currentStep);

        // 设置按钮
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 选择容器单据行
     *
     * @param params 输入数据行
     * @param result vo数据行
     */
    private void getPdaHtmlVoByStepShowContMdTable(DataRow params, DataRow result) {
        // Builds the row-selection screen. Rows are loaded from the configured URL, and an empty
        // table blocks moving to the next step. cont_md_code is the primary key, the same key that
        // setUpdateCacheComponent later uses to match the refreshed row.
        String currentStep = "select_cont_flow_md_table";

        // 构建容器单据行表
        TableComponent flowContDt =
                new TableComponentHandler()
                        .build()
                        .setName(MAS_CONT_FLOW_MD_TABLE)
                        // 空表不进入下一步
                        .setNullTableNotToNext("y")
                        // 显示列
                        .setLabel(messageHelper.get("mas.msg.0509"))
                        .addColModel("cont_md_code", "n", null, null)
                        .addColModel("cont_md_name", "n", null, null)
                        .addColModel("cont_md_type", "n", null, null)
                        .addColModel("flow_in_qty", "n", null, null)
                        .addColModel("cmp_qty", "n", null, null)
                        .addColModel("uncmp_qty", "n", null, null)
                        // 设置主键
                        .addPrimaryKeys("cont_md_code")
                        // 设置路径
                        .setUrl("mas/masContManage/pdaContFlowBack/getContFlowMdDt");
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addTableComponent(flowContDt);

        // 设置步骤信息
        setPdaStepModel(params, vo, currentStep);

        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 构建开始步骤信息
     *
     * @param params 输入数据行
     * @param result vo数据行
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Builds the first screen. The organisation selector defaults to the user's default org,
        // the document selector lists container flow documents, and the store fields are
        // read-only. The screen is named select_bill, so the next submit lands in the
        // "select_bill" case.
        String currentStep = "select_bill";
        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent =
                new FormComponentHandler()
                        .build()
                        .setName(PdaConstants.PDA_FORM)
                        .addComponent(
                                new SelectorBoxComponentHandler()
                                        .build()
                                        .setLabel(messageHelper.getColumn("org_code"))
                                        .setName("org_code")
                                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                                        .setSelectorCode("ims_org")
                        )

                        .addComponent(
                                new SelectorBoxComponentHandler()
                                        .build()
                                        .setLabel(messageHelper.getColumn("cont_flow_code"))
                                        .setName("cont_flow_code")
                                        .setSelectorCode("mas_cont_flow")
                        )
                        .addComponent(
                                new SpanComponentHandler()
                                        .build()
                                        .setLabel(messageHelper.getColumn("store_code"))
                                        .setName("store_code")
                                        .setReadonly("y")
                        )
                        .addComponent(
                                new SpanComponentHandler()
                                        .build()
                                        .setLabel(messageHelper.getColumn("store_name"))
                                        .setName("store_name")
                                        .setReadonly("y")
                                        .setRequire("n")
                        );
        vo.setFormComponent(formComponent);
        // 设置步骤信息
        setPdaStepModel(params, vo, currentStep);

        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取选中的结果表的行
     *
     * @param params 输入数据行
     * @return 选择行
     */
    private DataRow getSelectTableRow(DataRow params) {
        // Returns only the first row of the table sent under MAS_CONT_FLOW_MD_TABLE, so it relies
        // on the client sending the selected row in that table.
        DataTable dataTable = params.getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        return dataTable.get(0);

    }

    /**
     * 设置弹框信息
     *
     * @param params 输入数据行
     * @param vo     vo数据行
     */
    private void setDialogComponent(DataRow params, PdaHtmlVo vo) {
        // The message defaults to plain success and the dialog jumps back to scanning the next
        // container. The per-row completion message is applied first and is then overridden by the
        // document-level checks. For example, current_complete_flag "y" together with
        // out_by_id_cmp "y" gives message mas.msg.1143 and a jump to select_bill.
        String flowCode = params.getString("cont_flow_code");
        // 设置跳转方法
        String skipStep = "scan_cont_code";
        String successMsg = messageHelper.get("common.ui.pda.operatesuccess");
        // 检查当前单据行是否已经回收完毕
        if (BsUtils.checkColumnEquals(params, "current_complete_flag", "y")) {
            successMsg = messageHelper.getAsFormat("mas.msg.1154", params.getString("cont_md_code"));
        }
        // A flow_audit_stat of 3 is tested before out_by_id_cmp, so its message wins when both
        // conditions hold.
        if (3 == params.getInt("flow_audit_stat")) {
            skipStep = "select_bill";
            successMsg = messageHelper.getAsFormat("mas.msg.1144", flowCode);
        } else if ("y".equals(params.getString("out_by_id_cmp"))) {
            skipStep = "select_bill";
            // The second format argument is the display name that columnMapHelper maps to value 1
            // of cont_mg_type.
            successMsg = messageHelper.getAsFormat("mas.msg.1143", flowCode, columnMapHelper.getColumnValueName("cont_mg_type", 1));
        }
        // 设置清除哪些表单
        String clearCode = "select_bill".equals(skipStep) ? "cont_flow_code" : "cont_code";
        // Going back to bill selection clears the document field. Staying on container scanning
        // clears only cont_code, so the next container can be scanned with the other fields kept.
        DialogComponent dialogComponent =
                new ScanTipComponentHandler()
                        .build()
                        .setTag("scanTip")
                        .setMessage(successMsg)
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep(skipStep)
                        .addClearComponent(clearCode);
        vo.setDialogComponent(dialogComponent);

    }

    /**
     * 设置步骤
     *
     * @param params      输入数据行
     * @param vo          vo数据行
     * @param currentStep 当前步骤
     */
    private void setPdaStepModel(DataRow params, PdaHtmlVo vo, String currentStep) {
        // 获取上一步操作
        String lastStep = PdaUtils.getCurrentStep(params);
        // lastStep is the step the client submitted, and currentStep is the screen being built.
        // Return goes to bill selection unless the switch below changes it.
        PdaStepModel pdaStepModel = new PdaStepModel();
        pdaStepModel.setLastStep(lastStep);
        pdaStepModel.setCurrentStep(currentStep);

        // 回退单据
        pdaStepModel.setReturnStep("select_bill");
        // 获取下一步操作
        String nextStep = currentStep;
        // Example: building select_bill gives next select_cont_flow_md_table with return
        // select_bill. Both scan screens give next scan_cont_code with return to the row table.
        // Any other step keeps next equal to current.
        switch (currentStep) {
            case "select_bill":
                nextStep = "select_cont_flow_md_table";
                break;
            case "select_cont_flow_md_table":
                nextStep = "scan_cont_code";
                break;
            case "scan_cont_code":
            case "scan_storeloc_code":
                // 扫描容器结束后重新扫描容器
                nextStep = "scan_cont_code";
                pdaStepModel.setReturnStep("select_cont_flow_md_table");
                break;
            default:
                break;
        }
        pdaStepModel.setNextStep(nextStep);
        vo.setStepModel(pdaStepModel);
    }

    /**
     * 构建按钮信息
     *
     * @param vo vo数据行
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        // 获取当前已经设置信息
        PdaStepModel stepModel = vo.getStepModel();
        // Needs setPdaStepModel to have run first; with no step model on the vo this fails.
        String currentStep = stepModel.getCurrentStep();
        // 增加按钮信息
        switch (currentStep) {
            case "select_bill":
                // Only the first screen defines the six buttons, and only "next" is visible there.
                // Later screens never define buttons; they only name the ones to show.
                vo.addButtonComponent(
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
                                        .setHide("y"))
                        .addButtonComponent(
                                new ButtonComponentHandler()
                                        .build()
                                        .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                                        .setName("select_bill")
                                        .setHide("y")
                                        .setTrigger("click")
                                        .setAfterToolBtnFn("skipToStep")
                                        .setSkipToStep("select_bill"))
                        .addButtonComponent(
                                new ButtonComponentHandler()
                                        .build()
                                        .setLabel(messageHelper.get("common.ui.pda.return"))
                                        .setName("returnButton")
                                        .setHide("y")

                        )
                        .addButtonComponent(
                                new ButtonComponentHandler()
                                        .build()
                                        .setLabel(messageHelper.get("common.ui.pda.skip"))
                                        .setName("skipButton")
                                        .setHide("y")
                        )
                        .addButtonComponent(
                                new ButtonComponentHandler()
                                        .build()
                                        .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                        .setName("refreshButton")
                                        .setHide("y")
                        );
                break;
            case "select_cont_flow_md_table":
                // On the row table the user can go on, refresh the rows, or jump back to bill
                // selection.
                vo.addShowButtonComponent("nextButton", "refreshButton", "select_bill");
                break;
            case "scan_cont_code":
                // On the container screen, including the end step after a save, only skip and
                // return are shown.
                vo.addShowButtonComponent("skipButton", "returnButton");
                break;
            default:
                // The storage-location screen falls here and shows only return.
                vo.addShowButtonComponent("returnButton");
                break;
        }
    }


    /**
     * 设置更新分页信息
     *
     * @param params 输入数据行
     * @param vo     vo数据行
     */
    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
        // When the dialog sends the user back to bill selection, the row table is left without a
        // refresh.
        if ("select_bill".equals(vo.getDialogComponent().getSkipToStep())) {
            return;
        }
        // The rows are reloaded after the save. When any remain, PdaUtils matches the selected row
        // by cont_md_code against the fresh table and stores the result in the cache component.
        DataTable showTable = getContFlowMdDt(params).getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        if (showTable.isNotEmpty()) {
            DataRow selectRow = getSelectTableRow(params);
            String[] tableKey = {"cont_md_code"};
            PdaUtils.setUpdateCacheComponent(params, MAS_CONT_FLOW_MD_TABLE, true, selectRow, tableKey, showTable, vo);
            // 更新表格分页，更新信息
            vo.getCacheComponent().setUpdateTable("y");
            // The scan panel is rebuilt from the cached, refreshed row, so it shows the quantities
            // after this save rather than the ones submitted.
            addScanInfoComponent(params, vo.getCacheComponent().getSelectRow(), vo);
        }

    }

    /**
     * 上次操作信息
     *
     * @param params 输入数据行
     * @param vo     vo数据行
     */
    private void addHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        // Built only from params, unlike the scan panel, so it echoes what was submitted in the
        // last operation.
        InfoComponent historyInfoComponent =
                new InfosComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                        .setName("historyInfo");
        addInfo(historyInfoComponent, params, "org_code");
        addInfo(historyInfoComponent, params, "cont_flow_code");
        addInfo(historyInfoComponent, params, "cont_md_code");
        addInfo(historyInfoComponent, params, "cont_code");
        // 绑定库位
        if (BsUtils.checkColumnEquals(params, "is_bind_storeloc", "y") && params.existsAndNotEmpty("storeloc_code")) {
            addInfo(historyInfoComponent, params, "storeloc_code");
        }
        addInfo(historyInfoComponent, params, "store_code");
        addInfo(historyInfoComponent, params, "store_name");
        // Supplier and customer lines are added in pairs and only when the code is non-empty.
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
     * 添加扫描信息
     *
     * @param params    输入数据行
     * @param selectRow 选择行
     * @param vo        vo数据行
     */
    private void addScanInfoComponent(DataRow params, DataRow selectRow, PdaHtmlVo vo) {
        // Header fields come from params, while row fields and quantities come from selectRow. A
        // null selectRow would fail at the first row lookup.
        InfoComponent infoComponent = new InfosComponentHandler()
                .build()
                .setName("scanInfo");
        addInfo(infoComponent, params, "org_code");
        addInfo(infoComponent, params, "cont_flow_code");
        addInfo(infoComponent, selectRow, "cont_md_code");
        addInfo(infoComponent, selectRow, "flow_in_qty");
        // 数量信息
        BigDecimal cmpQty = selectRow.getNumeric("cmp_qty");
        BigDecimal unCmpQty = selectRow.getNumeric("uncmp_qty");
        infoComponent.addInfo(
                messageHelper.getAsFormat("common.ui.pda.oneandother",
                        messageHelper.getColumn("cmp_qty"),
                        messageHelper.getColumn("uncmp_qty")),
                messageHelper.getAsFormat("common.ui.pda.oneandother", cmpQty, unCmpQty),
                "un_and_cmp_qty");
        addInfo(infoComponent, params, "store_code");
        addInfo(infoComponent, params, "store_name");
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
        if (BsUtils.checkColumnEquals(params, "is_bind_storeloc", "y") && params.existsAndNotEmpty("storeloc_code")) {
            addInfo(infoComponent, params, "storeloc_code");
        }
        vo.addInfoComponent(infoComponent);
    }

    /**
     * 设置信息
     *
     * @param infoComponent 信息类
     * @param params        输入数据行
     * @param columnCode    字段编码
     */
    private void addInfo(InfoComponent infoComponent, DataRow params, String columnCode) {
        // When columnMapHelper has a value map for the column, the stored code is replaced by its
        // display name. An integer-looking string such as "1" is looked up as the int 1, and any
        // other string is looked up as text. Columns without a map show the raw value.
        String value = params.getString(columnCode);
        if (columnMapHelper.exists(columnCode)) {
            if (CoreUtils.isInteger(value)) {
                value = columnMapHelper.getColumnValueName(columnCode, Integer.parseInt(value));
            } else {
                value = columnMapHelper.getColumnValueName(columnCode, value);
            }
        }
        // cont_md_type gets its label from message mas.msg.2104 instead of the column's own label;
        // every other column uses its column label and its code as key.
        if (StringUtils.equals("cont_md_type", columnCode)) {
            infoComponent.addInfo(messageHelper.get("mas.msg.2104"), value, "cont_md_type");
        } else {
            infoComponent.addInfo(messageHelper.getColumn(columnCode), value, columnCode);
        }
    }


}
