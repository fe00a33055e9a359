/*
 * Serves the ims_model table as a data model and adds two POST endpoints for browsing it. The base
 * select and both endpoints show each name in the current locale and fall back to the
 * default-locale message when none exists. getTreeData returns subsystem rows plus the model rows
 * that match a search over model and column codes and names, then drops subsystems left with no
 * model. getModelDetail returns a model's columns and, from the database catalog, its indexes and
 * partitions, using PostgreSQL queries or a shared Oracle/DM variant. getSearcherText and
 * getSearcherSql form a pair: the first escapes underscores with a backslash and the second
 * declares that backslash as the LIKE escape, for the same three database types.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 数据表模型
 */
@DataModel("system/imsModel")
public class ImsModelModel extends MasterDataModel {

    /**
     * Used only by afterUpdate to post one ims_model event per written row.
     */
    @Autowired
    private EventHelper eventHelper;

    /**
     * Runs every query in both endpoints.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /**
     * Supplies column value descriptions that replace the stored remark in getModelDetail.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    public ImsModelModel() {
        setModelCode("ims_model");

        // Each CASE picks the current-locale message and falls back to the default-locale one when
        // no current-locale row joins. Left joins keep models whose system or name key has no
        // match, with a null name.
        setBaseSelectSql("select ims_model.*,\n"
                         + "(case when md_msg.msg_value is null then md_def_msg.msg_value else md_msg.msg_value end) as model_name,\n"
                         + "(case when s_msg.msg_value is null then s_def_msg.msg_value else s_msg.msg_value end) as system_name,\n"
                         + "vi_created_name.created_name,\n"
                         + "vi_updated_name.updated_name\n"
                         + "from ims_model\n"
                         + "left join ims_system on ims_model.system_code=ims_system.system_code\n"
                         + "left join ims_message md_msg on ims_model.model_name_key =md_msg.msg_key and md_msg.locale_code=:current_locale_code\n"
                         + "left join ims_message md_def_msg on ims_model.model_name_key=md_def_msg.msg_key and md_def_msg.locale_code=:default_locale_code\n"
                         + "left join ims_message s_msg on ims_system.system_name_key =s_msg.msg_key and s_msg.locale_code=:current_locale_code\n"
                         + "left join ims_message s_def_msg on ims_system.system_name_key=s_def_msg.msg_key and s_def_msg.locale_code=:default_locale_code\n"
                         + "left join vi_created_name on ims_model.created_by=vi_created_name.user_code\n"
                         + "left join vi_updated_name on ims_model.updated_by=vi_updated_name.user_code\n");

        setCheckOrgAuthority("n");
    }

    /**
     * 获取树形图数据
     * 
     * @param params 查询条件参数
     *               <p>
     *               支持的参数列表:<br>
     *               search_text: String 检索文字
     *               </p>
     * @return 操作结果
     *         <p>
     *         支持的属性如下:<br>
     *         <li>model_code: String 当is_model = y 的时候，表示 数据模型编号，否则，表示子系统编号</li>
     *         <li>model_name: String 当is_model = y 的时候，表示 数据模型名称，否则，表示子系统名称</li>
     *         <li>parent_code: String 父节点编号，当is_model = n 的时候，为空，否则，为其子系统编号</li>
     *         <li>is_model: String 是否是数据模型节点</li>
     *         </p>
     */
    @ResponseBody
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getTreeData", method = RequestMethod.POST)
    public DataTable getTreeData(@RequestBody final Params params) {
        // search_text must be present because it is lowercased below, and toLowerCase would fail
        // on a null value.
        checkHelper.checkParams(params, "search_text", 1L);

        // The first union part returns models with is_model 'y', the system code as parent and a
        // fixed sort of 1000. It keeps only models in available systems where the model code,
        // model name, a column code or a column name matches. The second part returns every
        // available system with is_model 'n', an empty parent and its own system_sort. Ordering by
        // system_sort then model_code puts systems sorted below 1000 ahead of all model rows. For
        // example, systems sorted 1 and 2 come first, then every matching model by code.
        String sql = "select tree_data.model_code,tree_data.model_name,tree_data.parent_code,tree_data.is_model from\n"
                     + "(\n"
                     + "select md.model_code,\n"
                     + "(case when md_msg.msg_value is null then md_def_msg.msg_value else md_msg.msg_value end) as model_name,\n"
                     + "md.system_code as parent_code,\n" + "N'y' as is_model,\n" + "1000 as system_sort\n"
                     + "from ims_model md\n"
                     + "left join ims_message md_msg on md.model_name_key =md_msg.msg_key and md_msg.locale_code=:current_locale_code\n"
                     + "left join ims_message md_def_msg on md.model_name_key=md_def_msg.msg_key and md_def_msg.locale_code=:default_locale_code\n"
                     + "where md.system_code in (:available_systems)\n"
                     + "and md.model_code in\n"
                     + "(\n"
                     + "select xt.model_code from\n"
                     + "(select a.model_code,\n"
                     + "(case when m_msg.msg_value is null then m_def_msg.msg_value else m_msg.msg_value end) as model_name,\n"
                     + "a.column_code,\n"
                     + "(case when c_msg.msg_value is null then c_def_msg.msg_value else c_msg.msg_value end) as column_name\n"
                     + "from ims_model_column a\n"
                     + "left join ims_model b\n"
                     + "on a.model_code=b.model_code\n"
                     + "left join ims_message c_msg on a.column_name_key =c_msg.msg_key and c_msg.locale_code=:current_locale_code\n"
                     + "left join ims_message c_def_msg on a.column_name_key=c_def_msg.msg_key and c_def_msg.locale_code=:default_locale_code\n"
                     + "left join ims_message m_msg on b.model_name_key =m_msg.msg_key and m_msg.locale_code=:current_locale_code\n"
                     + "left join ims_message m_def_msg on b.model_name_key=m_def_msg.msg_key and m_def_msg.locale_code=:default_locale_code\n"
                     + ") xt\n"
                     + "where xt.model_code like "
                     + getSearcherSql(":lc_search_text")
                     + " or xt.model_name like "
                     + getSearcherSql(":search_text")
                     + "  or xt.column_code like "
                     + getSearcherSql(":lc_search_text")
                     + " or xt.column_name like "
                     + getSearcherSql(":search_text")
                     + "\n"
                     + ")\n"
                     + "union all\n"
                     + "select s.system_code as model_code,\n"
                     + "(case when s_msg.msg_value is null then s_def_msg.msg_value else s_msg.msg_value end) as model_name,\n"
                     + "N'' as parent_code,\n" + "N'n' as is_model,\n" + "s.system_sort\n" + "from ims_system s\n"
                     + "left join ims_message s_msg on s.system_name_key =s_msg.msg_key and s_msg.locale_code=:"
                     + "current_locale_code" + "\n"
                     + "left join ims_message s_def_msg on s.system_name_key=s_def_msg.msg_key and s_def_msg.locale_code=:"
                     + "default_locale_code" + "\n" + "where s.system_code in (:"
                     + "available_systems" + ")\n" + ") tree_data\n"
                     + "order by system_sort,model_code\n";

        checkHelper.initialPreSetParams(params);
        // Binds the granted system list to both IN clauses, so models and systems outside the
        // grant are excluded from the tree.
        params.setObject("available_systems", grantHelper.availableSystems());
        // lc_search_text must be derived before search_text is overwritten on the next line; in
        // the other order the text would be wrapped and escaped twice. Codes are compared with the
        // lowercased text and names with the text as typed. On PostgreSQL, "A_b" gives
        // lc_search_text "%a\_b%" and search_text "%A\_b%".
        params.setString("lc_search_text", getSearcherText(params.getString("search_text").toLowerCase()));
        params.setString("search_text", getSearcherText(params.getString("search_text")));

        DataTable dataTable = masterDaoHelper.select(sql, params);

        // 移除没有子节点的系统
        Collection<DataRowImpl> systemList = new ArrayList<>(16);
        // Systems go into a separate list first, so rows are removed from dataTable only after its
        // iteration has finished.
        dataTable.forEach(dataRow -> {
            if ("n".equals(dataRow.getString("is_model"))) {
                systemList.add(dataRow);
            }
        });
        systemList.forEach(dataRow -> {
            // A system stays only if some row names it as parent_code. Only model rows carry a
            // non-empty parent, so a system with no matching model is removed. If the search
            // matches only models in S1, the S2 row goes.
            boolean ok = dataTable.stream()
                                  .anyMatch(row -> StringUtils.equals(dataRow.getString("model_code"), row.getString(
                                          "parent_code")));
            if (!ok) {
                dataTable.remove(dataRow);
            }
        });

        return dataTable;
    }

    /**
     * 获取数据表明细数据
     * 
     * @param params 查询条件参数
     *               <p>
     *               支持的参数列表:<br>
     *               model_code: String 数据模型编号
     *               </p>
     * @return 操作结果
     *         <p>
     *         支持的属性如下:<br>
     *         <li>column: DataTable 数据表字段</li>
     *         <li>index: DataTable 数据表索引</li>
     *         <li>partition: DataTable 数据表分区</li>
     *         </p>
     */
    @ResponseBody
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getModelDetail", method = RequestMethod.POST)
    public DataRow getModelDetail(@RequestBody final Params params) {
        // model_code drives every query below; the Oracle/DM branch uses an uppercased copy of it.
        checkHelper.checkParams(params, "model_code", 3L);

        // Holds "column", "index" and "partition" tables. The latter two are set only for the
        // supported database types; any other type throws before the method returns.
        DataRow result = new DataRowImpl();

        // 查询获取数据表字段
        String sql = "select a.seq,a.model_code,a.column_code,\n"
                     + "(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as column_name,\n"
                     + "a.column_type,a.column_size,a.column_precision,a.is_key,a.is_required,a.is_store,a.def_value,a.remark\n"
                     + "from ims_model_column a\n"
                     + "left join ims_message\n"
                     + "on a.column_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code\n"
                     + "left join ims_message def_message\n"
                     + "on a.column_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n"
                     + "where a.model_code=:model_code\n" + "order by a.seq\n";
        checkHelper.initialPreSetParams(params);
        DataTable columnTable = masterDaoHelper.select(sql, params);
        // When the column map knows a column code, its value description replaces the remark
        // stored in ims_model_column.
        columnTable.forEach(dataRow -> {
            String columnCode = dataRow.getString("column_code");
            if (columnMapHelper.exists(columnCode)) {
                dataRow.setString("remark", columnMapHelper.getColumnValueDesc(columnCode));
            }
        });
        result.setObject("column", columnTable);

        // PostgreSQL matches pg_class.relname against model_code exactly as given, with no case
        // change.
        if (DatabaseType.POSTGRESQL == configHelper.getDatabaseType()) {
            // 查询数据表索引
            sql = "select\n" + "i.relname as index_name,\n" + "pg_get_indexdef(i.oid) as sql_script,\n"
                  + "'' as column_code,\n" + "'' as index_type,\n" + "cast(x.indisunique as varchar(10)) as is_unique,\n"
                  + "cast(x.indisprimary as varchar(10)) as is_pk\n" + "from pg_index x\n"
                  + "join pg_class c on c.oid = x.indrelid\n" + "join pg_class i on i.oid = x.indexrelid\n"
                  + "where c.relname=:model_code";

            DataTable indexTable = masterDaoHelper.select(sql, params);
            indexTable.forEach(dataRow -> {
                String sqlScript = dataRow.getString("sql_script");
                // column_code is the text between the first "(" and the first ")" of the index
                // definition. "CREATE INDEX ix ON t USING btree (a, b)" gives "a, b". Without
                // either bracket, column_code stays ''.
                int bIndex = sqlScript.indexOf("(");
                int eIndex = sqlScript.indexOf(")");
                if (bIndex != -1 && eIndex != -1) {
                    dataRow.setString("column_code", sqlScript.substring(bIndex + 1, eIndex));
                }
                // The primary-key test comes before the unique test because a primary-key index is
                // also unique. The booleans were cast to varchar, which PostgreSQL renders as
                // "true" or "false".
                if ("true".equals(dataRow.getString("is_pk"))) {
                    dataRow.setString("index_type", "Primary Key");
                }
                else {
                    if ("true".equals(dataRow.getString("is_unique"))) {
                        dataRow.setString("index_type", "Unique index");
                    }
                    else {
                        dataRow.setString("index_type", "Index");
                    }
                }
            });
            result.setObject("index", indexTable);

            // 查询数据表分区
            sql = "select '' as column_code,d.relname as partition_name,\n" + "'' as partition_exp\n"
                  + "from pg_tables a\n" + "join pg_class b on a.tablename = b.relname\n"
                  + "join pg_inherits c on c.inhparent=b.oid\n" + "join pg_class d on c.inhrelid = d.oid\n"
                  + "join pg_namespace e on d.relnamespace=e.oid and e.nspname=current_schema()\n"
                  + "where a.schemaname=current_schema() and b.relname=:model_code\n"
                  + "and b.relkind in ('r','p') and d.relispartition = true";
            // Lists the child tables that inherit from model_code in the current schema as
            // partitions; column_code and partition_exp stay empty on this database.
            DataTable partitionTable = masterDaoHelper.select(sql, params);
            result.setObject("partition", partitionTable);
        }
        else if (DatabaseType.ORACLE == configHelper.getDatabaseType() || DatabaseType.DM == configHelper.getDatabaseType()) {
            // 查询数据表索引
            sql = "select a.constraint_name index_name, 'primary key' as index_type,\n"
                  + "b.column_name as column_code\n"
                  + "from user_constraints a\n"
                  + "inner join user_cons_columns b on a.constraint_name=b.constraint_name\n"
                  + "where a.table_name=:model_code\n"
                  + "and a.constraint_type='P'\n"
                  + "union all\n"
                  + "select b.index_name, a.uniqueness as index_type,\n"
                  + "b.column_name as column_code\n"
                  + "from user_indexes a\n"
                  + "inner join user_ind_columns b on a.table_name=b.table_name and a.index_name=b.index_name\n"
                  + "where a.table_name=:model_code\n"
                  + "and not exists(select 1 from user_constraints where table_name=:model_code and constraint_type = 'P' and constraint_name = b.index_name)\n";

            // Oracle stores unquoted names in upper case in its dictionary views, so "ims_user" is
            // looked up as "IMS_USER". The separate row leaves the caller's params unchanged.
            DataRow uParams = new DataRowImpl();
            uParams.setString("model_code", params.getString("model_code").toUpperCase());

            // Returns one row per indexed column. Primary-key columns come from the constraint
            // views, and the NOT EXISTS keeps the key's backing index from appearing a second time
            // as an ordinary index.
            DataTable table = masterDaoHelper.select(sql, uParams);

            DataTable indexTable = new DataTable();
            // The new table takes its column attributes from the query result before any merged
            // rows are added.
            indexTable.assignedColumnAttribute(table);

            // 同一索引的多个字段合并为一行
            table.forEach(dataRow -> {
                // Lookup is by lowercased index name. The first row of an index creates its entry,
                // and later rows append their column. IX_A on COL1 then COL2 becomes one row,
                // "ix_a" with "col1,col2".
                Collection<DataRowImpl> dataRows = indexTable.subRows("index_name", dataRow.getString("index_name")
                                                                                           .toLowerCase());
                if (dataRows.isEmpty()) {
                    DataRowImpl addRow = new DataRowImpl();
                    addRow.setString("index_name", dataRow.getString("index_name").toLowerCase());
                    addRow.setString("column_code", dataRow.getString("column_code").toLowerCase());

                    String indexType = dataRow.getString("index_type");
                    // UNIQUE and NONUNIQUE get readable labels; "primary key" from the constraint
                    // part of the union passes through unchanged.
                    if ("UNIQUE".equals(indexType)) {
                        addRow.setString("index_type", "Unique index");
                    }
                    else if ("NONUNIQUE".equals(indexType)) {
                        addRow.setString("index_type", "Index");
                    }
                    else {
                        addRow.setString("index_type", indexType);
                    }

                    indexTable.add(addRow);
                }
                else {
                    // Exactly one row can match, because each index name is added only once above.
                    DataRow indexRow = (DataRow) CoreUtils.getAnyOne(dataRows);
                    indexRow.setString("column_code",
                                       indexRow.getString("column_code") + "," + dataRow.getString("column_code")
                                                                                        .toLowerCase());
                }
            });
            result.setObject("index", indexTable);

            // 查询数据表分区
            sql = "select lower(a.column_name) as column_code, lower(b.partition_name) as partition_name,b.high_value as partition_exp\n"
                  + "from user_part_key_columns a\n"
                  + "inner join user_tab_partitions b on a.name=b.table_name\n"
                  + "where a.name=:model_code\n" + "order by b.partition_position";
            // Uses the uppercased parameters as well. The partitions come ordered by position,
            // with the partition's high_value shown as partition_exp.
            DataTable partitionTable = masterDaoHelper.select(sql, uParams);
            result.setObject("partition", partitionTable);
        }
        else {
            // Any database type other than PostgreSQL, Oracle or DM ends the request here.
            throw new UnsupportedDbException(configHelper.getDatabaseType());
        }

        return result;
    }

    /**
     * Posts one event per row. The event carries model_code, or its old_ value when the row lacks
     * it, as for deletes. A single Params object is reused, with its entries overwritten on each
     * pass.
     */
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        Params eventData = Params.create();
        dataTable.forEach(dataRow -> {
            eventData.setString("model_code", DataRowUtils.getStringOrOld(dataRow, "model_code"));
            eventData.setString("event_type", "ims_model");
            eventHelper.post(eventData);
        });
    }

    /**
     * 获取检索文字
     * 
     * 将检索文字中的 _ 字符转义
     * 前后分别加 %
     * 
     * @param text 检索文字
     * @return 处理后的检索文字
     */
    private String getSearcherText(final String text) {
        // PostgreSQL, Oracle and DM wrap the text in % and escape "_" as "\_", so "a_b" becomes
        // "%a\_b%" and the underscore matches only itself. Each branch must stay in step with
        // getSearcherSql, which declares the backslash as the escape.
        if (DatabaseType.POSTGRESQL == configHelper.getDatabaseType()) {
            return "%" + StringUtils.replace(text, "_", "\\_") + "%";
        }
        else if (DatabaseType.ORACLE == configHelper.getDatabaseType()) {
            return "%" + StringUtils.replace(text, "_", "\\_") + "%";
        }
        else if (DatabaseType.DM == configHelper.getDatabaseType()) {
            return "%" + StringUtils.replace(text, "_", "\\_") + "%";
        }
        else {
            // Other databases get the text unwrapped, so LIKE compares the whole value.
            return text;
        }
    }

    /**
     * 获取检索Sql表达式
     * 
     * @param sql 基本Sql表达式
     * @return 变换为可检索文字后的Sql表达式
     */
    private String getSearcherSql(final String sql) {
        // The Java literal "\\" is one backslash, so the SQL reads escape '\' and the "\_" made by
        // getSearcherText is read as a literal underscore.
        if (DatabaseType.POSTGRESQL == configHelper.getDatabaseType()) {
            return sql + " escape '\\' ";
        }
        else if (DatabaseType.ORACLE == configHelper.getDatabaseType()) {
            return sql + " escape '\\' ";
        }
        else if (DatabaseType.DM == configHelper.getDatabaseType()) {
            return sql + " escape '\\' ";
        }
        else {
            // No escape clause here, matching the unescaped text that getSearcherText returns for
            // these databases.
            return sql;
        }
    }
}
