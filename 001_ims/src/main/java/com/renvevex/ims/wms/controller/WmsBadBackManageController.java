/*
 * Exposes the PDA bad-return endpoints under wms/wmsBadBackManage as POST handlers. Each handler
 * reads the JSON body into Params, passes it to one injected service and returns whatever DataRow
 * that service yields. Routes fall under three prefixes, pdaBadBack, pdaBadBackConfirm and
 * pdaBadBackNoBill, and each prefix has a by-LPN and a by-material save. Each save handler first
 * creates an empty DataRow and passes it along with the params. The query handlers pass only the
 * params and let the service build the result. The controller keeps no state beyond its injected
 * services, so handlers do not rely on one another or on call order.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlByLpnService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.wms.service.pdaview.WmsPdaBadBackByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaBadBackByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaBadBackConfirmByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaBadBackConfirmByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaBadBackNoBillByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaBadBackNoBillByMtrlVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The prefix has no leading slash, but Spring still joins it to each method path, giving full
 * routes such as wms/wmsBadBackManage/pdaBadBack/saveByLpn.
 */
@RestController
@RequestMapping("wms/wmsBadBackManage")
public class WmsBadBackManageController extends BaseController {

    /**
     * Backs all three pdaBadBack LPN routes: the save and both scan listings (auxiliary box and
     * master pack).
     */
    @Autowired
    private WmsPdaBadBackByLpnVoService wmsPdaBadBackByLpnVoService;

    /**
     * Backs all three pdaBadBack material-barcode routes: the save and the two material listings.
     */
    @Autowired
    private WmsPdaBadBackByMtrlVoService wmsPdaBadBackByMtrlVoService;

    @Autowired
    private WmsPdaBadBackConfirmByLpnVoService wmsPdaBadBackConfirmByLpnVoService;

    @Autowired
    private WmsPdaBadBackConfirmByMtrlVoService wmsPdaBadBackConfirmByMtrlVoService;

    /**
     * Only the no-bill LPN save uses this service; the no-bill LPN listing goes through
     * WmsBackMtrlByLpnService instead.
     */
    @Autowired
    private WmsPdaBadBackNoBillByLpnVoService wmsPdaBadBackNoBillByLpnVoService;

    @Autowired
    private WmsPdaBadBackNoBillByMtrlVoService wmsPdaBadBackNoBillByMtrlVoService;
    //PDA端辅料不良退的提交
    @RequestMapping(value = "/pdaBadBack/saveByLpn", method = RequestMethod.POST)
    public DataRow badBackSaveByLpn(@RequestBody final Params params) {
        // The response body is the service's return value, not this variable, so the service
        // decides what the client receives.
        DataRow result = DataRowImpl.create();
        return wmsPdaBadBackByLpnVoService.saveByLpn(params, result);
    }

    //PDA端辅料不良退扫描mn_lpn查看 辅料箱内物料清单
    @RequestMapping(value = "/pdaBadBack/queryAuxMtrlDtByLpn", method = RequestMethod.POST)
    public DataRow badBackQueryAuxMtrlDtByLpn(@RequestBody final Params params) {
        // Query handlers build no result row; the service creates and returns its own DataRow.
        return wmsPdaBadBackByLpnVoService.showAuxMtrlDtTable(params);
    }

    //PDA端辅料不良退扫描mn_lpn查看 主包装箱内已包含的物料清单
    @RequestMapping(value = "/pdaBadBack/queryPackMtrlDtByLpn", method = RequestMethod.POST)
    public DataRow badBackQueryPackMtrlDt(@RequestBody final Params params) {
        return wmsPdaBadBackByLpnVoService.showPackMtrlDtTable(params);
    }

    //PDA端物料不良退的提交
    @RequestMapping(value = "/pdaBadBack/saveByMtrl", method = RequestMethod.POST)
    public DataRow badBackSaveByMtrl(@RequestBody final Params params) {
        // A new empty DataRow is created for each request, so nothing carries over between calls.
        DataRow result = DataRowImpl.create();
        return wmsPdaBadBackByMtrlVoService.saveByMtrl(params, result);
    }

    //PDA端扫描物料条码，查看各辅料DS的物料数量
    @RequestMapping(value = "/pdaBadBack/queryAuxMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow badBackQueryBadMtrlDtByMtrl(@RequestBody final Params params) {
        // This calls the same method name as the LPN query, showAuxMtrlDtTable, but on the
        // by-material service.
        return wmsPdaBadBackByMtrlVoService.showAuxMtrlDtTable(params);
    }

    //PDA端扫描物料条码，查看物料退回工单备料信息
    @RequestMapping(value = "/pdaBadBack/queryBackMtrlDtByMtrlLotno", method = RequestMethod.POST)
    public DataRow badBackQueryBackMtrlDtByMtrlLotno(@RequestBody final Params params) {
        return wmsPdaBadBackByMtrlVoService.showBackMtrlDtTable(params);
    }

    //pda辅料不良退确认
    @RequestMapping(value = "/pdaBadBackConfirm/saveByLpn", method = RequestMethod.POST)
    public DataRow badBackConfirmSaveByLpn(@RequestBody final Params params) {
        // This confirmation save goes to the confirm service, not the pdaBadBack service, even
        // though both expose saveByLpn(params, result).
        DataRow result = DataRowImpl.create();
        return wmsPdaBadBackConfirmByLpnVoService.saveByLpn(params, result);
    }
    /**
     * This confirm-flow LPN scan has no pdaBadBack or no-bill counterpart, and it returns the
     * service's DataRow unchanged.
     */
    @RequestMapping(value = "/pdaBadBackConfirm/scanLpnFindAux", method = RequestMethod.POST)
    public DataRow scanLpnFindAux(@RequestBody final Params params) {
        return wmsPdaBadBackConfirmByLpnVoService.scanLpnFindAux(params);
    }
    //    PDA端，辅料箱不良退回确认--扫描辅料箱，查看物料清单
    @RequestMapping(value = "/pdaBadBackConfirm/queryAuxMtrlDtByLpn", method = RequestMethod.POST)
    public DataRow badBackConfirmQueryMtrlDtByLpn(@RequestBody final Params params) {
        return wmsPdaBadBackConfirmByLpnVoService.showAuxMtrlDtTable(params);
    }
    //pda辅料不良退，查看master_lpn对应的DT表 已有的物料
    @RequestMapping(value = "/pdaBadBackConfirm/queryPackMtrlDtByLpn", method = RequestMethod.POST)
    public DataRow badBackConfirmQueryPackMtrlDt(@RequestBody final Params params) {
        return wmsPdaBadBackConfirmByLpnVoService.showPackMtrlDtTable(params);
    }
    //PDA端物料不良退确认
    @RequestMapping(value = "/pdaBadBackConfirm/saveByMtrl", method = RequestMethod.POST)
    public DataRow badBackConfirmSaveByMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaBadBackConfirmByMtrlVoService.saveByMtrl(params, result);
    }

    //PDA端扫描物料条码，查看各辅料DS的物料数量
    @RequestMapping(value = "/pdaBadBackConfirm/queryAuxMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow badBackConfirmQueryMtrlDtByMtrl(@RequestBody final Params params) {
        return wmsPdaBadBackConfirmByMtrlVoService.showAuxMtrlDtTable(params);
    }

//    PDA端物料不良退回确认，扫描物料条码，展示所在辅料箱内的其他物料
    @RequestMapping(value = "/pdaBadBackConfirm/queryBackMtrlByMtrl", method = RequestMethod.POST)
    public DataRow queryBadBackConfirmMtrlByMtrl(@RequestBody final Params params) {
        // The path says queryBackMtrlByMtrl, but the service method called is showMtrlDtTable.
        return wmsPdaBadBackConfirmByMtrlVoService.showMtrlDtTable(params);
    }

    @RequestMapping(value = "/pdaBadBackNoBill/saveByLpn", method = RequestMethod.POST)
    public DataRow savePdaBadBackNoBillByLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaBadBackNoBillByLpnVoService.saveByLpn(params, result);
    }

    //    pda无单辅料不良退--扫描mn_lpn，查看指定领料器列表
    @Autowired
    private WmsBackMtrlByLpnService wmsBackMtrlByLpnService;
    /**
     * Unlike the other handlers, this one delegates to a common-package service, not a pdaview
     * one, and its field is declared just above instead of with the others.
     */
    @RequestMapping(value = "/pdaBadBackNoBill/queryBackMtrlDsLpn", method = RequestMethod.POST)
    public DataRow queryBadBackNoBillMtrlDsLpn(@RequestBody final Params params) {
        // Holding the result in a local first behaves the same as returning the call directly.
        DataRow result = wmsBackMtrlByLpnService.queryBackMtrlDsLpnTable(params);
        return result;
    }

    @RequestMapping(value = "/pdaBadBackNoBill/saveByMtrl", method = RequestMethod.POST)
    public DataRow savePdaBadBackNoBillByMtrl(@RequestBody final Params params) {
        // Uses the same create-then-delegate pattern as the other saves, on the no-bill material
        // service.
        DataRow result = DataRowImpl.create();
        return wmsPdaBadBackNoBillByMtrlVoService.saveByMtrl(params, result);
    }

    //    pda无单物料不良退--扫描物料
    @RequestMapping(value = "/pdaBadBackNoBill/queryBackMtrlByMtrl", method = RequestMethod.POST)
    public DataRow queryBadBackNoBillMtrlByMtrl(@RequestBody final Params params) {
        return wmsPdaBadBackNoBillByMtrlVoService.showMtrlDtTable(params);
    }
}
