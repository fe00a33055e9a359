package com.renvevex.ims.fa.core.dbinit.util;

/**
 * 字段类型描述
 */
public class ColumnTypeDesc {

    /** 编码 */
    public static final String CODE = "code";

    /** 名称 */
    public static final String NAME = "name";

    /** 是否，状态是否为(y/n) */
    public static final String BOOL = "bool";

    /** 备注 */
    public static final String REMARK = "remark";

    /** 最大长度字符串 */
    public static final String STR_MAX = "str_max";

    /** 长字符串，用来做备注等长字符串定义 */
    public static final String MEMO = "memo";

    /** 二进制，用来存放二进制内容（图片等） */
    public static final String BINARY = "binary";

    /** 资源编码 */
    public static final String MESSAGE_KEY = "message_key";

    /** 日期 */
    public static final String DATE = "date";

    /** 状态 */
    public static final String STAT = "stat";

    /** 整数 */
    public static final String INT = "int";

    /** 长整数 */
    public static final String INT64 = "int64";

    /** 数量 */
    public static final String QTY = "qty";

    /** 金额 */
    public static final String AMOUNT = "amount";

    /** 其他 */
    public static final String OTHER = "";

}
