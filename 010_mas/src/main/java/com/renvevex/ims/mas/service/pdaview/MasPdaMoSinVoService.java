/*
 * Runs a step-by-step production inbound flow on a handheld scanning form. masMoSin reads the
 * current step from params, runs the matching masMoSinService check, then builds the next screen
 * as a PdaHtmlVo and writes it into result. The screens go from order selection, through optional
 * pallet scanning, lb_code scanning and lack-quantity entry, and loop until a submit saves the
 * inbound data and, depending on quality status and phase parameters, submits it onward. Flags
 * such as bind_pallet, lb_list, show_list and need_submit travel in params between requests.
 * Confirmation prompts are thrown as ClientConfirmException, and the flag named in the exception
 * routes the repeated request past the prompt.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.mas.mosinmanage.MasMoSinService;
import com.renvevex.ims.common.service.mes.prodmanage.MesMoSinCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The only fields are injected services, so all per-session flow state travels in the params row
 * passed to each call.
 */
public class MasPdaMoSinVoService extends BaseService {

    /**
     * Supplies the display names of qlty_stat values 2 and 3 for the end screen.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private MasMoSinService masMoSinService;

    /**
     * Read per org and phase for masp0014 and masp0015, which decide onward submission in
     * submitMoSIn.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private MesMoSinCommonService mesMoSinCommonService;

    /**
     * Validates that required keys are present in params before lookups and the lack check.
     */
    @Autowired
    private CheckHelper checkHelper;

    /**
     * Reads the org-level parameter bsp185 used by checkExistLack.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * 按当前步骤处理生产入库的PDA流程
     * @param params 入参
     * @return       出参
     */
    @SuppressWarnings("squid:S1192")
    public DataRow masMoSin(DataRow params, DataRow result) {
        // The step name picks both the check that runs and the screen that is rendered. An unknown
        // step matches no case, so result is returned unchanged.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                // The start step runs no check and only renders the order selection form.
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_mo_code":
                    //校验输入信息的正确性
                    masMoSinService.checkMoCode(params);

                    // Only an explicit "y" sends the operator to pallet scanning. Otherwise
                    // bind_pallet is pinned to "n", so the lb_code screen and later requests see a
                    // definite value.
                    if (params.exists("bind_pallet") && "y".equals(params.getString("bind_pallet"))) {
                        getPdaHtmlVoByScanPalletCode(params, result);
                    } else {
                        params.setString("bind_pallet", "n");
                        getPdaHtmlVoByScanLbCode(params, result);
                    }
                    break;
                case "scan_pallet":
                    // && binds tighter than ||, so the need_select_mo flag alone, with any value,
                    // also routes here. This is how the repeated request after selectNewMo's
                    // prompt comes back. A need_submit flag likewise routes the repeat of
                    // submitData's prompt.
                    if (params.exists("select_new_mo") && "y".equals(params.getString("select_new_mo")) || params.exists("need_select_mo")) {
                        // 选择新的订单
                        selectNewMo(params, result);
                    } else if ((params.exists("lb_is_submit") && "y".equals(params.getString("lb_is_submit"))) || params.exists("need_submit")) {
                        //保存数据
                        submitData(params, result);
                    } else {
                        //校验栈板的正确性
                        masMoSinService.checkPallet(params);
                        // Reached only when the request neither selects a new order nor submits.
                        // The scanned pallet is checked, then lb_code scanning begins.
                        getPdaHtmlVoByScanLbCode(params, result);
                    }
                    break;
                case "scan_lb_code":
                    // The branch order matters: a new-order request wins over a new pallet, a new
                    // pallet wins over a submit, and a plain lb_code scan is handled last.
                    if (params.exists("select_new_mo") && "y".equals(params.getString("select_new_mo")) || params.exists("need_select_mo")) {
                        // 选择新的订单
                        selectNewMo(params, result);
                    } else if (params.exists("new_pallet") && "y".equals(params.getString("new_pallet"))) {
                        //进入新的栈板
                        getPdaHtmlVoByScanPalletCode(params, result);
                        // The flag is cleared after the pallet screen has been built from params.
                        params.remove("new_pallet");
                    } else if ((params.exists("lb_is_submit") && "y".equals(params.getString("lb_is_submit"))) || params.exists("need_submit")) {
                        //保存数据
                        submitData(params, result);
                        params.remove("lb_is_submit");
                    } else {
                        //校验栈板下工令号的正确性
                        masMoSinService.checkLbCode(params);
                        // exist_lack here is the value sent by the lack checkbox on the lb_code
                        // screen. A "y" diverts to lack-quantity input before scanning resumes.
                        if (params.existsAndNotEmpty("exist_lack") && "y".equals(params.getString("exist_lack"))) {
                            getPdaHtmlVoByInputLackQty(params, result);
                        } else {
                            getPdaHtmlVoByScanLbCode(params, result);
                        }
                    }
                    break;
                case "input_lack":
                    //校验缺少批次数量
                    masMoSinService.checkLackQty(params);
                    //返回一条json串
                    getPdaHtmlVoByScanLbCode(params, result);
                    // After the lack quantity passes its check, the flow returns to the lb_code
                    // screen.
                    break;
            }
        } catch (ClientConfirmException e) {
            // Only confirmation prompts are caught. The exception and params are turned into a
            // confirm reply that replaces result; any other exception propagates to the caller.
            result = PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * A submit entry point separate from the step dispatch. Validation always runs, but saving,
     * onward submission and the end screen happen only when save_data is "y". It returns params
     * rather than result and leaves need_submit and lb_is_submit in place.
     */
    public DataRow masMoSinSubmit(DataRow params, DataRow result) {
        //校验保存入库单所需的数据
        masMoSinService.saveSinDataCheck(params);
        if(params.exists("save_data") && "y".equals(params.getString("save_data"))){
            //保存数据
            masMoSinService.saveSinData(params);
            //提交ims入库单
            submitMoSIn(params);
            //返回默认信息
            getPdaHtmlVoByEnd(params, result);
            //移除指令和已经扫描的栈板为空，但是订单、物料、库位信息不能结束
            params.remove("show_list");
            params.remove("lb_list");
            params.remove("pallet_list");
            params.remove("bind_pallet");
            params.remove("select_new_mo");
            params.remove("need_select_mo");
        }
        return params;
    }

    /**
     * 保存数据
     * @param params
     */
    private void submitData(DataRow params, DataRow result) {
        //校验保存入库单所需的数据
        masMoSinService.saveSinDataCheck(params);
        // The first pass always asks for confirmation, and the exception carries the key
        // need_submit. When the request is repeated with need_submit present and not "n", the scan
        // steps route here again and the save proceeds.
        if(params.notExists("need_submit") || "n".equals(params.getString("need_submit"))){
            throw new ClientConfirmException("need_submit", messageHelper.getAsFormat("common.ui.prompt.operator.ask", messageHelper.get("mas.msg.0055")));
        }
        //保存数据
        masMoSinService.saveSinData(params);
        //提交ims入库单
        submitMoSIn(params);
        //返回默认信息
        getPdaHtmlVoByEnd(params, result);
        //移除指令和已经扫描的栈板为空，但是订单、物料、库位信息不能结束
        params.remove("show_list");
        params.remove("lb_list");
        params.remove("pallet_list");
        params.remove("bind_pallet");
        params.remove("select_new_mo");
        params.remove("need_select_mo");
        // The confirmation flags are cleared too, so a submit for the next order asks again.
        params.remove("need_submit");
        params.remove("lb_is_submit");
    }

    /**
     * 判断参数是否启用
     * @param params
     */
    private void submitMoSIn(DataRow params) {
        boolean isSubmit = false;
        // qlty_stat is parsed as an integer, so a null or non-numeric value throws
        // NumberFormatException. Status 2 consults masp0014 and status 3 consults masp0015, and
        // only a parameter value of 1 enables onward submission. For example, qlty_stat "3" with
        // masp0015 = 0 leaves isSubmit false, and any other status never submits.
        if (2 == Integer.parseInt(params.getString("qlty_stat"))) {
            int masp0014 = bsPhasePrmService.getInt(params.getString("org_code"), params.getString("phase_code"), "masp0014", true);
            if (1 == masp0014) {
                isSubmit = true;
            }
        } else if (3 == Integer.parseInt(params.getString("qlty_stat"))) {
            int masp0015 = bsPhasePrmService.getInt(params.getString("org_code"), params.getString("phase_code"), "masp0015", true);
            if (1 == masp0015) {
                isSubmit = true;
            }
        }
        if(isSubmit){
            try {
                mesMoSinCommonService.submit(params);
            } catch (Exception ex) {
                // Any failure of the onward submit is rethrown as a BusinessException whose
                // formatted message embeds the original message.
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0269", ex.getMessage()));
            }
        }
    }

    /**
     * Returns to order selection, but first asks for confirmation when lb codes were already
     * scanned for the current order.
     */
    private void selectNewMo(DataRow params, DataRow result) {
        // 如果选择新的订单，但是lb_list有数据，则提示需要重新更新订单信息
        Map<String, String> lbMap;
        if(params.exists("lb_list")) {
            // lb_list is read as a map. With no list, an empty map is used, so no prompt is
            // raised.
            lbMap = params.getObject("lb_list", Map.class);
        } else {
            lbMap = new HashMap<String, String>(16);
        }
        // Prompts only when codes exist and the operator has not confirmed. For example, two
        // scanned codes and no need_select_mo throw; the repeated request with need_select_mo =
        // "y" falls through.
        if(lbMap.size() > 0 && (params.notExists("need_select_mo") || "n".equals(params.getString("need_select_mo")))){
            throw new ClientConfirmException("need_select_mo", messageHelper.get("mas.msg.0184"));
        }
        // The form is built before the removals, so it is prefilled from the old order's org,
        // status, order, material, store and bind_pallet values.
        getPdaHtmlVoBySelectMo(params, result);
        // 移除指令、已经扫描的物料栈板批次、所组盘的栈板、选择新的单子、是否绑定栈板、需要选择新的订单信息
        params.remove("show_list");
        params.remove("lb_list");
        params.remove("pallet_list");
        params.remove("select_new_mo");
        params.remove("bind_pallet");
        params.remove("need_select_mo");
    }

    /**
     * Registers five toolbar buttons, but only when the vo's current step is select_mo_code, which
     * holds for every caller here. All except nextButton start hidden. The select_mo_code and
     * scan_pallet buttons jump to the step of the same name, and later screens name some of these
     * buttons in addShowButtonComponent.
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        String currentStep = vo.getStepModel().getCurrentStep();
        if("select_mo_code".equals(currentStep)) {
            vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_mo_code")
                            .setHide("y").setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("select_mo_code"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
                            .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
                            .setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("mas.msg.0170")).setName("scan_pallet").setHide("y")
                            .setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_pallet"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("mas.msg.0055")).setName("lb_submit").setHide("y")
                            .setTrigger("click").setAfterToolBtnFn("submitNextStep"));
        }
    }

    /**
     * 组织、订单等必要信息
     * @param params 入参
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The org defaults to the user's default org, quality status offers 2 and 3 with 2 marked
        // "y", and the material field is optional. The order selector uses bs_mo_mas, and the
        // lookup text box fires on enter and is listed for clearing.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))

            .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.get("mas.msg.0221")).setName("qlty_stat")
                .addParams(2, messageHelper.get("mes.msg.1011"), "y")
                .addParams(3, messageHelper.get("mes.msg.1012")))

            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code")).setName("mo_code")
                .setSelectorCode("bs_mo_mas"))

            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.prod_sku_code")).setName("prod_sku_code")
                .setRequire("n").setSelectorCode("bs_mtrl_sku_hd_mas"))

            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code")).setName("store_code")
                .setSelectorCode("bs_store"))
            .addComponent(new CheckBoxComponentHandler().build().setBaseData("checkbox", "", "bind_pallet").setRequire("n")
                .addParams("y", messageHelper.get("mas.msg.0171")))
            .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("mas.msg.0267")).setName("scan_lb_code_find_mo_info")
                .setRequire("n").setTrigger("enter").setFocus("y"))
            .addClearComponent(new String[] {"scan_lb_code_find_mo_info"});
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mo_code";
        String nextStep = "scan_pallet";
        // Registers select_mo_code as the current step and scan_pallet as the next;
        // setButtonComponent relies on this current step.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // 设置按钮组件
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 选择新的订单
     * @param params 入参
     */
    private void getPdaHtmlVoBySelectMo(DataRow params, DataRow result) {
        // The binding checkbox is pre-ticked only when bind_pallet is "y"; otherwise it has no
        // default.
        CheckBoxComponent box = new CheckBoxComponentHandler().build().setBaseData("checkbox", "", "bind_pallet").setRequire("n")
            .addParams("y", messageHelper.get("mas.msg.0171"));
        if(params.getString("bind_pallet").equals("y")){
            box.setDefaultValue(params.getString("bind_pallet"));
        }
        // Unlike the start form, each field defaults to the value already in params, so
        // reselecting keeps the previous choices. The order selector here uses bs_mo.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                .setName("org_code").setSelectorCode("ims_org").setDefaultValue(params.getString("org_code")))
            .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.get("mas.msg.0221")).setName("qlty_stat")
                .addParams(2, messageHelper.get("mes.msg.1011"), "y")
                .addParams(3, messageHelper.get("mes.msg.1012")).setDefaultValue(params.getString("qlty_stat")))
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code")).setName("mo_code")
                .setSelectorCode("bs_mo").setDefaultValue(params.getString("mo_code")))
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.prod_sku_code")).setName("prod_sku_code")
                .setRequire("n").setSelectorCode("bs_mtrl_sku_hd_mas").setDefaultValue(params.existsAndNotEmpty("prod_sku_code") ? params.getObject("prod_sku_code") : null))
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code"))
                .setName("store_code").setSelectorCode("bs_store").setDefaultValue(params.getString("store_code")))
            .addComponent(box)
            .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("mas.msg.0267")).setName("scan_lb_code_find_mo_info")
                .setRequire("n").setTrigger("enter").setFocus("y"))
            .addClearComponent(new String[] {"scan_lb_code_find_mo_info"});
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mo_code";
        String nextStep = "scan_pallet";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // 设置按钮组件
        setButtonComponent(vo);
        //返回一条json串
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描工令
     * @param params 参数
     */
    private void getPdaHtmlVoByScanLbCode(DataRow params, DataRow result) {
        // Builds the scan form with a required lb_code box that submits on enter.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
            .addComponent(new TextBoxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("lb_code"))).setName("lb_code")
                .setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // checkExistLack decides only the checkbox visibility. hidden is "n" when a lack can
        // exist, so the box is shown; an exist_lack of "n" from the check gives hidden "y".
        DataRow res = checkExistLack(params);
        String hidden = "y".equals(res.getString("exist_lack"))?"n":"y";

        // 从选单步骤进入时重置缺数标记
        String curStep = PdaUtils.getCurrentStep(params);
        // Coming from order selection clears a lack flag left over from an earlier order, so the
        // box starts unticked. On later scans the submitted value is kept, defaulting to "n".
        if ("select_mo_code".equals(curStep)) {
            params.setString("exist_lack","n");
        }
        CheckBoxComponent existLackBox = new CheckBoxComponentHandler().build()
            .setBaseData("checkbox", "", "exist_lack").addParams("y", messageHelper.get("mas.msg.0858"), DataRowUtils.getStringOrDef(params,"exist_lack","n")).setHide(hidden);
        formComponent.addComponent(existLackBox);
        // 扫描信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        showVo(params, scanInfoComponent);
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lb_code";
        String nextStep = "scan_lb_code";
        // The next step equals the current step, so scanning repeats until the operator submits,
        // selects a new order or opens a new pallet.
        vo.addStep("scan_pallet", currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // The scan_pallet button is listed only in pallet-binding mode.
        if(params.exists("bind_pallet") && "y".equals(params.getString("bind_pallet"))){
            vo.addShowButtonComponent("select_mo_code", "lb_submit", "scan_pallet");
        } else {
            vo.addShowButtonComponent("select_mo_code", "lb_submit");
        }
        //返回一条json串
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 输入缺少数量
     * @param params 参数
     */
    private void getPdaHtmlVoByInputLackQty(DataRow params, DataRow result) {
        // A required numeric lack_qty field with an on-screen keyboard that submits on enter.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
            .addComponent(new IntComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.lack_qty"))).setName("lack_qty").setTag("number")
                .setRequire("y").setFocus("y").setKeyBoard("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // 扫描信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        showVo(params, scanInfoComponent);
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "input_lack";
        String nextStep = "scan_lb_code";
        // The next step is scan_lb_code, which matches the input_lack case returning to lb_code
        // scanning after checkLackQty. Only lastButton is listed for this screen.
        vo.addStep("scan_lb_code", currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("lastButton");
        //返回一条json串
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 栈板编码
     * @param params 参数
     */
    private void getPdaHtmlVoByScanPalletCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
            .addComponent(new TextBoxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("mas.msg.0172"))).setName("pallet_code")
                .setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // 扫描信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        showVo(params, scanInfoComponent);
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_pallet";
        String nextStep = "scan_lb_code";
        // The previous step points back to select_mo_code, and from the pallet screen the next
        // step is scan_lb_code.
        vo.addStep("select_mo_code", currentStep, nextStep, "select_mo_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("select_mo_code","lb_submit");
        //返回一条json串
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Fills the info panel shared by the scan screens with the order header, then lists the rows
     * already scanned.
     */
    private void showVo(DataRow params, InfoComponent scanInfoComponent) {
        String message = "";
        // Only statuses 2 and 3 get a label; any other number shows an empty status.
        if(2 == Integer.parseInt(params.getString("qlty_stat"))) {
            message = messageHelper.get("mes.msg.1011");
        } else if (3 == Integer.parseInt(params.getString("qlty_stat"))) {
            message = messageHelper.get("mes.msg.1012");
        }
        scanInfoComponent.setLabel("").setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
            .addInfo(messageHelper.get("mas.msg.0221"), message)
            .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"));
        // The material line appears only when a material was chosen.
        if(params.existsAndNotEmpty("prod_sku_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.prod_sku_code"), params.getString("prod_sku_code"));
        }
        scanInfoComponent.addInfo(messageHelper.get("column.prod_code"), params.getString("prod_code"))
            .addInfo(messageHelper.get("column.prod_name"), params.getString("prod_name"))
            .addInfo(messageHelper.get("column.prod_desc"), params.getString("prod_desc"))
            .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
            .addInfo(messageHelper.get("column.store_name"), params.getString("store_name"));

        // A separator line precedes the rows of show_list.
        if (params.exists("show_list")) {
            scanInfoComponent.addInfo("", messageHelper.get("----已扫描信息----"));
            DataTable showList = params.getObject("show_list", DataTable.class);
            for (int i = 0; i < showList.size(); i++) {
                DataRow row = showList.get(i);
                // Pallet rows show their lpn. lb_code rows show code and quantity joined by "/",
                // so lb_code L1 with lb_qty 5 shows "L1/5", followed by a lack line when lack_qty
                // is not null. Rows of any other sin_data_type are skipped.
                if ("pallet_code".equals(row.getString("sin_data_type"))) {
                    String lab1 = messageHelper.getColumn("pallet_code");
                    String lab2 = row.getString("lpn");
                    scanInfoComponent.addInfo(lab1, lab2);
                } else if ("lb_code".equals(row.getString("sin_data_type"))) {
                    String lab1 = messageHelper.getColumn(row.getString("sin_data_type")) + "/" + messageHelper.getColumn("lb_qty");
                    String lab2 = row.getString("lb_code") + "/" + row.getString("lb_qty");
                    scanInfoComponent.addInfo(lab1, lab2);
                    if(row.existsAndNotNull("lack_qty")) {
                        String columnName = messageHelper.getColumn("lack_qty");
                        String columnValue = row.getString("lack_qty");
                        scanInfoComponent.addInfo(columnName, columnValue);
                    }
                }
            }
        }
    }

    /**
     * 返回默认的结束信息
     * @param params 入参
     */
    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        // Resets to an order selection form after a save. The org default is taken fresh from the
        // user's default org, not from params.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
            .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("qlty_stat")).setName("qlty_stat")
                .addParams(2, columnMapHelper.getColumnValueName("qlty_stat", 2), "y")
                .addParams(3, columnMapHelper.getColumnValueName("qlty_stat", 3)))
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code")).setName("mo_code")
                .setSelectorCode("bs_mo"))
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code")).setName("store_code")
                .setSelectorCode("bs_store"))

            .addComponent(new CheckBoxComponentHandler().build().setBaseData("checkbox", "", "bind_pallet").setRequire("n")
                .addParams("y", messageHelper.get("mas.msg.0171")))

            .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("mas.msg.0010")).setName("scan_lb_code_find_mo_info")
                .setRequire("n").setTrigger("enter").setFocus("y"))
            .addClearComponent(new String[] {"scan_lb_code_find_mo_info"});

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mo_code";
        String nextStep = "scan_pallet";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        // 设置按钮组件
        setButtonComponent(vo);

        // 结束提示框
        vo.setDialogComponent(new DialogComponentHandler().build().setMessage(messageHelper.getAsFormat("mas.msg.0179", params.getString("sin_code")))
            .setAfterToolBtnFn("skipToStep").setSkipToStep("select_mo_code").addClearComponent(new String[] {"mo_code", "store_code", "prod_sku_code"}));

        //返回一条json串
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描工令查询入库单信息
     * @param params 入参
     * @return        出参
     */
    public DataRow selectMoInfoByLbCode(DataRow params) {
        // Requires org_code and the lookup code. The code is copied into lb_code before the
        // lookup, and the row from masMoSinService is returned unchanged.
        checkHelper.checkParams(params, new String[]{"org_code", "scan_lb_code_find_mo_info"}, 3L);
        // 将扫码查入库单信息的工令，赋值给扫码编辑框
        params.setString("lb_code", params.getString("scan_lb_code_find_mo_info"));
        DataRow rowWithMoInfo = masMoSinService.selectMoInfoByLbCode(params);
        //将入库单信息、质检状态、工令信息返出去
        return rowWithMoInfo;
    }

    /**
     * Returns a new row whose exist_lack is "y" or "n"; params is only read. Its caller uses the
     * result to decide whether the lack checkbox is shown.
     */
    private DataRow checkExistLack(DataRow params) {
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params,new String[]{"mo_code","org_code","qlty_stat"},3L);
        // bsp185 is read per org as an int.
        int bsp185Value = bsOrgPrmService.getInt(params.getString("org_code"),"bsp185", true);
        Boolean hasTf = false;
        // Any tpwp row of this order and org flagged is_tf_lb = 'y' sets hasTf.
        String tpwpSql = " select * from bs_mo_tpwp  where mo_code =:mo_code and org_code =:org_code and is_tf_lb ='y'";
        DataTable dataTable = masterDaoHelper.select(tpwpSql, params);
        if(dataTable.isNotEmpty()){
            hasTf = true;
        }
        Boolean hasStdAcc = false;
        // The left join adds no filter, so any stdacc row for this org and order sets hasStdAcc.
        String sql = "select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b left join bs_mo_tpwp bmt on b.mo_tpwp_id = bmt.mo_tpwp_id\n" +
            " where b.org_code =:org_code and b.mo_code =:mo_code\n";
        dataTable = masterDaoHelper.select(sql, params);
        if(dataTable.isNotEmpty()){
            hasStdAcc = true;
        }
        //参数bsp185启用、质检状态为2、无TF工令且无标准账时存在缺数
        if (bsp185Value == 1 && 2 == Integer.parseInt(params.getString("qlty_stat")) &&!hasTf&&!hasStdAcc) {
            // Example: bsp185 = 1, qlty_stat "2" and no rows from either query give "y". qlty_stat
            // "3", or a single stdacc row, gives "n".
            result.setString("exist_lack","y");
        }else{
            result.setString("exist_lack","n");
        }
        return result;
    }
}
