/*
 * Serves the production line dashboard under mas/masDashBoardManage with POST endpoints that each
 * hand the request body to a service and return its result unchanged. Most calls go to the line
 * board service, and only checkPlBoard uses the invest service. Nothing is cached or shared
 * between endpoints, so a client may call them in any order.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.MasLineBoardService;
import com.renvevex.ims.common.service.mas.prodmanage.MasInvestService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mas/masDashBoardManage")
public class MasDashBoardManageController extends BaseController {

    @Autowired
    private MasLineBoardService mesLineBoardService;

    @Autowired
    private MasInvestService masInvestService;

    /**
     * The route name getLineData differs from the method name, so clients call /getLineData to
     * reach getGoIntoOperationInfo.
     */
    @PostMapping("/getLineData")
    public DataRow getGoIntoOperationInfo(@RequestBody final Params params){

        // A fresh empty Params is built as the second argument on every call, so no values carry
        // over into it from earlier requests.
        return mesLineBoardService.getGoIntoOperationInfo(params,Params.create());
    }

    @PostMapping("/checkPlBoard")
    public DataRow checkPlBoard(@RequestBody final Params params){

        return masInvestService.checkPlBoard(params);
    }

    /**
     * Takes no request body; the MO list comes entirely from the service.
     */
    @PostMapping("/getMoList")
    public DataTable getMoList(){

        return mesLineBoardService.getMoList();
    }

    @PostMapping("/checkMoStat")
    public DataRow checkMoStat(@RequestBody final Params params){

        return mesLineBoardService.checkMoStat(params);
    }

    @PostMapping("/getOtherPlMo")
    public DataRow getOtherPlMo(@RequestBody final Params params){

        return mesLineBoardService.getOtherPlMo(params);
    }

    @PostMapping("/getBsMoMnPost")
    public DataTable getBsMoMnPost(@RequestBody final Params params){

        return mesLineBoardService.getBsMoMnPost(params);
    }

    @PostMapping("/getBsMoMnMtool")
    public DataTable getBsMoMnMtool(@RequestBody final Params params){

        return mesLineBoardService.getBsMoMnMtool(params);
    }

    @PostMapping("/getBsMoMtrlloc")
    public DataTable getBsMoMtrlloc(@RequestBody final Params params){

        return mesLineBoardService.getBsMoMtrlloc(params);
    }

    /**
     * Unlike its neighbours, this endpoint returns the service's Params object itself rather than
     * a DataRow or DataTable.
     */
    @PostMapping("/getBsExceHandle")
    public Params getBsExceHandle(@RequestBody final Params params){

        return mesLineBoardService.getBsExceHandle(params);
    }


    @PostMapping("/getMoTp")
    public DataRow getMoTp(@RequestBody final Params params){

        return mesLineBoardService.getMoTp(params);
    }


}
