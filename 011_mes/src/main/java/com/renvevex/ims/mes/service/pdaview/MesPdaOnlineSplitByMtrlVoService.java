/*
 * Drives a multi-step handheld (PDA) screen flow for splitting an LPN by material. The public
 * dispatcher reads the submitted step from the request and calls one private builder, which
 * returns the next screen. The steps run in this order: organisation and bill selection, material
 * entry, the matching LPN table, split quantity entry, then save and a result card. Each builder
 * fills a PdaHtmlVo with its step navigation, forms, info cards, tables and buttons, then writes
 * it into the result through PdaUtils.convertToStepVueJsonObj. All steps share state only through
 * the param row, which carries org_code, bill_type, audit_code, mtrl_code, mn_lpn_list and
 * split_num from one submission to the next.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineSplitByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaOnlineSplitByMtrlVoService extends BaseService {

    /**
     * Supplies the status check, the pre-save check, the save itself, the MO lookup and the
     * bill-type options used across the steps.
     */
    @Autowired
    private MesOnlineSplitByMtrlService mesOnlineSplitByMtrlService;

    /**
     * Turns stored numeric column values, such as pmn_type and lpn_mp_stat codes, into display
     * names for the info cards.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Each case label is the currStep of the screen that was just submitted, and the case builds
     * the screen that follows it: "select_org_code" is the start screen's step and leads to the
     * input_mtrl screen. A ClientConfirmException thrown by any service call replaces the normal
     * result with a confirm view, so no further screen is built for that request.
     */
    public DataRow getPdaHtmlVoByStepOnlineSplitByMtrl(DataRow param, DataRow result) {
        String currStep = PdaUtils.getCurrentStep(param);
        try {
            switch (currStep) {
                case "start":
                    getPdaHtmlVoByStartStep(param, result);
                    break;
                case "select_org_code":
                    // The audit code is taken from mo_code when present, otherwise from pmn_code.
                    // For example, mo_code "MO1" gives audit_code "MO1", while an empty mo_code
                    // with pmn_code "PN7" gives "PN7". Later screens and the empty-table message
                    // read only audit_code.
                    if (param.existsAndNotEmpty("mo_code")) {
                        param.setString("audit_code", param.getString("mo_code"));
                    } else {
                        param.setString("audit_code", param.getString("pmn_code"));
                    }

                    getPdaHtmlVoByStepInputMtrl(param, result);
                    break;
                case "input_mtrl":
                    getPdaHtmlVoByStepMtrlList(param, result);
                    break;
                case "split_list":
                    // The status check runs before the quantity screen is built, so a rejected LPN
                    // never reaches quantity entry.
                    mesOnlineSplitByMtrlService.checkLpnMpStat(param);
                    getPdaHtmlVoByStepInputQty(param, result);
                    break;
                case "input_qty":
                    // The check must come first: if it throws, save is skipped and the caught
                    // exception becomes the confirm view.
                    mesOnlineSplitByMtrlService.checkBeforeSave(param);
                    mesOnlineSplitByMtrlService.save(param);
                    getPdaHtmlVoByStepEnd(param, result);
                    break;
                // An unrecognised step leaves result unchanged, and it is returned as it came in.
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            // 处理业务异常
            return PdaUtils.convertToConfirmVoDefault(e, param, result);
        }

        return result;
    }

    /**
     * Builds the result card shown after a save. It declares input_mtrl as its current step, so
     * the next submission is handled as a material-entry submission. It reads the first row of
     * mn_lpn_list, so that list must hold at least one row by this point.
     */
    private void getPdaHtmlVoByStepEnd(DataRow param, DataRow result) {
        String prevStep = "select_org_code";
        String currStep = "input_mtrl";
        String nextStep = "input_mtrl";
        String retStep = "select_org_code";
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(prevStep, currStep, nextStep, retStep);

        DataTable dtbLpnInfo = param.getObject("mn_lpn_list", DataTable.class);
        DataRow rowLpnInfo = dtbLpnInfo.get(0);
        // 卡片
        InfoComponent infoCmp = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo");
        infoCmp.addInfo(messageHelper.get("column.org_code"), param.getString("org_code"));
        // Bill type 0 shows a fixed message text. Any other value shows the pmn_type display name
        // for that number; for example, bill_type 2 shows the name mapped to pmn_type 2.
        if (0 == param.getInt("bill_type")) {
            infoCmp.addInfo(messageHelper.get("column.bill_type"), messageHelper.get("mes.msg.0101"));
        } else {
            infoCmp.addInfo(messageHelper.get("column.bill_type"),
                    columnMapHelper.getColumnValueName("pmn_type", param.getInt("bill_type")));
        }
        // The split quantity shown here is the value the operator just entered, while the lot, SKU
        // and status come from the LPN row.
        infoCmp.addInfo(messageHelper.get("column.audit_code"), param.getString("audit_code"))
                .addInfo(messageHelper.get("column.mtrl_code"), param.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.lotno"), rowLpnInfo.getString("lotno"))
                .addInfo(messageHelper.get("column.sku_code"), rowLpnInfo.getString("sku_code"))
                .addInfo(messageHelper.get("column.split_num"), param.getString("split_num"))
                .addInfo(messageHelper.get("column.lpn_mp_stat"),
                        columnMapHelper.getColumnValueName("lpn_mp_stat", rowLpnInfo.getInt("lpn_mp_stat")))
                .addInfo(messageHelper.get("column.mn_inc"), rowLpnInfo.getString("mn_inc"))
                .addInfo(messageHelper.get("column.mtrl_name"), rowLpnInfo.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), rowLpnInfo.getString("mtrl_desc"));
        vo.addInfoComponent(infoCmp);

        // After the dialog closes (close time 2000), it jumps back to input_mtrl, so the operator
        // can split another material under the same organisation and bill.
        DialogComponent dialogCmp = new DialogComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("input_mtrl")
                .setCloseTime(2000);

        vo.setDialogComponent(dialogCmp);

        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, param);
    }

    /**
     * Builds the quantity screen from the first LPN row. Its current step is input_qty, which the
     * dispatcher routes to the check-and-save branch.
     */
    private void getPdaHtmlVoByStepInputQty(DataRow param, DataRow result) {
        String prevStep = "input_mtrl";
        String currStep = "input_qty";
        String nextStep = "split_list";
        String retStep = "input_mtrl";
        PdaHtmlVo vo = new PdaHtmlVo();

        vo.addStep(prevStep, currStep, nextStep, retStep);

        DataTable dtbLpnInfo = param.getObject("mn_lpn_list", DataTable.class);
        DataRow rowLpnInfo = dtbLpnInfo.get(0);

        // 录入表单
        FormComponent formCmp = new FormComponentHandler().build();
        formCmp.setBaseData("form", "", "qtyForm");
        formCmp.setScanForm("y");

        // The integer field is named split_num, the key checkBeforeSave and save receive in param.
        // Pressing enter submits the step straight away.
        InputComponent inputCmp = new IntComponentHandler().build()
                .setBaseDataOverride("number", messageHelper.getAsFormat("common.ui.pda.pleaseinput",
                        new Object[]{messageHelper.get("column.split_num")}), "split_num")
                .setRequire("y")
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep")
                .setKeyBoard("y");
        formCmp.addComponent(inputCmp);

        // Shows the lastButton and select_bill buttons, the names defined on the start screen, so
        // the operator can go back or choose another bill.
        vo.addShowButtonComponent(new String[]{"lastButton", "select_bill"});

        vo.setFormComponent(formCmp);

        // 卡片
        InfoComponent infoCmp = new InfosComponentHandler().build()
                .setName("scanInfo")
                .setLabel("")
                .addInfo(messageHelper.get("column.org_code"), param.getString("org_code"));
        if (0 == param.getInt("bill_type")) {
            infoCmp.addInfo(messageHelper.get("column.bill_type"), messageHelper.get("mes.msg.0101"));
        } else {
            infoCmp.addInfo(messageHelper.get("column.bill_type"),
                    columnMapHelper.getColumnValueName("pmn_type", param.getInt("bill_type")));
        }
        infoCmp.addInfo(messageHelper.get("column.audit_code"), param.getString("audit_code"))
                .addInfo(messageHelper.get("column.mtrl_code"), param.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), rowLpnInfo.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), rowLpnInfo.getString("mtrl_desc"))
                .addInfo(messageHelper.get("column.lotno"), rowLpnInfo.getString("lotno"))
                .addInfo(messageHelper.get("column.sku_code"), rowLpnInfo.getString("sku_code"));
        // The remaining quantity is shown only for bill type 0 when the MO looked up by the row's
        // org_code and mo_code has include_pos equal to 1. Other bills never trigger the MO
        // lookup.
        if (0 == param.getInt("bill_type")) {
            DataRow rowBsMo = mesOnlineSplitByMtrlService.getDsMo(rowLpnInfo.getString("org_code"), rowLpnInfo.getString("mo_code"));
            if (1 == rowBsMo.getInt("include_pos")){
                infoCmp.addInfo(messageHelper.get("column.remain_qty"), rowLpnInfo.getString("remain_qty"));
            }
        }
        // Initial quantity, status and the mn_inc value are shown for every bill type after the
        // optional remaining quantity.
        infoCmp.addInfo(messageHelper.get("column.lpn_init_qty"), rowLpnInfo.getString("lpn_init_qty"))
                .addInfo(messageHelper.get("column.lpn_mp_stat"),
                        columnMapHelper.getColumnValueName("lpn_mp_stat", rowLpnInfo.getInt("lpn_mp_stat")))
                .addInfo(messageHelper.get("column.mn_inc"), rowLpnInfo.getString("mn_inc"));
        vo.addInfoComponent(infoCmp);

        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, param);
    }

    /**
     * Builds the LPN list step. The table is bound to the name mn_lpn_list and loaded from the
     * given URL, and the later steps read row 0 of that list back from param. Bill type 0 adds
     * status, remaining quantity, work and MO/line columns; any other type adds pmn_code and
     * pmn_type instead.
     */
    private void getPdaHtmlVoByStepMtrlList(DataRow param, DataRow result) {
        String prevStep = "input_mtrl";
        String currStep = "split_list";
        String nextStep = "split_list";
        String retStep = "input_mtrl";
        PdaHtmlVo vo = new PdaHtmlVo();

        vo.addStep(prevStep, currStep, nextStep, retStep);

        TableComponent tableComponent = new TableComponentHandler().build()
                .setBaseData("table", null, "mn_lpn_list")
                .addColModel("mtrl_code", "n", null, null);
        if (0 == param.getInt("bill_type")){
            tableComponent.addColModel("lpn_mp_stat", "n", null, null);
        }
        tableComponent.addColModel("lpn_init_qty", "n", null, null);
        if (0 == param.getInt("bill_type")){
            tableComponent.addColModel("remain_qty", "n", null, null);
        }
        tableComponent.addColModel("lotno", "n", null, null)
                .addColModel("sku_code", "n", null, null)
                .addColModel("sku_name", "n", null, null);
        if (0 == param.getInt("bill_type")){
            tableComponent.addColModel("wp_code", "n", null, null)
                    .addColModel("wp_name", "n", null, null)
                    .addColModel("wu_code", "n", null, null)
                    .addColModel("wu_name", "n", null, null);
        }
        tableComponent.addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null);
        if (0 == param.getInt("bill_type")){
            tableComponent.addColModel("mo_code", "n", null, null)
                    .addColModel("pl_code", "n", null, null)
                    .addColModel("pl_name", "n", null, null);
        }else {
            tableComponent.addColModel("pmn_code", "n", null, null);
            tableComponent.addColModel("pmn_type", "n", null, null);
        }
        // The empty-table message fills mes.msg.1856 with the material code and audit code, for
        // example "M1" and "MO1". The flag set to "y" here is the one named for an empty table.
        tableComponent.addColModel("org_code", "n", null, null)
                .addColModel("org_name", "n", null, null)
                .setNullTableNotToNext("y")
                .setNullDataMessage(messageHelper.getAsFormat("mes.msg.1856",
                        new Object[]{param.getString("mtrl_code"), param.getString("audit_code")}))
                .setUrl("/mes/mesOnlineLpnManage/getBsMnLpnList")
        ;
        vo.addTableComponent(tableComponent);

        vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});

        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, param);
    }

    /**
     * Builds the material-entry step. A required, focused selector backed by the bs_mtrl code sets
     * mtrl_code, which the list step uses to filter and label its table.
     */
    private void getPdaHtmlVoByStepInputMtrl(DataRow param, DataRow result) {
        String prevStep = "select_org_code";
        String currStep = "input_mtrl";
        String nextStep = "split_list";
        String retStep = "select_org_code";
        PdaHtmlVo vo = new PdaHtmlVo();

        vo.addStep(prevStep, currStep, nextStep, retStep);

        // 录入表单
        FormComponent formCmp = new FormComponentHandler().build()
                .setLabel("")
                .setName("inputMtrlForm")
                .setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput",
                                new Object[]{messageHelper.get("column.mtrl_code")}))
                        .setName("mtrl_code")
                        .setSelectorCode("bs_mtrl")
                        .setTriggerOverride("enter")
                        .setFocus("y")
                        .setRequire("y")
                );
        vo.setFormComponent(formCmp);

        // 卡片
        InfoComponent infoCmp = new InfosComponentHandler().build()
                .setName("scanInfo")
                .setLabel("")
                .addInfo(messageHelper.get("column.org_code"), param.getString("org_code"));
        // The same bill-type labelling as the other cards: a fixed text for 0, otherwise the
        // pmn_type name.
        if (0 == param.getInt("bill_type")) {
            infoCmp.addInfo(messageHelper.get("column.bill_type"), messageHelper.get("mes.msg.0101"));
        } else {
            infoCmp.addInfo(messageHelper.get("column.bill_type"),
                    columnMapHelper.getColumnValueName("pmn_type", param.getInt("bill_type")));
        }
        infoCmp.addInfo(messageHelper.get("column.audit_code"), param.getString("audit_code"));
        vo.addInfoComponent(infoCmp);

        // Shows only select_bill and nextButton here, since going back means reselecting the bill.
        vo.addShowButtonComponent(new String[]{"select_bill", "nextButton"});

        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, param);

    }

    /**
     * Builds the first screen. The bill-type options come from the service for the user's default
     * organisation. Each option row gives a value, a label and a selected flag, and the box
     * defaults to 0. The org selector defaults to that same organisation.
     */
    private void getPdaHtmlVoByStartStep(DataRow param, DataRow result) {
        DataTable dtbPrms = mesOnlineSplitByMtrlService.getOrgPrmCodeBsp145(authorityHelper.getDefOrgCode("select"));
        // 定义表单
        CheckBoxComponent billTypeBox = new ComboxComponentHandler().build()
                .setLabel(messageHelper.getColumn("bill_type"))
                .setName("bill_type")
                .setValueType("n")
                .setDefaultValue(0);
        dtbPrms.forEach(dataRow -> billTypeBox.addParams(dataRow.getObject("value"), dataRow.getString("label"),
                dataRow.getString("selected")));

        FormComponent formCmp = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                )
                .addComponent(billTypeBox)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("audit_code"))
                        .setName("mo_code")
                        .setSelectorCode("bs_mo")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("audit_code"))
                        .setName("pmn_code")
                        .setSelectorCode("wms_mn")
                        .setRequire("n")
                        .setHide("y")
                );

        // As the first screen, its previous, current and return steps are all select_org_code, so
        // there is nothing earlier to return to.
        String prevStep = "select_org_code";
        String currStep = "select_org_code";
        String nextStep = "input_mtrl";
        String retStep = "select_org_code";
        PdaHtmlVo vo = new PdaHtmlVo();

        vo.addStep(prevStep, currStep, nextStep, retStep);
        vo.setFormComponent(formCmp);

        // 按钮
        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton")
                .setHide("n")
        ).addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                .setName("lastButton")
                .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                .setName("refreshButton")
                .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.return"))
                .setName("returnButton")
                .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                .setName("select_bill")
                .setTrigger("click")
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_org_code")
                .setHide("y")
        );

        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, param);
    }
}
