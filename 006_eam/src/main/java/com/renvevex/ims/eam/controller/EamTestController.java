/*
 * Receives check, save and inspection-data requests under eam/eamTest and forwards them to the
 * common mtool, spare, check and receive services, with every handler marked
 * @IgnoreAuthorityCheck. Check handlers pass the request Params through unchanged. Save handlers
 * first read the nested "dsmtool" or "dsspare" value as a Map and put a DataRow holding the same
 * entries back under the same key, so the service sees a DataRow. eamReceviceQcData likewise swaps
 * "aQcDataset" for its rows and returns nothing to the client.
 */
package com.renvevex.ims.eam.controller;

import com.renvevex.ims.common.service.eam.EamCommonCheckService;
import com.renvevex.ims.common.service.eam.EamReceiveService;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCommonService;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("eam/eamTest")
public class EamTestController extends BaseController {

	@Autowired
	private EamMtoolCommonService eamMtoolCommonService;
	
	@Autowired
	private EamSpareCommonService eamSpareCommonService;
	
	@Autowired
	private EamCommonCheckService eamCommonCheckService;
	
	@Autowired
	private EamReceiveService eamReceiveService;

	@IgnoreAuthorityCheck
	@RequestMapping(value = "/eamCheckMtoolForOnline", method = RequestMethod.POST)
	public DataRow eamCheckMtoolForOnline(@RequestBody Params params) {
		// Check handlers pass params straight through with no conversion of nested data.
		DataRow result = eamMtoolCommonService.eamCheckMtoolForOnline(params);
		return result;
	}

	@IgnoreAuthorityCheck
	@RequestMapping(value = "/eamSaveMtoolForOnline", method = RequestMethod.POST)
	public DataRow eamSaveMtoolForOnline(@RequestBody Params params) {
		// The nested entry is read as a Map so that its entries can be copied into the DataRow
		// created next.
		Map<String, Object> dsMtoolMap = params.getObject("dsmtool", Map.class);
		DataRow dsMtoolRow = DataRowImpl.create();
		dsMtoolRow.addMap(dsMtoolMap);
		// Overwrites the entry in the same params object the service receives, so this swap must
		// come before the call.
		params.setObject("dsmtool", dsMtoolRow);
		DataRow result = eamMtoolCommonService.eamSaveMtoolForOnline(params);
		return result;
	}
	
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/eamCheckMtoolForOffline", method = RequestMethod.POST)
	public DataRow eamCheckMtoolForOffline(@RequestBody Params params) {
		DataRow result = eamMtoolCommonService.eamCheckMtoolForOffline(params);
		return result;
	}
	
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/eamSaveMtoolForOffline", method = RequestMethod.POST)
	public DataRow eamSaveMtoolForOffline(@RequestBody Params params) {
		// Same Map-to-DataRow swap on "dsmtool" as the online save, before the offline save
		// service runs.
		Map<String, Object> dsMtoolMap = params.getObject("dsmtool", Map.class);
		DataRow dsMtoolRow = DataRowImpl.create();
		dsMtoolRow.addMap(dsMtoolMap);
		params.setObject("dsmtool", dsMtoolRow);
		DataRow result = eamMtoolCommonService.eamSaveMtoolForOffline(params);
		return result;
	}
	
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/eamCheckSpareForOnline", method = RequestMethod.POST)
	public DataRow eamCheckSpareForOnline(@RequestBody Params params) {
		DataRow result = eamSpareCommonService.eamCheckSpareForOnline(params);
		return result;
	}

	@IgnoreAuthorityCheck
	@RequestMapping(value = "/eamSaveSpareForOnline", method = RequestMethod.POST)
	public DataRow eamSaveSpareForOnline(@RequestBody Params params) {
		// The spare saves repeat the mtool pattern on the "dsspare" key, for online here and
		// offline below.
		Map<String, Object> dsSpareMap = params.getObject("dsspare", Map.class);
		DataRow dsSpareRow = DataRowImpl.create();
		dsSpareRow.addMap(dsSpareMap);
		params.setObject("dsspare", dsSpareRow);
		DataRow result = eamSpareCommonService.eamSaveSpareForOnline(params);
		return result;
	}

	@IgnoreAuthorityCheck
	@RequestMapping(value = "/eamCheckSpareForOffline", method = RequestMethod.POST)
	public DataRow eamCheckSpareForOffline(@RequestBody Params params) {
		DataRow result = eamSpareCommonService.eamCheckSpareForOffline(params);
		return result;
	}
	
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/eamSaveSpareForOffline", method = RequestMethod.POST)
	public DataRow eamSaveSpareForOffline(@RequestBody Params params) {
		// Reads "dsspare" as a Map for the offline save; the copy replaces it under the same key
		// before the call.
		Map<String, Object> dsSpareMap = params.getObject("dsspare", Map.class);
		DataRow dsSpareRow = DataRowImpl.create();
		dsSpareRow.addMap(dsSpareMap);
		params.setObject("dsspare", dsSpareRow);
		DataRow result = eamSpareCommonService.eamSaveSpareForOffline(params);
		return result;
	}
	
	/**
	 * 刀具领用
	 * @param params
	 * @return
	 */
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/eamCheckMtoolForLy", method = RequestMethod.POST)
	public DataRow eamCheckMtoolForLy(@RequestBody Params params) {
		// Passes params unchanged, like the other check handlers.
		DataRow result = eamMtoolCommonService.eamCheckMtoolForLy(params);
		return result;
	}
	
	/**
	 * 备件领用
	 * @param params
	 * @return
	 */
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/eamCheckSpareForLy", method = RequestMethod.POST)
	public DataRow eamCheckSpareForLy(@RequestBody Params params) {
		// Passes params unchanged to the spare common service.
		DataRow result = eamSpareCommonService.eamCheckSpareForLy(params);
		return result;
	}
	
	/**
	 * 接收点检数据
	 * @param params
	 */
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/eamReceviceQcData", method = RequestMethod.POST)
	public void eamReceviceQcData(@RequestBody Params params) {
		// If getObject returns null here, getRows throws NullPointerException before the service
		// runs.
		DataTable datatable = params.getObject("aQcDataset", DataTable.class);
		// The service receives the DataTable's row collection rather than the table, under the
		// same key.
		params.setObject("aQcDataset", datatable.getRows());
		eamCommonCheckService.eamReceviceQcData(params);
	}
	
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/eamReceiveQcDataForLY", method = RequestMethod.POST)
	public void eamReceiveQcDataForLy(@RequestBody Params params) {
		// Params reach eamReceiveQcDataForLY as bound, without the DataTable-to-rows swap done in
		// eamReceviceQcData.
		eamReceiveService.eamReceiveQcDataForLY(params);
	}
}
