/*
 * Turns exceptions thrown while handling a controller request into ResultDto response bodies
 * instead of error pages. Spring routes each exception to the most specific matching handler.
 * SystemException and BusinessException supply their own code and a flag that decides both logging
 * and whether stack-trace text goes into the result. An unmatched route gets permissive CORS
 * headers and code 5000, and any other exception is logged and answered with code 5000.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ResultDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 *
 * 全局异常处理
 *
 *
 */
@ControllerAdvice
public class GlobalExceptionHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private RequestHelper requestHelper;

    @ExceptionHandler(SystemException.class)
    @ResponseBody
    public ResultDto systemExceptionHandler(final SystemException exception) {
        if (exception.isSupportLog()) {
            logger.error(exception.getMessage(), exception);
        }
        // Stack-trace text is sent only when the exception allows logging; otherwise the third
        // field is an empty string rather than null.
        return new ResultDto(exception.getCode(), exception.getMessage(), exception.isSupportLog() ? CoreUtils.throwableToStrackMsg(exception) : "");
    }

    @ExceptionHandler(BusinessException.class)
    @ResponseBody
    public ResultDto businessExceptionHandler(final BusinessException exception) {
        if (exception.isSupportLog()) {
            logger.error(exception.getMessage(), exception);
        }
        return new ResultDto(exception.getCode(), exception.getMessage(), exception.isSupportLog() ? CoreUtils.throwableToStrackMsg(exception) : "");
    }

    @ExceptionHandler(NoHandlerFoundException.class)
    @ResponseBody
    public ResultDto noHandlerFoundExceptionHandler(final NoHandlerFoundException exception) {
        // Headers are added only when a current response is available through RequestHelper; the
        // error body is still returned either way.
        if (requestHelper.getResponse() != null) {
            // Without these headers a browser would block a cross-origin caller from reading this
            // error body.
            requestHelper.getResponse().addHeader("Access-Control-Allow-Headers", "*");
            requestHelper.getResponse().addHeader("Access-Control-Allow-Methods", "GET,POST,PUT,HEAD,DELETE,OPTIONS");
            requestHelper.getResponse().addHeader("Access-Control-Allow-Origin", "*");
            requestHelper.getResponse().addHeader("Access-Control-Expose-Headers", "*");
        }
        logger.error(exception.getMessage(), exception);
        return new ResultDto(5000, exception.getMessage(), "");
    }

    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ResultDto exceptionHandler(final Exception exception) {
        logger.error(exception.getMessage(), exception);
        // A NullPointerException's message is often null, so its class name is sent instead to
        // give the caller some text.
        return new ResultDto(5000, exception instanceof NullPointerException ? "NullPointerException" : exception.getMessage(),
                "");
    }

}
