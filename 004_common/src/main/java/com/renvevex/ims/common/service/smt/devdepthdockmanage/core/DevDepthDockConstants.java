/*
 * Holds the string codes that the device-docking code matches against, grouped by vendor and
 * purpose in nested final classes, with every value a String. Because the codes are text, "0" and
 * "0000" are different values. The PanaCim result codes are one character long, while the Fuji
 * result codes are four.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.core;

/**
 * 通用常量类
 *
 */
public class DevDepthDockConstants {
  /**
   * 松下AOI API编号
   */
  public static final class PanaCimApiCode {
    public static final String OP510 = "510";//产线看板获取事件
    public static final String OP520 = "520";//生产数量登录报告事件
    public static final String OP550 = "550";//生产结束事件
    public static final String OP561 = "561";//器材采用事件（从Spool采用卷带或着从Tray采用IC器件）
    public static final String OP620 = "620";//Cassette搬送开始事件

    public static final String OP540 = "540";//机内替换开始事件
    public static final String OP409 = "409";//机内替换事件
    public static final String OP590 = "590";//强制替换事件
  }

  /**
   * ROLL and TRAY reuse the same "0" and "1" values as PanaCimResultCode and PanaCimOperaType, so
   * a bare value has meaning only together with the nested class it came from.
   */
  public static final class PanaCimPosType {
    public static final String ROLL = "0";//卷带
    public static final String TRAY = "1";//Tray盘式
  }

  public static final class PanaCimResultCode {
    public static final String SUCCESS = "0";//返回成功
    public static final String FAIL = "1";//接收异常
  }

  /**
   * 获取接收IOT端的数据传输Key
   */
  public static final class IotReqDataType {
    /**
     * These are mixed-case key names, so a case-sensitive lookup with "command" or "CONTENT" will
     * not match them.
     */
    public static final String COMMAND = "Command";
    public static final String CONTENT = "Content";
  }

  /**
   * 类别
   */
  public static final class PanaCimOperaType {
    public static final String MATERIAL_CONSUMED = "0";//消耗完
    public static final String MATERIAL_CREATED = "1";//物料信息新建
    public static final String MATERIAL_UNMOUNT = "2";//拆卸物料信息
    public static final String MATERIAL_USED_UP = "3";//消耗数量替换
  }

  /**
   * FUJIAOA API编号
   */
  public static final class FujiApiCode {
    public static final String LOADCOMPIV = "LOADCOMPIV";//零件种给料器信息下载发布
    public static final String FEEDERUSAGE = "FEEDERUSAGE";//AOI机更换材料信息
    public static final String UNLOADCOMP = "UNLOADCOMP";//零件种卸除完成
    public static final String PCBCHECKOUTVII = "PCBCHECKOUTVII";//PCB基板使用信息校数
  }

  /**
   * FUJIAOA 返回编码描述
   */
  public static final class FujiResultCode {
    public static final String SUCCESS = "0000";//成功
    public static final String FAIL = "0001";//异常
  }

  /**
   * EUROPLACE API编号
   */
  public static final class EuroplaceApiCode {
    public static final String EUROPLACER_MTRLLD_TRACE = "EuroplacerMtrlLdTrace";//Europlacer 生产上报
  }
}
