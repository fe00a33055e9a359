/*
 * Exposes the induct-shelf operations as POST endpoints under /api/inductShelf. Each endpoint
 * takes a JSON body bound to Params and returns the DataRow that InductShelfPostImplService
 * produces. The controller holds no state and checks nothing itself, so any rule about which keys
 * are required or which values are allowed lives in the service. The take-out and cancel-take-out
 * endpoints differ from the rest in one way: they hand the service an extra, freshly created
 * DataTable alongside the parameters.
 */
package com.renvevex.ims.bs.wcs.inductshelf.controller;

import com.renvevex.ims.bs.wcs.inductshelf.service.InductShelfPostImplService;
import com.renvevex.ims.fa.core.dao.DataTable;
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

/**
 * 感应货架Api控制器
 *
 */
@RestController
@RequestMapping(value = "/api/inductShelf")
public class InductShelfApiController extends BaseController {

	/* 变量和服务定义区域 */

	//region 变量和服务定义区域

	@Autowired
	private InductShelfPostImplService inductShelfPostImplService;

	//endregion 变量和服务定义区域

	//region Post 方法区

	/**
	 * 用户和货架绑定
	 *
	 * @param params rfid:RFID号,shelf_num:货架号
	 * @return
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/userAndShelfBind", method = RequestMethod.POST)
	public DataRow userAndShelfBind(@RequestBody Params params) {
		// The body is passed straight through, and the rfid and shelf_num keys named above are
		// read by the service, not here.
		return inductShelfPostImplService.userAndShelfBind(params);
	}

	/**
	 * 开启/禁用语音模块
	 *
	 * @param params shelf_code:货架号 voice_flag:语音开关{0：静默 1：播放}
	 * @return
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/enableVoice", method = RequestMethod.POST)
	public DataRow enableVoice(@RequestBody Params params) {
		// voice_flag is forwarded exactly as sent, and this method does not limit it to 0 or 1.
		return inductShelfPostImplService.enableVoice(params);
	}

	/**
	 * 货架归位(入库)
	 *
	 * @param params stcd_barcode:库存条码 shelf_code:货架号 storeloc_code:货位
	 * @return
	 */
	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/putIn", method = RequestMethod.POST)
	public DataRow putIn(@RequestBody Params params) {
		// stcd_barcode, shelf_code and storeloc_code reach the service unchanged, and its DataRow
		// becomes the HTTP response as is.
		return inductShelfPostImplService.putIn(params);
	}

	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/takeOut", method = RequestMethod.POST)
	public DataRow takeOut(@RequestBody Params params) {
		// A new, empty DataTable is built on every request and given to takeOutForMp as its second
		// argument, so nothing carries over between calls. Whatever the service writes into it is
		// never returned, because only the DataRow goes back to the caller.
		DataTable dsStoreloc = new DataTable();
		return inductShelfPostImplService.takeOutForMp(params, dsStoreloc);
	}

	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/cancelTakeOut", method = RequestMethod.POST)
	public DataRow cancelTakeOut(@RequestBody Params params) {
		// Follows the same pattern as takeOut: a per-request empty DataTable goes to
		// cancelTakeOutForMp, and only the service's DataRow is sent back.
		DataTable dsStoreloc = new DataTable();
		return inductShelfPostImplService.cancelTakeOutForMp(params, dsStoreloc);
	}

	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/alarm", method = RequestMethod.POST)
	public DataRow alarm(@RequestBody Params params) {
		// Setting and clearing an alarm go through separate service methods, and both forward the
		// body unchanged.
		return inductShelfPostImplService.alarm(params);
	}

	@IgnoreAuthentication
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/cancelAlarm", method = RequestMethod.POST)
	public DataRow cancelAlarm(@RequestBody Params params) {
		return inductShelfPostImplService.cancelAlarm(params);
	}

	//endregion Post 方法区


}
