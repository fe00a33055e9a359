/*
 * Turns a database metadata object into an array of ScriptObject by choosing a branch on its
 * runtime type. Tables, sequences and views go to protected hooks that receive an open JDBC
 * connection; a Dml expands into one script per parameter set; a Script becomes a single execute
 * action when its ask hook allows it. Here the table, index, sequence and view hooks return null,
 * so subclasses supply real scripts, and any null result or exception reaches the caller as an
 * empty array. A data source must be set before getScriptObject is called, because each call opens
 * a connection, even for Dml and Script objects. The remaining helpers format column descriptions
 * and index names and check for single-column indexes, for use by subclasses.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.Script;
import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.View;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.sql.DataSource;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 脚本生成器基类
 */
public class BaseScriptGenerator implements ScriptGenerator {
    /**
     * Bound to BaseScriptGenerator rather than getClass(), so subclass output is logged under this
     * class name.
     */
    protected final Logger logger = LoggerFactory.getLogger(BaseScriptGenerator.class);
    /**
     * 数据源
     */
    private DataSource dataSource;

    /**
     * 脚本生成选择
     */
    private ScriptGeneratorOption option = new ScriptGeneratorOption();

    /**
     * 构造函数
     */
    public BaseScriptGenerator() {
    }

    /**
     * 构造函数
     *
     * @param dataSource 数据源
     */
    public BaseScriptGenerator(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 构造函数
     *
     * @param dataSource 数据源
     * @param option     脚本生成选项
     */
    public BaseScriptGenerator(final DataSource dataSource, final ScriptGeneratorOption option) {
        this.dataSource = dataSource;
        this.option = option;
    }

    /**
     * 获取数据源
     *
     * @return 数据源
     */
    @Override
    public DataSource getDataSource() {
        return this.dataSource;
    }

    /**
     * 设置数据源
     *
     * @param dataSource 数据源
     */
    @Override
    public void setDataSource(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 获取脚本生成选项
     *
     * @return 脚本生成选项
     */
    @Override
    public ScriptGeneratorOption getOption() {
        return this.option;
    }

    /**
     * 设置脚本生成选项
     *
     * @param option 脚本生成选项
     */
    @Override
    public void setOption(final ScriptGeneratorOption option) {
        this.option = option;
    }

    /**
     * 获取数据库元对象配置脚本
     *
     * @param dbMetaObject 元数据对象配置
     * @return 数据库脚本
     */
    @Override
    public ScriptObject[] getScriptObject(final BaseDbMetaDataObject dbMetaObject) {
        ScriptObject[] result = null;
        // The connection is closed by try-with-resources on every path. A null data source or a
        // failed connection lands in the catch below and yields an empty array.
        try (Connection connection = dataSource.getConnection()) {
            if (dbMetaObject instanceof Table) {
                // A table without columns produces no script, leaving result null.
                if (!((Table) dbMetaObject).getColumns().isEmpty()) {
                    result = this.getTableScript(connection, (Table) dbMetaObject);
                }
            } else if (dbMetaObject instanceof Sequence) {
                result = this.getSequenceScript(connection, (Sequence) dbMetaObject);
            } else if (dbMetaObject instanceof View) {
                result = this.getViewScript(connection, (View) dbMetaObject);
            } else if (dbMetaObject instanceof Dml) {
                result = this.getDmlScript((Dml) dbMetaObject);
            } else if (dbMetaObject instanceof Script) {
                Script scriptObject = (Script) dbMetaObject;
                // With no ask hook the script always runs; otherwise needExecute decides, and
                // false leaves result null.
                if (scriptObject.getScriptAsk() == null || scriptObject.getScriptAsk().needExecute(scriptObject)) {
                    result = new ScriptObject[]{new ScriptObject(ScriptAction.EXCUTE_SCRIPT, scriptObject.getBody())};
                }
            } else {
                // Metadata types not listed above produce an empty array rather than null.
                result = new ScriptObject[0];
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the caller cannot tell a failure from having
            // nothing to run.
            logger.error(e.getMessage(), e);
        }
        // Normalises every null, including the null the default hooks return, to an empty array,
        // so callers never receive null.
        return result != null ? result : new ScriptObject[0];
    }

    /**
     * 重置脚本，以便下次重新获取脚本
     */
    @Override
    public void reset() {

    }

    /**
     * 获取表结构脚本
     *
     * @param connection   数据库连接
     * @param dbMetaObject 元数据对象
     * @return 表结构脚本
     * @throws SQLException 异常
     */
    protected ScriptObject[] getTableScript(final Connection connection, final Table dbMetaObject) throws SQLException {
        // Returns null, which getScriptObject turns into an empty array; subclasses override this
        // to emit table DDL.
        return null;
    }

    /**
     * 获取索引脚本
     *
     * @param connection 数据库连接
     * @param dbMetaObject 元数据对象
     * @return 索引脚本
     * @throws SQLException 异常
     */
    protected ScriptObject[] getIndexScript(final Connection connection, final Table dbMetaObject) throws SQLException {
        // getScriptObject never calls this hook, so an override only runs if a subclass calls it
        // itself.
        return null;
    }

    /**
     * 获取序列脚本
     *
     * @param connection   数据库连接
     * @param dbMetaObject 元数据对象
     * @return 序列脚本
     * @throws SQLException 异常
     */
    protected ScriptObject[] getSequenceScript(final Connection connection, final Sequence dbMetaObject)
            throws SQLException {
        return null;
    }

    /**
     * 获取视图脚本
     *
     * @param connection   数据库连接
     * @param dbMetaObject 元数据对象
     * @return 视图脚本
     * @throws SQLException 异常
     */
    protected ScriptObject[] getViewScript(final Connection connection, final View dbMetaObject) throws SQLException {
        return null;
    }

    /**
     * 获取DML脚本
     *
     * @param dbMetaObject 元数据对象
     * @return DML脚本
     */
    protected ScriptObject[] getDmlScript(final Dml dbMetaObject) {
        // Keeps the order of getParams and drops params for which the Dml returns null; for
        // example, three params where one yields null give a two-element array.
        Collection<ScriptObject> scriptObjects = new ArrayList<>(30);
        for (ScriptParams params : dbMetaObject.getParams()) {
            ScriptObject scriptObject = dbMetaObject.getScript(params);
            if (scriptObject != null) {
                scriptObjects.add(scriptObject);
            }
        }
        return scriptObjects.toArray(new ScriptObject[scriptObjects.size()]);
    }

    /**
     * 获取字段描述
     *
     * @param column 表字段
     * @return 字段描述
     */
    protected String getColumnDesc(final Column column) {
        // With no value maps, only the column name is returned.
        if (column.getValueMaps().isEmpty()) {
            return column.getColumnName();
        } else {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(column.getColumnName() + " [");
            // Skips any entry that lacks column_value or column_value_name; for example, a column
            // named 是否 mapped y/是 and n/否 gives "是否 [y=是,n=否]".
            column.getValueMaps().forEach(v -> {
                Object key = v.get("column_value");
                Object value = v.get("column_value_name");
                if (key != null && value != null) {
                    sBuilder.append(key.toString() + "=" + value.toString() + ",");
                }
            });
            String endStr = sBuilder.toString();
            // Removes the trailing comma. If no entry was appended, this cut removes the "["
            // instead, giving "name ]".
            endStr = endStr.substring(0, endStr.length() - 1);
            endStr = endStr + "]";
            return endStr;
        }
    }

    /**
     * 获取唯一索引名称
     *
     * @param tableName 表名称
     * @param indexName 索引名称
     * @return 唯一索引名称, 默认为 [表名称.索引名称]
     */
    protected String getUniqueIndexName(final String tableName, final String indexName) {
        // For example, table t_user and index idx_code give "t_user.idx_code".
        return tableName + "." + indexName;
    }

    /**
     * 判断单列字段是否存在索引
     *
     * @param dbMetaObject 元数据对象
     * @param columnCode   字段编码
     * @return (boolean) 是否存在
     */
    protected final boolean existsColumnIndex(final Table dbMetaObject, final String columnCode) {
        boolean value = false;
        // A null index collection gives false.
        if (dbMetaObject.getIndexs() != null) {
            Iterator iterator = dbMetaObject.getIndexs().iterator();
            Index index;
            // Stops at the first index whose only column equals the lower-cased code; an index
            // that spans several columns does not count even if it contains the code. Running out
            // of indexes returns false.
            do {
                if (iterator.hasNext()) {
                    index = (Index) iterator.next();
                } else {
                    return value;
                }
            } while (index.getColumns().length != 1 || !ArrayUtils.contains(index.getColumns(), columnCode.toLowerCase()));

            value = true;
        }
        return value;
    }
}
