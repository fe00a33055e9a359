/*
 * Exposes the moisture-sensitive PDA actions under wms/wmsMsdManage as POST handlers, each bound
 * to one injected service. The nine action handlers, from unpack to bakeCancel, create an empty
 * DataRow and pass it with the request Params to a service method whose name starts with
 * disposeCheck. The response is whatever that method returns. The single query handler,
 * queryShowDsHkMsdBox, passes only the Params to WmsMsdManageService. The class keeps no state
 * between requests, so this class imposes no order in which the endpoints must be called.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMsdManageAffirmQualityVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMsdManageBakeCancelVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMsdManageBtmClearVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMsdManageOvenPutInVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMsdManagePacketOutVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMsdManagePacketVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMsdManageThcOutVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMsdManageThcVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMsdManageUnpackVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 湿敏手机端controller
 *
 */
@RestController
@RequestMapping("wms/wmsMsdManage") 
public class WmsMsdManageController extends BaseController {

	// 解包
	@Autowired
	private WmsPdaMsdManageUnpackVoService wmsPdaMsdManageUnpackVoService;

	// 封包
	@Autowired
	private WmsPdaMsdManagePacketVoService wmsPdaMsdManagePacketVoService;

	// 烤清
	@Autowired
	private WmsPdaMsdManageBtmClearVoService wmsPdaMsdManageBtmClearVoService;

	// 高温烤箱
	@Autowired
	private WmsPdaMsdManageThcVoService wmsPdaMsdManageThcVoService;

	// 高温烤箱出库
	@Autowired
	private WmsPdaMsdManageThcOutVoService wmsPdaMsdManageThcOutVoService;

	// 操作烤箱放入
	@Autowired
	private WmsPdaMsdManageOvenPutInVoService wmsPdaMsdManageOvenPutInVoService;

	// 查询最新湿敏出入库记录
	@Autowired
	private WmsMsdManageService wmsMsdManageService;

	// 可干管控确认功能
	@Autowired
	private WmsPdaMsdManageAffirmQualityVoService wmsPdaMsdManageAffirmQualityVoService;
	
	// 封包出库功能
	@Autowired
	private WmsPdaMsdManagePacketOutVoService wmsPdaMsdManagePacketOutVoService;
	
	// 烤箱取消功能
	@Autowired
	private WmsPdaMsdManageBakeCancelVoService wmsPdaMsdManageBakeCancelVoService;

	/**
	 * Each request gets a fresh result row, which disposeCheckUnpackLpn receives and whose return
	 * value becomes the response.
	 */
	@RequestMapping(value = "/unpack", method = RequestMethod.POST)
	public DataRow unpack(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		return wmsPdaMsdManageUnpackVoService.disposeCheckUnpackLpn(params, result);
	}
	
	/**
	 * This mirrors unpack but uses a separate service bean, so changing one flow's service leaves
	 * the other untouched.
	 */
	@RequestMapping(value = "/packet", method = RequestMethod.POST)
	public DataRow packet(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		return wmsPdaMsdManagePacketVoService.disposeCheckPacketLpn(params, result);
	}
	
	/**
	 * This route shares the field comment 烤清 with the temperatureHumidityChamber route below, yet
	 * the two call different services and methods.
	 */
	@RequestMapping(value = "/btmClear", method = RequestMethod.POST)
	public DataRow btmClear(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		return wmsPdaMsdManageBtmClearVoService.disposeCheckBtmClearLpn(params, result);
	}
	
	// 烤清入库
	@RequestMapping(value = "/temperatureHumidityChamber", method = RequestMethod.POST)
	public DataRow temperatureHumidityChamber(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		return wmsPdaMsdManageThcVoService.disposeCheckThcLpn(params, result);
	}

	// 烤清出库功能
	@RequestMapping(value = "/temperatureHumidityChamberOut", method = RequestMethod.POST)
	public DataRow temperatureHumidityChamberOut(@RequestBody final Params params) {
		// This outbound route pairs with temperatureHumidityChamber but goes to its own service,
		// disposeCheckThcOutLpn.
		DataRow result = DataRowImpl.create();
		return wmsPdaMsdManageThcOutVoService.disposeCheckThcOutLpn(params, result);
	}
	
	// 操作烤箱放入功能
	@RequestMapping(value = "/ovenPutIn", method = RequestMethod.POST)
	public DataRow ovenPutIn(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		// disposeCheckOvenPutIn is the only action method here without the Lpn suffix in its name.
		return wmsPdaMsdManageOvenPutInVoService.disposeCheckOvenPutIn(params, result);
	}
	
	// 可干管控确认功能
	@RequestMapping(value = "/affirmQuality", method = RequestMethod.POST)
	public DataRow affirmQuality(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		return wmsPdaMsdManageAffirmQualityVoService.disposeCheckAffirmQualityLpn(params, result);
	}
	
	// 封包出库功能
	@RequestMapping(value = "/packetOut", method = RequestMethod.POST)
	public DataRow packetOut(@RequestBody final Params params ){
		DataRow result = DataRowImpl.create();
		// Packet-out has its own service, separate from the packet route above; only the shared
		// create-then-delegate pattern links the two.
		return wmsPdaMsdManagePacketOutVoService.disposeCheckPacketOutLpn(params, result);
	}
	
	// 烤箱取消功能
	@RequestMapping(value = "/bakeCancel", method = RequestMethod.POST)
	public DataRow bakeCancel(@RequestBody final Params params ){
		DataRow result = DataRowImpl.create();
		// The cancel logic lives entirely in disposeCheckBakeCancelLpn, so this handler adds no
		// checks of its own.
		return wmsPdaMsdManageBakeCancelVoService.disposeCheckBakeCancelLpn(params, result);
	}
	
	// 单击查询，查看湿敏Lpn的出入库记录
	@RequestMapping(value = "/queryShowDsHkMsdBox", method = RequestMethod.POST)
	public DataRow queryShowDsHkMsdBox(@RequestBody final Params params ){
		// No result DataRow is created here; unlike the action handlers, the service assembles and
		// returns its own.
		return wmsMsdManageService.queryShowDsHkMsdBox(params);
	}
	
}
