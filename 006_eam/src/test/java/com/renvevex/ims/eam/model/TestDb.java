package com.renvevex.ims.eam.model;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.impl.PostgreSqlScriptGeneratorImpl;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.dbinit.util.ScriptObject;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.impl.SqlConvertHelperImpl;
import com.renvevex.ims.fa.web.impl.ConvertHelperImpl;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.JdbcResultSetHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.fa.web.util.SqlTrackerHelper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 测试库: PostgreSQL 测试库 ims_test 中一个测试独占的 schema, 表按本系统的表定义建立, 以及连到它的 MasterDaoHelper (不启动服务)
 */
final class TestDb {

    private static final String URL = "jdbc:postgresql://localhost:5432/ims_test";

    private final DriverManagerDataSource dataSource;

    final NamedParameterJdbcTemplate jdbc;

    private long filled;

    /** 重建 schema; 数据库连不上时跳过测试 */
    TestDb(final String schema) {
        NamedParameterJdbcTemplate admin = new NamedParameterJdbcTemplate(new DriverManagerDataSource(URL, "ims", "ims"));
        try {
            admin.getJdbcTemplate().execute("drop schema if exists " + schema + " cascade");
        } catch (RuntimeException e) {
            Assumptions.assumeTrue(false, "PostgreSQL test database unreachable: " + e.getMessage());
        }
        admin.getJdbcTemplate().execute("create schema " + schema);
        dataSource = new DriverManagerDataSource(URL + "?currentSchema=" + schema, "ims", "ims");
        jdbc = new NamedParameterJdbcTemplate(dataSource);
    }

    void create(final Table... tables) {
        for (Table table : tables) {
            for (ScriptObject script : new PostgreSqlScriptGeneratorImpl(dataSource).getScriptObject(table)) {
                jdbc.getJdbcTemplate().execute(script.getSql());
            }
        }
    }

    /** 插入一行; 未给出的非空字段取表定义的缺省值, 没有缺省值的按类型填不重复的占位值 */
    void insert(final Table table, final Map<String, ?> values) {
        Map<String, Object> row = new LinkedHashMap<>(values);
        for (Column column : table.getColumns()) {
            if (column.isStore() && !column.isNullable() && !row.containsKey(column.getColumnCode())) {
                long n = ++filled;
                row.put(column.getColumnCode(), column.getDefValue() != null ? column.getDefValue()
                        : column.getType() == ColumnType.NUMERIC ? BigDecimal.valueOf(n)
                        : column.getType() == ColumnType.DATE ? new Timestamp(System.currentTimeMillis())
                        : column.getSize() == 1 ? "n" : Long.toString(n, 36));
            }
        }
        jdbc.update("insert into " + table.getName() + " (" + String.join(",", row.keySet()) + ") values (:"
                + String.join(",:", row.keySet()) + ")", row);
    }

    MasterDaoHelper masterDaoHelper() {
        ConfigHelper configHelper = mock(ConfigHelper.class);
        when(configHelper.getDatabaseType()).thenReturn(DatabaseType.POSTGRESQL);
        ParamHelper paramHelper = mock(ParamHelper.class);
        when(paramHelper.getInt("query_max_record_count")).thenReturn(10000);
        JdbcResultSetHelper resultSetHelper = new JdbcResultSetHelper();
        ReflectionTestUtils.setField(resultSetHelper, "configHelper", configHelper);
        ReflectionTestUtils.setField(resultSetHelper, "convertHelper", new ConvertHelperImpl());
        MasterDaoHelper masterDaoHelper = new MasterDaoHelper();
        ReflectionTestUtils.setField(masterDaoHelper, "masterJdbcTemplate", jdbc);
        ReflectionTestUtils.setField(masterDaoHelper, "configHelper", configHelper);
        ReflectionTestUtils.setField(masterDaoHelper, "requestHelper", mock(RequestHelper.class));
        ReflectionTestUtils.setField(masterDaoHelper, "paramHelper", paramHelper);
        ReflectionTestUtils.setField(masterDaoHelper, "sqlConvertHelper", new SqlConvertHelperImpl());
        ReflectionTestUtils.setField(masterDaoHelper, "jdbcResultSetHelper", resultSetHelper);
        ReflectionTestUtils.setField(masterDaoHelper, "sqlTrackerHelper", mock(SqlTrackerHelper.class));
        return masterDaoHelper;
    }
}
