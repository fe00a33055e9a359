/*
 * Runs a handheld (PDA) step flow for the first confirmation of feeder loading. feederFirstAffirm
 * reads the current step from the request and does one of three things: it builds the
 * order-selection form, it validates the chosen order and shows the pending material table, or it
 * validates, saves and shows a result dialog. Each builder puts its components and step links into
 * a PdaHtmlVo, which PdaUtils turns into the result row. The other two public methods answer
 * lookups from those screens: they find an order from a scanned LPN, and they load the pending
 * rows under the table component's name.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.materialmanage.SmtFeederFirstAffirmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtPdaFeederFirstAffirmVoService extends BaseService {

    /**
     * Backing service that runs the step checks, the save, the LPN lookup and the pending-material
     * query.
     */
    @Autowired
    private SmtFeederFirstAffirmService smtFeederFirstAffirmService;


    /**
     * Each case name matches a currentStep set by one of the builders below, so every submit moves
     * the user one screen along the flow. A step name outside the three cases leaves result as it
     * was passed in.
     */
    public DataRow feederFirstAffirm(final DataRow params, final DataRow result) {
        final String currentStep = PdaUtils.getCurrentStep(params);

        // Any check or the save may throw ClientConfirmException, and the catch turns it into a
        // confirmation reply instead of a step screen.
        try {
            switch (currentStep) {
            case "start": // 选择工单
                this.getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_mo_code": // 选择上料表
                // The order check runs before the table screen is built, so a rejected order never
                // reaches the material table.
                smtFeederFirstAffirmService.checkStepSelectMoCode(params);
                this.getPdaHtmlVoByStepSelectPreMtrlTable(params, result);
                break;
            // The check comes before the save, so a rejected check returns the confirmation reply
            // with nothing saved.
            case "select_pre_mtrl_table": // 确认上料
                // 检查
                smtFeederFirstAffirmService.checkBeforeSave(params);

                // 保存上料表
                smtFeederFirstAffirmService.save(params);

                // After a save, the flow goes back to the order-selection step through a dialog
                // rather than a new form.
                this.getPdaHtmlVoByStepScanEnd(params, result);
                break;
            }

            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * The scan box on the first screen is named scan_lpn_find_mo_code, and its value is copied to
     * lpn_qrcode, which is the key the service lookup reads. Any lpn_qrcode already in params is
     * overwritten.
     */
    public DataRow scanFirstAffirmLpnFindMo(final Params params) {
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_mo_code"));
        return smtFeederFirstAffirmService.scanFirstAffirmLpnFindMo(params);
    }

    /**
     * The rows are stored under feeder_pre_mtrl_table, the same name given to the table component
     * on the table screen, so the table can bind to this reply.
     */
    public DataRow getPreFirstAffirmMtrlDt(final Params params) {
        final DataTable dataTable = smtFeederFirstAffirmService.getPreFirstAffirmMtrlDt(params);

        final DataRow result = DataRowImpl.create();
        result.setObject("feeder_pre_mtrl_table", dataTable);

        return result;
    }


    /**
     * Builds the first screen, with organisation, production line and order selectors. The
     * organisation selector defaults to the user's default organisation. The screen also has an
     * optional scan box that fires on Enter, so an order can be found from an LPN instead of
     * picked by hand.
     */
    private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {

        // 构建表单组件
        final FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("pdaform")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.pl_code"))
                        .setName("pl_code")
                        .setSelectorCode("bs_pl")
                        )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.mo_code"))
                        .setName("mo_code")
                        .setSelectorCode("select_feeder_first_affirm_mo")
                        )
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("smt.msg.0155"))
                        .setName("scan_lpn_find_mo_code")
                        .setRequire("n")
                        .setTrigger("enter")
                        .setFocus("y")
                        );

        // 构建表单分页Vo
        final PdaHtmlVo vo = new PdaHtmlVo();
        // The step links make the form post as select_mo_code, which is the switch case that
        // checks the order, and name select_pre_mtrl_table as the step after it.
        final String currentStep = "select_mo_code";
        final String nextStep = "select_pre_mtrl_table";
        final String lastStep = currentStep;
        final String returnStep = currentStep;
        // addStep must run before setButtonComponent, because that method picks its buttons from
        // the step model's current step.
        vo.addStep(currentStep, lastStep, nextStep, returnStep);

        vo.setFormComponent(formComponent);

        // 按钮
        this.setButtonComponent(vo, params);

        // 转Json
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the confirmation screen: a read-only table of the pending feeder material for the
     * chosen order, with its rows loaded from the URL set on the component.
     */
    private void getPdaHtmlVoByStepSelectPreMtrlTable(final DataRow params, final DataRow result) {
        // 表格
        final TableComponent checkDtTable = new TableComponentHandler().build().setName("feeder_pre_mtrl_table")
                .setLabel(messageHelper.get("smt.msg.0157"))
                .addColModel("dev_code", "n", null, null)
                .addColModel("sub_code", "n", null, null)
                .addColModel("pos_code", "n", null, null)
                .addColModel("iot_mf_dev_sn", "n", null, null, messageHelper.get("smt.msg.1400"))
                .addColModel("fed_sl_stat", "n", null, null)
                .addColModel("fed_opt_type", "n",   null, null)
                .addColModel("created_date", "n",   null, null)
                .addColModel("remark", "n", null, null)
                .setUrl("smt/smtMaterialManage/getPreFirstAffirmMtrlDt");


        // 构建表单分页Vo
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_pre_mtrl_table";
        // Unlike the other builders, the previous step here is taken from the request instead of
        // being fixed.
        final String lastStep = PdaUtils.getLastStep(params);
        final String nextStep = currentStep;
        final String returnStep = currentStep;
        vo.addStep(lastStep, currentStep, nextStep, returnStep);

        // Only a table and buttons are added here. The form fields from the first screen are not
        // rebuilt.
        vo.addTableComponent(checkDtTable);

        // 按钮
        this.setButtonComponent(vo, params);

        // 转Json
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the screen shown after a save. It reuses the first screen's step links but adds only
     * a dialog, so any further navigation runs through the dialog.
     */
    private void getPdaHtmlVoByStepScanEnd(final DataRow params, final DataRow result) {
        // 构建表单分页Vo
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_mo_code";
        final String lastStep = currentStep;
        final String nextStep = "select_pre_mtrl_table";
        final String returnStep = currentStep;
        vo.addStep(currentStep, lastStep, nextStep, returnStep);

        // 提示框
        this.setSuccessDialogComponent(params, vo); // 作业成功提示框

        // 转Json
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Takes the first selected row from the table stored in params under tableName and matches it
     * to fresh server rows by device, sub, position and serial columns, then marks the table for
     * refresh.
     */
    private void setUpdateCacheComponent(final DataRow params, final String tableName, final boolean isUpdateInfos, final PdaHtmlVo vo) {
        // 获取选择数据
        final DataTable selectTable = params.getObject(tableName, DataTable.class);
        // get(0) requires the selected table to be present and to hold at least one row.
        final DataRow selectRow = selectTable.get(0);

        // 获取当前服务端数据
        final DataTable dataTable = this.smtFeederFirstAffirmService.getPreFirstAffirmMtrlDt(params);
        // With no server rows the method returns early, so neither the cache component nor the
        // table refresh flag is set.
        if (dataTable.isEmpty()) {
            return;
        }

        // 更新组件
        final String[] compareColumns = { "dev_code", "sub_code", "pos_code", "iot_mf_dev_sn" };
        PdaUtils.setUpdateCacheComponent(params, tableName, isUpdateInfos, selectRow, compareColumns, dataTable, vo);

        // 是否更新表格
        vo.getCacheComponent().setUpdateTable("y");
    }

    /**
     * The dialog shows success_msg from params, sends the user back to the order-selection step
     * and clears the order selector. If error_msg is non-empty, that text replaces the message and
     * an OK button is added.
     */
    private void setSuccessDialogComponent(final DataRow params, final PdaHtmlVo vo) {
        final DialogComponent dialogComponent = new DialogComponentHandler().build()
                .setMessage(params.getString("success_msg"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_mo_code")
                .addClearComponent("mo_code")
                .setTempData(params)
                ;

        if (params.existsAndNotEmpty("error_msg")) {
            dialogComponent.addButtonComponent(
                    new ButtonComponentHandler().build().setName("yes").setLabel(messageHelper.get("common.ui.button.ok")));
            dialogComponent.setMessage(params.getString("error_msg"));
        }

        vo.setDialogComponent(dialogComponent);
    }

    /**
     * Chooses buttons by the step already set on the vo. On the first screen it defines the full
     * button set with only nextButton visible. On the table screen it only reveals buttons by
     * name.
     */
    private void setButtonComponent(final PdaHtmlVo vo, final DataRow params) {
        final String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
        // Most of these buttons are hidden here. affirm_mtrl submits the next step, and
        // select_mo_code jumps back to the order step.
        case "select_mo_code":
            vo.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("smt.msg.0156")).setName("select_mo_code")
                    .setHide("y")
                    .setTrigger("click")
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("select_mo_code"))
              .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
                    .setHide("y"))
              .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
                    .setHide("y"))
              .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
                    .setHide("n"))
              .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton")
                    .setHide("y"))
              .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton")
                    .setHide("y"))
              .addButtonComponent(new ButtonComponentHandler().build()
                      .setLabel(messageHelper.get("smt.msg.0166")).setName("affirm_mtrl")
                      .setHide("y")
                      .setTrigger("click")
                      .setAfterToolBtnFn("submitNextStep"))
              ;
            break;
        // The three names revealed here are buttons defined hidden in the select_mo_code case:
        // confirm, refresh, and back to order selection.
        case "select_pre_mtrl_table":
            vo.addShowButtonComponent("affirm_mtrl", "refreshButton", "select_mo_code");
            break;
        }
    }

}
