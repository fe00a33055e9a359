/*
 * Defines the bs_mtool_type table for schema setup, all inside the constructor. Table receives the
 * name and description, and the system code is set to bs. Five columns are added, then a primary
 * key over two of them.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtoolTypeTable extends Table {

    public BsMtoolTypeTable() {
        super("bs_mtool_type", "工装分类维护表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mttype_code", BsColumnDescDef.MTTYPE_CODE, false));
        addColumn(new Column("mttype_name", BsColumnDescDef.MTTYPE_NAME, false));
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Index columns are given as plain strings, so renaming mttype_code or org_code above
        // means editing them here as well.
        addIndex(new Index("pk_bs_mtool_type", IndexType.PRIMARY_KEY, "mttype_code", "org_code"));
    }
}
