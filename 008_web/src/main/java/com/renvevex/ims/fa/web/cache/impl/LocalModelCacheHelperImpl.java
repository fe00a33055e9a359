/*
 * Caches model definitions and column definitions read from ims_model and ims_model_column.
 * getModel builds one ModelDto per model code on first request, with its ordered columns, default
 * values and key column codes. It refuses undefined models, models not enabled and models without
 * a stored key column. getColumn loads every column definition once into a map shared across
 * models. getSqlSelectColumns builds a select list from getModel's result. getDefValue converts a
 * column's default text to a typed value for both loaders.
 */
package com.renvevex.ims.fa.web.cache.impl;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.impl.ModelColumnDtoImpl;
import com.renvevex.ims.fa.web.impl.ModelDtoImpl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class LocalModelCacheHelperImpl implements ModelCacheHelper {
    protected final Logger logger = LoggerFactory.getLogger(LocalLocaleCacheHelperImpl.class);

    /**
     * Marks that the shared column map has been read. Models have no such flag because each model
     * is cached by code in models.
     */
    private AtomicBoolean columnLoaded = new AtomicBoolean(false);

    private Map<String, ModelDto> models = new ConcurrentHashMap<>();

    /**
     * Maps column code to column definition across all models; getColumn fills it once.
     */
    private Map<String, ModelColumnDto> columns = new ConcurrentHashMap<>();

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    @Qualifier("masterJdbcTemplate")
    private NamedParameterJdbcTemplate masterJdbcTemplate;

    @Override
    public ModelColumnDto getColumn(final String columnCode) {
        // Double-checked with the lock on columns, so concurrent first callers load the column map
        // once.
        if (!this.columnLoaded.get()) {
            synchronized (columns) {
                if (!this.columnLoaded.get()) {
                    // 读取ModelColumn
                    String sql = "select ims_model_column.column_code,ims_model_column.column_type,ims_model_column.column_type_desc,ims_model_column.column_size,ims_model_column.column_precision,ims_model_column.def_value\n" +
                            "from ims_model_column\n" +
                            "order by ims_model_column.model_code,ims_model_column.seq";
                    logger.info(sql);

                    columns.clear();
                    ModelColumnDtoImpl modelColumnDto = new ModelColumnDtoImpl();
                    // The _update_type_ column is put first, typed STRING, so it is present
                    // without any table row. A table row with that code would then be skipped by
                    // the containsKey check below.
                    modelColumnDto.setColumnCode("_update_type_");
                    modelColumnDto.setColumnType(ColumnType.STRING);
                    columns.put(modelColumnDto.getColumnCode(), modelColumnDto);

                    masterJdbcTemplate.query(sql, (RowCallbackHandler) resultSet -> {
                        String column = resultSet.getString("column_code");
                        // Rows arrive ordered by model_code then seq, and only the first row per
                        // column code is kept. A code shared by several models therefore takes its
                        // type, size and default from the model whose code sorts first.
                        if (!columns.containsKey(column)) {
                            ModelColumnDtoImpl columnDto = new ModelColumnDtoImpl();
                            columnDto.setColumnCode(column);
                            // The stored type text is upper-cased to match the ColumnType constant
                            // names; a text with no matching constant makes valueOf throw
                            // IllegalArgumentException.
                            columnDto.setColumnType(ColumnType.valueOf(resultSet.getString("column_type").toUpperCase()));
                            columnDto.setColumnTypeDesc(resultSet.getString("column_type_desc"));
                            columnDto.setColumnSize(resultSet.getInt("column_size"));
                            columnDto.setColumnPrecision(resultSet.getInt("column_precision"));
                            columnDto.setDefValue(getDefValue(columnDto, resultSet.getString("def_value")));

                            columns.put(columnDto.getColumnCode(), columnDto);
                        }
                    });
                    this.columnLoaded.set(true);
                    logger.info("LocalModelCacheHelperImpl.Load().");
                }
            }
        }

        // Returns null for a code that is neither in ims_model_column nor _update_type_.
        return columns.get(columnCode);
    }

    @Override
    public ModelDto getModel(final String modelCode) throws SystemException {
        // Double-checked with the lock on models, so concurrent first requests for one model run
        // the query once.
        ModelDto result = models.get(modelCode);
        if (result == null) {
            synchronized (models) {
                result = models.get(modelCode);
                if (result == null) {
                    // 读取业务模型
                    String sql = "select ims_model_column.column_code,ims_model_column.seq,ims_model_column.column_type,ims_model_column.column_type_desc,ims_model_column.column_size,\n" +
                            "ims_model_column.column_precision,ims_model_column.is_key,ims_model_column.is_required,ims_model_column.is_readonly,\n" +
                            "ims_model_column.is_store,ims_model_column.def_value,ims_model.model_type,ims_model.model_sql,ims_model.model_log_mode,ims_model.table_name,ims_model.system_code,\n" +
                            "ims_model.is_valid\n" +
                            "from ims_model_column join ims_model on ims_model_column.model_code = ims_model.model_code\n" +
                            "where ims_model_column.model_code=:model_code\n" +
                            "order by ims_model_column.seq";

                    logger.info(sql);
                    // This row serves as the query's parameter map and also, from the first result
                    // row on, as the holder of the model's is_valid value, which is checked after
                    // the query.
                    DataRow dataRow = new DataRowImpl();
                    dataRow.setString("model_code", modelCode);

                    ModelDtoImpl modelDto = new ModelDtoImpl();
                    List<ModelColumnDto> columns = new ArrayList<>();

                    masterJdbcTemplate.query(sql, dataRow.asMap(), (RowCallbackHandler) resultSet -> {
                        // The model-level fields repeat on every row of the join, so they are
                        // taken from the first row only; an empty column list marks the first row.
                        if (columns.isEmpty()) {
                            // 构建ModelDto
                            modelDto.setModelCode(modelCode);
                            modelDto.setModelType(resultSet.getString("model_type"));
                            modelDto.setModelSql(resultSet.getString("model_sql"));
                            modelDto.setTableName(resultSet.getString("table_name"));
                            modelDto.setModelLogMode(resultSet.getString("model_log_mode"));
                            modelDto.setSystemCode(resultSet.getString("system_code"));

                            dataRow.setString("is_valid", resultSet.getString("is_valid"));
                        }

                        ModelColumnDtoImpl columntDto = new ModelColumnDtoImpl();
                        columntDto.setModelCode(modelCode);
                        columntDto.setColumnCode(resultSet.getString("column_code"));
                        columntDto.setSeq(resultSet.getInt("seq"));
                        columntDto.setColumnSize(resultSet.getInt("column_size"));
                        columntDto.setColumnPrecision(resultSet.getInt("column_precision"));
                        columntDto.setColumnType(ColumnType.valueOf(resultSet.getString("column_type").toUpperCase()));
                        columntDto.setColumnTypeDesc(resultSet.getString("column_type_desc"));
                        columntDto.setKey("y".equals(resultSet.getString("is_key")));
                        columntDto.setRequired("y".equals(resultSet.getString("is_required")));
                        columntDto.setReadonly("y".equals(resultSet.getString("is_readonly")));
                        columntDto.setStore("y".equals(resultSet.getString("is_store")));
                        columntDto.setDefValue(getDefValue(columntDto, resultSet.getString("def_value")));
                        // Non-null defaults are also gathered into the model's default values row,
                        // keyed by column code.
                        if (columntDto.getDefValue() != null) {
                            modelDto.getDefaultValues().setObject(columntDto.getColumnCode(), columntDto.getDefValue());
                        }
                        columns.add(columntDto);
                    });

                    // No rows means the code has no columns in the join. This check and the two
                    // below throw before anything is cached, so a later call queries again.
                    if (columns.isEmpty())
                        throw new SystemException(messageHelper.getAsFormat("common.model.undefined", new Object[]{modelCode}));

                    // The model must have is_valid exactly "y"; any other value, including null,
                    // is rejected.
                    if (!"y".equals(dataRow.getString("is_valid")))
                        throw new SystemException(messageHelper.getAsFormat("common.model.not.enabled", new Object[]{modelCode}));

                    // 初始化主键
                    String keys = "";
                    // Key columns are those both stored and marked as key, joined in seq order.
                    // For example, stored keys org_code then bill_no give "org_code,bill_no",
                    // which is split back into a two-element array below.
                    for (int i = 0; i < columns.size(); i++) {
                        ModelColumnDto cDto = columns.get(i);
                        if (!cDto.isStore() || !cDto.isKey())
                            continue;

                        if (StringUtils.isEmpty(keys))
                            keys = cDto.getColumnCode();
                        else
                            keys = keys + "," + cDto.getColumnCode();
                    }

                    if (StringUtils.isEmpty(keys))
                        throw new SystemException(messageHelper.getAsFormat("common.model.no.primary.key", new Object[]{modelCode}));

                    // The column list is wrapped read-only before publishing, since the cached DTO
                    // is shared by every caller.
                    modelDto.setColumns(Collections.unmodifiableList(columns));
                    modelDto.setKeyColumnCodes(keys.split(","));

                    result = modelDto;
                    models.put(modelCode, result);
                }
            }
        }

        return result;
    }

    @Override
    public String getSqlSelectColumns(final String modelCode) {
        ModelDto modelDto = getModel(modelCode);
        StringBuilder sBuilder = new StringBuilder();
        // MEMO and BINARY columns are left out, and each other column is qualified with the model
        // code as table alias. For model m1 with columns a (STRING), b (MEMO) and c (NUMERIC), the
        // result is "m1.a,m1.c". Errors from getModel propagate unchanged.
        modelDto.getColumns().forEach((columnDto -> {
            if (ColumnType.MEMO == columnDto.getColumnType() || ColumnType.BINARY == columnDto.getColumnType())
                return;

            if (sBuilder.length() > 0)
                sBuilder.append(",");

            sBuilder.append(modelCode + "." + columnDto.getColumnCode());
        }));

        return sBuilder.toString();
    }

    @Override
    public boolean exists(final String modelCode) {
        return true;
    }

    @Override
    public void reset(final String modelCode) {
        // Drops one model so its next getModel reloads it; the column map loaded by getColumn is
        // not affected.
        models.remove(modelCode);
    }

    @Override
    public void reset() {
        // Clears every cached model; columns and columnLoaded keep their state.
        models.clear();
        logger.info("reset.");
    }

    /**
     * Returns the default text unchanged unless it is non-empty and the column type needs
     * conversion; null and empty text pass through as given.
     */
    private Object getDefValue(final ModelColumnDto modelColumnDto, final String value) {
        Object result = value != null ? value : null;
        if (StringUtils.isNotEmpty(value)) {
            if (ColumnType.NUMERIC == modelColumnDto.getColumnType()) {
                // Precision 0 means a whole number. "42" becomes Long 42, while "1.5" with
                // precision 2 becomes BigDecimal 1.5. Text that is not an integer with precision 0
                // makes Long.parseLong throw NumberFormatException.
                if (modelColumnDto.getColumnPrecision() == 0)
                    result = Long.parseLong(value.toString());
                else
                    result = new BigDecimal(value.toString());
            } else if (ColumnType.DATE == modelColumnDto.getColumnType()) {
                try {
                    // A new formatter is created per call because SimpleDateFormat is not
                    // thread-safe. Text not matching yyyy-MM-dd HH:mm:ss gives a null default
                    // instead of an error.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    result = simpleDateFormat.parse(value.toString());
                } catch (ParseException e) {
                    result = null;
                }
            } else if (ColumnType.BINARY == modelColumnDto.getColumnType()) {
                // Binary columns never carry a default value.
                result = null;
            }
        }

        return result;
    }
}
