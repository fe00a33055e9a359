/*
 * Base for exception-handling jobs: subclasses implement excute to do the work and getExceCode to
 * supply their exception code. The helpers here let them list the orgs where that code is valid
 * and send IoT stop or start commands through IotExceHandleManageService. They also record job
 * errors through checkHelper.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 异常实现类
 */
public abstract class BaseExcService extends BaseService {

    /**
     * Created with getClass so log lines carry the concrete subclass name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public abstract DataRow excute();

    protected abstract String getExceCode();

    /**
     * 功能描述:获取需要处理异常工厂
     *
     * @param params 特殊参数
     * @return 返回值
     */
    protected DataTable getOrgTalbe(final DataRow params) {
        //校验参数
        checkHelper.checkParams(params, "exce_code", 3L);

        // A fresh row holds only the bind values, so other keys in params cannot leak into the
        // query; rows whose org_code is '.' are excluded, and only rows with is_valid 'y' are
        // returned, each holding just org_code.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("exce_code",params.getString("exce_code"));
        dataRow.setString("org_code", ".");
        dataRow.setString("is_valid", "y");
        String sql = "select org_code from bs_exce\n" +
                "where org_code<>:org_code and exce_code=:exce_code and is_valid=:is_valid";
        DataTable data = masterDaoHelper.select(sql, dataRow);
        return data;
    }

    @Autowired
    protected IotExceHandleManageService iotExceHandleManageService;

    /**
     * 下发IOT停机
     *
     * @param excRow
     */
    protected void addExcSendStopIot(final DataRow excRow) {
        // The stop command carries the subclass's exception code, and the exception row's doc_code
        // is sent under the key mo_code.
        DataRow params = DataRowImpl.create();
        params.setObject("org_code", excRow.getString("org_code"));
        params.setObject("exce_hand_inc", excRow.getObject("exce_hand_inc"));
        params.setObject("exce_code", getExceCode());
        params.setObject("mo_code", excRow.getString("doc_code"));
        params.setObject("dev_code", excRow.getString("dev_code"));
        iotExceHandleManageService.sendStopCommandByExce(params);
    }

    protected void removeExcSendStartIot(final DataRow dataRow) {
        // Unlike the stop command, this sends no exce_code or dev_code, only org_code,
        // exce_hand_inc and doc_code as mo_code.
        DataRow params = DataRowImpl.create();
        params.setObject("org_code", dataRow.getString("org_code"));
        params.setObject("exce_hand_inc", dataRow.getObject("exce_hand_inc"));
        params.setObject("mo_code", dataRow.getObject("doc_code"));
        iotExceHandleManageService.sendStartCommandByExce(params);
    }

    /**
     * 功能描述:记录事务运行错误日志
     *
     * @param result 结果集
     * @param ex     异常
     */
    protected void addException(final DataRow result, final Exception ex) {
        // Delegates to checkHelper, passing the job's result row together with the exception.
        checkHelper.addJobException(result, ex);
    }
}
