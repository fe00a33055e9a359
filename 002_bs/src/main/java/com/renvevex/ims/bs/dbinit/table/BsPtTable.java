/*
 * Defines bs_pt under system code "bs": one row per pt_code per org_code, with a name passed
 * false, a validity flag and a remark. bs_pt_store uses the same pt_code column to pair workshops
 * with stores.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsPtTable extends Table {
    public BsPtTable(){
        super("bs_pt","车间表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE,false));
        this.addColumn(new Column("pt_name", BsColumnDescDef.PT_NAME,false));
        // is_valid defaults to "y", so new rows start valid.
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID,false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // The key puts pt_code before org_code, so the same pt_code may exist under several
        // organisations but only once in each.
        this.addIndex(new Index("pk_bs_pt",IndexType.PRIMARY_KEY,"pt_code","org_code"));
    }
}
