package com.renvevex.ims.bs.util;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Column descriptors for the BS tables, grouped under the section comments by table. Interface
 * fields are implicitly static and final, so each descriptor is built once when the interface is
 * initialized and shared by every reference. Constants inherited from CoreColumnDescDef are also
 * visible through this type, and a field here with the same name would hide the inherited one.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {
    // 生产计划单
    /**
     * 父主计划编码
     */
    public ColumnDesc WPLAN_CODE_PAR = new ColumnDesc("父主计划编码", ColumnDescDef.CODE);

    /**
     * 分拆来源主计划编码
     */
    public ColumnDesc WPLAN_CODE_SRC = new ColumnDesc("分拆来源主计划编码", ColumnDescDef.CODE);

    /**
     * 分拆元主计划编码
     */
    public ColumnDesc WPLAN_CODE_ORG = new ColumnDesc("分拆元主计划编码", ColumnDescDef.CODE);

    /**
     * 来源
     */
    public ColumnDesc WPLAN_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
        // Codes here start at 1 and no label is registered for 0, so a stored 0 has no mapped
        // text.
        column.addMapValue(1, "手动创建");
        column.addMapValue(2, "第三方系统");
    });

    /**
     * 是否已导BOM
     */
    public ColumnDesc HAVE_BOM = new ColumnDesc("已导BOM", ColumnDescDef.BOOL);

    /**
     * 是否已导工序物料
     */
    public ColumnDesc HAVE_WPMTRL = new ColumnDesc("已导工序物料", ColumnDescDef.BOOL);

    /**
     * 净需求数量
     */
    public ColumnDesc NN_QTY = new ColumnDesc("净需求数量", ColumnDescDef.QTY);

    /**
     * 实际需求数量
     */
    public ColumnDesc TN_QTY = new ColumnDesc("实际需求数量", ColumnDescDef.QTY);

    /**
     * 主替料净需求数量
     */
    public ColumnDesc NN_QTY_S = new ColumnDesc("主替料净需求数量", ColumnDescDef.QTY);

    /**
     * 主替料实际需求数量
     */
    public ColumnDesc TN_QTY_S = new ColumnDesc("主替料实际需求数量", ColumnDescDef.QTY);

    /**
     * 第三方行号
     */
    public ColumnDesc THIRD_RWN = new ColumnDesc("第三方行号", ColumnDescDef.CODE);

    /**
     * 物料所属层别
     */
    public ColumnDesc MTRL_BE_LAYER = new ColumnDesc("物料所属层别", ColumnDescDef.CODE);

    /**
     * LED供应商编码
     */
    public ColumnDesc LED_SUP_CODE = new ColumnDesc("LED供应商编码", ColumnDescDef.CODE);

    // 生产计划物料
    /**
     * 数量
     */
    public ColumnDesc SKU_MN_QTY = new ColumnDesc("数量", ColumnDescDef.QTY);

    /**
     *强制分配
     */
    public ColumnDesc FORCE_FP = new ColumnDesc("强制分配", ColumnDescDef.BOOL);


    /**
     * 预占
     */
    public ColumnDesc IS_LOCKSTOCK = new ColumnDesc("预占", ColumnDescDef.BOOL);

    /**
     * 预占时间
     */
    public ColumnDesc LOCKSTOCK_DATE = new ColumnDesc("预占时间", ColumnDescDef.DATE);

    /**
     * 预占人
     */
    public ColumnDesc LOCKSTOCK_USER = new ColumnDesc("预占人", ColumnDescDef.CODE);

    /**
     * 齐套状态
     */
    public ColumnDesc MTRLFULL_STAT = new ColumnDesc("齐套状态", ColumnDescDef.STAT, column -> {
        // The integers are the stored codes. Renumbering an entry changes the meaning of rows
        // already saved, so a new state should take a new number.
        column.addMapValue(1, "齐套");
        column.addMapValue(2, "预齐套");
        column.addMapValue(3, "不齐套");
    });

    /**
     * 齐套分析编码
     */
    public ColumnDesc ANALY_CODE = new ColumnDesc("齐套分析编码", ColumnDescDef.CODE);

    /**
     * 最大齐套数
     */
    public ColumnDesc MTRLFULL_BQTY = new ColumnDesc("最大齐套数", ColumnDescDef.QTY);

    /**
     * 物料分配编码
     */
    public ColumnDesc ALLOC_CODE = new ColumnDesc("物料分配编码", ColumnDescDef.CODE);

    // 工单
    /**
     * PCS数量
     */
    public ColumnDesc PCS_QTY = new ColumnDesc("PCS数量", ColumnDescDef.QTY);

    /**
     * SET数量
     */
    public ColumnDesc SET_QTY = new ColumnDesc("SET数量", ColumnDescDef.QTY);

    /**
     * 加急
     */
    public ColumnDesc IS_URGENT = new ColumnDesc("加急", ColumnDescDef.BOOL);

    /**
     * 完工人
     */
    public ColumnDesc COMPLETE_BY = new ColumnDesc("完工人", ColumnDescDef.CODE);

    /**
     * 完工时间
     */
    public ColumnDesc COMPLETE_DATE = new ColumnDesc("完工时间", ColumnDescDef.DATE);

    /**
     * 初始计划开始时间
     */
    public ColumnDesc INIT_PBDATE = new ColumnDesc("初始计划开始时间", ColumnDescDef.DATE);

    /**
     * 初始计划结束时间
     */
    public ColumnDesc INIT_PEDATE=new ColumnDesc("初始计划结束时间", ColumnDescDef.DATE);

    /**
     * 生产状态
     */
    public ColumnDesc MO_STAT = new ColumnDesc("生产状态", ColumnDescDef.STAT, column -> {
        // Both this column and LPN_MP_STAT are labelled 生产状态, but their code sets differ. A value
        // from one column cannot be read with the other's map.
        column.addMapValue(1, "队列");
        column.addMapValue(2, "在产");
        column.addMapValue(3, "清尾");
        column.addMapValue(4, "完工");
        column.addMapValue(5, "停工");
    });

    /**
     * 工单备料状态
     */
    public ColumnDesc MO_MP_STAT = new ColumnDesc("工单备料状态", ColumnDescDef.STAT, column -> {
       // Unlike WPLAN_SRC_TYPE, 0 is a labelled state here (未备料).
       column.addMapValue(0, "未备料");
       column.addMapValue(1, "首套备料中");
       column.addMapValue(2, "首套备料完成");
    });

    /**
     * 首套备料开始时间
     */
    public ColumnDesc MO_MP_BDATE = new ColumnDesc("首套备料开始时间", ColumnDescDef.DATE);

    /**
     * 首套备料结束时间
     */
    public ColumnDesc MO_MP_EDATE = new ColumnDesc("首套备料结束时间", ColumnDescDef.DATE);

    /**
     * 首套备料用时
     */
    public ColumnDesc PM_DPART = new ColumnDesc("首套备料用时", ColumnDescDef.QTY);

    /**
     * 物料备料状态
     */
    public ColumnDesc MTRL_MP_STAT = new ColumnDesc("物料备料状态", ColumnDescDef.STAT, column -> {
        // Codes 0–2 overlap MO_MP_STAT with different labels for 1 and 2, and 3 is added. The two
        // maps are separate descriptors, so editing one leaves the other unchanged.
        column.addMapValue(0, "未备料");
        column.addMapValue(1, "备料中");
        column.addMapValue(2, "净需求备料完成");
        column.addMapValue(3, "实际需求备料完成");
    });

    /**
     * 物料超发类型
     */
    public ColumnDesc MO_OMTRL_TYPE = new ColumnDesc("物料超发类型", ColumnDescDef.STAT, column -> {
       // By its label, 0 defers to the default parameter, while 1–4 set the over-issue rule for
       // the row itself.
       column.addMapValue(0, "默认参数控制");
       column.addMapValue(1, "不允许超发");
       column.addMapValue(2, "A材允许超发");
       column.addMapValue(3, "BC材允许超发");
       column.addMapValue(4, "ABC材允许超发");
    });
    /**
     * 关单
     */
    public ColumnDesc IS_OVER = new ColumnDesc("关单", ColumnDescDef.BOOL);

    /**
     * 工单组编码
     */
    public ColumnDesc MO_GRP = new ColumnDesc("工单组编码", ColumnDescDef.CODE);

    /**
     * 工单组类型
     */
    public ColumnDesc MO_GRP_TYPE = new ColumnDesc("工单组类型", ColumnDescDef.STAT, column -> {
       // 0 (未定义) is a labelled value, so an undefined group type still maps to text.
       column.addMapValue(0, "未定义");
       column.addMapValue(1, "合并发料");
       column.addMapValue(2, "合并生产");
    });

    /**
     * 程序校验
     */
    public ColumnDesc IS_PROCHK = new ColumnDesc("程序校验", ColumnDescDef.BOOL);

    /**
     * 程序校验人
     */
    public ColumnDesc PROCHK_BY = new ColumnDesc("程序校验人", ColumnDescDef.CODE);

    /**
     * 程序校验时间
     */
    public ColumnDesc PROCHK_DATE = new ColumnDesc("程序校验时间", ColumnDescDef.DATE);

    /**
     * 来源SKU编码
     */
    public ColumnDesc SKU_SRC = new ColumnDesc("来源SKU编码", ColumnDescDef.CODE);

    // 生产分拆生产
    /**
     * 取消
     */
    public ColumnDesc IS_CANCEL = new ColumnDesc("取消", ColumnDescDef.BOOL);

    /**
     * 取消时间
     */
    public ColumnDesc CANCEL_DATE = new ColumnDesc("取消时间", ColumnDescDef.DATE);

    /**
     * 取消人
     */
    public ColumnDesc CANCEL_USER = new ColumnDesc("取消人", ColumnDescDef.CODE);

    /**
     * 取消原因
     */
    public ColumnDesc CANCEL_CAUSE = new ColumnDesc("取消原因", ColumnDescDef.REMARK);

    // 生产仓库批次库存
    /**
     * 出库规则
     */
    public ColumnDesc FL_RULE = new ColumnDesc("出库规则", ColumnDescDef.STAT, column -> {
        // Codes start at 1. Per its label, 3 leaves the issue order uncontrolled.
        column.addMapValue(1, "FIFO");
        column.addMapValue(2, "LIFO");
        column.addMapValue(3, "不管控");
    });

    /**
     * 领料模式
     */
    public ColumnDesc RCV_TYPE = new ColumnDesc("领料模式", ColumnDescDef.STAT, column -> {
        // 0 is a labelled mode (不启用领料), not a missing value.
        column.addMapValue(0, "不启用领料");
        column.addMapValue(1, "领料确认");
        column.addMapValue(2, "领料交易");
    });

    /**
     * 领料状态
     */
    public ColumnDesc RCV_STAT = new ColumnDesc("领料状态", ColumnDescDef.STAT, column -> {
        // Codes run 0 to 2, with 0 as the not-started state.
        column.addMapValue(0, "未领料");
        column.addMapValue(1, "领料中");
        column.addMapValue(2, "领料完成");
    });

    /**
     * 领料开始时间
     */
    public ColumnDesc RCV_BDATE = new ColumnDesc("领料开始时间", ColumnDescDef.DATE);

    /**
     * 领料完成时间
     */
    public ColumnDesc RCV_EDATE = new ColumnDesc("领料完成时间", ColumnDescDef.DATE);

    /**
     * 需要排位表
     */
    public ColumnDesc INCLUDE_POS = new ColumnDesc("需要排位表", ColumnDescDef.STAT, column -> {
        // This is declared as STAT with codes 0 and 1 rather than BOOL, so its values are labelled
        // through this map.
        column.addMapValue(0, "不需要排位表");
        column.addMapValue(1, "需要排位表");
    });

    /**
     * 转产锁定
     */
    public ColumnDesc IS_TF_LOCK = new ColumnDesc("转产锁定", ColumnDescDef.BOOL);

    /**
     * 转产锁定时间
     */
    public ColumnDesc TF_LOCK_DATE = new ColumnDesc("转产锁定时间", ColumnDescDef.DATE);

    /**
     * 组合工单
     */
    public ColumnDesc IS_COMPLEX_MO = new ColumnDesc("组合工单", ColumnDescDef.BOOL);

    /**
     * 组合编码
     */
    public ColumnDesc COMPLEX_MO_CODE = new ColumnDesc("组合编码", ColumnDescDef.CODE);

    /**
     * 停过工
     */
    public ColumnDesc HAVE_PAUSED = new ColumnDesc("停过工", ColumnDescDef.BOOL);

    /**
     * 物料处理完毕
     */
    public ColumnDesc IS_MTRLOVER = new ColumnDesc("物料处理完毕", ColumnDescDef.BOOL);

    /**
     * 分拆来源工单编码
     */
    public ColumnDesc MO_CODE_SRC = new ColumnDesc("分拆来源工单编码", ColumnDescDef.CODE);

    /**
     * 初始生产标签类型编码
     */
    public ColumnDesc INIT_LBTYPE_CODE = new ColumnDesc("初始生产标签类型编码", ColumnDescDef.CODE);

    /**
     * 首件检验维度
     */
    public ColumnDesc PSPL_FST_TYPE = new ColumnDesc("首件检验维度", ColumnDescDef.STAT, column -> {
        // 0 (未定义) is labelled. Codes 1–3 choose the first-article inspection scope.
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "按工序");
        column.addMapValue(2, "按工单");
        column.addMapValue(3, "按班次");
    });

    /**
     * 标签组数量
     */
    public ColumnDesc LB_GROUP_NUM = new ColumnDesc("标签组数量", ColumnDescDef.CODE);

    /**
     * 排程开始时间
     */
    public ColumnDesc BS_GANTT_BDATE = new ColumnDesc("排程开始时间", ColumnDescDef.DATE);

    /**
     * 排程结束时间
     */
    public ColumnDesc BS_GANTT_EDATE = new ColumnDesc("排程结束时间", ColumnDescDef.DATE);

    /**
     * 已导程序
     */
    public ColumnDesc EXISTS_PGM = new ColumnDesc("已导程序", ColumnDescDef.BOOL);

    /**
     * 需求类型
     */
    public ColumnDesc MN_SRC_TYPE = new ColumnDesc("需求类型", ColumnDescDef.STAT, column -> {
        // Codes start at 1 and no label is registered for 0.
        column.addMapValue(1, "单据类");
        column.addMapValue(2, "工单类");
        column.addMapValue(3, "其它");
    });

    /**
     * 出库人
     */
    public ColumnDesc MN_OUT_BY = new ColumnDesc("出库人", ColumnDescDef.CODE);

    /**
     * 出库时间
     */
    public ColumnDesc MN_OUT_DATE = new ColumnDesc("出库时间", ColumnDescDef.DATE);

    /**
     * 出库仓库编码
     */
    public ColumnDesc OUT_STORE_CODE = new ColumnDesc("出库仓库编码", ColumnDescDef.CODE);

    /**
     * 出库仓库名称
     */
    public ColumnDesc OUT_STORE_NAME = new ColumnDesc("出库仓库名称", ColumnDescDef.NAME);

    /**
     * 出库储位编码
     */
    public ColumnDesc OUT_STORELOC_CODE = new ColumnDesc("出库储位编码", ColumnDescDef.CODE);

    /**
     * SKU完成
     */
    public ColumnDesc IS_CMP_SKU = new ColumnDesc("SKU完成", ColumnDescDef.BOOL);

    /**
     * 初始出库数量
     */
    public ColumnDesc LPN_INIT_QTY = new ColumnDesc("初始出库数量", ColumnDescDef.QTY);

    /**
     * 绑定进度
     */
    public ColumnDesc BS_BIND_RATE = new ColumnDesc("绑定进度（%）", ColumnDescDef.QTY);

    /**
     * 应绑位置总数量
     */
    public ColumnDesc BS_ALL_POS_CN = new ColumnDesc("应绑位置总数量", ColumnDescDef.QTY);

    /**
     * 已绑位置总数量
     */
    public ColumnDesc BS_BINDED_POS_CN = new ColumnDesc("已绑位置总数量", ColumnDescDef.QTY);

    /**
     * 待绑位置总数量
     */
    public ColumnDesc BS_UNBIND_POS_CN = new ColumnDesc("待绑位置总数量", ColumnDescDef.QTY);

    /**
     * 应绑供料器总数量
     */
    public ColumnDesc BS_ALL_FEEDER_CN = new ColumnDesc("应绑供料器总数量", ColumnDescDef.QTY);

    /**
     * 已绑供料器总数量
     */
    public ColumnDesc BS_BIND_FEEDERS = new ColumnDesc("已绑供料器总数量", ColumnDescDef.QTY);

    /**
     * 待绑供料器总数量
     */
    public ColumnDesc BS_UNBIND_FEEDERS = new ColumnDesc("待绑供料器总数量", ColumnDescDef.QTY);

    /**
     * 出库状态
     */
    public ColumnDesc LPN_OUT_STAT = new ColumnDesc("出库状态", ColumnDescDef.STAT, column -> {
       // Codes start at 1 here, while LPN_MP_STAT starts at 0. Both maps carry an 已退 label, at 2
       // here and at 5 there, so the numbers are not interchangeable between the two columns.
       column.addMapValue(1, "出库");
       column.addMapValue(2, "已退");
    });

    /**
     * 生产状态
     */
    public ColumnDesc LPN_MP_STAT = new ColumnDesc("生产状态", ColumnDescDef.STAT, column -> {
        // Eight codes, 0 (未知) through 7 (已转). An unknown state is stored as 0, not left unmapped.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "备料");
        column.addMapValue(2, "上料");
        column.addMapValue(3, "用毕");
        column.addMapValue(4, "待退");
        column.addMapValue(5, "已退");
        column.addMapValue(6, "待转");
        column.addMapValue(7, "已转");
    });

    /**
     * 领料
     */
    public ColumnDesc IS_RCV = new ColumnDesc("领料", ColumnDescDef.BOOL);

    /**
     * 领料人
     */
    public ColumnDesc RCV_BY = new ColumnDesc("领料人", ColumnDescDef.CODE);

    /**
     * 领料时间
     */
    public ColumnDesc RCV_DATE = new ColumnDesc("领料时间", ColumnDescDef.DATE);

    /**
     * 出库已提交队列
     */
    public ColumnDesc IS_WRQUEUE = new ColumnDesc("出库已提交队列", ColumnDescDef.BOOL);

    /**
     * 退料数量
     */
    public ColumnDesc BACK_QTY = new ColumnDesc("退料数量", ColumnDescDef.QTY);

    /**
     * 减少出库总数量
     */
    public ColumnDesc BK_QTY = new ColumnDesc("减少出库总数量", ColumnDescDef.QTY);

    /**
     * 减少出库人
     */
    public ColumnDesc BK_BY = new ColumnDesc("减少出库人", ColumnDescDef.CODE);

    /**
     * 减少出库时间
     */
    public ColumnDesc BK_DATE = new ColumnDesc("减少出库时间", ColumnDescDef.DATE);

    /**
     * 最近减少出库数量
     */
    public ColumnDesc LBK_QTY = new ColumnDesc("最近减少出库数量", ColumnDescDef.QTY);

    /**
     * 减少出库类型
     */
    public ColumnDesc BK_TYPE = new ColumnDesc("减少出库类型", ColumnDescDef.STAT, column -> {
       // 0 (未知) is labelled. Codes 1–5 each name a different kind of outbound reduction.
       column.addMapValue(0, "未知");
       column.addMapValue(1, "出库取消");
       column.addMapValue(2, "退料");
       column.addMapValue(3, "在线分拆");
       column.addMapValue(4, "在线LPN合并");
       column.addMapValue(5, "借料");
    });

    /**
     * 入库仓库编码
     */
    public ColumnDesc IN_STORE_CODE = new ColumnDesc("入库仓库编码", ColumnDescDef.CODE);

    /**
     * 入库仓库名称
     */
    public ColumnDesc IN_STORE_NAME = new ColumnDesc("入库仓库名称", ColumnDescDef.NAME);


    /**
     * 生产剩余数量
     */
    public ColumnDesc REMAIN_QTY = new ColumnDesc("生产剩余数量", ColumnDescDef.QTY);

    /**
     * 出库方式
     */
    public ColumnDesc MN_OUT_WAY = new ColumnDesc("出库方式", ColumnDescDef.STAT, column -> {
        // Codes start at 1 and no label is registered for 0.
        column.addMapValue(1, "仓库备料");
        column.addMapValue(2, "产线沿用");
        column.addMapValue(3, "产线借料");
        column.addMapValue(4, "维修领料");
        column.addMapValue(5, "生产补料");
    });

    /**
     * 出库需检验
     */
    public ColumnDesc IS_OUT_QC = new ColumnDesc("出库需检验", ColumnDescDef.BOOL);

    /**
     * 用户原始退料数量
     */
    public ColumnDesc USERRT_INITQTY = new ColumnDesc("用户原始退料数量", ColumnDescDef.QTY);

    /**
     * 超退数量
     */
    public ColumnDesc OVERBK_QTY = new ColumnDesc("超退数量", ColumnDescDef.QTY);
}
