/*
 * Receives task status callbacks posted by the RCS and records the raw request in the AGV log. It
 * then hands the task code and method to HikRcsCallbackService and writes an API log row
 * describing the outcome. The log row starts with defaults for a successful result. These are
 * overwritten from the service result or, when anything throws, from the error and the stored
 * task. The reply always carries the success code, so the outcome appears only in its message.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.controller;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.agv.haikang.HikRcsApiConstants;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.HikCallbackReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.HikCommonRespApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.service.HikRcsCallbackService;
import com.renvevex.ims.bs.wcs.util.WcsAgvLogService;
import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import java.math.BigDecimal;
import java.util.Objects;


import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 海康机器人回告接口处理
 */
@RestController
@RequestMapping("/agv/callback/haikang")
public class HikRcsCallbackController extends BaseController {
    @Autowired
    private UuidHelper uuidHelper;
    @Autowired
    private BsAgvCommonService bsAgvCommonService;
    @Autowired
    private HikRcsCallbackService hikRcsCallbackService;
    @Autowired
    private WcsAgvLogService wcsAgvLogService;

    /**
     * Default result_msg. It also becomes the response message when the service supplies none and
     * nothing throws.
     */
    public static final String SUCCESS_MSG = "SUCCESS";

    /**
     * AGV回告RCS信息, RCS状态更新接口
     *
     * @param reqApiDto 请求参数
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/agvCallback", method = RequestMethod.POST)
    public HikCommonRespApiDto agvCallback(@RequestBody HikCallbackReqApiDto reqApiDto) {
        long startTime = System.currentTimeMillis();

        // One log code links the AGV log lines, the API log row and the params passed to the
        // service, so a single callback can be traced across all three.
        String agvLogCode = uuidHelper.next();
        String logMsg = messageHelper.getAsFormat("bs.msg.2059", agvLogCode, CoreUtils.objectToJson(reqApiDto));
        // AGV日志内容
        wcsAgvLogService.writeLog(agvLogCode, logMsg);

        // 请求日志
        DataRow apiLogParams = new DataRowImpl();
        apiLogParams.setObject("agv_log_code", agvLogCode);
        apiLogParams.setObject("rcs_type", 1);
        apiLogParams.setObject("agv_type", 1);
        apiLogParams.setObject("agv_api_type", 8);
        apiLogParams.setObject("initiator_type", 2);
        apiLogParams.setObject("client_ip", this.requestHelper.getClientAddress());
        apiLogParams.setObject("request_id", reqApiDto.getReqCode());
        // This runs before the try block, so an exception here skips both the error logging and
        // the API log write below.
        apiLogParams.setObject("request_url", Objects.requireNonNull(this.requestHelper.getRequest()).getRequestURL());
        apiLogParams.setObject("request_data", reqApiDto);
        apiLogParams.setObject("resp_status", 1);
        // 成功结果
        apiLogParams.setObject("result_status", 1);
        apiLogParams.setObject("result_msg", SUCCESS_MSG);
        // 创建返回对象
        HikCommonRespApiDto respApiDto = new HikCommonRespApiDto();
        respApiDto.setReqCode(reqApiDto.getReqCode());

        apiLogParams.setObject("rcs_task_code", reqApiDto.getTaskCode());
        apiLogParams.setObject("callback_method", reqApiDto.getMethod());
        apiLogParams.setObject("rt_robot_code", reqApiDto.getRobotCode());

        // Built before the try so that the catch block can still look up the task by rcs_task_code
        // when validation or the service fails.
        DataRow params = new DataRowImpl();
        params.setString("rcs_task_code", reqApiDto.getTaskCode());
        params.setString("method", reqApiDto.getMethod());
        params.setString("agv_log_code", agvLogCode);

        try {
            // A blank required field in the callback throws here and is handled by the catch block
            // like any service failure.
            this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

            DataRow result = hikRcsCallbackService.agvCallback(params, reqApiDto);

            // Values the service returns for these keys replace the defaults set above. org_code
            // later decides whether the API log is written at all.
            BsUtils.copyNotBlankValue(result, apiLogParams,
                    "org_code",
                    "agv_type",
                    "main_lpn",
                    "result_status",
                    "result_msg");
        } catch (Exception e) {
            logMsg = messageHelper.getAsFormat("bs.msg.2060", agvLogCode, CoreUtils.throwableToStrackMsg(e));
            wcsAgvLogService.writeLog(agvLogCode, logMsg);
            // 失败结果
            apiLogParams.setObject("result_status", 2);
            apiLogParams.setObject("result_msg", e.getMessage());

            // A found task row supplies org_code, agv_type and main_lpn, so a failed callback can
            // still be logged. When drRcsTask is null, no org_code is set and no API log row is
            // written. This lookup is not inside a try, so an exception from it propagates after
            // the finally block runs.
            DataRow drRcsTask = this.checkHelper.checkData("bs_agv_rcs_task", params, 0L);
            if (drRcsTask != null) {
                apiLogParams.setObject("org_code", drRcsTask.getObject("org_code"));
                apiLogParams.setObject("agv_type", drRcsTask.getObject("agv_type"));
                apiLogParams.setObject("main_lpn", drRcsTask.getObject("main_lpn"));
            }
        } finally {
            respApiDto.setMessage(apiLogParams.getString("result_msg"));
            // The code is success even after a failure, so the RCS sees the outcome only in the
            // message, which then holds the exception text.
            respApiDto.setCode(HikRcsApiConstants.RespResult.SUCCESS);

            // 记录API日志
            apiLogParams.setObject("response_data", respApiDto);
            // Elapsed milliseconds since method entry, including the log writes made so far. For
            // example, a start at 1000 and a finish at 1250 records 250.
            apiLogParams.setObject("resp_time_cost", BigDecimal.valueOf(System.currentTimeMillis() - startTime));

            // Rows without an org_code are dropped. This happens when neither the service result
            // nor a stored task provided one.
            if (apiLogParams.existsAndNotEmpty("org_code")) {
                this.bsAgvCommonService.insertAgvApiLog(apiLogParams);
            }
        }

        return respApiDto;
    }
}
