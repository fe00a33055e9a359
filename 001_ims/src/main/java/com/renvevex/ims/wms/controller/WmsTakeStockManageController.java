/*
 * Serves the PDA stock-count screens as POST endpoints under wms/wmsTakeStockManage. Each endpoint
 * binds the JSON body to Params and returns a DataRow. The endpoints fall into initial-count
 * (pdaTsInit) and replay-count (pdaTsReplay) groups, and each group can save or query by LPN, by
 * pack or by material lot; there are also a refresh for each group, a light-off sender and
 * single-LPN counting. Save handlers make a fresh empty DataRow for each request and pass it with
 * the params to the matching service, then return whatever the service returns. Query and refresh
 * handlers pass only the params. The controller keeps no state of its own beyond its injected
 * services, so it imposes no order between query, save and refresh calls.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsInitByLpnService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsReplayByLpnService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.wms.service.pdaview.WmsPdaTsInitByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaTsInitByMtrlLotVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaTsInitByPackVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaTsReplayByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaTsReplayByMtrlLotVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaTsReplayByPackVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaTsSingleLpnVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The type Wms take stock manage controller.
 */
@RestController
@RequestMapping("wms/wmsTakeStockManage")
public class WmsTakeStockManageController extends BaseController {
    /**
     * Initial-count LPN service from the common package. It serves only the LPN material query and
     * the light-off call; LPN saving goes through wmsPdaTsInitByLpnVoService instead.
     */
    @Autowired
    private WmsTsInitByLpnService wmsInitTsByLpnService;

    @Autowired
    private WmsPdaTsInitByLpnVoService    wmsPdaTsInitByLpnVoService;

    @Autowired
    private WmsPdaTsInitByPackVoService   wmsPdaTsInitByPackVoService;

    @Autowired
    private WmsPdaTsInitByMtrlLotVoService wmsPdaTsInitByMtrlLotVoService;

    /**
     * Replay LPN service from the common package, used only by queryTsReplayMtrl. Replay saving
     * and refreshing use wmsPdaTsReplayByLpnVoService.
     */
    @Autowired
    private WmsTsReplayByLpnService       wmsTsReplayByLpnService;

    @Autowired
    private WmsPdaTsReplayByLpnVoService wmsPdaTsReplayByLpnVoService;

    @Autowired
    private WmsPdaTsReplayByPackVoService  wmsPdaTsReplayByPackVoService;

    @Autowired
    private WmsPdaTsReplayByMtrlLotVoService wmsPdaTsReplayByMtrlLotVoService;

    /**
     * Backs the single-LPN counting endpoint, the only endpoint under pdaTs that does not go
     * through wmsInitTsByLpnService.
     */
    @Autowired
    private WmsPdaTsSingleLpnVoService     wmsPdaTsSingleLpnVoService;

    /**
     * 盘点清点方式，按lpn清点 保存
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsInit/saveByLpn", method = RequestMethod.POST)
    public DataRow tsInitByLpn(@RequestBody final Params params) {
        // A new empty row per request means nothing carries over between calls. It goes to the
        // service with params, and the row the service returns becomes the response body, whether
        // or not it is this same object.
        DataRow result = DataRowImpl.create();
        return wmsPdaTsInitByLpnVoService.tsInitByLpn(params,result);
    }

    /**
     * 盘点清点方式，按lpn清点查询
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsInit/queryTsMtrl", method = RequestMethod.POST)
    public DataRow queryTsInitMtrl(@RequestBody final Params params) {
        // Unlike the pack and lot queries, the LPN query bypasses the Vo service that saves LPN
        // counts and calls the common service's table query directly.
        return wmsInitTsByLpnService.queryTsInitMtrlTable(params);
    }

    /***
     * 盘点清点 清点信息刷新
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsInit/refreshTsInfo", method = RequestMethod.POST)
    public DataRow tsInitRefreshInfo(@RequestBody final Params params){
        // Refresh for the initial count always goes through the LPN Vo service, even when the
        // count was saved by pack or by lot, because this controller has no pack- or lot-specific
        // refresh endpoint.
        return wmsPdaTsInitByLpnVoService.refreshTsInfo(params);
    }

    /**
     * 盘点清点方式，按包装清点 保存
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsInit/saveByPack", method = RequestMethod.POST)
    public DataRow tsInitByPack(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Same save pattern as the LPN save: an empty result row plus the request params, with the
        // service's return value sent back unchanged.
        return wmsPdaTsInitByPackVoService.tsInitByPack(params,result);
    }

    /**
     * 盘点清点方式，按包装清点 查询
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsInit/queryTsMtrlByPack", method = RequestMethod.POST)
    public DataRow queryTsMtrlByPack(@RequestBody final Params params) {
        return wmsPdaTsInitByPackVoService.queryTsInitMtrlByPack(params);
    }

    /**
     * 盘点清点方式，按物料批次清点保存
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsInit/saveByMtrlLot", method = RequestMethod.POST)
    public DataRow tsInitByMtrlLot(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaTsInitByMtrlLotVoService.tsInitByMtrlLot(params,result);
    }

    /**
     * 盘点清点方式，按物料批次清点查询
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsInit/queryTsMtrlByMtrlLot", method = RequestMethod.POST)
    public DataRow queryTsInitMtrlByMtrlLot(@RequestBody final Params params) {
        // The replay lot query further down calls a method of the same name, queryTsMtrlByMtrlLot,
        // but on the replay lot service, so the two are easy to mix up when editing.
        return wmsPdaTsInitByMtrlLotVoService.queryTsMtrlByMtrlLot(params);
    }

    /**
     * 按匹配条码清点: 保存
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsReplay/saveByLpn", method = RequestMethod.POST)
    public DataRow tsReplayByLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaTsReplayByLpnVoService.tsReplayByLpn(params,result);
    }

    /**
     * 按匹配条码清点: 查询匹配条码信息，和lpn对应
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsReplay/queryTsMtrl", method = RequestMethod.POST)
    public DataRow queryTsReplayMtrl(@RequestBody final Params params) {
        // Mirrors queryTsInitMtrl: the replay LPN query also goes to the common-package service
        // rather than the Vo service that handles replay saving.
        return wmsTsReplayByLpnService.queryTsReplayMtrlTable(params);
    }

    /**
     * 按包装清点: 保存
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsReplay/saveByPack", method = RequestMethod.POST)
    public DataRow tsReplayByPack(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaTsReplayByPackVoService.tsReplayByPack(params,result);
    }

    /**
     * 按包装清点: 查询包装条码信息，和lpn对应
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsReplay/queryTsMtrlByPack", method = RequestMethod.POST)
    public DataRow queryTsReplayMtrlByPack(@RequestBody final Params params) {
        return wmsPdaTsReplayByPackVoService.queryTsReplayMtrlByPack(params);
    }

    /**
     * 按物料批号清点: 保存
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsReplay/saveByMtrlLot", method = RequestMethod.POST)
    public DataRow tsReplayByMtrlLot(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaTsReplayByMtrlLotVoService.tsReplayByMtrlLot(params,result);
    }

    /**
     * 按物料批号清点: 查询物料批次信息，和lpn和包装条码对应
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsReplay/queryTsMtrlByMtrlLot", method = RequestMethod.POST)
    public DataRow queryTsReplayMtrlByMtrlLot(@RequestBody final Params params) {
        return wmsPdaTsReplayByMtrlLotVoService.queryTsMtrlByMtrlLot(params);
    }

    /***
     * 盘点复盘 清点信息刷新
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTsReplay/refreshTsInfo", method = RequestMethod.POST)
    public DataRow tsReplayRefreshInfo(@RequestBody final Params params){
        // Like the initial-count refresh, every replay mode refreshes through the LPN Vo service.
        return wmsPdaTsReplayByLpnVoService.refreshTsInfo(params);
    }

    /**
     * 发送灭灯数据.
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTs/sendLightOffApi", method = RequestMethod.POST)
    public DataRow sendLightOffApi(@RequestBody final Params params) {
        // Mutates the caller's params in place before the service sees them: rude_model is forced
        // to "y" and any mtrl_code the client sent is dropped. The service therefore never
        // receives a client-supplied material code.
        params.setString("rude_model","y");
        params.remove("mtrl_code");
        wmsInitTsByLpnService.sendLightOffApi(params);
        // Returns the mutated request params rather than a fresh row. The client gets back its own
        // fields with rude_model set and mtrl_code removed, plus anything the service wrote into
        // params.
        return params;
    }

    /**
     * 单包盘点
     *
     * @param params 请求参数
     * @return DataRow data row
     */
    @RequestMapping(value = "/pdaTs/wmsPdaTsSingleLpn", method = RequestMethod.POST)
    public DataRow wmsPdaSingleLpnCounting(@RequestBody final Params params) {
        // Follows the save pattern: a fresh empty row and the params go to the single-LPN service,
        // and its return value is the response.
        DataRow result = DataRowImpl.create();
        return wmsPdaTsSingleLpnVoService.singleLpnCounting(params,result);
    }

}
