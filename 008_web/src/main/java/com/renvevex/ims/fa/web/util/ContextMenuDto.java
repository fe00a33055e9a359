/*
 * Immutable description of a context menu entry, made of its code and two flags. The shorter
 * constructors default missing flags to true: the one-argument form marks the entry preset and
 * valid, and the two-argument form marks it valid.
 */
package com.renvevex.ims.fa.web.util;

/**
上下文菜单描述
 */
public class ContextMenuDto {
    private final String ctMenuCode;
    private final boolean isPreset;
    private final boolean isValid;

    public ContextMenuDto(final String ctMenuCode, final boolean isPreset, final boolean isValid) {
        this.ctMenuCode = ctMenuCode;
        this.isPreset = isPreset;
        this.isValid = isValid;
    }

    public ContextMenuDto(final String ctMenuCode, final boolean isPreset) {
        this(ctMenuCode, isPreset, true);
    }

    public ContextMenuDto(final String ctMenuCode) {
        this(ctMenuCode, true, true);
    }

    public String getCtMenuCode() {
        return ctMenuCode;
    }

    public boolean isPreset() {
        return isPreset;
    }

    public boolean isValid() {
        return isValid;
    }
}
