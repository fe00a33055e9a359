/*
 * Base for Panasonic CIM dock processors. processLogic runs the subclass's process step. If
 * process throws, it records the exception on the param and writes error code "1" plus the message
 * into the response's "result" object. It returns the subclass's getRespMsg row except when a
 * non-business exception is rethrown. Subclasses supply process, refreshSmtIdata and getRespMsg,
 * and every step works on one DevDepthDockProcessorParam that carries the request, response,
 * exception and smt_idata audit row between them. The deprecated addSmtIdata must run before
 * updateSmtIdata so there is a stored audit row to refresh, and updateSmtIdata reads the exception
 * recorded by processLogic.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.dto.PanacimResResult;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象的 解析带报文处理类
 *
 */

public abstract class AbstractPanaCimDockProcessor implements DevDepthDockProcessor {
	private Logger logger = LoggerFactory.getLogger(AbstractPanaCimDockProcessor.class);	

	/**
	 * Source of the five helper fields below; they are fetched from it once in the constructor and
	 * then used directly.
	 */
	protected AppBeanContext appBeanContext;

	protected UuidHelper uuidHelper;
	protected MessageHelper messageHelper;
	protected CheckHelper checkHelper;
	protected MasterDaoHelper masterDaoHelper;
	protected ColumnMapHelper columnMapHelper;

	protected AbstractPanaCimDockProcessor(final AppBeanContext appBeanContext) {
		this.appBeanContext = appBeanContext;
		
		this.uuidHelper = appBeanContext.getUuidHelper();
		this.messageHelper = appBeanContext.getMessageHelper();
		this.checkHelper = appBeanContext.getCheckHelper();
		this.masterDaoHelper = appBeanContext.getMasterDaoHelper();
		this.columnMapHelper = appBeanContext.getColumnMapHelper();
	}

	/**
	 * Subclass work step: a BusinessException thrown here becomes an error response, while any
	 * other exception is also rethrown by processLogic.
	 */
	public abstract void process(final DevDepthDockProcessorParam x) throws Exception;

	/**
	 * Must return the current stored smt_idata row for the given one, or null, which makes
	 * updateSmtIdata write nothing.
	 */
	public abstract DataRow refreshSmtIdata(final DataRow smtIdataRow);
	
	/**
	 * Builds the reply: processLogic returns it on success and after a BusinessException, and
	 * updateSmtIdata serializes it when no result_info is stored yet.
	 */
	public abstract DataRow getRespMsg(final DevDepthDockProcessorParam x);
	
	@Override
	@Deprecated
	public void addSmtIdata(final DevDepthDockProcessorParam x) {
		// 2.1 初始化smt_idata DataRow对象并插入数据库
		Map<String, Object> requestMap = x.getRequestData();
		// Expects the request map to hold a requestHead map whose transactionId string is stored
		// as intf_idata_id on the audit row.
		Map<String, Object> requestHead = (Map<String, Object>) requestMap.get("requestHead");
		String intfIdataId = (String) requestHead.get("transactionId");
		
		DataRow smtIdataRow = DataRowImpl.create();
		smtIdataRow.setString("idata_id", uuidHelper.next());
		// org_code starts as "-", which is why updateSmtIdata later sends old_org_code as "-".
		smtIdataRow.setString("org_code", "-");
		smtIdataRow.setString("intf_idata_id", intfIdataId);
		smtIdataRow.setString("intf_name", x.getApiName());
		smtIdataRow.setString("intf_data", x.getRequestBody());
		// Stays "n" until updateSmtIdata finds no recorded exception.
		smtIdataRow.setString("is_pass", "n");

		if (logger.isDebugEnabled()) {
			logger.debug("mesSmtIdataForm-->" + CoreUtils.objectToJson(smtIdataRow));
		}

		// 插入数据库
		masterDaoHelper.insertTable("smt_idata", smtIdataRow);

		// 2.2 设置smtIdataRow
		x.setSmtIdataRow(smtIdataRow);
	}
	
	@Override
	@Deprecated
	public void updateSmtIdata(DevDepthDockProcessorParam x) {
		// Re-reads the row so the old_* values come from the stored state rather than the copy
		// made at insert.
		DataRow refreshSmtIdataRow = refreshSmtIdata(x.getSmtIdataRow());
		if(refreshSmtIdataRow == null) {
			return;
		}
		
		DataRow newSmtIdata = DataRowImpl.create();
		newSmtIdata.setString("idata_id", refreshSmtIdataRow.getString("idata_id"));
		// On failure the new err_info is the exception message plus one or two bracketed stack
		// frames, sent together with the previous value as old_err_info.
		if (x.getException() != null) { // 有异常
			// 生成error错误信息
			Exception e = x.getException();
			StringBuilder errMsg = new StringBuilder();
			errMsg.append(e.getMessage());
			appendExceptionImportLine(e, errMsg);

			newSmtIdata.setString("err_info", errMsg.toString());
			newSmtIdata.setString("old_err_info", refreshSmtIdataRow.getString("err_info"));
		} else {
			newSmtIdata.setString("is_pass", "y");
			newSmtIdata.setString("old_is_pass", refreshSmtIdataRow.getString("is_pass"));
			// On success an earlier err_info is sent again unchanged with old_err_info null, so
			// the error text is kept on the row.
			if (refreshSmtIdataRow.existsAndNotEmpty("err_info")) {
				newSmtIdata.setString("err_info", refreshSmtIdataRow.getString("err_info"));
				newSmtIdata.setString("old_err_info",null);
			}
		}

		// 2.2 保存接口的返回
		String resultInfo = refreshSmtIdataRow.getString("result_info");
		// A result_info already stored is kept; only a blank one is filled from the serialized
		// getRespMsg reply, and a serialization failure is only logged and leaves the value as
		// read.
		if (StringUtils.isBlank(resultInfo)) {

			// 2.2.2 生成resData
			DataRow responseData = getRespMsg(x); 
			try {
				resultInfo = CoreUtils.objectToJson(responseData);
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error(getStackTrace(e));
				}
			}
		} 

		newSmtIdata.setString("result_info", resultInfo);
		newSmtIdata.setString("org_code", refreshSmtIdataRow.getString("org_code"));
		newSmtIdata.setString("mo_code", refreshSmtIdataRow.getString("mo_code"));
		newSmtIdata.setString("lpn", refreshSmtIdataRow.getString("lpn"));
		newSmtIdata.setString("remark", refreshSmtIdataRow.getString("remark"));

		BsUtils.setOldColumnCodeAndValueFromRow(newSmtIdata, refreshSmtIdataRow, "idata_id", "result_info", "remark");
		//初始数据库中为-，这里需要设置old_org_code为-
		newSmtIdata.setString("old_org_code", "-");
		// old_mo_code and old_lpn are null, matching their unset state after addSmtIdata.
		newSmtIdata.setString("old_mo_code",null);
		newSmtIdata.setString("old_lpn",null);
		
		masterDaoHelper.updateTable("smt_idata", newSmtIdata);
	}
	

	/**
	 * Appends the first stack frame containing ".ims.common." in brackets. If the text so far,
	 * message included, still lacks ".processor.", it also appends the first frame containing
	 * that. E.g. message "qty null" with frames a.ims.common.X.run(X.java:5) and
	 * b.processor.Y.go(Y.java:9) gives "qty
	 * null[a.ims.common.X.run(X.java:5)][b.processor.Y.go(Y.java:9)]"; with no matching frame
	 * nothing is appended.
	 */
	public void appendExceptionImportLine(Exception e, StringBuilder errMsg) {
		for (int i = 0; i < e.getStackTrace().length; i++) {
			String stackTraceStr = e.getStackTrace()[i].toString();

			if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".ims.common.")) {
				errMsg.append("[").append(stackTraceStr).append("]");
				break;
			}
		}

		// 如果没有找到，则获取异常堆栈中Processor类错误地方
		if (!errMsg.toString().contains(".processor.")) {
			for (int i = 0; i < e.getStackTrace().length; i++) {
				String stackTraceStr = e.getStackTrace()[i].toString();

				if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".processor.")) {
					errMsg.append("[").append(stackTraceStr).append("]");
					break;
				}
			}
		}
	}

	@Override
	public DataRow processLogic(DevDepthDockProcessorParam x) throws Exception {
		try {
			process(x);
		} catch (BusinessException e) { //处理自定义异常
			x.setException(e);
			if (logger.isDebugEnabled()) {
				logger.debug(getStackTrace(e));
			}
			dealCustomException(x, e);
		}catch (Exception e) {
			x.setException(e);
			if (logger.isDebugEnabled()) {
				logger.debug(getStackTrace(e));
			}
			dealException(x, e);
			throw e;
		}
		
		return getRespMsg(x);
	}
	
	
	//处理业务自定义异常
	public void dealCustomException(DevDepthDockProcessorParam x, RuntimeException e){
		// Both handlers expect the response to already hold a PanacimResResult under "result", and
		// mark it with error code "1" and the exception message.
		DataRow responseData = x.getResponseData();
		PanacimResResult resResult = responseData.getObject("result",PanacimResResult.class);
		resResult.setErrorCode("1");
		resResult.setErrorText(e.getMessage());
	}
	
	//处理一般异常
	public void dealException(DevDepthDockProcessorParam x, Exception e) {
		DataRow responseData = x.getResponseData();
		PanacimResResult resResult = responseData.getObject("result",PanacimResResult.class);
		resResult.setErrorCode("1");
		resResult.setErrorText(e.getMessage());
	}

	
	/**
	 * Full printed stack trace as one string, used only for debug and error logging.
	 */
	private static String getStackTrace(Throwable throwable ) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

}
