package com.renvevex.ims.bs.util;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Fields of an interface are implicitly public static final, so each descriptor is built once when
 * the interface is initialised and shared by every user. Because this extends CoreColumnDescDef, a
 * constant declared here with the same name as an inherited one hides it.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {
    ColumnDesc IS_DEFSKU = new ColumnDesc("默认SKU", ColumnDescDef.BOOL);
    ColumnDesc PROD_VER = new ColumnDesc("产品版本", ColumnDescDef.CODE);
    ColumnDesc WP_MRMLPS_CODE = new ColumnDesc("工序人机料编码", ColumnDescDef.CODE);
    //加急编码
    ColumnDesc URGENT_CODE = new ColumnDesc("加急编码", ColumnDescDef.CODE);
    ColumnDesc AGV_RCS_CODE = new ColumnDesc("RCS编码", ColumnDescDef.CODE);
    ColumnDesc AGV_RCS_NAME = new ColumnDesc("RCS名称", ColumnDescDef.NAME);
    /**
     * For STAT columns the integer key is what each entry pairs a label with. Renumbering or
     * reusing a key changes the meaning of any value already recorded under it, so add new keys
     * rather than shifting old ones. Here 0 is a catch-all for an RCS that is neither of the named
     * types.
     */
    ColumnDesc RCS_TYPE = new ColumnDesc("RCS类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "其它");
        column.addMapValue(1, "海康");
        column.addMapValue(2, "灵动");
    });
    ColumnDesc RCS_IP = new ColumnDesc("RCS服务IP", ColumnDescDef.CODE);
    ColumnDesc RCS_PORT = new ColumnDesc("RCS服务端口", ColumnDescDef.INT);
    //RCS基础url
    ColumnDesc RCS_BASE_URL = new ColumnDesc("RCS基础URL", ColumnDescDef.REMARK);
    ColumnDesc AGV_STATUS_PORT = new ColumnDesc("AGV状态端口", ColumnDescDef.INT);

    ColumnDesc IS_SYNCH_BIND = new ColumnDesc("同步绑定关系", ColumnDescDef.BOOL);
    ColumnDesc AGV_MD_NAME = new ColumnDesc("AGV模型名称", ColumnDescDef.NAME);
    /**
     * Keys start at 1, so 0 has no label in this map. The same holds for BIND_WAY, RCS_TASK_STATUS
     * and TRANSPORT_MODE.
     */
    ColumnDesc AGV_TYPE = new ColumnDesc("AGV类型", ColumnDescDef.STAT, column -> {
        //值:1:潜伏式AGV;2:CTU;3:叉车
        column.addMapValue(1, "潜伏式AGV");
        column.addMapValue(2, "CTU");
        column.addMapValue(3, "叉车");
    });
    ColumnDesc TASK_TEMPLATE = new ColumnDesc("任务模板", ColumnDescDef.CODE);
    /**
     * The label fixes the unit as seconds even though the type is QTY. A value of 90 means one and
     * a half minutes. The same applies to MAX_WAIT_TIME and PRE_SCHED_PERIOD.
     */
    ColumnDesc PRE_SCHED_TIME = new ColumnDesc("预调度时长（秒）", ColumnDescDef.QTY);
    ColumnDesc MAX_WAIT_TIME = new ColumnDesc("最大等待时长（秒）", ColumnDescDef.QTY);
    ColumnDesc IS_CROSS_FLOOR = new ColumnDesc("跨楼层配送", ColumnDescDef.BOOL);
    ColumnDesc IS_CROSS_BUILD = new ColumnDesc("跨楼房配送", ColumnDescDef.BOOL);
    //预调度周期（秒）
    ColumnDesc PRE_SCHED_PERIOD = new ColumnDesc("预调度周期（秒）", ColumnDescDef.QTY);
    ColumnDesc AGV_AREA_CODE = new ColumnDesc("AGV区域编码", ColumnDescDef.CODE);
    ColumnDesc AGV_AREA_NAME = new ColumnDesc("AGV区域名称", ColumnDescDef.NAME);
    ColumnDesc AGV_MAP_CODE = new ColumnDesc("AGV地图编码", ColumnDescDef.CODE);
    ColumnDesc AGV_MAP_NAME = new ColumnDesc("AGV地图名称", ColumnDescDef.NAME);
    ColumnDesc RCS_MAP_ALIAS = new ColumnDesc("RCS地图简称", ColumnDescDef.NAME);
    ColumnDesc BUILDING = new ColumnDesc("楼房", ColumnDescDef.CODE);
    ColumnDesc FLOOR = new ColumnDesc("楼层", ColumnDescDef.INT);
    ColumnDesc SCENE_CODE = new ColumnDesc("场景编码", ColumnDescDef.CODE);
    ColumnDesc SCENE_NAME = new ColumnDesc("场景名称", ColumnDescDef.NAME);
    ColumnDesc LPN_MD_NAME = new ColumnDesc("容器型号名称", ColumnDescDef.NAME);
    ColumnDesc AGV_POINT_CODE = new ColumnDesc("AGV地标编码", ColumnDescDef.CODE);
    ColumnDesc AGV_POINT_NAME = new ColumnDesc("AGV地标名称", ColumnDescDef.NAME);
    /**
     * Only 0 and 1 are mapped, so any other point type has no label.
     */
    ColumnDesc AGV_POINT_TYPE = new ColumnDesc("地标类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "普通点");
        column.addMapValue(1, "空车点");
    });
    ColumnDesc IS_ASSIGN_AGV_TYPE = new ColumnDesc("指定AGV类型", ColumnDescDef.BOOL);
    //地标范围  0:通用1:仓储 2:生产
    ColumnDesc AGV_POINT_RANGE = new ColumnDesc("地标范围", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "通用");
        column.addMapValue(1, "仓储");
        column.addMapValue(2, "生产");
    });
    ColumnDesc AWAIT_POINT_CODE = new ColumnDesc("待命点地标编码", ColumnDescDef.CODE);
    ColumnDesc INOUT_TYPE = new ColumnDesc("上下料属性", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "上料端");
        column.addMapValue(2, "下料端");
    });
    ColumnDesc PACK_LPN = new ColumnDesc("容器LPN", ColumnDescDef.CODE);
    ColumnDesc BIND_WAY = new ColumnDesc("绑定途径", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "手动");
        column.addMapValue(2, "自动");
    });
    ColumnDesc RCS_TASK_CODE = new ColumnDesc("RCS任务编码", ColumnDescDef.CODE);
    ColumnDesc SWHSRC_TYPE = new ColumnDesc("单据来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "其它");
        column.addMapValue(1, "工单");
        column.addMapValue(2, "出库单");
        column.addMapValue(3, "盘点单");
        column.addMapValue(4, "申请单");
        column.addMapValue(5, "调拨单");
    });
    /**
     * INT64 rather than INT, unlike SEQ, so this sequence number has the 64-bit range.
     */
    ColumnDesc AGV_QUEUE_INC = new ColumnDesc("AGV队列序号", ColumnDescDef.INT64);
    //起始地标编码
    ColumnDesc BOF_POINT_CODE = new ColumnDesc("起始地标编码", ColumnDescDef.CODE);
    //起始产线编码
    ColumnDesc BOF_PL_CODE = new ColumnDesc("起始产线编码", ColumnDescDef.CODE);
    ColumnDesc BOF_PL_NAME = new ColumnDesc("起始产线名称", ColumnDescDef.NAME);
    ColumnDesc BOF_WP_CODE = new ColumnDesc("起始工序编码", ColumnDescDef.CODE);
    ColumnDesc BOF_WP_NAME = new ColumnDesc("起始工序名称", ColumnDescDef.NAME);
    ColumnDesc BOF_DEV_CODE = new ColumnDesc("起始设备编码", ColumnDescDef.CODE);
    ColumnDesc BOF_DEV_NAME = new ColumnDesc("起始设备名称", ColumnDescDef.NAME);
    ColumnDesc BOF_STORE_CODE = new ColumnDesc("起始仓库编码", ColumnDescDef.CODE);
    ColumnDesc BOF_STORE_NAME = new ColumnDesc("起始仓库名称", ColumnDescDef.NAME);
    ColumnDesc BOF_STORELOC_CODE = new ColumnDesc("起始储位编码", ColumnDescDef.CODE);
    ColumnDesc BOF_SWH_DEV_CODE = new ColumnDesc("起始仓储设备编码", ColumnDescDef.CODE);
    ColumnDesc BOF_SWH_ROADWAY_CODE = new ColumnDesc("起始仓储巷道编码", ColumnDescDef.CODE);
    ColumnDesc BOF_SWH_ROADWAY_NAME = new ColumnDesc("起始仓储巷道名称", ColumnDescDef.NAME);
    ColumnDesc BOF_PICKDESK_CODE = new ColumnDesc("起始拣选台编码", ColumnDescDef.CODE);
    ColumnDesc BOF_PICKDESK_NAME = new ColumnDesc("起始拣选台名称", ColumnDescDef.NAME);
    //终点地标编码
    ColumnDesc EOF_POINT_CODE = new ColumnDesc("终点地标编码", ColumnDescDef.CODE);
    //终点产线编码
    ColumnDesc EOF_PL_CODE = new ColumnDesc("终点产线编码", ColumnDescDef.CODE);
    //终点工序编码
    ColumnDesc EOF_WP_CODE = new ColumnDesc("终点工序编码", ColumnDescDef.CODE);
    //终点设备编码
    ColumnDesc EOF_DEV_CODE = new ColumnDesc("终点设备编码", ColumnDescDef.CODE);
    //终点仓库编码
    ColumnDesc EOF_STORE_CODE = new ColumnDesc("终点仓库编码", ColumnDescDef.CODE);
    //终点储位编码
    ColumnDesc EOF_STORELOC_CODE = new ColumnDesc("终点储位编码", ColumnDescDef.CODE);
    //终点仓储设备编码
    ColumnDesc EOF_SWH_DEV_CODE = new ColumnDesc("终点仓储设备编码", ColumnDescDef.CODE);
    //终点仓储巷道编码
    ColumnDesc EOF_SWH_ROADWAY_CODE = new ColumnDesc("终点仓储巷道编码", ColumnDescDef.CODE);
    //终点拣选台编码
    ColumnDesc EOF_PICKDESK_CODE = new ColumnDesc("终点拣选台编码", ColumnDescDef.CODE);
    //终点区域编码
    ColumnDesc EOF_AREA_CODE = new ColumnDesc("终点区域编码", ColumnDescDef.CODE);
    /**
     * SEND_STATUS has 0 as pending and 1 and 2 as the two outcomes of a send. It is a separate map
     * from QUEUE_STATUS, so the same number means different things in the two columns.
     */
    ColumnDesc SEND_STATUS = new ColumnDesc("请求状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "待请求");
        column.addMapValue(1, "发送成功");
        column.addMapValue(2, "发送失败");
    });
    //请求时间
    ColumnDesc SEND_DATE = new ColumnDesc("请求时间", ColumnDescDef.DATE);
    //仓储执行时间
    ColumnDesc EXEC_DATE = new ColumnDesc("仓储执行时间", ColumnDescDef.DATE);
    /**
     * Keys run from 0 to 23 with no gaps. Append a new type as 24 rather than inserting it in the
     * middle.
     */
    ColumnDesc IMS_TYPE = new ColumnDesc("IMS数据处理类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "无处理");
        column.addMapValue(1, "绑定储位");
        column.addMapValue(2, "解除绑定");
        column.addMapValue(3, "首套备料");
        column.addMapValue(4, "测试绑定储位");
        column.addMapValue(5, "测试解除绑定");
        column.addMapValue(6, "低位预警备料");
        column.addMapValue(7, "整工单备料");
        column.addMapValue(8, "异备");
        column.addMapValue(9, "非IMS工单备料");
        column.addMapValue(10, "生产补料申请单");
        column.addMapValue(11, "维修领料申请单");
        column.addMapValue(12, "其它出库单");
        column.addMapValue(13, "生产出库单");
        column.addMapValue(14, "不良品出库单");
        column.addMapValue(15, "供应商退货单");
        column.addMapValue(16, "报废申请单");
        column.addMapValue(17, "自定义出库单");
        column.addMapValue(18, "产品出货单");
        column.addMapValue(19, "返工工单备料");
        column.addMapValue(20, "波次集中拣货");
        column.addMapValue(21, "调拨单");
        column.addMapValue(22, "试产类工单备料");
        column.addMapValue(23, "盘点");
    });
    /**
     * Only 0 is the not-yet-processed state. Both 1 and 2 mean processing has ended.
     */
    ColumnDesc IMS_STATUS = new ColumnDesc("IMS数据处理状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "待处理");
        column.addMapValue(1, "正常完成");
        column.addMapValue(2, "处理异常");
    });
    /**
     * STR_MAX rather than REMARK, so the message can be longer than the remark columns.
     */
    ColumnDesc IMS_RE_MSG = new ColumnDesc("IMS数据处理信息", ColumnDescDef.STR_MAX);
    ColumnDesc IMS_DATE = new ColumnDesc("IMS数据处理时间", ColumnDescDef.DATE);
    ColumnDesc IMS_TIME = new ColumnDesc("IMS数据处理耗时（秒）", ColumnDescDef.QTY);
    /**
     * Keys 0 to 2 are in-progress stages and 3 is normal completion. Keys 4 to 8 are failure or
     * cancellation end states. Code that compares against these numbers depends on this layout.
     */
    ColumnDesc QUEUE_STATUS = new ColumnDesc("队列状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "待发送");
        column.addMapValue(1, "待执行");
        column.addMapValue(2, "待IMS处理");
        column.addMapValue(3, "正常完成");
        column.addMapValue(4, "发送失败");
        column.addMapValue(5, "执行失败");
        column.addMapValue(6, "IMS处理（同步）失败");
        column.addMapValue(7, "IMS处理（异步）失败");
        column.addMapValue(8, "取消执行");
    });
    /**
     * RCS task states use their own numbering from 1 to 7, with 7 as completion. They do not line
     * up with QUEUE_STATUS, so a value from one column cannot be read with the other's map.
     */
    ColumnDesc RCS_TASK_STATUS = new ColumnDesc("RCS任务状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "创建");
        column.addMapValue(2, "配送中");
        column.addMapValue(3, "配送到达");
        column.addMapValue(4, "取消");
        column.addMapValue(5, "异常");
        column.addMapValue(6, "强制终止");
        column.addMapValue(7, "完成");
    });
    //主容器LPN
    ColumnDesc MAIN_LPN = new ColumnDesc("主容器LPN", ColumnDescDef.CODE);
    ColumnDesc TASK_BOF_TIME = new ColumnDesc("任务开始时间", ColumnDescDef.DATE);
    ColumnDesc TASK_EOF_TIME = new ColumnDesc("任务结束时间", ColumnDescDef.DATE);
    ColumnDesc TASK_CANCEL_TIME = new ColumnDesc("任务取消时间", ColumnDescDef.DATE);
    ColumnDesc CANCEL_BY = new ColumnDesc("取消人", ColumnDescDef.CODE);
    ColumnDesc CANCEL_REASON = new ColumnDesc("取消原因", ColumnDescDef.REMARK);
    ColumnDesc ABORTED_REASON = new ColumnDesc("强制终止原因", ColumnDescDef.REMARK);
    /**
     * Measured in seconds like IMS_TIME. A cost of 3600 is one hour.
     */
    ColumnDesc TASK_TIME_COST = new ColumnDesc("任务耗时（秒）", ColumnDescDef.QTY);
    ColumnDesc RT_ROBOT_CODE = new ColumnDesc("机器人编码", ColumnDescDef.CODE);
    ColumnDesc TRANSPORT_MODE = new ColumnDesc("配送模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "点到点");
        column.addMapValue(2, "点到区");
    });
    ColumnDesc SEQ = new ColumnDesc("序号", ColumnDescDef.INT);
    //站点地标编码
    ColumnDesc SITE_POINT_CODE = new ColumnDesc("站点地标编码", ColumnDescDef.CODE);
    ColumnDesc SITE_POINT_NAME = new ColumnDesc("站点地标名称", ColumnDescDef.NAME);
    ColumnDesc SITE_AREA_CODE = new ColumnDesc("站点区域编码", ColumnDescDef.CODE);
    ColumnDesc SITE_AREA_NAME = new ColumnDesc("站点区域名称", ColumnDescDef.NAME);
    ColumnDesc SITE_ARRIVE_TIME = new ColumnDesc("站点到达时间", ColumnDescDef.DATE);

}
