/*
 * Handles a batch feeding request: each entry of the request body's materialList is validated
 * through PanaCim510ProcessorImpl.validDsLpn and then fed through
 * PanaCim520ProcessorImpl.excute520Feeding. process puts line, machine and position data on the
 * shared extendRow before the loop, and each per-material call reads that row. A failed material
 * is counted and skipped, so the others still run. After the loop, any failure stores a summary
 * with up to three error messages in err_info and throws a BusinessException. getRespMsg passes
 * the response row through an intercept hook and returns it.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.AbstractPanaCimDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.PanaCimCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.dto.PanacimResResult;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanaCim620ProcessorImpl extends AbstractPanaCimDockProcessor {

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
	private SmtMaterialCommonService smtMaterialCommonService;
	private SmtInternalService smtInternalService;
	private SmtEquipCommonService smtEquipCommonService;
	private PanaCimCommonService panaCimCommonService;
	private SmtServiceIntercept smtServiceIntercept;

	/**
	 * Looks up each collaborator bean from the context once per instance; the 510 and 520
	 * processors created for each material do their own lookups in their constructors.
	 */
	public PanaCim620ProcessorImpl(AppBeanContext appBeanContext) {
		super(appBeanContext);
		this.smtDevDepthDockCommonService = appBeanContext
				.<SmtDevDepthDockCommonService> getBean(SmtDevDepthDockCommonService.class);
		this.smtMaterialCommonService = appBeanContext
				.<SmtMaterialCommonService> getBean(SmtMaterialCommonService.class);
		this.smtInternalService = appBeanContext.<SmtInternalService> getBean(SmtInternalService.class);
		this.smtEquipCommonService = appBeanContext.<SmtEquipCommonService> getBean(SmtEquipCommonService.class);
		this.panaCimCommonService = appBeanContext.<PanaCimCommonService> getBean(PanaCimCommonService.class);
		this.smtServiceIntercept = appBeanContext.<SmtServiceIntercept> getBean(SmtServiceIntercept.class);
	}

	@Override
	public String getProcApiName() {
		return "620";
	}

	@Override
	public void process(DevDepthDockProcessorParam x) throws Exception {
		DataRow updateIdataRow = x.getUpdateIdataRow();
		Map<String,Object> requestData = x.getRequestData();
		if(logger.isDebugEnabled()){
			logger.debug("PanaCim620ProcessorImpl.process begin");
			logger.debug("invoke method:[PanaCim620ProcessorImpl.process()],params:[{}]", CoreUtils.objectToJson(requestData));
		}
		DataRow responseData = x.getResponseData();
		// The result starts with success codes, and this method never changes them afterwards,
		// even when it later throws.
		PanacimResResult resResult = new PanacimResResult();
		resResult.setErrorCode("0");
		resResult.setErrorText("");
		resResult.setActionCode("0");
		responseData.setObject("result", resResult);
		Map<String, Object> requestHead = CurrencyMapUtils.getObject(requestData, "requestHead", Map.class);
		Map<String, Object> requestBody = CurrencyMapUtils.getObject(requestData, "requestBody", Map.class);
		List<Map<String, Object>> materialList = CurrencyMapUtils.getObject(requestBody, "materialList", List.class);
		DataRow extendRow = x.getExtendRow();
		// With a null or empty materialList nothing is queried or fed, no exception is thrown and
		// the success result stands.
		if (materialList != null && materialList.size() != 0) {
			extendRow.setObject("line_code", requestHead.get("lineCode"));
			extendRow.setObject("machine_code", requestHead.get("machineCode"));
			DataRow posParam = DataRowImpl.create();
			// The caller must already have set org_code and dev_code on extendRow, since only
			// those two columns are copied into the query parameters.
			BsUtils.setColumnCodeAndValueFromRow(posParam, extendRow, new String[] { "org_code","dev_code" });
			DataTable dmdPosDatatable = smtDevDepthDockCommonService.queryBsDevMdPosByDev(posParam);
			// The position table is queried once and stored on extendRow, which is then handed to
			// every per-material call.
			extendRow.setObject("dmd_pos_datatable", dmdPosDatatable);
			int totalCount = materialList.size();
			int okNum = 0;
			int ngNum = 0;
			StringBuilder errMsg = new StringBuilder();
			for (Map<String, Object> material: materialList) {
				// Each material has its own try block, so an exception only counts that item as
				// failed; items already fed stay fed.
				try {
					this.excute620FeedingSingle(material, extendRow);
					okNum = okNum + 1;
				} catch (Exception  ex) {
					logger.error(ex.getMessage(), ex);
					ngNum = ngNum + 1;
					// Only the first three failures add messages, so five failures give ngNum 5
					// but only three messages in errMsg.
					if (ngNum <= 3) {
						if (errMsg.length() > 0) {
							errMsg.append("\n");
						}
						errMsg.append(ex.getMessage());
						super.appendExceptionImportLine(ex, errMsg);
					}
				}
			}
			// The per-material calls receive extendRow, so org_code and mo_code are read after the
			// loop to pick up whatever values they left on it.
			if (extendRow.existsAndNotEmpty("org_code")) {
				updateIdataRow.setString("org_code", extendRow.getString("org_code"));
			}
			if (extendRow.existsAndNotEmpty("mo_code")) {
				updateIdataRow.setString("mo_code", extendRow.getString("mo_code"));
			}
			String message = "";
			// With no failures the method returns here, so err_info is not written and no
			// exception is raised.
			if (ngNum == 0) {
				message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
						new Object[] { totalCount, okNum, ngNum });
				return;
			} else {
				// For example, 5 materials with 3 fed and 2 failed format the message with (5, 3,
				// 2), then append a newline and the collected error messages.
				message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
						new Object[] { totalCount, okNum, ngNum }) + "\n" + errMsg;
			}
			// err_info is set before the throw so that the row carries the summary when the
			// exception propagates.
			updateIdataRow.setObject("err_info", message);
			throw new BusinessException(message);
		}
	}
	
	/**
	 * Validates and feeds one material, and any exception propagates to the loop in process. Its
	 * position code comes from p1 through panaCimCommonService, and "step_model" is fixed to "y"
	 * in the validation parameters.
	 */
	private void excute620FeedingSingle(Map<String, Object> material, DataRow extendRow) {
		Map<String, Object> p1 = CurrencyMapUtils.getObject(material, "p1", Map.class);
		DataRow validataDsLpnParam = DataRowImpl.create();
		validataDsLpnParam.setObject("lpn", material.get("lpn"));
		validataDsLpnParam.setObject("line_code", extendRow.getObject("line_code"));
		validataDsLpnParam.setObject("machine_code", extendRow.getObject("machine_code"));
		String posCode = panaCimCommonService.getPosCode(p1);
		validataDsLpnParam.setObject("pos_code", posCode);
		String posType = CurrencyMapUtils.getString(p1, "posType");
		validataDsLpnParam.setObject("cim_pos_type", posType);
		validataDsLpnParam.setObject("step_model", "y");
		PanaCim510ProcessorImpl processor510 = new PanaCim510ProcessorImpl(appBeanContext);
		DataRow validDsLpnRet = processor510.validDsLpn(validataDsLpnParam,extendRow);
		DataRow dsLpn = validDsLpnRet.getObject("ds_lpn",DataRow.class);
		// feederCode is cast to String, so a non-String value throws and the material is counted
		// as failed.
		if (material.get("feederCode") != null) {
			validDsLpnRet.setString("feeder_code", (String) material.get("feederCode"));
		}
		// 这里把料站位一起传递下
		validDsLpnRet.setObject("pos_code", posCode);
		validDsLpnRet.setObject("cim_pos_type",posType);
		PanaCim520ProcessorImpl processor520 = new PanaCim520ProcessorImpl(appBeanContext);
		// Feeding runs on the row returned by validation, which now also carries the feeder,
		// position code and position type.
		processor520.excute520Feeding(validDsLpnRet,extendRow);
	}

	@Override
	public DataRow refreshSmtIdata(DataRow smtIdataRow) {
		// Returns the given row unchanged.
		return smtIdataRow;
	}

	@Override
	public DataRow getRespMsg(DevDepthDockProcessorParam x) {
		DataRow result = x.getResponseData();
		// The hook receives the same response object that is then returned, so any change it makes
		// to that row shows up in the return value.
		checkHelper.checkCustomInterfaceCall(()->{
			smtServiceIntercept.smtDevDepthDockAfterForApi(2, x, result);
		});
		return result;
	}

}
