/*
 * Mutable carrier for one SMT API call, passed through the processor steps. The caller supplies
 * the request map, raw body and API name. addSmtIdata stores the inserted log row here, and
 * processLogic stores any exception that process threw. updateSmtIdata then reads both to record
 * the outcome. extendRow starts as an empty row rather than null, and isPlatform starts as true.
 */
package com.renvevex.ims.common.service.smt.asmmanage.core;

import com.renvevex.ims.common.service.smt.asmmanage.form.AsmBaseResponseMap;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.Map;

/**
 * SMT 业务处理参数
 */
public class SmtAsmProcessorParam
{
    /**
     * 序列编号
     */
    private static final long serialVersionUID = SmtAsmProcessorParam.class.getName().hashCode();
    /**
     * 组织代码
     */
    private String orgCode;

    /**
     * 语言代码
     */
    private String locale;

    /**
     * 接口调用数据处理数据
     */
    private Map<String, Object> asmRequestMap;

    /**
     * 接口调用响应数据
     */
    private AsmBaseResponseMap asmResponseMap;

    /**
     * 调用数据
     */
    private String requestBody;

    /**
     * 接口名
     */
    private String apiName;

    /**
     * 调用处理时产生的异常
     */
    private Exception exception;

    /**
     * 调用数据临时表对象
     */
    private DataRow smtIdataRow;

    /**
     * 接口调用扩展
     */
    private DataRow extendRow = DataRowImpl.create();

    /**
     * 修改调用数据临时表的内容
     */
    private DataRow updateIdataRow;

    /**
     * 是否使用平台数据源
     */
    private boolean isPlatform = true;

    /**
     * addSmtIdata reads the "TxnID" entry from this map, so it must be set before that call.
     */
    public Map<String, Object> getAsmRequestMap()
    {
        return asmRequestMap;
    }

    public void setAsmRequestMap(Map<String, Object> asmRequestMap)
    {
        this.asmRequestMap = asmRequestMap;
    }

    public AsmBaseResponseMap getAsmResponseMap()
    {
        return asmResponseMap;
    }

    public void setAsmResponseMap(AsmBaseResponseMap asmResponseMap)
    {
        this.asmResponseMap = asmResponseMap;
    }

    /**
     * Saved unchanged as intf_data in the smt_idata row.
     */
    public String getRequestBody()
    {
        return requestBody;
    }

    public void setRequestBody(String requestBody)
    {
        this.requestBody = requestBody;
    }

    /**
     * Saved as intf_name in the smt_idata row.
     */
    public String getApiName()
    {
        return apiName;
    }

    public void setApiName(String apiName)
    {
        this.apiName = apiName;
    }

    public Exception getException()
    {
        return exception;
    }

    /**
     * Set by processLogic when process throws. A non-null value makes updateSmtIdata record
     * err_info instead of a pass.
     */
    public void setException(Exception exception)
    {
        this.exception = exception;
    }

    public String getOrgCode()
    {
        return orgCode;
    }

    public void setOrgCode(String orgCode)
    {
        this.orgCode = orgCode;
    }

    public DataRow getSmtIdataRow()
    {
        return smtIdataRow;
    }

    /**
     * Set by addSmtIdata after the insert. updateSmtIdata hands it to refreshSmtIdata, so it must
     * be set before that call.
     */
    public void setSmtIdataRow(DataRow smtIdataRow)
    {
        this.smtIdataRow = smtIdataRow;
    }

    public String getLocale()
    {
        return locale;
    }

    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    public DataRow getExtendRow()
    {
        return extendRow;
    }

    /**
     * Replacing it can make the value null, which the default otherwise avoids.
     */
    public void setExtendRow(DataRow extendRow)
    {
        this.extendRow = extendRow;
    }

    public DataRow getUpdateIdataRow()
    {
        return updateIdataRow;
    }

    public void setUpdateIdataRow(DataRow updateIdataRow)
    {
        this.updateIdataRow = updateIdataRow;
    }

    public boolean getIsPlatform()
    {
        return isPlatform;
    }

    public void setIsPlatform(boolean isPlatform)
    {
        this.isPlatform = isPlatform;
    }
}
