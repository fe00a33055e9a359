package com.renvevex.ims.common.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 服务测试的数据库准备: 每个测试类在PostgreSQL测试库中使用自己的schema, 只建所需的表和列;
 * 主库操作类只替换查询部分, 直接在该schema上执行服务中的SQL
 */
public final class PgTestSupport {

    private static final String URL = "jdbc:postgresql://localhost:5432/ims_test";

    private final String schema;

    private final NamedParameterJdbcTemplate jdbcTemplate;

    /** 重建schema, 数据库不可用时跳过测试 */
    public PgTestSupport(final String schema) {
        this.schema = schema;
        try (Connection connection = new DriverManagerDataSource(URL, "ims", "ims").getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("drop schema if exists " + schema + " cascade");
            statement.execute("create schema " + schema);
        } catch (SQLException e) {
            Assumptions.assumeTrue(false, "PostgreSQL test database unreachable: " + e.getMessage());
        }
        this.jdbcTemplate = new NamedParameterJdbcTemplate(new DriverManagerDataSource(URL + "?currentSchema=" + schema, "ims", "ims"));
    }

    public void execute(final String... sqls) {
        for (String sql : sqls) {
            jdbcTemplate.getJdbcTemplate().execute(sql);
        }
    }

    public void dropSchema() {
        execute("drop schema if exists " + schema + " cascade");
    }

    /** 只执行查询的主库操作类 */
    public MasterDaoHelper dao() {
        return new MasterDaoHelper() {
            @Override
            public DataTable select(final String sql, final Map<String, ?> params) {
                DataTable dataTable = new DataTable();
                jdbcTemplate.query(sql, params, resultSet -> {
                    ResultSetMetaData meta = resultSet.getMetaData();
                    DataRowImpl row = new DataRowImpl();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.setObject(meta.getColumnLabel(i), resultSet.getObject(i));
                    }
                    dataTable.add(row);
                });
                return dataTable;
            }

            @Override
            public DataRow selectOne(final String sql, final Map<String, ?> params) {
                DataTable dataTable = select(sql, params);
                return dataTable.isEmpty() ? null : dataTable.get(0);
            }

            @Override
            public Boolean hasData(final String sql, final Map<String, ?> params) {
                return select(sql, params).isNotEmpty();
            }

            @Override
            public Date getServerDateTime() {
                return new Date();
            }
        };
    }
}
