/*
 * Runs a step-by-step handheld (PDA) wizard for returning production raw material by LPN. Each
 * request names its current step, and backProdRawMtrlByLpn dispatches on it: it calls the
 * MesBackProdRawMtrlByLpnService check or save for that step, then builds the next screen as a
 * PdaHtmlVo (form, info panels, table, buttons) and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The step order is select_org_code, then scan_lpn, then
 * optionally select_back_mtrl_row, then input_back_qty, then a numbered scan_sn loop and
 * input_ng_item_code as needed, then the end screen, which leads back to scan_lpn. The class keeps
 * no per-request fields; values from earlier steps such as org_code, back_type, back_qty and
 * sn_list are read from params.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesBackProdRawMtrlByLpnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.RadioComponentHandler;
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
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA按LPN回退物料
 */
public class MesPdaBackProdRawMtrlByLpnVoService extends BaseService {
    /**
     * Turns stored codes such as back_type and lpn_mp_stat into display names, using the
     * online_chk_qlty and lpn_mp_stat mappings.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Does all validation and saving; this class only picks the step and builds views around those
     * calls.
     */
    @Autowired
    private MesBackProdRawMtrlByLpnService mesBackProdRawMtrlByLpnService;

    /**
     * Key passed as the data name in the table component's setBaseData for the pending-return row
     * list.
     */
    private static final String STAY_BACK_DATA_LIST = "stay_back_data_list";

    /**
     * 按LPN回退生产原材料
     *
     * @param params 参数
     * @param result 结果集
     * @return 视图对象Json结果
     */
    public DataRow backProdRawMtrlByLpn(final DataRow params, final DataRow result) {
        // The step name sent by the client: either a fixed name or a numbered scan step such as
        // scan_sn3.
        final String currentStep = PdaUtils.getCurrentStep(params);
        // Numbered scan steps cannot be switch labels, so they are recognised by prefix and
        // handled in the default branch.
        boolean isCurStepScanSn = currentStep.startsWith("scan_sn");
        // Any ClientConfirmException thrown by a check below stops the step and is turned into a
        // confirm view by the catch.
        try {
            switch (currentStep) {
                // Has no check; it only renders the org and return-type form, whose step is named
                // select_org_code.
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    //ORG校验
                    mesBackProdRawMtrlByLpnService.checkImsOrgAndWmsEnable(params);
                    // Once the org passes, the next screen asks for the LPN.
                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                // After the LPN passes its check, an lpn_type of 2 leads to a row-picking table;
                // any other or missing lpn_type goes straight to quantity entry.
                case "scan_lpn":
                    //LPN校验
                    mesBackProdRawMtrlByLpnService.checkLpnData(params);
                    //物料容器是箱才展示汇总数据
                    if ((params.existsAndNotEmpty("lpn_type") && 2 == params.getInt("lpn_type"))) {
                        // The user picks a row in this table, and that submission comes back as
                        // select_back_mtrl_row.
                        getPdaHtmlVoByShowPackMtrlDtTable(params, result);
                    } else {
                        getPdaHtmlVoByStepInputBackQty(params, result);
                    }
                    break;
                // The picked row's values arrive in params, so the same LPN check runs again
                // before quantity entry.
                case "select_back_mtrl_row":
                    //LPN校验
                    mesBackProdRawMtrlByLpnService.checkLpnData(params);
                    // Both LPN paths converge on the quantity screen.
                    getPdaHtmlVoByStepInputBackQty(params, result);
                    break;
                // The order of the branches matters: a zero quantity saves at once and skips both
                // the serial-number and the NG-item steps; a serial-managed material goes to
                // scanning next; only then is back_type 2 sent to NG-item entry.
                case "input_back_qty":
                    //校验输入的回退数量
                    mesBackProdRawMtrlByLpnService.checkInputBackQty(params);
                    //回退数量为0，直接提交回退
                    if (NumberUtils.equal(BigDecimal.ZERO, params.getNumeric("back_qty"))) {
                        // A zero return is saved without collecting serial numbers or an NG item.
                        mesBackProdRawMtrlByLpnService.saveBack(params);
                        getPdaHtmlVoByStepEnd(params, result);
                        break;
                    }
                    //校验是否是序列号管理的物料
                    if (params.existsAndNotEmpty("have_sn") && "y".equals(params.getString("have_sn"))) {
                        //下一步扫描序列号的步骤
                        getPdaHtmlVoByStepScanSn(params, result);
                        // The NG-item decision for serial-managed material is made after scanning,
                        // in skipToStepScanSnNext or the finish-button branch.
                        break;
                    }
                    //不合格回退需录入不合格项目
                    if (params.getInt("back_type") == 2) {
                        // Saving is put off until the NG item has been entered.
                        getPdaHtmlVoByStepInputNgItemCode(params, result);
                        break;
                    }
                    //保存回退数据
                    mesBackProdRawMtrlByLpnService.saveBack(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                // The NG item is checked and then saved in the same request; this always ends on
                // the end screen.
                case "input_ng_item_code":
                    //校验录入的不合格项目
                    mesBackProdRawMtrlByLpnService.checkInputNgItemCode(params);
                    mesBackProdRawMtrlByLpnService.saveBack(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                // Only numbered scan steps act here; any other unmatched step returns result as it
                // came in.
                default:
                    if (isCurStepScanSn) {
                        //点击了序列号采集完成按钮
                        if ("button_sn_collect_ok".equals(PdaUtils.getNextStep(params))) {
                            // The finish button does no count check against back_qty, so it moves
                            // on with however many serial numbers are in params, following the
                            // same NG-item or save rule as quantity entry.
                            if (params.getInt("back_type") == 2) {
                                getPdaHtmlVoByStepInputNgItemCode(params, result);
                                break;
                            }
                            //保存回退数据
                            mesBackProdRawMtrlByLpnService.saveBack(params);
                            getPdaHtmlVoByStepEnd(params, result);
                            break;
                        }
                        //校验扫描的序列号
                        mesBackProdRawMtrlByLpnService.checkScanSn(params);
                        // Each accepted serial number leads either to another scan or to the next
                        // stage, depending on how many have been collected.
                        skipToStepScanSnNext(params, result);
                    }
                    break;
            }
            // The view builders above filled result in place, so the same object is returned.
            return result;
        } catch (ClientConfirmException e) {
            // Replaces the step view with a confirm dialog built from the exception and the
            // current params.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 根据LPN编号查询待回退记录
     *
     * @param params
     * @return 视图对象Json结果
     */
    public DataRow queryStayBackListByLpn(DataRow params) {
        // Returns the service result unchanged; the table view below loads its rows from a URL
        // whose last segment has this same name.
        return mesBackProdRawMtrlByLpnService.queryStayBackListByLpn(params);
    }

    /**
     * 开始步骤视图
     *
     * @param params 查询条件
     * @param result 结果集
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Builds the first form: an org selector that starts on the user's default org, and a
        // required numeric radio for back_type with options 1 and 2, named from online_chk_qlty,
        // where option 1 is preselected by its third argument. A back_type of 2 later triggers
        // NG-item entry.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                //回退类型,默认选中第一项
                .addComponent(new RadioComponentHandler().build()
                        .setLabel(messageHelper.get("mes.msg.2401"))
                        .setName("back_type")
                        .setRequire("y")
                        .setValueType("n")
                        .addParams(1, columnMapHelper.getColumnValueName("online_chk_qlty", 1), "y")
                        .addParams(2, columnMapHelper.getColumnValueName("online_chk_qlty", 2)));
        PdaHtmlVo vo = new PdaHtmlVo();
        // The start view is labelled select_org_code, so its submission is handled by the
        // org-check branch.
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";
        // As the first screen, this step names itself in every slot except the next one.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // 为页面添加相应的按钮
        this.setButtonComponent(vo, params);
        // Writes the step view into result; the caller returns that same object.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * LPN扫描
     *
     * @param params
     * @param result 结果集
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // A scan form with one required, focused field, lpn_qrcode; pressing Enter submits the
        // next step.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        // Echoes the org and the return type chosen on the previous screen, with back_type shown
        // as its mapped name.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("mes.msg.2401"), columnMapHelper.getColumnValueName("online_chk_qlty", params.getInt("back_type")), "back_type");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        String nextStep = "input_back_qty";
        // The step that led here is passed through, and select_org_code is given as the fourth
        // step.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 为页面添加相应的按钮
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 回退数量录入
     *
     * @param params
     * @param result 结果集
     */
    private void getPdaHtmlVoByStepInputBackQty(DataRow params, DataRow result) {
        // The quantity is prefilled with remain_qty only when it is above zero. For example,
        // remain_qty 5 shows 5, while 0 leaves the field blank so the user must type a value.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new NumberComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("back_qty")))
                        .setName("back_qty")
                        .setRequire("y")
                        .setFocus("y")
                        .setKeyBoard("y")
                        .setDefaultValue(NumberUtils.greater(params.getNumeric("remain_qty"), BigDecimal.ZERO) ? params.getNumeric("remain_qty") : null)
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // The quantities are shown without trailing zeros in plain notation, so 12.500 shows as
        // "12.5". lpn_init_qty and remain_qty are used directly, so params must hold both when
        // this view is built.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"), "lpn")
                .addInfo(messageHelper.getColumn("lpn_init_qty"), params.getNumeric("lpn_init_qty").stripTrailingZeros().toPlainString(), "lpn_init_qty")
                .addInfo(messageHelper.getColumn("remain_qty"), params.getNumeric("remain_qty").stripTrailingZeros().toPlainString(), "remain_qty")
                .addInfo(messageHelper.getColumn("lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("lpn_mp_stat")), "lpn_mp_stat")
                .addInfo(messageHelper.getColumn("mo_code"), params.getString("mn_code"), "mn_code")
                .addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "input_back_qty";
        String nextStep = "scan_sn";
        // The first step argument is fixed to scan_lpn even when the user came through the
        // row-picking table.
        vo.addStep("scan_lpn", currentStep, nextStep, "scan_lpn");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 为页面添加相应的按钮
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 序列号扫描
     *
     * @param params
     * @param result 结果集
     */
    private void getPdaHtmlVoByStepScanSn(DataRow params, DataRow result) {
        // Serial-number scan field sn_qrcode; pressing Enter submits each scan one at a time.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.1371")))
                        .setName("sn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        // The return quantity is shown only when params holds one.
        if (params.existsAndNotEmpty("back_qty")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bs_mn_lpn_back_qty"), params.getString("back_qty"), "back_qty");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        // The step number is the number of serial numbers already scanned plus one. With no
        // sn_list the step is scan_sn1; with two scanned it is scan_sn3, so each scan has its own
        // step name.
        int index = 1;
        if (params.existsAndNotEmpty("sn_list")) {
            // Unchecked cast: the elements of sn_list are treated as strings.
            List<String> snList = params.getObject("sn_list", List.class);
            //已扫描的序列号
            InfoComponent snInfoComponent = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mes.msg.0718"), "recInfo")
                    .setTag("infos").setName("recInfo");
            // Adds one info row labelled "SN" for each serial number scanned so far.
            snList.forEach(sn -> snInfoComponent.addInfo("SN", sn));
            vo.addInfoComponent(snInfoComponent);
            index = snList.size() + 1;
        }

        String currentStep = "scan_sn" + index;
        String nextStep = "input_ng_item_code";
        // Gives input_back_qty as the fourth step, and the step that led here as the first.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "input_back_qty");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 为页面添加相应的按钮
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 不合格项目录入
     *
     * @param params
     * @param result 结果集
     */
    private void getPdaHtmlVoByStepInputNgItemCode(DataRow params, DataRow result) {
        // A required NG-item selector drawn from bs_ng_item, with string values and an empty
        // default.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.ng_item_code")))
                        .setName("ng_item_code")
                        .setSelectorCode("bs_ng_item")
                        .setRequire("y")
                        .setDefaultValue("")
                        .setValueType("s"));

        // Unlike the other panels, back_qty is passed here as a number and not as a string.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.bs_mn_lpn_back_qty"), params.getNumeric("back_qty"), "back_qty");

        PdaHtmlVo vo = new PdaHtmlVo();

        // Repeats the scanned serial numbers on this screen when there are any.
        if (params.existsAndNotEmpty("sn_list")) {
            List<String> snList = params.getObject("sn_list", List.class);
            //已扫描的序列号
            InfoComponent scanRecInfoComponent = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mes.msg.0718"), "recInfo")
                    .setTag("infos").setName("recInfo");
            snList.forEach(sn -> scanRecInfoComponent.addInfo("SN", sn));
            vo.addInfoComponent(scanRecInfoComponent);
        }

        String currentStep = "input_ng_item_code";
        // The submission is handled by the input_ng_item_code branch, because that is this view's
        // current step.
        String nextStep = "scan_lpn";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 为页面添加相应的按钮
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 跳转至序列号登记下一个步骤
     *
     * @param params
     * @param result
     */
    private void skipToStepScanSnNext(DataRow params, DataRow result) {
        //已扫序列号数量小于回退数量时继续扫描序列号
        if (params.exists("sn_list")) {
            // Compares the list as it stands after checkScanSn with back_qty, both as BigDecimal.
            // For example, with back_qty 3, two serial numbers give 2 < 3, so scanning goes on as
            // scan_sn3; with three it falls through. Without sn_list the loop is skipped.
            List<String> snList = params.getObject("sn_list", List.class);
            if (NumberUtils.less(BigDecimal.valueOf(snList.size()), params.getNumeric("back_qty"))) {
                getPdaHtmlVoByStepScanSn(params, result);
                return;
            }
        }

        //不合格回退需录入不合格项目
        if (params.getInt("back_type") == 2) {
            getPdaHtmlVoByStepInputNgItemCode(params, result);
            return;
        }

        //保存回退数据
        mesBackProdRawMtrlByLpnService.saveBack(params);
        getPdaHtmlVoByStepEnd(params, result);
    }


    /**
     * 提交结束后的步骤数据
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // The end screen has no form; its step is scan_lpn, so the next submission is treated as a
        // new LPN scan.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        String nextStep = "input_back_qty";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
        //设置历史信息
        setHistoryInfoComponent(params, vo);

        // A success tip that closes after 2000 ms and jumps to scan_lpn.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn").setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 构建提交执行后的历史信息
     *
     * @param params
     * @param vo
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        // Summarises the return just saved: org, type, LPN, quantity and material details.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("mes.msg.2401"), columnMapHelper.getColumnValueName("online_chk_qlty", params.getInt("back_type")), "back_type")
                .addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"), "lpn")
                .addInfo(messageHelper.getColumn("back_qty"), params.getString("back_qty"), "back_qty")
                .addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
        // The SKU is shown only when sku_code is present and is_use_sku is exactly "y".
        if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code");
        }

        // NG item code and name are shown only for back_type 2, the only type that collects them.
        if (params.getInt("back_type") == 2) {
            scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_code"), params.getString("ng_item_code"), "ng_item_code");
            scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_name"), params.getString("ng_item_name"), "ng_item_name");
        }

        //判断是否有扫描序列号
        if (params.existsAndNotEmpty("sn_list")) {
            List<String> snList = params.getObject("sn_list", List.class);
            // A heading row with an empty value, followed by one "SN" row for each serial number.
            scanInfoComponent.addInfo(messageHelper.get("mes.msg.0718"), "");
            snList.forEach(sn -> scanInfoComponent.addInfo("SN", sn));
        }
        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * The row-picking view for lpn_type 2: a table of pending-return rows under
     * STAY_BACK_DATA_LIST. Choosing a row submits as select_back_mtrl_row.
     */
    private void getPdaHtmlVoByShowPackMtrlDtTable(DataRow params, DataRow result) {
        TableComponent tableComponent = new TableComponentHandler().build();
        tableComponent.setBaseData("table", messageHelper.get("wms.msg.1373"), STAY_BACK_DATA_LIST);

        // Columns are added in display order; org_code is the only one given "y" as the second
        // argument.
        tableComponent.addColModel("org_code", "y", null, null);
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
        tableComponent.addColModel("mtrl_name", "n", null, null);
        tableComponent.addColModel("mtrl_desc", "n", null, null);
        tableComponent.addColModel("remark", "n", null, null);

        // The endpoint the table calls to load its rows.
        tableComponent.setUrl("/mes/mesOnlineLpnManage/backProdRawMtrl/queryStayBackListByLpn");
        tableComponent.setNullTableNotToNext("y");

        PdaHtmlVo vo = new PdaHtmlVo();

        String lastStep = "scan_lpn";
        String currentStep = "select_back_mtrl_row";
        String nextStep = "input_back_qty";
        // scan_lpn is given both as the step that led here and as the fourth step.
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        vo.addTableComponent(tableComponent);
        // 为页面添加相应的按钮
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置页面按钮
     *
     * @param vo
     * @param params
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // Read from vo, so addStep must already have run on this vo.
        String currentStep = vo.getStepModel().getCurrentStep();
        // 添加所有按钮组件
        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("mes.msg.2405"))
                .setName("select_org_code")
                .setHide("y")
                .setTrigger("click")
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_org_code"))

                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y"))

                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton")
                        .setHide("y"))

                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("y"))

                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton")
                        .setHide("y"))

                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("wms.msg.2018"))
                        .setName("button_sn_collect_ok")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("submitNextStep")
                        .setSkipToStep("button_sn_collect_ok"));

        // All six buttons are added hidden, and this switch lists the ones to show for the current
        // step. button_sn_collect_ok submits with button_sn_collect_ok as its next step, which is
        // what the dispatcher checks through PdaUtils.getNextStep.
        switch (currentStep) {
            // The first screen only needs the next button to submit its choices.
            case "select_org_code":
                vo.addShowButtonComponent(new String[]{"nextButton"});
                break;
            // The LPN screen submits on Enter, so it only offers the jump back to org selection.
            case "scan_lpn":
                vo.addShowButtonComponent(new String[]{"select_org_code"});
                break;
            // The row-picking table gets back and next buttons but no org jump.
            case "select_back_mtrl_row":
                vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});
                break;
            // The quantity and NG-item screens both offer the org jump, back and next.
            case "input_back_qty":
            case "input_ng_item_code":
                vo.addShowButtonComponent(new String[]{"select_org_code", "lastButton", "nextButton"});
                break;
            // Numbered scan steps also get the finish button, so collection can end before the
            // loop reaches back_qty.
            default:
                boolean isCurStepScanSn = currentStep.startsWith("scan_sn");
                if (isCurStepScanSn) {
                    vo.addShowButtonComponent(new String[]{"select_org_code"
                            , "lastButton", "button_sn_collect_ok"});
                } else {
                    vo.addShowButtonComponent(new String[]{"select_org_code", "lastButton"});
                }
                break;
        }
    }
}
