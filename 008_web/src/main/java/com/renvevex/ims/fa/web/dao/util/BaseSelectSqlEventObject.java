package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * 基准 SELECT SQL 事件对象
 *
 */
public class BaseSelectSqlEventObject
{
    /**
     * 数据模型
     */
    private final AbstractModel dataModel;
    
    /**
     * Web 数据模型拦截器
     */
    private final WebDataModelIntercept intercept;
    
    /**
     * 选择参数
     */
    private final SelectParams selectParams;
    
    /**
     * 父行
     */
    private final DataRow parentRow;
    
    /**
     * 固定参数
     */
    private final DataRow fixedParams;
    
    /**
     * 构造函数
     * 
     * @param dataModel
     *            数据模型
     * @param intercept
     *            Web 数据模型拦截器
     * @param selectParams
     *            选择参数
     * @param parentRow
     *            父行
     * @param fixedParams
     *            固定参数
     */
    public BaseSelectSqlEventObject(final AbstractModel dataModel, final WebDataModelIntercept intercept, final SelectParams selectParams, final DataRow parentRow, final DataRow fixedParams)
    {
        // References are stored as given and never reassigned, so every getter returns the
        // constructor's argument. Any argument may be null.
        this.dataModel = dataModel;
        this.intercept = intercept;
        this.selectParams = selectParams;
        this.parentRow = parentRow;
        this.fixedParams = fixedParams;
    }
    
    /**
     * 构造函数
     * 
     * @param selectParams
     *            选择参数
     * @param parentRow
     *            父行
     * @param fixedParams
     *            固定参数
     */
    public BaseSelectSqlEventObject(final SelectParams selectParams, final DataRow parentRow, final DataRow fixedParams)
    {
        // With no model or intercept, AbstractModel.getBaseSelectSql skips the intercept
        // customisation for this event. Only the model SQL and the provider SQL apply.
        this(null, null, selectParams, parentRow, fixedParams);
    }
    
    /**
     * 获取数据模型
     * 
     * @return 数据模型
     */
    public AbstractModel getDataModel()
    {
        return dataModel;
    }
    
    /**
     * 获取 Web 数据模型拦截器
     * 
     * @return Web 数据模型拦截器
     */
    public WebDataModelIntercept getIntercept()
    {
        return intercept;
    }
    
    /**
     * 获取选择参数
     * 
     * @return 选择参数
     */
    public SelectParams getSelectParams()
    {
        return selectParams;
    }
    
    /**
     * 获取父行
     * 
     * @return 父行
     */
    public DataRow getParentRow()
    {
        return parentRow;
    }
    
    /**
     * 获取固定参数
     * 
     * @return 固定参数
     */
    public DataRow getFixedParams()
    {
        return fixedParams;
    }
}
