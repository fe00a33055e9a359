/*
 * Drives a multi-step handheld screen for confirming received quantities. Each request carries a
 * step name, and masPdaRcvConfirm routes it to a builder that writes a PdaHtmlVo into result
 * through PdaUtils.convertToStepVueJsonObj. The "start" step builds a selection form,
 * "select_rcv_code" builds a multi-select table loaded from a URL, and "rcv_list" either asks for
 * a second confirmation or saves the selected rows one by one. After saving, the remaining list is
 * reloaded to decide whether to return to selection or stay on the list. Buttons that the first
 * step creates hidden are shown by name in the table step.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.rcvmanage.MasRcvConfirmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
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
 * 描述 : 收验量确认
 */
public class MasPdaRcvConfirmVoService extends BaseService {

    /**
     * Saves each confirmed row and reloads the remaining confirm list after a batch.
     */
    @Autowired
    private MasRcvConfirmService masRcvConfirmService;

    /**
     * Returns result filled in for the current step. For an unknown step, or for "rcv_list" with
     * neither flag set, nothing is added to result here. A ClientConfirmException from any branch
     * becomes a confirmation response instead of the step view.
     */
    public DataRow masPdaRcvConfirm(DataRow params, DataRow result) {

        // 获取当前步骤
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_rcv_code":
                    getPdaHtmlVoByStepDetailed(params, result);
                    break;
                case "rcv_list":
                    // This flag is checked before the confirm flag, so a request carrying
                    // rcv_confirm = "y" only raises the prompt. Saving happens only when confirm
                    // is "y" and rcv_confirm is not "y".
                    if (params.exists("rcv_confirm") && "y".equals(params.getString("rcv_confirm"))) {
                        // 批量确认二次确定
                        throw new ClientConfirmException("confirm", messageHelper.get("mas.msg.1020"));
                    }
                    if (params.exists("confirm") && "y".equals(params.getString("confirm"))) {
                        // The selected rows arrive under the same name that the table step passes
                        // to setBaseData.
                        DataTable masRcvConfirmTable = params.getObject("mas_rcv_confirm_table",
                                DataTable.class);
                        StringBuilder sBuilder = new StringBuilder();
                        int errorCount = 0;
                        // 逐条保存，最多收集前三条错误信息
                        for (int i = 0; i < masRcvConfirmTable.size(); i++) {
                            final DataRow dataRow = masRcvConfirmTable.get(i);
                            // Each row is validated against mas_rcv_lpn and then saved on its own.
                            // A failing row is counted, and the loop moves on to the next row.
                            try {
                                final DataRow masRcvLpn = checkHelper.checkData("mas_rcv_lpn", dataRow, 1L);
                                masRcvConfirmService.save(masRcvLpn);
                            } catch (Exception ex) {
                                // errorCount still counts every failure, including those past the
                                // third. Example: 5 rows where rows 1, 2, 4 and 5 fail give
                                // errorCount 4, and the text holds the messages of rows 1, 2 and
                                // 4.
                                if (++errorCount <= 3) {
                                    if (sBuilder.length() > 0) {
                                        sBuilder.append("\n");
                                    }
                                    sBuilder.append(ex.getMessage());
                                }
                            }
                        }
                        StringBuilder message = new StringBuilder();
                        // Both message keys get the same arguments: total rows, successes and
                        // failures. With 5 rows and 4 failures these are 5, 1 and 4, and the
                        // collected failure text is appended after a newline.
                        if (errorCount == 0) {
                            message.append(
                                    messageHelper.getAsFormat("common.ui.batch.operator.msg"
                                            , masRcvConfirmTable.size()
                                            , masRcvConfirmTable.size() - errorCount
                                            , errorCount)
                            );
                        } else {
                            message.append(
                                    messageHelper.getAsFormat("common.ui.batch.operator.error.msg"
                                            , masRcvConfirmTable.size()
                                            , masRcvConfirmTable.size() - errorCount
                                            , errorCount)
                            ).append("\n")
                                    .append(sBuilder.toString());
                        }
                        // message is passed on as a builder because the end step may append more
                        // text to it.
                        this.getPdaHtmlVoByStepEnd(params, result, message, errorCount);
                    }
                    break;
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            // The confirm response, not result, is what the caller gets back in this case.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }

        return result;
    }

    /**
     * Reloads the confirm list with the same params after saving and picks the next view from what
     * remains. In both branches message is shown in a scan-tip dialog.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result, StringBuilder message, int errorCount) {
        PdaHtmlVo vo = new PdaHtmlVo();
        DataRow rcvConfirmList = masRcvConfirmService.getRcvConfirmList(params, result);
        DataTable confirmTable = rcvConfirmList.getObject("mas_rcv_confirm_table",
                DataTable.class);
        String lastStep = "rcv_list";
        String currentStep = null;
        String nextStep = null;
        // Nothing is left to confirm, so the code appends mas.msg.1021, formatted with the current
        // user's code and rcv_code, and sends the user back to selection.
        if (confirmTable.size() == 0) {
            message.append("\n")
                    .append(
                            messageHelper.getAsFormat("mas.msg.1021"
                                    , requestHelper.getUser().getUserCode()
                                    , params.getString("rcv_code")
                            )
                    );
            // The dialog clears the phase_code, pt_code and rcv_code fields. org_code is not in
            // this list.
            List<String> clearsList = new ArrayList<>();
            clearsList.add("phase_code");
            clearsList.add("pt_code");
            clearsList.add("rcv_code");
            currentStep = "select_rcv_code";
            nextStep = "rcv_list";
            vo.addStep(lastStep,currentStep,nextStep,currentStep);

            final DialogComponent dialogComponent = new ScanTipComponentHandler()
                    .build();
            dialogComponent.setTag("dialog");
            // The extra close button appears only when some rows failed. It jumps to
            // select_rcv_code, the same step the dialog itself targets.
            if (errorCount > 0) {
                dialogComponent.addButtonComponent(
                        new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.button.close"))
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_rcv_code"));
            }
            dialogComponent.setMessage(message.toString())
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("select_rcv_code")
                    .setClears(clearsList);
            vo.setDialogComponent(dialogComponent);
        } else {
            // Rows remain, so the view stays on rcv_list with no fields cleared.
            currentStep = "rcv_list";
            nextStep = "rcv_list";
            vo.addStep(lastStep,currentStep,nextStep,currentStep);
            final DialogComponent dialogComponent = new ScanTipComponentHandler().build();
            dialogComponent.setTag("dialog");
            // This close button sets no step of its own; the dialog's skipToStep to rcv_list is
            // set below.
            if (errorCount > 0) {
                dialogComponent.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.button.close")));
            }

            dialogComponent.setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("rcv_list")
                    .setMessage(message.toString());
            vo.setDialogComponent(dialogComponent);
            // updateTable "y" is set only in this branch, where the list is still on screen.
            CacheComponent cacheComponent = new CacheComponent();
            cacheComponent.setUpdateTable("y");
            vo.setCacheComponent(cacheComponent);
        }

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Builds the rcv_list view: a multi-select table whose rows come from the configured URL. Both
     * the last step and the return step point at select_rcv_code.
     */
    private void getPdaHtmlVoByStepDetailed(DataRow params, DataRow result) {
        TableComponent mtrlBeTableComponent = new TableComponentHandler()
                .build();
        mtrlBeTableComponent.setBaseData("table", null, "mas_rcv_confirm_table");
        // org_code is the only column passed "y" as the second argument; every other column gets
        // "n".
        mtrlBeTableComponent.addColModel("org_code", "y", null, null);
        mtrlBeTableComponent.addColModel("lpn", "n", null, null);
        mtrlBeTableComponent.addColModel("lpn_qty", "n", null, null);
        mtrlBeTableComponent.addColModel("mtrl_code", "n", null, null);
        mtrlBeTableComponent.addColModel("mtrl_name", "n", null, null);
        mtrlBeTableComponent.addColModel("mtrl_desc", "n", null, null);
        mtrlBeTableComponent.addColModel("mo_code", "n", null, null);
        mtrlBeTableComponent.addColModel("wp_code", "n", null, null);
        mtrlBeTableComponent.addColModel("prod_code", "n", null, null);
        mtrlBeTableComponent.addColModel("prod_name", "n", null, null);
        mtrlBeTableComponent.addColModel("prod_desc", "n", null, null);
        mtrlBeTableComponent.addColModel("store_code", "n", null, null);
        mtrlBeTableComponent.addColModel("store_name", "n", null, null);
        mtrlBeTableComponent.setNullTableNotToNext("y");
        // Multi-select lets several rows go into one batch, which masPdaRcvConfirm then saves row
        // by row.
        mtrlBeTableComponent.setMultiSelect("y");
        mtrlBeTableComponent.setUrl("/mas/masRcvManage/pdaRcv/getRcvConfirmList");


        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "rcv_list";
        String nextStep = "rcv_list";
        String lastStep = "select_rcv_code";
        String returnStep = "select_rcv_code";
        // The argument order is last, current, next, return, as the local names show.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.addTableComponent(mtrlBeTableComponent);
        // These three names match buttons that the start step adds hidden; this call lists them to
        // be shown on this view.
        vo.addShowButtonComponent("refreshButton",
                "rcvConfirmButton",
                "selectBillButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

    /**
     * 获取页面第一步
     *
     * @param dataRow
     * @param result
     */
    private void getPdaHtmlVoByStartStep(DataRow dataRow, DataRow result) {
        // The form holds four selectors and one scan box. org_code defaults to
        // authorityHelper.getDefOrgCode("select"). The scan box is optional, fires on enter, takes
        // focus and is listed as a clear component.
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
                        .setLabel(messageHelper.get("column.phase_code"))
                        .setName("phase_code")
                        .setSelectorCode("bs_phase"))
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.pt_code"))
                        .setName("pt_code")
                        .setSelectorCode("bs_pt"))
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.rcv_code"))
                        .setName("rcv_code")
                        .setSelectorCode("mas_rcv"))
                .addComponent(new TextBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("mas.msg.1016"))
                        .setName("scan_lpn_find_rcv_code")
                        .setRequire("n")
                        .setTrigger("enter")
                        .setFocus("y"))
                .addClearComponent("scan_lpn_find_rcv_code");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_rcv_code";
        String nextStep = "rcv_list";
        // The selection step is its own last step and return step; next leads to rcv_list.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Only nextButton is visible here. refreshButton, selectBillButton and rcvConfirmButton
        // start hidden and are shown by name in the table step. On click, selectBillButton jumps
        // back to select_rcv_code.
        vo.addButtonComponent(
                new ButtonComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y"))
                .addButtonComponent(
                        new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n"))
                .addButtonComponent(
                        new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y"))
                .addButtonComponent(
                        new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                                .setName("selectBillButton")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_rcv_code"))
                .addButtonComponent(
                        new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("mas.msg.1019"))
                                .setName("rcvConfirmButton")
                                .setHide("y")
                )
        ;
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
    }
}
