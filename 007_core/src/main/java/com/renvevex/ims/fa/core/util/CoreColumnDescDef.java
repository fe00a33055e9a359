/*
 * Declares one shared catalogue of ColumnDesc constants, grouped by the section headings into
 * organisation, user, menu, upgrade, log, authorisation, behaviour model, parameter, attachment,
 * department, job, query, report, lock, package, message and dashboard columns. Each constant is
 * built either from a caption plus a ColumnType, default text, size and scale, or from a caption
 * plus an existing descriptor, usually a ColumnDescDef base such as CODE, NAME, BOOL or DATE.
 * Columns with a fixed set of values pass a callback that registers code-to-caption entries
 * through addMapValue, sometimes with a third string in #RRGGBB form. Interface constants are
 * initialised in textual order, so a descriptor built from another constant here, such as
 * PARENT_ORG_CODE from ORG_CODE, must stay declared below it.
 */
package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;

/**
 * 基础平台字段定义
 * 
 */
public interface CoreColumnDescDef {
	/** 全局编号 */
	public static final ColumnDesc GLOBAL_ID = new ColumnDesc("全局编号", ColumnType.STRING, "", 20, 0);

	/** 语言编码 */
	public static final ColumnDesc LOCALE_CODE = new ColumnDesc("语言编码", ColumnDescDef.CODE);
	/** 启用 */
	public static final ColumnDesc IS_VALID = new ColumnDesc("启用", ColumnDescDef.BOOL);
	/** 语言名称 */
	public static final ColumnDesc LOCALE_NAME = new ColumnDesc("语言名称", ColumnDescDef.NAME);
	/** 日期格式 */
	public static final ColumnDesc DATE_FORMAT = new ColumnDesc("日期格式", ColumnDescDef.NAME);
	/** 时间格式 */
	public static final ColumnDesc TIME_FORMAT = new ColumnDesc("时间格式", ColumnDescDef.NAME);
	/** 备注 */
	public static final ColumnDesc REMARK = ColumnDescDef.REMARK;
	/** 创建人 */
	public static final ColumnDesc CREATED_BY = new ColumnDesc("创建人", ColumnDescDef.CODE);
	/** 创建时间 */
	public static final ColumnDesc CREATED_DATE = new ColumnDesc("创建时间", ColumnDescDef.DATE);
	/** 更新人 */
	public static final ColumnDesc UPDATED_BY = new ColumnDesc("修改人", ColumnDescDef.CODE);
	/** 更新时间 */
	public static final ColumnDesc UPDATE_DATE = new ColumnDesc("修改时间", ColumnDescDef.DATE);
	/** 资源编码 */
	public static final ColumnDesc MSG_KEY = new ColumnDesc("资源编码", ColumnDescDef.MESSAGE_KEY);
	/** 资源内容 */
	public static final ColumnDesc MSG_VALUE = new ColumnDesc("翻译值", ColumnDescDef.STR_MAX);
	/** 资源分类 */
	public static final ColumnDesc MSG_TYPE = new ColumnDesc("类型", ColumnType.STRING, "", 1, 0,
			col -> {
				// Registers the allowed codes of the MSG_TYPE column; its size argument is 1, so
				// every key here is a single character and a new entry needs a one-letter code as
				// well.
				col.addMapValue("c", "常量类");
				// The same letters are reused with other meanings in other columns, for example c
				// is a company in ORG_TYPE, so a stored code only has meaning together with the
				// column it belongs to.
				col.addMapValue("v", "变量类");
			});
	/** 已修改标识 */
	public static final ColumnDesc IS_MODIFIED = new ColumnDesc("已修改", ColumnDescDef.BOOL);

	/****************************** 组织/部门类 *************************************************/
	/** 1. 组织编码 */
	public static final ColumnDesc ORG_CODE = new ColumnDesc("组织编码", ColumnDescDef.CODE);
	/** 2. 资源编码 */
	public static final ColumnDesc MESSAGE_KEY = new ColumnDesc("资源编码", ColumnDescDef.MESSAGE_KEY);
	/** 3. 组织名称 */
	public static final ColumnDesc ORG_NAME = new ColumnDesc("组织名称", ColumnDescDef.NAME);
	/** 4. 组织类型 */
	public static final ColumnDesc ORG_TYPE = new ColumnDesc("组织类型", ColumnType.STRING, "", 1, 0,
			col -> {
				// Organisation type codes g, c and p, one character each to match the size of 1
				// given to this descriptor.
				col.addMapValue("g", "集团");
				col.addMapValue("c", "公司");
				// A new organisation type needs a letter not already used in this callback,
				// because two entries sharing one key could not be told apart in stored data,
				// which holds only the key.
				col.addMapValue("p", "工厂");
			});
	/** 5. 上级组织编码 */
	public static final ColumnDesc PARENT_ORG_CODE = new ColumnDesc("上级组织编码", ORG_CODE);
	/** 6. 上级组织名称 */
	public static final ColumnDesc PARENT_ORG_NAME = new ColumnDesc("上级组织名称", ORG_NAME);
	/** 7. 电话 */
	public static final ColumnDesc PHONE = new ColumnDesc("电话", ColumnDescDef.CODE);
	/** 8. 传真 */
	public static final ColumnDesc FAX = new ColumnDesc("传真", ColumnDescDef.CODE);
	/** 9. 邮件 */
	public static final ColumnDesc EMAIL = new ColumnDesc("邮件", ColumnDescDef.CODE);
	/** 10. 微信公众号开发者ID */
	public static final ColumnDesc WECHAT_APP_ID = new ColumnDesc("微信公众号开发者ID", ColumnDescDef.CODE);
	/** 11. 钉钉开发者KEY */
	public static final ColumnDesc DING_APP_KEY = new ColumnDesc("钉钉开发者KEY", ColumnDescDef.CODE);
	/** 12. 企业微信开发者KEY */
	public static final ColumnDesc WECOM_APP_KEY = new ColumnDesc("企业微信开发者KEY", ColumnDescDef.CODE);

	/****************************** 用户类 *************************************************/
	/** 权限名称 */
	public static final ColumnDesc AUTHORITY_NAME = new ColumnDesc("权限名称", ColumnDescDef.NAME);
	/** 支持组织权限 */
	public static final ColumnDesc SUPPORT_ORG = new ColumnDesc("支持组织权限", ColumnDescDef.BOOL);
	/** 角色编码 */
	public static final ColumnDesc ROLE_CODE = new ColumnDesc("角色编码", ColumnDescDef.CODE);
	/** 角色名称 */
	public static final ColumnDesc ROLE_NAME = new ColumnDesc("角色名称", ColumnDescDef.NAME);

	/** 1. 用户编码 */
	public static final ColumnDesc USER_CODE = new ColumnDesc("用户编码", ColumnDescDef.CODE);
	/** 2. 用户名称 */
	public static final ColumnDesc USER_NAME = new ColumnDesc("用户名称", ColumnDescDef.NAME);
	/** 3. 用户类型 */
	public static final ColumnDesc USER_TYPE = new ColumnDesc("用户类型", ColumnType.STRING, "", 1, 0, col -> {
		// User type codes: a for an interactive account and s for a service account; the stored
		// value is the letter, and the Chinese text is only the caption shown for it.
		col.addMapValue("a", "交互式账号");
		col.addMapValue("s", "服务账号");
	});

	/** 4. 地址 */
	public static final ColumnDesc ADDRESS = new ColumnDesc("地址", ColumnDescDef.NAME);
	/** 5. 密码 */
	public static final ColumnDesc PASS = new ColumnDesc("密码", ColumnDescDef.NAME);
	/** 6. 密码设置时间 */
	public static final ColumnDesc PASS_UPDATED_DATE = new ColumnDesc("密码设置时间", ColumnDescDef.DATE);
	/** 7. 手机 */
	public static final ColumnDesc MOBILE = new ColumnDesc("手机", ColumnDescDef.CODE);
	/** 8. 微信 */
	public static final ColumnDesc WEIXIN = new ColumnDesc("微信", ColumnDescDef.CODE);
	/** 9. QQ */
	public static final ColumnDesc QQ = new ColumnDesc("QQ", ColumnDescDef.CODE);
	/** 10. 管理员 */
	public static final ColumnDesc IS_ADMIN = new ColumnDesc("管理员", ColumnDescDef.BOOL);
	/** 11. 供应商账号 */
	public static final ColumnDesc IS_SUP_USER = new ColumnDesc("供应商账号", ColumnDescDef.BOOL);
	/** 12. 用户过期时间 */
	public static final ColumnDesc USER_EXPIRE_DATE = new ColumnDesc("用户过期时间", ColumnDescDef.DATE);
	/** 13. 密码过期时间 */
	public static final ColumnDesc PASS_EXPIRE_DATE = new ColumnDesc("密码过期时间", ColumnDescDef.DATE);
	/** 14. 登录失败次数 */
	public static final ColumnDesc LOGIN_FAIL_COUNT = new ColumnDesc("登录失败次数", ColumnDescDef.INT);
	/** 15. 锁定时间 */
	public static final ColumnDesc LOGIN_LOCK_TIME = new ColumnDesc("锁定时间", ColumnDescDef.DATE);

	/**
	 * Unlike the one-letter flag columns, TIME_ZONE takes its type and width from
	 * ColumnDescDef.CODE and adds its choice list through the three-argument constructor, so its
	 * keys can be full zone names; the longest, America/Mexico_City, has 19 characters and must
	 * fit the width that CODE provides.
	 */
	public static final ColumnDesc TIME_ZONE = new ColumnDesc("时区", ColumnDescDef.CODE, (col) -> {
		// Keys are IANA region IDs of the kind java.time.ZoneId.of accepts, so a stored value can
		// be turned into a zone directly; the captions are display text only.
		col.addMapValue("Europe/Budapest", "(UTC+01:00)贝尔格莱德，布拉迪斯拉发，布达佩斯，卢布尔雅那，布拉格");
		col.addMapValue("Europe/Moscow", "(UTC+04:00)莫斯科，圣彼得堡，伏尔加格勒");
		col.addMapValue("Asia/Karachi", "(UTC+05:00)伊斯兰堡，卡拉奇");
		col.addMapValue("Asia/Calcutta", "(UTC+05:30)钦奈，加尔各答，孟买，新德里");
		col.addMapValue("Asia/Bangkok", "(UTC+07:00)曼谷，河内，雅加达");
		// Asia/Shanghai, Asia/Hong_Kong and Asia/Taipei are separate keys, so each keeps its own
		// zone ID in stored data even though all three captions show UTC+08:00.
		col.addMapValue("Asia/Shanghai", "(UTC+08:00)北京，重庆，香港特别行政区，乌鲁木齐");
		col.addMapValue("Asia/Hong_Kong", "(UTC+08:00)中国香港");
		col.addMapValue("Asia/Taipei", "(UTC+08:00)中国台北");
		col.addMapValue("Asia/Tokyo", "(UTC+09:00)大阪，札幌，东京");
		col.addMapValue("America/Mexico_City", "(UTC-06:00)瓜达拉哈拉，墨西哥城，蒙特雷");
		col.addMapValue("America/Chicago", "(UTC-06:00)中部时间(美国和加拿大)");
		// The UTC offset inside each caption is fixed text, while an offset computed from the key
		// follows that zone's own rules, including daylight saving, so the two can differ during
		// part of the year.
		col.addMapValue("America/New_York", "(UTC-05:00)东部时间(美国和加拿大)");
		// Adding a zone means one more addMapValue call with a region ID as key; the caption is
		// free-form text and is not parsed for its offset.
		col.addMapValue("America/Sao_Paulo", "(UTC-03:00)巴西利亚");
	});

	/** 1. 用户logo */
	public static final ColumnDesc LOGO = new ColumnDesc("logo", ColumnDescDef.BINARY);

	/** 1. 用户印章 */
	public static final ColumnDesc USER_SIGNET = new ColumnDesc("印章", ColumnDescDef.BINARY);

	/****************************** 菜单类 *************************************************/
	/** 1. 系统编码 */
	public static final ColumnDesc SYSTEM_CODE = new ColumnDesc("系统编码", ColumnDescDef.CODE);
	/** 2. 系统名称 */
	public static final ColumnDesc SYSTEM_NAME = new ColumnDesc("系统名称", ColumnDescDef.NAME);
	/** 3. 平台 */
	public static final ColumnDesc IS_PRESET = new ColumnDesc("平台", ColumnDescDef.BOOL);
	/** 4. 背景颜色 */
	public static final ColumnDesc BACKGROUND_COLOR = new ColumnDesc("背景颜色", ColumnDescDef.CODE);
	/** 5. url */
	public static final ColumnDesc OUTSIDE_URL = new ColumnDesc("URL", ColumnDescDef.NAME);

	/****************************** 升级类 *************************************************/
	/** 1. 升级编码 */
	public static final ColumnDesc UPGRADE_CODE = new ColumnDesc("升级编码", ColumnDescDef.CODE);
	/** 2. 序号 */
	public static final ColumnDesc SEQ = new ColumnDesc("序号", ColumnDescDef.INT);
	/** 3. 开始时间 */
	public static final ColumnDesc START_TIME = new ColumnDesc("开始时间", ColumnDescDef.DATE);
	/** 4. 结束时间 */
	public static final ColumnDesc END_TIME = new ColumnDesc("结束时间", ColumnDescDef.DATE);
	/** 5. 升级脚本 */
	public static final ColumnDesc UP_SCRIPT_TEXT = new ColumnDesc("升级脚本", ColumnDescDef.STR_MAX);
	/** 6. 用时（秒） */
	public static final ColumnDesc USE_TIMES = new ColumnDesc("用时（秒）", ColumnDescDef.INT);
	/** 9. 升级结果 */
	public static final ColumnDesc UPGRADE_STATE = new ColumnDesc("升级结果", ColumnType.STRING, "", 1, 0,
			col -> {
				// Upgrade result entries carry a third #RRGGBB string; the same strings recur
				// across the status columns below, #5CB85C for full success and #f0ad4e for
				// partial success, so a new state can reuse the string of the matching outcome.
				col.addMapValue("a", "全部成功", "#5CB85C");
				// Here e marks partial success, whereas in UP_EXCUTE_ST and JOB_EXCUTE_ST the
				// letter e means failure, so code reading these flags must compare against the
				// codes of the column it actually reads.
				col.addMapValue("e", "部分成功", "#f0ad4e");
			});
	/** 10.升级选项 */
	public static final ColumnDesc UPGRADE_OPTS = new ColumnDesc("升级选项", ColumnDescDef.REMARK);
	/** 11.执行结果 */
	public static final ColumnDesc UP_EXCUTE_ST = new ColumnDesc("执行结果", ColumnType.STRING, "", 1, 0,
			col -> {
				// Per-step execution result: s for success and e for failure, using the same
				// #RRGGBB strings that other columns here give to those outcomes.
				col.addMapValue("s", "成功", "#5CB85C");
				col.addMapValue("e", "失败", "#d9534f");
			});
	/** 13.版本 */
	public static final ColumnDesc CURRENT_VERSION = new ColumnDesc("版本", ColumnDescDef.CODE);
	/** 14.操作系统用户 */
	public static final ColumnDesc OS_USER = new ColumnDesc("操作系统用户", ColumnDescDef.CODE);
	/** 7. 返回详情 */
	public static final ColumnDesc UP_RESULT_TEXT = new ColumnDesc("返回详情", ColumnDescDef.REMARK);

	/** 1. 日志编码 */
	public static final ColumnDesc LOG_CODE = new ColumnDesc("日志编码", ColumnDescDef.CODE);
	/** 2. 时间 */
	public static final ColumnDesc LOG_TIME = new ColumnDesc("时间", ColumnDescDef.DATE);
	/** 3. 日志类型 */
	public static final ColumnDesc LOG_TYPE = new ColumnDesc("日志类型", ColumnType.STRING, "", 1, 0, col -> {
		// Log type codes: g for a login, a, m and d for add, modify and delete, and e for an
		// exception; MODEL_LOG_MODE further down uses a, m and d with the same captions.
		col.addMapValue("g", "登录");
		col.addMapValue("a", "添加");
		col.addMapValue("m", "修改");
		col.addMapValue("d", "删除");
		// The exception code e has no counterpart in MODEL_LOG_MODE, whose list holds only the
		// three data operations.
		col.addMapValue("e", "异常");
	});
	/** 4. 单据编码 */
	public static final ColumnDesc DOC_CODE = new ColumnDesc("单据编码", ColumnDescDef.CODE);
	/** 5. 客户端IP */
	public static final ColumnDesc CLIENT_IP = new ColumnDesc("客户端IP", ColumnDescDef.CODE);
	/** 6. 客户端类型 */
	public static final ColumnDesc CLIENT_TYPE = new ColumnDesc("客户端类型", ColumnType.STRING, "", 1, 0,
			col -> {
				// Client type codes w, p, c and j, one letter each to fit the size of 1; the
				// caption is the readable client kind.
				col.addMapValue("w", "web");
				col.addMapValue("p", "pda");
				col.addMapValue("c", "client");
				col.addMapValue("j", "job");
			});
	/** 7. url */
	public static final ColumnDesc ACTIVE_URL = new ColumnDesc("url", ColumnDescDef.NAME);
	/** 8. 日志内容 */
	public static final ColumnDesc LOG_DATA = new ColumnDesc("日志内容", ColumnDescDef.BINARY);

	/** 1. 菜单编码 */
	public static final ColumnDesc MENU_CODE = new ColumnDesc("菜单编码", ColumnDescDef.CODE);
	/** 2. 菜单名称 */
	public static final ColumnDesc MENU_NAME = new ColumnDesc("菜单名称", ColumnDescDef.NAME);
	/** 3. 菜单类型 */
	public static final ColumnDesc MENU_TYPE = new ColumnDesc("菜单类型", ColumnType.STRING, "", 1, 0, col -> {
		// Menu entry kinds: m for a menu, i for a menu item and w for a workbench widget, each
		// stored as one letter.
		col.addMapValue("m", "菜单");
		col.addMapValue("i", "菜单项");
		col.addMapValue("w", "工作台小部件");
	});
	/** 4. url */
	public static final ColumnDesc MENU_URL = new ColumnDesc("url", ColumnDescDef.NAME);
	/** 5. 图标 */
	public static final ColumnDesc ICON_CODE = new ColumnDesc("图标", ColumnDescDef.CODE);
	/** 6. WEB端 */
	public static final ColumnDesc IS_WEB = new ColumnDesc("WEB端", ColumnDescDef.BOOL);
	/** 7. 移动端 */
	public static final ColumnDesc IS_PDA = new ColumnDesc("移动端", ColumnDescDef.BOOL);
	/** 8. CS端 */
	public static final ColumnDesc IS_CS = new ColumnDesc("CS端", ColumnDescDef.BOOL);
	/** 10.MCM */
	public static final ColumnDesc IS_MCM = new ColumnDesc("MCM", ColumnDescDef.BOOL);
	/** 10.上级菜单编码 */
	public static final ColumnDesc PARENT_MENU_CODE = new ColumnDesc("上级菜单编码", MENU_CODE);
	/** 11.上级菜单名称 */
	public static final ColumnDesc PARENT_MENU_NAME = new ColumnDesc("上级菜单名称", MENU_NAME);
	/** 12.已授权 */
	public static final ColumnDesc IS_AUTH = new ColumnDesc("已授权", ColumnDescDef.BOOL);

	/** 1. 关联菜单编码 */
	public static final ColumnDesc CT_MENU_CODE = new ColumnDesc("关联菜单编码", ColumnDescDef.CODE);
	/** 1. 授权编码 */
	public static final ColumnDesc AUTH_CODE = new ColumnDesc("授权编码", ColumnDescDef.CODE);
	/** 2. 授权类型 */
	public static final ColumnDesc AUTH_TYPE = new ColumnDesc("授权类型", ColumnType.STRING, "", 1, 0,
			col -> {
				// Authorisation environment codes p, t and d for production, test and development;
				// as in the other flag lists, the caption is Chinese text while the stored key
				// stays a single ASCII letter.
				col.addMapValue("p", "正式环境授权");
				col.addMapValue("t", "测试环境授权");
				col.addMapValue("d", "开发环境授权");
			});
	/** 3. 授权时间 */
	public static final ColumnDesc AUTH_DATE = new ColumnDesc("授权时间", ColumnDescDef.DATE);
	/** 4. 授权内容 */
	public static final ColumnDesc AUTH_DATA = new ColumnDesc("授权内容", ColumnDescDef.MEMO);

	/****************************** 行为面板定义 ********************************************/
	/** [行为模型部分] */
	/** 1. 模型编码 */
	public static final ColumnDesc MODEL_CODE = new ColumnDesc("模型编码", ColumnDescDef.CODE);
	/** 2. 模型名称 */
	public static final ColumnDesc MODEL_NAME = new ColumnDesc("模型名称", ColumnDescDef.NAME);
	/** 3. 模型类型 */
	public static final ColumnDesc MODEL_TYPE = new ColumnDesc("模型类型", ColumnType.STRING, "", 1, 0,
			col -> {
				// A model is either a data table, stored as t, or an SQL statement, stored as s.
				col.addMapValue("t", "数据表");
				col.addMapValue("s", "SQL");
			});
	/** 4. SQL */
	public static final ColumnDesc MODEL_SQL = new ColumnDesc("sql", ColumnDescDef.STR_MAX);
	/** 5. 表名 */
	public static final ColumnDesc TABLE_NAME = new ColumnDesc("表名", ColumnDescDef.CODE);
	/** 6. 日志模式 */
	public static final ColumnDesc MODEL_LOG_MODE = new ColumnDesc("日志模式", ColumnType.STRING, "", 10, 0,
			col -> {
				// MODEL_LOG_MODE is declared with a size of 10 although each key is a single
				// letter, which leaves room for a stored value longer than one code; a, m and d
				// match the add, modify and delete entries of LOG_TYPE.
				col.addMapValue("a", "添加");
				col.addMapValue("m", "修改");
				col.addMapValue("d", "删除");
			});

	/** [行为字段部分] */
	/** 1. 栏位编码 */
	public static final ColumnDesc COLUMN_CODE = new ColumnDesc("栏位编码", ColumnDescDef.CODE);
	/** 2. 栏位名称 */
	public static final ColumnDesc COLUMN_NAME = new ColumnDesc("栏位名称", ColumnDescDef.NAME);
	/** 3. 栏位类型 */
	public static final ColumnDesc COLUMN_TYPE = new ColumnDesc("栏位类型", ColumnType.STRING, "", 10, 0,
			col -> {
				// Keys come from the ColumnType enum rather than from literals, via
				// toString().toLowerCase(); with the default enum toString, STRING becomes string
				// and NUMERIC becomes numeric, 7 characters, which is within the size of 10.
				col.addMapValue(ColumnType.STRING.toString().toLowerCase(), "字符");
				// Because each key is derived from the constant's text, renaming a ColumnType
				// constant changes its key, and rows that already hold the old lowercase text
				// would then match no entry.
				col.addMapValue(ColumnType.MEMO.toString().toLowerCase(), "备注");
				col.addMapValue(ColumnType.NUMERIC.toString().toLowerCase(), "数字");
				col.addMapValue(ColumnType.DATE.toString().toLowerCase(), "日期");
				// Only these five ColumnType constants get captions here; a value of any other
				// ColumnType has no entry in this list.
				col.addMapValue(ColumnType.BINARY.toString().toLowerCase(), "二进制");
			});
	/** 4. 栏位类型描述 */
	public static final ColumnDesc COLUMN_TYPE_DESC = new ColumnDesc("栏位类型描述", ColumnDescDef.CODE);
	/** 5. 大小 */
	public static final ColumnDesc COLUMN_SIZE = new ColumnDesc("大小", ColumnDescDef.INT);
	/** 6. 小数位数 */
	public static final ColumnDesc COLUMN_PRECISION = new ColumnDesc("小数位数", ColumnDescDef.INT);
	/** 7. 主键 */
	public static final ColumnDesc IS_KEY = new ColumnDesc("主键", ColumnDescDef.BOOL);
	/** 8. 不为空 */
	public static final ColumnDesc IS_REQUIRED = new ColumnDesc("不为空", ColumnDescDef.BOOL);
	/** 9. 只读 */
	public static final ColumnDesc IS_READONLY = new ColumnDesc("只读", ColumnDescDef.BOOL);
	/** 10.存储 */
	public static final ColumnDesc IS_STORE = new ColumnDesc("存储", ColumnDescDef.BOOL);
	/** 11.默认值 */
	public static final ColumnDesc DEF_VALUE = new ColumnDesc("默认值", ColumnDescDef.NAME);
	/** 12.栏位值 */
	public static final ColumnDesc COLUMN_VALUE = new ColumnDesc("栏位值", ColumnDescDef.CODE);

	/** [行为选择器部分] */
	/** 1. 选择器编码 */
	public static final ColumnDesc SELECTOR_CODE = new ColumnDesc("选择器编码", ColumnDescDef.CODE);
	/** 2. 选择器名称 */
	public static final ColumnDesc SELECTOR_NAME = new ColumnDesc("选择器名称", ColumnDescDef.NAME);
	/** 3. 表名 */
	public static final ColumnDesc LIST_TABLE_NAME = new ColumnDesc("表名", ColumnDescDef.MEMO);
	/** 4. 栏位列表 */
	public static final ColumnDesc LIST_COLUMN = new ColumnDesc("栏位列表", ColumnDescDef.STR_MAX);
	/** 5. 查询栏位 */
	public static final ColumnDesc SEARCH_COLUMN = new ColumnDesc("查询栏位", ColumnDescDef.REMARK);
	/** 6. 返回栏位 */
	public static final ColumnDesc LIST_RESULT_COLUMN = new ColumnDesc("返回栏位", ColumnDescDef.NAME);
	/** 7. 配置 */
	public static final ColumnDesc LIST_COLUMN_CFG = new ColumnDesc("配置", ColumnDescDef.STR_MAX);
	/** 8. 排序栏位 */
	public static final ColumnDesc LIST_SORT_COLUMN = new ColumnDesc("排序栏位", ColumnDescDef.NAME);
	/** 9. 查询条件 */
	public static final ColumnDesc WHERE_SQL = new ColumnDesc("查询条件", ColumnDescDef.MEMO);

	/** 1. 分类编码 */
	public static final ColumnDesc PARAM_TYPE_CODE = new ColumnDesc("分类编码", ColumnDescDef.CODE);
	/** 2. 分类名称 */
	public static final ColumnDesc PARAM_TYPE_NAME = new ColumnDesc("分类名称", ColumnDescDef.NAME);
	/** 3. 参数编码 */
	public static final ColumnDesc PARAM_CODE = new ColumnDesc("参数编码", ColumnDescDef.CODE);
	/** 4. 参数值 */
	public static final ColumnDesc PARAM_VALUE = new ColumnDesc("参数值", ColumnDescDef.NAME);
	/** 5. 参数名称 */
	public static final ColumnDesc PARAM_NAME = new ColumnDesc("参数名称", ColumnDescDef.NAME);
	/** 6. 参数描述 */
	public static final ColumnDesc PARAM_DESC = new ColumnDesc("参数描述", ColumnDescDef.NAME);
	/** 7. 控件类型 */
	public static final ColumnDesc PARAM_CONTROL_TYPE = new ColumnDesc("控件类型", ColumnDescDef.CODE);
	/** 8. 参数规则 */
	public static final ColumnDesc PARAM_RULE = new ColumnDesc("参数规则", ColumnDescDef.NAME);

	/** 1. 配置编码 */
	public static final ColumnDesc UCFG_CODE = new ColumnDesc("配置编码", ColumnDescDef.CODE);
	/** 2. 数据中心代码 */
	public static final ColumnDesc DATACENTER_ID = new ColumnDesc("数据中心代码", ColumnDescDef.INT);
	/** 3. 工作站代码 */
	public static final ColumnDesc WORK_ID = new ColumnDesc("工作站代码", ColumnDescDef.INT);

	/** 权限编码 */
	public static final ColumnDesc AUTHORITY_CODE = new ColumnDesc("权限编码", ColumnDescDef.CODE);

	/** 服务URL */
	public static final ColumnDesc SERVICE_URL = new ColumnDesc("url", ColumnDescDef.NAME);
	/** 权限集合 */
	public static final ColumnDesc AUTHORITY_CODES = new ColumnDesc("权限集合", ColumnDescDef.NAME);
	/** 配置内容 */
	public static final ColumnDesc CFG_DATA = new ColumnDesc("配置内容", ColumnDescDef.MEMO);

	/** [附件部分] */
	/** 1. 附件编码 */
	public static final ColumnDesc ATT_CODE = new ColumnDesc("附件编码", ColumnDescDef.CODE);
	/** 2. 引用编号 */
	public static final ColumnDesc ATT_REF_ID = new ColumnDesc("引用编号", ColumnDescDef.CODE);
	/** 3. 附件名称 */
	public static final ColumnDesc ATT_NAME = new ColumnDesc("附件名称", ColumnDescDef.NAME);
	/** 4. 存储类型 */
	public static final ColumnDesc ATT_ST_TYPE = new ColumnDesc("存储类型", ColumnType.STRING, "", 1, 0,
			col -> {
				// Attachment storage location: d keeps the content in the database and f keeps it
				// on the file system.
				col.addMapValue("d", "数据库");
				col.addMapValue("f", "文件系统");
			});
	/** 5. 压缩标识 */
	public static final ColumnDesc COMPRESS_FLG = new ColumnDesc("压缩标识", ColumnType.STRING, "", 1, 0,
			col -> {
				// Compression flag: n for uncompressed and z for zip; ATT_SIZE and ATT_RAW_SIZE
				// below are separate columns, so a size before and after compression can both be
				// recorded.
				col.addMapValue("n", "未压缩");
				col.addMapValue("z", "zip压缩");
			});
	/** 6. 附件大小 */
	public static final ColumnDesc ATT_SIZE = new ColumnDesc("附件大小", ColumnDescDef.INT);
	/** 7. 附件指示 */
	public static final ColumnDesc ATT_SPEC = new ColumnDesc("附件指示", ColumnDescDef.NAME);
	/** 8. 类型 */
	public static final ColumnDesc MIME_TYPE = new ColumnDesc("类型", ColumnDescDef.NAME);
	/** 9. 内容 */
	public static final ColumnDesc ATT_DATA = new ColumnDesc("内容", ColumnDescDef.BINARY);
	/** 10.原始大小 */
	public static final ColumnDesc ATT_RAW_SIZE = new ColumnDesc("原始大小", ColumnDescDef.INT);

	/******************************
	 * 部门 *************************************************/
	/** 1. 部门编码 */
	public static final ColumnDesc DEPT_CODE = new ColumnDesc("部门编码", ColumnDescDef.CODE);
	/** 2. 部门名称 */
	public static final ColumnDesc DEPT_NAME = new ColumnDesc("部门名称", ColumnDescDef.NAME);
	/** 2. 上级部门编码 */
	public static final ColumnDesc PARENT_DEPT_CODE = new ColumnDesc("上级部门编码", ColumnDescDef.CODE);
	/** 2. 上级部门名称 */
	public static final ColumnDesc PARENT_DEPT_NAME = new ColumnDesc("上级部门名称", DEPT_NAME);

	/******************************
	 * 任务定义类 *************************************************/
	/** 1. 任务编码 */
	public static final ColumnDesc JOB_CODE = new ColumnDesc("任务编码", ColumnDescDef.CODE);
	/** 2. 任务名称 */
	public static final ColumnDesc JOB_NAME = new ColumnDesc("任务名称", ColumnDescDef.NAME);
	/** 3. 状态 */
	public static final ColumnDesc JOB_STATUS = new ColumnDesc("状态", ColumnType.STRING, "", 1, 0,
			col -> {
				// Job run state: s for not running and r for running, each with a #RRGGBB string;
				// #bebebe is also the string given to attachments in IM_MSG_TYPE.
				col.addMapValue("s", "未运行", "#bebebe");
				col.addMapValue("r", "运行中", "#5CB85C");
			});
	/** 4. 调度表达式 */
	public static final ColumnDesc JOB_CRON = new ColumnDesc("调度表达式", ColumnDescDef.NAME);
	/** 5. 任务类型 */
	public static final ColumnDesc JOB_IMPL_TYPE = new ColumnDesc("任务类型", ColumnType.STRING, "", 10,
			col -> {
				// JOB_IMPL_TYPE uses the constructor without the scale argument and a size of 10,
				// so its keys can be words; bean, four characters long, is the only implementation
				// type registered.
				col.addMapValue("bean", "bean");
			});
	/** 6. 入口 */
	public static final ColumnDesc JOB_ENTRANCE = new ColumnDesc("入口", ColumnDescDef.NAME);
	/** 7. 选项 */
	public static final ColumnDesc JOB_OPTION = new ColumnDesc("选项", ColumnDescDef.NAME);
	/** 8.执行结果 */
	public static final ColumnDesc JOB_EXCUTE_ST = new ColumnDesc("执行结果", ColumnType.STRING, "", 1, 0,
			col -> {
				// Job results distinguish three outcomes, a for full success, s for partial
				// success and e for failure, whereas UPGRADE_STATE uses e for partial success; the
				// #RRGGBB strings follow the outcome, not the letter.
				col.addMapValue("a", "全部成功", "#5CB85C");
				col.addMapValue("s", "部分成功", "#f0ad4e");
				col.addMapValue("e", "失败", "#d9534f");
			});
	/** 9.返回信息 */
	public static final ColumnDesc JOB_RESULT = new ColumnDesc("返回信息", ColumnDescDef.NAME);
	/**
	 * The node name builds on the CODE base rather than NAME, so it takes CODE's type and width
	 * instead of the one used for the name columns.
	 */
	public static final ColumnDesc NODE_NAME = new ColumnDesc("节点名称", ColumnDescDef.CODE);

	/******************************
	 * 查询设计类 *************************************************/
	/** 1. 查询编码 */
	public static final ColumnDesc UI_META_CODE = new ColumnDesc("查询编码", ColumnDescDef.CODE);
	/** 2. 查询名称 */
	public static final ColumnDesc UI_META_NAME = new ColumnDesc("查询名称", ColumnDescDef.NAME);
	/** 3. 类型 */
	public static final ColumnDesc UI_META_TYPE = new ColumnDesc("类型", ColumnType.STRING, "", 1, 0,
			col -> {
				// Only one type is registered, q for a query screen; further UI metadata types
				// would be added as more one-letter entries in this callback.
				col.addMapValue("q", "查询界面");
			});
	/** 4. 已发布 */
	public static final ColumnDesc IS_PUBLISH = new ColumnDesc("已发布", ColumnDescDef.BOOL);
	/** 5. 内容 */
	public static final ColumnDesc UI_META_DATA = new ColumnDesc("内容", ColumnDescDef.MEMO);

	/******************************
	 * 报表类 *************************************************/
	/** 1. 报表编码 */
	public static final ColumnDesc REPORT_CODE = new ColumnDesc("报表编码", ColumnDescDef.CODE);
	/** 2. 报表名称 */
	public static final ColumnDesc REPORT_NAME = new ColumnDesc("报表名称", ColumnDescDef.NAME);
	/** 3. 报表类型 */
	public static final ColumnDesc REPORT_TYPE = new ColumnDesc("报表类型", ColumnType.STRING, "", 1, 0,
			col -> {
				// Report kinds: g for list reports, d for detail reports and o for any other
				// report.
				col.addMapValue("g", "列表报表");
				col.addMapValue("d", "详细报表");
				col.addMapValue("o", "其他报表");
			});
	/** 4. 内容 */
	public static final ColumnDesc REPORT_DATA = new ColumnDesc("报表内容", ColumnDescDef.BINARY);

	/******************************
	 * 锁类 *************************************************/
	/** 1. 锁编码 */
	public static final ColumnDesc LOCK_CODE = new ColumnDesc("锁编码", ColumnDescDef.CODE);
	/** 2. 访问次数 */
	public static final ColumnDesc ACCESS_COUNT = new ColumnDesc("访问次数", ColumnDescDef.INT64);
	/** 3. 最后访问时间 */
	public static final ColumnDesc LAST_ACCESS_TIME = new ColumnDesc("最后访问时间", ColumnDescDef.DATE);

	/******************************
	 * 升级包类 *************************************************/
	/** 升级包编码 */
	public static final ColumnDesc UP_PACK_CODE = new ColumnDesc("升级包编码", ColumnDescDef.CODE);
	/** 升级包名称 */
	public static final ColumnDesc UP_PACK_NAME = new ColumnDesc("升级包名称", ColumnDescDef.NAME);
	/** 上传时间 */
	public static final ColumnDesc UPLOAD_DATE = new ColumnDesc("上传时间", ColumnDescDef.DATE);
	/** 升级包类型 */
	public static final ColumnDesc UP_PROJECT_TYPE = new ColumnDesc("升级包类型", ColumnDescDef.CODE, col -> {
		// Package types use the full project name as both key and caption, which is why this
		// column builds on ColumnDescDef.CODE rather than a one-character string; ims-server and
		// ims-client, the longest keys, have 10 characters each.
		col.addMapValue("ims-server", "ims-server");
		col.addMapValue("ims-client", "ims-client");
		col.addMapValue("ims-pda", "ims-pda");
	});

	/** APK版本 */
	public static final ColumnDesc APK_VERSION = new ColumnDesc("APK版本", ColumnDescDef.CODE);
	/** 文件名称 */
	public static final ColumnDesc FILE_NAME = new ColumnDesc("文件名称", ColumnDescDef.NAME);
	/** 文件大小 */
	public static final ColumnDesc FILE_SIZE = new ColumnDesc("文件大小", ColumnDescDef.INT);
	/** 修改时间 */
	public static final ColumnDesc FILE_TIME = new ColumnDesc("修改时间", ColumnDescDef.DATE);

	/** 信息 */
	public static final ColumnDesc INFO_DATA = new ColumnDesc("类型", ColumnDescDef.MEMO);
	/** 变更明细 */
	public static final ColumnDesc CHANGE_LOG = new ColumnDesc("升级说明", ColumnDescDef.MEMO);

	/** 版本编号 */
	public static final ColumnDesc VERSION_NO = new ColumnDesc("版本编号", ColumnDescDef.CODE);
	/** 发布时间 */
	public static final ColumnDesc VERSION_DATE = new ColumnDesc("发布时间", ColumnDescDef.DATE);
	/** 版本类型 */
	public static final ColumnDesc VERSION_TYPE = new ColumnDesc("版本类型", ColumnDescDef.CODE, col -> {
		// Version type keys are single letters, p for a platform release and c for a project
		// release, yet this column still takes its type and width from CODE.
		col.addMapValue("p", "平台版本");
		col.addMapValue("c", "项目版本");
	});
	/** 升级清单 */
	public static final ColumnDesc VERSION_LIST = new ColumnDesc("升级清单", ColumnDescDef.MEMO);

	/** 消息编码 */
	public static final ColumnDesc IM_MSG_CODE = new ColumnDesc("消息编码", ColumnDescDef.CODE);
	/** 消息时间 */
	public static final ColumnDesc IM_MSG_TIME = new ColumnDesc("消息时间", ColumnDescDef.DATE);
	/** 消息分类 */
	public static final ColumnDesc IM_MSG_TYPE = new ColumnDesc("消息分类", ColumnType.STRING, "", 1, 0,
			col -> {
				// Message kinds: s for text and a for an attachment; only the attachment entry
				// passes a #RRGGBB string, so the third argument of addMapValue is optional per
				// entry.
				col.addMapValue("s", "文本");
				col.addMapValue("a", "附件", "#bebebe");
			});
	/** 内容 */
	public static final ColumnDesc IM_MSG_TEXT = new ColumnDesc("消息内容", ColumnDescDef.STR_MAX);
	/** 附件大小 */
	public static final ColumnDesc IM_MSG_SIZE = new ColumnDesc("附件大小", ColumnDescDef.INT);
	/** 发送人编码 */
	public static final ColumnDesc IM_FROM_USER_CODE = new ColumnDesc("发送人编码", ColumnDescDef.CODE);
	/** 发送人名称 */
	public static final ColumnDesc IM_FROM_USER_NAME = new ColumnDesc("发送人名称", ColumnDescDef.NAME);
	/** 自发送 */
	public static final ColumnDesc IM_IS_ONE_SELF = new ColumnDesc("自发送", ColumnDescDef.BOOL);

	/** 接收人编码 */
	public static final ColumnDesc IM_TO_USER_CODE = new ColumnDesc("接收人编码", ColumnDescDef.CODE);
	/** 接收人名称 */
	public static final ColumnDesc IM_TO_USER_NAME = new ColumnDesc("接收人名称", ColumnDescDef.NAME);

	/** 消息数量 */
	public static final ColumnDesc IM_MSG_COUNT = new ColumnDesc("消息数量", ColumnDescDef.INT64);
	/** 未读数量 */
	public static final ColumnDesc IM_UN_READ_COUNT = new ColumnDesc("未读数量", ColumnDescDef.INT64);
	/** 删除 */
	public static final ColumnDesc IM_IS_DEL = new ColumnDesc("已删除", ColumnDescDef.BOOL);

	/** 顺序编码 */
	public static final ColumnDesc IM_MSG_STAT_CODE = new ColumnDesc("顺序编码", ColumnDescDef.CODE);
	/** 群组编码分类 */
	public static final ColumnDesc IM_GROUP_CODE = new ColumnDesc("群组编码", ColumnDescDef.CODE);
	/** 群组名称分类 */
	public static final ColumnDesc IM_GROUP_NAME = new ColumnDesc("群组名称", ColumnDescDef.NAME);

	/******************************
	 * 大屏类 *************************************************/
	/** 1. 看板编码 */
	public static final ColumnDesc BI_META_CODE = new ColumnDesc("看板编码", ColumnDescDef.CODE);
	/** 2. 看板名称 */
	public static final ColumnDesc BI_META_NAME = new ColumnDesc("看板名称", ColumnDescDef.NAME);
	/** 3. 匿名访问 */
	public static final ColumnDesc IS_ANONYMOUS = new ColumnDesc("匿名访问", ColumnDescDef.BOOL);
	/** 4. 内容 */
	public static final ColumnDesc BI_META_DATA = new ColumnDesc("内容", ColumnDescDef.MEMO);
	/** 5. 签名 */
	public static final ColumnDesc BI_META_SIG = new ColumnDesc("签名", ColumnDescDef.CODE);

	/******************************
	 * 查询类 *************************************************/
	/** 1. 签名 */
	public static final ColumnDesc UI_META_SIG = new ColumnDesc("签名", ColumnDescDef.CODE);

}
