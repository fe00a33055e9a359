/*
 * Collects the paging, ordering and mode settings of a query together with an ordered list of
 * condition groups, and renders those groups three ways: a parenthesised WHERE fragment
 * (whereSql), a row of numbered parameter values (getParams) and a map from column code to SQL
 * (getConditionSql). Each rendering walks the groups in list order with a placeholder counter
 * starting at 1, so the group order fixes the numbering. Getters replace unset or negative values
 * with defaults, and both add methods skip entries already in their list.
 */
package com.renvevex.ims.fa.core.dao;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.ConditionMapDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 查询参数对象
 */
public class SelectParams {

    /**
     * 默认每页记录数
     */
    public static final int DEFAULT_PAGE_SIZE = 50;

    /**
     * 功能id用于标记不查询数据
     */
    public static final String NOT_QUERY_MAIN_DATA = "_not_query_main_data_";

    /**
     * 需要第几页的数据列表了（从1开始）
     */
    private int pageNo = 1;

    /**
     * 每页显示多少条记录
     */
    private int pageSize = DEFAULT_PAGE_SIZE;

    /**
     * 排序规则
     */
    private String orderBy = "";
    /**
     * 查询模式
     */
    @SuppressWarnings("javadoc")
    private String selectModel = "mainlist";

    /**
     * 是否返回记录总数（y[默认]:返回，n:不返回）
     */
    @SuppressWarnings("javadoc")
    private String includeTotal = "n";

    /**
     * 功能号
     */
    private String menuCode = "";

    /**
     * 模块号
     */
    private String modelCode = "";

    /**
     * 是否启用ColumnMap
     */
    private String enableColumnMap = "n";

    /**
     * 组成条件的多个条件组列表
     */
    private final Collection<ConditionGroup> conditionGroups = new ArrayList<>(16);

    /**
     * 组装的多个model对应的pageConfig列表
     */
    private final Collection<PageConfig> pageConfigs = new ArrayList<>(16);

    /**
     * 扩展属性
     */
    @JsonProperty
    private final Params ext = Params.create();;

    /**
     * 需要第几页的数据列表了（从1开始）
     * @return 需要第几页的数据列表了（从1开始）
     */
    public int getPageNo() {
        // A negative page number reads back as 0, e.g. setPageNo(-3) gives 0; zero itself passes
        // through unchanged.
        return this.pageNo >= 0 ? this.pageNo : 0;
    }

    /**
     * 需要第几页的数据列表了（从1开始）
     * @param pageNo 需要第几页的数据列表了（从1开始）
     */
    public void setPageNo(final int pageNo) {
        this.pageNo = pageNo;
    }

    /**
     * 每页显示多少条记录
     * @return 每页显示多少条记录
     */
    public int getPageSize() {
        // Same clamping as getPageNo: a negative size reads as 0.
        return this.pageSize >= 0 ? this.pageSize : 0;
    }

    /**
     * 每页显示多少条记录
     * @param pageSize 每页显示多少条记录
     */
    public void setPageSize(final int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * 是否返回记录总数（y[默认]:返回，n:不返回）
     * @return 是否返回记录总数（y[默认]:返回，n:不返回）
     */
    public String getIncludeTotal() {
        // The field starts as "n", but null or empty reads as "y", so setIncludeTotal(null) turns
        // totals on.
        return StringUtils.isNotEmpty(this.includeTotal) ? this.includeTotal : "y";
    }

    /**
     * 是否返回记录总数（y[默认]:返回，n:不返回）
     * @param includeTotal 是否返回记录总数（y[默认]:返回，n:不返回）
     */
    public void setIncludeTotal(final String includeTotal) {
        this.includeTotal = includeTotal;
    }

    /**
     * 功能号
     * @return 功能号
     */
    public String getMenuCode() {
        // Null reads as "", whereas getModelCode returns its field as is and can give null.
        return this.menuCode != null ? this.menuCode : "";
    }

    /**
     * 功能号
     * @param menuCode 功能号
     */
    public void setMenuCode(final String menuCode) {
        this.menuCode = menuCode;
    }

    /**
     * 模块号
     * @return 模块号
     */
    public String getModelCode() {
        return this.modelCode;
    }

    /**
     * 模块号
     * @param modelCode 模块号
     */
    public void setModelCode(final String modelCode) {
        this.modelCode = modelCode;
    }

    /**
     * 排序规则
     * @return 排序规则
     */
    public String getOrderBy() {
        return this.orderBy != null ? this.orderBy : "";
    }

    /**
     * 排序规则
     * @param orderBy 排序规则
     */
    public void setOrderBy(final String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * 查询模式
     * @return 查询模式
     */
    public String getSelectModel() {
        // Null or empty reads as "mainlist", which is also the start value; getConditionSql
        // branches on this result.
        return StringUtils.isNotEmpty(this.selectModel) ? this.selectModel : "mainlist";
    }

    /**
     * @param selectModel 查询模式
     */
    public void setSelectModel(final String selectModel) {
        this.selectModel = selectModel;
    }

    /**
     * 获取是否启用ColumnMap
     * @return 是否启用ColumnMap
     */
    public String getEnableColumnMap() {
        return this.enableColumnMap;
    }

    /**
     * 设置是否启用ColumnMap
     * @param enableColumnMap 是否启用ColumnMap
     */
    public void setEnableColumnMap(final String enableColumnMap) {
        this.enableColumnMap = enableColumnMap;
    }

    /**
     * 取得组成条件的多个条件组列表
     * @return 组成条件的多个条件组列表
     */
    public Collection<ConditionGroup> getConditionGroups() {
        // Returns the live list, so groups added through it bypass the duplicate check in add.
        return this.conditionGroups;
    }

    /**
     * 添加条件组成条件的多个条件组列表
     * @param group 条件组成条件的多个条件组列表
     */
    public void add(final ConditionGroup group) {
        // contains relies on ConditionGroup equality, so adding a group that is present already,
        // or equal to one that is, does nothing and keeps the first one's place.
        if (!this.conditionGroups.contains(group)) {
            this.conditionGroups.add(group);
        }
    }

    /**
     * 添加条件组成条件的多个条件组列表
     * @return 条件组
     */
    public ConditionGroup add() {
        // Registers the new empty group before returning it, so conditions the caller adds to it
        // later are part of this query.
        ConditionGroup result = new ConditionGroup();
        add(result);
        return result;
    }

    /**
     * 删除条件组成条件的多个条件组列表
     * @param group 条件组
     */
    public void remove(final ConditionGroup group) {
        this.conditionGroups.remove(group);
    }

    /**
     * 多个model对应的pageConfig列表
     * @return 多个model对应的pageConfig列表
     */
    public Collection<PageConfig> getPageConfigs() {
        return this.pageConfigs;
    }

    /**
     * 添加指定model的pageConfig
     * @param pageConfig 页面配置
     */
    public void addPageConfig(final PageConfig pageConfig) {
        if (!this.pageConfigs.contains(pageConfig)) {
            this.pageConfigs.add(pageConfig);
        }
    }

    /**
     * 删除指定的pageConfig
     * @param pageConfig 页面配置
     */
    public void removePageConfig(final PageConfig pageConfig) {
        this.pageConfigs.remove(pageConfig);
    }

    /**
     * 取得指定model的pageConfig
     * @param modelCode 模块号
     * @return 指定model的pageConfig
     */
    public PageConfig getPageConfig(final String modelCode) {
        PageConfig result = null;

        // Linear scan returning the first config whose model code matches, or null when none does;
        // Objects.equals lets a null argument match a config with a null model code.
        for (PageConfig config : this.pageConfigs) {
            if (Objects.equals(config.getModelCode(), modelCode)) {
                result = config;
                break;
            }
        }

        return result;
    }

    /**
     * 清空全部参数
     */
    public void clear() {
        // Only the two lists are emptied; paging, ordering, the code fields and ext keep their
        // values.
        this.conditionGroups.clear();
        this.pageConfigs.clear();
    }

    /**
     * where语句
     * @param databaseType 数据库类型
     * @param conditionMapList 条件映射列表
     * @return where语句
     */
    public String whereSql(final DatabaseType databaseType, final Collection<ConditionMapDto> conditionMapList) {
        StringBuilder stringBuilder = new StringBuilder();

        // 增加括号
        if (this.conditionGroups.size() > 0) {
            // The parenthesis is opened whenever any group exists, even if every group is skipped
            // later; the length check at the end drops such an empty "()".
            stringBuilder.append("(");
        }

        // index counts groups that produced SQL, included or not; currentIndex is the next
        // placeholder number.
        int index = 0;
        int currentIndex = 1;
        // 有效index
        int validIndex = 0;
        // First pass: validIndex becomes the 1-based position of the first group not excluded by
        // conditionMapList, or the group count if all are excluded; e.g. A excluded, then B and C
        // included, gives validIndex 2.
        for (ConditionGroup conditionGroup : conditionGroups) {
            // A group is judged by the column code of one of its conditions, taken with
            // CoreUtils.getAnyOne; a null or empty list excludes nothing.
            boolean needAdd = conditionMapList == null
                    || !conditionMapList.stream()
                        .anyMatch(x -> x.getColumnCode().equals(CoreUtils.getAnyOne(conditionGroup.getConditions()).getColumnCode()));
            validIndex++;
            if (needAdd) {
                break;
            }
        }

        for (ConditionGroup conditionGroup : conditionGroups) {
            // 有效条件需要增加
            boolean needAdd = conditionMapList == null
                    || !conditionMapList.stream()
                        .anyMatch(x -> x.getColumnCode().equals(CoreUtils.getAnyOne(conditionGroup.getConditions()).getColumnCode()));
            // 增加链接符
            if (needAdd && (index >= validIndex)) {
                // With A, B, C as above, B sees index 1 and gets no link operator while C sees
                // index 2 and gets one, giving "(" + B + newline + C's operator + " " + C + ")".
                stringBuilder.append("\n" + conditionGroup.getLinkOperator() + " ");
            }

            // 组成sql
            String whereSql = conditionGroup.whereSql(currentIndex, databaseType);
            if (StringUtils.isNotEmpty(whereSql)) {
                if (needAdd) {
                    stringBuilder.append(whereSql);
                }

                // currentIndex also moves past excluded groups, so an included group keeps the
                // placeholder numbers it would have without exclusions; groups with empty SQL move
                // neither counter.
                currentIndex += conditionGroup.useSize();

                index++;
            }
        }

        if (this.conditionGroups.size() > 0) {
            stringBuilder.append(")");
        }

        String sql = stringBuilder.toString();
        // Three characters or fewer, such as "()" when all groups were skipped or empty, becomes
        // "".
        return sql.length() > 3 ? sql : "";
    }

    /**
     * 字段参数Map value=具体值
     * @return 字段参数列表 Map value=具体值
     */
    @JsonIgnore
    public DataRow getParams() {
        DataRow result = new DataRowImpl();

        int currentIndex = 1;
        for (ConditionGroup conditionGroup : this.conditionGroups) {
            // 加入参数
            conditionGroup.fillParams(result, currentIndex);

            // Every group advances the index by its size(), whether or not it would yield SQL.
            currentIndex += conditionGroup.size();
        }

        return result;
    }

    /**
     * 获取条件查询dto（查询条件取第一个condition）
     * @param columnCode 字段号
     * @return 条件查询dto
     */
    @JsonIgnore
    public Collection<ConditionDto> getConditionDto(final String columnCode) {
        // Only the argument is lower-cased; condition codes are compared exactly, so only
        // lower-case codes match, and a null argument throws NullPointerException.
        String code = columnCode.toLowerCase();
        Collection<ConditionDto> result = new ArrayList<>(16);

        for (ConditionGroup group : this.conditionGroups) {
            for (ColumnCondition condition : group.getConditions()) {
                // Each matching condition in each group adds one dto, so one column can yield
                // several entries, or none.
                if (condition.getColumnCode().equals(code)) {
                    ConditionDto conditionDto = new ConditionDto(condition, group);
                    result.add(conditionDto);
                }
            }
        }

        return result;
    }

    /**
     * 扩展属性
     * @return 扩展属性
     */
    @JsonIgnore
    public Params getExt() {
        // Returns the field's own instance, so changes made through it stay on this object.
        return ext;
    }

    /**
     * 字段匹配sql
     * @param databaseType 数据库类型
     * @return 字段匹配sql
     */
    @JsonIgnore
    public DataRow getConditionSql(final DatabaseType databaseType) {
        DataRow result = new DataRowImpl();

        int currentIndex = 1;
        // In these two modes each group with SQL becomes one entry keyed by one of its conditions'
        // codes; a later group with the same key replaces an earlier one.
        if ("mainlist".equals(getSelectModel()) || "complete".equals(getSelectModel())) {
            for (ConditionGroup conditionGroup : this.conditionGroups) {
                String whereSql = conditionGroup.whereSql(currentIndex, databaseType);

                if (StringUtils.isNotEmpty(whereSql)) {
                    result.setString(CoreUtils.getAnyOne(conditionGroup.getConditions()).getColumnCode(), whereSql);

                    currentIndex += conditionGroup.useSize();
                }
            }
        } else {
            // In any other mode every condition gets its own entry and placeholder number,
            // advancing by one per condition.
            for (ConditionGroup groups : this.conditionGroups) {
                for (ColumnCondition condition : groups.getConditions()) {
                    // setString goes through DataRowImpl.put, so the key is lower-cased and an
                    // empty SQL string is stored as null.
                    result.setString(condition.getColumnCode(), condition.whereSql(currentIndex, databaseType));
                    currentIndex++;
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // Multi-line reflection dump of all fields, including both lists and ext.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
