/*
 * Serves fixed replies on POST endpoints under /inductShelf/mock/ruiwei, and no reply depends on
 * the values in the request body. Each handler first runs checkHelper.checkDtoFieldNotEmpty on the
 * JSON body and only then builds its response. The five normal operations answer status 0 with
 * message key bs.msg.1143, and their /error/ twins answer status 2 with key bs.msg.2076. The two
 * query endpoints, warehouse_stock and material_illegal_info, attach hard-coded data lists.
 * checkHelper and messageHelper are not declared here, so they are inherited from BaseController,
 * and no state is kept between calls.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.controller;

import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiBaseReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiCancelTakeoutReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiCommonRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiIllegalInfoDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiIllegalInfoRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiPutInReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiQryStorelocRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiSingleInfoApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiTakeOutReqApiDto;
import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 电感货架模拟控制器
 *
 */
@RestController
@RequestMapping(value = "/inductShelf/mock/ruiwei")
public class RuiweiInductShelfMockController extends BaseController {

    /**
     * Answers bind_shelf with the success pair used by bind_shelf, material_in, push_issue_list,
     * cancel_material_issue and warehouse_stock: status 0 and the text for key bs.msg.1143.
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/bind_shelf", method = RequestMethod.POST)
    public RuiweiCommonRespApiDto bindShelf(@RequestBody RuiweiBaseReqApiDto reqApiDto) {
        // The field check runs before any response object exists, so the reply is only built once
        // the body has passed through it.
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        RuiweiCommonRespApiDto respApiDto = new RuiweiCommonRespApiDto();
        respApiDto.setStatus(0);
        // The text is looked up by key through messageHelper rather than hard-coded, so its
        // wording comes from the message resources.
        respApiDto.setMsg(messageHelper.get("bs.msg.1143"));
        return respApiDto;
    }

    /**
     * Takes a put-in body, but none of its fields shape the reply, which matches bind_shelf's.
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/material_in", method = RequestMethod.POST)
    public RuiweiCommonRespApiDto materialIn(@RequestBody RuiweiPutInReqApiDto reqApiDto) {
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        RuiweiCommonRespApiDto respApiDto = new RuiweiCommonRespApiDto();
        respApiDto.setStatus(0);
        respApiDto.setMsg(messageHelper.get("bs.msg.1143"));
        return respApiDto;
    }

    /**
     * The issue color and issue list in the take-out body are checked but never read, so every
     * accepted call gets the same success reply.
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/push_issue_list", method = RequestMethod.POST)
    public RuiweiCommonRespApiDto pushIssueList(@RequestBody RuiweiTakeOutReqApiDto reqApiDto) {
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        RuiweiCommonRespApiDto respApiDto = new RuiweiCommonRespApiDto();
        respApiDto.setStatus(0);
        respApiDto.setMsg(messageHelper.get("bs.msg.1143"));
        return respApiDto;
    }

    /**
     * The recall list in the body is never read, so cancelling any set of reels gives the same
     * answer.
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/cancel_material_issue", method = RequestMethod.POST)
    public RuiweiCommonRespApiDto cancelMaterialIssue(@RequestBody RuiweiCancelTakeoutReqApiDto reqApiDto) {
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        RuiweiCommonRespApiDto respApiDto = new RuiweiCommonRespApiDto();
        respApiDto.setStatus(0);
        respApiDto.setMsg(messageHelper.get("bs.msg.1143"));
        return respApiDto;
    }

    /**
     * Returns a fixed stock listing of two entries in this order: position RW1 holding reel
     * 5016000254, then RW2 holding reel LPN001. The body is bound to the cancel-takeout DTO, so a
     * recall_list may be sent but is not read here.
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/warehouse_stock", method = RequestMethod.POST)
    public RuiweiQryStorelocRespApiDto warehouseStock(@RequestBody RuiweiCancelTakeoutReqApiDto reqApiDto) {
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        RuiweiQryStorelocRespApiDto respApiDto = new RuiweiQryStorelocRespApiDto();
        respApiDto.setStatus(0);
        // The capacity of 16 only sets the starting size; the list would grow past it if more
        // entries were added.
        List<RuiweiSingleInfoApiDto> dataList = new ArrayList<>(16);
        RuiweiSingleInfoApiDto data1 = new RuiweiSingleInfoApiDto();
        data1.setPositionInfo("RW1");
        data1.setReelId("5016000254");
        dataList.add(data1);
        RuiweiSingleInfoApiDto data2 = new RuiweiSingleInfoApiDto();
        data2.setPositionInfo("RW2");
        data2.setReelId("LPN001");
        dataList.add(data2);
        respApiDto.setData(dataList);
        respApiDto.setMsg(messageHelper.get("bs.msg.1143"));
        return respApiDto;
    }

    /**
     * Error twin of bind_shelf: same body type and check, but status 2 with key bs.msg.2076, the
     * pair all five /error/ handlers return.
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/error/bind_shelf", method = RequestMethod.POST)
    public RuiweiCommonRespApiDto errorBindShelf(@RequestBody RuiweiBaseReqApiDto reqApiDto) {
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        RuiweiCommonRespApiDto respApiDto = new RuiweiCommonRespApiDto();
        respApiDto.setStatus(2);
        respApiDto.setMsg(messageHelper.get("bs.msg.2076"));
        return respApiDto;
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/error/material_in", method = RequestMethod.POST)
    public RuiweiCommonRespApiDto errorMaterialIn(@RequestBody RuiweiPutInReqApiDto reqApiDto) {
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        RuiweiCommonRespApiDto respApiDto = new RuiweiCommonRespApiDto();
        respApiDto.setStatus(2);
        respApiDto.setMsg(messageHelper.get("bs.msg.2076"));
        return respApiDto;
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/error/push_issue_list", method = RequestMethod.POST)
    public RuiweiCommonRespApiDto errorPushIssueList(@RequestBody RuiweiTakeOutReqApiDto reqApiDto) {
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        RuiweiCommonRespApiDto respApiDto = new RuiweiCommonRespApiDto();
        respApiDto.setStatus(2);
        respApiDto.setMsg(messageHelper.get("bs.msg.2076"));
        return respApiDto;
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/error/cancel_material_issue", method = RequestMethod.POST)
    public RuiweiCommonRespApiDto errorCancelMaterialIssue(@RequestBody RuiweiCancelTakeoutReqApiDto reqApiDto) {
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        RuiweiCommonRespApiDto respApiDto = new RuiweiCommonRespApiDto();
        respApiDto.setStatus(2);
        respApiDto.setMsg(messageHelper.get("bs.msg.2076"));
        return respApiDto;
    }

    /**
     * Unlike warehouse_stock, this returns the plain common response type rather than the stock
     * response, so no data list is attached.
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/error/warehouse_stock", method = RequestMethod.POST)
    public RuiweiCommonRespApiDto errorWarehouseStock(@RequestBody RuiweiCancelTakeoutReqApiDto reqApiDto) {
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        RuiweiCommonRespApiDto respApiDto = new RuiweiCommonRespApiDto();
        respApiDto.setStatus(2);
        respApiDto.setMsg(messageHelper.get("bs.msg.2076"));
        return respApiDto;
    }

    /**
     * Unlike the handlers above, the message is the literal OK rather than a key lookup, so it
     * stays the same whatever the message resources hold.
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/enter_cancel_warning_mode", method = RequestMethod.POST)
    public RuiweiCommonRespApiDto enterCancelWarningModel(@RequestBody RuiweiBaseReqApiDto reqApiDto) {
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        RuiweiCommonRespApiDto respApiDto = new RuiweiCommonRespApiDto();
        respApiDto.setStatus(0);
        respApiDto.setMsg("OK");
        return respApiDto;
    }

    /**
     * Returns two fixed illegal-reel records with status 0 and message OK, one for each of the two
     * reason values used here.
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @NativeObject
    @RequestMapping(value = "/material_illegal_info", method = RequestMethod.POST)
    public RuiweiIllegalInfoRespApiDto materialIllegalInfo(@RequestBody RuiweiBaseReqApiDto reqApiDto) {
        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        RuiweiIllegalInfoRespApiDto respApiDto = new RuiweiIllegalInfoRespApiDto();
        respApiDto.setStatus(0);
        respApiDto.setMsg("OK");
        List<RuiweiIllegalInfoDto> data = new ArrayList<>(16);
        RuiweiIllegalInfoDto dto = new RuiweiIllegalInfoDto();
        dto.setReelId("SMD00144");
        dto.setPositionInfo("GYHJ_0630_SWISSMIC_PG0021002");
        dto.setReason("非法取出");
        data.add(dto);
        RuiweiIllegalInfoDto dto2 = new RuiweiIllegalInfoDto();
        // The empty reel id is still written to the JSON as reel_id, because NON_NULL on the
        // record type drops only null values.
        dto2.setReelId("");
        dto2.setPositionInfo("A-L2-2");
        dto2.setReason("非法放入");
        data.add(dto2);
        respApiDto.setData(data);
        return respApiDto;
    }

}
