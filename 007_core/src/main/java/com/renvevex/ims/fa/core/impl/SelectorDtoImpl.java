/*
 * Mutable holder for a selector definition: its code, validity, name key, the table, where clause
 * and column settings used for listing, a search column, a system code and a remark. Setters store
 * values as given and getters return them unchanged, so any field never set reads as null and
 * valid reads as false.
 */
package com.renvevex.ims.fa.core.impl;

import com.renvevex.ims.fa.core.util.SelectorDto;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class SelectorDtoImpl implements SelectorDto {

    private String selectorCode;
    /**
     * Primitive boolean, so a freshly built instance reports isValid() false until setValid(true)
     * is called.
     */
    private boolean valid;
    private String selectorNameKey;
    private String listTableName;
    private String whereSql;
    private String listColumn;
    private String listResultColumn;
    private String listColumnCfg;
    private String listSortColumn;
    private String systemCode;
    private String searchColumn;
    private String remark;

    /**
     * Leaves every String field null, so callers must fill the object through the setters before
     * use.
     */
    public SelectorDtoImpl() {
    }

    @Override
    public String getSelectorCode() {
        // Returns null when never set; unlike the user DTO's getters, there is no empty-string
        // default here.
        return this.selectorCode;
    }

    public void setSelectorCode(final String selectorCode) {
        this.selectorCode = selectorCode;
    }

    @Override
    public boolean isValid() {
        return this.valid;
    }

    public void setValid(final boolean valid) {
        this.valid = valid;
    }

    @Override
    public String getSelectorNameKey() {
        return this.selectorNameKey;
    }

    public void setSelectorNameKey(final String selectorNameKey) {
        this.selectorNameKey = selectorNameKey;
    }

    @Override
    public String getListTableName() {
        return this.listTableName;
    }

    public void setListTableName(final String listTableName) {
        this.listTableName = listTableName;
    }

    @Override
    public String getWhereSql() {
        // Returns the where clause text as stored, or null, with no trimming or defaulting.
        return this.whereSql;
    }

    public void setWhereSql(final String whereSql) {
        this.whereSql = whereSql;
    }

    @Override
    public String getListColumn() {
        return this.listColumn;
    }

    public void setListColumn(final String listColumn) {
        this.listColumn = listColumn;
    }

    @Override
    public String getListResultColumn() {
        return this.listResultColumn;
    }

    public void setListResultColumn(final String listResultColumn) {
        this.listResultColumn = listResultColumn;
    }

    @Override
    public String getListColumnCfg() {
        return this.listColumnCfg;
    }

    public void setListColumnCfg(final String listColumnCfg) {
        this.listColumnCfg = listColumnCfg;
    }

    @Override
    public String getListSortColumn() {
        return this.listSortColumn;
    }

    public void setListSortColumn(final String listSortColumn) {
        this.listSortColumn = listSortColumn;
    }

    @Override
    public String getSystemCode() {
        return this.systemCode;
    }

    public void setSystemCode(final String systemCode) {
        this.systemCode = systemCode;
    }

    @Override
    public String getRemark() {
        return this.remark;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    @Override
    public String getSearchColumn() {
        // Returns the raw field like the other getters, null included.
        return searchColumn;
    }

    public void setSearchColumn(String searchColumn) {
        this.searchColumn = searchColumn;
    }

    @Override
    public String toString() {
        // Reflection prints each field on its own line in multi-line style, so fields added later
        // appear without editing this method.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
