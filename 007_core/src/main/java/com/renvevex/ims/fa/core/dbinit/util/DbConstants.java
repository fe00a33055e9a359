/*
 * Shared names and limits for database initialisation: bean names for the master and query
 * transaction managers, data sources and JDBC templates, sort priorities, audit column names and
 * captions, and numeric value bounds.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import java.math.BigDecimal;

public class DbConstants {
    public static final String MASTER_TRANSACTION_MANAGER_NAME = "masterTransactionManager";
    public static final String QUERY_TRANSACTION_MANAGER_NAME = "queryTransactionManager";

    public static final String MASTER_DATASOURCE_NAME = "masterDataSource";
    public static final String QUERY_DATASOURCE_NAME = "queryDataSource";

    public static final String MASTER_JDBC_TEMPLATE_NAME = "masterJdbcTemplate";
    public static final String QUERY_JDBC_TEMPLATE_NAME = "queryJdbcTemplate";

    /**
     * Base priorities that form the leading part of DbMetaDataMgr's sort keys, where lower runs
     * earlier. DDL objects sit just above 10 (tables 11 or 12, views 13, sequences 14) and DML
     * sits at 50 to 52.
     */
    public static final int DDL_PRIORITY = 10;
    public static final int DML_PRIORITY = 50;
    /**
     * Derived points for scripts, which use their annotation priority as their sort base. A script
     * at 20 runs after all DDL and before DML, and a script at 60 runs after all DML.
     */
    public static final int BEFORE_DML_PRIORITY = DDL_PRIORITY + 10;
    public static final int AFTER_DML_PRIORITY = DML_PRIORITY + 10;

    /**
     * Audit column codes that ScriptParams.setScriptType fills for insert and update scripts.
     */
    public static final String CREATED_BY = "created_by";
    public static final String CREATED_DATE = "created_date";
    public static final String UPDATED_BY = "updated_by";
    public static final String UPDATED_DATE = "updated_date";
    public static final String GLOBAL_ID_COLUMN = "global_id";
    public static final String OLD_GLOBAL_ID_COLUMN = "old_global_id";

    /**
     * Display captions for the four audit columns above, in the same order.
     */
    public static final String CREATED_BY_CAPTION = "创建人";
    public static final String CREATED_DATE_CPATION = "创建时间";
    public static final String UPDATED_BY_CPATION = "修改人";
    public static final String UPDATED_DATE_CPATION = "修改时间";

    /**
     * Value bounds grouped by kind. Amounts share the quantity bounds of 14 integer digits and 6
     * fractional digits.
     */
    public static final BigDecimal STAT_MIN_VALUE = BigDecimal.valueOf(-9999);
    public static final BigDecimal STAT_MAX_VALUE = BigDecimal.valueOf(9999);
    public static final BigDecimal INT_MIN_VALUE = BigDecimal.valueOf(-9999999999L);
    public static final BigDecimal INT_MAX_VALUE = BigDecimal.valueOf(9999999999L);
    public static final BigDecimal INT64_MIN_VALUE = new BigDecimal("-999999999999999999");
    public static final BigDecimal INT64_MAX_VALUE = new BigDecimal("999999999999999999");
    public static final BigDecimal QTY_MIN_VALUE = new BigDecimal("-99999999999999.999999");
    public static final BigDecimal QTY_MAX_VALUE = new BigDecimal("99999999999999.999999");
    public static final BigDecimal AMOUNT_MIN_VALUE = QTY_MIN_VALUE;
    public static final BigDecimal AMOUNT_MAX_VALUE = QTY_MAX_VALUE;
}
