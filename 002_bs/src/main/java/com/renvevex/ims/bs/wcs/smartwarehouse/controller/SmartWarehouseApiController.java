/*
 * Exposes the smart-warehouse HTTP endpoints under /api/smartWarehouse, and every endpoint is
 * marked to skip the framework's authentication and authority checks. The put-in request is
 * validated and repacked as a DataRow for BsLinkCommonInterface. Its outcome is wrapped in a
 * ZkuResultDto that is logged on every path after validation starts. The take-out, alarm and
 * connection-test endpoints pass the request body straight to SmartWarehousePostImplService and
 * return its DataRow unchanged.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.controller;

import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.wcs.smartwarehouse.service.SmartWarehousePostImplService;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuResultDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhPutInApplyReqApiDto;
import com.renvevex.ims.bs.wcs.util.WcsSmartWarehouseLogService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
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

@RestController
@RequestMapping("/api/smartWarehouse")
public class SmartWarehouseApiController extends BaseController {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private UuidHelper uuidHelper;
    @Autowired
    private BsLinkCommonInterface bsLinkCommonInterface;
    @Autowired
    private SmartWarehousePostImplService smartWarehousePostImplService;

    @Autowired
    private WcsSmartWarehouseLogService wcsSmartWarehouseLogService;

    /**
     * Failures inside the try block produce a returned result rather than a thrown exception.
     * Success sets code 0 and the returned data; a failure fills only the message and leaves code
     * as the new ZkuResultDto had it.
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/zku/putInApply", method = RequestMethod.POST)
    public ZkuResultDto smartWarehousePutInApply(@RequestBody ZkuSwhPutInApplyReqApiDto reqApiDto) {
        ZkuResultDto result = new ZkuResultDto();
        // This line runs before the try block, so a missing current request ends the call with a
        // NullPointerException and no put-in log record is written.
        reqApiDto.setRequestUrl(Objects.requireNonNull(requestHelper.getRequest()).getRequestURI());
        // The log code is generated first and copied to both the request and the result, so the
        // error log line and the put-in log record of the same call share it.
        String logCode = uuidHelper.next();
        reqApiDto.setLogCode(logCode);
        result.setLogCode(reqApiDto.getLogCode());

        try {
            checkHelper.checkDtoFieldNotEmpty(reqApiDto);
            DataRow params = new DataRowImpl();
            // swh_dmd_brand is always 1 on this route, which is the value
            // SmartWarehousePostImplService maps to ZkuSmartWarehousePostImplService. The other
            // entries are copied out of the DTO for the downstream call.
            params.setInt("swh_dmd_brand", 1);
            params.setObject("request_data", reqApiDto);
            params.setObject("swh_dev_code", reqApiDto.getSwhDevCode());
            params.setObject("specs_value", reqApiDto.getSpecsValue());
            params.setObject("qrcode_list", reqApiDto.getQrcodeList());
            DataRow data = bsLinkCommonInterface.smartWarehousePutInApply(params);
            result.setData(data);
            result.setCode(0);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
            logger.error(messageHelper.getAsFormat("bs.msg.1265", new Object[]{messageHelper.get("bs.msg.1266"), logCode}), e);
        } finally {
            // Runs on success and on failure, so every request that reaches the try block leaves a
            // record keyed by device code holding both the request and the result.
            wcsSmartWarehouseLogService.writePutInApplyLog(reqApiDto.getSwhDevCode(), reqApiDto, result);
        }

        return result;
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/batchTakeOut", method = RequestMethod.POST)
    public DataRow batchTakeOut(@RequestBody Params params) {
        // ds_storeloc is read out of the body as a DataTable and passed alongside the whole body.
        // The service requires swh_queue_inc, swh_dev_code, storeloc_code and lpn on every row and
        // groups the rows by device.
        DataTable dsStoreloc = params.getObject("ds_storeloc", DataTable.class);
        return smartWarehousePostImplService.batchTakeOut(params, dsStoreloc);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/singleTakeOut", method = RequestMethod.POST)
    public DataRow singleTakeOut(@RequestBody Params params) {
        // SmartWarehousePostImplService does not override singleTakeOut, so this call runs the
        // inherited base flow of beforePost, singleTakeOutImpl and afterPost.
        return smartWarehousePostImplService.singleTakeOut(params);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/alarm", method = RequestMethod.POST)
    public DataRow alarm(@RequestBody Params params) {
        return smartWarehousePostImplService.alarm(params);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/testConnect", method = RequestMethod.POST)
    public DataRow testConnect(@RequestBody Params params) {
        return smartWarehousePostImplService.testConnect(params);
    }
}
