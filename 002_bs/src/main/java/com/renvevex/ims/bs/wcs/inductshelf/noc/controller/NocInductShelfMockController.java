/*
 * Simulates the NOC shelf interface so the rest of the system can be exercised against it. Every
 * path in NocApiConstants is served twice. The plain path replies with the success status, code
 * "1000" and message key bs.msg.1143. The same path under an /error prefix replies with the failed
 * status, code "1001" and message key bs.msg.2076. Each handler first runs
 * checkHelper.checkDtoFieldNotEmpty on the request and then builds its reply from constants. Only
 * the put-in handlers copy any request data into the reply, namely the lpn and the first LED
 * address. No state is kept between calls.
 */
package com.renvevex.ims.bs.wcs.inductshelf.noc.controller;

import com.renvevex.ims.bs.wcs.inductshelf.noc.NocApiConstants;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocAlarmReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCancelAlarmReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCancelTakeoutReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCommonRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocPutInReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocQryStorelocRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocTakeOutReqApiDto;
import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import java.util.Arrays;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模拟深圳NOC货到人感应货架接口控制器
 *
 */
@RestController
@RequestMapping(value = "/inductShelf/mock/noc")
public class NocInductShelfMockController extends BaseController {

	//region 上架/放货 方法区

	/**
	 * 3.1	上架/放货请求接口
	 * 1)	货到人获取到空货格安排上架
	 * 2)	呼叫上架任务
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = NocApiConstants.UP_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto up(@RequestBody NocPutInReqApiDto reqApiDto) {
		// The check runs before anything is read from reqApiDto, ahead of the list access two
		// lines below.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocCommonRespApiDto respApiDto = new NocCommonRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.SUCCESS);
		respApiDto.setCode(NocApiConstants.RespCode.SUCCESS);
		respApiDto.setLpn(reqApiDto.getLpn());
		// Only the first entry of the requested LED address list is echoed back; for example, a
		// request with ledAddress [5, 7] gets 5.
		respApiDto.setLedAddress(reqApiDto.getLedAddress().get(0));
		// bs.msg.1143 is the message key that every success handler in this class sends.
		respApiDto.setMessage(messageHelper.get("bs.msg.1143"));
		return respApiDto;
	}

	//endregion 上架/放货 方法区

	//region 下架/取货 方法区

	/**
	 * 3.2	下架/取货请求接口
	 * 1)	货到人获取到货格安排下架
	 * 2)	呼叫下架任务
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = NocApiConstants.DOWN_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto down(@RequestBody NocTakeOutReqApiDto reqApiDto) {
		// Unlike up, this reply carries no lpn or LED address, only status, code and message.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocCommonRespApiDto respApiDto = new NocCommonRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.SUCCESS);
		respApiDto.setCode(NocApiConstants.RespCode.SUCCESS);
		respApiDto.setMessage(messageHelper.get("bs.msg.1143"));
		return respApiDto;
	}

	//endregion 下架/取货 方法区

	//region 取消下架/取货 方法区

	/**
	 * 3.3	取消下架/取货请求接口
	 * 1)	取消后人到料架上取走货格货物
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = NocApiConstants.CANCEL_DOWN_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto cancelDown(@RequestBody NocCancelTakeoutReqApiDto reqApiDto) {
		// After the shared check, the cancel reply is built the same way as down's, whatever the
		// request contains.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocCommonRespApiDto respApiDto = new NocCommonRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.SUCCESS);
		respApiDto.setCode(NocApiConstants.RespCode.SUCCESS);
		respApiDto.setMessage(messageHelper.get("bs.msg.1143"));
		return respApiDto;
	}

	//endregion 取消取货 方法区

	//region 告警 方法区

	/**
	 * 3.4	设置告警请求接口
	 * 1)	人到料架上检查告警的灯
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = NocApiConstants.ALARM_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto setAlarm(@RequestBody NocAlarmReqApiDto reqApiDto) {
		// The alarm request is only checked, and no alarm state is recorded, so a later
		// cancelAlarm succeeds even without a matching setAlarm.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocCommonRespApiDto respApiDto = new NocCommonRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.SUCCESS);
		respApiDto.setCode(NocApiConstants.RespCode.SUCCESS);
		respApiDto.setMessage(messageHelper.get("bs.msg.1143"));
		return respApiDto;
	}

	//endregion 告警 方法区

	//region 取消告警 方法区

	/**
	 * 3.5	取消告警请求接口
	 * 1)	人到料架上确认告警
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = NocApiConstants.CANCEL_ALARM_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto cancelAlarm(@RequestBody NocCancelAlarmReqApiDto reqApiDto) {
		// cancelAlarm's DTO type is also the one bound by cmdNodes and address below, so the same
		// field check applies to all three.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocCommonRespApiDto respApiDto = new NocCommonRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.SUCCESS);
		respApiDto.setCode(NocApiConstants.RespCode.SUCCESS);
		respApiDto.setMessage(messageHelper.get("bs.msg.1143"));
		return respApiDto;
	}

	//endregion 取消告警 方法区

	//region 控灯逻辑 方法区

	/**
	 * 3.6	控灯逻辑
	 * 1)	人到料架上完成作业后点击完成，控件回写给NOC
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = NocApiConstants.CMD_NODES_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto cmdNodes(@RequestBody NocCancelAlarmReqApiDto reqApiDto) {
		// The light-control completion is acknowledged with the standard success reply and has no
		// other effect.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocCommonRespApiDto respApiDto = new NocCommonRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.SUCCESS);
		respApiDto.setCode(NocApiConstants.RespCode.SUCCESS);
		respApiDto.setMessage(messageHelper.get("bs.msg.1143"));
		return respApiDto;
	}

	//endregion 控灯逻辑 方法区

	//region 查询货格 方法区

	/**
	 * 3.7	查询货格地址接口
	 * 1)	获取可用的货格地址
	 * 2)	锁定获取的货格
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = NocApiConstants.ADDRESS_URL, method = RequestMethod.POST)
	public NocQryStorelocRespApiDto address(@RequestBody NocCancelAlarmReqApiDto reqApiDto) {
		// No slot is reserved here, so repeated calls hand out the same address.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocQryStorelocRespApiDto respApiDto = new NocQryStorelocRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.SUCCESS);
		respApiDto.setCode(NocApiConstants.RespCode.SUCCESS);
		// The mock always offers a single slot, address 1, whatever the request asks for.
		respApiDto.setLedAddress(Arrays.asList(1));
		respApiDto.setMessage(messageHelper.get("bs.msg.1143"));
		return respApiDto;
	}

	//endregion 查询货格 方法区

	////////////////////////////////////////////异常处理方法区//////////////////////////////////////////////////////////////

	//region 上架/放货异常 方法区

	/**
	 * 上架/放货请求接口
	 * 1)	货到人获取到空货格安排上架
	 * 2)	呼叫上架任务
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = "/error" + NocApiConstants.UP_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto errorUp(@RequestBody NocPutInReqApiDto reqApiDto) {
		// Error counterpart of up: it runs the same check and echoes the lpn and the first LED
		// address, but sets the failed flag and code "1001".
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocCommonRespApiDto respApiDto = new NocCommonRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.FAILED);
		respApiDto.setCode(NocApiConstants.RespCode.FAILED);
		respApiDto.setLpn(reqApiDto.getLpn());
		respApiDto.setLedAddress(reqApiDto.getLedAddress().get(0));
		// bs.msg.2076 is the message key shared by every /error handler in this class.
		respApiDto.setMessage(messageHelper.get("bs.msg.2076"));
		return respApiDto;
	}

	//endregion 上架/放货异常 方法区

	//region 下架/取货异常 方法区

	/**
	 * 下架/取货请求接口
	 * 1)	货到人获取到货格安排下架
	 * 2)	呼叫下架任务
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = "/error" + NocApiConstants.DOWN_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto errorDown(@RequestBody NocTakeOutReqApiDto reqApiDto) {
		// The error versions of take-out, cancel and the alarm calls differ from their success
		// versions only in status, code and message.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocCommonRespApiDto respApiDto = new NocCommonRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.FAILED);
		respApiDto.setCode(NocApiConstants.RespCode.FAILED);
		respApiDto.setMessage(messageHelper.get("bs.msg.2076"));
		return respApiDto;
	}

	//endregion 下架/取货异常 方法区

	//region 取消下架/取货异常 方法区

	/**
	 * 取消下架/取货请求接口
	 * 1)	取消后人到料架上取走货格货物
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = "/error" + NocApiConstants.CANCEL_DOWN_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto errorCancelDown(@RequestBody NocCancelTakeoutReqApiDto reqApiDto) {
		// Replies with failure even for a well-formed request, which lets the cancel path's
		// failure handling be exercised.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocCommonRespApiDto respApiDto = new NocCommonRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.FAILED);
		respApiDto.setCode(NocApiConstants.RespCode.FAILED);
		respApiDto.setMessage(messageHelper.get("bs.msg.2076"));
		return respApiDto;
	}

	//endregion 取消取货异常 方法区

	//region 告警异常 方法区

	/**
	 * 设置告警请求接口
	 * 1)	人到料架上检查告警的灯
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = "/error" + NocApiConstants.ALARM_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto errorSetAlarm(@RequestBody NocAlarmReqApiDto reqApiDto) {
		// The failed alarm reply has the same shape as the successful one, so callers can only
		// tell them apart by status and code.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocCommonRespApiDto respApiDto = new NocCommonRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.FAILED);
		respApiDto.setCode(NocApiConstants.RespCode.FAILED);
		respApiDto.setMessage(messageHelper.get("bs.msg.2076"));
		return respApiDto;
	}

	//endregion 告警异常 方法区

	//region 取消告警异常 方法区

	/**
	 * 取消告警请求接口
	 * 1)	人到料架上确认告警
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = "/error" + NocApiConstants.CANCEL_ALARM_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto errorCancelAlarm(@RequestBody NocCancelAlarmReqApiDto reqApiDto) {
		// Uses the same request type as cancelAlarm, so the same field check applies.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocCommonRespApiDto respApiDto = new NocCommonRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.FAILED);
		respApiDto.setCode(NocApiConstants.RespCode.FAILED);
		respApiDto.setMessage(messageHelper.get("bs.msg.2076"));
		return respApiDto;
	}

	//endregion 取消告警异常 方法区

	//region 控灯逻辑异常 方法区

	/**
	 * 控灯逻辑异常
	 * 1)	人到料架上完成作业后点击完成，控件回写给NOC
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = "/error" + NocApiConstants.CMD_NODES_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto errorCmdNodes(@RequestBody NocCancelAlarmReqApiDto reqApiDto) {
		// Like cmdNodes, this binds the cancel-alarm DTO type and ignores its contents after the
		// check.
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		NocCommonRespApiDto respApiDto = new NocCommonRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.FAILED);
		respApiDto.setCode(NocApiConstants.RespCode.FAILED);
		respApiDto.setMessage(messageHelper.get("bs.msg.2076"));
		return respApiDto;
	}

	//endregion 控灯逻辑异常 方法区

	//region 查询货格异常 方法区

	/**
	 * 查询货格异常
	 * 1)	获取可用的货格地址
	 * 2)	锁定获取的货格
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = "/error" + NocApiConstants.ADDRESS_URL, method = RequestMethod.POST)
	public NocQryStorelocRespApiDto errorAddress(@RequestBody NocCancelAlarmReqApiDto reqApiDto) {
		checkHelper.checkDtoFieldNotEmpty(reqApiDto);

		// Unlike address, this reply sets no LED address list, so that field keeps whatever
		// default NocQryStorelocRespApiDto gives it.
		NocQryStorelocRespApiDto respApiDto = new NocQryStorelocRespApiDto();
		respApiDto.setStatus(NocApiConstants.RespStatus.FAILED);
		respApiDto.setCode(NocApiConstants.RespCode.FAILED);
		respApiDto.setMessage(messageHelper.get("bs.msg.2076"));
		return respApiDto;
	}

	//endregion 查询货格异常 方法区

}
