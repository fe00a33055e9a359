/*
 * Exposes three POST endpoints under the sup path. Each endpoint passes straight to the injected
 * supplier service and returns its DataRow unchanged. The controller holds no state besides that
 * service reference.
 */
package com.renvevex.ims.sup.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.sup.service.SupService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 供应商控制层
 *
 */
@RestController
@RequestMapping("sup")
public class SupController {

    /**
     * Spring fills this field, and every endpoint below calls through it, so a failed injection
     * leaves no endpoint that can run.
     */
    @Autowired
    private SupService supService;

    /**
     * 检查用户的供应商权限
     *
     *
     * @return 检查结果
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/checkUserSupPower", method = RequestMethod.POST)
    public DataRow checkUserSupPower() {
        // No request data is read here, so whatever the check depends on is decided inside the
        // service.
        return supService.checkUserSupPower();
    }

    /**
     * 获取供应商编码
     *
     *
     * @return 供应商编码
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getSupCode", method = RequestMethod.POST)
    public DataRow getSupCode() {
        return supService.getSupCode();
    }

    /**
     * 获取单据库位编码
     *
     *
     * @param params 入参
     * @return 查询结果
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getDnLocCode", method = RequestMethod.POST)
    public DataRow getDnLocCode(@RequestBody Params params) {
        // Spring binds the JSON request body into Params, which is handed over as is without any
        // checks at this layer.
        return supService.getDnLocCode(params);
    }
}
