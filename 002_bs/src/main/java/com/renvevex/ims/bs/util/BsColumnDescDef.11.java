package com.renvevex.ims.bs.util;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Shared column descriptors for the bs tables. Interface fields are implicitly public static
 * final, so each descriptor is built once, when the interface is initialised, and every user
 * shares that one instance.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {

    ColumnDesc EVT_DATE = new ColumnDesc("日期", ColumnDescDef.DATE);

    ColumnDesc EVT_BY = new ColumnDesc("用户编码", ColumnDescDef.CODE);

    /**
     * Shares the label "数据" with DOCLOG_DATA. Only the constant name tells them apart.
     */
    ColumnDesc BSLOG_DATA = new ColumnDesc("数据", ColumnDescDef.MEMO);

    ColumnDesc LPN_QTY_BF = new ColumnDesc("LPN事件前数量", ColumnDescDef.QTY);

    ColumnDesc EXT_LPN = new ColumnDesc("外层LPN", ColumnDescDef.CODE);

    ColumnDesc DOCLOG_CODE = new ColumnDesc("单据日志编码", ColumnDescDef.CODE);

    ColumnDesc OLD_VALUE_TEXT = new ColumnDesc("旧值内容", ColumnDescDef.STR_MAX);

    ColumnDesc NEW_VALUE_TEXT = new ColumnDesc("新值内容", ColumnDescDef.STR_MAX);

    /**
     * Codes run from 1 to 9 with no 0 entry.
     */
    ColumnDesc DOC_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "出库单");
        column.addMapValue(2, "申请单");
        column.addMapValue(3, "工单");
        column.addMapValue(4, "EAM保养单");
        column.addMapValue(5, "EAM维修单");
        column.addMapValue(6, "SUP采购单");
        column.addMapValue(7, "SUP发货单");
        column.addMapValue(8, "SUP预约单");
        column.addMapValue(9, "检验单");
    });

    ColumnDesc DOCLOG_DATA = new ColumnDesc("数据", ColumnDescDef.MEMO);

    ColumnDesc REF_OBJ_CODE = new ColumnDesc("对象编码", ColumnDescDef.CODE);

    /**
     * The code in REF_OBJ_CODE is a user code for 1 and a role code for 2.
     */
    ColumnDesc REF_OBJ_TYPE = new ColumnDesc("对象类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "用户编码");
        column.addMapValue(2, "角色编码");
    });

    ColumnDesc LBELE_CODE = new ColumnDesc("标签元素编码", ColumnDescDef.CODE);

    ColumnDesc LBELE_NAME = new ColumnDesc("标签元素名称", ColumnDescDef.NAME);

    ColumnDesc SCRIPT_STR = new ColumnDesc("脚本", ColumnDescDef.STR_MAX);

    /**
     * Unlike the STAT columns, this CODE column maps string keys to labels. Every key is a table
     * name except "customize", which has no bs_ prefix.
     */
    ColumnDesc TABLE_NAME = new ColumnDesc("表名", ColumnDescDef.CODE, column -> {
        column.addMapValue("bs_mo", "工单表");
        column.addMapValue("bs_mo_sched", "工单排程表");
        column.addMapValue("bs_mtrl", "物料信息表");
        column.addMapValue("bs_cust", "客户信息表");
        column.addMapValue("bs_sup", "供应商表");
        column.addMapValue("bs_cust_mtrltf", "客户对照码表");
        column.addMapValue("customize", "自定义");
    });

    ColumnDesc LBELE_FDTYPE = new ColumnDesc("元素类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "字符");
        column.addMapValue(2, "数字");
        column.addMapValue(3, "时间");
    });

    ColumnDesc LBREP_CODE = new ColumnDesc("标签元素转换方案编码", ColumnDescDef.CODE);

    ColumnDesc LBREP_NAME = new ColumnDesc("标签元素转换方案名称", ColumnDescDef.NAME);

    /**
     * Same codes as CUT_ORD (0 none, 1 from left, 2 from right). They are kept as separate
     * descriptors, so relabelling one leaves the other unchanged.
     */
    ColumnDesc REP_ORD = new ColumnDesc("替换顺序类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "无");
        column.addMapValue(1, "左起");
        column.addMapValue(2, "右起");
    });

    ColumnDesc REP_BPOS = new ColumnDesc("替换起始位置", ColumnDescDef.INT);

    ColumnDesc REP_RAG = new ColumnDesc("替换范围", ColumnDescDef.INT);

    ColumnDesc ELE_CHAR = new ColumnDesc("元素字符", ColumnDescDef.CODE);

    ColumnDesc REP_ELE_CHAR = new ColumnDesc("替换字符", ColumnDescDef.CODE);

    ColumnDesc LBRULE_CODE = new ColumnDesc("标签规则编码", ColumnDescDef.CODE);

    ColumnDesc LBRULE_NAME = new ColumnDesc("标签规则名称", ColumnDescDef.NAME);

    ColumnDesc FIXED_LENGTH = new ColumnDesc("固定长度", ColumnDescDef.INT);

    ColumnDesc LBRULE_RANGE = new ColumnDesc("使用范围", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "通用");
        column.addMapValue(1, "产品批次");
    });

    ColumnDesc LBTYPE_NAME = new ColumnDesc("生产标签类型名称", ColumnDescDef.NAME);

    ColumnDesc LBTYPE_SPCL_CODE = new ColumnDesc("特殊标签类型编码", ColumnDescDef.CODE);

    ColumnDesc LB_CRT_TYPE = new ColumnDesc("生成方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "自动实时算号");
        column.addMapValue(2, "号码池分配");
        column.addMapValue(3, "实物采集");
    });

    ColumnDesc OLBRULE_CODE = new ColumnDesc("实物标签校验规则编码", ColumnDescDef.CODE);

    // 标签标准容量
    ColumnDesc LB_STDQTY = new ColumnDesc("标签标准容量", ColumnDescDef.QTY);

    ColumnDesc OLBRULE_NAME = new ColumnDesc("实物标签校验规则名称", ColumnDescDef.NAME);

    ColumnDesc CHK_PREF_CHAR = new ColumnDesc("校验前缀字符", ColumnDescDef.CODE);

    ColumnDesc CHK_SUFF_CHAR = new ColumnDesc("校验后缀字符", ColumnDescDef.CODE);

    ColumnDesc CHK_CHAR_LEN = new ColumnDesc("校验字符长度", ColumnDescDef.INT);

    /**
     * Same codes as REP_ORD. Edit each one on its own.
     */
    ColumnDesc CUT_ORD = new ColumnDesc("截取顺序类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "无");
        column.addMapValue(1, "左起");
        column.addMapValue(2, "右起");
    });

    ColumnDesc CUT_BPOS = new ColumnDesc("截取起始位置", ColumnDescDef.INT);

    ColumnDesc CUT_RAG = new ColumnDesc("截取个数", ColumnDescDef.INT);

    ColumnDesc CUT_STD_VALUE = new ColumnDesc("截取标准值", ColumnDescDef.REMARK);

    ColumnDesc REGEX = new ColumnDesc("正则表达式", ColumnDescDef.STR_MAX);

    ColumnDesc LBPOOL_CODE = new ColumnDesc("号码池编码", ColumnDescDef.CODE);

    ColumnDesc LBPOOL_NAME = new ColumnDesc("号码池名称", ColumnDescDef.NAME);

    /**
     * Same label as LB_CNT, but it is a separate descriptor instance.
     */
    ColumnDesc LBPOOL_CNT = new ColumnDesc("标签个数", ColumnDescDef.INT);

    ColumnDesc ASSIGNED_CNT = new ColumnDesc("已分配个数", ColumnDescDef.INT);

    ColumnDesc UNASSIGNED_CNT = new ColumnDesc("未分配个数", ColumnDescDef.INT);

    ColumnDesc IS_ASSIGNED_CMP = new ColumnDesc("已分配完毕", ColumnDescDef.BOOL);

    ColumnDesc LB_CODE = new ColumnDesc("标签编码", ColumnDescDef.CODE);

    ColumnDesc IS_ASSIGNED = new ColumnDesc("已分配", ColumnDescDef.BOOL);

    ColumnDesc ASSIGNED_USER = new ColumnDesc("分配人编码", ColumnDescDef.CODE);

    ColumnDesc ASSIGNED_DATE = new ColumnDesc("分配时间", ColumnDescDef.DATE);

    ColumnDesc MAC_START = new ColumnDesc("MAC起始地址", ColumnDescDef.CODE);

    ColumnDesc MAC_END = new ColumnDesc("MAC结束地址", ColumnDescDef.CODE);

    ColumnDesc SUB_SEQ = new ColumnDesc("子序号", ColumnDescDef.INT);

    ColumnDesc SUB_LBTYPE_CODE = new ColumnDesc("附属生产标签类型编码", ColumnDescDef.CODE);

    ColumnDesc SUB_LBRULE_CODE = new ColumnDesc("附属标签规则编码", ColumnDescDef.CODE);

    ColumnDesc LB_CNT = new ColumnDesc("标签个数", ColumnDescDef.INT);

    ColumnDesc CHK_WP_CODE = new ColumnDesc("校验工序编码", ColumnDescDef.CODE);

    ColumnDesc IS_CHK_OOTIME = new ColumnDesc("校验一次性使用", ColumnDescDef.BOOL);

    ColumnDesc IS_INSIDE_LB = new ColumnDesc("系统内部标签", ColumnDescDef.BOOL);

    ColumnDesc IS_CHK_TFCMP = new ColumnDesc("校验工艺完工", ColumnDescDef.BOOL);

    /**
     * The "undefined" code is 10, which leaves 3 to 9 unassigned between it and the real types.
     */
    ColumnDesc LBCRE_TYPE = new ColumnDesc("生产使用类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "初始生产标签");
        column.addMapValue(1, "过程转换标签");
        column.addMapValue(2, "过程原标签");
        column.addMapValue(10, "未定义");
    });

    ColumnDesc PRE_LBTYPE_CODE = new ColumnDesc("转换前生产标签类型编码", ColumnDescDef.CODE);

    /**
     * Here 0 is the "undefined" code and the conversion modes start at 1.
     */
    ColumnDesc LBTF_TYPE = new ColumnDesc("转换方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "一转一");
        column.addMapValue(2, "多转一");
        column.addMapValue(3, "一转多");
        column.addMapValue(4, "多转多");
    });

    ColumnDesc WRULE_CODE = new ColumnDesc("局胜制编码", ColumnDescDef.CODE);

    ColumnDesc WRULE_NAME = new ColumnDesc("局胜制名称", ColumnDescDef.NAME);

    ColumnDesc MAX_GAME_CNT = new ColumnDesc("最大局数", ColumnDescDef.INT);

    ColumnDesc WRULE_STD = new ColumnDesc("胜局标准", ColumnDescDef.CODE);

    ColumnDesc TP_CODE = new ColumnDesc("工艺路线编码", ColumnDescDef.CODE);

    ColumnDesc TP_NAME = new ColumnDesc("工艺路线名称", ColumnDescDef.NAME);

    ColumnDesc TPSTRU_INFO = new ColumnDesc("路线图信息", ColumnDescDef.MEMO);

    ColumnDesc TP_SEQ = new ColumnDesc("工艺节点序号", ColumnDescDef.INT);

    ColumnDesc PRE_TP_SEQ = new ColumnDesc("前工艺节点序号", ColumnDescDef.INT);

    ColumnDesc PRE_WP_CODE = new ColumnDesc("前工序编码", ColumnDescDef.CODE);

    ColumnDesc IS_PRE_PASS = new ColumnDesc("前工序合格", ColumnDescDef.BOOL);

    ColumnDesc PRE_TP_CLCT_SEQ = new ColumnDesc("前工艺采集节点序号", ColumnDescDef.INT);

    ColumnDesc PRE_CLCT_WP_CODE = new ColumnDesc("前采集工序编码", ColumnDescDef.CODE);

    ColumnDesc IS_PRE_CLCT_PASS = new ColumnDesc("前采集工序合格", ColumnDescDef.BOOL);

    ColumnDesc TPSTRU_ID = new ColumnDesc("工艺结构代码", ColumnDescDef.CODE);

    ColumnDesc IS_BAT_EXEC = new ColumnDesc("标签组批量操作", ColumnDescDef.BOOL);

    ColumnDesc IS_REX_BAT = new ColumnDesc("解除标签组关系", ColumnDescDef.BOOL);

    ColumnDesc IS_RETEST = new ColumnDesc("可复测", ColumnDescDef.BOOL);

    /**
     * This is a three-state STAT rather than a BOOL because 0 defers to the upper-level control
     * parameter. Only 1 and 2 give an explicit no or yes.
     */
    ColumnDesc IS_RND_WP_TYPE = new ColumnDesc("抽测工序", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "取上层控制参数");
        column.addMapValue(1, "否");
        column.addMapValue(2, "是");
    });

    /**
     * The "undefined" code is 100, not 0, because 0 is already taken by free random sampling.
     */
    ColumnDesc RND_WP_TYPE = new ColumnDesc("抽测管控方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "自由随机");
        column.addMapValue(1, "均匀抽测比例");
        column.addMapValue(2, "整体抽测比例");
        column.addMapValue(100, "未定义");
    });

    /**
     * Read together with RND_WP_DE as a fraction. For example, 1 and 20 give a sampling ratio of
     * 1/20.
     */
    ColumnDesc RND_WP_NU = new ColumnDesc("抽测比例分子", ColumnDescDef.INT);

    ColumnDesc RND_WP_DE = new ColumnDesc("抽测比例分母", ColumnDescDef.INT);

    ColumnDesc RND_CTL_TYPE = new ColumnDesc("抽测出现不良时管控模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "不管控");
        column.addMapValue(1, "同批次的标签全部标识红牌");
    });

    ColumnDesc IS_AUTO_RP = new ColumnDesc("自动维修", ColumnDescDef.BOOL);

    ColumnDesc IS_AUTO_SCRAP = new ColumnDesc("不良自动报废", ColumnDescDef.BOOL);

    ColumnDesc RP_SCRAP_TIMES = new ColumnDesc("达到维修报废次数", ColumnDescDef.INT);

    /**
     * Codes start at 1, and there is no 0 entry.
     */
    ColumnDesc BAT_QC_RND_TYPE = new ColumnDesc("批次检验且为抽测工序管控方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "按标签管控");
        column.addMapValue(2, "同批次且抽测工序完成");
    });

    ColumnDesc REWORK_TP_CODE = new ColumnDesc("维修子工艺编码", ColumnDescDef.CODE);

    ColumnDesc REWORK_TP_NAME = new ColumnDesc("维修子工艺名称", ColumnDescDef.CODE);

    ColumnDesc PAR_WP_GRP = new ColumnDesc("工序组号", ColumnDescDef.CODE);

    /**
     * 0 is "undefined", so a real group control type is always 1 or 2.
     */
    ColumnDesc PAR_WP_GRP_TYPE = new ColumnDesc("工序组管控类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "组内工序无顺序要求但需全部流转");
        column.addMapValue(2, "组内工序任意流转一个即可");
    });

    ColumnDesc PROD_WPPARM_CODE = new ColumnDesc("产品工序参数编码", ColumnDescDef.CODE);
}
