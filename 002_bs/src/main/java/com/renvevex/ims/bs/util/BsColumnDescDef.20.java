package com.renvevex.ims.bs.util;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 字段描述信息定义
 */
public interface BsColumnDescDef extends CoreColumnDescDef {
    /** AP质量确认 部分 **/
    //@{
    ColumnDesc IS_SHARE = new ColumnDesc("共用物料", ColumnDescDef.BOOL);
    ColumnDesc IS_STS = new ColumnDesc("免检", ColumnDescDef.BOOL);
    ColumnDesc IS_QC_SCFM = new ColumnDesc("已品质确认", ColumnDescDef.BOOL);
    ColumnDesc SCFM_STAT_BY = new ColumnDesc("品质确认人", ColumnDescDef.CODE);
    ColumnDesc SCFM_STAT_DATE = new ColumnDesc("品质确认时间", ColumnDescDef.DATE);
    //@}

    /** AP热处理 部分 **/
    // @{
    ColumnDesc HEAT_CODE = new ColumnDesc("热处理炉号", ColumnDescDef.CODE);
    ColumnDesc HEAT_LOTNO = new ColumnDesc("热处理批次", ColumnDescDef.CODE);
    ColumnDesc CAST_NO = new ColumnDesc("铸造炉号", ColumnDescDef.CODE);
    ColumnDesc FRGD_LOTNO = new ColumnDesc("锻造批号", ColumnDescDef.CODE);
    ColumnDesc MO_JOB_DT_CODE = new ColumnDesc("派工明细编码", ColumnDescDef.CODE);
    ColumnDesc HEAT_FLOW_CODE = new ColumnDesc("上架流水号", ColumnDescDef.CODE);
    // @}

    /** AP退库 部分 **/
    // @{
    ColumnDesc LBWP_PASS_QTY = new ColumnDesc("合格数量", ColumnDescDef.QTY);
    ColumnDesc LBWP_IW_QTY = new ColumnDesc("工废数量", ColumnDescDef.QTY);
    ColumnDesc LBWP_PW_QTY = new ColumnDesc("料废数量", ColumnDescDef.QTY);
    ColumnDesc LBWP_QC_QTY = new ColumnDesc("检验废品数量", ColumnDescDef.QTY);
    ColumnDesc LBWP_NG_QTY = new ColumnDesc("不良数量", ColumnDescDef.QTY);
    ColumnDesc IW_LB_CODE = new ColumnDesc("工废标签", ColumnDescDef.CODE);
    ColumnDesc PW_LB_CODE = new ColumnDesc("料废标签", ColumnDescDef.CODE);
    ColumnDesc QC_LB_CODE = new ColumnDesc("金相标签", ColumnDescDef.CODE);
    // @}

    /** AP送检管理 部分 **/
    // @{
    ColumnDesc LBWP_BAD_QTY = new ColumnDesc("不合格数量", ColumnDescDef.QTY);
    /**
     * Unlike the quantity columns above, this is a CODE column.
     */
    ColumnDesc LBWP_SPLIT_ID = new ColumnDesc("标签流转分拆记录代码", ColumnDescDef.CODE);
    ColumnDesc BAD_LB_CODE = new ColumnDesc("不合格标签", ColumnDescDef.CODE);
    // @}

    /** 入库单 管理 部分 **/
    // @{
    ColumnDesc LACK_QTY = new ColumnDesc("差缺数量", ColumnDescDef.QTY);
    ColumnDesc AUTOIN_STORE_CODE = new ColumnDesc("入库仓库编码", ColumnDescDef.CODE);
    // @}

    /** 文件 管理 部分 **/
    // @{
    ColumnDesc FILE_CODE = new ColumnDesc("文件编码", ColumnDescDef.CODE);
    // @}

    /** 报废 部分 **/
    // @{
    ColumnDesc SCRAP_TYPE = new ColumnDesc("报废类型", ColumnDescDef.STAT);
    // @}

    /** 编码规则 部分 **/
    // @{
    ColumnDesc SNO_STM_STR = new ColumnDesc("流水号进制字符", ColumnDescDef.CODE);
    ColumnDesc DATE_YSTM_STR = new ColumnDesc("年进制字符", ColumnDescDef.CODE);
    ColumnDesc DATE_MSTM_STR = new ColumnDesc("月进制字符", ColumnDescDef.CODE);
    ColumnDesc DATE_DSTM_STR = new ColumnDesc("日进制字符", ColumnDescDef.CODE);
    ColumnDesc DATE_WSTM_STR = new ColumnDesc("周进制字符", ColumnDescDef.CODE);
    // @}

    /** 产前准备项类型 部分 **/
    // @{
    ColumnDesc PREWK_TYPE_CODE = new ColumnDesc("产前准备项类型编码", ColumnDescDef.CODE);
    ColumnDesc PREWK_TYPE_NAME = new ColumnDesc("产前准备项类型名称", ColumnDescDef.NAME);
    // @}
    /** 产前准备项 部分 **/
    // @{
    ColumnDesc PREWK_ITEM_CODE = new ColumnDesc("产前准备项编码", ColumnDescDef.CODE);
    /**
     * 1 is plain text and 2 is an SQL query. PREWK_ITEM_DESC and PREWK_ITEM_SQL below are both
     * STR_MAX columns.
     */
    ColumnDesc PREWK_ITEM_SRC = new ColumnDesc("产前准备项描述来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "普通文本");
        column.addMapValue(2, "SQL查询");
    });
    ColumnDesc PREWK_ITEM_DESC = new ColumnDesc("产前准备项描述", ColumnDescDef.STR_MAX);
    ColumnDesc PREWK_ITEM_SQL = new ColumnDesc("产前准备项SQL脚本", ColumnDescDef.STR_MAX);
    /**
     * The mapping has only two codes: confirm every time, or confirm once per product.
     */
    ColumnDesc PREWK_ITEM_FRE = new ColumnDesc("产前准备项确认频率", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "每次均需要确认");
        column.addMapValue(2, "同产品只确认一次");
    });
    // @}

    /** 生产指令 部分 **/
    // @{
    ColumnDesc IS_PREWKSCFM = new ColumnDesc("确认完成", ColumnDescDef.BOOL);
    ColumnDesc PREWKSCFM_BY = new ColumnDesc("确认人", ColumnDescDef.CODE);
    ColumnDesc PREWKSCFM_DATE = new ColumnDesc("确认时间", ColumnDescDef.DATE);
    /**
     * 0 is a separate "unknown" entry, distinct from 1 "unconfirmed". BEHAVIOR_CHG_STAT uses the
     * same 0 entry.
     */
    ColumnDesc MOPREWK_STAT = new ColumnDesc("产前准备项状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "未确认");
        column.addMapValue(2, "确认中");
        column.addMapValue(3, "已确认");
    });
    // @}

    /** 采集方案 部分 **/
    // @{
    ColumnDesc CLT_CODE = new ColumnDesc("采集方案编码", ColumnDescDef.CODE);
    ColumnDesc CLT_NAME = new ColumnDesc("采集方案名称", ColumnDescDef.NAME);
    /**
     * Only code 1 is mapped, so this is the sole application scenario defined here.
     */
    ColumnDesc CLT_TYPE = new ColumnDesc("采集方案应用场景", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "通用类简易料号防错");
    });
    ColumnDesc LAST_CLT_ORD = new ColumnDesc("业务结束后新采集顺序", ColumnDescDef.INT);
    // @}

    /** 采集栏位 部分 **/
    // @{
    ColumnDesc CLT_ORD = new ColumnDesc("采集顺序", ColumnDescDef.INT);
    ColumnDesc CLT_COLUMN_CODE = new ColumnDesc("采集栏位编码", ColumnDescDef.CODE);
    /**
     * The codes 1 to 3 map to scanner, selector and manual input.
     */
    ColumnDesc CLT_METHOD = new ColumnDesc("采集方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "扫描仪");
        column.addMapValue(2, "选择器");
        column.addMapValue(3, "手工输入");
    });
    ColumnDesc IS_CONTINUE = new ColumnDesc("连续采集", ColumnDescDef.BOOL);
    // @}

    /** 采集数据 部分 **/
    // @{
    ColumnDesc CLT_DATA_ID = new ColumnDesc("采集数据代码", ColumnDescDef.CODE);
    ColumnDesc CLT_DATA = new ColumnDesc("采集数据", ColumnDescDef.MEMO);
    // @}

    /** IMS用户 部分 **/
    // @{
    ColumnDesc USER_CTL_RANGE = new ColumnDesc("管理范围", ColumnDescDef.STR_MAX, column -> {
        column.addMapValue(1, "上架/位移");
        column.addMapValue(2, "库内附属管理");
        column.addMapValue(3, "出库/备料");
        column.addMapValue(4, "退料");
        column.addMapValue(5, "调拨");
        column.addMapValue(6, "盘点");
        column.addMapValue(7, "湿敏过程管理");
        column.addMapValue(8, "锡膏胶水过程管理");
    });
    // @}

    /** API 部分 **/
    // @{
    ColumnDesc API_CODE = new ColumnDesc("API编码", ColumnDescDef.CODE);
    ColumnDesc API_NAME = new ColumnDesc("API名称", ColumnDescDef.NAME);
    /**
     * This has the same label as API_NAME. Only the column type, MESSAGE_KEY versus NAME, tells
     * the two apart. The same pairing appears for steps, instructions, locations and behaviors.
     */
    ColumnDesc API_NAME_KEY = new ColumnDesc("API名称", ColumnDescDef.MESSAGE_KEY);
    ColumnDesc API_CLASS = new ColumnDesc("API入口类", ColumnDescDef.CODE);
    ColumnDesc API_METHOD = new ColumnDesc("API入口函数", ColumnDescDef.CODE);
    ColumnDesc TRADE = new ColumnDesc("行业", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "通用");
        c.addMapValue(2, "SMT");
        c.addMapValue(3, "机加");
        c.addMapValue(4, "PCB");
    });
    ColumnDesc API_TYPE = new ColumnDesc("API类型", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "行为API");
        c.addMapValue(2, "入参API");
    });
    ColumnDesc API_RETURN_MSG = new ColumnDesc("API返回信息内容", ColumnDescDef.STR_MAX);
    ColumnDesc API_RETURN_HANDLE = new ColumnDesc("处理方式", ColumnDescDef.STR_MAX);
    // @}

    /** 步骤 部分 **/
    // @{
    ColumnDesc STEP_CODE = new ColumnDesc("步骤编码", ColumnDescDef.CODE);
    ColumnDesc STEP_NAME = new ColumnDesc("步骤名称", ColumnDescDef.NAME);
    ColumnDesc STEP_NAME_KEY = new ColumnDesc("步骤名称", ColumnDescDef.MESSAGE_KEY);
    ColumnDesc BEFORE_MSG_KEY = new ColumnDesc("操作指引国际化", ColumnDescDef.MESSAGE_KEY);
    ColumnDesc BEFORE_MSG_VALUE = new ColumnDesc("操作指引信息", ColumnDescDef.CODE);
    /**
     * These are the same codes 1 to 5 with the same labels as BEHAVIOR_TYPE. Editing one list
     * without the other makes step and behavior types disagree.
     */
    ColumnDesc STEP_TYPE = new ColumnDesc("步骤类型", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "组装");
        c.addMapValue(2, "包装");
        c.addMapValue(3, "测试");
        c.addMapValue(4, "SMT");
        c.addMapValue(5, "通用");
    });
    ColumnDesc STEP_DESC = new ColumnDesc("步骤描述", ColumnDescDef.REMARK);
    ColumnDesc API_SEQ = new ColumnDesc("执行顺序", ColumnDescDef.INT);
    // @}

    /** 指令 部分 **/
    // @{
    ColumnDesc INSTRUCT_CODE = new ColumnDesc("指令编码", ColumnDescDef.CODE);
    ColumnDesc INSTRUCT_NAME = new ColumnDesc("指令名称", ColumnDescDef.NAME);
    ColumnDesc INSTRUCT_NAME_KEY = new ColumnDesc("指令名称", ColumnDescDef.MESSAGE_KEY);
    ColumnDesc INSTRUCT_TYPE = new ColumnDesc("指令类型", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "行为指令");
        c.addMapValue(2, "API指令");
    });
    /**
     * This has the same label as BEFORE_MSG_VALUE in the step section. The two differ only by
     * field name.
     */
    ColumnDesc BEFORE_TIP_MSG = new ColumnDesc("操作指引信息", ColumnDescDef.CODE);
    ColumnDesc RETURN_TIP = new ColumnDesc("提示信息", ColumnDescDef.CODE);
    ColumnDesc IS_NEXT = new ColumnDesc("支持NEXT指令", ColumnDescDef.BOOL);
    // @}

    /** 位置 部分 **/
    // @{
    ColumnDesc LOC_CODE = new ColumnDesc("位置编码", ColumnDescDef.CODE);
    ColumnDesc LOC_NAME = new ColumnDesc("位置名称", ColumnDescDef.NAME);
    ColumnDesc LOC_NAME_KEY = new ColumnDesc("位置名称", ColumnDescDef.MESSAGE_KEY);
    // @}

    /** 行为 部分 **/
    // @{
    ColumnDesc BEHAVIOR_CODE = new ColumnDesc("行为编码", ColumnDescDef.CODE);
    ColumnDesc DEF_BEHAVIOR_CODE = new ColumnDesc("默认行为编码", ColumnDescDef.CODE);
    ColumnDesc DEF_BEHAVIOR_NAME = new ColumnDesc("默认行为名称", ColumnDescDef.CODE);
    ColumnDesc HARDWARE_TYPE = new ColumnDesc("硬件类型", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "PC");
        c.addMapValue(2, "PDA");
    });
    ColumnDesc PRINT_DIRECTION = new ColumnDesc("打印方向", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "默认");
        c.addMapValue(2, "旋转180°");
    });
    ColumnDesc BEHAVIOR_CHG_STAT = new ColumnDesc("行为切换状态", ColumnDescDef.STAT, c -> {
        c.addMapValue(0, "未知");
        c.addMapValue(1, "等待切换");
        c.addMapValue(2, "完成切换");
    });
    /**
     * NEED_PRINT is a BOOL column, and PRINT_DIRECTION above maps code 1 to default and 2 to
     * rotated 180 degrees.
     */
    ColumnDesc NEED_PRINT = new ColumnDesc("需要打印", ColumnDescDef.BOOL);
    ColumnDesc BEHAVIOR_NAME_KEY = new ColumnDesc("行为名称", ColumnDescDef.MESSAGE_KEY);
    ColumnDesc BEHAVIOR_NAME = new ColumnDesc("行为名称", ColumnDescDef.NAME);
    ColumnDesc FORCE_UNDO = new ColumnDesc("强制重置", ColumnDescDef.BOOL);
    ColumnDesc UNDO_API_CODE = new ColumnDesc("重置API编码", ColumnDescDef.CODE);
    ColumnDesc UNDO_API_NAME = new ColumnDesc("重置API名称", ColumnDescDef.NAME);
    /**
     * These codes and labels match STEP_TYPE one for one.
     */
    ColumnDesc BEHAVIOR_TYPE = new ColumnDesc("行为类型", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "组装");
        c.addMapValue(2, "包装");
        c.addMapValue(3, "测试");
        c.addMapValue(4, "SMT");
        c.addMapValue(5, "通用");
    });
    ColumnDesc STRUCT_INFO = new ColumnDesc("行为路线图信息", ColumnDescDef.MEMO);
    ColumnDesc NEED_LOG = new ColumnDesc("记录日志", ColumnDescDef.BOOL);
    // @}

    /** 节点 部分 **/
    // @{
    ColumnDesc BEHAVIOR_SEQ = new ColumnDesc("行为节点序号", ColumnDescDef.INT);
    /**
     * 0 marks the start node and 100 the end node. 1 and 2 are the two kinds of step node in
     * between.
     */
    ColumnDesc NODE_TYPE = new ColumnDesc("节点类型", ColumnDescDef.STAT, c -> {
        c.addMapValue(0, "起始");
        c.addMapValue(1, "流程步骤");
        c.addMapValue(2, "设备步骤");
        // End is 100 rather than 3, which leaves codes 3 to 99 unused between the step node types
        // and the end node.
        c.addMapValue(100, "结束");
    });
    ColumnDesc IS_STEP_LOOP = new ColumnDesc("步骤内循环", ColumnDescDef.BOOL);
    ColumnDesc DEV_DATA_CODE = new ColumnDesc("设备数据编码", ColumnDescDef.CODE);
    ColumnDesc INPUT_LENGTH = new ColumnDesc("输入字符长度上限", ColumnDescDef.INT);
    /**
     * This column is typed CODE rather than STAT while mapping codes 1 to 3. Each label matches
     * one of BEFORE_MSG, AFTER_MSG and AFTER_NG_MSG below, in the same order.
     */
    ColumnDesc MSG_SRC = new ColumnDesc("显示信息来源", ColumnDescDef.CODE, c -> {
        c.addMapValue(1, "自定义操作指引信息");
        c.addMapValue(2, "自定义正常显示信息");
        c.addMapValue(3, "自定义异常显示信息");
    });
    ColumnDesc BEFORE_MSG = new ColumnDesc("自定义操作指引信息", ColumnDescDef.REMARK);
    ColumnDesc AFTER_MSG = new ColumnDesc("自定义正常显示信息", ColumnDescDef.REMARK);
    ColumnDesc AFTER_NG_MSG = new ColumnDesc("自定义异常显示信息", ColumnDescDef.REMARK);
    // @}

}
