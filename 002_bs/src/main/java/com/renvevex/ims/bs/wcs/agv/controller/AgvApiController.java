/*
 * Exposes the AGV task and station operations as POST endpoints under /api/agv. Each one takes a
 * JSON body bound to Params and returns the service's DataRow unchanged. Creating, continuing and
 * cancelling tasks, and binding or unbinding pick-point pallets, go to BsAgvService. Robot stop
 * and recover go directly to RcsPostImplService. The controller holds no state and adds no checks
 * of its own, so validation, persistence and the outbound call all rest with these two services.
 */
package com.renvevex.ims.bs.wcs.agv.controller;

import com.renvevex.ims.bs.service.BsAgvService;
import com.renvevex.ims.bs.wcs.agv.service.RcsPostImplService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * AGV创建任务、取消任务、绑定解绑操作台拣货位、绑定解绑接口服务
 */
@RestController
@RequestMapping("/api/agv")
public class AgvApiController extends BaseController {

    /**
     * Used only by the stop and recover endpoints; every other endpoint goes through bsAgvService.
     */
    @Autowired
    private RcsPostImplService rcsPostImplService;
    /**
     * Backs the task and binding endpoints. Create and cancel call its AndSave methods, while
     * continue calls a method without that suffix.
     */
    @Autowired
    private BsAgvService bsAgvService;

    /**
     * 创建rcs任务
     *
     * @param params 请求参数
     * @return 请求结果
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/createRcsTask", method = RequestMethod.POST)
    public DataRow createRcsTask(@RequestBody Params params) {
        return bsAgvService.createRcsTaskAndSave(params);
    }

    /**
     * 继续rcs任务
     *
     * @param params 请求参数
     * @return 请求结果
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/continueRcsTask", method = RequestMethod.POST)
    public DataRow continueRcsTask(@RequestBody Params params) {
        return bsAgvService.continueRcsTask(params);
    }

    /**
     * 取消rcs任务
     *
     * @param params 请求参数
     * @return 请求结果
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/cancelRcsTask", method = RequestMethod.POST)
    public DataRow cancelRcsTask(@RequestBody Params params) {
        return bsAgvService.cancelRcsTaskAndSave(params);
    }

    /**
     * rcs停机
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/stopRcsRobot", method = RequestMethod.POST)
    public DataRow stopRcsRobot(@RequestBody Params params) {
        // Stop and recover skip BsAgvService and pass the raw request parameters straight to the
        // RCS service.
        return rcsPostImplService.stopRcsRobot(params);
    }

    /**
     * rcs恢复
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/recoverRcsRobot", method = RequestMethod.POST)
    public DataRow recoverRcsRobot(@RequestBody Params params) {
        return rcsPostImplService.recoverRcsRobot(params);
    }

    /**
     * 绑定拣货货位托盘
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bindRcsPackLpnPoint", method = RequestMethod.POST)
    public DataRow bindRcsPackLpnPoint(@RequestBody Params params) {
        return bsAgvService.bindRcsPackLpnPoint(params);
    }

    /**
     * 解绑拣货货位托盘
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/unbindRcsPackLpnPoint", method = RequestMethod.POST)
    public DataRow unbindRcsPackLpnPoint(@RequestBody Params params) {
        // Pairs with bindRcsPackLpnPoint. The controller does not check that a binding exists
        // before asking for it to be removed.
        return bsAgvService.unbindRcsPackLpnPoint(params);
    }
}
