/*
 * Exposes POST receiving endpoints under wms/wmsRcvManage, split across two injected services: one
 * keyed by LPN, and one used for the Mn flow and the material detail lookup. Save handlers pass a
 * new DataRow with the request Params, while lookups pass Params only. Only getWmsRcvMtrlDt
 * changes the request, filling doc_code from sel_doc_code before delegating. Unlike the put-in and
 * put-out controllers, this class does not extend BaseController.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.wms.service.pdaview.WmsPdaRcvByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaRcvByMnVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 收货管理
 *
 */
@RestController
@RequestMapping("wms/wmsRcvManage")
public class WmsRcvManageController {

    @Autowired
    private WmsPdaRcvByLpnVoService wmsPdaRcvByLpnVoService;
    @Autowired
    private WmsPdaRcvByMnVoService wmsPdaRcvByMnVoService;

    //==========================================lpn收货
    /**
     * Lpn收货(非立库)
     *
     */
    @RequestMapping(value = "/pdaRcv/saveByLpn", method = RequestMethod.POST)
    public DataRow saveRcvByLpn(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        return wmsPdaRcvByLpnVoService.saveByLpn(params, d);
    }

    /**
     * 扫Lpn查询物料分发单信息
     *
     */
    @RequestMapping(value = "/pdaRcv/scanLpnFindMnCode", method = RequestMethod.POST)
    public DataRow scanLpnFindMnCode(@RequestBody Params param) {
        DataRow d = DataRowImpl.create();
        return wmsPdaRcvByLpnVoService.scanLpnFindMnCode(param);
    }

    //==========================================物料收货

    /**
     * 物料收货(非立库)
     *
     */
    @RequestMapping(value = "/pdaRcv/saveByMn", method = RequestMethod.POST)
    public DataRow saveRcvByMn(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        return wmsPdaRcvByMnVoService.saveByMn(params,d);
    }

    /**
     * 扫任意二维码查询物料分发单信息
     *
     */
    @RequestMapping(value = "/pdaRcv/scanLpnOrMtrlFindMnCode", method = RequestMethod.POST)
    public DataRow scanLpnOrMtrlFindMnCode(@RequestBody Params param) {
        DataRow d = DataRowImpl.create();
        return wmsPdaRcvByMnVoService.scanLpnOrMtrlFindMnCode(param);
    }

    /**
     * 根据物料分发单号查询收货物料明细
     *
     */
    @RequestMapping(value = "/pdaRcv/getWmsRcvMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsRcvMtrlDt(@RequestBody Params params) {
        // Falls back to sel_doc_code only when it holds a value and doc_code is absent or empty.
        // For example, {sel_doc_code:"D1"} becomes doc_code "D1", while {doc_code:"D2",
        // sel_doc_code:"D1"} keeps "D2".
        if(params.existsAndNotEmpty("sel_doc_code")&&params.notExistsOrIsEmpty("doc_code")){
            params.setString("doc_code",params.getString("sel_doc_code"));
        }
        // The service receives the altered Params object, so the copied doc_code is the value it
        // reads.
        return wmsPdaRcvByMnVoService.getWmsRcvMtrlDt(params);
    }

}
