/*
 * Guides an operator through unlocking smart-store queue items by document on a handheld: choose
 * an org and optionally a document, review the pending lines in a table, then trigger the unlock.
 * unLockSaveByDoc dispatches on the current step from params, delegating checks, the save and the
 * pending-line queries to WmsSmartstoreUnLockByDocService and building each screen here. After the
 * save, the counts left in params decide which dialog appears and whether the flow loops back to
 * the table or to the org screen. getUnLockDocDt serves table data outside the step dispatch.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSmartstoreUnLockByDocService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaSmartstoreUnLockByDocVoService extends BaseService {

    /**
     * Handles validation, the unlock save and the queries for pending lines; this class only
     * orders the calls and builds screens.
     */
    @Autowired
    private WmsSmartstoreUnLockByDocService wmsSmartstoreUnLockByDocService;

    /**
     * 根据输送的单据号解锁
     * 1、先选择工厂，
     * 2、选完进入明细界面
     * 3、解锁操作
     * 弹出提示框进行反馈
     *
     * @param params
     */
    public DataRow unLockSaveByDoc(final DataRow params, final DataRow result) {
        // Unknown steps fall through to default and return result untouched.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    wmsSmartstoreUnLockByDocService.checkStepOrgCode(params);
                    getPdaHtmlVoByStepSelectDocTable(params, result);
                    break;
                case "select_dt":
                    // The selected lines are checked first, so a failing check raises before
                    // saveUnLockBydoc runs.
                    wmsSmartstoreUnLockByDocService.checkStepDt(params);
                    wmsSmartstoreUnLockByDocService.saveUnLockBydoc(params);
                    // The end screen reads total_num, ok_num, ng_num, close_num and err_msg from
                    // params, so it has to run after the save.
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            // An operator confirmation request becomes a confirm dialog in place of the step
            // screen.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 点击单据刷新
     *
     * @param params
     * @return
     */
    public DataRow getUnLockDocDt(DataRow params) {
        // Separate from the step dispatch; the rows come straight from the service.
        return wmsSmartstoreUnLockByDocService.getUnLockDocDt(params);
    }

    private void getPdaHtmlVoByStepSelectDocTable(DataRow params, DataRow result) {
        // Column models list only field names, each with the flag n; the rows themselves are
        // loaded from the URL set at the end of the chain, not built here.
        TableComponent roMtrlDtTable = new TableComponentHandler().build().setName("un_lock_dt_table").setLabel(messageHelper.get("wms.msg.1507"))
                .addColModel("doc_code", "n", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("wms_swhlock_qty", "n", null, null)
                .addColModel("wms_swhlock_cn", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null)
                .addColModel("swh_dev_code", "n", null, null)
                .addColModel("swh_dev_name", "n", null, null)
                .addColModel("swh_dmd_type", "n", null, null)
                .addColModel("store_code", "n", null, null)
                .addColModel("store_name", "n", null, null)
                .addColModel("swhsrc_type", "n", null, null)
                .setUrl("wms/wmsSmartstoreManage/pdaUnLock/getUnLockDocDt");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_dt";
        // The table screen is both current and next step select_dt, so the unlock submission lands
        // in the select_dt case.
        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        vo.addTableComponent(roMtrlDtTable);
        // Must follow addStep, because setButtonComponent reads the current step from the vo's
        // step model.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_dt";
        // For example total_num 5, ok_num 3 and ng_num 2 fill the wms.msg.1510 pattern in that
        // order.
        String info = messageHelper.getAsFormat("wms.msg.1510", new Object[]{params.getNumeric("total_num"), params.getNumeric("ok_num"), params.getNumeric("ng_num")});
        // 1、判断异常
        StringBuilder sb = new StringBuilder(info);

        //查询待解锁表信息
        DataTable unLockTable = wmsSmartstoreUnLockByDocService.getUnLockDtTable(params);
        // 点击关闭后界面刷新
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(sb.toString())
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep));
        // Any failed or closed line (ng_num or close_num above zero) appends err_msg and switches
        // to a plain dialog; with ng_num 2 this branch is taken, with both at 0 the else branch
        // keeps a scan tip.
        if (NumberUtils.greater(params.getNumeric("ng_num"), BigDecimal.ZERO) || NumberUtils.greater(params.getNumeric("close_num"), BigDecimal.ZERO)) {
            sb.append(params.getString("err_msg"));
            vo.setDialogComponent(new DialogComponentHandler().build().setTag("scanTip").setMessage(sb.toString())
                    .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep));
            //待解锁信息明细为空时，进入工厂选择
            if (unLockTable.isEmpty()) {
                // With no lines left to unlock, closing the dialog jumps back to org selection and
                // clears doc_code so a new document can be picked.
                String nextCurrent = "select_org_code";
                vo.setDialogComponent(new DialogComponentHandler().build().setMessage(sb.toString())
                        .setAfterToolBtnFn("skipToStep").setSkipToStep(nextCurrent).addClearComponent("doc_code"));

            }
        } else {
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(sb.toString())
                    .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep));
            //待解锁信息明细为空时，进入工厂选择
            if (unLockTable.isEmpty()) {
                // Same empty-table handling as the error branch, but with a scan tip and no
                // err_msg.
                String nextCurrent = "select_org_code";
                vo.setDialogComponent(new ScanTipComponentHandler().build().setMessage(sb.toString())
                        .setAfterToolBtnFn("skipToStep").setSkipToStep(nextCurrent).addClearComponent("doc_code"));

            }
        }
        // currentStep stays select_dt; only the dialog's skip target decides whether the operator
        // returns to the table or to the org screen.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // org_code is required and defaults to the user's default org; doc_code has no require
        // flag and takes its options from the wms_queue_unlock selector.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").setRequire("y").setValueType("s"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("doc_code")).setName("doc_code")
                        .setSelectorCode("wms_queue_unlock"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        // The next step id here is the un_lock_bt button name, not one of the dispatcher's cases.
        vo.addStep(currentStep, currentStep, "un_lock_bt", currentStep);
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // vo must already have its step added, since the step model supplies the step this switch
        // uses.
        String currentStep = vo.getStepModel().getCurrentStep();

        switch (currentStep) {
            case "select_org_code":
                // On the org screen only nextButton is visible; the document-select, unlock and
                // refresh buttons are created hidden here.
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill"))
                        .setName("select_org_code").setHide("y").setTrigger("click")
                        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton").setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0109"))
                                .setName("un_lock_bt").setHide("y").setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton").setHide("y"));
                break;
            case "select_dt":
                // On the table screen no buttons are built; the three hidden ones are only named
                // for display, and nextButton is not in the list.
                vo.addShowButtonComponent(new String[]{"un_lock_bt", "select_org_code", "refreshButton"});
                break;
            default:
                break;
        }
    }
}
