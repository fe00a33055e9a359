/*
 * Maps two POST endpoints under qc/qcIpqc onto QcPdaClIpqcVoService, binds each JSON body to
 * Params and returns the service's DataRow unchanged. The controller holds no key checks and no
 * state, so all validation and lookup happen in the service.
 */
package com.renvevex.ims.qc.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseFileController;
import com.renvevex.ims.qc.service.pdaview.QcPdaClIpqcVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 检验-IPQC
 */
@RestController
@RequestMapping(value = "qc/qcIpqc")
public class QcIpqcController extends BaseFileController {

    @Autowired
    private QcPdaClIpqcVoService qcPdaClIpqcVoService;

    @PostMapping("/ipqcCheck")
    public DataRow ipqcCheck(@RequestBody final Params params) {
        // A new empty DataRow goes in with the params for the service to use as its result, and
        // whatever the service returns is the response.
        return qcPdaClIpqcVoService.ipqcCheck(params, DataRowImpl.create());
    }

    /**
     * IPQC检验单号
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/getClIpqcDt", method = RequestMethod.POST)
    public DataRow getClIpqcDt(@RequestBody final Params params) {
        return this.qcPdaClIpqcVoService.getClIpqcDt(params);
    }
}
