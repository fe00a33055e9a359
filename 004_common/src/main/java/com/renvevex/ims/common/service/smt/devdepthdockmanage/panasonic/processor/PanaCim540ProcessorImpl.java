/*
 * Handles a machine-status message: it checks that the request and the configured mapping name a
 * line and a machine, then looks up the line's current work order. It validates the reported
 * status code against the states defined for the device's dmd_code and reads the device's last
 * event to get the previous state type. It then inserts a new smt_event row and copies the work
 * order and org code onto the row used to update the interface record. A response row with a
 * success result is built first, and getRespMsg passes it to the customization hook before
 * returning it.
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
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 松下PanaCIM 540接口：接收设备当前状态，生成设备状态事件
 */
public class PanaCim540ProcessorImpl extends AbstractPanaCimDockProcessor {
	private Logger logger=LoggerFactory.getLogger(getClass());

	/**
	 * Each of these services is fetched once from the bean context in the constructor, so the
	 * processor needs a context that can supply all three.
	 */
	private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
	private PanaCimCommonService panaCimCommonService;
	private SmtServiceIntercept smtServiceIntercept;

	public PanaCim540ProcessorImpl(AppBeanContext appBeanContext) {
		super(appBeanContext);
		smtDevDepthDockCommonService=appBeanContext.getBean(SmtDevDepthDockCommonService.class);
		panaCimCommonService=appBeanContext.getBean(PanaCimCommonService.class);
		smtServiceIntercept = appBeanContext.getBean(SmtServiceIntercept.class);
	}

	@Override
	public String getProcApiName() {
		// Fixed code "540", the same number as in the class comment.
		return "540";
	}

	/**
	 * Any BusinessException thrown here stops the event from being written; the response row
	 * already holds the success result by then, and is not reset on failure.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void process(DevDepthDockProcessorParam x) throws Exception {
		DataRow updateIdataRow = x.getUpdateIdataRow();

		DataRow smtIdataRow = x.getSmtIdataRow();

		Map<String,Object> requestData=x.getRequestData();

		if(logger.isDebugEnabled()) {
			logger.debug("PanaCim540ProcessorImpl.process begin");
			logger.debug("invoke method:[PanaCim540ProcessorImpl.process()],params:[{}]", CoreUtils.objectToJson(requestData));
		}

		DataRow responseData=x.getResponseData();
		// Error code "0", empty error text and action code "0" are stored before any check runs.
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
		//这里如果获取不到，不抛异常，工单记为"-"
		String moCode=null;
		try {
			DataRow plParam=DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(plParam, extendRow, "org_code","pl_code");
			moCode=smtDevDepthDockCommonService.getInProduceMoCode(plParam);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			moCode="-";
		}

		DataRow devParam=DataRowImpl.create();
		devParam.setString("org_code", extendRow.getString("org_code"));
		devParam.setString("dev_code", extendRow.getString("dev_code"));
		// Reads the bs_dev row for this org and device; its dmd_code is used only in the error
		// message below.
		DataRow devRow=checkHelper.checkData("bs_dev", devParam, 1L);
		//验证状态信息有效性
		String curStateCode=CurrencyMapUtils.getString(requestBody, "machineStatusId");
		// The exists clause limits matches to states whose dmd_code equals the device's dmd_code,
		// so a state code defined only for another device model is rejected.
		String sql="select s.global_id,s.org_code,s.dmd_code,s.state_code,s.state_desc,s.state_type,s.is_valid,s.remark \n"
				+" from smt_devstate s\n"
				+" where s.org_code =:org_code and s.state_code =:state_code \n"
				+" and exists (select 1 from bs_dev d where d.org_code =:org_code and d.dev_code =:dev_code and d.dmd_code =s.dmd_code )";
		DataRow p=DataRowImpl.create();
		p.setString("org_code", extendRow.getString("org_code"));
		p.setString("dev_code", extendRow.getString("dev_code"));
		p.setString("state_code", curStateCode);
		DataRow curDevStateRow=masterDaoHelper.selectOne(sql, p);
		if(curDevStateRow==null){
			String errMsg=messageHelper.getAsFormat("smt.msg.0459", p.getString("org_code"),devRow.getString("dmd_code"),p.getString("state_code")); //机种:本次机台状态代码:在系统中不存在，请在主数据系统中进行更改！;
			throw new BusinessException(errMsg);
		}
		//获取上一状态信息
		sql="select w.global_id,w.smtevent_id,w.org_code,w.idata_id,w.mo_code,w.dev_code,w.state_code,w.state_type,w.smtevent_time,w.pre_state_type,\n"
				+" w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date \n"
				+" from smt_event w\n"
				+" where w.org_code=:org_code and w.dev_code=:dev_code ";
		sql+=" order by w.created_date desc ";
		p.clear();
		p.setString("org_code", extendRow.getString("org_code"));
		p.setString("dev_code", extendRow.getString("dev_code"));
		DataRow preDevStateRow=masterDaoHelper.selectOne(sql, p);
		// Stays null when the device has no earlier event, so the first event of a device is
		// stored with no previous state type.
		Integer preStateType=null;
		if(preDevStateRow!=null){
			preStateType=preDevStateRow.getInt("state_type");
		}
		//生成事件信息
		DataRow insertSmtEventRow=DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(insertSmtEventRow, extendRow,"org_code","dev_code");
		insertSmtEventRow.setObject("mo_code", moCode);
		insertSmtEventRow.setObject("idata_id",smtIdataRow.getObject("idata_id"));
		insertSmtEventRow.setObject("state_code", curStateCode);
		insertSmtEventRow.setObject("state_type", curDevStateRow.getObject("state_type"));
		insertSmtEventRow.setObject("pre_state_type", preStateType);
		// The timestamp must match yyyy-MM-dd HH:mm:ss, for example "2021-03-05 08:15:00"; the
		// parsed Date is stored as smtevent_time.
		String machineTimeStr=CurrencyMapUtils.getString(requestBody, "machineStatusTimeStamp");
		Date machincTime=DateTimeUtils.parseDate(machineTimeStr, new String[] {"yyyy-MM-dd HH:mm:ss"});
		insertSmtEventRow.setObject("smtevent_time",machincTime);
		smtDevDepthDockCommonService.insertSmtEvent(insertSmtEventRow);
		//更新IDataRow信息
		updateIdataRow.setString("mo_code", moCode);
		updateIdataRow.setString("org_code", extendRow.getString("org_code"));
	}

	/**
	 * Returns the given row as it is, with nothing refreshed.
	 */
	@Override
	public DataRow refreshSmtIdata(DataRow smtIdataRow) {
		return smtIdataRow;
	}

	@Override
	public DataRow getRespMsg(DevDepthDockProcessorParam x) {
		DataRow result = x.getResponseData();
		// 客户化事务 - 设备联网接口 - 应答报文定制
		DataRow finalResult = result;
		// The response row is handed to the customization hook with the argument 2; the same row
		// is then returned, so any changes the hook makes to it appear in the reply.
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtDevDepthDockAfterForApi(2, x, finalResult));
		return result;
	}
}
