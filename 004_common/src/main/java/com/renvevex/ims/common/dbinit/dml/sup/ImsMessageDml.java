/*
 * Registers the supplier module's display texts under string keys by calling the inherited add
 * method once per entry from the no-argument constructor, so every entry is in place as soon as an
 * instance exists. Two key families are used: "sup.msg.NNNN" for error, prompt and label texts,
 * and "column.*" for statistic column headings. Error templates start with a code such as
 * "SUP0001" that repeats the key's number and carry %s placeholders for the values named beside
 * them. The class is marked with the DbMetaData annotation and holds no state of its own beyond
 * what the base class keeps.
 */
package com.renvevex.ims.common.dbinit.dml.sup;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 *<P> 供应商模块消息表初始化类 </P>
 */
@DbMetaData
public class ImsMessageDml extends BaseImsMessageDml
{
    /**
     * All registration happens in this constructor, in key order, so adding or rewording a text
     * means adding or editing an add call here; keeping the "SUPnnnn" prefix equal to the key's
     * four digits keeps the shown code in step with the key.
     */
    public ImsMessageDml()
    {
        // Each %s is filled by position, so callers must pass arguments in the order the template
        // names them; here that is the supplier code first and the certification status second.
        super.add("sup.msg.0001", "SUP0001：供应商编码：%s 的认证状态为：%s，不能操作。");
        //供应商权限控制
        super.add("sup.msg.0002", "SUP0002：无供应商编码：%s 的操作权限。");
        //用户授权
        super.add("sup.msg.0003", "SUP0003：用户编码：%s 非供应商用户，不能操作。");
        // Entries without an "SUPnnnn" prefix and without placeholders, like this one, are plain
        // labels such as titles, button texts or scan prompts, not error templates.
        super.add("sup.msg.0004", "物料明细");
        //用户授权
        super.add("sup.msg.0005", "SUP0005：用户编码：%s 为供应商用户，不能操作。");
        super.add("sup.msg.0006", "未交货数量");
        super.add("sup.msg.0007", "接单");
        super.add("sup.msg.0008", "不接单");
        super.add("sup.msg.0009", "订单确认");
        super.add("sup.msg.0010", "订单撤销");
        //已撤销，不能操作
        super.add("sup.msg.0011", "SUP0011：采购单编码：%s 已撤销，不能操作。");
        super.add("sup.msg.0012", "箱号LPN明细");
        super.add("sup.msg.0013", "注册箱号个数");
        super.add("sup.msg.0014", "单箱数量");
        super.add("sup.msg.0015", "装箱");
        super.add("sup.msg.0016", "请扫描箱号");
        super.add("sup.msg.0017", "请扫描LPN");
        super.add("sup.msg.0018", "千克");
        super.add("sup.msg.0019", "箱号明细");
        super.add("sup.msg.0020", "装箱LPN明细");
        super.add("sup.msg.0021", "箱号注册明细");
        super.add("sup.msg.0022", "关箱");
        // Keys 0023 and 0024 label the automatic box-number generation and automatic box-label
        // printing options.
        super.add("sup.msg.0023", "自动生成箱号");
        super.add("sup.msg.0024", "自动打印箱号标签");
        //LPN物料编码与箱号已存在的物料编码不同
        super.add("sup.msg.0025", "SUP0025：LPN：%s 对应物料编码为：%s，与箱号物料编码：%s 不同，不能操作。");
        //LPN对应物料数量与自动关箱物料设置数量比较
        super.add("sup.msg.0026", "SUP0026：LPN：%s 的数量：%s 加已装箱物料数量：%s 超过自动关箱物料数量：%s，不能操作。");
        // Keys 0027, 0028, 0030 and 0034 report duplicates within one list or box: 0027 and 0028
        // for an LPN, 0030 for a box number, and 0034 for an LPN in the LPN detail.
        super.add("sup.msg.0027", "SUP0027：LPN：%s 在装箱LPN明细中重复。");
        super.add("sup.msg.0028", "SUP0028：LPN：%s 在箱号：%s 中重复。");
        super.add("sup.msg.0029", "LPN明细");
        super.add("sup.msg.0030", "SUP0030：箱号：%s 在箱号明细中重复。");
        //同一发货单号，箱号已存在
        super.add("sup.msg.0031", "SUP0031：箱号：%s 在发货单编码：%s 中重复。");
        super.add("sup.msg.0032", "SUP0032：箱号：%s 中的物料编码：%s 在发货单物料明细中未定义。");
        //发货明细单物料已超过最大供应数量
        super.add("sup.msg.0033", "SUP0033：物料编码：%s 的发货数量：%s 大于物料明细总数量：%s，不能操作。");
        //LPN码已重复注册
        super.add("sup.msg.0034", "SUP0034：LPN：%s 在LPN明细中重复。");
        // Keys 0035 and 0061 hold the same template text, an LPN repeated within a delivery note,
        // so a change to one should be weighed against the other.
        super.add("sup.msg.0035", "SUP0035：LPN：%s 在发货单编码：%s 中重复。");
        super.add("sup.msg.0036", "SUP0036：LPN：%s 对应物料编码：%s 在发货单物料明细中未定义。");
        super.add("sup.msg.0037", "装箱LPN明细为空，确实要关箱吗？");
        super.add("sup.msg.0038", "确实要注册箱号吗？");
        //发货单审核后操作
        super.add("sup.msg.0039", "SUP0039：发货单编码：%s 已审核，不能操作。");
        super.add("sup.msg.0040", "确认收货");
        // This template takes five values in order: delivery note code, purchase order code, line
        // number, shipped quantity and undelivered quantity.
        super.add("sup.msg.0041", "SUP0041：发货单编码：%s、采购单编码：%s、采购单序号：%s 的发货数量：%s 大于未交货数量：%s，不能操作。");
        super.add("sup.msg.0042", "SUP0042：发货单编码：%s、物料编码：%s 的箱号汇总数量：%s 与物料数量：%s 不相等，不能操作。");
        super.add("sup.msg.0043", "SUP0043：发货单编码：%s、物料编码：%s 的LPN汇总数量：%s 与物料数量：%s 不相等，不能操作。");
        //预约单审核后操作
        super.add("sup.msg.0044", "SUP0044：预约单编码：%s 已审核，不能操作。");
        super.add("sup.msg.0045", "SUP0045：发货单编码：%s 已存在预约单编码：%s 的明细中。");
        super.add("sup.msg.0046", "SUP0046：发货单编码：%s 未审核，不能操作。");
        // Keys 0047 and 0058 also share identical wording, a delivery note that has already been
        // confirmed as received.
        super.add("sup.msg.0047", "SUP0047：发货单编码：%s 已确认收货，不能操作。");
        super.add("sup.msg.0048", "SUP0048：发货单编码：%s 在预约单编码：%s 中重复。");
        super.add("sup.msg.0049", "SUP0049：预约单编码：%s 未审核，不能操作。");
        super.add("sup.msg.0050", "SUP0050：组织编码：%s、物料编码：%s、供应商编码：%s 在物料对照码明细中未定义。");
        //交期回复
        super.add("sup.msg.0051", "交期回复");
        super.add("sup.msg.0052", "SUP0052：装箱LPN明细必须为空。");
        super.add("sup.msg.0053", "SUP0053：发货单编码：%s 的物料明细不允许为空。");
        super.add("sup.msg.0054", "SUP0054：预约单编码：%s 的物料明细不允许为空。");
        super.add("sup.msg.0055", "SUP0055：物料编码：%s 的回复交货总数量：%s 大于物料数量：%s，不能操作。");
        // A generic confirmation whose single %s takes the name of the action being confirmed.
        super.add("sup.msg.0056", "确实要%s吗？");
        super.add("sup.msg.0057", "SUP0057：发货单编码：%s 已预约，不能操作。");
        super.add("sup.msg.0058", "SUP0058：发货单编码：%s 已确认收货，不能操作。");
        super.add("sup.msg.0059", "SUP0059：发货单编码：%s 未预约，不能操作。");
        // This label is for the supplier refusing to accept a purchase order, as the comment above
        // it says; key 0008 is a separate "do not accept" label.
        super.add("sup.msg.0060", "SUP0060：采购单编码：%s、采购单序号：%s 的物料数量不可超过未发货数量：%s 。");
        super.add("sup.msg.0061", "SUP0061：LPN：%s 在发货单编码：%s 中重复。");
        super.add("sup.msg.0062", "SUP0062：LPN：%s 已装入箱号：%s，不能操作。");
        super.add("sup.msg.0063", "SUP0063：箱号：%s 无装箱LPN，不能操作。");
        super.add("sup.msg.0064", "SUP0064：采购单编码：%s、采购单序号：%s 的物料编码为：%s，不能操作。");
        super.add("sup.msg.0065", "SUP0065：采购单编码：%s、采购单序号：%s 的退回数量：%s 超过已交货数量：%s，不能操作。");
        //验证正数
        super.add("sup.msg.0066", "SUP0066：%s ：%s 不正确，值必须大于零。");
        super.add("sup.msg.0067", "发货完成");
        //已打印箱号不可删除
        super.add("sup.msg.0068", "SUP0068：箱号：%s 已使用或已打印，不允许删除。");
        //第三方行号字符转数字类型
        super.add("sup.msg.0069", "SUP0069：第三方行号无法转换为数值类型，不能操作。");
        super.add("sup.msg.0070", "待使用LPN明细");
        super.add("sup.msg.0071", "SUP0071：已交货数量：%s 超过物料数量：%s，不能操作。");
        super.add("sup.msg.0072", "物料编码：%s 已扫描完成，总数量：%s。");
        super.add("sup.msg.0073", "发货单所有物料已扫描完成。");
        super.add("sup.msg.0074", "SUP0074：发货单编码：%s 的箱号明细不允许为空。");
        super.add("sup.msg.0075", "SUP0075：发货单编码：%s 的LPN明细不允许为空。");
        super.add("sup.msg.0076", "SUP0076：物料编码：%s 装箱总数量大于零，不能操作。");
        super.add("sup.msg.0077", "SUP0077：发货单编码：%s 的预约单编码：%s 未审核，不能操作。");
        super.add("sup.msg.0078", "SUP0078：物料编码：%s LPN总数量大于零，不能操作。");

        super.add("sup.msg.0079", "");
        super.add("sup.msg.0080", "");
        super.add("sup.msg.0081", "");
        super.add("sup.msg.0082", "");
        super.add("sup.msg.0083", "");
        super.add("sup.msg.0084", "");
        super.add("sup.msg.0085", "");

        //供应商对采购单拒绝接单操作
        super.add("sup.msg.0086", "拒绝接单");
        // Rejects an operation because of the receiving flow set on a receiving type, naming the
        // type code and then the flow.
        super.add("sup.msg.0087", "SUP0087：收料类型编码：%s 的收料流程为：%s，不能操作。");

        super.add("sup.msg.0088", "SUP0088：箱号：%s 在发货单编码：%s 中存在，不能操作。");
        super.add("sup.msg.0089", "SUP0089：LPN：%s 的供应商发货单编码：%s 未审核，不能操作。");
        super.add("sup.msg.0090", "SUP0090：LPN：%s 的供应商发货单编码：%s 未确认收货，不能操作。");
        //发货单未审核，不能执行其他操作
        super.add("sup.msg.0091", "SUP0091：供应商发货单编码：%s 未审核，不能操作。");
        //发货单未确认收货时，不能执行其他操作
        super.add("sup.msg.0092", "SUP0092：供应商发货单编码：%s 未确认收货，不能操作。");
        super.add("sup.msg.0093", "SUP0093：发货单编码：%s 物料编码：%s 的箱号明细不允许为空。");
        super.add("sup.msg.0094", "SUP0094：发货单编码：%s 物料编码：%s 的LPN明细不允许为空。");
        super.add("sup.msg.0095", "SUP0095：LPN：%s 已装箱号：%s，不能操作。");
        // Takes three values: the supplier management mode, the material code and that material's
        // supplier management mode.
        super.add("sup.msg.0096", "SUP0096：供应商管理模式为：%s 物料编码：%s 的供应商物料管理模式为：%s，不能操作。");
        super.add("sup.msg.0097", "SUP0097：供应商管理模式为：%s，不能操作。");

        //箱号统计列
        super.add("column.sup_box_reg_count", "箱号生成个数");
        super.add("column.sup_box_print_count", "箱号打印个数");
        super.add("column.sup_box_unprint_count", "箱号未打印个数");
        super.add("column.sup_box_asn_count", "已发箱个数");
        super.add("column.sup_box_noasn_count", "未发箱个数");
        super.add("column.sup_box_reg_qty", "LPN生成数量");
        super.add("column.sup_box_print_qty", "箱号打印数量");
        super.add("column.sup_box_unprint_qty", "箱号未打印数量");
        super.add("column.sup_box_asn_qty", "已发箱数量");
        super.add("column.sup_box_noasn_qty", "未发箱数量");

        //LPN统计列
        super.add("column.sup_lpn_reg_count", "LPN生成个数");
        super.add("column.sup_lpn_print_count", "LPN打印个数");
        super.add("column.sup_lpn_unprint_count", "LPN未打印个数");
        super.add("column.sup_inbox_count", "已装箱个数");
        super.add("column.sup_notinbox_count", "未装箱个数");
        super.add("column.sup_lpn_asn_count", "已发货个数");
        super.add("column.sup_lpn_noasn_count", "未发货个数");
        super.add("column.sup_lpn_asn_qty", "已发货数量");
        super.add("column.sup_lpn_noasn_qty", "未发货数量");
        super.add("column.sup_lpn_reg_qty", "LPN生成数量");
        super.add("column.sup_lpn_print_qty", "LPN打印数量");
        super.add("column.sup_lpn_unprint_qty", "LPN未打印数量");
        super.add("column.sup_inbox_qty", "已装箱数量");
        super.add("column.sup_notinbox_qty", "未装箱数量");
        super.add("column.sup_box_count", "箱数");
        super.add("column.sup_box_m_qty", "装箱数量");

        //供应商采购进度查看指标
        super.add("column.sup_ro_rate", "完成进度（%）");
        super.add("column.sup_not_ro_qty", "未交货数量");
        super.add("column.sup_po_m_qty", "采购数量");
        super.add("column.sup_po_count", "采购次数");
        super.add("column.sup_asn_count", "送货次数");
        super.add("column.sup_asn_reach_qty", "满足需求日期送货数量");
        super.add("column.sup_asn_noreach_qty", "不满足需求日期送货数量");
        super.add("column.sup_back_qty", "退货数量");
        super.add("column.sup_asn_reach_count", "满足需求日期送货次数");
        super.add("column.sup_asn_noreach_count", "不满足需求日期送货次数");
        super.add("column.sup_reach_rate", "达成率（%）");

        // These keys lack the "sup_" prefix yet carry the same labels as column.sup_box_count and
        // column.sup_box_m_qty, so both key forms resolve to the same heading text.
        super.add("column.box_count", "箱数");
        super.add("column.box_m_qty", "装箱数量");
    }
}
