/*
 * Carries one outbound device call to a DevDepthDockSendProvider's excute method. Business
 * parameters and target codes go in, and a response row, raw response text and an exception come
 * out, along with the device queue rows. It is a mutable holder whose fields are read and replaced
 * only through getters and setters. Three of its fields start with defaults rather than null.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.core;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * 设备对接处理器参数实例
 *
 */
public class DevDepthDockSendProviderParam {

  /**
   * Derived from the hash code of the fully qualified class name, so it changes if the class is
   * renamed or moved.
   */
  private static final long serialVersionUID = DevDepthDockSendProviderParam.class.getName().hashCode();

  /**
   * 调用入参
   */
  private DataRow businessParams;
  /**
   * 请求返回结果数据
   */
  private DataRow responseData;
  /**
   * 组织
   */
  private String orgCode;
  /**
   * 产线
   */
  private String plCode;
  /**
   * 设备
   */
  private String devCode;
  /**
   * 异常对象
   */
  private Exception exception;
  /**
   * 设备通信数据
   */
  private DataRow smtDevQueueRow;
  /**
   * 设备类型
   */
  private Integer devsysType;
  /**
   * 设备操作类型
   */
  private Integer devOptType;
  /**
   * 用于更新设备队列数据
   */
  private DataRow updateSmtDevQueueRow;
  /**
   * 通用的扩充元素
   */
  private DataRow extendRow = DataRowImpl.create();
  /**
   * 响应内容
   */
  private String responseDataStr;
  /**
   * 同步异步标志
   */
  private String async = "y";
  /**
   * 是否记录日志表
   */
  private String recordDevQueue;

  /**
   * Defaults to true, as in DevDepthDockProcessorParam, and is read through getIsPlatform rather
   * than an is-prefixed getter.
   */
  private boolean isPlatform = true;

  public DataRow getBusinessParams() {
    return businessParams;
  }

  public void setBusinessParams(DataRow businessParams) {
    this.businessParams = businessParams;
  }

  public DataRow getResponseData() {
    return responseData;
  }

  public void setResponseData(DataRow responseData) {
    this.responseData = responseData;
  }

  /**
   * This is a boxed Integer, so it stays null until set. Comparing it as an int with a provider's
   * getDevsysType unboxes it and throws NullPointerException when it is unset.
   */
  public Integer getDevsysType() {
    return devsysType;
  }

  public void setDevsysType(Integer devsysType) {
    this.devsysType = devsysType;
  }

  public Integer getDevOptType() {
    return devOptType;
  }

  public void setDevOptType(Integer devOptType) {
    this.devOptType = devOptType;
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }

  public String getOrgCode() {
    return orgCode;
  }

  public void setOrgCode(String orgCode) {
    this.orgCode = orgCode;
  }

  public String getPlCode() {
    return plCode;
  }

  public void setPlCode(String plCode) {
    this.plCode = plCode;
  }

  public String getDevCode() {
    return devCode;
  }

  public void setDevCode(String devCode) {
    this.devCode = devCode;
  }

  public DataRow getSmtDevQueueRow() {
    return smtDevQueueRow;
  }

  public void setSmtDevQueueRow(DataRow smtDevQueueRow) {
    this.smtDevQueueRow = smtDevQueueRow;
  }

  public DataRow getUpdateSmtDevQueueRow() {
    return updateSmtDevQueueRow;
  }

  public void setUpdateSmtDevQueueRow(DataRow updateSmtDevQueueRow) {
    this.updateSmtDevQueueRow = updateSmtDevQueueRow;
  }

  /**
   * Starts as an empty row from DataRowImpl.create(), so callers can add entries without a null
   * check unless it was replaced with null.
   */
  public DataRow getExtendRow() {
    return extendRow;
  }

  public void setExtendRow(DataRow extendRow) {
    this.extendRow = extendRow;
  }

  public String getResponseDataStr() {
    return responseDataStr;
  }

  public void setResponseDataStr(String responseDataStr) {
    this.responseDataStr = responseDataStr;
  }

  /**
   * Defaults to the text "y"; since it is a String, any check against it is a text comparison and
   * case matters.
   */
  public String getAsync() {
    return async;
  }

  public void setAsync(String async) {
    this.async = async;
  }

  public String getRecordDevQueue() {
    return recordDevQueue;
  }

  public void setRecordDevQueue(String recordDevQueue) {
    this.recordDevQueue = recordDevQueue;
  }

  public boolean getIsPlatform() {
    return isPlatform;
  }

  public void setIsPlatform(boolean isPlatform) {
    this.isPlatform = isPlatform;
  }
}
