/*
 * Runs a step-by-step handheld wizard that returns bad material against a bill, one material at a
 * time. saveByMtrl reads the step the client just submitted and has WmsBadBackMtrlByMtrlService
 * check that input. It then renders the next screen with one of the private builders. Each builder
 * fills a PdaHtmlVo and writes it into result through PdaUtils.convertToStepVueJsonObj. The params
 * DataRow carries the state between steps: bill, material, lot, quantity, defect item and location
 * values build up in it, and later screens and the save read them. The two public show methods
 * return the rows for the two table screens under the same keys those tables are named by.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.badbackmanage.WmsBadBackMtrlByMtrlService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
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
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Labels, selectors and SQL come from helpers inherited from BaseService (messageHelper,
 * authorityHelper, checkHelper, masterDaoHelper), so every builder here needs a configured base
 * service.
 */
public class WmsPdaBadBackByMtrlVoService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private WmsBadBackMtrlByMtrlService wmsBadBackMtrlByMtrlService;

    /**
     * One key is shared by three places: the table component's name on the show_mtrl_dt screen,
     * the result key in showAuxMtrlDtTable, and the params key from which the selected row is read
     * back in the show_mtrl_dt case.
     */
    public static final String AUX_MTRL_DT_TABLE = "aux_mtrl_dt_table";

    /**
     * Each case label is the step whose screen was just submitted. The case validates that input,
     * sometimes saves, and then builds the following screen. For example, the start screen
     * registers itself as select_bill, so its submit lands in case select_bill, which renders
     * show_mtrl_dt. A ClientConfirmException thrown by any check or save becomes a confirm dialog
     * instead of a step screen. An unknown step returns result untouched.
     */
    public DataRow saveByMtrl(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_bill":
                    // Material types 2 and 3 are passed to the bill check. The same pair appears
                    // in the end screen's SQL filter, so both places judge the bill against the
                    // same material lines.
                    List<Integer> mgTypes = new ArrayList<>();
                    mgTypes.add(2);
                    mgTypes.add(3);
                    params.setObject("mg_types", mgTypes);
                    wmsBadBackMtrlByMtrlService.checkSelectBill(params);
                    this.getPdaHtmlVoByShowAuxMtrlDtTable(params, result);
                    break;
                case "show_mtrl_dt":
                    // The flag is set in params so the service check below can read it.
                    params.setString("is_check_user_mtrl_power_by_back", "y");
                    // The first row of the submitted table is the operator's selection. Merging it
                    // into params makes its columns, such as mtrl_code and the audit quantities,
                    // the working values for every later screen. This relies on the client sending
                    // at least one row under this key.
                    DataRow selectRow = params.getObject(AUX_MTRL_DT_TABLE, DataTable.class).get(0);
                    params.addAll(selectRow);
                    wmsBadBackMtrlByMtrlService.checkSelectMtrl(params);
                    this.getPdaHtmlVoByStepScanMtrlLotno(params, result);
                    break;
                // The scanned mtrl_lotno in params goes through the service lookup before the
                // candidate-row table is built.
                case "scan_mtrl_lotno":
                    wmsBadBackMtrlByMtrlService.showBadBackMtrlDtTable(params);
                    this.getPdaHtmlVoByShowBackMtrlDtTable(params, result);
                    break;
                case "select_back_mtrl_row":
                    wmsBadBackMtrlByMtrlService.checkSelectBackMtrlRow(params);
                    this.getPdaHtmlVoByStepInputBackQty(params, result);
                    break;
                case "input_back_qty":
                    wmsBadBackMtrlByMtrlService.checkInputBackQty(params);
                    // The bill header decides the branch. Only when its ng_item_code is present
                    // and empty must the operator pick a defect item. Otherwise the item is
                    // resolved from the bill itself and that screen is skipped.
                    DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 1L);

                    if (drWmsAux.existsAndIsEmpty("ng_item_code")) {
                        this.getPdaHtmlVoByStepInputNgItemCode(params, result);
                    } else {
                        // The defect item is looked up with the bill row as its key source. Its
                        // code and name are copied into params so the save, the location screen
                        // and the history panel all see them.
                        DataRow drNgItem = checkHelper.checkData("bs_ng_item", drWmsAux, 1L);
                        params.setString("ng_item_code", drNgItem.getString("ng_item_code"));
                        params.setString("ng_item_name", drNgItem.getString("ng_item_name"));
                        // Storage-location binding adds a scan step before saving. The checkbox
                        // that sets is_bind_storeloc to y is only offered when handover_type is 0.
                        // Without the flag, the return is saved at once and the end screen
                        // follows.
                        if (params.existsAndNotEmpty("is_bind_storeloc") &&
                                "y".equals(params.getString("is_bind_storeloc"))) {
                            this.getPdaHtmlVoByStepScanStorelocCode(params, result);
                        } else {
                            wmsBadBackMtrlByMtrlService.saveBadBack(params);
                            this.getPdaHtmlVoByStepEnd(params, result);
                        }
                    }
                    break;
                // This case is only reached when the bill had no defect item of its own. After the
                // item check it takes the same location-or-save branch as input_back_qty.
                case "input_ng_item_code":
                    wmsBadBackMtrlByMtrlService.checkInputNgItemCode(params);
                    if (params.existsAndNotEmpty("is_bind_storeloc") &&
                            "y".equals(params.getString("is_bind_storeloc"))) {
                        this.getPdaHtmlVoByStepScanStorelocCode(params, result);
                    } else {
                        wmsBadBackMtrlByMtrlService.saveBadBack(params);
                        this.getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
                // This is the last input step when binding is on. The scanned location is checked
                // before the save, so a rejected location stores nothing.
                case "scan_storeloc_code":
                    wmsBadBackMtrlByMtrlService.checkScanStorelocCode(params);
                    wmsBadBackMtrlByMtrlService.saveBadBack(params);
                    this.getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    break;
            }

        } catch (ClientConfirmException e) {
            // The exception, params and result are handed to PdaUtils so the client can show a
            // confirmation. The step screen built so far is not returned.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * Builds a fresh result that holds only the bill's material lines, under the key the
     * show_mtrl_dt table is named by.
     */
    public DataRow showAuxMtrlDtTable(DataRow params) {
        DataRow result = new DataRowImpl();
        DataTable dsAuxMtrlDt = wmsBadBackMtrlByMtrlService.showAuxMtrlDtTable(params);
        result.setObject(AUX_MTRL_DT_TABLE, dsAuxMtrlDt);
        return result;
    }

    /**
     * Same pattern for the candidate rows of a lot, stored under back_mtrl_dt_table to match the
     * select_back_mtrl_row table's name.
     */
    public DataRow showBackMtrlDtTable(DataRow params) {
        DataRow result = new DataRowImpl();
        DataTable dsPackMtrlDt = wmsBadBackMtrlByMtrlService.showBadBackMtrlDtTable(params);
        result.setObject("back_mtrl_dt_table", dsPackMtrlDt);
        return result;
    }

    /**
     * The first screen offers an organisation selector preset to the user's default org, a bill
     * selector, and an optional bad-store selector (require "n"). Because bad_to_store_code may
     * stay empty, later info panels only show it when it was filled.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("wms_aux_code"))
                        .setName("wms_aux_code").setSelectorCode("wms_bad_back_wms_aux"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("bad_store_code"))
                        .setName("bad_to_store_code").setSelectorCode("bs_store").setRequire("n"));
        PdaHtmlVo vo = new PdaHtmlVo();
        // The start screen is registered as select_bill rather than start, so its submit goes to
        // the select_bill case.
        String currentStep = "select_bill";
        String nextStep = "show_mtrl_dt";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);

        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The lot-scan screen submits on enter through submitNextStep. Its info panel repeats the bill
     * and the selected material line with its completed and uncompleted audit quantities.
     */
    private void getPdaHtmlVoByStepScanMtrlLotno(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.1022")))
                        .setName("mtrl_lotno").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // getInt needs handover_type in params at this point. A value of 0 adds the checkbox that
        // can route the flow through scan_storeloc_code later. Any other value leaves the screen
        // without it.
        int handoverType = params.getInt("handover_type");

        if (0 == handoverType) {
            CheckBoxComponent bindBox = new CheckBoxComponentHandler().build();
            bindBox.setBaseData("checkbox", "", "is_bind_storeloc");
            bindBox.addParams("y", messageHelper.get("wms.msg.0554"), "y");
            formComponent.addComponent(bindBox);
        }
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        scanInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.wms_aux_code"), params.getString("wms_aux_code"), "wms_aux_code");

        if (params.existsAndNotEmpty("bad_to_store_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bad_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.getColumn("audit_cmp_qty"), params.getString("audit_cmp_qty"), "audit_cmp_qty")
                .addInfo(messageHelper.getColumn("audit_uncmp_qty"), params.getString("audit_uncmp_qty"), "audit_uncmp_qty")
                .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_mtrl_lotno";
        String nextStep = "select_back_mtrl_row";
        // The submitted step name goes first, this screen's own step second, the step it leads to
        // third, and show_mtrl_dt fourth. The other builders follow this same order of arguments.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "show_mtrl_dt");

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Lists the bill's material lines for selection. The table is named with AUX_MTRL_DT_TABLE, so
     * the chosen row comes back under that key and is merged into params in the show_mtrl_dt case.
     */
    private void getPdaHtmlVoByShowAuxMtrlDtTable(DataRow params, DataRow result) {
        TableComponent tableComponent = new TableComponentHandler().build();
        tableComponent.setBaseData("table", messageHelper.get("wms.msg.0671"), AUX_MTRL_DT_TABLE);
        tableComponent.addColModel("org_code", "y", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("audit_qty", "n", null, null)
                .addColModel("audit_uncmp_qty", "n", null, null)
                .addColModel("audit_cmp_qty", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null);
        tableComponent.setUrl("/wms/wmsBadBackManage/pdaBadBack/queryAuxMtrlDtByLpn");
        // Both table screens set this flag together with a URL for their rows.
        tableComponent.setNullTableNotToNext("y");
        tableComponent.setNullDataMessage(messageHelper.get("common.no.match.condition.data"));
        PdaHtmlVo vo = new PdaHtmlVo();

        String lastStep = "select_bill";
        String currentStep = "show_mtrl_dt";
        // select_bill fills both the first and the fourth position here, where the other screens
        // use the submitted step and show_mtrl_dt.
        vo.addStep(lastStep, currentStep, "scan_mtrl_lotno", lastStep);
        vo.addTableComponent(tableComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Lists the candidate rows for the scanned lot. The row the operator picks is validated by
     * checkSelectBackMtrlRow before the quantity screen.
     */
    private void getPdaHtmlVoByShowBackMtrlDtTable(DataRow params, DataRow result) {
        TableComponent tableComponent = new TableComponentHandler().build();
        tableComponent.setBaseData("table", messageHelper.get("wms.msg.1373"), "back_mtrl_dt_table");
        tableComponent.addColModel("org_code", "y", null, null)
                .addColModel("lpn_id", "y", null, null)
                .addColModel("mn_inc", "n", null, null)
                .addColModel("mn_code", "y", null, null)
                .addColModel("mn_src_type", "y", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("lotno", "n", null, null)
                .addColModel("sku_code", "n", null, null)
                .addColModel("lpn_init_qty", "n", null, null)
                .addColModel("remain_qty", "n", null, null)
                .addColModel("lpn_mp_stat", "n", null, null)
                .addColModel("wp_code", "n", null, null)
                .addColModel("remark", "n", null, null);
        tableComponent.setUrl("/wms/wmsBadBackManage/pdaBadBack/queryBackMtrlDtByMtrlLotno");
        tableComponent.setNullTableNotToNext("y");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_back_mtrl_row";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "input_back_qty"
                , "show_mtrl_dt");
        vo.addTableComponent(tableComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStepInputBackQty(DataRow params, DataRow result) {
        // The quantity field is prefilled with online_chk_qty when params holds a non-empty value.
        // Otherwise null is passed as the default.
        BigDecimal defBackQty = null;

        if (params.existsAndNotEmpty("online_chk_qty")) {
            defBackQty = params.getNumeric("online_chk_qty");
        }
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new IntComponentHandler().build().setBaseDataOverride("number"
                                , messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.bs_mn_lpn_back_qty"))
                                , "back_qty").setRequire("y").setFocus("y").setKeyBoard("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep").setDefaultValue(defBackQty));
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");

        scanInfoComponent.addInfo(messageHelper.getColumn("audit_cmp_qty"), params.getString("audit_cmp_qty"), "audit_cmp_qty")
                .addInfo(messageHelper.getColumn("audit_uncmp_qty"), params.getString("audit_uncmp_qty"), "audit_uncmp_qty");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
        scanInfoComponent.addInfo(messageHelper.get("column.lotno"), params.getString("lotno"), "lotno");
        // The SKU line appears only when a sku_code is present and is_use_sku is exactly "y".
        // setHistoryInfoComponent uses the same test.
        if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))) {
            scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("sku_code"), "sku_code");
        }
        // The remaining-quantity line depends on lpn_mp_stat. For example, with lpn_mp_stat 0,
        // lpn_init_qty 50 and remain_qty 30, the screen shows 50. Any other stat value shows 30.
        if (0 == params.getInt("lpn_mp_stat")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("remain_qty"), params.getString("lpn_init_qty"), "remain_qty");
        } else {
            scanInfoComponent.addInfo(messageHelper.getColumn("remain_qty"), params.getString("remain_qty"), "remain_qty");
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "input_back_qty";
        String nextStep = "input_ng_item_code";
        // Unlike the other builders, the first argument is fixed to scan_mtrl_lotno instead of the
        // submitted step.
        vo.addStep("scan_mtrl_lotno", currentStep, nextStep, "show_mtrl_dt");

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The defect-item selector starts empty and is required. The back quantity just entered is
     * shown beside it, so the operator sees what the item applies to.
     */
    private void getPdaHtmlVoByStepInputNgItemCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.ng_item_code")))
                        .setName("ng_item_code").setSelectorCode("bs_ng_item").setRequire("y").setDefaultValue("").setValueType("s"));
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.bs_mn_lpn_back_qty"), params.getNumeric("back_qty"), "back_qty");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "input_ng_item_code";
        String nextStep = "select_back_mtrl_row";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "show_mtrl_dt");

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The location scan submits on enter. The defect item is shown only if one was resolved or
     * chosen earlier, and params may hold none.
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code")))
                        .setName("storeloc_code").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");

        if (params.existsAndNotEmpty("ng_item_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.ng_item_code"), params.getString("ng_item_code"), "ng_item_code")
                    .addInfo(messageHelper.get("column.ng_item_name"), params.getString("ng_item_name"), "ng_item_name");
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_storeloc_code";
        String nextStep = "scan_mtrl_lotno";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "show_mtrl_dt");

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The end screen is built after a save. It decides whether the bill is finished and picks the
     * step the client jumps to next.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        String wmsAuxCode = params.getString("wms_aux_code");
        // By default the client returns to lot scanning for another lot of the same bill, and no
        // fields are cleared.
        String currentStep = "scan_mtrl_lotno";
        List<String> clears = new ArrayList<>();
        String message = messageHelper.get("common.ui.pda.operatesuccess");

        // The bill is finished once no material line of it has an uncompleted quantity left
        String queryAllAuxMtrl = "select wms_aux_mtrl.audit_uncmp_qty from wms_aux_mtrl \n" +
                "left join bs_mtrl on wms_aux_mtrl.mtrl_code = bs_mtrl.mtrl_code and wms_aux_mtrl.org_code = bs_mtrl.org_code \n" +
                "where wms_aux_mtrl.org_code = :org_code and wms_aux_mtrl.wms_aux_code = :wms_aux_code and bs_mtrl.mg_type in (2,3)";
        // Reads the uncompleted quantity of every bill line whose material type is 2 or 3. This is
        // the same type pair the bill check was given.
        DataTable dsAuxMtrl = masterDaoHelper.select(queryAllAuxMtrl, params);
        // The bill counts as finished only when every line's audit_uncmp_qty equals zero. For
        // example, lines at 0 and 5 keep the bill open, while 0 and 0 close it. allMatch over an
        // empty table returns true, so a bill with no matching lines is also treated as finished.
        boolean uncmpQtyEqZero = dsAuxMtrl.stream().allMatch(dataRow -> {
            return NumberUtils.equal(dataRow.getNumeric("audit_uncmp_qty"), BigDecimal.ZERO);
        });
        // A finished bill sends the client back to bill selection and clears wms_aux_code. The
        // success message gets the bill code added, through wms.msg.1121 when handover_type is 1
        // and wms.msg.1122 for any other value.
        if (uncmpQtyEqZero) {
            currentStep = "select_bill";
            clears.add("wms_aux_code");
            if (1 == params.getInt("handover_type")) {
                message = message + messageHelper.getAsFormat("wms.msg.1121", wmsAuxCode, messageHelper.get("wms.msg.1957"));
            } else {
                message = message + messageHelper.getAsFormat("wms.msg.1122", wmsAuxCode, messageHelper.get("wms.msg.1957"));
            }
        }
        PdaHtmlVo vo = new PdaHtmlVo();

        String nextStep = "input_back_qty";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_bill");
        // The history panel reads the material fields from params before the service call below.
        // It therefore reflects the material just saved, even if that call replaces those fields.
        setHistoryInfoComponent(params, vo);
        if (!uncmpQtyEqZero) {
            // On an open bill, the cache component is set to update infos, and the next material's
            // code, name, description and audit quantities are shown from params after the service
            // call.
            CacheComponent cacheComponent = new CacheComponent();
            cacheComponent.setUpdateInfos("y");
            vo.setCacheComponent(cacheComponent);

            wmsBadBackMtrlByMtrlService.getWmsAuxCurMtrlCmpQtyAndGetNextMtrl(params);
            InfoComponent infoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                    .addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                    .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
                    .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc")
                    .addInfo(messageHelper.getColumn("audit_cmp_qty"), params.getString("audit_cmp_qty"), "audit_cmp_qty")
                    .addInfo(messageHelper.getColumn("audit_uncmp_qty"), params.getString("audit_uncmp_qty"), "audit_uncmp_qty");

            vo.addInfoComponent(infoComponent);
        }

        // The tip dialog sends the client to currentStep, which is select_bill or scan_mtrl_lotno,
        // and clears the listed fields. That list holds wms_aux_code only when the bill finished,
        // and is empty otherwise.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(message)
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setClears(clears).setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The material code, name and description fall back to empty strings when absent or empty.
     * org_code, wms_aux_code and lotno are read straight from params. The bad store, defect item,
     * location and SKU lines are added only when their values are present.
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        String mtrlCode = "";
        String mtrlName = "";
        String mtrlDesc = "";

        if (params.existsAndNotEmpty("mtrl_code")) {
            mtrlCode = params.getString("mtrl_code");
        }
        if (params.existsAndNotEmpty("mtrl_name")) {
            mtrlName = params.getString("mtrl_name");
        }
        if (params.existsAndNotEmpty("mtrl_desc")) {
            mtrlDesc = params.getString("mtrl_desc");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.getColumn("wms_aux_code"), params.getString("wms_aux_code"), "wms_aux_code");

        if (params.existsAndNotEmpty("bad_to_store_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.bad_to_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode, "mtrl_code")
                .addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"), "lotno")
                .addInfo(messageHelper.getColumn("back_qty"), params.getNumeric("back_qty"), "back_qty");
        if (params.existsAndNotEmpty("ng_item_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_code"), params.getString("ng_item_code"), "ng_item_code")
                    .addInfo(messageHelper.getColumn("ng_item_name"), params.getString("ng_item_name"), "ng_item_name");
        }
        if (params.existsAndNotEmpty("storeloc_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
        }

        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlName, "mtrl_name")
                .addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc, "mtrl_desc");
        if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code");
        }
        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * Switches on the step already set on vo, so each builder must call addStep before this
     * method. The select_bill case creates all five buttons with their default visibility. The
     * later cases only name the buttons to show.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // Besides the four navigation buttons, this creates a hidden select_bill button that
            // skips back to the select_bill step when clicked.
            case "select_bill":
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill"))
                                .setName("select_bill").setHide("y").setTrigger("click")
                                .setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton").setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton").setHide("y"));
                break;
            // The material-line table shows select_bill, nextButton and refreshButton.
            case "show_mtrl_dt":
                vo.addShowButtonComponent("select_bill", "nextButton", "refreshButton");
                break;
            case "scan_mtrl_lotno":
                vo.addShowButtonComponent("returnButton");
                break;
            case "select_back_mtrl_row":
                vo.addShowButtonComponent("lastButton", "nextButton");
                break;
            case "input_ng_item_code":
                vo.addShowButtonComponent("returnButton", "lastButton", "nextButton");
                break;
            // Neither screen lists nextButton. Both forms submit on enter through submitNextStep,
            // whereas the defect-item selector has no enter trigger and lists nextButton.
            case "input_back_qty":
            case "scan_storeloc_code":
                vo.addShowButtonComponent("returnButton", "lastButton");
                break;
            // Any other step adds no buttons. The end screen never calls this method.
            default:
                break;
        }
    }
}
