/*
 * Routes handheld (PDA) POST requests under wms/wmsSolderGlueManage to nine injected services, one
 * for each handling step: re-warm, stir, stick test, use, give back, freeze, use up, warming and
 * warming off. Spring binds each JSON body to Params. Save-style handlers pass it along with an
 * empty DataRow from DataRowImpl.create(), while the three list queries pass Params alone. The
 * DataRow each service returns is sent back as the response body. The controller only forwards
 * calls, holds no state between requests and enforces no order between the steps.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSgFreezeVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSgGiveBackVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSgReWarmVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSgStickTestVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSgStirVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSgUseUpVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSgUseVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSgWarmingOffVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaSgWarmingVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Seven endpoints sit under /pdaWms... paths, and the last five use single-segment paths such as
 * /giveBack, which is reached at wms/wmsSolderGlueManage/giveBack.
 */
@RestController
@RequestMapping(value = "wms/wmsSolderGlueManage")
public class WmsSolderAndGlueManageController {

	/**
	 * Three services, this one, stir and use, each back a save endpoint and a list query. The
	 * other six back exactly one endpoint each.
	 */
	@Autowired
	private WmsPdaSgReWarmVoService wmsPdaSgReWarmVoService;

	@Autowired
	private WmsPdaSgGiveBackVoService wmsPdaSgGiveBackVoService;
	
	@Autowired
	private WmsPdaSgFreezeVoService wmsPdaSgFreezeVoService;

	@Autowired
	private WmsPdaSgUseUpVoService wmsPdaSgUseUpVoService;

	@Autowired
	private WmsPdaSgStirVoService wmsPdaSgStirVoService;

	@Autowired
	private WmsPdaSgWarmingVoService wmsPdaSgWarmingVoService;
	
	@Autowired
	private WmsPdaSgWarmingOffVoService wmsPdaSgWarmingOffVoService;
	
	@Autowired
	private WmsPdaSgStickTestVoService wmsPdaSgStickTestVoService;

	@Autowired
	private WmsPdaSgUseVoService wmsPdaSgUseVoService;

////////////////////////////////PDA/////////////////////////////////////////////////////////

	/**
	 * 外围LPN复温保存
	 * 
	 * @param params
	 *            rows
	 * @return
	 */
	@RequestMapping(value = "/pdaWmsReWarm/saveByLpn", method = RequestMethod.POST)
	public DataRow reWarmSaveByLpn(@RequestBody final Params params) {
		// The row is kept in a local variable here, while the later handlers call
		// DataRowImpl.create() inline in the argument list; both forms give the service a new row
		// on each request.
		DataRow result = DataRowImpl.create();
		return this.wmsPdaSgReWarmVoService.saveByLpn(params, result);
	}

	/**
	 * 复温页面---获取复温中的列表LPN明细
	 * 
	 * @param params
	 * @return 复温列表
	 */
	@RequestMapping(value = "/pdaWmsReWarm/getReWarmMtrlDt", method = RequestMethod.POST)
	public DataRow getReWarmMtrlDt(@RequestBody final Params params) {
		// This is a read endpoint: no result row is supplied, and the service builds the returned
		// DataRow from params alone.
		return this.wmsPdaSgReWarmVoService.getReWarmMtrlDt(params);
	}

	/**
	 * 外围LPN搅拌保存
	 * 
	 * @param params
	 *            lpnCode/userId
	 * @return status NA Y
	 */
	@RequestMapping(value = "/pdaWmsStir/saveByLpn", method = RequestMethod.POST)
	public DataRow stirSaveByLpn(@RequestBody final Params params) {
		// The service's returned row, which need not be the one passed in, is what the client
		// receives.
		return this.wmsPdaSgStirVoService.saveByLpn(params, DataRowImpl.create());
	}

	/**
	 * 搅拌页面---获取搅拌中的列表LPN明细
	 * 
	 * @param params
	 * @return 搅拌列表
	 */
	@RequestMapping(value = "/pdaWmsStir/getStirMtrlDt", method = RequestMethod.POST)
	public DataRow getStirMtrlDt(@RequestBody final Params params) {
		// This is the stir counterpart of getReWarmMtrlDt and follows the same Params-only
		// pattern.
		return this.wmsPdaSgStirVoService.getStirMtrlDt(params);
	}
	/**
	 * 粘着力测试页面保存
	 * 
	 * @param params lpnCode/userId
	 * @return
	 */
	@RequestMapping(value = "/pdaWmsStickTest/saveByLpn", method = RequestMethod.POST)
	public DataRow stickTestSaveByLpn(@RequestBody final Params params) {
		// Stick test has only this save endpoint; unlike re-warm, stir and use, it has no matching
		// list query.
		return this.wmsPdaSgStickTestVoService.saveByLpn(params, DataRowImpl.create());
	}
	

	/**
	 * 使用页面扫描LPN保存
	 * 
	 * @param params
	 * @return result
	 */
	@RequestMapping(value = "/pdaWmsUse/saveByLpn", method = RequestMethod.POST)
	public DataRow useSaveByLpn(@RequestBody final Params params) {
		return this.wmsPdaSgUseVoService.saveByLpn(params, DataRowImpl.create());
	}

	/**
	 * 使用页面 ---获取已扫描LPN列表
	 * 
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaWmsUse/getUseLpnDt", method = RequestMethod.POST)
	public DataRow getUseLpnDt(@RequestBody final Params params) {
		// This is the list query paired with useSaveByLpn above and passes Params without a result
		// row.
		return this.wmsPdaSgUseVoService.getUseLpnDt(params);
	}

	/**
	 * 锡膏&点胶回温入库页面
	 * 
	 * @param params lpnCode
	 * @return
	 */
	@RequestMapping(value = "/giveBack", method = RequestMethod.POST)
	public DataRow giveBack(@RequestBody final Params params) {
		// The last five handlers call disCheck-prefixed service methods instead of saveByLpn, but
		// they keep the same pattern of params plus a newly created empty row.
		return this.wmsPdaSgGiveBackVoService.disCheckGiveBackLpn(params, DataRowImpl.create());
	}

	/**
	 * 锡膏&点胶冷藏入库页面
	 * 
	 * @param params lpnCode
	 * @return
	 */
	@RequestMapping(value = "/freeze", method = RequestMethod.POST)
	public DataRow freeze(@RequestBody final Params params) {
		// Freeze has its own service, separate from give back, so a change to one endpoint's
		// behaviour does not reach the other.
		return this.wmsPdaSgFreezeVoService.disCheckFreezeLpn(params, DataRowImpl.create());
	}

	/**
	 * 锡膏&点胶用完重置页面
	 * 
	 * @param params lpnCode
	 * @return
	 */
	@RequestMapping(value = "/useUp", method = RequestMethod.POST)
	public DataRow useUp(@RequestBody final Params params) {
		// Like the other single-segment endpoints, this handler has no list query and returns only
		// the service's result row.
		return this.wmsPdaSgUseUpVoService.disCheckUseUpLpn(params, DataRowImpl.create());
	}
	/**
	 * 锡膏&点胶回温页面
	 * 
	 * @param params lpnCode
	 * @return
	 */
	@RequestMapping(value = "/warming", method = RequestMethod.POST)
	public DataRow warming(@RequestBody final Params params) {
		// Warming and warming off below go to two separate services, even though they act as a
		// start and stop pair.
		return this.wmsPdaSgWarmingVoService.disCheckWarming(params, DataRowImpl.create());
	}
	/**
	 * 锡膏&点胶回温停止页面
	 * 
	 * @param params lpnCode
	 * @return
	 */
	@RequestMapping(value = "/warmingOff", method = RequestMethod.POST)
	public DataRow warmingOff(@RequestBody final Params params) {
		// The client receives whatever DataRow disCheckWarmingOff returns, built from params and
		// the new empty row.
		return this.wmsPdaSgWarmingOffVoService.disCheckWarmingOff(params, DataRowImpl.create());
	}

	
}
