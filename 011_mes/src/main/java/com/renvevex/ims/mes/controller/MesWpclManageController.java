/*
 * Records scrap registrations from PDA and PC clients under mes/mesWpclManage. Both routes build a
 * fresh empty DataRow and call the same pdaCommonCollect method with it and the request params.
 * Within this controller, the two paths therefore differ only in URL.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mes.service.pdaview.MesPdaWpclCommonCollectVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 报废管理
 */
@RestController
@RequestMapping("mes/mesWpclManage")
public class MesWpclManageController extends BaseController {

    /**
     * The one service behind both routes.
     */
    @Autowired
    private MesPdaWpclCommonCollectVoService mesPdaWpclCommonCollectVoService;

    /**
     * pda通用报废登记
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/wpclCommonCollect/saveByPda", method = RequestMethod.POST)
    public DataRow pdaCommonCollect(@RequestBody Params params) {
        // A new empty row is created per request for the service to use, and its return value
        // becomes the response.
        DataRow result = DataRowImpl.create();
        return mesPdaWpclCommonCollectVoService.pdaCommonCollect(params,result);
    }
    /**
     * pc通用报废登记
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value="/wpclCommonCollect/saveByPc",method=RequestMethod.POST)
    public DataRow pcCommonCollect(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        // Calls pdaCommonCollect exactly as the PDA route does; no separate PC service method is
        // used here.
        return mesPdaWpclCommonCollectVoService.pdaCommonCollect(params,result);
    }


}
