/*
 * Receives POST callbacks at /smartTower/callback/zku/mtCallback, hands each request body to the
 * callback service and returns the service's reply as JSON. If the service throws, a prefilled
 * reply echoing the request's id, makeRand and sign is returned with an error status and the
 * exception message. The finally block logs each request with whichever reply was produced.
 */
package com.renvevex.ims.bs.wcs.smarttower.zku.controller;

import com.renvevex.ims.bs.wcs.smarttower.zku.ZkuApiConstants.RespStatus;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonReqApiDto;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonRespApiDto;
import com.renvevex.ims.bs.wcs.smarttower.zku.service.ZkuSmartTowerCallbackService;
import com.renvevex.ims.bs.wcs.util.WcsSmartTowerLogService;
import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 中科微十指云
 * 接收回调控制器
 */
@RestController
@RequestMapping("/smartTower/callback/zku")
public class ZkuSmartTowerCallbackController extends BaseController {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	@Autowired
	private WcsSmartTowerLogService wcsSmartTowerLogService;
	@Autowired
	private ZkuSmartTowerCallbackService zkuSmartTowerCallbackService;

	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = "/mtCallback", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	public ZkuMtCommonRespApiDto mtCallback(@RequestBody ZkuMtCommonReqApiDto reqApiDto) {
		// The reply is prefilled before the service call so that an exception still leaves a
		// usable response echoing the request's id, makeRand and sign. A normal return replaces
		// this object entirely, so these defaults apply only on failure.
		ZkuMtCommonRespApiDto respApiDto = new ZkuMtCommonRespApiDto();
		String swhDevCode = reqApiDto.getId();
		respApiDto.setId(swhDevCode);
		respApiDto.setMakeRand(reqApiDto.getMakeRand());
		respApiDto.setSign(reqApiDto.getSign());
		respApiDto.setStatus(RespStatus.OK);
		respApiDto.setError(messageHelper.get("bs.msg.1146"));
		try {
			respApiDto = zkuSmartTowerCallbackService.mtCallback(reqApiDto);
		} catch (Exception e) {
			// Only reached with the prefilled object, because the assignment above never
			// completed; the status changes from OK to an error code.
			respApiDto.setStatus(RespStatus.ERROR_INSTRUCTION);
			respApiDto.setError(e.getMessage());
			logger.error(messageHelper.getAsFormat("bs.msg.1271",reqApiDto.getServerNo()),e);
		} finally {
			//写入回调日志，记录请求与响应
			wcsSmartTowerLogService.writeCallbackLog(swhDevCode, reqApiDto, respApiDto);
		}
		return respApiDto;
	}

}
