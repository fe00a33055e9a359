/*
 * Maps POST requests under wms/wmsStorageManage onto two StorageAffirm services, one for the Lpn
 * variant and one for the Mtrl variant. The two save handlers pass a fresh empty DataRow into the
 * service's dispose method and return the row it gives back. The query, parameter and check
 * handlers pass only the request Params and return the service's own row. No state is held beyond
 * the injected services.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStorageAffirmLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStorageAffirmMtrlVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("wms/wmsStorageManage")
public class WmsStorageManageController extends BaseController {

    @Autowired
    private WmsPdaStorageAffirmLpnVoService wmsPdaStorageAffirmLpnVoService;
    @Autowired
    private WmsPdaStorageAffirmMtrlVoService wmsPdaStorageAffirmMtrlVoService;

    @RequestMapping(value = "/saveStorageAffirmLpn", method = RequestMethod.POST)
    public DataRow storageAffirmLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // The Lpn service also backs queryStoreCfmLpnDts and the ScfmFlType parameter handlers, so
        // all Lpn-side calls share one bean.
        return wmsPdaStorageAffirmLpnVoService.disposeStorageAffirmLpn(params, result);
    }

    @RequestMapping(value = "/saveStorageAffirmMtrl", method = RequestMethod.POST)
    public DataRow storageAffirmMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaStorageAffirmMtrlVoService.disposeStorageAffirmMtrl(params, result);
    }

    @RequestMapping(value = "/queryStoreCfmLpnDts", method = RequestMethod.POST)
    public DataRow queryStoreCfmDts(@RequestBody final Params params) {
        return wmsPdaStorageAffirmLpnVoService.queryStoreCfmLpnDts(params);
    }

    @RequestMapping(value = "/saveBsLocalPrmForScfmFlType", method = RequestMethod.POST)
    public DataRow saveBsLocalPrmForScfmFlType(@RequestBody final Params params) {
        // The save and get handlers for ScfmFlType both go to the Lpn service, with the request
        // params passed unchanged.
        return wmsPdaStorageAffirmLpnVoService.saveBsLocalPrmForScfmFlType(params);
    }

    @RequestMapping(value = "/getScfmFlTypeBsLocalPrm", method = RequestMethod.POST)
    public DataRow getScfmFlTypeBsLocalPrm(@RequestBody final Params params) {
        return wmsPdaStorageAffirmLpnVoService.getScfmFlTypeBsLocalPrm(params);
    }

    @RequestMapping(value = "/queryStoreCfmMtrlDts", method = RequestMethod.POST)
    public DataRow queryStoreCfmMtrlDts(@RequestBody final Params params) {
        return wmsPdaStorageAffirmMtrlVoService.queryStoreCfmMtrlDts(params);
    }

    @RequestMapping(value = "/checkStorelocByMtrl", method = RequestMethod.POST)
    public DataRow checkStorelocByMtrl(@RequestBody final Params params) {
        // The check's outcome reaches the client only through the row checkStorelocByMtrl returns.
        return wmsPdaStorageAffirmMtrlVoService.checkStorelocByMtrl(params);
    }
}
