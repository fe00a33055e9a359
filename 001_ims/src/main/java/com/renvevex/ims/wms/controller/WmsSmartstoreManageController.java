/*
 * Routes handheld (PDA) POST requests under wms/wmsSmartstoreManage to five injected services:
 * lock release by LPN, by storage location or by document, a light shelf test save, and the
 * induct-shelf synthesis operation with its query and clear calls. Spring binds each JSON body to
 * Params. Save handlers also create an empty DataRow through DataRowImpl.create() and pass both to
 * the service, while query handlers pass Params alone. Whatever DataRow the service returns
 * becomes the response body, and the controller keeps no per-request state of its own.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.wms.service.pdaview.WmsPdaInductShelfSynthOperaVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaLightShelfTestVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSmartstoreUnLockByDocVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSmartstoreUnLockByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSmartstoreUnLockByStorelocVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "wms/wmsSmartstoreManage")
public class WmsSmartstoreManageController {

	/**
	 * The services are field-injected by Spring, so an instance created with new outside the
	 * container leaves them null and every handler would throw NullPointerException.
	 */
	@Autowired
	private WmsPdaSmartstoreUnLockByLpnVoService wmsPdaSmartstoreUnLockByLpnVoService;

	@Autowired
	private WmsPdaSmartstoreUnLockByStorelocVoService wmsPdaSmartstoreUnLockByStorelocVoService;

	/**
	 * Two endpoints share this service, saveByDoc and getUnLockDocDt, so a change to it affects
	 * both.
	 */
	@Autowired
	private WmsPdaSmartstoreUnLockByDocVoService wmsPdaSmartstoreUnLockByDocVoService;

	@Autowired
	private WmsPdaLightShelfTestVoService wmsPdaLightShelfTestVoService;

	/**
	 * Four endpoints share this service: the save, which goes through execute, and the three
	 * handlers below it that pass only Params.
	 */
	@Autowired
	private WmsPdaInductShelfSynthOperaVoService wmsPdaInductShelfSynthOperaVoService;
	
////////////////////////////////PDA/////////////////////////////////////////////////////////

	
	
	/**
	 * 按LPN解锁保存
	 * 
	 * @param params rows
	 * @return
	 */
	@RequestMapping(value = "/pdaUnLock/saveByLpn", method = RequestMethod.POST)
	public DataRow unLockSaveByLpn(@RequestBody final Params params) {
		// A new result row is made on every call, so no request sees another's output; the service
		// gets it together with params, and the row the service returns is what the client
		// receives.
		DataRow result = DataRowImpl.create();
		return this.wmsPdaSmartstoreUnLockByLpnVoService.unLockSaveByLpn(params, result);
	}
	
	/**
	 * 按货位解锁保存
	 * 
	 * @param params rows
	 * @return
	 */
	@RequestMapping(value = "/pdaUnLock/saveByStoreloc", method = RequestMethod.POST)
	public DataRow unLockSaveByStoreloc(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		return this.wmsPdaSmartstoreUnLockByStorelocVoService.unLockSaveByStoreloc(params, result);
	}

	/**
	 * 按单解锁保存
	 * 
	 * @param params rows
	 * @return
	 */
	@RequestMapping(value = "/pdaUnLock/saveByDoc", method = RequestMethod.POST)
	public DataRow unLockSaveByDoc(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		return this.wmsPdaSmartstoreUnLockByDocVoService.unLockSaveByDoc(params, result);
	}

	/**
	 * 获取按单解锁单据明细列表
	 * 
	 * @param params
	 *            custCode
	 * @return
	 */
	@RequestMapping(value = "/pdaUnLock/getUnLockDocDt", method = RequestMethod.POST)
	public DataRow getUnLockDocDt(@RequestBody final Params params) {
		// No result row is passed here; the service builds the returned DataRow from params alone.
		return this.wmsPdaSmartstoreUnLockByDocVoService.getUnLockDocDt(params);
	}
	
	
	/**
	 * 光感货架测试保存
	 * 
	 * @param params
	 *            shelfCode/DocNo
	 * @return
	 */
	@RequestMapping(value = "/pdaLightShelfTest/save", method = RequestMethod.POST)
	public DataRow lightShelfTestSave(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		return this.wmsPdaLightShelfTestVoService.lightShelfTestSave(params, result);
	}
	

	/**
	 * 入库单入架合成作业保存
	 * 
	 * @param params
	 *            custCode/userId
	 * @return
	 */
	@RequestMapping(value = "/pdaInductShelfSynthOpera/save", method = RequestMethod.POST)
	public DataRow inductShelfSynthOpearSave(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		// Unlike the other save handlers, this one calls a method named execute rather than a
		// save-named one, but it keeps the same params-plus-empty-row pattern.
		return this.wmsPdaInductShelfSynthOperaVoService.execute(params, result);
	}
	
	/**
	 * 入架合成作业---列表查询异常货架
	 * @param params
	 * @return 
	 */
	@RequestMapping(value = "/pdaInductShelfSynthOpera/queryExceptionStoreloc", method = RequestMethod.POST)
	public DataRow inductShelfQueryExceptionStoreloc(@RequestBody final Params params){
		return this.wmsPdaInductShelfSynthOperaVoService.queryExceptionStoreloc(params);
	}
	/**
	 * 入架合成作业---查询正确的货架明细
	 * @param params
	 * @return 
	 */
	@RequestMapping(value = "/pdaInductShelfSynthOpera/queryCompareStoreloc", method = RequestMethod.POST)
	public DataRow inductShelfqueryCompareStoreloc(@RequestBody final Params params){
		return this.wmsPdaInductShelfSynthOperaVoService.queryCompareStoreloc(params);
	}
	/**
	 * 入架合成作业---清空异常明细数据
	 * @param params
	 * @return 
	 */
	@RequestMapping(value = "/pdaInductShelfSynthOpera/clearExceDtList", method = RequestMethod.POST)
	public DataRow inductShelfClearExceDtList(@RequestBody final Params params){
		// Like the two handlers above, this passes only Params and returns the service's DataRow
		// unchanged.
		return this.wmsPdaInductShelfSynthOperaVoService.clearExceDtList(params);
	}
	
}
