/*
 * Builds the PCB module's message table by calling the inherited add method once per key inside
 * the no-argument constructor, pairing each key with a Chinese user-facing text. Most texts with a
 * PCB code prefix are error or confirmation messages, and their %s slots take values such as
 * organization, product, process or equipment codes. The other texts are plain labels for detail
 * tabs, imports, buttons and hints. Keys are grouped by number range into blocks starting at 0001,
 * 0201, 0301, 0401 and 0501. The class declares no fields of its own, so creating the instance is
 * the only call needed to fill the table.
 */
package com.renvevex.ims.common.dbinit.dml.pcb;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

@DbMetaData
public class ImsMessageDml extends BaseImsMessageDml {
    /**
     * Every entry is registered during construction, so a caller only has to create the instance
     * and there is no separate load step. The add calls run top to bottom in ascending key order.
     */
    public ImsMessageDml() {
        // Each %s is a positional slot, so callers must pass values in the order they appear. Here
        // that is a field and its value, then a second field and its value: four arguments in all.
        this.add("pcb.msg.0001", "PCB0001：%s 对应 %s 与 %s 对应 %s 不同，不允许操作。");
        this.add("pcb.msg.0002", "PCB0002：锣刀型号编码：%s 与主锣刀型号编码：%s 不允许互为替代。");
        this.add("pcb.msg.0003", "PCB0003：请先新增主锣刀型号编码：%s 记录，然后再新增此主锣刀型号下的锣刀型号编码。");
        this.add("pcb.msg.0004", "PCB0004：锣刀型号编码：%s 非主锣刀，其主锣刀型号编码不能与锣刀型号编码相同。");
        // Texts ending in a question, like this one, ask the user to confirm rather than reject
        // the action. This one takes five arguments and warns that the deletion also removes every
        // model under the given process code.
        this.add("pcb.msg.0005", "PCB0005：%s 为%s，删除%s 时会同时删除工序编码：%s %s下所有的型号，确实要操作吗？");
        this.add("pcb.msg.0006", "PCB0006：工序编码：%s 对应的工艺段编码为：%s 与产品编码：%s 对应的工艺段编码：%s 不一致，不能操作。");
        this.add("pcb.msg.0007", "PCB0007：工序编码：%s 在工艺路线编码：%s 中未定义。");
        this.add("pcb.msg.0008", "PCB0008：物料编码与产品编码相同，确实要操作吗？");
        this.add("pcb.msg.0009", "PCB0009：请先新增主料编码：%s 记录，然后再新增此主料下的替代料。");
        this.add("pcb.msg.0010", "PCB0010：物料编码：%s 与主料编码：%s 不允许互为替代。");
        // Some entries, like this hint, have neither a code prefix nor slots. This one explains
        // the ratio: a usage of 2 with a product base of 12 means 2 units of material are consumed
        // for every 12 products made.
        this.add("pcb.msg.0011", "如用量为2，产品基数为12，表示每生产12个产品需消耗物料用量2。");
        this.add("pcb.msg.0012", "PCB0012：请先新增主料记录，然后再新增此主料下的替代料。");
        this.add("pcb.msg.0013", "PCB0013：周不能为未定义。");
        // 0014 and 0017 differ only in the sample format. Here dd HH:mm includes a day, while 0017
        // uses HH:mm. The sample is literal text, not a slot, so the only argument is the field
        // name.
        this.add("pcb.msg.0014", "PCB0014：%s的值不是一个有效的时间。如：dd HH:mm");
        this.add("pcb.msg.0015", "PCB0015：产品层别与上一层别相同，不能操作。");
        this.add("pcb.msg.0016", "PCB0016：取样频率：%s，周：%s，不能操作。");
        this.add("pcb.msg.0017", "PCB0017：%s的值不是一个有效的时间。如：HH:mm");
        this.add("pcb.msg.0018", "产品坐标明细导入");
        this.add("pcb.msg.0019", "产品坐标明细");
        this.add("pcb.msg.0020", "工序明细");
        this.add("pcb.msg.0021", "PCB0021：组织编码：%s、产品编码：%s 在产品指定路线中未定义。");
        this.add("pcb.msg.0022", "PCB0022：工站编码：%s 已启用，不允许删除。");
        this.add("pcb.msg.0023", "计划单编码：%s 下达成功。");
        this.add("pcb.msg.0024", "PCB0024：巡检频率：%s，周：%s，不能操作。");
        this.add("pcb.msg.0025", "工站明细导入");
        this.add("pcb.msg.0026", "设备明细");
        this.add("pcb.msg.0027", "计划明细");
        this.add("pcb.msg.0028", "PCB0028：工装型号编码：%s 与主型号编码：%s 不允许互为替代。");
        this.add("pcb.msg.0029", "数值越小，优先级越高。");
        this.add("pcb.msg.0030", "设备明细导入");
        this.add("pcb.msg.0031", "PCB0031：%s 不允许修改。");
        this.add("pcb.msg.0032", "锁定");
        this.add("pcb.msg.0033", "PCB0033：请先新增主型号编码：%s 记录，然后再新增此主型号下的工装型号编码。");
        this.add("pcb.msg.0034", "优先级明细");
        this.add("pcb.msg.0035", "PCB0035：工装型号编码：%s 非主工装，其主型号编码不能与工装型号编码相同。");
        this.add("pcb.msg.0036", "PCB0036：排程因素：%s，配方类型：%s，不能操作。");
        this.add("pcb.msg.0037", "PCB0037：产品编码：%s、产品版本：%s 对应的产品工程信息存在已审核记录，不能操作。");
        this.add("pcb.msg.0038", "产品层别明细");
        this.add("pcb.msg.0039", "PCB0039：不支持勾选多个不同组织的设备进行锁定。");
        this.add("pcb.msg.0040", "锁定原因");
        this.add("pcb.msg.0041", "PCB0041：层别类型：%s，产品层别：%s 已设为发料层，不允许重复指定。");
        this.add("pcb.msg.0042", "PCB0042：请先新增主钻针型号编码：%s 记录，然后再新增此主钻针型号下的钻针型号编码。");
        this.add("pcb.msg.0043", "PCB0043：钻针型号编码：%s 与主钻针型号编码：%s 不允许互为替代。");
        this.add("pcb.msg.0044", "PCB0044：层别类型：%s，发料层的行数必须大于1。");
        this.add("pcb.msg.0045", "PCB0045：钻针型号编码：%s 非主钻针，其主钻针型号编码不能与钻针型号编码相同。");
        this.add("pcb.msg.0046", "预警工序明细");
        this.add("pcb.msg.0047", "PCB0047：组织编码：%s，工序编码：%s 未定义工序PCB属性。");
        this.add("pcb.msg.0048", "PCB0048：组织编码：%s、产品编码：%s 在产品指定路线中未启用。");
        this.add("pcb.msg.0049", "PCB0049：产品编码：%s 指定的工艺路线编码在组织编码：%s 中未定义。");
        this.add("pcb.msg.0050", "PCB0050：组织编码：%s、产品编码：%s 指定的工艺路线未启用。");
        this.add("pcb.msg.0051", "PCB0051：组织编码：%s、产品编码：%s、工序编码：%s 在产品指定的工艺路线中未定义。");
        this.add("pcb.msg.0052", "");
        this.add("pcb.msg.0053", "PCB0053：首件检验项：是 ，值不允许为未定义。");
        this.add("pcb.msg.0054", "PCB0054：组织编码：%s、工序编码：%s 在工艺路线编码：%s 中未定义。");
        this.add("pcb.msg.0055", "%s 必须符合如下规则");
        // This is a Java text block, so the shared indentation of its lines is stripped. Because
        // the closing delimiter sits on its own line, the stored text ends with a newline. The
        // single %s takes the field name. It is followed by the accepted syntax: operator, number
        // and optional unit, given as simple ranges, bracketed value lists, inclusive [x~y] ranges
        // and excluded (x~y) ranges.
        this.add("pcb.msg.0056", """
                %s 必须符合如下规则： 运算符+数值+单位，其中单位可不填。
                具体规则如下：
                常规范围表示：=x、>x、>=x、<x、<=x、±x、±x%；
                散列值：任意括号中的值[x1,x2,x3…Xn]；
                范围：从x到y：[x~y]；
                不包含范围：(x~y)；
                散列与范围合并：[x1,x2,x3…Xn,y1~y5,y7~y9]。
                """);
        this.add("pcb.msg.0057", "解锁");
        this.add("pcb.msg.0058", "解锁原因");
        this.add("pcb.msg.0059", "检验项目明细");
        // Trailing spaces in a text block line are removed, so the \s escape keeps exactly one
        // space after the colon on the first line. The rule describes an expression in the
        // variable m, with m-1 and (2m+1)/2 as samples.
        this.add("pcb.msg.0060", """
                %s 必须符合如下规则：\s
                变量+运算符+数值，其中变量用小写m代替。
                具体示例如下：①m-1；②(2m+1)/2。
                """);
        this.add("pcb.msg.0061", "PCB0061：%s：%s 系统不支持此输入格式。");
        this.add("pcb.msg.0062", "检验项目明细导入");
        this.add("pcb.msg.0063", "PCB0063：组织编码：%s、产品编码：%s、产品版本：%s、产品层别：%s、工序编码：%s 在工序检验中存在，不能操作。");
        this.add("pcb.msg.0064", "锁定成功");
        this.add("pcb.msg.0065", "产品参数明细");
        this.add("pcb.msg.0066", "PCB0066：参数下限：%s 大于参数上限：%s 。");
        this.add("pcb.msg.0067", "产品组明细");
        this.add("pcb.msg.0068", "PCB0068：与主表的产品编码：%s、产品版本：%s 重复。");
        this.add("pcb.msg.0069", "PCB0069：组织编码：%s、产品编码、产品版本、产品层别为空，工序编码：%s 在工序检验中存在，不能操作。");
        this.add("pcb.msg.0070", "PCB0070：层别类型：%s，发料层的行数必须等于1。");
        this.add("pcb.msg.0071", "PCB0071：产品编码：%s、产品版本：%s 已被%s 引用，不允许删除。");
        this.add("pcb.msg.0072", "PCB0072：产品编码：%s、产品版本：%s、产品层别：%s 已被%s 引用，不允许删除。");
        this.add("pcb.msg.0073", "工程参数明细");
        this.add("pcb.msg.0074", "PCB0074：不支持勾选多个不同组织的周期进行锁定。");
        this.add("pcb.msg.0075", "工程工装明细");
        this.add("pcb.msg.0076", "PCB0076：必须小于参数上限。");
        this.add("pcb.msg.0077", "PCB0077：必须大于参数下限。");
        this.add("pcb.msg.0078", "工程钻针明细");
        this.add("pcb.msg.0079", "工程锣刀明细");
        this.add("pcb.msg.0080", "工程岗位明细");
        this.add("pcb.msg.0081", "工程物料明细");
        this.add("pcb.msg.0082", "PCB0082：%s 已启用，不允许删除。");
        this.add("pcb.msg.0083", "PCB0083：SET在PNL上的相对位置：%s 已被PCS标签类型的行数据引用，不允许修改。");
        this.add("pcb.msg.0084", "PCB0084：SET在PNL上的相对位置：%s 已被PCS标签类型的行数据引用，不允许删除。");
        this.add("pcb.msg.0085", "PCB0085：标签在PNL上X轴坐标的最大值必须大于标签在PNL上X轴坐标的最小值。");
        this.add("pcb.msg.0086", "PCB0086：标签在PNL上Y轴坐标的最大值必须大于标签在PNL上Y轴坐标的最小值。");
        // Both slots come before the rule text: the first names the record or row, the second the
        // field whose value must be greater than 0.
        this.add("pcb.msg.0087", "PCB0087：%s，%s 值必须大于0。");
        this.add("pcb.msg.0088", "PCB0088：设备组编码：%s 在组织编码：%s 、工序编码：%s 中未定义。");
        this.add("pcb.msg.0089", "PCB0089：组织编码：%s、设备编码：%s 在工序编码：%s 中未定义。");
        this.add("pcb.msg.0090", "停线单据编码：%s，停线原因：%s。");
        this.add("pcb.msg.0091", "复线单据编码：%s，审核自动解锁。");
        this.add("pcb.msg.0092", "PCB类BOM导入");
        this.add("pcb.msg.0093", "PCB0093：销售订单号：%s、产品编码：%s、产品版本：%s 的订单来源为：%s，不能操作。");
        this.add("pcb.msg.0094", "PCB0094：销售订单号：%s、产品编码：%s、产品版本：%s 的订单状态为：%s，不能操作。");
        // Takes two numbers, the sum of the plan quantities first and the order quantity second.
        // For example, 90 and 100 would be reported because they are not equal.
        this.add("pcb.msg.0095", "PCB0095：计划明细的计划单数量之和：%s 与订单数量：%s 不相等，不能操作。");
        this.add("pcb.msg.0096", "PCB0096：产品编码：%s、产品版本：%s 在组织编码：%s 中的产品层别明细未定义。");
        this.add("pcb.msg.0097", "");
        this.add("pcb.msg.0098", "");
        this.add("pcb.msg.0099", "PCB0099：不支持勾选多个不同组织的产品进行锁定。");
        this.add("pcb.msg.0100", "PCB0100：物料编码：%s 的生产阶段分类为：%s 时，工艺段类别必须为：PCB。");
        this.add("pcb.msg.0101", "PCB0101：物料编码：%s 的生产阶段分类为：%s 时，%s 不允许为空。");
        this.add("pcb.msg.0102", "PCB0102：%s 与 %s 不同，不能操作。");
        this.add("pcb.msg.0103", "PCB0103：产品编码、产品版本、产品层别与 %s 重复。");

        // Keys from here on use the 02xx range. Two of them, 0201 and 0217, are hints for numeric
        // fields and say that a value of 0 turns the check off.
        this.add("pcb.msg.0201", "值等于0时不管控");
        this.add("pcb.msg.0202", "组成类型明细");
        this.add("pcb.msg.0203", "工装明细");
        this.add("pcb.msg.0204", "子工序明细");
        this.add("pcb.msg.0205", "后工序时间控制明细");
        this.add("pcb.msg.0206", "采集明细");
        this.add("pcb.msg.0207", "组成类型明细已存在数据，不能操作。");
        this.add("pcb.msg.0208", "PCB0208：%s 为：%s，%s为：%s，不能操作。");
        this.add("pcb.msg.0209", "PCB0209：组织编码：%s、LPN：%s 未进行原材料上机，不能操作。");
        this.add("pcb.msg.0210", "PCB0210：组织编码：%s、LPN：%s 未进行原材料接收，不能操作。");
        this.add("pcb.msg.0211", "出站检验项目");
        this.add("pcb.msg.0212", "PCB0231：工序编码：%s 为非采集工序，不允许同时为转换标签工序。");
        this.add("pcb.msg.0213", "后工序时间控制明细导入");
        this.add("pcb.msg.0214", "数值越小，优先级越高。");
        this.add("pcb.msg.0215", "PCB0215：%s：%s 与工序编码：%s 相同，不能操作。");
        this.add("pcb.msg.0216", "工单标签明细");
        this.add("pcb.msg.0217", "当值为零时，不管控。");
        this.add("pcb.msg.0218", "组成类型明细导入");
        this.add("pcb.msg.0219", "工序采集明细导入");
        this.add("pcb.msg.0220", "工序缺陷明细导入");
        this.add("pcb.msg.0221", "工序工装明细导入");
        this.add("pcb.msg.0222", "子工序明细导入");
        this.add("pcb.msg.0223", "PCB0223：制程巡检频率：%s，制程巡检时间：%s 不正确，值不是有效的日期格式。如 dd HH:mm");
        this.add("pcb.msg.0224", "PCB0224：制程巡检频率：%s，制程巡检时间：%s 不正确，值不是有效的日期格式。如 HH:mm");
        this.add("pcb.msg.0225", "PCB0225：后工序最大间隔时间(分钟)必须大于后工序最大间隔预警时间(分钟)。");
        this.add("pcb.msg.0226", "PCB0226：后工序最小间隔时间(分钟)必须大于后工序最小间隔预警时间(分钟)。");
        this.add("pcb.msg.0227", "PCB类首件检验项目");
        this.add("pcb.msg.0228", "PCB类末件检验项目");
        this.add("pcb.msg.0229", "");
        this.add("pcb.msg.0230", "PCB0230：%s 有未审核的首件检验单，不能操作。");
        this.add("pcb.msg.0231", "PCB类FQC最终检验项目");
        this.add("pcb.msg.0232", "工单明细");
        this.add("pcb.msg.0233", "PCB类制程巡检项目");
        this.add("pcb.msg.0234", "自动创建");
        this.add("pcb.msg.0235", "上机管控");
        this.add("pcb.msg.0236", "工序执行时间");
        this.add("pcb.msg.0237", "PCB0237：子工序编码：%s 在组织编码：%s、工序编码：%s 中被使用，不能操作。");
        this.add("pcb.msg.0238", "PCB0238：组织编码：%s、组织策略：%s 的值为：%s，不能操作。");
        this.add("pcb.msg.0239", "原材料接收模式");
        this.add("pcb.msg.0240", "检验完成");
        this.add("pcb.msg.0241", "缺陷明细");
        this.add("pcb.msg.0242", "");
        this.add("pcb.msg.0243", "PCB0243：组织编码：%s、设备编码：%s 已被锁定，不能操作。");
        this.add("pcb.msg.0244", "入站检验项目");
        this.add("pcb.msg.0245", "");

        // The 03xx block covers inspection, re-inspection and NCN handling. 0305, 0308 and 0309
        // are confirmation questions, while the texts carrying a PCB code report an error.
        this.add("pcb.msg.0301", "约束参数明细");
        this.add("pcb.msg.0302", "PCB0302：检验单编码：%s 的检验状态为：%s、检验结果为：%s 未进行复检，不能操作。");
        this.add("pcb.msg.0303", "PCB0303：检验单编码：%s 的检验结果为：%s 与检验项目编码：%s 的检验结果：%s 不同，不允许审核。");
        this.add("pcb.msg.0304", "PCB0304：检验单编码：%s 的检验结果为：%s 与检验项目的检验结果：全部合格不同，不允许审核。");
        this.add("pcb.msg.0305", "检验单编码：%s 的检验结果为：%s，确实要审核吗？");
        this.add("pcb.msg.0306", "PCB0306：组织编码：%s、工序编码：%s、设备编码：%s 的检验项目明细未定义。");
        this.add("pcb.msg.0307", "影响工单明细");
        this.add("pcb.msg.0308", "实际复检值：%s 超过预警标准，确实要复检吗？");
        this.add("pcb.msg.0309", "实际检验值：%s 超过预警标准，确实要检验吗？");
        this.add("pcb.msg.0310", "化学检验单编码：%s 检验结果不合格。");
        this.add("pcb.msg.0311", "化学检验单编码：%s 未按时检验。");
        this.add("pcb.msg.0312", "复检");
        this.add("pcb.msg.0313", "自动跳转到下个复检项");
        this.add("pcb.msg.0314", "自动跳转到下个检验项");
        this.add("pcb.msg.0315", "删除上次测试数据");
        this.add("pcb.msg.0316", "删除上次复检数据");
        this.add("pcb.msg.0317", "");
        this.add("pcb.msg.0318", "PCB0318：抽检数量：%s 不正确，值必须大于零。");
        this.add("pcb.msg.0319", "物理检验单编码：%s 检验结果不合格。");
        this.add("pcb.msg.0320", "PCB0320：组织编码：%s、检验编码：%s 的检验项目明细未定义。");
        this.add("pcb.msg.0321", "化学检验明细");
        this.add("pcb.msg.0322", "物理检验明细");
        this.add("pcb.msg.0323", "影响工单明细");
        this.add("pcb.msg.0324", "原因明细");
        this.add("pcb.msg.0325", "改善措施明细");
        this.add("pcb.msg.0326", "接收信息");
        this.add("pcb.msg.0327", "PCB0327：组织编码：%s、工序编码：%s 的组成类型：%s 对应的组成类型编码不能为空。");
        // Takes two slots: the field name and the upper bound. For a bound of 10, the message
        // states that the valid range is [1~10], so the lower end is fixed at 1 whatever the
        // caller passes.
        this.add("pcb.msg.0328", "PCB0328：%s 不正确，范围为：[1~%s]。");
        this.add("pcb.msg.0329", "接收信息");
        this.add("pcb.msg.0330", "回复");
        this.add("pcb.msg.0331", "发生原因明细");
        this.add("pcb.msg.0332", "流出原因明细");
        this.add("pcb.msg.0333", "PCB0333：NCN编码：%s 的影响工单明细不允许为空。");
        this.add("pcb.msg.0334", "PCB0334：工序编码：%s 不能与组织编码：%s、工单编码：%s 的结存工序编码相同。");
        this.add("pcb.msg.0335", "处置");
        this.add("pcb.msg.0336", "自动跳转到下个未处置项");
        this.add("pcb.msg.0337", "PCB0337：无影响工单不能操作。");
        this.add("pcb.msg.0338", "查核");
        this.add("pcb.msg.0339", "PCB0339：无改善措施不能操作。");
        this.add("pcb.msg.0340", "PCB0340：工单编码：%s、标签编码为空重复。");
        this.add("pcb.msg.0341", "PCB0341：NCN编码：%s 的NCN措施明细中存在查核结果为不合格的记录，不能操作。");
        this.add("pcb.msg.0342", "PCB0342：%s：%s 在%s 已上线，不能操作。");
        this.add("pcb.msg.0343", "PCB0343：已扫描工单数量：%s 大于%s 对应型号编码：%s 的允许绑定工单数量：%s，不能操作。");
        this.add("pcb.msg.0344", "PCB0344：%s 已锁定，不能操作。");
        this.add("pcb.msg.0345", "PCB0345：%s 已上线，不能操作。");
        this.add("pcb.msg.0346", "PCB0346：%s 对应的%s 在%s 中未定义。");
        this.add("pcb.msg.0347", "PCB0347：%s、%s 的结存工单工艺工序信息未定义。");
        this.add("pcb.msg.0348", "PCB0348：%s 的%s 未定义。");
        this.add("pcb.msg.0349", "PCB0349：%s 的组成类型明细均非龙门线，不能操作。");
        this.add("pcb.msg.0350", "已扫描工单");
        // Here the closing delimiter follows the text on the same line, so unlike the other text
        // blocks this one stores no trailing newline. It holds three slots, in order: process
        // code, organization code and work order code.
        this.add("pcb.msg.0401", """
                PCB0402：工序编码：%s 在组织编码：%s、工单编码：%s 中未定义""");
        this.add("pcb.msg.0402", "工单工艺工序参数");
        this.add("pcb.msg.0403", "PCB0403：工单编码：%s 的工艺工序参数对应的工序编码：%s 在组织编码：%s 中未定义。");
        this.add("pcb.msg.0404", "进度");
        this.add("pcb.msg.0405", "PCB行业属性进度");
        this.add("pcb.msg.0406", "解锁成功");
        // The 05xx block covers equipment attributes, locking and online status, each keyed by
        // organization and equipment codes or by a generic field.
        this.add("pcb.msg.0501", "PCB0501：组织编码：%s、设备编码：%s 的PCB行业属性未定义。");
        this.add("pcb.msg.0502", "PCB0502：组织编码：%s、设备编码：%s 已被锁定，不能操作。");
        // 0503 to 0505 each open with a generic label and value pair, so the first two arguments
        // are a field name and its value. Any further slots follow after them.
        this.add("pcb.msg.0503", "PCB0503：%s：%s 在设备编码：%s 已上线，不能操作。");
        this.add("pcb.msg.0504", "PCB0504：%s：%s 对应型号编码：%s 的特殊分类为：%s，不能操作。");
        this.add("pcb.msg.0505", "PCB0505：%s：%s 未上线，不能操作。");
    }
}
