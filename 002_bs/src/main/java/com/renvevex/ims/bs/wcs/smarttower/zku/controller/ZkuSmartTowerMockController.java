/*
 * Simulates the device API: /post answers commands, and /executeCallback posts a completion report
 * to the configured callback URL as if the device had finished. Both endpoints first check the
 * request's fields and echo ID, MakeRand and Sign. Both stop with MANUAL_MODEL when the mock
 * configuration says manual mode. MockConfigHelper drives all behaviour: it supplies the manual
 * flag, the canned all-storeloc answer and the callback URL.
 */
package com.renvevex.ims.bs.wcs.smarttower.zku.controller;

import com.renvevex.ims.bs.wcs.smarttower.zku.ZkuApiConstants.ExecuteStatus;
import com.renvevex.ims.bs.wcs.smarttower.zku.ZkuApiConstants.OpType;
import com.renvevex.ims.bs.wcs.smarttower.zku.ZkuApiConstants.RespStatus;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonReqApiDto;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonRespApiDto;
import com.renvevex.ims.bs.wcs.util.MockConfigHelper;
import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 中科微十指云
 * 模拟接口地址
 */
@RestController
@RequestMapping("/smartTower/mock/zku")
public class ZkuSmartTowerMockController extends BaseController {

	@Autowired
	private MockConfigHelper mockConfigHelper;
	@Autowired
	private SystemThreadHelper systemThreadHelper;
	@Autowired
	private RestTemplateHelper restTemplateHelper;

	/*一、接口请求、响应模拟*/
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = "/post", method = RequestMethod.POST)
	public Object post(@RequestBody ZkuMtCommonReqApiDto reqApiDto) {
		// The DTO marks ID, ServerNo, LayerNo, PositionNo, OPType and Status with @NotEmpty, and
		// the request is checked before any reply is built.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);
		ZkuMtCommonRespApiDto respApiDto = new ZkuMtCommonRespApiDto();
		respApiDto.setId(reqApiDto.getId());
		respApiDto.setMakeRand(reqApiDto.getMakeRand());
		respApiDto.setSign(reqApiDto.getSign());
		// Manual mode is tested before the op type, so it overrides every operation, query-all
		// included.
		if(mockConfigHelper.isZkuManualModel()) {
			respApiDto.setStatus(RespStatus.MANUAL_MODEL);
			respApiDto.setError(messageHelper.get("bs.msg.1148"));
			return respApiDto;
		}
		String opType = reqApiDto.getOpType();
		// A query of all storelocs returns the configured object as it is instead of the common
		// response DTO, which is why the method returns Object.
		if(OpType.QUERY_ALL_STORELOC.equals(opType)) {
			return mockConfigHelper.getZkuAllStoreloc();
		}
		// Every other op type is acknowledged as OK with no further action, whether or not it is a
		// known code.
		respApiDto.setStatus(RespStatus.OK);
		respApiDto.setError(messageHelper.get("bs.msg.1146"));
		return respApiDto;
	}

	/*二、回报结果*/
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = "/executeCallback", method = RequestMethod.POST)
	public ZkuMtCommonRespApiDto executeCallback(@RequestBody ZkuMtCommonReqApiDto reqApiDto) {
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);
		ZkuMtCommonRespApiDto respApiDto = new ZkuMtCommonRespApiDto();
		respApiDto.setId(reqApiDto.getId());
		respApiDto.setMakeRand(reqApiDto.getMakeRand());
		respApiDto.setSign(reqApiDto.getSign());
		if(mockConfigHelper.isZkuManualModel()) {
			respApiDto.setStatus(RespStatus.MANUAL_MODEL);
			respApiDto.setError(messageHelper.get("bs.msg.1148"));
			return respApiDto;
		}
		String opType = reqApiDto.getOpType();
		String reqStatus = reqApiDto.getStatus();
		// Both flags are taken from the incoming status before the switch may overwrite it.
		boolean isTodo = ExecuteStatus.TODO.equals(reqStatus);
		boolean isCancel = ExecuteStatus.CANCEL.equals(reqStatus);
		// Only put, take, clear-all and single query produce a callback. For any other op type the
		// echo-only response is returned without a status.
		List<String> needCallbackOpTypes = new ArrayList<>();
		needCallbackOpTypes.add(OpType.PUT_MTRL);
		needCallbackOpTypes.add(OpType.TAKE_MTRL);
		needCallbackOpTypes.add(OpType.CLEAN_ALL_STORELOC);
		needCallbackOpTypes.add(OpType.QUERY_SINGLE_STORELOC);
		boolean needCallback = needCallbackOpTypes.contains(opType);
		if(needCallback) {
			switch (opType) {
				case OpType.PUT_MTRL:
				case OpType.TAKE_MTRL:
					if(isTodo) {
						reqApiDto.setStatus(ExecuteStatus.SUCCESS);
					}
					if(isCancel) {
						reqApiDto.setStatus(ExecuteStatus.CANCEL_SUCCESS);
					}
					break;
				default:
					break;
			}
			// The possibly rewritten request is posted to the callback URL. The outcome is read
			// from the returned row's error_msg, http_status_code and response_data entries.
			DataRow apiResult = restTemplateHelper.doJsonPostNotThrowException(mockConfigHelper.getZkuCallBackUrl(),reqApiDto,ZkuMtCommonRespApiDto.class);
			if(apiResult.exists("error_msg")) {
				respApiDto.setError(apiResult.getString("error_msg"));
			}
			// Only HTTP 200 replaces the reply with the callback's response body. Otherwise the
			// echo response goes back carrying any error_msg from the call.
			if(HttpStatus.OK.value() == apiResult.getInt("http_status_code")) {
				respApiDto = apiResult.getObject("response_data",ZkuMtCommonRespApiDto.class);
			}
		}
		return respApiDto;
	}

}
