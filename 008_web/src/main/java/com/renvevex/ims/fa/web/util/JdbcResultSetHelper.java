/*
 * Copies JDBC result-set rows into DataRow and DataTable objects. Column metadata is read once per
 * result set into a JdbcColumnDto array. createDataRow then reads each column by index through
 * ConvertHelper.getJdbcValue. The two table loaders differ only in how they handle limits. The
 * column-map helpers add a derived "_<code>_name" value for columns ColumnMapHelper knows:
 * createMapColumns picks the columns, and createColumnMapValue fills them per row.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.JdbcColumnDto;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.dao.util.ColumnAttributeUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * jdbc查询结果集数据转换方法类。
 *
 *
 */
public class JdbcResultSetHelper {

    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private ParamHelper paramHelper;
    @Autowired
    private ConvertHelper convertHelper;
    @Autowired
    private ConfigHelper configHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     *
     * 查询结果集数据填充到 DataTable 对象中
     *
     * @throws SQLException
     */
    public void toDataTable(final ResultSet resultSet, final DataTable dataTable, final int maxCount) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        ColumnAttributeUtils.setColumnAttributes(dataTable, metaData, configHelper.getDatabaseType());
        JdbcColumnDto[] columns = ColumnAttributeUtils.createJdbcColumns(metaData);
        // System-wide ceiling read from the "query_max_record_count" parameter, checked
        // independently of the caller's maxCount.
        int limitCount = paramHelper.getInt("query_max_record_count");
        int count = 0;
        while (resultSet.next()) {
            // With maxCount 10, the 11th row is not added; it only sets the moreRecords flag "y",
            // so the table holds at most maxCount rows.
            if (++count > maxCount) {
                dataTable.setMoreRecords("y");
                break;
            }
            dataTable.add(createDataRow(columns, resultSet));
            // Checked after the row is added: with a limit of 1000 and maxCount above it, row 1001
            // is added and then the exception is thrown.
            if (count > limitCount) {
                throw new SystemException(messageHelper.getAsFormat("common.query.overflow.limit", new Object[]{limitCount}));
            }
        }
    }

    /**
     *
     * 查询结果集数据按指定行数填充到 DataTable 对象中,并检查设置的结果范围最大值。
     *
     * @throws SQLException
     */
    public void toDataTableAndCheckLimit(final ResultSet resultSet, final DataTable dataTable, final int maxCount)
            throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        ColumnAttributeUtils.setColumnAttributes(dataTable, metaData, configHelper.getDatabaseType());
        JdbcColumnDto[] columns = ColumnAttributeUtils.createJdbcColumns(metaData);
        int count = 0;
        while (resultSet.next()) {
            // Here exceeding maxCount is an error rather than a flag: with maxCount 500, rows 1 to
            // 500 are added and the 501st throws.
            if (++count > maxCount) {
                throw new SystemException(messageHelper.getAsFormat("common.query.overflow.limit", new Object[]{maxCount}));
            }
            dataTable.add(createDataRow(columns, resultSet));
        }
    }

    /**
     *
     * 查询结果集数据填充到 DataRow 对象中。
     *
     * @throws SQLException
     */
    public DataRow toDataRow(final ResultSet resultSet) throws SQLException {
        // Only the first row is read and the cursor is left after it; an empty result returns
        // null.
        return resultSet.next() ? createDataRow(ColumnAttributeUtils.createJdbcColumns(resultSet.getMetaData()), resultSet) : null;
    }

    /**
     *
     * 创建查询数据对象。
     *
     * @throws SQLException
     */
    public DataRowImpl createDataRow(final JdbcColumnDto[] columns, final ResultSet resultSet) throws SQLException {
        DataRowImpl dataRow = new DataRowImpl();
        // ResultSet columns are numbered from 1 while the array starts at 0, hence the index i -
        // 1.
        for (int i = 1; i <= columns.length; i++) {
            JdbcColumnDto columnDto = columns[i - 1];
            dataRow.setObject(columnDto.getColumnCode(), convertHelper.getJdbcValue(resultSet, i, columnDto.getColumnType()));
        }
        return dataRow;
    }

    public void createColumnMapValue(final DataRow dataRow, final Collection<String> mapColumns) {
        if (mapColumns != null) {
            for (String columnCode : mapColumns) {
                String mapColumnCode = getMapColumnName(columnCode);
                // The mapped value is looked up from the column's string value and stored under
                // the derived name, replacing any existing value there.
                dataRow.setObject(mapColumnCode, columnMapHelper.getColumnValueName(columnCode, dataRow.getString(columnCode)));
            }
        }
    }

    public Collection<String> createMapColumns(final SelectParams selectParams, final Collection<ColumnAttribute> columnAttributes) {
        // Only the exact value "y" enables mapping; otherwise null is returned, which
        // createColumnMapValue treats as no columns.
        boolean enableColumnMap = "y".equals(selectParams.getEnableColumnMap());
        if (enableColumnMap) {
            Collection<String> mapColumns = new ArrayList<>(16);
            for (ColumnAttribute attribute : columnAttributes) {
                if (columnMapHelper.exists(attribute.getName())) {
                    mapColumns.add(attribute.getName());
                }
            }
            return mapColumns;
        }
        return null;
    }

    /**
     * For example, "status" becomes "_status_name".
     */
    public String getMapColumnName(final String columnCode) {
        return "_" + columnCode + "_name";
    }

}
