/*
 * Keeps two in-memory registries of value converters and dispatches to them. One is keyed by a
 * java.sql.Types number and is used to read a column from a ResultSet. The other is keyed by a
 * short data-type code and is used to convert a request value. The constructor fills both through
 * addJdbcTypeConverter and addRequestTypeConverter, which also cache the VARCHAR, NVARCHAR,
 * NUMERIC and "s" converters in fields so those common lookups skip the map. getJdbcValue and
 * getRequestValue look a converter up and throw SystemException when none is registered;
 * subclasses can register more converters and use the map-shape and column-type helpers.
 */
package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.dao.impl.JdbcBigIntConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcBinaryConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcBlobConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcCharConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcClobConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcDateConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcDecimalConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcDoubleConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcFloatConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcIntegerConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcLongNvarCharConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcLongVarBinaryConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcLongVarCharConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcNcharConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcNclobConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcNumericConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcNvarCharConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcRealConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcSmallIntConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcTimestampConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcTinyIntConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcVarBinaryConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.JdbcVarCharConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.RequestBinaryConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.RequestDateConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.RequestIntConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.RequestLongConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.RequestMemoConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.RequestNumericConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.RequestObjectConverterImpl;
import com.renvevex.ims.fa.core.dao.impl.RequestStringConverterImpl;
import com.renvevex.ims.fa.core.dao.util.JdbcTypeConverter;
import com.renvevex.ims.fa.core.dao.util.RequestTypeConverter;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.exception.SystemException;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ConvertHelper抽象类，基于内存实现的。
 *
 */
public abstract class AbstractConvertHelper implements ConvertHelper {

    /**
     * Keyed by the vendor type number of each converter's JDBCType, which for standard types
     * equals the java.sql.Types constant that getJdbcTypeConverter receives.
     */
    private Map<Integer, JdbcTypeConverter> jdbcTypeConverters = new ConcurrentHashMap<>();

    /**
     * Keyed by each request converter's getType string; a later converter with the same type
     * replaces the earlier entry.
     */
    private Map<String, RequestTypeConverter> requestTypeConverters = new ConcurrentHashMap<>();

    /**
     * Shortcut to the converter last registered for VARCHAR; it stays null until one is added, and
     * VARCHAR lookups then return null.
     */
    private JdbcTypeConverter varCharJdbcConverter = null;

    private JdbcTypeConverter nVarCharJdbcConverter = null;

    private JdbcTypeConverter numericJdbcConverter = null;

    /**
     * Shortcut for the "s" request code, filled by addRequestTypeConverter and null until a
     * converter of that type is registered.
     */
    private RequestTypeConverter stringRequestConverter = null;

    /**
     * Registration order matters: each add stores by type key, so when two converters report the
     * same type the later one wins, both in the map and in the shortcut fields. Because this runs
     * in the constructor, both registries are full before a subclass constructor body runs.
     */
    public AbstractConvertHelper() {
        // 装配各种JdbcTypeConverter实现
        addJdbcTypeConverter(new JdbcCharConverterImpl());
        addJdbcTypeConverter(new JdbcVarCharConverterImpl());
        addJdbcTypeConverter(new JdbcLongVarCharConverterImpl());
        addJdbcTypeConverter(new JdbcNcharConverterImpl());
        addJdbcTypeConverter(new JdbcNvarCharConverterImpl());
        addJdbcTypeConverter(new JdbcLongNvarCharConverterImpl());
        addJdbcTypeConverter(new JdbcClobConverterImpl());
        addJdbcTypeConverter(new JdbcNclobConverterImpl());
        addJdbcTypeConverter(new JdbcTinyIntConverterImpl());
        addJdbcTypeConverter(new JdbcSmallIntConverterImpl());
        addJdbcTypeConverter(new JdbcIntegerConverterImpl());
        addJdbcTypeConverter(new JdbcBigIntConverterImpl());
        addJdbcTypeConverter(new JdbcFloatConverterImpl());
        addJdbcTypeConverter(new JdbcRealConverterImpl());
        addJdbcTypeConverter(new JdbcFloatConverterImpl());
        addJdbcTypeConverter(new JdbcDoubleConverterImpl());
        addJdbcTypeConverter(new JdbcDecimalConverterImpl());
        addJdbcTypeConverter(new JdbcNumericConverterImpl());
        addJdbcTypeConverter(new JdbcDateConverterImpl());
        addJdbcTypeConverter(new JdbcTimestampConverterImpl());
        addJdbcTypeConverter(new JdbcBlobConverterImpl());
        addJdbcTypeConverter(new JdbcBinaryConverterImpl());
        addJdbcTypeConverter(new JdbcVarBinaryConverterImpl());
        addJdbcTypeConverter(new JdbcLongVarBinaryConverterImpl());

        // 装配各种RequestTypeConverter实现
        addRequestTypeConverter(new RequestNumericConverterImpl());
        addRequestTypeConverter(new RequestIntConverterImpl());
        addRequestTypeConverter(new RequestLongConverterImpl());
        addRequestTypeConverter(new RequestStringConverterImpl());
        addRequestTypeConverter(new RequestMemoConverterImpl());
        addRequestTypeConverter(new RequestDateConverterImpl());
        addRequestTypeConverter(new RequestBinaryConverterImpl());
        addRequestTypeConverter(new RequestObjectConverterImpl());
    }

    @Override
    public Object getJdbcValue(ResultSet resultSet, int columnIndex, int jdbcType) throws SQLException {
        String columnName = resultSet.getMetaData().getColumnName(columnIndex);
        JdbcTypeConverter jdbcTypeConverter = getJdbcTypeConverter(jdbcType);
        if (jdbcTypeConverter == null) {
            throw new SystemException(String.format("Jdbc type '%s' not supported.", JDBCType.valueOf(jdbcType).toString()));
        }
        return jdbcTypeConverter.getValue(resultSet, columnIndex);
    }

    @Override
    public Object getRequestValue(Object value, String dataType) {
        RequestTypeConverter requestTypeValueGetter = getRequestTypeConverter(dataType);
        if (requestTypeValueGetter == null) {
            throw new SystemException(String.format("Request type '%s' not supported.", dataType));
        }
        return requestTypeValueGetter.getValue(value);
    }

    /**
     * Returns null, not an exception, for a type with no converter. The three branch types read
     * the cached fields and every other type reads the map; for example, Types.INTEGER (4) goes to
     * jdbcTypeConverters.get(4).
     */
    public JdbcTypeConverter getJdbcTypeConverter(int type) {
        JdbcTypeConverter jdbcTypeConverter = null;
        if (Types.VARCHAR == type) {
            jdbcTypeConverter = varCharJdbcConverter;
        } else if (Types.NVARCHAR == type) {
            jdbcTypeConverter = nVarCharJdbcConverter;
        } else if (Types.NUMERIC == type) {
            jdbcTypeConverter = numericJdbcConverter;
        } else {
            jdbcTypeConverter = jdbcTypeConverters.get(type);
        }
        return jdbcTypeConverter;
    }

    /**
     * Returns null for an unknown code; "s" is served from the cached field and any other code
     * from the map.
     */
    public RequestTypeConverter getRequestTypeConverter(String type) {
        RequestTypeConverter requestTypeConverter = null;
        if ("s".equals(type)) {
            // string
            requestTypeConverter = stringRequestConverter;
        } else {
            requestTypeConverter = requestTypeConverters.get(type);
        }
        return requestTypeConverter;
    }

    /**
     * getType() must not return null, since its vendor number is read. A VARCHAR, NVARCHAR or
     * NUMERIC converter is stored both in its shortcut field and in the map, so the two lookup
     * paths agree.
     */
    protected void addJdbcTypeConverter(JdbcTypeConverter jdbcTypeConverter) {
        if (jdbcTypeConverter.getType() == JDBCType.VARCHAR) {
            varCharJdbcConverter = jdbcTypeConverter;
        } else if (jdbcTypeConverter.getType() == JDBCType.NVARCHAR) {
            nVarCharJdbcConverter = jdbcTypeConverter;
        } else if (jdbcTypeConverter.getType() == JDBCType.NUMERIC) {
            numericJdbcConverter = jdbcTypeConverter;
        }
        jdbcTypeConverters.put(jdbcTypeConverter.getType().getVendorTypeNumber(), jdbcTypeConverter);
    }

    /**
     * Follows the same pattern for the "s" code; a null getType() is not matched by the check and
     * is then rejected by the ConcurrentHashMap put.
     */
    protected void addRequestTypeConverter(RequestTypeConverter requestTypeConverter) {
        if ("s".equals(requestTypeConverter.getType())) {
            stringRequestConverter = requestTypeConverter;
        }
        requestTypeConverters.put(requestTypeConverter.getType(), requestTypeConverter);
    }

    protected boolean isParams(Object object) {
        if (object != null && object instanceof Map) {
            Map<?, ?> params = (Map<?, ?>) object;
            // True only for a Map holding exactly the two keys "attributes" and "value"; a map
            // with those two plus any third key gives false, as does any non-Map.
            return params.containsKey("attributes") && params.containsKey("value") && params.size() == 2;
        }
        return false;
    }

    protected boolean isDataTable(Object object) {
        if (object != null && object instanceof Map) {
            Map<?, ?> dataTable = (Map<?, ?>) object;
            // Unlike isParams, extra keys are allowed: any Map counts as a data table once it
            // contains both "columns" and "rows".
            return dataTable.containsKey("columns") && dataTable.containsKey("rows");
        }
        return false;
    }

    /**
     * Maps a column type to a one-letter code. Null is treated like STRING and gives "s", and any
     * type other than STRING, NUMERIC, DATE and MEMO falls through to "b".
     */
    protected String columnTypeToDataType(ColumnType columnType) {
        if (columnType == null) {
            return "s";
        } else if (ColumnType.STRING.equals(columnType)) {
            return "s";
        } else if (ColumnType.NUMERIC.equals(columnType)) {
            return "n";
        } else if (ColumnType.DATE.equals(columnType)) {
            return "d";
        } else if (ColumnType.MEMO.equals(columnType)) {
            return "m";
        } else {
            return "b";
        }
    }

}
