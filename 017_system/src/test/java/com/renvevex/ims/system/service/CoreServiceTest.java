/*
 * Builds a CoreService on a TestDb table with real check, conversion and result-set helpers and
 * mocked configuration. It then calls executeSelector twice: once by selector code and once with a
 * full definition sent in the request. The mocks fix PostgreSQL as the database type and cap query
 * results at 100 rows.
 */
package com.renvevex.ims.system.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.CheckException;
import com.renvevex.ims.fa.core.impl.SelectorDtoImpl;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.cache.SelectorCacheHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.impl.SqlConvertHelperImpl;
import com.renvevex.ims.fa.web.impl.ConvertHelperImpl;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.JdbcResultSetHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.fa.web.util.SqlTrackerHelper;

import org.junit.jupiter.api.Test;

/**
 * 选择器: 查询语句只取自选择器定义, 请求中的列、表、排序与条件不拼入语句
 */
class CoreServiceTest {

    @Test
    void selectorRunsOnlyTheStoredDefinition() {
        TestDb db = new TestDb("zt_core_selector");
        // Two rows, A and B: an unfiltered run returns 2, while one filtered by the request's
        // where clause would return 1.
        db.exec("create table zt_item (global_id varchar(20), item_code varchar(20))",
                "insert into zt_item values ('1', 'A'), ('2', 'B')");
        SelectorDtoImpl selector = new SelectorDtoImpl();
        selector.setValid(true);
        selector.setListColumn("item_code");
        selector.setListTableName("zt_item");
        // Empty where and search settings leave the stored query unfiltered.
        selector.setWhereSql("");
        selector.setSearchColumn("");
        selector.setListSortColumn("item_code");
        SelectorCacheHelper selectorCacheHelper = mock(SelectorCacheHelper.class);
        // Only the code zt_item resolves to this definition.
        when(selectorCacheHelper.getSelector("zt_item")).thenReturn(selector);
        ConfigHelper configHelper = mock(ConfigHelper.class);
        when(configHelper.getDatabaseType()).thenReturn(DatabaseType.POSTGRESQL);
        ParamHelper paramHelper = mock(ParamHelper.class);
        when(paramHelper.getInt("query_max_record_count")).thenReturn(100);
        RequestHelper requestHelper = mock(RequestHelper.class);
        ConvertHelperImpl convertHelper = new ConvertHelperImpl();
        // Each helper is built before it is passed on, ending with the service, which also gets
        // the test database's jdbc.
        CheckHelper checkHelper = db.wire(new CheckHelper(), requestHelper);
        JdbcResultSetHelper resultSetHelper = db.wire(new JdbcResultSetHelper(), paramHelper, convertHelper, configHelper,
                mock(ColumnMapHelper.class));
        CoreService service = db.wire(new CoreService(), checkHelper, selectorCacheHelper, configHelper, paramHelper,
                requestHelper, convertHelper, resultSetHelper, db.jdbc, new SqlConvertHelperImpl(), mock(SqlTrackerHelper.class), mock(GrantHelper.class));

        Params stored = Params.create();
        stored.setString("selector_code", "zt_item");
        // No filter and a cap of 100 mean both rows come back.
        assertEquals(2, service.executeSelector(stored).size());

        Params free = Params.create();
        free.setString("list_column", "item_code");
        free.setString("list_table_name", "zt_item");
        free.setString("list_sort_column", "item_code");
        free.setString("where_sql", "and item_code = 'A'");
        // The request carries no selector_code, only columns, table, sort and a where clause, and
        // must raise CheckException.
        assertThrows(CheckException.class, () -> service.executeSelector(free));
    }
}
