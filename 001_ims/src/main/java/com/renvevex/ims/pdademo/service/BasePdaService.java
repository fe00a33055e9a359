/*
 * Shared helpers for PDA services that put a PdaHtmlVo and the step data under pda_html_vo and
 * pda_data in one response DataRow. setVueJsonObj records the current and next step.
 * setDefaultPdaHtmlVoByConfirm builds a yes/no confirm dialog and fixes the step to scanQty.
 * isConfirmResult reads the client's answer on a later request. The confirm dialog reads
 * CONFIRM_MESSAGE and CONFIRM_NAME from result, so callers should set those keys before building
 * it.
 */
package com.renvevex.ims.pdademo.service;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.ConfirmComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.web.util.BaseService;

/**
 * 这里进行show和hide的里面放一些公共方法
 */
public class BasePdaService extends BaseService {

    /**********************变量名**************************/
    /** 通知名 */
    protected final String CONFIRM_NAME = "confirmName";
    /** 确认信息 */
    protected final String CONFIRM_MESSAGE = "confirmMessage";

    /**
     * 设置pda 的html
     * @param result
     * @param pdaHtmlVo
     * @param currentStep
     * @param pdaData
     */
    protected void setVueJsonObj(DataRow result, PdaHtmlVo pdaHtmlVo, String currentStep,DataRow pdaData) {
        //控制输入输出框
        result.setObject("pda_html_vo", pdaHtmlVo);
        //设置当前步骤
        pdaData.setString("current_step",currentStep);
        // next_step is written only when a step model exists; otherwise any next_step already in
        // pdaData from an earlier request stays as it was.
        if (pdaHtmlVo.getStepModel() != null) {
            //获取下次步骤
            pdaData.setString("next_step", pdaHtmlVo.getStepModel().getNextStep());
        }
        //设置输入，用于下次请求返回
        result.setObject("pda_data", pdaData);
    }

    /**
     * 绑定confirm
     * @param result
     * @param pdaData
     */
    protected void setDefaultPdaHtmlVoByConfirm(DataRow result,DataRow pdaData) {
        DialogComponent dialogComponent =
                new ConfirmComponentHandler().build()
                        .setMessage(result.getString(CONFIRM_MESSAGE))
                        .setName(result.getString(CONFIRM_NAME))
                        .addTip("LPN的第一个属性错误。")
                        .addTip("LPN的第二个属性错误。")
                        .addTip("LPN的第三个属性错误。")
                        .setYesOrNoBtn("y");
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.setDialogComponent(dialogComponent);
        pdaHtmlVo.addStep("scanLpn", "scanQty", "scanLpn", "mpTable");
        // current_step and next_step are set by hand here, not from the step model, so they must
        // be kept in line with the addStep arguments above.
        pdaData.setString("current_step", "scanQty");
        pdaData.setString("next_step", "scanLpn");
        result.setObject("pda_html_vo", pdaHtmlVo);
        result.setObject("pda_data", pdaData);
    }

    /**
     * 判断输入的confirm是否为y
     * @param result
     * @return
     */
    protected boolean isConfirmResult(DataRow result) {
        // Only the exact lowercase string y counts as yes; a missing, empty, Y or yes value
        // returns false.
        if (result.existsAndNotEmpty("confirm") && "y".equals(result.getString("confirm"))) {
            return true;
        }
        return false;
    }
}
