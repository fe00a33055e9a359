package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Column descriptors. The constants here cover sub-task status, site locations, AGV interface
 * records, response and result tracking, lift and fault details, red-card rules, LPN attributes,
 * and work-order and plan fields.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {

    /**
     * No code 0 is defined here, unlike AGV_API_TYPE and INITIATOR_TYPE, where 0 means unknown.
     * Captions come from this map, so renumbering an existing code relabels every value that
     * already holds it.
     */
    ColumnDesc SUB_TASK_STATUS = new ColumnDesc("子任务状态", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(1, "创建");
        column.addMapValue(2, "配送中");
        column.addMapValue(3, "配送到达");
        column.addMapValue(4, "取消");
        column.addMapValue(5, "异常");
        column.addMapValue(6, "强制终止");
        column.addMapValue(7, "已接收");
    });
    ColumnDesc RECEIVE_BY = new ColumnDesc("接收人", ColumnDescDef.CODE);
    ColumnDesc RECEIVE_TIME = new ColumnDesc("接收时间", ColumnDescDef.DATE);
    ColumnDesc SITE_LPN = new ColumnDesc("站点容器LPN", ColumnDescDef.CODE);
    ColumnDesc SITE_PL_CODE = new ColumnDesc("站点产线编码", ColumnDescDef.CODE);
    ColumnDesc SITE_PL_NAME = new ColumnDesc("站点产线名称", ColumnDescDef.NAME);
    ColumnDesc SITE_WP_CODE = new ColumnDesc("站点工序编码", ColumnDescDef.CODE);
    ColumnDesc SITE_WP_NAME = new ColumnDesc("站点工序名称", ColumnDescDef.NAME);
    ColumnDesc SITE_DEV_CODE = new ColumnDesc("站点设备编码", ColumnDescDef.CODE);
    ColumnDesc SITE_DEV_NAME = new ColumnDesc("站点设备名称", ColumnDescDef.NAME);
    ColumnDesc SITE_STORE_CODE = new ColumnDesc("站点仓库编码", ColumnDescDef.CODE);
    ColumnDesc SITE_STORE_NAME = new ColumnDesc("站点仓库名称", ColumnDescDef.NAME);
    ColumnDesc SITE_STORELOC_CODE = new ColumnDesc("站点储位编码", ColumnDescDef.CODE);
    ColumnDesc SITE_STORELOC_NAME = new ColumnDesc("站点储位名称", ColumnDescDef.NAME);
    ColumnDesc SITE_SWH_DEV_CODE = new ColumnDesc("站点仓储设备编码", ColumnDescDef.CODE);
    ColumnDesc SITE_SWH_DEV_NAME = new ColumnDesc("站点仓储设备名称", ColumnDescDef.NAME);
    ColumnDesc SITE_SWH_ROADWAY_CODE = new ColumnDesc("站点仓储巷道编码", ColumnDescDef.CODE);
    ColumnDesc SITE_SWH_ROADWAY_NAME = new ColumnDesc("站点仓储巷道名称", ColumnDescDef.NAME);
    ColumnDesc SITE_PICKDESK_CODE = new ColumnDesc("站点拣选台编码", ColumnDescDef.CODE);
    ColumnDesc SITE_PICKDESK_NAME = new ColumnDesc("站点拣选台名称", ColumnDescDef.NAME);

    ColumnDesc LIFT_TASK_CODE = new ColumnDesc("提升机任务编码", ColumnDescDef.CODE);

    ColumnDesc AGV_LOG_CODE = new ColumnDesc("AGV日志编码", ColumnDescDef.CODE);
    /**
     * Blank lines group related calls. New types go after 17, because reusing a number would
     * relabel entries already logged under it.
     */
    ColumnDesc AGV_API_TYPE = new ColumnDesc("AGV接口类型", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "容器地标绑定");
        column.addMapValue(2, "容器地标解绑");
        column.addMapValue(3, "创建RCS任务");
        column.addMapValue(4, "继续执行任务");
        column.addMapValue(5, "取消任务");
        column.addMapValue(6, "查询任务状态");
        column.addMapValue(7, "查询AGV任务");
        column.addMapValue(8, "任务执行通知");

        column.addMapValue(9, "创建预调度任务");
        column.addMapValue(10, "取放申请放行");

        column.addMapValue(11, "申请提升机资源");
        column.addMapValue(12, "执行提升机任务");
        column.addMapValue(13, "释放提升机资源");

        column.addMapValue(14, "提升机资源到达");
        column.addMapValue(15, "提升机任务完成");

        column.addMapValue(16, "停止机器人");
        column.addMapValue(17, "恢复机器人");
    });
    ColumnDesc INITIATOR_TYPE = new ColumnDesc("发起方类型", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "IMS");
        column.addMapValue(2, "RCS");
    });
    ColumnDesc CALLBACK_METHOD = new ColumnDesc("回调方法名", ColumnDescDef.CODE);
    ColumnDesc LOCAL_DATE = new ColumnDesc("本地时间", ColumnDescDef.DATE);
    ColumnDesc REQUEST_ID = new ColumnDesc("请求代码", ColumnDescDef.CODE);
    /**
     * The URL uses REMARK, while the request and response bodies use MEMO.
     */
    ColumnDesc REQUEST_URL = new ColumnDesc("请求URL", ColumnDescDef.REMARK);
    ColumnDesc REQUEST_DATA = new ColumnDesc("请求数据", ColumnDescDef.MEMO);
    ColumnDesc RESPONSE_DATA = new ColumnDesc("响应数据", ColumnDescDef.MEMO);
    /**
     * Elapsed time in milliseconds, kept as a quantity column. For example, 1.5 seconds is stored
     * as 1500.
     */
    ColumnDesc RESP_TIME_COST = new ColumnDesc("响应耗时（毫秒）", ColumnDescDef.QTY);
    /**
     * Here 0 reads as not yet answered, while 0 in RESULT_STATUS reads as unknown. The two columns
     * are separate, so a request can show a successful response and a failed result.
     */
    ColumnDesc RESP_STATUS = new ColumnDesc("响应状态", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "未响应");
        column.addMapValue(1, "成功");
        column.addMapValue(2, "失败");
    });
    ColumnDesc RESULT_STATUS = new ColumnDesc("结果状态", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "成功");
        column.addMapValue(2, "失败");
    });
    ColumnDesc RESULT_MSG = new ColumnDesc("结果消息", ColumnDescDef.REMARK);


    ColumnDesc IS_BULK = new ColumnDesc("散料", ColumnDescDef.BOOL);

    ColumnDesc LIFT_CODE = new ColumnDesc("提升机编码", ColumnDescDef.CODE);
    ColumnDesc LIFT_NAME = new ColumnDesc("提升机名称", ColumnDescDef.NAME);
    ColumnDesc BOF_FLOOR = new ColumnDesc("起始楼层", ColumnDescDef.INT);
    ColumnDesc EOF_FLOOR = new ColumnDesc("终点楼层", ColumnDescDef.INT);
    /**
     * Each lift step pairs a BOOL flag with a DATE column: apply, arrive, execute, finish and
     * release. The same five steps appear as AGV_API_TYPE codes 11 to 15.
     */
    ColumnDesc APPLY_RESOURCE_TIME = new ColumnDesc("资源申请时间", ColumnDescDef.DATE);
    ColumnDesc IS_RESOURCE_ARRIVE = new ColumnDesc("资源到达", ColumnDescDef.BOOL);
    ColumnDesc RESOURCE_ARRIVE_TIME = new ColumnDesc("资源到达时间", ColumnDescDef.DATE);
    ColumnDesc EXCUTE_TASK_TIME = new ColumnDesc("任务执行时间", ColumnDescDef.DATE);
    ColumnDesc IS_FINISH_TASK = new ColumnDesc("任务完成", ColumnDescDef.BOOL);
    ColumnDesc FINISH_TASK_TIME = new ColumnDesc("任务完成时间", ColumnDescDef.DATE);
    ColumnDesc IS_RELEASE_RESOURCE = new ColumnDesc("资源释放", ColumnDescDef.BOOL);
    ColumnDesc RELEASE_RESOURCE_TIME = new ColumnDesc("资源释放时间", ColumnDescDef.DATE);


    // 红牌相关
    ColumnDesc RC_CODE = new ColumnDesc("红牌编码", ColumnDescDef.CODE);
    ColumnDesc RC_NAME = new ColumnDesc("红牌名称", ColumnDescDef.NAME);
    ColumnDesc RC_TYPE = new ColumnDesc("红牌类型", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "全局");
        column.addMapValue(1, "局部");
    });
    ColumnDesc RC_STAT = new ColumnDesc("红牌状态", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "制单");
        column.addMapValue(1, "启用");
        column.addMapValue(2, "禁用");
    });
    ColumnDesc DISABLE_USER = new ColumnDesc("启用人", ColumnDescDef.CODE);
    ColumnDesc DISABLE_NAME = new ColumnDesc("启用人名称", ColumnDescDef.CODE);
    ColumnDesc DISABLE_DATE = new ColumnDesc("启用时间", ColumnDescDef.DATE);
    ColumnDesc ENABLE_USER = new ColumnDesc("禁用人", ColumnDescDef.CODE);
    ColumnDesc ENABLE_NAME = new ColumnDesc("禁用人名称", ColumnDescDef.CODE);
    ColumnDesc ENABLE_DATE = new ColumnDesc("禁用时间", ColumnDescDef.DATE);
    ColumnDesc RC_RULE_ITEM = new ColumnDesc("红牌选项", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(1, "供应商");
        column.addMapValue(2, "制造商");
        column.addMapValue(3, "生产批次");
        column.addMapValue(4, "D/C");
        column.addMapValue(5, "LPN");
    });
    ColumnDesc RC_RULE_VALUE = new ColumnDesc("选项值", ColumnDescDef.REMARK);

    ColumnDesc RC_RANGE_ITEM = new ColumnDesc("范围选项", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(1, "客户");
        column.addMapValue(2, "产品");
        column.addMapValue(3, "工单");
        column.addMapValue(4, "工序");
        column.addMapValue(5, "出库单");
    });

    /**
     * Shares the caption 选项值 with RC_RULE_VALUE, so the caption alone does not tell the two
     * columns apart. Only the constant does.
     */
    ColumnDesc RC_RANGE_VALUE = new ColumnDesc("选项值", ColumnDescDef.REMARK);

    ColumnDesc LPN_ID = new ColumnDesc("LPN代码", ColumnDescDef.CODE);
    /**
     * The only 64-bit integer column in this interface.
     */
    ColumnDesc MN_INC = new ColumnDesc("出库序号", ColumnDescDef.INT64);
    ColumnDesc LPNATTR_TYPE = new ColumnDesc("属性类型", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(1, "客退编码");
        column.addMapValue(2, "打印模板编码");
        column.addMapValue(3, "工单编码");
    });
    ColumnDesc LPNATTR_VALUE = new ColumnDesc("属性值", ColumnDescDef.NAME);

    ColumnDesc SRC_LPN_ID = new ColumnDesc("来源LPN代码", ColumnDescDef.CODE);
    ColumnDesc ORG_LPN_ID = new ColumnDesc("元LPN代码", ColumnDescDef.CODE);

    ColumnDesc PROD_FIXTP_CODE = new ColumnDesc("产品指定编码", ColumnDescDef.CODE);


    ColumnDesc PROD_LAYER = new ColumnDesc("产品层别", ColumnDescDef.CODE);

    ColumnDesc FAULT_TYPE_CODE = new ColumnDesc("故障类型编码", ColumnDescDef.CODE);
    ColumnDesc FAULT_TYPE_NAME = new ColumnDesc("故障类型名称", ColumnDescDef.NAME);
    /**
     * Severity runs opposite to the number. 1 is critical and 3 is ordinary, so an ascending sort
     * puts the most severe faults first.
     */
    ColumnDesc FAULT_TYPE_LV = new ColumnDesc("故障等级", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(1, "一级（危急故障）");
        column.addMapValue(2, "二级（严重故障）");
        column.addMapValue(3, "三级（一般故障）");
    });
    ColumnDesc FAULT_ITEM_CODE = new ColumnDesc("故障项目编码", ColumnDescDef.CODE);
    ColumnDesc FAULT_ITEM_DESC = new ColumnDesc("故障描述", ColumnDescDef.STR_MAX);

    ColumnDesc LBTYPE_SPCL_NAME = new ColumnDesc("特殊标签类型名称", ColumnDescDef.NAME);

    ColumnDesc PICKDESK_CODE = new ColumnDesc("拣选台编码", ColumnDescDef.CODE);
    ColumnDesc PICKDESK_NAME = new ColumnDesc("拣选台名称", ColumnDescDef.NAME);
    ColumnDesc PICKDESK_TYPE = new ColumnDesc("拣选台类型", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(1, "单口");
        column.addMapValue(2, "双口");
    });

    ColumnDesc WAIT_IN_POINT_CODE = new ColumnDesc("入料口等待点地标编码", ColumnDescDef.CODE);
    ColumnDesc WAIT_IN_POINT_NAME = new ColumnDesc("入料口等待点地标名称", ColumnDescDef.NAME);
    ColumnDesc WORK_IN_POINT_CODE = new ColumnDesc("入料口作业点地标编码", ColumnDescDef.CODE);
    ColumnDesc WORK_IN_POINT_NAME = new ColumnDesc("入料口作业点地标名称", ColumnDescDef.NAME);
    ColumnDesc WORK_OUT_POINT_CODE = new ColumnDesc("出料口作业点地标编码", ColumnDescDef.CODE);
    ColumnDesc WORK_OUT_POINT_NAME = new ColumnDesc("出料口作业点地标名称", ColumnDescDef.NAME);
    ColumnDesc IS_DOCK_ROLLER = new ColumnDesc("启用滚筒输送线", ColumnDescDef.BOOL);

    ColumnDesc WPLAN_CODE = new ColumnDesc("主计划编码", ColumnDescDef.CODE);
    /**
     * 0 is mass production, so a value of 0 means a regular work order rather than an unknown
     * type.
     */
    ColumnDesc MO_TYPE = new ColumnDesc("工单类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "量产");
        column.addMapValue(1, "内部返工");
        column.addMapValue(2, "客退返工");
        column.addMapValue(3, "试产");
    });
    ColumnDesc P_QTY = new ColumnDesc("计划数量", ColumnDescDef.QTY);
    ColumnDesc P_P_QTY = new ColumnDesc("生产进度", ColumnDescDef.QTY);
    /**
     * Codes are not in order of progress. 2 (partly released) sits between 0 and 1, so sorting by
     * the code does not sort plans by how far they have been released.
     */
    ColumnDesc WPLAN_STAT = new ColumnDesc("主计划状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未下达");
        column.addMapValue(1, "已下达");
        column.addMapValue(2, "部分下达");
    });
    ColumnDesc IS_OUTS = new ColumnDesc("外协", ColumnDescDef.BOOL);
    ColumnDesc DELIVERY_DATE = new ColumnDesc("交货日期", ColumnDescDef.DATE);
    ColumnDesc PROD_SKU_CODE = new ColumnDesc("产出品SKU编码", ColumnDescDef.CODE);
    ColumnDesc PROD_LOTNO = new ColumnDesc("产出品生产批次", ColumnDescDef.CODE);
    ColumnDesc MTRL_LOTNO = new ColumnDesc("物料生产批次", ColumnDescDef.CODE);
    ColumnDesc IS_VM_WPLAN = new ColumnDesc("组合主计划", ColumnDescDef.BOOL);
    ColumnDesc VM_WPLAN_CODE = new ColumnDesc("组合主计划编码", ColumnDescDef.CODE);


}
