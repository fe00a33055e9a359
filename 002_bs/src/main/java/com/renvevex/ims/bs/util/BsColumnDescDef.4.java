package com.renvevex.ims.bs.util;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * This interface holds the shared column descriptors for the tooling, spare-part, line and SMT
 * tables. Every field is a static final constant, so each column has a single ColumnDesc instance
 * that is built when the interface is initialized. The mapped numbers are the stored codes.
 * Renumbering them changes what existing data means.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {
    //工装备件相关字段定义
    // 工装
    /**
     * 报废次数
     */
    public static final ColumnDesc SCRAP_WARN_TIMES = new ColumnDesc("报废次数", ColumnDescDef.INT);
    /**
     * 报废天数
     */
    public static final ColumnDesc SCRAP_WARN_DAYS = new ColumnDesc("报废天数", ColumnDescDef.INT);
    /**
     * 工装启用领用归还
     */
    public static final ColumnDesc IS_MTOOL_RCVTN = new ColumnDesc("工装启用领用与归还", ColumnDescDef.BOOL);
    /**
     * 工装启用日点检
     */
    public static final ColumnDesc IS_MTOOL_CHK = new ColumnDesc("工装启用日点检", ColumnDescDef.BOOL);
    /**
     * 工装特殊分类
     */
    public static final ColumnDesc EAM_MD_TYPE = new ColumnDesc("工装特殊分类", ColumnDescDef.STAT, column -> {
        // The codes are grouped in ranges: 1 to 4 for equipment, 20 to 24 for tooling and 41 to 42
        // for spare parts. Code 4 is registered after 20, so the order of registration does not
        // follow the numbers. Each entry is identified by its number. Changing a number changes
        // the label shown for values that already hold it.
        column.addMapValue(1, "设备普通分类");
        column.addMapValue(2, "贴片设备");
        column.addMapValue(3, "印刷机");
        column.addMapValue(20, "工装普通分类");
        column.addMapValue(4, "插件设备");
        column.addMapValue(21, "模治具");
        column.addMapValue(22, "钢网");
        column.addMapValue(23, "刮刀");
        column.addMapValue(24, "刀具");
        column.addMapValue(41, "备件普通分类");
        column.addMapValue(42, "供料器");
    });
    /**
     * 工装特殊分类
     */
    public static final ColumnDesc EAM_MD_TYPE_TWO = new ColumnDesc("工装特殊分类", ColumnDescDef.STAT, column -> {
        // This is a tooling-only subset of EAM_MD_TYPE and reuses its codes 20 to 24. Keep these
        // numbers identical to that list. Code 20 has the shorter label here.
        column.addMapValue(20, "普通分类");
        column.addMapValue(21, "模治具");
        column.addMapValue(22, "钢网");
        column.addMapValue(23, "刮刀");
        column.addMapValue(24, "刀具");
    });
    /**
     * 默认数量
     */
    public static final ColumnDesc DEFAULT_QTY = new ColumnDesc("默认数量", ColumnDescDef.INT);
    /**
     * 直径
     */
    public static final ColumnDesc DIAMETER = new ColumnDesc("直径(mm)", ColumnDescDef.QTY);
    /**
     * 陪镀板编码
     */
    public static final ColumnDesc DUMMY_PLATE_CODE = new ColumnDesc("陪镀板编码", ColumnDescDef.CODE);
    /**
     * 陪镀板名称
     */
    public static final ColumnDesc DUMMY_PLATE_NAME = new ColumnDesc("陪镀板名称", ColumnDescDef.NAME);
    /**
     * 活化板编码
     */
    public static final ColumnDesc ACTIVATION_PLATE_CODE = new ColumnDesc("活化板编码", ColumnDescDef.CODE);
    /**
     * 活化板名称
     */
    public static final ColumnDesc ACTIVATION_PLATE_NAME = new ColumnDesc("活化板名称", ColumnDescDef.NAME);
    /**
     * The _M and _D variants keep the CODE or NAME type of the base column and change only the
     * label. Their labels match codes 21 and 24 of EAM_MD_TYPE.
     */
    public static final ColumnDesc MTOOL_CODE = new ColumnDesc("工装编码", ColumnDescDef.CODE);
    public static final ColumnDesc MTOOL_CODE_M = new ColumnDesc("模治具编码", ColumnDescDef.CODE);
    public static final ColumnDesc MTOOL_NAME = new ColumnDesc("工装名称", ColumnDescDef.NAME);
    public static final ColumnDesc MTOOL_NAME_M = new ColumnDesc("模治具名称", ColumnDescDef.NAME);
    public static final ColumnDesc MTOOL_CODE_D = new ColumnDesc("刀具编码", ColumnDescDef.CODE);
    public static final ColumnDesc MTOOL_NAME_D = new ColumnDesc("刀具名称", ColumnDescDef.NAME);
    /**
     * The only codes are 1 and 2. No 0 is defined, so a zero value has no label here.
     */
    public static final ColumnDesc LOC_STAT = new ColumnDesc("位置状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "在库");
        column.addMapValue(2, "出库");
    });
    /**
     * Codes 0 to 6 match SPARE_TYPE number for number and label for label. This column also adds 7
     * and 8. Any change to a shared code must be made in both places.
     */
    public static final ColumnDesc MTOOL_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "正常");
        column.addMapValue(1, "保养");
        column.addMapValue(2, "维修");
        column.addMapValue(3, "报废");
        column.addMapValue(4, "待检验");
        column.addMapValue(5, "待校准");
        column.addMapValue(6, "不良");
        column.addMapValue(7, "退货");
        column.addMapValue(8, "丢失");
    });
    public static final ColumnDesc IN_DATE = new ColumnDesc("入库日期", ColumnDescDef.DATE);
    public static final ColumnDesc MTOOL_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "手动创建");
        column.addMapValue(1, "来料入库");
        column.addMapValue(2, "第三方系统");
    });
    /**
     * Code 0 is the explicit "unknown" entry. Codes 1 to 4 each name the step after which the last
     * check was made.
     */
    public static final ColumnDesc MDT_PAS_STAT = new ColumnDesc("最近已检类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "保养后已检");
        column.addMapValue(2, "领用前已检");
        column.addMapValue(3, "归还后已检");
        column.addMapValue(4, "来料入库已检");
    });
    /**
     * 装载产品数量
     */
    public static final ColumnDesc LOAD_PROD_QTY = new ColumnDesc("装载产品数量", ColumnDescDef.QTY);
    /**
     * 测试点数
     */
    public static final ColumnDesc STD_TENSION_POINT = new ColumnDesc("测试点数", ColumnDescDef.INT);
    /**
     * 标准张力差
     */
    public static final ColumnDesc STD_TENSION_DVALUE = new ColumnDesc("标准张力差", ColumnDescDef.QTY);
    /**
     * 最小张力值
     */
    public static final ColumnDesc STD_MIN_TENSION = new ColumnDesc("测试点最小张力值", ColumnDescDef.QTY);
    /**
     * 最大张力值
     */
    public static final ColumnDesc STD_MAX_TENSION = new ColumnDesc("测试点最大张力值", ColumnDescDef.QTY);
    /**
     * This column is declared as STAT without a value map. Unlike the mapped STAT columns here, it
     * has no code labels in this file.
     */
    public static final ColumnDesc STORAGE_TYPE = new ColumnDesc("存储类型", ColumnDescDef.STAT);
    //附件
    public static final ColumnDesc ATT_CODE = new ColumnDesc("附件编码", ColumnDescDef.CODE);
    public static final ColumnDesc RC_LPN_ID = new ColumnDesc("红牌锁定代码", ColumnDescDef.CODE);
    public static final ColumnDesc ATT_NAME = new ColumnDesc("附件名称", ColumnDescDef.NAME);
    public static final ColumnDesc ATT_SIZE = new ColumnDesc("附件大小", ColumnDescDef.QTY);
    /**
     * This is a STAT column with no value map, the same as STORAGE_TYPE.
     */
    public static final ColumnDesc COMPRS_FLG = new ColumnDesc("压缩标识", ColumnDescDef.STAT);

    //备件
    //车间定义
    public static final ColumnDesc PT_CODE = new ColumnDesc("车间编码", ColumnDescDef.CODE);
    public static final ColumnDesc PT_NAME = new ColumnDesc("车间名称", ColumnDescDef.NAME);
    //备件分类
    public static final ColumnDesc SMTYPE_CODE = new ColumnDesc("备件分类编码", ColumnDescDef.CODE);
    public static final ColumnDesc SMTYPE_NAME = new ColumnDesc("备件分类名称", ColumnDescDef.NAME);
    //备件型号
    public static final ColumnDesc SMD_NAME = new ColumnDesc("备件型号名称", ColumnDescDef.NAME);
    /**
     * This set has no 3 or 4, and the feeder is code 2. In EAM_MD_TYPE the feeder is code 42, so
     * codes from the two columns cannot be swapped for each other.
     */
    public static final ColumnDesc SMD_TYPE = new ColumnDesc("特殊分类", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "普通分类");
        column.addMapValue(2, "供料器");
        column.addMapValue(5, "TRAY盘");
    });
    public static final ColumnDesc SMD_MG_TYPE = new ColumnDesc("管理方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "数量管理");
        column.addMapValue(2, "ID管理");
    });
    public static final ColumnDesc SMD_RP_TYPE = new ColumnDesc("维修方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "可维修");
        column.addMapValue(2, "不可维修");
    });
    public static final ColumnDesc IS_SPARE_RCVTN = new ColumnDesc("备件启用领用与归还", ColumnDescDef.BOOL);
    //备件类型
    public static final ColumnDesc ALLOW_BIND_MO_QTY = new ColumnDesc("允许绑定工单数量", ColumnDescDef.INT);
    public static final ColumnDesc FEED_TYPE = new ColumnDesc("供料器类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "单供料器");
        column.addMapValue(2, "二合一");
        column.addMapValue(3, "三合一");
    });
    /**
     * Suffix 0 is labelled for the single feeder. Suffixes 1 to 3 are labelled left, middle and
     * right for the multi-feeder types of FEED_TYPE.
     */
    public static final ColumnDesc FEED_SFX_0 = new ColumnDesc("单供料器后缀", ColumnDescDef.CODE);
    public static final ColumnDesc FEED_SFX_1 = new ColumnDesc("多供料器后缀（左）", ColumnDescDef.CODE);
    public static final ColumnDesc FEED_SFX_2 = new ColumnDesc("多供料器后缀（中）", ColumnDescDef.CODE);
    public static final ColumnDesc FEED_SFX_3 = new ColumnDesc("多供料器后缀（右）", ColumnDescDef.CODE);
    public static final ColumnDesc FED_DESC = new ColumnDesc("供料器规格", ColumnDescDef.NAME);
    //备件库存
    public static final ColumnDesc SPARE_TYPE = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "正常");
        column.addMapValue(1, "保养");
        column.addMapValue(2, "维修");
        column.addMapValue(3, "报废");
        column.addMapValue(4, "待检验");
        column.addMapValue(5, "待校准");
        column.addMapValue(6, "不良");
    });
    public static final ColumnDesc SPARE_QTY = new ColumnDesc("数量", ColumnDescDef.QTY);
    public static final ColumnDesc NID_STOCK_ID = new ColumnDesc("备件库存代码", ColumnDescDef.CODE);
    //虚拟库存定义
    public static final ColumnDesc VM_STOCK_ID = new ColumnDesc("虚拟库代码", ColumnDescDef.CODE);
    //产线定义
    public static final ColumnDesc PL_CODE = new ColumnDesc("产线编码", ColumnDescDef.CODE);
    public static final ColumnDesc PL_NAME = new ColumnDesc("产线名称", ColumnDescDef.NAME);
    public static final ColumnDesc PL_TYPE = new ColumnDesc("产线类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "设备密集型");
        column.addMapValue(1, "人力密集型");
    });
    // 过程控制
    public static final ColumnDesc IS_PSCHK = new ColumnDesc("强制配送核对（无转产料）", ColumnDescDef.BOOL);
    public static final ColumnDesc MAX_PUT_COUNT = new ColumnDesc("同时最大在产工单数", ColumnDescDef.INT);
    //虚拟库存
    public static final ColumnDesc VM_STORE_CODE = new ColumnDesc("虚拟库编码", ColumnDescDef.CODE);
    public static final ColumnDesc VM_STORE_NAME = new ColumnDesc("虚拟库名称", ColumnDescDef.CODE);
    public static final ColumnDesc FIX_SHIFT_CODE = new ColumnDesc("指定班次编码", ColumnDescDef.CODE);
    //工艺段基本信息
    public static final ColumnDesc PHASE_CODE = new ColumnDesc("工艺段编码", ColumnDescDef.CODE);
    public static final ColumnDesc PHASE_NAME = new ColumnDesc("工艺段名称", ColumnDescDef.NAME);
    public static final ColumnDesc PHASE_TYPE = new ColumnDesc("工艺段类别", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "通用类");
        column.addMapValue(2, "SMT类");
        column.addMapValue(3, "非IMS类");
        column.addMapValue(4, "PCB类");
        column.addMapValue(5, "机加装备类");
    });
    public static final ColumnDesc CAL_RES_TYPE = new ColumnDesc("排产资源类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "流水线");
        column.addMapValue(2, "离散工位");
    });

    //生产标签类型定义
    public static final ColumnDesc LBTYPE_CODE = new ColumnDesc("生产标签类型编码", ColumnDescDef.CODE);
    public static final ColumnDesc DEFAULT_LBTYPE_CODE = new ColumnDesc("默认的生产标签类型编码", ColumnDescDef.CODE);
    //其他信息定义
    public static final ColumnDesc PHASE_RESOURCE = new ColumnDesc("资源类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "产线");
        column.addMapValue(2, "工作中心");
        column.addMapValue(3, "班组");
    });
    // SMT基本信息
    public static final ColumnDesc IS_TWOWAY = new ColumnDesc("双轨", ColumnDescDef.BOOL);
    /**
     * Code 0 means no dual-track mode. Codes 2 and 3 are single-track modes on track one and track
     * two.
     */
    public static final ColumnDesc DEV_MODEL = new ColumnDesc("双轨设备模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "无");
        column.addMapValue(1, "双轨模式");
        column.addMapValue(2, "单轨模式（一轨）");
        column.addMapValue(3, "单轨模式（二轨）");
    });
    public static final ColumnDesc SMT_MTRLLOC_SRC = new ColumnDesc("排位表来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "设备程序");
        column.addMapValue(1, "虚拟排位表");
    });
    public static final ColumnDesc IS_DEV_TF = new ColumnDesc("设备转产", ColumnDescDef.BOOL);
    public static final ColumnDesc DEV_SEQ = new ColumnDesc("设备序号", ColumnDescDef.INT);
    /**
     * This column is keyed by string codes, not integers. The codes run from PRO0001 to PRO0008
     * and then from PRO0102 to PRO0106. A stored code that is not in this list has no label.
     */
    public static final ColumnDesc PRO_SCH_CODE = new ColumnDesc("程序方案", ColumnDescDef.CODE, column -> {
        column.addMapValue("PRO0001", "松下系列程序导入方案");
        column.addMapValue("PRO0002", "三星sm系列程序导入方案");
        column.addMapValue("PRO0003", "富士xpf/nxt系列程序导入方案");
        column.addMapValue("PRO0004", "西门子系列程序导入方案");
        column.addMapValue("PRO0005", "雅马哈系列程序导入方案");
        column.addMapValue("PRO0006", "飞利浦系列程序导入方案");
        column.addMapValue("PRO0007", "JUKI系列程序导入方案");
        column.addMapValue("PRO0008", "环球系列程序导入方案");
        column.addMapValue("PRO0102", "中禾旭程序导入方案");
        column.addMapValue("PRO0103", "易通程序导入方案");
        column.addMapValue("PRO0104", "韩华程序导入方案");
        column.addMapValue("PRO0105", "韩国未来程序导入方案");
        column.addMapValue("PRO0106", "路远程序导入方案");
    });
    public static final ColumnDesc PRO_PRM = new ColumnDesc("程序参数", ColumnDescDef.STR_MAX);
    public static final ColumnDesc FP_PL_CODE = new ColumnDesc("已分配产线编码", ColumnDescDef.CODE);

    //供应商定义
    public static final ColumnDesc SUP_CODE = new ColumnDesc("供应商编码", ColumnDescDef.CODE);
    public static final ColumnDesc SUP_NAME = new ColumnDesc("供应商名称", ColumnDescDef.NAME);
    public static final ColumnDesc ERP_SUP_CODE = new ColumnDesc("ERP供应商编码", ColumnDescDef.CODE);

    //来料条码解析方案编码
    public static final ColumnDesc LPN_BARCODE_ANA_CODE = new ColumnDesc("来料LPN标签解析方案编码", ColumnDescDef.CODE);
}
