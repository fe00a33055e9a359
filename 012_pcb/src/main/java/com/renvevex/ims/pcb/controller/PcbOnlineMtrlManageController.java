/*
 * Two POST handlers under pcb/pcbOnlineMtrlManage cover material receiving and device loading.
 * Each calls saveByLpn on its own service with the request Params and a new DataRow. Both full
 * paths are granted under select by the PDA menu entries pcb1600.001 and pcb1600.006 in
 * ImsMenuDml.
 */
package com.renvevex.ims.pcb.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaMtrlDevLpnVoService;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaMtrlReceiveVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * PDA material receiving and device loading by LPN, using the same empty-row-then-service pattern as the plate
 * endpoints.
 */
@RestController
@RequestMapping("pcb/pcbOnlineMtrlManage")
public class PcbOnlineMtrlManageController extends BaseController {

    @Autowired
    private PcbPdaMtrlReceiveVoService pcbPdaMtrlReceiveVoService;
    @Autowired
    private PcbPdaMtrlDevLpnVoService pcbPdaMtrlDevLpnVoService;

    /**
     * The path pdaMtrlReceive/saveByLpn is the string ImsMenuDml grants to the receiving menu
     * entry; renaming it here leaves that grant out of step.
     */
    @RequestMapping(value = "/pdaMtrlReceive/saveByLpn", method = RequestMethod.POST)
    public DataRow savePdaMtrlReceive(@RequestBody final Params params) {
        // Fresh per call so one request's result never carries into the next.
        DataRow result = DataRowImpl.create();
        return pcbPdaMtrlReceiveVoService.saveByLpn(params, result);
    }

    /**
     * Device loading by LPN; granted to menu entry pcb1600.006 under the same full path string.
     */
    @RequestMapping(value = "/pdaMtrlDevLpn/saveByLpn", method = RequestMethod.POST)
    public DataRow savePdaMtrlDevLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return pcbPdaMtrlDevLpnVoService.saveByLpn(params, result);
    }

}
