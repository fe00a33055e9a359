/*
 * Resolves column codes and their stored values to display names, and back, in the locale of the
 * current request. Each public lookup reads the locale code from requestHelper and then calls
 * getAndLoad. getAndLoad builds one ColumnMapObject per locale with a single query joining
 * ims_column_map to the message texts, and keeps it in a concurrent map. The reset methods drop
 * one or all locales, so the next lookup for a dropped locale queries the database again.
 */
package com.renvevex.ims.fa.web.cache.impl;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.ColumnMapObject;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class LocalColumnMapHelperImpl implements ColumnMapHelper {
    private final Logger logger = LoggerFactory.getLogger(LocalColumnMapHelperImpl.class);

    /**
     * Holds one ColumnMapObject per locale code. Only getAndLoad adds entries and only the reset
     * methods remove them, so a removed locale is rebuilt from the database on its next lookup.
     */
    private Map<String, ColumnMapObject> localeMaps = new ConcurrentHashMap<>();

    @Autowired
    @Qualifier("masterJdbcTemplate")
    private NamedParameterJdbcTemplate masterJdbcTemplate;

    @Autowired
    private RequestHelper requestHelper;

    @Autowired
    private MessageHelper messageHelper;

    @Override
    public String getColumnValue(final String columnCode, final String columnValueName) {
        // The locale is resolved from the current request before the lookup, so the same column
        // code can give different names to callers in different locales.
        ColumnMapObject columnMapObject = getAndLoad(requestHelper.getLocaleCode());
        return columnMapObject.getColumnValue(CoreUtils.getColumnCode(columnCode), columnValueName);
    }

    @Override
    public String getColumnValueName(final String columnCode, final String columnValue) {
        ColumnMapObject columnMapObject = getAndLoad(requestHelper.getLocaleCode());
        return columnMapObject.getColumnValueName(CoreUtils.getColumnCode(columnCode), columnValue);
    }

    /**
     * Converts the number to its decimal text before the lookup, so 5 is looked up as "5".
     */
    public String getColumnValueName(final String columnCode, int columnValue) {
        ColumnMapObject columnMapObject = getAndLoad(requestHelper.getLocaleCode());
        return columnMapObject.getColumnValueName(CoreUtils.getColumnCode(columnCode), Integer.toString(columnValue));
    }

    @Override
    public boolean exists(final String columnCode) {
        ColumnMapObject columnMapObject = getAndLoad(requestHelper.getLocaleCode());
        // Unlike the value lookups, the column code is passed on unchanged, without going through
        // CoreUtils.getColumnCode.
        return columnMapObject.exists(columnCode);
    }

    public boolean contain(final String columnCode, final String columnValue) {
        ColumnMapObject columnMapObject = getAndLoad(requestHelper.getLocaleCode());
        return columnMapObject.contain(CoreUtils.getColumnCode(columnCode), columnValue);
    }

    @Override
    public void checkColumnValue(final String columnCode, final String columnValue) throws SystemException {
        // The value may hold several comma-separated entries, and each is checked on its own; the
        // first entry missing from the column's map throws. For "1,3" where only 1 is mapped, the
        // message is built from the label under key column.<columnCode> and the value 3. A null
        // columnValue fails at split with a NullPointerException.
        String[] values = columnValue.split(",");
        for (String value : values) {
            if (!contain(columnCode, value))
                throw new SystemException(messageHelper.getAsFormat("common.column.map.value.error", new Object[]{messageHelper.get("column." + columnCode), value}));
        }
    }

    public String getColumnValueDesc(final String columnCode) {
        ColumnMapObject columnMapObject = getAndLoad(requestHelper.getLocaleCode());
        // The column code is passed on unchanged here as well, without CoreUtils.getColumnCode.
        return columnMapObject.getColumnValueDesc(columnCode);
    }

    @Override
    public void reset(final String localeCode) {
        localeMaps.remove(localeCode);
    }

    @Override
    public void reset() {
        localeMaps.clear();
        logger.info("reset.");
    }

    /**
     * Uses double-checked locking. A lock-free read serves cached locales; on a miss, the code
     * takes the lock on this instance and reads the map again, so concurrent first requests for
     * one locale run the query only once. Loads for different locales also wait on this same lock.
     */
    private ColumnMapObject getAndLoad(final String localeCode) {
        ColumnMapObject result = localeMaps.get(localeCode);
        if (result == null) {
            synchronized (this) {
                result = localeMaps.get(localeCode);
                if (result == null) {
                    // 读取本地信息映射表
                    ColumnMapObject localeMapObject = new ColumnMapObject();
                    // Each mapped value takes its name from the requested locale's message when
                    // that locale is marked valid in ims_locale, and otherwise from the zh_CN
                    // message with the same key. For example, an en_US request for a key with no
                    // English text gets the zh_CN text; with neither message, the name is null.
                    // Only column map rows with is_valid = y are read.
                    String sql = "select ims_column_map.column_code,ims_column_map.column_value,\n" +
                            "(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end ) as column_value_name\n" +
                            "from ims_column_map\n" +
                            "left join (\n" +
                            "select ims_message.msg_key,ims_message.locale_code,ims_message.msg_value\n" +
                            "from ims_message join ims_locale\n" +
                            "on ims_message.locale_code=ims_locale.locale_code and ims_message.locale_code=:locale_code and ims_locale.is_valid=:is_valid\n" +
                            ") ims_message\n" +
                            "on ims_column_map.column_value_key = ims_message.msg_key\n" +
                            "and ims_message.locale_code=:locale_code\n" +
                            "left join ims_message def_message on ims_column_map.column_value_key = def_message.msg_key\n" +
                            "and def_message.locale_code=:def_locale_code\n" +
                            "where ims_column_map.is_valid=:is_valid";
                    DataRow params = DataRowImpl.create();
                    params.setString("locale_code", localeCode);
                    params.setString("is_valid", "y");
                    params.setString("def_locale_code", "zh_CN");
                    // Rows are streamed into the new object, which goes into the map only after
                    // the query completes. If the query throws, nothing is cached and the next
                    // call retries.
                    masterJdbcTemplate.query(sql, params.asMap(), (RowCallbackHandler) new RowCallbackHandler() {
                        public void processRow(ResultSet rs) throws SQLException {
                            localeMapObject.add(rs.getString("column_code"), rs.getString("column_value"), rs.getString("column_value_name"));
                        }
                    });
                    result = localeMapObject;
                    localeMaps.put(localeCode, result);
                    logger.info("LocalColumnMapHelperImpl.getAndLoad(" + localeCode + ")");
                }
            }
        }
        return result;
    }
}
