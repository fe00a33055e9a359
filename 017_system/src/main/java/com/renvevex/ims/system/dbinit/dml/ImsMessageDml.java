/*
 * Builds a catalogue of message keys and display texts. The constructor registers a long run of
 * key-to-text pairs through the inherited add method. As its last step it appends more pairs read
 * from a spreadsheet on the classpath. addFromXls walks the rows of the workbook's active sheet
 * and uses getCellValue to turn the first three cells into key, locale code and text. Only the
 * spreadsheet entries get a locale_code set on the record that add returns; the hard-coded entries
 * here set nothing beyond key and text. Spreadsheet failures are logged and swallowed, so
 * construction always completes.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 基础设施平台-国际化信息DML
 */
@DbMetaData
public class ImsMessageDml extends BaseImsMessageDml {

	/**
	 * Instance logger, used only by the catch block in addFromXls to report a spreadsheet that
	 * could not be read. Nothing else in the class logs, so a missing resource produces no log
	 * line at all, because that case returns before any exception.
	 */
	private final Logger logger = LoggerFactory.getLogger(ImsMessageDml.class);
    /**
     * Classpath resource name, not a filesystem path: addFromXls resolves it through the thread
     * context class loader, so the workbook must be packaged on the classpath under exactly this
     * slash-separated name. The constructor passes it in its final statement. Renaming or moving
     * the file without updating this string makes the load return silently with no extra entries.
     */
    public static final String XLSX_RESOURCE_NAME = "com/renvevex/ims/system/dbinit/resource/ims_message.xlsx";

    /**
     * 构造函数
     */
    public ImsMessageDml() {
        // Every hard-coded pair is registered in source order, and the spreadsheet entries follow
        // only after the last of them. Keys fall into prefix families such as column., common.,
        // common.ui., common.query.design., common.bi. and sys.msg. The text carries any error
        // code (SYSnnnn followed by a full-width colon), so changing a code means editing the
        // value, not the key.
        this.add("column._error_message_", "错误信息");

        // column.* keys hold field captions, while this common.* key holds the same caption text
        // under a different prefix. Callers that look up by key see the two as separate entries
        // even when the texts match.
        this.add("common.created_name", "创建人名称");
        this.add("common.created_name", "创建人名称");
        this.add("column.print_name", "打印人名称");

        // The authentication and token errors take no arguments. The SYS code at the start of the
        // text is the user-visible identifier, so it should stay stable for anyone matching error
        // reports against these codes.
        this.add("common.un.authentication", "SYS0001：未认证。");
        this.add("common.invalid.token", "SYS0002：无效的令牌。");
        this.add("common.token.expires", "SYS0003：令牌已过期。");
        // A single %s slot takes the parameter name. For example, filling it with page_size yields
        // the text with page_size placed before 未定义. A caller must supply exactly one argument or
        // the marker stays unfilled.
        this.add("common.parameter.undefined", "SYS0004：参数：%s 未定义。");
        // These five entries hold only full-width punctuation (colon, semicolon, comma,
        // enumeration comma, full stop). Composed messages can then fetch the separator by key
        // instead of hard-coding a character.
        this.add("common.colon", "：");
        this.add("common.semicolon", "；");
        this.add("common.comma", "，");
        this.add("common.stopsign", "、");
        this.add("common.fullstop", "。");
        // Two slots, label then value. For example, the pair (用户编码, U01) produces 用户编码：U01 未定义。
        // The .with.org variants below add a third slot for the organisation code, so they need
        // three arguments in that order.
        this.add("common.undefined", "SYS0007：%s：%s 未定义。");
        this.add("common.undefined.with.org", "SYS0010：%s：%s 在组织编码：%s 中未定义。");
        this.add("common.not.enabled.with.org", "SYS0011：%s：%s 在组织编码：%s 中未启用。");
        this.add("common.is.enabled.with.org", "SYS0012：%s：%s 在组织编码：%s 中已启用。");
        this.add("common.format.not.support", "SYS0013：文件格式：%s 不支持。");
        // The three overflow-limit texts use %d, so the argument must be an integral number. A
        // limit of 5000 renders as …单次最大允许导出：5000 条记录。 Passing a string to a %d slot would fail
        // under Formatter-style conversion.
        this.add("common.export.overflow.limit", "SYS0014：导出超出最大限制，单次最大允许导出：%d 条记录。");
        this.add("common.import.overflow.limit", "SYS0015：导入超出最大限制，单次最大允许导入：%d 条记录。");
        this.add("common.query.overflow.limit", "SYS0016：查询记录超出最大限制，单次最大允许查询：%d 条记录。");
        this.add("common.att.st.type.not.support", "SYS0017：存储类型：%s 不支持。");
        // The error texts take %d with fixed units: a count here and MB on the next line. The tip
        // texts below mix %s for a size and %d for a count, so the caller must pass the size
        // already formatted as a string with its unit.
        this.add("common.att.count.overflow.error", "SYS0018：超出附件个数上限值：%d，不能操作。");
        this.add("common.att.size.overflow.error", "SYS0019：超出附件大小上限值：%d MB，不能操作。");
        this.add("common.att.count.overflow.tip", "附件个数上限值：%d。");
        this.add("common.att.size.overflow.tip", "单一附件大小的上限值：%s。");
        this.add("common.att.size.count.overflow.tip", "单一附件大小的上限值：%s，附件个数上限值：%d。");
        this.add("common.att.base.path.empty", "SYS0020：附件存储目录 参数没有配置。");
        this.add("common.att.path.not.exists", "SYS0021：路径：%s 不存在。");
        this.add("common.att.file.not.exists", "SYS0022：文件：%s 不存在。");
        // The null and empty variants show identical wording but carry different codes (SYS0023
        // and SYS0024). Only the code tells the reader which check fired. The column.* pair
        // further down repeats this split.
        this.add("common.parameter.value.is.null", "SYS0023：参数：%s 的值不允许为空。");
        this.add("common.parameter.value.is.empty", "SYS0024：参数：%s 的值不允许为空。");
        // The value checks pass the parameter name and the offending value as two %s slots.
        // Because the value slot is %s, a caller may pass it already formatted, for example 0 or
        // -3.5, without a conversion error.
        this.add("common.parameter.value.is.zero", "SYS0025：参数：%s 的值：%s 不正确，值不能等于零。");
        this.add("common.parameter.value.greater.zero", "SYS0026：参数：%s 的值：%s 不正确，值必须大于零。");
        this.add("common.parameter.value.less.zero", "SYS0027：参数：%s 的值：%s 不正确，值必须小于零。");
        // Square brackets in the text mark both bounds as included. Filling (rate, 120, 0, 100)
        // reads …值：120 不正确，值超出范围[0 ~ 100]。 The .1, .2 and .3 variants further down use full-width
        // parentheses for excluded ends.
        this.add("common.parameter.value.range.error", "SYS0028：参数：%s 的值：%s 不正确，值超出范围[%s ~ %s]。");
        // The first slot is the column caption as text and the second is an integer maximum
        // length. For example, (备注, 200) ends with 最大允许长度为：200。
        this.add("common.column.value.out.range", "SYS0029：%s 的长度超出范围，栏位的最大允许长度为：%d。");
        this.add("common.column.value.invalid", "SYS0030：栏位：%s 的值：%s 不正确。");
        this.add("common.column.value.is.zero", "SYS0031：%s 不正确，值不能等于零。");
        this.add("common.column.value.greater.zero", "SYS0032：%s 不正确，值必须大于零。");
        this.add("common.column.value.less.zero", "SYS0033：%s 不正确，值必须小于零。");
        this.add("common.column.value.range.error", "SYS0034：%s 不正确，值超出范围[%s ~ %s]。");
        this.add("common.column.undefined", "SYS0035：栏位：%s 未定义。");
        this.add("common.column.value.is.null", "SYS0036：%s不允许为空。");
        this.add("common.column.value.is.empty", "SYS0037：%s不允许为空。");
        this.add("common.model.undefined", "SYS0038：模型编码：%s 未定义。");
        this.add("common.model.not.enabled", "SYS0039：模型编码：%s 未启用。");
        this.add("common.pass.incorrect", "SYS0040：密码不正确。");
        this.add("common.old.pass.incorrect", "SYS0041：旧密码不正确。");
        this.add("common.new.confirm.pass.incorrect", "SYS0042：新密码与确认新密码不匹配。");
        // Both affected-row messages wrap a free %s in full-width parentheses, so callers can put
        // a key or record description there. The multiple-row text describes an update touching
        // more than one row. The zero-row text describes a record that was not found or was
        // changed by another user.
        this.add("common.multiple.row.affected", "SYS0043：更新操作影响了多条记录（%s）。");
        this.add("common.zero.row.affected", "SYS0044：记录没有找到或被其他用户更改（%s）。");
        this.add("common.missing.update.condition", "SYS0045：缺少更新条件：%s。");
        // Two slots: caption and the duplicated value. SYS0046 is the general duplicate error. The
        // .with.org and .multi.column variants further down cover org-scoped and composite-key
        // duplicates.
        this.add("common.record.exists", "SYS0046：%s：%s 重复。");
        this.add("common.worksheet.empty", "SYS0047：没有可用的工作薄。");
        this.add("common.specified.worksheet.incorrect", "SYS0048：指定的工作薄：%s 不正确，可能存在多余的空格。");
        this.add("common.no.data.update", "SYS0049：数据为空，无任何数据可更新。");
        this.add("common.model.no.primary.key", "SYS0050：模型编码：%s 没有主键信息。");
        // Three slots: caption, value, then the name of whatever references the record. Order
        // matters because the third slot sits inside the sentence, before 引用. SYS0230 further down
        // is the same shape for updates.
        this.add("common.delete.reference.error", "SYS0051：%s：%s 已被%s引用，不允许删除。");
        this.add("common.file.overflow.error", "SYS0052：文件的大小：%d 超出了限制：%d。");
        this.add("common.delete.preset.error", "SYS0053：平台数据，不允许删除。");

        // These column captions label the password-change form fields. The password errors above
        // (SYS0040–SYS0042) describe failures on those same fields.
        this.add("column.old_pass", "旧密码");
        this.add("column.new_pass", "新密码");
        this.add("column.confirm_pass", "确认新密码");
        this.add("column.rownum", "行号");

        // The confirmation and success prompts take no arguments. The generic operator prompts
        // near SYS0096 (确实要%s吗？) cover actions that need a verb filled in.
        this.add("common.ui.prompt.delete.ask", "确实要删除吗？");
        this.add("common.ui.prompt.direct.delete.ask", "确实要立即删除吗？");
        this.add("common.ui.prompt.download.ask", "确实要下载吗？");
        this.add("common.ui.prompt.reset.ask", "确实要重置吗？");
        this.add("common.ui.prompt.enable.ask", "确实要启用吗？");
        this.add("common.ui.prompt.delete.success", "删除成功！");
        this.add("common.ui.prompt.change.exit.ask", "编辑中，确实要保存吗？");
        this.add("common.ui.prompt.exit.ask", "确实要退出吗？");
        this.add("common.ui.prompt.save.success", "保存成功！");
        this.add("common.ui.prompt.copy.success", "复制成功！");
        this.add("common.ui.prompt.already.exists", "记录已经存在！");
        this.add("common.ui.true", "是");
        this.add("common.ui.false", "否");
        this.add("common.ui.list", "列表");
        this.add("common.ui.detail", "详情");
        this.add("common.ui.dblog.list", "日志明细");
        this.add("common.ui.atts", "附件");
        this.add("common.ui.detail.table", "明细");

        this.add("common.ui.button.test", "测试");
        this.add("common.ui.button.query", "查询");
        // Toolbar buttons come in pairs. The plain key is the label and the .tip key appends the
        // keyboard shortcut in full-width parentheses. Changing a shortcut means editing only the
        // .tip text.
        this.add("common.ui.button.query.tip", "查询（Alt+Q）");
        this.add("common.ui.button.prior", "往上");
        this.add("common.ui.button.next", "往下");
        this.add("common.ui.button.add", "添加");
        this.add("common.ui.button.add.tip", "添加（Alt+N）");
        this.add("common.ui.button.ok_and_add", "确定并添加");
        this.add("common.ui.button.copy", "复制");
        this.add("common.ui.button.edit", "编辑");
        this.add("common.ui.button.edit.tip", "编辑（Alt+M）");
        this.add("common.ui.button.save", "保存");
        this.add("common.ui.button.save.tip", "保存（Alt+S）");
        this.add("common.ui.button.undo", "撤消");
        this.add("common.ui.button.undo.tip", "撤消（Alt+U）");
        this.add("common.ui.button.delete", "删除");
        this.add("common.ui.button.delete.tip", "删除（Alt+D）");
        this.add("common.ui.button.import", "导入");
        this.add("common.ui.button.import.tip", "导入（Alt+I）");
        this.add("common.ui.button.export", "导出");
        this.add("common.ui.button.export.tip", "导出（Alt+E）");
        this.add("common.ui.button.report", "报表");
        this.add("common.ui.button.report.tip", "报表（Alt+P）");
        this.add("common.ui.button.refresh.tip", "刷新（Alt+F5）");
        this.add("common.ui.button.operation", "操作");
        this.add("common.ui.button.authority", "权限");
        this.add("common.ui.button.authority.hint", "权限配置");
        this.add("common.ui.button.download", "下载");
        this.add("common.ui.button.return", "返回");
        this.add("common.ui.button.return.tip", "返回（Alt+T）");
        this.add("common.ui.button.register", "注册");
        this.add("common.ui.button.preview", "预览");
        this.add("common.ui.button.print", "打印");
        this.add("common.ui.button.submit", "提交");
        this.add("common.ui.button.unsubmit", "退单");
        this.add("common.ui.button.confirm", "审核");
        this.add("common.ui.button.closedoc", "关单");
        // Three generic custom button labels with numbered suffixes. Their texts are placeholders
        // that screens can override by key.
        this.add("common.ui.button.custom1", "自定义1");
        this.add("common.ui.button.custom2", "自定义2");
        this.add("common.ui.button.custom3", "自定义3");
        this.add("common.ui.button.start", "启动");
        this.add("common.ui.button.stop", "停止");
        this.add("common.ui.button.yes", "是");
        this.add("common.ui.button.no", "否");
        this.add("common.ui.button.ok", "确定");
        this.add("common.ui.button.cancel", "取消");
        this.add("common.ui.button.close", "关闭");
        this.add("common.ui.button.close.tip", "关闭（Alt+W）");
        this.add("common.ui.button.login", "登录");

        this.add("common.ui.loading", "加载中");
        this.add("common.ui.processing", "处理中");
        this.add("common.ui.button.reset", "重置");
        this.add("common.ui.button.search", "搜索");

        // Labels for marking and unmarking a primary/secondary location. They sit among the enable
        // and disable button captions.
        this.add("common.ui.button.location.master", "标识主副位置");
        this.add("common.ui.button.location.unmaster", "取消主副位置");
        this.add("common.ui.button.enable", "启用");
        this.add("common.ui.button.disable", "禁用");

        this.add("common.ui.console", "控制台");
        this.add("common.ui.menu.change.password", "设置密码");
        this.add("common.ui.menu.logout", "退出");
        this.add("common.ui.menu.close.current", "关闭当前菜单");
        this.add("common.ui.menu.close.all", "关闭所有菜单");
        this.add("common.ui.menu.close.other", "关闭其它菜单");
        this.add("common.ui.version", "版本");
        this.add("common.ui.message", "信息");
        this.add("common.ui.all.system", "所有系统");
        this.add("common.ui.user", "用户");
        this.add("common.ui.pass", "密码");
        this.add("common.ui.language", "语言");
        this.add("common.ui.remember.user", "记住用户");
        this.add("common.ui.remember.pass", "记住密码");
        this.add("common.ui.forget.pass", "忘记密码");
        this.add("common.ui.company.short.name", "示例公司");
        this.add("common.ui.platform.name", "示例制造数字化运营管理系统");
        this.add("common.ui.home.page", "首页");
        this.add("common.ui.not.empty", "不允许为空。");
        this.add("common.ui.change.pass", "设置密码");
        this.add("common.ui.locale.message", "国际化翻译");
        // This UI range error carries code SYS0054 but, unlike the parameter and column range
        // messages, takes no bounds. It can be shown where the limits are not known to the caller.
        this.add("common.ui.value.range.error", "SYS0054：输入的值不正确，超出了范围。");
        this.add("common.ui.charset", "字符集");
        this.add("common.ui.tip.allow.domain", "请通过域名地址访问系统！");
        // One %s slot receives the parser's error text for a bad schedule expression. The
        // cron.editor.* labels further down build the editor that produces such expressions.
        this.add("common.ui.cron.error", "调度表达式不正确，错误信息：%s。");


        // 查询面板
        this.add("common.ui.querypanel.symbol.all", "全部");
        // Operator labels follow a fixed suffix scheme: eq, ne, gt, ge, lt, le for comparisons, lk
        // for contains and in for multi-select. A new operator needs a key in the same
        // common.ui.querypanel.symbol. family to be found by suffix.
        this.add("common.ui.querypanel.symbol.range", "范围");
        this.add("common.ui.querypanel.symbol.eq", "等于");
        this.add("common.ui.querypanel.symbol.ne", "不等于");
        this.add("common.ui.querypanel.symbol.gt", "大于");
        this.add("common.ui.querypanel.symbol.ge", "大于等于");
        this.add("common.ui.querypanel.symbol.lt", "小于");
        this.add("common.ui.querypanel.symbol.le", "小于等于");
        this.add("common.ui.querypanel.symbol.lk", "包含");
        this.add("common.ui.querypanel.symbol.in", "多选");

        // Preset relative date ranges. The day counts appear only in the key suffix and the text
        // (3, 5, 10, 15, 90, 180), so adding a preset means adding both.
        this.add("common.ui.querypanel.symbol.today", "今天");
        this.add("common.ui.querypanel.symbol.near3day", "最近3天");
        this.add("common.ui.querypanel.symbol.near5day", "最近5天");
        this.add("common.ui.querypanel.symbol.near10day", "最近10天");
        this.add("common.ui.querypanel.symbol.near15day", "最近15天");
        this.add("common.ui.querypanel.symbol.near90day", "最近90天");
        this.add("common.ui.querypanel.symbol.near180day", "最近180天");
        this.add("common.ui.querypanel.symbol.week", "本周");
        this.add("common.ui.querypanel.symbol.month", "本月");
        this.add("common.ui.querypanel.symbol.year", "本年");

        this.add("common.ui.querypanel.config", "条件配置");
        this.add("common.ui.querypanel.up", "展开");
        this.add("common.ui.querypanel.put", "收起");
        this.add("common.ui.querypanel.to", "到");
        this.add("common.ui.querypanel.column", "栏位");
        this.add("common.ui.querypanel.symbol", "操作符");
        this.add("common.ui.querypanel.default.symbol", "默认操作符");
        this.add("common.ui.querypanel.visible", "显示");
        this.add("common.ui.querypanel.sort", "顺序");
        this.add("common.ui.querypanel.move.up", "上移");
        this.add("common.ui.querypanel.move.down", "下移");
        // Query-panel warning with code SYS0055 against hiding the last condition. SYS0220 further
        // down is the matching message against deleting it.
        this.add("common.ui.querypanel.delete.warning", "SYS0055：最后一个条件不允许隐藏。");
        this.add("common.ui.querypanel.control.type", "组件类型");
        this.add("common.ui.querypanel.textbox", "文本框");
        this.add("common.ui.querypanel.autocomplete", "选择器");
        this.add("common.ui.querypanel.datebox", "日期框");
        this.add("common.ui.querypanel.tagbox", "转义框");
        this.add("common.ui.querypanel.add", "新增条件");
        this.add("common.ui.querypanel.modify", "修改条件");
        this.add("common.ui.querypanel.numberbox", "数字框");
        this.add("common.ui.querypanel.selectbox", "选择框");
        this.add("common.ui.querypanel.count", "查询总记录数");

        // 表单面板
        this.add("common.ui.formpanel.title", "表单配置");
        // Form-panel control types mirror the query-panel ones and add textarea. Each control type
        // has its own key under each panel prefix, even where the texts are the same.
        this.add("common.ui.formpanel.control.type", "控件类型");
        this.add("common.ui.formpanel.textbox", "文本框");
        this.add("common.ui.formpanel.autocomplete", "选择器");
        this.add("common.ui.formpanel.datebox", "日期框");
        this.add("common.ui.formpanel.numberbox", "数字框");
        this.add("common.ui.formpanel.tagbox", "转义框");
        this.add("common.ui.formpanel.textarea", "备注框");
        this.add("common.ui.formpanel.add", "新增控件");
        this.add("common.ui.formpanel.modify", "修改控件");
        this.add("common.ui.form.custom", "自定义");

        // 导出
        this.add("common.ui.export.format.xlsx", "Microsoft Office Excel 2007工作薄（*.xlsx）");
        this.add("common.ui.export.format.xls", "Microsoft Office Excel 2000-2003工作薄（*.xls）");
        this.add("common.ui.export.format.csv", "CSV（逗号分隔）（*.csv）");
        this.add("common.ui.export.format.txt", "文本文件（*.txt）");
        this.add("common.ui.export.option.type", "导出文件格式");
        this.add("common.ui.export.option.page.range", "页范围");
        this.add("common.ui.export.option.current.page", "当前页数据");
        this.add("common.ui.export.option.all.page", "所有数据");
        this.add("common.ui.export.option.column.range", "栏位范围");
        this.add("common.ui.export.option.visable.column", "表格所显示的栏位");
        this.add("common.ui.export.option.all.column", "所有的栏位");
        this.add("common.ui.export.option.column.map", "启用栏位转义");

        this.add("common.ui.messagebox.more.error", "更多");

        // 导入
        this.add("common.ui.import.sheet", "工作薄");
        this.add("common.ui.import.default.sheet", "默认");
        this.add("common.ui.import.option.first.head", "首行为标题行");
        this.add("common.ui.import.button.prior", "上一步");
        this.add("common.ui.import.button.next", "下一步");
        // One %d for the count imported. The partial-finish line reports only failures with one
        // %d, while import.result.info below needs three integers in the order total, success,
        // failure. For example, (10, 8, 2) reads 总共待导入：10 条数据，成功：8 条，失败：2 条。
        this.add("common.ui.import.finish", "导入完成，已成功导入：%d 条数据。");
        this.add("common.ui.import.finish.part", "导入完成,其中有：%d 条数据导入失败。");
        this.add("common.ui.import.option.type", "支持Microsoft Excel 2000-2007 （xls,xlsx,csv）");
        this.add("common.ui.import.key.column.spec", "SYS0056：栏位：%s 未指定映射栏位。");
        this.add("common.import.not.column.map", "SYS0057：没有指定任何栏位映射。");
        // The count of ten previewed rows is literal text, not a slot. Whatever limits the preview
        // elsewhere must be changed together with this wording.
        this.add("common.ui.import.top.data", "仅显示前 10 条数据。");
        this.add("common.ui.import.no.data", "SYS0058：无任何数据可导入。");
        this.add("common.ui.import.export.result", "导出结果");
        this.add("common.ui.import.result.info", "总共待导入：%d 条数据，成功：%d 条，失败：%d 条。");

        // 授权信息
        this.add("common.ui.base.info", "基础信息");
        this.add("common.ui.tree.info", "树状信息");
        this.add("common.ui.auth.data.issue.time", "发行时间");
        this.add("common.ui.auth.data.info", "授权信息");
        this.add("common.ui.auth.data.softid", "识别码");
        this.add("common.ui.auth.data.auth.user", "授权用户");
        this.add("common.ui.auth.data.auth.type", "授权类型");
        this.add("common.ui.auth.data.auth.product.type", "产品类型");
        this.add("common.ui.auth.data.maxusers", "用户数量");
        this.add("common.ui.auth.data.maxsupusers", "供应商用户数量");
        this.add("common.ui.auth.data.expiretime", "到期时间");
        this.add("common.ui.auth.data.maxorgcount", "组织数量");
        this.add("common.ui.auth.data.maxsmtlinecount", "SMT生产线数量");

        // One label per optional module switch on the license screen. Each key's last segment
        // names the module flag it describes.
        this.add("common.ui.auth.data.enablesup", "启用供应商标签管理系统");
        this.add("common.ui.auth.data.enablewms", "启用仓储管理系统");
        this.add("common.ui.auth.data.enableqcs", "启用质量控制系统");
        this.add("common.ui.auth.data.enablemes", "启用制造执行系统");
        this.add("common.ui.auth.data.enableeam", "启用企业资产管理系统");
        this.add("common.ui.auth.data.enableiot", "启用设备联网平台");
        this.add("common.ui.auth.data.enablesmt", "启用电子行业套件");
        this.add("common.ui.auth.data.enablemas", "启用机加行业套件");
        this.add("common.ui.auth.data.enablepcb", "启用PCB行业套件");
        this.add("common.ui.auth.data.enablepls", "启用注塑行业套件");

// Feature switch labels whose keys embed a feature code after the last dot.
this.add("common.ui.auth.feature.wms_ft001", "启用齐套分析");
this.add("common.ui.auth.feature.bs_ft001", "启用初级计划排程");
        // PDA
        this.add("common.ui.pda.laststep", "上一步");
        this.add("common.ui.pda.nextstep", "下一步");
        this.add("common.ui.pda.return", "返回");
        this.add("common.ui.pda.selectorg", "选组织");
        this.add("common.ui.pda.selectbill", "选单据");
        this.add("common.ui.pda.selectstore", "选仓库");
        this.add("common.ui.pda.selectmo", "选工单");
        this.add("common.ui.pda.refresh", "刷新");
        this.add("common.ui.pda.skip", "跳过");
        // The PDA helpers take one %s for the thing being scanned or entered. The input and scan
        // prompts end with a space and #, so with LPN as the argument the prompt reads 请扫描LPN #.
        this.add("common.ui.pda.newsomething", "新%s");
        this.add("common.ui.pda.newextlpn", "新容器");
        this.add("common.ui.pda.newlpn", "新LPN");
        this.add("common.ui.pda.newlpnqrcode", "新LPN二维码");
        this.add("common.ui.pda.lpnorpacklpnqrcode", "LPN/容器二维码");
        this.add("common.ui.pda.scaninfo", "扫描信息");
        this.add("common.ui.pda.recommendinfo", "推荐信息");
        this.add("common.ui.pda.showsuccessmtrl", "显示已完成物料");
        this.add("common.ui.pda.recommendmtrl", "推荐物料");
        this.add("common.ui.pda.lastoperateinfo", "最近操作信息");
        this.add("common.ui.pda.pleaseinput", "请输入%s #");
        this.add("common.ui.pda.pleasescan", "请扫描%s #");
        this.add("common.ui.pda.pleaseselect", "请选择%s #");
        this.add("common.ui.pda.lpnqrcode", "LPN二维码");

        // 移动端
        this.add("common.ui.pda.operatesuccess", "操作成功！");
        // Pure separator templates that join two or three values with slashes, such as (A, B, C)
        // giving A / B / C. They contain no text to translate.
        this.add("common.ui.pda.oneandother", "%s / %s");
        this.add("common.ui.pda.oneandtwoandother", "%s / %s / %s");
        this.add("common.ui.pda.opened.menu", "已打开菜单");
        this.add("common.ui.pda.search.result", "搜索结果");
        this.add("common.ui.pda.mine", "我的");
        this.add("common.ui.pda.message", "消息");
        this.add("common.ui.pda.not.support.scan", "当前环境不支持调用扫码控件");
        this.add("common.ui.pda.scan", "扫一扫");
        this.add("common.ui.pda.touch.light.on", "轻触照亮");
        this.add("common.ui.pda.touch.light.off", "轻触关闭");
        this.add("common.ui.pda.not.exists.cache", "不存在缓存步骤中");
        this.add("common.ui.pda.history", "历史");
        this.add("common.ui.pda.select.date", "选择日期");
        this.add("common.ui.pda.select.time", "选择时间");
        this.add("common.ui.pda.update.success", "修改成功！");
        // %s receives the remaining seconds. For example, 5 gives 5 秒后关闭, and the caller refreshes
        // the text each time the count changes.
        this.add("common.ui.pda.close.time", "%s 秒后关闭");
        this.add("common.ui.pda.please.call.admin", "请联系管理员重置密码");
        this.add("common.ui.pda.orange.style", "橙色风格");
        this.add("common.ui.pda.blue.style", "蓝色风格");
        this.add("common.ui.pda.style.switch", "风格切换");
        this.add("common.ui.pda.table.all.number", "总共 %s 条");
        this.add("common.ui.pda.selector.undefined", "选择器：%s 未定义");
        this.add("common.ui.pda.selector.not.principal", "选择器：%s 未维护主键");
        this.add("common.ui.pda.more.error.detail", "更多详情");
        this.add("common.ui.pda.list.piece.data", "请选中一条数据");
        this.add("common.ui.pda.empty.all.menu", "确实要清空所有菜单?");
        // The only PDA prompt with a slot inside typographic quotes: the current menu name fills
        // it and is excluded from the clear-all action.
        this.add("common.ui.pda.empty.assign.menu", "确实要清空除当前所在的“%s”菜单之外，所有其它菜单？");
        this.add("common.ui.pda.empty", "清空");
        this.add("common.ui.pda.table.not.data", "无数据");
        this.add("common.ui.pda.choose.least.one", "至少选择一项。");
        this.add("common.ui.pda.invalid.number", "无效的数字。");
        this.add("common.ui.pda.print.fail", "打印失败。");


        // 日志
        this.add("common.ui.log.data", "日志数据");
        this.add("common.ui.log.form.view", "表单视图");
        this.add("common.ui.log.data.view", "数据视图");
        this.add("common.ui.log.modify.before", "修改前");
        this.add("common.ui.log.modify.after", "修改后");

        // 文件上传下载
        this.add("common.ui.file.not.analysis.image", "无法识别图片");

        this.add("common.ui.file.dto.name", "文件名称");
        this.add("common.ui.file.dto.size", "文件大小");
        this.add("common.ui.file.dto.lastUpdate", "修改时间");
        this.add("common.ui.file.dto.type", "类型");

        // 集群
        this.add("common.ui.cluster.node.list", "应用节点");
        this.add("common.ui.cluster.node.detail", "节点详情");


        // Labels for cluster node details. The ip, desc and port keys sit under the file.dto
        // prefix even though they describe a node, so lookups must use the keys exactly as
        // written.
        this.add("common.ui.node.dto.name", "节点名称");
        this.add("common.ui.file.dto.ip", "ip");
        this.add("common.ui.file.dto.desc", "描述");
        this.add("common.ui.file.dto.port", "端口");

        // ICON
        this.add("common.ui.icon.list", "图标列表");

        this.add("common.ui.version.dto.platformVersion", "平台版本");
        this.add("common.ui.version.dto.projectVersion", "项目版本");


        this.add("common.ui.about.copyright", "Copyright © %s 示例公司");
        this.add("common.ui.version.dto.authCustomer", "授权用户");
        this.add("common.ui.version.dto.website", "网址");
        this.add("common.ui.about", "关于");
        this.add("common.ui.auto.login", "自动登录");

        this.add("common.ui.user.list", "用户明细");
        this.add("common.ui.role.list", "角色明细");
        this.add("common.ui.menu.context.list", "关联菜单明细");
        this.add("common.ui.authority.list", "权限列表");
        this.add("common.ui.column.list", "栏位列表");
        this.add("common.ui.menu.authority", "菜单权限");
        this.add("common.ui.org.authority", "组织权限");


        this.add("common.export.no.data", "SYS0059：没有任何数据可以导出。");
        // A %s label and a %d day count. For example, (创建时间, 31) reads 创建时间 条件范围超出过：31天。 SYS0244
        // further down states the same limit with different wording.
        this.add("common.ui.date.range.overflow", "SYS0060：%s 条件范围超出过：%d天。");
        this.add("common.ui.import.column.used", "栏位：%s 已被使用，确实要解除映射吗？");

        this.add("common.ui.auto.code", "自动编号");

        this.add("common.ui.preview.print", "打印预览");

        this.add("common.column.map.value.error", "SYS0061：%s 的值：%s 不正确。");
        this.add("common.record.multi.column.exists", "SYS0062：%s 重复。");
        this.add("common.multi.column.undefined", "SYS0063：%s 未定义。");
        this.add("common.multi.column.not.enabled", "SYS0064：%s 未启用。");
        this.add("common.multi.column.is.enabled", "SYS0065：%s 已启用。");
        // The permission errors take the user code first. SYS0068 takes three values: user code,
        // organisation code, and the permission name placed before 权限.
        this.add("common.no.url.call.permission", "SYS0066：用户编码：%s 对：%s 无权限，不能操作。");
        this.add("common.no.url.spec.permission", "SYS0067：用户编码：%s 没有：%s 权限，不能操作。");
        this.add("common.no.url.spec.org.permission", "SYS0068：用户编码：%s 没有组织编码：%s 下的%s权限，不能操作。");
        this.add("common.no.menu.org.permission", "SYS0069：用户编码：%s 对组织编码：%s 无权限，不能操作。");
        this.add("common.record.exists.with.org", "SYS0070：%s 在组织编码：%s 中重复。");
        // Four slots: caption, value, status caption and status value. For example, (单号, D1, 状态,
        // 已关闭) reads 单号：D1 的状态为：已关闭，不能操作。
        this.add("common.column.stat.not.opt", "SYS0071：%s：%s 的%s为：%s，不能操作。");
        this.add("common.server.url.not.setup", "SYS0072：服务端URL未配置。");
        this.add("common.parameter.value.greater.equal.zero", "SYS0073：参数：%s 的值：%s 不正确，值必须大于等于零。");
        this.add("common.parameter.value.less.equal.zero", "SYS0074：参数：%s 的值：%s 不正确，值必须小于等于零。");

        this.add("common.column.value.greater.equal.zero", "SYS0075：%s 不正确，值必须大于等于零。");
        this.add("common.column.value.less.equal.zero", "SYS0076：%s 不正确，值必须小于等于零。");
        // The numbering skips SYS0077 here, and the REST errors continue at SYS0079. Codes are
        // assigned by hand, so new entries need a check that their code is not already in use.
        this.add("common.column.value.not.numeric", "SYS0078：%s 不正确，值不是有效的数值。");

        this.add("common.rest.network.error", "SYS0079：接口请求网络通讯异常。");
        this.add("common.rest.http.error", "SYS0080：接口请求数据传输异常，HTTP状态码：%s。");
        this.add("common.rest.other.error", "SYS0081：接口请求异常，不能操作。");

        // The threshold variants take name, value and limit as %s. Their column.* counterparts
        // below drop the name and value, keeping only the caption and the limit.
        this.add("common.parameter.value.greater", "SYS0082：参数：%s 的值：%s 不正确，值必须大于：%s。");
        this.add("common.parameter.value.greater.equal", "SYS0083：参数：%s 的值：%s 不正确，值必须大于等于：%s。");
        this.add("common.parameter.value.less", "SYS0084：参数：%s 的值：%s 不正确，值必须小于：%s。");
        this.add("common.parameter.value.less.equal", "SYS0085：参数：%s 的值：%s 不正确，值必须小于等于：%s。");

        this.add("common.column.value.greater", "SYS0086：%s 不正确，值必须大于：%s。");
        this.add("common.column.value.greater.equal", "SYS0087：%s 不正确，值必须大于等于：%s。");
        this.add("common.column.value.less", "SYS0088：%s 不正确，值必须小于：%s。");
        this.add("common.column.value.less.equal", "SYS0089：%s 不正确，值必须小于等于：%s。");

        this.add("common.delete.printed.error", "SYS0090：LPN：%s 已使用或已打印，不允许删除。");
        this.add("common.select.need.select.params", "SYS0091：需要输入条件才能查询数据。");
        this.add("common.parameter.value.equal.zero", "SYS0092：参数：%s 的值：%s 不正确，值必须等于零。");
        this.add("common.column.value.equal.zero", "SYS0093：%s 不正确，值必须等于零。");

        this.add("common.parameter.value.not.integer", "SYS0094：参数：%s 的值：%s 不是有效的整数。");
        this.add("common.column.value.not.integer", "SYS0095：%s 不正确，值不是有效的整数。");

        // Generic confirmation templates. The first takes a verb, and the second takes a prefix
        // sentence then the verb, such as (已选择3条, 删除) giving 已选择3条，确实要删除吗？
        this.add("common.ui.prompt.operator.ask", "确实要%s吗？");
        this.add("common.ui.prompt.operator.prefix.ask", "%s，确实要%s吗？");

        // Three integers in the order total, success, failure. The .error. variant ends with a
        // colon because the caller appends the individual error lines after it.
        this.add("common.ui.batch.operator.msg", "操作完成，操作总项 %d，成功项 %d，失败项 %d。");
        this.add("common.ui.batch.operator.error.msg", "操作完成，操作总项 %d，成功项 %d，失败项 %d，错误信息如下：");

        this.add("common.invalid.operator.type", "SYS0096：操作类型：%s 无效。");

        this.add("common.column.value.not.date", "SYS0097：%s 不正确，值不是有效的日期。");
        this.add("common.column.name.greater", "SYS0098：%s 必须大于 %s。");

        // Three slots: condition field, condition value, then the dependent field. For example,
        // (类型, A, 编码) reads 当类型为：A 时，编码 不允许为空。 The must.empty twin uses the same order.
        this.add("common.condition.value.not.empty", "SYS0099：当%s为：%s 时，%s 不允许为空。");
        this.add("common.condition.value.must.empty", "SYS0100：当%s为：%s 时，%s 必须为空。");

        this.add("common.column.condition.stat.not.opt", "SYS0101：当%s 且%s 时，不能操作。");
        this.add("common.no.data.operator", "SYS0102：数据为空，无任何数据可操作。");

        // Unsubmit reason line: the user code and the reason text, in that order.
        this.add("common.unsubmit.reason", "用户编码：%s 退单，原因：%s。");


        this.add("common.column.paternity.not.opt", "SYS0103：%s 与%s 为父子关系，不能操作。");
        this.add("common.ui.cron.editor.title", "调度表达式");
        this.add("common.ui.cron.editor.second", "秒");
        this.add("common.ui.cron.editor.minute", "分钟");
        this.add("common.ui.cron.editor.hour", "小时");
        this.add("common.ui.cron.editor.day", "日");
        this.add("common.ui.cron.editor.month", "月");
        this.add("common.ui.cron.editor.year", "年");
        this.add("common.ui.cron.editor.week", "星期");

        // The wildcard lists embedded in these hints follow cron field rules. Seconds, minutes,
        // hours and months allow , - * /; day of month adds L and W; day of week adds L and #.
        // Changing the accepted syntax means updating these texts to match.
        this.add("common.ui.cron.editor.second.cycle", "每秒，允许的通配符[,-*/]");
        this.add("common.ui.cron.editor.cycle", "周期从");
        this.add("common.ui.cron.editor.from", "从");
        this.add("common.ui.cron.editor.begin", "开始");
        this.add("common.ui.cron.editor.exonce", "执行一次");
        this.add("common.ui.cron.editor.appoint", "指定");
        this.add("common.ui.cron.editor.minute.cycle", "分钟，允许的通配符[,-*/]");
        this.add("common.ui.cron.editor.hour.cycle", "小时，允许的通配符[,-*/]");

        this.add("common.ui.cron.editor.day.cycle", "日，允许的通配符[,-*/LW]");
        this.add("common.ui.cron.editor.no.appoint", "不指定");
        this.add("common.ui.cron.editor.monthly", "每月");
        this.add("common.ui.cron.editor.lately.day", "号最近的那个工作日");
        this.add("common.ui.cron.editor.last.day", "本月最后一天");
        this.add("common.ui.cron.editor.month.cycle", "月，允许的通配符[,-*/]");
        this.add("common.ui.cron.editor.week.cycle", "周，允许的通配符[,-*/L#]");
        this.add("common.ui.cron.editor.last.week", "本月最后一个星期");
        this.add("common.ui.cron.editor.yera.cycle", "不指定，允许的通配符[,-*/] 非必填");
        this.add("common.ui.cron.editor.annually", "每年");
        this.add("common.ui.cron.editor.exp", "表达式");
        this.add("common.ui.cron.editor.expseg", "表达式段");
        this.add("common.ui.cron.editor.regular", "正则表达式");
        this.add("common.ui.cron.editor.each", "每");
        this.add("common.ui.cron.editor.section", "第");
        this.add("common.ui.cron.editor.weeks", "周的");


        // The current-time comparisons take only the caption. The comparison target is the fixed
        // text 当前时间, so no time value is formatted into them.
        this.add("common.column.value.greater.current.time", "SYS0104：%s 不正确，值必须大于：当前时间。");
        this.add("common.column.value.greater.equal.current.time", "SYS0105：%s 不正确，值必须大于等于：当前时间。");
        this.add("common.column.value.less.current.time", "SYS0106：%s 不正确，值必须小于：当前时间。");
        this.add("common.column.value.less.equal.current.time", "SYS0107：%s 不正确，值必须小于等于：当前时间。");

        this.add("common.not.data.operator", "SYS0108：无数据可操作。");

        // %d is the configured maximum number of open menus. For example, 20 reads …超出上限值
        // 20，请先关闭部分菜单后再打开。
        this.add("common.ui.max.page.overflow", "SYS0109：您已打开的菜单数超出上限值 %d，请先关闭部分菜单后再打开。");

        this.add("common.detail.not.empty", "SYS0110：%s不允许为空。");
        this.add("common.no.match.condition.data", "SYS0111：无满足条件的数据。");

        this.add("common.ui.config", "配置");
        this.add("common.ui.grid.config.title", "表格配置");
        this.add("common.ui.grid.config.hide.column", "已隐藏的栏位");
        this.add("common.ui.grid.config.display.column", "已显示的栏位");
        this.add("common.ui.grid.config.alignment", "对齐方式");
        this.add("common.ui.grid.config.frozen", "冻结");
        this.add("common.ui.grid.config.alignment.left", "居左");
        this.add("common.ui.grid.config.alignment.right", "居右");
        this.add("common.ui.grid.config.alignment.center", "居中");
        this.add("common.ui.current.time", "当前时间");

        // Parentheses mark excluded bounds, brackets included ones. Variant .1 is open on both
        // ends, .2 is open low and closed high, .3 is closed low and open high. For example, .2
        // with (折扣, 0, 1) shows 值超出范围（0 ~ 1]。
        this.add("common.column.value.range.error.1", "SYS0111：%s 不正确，值超出范围（%s ~ %s）。");
        this.add("common.column.value.range.error.2", "SYS0112：%s 不正确，值超出范围（%s ~ %s]。");
        this.add("common.column.value.range.error.3", "SYS0113：%s 不正确，值超出范围[%s ~ %s）。");

        this.add("common.column.value.not.eq", "SYS0114：%s 与%s 相同，不能操作。");

        this.add("common.sub.data.not.delete", "SYS0115：%s 有下级记录，不允许删除。");

        this.add("common.column.value.parent.rel", "SYS0116：%s 与 %s 不允许互为父子关系。");
        this.add("common.import.fail", "SYS0117：导入失败。");

        this.add("common.system.not.auth", "SYS0118：%s未授权，请联系管理员。");
        this.add("common.column.value.decimal.overflow", "SYS0119：%s 不正确，精度不允许超过%s位小数。");

        this.add("common.ui.chargeback.reason", "退单原因");

        // Codes jump from the SYS01xx range to SYS0220 here. The block continues through
        // SYS0224–SYS0226 for license import.
        this.add("common.ui.qp.not.delete", "SYS0220：最后一个条件不允许删除。");
        this.add("common.user.is.admin.help.info", "如果是管理员账号，登录系统后将具有所有权限。");
        this.add("common.user.is.sup.user.help.info", "如果是供应商账号，登录系统后只能使用供应商标签管理系统。");

        this.add("common.ui.no.record", "SYS0221：无满足条件的记录。");
        this.add("common.property.not.empty", "SYS0222：属性：%s 不允许为空。");

        this.add("common.ui.refresh.time.second", "刷新时间（秒）");
        this.add("common.ui.manual.refresh", "手动刷新");
        this.add("common.ui.full.screen", "全屏");
        this.add("common.ui.exit.full.screen", "退出全屏");
        this.add("common.ui.basic.config", "基础配置");

        this.add("common.ui.base.select.incorrect", "SYS0223：%s 不正确，不是有效的查询语句。");

        this.add("common.ui.no.authorization.info", "SYS0224：没有授权信息。");
        this.add("common.ui.invalid.authorization.info", "SYS0225：无效的授权信息：%s。");
        this.add("common.ui.authorization.exists", "SYS0226：授权信息已存在。");
        // File-type filter labels carry the extension pattern in full-width parentheses.
        this.add("common.ui.authorization.ext", "授权文件（*.key）");

        this.add("common.ui.active.report.ext", "ActiveReport文件（*.rdlx-json）");

        // The parameter range variants repeat the column bracket scheme with the extra name and
        // value slots first. For example, .3 with (size, 0, 0, 100) ends 值超出范围[0 ~ 100）。
        this.add("common.parameter.value.range.error.1", "SYS0227：参数：%s 的值：%s 不正确，值超出范围（%s ~ %s）。");
        this.add("common.parameter.value.range.error.2", "SYS0228：参数：%s 的值：%s 不正确，值超出范围（%s ~ %s]。");
        this.add("common.parameter.value.range.error.3", "SYS0229：参数：%s 的值：%s 不正确，值超出范围[%s ~ %s）。");

        this.add("common.ui.report_file_name", "报表文件");
        this.add("common.ui.menu.other", "其他");
        this.add("common.ui.menu.rename", "重命名");

        this.add("common.update.reference.error", "SYS0230：%s：%s 已被%s引用，不允许修改。");

        // Designer captions use three-digit sequence keys instead of descriptive names. A text is
        // found only through its number, and several numbers share the same wording (for example
        // the 国际化 and 适应高度 entries).
        this.add("common.query.design.001", "表单");
        this.add("common.query.design.002", "高级配置");
        this.add("common.query.design.003", "添加分组");
        this.add("common.query.design.004", "应用");
        this.add("common.query.design.005", "控件配置");
        this.add("common.query.design.006", "分组");
        this.add("common.query.design.007", "必填");
        this.add("common.query.design.008", "换行");
        this.add("common.query.design.009", "列数");
        this.add("common.query.design.010", "国际化");
        this.add("common.query.design.011", "栏位键值");
        this.add("common.query.design.012", "常见属性");
        this.add("common.query.design.013", "组件名称");
        this.add("common.query.design.014", "数据模型");
        this.add("common.query.design.015", "分组属性");
        this.add("common.query.design.016", "启用分组");
        this.add("common.query.design.017", "展开");
        this.add("common.query.design.018", "国际化键值");
        this.add("common.query.design.019", "分组名称");
        this.add("common.query.design.020", "请选择数据模型");
        // Designer errors embed codes SYS0231 onward in the text while the key stays a sequence
        // number. SYS0231, for example, asks the user to check that the model has query SQL set
        // and that it was parsed successfully.
        this.add("common.query.design.021", "SYS0231：未查询模型的字段值，请检查这个模型是否设置了查询sql，并且解析成功。");
        this.add("common.query.design.022", "SYS0232：最后一个分组项不可删除。");
        this.add("common.query.design.023", "表格");
        this.add("common.query.design.024", "栏位配置");
        this.add("common.query.design.025", "启用超链接");
        this.add("common.query.design.026", "固定");
        this.add("common.query.design.027", "排序");
        this.add("common.query.design.028", "筛选");
        this.add("common.query.design.029", "筛选");
        this.add("common.query.design.030", "高度");
        this.add("common.query.design.031", "列数据");
        this.add("common.query.design.032", "显示复选框");
        this.add("common.query.design.033", "显示分页");
        this.add("common.query.design.034", "显示筛选框");
        this.add("common.query.design.035", "启用虚拟加载");
        this.add("common.query.design.036", "带条件才能查询");
        this.add("common.query.design.037", "显示行号");
        this.add("common.query.design.038", "可自由配置");
        this.add("common.query.design.039", "适应高度");
        this.add("common.query.design.040", "SYS0233：请先设置数据模型及栏位配置。");
        this.add("common.query.design.041", "模型");
        this.add("common.query.design.042", "模型编码");
        this.add("common.query.design.043", "SYS0234：模型编码已经被使用。");
        this.add("common.query.design.044", "SYS0235：模型编码已经被引用，不能操作。");
        this.add("common.query.design.045", "SYS0236：sql发生改变，请重新解析。");
        this.add("common.query.design.046", "SYS0237：请解析sql，确保sql正确。");
        this.add("common.query.design.047", "启用组织权限");
        this.add("common.query.design.048", "子模型");
        this.add("common.query.design.049", "SYS0238：最后一个模型不可删除。");
        this.add("common.query.design.050", "查询面板");
        this.add("common.query.design.051", "条件配置");
        this.add("common.query.design.052", "SYS0239：请选择数据模型。");
        this.add("common.query.design.053", "可自由配置");
        this.add("common.query.design.054", "关联表格");
        this.add("common.query.design.055", "SYS0240：请先设计一个表格数据组件。");
        this.add("common.query.design.056", "Tab");
        this.add("common.query.design.057", "Tab页数");
        this.add("common.query.design.058", "当前显示");
        this.add("common.query.design.059", "适应高度");
        this.add("common.query.design.060", "布局组件");
        this.add("common.query.design.061", "Tab页");
        this.add("common.query.design.062", "全局组件");
        this.add("common.query.design.063", "路由");
        this.add("common.query.design.064", "工具栏");
        this.add("common.query.design.065", "SYS0241：设计模式中，不能操作。");
        this.add("common.query.design.066", "模块组件");
        this.add("common.query.design.067", "查询面板");
        this.add("common.query.design.068", "表格");
        this.add("common.query.design.069", "表单");
        this.add("common.query.design.070", "容器选中国际化");
        this.add("common.query.design.071", "选中父级元素");
        this.add("common.query.design.072", "上移排序");
        this.add("common.query.design.073", "下移排序");
        this.add("common.query.design.074", "请从左侧列表选择一个组件，然后用鼠标拖拽到此处。");
        this.add("common.query.design.075", "是否从设计模板中删除此组件");
        this.add("common.query.design.076", "设置对应的tab内容");
        this.add("common.query.design.077", "查询文件（*.qry）");
        this.add("common.query.design.078", "无选中组件");
        this.add("common.query.design.079", "配置");
        this.add("common.query.design.080", "属性");
        this.add("common.query.design.081", "数据模型");
        this.add("common.query.design.082", "配置");
        this.add("common.query.design.083", "SYS0242：全局组件，整个页面只能设计一个。");
        this.add("common.query.design.084", "sql");
        this.add("common.query.design.085", "组件库");
        this.add("common.query.design.086", "解析");
        this.add("common.query.design.087", "导入数据将覆盖已有数据，确实要导入吗？");
        this.add("common.query.design.088", "发布成功");
        this.add("common.query.design.089", "发布");
        this.add("common.query.design.090", "降序");
        this.add("common.query.design.091", "升序");
        this.add("common.query.design.092", "显示操作按钮");
        this.add("common.query.design.093", "可编辑");
        this.add("common.query.design.094", "显示操作表单");
        this.add("common.query.design.095", "起始条件");
        this.add("common.query.design.096", "终止条件");
        this.add("common.query.design.097", "日期限制范围");
        this.add("common.query.design.098", "国际化键");
        this.add("common.query.design.101", "国际化");
        this.add("common.query.design.102", "所属列表页");
        this.add("common.query.design.103", "国际化");
        this.add("common.query.design.104", "按钮属性");
        this.add("common.query.design.105", "是否显示");
        this.add("common.query.design.106", "Tab页（带标题）");
        this.add("common.query.design.107", "子表表格");
        this.add("common.query.design.108", "内置表单");
        this.add("common.query.design.109", "SYS0248：请配置好模型再进行预览。");
        // The one designer template with a slot: %s receives a button name, giving for example
        // 显示导出按钮.
        this.add("common.query.design.110", "显示%s按钮");


        // User parameter labels for switching organisation permission, export and report support.
        this.add("common.ui.user.param.setup", "用户参数配置");
        this.add("common.ui.support.org", "启用组织权限");
        this.add("common.ui.support.export", "启用导出");
        this.add("common.ui.support.reportma", "启用报表");

        this.add("common.ui.att.data.empty", "SYS0243：附件内容不允许为空。");
        // %s is the condition caption and %d the allowed span in days. For example, (日期, 90) reads
        // 日期条件的间隔天数超出上限值：90 天，不能操作。
        this.add("common.query.date.range.error", "SYS0244：%s条件的间隔天数超出上限值：%d 天，不能操作。");
        this.add("common.ui.menu.org.perm", "SYS0245：请维护菜单：%s的组织权限。");
        this.add("common.search.exists.list", "SYS0246：查询栏位：%s在栏位列表中不存在。");
        this.add("common.event.not.support", "SYS0247：事件类型：%s 不支持。");
        this.add("common.ui.theme.center", "主题中心");
        this.add("common.ui.theme.blue", "蓝色");
        this.add("common.ui.theme.orange", "橙色");

        this.add("common.ui.theme.font.size", "字体大小");
        this.add("common.ui.theme.font.big", "大");
        this.add("common.ui.theme.font.middle", "中");
        this.add("common.ui.theme.font.small", "小");

        // This text names the check_type argument literally, so it stays correct only while the
        // request field keeps that name.
        this.add("common.must.string.array", "SYS0248：前端转入的：check_type 参数值必须是字符串数组。");
        this.add("common.exchange.not.opt", "SYS0249：%s 与%s 为互换关系，不能操作。");
        this.add("common.no.belong.not.opt", "SYS0250：%s 不属于%s，不能操作。");
        this.add("common.exists.not.opt", "SYS0251：%s 在以下%s 中存在，不能操作。");
        this.add("common.at.least.value.is.empty", "SYS0252：%s 至少有一项不允许为空。");
        this.add("common.at.least.one.record.opt", "SYS0253：至少要勾选一条记录才允许操作。");
        this.add("common.not.support.input.format", "SYS0254：%s，系统不支持此输入格式。");
        this.add("common.record.exists.with", "SYS0255：%s 在%s 中重复。");
        this.add("common.token.data.different", "SYS0256：访问令牌的组号与刷新令牌不同。");
        this.add("common.app.node.undefined", "SYS0257：应用节点：%s 未定义。");
        // Page templates take integers. common.ui.page.no.total and sys.msg.0463 share one wording
        // and take page, page count and record count. For example, (2, 5, 93) reads
        // 第2页，共5页（93条记录）.
        this.add("common.ui.page.no", "第%d页");
        this.add("common.grid.summary", "计算方式");
        this.add("common.grid.summary.sum", "汇总");
        this.add("common.grid.summary.avg", "平均值");
        this.add("common.grid.summary.min", "最小值");
        this.add("common.grid.summary.max", "最大值");
        this.add("common.property.value.greater.zero", "SYS0258：属性：%s 的值：%s 不正确，值必须大于零。");
        this.add("common.user.logo.size.overflow.error", "SYS0259：超出图像大小上限值：%d KB，不能操作。");
        this.add("common.ui.page.no.total", "第%d页，共%d页（%d条记录）");
        this.add("common.design.total.page", "显示总页数");
        this.add("common.design.auto.form", "自动创建表单");
        this.add("common.selected.overflow.limit", "SYS0260：选择个数超出上限值，最大允许选择：%d 个选项。");

        // The help text prescribes table-qualified column names, shown with the example
        // ims_user.user_code.
        this.add("common.ui.list.column.help.info", "需要显示出来的栏位，栏位前必须加表前缀（ims_user.user_code）。");
        this.add("common.ui.button.from.config", "表单配置");
        this.add("common.ui.button.from.reset", "表单重置");
        this.add("common.ui.button.grid.config", "表格配置");
        this.add("common.ui.button.grid.reset", "表格重置");
        this.add("common.ui.button.query.config", "查询条件配置");
        this.add("common.ui.button.query.reset", "查询条件重置");

        this.add("common.multi.column.stat.not.opt", "SYS0261：%s 的%s为：%s，不能操作。");
        this.add("common.range.conflict.not.opt", "SYS0262：%s 与%s 范围冲突，不能操作。");

        // %s prefixes the operation name, such as 删除 giving 删除权限验证.
        this.add("common.ui.authority.verify.title", "%s权限验证");

        this.add("common.ui.cs.config", "配置");
        this.add("common.ui.cs.server.url", "服端地址");
        this.add("common.ui.cs.listen.port", "监听端口");
        this.add("common.ui.cs.connect.success", "连接成功。");
        // The connect-failure text ends with a colon and no slot, so the caller appends the error
        // detail directly after it.
        this.add("common.ui.cs.connect.fail", "SYS0263：连接失败：");
        this.add("common.ui.cs.invalid.url", "SYS0264：URL：%s 不正确。");

        this.add("common.ui.cs.menu.file", "文件");
        this.add("common.ui.cs.menu.option", "选项");
        this.add("common.ui.cs.menu.style", "样式");
        this.add("common.ui.cs.menu.help", "帮助");
        this.add("common.ui.cs.search.hit", "请输入菜单名称");
        this.add("common.ui.cs.show", "显示");
        this.add("common.ui.cs.always.show.tip.dialog", "永久显示提示窗口");


        this.add("common.ui.sch.title", "查询方案");
        this.add("common.ui.sch.save.as", "方案名称");
        this.add("common.ui.sch.overflow.error", "SYS0265：超出方案个数上限值：%d，不能操作。");

        // The excluded-character and not-equal errors quote the second %s in single quotes so the
        // offending text stands out. For example, (编码, /) ends 值不能包含 '/'。
        this.add("common.ui.exclude.characters", "SYS0266：%s 不正确，值不能包含 '%s'。");
        this.add("common.ui.column.value.not.equal", "SYS0267：%s 不正确，值不能等于 '%s'。");


        this.add("common.ui.widget.name", "工作台小部件");
        this.add("common.ui.widget.width", "宽度（百分比）");
        this.add("common.ui.widget.high", "高度（px）");

        this.add("common.ui.last.login.time", "最后登录时间：%s");
        this.add("common.ui.null", "空");

        // Password rule texts for the configured strength levels: v1 digits only, v2 digits and
        // letters, v3 adds special characters, v4 requires mixed case plus special characters. The
        // init.pass.* set further down repeats the four levels for initial passwords with codes
        // SYS0307–SYS0311.
        this.add("common.ui.pass.short", "SYS0268：密码太短,长度低于下限值：%s，不能操作。");
        this.add("common.ui.pass.verify.v1", "SYS0269：密码必须是数字。");
        this.add("common.ui.pass.verify.v2", "SYS0270：密码必须包含数字和字母。");
        this.add("common.ui.pass.verify.v3", "SYS0271：密码必须包含数字、字母、特殊字符。");
        this.add("common.ui.pass.verify.v4", "SYS0272：密码必须包含数字、大小写字母、特殊字符。");
        this.add("common.ui.widget.pgRecentlyMenuBox", "最近访问过的功能列表");
        this.add("common.ui.cs.invalid.module", "SYS0273：菜单：%s 不是有效的模块。");
        this.add("common.ui.cs.class.not.found", "SYS0274：模块实现类：%s 加载失败，找不到指定类。");
        this.add("common.ui.cs.execute", "执行");

        this.add("common.ui.image.swiper.title", "图片管理");
        this.add("common.ui.image.upload", "选择图片");
        // The 50 KB and three-image limits are literal text, so they must be kept in step with
        // whatever enforces them.
        this.add("common.ui.image.limit.msg", "图片最大允许 50 KB，最多允许3张图片。");
        this.add("common.ui.please.call.admin", "请联系管理员重置密码。");

        this.add("common.cs.upgrade.new", "新建");
        this.add("common.cs.upgrade.open", "打开");
        this.add("common.cs.upgrade.property", "属性");
        this.add("common.cs.upgrade.builder", "构建");
        this.add("common.cs.upgrade.upload", "上传");
        this.add("common.cs.upgrade.upload.ask", "确实要上传吗？");
        this.add("common.cs.upgrade.change.ask", "文件已修改，确实要保存吗？");
        this.add("common.cs.upgrade.change.log", "升级说明");
        this.add("common.cs.upgrade.button", "升级");
        this.add("common.cs.upgrade.add.files", "添加文件");
        this.add("common.cs.upgrade.set.dir", "设置根目录");
        // Upgrade tool file filters: a project file and a package file, each with its extension in
        // the label.
        this.add("common.cs.upgrade.prj.ext", "升级工程文件（*.json）");
        this.add("common.cs.upgrade.bul.ext", "升级包文件（*.pgk）");
        this.add("common.cs.upgrade.invalid.file", "SYS0275：不是有效的升级工程文件。");
        this.add("common.invalid.type", "SYS0276：类型：%s 无效。");
        this.add("common.cs.upgrade.state", "状态");
        this.add("common.cs.upgrade.state.ok", "正常");
        this.add("common.cs.upgrade.state.fail", "异常");
        this.add("common.cs.upgrade.file.no.exists", "SYS0277：文件：%s 不存在。");
        this.add("common.cs.upgrade.invalid.pgk", "SYS0278：不是有效的升级包文件。");
        this.add("common.cs.upgrade.uploading", "正在上传...");
        this.add("common.cs.upgrade.building", "正在构建...");

        this.add("common.cs.background.mode", "后台模式");
        this.add("common.cs.default.user.code", "默认用户编码");
        this.add("common.cs.default.pass", "默认用户密码");
        this.add("common.cs.default.locale.code", "默认语言编码");
        this.add("common.cs.cfg.general", "通用");
        this.add("common.cs.cfg.print", "打印");
        this.add("common.cs.cfg.down.template", "自动下载打印模板");

        this.add("common.cs.cfg.font.path", "字体目录");
        this.add("common.cs.cfg.font.default", "默认字体");
        this.add("common.cs.cfg.font.usettf", "指定字体目录");

        this.add("common.cs.cfg.printdpi", "打印精度");
        this.add("common.cs.cfg.bartender.openmultiprint", "启用bartender多列打印");
        this.add("common.cs.cfg.datas.path", "多列打印数据存储路径");
        this.add("common.cs.cfg.datas.filename", "多列打印数据存储文件");

        this.add("common.cs.cfg.font.optional", "打印备选字体");
        this.add("common.ui.check.for.updates", "检查更新");
        this.add("common.upgrade.down.file", "正在下载：%s。");
        this.add("common.upgrade.success.restart", "升级成功，重启应用才能生效！");
        this.add("common.upgrade.no.update", "系统已经是最新版本。");
        this.add("common.file.count.overflow.error", "SYS0279：超出文件个数上限值：%d，不能操作。");
        this.add("common.upgrade.multi.select.tip", "按Shift或Ctrl键可以选择多个文件。");
        this.add("common.upgrade.pack.detail", "升级包明细");

        this.add("common.model.column.info", "栏位信息");
        this.add("common.model.index.info", "索引信息");
        this.add("common.model.partition.info", "分区信息");

        this.add("common.ui.server", "服务端");
        this.add("common.ui.local.device.info", "本机信息");

        this.add("common.ui.pda", "移动端");
        this.add("common.ui.prompt", "提示");
        this.add("common.ui.local.device.id", "本机标识码");
        this.add("common.ui.device.mf", "设备厂商");
        this.add("common.ui.device.model", "设备型号");
        // Explains how the device identifier is obtained: MAC address first, then IMEI, then a
        // random code that changes when the device is reset.
        this.add("common.ui.local.device.desc", "标识码会先获取机器MAC地址，再获取IMEI码，若都获取不到，会随机生成代码，重置机器随机代码会改变。");
        this.add("common.ui.pda.url.invalid", "SYS0280：移动端地址不正确。");
        this.add("common.ui.server.url.fail", "SYS0281：获取服务端URL地址失败。");
        this.add("common.ui.init.network", "网络初始化");
        this.add("common.config.name.is.null", "SYS0282：配置名称不允许为空。");
        this.add("common.pda.url.is.null", "SYS0283：移动端地址不允许为空。");
        this.add("common.ui.cancel.default", "取消默认");
        this.add("common.ui.key.columns", "主键栏位");
        this.add("common.ui.not.att", "无附件");
        this.add("common.ui.favorite", "收藏夹");
        this.add("common.ui.mgr.favorite", "管理收藏");
        this.add("common.ui.current.favorite", "收藏当前功能菜单");
        this.add("common.ui.not.query.main.data", "不刷新主表数据");

        // Dashboard designer keys also use bare sequence numbers. Several texts repeat under
        // different numbers (图片, 对齐方式, 名称, 类型), so a lookup must use the exact number the screen
        // expects.
        this.add("common.bi.001", "组件");
        this.add("common.bi.002", "图层");
        this.add("common.bi.010", "布局组件");
        this.add("common.bi.011", "容器组件");
        this.add("common.bi.012", "模块组件");
        this.add("common.bi.013", "数据组件");

        this.add("common.bi.021", "表格布局");
        this.add("common.bi.022", "容器");
        this.add("common.bi.024", "页签");
        this.add("common.bi.025", "文本");
        this.add("common.bi.026", "图片");
        this.add("common.bi.027", "表格");
        this.add("common.bi.028", "视频");
        this.add("common.bi.029", "柱状图");
        this.add("common.bi.030", "饼图");
        this.add("common.bi.031", "折线图");
        this.add("common.bi.032", "进度条");
        this.add("common.bi.033", "数据模型");
        this.add("common.bi.034", "画布");

        this.add("common.bi.051", "通用");
        this.add("common.bi.052", "类型");
        this.add("common.bi.053", "名称");
        this.add("common.bi.054", "宽");
        this.add("common.bi.055", "高");
        this.add("common.bi.056", "外上边距");
        this.add("common.bi.057", "外下边距");
        this.add("common.bi.058", "外左边距");
        this.add("common.bi.059", "外右边距");
        this.add("common.bi.060", "内上边距");
        this.add("common.bi.061", "内下边距");
        this.add("common.bi.062", "内左边距");
        this.add("common.bi.063", "内右边距");
        this.add("common.bi.064", "自定义");
        this.add("common.bi.065", "缩放");
        this.add("common.bi.066", "自适应高度");
        this.add("common.bi.067", "自适应宽度");
        this.add("common.bi.068", "背景");
        this.add("common.bi.069", "纯色");
        this.add("common.bi.070", "图片");
        this.add("common.bi.071", "列起始点");
        this.add("common.bi.072", "列结束点");
        this.add("common.bi.073", "行起始点");
        this.add("common.bi.074", "行结束点");
        this.add("common.bi.075", "选择图片");
        this.add("common.bi.076", "内容");
        this.add("common.bi.077", "字体");
        this.add("common.bi.078", "大小");
        this.add("common.bi.079", "颜色");
        this.add("common.bi.080", "对齐方式");
        this.add("common.bi.081", "样式");
        this.add("common.bi.082", "加粗");
        this.add("common.bi.084", "条件");
        this.add("common.bi.085", "如果");
        this.add("common.bi.086", "那么");
        this.add("common.bi.087", "行字体颜色");
        this.add("common.bi.088", "行背景颜色");
        this.add("common.bi.089", "错误");
        this.add("common.bi.090", "警告");
        this.add("common.bi.091", "高亮");
        this.add("common.bi.093", "刷新频率（秒）");
        // The range shown, 0 to 65535, is only descriptive text. The 0 means no timed refresh.
        this.add("common.bi.094", "0 表示不定时刷新，范围[0 ~ 65535]");
        this.add("common.bi.095", "显示图例");
        this.add("common.bi.096", "图例位置");
        this.add("common.bi.097", "左上");
        this.add("common.bi.098", "中上");
        this.add("common.bi.099", "右上");
        this.add("common.bi.101", "左下");
        this.add("common.bi.102", "中下");
        this.add("common.bi.103", "右下");
        this.add("common.bi.104", "配色");
        this.add("common.bi.105", "显示值");
        this.add("common.bi.106", "启用双图表");
        this.add("common.bi.107", "图表类型");
        this.add("common.bi.108", "名称栏位");
        this.add("common.bi.109", "数据栏位");
        this.add("common.bi.110", "圆角");
        this.add("common.bi.111", "对齐方式");
        this.add("common.bi.112", "左对齐");
        this.add("common.bi.113", "居中");
        this.add("common.bi.114", "右对齐");
        this.add("common.bi.118", "数据源");
        this.add("common.bi.119", "内置");
        this.add("common.bi.120", "分辨率");
        this.add("common.bi.121", "两端对齐");
        this.add("common.bi.122", "快速定位");
        this.add("common.bi.123", "斜体");
        this.add("common.bi.124", "倾斜");
        this.add("common.bi.125", "图表配置");
        this.add("common.bi.126", "圆滑曲线");
        this.add("common.bi.127", "双图表配置");
        this.add("common.bi.128", "视频地址");
        this.add("common.bi.129", "自动播放");
        this.add("common.bi.130", "循环播放");
        this.add("common.bi.131", "某些浏览器不支持");
        this.add("common.bi.132", "环形");
        this.add("common.bi.133", "动态文本");
        this.add("common.bi.134", "在此输入文本");
        this.add("common.bi.135", "看板文件（*.bi）");
        this.add("common.bi.136", "不包含");
        this.add("common.bi.137", "选择图片");
        this.add("common.bi.138", "内置图片库");
        this.add("common.bi.139", "远程图片库");
        this.add("common.bi.140", "画布背景");
        this.add("common.bi.141", "顶部背景");
        this.add("common.bi.142", "边框背景");
        this.add("common.bi.143", "黑底科技感");
        this.add("common.bi.144", "厚实科技感");
        this.add("common.bi.145", "细边科技感");
        this.add("common.bi.147", "标题");
        this.add("common.bi.148", "上传图片");
        this.add("common.bi.149", "正常");
        this.add("common.bi.150", "粗体");
        this.add("common.bi.151", "排序条件");
        // Here 0 means falling back to the system parameter value, and the stated range is 0 to
        // 20000. As above, the text states the rule but does not enforce it.
        this.add("common.bi.152", "0 表示取系统参数值，范围[0 ~ 20000]");
        this.add("common.bi.153", "新建单元格");
        this.add("common.bi.154", "记录上限数");
        this.add("common.bi.155", "SQL模型");
        this.add("common.bi.156", "HTTP模型");
        this.add("common.bi.157", "URL");
        this.add("common.bi.158", "支持相对路径或绝对路径，绝对路径需加上http(s)://");
        this.add("common.bi.159", "参数类型");
        this.add("common.bi.160", "参数");
        this.add("common.bi.161", "常量");
        this.add("common.bi.162", "变量");
        this.add("common.bi.163", "字符");
        this.add("common.bi.164", "数字");
        this.add("common.bi.165", "日期");
        this.add("common.bi.166", "编码");
        this.add("common.bi.167", "值");
        this.add("common.bi.168", "启用栏位转议");
        this.add("common.bi.169", "时间");
        this.add("common.bi.170", "自定义颜色");
        this.add("common.bi.171", "堆叠");
        this.add("common.bi.172", "暂无数据");
        this.add("common.bi.173", "完整地址，如：http://xxx.xxx.xxx.xxx:xxx/xx");
        this.add("common.bi.174", "雷达图");
        this.add("common.bi.175", "雷达类型");
        this.add("common.bi.176", "线");
        this.add("common.bi.177", "面");
        this.add("common.bi.178", "仪表盘");
        this.add("common.bi.179", "线条宽度");
        this.add("common.bi.180", "刻度间隔");
        this.add("common.bi.181", "最大值");
        this.add("common.bi.182", "最小值");
        this.add("common.bi.183", "刻度字体大小");
        this.add("common.bi.184", "百分比");
        this.add("common.bi.185", "分段配置");
        this.add("common.bi.186", "名称");
        this.add("common.bi.187", "类型");
        this.add("common.bi.188", "条件配置");
        this.add("common.bi.189", "添加/编辑条件");
        this.add("common.bi.190", "看板列表");
        this.add("common.bi.191", "缩放切换 (最大化/最小化切换)");
        this.add("common.bi.192", "起点");
        this.add("common.bi.193", "终点");
        this.add("common.bi.194", "显示标题");
        this.add("common.bi.195", "标题内容");
        this.add("common.bi.196", "标题位置");
        this.add("common.bi.197", "标题大小");
        this.add("common.bi.198", "标题颜色");
        this.add("common.bi.199", "文字大小");
        this.add("common.bi.200", "文字颜色");
        this.add("common.bi.201", "最小刻度值");
        this.add("common.bi.202", "最大刻度值");
        this.add("common.bi.203", "横向");
        this.add("common.bi.204", "闭合");
        this.add("common.bi.205", "标题加粗");
        this.add("common.bi.206", "组别");
        this.add("common.bi.207", "相同组别,共用大小等属性");
        this.add("common.bi.208", "显示单位");
        this.add("common.bi.209", "单位值");
        this.add("common.bi.210", "单位位置");
        this.add("common.bi.211", "轴+单位");
        this.add("common.bi.212", "值+单位");
        this.add("common.bi.213", "图表标题");
        this.add("common.bi.214", "顶部留白");
        this.add("common.bi.215", "快捷布局");
        // The first sys.msg codes sit 283 above their key number, for example sys.msg.0001 →
        // SYS0284 and sys.msg.0009 → SYS0292. From sys.msg.0295 on, keys that carry a code use the
        // same number, for example sys.msg.0391 → SYS0391.
        this.add("sys.msg.0001", "SYS0284：上级菜编码：%s与菜单编码：%s相同，不能操作。");

        this.add("sys.msg.0002", "SYS0285：关联菜编码：%s与菜单编码：%s相同，不能操作。");
        this.add("sys.msg.0003", "SYS0286：菜单编码：%s 是WEB菜单，不能操作。");
        this.add("sys.msg.0004", "SYS0287：菜单编码：%s 不是WEB菜单，不能操作。");
        this.add("sys.msg.0005", "SYS0288：菜单编码：%s 是移动端菜单，不能操作。");
        this.add("sys.msg.0006", "SYS0289：菜单编码：%s 不是移动端菜单，不能操作。");
        this.add("sys.msg.0007", "SYS0290：菜单编码：%s 是CS端菜单，不能操作。");
        this.add("sys.msg.0008", "SYS0291：菜单编码：%s 不是CS端菜单，不能操作。");
        this.add("sys.msg.0008", "SYS0291：菜单编码：%s 不是CS端菜单，不能操作。");
        this.add("sys.msg.0009", "SYS0292：菜单：%s 已经被收藏，不能操作。");
        this.add("sys.msg.0010", "关联菜单");
        this.add("sys.msg.0011", "系统/项目编码");
        this.add("sys.msg.0012", "主表");
        this.add("sys.msg.0013", "生成");
        this.add("sys.msg.0013", "生成");

        // The expiry warnings take %d days. For example, sys.msg.0301 with (U01, 7) reads 用户编码：U01
        // 还有 7 天过期，请及时处理。
        this.add("sys.msg.0295", "SYS0295：用户编码：%s 已过期，请联系管理员。");
        this.add("sys.msg.0296", "SYS0296：用户编码：%s 的密码已过期，请联系管理员。");
        this.add("sys.msg.0297", "SYS0297：系统未授权，请联系管理员。");
        this.add("sys.msg.0298", "SYS0298：系统还有 %d 天到期，请及时升级授权。");
        this.add("sys.msg.0299", "SYS0299：系统即将到期，请及时升级授权。");
        this.add("sys.msg.0300", "SYS0300：用户编码：%s 即将过期，请及时处理。");
        this.add("sys.msg.0301", "SYS0301：用户编码：%s 还有 %d 天过期，请及时处理。");
        this.add("sys.msg.0302", "SYS0302：用户编码：%s 的密码即将过期，请及时处理。");
        this.add("sys.msg.0303", "SYS0303：用户编码：%s 的密码还有 %d 天过期，请及时处理。");
        this.add("sys.msg.0304", "SYS0304：系统已经在运行中。");
        this.add("sys.msg.0305", "SYS0305：组织编码：%s、设备编码：%s未联机。");
        this.add("sys.msg.0306", "SYS0306：附件表：%s 不正确。");
        this.add("common.ui.init.pass.short", "SYS0307：初始用户密码太短,长度低于下限值：%s，不能操作。");
        this.add("common.ui.init.pass.verify.v1", "SYS0308：初始用户密码必须是数字。");
        this.add("common.ui.init.pass.verify.v2", "SYS0309：初始用户密码必须包含数字和字母。");
        this.add("common.ui.init.pass.verify.v3", "SYS0310：初始用户密码必须包含数字、字母、特殊字符。");
        this.add("common.ui.init.pass.verify.v4", "SYS0311：初始用户密码必须包含数字、大小写字母、特殊字符。");

        this.add("sys.msg.0312", "SYS0312：菜单编码：%s 已经被收藏。");
        this.add("sys.msg.0313", "SYS0313：菜单编码：%s 未授权。");
        this.add("sys.msg.0314", "SYS0314：系统编码：%s 未授权。");

        this.add("sys.msg.0315", "SYS0315：新密码与旧密码相同，不允许操作。");
        this.add("sys.msg.0316", "适应内容");
        this.add("sys.msg.0317", "适应宽度");
        this.add("sys.msg.0318", "按内容自动缩放");
        this.add("sys.msg.0319", "按宽度自动缩放");
        this.add("sys.msg.0320", "导出SVG");
        this.add("sys.msg.0321", "导出PNG");
        this.add("sys.msg.0322", "导出JPEG");
        this.add("sys.msg.0323", "SYS0323：用户编码：%s 已过期，不能操作。");
        this.add("sys.msg.0324", "SYS0324：入口：%s 未定义。");
        this.add("sys.msg.0325", "SYS0325：用户编码：%s 为当前登录自已的用户，不能删除。");
        // The two client print errors end with a colon so the caller can append the printer or
        // client message directly.
        this.add("sys.msg.0326", "SYS0326：打印失败。打印机 %s 找不到。");
        this.add("sys.msg.0327", "SYS0327：客户端打印出错：");
        this.add("sys.msg.0328", "打印成功。");
        this.add("sys.msg.0329", "标签打印客户端");
        this.add("sys.msg.0330", "SYS0330：客户端下载模板失败：");
        // Hints for index definitions: field names are separated by ASCII commas, and the primary,
        // unique and normal index cases differ only in wording.
        this.add("sys.msg.0331", "字段值，多个字段作为联合主键时，以英文逗号分隔");
        this.add("sys.msg.0332", "字段值，多个字段联合作为唯一索引时，以英文逗号分隔");
        this.add("sys.msg.0333", "字段值，多个字段时以英文逗号分隔，默认一个字段生成一个普通索引");
        this.add("sys.msg.0334", "字段值，多个字段时以英文逗号分隔");
        this.add("sys.msg.0335", "节点信息");
        this.add("sys.msg.0336", "数据库信息");
        this.add("sys.msg.0337", "操作系统信息");
        this.add("sys.msg.0338", "JVM信息");
        this.add("sys.msg.0339", "基础信息");
        this.add("sys.msg.0340", "日志信息");
        this.add("sys.msg.0341", "客户端信息");
        this.add("sys.msg.0342", "SYS0342：客户端：%s 未定义。");
        this.add("sys.msg.0343", "更改密码后需要重新登录。");
        this.add("sys.msg.0344", "无效的令牌，需要重新登录。");
        this.add("sys.msg.0345", "密码不正确，需要重新登录。");
        this.add("sys.msg.0346", "密码已更改，需要重新登录。");
        this.add("sys.msg.0347", "SYS0347：节点：%s 未启用网络。");
        this.add("sys.msg.0348", "查看识别码");
        this.add("sys.msg.0349", "SYS0349：打印精度只能是数字类型。");
        this.add("sys.msg.0350", "硬件信息不匹配");
        this.add("sys.msg.0351", "安装系列号不匹配");
        this.add("sys.msg.0352", "SYS0352：用户编码：%s 非供应商账号，不能操作。");
        this.add("sys.msg.0353", "SYS0353：用户编码：%s 为供应商账号，不能操作。");

        // The license limit breaches each take one %d, the maximum that was exceeded. They match
        // the maximum counts shown by the license info labels.
        this.add("sys.msg.0360", "SYS0360：授权检测异常，超出组织数上限值：%d。");
        this.add("sys.msg.0361", "SYS0361：授权检测异常，超出用户数上限值：%d。");
        this.add("sys.msg.0362", "SYS0362：授权检测异常，超出供应商用户数上限值：%d。");
        this.add("sys.msg.0363", "SYS0363：授权检测异常，超出SMT生产线数上限值：%d。");
        this.add("sys.msg.0364", "SYS0364：无效的授权信息，请联系管理员。");
        this.add("sys.msg.0365", "SYS0365：在线用户数超出授权上限值：%d。");
        this.add("sys.msg.0366", "SYS0366：系统授权已过期。");
        this.add("sys.msg.0367", "SYS0367：已被踢出，请重新登录。");
        this.add("sys.msg.0368", "踢出");
        this.add("sys.msg.0369", "确实要踢出吗？");
        this.add("sys.msg.0370", "SYS0370：%s 为自已登录的客户端，不能踢出。");
        this.add("sys.msg.0371", "软件下载");
        this.add("sys.msg.0372", "页面源码");
        this.add("sys.msg.0373", "SYS0373：授权信息不完整。");
        this.add("sys.msg.0374", "SYS0374：授权信息已被篡改。");
        this.add("sys.msg.0375", "SYS0375：您已被踢出。");
        this.add("sys.msg.0376", "选择文件");
        this.add("sys.msg.0377", "SYS0377：bean：%s 未定义。");
        this.add("sys.msg.0378", "后端源码");
        this.add("sys.msg.0379", "关闭左侧菜单");
        this.add("sys.msg.0380", "关闭右侧菜单");
        this.add("sys.msg.0381", "SYS0381：无法连接设计服务器，错误信息如下：URL：%s 不正确。");
        this.add("sys.msg.0382", "SYS0382：授权类型为：开发环境授权，不允许导入。");
        this.add("sys.msg.0383", "SYS0383：采集端编码：%s 已经联网。");
        this.add("sys.msg.0384", "您更改了配置，重启才能生效。");
        this.add("sys.msg.0385", "SYS0385：IP地址：%s 不允许访问。");
        this.add("sys.msg.0386", "SYS0386：用户或密码不正确。");
        this.add("sys.msg.0387", "SYS0387：不允许导入当前授权发行时间：%s 更早的授权信息。");
        this.add("sys.msg.0388", "SYS0388：JAR：%s 不是有效的插件包。");
        this.add("sys.msg.0389", "SYS0389：JAR：%s 与已加载的插件包的项目编码不匹配。");
        this.add("sys.msg.0390", "SYS0390：缺少带标题Tab页组件。");
        // Lockout messages: %d is seconds to wait in SYS0391 and SYS0393 and remaining attempts in
        // SYS0392. For example, sys.msg.0392 with 2 reads …还有 2 次重试机会。
        this.add("sys.msg.0391", "SYS0391：用户已被锁定，%d 秒后重试。");
        this.add("sys.msg.0392", "SYS0392：用户或密码不正确，还有 %d 次重试机会。");
        this.add("sys.msg.0393", "SYS0393：用户或密码不正确，用户已被锁定，%d 秒后重试。");

        this.add("sys.msg.0400", "查询条件配置");
        this.add("sys.msg.0401", "条件配置");
        this.add("sys.msg.0402", "连接符");
        this.add("sys.msg.0403", "值");
        this.add("sys.msg.0404", "其它");
        this.add("sys.msg.0405", "选择器配置信息");
        this.add("sys.msg.0406", "查询条件");
        // The mapping hint shows the expected form, display_field=form_field pairs separated by
        // commas. sys.msg.0461 uses the same form for validator mappings.
        this.add("sys.msg.0407", "关联显示栏位编码与表单栏位编码之间的映射，多个栏位用英文豆号分隔，如：xxx_store_name=store_name,xx=xxx");
        this.add("sys.msg.0408", "关联栏位");
        this.add("sys.msg.0409", "自定义数据效验URL");
        // The text says the extra validation flags are written in hexadecimal and separated by
        // ASCII commas. The next two entries label the two built-in checks.
        this.add("sys.msg.0410", "其他数据效验标识位，十六进制表示，多个以英文逗号分隔。");
        this.add("sys.msg.0411", "其他效验标识位");
        this.add("sys.msg.0412", "数据必须存在");
        this.add("sys.msg.0413", "数据必须为已启用状态");
        // A single multi-line help text: \n escapes become line breaks when shown. The $[ ], ${ },
        // $@ # and :name markers are literal example syntax inside the value and are not processed
        // by this class.
        this.add("sys.msg.0414", "（1）示例SQL：\nselect *\nfrom sup_lpn_reg l\nwhere l.org_code in (:org_power_list)\n$[l.org_code=org_code]\n$[l.sup_code=sup_code]\n$[l.mtrl_code=mtrl_code]\n$@and exists (select 1 from aaa where 1=1 $[aaa.mo_code=mo_code])#\n\n（2）特珠表达式：\n支持${}、$[]、$@ #等表达式:\n${} 表示参数动态条件表达式，如：${and l.org_code in (:org_power_list)}\n$[] 表示内置条件表达式（默认条件在子查询外围生成）\n$@# 表示查询条件动态表达式。\n\n（3）内置参数说明：\norg_power_list      ：表示当前用户及菜单下查询权限的组织编码集合。\ncurrent_locale_code ：表示当前登录用户的语言编码。\ndefault_locale_code ：表示默认语言编码(zh_CN)\ncurrent_user_code   ：表示当前登录用户编码\ncurrent_date_time   ：表示当前的时间\n");
        this.add("sys.msg.0415", "SYS0415：超出附件可预览大小上限值：%d MB，不能操作。");
        this.add("sys.msg.0416", "SYS0416：文件：%s 超出附件大小上限值：%d MB，不能操作。");
        this.add("sys.msg.0417", "SYS0417：文件：%s 的格式：%s 不支持。");
        this.add("sys.msg.0418", "SYS0418：文件：%s 的内容不允许为空。");
        this.add("sys.msg.0419", "SYS0419：附件格式：%s 不支持预览。");

        // The assistant name and greeting are plain display strings with no slots.
        this.add("sys.msg.0420", "示例AI-IMS专家");
        this.add("sys.msg.0421", "发送");
        this.add("sys.msg.0422", "发送失败");
        this.add("sys.msg.0423", "请输入你的问题...");
        this.add("sys.msg.0424", "您好，我是示例AI-IMS专家，欢迎向我咨询。");
        this.add("sys.msg.0425", "SYS0425：系统参数：%s 未配置。");

        this.add("sys.msg.0426", "已授权菜单列表");
        this.add("sys.msg.0427", "来源");
        this.add("sys.msg.0428", "出处");
        this.add("sys.msg.0429", "反馈内容");
        this.add("sys.msg.0430", "系统bug");
        this.add("sys.msg.0431", "新增需求");
        this.add("sys.msg.0432", "优化建议");
        this.add("sys.msg.0433", "其它");
        this.add("sys.msg.0434", "新增功能");
        this.add("sys.msg.0435", "问题类型");
        this.add("sys.msg.0436", "请输入留言的详细内容（300字以内）");
        this.add("sys.msg.0437", "问题描述");
        this.add("sys.msg.0438", "联系方式");
        this.add("sys.msg.0439", "提交历史记录上限值（条）");
        this.add("sys.msg.0440", "提交成功时显示提示窗口");
        this.add("sys.msg.0441", "提交失败时显示提示窗口");
        this.add("sys.msg.0442", "提交成功时播放声音");
        this.add("sys.msg.0443", "提交失败时播放声音");
        this.add("sys.msg.0444", "范围[0 ~ 1000]");

        this.add("sys.msg.0445", "相似问题");
        this.add("sys.msg.0446", "反馈");
        this.add("sys.msg.0447", "SYS0447：没有在线的CS客户端。");
        this.add("sys.msg.0448", "SYS0448：驱动不支持WEB配置。");
        this.add("sys.msg.0450", "以上内容为AI生成，不代表开发者立场");
        this.add("sys.msg.0451", "开始录音");
        this.add("sys.msg.0452", "停止播报");
        this.add("sys.msg.0453", "很抱歉,我没有接收到问题,请重新录音!");
        this.add("sys.msg.0454", "SYS0454：数字人权限已被占用");
        this.add("sys.msg.0455", "SYS0455：不支持录音");
        // These REST errors put the detail on a new line through \n after the summary. The HTTP
        // variant needs the status code first and the detail second.
        this.add("sys.msg.0456", "SYS0456：接口请求网络通讯异常。\n异常信息：%s");
        this.add("sys.msg.0457", "SYS0457：接口请求数据传输异常，HTTP状态码：%s。\n异常信息：%s");
        this.add("sys.msg.0458", "SYS0458：接口请求异常，不能操作。\n异常信息：%s");
        this.add("sys.msg.0459", "支持变量，如：{xxx}");
        this.add("sys.msg.0460", "栏位映射");
        this.add("sys.msg.0461", "校验器栏位编码与表单栏位编码之间的映射，多个栏位用英文豆号分隔，如：org_code=parent_org_code,xx=xxx");
        this.add("sys.msg.0462", "SYS0462：用户编码：%s 在群组编码：%s 中未定义。");
        this.add("sys.msg.0463", "第%d页，共%d页（%d条记录）");
        this.add("sys.msg.0464", "SYS0464：用户编码：%s 不允许登录。");
        this.add("sys.msg.0465", "设置群组");
        this.add("sys.msg.0466", "加载更多");
        this.add("sys.msg.0467", "无更多数据");
        this.add("sys.msg.0468", "消息记录");
        this.add("sys.msg.0469", "Enter 发送，shift + Enter 换行");
        this.add("sys.msg.0470", "确实要退出群聊？");
        this.add("sys.msg.0471", "搜索联系人、群组");
        this.add("sys.msg.0472", "删除会话");
        this.add("sys.msg.0473", "图片");
        this.add("sys.msg.0474", "文件");
        this.add("sys.msg.0475", "SYS0475：只能发送图片。");
        this.add("sys.msg.0476", "退出群聊");
        this.add("sys.msg.0477", "请输入消息内容关键字");
        this.add("sys.msg.0478", "请选择开始时间");
        this.add("sys.msg.0479", "请选择结束时间");
        this.add("sys.msg.0480", "刚刚");
        // Relative time labels: %d is minutes or hours elapsed, such as 5 giving 5分钟前. The other
        // labels cover just now and yesterday.
        this.add("sys.msg.0481", "%d分钟前");
        this.add("sys.msg.0482", "%d小时前");
        this.add("sys.msg.0483", "昨天");
        // Shows the host=URL pair format, with multiple pairs separated by ASCII commas.
        this.add("sys.msg.0484", "多个地址用英文“,”分隔，格式为：host=URL，如：xxx.xxx.xxx.xxx=http://xxx.xxx.xxx.xxx:xxx");
        this.add("sys.msg.0485", "您有新消息");
        this.add("sys.msg.0486", "SYS0486：文件格式不正确。");
        this.add("sys.msg.0487", "SYS0487：图片格式不支持。");
        this.add("sys.msg.0488", "SYS0488：图片超出大小上限值：%d MB，不能操作。");
        this.add("sys.msg.0489", "SYS0489：不允许回撤。");
        this.add("sys.msg.0490", "SYS0490：不允许重做。");
        this.add("sys.msg.0491", "SYS0491：BI服务端地址：%s 配置不正确。");
        this.add("sys.msg.0492", "SYS0492：文件格式不正确。");
        this.add("sys.msg.0493", "前端版本");
        this.add("sys.msg.0494", "后端版本");
        this.add("sys.msg.0495", "复制成功");
        this.add("sys.msg.0496", "参数");
        this.add("sys.msg.0497", "错误信息");
        this.add("sys.msg.0498", "参数编码");
        this.add("sys.msg.0499", "值");
        this.add("sys.msg.0500", "只监控指定用户的SQL。");
        this.add("sys.msg.0501", "印章信息");
        // %s is the condition caption and %d the maximum number of selected values allowed.
        this.add("sys.msg.0502", "SYS0502：%s 条件多选值个数超出上限值：%d，不能操作。");
        this.add("sys.msg.0503", "接口异常信息");
        this.add("sys.msg.0504", "授权导入成功，重新登录才能生效。");
        this.add("sys.msg.0505", "SYS0505：前端版本：%s 与服务端版本：%s 不相同，请及时升级。");
        this.add("sys.msg.0506", "SYS0506：图片：%s 超出图片大小上限值：%d MB，不能操作。");
        this.add("sys.msg.0507", "深度思考");
        this.add("sys.msg.0508", "子表明细");

        this.add("sys.msg.0512", "SYS0512：未启用单点登录接口。");
        this.add("sys.msg.0514", "设备类型");
        this.add("sys.msg.0515", "PC");
        this.add("sys.msg.0516", "PAD");
        this.add("sys.msg.0517", "配色");
        this.add("sys.msg.0518", "SYS0518：指令超时。");

        // Column captions for index and partition listings, node and client monitoring, and OS and
        // JVM statistics. Keys use the column. prefix followed by the field code.
        this.add("column.index_name", "索引名称");
        this.add("column.index_type", "索引类型");
        this.add("column.primary_index", "主键索引");
        this.add("column.unique_index", "唯一索引");
        this.add("column.normal_index", "普通索引");
        this.add("column.partition_name", "分区名称");
        this.add("column.partition_exp", "分区表达式");
        this.add("column.system_access_date", "最近访问时间");
        this.add("column.hd_table_name", "主表表名");
        this.add("column.hd_table_desc", "主表表描述");
        this.add("column.hd_table_memo", "主表表结构");
        this.add("column.dt_table_name", "子表表名");
        this.add("column.dt_table_desc", "子表表描述");
        this.add("column.dt_table_memo", "子表表结构");
        this.add("column.support_option", "启用操作项");
        this.add("column.client_name", "客户端名称");
        this.add("column.client_desc", "客户端描述");
        this.add("column.client_protocol", "协议");
        this.add("column.client_ip", "客户端IP");
        this.add("column.client_port", "端口");
        this.add("column.client_user_code", "用户编码");
        this.add("column.uptime", "运行时长");
        this.add("column.client_collect_dev", "采集点设备编码");
        this.add("column.client_pid", "客户端进程ID");
        this.add("column.platform_version", "平台版本");
        this.add("column.project_version", "项目版本");
        this.add("column.created_name", "创建人名称");
        this.add("column.updated_name", "修改人名称");
        this.add("column.node_name", "节点名称");
        this.add("column.node_desc", "节点描述");
        this.add("column.node_protocol", "协议");
        this.add("column.node_ip", "节点IP");
        this.add("column.node_port", "节点端口");
        this.add("column.server_node_type", "节点类型");
        this.add("column.startup_date", "启动时间");
        this.add("column.node_pid", "节点进程ID");
        this.add("column.db_database_type", "数据库类型");
        this.add("column.db_master_jdbc_url", "主数据库URL");
        this.add("column.db_master_version", "主数据库版本");
        // The master and query pool entries share one caption, used connections over maximum,
        // under different keys.
        this.add("column.db_master_pool_used_str", "已连接数/最大连接数");
        this.add("column.db_query_jdbc_url", "查询数据库URL");
        this.add("column.db_query_version", "查询数据库版本");
        this.add("column.db_query_pool_used_str", "已连接数/最大连接数");
        this.add("column.os_os_name", "系统名称");
        this.add("column.os_os_version", "系统版本");
        this.add("column.os_os_arch", "CPU架构");
        this.add("column.os_os_process_num", "处理器数量");
        this.add("column.os_os_total_memory", "总内存");
        this.add("column.os_os_free_memory", "空闲内存");
        this.add("column.os_os_used_memory", "已使用内存");
        this.add("column.os_os_memory_used_rate", "内存使用率");
        this.add("column.app_class_name", "应用配置类");
        this.add("column.vm_vm_name", "VM名称");
        this.add("column.vm_vm_vendor", "VM厂商");
        this.add("column.vm_vm_thread_num", "线程总数");
        this.add("column.vm_vm_load_class_num", "已加载类数量");
        this.add("column.vm_vm_max_heap_size", "最大堆大小");
        this.add("column.vm_vm_heap_used_size", "已使用");
        this.add("column.vm_vm_heap_used_rate", "堆使用率");
        this.add("column.vm_vm_parameter", "VM参数");
        this.add("column.vm_vm_class_path", "类路径");
        this.add("column.vm_vm_lib_path", "库路径");
        this.add("column.job_10_plans", "最近10次运行时间示例");
        this.add("column.driver_version", "驱动版本");

        // The SQL monitor captions. Execution time is labelled in milliseconds.
        this.add("column.sql_execute_time", "时间");
        this.add("column.execute_sql", "SQL");
        this.add("column.sql_execute_type", "类型");
        this.add("column.sql_use_times", "用时（毫秒）");
        // Runs after every hard-coded add, so spreadsheet rows are added after the built-in
        // entries and their position in the sequence follows them. A subclass overriding
        // addFromXls also changes what this call does, because the method is protected.
        this.addFromXls(XLSX_RESOURCE_NAME);
    }


  /**
   * xls에서 메세지 추가
   *
   * @param sourcePath 불러올 엑셀 경로
   */
  protected void addFromXls(final String sourcePath) {
    // The context class loader of the calling thread resolves the name. The try-with-resources
    // closes the stream even when parsing throws.
    try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(sourcePath)) {
      // A missing resource returns a null stream; returning here leaves the built-in entries as
      // the whole catalogue and logs nothing.
      if (inputStream == null) {
        return;
      }

      // XSSFWorkbook reads only the OOXML .xlsx format. An old binary .xls stream throws, and the
      // outer catch logs that, so nothing from the file is added. The inner try-with-resources
      // closes the workbook before the stream.
      try (Workbook workbook = new XSSFWorkbook(inputStream)) {
        // A workbook with no sheets adds nothing and raises no error.
        if (workbook.getNumberOfSheets() > 0) {
          // The evaluator is created once per workbook and reused for every formula cell. That
          // lets getCellValue compute formula results instead of reading the formula text.
          FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
          // Only the active sheet (the one selected when the file was saved) is read; any other
          // sheets are ignored. For example, in a three-sheet file saved with the second sheet
          // selected, only the second is loaded.
          Sheet sheet = workbook.getSheetAt(workbook.getActiveSheetIndex());

          // 메세지 코드 : 0, 언어코드 : 1, 메세지값 : 2
          int firstRowNum = sheet.getFirstRowNum();
          // getLastRowNum is a zero-based index, which is why the loop below uses <= to include
          // the final row.
          int lastRowNum = sheet.getLastRowNum();

          // No header row is skipped. A first row whose three cells all contain text would itself
          // be added as an entry, so the sheet should start directly with data or leave a header
          // cell empty.
          for (int i = firstRowNum; i <= lastRowNum; i++) {
            // Rows never written in the file come back as null, which the next test skips.
            Row excelRow = sheet.getRow(i);
            // getLastCellNum is one past the last cell index, or -1 for a row without cells. Below
            // 3 therefore means column C is missing. For example, a row filled only in A and B
            // returns 2 and is skipped.
            if (excelRow == null || excelRow.getLastCellNum() < 3) {
              continue;
            }

            // getCell returns null for an unwritten cell, and getCellValue maps that to an empty
            // string so the emptiness test below rejects the row.
            String msgKey = getCellValue(excelRow.getCell(0), evaluator);
            String localeCode = getCellValue(excelRow.getCell(1), evaluator);
            String msgValue = getCellValue(excelRow.getCell(2), evaluator);

            // All three values must be non-empty. String cells are trimmed first, so a cell
            // holding only spaces counts as empty and drops the row.
            if (StringUtils.isNotEmpty(msgKey) && StringUtils.isNotEmpty(localeCode) && StringUtils.isNotEmpty(msgValue)) {
              // The record returned by add gets its locale_code column set, so the same key can
              // appear once per locale code. The chained call assumes add returns that record.
              this.add(msgKey, msgValue).setString("locale_code", localeCode);
            }
          }
        }
      }
    } catch (Exception ex) {
      // Any failure, whether an unreadable resource, a bad format or a runtime error while adding,
      // is logged and swallowed. Rows added before the failure stay in the catalogue, and the
      // constructor never throws from here.
      logger.error(ex.getMessage(), ex);
    }

  }

  /**
   * Turns one cell into a string. The result is an empty string for a null cell, for blank or
   * error cells, and for formula cells when no evaluator is given.
   */
  private String getCellValue(final Cell cell, final FormulaEvaluator evaluator) {
    String cellValue = "";

    if (cell != null) {
      switch (cell.getCellType()) {
        case STRING:
          // Text cells are trimmed so that leading or trailing spaces in the sheet do not end up
          // in keys or locale codes.
          cellValue = cell.getStringCellValue();
          if (cellValue != null) {
            cellValue = cellValue.trim();
          }
          break;
        case NUMERIC:
          // Date-formatted numeric cells are rendered as yyyy-MM-dd HH:mm:ss in the JVM default
          // time zone. A new SimpleDateFormat per call keeps calls from sharing formatter state.
          if (DateUtil.isCellDateFormatted(cell)) {
            SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            cellValue = sFormat.format(cell.getDateCellValue());
          } else {
            // BigDecimal.valueOf goes through the double's decimal string, and stripTrailingZeros
            // plus toPlainString removes the trailing .0 without switching to exponent form. For
            // example, 12.0 becomes 12, 1.50 becomes 1.5, and 1000.0 becomes 1000 rather than
            // 1E+3.
            BigDecimal value = BigDecimal.valueOf(cell.getNumericCellValue());
            cellValue = value.stripTrailingZeros().toPlainString();
          }
          break;
        case BOOLEAN:
          // Booleans become the lowercase words true or false.
          cellValue = String.valueOf(cell.getBooleanCellValue());
          break;
        case FORMULA:
          // Without an evaluator the formula is not computed and the cell yields an empty string.
          if (evaluator != null) {
            // evaluate computes the formula's current result, so the string reflects the value,
            // not the formula text.
            CellValue formatCell = evaluator.evaluate(cell);

            switch (formatCell.getCellType()) {
              case STRING:
                cellValue = formatCell.getStringValue();
                if (cellValue != null) {
                  cellValue = cellValue.trim();
                }
                break;
              // Unlike plain numeric cells, a numeric formula result gets no date check. A formula
              // that yields a date therefore comes out as its day serial number, formatted as a
              // plain number.
              case NUMERIC:
                BigDecimal value = BigDecimal.valueOf(formatCell.getNumberValue());
                cellValue = value.stripTrailingZeros().toPlainString();
                break;
              case BOOLEAN:
                cellValue = String.valueOf(formatCell.getBooleanValue());
                break;
              // Blank and error results, and any other result type, give an empty string.
              default:
                cellValue = "";
                break;
            }
          }
          break;
        // Blank and error cells, and any type not handled above, give an empty string.
        default:
          cellValue = "";
          break;
      }
    }

    return cellValue;
  }
}
