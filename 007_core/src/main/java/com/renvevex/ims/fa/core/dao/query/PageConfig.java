/*
 * Holds the paging and ordering settings for a query: page number, page size, sort text, model
 * code, whether to include a total count, and a row of parent data. The getters clamp or default
 * the stored values, so callers always see non-negative sizes and non-null model codes. The parent
 * row is created once and has no setter, so callers fill the instance returned by getParentRow.
 */
package com.renvevex.ims.fa.core.dao.query;

import com.renvevex.ims.fa.core.dao.Params;

import org.apache.commons.lang3.StringUtils;

/**
 * 项目ims-parent 分页配置
 */
public class PageConfig {

    /**
     * 关联的行
     */
    private final Params parentRow;//主表的Row
    /**
     * 模型编码
     */
    private String modelCode = "";
    /**
     * 分页页号
     */
    private int pageNo = 1;
    /**
     * 页面大小
     */
    private int pageSize = 50;//页面大小
    /**
     * 查询结果中是否包括总记录数
     */
    private String includeTotal = "n";
    /**
     * 排序字段
     */
    private String orderBy = "";

    public PageConfig() {
        // The parent row always exists, so getParentRow never returns null.
        parentRow = new Params();
    }

    public int getPageNo() {
        // A negative page number is reported as 0; the default is 1.
        return pageNo >= 0 ? pageNo : 0;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        // A negative size is reported as 0; the default is 50.
        return pageSize >= 0 ? pageSize : 0;
    }

    public void setPageSize(int itemSize) {
        this.pageSize = itemSize;
    }

    /**
     * @return the orderBy
     */
    public String getOrderBy() {
        return orderBy;
    }

    /**
     * @param orderBy the orderBy to set
     */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * @return the modelCode
     */
    public String getModelCode() {
        // Null is reported as an empty string.
        return modelCode != null ? modelCode : "";
    }

    /**
     * @return the includeTotal
     */
    public String getIncludeTotal() {
        // The field defaults to "n", but setting it to null or empty makes this return "y".
        return StringUtils.isNotEmpty(includeTotal) ? includeTotal : "y";
    }

    /**
     * @param includeTotal the includeTotal to set
     */
    public void setIncludeTotal(String includeTotal) {
        this.includeTotal = includeTotal;
    }

    /**
     * @param modelCode the modelCode to set
     */
    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }



    /**
     * @return 主数据
     */

    public Params getParentRow() {
        // Returns the same mutable instance on every call.
        return parentRow;
    }
}
