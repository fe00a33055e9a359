/*
 * Drives a multi-step PDA screen for returning outbound stock by scanning material. saveByMtrl
 * reads the step name the client sends, runs the matching checks and save on
 * WmsOutStoreCancelService, and fills result with the screen for the step that follows. The flow
 * runs from start (a form for organisation, bill type and source document) to select_org_code
 * (validate, then show the scan form) to scan_mtrl_lotno. That step either saves at once or, when
 * show_mtrl_data_table is "y", shows a table of source rows; the chosen row comes back as
 * choose_mtrl_row and is saved then. After a save, the end screen shows the last operation and a
 * tip that jumps back to scan_mtrl_lotno, so scanning repeats until the user returns to
 * select_org_code. Each screen builder records its steps in a PdaHtmlVo before setButtonComponent
 * reads the current step from it.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.backmanage.WmsOutStoreCancelService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaOutStoreCancelByMtrlVoService extends BaseService {
    /**
     * Turns coded column values into display names; used for the bsp145, exce_src and pmn_type
     * labels of bill types.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Does the validation and the save for every step; this class only sequences those calls and
     * builds the screens around them.
     */
    @Autowired
    private WmsOutStoreCancelService wmsOutStoreCancelService;
    @Autowired
    protected WmsStrategyService wmsStrategyService;
    /**
     * 按物料扫描退货
     *
     * @param params
     * @param result
     * @return DataRow
     */
    public DataRow saveByMtrl(DataRow params, final DataRow result) {
        // Set on every call before dispatch, so each check and save in WmsOutStoreCancelService
        // sees the material-permission flag for returns, whatever the step.
        params.setString("is_check_user_mtrl_power_by_back", "y");
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            // An unknown step name falls to default, and result is returned as passed in, with no
            // screen built.
            switch (currentStep) {
                //开始步骤 选择单据
                case "start":
                    // No check runs on start; the first screen is built, with org_code filled from
                    // the user's default when the client sent none.
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                //扫描批次
                case "select_org_code":
                    // If this check throws, no scan form is built and the exception leaves the
                    // switch.
                    wmsOutStoreCancelService.checkStepSelectOrgCodeByMtrl(params);
                    getPdaHtmlVoByStepScanMtrlLotno(params, result);
                    break;
                case "scan_mtrl_lotno":
                    wmsOutStoreCancelService.checkStepScanMtrlLotnoByMtrl(params);
                    // The table branch breaks out before the save, so with show_mtrl_data_table
                    // "y" nothing is saved on this request. The save happens when the chosen row
                    // comes back as choose_mtrl_row.
                    if (params.existsAndNotEmpty("show_mtrl_data_table") && "y".equals(params.getString( "show_mtrl_data_table"))) {
                        getPdaHtmlVoByShowDsMtrlTable(params, result);
                        break;
                    }
                    // Direct-scan save path: pre-save check, save, then the end screen.
                    // choose_mtrl_row makes the same calls.
                    wmsOutStoreCancelService.checkBeforeSaveByMtrl(params);
                    wmsOutStoreCancelService.saveByMtrl(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                case "choose_mtrl_row":
                    // The scan check runs again because the chosen row arrives in a new request,
                    // and nothing from the earlier check is kept in this class.
                    wmsOutStoreCancelService.checkStepScanMtrlLotnoByMtrl(params);
                    wmsOutStoreCancelService.checkBeforeSaveByMtrl(params);
                    wmsOutStoreCancelService.saveByMtrl(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }
    //region 开始步骤 选择单据
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Looked up once and used for two things: to fill a missing org_code, which getBillType
        // requires, and as the organisation selector's default value.
        String defaultOrgCode = authorityHelper.getDefOrgCode("select");
        if (params.notExistsOrIsEmpty("org_code")) {
            params.setString("org_code", defaultOrgCode);
        }
        // Must come after org_code is defaulted, since the allowed bill types are read per
        // organisation.
        DataTable billTypeList = getBillType(params);
        // Value type "n" because every option value getBillType produces is an integer.
        CheckBoxComponent billTypeComponent = new ComboxComponentHandler().build()
                .setLabel(messageHelper.getColumn("bill_type"))
                .setName("bill_type")
                .setValueType("n")
                .setRequire("y")
                ;
        // Each option carries value, label and selected as getBillType built them; only a
        // single-option list arrives preselected.
        billTypeList.forEach((dataRow) -> {
            billTypeComponent.addParams(dataRow.getObject("value"), dataRow.getString("label"), dataRow.getString("selected"));
        });
        // Three doc-code fields share one label: doc_code_span starts visible, while the mo_code
        // and doc_code selectors start hidden with their own selector codes.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code")
                        .setDefaultValue(defaultOrgCode)
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s")
                )
                .addComponent(billTypeComponent)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("doc_code"))
                        .setName("doc_code_span")
                        .setDefaultValue("")
                        .setRequire("y")
                        .setValueType("s")
                        .setHide("n")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("doc_code"))
                        .setName("mo_code_selector")
                        .setDefaultValue("")
                        .setSelectorCode("wms_out_store_cancel_mo")
                        .setRequire("y")
                        .setValueType("s")
                        .setHide("y")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("doc_code"))
                        .setName("doc_code_selector")
                        .setDefaultValue("")
                        .setSelectorCode("wms_out_store_cancel_wms_mn")
                        .setRequire("y")
                        .setValueType("s")
                        .setHide("y")
                );
        // The screen's own step and its back target are both select_org_code; submitting it sends
        // select_org_code to saveByMtrl, whose case for that name validates and shows the scan
        // form.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_mtrl_lotno";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Placed after addStep because setButtonComponent reads the current step from vo; for
        // select_org_code it creates six buttons, with only nextButton visible.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
    }

    /**
     * 获取单据类型
     *
     * @param params
     * @return
     */
    public DataTable getBillType(DataRow params) {
        DataTable dataTable = new DataTable();
        // Fails unless org_code is present; the start step fills it from the default before
        // calling.
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
        String orgCode = params.getString("org_code");
        //当前组织退货允许出库类型
        String Bsp145 = wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(params, orgCode);
        if (StringUtils.isNotEmpty(Bsp145)) {
            // Pieces are not trimmed: each goes straight to Integer.valueOf, so " 2", or an empty
            // piece from a leading or doubled comma, throws NumberFormatException. A trailing
            // comma is harmless because split drops trailing empty pieces.
            String[] elements = Bsp145.split(",");
            for (String element : elements) {
                DataRowImpl info = new DataRowImpl();
                info.setObject("value", Integer.valueOf(element));
                info.setObject("label", columnMapHelper.getColumnValueName("bsp145", element));
                info.setObject("selected", "n");
                dataTable.add(info);
            }
        }
        // The value-0 row is always appended last, whatever the strategy. Later screens label
        // bill_type 0 from exce_src and all other codes from pmn_type.
        DataRowImpl mo = new DataRowImpl();
        mo.setObject("value", 0);
        mo.setObject("label", messageHelper.get("wms.msg.1103"));
        mo.setObject("selected", "n");
        dataTable.add(mo);
        //如果dataTable的size是1 则默认选中
        if (dataTable.size() == 1) {
            dataTable.forEach(dataRow -> {
                dataRow.setObject("selected", "y");
            });
        }
        return dataTable;
    }
    //endregion
    //region 扫描物料批次
    private void getPdaHtmlVoByStepScanMtrlLotno(DataRow params, DataRow result) {
        //构建扫码form的formComponent
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                //扫码PDA
                .setScanForm("y")

                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.1022")))
                        .setName("amcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        // Append-style info panel that echoes the first screen's choices, so the user sees which
        // organisation, bill type and source document the scans go against.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"),"org_code");//调入组织
        // Bill type 0 is the extra option getBillType appends, so its name comes from the exce_src
        // mapping; any other code is looked up under pmn_type.
        if (params.getInt("bill_type") == 0) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bill_type"), columnMapHelper.getColumnValueName("exce_src", params.getString("bill_type")));
        } else {
            scanInfoComponent.addInfo(messageHelper.getColumn("bill_type"), columnMapHelper.getColumnValueName("pmn_type", params.getString("bill_type")));
        }
        //退货源单
        if (params.existsAndNotEmpty("mo_code")) {
            // mo_code and doc_code are checked separately; if both are present, both rows appear
            // under the same out_chk_code label.
            scanInfoComponent.addInfo(messageHelper.getColumn("out_chk_code"), params.getString("mo_code"));
        }
        //退货源单
        if (params.existsAndNotEmpty("doc_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("out_chk_code"), params.getString("doc_code"));
        }

        //生成PdaHtmlVo对象
        PdaHtmlVo vo = new PdaHtmlVo();
        //设置步骤返回、获取当前步骤、下一步骤
        String currentStep = "scan_mtrl_lotno";
        String nextStep = "scan_mtrl_lotno";
        // Current and next step are both scan_mtrl_lotno, so each submit returns to that case in
        // saveByMtrl. The back target is select_org_code, and the previous step recorded is
        // whatever the client sent.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // Must follow addStep; for scan_mtrl_lotno it only marks the select_org_code button
        // visible.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
    }
    //endregion
    //region 结束步骤
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        //生成PdaHtmlVo对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // Reuses the scan step's names, so after a save the PDA stays in the scan loop rather than
        // finishing.
        String currentStep = "scan_mtrl_lotno";
        String nextStep = "scan_mtrl_lotno";
        //设置步骤返回、获取当前步骤、下一步骤
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
        // The summary is read from params, so it shows whatever the checks and saveByMtrl left
        // there.
        setHistoryInfoComponent(params, vo);
                // The tip closes after 2000 and jumps back to scan_mtrl_lotno for the next scan.
                vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_mtrl_lotno")
                .setCloseTime(2000)
        );
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
    }

    /**
     * 设置上一次操作信息
     *
     * @param params
     * @param vo
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        BigDecimal cancelQty = BigDecimal.ZERO;
        String mtrlCode = "";
        String mtrlName = "";
        String mtrlDesc = "";
        // lpn_mp_stat 0 reports the LPN's initial quantity; any other value reports its remaining
        // quantity.
        if (0 == params.getInt("lpn_mp_stat")) {
            cancelQty = params.getNumeric("lpn_init_qty");
        } else {
            cancelQty = params.getNumeric("remain_qty");
        }
        // Material fields default to empty strings when absent, so their rows are still shown,
        // just blank.
        if (params.existsAndNotEmpty("mtrl_code")) {
            mtrlCode = params.getString("mtrl_code");
        }
        if (params.existsAndNotEmpty("mtrl_name")) {
            mtrlName = params.getString("mtrl_name");
        }
        if (params.existsAndNotEmpty("mtrl_desc")) {
            mtrlDesc = params.getString("mtrl_desc");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"),"org_code");//调入组织
        if (params.getInt("bill_type") == 0) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bill_type"), columnMapHelper.getColumnValueName("exce_src", params.getString("bill_type")));
        } else {
            scanInfoComponent.addInfo(messageHelper.getColumn("bill_type"), columnMapHelper.getColumnValueName("pmn_type", params.getString("bill_type")));
        }
        if (params.existsAndNotEmpty("mn_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("out_chk_code"), params.getString("mn_code"),"mn_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode,"mtrl_code");
        // stripTrailingZeros().toPlainString() drops trailing zeros without exponent form: 5.000
        // prints 5, 1.50 prints 1.5, and 100 prints 100 rather than 1E+2.
        scanInfoComponent.addInfo(messageHelper.getColumn("out_store_cancle_qty"), cancelQty.stripTrailingZeros().toPlainString(),"out_store_cancle_qty");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlName,"mtrl_name");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc,"mtrl_desc");
        vo.addInfoComponent(scanInfoComponent);
    }
    //endregion
    //region 展示源单数据
    private void getPdaHtmlVoByShowDsMtrlTable(DataRow params, DataRow result) {
        //初始化表格容器
        TableComponent tableComponent = new TableComponentHandler().build();
        //确定表单基本信息
        tableComponent.setBaseData("table", messageHelper.get("wms.msg.1373"), "ds_mn_data_table");
        //确定表格结构
        tableComponent.addColModel("mn_inc", "n", null, null);
        // The columns include lpn_init_qty, remain_qty and lpn_mp_stat, the fields
        // setHistoryInfoComponent uses to choose which quantity to show.
        tableComponent.addColModel("mtrl_code", "n", null, null);
        tableComponent.addColModel("lotno", "n", null, null);
        tableComponent.addColModel("sku_code", "n", null, null);
        tableComponent.addColModel("lpn_init_qty", "n", null, null);
        tableComponent.addColModel("remain_qty", "n", null, null);
        tableComponent.addColModel("lpn_mp_stat", "n", null, null);
        tableComponent.addColModel("wp_code", "n", null, null);
        tableComponent.addColModel("remark", "n", null, null);
        // No rows are put in the table here; the PDA loads them from this URL.
        tableComponent.setUrl("/wms/wmsBackManage/pdaOutStoreCancel/queryOutStoreCancelByMtrlDsMn");
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_mtrl_lotno";
        // choose_mtrl_row is the step sent when a row is confirmed, and saveByMtrl checks and
        // saves it; both back and next lead to scan_mtrl_lotno.
        String currentStep = "choose_mtrl_row";
        String nextStep = "scan_mtrl_lotno";
        //设置返回步骤、当前步骤、下一步骤
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        vo.addTableComponent(tableComponent);

        //添加上一步、确定按钮
        vo.addShowButtonComponent(new String[]{"lastButton", "okButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
    }
    //endregion

    //region setButtonComponent(PdaHtmlVo vo, DataRow params) 设置底部按钮
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // The buttons depend on the step already recorded in vo, so each caller runs addStep
        // first.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // Only select_org_code creates button components; the other cases only mark names as
            // visible.
            case "select_org_code":
                vo
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.selectbill"))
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
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n")
                        )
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
                        );
                break;
            case "scan_mtrl_lotno": {
                // Reveals the hidden select_org_code button, whose click skips back to the first
                // screen.
                vo.addShowButtonComponent(new String[]{"select_org_code"});
                break;
            }
            case "choose_mtrl_row": {
                vo.addShowButtonComponent(new String[]{"lastButton", "okButton"});
                break;
            }

        }
    }
    //endregion
}
