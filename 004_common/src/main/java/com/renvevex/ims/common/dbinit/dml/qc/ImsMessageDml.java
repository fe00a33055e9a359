/*
 * Registers the quality-control module's localized texts, both user-facing messages and column
 * headers, as key and Chinese text pairs. Every entry is added in the constructor through the
 * inherited add method, one call per key, so creating an instance performs the whole registration.
 * Message keys take the form "qc.msg." plus four digits, and column header keys take the form
 * "column." plus a column name. Many message texts contain %s placeholders, which a caller must
 * fill with arguments in the order the text expects. Error texts usually start with "QC" followed
 * by the same four digits as their key, which links a code shown to a user back to its key.
 */
package com.renvevex.ims.common.dbinit.dml.qc;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * Declares no fields of its own and relies on BaseImsMessageDml for the add method and for
 * whatever happens to the registered pairs afterwards.
 */
@DbMetaData
public class ImsMessageDml extends BaseImsMessageDml {
    /**
     * The only work happens in this constructor body. Keys are added in source order. The key
     * numbering skips some values, such as 0029, 0200 and 0677, so code elsewhere must not assume
     * the keys run without gaps.
     */
    public ImsMessageDml() {
        // Plain labels such as this one carry no "QC" code prefix. Only texts that report a rule
        // violation or a blocked action carry the prefix that matches their key number.
        add("qc.msg.0001", "初始化");
        // Takes two positional arguments: the lower bound that was entered, then the value it
        // should have had. For example, if the previous row's upper bound is 10 and this row
        // starts at 12, the arguments are 12 and 11, because the expected lower bound is the
        // previous upper bound plus 1.
        add("qc.msg.0002", "QC0002：开箱标准明细箱数下限: %s 不正确，应该为上一行的箱数上限加1：%s。");
        add("qc.msg.0003", "开箱标准明细");
        // Takes one argument, the previous row's upper bound. The rule here is strict: a lower
        // bound equal to that value is reported.
        add("qc.msg.0004", "QC0004：箱数下限必须大于上一行明细的箱数上限: %s。");
        // Takes three arguments: the value, then the minimum, then the maximum. The square
        // brackets on both sides show that both limits are inclusive.
        add("qc.msg.0005", "QC0005：箱数上限：%s，值超出范围[%s ~ %s]");
        // Differs from 0005 in its opening parenthesis, which marks the minimum as exclusive and
        // the maximum as inclusive. With limits 0 and 5, a value of 0 falls outside the range and
        // a value of 5 falls inside it.
        add("qc.msg.0006", "QC0006：开箱数量：%s，值超出范围（%s ~ %s]。");
        add("qc.msg.0007", "QC0007：开箱标准明细 不允许为空。");
        // Has no placeholders, so it can be shown without any formatting arguments.
        add("qc.msg.0008", "QC0008：检验水平为K法/F法/K+F法时，测试类型必须为：指定值。");
        add("qc.msg.0009", "检验分类明细");
        add("qc.msg.0010", "物料检验标准明细");
        // Takes four arguments as two pairs, each made of an item code followed by its sampling
        // scheme type. The two pairs describe the two items whose scheme types may not appear
        // together.
        add("qc.msg.0011", "QC0011：检验项目编码： %s 的抽样方案类型为：%s，与检验项目编码：%s 的抽样方案类型为：%s，两种方案类型不允许同时出现。");
        add("qc.msg.0012", "更新");
        add("qc.msg.0013", "更新全部");
        add("qc.msg.0014", "检验分类明细导入");
        add("qc.msg.0015", "物料检验标准附件");
        add("qc.msg.0016", "检验单数据");
        add("qc.msg.0017", "物料检验标准明细导入");
        add("qc.msg.0018", "物料供应商检验基础明细");
        add("qc.msg.0019", "产品客户检验基础明细");
        add("qc.msg.0020", "同步");
        // Asks for exactly one uppercase letter from A to Z, which is the form a sample size code
        // letter takes in the sampling tables below.
        add("qc.msg.0021", "QC0021：请输入大写字母A~Z的任意一个。");
        // Takes two arguments, a field label and the rejected value. The accepted forms are a down
        // arrow, an up arrow, or two adjacent natural numbers separated by a space, such as "1 2".
        // 0023 states the same adjacency rule for AC and RE values.
        add("qc.msg.0022", "QC0022：%s 的值：%s 不正确，请输入↓或↑或用空格隔开的两个相邻的自然数。");
        add("qc.msg.0023", "QC0023：AC、RE值必须是两个相邻的自然数。");
        // Takes a field label and a value, and reports that the same code letter value already
        // appears on another row.
        add("qc.msg.0024", "QC0024：%s 的值：%s 与其它行字码的值重复。");
        add("qc.msg.0025", "QC0025：起始值：%s 必须小于结束值：%s 。");
        add("qc.msg.0026", "QC0026：%s 的值：%s 不正确，正确格式为*或者正整数。");
        // 0025, 0027 and 0028 together describe a chain of intervals. Each start value must be
        // below its own end value, intervals must not overlap, and each start value must be the
        // previous end value plus 1. For example, after a row ending at 50 the next row must start
        // at 51.
        add("qc.msg.0027", "QC0027：起始：%s、结束：%s 与其它行的区间重叠。");
        add("qc.msg.0028", "QC0028：起始的值：%s 不正确，正确值为上一行结束的值+1。");
        // Entries 0030 to 0043 are display names for sampling tables. The first three table
        // families each come in a normal, tightened and reduced variant, followed by counting and
        // measuring tables, their K-method and F-method parameter tables, and a zero-defect table.
        add("qc.msg.0030", "105e抽样表-正常");
        add("qc.msg.0031", "105e抽样表-加严");
        add("qc.msg.0032", "105e抽样表-放宽");
        add("qc.msg.0033", "2828抽样表-正常");
        add("qc.msg.0034", "2828抽样表-加严");
        add("qc.msg.0035", "2828抽样表-放宽");
        add("qc.msg.0036", "9015抽样表-正常");
        add("qc.msg.0037", "9015抽样表-加严");
        add("qc.msg.0038", "9015抽样表-放宽");
        add("qc.msg.0039", "1916计数型抽样表");
        add("qc.msg.0040", "1916计量型抽样表");
        add("qc.msg.0041", "1916计量型K法参数");
        add("qc.msg.0042", "1916计量型F法参数");
        add("qc.msg.0043", "零缺陷抽样表");
        // 0044 and 0045 each take one code and report that a sync was refused because the record
        // has no detail lines.
        add("qc.msg.0044", "QC0044：物料编码：%s 无物料检验标准明细项，不能同步。");
        add("qc.msg.0045", "QC0045：检验分类编码：%s 无检验分类明细项，不能同步。");
        add("qc.msg.0046", "检验项目");
        add("qc.msg.0047", "检验项目导入");
        add("qc.msg.0048", "IQC检验信息");
        add("qc.msg.0049", "FQC检验信息");
        add("qc.msg.0050", "OQC检验信息");
        add("qc.msg.0051", "巡检、首件检验信息");
        add("qc.msg.0052", "其它信息");
        add("qc.msg.0053", "检验标准必须符合如下规则");
        // One string built from several literals joined with +. Each literal ends in \n, including
        // the last, so the result has one rule per line. It describes the inspection standard
        // grammar: an operator, a number and an optional unit (for example ">=8m"), discrete lists
        // in brackets, ranges written with ~, half-open ranges, and lists mixed with ranges.
        add("qc.msg.0054", "检验标准必须符合如下规则： 运算符+数值+单位，其中单位可不填。\n" +
                "具体规则如下：\n" +
                "常规范围表示：=x、>x、>=x、<x、<=x、±x、±x%，如：>8、>=8m；\n" +
                "散列值：任意括号中的值[x1,x2,x3…Xn]，如：[4,6m,8kg]；\n" +
                "范围：从x到y：[x~y]，如：[0~8]、[5kg~8]、[7cm~80cm]；\n" +
                "不包含范围：(x~y]或[x~y)，如：(0~8]、(0~8mm]；\n" +
                "散列与范围合并：[x1,x2,x3…Xn,y1~y5,y7~y9]，如：[1,1.5,5kg~6kg]。\n" +
                "当检验水平为k法/f法/k+f法时，检验标准必须是某个区间，不允许为散列。\n" +
                "当检验水平为f法时，检验标准必须是有最大值最小值的区间；\n");
        // A guard shown when an action runs with no rows checked. 0064 is the opposite guard,
        // shown when more than one row is checked for inspection.
        add("qc.msg.0055", "至少要勾选一条记录才允许操作。");
        add("qc.msg.0056", "合格");
        add("qc.msg.0057", "不合格");
        // A confirmation question rather than an error, so it has no code prefix. Its single
        // argument is the target value that the checked rows of the general test type will be
        // changed to. 0638 asks the same question without limiting it to checked rows.
        add("qc.msg.0058", "确实要把测试类型为：一般 的勾选行的检验项，批量修改为：%s 吗？");
        add("qc.msg.0059", "全部合格");
        add("qc.msg.0060", "全部不合格");
        add("qc.msg.0061", "检验");
        add("qc.msg.0062", "检验明细");
        add("qc.msg.0063", "条码明细");
        add("qc.msg.0064", "不支持勾选多行数据同时检验。");
        add("qc.msg.0065", "检验项目检验");
        add("qc.msg.0066", "QC0066：%s 在条码明细中未定义。");
        add("qc.msg.0067", "QC0067：%s 明细，不允许为空。");
        add("qc.msg.0068", "检验单LPN明细");
        add("qc.msg.0069", "QC0069：样本量字码未定义。");
        // Entries 0069 to 0074 report sampling lookups that found no matching record, one for each
        // scheme family. 0071 also names the code letter that failed to match.
        add("qc.msg.0070", "QC0070：送检数量在105E类抽样方案中找不到匹配的记录。");
        add("qc.msg.0071", "QC0071：字码：%s 在105E类抽样方案中找不到匹配的记录。");
        add("qc.msg.0072", "QC0072：零缺陷抽样方案未定义。");
        add("qc.msg.0073", "QC0073：送检数量在零缺陷抽样方案中找不到匹配的记录。");
        add("qc.msg.0074", "QC0074：送检数量在1916类抽样方案中找不到匹配的记录。");
        add("qc.msg.0075", "QC0075：物料检验标准明细不允许为空。");
        add("qc.msg.0076", "QC0076：检验单LPN明细不允许为空。");
        // Takes an LPN and the code of the inspection order that already submitted it, in that
        // order.
        add("qc.msg.0077", "QC0077：LPN：%s 已被检验单：%s 送检，不能操作。");
        add("qc.msg.0078", "QC0078：检验单编码：%s 启用了抽样控制，但未完成抽样，不能开始检验。");
        add("qc.msg.0079", "QC0079：物料编码：%s 的物料检验标准明细为空，不能送检。");
        add("qc.msg.0080", "QC0080：检验单编码：%s 的LPN明细为空，不能送检。");
        add("qc.msg.0081", "QC0081：开箱标准明细必须有箱数下限为1的记录。");
        add("qc.msg.0082", "");
        add("qc.msg.0083", "QC0083：新LPN：%s 在检验单LPN明细中重复。");
        // 0084 and 0147 both require the new split quantity to be strictly less than the original
        // quantity: with an original quantity of 10, the largest allowed split is 9. 0690 only
        // forbids a split larger than the original, and 0608 compares the split against the scrap
        // quantity instead.
        add("qc.msg.0084", "QC0084：新LPN的数量不能大于等于原LPN的数量。");
        add("qc.msg.0085", "QC0085：原LPN已经进行过分拆，不能操作。");
        // 0086 and 0087 end in a comma and carry no code prefix, and 0088 and 0089 supply only a
        // closing instruction, so these four read as sentence pieces rather than whole messages.
        add("qc.msg.0086", "字码的值：%s 不正确，");
        add("qc.msg.0087", "的值：%s 不正确，");
        add("qc.msg.0088", "请输入正整数。");
        add("qc.msg.0089", "请输入大于零的数字。");
        add("qc.msg.0090", "分拆LPN");
        add("qc.msg.0091", "QC0091：只有在检验单状态为已检并且选择的LPN不合格的情况下才允许分拆。");
        add("qc.msg.0092", "扫描LPN查找检验单");
        add("qc.msg.0093", "开始抽样");
        add("qc.msg.0094", "查看已抽样LPN");
        add("qc.msg.0095", "QC0095：LPN：%s 无法找到待检的检验单。");
        add("qc.msg.0096", "QC0096：LPN：%s 同时存在于其它待检验的检验单：%s 中，数据异常，请联系管理员。");
        add("qc.msg.0097", "开箱数量 / 未开箱数量");
        add("qc.msg.0098", "请扫描抽样LPN二维码 #");
        add("qc.msg.0099", "QC0099：LPN：%s 在检验单编码：%s 中未定义。");
        add("qc.msg.0100", "LPN：%s 已抽样，确实要重新抽样吗？");
        // A general range message with four arguments: a field label, the value, the minimum and
        // the maximum. Both limits are inclusive, as in 0005.
        add("qc.msg.0101", "QC0101：%s : %s 不正确，值超出范围[ %s ~ %s ]。");
        add("qc.msg.0102", "最少抽样数量 / 未抽样数量");
        add("qc.msg.0103", "检验单编码：%s 已抽样完成。");
        add("qc.msg.0104", "已取样数");
        add("qc.msg.0105", "查看样本取样LPN");
        add("qc.msg.0106", "请扫描标本取样LPN二维码 #");
        add("qc.msg.0107", "LPN：%s 已标本取样，确实要重新取样吗？");
        add("qc.msg.0108", "超期状态");
        add("qc.msg.0109", "剩余超期天数");
        add("qc.msg.0110", "已超期");
        add("qc.msg.0111", "预超期");
        // 0108 to 0112 and 0413 give the expiry status column title and its state names: overdue,
        // about to be overdue, normal and pending scrap.
        add("qc.msg.0112", "正常");
        add("qc.msg.0113", "QC0113：勾选中包含多个仓库（或多种物料），请分开勾选送检。");
        // Takes four arguments in this order: warehouse code, material code, row count and
        // quantity. It follows 0113, which refuses a selection that mixes warehouses or materials.
        add("qc.msg.0114", "确实要将仓库编码：%s、物料编码：%s、行数：%s、数量：%s 的物料进行送检吗？");
        add("qc.msg.0115", "QC0115：检验单编码：%s 已审核，不能操作。");
        add("qc.msg.0116", "QC0116：MRB评审单编码：%s 已审核，不能操作。");
        add("qc.msg.0117", "QC0117：MRB评审单已挑选完成，不能操作。");
        add("qc.msg.0118", "QC0118：MRB评审单编码：%s 挑选未完成，不能操作。");
        add("qc.msg.0119", "QC0119：MRB评审单无挑选记录，不能操作。");
        add("qc.msg.0120", "确实要结束挑选吗？");
        add("qc.msg.0121", "扫描挑选");
        add("qc.msg.0122", "挑选");
        add("qc.msg.0123", "已挑选LPN明细");
        add("qc.msg.0124", "未挑选LPN明细");
        add("qc.msg.0125", "结束挑选");
        add("qc.msg.0126", "QC0126：收料送检推送的检验单无法退单。");
        add("qc.msg.0127", "巡线单明细");
        add("qc.msg.0128", "是否将新LPN：%s 放入外层LPN：%s 之中？");
        add("qc.msg.0129", "QC0129：物料编码：%s 的物料检验基础不允许为空。");
        add("qc.msg.0130", "删除上次测试数据");
        add("qc.msg.0131", "结果");
        add("qc.msg.0132", "测试完成");
        add("qc.msg.0133", "自动跳转到下个检验项");
        // 0150, 0151 and 0152 are pieces for counting phrases: "第" plus a number plus "个" reads as
        // "the 3rd item" when the number is 3, and "第" plus a number plus "次测试" reads as "the 3rd
        // test".
        add("qc.msg.0134", "删除检验项全部测试数据");
        add("qc.msg.0135", "数据");
        add("qc.msg.0136", "标签信息");
        add("qc.msg.0137", "测试信息");
        add("qc.msg.0138", "LPN明细");
        add("qc.msg.0139", "确实要删除检验项全部测试数据吗？");
        add("qc.msg.0140", "确实要删除上次测试数据吗？");
        add("qc.msg.0141", "检验单中检验过程明细不存在。");
        add("qc.msg.0142", "LPN：%s 在检验单LPN明细中未定义。");
        add("qc.msg.0143", "请输入现象描述/测试结果");
        add("qc.msg.0144", "LPN：%s 已检验完成，请更换下一个LPN。");
        add("qc.msg.0145", "分拆");
        add("qc.msg.0146", "报废数量不能大于当前LPN的数量。");
        add("qc.msg.0147", "QC0147：新分拆数量：%s 不能大于等于原数量：%s 。");
        add("qc.msg.0148", "个数");
        add("qc.msg.0149", "测试次数");
        add("qc.msg.0150", "第");
        add("qc.msg.0151", "个");
        add("qc.msg.0152", "次测试");
        add("qc.msg.0153", "需测试");
        add("qc.msg.0154", "已测试");
        add("qc.msg.0155", "未测试");
        add("qc.msg.0156", "重新选择");
        // Has no placeholders and reports that every LPN on the current order has a sample
        // quantity below zero, leaving nothing to act on.
        add("qc.msg.0157", "当前检验单下的所有LPN的抽样数量皆小于零,无数据可操作");
        add("qc.msg.0158", "原LPN");
        add("qc.msg.0159", "原数量");
        add("qc.msg.0160", "新LPN");
        add("qc.msg.0161", "新分拆数量");
        add("qc.msg.0162", "QC0162：抽样数不能为零。");
        add("qc.msg.0163", "QC0163：LPN：%s 在LPN明细中重复。");
        add("qc.msg.0164", "扫描挑选");
        add("qc.msg.0165", "请扫描挑选的LPN");
        add("qc.msg.0166", "QC0166：LPN: %s 已挑选, 不能操作。");
        add("qc.msg.0167", "QC0167：LPN: %s 在MRB评审单: %s 中未定义。");
        // Takes four arguments: organization code, material code, sub-material code and, last, the
        // name of the missing setting that is reported as undefined.
        add("qc.msg.0168", "QC0168：组织编码：%s、物料编码：%s 的组合子物料编码：%s 的%s未定义。");
        add("qc.msg.0169", "QC0169：检验项目编码：%s 的测试类型为：指定值，不能操作。");
        add("qc.msg.0170", "修改报废数");
        add("qc.msg.0171", "组合子物料模块");
        add("qc.msg.0172", "请选择不良处置方式");
        add("qc.msg.0173", "检验单编码：%s 为免检单，确实要检验为不合格吗？");
        add("qc.msg.0174", "检验单: %s 为免检，检验结果为: 不合格, 确实要审核吗？");
        add("qc.msg.0175", "加载检验项目");
        add("qc.msg.0176", "QC0176：抽样数量：%s 与其它行：%s 的抽样数量重复。");
        add("qc.msg.0177", "QC0177：抽样数量的值：%s 必须大于等于上一行抽样数量的值：%s。");
        add("qc.msg.0178", "QC0178：非手动建单的检验单不允许退单。");
        add("qc.msg.0179", "QC0179：LPN：%s 在首件检验确认单：%s 中待确认，不能操作。");
        add("qc.msg.0180", "QC0180：物料编码：%s 未维护物料检验基础的检验项目。");
        add("qc.msg.0181", "检验单编码：%s 的检验状态为：%s，确实要覆盖吗？");
        add("qc.msg.0182", "QC0182：组织编码：%s、物料编码：%s 在物料检验基础中未启用。");
        add("qc.msg.0183", "QC0183：组织编码：%s、物料编码：%s 的%s未定义。");
        // 0184 and 0686 report the same rule, that test results may not all be equal. 0686 adds
        // the inspection item code as a new first argument, so every later argument moves one
        // place to the right compared with 0184.
        add("qc.msg.0184", "QC0184：抽样方案编码：%s 的检验标准为：%s，测试结果不能全部相等。");
        add("qc.msg.0185", "QC0185：新LPN：%s 已使用，不能操作。");
        add("qc.msg.0186", "QC0186：LPN：%s 已入库，不能操作。");
        add("qc.msg.0187", "QC0187：新LPN：%s 的物料编码：%s 与原LPN：%s 的物料编码：%s 不一致，不能操作。");
        add("qc.msg.0188", "QC0188：新LPN：%s 指定SKU编码：%s 与原LPN：%s 的SKU编码：%s 不一致，不能操作。");
        add("qc.msg.0189", "QC0189：新LPN：%s 指定生产批次：%s 与原LPN：%s 的生产批次：%s 不一致，不能操作。");
        add("qc.msg.0190", "QC0190：LPN：%s 在MRB评审单：%s 中未定义。");
        add("qc.msg.0191", "QC0191：LPN：%s 已挑选，不能操作。");
        add("qc.msg.0192", "QC0192：结束值：%s 必须大于起始值：%s 。");
        add("qc.msg.0193", "QC0193：物料编码：%s 的物料检验基础在组织编码：%s 中未定义。");
        add("qc.msg.0194", "QC0194：LPN：%s 为外层LPN，不能操作。");
        add("qc.msg.0195", "QC0195：生产批次：%s 已检验完成，请更换下一个生产批次。");
        add("qc.msg.0196", "QC0196：物料编码：%s 的物料检验基础在组织编码：%s 中未启用。");
        add("qc.msg.0197", "QC0197：物料编码：%s 未维护物料供应商检验基础。");
        add("qc.msg.0198", "QC0198：物料编码：%s 未维护物料客户检验基础。");
        add("qc.msg.0199", "QC0199：物料编码：%s 加严放宽规则未维护完整。");
        // Takes the patrol frequency name and limits the plan value to one decimal place, which
        // matches the hours rule described in 0452.
        add("qc.msg.0201", "星期一");
        // Takes six arguments as three label and value pairs, where each label is joined directly
        // to the text that follows it, as in 0305, which uses four arguments in the same pattern.
        add("qc.msg.0202", "星期二");
        add("qc.msg.0203", "星期三");
        add("qc.msg.0204", "星期四");
        add("qc.msg.0205", "星期五");
        // The weekday names under keys ending 0201 to 0207 run from Monday to Sunday, the same
        // Monday-first order that 0452 gives for weekly values 1 to 7, so a weekly value of 3
        // lines up with key 0203.
        add("qc.msg.0206", "星期六");
        add("qc.msg.0207", "星期日");
        add("qc.msg.0208", "QC0208：检验单编码：%s 已审核，不能操作。");
        add("qc.msg.0209", "QC0209：延长保质期申请单编码：%s 已审核，不能操作。");
        add("qc.msg.0210", "延长保质期LPN明细");
        add("qc.msg.0211", "QC0211：LPN/批次：%s 的在库记录不存在。");
        add("qc.msg.0212", "LPN/批次");
        add("qc.msg.0213", "库存明细列表");
        add("qc.msg.0214", "QC0214：LPN/批次：%s 过期日期为空，无需延长保质期。");
        add("qc.msg.0215", "请选择物料编码数据。");
        add("qc.msg.0216", "QC0216：当巡线频率为：%s 时，计划日期只允许输入一位小数。");
        add("qc.msg.0217", "QC0217：%s：%s 的%s：%s 的%s为：%s，不能操作。");
        add("qc.msg.0218", "QC0218：检验单编码：%s、物料编码：%s 开箱抽样控制已启用，开箱方式编码不允许为空。");
        add("qc.msg.0219", "QC0219：送检数量：%s 与检验单LPN明细数量：%s 不相等，不能操作。");
        add("qc.msg.0220", "QC0220：有不良分拆数量的检验单不能再次检验。");
        add("qc.msg.0221", "QC0221：新分拆数量：%s 不能大于缺陷数：%s 。");
        add("qc.msg.0222", "LPN：%s 不是抽样的LPN，请更换已抽样的LPN。");
        add("qc.msg.0223", "QC0223：产品编码：%s 的%s未定义。");
        add("qc.msg.0224", "制程巡检明细");
        add("qc.msg.0225", "按工单生成检验单");
        add("qc.msg.0226", "按工序生成检验单");
        add("qc.msg.0227", "QC0227：检验单不存在，请先生成检验单。");
        add("qc.msg.0228", "检验单编码：%s 的检验总结果为：%s，确实要操作吗？");
        add("qc.msg.0229", "QC0229：已检项跟检验单待检明细项不符，请刷新数据再操作。");
        add("qc.msg.0230", "操作成功，工单编码：%s 所有检验项完成。");
        add("qc.msg.0231", "QC0231：检验单编码：%s 无检验项可检，不能操作。");
        add("qc.msg.0232", "检验总结果");
        add("qc.msg.0233", "检验过程");
        add("qc.msg.0234", "QC0234：检验单编码：%s 的状态为：已确认，不能操作。");
        add("qc.msg.0235", "制程巡检确认");
        add("qc.msg.0236", "确认");
        add("qc.msg.0237", "QC0237：%s：%s 过期日期为空，无需延长保质期。");
        add("qc.msg.0238", "QC0238：延长保质期申请单编码：%s 的延长保质期LPN明细不允许为空。");
        add("qc.msg.0239", "删除记录有存在容器中，对应容器中的所有记录确认一同删除吗？");
        add("qc.msg.0240", "检验结果与确认结果不一致，确实要操作吗？");
        add("qc.msg.0241", "检验项目明细");
        add("qc.msg.0242", "检验过程明细");
        add("qc.msg.0243", "检验单批次明细");
        add("qc.msg.0244", "物料检验标准附件");
        add("qc.msg.0245", "检验单附件");
        add("qc.msg.0246", "检验单");
        add("qc.msg.0247", "首件检验确认");
        // An input example showing star ratings: filled stars before the semicolon and hollow
        // stars after it, with the levels separated by slashes.
        add("qc.msg.0248", "示例：★/★★/★★★/★★★★/★★★★;☆/☆☆/☆☆☆/☆☆☆☆/☆☆☆☆☆");
        add("qc.msg.0249", "总批数");
        add("qc.msg.0250", "不合格批数");
        add("qc.msg.0251", "合格率（%）");
        add("qc.msg.0252", "确实要将物料编码：%s 最新检验项目同步到该物料编码所有未检验完成的检验单中吗？");
        add("qc.msg.0253", "QC0253：抽样方案编码：%s 的抽样方案类型：%s 的检验水平为：%s，不能操作。");
        add("qc.msg.0254", "物料检验加严放宽明细导入");
        add("qc.msg.0255", "物料检验加严放宽明细");
        add("qc.msg.0256", "延长保质期LPN明细导入");
        add("qc.msg.0257", "QC0257：检验结果为未知，不能操作。");
        // Keys from 0301 upward cover patrol orders. In 0303 and 0304 the first argument sits
        // directly before "编码" with no space, so passing "巡线单" produces "巡线单编码".
        add("qc.msg.0301", "巡线单");
        add("qc.msg.0302", "巡线单明细");
        add("qc.msg.0303", "QC0303：%s编码：%s 已审核，不允许删除。");
        add("qc.msg.0304", "QC0304：%s编码：%s 无明细记录，不能操作。");
        add("qc.msg.0305", "QC0305：%s：%s 的%s为：%s，不能操作。");
        add("qc.msg.0306", "确实要审核巡线单：%s 吗？");
        add("qc.msg.0307", "QC0307：巡线单编码：%s 已审核，不能操作。");
        add("qc.msg.0308", "QC0308：巡线单编码：%s 的%s不允许为空。");
        add("qc.msg.0309", "QC0309：巡线单编码：%s 的巡线单明细为空，不能操作。");
        add("qc.msg.0310", "巡线单编码：%s 巡检不合格项：");
        add("qc.msg.0311", "巡检项目编码：%s，巡检项目名称：%s");
        add("qc.msg.0312", "QC0312：检验单编码：%s 的送检来源单据编码未定义。");
        add("qc.msg.0313", "QC0313：检验单编码：%s 的条码明细不允许为空。");
        // Takes four arguments: order code, order quantity, stock code and stock quantity. It
        // reports that the two quantities differ.
        add("qc.msg.0314", "QC0314：检验单编码：%s 的数量：%s 与非ID备件库存代码：%s 的库存数量：%s 不相等，不能操作。");
        add("qc.msg.0401", "QC0401：检验单编码：%s 为免检，不能操作。");
        add("qc.msg.0402", "QC0402：检验单编码：%s 已审核，不能操作。");
        add("qc.msg.0403", "QC0403：抽样LPN：%s 为外层LPN，包含多个内层LPN，请直接扫描内层LPN。");
        add("qc.msg.0404", "");
        add("qc.msg.0405", "抽样LPN");
        add("qc.msg.0406", "");
        add("qc.msg.0407", "最少抽样数 / 未抽样数");
        add("qc.msg.0408", "超期复检提前时间（天）");
        add("qc.msg.0409", "送检");
        add("qc.msg.0410", "QC0410：标本取样数过大，将导致检验单无法满足抽样数量：%s，不能操作。");
        add("qc.msg.0411", "QC0411：标本取样数过大，将导致LPN：%s 的数量小于开箱抽样数量：%s，不能操作。");
        add("qc.msg.0412", "QC0412：开箱方式编码：%s 的开箱标准明细范围未包含检验单的包装个数：%s。");
        add("qc.msg.0413", "待报废");
        add("qc.msg.0414", "QC0414：物料编码：%s 超期状态为：待报废，不能操作。");
        add("qc.msg.0415", "QC0415：LPN：%s 超期状态为：待报废，不能操作。");
        add("qc.msg.0416", "QC0416：物料编码：%s、生产批次：%s 的超期状态为：待报废，不能操作。");
        add("qc.msg.0417", "QC0417：标本取样数量：%s 不正确，值必须小于等于抽样后的最大剩余数量：%s。");
        add("qc.msg.0418", "QC0418：检验单编码：%s 启用了抽样控制，请先完成抽样。");
        add("qc.msg.0419", "QC0419：物料编码：%s 的保质期方案未定义。");
        add("qc.msg.0420", "QC0420：检验单编码：%s 已存在MRB评审单，不能操作。");
        add("qc.msg.0421", "QC0421：物料编码：%s 达到最大超期复检次数：%s，不能操作。");
        add("qc.msg.0451", "检验单编码：%s 制程巡检不合格。");
        // Uses <br/> markup rather than \n for line breaks. Weekly values run from 1 to 7, monthly
        // values from 1 to 31, and hourly intervals are at most 24 with one decimal place.
        add("qc.msg.0452", "当巡线频率值为'每周'时，值为1~7，分别表示星期一~星期日； <br/>当巡线频率值为'每月'时，值为1~31，分别表示1号~31号；<br/> 当巡线频率值为'每班间隔小时'时，值为小于等于24的数值（支持一位小数）。");
        add("qc.msg.0453", "QC0453：产品编码：%s 的制程巡检项未维护工序编码，不能操作。");
        add("qc.msg.0454", "选工单");
        add("qc.msg.0455", "检验");
        add("qc.msg.0456", "FQC统计图");
        add("qc.msg.0457", "IQC统计图");
        add("qc.msg.0458", "OQC统计图");
        add("qc.msg.0459", "检验单统计");
        add("qc.msg.0460", "时间分段");
        add("qc.msg.0461", "标签采集");
        add("qc.msg.0462", "采集完成");
        add("qc.msg.0463", "QC0463：标签：%s 在工单编码：%s 中未定义。");
        add("qc.msg.0464", "QC0464：标签编码：%s 在巡检工序编码：%s 中未过站，不能操作。");
        add("qc.msg.0465", "已采集标签");
        add("qc.msg.0466", "QC0466：标签编码：%s 正在检验单编码：%s 中检验，不能操作。");
        add("qc.msg.0467", "QC0467：标签编码：%s 已采集过，不能操作。");
        add("qc.msg.0468", "QC0468：组织编码：%s 、物料编码：%s 在物料检验基础中未启用。");
        add("qc.msg.0469", "QC0469：组织编码：%s 、物料编码：%s 在物料检验基础中未启用巡检。");
        add("qc.msg.0470", "QC0470：物料编码：%s，制程巡检项维护的工序编码不在工单：%s 的工艺路线中，不能操作。");
        add("qc.msg.0471", "QC0471：巡检触发方式为：%s 时，是制程巡检项的检验项目编码：%s，巡检间隔生产时间（小时）不能为空。");
        add("qc.msg.0472", "自动跳转下个待检项");
        // Contains %%, which Java's format syntax turns into a single literal % when the text is
        // formatted. Its one argument is the first-article inspection dimension.
        add("qc.msg.0473", "QC0473：首件检验维度为：%s，首检产出上限数量、首检产出上限比例（%%）、首检产出上限时间（分钟）必须有一项大于零。");
        add("qc.msg.0474", "QC0474：首件检验维度为：%s，首检产出上限时间（分钟）必须大于零。");
        add("qc.msg.0475", "QC0475：首件检验维度为：%s，%s的值必须等于零。");
        add("qc.msg.0476", "QC0476：物料编码：%s 的加严放宽范围为：%s，物料加严放宽明细发起类型为：%s 不允许为空。");
        add("qc.msg.0477", "QC0477：检验单编码：%s 内无测试类型为：一般 的检验项目，不能操作。");
        add("qc.msg.0478", "删除多余附件");
        add("qc.msg.0501", "QC0501：当是工序过程检验时，检验类型编码不允许为空。");
        add("qc.msg.0502", "QC0502：当是工序过程检验时，工序编码不允许为空。");
        add("qc.msg.0503", "QC0503：当非工序过程检时，检验类型编码必须为空。");
        add("qc.msg.0504", "QC0504：当检验特殊分类为：%s 时检验顺序值必须大于0。");
        add("qc.msg.0505", "QC0505：检验顺序：%s 与检验类型编码：%s 的检验顺序重复。");
        add("qc.msg.0506", "检验单权限用户明细");
        add("qc.msg.0507", "QC0507：组织编码：%s 的委外检验类型已存在。");
        add("qc.msg.0508", "QC0508：检验特殊分类：%s 在组织编码：%s 中已存在。");
        add("qc.msg.0509", "QC0509：当检验特殊分类为：%s 检验顺序值必须等于0。");
        add("qc.msg.0510", "QC0510：为制程检验项，%s 不允许为空。");
        add("qc.msg.0511", "QC0511：不为首件检验、末件检验、制程巡检、工序制程检验项，%s 必须为空。");
        add("qc.msg.0512", "MRB审核权限用户明细");
        add("qc.msg.0513", "QC0513：当是工序过程检验时，%s 不允许为空。");
        add("qc.msg.0514", "QC0514：当不是工序过程检验时，%s 必须为空。");
        add("qc.msg.0515", "QC0515：MRB评审单编码：%s 的MRB评审结果为：未知，不能操作。");
        add("qc.msg.0601", "QC0601：物料编码：%s 的管理方式为：%s，不能操作。");
        add("qc.msg.0602", "QC0602：标签编码：%s 所属工单编码为：%s 与界面值不一致。");
        add("qc.msg.0603", "QC0603：新生产批次：%s 在注册表中未定义。");
        add("qc.msg.0604", "QC0604：新生产批次：%s 已使用，不能操作。");
        add("qc.msg.0605", "QC0605：新生产批次：%s 的物料编码：%s 与原生产批次：%s 的物料编码：%s 不一致，不能操作。");
        add("qc.msg.0606", "QC0606：新生产批次：%s 的组织编码为：%s，不能操作。");
        add("qc.msg.0607", "QC0607：新生产批次：%s 指定SKU编码：%s 与原生产批次：%s 的SKU编码：%s 不一致，不能操作。");
        add("qc.msg.0608", "QC0608：新LPN的数量不能大于原LPN的报废数量。");
        add("qc.msg.0609", "不良品分拆");
        add("qc.msg.0610", "报废数量分拆");
        add("qc.msg.0611", "QC0611：只有在检验单状态为已检并且选择的LPN存在报废数的情况下才允许分拆。");
        add("qc.msg.0612", "QC0612：物料编码：%s，加严放宽范围包含：%s，但发起类型为：%s 的物料检验加严放宽明细未定义。");
        add("qc.msg.0613", "QC0613：新分拆出来的记录不能再次进行分拆。");
        add("qc.msg.0614", "QC0614：LPN：%s为容器，不能操作。");
        add("qc.msg.0615", "QC0615：新LPN：%s 在注册表中未定义。");
        add("qc.msg.0616", "QC0616：新LPN：%s 的供应商编码：%s 与原LPN：%s 的供应商编码：%s 不一致，不能操作。");
        add("qc.msg.0617", "QC0617：新LPN：%s 的制造商编码：%s 与原LPN：%s 的制造商编码：%s 不一致，不能操作。");
        add("qc.msg.0618", "QC0618：新LPN：%s 的客户编码：%s 与原LPN：%s 的客户编码：%s 不一致，不能操作。");
        add("qc.msg.0619", "QC0619：新LPN：%s 在检验单编码：%s 中已存在，不能操作。");
        add("qc.msg.0620", "QC0620：新LPN：%s 为容器，但物料编码：%s 为湿敏物料，请扫描新序列LPN。");
        add("qc.msg.0621", "QC0621：新LPN：%s 为容器，但物料编码：%s 的特殊分类为：%s，请扫描新序列LPN。");
        add("qc.msg.0622", "QC0622：新LPN：%s 已在收料单编码：%s 的外层LPN中存在，不能操作。");
        add("qc.msg.0623", "QC0623：新LPN：%s 已在检验单编码：%s 的外层LPN中存在，不能操作。");
        add("qc.msg.0624", "QC0624：新LPN：%s <的内层LPN：%s> 已被检验单编码：%s 的外层LPN使用，不能操作。");
        add("qc.msg.0625", "QC0625：新LPN：%s <的内层LPN：%s> 已被检验单编码：%s 使用，不能操作。");
        add("qc.msg.0626", "QC0626：新LPN：%s 已包含合格检验结果的LPN，不能操作。");
        add("qc.msg.0627", "QC0627：新LPN：%s 已被库存LPN/生产批次/物料编码：%s 使用，不能操作。");
        add("qc.msg.0628", "QC0628：新LPN：%s 已装库存LPN/生产批次/物料编码：%s 未在当前检验单的LPN明细中，不能操作。");
        add("qc.msg.0629", "QC0629：新LPN：%s 在标签表已使用。");
        add("qc.msg.0630", "QC0630：LPN：%s 存在报废数量：%s，需要报废数量分拆。");
        add("qc.msg.0631", "AC不能大于抽样数量");
        add("qc.msg.0632", "新生产批次");
        // 0633 and 0643 describe the same condition, defects recorded with no split made. 0633
        // asks for confirmation before approval, while 0643 blocks the action outright.
        add("qc.msg.0633", "存在%s：%s 有缺陷数但没有分拆，确实要审核吗？");
        // A confirmation with two arguments, the outer LPN and the failed inner LPN. It warns that
        // the failed LPN will be detached from the outer LPN if the user proceeds.
        add("qc.msg.0634", "外层LPN：%s 中同时存在合格、不合格检验结果的LPN，会自动将不合格的LPN：%s 从外层LPN中解除关系，确实要操作吗？");
        add("qc.msg.0635", "QC0635：新LPN：%s 在收料单编码：%s 中已存在，不能操作。");
        add("qc.msg.0636", "QC0636：%s：%s 于 %s 被盘点单编码：%s 锁定，不能操作。");
        add("qc.msg.0637", "QC0637：报废标签总数量：%s 不正确，值必须大于等于报废数：%s。");
        add("qc.msg.0638", "确实要把测试类型为：一般 的检验项，批量修改为: %s 吗？");
        add("qc.msg.0639", "QC0639：LPN：%s 包含内层SN，不能操作。");
        add("qc.msg.0640", "QC0640：当前行已检验完成，请重新选择。");
        add("qc.msg.0641", "QC0641：物料编码：%s，加严放宽范围包含：%s，但发起类型为：%s 的物料检验加严放宽明细未启用。");
        add("qc.msg.0642", "QC0642：物料检验标准明细为空，不能操作。");
        add("qc.msg.0643", "QC0643：存在%s：%s 有缺陷数但没有分拆，不能操作。");
        add("qc.msg.0644", "删除多余检验项目");
        add("qc.msg.0645", "更新规则");
        add("qc.msg.0646", "检验单编码：%s 首件检验不合格。");
        add("qc.msg.0647", "QC0647：LPN：%s 为容器LPN，不能输入报废数量。");
        add("qc.msg.0648", "QC0648：当更新规则包含删除多余检验项目时，更新规则中的一般、指定值必须选一项。");
        add("qc.msg.0649", "QC0649：当前报废类型已经报废分拆过，不能操作。");
        add("qc.msg.0650", "QC0650：首件检验维度为：按工序，检验工序编码不能为空。");
        add("qc.msg.0651", "请扫描标签编码");
        add("qc.msg.0652", "QC0652：标签编码：%s 所属工序编码为：%s 与界面值不一致。");
        add("qc.msg.0653", "QC0653：产品编码：%s 的物料检验基础在组织编码：%s 中未定义。");
        add("qc.msg.0654", "QC0654：产品编码：%s 的物料检验基础在组织编码：%s 中未启用。");
        add("qc.msg.0655", "QC0655：物料编码：%s 的物料检验标准明细为空，不能操作。");
        add("qc.msg.0656", "检验单编码：%s、工序编码：%s 首件检验不合格。");
        add("qc.msg.0657", "检验单附件");
        add("qc.msg.0658", "送检箱数");
        add("qc.msg.0659", "QC0659：LPN：%s 在制程巡检确认单：%s 中存在，不能操作。");
        add("qc.msg.0660", "组合子产品模块");
        add("qc.msg.0661", "QC0661：LPN：%s 与原标签数量不一致且不合格，请进行分拆。");
        add("qc.msg.0662", "批量合格");
        add("qc.msg.0663", "批量不合格");
        add("qc.msg.0664", "QC0664：异常编码：%s 在组织编码：%s 中未定义。");
        add("qc.msg.0665", "检验单编码：%s 首件检验提交。");
        add("qc.msg.0666", "检验单编码：%s、工序编码：%s 首件检验提交。");
        add("qc.msg.0667", "检验单编码：%s 首件检验退单。");
        add("qc.msg.0668", "检验单编码：%s、工序编码：%s 首件检验退单。");
        add("qc.msg.0669", "检验单编码：%s 首件检验审核。");
        add("qc.msg.0670", "检验单编码：%s、工序编码：%s 首件检验审核。");
        add("qc.msg.0671", "检验单编码：%s 首件检验合格。");
        add("qc.msg.0672", "检验单编码：%s、工序编码：%s 首件检验合格。");
        add("qc.msg.0673", "QC0673：当前时间：%s 的班次明细未定义。");
        add("qc.msg.0674", "挑选（返工）");
        add("qc.msg.0675", "QC0675：%s：%s 不符合格式要求。");
        // Takes four arguments, the start and end of the new range followed by the start and end
        // of the range it overlaps.
        add("qc.msg.0676", "QC0676：起始：%s、结束：%s 与起始：%s、结束：%s 的范围重叠，不能操作。");
        add("qc.msg.0678", "QC0168：组织编码：%s、产品编码：%s 的组合子产品编码：%s 的%s未定义。");
        // Takes a row number followed by another message text, so a per-row error can be prefixed
        // with its row. For row 5 it reads "行号：5，" followed by that message.
        add("qc.msg.0679", "行号：%s，%s");
        add("qc.msg.0680", "QC0680：检验项目编码：%s 在当前检验项目明细列表中不存在。");
        add("qc.msg.0681", "QC0681：%s：%s 在LPN明细中不存在。");
        add("qc.msg.0682", "QC0682：%s：%s 的报废数量总和：%s 大于数量：%s，不能操作。");
        add("qc.msg.0683", "QC0683：检验项目编码：%s 中的%s：%s 已检完，不能操作。");
        add("qc.msg.0684", "QC0684：检验项目编码：%s 总测试次数已检完，不能操作。");
        // Takes the total number of rows waiting for import and the number of rows in error, in
        // that order.
        add("qc.msg.0685", "总共待导入：%s 条数据，错误：%s 条，导入失败。");
        add("qc.msg.0686", "QC0686：检验项目编码：%s 的抽样方案编码：%s 的检验标准为：%s，测试结果不能全部相等。");
        add("qc.msg.0687", "QC0687：%s只能是数字类型。");
        add("qc.msg.0688", "QC0688：外层LPN：%s 为容器，复检结果不一致，不能操作。");
        add("qc.msg.0689", "检验过程导入");
        add("qc.msg.0690", "QC0690：新LPN的数量不能大于原LPN的数量。");
        add("qc.msg.0691", "QC0691：已存在报废类型的LPN不能进行分拆。");
        add("qc.msg.0692", "物料检验样品明细");
        add("qc.msg.0693", "测试个数足够自动跳转");
        add("qc.msg.0695", "QC0695：外层LPN：%s 中同时存在合格、不合格检验结果的LPN，不能操作。");
        // 0696 and 0697 are stored as English text, unlike the surrounding Chinese labels.
        add("qc.msg.0696", "PASS");
        add("qc.msg.0697", "NG");
        add("qc.msg.0699", "QC0699：检验类型编码：%s重复。");
        add("qc.msg.0701", "QC0701：检验单编码：%s 、检验项目编码：%s 的检验结果为：%s，不能操作。");

        // Column header labels follow, keyed by "column." plus the column name. None of them
        // contain placeholders.
        add("column.sd_wp_name", "送检工序名称");
        add("column.qc_wp_name", "检验工序名称");
        add("column.prj_num", "检验项目个数");
        add("column.cl_user_name", "检验人名称");
        add("column.audit_user_name", "审核人名称");
        add("column.ims_item_atts", "原检验项目附件");
        add("column.current_us_ol_range_flag", "巡检产生标志时间");
        add("column.qc_exceed_stat", "超期状态");
        add("column.qc_exceed_days", "剩余超期天数");
        add("column.cl_num", "检验单数量");
        add("column.lev_target_name", "加严放宽类型范围值名称");
        add("column.prj_nm", "检验明细数量");
        add("column.lpn_rs_first", "初检结果");
        add("column.mrb_rs_rp", "复检结果");
        add("column.sub_mtrl_name", "组合子物料名称");
        add("column.sub_prod_code", "组合子产品编码");
        add("column.sub_prod_name", "组合子产品名称");
        add("column.ipqc_itv_std", "巡检间隔标准");
        add("column.ipqc_theory", "巡检理论值");
        add("column.ipqc_reality", "巡检实际值");
        add("column.qc_cl_total", "总批数");
        add("column.works_time", "生产时长");
        add("column.qc_cl_ng_total", "不合格批数");
        add("column.pass_rate", "合格率（%）");
        // 0473 and 0474 label the week and month groupings used by the numbered period headers
        // that follow.
        add("column.week", "周");
        add("column.month", "月");
        // Week headers run from W1 to W54. Fifty-four labels cover a year counted in Monday-start
        // weeks that includes partial weeks at both ends: a 366-day year that begins on a Sunday
        // spans 54 such weeks.
        add("column.w1", "W1");
        add("column.w2", "W2");
        add("column.w3", "W3");
        add("column.w4", "W4");
        add("column.w5", "W5");
        add("column.w6", "W6");
        add("column.w7", "W7");
        add("column.w8", "W8");
        add("column.w9", "W9");
        add("column.w10", "W10");
        add("column.w11", "W11");
        add("column.w12", "W12");
        add("column.w13", "W13");
        add("column.w14", "W14");
        add("column.w15", "W15");
        add("column.w16", "W16");
        add("column.w17", "W17");
        add("column.w18", "W18");
        add("column.w19", "W19");
        add("column.w20", "W20");
        add("column.w21", "W21");
        add("column.w22", "W22");
        add("column.w23", "W23");
        add("column.w24", "W24");
        add("column.w25", "W25");
        add("column.w26", "W26");
        add("column.w27", "W27");
        add("column.w28", "W28");
        add("column.w29", "W29");
        add("column.w30", "W30");
        add("column.w31", "W31");
        add("column.w32", "W32");
        add("column.w33", "W33");
        add("column.w34", "W34");
        add("column.w35", "W35");
        add("column.w36", "W36");
        add("column.w37", "W37");
        add("column.w38", "W38");
        add("column.w39", "W39");
        add("column.w40", "W40");
        add("column.w41", "W41");
        add("column.w42", "W42");
        add("column.w43", "W43");
        add("column.w44", "W44");
        add("column.w45", "W45");
        add("column.w46", "W46");
        add("column.w47", "W47");
        add("column.w48", "W48");
        add("column.w49", "W49");
        add("column.w50", "W50");
        add("column.w51", "W51");
        add("column.w52", "W52");
        add("column.w53", "W53");
        add("column.w54", "W54");
        // Month headers run from M1 to M12, one for each calendar month.
        add("column.m1", "M1");
        add("column.m2", "M2");
        add("column.m3", "M3");
        add("column.m4", "M4");
        add("column.m5", "M5");
        add("column.m6", "M6");
        add("column.m7", "M7");
        add("column.m8", "M8");
        add("column.m9", "M9");
        add("column.m10", "M10");
        add("column.m11", "M11");
        add("column.m12", "M12");

    }
}
