/*
 * Supplies system parameters as strings from the ims_param table, loading all rows at once on the
 * first getString after startup or a reset. The load runs under a double-checked lock on this
 * instance. It fills a fresh map and only then publishes it through the volatile field, so readers
 * see either the old full map or the new one.
 */
package com.renvevex.ims.fa.web.cache.impl;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class ParamHelperImpl implements ParamHelper {
    private final Logger logger = LoggerFactory.getLogger(ParamHelperImpl.class);
    /**
     * Volatile so that the map swapped in by a load is visible to threads reading without the
     * lock.
     */
    private volatile Map<String,String> values=new ConcurrentHashMap<>(16);
    private AtomicBoolean paramLoaded=new AtomicBoolean(false);
    @Autowired
    @Qualifier("masterJdbcTemplate")
    private NamedParameterJdbcTemplate masterJdbcTemplate;
    @Autowired
    private MessageHelper messageHelper;


    @Override
    public String getString(final String paramCode) throws SystemException {
        if (!this.paramLoaded.get()){
            synchronized (this){
                if (!this.paramLoaded.get()){
                    final String sql="select param_code,param_value from ims_param";
                    logger.info(sql);
                    final Map<String,String> loaded=new ConcurrentHashMap<>(16);
                    DataRow dataRow=DataRowImpl.create();
                    // The query has no named parameters, so an empty row map is passed; a null
                    // param_value is stored as an empty string.
                    masterJdbcTemplate.query(sql, dataRow.asMap(), (RowCallbackHandler) (ResultSet resultSet) -> {
                        loaded.put(resultSet.getString("param_code"),resultSet.getString("param_value")!=null?resultSet.getString("param_value"):"");
                    });
                    this.values=loaded;
                    this.paramLoaded.set(true);
                    logger.info("ParamHelperImpl.Load().");
                }
            }
        }
        // A code absent from the table fails with SystemException built from the
        // common.parameter.undefined message, while a defined code with a null value returns an
        // empty string.
        if (!values.containsKey(paramCode)){
            throw new SystemException(messageHelper.getAsFormat("common.parameter.undefined",paramCode));
        }
        String value =values.get(paramCode);
        return value!=null?value:"";
    }

    @Override
    public void reset() {
        // Only the flag is cleared here. The next getString reloads every parameter into a new
        // map.
        this.paramLoaded.set(false) ;
    }


}
