/*
 * Base class for Fuji device docking processors. processLogic runs the subclass's process step and
 * turns any failure into a code-5000 ResultDto stored under "body" in the parameter's response
 * data. For a BusinessException it then asks the subclass for the reply through getRespMsg. The
 * exception is also stored on the parameter object, so later steps can tell that the call failed.
 * Helpers are read once from the AppBeanContext and shared with subclasses through protected
 * fields.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji;

import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ResultDto;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFujiDockProcessor implements DevDepthDockProcessor {
    private Logger logger = LoggerFactory.getLogger(AbstractFujiDockProcessor.class);

    protected AppBeanContext appBeanContext;
    protected UuidHelper uuidHelper;
    protected MessageHelper messageHelper;
    protected CheckHelper checkHelper;
    protected MasterDaoHelper masterDaoHelper;
    protected ColumnMapHelper columnMapHelper;

    /**
     * Subclasses must pass a context; each helper is read from it once here, so the fields keep
     * whatever the context returned at construction.
     */
    protected AbstractFujiDockProcessor(final AppBeanContext appBeanContext) {
        this.appBeanContext = appBeanContext;
        this.uuidHelper = appBeanContext.getUuidHelper();
        this.messageHelper = appBeanContext.getMessageHelper();
        this.checkHelper = appBeanContext.getCheckHelper();
        this.masterDaoHelper = appBeanContext.getMasterDaoHelper();
        this.columnMapHelper = appBeanContext.getColumnMapHelper();
    }

    /**
     * Does nothing here; FujiCommonService has same-named methods that insert and update smt_idata
     * rows.
     */
    @Override
    @Deprecated
    public void addSmtIdata(DevDepthDockProcessorParam x) {

    }

    @Override
    @Deprecated
    public void updateSmtIdata(DevDepthDockProcessorParam x) {

    }

    @Override
    public DataRow processLogic(DevDepthDockProcessorParam x) throws Exception {
        // A BusinessException is handled and still yields a reply from getRespMsg. Any other
        // exception gets the same error body but is rethrown, so getRespMsg is skipped. The
        // BusinessException catch must stay first, because a broader catch above it would not
        // compile.
        try {
            process(x);
        } catch (BusinessException e) {
            x.setException(e);
            if (logger.isDebugEnabled()) {
                logger.debug(getStackTrace(e));
            }
            dealCustomException(x, e);
        } catch (Exception e) {
            x.setException(e);
            if (logger.isDebugEnabled()) {
                logger.debug(getStackTrace(e));
            }
            dealException(x, e);
            throw e;
        }
        return getRespMsg(x);
    }

    public void dealCustomException(DevDepthDockProcessorParam x, RuntimeException e) {
        DataRow responseData = x.getResponseData();
        // The error is written into the response row held by x, so x must already carry one.
        ResultDto resResult = new ResultDto(5000, e.getMessage());
        responseData.setObject("body", resResult);
    }

    public void dealException(DevDepthDockProcessorParam x, Exception e) {
        DataRow responseData = x.getResponseData();
        ResultDto resResult = new ResultDto(5000, e.getMessage());
        responseData.setObject("body", resResult);
    }

    public abstract void process(DevDepthDockProcessorParam x) throws Exception;

    public abstract DataRow refreshSmtIdata(DataRow params);

    public abstract DataRow getRespMsg(DevDepthDockProcessorParam params);

    /**
     * Prints the stack trace into an in-memory writer to get it as text; callers build it only
     * when debug logging is on.
     */
    private static String getStackTrace(final Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }


}
