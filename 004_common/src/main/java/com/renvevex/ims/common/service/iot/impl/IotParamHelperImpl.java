/*
 * Serves IoT parameter values from an in-memory map that one query of iot_param fills on first
 * use. getString loads the map lazily under double-checked locking. reset only clears the loaded
 * flag, so the next getString call rebuilds the map. The volatile flag and the volatile map
 * reference let readers skip the lock once loading has finished.
 */
package com.renvevex.ims.common.service.iot.impl;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.iot.util.IotParamHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class IotParamHelperImpl implements IotParamHelper {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * 系统参数缓存
     */
    private volatile Map<String, String> values = new ConcurrentHashMap<>();

    /**
     * 参数是否已加载
     */
    private volatile boolean paramLoaded = false;

    /**
     * DAO对象
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Autowired
    private MessageHelper messageHelper;


    /**
     * Returns the value of the given IoT parameter, loading all parameters from the database on first use.
     */
    @Override
    public String getString(final String paramCode) throws SystemException {
        if (!paramLoaded) {
            synchronized (this) {
                if (!paramLoaded) {
                    String sql = "select iot_param_code,param_value from iot_param";
                    logger.info(sql);
                    // Rows go into a fresh map that replaces values only after the whole table is
                    // read, so concurrent readers see either the old map or the complete new one,
                    // never a half-filled one.
                    final Map<String, String> loaded = new ConcurrentHashMap<>();
                    DataRow params = DataRowImpl.create();
                    //load from database
                    final DataTable dataTable = masterDaoHelper.select(sql, params);
                    dataTable.forEach(dataRow -> {
                        loaded.put(dataRow.getString("iot_param_code"), dataRow.getString("param_value"));
                    });
                    values = loaded;

                    // The flag is set after the swap, so a thread that reads true through this
                    // volatile write also sees the new map reference.
                    paramLoaded = true;
                }
            }
        }
        // An unknown code raises SystemException with the formatted common.parameter.undefined
        // message rather than returning null.
        if (!values.containsKey(paramCode)) {
            throw new SystemException(messageHelper.getAsFormat("common.parameter.undefined", paramCode));
        }

        String value = values.get(paramCode);
        return value != null ? value : "";
    }

    /**
     * 重置参数信息
     */
    @Override
    public void reset() {
        // Only the flag is cleared. The next getString call loads a new map and then swaps it in.
        paramLoaded = false;
    }
}
