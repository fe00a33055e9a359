/*
 * Serves PDA material drawing under mas/masDrawManage: taking material, returning it, and querying
 * draws. Take, return and query each pass the body and a new empty DataRowImpl to their own view
 * service, then return that service's result. The return flow also offers the helper lookups
 * selectGetInfo and diffReasonList, both served by the same return view service. The query flow
 * offers selectMoByLbCode on the query view service.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.drawmanage.MasDrawCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaDrawCheckVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaDrawGetVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaDrawResVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mas/masDrawManage")
public class MasDrawManageController extends BaseController {

    @Autowired
    private MasPdaDrawGetVoService masPdaDrawGetVoService;

    @Autowired
    private MasPdaDrawResVoService masPdaDrawResVoService;
    
    @Autowired
    private MasPdaDrawCheckVoService masPdaDrawCheckVoService;

    @Autowired
    private MasDrawCheckService masDrawCheckService;

    /**
     * 工单-PDA领料(领取时)
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaDraw/drawGet", method = RequestMethod.POST)
    public DataRow drawGet(@RequestBody final Params params) {

        // Each draw request gets its own empty row, so the results of separate requests stay apart
        // even though the controller instance is shared.
        DataRow result = DataRowImpl.create();

        return masPdaDrawGetVoService.drawGet(params, result);

    }
    
    /**
     * 工单-PDA领料(归还时)
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaDraw/drawRes", method = RequestMethod.POST)
    public DataRow drawRes(@RequestBody final Params params) {

        DataRow result = DataRowImpl.create();

        return masPdaDrawResVoService.drawRes(params, result);

    }

    /**
     * 工单-PDA领料(归还时)-调出领料单信息
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaDraw/selectGetInfo", method = RequestMethod.POST)
    public DataRow selectGetInfo(@RequestBody final Params params) {

        // Returns the service's row directly without a pre-created result row, unlike drawRes,
        // which uses the same service.
        return masPdaDrawResVoService.selectGetInfo(params);

    }

    /**
     * 工单-PDA领料(归还时)-归还原因处理码
     */
    @RequestMapping(value = "/pdaDraw/diffReasonList",method = RequestMethod.POST)
    public DataTable diffReasonList(@RequestBody final Params params){

        // Returns a table, so the caller receives rows of return reason codes rather than a single
        // row.
        return masPdaDrawResVoService.diffReasonList(params);

    }

    /**
     * 工单-PDA领料查询
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaDraw/drawCheck", method = RequestMethod.POST)
    public DataRow drawCheck(@RequestBody final Params params) {

        DataRow result = DataRowImpl.create();

        return masPdaDrawCheckVoService.drawCheck(params, result);

    }

    /**
     * 工单-PDA领料查询-PI单号多选
     */
    @RequestMapping(value = "/pdaDraw/selectMoByLbCode",method = RequestMethod.POST)
    public DataRow selectMoByLbCode(@RequestBody final Params params){

        // Shares the query view service with drawCheck, but takes only the body and returns the
        // service's row as is.
        return masPdaDrawCheckVoService.selectMoByLbCode(params);

    }

}
