/*
 * Gathers the fixed codes the interface layer exchanges into nested holder classes, one per kind
 * of value: call results, access modes, interface identifiers, IMS and third-party document types,
 * configuration keys with defaults, configuration value types and write-back log levels. No member
 * has behaviour or state; every field is a public static final int or String set from a literal,
 * so Java treats it as a compile-time constant and copies the value into each class that reads it,
 * and a changed value reaches callers only once they are recompiled. Codes are matched as exact
 * values, so altering a literal breaks equality with anything written using the old one.
 */
package com.renvevex.ims.bs.util;

/**
 * 接口相关定义
 */
public class StsColumnType {

    //定义接口结果调用类型
    public static final class RespResult{
        /**
         * Codes run 0 to 2 from full success to failure, so code that means full success must
         * compare with SUCCESS, because a check of "not FAILED" also accepts PART_SUCCESS (1).
         */
        public static final int SUCCESS = 0;        //调用成功
        public static final int PART_SUCCESS = 1;   //部分成功
        public static final int FAILED = 2;         //调用失败
    }

    //定义接口接入方式
    public static final class EntryMode{
        /**
         * All three values are lower-case words, and String.equals is case-sensitive, so an entry
         * mode given as "WebAPI" would not match WEBAPI.
         */
        public static final String WEBAPI = "webapi";
        public static final String WEBSERVICE = "webservice";
        public static final String SERVICE = "service";
    }

    //定义IMS调用接口标识
    public static final class InterfaceCode{
        /**
         * The four identifiers pair a read and a write-back for each side, IMS and third party;
         * their values are camelCase and differ from the constant names, so a lookup must use the
         * value, for example "getImsData", not "GET_IMS_DATA".
         */
        public static final String GET_IMS_DATA = "getImsData";        //获取IMS数据
        public static final String UPDATE_IMS_DATA = "updateImsData";   //回写IMS数据
        public static final String GET_THIRD_DATA = "getThirdData";    //获取第三方数据
        public static final String UPDATE_THIRD_DATA = "updateThirdData";    //回写第三方数据
    }

    //IMS 单据类型
    public static final class ImsDocType {
        /**
         * Every value in this group is spelled exactly like its constant name, so a code seen in
         * data, such as "BS_MTRL", names the constant that holds it.
         */
        public static final String BS_COUNTRY = "BS_COUNTRY";   // 国家
        public static final String BS_SUP = "BS_SUP" ;  //供应商
        public static final String BS_CUST  = "BS_CUST";    //客户
        public static final String BS_MF  = "BS_MF";    //制造商
        public static final String BS_MTRL_TYPE    = "BS_MTRL_TYPE";    //物料类别
        public static final String BS_MTRL   = "BS_MTRL";    //物料档案
        public static final String IMS_DEPT    = "IMS_DEPT";    //部门信息
        public static final String IMS_USER    = "IMS_USER";    //人员档案
        public static final String BS_STORE    = "BS_STORE";    //仓库档案
        public static final String BS_STORELOC    = "BS_STORELOC";    //库位档案
        public static final String BS_SPL_PRJ    = "BS_SPL_PRJ";    //项目档案
        public static final String BS_BOM    = "BS_BOM";    //物料清单
        public static final String BS_WPLAN    = "BS_WPLAN";    //生产计划
        public static final String BS_MO    = "BS_MO";    //生产工单
        public static final String WMS_RO    = "WMS_RO";    //入库通知
        public static final String WMS_ALLOT    = "WMS_ALLOT";    //调拨单
        public static final String WMS_MN    = "WMS_MN";    //领料单
        public static final String SUP_PO    = "SUP_PO";    //采购单
        public static final String ERP_DOC_TYPE    = "ERP_DOC_TYPE";    //单据类型
    }

    //第三方单据类型
    public static final class ThirdDocType {
        /*第三方储存接口*/
        public static final String RO    = "RO";    //采购入库通知
        public static final String PO   = "PO";    //单据类型
        public static final String ASN    = "ASN";    //ASN通知
        public static final String MN = "MN"; //领料出库通知
        /*第三方生产接口*/
        public static final String BS_BOM = "BS_BOM"; //产品BOM
        public static final String BS_WPLAN = "BS_WPLAN"; //生产计划
        public static final String BS_WLAN_MN = "BS_WLAN_MN"; //计划式自动补料
        /*第三方采购接口*/
        public static final String SRM_RO = "SRM_RO"; //采购入库通知
        /*WMS初始化接口*/
        public static final String WMSRCV001 = "WMSRCV001"; //客户资料
        /**
         * WMSRCV001 above and this code share their descriptions with WMS0001 and WMS0002 further
         * down, yet the strings differ, so neither pair compares equal.
         */
        public static final String WMSRCV002 = "WMSRCV002"; //料品资料
        /**
         * The WMSCFM numbers are three-digit, zero-padded and run 001 to 011 with no gaps;
         * WMSCFM003 to WMSCFM009 repeat the descriptions of WMS0003 to WMS0009 under different
         * strings.
         */
        public static final String WMSCFM001 = "WMSCFM001"; //客户确认单
        public static final String WMSCFM002 = "WMSCFM002"; //料品确认单
        public static final String WMSCFM003 = "WMSCFM003"; //入库通知单取消确认单
        public static final String WMSCFM004 = "WMSCFM004"; //入库异常确认单
        public static final String WMSCFM005 = "WMSCFM005"; //入库结果确认单
        public static final String WMSCFM006 = "WMSCFM006"; //入库托盘确认单
        public static final String WMSCFM007 = "WMSCFM007"; //出库托盘确认单
        public static final String WMSCFM008 = "WMSCFM008"; //出库异常确认单
        public static final String WMSCFM009 = "WMSCFM009"; //出库结果确认单
        public static final String WMSCFM010 = "WMSCFM010"; //出库耗材通知单
        public static final String WMSCFM011 = "WMSCFM011"; //进销调账通知单
        /*WMS出入库通知接口*/
        public static final String BS0027 = "BS0027";//入库通知单
        /**
         * BS0027 above and the codes that follow are four-digit, zero-padded strings compared as
         * text, so "BS27" or the int 27 would not match BS0027.
         */
        public static final String BS0028 = "BS0028";//客户
        public static final String BS0029 = "BS0029";//入库取消
        public static final String BS0030 = "BS0030";//成品出库信息
        public static final String BS0031 = "BS0031";//生产退料单取消
        public static final String BS0032 = "BS0032";//生产退料单信息
        public static final String BS0033 = "BS0033";//生产退料取消
        public static final String BS0034 = "BS0034";//退货出库取消
        public static final String BS0035 = "BS0035";//退货出库信息
        public static final String BS0036 = "BS0036";//销售退货单取消
        public static final String BS0037 = "BS0037";//销售退货单信息
        /**
         * Numbering jumps here from BS0037 to BS0039, so a code cannot be produced by adding one
         * to the previous code.
         */
        public static final String BS0039 = "BS0039";//送货通知单取消
        public static final String BS0040 = "BS0040";//送货出库信息
        public static final String BS0041 = "BS0041";//生产领料取消
        public static final String BS0042 = "BS0042";//生产领料信息
        public static final String BS0043 = "BS0043";//其它入库单信息
        public static final String BS0044 = "BS0044";//其它出库单信息
        public static final String BS0045 = "BS0045";//销售合同取消
        public static final String BS0046 = "BS0046";//销售合同信息
        public static final String BS0047 = "BS0047";//料品档案
        public static final String BS0048 = "BS0048";//采购单取消
        public static final String BS0049 = "BS0049";//采购单信息
        public static final String BS0050 = "BS0050";//盘点通知单取消
        public static final String BS0051 = "BS0051";//盘点通知单信息
        public static final String BS0052 = "BS0052";//移仓通知单取消
        public static final String BS0053 = "BS0053";//移仓通知单信息
        public static final String BS0054 = "BS0054";//客户配额
        public static final String BS0055 = "BS0055";//成品入库取消
        public static final String BS0056 = "BS0056";//成品入库信息
        public static final String BS0057 = "BS0057";//采购退货单取消
        /**
         * After BS0057 the next constant is BS0062, a second jump in the sequence; numbers between
         * them have no constant in this group.
         */
        public static final String BS0062 = "BS0062";//采购退货单信息
        /*WMS反馈接口*/
        public static final String WMS0001 = "WMS0001";//客户资料
        public static final String WMS0002 = "WMS0002";//料品资料
        public static final String WMS0003 = "WMS0003";//入库通知单取消确认单
        public static final String WMS0004 = "WMS0004";//入库异常确认单
        public static final String WMS0005 = "WMS0005";//入库结果确认单
        public static final String WMS0006 = "WMS0006";//入库托盘确认单
        public static final String WMS0007 = "WMS0007";//出库托盘确认单
        public static final String WMS0008 = "WMS0008";//出库异常确认单
        public static final String WMS0009 = "WMS0009";//出库结果确认单
        public static final String WMS0010 = "WMS0010";//出库耗材通知
        public static final String WMS0011 = "WMS0011";//进销调存单
        public static final String WMS0012 = "WMS0012";//出库托放信息确认单
        public static final String WMS0013 = "WMS0013";//按货架号取货
        public static final String WMS0014 = "WMS0014";//放回货架
        public static final String WMS0015 = "WMS0015";//异常处理
        /**
         * WMS0015 is followed by WMS0017; no constant in this group holds WMS0016.
         */
        public static final String WMS0017 = "WMS0017";//DR需求
        public static final String WMS0018 = "WMS0018";//按订单取货
        public static final String WMS0019 = "WMS0019";//容器信息
        public static final String WMS0020 = "WMS0020";//销售退货
        public static final String WMS0021 = "WMS0021";//采购退货
        public static final String WMS0022 = "WMS0022";//料品库存信息
        public static final String WMS0023 = "WMS0023";//推荐库位
        public static final String WMS0024 = "WMS0024";//扫描条码取货
        public static final String WMS0025 = "WMS0025";//取货完成
        /*MES反馈接口*/
        public static final String MES0001 = "MES0001";//客户资料
        /**
         * MES0001 above and this code carry the same descriptions, customers and items, as WMS0001
         * and WMS0002, but their own prefix keeps the strings distinct.
         */
        public static final String MES0002 = "MES0002";//料品资料
        public static final String MES0003 = "MES0003";//出入库反馈通知
        public static final String MES0004 = "MES0004";//领料单
        /*QCS反馈接口*/
        public static final String QCS0001 = "QCS0001";  //品质检验单
        public static final String QCS0002 = "QCS0002";  //品质判定单
        public static final String QCS0003 = "QCS0003";  //品质取消单
        public static final String QCS0004 = "QCS0004";  //客户资料
        public static final String QCS0005 = "QCS0005";  //客户取消资料
        public static final String QCS0006 = "QCS0006";  //料品资料
        public static final String QCS0007 = "QCS0007";  //料品取消资料
        public static final String QCS0008 = "QCS0008";  //VMI领料单
        public static final String QCS0009 = "QCS0009";  //VMI领料单取消
        public static final String QCS0010 = "QCS0010";  //VMI领料单配额
        public static final String QCS0011 = "QCS0011";  //生产统计
        public static final String QCS0012 = "QCS0012";  //QCS进流程
        public static final String QCS0013 = "QCS0013";  //IMS进流程
        /**
         * QCS0014 and QCS0015 carry the same descriptions as QCS0005 and QCS0007, so the
         * description alone cannot identify a code; only the string value does.
         */
        public static final String QCS0014 = "QCS0014";  //客户取消资料
        public static final String QCS0015 = "QCS0015";  //料品取消资料
        public static final String QCS0016 = "QCS0016";  //客户信息确认
        public static final String QCS0017 = "QCS0017";  //料品信息确认
        public static final String QCS0018 = "QCS0018";  //品质检验单信息
        public static final String QCS0019 = "QCS0019";  //品质检验单取消信息
        public static final String QCS0020 = "QCS0020";  //品质退货单确认信息
        public static final String QCS0021 = "QCS0021";  //来料异常
        public static final String QCS0022 = "QCS0022";  //供应商信息确认
        public static final String QCS0023 = "QCS0023";  //采购订单信息确认
        public static final String QCS0024 = "QCS0024";  //客诉单信息
        public static final String QCS0025 = "QCS0025";  //客诉外购异常反馈单信息
        public static final String QCS0026 = "QCS0026";  //取样检验单信息
        public static final String QCS0027 = "QCS0027";  //取样检验单取消信息
        public static final String QCS0028 = "QCS0028";  //送检盘点单信息
        public static final String QCS0029 = "QCS0029";  //送检盘点单取消信息
        public static final String QCS0030 = "QCS0030";  //仓库信息确认
        public static final String QCS0031 = "QCS0031";  //仓库库位信息确认
        public static final String QCS0032 = "QCS0032";  //人员信息确认
        public static final String QCS0033 = "QCS0033";  //送检盘点单明细反馈
        public static final String QCS0034 = "QCS0034";  //近效期信息表反馈
        public static final String QCS0035 = "QCS0035";  //库存变化明细表反馈
        public static final String QCS0036 = "QCS0036";  //SPC参数设置表
        public static final String QCS0037 = "QCS0037";  //SPC抽检数据记录表
        public static final String QCS0038 = "QCS0038";  //检验方案单
        public static final String QCS0039= "QCS0039";  //检验方案单取消
        public static final String QCS0040 = "QCS0040";  //外购放行单
        /**
         * QCS0041 to QCS0045 share one description and differ only by the content named in
         * brackets, each as its own string.
         */
        public static final String QCS0041 = "QCS0041";  //消息机制（用于下载图片信息等）
        public static final String QCS0042 = "QCS0042";  //消息机制（客诉异常反馈单）
        public static final String QCS0043 = "QCS0043";  //消息机制（文件反馈信息）
        public static final String QCS0044 = "QCS0044";  //消息机制（来料异常单反馈）
        public static final String QCS0045 = "QCS0045";  //消息机制（客退单反馈）
        /*EAM反馈接口*/
        public static final String EAM0001 = "EAM0001";        //保养工单
        /**
         * EAM codes follow the same four-digit, zero-padded pattern and run 0001 to 0032 with no
         * gaps.
         */
        public static final String EAM0002 = "EAM0002";         //保养点检单
        public static final String EAM0003 = "EAM0003";         //保养机器状态
        public static final String EAM0004 = "EAM0004";         //保养苏州日历使用率
        public static final String EAM0005 = "EAM0005";         //保养无锡日历使用率
        public static final String EAM0006 = "EAM0006";         //保养机器雷达图
        public static final String EAM0007 = "EAM0007";         //偏差单
        public static final String EAM0008 = "EAM0008";         //偏差单明细
        public static final String EAM0009 = "EAM0009";         //物料署名表
        public static final String EAM0010 = "EAM0010";         //物料电子签核表
        public static final String EAM0011 = "EAM0011";         //文件变更单
        public static final String EAM0012 = "EAM0012";         //文件变更IRIS表单
        public static final String EAM0013 = "EAM0013";         //EAM机器信息维护单
        public static final String EAM0014 = "EAM0014";         //SMT监控（时间）
        public static final String EAM0015 = "EAM0015";         //SMT监控（数量）
        public static final String EAM0016 = "EAM0016";         //SMT监控（SPI）
        public static final String EAM0017 = "EAM0017";         //ERP物料数据
        public static final String EAM0018 = "EAM0018";         //质量信息传递单
        public static final String EAM0019 = "EAM0019";         //质量信息传递单明细表
        public static final String EAM0020 = "EAM0020";         //一拖二物料需求单
        public static final String EAM0021 = "EAM0021";         //机器维修绩效
        public static final String EAM0022 = "EAM0022";           //不良现象
        public static final String EAM0023 = "EAM0023";           //产线信息
        public static final String EAM0024 = "EAM0024";            //线体信息
        public static final String EAM0025 = "EAM0025";            //机型信息
        /**
         * Although its detail lines are tied to EAM0013, the two strings differ, so each is
         * matched on its own.
         */
        public static final String EAM0026 = "EAM0026";            //EAM机器信息（邮件内容，明细同EAM0013）
        public static final String EAM0027 = "EAM0027";            //外协信息
        public static final String EAM0028 = "EAM0028";            //模治具维护单
        public static final String EAM0029 = "EAM0029";            //耗材BOM维护单
        public static final String EAM0030 = "EAM0030";            //部件BOM单
        public static final String EAM0031 = "EAM0031";            //稼动率报表
        public static final String EAM0032 = "EAM0032";            //耗材BOM单

        /*OA反馈接口*/
        public static final String OA_MRB = "OA_MRB"; //MRB评议结果
        /**
         * OA codes are words with an OA_ prefix rather than numbers, and each value equals its
         * constant name.
         */
        public static final String OA_BAD = "OA_BAD"; //不良判定单
        public static final String OA_REDCARD = "OA_REDCARD"; //客诉异常处理单

    }

    /*配置项编码 */
    public static final class  ConfigCode{
        /**
         * Each setting is a _KEY string naming the entry, paired with a _VALUE default; this
         * default of 1 equals UpdateLogModeValue.FAIL numerically.
         */
        public static final String SAVE_IMS_UPDATE_LOG_KEY = "save_ims_update_log";             //保存回写ims的日志
        public static final int  SAVE_IMS_UPDATE_LOG_VALUE = 1;
        public static final String SAVE_OTHER_UPDATE_LOG_KEY = "save_other_update_log";         //保存回写其它系统的日志
        public static final int SAVE_OTHER_UPDATE_LOG_VALUE = 1;
        public static final String SAVE_QUEUE_MERGE_LOG_KEY = "save_queue_merge_log";           //保存队列执行的日志
        public static final int SAVE_QUEUE_MERGE_LOG_VALUE = 1;
        public static final String  QUEUE_MAX_TRY_COUNT_KEY = "queue_max_try_count";            //队列中流水可尝试次数
        /**
         * By default a queued item may be tried at most 5 times.
         */
        public static final int QUEUE_MAX_TRY_COUNT_VALUE = 5;
        public static final String SINGLE_REQ_MAX_COUNT_KEY = "single_req_mqx_count";           //单次单据更新最大数目
        /**
         * Default cap of 500 documents per update request; at this cap a batch of 1,200 needs 3
         * requests (500, 500, 200).
         */
        public static final int SINGLE_REQ_MAX_COUNT_VALUE = 500;
        public static final String QUEUE_PROCESS_INTERVAL_KEY = "queue_process_interval";       //队列处理间隔
        public static final int QUEUE_PROCESS_INTERVAL_VALUE = 60;
        public static final String QUEUE_MERGE_ENABLED_KEY = "queue_merge_enabled";             //队列是否可合并
        /**
         * This default is the String "n", not an int like its neighbours, so it is read as text
         * rather than as a number.
         */
        public static final String QUEUE_MERGE_ENABLED_VALUE = "n";
        public static final String  QUEUE_MERGE_MAX_COUNT_KEY = "queue_merge_max_count";        //队列合并时，单次处理流水最大数目
        /**
         * When merging, at most 500 queued items are handled in one pass by default, the same
         * figure as the single-request cap above.
         */
        public static final int QUEUE_MERGE_MAX_COUNT_VALUE = 500;
        public static final String QUEUE_MERGE_INTERVAL_KEY = "queue_merge_interval";           //队列合并的间隔时间，单位为秒
        /**
         * 120 seconds, that is 2 minutes, between merge runs by default.
         */
        public static final int QUEUE_MERGE_INTERVAL_VALUE = 120;
        public static final String CUSTOM_JOB1_INTERVAL_KEY = "custom_job1_interval";          //自定义任务1执行间隔，单位为分钟
        /**
         * 10 minutes is 600 seconds, so this default is five times the merge interval above.
         */
        public static final int CUSTOM_JOB1_INTERVAL_VALUE = 10;
        public static final String DOCKING_BRAND_KEY = "docking_brand";                         //EAM对接系统品牌，99-无
        public static final int DOCKING_BRAND_VALUE = 99;
    }

    /* 配置项值类型*/
    public static final class ConfigValueType{
        /**
         * The three type tags are lower-case strings naming how a configuration value's text is
         * read: as text, as a number or as a true/false flag.
         */
        public static final String STRING  = "string";
        public static final String NUMBER = "number";
        public static final String BOOL = "bool";
    }

    /*回写日志记录模式*/
    public static final class UpdateLogModeValue{
        /**
         * Levels grow in coverage from 0 to 2, so each higher value records everything the lower
         * one does and more.
         */
        public static final int NONE = 0;  //都不记录
        public static final int FAIL = 1;  //仅失败的记录
        public static final int ALL = 2;   //所有的都记录
    }
}
