/*
 * Handles one asm call: it logs the request and answers a repeated TxnID with its stored
 * result_info. Otherwise it records the transaction, runs the before hook and, for platform calls,
 * dispatches to the SmtAsmProcessor bean whose procApiName matches the api name. The parameter
 * object is the shared state: it carries the update row, the response map and any exception. The
 * finally block hands it to updateSmtIdata on every path, including the early duplicate return.
 * Exceptions are logged and kept on the parameter, never rethrown.
 */
package com.renvevex.ims.common.service.smt.asmmanage.service;

import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmProcessor;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmProcessorParam;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmResponseMsg;
import com.renvevex.ims.common.service.smt.asmmanage.form.AsmBaseResponseMap;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/*****************************************************************************
 * <p>
 * Smt asm processing center
 * <p>
 * <p>
 *****************************************************************************/

public class SmtAsmProcessorService {

    private Logger logger = LoggerFactory.getLogger(SmtAsmProcessorService.class);

    @Autowired
    private AppBeanContext appBeanContext;

    @Autowired
    private SmtAsmCommonService smtAsmCommonService;

    @Autowired
    protected SmtAsmLogService smtAsmLogService;

    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    @Autowired
    protected CheckHelper checkHelper;

    /**
     * Asm entrance
     */
    public SmtAsmResponseMsg asmEntrance(SmtAsmProcessorParam asmParam) {
        Map<String, Object> requestMap = asmParam.getAsmRequestMap();
        String apiname = asmParam.getApiName();
        SmtAsmResponseMsg result = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("ASM SEND DATA APINAME:[{}]", apiname);
                logger.debug("ASM SEND DATA:[{}]", asmParam.getRequestBody());
            }
            //Write log
            String reqFilePrefix = "request_" + requestMap.get("TypeID");
            smtAsmLogService.writeLog(reqFilePrefix, asmParam.getRequestBody());

            // Runs before addSmtIdata, so a resent TxnID gets its earlier stored response without
            // any processor being called again.
            String resultInfo = checkSmtIdata(requestMap);
            if (StringUtils.isNotBlank(resultInfo)) {
                //If resultInfo is not empty, return the existing data directly
                AsmBaseResponseMap responseMap = CoreUtils.jsonToObject(resultInfo, AsmBaseResponseMap.class);
                return responseMap;
            }
            //Assemble asm parameters
            smtAsmCommonService.addSmtIdata(asmParam);
            // Guarantees an update row, so the result_info step below can use it without a null
            // check.
            if (asmParam.getUpdateIdataRow() == null) {
                DataRow updateIdataRow = DataRowImpl.create();
                asmParam.setUpdateIdataRow(updateIdataRow);
            }
            //Customer interface call before processing
            this.checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtAsmDockBeforeForApi(asmParam));
            //Whether the interface of this platform handles it uniformly, if it is someone else's interface, then no action is required, as long as the log storage is normal
            if (asmParam.getIsPlatform()) {
                // Non-platform calls skip dispatch, leaving result null for the fallback below.
                result = this.doDispatch(asmParam);
            }
            if (result == null) {
                // Falls back to the response map held on the parameter, else to an empty map, so a
                // non-null result is logged and returned.
                if (asmParam.getAsmResponseMap() != null) {
                    result = asmParam.getAsmResponseMap();
                } else {
                    result = new AsmBaseResponseMap();
                }
            }
            //message feedback
            DataRow updateIdataRow = asmParam.getUpdateIdataRow();
            // A result_info already set by earlier code is kept; only a missing or empty one is
            // filled with the JSON of result.
            if (updateIdataRow.notExistsOrIsEmpty("result_info") && result != null) {
                resultInfo = CoreUtils.objectToJson(result);
                updateIdataRow.setString("result_info", resultInfo);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("ASM RESPONSE DATA [{}]", CoreUtils.objectToJson(result));
            }
            //Write log
            String respFilePreFix = "response_" + requestMap.get("TypeID");
            smtAsmLogService.writeLog(respFilePreFix, CoreUtils.objectToJson(result));
        } catch (Exception e) {
            // Only the first exception is kept; one already stored on the parameter is not
            // replaced.
            if (asmParam.getException() == null)
                asmParam.setException(e);
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        } finally {
            //Update smtIdata transaction information
            smtAsmCommonService.updateSmtIdata(asmParam);
        }
        //Customer interface call after processing
        AsmBaseResponseMap finalResult= (AsmBaseResponseMap)result;
        // If an exception happened before result was assigned, the end hook receives null and null
        // is returned.
        this.checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtAsmDockEndForApi(asmParam,  finalResult));
        return result;
    }

    /**
     * Asm business logic processing
     */
    public SmtAsmResponseMsg doDispatch(SmtAsmProcessorParam asmParam) throws Exception {
        String apiName = asmParam.getApiName();
        // A fresh response map is stored before the lookup, so the not-found branch, and any
        // processor, can write into the parameter's map.
        asmParam.setAsmResponseMap(new AsmBaseResponseMap());
        Map<String, Object> requestMap = asmParam.getAsmRequestMap();
        // Query the corresponding processor based on the apiName
        Collection<SmtAsmProcessor> beans = appBeanContext.getBeanListOfType(SmtAsmProcessor.class);
        // All SmtAsmProcessor beans are scanned on each call; if several share a procApiName, the
        // first in the collection wins.
        Optional<SmtAsmProcessor> opt = beans.stream().filter(e -> apiName.equals(e.getProcApiName())).findFirst();
        if (!opt.isPresent()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot find processor with apiName:[{}] !", apiName);
            }
            AsmBaseResponseMap result = asmParam.getAsmResponseMap();
            // A missing processor is reported as an err_msg entry in the response, not as an
            // exception.
            result.put("err_msg", "Cannot find processor with apiName:" + apiName + " !");
            return result;
        }
        //Process the result and return the logic
        SmtAsmResponseMsg responseMsgI = opt.get().processLogic(asmParam);
        return responseMsgI;
    }

    /**
     * Check the smt transaction table based on the transaction number
     */
    public String checkSmtIdata(Map<String, Object> requestMap) {
        String resultInfo = null;
        String txnID = (String) requestMap.get("TxnID");
        //According to the TxnID in smtIdata, judge the duplicate sending, if it is a duplicate sending, return the resultInfo of smtIdata
        DataRow smtIdataRow = this.smtAsmCommonService.findIdataByTxnID(txnID);
        // Null is returned when no row matches TxnID or its result_info is empty; asmEntrance
        // treats that as a new transaction.
        if (smtIdataRow != null && smtIdataRow.existsAndNotEmpty("result_info")) {
            resultInfo = smtIdataRow.getString("result_info");
        }
        return resultInfo;
    }
}
