/*
 * Exposes POST endpoints under /api/smartTower; each takes the JSON body as Params and returns the
 * DataRow produced by the matching SmartTowerPostImplService method. Every handler carries both
 * IgnoreAuthentication and IgnoreAuthorityCheck, and none examines the body itself, so all request
 * handling lives in the service. The controller keeps no state between calls and requires no order
 * among the endpoints.
 */
package com.renvevex.ims.bs.wcs.smarttower.controller;

import com.renvevex.ims.bs.wcs.smarttower.service.SmartTowerPostImplService;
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
 * @description: 智能料塔api入口，允许外部系统不携带token进入系统，不做权限校验
 **/
@RestController
@RequestMapping(value = "/api/smartTower")
public class SmartTowerApiController extends BaseController {
    //********************************* private变量,注入的service类等 *********************************
    @Autowired
    private SmartTowerPostImplService smartTowerPostImplService;

    //接口入口
    /**
     * @Description 放料
     * @param params 前端查询参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/putMtrl", method = RequestMethod.POST)
    public DataRow putMtrl(@RequestBody Params params) {

        // The body goes to the service unchanged, and any exception from the service propagates
        // out of this handler.
        return smartTowerPostImplService.putMtrl(params);
    }

    /**
     * @Description 取消放料
     * @param params 前端查询参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/cancelPutMtrl", method = RequestMethod.POST)
    public DataRow cancelPutMtrl(@RequestBody Params params) {

        // Pure delegation, with no lookup or check here.
        return smartTowerPostImplService.cancelPutMtrl(params);
    }

    /**
     * @Description 取料
     * @param params 前端查询参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/takeMtrl", method = RequestMethod.POST)
    public DataRow takeMtrl(@RequestBody Params params) {

        // The returned DataRow is written as the response body, since the class is a
        // RestController.
        return smartTowerPostImplService.takeMtrl(params);
    }


    /**
     * @Description 取消取料
     * @param params 前端查询参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/cancelTakeMtrl", method = RequestMethod.POST)
    public DataRow cancelTakeMtrl(@RequestBody Params params) {

        // Pure delegation, like the other handlers.
        return smartTowerPostImplService.cancelTakeMtrl(params);
    }



    /**
     * @Description 查询所有货位有料状态
     * @param params 前端查询参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/queryAllStorelocHaveMtrl", method = RequestMethod.POST)
    public DataRow queryAllStorelocHaveMtrl(@RequestBody Params params) {

        // The whole Params body is passed on, so any filter fields the service reads must come
        // from the request JSON.
        return smartTowerPostImplService.queryAllStorelocHaveMtrl(params);
    }

    /**
     * @Description 查询单个货位有料状态
     * @param params 前端查询参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/querySingleStorelocHaveMtrl", method = RequestMethod.POST)
    public DataRow querySingleStorelocHaveMtrl(@RequestBody Params params) {

        // Pure delegation to the single-location query.
        return smartTowerPostImplService.querySingleStorelocHaveMtrl(params);
    }

    /**
     * @Description 清除单个货位的有料状态
     * @param params 前端查询参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/cleanSingleStorelocHaveMtrl", method = RequestMethod.POST)
    public DataRow cleanSingleStorelocHaveMtrl(@RequestBody Params params) {

        // Pure delegation; the handler does not check which location the body names.
        return smartTowerPostImplService.cleanSingleStorelocHaveMtrl(params);
    }


    /**
     * @Description 清除所有货位的有料状态
     * @param params 前端查询参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/cleanAllStorelocHaveMtrl", method = RequestMethod.POST)
    public DataRow cleanAllStorelocHaveMtrl(@RequestBody Params params) {

        // Pure delegation to the clear-all call.
        return smartTowerPostImplService.cleanAllStorelocHaveMtrl(params);
    }



    /**
     * @Description 智能料塔自检接口
     * @param params 前端查询参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/selfCheck", method = RequestMethod.POST)
    public DataRow selfCheck(@RequestBody Params params) {

        // Pure delegation to the self-check call.
        return smartTowerPostImplService.selfCheck(params);
    }

    /**
     * @Description 测试连接智能料塔
     * @param params 前端查询参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/testConnect", method = RequestMethod.POST)
    public DataRow testConnect(@RequestBody Params params) {

        // Pure delegation; the result, success or failure, comes back exactly as the service
        // returns it.
        return smartTowerPostImplService.testConnect(params);
    }
}
