/*
 * Builds the page object for a handheld step flow and writes it into the response row.
 * getPdaHtmlVoByStartStep creates a form and lets an overridable hook add an organization
 * selector. It then attaches the step model and the buttons chosen by the current step, and
 * converts everything into the result row. The protected no-op methods and the methods returning
 * empty lists are hooks for subclasses. The clearParams helpers prune the request row in place by
 * key.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class BasePdaVoService extends BaseService {
    /**
     * 通过开始步骤生成PDA的页面对象
     */
    protected void getPdaHtmlVoByStartStep(PdaStepModel stepModel, DataRow pars, DataRow result) {
        // The form is built before the hook fills it and before it is attached. An override of
        // getPdaHtmlVoByStartStepBefore replaces the default organization selector entirely.
        FormComponent formComponent = new FormComponentHandler().build();
        getPdaHtmlVoByStartStepBefore(formComponent);

        // 设置组织
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.addStep(stepModel);
        pdaHtmlVo.setFormComponent(formComponent);
        setButtonComponent(pdaHtmlVo, pars);
        // The result is filled before the single-organization check. So skipSelectOrgStep receives
        // a result that already holds the start step, and it can overwrite or extend it.
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, stepModel.getCurrentStep(), pars);

        // 用户只有一个机构权限时特殊处理
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // With exactly one organization under the "select" authority, its code is written into
        // pars and the skip hook runs. With zero or several, the user still picks one. The base
        // hook is empty, so only a subclass override actually skips the step.
        if (orgCodes.size() == 1) {
            pars.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            skipSelectOrgStep(pars, result);
        }
    }

    /**
     * 跳过选择机构步骤<br/>
     * 初始默认选择机构
     */
    protected void skipSelectOrgStep(DataRow pars, DataRow result) {
    }

    /**
     * 获取formComponent之前进行处理
     */
    protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
        // The selector defaults to the user's default organization for "select". It is marked
        // required, with value type "s".
        formComponent.setLabel("").setName("selectOrgCodeForm").//
                addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).
                setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").
                setRequire("y").setValueType("s"));
    }

    /**
     * 给PdaHtml对象设置按钮区域
     */
    protected void setButtonComponent(PdaHtmlVo pdaHtmlVo, DataRow pars) {
        // The current step must not be null, because a switch on a null String throws
        // NullPointerException. Steps other than the two listed get no buttons here, but they
        // still pass through setButtonComponentAfter.
        String currentStep = pdaHtmlVo.getStepModel().getCurrentStep();

        switch (currentStep) {
            case "select_org_code":
                setButtonByStepSelectOrg(pdaHtmlVo, pars);
                break;
            case "select_bill":
                setButtonByStepSelectBill(pdaHtmlVo, pars);
                break;
            default:
                break;
        }

        // 把一些按钮进行统一设置
        // 例如：设置单据按钮的FormCode
        setButtonComponentAfter(pdaHtmlVo, pars);
    }

    /**
     * Runs after the step-specific buttons are added, so an override can adjust any of them.
     */
    protected void setButtonComponentAfter(PdaHtmlVo pdaHtmlVo, DataRow pars) {
    }

    /**
     * Of these buttons only nextButton is visible. The hidden select button jumps back to
     * select_org_code when clicked.
     */
    protected void setButtonByStepSelectOrg(PdaHtmlVo pdaHtmlVo, DataRow pars) {
        // 选择机构步骤
        pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build().setLabel(getLabelMsgByStepSelectOrg()).
                setName("selectOrgButton").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").
                setSkipToStep("select_org_code")).
                addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).
                        setName("lastButton").setHide("y")).
                addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).
                        setName("nextButton").setHide("n")).
                addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).
                        setName("returnButton").setHide("y"));
    }

    /**
     * 获取选择机构步骤时按钮标签的消息，方便子类进行覆盖
     */
    protected String getLabelMsgByStepSelectOrg() {
        return messageHelper.get("common.ui.pda.selectorg");
    }

    /**
     * Follows the organization step's pattern: only nextButton is visible, and the hidden
     * select_bill button jumps to that step. cacheConfirmButton reuses the next-step label, and
     * the confirm, refresh and skip buttons all start hidden.
     */
    protected void setButtonByStepSelectBill(PdaHtmlVo pdaHtmlVo, DataRow pars) {
        // 选择单据步骤
        pdaHtmlVo.addButtonComponent(
                new ButtonComponentHandler().build().setLabel(getLabelMsgByStepSelectBill()).setName("select_bill").
                        setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill")).
                addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).
                        setName("lastButton").setHide("y")).
                addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).
                        setName("nextButton").setHide("n")).
                addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).
                        setName("cacheConfirmButton").setHide("y")).
                addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).
                        setName("returnButton").setHide("y")).
                addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).
                        setName("refreshButton").setHide("y")).
                addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip")).
                        setName("skipButton").setHide("y"));
    }

    /**
     * 获取选择单据步骤时按钮标签的消息，方便子类进行覆盖
     */
    protected String getLabelMsgByStepSelectBill() {
        return messageHelper.get("common.ui.pda.selectbill");
    }

    /**
     * 按步骤清除参数Map中的缓存
     *
     * @param result 未加防呆重名处理的参数
     */
    protected void clearParamsCacheByStep(DataRow result) {
    }

    /**
     * 需要保留的参数key的列表
     */
    protected Collection<String> getNeedColumnsList() {
        return new ArrayList<>();
    }

    /**
     * 需要删除的参数key的列表
     */
    protected Collection<String> getRemoveColumnsList() {
        return new ArrayList<>();
    }

    /**
     * 根据需要保存的列清除多余的参数
     */
    protected void clearParamsCacheByNeedColumns(DataRow pars, Collection<String> needColumnsList) {
        // The passed collection is changed in place, so it must accept additions; a list from
        // Arrays.asList would throw. The three step-tracking keys always survive. Example: a keep
        // list of [bill_no] applied to pars {bill_no, qty, current_step} leaves {bill_no,
        // current_step}.
        needColumnsList.addAll(Arrays.asList("last_step", "current_step", "select_org_skip_to_next"));
        pars.entrySet().removeIf(next -> !needColumnsList.contains(next.getKey()));
    }

    /**
     * 根据需要移除的列清除多余的参数
     */
    protected void clearParamsCacheByRemoveColumns(DataRow pars, Collection<String> removeColumnsList) {
        // Works the opposite way to the keep-list method: only the listed keys are removed. An
        // empty list leaves pars unchanged.
        pars.entrySet().removeIf(next -> removeColumnsList.contains(next.getKey()));
    }
}
