/*
 * Pairs an execute step on a send parameter with the integer device-system type it handles.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.core;

import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * 主动通知设备提供者
 * 提供各类发送设备型号
 *
 */
public interface DevDepthDockSendProvider {

  DataRow excute(DevDepthDockSendProviderParam x);

  int getDevsysType();
}
