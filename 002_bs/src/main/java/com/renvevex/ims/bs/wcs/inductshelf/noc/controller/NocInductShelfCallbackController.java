/*
 * Receives NOC's take-out callback at /api/callback/inductShelf/noc/down/update and hands it to
 * InductShelfCallbackService in a generic envelope. The request DTO is wrapped in a DataRow
 * together with a fixed brand value and the callback path. The NOC-format response DTO is then
 * taken back out of the service's result under response_data and returned as the body.
 */
package com.renvevex.ims.bs.wcs.inductshelf.noc.controller;

import com.renvevex.ims.bs.wcs.inductshelf.noc.NocApiConstants;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCommonRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocTakeOutReqApiDto;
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

/**
 * 感应货架回调接口控制器
 *
 */
@RestController
@RequestMapping(value = "/api/callback/inductShelf/noc")
public class NocInductShelfCallbackController extends BaseController {

	/* 变量和服务定义部分 */

	@Autowired
	private InductShelfCallbackService inductShelfCallbackService;

	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@NativeObject
	@RequestMapping(value = NocApiConstants.DOWN_CALLBACK_URL, method = RequestMethod.POST)
	public NocCommonRespApiDto takeOutCallback(@RequestBody NocTakeOutReqApiDto reqApiDto) {
		// The service accepts a single DataRow, so the brand, the path and the raw DTO travel as
		// named entries rather than typed arguments.
		DataRow params = new DataRowImpl();
		// Every call from this controller sends the fixed value 4 under swh_dmd_brand.
		params.setInt("swh_dmd_brand", 4);
		params.setString("api_url", NocApiConstants.DOWN_CALLBACK_URL);
		params.setObject("request_data", reqApiDto);

		// No mapping or validation happens before this call, so any check on the callback contents
		// is up to the service.
		DataRow result = inductShelfCallbackService.inductShelfCallback(params);

		// The service must put a NocCommonRespApiDto under response_data, because that object
		// becomes the HTTP body.
		return result.getObject("response_data", NocCommonRespApiDto.class);
	}



}
