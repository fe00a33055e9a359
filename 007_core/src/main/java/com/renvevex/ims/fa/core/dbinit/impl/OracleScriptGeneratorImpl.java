/*
 * Builds Oracle DDL as ScriptObject arrays for tables, indexes, views and sequences by comparing
 * declared metadata with the schema read over JDBC. getTableScript reads the database banner once,
 * which decides whether range partitioning is emitted. On its first call it also loads every
 * column of the user's tables into tableCacheMap. It then emits either a create-table script with
 * its indexes and comments, or add/modify column statements plus missing indexes, followed by
 * table and column comments that differ from the stored ones. reset drops only the column cache,
 * so the next table call re-reads the dictionary while dbVersion keeps its value.
 */
package com.renvevex.ims.fa.core.dbinit.impl;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.jdbc.ColumnDto;
import com.renvevex.ims.fa.core.dbinit.jdbc.IndexDto;
import com.renvevex.ims.fa.core.dbinit.jdbc.JdbcUtils;
import com.renvevex.ims.fa.core.dbinit.util.BaseScriptGenerator;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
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

import org.apache.commons.lang3.StringUtils;

public class OracleScriptGeneratorImpl extends BaseScriptGenerator {

    /**
     * Lowercase marker searched for in the lowercased banner text by isEnterpriseVersion.
     */
    private static final String ENTERPRISE_VERSION_STR = "enterprise edition";
    
    /**
     * Maps a table name, as stored in user_tab_columns, to its columns in column_id order; null
     * means the dictionary has not been read yet.
     */
    private Map<String, List<ColumnDto>> tableCacheMap = null;
    /**
     * Lowercased banner from v$version; stays empty until the first getTableScript call fills it.
     */
    private String dbVersion = "";
    
    public OracleScriptGeneratorImpl() {
        
    }
    
    public OracleScriptGeneratorImpl(DataSource dataSource) {
        super(dataSource);
    }
    
    public OracleScriptGeneratorImpl(DataSource dataSource, ScriptGeneratorOption option) {
        super(dataSource, option);
    }
    
    @Override
    public void reset() {
        this.tableCacheMap = null;
    }
    
    @Override
    protected ScriptObject[] getTableScript(Connection connection, Table dbMetaObject) throws SQLException {
        // Only queried while still empty, so the banner is read once per instance even across
        // reset calls.
        if(StringUtils.isEmpty(this.dbVersion)) {
            String sql = "select banner as ver_str from v$version";
            JdbcUtils.query(connection, sql, (rs) -> {
                this.dbVersion = rs.getString("ver_str").toLowerCase();
            });
        }
        
        Collection<ScriptObject> scriptObjects=new ArrayList<>(16);
        
        // One query loads the columns of every table owned by the connecting user, so all later
        // tables are answered from memory until reset.
        if(this.tableCacheMap==null) {
            this.tableCacheMap=new HashMap<>(16);
            String sql;
            // data_precision is coalesced to 0, so columns without a precision fall through to
            // data_length in the row mapper.
            sql = "select '' as table_schema, a.table_name,a.column_name,a.data_type,\n"
                    + "cast(a.data_length as numeric(18, 4)) as data_length,\n"
                    + "cast(nvl(a.data_precision,'0') as numeric(18, 4)) as data_precision,a.data_scale,a.nullable,\n"
                    + "b.comments,c.comments as tablecomments\n"
                    + "from user_tab_columns a\n"
                    + "left join user_col_comments b\n"
                    + "on a.table_name = b.table_name and a.column_name = b.column_name\n"
                    + "left join user_tab_comments c\n"
                    + "on a.table_name = c.table_name\n"
                    + "order by a.table_name,a.column_id";
            JdbcUtils.queryList(connection, sql, (rs) -> {
                String tableName=rs.getString("table_name");
                
                List<ColumnDto> columns=this.tableCacheMap.get(tableName);
                if(columns==null) {
                    columns=new ArrayList<>(16);
                    this.tableCacheMap.put(tableName,columns);
                }
                
                ColumnDto columnDto = new ColumnDto();
                columnDto.setTableName(rs.getString("table_name"));
                columnDto.setColumnCode(rs.getString("column_name"));
                columnDto.setColumnType(rs.getString("data_type"));
                columnDto.setNullable("Y".equals(rs.getString("nullable")));
                // The dictionary's data_scale is stored as the DTO precision, which is compared
                // with the declared column precision for numeric columns.
                columnDto.setPrecision(rs.getInt("data_scale"));
                // Columns with a positive data_precision take it as their size; all others use
                // data_length, which is a byte count and is halved for string columns when
                // compared.
                if(rs.getInt("data_precision")>0) {
                    columnDto.setSize(rs.getInt("data_precision"));
                }
                else {
                    columnDto.setSize(rs.getInt("data_length"));
                }
                columnDto.setComment(rs.getString("comments"));
                columnDto.setTableComment(rs.getString("tablecomments"));
                columns.add(columnDto);
            });
        }
        
        // The name is uppercased because the cache keys come straight from the dictionary.
        List<ColumnDto> columns = tableCacheMap.get(dbMetaObject.getName().toUpperCase());
        if (columns == null) {
            columns = new ArrayList<>(16);
        }
        // A table with no cached columns is treated as absent and gets a full create script.
        if (columns.isEmpty()) {
            // 表不存在，生成创建表的脚本
            ScriptObject[] tableScripts = this.getCreateTableScript(dbMetaObject);
            for (ScriptObject scriptObject : tableScripts) {
                scriptObjects.add(scriptObject);
            }

            ScriptObject[] indexScripts=this.getIndexScript(connection, dbMetaObject);
            for (ScriptObject scriptObject : indexScripts) {
                scriptObjects.add(scriptObject);
            }

            // The partition column gets its own plain index, named ix_<table>_<column>, unless one
            // of the declared indexes already covers it.
            if (StringUtils.isNotEmpty(dbMetaObject.getPartitionColumnCode())
                    && !this.existsColumnIndex(dbMetaObject, dbMetaObject.getPartitionColumnCode())) {
                String indexName = "ix_" + dbMetaObject.getName().toLowerCase() + "_"
                        + dbMetaObject.getPartitionColumnCode().toLowerCase();

                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("create index " + indexName + " on " + dbMetaObject.getName().toLowerCase() + " ");
                sBuilder.append("(");
                sBuilder.append(dbMetaObject.getPartitionColumnCode().toLowerCase());
                sBuilder.append(")");

                scriptObjects.add(new ScriptObject(ScriptAction.CREATE_INDEX, sBuilder.toString(), indexName));
            }
            // Single quotes in the description are doubled for the SQL literal, so O'Brien becomes
            // 'O''Brien'.
            scriptObjects.add(new ScriptObject(ScriptAction.COMMENT, "comment on table "
                    + dbMetaObject.getName().toLowerCase() + " is " + String.format("'%s'", StringUtils.replace(dbMetaObject.getDesc(), "'", "''"))));
            this.tableCacheMap.put(dbMetaObject.getName().toUpperCase(),columns);
        } 
        else {
            for (Column column : dbMetaObject.getColumns()) {
                String s = "";
                StringBuilder sBuilder = new StringBuilder();

                // Declared columns are matched to cached columns through CoreUtils.searchColumn; a
                // null result means the column must be added.
                ColumnDto currentDto = CoreUtils.searchColumn(columns, column.getColumnCode());
                if (currentDto == null) {
                    // A non-stored column that is missing from the table produces no statement.
                    if (column.isStore()) {
                        if (ColumnType.STRING == column.getType()) {
                            s = column.getColumnCode().toLowerCase() + " nvarchar2(" + column.getSize() + ")";
                        } else if (ColumnType.DATE == column.getType()) {
                            s = column.getColumnCode().toLowerCase() + " date";
                        } else if (ColumnType.MEMO == column.getType()) {
                            s = column.getColumnCode().toLowerCase() + " clob";
                        } else if (ColumnType.BINARY == column.getType()) {
                            s = column.getColumnCode().toLowerCase() + " blob";
                        } else {
                            s = column.getColumnCode().toLowerCase() + " numeric(" + column.getSize() + ", "
                                    + column.getPrecision() + ")";
                        }

                        sBuilder.append("alter table ");
                        sBuilder.append(dbMetaObject.getName().toLowerCase());
                        sBuilder.append(" add ");
                        sBuilder.append(s);

                        // A nullable column gets no clause and relies on the column default; only
                        // non-null columns get "not null".
                        if (column.isNullable()) {

                        } else {
                            sBuilder.append(" not null");
                        }

                        scriptObjects.add(new ScriptObject(ScriptAction.ADD_COLUMN, sBuilder.toString(),
                                column.getColumnCode().toLowerCase()));
                    }
                    continue;
                }
                s = "";

                if (ColumnType.STRING == column.getType()) {
                    // The cached size of a string column is data_length, so it is halved before
                    // the comparison: a stored length of 100 matches a declared size of 50.
                    int dbColumnSize = currentDto.getSize() / 2;
                    // A change in nullability alone also triggers a modify, which repeats the
                    // unchanged type.
                    if (column.getSize() != dbColumnSize || column.isNullable() != currentDto.isNullable()) {
                        s = column.getColumnCode().toLowerCase() + " nvarchar2(" + column.getSize() + ")";
                    }
                } else if (ColumnType.DATE == column.getType()) {
                    if (column.isNullable() != currentDto.isNullable()) {
                        s = column.getColumnCode().toLowerCase() + " date";
                    }
                } else if (ColumnType.NUMERIC == column.getType()) {
                    // Example: declared numeric(18,2) against a stored size of 18 and scale 4
                    // differs in precision, so "modify ... numeric(18,2)" is emitted.
                    if (column.getSize() != currentDto.getSize() || column.isNullable() != currentDto.isNullable()
                            || column.getPrecision() != currentDto.getPrecision()) {
                        s = column.getColumnCode().toLowerCase() + " numeric(" + column.getSize() + ","
                                + column.getPrecision() + ")";
                    }
                } else {
                    // MEMO, BINARY and any other types are never modified, even if the stored type
                    // differs.
                    s = "";
                }

                if (StringUtils.isNotEmpty(s)) {
                    sBuilder.append("alter table " + dbMetaObject.getName().toLowerCase() + " modify ");
                    sBuilder.append(s);

                    // A null or not null clause is added only when the nullability actually
                    // changes; a type-only change emits no clause.
                    if (column.isNullable()) {
                        if (currentDto.isNullable()) {
                            // nothing
                        } else {
                            sBuilder.append(" null");
                        }
                    } else {
                        if (currentDto.isNullable()) {
                            sBuilder.append(" not null");
                        } else {
                            // nothing
                        }
                    }
                    scriptObjects.add(new ScriptObject(ScriptAction.MODIFY_COLUMN, sBuilder.toString(),
                            column.getColumnCode().toLowerCase()));
                }
            }
            
            // Existing tables still get missing declared indexes, but not the extra
            // partition-column index.
            ScriptObject[] indexScripts=this.getIndexScript(connection, dbMetaObject);
            for (ScriptObject scriptObject : indexScripts) {
                scriptObjects.add(scriptObject);
            }
        }

        // Every cached row of a table carries the same joined table comment, so any one row is
        // compared. A new table has an empty list and skips this check because its comment was
        // already emitted above.
        if (columns.size()>0 && !dbMetaObject.getDesc().equals(CoreUtils.getAnyOne(columns).getTableComment())) {

            scriptObjects.add(new ScriptObject(ScriptAction.COMMENT, "comment on table "
                    + dbMetaObject.getName().toLowerCase() + " is " + String.format("'%s'", StringUtils.replace(dbMetaObject.getDesc(), "'", "''"))));
        }

        for (Column column : dbMetaObject.getColumns()) {
            ColumnDto columnDto = CoreUtils.searchColumn(columns, column.getColumnCode());

            // The description is cut to ColumnDescDef.STR_MAX before comparing, so the stored text
            // and the emitted text are the same length.
            String columnDesc = StringUtils.left(this.getColumnDesc(column), ColumnDescDef.STR_MAX.getSize());
            // A column with no cached row, whether in a new table or newly added, always gets a
            // comment statement.
            boolean v = columnDto == null || !columnDesc.equals(columnDto.getComment());

            if (v) {
                // Non-stored columns never receive a comment, even when v is true.
                if (column.isStore()) {
                    scriptObjects.add(
                            new ScriptObject(ScriptAction.COMMENT,
                                    "comment on column "
                                            + dbMetaObject.getName().toLowerCase() + "."
                                            + column.getColumnCode().toLowerCase() + " is "
                                            + String.format("'%s'", StringUtils.replace(columnDesc, "'", "''")),
                                    column.getColumnCode().toLowerCase()));
                }
            }
        }
        
        return scriptObjects.toArray(new ScriptObject[scriptObjects.size()]);
    }
    
    @Override
    protected ScriptObject[] getIndexScript(Connection connection,Table dbMetaObject) throws SQLException{
        
        Collection<ScriptObject> scriptObjects=new ArrayList<>(3);
        
        // Each declared index runs its own dictionary lookup by uppercased table and index name.
        for(Index index:dbMetaObject.getIndexs()) {
            Collection<IndexDto> indexs=new ArrayList<>();
            
            String sql;
            sql = "select index_name,table_name from user_indexes where table_name=? and index_name=?";
            JdbcUtils.queryList(connection, sql, (rs) -> {
                IndexDto indexDto = new IndexDto();
                indexDto.setIndexName(rs.getString("index_name"));
                indexs.add(indexDto);
            }, new Object[] {dbMetaObject.getName().toUpperCase(),index.getName().toUpperCase()});
            
            // Only the name is checked: an index that already exists is left alone even if its
            // columns differ from the declaration.
            if(indexs.isEmpty()) {
                StringBuilder sBuilder=new StringBuilder();
                // A primary key is added as a named table constraint, while unique and plain
                // indexes use create index.
                if(IndexType.PRIMARY_KEY==index.getType()) {
                    sBuilder.append("alter table " + dbMetaObject.getName().toLowerCase()+" add constraint "+index.getName().toLowerCase()+" primary key ( ");
                    sBuilder.append("\n");
                }
                else if(IndexType.UNIQUE==index.getType()) {
                    sBuilder.append("create unique index "+index.getName().toLowerCase()+" on "+dbMetaObject.getName().toLowerCase()+"\n");
                    sBuilder.append("(");
                    sBuilder.append("\n");
                }
                else {
                    sBuilder.append("create index "+index.getName().toLowerCase()+" on "+dbMetaObject.getName().toLowerCase()+"\n");
                    sBuilder.append("(");
                    sBuilder.append("\n");
                }
                
                
                // Column codes are joined with ",\n"; columns A and B produce "a,\nb".
                int i=0;
                for(String columCode:index.getColumns()) {
                    if(i==0) {
                        sBuilder.append(columCode.toLowerCase());
                    }
                    else {
                        sBuilder.append(",\n"+columCode.toLowerCase());
                    }
                    i++;
                }
                // An index that declares no columns yields an empty "()" list.
                sBuilder.append("\n");
                sBuilder.append(")");
                
                scriptObjects.add(new ScriptObject(ScriptAction.CREATE_INDEX, sBuilder.toString(), index.getName().toLowerCase()));
            }
        }
        
        return scriptObjects.toArray(new ScriptObject[scriptObjects.size()]);
    }

    /**
     * Views are always emitted with create or replace, without checking the dictionary first.
     */
    @Override
    protected ScriptObject[] getViewScript(Connection connection, View dbMetaObject) throws SQLException {
        // 生成创建视图的脚本
        return new ScriptObject[] {
                new ScriptObject(ScriptAction.CREATE_VIEW, "create or replace view " + dbMetaObject.getName().toLowerCase()
                        + " as\n" + dbMetaObject.getBody()) };
    }

    @Override
    protected ScriptObject[] getSequenceScript(Connection connection, Sequence dbMetaObject) throws SQLException {
        String sql = "select sequence_name from user_sequences where sequence_name=?";
        // ColumnDto is used only as a row holder here; only whether the list is empty matters.
        Collection<ColumnDto> sequenceList = new ArrayList<>();
        JdbcUtils.queryList(connection, sql, (rs) -> {
            ColumnDto columnDto = new ColumnDto();
            columnDto.setTableName(rs.getString("sequence_name"));
            columnDto.setComment("");
            sequenceList.add(columnDto);
        }, new Object[] {dbMetaObject.getName().toUpperCase()});

        if (sequenceList.isEmpty()) {
            ScriptObject scriptObject = null;

            // A cache size of 1 becomes nocache; any other value, including 0, is written as
            // "cache N".
            if (dbMetaObject.getCacheSize() == 1) {
                scriptObject = new ScriptObject(ScriptAction.CREATE_SEQUENCE,
                        "create sequence " + dbMetaObject.getName().toLowerCase() + " nocache  nocycle\n");
            } else {
                scriptObject = new ScriptObject(ScriptAction.CREATE_SEQUENCE,
                        "create sequence " + dbMetaObject.getName().toLowerCase() + " cache "
                                + dbMetaObject.getCacheSize() + " nocycle\n");
            }
            return new ScriptObject[] { scriptObject };
        }
        // An existing sequence produces no script, and its cache setting is not compared.
        return new ScriptObject[0];
    }
    
    /**
     * Builds the single create table statement, adding range partitions when a partition column is
     * set on an enterprise database.
     */
    private ScriptObject[] getCreateTableScript(Table dbMetaObject) {
        Collection<ScriptObject> scriptObjects=new ArrayList<>(1);
        
        StringBuilder sBuilder = new StringBuilder();

        // count holds the number of non-stored columns and i the stored columns written so far;
        // together they put a comma after every stored column except the last.
        int count = 0;
        int i = 0;
        for (Column column : dbMetaObject.getColumns()) {
            if (column.isStore()) {

            } else {
                count++;
            }
        }

        sBuilder.append("create table ");
        sBuilder.append(dbMetaObject.getName().toLowerCase());
        sBuilder.append(" (\n");

        for (Column column : dbMetaObject.getColumns()) {
            if (column.isStore()) {
                if (ColumnType.STRING == column.getType()) {
                    sBuilder.append(column.getColumnCode().toLowerCase() + " nvarchar2(" + column.getSize() + ")");
                } else if (ColumnType.DATE == column.getType()) {
                    sBuilder.append(column.getColumnCode().toLowerCase() + " date");
                } else if (ColumnType.MEMO == column.getType()) {
                    sBuilder.append(column.getColumnCode().toLowerCase() + " clob");
                } else if (ColumnType.BINARY == column.getType()) {
                    sBuilder.append(column.getColumnCode().toLowerCase() + " blob");
                } else {
                    sBuilder.append(column.getColumnCode().toLowerCase() + " numeric(" + column.getSize() + ", "
                            + column.getPrecision() + ")");
                }

                if (column.isNullable()) {

                } else {
                    sBuilder.append(" not null");
                }

                i++;
                // Example: 5 columns with 1 not stored leaves 4 stored, so commas follow the first
                // three stored columns.
                if (i != dbMetaObject.getColumns().size() - count) {
                    sBuilder.append(",");
                }
                sBuilder.append("\n");
            }
        }
        sBuilder.append(")\n");

        // Relies on dbVersion having been loaded by getTableScript, which is the only caller and
        // loads it first.
        if (StringUtils.isNotEmpty(dbMetaObject.getPartitionColumnCode()) &&isEnterpriseVersion()) {
            sBuilder.append("partition by range(" + dbMetaObject.getPartitionColumnCode().toLowerCase() + ")\n");
            sBuilder.append("(\n");

            // Partitions start from the current moment and are snapped to the first day of the
            // month, and to January when the cycle is yearly.
            Calendar beginTime = Calendar.getInstance();
            int partitionCount = dbMetaObject.getPartitionCount();
            for (int index = 0; index < partitionCount; index++) {
                if (PartitionCycleType.YEAR == dbMetaObject.getPartitionCycleType()) {
                    beginTime.set(Calendar.MONTH, beginTime.getMinimum(Calendar.MONTH));
                }
                beginTime.set(Calendar.DAY_OF_MONTH, beginTime.getMinimum(Calendar.DAY_OF_MONTH));

                Calendar endTime = Calendar.getInstance();
                endTime.setTime(beginTime.getTime());
                if (PartitionCycleType.YEAR == dbMetaObject.getPartitionCycleType()) {
                    // Each partition spans cycleValue years or months, and its end is also snapped
                    // to the first day of that month.
                    endTime.add(Calendar.YEAR, dbMetaObject.getCycleValue());
                } else {
                    endTime.add(Calendar.MONTH, dbMetaObject.getCycleValue());
                }
                if (PartitionCycleType.YEAR == dbMetaObject.getPartitionCycleType()) {
                    endTime.set(Calendar.MONTH, beginTime.getMinimum(Calendar.MONTH));
                }
                endTime.set(Calendar.DAY_OF_MONTH, endTime.getMinimum(Calendar.DAY_OF_MONTH));

                String partitionName = "";
                // The partition suffix is the year for yearly cycles and the year and month
                // otherwise, both taken from the partition's start.
                if (PartitionCycleType.YEAR == dbMetaObject.getPartitionCycleType()) {
                    partitionName = dbMetaObject.getName().toLowerCase() + "_"
                            + CoreUtils.formatDate(beginTime.getTime(), "yyyy");
                } else {
                    partitionName = dbMetaObject.getName().toLowerCase() + "_"
                            + CoreUtils.formatDate(beginTime.getTime(), "yyyyMM");
                }

                // The bound is exclusive at the start of the next period, so each row falls into
                // the partition whose range covers its date.
                sBuilder.append("partition " + partitionName + " values less than (to_date('"
                        + CoreUtils.formatDate(endTime.getTime(), null) + "','YYYY-MM-DD')),\n");
                // endTime is a new Calendar on every pass, so the next partition starts exactly
                // where this one ended without sharing state.
                beginTime = endTime;
            }

            // The catch-all pmax partition follows the trailing comma of the last dated partition
            // and takes every later value.
            sBuilder.append("partition pmax values less than (maxvalue)\n");

            sBuilder.append(")\n");
        }

        scriptObjects.add(new ScriptObject(ScriptAction.CREATE_TABLE, sBuilder.toString()));
        
        return scriptObjects.toArray(new ScriptObject[scriptObjects.size()]);
    }
    
    
    /**
     * Returns true only when the banner text contains the enterprise marker.
     */
    private boolean isEnterpriseVersion() {
        return this.dbVersion.contains(ENTERPRISE_VERSION_STR);
    }
}
