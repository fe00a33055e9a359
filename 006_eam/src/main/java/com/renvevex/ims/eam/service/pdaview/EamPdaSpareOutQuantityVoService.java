/*
 * Runs the PDA screen flow for issuing spares by quantity. "start" shows organization and store
 * selectors, and "select_org_code" generates an audit code and asks for a storage-location scan. A
 * scanned location leads straight to a stock table; a blank location leads first to a spare-code
 * scan and then to the same table. After a row is chosen the operator enters a quantity, which is
 * checked and saved before a success dialog returns to the location scan. reqMap carries values
 * between steps: the stock table, the chosen store and location, and the smd fields copied from
 * the first stock row.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareOutIdService;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareOutQuantityService;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareRuBillIdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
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
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaSpareOutQuantityVoService extends BaseService {
    /**
     * Used here only to generate the audit code when the organization is confirmed.
     */
    @Autowired
    private EamSpareOutIdService eamSpareOutIdService;
    /**
     * Provides the spare-code check, the stock-list lookup, and the pre-save check and save for
     * quantity issues.
     */
    @Autowired
    private EamSpareOutQuantityService eamSpareOutQuantityService;
    /**
     * Used here only for its storage-location code check.
     */
    @Autowired
    private EamSpareRuBillIdService eamSpareRuBillIdService;

    /**
     * 备件领用 按数量 pda画面 流程控制.
     *
     * @param reqMap 请求
     * @param voMap  响应
     * @return voMap 响应
     */
    public DataRow getPdaHtmlVoByStepSpareOutQty(DataRow reqMap, DataRow voMap) {
        String currentStep = PdaUtils.getCurrentStep(reqMap);
        switch (currentStep) {
            case "start":
                getPdaHtmlVoByStartStep(reqMap, voMap);
                break;
            case "select_org_code":
                eamSpareOutIdService.generateAuditCode(reqMap);
                getPdaHtmlVoByStepStoreLoc(reqMap, voMap);
                break;
            case "scanner_storeloc_code":
                // The location field is built with require "n", so the operator may submit it
                // blank. A blank value sends the flow to the spare-code scan instead of the
                // location lookup.
                boolean flag = reqMap.existsAndIsEmpty("storeloc_code");
                if (!flag) {
                    // 检测 pda 仓位码扫码框
                    eamSpareRuBillIdService.checkStorelocCode(reqMap);
                    eamSpareOutQuantityService.getSpareNidStockList(reqMap);
                    getPdaHtmlVoByStepNidStockDetail(reqMap, voMap);
                } else {
                    getPdaHtmlVoByStepSmdCode(reqMap, voMap);
                }
                break;
            case "scanning_smd":
                eamSpareOutQuantityService.checkSmdCode(reqMap);
                eamSpareOutQuantityService.getSpareNidStockList(reqMap);
                getPdaHtmlVoByStepNidStockDetail(reqMap, voMap);
                break;
            case "select_spare_nid_stock_detail":
                // No service call is made here. The chosen stock row arrives in reqMap and is read
                // by the quantity builder.
                getPdaHtmlVoByStepInputQty(reqMap, voMap);
                break;
            case "input_quantity":
                // checkBeforeSave runs first, so any failure it raises stops the flow before
                // insertAndUpdateDBQuantity changes data.
                eamSpareOutQuantityService.checkBeforeSave(reqMap);
                eamSpareOutQuantityService.insertAndUpdateDBQuantity(reqMap);
                getPdaHtmlVoByStepEnd(reqMap, voMap);
                break;
            // An unknown step leaves voMap untouched.
            default:
                break;
        }
        return voMap;
    }

    /**
     * 输入数量步骤.
     *
     * @param reqMap 请求
     * @param voMap  响应
     */
    private void getPdaHtmlVoByStepInputQty(DataRow reqMap, DataRow voMap) {
        // 输入数字框
        FormComponent formComponent = new FormComponentHandler().build();
        // The form gets type "form", an empty label and the name scanForm, and is marked as a scan
        // form on the next line.
        formComponent.setBaseData("form", "", "scanForm");
        formComponent.setScanForm("y");
        InputComponent scanInput = new IntComponentHandler().build()
                .setBaseDataOverride("int", messageHelper.getAsFormat("eam.msg.0289"), "qty")
                .setRequire("y")
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
        // Turns on the on-screen keyboard for entering numbers.
        scanInput.setKeyBoard("y");
        formComponent.addComponent(scanInput);
        // 信息组件
        DataTable smdDtTable = reqMap.getObject("spare_nid_stock_table", DataTable.class);
        // An empty stock table stops the step with message eam.msg.0078. A null table would throw
        // NullPointerException on isEmpty.
        BusinessAssertion.isFalse(smdDtTable.isEmpty(), messageHelper.getAsFormat("eam.msg.0078"));
        // Only row 0 is used. With three rows, the first row's smd_code, smd_name and
        // storeloc_code are copied and the others are ignored.
        DataRow dtTable = smdDtTable.get(0);
        reqMap.setString("smd_code", dtTable.getString("smd_code"));
        reqMap.setString("smd_name", dtTable.getString("smd_name"));
        // The row's location is stored as astoreloc_code so the success screen can show a location
        // even on the spare-code path, where storeloc_code was submitted blank.
        reqMap.setString("astoreloc_code", dtTable.getString("storeloc_code"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), reqMap.getString("org_code"))
                .addInfo(messageHelper.get("column.store_code"), reqMap.getString("store_code"))
                .addInfo(messageHelper.get("column.store_name"), reqMap.getString("store_name"))
                .addInfo(messageHelper.get("column.storeloc_code"), reqMap.getString("storeloc_code"))
                .addInfo(messageHelper.get("column.smd_code"), dtTable.getString("smd_code"))
                .addInfo(messageHelper.get("eam.msg.0170"), dtTable.getString("spare_qty"));
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // 步骤
        String lastStep = "";
        // With a scanned location such as "A-01", the previous step is scanner_storeloc_code; with
        // a blank location it is scanning_smd. This mirrors the branch the request came through.
        if (reqMap.existsAndNotEmpty("storeloc_code")) {
            lastStep = "scanner_storeloc_code";
        } else {
            lastStep = "scanning_smd";
        }
        String currentStep = "input_quantity";
        // After a save, the flow goes back to the location scan, and the return slot keeps the
        // operator on the quantity screen.
        String nextStep = "scanner_storeloc_code";
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, currentStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);

        // Reveals buttons that the start screen declared hidden, letting the operator re-pick the
        // store or step back.
        pdaHtmlVo.addShowButtonComponent(new String[]{"selectStoreButton", "lastButton"});
        // 转化请求
        PdaUtils.convertToStepVueJsonObj(voMap, pdaHtmlVo, currentStep, reqMap);
    }

    /**
     * 扫描备件步骤.
     *
     * @param reqMap 请求
     * @param voMap  响应
     */
    private void getPdaHtmlVoByStepSmdCode(DataRow reqMap, DataRow voMap) {
        // 备件ID框
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("warehousingForm")
                .setScanForm("y")// 选设扫码框子
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.get("column.smd_code")))
                        .setName("smd_code")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        // 信息组件
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.storeloc_code"), reqMap.getString("storeloc_code"), null);
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String lastStep = "scanner_storeloc_code";
        String currentStep = "scanning_smd";
        String nextStep = "select_spare_nid_stock_detail";
        String returnStep = "select_org_code";
        // The next step, select_spare_nid_stock_detail, is the table screen. This form still
        // submits as scanning_smd, which the dispatcher checks before loading stock.
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        pdaHtmlVo.addShowButtonComponent(new String[]{"selectStoreButton", "lastButton"});
        // 转化请求
        PdaUtils.convertToStepVueJsonObj(voMap, pdaHtmlVo, currentStep, reqMap);
    }


    /**
     * 展示备件库存表格 选择一个步骤.
     *
     * @param reqMap 请求
     * @param voMap  响应
     */
    private void getPdaHtmlVoByStepNidStockDetail(DataRow reqMap, DataRow voMap) {
        // Every column is added with "n" as its second argument. The component's data name,
        // spare_nid_stock_table, matches the reqMap key that the quantity builder reads.
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        smdRecTableComponent.setBaseData("table", null, "spare_nid_stock_table");
        smdRecTableComponent.addColModel("smd_code", "n", null, null);
        smdRecTableComponent.addColModel("smd_name", "n", null, null);
        smdRecTableComponent.addColModel("store_code", "n", null, null);
        smdRecTableComponent.addColModel("storeloc_code", "n", null, null);
        smdRecTableComponent.addColModel("spare_qty", "n", null, null);
        smdRecTableComponent.addColModel("store_name", "n", null, null);
        // The table loads rows from this URL on the client side.
        smdRecTableComponent.setUrl("/eam/eamSpareManager/getOutQtySpareNidStockList");
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // Uses the same blank-location test as the dispatcher, so previous and return both point
        // back to the scan step that led here.
        boolean flag = reqMap.existsAndIsEmpty("storeloc_code");
        String lastStep = null;
        String currentStep = "select_spare_nid_stock_detail";
        String nextStep = "input_quantity";
        String returnStep = null;
        if (!flag) {
            lastStep = "scanner_storeloc_code";
            returnStep = "scanner_storeloc_code";
        } else {
            lastStep = "scanning_smd";
            returnStep = "scanning_smd";
        }
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
        pdaHtmlVo.addTableComponent(smdRecTableComponent);

        // Shows the next and previous buttons so a row can be confirmed or the scan redone.
        pdaHtmlVo.addShowButtonComponent("nextButton", "lastButton");
        PdaUtils.convertToStepVueJsonObj(voMap, pdaHtmlVo, currentStep, reqMap);
    }

    /**
     * 结束步骤.
     *
     * @param reqMap 请求
     * @param voMap  响应
     */
    private void getPdaHtmlVoByStepEnd(DataRow reqMap, DataRow voMap) {
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // 信息组件
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), reqMap.getString("org_code"))
                .addInfo(messageHelper.get("column.store_code"), reqMap.getString("store_code"))
                .addInfo(messageHelper.get("column.storeloc_code"), reqMap.getString("astoreloc_code"))
                .addInfo(messageHelper.get("eam.msg.0171"), reqMap.getString("qty"))
                .addInfo(messageHelper.get("column.smd_code"), reqMap.getString("smd_code"))
                .addInfo(messageHelper.get("column.smd_name"), reqMap.getString("smd_name"));
        pdaHtmlVo.addInfoComponent(historyInfoComponent);
        // 步骤
        String lastStep = "input_quantity";
        // Setting the current step to scanner_storeloc_code makes the dialog return to the
        // location scan. The organization and store chosen earlier stay in reqMap.
        String currentStep = "scanner_storeloc_code";
        String nextStep = "select_spare_nid_stock_detail";
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, currentStep);
        // No clears list is set, unlike the issue-by-code flow, so field clearing is left to the
        // client defaults.
        pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setCloseTime(2000)
        );
        // 转化请求
        PdaUtils.convertToStepVueJsonObj(voMap, pdaHtmlVo, currentStep, reqMap);
    }

    /**
     * 扫描仓位码步骤.
     *
     * @param reqMap 请求
     * @param voMap  响应
     */
    private void getPdaHtmlVoByStepStoreLoc(DataRow reqMap, DataRow voMap) {
        // 仓位码ID框
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("scannerStorelocCodeForm")
                .setScanForm("y")// 选设扫码框子
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.get("column.storeloc_code")))
                        .setName("storeloc_code")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                        .setRequire("n")
                );
        // 信息组件
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), reqMap.getString("org_code"))
                .addInfo(messageHelper.get("column.store_code"), reqMap.getString("store_code"))
                .addInfo(messageHelper.get("column.store_name"), reqMap.getString("store_name"));
        // The previous step points to itself, so going back from here stays on the location scan.
        // The return slot goes back to organization and store selection.
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "scanner_storeloc_code";// 扫描仓位码步骤
        String lastStep = "scanner_storeloc_code";// 参数上一步步骤
        String nextStep = "select_spare_nid_stock_detail";// 选择批次详情步骤
        String returnStep = "select_org_code";// 撤回返回步骤
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        // Only the select-store button is revealed here; the previous-step button stays hidden.
        pdaHtmlVo.addShowButtonComponent("selectStoreButton");
        // 转化请求
        PdaUtils.convertToStepVueJsonObj(voMap, pdaHtmlVo, currentStep, reqMap);
    }


    /**
     * 第一步，输入业务组织.
     *
     * @param reqMap 请求
     * @param voMap  响应
     */
    private void getPdaHtmlVoByStartStep(DataRow reqMap, DataRow voMap) {
        // 选择组织
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectBillForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_store")
                )
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_name"))
                        .setName("store_name")
                        .setHide("y")

                );
        // The step named here is select_org_code, so submitting this screen runs audit-code
        // generation and then the location scan.
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        pdaHtmlVo.addStep(currentStep, currentStep, currentStep, currentStep);
        pdaHtmlVo.setFormComponent(formComponent);
        // Every button is registered on this first screen, and all except next are hidden. Later
        // steps reveal some of them by name through addShowButtonComponent. selectStoreButton
        // jumps back to select_org_code when clicked.
        pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton")
                .setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("eam.msg.0167"))
                        .setName("selectStoreButton")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_org_code")
                )
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y")
                )
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton")
                        .setHide("y")
                )
                .addButtonComponent(new ButtonComponent("button")
                        .setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton")
                        .setHide("y")

                );
        PdaUtils.convertToStepVueJsonObj(voMap, pdaHtmlVo, currentStep, reqMap);
    }

}
