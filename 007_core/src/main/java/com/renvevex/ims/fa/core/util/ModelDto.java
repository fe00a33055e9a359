/*
 * Describes a data model: its code, type, SQL, backing table, logging mode and columns. It also
 * produces insert, modify, delete and where SQL for that model. The default overloads pass down to
 * the most specific abstract methods, filling in getTableName() and, for insert, a null column
 * list that means all columns. Implementations therefore need only the three-argument insert and
 * the two-argument modify and delete forms.
 */
package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;

import java.util.Collection;

/*****************************************************
 * 模块信息。
*****************************************************/
public interface ModelDto {
    /**
     * 模块代码。
     * @return 模块代码。
     */
    String getModelCode();

    /**
     * 是否有效。
     * @return true标示有效
     */
    boolean isValid();

    /**
     * 模块类型
     * @return 模块类型
     */
    String getModelType();

    /**
     * 模块sql语句。
     * @return 模块sql语句
     */
    String getModelSql();

    /**
     * 模块数据库表。
     * @return 模块数据库表
     */
    String getTableName();

    /**
     * 模块操作记录日志的方式。
     * @return 模块操作记录日志的方式
     */
    String getModelLogMode();

    /**
     * 是否包含指定的日志类型。
     * @param logMode 日志类型。
     * @return true表示包含
     */
    default boolean containLogMode(final String logMode) {
        String mode = getModelLogMode();

        // contains is a substring test, so a mode "IUD" would include both "U" and "IU". A null
        // mode means no log mode is included, and a null logMode throws whenever mode is not null.
        return mode != null ? mode.contains(logMode) : false;
    }

    /**
     * 模块所属系统模块代码。
     * @return 所属系统模块代码
     */
    String getSystemCode();

    /**
     * 模块描述。
     * @return 模块描述
     */
    String getRemark();

    /**
     * 返回执行的insert语句。
     * @param databaseType 数据库引擎类型。
     * @return insert语句
     */
    default String getInsertSql(final DatabaseType databaseType) {
        // The call passes down from this form to getInsertSql(getTableName(), databaseType) and
        // then to getInsertSql(tableName, null, databaseType).
        return getInsertSql(getTableName(), databaseType);
    }

    /**
     * 返回执行的insert语句。
     * @param tableName 表名。
     * @param databaseType 数据库引擎类型。
     * @return insert语句
     */
    default String getInsertSql(final String tableName, final DatabaseType databaseType) {
        // A null column list stands for every column of the model.
        return getInsertSql(tableName, null, databaseType);
    }

    /**
     * 返回执行的insert语句。
     * @param tableName 表名。
     * @param columnCodes 参加更新的字段，如果此值为null，则表示全部。
     * @param databaseType 数据库引擎类型。
     * @return insert语句
     */
    String getInsertSql(final String tableName, final String [] columnCodes, final DatabaseType databaseType);

    /**
     * 返回执行的modify语句。
     * @param dataRow 行记录。
     * @return modify语句
     */
    default String getModifySql(final DataRow dataRow) {
        // Uses the model's own table. The two-argument form lets the same row be written to
        // another table.
        return getModifySql(dataRow, getTableName());
    }

    /**
     * 返回执行的modify语句。
     * @param dataRow 行记录。
     * @param tableName 表名
     * @return modify语句
     */
    String getModifySql(final DataRow dataRow, final String tableName);

    /**
     * 返回执行的delete语句。
     * @param dataRow 行记录。
     * @return delete语句
     */
    default String getDeleteSql(final DataRow dataRow) {
        // Deletes from the model's own table; pass a table name to the two-argument form to target
        // another.
        return getDeleteSql(dataRow, getTableName());
    }

    /**
     * 返回执行的delete语句。
     * @param dataRow 行记录。
     * @param tableName 表名。
     * @return delete语句
     */
    String getDeleteSql(final DataRow dataRow, final String tableName);

    /**
     * 返回符合条件的where语句。
     * @param dataRow 行记录。
     * @return 符合条件的where语句
     */
    String getWhereSql(final DataRow dataRow);

    /**
     * 获得指定的字段对象。
     * @param columnCode 字段代码。
     * @return 字段对象
     */
    ModelColumnDto getColumn(final String columnCode);

    /**
     * 获得字段集合。
     * @return 字段集合
     */
    Collection<ModelColumnDto> getColumns();

    /**
     * 获得关键字段。
     * @return 关键字段
     */
    String [] getKeyColumnCodes();

    /**
     * 获得默认值。
     * @return 默认值。
     */
    DataRow getDefaultValues();
}
