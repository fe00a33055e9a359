/*
 * Declares shared column descriptors for quality-inspection data as interface constants, which
 * Java makes public, static and final, so every implementer and importer sees the same instances.
 * Each ColumnDesc is built from a display label and a ColumnDescDef type. Status columns also pass
 * a lambda that calls addMapValue to pair each stored integer code with its label. Several code
 * sets recur across columns, such as the 1–9 ladder T through R and the 1–3 normal, tightened,
 * reduced scale, so related columns must keep their codes aligned.
 */
package com.renvevex.ims.qc.util;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;

/**
 * 质量列名描述定义
 * 定义了每一个质量字段的名称、类型、取值对应的名称等。
 */
public interface QcColumnDescDef extends BsColumnDescDef{

    /**
     * Codes 0 to 7 select the sampling scheme: 0 is user-defined, 1 to 6 name the listed
     * standards, and 7 means full inspection. The counting and variables forms of MIL-STD-1916
     * take separate codes, 5 and 6. A stored value outside 0–7 has no label registered here.
     */
    ColumnDesc SPL_SCH_TYPE = new ColumnDesc("抽样方案类型", ColumnDescDef.STAT, col -> {
        col.addMapValue(0, "自定义");
        col.addMapValue(1, "MIL-STD-105E");
        col.addMapValue(2, "GB/T2828.1");
        col.addMapValue(3, "JIS Z9015-1");
        col.addMapValue(4, "C=0");
        col.addMapValue(5, "MIL-STD-1916 计数型");
        col.addMapValue(6, "MIL-STD-1916 计量型");
        col.addMapValue(7, "全检");
    });

    //添加属性：SPL_TYPE:检验方式
    ColumnDesc SPL_TYPE = new ColumnDesc("检验方式", ColumnDescDef.STAT, col -> {
        // Registered in the order 3, 1, 2, but the codes follow the same scale as the QC_LEV105E
        // columns: 1 normal, 2 tightened, 3 reduced. Keep the two sets identical when editing
        // either one.
        col.addMapValue(3, "放宽");
        col.addMapValue(1, "正常");
        col.addMapValue(2, "加严");
    });

    /**
     * Typed CODE, so the value is held as a code string, unlike the INT-typed SPL_QTY below.
     */
    ColumnDesc SPL_CODE = new ColumnDesc("字码", ColumnDescDef.CODE);

    /**
     * TSPL_QTY further down reuses the label 抽样数量 with the QTY type, so the two columns differ
     * only by constant name and type.
     */
    ColumnDesc SPL_QTY = new ColumnDesc("抽样数量", ColumnDescDef.INT);

    //AQL
    ColumnDesc AQL01 = new ColumnDesc("0.01", ColumnDescDef.CODE);
    /**
     * Together with AQL01 above, AQL01 to AQL26 carry the 26 AQL values in ascending order, and
     * each two-digit suffix equals the AQL status code with the same value. For example, AQL13 is
     * "2.5" and AQL code 13 also maps to "2.5". These labels write "1.0" and "4.0" where the AQL
     * map writes "1" and "4", so match them by suffix rather than by label text.
     */
    ColumnDesc AQL02 = new ColumnDesc("0.015", ColumnDescDef.CODE);
    ColumnDesc AQL03 = new ColumnDesc("0.025", ColumnDescDef.CODE);
    ColumnDesc AQL04 = new ColumnDesc("0.04", ColumnDescDef.CODE);
    ColumnDesc AQL05 = new ColumnDesc("0.065", ColumnDescDef.CODE);
    ColumnDesc AQL06 = new ColumnDesc("0.1", ColumnDescDef.CODE);
    ColumnDesc AQL07 = new ColumnDesc("0.15", ColumnDescDef.CODE);
    ColumnDesc AQL08 = new ColumnDesc("0.25", ColumnDescDef.CODE);
    ColumnDesc AQL09 = new ColumnDesc("0.4", ColumnDescDef.CODE);
    ColumnDesc AQL10 = new ColumnDesc("0.65", ColumnDescDef.CODE);
    ColumnDesc AQL11 = new ColumnDesc("1.0", ColumnDescDef.CODE);
    ColumnDesc AQL12 = new ColumnDesc("1.5", ColumnDescDef.CODE);
    ColumnDesc AQL13 = new ColumnDesc("2.5", ColumnDescDef.CODE);
    ColumnDesc AQL14 = new ColumnDesc("4.0", ColumnDescDef.CODE);
    ColumnDesc AQL15 = new ColumnDesc("6.5", ColumnDescDef.CODE);
    ColumnDesc AQL16 = new ColumnDesc("10", ColumnDescDef.CODE);
    ColumnDesc AQL17 = new ColumnDesc("15", ColumnDescDef.CODE);
    ColumnDesc AQL18 = new ColumnDesc("25", ColumnDescDef.CODE);
    ColumnDesc AQL19 = new ColumnDesc("40", ColumnDescDef.CODE);
    ColumnDesc AQL20 = new ColumnDesc("65", ColumnDescDef.CODE);
    ColumnDesc AQL21 = new ColumnDesc("100", ColumnDescDef.CODE);
    ColumnDesc AQL22 = new ColumnDesc("150", ColumnDescDef.CODE);
    ColumnDesc AQL23 = new ColumnDesc("250", ColumnDescDef.CODE);
    ColumnDesc AQL24 = new ColumnDesc("400", ColumnDescDef.CODE);
    ColumnDesc AQL25 = new ColumnDesc("650", ColumnDescDef.CODE);
    ColumnDesc AQL26 = new ColumnDesc("1000", ColumnDescDef.CODE);

    //抽样数量
    ColumnDesc SPL_QTY01 = new ColumnDesc("0.01", ColumnDescDef.CODE);
    /**
     * SPL_QTY01 to SPL_QTY16 reuse the first sixteen AQL labels, "0.01" through "10", in the same
     * order, so SPL_QTYnn and AQLnn share a label for every nn up to 16. They are CODE-typed
     * strings, not integer counts.
     */
    ColumnDesc SPL_QTY02 = new ColumnDesc("0.015", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY03 = new ColumnDesc("0.025", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY04 = new ColumnDesc("0.04", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY05 = new ColumnDesc("0.065", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY06 = new ColumnDesc("0.1", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY07 = new ColumnDesc("0.15", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY08 = new ColumnDesc("0.25", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY09 = new ColumnDesc("0.4", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY10 = new ColumnDesc("0.65", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY11 = new ColumnDesc("1.0", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY12 = new ColumnDesc("1.5", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY13 = new ColumnDesc("2.5", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY14 = new ColumnDesc("4.0", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY15 = new ColumnDesc("6.5", ColumnDescDef.CODE);
    ColumnDesc SPL_QTY16 = new ColumnDesc("10", ColumnDescDef.CODE);

    //AQL抽样类型
    ColumnDesc SPL_JS01 = new ColumnDesc("T", ColumnDescDef.CODE);
    /**
     * SPL_JS01 to SPL_JS09 run T, VII, VI, V, IV, III, II, I, R, and each suffix matches the
     * QC_LEV1916 status code with that label. For example, SPL_JS05 is "IV" and QC_LEV1916 code 5
     * is "IV". The SPL_JL, SPL_K and SPL_F groups below follow the same nine-step order.
     */
    ColumnDesc SPL_JS02 = new ColumnDesc("VII", ColumnDescDef.CODE);
    ColumnDesc SPL_JS03 = new ColumnDesc("VI", ColumnDescDef.CODE);
    ColumnDesc SPL_JS04 = new ColumnDesc("V", ColumnDescDef.CODE);
    ColumnDesc SPL_JS05 = new ColumnDesc("IV", ColumnDescDef.CODE);
    ColumnDesc SPL_JS06 = new ColumnDesc("III", ColumnDescDef.CODE);
    ColumnDesc SPL_JS07 = new ColumnDesc("II", ColumnDescDef.CODE);
    ColumnDesc SPL_JS08 = new ColumnDesc("I", ColumnDescDef.CODE);
    ColumnDesc SPL_JS09 = new ColumnDesc("R", ColumnDescDef.CODE);

    //AQL接收值
    ColumnDesc SPL_JL01 = new ColumnDesc("T", ColumnDescDef.CODE);
    /**
     * These use the same nine labels and suffix order as SPL_JS; because the labels repeat
     * exactly, only the constant prefix tells the columns apart.
     */
    ColumnDesc SPL_JL02 = new ColumnDesc("VII", ColumnDescDef.CODE);
    ColumnDesc SPL_JL03 = new ColumnDesc("VI", ColumnDescDef.CODE);
    ColumnDesc SPL_JL04 = new ColumnDesc("V", ColumnDescDef.CODE);
    ColumnDesc SPL_JL05 = new ColumnDesc("IV", ColumnDescDef.CODE);
    ColumnDesc SPL_JL06 = new ColumnDesc("III", ColumnDescDef.CODE);
    ColumnDesc SPL_JL07 = new ColumnDesc("II", ColumnDescDef.CODE);
    ColumnDesc SPL_JL08 = new ColumnDesc("I", ColumnDescDef.CODE);
    ColumnDesc SPL_JL09 = new ColumnDesc("R", ColumnDescDef.CODE);

    //K值
    ColumnDesc SPL_K01 = new ColumnDesc("T", ColumnDescDef.CODE);
    /**
     * The same T to R ladder again; SPL_K09 is "R", matching 1916 level code 9.
     */
    ColumnDesc SPL_K02 = new ColumnDesc("VII", ColumnDescDef.CODE);
    ColumnDesc SPL_K03 = new ColumnDesc("VI", ColumnDescDef.CODE);
    ColumnDesc SPL_K04 = new ColumnDesc("V", ColumnDescDef.CODE);
    ColumnDesc SPL_K05 = new ColumnDesc("IV", ColumnDescDef.CODE);
    ColumnDesc SPL_K06 = new ColumnDesc("III", ColumnDescDef.CODE);
    ColumnDesc SPL_K07 = new ColumnDesc("II", ColumnDescDef.CODE);
    ColumnDesc SPL_K08 = new ColumnDesc("I", ColumnDescDef.CODE);
    ColumnDesc SPL_K09 = new ColumnDesc("R", ColumnDescDef.CODE);

    //F值
    ColumnDesc SPL_F01 = new ColumnDesc("T", ColumnDescDef.CODE);
    /**
     * This fourth copy of the ladder gives nine columns for each of four groups, 36 in all, and
     * all four groups must stay in step if a level is ever added.
     */
    ColumnDesc SPL_F02 = new ColumnDesc("VII", ColumnDescDef.CODE);
    ColumnDesc SPL_F03 = new ColumnDesc("VI", ColumnDescDef.CODE);
    ColumnDesc SPL_F04 = new ColumnDesc("V", ColumnDescDef.CODE);
    ColumnDesc SPL_F05 = new ColumnDesc("IV", ColumnDescDef.CODE);
    ColumnDesc SPL_F06 = new ColumnDesc("III", ColumnDescDef.CODE);
    ColumnDesc SPL_F07 = new ColumnDesc("II", ColumnDescDef.CODE);
    ColumnDesc SPL_F08 = new ColumnDesc("I", ColumnDescDef.CODE);
    ColumnDesc SPL_F09 = new ColumnDesc("R", ColumnDescDef.CODE);

    //所属过程
    ColumnDesc QCPROC_TYPE = new ColumnDesc("所属过程", ColumnDescDef.STAT, col -> {
        // Code 0 covers the general case; codes 1 to 4 name specific processes. This numbering
        // differs from LAU_TYPE: OQC is 2 here, but shipping inspection is 8 in LAU_TYPE.
        col.addMapValue(0, "通用");
        col.addMapValue(1, "IQC");
        col.addMapValue(2, "OQC");
        col.addMapValue(3, "FQC");
        col.addMapValue(4, "生产入库检验");
    });

    //规则类型
    ColumnDesc QCRULE_TYPE = new ColumnDesc("规则类型", ColumnDescDef.STAT, col -> {
        // Each code is a move on the 1–3 strictness scale used by SPL_TYPE and QC_LEV105E. Rules 1
        // and 2 leave normal for tightened or reduced, and rules 3 and 4 return to normal. No code
        // moves directly between tightened and reduced.
        col.addMapValue(1, "正常->加严");
        col.addMapValue(2, "正常->放宽");
        col.addMapValue(3, "加严->正常");
        col.addMapValue(4, "放宽->正常");
    });

    //转换检验水平
    ColumnDesc SPL_LT_QTY = new ColumnDesc("统计批数量", ColumnDescDef.INT);
    /**
     * QC_STAT1 with SPL_LT_QTY1, and QC_STAT2 with SPL_LT_QTY2, form the consecutive and
     * non-consecutive condition pairs. Each pair is a pass/fail state (1 pass, 2 fail) plus an
     * integer lot count, alongside the statistic lot count SPL_LT_QTY.
     */
    ColumnDesc QC_STAT1 = new ColumnDesc("连续状态", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "合格");
        col.addMapValue(2, "不合格");
    });

    ColumnDesc SPL_LT_QTY1 = new ColumnDesc("连续批数量", ColumnDescDef.INT);
    ColumnDesc QC_STAT2 = new ColumnDesc("非连续状态", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "合格");
        col.addMapValue(2, "不合格");
    });
    ColumnDesc SPL_LT_QTY2 = new ColumnDesc("非连续批数量", ColumnDescDef.INT);

    /**
     * An integer ordinal for a row; BAT_B and BAT_E below hold integer start and end bounds.
     */
    ColumnDesc SPL_SCH_CO_CODE = new ColumnDesc("序号", ColumnDescDef.INT);

    ColumnDesc BAT_B = new ColumnDesc("起始", ColumnDescDef.INT);

    ColumnDesc BAT_E = new ColumnDesc("结束", ColumnDescDef.INT);

    /**
     * The three general and four special level columns mirror SPL_LEV codes 21–23 and 11–14. For
     * example, GENL2 corresponds to SPL_LEV code 22 and SPCL4 to code 14.
     */
    ColumnDesc GENL1 = new ColumnDesc("一般检验水平1", ColumnDescDef.CODE);
    ColumnDesc GENL2 = new ColumnDesc("一般检验水平2", ColumnDescDef.CODE);
    ColumnDesc GENL3 = new ColumnDesc("一般检验水平3", ColumnDescDef.CODE);
    ColumnDesc SPCL1 = new ColumnDesc("特殊检验水平1", ColumnDescDef.CODE);
    ColumnDesc SPCL2 = new ColumnDesc("特殊检验水平2", ColumnDescDef.CODE);
    ColumnDesc SPCL3 = new ColumnDesc("特殊检验水平3", ColumnDescDef.CODE);
    ColumnDesc SPCL4 = new ColumnDesc("特殊检验水平4", ColumnDescDef.CODE);

    //开箱方案
    ColumnDesc TSPL_TYPE_CODE = new ColumnDesc("开箱方式编码", ColumnDescDef.CODE);
    /**
     * With TSPL_TYPE_CODE above, a code and a name identify a box-opening method. TSPL_STD_LSL and
     * TSPL_STD_USL bound the box count, and TSPL_STD_QTY gives how many boxes to open, all as
     * integers.
     */
    ColumnDesc TSPL_TYPE_NAME = new ColumnDesc("开箱方式名称", ColumnDescDef.NAME);
    ColumnDesc TSPL_STD_LSL = new ColumnDesc("箱数下限", ColumnDescDef.INT);
    ColumnDesc TSPL_STD_USL = new ColumnDesc("箱数上限", ColumnDescDef.INT);
    ColumnDesc TSPL_STD_QTY = new ColumnDesc("开箱数量", ColumnDescDef.INT);

    ColumnDesc SPL_TYPE_CODE = new ColumnDesc("检验分类编码", ColumnDescDef.CODE);
    ColumnDesc SPL_TYPE_NAME = new ColumnDesc("检验分类名称", ColumnDescDef.NAME);

    /**
     * Code 0 defers to the organisation-level policy instead of deciding here; 1 turns box-opening
     * sampling on and 2 turns it off.
     */
    ColumnDesc TSPL_CTRL = new ColumnDesc("开箱抽样控制", ColumnDescDef.STAT, col -> {
        col.addMapValue(0, "以组织策略为准");
        col.addMapValue(1, "启用");
        col.addMapValue(2, "不启用");
    });

    //供应商验证
    ColumnDesc SUP_MGR_IQC = new ColumnDesc("IQC供应商管理", ColumnDescDef.STAT, col -> {
        // The IQC supplier switch uses 0 default, 1 enabled, 2 disabled. CUST_MGR_OQC and
        // CUST_MGR_FQC below use the same three codes but are keyed on customers, not suppliers.
        col.addMapValue(0, "默认");
        col.addMapValue(1, "启用");
        col.addMapValue(2, "禁用");
    });

    /**
     * Holds the current strictness on the 1 normal, 2 tightened, 3 reduced scale.
     * QC_LEV_DATE105E_IQC, a DATE column, pairs with it.
     */
    ColumnDesc QC_LEV105E_IQC = new ColumnDesc("IQC当前严宽级别（105E类）", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "正常");
        col.addMapValue(2, "加严");
        col.addMapValue(3, "放宽");
    });

    ColumnDesc QC_LEV_DATE105E_IQC = new ColumnDesc("IQC级别生效时间（105E类）", ColumnDescDef.DATE);

    /**
     * This default 1916 level and the current level QC_LEV1916_IQC below share the same nine
     * codes, 1 for T through 9 for R, so both columns can hold the same values; for example, code
     * 3 is VI in each.
     */
    ColumnDesc QC_LEV1916_DEF_IQC = new ColumnDesc("IQC正常严宽级别（1916）", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "T");
        col.addMapValue(2, "VII");
        col.addMapValue(3, "VI");
        col.addMapValue(4, "V");
        col.addMapValue(5, "IV");
        col.addMapValue(6, "III");
        col.addMapValue(7, "II");
        col.addMapValue(8, "I");
        col.addMapValue(9, "R");
    });

    ColumnDesc QC_LEV1916_IQC =  new ColumnDesc("IQC当前严宽级别（1916）", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "T");
        col.addMapValue(2, "VII");
        col.addMapValue(3, "VI");
        col.addMapValue(4, "V");
        col.addMapValue(5, "IV");
        col.addMapValue(6, "III");
        col.addMapValue(7, "II");
        col.addMapValue(8, "I");
        col.addMapValue(9, "R");
    });

    ColumnDesc QC_LEV_DATE1916_IQC = new ColumnDesc("IQC级别生效时间（1916）", ColumnDescDef.DATE);

    /**
     * An integer day count for the reduced level under IQC. OQC_LEV_DAYS, FQC_LEV_DAYS and the
     * generic LEV_WORKS_DAYS repeat it per process and for the target-based columns.
     */
    ColumnDesc IQC_LEV_DAYS = new ColumnDesc("IQC放宽级别有效天数", ColumnDescDef.INT);

    //客户验证
    ColumnDesc CUST_MGR_OQC = new ColumnDesc("OQC客户管理", ColumnDescDef.STAT, col -> {
        col.addMapValue(0, "默认");
        col.addMapValue(1, "启用");
        col.addMapValue(2, "禁用");
    });

    /**
     * The OQC copy of the 105E current-level column. Its codes must match the IQC and FQC copies
     * so that a value reads the same in every process.
     */
    ColumnDesc QC_LEV105E_OQC = new ColumnDesc("OQC当前严宽级别（105E类）", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "正常");
        col.addMapValue(2, "加严");
        col.addMapValue(3, "放宽");
    });

    ColumnDesc QC_LEV_DATE105E_OQC = new ColumnDesc("OQC级别生效时间（105E类）", ColumnDescDef.DATE);

    /**
     * The OQC default and current 1916 levels each repeat the full T to R list with codes 1 to 9.
     */
    ColumnDesc QC_LEV1916_DEF_OQC = new ColumnDesc("OQC正常严宽级别（1916）", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "T");
        col.addMapValue(2, "VII");
        col.addMapValue(3, "VI");
        col.addMapValue(4, "V");
        col.addMapValue(5, "IV");
        col.addMapValue(6, "III");
        col.addMapValue(7, "II");
        col.addMapValue(8, "I");
        col.addMapValue(9, "R");
    });

    ColumnDesc QC_LEV1916_OQC =  new ColumnDesc("OQC当前严宽级别（1916）", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "T");
        col.addMapValue(2, "VII");
        col.addMapValue(3, "VI");
        col.addMapValue(4, "V");
        col.addMapValue(5, "IV");
        col.addMapValue(6, "III");
        col.addMapValue(7, "II");
        col.addMapValue(8, "I");
        col.addMapValue(9, "R");
    });

    ColumnDesc QC_LEV_DATE1916_OQC = new ColumnDesc("OQC级别生效时间（1916）", ColumnDescDef.DATE);

    ColumnDesc OQC_LEV_DAYS = new ColumnDesc("OQC放宽级别有效天数", ColumnDescDef.INT);

    //FQC验证
    ColumnDesc CUST_MGR_FQC = new ColumnDesc("FQC客户管理", ColumnDescDef.STAT, col -> {
        // The FQC group mirrors the OQC group field for field, including a customer switch rather
        // than a supplier switch.
        col.addMapValue(0, "默认");
        col.addMapValue(1, "启用");
        col.addMapValue(2, "禁用");
    });

    ColumnDesc QC_LEV105E_FQC = new ColumnDesc("FQC当前严宽级别（105E类）", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "正常");
        col.addMapValue(2, "加严");
        col.addMapValue(3, "放宽");
    });

    ColumnDesc QC_LEV_DATE105E_FQC = new ColumnDesc("FQC级别生效时间（105E类）", ColumnDescDef.DATE);

    ColumnDesc QC_LEV1916_DEF_FQC = new ColumnDesc("FQC正常严宽级别（1916）", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "T");
        col.addMapValue(2, "VII");
        col.addMapValue(3, "VI");
        col.addMapValue(4, "V");
        col.addMapValue(5, "IV");
        col.addMapValue(6, "III");
        col.addMapValue(7, "II");
        col.addMapValue(8, "I");
        col.addMapValue(9, "R");
    });

    ColumnDesc QC_LEV1916_FQC = new ColumnDesc("FQC当前严宽级别（1916）", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "T");
        col.addMapValue(2, "VII");
        col.addMapValue(3, "VI");
        col.addMapValue(4, "V");
        col.addMapValue(5, "IV");
        col.addMapValue(6, "III");
        col.addMapValue(7, "II");
        col.addMapValue(8, "I");
        col.addMapValue(9, "R");
    });

    ColumnDesc QC_LEV_DATE1916_FQC = new ColumnDesc("FQC级别生效时间（1916）", ColumnDescDef.DATE);

    ColumnDesc FQC_LEV_DAYS = new ColumnDesc("FQC放宽级别有效天数", ColumnDescDef.INT);

    //制程验证

    ColumnDesc IPQC_TYPE = new ColumnDesc("制程巡检方式", ColumnDescDef.STAT, col -> {
        // Code 0 disables patrol inspection, 1 schedules it by production time and 2 by production
        // quantity. The labels pair mode 1 with IPQC_DPART (interval in hours) and mode 2 with
        // IPQC_TQTY (interval quantity), both QTY-typed.
        col.addMapValue(0, "不启用");
        col.addMapValue(1, "按生产时间");
        col.addMapValue(2, "按生产数量");
    });
    
    ColumnDesc IPQC_DPART =new ColumnDesc("巡检间隔生产时间（小时）", ColumnDescDef.QTY);
    ColumnDesc IPQC_TQTY = new ColumnDesc("巡检间隔生产数量", ColumnDescDef.QTY);

    /**
     * Last-piece inspection and inspection-exemption flags, both BOOL.
     */
    ColumnDesc IS_PSPL_LST = new ColumnDesc("末件检验", ColumnDescDef.BOOL);
    ColumnDesc IS_STS_QC = new ColumnDesc("免检", ColumnDescDef.BOOL);
    /**
     * Codes 1, 7, 8 and 13 are the numbers LAU_TYPE uses for incoming, final, shipping and
     * production-warehousing inspection. Because of this, a range value carries the same number as
     * the matching launch type.
     */
    ColumnDesc QC_LEV_TARGET = new ColumnDesc("加严放宽范围", ColumnDescDef.CODE, col -> {
        col.addMapValue(1, "来料检验（IQC）");
        col.addMapValue(7, "最终检验（FQC）");
        col.addMapValue(8, "出货检验（OQC）");
        col.addMapValue(13, "生产入库检验");
    });
    ColumnDesc EAM_ITEM_NAME = new ColumnDesc("检验项目名称", ColumnDescDef.CODE);
    /**
     * Codes 1 to 5 match MDT_LAU_TYPE further down, label for label.
     */
    ColumnDesc MDT_CHECK_TYPE = new ColumnDesc("检验类型", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "来料入库检验");
        col.addMapValue(2, "领用检验");
        col.addMapValue(3, "归还检验");
        col.addMapValue(4, "保养检验");
        col.addMapValue(5, "常规检验");
    });
    ColumnDesc MDT_CONTENT = new ColumnDesc("检验内容", ColumnDescDef.STR_MAX);
    /**
     * Codes are grouped by tens: 11–14 are special levels 1–4, 21–23 are general levels 1–3, and
     * 31–33 are the K, F and K+F methods. The units digit gives the position within the group, so
     * code 22 reads as general level 2.
     */
    ColumnDesc SPL_LEV = new ColumnDesc("检验水平", ColumnDescDef.STAT, col -> {
        col.addMapValue(11, "特殊检验水平1");
        col.addMapValue(12, "特殊检验水平2");
        col.addMapValue(13, "特殊检验水平3");
        col.addMapValue(14, "特殊检验水平4");
        col.addMapValue(21, "一般检验水平1");
        col.addMapValue(22, "一般检验水平2");
        col.addMapValue(23, "一般检验水平3");
        col.addMapValue(31, "K法");
        col.addMapValue(32, "F法");
        col.addMapValue(33, "K+F法");
    });
    /**
     * Code n carries the same value as the constant AQLnn, for n from 1 to 26. Only "1" and "4"
     * drop the ".0" used in AQL11 and AQL14.
     */
    ColumnDesc AQL = new ColumnDesc("AQL", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "0.01");
        col.addMapValue(2, "0.015");
        col.addMapValue(3, "0.025");
        col.addMapValue(4, "0.04");
        col.addMapValue(5, "0.065");
        col.addMapValue(6, "0.1");
        col.addMapValue(7, "0.15");
        col.addMapValue(8, "0.25");
        col.addMapValue(9, "0.4");
        col.addMapValue(10, "0.65");
        col.addMapValue(11, "1");
        col.addMapValue(12, "1.5");
        col.addMapValue(13, "2.5");
        col.addMapValue(14, "4");
        col.addMapValue(15, "6.5");
        col.addMapValue(16, "10");
        col.addMapValue(17, "15");
        col.addMapValue(18, "25");
        col.addMapValue(19, "40");
        col.addMapValue(20, "65");
        col.addMapValue(21, "100");
        col.addMapValue(22, "150");
        col.addMapValue(23, "250");
        col.addMapValue(24, "400");
        col.addMapValue(25, "650");
        col.addMapValue(26, "1000");
    });
    /**
     * A fixed sample quantity typed QTY; SPL_AC and SPL_RE below are integer columns labelled AC
     * and RE.
     */
    ColumnDesc FIX_SPL_SQTY = new ColumnDesc("固定抽样数量", ColumnDescDef.QTY);

    ColumnDesc SPL_AC = new ColumnDesc("AC", ColumnDescDef.INT);
    ColumnDesc SPL_RE = new ColumnDesc("RE", ColumnDescDef.INT);
    ColumnDesc SPL_TOOL_CODE = new ColumnDesc("检验工具编码", ColumnDescDef.CODE);
    ColumnDesc SPL_COUNT = new ColumnDesc("检验次数", ColumnDescDef.INT);
    /**
     * US_IQC through US_OUT, PQC and the later US_QCTP flag each inspection kind, and their labels
     * line up with LAU_TYPE codes 1 to 13. The pairs are US_IQC 1, US_OV 2, US_IS 3, US_FQ 4,
     * US_LQ 5, US_OL 6, US_FQC 7, US_OQC 8, US_LDQC 9, US_RTQC 10, US_OUT 11, US_QCTP 12 and PQC
     * 13.
     */
    ColumnDesc US_IQC = new ColumnDesc("来料检验项", ColumnDescDef.BOOL);
    ColumnDesc US_OV = new ColumnDesc("超期检验项", ColumnDescDef.BOOL);
    ColumnDesc US_IS = new ColumnDesc("在库检验项", ColumnDescDef.BOOL);
    ColumnDesc US_FQ = new ColumnDesc("首件检验项", ColumnDescDef.BOOL);
    ColumnDesc US_LQ = new ColumnDesc("末件检验项", ColumnDescDef.BOOL);
    ColumnDesc US_OL = new ColumnDesc("制程检验项", ColumnDescDef.BOOL);
    ColumnDesc US_FQC = new ColumnDesc("FQC检验项", ColumnDescDef.BOOL);
    ColumnDesc US_OQC = new ColumnDesc("OQC检验项", ColumnDescDef.BOOL);
    ColumnDesc US_LDQC = new ColumnDesc("上料检验项", ColumnDescDef.BOOL);
    ColumnDesc US_RTQC = new ColumnDesc("退料检验项", ColumnDescDef.BOOL);
    ColumnDesc US_OUT = new ColumnDesc("出库检验项", ColumnDescDef.BOOL);
    ColumnDesc PQC = new ColumnDesc("生产入库检验项", ColumnDescDef.BOOL);
    /**
     * Carries the same label and QTY type as IPQC_DPART, so only the constant name distinguishes
     * the two.
     */
    ColumnDesc US_OL_RANGE = new ColumnDesc("巡检间隔生产时间（小时）", ColumnDescDef.QTY);
    ColumnDesc CL_LB_TYPE= new ColumnDesc("检验标签类型", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "产品标签");
        col.addMapValue(2, "箱号标签");
    });
    /**
     * Box-opening sampling progresses from 0 not started, to 1 in progress, to 2 complete.
     */
    ColumnDesc TSPL_STAT = new ColumnDesc("开箱抽样状态", ColumnDescDef.STAT, col -> {
        col.addMapValue(0, "未抽样");
        col.addMapValue(1, "抽样中");
        col.addMapValue(2, "抽样完成");
    });

    /**
     * The generic 105E and 1916 level columns, without a process suffix, use the same codes as the
     * per-process IQC, OQC and FQC columns above.
     */
    ColumnDesc QC_LEV105E = new ColumnDesc("105E检验级别", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "正常");
        col.addMapValue(2, "加严");
        col.addMapValue(3, "放宽");
    });

    ColumnDesc QC_LEV1916 = new ColumnDesc("1916检验级别", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "T");
        col.addMapValue(2, "VII");
        col.addMapValue(3, "VI");
        col.addMapValue(4, "V");
        col.addMapValue(5, "IV");
        col.addMapValue(6, "III");
        col.addMapValue(7, "II");
        col.addMapValue(8, "I");
        col.addMapValue(9, "R");
    });
    /**
     * The launch type has thirteen codes. QC_LAU_TYPE below has the same label but only codes 1 to
     * 11. MDT_LAU_TYPE shares the label with a separate 1–5 set, so codes 12 and 13 have labels
     * only under LAU_TYPE.
     */
    ColumnDesc LAU_TYPE = new ColumnDesc("发起类型", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "来料检验");
        col.addMapValue(2, "超期复检");
        col.addMapValue(3, "在库检验");
        col.addMapValue(4, "首件检验");
        col.addMapValue(5, "末件检验");
        col.addMapValue(6, "制程检验");
        col.addMapValue(7, "最终检验");
        col.addMapValue(8, "出货检验");
        col.addMapValue(9, "上料检验");
        col.addMapValue(10, "退料检验");
        col.addMapValue(11, "出库检验");
        col.addMapValue(12, "工序过程检验");
        col.addMapValue(13, "生产入库检验");
    });

    /**
     * The codes and labels for 1 to 11 match LAU_TYPE exactly; process-step inspection (12) and
     * production-warehousing inspection (13) are not registered here.
     */
    ColumnDesc QC_LAU_TYPE = new ColumnDesc("发起类型", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "来料检验");
        col.addMapValue(2, "超期复检");
        col.addMapValue(3, "在库检验");
        col.addMapValue(4, "首件检验");
        col.addMapValue(5, "末件检验");
        col.addMapValue(6, "制程检验");
        col.addMapValue(7, "最终检验");
        col.addMapValue(8, "出货检验");
        col.addMapValue(9, "上料检验");
        col.addMapValue(10, "退料检验");
        col.addMapValue(11, "出库检验");
    });

    /**
     * 1 is a general test and 2 is a specified value.
     */
    ColumnDesc VAL_SRC_TYPE = new ColumnDesc("测试类型", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "一般");
        col.addMapValue(2, "指定值");
    });

    /**
     * The LPN result uses 0 unknown, 1 pass, 2 fail, and CL_CFM_STAT and OL_PL_RS use the same
     * numbering.
     */
    ColumnDesc LPN_RS = new ColumnDesc("检验结果", ColumnDescDef.STAT,col -> {
        col.addMapValue(0, "未知");
        col.addMapValue(1, "合格");
        col.addMapValue(2, "不合格");
    });

    /**
     * The prior quality state uses 0 unknown, 1 good, 2 defective, which follows the pass/fail
     * order of LPN_RS.
     */
    ColumnDesc QLTY_STAT_OLD=new ColumnDesc("原质量状态",ColumnDescDef.STAT,col->{
        col.addMapValue(0,"未知");
        col.addMapValue(1,"良品");
        col.addMapValue(2,"不良品");
    });

    /**
     * The split-off defective quantity. TSPL_PACK_CNT below is an integer package count, while
     * TSPL_QTY is QTY-typed and shares its label with the INT-typed SPL_QTY.
     */
    ColumnDesc SNG_QTY=new ColumnDesc("不良分拆数量",ColumnDescDef.QTY);
    ColumnDesc TSPL_PACK_CNT=new ColumnDesc("抽样包装个数",ColumnDescDef.INT);
    ColumnDesc TSPL_QTY = new ColumnDesc("抽样数量", ColumnDescDef.QTY);
    ColumnDesc TSPL_USER = new ColumnDesc("抽样人", ColumnDescDef.CODE);
    /**
     * The sampling and specimen groups each pair a CODE user column with a DATE column: TSPL_USER
     * with TSPL_DATE, and SAM_USER with SAM_DATE.
     */
    ColumnDesc TSPL_DATE = new ColumnDesc("抽样时间", ColumnDescDef.DATE);
    ColumnDesc SAM_QTY = new ColumnDesc("标本数量", ColumnDescDef.QTY);
    ColumnDesc SAM_USER = new ColumnDesc("标本取样人", ColumnDescDef.CODE);
    ColumnDesc SAM_DATE = new ColumnDesc("标本取样时间", ColumnDescDef.DATE);
    /**
     * The source references REF_LPN, REF_LPN_ID, SRC_SEQ and REF_EXT_LPN are all CODE-typed
     * strings. EXT_SEQ is also held as CODE, not INT, unlike LPN_SEQ below.
     */
    ColumnDesc REF_LPN = new ColumnDesc("来源LPN", ColumnDescDef.CODE);
    ColumnDesc REF_LPN_ID = new ColumnDesc("来源LPN代码", ColumnDescDef.CODE);
    ColumnDesc SRC_SEQ = new ColumnDesc("来源序号", ColumnDescDef.CODE);
    ColumnDesc REF_EXT_LPN = new ColumnDesc("来源外层LPN", ColumnDescDef.CODE);
    ColumnDesc EXT_SEQ = new ColumnDesc("外部序号", ColumnDescDef.CODE);

    /**
     * 1 is work scrap, 2 material scrap and 3 metallographic scrap.
     */
    ColumnDesc SCRAP_TYPE = new ColumnDesc("报废类型", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "工废报废");
        col.addMapValue(2, "料废报废");
        col.addMapValue(3, "金相报废");
    });
    /**
     * LPN_SEQ numbers the detail rows of an inspection LPN, and LPN_CL_NUM numbers the piece
     * within it. CL_NUM_TIMES counts the inspection attempt; all three are integers.
     */
    ColumnDesc LPN_SEQ = new ColumnDesc("检验单LPN明细序号", ColumnDescDef.INT);
    ColumnDesc LPN_CL_NUM = new ColumnDesc("第几颗料", ColumnDescDef.INT);

    ColumnDesc CL_NUM_TIMES = new ColumnDesc("第几次检验", ColumnDescDef.INT);
    /**
     * Uses the 0 unknown, 1 pass, 2 fail scale of LPN_RS. CL_CFM_BY and CL_CFM_DATE below record
     * who confirmed the result and when.
     */
    ColumnDesc CL_CFM_STAT = new ColumnDesc("确认结果", ColumnDescDef.STAT,col -> {
       col.addMapValue(0,"未知");
       col.addMapValue(1,"合格");
       col.addMapValue(2,"不合格");
    });
    ColumnDesc CL_CFM_BY = new ColumnDesc("确认人", ColumnDescDef.CODE);
    ColumnDesc CL_CFM_DATE = new ColumnDesc("确认时间", ColumnDescDef.DATE);
    ColumnDesc MRB_CODE = new ColumnDesc("MRB评审单编码", ColumnDescDef.CODE);
    /**
     * The codes form two blocks. Codes 0–8 cover acceptance, return, rejection, scrap and four
     * picking variants. Codes 100–102 cover repair, rework and a combined picking outcome. Codes 9
     * to 99 have no label, so any new code has to be placed in one block or the other.
     */
    ColumnDesc MRB_RS = new ColumnDesc("MRB评审结果", ColumnDescDef.STAT,col -> {
        col.addMapValue(0,"未知");
        col.addMapValue(1,"让步接受");
        col.addMapValue(2,"退供应商");
        col.addMapValue(3,"拒绝接受");
        col.addMapValue(4,"报废");
        col.addMapValue(5,"挑选（不合格入库）");
        col.addMapValue(6,"挑选（不合格拒收）");
        col.addMapValue(7,"挑选（不合格退供应商）");
        col.addMapValue(8,"挑选（不合格报废）");

        // Repair and rework are 100 and 101 here, but NG_DEAL_TYPE numbers them 1 and 2, so the
        // two columns cannot be compared by raw code.
        col.addMapValue(100,"维修");
        col.addMapValue(101,"返工");
        col.addMapValue(102,"挑选（维修、返工、报废）");
    });

    /**
     * 1 picks by scanning good items and 2 by scanning defective items. IS_PICK_CMP, PICK_QTY and
     * PICK_DATE below track completion.
     */
    ColumnDesc PICK_SCAN_TYPE = new ColumnDesc("挑选采集方式", ColumnDescDef.STAT, col -> {
        col.addMapValue(1,"按良品挑");
        col.addMapValue(2,"按不良品挑");
    });
    ColumnDesc IS_PICK_CMP = new ColumnDesc("挑选完成", ColumnDescDef.BOOL);
    ColumnDesc PICK_QTY = new ColumnDesc("已挑选数量", ColumnDescDef.QTY);
    ColumnDesc PICK_DATE = new ColumnDesc("挑选完成时间", ColumnDescDef.DATE);
    /**
     * A defective label goes either to 1, the repair process, or to 2, defective-goods
     * warehousing.
     */
    ColumnDesc NGLB_FLOWTO = new ColumnDesc("不良标签流向", ColumnDescDef.STAT, col -> {
        col.addMapValue(1,"维修工序");
        col.addMapValue(2,"不良品入库");
    });
    ColumnDesc CLSCRAP_QTY = new ColumnDesc("检验报废数量", ColumnDescDef.QTY);
    ColumnDesc SPIN_QTY = new ColumnDesc("分拆数量", ColumnDescDef.QTY);
    ColumnDesc SPIN_USER = new ColumnDesc("分拆人", ColumnDescDef.CODE);
    ColumnDesc SPIN_DATE = new ColumnDesc("分拆时间", ColumnDescDef.DATE);
    ColumnDesc IS_PICK = new ColumnDesc("已挑选", ColumnDescDef.BOOL);
    ColumnDesc PICK_USER = new ColumnDesc("挑选人", ColumnDescDef.CODE);
    /**
     * 1 is repair, 2 rework and 3 scrap.
     */
    ColumnDesc NG_DEAL_TYPE = new ColumnDesc("不合格处置", ColumnDescDef.STAT, col -> {
        col.addMapValue(1,"维修");
        col.addMapValue(2,"返工");
        col.addMapValue(3,"报废");
    });

    //维保/校准检验
    ColumnDesc EAM_MODEL_NAME = new ColumnDesc("型号名称", ColumnDescDef.CODE);
    /**
     * The model kind is 1 equipment, 2 fixture or 3 spare part.
     */
    ColumnDesc EAM_MODEL_TYPE = new ColumnDesc("型号类型", ColumnDescDef.STAT,col -> {
        col.addMapValue(1,"设备");
        col.addMapValue(2,"工装");
        col.addMapValue(3,"备件");
    });
    /**
     * Shares the label 发起类型 with LAU_TYPE, but uses a separate 1–5 set identical to
     * MDT_CHECK_TYPE.
     */
    ColumnDesc MDT_LAU_TYPE = new ColumnDesc("发起类型", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "来料入库检验");
        col.addMapValue(2, "领用检验");
        col.addMapValue(3, "归还检验");
        col.addMapValue(4, "保养检验");
        col.addMapValue(5, "常规检验");
    });
    /**
     * Both columns are labelled 数量; MD_QTY is typed QTY and EAM_QTY is typed AMOUNT.
     */
    ColumnDesc MD_QTY = new ColumnDesc("数量", ColumnDescDef.QTY);
    ColumnDesc EAM_QTY = new ColumnDesc("数量", ColumnDescDef.AMOUNT);
    /**
     * Here 1 means fail and 2 means pass, the reverse of LPN_RS, CL_CFM_STAT and OL_PL_RS, where 1
     * is pass. ITEM_RS below uses the same reversed order, so check which column a result belongs
     * to before reading its code.
     */
    ColumnDesc EAM_RS = new ColumnDesc("检验结果", ColumnDescDef.STAT, col -> {
        col.addMapValue(0, "未知");
        col.addMapValue(1, "不合格");
        col.addMapValue(2, "合格");
    });
    ColumnDesc EAM_ITEM_SEQ = new ColumnDesc("检验项目序号", ColumnDescDef.INT);
    ColumnDesc ITEM_RS = new ColumnDesc("检验结果", ColumnDescDef.STAT, col -> {
        col.addMapValue(0, "未知");
        col.addMapValue(1, "不合格");
        col.addMapValue(2, "合格");
    });
    /**
     * The patrol item name is typed CODE, while OL_CHK_TYPE_NAME and OL_DOC_TYPE_NAME use NAME.
     */
    ColumnDesc OL_CLS_CODE = new ColumnDesc("巡检项目编码", ColumnDescDef.CODE);
    ColumnDesc OL_CLS_NAME = new ColumnDesc("巡检项目名称", ColumnDescDef.CODE);
    ColumnDesc OL_FRQ_CODE = new ColumnDesc("巡检频率编码", ColumnDescDef.CODE);
    /**
     * Frequency codes 1 to 6 are work-order change, hourly interval per shift, per shift, weekly,
     * monthly and custom. OL_FRQ_POINT holds the planned time as a QTY.
     */
    ColumnDesc OL_FRQ_TYPE = new ColumnDesc("巡检频率", ColumnDescDef.STAT,col -> {
        col.addMapValue(1,"工单切换");
        col.addMapValue(2,"每班间隔小时");
        col.addMapValue(3,"每班");
        col.addMapValue(4,"每周");
        col.addMapValue(5,"每月");
        col.addMapValue(6,"自定义频率");
    });
    ColumnDesc OL_FRQ_POINT = new ColumnDesc("计划时间", ColumnDescDef.QTY);
    /**
     * The audit star-level columns are a CODE, plus key text and option text held as STR_MAX.
     */
    ColumnDesc OL_CHK_LV_CODE = new ColumnDesc("稽核项星级编码", ColumnDescDef.CODE);
    ColumnDesc OL_CHK_LV_KEY = new ColumnDesc("稽核项星级", ColumnDescDef.STR_MAX);
    ColumnDesc OL_CHK_LV_OPT = new ColumnDesc("星级属性", ColumnDescDef.STR_MAX);
    ColumnDesc OL_CHK_TYPE_CODE= new ColumnDesc("稽核项类别编码", ColumnDescDef.CODE);
    ColumnDesc OL_CHK_TYPE_NAME = new ColumnDesc("稽核项类别名称", ColumnDescDef.NAME);
    ColumnDesc OL_DOC_TYPE_CODE = new ColumnDesc("稽核单类型编码", ColumnDescDef.CODE);
    ColumnDesc OL_DOC_TYPE_NAME = new ColumnDesc("稽核单类型名称", ColumnDescDef.NAME);
    /**
     * Holds a set of production-line codes in one MEMO value; no other column in this interface
     * uses MEMO.
     */
    ColumnDesc OL_PL_CODES = new ColumnDesc("产线编码集", ColumnDescDef.MEMO);
    ColumnDesc OL_DOC_CODE = new ColumnDesc("巡检稽核编码", ColumnDescDef.CODE);
    ColumnDesc OL_DOC_CONTENT = new ColumnDesc("巡检稽核内容", ColumnDescDef.STR_MAX);
    /**
     * In the issue-point fields, the reason, improvement and review response are STR_MAX; the
     * responsible person, foreman and supervisor are CODE; and OL_IS_UPLEVEL flags escalation.
     */
    ColumnDesc OL_PL_QF_CODE = new ColumnDesc("巡线问题点编码", ColumnDescDef.CODE);
    ColumnDesc OL_PL_CODE = new ColumnDesc("巡线单编码", ColumnDescDef.CODE);
    ColumnDesc OL_QF_REASON = new ColumnDesc("原因分析", ColumnDescDef.STR_MAX);
    ColumnDesc OL_QF_IMP_METHOD = new ColumnDesc("改善对策", ColumnDescDef.STR_MAX);
    ColumnDesc OL_QF_RPER = new ColumnDesc("责任人", ColumnDescDef.CODE);
    ColumnDesc OL_QF_GAFFER = new ColumnDesc("责任领班", ColumnDescDef.CODE);
    ColumnDesc OL_QF_MASTER = new ColumnDesc("责任主管", ColumnDescDef.CODE);
    ColumnDesc OL_QF_CATEGORY = new ColumnDesc("归类", ColumnDescDef.CODE);
    ColumnDesc OL_IS_UPLEVEL = new ColumnDesc("升级处理", ColumnDescDef.BOOL);
    ColumnDesc OL_QF_RESPONSE = new ColumnDesc("复查状况", ColumnDescDef.STR_MAX);
    /**
     * The line-patrol sheet moves through 1 not audited, 2 auditing, 3 audited and 4 closed.
     */
    ColumnDesc OL_PL_STAT = new ColumnDesc("巡线单状态", ColumnDescDef.STAT, col -> {
        col.addMapValue(1,"未稽核");
        col.addMapValue(2,"稽核中");
        col.addMapValue(3,"已稽核");
        col.addMapValue(4,"已关闭");
    });
    /**
     * 0 means generated automatically and 1 created manually.
     */
    ColumnDesc OL_PL_SRC = new ColumnDesc("来源", ColumnDescDef.STAT, col -> {
        col.addMapValue(0, "自动生成");
        col.addMapValue(1, "手动生成");
    });
    /**
     * The shelf-life extension request holds its code here. SLDL_QTY is the number of days to
     * extend as a QTY, and OEXP_DATE and NEXP_DATE hold the old and new expiry dates.
     */
    ColumnDesc SLDL_CODE = new ColumnDesc("延长保质期申请单编码", ColumnDescDef.CODE);
    ColumnDesc SLDL_QTY = new ColumnDesc("延长天数", ColumnDescDef.QTY);
    ColumnDesc OEXP_DATE = new ColumnDesc("旧过期日期", ColumnDescDef.DATE);
    ColumnDesc NEXP_DATE = new ColumnDesc("新过期日期", ColumnDescDef.DATE);
    ColumnDesc SCANLB_CODE = new ColumnDesc("扫描的容器编码", ColumnDescDef.CODE);
    /**
     * The patrol result follows the LPN_RS numbering: 0 unknown, 1 pass, 2 fail.
     */
    ColumnDesc OL_PL_RS = new ColumnDesc("巡线结果", ColumnDescDef.STAT, col -> {
        col.addMapValue(0, "未知");
        col.addMapValue(1, "合格");
        col.addMapValue(2, "不合格");
    });
    ColumnDesc OL_PL_USER = new ColumnDesc("巡线人", ColumnDescDef.CODE);
    ColumnDesc OL_PL_DATE = new ColumnDesc("巡线时间", ColumnDescDef.DATE);

    //工序过程检验字段
    ColumnDesc US_QCTP= new ColumnDesc("工序过程检验项",ColumnDescDef.BOOL);
    /**
     * 1 is outsourced, 2 metallographic and 3 ordinary; QCORDER below is an integer inspection
     * order.
     */
    ColumnDesc QCTP_SPCL = new ColumnDesc("检验特殊分类", ColumnDescDef.STAT, col -> {
        col.addMapValue(1, "委外");
        col.addMapValue(2, "金相检");
        col.addMapValue(3, "普通分类");
    });
    ColumnDesc QCORDER = new ColumnDesc("检验顺序", ColumnDescDef.INT);

    //LpnQct
    ColumnDesc SCRAP_NUM = new ColumnDesc("检验默认报废数量", ColumnDescDef.QTY);

    //加严放宽对象
    ColumnDesc LEV_TARGET_TYPE = new ColumnDesc("加严放宽类型范围", ColumnDescDef.STAT, col -> {
        // 0 is default, 1 by supplier and 2 by customer, and LEV_TARGET_VALUE holds the matching
        // code. QC_LEV_DATE105E, QC_LEV_DATE1916 and LEV_WORKS_DAYS are the target-based
        // counterparts of the per-process date and day columns.
        col.addMapValue(0, "默认");
        col.addMapValue(1, "按供应商");
        col.addMapValue(2, "按客户");
    });
    ColumnDesc LEV_TARGET_VALUE = new ColumnDesc("加严放宽类型范围值", ColumnDescDef.CODE);
    ColumnDesc QC_LEV_DATE105E = new ColumnDesc("105E级别生效时间", ColumnDescDef.DATE);
    ColumnDesc QC_LEV_DATE1916 = new ColumnDesc("1916级别生效时间", ColumnDescDef.DATE);
    ColumnDesc LEV_WORKS_DAYS = new ColumnDesc("放宽级别有效天数", ColumnDescDef.INT);
    /**
     * The inspection sample is described by a code, description, version, location and expiry
     * time.
     */
    ColumnDesc QCSAMPLE_CODE = new ColumnDesc("检验样品编码", ColumnDescDef.CODE);
    ColumnDesc QCSAMPLE_DESC = new ColumnDesc("检验样品描述", ColumnDescDef.NAME);
    ColumnDesc QCSAMPLE_VER = new ColumnDesc("版本", ColumnDescDef.CODE);
    ColumnDesc QCSAMPLE_LOC = new ColumnDesc("位置", ColumnDescDef.NAME);
    ColumnDesc QCSAMPLE_EXP = new ColumnDesc("失效时间", ColumnDescDef.DATE);
}
