/*
 * Describes the ims_param table of runtime parameters for the "system" module. Each row is one
 * parameter code, with an order within its type, a value, a control type, a rule and a type code.
 * Both the name and the description are held as message keys, each paired with a text column
 * marked setStore(false).
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 系统参数表。
 * <p>
 * 该表用于保存系统的运行参数。
 */
@DbMetaData
public class ImsParamTable extends Table {
    public ImsParamTable() {
        super("ims_param", "参数表");
        this.setSystemCode("system");

        this.addColumn(new Column("param_code", CoreColumnDescDef.PARAM_CODE, false));
        this.addColumn(new Column("seq", CoreColumnDescDef.SEQ, false));
        this.addColumn(new Column("param_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        this.addColumn(new Column("param_name", CoreColumnDescDef.PARAM_NAME, false)).setStore(false);
        this.addColumn(new Column("param_value", CoreColumnDescDef.PARAM_VALUE));
        this.addColumn(new Column("param_control_type", CoreColumnDescDef.PARAM_CONTROL_TYPE, false));
        // The description key, unlike the name key, is built without the false argument, and it
        // gets its own index below.
        this.addColumn(new Column("param_desc_key", CoreColumnDescDef.MESSAGE_KEY));
        this.addColumn(new Column("param_desc", CoreColumnDescDef.PARAM_DESC)).setStore(false);
        // param_type_code holds a code from ims_param_type, and seq orders parameters.
        this.addColumn(new Column("param_type_code", CoreColumnDescDef.PARAM_TYPE_CODE, false));
        this.addColumn(new Column("param_rule", CoreColumnDescDef.PARAM_RULE));
        this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        this.addIndex(new Index("pk_ims_param", IndexType.PRIMARY_KEY, new String[]{"param_code"}));
        this.addIndex(new Index("ix_ims_param_name_key", IndexType.NON_UNIQUE, new String[]{"param_name_key"}));
        // Both message key indexes are non-unique, so parameters may share a name or description
        // key.
        this.addIndex(new Index("ix_ims_param_desc_key", IndexType.NON_UNIQUE, new String[]{"param_desc_key"}));
    }
}
