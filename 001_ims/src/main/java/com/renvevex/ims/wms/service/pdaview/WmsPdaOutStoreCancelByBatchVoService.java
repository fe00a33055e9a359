/*
 * Runs a multi-step PDA screen for cancelling outbound stock in batches. The screen returns
 * material by batch. saveByBatch dispatches on the current step. "start" builds a form for
 * choosing the organization, bill type and document. "select_bill" validates that choice and shows
 * a multi-select table of materials. "choose_mtrl_row" passes params to the batch cancel service
 * and then shows a result dialog. Each page builder fills a PdaHtmlVo and writes it into result
 * through PdaUtils.convertToStepVueJsonObj, and the step names set on each vo decide which step
 * the client sends back next.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.backmanage.WmsBackLpnCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsOutStoreCancelByBatchService;
import com.renvevex.ims.common.service.wms.backmanage.WmsOutStoreCancelService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaOutStoreCancelByBatchVoService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private WmsStrategyService wmsStrategyService;

    @Autowired
    private WmsBackLpnCommonService wmsBackLpnCommonService;

    @Autowired
    private WmsOutStoreCancelService wmsOutStoreCancelService;

    @Autowired
    private WmsOutStoreCancelByBatchService wmsOutStoreCancelByBatchService;


    /**
     * Entry point for every round trip of the screen: it reads the step the client is on, builds
     * the next page into result, and returns result.
     */
    public DataRow saveByBatch(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_bill":
                    // Validation runs before the table is built, so a failing check stops the flow
                    // before any page is rendered.
                    wmsOutStoreCancelService.checkStepSelectOrgCodeByMtrl(params);
                    getPdaHtmlVoByShowCancelMtrlTable(params, result);
                    break;

                case "choose_mtrl_row":
                    // The submit happens before getPdaHtmlVoByStepEnd, because that method reads
                    // the counts and message the submit leaves in params and re-queries what is
                    // still cancellable.
                    wmsOutStoreCancelByBatchService.saveByBatch(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                // An unknown step adds nothing to result, so the caller gets back whatever result
                // already held.
                default:
                    break;
            }
        } catch (ClientConfirmException c) {
            // A ClientConfirmException from any step becomes a confirmation response built from
            // params and result, and the normal page is not returned.
            return PdaUtils.convertToConfirmVoDefault(c, params, result);
        }
        return result;
    }

    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // 取当前活动库存组织
        String defaultOrgCode = authorityHelper.getDefOrgCode("select");
        // The default organization is filled in only when the client sent none, so getBillType
        // always has an org_code to check and query.
        if (params.notExistsOrIsEmpty("org_code")) {
            params.setString("org_code", defaultOrgCode);
        }
        DataTable billTypeList = getBillType(params);

        // 设置组件
        CheckBoxComponent billTypeComponent = new ComboxComponentHandler().build()
                .setLabel(messageHelper.getColumn("bill_type"))
                .setName("bill_type")
                .setValueType("n")
                .setRequire("y");
        // Each bill-type row becomes one option, with value as the submitted value, label as the
        // text and selected as the preset flag.
        billTypeList.forEach(dataRow -> billTypeComponent
                .addParams(dataRow.getObject("value"), dataRow.getString("label"), dataRow.getString("selected")));

        // Only one of the three document inputs is visible at first: the free-text doc_code_span.
        // The work-order and outbound-document selectors start hidden, and the later step clears
        // them by name.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                // 选择库存组织
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code")
                        .setDefaultValue(defaultOrgCode)
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"))
                // 单据类型选择
                .addComponent(billTypeComponent)
                // 录入单据号
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("doc_code"))
                        .setName("doc_code_span")
                        .setDefaultValue("")
                        .setRequire("y")
                        .setValueType("s")
                        .setHide("n"))
                // 选择工单（默认隐藏）
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("doc_code"))
                        .setName("mo_code_selector")
                        .setDefaultValue("")
                        .setSelectorCode("wms_out_store_cancel_mo")
                        .setRequire("y")
                        .setValueType("s")
                        .setHide("y"))
                // 选择出库单据（默认隐藏）
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("doc_code"))
                        .setName("doc_code_selector")
                        .setDefaultValue("")
                        .setSelectorCode("wms_out_store_cancel_wms_mn")
                        .setRequire("y")
                        .setValueType("s")
                        .setHide("y")
                );
        // 组装当前PDA页面
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        String nextStep = "choose_mtrl_row";
        // Declares this page as "select_bill" with "choose_mtrl_row" as its next step, which
        // matches the case the client posts after pressing next.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        // 设置按钮组件
        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                .setName("select_bill")
                .setHide("y")
                .setTrigger("click")
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_bill"))
                // 下一步
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n"))
                // 刷新
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton")
                        .setHide("y"))
                // 提交
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.button.submit"))
                        .setName("submit")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("submitNextStep"));

        // Serializes the vo together with params into result, with "select_bill" as the step the
        // client is now on.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 得到单据类型
     *
     * @param params
     * @return
     */
    public DataTable getBillType(DataRow params) {
        DataTable dataTable = new DataTable();
        // org_code is required here, and the start step ensures it is set before calling.
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
        String orgCode = params.getString("org_code");
        // 获取允许退料的单据类型策略
        String bsp145 = wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(params, orgCode);
        if (StringUtils.isNotEmpty(bsp145)) {
            String[] elements = bsp145.split(",");
            for (String element : elements) {
                DataRowImpl info = new DataRowImpl();
                // Each element must parse as an integer, because Integer.valueOf throws
                // NumberFormatException on anything else, including an element padded with spaces.
                info.setObject("value", Integer.valueOf(element));
                info.setObject("label", columnMapHelper.getColumnValueName("bsp145", element));
                info.setObject("selected", "n");
                dataTable.add(info);
            }
        }

        // 增加值为0的单据类型
        DataRowImpl mo = new DataRowImpl();
        mo.setObject("value", 0);
        mo.setObject("label", messageHelper.get("wms.msg.1103"));
        mo.setObject("selected", "n");
        dataTable.add(mo);

        // 若只有一条数据，默认选中
        if (dataTable.size() == 1) {
            dataTable.forEach(dataRow -> {
                dataRow.setObject("selected", "y");
            });
        }
        return dataTable;
    }

    /**
     * 查询批量取消的货品信息
     *
     * @param params
     * @return
     */
    public DataRow queryOutStoreBatchCancelMtrlTable(DataRow params) {
        // Pure delegation; the result row carries the table under the key
        // ds_batch_cancel_mtrl_table.
        return wmsOutStoreCancelByBatchService.queryOutStoreBatchCancelMtrlTable(params);
    }

    /**
     * 显示要批量退料的表格
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByShowCancelMtrlTable(DataRow params, DataRow result) {
        // 设置表格
        TableComponent component = new TableComponentHandler().build();
        // The data key must match the key that getPdaHtmlVoByStepEnd reads from the same query.
        component.setBaseData("table",
                messageHelper.get("wms.msg.1100"),
                "ds_batch_cancel_mtrl_table");
        component.addColModel("org_code", "y", null, null);
        component.addColModel("lpn_id", "y", null, null);
        component.addColModel("mtrl_code", "n", null, null);
        component.addColModel("lotno", "n", null, null);
        component.addColModel("sku_code", "n", null, null);
        component.addColModel("lpn", "n", null, null);
        component.addColModel("lpn_type", "n", "lpn_type", null);
        component.addColModel("ext_lpn", "n", null, null);
        component.addColModel("lpn_init_qty", "n", null, null);
        component.addColModel("remain_qty", "n", null, null);
        component.addColModel("lpn_mp_stat", "n", null, null);
        component.addColModel("out_store_code", "n", null, null);
        component.addColModel("mn_out_date", "n", null, null);
        component.addColModel("mn_out_by", "n", null, null);
        component.addColModel("mn_out_name", "n", null, null);

        component.addColModel("mtrl_name", "n", null, null);
        component.addColModel("mtrl_desc", "n", null, null);
        component.addColModel("sku_name", "n", null, null);
        component.addColModel("mn_code", "n", null, null);
        // Rows are loaded by the client from this URL and are not embedded in the page.
        component.setUrl("/wms/wmsBackManage/pdaOutStoreCancel/queryCancelMtrl");
        // Multi-select lets several material rows go to one batch submit.
        component.setMultiSelect("y");

        // 组装当前PDA页面
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_bill";
        String currentStep = "choose_mtrl_row";
        // The page keeps "choose_mtrl_row" as both current and next step, so submitting from it
        // lands in the batch-save case; "select_bill" is the way back.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        vo.addTableComponent(component);
        // 设置按钮组件
        vo.addShowButtonComponent(new String[]{
                // 选择单据
                "select_bill",
                // 提交
                "submit",
                // 刷新
                "refreshButton"
        });
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 提交后显示处理结果
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // By default the user stays on the table page so the remaining rows can be cancelled in
        // further submits.
        String currentStep = "choose_mtrl_row";
        List<String> clears = new ArrayList<>();
        String message = params.getString("result_message");
        // Read after the batch save has run, so the count reflects that submit.
        int ngNum = params.getInt("total_error_count");

        // Re-querying after the save shows whether anything is left to cancel for the same
        // document.
        DataTable dsToCancel = this.wmsOutStoreCancelByBatchService.queryOutStoreBatchCancelMtrlTable(params)
                .getObject("ds_batch_cancel_mtrl_table", DataTable.class);

        // When nothing remains, a message naming mn_code is appended, the flow returns to
        // "select_bill", and both document selectors are listed for clearing so the next document
        // starts empty.
        if (dsToCancel.isEmpty()) {
            message += "\n" + messageHelper.getAsFormat("wms.msg.1387", new Object[]{params.getString("mn_code")});
            currentStep = "select_bill";
            clears.add("doc_code_selector");
            clears.add("mo_code_selector");
        }

        // 设置步骤
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_bill";
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        // After the dialog closes, the client jumps to currentStep, which is either the table or
        // the bill selection as decided above.
        DialogComponent dialogComponent = new DialogComponentHandler().build().setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setMessage(message).setClears(clears);

        // 如果失败，显示确定按钮
        if (ngNum > 0) {
            dialogComponent.addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.button.ok")));
        }
        vo.setDialogComponent(dialogComponent);
        // The same conversion as the other pages, with currentStep possibly switched to
        // "select_bill".
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
