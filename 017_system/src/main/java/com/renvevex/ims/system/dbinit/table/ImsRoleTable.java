/*
 * Describes the ims_role table for the "system" module, one row per role_code. A row holds the
 * name as a message key with the text in role_name marked setStore(false), a preset flag
 * defaulting to "n", a validity flag defaulting to "y" and a remark.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 角色表。
 */
@DbMetaData
public class ImsRoleTable extends Table {
    public ImsRoleTable() {
        super("ims_role", "角色表");
        this.setSystemCode("system");

        this.addColumn(new Column("role_code", CoreColumnDescDef.ROLE_CODE, false));
        this.addColumn(new Column("role_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        this.addColumn(new Column("role_name", CoreColumnDescDef.ROLE_NAME, false)).setStore(false);
        this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET)).setDefValue("n");
        this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // role_code alone is the primary key, and other tables refer to roles through this code.
        this.addIndex(new Index("pk_ims_role", IndexType.PRIMARY_KEY, new String[]{"role_code"}));
    }
}
