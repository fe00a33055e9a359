/*
 * Column definitions for the PCB tables, each pairing a Chinese display label with a base column
 * type from ColumnDescDef. The types used are CODE, QTY, STAT, INT, BOOL, DATE, NAME, REMARK and
 * STR_MAX. STAT columns may get a lambda that maps integer codes to labels through addMapValue;
 * for those, the stored value is the integer and the label is what is displayed. The interface
 * extends BsColumnDescDef, so all its column definitions are reachable through this type together
 * with the PCB ones.
 */
package com.renvevex.ims.pcb.util;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;

/**
 * PCB行定义
 *
 */
public interface PcbColumnDescDef extends BsColumnDescDef {

    /**
     * Code-type column holding the product engineering code.
     */
    ColumnDesc PROD_MI_ID = new ColumnDesc("产品工程代码", ColumnDescDef.CODE);

    /**
     * Quantity column for the inner-layer pretreatment reserve ratio, expressed in percent.
     */
    ColumnDesc PRET_RES_PER = new ColumnDesc("内层前处理预留比例(%)", ColumnDescDef.QTY);

    /**
     * The base material dimension columns are quantities in millimetres: length, width and
     * thickness.
     */
    ColumnDesc BASE_MTRL_LENGTH = new ColumnDesc("基材长度(毫米)", ColumnDescDef.QTY);

    ColumnDesc BASE_MTRL_WIDTH = new ColumnDesc("基材宽度(毫米)", ColumnDescDef.QTY);

    ColumnDesc BASE_MTRL_THICK = new ColumnDesc("基材厚度(毫米)", ColumnDescDef.QTY);

    /**
     * Base board copper thickness is in micrometres, unlike the millimetre dimensions above.
     */
    ColumnDesc BASE_MTRL_COP_THICK = new ColumnDesc("基板铜厚(微米)", ColumnDescDef.QTY);
    /**
     * Yield type stores 1 for sales order and 2 for work order. Any other integer has no label.
     */
    ColumnDesc YIELD_TYPE = new ColumnDesc("良率类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "销售订单");
        column.addMapValue(2, "工单");
    });

    ColumnDesc DEV_GROUP_CODE = new ColumnDesc("设备组编码", ColumnDescDef.CODE);

    ColumnDesc NECK_CODE = new ColumnDesc("瓶颈单号", ColumnDescDef.CODE);

    /**
     * Status column declared without mapped values, so this definition gives no labels for its
     * codes.
     */
    ColumnDesc NECK_TYPE = new ColumnDesc("瓶颈类型", ColumnDescDef.STAT);

    ColumnDesc NEED_QTY = new ColumnDesc("需求数量", ColumnDescDef.QTY);

    ColumnDesc UP_LAYER = new ColumnDesc("上层层别", ColumnDescDef.CODE);

    /**
     * The processing order and lamination order columns are plain integers.
     */
    ColumnDesc PROCESS_SEQ = new ColumnDesc("加工顺序", ColumnDescDef.INT);

    ColumnDesc FOLD_SEQ = new ColumnDesc("叠层顺序", ColumnDescDef.INT);

    ColumnDesc LSSUANCE = new ColumnDesc("发料层", ColumnDescDef.BOOL);

    /**
     * Drill type 0 means undefined, 1 is PTH and 2 is NPTH. Zero is a labelled value here rather
     * than empty.
     */
    ColumnDesc DRILL_TYPE = new ColumnDesc("钻孔类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "PTH");
        column.addMapValue(2, "NPTH");
    });

    ColumnDesc DRILL_LIFE_QTY = new ColumnDesc("钻咀寿命", ColumnDescDef.QTY);

    ColumnDesc KNIFE_LENGTH = new ColumnDesc("刀长", ColumnDescDef.QTY);

    /**
     * The parameter control flag plus lower and upper limit quantities.
     */
    ColumnDesc PARAM_CTL = new ColumnDesc("参数管控", ColumnDescDef.BOOL);

    ColumnDesc PARAM_DOWN = new ColumnDesc("下限", ColumnDescDef.QTY);

    ColumnDesc PARAM_TOP = new ColumnDesc("上限", ColumnDescDef.QTY);

    /**
     * Label category: 1 is SET, 2 is PCS.
     */
    ColumnDesc LABEL_GENRE = new ColumnDesc("标签类别", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "SET");
        column.addMapValue(2, "PCS");
    });

    /**
     * Integer positions of a SET or PCS within a PNL.
     */
    ColumnDesc SET_PNL_POS = new ColumnDesc("SET在PNL位置", ColumnDescDef.INT);

    ColumnDesc PCS_PNL_POS = new ColumnDesc("PCS在PNL位置", ColumnDescDef.INT);

    /**
     * Quantity coordinates giving the minimum and maximum X and Y.
     */
    ColumnDesc X_MIN_COORD = new ColumnDesc("X最小坐标", ColumnDescDef.QTY);

    ColumnDesc Y_MIN_COORD = new ColumnDesc("Y最小坐标", ColumnDescDef.QTY);

    ColumnDesc X_MAX_COORD = new ColumnDesc("X最大坐标", ColumnDescDef.QTY);

    ColumnDesc Y_MAX_COORD = new ColumnDesc("Y最大坐标", ColumnDescDef.QTY);

    /**
     * Order type codes run 1 to 6: mass production, sample stock, trial production, customer
     * complaint, rework and supplementary order. For example, a stored 5 displays as the rework
     * order label.
     */
    ColumnDesc ORDER_TYPE = new ColumnDesc("订单类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "量产单");
        column.addMapValue(2, "样品备货单");
        column.addMapValue(3, "试产单");
        column.addMapValue(4, "客诉单");
        column.addMapValue(5, "返工单");
        column.addMapValue(6, "补投单");
    });

    ColumnDesc ORDER_QTY = new ColumnDesc("订单数量", ColumnDescDef.QTY);

    ColumnDesc CUST_PO_SEQ = new ColumnDesc("客户订单行号", ColumnDescDef.INT);

    /**
     * Order status 1 to 3 track how far the flow has released work orders (none, partly, all), and
     * 4 is closed.
     */
    ColumnDesc ORDER_STAT = new ColumnDesc("订单状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "流程未释放施工单");
        column.addMapValue(2, "流程部分释放施工单");
        column.addMapValue(3, "流程全部释放施工单");
        column.addMapValue(4, "关闭");
    });

    ColumnDesc THIRD_PLAN_CODE = new ColumnDesc("三级计划编码", ColumnDescDef.CODE);

    ColumnDesc THIRD_PLAN_QTY = new ColumnDesc("三级计划数量", ColumnDescDef.QTY);

    ColumnDesc CAST_QTY = new ColumnDesc("投产数量", ColumnDescDef.QTY);

    /**
     * Plan status stores 1 for not released and 2 for released.
     */
    ColumnDesc SO_PLAN_STAT = new ColumnDesc("计划状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "未释放");
        column.addMapValue(2, "已释放");
    });

    ColumnDesc SUB_WP_CODE = new ColumnDesc("步序工序编码", ColumnDescDef.CODE);

    ColumnDesc VAT_CODE = new ColumnDesc("药水缸编码", ColumnDescDef.CODE);

    ColumnDesc VAT_NAME = new ColumnDesc("药水缸名称", ColumnDescDef.NAME);

    ColumnDesc VAT_ML = new ColumnDesc("药水缸容量", ColumnDescDef.QTY);

    ColumnDesc WARN_TASK_CODE = new ColumnDesc("预警任务编码", ColumnDescDef.CODE);

    /**
     * Warning type stores 1 for a unit warning and 2 for a product warning.
     */
    ColumnDesc WARN_TYPE = new ColumnDesc("预警类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "单元预警");
        column.addMapValue(2, "产品预警");
    });

    ColumnDesc WARN_BY = new ColumnDesc("预警人", ColumnDescDef.CODE);

    ColumnDesc WP_CHECK_ID = new ColumnDesc("工序检验ID", ColumnDescDef.CODE);

    ColumnDesc COMPONENT_CODE = new ColumnDesc("组件编码", ColumnDescDef.CODE);

    /**
     * Check type codes 1 to 6: incoming, completion, first piece, last piece, FQC and
     * multi-process.
     */
    ColumnDesc PCB_CHECK_TYPE = new ColumnDesc("检验类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "来料");
        column.addMapValue(2, "完成");
        column.addMapValue(3, "首件");
        column.addMapValue(4, "尾件");
        column.addMapValue(5, "FQC");
        column.addMapValue(6, "多工序");
    });

    /**
     * Status column for the source of a QC document, declared without mapped values.
     */
    ColumnDesc QC_HD_SRC = new ColumnDesc("检验单来源", ColumnDescDef.STAT);

    ColumnDesc EXAM_QTY = new ColumnDesc("应检数量", ColumnDescDef.QTY);

    ColumnDesc CHECK_QTY = new ColumnDesc("检验数量", ColumnDescDef.QTY);

    ColumnDesc CHECK_DESC = new ColumnDesc("检验说明", ColumnDescDef.REMARK);

    /**
     * Test type: 1 is general, 2 is a specified value.
     */
    ColumnDesc VAL_SRC_TYPE = new ColumnDesc("测试类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "一般");
        column.addMapValue(2, "指定值");
    });

    /**
     * Boolean flags marking an inspection item for first, last, patrol, PCB FQC, FQC, entry or
     * exit inspection.
     */
    ColumnDesc PCB_US_FQ = new ColumnDesc("首检检验项", ColumnDescDef.BOOL);

    ColumnDesc PCB_US_LQ = new ColumnDesc("末检检验项", ColumnDescDef.BOOL);

    ColumnDesc PCB_US_OL = new ColumnDesc("巡检检验项", ColumnDescDef.BOOL);

    ColumnDesc PCB_US_FQC = new ColumnDesc("PCB FQC检验项", ColumnDescDef.BOOL);

    ColumnDesc US_FQC = new ColumnDesc("FQC检验项", ColumnDescDef.BOOL);

    ColumnDesc US_IN = new ColumnDesc("进站检验项", ColumnDescDef.BOOL);

    ColumnDesc US_UQ = new ColumnDesc("出站检验项", ColumnDescDef.BOOL);

    /**
     * Boolean flags for opening an NCN and for pausing the work order.
     */
    ColumnDesc IS_NCN = new ColumnDesc("开立NCN", ColumnDescDef.BOOL);

    ColumnDesc IS_MO_HOLD = new ColumnDesc("工单暂停", ColumnDescDef.BOOL);

    /**
     * Scheduling type: 1 is a production unit, 2 is a vehicle group.
     */
    ColumnDesc SCHED_TYPE = new ColumnDesc("排程类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "生产单元");
        column.addMapValue(2, "车组");
    });

    ColumnDesc SCHED_SORT = new ColumnDesc("排程顺序", ColumnDescDef.INT);

    /**
     * Scheduling factor codes 1 to 10 label the sort criteria, from delivery days and remaining
     * time to green oil. For example, 7 displays as recipe.
     */
    ColumnDesc SCHED_FACTOR = new ColumnDesc("排程因子", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "交货天数");
        column.addMapValue(2, "剩余时间");
        column.addMapValue(3, "缓急状态");
        column.addMapValue(4, "产品");
        column.addMapValue(5, "压程");
        column.addMapValue(6, "干膜");
        column.addMapValue(7, "配方");
        column.addMapValue(8, "样品");
        column.addMapValue(9, "配套设施");
        column.addMapValue(10, "绿油");
    });

    /**
     * Recipe type: 0 is undefined, then 1 speed, 2 current density and 3 plating area.
     */
    ColumnDesc RECIPE_TYPE = new ColumnDesc("配方类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "速度");
        column.addMapValue(2, "电流密度");
        column.addMapValue(3, "电镀面积");
    });

    /**
     * Constraint type codes 1 to 6: copper thickness, board thickness, board length, board width,
     * plating and alignment.
     */
    ColumnDesc RESTRAIN_TYPE = new ColumnDesc("约束类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "铜厚");
        column.addMapValue(2, "板厚");
        column.addMapValue(3, "板长");
        column.addMapValue(4, "板宽");
        column.addMapValue(5, "电镀");
        column.addMapValue(6, "对位");
    });

    ColumnDesc WS_CODE = new ColumnDesc("工段编码", ColumnDescDef.CODE);

    ColumnDesc WS_NAME = new ColumnDesc("工段名称", ColumnDescDef.NAME);

    ColumnDesc WS_SEQ = new ColumnDesc("工段顺序", ColumnDescDef.INT);

    ColumnDesc IS_DEV_HOLD = new ColumnDesc("设备保留", ColumnDescDef.BOOL);

    ColumnDesc NCN_CODE = new ColumnDesc("NCN编码", ColumnDescDef.CODE);

    /**
     * NCN status codes 1 to 10 run through drafting, receiving, execution, reply, verification and
     * review, and 10 is closed. For example, a stored 4 is shown as executing.
     */
    ColumnDesc NCN_STAT = new ColumnDesc("NCN状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "拟制中");
        column.addMapValue(2, "待接收");
        column.addMapValue(3, "待执行");
        column.addMapValue(4, "执行中");
        column.addMapValue(5, "待回复");
        column.addMapValue(6, "待校验");
        column.addMapValue(7, "校验中");
        column.addMapValue(8, "待审核");
        column.addMapValue(9, "已审核");
        column.addMapValue(10, "关闭");
    });

    /**
     * NCN source, NCN type and impact level are status columns declared without mapped values.
     */
    ColumnDesc NCN_SRC = new ColumnDesc("NCN来源", ColumnDescDef.STAT);

    ColumnDesc NCN_TYPE = new ColumnDesc("NCN类型", ColumnDescDef.STAT);

    ColumnDesc AFFECT_TYPE = new ColumnDesc("影响程度", ColumnDescDef.STAT);

    /**
     * Person and time columns for the initiator, executor, verifier and replier of an NCN.
     */
    ColumnDesc START_BY = new ColumnDesc("发起人", ColumnDescDef.CODE);

    ColumnDesc FAULT_WS_CODE = new ColumnDesc("责任站点编码", ColumnDescDef.CODE);

    ColumnDesc DO_BY = new ColumnDesc("执行人", ColumnDescDef.CODE);

    ColumnDesc DO_DATE = new ColumnDesc("执行时间", ColumnDescDef.DATE);

    ColumnDesc EXAM_BY = new ColumnDesc("校验人", ColumnDescDef.CODE);

    ColumnDesc EXAM_DATE = new ColumnDesc("校验时间", ColumnDescDef.DATE);

    ColumnDesc REPLY_BY = new ColumnDesc("回复人", ColumnDescDef.CODE);

    ColumnDesc REPLY_DATE = new ColumnDesc("回复时间", ColumnDescDef.DATE);

    /**
     * Inspection unit: 1 PNL, 2 SET, 3 PCS.
     */
    ColumnDesc EXAM_TYPE = new ColumnDesc("检验单位", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "PNL");
        column.addMapValue(2, "SET");
        column.addMapValue(3, "PCS");
    });

    ColumnDesc INSPECT_QTY = new ColumnDesc("抽检数量", ColumnDescDef.QTY);

    ColumnDesc UN_RATIO = new ColumnDesc("不良率", ColumnDescDef.CODE);

    ColumnDesc DO_TYPE = new ColumnDesc("处理方式", ColumnDescDef.STAT);

    ColumnDesc RESULT_WP_CODE = new ColumnDesc("处理工序编码", ColumnDescDef.CODE);

    ColumnDesc PLAN_TEXT = new ColumnDesc("改善对策", ColumnDescDef.STR_MAX);

    ColumnDesc PLAN_DATE = new ColumnDesc("计划完成时间", ColumnDescDef.DATE);

    ColumnDesc EXAM_TEXT = new ColumnDesc("校验说明", ColumnDescDef.STR_MAX);

    /**
     * Verification result: 0 unknown, 1 pass, 2 fail. The default-like value 0 has its own label.
     */
    ColumnDesc EXAM_RES = new ColumnDesc("校验结果", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "合格");
        column.addMapValue(2, "不合格");
    });

    /**
     * Reason type: 1 is the cause of occurrence, 2 is the cause of escape.
     */
    ColumnDesc REASON_TYPE = new ColumnDesc("原因类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "产生原因");
        column.addMapValue(2, "流出原因");
    });

    ColumnDesc PHY_HD_CODE = new ColumnDesc("物性检验单编码", ColumnDescDef.CODE);

    ColumnDesc CHECK_CODE = new ColumnDesc("检验方案编码", ColumnDescDef.CODE);

    ColumnDesc EXAM_NAME = new ColumnDesc("检验方案名称", ColumnDescDef.NAME);

    /**
     * Physical test type keyed by 1 for order number and 2 for a bc number.
     */
    ColumnDesc PHY_CHECK_TYPE = new ColumnDesc("物性检验类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "订单号");
        column.addMapValue(2, "bc号");
    });

    /**
     * Sampling interval: 0 undefined, 1 month, 2 week, 3 day, 4 custom.
     */
    ColumnDesc PHY_SAMPLE_TYPE = new ColumnDesc("抽检间隔", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "月");
        column.addMapValue(2, "周");
        column.addMapValue(3, "日");
        column.addMapValue(4, "自定义");
    });

    ColumnDesc PHY_SAMPLE_TIME = new ColumnDesc("抽检时间", ColumnDescDef.CODE);

    /**
     * Start method: 0 manual, 1 scheduled task.
     */
    ColumnDesc PHY_START_TYPE = new ColumnDesc("开始方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "手动开始");
        column.addMapValue(1, "定时任务");
    });

    ColumnDesc IS_RE_QC = new ColumnDesc("复检", ColumnDescDef.BOOL);

    ColumnDesc RE_QC_VALUE = new ColumnDesc("复检现象描述/测试结果", ColumnDescDef.STR_MAX);

    /**
     * Recheck result uses the same three codes as the verification result: 0 unknown, 1 pass, 2
     * fail.
     */
    ColumnDesc RE_ITEM_RS = new ColumnDesc("复检结果", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "合格");
        column.addMapValue(2, "不合格");
    });

    ColumnDesc MEDIC_HD_CODE = new ColumnDesc("化学检验单编码", ColumnDescDef.CODE);

    /**
     * Department type: 1 chemical laboratory, 2 production line.
     */
    ColumnDesc DEPT_TYPE = new ColumnDesc("部门类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "化学实验室");
        column.addMapValue(2, "生产线");
    });

    /**
     * Inspection start method: 0 manual, then 1 hour, 4 hours, weekly and 4 custom. Codes 1 to 4
     * here cover the same intervals as CHECK_HZ, which starts at 1 instead.
     */
    ColumnDesc START_TYPE = new ColumnDesc("检验开始方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "手动开始");
        column.addMapValue(1, "1小时检验");
        column.addMapValue(2, "4小时检验");
        column.addMapValue(3, "周检验");
        column.addMapValue(4, "自定义检验");
    });

    ColumnDesc CTL_STD = new ColumnDesc("控制标准", ColumnDescDef.CODE);

    ColumnDesc WARN_STD = new ColumnDesc("预警标准", ColumnDescDef.CODE);

    ColumnDesc CALC_MATH = new ColumnDesc("计算公式", ColumnDescDef.REMARK);

    /**
     * The inspection duration quantity is in hours.
     */
    ColumnDesc CHECK_HOUR = new ColumnDesc("检验时长（小时）", ColumnDescDef.QTY);

    /**
     * Inspection frequency: 1 is 1 hour, 2 is 4 hours, 3 weekly, 4 custom.
     */
    ColumnDesc CHECK_HZ = new ColumnDesc("检验频率", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "1小时");
        column.addMapValue(2, "4小时");
        column.addMapValue(3, "周");
        column.addMapValue(4, "自定义");
    });

    ColumnDesc CHECK_TIME = new ColumnDesc("检验时间", ColumnDescDef.CODE);

    /**
     * Quantity columns for the manual test value, actual test value and the two recheck values.
     */
    ColumnDesc MAN_TEST_VALUE = new ColumnDesc("人工测试值", ColumnDescDef.QTY);

    ColumnDesc TEST_FACT_VALUE = new ColumnDesc("测试实际值", ColumnDescDef.QTY);

    ColumnDesc RE_TEST_VALUE = new ColumnDesc("复检测试值", ColumnDescDef.QTY);

    ColumnDesc RE_FACT_VALUE = new ColumnDesc("复检实际值", ColumnDescDef.QTY);

    /**
     * Hold document columns: code, type, source, source code, cause, person and time, with
     * matching release person, time and cause further down.
     */
    ColumnDesc HOLD_CODE = new ColumnDesc("保留单号", ColumnDescDef.CODE);

    ColumnDesc HOLD_TYPE = new ColumnDesc("保留类型", ColumnDescDef.STAT);

    ColumnDesc HOLD_SRC = new ColumnDesc("保留来源", ColumnDescDef.STAT);

    ColumnDesc HOLD_SRC_CODE = new ColumnDesc("保留来源单号", ColumnDescDef.CODE);

    ColumnDesc HOLD_CAUSE = new ColumnDesc("保留原因", ColumnDescDef.REMARK);

    ColumnDesc HOLD_BY = new ColumnDesc("保留人", ColumnDescDef.CODE);

    ColumnDesc HOLD_DATE = new ColumnDesc("保留时间", ColumnDescDef.DATE);

    ColumnDesc UN_HOLD_BY = new ColumnDesc("释放人", ColumnDescDef.CODE);

    ColumnDesc UN_HOLD_DATE = new ColumnDesc("释放时间", ColumnDescDef.DATE);

    ColumnDesc UN_HOLD_CAUSE = new ColumnDesc("释放原因", ColumnDescDef.REMARK);

    ColumnDesc DEV_GROUP_NAME = new ColumnDesc("设备组名称", ColumnDescDef.NAME);

    ColumnDesc DEV_LPN_ID = new ColumnDesc("设备上线LPN代码", ColumnDescDef.CODE);

    ColumnDesc MTRL_RECEIVE_ID = new ColumnDesc("物料接收代码", ColumnDescDef.CODE);

    /**
     * Online status: 0 online, 1 offline, 2 used up.
     */
    ColumnDesc TOP_LPN_STAT = new ColumnDesc("上线状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "上线");
        column.addMapValue(1, "下线");
        column.addMapValue(2, "用完");
    });

    ColumnDesc TOP_BY = new ColumnDesc("上线人", ColumnDescDef.CODE);

    ColumnDesc TOP_DATE = new ColumnDesc("上线时间", ColumnDescDef.DATE);

    ColumnDesc DOWN_BY = new ColumnDesc("下线人", ColumnDescDef.CODE);

    ColumnDesc DOWN_TIME = new ColumnDesc("下线时间", ColumnDescDef.DATE);

    ColumnDesc DOWN_DATE = new ColumnDesc("下线日期", ColumnDescDef.DATE);

    /**
     * Receipt status for received material: 0 received, 1 returned, 2 used up, 3 online, 4
     * scrapped.
     */
    ColumnDesc RE_LPN_STAT = new ColumnDesc("接收状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "已接收");
        column.addMapValue(1, "已归还");
        column.addMapValue(2, "已用完");
        column.addMapValue(3, "已上线");
        column.addMapValue(4, "已报废");
    });

    ColumnDesc LPN_BACK_BY = new ColumnDesc("归还人", ColumnDescDef.CODE);

    ColumnDesc LPN_BACK_DATE = new ColumnDesc("归还时间", ColumnDescDef.DATE);

    /**
     * Line-stop request columns, with the line-restart request code and status following. The two
     * request status columns are declared without mapped values.
     */
    ColumnDesc SL_APPLY_CODE = new ColumnDesc("停线申请单号", ColumnDescDef.CODE);

    ColumnDesc SL_BY = new ColumnDesc("停线人", ColumnDescDef.CODE);

    ColumnDesc SL_DATE = new ColumnDesc("停线时间", ColumnDescDef.DATE);

    ColumnDesc SL_REASON = new ColumnDesc("停线原因", ColumnDescDef.REMARK);

    ColumnDesc SL_STAT = new ColumnDesc("停线申请状态", ColumnDescDef.STAT);

    ColumnDesc RL_APPLY_CODE = new ColumnDesc("复线申请单号", ColumnDescDef.CODE);

    ColumnDesc RL_STAT = new ColumnDesc("复线申请状态", ColumnDescDef.STAT);

    /**
     * The line-stop duration quantity is in hours.
     */
    ColumnDesc SL_HOUR = new ColumnDesc("停线时长（小时）", ColumnDescDef.QTY);
}
