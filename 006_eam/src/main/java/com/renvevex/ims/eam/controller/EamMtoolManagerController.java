/*
 * Exposes tooling operations as POST endpoints under eam/eamMtoolManager: warehousing, issue
 * requests by ID and by quantity, collection and return by tool ID, putting tools online and
 * offline, and maintenance with work-order lookups. Most handlers create an empty DataRow, pass it
 * with the params to a pdaview service and return that service's result. The two issue-request
 * handlers instead make no use of a return value from execute and respond with the row they
 * created. The issue detail list goes to the common issue request bill service with the params
 * alone and carries IgnoreAuthorityCheck.
 */
package com.renvevex.ims.eam.controller;

import com.renvevex.ims.common.service.eam.mtoolmanage.EamIssueReqBillService;
import com.renvevex.ims.eam.service.pdaview.EamPdaAuMmdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolCollectIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolIdReturnVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolIssueReqBillVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolIssueReqVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolMaintainVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolOfflineVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaMtoolOnlineVoService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseFileController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @category 设备管理-工装管理
 */
@RestController
@RequestMapping(value = "eam/eamMtoolManager")
public class EamMtoolManagerController extends BaseFileController {

    /**
     * The field is named eamPdaAuMmdService and typed EamPdaAuMmdVoService. It backs only the
     * warehousing endpoint.
     */
    @Autowired
    private EamPdaAuMmdVoService eamPdaAuMmdService;

    @Autowired
    private EamPdaMtoolIssueReqBillVoService eamPdaMtoolIssueReqBillVoService;

    /**
     * Used only by getIssueDetailList, which passes the params alone.
     */
    @Autowired
    private EamIssueReqBillService eamIssueReqBillService;

    @Autowired
    private EamPdaMtoolIssueReqVoService eamPdaMtoolIssueReqVoService;

    @Autowired
    private EamPdaMtoolCollectIdVoService eamPdaMtoolCollectIdVoService;

    @Autowired
    private EamPdaMtoolIdReturnVoService eamPdaMtoolIdReturnVoService;

    @Autowired
    private EamPdaMtoolOnlineVoService eamPdaMtoolOnlineVoService;

    @Autowired
    private EamPdaMtoolOfflineVoService eamPdaMtoolOfflineVoService;

    /**
     * Backs the maintenance action and its three work-order queries, which mirror the device
     * maintenance endpoints under eam/eamDevManage.
     */
    @Autowired
    private EamPdaMtoolMaintainVoService eamPdaMtoolMaintainVoService;

    /**
     * 选择入库单据
     * @param params
     * @return
     */
    @PostMapping("/pdaMmdWarehousing")
    public DataRow pdaMmdWarehousing(@RequestBody final Params params){
        DataRow result = DataRowImpl.create();
        // Returns the service's result, not necessarily the row created above.
        return eamPdaAuMmdService.pdaMmdWarehousing(params,result);
    }


    /**
     * 按ID申请领用
     * @param params
     * @return
     */
    @PostMapping("/eamPdaMtoolIssueReqBill")
    public DataRow eamPdaMtoolIssueReqBill(@RequestBody final Params params){
        DataRow result=DataRowImpl.create();
        // Any return value of execute is dropped. The response is this row, so the service has to
        // write its output into it.
        eamPdaMtoolIssueReqBillVoService.execute(params,result);
        return result;
    }

    /**
     * 按数量申请领用
     * @param params
     * @return
     */
    @PostMapping("/eamPdaMtoolIssueReq")
    public DataRow eamPdaMtoolIssueReq(@RequestBody final Params params){
        DataRow result=DataRowImpl.create();
        // The by-quantity request follows the same pattern: the row is returned whatever execute
        // returns.
        eamPdaMtoolIssueReqVoService.execute(params,result);
        return result;
    }

    /**
     * 申请详情列表
     * @param params
     * @return
     */
    @PostMapping("/getIssueDetailList")
    @IgnoreAuthorityCheck
    public DataRow getIssueDetailList(@RequestBody final Params params){
        // The only endpoint in this controller that carries IgnoreAuthorityCheck and creates no
        // result row.
        return eamIssueReqBillService.getIssueDetailList(params);
    }

    /**
     * 根据工装id领用 eamMtoolManager/eamPdaMtoolCollectId
     * @param params
     * {nid:当前登录人nid}
     * @return
     */
    @PostMapping("/eamPdaMtoolCollectId")
    public DataRow eamPdaMtoolCollectId(@RequestBody final Params params){
        DataRow result=DataRowImpl.create();
        // Unlike the issue-request handlers, this one returns the service's own result.
        return eamPdaMtoolCollectIdVoService.eamPdaMtoolCollectId(params,result);
    }

    /**
     * 根据工装id归还 eamMtoolManager/eamPdaMtoolIdReturn
     * @param params
     * {nid:当前登录人nid,receManAmdId:当前登陆人为持有人，必填}
     * @return
     */
    @PostMapping("/eamPdaMtoolIdReturn")
    public DataRow eamPdaMtoolIdReturn(@RequestBody final Params params){
        DataRow result=DataRowImpl.create();
        // Returns the service's result, as collection by ID does.
        return eamPdaMtoolIdReturnVoService.eamPdaMtoolIdReturn(params,result);
    }

    /**
     * 上线 eamMtoolManager/eamPdaMtoolOnline
     * @param params
     * @return
     */
    @PostMapping("/eamPdaMtoolOnline")
    public DataRow eamPdaMtoolOnline(@RequestBody final Params params){
        DataRow result=DataRowImpl.create();
        // Generic execute entry point whose result becomes the response.
        return eamPdaMtoolOnlineVoService.execute(params,result);
    }

    /**
     * 下线 eamMtoolManager/eamPdaMtoolOffline
     * @param params
     * @return
     */
    @PostMapping("/eamPdaMtoolOffline")
    public DataRow eamPdaMtoolOffline(@RequestBody final Params params){
        DataRow result=DataRowImpl.create();
        // Mirrors the online endpoint, with its own offline service.
        return eamPdaMtoolOfflineVoService.execute(params,result);
    }

    /**
     * 工装维修
     * @param params
     * @return
     */
    @PostMapping("/mtoolMaintain")
    public DataRow mtoolMaintain(@RequestBody final Params params){
        DataRow result=DataRowImpl.create();
        // Calls excute, the same spelling used by the device maintenance service.
        return eamPdaMtoolMaintainVoService.excute(params,result);
    }

    /**
     * 工单选择
     * /eamMtoolManager/mtoolMaintain/queryEamUkHd
     * @param {eamType:Mtoo,planDateFrom:2022-08-25,planDateTo:2022-08-26,proNo:指派}
     * @return
     */
    @PostMapping("/mtoolMaintain/queryEamUkHd")
    public DataRow queryEamUkHd(@RequestBody final Params params) {
        // Passes the params straight through and creates no result row.
        return eamPdaMtoolMaintainVoService.queryEamUkHd(params);
    }

    /**
     * 工单选择 -> 工单明细
     * /eamMtoolManager/mtoolMaintain/queryEamUkDt
     * @param {eamType:Mtoo,proNo:指派,planYear:2022,planWeek:W35}
     * @return
     */
    @PostMapping("/mtoolMaintain/queryEamUkDt")
    public DataRow queryEamUkDt(@RequestBody final Params params) {
        // Lists the details of the chosen tool work order.
        return eamPdaMtoolMaintainVoService.queryEamUkDt(params);
    }

    /**
     * 回填值虚拟查询 获取所选工单头信息
     * /eamMtoolManager/mtoolMaintain/showSelEamUkHdInfo
     * @param {eamType:Mtoo,proNo:指派,planYear:2022,planWeek:W35,procType:CalibE}
     * @return
     */
    @PostMapping("/mtoolMaintain/showSelEamUkHdInfo")
    public DataRow showSelEamUkHdInfo(@RequestBody final Params params) {
        // Fetches the selected work order header for the client to fill in fields.
        return eamPdaMtoolMaintainVoService.showSelEamUkHdInfo(params);
    }

}
