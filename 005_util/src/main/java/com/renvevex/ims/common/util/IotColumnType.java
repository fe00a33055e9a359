/*
 * Gathers the IoT module's fixed codes into nested holder classes of public static final String
 * and int constants: dictionary codes, computing modes, device states, warning levels, parameter
 * and collect-type codes, message and command types, device type and brand codes, online states,
 * label request types, judgement results and program parameter markers. Nothing here runs or keeps
 * mutable state, and every value is a compile-time constant. Numbers only have meaning inside
 * their own holder, so equal numbers can mean different things. FAULT is 4 in IotStateCode but 1
 * in WarningLevel. InfoStat and TpAttrRs both use 1 for OK, yet NG is 2 versus 0 and UNKNOWN is 0
 * versus 99, so reading a value with the wrong holder misclassifies it.
 */
package com.renvevex.ims.common.util;

/**
 * Iot模块字段参数
 */
public class IotColumnType {

    /**
     * 使用helper.dictionarySelector获取字典
     */
    public static final class SelectorCode {
        /**
         * 字典表中存放的code定义
         */
        //产业
        public static final String IOT_INDUSTRY        = "iot_industry";
        //品牌
        public static final String IOT_DEV_BRAND       = "iot_dev_brand";
        // 驱动
        public static final String IOT_DEV_DRIVER      = "iot_dev_driver";
        // 设备型号
        public static final String IOT_DEV_MODEL       = "iot_dev_model";
        // 型号与驱动的配置关联关系
        public static final String IOT_DEV_MODEL_DRIVER      = "iot_dev_model_driver";
        //设备类型
        public static final String IOT_DEV_TYPE  = "iot_dev_type";
        //边端分析驱动
        public static final String IOT_ANALYZE_DRIVER = "iot_analyze_driver";
        //物联节点
        public static final String IOT_DEV        = "iot_dev";
        //设备状态
        public static final String IOT_DEV_STATE  = "iot_dev_state";
        //设备报警
        public static final String IOT_DEVICE_WARNING  = "iot_device_warning";
        //采集数据定义
        public static final String IOT_COLLECT  = "iot_collect";
        //配置文件
        public static final String IOT_DEV_CMD_TEMP  = "iot_dev_cmd_temp";
    }

    /**
     * 定义计算方式
     */
    public static final class AnalyzeType {
        //云端计算
        public static final int CLOUD_COMPUTING = 1;

        //边端计算
        public static final int EDGE_COMPUTING = 2;
    }

    /**
     * 状态代码
     */
    public static final class IotStateCode {
        //运行
        public static final int RUNNING = 1;

        //待机
        public static final int WAITING = 2;

        //停机
        public static final int STOP = 3;

        //故障
        public static final int FAULT = 4;

        //维修
        public static final int MAINTENANCE = 5;
    }

    /**
     * 定义警报等级
     */
    public static final class WarningLevel {
        //故障
        public static final int FAULT = 1;

        //警告
        public static final int WARNING = 2;

        //常规
        public static final int GENERAL = 3;

        //忽略
        public static final int IGNORE = 4;
    }

    /**
     * 定义物联参数类型编码
     */
    public static final class IotParamTypeCode {
        //通用参数类型编码
        public static final String CURRENCY = "currency";

        //安全参数类型编码
        public static final String SECURITY = "security";
    }

    /**
     * 定义物联参数编码
     */
    public static final class IotParamCode {
        //是否回传保存MES控制消息记录到acc日志模块
        public static final String SAVE_MESSAGE = "save_message";

        //是否回传保存控制消息记录到ims的GM消息模块
        public static final String GMDATA_SAVE = "GMDATA_SAVE";
        //是否回传保存ims_iot_message_att
        public static final String SAVE_MESSAGE_ATT = "save_message_att";

        //是否回传保存smt基板数据
        public static final String SAVE_SMT_BOARD = "save_smt_board";

        //是否回传保存smt单元数据
        public static final String SAVE_SMT_MUINFO = "save_smt_muinfo";

        //是否回传保存smt吸嘴数据
        public static final String SAVE_SMT_NOZZLE = "save_smt_nozzle";

        //是否开启允许匿名提交mes采集消息
        public static final String ENABLE_ANONYMOUS_UPLOAD_MESSAGE = "enable_anonymous_upload_message";
    }

    /**
     * 定义iot采集数据类型, 由于默认用户需要配置采集数据的类型及编码, 此处仅作数据解析和结果提交时区分数据类型
     */
    public static final class CollectPostType {
        //iot采集系统自定义
        public static final String IOT = "iot";

        //自定义或忽略 mes采集数据
        public static final String MES = "mes";

        //自定义模板数据
        public static final String CUSTOM = "custom";
    }

    /**
     * 物联回传消息类的类型
     */
    @Deprecated
    public static final class IotMsgType {
        public static final String CONTENT = "content";
        /**
         * All three values in this holder are different lowercase words, so plain string equality
         * tells them apart.
         */
        public static final String RESULT = "result";
        public static final String COMMAND= "command";
    }

    /**
     * 新MES回复物联常用类型
     */
    public static final class IotCommandType {
        /**
         * The literal repeats the constant name. It is a different string from DevTypeCode.IBOX,
         * which is only its first four letters, so the two never compare equal.
         */
        public static final String IBOX_COMMAND = "IBOX_COMMAND";

        /**
         * This holder has only two values, and each literal is its constant name written in
         * uppercase with underscores.
         */
        public static final String SMT_COMMAND_RESET = "SMT_COMMAND_RESET";
    }

    /**
     * 定义设备类型编码
     */
    public static class DevTypeCode {
        //SMT
        public static final String SMT = "SMT";

        //AOI
        public static final String AOI = "AOI";

        //SPI
        public static final String SPI = "SPI";

        //X-RAY
        public static final String XRAY = "XRAY";

        //REFLOW
        public static final String REFLOW = "REFLOW";

        //锡膏印刷机
        public static final String SOLDER_PRINT = "SOLDER_PRINT";

        //AI
        public static final String AI = "AI";

        //电表
        public static final String ENERGY_METER = "METER01";

        //水表
        public static final String WATER_METER = "METER02";

        //压力传感器
        public static final String PRESSURE_SENSOR = "SENSOR01";

        //温度传感器
        public static final String TEMPERATURE_SENSOR = "SENSOR02";

        //报警灯
        public static final String ALARM_LAMP = "ALARM01";

        //开关量控制
        public static final String SWITCH = "SWITCH01";

        /**
         * From here to the end of the holder, each type code repeats its constant name as its
         * value. The meter, sensor, alarm lamp and switch entries above are different: they pair a
         * descriptive constant name with a letter code plus a two-digit number, such as
         * ENERGY_METER holding METER01.
         */
        public static final String CNC = "CNC";

        /**
         * This value is the text before the underscore in IotCommandType.IBOX_COMMAND, but only
         * this exact string equals the device type code.
         */
        public static final String IBOX = "IBOX";

        public static final String OEE = "OEE";

        public static final String PLC = "PLC";

        public static final String RXTX = "RXTX";

        public static final String EIO = "EIO";

        public static final String ELEVATOR = "ELEVATOR";

        public static final String QC = "QC";

        public static final String PACK = "PACK";

        public static final String INANDOUT = "INANDOUT";

        public static final String ATTACHED = "ATTACHED";

        /**
         * GM is also the start of GM_STORAGE further down. The two are separate values, and
         * "GM_STORAGE".startsWith(GM) is true, so a prefix test would match both where equals
         * matches only one.
         */
        public static final String GM = "GM";

        public static final String TRANS = "TRANS";

        /**
         * Like its neighbours, this is an exact uppercase literal, and Java string equality is
         * case-sensitive, so lowercase input text does not equal it.
         */
        public static final String PANACIM = "PANACIM";

        public static final String GM_STORAGE = "GM_STORAGE";

        public static final String BURNING = "BURNING";

        public static final String CAMERA = "CAMERA";

        public static final String COATING = "COATING";

        public static final String CODESCANNER = "CODESCANNER";

        public static final String CURING_OVEN = "CURING_OVEN";

        public static final String DISPENSE = "DISPENSE";

        public static final String DISTRIBUTOR_PCB = "DISTRIBUTOR_PCB";

        public static final String ELECTRONIC_BALANCE = "ELECTRONIC_BALANCE";

        public static final String INSTRUMENTATION = "INSTRUMENTATION";

        public static final String LCR = "LCR";

        public static final String LABELLER = "LABELLER";

        public static final String LASER_MARKING = "LASER_MARKING";

        public static final String POINTING = "POINTING";

        public static final String SELECTIVE_SOLDERING = "SELECTIVE_SOLDERING";

        public static final String STEEL_MESH = "STEEL_MESH";

        public static final String TAPE = "TAPE";

        /**
         * TEST is a separate code from the test-station types that follow it, such as AGING, ATE,
         * FCT and ICT. Nothing in this holder links them, so each must be matched on its own.
         */
        public static final String TEST = "TEST";

        public static final String AGING = "AGING";

        public static final String ATE = "ATE";

        public static final String FCT = "FCT";

        public static final String ICT = "ICT";

        /**
         * String comparison in Java is exact, so this literal only matches text spelled
         * identically, letter for letter, including the doubled O.
         */
        public static final String FIRST_INSPECTIOON = "FIRST_INSPECTIOON";

        public static final String PIN = "PIN";

        public static final String WAVE_SOLDERING = "WAVE_SOLDERING";

        /**
         * The same constant name appears again in DevBrandCode, where it holds the brand code
         * B0062 instead of this text. The two constants must not be swapped.
         */
        public static final String EUROPLACER = "EUROPLACER";
        /**
         * 富士
         */
        public static final String FUJI        = "FUJI";
        
    }

    /**
     * 定义设备品牌编码
     */
    public static class DevBrandCode {
        /**
         * Brand codes are the letter B followed by a zero-padded four-digit sequence number. They
         * are assigned in declaration order, from B0001 here to B0062 at the end, with no gaps or
         * repeats, so the next unused number would be B0063. A constant name shared with
         * DevTypeCode, such as FUJI, holds a brand number here and the type text there.
         */
        public static final String RENVEVEX = "B0001";
        /**
         * 索尼
         */
        public static final String SONY        = "B0002";
        /**
         * 富士
         */
        public static final String FUJI        = "B0003";
        /**
         * 雅马哈
         */
        public static final String YAMAHA      = "B0004";
        /**
         * JUKI
         */
        public static final String JUKI        = "B0005";
        /**
         * 西门子
         */
        public static final String SIEMENS     = "B0006";
        /**
         * 三星
         */
        public static final String SAMSUNG     = "B0007";
        /**
         * Universal
         */
        public static final String UNIVERSAL   = "B0008";
        /**
         * 安捷伦
         */
        public static final String AGILENT     = "B0009";
        /**
         * Orbotech
         */
        public static final String ORBOTECH    = "B0010";
        /**
         * Mirtec
         */
        public static final String MIRTEC      = "B0011";
        /**
         * OMRON
         */
        public static final String OMRON       = "B0012";
        /**
         * 亚利桥
         */
        public static final String ALEADER     = "B0013";
        /**
         * Saki
         */
        public static final String SAKI        = "B0014";
        /**
         * VP
         */
        public static final String VP        = "B0015";
        /**
         * Dt
         */
        public static final String DT        = "B0016";
        /**
         * Vcta
         */
        public static final String VCTA        = "B0017";
        /**
         * Tek
         */
        public static final String TEK        = "B0018";
        /**
         * MF
         */
        public static final String MF        = "B0019";
        /**
         * FOLUNGWIN
         */
        public static final String FOLUNGWIN        = "B0020";
        /**
         * JVC
         */
        public static final String JVC        = "B0021";
        /**
         * Vi
         */
        public static final String VI        = "B0022";
        /**
         * TCRADYNC
         */
        public static final String TCRADYNC        = "B0023";
        /**
         * EIRITSU
         */
        public static final String EIRITSU        = "B0024";
        /**
         * PANASONIC
         */
        public static final String PANASONIC        = "B0025";
        /**
         * PHILIPS
         */
        public static final String PHILIPS        = "B0026";
        /**
         * TRI
         */
        public static final String TRI        = "B0027";
        /**
         * ASM
         */
        public static final String ASM        = "B0028";
        /**
         * YT
         */
        public static final String YT        = "B0029";
        /**
         * ZHX
         */
        public static final String ZHX        = "B0030";
        /**
         * HOLLY
         */
        public static final String HOLLY        = "B0031";
        /**
         * CKD
         */
        public static final String CKD        = "B0032";
        /**
         * JT
         */
        public static final String JT        = "B0033";
        /**
         * JUTZE
         */
        public static final String JUTZE        = "B0034";
        /**
         * KOHYOUNG
         */
        public static final String KOHYOUNG        = "B0035";
        /**
         * MAGICRAY
         */
        public static final String MAGICRAY        = "B0036";
        /**
         * PARMI
         */
        public static final String PARMI        = "B0037";
        /**
         * PEMTRON
         */
        public static final String PEMTRON        = "B0038";
        /**
         * SINICTEK
         */
        public static final String SINICTEK        = "B0039";
        /**
         * HH
         */
        public static final String HH        = "B0040";
        /**
         * SHENZHOU
         */
        public static final String SHENZHOU        = "B0041";
        /**
         * MITSUBISHI
         */
        public static final String MITSUBISHI        = "B0042";
        /**
         * KIC
         */
        public static final String KIC        = "B0043";
        /**
         * RD
         */
        public static final String RD        = "B0044";
        /**
         * vitronics
         */
        public static final String VITRONICS        = "B0045";
        /**
         * mpm
         */
        public static final String MPM        = "B0046";
        /**
         * makerray
         */
        public static final String MAKERRAY        = "B0047";
        /**
         * chino
         */
        public static final String CHINO        = "B0048";
        /**
         * dek
         */
        public static final String DEK        = "B0049";
        /**
         * GKG
         */
        public static final String GKG        = "B0050";
        /**
         * desen
         */
        public static final String DESEN        = "B0051";
        /**
         * ersa
         */
        public static final String ERSA        = "B0052";
        /**
         * rehm
         */
        public static final String REHM        = "B0053";
        /**
         * heller
         */
        public static final String HELLER        = "B0054";
        /**
         * vcam
         */
        public static final String VCAM        = "B0055";
        /**
         * optics
         */
        public static final String OPTICS        = "B0056";
        /**
         * rasem
         */
        public static final String RASEM        = "B0057";
        /**
         * anda
         */
        public static final String ANDA        = "B0058";
        /**
         * htgd
         */
        public static final String HTGD        = "B0059";
        /**
         * UNICOMP
         */
        public static final String UNICOMP        = "B0060";
        /**
         * ald
         */
        public static final String ALD        = "B0061";

        /**
         * EUROPLACER
         */
        public static final String EUROPLACER        = "B0062";
    }

    /**
     * SMT靠板模式
     */
    public static final class SmtBackOffModel {
        /**
         * 字典表中存放的code对应的数据库数值
         */
        //默认
        public static final int DEF        = 0;
        //靠板使用存在的量
        public static final int EXIST_QTY        = 1;
        //靠板使用不存在的量
        public static final int NOT_EXIST_QTY        = 2;
    }

    /**
     * 采集在离线状态
     */
    public static final class CollectOnStat {
        /**
         * 字典表中存放的code对应的数据库数值
         */
        //离线
        public static final int OFF_LINE        = 0;
        //在线
        public static final int ON_LINE        = 1;
    }

    /**
     * 设备在离线状态
     */
    public static final class DevOnStat {
        /**
         * 字典表中存放的code对应的数据库数值
         */
        //离线
        public static final int OFF_LINE        = 0;
        //在线
        public static final int ON_LINE        = 1;
    }

    /**
     * 标签请求类型
     */
    public static final class CrtPrtType {
        //创建标签
        public static final String CREATE_LB        = "CREATE_LB";
        //打印标签
        public static final String PRINT_LB        = "PRINT_LB";
    }
    /**
     * 参数值的判断状态
     */
    public static final class InfoStat {
        //未知
        public static final int UNKNOWN        = 0;
        //正常
        public static final int OK        = 1;
        //异常
        public static final int NG        = 2;

    }
    /**
     * 参数值的判断状态
     */
    public static final class TpAttrRs {
        //异常
        public static final int NG        = 0;
        //正常
        public static final int OK        = 1;
        //未知
        public static final int UNKNOWN         = 99;

    }

    /**
     * 定义富士强定义消息签收值
     */
    public static final class FujiIotCommandType {
        //接收到反馈“PARTSSUPPLY”消息后执行配置通知 调用方法：associationArtifactSupplying
        public static final String PARTSSUPPLY        = "PARTSSUPPLY";

        /**
         * Every value in this holder is its constant name in uppercase, so the name and the value
         * can be read interchangeably.
         */
        public static final String STOPEQUIP        = "STOPEQUIP";

        /**
         * PARTSSUPPLY, STOPEQUIP and this one are the only three values here without the ACT_
         * prefix. Every other value in the holder starts with ACT_.
         */
        public static final String MESSAGETEXT        = "MESSAGETEXT";

        //料架基板上料预约
        public static final String ACT_BD        = "ACT_BD";

        /**
         * ACT_JB is the start of ACT_JBALL on the next line, so only whole-string equality, not a
         * startsWith test, keeps the two apart.
         */
        public static final String ACT_JB        = "ACT_JB";

        public static final String ACT_JBALL        = "ACT_JBALL";

        /**
         * Several actions come in pairs, where the second value adds the suffix UP. ACT_BD and
         * ACT_BDUP form one pair here, and ACT_REG/ACT_REGUP and ACT_REGTRAY/ACT_REGTRAYUP follow
         * below.
         */
        public static final String ACT_BDUP        = "ACT_BDUP";

        //ACT_FINDBDBYFEEDER 参数B-PT_FEEDER
        public static final String ACT_FINDBDBYFEEDER        = "ACT_FINDBDBYFEEDER";

        //料架基板对应的一个参数验证
        public static final String ACT_FINDBDBYDID        = "ACT_FINDBDBYDID";

        // 料盘上料预约
        public static final String ACT_REG        = "ACT_REG";

        /**
         * ACT_REG is the start of ACT_REGUP, ACT_REGTRAY and ACT_REGTRAYUP, so a startsWith check
         * on ACT_REG would match all four of these values.
         */
        public static final String ACT_REGUP        = "ACT_REGUP";

        // 料盘上料预约
        public static final String ACT_REGTRAY        = "ACT_REGTRAY";

        /**
         * This pairs with ACT_REGTRAY above through the UP suffix, and it is the longest of the
         * four values that begin with ACT_REG.
         */
        public static final String ACT_REGTRAYUP        = "ACT_REGTRAYUP";

        /**
         * Neither ACT_SL nor any of the values after it is the start of another value in this
         * holder, so a prefix match on one of them cannot hit a neighbour.
         */
        public static final String ACT_SL        = "ACT_SL";

        //料盘ID、PMADC到喷嘴ACT_FINDNZ 对应的3个参数都需要验证
        // ACT_FINDPMADC  参数:  PMADC:<D>.<D>.<D>.<D>
        // ACT_FINDDID  参数:  PMADC:<D>.<D>.<D>.<D>
        public static final String ACT_FINDNZ        = "ACT_FINDNZ";
        /**
         * ACT_FINDNZ, ACT_FINDPMADC, ACT_FINDDID and the two ACT_FINDBD values above all share the
         * ACT_FIND start. None of them is a full prefix of another, but a test on ACT_FIND alone
         * would catch all five.
         */
        public static final String ACT_FINDPMADC        = "ACT_FINDPMADC";
        /**
         * Its comment gives the same PMADC parameter form as ACT_FINDPMADC above, but the two
         * constants hold different strings and do not compare equal.
         */
        public static final String ACT_FINDDID        = "ACT_FINDDID";

        public static final String ACT_AVL        = "ACT_AVL";

        public static final String ACT_PSUNDO        = "ACT_PSUNDO";

        public static final String ACT_CLEARTLOC        = "ACT_CLEARTLOC";

        /**
         * ACT_CHECKREG ends with REG but does not start with ACT_REG, so it stays outside the
         * group of four ACT_REG values above.
         */
        public static final String ACT_CHECKREG        = "ACT_CHECKREG";
    }

    /**
     * 富士程序参数标识
     *
     */
    public static final class FujiParams {
        // 程序
        public static final String PRO_DB = "PRO_DB";
        // 产线程序
        public static final String PROD_DB = "PROD_DB";
        // 基板程序信息
        public static final String PRO_BL_DB = "PRO_BL_DB";
        // 产线程序关系
        public static final String PRO_PROD_DB = "PRO_PROD_DB";
    }

}
