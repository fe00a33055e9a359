/*
 * Exposes four PDA POST endpoints under pcb/pcbMtoolManage for putting dummy plates and activation
 * plates online and taking them offline. Each handler builds a fresh empty DataRow, passes it with
 * the request Params to the service for that action, and returns whatever the service returns. The
 * four full paths are the same strings that ImsMenuDml grants under select to the PDA menu entries
 * pcb1600.002 to pcb1600.005, so a path change here must be matched there.
 */
package com.renvevex.ims.pcb.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaActivationPlateOfflineVoService;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaActivationPlateOnlineVoService;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaDummyPlateOfflineVoService;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaDummyPlateOnlineVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("pcb/pcbMtoolManage")
public class PcbMtoolManageController extends BaseController {

    @Autowired
    private PcbPdaDummyPlateOnlineVoService pcbPdaDummyPlateOnlineVoService;
    @Autowired
    private PcbPdaDummyPlateOfflineVoService pcbPdaDummyPlateOfflineVoService;
    @Autowired
    private PcbPdaActivationPlateOnlineVoService pcbPdaActivationPlateOnlineVoService;
    @Autowired
    private PcbPdaActivationPlateOfflineVoService pcbPdaActivationPlateOfflineVoService;

    /**
     * Online and offline paths repeat the action in both the segment and the suffix, for example
     * pdaDummyPlateOnline/online; the full string is what the menu grant refers to.
     */
    @RequestMapping(value = "/pdaDummyPlateOnline/online", method = RequestMethod.POST)
    public DataRow dummyPlateOnline(@RequestBody final Params params) {
        // A new row per request, so no result state is shared between concurrent calls; the
        // service receives it as its result argument.
        DataRow result = DataRowImpl.create();
        // The returned row comes from the service, which may be the row passed in or another one;
        // the controller adds nothing to it.
        return pcbPdaDummyPlateOnlineVoService.dummyPlateOnline(params, result);
    }

    @RequestMapping(value = "/pdaDummyPlateOffline/offline", method = RequestMethod.POST)
    public DataRow dummyPlateOffline(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return pcbPdaDummyPlateOfflineVoService.dummyPlateOffline(params, result);
    }

    /**
     * Activation plate handlers follow the same shape as the dummy plate pair, each with its own
     * service.
     */
    @RequestMapping(value = "/pdaActivationPlateOnline/online", method = RequestMethod.POST)
    public DataRow activationPlateOnline(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return pcbPdaActivationPlateOnlineVoService.activationPlateOnline(params, result);
    }

    /**
     * Offline for activation plates is kept in a separate service from online, as with dummy
     * plates.
     */
    @RequestMapping(value = "/pdaActivationPlateOffline/offline", method = RequestMethod.POST)
    public DataRow activationPlateOffline(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return pcbPdaActivationPlateOfflineVoService.activationPlateOffline(params, result);
    }

}
