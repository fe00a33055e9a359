/*
 * Registers the Chinese display texts of the IoT data-collection module, each under a dotted key,
 * when an instance is constructed. The class has no fields or methods of its own. Its whole
 * content is the run of add(key, text) calls in the constructor, which go to the add method
 * inherited from BaseImsMessageDml. The class sits in a dbinit package and carries @DbMetaData,
 * matching the Javadoc's description of it as message-object database initialisation. Keys fall
 * into an iot.msg numeric family (00xx labels, 2xxx collection messages, 1xxx IBOX and FUJI
 * interface messages) and a common.driver family named by setting.
 */
package com.renvevex.ims.common.dbinit.dml.iot;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * Message 消息对象 数据库初始化
 * 
 */
@DbMetaData
public class ImsMessageDml extends BaseImsMessageDml {

    /**
     * All registration happens here, so nothing is stored until an instance is built. The calls
     * are grouped as 00xx, then 2xxx, then 1xxx, then common.driver. A new text goes in by adding
     * one more add line; any code that looks it up refers to it only by its key string.
     */
    public ImsMessageDml() {
        // The 00xx texts are short labels, such as driver detail, driver-detail import, status and
        // alarm mapping details, start and stop. None of them has a placeholder.
        this.add("iot.msg.0003", "驱动明细");
        this.add("iot.msg.0004", "驱动明细导入");
        this.add("iot.msg.0005", "设备状态对照明细");
        this.add("iot.msg.0006", "设备报警对照明细");
        this.add("iot.msg.0007", "启动");
        this.add("iot.msg.0008", "停止");
        // These three progress labels (waiting, processing, first-time processing) end with a
        // literal ellipsis that is part of the text itself.
        this.add("iot.msg.0009", "等待中...");
        this.add("iot.msg.0010", "处理中...");
        this.add("iot.msg.0011", "首次处理中...");
        this.add("iot.msg.0013", "采集点明细");
        this.add("iot.msg.0014", "显示");
        // The two status pairs read online/offline for the network (0015/0016) and connected/not
        // connected for the device link (0017/0018). Each pair gives the two display values of one
        // status.
        this.add("iot.msg.0015", "已联网");
        this.add("iot.msg.0016", "已断网");
        this.add("iot.msg.0017", "已联机");
        this.add("iot.msg.0018", "未联机");
        this.add("iot.msg.0019", "采集端视图");
        this.add("iot.msg.0020", "采集点视图");

        // From here on, texts may hold %s slots that take values in left-to-right order. Here the
        // slot takes the unsupported instruction. Under java.util.Formatter rules, a new text
        // meant for formatting must write a literal percent sign as %%.
        this.add("iot.msg.2000", "IOT2000：指令：%s 不支持。");
        this.add("iot.msg.2001", "IOT2001：无法创建开机文件，IO错误。");
        this.add("iot.msg.2002", "IOT2002：无法创建开机文件，生成XML错误。");
        // This text has no IOT code prefix. A %s leads it, so the inserted name opens the
        // sentence.
        this.add("iot.msg.2003", "%s数采为0");
        this.add("iot.msg.2004", "未存在[%s]项");
        // There are three slots: parameter name, value and maximum length. For example, "code",
        // "ABCDEFGH" and 6 give "…参数：code 的值：ABCDEFGH 不正确，值不能超过6个字符。".
        this.add("iot.msg.2005", "IOT2005：参数：%s 的值：%s 不正确，值不能超过%s个字符。");
        this.add("iot.msg.2006", "IOT2006：参数：%s 的值：%s 不正确，值不是有效整数。");
        // The first slot is the IoT device code and the second is the collector code under which
        // that device is already defined.
        this.add("iot.msg.2007", "IOT2007：IOT设备编码：%s 已经在采集端编码：%s 下定义，不能操作。");
        // There are three slots in order: device code, collector code and the default collection
        // point that already has a record.
        this.add("iot.msg.2008", "IOT2008：IOT设备编码：%s 在采集端编码：%s 中已存在默认采集点为：%s 的记录，不能操作。");
        this.add("iot.msg.2009", "IOT2009：采集端：%s 已断网。");
        // Messages 2010 and 2011 each take one code. 2010 refuses deletion of a device whose link
        // status reads connected (0017 wording). 2011 refuses deletion of a collector whose
        // network status reads online (0015 wording).
        this.add("iot.msg.2010", "IOT2010：IOT设备编码：%s 联机状态为：已联机，不能删除。");
        this.add("iot.msg.2011", "IOT2011：采集端编码：%s 联网状态为：已联网，不能删除。");
        // The 2012–2018 texts are debugging-screen labels: debug, instruction debug, collection
        // debug, current message, instruction, execution result, and a double-click-for-history
        // hint.
        this.add("iot.msg.2012", "调试");
        this.add("iot.msg.2013", "指令调试");
        this.add("iot.msg.2014", "采集调试");
        this.add("iot.msg.2015", "当前消息");
        this.add("iot.msg.2016", "指令");
        this.add("iot.msg.2017", "执行结果");
        this.add("iot.msg.2018", "双击查看历史记录");
        this.add("iot.msg.2019", "IOT2019：不正确的指令格式。");
        // The 2020–2023 texts label board data: large-board count, small-board count, program name
        // and product name.
        this.add("iot.msg.2020", "大板数");
        this.add("iot.msg.2021", "小板数");
        this.add("iot.msg.2022", "程序名称");
        this.add("iot.msg.2023", "产品名称");
        // Message 2024 has the same wording as iot.msg.1001 without the IOT1001 prefix. Each key
        // keeps its own text, so changing one leaves the other as it is.
        this.add("iot.msg.2024", "Socket准备重新连接。");
        this.add("iot.msg.2025", "心跳发送异常：%s");
        // This wording ties a missed IBOX heartbeat to a reconnect. Message 2040 covers the case
        // where reconnect attempts exceed a set count.
        this.add("iot.msg.2026", "IBOX心跳超时，触发重新连接。");
        // Keys 2027 and 2036 carry identical text (system response timeout). Editing one key's
        // wording does not change the other.
        this.add("iot.msg.2027", "系统响应超时");
        this.add("iot.msg.2028", "PCB阻塞");
        this.add("iot.msg.2029", "未读到条码");
        this.add("iot.msg.2030", "停机警报");
        this.add("iot.msg.2031", "扫描数据：正面");
        this.add("iot.msg.2032", "扫描数据：背面");
        this.add("iot.msg.2033", "过板计数");
        this.add("iot.msg.2034", "端口IN1信号输入");
        this.add("iot.msg.2035", "系统握手成功");
        this.add("iot.msg.2036", "系统响应超时");
        this.add("iot.msg.2037", "端口IN2信号输入");
        this.add("iot.msg.2038", "扫描数据");
        // This error text says the socket is closed or was never created. It has no slot.
        this.add("iot.msg.2039", "IOT2039：Socket处于关闭或未创建状态。");
        this.add("iot.msg.2040", "IOT2040：重连超过指定次数，无法连接到IBOX，请检查网络是否正常。");
        // The single slot takes the driver entry class name that was rejected as not a valid
        // driver class.
        this.add("iot.msg.2041", "IOT2041：驱动入口类：%s 不是有效的驱动类。");
        // Messages 2042 and 2043 are display names for two demonstration drivers, a generic
        // data-storage one and an SMT-equipment one.
        this.add("iot.msg.2042", "通用数据存储演示驱动");
        this.add("iot.msg.2043", "SMT设备演示驱动");
        this.add("iot.msg.2050", "历史信息");
        // The slot takes the message number that was submitted successfully.
        this.add("iot.msg.2051", "消息编号：%s 提交成功。");
        this.add("iot.msg.2052", "请输入要查询的信息");
        // Message 2053 says the anonymous message upload interface is not enabled. It has no slot.
        this.add("iot.msg.2053", "IOT2053：未启用匿名消息上传接口。");
        this.add("iot.msg.2054", "停机回复成功");
        this.add("iot.msg.2055", "开机回复成功");
        this.add("iot.msg.2056", "指令执行超时");

        // The 1xxx group starts here. Most entries carry an "IOTnnnn：" prefix that repeats the
        // key's number. The prefix is plain text, so the key and the prefix must be edited
        // together to stay in step.
        this.add("iot.msg.1000", "IOT1000：启动校验未通过！");
        this.add("iot.msg.1001", "IOT1001：Socket准备重新连接。");
        this.add("iot.msg.1002", "IOT1002：指令不匹配。");
        this.add("iot.msg.1003", "IOT1003：指令为空。");
        // This text states a rule for the heartbeat option. When CheckHeart is not ticked, the
        // master device must name the IBOX code that has the same IP address and has CheckHeart
        // ticked.
        this.add("iot.msg.1004", "IOT1004：未勾选CheckHeart选项，主装置必须填写对应的同一IP地址且勾选CheckHeart选项的IBOX编码！");
        // The first slot is the device code and the second is the master IBOX code, reported as
        // not started.
        this.add("iot.msg.1005", "IOT1005：设备编码：%s，主装置IBOX编码[%s]未启动。");
        this.add("iot.msg.1006", "IOT1006：设备编码：%s，指令发送成功。");
        this.add("iot.msg.1007", "IOT1007：设备编码：%s，参数错误。");
        this.add("iot.msg.1008", "IOT1008：未知的指令回复。");
        // The slot takes the IBOX version value that has no implementation yet.
        this.add("iot.msg.1009", "IOT1009：IBOX版本：%s，暂未实现对接。");
        // The method name in this text is literal wording, not a slot.
        this.add("iot.msg.1010", "IOT1010：iotSubmitLbWpForApi()方法返回值错误。");
        this.add("iot.msg.1011", "IOT1011：FUJI接口未查询到对应的上料表记录！");
        this.add("iot.msg.1012", "IOT1012：FUJI接口参数工单编码或产线名称为空！");
        // Keys 1013 through 1019 are sentence fragments rather than whole messages. Each opens or
        // closes a square bracket, so a full sentence forms only when values are joined between
        // them. For example, 1013, then a feeder id, then 1014 reads "FUJI供料器[F01]未注册！".
        this.add("iot.msg.1013", "FUJI供料器[");
        this.add("iot.msg.1014", "]未注册！");
        this.add("iot.msg.1015", "FUJI物料LPN[");
        this.add("iot.msg.1016", "]或物料LPN[");
        this.add("iot.msg.1017", "]处于插入状态！");
        // Message 1018 closes one bracket and opens another, and 1019 closes the last one. Joined
        // around a LPN and a count of 2, they read "…[LPN]存在[2]条注册记录".
        this.add("iot.msg.1018", "]存在[");
        this.add("iot.msg.1019", "]条注册记录");
        // Keys 1020, 1022 and 1023 end with a colon and no slot, so returned data can be appended
        // directly after them.
        this.add("iot.msg.1020", "指令执行完成，返回：");
        this.add("iot.msg.1021", "FUJI接口参数不正确，未存在待注册的记录！");
        this.add("iot.msg.1022", "指令执行成功，返回：");
        this.add("iot.msg.1023", "指令执行成功, did1:");
        // Keys 1024, 1025, 1027 and 1030 start with a closing bracket. They complete a fragment
        // such as 1013 or 1015, stating why the item in insert state blocks the action. T_LOC
        // inside 1024's brackets is literal text.
        this.add("iot.msg.1024", "]在[T_LOC]中存在，处于插入状态");
        this.add("iot.msg.1025", "]处于插入状态，无法重新绑定");
        // Both the field list and the bind-state values (-1,10) in this text are literal. The text
        // has no slot.
        this.add("iot.msg.1026", "IOT1026：FUJI接口参数不正确，供料器ID、物料LPN、物料编码、绑定状态(-1,10)必须有值！");
        this.add("iot.msg.1027", "]处于插入状态，无法解除绑定");
        this.add("iot.msg.1028", "IOT1028：FUJI接口参数不正确，供料器ID、物料LPN、物料编码必须有值！");
        this.add("iot.msg.1029", "指令执行成功");
        this.add("iot.msg.1030", "]处于插入状态，无法更新绑定状态");
        // The first slot takes the feeder ID and the second takes the material LPN, which together
        // have no binding record.
        this.add("iot.msg.1031", "IOT1031：FUJI接口参数不正确，供料器ID[%s]、物料LPN[%s]未存在绑定记录！");
        this.add("iot.msg.1032", "IOT1032：FUJI接口参数不正确，供料器ID必须有值！");
        this.add("iot.msg.1033", "IOT1033：FUJI接口参数不正确，飞达ID必须有值！");
        this.add("iot.msg.1034", "IOT1034：物料LPN[%s]未存在注册记录");
        this.add("iot.msg.1035", "IOT1035：FUJI物料编码还未在程序中维护！");
        this.add("iot.msg.1036", "IOT1036：FUJI接口参数物料编码为空！");
        this.add("iot.msg.1037", "IOT1037：FUJI接口未查询到对应的上料角度记录！");
        this.add("iot.msg.1038", "IOT1038：FUJI接口未查询到物料LPN对应的注册记录！");
        this.add("iot.msg.1039", "IOT1039：FUJI接口参数物料LPN为空！");
        // Only the first %s is a slot, taking the configured database setting. The four bracketed
        // names after it are literal text listing the recognised settings.
        this.add("iot.msg.1040", "IOT1040：数据库设定[%s]，数据库设定不正确。[PRO_DB],[PRO_BL_DB],[PRO_PROD_DB],[PROD_DB]");
        // There are three slots: database setting, instruction, and exception detail.
        this.add("iot.msg.1041", "IOT1041：数据库设定[%s],指令[%s]执行异常，异常信息：%s");
        this.add("iot.msg.1042", "IOT1042：FUJI接口参数不正确，物料LPN必须有值。");
        // The two slots take the success count and then the failure count. For example, 12 and 3
        // give "成功：12 条，失败：3 条。".
        this.add("iot.msg.1043", "成功：%s 条，失败：%s 条。");
        this.add("iot.msg.1044", "IOT1044：FUJI接口参数不正确，未存在待解绑的记录。");
        this.add("iot.msg.1045", "IOT1045：FUJI接口参数不正确，供料器ID或者物料LPN必须有值。");

        // The common.driver keys hold labels for driver configuration fields and options, named
        // after the setting they caption.
        this.add("common.driver.discard.countmodel", "抛料数计算方式");
        this.add("common.driver.host", "主机名称");
        this.add("common.driver.port", "端口");
        this.add("common.driver.usercode", "用户名");
        // This label already states the unit (milliseconds) in parentheses, so a screen using it
        // does not need a separate unit label.
        this.add("common.driver.interval", "间隔时间（毫秒）");
        this.add("common.driver.millisecond", "毫秒");
        this.add("common.driver.includingevents", "包括事件信息");
        this.add("common.driver.filename", "文件名称");
        this.add("common.driver.prdfilename", "生产文件名");
        this.add("common.driver.feederdir", "供料器目录");
        this.add("common.driver.errordir", "错误日志目录");
        this.add("common.driver.saveraw", "保存原始数据");
        this.add("common.driver.logdir", "日志目录");
        this.add("common.driver.databasename", "数据库名称");
        this.add("common.driver.test", "测试");
        this.add("common.driver.functioncode", "功能码");
        // The offset-value labels cover signal lamps, switches, electrical readings, water, flow
        // speed, pressure, temperature and humidity. Each key pairs a measured item with the word
        // offset.
        this.add("common.driver.redlampoffsetvalue", "红灯偏移值");
        this.add("common.driver.greenlampoffsetvalue", "绿灯偏移值");
        this.add("common.driver.yellowlampoffsetvalue", "黄灯偏移值");
        this.add("common.driver.switch1offsetvalue", "开关1偏移值");
        this.add("common.driver.switch2offsetvalue", "开关2偏移值");
        this.add("common.driver.olatageaoffsetvalue", "A相对电压偏移值");
        this.add("common.driver.electriccurrentaoffsetvalue", "A相对电流偏移值");
        this.add("common.driver.waterqtyoffsetvalue", "水量偏移值");
        this.add("common.driver.speedoffsetvalue", "流速偏移值");
        this.add("common.driver.pressureoffsetvalue", "压力偏移值");
        this.add("common.driver.temperatureoffsetvalue", "温度偏移值");
        this.add("common.driver.humidityoffsetvalue", "湿度偏移值");
        // This text carries the prefix IOT1001, and keys 1002–1007 below carry IOT1002–IOT1007,
        // the same codes as iot.msg.1001–1007 with different meanings. A code seen in output
        // therefore does not identify a single key.
        this.add("common.driver.parameter.empty", "IOT1001：参数: '%s' 为空！");
        this.add("common.driver.file.notexists", "IOT1002：文件 '%s' 不存在！");
        this.add("common.driver.file.empty", "IOT1003：文件 '%s' 内容为空！");
        this.add("common.driver.file.notempty", "IOT1004：文件 '%s' 内容不为空！");
        this.add("common.driver.file.formaterror", "IOT1005：文件 '%s' 格式无效！");
        this.add("common.driver.file.deleteerror", "IOT1006：删除文件 '%s' 失败！");
        this.add("common.driver.backupdir", "备份目录");
        this.add("common.driver.fileprefix", "文件前缀");
        this.add("common.driver.boarddir", "Board文件目录");
        this.add("common.driver.partdir", "Part文件目录");
        this.add("common.driver.filenametype", "文件命名类型");
        // The slot takes the directory path reported as not existing, quoted in single quotes like
        // the file messages above.
        this.add("common.driver.dir.notexists", "IOT1007：目录 '%s' 不存在！");
        this.add("common.driver.filedir", "文件目录");
        this.add("common.driver.tracktwofiledir", "二轨文件目录");
        this.add("common.driver.possplitchar", "占位分隔符");
        this.add("common.driver.subcount", "分区数量");
        this.add("common.driver.filenamestring", "文件名称含字符串");
        this.add("common.driver.moduleno", "模组编号");
        this.add("common.driver.trackno", "采集轨道");
        // This variant of the track label lists the two accepted track values, 1F and 1R, inside
        // the text itself.
        this.add("common.driver.hm520.trackno", "采集轨道(1F, 1R)");
        this.add("common.driver.devcodestring", "内部设备编码");
        this.add("common.driver.splitchar", "分割字符");
        this.add("common.driver.saveerrorfiles", "保存错误日志文件");
        this.add("common.driver.savefeederfiles", "保存智能飞达文件");
        this.add("common.driver.doubleloaddevice", "双侧上料设备");
        this.add("common.driver.automakedata", "自动补齐数据");
        this.add("common.driver.continueplatenumber", "连续板号");
        this.add("common.driver.lossreduceairsuck", "抛料数去掉空吸数");
        this.add("common.driver.suckaddairsuck", "吸取数加上空吸数");
        this.add("common.driver.newmode", "新模式");
        this.add("common.driver.aimdevice", "AIM设备");
        this.add("common.driver.doubletrack", "双轨设备");
        this.add("common.driver.mdbfile", "MDB文件");
        this.add("common.driver.tracktwomdbfile", "二轨MDB文件");
        this.add("common.driver.boardcounttype", "过板数记录方式");
        this.add("common.driver.devicemodel", "设备型号");
        this.add("common.driver.sumpcbcount", "拼板累计");
        this.add("common.driver.pcbofonepanel", "大板拼板数");
        this.add("common.driver.onepanel", "一块大板");
        this.add("common.driver.linename", "产线编码");
        this.add("common.driver.deletemprfiles", "删除MPR文件");
        this.add("common.driver.calclosstype", "抛料计算方式");
        // The keys ending in pos label column positions in a delimited data file, such as program
        // name, barcode, dates, X/Y/R values and results. Several of them are paired with a format
        // label for the same column.
        this.add("common.driver.recipepos", "程序名称列");
        this.add("common.driver.barcodepos", "条码列");
        this.add("common.driver.subbarcodepos", "子条码列");
        this.add("common.driver.arrayidpos", "小板序号列");
        this.add("common.driver.datepos", "日期列");
        this.add("common.driver.dateformat", "日期格式");
        this.add("common.driver.startdatepos", "开始日期列");
        this.add("common.driver.startdateformat", "开始日期格式");
        this.add("common.driver.enddatepos", "结束日期列");
        this.add("common.driver.enddateformat", "结束日期格式");
        this.add("common.driver.timepos", "时间列");
        this.add("common.driver.timeformat", "时间格式");
        this.add("common.driver.cycletimepos", "周期时间列");
        this.add("common.driver.operatorpos", "操作人列");
        this.add("common.driver.componenttotalpos", "组成部分总数列");
        this.add("common.driver.bomsidepos", "bom列");
        this.add("common.driver.locidpos", "点位序号列");
        this.add("common.driver.locpos", "点位列");
        this.add("common.driver.partnopos", "物料编码列");
        this.add("common.driver.badtypepos", "不良类型列");
        this.add("common.driver.baddescpos", "不良描述列");
        this.add("common.driver.xvaluepos", "X值列");
        this.add("common.driver.yvaluepos", "Y值列");
        this.add("common.driver.rvaluepos", "R值列");
        this.add("common.driver.picpathpos", "图片路径列");
        this.add("common.driver.trackidpos", "轨道列");
        this.add("common.driver.testresultpos", "测试结果列");
        this.add("common.driver.reviseresultpos", "复判结果列");
        this.add("common.driver.resultpos", "最终结果列");
        // These two flags label how a barcode is read: as a large-board barcode, or as one that
        // contains the small-board sequence number.
        this.add("common.driver.ispanelbarcode", "条码为大板条码");
        this.add("common.driver.barcodehasarrayid", "条码含小板序号");
        this.add("common.driver.fileextname", "扩展文件名");
        this.add("common.driver.filesplitchar", "文本分隔符");
        this.add("common.driver.barcodesplitchar", "条码分隔符");
        this.add("common.driver.picdir", "图片目录");
        this.add("common.driver.ngstring", "NG字符串");
        this.add("common.driver.startrow", "开始行");
        this.add("common.driver.repairdir", "复判文件目录");
        this.add("common.driver.blkdir", "BLK文件目录");
        this.add("common.driver.spcdir", "SPC文件目录");
        this.add("common.driver.saveonebaord", "一块大板保存一次");
        this.add("common.driver.fileext", "文件后缀名");
        this.add("common.driver.interactivemode", "交互方式");
        this.add("common.driver.notsparativesign", "站位不带分隔符");
        this.add("common.driver.model", "模式");
        this.add("common.driver.iboxversion", "IBOX版本");
        this.add("common.driver.outtime", "超时时间");
        this.add("common.driver.offpoint", "停机控制点");
        this.add("common.driver.onpoint", "开机控制点");
        // The three mode labels embed their mode numbers 0, 1 and 2 as text alongside the names
        // direct, scan control and system control.
        this.add("common.driver.directmodel", "直通模式(Mode 0)");
        this.add("common.driver.scanmodel", "扫描控制模式(Mode 1)");
        this.add("common.driver.systemmodel", "系统控制模式(Mode 2)");
        this.add("common.driver.notselectfileext", "文件后缀未选！");
        this.add("common.driver.eventdir", "事件目录");
        this.add("common.driver.commanddir", "指令目录");
        this.add("common.driver.timeincrementmode", "时间增量模式");
        this.add("common.driver.standnottofillzero", "位置不补零");
        this.add("common.driver.teststop", "停机测试");
        this.add("common.driver.teststart", "开机测试");
        // The OEE labels caption URL-and-parameter fields. The interface names in them, such as
        // MesMainSMTOEE, are literal text.
        this.add("common.driver.oeeapiurl", "接口Url（前段）");
        this.add("common.driver.oeemesmainsmt", "MesMainSMTOEE Url及参数");
        this.add("common.driver.oeemesmainmodelsmt", "MesMainModelSMTOEE Url及参数");
        this.add("common.driver.oeemesmainbeoee", "MesMainBEOEE Url及参数");
        this.add("common.driver.oeemesmainmodelbe", "MesMainModelBEOEE Url及参数");
        this.add("common.driver.oeemesmainsmt2", "MesMainSMTOEE2 Url及参数");
        this.add("common.driver.oeemesmainsmtoeeline", "MesMainSMTOEELine Url及参数");
        this.add("common.driver.oeemesmainbeoee2", "MesMainBEOEE2 Url及参数");
        this.add("common.driver.oeemesmainbeoeeline", "MesMainBEOEELine Url及参数");
        this.add("common.driver.oeemesmainsmtoee3", "MesMainSMTOEE3 Url及参数");
        this.add("common.driver.oeemesmainbeoee3", "MesMainBEOEE3 Url及参数");
        this.add("common.driver.oeemesmainsmtoee4", "MesMainSMTOEE4 Url及参数");
        this.add("common.driver.oeemesmainbeoee4", "MesMainBEOEE4 Url及参数");
        // These are normally-open and normally-closed contact labels, followed by eight output
        // labels numbered one to eight.
        this.add("common.driver.normallyopen", "常开");
        this.add("common.driver.normallyclose", "常闭");
        this.add("common.driver.output1", "输出1");
        this.add("common.driver.output2", "输出2");
        this.add("common.driver.output3", "输出3");
        this.add("common.driver.output4", "输出4");
        this.add("common.driver.output5", "输出5");
        this.add("common.driver.output6", "输出6");
        this.add("common.driver.output7", "输出7");
        this.add("common.driver.output8", "输出8");
        // The serial-port labels cover port name, baud rate, data bits, stop bits, parity and read
        // wait. The five entries from even parity onward are the parity choices: even, none,
        // space, odd and mark.
        this.add("common.driver.serialportname", "串口名");
        this.add("common.driver.baudrate", "波特率");
        this.add("common.driver.databit", "数据位");
        this.add("common.driver.stopbit", "停止位");
        this.add("common.driver.evenoddcheck", "奇偶校验");
        this.add("common.driver.readwait", "读取等待");
        this.add("common.driver.evencheck", "偶校验");
        this.add("common.driver.nocheck", "无校验");
        this.add("common.driver.spacecheck", "空格校验");
        this.add("common.driver.oddcheck", "奇校验");
        this.add("common.driver.markcheck", "标记校验");
        this.add("common.driver.key", "键Key");
        this.add("common.driver.remarkexplain", "备注说明");
        this.add("common.driver.empty", "清空");
        this.add("common.driver.collectparamconf", "采集参数配置");
        this.add("common.driver.gatherparameter", "采集程序变更参数");
        this.add("common.driver.backbuttonmode", "倒扣模式");
        // The light-control labels list actions for red, yellow and green lamps: switch one on or
        // off, light only one or two of them, light all of them, and switch the buzzer on or off.
        this.add("common.driver.nooperation", "无操作");
        this.add("common.driver.openredlight", "亮红灯");
        this.add("common.driver.openyellowlight", "亮黄灯");
        this.add("common.driver.opengreenlight", "亮绿灯");
        this.add("common.driver.closeredlight", "灭红灯");
        this.add("common.driver.closeyellowlight", "灭黄灯");
        this.add("common.driver.closegreenlight", "灭绿灯");
        this.add("common.driver.onlyredlight", "只亮红灯");
        this.add("common.driver.onlyyellowlight", "只亮黄灯");
        this.add("common.driver.onlygreenlight", "只亮绿灯");
        this.add("common.driver.onlyredyellowlight", "只亮红+黄");
        this.add("common.driver.onlygreenyellowlight", "只亮绿+黄");
        this.add("common.driver.onlyredgreenlight", "只亮红+绿");
        this.add("common.driver.openall", "亮所有灯");
        this.add("common.driver.openbuzzer", "开启蜂鸣");
        this.add("common.driver.closebuzzer", "关闭蜂鸣");
        this.add("common.driver.issueserviceconfig", "下发服务配置");
        this.add("common.driver.socketip", "本机Socket服务IP");
        // The read/write labels caption a device address table with columns for address, type,
        // length, comment, data format, multiplier, alarm code and operation type.
        this.add("common.driver.position.controlrelationship", "位置对照关系");
        this.add("common.driver.print.servicename", "打印服务名");
        this.add("common.driver.rwaddress", "读写地址");
        this.add("common.driver.rwtype", "读写类型");
        this.add("common.driver.rwlength", "读写长度");
        this.add("common.driver.desc", "注释");
        this.add("common.driver.datatype", "数据格式");
        this.add("common.driver.times", "倍数");
        this.add("common.driver.alarmcode", "报警编码");
        this.add("common.driver.operationtype", "操作类型");
        // Each lettered label names a read-interval count for one group. The alarm variant counts
        // intervals for alarm reads.
        this.add("common.driver.a.readintervals", "A读取间隔次数");
        this.add("common.driver.b.readintervals", "B读取间隔次数");
        this.add("common.driver.c.readintervals", "C读取间隔次数");
        this.add("common.driver.d.readintervals", "D读取间隔次数");
        this.add("common.driver.e.readintervals", "E读取间隔次数");
        this.add("common.driver.alarmintervals", "报警读取间隔次数");
        this.add("common.driver.heartbeatinterval", "心跳间隔时间");
        this.add("common.driver.webdistribution.config", "Web下发配置");
        this.add("common.driver.issubmit", "是否提交");
        this.add("common.driver.file.formattype", "文件格式类型");
        this.add("common.driver.hasnozero", "不补零");
        this.add("common.driver.machine.name", "机器名称");
        this.add("common.driver.event.name", "事件名称");
        // The unit, milliseconds, is written into this label after a slash.
        this.add("common.driver.heavyconnection.time", "重连时间/ms");
        this.add("common.driver.mesurl", "MES接口地址");
        this.add("common.driver.enablecheck", "启用检查");
        this.add("common.driver.islinkmes", "是否连接MES");
        this.add("common.driver.isopenlog", "是否开启日志");
        this.add("common.driver.programming.database", "编程数据库");
        this.add("common.driver.material.preparation.database", "备料数据库");
        this.add("common.driver.production.database", "生产数据库");
        this.add("common.driver.review.database", "防错料/追溯数据库");
        this.add("common.driver.material.synchronization.url", "备料台同步接口");
        this.add("common.driver.materialbelt.reaction.url", "接料带感应接口");
        this.add("common.driver.startcheck.path", "启动校验文件路径（check.pg）");
        // These are the database connection field captions: password, address, port, name, user
        // and connection string.
        this.add("common.driver.db.password", "数据库密码");
        this.add("common.driver.db.address", "数据库地址");
        this.add("common.driver.db.port", "数据库端口");
        this.add("common.driver.db.name", "数据库名");
        this.add("common.driver.db.username", "数据库用户");
        this.add("common.driver.link.string", "连接串");
        // This text ends with a colon so the raw returned data can follow it directly.
        this.add("common.driver.command.failed", "指令执行失败，原始返回:");
        this.add("common.driver.command.nothave.history", "未找到对应的指令下发记录");
        this.add("common.driver.receivedata.formaterror", "接收的数据格式不正确");
        this.add("common.driver.prdlogdir", "生产文件目录");
        this.add("common.driver.oeedir", "OEE文件目录");
        // The labels from partition through master device code caption fields such as partition,
        // position, charset, heartbeat check and master device. The last of these matches the
        // master IBOX rule stated in iot.msg.1004.
        this.add("common.driver.subid", "分区");
        this.add("common.driver.posloc", "位置");
        this.add("common.driver.charsetname", "编码格式");
        this.add("common.driver.checkheart", "检验心跳");
        this.add("common.driver.masterdevcode", "主设备编码");
        this.add("common.driver.command.timeout", "指令超时时间");
        this.add("common.driver.command.count", "指令数");
        this.add("common.driver.deleteandbackup", "删除并备份");
        this.add("common.driver.stopcollection", "停止采集");
        this.add("common.driver.devmoduletrack", "设备模组轨道关系");
        this.add("common.driver.tipinfo", "提示信息");
        this.add("common.driver.ip", "IP地址");
        this.add("common.driver.slot", "槽位");
        this.add("common.driver.router", "路由");
        this.add("common.driver.connection.config", "连接配置");
        this.add("common.driver.collection.config", "采集配置");
        this.add("common.driver.stationno", "站位");
        this.add("common.driver.usestation", "启用站位");
        this.add("common.driver.connectionid", "连接ID");
        // This label asks whether coil addresses start from zero, which sets how a configured
        // address number is counted.
        this.add("common.driver.isaddress.startwithzero", "线圈值的地址值是否从零开始");
        this.add("common.driver.stringreverse", "是否字符转换");
        this.add("common.driver.url", "Url");
        this.add("common.driver.authenticate", "身份验证");
        this.add("common.driver.securitymode", "安全模式");
        this.add("common.driver.securitypolicie", "安全策略");
        this.add("common.driver.applicationname", "证书名称");
        this.add("common.driver.certificatedir", "证书路径");
        // The PLC connection labels cover model, rack, connection type, local and remote TSAP, and
        // CPU count.
        this.add("common.driver.plcmodel", "PLC型号");
        this.add("common.driver.rack", "机架号");
        this.add("common.driver.connectiontype", "连接方式");
        this.add("common.driver.localtsap", "本地TSAP参数");
        this.add("common.driver.desttsap", "远程TSAP参数");
        this.add("common.driver.cpunumber", "CPU数量");
        // Last entry: this label captions the option to ignore erroneous data.
        this.add("common.driver.ignore.errdata", "忽略错误数据");
    }
}
