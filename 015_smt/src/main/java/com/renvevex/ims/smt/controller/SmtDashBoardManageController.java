/*
 * Backs the SMT line dashboard pages with POST endpoints that forward their bodies to
 * SmtLineBoardService, or for the two notRank endpoints to SmtNotRankLineBoardService. Every
 * handler is a single delegating call with no state of its own. Where a service method takes an
 * extra Params, the controller supplies a new empty one. List endpoints bind SelectParams and
 * return a DataTable; the rest return the service's DataRow or nothing.
 */
package com.renvevex.ims.smt.controller;

import com.renvevex.ims.common.service.smt.SmtLineBoardService;
import com.renvevex.ims.common.service.smt.SmtNotRankLineBoardService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能: smt生产线看板
 *
 */
@RestController
@RequestMapping(value = "smt/smtDashBoardManage")
public class SmtDashBoardManageController extends BaseController {

    /**
     * Serves every endpoint here except getNotRankLineData and notRankCheckMoStat.
     */
    @Autowired
    private SmtLineBoardService smtLineBoardService;

    @Autowired
    private SmtNotRankLineBoardService smtNotRankLineBoardService;

    /**
     * 功能: 在制品发料计划概要
     *  获取Fai页面查询条件
     *
     */
    @PostMapping(value = "/getLineData")
    public DataRow getGoIntoOperationInfo(@RequestBody final Params params) {
        // The request is passed first and a new empty Params second, so the service starts from a
        // blank second argument on every call.
        return smtLineBoardService.getGoIntoOperationInfo(params, Params.create());
    }

    /**
     * 功能: 线边仓库存看板  Exce异常列表处理 按钮
     *
     */
    @PostMapping(value = "/addExce")
    public DataRow addExce(@RequestBody final Params params) {
        return smtLineBoardService.addExce(params);
    }
    /**
     * 功能: 获取线边仓库存看板 Exce 异常列表
     *
     */
    @PostMapping(value = "/getExce")
    public DataRow getBsExceHandle(@RequestBody final Params params) {
        Params result = new Params();
        // Here the order is reversed: the fresh Params goes first and the request body second.
        return smtLineBoardService.getBsExceHandle(result, params);
    }

    /**
     * 功能: 线边仓库存看板 Exce异常列表-已维护
     *
     */
    @PostMapping(value = "/getExceListHandle")
    public DataTable getExceListHandle(@RequestBody final SelectParams selectParams) {
        Params result = new Params();
        // Only the SelectParams reaches the service, which returns the list as a DataTable.
        return smtLineBoardService.getExceListHandle(selectParams);
    }

    /**
     * 功能: 线边仓库存看板 Exce异常列表-未维护
     *
     */
    @PostMapping(value = "/getExceListNotHandle")
    public DataTable getExceListNotHandle(@RequestBody final SelectParams selectParams) {
        Params result = new Params();
        // Same call shape as getExceListHandle, answered by a separate service method.
        return smtLineBoardService.getExceListNotHandle(selectParams);
    }

    /**
     * 功能: 线边仓库存看板 Exce异常列表 处理
     *
     */
    @PostMapping(value = "/dealExce")
    public DataRow dealExce(@RequestBody final Params params) {
        return smtLineBoardService.dealExce(params);
    }

    /**
     * 功能: 钢网优先级大于指令优先级邮件通知
     *
     */
    @PostMapping(value = "/queryMoCode")
    public void queryMoCode(@RequestBody final Params params){
        // Returns nothing, so the client gets an empty response on success and sees only
        // exceptions raised by the service.
        smtLineBoardService.queryMoCode(params);
    }
    @PostMapping(value = "/modifyMoCode")
    public void modifyMoCode(@RequestBody final Params params){
        // Also void; the client receives no data back from the modification.
        smtLineBoardService.modifyMoCode(params);
    }

    //CAM 指令修改看板接口
    @PostMapping(value = "/getMoList")
    public DataTable getMoList(@RequestBody Params params) {
        // The request body is bound but not used; the service call takes no arguments, so every
        // caller gets the same list.
        return smtLineBoardService.getMoList();
    }

    //指令修改状态检查
    @PostMapping(value = "/checkMoStat")
    public DataRow checkMoStat(@RequestBody Params params) {
        return smtLineBoardService.checkMoStat(params);
    }

    //按线别查询机种料号
    @PostMapping(value = "/getLineMoInfo")
    public DataRow getLineMoInfo(@RequestBody Params params) {
        return smtLineBoardService.getLineMoInfo(params);
    }

    //机种修改状态检查
    @PostMapping(value = "/checkMoStatNew")
    public DataRow checkMoStatNew(@RequestBody Params params) {
        return smtLineBoardService.checkMoStatNew(params);
    }

    //取得产线上未完成，在途替换表中已存在替换槽信息的 工单
    @PostMapping(value = "/getMoTfStatReady")
    public DataRow getMoTfStatReady(@RequestBody Params params) {
        return smtLineBoardService.getMoTfStatReady(params);
    }

    /**
     * @Function  : 在制品发料计划概要
     *
     */
    @PostMapping(value = "/getNotRankLineData")
    public DataRow getNotRankInfo(@RequestBody final Params params) {
        // Mirrors getLineData but routes to SmtNotRankLineBoardService, again with an empty second
        // Params.
        return smtNotRankLineBoardService.getGoIntoOperationInfo(params, Params.create());
    }

    //指令修改状态检查
    @PostMapping(value = "/notRankCheckMoStat")
    public DataRow notRankCheckMoStat(@RequestBody Params params) {
        // Same shape as checkMoStat, answered by the NotRank service instead.
        return smtNotRankLineBoardService.checkMoStat(params);
    }
}
