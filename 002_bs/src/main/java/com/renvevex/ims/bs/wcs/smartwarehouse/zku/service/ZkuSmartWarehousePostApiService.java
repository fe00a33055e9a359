/*
 * Builds JSON request bodies for a smart-warehouse device's HTTP API and posts them through
 * zkuSmartWarehouseCommonPost. batchTakeOut, singleTakeOut and alarm each check their own
 * parameters, fill a DTO and write api_url into params; where request_url is absent or empty, they
 * join swhapi_url and api_url into it. The common post then requires swh_dev_code and request_url,
 * posts the DTO and turns the reply into a DataRow with result_status 1 for success or 2
 * otherwise, plus result_msg. params is changed in place, so a caller sees the api_url and
 * request_url that were written into it.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.service;

import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhAlarmReqApiDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhBatchTakeOutReqApiDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhCommonRespApiDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhSingleTakeOutDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhSingleTakeOutReqApiDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ZkuSmartWarehousePostApiService extends BaseService
{
    @Autowired
    protected RestTemplateHelper restTemplateHelper;

    /**
     * Each row of dsStoreloc is checked for lpn and swh_queue_inc, then mapped to one list entry
     * in table order; an empty table gives an empty list.
     */
    public DataRow batchTakeOut(DataRow params, DataTable dsStoreloc)
    {
        ZkuSwhBatchTakeOutReqApiDto reqApiDto = new ZkuSwhBatchTakeOutReqApiDto();

        List<ZkuSwhSingleTakeOutDto> takeOutList = new ArrayList<>();
        dsStoreloc.forEach(drStoreloc -> {
            checkHelper.checkParams(drStoreloc, new String[] { "lpn", "swh_queue_inc" }, 3);

            ZkuSwhSingleTakeOutDto singleTakeOutDto = new ZkuSwhSingleTakeOutDto();
            singleTakeOutDto.setLpn(drStoreloc.getString("lpn"));
            singleTakeOutDto.setSwhQueueInc(drStoreloc.getLong("swh_queue_inc"));

            takeOutList.add(singleTakeOutDto);
        });
        reqApiDto.setTakeOutLpnList(takeOutList);

        // A request_url the caller already set takes priority; otherwise it becomes swhapi_url
        // followed by /APICargo/DCFSCargo.
        params.setString("api_url", "/APICargo/DCFSCargo");
        if (params.notExistsOrIsEmpty("request_url"))
            params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));

        return this.zkuSmartWarehouseCommonPost(params, reqApiDto);
    }

    /**
     * Only lpn is checked here; swh_dev_code and request_url are checked later by the common post.
     */
    public DataRow singleTakeOut(DataRow params)
    {
        checkHelper.checkParams(params, new String[] { "lpn" }, 3);

        ZkuSwhSingleTakeOutReqApiDto reqApiDto = new ZkuSwhSingleTakeOutReqApiDto();
        reqApiDto.setTakeOutLpn(params.getString("lpn"));

        params.setString("api_url", "/APICargo/DCFSUrgentCargo");
        if (params.notExistsOrIsEmpty("request_url"))
            params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
        return this.zkuSmartWarehouseCommonPost(params, reqApiDto);
    }

    /**
     * Sends alarm_info as the info field of an alarm request to /APIError/ReportError.
     */
    public DataRow alarm(DataRow params)
    {
        checkHelper.checkParams(params, new String[] { "alarm_info" }, 3);

        ZkuSwhAlarmReqApiDto reqApiDto = new ZkuSwhAlarmReqApiDto();
        reqApiDto.setInfo(params.getString("alarm_info"));

        params.setString("api_url", "/APIError/ReportError");
        if (params.notExistsOrIsEmpty("request_url"))
            params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));

        return this.zkuSmartWarehouseCommonPost(params, reqApiDto);
    }

    /**
     * Makes the parameter check and a GET through the helper; the GET's reply is not read, and a
     * new, empty DataRow is returned in every case.
     */
    public DataRow testConnect(DataRow params)
    {
        checkHelper.checkParams(params, new String[] { "swh_dev_code" }, 3);

        DataRow apiResult = new DataRowImpl();

        restTemplateHelper.doGetNotThrowException("", DataRow.class);

        return apiResult;
    }

    /**
     * Posts an empty single take-out body and sets no api_url, so params must already hold
     * request_url to pass the check in the common post.
     */
    public DataRow qryStorelocStatus(DataRow params)
    {
        ZkuSwhSingleTakeOutReqApiDto reqApiDto = new ZkuSwhSingleTakeOutReqApiDto();
        return this.zkuSmartWarehouseCommonPost(params, reqApiDto);
    }

    /**
     * Shared by the three posting operations and qryStorelocStatus; the returned row combines the
     * outcome, the caller's params and the raw post result.
     */
    public DataRow zkuSmartWarehouseCommonPost(DataRow params, Object reqApiDto)
    {
        checkHelper.checkParams(params, new String[] { "swh_dev_code", "request_url" }, 3);

        String requestUrl = params.getString("request_url");
        // A failed post is recognized below by an error_msg entry in the returned row, which then
        // becomes result_msg with status 2.
        DataRow postResult = restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto, ZkuSwhCommonRespApiDto.class);

        DataRow result = new DataRowImpl();
        if (postResult.exists("error_msg"))
        {
            result.setInt("result_status", 2);
            result.setString("result_msg", postResult.getString("error_msg"));
        } else
        {
            // A reply code of "0" gives status 1; any other code, null included, gives 2, and msg
            // becomes result_msg either way.
            ZkuSwhCommonRespApiDto respApiDto = postResult.getObject("response_data",
                    ZkuSwhCommonRespApiDto.class);
            // code "0" from the device means success
            if ("0".equals(respApiDto.getCode()))
                result.setInt("result_status", 1);
            else
                result.setInt("result_status", 2);
            result.setString("result_msg", respApiDto.getMsg());
        }
        // Status and message are set before the merge, and the audit columns are removed last, so
        // any copied in from params or the post result are dropped from what is returned.
        result.addAll(params);
        result.addAll(postResult);
        result.remove(new String[] { "global_id", "created_by", "created_date", "updated_by", "updated_date" });

        return result;
    }
}
