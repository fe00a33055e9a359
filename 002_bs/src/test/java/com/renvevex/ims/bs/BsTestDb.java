package com.renvevex.ims.bs;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.impl.PostgreSqlScriptGeneratorImpl;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.ScriptObject;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.impl.SqlConvertHelperImpl;
import com.renvevex.ims.fa.web.impl.ConvertHelperImpl;
import com.renvevex.ims.fa.web.impl.ModelColumnDtoImpl;
import com.renvevex.ims.fa.web.impl.ModelDtoImpl;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.InterceptHelper;
import com.renvevex.ims.fa.web.util.JdbcResultSetHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.fa.web.util.SqlTrackerHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 测试库：PostgreSQL 测试库 ims_test 中一个测试独占的 schema，表按本系统的表定义建立，以及连到它的 MasterDaoHelper
 * (不启动服务；模型按表定义给出，消息取值为消息编码，检查帮助类不做任何事)。数据库连不上时跳过测试。
 */
public final class BsTestDb {

    private static final String URL = System.getProperty("ims.test.url", "jdbc:postgresql://localhost:5432/ims_test");

    private final DriverManagerDataSource dataSource;

    public final NamedParameterJdbcTemplate jdbc;

    public final MessageHelper messageHelper = mock(MessageHelper.class,
            inv -> inv.getMethod().getReturnType() == String.class && inv.getArguments().length > 0
                    ? String.valueOf(inv.getArguments()[0]) : RETURNS_DEFAULTS.answer(inv));

    public final CheckHelper checkHelper = mock(CheckHelper.class);

    public final UuidHelper uuidHelper = mock(UuidHelper.class);

    private final Map<String, Table> tables = new HashMap<>();

    private long filled;

    public BsTestDb(final String schema) {
        NamedParameterJdbcTemplate admin = new NamedParameterJdbcTemplate(new DriverManagerDataSource(URL, "ims", "ims"));
        try {
            admin.getJdbcTemplate().execute("drop schema if exists " + schema + " cascade");
        } catch (RuntimeException e) {
            Assumptions.assumeTrue(false, "PostgreSQL test database unreachable: " + e.getMessage());
        }
        admin.getJdbcTemplate().execute("create schema " + schema);
        dataSource = new DriverManagerDataSource(URL + "?currentSchema=" + schema, "ims", "ims");
        jdbc = new NamedParameterJdbcTemplate(dataSource);
        when(uuidHelper.next()).thenAnswer(inv -> UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    }

    public void create(final Table... newTables) {
        for (Table table : newTables) {
            for (ScriptObject script : new PostgreSqlScriptGeneratorImpl(dataSource).getScriptObject(table)) {
                jdbc.getJdbcTemplate().execute(script.getSql());
            }
            // 测试数据直接插入时建立人、建立时间取缺省值
            jdbc.getJdbcTemplate().execute("alter table " + table.getName() + " alter column created_by set default 'test', "
                    + "alter column created_date set default now()");
            tables.put(table.getName(), table);
        }
    }

    /** 插入一行；未给出的非空字段取表定义的缺省值，没有缺省值的按类型填不重复的占位值 */
    public void insert(final String tableName, final Map<String, ?> values) {
        Map<String, Object> row = new LinkedHashMap<>(values);
        for (Column column : tables.get(tableName).getColumns()) {
            if (column.isStore() && !column.isNullable() && !row.containsKey(column.getColumnCode())) {
                long n = ++filled;
                row.put(column.getColumnCode(), column.getDefValue() != null ? column.getDefValue()
                        : column.getType() == ColumnType.NUMERIC ? BigDecimal.valueOf(n)
                        : column.getType() == ColumnType.DATE ? new Timestamp(System.currentTimeMillis())
                        : column.getSize() == 1 ? "n" : Long.toString(n, 36));
            }
        }
        jdbc.update("insert into " + tableName + " (" + String.join(",", row.keySet()) + ") values (:"
                + String.join(",:", row.keySet()) + ")", row);
    }

    public void exec(final String... sqls) {
        Arrays.stream(sqls).forEach(sql -> jdbc.getJdbcTemplate().execute(sql));
    }

    public MasterDaoHelper masterDaoHelper() {
        ConfigHelper configHelper = mock(ConfigHelper.class);
        when(configHelper.getDatabaseType()).thenReturn(DatabaseType.POSTGRESQL);
        ParamHelper paramHelper = mock(ParamHelper.class);
        when(paramHelper.getInt("query_max_record_count")).thenReturn(10000);
        JdbcResultSetHelper resultSetHelper = new JdbcResultSetHelper();
        ReflectionTestUtils.setField(resultSetHelper, "configHelper", configHelper);
        ReflectionTestUtils.setField(resultSetHelper, "convertHelper", new ConvertHelperImpl());
        ModelCacheHelper modelCacheHelper = mock(ModelCacheHelper.class);
        when(modelCacheHelper.getModel(anyString())).thenAnswer(inv -> toModel(tables.get((String) inv.getArgument(0))));
        MasterDaoHelper masterDaoHelper = new MasterDaoHelper();
        ReflectionTestUtils.setField(masterDaoHelper, "masterJdbcTemplate", jdbc);
        ReflectionTestUtils.setField(masterDaoHelper, "configHelper", configHelper);
        ReflectionTestUtils.setField(masterDaoHelper, "modelCacheHelper", modelCacheHelper);
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        ReflectionTestUtils.setField(masterDaoHelper, "requestHelper", requestHelper);
        ReflectionTestUtils.setField(masterDaoHelper, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(masterDaoHelper, "uuidHelper", uuidHelper);
        ReflectionTestUtils.setField(masterDaoHelper, "interceptHelper", mock(InterceptHelper.class));
        ReflectionTestUtils.setField(masterDaoHelper, "messageHelper", messageHelper);
        ReflectionTestUtils.setField(masterDaoHelper, "paramHelper", paramHelper);
        ReflectionTestUtils.setField(masterDaoHelper, "sqlConvertHelper", new SqlConvertHelperImpl());
        ReflectionTestUtils.setField(masterDaoHelper, "jdbcResultSetHelper", resultSetHelper);
        ReflectionTestUtils.setField(masterDaoHelper, "sqlTrackerHelper", mock(SqlTrackerHelper.class));
        return masterDaoHelper;
    }

    private static ModelDtoImpl toModel(final Table table) {
        List<String> keys = new ArrayList<>();
        for (Index index : table.getIndexs()) {
            if (index.getType() == IndexType.PRIMARY_KEY) {
                keys.addAll(Arrays.asList(index.getColumns()));
            }
        }
        List<com.renvevex.ims.fa.core.util.ModelColumnDto> columns = new ArrayList<>();
        for (Column column : table.getColumns()) {
            ModelColumnDtoImpl columnDto = new ModelColumnDtoImpl();
            columnDto.setModelCode(table.getName());
            columnDto.setColumnCode(column.getColumnCode());
            columnDto.setColumnType(column.getType());
            columnDto.setColumnSize(column.getSize());
            columnDto.setColumnPrecision(column.getPrecision());
            columnDto.setKey(keys.contains(column.getColumnCode()));
            columnDto.setRequired(!column.isNullable());
            columnDto.setStore(column.isStore());
            columnDto.setDefValue(column.getDefValue());
            columns.add(columnDto);
        }
        ModelDtoImpl modelDto = new ModelDtoImpl();
        modelDto.setModelCode(table.getName());
        modelDto.setTableName(table.getName());
        modelDto.setValid(true);
        modelDto.setKeyColumnCodes(keys.toArray(new String[0]));
        modelDto.setColumns(columns);
        return modelDto;
    }
}
