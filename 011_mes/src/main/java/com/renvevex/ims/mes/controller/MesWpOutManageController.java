/*
 * Handles two PDA requests under mes/mesWpOutManage for issuing material against a bill, and both
 * delegate to one issue-by-bill service. The save route creates a new empty DataRow and passes it
 * along with the request params, returning whatever the service gives back; the scan route passes
 * only the params.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mes.service.pdaview.MesPdaWpOutIssueByBillVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 调拨明细（领料单通用）
 *
 */
@RestController
@RequestMapping("mes/mesWpOutManage")
public class MesWpOutManageController extends BaseController {

    /**
     * Shared by both handlers.
     */
    @Autowired
    private MesPdaWpOutIssueByBillVoService mesPdaWpOutIssueByBillVoService;

    /**
     * 单据领料
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/pdaMesWpOutIssue/saveByBill", method = RequestMethod.POST)
    public DataRow wpOutIssueByBill(@RequestBody Params params) {
        // The service gets a fresh row on each call, and the handler returns what the service
        // returns.
        DataRow result = DataRowImpl.create();
        return mesPdaWpOutIssueByBillVoService.saveByBill(params,result);
    }
    /**
     * 配送领料-扫描物流标识
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMesWpOutIssue/scanLbFindWpOut", method = RequestMethod.POST)
    public DataRow scanLpnFindMnProd(@RequestBody Params params){
        // This route has no @ResponseBody, but @RestController already writes the returned row as
        // the response body.
        return mesPdaWpOutIssueByBillVoService.scanLbFindWpOut(params);
    }
}
