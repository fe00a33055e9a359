/*
 * Exposes qc/qcTest endpoints that forward a bound Params to QcEamHdService for four variants (Ro,
 * Uk, Ly and Rtn), plus one endpoint that runs QcOlCommonService.qcOlJob on demand. Each EAM
 * endpoint returns the service's DataRow as it is, and the job endpoint builds its own reply.
 */
package com.renvevex.ims.qc.controller;

import com.renvevex.ims.common.service.qc.qcclmanage.QcEamHdService;
import com.renvevex.ims.common.service.qc.qcolmanage.QcOlCommonService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.annotation.IgnoreUserCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * qc测试类
 *
 */
@RestController
@RequestMapping(value = "qc/qcTest")
public class QcTestController extends BaseController {

    @Autowired
    private QcEamHdService qcEamHdService;

    @Autowired
    private QcOlCommonService qcOlCommonService;

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @ResponseBody
    @PostMapping("/qmsEamQcForRo")
    public DataRow qmsEamQcForRo(@RequestBody final Params row) {
        return this.qcEamHdService.qmsEamQcForRo(row);
    }


    @IgnoreAuthorityCheck
    @RequestMapping(value = "/qmsEamQcForUk", method = RequestMethod.POST)
    public DataRow qmsEamQcForUk(@RequestBody final Params row) {
        return this.qcEamHdService.qmsEamQcForUk(row);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/qmsEamQcForLy", method = RequestMethod.POST)
    public DataRow qmsEamQcForLy(@RequestBody final Params row) {
        return this.qcEamHdService.qmsEamQcForLy(row);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/qmsEamQcForRtn", method = RequestMethod.POST)
    public DataRow qmsEamQcForRtn(@RequestBody final Params row) {
        return this.qcEamHdService.qmsEamQcForRtn(row);
    }


    /**
     * This mapping sets no request method, so Spring maps it for any HTTP method, and it takes no
     * body.
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping("/qcOlJob")
    public DataRow qcOlJob() {
        this.qcOlCommonService.qcOlJob();
        // Once qcOlJob returns, the reply is always result=success; if qcOlJob throws, this row is
        // never built and the exception leaves the method.
        DataRow result = DataRowImpl.create();
        result.setObject("result", "success");
        return result;
    }
}
