/*
 * Builds PostgreSQL DDL that brings the current schema in line with table, sequence and view
 * models. It reads the catalog through the given connection and returns ScriptObject entries, each
 * tagged with a ScriptAction. getTableScript loads every column of current_schema() once into
 * tableCacheMap. It then emits either a full create script, built by getCreateTableScript with
 * range partitions when a partition column is set, or per-column add and alter statements. In both
 * cases it appends index statements from getIndexScript and comment statements. The column cache
 * lasts until reset, so table scripts are compared against the catalog as it was at the first
 * table call.
 */
package com.renvevex.ims.fa.core.dbinit.impl;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.jdbc.ColumnDto;
import com.renvevex.ims.fa.core.dbinit.jdbc.IndexDto;
import com.renvevex.ims.fa.core.dbinit.jdbc.JdbcUtils;
import com.renvevex.ims.fa.core.dbinit.jdbc.ViewDto;
import com.renvevex.ims.fa.core.dbinit.util.BaseScriptGenerator;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.fa.core.dbinit.util.ScriptAction;
import com.renvevex.ims.fa.core.dbinit.util.ScriptGeneratorOption;
import com.renvevex.ims.fa.core.dbinit.util.ScriptObject;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Postgresql数据库脚本生成器，基于数据库元数据生成脚本。
 *
 */
public class PostgreSqlScriptGeneratorImpl extends BaseScriptGenerator {
    /**
     * 索引名称最大长度。
     */
    private static final int MAX_INDEX_NAME_LEN = 63;

    /**
     * 表字段缓存。
     */
    private Map<String, List<ColumnDto>> tableCacheMap = null;

    /**
     * 构造方法。
     */
    public PostgreSqlScriptGeneratorImpl() {
        super();
    }

    /**
     * 构造方法。
     *
     * @param dataSource 数据源。
     */
    public PostgreSqlScriptGeneratorImpl(final DataSource dataSource) {
        super(dataSource);
    }

    /**
     * 构造方法。
     *
     * @param dataSource 数据源。
     * @param option     脚本生成器选项。
     */
    public PostgreSqlScriptGeneratorImpl(final DataSource dataSource, final ScriptGeneratorOption option) {
        super(dataSource, option);
    }

    /**
     * 重置脚本生成器。
     */
    @Override
    public void reset() {
        // Dropping the cache makes the next getTableScript call re-read every column of the
        // current schema, so DDL run since then becomes visible; without it the generator keeps
        // comparing against the first snapshot.
        tableCacheMap = null;
    }

    /**
     * 获取表脚本。
     *
     * @param connection 数据库连接。
     * @param dbMetaObject     要生成的数据模型对象。
     * @return 返回表脚本。
     * @throws SQLException 数据库异常。
     */
    @Override
    protected ScriptObject[] getTableScript(final Connection connection, final Table dbMetaObject) throws SQLException {
        // Statements are collected in emission order and the caller receives them in that same
        // order. A create table therefore always precedes its indexes and comments.
        Collection<ScriptObject> scriptObjects = new ArrayList<>(16);

        // The column query runs only on the first call after construction or reset; later tables
        // are looked up in this map without another round trip.
        if (tableCacheMap == null) {
            tableCacheMap = new HashMap<>(16);

            // 获取数据库的表字段列表。
            String sql = "select x.table_schema,x.table_name,x.column_name,x.data_type,x.is_nullable as nullable"
                    + ",x.numeric_precision as data_precision,x.numeric_scale as data_scale,x.character_maximum_length as data_length"
                    + ",y.comment\n"
                    + "from\n"
                    + "information_schema.columns x left join (\n"
                    + "select a.relname as table_name, b.attname as column_name,col_description (b.attrelid, b.attnum ) AS comment\n"
                    + "from  pg_class as a,\n"
                    + "pg_attribute as b \n"
                    + "where\n"
                    + "\ta.oid = b.attrelid \n"
                    + "and b.attnum > 0\n"
                    + ") y\n"
                    + "on x.table_name = y.table_name and x.column_name = y.column_name\n"
                    + "where x.table_schema=current_schema()";

            // Each row is one column of a table in current_schema(). Rows are grouped into
            // per-table lists keyed by table_name exactly as the catalog stores it. The left join
            // only contributes the column comment, so a column without a comment still appears,
            // with a null comment.
            JdbcUtils.queryList(connection, sql, resultSet -> {
                String tableName = resultSet.getString("table_name");
                List<ColumnDto> tableColumns = tableCacheMap.get(tableName);

                if (tableColumns == null) {
                    tableColumns = new ArrayList<>(16);
                    tableCacheMap.put(tableName, tableColumns);
                }

                ColumnDto columnDto = new ColumnDto();
                columnDto.setTableName(resultSet.getString("table_name"));
                columnDto.setColumnCode(resultSet.getString("column_name"));
                columnDto.setColumnType(resultSet.getString("data_type"));
                // information_schema reports is_nullable as the text YES or NO, so any value other
                // than YES is read as not null.
                columnDto.setNullable("YES".equals(resultSet.getString("nullable")));

                // The DTO's precision holds the numeric scale. For numeric(10,2) this stores 2,
                // and the size set below becomes 10, matching how Column size and precision feed
                // numeric(size, precision).
                columnDto.setPrecision(resultSet.getInt("data_scale"));

                // ResultSet.getInt returns 0 for SQL NULL, so non-numeric columns fall through to
                // character_maximum_length. A varchar(50) gets size 50, while text or timestamp
                // have both values null and end with size 0.
                if (resultSet.getInt("data_precision") > 0) {
                    columnDto.setSize(resultSet.getInt("data_precision"));
                } else {
                    columnDto.setSize(resultSet.getInt("data_length"));
                }

                columnDto.setComment(resultSet.getString("comment"));
                tableColumns.add(columnDto);
            });
        }

        // 找出表对应的字段列表。
        List<ColumnDto> columns = tableCacheMap.get(dbMetaObject.getName().toLowerCase());

        // The lookup uses the lowercased model name, which matches how PostgreSQL stores unquoted
        // identifiers. A table absent from the map gets an empty list here, so it takes the same
        // create branch as a table with no cached columns.
        if (columns == null) {
            columns = new ArrayList<>(16);
        }

        // An empty column list is treated as a missing table. The branch emits the whole create
        // script, the model's indexes, an optional partition-column index and the table comment;
        // column comments are added after this if/else for both branches.
        if (columns.isEmpty()) {
            // 表不存在。

            // 新建表：带字段。
            ScriptObject[] tableScripts = getCreateTableScript(dbMetaObject);

            for (ScriptObject scriptObject : tableScripts) {
                scriptObjects.add(scriptObject);
            }

            // 获取索引脚本。
            ScriptObject[] indexScripts = getIndexScript(connection, dbMetaObject);

            // For a table not yet in the catalog the index existence checks find nothing, so each
            // non-key index is scripted. On a partitioned table, key indexes are scripted per
            // existing partition, and there are none yet.
            for (ScriptObject scriptObject : indexScripts) {
                scriptObjects.add(scriptObject);
            }

            // 判断是否需要创建分区字段索引。
            if (StringUtils.isNotEmpty(dbMetaObject.getPartitionColumnCode())) {
                // The extra index is named ix_<table>_<partition column>, e.g.
                // ix_orders_created_at for table ORDERS partitioned on CREATED_AT. It is added
                // only when existsColumnIndex returns false for that column, and this name is not
                // shortened to MAX_INDEX_NAME_LEN.
                if (existsColumnIndex(dbMetaObject, dbMetaObject.getPartitionColumnCode()) == false) {
                    String indexName = "ix_" + dbMetaObject.getName().toLowerCase() + "_"
                            + dbMetaObject.getPartitionColumnCode().toLowerCase();
                    StringBuilder sBuilder = new StringBuilder();
                    sBuilder.append("create index " + indexName + " on "
                            + dbMetaObject.getName().toLowerCase() + " ");
                    sBuilder.append("(");
                    sBuilder.append(dbMetaObject.getPartitionColumnCode().toLowerCase());
                    sBuilder.append(")");
                    scriptObjects.add(new ScriptObject(ScriptAction.CREATE_INDEX, sBuilder.toString(), indexName));
                }
            }

            // 注释。
            scriptObjects.add(new ScriptObject(ScriptAction.COMMENT
                    , "comment on table " + dbMetaObject.getName().toLowerCase()
                    + " is " + String.format("'%s'", StringUtils.replace(dbMetaObject.getDesc(), "'", "''"))));
            // Registers the table under its lowercase name. The list stored is the same empty
            // list, so a later call for the same name within this cache lifetime again finds no
            // columns and takes the create branch.
            tableCacheMap.put(dbMetaObject.getName().toLowerCase(), columns);
        } else {
            // 表已存在。
            String columnDefinition = "";

            // 处理字段。
            for (Column column : dbMetaObject.getColumns()) {
                // Reset for each model column so a definition built for an earlier column cannot
                // leak into this column's statement; sBuilder is likewise fresh on each pass.
                columnDefinition = "";
                StringBuilder sBuilder = new StringBuilder();
                // CoreUtils.searchColumn picks the catalog column for this model column code out
                // of the cached list; null means the existing table has no such column.
                ColumnDto currentDto = CoreUtils.searchColumn(columns, column.getColumnCode());

                // Missing columns are added only when the model marks them as stored; non-stored
                // columns produce no DDL. The type mapping matches getCreateTableScript: STRING to
                // varchar(size), DATE to timestamp, MEMO to text, BINARY to bytea, and any other
                // type to numeric(size, precision).
                if (currentDto == null) {
                    // 新字段不存在于旧表中。

                    // 仅存储字段生成新增字段脚本。
                    if (column.isStore()) {
                        // 字段定义。
                        if (ColumnType.STRING == column.getType()) {
                            // 字符串。
                            columnDefinition = column.getColumnCode().toLowerCase()
                                    + " varchar(" + column.getSize() + ")";
                        } else if (ColumnType.DATE == column.getType()) {
                            // 日期时间。
                            columnDefinition = column.getColumnCode().toLowerCase()
                                    + " timestamp";
                        } else if (ColumnType.MEMO == column.getType()) {
                            // 大字符串。
                            columnDefinition = column.getColumnCode().toLowerCase()
                                    + " text";
                        } else if (ColumnType.BINARY == column.getType()) {
                            // 二进制。
                            columnDefinition = column.getColumnCode().toLowerCase()
                                    + " bytea";
                        } else {
                            // 数值型。
                            columnDefinition = column.getColumnCode().toLowerCase()
                                    + " numeric(" + column.getSize() + ", " + column.getPrecision() + ")";
                        }

                        // 修改表。
                        sBuilder.append("alter table ");
                        sBuilder.append(dbMetaObject.getName().toLowerCase());
                        sBuilder.append(" add ");
                        sBuilder.append(columnDefinition);

                        // 非空。
                        if (column.isNullable() == false) {
                            // A non-null NUMERIC column AMOUNT with size 12 and precision 2 on
                            // table ORDERS yields "alter table orders add amount numeric(12, 2)
                            // not null".
                            sBuilder.append(" not null");
                        }

                        // ADD_COLUMN entries are named by the lowercase column code, the same
                        // naming used for MODIFY_COLUMN below.
                        scriptObjects.add(new ScriptObject(ScriptAction.ADD_COLUMN
                                , sBuilder.toString(), column.getColumnCode().toLowerCase()));
                    }
                } else {
                    // 新字段存在于旧表中。
                    columnDefinition = "";

                    // 判断字段是否变更。
                    if (ColumnType.STRING == column.getType()) {
                        // 字符串。
                        if (column.getSize() != currentDto.getSize()
                                || column.isNullable() != currentDto.isNullable()) {
                            // A STRING column is rewritten when its size or its nullability
                            // differs from the catalog. The type clause is emitted even when only
                            // nullability changed, so the statement always has an "alter column
                            // ... type" part to which the null clause is attached.
                            columnDefinition = column.getColumnCode().toLowerCase()
                                    + " type varchar(" + column.getSize() + ")";
                        }
                    } else if (ColumnType.DATE == column.getType()) {
                        // 日期。
                        if (column.isNullable() != currentDto.isNullable()) {
                            // DATE columns have no size to compare, so only a nullability change
                            // triggers the alter, re-stating the type as timestamp.
                            columnDefinition = column.getColumnCode().toLowerCase()
                                    + " type timestamp";
                        }
                    } else if (ColumnType.NUMERIC == column.getType()) {
                        // 数值。
                        if (column.getSize() != currentDto.getSize()
                                || column.isNullable() != currentDto.isNullable()
                                || column.getPrecision() != currentDto.getPrecision()) {
                            // Size is compared with the cached numeric_precision and precision
                            // with the cached numeric_scale. A model numeric(12,2) against a
                            // catalog numeric(10,2) gives "amount type numeric(12,2)".
                            columnDefinition = column.getColumnCode().toLowerCase()
                                    + " type numeric(" + column.getSize() + "," + column.getPrecision() + ")";
                        }
                    } else {
                        // 其他类型不做变更。
                        columnDefinition = "";
                    }

                    // An empty definition means either nothing changed or the type is one this
                    // code never alters: MEMO, BINARY or any type other than STRING, DATE and
                    // NUMERIC. In that case no statement is emitted.
                    if (StringUtils.isNotEmpty(columnDefinition)) {
                        // 发生变更。
                        sBuilder.append("alter table "
                                + dbMetaObject.getName().toLowerCase() + " alter column ");
                        sBuilder.append(columnDefinition);

                        // 非空判断。
                        if (column.isNullable() == false) {
                            // Nullability changes ride on the same statement as extra
                            // comma-separated actions. A size-50 column going from nullable to
                            // non-null yields "alter table t alter column name type varchar(50),
                            // alter column name set not null ".
                            if (currentDto.isNullable()) {
                                // 空转非空。
                                sBuilder.append(", alter column "
                                        + column.getColumnCode().toLowerCase() + " set not null ");
                            }
                        } else {
                            // The reverse transition appends drop not null; when nullability is
                            // unchanged, only the type clause is kept.
                            if (currentDto.isNullable() == false) {
                                // 非空转空。
                                sBuilder.append(", alter column "
                                        + column.getColumnCode().toLowerCase() + " drop not null ");
                            }
                        }

                        scriptObjects.add(new ScriptObject(ScriptAction.MODIFY_COLUMN
                                , sBuilder.toString(), column.getColumnCode().toLowerCase()));
                    }
                }
            }

            // 是否需要设置表注释。
            if (StringUtils.isNotEmpty(dbMetaObject.getDesc())) {
                // The table comment is checked only when the model has a description.
                // StringUtils.isNotEmpty is false for null and empty, so such models leave any
                // existing comment untouched.
                Collection<ColumnDto> tableList = new ArrayList<>(16);

                // 查找表注释。
                String sql = "select  a.relname as table_name"
                        + ",obj_description(a.oid) as table_comment\n"
                        + "from pg_class a\n"
                        + "join pg_namespace b on a.relnamespace=b.oid and b.nspname=current_schema()\n"
                        + "where a.relname=? and ((a.relkind=?) or (a.relkind=?))";

                // Looks up the relation by lowercase name in current_schema(). The relkind is
                // restricted to r, an ordinary table, or p, a partitioned table, and the comment
                // is read with obj_description.
                JdbcUtils.queryList(connection, sql, resultSet -> {
                    ColumnDto columnDto = new ColumnDto();
                    columnDto.setTableName(resultSet.getString("table_name"));
                    columnDto.setTableComment(resultSet.getString("table_comment"));
                    tableList.add(columnDto);
                }, new Object[]{dbMetaObject.getName().toLowerCase(), "r", "p"});

                // If no relation is found, no comment is emitted. Otherwise the row from
                // CoreUtils.getAnyOne is compared with the description, and String.equals treats a
                // null stored comment as different.
                if (tableList.size() > 0) {
                    ColumnDto dtoFound = CoreUtils.getAnyOne(tableList);

                    if (dbMetaObject.getDesc().equals(dtoFound.getTableComment()) == false) {
                        // Quotes in the description are doubled before it is wrapped in single
                        // quotes, so a description of it's becomes 'it''s' in the SQL literal, the
                        // same escaping as the create branch.
                        scriptObjects.add(new ScriptObject(ScriptAction.COMMENT
                                , "comment on table " + dbMetaObject.getName().toLowerCase()
                                + " is " + String.format("'%s'", StringUtils.replace(dbMetaObject.getDesc(), "'", "''"))));
                    }
                }
            }

            // 获取索引脚本。
            ScriptObject[] indexScripts = getIndexScript(connection, dbMetaObject);

            // Index statements for an existing table come after all column adds and alters, so an
            // index on a newly added column follows the statement that adds the column.
            for (ScriptObject scriptObject : indexScripts) {
                scriptObjects.add(scriptObject);
            }
        }

        // 字段注释生成。
        for (Column column : dbMetaObject.getColumns()) {
            // This runs for both branches. For a newly created table the cached list is empty, so
            // searchColumn finds nothing and every stored column gets a comment statement.
            ColumnDto columnDto = CoreUtils.searchColumn(columns, column.getColumnCode());

            // 字段注释不存在或其值发生变更。
            String columnDesc = getColumnDesc(column);
            // A comment is needed when the column is not in the catalog or its cached comment
            // differs from getColumnDesc. String.equals returns false for a null argument, so a
            // column with no catalog comment is scripted.
            boolean needsComment = (columnDto == null || columnDesc.equals(columnDto.getComment()) == false);

            // 仅存储字段生成字段注释。
            if (needsComment && column.isStore()) {
                // The description is placed between single quotes, with its own quotes doubled.
                String commentSql = "comment on column " + dbMetaObject.getName().toLowerCase()
                        + "." + column.getColumnCode().toLowerCase() + " is '" + StringUtils.replace(columnDesc, "'", "''") + "'";
                // Non-stored columns are skipped because they were never created. The entry is
                // named by the column code as given by the model, without lowercasing.
                scriptObjects.add(new ScriptObject(ScriptAction.COMMENT, commentSql, column.getColumnCode()));
            }
        }

        // An empty result means no column, comment or index difference was found for this table.
        return scriptObjects.toArray(new ScriptObject[scriptObjects.size()]);
    }

    /**
     * 获取序列脚本。
     * 生成创建序列语句。
     *
     * @param connection 数据库连接。
     * @param dbMetaObject     要生成的数据模型对象。
     * @return 返回序列脚本。
     * @throws SQLException 数据库异常。
     */
    @Override
    protected ScriptObject[] getSequenceScript(final Connection connection, final Sequence dbMetaObject) throws SQLException {
        // Looks up any relation with the lowercase sequence name in current_schema(), without
        // filtering on relkind, and reads its comment cast to varchar.
        String sql = "select a.relname,cast(obj_description(a.relfilenode,'pg_class') as varchar) as comment\n"
                + "from pg_class a\n"
                + "join pg_namespace b on a.relnamespace = b.oid\n"
                + "where b.nspname=current_schema() and a.relname=?";
        Collection<ColumnDto> columns = new ArrayList<>();
        JdbcUtils.queryList(connection, sql, resultSet -> {
            ColumnDto columnDto = new ColumnDto();
            columnDto.setTableName(resultSet.getString("relname"));
            columnDto.setComment(resultSet.getString("comment"));
            columns.add(columnDto);
        }, new Object[]{dbMetaObject.getName().toLowerCase()});

        // No matching relation means the sequence is missing. A create sequence and its comment
        // are then returned together, in that order.
        if (columns.isEmpty()) {
            ScriptObject createScript = new ScriptObject(ScriptAction.CREATE_SEQUENCE
                    , String.format("create sequence " + dbMetaObject.getName().toLowerCase() + "\n"));
            ScriptObject commentScript = new ScriptObject(ScriptAction.COMMENT
                    , String.format("comment on sequence %s is '%s'"
                    , dbMetaObject.getName().toLowerCase(), dbMetaObject.getDesc()));
            return new ScriptObject[]{createScript, commentScript};
        }

        // An existing sequence gets a new comment only when the description differs from the
        // stored one, with a null stored comment counting as different. Otherwise an empty array
        // is returned.
        if (dbMetaObject.getDesc().equals(CoreUtils.getAnyOne(columns).getComment()) == false) {
            return new ScriptObject[]{
                    new ScriptObject(ScriptAction.COMMENT
                            , String.format("comment on sequence %s is '%s'"
                            , dbMetaObject.getName().toLowerCase(), dbMetaObject.getDesc()))
            };
        } else {
            return new ScriptObject[0];
        }
    }

    /**
     * 获取视图脚本。
     *
     * @param connection 数据库连接。
     * @param dbMetaObject     要生成的数据模型对象。
     * @return 返回视图脚本。
     * @throws SQLException 数据库异常。
     */
    @Override
    protected ScriptObject[] getViewScript(final Connection connection, final View dbMetaObject) throws SQLException {
        // Views are always rebuilt, so any change in the model body takes effect. The result holds
        // a drop when the view exists, then create or replace with the model body, then the view
        // comment: three entries, or two for a new view.
        Collection<ScriptObject> scriptObjects = new ArrayList<>(30);
        String sql = "select a.relname,cast(obj_description(a.relfilenode,'pg_class') as varchar) as comment\n"
                + "from pg_class a\n"
                + "join pg_namespace b on a.relnamespace = b.oid\n"
                + "where b.nspname=current_schema() and a.relname=? and a.relkind=?";
        Collection<ViewDto> views = new ArrayList<>();
        // relkind v limits the lookup to plain views in current_schema(), so a table of the same
        // name does not trigger a drop view.
        JdbcUtils.queryList(connection, sql, resultSet -> {
            ViewDto viewDto = new ViewDto();
            viewDto.setViewName(resultSet.getString("relname"));
            viewDto.setComment(resultSet.getString("comment"));
            views.add(viewDto);
        }, new Object[]{dbMetaObject.getName().toLowerCase(), "v"});

        // Dropping first lets the new body change the column list. PostgreSQL's create or replace
        // view alone refuses to remove, rename or retype existing view columns.
        if (views.isEmpty() == false) {
            scriptObjects.add(new ScriptObject(ScriptAction.DROP_VIEW
                    , "drop view " + dbMetaObject.getName().toLowerCase()));
        }

        // 创建视图。
        scriptObjects.add(new ScriptObject(ScriptAction.CREATE_VIEW
                , "create or replace view " + dbMetaObject.getName().toLowerCase() + " as\n" + dbMetaObject.getBody()));

        // 设置视图注释。
        scriptObjects.add(new ScriptObject(ScriptAction.COMMENT, String.format("comment on view %s is '%s'"
                , dbMetaObject.getName().toLowerCase(), dbMetaObject.getDesc())));

        return scriptObjects.toArray(new ScriptObject[scriptObjects.size()]);
    }

    /**
     * 获取索引脚本。
     *
     * @param connection 数据库连接。
     * @param dbMetaObject     要生成的数据模型对象。
     * @return 返回索引脚本。
     * @throws SQLException 数据库异常。
     */
    @Override
    protected ScriptObject[] getIndexScript(final Connection connection, final Table dbMetaObject) throws SQLException {
        // Only indexes missing from the catalog are scripted; existing indexes are never altered
        // or dropped. When a partition column is set, primary keys and unique indexes are built on
        // each partition and other indexes on the parent. Otherwise every index is built once on
        // the table.
        Collection<ScriptObject> scriptObjects = new ArrayList<>(16);

        if (StringUtils.isNotEmpty(dbMetaObject.getPartitionColumnCode())) {
            // 分区表。

            // 获得分区索引。
            for (Index index : dbMetaObject.getIndexs()) {
                // Primary keys and unique indexes count as keys here. On a partitioned table they
                // are scripted per partition, plus an optional plain index on the parent.
                boolean isKey = IndexType.PRIMARY_KEY == index.getType()
                        || IndexType.UNIQUE.equals(index.getType());

                if (isKey) {
                    Collection<ColumnDto> partitionTables = new ArrayList<>();
                    // Lists the partitions of the parent. pg_inherits links each child to the
                    // parent oid, relispartition keeps only declarative partitions, and both sides
                    // must be in current_schema(). Only partition_name is read; the other two
                    // columns are constant empty strings.
                    String sql = "select '' as column_code,d.relname as partition_name,\n"
                            + "'' as partition_exp\n"
                            + "from pg_tables a\n"
                            + "join pg_class b on a.tablename = b.relname\n"
                            + "join pg_inherits c on c.inhparent=b.oid\n"
                            + "join pg_class d on c.inhrelid=d.oid\n"
                            + "join pg_namespace e on d.relnamespace=e.oid and e.nspname=current_schema()\n"
                            + "where a.schemaname=current_schema() and b.relname=?\n"
                            + "and b.relkind in ('r','p') and d.relispartition = true";

                    JdbcUtils.queryList(connection, sql, resultSet -> {
                        ColumnDto indexDto = new ColumnDto();
                        indexDto.setTableName(resultSet.getString("partition_name"));
                        partitionTables.add(indexDto);
                    }, new Object[]{dbMetaObject.getName().toLowerCase()});

                    for (ColumnDto columnDto : partitionTables) {
                        // reltype 0 restricts the match to relations without a row type, such as
                        // indexes, so a table that happens to share the name is not counted as the
                        // index.
                        sql = "select a.relname,b.nspname\n"
                                + "from pg_class a\n"
                                + "join pg_namespace b on a.relnamespace = b.oid\n"
                                + "where b.nspname=current_schema() and a.relname=? and a.reltype=0\n";
                        String tableName = columnDto.getTableName();
                        // The suffix is the text after the last underscore of the partition name.
                        // Index pk_orders on partition orders_p1 becomes pk_orders_p1, and the
                        // default partition orders_default gives pk_orders_default. A name without
                        // an underscore is used whole. The model index name keeps its original
                        // case.
                        int underscorePos = tableName.lastIndexOf("_");
                        String suffix = tableName;

                        if (underscorePos >= 0) {
                            suffix = tableName.substring(underscorePos + 1);
                        }

                        String indexName = index.getName() + "_" + suffix;
                        Collection<IndexDto> indexes = new ArrayList<>();
                        JdbcUtils.queryList(connection, sql, resultSet -> {
                            IndexDto indexDto = new IndexDto();
                            indexDto.setIndexName(resultSet.getString("relname"));
                            indexes.add(indexDto);
                        }, new Object[]{indexName});

                        // Only a missing per-partition index is scripted. A primary key becomes
                        // "alter table <partition> add constraint <name> primary key (", and a
                        // unique index becomes "create unique index <name> on <partition> (". The
                        // column list and closing parenthesis follow.
                        if (indexes.isEmpty()) {
                            StringBuilder stringBuilder = new StringBuilder();

                            if (IndexType.PRIMARY_KEY == index.getType()) {
                                // 主键。
                                stringBuilder.append("alter table "
                                        + tableName + " add constraint "
                                        + indexName + " primary key ( ");
                                stringBuilder.append("\n");
                            } else if (IndexType.UNIQUE == index.getType()) {
                                // 唯一索引。
                                stringBuilder.append("create unique index "
                                        + indexName + " on " + tableName + "\n");
                                stringBuilder.append("(");
                                stringBuilder.append("\n");
                            } else {
                                // 普通索引。
                                stringBuilder.append("create index "
                                        + indexName + " on " + tableName + "\n");
                                stringBuilder.append("(");
                                stringBuilder.append("\n");
                            }

                            // Columns are lowercased and joined with a comma and newline: key
                            // columns A and B give "a,\nb" inside the parentheses.
                            int i = 0;
                            String[] indexColumns = index.getColumns();

                            for (String columCode : indexColumns) {
                                if (i == 0) {
                                    stringBuilder.append(columCode.toLowerCase());
                                } else {
                                    stringBuilder.append(",\n" + columCode.toLowerCase());
                                }

                                i++;
                            }

                            stringBuilder.append("\n");
                            stringBuilder.append(")");
                            scriptObjects.add(new ScriptObject(ScriptAction.CREATE_INDEX, stringBuilder.toString(), indexName));
                        }
                    }

                    // 键字段不含global_id时，在主表上另建普通索引。
                    if (ArrayUtils.contains(index.getColumns(), "global_id") == false) {
                        // This block runs when the key columns do not contain the exact string
                        // global_id; the check is case-sensitive. The parent index is named
                        // ix_<table> followed by each key column, e.g. ix_orders_order_no for
                        // table ORDERS keyed on ORDER_NO.
                        String indexName = "ix_" + dbMetaObject.getName().toLowerCase();

                        for (String columnCode : index.getColumns()) {
                            indexName = indexName + "_" + columnCode.toLowerCase();
                        }

                        // PostgreSQL keeps at most 63 bytes of an identifier. Cutting the name to
                        // 63 characters, which for ASCII names is the same, lets the pg_indexes
                        // check below compare against the name the server would store.
                        if (indexName.length() > MAX_INDEX_NAME_LEN) {
                            indexName = StringUtils.left(indexName, MAX_INDEX_NAME_LEN);
                        }

                        Collection<IndexDto> indexes = new ArrayList<>(16);
                        String indexSql = "select tablename,indexname from pg_indexes\n"
                                + "where schemaname = current_schema() and tablename=? and indexname=?";
                        JdbcUtils.queryList(connection, indexSql, resultSet -> {
                            IndexDto indexDto = new IndexDto();
                            indexDto.setIndexName(resultSet.getString("indexname"));
                            indexes.add(indexDto);
                        }, new Object[]{dbMetaObject.getName().toLowerCase(), indexName});

                        // A missing parent index is created as "create index <name> on <table>("
                        // followed by the key columns, one per line.
                        if (indexes.isEmpty()) {
                            StringBuilder sBuilder = new StringBuilder();
                            // 普通索引。
                            sBuilder.append("create index ");
                            sBuilder.append(indexName);
                            sBuilder.append(" on ");
                            sBuilder.append(dbMetaObject.getName().toLowerCase());
                            sBuilder.append("(");
                            sBuilder.append("\n");

                            // 索引字段。
                            int i = 0;

                            for (String columCode : index.getColumns()) {
                                if (i == 0) {
                                    sBuilder.append(columCode.toLowerCase());
                                } else {
                                    sBuilder.append(",\n" + columCode.toLowerCase());
                                }
                                i++;
                            }

                            sBuilder.append("\n");
                            sBuilder.append(")");
                            scriptObjects.add(new ScriptObject(ScriptAction.CREATE_INDEX
                                    , sBuilder.toString(), indexName));
                        }
                    }
                } else {
                    // 非主键及唯一索引。
                    Collection<IndexDto> indexes = new ArrayList<>();
                    // Non-key indexes of a partitioned table are created once on the parent under
                    // the lowercased model name, after checking pg_indexes for that name on the
                    // parent in current_schema().
                    String sql = "select tablename,indexname from pg_indexes\n"
                            + "where schemaname=current_schema() and tablename=? and indexname=?";
                    JdbcUtils.queryList(connection, sql, resultSet -> {
                        IndexDto indexDto = new IndexDto();
                        indexDto.setIndexName(resultSet.getString("indexname"));
                        indexes.add(indexDto);
                    }, new Object[]{dbMetaObject.getName().toLowerCase()
                            , index.getName().toLowerCase()});

                    if (indexes.isEmpty()) {
                        StringBuilder sBuilder = new StringBuilder();
                        // 普通索引。
                        sBuilder.append("create index "
                                + index.getName().toLowerCase()
                                + " on " + dbMetaObject.getName().toLowerCase() + "\n");
                        sBuilder.append("(");
                        sBuilder.append("\n");

                        // 索引字段。
                        int i = 0;

                        for (String columCode : index.getColumns()) {
                            if (i == 0) {
                                sBuilder.append(columCode.toLowerCase());
                            } else {
                                sBuilder.append(",\n" + columCode.toLowerCase());
                            }

                            i++;
                        }

                        sBuilder.append("\n");
                        sBuilder.append(")");
                        scriptObjects.add(new ScriptObject(ScriptAction.CREATE_INDEX
                                , sBuilder.toString(), index.getName().toLowerCase()));
                    }
                }
            }
        } else {
            // 非分区表。

            for (Index index : dbMetaObject.getIndexs()) {
                // Each index, including a primary key, is looked up by its lowercase name in
                // pg_indexes. This works for primary keys because PostgreSQL names the index
                // backing a constraint after the constraint.
                Collection<IndexDto> indexes = new ArrayList<>();
                String sql = "select tablename,indexname from pg_indexes\n"
                        + "where schemaname = current_schema() and tablename=? and indexname=?";
                JdbcUtils.queryList(connection, sql, resultSet -> {
                    IndexDto indexDto = new IndexDto();
                    indexDto.setIndexName(resultSet.getString("indexname"));
                    indexes.add(indexDto);
                }, new Object[]{dbMetaObject.getName().toLowerCase()
                        , index.getName().toLowerCase()});

                if (indexes.isEmpty()) {
                    StringBuilder sBuilder = new StringBuilder();

                    // A primary key is added as a named constraint whose prefix already contains
                    // the opening parenthesis. That is why only the unique and plain branches
                    // append "(" separately.
                    if (IndexType.PRIMARY_KEY == index.getType()) {
                        // 主键。
                        sBuilder.append("alter table " + dbMetaObject.getName().toLowerCase()
                                + " add constraint " + index.getName().toLowerCase()
                                + " primary key ( ");
                        sBuilder.append("\n");
                    } else if (IndexType.UNIQUE == index.getType()) {
                        // 唯一索引。
                        sBuilder.append("create unique index "
                                + index.getName().toLowerCase() + " on "
                                + dbMetaObject.getName().toLowerCase() + "\n");
                        sBuilder.append("(");
                        sBuilder.append("\n");
                    } else {
                        // 普通索引。
                        sBuilder.append("create index "
                                + index.getName().toLowerCase() + " on "
                                + dbMetaObject.getName().toLowerCase() + "\n");
                        sBuilder.append("(");
                        sBuilder.append("\n");
                    }

                    int i = 0;
                    String[] indexColumns = index.getColumns();

                    for (String columCode : indexColumns) {
                        if (i == 0) {
                            sBuilder.append(columCode.toLowerCase());
                        } else {
                            sBuilder.append(",\n" + columCode.toLowerCase());
                        }

                        i++;
                    }

                    sBuilder.append("\n");
                    sBuilder.append(")");
                    scriptObjects.add(new ScriptObject(ScriptAction.CREATE_INDEX
                            , sBuilder.toString(), index.getName().toLowerCase()));
                }
            }
        }

        return scriptObjects.toArray(new ScriptObject[scriptObjects.size()]);
    }

    /**
     * 获取建表语句。
     *
     * @param dbMetaObject 数据库对象。
     * @return 返回建表语句。
     */
    private ScriptObject[] getCreateTableScript(final Table dbMetaObject) {
        // Returns the create table statement first and, for a partitioned model, one "create table
        // ... partition of" per range followed by a default partition. All are CREATE_TABLE
        // entries in that order.
        Collection<ScriptObject> scriptObjects = new ArrayList<>(30);

        StringBuilder sBuilder = new StringBuilder();
        // count holds the number of non-stored columns, and i counts the definitions emitted.
        // Together they let the loop leave the comma off the last emitted definition.
        int count = 0;
        int i = 0;

        // 统计非存储字段数量。
        for (Column column : dbMetaObject.getColumns()) {
            if (column.isStore() == false) {
                count++;
            }
        }

        // 新建表：带字段。
        sBuilder.append("create table ");
        sBuilder.append(dbMetaObject.getName().toLowerCase());
        sBuilder.append(" (\n");

        // 生成建表SQL语句。
        for (Column column : dbMetaObject.getColumns()) {
            // 非存储字段直接跳过。
            if (column.isStore() == false) {
                continue;
            }

            // 字段定义。
            if (ColumnType.STRING == column.getType()) {
                // 字符串。
                sBuilder.append(column.getColumnCode().toLowerCase()
                        + " varchar(" + column.getSize() + ")");
            } else if (ColumnType.DATE == column.getType()) {
                // 日期时间。
                sBuilder.append(column.getColumnCode().toLowerCase()
                        + " timestamp");
            } else if (ColumnType.MEMO == column.getType()) {
                // 大字符串。
                sBuilder.append(column.getColumnCode().toLowerCase()
                        + " text");
            } else if (ColumnType.BINARY == column.getType()) {
                sBuilder.append(column.getColumnCode().toLowerCase()
                        + " bytea");
            } else {
                // 数值型。
                sBuilder.append(column.getColumnCode().toLowerCase()
                        + " numeric(" + column.getSize() + ", " + column.getPrecision() + ")");
            }

            // 非空。
            if (column.isNullable() == false) {
                sBuilder.append(" not null");
            }

            i++;

            // With 5 model columns of which 1 is not stored, count is 1, so a comma follows the
            // 1st, 2nd and 3rd emitted definitions but not the 4th. If no column is stored, the
            // column list is empty.
            if (i != dbMetaObject.getColumns().size() - count) {
                sBuilder.append(",");
            }

            sBuilder.append("\n");
        }

        sBuilder.append(")\n");

        // A partitioned table uses range partitioning on the lowercased partition column; the
        // partitions themselves are appended as separate statements below.
        if (StringUtils.isNotEmpty(dbMetaObject.getPartitionColumnCode())) {
            // 设置分区字段。
            sBuilder.append("partition by range("
                    + dbMetaObject.getPartitionColumnCode().toLowerCase() + ")\n");
        }

        scriptObjects.add(new ScriptObject(ScriptAction.CREATE_TABLE
                , sBuilder.toString()));

        if (StringUtils.isNotEmpty(dbMetaObject.getPartitionColumnCode())) {
            // 分区表。
            Calendar beginTime = Calendar.getInstance();

            // 需要生成的分区数量。
            int partitionCount = dbMetaObject.getPartitionCount();

            // 分区。
            for (int index = 0; index < partitionCount; index++) {
                // The first range starts on day 1 of the current month, or in January of the
                // current year for YEAR cycles. Only month and day are moved; the time of day from
                // Calendar.getInstance is kept. A partition count of zero or less skips the loop,
                // leaving only the default partition.
                if (PartitionCycleType.YEAR == dbMetaObject.getPartitionCycleType()) {
                    // 设为一月。
                    beginTime.set(Calendar.MONTH
                            , beginTime.getMinimum(Calendar.MONTH));
                }

                // 设为1号。
                beginTime.set(Calendar.DAY_OF_MONTH
                        , beginTime.getMinimum(Calendar.DAY_OF_MONTH));
                // endTime is a new Calendar on each pass, starting as a copy of beginTime and
                // advanced by cycleValue years or months. It is then moved back to day 1, and to
                // January for YEAR cycles.
                Calendar endTime = Calendar.getInstance();
                endTime.setTime(beginTime.getTime());

                // 按年分区。
                if (PartitionCycleType.YEAR == dbMetaObject.getPartitionCycleType()) {
                    endTime.add(Calendar.YEAR, dbMetaObject.getCycleValue());
                } else {
                    // 按月。
                    endTime.add(Calendar.MONTH, dbMetaObject.getCycleValue());
                }

                // 按年分区。
                if (PartitionCycleType.YEAR == dbMetaObject.getPartitionCycleType()) {
                    // 设为一月。
                    endTime.set(Calendar.MONTH, beginTime.getMinimum(Calendar.MONTH));
                }

                // 设为1号。
                endTime.set(Calendar.DAY_OF_MONTH, endTime.getMinimum(Calendar.DAY_OF_MONTH));
                // 分区名后缀格式为yyyy或yyyyMM。
                String partitionName = "";

                // 按年分区。
                if (PartitionCycleType.YEAR == dbMetaObject.getPartitionCycleType()) {
                    // Monthly partitions are named <table>_yyyyMM and yearly ones <table>_yyyy,
                    // both from the range start. With a monthly cycleValue of 3, consecutive names
                    // are three months apart. The part after the last underscore becomes the
                    // per-partition index suffix in getIndexScript.
                    partitionName = dbMetaObject.getName().toLowerCase()
                            + "_" + CoreUtils.formatDate(beginTime.getTime(), "yyyy");
                } else {
                    // 按月。
                    partitionName = dbMetaObject.getName().toLowerCase()
                            + "_" + CoreUtils.formatDate(beginTime.getTime(), "yyyyMM");
                }

                // PostgreSQL treats the from bound as inclusive and the to bound as exclusive.
                // Consecutive partitions therefore share a boundary value without overlapping.
                String partitionSql = "create table "
                        + partitionName + " partition of " + dbMetaObject.getName().toLowerCase()
                        + " for values from ('" + CoreUtils.formatDate(beginTime.getTime(), null) + "')"
                        + " to ('" + CoreUtils.formatDate(endTime.getTime(), null) + "')";
                // The next range starts exactly at this range's end, keeping the ranges
                // contiguous. The month and day resets at the top of the next pass leave it
                // unchanged, because endTime was already set to day 1, and to January for YEAR
                // cycles.
                beginTime = endTime;
                scriptObjects.add(new ScriptObject(ScriptAction.CREATE_TABLE, partitionSql));
            }

            // 新建默认分区。
            scriptObjects.add(new ScriptObject(ScriptAction.CREATE_TABLE
                    , "create table " + dbMetaObject.getName().toLowerCase()
                    + "_default partition of " + dbMetaObject.getName().toLowerCase() + " default"));
        }

        // The order is parent table, the range partitions oldest first, then the default
        // partition, which accepts any row that falls outside every generated range.
        return scriptObjects.toArray(new ScriptObject[scriptObjects.size()]);
    }
}
