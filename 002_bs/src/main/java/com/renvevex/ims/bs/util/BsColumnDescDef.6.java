package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 基础信息模块基础字段仓库.
 * @see ColumnDescDef
 */
public interface BsColumnDescDef extends CoreColumnDescDef {

    /** 是否默认 */
    ColumnDesc IS_DEF = new ColumnDesc("默认", ColumnDescDef.BOOL);

    /** 导入控制项 */
    ColumnDesc IMP_DT_ITEM = new ColumnDesc("导入控制项", ColumnDescDef.CODE, column -> {
        // Keys are strings here, matching the CODE column type, while the STAT columns key on
        // integers.
        column.addMapValue("bom_1", "开始行");
        column.addMapValue("bom_2", "替代料标识符");
        column.addMapValue("bom_3", "点位分隔符");
        column.addMapValue("bom_4", "点位范围符");
        column.addMapValue("bom_5", "阶层标识符");
        // point_1 and point_2 repeat the labels of bom_3 and bom_4, and only the prefix tells the
        // two groups apart. A label alone therefore cannot be mapped back to one key.
        column.addMapValue("point_1", "点位分隔符");
        column.addMapValue("point_2", "点位范围符");
    });

    /** 配置值 */
    ColumnDesc IMP_DT_VALUE = new ColumnDesc("配置值", ColumnDescDef.CODE);

    /** 灯色编码 */
    ColumnDesc SWH_COLOUR_CODE = new ColumnDesc("灯色编码", ColumnDescDef.CODE);

    /** 灯色名称 */
    ColumnDesc SWH_COLOUR_NAME = new ColumnDesc("灯色名称", ColumnDescDef.NAME);

    /** 灯色用途 */
    ColumnDesc SWH_COLOUR_CLS = new ColumnDesc("灯色用途", ColumnDescDef.STAT, column -> {
        // Code 0 is the general-purpose colour, while the other codes tie a colour to one use.
        column.addMapValue(0, "通用");
        column.addMapValue(1, "灭灯");
        column.addMapValue(2, "上架");
    });

    /** 仓储设备灯色使用代码 */
    ColumnDesc SWH_COLOUR_USE_ID = new ColumnDesc("仓储设备灯色使用代码", ColumnDescDef.CODE);

    /** 闪烁 */
    ColumnDesc IS_FLASH = new ColumnDesc("闪烁", ColumnDescDef.BOOL);

    /** 工位名称 */
    ColumnDesc WU_NAME = new ColumnDesc("工位名称", ColumnDescDef.NAME);

    /** 工位类型 */
    ColumnDesc WU_TYPE = new ColumnDesc("工位类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "设备密集型");
        column.addMapValue(1, "人力密集型");
    });

    /** EAM编码 */
    ColumnDesc EAM_CODE = new ColumnDesc("EAM编码", ColumnDescDef.CODE);

    /** 关联编码 */
    ColumnDesc REF_CODE = new ColumnDesc("关联编码", ColumnDescDef.CODE);

    /** 设备列表 */
    ColumnDesc DEV_LIST = new ColumnDesc("设备列表", ColumnDescDef.REMARK);

    /** 批处理 */
    ColumnDesc IS_BP = new ColumnDesc("批处理", ColumnDescDef.BOOL);

    /** 待料区编码 */
    ColumnDesc WAIT_LOC_CODE = new ColumnDesc("待料区编码", ColumnDescDef.CODE);

    /** 对照类型编码 */
    ColumnDesc LB_FIELD_TYPE_CODE = new ColumnDesc("对照类型编码", ColumnDescDef.CODE);

    /** 对照类型 */
    ColumnDesc LB_FIELD_CLS = new ColumnDesc("对照类型", ColumnDescDef.STAT, column -> {
       column.addMapValue(1, "标签规则");
       column.addMapValue(2, "标签二维码解析规则");
    });

    /** 对照类型名称 */
    ColumnDesc LB_FIELD_TYPE_NAME = new ColumnDesc("对照类型名称", ColumnDescDef.CODE);

    /** 规则编码 */
    ColumnDesc LABEL_RULE_CODE = new ColumnDesc("规则编码", ColumnDescDef.CODE);

    /** 规则名称 */
    ColumnDesc LABEL_RULE_NAME = new ColumnDesc("规则名称", ColumnDescDef.NAME);

    /** 标签规则类型 */
    ColumnDesc LABEL_TYPE = new ColumnDesc("规则类型", ColumnDescDef.STAT, column -> {
        // Code 9 is absent here but present in LABEL_TEMP_TYPE. Codes shared by the two lists
        // carry the same labels, so add a new type to both under the same number.
        column.addMapValue(1, "序列LPN");
        column.addMapValue(2, "容器LPN");
        column.addMapValue(3, "客退LPN");
        column.addMapValue(4, "物料批次");
        column.addMapValue(5, "产品序列LPN");
        column.addMapValue(6, "设备LPN");
        column.addMapValue(7, "工装LPN");
        column.addMapValue(8, "备件LPN");
        column.addMapValue(10, "盛具LPN");
    });

    /** 流水号进制 */
    ColumnDesc SN_CODE = new ColumnDesc("流水号进制", ColumnDescDef.STAT, column -> {
        // The code picks the radix of the serial number: 10, 16, 32 or 36. With SN_SIZE digits the
        // range is radix^digits, so 4 digits give 10,000 values in decimal but 36^4 = 1,679,616 in
        // base 36.
        column.addMapValue(1, "十进制");
        column.addMapValue(2, "十六进制");
        column.addMapValue(3, "三十二进制");
        column.addMapValue(4, "三十六进制");
    });

    /** 流水号位数 */
    ColumnDesc SN_SIZE = new ColumnDesc("流水号位数", ColumnDescDef.INT);

    /** 元素排序 */
    ColumnDesc RULE_SORT = new ColumnDesc("元素排序", ColumnDescDef.REMARK);

    /** 内容摘要 */
    ColumnDesc RULE_MD5 = new ColumnDesc("内容摘要", ColumnDescDef.CODE);

    /** 流水号值 */
    ColumnDesc SN_VALUE = new ColumnDesc("流水号值", ColumnDescDef.INT64);

    /** 对照序号 */
    ColumnDesc LB_FIELD_REL_KEY = new ColumnDesc("对照序号", ColumnDescDef.INT);

    /** 对照字段 */
    ColumnDesc FIELD_NAME = new ColumnDesc("对照字段", ColumnDescDef.CODE);

    /** 对照字段国际化 */
    ColumnDesc FIELD_MSG_KEY = new ColumnDesc("对照字段国际化", ColumnDescDef.NAME);

    /** 对照字段名称 */
    ColumnDesc FIELD_MSG_VALUE = new ColumnDesc("对照字段名称", ColumnDescDef.NAME);

    /** 固定字段 */
    ColumnDesc IS_FIX = new ColumnDesc("固定字段", ColumnDescDef.BOOL);

    /** 模板编码 */
    ColumnDesc LABEL_TEMP_CODE = new ColumnDesc("模板编码", ColumnDescDef.CODE);

    /** 模板名称 */
    ColumnDesc LABEL_TEMP_NAME = new ColumnDesc("模板名称", ColumnDescDef.NAME);

    /** 打印工具 */
    ColumnDesc PRT_TOOL_TYPE = new ColumnDesc("打印工具类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "ActiveReports ");
        column.addMapValue(1, "CloudLabel");
        column.addMapValue(2, "Bartender");
        column.addMapValue(3, "Codesoft");
        column.addMapValue(4, "ZPL指令");
    });

    /** 模板归类 */
    ColumnDesc LABEL_CLASS = new ColumnDesc("模板归类", ColumnDescDef.NAME);

    /** 模板类型 */
    ColumnDesc LABEL_TEMP_TYPE = new ColumnDesc("模板类型", ColumnDescDef.STAT, column -> {
        // This uses the same numbering as LABEL_TYPE, plus 9 for material, which has no rule type
        // here.
        column.addMapValue(1, "序列LPN");
        column.addMapValue(2, "容器LPN");
        column.addMapValue(3, "客退LPN");
        column.addMapValue(4, "物料批次");
        column.addMapValue(5, "产品序列LPN");
        column.addMapValue(6, "设备LPN");
        column.addMapValue(7, "工装LPN");
        column.addMapValue(8, "备件LPN");
        column.addMapValue(9, "物料");
        column.addMapValue(10, "盛具LPN");
    });

    /** 选项编码 */
    ColumnDesc ITEM_CODE = new ColumnDesc("选项编码", ColumnDescDef.CODE);

    /** 选项类别 */
    ColumnDesc ITEM_TYPE = new ColumnDesc("选项类别", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "单位");
        column.addMapValue(2, "检验工具");
        column.addMapValue(3, "维修工具");
        column.addMapValue(4, "维修方法");
        column.addMapValue(5, "在线清点原因");
        column.addMapValue(6, "采购原因");
        column.addMapValue(7, "在库物料锁定原因");
        column.addMapValue(8, "在库物料借用原因");
    });

    /** 选项值 */
    ColumnDesc ITEM_VALUE = new ColumnDesc("选项值", ColumnDescDef.REMARK);

    /** 采购原因编码 */
    ColumnDesc PR_REASON_CODE = new ColumnDesc("采购原因编码", ColumnDescDef.CODE);

    /** 采购原因名称 */
    ColumnDesc PR_REASON_NAME = new ColumnDesc("采购原因名称", ColumnDescDef.NAME);

    /** 工序编码 */
    ColumnDesc WP_ID = new ColumnDesc("工序编码", ColumnDescDef.CODE);

    /** 工位编码 */
    ColumnDesc WU_ID = new ColumnDesc("工位编码", ColumnDescDef.CODE);

    /** 工序名称 */
    ColumnDesc WP_NAME = new ColumnDesc("工序名称", ColumnDescDef.NAME);

    /** 上工序名称 */
    ColumnDesc UP_WP_NAME = new ColumnDesc("上工序名称", ColumnDescDef.NAME);

    /** 下工序名称 */
    ColumnDesc DW_WP_NAME = new ColumnDesc("下工序名称", ColumnDescDef.NAME);

    /** 不良品维修工序 */
    ColumnDesc IS_NGDEAL_WP = new ColumnDesc("不良品维修工序", ColumnDescDef.BOOL);

    /** 采集工序 */
    ColumnDesc IS_CLCT_WP = new ColumnDesc("采集工序", ColumnDescDef.BOOL);

    /** 转换标签工序 */
    ColumnDesc IS_TF_LB = new ColumnDesc("转换标签工序", ColumnDescDef.BOOL);

    /** 新生产标签类型编码 */
    ColumnDesc NEW_LBTYPE_CODE = new ColumnDesc("新生产标签类型编码", ColumnDescDef.CODE);

    /** 批次检验工序 */
    ColumnDesc IS_BAT_QC = new ColumnDesc("批次检验工序", ColumnDescDef.BOOL);

    /** 批次检验层级 */
    ColumnDesc CL_LEV_TYPE = new ColumnDesc("批次检验层级", ColumnDescDef.STAT, column -> {
        // Code 0 is the undefined level, so a row without a chosen level still maps to a label.
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "送检标签");
        column.addMapValue(2, "内层标签");
    });

    /** 工序执行时间控制 */
    ColumnDesc LBWP_DPART_TYPE = new ColumnDesc("工序执行时间控制", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "不控制");
        column.addMapValue(1, "严格控制");
    });

    /** 首件检验工序 */
    ColumnDesc IS_PSPL_FST = new ColumnDesc("首件检验工序", ColumnDescDef.BOOL);

    /** 工序作业类型 */
    ColumnDesc WP_WORK_TYPE = new ColumnDesc("工序作业类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "自制");
        column.addMapValue(2, "委外");
    });

    /** 连续不良预警数量 */
    ColumnDesc CTN_NG_QTY = new ColumnDesc("连续不良预警数量", ColumnDescDef.QTY);

    /** ERP工序编码 */
    ColumnDesc ERP_WP_CODE = new ColumnDesc("ERP工序编码", ColumnDescDef.CODE);

    /** 数据处理模式 */
    ColumnDesc DATA_TRANS_TYPE = new ColumnDesc("数据处理模式", ColumnDescDef.STAT, column -> {
        // Only three of the four check/save combinations have a code. Checking asynchronously
        // while saving synchronously is not offered.
        column.addMapValue(1, "数据检查同步、数据保存同步");
        column.addMapValue(2, "数据检查同步、数据保存异步");
        column.addMapValue(3, "数据检查异步、数据保存异步");
    });

    /** SMT扣数模式 */
    ColumnDesc SMT_SUBQTY_TYPE = new ColumnDesc("SMT扣数模式", ColumnDescDef.STAT, column -> {
        // Code 0 takes both figures from equipment data. Code 1 takes only the work order quantity
        // from process output. Code 2 takes both from process output, with the pick-up count
        // becoming theoretical.
        column.addMapValue(0, "工单生产数量+位置吸取数量均来源于设备生产数据");
        column.addMapValue(1, "工单生产数量来源于工序生产数量");
        column.addMapValue(2, "工单生产数量+位置理论吸取数量均来源于工序生产数量");
    });

    /** 工序执行时间控制明细来源 */
    ColumnDesc LBWP_DPART_DTSRC = new ColumnDesc("工序执行时间控制明细来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "产品工序参数");
        column.addMapValue(1, "基础工艺工序参数");
        column.addMapValue(2, "工单工艺工序参数");
    });

    /** 标签二维码规则编码 */
    ColumnDesc QRCODE_CODE = new ColumnDesc("标签二维码规则编码", ColumnDescDef.CODE);

    /** 规则名称 */
    ColumnDesc QRCODE_NAME = new ColumnDesc("规则名称", ColumnDescDef.NAME);

    /** 二维码格式 */
    ColumnDesc QRCODE_TYPE = new ColumnDesc("二维码格式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "普通文本");
        column.addMapValue(2, "JSON");
    });

    /** 类型 */
    ColumnDesc QRCODE_CLASS = new ColumnDesc("类型", ColumnDescDef.STAT, column -> column.addMapValue(1, "序列号LPN"));

    /** 内容 */
    ColumnDesc QRCODE_DATA = new ColumnDesc("内容", ColumnDescDef.MEMO);

    /** 字段 */
    ColumnDesc BS_ID_QRCODE_FIELD_NAME = new ColumnDesc("字段", ColumnDescDef.CODE);

    /** 字段名称 */
    ColumnDesc BS_ID_QRCODE_FIELD_MSG_VALUE = new ColumnDesc("字段名称", ColumnDescDef.NAME);

    /** 字段对照码排序 */
    ColumnDesc BS_ID_QRCODE_SORT_STR = new ColumnDesc("字段对照码排序", ColumnDescDef.NAME);

    /** 字段对照码 */
    ColumnDesc BS_ID_QRCODE_FIELD_REL = new ColumnDesc("字段对照码", ColumnDescDef.INT);

    /** 数据类型 */
    ColumnDesc BS_ID_QRCODE_DTYPE_REL = new ColumnDesc("数据类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "字符");
        column.addMapValue(2, "数字");
        column.addMapValue(3, "日期");
    });

    /** 分隔符 */
    ColumnDesc BS_ID_QRCODE_SPLIT_REL = new ColumnDesc("分隔符", ColumnDescDef.STAT, column -> {
        // The map holds display labels, so code 2 is the word for a space, not the space character
        // itself. Code 9 is a single backslash after Java escaping.
        column.addMapValue(1, "&");
        column.addMapValue(2, "空格");
        column.addMapValue(3, "|");
        column.addMapValue(4, "#");
        column.addMapValue(5, "@");
        column.addMapValue(6, "-");
        column.addMapValue(7, "_");
        column.addMapValue(8, "/");
        column.addMapValue(9, "\\");
        column.addMapValue(10, "*");
        column.addMapValue(11, ",");
        column.addMapValue(12, ";");
        column.addMapValue(13, "$");
    });

    /** 日期格式 */
    ColumnDesc BS_ID_QRCODE_DATE_REL = new ColumnDesc("日期格式", ColumnDescDef.STAT, column -> {
        // The 24 codes come in four blocks of six, one per separator (none, '-', '/', '.'). Each
        // block is ordered yyyyMMdd, yyMMdd, yyyyMM, yyMM, yyyyww, yyww. A code is 6 * block +
        // position, so yyyy/MM is block 2, position 3, giving 15.
        column.addMapValue(1, "yyyyMMdd");
        column.addMapValue(2, "yyMMdd");
        column.addMapValue(3, "yyyyMM");
        column.addMapValue(4, "yyMM");
        // In the Java date-pattern syntax these strings follow, ww is week of year, not month.
        // Paired with the calendar year yyyy, days near the turn of a year can carry a week number
        // that belongs to the neighbouring year.
        column.addMapValue(5, "yyyyww");
        column.addMapValue(6, "yyww");
        column.addMapValue(7, "yyyy-MM-dd");
        column.addMapValue(8, "yy-MM-dd");
        column.addMapValue(9, "yyyy-MM");
        column.addMapValue(10, "yy-MM");
        column.addMapValue(11, "yyyy-ww");
        column.addMapValue(12, "yy-ww");
        column.addMapValue(13, "yyyy/MM/dd");
        column.addMapValue(14, "yy/MM/dd");
        column.addMapValue(15, "yyyy/MM");
        column.addMapValue(16, "yy/MM");
        column.addMapValue(17, "yyyy/ww");
        column.addMapValue(18, "yy/ww");
        column.addMapValue(19, "yyyy.MM.dd");
        column.addMapValue(20, "yy.MM.dd");
        column.addMapValue(21, "yyyy.MM");
        column.addMapValue(22, "yy.MM");
        column.addMapValue(23, "yyyy.ww");
        column.addMapValue(24, "yy.ww");
    });

    /** 生成LPN */
    ColumnDesc BS_ID_QRCODE_IS_CRT_LPN = new ColumnDesc("生成LPN", ColumnDescDef.BOOL);

    /** 外部key */
    ColumnDesc BS_ID_QRCODE_REL_KEY = new ColumnDesc("外部key", ColumnDescDef.CODE);

    /** LPN */
    ColumnDesc LPN = new ColumnDesc("LPN", ColumnDescDef.CODE);

    /** LPN类型 */
    ColumnDesc LPN_TYPE = new ColumnDesc("LPN类型", ColumnDescDef.STAT, column -> {
        // Code 0 stands for an unknown LPN type, leaving 1 and 2 for the known kinds.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "序列");
        column.addMapValue(2, "容器");
    });

    /** 采购单编码 */
    ColumnDesc PO_CODE = new ColumnDesc("采购单编码", ColumnDescDef.CODE);
}
