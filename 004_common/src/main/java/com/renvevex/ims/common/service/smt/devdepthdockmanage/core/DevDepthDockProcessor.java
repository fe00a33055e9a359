package com.renvevex.ims.common.service.smt.devdepthdockmanage.core;

import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * 通用对接处理器
 */
public interface DevDepthDockProcessor {

  /**
   * 处理调用逻辑
   *
   * @param x
   * @return
   */
  DataRow processLogic(DevDepthDockProcessorParam x) throws Exception;

  /**
   * 获取编号
   *
   * @return api编号
   */
  String getProcApiName();

  /**
   * 添加通讯数据
   *
   * @param x
   */
  void addSmtIdata(DevDepthDockProcessorParam x);

  /**
   * 修改通讯数据
   *
   * @param x
   */
  void updateSmtIdata(DevDepthDockProcessorParam x);
}
