package com.renvevex.ims.fa.core.dao.util;

/**
 * Plain string constants, not an enum, so other strings also compile. Compare them with equals.
 */
public class SelectModel {
    /**
     * Только метаданные.
     */
    public static final String METADATA = "metadata";
    /**
     * Только данные (и связанные таблицы).
     */
    public static final String MAINLIST = "mainlist";
    /**
     * Полный формат с метаданными.
     */
    public static final String COMPLETE = "complete";
}
