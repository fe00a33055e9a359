/*
 * Exposes three POST endpoints under pcb. Each hands the request body straight to one injected
 * service and returns that service's DataRow unchanged: the standard-range check goes to
 * BsService, the formula rule to PcbCommonService and the phase lookup to PcbService. All three
 * handlers carry IgnoreAuthorityCheck.
 */
package com.renvevex.ims.pcb.controller;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.PcbCommonService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.pcb.service.PcbService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("pcb")
public class PcbController extends BaseController{

    @Autowired
    private BsService bsService;
    @Autowired
    private PcbCommonService pcbCommonService;
    @Autowired
    private PcbService pcbService;


    /**
     * 是否在标准值范围内
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/valueWithInStdRange", method = RequestMethod.POST)
    public DataRow valueWithInStdRange(@RequestBody final Params params) {
        // Pure delegation with no local validation; an empty or partial Params reaches BsService
        // as sent.
        return bsService.valueWithInStdRange(params);
    }

    /**
     * 公式规则算法
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/formulaRule", method = RequestMethod.POST)
    public DataRow formulaRule(@RequestBody final Params params) {
        return pcbCommonService.formulaRule(params);
    }

    /**
     * 获取阶段信息
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getPahseCode", method = RequestMethod.POST)
    public DataRow getPhaseCode(@RequestBody final Params params) {
        // The mapped path is spelled getPahseCode while the Java method is getPhaseCode; routing
        // follows the mapping, so clients must call the path as spelled there.
        return pcbService.getPhaseCode(params);
    }


}
