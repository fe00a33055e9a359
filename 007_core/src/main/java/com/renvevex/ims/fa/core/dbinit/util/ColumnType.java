package com.renvevex.ims.fa.core.dbinit.util;

/**
 * 字段类型
 */
public enum ColumnType {

    /** 字符串-string */
    STRING("string"),
    /** 数字-numeric */
    NUMERIC("numeric"),
    /** 日期-date */
    DATE("date"),
    /** 长字符串-memo */
    MEMO("memo"),
    /** 二进制-binary */
    BINARY("binary");

    /** 字段类型描述 */
    private final String desc;

    /**
     * 构造函数
     *
     * @param desc 字段类型描述
     */
    ColumnType(final String desc) {
        // desc is a lower-case label, e.g. NUMERIC has "numeric". It is separate from name(),
        // which stays upper-case.
        this.desc = desc;
    }

    /**
     * 获取字段类型描述
     *
     * @return 字段类型描述
     */
    public String getDesc() {
        return desc;
    }
}
