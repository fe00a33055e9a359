/*
 * Handles PDA feeding under mas/masFeedingManage in two flows, by set (LPN) and by material. Each
 * flow has a step endpoint that passes the body and a new empty DataRowImpl to a view service and
 * returns its result. Each flow also has detail lookups served by the common feeding services. The
 * by-LPN flow adds scanLpnFindMoCodeByLpn, which also gets a fresh row, and the by-material flow
 * adds getWaitFeedList. The detail and waiting-list lookups carry IgnoreAuthorityCheck, while the
 * step endpoints do not.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.feedingmanage.MasUpperFeedByLpnService;
import com.renvevex.ims.common.service.mas.feedingmanage.MasUpperFeedByMtrlService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaUpperFeedByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaUpperFeedByMtrlVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mas/masFeedingManage")
public class MasFeedingManageController extends BaseController {

    @Autowired
    private MasPdaUpperFeedByLpnVoService masPdaUpperFeedByLpnVoService;

    @Autowired
    private MasUpperFeedByLpnService masUpperFeedByLpnService;

    @Autowired
    private MasUpperFeedByMtrlService masUpperFeedByMtrlService;

    @Autowired
    private MasPdaUpperFeedByMtrlVoService masPdaUpperFeedByMtrlVoService;

    /**
     * 工单-按套上料
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/masUpperFeedByLpn", method = RequestMethod.POST)
    public DataRow masUpperFeedByLpn(@RequestBody final Params params) {

        DataRow result = DataRowImpl.create();

        // The controller holds no per-request state, so anything needed across steps must arrive
        // in the body.
        return masPdaUpperFeedByLpnVoService.getPdaHtmlVoByStepUpperFeedByLpn(params, result);

    }

    /**
     * 工单-按套上料【扫套件号之后，根据套件号获取MO_CODE信息进行判断】
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/scanLpnFindMoCodeByLpn", method = RequestMethod.POST)
    public DataRow scanLpnFindMoCodeByLpn(@RequestBody final Params params) {

        DataRow result = DataRowImpl.create();

        // Unlike the other common-service calls here, this one is given a fresh row, and the
        // service's return value becomes the response.
        return masUpperFeedByLpnService.scanLpnFindMoCode(params, result);

    }

    /**
     * 工单-按套上料【查询上料明细】
     *
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/selectUpperFeedDetail", method = RequestMethod.POST)
    public DataRow selectUpperFeedDetail(@RequestBody final Params params) {

        // selectUpperFeedDetail exists on both common services; this route uses the LPN service,
        // and the by-material route below uses the other.
        DataRow result = masUpperFeedByLpnService.selectUpperFeedDetail(params);

        return result;

    }

    /**
     * 工单-按料件上料
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/masUpperFeedByMtrl", method = RequestMethod.POST)
    public DataRow masUpperFeedByMtrl(@RequestBody final Params params) {

        DataRow result = DataRowImpl.create();

        return masPdaUpperFeedByMtrlVoService.getPdaHtmlVoByStepUpperFeedByMtrl(params, result);

    }

    /**
     * 工单-按料件上料【查询上料明细】
     *
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/selectUpperFeedDetailByMtrl", method = RequestMethod.POST)
    public DataRow selectUpperFeedDetailByMtrl(@RequestBody final Params params) {

        // Same method name as the by-LPN detail lookup but on the material service, so the two
        // routes must not be swapped.
        DataRow result = masUpperFeedByMtrlService.selectUpperFeedDetail(params);

        return result;

    }

    /**
     * 工单-按料件上料-获取待上料列表
     *
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getWaitFeedList", method = RequestMethod.POST)
    public DataRow getWaitFeedList(@RequestBody final Params params) {

        // The waiting list comes only from the material service; the by-LPN flow has no such
        // endpoint here.
        DataRow result = masUpperFeedByMtrlService.getWaitFeedList(params);

        return result;

    }




}
