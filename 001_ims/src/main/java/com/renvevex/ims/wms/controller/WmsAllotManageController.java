/*
 * Serves the PDA pick-down screens under wms/wmsAllotManage/pdaAllot and spreads the work across
 * five injected services: by LPN, by material, their two Not variants, and picking. Each handler
 * binds the JSON body to Params and delegates at once. Save endpoints first create an empty
 * DataRow and pass it alongside the body. Query and scan endpoints let the service build the
 * result. The controller keeps no state, so any order between scan, query and save calls is up to
 * the services or the client.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.wms.service.pdaview.WmsPdaAllotByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaAllotByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaAllotNotByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaAllotNotByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaAllotPickMatterVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * AllotManageController
 */
@RestController
@RequestMapping("wms/wmsAllotManage")
public class WmsAllotManageController {

	/**
	 * Backs the LPN scan flow: scan check, material and stock queries, statistics and save.
	 */
	@Autowired
    private WmsPdaAllotByLpnVoService wmsPdaAllotByLpnVoService;

    /**
     * Backs the batch-by-material flow: material, stock and statistics queries and save.
     */
    @Autowired
    private WmsPdaAllotByMtrlVoService wmsPdaAllotByMtrlVoService;

    /**
     * Only its save and statistics methods are called from this controller.
     */
    @Autowired
    private WmsPdaAllotNotByLpnVoService wmsPdaAllotNotByLpnVoService;

    /**
     * Only its save and stock query methods are called from this controller.
     */
    @Autowired
    private WmsPdaAllotNotByMtrlVoService wmsPdaAllotNotByMtrlVoService;

    /**
     * Backs the picking flow: scan check, material and stock queries, save and wholeNeck.
     */
    @Autowired
    private WmsPdaAllotPickMatterVoService wmsPdaAllotPickMatterVoService;


    /**
     * 业务单一扫码下架保存
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/saveByLpn", method = RequestMethod.POST)
    public DataRow saveByLpn(@RequestBody final Params params) {
        // A fresh empty DataRow is created per request and handed to the service together with the
        // body. Whatever DataRow the service returns becomes the response.
        DataRow result = DataRowImpl.create();
        return wmsPdaAllotByLpnVoService.saveByLpn(params,result);
    }

    /**
     * 扫码校验
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/scanLpnFindAllot", method = RequestMethod.POST)
    public DataRow scanLpnFindAllot(@RequestBody final Params params) {
        // The scan check passes Params alone, so the service decides the whole shape of the
        // result.
        return wmsPdaAllotByLpnVoService.scanLpnFindAllot(params);
    }


    /**
     * 查询上架任务物料信息
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/getWmsAllotMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsAllotMtrlDt(@RequestBody final Params params) {
        // This uses the same service as saveByLpn, so material rows come from the LPN flow's
        // query.
        DataRow result = wmsPdaAllotByLpnVoService.getWmsAllotMtrlDt(params);
        return result;
    }




    /**
     * 查询记录库存信息
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/getWmsAllotBsLpnStockDt", method = RequestMethod.POST)
    public DataRow getWmsAllotBsLpnStockDt(@RequestBody final Params params) {
        // Stock rows for the LPN flow are returned exactly as the service builds them.
        DataRow result = wmsPdaAllotByLpnVoService.getWmsAllotBsLpnStockDt(params);
        return result;
    }



    /**
     * 下架统计信息
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/getAllotByLpnInfos", method = RequestMethod.POST)
    public DataRow getAllotByLpnInfos(@RequestBody final Params params) {
        // Calls getAllotInfos on the LPN service. getAllotByMtrlInfos calls a method of the same
        // name on the material service, so the two statistics endpoints differ only by service.
        return wmsPdaAllotByLpnVoService.getAllotInfos(params);
    }


    /**
     * 批量下架保存
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/saveByMtrl", method = RequestMethod.POST)
    public DataRow saveByMtrl(@RequestBody final Params params) {
        // Same pattern as saveByLpn: an empty DataRow is created here and passed to the service,
        // whose returned DataRow is the response.
        DataRow result = DataRowImpl.create();
        return wmsPdaAllotByMtrlVoService.saveByMtrl(params,result);
    }


    /**
     * 查询物料信息
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/getWmsAllotMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getWmsAllotMtrlDtByMtrl(@RequestBody final Params params) {
        // Routes to getWmsAllotMtrlDt on the material service, a different bean from the one used
        // by the getWmsAllotMtrlDt endpoint above.
        return wmsPdaAllotByMtrlVoService.getWmsAllotMtrlDt(params);
    }



    /**
     * 批量下架获取统计数量
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/getAllotByMtrlInfos", method = RequestMethod.POST)
    public DataRow getAllotByMtrlInfos(@RequestBody final Params params) {
        return wmsPdaAllotByMtrlVoService.getAllotInfos(params);
    }


    /**
     * 查询库存信息
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/getWmsAllotStockMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getWmsAllotStockMtrlDtByMtrl(@RequestBody final Params params) {
        // Stock query for the material flow. getWmsNotAllotStockMtrlDtByMtrl calls the same method
        // name on the Not variant service.
        return wmsPdaAllotByMtrlVoService.getWmsStockMtrlDtByMtrl(params);
    }


    /**
     * 业务单一扫码下架保存
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/saveNotAllotByLpn", method = RequestMethod.POST)
    public DataRow saveNotAllotByLpn(@RequestBody final Params params) {
        // This has the same Javadoc as saveByLpn but calls the Not-by-LPN service, so the two
        // saves run separate code.
        DataRow result = DataRowImpl.create();
        return wmsPdaAllotNotByLpnVoService.saveByLpn(params,result);
    }


    /**
     * 下架统计信息
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/getAllotNotByLpnInfos", method = RequestMethod.POST)
    public DataRow getAllotNotByLpnInfos(@RequestBody final Params params) {
        // Statistics here come from getAllotNotByLpnInfos, not getAllotInfos.
        return wmsPdaAllotNotByLpnVoService.getAllotNotByLpnInfos(params);
    }



    /**
     * 批量下架保存
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/saveNotAllotByMtrl", method = RequestMethod.POST)
    public DataRow saveNotAllotByMtrl(@RequestBody final Params params) {
        // An empty DataRow is passed in, as in every save handler in this controller.
        DataRow result = DataRowImpl.create();
        return wmsPdaAllotNotByMtrlVoService.saveByMtrl(params,result);
    }



    /**
     * 查询库存信息
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/getWmsNotAllotStockMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getWmsNotAllotStockMtrlDtByMtrl(@RequestBody final Params params) {
        return wmsPdaAllotNotByMtrlVoService.getWmsStockMtrlDtByMtrl(params);
    }



    /**
     * 捡货下架保存
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/saveAllotPickMatter", method = RequestMethod.POST)
    public DataRow saveAllotPickMatter(@RequestBody final Params params) {
        // The picking save also receives a fresh DataRow alongside the body.
        DataRow result = DataRowImpl.create();
        return wmsPdaAllotPickMatterVoService.saveAllotPickMatter(params,result);
    }


    /**
     * 捡货下架扫码校验
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/scanLpnFindAllotByPick", method = RequestMethod.POST)
    public DataRow scanLpnFindAllotByPick(@RequestBody final Params params) {
        // The scan check for picking lives on the picking service, separate from scanLpnFindAllot.
        return wmsPdaAllotPickMatterVoService.scanLpnFindAllotByPick(params);
    }


    /**
     * 查询物料编码
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/getWmsAllotMtrlDtByPick", method = RequestMethod.POST)
    public DataRow getWmsAllotMtrlDtByPick(@RequestBody final Params params) {
        return wmsPdaAllotPickMatterVoService.getWmsAllotMtrlDtByPick(params);
    }


    /**
     * 捡货查询库存信息
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/getWmsAllotMtrlDsByPick", method = RequestMethod.POST)
    public DataRow getWmsAllotMtrlDsByPick(@RequestBody final Params params) {
        // The Ds suffix marks a separate stock query from the Dt material query in
        // getWmsAllotMtrlDtByPick.
        return wmsPdaAllotPickMatterVoService.getWmsAllotMtrlDsByPick(params);
    }


    /**
     * 整颈确定
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaAllot/wholeNeck", method = RequestMethod.POST)
    public DataRow wholeNeck(@RequestBody final Params params) {
        // wholeNeck takes the body alone and returns the picking service's DataRow directly.
        return wmsPdaAllotPickMatterVoService.wholeNeck(params);
    }

}
