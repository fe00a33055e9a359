/*
 * Stands in for the RCS. Each endpoint accepts the request DTO the real system would receive,
 * checks its required fields, and answers with the success code and SUCCESS without doing the
 * work. Task creation echoes a task code or makes one up. continueTask is the only endpoint with
 * side effects: it reads the stored task and its robot record, then posts start and outbin
 * callbacks to this system's callback endpoint so the normal callback handling runs. Nothing is
 * stored between calls.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.controller;

import com.renvevex.ims.bs.wcs.agv.haikang.HikRcsApiConstants;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.BindCtnrAndBinReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.BindPodAndBerthReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.BoxApplyPassReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.CancelTaskReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.ContinueTaskReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.GenAgvSchedulingTaskReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.GenPreScheduleTaskReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.HikCallbackReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.HikCommonRespApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.HikGenTaskRespApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.StopRobotReqApiDto;
import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 海康机器人接口模拟，下发到RCS的接口
 */
@RestController
@RequestMapping("/agv/mock/haikang")
public class HikRcsMockController extends BaseController {
    /**
     * Message returned by every endpoint; it is the same text the callback controller uses for
     * success.
     */
    public static final String SUCCESS_MSG = "SUCCESS";

    @Autowired
    private UuidHelper uuidHelper;
    @Autowired
    private FormatHelper formatHelper;
    /**
     * Used only by continueTask, to post simulated callbacks.
     */
    @Autowired
    private RestTemplateHelper restTemplateHelper;

    /**
     * 创建任务，返回RCS任务号
     *
     * @param reqApiDto 请求参数
     * @return 任务号
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/genAgvSchedulingTask", method = RequestMethod.POST)
    public HikGenTaskRespApiDto genAgvSchedulingTask(@RequestBody GenAgvSchedulingTaskReqApiDto reqApiDto) {
        // Every endpoint runs this check first, so a request missing a required field fails before
        // any response is built.
        this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        String rcsTaskCode = reqApiDto.getTaskCode();
        // A task code supplied by the caller is echoed back. Only when it is empty is a code built
        // from the task type plus a 17-digit millisecond timestamp, so type T1 yields T1 followed
        // by 17 digits. Two requests of the same type in the same millisecond get the same code.
        if (StringUtils.isEmpty(rcsTaskCode)) {
            rcsTaskCode = reqApiDto.getTaskTyp() + CoreUtils.formatDate(new Date(), "yyyyMMddHHmmssSSS");
        }
        // 返回
        HikGenTaskRespApiDto respApiDto = new HikGenTaskRespApiDto();
        respApiDto.setReqCode(reqApiDto.getReqCode());
        // The task code is carried in data, which is where the caller reads the RCS task number
        // from.
        respApiDto.setData(rcsTaskCode);
        respApiDto.setCode(HikRcsApiConstants.RespResult.SUCCESS);
        respApiDto.setMessage(SUCCESS_MSG);

        return respApiDto;
    }

    /**
     * 继续任务
     *
     * @param reqApiDto 请求参数
     * @return 请求结果
     */
    @NativeObject
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/continueTask", method = RequestMethod.POST)
    public HikCommonRespApiDto continueTask(@RequestBody ContinueTaskReqApiDto reqApiDto) {
        this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        String rcsTaskCode = reqApiDto.getTaskCode();
        // getNextPositionCode() is dereferenced directly, so the request must carry a next
        // position.
        String nextPointCode = reqApiDto.getNextPositionCode().getPositionCode();

        DataRow drRcsTask = DataRowImpl.create().setString("rcs_task_code", rcsTaskCode);
        // The task is looked up by rcs_task_code. The resulting row is then reused as the filter
        // for the robot record in bs_agv_md, so that lookup depends on the columns the task row
        // carries.
        drRcsTask = this.checkHelper.checkData("bs_agv_rcs_task", drRcsTask, 1L);
        // 机器人
        DataRow drAgvMd = this.checkHelper.checkData("bs_agv_md", drRcsTask, 1L);

        // Only rcs_type 1 leads to the simulated callbacks below; any other value just returns
        // success.
        int rcsType = drAgvMd.getInt("rcs_type");

        // 回告
        String baseUrl = "http://{IP}:{PORT}/"
                .replace("{IP}", drAgvMd.getString("rcs_ip"))
                .replace("{PORT}", String.valueOf(drAgvMd.getInt("rcs_port")));
        // The {IP} and {PORT} placeholders are replaced with the robot record's rcs_ip and
        // rcs_port, and the callback controller's mapping path is appended.
        String requestUrl = baseUrl + "agv/callback/haikang/agvCallback";

        HikCallbackReqApiDto mockReqApiDto = new HikCallbackReqApiDto();
        // One DTO is filled once and reused for both callbacks. Only reqCode and method change
        // between the posts, so both report the same robot, position and container.
        mockReqApiDto.setReqTime(this.formatHelper.formatDateTime(this.masterDaoHelper.getServerDateTime()));
        mockReqApiDto.setRobotCode("MockRobot");
        mockReqApiDto.setTaskCode(rcsTaskCode);
        mockReqApiDto.setCtnrCode(drRcsTask.getString("main_lpn"));
        mockReqApiDto.setCtnrTyp(drRcsTask.getString("lpn_md_code"));

        // start is always posted before outbin, and both are posted only on this branch.
        if (1 == rcsType) {
            mockReqApiDto.setReqCode(this.uuidHelper.next());
            mockReqApiDto.setStgBinCode(nextPointCode);
            mockReqApiDto.setCurrentPositionCode(nextPointCode);
            mockReqApiDto.setMethod(HikRcsApiConstants.CallbackMethod.START);
            // The response is discarded, so this endpoint reports success whatever the callback
            // returns.
            this.restTemplateHelper.doJsonPostNotThrowException(requestUrl, mockReqApiDto, HikCommonRespApiDto.class);

            // Without a main_lpn, only the start callback is sent.
            if (drRcsTask.existsAndNotEmpty("main_lpn")) { // 有托盘需要模拟出平台
                // Each callback gets a fresh reqCode, because the callback controller records
                // reqCode as the request_id of its API log row.
                mockReqApiDto.setReqCode(this.uuidHelper.next());
                mockReqApiDto.setMethod(HikRcsApiConstants.CallbackMethod.OUTBIN);
                this.restTemplateHelper.doJsonPostNotThrowException(requestUrl, mockReqApiDto, HikCommonRespApiDto.class);
            }
        }

        // 返回
        HikCommonRespApiDto respApiDto = new HikCommonRespApiDto();
        respApiDto.setReqCode(reqApiDto.getReqCode());
        // Returned only after the callback posts above have been made.
        respApiDto.setCode(HikRcsApiConstants.RespResult.SUCCESS);
        respApiDto.setMessage(SUCCESS_MSG);

        return respApiDto;
    }

    /**
     * 取消任务
     *
     * @param reqApiDto 请求参数
     * @return 请求结果
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/cancelTask", method = RequestMethod.POST)
    public HikCommonRespApiDto cancelTask(@RequestBody CancelTaskReqApiDto reqApiDto) {
        // Cancelling changes nothing here, and no cancel callback is posted to the callback
        // controller.
        this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        // 返回
        HikCommonRespApiDto respApiDto = new HikCommonRespApiDto();
        respApiDto.setReqCode(reqApiDto.getReqCode());
        respApiDto.setCode(HikRcsApiConstants.RespResult.SUCCESS);
        respApiDto.setMessage(SUCCESS_MSG);

        return respApiDto;
    }

    /**
     * 托盘货位绑定（货位分配）
     *
     * @param reqApiDto 请求参数
     * @return 请求结果
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/bindPodAndBerth", method = RequestMethod.POST)
    public HikCommonRespApiDto bindPodAndBerth(@RequestBody BindPodAndBerthReqApiDto reqApiDto) {
        // Binding is only acknowledged. No pod or berth state is kept, so a later call cannot tell
        // whether a bind happened.
        this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        // 返回
        HikCommonRespApiDto respApiDto = new HikCommonRespApiDto();
        respApiDto.setReqCode(reqApiDto.getReqCode());
        respApiDto.setCode(HikRcsApiConstants.RespResult.SUCCESS);
        respApiDto.setMessage(SUCCESS_MSG);

        return respApiDto;
    }

    /**
     * 托盘箱码提前绑定（货位分配）
     *
     * @param reqApiDto 请求参数
     * @return 请求结果
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/bindCtnrAndBin", method = RequestMethod.POST)
    public HikCommonRespApiDto bindCtnrAndBin(@RequestBody BindCtnrAndBinReqApiDto reqApiDto) {
        this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        // 返回
        HikCommonRespApiDto respApiDto = new HikCommonRespApiDto();
        respApiDto.setReqCode(reqApiDto.getReqCode());
        respApiDto.setCode(HikRcsApiConstants.RespResult.SUCCESS);
        respApiDto.setMessage(SUCCESS_MSG);

        return respApiDto;
    }

    /**
     * 机器人停机
     *
     * @param reqApiDto 请求参数
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/stopRobot", method = RequestMethod.POST)
    public HikCommonRespApiDto stopRobot(@RequestBody StopRobotReqApiDto reqApiDto) {
        // Stop and resume keep no robot state, so resume answers success even without a prior
        // stop.
        this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        // 返回
        HikCommonRespApiDto respApiDto = new HikCommonRespApiDto();
        respApiDto.setReqCode(reqApiDto.getReqCode());
        respApiDto.setCode(HikRcsApiConstants.RespResult.SUCCESS);
        respApiDto.setMessage(SUCCESS_MSG);

        return respApiDto;
    }

    /**
     * 机器人恢复
     *
     * @param reqApiDto 请求参数
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/resumeRobot", method = RequestMethod.POST)
    public HikCommonRespApiDto resumeRobot(@RequestBody StopRobotReqApiDto reqApiDto) {
        // Takes StopRobotReqApiDto, so resume requests use the same body type as stop requests.
        this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        // 返回
        HikCommonRespApiDto respApiDto = new HikCommonRespApiDto();
        respApiDto.setReqCode(reqApiDto.getReqCode());
        respApiDto.setCode(HikRcsApiConstants.RespResult.SUCCESS);
        respApiDto.setMessage(SUCCESS_MSG);

        return respApiDto;
    }

    /**
     * 预下发任务
     *
     * @param reqApiDto 请求参数
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/genPreScheduleTask", method = RequestMethod.POST)
    public HikCommonRespApiDto genPreScheduleTask(@RequestBody GenPreScheduleTaskReqApiDto reqApiDto) {
        this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        // 返回
        HikCommonRespApiDto respApiDto = new HikCommonRespApiDto();
        respApiDto.setReqCode(reqApiDto.getReqCode());
        respApiDto.setCode(HikRcsApiConstants.RespResult.SUCCESS);
        respApiDto.setMessage(SUCCESS_MSG);

        return respApiDto;
    }

    /**
     * 料箱放行接口
     *
     * @param reqApiDto 请求参数
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/boxApplyPass", method = RequestMethod.POST)
    public HikCommonRespApiDto boxApplyPass(@RequestBody BoxApplyPassReqApiDto reqApiDto) {
        // Like the other acknowledgement endpoints, the reply echoes reqCode so the caller can
        // match it to its request.
        this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        // 返回
        HikCommonRespApiDto respApiDto = new HikCommonRespApiDto();
        respApiDto.setReqCode(reqApiDto.getReqCode());
        respApiDto.setCode(HikRcsApiConstants.RespResult.SUCCESS);
        respApiDto.setMessage(SUCCESS_MSG);

        return respApiDto;
    }
}
