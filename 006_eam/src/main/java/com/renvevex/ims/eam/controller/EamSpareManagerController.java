/*
 * Exposes the spare-part management endpoints under eam/eamSpareManager as POST handlers that take
 * a JSON body bound to Params and return a DataRow. There are two kinds of handler. Step endpoints
 * create an empty DataRow and pass it with the params to one EamPda*VoService method, returning
 * whatever that service gives back. Lookup endpoints call an EamSpare*Service method with the
 * params alone. The controller holds no state beyond its injected services, so each request stands
 * alone and any order between steps is kept by the services and the caller.
 */
package com.renvevex.ims.eam.controller;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareCollectService;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareMaintainService;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareOutBillQuantityService;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareOutBillService;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareOutQuantityService;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareReturnService;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareRuBillQuantityService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareCollectIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareCollectVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareIdReturnVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareMaintainVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareOfflineVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareOnlineVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareOutBillIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareOutBillQuantityVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareOutIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareOutQuantityVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareReturnVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareRuBillIdVoService;
import com.renvevex.ims.eam.service.pdaview.EamPdaSpareRuBillQuantityVoService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseFileController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("eam/eamSpareManager")
public class EamSpareManagerController extends BaseFileController {

	/**
	 * Step services for the RuBill flow, one reached by id and one by quantity; both receive the
	 * empty result row built in their handler.
	 */
	@Autowired
	private EamPdaSpareRuBillIdVoService eamPdaSpareRuBillIdVoService;

	@Autowired
	private EamPdaSpareRuBillQuantityVoService eamPdaSpareRuBillQuantityVoService;

	/**
	 * The OutBill step services come in the same id and quantity pairs, and beside them sit the
	 * lookup services for the lists and stock shown during those steps.
	 */
	@Autowired
	private EamPdaSpareOutBillIdVoService eamPdaSpareOutBillIdVoService;

	@Autowired
	private EamSpareOutBillService eamSpareOutBillService;

	@Autowired
	private EamPdaSpareOutBillQuantityVoService eamPdaSpareOutBillQuantityVoService;

	@Autowired
	private EamSpareOutBillQuantityService eamSpareOutBillQuantityService;

	@Autowired
	private EamPdaSpareOutIdVoService eamPdaSpareOutIdVoService;

	@Autowired
	private EamPdaSpareOutQuantityVoService eamPdaSpareOutQuantityVoService;

	/**
	 * Backs /getSmdDtList through its getEamAuSmdDtList method; the endpoint name and the service
	 * method name differ.
	 */
	@Autowired
	private EamSpareRuBillQuantityService eamSpareRuBillQuantityService;

	/**
	 * Its getSpareNidStockList serves /getOutQtySpareNidStockList, while
	 * eamSpareOutBillQuantityService has a method of the same name serving /getSpareNidStockList,
	 * so the two fields must not be swapped.
	 */
	@Autowired
	private EamSpareOutQuantityService eamSpareOutQuantityService;

	/**
	 * The online and offline step services are invoked through execute rather than a
	 * getPdaHtmlVoByStep method.
	 */
	@Autowired
	private EamPdaSpareOnlineVoService eamPdaSpareOnlineVoService;

	@Autowired
	private EamPdaSpareCollectIdVoService eamPdaSpareCollectIdVoService;

	@Autowired
	private EamPdaSpareCollectVoService eamPdaSpareCollectVoService;

	@Autowired
	private EamPdaSpareOfflineVoService eamPdaSpareOfflineVoService;

	@Autowired
	private EamPdaSpareIdReturnVoService eamPdaSpareIdReturnVoService;

	@Autowired
	private EamPdaSpareReturnVoService eamPdaSpareReturnVoService;

	@Autowired
	private EamSpareCollectService eamSpareCollectService;

	@Autowired
	private EamSpareReturnService eamSpareReturnService;

	/**
	 * The maintain step service also answers /spareMaintain/showSelEamUkHdInfo, while the header
	 * and detail queries go to eamSpareMaintainService.
	 */
	@Autowired
	private EamPdaSpareMaintainVoService eamPdaSpareMaintainVoService;

	@Autowired
	private EamSpareMaintainService eamSpareMaintainService;

	@PostMapping(value = "/eamPdaSpareRuBillId")
	public DataRow eamPdaSpareRuBillId(@RequestBody final Params params) {
		// Created fresh on every call, so no two requests share a row; the service decides what
		// ends up in the response.
		DataRow result = DataRowImpl.create();

		// Returns the service's result directly, which need not be the same object as result.
		return eamPdaSpareRuBillIdVoService.getPdaHtmlVoByStepId(params, result);
	}

	@PostMapping(value = "/eamPdaSpareRuBillQuantity")
	public DataRow eamPdaSpareRuBillQuantity(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaSpareRuBillQuantityVoService.getPdaHtmlVoByStepQty(params, result);
	}

	@IgnoreAuthorityCheck
	@PostMapping(value = "/getSmdDtList")
	public DataRow getSmdDtList(@RequestBody final Params params) {
		DataRow result = eamSpareRuBillQuantityService.getEamAuSmdDtList(params);
		return result;
	}

	@PostMapping(value = "/eamPdaSpareOutBillId")
	public DataRow eamPdaSpareOutBillId(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaSpareOutBillIdVoService.getPdaHtmlVoByStepSpareOutBillId(params, result);
	}

	@PostMapping(value = "/eamPdaSpareOutBillQuantity")
	public DataRow eamPdaSpareOutBillQuantity(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaSpareOutBillQuantityVoService.getPdaHtmlVoByStepSpareOutBillQty(params, result);
	}

	/**
	 * Out-bill list lookup, paired with the quantity variant below, which goes to a different
	 * service.
	 */
	@IgnoreAuthorityCheck
	@PostMapping(value = "/getSmdDtOutList")
	public DataRow getSmdDtOutList(@RequestBody final Params params) {
		DataRow result = eamSpareOutBillService.getSmdDtOutList(params);
		return result;
	}

	@IgnoreAuthorityCheck
	@PostMapping(value = "/getSmdDtOutQuantityList")
	public DataRow getSmdDtOutQuantityList(@RequestBody final Params params) {
		DataRow result = eamSpareOutBillQuantityService.getSmdDtOutQuantityList(params);
		return result;
	}

	/**
	 * Both stock-list endpoints call a method named getSpareNidStockList, on
	 * eamSpareOutBillQuantityService here and on eamSpareOutQuantityService in the next handler.
	 */
	@IgnoreAuthorityCheck
	@PostMapping(value = "/getSpareNidStockList")
	public DataRow getSpareNidStockList(@RequestBody final Params params) {
		DataRow result = eamSpareOutBillQuantityService.getSpareNidStockList(params);
		return result;
	}

	@IgnoreAuthorityCheck
	@PostMapping(value = "/getOutQtySpareNidStockList")
	public DataRow getOutQtySpareNidStockList(@RequestBody final Params params) {
		DataRow result = eamSpareOutQuantityService.getSpareNidStockList(params);
		return result;
	}

	@PostMapping(value = "/eamPdaSpareOutId")
	public DataRow eamPdaSpareOutId(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaSpareOutIdVoService.getPdaHtmlVoByStepSpareOutId(params, result);
	}

	@PostMapping(value = "/eamPdaSpareOutQuantity")
	public DataRow eamPdaSpareOutQuantity(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaSpareOutQuantityVoService.getPdaHtmlVoByStepSpareOutQty(params, result);
	}

	@PostMapping(value = "/eamPdaSpareOnline")
	public DataRow eamPdaSpareOnline(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		// Goes through execute, like the offline step below, rather than a getPdaHtmlVoByStep
		// method.
		return eamPdaSpareOnlineVoService.execute(params, result);
	}

	@PostMapping(value = "/eamPdaSpareCollectId")
	public DataRow eamPdaSpareCollectId(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaSpareCollectIdVoService.getPdaHtmlVoByStepSpareCollectId(params, result);
	}

	@PostMapping(value = "/eamPdaSpareCollect")
	public DataRow eamPdaSpareCollect(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaSpareCollectVoService.getPdaHtmlVoByStepSpareCollect(params, result);
	}

	@PostMapping(value = "/eamPdaSpareOffline")
	public DataRow eamPdaSpareOffline(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaSpareOfflineVoService.execute(params, result);
	}

	@PostMapping(value = "/eamPdaSpareIdReturn")
	public DataRow eamPdaSpareIdReturn(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		// The id-return step calls a service method named after the endpoint, eamPdaSpareIdReturn.
		return eamPdaSpareIdReturnVoService.eamPdaSpareIdReturn(params, result);
	}

	/**
	 * Returns the collect service's row directly, without a local variable.
	 */
	@IgnoreAuthorityCheck
	@PostMapping(value = "/getEamAuSmdDtCollectList")
	public DataRow getEamAuSmdDtCollectList(@RequestBody final Params params) {
		return eamSpareCollectService.getEamAuSmdDtCollectList(params);
	}

	@PostMapping(value = "/eamPdaSpareReturn")
	public DataRow eamPdaSpareReturn(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaSpareReturnVoService.getPdaHtmlVoByStepSpareReturn(params, result);
	}

	@IgnoreAuthorityCheck
	@PostMapping(value = "/getEamAuSpareDtReturnList")
	public DataRow getEamAuSpareDtReturnList(@RequestBody final Params params) {
		return eamSpareReturnService.getEamAuSpareDtReturnList(params);
	}

	/**
	 * The service method is spelled excute, which differs from the execute used by the online and
	 * offline steps.
	 */
	@PostMapping(value = "/spareMaintain")
	public DataRow spareMaintain(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();

		return eamPdaSpareMaintainVoService.excute(params, result);
	}

	@PostMapping(value = "/spareMaintain/queryEamUkHd")
	public DataRow queryEamUkHd(@RequestBody final Params params) {
		return eamSpareMaintainService.queryEamUkHdByPage(params);
	}

	@PostMapping(value = "/spareMaintain/queryEamUkDt")
	public DataRow queryEamUkDt(@RequestBody final Params params) {
		// Served by queryUkDtOfUkHdShow; the path and the method name differ.
		return eamSpareMaintainService.queryUkDtOfUkHdShow(params);
	}

	@PostMapping(value = "/spareMaintain/showSelEamUkHdInfo")
	public DataRow showSelEamUkHdInfo(@RequestBody final Params params) {
		// Handled by the step service rather than eamSpareMaintainService, and given no result
		// row.
		return eamPdaSpareMaintainVoService.showSelEamUkHdInfo(params);
	}
}
