package com.renvevex.ims.bs.util;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Column descriptors for the business module, covering production feeding, materials, work
 * orders, adjustments and IoT messages.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {

    /** 单面导入 */
    ColumnDesc ENABLE_ONESIDE_IMP = new ColumnDesc("启用单面导入", ColumnDescDef.BOOL);

    /** 正面板字符串 */
    ColumnDesc TOP_SIDE_STR = new ColumnDesc("正面板字符串", ColumnDescDef.CODE);

    /** 反面板字符串 */
    ColumnDesc BOT_SIDE_STR = new ColumnDesc("反面板字符串", ColumnDescDef.CODE);

    /** 点位只保留几分之一 */
    ColumnDesc LOC_DIV_NUM = new ColumnDesc("点位只保留几分之一", ColumnDescDef.INT);


    /** 设备对照信息 */
    ColumnDesc DEVICE_MAP = new ColumnDesc("设备对照信息", ColumnDescDef.REMARK);

    /** JOB调试 */
    ColumnDesc JOB_DEBUG = new ColumnDesc("JOB-DEBUG", ColumnDescDef.BOOL);

    /** 不导入 X/Y/R */
    ColumnDesc FILTER_XYR = new ColumnDesc("Not Import X/Y/R", ColumnDescDef.BOOL);

    /** 支持主副位置 */
    ColumnDesc SUPPORT_LOCGRP = new ColumnDesc("支持主副位置", ColumnDescDef.BOOL);

    /** 主副位置用量一致 */
    ColumnDesc LOCGRP_DOSAGE_SAME = new ColumnDesc("主副位置用量一致", ColumnDescDef.BOOL);

    /** 修改记录 */
    ColumnDesc MODIFY_RECORD = new ColumnDesc("修改记录", ColumnDescDef.BOOL);

    /** 双侧上料设备 */
    ColumnDesc TWO_SIDE_SL = new ColumnDesc("双侧上料设备", ColumnDescDef.BOOL);

    /** 板面字符串 */
    ColumnDesc BOM_SIDE_STR = new ColumnDesc("板面字符串", ColumnDescDef.CODE);

    /** 是否忽略空点位 */
    ColumnDesc IS_SKIP_NULLLOC = new ColumnDesc("忽略空点位", ColumnDescDef.BOOL);

    /** 设备分区个数 */
    ColumnDesc SUB_COUNT = new ColumnDesc("设备分区个数", ColumnDescDef.INT);

    /** 物料分割符 */
    ColumnDesc MTRL_SPLITTER = new ColumnDesc("物料分割符", ColumnDescDef.CODE);
    /** 物料编码前缀 */
    ColumnDesc MTRL_PREFIX = new ColumnDesc("物料编码前缀", ColumnDescDef.CODE);

    /** 单板程序 */
    ColumnDesc IS_SINGLE_PRO = new ColumnDesc("单板程序", ColumnDescDef.BOOL);

    /** 双供料器位置解析按单数位置为-1模式 */
    ColumnDesc IS_DOUBLE_POS_1 = new ColumnDesc("双供料器位置解析按单数位置为-1模式", ColumnDescDef.BOOL);

    /** 位置补零 */
    ColumnDesc IS_POS_FILLZERO = new ColumnDesc("位置补零", ColumnDescDef.BOOL);

    /** 单供料器（JANETS） */
    ColumnDesc IS_SINGLE_FEED = new ColumnDesc("单供料器（JANETS）", ColumnDescDef.BOOL);

    /** 开始行 */
    ColumnDesc START_ROW = new ColumnDesc("开始行", ColumnDescDef.INT);

    /** 设备编码列 */
    ColumnDesc DEV_CODE_COL = new ColumnDesc("设备编码列", ColumnDescDef.INT);

    /** 位置列 */
    ColumnDesc POS_CODE_COL = new ColumnDesc("位置列", ColumnDescDef.INT);

    /** 物料编码列 */
    ColumnDesc MTRL_CODE_COL = new ColumnDesc("物料编码列", ColumnDescDef.INT);

    /** 用量列 */
    ColumnDesc DOSAGE_COL = new ColumnDesc("用量列", ColumnDescDef.INT);

    /** 点位列 */
    ColumnDesc LOC_COL = new ColumnDesc("点位列", ColumnDescDef.INT);

    /** 点位分隔符 */
    ColumnDesc LOC_SPLIT_COL = new ColumnDesc("点位分隔符", ColumnDescDef.CODE);

    /** 点位范围符 */
    ColumnDesc LOC_RANGE_COL = new ColumnDesc("点位范围符", ColumnDescDef.CODE);

    /** 供料器规格列 */
    ColumnDesc FED_DESC_COL = new ColumnDesc("供料器规格列", ColumnDescDef.INT);

    /** 物料极性列 */
    ColumnDesc POLE_VALUE_COL = new ColumnDesc("物料极性列", ColumnDescDef.INT);

    /** X列 */
    ColumnDesc X_COL = new ColumnDesc("X列", ColumnDescDef.INT);

    /** Y列 */
    ColumnDesc Y_COL = new ColumnDesc("Y列", ColumnDescDef.INT);

    /** R列 */
    ColumnDesc R_COL = new ColumnDesc("R列", ColumnDescDef.INT);

    /** 托盘分区来源于程序 */
    ColumnDesc IS_TRAYSUB_FRM_PRO = new ColumnDesc("托盘分区来源于程序", ColumnDescDef.BOOL);

    /** 工单已设置预转产 */
    ColumnDesc IS_TF_CODE = new ColumnDesc("已设置预转产", ColumnDescDef.BOOL);

    /** 本机参数编码 */
    ColumnDesc LOCAL_PRM_CODE = new ColumnDesc("本机参数编码", ColumnDescDef.CODE);

    /** 本机参数名称 */
    ColumnDesc LOCAL_PRM_NAME = new ColumnDesc("本机参数名称", ColumnDescDef.NAME);

    /** 本机参数内容 */
    ColumnDesc LOCAL_PRM_VALUE = new ColumnDesc("本机参数内容", ColumnDescDef.MEMO);

    /** 目录编码 */
    ColumnDesc DIR_CODE = new ColumnDesc("目录编码", ColumnDescDef.CODE);

    /** 目录名称 */
    ColumnDesc DIR_NAME = new ColumnDesc("目录名称", ColumnDescDef.NAME);

    /** 上级目录编码 */
    ColumnDesc PARENT_DIR_CODE = new ColumnDesc("上级目录编码", ColumnDescDef.CODE);

    /** 上级目录名称 */
    ColumnDesc PARENT_DIR_NAME = new ColumnDesc("上级目录名称", ColumnDescDef.CODE);

    /** 图片编码 */
    ColumnDesc IMG_CODE = new ColumnDesc("图片编码", ColumnDescDef.CODE);

    /** 图片名称 */
    ColumnDesc IMG_NAME = new ColumnDesc("图片名称", ColumnDescDef.NAME);

    /** 序号 */
    ColumnDesc EAMLOG_INC = new ColumnDesc("序号", ColumnDescDef.INT64);

    /** 型号编码 */
    ColumnDesc EAM_MODEL_CODE = new ColumnDesc("型号编码", ColumnDescDef.CODE);

    /** 来源 */
    ColumnDesc EAM_MODE_SRC = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
        // Each integer key is the value stored in the status column and the text is only its
        // display label, so renumbering a key changes the meaning of rows already saved.
        column.addMapValue(1, "设备");
        column.addMapValue(2, "工装");
        column.addMapValue(3, "备件");
    });

    /** 数据 */
    ColumnDesc EAMLOG_DATA = new ColumnDesc("数据", ColumnDescDef.MEMO);

    /** 工单工艺工序变更代码 */
    ColumnDesc MO_TPWP_ALTER_ID = new ColumnDesc("工单工艺工序变更代码", ColumnDescDef.CODE);

    /** 变更类型 */
    ColumnDesc ALTER_TYPE = new ColumnDesc("变更类型", ColumnDescDef.STAT, column -> {
        // The keys 1 to 3 are stored as the change type, so adding a kind needs a new key rather
        // than a reuse of one of these.
        column.addMapValue(1, "新增");
        column.addMapValue(2, "删除");
        column.addMapValue(3, "修改");
    });

    /** 组合物料出库汇总代码 */
    ColumnDesc CMB_MNPOOL_ID = new ColumnDesc("组合物料出库汇总代码", ColumnDescDef.CODE);

    /** 出库总数量 */
    ColumnDesc BL_QTYS = new ColumnDesc("出库总数量", ColumnDescDef.QTY);

    /** 超发数量 */
    ColumnDesc BL_OQTY = new ColumnDesc("超发数量", ColumnDescDef.QTY);

    /** 类型 */
    ColumnDesc MNPOOL_TYPE = new ColumnDesc("类型", ColumnDescDef.STAT, column -> {
        // The keys are stored values, with 3 covering any source that is neither a work order nor
        // an outbound order.
        column.addMapValue(1, "工单");
        column.addMapValue(2, "出库单");
        column.addMapValue(3, "其它");
    });

    /** 恒温恒湿箱编码 */
    ColumnDesc MSD_DP_CODE = new ColumnDesc("恒温恒湿箱编码", ColumnDescDef.CODE);

    /** 恒温恒湿箱名称 */
    ColumnDesc MSD_DP_NAME = new ColumnDesc("恒温恒湿箱名称", ColumnDescDef.NAME);

    /** 恒温恒湿箱型号编码 */
    ColumnDesc MSD_DPMD_CODE = new ColumnDesc("恒温恒湿箱型号编码", ColumnDescDef.CODE);

    /** 位置相同 */
    ColumnDesc POS_CODE_FINAL = new ColumnDesc("位置相同", ColumnDescDef.BOOL);


    /** 抛料数量 */
    ColumnDesc LOSS_QTY = new ColumnDesc("抛料数量", ColumnDescDef.QTY);

    /** 转产物料代码 */
    ColumnDesc BS_MO_TF_MTRL_ID = new ColumnDesc("转产物料代码", ColumnDescDef.CODE);

    /** 使用数量 */
    ColumnDesc USED_QTY = new ColumnDesc("使用数量", ColumnDescDef.QTY);

    /** 上料序号 */
    ColumnDesc LD_INC = new ColumnDesc("上料序号", ColumnDescDef.INT64);

    /** 上料状态 */
    ColumnDesc LD_STAT = new ColumnDesc("上料状态", ColumnDescDef.STAT, column -> {
        // These keys are the stored feeding states, so their numbers must stay fixed once rows
        // exist.
        column.addMapValue(1, "上料");
        column.addMapValue(2, "用毕");
        column.addMapValue(3, "下料");
    });

    /** 起始地标名称 */
    ColumnDesc BOF_POINT_NAME = new ColumnDesc("起始地标名称", ColumnDescDef.CODE);

    /** 终点地标名称 */
    ColumnDesc EOF_POINT_NAME = new ColumnDesc("终点地标名称", ColumnDescDef.CODE);

    /** 起始仓储设备名称 */
    ColumnDesc BOF_SWH_DEV_NAME = new ColumnDesc("起始仓储设备名称", ColumnDescDef.CODE);

    /** 终点仓储设备名称 */
    ColumnDesc EOF_SWH_DEV_NAME = new ColumnDesc("终点仓储设备名称", ColumnDescDef.CODE);

    /** 终点区域名称 */
    ColumnDesc EOF_AREA_NAME = new ColumnDesc("终点区域名称", ColumnDescDef.CODE);

    /** 目的工单供料器自动绑定 */
    ColumnDesc IS_FEEDER_AT_BIND = new ColumnDesc("目的工单供料器自动绑定", ColumnDescDef.BOOL);

    /** 已分析 */
    ColumnDesc IS_USE_ANALYSIS = new ColumnDesc("已分析", ColumnDescDef.BOOL);

    /** 子任务编码 */
    ColumnDesc SUB_TASK_CODE = new ColumnDesc("子任务编码", ColumnDescDef.CODE);

    /** CTU动作类型 */
    ColumnDesc CTU_ACTION_TYPE = new ColumnDesc("CTU动作类型", ColumnDescDef.STAT, column -> {
        // Only keys 1 and 2 are mapped, so any other stored action value has no label here.
        column.addMapValue(1, "取料箱");
        column.addMapValue(2, "放料箱");
    });

    /** 同意 */
    ColumnDesc IS_ALLOW = new ColumnDesc("同意", ColumnDescDef.BOOL);

    /** 状态 */
    ColumnDesc CHPL_MTRL_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
        // The keys are stored result values, with 3 marking a row for which no matching record was
        // found rather than a wrong one.
        column.addMapValue(1, "正确");
        column.addMapValue(2, "错误");
        column.addMapValue(3, "无匹配记录");
    });

    /** 工单换线标识 */
    ColumnDesc CHPL_STAT = new ColumnDesc("工单换线标识", ColumnDescDef.STAT, column -> {
        // This map also starts at 0, so a stored 0 reads as the normal state and only 1 marks an
        // error.
        column.addMapValue(0, "正常");
        column.addMapValue(1, "错误");
    });

    /** 指定工单类型 */
    ColumnDesc FIX_MO_TYPE = new ColumnDesc("指定工单类型", ColumnDescDef.STAT, column -> {
        // Unlike most status maps in this interface, these keys start at 0, so 0 is a real type
        // here rather than an empty value.
        column.addMapValue(0, "量产");
        column.addMapValue(1, "内部返工");
        column.addMapValue(2, "客退返工");
        column.addMapValue(3, "试产");
        // The key 100 sits well apart from the type codes 0 to 3, so further types can take 4, 5
        // and onward without meeting it.
        column.addMapValue(100, "全部");
    });

    /** 微调类型 */
    ColumnDesc ADJ_TYPE = new ColumnDesc("微调类型", ColumnDescDef.STAT, column -> {
        // The integer keys are what the column stores, and 7 and 16 have no entry, so keep
        // existing numbers as they are and give any new adjustment kind an unused key.
        column.addMapValue(1, "位置拆分");
        column.addMapValue(2, "位置调整");
        column.addMapValue(3, "删除位置");
        column.addMapValue(4, "删除物料");
        column.addMapValue(5, "增加主料");
        column.addMapValue(6, "增加替代料");
        // The numbering jumps from 6 to 8 here, so a stored value of 7 has no label in this map.
        column.addMapValue(8, "增加点位");
        column.addMapValue(9, "删除点位");
        column.addMapValue(10, "工序物料调整");
        column.addMapValue(11, "极性调整");
        column.addMapValue(12, "SKU调整");
        column.addMapValue(13, "批量删除位置");
        column.addMapValue(14, "批量点位调整");
        column.addMapValue(15, "不管控上料调整");
        // The numbering jumps from 15 to 17 here, so a stored value of 16 has no label in this
        // map.
        column.addMapValue(17, "校验编码调整");
        column.addMapValue(18, "用量调整");
        column.addMapValue(19, "自动备料/上料调整");
    });

    /** 微调前工序编码 */
    ColumnDesc WP_CODE_OLD = new ColumnDesc("微调前工序编码", ColumnDescDef.CODE);
    /** 微调前设备编码 */
    ColumnDesc DEV_CODE_OLD = new ColumnDesc("微调前设备编码", ColumnDescDef.CODE);
    /** 微调后设备编码 */
    ColumnDesc DEV_CODE_NEW = new ColumnDesc("微调后设备编码", ColumnDescDef.CODE);
    /** 微调前分区 */
    ColumnDesc SUB_CODE_OLD = new ColumnDesc("微调前分区", ColumnDescDef.CODE);
    /** 微调后分区 */
    ColumnDesc SUB_CODE_NEW = new ColumnDesc("微调后分区", ColumnDescDef.CODE);
    /** 微调前位置 */
    ColumnDesc POS_CODE_OLD = new ColumnDesc("微调前位置", ColumnDescDef.CODE);
    /** 微调后位置 */
    ColumnDesc POS_CODE_NEW = new ColumnDesc("微调后位置", ColumnDescDef.CODE);
    /** 微调前物料极性 */
    ColumnDesc POLE_VALUE_OLD = new ColumnDesc("微调前极性", ColumnDescDef.CODE);
    /** 微调后物料极性 */
    ColumnDesc POLE_VALUE_NEW = new ColumnDesc("微调后极性", ColumnDescDef.CODE);
    /** 删除物料为主料 */
    ColumnDesc ADJ_IS_MAIN = new ColumnDesc("删除物料为主料", ColumnDescDef.BOOL);
    /** 删除替代料对应的主料编码 */
    ColumnDesc ADJ_MAIN_CODE = new ColumnDesc("删除替代料对应的主料编码", ColumnDescDef.CODE);
    /** 用户确认数量 */
    ColumnDesc ADJ_USER_QTY = new ColumnDesc("用户确认数量", ColumnDescDef.QTY);
    /** 微调前用量 */
    ColumnDesc DOSAGE_OLD = new ColumnDesc("微调前用量", ColumnDescDef.QTY);
    /** 微调前SKU编码 */
    ColumnDesc SKU_CODE_OLD = new ColumnDesc("微调前SKU编码", ColumnDescDef.CODE);
    /** 微调后SKU编码 */
    ColumnDesc SKU_CODE_NEW = new ColumnDesc("微调后SKU编码", ColumnDescDef.CODE);
    /** 微调前校验编码 */
    ColumnDesc VERD_CODE_OLD = new ColumnDesc("微调前校验编码", ColumnDescDef.CODE);
    /** 微调后校验编码 */
    ColumnDesc VERD_CODE_NEW = new ColumnDesc("微调后校验编码", ColumnDescDef.CODE);
    /** 微调原因 */
    ColumnDesc ADJ_CAUSE = new ColumnDesc("微调原因", ColumnDescDef.REMARK);
    /** 审核人 */
    ColumnDesc AUDIT_USER = new ColumnDesc("审核人", ColumnDescDef.CODE);
    /** 微调前点位 */
    ColumnDesc LOC_OLD = new ColumnDesc("微调前点位", ColumnDescDef.MEMO);
    /** 微调后点位 */
    ColumnDesc LOC_NEW = new ColumnDesc("微调后点位", ColumnDescDef.MEMO);
    /** 微调前是否不管控上料 */
    ColumnDesc NCTL_LD_OLD = new ColumnDesc("微调前不管控上料", ColumnDescDef.BOOL);
    /** 微调后是否不管控上料 */
    ColumnDesc NCTL_LD_NEW = new ColumnDesc("微调后不管控上料", ColumnDescDef.BOOL);
    /** 微调前自动上料 */
    ColumnDesc AUTO_LD_OLD = new ColumnDesc("微调前自动上料", ColumnDescDef.BOOL);
    /** 微调后自动上料 */
    ColumnDesc AUTO_LD_NEW = new ColumnDesc("微调后自动上料", ColumnDescDef.BOOL);
    /** 微调前自动备料 */
    ColumnDesc AUTO_MP_OLD = new ColumnDesc("微调前自动备料", ColumnDescDef.BOOL);
    /** 微调后自动备料 */
    ColumnDesc AUTO_MP_NEW = new ColumnDesc("微调后自动备料", ColumnDescDef.BOOL);
    /** IOT 消息编码 */
    ColumnDesc IOT_ID = new ColumnDesc("IOT消息编码", ColumnDescDef.CODE);

    /** IOT 消息类型 */
    ColumnDesc IOT_MSG_TYPE = new ColumnDesc("消息类型", ColumnDescDef.CODE, column -> {
        // This column is a code column with text keys rather than integer keys, so the stored
        // value must equal one of these three strings exactly; the third argument gives each
        // message type a display colour as a hex value.
        column.addMapValue("content", "主体消息","#bebebe");
        column.addMapValue("result", "响应消息","#f0ad4e");
        column.addMapValue("command", "命令消息","#5CB85C");
    });
}
