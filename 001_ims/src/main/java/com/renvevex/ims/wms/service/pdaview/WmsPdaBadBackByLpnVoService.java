/*
 * Runs a step-by-step handheld (PDA) flow for returning defective goods against a bill, one
 * request per step. saveByLpn reads the current step from params, validates the submitted input
 * through wmsBadBackMtrlByLpnService, and then builds the next screen (form, info, table, button
 * and dialog components in a PdaHtmlVo), which PdaUtils.convertToStepVueJsonObj writes into
 * result. Values entered so far travel in params between requests, for example sn_list, back_qty,
 * is_bind_storeloc and ng_item_code. The usual path is select_bill, show_mtrl_dt, scan_lpn
 * (optionally scan_new_pack_lpn or select_back_mtrl_row), input_back_qty, numbered scan_sn steps,
 * input_ng_item_code and scan_storeloc_code, then a save and an end screen that loops back to
 * scan_lpn or select_bill. showAuxMtrlDtTable and showPackMtrlDtTable return table data under the
 * same keys that the table components are named with.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.badbackmanage.WmsBadBackMtrlByLpnService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 不良品退货录入 - 带 Lpn 退货
 */
public class WmsPdaBadBackByLpnVoService extends BaseService {

    /**
     * Turns coded column values (lpn_mp_stat, in_qc_stat, mg_type) into display names through
     * getColumnValueName for the info panels and the end message.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Read only in addReprintSeqLpnCheckBoxComponent, where its split-print strategy value decides
     * whether the reprint checkbox is offered at all.
     */
    @Autowired
    protected WmsStrategyService wmsStrategyService;
    /**
     * Does every validation, lookup and save. This class only chooses the next step and builds its
     * screen, so the check methods may rewrite params before a screen is rendered.
     */
    @Autowired
    private WmsBadBackMtrlByLpnService wmsBadBackMtrlByLpnService;

    /**
     * The same key names the bill-material table component and the entry in which
     * showAuxMtrlDtTable returns its rows. The show_mtrl_dt step reads the user's selected rows
     * back from params under this key.
     */
    public static final String AUX_MTRL_DT_TABLE = "aux_mtrl_dt_table";
    /**
     * The same key names the pack-detail table component and the entry in which
     * showPackMtrlDtTable returns its rows, so the two must stay equal.
     */
    public static final String PACK_MTRL_DT_TABLE = "pack_mtrl_dt_table";

    /**
     * 不良品带 Lpn 退货的步骤处理
     */
    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        // Each request handles exactly one step: it validates what the previous screen submitted
        // and renders the following screen into result. The same result object is returned unless
        // a confirm is raised.
        String currentStep = PdaUtils.getCurrentStep(params);

        // SN screens are named scan_sn plus a running counter (scan_sn1, scan_sn2, ...), so they
        // reach the default branch and are recognised by this prefix test. Only a bare "scan_sn"
        // matches its own case.
        boolean isCurStepScanSn = currentStep.startsWith("scan_sn");
        // Only ClientConfirmException is turned into a reply here; a BusinessException from any
        // check propagates to the caller and no screen is built.
        try {
            switch (currentStep) {
                // The start step renders the bill-selection form, whose own step name is
                // select_bill, so the next request arrives in the case below.
                case "start": {
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                }
                case "select_bill":{
                    // 选择单据校验
                    List<Integer> mgTypes = new ArrayList<>();
                    // Passes the one-element list [1] as mg_types to the bill check. The end
                    // screen's query also filters bs_mtrl.mg_type in (1), so both agree on the
                    // same value.
                    mgTypes.add(Integer.valueOf(1));
                    params.setObject("mg_types", mgTypes);
                    // The check runs before any rendering. If it throws, the user stays on the
                    // bill form.
                    wmsBadBackMtrlByLpnService.checkSelectBill(params);
                    getPdaHtmlVoByShowAuxMtrlDtTable(params, result);
                    break;
                }
                case "show_mtrl_dt":{
                    // 选择辅料单，跳转到录带 lpn 货品界面
                    params.setString("is_check_user_mtrl_power_by_back","y");//是否审核用户是否有退货货品的权限
                    // Only the first row of the submitted table is used. Its columns are merged
                    // into params so that later steps read the material and quantity values from
                    // there.
                    DataTable dsAuxMtrlDt = params.getObject(AUX_MTRL_DT_TABLE, DataTable.class);
                    DataRow selectRow = dsAuxMtrlDt.get(0);
                    // addAll merges the row into params, so row columns overwrite any same-named
                    // values already in params.
                    params.addAll(selectRow);
                    wmsBadBackMtrlByLpnService.checkSelectMtrl(params);
                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                }
                case "scan_new_pack_lpn": {//扫描新生产的LPN信息（不是原包装上的LPN）
                    // A blank submission of the optional new-box field returns to the LPN screen
                    // without validation. Only a non-blank new_pack_lpn goes through
                    // checkScanNewPackLpn; both branches render the same LPN screen.
                    if(params.notExistsOrIsEmpty("new_pack_lpn")){
                        if(params.existsAndNotEmpty("ext_lpn")){
                            // Drops any ext_lpn still held in params when no new box number was
                            // given, so the LPN screen is rebuilt without it.
                            params.remove("ext_lpn");
                        }
                        getPdaHtmlVoByStepScanLpn(params, result);
                    } else {
                        wmsBadBackMtrlByLpnService.checkScanNewPackLpn(params);
                        getPdaHtmlVoByStepScanLpn(params, result);
                    }
                    break;
                }
                case "scan_lpn":{
                    // 点击新箱号按钮时，跳转到录新箱号界面
                    if("scan_new_pack_lpn".equals(PdaUtils.getNextStep(params))){
                        getPdaHtmlVoByStepScanNewPackLpn(params, result);
                    } else {
                        params.setString("is_check_user_mtrl_power_by_back","y");//是否审核用户是否有退货货品的权限
                        // With the permission flag set just above, the scanned code is validated,
                        // and lpn_type and the LPN details are put into params for the branch
                        // below.
                        wmsBadBackMtrlByLpnService.checkScanLpnQrCode(params);
                        // The existsAndNotEmpty guard keeps getInt from reading a missing value.
                        // Only lpn_type 2 opens the pack-detail table for the user to pick a row;
                        // any other or absent type goes straight to quantity entry.
                        if(params.existsAndNotEmpty("lpn_type") && 2 == params.getInt("lpn_type")){
                            //整箱展开
                            wmsBadBackMtrlByLpnService.showPackMtrlDtTable(params);
                            getPdaHtmlVoByShowPackMtrlDtTable(params, result);
                        } else {
                            //直接跳到录退货数量界面
                            getPdaHtmlVoByStepInputBackQty(params, result);
                        }
                    }
                    break;
                }
                case "select_back_mtrl_row": {
                    //选择包装明细，跳转到录退货数量界面
                    wmsBadBackMtrlByLpnService.checkScanLpnQrCode(params);
                    getPdaHtmlVoByStepInputBackQty(params, result);
                    break;
                }
                case "input_back_qty": {
                    // 输入退货数量的参数校验
                    wmsBadBackMtrlByLpnService.checkInputBackQty(params);
                    // 货品是否需要维护SN, 是 --> 跳转录SN界面
                    if (params.existsAndNotEmpty("have_sn") && "y".equals(params.getString("have_sn"))) {
                        getPdaHtmlVoByStepScanSn(params, result);
                    } else {
                        // Loads the bill row. If its ng_item_code column is present but empty, the
                        // user must pick a reason. Otherwise the bill's reason is looked up and
                        // copied into params, so no reason screen appears.
                        DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 1L);
                        // 是否需要维护不良原因项，无 --> 跳转录不良原因项界面，有 -->下一步
                        if(drWmsAux.existsAndIsEmpty("ng_item_code")){
                            getPdaHtmlVoByStepInputNgItemCode(params, result);
                        } else {
                            // The lookup is keyed by the bill row's values rather than params, so
                            // the reason comes from the bill itself.
                            DataRow drNgItem = checkHelper.checkData("bs_ng_item", drWmsAux, 1L);
                            params.setString("ng_item_code", drNgItem.getString("ng_item_code"));
                            params.setString("ng_item_name", drNgItem.getString("ng_item_name"));
                            //是否需要绑定库位,是 --> 跳转录库位界面
                            if(params.existsAndNotEmpty("is_bind_storeloc")
                                    && "y".equals(params.getString("is_bind_storeloc"))) {
                                getPdaHtmlVoByStepScanStorelocCode(params, result);
                            } else {
                                // Saving comes before the end screen because that screen re-reads
                                // audit_uncmp_qty from wms_aux_mtrl and needs the quantities as
                                // they stand after the save.
                                saveBadBack(params);
                                getPdaHtmlVoByStepEnd(params, result);
                            }
                        }
                    }
                    break;
                }
                // This case does not consult the bill's ng_item_code; once enough SNs are
                // collected, or none are, it always shows the reason screen.
                case "scan_sn": {
                    // 扫描SN的参数校验
                    wmsBadBackMtrlByLpnService.checkScanSn(params);
                    // 判断SN采集数量是否小于退货数量
                    if(params.existsAndNotEmpty("sn_list")){
                        // sn_list is read back from params as a list of strings; its size is the
                        // number of SNs collected so far.
                        List<String> snList = (List<String>) params.getObject("sn_list", List.class);
                        // Example: with back_qty 3, two collected SNs (2 < 3) keep the SN screen,
                        // and a third SN moves on to the reason screen.
                        if(NumberUtils.less(BigDecimal.valueOf(snList.size()), params.getNumeric("back_qty"))){
                            //继续保持在当前页面
                            getPdaHtmlVoByStepScanSn(params, result);
                        } else {
                            getPdaHtmlVoByStepInputNgItemCode(params, result);
                        }
                    } else {//采集数量为0
                        // With no SNs in params, the reason screen is shown directly.
                        getPdaHtmlVoByStepInputNgItemCode(params, result);
                    }
                    break;
                }
                case "input_ng_item_code": {
                    // 录不良原因项的参数校验
                    wmsBadBackMtrlByLpnService.checkInputNgItemCode(params);
                    //是否需要绑定库位,是 --> 跳转录库位界面
                    if(params.existsAndNotEmpty("is_bind_storeloc")
                            && "y".equals(params.getString("is_bind_storeloc"))) {
                        getPdaHtmlVoByStepScanStorelocCode(params, result);
                    } else {
                        saveBadBack(params);
                        getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
                }
                case "scan_storeloc_code": {
                    // 录库位的参数校验
                    wmsBadBackMtrlByLpnService.checkScanStorelocCode(params);
                    saveBadBack(params);
                    // 成功提示界面
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                }
                default:{
                    // Only scan_sn-prefixed steps are handled here. Any other unknown step leaves
                    // result as it was passed in.
                    if(isCurStepScanSn){//scan_sn + 1 每页
                        //sn采集完成
                        if("button_sn_collect_ok".equals(PdaUtils.getNextStep(params))){
                            if(params.notExistsOrIsEmpty("sn_list")){
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2019"));
                            }
                            // 是否需要维护不良原因项，无 --> 跳转录不良原因项界面，有 -->下一步
                            DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 1L);
                            if(drWmsAux.existsAndIsEmpty("ng_item_code")){
                                getPdaHtmlVoByStepInputNgItemCode(params, result);
                            } else {
                                DataRow drNgItem = checkHelper.checkData("bs_ng_item", drWmsAux, 1L);
                                params.setString("ng_item_code", drNgItem.getString("ng_item_code"));
                                params.setString("ng_item_name", drNgItem.getString("ng_item_name"));
                                //是否需要绑定库位,是 --> 跳转录库位界面
                                if(params.existsAndNotEmpty("is_bind_storeloc")
                                        && "y".equals(params.getString("is_bind_storeloc"))) {
                                    getPdaHtmlVoByStepScanStorelocCode(params, result);
                                } else {
                                    saveBadBack(params);
                                    getPdaHtmlVoByStepEnd(params, result);
                                }
                            }
                        } else {
                            //校验这个SN是否有存在
                            wmsBadBackMtrlByLpnService.checkScanSn(params);
                            // 判断SN采集数量是否大于等于退货数量,是，则跳转录不良原因项
                            skipToStepScanSnNext(params, result);
                        }
                    }
                    break;
                }
            }
        } catch (ClientConfirmException e) {
            // A confirmation request from any check is turned into a confirm reply built by
            // PdaUtils from the exception, params and result, and that reply is returned instead
            // of result.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * 不良品退货录入
     */
    private void saveBadBack(final DataRow params) {
        // 数据校验
        wmsBadBackMtrlByLpnService.checkBeforeSave(params);
        // 保存数据
        wmsBadBackMtrlByLpnService.saveBadBack(params);
    }

    /**
     * 展开辅料单Http请求包
     */
    public DataRow showAuxMtrlDtTable(final DataRow params) {
        // Wraps the bill-material rows in a new row under AUX_MTRL_DT_TABLE, the name given to the
        // table component on the show_mtrl_dt screen.
        DataRow result = new DataRowImpl();
        DataTable dsAuxMtrlDt = wmsBadBackMtrlByLpnService.showAuxMtrlDtTable(params);
        result.setObject(AUX_MTRL_DT_TABLE, dsAuxMtrlDt);
        return result;
    }

    /**
     * 展开整箱包装明细LPN
     */
    public DataRow showPackMtrlDtTable(final DataRow params) {
        // Wraps the pack-detail rows in a new row under PACK_MTRL_DT_TABLE, matching the table
        // component on the select_back_mtrl_row screen.
        DataRow result = new DataRowImpl();
        DataTable dsPackMtrlDt = wmsBadBackMtrlByLpnService.showPackMtrlDtTable(params);
        result.setObject(PACK_MTRL_DT_TABLE, dsPackMtrlDt);
        return result;
    }

    /**
     * 初始化
     */
    private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
        // The bill form asks for org (defaulted from authorityHelper), bill code and defect store.
        // Only the store is marked not required.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("wms_aux_code"))
                        .setName("wms_aux_code").setSelectorCode("wms_bad_back_wms_aux"))//辅料单
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("bad_store_code"))
                        .setName("bad_to_store_code").setSelectorCode("bs_store").setRequire("n"));

        PdaHtmlVo vo = new PdaHtmlVo();
        // The screen is registered as select_bill with next step show_mtrl_dt. The submission
        // therefore hits the select_bill case, which validates and opens the material table.
        String currentStep = "select_bill";
        String nextStep = "show_mtrl_dt";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // 设置按钮
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 录入新箱号LPN
     */
    private void getPdaHtmlVoByStepScanNewPackLpn(final DataRow params, final DataRow result) {
        // The new-box field is not required, so an empty submit is allowed; the scan_new_pack_lpn
        // case answers it by returning to the LPN screen.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                //扫描条码信息
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.new_pack_lpn")}))
                        .setName("new_pack_lpn")//新箱号
                        .setRequire("n").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // 信息展示组件
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.getColumn("wms_aux_code"), params.getString("wms_aux_code"), "wms_aux_code");
        // The defect store appears only when one was chosen on the bill form; the same rule
        // applies on the LPN screen and in the history panel.
        if(params.existsAndNotEmpty("bad_to_store_code")){
            scanInfoComponent.addInfo(messageHelper.getColumn("bad_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.getColumn("audit_cmp_qty"), params.getString("audit_cmp_qty"), "audit_cmp_qty")
                .addInfo(messageHelper.getColumn("audit_uncmp_qty"), params.getString("audit_uncmp_qty"), "audit_uncmp_qty")
                .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_new_pack_lpn";
        String nextStep = "scan_lpn";
        // The previous step is whatever step the request came in on. The nominal next step is
        // scan_lpn, but the submission is routed by the scan_new_pack_lpn case.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "show_mtrl_dt");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 设置按钮
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    /**
     * 录入LPN
     */
    private void getPdaHtmlVoByStepScanLpn(final DataRow params, final DataRow result) {
        // The LPN field is required, unlike the new-box field, so an empty scan cannot be
        // submitted from this screen.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                //扫描条码信息
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")}))
                        .setName("lpn_qrcode")
                        .setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // The location checkbox and the reprint checkbox are added only when handover_type is 0.
        int handoverType = params.getInt("handover_type");
        if(0 == handoverType){
            CheckBoxComponent bindBox = new CheckBoxComponentHandler().build();
            bindBox.setBaseData("checkbox", "", "is_bind_storeloc");
            // On the first visit is_bind_storeloc is absent and the box starts checked. After that
            // the previous value is kept, with "n" as the fallback.
            if (params.exists("is_bind_storeloc")) {
                bindBox.addParams("y", messageHelper.get("wms.msg.0554"), DataRowUtils.getStringOrDef(params, "is_bind_storeloc", "n"));
            } else {
                bindBox.addParams("y", messageHelper.get("wms.msg.0554"), "y");
            }
            // With ext_store_code set, the checkbox is hidden and is_bind_storeloc is removed.
            // Every later "is_bind_storeloc equals y" test then fails, so the location screen is
            // skipped.
            if(params.notExistsOrIsEmpty("ext_store_code")){
                formComponent.addComponent(bindBox);
            } else {//不需要绑定库位的时候，界面不展示
                params.remove("is_bind_storeloc");
            }
            //添加是否展示补打复选框
            addReprintSeqLpnCheckBoxComponent(formComponent, params);
        }
        // 信息展示组件
        InfoComponent infoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.getColumn("wms_aux_code"), params.getString("wms_aux_code"), "wms_aux_code");
        if(params.existsAndNotEmpty("bad_to_store_code")){
            infoComponent.addInfo(messageHelper.getColumn("bad_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
        }
        infoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.getColumn("audit_cmp_qty"), params.getString("audit_cmp_qty"), "audit_cmp_qty")
                .addInfo(messageHelper.getColumn("audit_uncmp_qty"), params.getString("audit_uncmp_qty"), "audit_uncmp_qty")
                .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");

        // Uses exists rather than existsAndNotEmpty, so a blank new_pack_lpn still shows a row,
        // with an empty value.
        if(params.exists("new_pack_lpn")){
            infoComponent.appendScanInfo(messageHelper.getColumn("new_pack_lpn"), DataRowUtils.getStringOrDef(params,"new_pack_lpn",""), "new_pack_lpn");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        String nextStep = "input_back_qty";
        // Next step input_back_qty is nominal; the scan_lpn case may instead open the pack table
        // or the new-box screen.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "show_mtrl_dt");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        // 设置按钮
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStepInputBackQty(final DataRow params, final DataRow result) {
        // The quantity field defaults to online_chk_qty when present; otherwise null is passed as
        // the default.
        BigDecimal defBackQty = null;
        if(params.existsAndNotEmpty("online_chk_qty")){
            defBackQty = params.getNumeric("online_chk_qty");//默认退货数量
        }
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                //扫描条码信息
                .addComponent(new IntComponentHandler().build()
                        .setBaseDataOverride("number", messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{messageHelper.get("column.bs_mn_lpn_back_qty")})
                                , "back_qty").setRequire("y").setFocus("y").setKeyBoard("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep").setDefaultValue(defBackQty));

        // 信息展示组件
        InfoComponent scanInfoComponent = new  AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");

        scanInfoComponent
                .addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.getColumn("audit_cmp_qty"), params.getString("audit_cmp_qty"), "audit_cmp_qty")
                .addInfo(messageHelper.getColumn("audit_uncmp_qty"), params.getString("audit_uncmp_qty"), "audit_uncmp_qty")
                .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc")
                .addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"), "lpn");
        // LPN status and remaining quantity are shown only when lpn_mp_stat is present, and the
        // status code is displayed by name.
        if(params.existsAndNotEmpty("lpn_mp_stat")){
            scanInfoComponent.addInfo(messageHelper.getColumn("lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("lpn_mp_stat")), "lpn_mp_stat")
                    .addInfo(messageHelper.getColumn("remain_qty"), params.getString("remain_qty"), "remain_qty");
        }
        // in_qc_stat is shown only when present and non-zero.
        if(params.existsAndNotEmpty("in_qc_stat") && 0 != params.getInt("in_qc_stat")){
            scanInfoComponent.addInfo(messageHelper.getColumn("in_qc_stat"), columnMapHelper.getColumnValueName("in_qc_stat", params.getInt("in_qc_stat")), "in_qc_stat");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("out_store_code"), params.getString("out_store_code"), "out_store_code")
                .addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"), "lotno");
        // SKU appears only when sku_code is set and is_use_sku is "y"; setHistoryInfoComponent
        // applies the same rule.
        if(params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))){
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        // The previous step is fixed to scan_lpn even when the screen is reached from the
        // pack-table step.
        String lastStep = "scan_lpn";
        String currentStep = "input_back_qty";
        // scan_sn is only the nominal next step; the input_back_qty case decides between SN,
        // reason, location or save.
        String nextStep = "scan_sn";
        vo.addStep(lastStep, currentStep, nextStep, "show_mtrl_dt");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 设置按钮
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    private void getPdaHtmlVoByStepScanSn(final DataRow params, final DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                //扫描条码信息
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("wms.msg.1371")}))
                        .setName("sn_qrcode")
                        .setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // 信息展示组件
        InfoComponent scanInfoComponent = new  AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // The entered quantity is echoed on the SN screen so the user can see how many SNs are
        // expected.
        if(params.existsAndNotEmpty("back_qty")){
            scanInfoComponent.addInfo(messageHelper.get("column.bs_mn_lpn_back_qty"), params.getString("back_qty"), "back_qty");
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        // The counter is one more than the SNs already collected. Example: none yields scan_sn1;
        // two SNs yield scan_sn3. Each page therefore gets its own step name.
        int index = 1;
        //已采集的SN信息
        if(params.existsAndNotEmpty("sn_list")){
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            // 信息展示组件
            InfoComponent scanRecInfoComponent = new InfosComponentHandler().build().setBaseData(messageHelper.get("mes.msg.0718"), "recInfo")
                    .setTag("infos").setName("recInfo");
            // Every collected SN becomes its own info row labelled "SN" in the record panel.
            snList.forEach(sn->scanRecInfoComponent.addInfo("SN", sn));
            vo.addInfoComponent(scanRecInfoComponent);
            index = snList.size() + 1;
        }
        // 每采集一个SN，步骤名追加序号
        String currentStep = "scan_sn" + index;
        // input_ng_item_code is nominal; the SN branches in saveByLpn decide the real next screen.
        String nextStep = "input_ng_item_code";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "show_mtrl_dt");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 设置按钮
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 判断SN采集数量是否大于等于退货数量,
     * 1、是，则跳转录不良原因项
     * 2、否，跳转回录SN界面
     */
    private void skipToStepScanSnNext(final DataRow params, final DataRow result){
        // Uses exists, not existsAndNotEmpty, so an empty sn_list counts as 0 and keeps the SN
        // screen whenever back_qty is above zero. Example with back_qty 2: one SN stays, two move
        // on. A missing sn_list moves on.
        if(params.exists("sn_list")){
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            if(NumberUtils.less(BigDecimal.valueOf(snList.size()), params.getNumeric("back_qty"))){
                getPdaHtmlVoByStepScanSn(params, result);
                return;
            }
        }
        //是否需要维护不良原因项
        DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 1L);
        if(drWmsAux.existsAndIsEmpty("ng_item_code")){
            getPdaHtmlVoByStepInputNgItemCode(params, result);
            return;
        }
        DataRow drNgItem = checkHelper.checkData("bs_ng_item", drWmsAux, 1L);
        params.setString("ng_item_code", drNgItem.getString("ng_item_code"));
        params.setString("ng_item_name", drNgItem.getString("ng_item_name"));
        //是否需要绑定库位,是 --> 跳转录库位界面
        if(params.existsAndNotEmpty("is_bind_storeloc")
                && "y".equals(params.getString("is_bind_storeloc"))) {
            getPdaHtmlVoByStepScanStorelocCode(params, result);
        } else {
            saveBadBack(params);
            getPdaHtmlVoByStepEnd(params, result);
        }
    }

    private void getPdaHtmlVoByStepInputNgItemCode(final DataRow params, final DataRow result) {
        // The reason is picked from the bs_ng_item selector and is required, so this screen cannot
        // be submitted without a reason.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                //扫描条码信息
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{messageHelper.get("column.ng_item_code")}))
                        .setName("ng_item_code").setSelectorCode("bs_ng_item").setRequire("y").setDefaultValue("").setValueType("s"));

        // 信息展示组件
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.bs_mn_lpn_back_qty"), params.getNumeric("back_qty"), "back_qty");
        // The collected SNs are repeated here in a record panel, built the same way as on the SN
        // screen.
        PdaHtmlVo vo = new PdaHtmlVo();
        if(params.existsAndNotEmpty("sn_list")){
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            // 信息展示组件
            InfoComponent scanRecInfoComponent = new InfosComponentHandler().build().setBaseData(messageHelper.get("mes.msg.0718"), "recInfo")
                    .setTag("infos").setName("recInfo");
            snList.forEach(sn->scanRecInfoComponent.addInfo("SN", sn));
            vo.addInfoComponent(scanRecInfoComponent);
        }

        String currentStep = "input_ng_item_code";
        // scan_lpn is nominal here; the input_ng_item_code case chooses between the location
        // screen and save.
        String nextStep = "scan_lpn";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "show_mtrl_dt");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 设置按钮
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStepScanStorelocCode(final DataRow params, final DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                //扫描条码信息
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.storeloc_code")}))
                        .setName("storeloc_code")
                        .setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // 信息展示组件
        InfoComponent scanInfoComponent = new  AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // The reason is shown only when one was chosen or taken from the bill.
        if(params.existsAndNotEmpty("ng_item_code")){
            scanInfoComponent
                    .addInfo(messageHelper.get("column.ng_item_code"), params.getString("ng_item_code"), "ng_item_code")
                    .addInfo(messageHelper.get("column.ng_item_name"), params.getString("ng_item_name"), "ng_item_name");
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        if(params.existsAndNotEmpty("sn_list")){
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            // 信息展示组件
            InfoComponent scanRecInfoComponent = new InfosComponentHandler().build().setBaseData(messageHelper.get("mes.msg.0718"), "recInfo")
                    .setTag("infos").setName("recInfo");
            snList.forEach(sn->scanRecInfoComponent.addInfo("SN", sn));
            vo.addInfoComponent(scanRecInfoComponent);
        }
        String currentStep = "scan_storeloc_code";
        String nextStep = "scan_lpn";
        // As on the other input screens, the previous step is the incoming one and the nominal
        // next step is scan_lpn.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "show_mtrl_dt");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 设置按钮
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStepEnd(final DataRow params, final DataRow result){
        // The bill code is read before the query so that it can appear in the completion message.
        String wmsAuxCode = params.getString("wms_aux_code");
        // By default the flow loops back to scanning another LPN on the same bill.
        String currentStep = "scan_lpn";
        List<String> clears = new ArrayList<>();
        String message = messageHelper.get("common.ui.pda.operatesuccess");
        // Reads the uncompleted quantity of each bill line whose material has mg_type 1. The WHERE
        // filter on bs_mtrl drops lines without a matching material, despite the left join.
        String queryAllAuxMtrl = "select wms_aux_mtrl.audit_uncmp_qty from wms_aux_mtrl left join bs_mtrl on wms_aux_mtrl.mtrl_code = bs_mtrl.mtrl_code and wms_aux_mtrl.org_code = bs_mtrl.org_code where wms_aux_mtrl.org_code = :org_code and wms_aux_mtrl.wms_aux_code = :wms_aux_code and bs_mtrl.mg_type in (1)";
        DataTable dsAuxMtrl = masterDaoHelper.select(queryAllAuxMtrl, params);
        //辅料单所有物料的未完成数量是否都为零
        boolean uncmpQtyEqZero = dsAuxMtrl.stream().allMatch(dataRow -> NumberUtils.equal(dataRow.getNumeric("audit_uncmp_qty"), BigDecimal.ZERO));
        if(uncmpQtyEqZero){
            // A completed bill sends the user back to bill selection, and wms_aux_code is cleared
            // so that a new bill must be chosen.
            currentStep = "select_bill";
            clears.add("wms_aux_code");
            // The message key depends on whether handover_type is 1. Both keys are filled with the
            // bill code and the display name of mg_type 1.
            if(1 == params.getInt("handover_type")) {
                message = message + messageHelper.getAsFormat("wms.msg.1121", new Object[]{wmsAuxCode, columnMapHelper.getColumnValueName("mg_type", 1)});
            } else {
                message = message + messageHelper.getAsFormat("wms.msg.1122", new Object[]{wmsAuxCode, columnMapHelper.getColumnValueName("mg_type", 1)});
            }
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        // input_back_qty is nominal; the dialog's skipToStep decides the step actually opened.
        String nextStep = "input_back_qty";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_bill");
        // The history panel is built before the service call below, which may change mtrl_code and
        // the quantities in params. This order keeps the panel on the material just returned.
        setHistoryInfoComponent(params, vo);

        // Only an unfinished bill refreshes the material panel. A finished one returns to bill
        // selection, where the panel isn't needed.
        if(!uncmpQtyEqZero){//未完成数量不为零，刷新固定信息和当前物料
            CacheComponent cacheComponent = new CacheComponent();
            cacheComponent.setUpdateInfos("y");
            vo.setCacheComponent(cacheComponent);

            //获取辅料单 当前物料，已出数量, 计算完成数量，未完成数量
            wmsBadBackMtrlByLpnService.getWmsAuxCurMtrlCmpQtyAndGetNextMtrl(params);
            InfoComponent infoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                    .addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                    .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
                    .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc")
                    .addInfo(messageHelper.getColumn("audit_cmp_qty"), params.getString("audit_cmp_qty"), "audit_cmp_qty")
                    .addInfo(messageHelper.getColumn("audit_uncmp_qty"), params.getString("audit_uncmp_qty"), "audit_uncmp_qty");
            vo.addInfoComponent(infoComponent);
        }

        // The success dialog jumps to currentStep, clears the listed fields (only wms_aux_code,
        // and only when the bill is complete) and is given a close time of 2000.
        DialogComponent dialogComponent = new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(message).setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep).setClears(clears).setCloseTime(2000);

        // Print data is attached after the dialog is built, and only when setReprintData's
        // conditions all hold.
        setReprintData(dialogComponent, params);

        vo.setDialogComponent(dialogComponent);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置InfoComponent，信息展示
     */
    private void setHistoryInfoComponent(final DataRow params, final PdaHtmlVo vo){
        // 信息展示组件
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        //设置历史记录
        String lpn = "";
        // Missing material fields are shown as empty strings rather than being read with
        // getString.
        String mtrlCode = "";
        String mtrlName = "";
        String mtrlDesc = "";
        if (params.existsAndNotEmpty("lpn")) {
            lpn = params.getString("lpn");
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            mtrlCode = params.getString("mtrl_code");
        }
        if (params.existsAndNotEmpty("mtrl_name")) {
            mtrlName = params.getString("mtrl_name");
        }
        if (params.existsAndNotEmpty("mtrl_desc")) {
            mtrlDesc = params.getString("mtrl_desc");
        }
        scanInfoComponent
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.wms_aux_code"), params.getString("wms_aux_code"), "wms_aux_code");

        if(params.existsAndNotEmpty("bad_to_store_code")){
            scanInfoComponent.addInfo(messageHelper.get("column.bad_to_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
        }
        if(params.existsAndNotEmpty("new_pack_lpn")){
            scanInfoComponent.addInfo(messageHelper.get("column.new_pack_lpn"), params.getString("new_pack_lpn"), "new_pack_lpn");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), lpn, "lpn")
                .addInfo(messageHelper.get("column.bs_mn_lpn_back_qty"), params.getNumeric("back_qty"), "back_qty");
        if(params.existsAndNotEmpty("ng_item_code")){
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("ng_item_code"), params.getString("ng_item_code"), "ng_item_code")
                    .addInfo(messageHelper.getColumn("ng_item_name"), params.getString("ng_item_name"), "ng_item_name");
        }
        if(params.existsAndNotEmpty("storeloc_code")){
            scanInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
        }
        scanInfoComponent
                .addInfo(messageHelper.get("column.mtrl_code"), mtrlCode, "mtrl_code")
                .addInfo(messageHelper.get("column.mtrl_name"), mtrlName, "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), mtrlDesc, "mtrl_desc");
        if(params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))){
            scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("sku_code"), "sku_code");
        }

        // SNs are listed after a heading row that has an empty value.
        if(params.existsAndNotEmpty("sn_list")){
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            scanInfoComponent.addInfo(messageHelper.get("mes.msg.0718"), "");
            snList.forEach(sn->scanInfoComponent.addInfo("SN", sn));
        }
        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * 展开辅料单单据PdaHtmlVo包
     */
    private void getPdaHtmlVoByShowAuxMtrlDtTable(final DataRow params, final DataRow result) {
        TableComponent tableComponent = new TableComponentHandler().build();
        // The component name AUX_MTRL_DT_TABLE ties this table to the data that showAuxMtrlDtTable
        // returns.
        tableComponent.setBaseData("table", messageHelper.get("wms.msg.0671"), AUX_MTRL_DT_TABLE);
        tableComponent.addColModel("org_code", "y", null, null);
        tableComponent.addColModel("mtrl_code", "n", null, null);
        tableComponent.addColModel("audit_qty", "n", null, null);
        tableComponent.addColModel("audit_uncmp_qty", "n", null, null);
        tableComponent.addColModel("audit_cmp_qty", "n", null, null);
        tableComponent.addColModel("mtrl_name", "n", null, null);
        tableComponent.addColModel("mtrl_desc", "n", null, null);
        tableComponent.setUrl("/wms/wmsBadBackManage/pdaBadBack/queryAuxMtrlDtByLpn");
        // The table is flagged so that an empty result does not advance; the text to show when no
        // rows are found is also set.
        tableComponent.setNullTableNotToNext("y");
        tableComponent.setNullDataMessage(messageHelper.get("common.no.match.condition.data"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_bill";
        String currentStep = "show_mtrl_dt";
        // scan_lpn is nominal; the show_mtrl_dt case validates the chosen row before the LPN
        // screen opens.
        vo.addStep(lastStep, currentStep, "scan_lpn", lastStep);
        vo.addTableComponent(tableComponent);
        // This screen does not call setButtonComponent; it lists by name the buttons to show.
        vo.addShowButtonComponent(new String[]{"select_bill", "refreshButton", "nextButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 展开整箱tableComponent
     */
    private void getPdaHtmlVoByShowPackMtrlDtTable(final DataRow params, final DataRow result){
        TableComponent tableComponent = new TableComponentHandler().build();
        // The component name PACK_MTRL_DT_TABLE ties this table to the data that
        // showPackMtrlDtTable returns.
        tableComponent.setBaseData("table", messageHelper.get("wms.msg.1373"), PACK_MTRL_DT_TABLE);
        // 展示字段
        tableComponent.addColModel("org_code", "y", null, null);
        tableComponent.addColModel("lpn_id", "y", null, null);
        tableComponent.addColModel("mn_inc", "n", null, null);
        tableComponent.addColModel("mn_code", "n", null, null);
        tableComponent.addColModel("mn_src_type", "n", null, null);
        tableComponent.addColModel("mtrl_code", "n", null, null);
        tableComponent.addColModel("lotno", "n", null, null);
        tableComponent.addColModel("sku_code", "n", null, null);
        tableComponent.addColModel("lpn_init_qty", "n", null, null);
        tableComponent.addColModel("remain_qty", "n", null, null);
        tableComponent.addColModel("lpn_mp_stat", "n", null, null);
        tableComponent.addColModel("wp_code", "n", null, null);
        tableComponent.addColModel("remark", "n", null, null);
        tableComponent.setUrl("/wms/wmsBadBackManage/pdaBadBack/queryPackMtrlDtByLpn");
        tableComponent.setNullTableNotToNext("y");
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        String currentStep = "select_back_mtrl_row";
        // Submitting a chosen row arrives as select_back_mtrl_row, which revalidates it before
        // quantity entry.
        vo.addStep(lastStep, currentStep, "input_back_qty", lastStep);
        vo.addTableComponent(tableComponent);

        vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置按钮
     */
    private void setButtonComponent(final PdaHtmlVo vo, final DataRow params){
        // Reads the step set by addStep, so it must be called after vo.addStep, as every caller in
        // this class does.
        String currentStep = vo.getStepModel().getCurrentStep();

        switch (currentStep) {
            case "select_bill": {
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill"))
                        .setName("select_bill").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton").setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0138"))
                                .setName("scan_new_pack_lpn").setHide("y").setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_new_pack_lpn"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.2018"))
                                .setName("button_sn_collect_ok").setHide("y").setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("button_sn_collect_ok"));
                break;
            }
            case "scan_lpn": {
                // The LPN screen shows the return and new-box buttons. The new-box button leads to
                // the scan_new_pack_lpn branch of the scan_lpn case.
                vo.addShowButtonComponent(new String[]{"returnButton", "scan_new_pack_lpn"});
                break;
            }
            case "input_ng_item_code": {
                vo.addShowButtonComponent(new String[]{"returnButton", "lastButton", "nextButton"});
                break;
            }
            default: {
                boolean isCurStepScanSn = currentStep.startsWith("scan_sn");
                // Every numbered SN page also shows the finish button, whose submission is handled
                // in saveByLpn's default branch.
                if(isCurStepScanSn){//scan_sn + 1 每页
                    vo.addShowButtonComponent(new String[]{"returnButton", "lastButton", "button_sn_collect_ok"});
                    break;
                }
                // Here the remaining screens that call this method (the new-box, quantity and
                // location screens) get only the return and previous buttons.
                vo.addShowButtonComponent(new String[]{"returnButton", "lastButton"});
                break;
            }
        }
    }

    /**
     * 添加补打序列号复选框
     */
    private void addReprintSeqLpnCheckBoxComponent(final FormComponent formComponent, final DataRow params) {
        // A strategy value of 1 means no reprint box. reprint_enabled is also removed so that an
        // earlier value in params cannot carry into setReprintData.
        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        if(1 == bsp007){
            params.remove("reprint_enabled");
            return;
        }
        //添加补打序列号复选框,默认读取本地参数是否选中
        DataRow queryPrintParams = DataRowImpl.create();
        // The stored local parameter is looked up by the current user's code and the current menu
        // code.
        queryPrintParams.setString("user_code", requestHelper.getUser().getUserCode());
        queryPrintParams.setString("local_prm_code", requestHelper.getMenuCode());
        // With 0L the result may be null, which the following check tolerates by keeping "n".
        DataRow localPrm = checkHelper.checkData("bs_local_prm", queryPrintParams, 0L);
        String enabledFlg = "n";
        // Only a valid (is_valid "y") local parameter with a non-empty value is parsed. Invalid
        // JSON, or no reprint_enabled entry, leaves the box unchecked.
        if (localPrm != null && localPrm.existsAndNotEmpty("local_prm_value") && "y".equals(localPrm.getString("is_valid"))) {
            try {
                DataRowImpl localValRow = CoreUtils.jsonToObject(localPrm.getString("local_prm_value"), DataRowImpl.class);
                enabledFlg = DataRowUtils.getStringOrDef(localValRow,"reprint_enabled","n");
            } catch (Exception e) {
                enabledFlg = "n";
            }
        }

        CheckBoxComponent reprintBox = new CheckBoxComponentHandler().build()
                .setBaseData("checkbox", "", "reprint_enabled");
        // The box starts checked or unchecked according to enabledFlg.
        reprintBox.addParams("y", messageHelper.get("wms.msg.2373"),
                enabledFlg, messageHelper.get("wms.msg.2374"));
        formComponent.addComponent(reprintBox);
    }


    /**
     * 设置dialog补打序列号
     */
    private void setReprintData(final DialogComponent dialogComponent, final DataRow params) {
        //是否补打seq_lpn
        if(!BsUtils.checkColumnEquals(params, "reprint_enabled", "y")){
            // Each guard that fails skips the reprint: the box must be "y", lpn_type must be 1,
            // back_qty must be above zero, and the return must not equal the LPN's initial
            // quantity.
            return;
        }
        //lpn类型不为1，直接返回
        if(1 != params.getInt("lpn_type")){
            // Only lpn_type 1 reaches the later checks; any other type, including the pack type 2,
            // skips the reprint.
            return ;
        }
        //退货数量不大于零，直接返回
        if(NumberUtils.lessEqual(params.getNumeric("back_qty"), BigDecimal.ZERO)){
            // A back_qty of zero or less prints nothing.
            return;
        }
        //退数量为lpn上所有数量，直接返回
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", params, 0L);
        // Example: with lpn_init_qty 10, a back_qty of 10 prints nothing and 4 prints. If no
        // bs_mn_lpn row is found, this check is skipped and printing proceeds.
        if(bsMnLpnRow != null && NumberUtils.equal(params.getNumeric("back_qty"), bsMnLpnRow.getNumeric("lpn_init_qty"))){
            return;
        }

        //设置补打序列号打印信息
        dialogComponent.setPrintData(wmsBadBackMtrlByLpnService.getPrintData(params));
        // pda_print is set as the after-dialog function only when none is set yet, and the
        // temporary data then holds the same print data.
        if (dialogComponent.getAfterDialogFn() == null) {
            dialogComponent.setAfterDialogFn("pda_print");
            dialogComponent.setTempData(dialogComponent.getPrintData());
        }
    }
}
