/*
 * Exposes four POST endpoints under mas/masMoSinManage that forward a JSON Params body to two
 * services. masMoSin, masMoSinSubmit and selectMoInfoByLbCode go to MasPdaMoSinVoService, while
 * checkSku goes to MasMoSinService from the common service package. The three action endpoints
 * each pass a DataRow from DataRowImpl.create() along with the body, and the lookup passes only
 * the parameters. The controller keeps no state and returns the service's DataRow.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.mosinmanage.MasMoSinService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoSinVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 描述：  单体上架
 */
@RestController
@RequestMapping("mas/masMoSinManage")
public class MasMoSinManageController extends BaseController {
    @Autowired
    private MasPdaMoSinVoService masPdaMoSinVoService;
    @Autowired
    private MasMoSinService masMoSinService;

    @RequestMapping(value = "/pdaMasMoSin/masMoSin", method = RequestMethod.POST)
    public DataRow masMoSin(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaMoSinVoService.masMoSin(params, result);
    }

    /**
     * The SKU check is the one call routed to the common service rather than the pdaview service;
     * nothing here requires it to run before masMoSinSubmit, so any ordering is left to the client
     * or the services.
     */
    @RequestMapping(value = "/pdaMasMoSin/checkSku", method = RequestMethod.POST)
    public DataRow masMoSinCheckSku(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        return masMoSinService.checkSku(params, result);
    }

    @RequestMapping(value = "/pdaMasMoSin/masMoSinSubmit", method = RequestMethod.POST)
    public DataRow masMoSinSubmit(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaMoSinVoService.masMoSinSubmit(params, result);
    }

    @RequestMapping(value = "/pdaMasMoSin/selectMoInfoByLbCode", method = RequestMethod.POST)
    public DataRow selectMoInfoByLbCode(@RequestBody Params params) {
        return masPdaMoSinVoService.selectMoInfoByLbCode(params);
    }
}
