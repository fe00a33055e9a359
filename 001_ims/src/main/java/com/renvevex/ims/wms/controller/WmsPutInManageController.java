/*
 * Exposes the put-away endpoints, all POST under wms/wmsPutInManage, for binding LPNs, materials
 * or lot numbers to storage locations, changing locations, binding and unbinding empty LPNs,
 * turning location lights on and off, and the CTU, inspection, induct-shelf and smart-tower bind
 * flows. Each handler forwards the request body, deserialized into Params, to one injected service
 * and returns that service's DataRow unchanged. Handlers whose service method takes a result row
 * create one with DataRowImpl.create() and pass it as the second argument, while the rest pass
 * Params alone. The controller holds no state of its own beyond the injected service references,
 * which Spring shares across requests.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.wms.service.pdaview.WmsPdaCtuStorelocBindByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaEmptyLpnStorelocBindVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaEmptyLpnStorelocUnbindVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaInductShelfStorelocBindByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaInspectLocBindByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaInspectLocBindByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaLightStorelocBindVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSmartTowerStorelocBindByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStorelocBindByLotnoVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStorelocBindByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStorelocBindByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStorelocChangeByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStorelocChangeByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaStorelocChangeByStorelocVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 上架管理
 *
 */
@RestController
@RequestMapping("wms/wmsPutInManage")
public class WmsPutInManageController extends BaseController {

    @Autowired
    private WmsPdaStorelocBindByLpnVoService wmsPdaStorelocBindByLpnVoService;

    /**
     * Serves two routes: saveByMtrl and the queryLpnStockByMtrl lookup.
     */
    @Autowired
    private WmsPdaStorelocBindByMtrlVoService wmsPdaStorelocBindByMtrlVoService;

    @Autowired
    private WmsPdaStorelocBindByLotnoVoService wmsPdaStorelocBindByLotnoVoService;

    /**
     * Serves both the CTU LPN bind save and the ctuPreSched lookup.
     */
    @Autowired
    private WmsPdaCtuStorelocBindByLpnVoService wmsPdaCtuStorelocBindByLpnVoService;

    @Autowired
    private WmsPdaStorelocChangeByLpnVoService wmsPdaStorelocChangeByLpnVoService;

    /**
     * Also serves queryLpnStockByStoreloc, even though that route sits beside saveByStoreloc,
     * which uses the separate storeloc-change service below.
     */
    @Autowired
    private WmsPdaStorelocChangeByMtrlVoService wmsPdaStorelocChangeByMtrlVoService;

    @Autowired
    private WmsPdaStorelocChangeByStorelocVoService wmsPdaStorelocChangeByStorelocVoService;

    @Autowired
    private WmsPdaInspectLocBindByLpnVoService wmsPdaInspectLocBindByLpnVoService;

    /**
     * Serves saveByMtrl under pdaInspectLocBind and the queryStayBindMtrlDetail lookup.
     */
    @Autowired
    private WmsPdaInspectLocBindByMtrlVoService wmsPdaInspectLocBindByMtrlVoService;

    @Autowired
    private WmsPdaEmptyLpnStorelocUnbindVoService wmsPdaEmptyLpnStorelocUnbindVoService;

    @Autowired
    private WmsPdaEmptyLpnStorelocBindVoService wmsPdaEmptyLpnStorelocBindVoService;

    /**
     * Serves three routes: the LPN save plus closeLightForStoreLoc and onLightForStoreLoc, which
     * take only the params.
     */
    @Autowired
    private WmsPdaLightStorelocBindVoService wmsPdaLightStorelocBindVoService;

    /**
     * Backs the whole smart-tower group: saveByLpn, queryTowerExcuteInfo and cancelStorelocBind.
     */
    @Autowired
    private WmsPdaSmartTowerStorelocBindByLpnVoService wmsPdaSmartTowerStorelocBindByLpnVoService;

    /**
     * The field name omits ByLpn, but its type is the by-LPN induct-shelf service, and only
     * inductShelfStorelocBind uses it.
     */
    @Autowired
    private WmsPdaInductShelfStorelocBindByLpnVoService wmsPdaInductShelfStorelocBindVoService;

    //==========================================上架
    /**
     * Lpn绑定货位
     *
     */
    @RequestMapping(value = "/pdaStorelocBind/saveByLpn", method = RequestMethod.POST)
    public DataRow storelocBindByLpn(@RequestBody Params params) {
        // The full route is POST wms/wmsPutInManage/pdaStorelocBind/saveByLpn. A new row is made
        // for this request and handed to the service with the params, and the handler returns
        // whatever row the service returns, so the service decides the response content.
        DataRow d = DataRowImpl.create();
        return wmsPdaStorelocBindByLpnVoService.storelocBindByLpn(params, d);
    }

    /**
     * 物料绑定货位
     *
     */
    @RequestMapping(value = "/pdaStorelocBind/saveByMtrl", method = RequestMethod.POST)
    public DataRow storelocBindByMtrl(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        return wmsPdaStorelocBindByMtrlVoService.storelocBindByMtrl(params, d);
    }

    /**
     * 选择物料拦车查询lpn切换货位
     *
     */
    @RequestMapping(value = "/pdaStorelocBind/queryLpnStockByMtrl", method = RequestMethod.POST)
    public DataRow queryLpnStockByMtrl(@RequestBody Params param) {
        // Lookup routes create no row here; the service builds the returned DataRow from the
        // params alone.
        return wmsPdaStorelocBindByMtrlVoService.queryLpnStockByMtrl(param);
    }

    /**
     * 批号绑定货位
     *
     */
    @RequestMapping(value = "/pdaStorelocBind/saveByLotno", method = RequestMethod.POST)
    public DataRow storelocBindByLotno(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        return wmsPdaStorelocBindByLotnoVoService.storelocBindByLotno(params, d);
    }


    //==========================================立库上架
    /**
     * 立库Lpn绑定货位
     *
     */
    @RequestMapping(value = "/pdaCtuStorelocBind/saveByLpn", method = RequestMethod.POST)
    public DataRow ctuStorelocBindByLpn(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        // Route POST wms/wmsPutInManage/pdaCtuStorelocBind/saveByLpn, with the same row-passing
        // pattern on the CTU service.
        return wmsPdaCtuStorelocBindByLpnVoService.ctuStorelocBindByLpn(params, d);
    }

    /**
     * 扫描立库设备查询预上架
     *
     */
    @RequestMapping(value = "/pdaCtuStorelocBind/ctuPreSched", method = RequestMethod.POST)
    public DataRow ctuPreSched(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        return wmsPdaCtuStorelocBindByLpnVoService.ctuPreSched(params);
    }

    //==========================================货位切换
    /**
     * Lpn货位切换
     *
     */
    @RequestMapping(value = "/pdaStorelocChange/saveByLpn", method = RequestMethod.POST)
    public DataRow storelocChangeByLpn(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        // Location change by LPN has its own service, distinct from the LPN bind service used by
        // pdaStorelocBind/saveByLpn.
        return wmsPdaStorelocChangeByLpnVoService.storelocChangeByLpn(params, d);
    }

    /**
     * 物料货位切换
     *
     */
    @RequestMapping(value = "/pdaStorelocChange/saveByMtrl", method = RequestMethod.POST)
    public DataRow storelocChangeByMtrl(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        return wmsPdaStorelocChangeByMtrlVoService.storelocChangeByMtrl(params, d);
    }

    /**
     * 根据货位查询库存
     *
     */
    @RequestMapping(value = "/pdaStorelocChange/queryLpnStockByStoreloc", method = RequestMethod.POST)
    public DataRow queryLpnStockByStoreloc(@RequestBody Params params) {
        // Answered by the material-change service's by-location query, not by the storeloc-change
        // service that handles saveByStoreloc.
        return wmsPdaStorelocChangeByMtrlVoService.queryLpnStockByStorelocForChangeByMtrl(params);
    }

    /**
     * 货位切换
     *
     */
    @RequestMapping(value = "/pdaStorelocChange/saveByStoreloc", method = RequestMethod.POST)
    public DataRow storelocChangeByStoreloc(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        // Delegates to the storeloc-change service, whose only use in this controller is this
        // save.
        return wmsPdaStorelocChangeByStorelocVoService.storelocChangeByStoreloc(params, d);
    }



    //==========================================空托盘解绑货位、绑定

    /**
     * 空托盘绑定货位解绑（立库）
     *
     */
    @RequestMapping(value = "/pdaEmptyLpnStorelocUnbind/unbindByLpn", method = RequestMethod.POST)
    public DataRow emptyLpnStorelocUnbindByLpn(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        // Unbind and bind use two different services and two routes; nothing here ties a bind call
        // to an earlier unbind.
        return wmsPdaEmptyLpnStorelocUnbindVoService.unbindByLpn(params, d);
    }

    /**
     * 空托盘绑定货位（立库）
     *
     */
    @RequestMapping(value = "/pdaEmptyLpnStorelocBind/bindByLpn", method = RequestMethod.POST)
    public DataRow emptyLpnStorelocBindByLpn(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        return wmsPdaEmptyLpnStorelocBindVoService.bindByLpn(params, d);
    }

    //==========================================待检库上架
    /**
     * Lpn绑定待检库货位
     *
     */
    @RequestMapping(value = "/pdaInspectLocBind/saveByLpn", method = RequestMethod.POST)
    public DataRow inspectLocBindByLpn(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        // Inspection-area binding by LPN goes to its own service; the route differs from the plain
        // bind only by the pdaInspectLocBind prefix.
        return wmsPdaInspectLocBindByLpnVoService.inspectLocBindByLpn(params, d);
    }

    /**
     * 物料绑定待检库货位
     *
     */
    @RequestMapping(value = "/pdaInspectLocBind/saveByMtrl", method = RequestMethod.POST)
    public DataRow inspectLocBindByMtrl(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        // The material service here also answers queryStayBindMtrlDetail, which takes only params.
        return wmsPdaInspectLocBindByMtrlVoService.inspectLocBindByMtrl(params, d);
    }

    /**
     * 物料绑定待检库货位，查询未待绑定的物料明细
     *
     */
    @RequestMapping(value = "/pdaInspectLocBind/queryStayBindMtrlDetail", method = RequestMethod.POST)
    public DataRow queryStayBindMtrlDetail(@RequestBody Params params) {
        return wmsPdaInspectLocBindByMtrlVoService.queryStayBindMtrlDetail(params);
    }

    //==========================================亮灯货位上架

    /**
     * 亮灯货位绑定
     *
     */
    @RequestMapping(value = "/pdaLightStorelocBind/saveByLpn", method = RequestMethod.POST)
    public DataRow lightStorelocBind(@RequestBody Params param) {
        DataRow d = DataRowImpl.create();
        // The Java method is lightStorelocBind, but the route and the service method are both
        // saveByLpn.
        return wmsPdaLightStorelocBindVoService.saveByLpn(param, d);
    }

    /**
     * 按货位亮灯关闭亮灯灯带
     *
     */
    @RequestMapping(value = "/pdaLightStorelocBind/closeLightForStoreLoc", method = RequestMethod.POST)
    public DataRow wmsCloseLightForStoreLoc(@RequestBody Params params) {
        // Close and on share the light service and pass only params, so they create no row.
        return wmsPdaLightStorelocBindVoService.wmsCloseLightForStoreLoc(params);
    }

    /**
     * 按货位亮灯开启亮灯灯带
     *
     */
    @RequestMapping(value = "/pdaLightStorelocBind/onLightForStoreLoc", method = RequestMethod.POST)
    public DataRow wmsOnLightForStoreLoc(@RequestBody Params params) {
        return wmsPdaLightStorelocBindVoService.wmsOnLightForStoreLoc(params);
    }

    //==========================================感应货架上架

    /**
     * 感应货架绑定货位
     *
     */
    @RequestMapping(value = "/pdaInductShelfStorelocBind/saveByLpn", method = RequestMethod.POST)
    public DataRow inductShelfStorelocBind(@RequestBody Params param) {
        DataRow d = DataRowImpl.create();
        // Calls saveByLpn on the induct-shelf service held in the field without the ByLpn suffix.
        return wmsPdaInductShelfStorelocBindVoService.saveByLpn(param, d);
    }

    //==========================================智能堆垛机上架

    /**
     * 智能堆垛机Lpn绑定货位
     *
     */
    @RequestMapping(value = "/pdaSmartTowerStorelocBind/saveByLpn", method = RequestMethod.POST)
    public DataRow smartTowerStorelocBindByLpn(@RequestBody Params params) {
        DataRow d = DataRowImpl.create();
        // Only this tower route creates a result row; the task query and cancel routes below pass
        // params alone.
        return wmsPdaSmartTowerStorelocBindByLpnVoService.saveByLpn(params, d);
    }

    /**
     * 查询智能堆垛机上架正在执行的任务
     *
     */
    @RequestMapping(value = "/pdaSmartTowerStorelocBind/queryTowerExcuteInfo", method = RequestMethod.POST)
    public DataRow queryTowerExcuteInfo(@RequestBody Params params) {
        return wmsPdaSmartTowerStorelocBindByLpnVoService.queryTowerExcuteInfo(params);
    }

    /**
     * 堆垛机上架取消绑定货位
     *
     */
    @RequestMapping(value = "/pdaSmartTowerStorelocBind/cancelStorelocBind", method = RequestMethod.POST)
    public DataRow wmsCancelStorelocBind(@RequestBody Params params) {
        // Cancel is served by the same tower service as the save, so both go through one injected
        // instance.
        return wmsPdaSmartTowerStorelocBindByLpnVoService.wmsCancelStorelocBind(params);
    }

}
