package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Column descriptors of the business-support module, covering production and
 * inspection devices, sub-group statistics, SPC indices, control charts,
 * specifications, printers, locations, counting, and stocktaking.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {

    /** 子组移动差汇总 **/
    ColumnDesc SUB_MR_SUM = new ColumnDesc("子组移动差汇总", ColumnDescDef.QTY);

    /** 生产设备编码 **/
    ColumnDesc MF_DEV_CODE = new ColumnDesc("生产设备编码", ColumnDescDef.CODE);

    /** 生产设备名称 **/
    ColumnDesc BS_MF_DEV_NAME = new ColumnDesc("生产设备名称", ColumnDescDef.NAME);

    /** 检测设备编码 **/
    ColumnDesc CK_DEV_CODE = new ColumnDesc("检测设备编码", ColumnDescDef.CODE);

    /** 检测设备名称 **/
    ColumnDesc BS_CK_DEV_NAME = new ColumnDesc("检测设备名称", ColumnDescDef.NAME);

    /** 子组汇总 **/
    ColumnDesc SUB_SUM = new ColumnDesc("子组汇总", ColumnDescDef.QTY);

    /** 子组平均 **/
    ColumnDesc SUB_AVG = new ColumnDesc("子组平均", ColumnDescDef.QTY);

    /** 子组极差 **/
    ColumnDesc SUB_R = new ColumnDesc("子组极差", ColumnDescDef.QTY);

    /** 子组标准差 **/
    ColumnDesc SUB_SD = new ColumnDesc("子组标准差", ColumnDescDef.QTY);

    /** 子组中位数 **/
    ColumnDesc SUB_MED = new ColumnDesc("子组中位数", ColumnDescDef.QTY);

    /** 子组移动差 **/
    ColumnDesc SUB_MR = new ColumnDesc("子组移动差", ColumnDescDef.QTY);

    /** 测量值 **/
    ColumnDesc SAMP_VALUE = new ColumnDesc("测量值", ColumnDescDef.QTY);

    /** 超出规格限 **/
    ColumnDesc IS_OUT_STD = new ColumnDesc("超出规格限", ColumnDescDef.BOOL);

    /** 计量控制图编码 **/
    ColumnDesc CMTA_CODE = new ColumnDesc("计量控制图编码", ColumnDescDef.CODE);

    /** 控制图类型 **/
    ColumnDesc CC_TYPE = new ColumnDesc("控制图类型", ColumnDescDef.STAT, column -> {
        // Codes 1 to 4 are the measured-value charts (mean-range, mean-standard-deviation,
        // median-range, individual-moving-range) and 5 to 8 are the count-based charts (defect
        // rate, defect count, defects, defects per unit). Each key is fixed once values are
        // stored, so add new chart types after 8 rather than renumbering.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "均值极差图");
        column.addMapValue(2, "均值标准差图");
        column.addMapValue(3, "中位数极差图");
        column.addMapValue(4, "单值移动极差图");
        // This is the first count-based type. Anything that tells measured charts from counted
        // ones by key depends on 5 to 8 staying together.
        column.addMapValue(5, "不良率图");
        column.addMapValue(6, "不良数图");
        column.addMapValue(7, "缺点数图");
        column.addMapValue(8, "单位缺点数图");
    });


    // =============================SPC指标=============================

    /** 标准差（Sigma） **/
    ColumnDesc SPC_SIGMA = new ColumnDesc("标准差（Sigma）", ColumnDescDef.QTY);

    /** 预估不良率（PPM） **/
    ColumnDesc SPC_PPM = new ColumnDesc("预估不良率（PPM）", ColumnDescDef.QTY);

    /** 有偏过程性能指数（PPK） **/
    ColumnDesc SPC_PPK = new ColumnDesc("有偏过程性能指数（PPK）", ColumnDescDef.QTY);

    /** 无偏过程性能指数（PP） **/
    ColumnDesc SPC_PP = new ColumnDesc("无偏过程性能指数（PP）", ColumnDescDef.QTY);

    /** 过程准确度指数（CA） **/
    ColumnDesc SPC_CA = new ColumnDesc("过程准确度指数（CA）", ColumnDescDef.QTY);

    /** 无偏过程能力指数（CP） **/
    ColumnDesc SPC_CP = new ColumnDesc("无偏过程能力指数（CP）", ColumnDescDef.QTY);

    /** 有偏过程能力指数（CPK） **/
    ColumnDesc SPC_CPK = new ColumnDesc("有偏过程能力指数（CPK）", ColumnDescDef.QTY);

    /** 过程能力等级（Grade） **/
    ColumnDesc SPC_GRADE = new ColumnDesc("过程能力等级（Grade）", ColumnDescDef.STAT, column -> {
        // Grades A to E take keys 1 to 5 in letter order, and 0 means no grade. Any comparison of
        // grades by key depends on this order.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "A");
        column.addMapValue(2, "B");
        column.addMapValue(3, "C");
        column.addMapValue(4, "D");
        column.addMapValue(5, "E");
    });

    /** 判定结果 **/
    ColumnDesc SPC_RESULT = new ColumnDesc("判定结果", ColumnDescDef.STAT, column -> {
        // The 0 unknown, 1 normal, 2 abnormal keys are the same here, in RULE_RESULT and in
        // ONLINELOC_STAT. Keep them aligned if one of them changes.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "异常");
    });

    /** 控制图状态 **/
    ColumnDesc CMTA_STAT = new ColumnDesc("控制图状态", ColumnDescDef.STAT, column -> {
        // CCNT_STAT uses the same keys and labels, so a change here should be made there too.
        // CEXCE_STAT uses the same handled and audited labels, but under keys 2 and 3 instead of 3
        // and 4, so codes cannot be copied from one to the other.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "异常");
        column.addMapValue(3, "已处理");
        column.addMapValue(4, "已审核");
    });

    /** 子图类型 **/
    ColumnDesc CMTA_SUB_TYPE = new ColumnDesc("子图类型", ColumnDescDef.STAT, column -> {
        // Key 0 here is a real choice, the combined view, not an unknown state. A zeroed or unset
        // value therefore reads as combined.
        column.addMapValue(0, "综合");
        column.addMapValue(1, "均值");
        column.addMapValue(2, "差值");
    });

    /** 判异结果 **/
    ColumnDesc RULE_RESULT = new ColumnDesc("判异结果", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "异常");
    });

    /** 结果描述 **/
    ColumnDesc RESULT_DESC = new ColumnDesc("结果描述", ColumnDescDef.STR_MAX);

    /** 控制图异常编码 **/
    ColumnDesc CEXCE_DOC_CODE = new ColumnDesc("控制图异常编码", ColumnDescDef.CODE);

    /** 控制图编码 **/
    ColumnDesc CC_CODE = new ColumnDesc("控制图编码", ColumnDescDef.CODE);

    /** 控制图异常状态 **/
    ColumnDesc CEXCE_STAT = new ColumnDesc("控制图异常状态", ColumnDescDef.STAT, column -> {
        // There is no 0 entry, so the first state is 1, unhandled. A value of 0 has no label.
        column.addMapValue(1, "未处理");
        column.addMapValue(2, "已处理");
        column.addMapValue(3, "已审核");
        // Transferred out is the last key. New states go after 4 so stored codes keep their
        // meaning.
        column.addMapValue(4, "已转出");
    });

    /** 异常处理方式 **/
    ColumnDesc CEXCE_METHOD = new ColumnDesc("异常处理方式", ColumnDescDef.STAT, column -> {
        // 0 means no handling method has been chosen yet. 1 and 2 are the two methods.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "直接处理");
        column.addMapValue(2, "转至异常触发");
    });

    /** 误判 **/
    ColumnDesc IS_MJ = new ColumnDesc("误判", ColumnDescDef.BOOL);

    /** 误判原因 **/
    ColumnDesc MJ_CAUSE = new ColumnDesc("误判原因", ColumnDescDef.REMARK);

    /** 误判确认人 **/
    ColumnDesc MJ_USER = new ColumnDesc("误判确认人", ColumnDescDef.CODE);

    /** 误判确认时间 **/
    ColumnDesc MJ_DATE = new ColumnDesc("误判确认时间", ColumnDescDef.DATE);


    // =============================标准包装规格=============================

    /** 规格编码 **/
    ColumnDesc SPECS_CODE = new ColumnDesc("规格编码", ColumnDescDef.CODE);

    /** 规格名称 **/
    ColumnDesc SPECS_NAME = new ColumnDesc("规格名称", ColumnDescDef.NAME);

    /** 规格单位 **/
    ColumnDesc SPECS_MUNIT = new ColumnDesc("规格单位", ColumnDescDef.CODE);

    /** 规格单位名称 **/
    ColumnDesc SPECS_MUNIT_NAME = new ColumnDesc("规格单位名称", ColumnDescDef.NAME);

    /** 标准包装规格 **/
    ColumnDesc SPECS_VALUE = new ColumnDesc("标准包装规格", ColumnDescDef.CODE);

    /** 存储标准包装规格上限 **/
    ColumnDesc STORE_SPECS_LIMIT = new ColumnDesc("存储标准包装规格上限", ColumnDescDef.QTY);

    /** 存储标准包装规格上限统计模式 **/
    ColumnDesc SUM_SPECS_TYPE = new ColumnDesc("存储标准包装规格上限统计模式", ColumnDescDef.STAT, column -> {
        // Key 0 is a valid counting mode, the number of standard packages. So 0 does not mean
        // unset here: a default of 0 selects this mode.
        column.addMapValue(0, "统计标准包装规格的个数");
        // Key 1 makes the limit apply to the stock quantity instead of to the number of packages.
        column.addMapValue(1, "统计库存数量");
    });

    /** 默认规格 **/
    ColumnDesc IS_SPECS_DEFAULT = new ColumnDesc("默认规格", ColumnDescDef.BOOL);


    // =============================远程打印机=============================

    /** 远程打印机编码 **/
    ColumnDesc CLIENT_PRINTER_CODE = new ColumnDesc("远程打印机编码", ColumnDescDef.CODE);

    /** 远程打印机名称 **/
    ColumnDesc CLIENT_PRINTER_NAME = new ColumnDesc("远程打印机名称", ColumnDescDef.NAME);

    /** IMS客户端地址 **/
    ColumnDesc CLIENT_ADDR = new ColumnDesc("IMS客户端地址", ColumnDescDef.CODE);

    /** 打印机 **/
    ColumnDesc PRINTER_CODE = new ColumnDesc("打印机", ColumnDescDef.NAME);


    /** 目的主料编码 **/
    ColumnDesc MAIN_CODE_T = new ColumnDesc("目的主料编码", ColumnDescDef.CODE);


    // =============================位置=============================

    /** 位置编码 **/
    ColumnDesc ONLINELOC_CODE = new ColumnDesc("位置编码", ColumnDescDef.CODE);

    /** 位置名称 **/
    ColumnDesc ONLINELOC_NAME = new ColumnDesc("位置名称", ColumnDescDef.NAME);

    /** 位置类型 **/
    ColumnDesc ONLINELOC_TYPE = new ColumnDesc("位置类型", ColumnDescDef.STAT, column -> {
        // Only keys 1 and 2 are defined, with no unknown entry. A value of 0 has no label.
        column.addMapValue(1, "固定位置");
        column.addMapValue(2, "智能位置");
    });

    /** 位置状态 **/
    ColumnDesc ONLINELOC_STAT = new ColumnDesc("位置状态", ColumnDescDef.STAT, column -> {
        // The 0 unknown, 1 normal, 2 abnormal keys are shared with SPC_RESULT and RULE_RESULT.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "异常");
    });

    // =============================计数抽样报告=============================

    /** 计数样本编码 **/
    ColumnDesc SCNT_CODE = new ColumnDesc("计数样本编码", ColumnDescDef.CODE);

    /** 缺陷编码 **/
    ColumnDesc NG_ITEM_CODES = new ColumnDesc("缺陷编码", ColumnDescDef.STR_MAX);

    /** 样本不合格总数 **/
    ColumnDesc SAMP_NG_COUNT = new ColumnDesc("样本不合格总数", ColumnDescDef.QTY);

    /** 样本不良率 **/
    ColumnDesc SAMP_NG_RATE = new ColumnDesc("样本不良率", ColumnDescDef.QTY);

    /** 样本平均容量 **/
    ColumnDesc SAMP_CAP_AVG = new ColumnDesc("样本平均容量", ColumnDescDef.QTY);

    /** 样本容量上限 **/
    ColumnDesc SAMP_CAP_UP = new ColumnDesc("样本容量上限", ColumnDescDef.QTY);

    /** 样本容量下限 **/
    ColumnDesc SAMP_CAP_LOW = new ColumnDesc("样本容量下限", ColumnDescDef.QTY);

    /** 子组检查数量 **/
    ColumnDesc SUB_CK_QTY = new ColumnDesc("子组检查数量", ColumnDescDef.QTY);

    /** 子组不合格数量 **/
    ColumnDesc SUB_NG_QTY = new ColumnDesc("子组不合格数量", ColumnDescDef.QTY);

    /** 子组不良率 **/
    ColumnDesc SUB_NG_RATE = new ColumnDesc("子组不良率", ColumnDescDef.QTY);

    /** 不合格数量 **/
    ColumnDesc NG_QTY = new ColumnDesc("不合格数量", ColumnDescDef.QTY);

    /** 计数控制图编码 **/
    ColumnDesc CCNT_CODE = new ColumnDesc("计数控制图编码", ColumnDescDef.CODE);

    /** 控制基础值 **/
    ColumnDesc STD_BS = new ColumnDesc("控制基础值", ColumnDescDef.QTY);

    /** 控制上限UCL **/
    ColumnDesc STD_UCL = new ColumnDesc("控制上限UCL", ColumnDescDef.QTY);

    /** 控制中心线CL **/
    ColumnDesc STD_CL = new ColumnDesc("控制中心线CL", ColumnDescDef.QTY);

    /** 控制下限LCL **/
    ColumnDesc STD_LCL = new ColumnDesc("控制下限LCL", ColumnDescDef.QTY);

    /** 控制图状态 **/
    ColumnDesc CCNT_STAT = new ColumnDesc("控制图状态", ColumnDescDef.STAT, column -> {
        // These keys and labels match CMTA_STAT, so the counted and measured charts report status
        // the same way. Change both together.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "异常");
        column.addMapValue(3, "已处理");
        column.addMapValue(4, "已审核");
    });

    // =============================盘点方案=============================

    /** 盘点方案编码 **/
    ColumnDesc TSS_CODE = new ColumnDesc("盘点方案编码", ColumnDescDef.CODE);

    /** 盘点方案名称 **/
    ColumnDesc TSS_NAME = new ColumnDesc("盘点方案名称", ColumnDescDef.NAME);

    /** 已生成盘点单 **/
    ColumnDesc IS_CREATE_TS = new ColumnDesc("已生成盘点单", ColumnDescDef.BOOL);

    /** 方案开始时间 **/
    ColumnDesc TSS_BDATE = new ColumnDesc("方案开始时间", ColumnDescDef.DATE);

    /** 方案结束时间 **/
    ColumnDesc TSS_EDATE = new ColumnDesc("方案结束时间", ColumnDescDef.DATE);


    // =============================盘点单=============================

    /** 盘点单编码 **/
    ColumnDesc TS_CODE = new ColumnDesc("盘点单编码", ColumnDescDef.CODE);

    /** 盘点单名称 **/
    ColumnDesc TS_NAME = new ColumnDesc("盘点单名称", ColumnDescDef.NAME);

    /** 盘点单状态 **/
    ColumnDesc TS_STAT = new ColumnDesc("盘点单状态", ColumnDescDef.STAT, column -> {
        // Keys rise with the order of the stocktaking stages: started, counting, ended, balanced.
        // There is no 0 entry, so 0 has no label.
        column.addMapValue(1, "已开始");
        column.addMapValue(2, "盘点中");
        column.addMapValue(3, "已结束");
        // Balanced is the last stage. Insert any new stage by appending a key after 4 rather than
        // shifting the existing ones.
        column.addMapValue(4, "已平账");
    });

    /** 开始人 **/
    ColumnDesc BOF_BY = new ColumnDesc("开始人", ColumnDescDef.CODE);

    /** 开始人名称 **/
    ColumnDesc BOF_BY_NAME = new ColumnDesc("开始人名称", ColumnDescDef.CODE);

    /** 开始时间 **/
    ColumnDesc BOF_TDATE = new ColumnDesc("开始时间", ColumnDescDef.DATE);

    /** 结束人 **/
    ColumnDesc EOF_BY = new ColumnDesc("结束人", ColumnDescDef.CODE);

    /** 结束人名称 **/
    ColumnDesc EOF_BY_NAME = new ColumnDesc("结束人名称", ColumnDescDef.CODE);

    /** 结束时间 **/
    ColumnDesc EOF_TDATE = new ColumnDesc("结束时间", ColumnDescDef.DATE);

    /** 平账人 **/
    ColumnDesc BALANCED_BY = new ColumnDesc("平账人", ColumnDescDef.CODE);

    /** 平账人名称 **/
    ColumnDesc BALANCED_BY_NAME = new ColumnDesc("平账人名称", ColumnDescDef.CODE);

    /** 平账时间 **/
    ColumnDesc BALANCED_DATE = new ColumnDesc("平账时间", ColumnDescDef.DATE);


    // =============================盘点记录=============================

    /** 账面数量 **/
    ColumnDesc SYS_QTY = new ColumnDesc("账面数量", ColumnDescDef.QTY);

    /** 盘点数量 **/
    ColumnDesc TS_FACT_QTY = new ColumnDesc("盘点数量", ColumnDescDef.QTY);

    /** 差异数量 **/
    ColumnDesc DIFF_QTY = new ColumnDesc("差异数量", ColumnDescDef.QTY);

    /** 差异原因 **/
    ColumnDesc DIFF_CAUSE = new ColumnDesc("差异原因", ColumnDescDef.REMARK);

    /** 已盘到 **/
    ColumnDesc IS_BTS = new ColumnDesc("已盘到", ColumnDescDef.BOOL);

    /** 盘点人 **/
    ColumnDesc TS_FACT_BY = new ColumnDesc("盘点人", ColumnDescDef.CODE);

    /** 盘点人名称 **/
    ColumnDesc TS_FACT_BY_NAME = new ColumnDesc("盘点人名称", ColumnDescDef.CODE);

    /** 盘点时间 **/
    ColumnDesc TS_FACT_DATE = new ColumnDesc("盘点时间", ColumnDescDef.DATE);


    /** 层别类型 **/
    ColumnDesc LAYER_TYPE = new ColumnDesc("层别类型", ColumnDescDef.STAT, column -> {
        // Single and multi take keys 1 and 2, with no 0 entry. LAYER_COUNT stores the actual
        // number of layers separately.
        column.addMapValue(1, "单层");
        column.addMapValue(2, "多层");
    });

    /** 层数 **/
    ColumnDesc LAYER_COUNT = new ColumnDesc("层数", ColumnDescDef.INT);

    /** 产品厚度(毫米) **/
    ColumnDesc PROD_THICK = new ColumnDesc("产品厚度(毫米)", ColumnDescDef.QTY);

    /** PNL长度(毫米) **/
    ColumnDesc PNL_LENGTH = new ColumnDesc("PNL长度(毫米)", ColumnDescDef.QTY);

    /** PNL宽度(毫米) **/
    ColumnDesc PNL_WIDTH = new ColumnDesc("PNL宽度(毫米)", ColumnDescDef.QTY);

    /** PNL面积(平方米) **/
    ColumnDesc PNL_AREA_M = new ColumnDesc("PNL面积(平方米)", ColumnDescDef.QTY);

    /** SET长度(毫米) **/
    ColumnDesc SET_LENGTH = new ColumnDesc("SET长度(毫米)", ColumnDescDef.QTY);

    /** SET宽度(毫米) **/
    ColumnDesc SET_WIDTH = new ColumnDesc("SET宽度(毫米)", ColumnDescDef.QTY);

    /** SET面积(平方米) **/
    ColumnDesc SET_AREA_M = new ColumnDesc("SET面积(平方米)", ColumnDescDef.QTY);

    /** PCS长度(毫米) **/
    ColumnDesc PCS_LENGTH = new ColumnDesc("PCS长度(毫米)", ColumnDescDef.QTY);

    /** PCS宽度(毫米) **/
    ColumnDesc PCS_WIDTH = new ColumnDesc("PCS宽度(毫米)", ColumnDescDef.QTY);
}
