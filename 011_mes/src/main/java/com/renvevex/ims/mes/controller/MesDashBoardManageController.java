/*
 * Serves dashboard data under mes/mesDashBoardManage by forwarding each POST body to the line
 * board, MO/WP board or invest service and returning the result as is. Most endpoints return a
 * DataTable of rows or a DataRow, and getBsExceHandle returns Params. getMoList binds no body, so
 * its result does not depend on request input. The two entry endpoints, getLineData and
 * getMoWpLineData, pass a second, freshly created empty Params along with the request.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.common.service.mes.MesLineBoardService;
import com.renvevex.ims.common.service.mes.MesMoWpBoardService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mes看板控制层
 * 
 */
@RestController
@RequestMapping("mes/mesDashBoardManage")
public class MesDashBoardManageController extends BaseController {

    @Autowired
    private MesLineBoardService mesLineBoardService;

    @Autowired
    private MesMoWpBoardService mesMoWpBoardService;

    @Autowired
    private MesInvestService mesInvestService;
    /**
     * App设备看板跳转操作界面
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @PostMapping("/getLineData")
    public DataRow getGoIntoOperationInfo(@RequestBody final Params params) {
        // Params.create() gives a new object on each call, so nothing carries over between
        // requests through that argument; the handler name differs from its /getLineData path.
        return this.mesLineBoardService.getGoIntoOperationInfo(params,Params.create());
    }
    /**
     * 校验工位看板信息
     * @param params
     * @return
     */
    @PostMapping("/checkPlBoard")
    public DataRow checkPlBoard(@RequestBody final Params params){
        // Delegates to the invest service rather than the line board service that serves most
        // endpoints in this class.
        return this.mesInvestService.checkPlBoard(params);
    }
    /**
     * App工单晶圆投入跳转操作界面
     * 
     * @return DataTable
     */
    @PostMapping("/getMoList")
    public DataTable getMoList() {
        return this.mesLineBoardService.getMoList();
    }

    /**
     * 选择工单多选校验工单状态
     */
    @PostMapping("/checkMoStat")
    public DataRow checkMoStat(@RequestBody Params params) {
        return this.mesLineBoardService.checkMoStat(params);
    }

    /**
     * Returns the service's row as is; params are neither checked nor changed here.
     */
    @PostMapping("/getOtherPlMo")
    public DataRow getOtherPlMo(@RequestBody Params params) {
        return this.mesLineBoardService.getOtherPlMo(params);
    }

    /**
     * 获取人员资产信息
     * 
     * @param params
     *            参数
     * @return DataTable
     */
    @PostMapping("/getBsMoMnPost")
    public DataTable getBsMoMnPost(@RequestBody final Params params) {
        return this.mesLineBoardService.getBsMoMnPost(params);
    }

    /**
     * 获取工机具资产信息
     * 
     * @param params
     *            参数
     * @return DataTable
     */
    @PostMapping("/getBsMoMnMtool")
    public DataTable getBsMoMnMtool(@RequestBody final Params params) {
        return this.mesLineBoardService.getBsMoMnMtool(params);
    }

    /**
     * 获取产线仓库信息
     * 
     * @param params
     *            参数
     * @return DataTable
     */
    @PostMapping("/getBsMoMtrlloc")
    public DataTable getBsMoMtrlloc(@RequestBody final Params params) {
        return this.mesLineBoardService.getBsMoMtrlloc(params);
    }

    /**
     * 获取异常处理信息
     * 
     * @param params
     *            参数
     * @return Params
     */
    @PostMapping("/getBsExceHandle")
    public Params getBsExceHandle(@RequestBody final Params params) {
        // Unlike the other endpoints, the response type is Params, serialized as the service built
        // it.
        return this.mesLineBoardService.getBsExceHandle(params);

    }

    /**
     * 获取计工种信息
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @PostMapping("/getMoTp")
    public DataRow getMoTp(@RequestBody final Params params) {
        return this.mesLineBoardService.getMoTp(params);
    }

    /**
     * App设备看板跳转操作界面
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @PostMapping("/getMoWpLineData")
    public DataRow getMoWpInfo(@RequestBody final Params params) {
        // Like getGoIntoOperationInfo, passes a new empty Params as the second argument; the
        // handler name getMoWpInfo does not match its /getMoWpLineData path.
        return this.mesMoWpBoardService.getMoWpInfo(params, Params.create());
    }

}
