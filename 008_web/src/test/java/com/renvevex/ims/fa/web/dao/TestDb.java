/*
 * Gives database tests a real PostgreSQL schema and a MasterDaoHelper wired to it without starting
 * the application. The constructor recreates the schema and injects mocks or real helpers into the
 * DAO. create builds tables and records them, so the mocked model cache can turn them into model
 * descriptions. insert, exec and checkDataReadsStoredRows prepare data and the check stub, and
 * wire and wireModel fill a service's annotated fields from these helpers. Tables must be made
 * through create before insert or a model lookup uses them.
 */
package com.renvevex.ims.fa.web.dao;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.impl.PostgreSqlScriptGeneratorImpl;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.ScriptObject;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.dao.impl.SqlConvertHelperImpl;
import com.renvevex.ims.fa.web.impl.ConvertHelperImpl;
import com.renvevex.ims.fa.web.impl.ModelColumnDtoImpl;
import com.renvevex.ims.fa.web.impl.ModelDtoImpl;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.InterceptHelper;
import com.renvevex.ims.fa.web.util.JdbcResultSetHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.fa.web.util.SqlTrackerHelper;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.Assumptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 测试库: PostgreSQL 测试库 ims_test 中一个测试类独占的 schema (每次重建), 表按本系统的表定义建立 (或由测试直接建立),
 * 以及连到它的 MasterDaoHelper (不启动服务; 模型按表定义给出, 消息取值为消息编码, 检查帮助类不做任何事).
 * 数据库连不上时跳过测试.
 */
public final class TestDb {

    private static final String URL = "jdbc:postgresql://localhost:5432/ims_test";

    private final DriverManagerDataSource dataSource;

    public final NamedParameterJdbcTemplate jdbc;

    /**
     * Answers every String method that has arguments with its first argument, so get("x") returns
     * "x" and tests can assert on message codes; all other calls get Mockito defaults.
     */
    public final MessageHelper messageHelper = mock(MessageHelper.class,
            inv -> inv.getMethod().getReturnType() == String.class && inv.getArguments().length > 0
                    ? String.valueOf(inv.getArguments()[0]) : RETURNS_DEFAULTS.answer(inv));

    /**
     * Gives only Mockito defaults until checkDataReadsStoredRows stubs checkData.
     */
    public final CheckHelper checkHelper = mock(CheckHelper.class);

    private final MasterDaoHelper masterDaoHelper = new MasterDaoHelper();

    /**
     * Table definitions by name, filled by create; the model cache mock looks models up here.
     */
    private final Map<String, Table> tables = new HashMap<>();

    /** MasterDaoHelper 所用的配置、模型缓存、请求、编号、拦截与 SQL 转换帮助类, 数据模型也用它们 */
    private final List<Object> daoHelpers = new ArrayList<>();

    /**
     * Shared counter for placeholder values, so filled-in values differ across all tables of one
     * instance.
     */
    private long filled;

    /** 重建 schema; 数据库连不上时跳过测试 */
    public TestDb(final String schema) {
        NamedParameterJdbcTemplate admin = new NamedParameterJdbcTemplate(new DriverManagerDataSource(URL, "ims", "ims"));
        try {
            // The drop is the first statement sent, so its failure is taken to mean the database
            // is unreachable.
            admin.getJdbcTemplate().execute("drop schema if exists " + schema + " cascade");
        } catch (RuntimeException e) {
            // assumeTrue(false) throws, which aborts the test as skipped, so the rest of the
            // constructor never runs.
            Assumptions.assumeTrue(false, "PostgreSQL test database unreachable: " + e.getMessage());
        }
        admin.getJdbcTemplate().execute("create schema " + schema);
        // currentSchema makes unqualified table names in every later statement resolve to the test
        // schema.
        dataSource = new DriverManagerDataSource(URL + "?currentSchema=" + schema, "ims", "ims");
        jdbc = new NamedParameterJdbcTemplate(dataSource);

        ConfigHelper configHelper = mock(ConfigHelper.class);
        when(configHelper.getDatabaseType()).thenReturn(DatabaseType.POSTGRESQL);
        ParamHelper paramHelper = mock(ParamHelper.class);
        // query_max_record_count is the only stubbed number; other ParamHelper calls get Mockito
        // defaults.
        when(paramHelper.getInt("query_max_record_count")).thenReturn(10000);
        ConvertHelperImpl convertHelper = new ConvertHelperImpl();
        JdbcResultSetHelper resultSetHelper = new JdbcResultSetHelper();
        inject(resultSetHelper, configHelper, convertHelper, messageHelper, paramHelper);
        ModelCacheHelper modelCacheHelper = mock(ModelCacheHelper.class);
        // Models come from tables registered by create; any other model code passes null to
        // toModel.
        when(modelCacheHelper.getModel(anyString())).thenAnswer(inv -> toModel(tables.get((String) inv.getArgument(0))));
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        UuidHelper uuidHelper = mock(UuidHelper.class);
        // Twenty hex characters from a random UUID, so generated keys differ between runs.
        when(uuidHelper.next()).thenAnswer(inv -> UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        daoHelpers.addAll(Arrays.asList(configHelper, modelCacheHelper, requestHelper, uuidHelper, mock(InterceptHelper.class),
                new SqlConvertHelperImpl()));
        inject(masterDaoHelper, jdbc, checkHelper, convertHelper, messageHelper, paramHelper, resultSetHelper, mock(SqlTrackerHelper.class));
        // A second pass with the shared helpers: fields whose type matches one of them are set
        // again, even if the first pass filled them.
        inject(masterDaoHelper, daoHelpers.toArray());
    }

    public void create(final Table... newTables) {
        for (Table table : newTables) {
            for (ScriptObject script : new PostgreSqlScriptGeneratorImpl(dataSource).getScriptObject(table)) {
                jdbc.getJdbcTemplate().execute(script.getSql());
            }
            // 测试数据直接插入时建立人、建立时间取缺省值
            jdbc.getJdbcTemplate().execute("alter table " + table.getName() + " alter column created_by set default 'test', "
                    + "alter column created_date set default now()");
            // Registered only after its scripts ran, so a failed create leaves no model for the
            // table.
            tables.put(table.getName(), table);
        }
    }

    /** 建立只有主键字段的表, 代替其他模块中引用本模块资料的表 (删除引用检查用) */
    public void createKeyTable(final String name, final String... keyColumns) {
        // Every key column gets the CODE column definition.
        Table table = new Table(name, name);
        Arrays.stream(keyColumns).forEach(column -> table.addColumn(new Column(column, ColumnDescDef.CODE, false)));
        table.addIndex(new Index("pk_" + name, IndexType.PRIMARY_KEY, keyColumns));
        create(table);
    }

    /** 插入一行 (表须由 create 建立); 未给出的非空字段取表定义的缺省值, 没有缺省值的按类型填不重复的占位值 */
    public void insert(final String tableName, final Map<String, ?> values) {
        // Copied so the caller's map is not changed by the filled-in columns.
        Map<String, Object> row = new LinkedHashMap<>(values);
        for (Column column : tables.get(tableName).getColumns()) {
            if (column.isStore() && !column.isNullable() && !row.containsKey(column.getColumnCode())) {
                long n = ++filled;
                // The choice goes in order: the column default, then a number, the current time,
                // "n" for one-character columns, else n in base 36. For n = 36 that gives
                // BigDecimal 36 or the text "10".
                row.put(column.getColumnCode(), column.getDefValue() != null ? column.getDefValue()
                        : column.getType() == ColumnType.NUMERIC ? BigDecimal.valueOf(n)
                        : column.getType() == ColumnType.DATE ? new Timestamp(System.currentTimeMillis())
                        : column.getSize() == 1 ? "n" : Long.toString(n, 36));
            }
        }
        // Column names are concatenated into the SQL; values are bound as named parameters with
        // the same names.
        jdbc.update("insert into " + tableName + " (" + String.join(",", row.keySet()) + ") values (:"
                + String.join(",:", row.keySet()) + ")", row);
    }

    /** 在测试 schema 上执行 (建表与测试数据) */
    public void exec(final String... sqls) {
        Arrays.stream(sqls).forEach(sql -> jdbc.getJdbcTemplate().execute(sql));
    }

    /** checkHelper.checkData(row) 返回 row 的 model_code 表中与 row 其余值 (以 "_" 开头与 check_type 除外) 相符的一行 */
    public void checkDataReadsStoredRows() {
        when(checkHelper.checkData(any(DataRow.class))).thenAnswer(inv -> {
            DataRow p = inv.getArgument(0);
            // Example: model_code t, code A, check_type X and _id 5 give select * from t where
            // code=:code.
            String where = p.keySet().stream().filter(k -> !k.startsWith("_") && !"model_code".equals(k) && !"check_type".equals(k))
                    .map(k -> k + "=:" + k).collect(Collectors.joining(" and "));
            // selectOne binds the named parameters from the same row p.
            return masterDaoHelper.selectOne("select * from " + p.getString("model_code") + " where " + where, p);
        });
    }

    public MasterDaoHelper masterDaoHelper() {
        return masterDaoHelper;
    }

    /** 把 MasterDaoHelper、消息、检查帮助类及给定的对象按类型放进服务的注入字段 */
    public <T> T wire(final T service, final Object... beans) {
        // copyOf keeps the given beans first. inject takes the first matching bean for each field,
        // so these beans win over the three defaults appended here.
        Object[] all = Arrays.copyOf(beans, beans.length + 3);
        all[beans.length] = masterDaoHelper;
        all[beans.length + 1] = messageHelper;
        all[beans.length + 2] = checkHelper;
        inject(service, all);
        return service;
    }

    /**
     * 数据模型 (update、deleteCheck 直接调用): 除 wire 给的之外, 另接上 jdbc、MasterDaoHelper 所用的帮助类和验证规则用的
     * AppBeanContext; 权限、选项映射与 SQL 跟踪为 mock
     */
    public <T> T wireModel(final T model, final Object... beans) {
        List<Object> all = new ArrayList<>(Arrays.asList(beans));
        all.add(jdbc);
        // The AppBeanContext is itself wired from the shared helpers plus the DAO, message and
        // check beans that wire appends.
        all.add(wire(new AppBeanContext(), daoHelpers.toArray()));
        all.addAll(daoHelpers);
        all.addAll(Arrays.asList(mock(AuthorityHelper.class), mock(ColumnMapHelper.class), mock(SqlTrackerHelper.class)));
        return wire(model, all.toArray());
    }

    private static void inject(final Object target, final Object... beans) {
        // Walks the superclasses too, so annotated fields inherited from base classes are filled.
        for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Only @Autowired or @Resource fields are touched; any qualifier is ignored, and
                // matching goes by type alone.
                if (!f.isAnnotationPresent(Autowired.class) && !f.isAnnotationPresent(Resource.class)) {
                    continue;
                }
                for (Object bean : beans) {
                    // isInstance lets a bean of a subtype fill a field of a supertype; the break
                    // keeps the first match in argument order.
                    if (f.getType().isInstance(bean)) {
                        ReflectionTestUtils.setField(target, f.getName(), bean);
                        break;
                    }
                }
            }
        }
    }

    private static ModelDtoImpl toModel(final Table table) {
        List<String> keys = new ArrayList<>();
        // Key columns are taken from primary key indexes, in index column order.
        for (Index index : table.getIndexs()) {
            if (index.getType() == IndexType.PRIMARY_KEY) {
                keys.addAll(Arrays.asList(index.getColumns()));
            }
        }
        List<ModelColumnDto> columns = new ArrayList<>();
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
        // 缺省值如同模型缓存一样给出 (插入时未给出的字段取缺省值)
        columns.stream().filter(c -> c.getDefValue() != null).forEach(c -> modelDto.getDefaultValues().setObject(c.getColumnCode(), c.getDefValue()));
        modelDto.setModelCode(table.getName());
        modelDto.setTableName(table.getName());
        modelDto.setValid(true);
        modelDto.setKeyColumnCodes(keys.toArray(new String[0]));
        modelDto.setColumns(columns);
        return modelDto;
    }
}
