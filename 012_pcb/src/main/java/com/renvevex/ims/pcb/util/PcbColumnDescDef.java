package com.renvevex.ims.pcb.util;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;

/**
 * PCB行定义
 *
 */
public interface PcbColumnDescDef extends BsColumnDescDef {

    ColumnDesc PROD_MI_ID = new ColumnDesc("产品工程代码", ColumnDescDef.CODE);

    ColumnDesc PRET_RES_PER = new ColumnDesc("内层前处理预留比例(%)", ColumnDescDef.QTY);

    /**
     * Per the labels, lengths, widths and thickness are in millimetres and copper thickness is in
     * micrometres.
     */
    ColumnDesc BASE_MTRL_LENGTH = new ColumnDesc("基材长度(毫米)", ColumnDescDef.QTY);

    ColumnDesc BASE_MTRL_WIDTH = new ColumnDesc("基材宽度(毫米)", ColumnDescDef.QTY);

    ColumnDesc BASE_MTRL_THICK = new ColumnDesc("基材厚度(毫米)", ColumnDescDef.QTY);

    ColumnDesc BASE_MTRL_COP_THICK = new ColumnDesc("基板铜厚(微米)", ColumnDescDef.QTY);
    /**
     * Stored as a status code where 1 is sales order and 2 is work order; other values have no
     * label here.
     */
    ColumnDesc YIELD_TYPE = new ColumnDesc("良率类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "销售订单");
        column.addMapValue(2, "工单");
    });

    ColumnDesc DEV_GROUP_CODE = new ColumnDesc("设备组编码", ColumnDescDef.CODE);

    ColumnDesc NECK_CODE = new ColumnDesc("瓶颈单号", ColumnDescDef.CODE);

    ColumnDesc NECK_TYPE = new ColumnDesc("瓶颈类型", ColumnDescDef.STAT);

    ColumnDesc NEED_QTY = new ColumnDesc("需求数量", ColumnDescDef.QTY);

    ColumnDesc UP_LAYER = new ColumnDesc("上层层别", ColumnDescDef.CODE);

    ColumnDesc PROCESS_SEQ = new ColumnDesc("加工顺序", ColumnDescDef.INT);

    ColumnDesc FOLD_SEQ = new ColumnDesc("叠层顺序", ColumnDescDef.INT);

    ColumnDesc LSSUANCE = new ColumnDesc("发料层", ColumnDescDef.BOOL);

    ColumnDesc DRILL_TYPE = new ColumnDesc("钻孔类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "PTH");
        column.addMapValue(2, "NPTH");
    });

    ColumnDesc DRILL_LIFE_QTY = new ColumnDesc("钻咀寿命", ColumnDescDef.QTY);

    ColumnDesc KNIFE_LENGTH = new ColumnDesc("刀长", ColumnDescDef.QTY);

    ColumnDesc PARAM_CTL = new ColumnDesc("参数管控", ColumnDescDef.BOOL);

    ColumnDesc PARAM_DOWN = new ColumnDesc("下限", ColumnDescDef.QTY);

    ColumnDesc PARAM_TOP = new ColumnDesc("上限", ColumnDescDef.QTY);

    ColumnDesc LABEL_GENRE = new ColumnDesc("标签类别", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "SET");
        column.addMapValue(2, "PCS");
    });

    ColumnDesc SET_PNL_POS = new ColumnDesc("SET在PNL位置", ColumnDescDef.INT);

    ColumnDesc PCS_PNL_POS = new ColumnDesc("PCS在PNL位置", ColumnDescDef.INT);

    ColumnDesc X_MIN_COORD = new ColumnDesc("X最小坐标", ColumnDescDef.QTY);

    ColumnDesc Y_MIN_COORD = new ColumnDesc("Y最小坐标", ColumnDescDef.QTY);

    ColumnDesc X_MAX_COORD = new ColumnDesc("X最大坐标", ColumnDescDef.QTY);

    ColumnDesc Y_MAX_COORD = new ColumnDesc("Y最大坐标", ColumnDescDef.QTY);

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

    ColumnDesc ORDER_STAT = new ColumnDesc("订单状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "流程未释放施工单");
        column.addMapValue(2, "流程部分释放施工单");
        column.addMapValue(3, "流程全部释放施工单");
        column.addMapValue(4, "关闭");
    });

    ColumnDesc THIRD_PLAN_CODE = new ColumnDesc("三级计划编码", ColumnDescDef.CODE);

    ColumnDesc THIRD_PLAN_QTY = new ColumnDesc("三级计划数量", ColumnDescDef.QTY);

    ColumnDesc CAST_QTY = new ColumnDesc("投产数量", ColumnDescDef.QTY);

    ColumnDesc SO_PLAN_STAT = new ColumnDesc("计划状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "未释放");
        column.addMapValue(2, "已释放");
    });

    ColumnDesc SUB_WP_CODE = new ColumnDesc("步序工序编码", ColumnDescDef.CODE);

    ColumnDesc VAT_CODE = new ColumnDesc("药水缸编码", ColumnDescDef.CODE);

    ColumnDesc VAT_NAME = new ColumnDesc("药水缸名称", ColumnDescDef.NAME);

    ColumnDesc VAT_ML = new ColumnDesc("药水缸容量", ColumnDescDef.QTY);

    ColumnDesc WARN_TASK_CODE = new ColumnDesc("预警任务编码", ColumnDescDef.CODE);

    ColumnDesc WARN_TYPE = new ColumnDesc("预警类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "单元预警");
        column.addMapValue(2, "产品预警");
    });

    ColumnDesc WARN_BY = new ColumnDesc("预警人", ColumnDescDef.CODE);

    ColumnDesc LB_MIX_DPART = new ColumnDesc("后工序最小间隔时间（分钟）", ColumnDescDef.QTY);

    ColumnDesc WP_CHECK_ID = new ColumnDesc("工序检验ID", ColumnDescDef.CODE);

    ColumnDesc VAL_SRC_TYPE = new ColumnDesc("测试类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "一般");
        column.addMapValue(2, "指定值");
    });

    ColumnDesc CHECK_DESC = new ColumnDesc("检验说明", ColumnDescDef.REMARK);

    ColumnDesc PCB_US_FQ = new ColumnDesc("首检检验项", ColumnDescDef.BOOL);

    ColumnDesc PCB_US_LQ = new ColumnDesc("末检检验项", ColumnDescDef.BOOL);

    ColumnDesc PCB_US_OL = new ColumnDesc("巡检检验项", ColumnDescDef.BOOL);

    ColumnDesc PCB_US_FQC = new ColumnDesc("PCB FQC检验项", ColumnDescDef.BOOL);

    ColumnDesc US_FQC = new ColumnDesc("FQC检验项", ColumnDescDef.BOOL);

    ColumnDesc US_IN = new ColumnDesc("进站检验项", ColumnDescDef.BOOL);

    ColumnDesc US_UQ = new ColumnDesc("出站检验项", ColumnDescDef.BOOL);

    ColumnDesc IS_NCN = new ColumnDesc("开立NCN", ColumnDescDef.BOOL);

    ColumnDesc IS_MO_HOLD = new ColumnDesc("工单暂停", ColumnDescDef.BOOL);

    ColumnDesc SCHED_TYPE = new ColumnDesc("排程类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "生产单元");
        column.addMapValue(2, "车组");
    });

    ColumnDesc SCHED_SORT = new ColumnDesc("排程顺序", ColumnDescDef.INT);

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

    ColumnDesc RECIPE_TYPE = new ColumnDesc("配方类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "速度");
        column.addMapValue(2, "电流密度");
        column.addMapValue(3, "电镀面积");
    });

    ColumnDesc COMPONENT_CODE = new ColumnDesc("组成编码", ColumnDescDef.CODE);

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
}
