/*
 * Registers the text of the EAM module's messages and column captions, one key-to-text pair at a
 * time, all inside the constructor through the inherited add method. Keys of the form eam.msg plus
 * four digits hold prompts, labels, confirmations and error texts; keys starting with column. hold
 * short captions. Most error texts open with EAM and the same four digits as their key, so the
 * code in the text can be traced back to the key. %s marks each slot that a caller must fill, in
 * order. Several keys map to an empty string, and some texts repeat under different keys.
 */
package com.renvevex.ims.common.dbinit.dml.eam;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

@DbMetaData
public class ImsMessageDml extends BaseImsMessageDml {

  /**
   * All registration happens here, so every new instance repeats the full run of add calls in
   * source order. No key is registered twice in this constructor, so the order of calls never
   * decides which text a key ends up with.
   */
  public ImsMessageDml() {
    // The first entries are plain labels with no %s slot, so they need no arguments. Their texts
    // are captions such as item detail and import titles.
    add("eam.msg.0001", "保养项目明细");
    add("eam.msg.0002", "设备保养项目导入");
    add("eam.msg.0003", "");
    add("eam.msg.0004", "备件保养项导入");
    add("eam.msg.0005", "备件保养项明细");
    add("eam.msg.0006", "工装保养项目导入");
    // Coded error with one slot for the standard value that was rejected. Its leading EAM0007
    // matches the key number, which is the pattern most error entries below follow.
    add("eam.msg.0007", "EAM0007：标准值：%s 系统不支持此输入格式。");
    add("eam.msg.0008", "注册LPN个数");
    add("eam.msg.0009", "本地打印客户端状态");
    add("eam.msg.0010", "打印人名称");
    add("eam.msg.0011", "");
    add("eam.msg.0012", "采购明细");
    // Confirmation prompt with one slot for a material code. The text warns that deleting a main
    // material also deletes all of its substitute materials, so it is a yes/no question and
    // carries no EAM code prefix.
    add("eam.msg.0013", "物料编码：%s 为主料，删除主料时会同时删除主料下所有的替代料，确实要操作吗？");
    add("eam.msg.0014", "备件采购导入");
    add("eam.msg.0015", "备件采购明细");
    add("eam.msg.0016", "");
    add("eam.msg.0017", "EAM0017：采购单编码：%s 的采购明细不允许为空。");
    // Both slots sit in the text with only a comma and a fixed phrase between them. The caller
    // supplies both the subject and the action word, so nothing in the key itself says which
    // operation was refused.
    add("eam.msg.0018", "EAM0018：%s，不能操作 %s");
    add("eam.msg.0019", "");
    add("eam.msg.0020", "型号明细");
    add("eam.msg.0021", "入库明细");
    add("eam.msg.0022", "EAM0022：红牌选项：%s 已存在，不支持多个相同的选项。");
    add("eam.msg.0023", "");
    add("eam.msg.0024", "");
    add("eam.msg.0025", "");
    // Five slots, filled in this order: document code, tooling model code, inbound quantity,
    // purchase order code, remaining inbound quantity. For example, arguments D1, M1, 5, P1, 3
    // read as document D1, model M1, quantity 5 exceeding the 3 still allowed on order P1. Passing
    // them in any other order puts numbers where codes belong.
    add("eam.msg.0026", "");
    add("eam.msg.0027", "");
    // Two slots: purchase order code, then line sequence number. The text says the remaining
    // quantity that can still be requested for inbound is zero.
    add("eam.msg.0028", "EAM0028：采购单编码：%s 的序号：%s 剩余可申请入库数量为零，不能操作。");
    add("eam.msg.0029", "");
    add("eam.msg.0030", "EAM0030：%s 必须为大于零的正整数。");
    add("eam.msg.0031", "");
    add("eam.msg.0032", "EAM0032：型号明细不允许为空。");
    add("eam.msg.0033", "EAM0033：单据编码：%s 已采集数据，不能操作。");
    add("eam.msg.0034", "送检");
    add("eam.msg.0035", "入库");
    // Same five-slot order as eam.msg.0036, but for equipment models. eam.msg.0055 below repeats
    // it for spare part models, so a caller switching between the three must keep the argument
    // order unchanged.
    add("eam.msg.0036", "EAM0036：单据编码：%s 的工装型号编码：%s 的入库数量：%s 大于采购单编码：%s 中此型号的剩余可入库数量：%s，不能操作。");
    add("eam.msg.0037", "工装型号编码：%s 数量大于采购单编码：%s 中此型号的总申请入库数量：%s，不能操作。");
    add("eam.msg.0038", "标签明细");
    add("eam.msg.0039", "EAM0039：设备型号：%s 条码采集未完成，不能操作。");
    add("eam.msg.0040", "EAM0040：设备型号：%s 已送检，不能操作。");
    // Three slots: model, remaining quantity that can be sent for inspection, and total barcode
    // count. The text states these two counts differ, so both numbers are needed to explain the
    // refusal.
    add("eam.msg.0041", "EAM0041：设备型号：%s 的剩余可送检数量：%s 与条码总数：%s 不相等，不能操作。");
    add("eam.msg.0042", "EAM0042：设备型号：%s 可入库条码的数量为零，不能操作。");
    add("eam.msg.0043", "EAM0043：设备型号：%s 的入库数量：%s 与条码明细中可入库数量：%s 不相等，不能操作。");
    add("eam.msg.0044", "EAM0044：层号组：%s 未定义。");
    add("eam.msg.0045", "待送检数量");
    add("eam.msg.0046", "EAM0046：单据编码：%s 的设备型号编码：%s 的入库数量：%s 大于采购单编码：%s 中此型号的剩余可入库数量：%s，不能操作。");
    add("eam.msg.0047", "EAM0047：设备型号编码：%s 的数量大于采购单编码：%s 中此型号的总申请入库数量：%s，不能操作。");
    add("eam.msg.0048", "待入库数量");
    add("eam.msg.0049", "EAM0049：备件型号：%s 条码采集未完成，不能操作。");
    add("eam.msg.0050", "EAM0050：备件型号：%s 已送检，不能操作。");
    add("eam.msg.0051", "EAM0051：备件型号：%s 剩余可送检数量：%s 与条码总数：%s 不相等，不能操作。");
    add("eam.msg.0052", "EAM0052：备件型号：%s 可入库条码的数量为零，不能操作。");
    add("eam.msg.0053", "EAM0053：备件型号：%s 入库数量：%s 与条码明细中可入库数量：%s 不相等，不能操作。");
    add("eam.msg.0054", "EAM0054：备件型号编码：%s 数量大于采购单编码：%s 中此型号的总申请入库数量：%s，不能操作。");
    add("eam.msg.0055", "EAM0055：单据编码：%s 的备件型号编码：%s 的入库数量：%s 大于采购单编码：%s 中此型号的剩余可入库数量：%s，不能操作。");
    add("eam.msg.0056", "选工装型号");
    add("eam.msg.0057", "扫描储位编码");
    add("eam.msg.0058", "EAM0058：单据编码：%s 中工装型号编码：%s 的条码已采集完成，不能操作。");
    add("eam.msg.0059", "EAM0059：储位编码：%s 在仓库编码：%s 中未定义。");
    add("eam.msg.0060", "EAM0060：储位编码：%s 在仓库编码：%s 中未启用。");
    add("eam.msg.0061", "");
    add("eam.msg.0062", "管控项明细");
    add("eam.msg.0063", "已完成 / 未完成数量");
    add("eam.msg.0064", "EAM0064：工装编码：%s 已采集，不能操作。");
    add("eam.msg.0065", "EAM0065：工装编码：%s 属于工装型号编码：%s，不能操作。");
    add("eam.msg.0066", "选设备型号");
    add("eam.msg.0067", "EAM0067：设备编码：%s 已采集，不能操作。");
    add("eam.msg.0068", "EAM0068：设备编码：%s 属于设备型号编码：%s，不能操作。");
    add("eam.msg.0069", "EAM0069：设备编码：%s 已入库，不能操作。");
    add("eam.msg.0070", "EAM0070：单据编码：%s 中设备型号编码：%s 的条码已采集完成，不能操作。");
    add("eam.msg.0071", "EAM0071：备件编码：%s 已采集，不能操作。");
    add("eam.msg.0072", "EAM0072：备件编码：%s 属于备件型号编码：%s，不能操作。");
    add("eam.msg.0073", "操作成功！注：工装型号编码：%s 已采集完成。");
    add("eam.msg.0074", "EAM0074：工装型号编码：%s 条码采集未完成，不能操作。");
    add("eam.msg.0075", "EAM0075：工装型号编码：%s 已送检，不能操作。");
    add("eam.msg.0076", "EAM0076：工装型号编码：%s 剩余可送检数量：%s 与条码总数：%s 不相等，不能操作。");
    add("eam.msg.0077", "EAM0077：单据编码：%s 中备件型号编码：%s 的条码已采集完成，不能操作。");
    add("eam.msg.0078", "EAM0078：无数据可操作。");
    add("eam.msg.0079", "EAM0079：至少要勾选一条记录才允许操作。");
    add("eam.msg.0080", "操作成功！注：备件型号编码：%s 已采集完成。");
    add("eam.msg.0081", "选备件型号");
    add("eam.msg.0082", "确实要送检吗？");
    add("eam.msg.0083", "确实要入库吗？");
    add("eam.msg.0084", "");
    add("eam.msg.0085", "EAM0085：工装型号编码：%s 可入库条码的数量为零，不能操作。");
    add("eam.msg.0086", "EAM0086：工装型号编码：%s 入库数量：%s 与条码明细中可入库数量：%s 不相等，不能操作。");
    add("eam.msg.0087", "EAM0087：备件型号编码：%s 的入库数量：%s 大于剩余可入库数量：%s，不能操作。");
    add("eam.msg.0088", "EAM0088：工装型号编码：%s 的保养类型：%s 的保养项目未定义。");
    // Four slots: tooling code, year, week number, maintenance type. The year and week slots are
    // separate, so a caller passes them as two values rather than one combined period.
    add("eam.msg.0089", "EAM0089：工装编码编码：%s 在 %s 年第 %s 周的保养类型：%s 已生成数据，不能操作。");
    add("eam.msg.0090", "EAM0090：备件型号编码：%s 的保养类型：%s 的保养项目未定义。");
    add("eam.msg.0091", "EAM0091：备件编码：%s 在 %s 年第 %s 周的保养类型：%s 已生成数据，不能操作");
    add("eam.msg.0092", "接收人名称");
    add("eam.msg.0093", "EAM0093：设备编码：%s 在 %s 年第 %s 周的保养类型：%s 已生成数据，不能操作。");
    add("eam.msg.0094", "EAM0094：设备型号编码：%s 的保养类型：%s 的保养项目未定义。");
    add("eam.msg.0095", "保养人名称");
    add("eam.msg.0096", "张力测试明细");
    add("eam.msg.0097", "平整度测试明细");
    add("eam.msg.0098", "附件明细");
    add("eam.msg.0099", "历史点检记录明细");
    add("eam.msg.0100", "EAM0100：保养单编码：%s 的状态为：%s，不能操作。");
    add("eam.msg.0101", "");
    add("eam.msg.0102", "EAM0102：备件编码：%s 使用总次数达到报废值：%s，不能操作。");
    add("eam.msg.0103", "EAM0103：备件编码：%s 的总使用天数大于报废天数：%s，不能操作。");
    add("eam.msg.0104", "确实要开始保养吗？");
    add("eam.msg.0105", "EAM0105：保养结果值不能为：%s。");
    // One-question confirmation with two slots, spare part code and maintenance result, and no EAM
    // prefix. It asks whether to generate a repair order automatically.
    add("eam.msg.0106", "备件编码：%s 的保养结果为：%s，确实要自动生成维修单吗？");
    add("eam.msg.0107", "开始点检");
    add("eam.msg.0108", "维修方式");
    add("eam.msg.0109", "EAM0109：工装编码：%s 正在产线编码：%s 上使用，不能操作。");
    add("eam.msg.0110", "EAM0110：工装编码：%s 正在设备编码：%s 上使用，不能操作。");
    add("eam.msg.0111", "EAM0111：工装编码：%s 正在工序编码：%s 上使用，不能操作。");
    add("eam.msg.0112", "EAM0112：工装编码：%s 总使用次数达到报废值：%s，不能操作。");
    add("eam.msg.0113", "EAM0113：工装编码：%s 的总使用天数大于报废天数：%s，不能操作。");
    add("eam.msg.0114", "确实要开始点检吗？");
    // Third slot sits directly before the character for order inside the phrase about generating a
    // document, with no space. The argument is therefore the document type word alone, which is
    // joined to that character to name the generated order.
    add("eam.msg.0115", "备件编码：%s 的保养结果为：%s，自动生成%s单，确实要操作吗？");
    add("eam.msg.0116", "点检完成");
    add("eam.msg.0117", "录入实测值");
    // Same text as eam.msg.0105 under a different code. Callers pick the key, and with it the EAM
    // number shown to the user.
    add("eam.msg.0118", "EAM0118：保养结果值不能为：%s。");
    add("eam.msg.0119", "工装编码：%s 的保养结果为：%s，确实要自动生成维修单吗？");
    add("eam.msg.0120", "送修");
    add("eam.msg.0121", "外部送修");
    add("eam.msg.0122", "内部送修");
    add("eam.msg.0123", "EAM0123：采购明细不允许为空。");
    add("eam.msg.0124", "EAM0124：单据编码：%s 已采集完成，不能操作。");
    add("eam.msg.0125", "操作成功！注：设备型号：%s 已采集完成。");
    add("eam.msg.0126", "出库明细");
    add("eam.msg.0127", "开始保养");
    add("eam.msg.0128", "保养完成");
    add("eam.msg.0129", "工装编码：%s 已自动生成检验单，其检验单编码为：%s，请及时处理。");
    add("eam.msg.0130", "添加计划");
    add("eam.msg.0131", "编辑计划");
    add("eam.msg.0132", "保养计划");
    // Two slots: the sum of the current time and the lead days, then the planned start time. The
    // text refuses when the first is later. For example, with 3 lead days, a plan starting in 2
    // days is refused because now plus 3 days already passes it.
    add("eam.msg.0133", "EAM0133：当前时间加上前置天数之和：%s 大于计划开始时间：%s，不能操作。");
    add("eam.msg.0134", "批量设置");
    add("eam.msg.0135", "批量删除");
    add("eam.msg.0136", "确实要删除保养计划吗？");
    add("eam.msg.0137", "EAM0137：备件编码：%s 的位置状态为：%s，不能操作。");
    add("eam.msg.0138", "EAM0138：备件编码：%s 在仓库编码：%s 中，与型号编码：%s 指定的出库仓库不同，不能操作。");
    add("eam.msg.0139", "EAM0139：备件型号编码：%s 在仓库编码：%s 中的出库数量已完成，不能操作。");
    add("eam.msg.0140", "");
    add("eam.msg.0141", "");
    add("eam.msg.0142", "EAM0142：备件编码：%s 的备件型号编码：%s 在单据编码：%s 中未定义。");
    add("eam.msg.0143", "EAM0143：设备型号编码：%s 在单据编码：%s 中未定义。");
    add("eam.msg.0144", "");
    add("eam.msg.0145", "EAM0145：备件编码：%s 未找到对应的仓库编码，不能操作。");
    add("eam.msg.0146", "EAM0146：备件型号编码：%s、仓库编码：%s 重复。");
    add("eam.msg.0147", "EAM0147：工装型号编码：%s 在单据编码：%s 中未定义。");
    add("eam.msg.0148", "操作成功！注：备件型号编码：%s 已归还完成。");
    add("eam.msg.0149", "操作成功！注：单据编码：%s 已出库完成。");
    add("eam.msg.0150", "EAM0150：设备编码：%s 正在 %s 上使用，不能操作。");
    add("eam.msg.0151", "设备编码：%s 的保养结果为：%s，确实要自动生成维修单吗？");
    add("eam.msg.0152", "EAM0152：备件型号编码：%s 领用未完成，不能操作。");
    add("eam.msg.0153", "设备编码：%s 的保养结果为：%s，自动生成%s单，确实要操作吗？");
    add("eam.msg.0154", "仓库/储位编码");
    add("eam.msg.0155", "EAM0155：备件型号编码：%s 在单据编码：%s 中未定义。");
    add("eam.msg.0156", "EAM0156：备件编码：%s 的质量状态值：%s 不正确。");
    // Its text is identical to eam.msg.0172 further down. The two keys show the same sentence,
    // apart from the EAM code, so either can be used without a visible difference beyond that
    // code.
    add("eam.msg.0157", "EAM0157：单据编码：%s 已出库完成，不能操作。");
    add("eam.msg.0158", "");
    add("eam.msg.0159", "EAM0159：用户编码：%s 对组织编码：%s 中的仓库编码：%s 无操作权限。");
    add("eam.msg.0160", "EAM0160：备件型号编码：%s 已申请领用，领用单编码为：%s，不能操作。");
    add("eam.msg.0161", "EAM0161：备件型号编码：%s、仓库编码：%s 在单据编码：%s 中未定义。");
    add("eam.msg.0162", "EAM0162：单据编码：%s 已出库，不能操作。");
    add("eam.msg.0163", "EAM0163：备件型号编码：%s 的出库数量：%s 大于剩余可出库数量：%s，不能操作。");
    add("eam.msg.0164", "EAM0164：备件编码：%s 在组织编码：%s 中的仓库编码未定义。");
    add("eam.msg.0165", "申请领用");
    add("eam.msg.0166", "EAM0166：备件明细不允许为空。");
    add("eam.msg.0167", "选仓库");
    add("eam.msg.0168", "EAM0168：无满足条件的数据。");
    add("eam.msg.0169", "确实要申请领用吗？");
    add("eam.msg.0170", "库存数量");
    add("eam.msg.0171", "出库数量");
    add("eam.msg.0172", "EAM0172：单据编码：%s 已出库完成，不能操作。");
    add("eam.msg.0173", "EAM0173：备件编码：%s 正在产线编码：%s 上使用，不能操作。");
    add("eam.msg.0174", "EAM0174：备件编码：%s 正在设备编码：%s 上使用，不能操作。");
    add("eam.msg.0175", "EAM0175：备件编码：%s 正在工序编码：%s 上使用，不能操作。");
    add("eam.msg.0176", "EAM0176：工装编码：%s 的工装型号编码：%s 在单据编码：%s 中未定义。");
    add("eam.msg.0177", "EAM0177：工装编码：%s 在仓库编码：%s 中，与型号编码：%s 指定的出库仓库不同，不能操作。");
    add("eam.msg.0178", "EAM0178：工装编码：%s 的仓库编码不允许为空。");
    add("eam.msg.0179", "EAM0179：工装型号编码：%s 在仓库编码：%s 中的出库数量已完成，不能操作。");
    add("eam.msg.0180", "");
    add("eam.msg.0181", "");
    add("eam.msg.0182", "EAM0182：设备编码：%s 已绑定仓库/储位编码：%s / %s，不能操作。");
    add("eam.msg.0183", "EAM0183：工装编码：%s 已绑定仓库/储位编码：%s / %s，不能操作。");
    add("eam.msg.0184", "EAM0184：备件编码：%s 已绑定仓库/储位编码：%s / %s，不能操作。");
    add("eam.msg.0185", "EAM0185：条码：%s 同属于设备编码、工装编码，不能操作。");
    add("eam.msg.0186", "EAM0186：条码：%s 同属于设备编码、备件编码，不能操作。");
    add("eam.msg.0187", "EAM0187：条码：%s 同属于工装编码、备件编码，不能操作。");
    add("eam.msg.0188", "EAM0188：设备/工装/备件编码：%s 在组织编码：%s 中未定义。");
    add("eam.msg.0189", "EAM0189：质量状态为：%s，不能操作。");
    add("eam.msg.0190", "关闭人名称");
    add("eam.msg.0191", "EAM0191：调拨明细不允许为空。");
    add("eam.msg.0192", "EAM0192：单据编码：%s 已开始调拨，不能操作。");
    add("eam.msg.0193", "EAM0193：源仓库编码：%s、目的仓库编码：%s 相同，不能操作。");
    add("eam.msg.0194", "条码明细");
    add("eam.msg.0195", "调拨明细");
    add("eam.msg.0196", "型号名称");
    add("eam.msg.0197", "EAM0197：质量状态为：%s，不能操作。");
    add("eam.msg.0198", "EAM0198：备件型号编码：%s 无满足待绑定的数据。");
    add("eam.msg.0199", "EAM0199：保养项目编码：%s 的质量状态为：%s，不能操作。");
    add("eam.msg.0200", "选调拨单");
    // One slot for the quantity still waiting to be bound. The text requires the bound quantity to
    // be above zero and at most that slot. For example, with 4 waiting, 0 and 5 fall outside the
    // stated rule while 1 to 4 fall within it.
    add("eam.msg.0201", "EAM0201：绑定数量须大于零，且不能大于待绑定数量：%s。");
    add("eam.msg.0202", "EAM0202：工装型号编码：%s 的特殊分类：%s 的张力测试标准未定义。");
    add("eam.msg.0203", "EAM0203：调拨单编码：%s 的状态为：%s，不能操作。");
    add("eam.msg.0204", "调拨单编码");
    // Five slots; the first two are a label and a value, such as a kind of code and the code
    // itself, followed by model code, source warehouse code and document code.
    add("eam.msg.0205", "EAM0205：%s：%s 对应的型号编码：%s、源仓库编码：%s 在单据编码：%s 中未定义。");
    add("eam.msg.0206", "EAM0206：%s：%s 对应的型号编码：%s 已调拨完成，不能操作。");
    add("eam.msg.0207", "EAM0207：型号编码：%s 超调拨，不能操作。");
    add("eam.msg.0208", "EAM0208：单据编码：%s 已调拨完成，不能操作。");
    add("eam.msg.0209", "EAM0209：用户编码：%s 对调拨单编码：%s 的源仓库编码：%s 无操作权限。");
    add("eam.msg.0210", "EAM0210：备件型号编码：%s 已调拨完成，不能操作。");
    add("eam.msg.0211", "EAM0211：组织编码：%s、备件型号编码：%s、源仓库编码：%s 在单据编码：%s 中未定义。");
    add("eam.msg.0212", "EAM0212：调拨数量：%s 大于库存明细行的数量：%s，不能操作。");
    add("eam.msg.0213", "EAM0213：调拨数量：%s 大于备件型号编码：%s 的未完成数量：%s，不能操作。");
    add("eam.msg.0214", "EAM0214：单据编码：%s 已开始报废，不能操作。");
    add("eam.msg.0215", "维修人名称");
    add("eam.msg.0216", "EAM0216：维修单编码：%s 只能由维修人：%s、维修人名称：%s 进行操作。");
    add("eam.msg.0217", "选报废单");
    add("eam.msg.0218", "EAM0218：%s：%s 不属于供应商编码：%s，不能操作。");
    add("eam.msg.0219", "EAM0219：%s：%s 对应的型号编码：%s 在单据编码：%s 中未定义。");
    add("eam.msg.0220", "EAM0220：%s：%s 对应的型号编码：%s 已报废完成，不能操作。");
    add("eam.msg.0221", "EAM0221：优先级值不正确。");
    add("eam.msg.0222", "EAM0222：设备编码：%s 在组织编码：%s 中的仓库编码未定义。");
    add("eam.msg.0223", "EAM0223：单据编码：%s 已开始送修，不能操作。");
    add("eam.msg.0224", "维修完成");
    add("eam.msg.0225", "EAM0225：设备编码：%s 无正在外部送修记录。");
    add("eam.msg.0226", "EAM0226：工装编码：%s 无正在外部送修记录。");
    add("eam.msg.0227", "EAM0227：备件编码：%s 无正在外部送修记录。");
    add("eam.msg.0228", "EAM0228：设备/工装/备件编码：%s 在组织编码：%s 中未定义。");
    // Four slots. The last one sits after the word for perform, so it takes the name of the action
    // that only the named user may carry out on this repair order.
    add("eam.msg.0229", "EAM0229：维修单编码：%s 只能由用户编码：%s、用户名称：%s 进行 %s。");
    add("eam.msg.0230", "EAM0230：数据异常，条码对应多个外部送修单，如：%s、%s，不能操作。");
    add("eam.msg.0231", "转派");
    add("eam.msg.0232", "接收");
    add("eam.msg.0233", "评分");
    add("eam.msg.0234", "指派");
    add("eam.msg.0235", "开始维修");
    // Confirmation with a single slot where the action name goes. The text of eam.msg.0346 further
    // down is identical, so both keys render the same prompt.
    add("eam.msg.0236", "确实要%s吗？");
    add("eam.msg.0237", "EAM0237：维修单编码：%s 只能由用户编码：%s、用户名称：%s 进行评分。");
    // Two slots. The second is joined directly before the word for completed, so it takes an
    // action word and the text reads as that action already being finished for the document.
    add("eam.msg.0238", "EAM0238：单据编码：%s 已%s完成，不能操作。");
    add("eam.msg.0239", "报废");
    add("eam.msg.0240", "调拨");
    add("eam.msg.0241", "EAM0241：报废数量：%s 大于库存明细行的数量：%s，不能操作。");
    add("eam.msg.0242", "EAM0242：报废数量：%s 大于备件型号编码：%s 的未完成数量：%s，不能操作。");
    add("eam.msg.0243", "EAM0243：接收人：%s，不能操作。");
    add("eam.msg.0244", "EAM0244：单据编码：%s 已开始外部校准，不能操作。");
    add("eam.msg.0245", "校准");
    add("eam.msg.0246", "EAM0246：%s：%s 对应的型号编码：%s 已送修完成，不能操作。");
    add("eam.msg.0247", "操作成功！注：单据编码：%s 已送修完成。");
    add("eam.msg.0248", "操作成功！注：单据编码：%s 已%s完成。");
    add("eam.msg.0249", "请输入设备/工装/备件编码查找单据");
    add("eam.msg.0250", "EAM0250：%s：%s 无正在外部校准记录。");
    add("eam.msg.0251", "EAM0251：数据异常，条码对应多个外部校准单，如：%s，不能操作。");
    add("eam.msg.0252", "批量正常");
    add("eam.msg.0253", "批量不良");
    add("eam.msg.0254", "请确认条码状态后再操作。");
    add("eam.msg.0255", "校准完成");
    add("eam.msg.0256", "EAM0256：保养项目明细不允许为空。");
    add("eam.msg.0257", "原保养项目附件");
    add("eam.msg.0258", "组织策略：%s 未定义送检工装型号对应的特殊分类，不能操作。");
    add("eam.msg.0259", "EAM0259：工装编码：%s 已入库，不能操作。");
    add("eam.msg.0260", "EAM0260：组织策略：%s 未定义送检设备型号对应的特殊分类，不能操作。");
    add("eam.msg.0261", "申请备件");
    add("eam.msg.0262", "备件明细");
    add("eam.msg.0263", "EAM0263：备件编码：%s 已入库，不能操作。");
    add("eam.msg.0264", "EAM0264：%s：%s 对应的型号编码：%s 已校准完成，不能操作。");
    add("eam.msg.0265", "");
    add("eam.msg.0266", "");
    add("eam.msg.0267", "设备/工装/备件编码");
    add("eam.msg.0268", "选故障项目");
    add("eam.msg.0269", "EAM0269：组织编码：%s 的组织策略：维修步骤不包含指派，不能操作。");
    add("eam.msg.0270", "EAM0270：设备编码：%s 为虚拟设备，不能操作。");
    add("eam.msg.0271", "EAM0271：条码：%s 同属于设备编码与工装编码，不能操作。");
    add("eam.msg.0272", "EAM0272：条码：%s 同属于设备编码与备件编码，不能操作。");
    add("eam.msg.0273", "EAM0273：条码：%s 同属于工装编码与备件编码，不能操作。");
    add("eam.msg.0274", "操作成功！维修单编码为：%s，请及时通知人员进行处理。");
    add("eam.msg.0275", "EAM0275：组织策略：%s 未定义送检备件型号对应的特殊分类，不能操作。");
    // Contains no %s. The braces and the sample feeder code are literal text showing the expected
    // code format, so no argument is consumed.
    add("eam.msg.0276", "EAM0276：无效供料器编码，正确格式为：xxx-{x}，如：F001-1。");
    add("eam.msg.0277", "EAM0277：备件编码型号：%s 的供料器属性在组织编码：%s 中未定义。");
    add("eam.msg.0278", "EAM0278：供料器编码：%s 的后缀：%s 在供料器型号属性中未定义。");
    add("eam.msg.0279", "温馨提示：工装编码：%s 已自动生成维修单，其单据编码为：%s，请及时处理。");
    add("eam.msg.0280", "温馨提示：工装编码：%s 已自动生成外部送修单，其单据编码为：%s，请及时处理。");
    add("eam.msg.0281", "工装/备件编码");
    add("eam.msg.0282", "EAM0282：工装编码：%s 对应的工装型号编码：%s 未启用领用与归还，不能操作。");
    add("eam.msg.0283", "EAM0283：工装型号编码：%s 的特殊分类：%s 在组织编码：%s 的策略：%s 中未定义。");
    add("eam.msg.0284", "EAM0284：工装编码：%s 已检，不能操作。");
    add("eam.msg.0285", "EAM0285：备件编码：%s 对应的备件型号编码：%s 未启用领用与归还，不能操作。");
    add("eam.msg.0286", "EAM0286：备件型号编码：%s 的特殊分类：%s 在组织编码：%s 的策略：%s 中未定义。");
    add("eam.msg.0287", "EAM0287：备件编码：%s 已检，不能操作。");
    add("eam.msg.0288", "EAM0288：采购单编码：%s 已开始入库，不能操作。");
    // Prompt with no %s; the trailing hash character is part of the displayed text, as in
    // eam.msg.0290 below.
    add("eam.msg.0289", "请输入出库数量 #");
    add("eam.msg.0290", "请输入调拨数量 #");
    add("eam.msg.0291", "备件编码：%s 已自动生成检验单，其检验单编码为：%s，请及时处理。");
    add("eam.msg.0292", "温馨提示：备件编码：%s 已自动生成维修单，其单据编码为：%s，请及时处理。");
    add("eam.msg.0293", "温馨提示：备件编码：%s 已自动生成外部送修单，其单据编码为：%s，请及时处理。");
    add("eam.msg.0294", "EAM0294：单据编码：%s 的型号明细不允许为空。");
    add("eam.msg.0295", "EAM0295：单据编码：%s 中的备件型号管理方式为：%s，不能操作。");
    add("eam.msg.0296", "EAM0296：%s：%s 在单据编码 ：%s 中未定义。");
    add("eam.msg.0297", "EAM0297：单据编码：%s 下的型号管理方式为：%s，不能操作。");
    add("eam.msg.0298", "EAM0298：%s：%s 的仓库编码不允许为空。");
    add("eam.msg.0299", "EAM0299：%s：%s 对应的型号编码：%s 在单据编码：%s 中未定义。");
    add("eam.msg.0300", "EAM0300：备件型号编码：%s 在组织编码：%s 中未启用领用与归还，不能操作。");
    // Four slots: label, value, total usage count and the scrap threshold count. The text says the
    // count has reached the threshold.
    add("eam.msg.0301", "EAM0301：%s：%s 的总使用次数：%s 达到报废值：%s，不能操作。");
    add("eam.msg.0302", "EAM0302：%s：%s 的总使用天数：%s 达到报废值：%s，不能操作。");
    // Four slots for a warning: label, value, warning line in times and remaining times before
    // scrap. The next entries follow the same shape, switching between times and days.
    add("eam.msg.0303", "%s：%s 已超保养预警使用线：%s 次，剩余：%s 次报废");
    add("eam.msg.0304", "%s：%s 剩余：%s 次报废");
    add("eam.msg.0305", "%s：%s 已超提前报废预警线：%s 次，剩余：%s 次报废");
    add("eam.msg.0306", "%s：%s 已超保养预警使用线：%s 天，剩余：%s 天报废");
    add("eam.msg.0307", "%s：%s 剩余：%s 天报废");
    add("eam.msg.0308", "%s：%s 已超提前报废预警线：%s 天，剩余：%s 天报废");
    add("eam.msg.0309", "警告");
    add("eam.msg.0310", "EAM0310：%s：%s 在组织编码：%s 中未定义。");
    // Four slots. The third is joined directly after the possessive particle, so it takes the name
    // of a property and the fourth its value.
    add("eam.msg.0311", "EAM0311：%s：%s 的%s为：%s，不能操作。");
    add("eam.msg.0312", "EAM0312：参数：%s 不允许为空。");
    add("eam.msg.0313", "EAM0313：%s：%s 对应的型号编码：%s 在组织编码：%s 中未定义。");
    // Three slots. The third sits directly after the word for at, so it takes the place where the
    // item is already online.
    add("eam.msg.0314", "EAM0314：%s：%s 在%s 已上线，不能操作。");
    // Whole message is a slot followed by a fixed confirmation question, so the caller supplies
    // the full lead-in sentence.
    add("eam.msg.0315", "%s，确实要操作吗？");
    add("eam.msg.0316", "EAM0316：工装型号编码：%s 在组织编码：%s 中未启用领用与归还，不能操作。");
    add("eam.msg.0317", "EAM0317：%s：%s 的总使用天数：%s 达到外部校准间隔天数上限：%s，不能操作。");
    add("eam.msg.0318", "%s：%s 已超外部校准提前预警线：%s 天，剩余：%s 天外部校准");
    add("eam.msg.0319", "%s：%s 剩余：%s 天外部校准");
    add("eam.msg.0320", "EAM0320：单据编码：%s 已送修完成，不能操作。");
    add("eam.msg.0321", "EAM0321：%s：%s 未上线，不能操作。");
    add("eam.msg.0322", "EAM0322：组织策略：备件类归还后需检验类型、备件类归还后需保养类型 在组织编码：%s 中冲突，不能操作。");
    add("eam.msg.0323", "EAM0323：备件编码：%s 对应的型号编码：%s 的特殊分类为：%s，不能操作。");
    add("eam.msg.0324", "EAM0324：请使用供料器解绑功能进行操作。");
    // One slot for a count of successful items, with no EAM prefix, so it reads as a summary.
    add("eam.msg.0325", "总操作成功项：%s。");
    add("eam.msg.0326", "EAM0326：组织策略：工装类归还后需检验类型、工装类归还后需保养类型 在组织编码：%s 中冲突，不能操作。");
    add("eam.msg.0327", "EAM0327：所有保养项的质量状态为：%s，保养结果只能为：%s。");
    add("eam.msg.0328", "EAM0328：保养结果只能为：%s。");
    add("eam.msg.0329", "基础信息");
    add("eam.msg.0330", "故障信息");
    add("eam.msg.0331", "维修结果");
    add("eam.msg.0332", "评分信息");
    add("eam.msg.0333", "维修");
    add("eam.msg.0334", "EAM0334：请使用制造执行系统的模治具上线功能进行操作。");
    // Second slot is joined directly before the word for code. It takes a category word alone,
    // such as the tooling, equipment and spare part labels registered just below.
    add("eam.msg.0335", "EAM0335：条码：%s 同属于%s编码，不能操作。");
    add("eam.msg.0336", "工装");
    add("eam.msg.0337", "设备");
    add("eam.msg.0338", "备件");
    add("eam.msg.0339", "设备编码：%s 已自动生成检验单，其检验单编码为：%s，请及时处理。");
    add("eam.msg.0340", "温馨提示：设备编码：%s 已自动生成维修单，其单据编码为：%s，请及时处理。");
    add("eam.msg.0341", "温馨提示：设备编码：%s 已自动生成外部送修单，其单据编码为：%s，请及时处理。");
    add("eam.msg.0342", "校准完成附件");
    add("eam.msg.0343", "EAM0343：MES已授权，请使用MES的模治具下线功能进行操作。");
    add("eam.msg.0345", "请输入设备/工装编码查找单据");
    add("eam.msg.0346", "确实要%s吗？");
    add("eam.msg.0347", "工装编码：%s 的保养结果为：%s，自动生成%s单，确实要操作吗？");
    add("eam.msg.0348", "保养预警");
    add("eam.msg.0349", "EAM0349：备件型号编码：%s 在保养单下的数量：%s 大于设备型号编码：%s 下备件型号明细数量：%s，不能操作。");
    add("eam.msg.0350", "EAM0350：采购单编码：%s 已完成入库，不能操作。");
    add("eam.msg.0351", "故障附件");
    add("eam.msg.0352", "维修附件");
    add("eam.msg.0353", "EAM0353：%s：%s 未领用，不能操作。");
    add("eam.msg.0354", "EAM0354：工装编码：%s 已领用，不能操作。");
    add("eam.msg.0355", "EAM0355：操作未定义。");
    add("eam.msg.0356", "EAM0356：单据编码：%s 未出库，不能操作。");
    add("eam.msg.0357", "EAM0357：单据编码：%s 已领用，不能操作。");
    add("eam.msg.0358", "EAM0358：单据编码：%s 下以数量管理的备件型号未启用领用，不能操作。");
    add("eam.msg.0359", "领用");
    add("eam.msg.0360", "确实要领用吗？");
    add("eam.msg.0361", "注：出库单编码：%s 已领用完成。");
    add("eam.msg.0362", "EAM0362：备件型号编码：%s 未出库，不能操作。");
    add("eam.msg.0363", "EAM0363：备件型号编码：%s 在出库单中未启用归还，不能操作。");
    add("eam.msg.0364", "EAM0364：备件型号编码：%s 已归还，不能操作。");
    add("eam.msg.0365", "EAM0365：参数：%s 只能是数字类型。");
    add("eam.msg.0366", "选型号");
    add("eam.msg.0367", "备件型号编码：%s 已归还完成。");
    add("eam.msg.0368", "第%s周");
    add("eam.msg.0369", "EAM0369：条码：%s 已使用，不能操作。");
    add("eam.msg.0370", "EAM0370：条码：%s 对应的型号编码为：%s，不能操作。");
    add("eam.msg.0371", "年份");
    add("eam.msg.0372", "待收数量");
    add("eam.msg.0373", "单据编码：%s 已出库完成。");
    add("eam.msg.0374", "单据编码：%s 已采集完成。");
    add("eam.msg.0375", "单据编码：%s 已领用完成。");
    add("eam.msg.0376", "单据编码：%s 已归还完成。");
    add("eam.msg.0377", "调拨单编码：%s 已调拨完成。");
    add("eam.msg.0378", "EAM0378：出库数量：%s 大于剩余可出库数量：%s，不能操作。");
    add("eam.msg.0379", "EAM0379：备件编码：%s 正在 %s 上使用，不能操作。");
    add("eam.msg.0380", "EAM0380：%s：%s 已领用，不能操作。");
    add("eam.msg.0381", "EAM0381：工装编码：%s 的仓库编码未定义。");
    add("eam.msg.0382", "EAM0382：型号编码：%s 超报废，不能操作。");
    add("eam.msg.0383", "EAM0383：%s：%s 对应的型号编码：%s 的特殊分类为：%s，不能操作。");
    add("eam.msg.0384", "EAM0384：设备编码：%s 对应的设备型号编码：%s 不需要校准，不能操作。");
    add("eam.msg.0385", "EAM0385：工装编码：%s 对应的工装型号编码：%s 不需要校准，不能操作。");
    add("eam.msg.0386", "供料器保养明细");
    add("eam.msg.0387", "供料器编码汇总");
    add("eam.msg.0388", "保养内容汇总");
    add("eam.msg.0389", "未创建保养单");
    add("eam.msg.0390", "或剩余使用次数");
    add("eam.msg.0391", "维修备件明细");
    add("eam.msg.0392", "操作成功！注：单据编码：%s 已采集完成。");
    add("eam.msg.0393", "EAM0393：%s：%s 的仓库编码未定义，不能操作。");
    add("eam.msg.0394", "EAM0394：%s：%s 对应的型号编码：%s 在组织编码：%s 中未启用。");
    add("eam.msg.0395", "EAM0395：单据编码：%s 正在检验，不能操作。");
    add("eam.msg.0396", "EAM0396：单据编码：%s 的设备型号编码：%s 数量大于采购单编码：%s 中此型号的总申请入库数量：%s，不能操作。");
    add("eam.msg.0397", "EAM0397：单据编码：%s 的工装型号编码：%s 数量大于采购单编码：%s 中此型号的总申请入库数量：%s，不能操作。");
    add("eam.msg.0398", "EAM0398：单据编码：%s 的备件型号编码：%s 数量大于采购单编码：%s 中此型号的总申请入库数量：%s，不能操作。");
    add("eam.msg.0399", "EAM0399：维修单编码：%s 只能由用户编码：%s、用户名称：%s 或创建人进行转派。");
    // This text is written with HTML entities (&gt;, &lt;) and <br/> breaks, so it only reads
    // correctly where it is rendered as HTML. Replacing the entities with raw < or > characters
    // would let them be taken as markup.
    add("eam.msg.0400", "常规范围表示：=x、&gt;x、&gt;=x、&lt;x、&lt;=x、±x、±x%； <br/> 散列值：任意括号中的值[x1,x2,x3…Xn]； <br/> 范围：从x到y：[x~y]； <br/> 不包含范围：(x~y]或(x~y)； <br/> 散列与范围合并：[x1,x2,x3…Xn,y1~y5,y7~y9]。");
    // Same text as eam.msg.0038. The two keys show the same caption.
    add("eam.msg.0401", "标签明细");
    add("eam.msg.0402", "EAM0402：采购单编码：%s 的序号：%s 已入库数量为零，不能操作。");
    add("eam.msg.0403", "EAM0403：采购单编码：%s 已入库数量为零，不能操作。");
    add("eam.msg.0404", "点检中");
    add("eam.msg.0405", "EAM0405：组织编码：%s、备件编码：%s 已入库，不能操作。");
    add("eam.msg.0406", "EAM0406：组织编码：%s、设备编码：%s 已入库，不能操作。");
    add("eam.msg.0407", "EAM0407：组织编码：%s、工装编码：%s 已入库，不能操作。");
    add("eam.msg.0408", "EAM0408：工装编码：%s 从创建时间：%s 到计划开始时间：%s 的总天数：%s 达到报废天数值：%s，不能操作。");
    add("eam.msg.0409", "EAM0409：备件编码：%s 从创建时间：%s 到计划开始时间：%s 的总天数：%s 达到报废天数值：%s，不能操作。");
    add("eam.msg.0410", "EAM0410：%s：%s 未领用前检验，不能操作。");
    add("eam.msg.0411", "EAM0411：备件型号编码：%s 申请总数量：%s 大于设备型号编码：%s 指定的备件上限值：%s，不能操作。");
    add("eam.msg.0412", "选保养类型");
    add("eam.msg.0413", "新设备编码");
    add("eam.msg.0414", "查看保养项目");
    add("eam.msg.0415", "退货");
    add("eam.msg.0416", "单据编码：%s 已退货完成。");
    add("eam.msg.0417", "EAM0417：设备编码：%s 在保养清单中未找到匹配数据，不能操作。");
    add("eam.msg.0418", "EAM0418：设备型号编码：%s、保养类型：%s 的保养项目明细未定义。");
    add("eam.msg.0419", "设备编码：%s 的保养结果为： %s 且不自动生成维修单，确实要操作吗？");
    add("eam.msg.0420", "外部送修单编码");
    add("eam.msg.0421", "内部送修单编码");
    add("eam.msg.0422", "保养项目");
    // Four slots: label, value, total maintenance duration and the total standard time of the
    // maintenance items. The text refuses when the first duration has not reached the second.
    add("eam.msg.0423", "EAM0423：%s：%s 总保养时长：%s 未达到保养项目总标准用时：%s，不能操作。");
    add("eam.msg.0424", "操作成功！注：%s 的设备已全部保养完成！");
    add("eam.msg.0425", "操作成功！注：设备已全部保养完成！");
    add("eam.msg.0426", "备件出库列表");
    add("eam.msg.0427", "工装出库列表");
    add("eam.msg.0428", "EAM0428：单据编码：%s 已开始内部校准，不能操作。");
    add("eam.msg.0429", "EAM0429：单据编码：%s 有%s记录，不能操作。");
    add("eam.msg.0430", "EAM0430：%s：%s 无正在内部校准记录。");
    add("eam.msg.0431", "EAM0431：数据异常，条码对应多个内部校准单，如：%s，不能操作。");
    add("eam.msg.0432", "保养项行号/总数");
    add("eam.msg.0433", "批量合格");
    add("eam.msg.0434", "确实要把方法为：%s 的保养项批量合格吗？");
    add("eam.msg.0435", "EAM0435：保养单编码：%s 内无方法为：%s 的保养项目，不能操作。");
    add("eam.msg.0436", "EAM0436：保养单编码：%s 的保养明细数据已被修改，不能操作。");
    add("eam.msg.0437", "新工装编码");
    add("eam.msg.0438", "操作成功！注：%s 的工装已全部保养完成！");
    add("eam.msg.0439", "操作成功！注：工装已全部保养完成！");
    add("eam.msg.0440", "EAM0440：工装编码：%s 在保养清单中未找到匹配数据，不能操作。");
    add("eam.msg.0441", "EAM0441：工装型号编码：%s、保养类型：%s 的保养项目明细未定义。");
    add("eam.msg.0442", "工装编码：%s 的保养结果为： %s 且不自动生成维修单，确实要操作吗？");
    add("eam.msg.0443", "新点数");
    add("eam.msg.0444", "测试点");
    add("eam.msg.0445", "计划中");
    add("eam.msg.0446", "已滞后");
    add("eam.msg.0447", "保养中，耗时：");
    add("eam.msg.0448", "完成，耗时：");
    add("eam.msg.0449", "张力测试结果为：%s，确实要操作吗？");
    add("eam.msg.0450", "确实要继续记录点数及测试点吗？");
    add("eam.msg.0451", "EAM0451：设备/工装编码：%s 在组织编码：%s 中未定义。");
    add("eam.msg.0452", "EAM0452：特殊分类为：%s 的备件型号编码：%s 的供料器类型未定义。");
    add("eam.msg.0453", "%s：%s 已超内部校准提前预警线：%s 天，剩余：%s 天内部校准");
    add("eam.msg.0454", "%s：%s 剩余：%s 天内部校准");
    add("eam.msg.0455", "EAM0455：设备编码：%s 在待小时点检清单中未找到匹配数据，不能操作。");
    add("eam.msg.0456", "EAM0456：设备编码：%s 正在 %s 上使用，无法进行维修。");
    add("eam.msg.0457", "EAM0457：设备编码：%s 需存在方法为：%s 的保养项目，不能操作。");
    add("eam.msg.0458", "保养完成。");
    add("eam.msg.0459", "点检完成。");
    add("eam.msg.0460", "EAM0460：单据编码：%s、备件型号编码：%s 的归还状态为：%s，请先归还后再操作。");
    add("eam.msg.0461", "保养单编码：%s 的保养结果为：%s。");
    add("eam.msg.0462", "EAM0462：盘点方案编码： %s 的盘点范围未定义。");
    add("eam.msg.0463", "EAM资产明细");
    // The Java escape \n puts a real line break between the two option descriptions. This differs
    // from eam.msg.0400, which uses HTML breaks instead.
    add("eam.msg.0464", "无差异：对于未盘点到的资产保持原库存不变。\n 标记丢失：对于未盘点到的资产按盘亏处理，盘点结束后请到平账模块中进行平账。");
    add("eam.msg.0465", "盘点结束，并对未盘点资产的处理方式为：%s，继续操作吗？");
    add("eam.msg.0466", "EAM0466：盘点单编码：%s 下无满足条件的型号明细数据，不能操作。");
    add("eam.msg.0467", "EAM0467：用户编码：%s 对盘点单编码：%s 的仓库编码无操作权限。");
    // Three slots split over three lines by \n: the item, the person who counted it and the count
    // time.
    add("eam.msg.0468", "%s 已盘点，继续操作吗？\n盘点人：%s\n盘点时间：%s");
    add("eam.msg.0469", "EAM0469：%s 属于盘点单编码：%s，不能操作。");
    add("eam.msg.0470", "EAM0470：%s 不在盘点方案编码：%s 范围内，不能操作。");
    add("eam.msg.0471", "%s 不在盘点单范围内，确实要盘点吗？");
    add("eam.msg.0472", "EAM0472：型号编码：%s 在组织编码：%s 的备件型号中未定义。");
    add("eam.msg.0473", "EAM0473：%s 的盘点型号未定义。");
    add("eam.msg.0474", "生产保养项目导入");
    add("eam.msg.0475", "EAM0475：EAM型号编码：%s、EAM库存代码：%s 的账面数量发生变化，不能操作。请盘点无差异后再进行平账。");
    add("eam.msg.0476", "EAM0476：工装编码：%s、在设备编码：%s 中不能使用，不能操作。");
    add("eam.msg.0477", "EAM0477：盘点方案编码：%s 无满足盘点范围的型号库存，不能操作。");
    // Three fault grades separated by \n, with no %s slot. Each line defines one grade, from level
    // one down to level three.
    add("eam.msg.0500", "一级（危急故障）：直接威胁设备和人身安全，随时有发生事故的可能，需要立即处理的故障；\n二级（严重故障）：对设备和人身安全有一定的威胁，设备可带病运行或采取临时措施防止事故的发生，但必须列入近期停电计划来消除的故障；\n三级（一般故障）：对设备和人身安全威胁不大，可借设备停电检修机会，再行处理的故障。");
    add("eam.msg.0501", "EAM0501：%s：%s 对应的型号编码：%s 已退货完成，不能操作。");
    add("eam.msg.0502", "EAM0502：型号编码：%s 超退货，不能操作。");
    // Identical text to eam.msg.0501 just above, including the same three-label-and-model slot
    // layout. Only the key and the EAM code differ.
    add("eam.msg.0503", "EAM0503：%s：%s 对应的型号编码：%s 已退货完成，不能操作。");
    add("eam.msg.0504", "EAM0504：退货数量：%s 大于库存明细行的数量：%s，不能操作。");
    add("eam.msg.0505", "EAM0505：退货数量：%s 大于备件型号编码：%s 的未完成数量：%s，不能操作。");
    add("eam.msg.0506", "EAM0506：型号编码：%s 退货明细被其它用户修改，不能操作。");
    // Same sentence and single document-code slot as eam.msg.0294.
    add("eam.msg.0507", "EAM0507：单据编码：%s 的型号明细不允许为空。");
    add("eam.msg.0508", "EAM0508：单据编码：%s 已开始退货，不能操作。");
    add("eam.msg.0509", "EAM0509：项目编码：%s 的保养项类型为：%s，与工装型号不匹配，不能操作。");
    add("eam.msg.0510", "确实要把方法为：一般 的检验项，批量修改为：%s 吗？");
    add("eam.msg.0511", "EAM0511：备件编码：%s 在保养清单中未找到匹配数据，不能操作。");
    add("eam.msg.0512", "EAM0512：备件型号编码：%s、保养类型：%s 的保养项目明细未定义。");
    add("eam.msg.0513", "备件编码：%s 的保养结果为： %s 且不自动生成维修单，确实要操作吗？");
    add("eam.msg.0514", "操作成功！注：备件已全部保养完成！");
    add("eam.msg.0515", "操作成功！注：%s 的备件已全部保养完成！");
    add("eam.msg.0516", "新备件编码");
    add("eam.msg.0517", "温馨提示：%s：%s 的检验单编码为：%s，请及时处理。");
    add("eam.msg.0518", "温馨提示：%s：%s 的保养单编码为：%s，请及时处理。");
    add("eam.msg.0519", "EAM0519：工装型号编码：%s 的特殊分类为：%s，保养项目不允许包含：%s。");
    // The maintenance method is fixed in the text and only the target result is a slot, unlike
    // eam.msg.0434, whose method is itself a slot.
    add("eam.msg.0520", "批量不合格");
    add("eam.msg.0521", "平整度测试");
    add("eam.msg.0522", "EAM0522：%s：%s 的仓库编码未定义。");
    add("eam.msg.0523", "EAM0523：%s：%s 未绑定储位，不能操作。");
    add("eam.msg.0524", "EAM0524：%s：%s 已绑定的储位编码：%s 与目的储位编码相同，不能操作。");
    add("eam.msg.0525", "EAM0525：备件型号编码：%s 无满足待调整的数据。");
    // Two slots: the adjustment quantity that was entered and the upper bound. The range in the
    // text is open at zero and closed at the bound. For example, with a bound of 10, the text
    // excludes 0 and 11 and includes 10.
    add("eam.msg.0526", "EAM0526：调整数量：%s 不正确，值超出范围(0 ~ %s]。");
    add("eam.msg.0527", "EAM0527：储位编码：%s 为空储位，不能操作。");
    add("eam.msg.0528", "EAM0528：目的储位编码：%s 与原储位编码相同，不能操作。");
    // From here on, keys use the column. prefix and map to short captions with no slots. The part
    // after the prefix reads like a column name and must match it character for character.
    add("column.eam_uk_days", "保养后使用天数");
    add("column.eam_total_days", "总使用天数");
    add("column.eam_can_rtn_qty", "可归还数量");
    add("column.eam_rcv_name", "领用人名称");
    add("column.eam_remain_times", "剩余使用次数");
    add("column.eam_remain_days", "剩余使用天数");
    add("column.eam_uk_times", "保养次数");
    add("column.eam_type", "EAM类型");
    add("column.eam_name", "EAM名称");
    add("column.eam_md_type_t", "特殊分类");
    add("column.eam_pre_week", "前置周数");
    add("column.md_name", "型号名称");
    add("column.eam_out_audit_code", "出库单编码");
    add("column.eam_out_name", "出库人");
    add("column.eam_out_date", "出库时间");
    add("column.eam_stock_qty", "库存数量");
    add("column.eam_demand_qty", "需求数量");
    add("column.eam_short_qty", "短缺数量");
    add("column.eam_smd_total_qty", "备件型号总数量");
    add("column.eam_total_qty", "总数量");
    add("column.eam_type_total_qty", "型号总数量");
    add("column.eam_stock_price", "库存总金额");
    // Same caption as column.eam_stock_price, so both keys display the same header text.
    add("column.eam_stock_prices", "库存总金额");
    add("column.eam_md_total_qty", "工装型号总数量");
    add("column.eam_uk_year", "年");
    add("column.eam_uk_week", "周");
    add("column.eam_rel_name", "关联人名称");
    add("column.eam_un_rel_name", "解除人名称");
    add("column.eam_return_by", "归还人");
    add("column.eam_return_date", "归还日期");
    add("column.eam_return_name", "归还人名称");
    add("column.eam_repair_time", "维修用时");
    add("column.eam_inspect_time", "点检用时");
    add("column.eam_ck_code", "点检单编码");
    add("column.eam_ck_user", "点检人");
    add("column.eam_ck_user_name", "点检人名称");
    add("column.eam_mtbf", "平均故障间隔时间");
    add("column.eam_rp_avg_time", "平均故障修复时间");
    add("column.eam_uk_user_name", "保养人名称");
    add("column.eam_day_interval", "保养后间隔天数");
    add("column.eam_return_qty", "退货数量");
    // This key and the next end with an underscore. That underscore is part of the key, so a
    // lookup without it will not match.
    add("column.tot_used_times_", "总使用次数");
    add("column.uk_used_times_", "保养后使用次数");
    add("column.eam_indays", "库龄（天）");
    // Last registration, a caption for the destination storage location code. The constructor ends
    // here with no further calls.
    add("column.to_storeloc_code", "目的储位编码");
  }
}
