package com.renvevex.ims.common.service;

import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.impl.SqlConvertHelperImpl;
import com.renvevex.ims.fa.web.impl.ConvertHelperImpl;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.JdbcResultSetHelper;
import com.renvevex.ims.fa.web.util.SqlTrackerHelper;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import javax.annotation.Resource;

import org.junit.jupiter.api.Assumptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Test wiring for the services of this part: a MasterDaoHelper on the PostgreSQL test database
 * (schema t004_common, created by the tests), with the framework helpers it needs. Message lookups
 * answer with the message code; check helper calls do nothing.
 */
public final class CommonDbTestSupport {

    static final String URL = System.getProperty("ims.test.url", "jdbc:postgresql://localhost:5432/ims_test");
    static final String USER = System.getProperty("ims.test.user", "ims");
    static final String PASSWORD = System.getProperty("ims.test.password", "ims");
    static final String SCHEMA = "t004_common";

    public final MessageHelper messageHelper = mock(MessageHelper.class,
            inv -> inv.getMethod().getReturnType() == String.class && inv.getArguments().length > 0
                    ? String.valueOf(inv.getArguments()[0]) : RETURNS_DEFAULTS.answer(inv));
    public final CheckHelper checkHelper = mock(CheckHelper.class);
    public final NamedParameterJdbcTemplate jdbc;
    public final MasterDaoHelper masterDaoHelper = new MasterDaoHelper();

    public CommonDbTestSupport() {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            c.createStatement().execute("create schema if not exists " + SCHEMA);
        } catch (SQLException e) {
            Assumptions.assumeTrue(false, "PostgreSQL test database unreachable: " + e.getMessage());
        }
        DriverManagerDataSource ds = new DriverManagerDataSource(URL + "?currentSchema=" + SCHEMA, USER, PASSWORD);
        jdbc = new NamedParameterJdbcTemplate(ds);

        ConfigHelper configHelper = mock(ConfigHelper.class);
        when(configHelper.getDatabaseType()).thenReturn(DatabaseType.POSTGRESQL);
        ParamHelper paramHelper = mock(ParamHelper.class);
        when(paramHelper.getInt("query_max_record_count")).thenReturn(10000);
        JdbcResultSetHelper jdbcResultSetHelper = new JdbcResultSetHelper();
        inject(jdbcResultSetHelper, messageHelper, paramHelper, new ConvertHelperImpl(), configHelper);
        inject(masterDaoHelper, jdbc, configHelper, paramHelper, messageHelper, checkHelper, new SqlConvertHelperImpl(),
                jdbcResultSetHelper, mock(SqlTrackerHelper.class));
    }

    /** Runs the statements on the test schema (DDL and fixture rows). */
    public void exec(String... sqls) {
        for (String sql : sqls) {
            jdbc.getJdbcTemplate().execute(sql);
        }
    }

    /** Puts the helpers of this support and the given beans into the injected fields of the service. */
    public <T> T wire(T service, Object... beans) {
        Object[] all = Arrays.copyOf(beans, beans.length + 3);
        all[beans.length] = masterDaoHelper;
        all[beans.length + 1] = messageHelper;
        all[beans.length + 2] = checkHelper;
        inject(service, all);
        return service;
    }

    private static void inject(Object target, Object... beans) {
        for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isAnnotationPresent(Autowired.class) && !f.isAnnotationPresent(Resource.class)) {
                    continue;
                }
                for (Object bean : beans) {
                    if (f.getType().isInstance(bean)) {
                        try {
                            f.setAccessible(true);
                            f.set(target, bean);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                        break;
                    }
                }
            }
        }
    }
}
