/*
 * Registers a fixed table of message keys and their Chinese texts for the SMT production area. It
 * does so in a no-argument constructor that calls the inherited add once per entry, pairing a key
 * string with its text. Keys are "smt.msg." plus a four-digit number, grouped in numbered ranges
 * by topic, followed by a tail of "column." keys used as column headings. Refusal texts begin with
 * their own code, SMT plus digits, and usually end with "不能操作"; the rest are labels, prompts,
 * confirmation questions, alerts or result summaries. The %s markers follow java.util.Formatter
 * syntax, so when a text is rendered with String.format the arguments fill the markers left to
 * right.
 */
package com.renvevex.ims.common.dbinit.dml.smt;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * IMS数据库初始化数据：消息表。
 */
@DbMetaData
public class ImsMessageDml extends BaseImsMessageDml {


    /**
     * 构造函数：添加消息。
     */
    public ImsMessageDml() {

        // The 0001–0007 group checks printers and scraper blades (刮刀) against a production line or
        // work order, and each refusal repeats its key number as its code, so key 0001 shows
        // SMT0001. With a single argument "L01" this text renders as "SMT0001：产线编码：L01
        // 未配置印刷机，不能操作。". Arguments must follow the order in which the text names things, because
        // every marker is filled by position.
        add("smt.msg.0001", "SMT0001：产线编码：%s 未配置印刷机，不能操作。");
        // Two markers, the line code first and the printer model code second. Passing them the
        // other way round would print the model code where the text names the line.
        add("smt.msg.0002", "SMT0002：产线编码：%s 下印刷机型号编码：%s 的刮刀数量均为零，不能操作。");
        add("smt.msg.0003", "SMT0003：刮刀编码：%s 在产线编码：%s 已上线，不能操作。");
        // Three markers in order: work order code, the number of printers, and the upper limit
        // that has been reached. For example, "MO1", 2 and 4 give "工单编码：MO1
        // 有2台印刷机，已上线刮刀数量达到上限值：4". The text never computes the limit, so the caller supplies it.
        add("smt.msg.0004", "SMT0004：工单编码：%s 有%s台印刷机，已上线刮刀数量达到上限值：%s，不能操作。");
        add("smt.msg.0005", "SMT0005：刮刀编码：%s 的特殊分类为：%s，不能操作。");
        add("smt.msg.0006", "SMT0006：刮刀编码：%s 未上线，不能操作。");
        // Although it carries a code like the refusals, 0007 is a completion notice that ends with
        // an exclamation mark, reporting that all blades the line needs (count in the second
        // marker) are online.
        add("smt.msg.0007", "SMT0007：产线编码：%s 所需刮刀数量：%s 已全部上线！");
        // Keys 0008–0012 have no code and no markers. They are short labels for a new printer, the
        // printer code, the matching blade details, and the blade model code and name, and they
        // can be used as-is without formatting.
        add("smt.msg.0008", "新印刷机");
        add("smt.msg.0009", "印刷机编码");
        add("smt.msg.0010", "适配的刮刀明细");
        add("smt.msg.0011", "刮刀型号编码");
        add("smt.msg.0012", "刮刀型号名称");

        // Two markers: the blade code, then a list of printer codes, passed as one already-joined
        // string in which the blade fits none of the printers.
        add("smt.msg.0050", "SMT0050：刮刀编码：%s 在以下印刷机编码：%s 中均不能使用。");

        // Narrows the limit check of 0004 to a single printer within a work order, so it takes
        // three markers: work order, printer code, limit.
        add("smt.msg.0051", "SMT0051：工单编码：%s 、印刷机编码：%s 已上线刮刀数量达到上限值：%s，不能操作。");

        // Keys 0101–0118 are alert texts rather than refusals, with no SMT code and no "不能操作"
        // ending. This one takes device, zone, position and remaining quantity, and the trailing
        // space inside the quotes is part of the stored text.
        add("smt.msg.0101", "设备编码：%s，分区：%s，位置：%s，剩余数量：%s ");
        // Two markers: planned quantity, then actual quantity. The fixed wording states the plan
        // has been reached or exceeded, so it fits a case such as plan 500 and actual 520, not one
        // where actual is lower.
        add("smt.msg.0102", "计划数量：%s，实际生产数量：%s。生产数量已达到或超过计划数量。");
        // Two markers: device code and the last communication time, which the caller formats
        // before passing.
        add("smt.msg.0103", "设备编码：%s，通讯异常，最近通讯时间：%s。");
        add("smt.msg.0104", "设备编码：%s，分区：%s，位置：%s 对应物料编码：%s 未上料。");
        add("smt.msg.0105", "锡膏未检验，锡膏物料编码：%s。");
        add("smt.msg.0106", "胶水未检验，胶水物料编码：%s。");
        // Three markers: LPN, exposed time, and the configured limit. No unit appears in the text,
        // so any unit must be part of the values passed.
        add("smt.msg.0107", "LPN：%s 已暴露时间：%s 超出设定值：%s。");
        // Five markers: device, position, loss count, loss rate and standard loss rate. The ‰ sign
        // is literal text after the fourth and fifth markers, so the caller passes bare per-mille
        // numbers; 2.5 and 2 render as "抛料率 2.5‰ 超出标准抛料率 2‰".
        add("smt.msg.0108", "设备/位置：%s/%s 的抛料数 %s，抛料率 %s‰ 超出标准抛料率 %s‰。");
        // 0109 reports first-pass yield below its lower limit and 0110 a defect rate above its
        // upper limit. Both take the work order, the actual rate and the limit, in that order.
        add("smt.msg.0109", "工单编码：%s 直通率：%s 超出标准直通率下限：%s。");
        add("smt.msg.0110", "工单编码：%s 不良率：%s 超出标准不良率上限：%s。");
        // 0111 and 0112 share six markers: line, device, position, feeder code, the actual value
        // and the warning threshold. 0111 counts uses and 0112 counts days, so the same argument
        // list works for either once the measure changes.
        add("smt.msg.0111", "产线编码：%s，设备/位置：%s/%s 供料器编码：%s 使用次数 %s 超过保养预警使用次数 %s。");
        add("smt.msg.0112", "产线编码：%s，设备/位置：%s/%s 供料器编码：%s 使用天数 %s 超过保养预警使用天数 %s。");
        // Three markers: device, zone, and the minutes since the last one-by-one inspection.
        add("smt.msg.0113", "设备编码：%s，分区：%s 超过 %s 分钟未逐一巡检。");
        // 0114–0118 open with the same frame: interval start, interval end, actual production
        // minutes, standard capacity, actual output. Only the ending differs. 0114 has five
        // markers, 0115 and 0116 add one limit each, and 0117 adds both lower and upper limits for
        // seven. With String.format, too few arguments raise MissingFormatArgumentException and
        // extra ones are ignored.
        add("smt.msg.0114", "时间区间 %s~%s 的实际生产时间为 %s 分钟，标准产能为 %s，实际产出为 %s，实际产出低于标准产能。");
        add("smt.msg.0115", "时间区间 %s~%s 的实际生产时间为 %s 分钟，标准产能为 %s，实际产出为 %s，实际产出低于标准下限 %s。");
        add("smt.msg.0116", "时间区间 %s~%s 的实际生产时间为 %s 分钟，标准产能为 %s，实际产出为 %s，实际产出高于标准上限 %s。");
        add("smt.msg.0117", "时间区间 %s~%s 的实际生产时间为 %s 分钟，标准产能为 %s，实际产出为 %s，实际产出不在标准产能下限%s与上限 %s 范围内。");
        // Actual output is fixed in the text as 零, so 0118 takes only four markers: start, end,
        // minutes and standard capacity.
        add("smt.msg.0118", "时间区间 %s~%s 的实际生产时间为 %s 分钟，标准产能为 %s，实际产出为零，实际产出低于标准产能。");
        // 0119–0124 are labels and results for the feeder check flow: choose zone, items to check,
        // scan feeder code, device/zone, check passed and check complete. The text of 0119 is the
        // same as that of 0296.
        add("smt.msg.0119", "选分区");
        add("smt.msg.0120", "待核对明细");
        add("smt.msg.0121", "扫描供料器编码核对");
        add("smt.msg.0122", "设备/分区");
        add("smt.msg.0123", "核对通过");
        add("smt.msg.0124", "核对完成！");
        // 0125–0133 reject a scanned LPN because of what it belongs to: organization, missing
        // preparation, document, process segment type, line, work order, device or zone. Each puts
        // the LPN in the first marker and the conflicting value after it.
        add("smt.msg.0125", "SMT0125：LPN：%s 的组织编码为：%s，不能操作。");
        add("smt.msg.0126", "SMT0126：LPN：%s 未备料，不能操作。");
        add("smt.msg.0127", "SMT0127：LPN：%s 属于单据编码：%s，不在工单选择列表内，不能操作。");
        add("smt.msg.0128", "SMT0128：LPN：%s 属于工单编码：%s，其工艺段类别为：%s，不能操作。");
        add("smt.msg.0129", "SMT0129：LPN：%s 属于工单编码：%s，其组织编码为：%s，不能操作。");
        add("smt.msg.0130", "SMT0130：LPN：%s 属于工单编码：%s，其产线编码不在产线列表内，不能操作。");
        add("smt.msg.0131", "SMT0131：LPN：%s 属于工单编码：%s，不在工单列表内，不能操作。");
        add("smt.msg.0132", "SMT0132：LPN：%s 属于设备编码：%s，不在设备列表内，不能操作。");
        add("smt.msg.0133", "SMT0133：LPN：%s 属于分区：%s，不在分区下拉列表内，不能操作。");
        // No markers. The accepted feeder code pattern is written in the text, a prefix, a hyphen
        // and a digit, with F001-1 as the sample. Braces are plain characters to String.format.
        add("smt.msg.0134", "SMT0134：无效供料器编码，正确格式为：xxx-{0-9}，如F001-1。");
        add("smt.msg.0135", "SMT0135：备件编码：%s 的备件型号编码：%s 的特殊分类为：%s，不能操作。");
        add("smt.msg.0136", "SMT0136：设备型号编码：%s 不需要绑定供料器，不能操作。");
        add("smt.msg.0137", "SMT0137：设备/位置：%s/%s 未绑定供料器，不能操作。");
        // Four markers: device, position, bound feeder code, scanned value. 0139 compares only the
        // suffix, and takes the expected suffix and the scanned suffix in its last two markers.
        add("smt.msg.0138", "SMT0138：设备/位置：%s/%s 绑定供料器编码：%s 与核对值：%s 不一致，不能操作。");
        add("smt.msg.0139", "SMT0139：设备/位置：%s/%s 只能绑定后缀为：%s 的供料器，与核对值后缀：%s 不一致，不能操作。");
        add("smt.msg.0140", "SMT0140：LPN：%s 在工单编码：%s 中未备料，不能操作。");
        add("smt.msg.0141", "SMT0141：LPN：%s 未绑定供料器，不能操作。");
        add("smt.msg.0142", "SMT0142：LPN：%s 与设备/位置：%s/%s 绑定，不能操作。");
        add("smt.msg.0143", "SMT0143：LPN：%s 不能在设备/位置：%s/%s 上使用。");
        // 0144–0146 check SKU attributes at device/position level: values differ, LPN lacks one,
        // or an LPN with an attribute is not allowed. 0494–0496 repeat the same three cases keyed
        // by material code.
        add("smt.msg.0144", "SMT0144：设备/位置：%s/%s 的SKU属性为：%s 与LPN的不同，不能操作。");
        add("smt.msg.0145", "SMT0145：设备/位置：%s/%s 的SKU属性为：%s，但LPN未指定，不能操作。");
        add("smt.msg.0146", "SMT0146：设备/位置：%s/%s 不能使用有SKU属性的LPN。");
        // Refuses when every device linked to the work order is of a virtual model, with the order
        // code as the only marker.
        add("smt.msg.0148", "SMT0148：工单编码：%s 关联的设备均为虚拟型号，不能操作。");
        add("smt.msg.0149", "SMT0149：工单编码：%s 不需要绑定供料器，不能操作。");
        add("smt.msg.0150", "SMT0150：工单编码：%s 已完成首套上料，不能操作。");
        add("smt.msg.0151", "SMT0151：工单编码：%s 的排位表无管状或带状的位置，不能操作。");
        add("smt.msg.0152", "SMT0152：工单编码：%s 配送核对全部完成，不能操作。");
        add("smt.msg.0153", "SMT0153：设备编码：%s 对应设备型号编码：%s 不需绑定供料器，不能操作。");
        // 0154–0157 are screen labels: scan LPN to find zone, scan LPN to find work order, choose
        // work order, and pre-loading details.
        add("smt.msg.0154", "扫描LPN查找分区");
        add("smt.msg.0155", "扫描LPN查找工单");
        add("smt.msg.0156", "选工单");
        add("smt.msg.0157", "预上料明细");
        add("smt.msg.0158", "");

        // Success notice for smart-feeder first-set loading on the work order given in its one
        // marker. 0160 and 0165 carry identical texts under different keys.
        add("smt.msg.0159", "工单编码：%s 智能供料器首套上料确认完成！");
        add("smt.msg.0160", "SMT0160：工单编码：%s 无智能供料器上料数据，不能操作。");
        add("smt.msg.0161", "SMT0161：工单编码：%s 未程序校验，不能操作。");
        add("smt.msg.0162", "SMT0162：工单编码：%s 的逐一扫描表未定义。");
        add("smt.msg.0163", "SMT0163：供料器序列号：%s 所在的设备/分区：%s/%s 在逐一扫描表中未定义。");
        // Three counts: confirmed, succeeded, failed, e.g. 10, 8 and 2. The text does not check
        // that the last two add up to the first.
        add("smt.msg.0164", "智能供料器上料确认 %s 项，成功 %s 项，失败 %s 项。");
        add("smt.msg.0165", "SMT0165：工单编码：%s 无智能供料器上料数据，不能操作。");
        add("smt.msg.0166", "确认上料");
        add("smt.msg.0167", "SMT0167：自动上料失败，原因：设备/位置未定义。");
        add("smt.msg.0168", "SMT0168：IOT设备编码：%s 无对照关系。");
        add("smt.msg.0169", "SMT0169：设备编码：%s 与产线编码未建立关联关系。");
        add("smt.msg.0170", "SMT0170：产线编码：%s 无在产的工单。");
        // 0171–0174, 0180 and 0181 put an action word in the second marker, and 0186 (上料) or 0187
        // (下料) fits it, with the request id in brackets third. Device "D1", 0186's text, request
        // "R9" and model "M2" give "忽略设备编码：D1 自动上料请求（R9），原因：设备编码对应的型号：M2 …".
        add("smt.msg.0171", "SMT0171：忽略设备编码：%s 自动%s请求（%s），原因：设备编码对应的型号：%s 不需要绑定供料器。");
        add("smt.msg.0172", "SMT0172：忽略设备编码：%s 自动%s请求（%s），原因：设备编码对应的型号：%s 绑定供料器方式未定义。");
        add("smt.msg.0173", "SMT0173：忽略设备编码：%s 自动%s请求（%s）的分区/位置：%s/%s，原因：IOT获取到的供料器序列号未定义。");
        add("smt.msg.0174", "SMT0174：设备编码：%s 自动%s请求（%s）的分区/位置：%s/%s，供料器序列号：%s 失败，原因：位置无备料记录及供料器序列号无绑定记录。");
        // Nine markers. Device, request, zone, position and collected serial come first, then the
        // work order, device, zone and position the serial is bound to, in that order.
        add("smt.msg.0175", "SMT0175：设备编码：%s 自动上料请求（%s）的分区/位置：%s/%s 失败，原因：供料器序列号：%s 绑定工单编码、设备、分区及位置分别为：%s、%s、%s、%s。");
        // Six markers: device, request, zone, position, then the expected serial before the
        // collected one.
        add("smt.msg.0176", "SMT0176：设备编码：%s 自动上料请求（%s）的分区/位置：%s/%s 失败，原因：正确的供料器序列号为：%s，与采集的序列号：%s 不符。");
        add("smt.msg.0177", "SMT0177：设备编码：%s 自动上料请求（%s）的分区/位置：%s/%s 失败，原因：供料器序列号：%s 的生产状态为：%s 。");
        // The last marker takes a free-form error text after "错误：", so it can carry any message
        // the caller has.
        add("smt.msg.0178", "SMT0178：设备编码：%s 自动上料请求（%s）的分区/位置：%s/%s 失败，错误：%s。");
        add("smt.msg.0179", "SMT0179：忽略设备编码：%s 自动上料请求（%s）的分区：%s，原因：分区未定义逐一扫描标志。");
        add("smt.msg.0180", "SMT0180：忽略设备编码：%s 自动%s请求（%s）的分区/位置：%s/%s，原因：供料器序列号：%s 未定义。");
        add("smt.msg.0181", "SMT0181：忽略设备编码：%s 自动%s请求（%s）的分区/位置：%s/%s，原因：供料器序列号：%s 有多个供料器编码。");
        add("smt.msg.0182", "SMT0182：忽略设备编码：%s 自动上料请求（%s）的分区/位置：%s/%s，原因：供料器序列号：%s 已禁用。");
        // Two markers: device and position where the counter was not reset at change-over.
        add("smt.msg.0183", "SMT0183：设备编码：%s 位置：%s 转产未清零。");
        // Same nine-marker order as 0175, but the request id is not wrapped in brackets, and the
        // ending states the bound location is already loaded.
        add("smt.msg.0184", "SMT0184：设备编码：%s 自动上料请求 %s 的分区/位置：%s/%s 失败，原因：供料器序列号： %s 绑定工单编码、设备、分区及位置分别为：%s、%s、%s、%s 已上料。");
        // Unloading counterpart with eight markers: device, request, zone, position, serial, then
        // the device, zone and position the serial is bound to.
        add("smt.msg.0185", "SMT0185：设备编码：%s 自动下料请求 %s 的分区/位置：%s/%s，供料器序列号：%s 失败，原因：供料器序列号绑定的设备、分区、位置分别为：%s、%s、%s。");
        // 0186 and 0187 are single words with no markers. They fit the action marker of the
        // automatic-request texts above.
        add("smt.msg.0186", "上料");
        add("smt.msg.0187", "下料");
        add("smt.msg.0188", "SMT0188：设备编码：%s 自动下料请求 %s 的分区/位置：%s/%s，供料器序列号：%s 失败，原因：%s。");
        // Fixed note: the feeder was pulled out, so its pre-loading lapses.
        add("smt.msg.0189", "供料器拔下，预上料自动失效");
        add("smt.msg.0190", "SMT0190：设备编码：%s 在工单编码：%s 的排位表中无带状或管状的位置，不能操作。");
        add("smt.msg.0191", "SMT0191：设备编码：%s 在工单编码：%s 中配送核对全部完成，不能操作。");
        add("smt.msg.0192", "SMT0192：设备编码：%s 在工单编码：%s 中已完成首套上料，不能操作。");
        // 0193 and 0194 are short status sentences for stencil and blade not online. 1458 gives
        // the same form for tooling.
        add("smt.msg.0193", "钢网未上线。");
        add("smt.msg.0194", "刮刀未上线。");
        // The table name MES_SRUSE is written literally in the text. Only the LPN is filled in.
        add("smt.msg.0195", "SMT0195：LPN：%s 在表MES_SRUSE中无校验记录，数据异常。");
        // In 0196 and 0197 the first marker sits directly before 物料编码 with no separator, so
        // whatever word is passed is joined to it. 0197 adds a third marker for the error text.
        add("smt.msg.0196", "SMT0196：%s物料编码：%s 开封时间超时。");
        add("smt.msg.0197", "SMT0197：%s物料编码：%s 自动用毕出错，错误信息：%s。");
        add("smt.msg.0198", "序号/总行数");
        add("smt.msg.0199", "上料检验超时。");
        // Both the label and its value come from the caller in the form label：value, e.g. "钢网编码"
        // and "S01" give "SMT0200：钢网编码：S01 未上线，不能操作。".
        add("smt.msg.0200", "SMT0200：%s：%s 未上线，不能操作。");
        add("smt.msg.0201", "SMT0201：钢网编码：%s 在产线编码：%s 已上线，不能操作。");
        add("smt.msg.0202", "SMT0202：工单编码：%s 已上线钢网数量达到上限值：%s，不能操作。");
        add("smt.msg.0203", "SMT0203：钢网编码：%s 不能在工单编码：%s 下使用。");
        // Wraps a caller-supplied statement in a confirmation question. 0205 is a fixed question
        // about cancelling a stencil check.
        add("smt.msg.0204", "%s，确实要操作吗？");
        add("smt.msg.0205", "钢网编码：%s 已校验，确实要自动取消此校验吗？");
        add("smt.msg.0206", "产线编码：%s 所需钢网数量：%s 已全部上线！");
        // 0207–0215 are checks for moving an LPN to a target work order: material missing from its
        // slot table, not allowed, empty or mixed container, order changing over, document, state,
        // same location, position mismatch.
        add("smt.msg.0207", "SMT0207：LPN：%s 的物料编码：%s 在目的工单编码：%s 的排位表中未定义。");
        add("smt.msg.0208", "SMT0208：LPN：%s 不允许在目的工单编码：%s 中使用。");
        add("smt.msg.0209", "SMT0209：LPN：%s 为空容器，不能操作。");
        add("smt.msg.0210", "SMT0210：LPN：%s 为容器，且容器内有多种物料或LPN，不能操作。");
        add("smt.msg.0211", "SMT0211：目的工单编码：%s 正在转产，不能操作。");
        add("smt.msg.0212", "SMT0212：LPN：%s 属于单据编码：%s，不能操作。");
        add("smt.msg.0213", "SMT0213：LPN：%s 生产状态为：%s，不能操作。");
        add("smt.msg.0214", "SMT0214：LPN：%s 位置与目的位置相同，不能操作。");
        add("smt.msg.0215", "SMT0215：LPN：%s 的物料编码：%s 在设备/位置：%s/%s 中未定义。");
        // 0216 refuses a work order without PCB demand. 0217 allows PCB material only on the board
        // side named in its marker.
        add("smt.msg.0216", "SMT0216：工单编码：%s 无PCB需求，不能操作。");
        add("smt.msg.0217", "SMT0217：PCB物料只能备料到BOM板面为：%s，不能操作。");
        add("smt.msg.0218", "SMT0218：LPN：%s 为红牌，其红牌编码为：%s，不能操作。");
        add("smt.msg.0219", "SMT0219：LPN：%s 指定SKU：%s，不能在设备/位置：%s/%s 上使用。");
        add("smt.msg.0220", "SMT0220：SKU编码：%s 需求数量等于零，不能操作。");
        add("smt.msg.0221", "SMT0221：LPN：%s 的BIN等级未定义。");
        add("smt.msg.0222", "SMT0222：设备/位置：%s/%s 未定义物料编码：%s 的BIN等级，不能操作。");
        add("smt.msg.0223", "SMT0223：LPN：%s 供应商编码：%s 在物料需求属性表中未定义。");
        // Requires a count strictly above zero. 0254 accepts zero (greater than or equal), so 0 is
        // refused here but passes there.
        add("smt.msg.0224", "SMT0224：清点数量：%s 不正确，值必须大于零。");
        // The bound is strict: borrowing 100 from an LPN with 100 remaining is refused, while 99
        // is within the text's rule.
        add("smt.msg.0225", "SMT0225：借料数量：%s 必须小于LPN的剩余数量：%s。");
        add("smt.msg.0226", "SMT0226：SN：%s 在LPN：%s 内层中未定义。");
        add("smt.msg.0227", "SMT0227：LPN：%s 重复扫描，不能操作。");
        add("smt.msg.0228", "SMT0228：已扫描的内层SN：%s 已包含当前SN：%s，不能操作。");
        // Two markers: counted quantity and initial issued quantity. The text adds that at least
        // one inner SN serial must remain.
        add("smt.msg.0229", "SMT0229：清点数量：%s 小于LPN初始出库数量：%s，内层SN至少要保留一个序列码。");
        // Warning, not refusal: the first marker is the mixed LPN and the second a list of the
        // LPNs it was mixed from, passed as one string.
        add("smt.msg.0230", "警告：LPN：%s 由以下LPN混杂在一起：%s。");
        add("smt.msg.0231", "SMT0231：清点数量：%s 大于LPN的生产剩余数量：%s，不能操作。");
        // 0232 and 0233 record whether a whole LPN or part of it was borrowed. 1314 and 1384 are
        // labels for the whole-LPN case.
        add("smt.msg.0232", "整LPN：%s 借料。");
        add("smt.msg.0233", "LPN：%s 部分借料。");
        // The middle two markers are a label-value pair, such as a kind of code followed by the
        // code itself, placed between 在 and 排位表.
        add("smt.msg.0234", "SMT0234：设备编码：%s 在%s：%s 排位表中未定义。");
        add("smt.msg.0235", "SMT0235：分区：%s 在工单编码：%s 排位表中未定义。");
        add("smt.msg.0236", "SMT0236：位置：%s 在工单编码：%s 排位表中未定义。");
        add("smt.msg.0237", "选目的位置");
        add("smt.msg.0238", "SN采集完成");
        // Input prompt ending in " #". 0700 uses the same ending for the borrowing quantity.
        add("smt.msg.0239", "请输入清点数量 #");
        // 0240–0244 check a new LPN that replaces the original: container purpose, container
        // owner, material, SKU difference, already used.
        add("smt.msg.0240", "SMT0240：新LPN：%s 为容器，其用途为：%s，不能操作。");
        add("smt.msg.0241", "SMT0241：新LPN：%s 为容器，属于工单编码：%s，不能操作。");
        add("smt.msg.0242", "SMT0242：新LPN：%s 的物料编码为：%s，不能操作。");
        add("smt.msg.0243", "SMT0243：新LPN：%s 的SKU与原LPN不同，不能操作。");
        add("smt.msg.0244", "SMT0244：LPN：%s 已使用，不能操作。");
        add("smt.msg.0245", "扫描LPN查找目的位置");
        add("smt.msg.0246", "批量清点");
        add("smt.msg.0247", "待清点LPN");
        add("smt.msg.0248", "SMT0248：LPN：%s 属于工单编码：%s，其工艺段编码不在工艺段列表内，不能操作。");
        add("smt.msg.0249", "SMT0249：LPN：%s 为容器，但容器内无待转的物料。");
        add("smt.msg.0250", "SMT0250：LPN：%s 为容器，请扫描内层LPN。");
        add("smt.msg.0251", "SMT0251：LPN：%s 的目的工单编码为：%s，与当前工单编码不同，不能操作。");
        add("smt.msg.0252", "SMT0252：LPN：%s 的目的工序编码未定义。");
        add("smt.msg.0253", "SMT0253：LPN：%s 的目的工单编码为空，与当前工单编码不同，不能操作。");
        // Counts of zero are accepted here, unlike 0224 and 1337, which require values above zero.
        add("smt.msg.0254", "SMT0254：清点数量必须大于等于零。");
        add("smt.msg.0255", "SMT0255：LPN：%s 包含SN，数量必须为整数。");
        // Same question as 0526 except for spacing: 0526 puts a space before each marker.
        add("smt.msg.0256", "确实要把清点数量由%s 改为%s 吗？");
        add("smt.msg.0258", "SMT0258：SN：%s 重复。");
        // 0259–0263 check a staged (暂存) LPN: not the last unloaded, target order state, count
        // below total use, no outbound record, own state.
        add("smt.msg.0259", "SMT0259：暂存LPN：%s 非最后下料的LPN，不能操作。");
        add("smt.msg.0260", "SMT0260：暂存LPN：%s 对应的目的工单编码：%s 生产状态为：%s，不能操作。");
        // Three markers: LPN, counted quantity, staged total use. For example, count 80 against
        // total use 100 renders a refusal.
        add("smt.msg.0261", "SMT0261：LPN：%s 清点数量：%s 小于暂存表总使用数量：%s，不能操作。");
        add("smt.msg.0262", "SMT0262：暂存LPN：%s 无出库记录，数据异常，请联系管理员。");
        add("smt.msg.0263", "SMT0263：暂存LPN：%s 生产状态为：%s，不能操作。");
        add("smt.msg.0264", "SMT0264：工单编码：%s 下设备编码/分区：%s/%s 逐一扫描标识数据行异常，不能操作。");
        add("smt.msg.0265", "SMT0265：LPN：%s 与工单编码：%s 的设备/位置：%s/%s 绑定，不能操作。");
        add("smt.msg.0266", "SMT0266：钢网编码：%s 所在工单编码：%s 已转产锁定，不能操作。");
        add("smt.msg.0267", "SMT0267：LPN：%s 的物料编码：%s 在工单编码：%s 物料需求中未定义。");
        add("smt.msg.0268", "SMT0268：LPN：%s 的物料编码：%s 在工单编码：%s 排位表中未定义。");
        add("smt.msg.0269", "SMT0269：设备/位置：%s/%s 已绑定LPN：%s，不能操作。");
        add("smt.msg.0270", "SMT0270：设备型号编码：%s 的供料器绑定方式为：%s，不能操作。");
        add("smt.msg.0271", "SMT0271：物料编码：%s 需求未定义LPN的SKU属性：%s，不能操作。");
        // Not a refusal: it points the operator at a loose-material LPN to use first. 0723 says
        // the same with an added SMT prefix and reason.
        add("smt.msg.0272", "SMT0272：设备/位置：%s/%s 请优先使用散料LPN：%s。");
        add("smt.msg.0273", "SMT0273：LPN：%s 不属于工单编码：%s，不能操作。");
        add("smt.msg.0274", "SMT0274：LPN：%s 已使用，不能操作。");
        add("smt.msg.0275", "SMT0275：LPN：%s 属于设备编码：%s，与当前的不同，不能操作。");
        add("smt.msg.0276", "SMT0276：LPN：%s 属于分区：%s，与当前的不同，不能操作。");
        add("smt.msg.0277", "SMT0277：LPN：%s 的备料位置类型为：%s，不能操作。");
        // 0278–0285 are feeder binding rules: feeder unknown in the organization, wrong suffix,
        // already bound, suffix outside 0~3, wrong feeder kind, bound elsewhere, bound to another
        // order, suffix beyond binding length.
        add("smt.msg.0278", "SMT0278：供料器编码：%s 在组织编码：%s 中未定义。");
        add("smt.msg.0279", "SMT0279：位置：%s 应绑定供料器编码后缀为：%s 的供料器。");
        add("smt.msg.0280", "SMT0280：供料器编码：%s 已经与位置：%s 绑定，不能操作。");
        // The valid suffix range, 0 to 3, is written into the text, so only the rejected suffix is
        // passed.
        add("smt.msg.0281", "SMT0281：无效的位置后缀：%s，正确格式为：0~3。");
        add("smt.msg.0282", "SMT0282：位置：%s 应绑定：%s 供料器。");
        add("smt.msg.0283", "SMT0283：供料器编码：%s 已经与位置：%s 绑定，不能再绑定到其它位置。");
        add("smt.msg.0284", "SMT0284：供料器编码：%s 与工单编码：%s 的设备/位置：%s/%s 绑定，不能操作。");
        // Four markers: position, its suffix, feeder code, and the length of the feeder's binding
        // info. A suffix of 3 against a length of 2 is the case this text reports.
        add("smt.msg.0285", "SMT0285：位置：%s 的后缀：%s 大于供料器编码：%s 的供料器绑定信息长度：%s，不能操作。");
        add("smt.msg.0286", "SMT0286：工单编码：%s 状态发生变化，不能操作。");
        add("smt.msg.0287", "目的物料编码");
        add("smt.msg.0288", "借料数量");
        // 0289–0299 are labels for the binding screen. 0291 takes two counts, the work order's
        // total positions and those still to bind, separated by a slash.
        add("smt.msg.0289", "设备编码：%s 总分区数：%s");
        add("smt.msg.0290", "%s 分区供料器总数量：%s");
        add("smt.msg.0291", "工单总位置/待绑定数：%s/%s");
        add("smt.msg.0292", "待绑定明细列表");
        add("smt.msg.0293", "显示LPN明细");
        add("smt.msg.0294", "LPN明细列表");
        add("smt.msg.0295", "自定义绑定位置");
        add("smt.msg.0296", "选分区");
        add("smt.msg.0297", "扫描供料器编码首套上料");
        add("smt.msg.0298", "核对位置编码");
        add("smt.msg.0299", "核对供料器编码");
        // Like 0135 but puts the model under 备件型号为 rather than 备件型号编码, with the same three
        // markers: spare code, model, special class.
        add("smt.msg.0300", "SMT0300：备件编码：%s 的备件型号为：%s，其特殊分类为：%s，不能操作。");
        // 0301, 0302 and 0304 are confirmation questions, not refusals. 0302 takes the feeder code
        // and the number of LPNs already in production.
        add("smt.msg.0301", "供料器编码：%s 未与位置绑定，确实要操作吗？");
        add("smt.msg.0302", "供料器编码：%s 有%s 个LPN已投产，确实要操作吗？");
        add("smt.msg.0303", "已解绑LPN");
        add("smt.msg.0304", "LPN：%s 已投产，确实要解绑吗？");
        add("smt.msg.0305", "SMT0305：设备型号编码：%s 供料器绑定类型未定义。");
        add("smt.msg.0306", "SMT0306：供料器编码：%s 已绑定多个位置，与设备型号：%s 绑定供料器类型不同，不能操作。");
        add("smt.msg.0307", "");
        add("smt.msg.0308", "SMT0308：备件型号编码：%s 供料器类型未定义。");
        add("smt.msg.0309", "SMT0309：设备型号编码：%s 的供料器绑定方式为：%s，但位置：%s 无法区分左中右，不能操作。");
        add("smt.msg.0310", "SMT0310：供料器编码：%s 绑定信息异常（应为%s，实际为%s），不能操作。");
        // 0311 refuses an unknown unbind type. 0312 and 0313 are log lines for unbinding a feeder
        // and an LPN from a feeder.
        add("smt.msg.0311", "SMT0311：解除类型：%s 未定义。");
        add("smt.msg.0312", "供料器编码：%s 解除绑定关系。");
        add("smt.msg.0313", "LPN：%s 解除与供料器编码：%s 绑定关系。");
        // 0314–0321 cover splitting mixed LPNs: no mix record, broken relation, outer LPN state,
        // then labels and notes for printing and listing split and unsplit LPNs.
        add("smt.msg.0314", "SMT0314：LPN：%s 无混合记录，不能操作。");
        add("smt.msg.0315", "SMT0315：LPN：%s 的混合关系异常，不能操作。");
        add("smt.msg.0316", "SMT0316：LPN：%s 的外层LPN：%s 出库状态为：%s，不能操作。");
        add("smt.msg.0317", "打印已分拆的LPN");
        add("smt.msg.0318", "来源于最外层LPN：%s。");
        add("smt.msg.0319", "混合LPN重新组织原因：原外层LPN：%s 已分拆。");
        add("smt.msg.0320", "剩余未分拆LPN明细");
        add("smt.msg.0321", "已分拆LPN明细");
        // 0322–0324 are the three comparison results: identical, different positions, no match.
        // 0325–0347 are A/B column pairs for comparing two programs and their products, lines and
        // BOM versions.
        add("smt.msg.0322", "完全相同");
        add("smt.msg.0323", "点位不同");
        add("smt.msg.0324", "无匹配记录");
        add("smt.msg.0325", "设备程序A");
        add("smt.msg.0326", "设备程序B");
        add("smt.msg.0327", "对比结果");
        add("smt.msg.0328", "程序A-板面");
        add("smt.msg.0329", "程序A-物料编码");
        add("smt.msg.0330", "程序A-用量");
        add("smt.msg.0331", "程序A-点位");
        add("smt.msg.0332", "程序B-板面");
        add("smt.msg.0333", "程序B-物料编码");
        add("smt.msg.0334", "程序B-用量");
        add("smt.msg.0335", "程序B-点位");
        add("smt.msg.0336", "产品编码A");
        add("smt.msg.0337", "产品编码B");
        add("smt.msg.0338", "产品名称A");
        add("smt.msg.0339", "产品名称B");
        add("smt.msg.0340", "机型A");
        add("smt.msg.0341", "机型B");
        add("smt.msg.0342", "产线编码A");
        add("smt.msg.0343", "产线编码B");
        add("smt.msg.0344", "产线名称A");
        add("smt.msg.0345", "产线名称B");
        add("smt.msg.0346", "BOM版本A");
        add("smt.msg.0347", "BOM版本B");
        // 0348–0353 are chart and report titles: loss rate, line-change details, summary,
        // line-change summary, and two capacity charts.
        add("smt.msg.0348", "抛料率");
        add("smt.msg.0349", "换线明细");
        add("smt.msg.0350", "汇总信息");
        add("smt.msg.0351", "换线汇总");
        add("smt.msg.0352", "生产线产能分析图");
        add("smt.msg.0353", "产能趋势图");

        // Two markers: the value already configured, and where it is configured, which forbids
        // naming it again.
        add("smt.msg.0400", "SMT0400：%s 已配置在%s 中，不允许重复指定。");

        // 0401–0418 cover tray and hand-placed positions, pre-loading and first-set completion.
        // Most put the device or work order first and the position or zone after it.
        add("smt.msg.0401", "设备明细");
        add("smt.msg.0402", "SMT0402：位置类型：%s 在工单编码：%s 的排位表中未定义。");

        add("smt.msg.0403", "选设备");
        add("smt.msg.0404", "SMT0404：设备编码：%s 上托盘位置未定义。");
        add("smt.msg.0405", "SMT0405：LPN：%s 不能在设备编码：%s 的托盘位置上使用。");
        add("smt.msg.0406", "SMT0406：物料编码：%s 不能在设备/位置：%s/%s 上使用。");
        // Reminder showing the position's polarity. 1391 is the same sentence without the 温馨提示
        // prefix.
        add("smt.msg.0407", "温馨提示：此位置的极性为：%s。");
        add("smt.msg.0408", "SMT0408：设备编码：%s 上手贴位置未定义。");
        add("smt.msg.0409", "SMT0409：LPN：%s 不能在设备：%s 的手贴位置上使用。");
        add("smt.msg.0410", "SMT0410：位置：%s 在设备编码：%s 中的位置类型为：%s，不能操作。");
        add("smt.msg.0411", "SMT0411：设备编码：%s 在工单编码：%s 的排位表中无带状或管状的位置，不能操作。");
        add("smt.msg.0412", "SMT0412：设备编码：%s 在工单编码：%s 中的预上料完成，不能操作。");
        add("smt.msg.0413", "SMT0413：工单编码：%s 的排位表无管状或带状的位置，不能操作。");
        add("smt.msg.0414", "SMT0414：工单编码：%s 预上料完成，不能操作。");
        add("smt.msg.0415", "SMT0415：设备/分区：%s/%s 已完成首套上料，不能操作。");
        add("smt.msg.0416", "SMT0416：设备/分区：%s/%s 已完成预首套上料，不能操作。");
        add("smt.msg.0417", "SMT0417：LPN：%s 在工单 %s 的设备/位置：%s/%s 预首套上料，不能操作。");
        add("smt.msg.0418", "待绑定供料器编码");
        // 0419–0442 cover usage fine-tuning (微调): labels for before and after, added and removed
        // positions, and demand increments, plus checks on the new usage.
        add("smt.msg.0419", "排位表%s，微调编码为：%s");
        add("smt.msg.0420", "微调后用量");
        add("smt.msg.0421", "选择");
        // The third marker is meant to equal the first times the second. Total production 1000 and
        // unit usage 2 give "1000（总生产数量）*2（单位用量）＝2000; 获取时间：…". 0426 uses the remaining quantity
        // in the same form and has no closing full stop.
        add("smt.msg.0422", "%s（总生产数量）*%s（单位用量）＝%s; 获取时间：%s。");
        add("smt.msg.0423", "校验通过!");
        add("smt.msg.0424", "新增需求数");
        add("smt.msg.0425", "推荐新增需求数");
        add("smt.msg.0426", "%s（剩余生产数量）*%s（单位用量）＝%s; 获取时间：%s");
        // Three markers: main material, how many positions, and a list of those positions passed
        // as one string.
        add("smt.msg.0427", "以下点位存在于主物料 %s 的其它位置,共%s个：%s");
        add("smt.msg.0428", "新增点位");
        add("smt.msg.0429", "新增用量");
        add("smt.msg.0430", "物料需求增量");
        add("smt.msg.0431", "推荐物料需求增量");
        add("smt.msg.0432", "原点位");
        add("smt.msg.0433", "新增点位信息");
        add("smt.msg.0434", "删除点位信息");
        add("smt.msg.0435", "删除用量");
        add("smt.msg.0436", "SMT0436：设备/位置：%s/%s 数据已变化，不能操作。");
        add("smt.msg.0437", "统计类型");
        add("smt.msg.0438", "SMT0438：以下点位新用量与原用量不等，不能操作：%s");
        // Shows the usage difference for one position. "R1", 3, 2 and 1 render "R1: 3 （新用量） – 2
        // （原用量） = 1", and the caller computes the result.
        add("smt.msg.0439", "%s: %s （新用量） – %s （原用量） = %s");
        add("smt.msg.0440", "微调前拼板用量");
        add("smt.msg.0441", "微调后拼板用量");
        // The refusal sends the user to the adjustment type named in the text, "批量点位调整", when a
        // main material's positions share points across several places.
        add("smt.msg.0442", "SMT0442：设备/位置：%s/%s 上的主料在多个位置上使用，且某些点位（如：%s ）在多个位置上共用，请使用“批量点位调整”类型。");
        add("smt.msg.0443", "SMT0443：工单编码： %s 无目的生产状态为： %s 的备料数据，不能操作。");
        add("smt.msg.0444", "SMT0444：工单编码： %s 满足首套自动上料的分区均已完成首套上料，不能操作。");
        add("smt.msg.0445", "SMT0445：工单编码：%s 的逐一扫描信息未定义。");
        add("smt.msg.0446", "SMT0446：工单编码：%s 首套已上料完成，不能操作。");
        add("smt.msg.0447", "SMT0447：设备/位置：%s/%s 需绑定但供料器编码未定义，不能操作。");
        // Three markers: total positions, automatically loaded positions, and a match degree,
        // which the caller computes. For example 40, 30 and a caller-computed 75%.
        add("smt.msg.0448", "总位置数：%s，自动上料位置数：%s，匹配度：%s。");
        // 0449 counts hand-placed LPN items and 0450 counts zones, each as total, succeeded,
        // failed.
        add("smt.msg.0449", "手贴位置LPN总项数：%s，上料成功项：%s，上料失败项：%s");
        add("smt.msg.0450", "总分区数：%s，上料成功分区数：%s，上料失败分区数：%s");
        add("smt.msg.0451", "错误信息如下：");
        // 0452–0456 map an external line code to system lines and devices. 1451–1453 repeat the
        // same three checks with general third-party wording.
        add("smt.msg.0452", "SMT0452：ASM产线编码：%s 无对照关系，不能操作。");
        add("smt.msg.0453", "SMT0453：ASM产线编码：%s 下的设备编码:%s 无对照关系，不能操作。");
        add("smt.msg.0454", "SMT0454：产线编码：%s 有%s个在产的工单，不能操作。");
        add("smt.msg.0455", "SMT0455：LPN：%s 已出库，但在出库记录表中未定义");
        add("smt.msg.0456", "SMT0456：ASM产线编码：%s 对应系统产线编码：%s 工艺段类别为：%s，不能操作。");
        add("smt.msg.0457", "SMT0457：LPN：%s 在设备/位置：%s/%s 已上料，不能操作");
        // The field name ActionType is written literally before the invalid value. 1454 does the
        // same with operationType.
        add("smt.msg.0458", "SMT0458：无效的操作类型值ActionType= %s");
        add("smt.msg.0459", "SMT0459：组织编码：%s、设备型号编码：%s、状态编码：%s 在设备系统状态表中未定义");
        add("smt.msg.0460", "工单已完工，自动提交。");
        add("smt.msg.0461", "SMT0461：LPN：%s 的生产剩余数量为：%s，不能操作。");
        add("smt.msg.0462", "SMT0462：数量：%s 大于LPN的剩余数量：%s，不能操作。");
        add("smt.msg.0463", "扫描供料器编码巡检");
        // 0464 and 0465 take a label-value pair in their first two markers, then report no
        // candidates for tube/strip or TRAY inspection.
        add("smt.msg.0464", "SMT0464：%s：%s 无满足管/带状巡检的条件，不能操作。");
        add("smt.msg.0465", "SMT0465：%s：%s 无满足TRAY巡检的条件，不能操作。");
        add("smt.msg.0466", "操作成功，已全部核对完成。");
        // One marker, the user lacking permission for a count-required operation.
        add("smt.msg.0467", "SMT0467：需清点，用户：%s 无权限操作。");
        add("smt.msg.0468", "扫描LPN查找设备");
        add("smt.msg.0469", "剩余上料总数");
        add("smt.msg.0470", "SMT0470：请求参数：%s 有误，不能操作。");
        add("smt.msg.0471", "SMT0471：LPN：%s 所属工单编码：%s 与产线的工单编码：%s 的不符，不能操作。");
        // 0472–0482 are list and column titles for the fine-tuning screens: new usage, device
        // lists before and after, main and substitute materials, positions, SKUs and usages.
        add("smt.msg.0472", "新用量");
        add("smt.msg.0473", "微调前设备列表");
        add("smt.msg.0474", "微调后设备列表");
        add("smt.msg.0475", "主料列表");
        add("smt.msg.0476", "替代料物料列表");
        add("smt.msg.0477", "微调后点位列表");
        add("smt.msg.0478", "新增点位列表");
        add("smt.msg.0479", "删除点位列表");
        add("smt.msg.0480", "微调后SKU列表");
        add("smt.msg.0481", "微调后用量列表");
        add("smt.msg.0482", "点位列表");

        // New total must be strictly below the old total. A new total of 10 against an old one of
        // 10 is refused, and so is 12 against 10.
        add("smt.msg.0483", "SMT0483：新用量总数：%s 大于等于原用量总数：%s，不能操作。");
        add("smt.msg.0484", "注： 删除供料器位置时，若存在替代料备料数据，系统将同时处理为待退。");

        // 0485 and 0486 share a form: the subject (position or material), a field name, and the
        // allowed range as text.
        add("smt.msg.0485", "SMT0485：点位：%s 的%s不正确，值超出范围%s。");
        add("smt.msg.0486", "SMT0486：物料编码：%s 的%s不正确，值超出范围%s。");
        add("smt.msg.0487", "每个点位总用量：%s。");
        add("smt.msg.0488", "新增需求数量");
        add("smt.msg.0489", "SMT0489：微调后用量不能与微调前相同，请重新输入。");
        // 0490 and 0491 are a mirrored pair. A positive added demand needs a positive usage, and a
        // positive usage needs a positive added demand, so 5 with 0 and 0 with 5 each trigger one
        // of them.
        add("smt.msg.0490", "SMT0490：ERP工单编码：%s 的新增需求数量：%s大于零，用量必须大于零。");
        add("smt.msg.0491", "SMT0491：ERP工单编码：%s 的用量：%s大于零，新增需求数量必须大于零。");
        add("smt.msg.0492", "SMT0492：LPN：%s 的状态已发生变化，请重新扫描。");
        // Refuses when the check code after fine-tuning equals the one before.
        add("smt.msg.0493", "SMT0493：微调后校验编码与微调前校验编码相同，不能操作。");
        add("smt.msg.0494", "SMT0494：物料编码：%s 不能使用有SKU属性的LPN。");
        add("smt.msg.0495", "SMT0495：物料编码：%s 的SKU属性为：%s，但LPN未指定，不能操作。");
        add("smt.msg.0496", "SMT0496：物料编码：%s 的SKU属性为：%s 与LPN的不同，不能操作。");
        // Label and confirmation question for cancelling a change-over.
        add("smt.msg.0497", "取消转产");
        add("smt.msg.0498", "确实要取消转产吗？");
        // Four markers: work order, device, zone, and the hint to refresh because slot table data
        // has changed.
        add("smt.msg.0499", "SMT0499：工单编码：%s，设备编码：%s，分区编码：%s 的排位表数据已变化，请刷新列表重新操作。");
        add("smt.msg.0500", "SMT0500：辅材物料在工单编码：%s 的排位表中未定义。");
        add("smt.msg.0501", "SMT0501：PCB物料在工单编码：%s 的排位表中未定义。");
        add("smt.msg.0502", "SMT0502：工单编码：%s 生产状态为：%s，不能操作。");
        add("smt.msg.0503", "SMT0503：LPN：%s 非拆包状态，不能操作。");
        add("smt.msg.0504", "SMT0504：LPN：%s 的物料编码：%s 的特殊分类为：%s，不能操作。");
        add("smt.msg.0505", "SMT0505：LPN：%s 的生产状态为：%s，不能操作。");
        add("smt.msg.0506", "SMT0506：LPN：%s 剩余数量小于等于零，不能操作。");
        add("smt.msg.0507", "SMT0507：物料编码：%s 在工单编码：%s 的物料需求中未定义。");
        add("smt.msg.0508", "SMT0508：LPN：%s 未出库检验，不能操作。");
        add("smt.msg.0509", "SMT0509：物料编码：%s 在工单编码：%s 的需求数为零，不能操作。");
        add("smt.msg.0510", "SMT0510：LPN：%s 未领料，不能操作。");
        add("smt.msg.0511", "SMT0511：LPN：%s 属于工单编码：%s，不能在当前工单上料。");
        add("smt.msg.0512", "SMT0512：辅料只能在生产板面为：%s 上料，不能操作。");
        // Three markers: LPN, the time it passed checking, and the seconds to wait before trying
        // again.
        add("smt.msg.0513", "SMT0513：LPN：%s 已于%s 校验通过，请过%s 秒后再操作。");
        // 0514–0555 are mostly screen, board and chart titles. 0522–0524 name the board sides 正面,
        // 反面 and 单面, and 0530–0532 join each side with the order-change task.
        add("smt.msg.0514", "转产物料明细");
        add("smt.msg.0515", "滚工单LPN明细");
        add("smt.msg.0516", "设备OEE");
        add("smt.msg.0517", "运行");
        add("smt.msg.0518", "等待");
        add("smt.msg.0519", "百分比");
        // Three markers: work order, handling time, and the user who already handled it.
        add("smt.msg.0520", "SMT0520：工单编码：%s 于 %s被用户：%s 已处理，不能重复操作。");
        // The marker sits between 确实 and 更换 with no space, so the inserted word reads as part of
        // the question.
        add("smt.msg.0521", "确实%s更换工单处理吗？");
        add("smt.msg.0522", "正面");
        add("smt.msg.0523", "反面");
        add("smt.msg.0524", "单面");
        add("smt.msg.0525", "LPN：%s 已于%s校验通过，确实要操作吗？");
        add("smt.msg.0526", "确实要把清点数量由 %s 改为 %s 吗？");
        add("smt.msg.0527", "SMT0527：LPN：%s为红牌，不能操作。");
        add("smt.msg.0528", "处理异常");
        add("smt.msg.0529", "SMT类拉头看板");
        add("smt.msg.0530", "正面更换工单处理");
        add("smt.msg.0531", "反面更换工单处理");
        add("smt.msg.0532", "单面更换工单处理");
        add("smt.msg.0533", "设备运转率图表");
        add("smt.msg.0534", "不良项目");
        add("smt.msg.0535", "不良点位");
        add("smt.msg.0536", "点位报警类型分布");
        add("smt.msg.0537", "待清点共用料信息");
        add("smt.msg.0538", "接用料信息");
        add("smt.msg.0539", "产能图表");
        add("smt.msg.0540", "工序综合信息");
        add("smt.msg.0541", "供料器位置抛料率图表");
        add("smt.msg.0542", "供料器位置抛料趋势图");
        add("smt.msg.0543", "切换工单");
        add("smt.msg.0544", "SMT类投产看板");
        add("smt.msg.0545", "SMT类无排位表拉头看板");
        add("smt.msg.0546", "产能图标");
        add("smt.msg.0547", "异常信息");
        add("smt.msg.0548", "SMT0548：工单编码：%s 的预转产方案未定义，不能操作。");
        add("smt.msg.0549", "产能利用率（%）");
        add("smt.msg.0550", "产能效率图");
        add("smt.msg.0551", "工单抛料趋势图");
        add("smt.msg.0552", "千分比");
        add("smt.msg.0553", "SMT类设备投产");
        add("smt.msg.0554", "SMT类设备转产");
        add("smt.msg.0555", "缺陷项目");

        // 0600–0650 report BOM, CAD and program slot table validation, such as unimported data,
        // undefined materials or positions, and mismatched usages.
        add("smt.msg.0600", "SMT0600：产品编码：%s 的BOM数据未导入，不能操作。");
        add("smt.msg.0601", "SMT0601：设备编码：%s 对应的设备型号未定义。");
        add("smt.msg.0602", "SMT0602：设备编码：%s 的设备型号：%s 特殊分类为%s，不能操作。");
        add("smt.msg.0603", "SMT0603：分区：%s 在设备型号：%s 上料分区未定义。");
        add("smt.msg.0604", "SMT0604：位置：%s 在设备型号：%s 分区：%s 的上料位置未定义。");
        // 0605, 0619 and 0620 are the bare severity labels 警告, 错误 and 提示. 0606 and 0607 are
        // uncoded warnings, while 0832 and 0834 carry the same content as coded refusals.
        add("smt.msg.0605", "警告");
        add("smt.msg.0606", "物料编码：%s 在BOM中未定义。");
        add("smt.msg.0607", "物料编码：%s 的点位：%s 在BOM中未定义。");
        add("smt.msg.0608", "SMT0608：BOM的物料编码：%s 在导入数据中未定义。");
        add("smt.msg.0609", "SMT0609：点位未定义。");
        // Point count must equal usage. Three positions against usage 2 triggers this text with 3
        // in its marker.
        add("smt.msg.0610", "SMT0610：点位个数为：%s，与用量不等，不能操作。");
        add("smt.msg.0611", "SMT0611：物料编码：%s 的点位：%s 在CAD表中未定义。");
        add("smt.msg.0612", "SMT0612：工艺段策略：%s 在工艺段编码：%s 中未配置。");
        add("smt.msg.0613", "SMT0613：以下主料的位置用量及点位不完全相同：%s，不能操作。");
        // 0614 and 0615 ask to set or clear a main/secondary position relation. 1388 and 1389 hold
        // the same texts under other keys.
        add("smt.msg.0614", "确实把以下设备编码/位置：%s 标识主副位置关系吗？");
        add("smt.msg.0615", "确实把以下设备编码/位置：%s 取消主副位置关系吗？");
        add("smt.msg.0616", "SMT0616：产品编码：%s 的CAD数据未导入，不能操作。");
        add("smt.msg.0617", "SMT0617：点位在CAD明细中未定义。");
        add("smt.msg.0618", "SMT0618：BOM物料编码在排位表中未定义。");
        add("smt.msg.0619", "错误");
        add("smt.msg.0620", "提示");
        // 0621–0624 have no markers and name validation categories: hand-placed material in BOM,
        // no-demand material in slot table, slot material missing from BOM, position differences.
        add("smt.msg.0621", "SMT0621：BOM物料编码维护了手贴料。");
        add("smt.msg.0622", "SMT0622：排位表物料编码维护了无需求物料。");
        add("smt.msg.0623", "SMT0623：排位表物料编码在BOM中未定义。");
        add("smt.msg.0624", "SMT0624：点位差异。");
        add("smt.msg.0625", "SMT0625：产品编码：%s、BOM版本：%s 的BOM数据未导入，不能操作。");
        add("smt.msg.0626", "物料编码：%s 在BOM的版本号：%s 中未定义。");
        add("smt.msg.0627", "巡检类型");
        add("smt.msg.0628", "管/带状巡检");
        add("smt.msg.0629", "TRAY巡检");
        add("smt.msg.0630", "SMT0630：列出现重复，请检查 %s。");
        add("smt.msg.0631", "SMT0631：方案编码：%s 值必须大于零。");
        add("smt.msg.0632", "SMT0632：LPN：%s 的位置状态为：%s，不能操作。");
        add("smt.msg.0633", "位置明细界面");
        // A bare pair joined by a slash, usable for any two values such as device and position.
        add("smt.msg.0634", "%s/%s");
        add("smt.msg.0635", "SMT0635：供料器编码：%s 重复，不能操作。");
        add("smt.msg.0636", "SMT0636：设备/位置：%s/%s 的LPN：%s 未绑定供料器，不能操作。");
        add("smt.msg.0637", "SMT0637：供料器编码：%s 与扫描值：%s 不同，不能操作。");
        add("smt.msg.0638", "SMT0638：LPN：%s 重复，不能操作。");
        add("smt.msg.0639", "SMT0639：核对位置编码错误，请重新核对。");
        add("smt.msg.0640", "SMT0640：设备/位置：%s/%s 绑定的供料器编码：%s 与核对值：%s 不同，不能操作。");
        add("smt.msg.0641", "SMT0641：设备编码/位置：%s/%s 有多个物料编码，不能操作。");
        add("smt.msg.0642", "正确");
        add("smt.msg.0643", "警告：BOM的物料编码：%s 在导入数据中未定义。");
        add("smt.msg.0644", "SMT0644：以下物料的位置用量及点位不全部相同：%s，不能操作。");
        add("smt.msg.0645", "SMT0645：%s 有多个物料编码，不能操作。");
        add("smt.msg.0646", "SMT0646：设备编码：%s 在产线设备明细中未定义。");
        add("smt.msg.0647", "SMT0647：设备编码：%s 的产线编码为：%s，不能操作。");
        add("smt.msg.0648", "SMT0648：");
        add("smt.msg.0649", "SMT0649：");
        add("smt.msg.0650", "SMT0650：");
        // 0700–0708 cover borrowing and returns and feeder use: an input prompt, return caps,
        // required feeder suffix, and bindings that send the user to a specific reel.
        add("smt.msg.0700", "请输入借料数量 #");
        // Four markers: LPN, return quantity, multiple, and the cap. With initial quantity 500 and
        // multiple 2 the cap passed would be 1000, and the caller computes it.
        add("smt.msg.0701", "SMT0701：LPN：%s 退料数量：%s 不能大于初始入库数量的%s 倍：%s。");
        add("smt.msg.0702", "SMT0702：供料器编码：%s 已经绑定设备/位置：%s/%s，请使用此料盘。");
        add("smt.msg.0703", "SMT0703：请扫描供料器后缀为：%s 的编码。");
        add("smt.msg.0704", "SMT0704：供料器编码：%s 状态与出库表绑定关系冲突，不能操作。");
        add("smt.msg.0705", "SMT0705：供料器编码：%s 与工单编码：%s 的设备/位置：%s/%s 绑定，不能操作。");
        add("smt.msg.0706", "SMT0706：可用LPN：%s 已绑定供料器，请使用此料盘。");
        add("smt.msg.0707", "SMT0707：LPN：%s 目的设备/位置为：%s/%s，不能在此上料。");
        add("smt.msg.0708", "SMT0708：设备/位置：%s/%s 未绑定供料器编码，请绑定。");
        add("smt.msg.0710", "SMT0710：LPN：%s 所在设备编码：%s 对应的设备型号未定义。");
        // 0711–0731 support splicing (接料) with a neighboring feeder: labels, checks that the
        // neighbor and its last loaded LPN are the right ones, and a log format.
        add("smt.msg.0711", "接料预警");
        add("smt.msg.0712", "隔壁供料器编码");
        add("smt.msg.0713", "隔壁LPN二维码");
        add("smt.msg.0714", "SMT0714：LPN：%s 非工单类备料，不能操作。");
        add("smt.msg.0715", "SMT0715：请扫描设备/位置：%s/%s 最后上料的LPN：%s。");
        add("smt.msg.0716", "SMT0716：设备/位置：%s/%s 上存在已上料的LPN：%s，请扫描此LPN。");
        add("smt.msg.0717", "SMT0717：物料编码：%s 在工单%s 中无管状或带状类型的位置，不能操作。");
        add("smt.msg.0718", "SMT0718：设备/分区：%s/%s 首套上料未完成，不允许接料。");
        add("smt.msg.0719", "扫描隔壁供料器编码");
        add("smt.msg.0720", "SMT0720：数据异常：LPN：%s 的生产状态为：%s，但上料表并不存在对应上料记录，请联系管理员。");
        add("smt.msg.0721", "SMT0721：新LPN必须与旧LPN相同。");
        add("smt.msg.0722", "SMT0722：设备/位置：%s/%s 的LPN：%s 为散料并且剩余数量小于等于0，请先清点后再操作。");
        add("smt.msg.0723", "SMT0723：设备/位置：%s/%s 的LPN：%s 为散料，请优先使用。");
        add("smt.msg.0724", "SMT0724：供料器编码：%s 非相邻供料器编码。");
        add("smt.msg.0725", "SMT0725：供料器对应的位置：%s 非新LPN隔壁供料器位置：%s。");
        add("smt.msg.0726", "SMT0726：相邻供料器位置：%s 无备料或上料状态的LPN。");
        add("smt.msg.0727", "SMT0727：请扫描相邻供料器位置：%s 最后上料的LPN：%s。");
        add("smt.msg.0728", "SMT0728：请扫描相邻供料器位置：%s 的LPN：%s。");
        add("smt.msg.0729", "SMT0729：LPN：%s 属于工单编码：%s，不能操作。");
        // Seven markers: device, zone, feeder position, operator name, staff number, time, and a
        // final free text after a colon.
        add("smt.msg.0730", "设备：%s，分区：%s，供料器位置：%s，操作人员：%s，工号：%s，操作时间：%s ：%s");
        add("smt.msg.0731", "旧LPN：%s，新LPN：%s。");
        // A fragment "（H）" with no marker, for appending to other text.
        add("smt.msg.0732", "（H）");
        // 0733–0741 check accumulated quantity against plan three ways: not equal, below the lower
        // limit, above the upper limit. Each comes in total, front and back variants in that key
        // order, so 0737 is front and below the lower limit.
        add("smt.msg.0733", "SMT0733：累计生产数量：%s 不等于计划数量：%s，不能操作。");
        add("smt.msg.0734", "SMT0734：正面累计生产数量：%s 不等于计划数量：%s，不能操作。");
        add("smt.msg.0735", "SMT0735：反面累计生产数量：%s 不等于计划数量：%s，不能操作。");
        add("smt.msg.0736", "SMT0736：累计生产数量：%s 低于计划数量下限值：%s，不能操作。");
        add("smt.msg.0737", "SMT0737：正面累计生产数量：%s 低于计划数量下限值：%s，不能操作。");
        add("smt.msg.0738", "SMT0738：反面累计生产数量：%s 低于计划数量下限值：%s，不能操作。");
        add("smt.msg.0739", "SMT0739：累计生产数量：%s 超出计划数量上限值：%s，不能操作。");
        add("smt.msg.0740", "SMT0740：正面累计生产数量：%s 超出计划数量上限值：%s，不能操作。");
        add("smt.msg.0741", "SMT0741：反面累计生产数量：%s 超出计划数量上限值：%s，不能操作。");
        add("smt.msg.0742", "自动设置预转产");
        // 0743–0746 record completion: who confirmed a shortfall and why, an appended t_qty
        // amount, an automatic fill label, and a generic label：value pair.
        add("smt.msg.0743", "生产数量未达标确认人：%s，原因：%s");
        add("smt.msg.0744", "完工t_qty追加数量：%s。");
        add("smt.msg.0745", "完工自动补齐数量");
        add("smt.msg.0746", "%s：%s");
        add("smt.msg.0747", "请扫描内层SN后再操作。");
        // Five markers: work order, device, zone, position, material code.
        add("smt.msg.0748", "SMT0748：工单编码：%s，设备编码：%s，分区：%s，位置：%s，物料编码：%s在工单排位表中未定义。");
        // 0749–0757 refuse production setup when programs, base slot tables, demand, or CAD data
        // are missing or do not agree.
        add("smt.msg.0749", "SMT0749：生产板面为：%s 的产品编码：%s 在产线编码：%s 下的程序或基础排位表未导入，不能操作。");
        add("smt.msg.0750", "SMT0750：产品编码：%s 已导入的程序或基础排位表都已指定BOM版本，不能操作。");
        add("smt.msg.0751", "SMT0751：产品编码：%s 已导入的程序或基础排位表不包含当前选择的BOM版本：%s，不能操作。");
        add("smt.msg.0752", "SMT0752：产品编码：%s 未导入程序或基础排位表数据，不能操作。");
        add("smt.msg.0753", "SMT0753：工单编码：%s 物料需求未定义。");
        add("smt.msg.0754", "SMT0754：产品编码：%s 未导入CAD数据，不能操作。");
        // Refuses material whose position list has back-to-back commas or empty items, which the
        // text calls 点位分隔符（逗号）.
        add("smt.msg.0755", "SMT0755：物料编码：%s 出现连续点位分隔符（逗号）或空字符，请检查工单物料需求表。");
        add("smt.msg.0756", "SMT0756：物料编码：%s 的点位%s 在CAD中未定义，不能操作。");
        add("smt.msg.0757", "SMT0757：点位：%s 在物料编码：%s 下重复出现，请检查工单物料需求表。");
        // 0758–0781 have no SMT code and read as validation log lines on whether a program matches
        // the work order's demand.
        add("smt.msg.0758", "物料编码：%s 为无需求物料，不需要校验。");
        add("smt.msg.0759", "设备编码：%s 在产线编码：%s 中未定义。");
        add("smt.msg.0760", "分区/位置：%s/%s 在设备型号编码：%s 中未定义。");
        add("smt.msg.0761", "工单BOM的物料编码：%s 特殊分类为辅料。");
        add("smt.msg.0762", "程序/基础排位表中的物料编码与工单需求表中的物料编码不匹配，但存在替代料关系。");
        // Two markers: panel count from the work order, then from the device program.
        add("smt.msg.0763", "工单的拼板数量%s 与设备程序的拼板数量%s 不一致。");
        add("smt.msg.0764", "程序物料编码在工单需求表主料中未定义。");
        add("smt.msg.0765", "在产品前加工表中，同一个位置的不同点位其SKU属性不一致。");
        add("smt.msg.0766", "位置对应的轨道号未定义。");
        add("smt.msg.0767", "物料编码管理方式为：%s，不能操作。");
        add("smt.msg.0768", "工单物料需求表中的点位：%s 在程序中找不到。");
        add("smt.msg.0769", "以下点位出现在不同设备。");
        add("smt.msg.0770", "LED物料没有分配SKU需求。");
        add("smt.msg.0771", "主料编码：%s 的需求未定义。");
        // 0772 and 0773 state that work order usage, after panel count and type, differs from
        // program usage. 0773 adds the work order as its first marker.
        add("smt.msg.0772", "工单需求用量%s（计拼板和拼板类型之后）不等于程序排位表用量%s。");
        add("smt.msg.0773", "工单%s 需求用量%s（计拼板和拼板类型之后）不等于程序排位表用量%s。");
        add("smt.msg.0774", "存在手帖物料，但产线虚拟设备未定义。");
        add("smt.msg.0775", "存在手帖物料，但虚拟设备型号位置未定义。");
        add("smt.msg.0776", "程序/基础排位表中的物料编码与工单需求表中的物料编码不匹配。");
        add("smt.msg.0777", "程序/基础排位表中的点位：%s 在工单物料需求表中未定义。");
        add("smt.msg.0778", "物料编码：%s 所在设备对应的型号编码：%s 不管控点位，无法解析其拼板数量。");
        add("smt.msg.0779", "物料编码：%s 的点位不符合拼板逻辑，无法解析其拼板数量。");
        add("smt.msg.0780", "物料编码：%s 的拼板数量：%s 与其他物料的不相同，无法确认拼板数量。");
        // One marker, the minimum total number of loading positions needed under the virtual
        // device model.
        add("smt.msg.0781", "存在手帖物料，但虚拟设备型号下的上料位置数不足（最低总数为%s），无法分配。");
        // The second marker is the name of the field whose value changed, so the text reads order
        // code, field, then "值发生变化".
        add("smt.msg.0782", "SMT0782：工单编码：%s 的%s值发生变化，不能操作。");
        add("smt.msg.0783", "SMT0783：物料编码：%s 指定SKU编码：%s，但未分配具体位置，不能操作。");
        add("smt.msg.0784", "SMT0784：物料编码：%s 的位置未分配。");
        add("smt.msg.0785", "SMT0785：设备/位置：%s/%s 有多个主料编码，不能操作。");
        // 0786–0788 are success notes that cover hand-placed material, info messages, or both.
        add("smt.msg.0786", "操作成功，但存在手帖料。");
        add("smt.msg.0787", "操作成功，但存在提示信息。");
        add("smt.msg.0788", "操作成功，但存在提示信息及手帖料。");
        add("smt.msg.0789", "SMT0789：工单编码：%s 存在备料或上料的数据，不能操作。");
        add("smt.msg.0790", "SMT0790：工单编码：%s 存在预转产（转入工单：%s），不能操作。");
        add("smt.msg.0791", "SMT0791：产线编码：%s 已投产工单编码：%s，不能操作。");
        // 0792–0795 come in pairs. The even key refuses and the odd key states the same fact
        // without refusing, for an undefined calendar time and for non-production time.
        add("smt.msg.0792", "SMT0792：当前时间：%s 在工单日历中未定义，不能操作。");
        add("smt.msg.0793", "SMT0793：当前时间：%s 在工单日历中未定义。");
        add("smt.msg.0794", "SMT0794：当前时间：%s 为非生产时间，不能操作。");
        add("smt.msg.0795", "SMT0795：当前时间：%s 为非生产时间。");
        add("smt.msg.0796", "SMT0796：工单编码：%s 的板面为：%s，请先投产板面为：%s 的工单。");
        // 0797 refuses and 0798 only reminds, both taking the count of shared LPNs not counted to
        // this work order and the order code.
        add("smt.msg.0797", "SMT0797：有%s 个共用的LPN没有清点到本工单编码：%s，不能操作。");
        add("smt.msg.0798", "SMT0798：有%s 个共用的LPN没有清点到本工单编码：%s，请及时清点。");
        add("smt.msg.0799", "SMT0799：工单编码：%s 配送核对未完成，不能操作。");
        add("smt.msg.0800", "SMT0800：LPN：%s 对应的物料编码：%s 在目的工单编码：%s 排位表中未定义。");
        // 0801–0808 are labels for the substitute-material check log and a confirm question before
        // checking.
        add("smt.msg.0801", "提示信息");
        add("smt.msg.0802", "替代料校验");
        add("smt.msg.0803", "数据明细");
        add("smt.msg.0804", "信息类型");
        add("smt.msg.0805", "信息描述");
        add("smt.msg.0806", "程序物料编码");
        add("smt.msg.0807", "工单BOM物料编码");
        add("smt.msg.0808", "确实要校验吗？");
        // 0809 and 0810 report first-set loading failure and success per device, zone and position
        // type. 1369 and 1370 do the same for ordinary loading.
        add("smt.msg.0809", "设备编码/分区/位置类型：%s/%s/%s 首套上料失败：%s");
        add("smt.msg.0810", "设备编码/分区/位置类型：%s/%s/%s 首套上料成功。");
        // 0811–0813 summarize change-over of stencils, blades and materials as success and failure
        // counts.
        add("smt.msg.0811", "钢网转产完成，成功：%s 项，失败：%s 项。");
        add("smt.msg.0812", "刮刀转产完成，成功：%s 项，失败：%s 项。");
        add("smt.msg.0813", "物料转产完成，成功：%s 项，失败：%s 项。");
        add("smt.msg.0814", "SMT0814：不能匹配设备与供料器位置。");
        add("smt.msg.0815", "SMT0815：备料明细存在错误记录，不能操作。");
        add("smt.msg.0816", "SMT0816：请先执行分析新程序后再执行此操作。");
        add("smt.msg.0817", "确实要程序切换吗？");
        add("smt.msg.0818", "确实要取消校验吗？");
        // 0819–0823 are import confirmations and notes: overwrite, missing CAD, and how CAD
        // checking and overwriting behave.
        add("smt.msg.0819", "产品编码：%s 已存在数据，确实要覆盖吗？");
        add("smt.msg.0820", "产品编码：%s 的CAD数据未导入，确实要操作吗？");
        add("smt.msg.0821", "注：对于已导入的CAD数据，系统自动校验，否则默认通过。");
        add("smt.msg.0822", "产品编码：%s 的CAD数据未导入，且已存在产品编码：%s 的数据，确实要操作吗？");
        add("smt.msg.0823", "注：对于已导入的CAD数据，系统自动校验，否则默认通过；对于已存在基础排位表数据，会自动覆盖。");
        // 0824–0872 report program-file parsing and import problems. Several put the file row
        // number in their last marker.
        add("smt.msg.0824", "SMT0824：产线编码：%s 下设备型号特殊分类为贴片或插件的设备编码未定义。");
        add("smt.msg.0825", "SMT0825：产线编码：%s 在输入的条件中程序未导入，不能操作。");
        add("smt.msg.0826", "SMT0826：源产线编码：%s 下的设备型号与目的产线：%s 下的设备型号数量不一致，不允许操作。");
        add("smt.msg.0827", "SMT0827：暂不支持程序方案为：%s 的程序文件解析。");
        add("smt.msg.0828", "SMT0828：找不到相关内容：%s。");
        add("smt.msg.0829", "SMT0829：设备/位置：%s/%s 用量必须大于零。");
        add("smt.msg.0830", "SMT0830：设备/位置：%s/%s 点位值未定义。");
        add("smt.msg.0831", "SMT0831：设备/位置：%s/%s 的点位个数为：%s，与用量：%s 不等，不能操作。");
        add("smt.msg.0832", "SMT0832：物料编码：%s 在BOM中未定义。");
        add("smt.msg.0833", "SMT0833：物料编码：%s 在BOM的版本号：%s 中未定义。");
        add("smt.msg.0834", "SMT0834：物料编码：%s 的点位：%s 在BOM中未定义。");
        add("smt.msg.0835", "SMT0835：暂不支持程序方案为：%s，设备型号为：%s 的程序文件解析。");
        add("smt.msg.0836", "SMT0836：程序设备编码：%s 在参数【设备对照信息】中未定义。");
        add("smt.msg.0837", "程序复制");
        add("smt.msg.0838", "程序明细");
        add("smt.msg.0839", "存在警告信息，确实要操作吗？");
        add("smt.msg.0840", "SMT0840：程序设备编码：%s 对照的设备编码：%s 在产线中未定义。");
        add("smt.msg.0841", "SMT0841：文件格式错误，找不到指定列：%s。");
        add("smt.msg.0842", "SMT0842：位置信息：%s 无法解析位置。");
        add("smt.msg.0843", "SMT0843：未解析出设备列表。");
        add("smt.msg.0844", "SMT0844：数据格式不正确（行：%s）。");
        add("smt.msg.0845", "SMT0845：缺少设备：%s 对应的%s 数据。");
        add("smt.msg.0846", "SMT0846：字段：%s，值：%s 的长度超过%s 个字符。");
        add("smt.msg.0847", "SMT0847：供料器位置：%s 的点位未定义，不能操作。");
        add("smt.msg.0848", "SMT0848：参数：【设备对照信息】不正确。");
        add("smt.msg.0849", "SMT0849：在程序文件中找不到相关的点位信息。");
        add("smt.msg.0850", "SMT0850：在程序文件中找不到相关的供料器信息。");
        add("smt.msg.0851", "SMT0851：设备编码：%s 在产线：%s 中未定义。");
        add("smt.msg.0852", "SMT0852：不能正确解析出占位及点位信息。");
        add("smt.msg.0853", "SMT0853：根据位置序号：%s 无法匹配对应的设备编码。");
        add("smt.msg.0854", "SMT0854：设备编码：%s 的设备型号%s 程序解析方案不是%s，不能操作。");
        add("smt.msg.0855", "SMT0855：程序文件中不包含当前设备编码：%s。");
        add("smt.msg.0856", "SMT0856：缺少：%s 节点数据。");
        add("smt.msg.0857", "SMT0857：物料编码：%s 的程序设备编码未定义。");
        add("smt.msg.0858", "SMT0858：物料编码：%s 同时存在多种位置类型（托盘和带状），不允许操作。");
        // Three markers: the axis name, the value that is not numeric, and the row.
        add("smt.msg.0859", "SMT0859：%s 坐标：%s 非数字类型（行：%s）。");
        add("smt.msg.0860", "SMT0860：供料器的%s 属性中有零值（行：%s）。");
        add("smt.msg.0861", "SMT0861：点位为空（行：%s）。");
        add("smt.msg.0862", "SMT0862：供料器位置未定义（行：%s）。");
        add("smt.msg.0863", "SMT0863：%s 为空（行：%s）。");
        add("smt.msg.0864", "SMT0864：内容：%s 非数字类型（行：%s）。");
        add("smt.msg.0865", "SMT0865：无法通过物料序号：%s 找到对应的物料编码。");
        // Valid SIDE values, 0 to 10, are stated in the text. PARTS and SIDE take the offending
        // values.
        add("smt.msg.0866", "SMT0866：CdsPosition数据中，PARTS：%s，SIDE：%s 无效，SIDE应为0~10。");
        add("smt.msg.0867", "SMT0867：无法通过位置：%s 找到对应的设备编码。");
        add("smt.msg.0868", "SMT0868：程序文件：%s 格式不正确。");
        add("smt.msg.0869", "SMT0869：供料器位置：%s 不能确定分区。");
        add("smt.msg.0870", "SMT0870：在程序文件中找不到相关的物料信息。");
        add("smt.msg.0871", "SMT0871：在程序文件中找不到相关的设备信息。");
        add("smt.msg.0872", "SMT0872：在程序文件中找不到相关的贴片顺序段，不能操作。");
        // 0873–0899 cover line changes, counting and smart change-over: a reason label, schedule
        // mismatches, progress messages and production-count limits.
        add("smt.msg.0873", "切换原因");
        add("smt.msg.0874", "SMT0874：产线编码：%s 无设备转产工单，不能操作。");
        add("smt.msg.0875", "SMT0875：设备投产工单编码：%s 与产线排程下工单编码：%s 不同，不能操作。");
        add("smt.msg.0876", "新排位表");
        add("smt.msg.0877", "设备编码：%s");
        add("smt.msg.0878", "物料剩余数量为负数，物料所有位置需清点。");
        add("smt.msg.0879", "旧LPN二维码");
        add("smt.msg.0880", "SMT0880：工单编码：%s 存在预转产（转出目的工单：%s），不能操作。");
        add("smt.msg.0881", "SMT0881：不支持工艺段类型为：%s 的清点操作。");
        add("smt.msg.0882", "校验日志");
        add("smt.msg.0883", "信息描述");
        add("smt.msg.0884", "SMT0884：工单编码：%s 正在批量清点，不能操作。");
        add("smt.msg.0886", "取消校验");
        add("smt.msg.0887", "SMT0887：物料编码：%s 的位置必须分配SKU编码。");
        // Four markers: device, start time, end time, and total seconds, which the caller
        // computes.
        add("smt.msg.0888", "设备编码：%s 智能转产处理时间：%s~ %s,总耗时：%s秒。");
        add("smt.msg.0889", "首套缺料列表");
        add("smt.msg.0890", "确实要投产吗？");
        add("smt.msg.0891", "温馨提示：");
        add("smt.msg.0892", "设备转产");
        add("smt.msg.0893", "SMT0893：工单编码：%s 无待转产设备，不能操作。");
        // The marker sits inside full-width brackets after the change-over label.
        add("smt.msg.0894", "转产自动处理（%s）");
        add("smt.msg.0895", "正在发送设备清零指令");
        add("smt.msg.0896", "正在执行物料转移，请稍后");
        add("smt.msg.0897", "正在执行工单预上料，请稍后");
        add("smt.msg.0898", "SMT0898：工单编码：%s、设备编码：%s、分区：%s、位置：%s、主料：%s 在工单排位表中未定义。");
        add("smt.msg.0899", "SMT0899：累计生产数：%s 超出计划数：%s，不能操作。");
        add("smt.msg.0900", "主料编码：%s 无上料记录。");
        // 0901 and 0903 give the theoretical demand as this run's quantity times usage. For
        // example, 200 units at usage 3 make 600, with five markers: material, group total,
        // theoretical amount, quantity, usage.
        add("smt.msg.0901", "主料编码：%s 组总使用数量：%s 小于理论需求：%s （本次生产数量：%s *需求用量：%s ）。");
        add("smt.msg.0902", "在线退用毕LPN：%s，已上料的物料需清点。");
        add("smt.msg.0903", "主料编码：%s 组总上料数量：%s 小于理论需求：%s （本次生产数量：%s *需求用量：%s ）。");
        add("smt.msg.0904", "SMT0904：目的工单编码：%s 已首套备料完成，不能操作。");
        add("smt.msg.0905", "温馨提示：目的工单编码：%s 已首套备料完成，确实要操作吗？");
        // 0906–0914 are prompts asking for a production quantity and then asking again. 0916–0918
        // refuse when the two entries differ, for total, front and back.
        add("smt.msg.0906", "请输入本次生产数量");
        add("smt.msg.0907", "请再次输入本次生产数量");
        add("smt.msg.0908", "请输入本次生产报废数量");
        add("smt.msg.0909", "正面已生产数量");
        add("smt.msg.0910", "反面已生产数量");
        add("smt.msg.0911", "请输入本次正面生产数量");
        add("smt.msg.0912", "请再次输入本次正面生产数量");
        add("smt.msg.0913", "请输入本次反面生产数量");
        add("smt.msg.0914", "请再次输入本次反面生产数量");
        add("smt.msg.0915", "完工工单物料转移");
        add("smt.msg.0916", "SMT0916：本次生产数量与再次输入本次生产数量不相等，不能操作。");
        add("smt.msg.0917", "SMT0917：本次正面生产数量与再次输入本次正面生产数量不相等，不能操作。");
        add("smt.msg.0918", "SMT0918：本次反面生产数量与再次输入本次反面生产数量不相等，不能操作。");
        add("smt.msg.0919", "");
        // 0920 and 0921 send users with slot-table orders to the SMT production function. 1376 and
        // 1377 send the opposite case to the no-slot-table function.
        add("smt.msg.0920", "SMT0920：工单编码：%s 需要排位表，请使用SMT类投产功能。");
        add("smt.msg.0921", "SMT0921：产线编码：%s 的工单都需要排位表，请使用SMT类投产功能。");
        add("smt.msg.0922", "SMT0922：工单编码：%s 的板面为：%s，请先投产板面为：%s 的工单。");
        add("smt.msg.0923", "不能匹配设备与供料器位置。");
        add("smt.msg.0924", "新产线排位表明细");
        add("smt.msg.0925", "SMT0925：新产线编码：%s 在组织编码：%s 中未定义。");
        add("smt.msg.0926", "SMT0926：新产线编码：%s 的工艺段编码为：%s，不能操作。");
        add("smt.msg.0927", "SMT0927：工单编码：%s 的新产线排位表明细为空，不能操作。");
        // 0928 and 0930 require the material and material-position similarity percentages to add
        // to 100, e.g. 60 and 40. 0929 and 0931 require their sort weights to add to 1, e.g. 0.6
        // and 0.4. The first of each pair covers a finished original order, the second a stopped
        // one.
        add("smt.msg.0928", "SMT0928：原工单完工，物料相似度和物料位置相似度相加不等于100%，不能操作。");
        add("smt.msg.0929", "SMT0929：原工单完工，物料相似度和物料位置相似度的排序权重相加不等于1，不能操作。");
        add("smt.msg.0930", "SMT0930：原工单停工，物料相似度和物料位置相似度相加不等于100%，不能操作。");
        add("smt.msg.0931", "SMT0931：原工单停工，物料相似度和物料位置相似度的排序权重相加不等于1，不能操作。");
        // 0932–0939 repeat the front/back quantity prompts and mismatch refusals for track one and
        // track two.
        add("smt.msg.0932", "一轨已生产数");
        add("smt.msg.0933", "二轨已生产数");
        add("smt.msg.0934", "请输入本次一轨生产数");
        add("smt.msg.0935", "请再次输入本次一轨生产数");
        add("smt.msg.0936", "请输入本次二轨生产数");
        add("smt.msg.0937", "请再次输入本次二轨生产数");
        add("smt.msg.0938", "SMT0938：本次一轨生产数与再次输入本次一轨生产数不一致，不能操作。");
        add("smt.msg.0939", "SMT0939：本次二轨生产数与再次输入本次二轨生产数不一致，不能操作。");
        add("smt.msg.0940", "SMT0940：工单编码：%s 存在设备转产记录，不能操作。");
        add("smt.msg.0941", "SMT类无排位表投产看板");

        // 1000–1011 report material allocation problems for traceability, such as missing pick
        // counts or PCB use and shortfalls against board usage.
        add("smt.msg.1000", "SMT1000：工单编码：%s 有管状或带状，但位置没有过板数量。");
        add("smt.msg.1001", "SMT1001：工单编码：%s 有托盘，但托盘没有吸取数量。");
        add("smt.msg.1002", "SMT1002：物料编码：%s：可分配吸取数量：%s 小于板面用量：%s 。");
        add("smt.msg.1003", "SMT1003：物料编码：%s 在位置：%s 可分配数量小于零。");
        // Six markers take the duplicate record's key values, with the raw field names ld_inc,
        // mo_code, lb_code, etside, mtrl_code and lpn_id written literally.
        add("smt.msg.1004", "SMT1004：物料追溯数据重复 ld_inc：%s, mo_code：%s, lb_code：%s, etside：%s, mtrl_code：%s, lpn_id：%s。");
        add("smt.msg.1005", "SMT1005：工单编码：%s 有PCB，但没有PCB使用数。");
        add("smt.msg.1006", "SMT1006：工单编码：%s PCB可分配数量不足。");
        add("smt.msg.1007", "SMT1007：工单编码：%s 没有管状带状及托盘的位置。");
        add("smt.msg.1008", "SMT1008：物料编码：%s 可分配数量：%s 小于板面用量：%s，且正反面都使用。");
        add("smt.msg.1009", "SMT1009：物料编码：%s 正反面都有用量，但%s面管/带状位置不足。");
        // 1010 and 1011 are the single characters 正 and 反, which fit the side marker of 1009.
        add("smt.msg.1010", "正");
        add("smt.msg.1011", "反");
        // 1012–1028 are the work-order-group (工单组) forms of earlier work-order texts. 1014 and
        // 1021 carry identical texts.
        add("smt.msg.1012", "扫描LPN查找工单组");
        add("smt.msg.1013", "SMT1013：工单组编码：%s 在组织编码：%s 中未定义。");
        add("smt.msg.1014", "工单组总位置/待绑定数：%s/%s");
        add("smt.msg.1015", "SMT1015：LPN：%s 属于工单编码：%s 其工单组编码未定义。");
        add("smt.msg.1016", "SMT1016：LPN：%s 属于工单编码：%s，其工单组类型为：%s，不能操作。");
        add("smt.msg.1017", "SMT1017：设备编码：%s 在工单组编码：%s 的排位表中无带状或管状的位置，不能操作。");
        add("smt.msg.1018", "SMT1018：设备编码：%s 在工单组编码：%s 中的供料器已全部绑定，不能操作。");
        add("smt.msg.1019", "SMT1019：LPN：%s 的设备编码：%s、位置编码：%s 在待绑定列表无匹配记录，不能操作。");
        add("smt.msg.1020", "SMT1020：LPN：%s 属于工单组编码：%s，不在工单组选项内，不能操作。");
        add("smt.msg.1021", "工单组总位置/待绑定数：%s/%s");
        add("smt.msg.1022", "SMT1022：LPN：%s 的物料编码：%s 在工单组编码：%s 排位表中未定义。");
        add("smt.msg.1023", "SMT1023：物料编码：%s 在工单组编码：%s 的排位表中未定义。");
        add("smt.msg.1024", "SMT1024：LPN：%s 的SKU编码不允许在工单组编码：%s 中使用。");
        add("smt.msg.1025", "SMT1025：工单组编码：%s 的工单组类型为：%s，不允许操作。");
        add("smt.msg.1026", "SMT1026：LPN：%s 不属于工单组编码：%s，不能操作。");
        add("smt.msg.1027", "SMT1027：手贴无吸取数。");
        add("smt.msg.1028", "SMT1028：工单组编码：%s 的产线编码为：%s，不能操作。");
        // One marker, the stop device's abnormal state, after the system error has cleared.
        add("smt.msg.1029", "系统异常已解除，但停机装置异常：%s");

        // Label for loading a file.
        add("smt.msg.1100", "载入文件");
        add("smt.msg.1101", "");
        add("smt.msg.1102", "");
        add("smt.msg.1103", "");
        add("smt.msg.1104", "");
        add("smt.msg.1105", "");
        add("smt.msg.1106", "");
        add("smt.msg.1107", "");
        add("smt.msg.1108", "");
        add("smt.msg.1109", "");
        add("smt.msg.1110", "");
        add("smt.msg.1111", "");
        add("smt.msg.1112", "");
        add("smt.msg.1113", "");
        add("smt.msg.1114", "");
        add("smt.msg.1115", "");
        add("smt.msg.1116", "");
        add("smt.msg.1117", "");
        add("smt.msg.1118", "");
        add("smt.msg.1119", "");
        add("smt.msg.1120", "");

        // 1200 has no data to process, 1201 needs at least two programs, and 1202 reports a device
        // missing from the line's device table.
        add("smt.msg.1200", "SMT1200：无数据可操作。");
        add("smt.msg.1201", "SMT1201：至少要有两个程序才允许操作。");
        add("smt.msg.1202", "SMT1202：设备编码：%s 在产线编码：%s 的产线设备表中未定义。");

        add("smt.msg.1300", "SMT0900：正面累计生产数：%s 超出计划数：%s，不能操作。");
        add("smt.msg.1301", "SMT0901：反面累计生产数：%s 超出计划数：%s，不能操作。");
        add("smt.msg.1302", "SMT0902：清点数量必须大于零。");
        // A prompt to reset the device counters, with no markers.
        add("smt.msg.1303", "请进行设备清零");
        // 1304–1306 refuse a work order that needs no feeder binding, has no strip or tube
        // positions, or is already fully bound.
        add("smt.msg.1304", "SMT1304：工单编码：%s 不需绑定供料器，不能操作。");
        add("smt.msg.1305", "SMT1305：工单编码：%s 的排位表无带状或管状的位置，不能操作。");
        add("smt.msg.1306", "SMT1306：工单编码：%s 供料器已全部绑定，不能操作。");
        add("smt.msg.1307", "SMT1307：数据异常，请重新操作。");
        add("smt.msg.1308", "SMT1308：LPN：%s 的设备/位置：%s/%s 的位置类型为：%s，不能操作。");
        // Five markers: LPN, return quantity, material, multiple, and the cap derived from the
        // minimum pack. For a pack of 1000 and multiple 2 the cap passed is 2000.
        add("smt.msg.1309", "SMT1309：LPN：%s 退料数量：%s 不能大于物料编码：%s 最小包装数的%s 倍：%s 。");
        // The fourth marker names the function the user should switch to when an LPN with SNs is
        // counted to a new quantity.
        add("smt.msg.1310", "SMT1310：LPN：%s 包含SN，且清点数量：%s 与初始出库数量：%s 不等，请使用：%s 功能操作。");
        add("smt.msg.1311", "清点数量");
        add("smt.msg.1312", "SMT1312：LPN：%s 对应的工单编码为：%s，其组织编码：%s 与当前值不同，不能操作。");
        add("smt.msg.1313", "SMT1313：LPN：%s 属于单据编码：%s，不能操作。");
        add("smt.msg.1314", "整LPN借料");
        add("smt.msg.1315", "隔壁LPN");
        add("smt.msg.1316", "SMT1316：LPN：%s 的物料编码：%s 的特殊分类为：%s，不能操作。");
        // Prompt asking the operator to pick a feeder position when one material fits several.
        add("smt.msg.1317", "当前物料可以在多个物料位置使用，请选择要上料的供料器位置。");
        add("smt.msg.1318", "程序导入");
        add("smt.msg.1319", "SMT1319：设备编码：%s 在工单编码：%s 中的供料器已全部绑定，不能操作。");
        add("smt.msg.1320", "新排位表明细");
        add("smt.msg.1321", "SMT1321：LPN：%s 未入库，不能操作。");
        // Four markers: device, its binding method, feeder code, and the feeder's type that
        // conflicts with it.
        add("smt.msg.1322", "SMT1322：设备编码：%s 的供料器绑定方式为：%s，但供料器编码：%s 的供料器类型为：%s，不能操作。");
        add("smt.msg.1323", "SMT1323：物料编码：%s 在工单编码：%s 的排位表中未定义。");
        add("smt.msg.1324", "SMT1324：LPN：%s 的SKU编码不允许在工单编码：%s 中使用。");
        add("smt.msg.1325", "SMT1325：LPN：%s 的物料编码：%s 在待绑定列表无匹配记录，不能操作。");
        add("smt.msg.1326", "工单BOM物料名称");
        add("smt.msg.1327", "工单BOM物料规格");
        add("smt.msg.1328", "位置未备料");
        add("smt.msg.1329", "程序物料名称");
        add("smt.msg.1330", "程序物料规格");

        add("smt.msg.1331", "SMT1331：产线编码：%s，设备编码：%s 程序方案的型号未定义，不能操作。");
        add("smt.msg.1332", "SMT1332：工单编码：%s 存在预转产，不能操作。");
        add("smt.msg.1333", "SMT1333：工单编码：%s 无满足条件的数据。");
        add("smt.msg.1334", "SMT1334：工序编码：%s 无待转的LPN数据，不能操作。");
        add("smt.msg.1335", "SMT1335：设备编码：%s 无待转的LPN数据，不能操作。");
        add("smt.msg.1336", "SMT1336：数据异常：工单%s已修改为：%s，请核查。");
        add("smt.msg.1337", "SMT1337：借料数量：%s 不正确，值必须大于零。");
        add("smt.msg.1338", "来源于程序或基础排位表的BOM版本");
        add("smt.msg.1339", "SMT1339：BOM版本：%s 在程序主表中未定义。");
        add("smt.msg.1340", "SMT1340：设备型号：%s 未维护上料位置序号为：%s 的数据，不能操作。");
        add("smt.msg.1341", "SMT1341：LPN：%s 已使用，不能操作，请使用借料功能。");
        // The allowed states, 队列 and 停工, are written into the text. Only the line code is passed.
        add("smt.msg.1342", "SMT1342：产线编码：%s 无生产状态为：队列/停工的生产计划，不能操作。");
        add("smt.msg.1343", "SMT1343：工单编码：%s 的生产状态为：%s，且不存在在产状态的设备编码，不能操作。");
        add("smt.msg.1344", "SMT1344：设备编码：%s 的生产状态为：%s，不能操作。");
        add("smt.msg.1345", "工单编码：%s 与设备转产目的工单编码：%s 不同。");
        add("smt.msg.1346", "SMT1346：设备编码：%s 已投产工单编码：%s，不能操作。");
        add("smt.msg.1347", "工单编码：%s 已清点完成。");
        add("smt.msg.1348", "注：供料器绑定全部完成。");
        add("smt.msg.1349", "上料成功！");
        add("smt.msg.1350", "SMT1350：工单编码：%s、设备编码：%s 配送核对未完成，不能操作。");
        add("smt.msg.1351", "SMT1351：新LPN：%s 内有上料的物料，不能操作。");
        add("smt.msg.1352", "设备编码/分区/位置类型：%s/%s/%s 首套上料失败：位置类型为：%s。");
        add("smt.msg.1353", "选择信息");
        add("smt.msg.1354", "总行数");
        add("smt.msg.1355", "SMT1355：设备编码：%s 的目的工单编码未定义。");
        // 1356 and 1357 require whole numbers for SN-tracked material, by material and by material
        // plus batch.
        add("smt.msg.1356", "SMT1356：物料编码：%s 包含SN，数量必须为整数。");
        add("smt.msg.1357", "SMT1357：物料编码：%s、批次号：%s 包含SN，数量必须为整数。");
        // 1358–1360 refuse while material is still baking, scoped to LPN, material, or material
        // plus batch. The oven code is the last marker.
        add("smt.msg.1358", "SMT1358：LPN：%s 的MSD状态为：烘烤,烤箱编码为：%s，请先从烤箱拿出后再操作。");
        add("smt.msg.1359", "SMT1359：物料编码：%s 的MSD状态为：烘烤,烤箱编码为：%s，请先从烤箱拿出后再操作。");
        add("smt.msg.1360", "SMT1360：物料编码：%s、批次号：%s 的MSD状态为：烘烤,烤箱编码为：%s，请先从烤箱拿出后再操作。");
        // 1361–1364 cap returns by minimum pack or by initial receipt, by material and by material
        // plus batch. The last marker is the computed cap.
        add("smt.msg.1361", "SMT1361：物料编码：%s 退料数量：%s 不能大于物料编码：%s 最小包装数的 %s 倍：%s。");
        add("smt.msg.1362", "SMT1362：物料编码：%s、批次号：%s 退料数量：%s 不能大于物料编码：%s 最小包装数的 %s 倍：%s。");
        add("smt.msg.1363", "SMT1363：物料编码：%s 退料数量：%s 不能大于初始入库数量的 %s 倍：%s。");
        add("smt.msg.1364", "SMT1364：物料编码：%s、批次号：%s 退料数量：%s 不能大于初始入库数量的%s 倍：%s。");
        add("smt.msg.1365", "SMT1365：供料器编码：%s 的绑定标识为：%s，但找不到对应的绑定记录，数据异常，不能操作。");
        add("smt.msg.1366", "SMT1366：无满足批量清点条件的数据，不能操作。");
        add("smt.msg.1367", "SMT1367：确实要批量清点吗？");
        add("smt.msg.1368", "SMT1368：工单编码：%s 在进度表中未定义。");
        add("smt.msg.1369", "设备编码/分区/位置类型：%s/%s/%s 上料失败：%s");
        add("smt.msg.1370", "设备编码/分区/位置类型：%s/%s/%s 上料成功。");
        add("smt.msg.1371", "设备转产明细");
        add("smt.msg.1372", "产线设备明细");
        add("smt.msg.1373", "SMT1373：产线编码：%s、工单编码：%s、设备编码：%s、分区：%s、位置：%s、物料编码：%s 在工单排位表中未定义。");
        // Confirmation with two markers, device and material change-over type.
        add("smt.msg.1374", "设备编码：%s，物料转产类型为：%s，确实要转产吗？");
        add("smt.msg.1375", "SMT1375：工单编码：%s，设备编码：%s 已转产，不能操作。");
        add("smt.msg.1376", "SMT1376：工单编码：%s 不需要排位表，请使用SMT类无排位表投产功能。");
        add("smt.msg.1377", "SMT1377：产线编码：%s 的工单都不需要排位表，请使用SMT类无排位表投产功能。");
        add("smt.msg.1378", "SMT1378：设备/位置：%s/%s 的供料器规格：%s 与供料器编码：%s 的规格：%s 不一致，不能操作。");
        add("smt.msg.1379", "确实要把源程序复制到目的产线中吗？");
        add("smt.msg.1380", "SMT1380：工单编码：%s 已转产锁定，不能操作。");
        add("smt.msg.1381", "SMT1381：工单编码：%s 已取消，不能操作。");
        add("smt.msg.1382", "SMT类设备智能转产");
        add("smt.msg.1383", "SMT类首套上料");
        add("smt.msg.1384", "SMT类整LPN借料");
        add("smt.msg.1385", "SMT类智能转产");
        add("smt.msg.1386", "程序切换");
        add("smt.msg.1387", "转产共用料清点-按LPN");
        add("smt.msg.1388", "确实把以下设备编码/位置：%s 标识主副位置关系吗？");
        add("smt.msg.1389", "确实把以下设备编码/位置：%s 取消主副位置关系吗？");
        // Reminder to wear an anti-static strap for the named material.
        add("smt.msg.1390", "物料编码：%s 为防静电物料，请佩戴防静电手环。");
        add("smt.msg.1391", "此位置的极性为：%s。");
        add("smt.msg.1392", "SMT1392：生成排位表为空，不能操作。");
        // 1393 and 1397 carry the same text under different keys.
        add("smt.msg.1393", "在线仓储设备取料");
        add("smt.msg.1394", "SMT1394：LPN：%s 已绑定设备/位置：%s/%s，请使用此料盘。");
        add("smt.msg.1395", "SMT1395：在线仓储设备无满足工单编码：%s、设备编码：%s、分区：%s、位置：%s 的物料，不能操作。");
        // Success note with three markers: line, storage device, and the LPN whose pick task was
        // sent.
        add("smt.msg.1396", "产线编码：%s、仓储设备编码：%s、发送取LPN：%s 任务成功，请取料。");
        add("smt.msg.1397", "在线仓储设备取料");
        add("smt.msg.1398", "SMT1398：供料器编码：%s 已经与工单编码：%s、位置：%s 绑定，不能再绑定到其它位置。");
        add("smt.msg.1399", "请选择设备操作面");
        add("smt.msg.1400", "供料器序列号");
        // The word content is written literally, and the text has no markers.
        add("smt.msg.1401", "消息非content类型!");
        // 1402–1404 are duration alerts in hours. 1402 covers stencil online time, 1403 a single
        // on-post stretch, and 1404 the total on-post time, each ending with its upper limit.
        add("smt.msg.1402", "钢网编码：%s 于 %s 上线至今，已使用时长：%s 小时超出上线时效上限：%s 小时。");
        add("smt.msg.1403", "员工编码：%s、岗位编码：%s、于 %s 上岗，已在岗时长：%s 小时达到单次在岗时长上限：%s 小时。");
        add("smt.msg.1404", "员工编码：%s、岗位编码：%s、总在岗时长：%s 小时达到总在岗时长上限：%s 小时。");
        add("smt.msg.1405", "SMT1405：设备编码：%s 对应的IOT设备编码未定义。");
        add("smt.msg.1406", "设备供料器位置在工单排位表中未定义。");

        add("smt.msg.1451", "SMT1451：第三方系统产线编码：%s 无对照关系，不能操作。");
        add("smt.msg.1452", "SMT1452：第三方系统产线编码：%s 下的设备编码:%s 无对照关系，不能操作。");
        add("smt.msg.1453", "SMT1453：第三方系统产线编码：%s 对应系统产线编码：%s 工艺段类别为：%s，不能操作。");
        add("smt.msg.1454", "SMT1454：无效操作类型值operationType=%s 。");
        add("smt.msg.1455", "SMT1455：LPN：%s 在库存表中存在多个，不能操作。");
        add("smt.msg.1456", "推荐对应的标签编码为：%s。");
        add("smt.msg.1457", "无推荐标签");
        add("smt.msg.1458", "工装未上线。");
        add("smt.msg.1459", "SMT1459：LPN：%s 的出库记录未定义。");
        add("smt.msg.1460", "无可用物料");
        add("smt.msg.1461", "在线仓储设备信息");
        add("smt.msg.1462", "自动上料错误：%s");
        add("smt.msg.1463", "SMT1463：设备编码：%s 所属的产线编码：%s 在设备系统产线表中未定义。");
        add("smt.msg.1464", "SMT1464：%s 在%s 的设备系统产线中未定义。");
        add("smt.msg.1465", "SMT1465：%s 在设备型号上料位置基础表中未定义。");
        add("smt.msg.1466", "SMT1466：%s 在设备系统产线的设备明细中未定义。");
        add("smt.msg.1467", "SMT1467：FUJI贴片机系统错误：%s 。");
        add("smt.msg.1468", "SMT1468：设备指令序号：%s 的队列状态为：%s，不能操作。");
        add("smt.msg.1469", "SMT1469：%s 的%s不允许为空。");
        add("smt.msg.1470", "SMT1470：%s：%s 的供应商编码未定义。");
        add("smt.msg.1471", "SMT1471：供应商编码：%s、组织编码：%s、物料编码：%s 的TRAY盘物料明细未定义。");
        // 1472 and 1473 reject X and Y start coordinates outside the range passed in the second
        // marker. 1474, start_x and start_y label the same pair.
        add("smt.msg.1472", "SMT1472：X坐标值：%s 不正确，值超出范围：%s");
        add("smt.msg.1473", "SMT1473：Y坐标值：%s 不正确，值超出范围：%s");
        add("smt.msg.1474", "起始坐标X/Y");
        add("smt.msg.1475", "SMT1475：TRAY盘编码：%s 的状态为 %s，不能操作。");
        add("smt.msg.1476", "SMT1476：TRAY盘编码：%s 已绑定LPN：%s，不能操作。");
        add("smt.msg.1477", "SMT1477：设备编码：%s 的%s未定义。");
        add("smt.msg.1478", "SMT1478：LPN：%s 剩余数量：%s 超过TRAY盘可用数量：%s，不能操作。");
        add("smt.msg.1479", "TRAY盘编码：%s 未与LPN绑定，确实要操作吗？");
        // Fixed note on the reference point: X=1, Y=1 is the tray's lower-right fixed corner as
        // seen from the operator.
        add("smt.msg.1480", "料盘吸取开始位置的基准坐标（X=1，Y=1）为从操作员方向看到的料盘右下固定点");
        add("smt.msg.1481", "SMT1481：LPN：%s 与工单：%s 的设备/位置：%s/%s，TRAY盘编码：%s 绑定，不能操作。");

        // 1501 counts uncounted LPNs on a work order, 1502 reports a changed LPN state, and 1503 a
        // missing insertion-device attribute table.
        add("smt.msg.1501", "SMT1501：工单编码：%s 有%s 个LPN没有清点，不能操作。");
        add("smt.msg.1502", "SMT1502：LPN：%s 的生产状态值发生变化，不能操作。");
        add("smt.msg.1503", "SMT1503：设备编码：%s 的插件设备属性表未定义。");
        // The "column." keys hold column headings rather than messages. Some show their unit in
        // brackets, such as （%） or （‰）. smt_tj_qty and smt_use_qty share one text, and
        // smt_recom_tj_qty and smt_tj_remark share another.
        add("column.smt_total_remain_qty", "总剩余数量");
        add("column.smt_real_cy_pl", "实际累计产能");
        add("column.smt_std_cy_pl", "标准累计产能");
        add("column.smt_cy_rate", "产能利用率（%）");
        add("column.smt_tj_qty", "当前已消耗数量");
        add("column.smt_recom_tj_qty", "推荐已消耗数量");
        add("column.smt_tn_del_qty", "减少需求数量");
        add("column.smt_tn_add_qty", "物料需求增量");
        add("column.smt_use_qty", "当前已消耗数量");
        add("column.smt_tj_remark", "推荐已消耗数量");
        add("column.old_lpn", "旧LPN");
        add("column.new_lpn", "新LPN");
        add("column.remain_prod_time", "剩余可生产时间");
        add("column.remain_prod_qty", "剩余可生产数量");
        add("column.this_t_qty", "本次生产数量");
        add("column.this_top_qty", "本次正面生产数量");
        add("column.this_bot_qty", "本次反面生产数量");
        add("column.this_scrap_qty", "本次报废数量");
        add("column.rid_cn", "可绑LPN个数");
        add("column.mp_date", "备料时间");
        add("column.mp_by", "备料人");
        add("column.to_qty", "下工单生产数量");
        add("column.smt_comp_mtrl_pos_rate", "物料位置相似度（%）");
        add("column.smt_cl_number", "换线次数");
        add("column.smt_cl_time", "换线时间");
        // Per-mille like 0108, so the values shown under these headings are read as ‰, not %.
        add("column.smt_sum_loss_rate", "总抛料率（‰）");
        add("column.is_share", "共用物料");
        add("column.dmd_code_t", "目的设备型号编码");
        add("column.pos_type_t", "目的位置类型");
        add("column.loss_rate", "抛料率（‰）");
        add("column.muinfo", "吸取数");
        add("column.loss", "抛料数");
        add("column.err_lpn", "未通过LPN");
        // Four percentage headings for running, waiting, stopped and other device time.
        add("column.smt_dev_run_percent", "运行比例（%）");
        add("column.smt_dev_wait_percent", "等待比例（%）");
        add("column.smt_dev_stop_percent", "停机比例（%）");
        add("column.smt_dev_other_percent", "其它比例（%）");
        add("column.start_x", "起始X坐标");
        add("column.start_y", "起始Y坐标");
    }
}
