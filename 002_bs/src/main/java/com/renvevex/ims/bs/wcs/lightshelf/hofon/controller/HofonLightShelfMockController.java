/*
 * Exposes two POST endpoints, marked to skip authentication and authority checks, that take a
 * light request body and reply with a fixed outcome. postSuccess answers Result 1 with a localized
 * message and postFailed answers Result 0 with a literal message. Both run the inherited field
 * check on the request first and then build a new response DTO. Details is left null, so the
 * NON_NULL setting on the response DTO leaves it out of the JSON.
 */
package com.renvevex.ims.bs.wcs.lightshelf.hofon.controller;

import com.renvevex.ims.bs.wcs.lightshelf.hofon.HofonApiConstants;
import com.renvevex.ims.bs.wcs.lightshelf.hofon.dto.HofonLightShelfDetailReqApiDto;
import com.renvevex.ims.bs.wcs.lightshelf.hofon.dto.HofonLightShelfDetailRespApiDto;
import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 好昂亮灯接口Mock类
 *
 */
@RestController
@RequestMapping("/lightShelf/mock/hofon")
public class HofonLightShelfMockController extends BaseController {
    
    /**
     * post方法提交，返回成功Mock
     * 
     * @param reqApiDto 亮灯请求
     * @return 成功的响应
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/postSuccess", method = RequestMethod.POST)
    public HofonLightShelfDetailRespApiDto postSuccess(@RequestBody HofonLightShelfDetailReqApiDto reqApiDto) {
        // Validation runs before any response is built; apart from this check, the request content
        // has no effect on the reply.
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);
        
        HofonLightShelfDetailRespApiDto respApiDto = new HofonLightShelfDetailRespApiDto();
        // Result 1 equals RespResult.SUCCESS, which hofonCommonPost tests; with no Details it
        // reports status 1.
        respApiDto.setResult(HofonApiConstants.RespResult.SUCCESS);
        respApiDto.setMessage(messageHelper.get("bs.msg.1143"));
        return respApiDto;
    }
    
    /**
     * post方法提交，返回失败Mock
     * 
     * @param reqApiDto 亮灯请求
     * @return 失败的响应
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/postFailed", method = RequestMethod.POST)
    public HofonLightShelfDetailRespApiDto postFailed(@RequestBody HofonLightShelfDetailReqApiDto reqApiDto) {
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);
        
        HofonLightShelfDetailRespApiDto respApiDto = new HofonLightShelfDetailRespApiDto();
        // Result 0 sends hofonCommonPost to its error branch, which formats bs.msg.1141 with the
        // device code and this Message.
        respApiDto.setResult(HofonApiConstants.RespResult.FAILED);
        respApiDto.setMessage("亮灯失败");
        return respApiDto;
    }
}
