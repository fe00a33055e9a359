/*
 * Drives a step-by-step PDA screen that binds a material to an inspection location. Each request
 * names the step the client just submitted: the dispatcher validates that step's input through the
 * injected service, then builds the next screen (form, info panel, table, buttons) into result
 * through PdaUtils.convertToStepVueJsonObj. The steps run select_org_code, scan_inspect_loc_code,
 * scan_mtrl_code, stay_bind_mtrl_table, and submitting the last one saves and shows a completion
 * screen whose dialog returns to material scanning. Values gathered in params at earlier steps,
 * such as org_code and inspect_loc_code, are shown in the info panels of later screens.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.putinmanage.WmsInspectLocBindByMtrlService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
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
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料绑定检验区PDA
 * 
 */

public class WmsPdaInspectLocBindByMtrlVoService extends BaseService {

    /**
     * Holds the per-step validation checks, the pending-material query and the save; this class
     * only chooses screens around those calls.
     */
    @Autowired
    private WmsInspectLocBindByMtrlService wmsInspectLocBindByMtrlService;
    /**
     * Data key of the pending-material table, passed to setBaseData so the table's rows are stored
     * under this name.
     */
    private static final String STAY_BIND_MTRL_DATA_TABLE = "stay_bind_mtrl_data_table";

    /**
     * 物料绑定检验区PDA
     * 
     * @param params
     * @param result
     * @return
     */
    public DataRow inspectLocBindByMtrl(final DataRow params, final DataRow result) {
        // The case labels must match the step names given to addStep in the builders below; any
        // other value, including one from a screen that never set a step, leaves result as it came
        // in.
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
        // Case labels name the step just submitted, so each branch checks that step's input and
        // then renders the following step, e.g. a submitted select_org_code is checked as an org
        // and answered with the inspection-location scan screen.
        case "start":
            getPdaHtmlVoByStartStep(params, result);
            break;
        case "select_org_code":
            wmsInspectLocBindByMtrlService.checkImsOrgData(params);
            getPdaHtmlVoByStepScanInspectLocCode(params, result);
            break;
        case "scan_inspect_loc_code":
            wmsInspectLocBindByMtrlService.checkBsInspectLocData(params);
            getPdaHtmlVoByStepScanMtrlCode(params, result);
            break;
        case "scan_mtrl_code":
            wmsInspectLocBindByMtrlService.checkBsMtrlData(params);
            getPdaHtmlVoByStepStayBindMtrlDetail(params, result);
            break;
        case "stay_bind_mtrl_table":
            // All values collected across the steps are checked again before saving, so the save
            // never runs on a combination that was only checked one field at a time.
            wmsInspectLocBindByMtrlService.checkAllStepData(params);
            wmsInspectLocBindByMtrlService.saveDataByMtrl(params);
            getPdaHtmlVoByStepEnd(params, result);
            break;
        default:
        }
        return result;
    }

    /**
     * 根据物料：查询待绑定的物料明细
     * 
     * @param params
     * @return
     */
    public DataRow queryStayBindMtrlDetail(final DataRow params) {
        // Passes params straight through with no step handling and no change to result.
        return wmsInspectLocBindByMtrlService.queryStayBindMtrlDetail(params);
    }

    /**
     * 按物料绑定检验区开始步骤
     * 
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // 开始步骤：选择机构
        String currentStep = "select_org_code", lastStep = "select_org_code", nextStep = "scan_inspect_loc_code";
        // At the first step there is nothing to go back to, so the previous step is set equal to
        // the current one.
        vo.addStep(lastStep, currentStep, nextStep, currentStep);
        // 添加机构控件
        vo.setFormComponent(buildOrgSelectorBoxComponent());
        // 设置按钮
        setButtonComponent(vo);
        // The screen is converted before the auto-skip check, because the skip reads the step
        // model from vo and, when it fires, calls the dispatcher again and overwrites this result.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        // 如果只有一个机构权限，则跳到下一步
        skipToNextStepByAuthority(params, result, vo);
    }

    /**
     * 按物料绑定检验区：扫描检验区编码
     * 
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanInspectLocCode(DataRow params, DataRow result) {
        // 添加[信息] 机构组件
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo");
        // 在信息组件加入 机构
        scanComponentAddInfo(scanInfoComponent, params, new String[] {"org_code"});
        // 设置组件
        PdaHtmlVo vo = new PdaHtmlVo();
        // 上一步骤，如果不能返回时，为当前步骤
        String lastStep = "select_org_code", currentStep = "scan_inspect_loc_code", nextStep = "scan_mtrl_code";
        // Scan form for the inspection location; the info panel added below shows the org chosen
        // in the previous step.
        vo.setFormComponent(buildScanInspectLocCodeComponent());
        // 添加信息组件
        vo.addInfoComponent(scanInfoComponent);
        // 添加步骤
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        // 设置按钮
        setButtonComponent(vo);
        // 添加查看上一步骤按钮
        PdaUtils.addShowReturnButton(vo, params);
        // 转到操作界面
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 按物料绑定检验区：扫描物料编码
     * 
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanMtrlCode(DataRow params, DataRow result) {
        // 添加[信息] 检验区组件
        InfoComponent appendInfoComponent = new AppendInfosComponentHandler().build().setName("scanInfo");
        // 在信息组件加入 检验区
        scanComponentAddInfo(appendInfoComponent, params, new String[] {"inspect_loc_code", "inspect_loc_name"});
        // 设置组件
        PdaHtmlVo vo = new PdaHtmlVo();
        // 上一步骤，如果不能返回时，为当前步骤
        String lastStep = "scan_inspect_loc_code", currentStep = "scan_mtrl_code",
            nextStep = "stay_bind_mtrl_table";
        // Same scan form shape as the inspection-location step, but it reads mtrl_code; the info
        // panel shows the location code and name just validated.
        vo.setFormComponent(buildScanMtrlCodeComponent());
        // 添加信息组件
        vo.addInfoComponent(appendInfoComponent);
        // 添加步骤，由于上一步骤可以跳到选择机构，所以上一步骤特殊设置成选择机构
        vo.addStep(lastStep, currentStep, nextStep, "select_org_code");
        // 设置按钮
        setButtonComponent(vo);
        // 添加查看上一步骤按钮
        PdaUtils.addShowReturnButton(vo, params);
        // 转到操作界面
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 按物料绑定检验区：待绑定物料/物料明细
     * 
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepStayBindMtrlDetail(DataRow params, DataRow result) {
        TableComponent stayBindMtrlTableComponent = new TableComponentHandler().build();
        // Rows come from the URL set below rather than from this request, and the table caption is
        // the message text for bs.msg.0253.
        stayBindMtrlTableComponent.setBaseData("table", messageHelper.get("bs.msg.0253"), STAY_BIND_MTRL_DATA_TABLE);
        stayBindMtrlTableComponent.addColModel("scfm_code", "n", null, null);
        stayBindMtrlTableComponent.addColModel("ro_code", "n", null, null);
        stayBindMtrlTableComponent.addColModel("srqc_date", "n", null, null);
        // The table is configured with the 'y' flag for what to do when it has no rows.
        stayBindMtrlTableComponent.setNullTableNotToNext("y");
        stayBindMtrlTableComponent.setUrl("/wms/wmsPutInManage/pdaInspectLocBind/queryStayBindMtrlDetail");
        PdaHtmlVo vo = new PdaHtmlVo();
        // 上一步骤，如果不能返回时，为当前步骤
        String currentStep = "stay_bind_mtrl_table", lastStep = "scan_mtrl_code",
            returnStep = "select_org_code";
        // The next step equals the current one because this is the last screen: submitting it
        // sends stay_bind_mtrl_table again, which the dispatcher answers by validating, saving and
        // showing the end screen.
        vo.addStep(lastStep, currentStep, currentStep, returnStep);
        vo.addTableComponent(stayBindMtrlTableComponent);
        // 设置按钮
        setButtonComponent(vo);
        // 转到操作界面
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 按物料绑定检验区：完成
     * 
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // The end screen lists the values just saved, in a fixed order: org, location code and
        // name, material and ro_code, then cl_code if it applies, then material name and
        // description.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        // 在信息组件加入 部分关键信息，如 机构 检验区 物料
        scanComponentAddInfo(historyInfoComponent, params,
            new String[] {"org_code", "inspect_loc_code", "inspect_loc_name", "mtrl_code", "ro_code"});
        // smqc_stat 不为 1 且有 COIL 时，加入 COIL
        if (!BsUtils.checkColumnEquals(params, "smqc_stat", 1) && params.existsAndNotEmpty("cl_code")) {
            scanComponentAddInfo(historyInfoComponent, params, new String[] {"cl_code"});
        }
        scanComponentAddInfo(historyInfoComponent, params, new String[] {"mtrl_name", "mtrl_desc"});
        PdaHtmlVo vo = new PdaHtmlVo();
        // 上一步骤，如果不能返回时，为当前步骤
        String lastStep = "scan_mtrl_code", currentStep = "stay_bind_mtrl_table";
        // 添加步骤，由于上一步骤可以跳到选择机构，所以上一步骤特殊设置成选择机构
        vo.addStep(lastStep, currentStep, currentStep, "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        // Adds the success dialog, which leads the operator back to scanning the next material.
        buildSuccessDialogComponent(vo);
        // 设置按钮
        setButtonComponent(vo);
        // 添加查看上一步骤按钮
        PdaUtils.addShowReturnButton(vo, params);
        // 转到操作界面
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 创建机构的下拉列表
     * 
     * @return
     */
    private FormComponent buildOrgSelectorBoxComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setName(PdaConstants.PDA_FORM);
        // 机构代码
        SelectorBoxComponent orgSelectorBox = new SelectorBoxComponentHandler().build();
        orgSelectorBox.setLabel(messageHelper.getColumn("org_code"));
        orgSelectorBox.setName("org_code");
        // Pre-selects the user's default org for the select permission; the user can still choose
        // another org their permission allows.
        orgSelectorBox.setDefaultValue(authorityHelper.getDefOrgCode("select"));
        orgSelectorBox.setSelectorCode("ims_org");
        orgSelectorBox.setValueType("s");
        // Required, so the form cannot be submitted without an org, which the select_org_code
        // branch then validates.
        orgSelectorBox.setRequire("y");
        formComponent.addComponent(orgSelectorBox);
        return formComponent;
    }

    /**
     * 创建检验区代码的文本框，可以扫描
     * 
     * @return
     */
    private FormComponent buildScanInspectLocCodeComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        // Marked as a scan form and, through the enter trigger below, pressing Enter or a
        // scanner's trailing Enter submits the next step without tapping a button.
        formComponent.setScanForm("y");
        InputComponent scanInspectLocCodeComponent = new TextBoxComponentHandler().build();
        scanInspectLocCodeComponent
            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                new Object[] {messageHelper.getColumn("inspect_loc_code")}));
        scanInspectLocCodeComponent.setName("inspect_loc_code");
        scanInspectLocCodeComponent.setRequire("y");
        scanInspectLocCodeComponent.setFocus("y");
        scanInspectLocCodeComponent.setTriggerOverride("enter");
        scanInspectLocCodeComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(scanInspectLocCodeComponent);
        return formComponent;
    }

    /**
     * 创建物料代码的文本框，可以扫描
     * 
     * @return
     */
    private FormComponent buildScanMtrlCodeComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        // Same scan setup as the inspection-location form; only the label and field name differ.
        formComponent.setScanForm("y");
        InputComponent scanMtrlCodeComponent = new TextBoxComponentHandler().build();
        scanMtrlCodeComponent
            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                new Object[] {messageHelper.getColumn("mtrl_code")}));
        scanMtrlCodeComponent.setName("mtrl_code");
        scanMtrlCodeComponent.setRequire("y");
        scanMtrlCodeComponent.setFocus("y");
        scanMtrlCodeComponent.setTriggerOverride("enter");
        scanMtrlCodeComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(scanMtrlCodeComponent);
        return formComponent;
    }

    /**
     * 构建成功回显对话框
     */
    private void buildSuccessDialogComponent(PdaHtmlVo vo) {
        // After success the dialog jumps to scan_mtrl_code and clears only mtrl_code, so org and
        // inspection location stay in place and the next material can be scanned straight away.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
            .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
            .setSkipToStep("scan_mtrl_code").addClearComponent(new String[] {"mtrl_code"}));
    }

    /**
     * 在信息组件加入关键信息数据
     * 
     * @param infoComponent 信息组件
     * @param params 参数
     * @param columnCodes 字段代码列表
     */
    private void scanComponentAddInfo(InfoComponent infoComponent, DataRow params, String[] columnCodes) {
        // Each value is labelled with the display name from messageHelper and taken from params as
        // it stands; codes are added in array order, and repeated calls append to the same panel
        // in call order.
        for (String columnCode : columnCodes) {
            infoComponent.addInfo(messageHelper.getColumn(columnCode), params.getObject(columnCode));
        }
    }

    /**
     * 根据权限机构数，判断要不要跳到下一步
     * 
     * @param params
     * @param result
     * @param vo
     */
    private void skipToNextStepByAuthority(DataRow params, DataRow result, PdaHtmlVo vo) {
        // Only exactly one permitted org triggers the skip; with zero or several orgs the selector
        // screen built by the start step is returned unchanged.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            // Fills params as if the user had submitted the form: a skip flag, the single org, and
            // a data check on it through checkHelper.
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 9L);
            // Sets current_step to select_org_code and next_step to scan_inspect_loc_code from the
            // start screen's model, so re-entering the dispatcher takes the org-selection branch
            // and replaces result with the inspection-location screen.
            params.setString("current_step", vo.getStepModel().getCurrentStep());
            params.setString("next_step", vo.getStepModel().getNextStep());
            inspectLocBindByMtrl(params, result);
        }
    }

    /**
     * 设置按钮
     * 
     * @param vo
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        // All four buttons are added hidden on every screen; the switch below reveals only the
        // ones that fit the current step.
        String currentStep = vo.getStepModel().getCurrentStep();
        // 部分按钮点击时，带到初始化步骤
        vo.addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y")).addButtonComponent(new ButtonComponentHandler()
                .build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.button.ok")).setName("okButton").setTrigger("click")
                .setAfterToolBtnFn("submitNextStep").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y")
                .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"));
        // 根据当前步骤，显示对应按钮
        switch (currentStep) {
        // Org selection shows next; material scanning shows previous; the table and end screens,
        // both named stay_bind_mtrl_table, show previous and ok; any other step, such as
        // scan_inspect_loc_code, reveals none here, though PdaUtils.addShowReturnButton is still
        // called on that screen.
        case "select_org_code":
            vo.addShowButtonComponent(new String[] {"nextButton"});
            break;
        case "scan_mtrl_code":
            vo.addShowButtonComponent(new String[] {"lastButton"});
            break;
        case "stay_bind_mtrl_table":
            vo.addShowButtonComponent(new String[] {"lastButton", "okButton"});
            break;
        default:
        }
    }
}
