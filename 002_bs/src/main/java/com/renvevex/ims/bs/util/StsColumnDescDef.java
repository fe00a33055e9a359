/*
 * Declares shared column definitions as interface constants, so each is implicitly public, static
 * and final and is inherited by implementors along with CoreColumnDescDef. Each ColumnDesc pairs a
 * display label with a base type from ColumnDescDef. Some also take a lambda that registers the
 * column's allowed values through addMapValue, and ColumnDesc decides when that lambda runs. The
 * nested class supplies integer levels for how much update logging to keep.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 定义公共字段
 *
 */
public interface StsColumnDescDef extends CoreColumnDescDef {

    /**
     * Config columns: order, code, value, value type and names in two languages.
     */
    ColumnDesc CONFIG_ORD = new ColumnDesc("顺序", ColumnDescDef.INT);
    ColumnDesc CONFIG_CODE = new ColumnDesc("参数编码", ColumnDescDef.CODE);
    ColumnDesc CONFIG_VALUE =  new ColumnDesc("参数值",  ColumnDescDef.CODE);
    /**
     * The lambda limits the value type to three codes: bool, number and string.
     */
    ColumnDesc CONFIG_VALUE_TYPE = new ColumnDesc("值类型", ColumnDescDef.CODE, (column) -> {
        column.addMapValue("bool", "布尔型");
        column.addMapValue("number", "数字型");
        column.addMapValue("string", "字符型");
    });
    ColumnDesc CONFIG_NAME_ZH = new ColumnDesc("中文名称", ColumnDescDef.NAME);
    ColumnDesc CONFIG_NAME_EN = new ColumnDesc("英文名称", ColumnDescDef.NAME);
    ColumnDesc DATA_TYPE = new ColumnDesc("数据类型", ColumnDescDef.CODE);
    ColumnDesc DATA_NAME = new ColumnDesc("数据类型名称", ColumnDescDef.NAME);
    ColumnDesc UPDATE_TIME = new ColumnDesc("最后更新时间", ColumnDescDef.DATE);
    ColumnDesc UPDATE_TIME_STAMP = new ColumnDesc("最后更新时间戳",  ColumnDescDef.CODE);
    ColumnDesc TIME_INTERVAL = new ColumnDesc("更新频率（分钟）", ColumnDescDef.AMOUNT);
    ColumnDesc INTERFACE_CODE = new ColumnDesc("接口编码", ColumnDescDef.CODE);
    ColumnDesc DOC_TYPE = new ColumnDesc("文档类型", ColumnDescDef.CODE);
    /**
     * Uses the same label and type as CONFIG_NAME_ZH, and the English-name column below matches
     * CONFIG_NAME_EN, so the label alone does not tell config and document-type columns apart.
     */
    ColumnDesc DOC_TYPE_NAME_ZH = new ColumnDesc("中文名称", ColumnDescDef.NAME);
    ColumnDesc DOC_TYPE_NAME_EN = new ColumnDesc("英文名称", ColumnDescDef.NAME);
    ColumnDesc TRADE_TYPE = new ColumnDesc("交易类型", ColumnDescDef.CODE);
    ColumnDesc DOCK_ADDR = new ColumnDesc("对接地址", ColumnDescDef.REMARK);
    ColumnDesc DATA_TABLENAME = new ColumnDesc("数据表名称", ColumnDescDef.NAME);
    /**
     * Request and response bodies use MEMO, unlike the short CODE and NAME types nearby.
     */
    ColumnDesc REQ_BODY = new ColumnDesc("请求主体", ColumnDescDef.MEMO);
    ColumnDesc RESP_BODY = new ColumnDesc("响应主体", ColumnDescDef.MEMO);
    ColumnDesc LOG_ID = new ColumnDesc("日志代码", ColumnDescDef.CODE);

    ColumnDesc DOC_NO = new ColumnDesc("文档编码",  ColumnDescDef.CODE);

    ColumnDesc COMPUTER_IP = new ColumnDesc("IP地址",  ColumnDescDef.CODE);

    ColumnDesc USER_AGENT = new ColumnDesc("客户端",  ColumnDescDef.CODE);

    /**
     * Each entry-mode option uses the same text for its code and its display name.
     */
    ColumnDesc ENTRY_MODE = new ColumnDesc("类型",  ColumnDescDef.CODE, (column) -> {
        column.addMapValue("webapi", "webapi");
        column.addMapValue("webservice", "webservice");
        column.addMapValue("service", "service");
    });

    ColumnDesc ACT_URL = new ColumnDesc("URL",  ColumnDescDef.NAME);

    /**
     * Registers 0, 1 and 2 through the int overload, with display names for success, partial
     * success and failure.
     */
    ColumnDesc RESP_RESULT = new ColumnDesc("执行结果",  ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "成功");
        column.addMapValue(1, "部分成功");
        column.addMapValue(2, "失败");
    });

    /**
     * 系统合并规则
     */
    ColumnDesc MERGE_RULE_CODE = new ColumnDesc("规则编码", ColumnDescDef.CODE);
    /**
     * The merge-rule columns store the column list as STR_MAX, so one value can hold several
     * names.
     */
    ColumnDesc MERGE_RULE_NAME = new ColumnDesc("规则名称", ColumnDescDef.NAME);
    ColumnDesc MERGE_COLUMNS = new ColumnDesc("列名", ColumnDescDef.STR_MAX);
    ColumnDesc MERGE_SRC_TYPE = new ColumnDesc("类型", ColumnDescDef.CODE);
    ColumnDesc USER_PASSWORD = new ColumnDesc("密码", ColumnDescDef.NAME);

    /**
     * Nested classes in an interface are implicitly public and static. These three levels run from
     * 0 (NONE) through 1 (FAIL) to 2 (ALL).
     */
    class UpdateLogModeValue {
        public final static int NONE = 0;
        public final static int FAIL = 1;
        public final static int ALL = 2;
    }
}
