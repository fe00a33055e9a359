/*
 * Carries one docking request through a DevDepthDockProcessor. The caller fills the request
 * fields, and AbstractEuroplacerDockProcessor.processLogic records any caught exception here and
 * writes an error body into the response row before the result is read back. Every field is
 * mutable and is read or replaced through its plain getter and setter.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.core;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.Map;

/**
 * 设备对接处理器参数实例
 *
 */
public class DevDepthDockProcessorParam {

  /**
   * The value is the hash code of the fully qualified class name, so moving or renaming the class
   * changes it.
   */
  private static final long serialVersionUID = DevDepthDockProcessorParam.class.getName().hashCode();

  /**
   * 请求入参map
   */
  private Map<String, Object> requestData;
  /**
   * 请求返回结果数据
   */
  private DataRow responseData;
  /**
   * 机构编码
   */
  private String orgCode;
  /**
   * 信息实体
   */
  private DataRow smtIdataRow;
  /**
   * 异常对象
   */
  private Exception exception;
  /**
   * 区域
   */
  private String locale;
  /**
   * 接口入参原文
   */
  private String requestBody;
  /**
   * 接口名称
   */
  private String apiName;
  /**
   * 通用的扩充元素
   */
  private DataRow extendRow = DataRowImpl.create();

  private DataRow updateIdataRow;

  /**
   * true:标准平台接口  false：通用设备对接接口
   */
  private boolean isPlatform = true;

  public Map<String, Object> getRequestData() {
    return requestData;
  }

  public void setRequestData(Map<String, Object> requestData) {
    this.requestData = requestData;
  }

  /**
   * processLogic's error handlers write a "body" entry into this row, so it must be set before a
   * processor can fail.
   */
  public DataRow getResponseData() {
    return responseData;
  }

  public void setResponseData(DataRow responseData) {
    this.responseData = responseData;
  }

  public String getRequestBody() {
    return requestBody;
  }

  public void setRequestBody(String requestBody) {
    this.requestBody = requestBody;
  }

  public String getApiName() {
    return apiName;
  }

  public void setApiName(String apiName) {
    this.apiName = apiName;
  }

  public Exception getException() {
    return exception;
  }

  /**
   * processLogic fills this with the caught exception before the error body is built, so the error
   * handlers, and getRespMsg after a BusinessException, can read it.
   */
  public void setException(Exception exception) {
    this.exception = exception;
  }

  public String getOrgCode() {
    return orgCode;
  }

  public void setOrgCode(String orgCode) {
    this.orgCode = orgCode;
  }

  public DataRow getSmtIdataRow() {
    return smtIdataRow;
  }

  public void setSmtIdataRow(DataRow smtIdataRow) {
    this.smtIdataRow = smtIdataRow;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  /**
   * Starts as an empty row from DataRowImpl.create(), so it is non-null unless a caller sets it to
   * null.
   */
  public DataRow getExtendRow() {
    return extendRow;
  }

  public void setExtendRow(DataRow extendRow) {
    this.extendRow = extendRow;
  }

  public DataRow getUpdateIdataRow() {
    return updateIdataRow;
  }

  public void setUpdateIdataRow(DataRow updateIdataRow) {
    this.updateIdataRow = updateIdataRow;
  }

  public boolean getIsPlatform() {
    return isPlatform;
  }

  public void setIsPlatform(boolean isPlatform) {
    this.isPlatform = isPlatform;
  }
}
