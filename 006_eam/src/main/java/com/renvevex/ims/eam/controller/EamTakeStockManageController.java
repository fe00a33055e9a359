/*
 * Routes stock-take requests under eam/eamTakeStockManage to two services, one for stock takes by
 * id and one by quantity. Each has a main /takeStockById or /takeStockByQty endpoint that passes
 * the params with a fresh empty DataRow to the service's excute. Each also has sub-paths for
 * querying model detail rows and showing a selected detail, which pass the params alone. The
 * by-quantity branch adds querySnidStock. The handlers keep no state, so any order between the
 * main step and its queries rests with the caller and the services.
 */
package com.renvevex.ims.eam.controller;

import com.renvevex.ims.eam.service.pdaview.EamPdaTakeStockByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaTakeStockByQtyVoService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseFileController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("eam/eamTakeStockManage")
public class EamTakeStockManageController extends BaseFileController {

    @Autowired
    private EamPdaTakeStockByIdVoService eamPdaTakeStockByIdVoService;

    @Autowired
    private EamPdaTakeStockByQtyVoService eamPdaTakeStockByQtyVoService;


    /**
     * Main by-id step; the service method is spelled excute.
     */
    @PostMapping(value = "/takeStockById")
    public DataRow takeStockById(@RequestBody final Params params){
        DataRow result = DataRowImpl.create();

        return eamPdaTakeStockByIdVoService.excute(params, result);
    }

    @PostMapping(value = "/takeStockById/queryTsModelDt")
    public DataRow queryTsModelDt(@RequestBody final Params params){
        DataRow dr = DataRowImpl.create();
        
        // Only params reach queryTsModelDt, and the row returned is the service's own.
        return eamPdaTakeStockByIdVoService.queryTsModelDt(params);
    }

    @PostMapping(value = "/takeStockById/showSelMdDtInfo")
    public DataRow showSelMdDtInfo(@RequestBody final Params params){
        return eamPdaTakeStockByIdVoService.showSelMdDtInfo(params);
    }

    /**
     * Mirrors takeStockById on the by-quantity service, with the same excute entry point and an
     * empty row per request.
     */
    @PostMapping(value = "/takeStockByQty")
    public DataRow takeStockByQty(@RequestBody final Params params){
        DataRow result = DataRowImpl.create();

        return eamPdaTakeStockByQtyVoService.excute(params, result);
    }

    @PostMapping(value = "/takeStockByQty/queryTsModelDt")
    public DataRow queryTsModelDtOfTsByQty(@RequestBody final Params params){
        DataRow dr = DataRowImpl.create();
        
        return eamPdaTakeStockByQtyVoService.queryTsModelDt(params);
    }

    @PostMapping(value = "/takeStockByQty/showSelMdDtInfo")
    public DataRow showSelMdDtInfoOfTsByQty(@RequestBody final Params params){
        
        return eamPdaTakeStockByQtyVoService.showSelMdDtInfo(params);
    }

    /**
     * Stock lookup that exists only in the by-quantity branch; it passes params alone.
     */
    @PostMapping(value = "/takeStockByQty/querySnidStock")
    public DataRow querySnidStockOfTsByQty(@RequestBody final Params params){
        DataRow dr = DataRowImpl.create();
        
        return eamPdaTakeStockByQtyVoService.querySnidStock(params); 
    }
}
