/*
 * Exposes three POST endpoints under qc, and each one hands the request body, bound as Params, to
 * one injected service and returns a DataRow. Two of the endpoints run checkHelper over named keys
 * before they delegate, while the standard-range endpoint passes the body straight through. The
 * controller holds no state of its own beyond the injected services.
 */
package com.renvevex.ims.qc.controller;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "qc")
public class QcController extends BaseController {

    @Autowired
    private BsService bsService;

    @Autowired
    private QcClService qcClService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/valueWithInStdRange", method = RequestMethod.POST)
    public DataRow valueWithInStdRange(@RequestBody final Params params) {
        // No key check comes before this call, so whatever keys the body holds reach bsService
        // unchanged.
        return bsService.valueWithInStdRange(params);
    }

    /**
     * 查询立项数据
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/getPrjData", method = RequestMethod.POST)
    public DataRow getPrjData(@RequestBody final Params params) {
        // checkHelper is given org_code, mtrl_code and lau_type, which are the keys this call
        // reads or forwards.
        this.checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "lau_type"}, 3L);
        // lau_type is read as an int from the same params and passed as its own argument, while
        // the whole params still goes along with it.
        return this.qcClService.getPrjDataAndComplexMtrl(params, params.getInt("lau_type"));
    }


    @ResponseBody
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/analysisLpn", method = RequestMethod.POST)
    public DataRow analysisLpn(@RequestBody final Params params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode"}, 3L);
        // The service returns only the LPN string, so it is wrapped in a fresh DataRow under the
        // key lpn, and the endpoint returns a DataRow like the others.
        DataRow lpnRow = DataRowImpl.create();
        lpnRow.setString("lpn", this.bsIdQrcodeService.getLpn(params));
        return lpnRow;
    }
}
