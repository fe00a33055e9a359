/*
 * Contract for producing SQL text from a base select statement for a given DatabaseType. Select
 * and row count generation each come in three overloads: SelectParams with a ConditionMapDto
 * collection, SelectParams alone, or a PageConfig. The remaining methods take only the statement
 * plus, where they need it, a row count or an alias.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.ConditionMapDto;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;

import java.util.Collection;

public interface SqlConvertHelper {

    String getSelectSql(final DatabaseType databaseType, final String selectSql, final SelectParams selectParams, final Collection<ConditionMapDto> conditionMaps);

    String getSelectSql(final DatabaseType databaseType, final String selectSql, final SelectParams selectParams);

    String getSelectSql(final DatabaseType databaseType, final String selectSql, final PageConfig pageConfig);

    String getRowCountSql(final DatabaseType databaseType, final String selectSql, final SelectParams selectParams, final Collection<ConditionMapDto> conditionMaps);

    String getRowCountSql(final DatabaseType databaseType, final String selectSql, final SelectParams selectParams);

    String getRowCountSql(final DatabaseType databaseType, final String selectSql, final PageConfig pageConfig);

    String getHasDataSql(final DatabaseType databaseType, final String selectSql);

    String getSelectOneSql(final DatabaseType databaseType, final String selectSql);

    String getSelectTopSql(final DatabaseType databaseType, final String selectSql, final int rowCount);

    /**
     * Takes both an alias and a row count, unlike getSelectTopSql, which takes only the count.
     */
    String getSubSelectSql(final DatabaseType databaseType, final String selectSql, final String alias, final int rowCount);
}
