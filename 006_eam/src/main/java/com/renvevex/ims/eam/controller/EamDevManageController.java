/*
 * Exposes device operations as POST endpoints under eam/eamDevManage: incoming stock,
 * storage-location binding by ID, maintenance with its work-order lookups, and hourly spot checks
 * with their lookups. Action endpoints pass a newly created DataRow with the params to a pdaview
 * service and return that service's result. Lookup endpoints hand only the params to the same
 * maintenance or spot-check service. Binding by ID here uses the same service type and method as
 * eam/eamBillManage/storelocBindById.
 */
package com.renvevex.ims.eam.controller;

import com.renvevex.ims.eam.service.pdaview.EamPdaDevHourSpotCheckVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaDevIncomeVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaDevMaintainVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaStorelocBindByIdVoService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseFileController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @category 设备管理－设备管理
 */
@RestController
@RequestMapping(value = "eam/eamDevManage")
public class EamDevManageController extends BaseFileController {

    /**
     * The field is named eamPdaAuDmdVoService but typed EamPdaDevIncomeVoService. Its devIncome
     * method backs the incoming-stock endpoint.
     */
    @Autowired
    private EamPdaDevIncomeVoService eamPdaAuDmdVoService;

    @Autowired
    private EamPdaStorelocBindByIdVoService eamPdaStorelocBindByIdVoService;

    /**
     * Backs both the maintenance action (excute) and its three work-order queries.
     */
    @Autowired
    private EamPdaDevMaintainVoService eamPdaDevMaintainVoService;

    /**
     * Backs both the hourly spot-check action (excute) and its three lookup queries.
     */
    @Autowired
    private EamPdaDevHourSpotCheckVoService eamPdaDevHourSpotCheckVoService;

    /**
     * 入库 /eamDevManage/devIncome
     *
     * @param params
     */
    @PostMapping("/devIncome")
    public DataRow devIncome(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Returns the service's result, not necessarily the row created above.
        return eamPdaAuDmdVoService.devIncome(params, result);
    }

    /**
     * 按ID绑定仓位 /eamDevManage/storelocBindById
     *
     * @param params
     */
    @PostMapping("/storelocBindById")
    public DataRow storelocBindById(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Same call as the bill-manage binding endpoint, reached under a different path prefix.
        return eamPdaStorelocBindByIdVoService.storelocBindById(params, result);
    }

    /**
     * 设备维修
     * /eamDevManage/devMaintain
     *
     * @param params
     * @return
     */
    @PostMapping("/devMaintain")
    public DataRow devMaintain(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // The method is named excute on this service, as it is on the tool maintenance service.
        return eamPdaDevMaintainVoService.excute(params, result);
    }

    /**
     * 工单选择
     * /eamDevManage/devMaintain/queryEamUkHd
     *
     * @param {eamType:Devi,planDateFrom:2022-08-25,planDateTo:2022-08-26,proNo:指派}
     * @return
     */
    @PostMapping("/devMaintain/queryEamUkHd")
    public DataRow queryEamUkHd(@RequestBody final Params params) {
        // The tool controller sends the same query shape, with eamType Mtoo, to its own
        // maintenance service.
        return eamPdaDevMaintainVoService.queryEamUkHd(params);
    }

    /**
     * 工单选择 -> 工单明细
     * /eamDevManage/devMaintain/queryEamUkDt
     *
     * @param {eamType:Devi,proNo:指派,planYear:2022,planWeek:W35}
     * @return
     */
    @PostMapping("/devMaintain/queryEamUkDt")
    public DataRow queryEamUkDt(@RequestBody final Params params) {
        // Lists the details of the chosen work order and passes the params through without a
        // result row.
        return eamPdaDevMaintainVoService.queryEamUkDt(params);
    }

    /**
     * 回填值虚拟查询 获取所选工单头信息
     * /eamDevManage/devMaintain/showSelEamUkHdInfo
     *
     * @param {eamType:Devi,proNo:指派,planYear:2022,planWeek:W35,procType:CalibE}
     * @return
     */
    @PostMapping("/devMaintain/showSelEamUkHdInfo")
    public DataRow showSelEamUkHdInfo(@RequestBody final Params params) {
        // Fetches the header of the selected work order, which the client uses to fill in fields.
        return eamPdaDevMaintainVoService.showSelEamUkHdInfo(params);
    }

    /**
     * 设备点检（每小时）
     * /eamDevManage/devHourSpotCheck
     *
     * @param params
     * @return
     */
    @PostMapping("/devHourSpotCheck")
    public DataRow devHourSpotCheck(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Spot-check submission, following the same fresh-row pattern as devMaintain.
        return eamPdaDevHourSpotCheckVoService.excute(params, result);
    }

    /**
     * 工序选择后查询点检记录
     * /eamDevManage/devHourSpotCheck/queryDevDetails
     *
     * @param {eamId:点检设备 nid,procType：D00001 Dev2000020102025,yyMMdd：210825}
     * @return
     */
    @PostMapping("/devHourSpotCheck/queryDevDetails")
    public DataRow queryDevDetails(@RequestBody final Params params) {
        // Passes the params straight through and creates no result row here.
        return eamPdaDevHourSpotCheckVoService.queryDevDetails(params);
    }

    /**
     * 工序点检项目 /eamDevManage/devHourSpotCheck/queryDevUkDt
     *
     * @param {matId:Dev200002,procType:D00001}
     * @return
     */
    @PostMapping("/devHourSpotCheck/queryDevUkDt")
    public DataRow queryDevUkDt(@RequestBody final Params params) {
        // Lists the check items for a device material and process.
        return eamPdaDevHourSpotCheckVoService.queryDevUkDt(params);
    }

    /**
     * 回填值虚拟查询 获取所选设备信息
     * /eamDevManage/devHourSpotCheck/showSelDevInfo
     *
     * @param {eamId:点检设备nid}
     * @return
     */
    @PostMapping("/devHourSpotCheck/showSelDevInfo")
    public DataRow showSelDevInfo(@RequestBody final Params params) {
        // Fetches the selected device's details for the client to fill in.
        return eamPdaDevHourSpotCheckVoService.showSelDevInfo(params);
    }

}
