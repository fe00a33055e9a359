package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Event-code column definition for this module; implementing or referencing it exposes EVT_CODE
 * alongside the inherited core column descriptions. Fields here are implicitly public static
 * final, so each is one shared instance.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {
    /**
     * A CODE-typed column labelled 事件编码 whose lambda registers each event code with its display
     * label. The field is not a compile-time constant, so the first read of EVT_CODE triggers
     * initialisation of this interface and builds the whole map once. Keys follow the pattern EVT_
     * plus a group prefix plus a zero-padded number. The padding width differs per group, so a new
     * key must copy its own group's width rather than any other group's.
     */
    static final ColumnDesc EVT_CODE = new ColumnDesc("事件编码", ColumnDescDef.CODE, c -> {
        c.addMapValue("EVT_BS00001", "收料入库");
        c.addMapValue("EVT_BS00002", "储位绑定");
        c.addMapValue("EVT_BS00003", "盘点");
        c.addMapValue("EVT_BS00004", "良品调拨单");
        c.addMapValue("EVT_BS00005", "不良品调拨");
        c.addMapValue("EVT_BS00006", "储位调整");
        c.addMapValue("EVT_BS00007", "超期复检");
        c.addMapValue("EVT_BS00008", "在库分拆");
        c.addMapValue("EVT_BS00009", "工单关单");
        c.addMapValue("EVT_BS00010", "计划数量调整");
        c.addMapValue("EVT_BS00011", "工单取消");
        c.addMapValue("EVT_BS00012", "工单删除");
        c.addMapValue("EVT_BS00013", "工单调整");
        // EVT_BS00014 and EVT_BS00023 both carry the label 工单合并. Mapping a label back to a code
        // cannot tell them apart, so only the code identifies the event.
        c.addMapValue("EVT_BS00014", "工单合并");
        c.addMapValue("EVT_BS00015", "工单分拆");
        c.addMapValue("EVT_BS00016", "生产计划下达");
        c.addMapValue("EVT_BS00017", "生产计划修改");
        c.addMapValue("EVT_BS00018", "生产计划删除");
        c.addMapValue("EVT_BS00019", "生产计划取消");
        c.addMapValue("EVT_BS00020", "报生产数");
        c.addMapValue("EVT_BS00021", "主计划调整");
        c.addMapValue("EVT_BS00022", "主计划删除");
        c.addMapValue("EVT_BS00023", "工单合并");
        c.addMapValue("EVT_BS00024", "解除合并");
        c.addMapValue("EVT_BS00025", "工位变更");
        c.addMapValue("EVT_BS00026", "预占");
        c.addMapValue("EVT_BS00027", "取消预占");
        c.addMapValue("EVT_BS00028", "主计划下达");
        c.addMapValue("EVT_BS00029", "主计划分拆");
        c.addMapValue("EVT_BS00030", "单据关闭");
        c.addMapValue("EVT_BS00031", "单据退单");
        c.addMapValue("EVT_BS00032", "排产预占");
        c.addMapValue("EVT_BS00033", "取消排产预占");
        c.addMapValue("EVT_BS00034", "单据提交");
        c.addMapValue("EVT_BS00035", "单据审核");
        c.addMapValue("EVT_BS00036", "产线计划排程");
        c.addMapValue("EVT_BS00037", "工序计划排程");

        // WMS
        c.addMapValue("EVT_WMS00001", "开始回温");
        c.addMapValue("EVT_WMS00002", "回温结束");
        c.addMapValue("EVT_WMS00003", "开始搅拌");
        c.addMapValue("EVT_WMS00004", "搅拌结束");
        c.addMapValue("EVT_WMS00005", "粘力测试");
        c.addMapValue("EVT_WMS00006", "锡膏/胶水领用");
        c.addMapValue("EVT_WMS00007", "锡膏/胶水用毕");
        c.addMapValue("EVT_WMS00008", "锡膏/胶水归还");
        c.addMapValue("EVT_WMS00009", "锡膏/胶水冷冻");
        c.addMapValue("EVT_WMS00010", "湿敏元器件拆封");
        c.addMapValue("EVT_WMS00011", "湿敏元器件封包");
        c.addMapValue("EVT_WMS00012", "湿敏元器件放入恒温恒湿箱");
        c.addMapValue("EVT_WMS00013", "湿敏元器件拿出恒温恒湿箱");
        c.addMapValue("EVT_WMS00014", "湿敏元器件烘烤");
        c.addMapValue("EVT_WMS00015", "湿敏元器件暴露时间清零");
        c.addMapValue("EVT_WMS00016", "生产出库");
        c.addMapValue("EVT_WMS00017", "其它出库");
        c.addMapValue("EVT_WMS00018", "不良品出库");
        c.addMapValue("EVT_WMS00019", "供应商退货");
        c.addMapValue("EVT_WMS00020", "报废出库");
        c.addMapValue("EVT_WMS00021", "报废调拨");
        c.addMapValue("EVT_WMS00022", "波次拣货");
        c.addMapValue("EVT_WMS00023", "出库品质确认");
        c.addMapValue("EVT_WMS00024", "出库取消");
        c.addMapValue("EVT_WMS00025", "单据类退料入库");
        c.addMapValue("EVT_WMS00026", "单据类不良品退料入库");
        c.addMapValue("EVT_WMS00027", "调拨领料");
        c.addMapValue("EVT_WMS00028", "首套料备料");
        c.addMapValue("EVT_WMS00029", "低位预警备料");
        c.addMapValue("EVT_WMS00030", "异备");
        c.addMapValue("EVT_WMS00031", "整工单备料");
        c.addMapValue("EVT_WMS00032", "非IMS类备料");
        c.addMapValue("EVT_WMS00033", "返工类备料");
        c.addMapValue("EVT_WMS00034", "研发领料");
        c.addMapValue("EVT_WMS00035", "维修领料");
        c.addMapValue("EVT_WMS00036", "生产补料");
        c.addMapValue("EVT_WMS00037", "产品出货");
        c.addMapValue("EVT_WMS00038", "包装");
        c.addMapValue("EVT_WMS00039", "拆包");
        c.addMapValue("EVT_WMS00040", "FIFO变更");
        c.addMapValue("EVT_WMS00041", "锁定");
        c.addMapValue("EVT_WMS00042", "解锁");
        c.addMapValue("EVT_WMS00043", "出库单报实际数");
        c.addMapValue("EVT_WMS00044", "领料");
        c.addMapValue("EVT_WMS00045", "SKU变更");
        c.addMapValue("EVT_WMS00046", "自定义出库");
        c.addMapValue("EVT_WMS00047", "退料品质确认");
        c.addMapValue("EVT_WMS00048", "补打LPN");
        c.addMapValue("EVT_WMS00049", "工单退料入库");
        c.addMapValue("EVT_WMS00050", "无关联ERP出库");
        c.addMapValue("EVT_WMS00051", "储位解绑");
        c.addMapValue("EVT_WMS00052", "备料取消");
        c.addMapValue("EVT_WMS00053", "在库序列LPN合并");
        c.addMapValue("EVT_WMS00054", "湿敏元器件品质确认");
        c.addMapValue("EVT_WMS00055", "出库送检");
        c.addMapValue("EVT_WMS00056", "退料送检");
        c.addMapValue("EVT_WMS00057", "不良品退料确认");
        c.addMapValue("EVT_WMS00058", "波次出库拣选");
        c.addMapValue("EVT_WMS00059", "智能仓储解锁");
        c.addMapValue("EVT_WMS00060", "工单不良品退料入库");
        // WMS numbering jumps from 00060 to 00062 and later from 00065 to 00067. The next free
        // number therefore cannot be derived from the entry count: 66 entries end at 00068.
        c.addMapValue("EVT_WMS00062", "组合物料分拆");
        c.addMapValue("EVT_WMS00063", "试产类备料");
        c.addMapValue("EVT_WMS00064", "在库品质确认");
        c.addMapValue("EVT_WMS00065", "在库超期品质确认");
        c.addMapValue("EVT_WMS00067", "仓库物料借用");
        c.addMapValue("EVT_WMS00068", "仓库借用物料归还");

        // MES
        c.addMapValue("EVT_MES00001", "供料器绑定");
        c.addMapValue("EVT_MES00002", "供料器解绑");
        c.addMapValue("EVT_MES00003", "SMT类首套上料");
        c.addMapValue("EVT_MES00004", "SMT类接料");
        c.addMapValue("EVT_MES00005", "SMT类非在产首套上料");
        c.addMapValue("EVT_MES00006", "用毕处理");
        c.addMapValue("EVT_MES00007", "在线分拆");
        c.addMapValue("EVT_MES00008", "在线LPN合并");
        c.addMapValue("EVT_MES00009", "排位表微调");
        c.addMapValue("EVT_MES00010", "需求变更");
        c.addMapValue("EVT_MES00011", "程序校验");
        c.addMapValue("EVT_MES00012", "取消程序校验");
        c.addMapValue("EVT_MES00013", "投产");
        c.addMapValue("EVT_MES00014", "转产");
        c.addMapValue("EVT_MES00015", "锡膏校验");
        c.addMapValue("EVT_MES00016", "部分LPN借料");
        c.addMapValue("EVT_MES00017", "整LPN借料");
        c.addMapValue("EVT_MES00018", "设置预转产");
        c.addMapValue("EVT_MES00019", "取消预转产");
        c.addMapValue("EVT_MES00020", "下料");
        c.addMapValue("EVT_MES00021", "SMT类手贴料上料");
        c.addMapValue("EVT_MES00022", "SMT类Tray上料");
        c.addMapValue("EVT_MES00023", "SMT类PCB上料");
        c.addMapValue("EVT_MES00024", "SMT类辅材上料");
        c.addMapValue("EVT_MES00025", "在线物料清点");
        c.addMapValue("EVT_MES00026", "工单换线");
        c.addMapValue("EVT_MES00027", "通用类上料");
        c.addMapValue("EVT_MES00028", "上料品质确认");
        c.addMapValue("EVT_MES00029", "在线盘点");
        c.addMapValue("EVT_MES00030", "工单工位更换");
        c.addMapValue("EVT_MES00031", "混合LPN分拆");
        c.addMapValue("EVT_MES00032", "首套自动上料");
        c.addMapValue("EVT_MES00033", "程序切换");
        c.addMapValue("EVT_MES00034", "工单物料转移");
        c.addMapValue("EVT_MES00035", "生产退料确认");
        c.addMapValue("EVT_MES00036", "栈板绑定");
        c.addMapValue("EVT_MES00037", "栈板解绑");
        c.addMapValue("EVT_MES00038", "共用物料清点");
        c.addMapValue("EVT_MES00039", "智能供料器首套上料确认");
        c.addMapValue("EVT_MES00040", "设备投产");
        c.addMapValue("EVT_MES00041", "设备转产");
        c.addMapValue("EVT_MES00042", "设备取消转产");

        // After 00042 the MES keys resume at 00045. After 00050 they resume at 00055.
        c.addMapValue("EVT_MES00045", "通用类简易料号防错");
        c.addMapValue("EVT_MES00046", "生产原材料注册");
        c.addMapValue("EVT_MES00047", "生成复用LPN");
        c.addMapValue("EVT_MES00048", "物料借料");
        c.addMapValue("EVT_MES00049", "在线物料位置绑定");
        c.addMapValue("EVT_MES00050", "在线物料位置解绑");
        c.addMapValue("EVT_MES00055", "第三方系统TRAY盘绑定");
        c.addMapValue("EVT_MES00056", "第三方系统TRAY盘解绑");

        // EAM
        c.addMapValue("EVT_EAM000001", "刮刀上线");
        c.addMapValue("EVT_EAM000002", "刮刀下线");
        c.addMapValue("EVT_EAM000003", "钢网上线");
        c.addMapValue("EVT_EAM000004", "钢网下线");
        c.addMapValue("EVT_EAM000005", "设备采购入库");
        c.addMapValue("EVT_EAM000006", "工装采购入库");
        c.addMapValue("EVT_EAM000007", "备件采购入库");
        c.addMapValue("EVT_EAM000008", "工装领用");
        c.addMapValue("EVT_EAM000009", "备件领用");
        c.addMapValue("EVT_EAM000010", "工装出库");
        c.addMapValue("EVT_EAM000011", "备件出库");
        c.addMapValue("EVT_EAM000012", "工装调拨");
        c.addMapValue("EVT_EAM000013", "备件调拨");
        c.addMapValue("EVT_EAM000014", "工装报废");
        c.addMapValue("EVT_EAM000015", "备件报废");
        c.addMapValue("EVT_EAM000016", "设备报废");
        c.addMapValue("EVT_EAM000017", "ECN变更");
        c.addMapValue("EVT_EAM000018", "设备日点检");
        c.addMapValue("EVT_EAM000019", "设备保养");
        c.addMapValue("EVT_EAM000020", "工装日点检");
        c.addMapValue("EVT_EAM000021", "工装保养");
        c.addMapValue("EVT_EAM000022", "备件点检");
        c.addMapValue("EVT_EAM000023", "备件保养");
        c.addMapValue("EVT_EAM000024", "维修指派");
        c.addMapValue("EVT_EAM000025", "维修转派");
        c.addMapValue("EVT_EAM000026", "维修接收");
        c.addMapValue("EVT_EAM000027", "开始维修");
        c.addMapValue("EVT_EAM000028", "维修待评分");
        c.addMapValue("EVT_EAM000029", "工装上线");
        c.addMapValue("EVT_EAM000030", "工装下线");
        c.addMapValue("EVT_EAM000031", "备件上线");
        c.addMapValue("EVT_EAM000032", "备件下线");
        c.addMapValue("EVT_EAM000033", "工装归还");
        c.addMapValue("EVT_EAM000034", "备件归还");
        c.addMapValue("EVT_EAM000035", "EAM入库送检");
        c.addMapValue("EVT_EAM000036", "EAM领用前送检");
        c.addMapValue("EVT_EAM000037", "设备小时点检");
        c.addMapValue("EVT_EAM000038", "设备盘点");
        c.addMapValue("EVT_EAM000039", "工装盘点");
        c.addMapValue("EVT_EAM000040", "备件盘点");

        // QCS
        c.addMapValue("EVT_QCS000001", "在库物料送检");
        c.addMapValue("EVT_QCS000002", "超期物料送检");
        c.addMapValue("EVT_QCS000003", "全局红牌启用");
        c.addMapValue("EVT_QCS000004", "全局红牌解除");
        c.addMapValue("EVT_QCS000005", "局部红牌启用");
        c.addMapValue("EVT_QCS000006", "局部红牌解除");
        c.addMapValue("EVT_QCS000007", "全局红牌放行生效");
        c.addMapValue("EVT_QCS000008", "全局红牌放行失效");
        c.addMapValue("EVT_QCS000009", "局部红牌放行生效");
        c.addMapValue("EVT_QCS000010", "局部红牌放行失效");
        c.addMapValue("EVT_QCS000010", "局部红牌放行失效");
        c.addMapValue("EVT_QCS000010", "局部红牌放行失效");
        c.addMapValue("EVT_QCS000011", "延长保质期申请");
        c.addMapValue("EVT_QCS000012", "检验单分拆");
        c.addMapValue("EVT_QCS000013", "MRB评审单分拆");
        c.addMapValue("EVT_QCS000014", "来料检验审核");
        c.addMapValue("EVT_QCS000015", "来料检验MRB审核");
        c.addMapValue("EVT_QCS000016", "超期复检审核");
        c.addMapValue("EVT_QCS000017", "在库检验审核");
        c.addMapValue("EVT_QCS000018", "首件检验审核");
        c.addMapValue("EVT_QCS000019", "首件检验确认");
        c.addMapValue("EVT_QCS000020", "末件检验审核");
        c.addMapValue("EVT_QCS000021", "制程巡检审核");
        c.addMapValue("EVT_QCS000022", "制程巡检确认");
        c.addMapValue("EVT_QCS000023", "最终检验审核");
        c.addMapValue("EVT_QCS000024", "最终检验MRB审核");
        c.addMapValue("EVT_QCS000025", "出货检验审核");
        c.addMapValue("EVT_QCS000026", "出货检验MRB审核");
        c.addMapValue("EVT_QCS000027", "上料检验审核");
        c.addMapValue("EVT_QCS000028", "退料检验审核");
        c.addMapValue("EVT_QCS000029", "出库检验审核");
        c.addMapValue("EVT_QCS000030", "工序过程检验审核");
        c.addMapValue("EVT_QCS000031", "工序过程检验MRB审核");
        c.addMapValue("EVT_QCS000032", "超期复检MRB审核");
        c.addMapValue("EVT_QCS000033", "在库检验MRB审核");
        c.addMapValue("EVT_QCS000034", "生产入库检验审核");
        c.addMapValue("EVT_QCS000035", "生产入库检验MRB审核");
        //采购单接单 采购单拒绝接单 采购单确认 采购单撤销 发货单审核 发货单退单 发货单确认收货 预约单审核 预约单退单 发货完成
        c.addMapValue("EVT_SUP000001", "采购单接单");
        c.addMapValue("EVT_SUP000002", "采购单拒绝接单");
        c.addMapValue("EVT_SUP000003", "采购单确认");
        c.addMapValue("EVT_SUP000004", "采购单撤销");
        c.addMapValue("EVT_SUP000005", "发货单审核");
        c.addMapValue("EVT_SUP000006", "发货单退单");
        c.addMapValue("EVT_SUP000007", "发货单确认收货");
        c.addMapValue("EVT_SUP000008", "预约单审核");
        c.addMapValue("EVT_SUP000009", "预约单退单");
        c.addMapValue("EVT_SUP000010", "发货完成");
        //形态转换  盛具借出  盛具归还  工单委外发料  工单委外收料  工序委外发料  工序委外退料  工序委外收料确认  工序委外退料冲销  盛具转运  盛具转出  盛具转入  盛具入库  盛具报废  拆卸出  拆卸入  派工确认  派工调整  派工分拆入  派工分拆出  新增工序委外单  差缺确认
        c.addMapValue("EVT_MAS0001", "形态转换");
        c.addMapValue("EVT_MAS0004", "盛具借出");
        c.addMapValue("EVT_MAS0005", "盛具归还");
        c.addMapValue("EVT_MAS0006", "工单委外发料");
        c.addMapValue("EVT_MAS0007", "工单委外收料");
        c.addMapValue("EVT_MAS0008", "工序委外发料");
        c.addMapValue("EVT_MAS0009", "工序委外退料");
        c.addMapValue("EVT_MAS0010", "工序委外收料确认");
        c.addMapValue("EVT_MAS0011", "工序委外退料冲销");
        c.addMapValue("EVT_MAS0012", "盛具转运");
        c.addMapValue("EVT_MAS0013", "盛具转出");
        c.addMapValue("EVT_MAS0014", "盛具转入");
        c.addMapValue("EVT_MAS0015", "盛具入库");
        c.addMapValue("EVT_MAS0016", "盛具报废");

        // 拆卸出 and 拆卸入 form a pair: one direction out, one direction in.
        c.addMapValue("EVT_MAS0017", "拆卸出");
        c.addMapValue("EVT_MAS0018", "拆卸入");

        // The four dispatch events run from 0019 to 0022. 派工分拆入 and 派工分拆出 form a pair: one
        // direction in, one direction out.
        c.addMapValue("EVT_MAS0019", "派工确认");
        c.addMapValue("EVT_MAS0020", "派工调整");
        c.addMapValue("EVT_MAS0021", "派工分拆入");
        c.addMapValue("EVT_MAS0022", "派工分拆出");

        c.addMapValue("EVT_MAS0023", "新增工序委外单");
        c.addMapValue("EVT_MAS0024", "差缺确认");

        // PCB类
        // 原材料上机 原材料下机 工单锁定 工单解锁 原材料接收
        c.addMapValue("EVT_PCB00008", "原材料上机");
        c.addMapValue("EVT_PCB00009", "原材料下机");
        c.addMapValue("EVT_PCB00012", "工单锁定");
        c.addMapValue("EVT_PCB00013", "工单解锁");
        c.addMapValue("EVT_PCB00014", "原材料接收");
    });

}
