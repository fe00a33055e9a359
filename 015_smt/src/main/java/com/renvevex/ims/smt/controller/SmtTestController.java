/*
 * Provides test endpoints under smt/smtTest that call SMT services directly. All of them skip
 * authority checks, and three also skip authentication. Most forward the body unchanged. Two first
 * replace a table parameter with its first row, and one ignores the body completely. The three
 * raw-body endpoints read a JSON object as a map and build a BaseMessage with a fresh id, device
 * code, body map, time, device type and org code. They then pass it to either the message
 * dispatcher or one of two device-docking entrances, and only the dispatcher path returns a fixed
 * success row.
 */
package com.renvevex.ims.smt.controller;

import com.renvevex.ims.common.service.smt.cutqtymanage.SmtIotMsgDispatchService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.jobmanage.service.SmtMtrlTraceBackService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.service.smt.othermanage.SmtWholeLpnBorrowService;
import com.renvevex.ims.common.service.smt.producemanage.SmtInvestService;
import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.iot.util.DriverUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * smt测试用的controller.
 *
 */
@RestController
@RequestMapping("smt/smtTest")
public class SmtTestController extends BaseController {
    /** smt公共机器信息service. */
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    /** smt情况消息处理service. */
    @Autowired
    private SmtIotMsgDispatchService smtIotMsgDispatchService;

    /** 报工和计算用量等roll相关. */
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;

    /** 整盘借出还入的service . */
    @Autowired
    private SmtWholeLpnBorrowService smtWholeLpnBorrowService;

    /** smt投入表的service . */
    @Autowired
    private SmtInvestService smtInvestService;

    /** 不齐套物料追溯的service . */
    @Autowired
    private SmtMtrlTraceBackService smtMtrlTraceBackService;

    /**设备往上传递service **/
    @Autowired
    private SmtDevDepthDockService smtDevDepthDockService;

    /**
     * 测试 根据dseam表主键关联删除数据并更新mo_mtrl_oln的在线套数.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthorityCheck
    @PostMapping("/smtGdOffLineById")
    public void testSmtGdOffLineById(@RequestBody final Params params) {
        // Requires "dseam" to be present. Only the table's first row is passed on, replacing the
        // table under the same key, so any further rows are ignored.
        checkHelper.checkParams(params, "dseam", 1L);
        DataTable datatable = params.getObject("dseam", DataTable.class);
        params.setObject("dseam", datatable.get(0));
        smtEquipCommonService.smtGdOffLineById(params);
    }

    /**
     * 根据dseam表主键关联的web_win数据 更新mo_mtrl_oln的在线套数.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthorityCheck
    @PostMapping("/smtGwOffLineById")
    public DataRow smtGwOffLineById(@RequestBody final Params params) {
        // Straight delegation; the service's row is returned unchanged.
        return smtEquipCommonService.smtGwOffLineById(params);
    }

    /**
     * 删除预给料的提前发卷的数据.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthorityCheck
    @PostMapping("/smtRemovePreSL")
    public void smtRemovePreSl(@RequestBody final Params params) {
        smtRelieveCommonService.smtRemovePreSL(params);
    }

    /**
     * 整盘转借.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthorityCheck
    @PostMapping("/smtUpdateMoMpStatForBl")
    public DataRow smtUpdateMoMpStatForBl(@RequestBody final Params params) {
        // Forwards the request to the whole-reel lending service and returns its row.
        return smtWholeLpnBorrowService.smtUpdateMoMpStatForBl(params);
    }


    /**
     * 排骑还强制归还（无条件）.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthorityCheck
    @PostMapping("/smtUpdateMoMpStatForRtn")
    public DataRow smtUpdateMoMpStatForRtn(@RequestBody final Params params) {
        return smtWholeLpnBorrowService.smtUpdateMoMpStatForRtn(params);
    }

    /**
     * 获取物料共享的结果集.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthorityCheck
    @PostMapping("/smtGetMtrlIsShareInGrp")
    public DataRow smtGetMtrlIsShareInGrp(@RequestBody final Params params) {
        return smtEquipCommonService.smtGetMtrlIsShareInGrp(params);
    }

    /**
     * 获取smt脱机投入的测试数据.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthorityCheck
    @PostMapping("/smtInvestData")
    public DataRow smtInvestData(@RequestBody final Params params) {
        // Returns the investment test data produced by the service for the given params.
        return smtInvestService.getSmtInvestData(params);
    }

    /**
     * 测试关联解绑的代码.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthorityCheck
    @PostMapping("/smtFeederUnBindByMnInc")
    public void smtFeederUnBindByMnInc(@RequestBody final Params params) {
        // Unwraps the first row of dr_mn_lpn under the same key before unbinding. Unlike the dseam
        // endpoint, there is no presence check first.
        DataTable drMnLpn = params.getObject("dr_mn_lpn", DataTable.class);
        params.setObject("dr_mn_lpn", drMnLpn.get(0));
        smtEquipCommonService.smtFeederUnBindByMnInc(params);
    }

    /**
     * 测试根据主键解绑设备与上料器关系功能.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthorityCheck
    @PostMapping("/smtFeederUnBindById")
    public void smtFeederUnBindById(@RequestBody final Params params) {
        smtEquipCommonService.smtFeederUnBindById(params);
    }

    /**
     * 设备发送消息到MES方法.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/smtDevCutQty", method = RequestMethod.POST)
    public DataRow smtDevCutQty(@RequestBody final Object params) {
        // The body arrives as a plain object and is cast to a LinkedHashMap, so it must be a JSON
        // object. The message is built from a new id from DriverUtils, the iotDevCode string, the
        // body map and a null fourth argument. Time, device type and org code are set afterwards.
        LinkedHashMap<String, Object> iotMsgRow = (LinkedHashMap<String, Object>)params;
        BaseMessage newIotBaseMessage = new BaseMessage(DriverUtils.getId(),
                CurrencyMapUtils.getString(iotMsgRow, "iotDevCode"),
                CurrencyMapUtils.getObject(iotMsgRow, "body", Map.class), null);
        newIotBaseMessage.setTime(CurrencyMapUtils.getDate(iotMsgRow, "time"));
        newIotBaseMessage.setDeviceType(CurrencyMapUtils.getString(iotMsgRow, "deviceType"));
        newIotBaseMessage.setOrgCode(CurrencyMapUtils.getString(iotMsgRow, "orgCode"));
        // The fixed success row is returned only if dispatch returns without throwing; the
        // dispatcher's own outcome is not reported back.
        smtIotMsgDispatchService.doMessageByIot(newIotBaseMessage);
        DataRow result = DataRowImpl.create();
        result.setObject("result", "success");
        return result;
    }
    /**
     * 追溯厂内供应不齐套.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthorityCheck
    @PostMapping("/smtMtrlTraceBack")
    public void smtMtrlTraceBack(@RequestBody final Params params) {
        // The request body is ignored: the trace runs with no arguments, so every call behaves the
        // same.
        smtMtrlTraceBackService.smtMtrlTraceBack();

    }

    /**
     * 测试富士api.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/fujiApi", method = RequestMethod.POST)
    public DataRow fujiApi(@RequestBody final Object params) {
        // Builds the message exactly as smtDevCutQty does, but returns the entrance's own result
        // row instead of a fixed success marker.
        LinkedHashMap<String, Object> iotMsgRow = (LinkedHashMap<String, Object>)params;
        BaseMessage newIotBaseMessage = new BaseMessage(DriverUtils.getId(),
                CurrencyMapUtils.getString(iotMsgRow, "iotDevCode"),
                CurrencyMapUtils.getObject(iotMsgRow, "body", Map.class), null);
        newIotBaseMessage.setTime(CurrencyMapUtils.getDate(iotMsgRow, "time"));
        newIotBaseMessage.setDeviceType(CurrencyMapUtils.getString(iotMsgRow, "deviceType"));
        newIotBaseMessage.setOrgCode(CurrencyMapUtils.getString(iotMsgRow, "orgCode"));
        DataRow result = smtDevDepthDockService.fujiEntrance(newIotBaseMessage);
        return result;
    }


    /**
     * 测试PanaCIM api.
     *
     * @param params 请求的参数
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/panacimApi", method = RequestMethod.POST)
    public DataRow panacimApi(@RequestBody final Object params) {
        // Same message construction as the two endpoints above, routed to the second
        // device-docking entrance, whose row is returned.
        LinkedHashMap<String, Object> iotMsgRow = (LinkedHashMap<String, Object>)params;
        BaseMessage newIotBaseMessage = new BaseMessage(DriverUtils.getId(),
                CurrencyMapUtils.getString(iotMsgRow, "iotDevCode"),
                CurrencyMapUtils.getObject(iotMsgRow, "body", Map.class), null);
        newIotBaseMessage.setTime(CurrencyMapUtils.getDate(iotMsgRow, "time"));
        newIotBaseMessage.setDeviceType(CurrencyMapUtils.getString(iotMsgRow, "deviceType"));
        newIotBaseMessage.setOrgCode(CurrencyMapUtils.getString(iotMsgRow, "orgCode"));
        DataRow result = smtDevDepthDockService.panaCimEntrance(newIotBaseMessage);
        return result;
    }
}
