/*
 * Exposes one POST endpoint under mas that passes the request body to the shared print service and
 * returns that service's row to the caller. The controller keeps no state of its own beyond the
 * injected service.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.MasPrintCommonService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 设备管理-主控制器
 *
 */
@RestController
@RequestMapping("mas")
public class MasController extends BaseController {

    @Autowired
    private MasPrintCommonService masPrintCommonService;

    /**
     * 将打印数据通过PDA发送至称重打印机打印
     *
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getPdaPrintData", method = RequestMethod.POST)
    public DataRow getPdaPrintData(@RequestBody final Params params) {

        // The body is forwarded unchanged with no checks at this layer, and the service's row
        // becomes the response.
        return masPrintCommonService.getPdaPrintData(params);
    }


}
