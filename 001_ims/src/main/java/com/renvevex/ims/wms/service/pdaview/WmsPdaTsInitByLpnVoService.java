/*
 * Runs the PDA steps that create a new task by LPN. tsInitByLpn marks every call with first_ts "y"
 * and then dispatches on the step name. The order is bill selection, then a material table, then
 * one of two input steps that check the LPN and the quantity or count, save, look up the next
 * material and send the light-off signal. Any other step name checks the task code and goes to
 * saveBySwhTs. A ClientConfirmException becomes a confirmation response, and otherwise the cached
 * params are pruned.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.util.Collections;

/**
 * 按托生成新任务 - 托盘 pda view service
 */
public class WmsPdaTsInitByLpnVoService extends BaseWmsPdaTsVoService {

    public DataRow tsInitByLpn(DataRow params, DataRow result) {
        // 首次任务标识
        params.setString("first_ts","y");

        String currentStep = PdaUtils.getCurrentStep(params);

        // 初始化步骤
        PdaStepModel stepModel = new PdaStepModel();
        stepModel.setLastStep(currentStep);
        // Defaults the return step to select_ts_mtrl_row. The start and select_bill cases override
        // it to select_bill.
        stepModel.setReturnStep("select_ts_mtrl_row");

        try {
            switch (currentStep) {
                case "start":
                    // init steps ui
                    stepModel.setCurrentStep("select_bill");
                    stepModel.setNextStep("select_ts_mtrl_row");
                    stepModel.setReturnStep("select_bill");
                    this.getPdaHtmlVoByStartStep(stepModel, params, result);
                    break;
                case "select_bill":
                    // 检查单据号
                    params.setInt("ts_way",1);
                    wmsTsInitByLpnService.checkTsCode(params);

                    // init steps ui
                    stepModel.setCurrentStep("select_ts_mtrl_row");
                    stepModel.setNextStep("scan_lpn");
                    stepModel.setReturnStep("select_bill");
                    this.getPdaHtmlVoByShowTsMtrlTable(stepModel, params, result);
                    break;
                // Both input steps fall through to the same sequence, so the two checks and the
                // save always run together in this order.
                case "input_qty":
                case "input_lpn_count":
                    // 检查 LPN
                    wmsTsInitByLpnService.checkTsInitLpn(params);

                    // 检查原箱数跟操作数量
                    wmsTsInitByLpnService.checkTsInitQtyAndCount(params);

                    // 托生成新任务
                    wmsTsInitByLpnService.saveTsInitByLpn(params);

                    // 查询下一商品，mg_types 为 1
                    params.setObject("mg_types", Collections.singletonList(1));
                    wmsTsInitByLpnService.getNextMtrlByEnd(params);

                    // 发送灯控信号
                    this.sendLightOffApi(params);

                    // init steps ui
                    this.getPdaHtmlVoByStepEnd(params, result);
                    break;
                // Catches every unmatched step name, including ones not listed above, and ends in
                // saveBySwhTs after the task-code check.
                default:
                        /*
                            出入库单据保存
                         */
                    wmsTsInitByLpnService.checkTsCode(params);

                    this.saveBySwhTs(params, result);

                    break;
            }
        } catch (ClientConfirmException clientConfirmException) {
            // Returns the confirmation response early, so cache cleanup is skipped.
            return PdaUtils.convertToConfirmVoDefault(clientConfirmException, params, result);
        }

        // 一步成功进入下一步时，根据上一步进行缓存参数的缓存清理
        this.clearParamsCacheByStep(result);

        return result;

    }



}
