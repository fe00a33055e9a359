/*
 * Receives the four callbacks the smart warehouse posts back (put-in, take-out, move and exception
 * report) and passes each to BsLinkCommonInterface.saveForSmartWarehouseCallback. Every handler
 * follows the same order. It stamps the request with its URI and a fresh log key, checks required
 * fields, builds a DataRow of parameters, runs the save and reads the device code back from that
 * row. The finally block always hands the device code, request and result to writeCallbackLog, so
 * both success and failure are logged under the key the caller receives. Exceptions inside the try
 * become a message on the result instead of an HTTP error.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.controller;

import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.ZkuSwhApiConstants;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuResultDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhCallbackReqApiDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhMoveReqApiDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhReportReqApiDto;
import com.renvevex.ims.bs.wcs.util.WcsSmartWarehouseLogService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import java.util.Objects;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handler paths resolve under this prefix, for example /api/smartWarehouse/zku/callback/putIn for
 * the put-in callback.
 */
@RestController
@RequestMapping("/api/smartWarehouse/zku")
public class ZkuSmartWarehouseCallbackController extends BaseController {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Supplies the per-call log key that ties the request, the response and the log together.
     */
    @Autowired
    private UuidHelper uuidHelper;

    @Autowired
    private BsLinkCommonInterface bsLinkCommonInterface;

    /**
     * Called once per request from each finally block below.
     */
    @Autowired
    private WcsSmartWarehouseLogService wcsSmartWarehouseLogService;

    // region 1. 接口8001：入库回调
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = ZkuSwhApiConstants.PUT_IN_CALLBACK_URL, method = RequestMethod.POST)
    public ZkuResultDto smartWarehousePutInCallback(@RequestBody ZkuSwhCallbackReqApiDto reqApiDto) {
        // Created before anything can fail, so the finally block always has a result to log.
        ZkuResultDto result = new ZkuResultDto();
        // 8001.1 设置回调请求对应的请求路径
        reqApiDto.setRequestUrl((Objects.requireNonNull(this.requestHelper.getRequest()))
                .getRequestURI());
        // 8001.2 生成日志唯一键，作为原子接口处理的日志键，作用域为整个原子接口调用
        String logCode = this.uuidHelper.next();
        reqApiDto.setLogCode(logCode);
        // Copied from the request so the response body and the callback log share one key per
        // call.
        result.setLogCode(reqApiDto.getLogCode());

        // Stays empty if the save throws or returns no swh_dev_code. In that case the log is
        // written without a device code.
        String swhDevCode = "";
        // Only steps from here on are caught. If the request lookup or uuidHelper fails earlier,
        // the exception reaches the caller and no callback log is written.
        try {
            // 8001.3 检查必填字段
            this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

            // 8001.4 执行入库回调
            DataRow params = new DataRowImpl();
            params.setInt("swh_dmd_brand", 1);
            // Put-in and take-out pass the queue increment from the request, while the move and
            // exception handlers leave this key out.
            params.setObject("swh_queue_inc", reqApiDto.getSwhQueueInc());
            params.setObject("request_data", reqApiDto);
            params.setObject("api_url", ZkuSwhApiConstants.PUT_IN_CALLBACK_URL);
            // The same params row is read right after this call, so the device code must be
            // written into it by the callee.
            this.bsLinkCommonInterface.saveForSmartWarehouseCallback(params);
            // The empty string is the default when no device code comes back under this key.
            swhDevCode = DataRowUtils.getStringOrDef(params, "swh_dev_code", "");

            // Set only when the save returns normally. On an exception the catch sets just the
            // message and leaves the code as constructed.
            result.setCode(ZkuSwhApiConstants.CallbackStat.SUCCESS);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
            // bs.msg.1267 fills the first argument of the bs.msg.1265 template and the log code
            // fills the second. Each handler reuses the template with its own label key.
            this.logger.error(this.messageHelper.getAsFormat("bs.msg.1265",
                    new Object[]{this.messageHelper.get("bs.msg.1267"), logCode}), e);
        } finally {
            // 8001.5 记录回调日志
            this.wcsSmartWarehouseLogService.writeCallbackLog(swhDevCode, reqApiDto, result);
        }

        return result;
    }
    // endregion

    // region 2. 接口8002：出库回调
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = ZkuSwhApiConstants.TAKE_OUT_CALLBACK_URL, method = RequestMethod.POST)
    public ZkuResultDto smartWarehouseTakeOutCallback(@RequestBody ZkuSwhCallbackReqApiDto reqApiDto) {
        ZkuResultDto result = new ZkuResultDto();
        // 8002.1 设置回调请求对应的请求路径
        reqApiDto.setRequestUrl((Objects.requireNonNull(this.requestHelper.getRequest()))
                .getRequestURI());
        // 8002.2 生成日志唯一键，作为原子接口处理的日志键，作用域为整个原子接口调用
        String logCode = this.uuidHelper.next();
        reqApiDto.setLogCode(logCode);
        result.setLogCode(reqApiDto.getLogCode());

        String swhDevCode = "";
        try {
            // 8002.3 检查必填字段
            this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

            // 8002.4 执行出库回调
            DataRow params = new DataRowImpl();
            params.setInt("swh_dmd_brand", 1);
            params.setObject("swh_queue_inc", reqApiDto.getSwhQueueInc());
            params.setObject("request_data", reqApiDto);
            // The api_url value and the request DTO are the only inputs that differ between this
            // handler and the put-in handler.
            params.setObject("api_url", ZkuSwhApiConstants.TAKE_OUT_CALLBACK_URL);
            this.bsLinkCommonInterface.saveForSmartWarehouseCallback(params);
            swhDevCode = DataRowUtils.getStringOrDef(params, "swh_dev_code", "");

            result.setCode(ZkuSwhApiConstants.CallbackStat.SUCCESS);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
            this.logger.error(this.messageHelper.getAsFormat(
                    "bs.msg.1265", new Object[]{this.messageHelper.get("bs.msg.1268"), logCode}), e);
        } finally {
            // 8002.5 记录回调日志
            this.wcsSmartWarehouseLogService.writeCallbackLog(swhDevCode, reqApiDto, result);
        }

        return result;
    }
    // endregion

    // region 3. 接口8003：移库回调
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = ZkuSwhApiConstants.MOVE_CALLBACK_URL, method = RequestMethod.POST)
    public ZkuResultDto smartWarehouseMoveCallback(@RequestBody ZkuSwhMoveReqApiDto reqApiDto) {
        // Same flow as put-in, but the request type is ZkuSwhMoveReqApiDto.
        ZkuResultDto result = new ZkuResultDto();
        // 8003.1 设置回调请求对应的请求路径
        reqApiDto.setRequestUrl((Objects.requireNonNull(this.requestHelper.getRequest()))
                .getRequestURI());
        // 8003.2 生成日志唯一键，作为原子接口处理的日志键，作用域为整个原子接口调用
        String logCode = this.uuidHelper.next();
        reqApiDto.setLogCode(logCode);
        result.setLogCode(reqApiDto.getLogCode());

        String swhDevCode = "";
        try {
            // 8003.3 检查必填字段
            this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

            // 8003.4 执行移库回调
            DataRow params = new DataRowImpl();
            params.setInt("swh_dmd_brand", 1);
            // No swh_queue_inc is put for moves, unlike put-in and take-out.
            params.setObject("request_data", reqApiDto);
            params.setObject("api_url", ZkuSwhApiConstants.MOVE_CALLBACK_URL);
            this.bsLinkCommonInterface.saveForSmartWarehouseCallback(params);
            swhDevCode = DataRowUtils.getStringOrDef(params, "swh_dev_code", "");

            result.setCode(ZkuSwhApiConstants.CallbackStat.SUCCESS);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
            this.logger.error(this.messageHelper.getAsFormat(
                    "bs.msg.1265", new Object[]{this.messageHelper.get("bs.msg.1269"), logCode}), e);
        } finally {
            // 8003.5 记录回调日志
            this.wcsSmartWarehouseLogService.writeCallbackLog(swhDevCode, reqApiDto, result);
        }

        return result;
    }
    // endregion

    // region 4. 接口8004：异常上报
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = ZkuSwhApiConstants.EXCEPTION_CALLBACK_URL, method = RequestMethod.POST)
    public ZkuResultDto smartWarehouseExceptionReport(@RequestBody ZkuSwhReportReqApiDto reqApiDto) {
        ZkuResultDto result = new ZkuResultDto();
        // 8004.1 设置回调请求对应的请求路径
        reqApiDto.setRequestUrl((Objects.requireNonNull(this.requestHelper.getRequest()))
                .getRequestURI());
        // 8004.2 生成日志唯一键，作为原子接口处理的日志键，作用域为整个原子接口调用
        String logCode = this.uuidHelper.next();
        reqApiDto.setLogCode(logCode);
        result.setLogCode(reqApiDto.getLogCode());

        String swhDevCode = "";
        try {
            // 8004.3 检查必填字段
            this.checkHelper.checkDtoFieldNotEmpty(reqApiDto);

            // 8004.4 执行异常上报
            DataRow params = new DataRowImpl();
            params.setInt("swh_dmd_brand", 1);
            params.setObject("request_data", reqApiDto);
            params.setObject("api_url", ZkuSwhApiConstants.EXCEPTION_CALLBACK_URL);
            // Same shared save as the other callbacks. Only api_url and the report DTO type set
            // this call apart.
            this.bsLinkCommonInterface.saveForSmartWarehouseCallback(params);
            swhDevCode = DataRowUtils.getStringOrDef(params, "swh_dev_code", "");

            result.setCode(ZkuSwhApiConstants.CallbackStat.SUCCESS);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
            this.logger.error(this.messageHelper.getAsFormat(
                    "bs.msg.1265", new Object[]{this.messageHelper.get("bs.msg.1270"), logCode}), e);
        } finally {
            // 8004.5 记录回调日志
            this.wcsSmartWarehouseLogService.writeCallbackLog(swhDevCode, reqApiDto, result);
        }

        // Returned as a normal response whether or not the save threw, so callers must check the
        // code and message in the body.
        return result;
    }
    // endregion
}
