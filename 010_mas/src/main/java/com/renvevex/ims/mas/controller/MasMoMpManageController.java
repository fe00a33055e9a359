/*
 * Exposes POST endpoints under mas/masMoMpManage that bind a JSON body to Params and hand it
 * unchanged to one of eight injected services, returning that service's DataRow as the response
 * body. The services come in four families, First, Whole, LowWarn and Diff. Each family has a
 * ByLpn and a ByMtrl variant, and every variant is reached through the same five calls: a save,
 * getMpMnMtrlDt, getMpLpnStockDt, getRecommendDt and getMpInfos. Save endpoints also pass a
 * DataRow from DataRowImpl.create() for the service to use, while the four query endpoints pass
 * only the parameters. The controller keeps no state of its own and does no checks, so any
 * required keys, and any order between the query and save steps, are up to the services.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasDiffByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasDiffByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasFirstByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasFirstByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasLowWarnByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasLowWarnByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasWholeByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasWholeByMtrlVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 描述：  上架 补货 后台任务 Controller
 */
@RestController
@RequestMapping("mas/masMoMpManage")
public class MasMoMpManageController {
    @Autowired
    private MasPdaMoMpForMasFirstByLpnVoService masPdaMoMpForMasFirstByLpnVoService;
    @Autowired
    private MasPdaMoMpForMasFirstByMtrlVoService masPdaMoMpForMasFirstByMtrlVoService;
    @Autowired
    private MasPdaMoMpForMasWholeByLpnVoService masPdaMoMpForMasWholeByLpnVoService;
    @Autowired
    private MasPdaMoMpForMasWholeByMtrlVoService masPdaMoMpForMasWholeByMtrlVoService;
    @Autowired
    private MasPdaMoMpForMasLowWarnByLpnVoService masPdaMoMpForMasLowWarnByLpnVoService;
    @Autowired
    private MasPdaMoMpForMasLowWarnByMtrlVoService masPdaMoMpForMasLowWarnByMtrlVoService;
    @Autowired
    private MasPdaMoMpForMasDiffByLpnVoService masPdaMoMpForMasDiffByLpnVoService;
    @Autowired
    private MasPdaMoMpForMasDiffByMtrlVoService masPdaMoMpForMasDiffByMtrlVoService;

    /**
     * Lpn save for the First family: the controller calls DataRowImpl.create() on every request
     * and passes the result with the body, then returns the service's own return value, so the
     * response is whatever the service hands back rather than necessarily that row.
     */
    @RequestMapping(value="/pdaMoMpForMasFirst/saveByLpn", method = RequestMethod.POST)
    public DataRow saveMoMpForMasFirstByLpn(@RequestBody Params params){
        DataRow result = DataRowImpl.create();
        return masPdaMoMpForMasFirstByLpnVoService.saveByLpn(params, result);
    }
    /**
     * ByLpn query paths use the plain method name, such as getMpMnMtrlDt, while the matching
     * ByMtrl paths further down add a ByMtrl suffix; the URL alone decides which service answers,
     * since the body is never inspected here.
     */
    @RequestMapping(value="/pdaMoMpForMasFirst/getMpMnMtrlDt", method = RequestMethod.POST)
    public DataRow getMoMpForMasFirstMtrlDtByLpn(@RequestBody Params params){
        return masPdaMoMpForMasFirstByLpnVoService.getMpMnMtrlDt(params);
    }
    /**
     * Stock-detail query: no result row is created, because the service is given only the
     * parameters and its returned DataRow is sent back as is.
     */
    @RequestMapping(value="/pdaMoMpForMasFirst/getMpLpnStockDt", method = RequestMethod.POST)
    public DataRow getMoMpForMasFirstLpnStockDtByLpn(@RequestBody Params params){
        return masPdaMoMpForMasFirstByLpnVoService.getMpLpnStockDt(params);
    }
    /**
     * Recommendation query for the First Lpn service, forwarded like the other queries with
     * nothing added or removed from the body.
     */
    @RequestMapping(value="/pdaMoMpForMasFirst/getRecommendDt", method = RequestMethod.POST)
    public DataRow getMoMpForMasFirstRecommendDt(@RequestBody Params params){
        return masPdaMoMpForMasFirstByLpnVoService.getRecommendDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasFirst/getMpInfos", method = RequestMethod.POST)
    public DataRow getMoMpForMasFirstMpInfos(@RequestBody Params params){
        return masPdaMoMpForMasFirstByLpnVoService.getMpInfos(params);
    }
    /**
     * Mtrl save: the path differs from the Lpn save only in its last segment, saveByLpn versus
     * saveByMtrl, and that segment alone chooses the Mtrl service; the result row is prepared the
     * same way.
     */
    @RequestMapping(value="/pdaMoMpForMasFirst/saveByMtrl", method = RequestMethod.POST)
    public DataRow saveMoMpForMasFirstByMtrl(@RequestBody Params params){
        DataRow result = DataRowImpl.create();
        return masPdaMoMpForMasFirstByMtrlVoService.saveByMtrl(params, result);
    }
    /**
     * Each ByMtrl query path carries the ByMtrl suffix, but the service method it calls keeps the
     * unsuffixed name; this path, for example, calls getMpMnMtrlDt on the Mtrl service.
     */
    @RequestMapping(value="/pdaMoMpForMasFirst/getMpMnMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasFirstMtrlDtByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasFirstByMtrlVoService.getMpMnMtrlDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasFirst/getMpLpnStockDtByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasFirstLpnStockDtByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasFirstByMtrlVoService.getMpLpnStockDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasFirst/getRecommendDtByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasFirstRecommendDtByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasFirstByMtrlVoService.getRecommendDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasFirst/getMpInfosByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasFirstMpInfosByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasFirstByMtrlVoService.getMpInfos(params);
    }

    /**
     * Whole family: the same ten-endpoint layout as First, with only the pdaMoMpForMasWhole prefix
     * and its Lpn and Mtrl services changed, so both families accept the same paths after the
     * prefix.
     */
    @RequestMapping(value="/pdaMoMpForMasWhole/saveByLpn", method = RequestMethod.POST)
    public DataRow saveMoMpForMasWholeByLpn(@RequestBody Params params){
        DataRow result = DataRowImpl.create();
        return masPdaMoMpForMasWholeByLpnVoService.saveByLpn(params, result);
    }
    @RequestMapping(value="/pdaMoMpForMasWhole/getMpMnMtrlDt", method = RequestMethod.POST)
    public DataRow getMoMpForMasWholeMtrlDtByLpn(@RequestBody Params params){
        return masPdaMoMpForMasWholeByLpnVoService.getMpMnMtrlDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasWhole/getMpLpnStockDt", method = RequestMethod.POST)
    public DataRow getMoMpForMasWholeLpnStockDtByLpn(@RequestBody Params params){
        return masPdaMoMpForMasWholeByLpnVoService.getMpLpnStockDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasWhole/getRecommendDt", method = RequestMethod.POST)
    public DataRow getMoMpForMasWholeRecommendDt(@RequestBody Params params){
        return masPdaMoMpForMasWholeByLpnVoService.getRecommendDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasWhole/getMpInfos", method = RequestMethod.POST)
    public DataRow getMoMpForMasWholeMpInfos(@RequestBody Params params){
        return masPdaMoMpForMasWholeByLpnVoService.getMpInfos(params);
    }
    /**
     * Each endpoint is bound to exactly one service field, so copying a block to add a family
     * means updating both the path prefix and every field name inside it.
     */
    @RequestMapping(value="/pdaMoMpForMasWhole/saveByMtrl", method = RequestMethod.POST)
    public DataRow saveMoMpForMasWholeByMtrl(@RequestBody Params params){
        DataRow result = DataRowImpl.create();
        return masPdaMoMpForMasWholeByMtrlVoService.saveByMtrl(params, result);
    }
    @RequestMapping(value="/pdaMoMpForMasWhole/getMpMnMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasWholeMtrlDtByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasWholeByMtrlVoService.getMpMnMtrlDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasWhole/getMpLpnStockDtByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasWholeLpnStockDtByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasWholeByMtrlVoService.getMpLpnStockDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasWhole/getRecommendDtByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasWholeRecommendDtByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasWholeByMtrlVoService.getRecommendDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasWhole/getMpInfosByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasWholeMpInfosByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasWholeByMtrlVoService.getMpInfos(params);
    }

    /**
     * LowWarn family under pdaMoMpForMasLowWarn, wired to the LowWarn Lpn and Mtrl services in the
     * same pattern.
     */
    @RequestMapping(value="/pdaMoMpForMasLowWarn/saveByLpn", method = RequestMethod.POST)
    public DataRow saveMoMpForMasLowWarnByLpn(@RequestBody Params params){
        DataRow result = DataRowImpl.create();
        return masPdaMoMpForMasLowWarnByLpnVoService.saveByLpn(params, result);
    }
    @RequestMapping(value="/pdaMoMpForMasLowWarn/getMpMnMtrlDt", method = RequestMethod.POST)
    public DataRow getMoMpForMasLowWarnMtrlDtByLpn(@RequestBody Params params){
        return masPdaMoMpForMasLowWarnByLpnVoService.getMpMnMtrlDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasLowWarn/getMpLpnStockDt", method = RequestMethod.POST)
    public DataRow getMoMpForMasLowWarnLpnStockDtByLpn(@RequestBody Params params){
        return masPdaMoMpForMasLowWarnByLpnVoService.getMpLpnStockDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasLowWarn/getRecommendDt", method = RequestMethod.POST)
    public DataRow getMoMpForMasLowWarnRecommendDt(@RequestBody Params params){
        return masPdaMoMpForMasLowWarnByLpnVoService.getRecommendDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasLowWarn/getMpInfos", method = RequestMethod.POST)
    public DataRow getMoMpForMasLowWarnMpInfos(@RequestBody Params params){
        return masPdaMoMpForMasLowWarnByLpnVoService.getMpInfos(params);
    }
    /**
     * As with the other Mtrl saves, the created DataRow is passed together with the body, and the
     * service's returned DataRow becomes the response.
     */
    @RequestMapping(value="/pdaMoMpForMasLowWarn/saveByMtrl", method = RequestMethod.POST)
    public DataRow saveMoMpForMasLowWarntByMtrl(@RequestBody Params params){
        DataRow result = DataRowImpl.create();
        return masPdaMoMpForMasLowWarnByMtrlVoService.saveByMtrl(params, result);
    }
    @RequestMapping(value="/pdaMoMpForMasLowWarn/getMpMnMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasLowWarnMtrlDtByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasLowWarnByMtrlVoService.getMpMnMtrlDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasLowWarn/getMpLpnStockDtByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasLowWarnLpnStockDtByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasLowWarnByMtrlVoService.getMpLpnStockDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasLowWarn/getRecommendDtByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasLowWarnRecommendDtByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasLowWarnByMtrlVoService.getRecommendDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasLowWarn/getMpInfosByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasLowWarnMpInfosByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasLowWarnByMtrlVoService.getMpInfos(params);
    }

    /**
     * Diff family under pdaMoMpForMasDiff, the last of the four; each of its ten endpoints
     * forwards to the Diff Lpn or Diff Mtrl service and adds no logic of its own.
     */
    @RequestMapping(value="/pdaMoMpForMasDiff/saveByLpn", method = RequestMethod.POST)
    public DataRow saveMoMpForMasDiffByLpn(@RequestBody Params params){
        DataRow result = DataRowImpl.create();
        return masPdaMoMpForMasDiffByLpnVoService.saveByLpn(params, result);
    }
    @RequestMapping(value="/pdaMoMpForMasDiff/getMpMnMtrlDt", method = RequestMethod.POST)
    public DataRow getMoMpForMasDiffMtrlDtByLpn(@RequestBody Params params){
        return masPdaMoMpForMasDiffByLpnVoService.getMpMnMtrlDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasDiff/getMpLpnStockDt", method = RequestMethod.POST)
    public DataRow getMoMpForMasDiffLpnStockDtByLpn(@RequestBody Params params){
        return masPdaMoMpForMasDiffByLpnVoService.getMpLpnStockDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasDiff/getRecommendDt", method = RequestMethod.POST)
    public DataRow getMoMpForMasDiffRecommendDt(@RequestBody Params params){
        return masPdaMoMpForMasDiffByLpnVoService.getRecommendDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasDiff/getMpInfos", method = RequestMethod.POST)
    public DataRow getMoMpForMasDiffMpInfos(@RequestBody Params params){
        return masPdaMoMpForMasDiffByLpnVoService.getMpInfos(params);
    }
    @RequestMapping(value="/pdaMoMpForMasDiff/saveByMtrl", method = RequestMethod.POST)
    public DataRow saveMoMpForMasDiffByMtrl(@RequestBody Params params){
        DataRow result = DataRowImpl.create();
        return masPdaMoMpForMasDiffByMtrlVoService.saveByMtrl(params, result);
    }
    @RequestMapping(value="/pdaMoMpForMasDiff/getMpMnMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasDiffMtrlDtByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasDiffByMtrlVoService.getMpMnMtrlDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasDiff/getMpLpnStockDtByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasDiffLpnStockDtByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasDiffByMtrlVoService.getMpLpnStockDt(params);
    }
    @RequestMapping(value="/pdaMoMpForMasDiff/getRecommendDtByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasDiffRecommendDtByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasDiffByMtrlVoService.getRecommendDt(params);
    }
    /**
     * Every endpoint, this one included, accepts POST only; Spring's mapping rejects other HTTP
     * methods on these paths before any service is called.
     */
    @RequestMapping(value="/pdaMoMpForMasDiff/getMpInfosByMtrl", method = RequestMethod.POST)
    public DataRow getMoMpForMasDiffMpInfosByMtrl(@RequestBody Params params){
        return masPdaMoMpForMasDiffByMtrlVoService.getMpInfos(params);
    }
}
