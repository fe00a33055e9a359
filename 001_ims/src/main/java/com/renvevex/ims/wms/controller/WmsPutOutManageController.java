/*
 * Exposes two POST endpoints under wms/wmsPutOutManage that take stock off by LPN or by storage
 * location. Each handler creates its own DataRow, passes it with the request Params to a separate
 * injected service, and returns the service's row unchanged, so the controller shares nothing
 * between the two routes or between requests.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.wms.service.pdaview.WmsPdaPutOutByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaPutOutByStorelocVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 下架管理
 */
@RestController
@RequestMapping("wms/wmsPutOutManage")
public class WmsPutOutManageController extends BaseController {

    @Autowired
    private WmsPdaPutOutByLpnVoService wmsPdaPutOutByLpnVoService;

    @Autowired
    private WmsPdaPutOutByStorelocVoService wmsPdaPutOutByStorelocVoService;


    //==========================================下架
    /**
     * Lpn下架
     */
    @RequestMapping(value = "/pdaPutOut/saveByLpn", method = RequestMethod.POST)
    public DataRow putOutByLpn(@RequestBody Params params) {
        // The full route is POST wms/wmsPutOutManage/pdaPutOut/saveByLpn; Spring answers other
        // HTTP methods with 405 before this runs.
        DataRow d = DataRowImpl.create();
        return wmsPdaPutOutByLpnVoService.putOutByLpn(params, d);
    }


    /**
     * 货位下架
     */
    @RequestMapping(value = "/pdaPutOut/saveByStoreloc", method = RequestMethod.POST)
    public DataRow putOutByStoreloc(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        // Same pattern as the LPN route, on the by-location service.
        return wmsPdaPutOutByStorelocVoService.putOutByStoreloc(params, d);
    }

}
