package com.renvevex.ims.bs.util;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Column descriptors for transaction fields, added to those inherited from CoreColumnDescDef.
 * Interface fields are implicitly public, static and final. Each descriptor is therefore created
 * once, when the interface is initialized, and every user shares that one instance.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {

    /**
     * Code column whose stored values are the keys below. addMapValue pairs each key with the
     * label shown for it. Every key is a module prefix (BS, WMS, MES, QCS, EAM or MAS) plus a
     * four-digit number. Numbering is per prefix, so the same number appears under several
     * prefixes. Only the full key identifies a transaction type.
     */
    ColumnDesc TRX_TYPE =
            new ColumnDesc("交易类型", ColumnDescDef.CODE, column -> {       //交易类型
                // BS keys skip BS0038 and BS0058 to BS0061. A new key should be one not already
                // used anywhere in this lambda, because each key stands for exactly one
                // transaction type.
                column.addMapValue("BS0027", "盘点");
                column.addMapValue("BS0028", "盘盈");
                column.addMapValue("BS0029", "盘亏");
                column.addMapValue("BS0030", "良品调拨");
                column.addMapValue("BS0031", "良品调出");
                column.addMapValue("BS0032", "良品调入");
                column.addMapValue("BS0033", "不良品调拨");
                column.addMapValue("BS0034", "不良品调出");
                column.addMapValue("BS0035", "不良品调入");
                column.addMapValue("BS0036", "分拆入");
                column.addMapValue("BS0037", "分拆出");
                column.addMapValue("BS0039", "出库单出库");
                column.addMapValue("BS0040", "出库超领");
                column.addMapValue("BS0041", "出库取消");
                column.addMapValue("BS0042", "出库超退");
                column.addMapValue("BS0043", "其它出库");
                column.addMapValue("BS0044", "不良品出库");
                column.addMapValue("BS0045", "供应商退货");
                column.addMapValue("BS0046", "报废出库");
                column.addMapValue("BS0047", "报废调拨");
                column.addMapValue("BS0048", "报废调出");
                column.addMapValue("BS0049", "报废调入");

                column.addMapValue("BS0050", "退料");
                column.addMapValue("BS0051", "不良品退料");
                column.addMapValue("BS0052", "委外收料 ");
                column.addMapValue("BS0053", "委外收料确认");
                column.addMapValue("BS0054", "产品收料 ");
                column.addMapValue("BS0055", "产品收料确认");
                column.addMapValue("BS0056", "来料标本确认");


                column.addMapValue("BS0057", "工单关单");
                column.addMapValue("BS0062", "自定义出库");


                // WMS keys skip WMS0015, WMS0016 and WMS0027, which have no label here.
                column.addMapValue("WMS0001", "锡膏胶水出库");
                column.addMapValue("WMS0002", "锡膏胶水冷冻");
                column.addMapValue("WMS0003", "工单备料");
                column.addMapValue("WMS0004", "研发领料");
                column.addMapValue("WMS0005", "维修领料");
                column.addMapValue("WMS0006", "生产补料");
                column.addMapValue("WMS0007", "产品出货");
                column.addMapValue("WMS0008", "生成波次");
                column.addMapValue("WMS0009", "编辑波次");
                column.addMapValue("WMS0010", "波次拣货");
                column.addMapValue("WMS0011", "生产收料 ");
                column.addMapValue("WMS0012", "生产收料确认");
                column.addMapValue("WMS0013", "无关联ERP出库");

                column.addMapValue("WMS0014", "备料取消");


                column.addMapValue("WMS0017", "跨组织良品调拨");
                column.addMapValue("WMS0018", "跨组织良品调出");
                column.addMapValue("WMS0019", "跨组织良品调入");
                column.addMapValue("WMS0020", "跨组织不良品调拨");
                column.addMapValue("WMS0021", "跨组织不良品调出");
                column.addMapValue("WMS0022", "跨组织不良品调入");
                column.addMapValue("WMS0023", "工单超领");
                column.addMapValue("WMS0024", "未领料出库");
                column.addMapValue("WMS0025", "未领料备料");
                column.addMapValue("WMS0026", "仓库物料借用");
                column.addMapValue("WMS0028", "仓库借用物料归还");
                column.addMapValue("WMS0029", "仓库借用物料丢失");

                column.addMapValue("MES0001", "报生产数");
                column.addMapValue("MES0002", "排位表微调");
                column.addMapValue("MES0003", "工单需求变更");
                column.addMapValue("MES0004", "工单数量调整");
                column.addMapValue("MES0005", "工单入库申请");

                // QCS keys are grouped by inspection stage: incoming, overdue recheck, in-stock,
                // FQC, OQC, IQC and production inbound. Most stages split into good, defective and
                // scrap outcomes.
                column.addMapValue("QCS0001", "检验单质量状态");

                column.addMapValue("QCS0002", "EAM来料检验");
                column.addMapValue("QCS0003", "超期复检良品");
                column.addMapValue("QCS0004", "超期复检不良品");
                column.addMapValue("QCS0005", "超期复检报废品");

                column.addMapValue("QCS0006", "在库检验良品");
                column.addMapValue("QCS0007", "在库检验不良品");
                column.addMapValue("QCS0008", "在库检验报废品");


                column.addMapValue("QCS0009", "最终检验（FQC）良品");
                column.addMapValue("QCS0010", "最终检验（FQC）不良品");
                column.addMapValue("QCS0011", "最终检验（FQC）报废品");


                column.addMapValue("QCS0012", "出货检验（OQC）良品");
                column.addMapValue("QCS0013", "出货检验（OQC）不良品");
                column.addMapValue("QCS0014", "出货检验（OQC）报废品");

                column.addMapValue("QCS0015", "IQC合格品");
                column.addMapValue("QCS0016", "IQC不合格品");
                column.addMapValue("QCS0017", "IQC检验过程报废品");
                column.addMapValue("QCS0018", "IQC标本");
                column.addMapValue("QCS0019", "IQC MRB让步接受");
                column.addMapValue("QCS0020", "IQC MRB退供应商");
                column.addMapValue("QCS0021", "IQC MRB拒绝接受");
                column.addMapValue("QCS0022", "IQC MRB报废");
                column.addMapValue("QCS0023", "IQC MRB挑选（合格入库）");
                column.addMapValue("QCS0024", "IQC MRB挑选（不合格入库）");
                column.addMapValue("QCS0025", "IQC MRB挑选（不合格拒收）");
                column.addMapValue("QCS0026", "IQC MRB挑选（不合格退供应商）");
                column.addMapValue("QCS0027", "IQC MRB挑选（不合格报废）");


                column.addMapValue("QCS0028", "OQC MRB让步接受");
                column.addMapValue("QCS0029", "OQC MRB拒绝接受");
                column.addMapValue("QCS0030", "OQC MRB报废");
                column.addMapValue("QCS0031", "OQC MRB维修");
                column.addMapValue("QCS0032", "OQC MRB返工");
                column.addMapValue("QCS0033", "OQC MRB挑选（合格）");
                column.addMapValue("QCS0034", "OQC MRB挑选（维修）");
                column.addMapValue("QCS0035", "OQC MRB挑选（返工）");
                column.addMapValue("QCS0036", "OQC MRB挑选（报废）");


                column.addMapValue("QCS0037", "FQC MRB让步接受");
                column.addMapValue("QCS0038", "FQC MRB拒绝接受");
                column.addMapValue("QCS0039", "FQC MRB报废");
                column.addMapValue("QCS0040", "FQC MRB维修");
                column.addMapValue("QCS0041", "FQC MRB返工");
                column.addMapValue("QCS0042", "FQC MRB挑选（合格）");
                column.addMapValue("QCS0043", "FQC MRB挑选（维修）");
                column.addMapValue("QCS0044", "FQC MRB挑选（返工）");
                column.addMapValue("QCS0045", "FQC MRB挑选（报废）");


                // QCS numbering jumps from QCS0045 to QCS0054, so QCS0046 to QCS0053 get no label
                // in this column.
                column.addMapValue("QCS0054", "生产入库检验合格品");
                column.addMapValue("QCS0055", "生产入库检验不合格品");
                column.addMapValue("QCS0056", "生产入库检验过程报废品");
                column.addMapValue("QCS0057", "生产入库检验 MRB让步接受");
                column.addMapValue("QCS0058", "生产入库检验 MRB报废");
                column.addMapValue("QCS0059", "生产入库检验 MRB挑选(合格入库)");
                column.addMapValue("QCS0060", "生产入库检验 MRB挑选(不合格入库)");
                column.addMapValue("QCS0061", "生产入库检验 MRB挑选(不合格报废)");

                // EAM keys run without gaps from EAM0001 to EAM0048. They cover equipment, tooling
                // and spare parts.
                column.addMapValue("EAM0001", "设备采购入库");
                column.addMapValue("EAM0002", "工装采购入库");
                column.addMapValue("EAM0003", "备件采购入库");
                column.addMapValue("EAM0004", "工装出库");
                column.addMapValue("EAM0005", "备件出库");
                column.addMapValue("EAM0006", "工装调拨");
                column.addMapValue("EAM0007", "备件调拨");
                column.addMapValue("EAM0008", "工装报废");
                column.addMapValue("EAM0009", "备件报废");
                column.addMapValue("EAM0010", "设备报废");
                column.addMapValue("EAM0011", "设备调拨");
                column.addMapValue("EAM0012", "设备调出");
                column.addMapValue("EAM0013", "设备调入");
                column.addMapValue("EAM0014", "工装调出");
                column.addMapValue("EAM0015", "工装调入");
                column.addMapValue("EAM0016", "备件调出");
                column.addMapValue("EAM0017", "备件调入");
                column.addMapValue("EAM0018", "工装外部送修");
                column.addMapValue("EAM0019", "备件外部送修");
                column.addMapValue("EAM0020", "设备外部送修");

                column.addMapValue("EAM0021", "工装外部送修完成");
                column.addMapValue("EAM0022", "备件外部送修完成");
                column.addMapValue("EAM0023", "设备外部送修完成");
                column.addMapValue("EAM0024", "设备外部校准");
                column.addMapValue("EAM0025", "工装外部校准");
                column.addMapValue("EAM0026", "设备外部校准完成");
                column.addMapValue("EAM0027", "工装外部校准完成");

                column.addMapValue("EAM0028", "设备退库");
                column.addMapValue("EAM0029", "工装退库");
                column.addMapValue("EAM0030", "备件退库");
                column.addMapValue("EAM0031", "工装领用");
                column.addMapValue("EAM0032", "备件领用");
                column.addMapValue("EAM0033", "设备退货");
                column.addMapValue("EAM0034", "工装退货");
                column.addMapValue("EAM0035", "备件退货");
                column.addMapValue("EAM0036", "设备内部校准");
                column.addMapValue("EAM0037", "工装内部校准");
                column.addMapValue("EAM0038", "设备内部校准完成");
                column.addMapValue("EAM0039", "工装内部校准完成");
                column.addMapValue("EAM0040", "设备盘点");
                column.addMapValue("EAM0041", "设备盘盈");
                column.addMapValue("EAM0042", "设备盘亏");
                column.addMapValue("EAM0043", "工装盘点");
                column.addMapValue("EAM0044", "工装盘盈");
                column.addMapValue("EAM0045", "工装盘亏");
                column.addMapValue("EAM0046", "备件盘点");
                column.addMapValue("EAM0047", "备件盘盈");
                column.addMapValue("EAM0048", "备件盘亏");

                // MAS keys skip MAS0002, MAS0006 and MAS0019 to MAS0022.
                column.addMapValue("MAS0001", "形态转换");
                column.addMapValue("MAS0003", "产品拆卸");
                column.addMapValue("MAS0004", "盛具借出");
                column.addMapValue("MAS0005", "盛具归还");
                column.addMapValue("MAS0007", "工序委外收料");
                column.addMapValue("MAS0008", "工序委外发料");
                column.addMapValue("MAS0009", "工序委外退料");
                // MAS0011 is registered before MAS0010. Each key is still added exactly once.
                column.addMapValue("MAS0011", "工序委外退料冲销");
                column.addMapValue("MAS0010", "工序委外收料确认");
                column.addMapValue("MAS0012", "盛具转运");
                column.addMapValue("MAS0013", "盛具转出");
                column.addMapValue("MAS0014", "盛具转入");
                column.addMapValue("MAS0015", "盛具入库");
                column.addMapValue("MAS0016", "盛具报废");
                column.addMapValue("MAS0017", "拆卸出");
                column.addMapValue("MAS0018", "拆卸入");
                column.addMapValue("MAS0023", "新增工单委外单");
                column.addMapValue("MAS0024", "关闭工单委外单");
            }
            );

    ColumnDesc TRX_DATE =
            new ColumnDesc("交易时间", ColumnDescDef.DATE);

    /**
     * TRX_BY and TRX_NAME are CODE columns built without a value map, unlike TRX_TYPE.
     */
    ColumnDesc TRX_BY =
            new ColumnDesc("交易人", ColumnDescDef.CODE);

    ColumnDesc TRX_NAME =
            new ColumnDesc("交易人名称", ColumnDescDef.CODE);
}
