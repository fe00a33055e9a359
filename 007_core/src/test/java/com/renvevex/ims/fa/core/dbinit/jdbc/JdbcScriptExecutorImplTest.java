/*
 * Checks that in cache mode an insert script whose full-table load failed loads the table again on
 * the next script, so a row that already exists is not inserted. A Dml keyed on param_code with
 * cache mode on yields one insert script for p1, which is run twice. The select-all statement
 * times out on its first query and returns one row holding p1 on the second. Every other prepared
 * statement is an insert mock whose executeUpdate must never be called.
 */
package com.renvevex.ims.fa.core.dbinit.jdbc;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptObject;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLTimeoutException;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * Insert scripts in cache mode: a table whose full load failed is loaded again by the next script.
 */
class JdbcScriptExecutorImplTest {

    @Test
    void failedCacheLoadIsRetriedSoExistingRowIsNotInsertedAgain() throws Exception {
        Dml dml = new Dml("ims_param");
        dml.setKeyColumns("param_code");
        // Cache mode makes the key check use the full-table load that the select-all statement
        // below answers.
        dml.setCacheMode(true);
        ScriptParams params = new ScriptParams(ScriptType.INSERT);
        params.setString("param_code", "p1");
        ScriptObject script = dml.getScript(params);

        ResultSetMetaData metaData = mock(ResultSetMetaData.class);
        when(metaData.getColumnCount()).thenReturn(1);
        when(metaData.getColumnName(1)).thenReturn("param_code");
        ResultSet rows = mock(ResultSet.class);
        when(rows.getMetaData()).thenReturn(metaData);
        // The result set yields exactly one row: next returns true once, then false.
        when(rows.next()).thenReturn(true, false);
        when(rows.getString(1)).thenReturn("p1");
        PreparedStatement selectAll = mock(PreparedStatement.class);
        // The first executeQuery throws a timeout and the second returns the p1 row, so the first
        // script meets a failed load and the second must load again.
        when(selectAll.executeQuery()).thenThrow(new SQLTimeoutException("timeout")).thenReturn(rows);
        PreparedStatement insert = mock(PreparedStatement.class);
        Connection connection = mock(Connection.class);
        // The general stub comes first so that the more specific stub for the select-all text
        // overrides it for that exact string.
        when(connection.prepareStatement(anyString())).thenReturn(insert);
        when(connection.prepareStatement(dml.getSelectAllScript())).thenReturn(selectAll);
        DataSource dataSource = mock(DataSource.class);
        when(dataSource.getConnection()).thenReturn(connection);

        // The same script is passed twice in the array; the third argument is null.
        new JdbcScriptExecutorImpl(dataSource).execute(dml, new ScriptObject[] {script, script}, null);

        verify(insert, never()).executeUpdate();
    }
}
