package com.renvevex.ims.fa.core.dao.util;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Описатель атрибутов поля
 */
public class ColumnAttribute extends Attribute {
    /** Код атрибута - размер поля. Пример: для символьного поля размер шириной 50 символов */
    public static final String ATTRIBUTE_SIZE = "size";
    /** Код атрибута - точность поля. Пример: для числового поля точность 2 - 100.00 */
    public static final String ATTRIBUTE_PRECISION = "precision";
    /** Код атрибута - наименование поля */
    public static final String ATTRIBUTE_CAPTION = "caption";

    /** Наименование поля */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String caption;

    /** Значение по умолчанию */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Object defaultValue = null;

    /** Код автоинкрементной последовательности */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String autoCode = null;

    /** Размер поля. Пример: для символьного поля размер шириной 50 символов */
    private int size = 0;

    /** Точность поля. Пример: для числового поля точность 2 - 100.00 */
    private int precision = 0;

    /**
     * Конструктор по умолчанию.
     */
    public ColumnAttribute() {
    }

    /**
     * Конструктор.
     *
     * @param columnCode  код поля
     */
    public ColumnAttribute(final String columnCode) {
        // A column made with only a code gets type "s", the same code as DataType.STRING, so it is
        // a string column.
        super(columnCode, "s");
    }

    /**
     * Конструктор.
     *
     * @param columnCode  код поля
     * @param type        тип данных
     */
    public ColumnAttribute(final String columnCode, final String type) {
        super(columnCode, type);
    }

    /**
     * Размер поля. Пример: для символьного поля размер шириной 50 символов
     *
     * @return  размер поля
     */
    public int getSize() {
        // Stays 0 until setSize is called. Being an int, it is never null, so NON_NULL never drops
        // it from JSON.
        return size;
    }

    /**
     * Размер поля. Пример: для символьного поля размер шириной 50 символов
     *
     * @param size  размер поля
     */
    public void setSize(final int size) {
        this.size = size;
    }

    /**
     * Точность поля. Пример: для числового поля точность 2 - 100.00
     *
     * @return  точность поля
     */
    public int getPrecision() {
        // Stays 0 until setPrecision is called. For example, 2 gives values like 100.00.
        return precision;
    }

    /**
     * Точность поля. Пример: для числового поля точность 2 - 100.00
     *
     * @param precision  точность поля
     */
    public void setPrecision(final int precision) {
        this.precision = precision;
    }

    /**
     * Заголовок поля.
     *
     * @return  заголовок поля
     */
    public String getCaption() {
        return caption;
    }

    /**
     * Заголовок поля.
     *
     * @param caption  заголовок поля
     */
    public void setCaption(final String caption) {
        this.caption = caption;
    }

    /**
     * Значение по умолчанию
     *
     * @return  значение по умолчанию
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Значение по умолчанию
     *
     * @param defaultValue  значение по умолчанию
     */
    public void setDefaultValue(final Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Код автоинкрементной последовательности.
     *
     * @return  код автоинкрементной последовательности
     */
    public String getAutoCode() {
        // Null unless setAutoCode was called, and then left out of JSON.
        return autoCode;
    }

    /**
     * Код автоинкрементной последовательности.
     *
     * @param autoCode  код автоинкрементной последовательности
     */
    public void setAutoCode(final String autoCode) {
        this.autoCode = autoCode;
    }

    /**
     * Narrows the return type so callers get a ColumnAttribute without a cast. The copy itself
     * comes from Attribute.clone.
     */
    @Override
    public ColumnAttribute clone() throws CloneNotSupportedException {
        return (ColumnAttribute) super.clone();
    }

    @Override
    public String toString() {
        // Reflection output lists every field, inherited ones included, one per line. Null fields
        // are printed too, unlike the NON_NULL JSON output.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
