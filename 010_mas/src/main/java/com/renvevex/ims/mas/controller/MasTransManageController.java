/*
 * Provides the PDA transfer endpoints for transfer-out and transfer-in, plus two lookups that find
 * a transfer task from a scanned lb. Each handler creates an empty result row and passes it with
 * the request to the matching out or in service. The service's return value is sent back as the
 * response.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.transmanage.MasTransInService;
import com.renvevex.ims.common.service.mas.transmanage.MasTransOutService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaTransInVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaTransOutVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 转运管理
 */
@RestController
@RequestMapping("mas/masTransManage")
public class MasTransManageController extends BaseController {
	@Autowired
	private MasPdaTransOutVoService masPdaTransOutVoService;
	@Autowired
	private MasPdaTransInVoService masPdaTransInVoService;
	@Autowired
	private MasTransOutService masTransOutService;
	@Autowired
	private MasTransInService masTransInService;

	@RequestMapping(value = "/pdaTransOut", method = RequestMethod.POST)
	public DataRow pdaTransOut(@RequestBody final Params params) {
		// A new result row per request keeps each response separate; the service fills it and
		// returns it.
		DataRow resParams = DataRowImpl.create();
		return masPdaTransOutVoService.transOut(params,resParams);
	}

	@RequestMapping(value = "/pdaTransIn", method = RequestMethod.POST)
	public DataRow pdaTransIn(@RequestBody final Params params) {
		DataRow resParams = DataRowImpl.create();
		return masPdaTransInVoService.transIn(params,resParams);
	}

	/**
	 * The out and in lookups share a method name but go to different services: this one to the
	 * transfer-out service.
	 */
	@RequestMapping(value = "/pdaScanLbFindTraTaskCodeByOut", method = RequestMethod.POST)
	public DataRow scanLbFindTraTaskCodeByOut(@RequestBody final Params params) {
		DataRow resParams = DataRowImpl.create();
		return masTransOutService.scanLbFindTraTaskCode(params,resParams);
	}

	/**
	 * Same scan lookup, handled by the transfer-in service.
	 */
	@RequestMapping(value = "/pdaScanLbFindTraTaskCodeByIn", method = RequestMethod.POST)
	public DataRow scanLbFindTraTaskCodeByIn(@RequestBody final Params params) {
		DataRow resParams = DataRowImpl.create();
		return masTransInService.scanLbFindTraTaskCode(params,resParams);
	}

}
