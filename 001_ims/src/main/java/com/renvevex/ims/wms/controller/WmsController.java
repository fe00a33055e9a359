/*
 * Serves two shared PDA endpoints under the wms prefix. Each forwards the JSON body as Params to a
 * common service and returns the DataRow it produces unchanged.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsPrintCommonService;
import com.renvevex.ims.fa.core.dao.Params;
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
@RequestMapping("wms")
public class WmsController extends BaseController {

	/**
	 * Used only by scanLpnToFindMnLpn, the one handler here carrying both IgnoreAuthentication and
	 * IgnoreAuthorityCheck.
	 */
	@Autowired
	private WmsBackCommonService wmsBackCommonService;

	/**
	 * Used only by getPdaPrintData.
	 */
	@Autowired
	private WmsPrintCommonService wmsPrintCommonService;

	/**
	 * 扫描箱码返回 上层箱码所在领料器, 供PDA自动登录使用
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/scanLpnToFindMnLpn", method = RequestMethod.POST)
	public DataRow scanLpnToFindMnLpn(@RequestBody Params params) {
		return wmsBackCommonService.scanLpnToFindMnLpn(params);
	}

	/**
	 * 获取pda要打印的报表内容
	 */
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/getPdaPrintData", method = RequestMethod.POST)
	public DataRow getPdaPrintData(@RequestBody Params params) {
		// Unlike the handler above, this one carries only IgnoreAuthorityCheck and not
		// IgnoreAuthentication, so moving or copying annotations between the two changes how each
		// is treated.
		return wmsPrintCommonService.getPdaPrintData(params);
	}

}
