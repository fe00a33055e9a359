package com.renvevex.ims.bs.util;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * <p>
 * IMS-BS模块的IMS数据表的数据表列说明的默认定义。
 * <p>
 *
 */
public interface BsColumnDescDef extends CoreColumnDescDef {
    //设备分类
    public static final ColumnDesc DTYPE_CODE = new ColumnDesc("设备分类编码", ColumnDescDef.CODE);
    public static final ColumnDesc DTYPE_NAME = new ColumnDesc("设备分类名称", ColumnDescDef.NAME);
    //送货地点
    public static final ColumnDesc DN_LOC_CODE = new ColumnDesc("送货地点编码", ColumnDescDef.CODE);
    public static final ColumnDesc DN_LOC_NAME = new ColumnDesc("送货地点名称", ColumnDescDef.NAME);
    public static final ColumnDesc DN_LOC = new ColumnDesc("送货地址", ColumnDescDef.REMARK);
    //设备型号
    public static final ColumnDesc DMD_CODE = new ColumnDesc("设备型号编码", ColumnDescDef.CODE);
    public static final ColumnDesc DMD_NAME = new ColumnDesc("设备型号名称", ColumnDescDef.NAME);
    /**
     * Codes here start at 1. MMD_TYPE for tooling starts at 0 and has its own "normal" entry. Both
     * columns use the same label, so only the constant tells which list applies. The numbers are
     * what the column holds and the strings are their display text, so renumbering an entry
     * changes how existing values read.
     */
    public static final ColumnDesc DMD_TYPE = new ColumnDesc("特殊分类", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "普通分类");
        column.addMapValue(2, "贴片设备");
        column.addMapValue(3, "印刷机");
        column.addMapValue(4, "插件设备");
        column.addMapValue(5, "烘烤箱");
        column.addMapValue(6, "恒温恒湿箱");
        column.addMapValue(7, "智能物流机器人");
        column.addMapValue(8, "堆垛机");
        column.addMapValue(9, "提升机");
        column.addMapValue(10, "热处理炉");
        column.addMapValue(11, "注塑机");
    });
    /**
     * The keys are string codes, not integers, and they are not listed in code order. The code is
     * what the column holds, so give a new scheme a fresh code rather than reusing one.
     */
    public static final ColumnDesc PRO_ANA_ID = new ColumnDesc("程序解析方案", ColumnDescDef.CODE, column -> {
        column.addMapValue("SPRO001", "松下cm402/cm602/cm101");
        column.addMapValue("SPRO002", "松下npm");
        column.addMapValue("SPRO013", "松下bm");
        column.addMapValue("SPRO003", "juki");
        column.addMapValue("SPRO004", "西门子");
        column.addMapValue("SPRO005", "三星");
        column.addMapValue("SPRO006", "富士");
        column.addMapValue("SPRO007", "环球");
        column.addMapValue("SPRO008", "雅马哈");
        column.addMapValue("SPRO009", "飞利浦");
        column.addMapValue("SPRO011", "中禾旭");
        column.addMapValue("SPRO012", "韩华");
        column.addMapValue("SPRO014", "韩国未来");
        column.addMapValue("SPRO016", "路远");
    });

    public static final ColumnDesc IS_VM_DEV = new ColumnDesc("虚拟型号", ColumnDescDef.BOOL);
    public static final ColumnDesc INCL_LOC = new ColumnDesc("管控点位", ColumnDescDef.BOOL);

    public static final ColumnDesc IS_DEV_CHK = new ColumnDesc("设备启用日点检", ColumnDescDef.BOOL);
    /**
     * This interval is counted in hours, unlike the day-based calibration and maintenance fields.
     */
    public static final ColumnDesc DEV_CHK_HOUR = new ColumnDesc("小时点检间隔(小时)", ColumnDescDef.INT);
    public static final ColumnDesc PRICE = new ColumnDesc("单价", ColumnDescDef.AMOUNT);
    public static final ColumnDesc NEED_ADJUST = new ColumnDesc("需校准", ColumnDescDef.BOOL);
    /**
     * Each calibration kind has a pair of fields: the advance warning days and the interval days
     * (62 for internal, 63 and 64 for external).
     */
    public static final ColumnDesc IADJ_WARN_DAY = new ColumnDesc("内部校准提前预警天数", ColumnDescDef.INT);
    public static final ColumnDesc IADJ_EXP_DAY = new ColumnDesc("内部校准间隔天数", ColumnDescDef.INT);
    public static final ColumnDesc OADJ_WARN_DAY = new ColumnDesc("外部校准提前预警天数", ColumnDescDef.INT);
    public static final ColumnDesc OADJ_EXP_DAY = new ColumnDesc("外部校准间隔天数", ColumnDescDef.INT);
    public static final ColumnDesc EAM_ITEM_CODE = new ColumnDesc("检验项目编码", ColumnDescDef.CODE);
    public static final ColumnDesc PURCHASE_URL = new ColumnDesc("采购网址", ColumnDescDef.REMARK);
    //设备
    public static final ColumnDesc DEV_CODE = new ColumnDesc("设备编码", ColumnDescDef.CODE);
    public static final ColumnDesc DEV_NAME = new ColumnDesc("设备名称", ColumnDescDef.NAME);
    public static final ColumnDesc MF_DEV_SN = new ColumnDesc("出厂序列号", ColumnDescDef.CODE);
    public static final ColumnDesc ASSET_CODE = new ColumnDesc("资产编码", ColumnDescDef.CODE);
    public static final ColumnDesc WU_CODE = new ColumnDesc("工位编码", ColumnDescDef.CODE);
    /**
     * The twelve states are numbered from 1, and no entry maps 0.
     */
    public static final ColumnDesc DEV_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "使用中");
        column.addMapValue(2, "闲置");
        column.addMapValue(3, "保养");
        column.addMapValue(4, "维修");
        column.addMapValue(5, "异常");
        column.addMapValue(6, "报废");
        column.addMapValue(7, "待检验");
        column.addMapValue(8, "不良");
        column.addMapValue(9, "待校准");
        column.addMapValue(10, "退货");
        column.addMapValue(11, "丢失");
        column.addMapValue(12, "锁定");
    });
    public static final ColumnDesc SCRAP_TIME = new ColumnDesc("报废时间", ColumnDescDef.DATE);
    public static final ColumnDesc PUR_DATE = new ColumnDesc("购买日期", ColumnDescDef.DATE);
    public static final ColumnDesc INST_DATE = new ColumnDesc("安装日期", ColumnDescDef.DATE);
    public static final ColumnDesc LAST_UK_DATE = new ColumnDesc("最后保养日期", ColumnDescDef.DATE);
    public static final ColumnDesc UK_USED_TIMES = new ColumnDesc("保养后使用次数", ColumnDescDef.QTY);
    public static final ColumnDesc TOT_USED_TIMES = new ColumnDesc("总使用次数", ColumnDescDef.QTY);
    public static final ColumnDesc IOT_DEV_CODE = new ColumnDesc("IOT设备编码", ColumnDescDef.CODE);
    public static final ColumnDesc IBOX_CODE = new ColumnDesc("IBOX编码", ColumnDescDef.CODE);
    public static final ColumnDesc IS_BJOINT = new ColumnDesc("联机", ColumnDescDef.BOOL);


    //工序
    public static final ColumnDesc WP_CODE = new ColumnDesc("工序编码", ColumnDescDef.CODE);
    public static final ColumnDesc IADJ_DATE = new ColumnDesc("内部校准时间", ColumnDescDef.DATE);
    public static final ColumnDesc OADJ_DATE = new ColumnDesc("外部校准时间", ColumnDescDef.DATE);

    /**
     * Here 0 is a real source (manual creation), not the "unknown" placeholder that 0 means in
     * FED_BIND_TYPE and JOINL_TYPE.
     */
    public static final ColumnDesc DEV_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "手动创建");
        column.addMapValue(1, "来料入库");
        column.addMapValue(2, "第三方系统");
    });
    public static final ColumnDesc IS_NEED_BIND = new ColumnDesc("需绑定供料器", ColumnDescDef.BOOL);
    /**
     * 0 means unknown, so the binding modes begin at 1.
     */
    public static final ColumnDesc FED_BIND_TYPE = new ColumnDesc("供料器绑定方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "单供料器");
        column.addMapValue(2, "多供料器");
    });
    /**
     * Value 3 is the combined mode that scans both the feeder position (1) and the feeder code
     * (2).
     */
    public static final ColumnDesc ERR_PROOF_TYPE = new ColumnDesc("防错料模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "不管控");
        column.addMapValue(1, "扫描供料器位置");
        column.addMapValue(2, "扫描供料器编码");
        column.addMapValue(3, "扫描供料器位置+供料器编码");
    });

    /**
     * 0 means unknown. Modes 1 and 2 differ in what is scanned when joining material: the LPN or
     * the feeder code.
     */
    public static final ColumnDesc JOINL_TYPE = new ColumnDesc("接料模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "扫描LPN接料");
        column.addMapValue(2, "扫描供料器编码接料");
    });

    public static final ColumnDesc IMP_GERBERA = new ColumnDesc("使用Gerber制作程序", ColumnDescDef.BOOL);
    public static final ColumnDesc IS_CHK_PRCLINE = new ColumnDesc("校验生产程序与排位表匹配", ColumnDescDef.BOOL);
    public static final ColumnDesc SCRAPER_QTY = new ColumnDesc("刮刀数量", ColumnDescDef.INT);
    /**
     * This lower bound and the upper bound on the next line form a range. Both use the QTY base
     * type, not INT.
     */
    public static final ColumnDesc MSD_BX_TE_L = new ColumnDesc("烘烤温度下限", ColumnDescDef.QTY);
    public static final ColumnDesc MSD_BX_TE_H = new ColumnDesc("烘烤温度上限", ColumnDescDef.QTY);

    public static final ColumnDesc SAVE_LOG = new ColumnDesc("记录原始生产数据", ColumnDescDef.BOOL);
    public static final ColumnDesc REG_COUNT = new ColumnDesc("记工单生产数", ColumnDescDef.BOOL);
    public static final ColumnDesc PRC_FEED_CHECK = new ColumnDesc("供料器交叉防错", ColumnDescDef.BOOL);

    /**
     * 0 means the device does not support automatic loading.
     */
    public static final ColumnDesc AUTO_LD_TYPE = new ColumnDesc("智能供料器自动上料模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "不支持");
        column.addMapValue(1, "全自动（如富士等设备）");
        column.addMapValue(2, "半自动（如松下等设备）");
    });
    /**
     * 0 means unknown, and 1 to 4 name the corner that picking starts from. Read it together with
     * DEV_TRAY_FD, which gives the direction of travel from that corner.
     */
    public static final ColumnDesc DEV_TRAY_PSP = new ColumnDesc("TRAY盘吸取开始点", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "从右下开始");
        column.addMapValue(2, "从右上开始");
        column.addMapValue(3, "从左上开始");
        column.addMapValue(4, "从左下开始");
    });
    /**
     * 0 means unknown. Otherwise the value gives the axis along which picking advances.
     */
    public static final ColumnDesc DEV_TRAY_FD = new ColumnDesc("TRAY盘吸取前进方向", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "向Y方向前进");
        column.addMapValue(2, "向X方向前进");
    });

    //AGV
    public static final ColumnDesc AGV_MD_CODE = new ColumnDesc("AGV模型编码", ColumnDescDef.CODE);
    public static final ColumnDesc AGV_ROBOT_CODE = new ColumnDesc("AGV机器人编码", ColumnDescDef.CODE);
    public static final ColumnDesc MAX_TASK = new ColumnDesc("任务数上限", ColumnDescDef.INT);
    public static final ColumnDesc SUB_CODE = new ColumnDesc("分区", ColumnDescDef.CODE);


    public static final ColumnDesc POS_CODE = new ColumnDesc("位置", ColumnDescDef.CODE);
    public static final ColumnDesc MODULE_NO = new ColumnDesc("模组号", ColumnDescDef.CODE);
    public static final ColumnDesc SLOT_NO = new ColumnDesc("槽位号", ColumnDescDef.CODE);
    public static final ColumnDesc POS_SEQ = new ColumnDesc("位置序号", ColumnDescDef.INT);
    /**
     * POS_TYPE, TO_POS_TYPE_T and BS_POS_TYPE_T carry the same five codes with the same labels.
     * Edit all three together so a code reads the same under each column.
     */
    public static final ColumnDesc POS_TYPE = new ColumnDesc("位置类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "带状");
        column.addMapValue(2, "托盘");
        column.addMapValue(3, "管状");
        column.addMapValue(4, "手贴");
    });
    public static final ColumnDesc TO_POS_TYPE_T = new ColumnDesc("目的位置类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "带状");
        column.addMapValue(2, "托盘");
        column.addMapValue(3, "管状");
        column.addMapValue(4, "手贴");
    });

    public static final ColumnDesc BS_POS_TYPE_T = new ColumnDesc("目标位置类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "带状");
        column.addMapValue(2, "托盘");
        column.addMapValue(3, "管状");
        column.addMapValue(4, "手贴");
    });
    /**
     * 0 means no track, and 1 and 2 number the tracks.
     */
    public static final ColumnDesc TRACK_NUM = new ColumnDesc("轨道号", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "无");
        column.addMapValue(1, "一轨");
        column.addMapValue(2, "二轨");
    });

    //混吸
    public static final ColumnDesc IS_MIXED = new ColumnDesc("混吸", ColumnDescDef.BOOL);
    //智能备件
    public static final ColumnDesc SMD_CODE = new ColumnDesc("备件型号编码", ColumnDescDef.CODE);
    /**
     * The unqualified name QTY here is this constant. The base type is therefore written as
     * ColumnDescDef.QTY, which keeps the two apart.
     */
    public static final ColumnDesc QTY = new ColumnDesc("数量", ColumnDescDef.QTY);
    public static final ColumnDesc MANAGER_EMP_CODE = new ColumnDesc("管理人", ColumnDescDef.CODE);
    public static final ColumnDesc MANAGER_EMP_NAME = new ColumnDesc("管理人名称", ColumnDescDef.NAME);


    //工装
    public static final ColumnDesc MTTYPE_CODE = new ColumnDesc("工装分类编码", ColumnDescDef.CODE);
    public static final ColumnDesc MTTYPE_NAME = new ColumnDesc("工装分类名称", ColumnDescDef.NAME);
    public static final ColumnDesc MMD_CODE = new ColumnDesc("工装型号编码", ColumnDescDef.CODE);
    /**
     * This uses the same CODE base type as MMD_CODE, with a mould/fixture label. The same holds
     * for the name column on 209.
     */
    public static final ColumnDesc MMD_CODE_M = new ColumnDesc("模治具型号编码", ColumnDescDef.CODE);
    public static final ColumnDesc MMD_NAME = new ColumnDesc("工装型号名称", ColumnDescDef.NAME);
    public static final ColumnDesc MMD_NAME_M = new ColumnDesc("模治具型号名称", ColumnDescDef.NAME);
    public static final ColumnDesc MMD_TYPE = new ColumnDesc("特殊分类", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "普通分类");
        column.addMapValue(1, "模治具");
        column.addMapValue(2, "钢网");
        column.addMapValue(3, "刮刀");
        column.addMapValue(4, "刀具");
        column.addMapValue(5, "钻针");
        column.addMapValue(6, "锣刀");
        column.addMapValue(7, "陪镀板");
        column.addMapValue(8, "活化板");
        column.addMapValue(9, "注塑模具");
    });

    //仓库
    public static final ColumnDesc DEF_STORE_CODE = new ColumnDesc("默认仓库编码", ColumnDescDef.CODE);
    public static final ColumnDesc DEF_STORELOC_CODE = new ColumnDesc("默认储位编码", ColumnDescDef.CODE);

    //保养
    public static final ColumnDesc UK_WARN_TIMES = new ColumnDesc("保养预警使用次数", ColumnDescDef.INT);
    /**
     * This is the advance-warning count that pairs with UK_WARN_TIMES. FW_UK_WARN_DAYS pairs with
     * UK_WARN_DAYS in the same way.
     */
    public static final ColumnDesc FW_UK_WARN_TIMES = new ColumnDesc("提前保养预警使用次数", ColumnDescDef.INT);
    public static final ColumnDesc UK_WARN_DAYS = new ColumnDesc("保养预警使用天数", ColumnDescDef.INT);
    public static final ColumnDesc FW_UK_WARN_DAYS = new ColumnDesc("提前保养预警使用天数", ColumnDescDef.INT);

    /**
     * These are advance warnings for scrapping, counted in uses and in days like the maintenance
     * warnings above.
     */
    public static final ColumnDesc FW_SCRAP_WARN_TIMES = new ColumnDesc("提前报废预警次数", ColumnDescDef.INT);
    public static final ColumnDesc FW_SCRAP_WARN_DAYS = new ColumnDesc("提前报废预警天数", ColumnDescDef.INT);
}
