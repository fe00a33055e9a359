/*
 * Model whose base query, sort clause and code generation settings are held in fields.
 * baseSelectSql and orderBy each accept only one distinct non-empty value, and a conflicting
 * second set throws SystemException. This lets subclasses such as the attachment models fix their
 * query once in the constructor.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.exception.SystemException;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SubDataModel extends AbstractModel {

    // 基础查询语句
    private String baseSelectSql;
    // 排序语句
    private String orderBy;
    // 自动生成code用的列名
    private String autoIncColumnCode;
    // 自动生成code用的基数
    private Integer autoIncBaseNum = 1;

    public SubDataModel() {
    }

    public SubDataModel(final String modelCode) {
        setModelCode(modelCode);
    }

    public String getOrderBy() {
        // Null becomes an empty string, so callers can append the result to SQL without a null
        // check.
        return this.orderBy != null ? this.orderBy : "";
    }

    public void setOrderBy(final String orderBy) {
        // Once a non-empty value is stored, setting a different one throws while repeating the
        // same one passes. For example, "a asc" then "a asc" is accepted, but "a asc" then "b" or
        // null throws. A null or empty stored value can be replaced freely.
        if (StringUtils.isNotEmpty(this.orderBy)) {
            if (!Objects.equals(this.orderBy, orderBy)) {
                throw new SystemException(String.format("Duplicate setting of attribute: '%s' is not allowed.", "orderBy"));
            }
        }
        this.orderBy = orderBy;
    }

    @Override
    public String getBaseSelectSql() {
        // Without a base query, falls back to selecting all columns of getTableName() under the
        // always-false condition 1=2, which returns no rows.
        return StringUtils.isNotEmpty(this.baseSelectSql) ? this.baseSelectSql : "select * from " + getTableName() + " where (1=2)";
    }

    @Override
    public void setBaseSelectSql(final String baseSelectSql) {
        // Same one-value guard as setOrderBy: re-setting an identical statement is allowed, and a
        // different one throws.
        if (StringUtils.isNotEmpty(this.baseSelectSql)) {
            if (!Objects.equals(this.baseSelectSql, baseSelectSql)) {
                throw new SystemException(String.format("Duplicate setting of attribute: '%s' is not allowed.", "baseSelectSql"));
            }
        }
        this.baseSelectSql = baseSelectSql;
    }

    public String getAutoIncColumnCode() {
        return autoIncColumnCode;
    }

    public void setAutoIncColumnCode(final String autoIncColumnCode) {
        this.autoIncColumnCode = autoIncColumnCode;
    }

    public Integer getAutoIncBaseNum() {
        return autoIncBaseNum;
    }

    /**
     * Replaces the default of 1; null is accepted and is then returned as-is by the getter.
     */
    public void setAutoIncBaseNum(final Integer autoIncBaseNum) {
        this.autoIncBaseNum = autoIncBaseNum;
    }
}
