/*
 * Exposes the wave-management HTTP API. Every handler takes a POST whose JSON body Spring binds to
 * a Params object, passes it to one of five injected services, and returns that service's DataRow
 * or DataTable as the response body. Path prefixes group the handlers: /wmsWaveOsAnalyse queries
 * and saves waves, while /pdaWavePickByLpn, /pdaWavePickByMtrl and /pdaWaveMpPick serve three PDA
 * picking flows that share endpoint names but go to different services. /wmsMockMpData goes to the
 * mock data service. The controller keeps no state of its own. Only saveWave, generateLpnStock and
 * saveMockMp first call authorityHelper.checkUrl with the request's org_code.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.common.service.wms.wavemanage.WmsWaveOsAnalyseService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.wms.service.mockdata.WmsMockMpDataThreadService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaWaveMpPickVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaWavePickByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaWavePickByMtrlVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * wms波次管理
 *
 */
@RestController
@RequestMapping("wms/wmsWaveManage")
public class WmsWaveManageController extends BaseController {

    /**
     * Used only by saveWave, generateLpnStock and saveMockMp, each passing the action "add" and
     * the org_code read from the request body.
     */
    @Autowired
    private AuthorityHelper authorityHelper;

    @Autowired
    private WmsWaveOsAnalyseService wmsWaveOsAnalyseService;

    @Autowired
    private WmsPdaWavePickByLpnVoService wmsPdaWavePickByLpnVoService;

    @Autowired
    private WmsPdaWavePickByMtrlVoService wmsPdaWavePickByMtrlVoService;

    @Autowired
    private WmsPdaWaveMpPickVoService wmsPdaWaveMpPickVoService;

    /**
     * Backs every /wmsMockMpData endpoint, including its own getStoreList and queryWaveMn, which
     * run alongside the same-named /wmsWaveOsAnalyse endpoints served by wmsWaveOsAnalyseService.
     */
    @Autowired
    private WmsMockMpDataThreadService wmsMockMpDataThreadService;

    @RequestMapping(value = "/wmsWaveOsAnalyse/getStoreList", method = RequestMethod.POST)
    public DataTable getStoreList(@RequestBody final Params params) {
        return wmsWaveOsAnalyseService.getStoreList(params);
    }

    @RequestMapping(value = "/wmsWaveOsAnalyse/queryWaveMn", method = RequestMethod.POST)
    public DataRow queryWaveMn(@RequestBody final Params params) {
        return wmsWaveOsAnalyseService.queryWaveMn(params);
    }
    @RequestMapping(value ="/wmsWaveOsAnalyse/queryMnMtrlByMnCode",method = RequestMethod.POST)
    public DataRow queryMnMtrlByMnCode(@RequestBody final Params params){
        return wmsWaveOsAnalyseService.queryMnMtrlByMnCode(params);
    }

    @RequestMapping(value ="/wmsWaveOsAnalyse/saveWave",method = RequestMethod.POST)
    public DataRow saveWave(@RequestBody final Params params){
        // Order matters here: the permission check runs first, then checkBeforeSave, then
        // saveWave; moving saveWave earlier would let it run before the permission and validation
        // calls.
        authorityHelper.checkUrl("add", params.getString("org_code"));
        wmsWaveOsAnalyseService.checkBeforeSave(params);
        return wmsWaveOsAnalyseService.saveWave(params);
    }

    // 按箱（LPN）
    @RequestMapping(value = "/pdaWavePickByLpn/saveByLpn", method = RequestMethod.POST)
    public DataRow saveWavePickByLpn(@RequestBody final Params params) {
        // A new empty DataRow is created for each request and handed to the service, and whatever
        // DataRow the service returns is what the client receives; saveByMtrl and saveMpPick
        // follow the same pattern.
        DataRow result = DataRowImpl.create();
        return wmsPdaWavePickByLpnVoService.saveByLpn(params, result);
    }

    @RequestMapping(value = "/pdaWavePickByLpn/scanDocCodeFindWaveCode", method = RequestMethod.POST)
    public DataRow scanDocCodeFindWaveCode(@RequestBody final Params params) {
        return wmsPdaWavePickByLpnVoService.scanDocCodeFindWaveCode(params);
    }

    /**
     * Method names carry a ByLpn or ByMtrl suffix because the same endpoint exists under several
     * path prefixes in this one class, all with the same Params parameter, so Java needs distinct
     * names; clients reach them by URL, not by method name.
     */
    @RequestMapping(value = "/pdaWavePickByLpn/getWmsWaveMnDt", method = RequestMethod.POST)
    public DataRow getWmsWaveMnDtByLpn(@RequestBody final Params params) {
        return wmsPdaWavePickByLpnVoService.getWmsWaveMnDt(params);
    }

    @RequestMapping(value = "/pdaWavePickByLpn/getWmsWaveMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsWaveMtrlDtByLpn(@RequestBody final Params params) {
        return wmsPdaWavePickByLpnVoService.getWmsWaveMtrlDt(params);
    }

    /**
     * The URL says getWmsWaveLpnStockDt but the service method called is getMpLpnStockDt; the
     * /pdaWavePickByMtrl and /pdaWaveMpPick variants map the same way.
     */
    @RequestMapping(value = "/pdaWavePickByLpn/getWmsWaveLpnStockDt", method = RequestMethod.POST)
    public DataRow getWmsWaveLpnStockDt(@RequestBody final Params params) {
        return wmsPdaWavePickByLpnVoService.getMpLpnStockDt(params);
    }

    @RequestMapping(value = "/pdaWavePickByLpn/getRecommendDt", method = RequestMethod.POST)
    public DataRow getWavePickRecommendDtByLpn(@RequestBody final Params params) {
        return wmsPdaWavePickByLpnVoService.getRecommendDt(params);
    }

    @RequestMapping(value = "/pdaWavePickByLpn/getMpInfos", method = RequestMethod.POST)
    public DataRow getWaveMpInfosByLpn(@RequestBody final Params params) {
        return wmsPdaWavePickByLpnVoService.getMpInfos(params);
    }

    // 按物料
    @RequestMapping(value = "/pdaWavePickByMtrl/saveByMtrl", method = RequestMethod.POST)
    public DataRow saveWavePickByMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaWavePickByMtrlVoService.saveByMtrl(params, result);
    }

    /**
     * Only the by-material flow exposes getStoreRangeByWave, while the by-LPN flow offers
     * scanDocCodeFindWaveCode in its place.
     */
    @RequestMapping(value = "/pdaWavePickByMtrl/getStoreRangeByWave", method = RequestMethod.POST)
    public DataRow getStoreRangeByWave(@RequestBody final Params params) {
        return wmsPdaWavePickByMtrlVoService.getStoreRangeByWave(params);
    }

    @RequestMapping(value = "/pdaWavePickByMtrl/getWmsWaveMnDt", method = RequestMethod.POST)
    public DataRow getWmsWaveMnDtByMtrl(@RequestBody final Params params) {
        return wmsPdaWavePickByMtrlVoService.getWmsWaveMnDt(params);
    }

    @RequestMapping(value = "/pdaWavePickByMtrl/getWmsWaveMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsWaveMtrlDtByMtrl(@RequestBody final Params params) {
        return wmsPdaWavePickByMtrlVoService.getWmsWaveMtrlDt(params);
    }

    @RequestMapping(value = "/pdaWavePickByMtrl/getWmsWaveLpnStockDt", method = RequestMethod.POST)
    public DataRow getWmsWaveLpnStockDtByMtrl(@RequestBody final Params params) {
        return wmsPdaWavePickByMtrlVoService.getMpLpnStockDt(params);
    }

    @RequestMapping(value = "/pdaWavePickByMtrl/getRecommendDt", method = RequestMethod.POST)
    public DataRow getWavePickRecommendDtByMtrl(@RequestBody final Params params) {
        return wmsPdaWavePickByMtrlVoService.getRecommendDt(params);
    }

    @RequestMapping(value = "/pdaWavePickByMtrl/getMpInfos", method = RequestMethod.POST)
    public DataRow getWaveMpInfosByMtrl(@RequestBody final Params params) {
        return wmsPdaWavePickByMtrlVoService.getMpInfos(params);
    }

    /**
     * Unlike the LPN and material flows, the MP pick flow has no getRecommendDt or getWmsWaveMnDt
     * endpoint and adds showPickPmnMtrlMn.
     */
    @RequestMapping(value = "/pdaWaveMpPick/saveMpPick", method = RequestMethod.POST)
    public DataRow saveWaveMpPick(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return wmsPdaWaveMpPickVoService.saveMpPick(params, result);
    }

    /**
     * Mapped as scanLpnMtrlFindWaveCode but delegates to the service's scanDocCodeFindWaveCode,
     * the same method name the by-LPN service uses.
     */
    @RequestMapping(value = "/pdaWaveMpPick/scanLpnMtrlFindWaveCode", method = RequestMethod.POST)
    public DataRow scanLpnMtrlFindWaveCode(@RequestBody final Params params) {
        return wmsPdaWaveMpPickVoService.scanDocCodeFindWaveCode(params);
    }

    /**
     * This handler keeps the plain name getWmsWaveMtrlDt, which is why the LPN and material
     * variants need suffixed names.
     */
    @RequestMapping(value = "/pdaWaveMpPick/getWmsWaveMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsWaveMtrlDt(@RequestBody final Params params) {
        return wmsPdaWaveMpPickVoService.getWmsWaveMtrlDt(params);
    }

    @RequestMapping(value = "/pdaWaveMpPick/getWmsWaveLpnStockDt", method = RequestMethod.POST)
    public DataRow getWaveMpLpnStockDt(@RequestBody final Params params) {
        return wmsPdaWaveMpPickVoService.getMpLpnStockDt(params);
    }

    @RequestMapping(value = "/pdaWaveMpPick/getMpInfos", method = RequestMethod.POST)
    public DataRow getWaveMpInfosByMpPick(@RequestBody final Params params) {
        return wmsPdaWaveMpPickVoService.getMpInfos(params);
    }

    @RequestMapping(value = "/pdaWaveMpPick/showPickPmnMtrlMn", method = RequestMethod.POST)
    public DataRow showPickPmnMtrlMn(@RequestBody final Params params) {
        return wmsPdaWaveMpPickVoService.showPickPmnMtrlMn(params);
    }

    @RequestMapping(value = "/wmsMockMpData/checkStoreCode", method = RequestMethod.POST)
    public DataRow checkStoreCodeByMock(@RequestBody final Params params) {
        // Any return value of the check is discarded; the response is the same Params instance
        // that was passed in, so whatever the check writes into it is what the client receives.
        // checkMtrlCode below works the same way.
        wmsMockMpDataThreadService.checkStoreCode(params);
        return params;
    }

    @RequestMapping(value = "/wmsMockMpData/checkMtrlCode", method = RequestMethod.POST)
    public DataRow checkMtrlCodeByMock(@RequestBody final Params params) {
        wmsMockMpDataThreadService.checkMtrlCode(params);
        return params;
    }

    @RequestMapping(value = "/wmsMockMpData/getStoreList", method = RequestMethod.POST)
    public DataTable getStoreListByMock(@RequestBody final Params params) {
        return wmsMockMpDataThreadService.getStoreList(params);
    }

    @RequestMapping(value = "/wmsMockMpData/queryWaveMn", method = RequestMethod.POST)
    public DataRow queryWaveMnByMock(@RequestBody final Params params) {
        return wmsMockMpDataThreadService.queryWaveMn(params);
    }

    @RequestMapping(value = "/wmsMockMpData/generateLpnStock", method = RequestMethod.POST)
    public DataRow generateLpnStock(@RequestBody final Params params) {
        // Applies the same "add" permission check on the body's org_code as saveWave before the
        // mock stock generation runs.
        authorityHelper.checkUrl("add", params.getString("org_code"));
        return wmsMockMpDataThreadService.generateLpnStockData(params);
    }

    @RequestMapping(value = "/wmsMockMpData/saveMockMp", method = RequestMethod.POST)
    public DataRow saveMockMp(@RequestBody final Params params) {
        // Permission check precedes the mock save, mirroring generateLpnStock.
        authorityHelper.checkUrl("add", params.getString("org_code"));
        return wmsMockMpDataThreadService.saveMockMpData(params);
    }

}
