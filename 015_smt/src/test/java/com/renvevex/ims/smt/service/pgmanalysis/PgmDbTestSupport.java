package com.renvevex.ims.smt.service.pgmanalysis;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.impl.SqlConvertHelperImpl;
import com.renvevex.ims.fa.web.impl.ConvertHelperImpl;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.JdbcResultSetHelper;
import com.renvevex.ims.fa.web.util.SqlTrackerHelper;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Assumptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 读库的程序解析测试: PostgreSQL 测试库 (schema t015_smt, 由测试建表) 上的 MasterDaoHelper, 放进 PgmTestSupport 的上下文.
 * 数据库不可达时跳过.
 */
public final class PgmDbTestSupport {

    static final String URL = System.getProperty("ims.test.url", "jdbc:postgresql://localhost:5432/ims_test");
    static final String USER = System.getProperty("ims.test.user", "ims");
    static final String PASSWORD = System.getProperty("ims.test.password", "ims");
    static final String SCHEMA = "t015_smt";

    public final NamedParameterJdbcTemplate jdbc;
    public final AppBeanContext appBeanContext = PgmTestSupport.context();

    public PgmDbTestSupport() {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            c.createStatement().execute("create schema if not exists " + SCHEMA);
        } catch (SQLException e) {
            Assumptions.assumeTrue(false, "PostgreSQL test database unreachable: " + e.getMessage());
        }
        jdbc = new NamedParameterJdbcTemplate(new DriverManagerDataSource(URL + "?currentSchema=" + SCHEMA, USER, PASSWORD));
        ConfigHelper configHelper = mock(ConfigHelper.class);
        when(configHelper.getDatabaseType()).thenReturn(DatabaseType.POSTGRESQL);
        ParamHelper paramHelper = mock(ParamHelper.class);
        when(paramHelper.getInt("query_max_record_count")).thenReturn(10000);
        Object messageHelper = appBeanContext.getMessageHelper();
        JdbcResultSetHelper jdbcResultSetHelper = new JdbcResultSetHelper();
        inject(jdbcResultSetHelper, messageHelper, paramHelper, new ConvertHelperImpl(), configHelper);
        MasterDaoHelper masterDaoHelper = new MasterDaoHelper();
        inject(masterDaoHelper, jdbc, configHelper, paramHelper, messageHelper, new SqlConvertHelperImpl(), jdbcResultSetHelper,
                mock(SqlTrackerHelper.class));
        ReflectionTestUtils.setField(appBeanContext, "masterDaoHelper", masterDaoHelper);
    }

    /** 在测试 schema 上执行 (建表与测试数据) */
    public void exec(String... sqls) {
        for (String sql : sqls) {
            jdbc.getJdbcTemplate().execute(sql);
        }
    }

    /** 机型站位表 bs_dev_md_pos, 每次重建 */
    public void devMdPos(String... rows) {
        exec("drop table if exists bs_dev_md_pos",
                "create table bs_dev_md_pos (org_code varchar(128), dmd_code varchar(128), sub_code varchar(128), pos_code varchar(128),"
                        + " pos_seq numeric(10), pos_type numeric(4), track_num numeric(10), is_mixed varchar(1), remark varchar(512))");
        for (String row : rows) {
            exec("insert into bs_dev_md_pos (org_code, dmd_code, sub_code, pos_code, pos_seq, pos_type, track_num) values (" + row + ")");
        }
    }

    private static void inject(Object target, Object... beans) {
        for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isAnnotationPresent(Autowired.class)) {
                    continue;
                }
                for (Object bean : beans) {
                    if (f.getType().isInstance(bean)) {
                        ReflectionTestUtils.setField(target, f.getName(), bean);
                        break;
                    }
                }
            }
        }
    }
}
