/*
 * Base for Europlacer docking processors: processLogic runs the subclass's process step and turns
 * failures into an error body on the parameter's response row. A BusinessException is recorded and
 * written as code 5000 with its message, and getRespMsg still builds the result. Any other
 * exception is recorded, written the same way and rethrown, so getRespMsg is skipped. The helpers
 * are taken from AppBeanContext once, at construction, and the communication-data hooks do nothing
 * here.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.europlacer;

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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEuroplacerDockProcessor implements DevDepthDockProcessor {

  /**
   * Keyed to this base class, so messages from every subclass are logged under this class's name.
   */
  private Logger logger = LoggerFactory.getLogger(AbstractEuroplacerDockProcessor.class);

  protected AppBeanContext appBeanContext;

  protected UuidHelper uuidHelper;

  protected MessageHelper messageHelper;

  protected CheckHelper checkHelper;

  protected MasterDaoHelper masterDaoHelper;

  protected ColumnMapHelper columnMapHelper;

  protected AbstractEuroplacerDockProcessor(final AppBeanContext appBeanContext) {
    this.appBeanContext = appBeanContext;
    this.uuidHelper = appBeanContext.getUuidHelper();
    this.messageHelper = appBeanContext.getMessageHelper();
    this.checkHelper = appBeanContext.getCheckHelper();
    this.masterDaoHelper = appBeanContext.getMasterDaoHelper();
    this.columnMapHelper = appBeanContext.getColumnMapHelper();
  }

  @Override
  public void addSmtIdata(DevDepthDockProcessorParam x) {
    //暂不需要
  }

  @Override
  public void updateSmtIdata(DevDepthDockProcessorParam x) {
    //暂不需要
  }

  /**
   * Appends, in brackets, the first stack frame containing ".ims.common.", then the first frame
   * containing ".processor." unless errMsg already contains that text. That happens, for example,
   * when the common frame itself contains ".processor.". An exception with no frames adds nothing.
   */
  public void appendExceptionImportLine(Exception e, StringBuilder errMsg) {
    for (int i = 0; i < e.getStackTrace().length; i++) {
      String stackTraceStr = e.getStackTrace()[i].toString();
      if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".ims.common.")) {
        //若有通用部分的异常，则中断日志
        errMsg.append("[").append(stackTraceStr).append("]");
        break;
      }
    }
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

  /**
   * 处理接口逻辑
   *
   * @param x
   * @return
   */
  @Override
  public DataRow processLogic(DevDepthDockProcessorParam x) throws Exception {
    try {
      process(x);
    } catch (BusinessException e) {
      x.setException(e);
      if (logger.isDebugEnabled()) {
        logger.debug(getStackTrace(e));
      }
      // This path does not rethrow, so control reaches getRespMsg, which must cope with a response
      // whose body is already the error result.
      dealCustomException(x, e);
    } catch (Exception e) {
      x.setException(e);
      //产生不预期的异常，这里重点输出日志
      if (logger.isDebugEnabled()) {
        logger.debug(getStackTrace(e));
      }
      dealException(x, e);
      // The body is written before rethrowing, so the response row carries the error even though
      // the caller receives the exception.
      throw e;
    }

    return getRespMsg(x);
  }

  /**
   * 处理自定义异常 主要返回前端提示消息
   *
   * @param x
   * @param e
   */
  public void dealCustomException(DevDepthDockProcessorParam x, RuntimeException e) {
    DataRow responseData = x.getResponseData();
    //异常对象的message作为附加信息返回
    ResultDto resResult = new ResultDto(5000, e.getMessage());
    responseData.setObject("body", resResult);
  }

  /**
   * 处理异常捕获时的返回
   *
   * @param x
   * @param e
   */
  public void dealException(DevDepthDockProcessorParam x, Exception e) {
    DataRow responseData = x.getResponseData();
    //异常对象的message作为附加信息返回
    ResultDto resResult = new ResultDto(5000, e.getMessage());
    responseData.setObject("body", resResult);
  }

  /**
   * 对接处理器自定义逻辑
   *
   * @param x
   * @throws Exception
   */
  public abstract void process(DevDepthDockProcessorParam x) throws Exception;

  /**
   * 刷新信息实体
   *
   * @return
   */
  public abstract DataRow refreshSmtIdata(DataRow smtIdata);

  /**
   * 获取返回消息
   *
   * @param x
   * @return
   */
  public abstract DataRow getRespMsg(DevDepthDockProcessorParam x);

  /**
   * Renders the full trace, including any cause chain, into a string. It is called only behind
   * isDebugEnabled, so the cost is paid only when debug logging is on.
   */
  private static String getStackTrace(Throwable throwable) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    throwable.printStackTrace(pw);
    return sw.getBuffer().toString();
  }
}
