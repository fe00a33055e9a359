/*
 * Records a board's exit visual check for a Fuji line. process parses the request's extendData
 * JSON and requires a non-empty usedComponentsVIIList, a lineName and a pl_code on the extend row.
 * It then resolves the in-production work order, queues a check-out row for the panel and copies
 * org_code and mo_code onto the idata update row. getRespMsg echoes the request's identifying
 * fields into the response and then runs the custom after-API hook.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.processor;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.AbstractFujiDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.FujiCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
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

/**
 * 富士接驳提供PCB出站视觉检查
 */
public class FujiPcbCheckOutViiProcessorImpl extends AbstractFujiDockProcessor {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private SmtDevDepthDockCommonService smtDevDepthDockCommonService;

    private FujiCommonService fujiCommonService;

    private SmtServiceIntercept smtServiceIntercept;

    /**
     * Collaborators are looked up once from the bean context, so every call to process and
     * getRespMsg uses the same service instances.
     */
    public FujiPcbCheckOutViiProcessorImpl(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.smtDevDepthDockCommonService = appBeanContext.getBean(SmtDevDepthDockCommonService.class);
        this.fujiCommonService = appBeanContext.getBean(FujiCommonService.class);
        this.smtServiceIntercept = appBeanContext.getBean(SmtServiceIntercept.class);
    }

    @Override
    public String getProcApiName() {
        return "UNLOADCOMP";
    }

    @Override
    public void process(DevDepthDockProcessorParam x) throws Exception {
        DataRow updateIdataRow = x.getUpdateIdataRow();
        DataRow smtIdataRow = x.getSmtIdataRow();
        Map<String, Object> requestData = x.getRequestData();
        DataRow extendRow = x.getExtendRow();
        if(logger.isDebugEnabled()) {
            logger.debug("FujiUnLoadCompProcessorImpl.process begin");
            logger.debug("invoke method:[FujiUnLoadCompProcessorImpl.process()],params:[{}]",
                    CoreUtils.objectToJson(requestData));
        }
        // extendData arrives as a JSON string inside body, so it is parsed on its own into a map
        // before any field is read.
        Map<String, Object> reqBody = CurrencyMapUtils.getObject(requestData, "body", Map.class);
        String extendDataStr = CurrencyMapUtils.getString(reqBody, "extendData");
        Map<String, Object> extendData = CoreUtils.jsonToObject(extendDataStr, Map.class);

        // The list is only checked for presence here, and its entries are not read further by this
        // method.
        List<Map<String, Object>> useCompList = CurrencyMapUtils.getObject(extendData, "usedComponentsVIIList", List.class);
        if(useCompList == null || useCompList.size() == 0) {
            if(logger.isDebugEnabled()) {
                logger.debug("usedComponentsVIIList is Empty, logic end!");
            }
            throw new BusinessException(messageHelper.get("bs.msg.2473"));
        }
        if(extendData.get("lineName") == null) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.get("column.line_code")));
        }
        // pl_code is required because it is one of the two keys, with org_code, used below to find
        // the in-production work order.
        if(extendRow.notExistsOrIsEmpty("pl_code")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1451", CurrencyMapUtils.getString(extendData, "lineCode")));
        }
        // 取生产中的工单
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, extendRow, "org_code", "pl_code");
        String moCode = this.smtDevDepthDockCommonService.getInProduceMoCode(p);
        // Writing mo_code back onto extendRow is what lets the check at the end copy it into
        // updateIdataRow.
        extendRow.setString("mo_code", moCode);

        // panelId identifies the board and is stored as the queue row's post_info.
        String pcbCode = CurrencyMapUtils.getString(extendData, "panelId");
        DataRow insertSmtQueueRow = DataRowImpl.create();
        insertSmtQueueRow.setString("org_code", extendRow.getString("org_code"));
        insertSmtQueueRow.setString("idata_id", smtIdataRow.getString("idata_id"));
        insertSmtQueueRow.setString("mo_code", moCode);
        insertSmtQueueRow.setObject("post_info", pcbCode);
        // The queue source is the fixed value 3 for this processor.
        insertSmtQueueRow.setInt("smtqueue_src", 3);
        this.fujiCommonService.insertSmtQueueOfPcbCheckOut(insertSmtQueueRow);
        // org_code and mo_code are copied only when present and non-empty, so existing values on
        // updateIdataRow are otherwise left as they were.
        if(extendRow.existsAndNotEmpty("org_code")) {
            updateIdataRow.setString("org_code", extendRow.getString("org_code"));
        }
        if(extendRow.existsAndNotEmpty("mo_code")) {
            updateIdataRow.setString("mo_code", extendRow.getString("mo_code"));
        }
    }

    @Override
    public DataRow refreshSmtIdata(DataRow smtIdataRow) {
        // No refresh is done, and the same row is returned unchanged.
        return smtIdataRow;
    }

    @Override
    public DataRow getRespMsg(DevDepthDockProcessorParam x) {
        Map<String,Object> requestData = x.getRequestData();
        DataRow responseData = x.getResponseData();
        // Identifying fields are copied from the request's top level, not from body, so the reply
        // matches the incoming message.
        responseData.setString("id", CurrencyMapUtils.getString(requestData, "id"));
        responseData.setString("type", CurrencyMapUtils.getString(requestData, "type"));
        responseData.setString("orgCode", CurrencyMapUtils.getString(requestData, "orgCode"));
        responseData.setString("deviceType", CurrencyMapUtils.getString(requestData, "deviceType"));
        responseData.setString("iotDevCode", CurrencyMapUtils.getString(requestData, "iotDevCode"));
        responseData.setDate("time", CurrencyMapUtils.getDate(requestData, "time"));

        // finalResult refers to the same row as responseData, so any change the hook makes to it
        // shows up in the returned response.
        DataRow finalResult = responseData;
        checkHelper.checkCustomInterfaceCall(() -> this.smtServiceIntercept.smtDevDepthDockAfterForApi(3,
                x, finalResult));
        return responseData;
    }
}
