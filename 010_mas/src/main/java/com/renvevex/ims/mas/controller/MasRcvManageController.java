/*
 * Serves the PDA receiving screens. There are four endpoint families: outbound from receipt by
 * LPN, outbound from receipt by material, user outbound by LPN, and user outbound by material. A
 * small receipt-confirmation group completes the set. Each family offers the same four queries,
 * for material details, LPN stock, recommendations and header information, plus one save endpoint.
 * Save and confirm handlers create an empty result row and pass it to the service together with
 * the request, and the service's return value becomes the response. Query handlers pass the
 * request alone. No @ResponseBody is needed because @RestController already writes return values
 * into the response body.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.rcvmanage.MasRcvConfirmService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaRcvConfirmVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaRcvOutByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaRcvOutByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaRcvUserOutByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaRcvUserOutByMtrlVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 入库管理
 */
@RestController
@RequestMapping("mas/masRcvManage")
public class MasRcvManageController extends BaseController {

	/**
	 * Backs only the masPdaRcvConfirm endpoint.
	 */
	@Autowired
	private MasPdaRcvConfirmVoService masPdaRcvConfirmVoService;
	/**
	 * Serves the two receipt-confirmation lookups: finding a receipt by scanned LPN, and listing
	 * receipts to confirm.
	 */
	@Autowired
	private MasRcvConfirmService masRcvConfirmService;;
	/**
	 * Backs the whole pdaRcvOut by-LPN family: one save and four queries.
	 */
	@Autowired
	private MasPdaRcvOutByLpnVoService masPdaRcvOutByLpnVoService;
	/**
	 * Backs the pdaRcvOut by-material family, whose paths end in "ByMtrl".
	 */
	@Autowired
	private MasPdaRcvOutByMtrlVoService masPdaRcvOutByMtrlVoService;
	/**
	 * Backs the pdaRcvUserOut by-LPN family. Its paths mirror the pdaRcvOut ones under a different
	 * prefix.
	 */
	@Autowired
	private MasPdaRcvUserOutByLpnVoService masPdaRcvUserOutByLpnVoService;
	@Autowired
	private MasPdaRcvUserOutByMtrlVoService masPdaRcvUserOutByMtrlVoService;

	@RequestMapping(value = "/pdaRcvOut/saveByLpn", method = RequestMethod.POST)
	public DataRow saveRcvOutByLpn(@RequestBody final Params params) {
		// A fresh result row is created for every call, so no response state is shared between
		// requests on this singleton controller.
		DataRow resParams = DataRowImpl.create();
		return masPdaRcvOutByLpnVoService.saveByLpn(params,resParams);
	}
	
	@RequestMapping(value = "/pdaRcvOut/getRcvOutMtrlDt", method = RequestMethod.POST)
	public DataRow getRcvOutMtrlDt(@RequestBody final Params params) {
		// The method names differ between layers: the service's getMpMnMtrlDt serves the
		// getRcvOutMtrlDt path.
		return masPdaRcvOutByLpnVoService.getMpMnMtrlDt(params);
	}
	
	@RequestMapping(value = "/pdaRcvOut/getRcvOutLpnStockDt", method = RequestMethod.POST)
	public DataRow getRcvOutLpnStockDt(@RequestBody final Params params) {
		return masPdaRcvOutByLpnVoService.getMpLpnStockDt(params);
	}

	@RequestMapping(value = "/pdaRcvOut/getRecommendDt", method = RequestMethod.POST)
	public DataRow getRcvOutRecommendDt(@RequestBody final Params params) {
		return masPdaRcvOutByLpnVoService.getRecommendDt(params);
	}

	@RequestMapping(value = "/pdaRcvOut/getRcvOutInfos", method = RequestMethod.POST)
	public DataRow getRcvOutInfos(@RequestBody final Params params) {
		return masPdaRcvOutByLpnVoService.getMpInfos(params);
	}
	/**
	 * The by-material save works like saveByLpn: the request and a new empty result row go to the
	 * service.
	 */
	@RequestMapping(value = "/pdaRcvOut/saveByMtrl", method = RequestMethod.POST)
	public DataRow saveRcvOutByMtrl(@RequestBody final Params params) {
		DataRow resParams = DataRowImpl.create();
		return masPdaRcvOutByMtrlVoService.saveByMtrl(params,resParams);
	}
	
	@RequestMapping(value = "/pdaRcvOut/getRcvOutMtrlDtByMtrl", method = RequestMethod.POST)
	public DataRow getRcvOutMtrlDtByMtrl(@RequestBody final Params params) {
		return masPdaRcvOutByMtrlVoService.getMpMnMtrlDt(params);
	}
	
	@RequestMapping(value = "/pdaRcvOut/getRcvOutLpnStockDtByMtrl", method = RequestMethod.POST)
	public DataRow getRcvOutLpnStockDtByMtrl(@RequestBody final Params params) {
		return masPdaRcvOutByMtrlVoService.getMpLpnStockDt(params);
	}

	@RequestMapping(value = "/pdaRcvOut/getRecommendDtByMtrl", method = RequestMethod.POST)
	public DataRow getRcvOutRecommendDtByMtrl(@RequestBody final Params params) {
		return masPdaRcvOutByMtrlVoService.getRecommendDt(params);
	}

	@RequestMapping(value = "/pdaRcvOut/getRcvOutInfosByMtrl", method = RequestMethod.POST)
	public DataRow getRcvOutInfosByMtrl(@RequestBody final Params params) {
		return masPdaRcvOutByMtrlVoService.getMpInfos(params);
	}

	/**
	 * The user-outbound family goes through separate services from pdaRcvOut, even though its
	 * paths and method shapes are the same.
	 */
	@RequestMapping(value = "/pdaRcvUserOut/saveByLpn", method = RequestMethod.POST)
	public DataRow saveRcvUserOutByLpn(@RequestBody final Params params) {
		DataRow resParams = DataRowImpl.create();
		return masPdaRcvUserOutByLpnVoService.saveByLpn(params,resParams);
	}

	@RequestMapping(value = "/pdaRcvUserOut/getRcvOutMtrlDt", method = RequestMethod.POST)
	public DataRow getRcvUserOutMtrlDt(@RequestBody final Params params) {
		return masPdaRcvUserOutByLpnVoService.getMpMnMtrlDt(params);
	}

	@RequestMapping(value = "/pdaRcvUserOut/getRcvOutLpnStockDt", method = RequestMethod.POST)
	public DataRow getRcvUserOutLpnStockDt(@RequestBody final Params params) {
		return masPdaRcvUserOutByLpnVoService.getMpLpnStockDt(params);
	}

	@RequestMapping(value = "/pdaRcvUserOut/getRecommendDt", method = RequestMethod.POST)
	public DataRow getRcvUserOutRecommendDt(@RequestBody final Params params) {
		return masPdaRcvUserOutByLpnVoService.getRecommendDt(params);
	}

	@RequestMapping(value = "/pdaRcvUserOut/getRcvOutInfos", method = RequestMethod.POST)
	public DataRow getRcvUserOutInfos(@RequestBody final Params params) {
		return masPdaRcvUserOutByLpnVoService.getMpInfos(params);
	}
	@RequestMapping(value = "/pdaRcvUserOut/saveByMtrl", method = RequestMethod.POST)
	public DataRow saveRcvUserOutByMtrl(@RequestBody final Params params) {
		DataRow resParams = DataRowImpl.create();
		return masPdaRcvUserOutByMtrlVoService.saveByMtrl(params,resParams);
	}

	@RequestMapping(value = "/pdaRcvUserOut/getRcvOutMtrlDtByMtrl", method = RequestMethod.POST)
	public DataRow getRcvUserOutMtrlDtByMtrl(@RequestBody final Params params) {
		return masPdaRcvUserOutByMtrlVoService.getMpMnMtrlDt(params);
	}

	@RequestMapping(value = "/pdaRcvUserOut/getRcvOutLpnStockDtByMtrl", method = RequestMethod.POST)
	public DataRow getRcvUserOutLpnStockDtByMtrl(@RequestBody final Params params) {
		return masPdaRcvUserOutByMtrlVoService.getMpLpnStockDt(params);
	}

	@RequestMapping(value = "/pdaRcvUserOut/getRecommendDtByMtrl", method = RequestMethod.POST)
	public DataRow getRcvUserOutRecommendDtByMtrl(@RequestBody final Params params) {
		return masPdaRcvUserOutByMtrlVoService.getRecommendDt(params);
	}

	@RequestMapping(value = "/pdaRcvUserOut/getRcvOutInfosByMtrl", method = RequestMethod.POST)
	public DataRow getRcvUserOutInfosByMtrl(@RequestBody final Params params) {
		return masPdaRcvUserOutByMtrlVoService.getMpInfos(params);
	}

	/**
	 * Confirmation follows the two-argument pattern; the service fills and returns resParams.
	 */
	@RequestMapping(value = "/pdaRcv/masPdaRcvConfirm", method = RequestMethod.POST)
	public DataRow masPdaRcvConfirm(@RequestBody final Params params) {
		DataRow resParams = DataRowImpl.create();
		return masPdaRcvConfirmVoService.masPdaRcvConfirm(params,resParams);
	}

	/**
	 * Looks up a receipt from a scanned LPN, using the same two-argument pattern as confirmation.
	 */
	@RequestMapping(value = "/pdaRcv/getScanLpnFindRcvCode", method = RequestMethod.POST)
	public DataRow getScanLpnFindRcvCode(@RequestBody final Params params) {
		DataRow resParams = DataRowImpl.create();
		return masRcvConfirmService.getScanLpnFindRcvCode(params,resParams);
	}

	@RequestMapping(value = "/pdaRcv/getRcvConfirmList", method = RequestMethod.POST)
	public DataRow getRcvConfirmList(@RequestBody final Params params) {
		DataRow resParams = DataRowImpl.create();
		return masRcvConfirmService.getRcvConfirmList(params,resParams);
	}

}
