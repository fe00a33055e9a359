/*
 * Provides one POST endpoint, mes/getPdaPrintData, which binds the JSON body to Params and returns
 * the print data built by MesPrintCommonService unchanged; the controller adds no logic of its
 * own.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.common.service.mes.MesPrintCommonService;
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
 * MES LOT超品
 * 
 */
@RestController
@RequestMapping("mes")
public class MesController extends BaseController {
    
    @Autowired
    private MesPrintCommonService mesPrintCommonService;

    /**
     * 获取PDA端打印信息
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getPdaPrintData", method = RequestMethod.POST)
    public DataRow getPdaPrintData(@RequestBody Params params) {
        // Any validation or lookup of the print target happens in the service; this method only
        // forwards the request and returns the row.
        return this.mesPrintCommonService.getPdaPrintData(params);
    }


}
