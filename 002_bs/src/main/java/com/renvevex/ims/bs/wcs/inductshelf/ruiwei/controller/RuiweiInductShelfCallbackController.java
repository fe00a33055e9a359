/*
 * Receives POST callbacks from the shelf at five paths under /api/callback/inductShelf/ruiwei,
 * with authentication and authority checks switched off. Each handler wraps the request body in a
 * DataRow: swh_dmd_brand is 5, api_url is the path and request_data is the DTO. It then hands the
 * row to the shared InductShelfCallbackService. The service's response_data, read as a
 * RuiweiCommonRespApiDto, becomes the HTTP response. The handlers differ only in path and DTO
 * type, so api_url is the one value that tells the service which event arrived.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.controller;

import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.RuiweiApiConstants;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiCommonRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiPutInCallbackReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiSingleInfoReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiTakeOutCallbackReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.service.InductShelfCallbackService;
import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/callback/inductShelf/ruiwei")
@SuppressWarnings("squid:S4684")
public class RuiweiInductShelfCallbackController extends BaseController {
    /**
     * Shared service that interprets every callback; this controller only packs and unpacks
     * DataRows around it.
     */
    @Autowired
    private InductShelfCallbackService inductShelfCallbackService;

    /**
     * Both ignore annotations let the shelf post here without a logged-in session or permission
     * check.
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = RuiweiApiConstants.MATERIAL_ONLINE_POSTBACK_URL, method = RequestMethod.POST)
    public RuiweiCommonRespApiDto putInCallback(@RequestBody RuiweiPutInCallbackReqApiDto reqApiDto) {
        DataRow params = new DataRowImpl();
        // Brand code 5 is set on every endpoint here. Together with api_url, it is the only
        // routing information passed to the service.
        params.setInt("swh_dmd_brand", 5);
        params.setString("api_url", RuiweiApiConstants.MATERIAL_ONLINE_POSTBACK_URL);
        params.setObject("request_data", reqApiDto);
        DataRow result = inductShelfCallbackService.inductShelfCallback(params);
        // The service must put a RuiweiCommonRespApiDto under response_data; that object is the
        // body the shelf receives.
        return result.getObject("response_data", RuiweiCommonRespApiDto.class);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = RuiweiApiConstants.MATERIAL_PICK_POSTBACK_URL, method = RequestMethod.POST)
    public RuiweiCommonRespApiDto takeOutCallback(@RequestBody RuiweiTakeOutCallbackReqApiDto reqApiDto) {
        DataRow params = new DataRowImpl();
        params.setInt("swh_dmd_brand", 5);
        params.setString("api_url", RuiweiApiConstants.MATERIAL_PICK_POSTBACK_URL);
        params.setObject("request_data", reqApiDto);
        DataRow result = inductShelfCallbackService.inductShelfCallback(params);
        return result.getObject("response_data", RuiweiCommonRespApiDto.class);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = RuiweiApiConstants.MATERIAL_IN_TIMEOUT_URL, method = RequestMethod.POST)
    public RuiweiCommonRespApiDto putInTimeout(@RequestBody RuiweiSingleInfoReqApiDto reqApiDto) {
        DataRow params = new DataRowImpl();
        params.setInt("swh_dmd_brand", 5);
        params.setString("api_url", RuiweiApiConstants.MATERIAL_IN_TIMEOUT_URL);
        params.setObject("request_data", reqApiDto);
        DataRow result = inductShelfCallbackService.inductShelfCallback(params);
        return result.getObject("response_data", RuiweiCommonRespApiDto.class);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = RuiweiApiConstants.MATERIAL_ILLEGAL_PICK_POSTBACK_URL, method = RequestMethod.POST)
    public RuiweiCommonRespApiDto illegalTakeOut(@RequestBody RuiweiSingleInfoReqApiDto reqApiDto) {
        DataRow params = new DataRowImpl();
        params.setInt("swh_dmd_brand", 5);
        params.setString("api_url", RuiweiApiConstants.MATERIAL_ILLEGAL_PICK_POSTBACK_URL);
        params.setObject("request_data", reqApiDto);
        DataRow result = inductShelfCallbackService.inductShelfCallback(params);
        return result.getObject("response_data", RuiweiCommonRespApiDto.class);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = RuiweiApiConstants.MATERIAL_ILLEGAL_IN_POSTBACK_URL, method = RequestMethod.POST)
    public RuiweiCommonRespApiDto illegalPutIn(@RequestBody RuiweiSingleInfoReqApiDto reqApiDto) {
        DataRow params = new DataRowImpl();
        params.setInt("swh_dmd_brand", 5);
        params.setString("api_url", RuiweiApiConstants.MATERIAL_ILLEGAL_IN_POSTBACK_URL);
        params.setObject("request_data", reqApiDto);
        DataRow result = inductShelfCallbackService.inductShelfCallback(params);
        return result.getObject("response_data", RuiweiCommonRespApiDto.class);
    }
}
