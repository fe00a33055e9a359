/*
 * Holds the definition of a data model: its code, table name, parallel tables, update WHERE
 * columns, auto-fill columns, child models and verification rules, plus optional providers for
 * default values and base SELECT SQL. The code, table name, parallel tables and update WHERE
 * columns are guarded against resetting, and breaking that rule throws SystemException. Base
 * SELECT SQL and default values are each built in layers: the model's own value comes first, then
 * its provider, then a Web interceptor, and later layers can override earlier ones. Every model
 * starts with an update verification rule on is_valid.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.ValueWrapper;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * 抽象模型
 *
 */
public abstract class AbstractModel
{
    /**
     * 属性重复设置错误
     */
    public static final String DUPLICATE_SETTING_ERROR = "Duplicate setting of attribute: '%s' is not allowed.";
    
    /**
     * 模型代码
     */
    private String modelCode;
    
    /**
     * 表名
     */
    private String tableName;
    
    /**
     * 平行表
     */
    private String[] parallelTables = null;
    
    /**
     * 子模型集合
     */
    private Collection<AbstractModel> models = new CopyOnWriteArrayList<>();
    
    /**
     * 校验规则集合
     */
    private Collection<VerificationRule> verificationRules = new CopyOnWriteArrayList<>();
    
    /**
     * 更新 WHERE 字段
     */
    private String[] updateWhereColumns = null;
    
    /**
     * 默认值提供器
     */
    private DefaultValueProvider defaultValueProvider = null;
    
    /**
     * 基准 SELECT SQL 提供器
     */
    private BaseSelectSqlProvider baseSelectSqlProvider = null;
    
    /**
     * 自动填写字段
     */
    private String[] autoFillColumns = null;
    
    /**
     * 构造函数
     */
    public AbstractModel()
    {
        // 增加有效标识的更新校验规则
        addVerificationRule(new UpdateBooleanVerificationRule("is_valid"));
    }
    
    /**
     * 获取模型代码
     * 
     * @return 模型代码
     */
    public String getModelCode()
    {
        // Null becomes an empty string, so callers and getTableName never receive null from here.
        return modelCode != null ? modelCode : "";
    }
    
    /**
     * 设置模型代码
     * 
     * @param modelCode
     *            模型代码
     */
    public void setModelCode(final String modelCode)
    {
        // A reset is allowed only while the stored code is null or empty, or when the new value is
        // equal. For example, "order" then "order" passes, while "order" then "item" throws.
        if (StringUtils.isNotEmpty(this.modelCode) && !Objects.equals(this.modelCode, modelCode))
        {
            throw new SystemException(String.format(AbstractModel.DUPLICATE_SETTING_ERROR, "modelCode: " + modelCode));
        }
        this.modelCode = modelCode;
    }
    
    /**
     * 获取表名
     * 
     * @return 表名
     */
    public String getTableName()
    {
        // A null table name falls back to the model code, so a model with code "order" and no
        // table name uses "order". An empty table name is returned as it is.
        return tableName != null ? tableName : getModelCode();
    }
    
    /**
     * 设置表名
     * 
     * @param tableName
     *            表名
     */
    public void setTableName(final String tableName)
    {
        // This follows the same rule as setModelCode: an equal value or an empty stored name
        // allows the call, anything else throws.
        if (StringUtils.isNotEmpty(this.tableName) && !Objects.equals(this.tableName, tableName))
        {
            throw new SystemException(String.format(AbstractModel.DUPLICATE_SETTING_ERROR, "tableName: " + tableName));
        }
        this.tableName = tableName;
    }
    
    /**
     * 获取平行表
     * 
     * @return 平行表
     */
    public String[] getParallelTables()
    {
        // The stored array itself is returned, so changes made by the caller are seen by the
        // model.
        return parallelTables;
    }
    
    /**
     * 设置平行表
     * 
     * @param parallelTables
     *            平行表
     */
    public void setParallelTables(final String... parallelTables)
    {
        // Any second call throws, even with equal contents. This is stricter than the string
        // setters.
        if (this.parallelTables != null)
        {
            throw new SystemException(String.format(AbstractModel.DUPLICATE_SETTING_ERROR, "parallelTables: " + parallelTables));
        }
        this.parallelTables = parallelTables;
    }
    
    /**
     * 获取更新 WHERE 字段
     * 
     * @return 更新 WHERE 字段
     */
    public String[] getUpdateWhereColumns()
    {
        return updateWhereColumns;
    }
    
    /**
     * 设置更新 WHERE 字段
     * 
     * @param updateWhereColumns
     *            更新 WHERE 字段
     */
    public void setUpdateWhereColumns(final String... updateWhereColumns)
    {
        // Like setParallelTables, this can be set only once, whatever the new value is.
        if (this.updateWhereColumns != null)
        {
            throw new SystemException(String.format(AbstractModel.DUPLICATE_SETTING_ERROR, "updateWhereColumns: " + updateWhereColumns));
        }
        this.updateWhereColumns = updateWhereColumns;
    }
    
    /**
     * 获取基准 SELECT SQL
     * 
     * @return 基准 SELECT SQL
     */
    public abstract String getBaseSelectSql();
    
    /**
     * 获取基准 SELECT SQL
     * 
     * @param eventObject
     *            事件对象
     * @return 基准 SELECT SQL
     */
    public String getBaseSelectSql(final BaseSelectSqlEventObject eventObject)
    {
        // The subclass SQL is the starting point and the fallback for both override steps below.
        String sql = getBaseSelectSql();
        if (getBaseSelectSqlProvider() != null)
        {
            // A provider, if set, replaces the subclass SQL. A null or empty result from it falls
            // back to the subclass SQL.
            sql = getBaseSelectSqlProvider().getSql(eventObject);
            if (StringUtils.isEmpty(sql))
            {
                sql = getBaseSelectSql();
            }
        }
        // 动态定制基准 SELECT SQL
        if (eventObject.getDataModel() != null && eventObject.getIntercept() != null && eventObject.getSelectParams() != null
                && "y".equals(eventObject.getSelectParams().getEnableColumnMap()))
        {
            // This step runs only when the event has a model, an interceptor and select params,
            // and enableColumnMap is exactly "y" (case-sensitive). The wrapper carries the value
            // out of the lambda, since a local variable cannot be reassigned inside it.
            ValueWrapper<String> sqlObject = new ValueWrapper<>("");
            CoreUtils.checkCustomInterfaceCall(() -> {
                String value = eventObject.getIntercept().getReportBaseSelectSql(eventObject.getDataModel(), eventObject.getSelectParams(), eventObject.getParentRow(), eventObject.getFixedParams());
                sqlObject.set(value);
            });
            // A non-empty interceptor result overrides both the provider and the subclass SQL. A
            // null or empty result keeps the earlier SQL.
            if (StringUtils.isNotEmpty(sqlObject.get()))
            {
                sql = sqlObject.get();
            }
        }
        return sql;
    }
    
    /**
     * 设置基准 SELECT SQL
     * 
     * @param baseSelectSql
     *            基准 SELECT SQL
     */
    public abstract void setBaseSelectSql(final String baseSelectSql);
    
    /**
     * 获取子模型集合
     * 
     * @return 子模型集合
     */
    public Collection<AbstractModel> getModels()
    {
        // The live collection is returned, not a copy. CopyOnWriteArrayList lets callers iterate
        // it while children are being added.
        return models;
    }
    
    /**
     * 添加子模型
     * 
     * @param model
     *            子模型
     * @return 子模型
     */
    public AbstractModel add(final AbstractModel model)
    {
        // Duplicates are detected with equals, and the argument is returned even when an equal
        // model was already there and nothing was added.
        if (!models.contains(model))
        {
            models.add(model);
        }
        // 返回子模型
        return model;
    }
    
    /**
     * 获取子模型
     * 
     * @param modelCode
     *            子模型代码
     * @return 子模型
     */
    public AbstractModel getModel(final String modelCode)
    {
        AbstractModel result = null;
        for (AbstractModel model : models)
        {
            // The first child in insertion order wins. Because getModelCode maps null to "",
            // getModel("") finds children without a code, while getModel(null) matches nothing and
            // returns null.
            if (Objects.equals(model.getModelCode(), modelCode))
            {
                result = model;
                break;
            }
        }
        return result;
    }
    
    /**
     * 添加校验规则
     * 
     * @param verificationRule
     *            校验规则
     */
    public void addVerificationRule(final VerificationRule verificationRule)
    {
        // Unlike add, this performs no duplicate check, so the same rule can be registered more
        // than once.
        verificationRules.add(verificationRule);
    }
    
    /**
     * 获取校验规则集合
     * 
     * @return 校验规则集合
     */
    public Collection<VerificationRule> getVerificationRules()
    {
        return verificationRules;
    }
    
    /**
     * 获取默认值
     * 
     * @param webDataModelIntercept
     *            Web 数据模型拦截器
     * @param modelDto
     *            模型传输对象
     * @return 默认值
     */
    public DataRow getDefaultValues(final WebDataModelIntercept webDataModelIntercept, final ModelDto modelDto)
    {
        // 默认值
        DataRow result = new DataRowImpl();
        // 模型传输对象
        if (modelDto != null)
        {
            // The DTO defaults go in first, so the provider and then the interceptor receive the
            // same row and can read or change those values.
            result.addAll(modelDto.getDefaultValues());
        }
        // 默认值提供器
        if (getDefaultValueProvider() != null)
        {
            getDefaultValueProvider().initialValue(result);
        }
        // Web 数据模型拦截器
        if (webDataModelIntercept != null)
        {
            // The interceptor is given this model and the row built so far, and it works on the
            // row in place.
            CoreUtils.checkCustomInterfaceCall(() -> webDataModelIntercept.getDefaultValues(this, result));
        }
        return result;
    }
    
    /**
     * 获取默认值提供器
     * 
     * @return 默认值提供器
     */
    public DefaultValueProvider getDefaultValueProvider()
    {
        return defaultValueProvider;
    }
    
    /**
     * 设置默认值提供器
     * 
     * @param defaultValueProvider
     *            默认值提供器
     */
    public void setDefaultValueProvider(final DefaultValueProvider defaultValueProvider)
    {
        // Unlike the code and table setters, this can be replaced or cleared at any time.
        this.defaultValueProvider = defaultValueProvider;
    }
    
    /**
     * 获取基准 SELECT SQL 提供器
     * 
     * @return 基准 SELECT SQL 提供器
     */
    public BaseSelectSqlProvider getBaseSelectSqlProvider()
    {
        return baseSelectSqlProvider;
    }
    
    /**
     * 设置基准 SELECT SQL 提供器
     * 
     * @param baseSelectSqlProvider
     *            基准 SELECT SQL 提供器
     */
    public void setBaseSelectSqlProvider(final BaseSelectSqlProvider baseSelectSqlProvider)
    {
        // The provider can be replaced or set to null at any time. With null, getBaseSelectSql
        // uses the subclass SQL directly.
        this.baseSelectSqlProvider = baseSelectSqlProvider;
    }
    
    /**
     * 获取自动填写字段
     * 
     * @return 自动填写字段
     */
    public String[] getAutoFillColumns()
    {
        return autoFillColumns;
    }
    
    /**
     * 设置自动填写字段
     * 
     * @param autoFillColumns
     *            自动填写字段
     */
    public void setAutoFillColumns(final String... autoFillColumns)
    {
        // This can be reset freely, unlike the WHERE columns and parallel tables.
        this.autoFillColumns = autoFillColumns;
    }
}
