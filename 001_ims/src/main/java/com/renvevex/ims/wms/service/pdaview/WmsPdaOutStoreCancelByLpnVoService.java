/*
 * Drives a multi-step handheld (PDA) screen flow that cancels outbound stock by scanning an LPN or
 * a package LPN. saveByLpn picks a branch from the step named in params, runs the cancel services'
 * checks and saves, then calls one private builder. That builder assembles a PdaHtmlVo (form, info
 * panels, table, dialog, buttons) and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The params row carries the state the steps share: org_code,
 * new_pack_lpn, ext_lpn, the scanned LPN data and the material table with its selection flags.
 * setButtonComponent reads the current step back from the vo, so each builder that calls it first
 * calls addStep. A ClientConfirmException thrown anywhere in the dispatch becomes a confirmation
 * response instead of propagating.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.backmanage.WmsOutStoreCancelByTreeService;
import com.renvevex.ims.common.service.wms.backmanage.WmsOutStoreCancelService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaOutStoreCancelByLpnVoService extends BaseService {

    /**
     * Turns coded column values (lpn_type, mn_src_type) into display names for the history panel
     * built after a save.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Supplies the org check, the new-pack check, the pre-save check and the direct per-LPN save
     * used by the scan steps.
     */
    @Autowired
    private WmsOutStoreCancelService wmsOutStoreCancelService;

    /**
     * Used only after the user picks rows in the material table: it validates the selection and
     * saves it.
     */
    @Autowired
    private WmsOutStoreCancelByTreeService wmsOutStoreCancelByTreeService;

    /**
     * 根据lpn或者包装LPN进行出库取消
     */
    public DataRow saveByLpn(final DataRow params, final DataRow result) {

        // Set to "y" on every call before dispatch, overwriting any value the client sent, so
        // every service call below receives it.
        params.setString("is_check_user_mtrl_power_by_back", "y");

        // A step name that matches no case falls to default, and result is returned unchanged.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                // First request: shows the org selector, and with a single org it moves straight
                // on to the LPN scan screen.
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    // The chosen org is validated before the scan screen is shown; a failing check
                    // leaves result unbuilt unless it throws ClientConfirmException.
                    wmsOutStoreCancelService.checkStepSelectOrgCode(params);
                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;

                case "scan_new_pack_lpn":
                    // The pack LPN field is optional. Submitting it empty drops any earlier
                    // ext_lpn, so later scans are no longer tied to the previous pack.
                    if(params.notExistsOrIsEmpty("new_pack_lpn")) {
                        if(params.existsAndNotEmpty("ext_lpn")){
                            params.remove("ext_lpn");
                        }
                        getPdaHtmlVoByStepScanLpn(params, result);
                    } else {
                        // A non-empty pack LPN is checked first, then copied into ext_lpn so it
                        // stays in params for the following scan_lpn saves.
                        wmsOutStoreCancelService.checkScanNewPackLpn(params);
                        params.setString("ext_lpn", params.getString("new_pack_lpn"));
                        getPdaHtmlVoByStepScanLpn(params, result);
                    }
                    break;

                case "scan_lpn":
                    // The hidden new-pack button submits with next step scan_new_pack_lpn. In that
                    // case only the pack scan form is shown, and no check or save runs.
                    if ("scan_new_pack_lpn".equals(PdaUtils.getNextStep(params))) {
                        getPdaHtmlVoByStepScanNewPackLpn(params, result);
                    } else {
                        // The check runs before either path. If params then holds
                        // show_mtrl_data_table = "y", the user must pick material rows in a table.
                        // Otherwise the scanned LPN is saved directly and the success screen
                        // follows.
                        wmsOutStoreCancelService.checkBeforeSaveByLpn(params);
                        // 选择多行物料展示
                        if (params.existsAndNotEmpty("show_mtrl_data_table") && "y".equals(params.getString("show_mtrl_data_table"))){
                            getPdaHtmlVoByShowDsMtrlTable(params, result);
                        } else {
                            wmsOutStoreCancelService.saveBySeqLpn(params);
                            getPdaHtmlVoByStepEnd(params, result);
                        }
                    }
                    break;

                case "choose_mtrl_row":
                    // Check comes before save, so an invalid selection stops before anything is
                    // written.
                    wmsOutStoreCancelByTreeService.checkSelectDataRow(params);
                    wmsOutStoreCancelByTreeService.saveByTreeData(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;

                default:
                    break;
            }

            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }


    /**
     * Builds the org selector screen, which defaults to the user's default org for "select".
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName(PdaConstants.PDA_FORM)
                //页面添加仓储组织选择器
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                );

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";
        // addStep has to run before setButtonComponent, which switches on
        // vo.getStepModel().getCurrentStep(); here that is "select_org_code".
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // 设置按钮组件内容
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

        // When the user's "select" org list has exactly one entry, the choice is made
        // automatically. For example, a list of just one org sets org_code to that code, validates
        // it, and re-enters saveByLpn as step select_org_code.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            // The flag stays in params for later steps and is meant to be read by
            // PdaUtils.isSkipSelectOrgStepToNext in setButtonComponent.
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 9L);
            params.setString("current_step", "select_org_code");
            // Both current_step and next_step must be set before the recursive call, because the
            // dispatch and the later step handling read them from params.
            params.setString("next_step", "scan_lpn");// 一旦在start步骤后只要是跳转到下一个步骤，就要注意设置next_step
            // The recursive call builds the response again, for the LPN scan screen, after the org
            // screen was already written into result above.
            saveByLpn(params, result);
        }
    }



    /**
     * Builds the pack LPN scan form. The field is not required and pressing enter submits the next
     * step, so an empty submit is allowed and handled by the scan_new_pack_lpn case.
     */
    private void getPdaHtmlVoByStepScanNewPackLpn(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("new_pack_lpn")))
                        .setName("new_pack_lpn")
                        .setRequire("n")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );

        //仓储组织信息展示
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"),"org_code");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_new_pack_lpn";
        String nextStep = "scan_lpn";
        // The step the request came from is passed along with scan_new_pack_lpn as the current
        // step and scan_lpn as the step to go to next.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "scan_lpn");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 设置按钮组件内容
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Builds the main scan form. lpn_qrcode is required and takes either a plain LPN or a package
     * LPN code, and enter submits it.
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        //仓储组织信息展示
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        // The org is always shown so the operator can see which org the scans belong to.
        scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"),"org_code");

        // exists() is true even when new_pack_lpn was submitted empty, and in that case the pack
        // row is shown with a blank value.
        if (params.exists("new_pack_lpn")){
            scanInfoComponent.addInfo(messageHelper.getColumn("new_pack_lpn"),params.getString("new_pack_lpn"),"new_pack_lpn");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // Both current and next step are scan_lpn, so after a save the screen loops back for the
        // next scan.
        String nextStep = "scan_lpn";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 设置按钮组件内容
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the success screen: no form, only the last-operation panel and a tip dialog.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "choose_mtrl_row";
        String nextStep = "scan_lpn";

        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
        // lpn信息展示
        setHistoryInfoComponent(params, vo);

        // The dialog closes on its own after the close time of 2000 and skips to scan_lpn, so the
        // operator can scan the next LPN without pressing anything.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn")
                .setCloseTime(2000)
        );

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the "last operation" panel from what the save left in params. Every display value
     * starts as "", so a missing key shows an empty row instead of failing.
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo){
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo");

        String lpn = "";
        String lpnType = "";
        String cancelQty = "";
        String mtrlCode = "";
        String mtrlName = "";
        String mtrlDesc = "";

        if (params.existsAndNotEmpty("lpn")){
            lpn = params.getString("lpn");
        }
        if (params.existsAndNotEmpty("lpn_type")){
            // lpn_type is stored as a number and shown by its mapped column name.
            lpnType = columnMapHelper.getColumnValueName("lpn_type", params.getInt("lpn_type"));
        }
        if (params.existsAndNotEmpty("mtrl_code")){
            mtrlCode = params.getString("mtrl_code");
        }
        if (params.existsAndNotEmpty("mtrl_name")){
            mtrlName = params.getString("mtrl_name");
        }
        if (params.existsAndNotEmpty("mtrl_desc")){
            mtrlDesc = params.getString("mtrl_desc");
        }

        scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"),"org_code");

        // If the direct save left no manufacturing code or source type but a material table was
        // submitted, both values are taken from the table instead.
        if((params.notExistsOrIsEmpty("mn_code") || params.notExistsOrIsEmpty("mn_src_type"))
                && params.existsAndNotEmpty("ds_mtrl_data_table")){
            DataTable checkedTable = params.getObject("ds_mtrl_data_table", DataTable.class);
            // Only the first row with a non-zero flg is used. When several rows were selected, the
            // panel shows that first row's mn_code and mn_src_type.
            DataRow drMn = checkedTable.stream().filter(dataRow ->
                    dataRow.getInt("flg") != 0
            ).findFirst().orElse(null);

            BsUtils.copyNotBlankValue(drMn, params, new String[]{"mn_code", "mn_src_type"});
        }

        if (params.existsAndNotEmpty("mn_code")){
            scanInfoComponent.addInfo(messageHelper.getColumn("mn_code"), params.getString("mn_code"),"mn_code");
        }

        if (params.existsAndNotEmpty("mn_src_type")){
            String mnSrcTypeName = columnMapHelper.getColumnValueName("mn_src_type", params.getInt("mn_src_type"));
            scanInfoComponent.addInfo(messageHelper.getColumn("mn_src_type"), mnSrcTypeName,"mn_src_type");
        }

        if (params.existsAndNotEmpty("new_pack_lpn")){
            scanInfoComponent.addInfo(messageHelper.getColumn("new_pack_lpn"),params.getString("new_pack_lpn"),"new_pack_lpn");
        }
        // lpn and its type are always added, even when empty, so the panel keeps the same rows for
        // both save paths.
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), lpn,"lpn");
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn_type"), lpnType,"lpn_type");

        // Table path: one block of rows is shown per selected row.
        if (params.existsAndNotEmpty("ds_mtrl_data_table")){
            DataTable checkedTable = params.getObject("ds_mtrl_data_table", DataTable.class);
            for (DataRowImpl dataRow : checkedTable.getRows()) {
                // Rows with flg 0 are skipped by continue and add no rows to the panel.
                if (dataRow.getInt("flg") == 0){
                    continue;
                } else {
                    // The cancelled quantity depends on lpn_mp_stat. For example, a row with
                    // lpn_mp_stat 0, lpn_init_qty 10 and remain_qty 4 shows 10; the same row with
                    // lpn_mp_stat 1 shows 4. The same happens when the column is absent.
                    if (dataRow.exists("lpn_mp_stat") && 0 == dataRow.getInt("lpn_mp_stat")){
                        cancelQty = dataRow.getString("lpn_init_qty");
                    } else {
                        cancelQty = dataRow.getString("remain_qty");
                    }

                    mtrlCode = dataRow.getString("mtrl_code");
                    mtrlName = dataRow.getString("mtrl_name");
                    mtrlDesc = dataRow.getString("mtrl_desc");
                }
                scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode,"mtrl_code");
                scanInfoComponent.addInfo(messageHelper.getColumn("out_store_cancle_qty"), cancelQty,"out_store_cancle_qty");
                scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlName,"mtrl_name");
                scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc,"mtrl_desc");
                // A blank row separates each selected material's four values from the next one.
                scanInfoComponent.addInfoBlankRow();
            }
        } else {
            // Direct-save path: the same quantity rule applies, but lpn_mp_stat is read straight
            // from params with no exists check. Material code, name and description come from the
            // params values gathered above.
            if (0 == params.getInt("lpn_mp_stat")){
                cancelQty = params.getString("lpn_init_qty");
            } else {
                cancelQty = params.getString("remain_qty");
            }
            scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode,"mtrl_code");
            scanInfoComponent.addInfo(messageHelper.getColumn("out_store_cancle_qty"), cancelQty,"out_store_cancle_qty");
            scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlName,"mtrl_name");
            scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc,"mtrl_desc");
        }

        vo.addInfoComponent(scanInfoComponent);
    }


    /**
     * Builds the multi-select material table shown when one scan matches several rows. Its data
     * comes from the given URL under the key ds_mtrl_data_table, the same key
     * setHistoryInfoComponent reads afterwards.
     */
    private void getPdaHtmlVoByShowDsMtrlTable(DataRow params, DataRow result){
        TableComponent tableComponent = new TableComponentHandler().build();
        tableComponent.setBaseData("table", messageHelper.get("wms.msg.1380"), "ds_mtrl_data_table");
        tableComponent.addColModel("tree_node", "y", null, null);
        tableComponent.addColModel("code", "n", null, null, messageHelper.get("wms.msg.1399"));
        tableComponent.addColModel("parent_tree_node", "y", null, null);
        tableComponent.addColModel("node_level", "y", null, null);
        tableComponent.addColModel("flg_type", "n", null, null, messageHelper.get("wms.msg.2000"));
        tableComponent.addColModel("mn_code", "n", null, null);
        tableComponent.addColModel("mn_src_type", "n", null, null);
        tableComponent.addColModel("qty", "n", null, null, messageHelper.getColumn("lpn_qty"));
        tableComponent.addColModel("out_store_code", "n", null, null);
        tableComponent.addColModel("lotno", "n", null, null);
        tableComponent.addColModel("sku_code", "n", null, null);
        tableComponent.addColModel("lpn_mp_stat", "n", null, null);
        tableComponent.addColModel("mtrl_name", "n", null, null);
        tableComponent.addColModel("mtrl_desc", "n", null, null);
        tableComponent.addColModel("mtrl_code", "y", null, null);
        tableComponent.addColModel("remain_qty", "y", null, null, messageHelper.getColumn("remain_qty"));
        tableComponent.addColModel("lpn_init_qty", "y", null, null, messageHelper.getColumn("lpn_init_qty"));
        // The history panel treats a row with a non-zero flg as selected, so this column has to
        // stay in the model.
        tableComponent.addColModel("flg", "y", null, null);
        tableComponent.addColModel("lpn", "y", null, null);
        tableComponent.addColModel("lpn_id", "y", null, null);
        tableComponent.addColModel("mn_inc", "y", null, null);
        tableComponent.setUrl("/wms/wmsBackManage/pdaOutStoreCancel/queryOutStoreCancelMtrl");
        tableComponent.setMultiSelect("y");

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        String currentStep = "choose_mtrl_row";
        // The next step stays choose_mtrl_row, which matches the saveByLpn case that checks and
        // saves the selected rows; the previous step is scan_lpn.
        vo.addStep(lastStep, currentStep, "choose_mtrl_row", lastStep);
        vo.addTableComponent(tableComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置pda的按钮组件
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {

        boolean isSkipSelectOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
        String currentStep = vo.getStepModel().getCurrentStep();

        switch (currentStep) {
            // The org screen declares the full button set, named so that later steps can show them
            // with addShowButtonComponent. Only the next button is visible here.
            case "select_org_code":
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                        .setName("select_org_code")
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
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y")
                        )
                        // next-button 下一步的按钮
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n")
                        )

                        // 默认情况下要添加一个保存按钮
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.button.ok"))
                                .setName("okButton")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("wms.msg.0138"))
                                .setName("scan_new_pack_lpn")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("scan_new_pack_lpn")
                        );
                break;

            case "scan_lpn":
                // When the org step was skipped, the full button set is declared here too, with
                // only the new-pack button visible. Otherwise the buttons declared on the org
                // screen are shown by name.
                if(isSkipSelectOrg){
                    vo.addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                            .setName("select_org_code")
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
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y")
                            )
                            // next-button 下一步的按钮
                            .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("y")
                            )
                            // 默认情况下要添加一个保存按钮
                            .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.button.ok"))
                                .setName("okButton")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                            )
                            .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y")
                            )
                            .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("wms.msg.0138"))
                                .setName("scan_new_pack_lpn")
                                .setHide("n")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("scan_new_pack_lpn")
                            );
                } else {
                    vo.addShowButtonComponent("select_org_code","scan_new_pack_lpn");
                }
                break;

            case "choose_mtrl_row":
                // The table screen offers going back and the OK button, whose submit leads into
                // the choose_mtrl_row save.
                vo.addShowButtonComponent("lastButton", "okButton");
                break;

            default:
                // On any other step the back button is shown, plus org reselection when the org
                // step was not skipped.
                if (isSkipSelectOrg) {
                    vo.addShowButtonComponent("lastButton");
                } else {
                    vo.addShowButtonComponent("select_org_code", "lastButton");
                }
        }
    }
}
