/*
 * Serves the outsourcing scan and lookup calls as POST endpoints under
 * mas/masWpOutManage/pdaWpOut, binding each JSON body to Params and handing it straight to one
 * injected service. The four scan handlers (wpOutMp, noCodeWpOutMp, wpOutReturn, wpOutReceive)
 * create an empty DataRow per request and pass it along with the params. The lookup handlers pass
 * only the params. Every handler returns the service's DataRow unchanged, except sendCheck, which
 * returns nothing. The controller keeps no per-request state of its own; it holds only the
 * Spring-managed service references.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutReceiveService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaNoCodeWpOutMpVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaWpOutMpVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaWpOutReceiveVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaWpOutReturnVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * MAS
 * 委外管理
 * 
 */
@RestController
@RequestMapping("mas/masWpOutManage")
public class MasWpOutManageController extends
        BaseController {

    /**
     * Spring fills these five fields at bean creation. The first serves wpOutMp and
     * selectWpOutByLbCode, the second the no-code pair, the third only wpOutReturn, and the fourth
     * wpOutReceive plus both order/delivery-note lookups. MasWpOutReceiveService is used only by
     * sendCheck.
     */
    @Autowired
    private MasPdaWpOutMpVoService masPdaWpOutMpVoService;
    @Autowired
    private MasPdaNoCodeWpOutMpVoService masPdaNoCodeWpOutMpVoService;
    @Autowired
    private MasPdaWpOutReturnVoService masPdaWpOutReturnVoService;
    @Autowired
    private MasPdaWpOutReceiveVoService masPdaWpOutReceiveVoService;
    @Autowired
    private MasWpOutReceiveService masWpOutReceiveService;
    
    /**
     * 委外发料扫描
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaWpOut/wpOutMp", method = RequestMethod.POST)
    public DataRow wpOutMp(@RequestBody final Params params) {
        // A new empty row is made on every call, so no result data leaks between requests. The
        // response is whatever DataRow the service returns, which need not be this instance.
        DataRow result = DataRowImpl.create();
        return masPdaWpOutMpVoService.wpOutMp(params, result);
    }

    /**
     * 按送货单扫描查询委外单
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaWpOut/selectWpOutByLbCode", method = RequestMethod.POST)
    public DataRow selectWpOutByLbCode(@RequestBody final Params params) {
        // Lookups get no prepared result row; the service builds and returns the DataRow sent back
        // to the caller.
        return masPdaWpOutMpVoService.selectWpOutByLbCode(params);
    }

    /*************************** 委外发料扫描（非id料号） ***************************************/
    /**
     * 委外发料扫描（非id料号）
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaWpOut/noCodeWpOutMp", method = RequestMethod.POST)
    public DataRow noCodeWpOutMp(@RequestBody final Params params) {
        // Follows the same per-request result-row pattern as wpOutMp, but goes to the service for
        // items without ID codes.
        DataRow result = DataRowImpl.create();
        return masPdaNoCodeWpOutMpVoService.noCodeWpOutMp(params, result);
    }

    /**
     * 按送货单扫描查询工单
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaWpOut/selectMoWpByLbCode", method = RequestMethod.POST)
    public DataRow selectMoWpByLbCode(@RequestBody final Params params) {
        return masPdaNoCodeWpOutMpVoService.selectMoWpByLbCode(params);
    }

    /*************************** 委外退料扫描 ***************************************/
    /**
     * 委外退料扫描
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaWpOut/wpOutReturn", method = RequestMethod.POST)
    public DataRow wpOutReturn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaWpOutReturnVoService.wpOutReturn(params, result);
    }

    /*************************** 委外收货扫描 ***************************************/
    /**
     * 委外收货扫描
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaWpOut/wpOutReceive", method = RequestMethod.POST)
    public DataRow wpOutReceive(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaWpOutReceiveVoService.wpOutReceive(params, result);
    }

    /**
     * 送检
     *
     * @param params
     */
    @RequestMapping(value = "/pdaWpOut/sendCheck", method = RequestMethod.POST)
    public void sendCheck(@RequestBody final Params params) {
        // The handler is void, so under @RestController the client receives no response body, and
        // nothing sendWpOutCheck produces is passed back.
        masWpOutReceiveService.sendWpOutCheck(params);
    }
    /**
     * 根据送货单条码
     * 委外订单基础信息
     */
    @RequestMapping(value = "/pdaWpOut/selectOutInfoByLbCode", method = RequestMethod.POST)
    public DataRow selectOutInfoByLbCode(@RequestBody final Params params) {
        DataRow output = DataRowImpl.create();
        // Only the params reach the service, and the response is the DataRow it returns.
        return masPdaWpOutReceiveVoService.selectOutInfoByLbCode(params);
    }
    /**
     * 根据委外订单号
     * 查询送货单
     */
    @RequestMapping(value = "/pdaWpOut/selectOutLbByOutCode", method = RequestMethod.POST)
    public DataRow selectOutLbByOutCode(@RequestBody final Params params) {
        DataRow output = DataRowImpl.create();
        // Same shape as the lookup above: the params go to the receive view service and its
        // DataRow is returned as is.
        return masPdaWpOutReceiveVoService.selectOutLbByOutCode(params);
    }


}
