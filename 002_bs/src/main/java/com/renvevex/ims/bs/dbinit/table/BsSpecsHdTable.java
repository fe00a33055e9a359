/*
 * Defines bs_specs_hd, the header of a specification: its code, its name, an is_valid flag
 * defaulting to "y", and a remark, keyed by specs_code and org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 功能说明：规格主表
 */
@DbMetaData
public class BsSpecsHdTable extends Table {

    public BsSpecsHdTable() {
        super("bs_specs_hd", "规格主表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("specs_code", BsColumnDescDef.SPECS_CODE, false));
        this.addColumn(new Column("specs_name", BsColumnDescDef.SPECS_NAME, false));
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // This key is the leading specs_code plus the org_code of the bs_specs_dt key, so one
        // header row here matches any number of detail rows there.
        this.addIndex(new Index("pk_bs_specs_hd", IndexType.PRIMARY_KEY, new String[]{"specs_code", "org_code"}));
    }

}
