/*
 * Runs a step-by-step PDA screen flow that takes loaded material off a work order. The operator
 * picks an organisation and work order, scans material, reviews the waiting rows, then saves. The
 * dispatch method reads the current step from params and calls the feeding services to check or
 * save. It then has one private builder fill a PdaHtmlVo with components and step links, which
 * PdaUtils writes into result. A ClientConfirmException thrown by any step becomes a confirm
 * dialog. Answering it re-sends the step with a confirm value, and confirm=y selects the branch
 * that takes each waiting row offline through the LPN service.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesOfflineByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料下线
 */
public class MesPdaOfflineByMtrlVoService extends BaseService {

    /**
     * Material-based service: checks the scanned code, loads the waiting rows and saves the
     * offline record.
     */
    @Autowired
    private MesOfflineByMtrlService mesOfflineByMtrlService;
    /**
     * LPN service, used per waiting row on the confirmed path to check and save an LPN offline
     * with atype 2.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    /**
     * Entry point for every request of this screen flow. It mutates and returns result; a step
     * value matching no case returns result untouched.
     */
    public DataRow getPdaHtmlVoByStepOfflineByMtrl(DataRow params, DataRow result) {
        String step = PdaUtils.getCurrentStep(params);
        try {
            switch (step) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    // Runs against params before the scan screen is built; that screen reads
                    // org_code, mo_code, prod_code and pl_code from params.
                    mesOfflineByMtrlService.getBsMoSched(params);
                    getPdaHtmlVoByStepScanMtrl(params, result);
                    break;
                case "scan_mtrl_CODE":
                    // Runs on every request of this step, before any branch, so a rejected code
                    // stops both the confirmed and the unconfirmed path.
                    mesOfflineByMtrlService.checkMtrlCode(params);
                    // Taken only after the operator answered the confirm dialog with "y".
                    if (params.exists("confirm") && "y".equals(params.getString("confirm"))) {
                        mesOfflineByMtrlService.checkBeforeSave(params);

                        // Each row gets a fresh parameter row with the a-prefixed keys the LPN
                        // service reads, and a fresh resultP so no output carries over between
                        // rows. An exception from either call ends the loop; rows handled before
                        // it are not revisited.
                        DataTable waitFeedList = mesOfflineByMtrlService.getWpMoMtrlId(params);
                        waitFeedList.forEach(s -> {
                            DataRow dataRowP = new DataRowImpl();
                            dataRowP.setObject("aorg_code", s.getObject("org_code"));
                            dataRowP.setObject("alpn_id", s.getObject("lpn_id"));
                            dataRowP.setObject("atype", 2);
                            DataRow resultP = DataRowImpl.create();
                            mesLpnOfflineService.checkLpnOffline(dataRowP, resultP);
                            mesLpnOfflineService.saveLpnOffline(dataRowP, resultP);
                        });
                        // The end screen reads wait_feed_list from params, not the table fetched
                        // here.
                        getPdaHtmlVoByStepEnd(params, result);
                        // Leaves the case so the unconfirmed branch below does not also run.
                        break;
                    }
                    // With no wait_feed_list in params yet, the table screen is shown first; once
                    // it is present, saving proceeds here.
                    if(params.notExists("wait_feed_list")) {
                        getPdaHtmlVoByStepDetailed(params, result);
                    }else {
                        DataTable waitFeedList = mesOfflineByMtrlService.getWpMoMtrlId(params);
                        // Example: 3 waiting rows and no confirm key throws a confirm with the
                        // count 3 in mes.msg.1805. A single row saves at once, as does a confirm
                        // value other than "y".
                        if (params.notExists("confirm") &&  waitFeedList.size() > 1) {
                            String msg = messageHelper.getAsFormat("mes.msg.1805", new Object[]{waitFeedList.size()});
                            throw new ClientConfirmException("confirm", msg);
                        }
                        mesOfflineByMtrlService.save(params);
                        getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
                case "wait_feed_list":
                    // Fetched once before the branch so the confirmed loop and the row-count check
                    // use the same table.
                    DataTable waitFeedList = mesOfflineByMtrlService.getWpMoMtrlId(params);
                    if(params.exists("confirm") && "y".equals(params.getString("confirm"))) {
                        mesOfflineByMtrlService.checkBeforeSave(params);
                        DataTable finalWaitFeedList = waitFeedList;
                        finalWaitFeedList.forEach(s -> {
                            DataRow dataRowP = new DataRowImpl();
                            dataRowP.setObject("aorg_code", s.getObject("org_code"));
                            dataRowP.setObject("alpn_id", s.getObject("lpn_id"));
                            dataRowP.setObject("atype", 2);
                            DataRow resultP = DataRowImpl.create();
                            mesLpnOfflineService.checkLpnOffline(dataRowP, resultP);
                            mesLpnOfflineService.saveLpnOffline(dataRowP, resultP);
                        });
                        getPdaHtmlVoByStepEnd(params, result);
                    }else {
                        // Same rule as the scan step: more than one row and no answer yet asks for
                        // confirmation first.
                        if (params.notExists("confirm") && waitFeedList.size() > 1) {
                            String msg = messageHelper.getAsFormat("mes.msg.1805", new Object[]{waitFeedList.size()});
                            throw new ClientConfirmException("confirm", msg);
                        }
                        // Single-row or non-"y" answer: validated, then saved through the material
                        // service alone, without the per-LPN calls.
                        mesOfflineByMtrlService.checkBeforeSave(params);
                        mesOfflineByMtrlService.save(params);
                        getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
            }
            return result;
        } catch (ClientConfirmException clientConfirmException) {
            // Turns the exception's key and message into a confirm screen built from the same
            // params and result.
            return PdaUtils.convertToConfirmVoDefault(clientConfirmException, params, result);
        }
    }

    /**
     * Builds the review screen: a table named wait_feed_list whose rows load from the given URL,
     * showing load sequence, material, lot, SKU, quantities and work position.
     */
    private void getPdaHtmlVoByStepDetailed(DataRow params, DataRow result){
        //表格
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        smdRecTableComponent.setBaseData("table", null, "wait_feed_list");
        smdRecTableComponent.addColModel("ld_inc", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_code", "n", null, null);
        smdRecTableComponent.addColModel("lotno", "n", null, null);
        smdRecTableComponent.addColModel("sku_code", "n", null, null);
        smdRecTableComponent.addColModel("ld_qty", "n", null, null);
        smdRecTableComponent.addColModel("remain_qty", "n", null, null);
        smdRecTableComponent.addColModel("wp_code", "n", null, null);
        smdRecTableComponent.setUrl("/mes/mesFeedingManage/getMesMoMtrlIdList");
		PdaHtmlVo htmlVo = new PdaHtmlVo();
        String lastStep = "scan_mtrl_CODE";
        String currentStep = "wait_feed_list";
        // Next step equals current step, so submitting from here re-enters the wait_feed_list case
        // of the dispatcher.
        htmlVo.addStep(lastStep,currentStep, currentStep, currentStep);
		htmlVo.addTableComponent(smdRecTableComponent);

        // Reveals the OK and back buttons defined hidden on the start screen; OK submits the next
        // step.
        htmlVo.addShowButtonComponent(new String[]{"okButton", "lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, htmlVo, currentStep, params);
    }

    /**
     * Builds the success screen. Precondition: params holds wait_feed_list with at least one row,
     * since row 0 supplies the material fields.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        //保存成功
        DataTable waitFeedList = params.getObject("wait_feed_list", DataTable.class);
        // Only the first row is shown, even when several rows were taken offline.
        DataRow cols = waitFeedList.get(0);
        //info
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"))
                .addInfo(messageHelper.get("column.prod_code"), params.getString("prod_code"));
        // Production line is listed only when params carries a non-empty pl_code.
        if (params.existsAndNotEmpty("pl_code")){
            historyInfoComponent.addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"));
        }
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), cols.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.lotno"), cols.getString("lotno"))
                .addInfo(messageHelper.get("column.ld_qty"), cols.getString("ld_qty"))
                .addInfo(messageHelper.get("column.remain_qty"), cols.getString("remain_qty"))
                .addInfo(messageHelper.get("column.mtrl_name"), cols.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), cols.getString("mtrl_desc"));

        PdaHtmlVo htmlVo = new PdaHtmlVo();
        htmlVo.addInfoComponent(historyInfoComponent);
        // Records whichever step triggered the save as the previous step.
        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "scan_mtrl_CODE";
        htmlVo.addStep(lastStep, currentStep, currentStep, currentStep);
        // Shows a success dialog that, after a close time of 2000, jumps to scan_mtrl_CODE so the
        // operator can scan the next material.
        DialogComponent setupDialogComponent = new DialogComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setCloseTime(2000);
        htmlVo.setDialogComponent(setupDialogComponent);

        PdaUtils.convertToStepVueJsonObj(result, htmlVo, currentStep, params);
    }

    /**
     * Builds the scan screen: a scan form with one focused text box, am_code, that submits on
     * enter, plus the chosen organisation, order and product.
     */
    private void getPdaHtmlVoByStepScanMtrl(DataRow params, DataRow result) {
        //扫描物料
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("mes.msg.0495")}))
                        .setName("am_code").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // Echoes the header values chosen on the start screen so the operator sees which order the
        // scan applies to.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"))
                .addInfo(messageHelper.get("column.prod_code"), params.getString("prod_code"));
        // As on the end screen, pl_code appears only when present and non-empty.
        if (params.existsAndNotEmpty("pl_code")){
            scanInfoComponent.addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"));
        }

        PdaHtmlVo htmlVo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_mtrl_CODE";
        String nextStep = "wait_feed_list";
        String returnStep = "select_org_code";

        // Back and return both lead to select_org_code; the next step is the review table.
        htmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
        htmlVo.setFormComponent(formComponent);
        htmlVo.addInfoComponent(scanInfoComponent);
        // Shows only the select-order button, which skips back to select_org_code.
        htmlVo.addShowButtonComponent(new String[]{"selectMoButton"});

        PdaUtils.convertToStepVueJsonObj(result, htmlVo, currentStep, params);
    }

    /**
     * Builds the first screen: selectors for organisation and work order, plus hidden product
     * fields filled alongside the order. It also defines the buttons that later screens show by
     * name.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        //选择组织和工单
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("selectOrgForm")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code"))
                        .setName("mo_code").setSelectorCode("bs_mo_pda"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.prod_code")).setName("prod_code").setHide("y"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.prod_name")).setName("prod_name").setHide("y"));
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_mtrl_CODE";
        // Previous and return step are this step itself, as nothing precedes it.
        htmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
        htmlVo.setFormComponent(formComponent);
        // Only the next-step button starts visible; OK, back and select-order start hidden until
        // later screens show them.
        htmlVo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.ok")).setName("okButton").setHide("y").setTrigger("click")
                        .setAfterToolBtnFn("submitNextStep"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectmo")).setName("selectMoButton").setTrigger("click")
                        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code")
                        .setHide("y"));
        PdaUtils.convertToStepVueJsonObj(result, htmlVo, currentStep, params);
    }

}
