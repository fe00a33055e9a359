/*
 * Handles a board-number message: after the same line and machine checks as the status interface,
 * it looks up the line's in-production work order and reads pcbCode from the request body. It
 * builds a queue row from the org code, the interface record id, the order and the board number
 * and inserts it through insertSmtQueueOf550. The work order and org code are then copied onto the
 * update row. A success result is placed in the response before the checks, and getRespMsg passes
 * that response to the customization hook.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.AbstractPanaCimDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.PanaCimCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.dto.PanacimResResult;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 松下PanaCIM 550接口：接收板号信息，写入SMT队列
 */
public class PanaCim550ProcessorImpl extends AbstractPanaCimDockProcessor {
	private Logger logger=LoggerFactory.getLogger(getClass());

	private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
	private PanaCimCommonService panaCimCommonService;
	private SmtServiceIntercept smtServiceIntercept;

	public PanaCim550ProcessorImpl(AppBeanContext appBeanContext) {
		super(appBeanContext);
		smtDevDepthDockCommonService=appBeanContext.getBean(SmtDevDepthDockCommonService.class);
		panaCimCommonService=appBeanContext.getBean(PanaCimCommonService.class);
		smtServiceIntercept = appBeanContext.getBean(SmtServiceIntercept.class);
	}

	@Override
	public String getProcApiName() {
		// Fixed code "550", the same number as in the class comment.
		return "550";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void process(DevDepthDockProcessorParam x) throws Exception {
		DataRow updateIdataRow = x.getUpdateIdataRow();

		DataRow smtIdataRow = x.getSmtIdataRow();

		Map<String,Object> requestData=x.getRequestData();

		if(logger.isDebugEnabled()) {
			logger.debug("PanaCim550ProcessorImpl.process begin");
			logger.debug("invoke method:[PanaCim550ProcessorImpl.process()],params:[{}]", CoreUtils.objectToJson(requestData));
		}

		// The success result is set up front; a later exception leaves it in place rather than
		// turning it into an error result.
		DataRow responseData=x.getResponseData();
		PanacimResResult resResult=new PanacimResResult();
		resResult.setErrorCode("0");
		resResult.setErrorText("");
		resResult.setActionCode("0");
		responseData.setObject("result", resResult);

		Map<String,Object> requestHead=CurrencyMapUtils.getObject(requestData, "requestHead",Map.class);
		Map<String,Object> requestBody=CurrencyMapUtils.getObject(requestData, "requestBody",Map.class);
		//使用extendRow中已配置的正式数据进行验证与处理，不直接使用requestData中的线体、设备编号
		DataRow extendRow=x.getExtendRow();
		//验证线体、机器代码
		if(requestHead.get("lineCode")==null){
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.get("column.line_code")));
		}
		if(extendRow.notExistsOrIsEmpty("pl_code")){
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.1451", CurrencyMapUtils.getString(requestHead, "lineCode")));
		}
		String lineCode=CurrencyMapUtils.getString(requestHead, "lineCode");
		if(requestHead.get("machineCode")==null){
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.get("column.machine_code")));
		}
		if(extendRow.notExistsOrIsEmpty("dev_code")){
			String msg=messageHelper.getAsFormat("smt.msg.1452", lineCode,CurrencyMapUtils.getString(requestHead, "machineCode"));
			throw new BusinessException(msg);
		}

		//获取产线生产中的工单
		DataRow plParam=DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(plParam, extendRow, "org_code","pl_code");
		String moCode=smtDevDepthDockCommonService.getInProduceMoCode(plParam);

		//获取板号
		String pcbCode=CurrencyMapUtils.getString(requestBody, "pcbCode");

		DataRow insertSmtQueueRow=DataRowImpl.create();
		insertSmtQueueRow.setString("org_code", extendRow.getString("org_code"));
		insertSmtQueueRow.setString("idata_id", smtIdataRow.getString("idata_id"));
		insertSmtQueueRow.setString("mo_code", moCode);
		insertSmtQueueRow.setObject("post_info", pcbCode);
		// Queue rows from this interface are marked with source value 2.
		insertSmtQueueRow.setInt("smtqueue_src", 2);
		panaCimCommonService.insertSmtQueueOf550(insertSmtQueueRow);

		//更新IDataRow信息
		updateIdataRow.setString("org_code", extendRow.getString("org_code"));
		updateIdataRow.setString("mo_code", moCode);
	}

	@Override
	public DataRow refreshSmtIdata(DataRow smtIdataRow) {
		return smtIdataRow;
	}

	@Override
	public DataRow getRespMsg(DevDepthDockProcessorParam x) {
		DataRow result = x.getResponseData();
		// 客户化事务 - 设备联网接口 - 应答报文定制
		DataRow finalResult = result;
		// The hook receives the same response row that is returned, so anything it adds ends up in
		// the reply.
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtDevDepthDockAfterForApi(2, x, finalResult));
		return result;
	}
}
