/*
 * Holds the column and index metadata of one database table, plus its partition settings, and
 * turns that metadata into four Dml batches that register the table in ims_message, ims_model,
 * ims_model_column and ims_column_map. The constructor seeds a global_id column with a unique
 * index and sets the key and compare columns of each Dml through initDml. getColumns appends the
 * audit columns before returning the list. getArrayDml walks that list in order to build
 * per-column rows, then adds one model-name message and one model row.
 */
package com.renvevex.ims.fa.core.dbinit;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.impl.ColumnCompareImpl;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.BaseDbMetaDataObject;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.dbinit.util.TableType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据表的元数据信息.
 */
public class Table extends BaseDbMetaDataObject implements AdditionalDml {

    /**
     * Shared by the message msg_key and the model row's model_name_key so the two point at the
     * same message; for table t_user both become "model_name_key.t_user".
     */
    public static final String MODEL_NAME_KEY_PREFIX = "model_name_key.";
    // 分区覆盖的未来年数
    public static final int FUTURE_MAX_YEARS = 10;

    /**
     * Kept free of duplicate codes by addColumn; iteration order decides the seq numbers written
     * in getArrayDml.
     */
    private final Collection<Column> columns = new ArrayList<>(30);
    /**
     * Kept free of duplicate names by addIndex.
     */
    private final Collection<Index> indexs = new ArrayList<>(5);
    private TableType type = TableType.DEFAULT; // 表类型
    private String partitionColumnCode = ""; // 分区字段
    private PartitionCycleType partitionCycleType = PartitionCycleType.YEAR; // 分区周期类型
    private int cycleValue = 1; // 分区周期值
    private String systemCode = "system"; // 系统代码

    /**
     * The four targets that getArrayDml fills and returns in this field order.
     */
    private final Dml messageDml = new Dml("ims_message");
    private final Dml modelDml = new Dml("ims_model");
    private final Dml modelColumnDml = new Dml("ims_model_column");
    private final Dml columnMapDml = new Dml("ims_column_map");

    /**
     * @param name
     *            表名称
     * @param desc
     *            表说明
     */
    public Table(final String name, final String desc) {
        super(name, desc);
        // 所有表都应该有global_id
        addColumn(new Column("global_id", CoreColumnDescDef.GLOBAL_ID, false));
        // For table t_user the index is named ix_t_user_global_id.
        addIndex(new Index("ix_" + getName() + "_global_id", IndexType.UNIQUE, new String[]{"global_id"}));
        // Only modelColumnDml gets its compare columns here; initDml sets them for messageDml
        // alone.
        modelColumnDml.setCompareColumns(new String[]{"column_size", "column_precision"});
        modelColumnDml.setKeyColumns(new String[]{"model_code", "column_code"});
        // The three-argument constructor runs initDml again after setting the type, which
        // reapplies the same settings.
        initDml();
    }

    /**
     * @param name
     *            表名称
     * @param desc
     *            表说明
     * @param type
     *            表类型
     */
    public Table(final String name, final String desc, final TableType type) {
        this(name, desc);
        this.type = type;
        initDml();
    }

    /**
     * @return 字段列表
     */
    public Collection<Column> getColumns() {
        // Audit columns are appended at the end, after every column present at the first call, so
        // columns added later get higher seq values; an emptied list gets none of them.
        if (!columns.isEmpty()) {
            // 所有表都应该有created_by
            if (!columnExists("created_by")) {
                columns.add(new Column("created_by", CoreColumnDescDef.CREATED_BY, false));
            }

            if (!columnExists("created_date")) {
                columns.add(new Column("created_date", CoreColumnDescDef.CREATED_DATE, false));
            }

            // 所有表都应该有updated_by
            if (!columnExists("updated_by")) {
                columns.add(new Column("updated_by", CoreColumnDescDef.UPDATED_BY));
            }

            if (!columnExists("updated_date")) {
                columns.add(new Column("updated_date", CoreColumnDescDef.UPDATE_DATE));
            }
        }
        return columns;
    }

    /**
     * @return 索引列表
     */
    public Collection<Index> getIndexs() {
        return indexs;
    }

    public TableType getType() {
        return type;
    }

    public void setType(final TableType type) {
        this.type = type;
    }

    public String getPartitionColumnCode() {
        // The setter never stores an empty value, so this normally returns the lower-cased code or
        // the initial "".
        return partitionColumnCode != null ? partitionColumnCode : "";
    }

    public void setPartitionColumnCode(final String partitionColumnCode) {
        // A null or empty code keeps the previous value, so this setter cannot clear the partition
        // column.
        if (StringUtils.isNotEmpty(partitionColumnCode)) {
            this.partitionColumnCode = partitionColumnCode.toLowerCase();
        }
    }

    public PartitionCycleType getPartitionCycleType() {
        return partitionCycleType;
    }

    public void setPartitionCycleType(final PartitionCycleType partitionCycleType) {
        this.partitionCycleType = partitionCycleType;
    }

    public int getCycleValue() {
        // A zero or negative cycle acts as a cycle of 1.
        return cycleValue > 0 ? cycleValue : 1;
    }

    public void setCycleValue(final int cycleValue) {
        this.cycleValue = cycleValue;
    }

    /**
     * Counts partition steps from the first of this month until ten years later, and is always at
     * least 1. A yearly cycle of 1 gives 10, because after ten steps start equals end and the loop
     * stops. A yearly cycle of 3 gives 4 (3, 6, 9, 12). A monthly cycle of 1 gives 120. A monthly
     * cycle of 7 gives 18.
     */
    public int getPartitionCount() {
        int count = 0;
        Calendar startTime = Calendar.getInstance();
        // 每月1号
        startTime.set(Calendar.DAY_OF_MONTH, startTime.getMinimum(Calendar.DAY_OF_MONTH));
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(startTime.getTime());
        endTime.add(Calendar.YEAR, FUTURE_MAX_YEARS);
        do {
            ++count;
            if (PartitionCycleType.YEAR == getPartitionCycleType()) {
                startTime.add(Calendar.YEAR, getCycleValue());
            } else {
                startTime.add(Calendar.MONTH, getCycleValue());
            }
        } while (startTime.getTime().compareTo(endTime.getTime()) < 0);
        return count;
    }

    public String getSystemCode() {
        // Null or empty comes back as "".
        return StringUtils.isNotEmpty(systemCode) ? systemCode : "";
    }

    public void setSystemCode(final String systemCode) {
        this.systemCode = systemCode;
    }

    /**
     * @param column
     *            增加字段
     *
     * @return 增加的字段
     */
    public Column addColumn(final Column column) {
        // With a duplicate code the existing column is returned and the argument is dropped, so
        // callers should use the returned instance.
        Column result = searchColumn(column.getColumnCode());
        if (result == null) {
            columns.add(column);
            result = column;
        }
        return result;
    }

    /**
     * @param column
     *            移除字段
     */
    public void removeColumn(final Column column) {
        // Removes by equals, not by code.
        columns.remove(column);
    }

    /**
     * @param columnCode
     *            移除字段
     */
    public void removeColumn(final String columnCode) {
        Column column = searchColumn(columnCode.toLowerCase());
        if (column != null) {
            removeColumn(column);
        }
    }

    /**
     * @param index
     *            增加索引
     */
    public void addIndex(final Index index) {
        // An index whose name already exists is ignored.
        if (searchIndex(index.getName()) == null) {
            indexs.add(index);
        }
    }

    /**
     * @param index
     *            移除索引
     */
    public void removeIndex(final Index index) {
        indexs.remove(index);
    }

    /**
     * @param indexName
     *            移除索引
     */
    public void removeIndex(final String indexName) {
        Index index = searchIndex(indexName.toLowerCase());
        if (index != null) {
            removeIndex(index);
        }
    }

    /**
     * @param columnCode
     *            字段名称
     *
     * @return 字段对象
     */
    public Column searchColumn(final String columnCode) {
        // Only the searched code is lower-cased; stored codes are compared as they are.
        String s = columnCode.toLowerCase();
        Column result = null;
        for (Column column : columns) {
            if (s.equals(column.getColumnCode())) {
                result = column;
                break;
            }
        }
        return result;
    }

    /**
     * @param columnCode
     *            字段
     *
     * @return 若存在，则true;否则返回false
     */
    public boolean columnExists(final String columnCode) {
        return searchColumn(columnCode) != null;
    }

    /**
     * @param indexName
     *            索引
     *
     * @return 若存在，则true;否则返回false
     */
    public boolean indexExists(final String indexName) {
        // Same lookup as searchIndex, reduced to a boolean.
        String s = indexName.toLowerCase();
        Index result = null;
        for (Index index : indexs) {
            if (s.equals(index.getName())) {
                result = index;
                break;
            }
        }
        return result != null;
    }
    @Override
    public Dml[] getArrayDml() {
        // Only the message batch is cleared before rebuilding.
        messageDml.getParams().clear();
        // column
        int seqIndex = 1;
        // Going through getColumns ensures the audit columns are present and included here.
        for (Column column : getColumns()) {
            // A column without a display name gets no message row, but its model_column row still
            // references column.<code> as the name key.
            if (StringUtils.isNotEmpty(column.getColumnName())) {
                ScriptParams params = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
                params.setString("msg_key", "column." + column.getColumnCode());
                params.setString("locale_code", "zh_CN");
                params.setString("msg_value", column.getColumnName().trim());
                params.setString("is_valid", "y");
                params.setString("is_modified", "n");
                params.setString("is_preset", "y");
                params.setString("msg_type", "c");
                messageDml.add(params);
            }
            // model_column
            ScriptParams modelColumnParams = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
            modelColumnParams.setObject("model_code", getName());
            modelColumnParams.setObject("column_code", column.getColumnCode());
            // seq is 1-based and follows the collection order.
            modelColumnParams.setObject("seq", seqIndex++);
            modelColumnParams.setObject("column_name_key", "column." + column.getColumnCode());
            modelColumnParams.setObject("column_type", column.getType().toString().toLowerCase());
            modelColumnParams.setObject("column_type_desc", column.getTypeDesc());
            modelColumnParams.setObject("column_size", column.getSize());
            modelColumnParams.setObject("column_precision", column.getPrecision());
            // A column counts as a key only if some PRIMARY_KEY index lists its code with an
            // exact, case-sensitive match.
            modelColumnParams.setObject("is_key", isKeyColumn(column.getColumnCode()) ? "y" : "n");
            // Required is the inverse of nullable.
            modelColumnParams.setObject("is_required", column.isNullable() ? "n" : "y");
            modelColumnParams.setObject("is_readonly", "n");
            modelColumnParams.setObject("is_store", column.isStore() ? "y" : "n");
            modelColumnParams.setObject("def_value", getDefValue(column));
            modelColumnDml.add(modelColumnParams);
            // 字段值映射及其消息数据
            column.getValueMaps().forEach(( maps) -> {
                ScriptParams stmp = new ScriptParams(ScriptType.INSERT);
                stmp.setString("column_code", column.getColumnCode());
                stmp.setString("column_value", maps.get("column_value"));
                stmp.setString("background_color", maps.get("background_color"));
                stmp.setString("is_valid", "y");
                stmp.setString("column_value_key", maps.get("column_value_key"));
                if (stmp.notExistsOrIsEmpty("column_value_key")) {
                    stmp.setString("column_value_key", column.getColumnCode() + '.' + maps.get("column_value"));
                }
                columnMapDml.add(stmp);

                stmp = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
                stmp.setString("msg_key", maps.get("column_value_key"));
                if (stmp.notExistsOrIsEmpty("msg_key")) {
                    stmp.setString("msg_key", column.getColumnCode() + '.' + maps.get("column_value"));
                }
                stmp.setString("locale_code", "zh_CN");
                // A missing column_value_name produces an empty message value.
                stmp.setString("msg_value", maps.get("column_value_name") != null ? maps.get("column_value_name").trim() : "");
                stmp.setString("is_valid", "y");
                stmp.setString("is_modified", "n");
                stmp.setString("is_preset", "y");
                stmp.setString("msg_type", "c");
                messageDml.add(stmp);
            }
            );
        }
        // model message
        ScriptParams params = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        // Model-level message holding the table description under the shared prefix key.
        params.setString("msg_key", MODEL_NAME_KEY_PREFIX + getName());
        params.setString("locale_code", "zh_CN");
        params.setString("msg_value", getDesc().trim());
        params.setString("is_valid", "y");
        params.setString("is_modified", "n");
        params.setString("is_preset", "y");
        params.setString("msg_type", "c");
        messageDml.add(params);
        // model
        params = new ScriptParams(ScriptType.INSERT);
        params.setString("model_code", getName());
        params.setString("is_valid", "y");
        params.setString("model_name_key", MODEL_NAME_KEY_PREFIX + getName());
        params.setString("model_type", "t");
        params.setString("table_name", getName());
        // Joins the three log-mode letters with commas.
        params.setString("model_log_mode", CoreUtils.getCommaStr("a", "m", "d"));
        params.setString("is_preset", "y");
        params.setString("system_code", getSystemCode());
        modelDml.add(params);
        return new Dml[] {messageDml, modelDml, modelColumnDml, columnMapDml};

    }

    /**
     * Lower-cases only the argument, so it matches stored index names that are already lower-case.
     */
    protected Index searchIndex(final String indexName) {
        String s = indexName.toLowerCase();
        Index result = null;
        for (Index index : indexs) {
            if (s.equals(index.getName())) {
                result = index;
                break;
            }
        }
        return result;
    }

    /**
     * Key columns decide how generated rows match existing rows; all four Dml objects run in cache
     * mode.
     */
    private void initDml() {
        messageDml.setCacheMode(true);
        messageDml.setKeyColumns(new String[]{"msg_key", "locale_code"});
        messageDml.setCompareColumns(new String[]{"msg_value", "msg_type", "is_modified"});
        messageDml.setColumnCompare(new ColumnCompareImpl() {
            @Override
            public boolean unEqual(final Dml source, final DataRow row, final ScriptParams params) {
                // A stored message row counts as changed only when the base comparison finds a
                // difference and the row's is_modified is "n"; any other is_modified value is
                // never reported as different.
                return super.unEqual(source, row, params) && "n".equals(row.getString("is_modified"));
            }
        });

        modelDml.setCacheMode(true);
        modelDml.setKeyColumns(new String[]{"model_code"});

        modelColumnDml.setCacheMode(true);
        modelColumnDml.setKeyColumns(new String[]{"model_code", "column_code"});

        columnMapDml.setCacheMode(true);
        columnMapDml.setKeyColumns(new String[]{"column_code", "column_value"});
    }

    /**
     * Scans every primary-key index; a column in any of them qualifies.
     */
    private boolean isKeyColumn(final String columnCode) {
        for (Index o : getIndexs()) {
            if (IndexType.PRIMARY_KEY.equals(o.getType())) {
                for (String k : o.getColumns()) {
                    if (k.equals(columnCode)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Dates are formatted as yyyy-MM-dd HH:mm:ss, binary defaults become null, other defaults use
     * toString, and a column without a default gives null.
     */
    private String getDefValue(final Column column) {
        String result = null;
        if (column.getDefValue() != null) {
            if (ColumnType.DATE == column.getType()) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                result = simpleDateFormat.format(column.getDefValue());
            } else {
                result = ColumnType.BINARY == column.getType() ? null : column.getDefValue().toString();
            }
        }
        return result;
    }
}
