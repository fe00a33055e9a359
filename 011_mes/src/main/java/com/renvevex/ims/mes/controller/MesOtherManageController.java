/*
 * Routes PDA requests under mes/mesOtherManage for exception handling, alarm handling, manual
 * batch scrapping, the post-packing check, registration detail display and registration unbinding.
 * Each handler passes the bound Params to one injected service. Some first create a result
 * container, while others return the service's result as is. The controller keeps no state between
 * calls, and the check/submit pairs, checkLb then scrapLb and the unbind check then submit, are
 * separate requests that it does not link.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.common.service.mes.othermanage.MesSruseService;
import com.renvevex.ims.common.service.mes.othermanage.MesWpLbScrapManualService;
import com.renvevex.ims.common.service.mes.wpmanage.MesAccWpScanService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mes.service.pdaview.MesPdaMoExceHandleVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaMoHandalarmVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaSruseCheckVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description MES异常处理控制层接口
 */
@RestController
@RequestMapping("mes/mesOtherManage")
public class MesOtherManageController extends BaseController {

    // 异常处理
    @Autowired
    private MesPdaMoExceHandleVoService mesPdaMoExceHandleVoService;

    // 报警处理
    @Autowired
    private MesPdaMoHandalarmVoService mesPdaMoHandalarmVoService;
    // 批号手动报废
    @Autowired
    private MesWpLbScrapManualService mesWpLbScrapManualService;
    // 包装校验
    @Autowired
    private MesPdaSruseCheckVoService mesPdaSruseCheckVoService;

    // 注册解绑
    @Autowired
    private MesAccWpScanService mesAccWpScanService;

    /**
     * The field name says other, but its type is MesSruseService; it is used only by showLpnDt.
     */
    @Autowired
    private MesSruseService mesOtherService;

    /**
     * 在线LPN异常处理
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/moExce/handle", method = RequestMethod.POST)
    public DataRow moExceHandle(@RequestBody final Params params) {
        final DataRow result = DataRowImpl.create();
        // Fills result in place; the return of moExceHandle is ignored, so the client receives
        // this row.
        mesPdaMoExceHandleVoService.moExceHandle(params, result);
        return result;
    }

    /**
     * 异常列表
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/moExce/exceTable", method = RequestMethod.POST)
    public DataRow exceTable(@RequestBody final Params params) {
        // The scratch container is a Params, not a DataRow; whatever exceTable returns as a
        // DataRow is the response.
        final Params result = Params.create();
        return mesPdaMoExceHandleVoService.exceTable(params, result);
    }


    /**
     * MES 在线LPN处理报警
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/moExce/handalarm", method = RequestMethod.POST)
    public DataRow handalarm(@RequestBody final Params params) {
        final DataRow result = DataRowImpl.create();
        // Alarm handling writes into result; the return of handalarmByLpn is dropped.
        mesPdaMoHandalarmVoService.handalarmByLpn(params, result);
        return result;
    }

    /**
     * 批号手动报废-批号校验
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/mesWpLbScrapManual/checkLb", method = RequestMethod.POST)
    public DataRow checkLb(@RequestBody Params params) {
        // @ResponseBody adds nothing under @RestController. This is only the check step; the
        // scrapping itself happens in scrapLb.
        return mesWpLbScrapManualService.checkLb(params);
    }

    /**
     * 批号手动报废-提交
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/mesWpLbScrapManual/scrapLb", method = RequestMethod.POST)
    public DataRow scrapLb(@RequestBody Params params) {
        // Submits the scrap; nothing here confirms that checkLb ran first.
        return mesWpLbScrapManualService.scrapLb(params);
    }

    /**
     * 包装后校验接口
     * @param params
     * @return
     */
    @RequestMapping(value = "/sruseCheck", method = RequestMethod.POST)
    public DataRow sruseCheck(@RequestBody final Params params){
        final DataRow result = DataRowImpl.create();
        // The row is passed in, and the service's return value is what the client receives.
        return mesPdaSruseCheckVoService.sruseCheck(params,result);
    }

    /**
     * 展示注册数据明细
     * @param params
     * @return
     */
    @RequestMapping(value = "/showLpnDt", method = RequestMethod.POST)
    public DataRow showLpnDt(@RequestBody final Params params) {
        // Delegates to the MesSruseService field to list the registered detail.
        return mesOtherService.showLpnDt(params);
    }

    /************************注册解绑***************************/
    /**
     * 在线产品注册解绑-包装批号校验
     * @param params
     * @return
     */
    @RequestMapping(value = "/accUnBind/checkLb", method = RequestMethod.POST)
    public DataRow accUnBindCheck(@RequestBody Params params) {
        // Check half of the unbinding pair; the submit goes through accUnBindSubmit.
        return mesAccWpScanService.accUnBindCheck(params);
    }

    /**
     * 在线产品注册解绑-包装批号提交
     * @param params
     * @return
     */
    @RequestMapping(value = "/accUnBind/submitLb", method = RequestMethod.POST)
    public DataRow accUnBindSubmit(@RequestBody Params params) {
        // Submit half; the controller keeps no record of an earlier check.
        return mesAccWpScanService.accUnBindSubmit(params);
    }
}
