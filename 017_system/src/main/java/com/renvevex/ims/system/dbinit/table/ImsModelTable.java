/*
 * Describes the ims_model table, one row per model_code, for the "system" module. A row keeps the
 * model's name as a message key, its type, SQL text or table name, log mode, owning system code
 * and validity flag. The display name column is added with setStore(false) next to its key.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreUtils;

/**
 * 数据模型表。
 * <p>
 * 该表存储数据模型的信息，包括数据模型的编码、名称、数据库中的表名、表的备注信息等。
 */
@DbMetaData
public class ImsModelTable extends Table {
    public ImsModelTable() {
        super("ims_model", "数据模型表");
        this.setSystemCode("system");

        this.addColumn(new Column("model_code", CoreColumnDescDef.MODEL_CODE, false));
        this.addColumn(new Column("model_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        this.addColumn(new Column("model_name", CoreColumnDescDef.MODEL_NAME, false)).setStore(false);
        // model_type defaults to "t" and is_preset to "n" below, so a row left unset gets these
        // codes.
        this.addColumn(new Column("model_type", CoreColumnDescDef.MODEL_TYPE, false)).setDefValue("t");
        this.addColumn(new Column("model_sql", CoreColumnDescDef.MODEL_SQL));
        this.addColumn(new Column("table_name", CoreColumnDescDef.TABLE_NAME));
        this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET, false)).setDefValue("n");
        // The default log mode is the three codes "a", "m" and "d" joined by
        // CoreUtils.getCommaStr, so a new model carries all three until a narrower value is set.
        this.addColumn(new Column("model_log_mode", CoreColumnDescDef.MODEL_LOG_MODE)).setDefValue(CoreUtils.getCommaStr(new Object[]{"a", "m", "d"}));
        this.addColumn(new Column("system_code", CoreColumnDescDef.SYSTEM_CODE, false));
        this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        this.addIndex(new Index("pk_ims_model", IndexType.PRIMARY_KEY, new String[]{"model_code"}));
        // The name key index is non-unique, so several models may share one message key.
        this.addIndex(new Index("ix_ims_model_name_key", IndexType.NON_UNIQUE, new String[]{"model_name_key"}));
    }
}
