/*
 * Describes ims_param_type, the parameter categories used by ims_param.param_type_code. Each row
 * is one category code with a sort order, a name message key, the name text marked
 * setStore(false), a validity flag defaulting to "y" and a remark.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 系统参数分类表。
 * <p>
 * 该表用于保存系统参数的分类信息。
 */
@DbMetaData
public class ImsParamTypeTable extends Table {
    public ImsParamTypeTable() {
        super("ims_param_type", "参数分类表");
        this.setSystemCode("system");

        this.addColumn(new Column("param_type_code", CoreColumnDescDef.PARAM_TYPE_CODE, false));
        this.addColumn(new Column("seq", CoreColumnDescDef.SEQ, false));
        this.addColumn(new Column("param_type_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        this.addColumn(new Column("param_type_name", CoreColumnDescDef.PARAM_TYPE_NAME, false)).setStore(false);
        this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        this.addIndex(new Index("pk_ims_param_type", IndexType.PRIMARY_KEY, new String[]{"param_type_code"}));
        // The name key index is non-unique, so categories may share a key, while param_type_code
        // alone is the primary key.
        this.addIndex(new Index("ix_ims_param_type_name_key", IndexType.NON_UNIQUE, new String[]{"param_type_name_key"}));
    }
}
