package com.renvevex.ims.fa.core.dbinit.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 字段值映射
 */
public class ColumnMapDef {

    /** 是否类型声明 */
    public static final ColumnMapDef BOOL = new BoolColumnMapDef();

    /** 值 */
    private Collection<ColumnMapDto> values = new ArrayList<>();

    /**
     * 添加列映射
     *
     * @param columnMapDto 列映射
     * @return 返回添加的列映射
     */
    public ColumnMapDto add(final ColumnMapDto columnMapDto) {
        // Values keep insertion order and duplicates are not rejected. The dto is returned so the
        // caller can set further fields, as BoolColumnMapDef does.
        this.values.add(columnMapDto);
        return columnMapDto;
    }

    /**
     * 添加列映射
     *
     * @param columnValue     字段值
     * @param columnValueName 字段值名称
     * @param backgroundColor 背景色
     * @return 返回添加的列映射
     */
    public ColumnMapDto add(final String columnValue, final String columnValueName, final String backgroundColor) {
        return this.add(new ColumnMapDto(columnValue, columnValueName, backgroundColor));
    }

    /**
     * 获取值
     *
     * @return 值
     */
    public Collection<ColumnMapDto> getValues() {
        return values;
    }

    /** "是" "否"类型 */
    private static class BoolColumnMapDef extends ColumnMapDef {

        /** 构造 */
        public BoolColumnMapDef() {
            // BOOL is one shared static instance. Anything added to it later through add or
            // getValues reaches every column mapped from it afterwards.
            ColumnMapDto columnMapDto = this.add("y", "是", "#5CB85C");
            columnMapDto.setColumnValuekey("is_valid.y");
            columnMapDto = this.add("n", "否", "#bebebe");
            columnMapDto.setColumnValuekey("is_valid.n");
        }
    }
}
