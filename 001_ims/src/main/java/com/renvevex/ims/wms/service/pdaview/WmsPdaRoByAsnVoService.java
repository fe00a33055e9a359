/*
 * Runs a step-by-step PDA wizard that builds a receiving order (RO) from a scanned ASN. saveByAsn
 * reads the step the client just submitted and, for scan and save steps, validates or saves
 * through wmsRoByAsnService. It then builds the next screen as a PdaHtmlVo made of form, info,
 * table, button and dialog components, and writes it into result with
 * PdaUtils.convertToStepVueJsonObj. Each screen builder first records its last, current, next and
 * return step names with addStep, because setButtonComponent reads that current step to choose
 * which buttons to show. The flow runs start, select_org_code, scan_asn, scan_ro_code,
 * scan_rma_code when the strategy requires it, then ro_save, with mtrl_info_view as a side trip.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsRoByAsnService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Pda自提(生成RO)模块(基于ASN)Service对象
 */
public class WmsPdaRoByAsnVoService extends BaseService {

    // Service -------------------------------------------------------------------------

    @Autowired
    private WmsRoByAsnService wmsRoByAsnService;

    /**
     * Read only by getPdaHtmlVoByStepScanRoCodeNext, to fetch the RO collect-type strategy that
     * decides whether an RMA scan screen comes before the save screen.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;

    /**
     * Used to format the created_date value shown on the RMA, save-confirm and related info rows.
     */
    @Autowired
    private FormatHelper formatHelper;

    // Action Method -------------------------------------------------------------------

    /**
     * Pda自提(生成RO)模块(基于ASN) 按步骤保存动作
     * @param params
     * @param result
     */
    public DataRow saveByAsn(DataRow params, DataRow result) {
        // 1.获取当前所在步骤
        String currentStep = PdaUtils.getCurrentStep(params);
        // Only ClientConfirmException is caught, from any check, save or screen builder below, and
        // it is turned into a confirm response. Any other exception propagates to the caller.
        try {
            // 2.保存逻辑
            switch (currentStep) {
                // Each case label names the step the client is submitting, and the call builds the
                // screen for the step that follows it.
                case "start":
                    // With exactly one org, this writes org_code into params and sets current_step
                    // to select_org_code without touching result. Otherwise it renders the org
                    // selection screen into result.
                    getPdaHtmlVoByStartStep(params, result);
                    // 组别只有1个直接跳到下一步, 否则返回组别选择页面
                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                        // Re-enters after getPdaHtmlVoByStartStep set current_step to
                        // select_org_code, so the second pass takes the select_org_code branch and
                        // renders the ASN scan screen in the same request.
                        return saveByAsn(params, result);
                    } else {
                        // Several orgs (or none) are available, so result already holds the org
                        // selection form.
                        return result;
                    }
                // No check runs here on the chosen org_code, unlike the single-org path, which
                // calls checkHelper.checkData inside getPdaHtmlVoByStartStep.
                case "select_org_code":
                    getPdaHtmlVoByStepScanAsn(params, result);
                    return result;
                // The check runs before any screen is built, so an invalid ASN ends in the
                // ClientConfirmException handler and the user stays on the ASN screen.
                case "scan_asn":
                    wmsRoByAsnService.checkStepScanAsn(params);
                    getPdaHtmlVoByStepScanAsnNext(params, result);
                    return result;
                // After the RO code passes its check, getPdaHtmlVoByStepScanRoCodeNext consults
                // the strategy to choose between the RMA screen and the save screen.
                case "scan_ro_code":
                    wmsRoByAsnService.checkStepScanRoCode(params);
                    getPdaHtmlVoByStepScanRoCodeNext(params, result);
                    return result;
                // Once the RMA code is validated, the flow goes straight to the save confirmation,
                // with no further strategy check.
                case "scan_rma_code":
                    wmsRoByAsnService.checkStepScanRmaCode(params);
                    getPdaHtmlVoByStepRoSave(params, result);
                    return result;
                // No validation runs here; the detail table loads its own rows from the URL set on
                // the table component.
                case "mtrl_info_view":
                    getPdaHtmlVoByStepMtrlInfoView(params, result);
                    return result;
                // checkBeforeSave must precede saveByAsn so a failed check throws before anything
                // is saved. After saving, the user lands back on the ASN scan screen with a
                // success dialog.
                case "ro_save":
                    wmsRoByAsnService.checkBeforeSave(params);
                    wmsRoByAsnService.saveByAsn(params);
                    getPdaHtmlVoByStepRoSaveEnd(params, result);
                    return result;
                // An unrecognised step name leaves result untouched, and it is returned as-is
                // below.
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            // 业务错误提示处理
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        // Reached only through the default branch.
        return result;
    }

    /**
     * 明细信息查看
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepMtrlInfoView(DataRow params, DataRow result) {
        // 1.创建一栏表组件
        TableComponent roMtrlDtTable = new TableComponentHandler().build()
                .setName("wms_ro_mtrl_dt_table")
                .setLabel(messageHelper.get("wms.msg.0404")) // 明细
                .addColModelsList(new String[]{"mtrl_code", "mtrl_name", "mtrl_desc", // 物料编码, 物料名称, 物料描述
                        "sku_code", "sku_name", // 色号, 色号名称
                        "store_code", "store_name"})
                .addColModel("qty", "n", null, null, messageHelper.get("column.bs_lpn_qty")) // 数量
                .addColModel("lpn_cn", "n", null, null, messageHelper.get("wms.msg.0243"))
                .addColModel("ext_lpn_cn", "n", null, null, messageHelper.get("wms.msg.1648"))
                .setMultiSelect(null)
                .setUrl("wms/wmsRoManage/pdaRo/getWmsRoMtrlDtByAsn");
        // 2.获取VO对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // 3.设置步骤模型信息
        // 当前步骤: mtrl_info_view, 下一步骤: ro_save, 上一步骤: 进入明细前的步骤
        String currentStep = "mtrl_info_view"; // 当前步骤
        // Both the last step and the return target are old_current_step, sent by the client, so
        // leaving the detail view goes back to whichever screen opened it. The next step is
        // ro_save.
        vo.addStep(params.getString("old_current_step"), currentStep, "ro_save", params.getString("old_current_step"));
        // 4.添加表格组件
        vo.addTableComponent(roMtrlDtTable);
        // 5.添加按钮
        setButtonComponent(vo, params);
        // 6.转换为JsonObj对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描ASN
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanAsn(DataRow params, DataRow result) {
        // 1.创建表单组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setName(PdaConstants.PDA_FORM)
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        // "请扫描XXX" = pleasescan(请扫描{0})
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.asn")}))
                        .setName("asn")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );
        // 2.创建信息组件
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code")); // 组别编号

        // 3.获取VO对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // 4.设置步骤模型信息
        // 当前步骤: scan_asn, 下一步骤: scan_ro_code, 上一步骤: select_org_code
        String currentStep = "scan_asn"; // 当前步骤
        // The last step is taken from the incoming request, while the return button always targets
        // select_org_code.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_ro_code", "select_org_code");
        // 5.添加表单组件
        vo.setFormComponent(formComponent);
        // 6.添加信息组件
        vo.addInfoComponent(scanInfoComponent);
        // 7.添加按钮
        setButtonComponent(vo, params);
        // 8.转换为JsonObj对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描ASN下一步
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanAsnNext(DataRow params, DataRow result) {
        // When params already holds a non-empty ro_code after the ASN check, the RO scan screen is
        // skipped and the flow goes straight to the RMA-or-save decision.
        if (params.existsAndNotEmpty("ro_code")) {
            // 跳过扫描RO, 直接进入下一步
            getPdaHtmlVoByStepScanRoCodeNext(params, result);
        } else {
            // Otherwise the user picks or enters an RO code through a selector bound to wms_ro_hd.
            getPdaHtmlVoByStepScanRoCode(params, result);
        }
    }

    /**
     * 扫描RO
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanRoCode(DataRow params, DataRow result) {
        // 1.创建表单组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setName(PdaConstants.PDA_FORM)
                .setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build()
                        // "请输入XXX" = pleaseinput(请输入{0})
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{messageHelper.get("column.ro_code")}))
                        .setName("ro_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setSelectorCode("wms_ro_hd")
                );
        // 2.创建信息组件
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.asn"), params.getString("asn"), "asn"); // 送货单号

        // 3.获取VO对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // 4.设置步骤模型信息
        // 当前步骤: scan_ro_code, 下一步骤: ro_save, 上一步骤: select_org_code
        String currentStep = "scan_ro_code"; // 当前步骤
        // The declared next step is ro_save, but the server routes the submission through the
        // scan_ro_code case, which may still insert the RMA screen.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "ro_save", "select_org_code");
        // 5.添加表单组件
        vo.setFormComponent(formComponent);
        // 6.添加信息组件
        vo.addInfoComponent(scanInfoComponent);
        // 7.添加按钮
        setButtonComponent(vo, params);
        // 8.转换为JsonObj对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描RO下一步
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanRoCodeNext(DataRow params, DataRow result) {
        // 获取RO收货方式策略
        String ro0003 = wmsStrategyService.getRoCollectTypeStrategy(params, null, null);

        // The RMA screen is shown when BsUtils.includeElement finds the strategy value among the
        // single option 2. For example, a value matching 2 leads to scan_rma_code, and any other
        // value leads to the ro_save confirmation.
        if (BsUtils.includeElement(ro0003, new Object[]{2})) {
            // 需要扫描RMA单号
            getPdaHtmlVoByStepRmaCode(params, result);
        } else {
            // 直接进入保存
            getPdaHtmlVoByStepRoSave(params, result);
        }
    }

    /**
     * 扫描RMA单号
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepRmaCode(DataRow params, DataRow result) {
        // 1.创建表单组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setName(PdaConstants.PDA_FORM)
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        // "请扫描XXX" = pleasescan(请扫描{0})
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.rma_code")}))
                        .setName("rma_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );
        // 2.创建信息组件
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.asn"), params.getString("asn"), "asn") // 送货单号
                .addInfo(messageHelper.get("column.ro_code"), params.getString("ro_code"), "ro_code"); // 收货单号

        // Supplier and customer rows appear only when params carries a non-empty value, so a
        // screen shows whichever of the two applies.
        if (params.existsAndNotEmpty("sup_code")) { // 供应商编码
            scanInfoComponent.addInfo(messageHelper.get("column.sup_code"), params.getString("sup_code"), "sup_code");
        }
        // Checked on its own, not as an else, so both rows appear if both values are present.
        if (params.existsAndNotEmpty("cust_code")) { // 客户代码
            scanInfoComponent.addInfo(messageHelper.get("column.cust_code"), params.getString("cust_code"), "cust_code");
        }

        // These three rows are always added, even when the value is missing. The creation date is
        // read as a Date and rendered through formatHelper.formatDateTime.
        scanInfoComponent.addInfo(messageHelper.get("column.rosrc_type"), params.getString("rosrc_type_str"), "rosrc_type") // 收货单来源类型
                .addInfo(messageHelper.get("column.created_date"), formatHelper.formatDateTime(params.getDate("created_date")), "created_date") // 制单时间
                .addInfo(messageHelper.get("wms.msg.0442"), params.getString("mtrl_cn"), "mtrl_cn");

        // Shows an RMA code already held in params, for example when the user comes back to this
        // screen after entering one.
        if (params.existsAndNotEmpty("rma_code")) { // RMA单号
            scanInfoComponent.addInfo(messageHelper.get("column.rma_code"), params.getString("rma_code"), "rma_code");
        }

        // 3.获取VO对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // 4.设置步骤模型信息
        // 当前步骤: scan_rma_code, 下一步骤: ro_save, 上一步骤: select_org_code
        String currentStep = "scan_rma_code"; // 当前步骤
        // Declares ro_save as next, which matches the server, since the scan_rma_code case always
        // renders the save confirmation.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "ro_save", "select_org_code");
        // 5.添加表单组件
        vo.setFormComponent(formComponent);
        // 6.添加信息组件
        vo.addInfoComponent(scanInfoComponent);
        // 7.添加按钮
        setButtonComponent(vo, params);
        // 8.转换为JsonObj对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 保存确认页面
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepRoSave(DataRow params, DataRow result) {
        // 1.创建表单组件(隐藏输入框, 用于提交保存)
        FormComponent formComponent = new FormComponentHandler().build()
                .setName(PdaConstants.PDA_FORM)
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel("save_input")
                        .setName("save_input")
                        .setHide("y")
                        .setRequire("n")
                );
        // 2.创建信息组件
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.asn"), params.getString("asn"), "asn") // 送货单号
                .addInfo(messageHelper.get("column.ro_code"), params.getString("ro_code"), "ro_code"); // 收货单号

        // The info rows follow the same rules as the RMA screen, so the user sees the same order
        // summary before confirming.
        if (params.existsAndNotEmpty("sup_code")) { // 供应商编码
            scanInfoComponent.addInfo(messageHelper.get("column.sup_code"), params.getString("sup_code"), "sup_code");
        }
        if (params.existsAndNotEmpty("cust_code")) { // 客户代码
            scanInfoComponent.addInfo(messageHelper.get("column.cust_code"), params.getString("cust_code"), "cust_code");
        }

        // The same three always-present rows as on the RMA screen.
        scanInfoComponent.addInfo(messageHelper.get("column.rosrc_type"), params.getString("rosrc_type_str"), "rosrc_type") // 收货单来源类型
                .addInfo(messageHelper.get("column.created_date"), formatHelper.formatDateTime(params.getDate("created_date")), "created_date") // 制单时间
                .addInfo(messageHelper.get("wms.msg.0442"), params.getString("mtrl_cn"), "mtrl_cn");

        // Shown here when the RMA step ran earlier and stored a value, and omitted when the
        // strategy skipped that step.
        if (params.existsAndNotEmpty("rma_code")) { // RMA单号
            scanInfoComponent.addInfo(messageHelper.get("column.rma_code"), params.getString("rma_code"), "rma_code");
        }

        // 3.获取VO对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // 4.设置步骤模型信息
        // 当前步骤: ro_save, 下一步骤: ro_save, 上一步骤: select_org_code
        String currentStep = "ro_save"; // 当前步骤
        // Next equals current, so the ro_save button's submitNextStep posts ro_save again and
        // reaches the save branch of saveByAsn.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "ro_save", "select_org_code");
        // 5.添加表单组件
        vo.setFormComponent(formComponent);
        // 6.添加信息组件
        vo.addInfoComponent(scanInfoComponent);
        // 7.添加按钮
        setButtonComponent(vo, params);
        // 8.转换为JsonObj对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * RO保存
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepRoSaveEnd(DataRow params, DataRow result) {
        // 1.获取VO对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // 2.设置步骤模型信息
        // 当前步骤: scan_asn, 下一步骤: scan_ro_code, 上一步骤: select_org_code
        String currentStep = "scan_asn"; // 当前步骤
        // Fixed to select_org_code rather than read from the request, so the post-save ASN screen
        // behaves like a fresh entry into the scan flow.
        String lastStep = "select_org_code";
        // No form or button components are added here; the screen carries only the step model, a
        // dialog and the history summary.
        vo.addStep(lastStep, currentStep, "scan_ro_code", "select_org_code");
        // 3.设置消息成功弹窗组件
        setSuccessDialogComponent(params, currentStep, vo);
        // 4.添加历史信息组件
        setHistoryInfoComponent(params, vo);
        // 5.转换为JsonObj对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置消息成功弹窗组件
     * @param params
     * @param currentStep
     * @param vo
     */
    private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo) {
        // Every dialog variant below clears this input, so the ASN field is empty and ready for
        // the next scan after the dialog closes.
        String defaultClearInputName = "asn"; // 默认清空的输入框名称

        // Only ro_code and org_code are passed to the client as temp data with whichever dialog is
        // set.
        Params tempData = new Params();
        tempData.setString("ro_code", params.getString("ro_code"));
        tempData.setString("org_code", params.getString("org_code"));

        // 1.创建消息弹窗组件
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent(new String[]{defaultClearInputName})
                .setTempData(tempData)
        );

        // Depends only on whether the key exists, not on its value. With the key present, a yes/no
        // confirm naming the ASN is set, offering the buttons pull_to_check and
        // pull_to_check_close.
        if (params.exists("is_pull_to_check_tip")) {
            // If hd_ro_success is empty here, no further dialog is set after the success tip.
            if (params.existsAndNotEmpty("hd_ro_success")) { // 对送货单进行了提起生成ro，且成功。
                // 2.创建确认弹窗组件(是否进入检验)
                vo.setDialogComponent(new DialogComponentHandler().build()
                        .setMessage(messageHelper.getAsFormat("wms.msg.0984", new Object[]{params.getString("asn")}))
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("scan_asn")
                        .addClearComponent(new String[]{defaultClearInputName})
                        .setTempData(tempData)
                        .setType("confirm")
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("is_valid.y")) // 是
                                .setName("pull_to_check")
                                .setTrigger("click")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("is_valid.n")) // 否
                                .setName("pull_to_check_close")
                                .setTrigger("click")
                        )
                );
            }
        } else {
            // Without is_pull_to_check_tip, a successful RO creation sets a dialog naming the RO
            // code, with no yes/no buttons.
            if (params.existsAndNotEmpty("hd_ro_success")) { // 提起扫描ASN生成RO，且成功。
                // 2.创建确认弹窗组件(未提起TIP)
                vo.setDialogComponent(new DialogComponentHandler().build()
                        .setMessage(messageHelper.getAsFormat("wms.msg.1225", new Object[]{params.getString("ro_code")}))
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("scan_asn")
                        .addClearComponent(new String[]{defaultClearInputName})
                        .setTempData(tempData)
                );
            }
        }
    }

    /**
     * 添加历史信息组件
     * @param params
     * @param vo
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        // 1.创建信息组件
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code")) // 组别编号
                .addInfo(messageHelper.get("column.asn"), params.getString("asn")) // 送货单号
                .addInfo(messageHelper.get("column.ro_code"), params.getString("ro_code")); // 收货单号

        // Optional history rows are added only when non-empty. getStringOrBlank is still used for
        // the value once the key is known to hold data.
        if (params.existsAndNotEmpty("sup_code")) { // 供应商编码
            historyInfoComponent.addInfo(messageHelper.get("column.sup_code"), PdaUtils.getStringOrBlank(params, "sup_code"));
        }

        // Independent of the supplier check, so both rows can appear.
        if (params.existsAndNotEmpty("cust_code")) { // 客户代码
            historyInfoComponent.addInfo(messageHelper.get("column.cust_code"), PdaUtils.getStringOrBlank(params, "cust_code")); // 客户代码
        }

        // Present only when the RMA step ran before the save.
        if (params.existsAndNotEmpty("rma_code")) { // RMA单号
            historyInfoComponent.addInfo(messageHelper.get("column.rma_code"), PdaUtils.getStringOrBlank(params, "rma_code")); // RMA单号
        }

        // Added unconditionally, and getStringOrBlank supplies the value when rosrc_type_str is
        // absent.
        historyInfoComponent.addInfo(messageHelper.get("column.rosrc_type"), PdaUtils.getStringOrBlank(params, "rosrc_type_str")); // 收货单来源类型

        // 2.添加信息组件
        vo.addInfoComponent(historyInfoComponent);
    }

    /**
     * 选择组别显示页面(当且仅当有多个组别才显示)
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // 1.获取当前操作人可操作的组别集合
        Collection<String> orgCodes = authorityHelper.getOrgList("select");

        // Only a size of exactly one skips the selection screen. With zero or several orgs, the
        // selection form is rendered.
        if (orgCodes.size() == 1) {
            // 2.如果只有一个组别直接赋值给params, 并将当前步骤修改成下一步, 不返回给页面
            params.setString("select_org_skip_to_next", "y"); // 跳过
            // 获取组别编码, 第一个(还是唯一一个)元素
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));

            // 检查参照ims_org
            checkHelper.checkData("ims_org", params, 3L);

            // 步骤参数设置下一步骤信息
            params.setString("current_step", "select_org_code"); // 当前步骤
            // These values let saveByAsn recurse as though the user had submitted the org screen
            // with that single org.
            params.setString("next_step", "scan_asn"); // 下一步骤
            // Returns without writing result; the recursive call in saveByAsn fills it.
            return;
        }

        // 3.创建表单组件
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code")) // 组织编码
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select")) // 默认组织编码
                        .setSelectorCode("ims_org")
                );

        // 4.获取VO对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // 5.设置步骤模型信息
        // 当前步骤: select_org_code, 下一步骤: scan_asn, 上一步骤: select_org_code
        String currentStep = "select_org_code"; // 当前步骤
        // This is the first visible screen, so last, current and return steps all point at
        // select_org_code.
        String nextStep = "scan_asn";
        // Recorded before setButtonComponent, which reads the current step from this step model.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        // 6.添加表单组件
        vo.setFormComponent(formComponent);
        // 7.添加按钮
        setButtonComponent(vo, params);
        // 8.转换为JsonObj对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 添加按钮组件
     * @param vo
     * @param params
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // 1.获取当前步骤名字
        String currentStep = vo.getStepModel().getCurrentStep();

        // The current step comes from vo's step model, so every caller must call addStep first, or
        // the wrong branch runs.
        switch (currentStep) {
        // The org screen declares all six buttons, and only nextButton is visible. Later screens
        // in the multi-org path only toggle visibility by name.
        case "select_org_code":
            vo.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.laststep"))
                    .setName("lastButton")
                    .setHide("y")
                )
                .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                    .setName("returnButton")
                    .setHide("y")
                )
                .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                    .setName("nextButton")
                    .setHide("n")
                )
                .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.refresh"))
                    .setName("refreshButton")
                    .setHide("y")
                )
                .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("wms.msg.0441")) // 保存
                    .setName("ro_save")
                    .setHide("y")
                    .setTrigger("click")
                    .setAfterToolBtnFn("submitNextStep")
                )
                .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("wms.msg.0404")) // 明细
                    .setName("mtrl_info_view")
                    .setHide("y")
                    .setTrigger("click")
                );
            break;
        // The ASN screen is where buttons are first needed when the org step was skipped.
        case "scan_asn":
            // When the org screen was skipped, the full button set was never declared, so it is
            // declared here, all hidden.
            if (PdaUtils.isSkipSelectOrgStepToNext(params)) { // 是否跳过组别选择步骤
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y")
                    )
                    .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                        .setName("returnButton")
                        .setHide("y")
                    )
                    .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("y")
                    )
                    .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton")
                        .setHide("y")
                    )
                    .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("wms.msg.0441")) // 保存
                        .setName("ro_save")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("submitNextStep")
                    )
                    .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("wms.msg.0404")) // 明细
                        .setName("mtrl_info_view")
                        .setHide("y")
                        .setTrigger("click")
                    );
                // Leaves returnButton hidden, since there is no org choice to return to when only
                // one org exists.
                break;
            }
            // With several orgs, only returnButton is shown, so the user can go back and choose
            // another org.
            vo.addShowButtonComponent(new String[]{"returnButton"});
            break;
        // Back and next are shown, and PdaUtils.addShowReturnButton decides on the return button
        // from params.
        case "scan_ro_code":
            vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});
            PdaUtils.addShowReturnButton(vo, params);
            break;
        // The detail view is offered here so the user can inspect materials before entering the
        // RMA code.
        case "scan_rma_code":
            vo.addShowButtonComponent(new String[]{"lastButton", "mtrl_info_view"});
            PdaUtils.addShowReturnButton(vo, params);
            break;
        // Only back and refresh are shown. The back target is the old_current_step recorded in
        // getPdaHtmlVoByStepMtrlInfoView.
        case "mtrl_info_view":
            vo.addShowButtonComponent(new String[]{"lastButton", "refreshButton"}); // 返回 + 刷新
            break;
       // The save button becomes visible only on this confirmation screen, together with the
       // detail view and back.
       case "ro_save":
            vo.addShowButtonComponent(new String[]{"lastButton", "mtrl_info_view", "ro_save"});
            PdaUtils.addShowReturnButton(vo, params);
            break;
        // Any other step name adds no buttons.
        default:
            break;
        }
    }

    /**
     * 送货单生成收货单后进入检验
     * @param params
     * @return
     */
    public DataRow pullToCheckByAsn(DataRow params) {
        // Passes the request straight to the domain service; no screen is built for this action.
        return wmsRoByAsnService.pullToCheckByAsn(params);
    }

    /**
     * 明细查询
     * @param params
     */
    public DataRow getWmsRoMtrlDtByAsn(DataRow params) {
        // The detail table's URL ends in this method's name. The service alone produces the rows.
        return wmsRoByAsnService.getWmsRoMtrlDtByAsn(params);
    }
}
