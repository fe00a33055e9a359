/*
 * Exposes the picking endpoints, all POST under wms/wmsRoManage/pdaRo, grouped by the key the
 * client supplies: LPN, material code, box code or ASN, plus creating a store-init outbound order
 * from an LPN. The LPN, material and box groups each offer the same four operations on their own
 * injected service: save, scan lookup, pull-to-check and detail query. The ASN group has all but
 * the scan lookup, and the store-init save has its own service. Save handlers create a new DataRow
 * and pass it with the Params, the others forward Params only, and every handler returns the
 * service's row unchanged. Like the receiving controller, this class does not extend
 * BaseController.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.wms.service.pdaview.WmsPdaRoByAsnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaRoByBoxVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaRoByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaRoByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaRoStoreInitByLpnVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 拣选管理
 *
 */
@RestController
@RequestMapping("wms/wmsRoManage")
public class WmsRoManageController {

    /**
     * Backs four routes: saveByLpn, scanLpnFindRo, pullToCheck and getWmsRoMtrlDt. Unlike the
     * other groups, its pull and detail routes carry no ByLpn suffix.
     */
    @Autowired
    private WmsPdaRoByLpnVoService wmsPdaRoByLpnVoService;
    @Autowired
    private WmsPdaRoByMtrlVoService wmsPdaRoByMtrlVoService;
    @Autowired
    private WmsPdaRoByBoxVoService wmsPdaRoByBoxVoService;
    @Autowired
    private WmsPdaRoByAsnVoService wmsPdaRoByAsnVoService;
    /**
     * Kept apart from the LPN picking service although both take an LPN; only saveStoreInitByLpn
     * uses it.
     */
    @Autowired
    private WmsPdaRoStoreInitByLpnVoService wmsPdaRoStoreInitByLpnVoService;


    //==========================================Lpn拣选
    /**
     * Lpn拣选
     *
     */
    @RequestMapping(value = "/pdaRo/saveByLpn", method = RequestMethod.POST)
    public DataRow savePdaRoByLpn(@RequestBody Params param) {
        // Each save builds a new row for the call and passes it with the params, so the controller
        // itself carries nothing from one request to the next.
        DataRow d = DataRowImpl.create();
        return wmsPdaRoByLpnVoService.saveByLpn(param,d);
    }

    /**
     * 扫Lpn查询拣选单信息
     *
     */
    @RequestMapping(value = "/pdaRo/scanLpnFindRo", method = RequestMethod.POST)
    public DataRow scanLpnFindRo(@RequestBody Params param) {
        // Lookup routes create no row; the service returns its own DataRow built from the params.
        return wmsPdaRoByLpnVoService.scanLpnFindRo(param);
    }

    /**
     * 待复核 拉取出库单
     *
     */
    @RequestMapping(value = "/pdaRo/pullToCheck", method = RequestMethod.POST)
    public DataRow pullToCheck(@RequestBody Params param) {
        return wmsPdaRoByLpnVoService.pullToCheck(param);
    }

    /**
     * 通过Lpn查询Lpn明细信息（拣选明细）
     *
     */
    @RequestMapping(value = "/pdaRo/getWmsRoMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsRoMtrlDt(@RequestBody Params param) {
        return wmsPdaRoByLpnVoService.getWmsRoMtrlDt(param);
    }

    /**
     * 根据lpn生成 初始化出库单
     *
     */
    @RequestMapping(value = "/pdaRo/saveStoreInitByLpn", method = RequestMethod.POST)
    public DataRow saveStoreInitByLpn(@RequestBody Params param) {
        DataRow d = DataRowImpl.create();
        // Creates its row the same way as the picking saves but sends it to the store-init
        // service.
        return wmsPdaRoStoreInitByLpnVoService.saveStoreInitByLpn(param,d);
    }


    //==========================================物料出库

    /**
     * 物料拣选
     *
     */
    @RequestMapping(value = "/pdaRo/saveByMtrl", method = RequestMethod.POST)
    public DataRow savePdaRoByMtrl(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        // Material picking mirrors the LPN flow on its own service: the save is here, and the
        // scan, pull and detail routes follow below.
        return wmsPdaRoByMtrlVoService.saveByMtrl(params,d);
    }

    /**
     * 扫描物料包装码查询拣选单信息
     *
     */
    @RequestMapping(value = "/pdaRo/scanMtrlFindRo", method = RequestMethod.POST)
    public DataRow scanMtrlFindRo(@RequestBody Params param) {
        return wmsPdaRoByMtrlVoService.scanMtrlFindRo(param);
    }

    /**
     * 物料拣选 拉取出库单
     *
     */
    @RequestMapping(value = "/pdaRo/pullToCheckByMtrl", method = RequestMethod.POST)
    public DataRow pullToCheckByMtrl(@RequestBody Params param) {
        return wmsPdaRoByMtrlVoService.pullToCheckByMtrl(param);
    }

    /**
     * 通过物料条码查询物料条码信息
     *
     */
    @RequestMapping(value = "/pdaRo/getWmsRoMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getWmsRoMtrlDtByMtrl(@RequestBody Params param) {
        return wmsPdaRoByMtrlVoService.getWmsRoMtrlDtByMtrl(param);
    }


    //==========================================装箱出库

    /**
     * 装箱出库拣选
     *
     */
    @RequestMapping(value = "/pdaRo/saveByBox", method = RequestMethod.POST)
    public DataRow savePdaRoByBox(@RequestBody Params param) {
        DataRow d = DataRowImpl.create();
        // The full route is POST wms/wmsRoManage/pdaRo/saveByBox. Every route in this class shares
        // the pdaRo prefix, so the method-level suffixes must stay unique or Spring rejects the
        // ambiguous mapping at startup.
        return wmsPdaRoByBoxVoService.saveByBox(param,d);
    }

    /**
     * 扫描箱码查询拣选单信息
     *
     */
    @RequestMapping(value = "/pdaRo/scanBoxFindRo", method = RequestMethod.POST)
    public DataRow scanBoxFindRo(@RequestBody Params param) {
        return wmsPdaRoByBoxVoService.scanBoxFindRo(param);
    }

    /**
     * 装箱出库 拉取出库单
     *
     */
    @RequestMapping(value = "/pdaRo/pullToCheckByBox", method = RequestMethod.POST)
    public DataRow pullToCheckByBox(@RequestBody Params param) {
        return wmsPdaRoByBoxVoService.pullToCheckByBox(param);
    }

    /**
     * 通过箱码条码查询箱码条码信息
     *
     */
    @RequestMapping(value = "/pdaRo/getWmsRoMtrlDtByBox", method = RequestMethod.POST)
    public DataRow getWmsRoMtrlDtByBox(@RequestBody Params param) {
        return wmsPdaRoByBoxVoService.getWmsRoMtrlDtByBox(param);
    }


    //==========================================ASN出库

    /**
     * ASN出库拣选
     *
     */
    @RequestMapping(value = "/pdaRo/saveByAsn", method = RequestMethod.POST)
    public DataRow savePdaRoByAsn(@RequestBody Params param) {
        DataRow d = DataRowImpl.create();
        // ASN picking has save, pull and detail routes on its service but no scan lookup.
        return wmsPdaRoByAsnVoService.saveByAsn(param,d);
    }

    /**
     * ASN出库 拉取出库单
     *
     */
    @RequestMapping(value = "/pdaRo/pullToCheckByAsn", method = RequestMethod.POST)
    public DataRow pullToCheckByAsn(@RequestBody Params param) {
        return wmsPdaRoByAsnVoService.pullToCheckByAsn(param);
    }

    /**
     * 通过ASN查询ASN信息
     *
     */
    @RequestMapping(value = "/pdaRo/getWmsRoMtrlDtByAsn", method = RequestMethod.POST)
    public DataRow getWmsRoMtrlDtByAsn(@RequestBody Params param) {
        return wmsPdaRoByAsnVoService.getWmsRoMtrlDtByAsn(param);
    }


}
