/*
 * Exposes shared helper endpoints under eam, each accepting only POST through RequestMethod.POST
 * and each marked IgnoreAuthorityCheck. BsService handles the standard-range check and the
 * year-week info, EamUkComService the two week-date lookups, and EamPrintCommonService the PDA
 * print data. Every handler passes the bound Params straight to its service and returns that
 * service's DataRow unchanged, creating no result row of its own.
 */
package com.renvevex.ims.eam.controller;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.EamPrintCommonService;
import com.renvevex.ims.common.service.eam.EamUkComService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Extends no base class, whereas EamBillManageController, EamDevManageController and
 * EamMtoolManagerController extend BaseController or BaseFileController.
 */
@RestController
@RequestMapping(value = "eam")
public class EamController {
    @Autowired
    private BsService bsService;

    @Autowired
    private EamUkComService eamUkComService;

    @Autowired
    private EamPrintCommonService eamPrintCommonService;

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/valueWithInStdRange", method = RequestMethod.POST)
    public DataRow valueWithInStdRange(@RequestBody Params params) {
        // The controller does no checking of its own: the whole range evaluation happens in
        // BsService.
        return bsService.valueWithInStdRange(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getYearWeekInfo", method = RequestMethod.POST)
    public DataRow getYearWeekInfo(@RequestBody Params params) {
        DataRow result = bsService.getYearWeekInfo(params);
        return result;
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getWeekDateByYearWeek", method = RequestMethod.POST)
    public DataRow getWeekDateByYearWeek(@RequestBody Params params) {
        // Both week-date lookups go through EamUkComService, while year-week info comes from
        // BsService.
        DataRow result = eamUkComService.getWeekDateByYearWeek(params);
        return result;
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getWeekDateByDate", method = RequestMethod.POST)
    public DataRow getWeekDateByDate(@RequestBody Params params) {
        DataRow result = eamUkComService.getWeekDateByDate(params);
        return result;
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getPdaPrintData", method = RequestMethod.POST)
    public DataRow getPdaPrintData(@RequestBody Params params) {
        return eamPrintCommonService.getPdaPrintData(params);
    }
}
