/*
 * Exposes the PDA container change endpoints under mas/masContChangeManage, one pair by LPN and
 * one pair by material. The save-style calls pass the request and a new empty DataRow to a PDA
 * view service and return its result. The detail lookups return the service's row directly.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.contchangemanage.MasContChangeService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaContChangeByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContChangeByMtrlVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mas/masContChangeManage")
public class MasContChangeManageController extends BaseController {
    @Autowired
    private MasPdaContChangeByLpnVoService masPdaContChangeByLpnVoService;
    @Autowired
    private MasPdaContChangeByMtrlVoService masPdaContChangeByMtrlVoService;
    @Autowired
    private MasContChangeService masContChangeService;

    /**
     * The result row starts empty; the by-LPN view service fills it and returns it as the
     * response.
     */
    @RequestMapping(value = "/masPdaContChangeByLpn", method = RequestMethod.POST)
    public DataRow contChangeByLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaContChangeByLpnVoService.contChangeByLpn(params, result);
    }

    /**
     * Same pattern as the LPN route, but through the material view service.
     */
    @RequestMapping(value = "/masPdaContChangeByMtrl", method = RequestMethod.POST)
    public DataRow contChangeByMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaContChangeByMtrlVoService.contChangeByMtrl(params, result);
    }

    /**
     * Spring routes by the mapped path, so this method serves /getContChangeDtLpn despite its Java
     * name; the material lookup below works the same way.
     */
    @RequestMapping(value = "/getContChangeDtLpn", method = RequestMethod.POST)
    public DataRow getContAllotDtLpn(@RequestBody final Params params) {
        return masPdaContChangeByLpnVoService.getContChangeDtLpn(params);
    }

    @RequestMapping(value = "/getContChangeDtMtrl", method = RequestMethod.POST)
    public DataRow getContAllotDtMtrl(@RequestBody final Params params) {
        return masPdaContChangeByMtrlVoService.getContChangeDtMtrl(params);
    }
}
