/*
 * Receives IoT messages from placement-machine systems through three entrance methods, and sends
 * platform data back to device systems through devDepthDockSendEntrance. Each entrance turns the
 * message into a DevDepthDockProcessorParam and writes the request to a log file. It then records
 * an interface-data row through its common service, runs the interceptor's before-hook and
 * dispatches to a processor chosen by API name. After that it stores the serialized result as
 * result_info, and its finally block updates the row. The param object is the state the steps
 * share: dispatch fills its extend row with org, line and device codes, and hooks and processors
 * may set its response data, update row, platform flag or exception. Order matters: addSmtIdata
 * runs before the update row is defaulted and before dispatch, and updateSmtIdata runs last
 * whether dispatch succeeded or failed.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage;

import com.renvevex.ims.common.service.smt.asmmanage.service.SmtAsmProcessorService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockSendProvider;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockSendProviderParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.europlacer.AbstractEuroplacerDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.europlacer.EuroplacerCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.europlacer.EuroplacerLogService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.europlacer.processor.EuroplacerMtrlLdTraceProcessorImpl;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.AbstractFujiDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.FujiCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.FujiLogService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.processor.FujiFeederUsageProcessorImpl;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.processor.FujiLoadCompIvProcessorImpl;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.processor.FujiPcbCheckOutViiProcessorImpl;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.processor.FujiUnLoadCompProcessorImpl;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.AbstractPanaCimDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.PanaCimCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.PanaCimLogService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor.PanaCim510ProcessorImpl;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor.PanaCim520ProcessorImpl;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor.PanaCim540ProcessorImpl;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor.PanaCim550ProcessorImpl;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor.PanaCim561ProcessorImpl;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor.PanaCim590ProcessorImpl;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor.PanaCim620ProcessorImpl;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.ResultDto;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * 贴片设备深度交互
 *
 */
public class SmtDevDepthDockService{
	private Logger logger = LoggerFactory.getLogger(SmtAsmProcessorService.class);
	
	/**
	 * Passed to every processor constructor, and used to look up DevDepthDockSendProvider beans
	 * when sending.
	 */
	@Autowired
	private AppBeanContext appBeanContext;
	@Autowired
	private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
	@Autowired
	private PanaCimLogService panaCimLogService;
	@Autowired
	private PanaCimCommonService panaCimCommonService;
	@Autowired	
	private FujiLogService fujiLogService;
	@Lazy
	@Autowired	
	private FujiCommonService fujiCommonService;
	@Autowired	
	private EuroplacerLogService europlacerLogService;
	@Autowired	
	private EuroplacerCommonService europlacerCommonService;
	/**
	 * Supplies the before-hook and after-hook around each entrance; calls to it always go through
	 * checkHelper.checkCustomInterfaceCall.
	 */
	@Autowired
    private SmtServiceIntercept smtServiceIntercept;
	@Autowired
	protected CheckHelper checkHelper;
	
	/**
	 * PanaCim设备数据进入方法
	 * @param iotBaseMessage
	 * @return
	 */
	public DataRow panaCimEntrance(final BaseMessage iotBaseMessage) {
		// The body must be a Map; any other body type throws ClassCastException here, before the
		// try, so no idata row is written.
		Map<String, Object> iotBodyMap = (Map<String, Object>) iotBaseMessage.getBody();
		DevDepthDockProcessorParam params = new DevDepthDockProcessorParam();
		String requestDataStr = CoreUtils.objectToJson(iotBaseMessage);
		params.setRequestBody(requestDataStr);
		
		// The message body nests panacimRequest, which holds requestHead; messageClass in the
		// head, for example "510", becomes the API name that selects the processor.
		Map<String, Object> requestData = (Map<String, Object>) CurrencyMapUtils.getObject(iotBodyMap, "panacimRequest", Map.class);
		params.setRequestData(requestData);
		
		Map<String, Object> requestHead = (Map<String, Object>) CurrencyMapUtils.getObject(requestData, "requestHead", Map.class);
		String apiName = CurrencyMapUtils.getString(requestHead, "messageClass");
		params.setApiName(apiName);
		
		// Case-sensitive response row that becomes the result when no processor result is
		// produced.
		DataRow responseData = CaseSensitiveDataRowImpl.create();
		params.setResponseData(responseData);
		
		DataRow result = null; //返回的MAP
		
		try {
			if(logger.isDebugEnabled()){
				logger.debug("PANICIM SEND DATA APINAME:[{}]",apiName);			
				logger.debug("PANICIM SEND DATA:[{}]",requestDataStr);	
			}
			
			// For apiName "510" the log file prefix is request_510; the response is later written
			// under response_510.
			String reqFilePrefix = "request_" + apiName;
			panaCimLogService.writeLog(reqFilePrefix, CoreUtils.objectToJson(iotBaseMessage));
			
			//这里需要知道 这次操作被哪条交互幂等数据记录过（按transactionId-关联字段针对交互），如果想同一条交互数据幂等，就需要用到这个responseMap，如果记录过，这次直接返回，不再执行其它的动作
			String intfIdataId = CurrencyMapUtils.getString(requestHead, "transactionId");
			// A row found by transactionId that already has a non-empty result_info means this
			// transaction was handled before; its stored JSON is deserialized and returned
			// unchanged. This return is inside the try, so the finally block still calls
			// updateSmtIdata, and the after-hook is skipped.
			DataRow smtIdataRow = smtDevDepthDockCommonService.getSmtIdataByIntfIdataId(intfIdataId);
			if(smtIdataRow !=null && smtIdataRow.existsAndNotEmpty("result_info")) {
			    String resultInfo = smtIdataRow.getString("result_info");
			    DataRow responseMap = (DataRow) CoreUtils.jsonToObject(resultInfo, CaseSensitiveDataRowImpl.class);
			    return responseMap;
			}
			
			// Runs only for transactions not seen before, and may set the update row on params.
			panaCimCommonService.addSmtIdata(params);
			
			// Defaulted so the result_info check after dispatch never dereferences null.
			if(params.getUpdateIdataRow() == null) {
				DataRow updateIdataRow = DataRowImpl.create();
				params.setUpdateIdataRow(updateIdataRow);
			}
			
			// The first argument is 2 for this entrance, 3 for fujiEntrance and 4 for
			// europlacerEntrance. The hook gets the same params, so it can change the platform
			// flag or response data before dispatch.
			checkHelper.checkCustomInterfaceCall(()->smtServiceIntercept.smtDevDepthDockBeforeForApi(2, params));
			
			// When the platform flag is false, no processor runs and the response data on params
			// is returned instead.
			if(params.getIsPlatform()){
				result = panaCimDispatch(params);
			}

			if(result==null){
				if(params.getResponseData() != null) {
					result = params.getResponseData();
				}else {
					result = CaseSensitiveDataRowImpl.create();						
				}
			}
			DataRow updateIdataRow = params.getUpdateIdataRow();
			// result_info is only filled when a processor or hook has not already set it. This
			// JSON is what the idempotency check above returns on a repeated transactionId.
			if(updateIdataRow.notExistsOrIsEmpty("result_info") && result != null) {
				String resultInfo = CoreUtils.objectToJson(result);
				updateIdataRow.setString("result_info", resultInfo);
			}
			
			if(logger.isDebugEnabled()){
				logger.debug("PANICIM RESPONSE DATA [{}]",CoreUtils.objectToJson(result));
			}
			
			String respFilePreFix = "response_" + apiName;
			panaCimLogService.writeLog(respFilePreFix, CoreUtils.objectToJson(result));
		} catch (Exception e) {
			// The first exception is kept, so one already recorded by a processor is not
			// overwritten. The error is rethrown wrapped, after the finally block updates the
			// idata row.
			if (params.getException() == null) {
				params.setException(e);
			}
			
			e.printStackTrace();

			logger.error(e.getMessage(), e);
			
			throw new RuntimeException(e);
		}finally {
			// Runs on success, on failure and on the idempotent early return alike.
			panaCimCommonService.updateSmtIdata(params);
		}
		
		// Effectively final copy so the lambda below can capture the result.
		DataRow finalResult = result;
		// The after-hook runs only when the try block completed normally.
		checkHelper.checkCustomInterfaceCall(()->smtServiceIntercept.smtDevDepthDockEndForApi(2, params,finalResult));
		return result;
	}
	
	/**
	 * PanaCim数据分发处理方法
	 * 这个是根据apiName进入不同的对应的 processor进行处理
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public DataRow panaCimDispatch(DevDepthDockProcessorParam params) throws Exception {
		String apiName = params.getApiName();
		Map<String, Object> requestData = params.getRequestData();
		Map<String, Object> requestHead = (Map<String, Object>) CurrencyMapUtils.getObject(requestData, "requestHead", Map.class);
		// The extend row is filled before any processor is built, so processors can read org_code,
		// pl_code and dev_code from it.
		dealDataBeforeProcessLogic(params);
		
		AbstractPanaCimDockProcessor processor = null;
		// A switch on a null String throws NullPointerException, so a missing messageClass fails
		// here; panaCimEntrance then rethrows it as a RuntimeException.
		switch (apiName) {
			case "510":
				processor = new PanaCim510ProcessorImpl(appBeanContext);
				break;
			case "520":
				processor = new PanaCim520ProcessorImpl(appBeanContext);
				break;
			case "620":
				processor = new PanaCim620ProcessorImpl(appBeanContext);
				break;
			case "540":
				processor = new PanaCim540ProcessorImpl(appBeanContext);
				break;
			case "550":
				processor = new PanaCim550ProcessorImpl(appBeanContext);
				break;
			case "561":
				processor = new PanaCim561ProcessorImpl(appBeanContext);
				break;
			case "590":
				processor = new PanaCim590ProcessorImpl(appBeanContext);
				break;
			default:
				logger.debug("Cannot find processor with apiName:[{}] !",apiName);
				break;
		}
		
		// An unknown API name is not an error: for "999" the result is a row whose err_msg is
		// "Cannot find processor with apiName:999 !".
		DataRow result = DataRowImpl.create();
		if(processor != null){
			result = processor.processLogic(params);
		}else{
			result.setString("err_msg", "Cannot find processor with apiName:"+apiName+" !");
		}
		
		return result;
	}
	
	/**
	 * Two independent lookups: org_code and pl_code are set only when the line is found, and
	 * dev_code needs both lineCode and machineCode plus a matching device.
	 */
	private void dealDataBeforeProcessLogic(DevDepthDockProcessorParam params) {
		Map<String, Object> requestData = params.getRequestData();
		Map<String, Object> requestHead = (Map<String, Object>) CurrencyMapUtils.getObject(requestData, "requestHead", Map.class);
		DataRow extendRow = params.getExtendRow();
		// Only null is skipped; an empty lineCode still triggers the lookup.
		if(requestHead.get("lineCode") != null) {
			//lineCode
			String lineCode = CurrencyMapUtils.getString(requestHead, "lineCode");
			DataRow sysplRow = smtDevDepthDockCommonService.getPlByLineCode(lineCode);
			if(sysplRow != null) {
				extendRow.setString("org_code", sysplRow.getString("org_code"));
				extendRow.setString("pl_code", sysplRow.getString("pl_code"));
			}
		}
		if(requestHead.get("lineCode") != null && requestHead.get("machineCode") != null) {
			//machineCode
			String lineCode = CurrencyMapUtils.getString(requestHead, "lineCode");
			String machineCode = CurrencyMapUtils.getString(requestHead, "machineCode");
			DataRow sysplDevRow = smtDevDepthDockCommonService.getDevByLineAndMachine(lineCode, machineCode);
			if(sysplDevRow != null) {
				extendRow.setString("dev_code", sysplDevRow.getString("dev_code"));
			}
		}
	}
	
	/**
	 * Fuji发送过来的数据
	 * @param iotBaseMessage
	 * @return
	 */
	public DataRow fujiEntrance(final BaseMessage iotBaseMessage) {
		Map<String, Object> iotBodyMap = (Map<String, Object>) iotBaseMessage.getBody();
		DevDepthDockProcessorParam params = new DevDepthDockProcessorParam();
		String requestDataStr = CoreUtils.objectToJson(iotBaseMessage);
		params.setRequestBody(requestDataStr);
		
		// Unlike panaCimEntrance, requestData here is the whole serialized message. That is why
		// fujiDispatch reads "body" from it before parsing extendData.
		Map<String, Object> requestData = (Map<String, Object>) CoreUtils.jsonToObject(requestDataStr, Map.class);
		params.setRequestData(requestData);
		
		// extendData arrives as a JSON string inside the body; its eventName, for example
		// "LOADCOMPIV", is used as the API name.
		String extendDataStr = CurrencyMapUtils.getString(iotBodyMap, "extendData");
		Map<String, Object> extendData = (Map<String, Object>) CoreUtils.jsonToObject(extendDataStr, Map.class);
		
		String apiName = CurrencyMapUtils.getString(extendData, "eventName");
		params.setApiName(apiName);
		
		DataRow responseData = CaseSensitiveDataRowImpl.create();
		// The default response wraps a ResultDto with an empty message under the key "body". It is
		// returned when the platform flag is false or when no processor result exists.
		ResultDto resResult = new ResultDto(0);
		resResult.setMessage("");		
		responseData.setObject("body", resResult);
		params.setResponseData(responseData);
		
		DataRow result = null; //返回的MAP
		
		try {
			if(logger.isDebugEnabled()){
				logger.debug("FUJI SEND DATA APINAME:[{}]",apiName);			
				logger.debug("FUJI SEND DATA:[{}]",requestDataStr);	
			}
			
			String reqFilePrefix = "request_" + apiName;
			fujiLogService.writeLog(reqFilePrefix, CoreUtils.objectToJson(iotBaseMessage));
			
			// No transactionId lookup happens on this path, so each message goes straight to
			// addSmtIdata.
			fujiCommonService.addSmtIdata(params);
			
			if(params.getUpdateIdataRow() == null) {
				DataRow updateIdataRow = DataRowImpl.create();
				params.setUpdateIdataRow(updateIdataRow);
			}
			
			checkHelper.checkCustomInterfaceCall(()->smtServiceIntercept.smtDevDepthDockBeforeForApi(3, params));
			
			if(params.getIsPlatform()){
				result = fujiDispatch(params);
			}
			
			if(result==null){
				if(params.getResponseData() != null) {
					result = params.getResponseData();
				}else {
					result = CaseSensitiveDataRowImpl.create();						
				}
			}
			
			DataRow updateIdataRow = params.getUpdateIdataRow();
			if(updateIdataRow.notExistsOrIsEmpty("result_info") && result != null) {
				String resultInfo = CoreUtils.objectToJson(result);
				updateIdataRow.setString("result_info", resultInfo);
			}
			
			if(logger.isDebugEnabled()){
				logger.debug("FUJI RESPONSE DATA [{}]",CoreUtils.objectToJson(result));
			}
			
			String respFilePreFix = "response_" + apiName;
			fujiLogService.writeLog(respFilePreFix, CoreUtils.objectToJson(result));
		} catch (Exception e) {
			if (params.getException() == null) {
				params.setException(e);
			}
			
			e.printStackTrace();

			logger.error(e.getMessage(), e);
			
			// Wrapped and rethrown after the finally block updates the idata row, so callers see
			// the failure.
			throw new RuntimeException(e);
		}finally {
			fujiCommonService.updateSmtIdata(params);
		}
		
		DataRow finalResult = result;
		checkHelper.checkCustomInterfaceCall(()->smtServiceIntercept.smtDevDepthDockEndForApi(3, params,finalResult));
		return result;
	}
	
	/**
	 * 处理Fuji过来的数据
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public DataRow fujiDispatch(DevDepthDockProcessorParam params) throws Exception {
		String apiName = params.getApiName();
		Map<String, Object> requestData = params.getRequestData();
		// extendData is parsed again from the body; lineName and machineName play the roles that
		// lineCode and machineCode play in dealDataBeforeProcessLogic.
		final Map<String, Object> reqBody = (Map<String, Object>) CurrencyMapUtils.getObject(requestData,"body",Map.class);
		String extendDataStr = CurrencyMapUtils.getString(reqBody, "extendData");
		Map<String, Object> extendData = (Map<String, Object>) CoreUtils.jsonToObject(extendDataStr, Map.class);
		DataRow extendRow = params.getExtendRow();
		if(extendData.get("lineName") != null) {
			//lineCode
			String lineCode = CurrencyMapUtils.getString(extendData, "lineName");
			DataRow sysplRow = smtDevDepthDockCommonService.getPlByLineCode(lineCode);
			if(sysplRow != null) {
				extendRow.setString("org_code", sysplRow.getString("org_code"));
				extendRow.setString("pl_code", sysplRow.getString("pl_code"));
			}
		}
		// dev_code is set only when both names are present and the device lookup finds a row; org
		// and pl codes are filled independently above.
		if(extendData.get("lineName") != null && extendData.get("machineName") != null) {
			//machineCode
			String lineCode = CurrencyMapUtils.getString(extendData, "lineName");
			String machineCode = CurrencyMapUtils.getString(extendData, "machineName");
			DataRow sysplDevRow = smtDevDepthDockCommonService.getDevByLineAndMachine(lineCode, machineCode);
			if(sysplDevRow != null) {
				extendRow.setString("dev_code", sysplDevRow.getString("dev_code"));
			}
		}
		
		AbstractFujiDockProcessor processor = null;
		// A null eventName throws NullPointerException here, which fujiEntrance wraps and
		// rethrows.
		switch (apiName) {
			case "LOADCOMPIV":
				processor = new FujiLoadCompIvProcessorImpl(appBeanContext);
				break;
			case "UNLOADCOMP":
				processor = new FujiUnLoadCompProcessorImpl(appBeanContext);
				break;
			case "FEEDERUSAGE":
				processor = new FujiFeederUsageProcessorImpl(appBeanContext);
				break;
			case "PCBCHECKOUTVII":
				processor = new FujiPcbCheckOutViiProcessorImpl(appBeanContext);
				break;
			default:
				logger.debug("Cannot find processor with apiName:[{}] !",apiName);
				break;
		}
		
		DataRow result = DataRowImpl.create();
		if(processor != null){
			result = processor.processLogic(params);
		}else{
			// Unknown event names produce an err_msg row, for example "Cannot find processor with
			// apiName:FOO !".
			result.setString("err_msg", "Cannot find processor with apiName:"+apiName+" !");
		}
		
		return result;
	}
	
	/**
	 * Europlacer发送过来的数据
	 * @param iotBaseMessage
	 * @return
	 */
	public DataRow europlacerEntrance(final BaseMessage iotBaseMessage) {
		Map<String, Object> iotBodyMap = (Map<String, Object>) iotBaseMessage.getBody();
		DevDepthDockProcessorParam params = new DevDepthDockProcessorParam();
		String requestDataStr = CoreUtils.objectToJson(iotBaseMessage);
		params.setRequestBody(requestDataStr);
		// requestData is the whole serialized message, as in fujiEntrance.
		Map<String, Object> requestData = (Map<String, Object>) CoreUtils.jsonToObject(requestDataStr, Map.class);
		params.setRequestData(requestData);
		
		// apiName starts as null, so the blank check always sets EuroplacerMtrlLdTrace and every
		// message reaches that one processor.
		String apiName = null;
		if(StringUtils.isBlank(apiName)) {
			apiName = "EuroplacerMtrlLdTrace";
		}
		params.setApiName(apiName);
		
		DataRow responseData = CaseSensitiveDataRowImpl.create();
		ResultDto resResult = new ResultDto(0);
		resResult.setMessage("");		
		responseData.setObject("body", resResult);
		params.setResponseData(responseData);
		
		DataRow result = null; //返回的MAP
		
		try {
			if(logger.isDebugEnabled()){
				logger.debug("EUROPLACER SEND DATA APINAME:[{}]",apiName);			
				logger.debug("EUROPLACER SEND DATA:[{}]",requestDataStr);	
			}
			
			String reqFilePrefix = "request_" + apiName;
			europlacerLogService.writeLog(reqFilePrefix, CoreUtils.objectToJson(iotBaseMessage));
			
			europlacerCommonService.addSmtIdata(params);
			
			if(params.getUpdateIdataRow() == null) {
				DataRow updateIdataRow = DataRowImpl.create();
				params.setUpdateIdataRow(updateIdataRow);
			}
			
			checkHelper.checkCustomInterfaceCall(()->smtServiceIntercept.smtDevDepthDockBeforeForApi(4, params));

			// Dispatch is unconditional here; the platform flag is not consulted, and no
			// null-result fallback follows.
			result = europlacerDispatch(params);
			
			DataRow updateIdataRow = params.getUpdateIdataRow();
			if(updateIdataRow.notExistsOrIsEmpty("result_info") && result != null) {
				String resultInfo = CoreUtils.objectToJson(result);
				updateIdataRow.setString("result_info", resultInfo);
			}
			
			if(logger.isDebugEnabled()){
				logger.debug("EUROPLACER RESPONSE DATA [{}]",CoreUtils.objectToJson(result));
			}
			
			String respFilePreFix = "response_" + apiName;
			europlacerLogService.writeLog(respFilePreFix, CoreUtils.objectToJson(result));
		} catch (Exception e) {
			// The exception is logged and stored but not rethrown, and no after-hook runs. The
			// method returns whatever result held at the failure, which is null if dispatch threw.
			if (params.getException() == null) {
				params.setException(e);
			}
			
			e.printStackTrace();

			logger.error(e.getMessage(), e);
		}finally {
			europlacerCommonService.updateSmtIdata(params);
		}
		
		return result;
	}
	
	/**
	 * 处理Europlacer过来的数据
	 * @param params
	 * @return
	 * @throws Exception
	 */
	private DataRow europlacerDispatch(DevDepthDockProcessorParam params) throws Exception {
		String apiName = params.getApiName();
		Map<String, Object> requestData = params.getRequestData();
		
		AbstractEuroplacerDockProcessor processor = null;
		// Only EuroplacerMtrlLdTrace is mapped; any other name falls through to the err_msg row.
		switch (apiName) {
			case "EuroplacerMtrlLdTrace":
				processor = new EuroplacerMtrlLdTraceProcessorImpl(appBeanContext);
				break;
			default:
				logger.debug("Cannot find processor with apiName:[{}] !",apiName);
				break;
		}
		
		DataRow result = DataRowImpl.create();
		if(processor != null){
			result = processor.processLogic(params);
		}else{
			result.setString("err_msg", "Cannot find processor with apiName:"+apiName+" !");
		}
		
		return result;
	}
	
	/**
	 * 平台向设备系统发送数据
	 * @param params
	 * @return
	 */
	public DataRow devDepthDockSendEntrance(DataRow params) {
	    // Default reply with ret_code 0, returned as is when the line is not found or no provider
	    // matches.
	    DataRow result = CaseSensitiveDataRowImpl.create();
	    
	    result.setObject("ret_code", 0);
	    
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		// The production-line row found by org and pl codes supplies devsys_type, which selects
		// the provider.
		DataRow sysplRow = smtDevDepthDockCommonService.getSysPlByOrgPl(orgCode,plCode);
		if(sysplRow==null)
		    return result;						
		
		int devsysType = sysplRow.getInt("devsys_type");
	    Collection<DevDepthDockSendProvider> beans = appBeanContext.getBeanListOfType(DevDepthDockSendProvider.class);
	    // Only the first bean whose devsys type equals the line's is used; later beans with the
	    // same type are ignored.
	    Optional<DevDepthDockSendProvider> opt = beans.stream().filter((e)->e.getDevsysType()==devsysType).findFirst();
	    
	    boolean flag = opt.isPresent();
	    if(flag) {
	    	DevDepthDockSendProviderParam providerParams = new DevDepthDockSendProviderParam();
	    	providerParams.setOrgCode(params.getString("org_code"));
	    	providerParams.setPlCode(params.getString("pl_code"));
	    	providerParams.setDevCode(params.getString("dev_code"));
	    	providerParams.setDevsysType(devsysType);
	    	// async is copied only when present and non-empty.
	    	if(params.existsAndNotEmpty("async"))
	    	    providerParams.setAsync(params.getString("async"));
	    	// business_params is dereferenced without a null check, so callers must supply it
	    	// together with its dev_opt_type.
	    	DataRow businessParams = params.getObject("business_params", DataRow.class);
	    	providerParams.setDevOptType(businessParams.getInt("dev_opt_type"));
	    	providerParams.setBusinessParams(businessParams);
			// The whole line row is handed to the provider through its extend row under syspl_row.
			providerParams.getExtendRow().setObject("syspl_row", sysplRow);
			
			// The provider's result replaces the default row entirely, so ret_code is only present
			// if the provider sets it.
			result = opt.get().excute(providerParams);
	    }

		return result;
	}
}
