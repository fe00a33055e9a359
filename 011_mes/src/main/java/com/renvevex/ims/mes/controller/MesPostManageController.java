/*
 * Routes PDA requests under mes/mesPostManage for staff going on post, going off post, and going
 * off post in batch. Each handler creates an empty DataRow, passes it with the request Params to
 * its service, and returns whatever the service returns. The controller holds only the injected
 * services and enforces no order between up and down calls.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mes.service.pdaview.MesPdaPostBatchDownVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaPostDownVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaPostUpVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mes/mesPostManage")
public class MesPostManageController extends BaseController {
    // 人员上岗
    @Autowired
    private MesPdaPostUpVoService mesPdaPostUpVoService;

    // 人员下岗
    @Autowired
    private MesPdaPostDownVoService mesPdaPostDownVoService;

    // 人员批量下岗
    @Autowired
    private MesPdaPostBatchDownVoService mesPdaPostBatchDownVoService;

    /**
     * 人员上岗
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/postUp", method = RequestMethod.POST)
    public DataRow postUp(@RequestBody final Params params) {
        final DataRow result = DataRowImpl.create();
        // The service's return value is the response, so the row created above is sent only if the
        // service returns it.
        return mesPdaPostUpVoService.postUp(params, result);
    }


    /**
     * 人员下岗
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/postDown", method = RequestMethod.POST)
    public DataRow postDown(@RequestBody final Params params) {
        final DataRow result = DataRowImpl.create();
        // Same pattern as postUp: a fresh row goes in, and the service's return goes out.
        return mesPdaPostDownVoService.postDown(params, result);
    }

    /**
     * 人员批量下岗
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/postBatchDown", method = RequestMethod.POST)
    public DataRow postBatchDown(@RequestBody final Params params) {
        final DataRow result = DataRowImpl.create();
        // Batch variant backed by a separate service; the pattern is the same as the single down
        // endpoint.
        return mesPdaPostBatchDownVoService.postBatchDown(params, result);
    }
}
