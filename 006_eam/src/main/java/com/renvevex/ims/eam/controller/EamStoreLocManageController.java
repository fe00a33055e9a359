/*
 * Handles storage-location adjustment and put-out requests under eam/eamStorelocManage. Four POST
 * endpoints each hand a fresh empty DataRow plus the request Params to one EamPda*VoService and
 * return that service's DataRow. One lookup calls EamStorelocAdjustService with the params alone.
 * No handler here carries @IgnoreAuthorityCheck, and the controller keeps no state besides its
 * injected services.
 */
package com.renvevex.ims.eam.controller;

import com.renvevex.ims.common.service.eam.sparemanage.EamStorelocAdjustService;
import com.renvevex.ims.eam.service.pdaview.EamPdaPutOutByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaStorelocAdjustByIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaStorelocAdjustByQtyVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaStorelocAdjustByStorelocVoService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("eam/eamStorelocManage")
public class EamStoreLocManageController extends BaseController {

	@Autowired
	private EamPdaStorelocAdjustByIdVoService eamPdaStorelocAdjustByIdVoService;

	@Autowired
	private EamPdaStorelocAdjustByQtyVoService eamPdaStorelocAdjustByQtyVoService;

	@Autowired
	private EamPdaStorelocAdjustByStorelocVoService eamPdaStorelocAdjustByStorelocVoService;

	@Autowired
	private EamPdaPutOutByIdVoService eamPdaPutOutByIdVoService;

	@Autowired
	private EamStorelocAdjustService eamStorelocAdjustService;

	@PostMapping(value = "/storelocAdjustById")
	public DataRow storelocAdjustById(@RequestBody final Params params) {
		// A new row per request keeps responses from separate calls apart; the service's return
		// value, not this variable, is what the client receives.
		DataRow result = DataRowImpl.create();

		return eamPdaStorelocAdjustByIdVoService.storelocAdjustById(params, result);
	}

	@PostMapping(value = "/storelocAdjustByQty")
	public DataRow storelocAdjustByQty(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaStorelocAdjustByQtyVoService.storelocAdjustByQty(params, result);
	}

	/**
	 * The only handler here that goes to the common sparemanage service rather than a step
	 * service, so it builds no empty row.
	 */
	@PostMapping(value = "/queryNotSpareNidStock")
	public DataRow queryNotSpareNidStock(@RequestBody final Params params) {
		DataRow result = eamStorelocAdjustService.queryNotSpareNidStock(params);
		return result;
	}

	@PostMapping(value = "/storelocAdjustByStoreloc")
	public DataRow storelocAdjustByStoreloc(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaStorelocAdjustByStorelocVoService.storelocAdjustByStoreloc(params, result);
	}

	/**
	 * Put-out by id lives in this controller although its path has no storeloc prefix.
	 */
	@PostMapping(value = "/putOutById")
	public DataRow putOutById(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaPutOutByIdVoService.putOutById(params, result);
	}
}
