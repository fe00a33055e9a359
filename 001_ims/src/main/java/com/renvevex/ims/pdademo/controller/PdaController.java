/*
 * Four POST endpoints under system/pda/ each bind the JSON request body to Params and pass it
 * straight to the injected PdaService. Each returns whatever DataRow the service builds. Every
 * endpoint carries IgnoreAuthorityCheck. The controller keeps no state, so any order between these
 * calls is left to the client and the service.
 */
package com.renvevex.ims.pdademo.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.pdademo.service.PdaService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("system/pda/")
public class PdaController {

    /**
     * One service bean is shared by all four endpoints, and each handler is a one-line delegation
     * to it.
     */
    @Autowired
    private PdaService pdaService;


    /**
     * tab用demo
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/test", method = RequestMethod.POST)
    public DataRow test(@RequestBody final Params params) {
        // The body is forwarded with no checks here, so field validation is the service's job.
        return pdaService.getTestPdaData(params);
    }

    /**
     * 显示和隐藏表单demo
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/mptable", method = RequestMethod.POST)
    public DataRow mptable(@RequestBody final Params params) {
        return pdaService.getMpTablePdaData(params);
    }

    /**
     * 扫码获取物料编码
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getScanMtrlCodeInfo", method = RequestMethod.POST)
    public DataRow getScanMtrlCodeInfo(@RequestBody final Params params) {
        // The scanned-code lookup has the same pass-through shape as the demo endpoints.
        return pdaService.getScanMtrlCodeInfo(params);
    }

    /**
     * 物料table调试
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/mtrlRectable", method = RequestMethod.POST)
    public DataRow mtrlRectable(@RequestBody final Params params) {
        return pdaService.getMtrlRecTablePdaData(params);
    }
}
