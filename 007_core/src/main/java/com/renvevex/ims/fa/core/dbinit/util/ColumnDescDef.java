package com.renvevex.ims.fa.core.dbinit.util;

/**
 * 字段描述，用来构造字段
 * <pre>
 * 字段一般分两种：
 *  1、共用字段：在多个表中，都会存在的字段，定义为共用字段，共用字段的名称，类型，字段大小等等，都是一致的；例如状态，名称等。
 *  2、特有字段：表特有的字段，一般与KEY，外键等相关；这部分字段请直接在表内定义。
 * </pre>
 */
public class ColumnDescDef {

    /** 编码 */
    public static final ColumnDesc CODE = new ColumnDesc("编码", ColumnType.STRING, ColumnTypeDesc.CODE, 128);

    /** 名称 */
    public static final ColumnDesc NAME = new ColumnDesc("名称", ColumnType.STRING, ColumnTypeDesc.NAME, 256);

    /** 是否，状态是否为(y/n) */
    public static final ColumnDesc BOOL = new ColumnDesc("是否", ColumnType.STRING, ColumnTypeDesc.BOOL, 1, column -> column.addMapValue(ColumnMapDef.BOOL));

    /** 备注 */
    public static final ColumnDesc REMARK = new ColumnDesc("备注", ColumnType.STRING, ColumnTypeDesc.REMARK, 512);

    /** 字符串，长度为2000 */
    public static final ColumnDesc STR_MAX = new ColumnDesc("备注", ColumnType.STRING, ColumnTypeDesc.STR_MAX, 2000);

    /** 长字符串，用来做备注等长字符串定义 */
    public static final ColumnDesc MEMO = new ColumnDesc("长备注", ColumnType.MEMO, ColumnTypeDesc.MEMO, 0);

    /** 二进制，用来存放二进制内容（图片等） */
    public static final ColumnDesc BINARY = new ColumnDesc("二进制", ColumnType.BINARY, ColumnTypeDesc.BINARY, 0);

    /** 资源编码 */
    public static final ColumnDesc MESSAGE_KEY = new ColumnDesc("资源编码", ColumnType.STRING, ColumnTypeDesc.MESSAGE_KEY, 257);

    /** 日期 */
    public static final ColumnDesc DATE = new ColumnDesc("日期", ColumnType.DATE, ColumnTypeDesc.DATE, 0);

    /** 状态 */
    public static final ColumnDesc STAT = new ColumnDesc("状态", ColumnType.NUMERIC, ColumnTypeDesc.STAT, 4);

    /** 整数 */
    public static final ColumnDesc INT = new ColumnDesc("整数", ColumnType.NUMERIC, ColumnTypeDesc.INT, 10);

    /** 长整数 */
    public static final ColumnDesc INT64 = new ColumnDesc("长整数", ColumnType.NUMERIC, ColumnTypeDesc.INT64, 18);

    /** 数量 */
    public static final ColumnDesc QTY = new ColumnDesc("数量", ColumnType.NUMERIC, ColumnTypeDesc.QTY, 20, 6);

    /** 金额 */
    public static final ColumnDesc AMOUNT = new ColumnDesc("金额", ColumnType.NUMERIC, ColumnTypeDesc.AMOUNT, 20, 6);
}
