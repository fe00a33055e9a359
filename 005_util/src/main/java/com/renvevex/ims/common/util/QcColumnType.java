/*
 * Defines the fixed codes of the quality-control module as constants in nested holder classes.
 * Each SelectorCode entry is a String key, and every other group is a set of int codes. Nothing
 * here is computed or stored at runtime, so callers compare a column value against the group that
 * belongs to that column. Several groups reuse the same numbers with different meanings. For
 * example, PASS is 1 in ClRs but 2 in EamRs, so a value read against the wrong group silently
 * means something else.
 */
package com.renvevex.ims.common.util;

/**
 * 一些选择代码字段的定义
 */
public class QcColumnType {

    /**
     * Every value is its field name in lower case with a "qc_" prefix, and all of the keys differ
     * from one another. Keep both rules when adding a key, so that no two selectors collide.
     */
    public static class SelectorCode{
        //抽样方案
        public static final String QC_SPL_SCH = "qc_spl_sch";
        // 加严设置
        public static final String QC_TSPL_TYPE = "qc_tspl_type";
        // 抽样方式
        public static final String QC_SPL_TYPE = "qc_spl_type";
        // 品检料件
        public static final String QC_MTRL = "qc_mtrl";
        // 设备检则
        public static final String QC_EAM_ITEM = "qc_eam_item";
        // 仪器检则
        public static final String QC_EAM_HD = "qc_eam_hd";
        // 内部点检则
        public static final String QC_EAM_ITEM_DT = "qc_eam_item_dt";
        // 检验类型
        public static final String QC_CL = "qc_cl";
        // MRB表
        public static final String QC_MRB = "qc_mrb";
        // 品目模板
        public static final String QC_OL_CLS = "qc_ol_cls";
        // 点检频率
        public static final String QC_OL_FRQ = "qc_ol_frq";
        // 检则水准
        public static final String QC_OL_CHK_LV = "qc_ol_chk_lv";
        // 检则类型
        public static final String QC_OL_CHK_TYPE = "qc_ol_chk_type";
        // 文档类型
        public static final String QC_OL_DOC_TYPE = "qc_ol_doc_type";
        // 文档
        public static final String QC_OL_DOC = "qc_ol_doc";
        //上下限检查规范
        public static final String QC_SL_DL = "qc_sl_dl";
        //检验类别
        public static final String QC_QCTP_TYPE = "qc_qctp_type";
        //点检日志
        public static final String QC_OL_PL="qc_ol_pl";
    }
    /**
     * 抽样级别
     * 11-特殊检查级别S-1
     * 12-特殊检查级别S-2
     * 13-特殊检查级别S-3
     * 14-特殊检查级别S-4
     * 21-普通检查级别1
     * 22-普通检查级别2
     * 23-普通检查级别3
     * 31-MIL-STD-1916使用K代码
     * 32-MIL-STD-1916,使用F代码
     * 33-JIS-Z9009使用KF代码
     */
    public static class SplLev{
        /**
         * The tens digit gives the family and the units digit gives the level within it: 1x is
         * special S-1..S-4, 2x is general levels 1–3, and 3x holds the code letters of other
         * standards. For example, 13 / 10 = 1 (special) and 13 % 10 = 3, which is S-3.
         */
        public static final int SPECIAL_LEVEL_1 = 11;
        public static final int SPECIAL_LEVEL_2 = 12;
        public static final int SPECIAL_LEVEL_3 = 13;
        public static final int SPECIAL_LEVEL_4 = 14;
        /**
         * The SAME_LEVEL_* constants hold the general-level codes 21–23 from the list above.
         */
        public static final int SAME_LEVEL_1 = 21;
        public static final int SAME_LEVEL_2 = 22;
        public static final int SAME_LEVEL_3 = 23;
        /**
         * K, F and KF hold the 3x codes, that is the K, F and KF code options listed above.
         */
        public static final int K = 31;
        public static final int F = 32;
        public static final int KF = 33;
    }

    /**
     * 调质来源
     * 1-同基准方案
     * 2-指定方案
     */
    public static class ValSrcType{
        /**
         * The codes start at 1, so an int column left at 0 matches neither SAME nor SPECIFY.
         */
        public static final int SAME = 1;
        public static final int SPECIFY = 2;
    }

    /**
     * AQL类型
     */
    public static class AQL{
        /**
         * These are ordinal codes 1–26 whose suffix equals the value. They carry no AQL percentage
         * themselves, so AQL_10 is just code 10.
         */
        public static final int AQL_1 = 1;
        public static final int AQL_2 = 2;
        public static final int AQL_3 = 3;
        public static final int AQL_4 = 4;
        public static final int AQL_5 = 5;
        public static final int AQL_6 = 6;
        public static final int AQL_7 = 7;
        public static final int AQL_8 = 8;
        public static final int AQL_9 = 9;
        public static final int AQL_10 = 10;
        public static final int AQL_11 = 11;
        public static final int AQL_12 = 12;
        public static final int AQL_13 = 13;
        public static final int AQL_14 = 14;
        public static final int AQL_15 = 15;
        public static final int AQL_16 = 16;
        public static final int AQL_17 = 17;
        public static final int AQL_18 = 18;
        public static final int AQL_19 = 19;
        public static final int AQL_20 = 20;
        public static final int AQL_21 = 21;
        public static final int AQL_22 = 22;
        public static final int AQL_23 = 23;
        public static final int AQL_24 = 24;
        public static final int AQL_25 = 25;
        public static final int AQL_26 = 26;

    }
    /**
     * 检验流程种类
     * 1-IQC(物料来料品检)
     * 2-OVC(外观检)
     * 3-ISC(全检)
     * 4-FQ(功能品检)
     * 5-LQC(移材品检)
     * 6-OLC(机台点检)
     * 7-FQC(产品检)
     * 8-OQC(出货品检)
     * 9-LDQC(装载品检)
     * 10-RTQC(回流品检)
     * 11-OUT(委外加工)
     * 12-WPQC(工单产检)
     * 13-PQC(制程品检【工序】)
     */
    public static class LauType {
        /**
         * The codes run without gaps from 1 to 13. QcLevTarget reuses four of them with the same
         * numbers, but QcprocType numbers the same stage names differently.
         */
        public static final int IQC = 1;
        public static final int OVC = 2;
        public static final int ISC = 3;
        public static final int FQ = 4;
        public static final int LQC = 5;
        public static final int OLC = 6;
        public static final int FQC = 7;
        public static final int OQC = 8;
        public static final int LDQC = 9;
        public static final int RTQC = 10;
        public static final int OUT = 11;
        public static final int WPQC = 12;
        public static final int PQC = 13;
    }

    //行列品质管制状态
    public static class Mgr {
        /**
         * DEF is 0, so an int field left at Java's default value reads as DEF and not as USE or
         * DISABLE.
         */
        public static final int DEF = 0;
        public static final int USE = 1;
        public static final int DISABLE = 2;
    }
    /**
     * 抽样方式
     * 1-正常
     * 2-加严
     * 3-放宽
     */
    public static class SplType{
        /**
         * The numbers 1–3 line up with QcLev105E: NORMAL is 1 in both, TIGHTEND and STRICTER are
         * 2, and BOARDEN and RELAX are 3. A value from one group therefore compares directly
         * against the other.
         */
        public static final int NORMAL = 1;
        public static final int TIGHTEND = 2;
        public static final int BOARDEN = 3;
    }

    /**
     * Uses the same 1/2/3 layout as SplType, with different names for the tightened and relaxed
     * cases.
     */
    public static class QcLev105E{
        public static final int NORMAL = 1;
        public static final int STRICTER = 2;
        public static final int RELAX = 3;
    }
    /**
     * 检验水准
     * 1-T
     * 2-VII
     * 3-VI
     * 4-V
     * 5-IV
     * 6-III
     * 7-II
     * 8-I
     * 9-R
     */
    public static class QcLevel{
        public static final int T = 1;
        public static final int VII = 2;
        public static final int VI = 3;
        public static final int V =4;
        public static final int IV = 5;
        public static final int III = 6;
        public static final int II = 7;
        public static final int I =8;
        public static final int R = 9;
    }

    /**
     * Each value equals the LauType code of the same name (IQC 1, FQC 7, OQC 8, PQC 13), so a
     * LauType value can be tested against these directly.
     */
    public static class QcLevTarget {
        public static final int IQC = 1;
        public static final int FQC = 7;
        public static final int OQC = 8;
        public static final int PQC = 13;
    }

    //自动开立检验单
    public static class IpqcType {
        //不开启
        public static final int NOTNABLE = 0;
        //自动开启(固定时间)
        public static final int TIME = 1;
        //自动开启(固定数量)
        public static final int NUMBER = 2;
    }

    //特殊检验状态
    public static class PsplFstType {
        /**
         * 无
         */
        public static final int NONE = 0;
        /**
         * 启动特殊品检
         */
        public static final int WP = 1;
        /**
         * 条件启动
         */
        public static final int MO = 2;
        /**
         * 客户指定
         */
        public static final int CL = 3;
    }

    /**
     * CUSTOM is 0, the named standards take 1–6, and ALL is the highest code at 7.
     */
    public static class SplSchType{
        public static final int CUSTOM = 0;
        public static final int MIL_STD_105E = 1;
        public static final int GB_T2828_1 = 2;
        public static final int JIS_Z9015_1 = 3;
        public static final int C_0 = 4;
        public static final int MIL_STD_1916_JS = 5;
        public static final int MIL_STD_1916_JL = 6;
        public static final int ALL = 7;
    }
    /**
     * 调整规则
     * 1,由正常到严
     * 2,由正常到放
     * 3,由严到正常
     * 4,由放到正常
     */
    public static class QcruleType{
        //1,由正常到严
        public static final int NORMAL_TO_TIGHTEND = 1;
        //2,由正常到放
        public static final int NORMAL_TO_BOARDEN = 2;
        //3,由严到正常
        public static final int TIGHTEND_TO_NORMAL = 3;
        //4,由放到正常
        public static final int BOARDEN_TO_NORMAL = 4;
    }

    /**
     * 0,通用
     * 1,IQC
     * 2,OQC
     * 3,FQC
     * 4,PQC
     */
    public static class QcprocType{
        /**
         * COMMON is 0, and the numbering differs from LauType: here OQC is 2, FQC is 3 and PQC is
         * 4, whereas LauType gives them 8, 7 and 13. Never compare values across the two groups.
         */
        public static final int COMMON = 0;
        public static final int IQC = 1;
        public static final int OQC = 2;
        public static final int FQC = 3;
        public static final int PQC = 4;
    }

    //合格:1
    //不合格:2
    public static class QcStat{
        /**
         * PASS is 1 and NG is 2, the same layout as ClRs, SplItemRs, QltyStatOld and OlPlRs, but
         * the reverse of EamRs and ItemRs.
         */
        public static final int PASS = 1;
        public static final int NG = 2;
    }

    //加严控制
    public static class TsplCtrl{
        /**
         * 无
         */
        public static final int NONE = 0;
        /**
         * 启动加严
         */
        public static final int ENABLE = 1;
        /**
         * 不自动加严
         */
        public static final int NOTNABLE = 2;
    }

    /**
     * 检验类别
     */
    public static class MdtCheckType{
        /**
         * The names and values match MdtLauType one for one.
         */
        public static final int IQC = 1;
        public static final int AQC = 2;
        public static final int RQC = 3;
        public static final int MQC = 4;
        public static final int ROQC = 5;
    }

    /**
     * 检验任务状态
     * 0-备检
     * 1-加严中
     * 2-检验中
     * 3-检验完成
     */
    public static class ClStat {
        /**
         * Tracks task progress from 0 to 3. TSPLING here is 1, the same number as
         * TsplStat.TSPLING, although the two belong to different columns.
         */
        public static final int PREPARE = 0;
        public static final int TSPLING = 1;
        public static final int INSEPECTING = 2;
        public static final int INSEPECTED = 3;
    }
    /**
     * 验证结论
     * 0-不明
     * 1-合格
     * 2-不合格
     */
    public static class ClRs {
        /**
         * UNKNOWN is 0, so a result that was never set reads as unknown rather than as pass or
         * fail.
         */
        public static final int UNKNOWN = 0;
        public static final int PASS = 1;
        public static final int NG = 2;
    }
    /**
     * 加严状态
     * 0-未加严
     * 1-加严中
     * 2-已加严
     */
    public static class TsplStat{
        /**
         * The codes run from not tightened (0) through tightening (1) to tightened (2).
         */
        public static final int UNTSPL = 0;
        public static final int TSPLING = 1;
        public static final int TSPLED = 2;
    }

    /**
     * OQC样本检测项
     * 0-不明
     * 1-合格
     * 2-不合格
     */
    public static class SplItemRs {
        /**
         * Uses the same 0/1/2 layout as ClRs, with 0 as the unknown value.
         */
        public static final int UNKNOWN = 0;
        public static final int PASS = 1;  //PASS
        public static final int NG = 2;   //NG
    }

    /**
     * 点检状况
     * 0-不明
     * 1-PASS
     * 2-NG
     */
    public static class QltyStatOld {
        /**
         * Its values match SplItemRs exactly.
         */
        public static final int UNKNOWN = 0;
        public static final int PASS = 1;  //PASS
        public static final int NG = 2;   //NG
    }

    /**
     * 设备类型
     * 1-设备
     * 2-模块
     * 3-备品
     */
    public static class EamModelType {
        /**
         * The three codes run 1–3, with no 0 code.
         */
        public static final int DEV = 1;
        public static final int MOD = 2;
        public static final int SPARE = 3;
    }
    /**
     * 检验类别
     */
    public static class MdtLauType {
        public static final int IQC = 1;
        public static final int AQC = 2;
        public static final int RQC = 3;
        public static final int MQC = 4;
        public static final int ROQC = 5;
    }
    /**
     *  点检结果
     *  0-不明
     *  1-ng
     *  2-pass
     */
    public static class EamRs {
        /**
         * The order is reversed from ClRs: NG is 1 and PASS is 2. A ClRs.PASS value of 1 would
         * therefore read as NG here.
         */
        public static final int UNKNOWN = 0;
        public static final int NG = 1;
        public static final int PASS = 2;
    }
    /**
     * 点检结果
     */
    public static class ItemRs {
        /**
         * Its values match EamRs, with NG as 1 and PASS as 2.
         */
        public static final int UNKNOWN = 0;
        public static final int NG = 1;
        public static final int PASS = 2;
    }

    /**
     * Codes 0–8 are dispositions of a rejected batch. Codes 5–8 are the sorted variants of
     * accept-into-stock, refuse, return and scrap. Work-order sorting starts at 100, which leaves
     * 9–99 unused.
     */
    public static class MrbRs {
        public static final int WAIT = 0; // 未分选
        public static final int ACCEPT = 1; // 让步接收
        public static final int RETURN_SUP = 2; // 退货
        public static final int REFUSE = 3; // 拒收
        /**
         * Scrap is code 4, and its sorted variant is SELECT_SCRAP at 8.
         */
        public static final int SCRAP = 4;

        public static final int SELECT_IN_STOCK = 5; // 挑选入库
        public static final int SELECT_REFUSE = 6; // 挑选拒收
        public static final int SELECT_RETURN_SUP = 7; // 挑选退货
        public static final int SELECT_SCRAP = 8; // 挑选报废

        // 以下为工单挑选
        public static final int MAINTAIN = 100;
        /**
         * REWORK is 101 here but 2 in NgDealType, so the two groups' codes must not be mixed.
         */
        public static final int REWORK = 101;
        public static final int SELECT_MRS = 102;
    }

    // 1-自采 2-受供商
    public static class PickType {
        /**
         * There is no 0 code, so an unset int matches neither SELF nor SUP.
         */
        public static final int SELF = 1;
        public static final int SUP = 2;
    }

    // 1-良品 2-不良品
    public static class PickScanType {
        /**
         * GOOD is 1 and BAD is 2.
         */
        public static final int GOOD = 1;
        public static final int BAD = 2;
    }

    // 制程检验项维护中，不合格品去向
    // 1-修补工位 2-不合格区域
    public static class NglbFlowto {

        /**
         * These codes name where a failed item in process inspection goes.
         */
        public static final int MAINTAIN_WP = 1;
        public static final int BAD_WP = 2;
    }

    // 工位产检不合格批产品处理方式
    // 1-工位维修 2-工位返工 3-工位报废
    public static class NgDealType {
        /**
         * MAINTAIN, REWORK and SCRAP are 1–3 here, while MrbRs uses 100 and 101 for its maintain
         * and rework codes.
         */
        public static final int MAINTAIN = 1;
        public static final int REWORK = 2;
        public static final int SCRAP = 3;
    }

    /**
     * 点检频率
     * 1-MO开工检
     * 2-四小时检
     * 3-班检
     * 4-周检
     * 5-月检
     * 6-自定义
     */
    public static class OlFrqType {
        //MO开工检
        public static final int MO_CH = 1;
        //四小时检
        public static final int FOUR_HOURS = 2;
        //班检
        public static final int PER_SHIFT = 3;
        //周检
        public static final int WEEKLY = 4;
        //月检
        public static final int MONTHLY = 5;
        //自定义
        public static final int CUST = 6;

    }

    /**
     * 确认结果
     * 0-未选择
     * 1-合格
     * 2-不合格
     */
    public static class OlPlRs {
        /**
         * UNKNOW is 0 and means no choice has been made yet.
         */
        public static final int UNKNOW = 0;
        //合格
        public static final int QUALIFIED = 1;
        //不合格
        public static final int UNQUALIFIED = 2;
    }

    /**
     * 点检日志数据来源
     * 0-自动生成
     * 1-手动新增
     */
    public static class OlPlSrc {
        //自动生成
        public static final int AUTO_CREATED = 0;
        //手动生成
        public static final int MANUAL_CREATED = 1;
    }

    /**
     * 点检日志状态
     * 1-未审核
     * 2-待审核
     * 3-已审核
     * 4-已关闭
     */
    public static class OlPlStat {
        /**
         * The review states run from 1 to 4, so a 0 in this column matches no state.
         */
        public static final int UNAUDIT = 1;
        public static final int AUDITING = 2;
        public static final int AUDITED = 3;
        public static final int CLOSED = 4;
    }

    /**
     * 检验类别字段：
     * 属性：
     * 1-出货检验
     * 2-客户指定
     * 3-其他
     */
    public static class QctpSpcl {
        /**
         * The codes are 1–3, with OTHER as the catch-all at 3.
         */
        public static final int IS_OUT = 1;
        public static final int IS_MG = 2;
        public static final int OTHER = 3;
    }

    /**
     * 标签类型
     */
    public static class ClLbType {
        //产品标标签类型
        public static final int PROD_LABEL = 1;
        //箱标标签类型
        public static final int BOX_LABEL = 2;
        //配件标标签类型
        public static final int ACC_LABEL = 3;
    }

    public static class LevTargetType {
        /**
         * DEF is 0, so an unset int reads as the default target.
         */
        public static final int DEF = 0;
        public static final int SUP = 1;
        public static final int CUST = 2;
    }

    /**
     * 销毁类型
     * 1-无需销毁
     * 2-物料销毁
     * 3-MG销毁
     */
    public static class ScrapType {
        /**
         * SCRAP_WU (1) means no destruction is needed, while 2 and 3 name what gets destroyed.
         */
        public static final int SCRAP_WU = 1;
        public static final int SCRAP_MTRL = 2;
        public static final int SCRAP_MG = 3;
    }

    public static final class QcCl {
        /**
         * Holds seven distinct action codes from 1 to 7. The class is final and contains only
         * constants.
         */
        public static final int GET_PRJ_DATA = 1;
        public static final int GET_MTRL_PARAMS = 2;
        public static final int GET_ACRE = 3;
        public static final int GET_1916_RESULT = 4;
        public static final int ADD_PROC = 5;
        public static final int RESET_PREV_PROC = 6;
        public static final int RESET_PROC = 7;
    }

    public static final class ConfirmName {
        /**
         * Holds a String key rather than an int code.
         */
        public static final String IPQC_CL_PRJ = "ipqc_cl_prj";
    }
}
