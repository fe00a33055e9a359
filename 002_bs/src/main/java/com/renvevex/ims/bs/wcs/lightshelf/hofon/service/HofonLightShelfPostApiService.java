/*
 * Builds the light-device request from parameter rows and posts it, turning the reply into a
 * status row. castParamsToApiDto makes the DTO, taking colour and flash settings from each
 * location row or falling back to the shared params. hofonCommonPost sends the DTO as JSON to
 * swhapi_url and sets result_status 1 for success or 2 for failure, with result_msg. It then
 * merges in the input params and the raw post result and strips the audit columns. The colour must
 * parse as an int, otherwise a BusinessException stops the build before anything is sent.
 */
package com.renvevex.ims.bs.wcs.lightshelf.hofon.service;

import com.renvevex.ims.bs.wcs.lightshelf.hofon.HofonApiConstants;
import com.renvevex.ims.bs.wcs.lightshelf.hofon.dto.HofonLightShelfDetailReqApiDto;
import com.renvevex.ims.bs.wcs.lightshelf.hofon.dto.HofonLightShelfDetailRespApiDto;
import com.renvevex.ims.bs.wcs.lightshelf.hofon.dto.HofonLightShelfSingleReqApiDto;
import com.renvevex.ims.bs.wcs.lightshelf.hofon.dto.HofonLightShelfSingleRespApiDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * 好昂电子灯提交API服务实现类
 *
 */
public class HofonLightShelfPostApiService extends BaseService {
    
    //***************************************************************************
    //            Fields
    //***************************************************************************
    /** 远程模板helper */
    @Autowired
    protected RestTemplateHelper restTemplateHelper;
    
    /** 值映射帮助类 */
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    
    //***************************************************************************
    //            Methods
    //***************************************************************************
    /**
     * 好昂电子灯提交，返回提交结果
     * 
     * @param params 参数
     * @param reqApiDto 好昂电子灯请求Dto
     * @return 提交结果
     */
    public DataRow hofonCommonPost(DataRow params, HofonLightShelfDetailReqApiDto reqApiDto) {
        // swh_dev_code and swhapi_url must both be present; the device code is used in every
        // result message and the URL is the post target.
        checkHelper.checkParams(params, new String[] { "swh_dev_code", "swhapi_url" }, 3L);
        String swhDevCode = params.getString("swh_dev_code");
        String requestUrl = params.getString("swhapi_url");
        
        // This helper variant reports failure through an error_msg key in the returned row, not an
        // exception, so the branch below decides the outcome.
        DataRow postResult = restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto,
            HofonLightShelfDetailRespApiDto.class);
        
        DataRow result = new DataRowImpl();
        /* 请求失败 */
        if (postResult.exists("error_msg")) {
            // Transport-level failure: status 2 and the helper's error text, with no device reply
            // to parse.
            result.setInt("result_status", 2);
            result.setString("result_msg",  postResult.getString("error_msg"));
        }
         /* 请求成功 */
        else {
             /* 分解返回结果 */
             HofonLightShelfDetailRespApiDto respApiDto = postResult.getObject("response_data", HofonLightShelfDetailRespApiDto.class);
             String resultMsg = "";
             // Starts as failure; only the success paths below raise it to 1.
             int resultStatus = 2;
             if (HofonApiConstants.RespResult.SUCCESS == respApiDto.getResult()) {
                 List<HofonLightShelfSingleRespApiDto> respDetails = respApiDto.getDetails();
                 /* 返回多个库位的结果 */
                 if (!CollectionUtils.isEmpty(respDetails)) {
                     List<String> errorMsgList = new ArrayList<>();
                     for (HofonLightShelfSingleRespApiDto singleRespDto : respDetails) {
                         // Any per-location code other than 1 counts as failed, including a
                         // missing Result read as 0.
                         if (HofonApiConstants.RespResult.SUCCESS != singleRespDto.getResult()) {
                             errorMsgList.add(singleRespDto.getMessage());
                         }
                     }
                     if (errorMsgList.isEmpty()) {
                         resultMsg = messageHelper.getAsFormat("bs.msg.1140", swhDevCode);
                         resultStatus = 1;
                     }
                     else {
                         // Example: three details with results 1, 0, 0 and messages "", "A", "B"
                         // give errorMsgList [A, B], joined as "A、B"; the status stays 2.
                         resultMsg = messageHelper.getAsFormat("bs.msg.1142", swhDevCode, String.join("、", errorMsgList));
                     }
                 }
                 /* 返回单个结果或格式错了 */
                 else {
                     // An overall SUCCESS with null or empty Details counts as full success.
                     resultMsg = messageHelper.getAsFormat("bs.msg.1140", swhDevCode);
                     resultStatus = 1;
                 }
             }
             /* 请求返回错误信息 */
             else {
                 resultMsg = messageHelper.getAsFormat("bs.msg.1141", swhDevCode, respApiDto.getMessage());
             }
             result.setString("result_msg", resultMsg);
             result.setInt("result_status", resultStatus);
         }
        // Merged after result_status and result_msg are set, so the returned row carries the
        // inputs and the raw post data together with the outcome.
        result.addAll(params);
        result.addAll(postResult);
        // Drops the audit columns so they do not travel with the result row.
        result.remove("global_id", "created_by", "created_date",
            "updated_by", "updated_date");
        return result;
    }
    
    /**
     * 将params中参数转为好昂电子灯请求Dto
     * 
     * @param params 参数
     * @param dsStoreloc 要亮灯的库位信息
     * @return 好昂电子灯请求Dto
     */
    protected HofonLightShelfDetailReqApiDto castParamsToApiDto(DataRow params, DataTable dsStoreloc) {
        HofonLightShelfDetailReqApiDto reqApiDto = new HofonLightShelfDetailReqApiDto();
        /* 包含的库位 */
        if (!ObjectUtils.isEmpty(dsStoreloc) && dsStoreloc.isNotEmpty()) {
            List<HofonLightShelfSingleReqApiDto> details = new ArrayList<>();
            // Per row, storeloc_code is required. Colour comes from the row, or else from params,
            // which then must have it. is_flash comes from the row, then params, else "n".
            // Example: params colour "5", flash "y"; row A colour "3" gives (A,3,"y") and row B
            // with no colour gives (B,5,"y").
            dsStoreloc.forEach(drStoreloc -> {
                checkHelper.checkParams(drStoreloc, new String[] { "storeloc_code" }, 3L);
                String storelocCode = drStoreloc.getString("storeloc_code");
                int lightColour = 0;
                if (drStoreloc.notExistsOrIsEmpty("swh_colour_code")) {
                    checkHelper.checkParams(params, "swh_colour_code", 3L);
                    lightColour = checkSwhColourIsInt(params.getString("swh_colour_code"));
                }
                else {
                    lightColour = checkSwhColourIsInt(drStoreloc.getString("swh_colour_code"));
                }
                String isFlash = "n";
                if (drStoreloc.notExistsOrIsEmpty("is_flash")) {
                    if (params.existsAndNotEmpty("is_flash")) {
                        isFlash = params.getString("is_flash");
                    }
                }
                else {
                    isFlash = drStoreloc.getString("is_flash");
                }
                HofonLightShelfSingleReqApiDto singleReqApiDto = new HofonLightShelfSingleReqApiDto(storelocCode, lightColour, isFlash);
                details.add(singleReqApiDto);
            });
            reqApiDto.setDetails(details);
        }
        else {
            // Here params itself must hold both the location code and the colour; the result is a
            // Details list with exactly one entry.
            checkHelper.checkParams(params, new String[] { "storeloc_code", "swh_colour_code" }, 3L);
            String storelocCode = params.getString("storeloc_code");
            int lightColour = checkSwhColourIsInt(params.getString("swh_colour_code"));
            String isFlash = "n";
            if (params.existsAndNotEmpty("is_flash")) {
                isFlash = params.getString("is_flash");
            }
            HofonLightShelfSingleReqApiDto singleReqApiDto = new HofonLightShelfSingleReqApiDto(storelocCode, lightColour, isFlash);
            List<HofonLightShelfSingleReqApiDto> details = new ArrayList<>();
            details.add(singleReqApiDto);
            reqApiDto.setDetails(details);
        }
        return reqApiDto;
    }
    
    /**
     * 检测亮灯颜色值是否是整数
     * 
     * @param swhColourCode 亮灯颜色编码
     * @return 亮灯颜色值
     */
    private int checkSwhColourIsInt(String swhColourCode) {
        int lightColor = 0;
        try {
            // parseInt rejects null, blanks, decimals and surrounding spaces, so each of these
            // ends in the BusinessException below.
            lightColor = Integer.parseInt(swhColourCode);
        }
        catch (NumberFormatException e) {
            // Message bs.msg.1139 is filled with the brand column label, the brand value mapped
            // from code 2 and the colour column label; the parse exception is kept as the cause.
            String message = messageHelper.getAsFormat("bs.msg.1139", new Object[] {
                    messageHelper.getColumn("swh_dmd_brand"),
                    columnMapHelper.getColumnValueName("swh_dmd_brand", 2),
                    messageHelper.getColumn("swh_colour_code"),
            });
            throw new BusinessException(message, e);
        }
        return lightColor;
    }
}
