package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnType;

/*****************************************************
 * 模块设定的字段。
*****************************************************/
public interface ModelColumnDto {
    /**
     * 模块代码。
     * @return 模块代码
     */
    String getModelCode();

    /**
     * 字段代码。
     * @return 字段代码
     */
    String getColumnCode();

    /**
     * 字段序号。
     * @return 字段序号。
     */
    int getSeq();

    /**
     * 获得字段数据类型。
     * @return 字段数据类型
     */
    ColumnType getColumnType();

    /**
     * 字段数据类型描述。
     * @return 字段数据类型描述
     */
    String getColumnTypeDesc();

    /**
     * 字段长度。
     * @return 字段长度
     */
    int getColumnSize();

    /**
     * 字段精度。
     * @return 字段精度
     */
    int getColumnPrecision();

    /**
     * 是否关键字段。
     * @return true表示是
     */
    boolean isKey();

    /**
     * 是否必输。
     * @return true表示必输
     */
    boolean isRequired();

    /**
     * 是否只读。
     * @return true表示只读
     */
    boolean isReadonly();

    /**
     * 是否存储数据。
     * @return true表示存储数据
     */
    boolean isStore();

    /**
     * 获得默认值。
     * @return 默认值
     */
    Object getDefValue();

    /**
     * 备注。
     * @return 备注
     */
    String getRemark();
}
