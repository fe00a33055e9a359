/*
 * Base for SMT API processors that logs each call as a row in the smt_idata table, runs the
 * subclass's business logic, and then writes the outcome back to that row. The steps share one
 * SmtAsmProcessorParam. addSmtIdata inserts the row marked not passed and stores it on the param.
 * processLogic runs process, keeps any exception on the param, and builds the response.
 * updateSmtIdata reloads the row through refreshSmtIdata and records either the error text or a
 * pass, plus the response JSON. It reads the row that addSmtIdata stored, so addSmtIdata must run
 * first.
 */
package com.renvevex.ims.common.service.smt.asmmanage.core;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSmtAsmProcessor implements SmtAsmProcessor
{
    private Logger logger = LoggerFactory.getLogger(AbstractSmtAsmProcessor.class);

    @Autowired
    protected UuidHelper uuidHelper;

    @Autowired
    protected MessageHelper messageHelper;

    @Autowired
    protected CheckHelper checkHelper;

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Override
    public void addSmtIdata(SmtAsmProcessorParam x)
    {
        Map<String, Object> requestMap = x.getAsmRequestMap();
        DataRow smtIdataRow = DataRowImpl.create();

        // If "TxnID" is missing, intf_idata_id is null. A non-String value fails the cast with a
        // ClassCastException before anything is inserted.
        smtIdataRow.setString("idata_id", uuidHelper.next());
        smtIdataRow.setString("org_code", "-");
        String txnID = (String) requestMap.get("TxnID");
        smtIdataRow.setString("intf_idata_id", txnID);
        smtIdataRow.setString("intf_name", x.getApiName());
        smtIdataRow.setString("intf_data", x.getRequestBody());
        // Stays "n" until updateSmtIdata sees no exception and writes "y".
        smtIdataRow.setString("is_pass", "n");

        if (logger.isDebugEnabled())
        {
            logger.debug("mesSmtIdataForm-->" + CoreUtils.objectToJson(smtIdataRow));
        }
        masterDaoHelper.insertTable("smt_idata", smtIdataRow);

        // Set only after the insert succeeds, so a failed insert leaves the param's row unset.
        x.setSmtIdataRow(smtIdataRow);
    }

    @Override
    public void updateSmtIdata(SmtAsmProcessorParam x)
    {
        // A null result means there is no row to update, so the call's outcome is silently not
        // recorded.
        DataRow refreshSmtIdataRow = refreshSmtIdata(x.getSmtIdataRow());
        if (refreshSmtIdataRow == null)
            return;
        // The update row carries only the changed columns, keyed by idata_id.
        DataRow newSmtIdata = DataRowImpl.create();
        newSmtIdata.setString("idata_id", refreshSmtIdataRow.getString("idata_id"));

        // 状态
        if (x.getException() != null)
        {
            // On failure, is_pass is not touched and keeps its stored value, "n" after
            // addSmtIdata. err_info gets the message followed by at most two bracketed stack
            // frames.
            Exception e = x.getException();
            StringBuilder errMsg = new StringBuilder();
            errMsg.append(e.getMessage());
            appendExceptionImportLine(e, errMsg);

            newSmtIdata.setString("err_info", errMsg.toString());
            newSmtIdata.setString("old_err_info", refreshSmtIdataRow.getString("err_info"));
        }
        else
        {
            newSmtIdata.setString("is_pass", "y");
            newSmtIdata.setString("old_is_pass", refreshSmtIdataRow.getString("is_pass"));
        }

        // 回传接口数据
        String resultInfo = refreshSmtIdataRow.getString("result_info");
        // An existing result_info is kept. Only a blank one is rebuilt from getAsmResponseMsg. If
        // JSON conversion fails, the error is logged and the blank value is written back.
        if (StringUtils.isBlank(resultInfo))
        {
            SmtAsmResponseMsg asmResponseMsg = getAsmResponseMsg(x);
            try
            {
                resultInfo = CoreUtils.objectToJson(asmResponseMsg);
            }
            catch (Exception e)
            {
                if (logger.isErrorEnabled())
                    logger.error(getStackTrace(e));
            }
        }
        newSmtIdata.setString("result_info", resultInfo);

        newSmtIdata.setString("org_code", refreshSmtIdataRow.getString("org_code"));
        newSmtIdata.setString("mo_code", refreshSmtIdataRow.getString("mo_code"));
        newSmtIdata.setString("lpn", refreshSmtIdataRow.getString("lpn"));
        newSmtIdata.setString("remark", refreshSmtIdataRow.getString("remark"));
        BsUtils.setOldColumnCodeAndValueFromRow(newSmtIdata, refreshSmtIdataRow, new String[]{"idata_id", "result_info", "remark"});
        // These are set after the helper call, so they override anything it put under these keys.
        // "-" matches the org_code value that addSmtIdata inserts.
        newSmtIdata.setString("old_org_code", "-");
        newSmtIdata.setString("old_mo_code", null);
        newSmtIdata.setString("old_lpn", null);
        // 更新
        masterDaoHelper.updateTable("smt_idata", newSmtIdata);
    }

    /**
     * Appends the first frame containing ".ims.common.". Then, only if the text built so far,
     * including the message, lacks ".processor.", it appends the first frame containing
     * ".processor.". Example: for message "x" with frames [java.util...,
     * com...ims.common.a.B.run], the result is "x[com...ims.common.a.B.run]". If no frame matches,
     * errMsg is unchanged.
     */
    public void appendExceptionImportLine(Exception ex, StringBuilder errMsg)
    {
        // 先找自己系统的第一个异常
        for (int i = 0; i < ex.getStackTrace().length; i++)
        {
            String stackTraceStr = ex.getStackTrace()[i].toString();
            if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".ims.common."))
            {
                errMsg.append("[").append(stackTraceStr).append("]");
                break;
            }
        }
        // 如果错误信息中还没有“.processor.”，就找带“.processor.”的第一个异常
        if (!errMsg.toString().contains(".processor."))
        {
            for (int i = 0; i < ex.getStackTrace().length; i++)
            {
                String stackTraceStr = ex.getStackTrace()[i].toString();
                if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".processor."))
                {
                    errMsg.append("[").append(stackTraceStr).append("]");
                    break;
                }
            }
        }
    }

    /**
     * 业务处理
     *
     * @param x
     * @return SmtAsmResponseMsg
     */
    @Override
    public SmtAsmResponseMsg processLogic(SmtAsmProcessorParam x)
    {
        // Exceptions from process are caught and never propagate, so the response is always built,
        // and getAsmResponseMsg must handle an exception being set on x.
        try
        {
            process(x);
        }
        catch (Exception e)
        {
            x.setException(e);
            if (logger.isDebugEnabled())
            {
                logger.debug(getStackTrace(e));
            }
        }

        return getAsmResponseMsg(x);
    }

    public abstract void process(SmtAsmProcessorParam x) throws Exception;

    /**
     * Returns the current stored row for the call, or null to skip the update.
     */
    public abstract DataRow refreshSmtIdata(DataRow smtIdataRow);

    /**
     * Called by processLogic and again by updateSmtIdata when result_info is blank.
     */
    public abstract SmtAsmResponseMsg getAsmResponseMsg(SmtAsmProcessorParam x);

    /**
     * Renders the full trace into a string for logging.
     */
    private static String getStackTrace(Throwable throwable)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }
}
