/*
 * Stands in for the warehouse's WMS endpoints so outbound calls can run without the device. Each
 * handler answers under /smartWarehouse/mock/zku plus the matching WMS path from
 * ZkuSwhApiConstants. The three POST handlers check required fields on the incoming DTO and return
 * a fixed success reply. The GET status handler returns the same reply without reading any input.
 * Nothing is stored or forwarded.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.controller;

import com.renvevex.ims.bs.wcs.smartwarehouse.zku.ZkuSwhApiConstants;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhAlarmReqApiDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhBatchTakeOutReqApiDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhCommonRespApiDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhSingleTakeOutReqApiDto;
import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * For example, batchTakeOut answers at /smartWarehouse/mock/zku/APICargo/DCFSCargo.
 */
@RestController
@RequestMapping("/smartWarehouse/mock/zku")
public class ZkuSmartWarehouseMockController extends BaseController {

    /**
     * 1 批量出货接口 POST{ip:port/APICargo/DCFSCargo}
     */
    // region 1. 接口1：批量订单
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = ZkuSwhApiConstants.BATCH_TAKE_OUT_URL, method = RequestMethod.POST)
    public ZkuSwhCommonRespApiDto batchTakeOut(@RequestBody ZkuSwhBatchTakeOutReqApiDto reqApiDto) {

        // 1.1 检查Dto的必填字段
        this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        // 1.2 定义返回对象
        ZkuSwhCommonRespApiDto respApiDto = new ZkuSwhCommonRespApiDto();
        // Always "0", the value RespCode.OK defines, so a caller checking for success accepts this
        // reply.
        respApiDto.setCode(ZkuSwhApiConstants.RespCode.OK);
        // The message comes from resource key bs.msg.1143, the same for every mock handler.
        respApiDto.setMsg(this.messageHelper.get("bs.msg.1143"));
        return respApiDto;
    }
    // endregion

    /**
     * 2 即时单一出货接口<br/>
     * POST{ip:port/APICargo/DCFSUrgentCargo}<br/>
     */
    // region 2. 接口2：单一订单
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = ZkuSwhApiConstants.URGENT_SINGLE_TAKE_OUT_URL, method = RequestMethod.POST)
    public ZkuSwhCommonRespApiDto singleTakeOut(@RequestBody ZkuSwhSingleTakeOutReqApiDto reqApiDto) {

        // 2.1 检查Dto的必填字段
        this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        // 2.2 定义返回对象
        ZkuSwhCommonRespApiDto respApiDto = new ZkuSwhCommonRespApiDto();
        respApiDto.setCode(ZkuSwhApiConstants.RespCode.OK);
        respApiDto.setMsg(this.messageHelper.get("bs.msg.1143"));
        return respApiDto;
    }
    // endregion

    /**
     * 3 告警接口<br/>
     * POST{ip:port/APIError/ReportError}<br/>
     */
    // region 3. 接口3：告警信息上报
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = ZkuSwhApiConstants.DEV_ALARM_URL, method = RequestMethod.POST)
    public ZkuSwhCommonRespApiDto alarm(@RequestBody ZkuSwhAlarmReqApiDto reqApiDto) {
        // 3.1 检查Dto的必填字段
        this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        // 3.2 定义返回对象
        ZkuSwhCommonRespApiDto respApiDto = new ZkuSwhCommonRespApiDto();
        // The alarm is only checked and acknowledged, with nothing recorded.
        respApiDto.setCode(ZkuSwhApiConstants.RespCode.OK);
        respApiDto.setMsg(this.messageHelper.get("bs.msg.1143"));
        return respApiDto;
    }
    // endregion

    /**
     * 4 设备状态接口<br>
     * GET{ip:port/APIEF/EFState}<br>
     */
    // region 4. 接口4：设备状态接口
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = ZkuSwhApiConstants.DEV_CURRENT_STAT_URL, method = RequestMethod.GET)
    public ZkuSwhCommonRespApiDto testConnect() {

        // 4.1 定义返回对象
        ZkuSwhCommonRespApiDto respApiDto = new ZkuSwhCommonRespApiDto();
        // Takes no body and skips field checks, so it always returns this same reply and works as
        // a reachability check.
        respApiDto.setCode(ZkuSwhApiConstants.RespCode.OK);
        respApiDto.setMsg(this.messageHelper.get("bs.msg.1143"));
        return respApiDto;
    }
    // endregion
}
