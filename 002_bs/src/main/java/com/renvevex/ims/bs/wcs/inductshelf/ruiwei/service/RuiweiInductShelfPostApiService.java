/*
 * Wraps a shelf controller's HTTP JSON API. Each public operation validates a DataRow of
 * parameters, sets api_url to its endpoint path, builds a request DTO, fills request_url from
 * swhapi_url plus that path unless the caller already supplied one, and hands off to
 * ruiweiCommonPost. ruiweiCommonPost picks the request body and response type from api_url, posts
 * without throwing, and turns the response status into result_status and result_msg. Because
 * api_url and request_url are written into the caller's params, those keys stay in that DataRow
 * after the call and also come back merged into the returned row.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.service;

import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiBaseReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiCancelTakeoutReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiCommonRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiIllegalInfoRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiPutInReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiQryStorelocRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiSingleInfoReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiSingleShelfReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiTakeOutReqApiDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RuiweiInductShelfPostApiService extends BaseService {

    /**
     * Posts JSON bodies; ruiweiCommonPost reads its result as either an error_msg entry or a
     * response_data object.
     */
    @Autowired
    protected RestTemplateHelper restTemplateHelper;

    /**
     * Used only to look up the brand column's display name when a colour code is not an integer.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Binds the user to the shelf, and the body carries just the shelf code and user code.
     * Example: a swhapi_url of base gives request_url base/bind_shelf, unless request_url is
     * already set.
     */
    public DataRow userShelfBind(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"user_code", "swh_dev_code", "swhapi_url"}, 3L);
        params.setString("api_url", "/bind_shelf");

        String swhDevCode = params.getString("swh_dev_code");
        String userCode = params.getString("user_code");
        RuiweiBaseReqApiDto reqApiDto = new RuiweiBaseReqApiDto(swhDevCode, userCode);

        // A non-empty request_url in params takes precedence over the built one, so a caller can
        // target another path; every operation below repeats this rule.
        if (params.notExistsOrIsEmpty("request_url")) {
            params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
        }

        return this.ruiweiCommonPost(params, reqApiDto);
    }


    public DataRow putIn(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"user_code", "swh_dev_code", "swhapi_url"}, 3L);
        // Beyond the connection keys, the material fields lpn, mtrl_code, lpn_qty, dc and lotno
        // are checked with a different mode flag, and the DTO reads them from params.
        this.checkHelper.checkParams(params, new String[]{"lpn", "mtrl_code", "lpn_qty", "dc", "lotno"}, 1L);
        params.setString("api_url", "/material_in");

        String swhDevCode = params.getString("swh_dev_code");
        String userCode = params.getString("user_code");
        RuiweiPutInReqApiDto reqApiDto = new RuiweiPutInReqApiDto(params, swhDevCode, userCode);

        if (params.notExistsOrIsEmpty("request_url")) {
            params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
        }
        return this.ruiweiCommonPost(params, reqApiDto);
    }

    /**
     * Sends an issue list with one entry per dsStoreloc row. Every entry takes the request's
     * swh_dev_code as its shelf, not a value from the row. An empty table still posts, with an
     * empty list.
     */
    public DataRow takeOut(DataRow params, DataTable dsStoreloc) {
        this.checkHelper.checkParams(params, new String[]{"user_code", "swh_dev_code", "swhapi_url"}, 3L);
        params.setString("api_url", "/push_issue_list");

        String swhDevCode = params.getString("swh_dev_code");
        String userCode = params.getString("user_code");
        RuiweiTakeOutReqApiDto reqApiDto = new RuiweiTakeOutReqApiDto(swhDevCode, userCode);

        // Colour is optional. When present it must parse as an integer: "3" becomes issue colour
        // 3, while "red" throws BusinessException before any request is sent.
        if (params.existsAndNotEmpty("swh_colour_code")) {
            String swhColourCode = params.getString("swh_colour_code");
            this.checkSwhColourIsInt(swhColourCode);
            reqApiDto.setIssueColor(Integer.valueOf(swhColourCode));
        }
        List<RuiweiSingleInfoReqApiDto> issueList = new ArrayList<>();
        dsStoreloc.forEach(drStoreloc -> {
            // Each row must carry lpn and storeloc_code. A failing row aborts the whole call, so
            // no partial list is posted.
            this.checkHelper.checkParams(drStoreloc, new String[]{"lpn", "storeloc_code"}, 3L);
            RuiweiSingleInfoReqApiDto singleInfo = new RuiweiSingleInfoReqApiDto();
            singleInfo.setReelId(drStoreloc.getString("lpn"));
            singleInfo.setShelfId(params.getString("swh_dev_code"));
            singleInfo.setPositionInfo(drStoreloc.getString("storeloc_code"));
            issueList.add(singleInfo);
        });
        reqApiDto.setIssueList(issueList);
        if (params.notExistsOrIsEmpty("request_url")) {
            params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
        }
        return this.ruiweiCommonPost(params, reqApiDto);
    }

    /**
     * Mirrors takeOut with a recall list, but first writes swh_dev_code into each dsStoreloc row,
     * so the caller's table is modified.
     */
    public DataRow cancelTakeOut(DataRow params, DataTable dsStoreloc) {
        this.checkHelper.checkParams(params, new String[]{"user_code", "swh_dev_code", "swhapi_url"}, 3L);
        params.setString("api_url", "/cancel_material_issue");

        String swhDevCode = params.getString("swh_dev_code");
        String userCode = params.getString("user_code");
        RuiweiCancelTakeoutReqApiDto reqApiDto = new RuiweiCancelTakeoutReqApiDto(swhDevCode, userCode);

        List<RuiweiSingleInfoReqApiDto> recallList = new ArrayList<>();
        dsStoreloc.forEach(drStoreloc -> {
            this.checkHelper.checkParams(drStoreloc, new String[]{"lpn", "storeloc_code"}, 3L);
            drStoreloc.setString("swh_dev_code", params.getString("swh_dev_code"));
            RuiweiSingleInfoReqApiDto singleInfo = new RuiweiSingleInfoReqApiDto();
            singleInfo.setReelId(drStoreloc.getString("lpn"));
            singleInfo.setShelfId(drStoreloc.getString("swh_dev_code"));
            singleInfo.setPositionInfo(drStoreloc.getString("storeloc_code"));
            recallList.add(singleInfo);
        });
        reqApiDto.setRecallList(recallList);
        if (params.notExistsOrIsEmpty("request_url")) {
            params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
        }

        return this.ruiweiCommonPost(params, reqApiDto);
    }

    /**
     * Because api_url is /warehouse_stock, ruiweiCommonPost posts a single-shelf body for this
     * path rather than reqApiDto, and parses a stock response.
     */
    public DataRow qryStorelocStatus(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"user_code", "swh_dev_code", "swhapi_url"}, 3L);
        params.setString("api_url", "/warehouse_stock");

        String swhDevCode = params.getString("swh_dev_code");
        String userCode = params.getString("user_code");
        RuiweiPutInReqApiDto reqApiDto = new RuiweiPutInReqApiDto(params, swhDevCode, userCode);

        if (params.notExistsOrIsEmpty("request_url")) {
            params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
        }
        return this.ruiweiCommonPost(params, reqApiDto);
    }

    /**
     * Requires user_code, swh_dev_code and request_url. A direct caller that omits api_url gets
     * the generic branch, which posts reqApiDto and parses a common response.
     */
    public DataRow ruiweiCommonPost(DataRow params, RuiweiBaseReqApiDto reqApiDto) {
        this.checkHelper.checkParams(params, new String[]{"user_code", "swh_dev_code", "request_url"}, 3L);

        String swhDevCode = params.getString("swh_dev_code");
        String requestUrl = params.getString("request_url");

        boolean isQryStoreloc = params.existsAndNotEmpty("api_url") && "/warehouse_stock".equals(params.getString("api_url"));
                
        // Shelf id and operator are set again from params, replacing whatever the DTO constructor
        // stored.
        reqApiDto.setShelfId(params.getString("swh_dev_code"));
        reqApiDto.setOpName(params.getString("user_code"));

        boolean isEnterCancelWarningModel = params.existsAndNotEmpty("api_url") && "/enter_cancel_warning_mode".equals(params.getString("api_url"));
        boolean isGetIllegalInfo = params.existsAndNotEmpty("api_url") && "/material_illegal_info".equals(params.getString("api_url"));

        DataRow postResult = new DataRowImpl();

        // The stock query, warning mode and illegal-info endpoints send only the shelf code; every
        // other path sends reqApiDto.
        if (isQryStoreloc) {
            RuiweiSingleShelfReqApiDto qryReqDto = new RuiweiSingleShelfReqApiDto(swhDevCode);
            postResult = this.restTemplateHelper.doJsonPostNotThrowException(requestUrl, qryReqDto, RuiweiQryStorelocRespApiDto.class);
        } else if(isEnterCancelWarningModel) {
            RuiweiSingleShelfReqApiDto qryReqDto = new RuiweiSingleShelfReqApiDto(swhDevCode);
            postResult = this.restTemplateHelper.doJsonPostNotThrowException(requestUrl, qryReqDto, RuiweiCommonRespApiDto.class);
        } else if(isGetIllegalInfo) {
            RuiweiSingleShelfReqApiDto qryReqDto = new RuiweiSingleShelfReqApiDto(swhDevCode);
            postResult = this.restTemplateHelper.doJsonPostNotThrowException(requestUrl, qryReqDto, RuiweiIllegalInfoRespApiDto.class);
        } else {
            postResult = this.restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto, RuiweiCommonRespApiDto.class);
        }

        DataRow result = new DataRowImpl();
        
        int respStatus = 1;
        String resultMsg = "";
        String respMsg = "";

        // An error_msg entry means the post itself failed. The result then gets status 2 with that
        // text, and no response status is read.
        if (postResult.exists("error_msg")) {
            result.setInt("result_status", 2);
            result.setString("result_msg", postResult.getString("error_msg"));
        } else {
            Object respApiObj = null;
            if (isQryStoreloc) {
                RuiweiQryStorelocRespApiDto respApiDto = postResult.getObject("response_data", RuiweiQryStorelocRespApiDto.class);
            	respApiObj = respApiDto;
                // A missing status counts as failure with the generic message bs.msg.2094, so
                // respStatus becomes 2.
                if (respApiDto.getStatus() == null) {
                    respApiDto.setMsg(this.messageHelper.get("bs.msg.2094"));
                    respStatus = 2;
                }else {
                    respStatus = respApiDto.getStatus();
                }
                respMsg = respApiDto.getMsg();
            } else if (isGetIllegalInfo) {
                RuiweiIllegalInfoRespApiDto respApiDto = postResult.getObject("response_data", RuiweiIllegalInfoRespApiDto.class);
                respApiObj = respApiDto;
            	if (respApiDto.getStatus() == null) {
                    respApiDto.setMsg(this.messageHelper.get("bs.msg.2094"));
                    respStatus = 2;
                }else {
                    respStatus = respApiDto.getStatus();
                }
                respMsg = respApiDto.getMsg();
            } else {
                RuiweiCommonRespApiDto respApiDto = postResult.getObject("response_data", RuiweiCommonRespApiDto.class);
                respApiObj = respApiDto;
                // Here the status is read directly. A nonzero status with an empty message gets
                // the generic message, so the failure text is never blank.
                respStatus = respApiDto.getStatus();
                if (0 != respStatus && StringUtils.isEmpty(respApiDto.getMsg())) {
                    respApiDto.setMsg(this.messageHelper.get("bs.msg.2094"));
                }
                
               respMsg = respApiDto.getMsg();
            }

            int resultStatus = 2;
            //根据自定义标识拼接结果提示
            boolean isCustomMsg = params.existsAndNotEmpty("is_custom_msg") && "y".equals(params.getString("is_custom_msg"));

            // With custom messages, the response DTO's properties are copied into result as
            // individual keys through a JSON round trip.
            if (isCustomMsg) {
                String respJson = CoreUtils.objectToJson(respApiObj); // 将对象转为 JSON 字符串
                result.addMap(CoreUtils.jsonToObject(respJson, Map.class)); // JSON 转为 Map
            }

            // Response status 0 gives result_status 1 and bs.msg.1140 formatted with the shelf
            // code. Any other value gives result_status 2 with bs.msg.1141 wrapping the shelf code
            // and device message, or with the device message alone when custom messages are on.
            if (0 == respStatus) {
                resultMsg = this.messageHelper.getAsFormat("bs.msg.1140", new Object[] {swhDevCode});
                resultStatus = 1;
            } else {
                if (isCustomMsg) {
                    resultStatus = 2;
                    resultMsg = respMsg;
                } else {
                    resultMsg = this.messageHelper.getAsFormat("bs.msg.1141", new Object[] {swhDevCode, respMsg});
                }
            }
            result.setString("result_msg", resultMsg);
            result.setInt("result_status", resultStatus);
        }
        // Params and then the raw post result are merged in after the status fields are set.
        // storeloc_codes and the audit columns are removed afterwards, so they are never returned.
        result.addAll(params);
        result.addAll(postResult);
        result.remove("storeloc_codes");
        result.remove(new String[]{"global_id", "created_by", "created_date", "updated_by", "updated_date"});

        return result;
    }

    /**
     * Throws BusinessException when the code is not an integer. The message names the brand
     * column, its display value for code 5 and the colour column.
     */
    private void checkSwhColourIsInt(String swhColourCode) {
        boolean isInt = CoreUtils.isInteger(swhColourCode);
        if (!isInt) {
            String message = this.messageHelper.getAsFormat("bs.msg.1139", new Object[]{this.messageHelper.getColumn("swh_dmd_brand"),
                    this.columnMapHelper.getColumnValueName("swh_dmd_brand", 5),
                    this.messageHelper.getColumn("swh_colour_code")});
            throw new BusinessException(message);
        }
    }

    /**
     * Only swh_dev_code and swhapi_url are checked here, and ruiweiCommonPost then requires
     * user_code as well. The body sent is the shelf code alone.
     */
    public DataRow enterCancelWarningMode(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"swh_dev_code", "swhapi_url"}, 3L);
        params.setString("api_url", "/enter_cancel_warning_mode");

        String swhDevCode = params.getString("swh_dev_code");
        String userCode = params.getString("user_code");
        RuiweiBaseReqApiDto reqApiDto = new RuiweiBaseReqApiDto(swhDevCode, userCode);

        if (params.notExistsOrIsEmpty("request_url")) {
            params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
        }
        return this.ruiweiCommonPost(params, reqApiDto);
    }

    /**
     * Fetches illegal-material information. ruiweiCommonPost parses it as an illegal-info
     * response, and its properties appear as individual keys only when is_custom_msg is y.
     */
    public DataRow getMaterialIllegalInfo(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"swh_dev_code", "swhapi_url"}, 3L);
        params.setString("api_url", "/material_illegal_info");

        String swhDevCode = params.getString("swh_dev_code");
        String userCode = params.getString("user_code");
        RuiweiBaseReqApiDto reqApiDto = new RuiweiBaseReqApiDto(swhDevCode, userCode);

        if (params.notExistsOrIsEmpty("request_url")) {
            params.setString("request_url", params.getString("swhapi_url") + params.getString("api_url"));
        }
        return this.ruiweiCommonPost(params, reqApiDto);
    }
}
