/*
 * Serves the inspection sample library and the inspection publicity library under
 * qc/qcOtherManager with matching sets of endpoints: a PDA action, an LPN detail query and a
 * certificate-table query for each library. Each endpoint passes the bound Params to one of four
 * injected services and returns that service's DataRow. The PDA actions and scanLpnFindCl first
 * create an empty DataRow and hand it to the service, while the detail and table queries take only
 * the params.
 */
package com.renvevex.ims.qc.controller;

import com.renvevex.ims.common.service.qc.qcothermanage.QcCheckSampleService;
import com.renvevex.ims.common.service.qc.qcothermanage.QcStandSampleService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.qc.service.pdaview.QcPdaCheckSampleVoService;
import com.renvevex.ims.qc.service.pdaview.QcPdaStandSampleVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 免检与公示抽检
 */
@RestController
@RequestMapping(value = "qc/qcOtherManager")
public class QcOtherManagerController extends BaseController {

    @Autowired
    private QcPdaCheckSampleVoService qcPdaCheckSampleVoService;

    @Autowired
    private QcPdaStandSampleVoService qcPdaStandSampleVoService;

    /**
     * These common services sit behind the query endpoints, and the check-sample one also backs
     * the LPN scan.
     */
    @Autowired
    private QcCheckSampleService qcCheckSampleService;

    @Autowired
    private QcStandSampleService qcStandSampleService;

    @PostMapping("/qcPdaCheckSample")
    public DataRow qcPdaCheckSample(@RequestBody final Params params) {
        // The controller creates the empty row, but the response is whatever the service returns,
        // which need not be this row.
        DataRow result = DataRowImpl.create();
        return qcPdaCheckSampleVoService.qcPdaCheckSample(params, result);
    }

    /**
     * 扫描LPN标签
     *
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/scanLpnFindCl", method = RequestMethod.POST)
    public DataRow scanLpnFindCl(@RequestBody final Params params) {
        // scanLpnFindCl also gets a fresh row, so nothing in the result row carries over from an
        // earlier scan.
        DataRow result = DataRowImpl.create();
        return qcCheckSampleService.scanLpnFindCl(params, result);
    }

    /**
     * 检验样品库-根据LPN表体明细
     *
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/selectAmpleLpnDetail", method = RequestMethod.POST)
    public DataRow selectAmpleLpnDetail(@RequestBody final Params params) {
        // The service builds this row itself from params alone, so the controller adds nothing to
        // it.
        DataRow result = qcCheckSampleService.selectAmpleLpnDetail(params);
        return result;
    }

    /**
     * 根据样品LPN表体明细 查询证书表表体
     *
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/selectQcClLpnTable", method = RequestMethod.POST)
    public DataRow selectQcClLpnTable(@RequestBody final Params params) {
        DataRow result = qcCheckSampleService.selectQcClLpnTable(params);
        return result;
    }

    @PostMapping("/qcPdaStandSample")
    public DataRow qcPdaStandSample(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // This mirrors qcPdaCheckSample for the publicity library and gives the service its own
        // fresh row.
        return qcPdaStandSampleVoService.qcPdaStandSample(params, result);
    }

    /**
     * 检验公示库根据LPN表体明细
     *
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/selectStandLpnDetail", method = RequestMethod.POST)
    public DataRow selectStandLpnDetail(@RequestBody final Params params) {
        // Follows the same pattern as selectAmpleLpnDetail but is routed to qcStandSampleService
        // instead.
        DataRow result = qcStandSampleService.selectStandLpnDetail(params);
        return result;
    }

    /**
     * 根据样品LPN表体明细 查询证书表表体
     *
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/selectStandQcClLpnTable", method = RequestMethod.POST)
    public DataRow selectStandQcClLpnTable(@RequestBody final Params params) {
        // Pairs with selectQcClLpnTable for the publicity library.
        DataRow result = qcStandSampleService.selectStandQcClLpnTable(params);
        return result;
    }

}
