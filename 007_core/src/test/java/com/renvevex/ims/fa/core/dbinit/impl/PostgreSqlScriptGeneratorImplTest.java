/*
 * Runs against a PostgreSQL test database. Each test starts and ends by dropping its table, and
 * the test is skipped rather than failed when the first drop cannot connect. The test defines a
 * table with two columns and a non-unique index and checks the generated create table and create
 * index statements. It then executes them, resets the generator, and expects a second generation
 * for the same model to return nothing.
 */
package com.renvevex.ims.fa.core.dbinit.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.ScriptAction;
import com.renvevex.ims.fa.core.dbinit.util.ScriptObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Table scripts against the PostgreSQL test database: a new table gets its create table and index
 * statements, they run on PostgreSQL, and once applied the same model yields no further script.
 */
class PostgreSqlScriptGeneratorImplTest {

    private static final String TABLE = "zt_core_script_gen";

    /**
     * DriverManagerDataSource opens a new connection on every getConnection, with no pooling, so
     * each execute call uses its own connection.
     */
    private final DriverManagerDataSource dataSource =
            new DriverManagerDataSource("jdbc:postgresql://localhost:5432/ims_test", "ims", "ims");

    @BeforeEach
    void dropTable() {
        try {
            execute("drop table if exists " + TABLE);
        } catch (SQLException e) {
            // assumeTrue(false) aborts the test as skipped; the same drop also clears anything
            // left by an earlier interrupted run.
            Assumptions.assumeTrue(false, "PostgreSQL test database unreachable: " + e.getMessage());
        }
    }

    @AfterEach
    void cleanUp() throws SQLException {
        // AfterEach still runs after a failed assertion; a connection error here throws.
        execute("drop table if exists " + TABLE);
    }

    @Test
    void newTableWithIndexIsCreatedOnce() throws SQLException {
        Table table = new Table(TABLE, "脚本生成测试");
        // The last argument false makes item_code not null, as the expected SQL shows; qty uses
        // the five-argument constructor and comes out without not null.
        table.addColumn(new Column("item_code", "物料", ColumnType.STRING, 30, 0, false));
        table.addColumn(new Column("qty", "数量", ColumnType.NUMERIC, 18, 4));
        table.addIndex(new Index("ix_" + TABLE + "_item", IndexType.NON_UNIQUE, "item_code", "qty"));

        PostgreSqlScriptGeneratorImpl generator = new PostgreSqlScriptGeneratorImpl(dataSource);
        ScriptObject[] scripts = generator.getScriptObject(table);

        List<String> createTable = sqlOf(scripts, ScriptAction.CREATE_TABLE);
        assertEquals(1, createTable.size());
        // A global_id column, varchar(20) not null, is put ahead of the declared columns although
        // the model never declares it.
        assertTrue(createTable.get(0).startsWith("create table " + TABLE + " (\nglobal_id varchar(20) not null,\n"));
        assertTrue(createTable.get(0).contains("\nitem_code varchar(30) not null,\nqty numeric(18, 4),\n"));
        // Exactly two index statements, in this order: a unique index on global_id, then the
        // declared index with its columns one per line.
        assertEquals(Arrays.asList(
                "create unique index ix_" + TABLE + "_global_id on " + TABLE + "\n(\nglobal_id\n)",
                "create index ix_" + TABLE + "_item on " + TABLE + "\n(\nitem_code,\nqty\n)"),
                sqlOf(scripts, ScriptAction.CREATE_INDEX));

        // Scripts run in array order, which works only if the create table comes before its
        // indexes.
        for (ScriptObject script : scripts) {
            execute(script.getSql());
        }
        generator.reset();

        // After reset, a generation for the same model returns no scripts because the table and
        // both indexes now exist.
        assertEquals(0, generator.getScriptObject(table).length);
    }

    /**
     * Keeps the SQL of the scripts with the given action, in their original order.
     */
    private static List<String> sqlOf(final ScriptObject[] scripts, final ScriptAction action) {
        return Arrays.stream(scripts).filter(s -> s.getScriptAction() == action)
                .map(ScriptObject::getSql).collect(Collectors.toList());
    }

    private void execute(final String sql) throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
