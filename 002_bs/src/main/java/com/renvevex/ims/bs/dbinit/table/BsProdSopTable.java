/*
 * Defines bs_prod_sop under system code "bs" with four columns keyed on sop_code alone. It is the
 * only table in this set without an org_code column.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsProdSopTable extends Table {
    public BsProdSopTable(){
        super("bs_prod_sop","产品作业指导书主表");
        this.setSystemCode("bs");
        this.addColumn(new Column("sop_code", BsColumnDescDef.SOP_CODE,false));
        this.addColumn(new Column("sop_name", BsColumnDescDef.SOP_NAME,false));
        // is_valid defaults to "y".
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID,false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // With a single-column key, each sop_code can appear only once in the whole table,
        // regardless of organisation.
        this.addIndex(new Index("pk_bs_prod_sop",IndexType.PRIMARY_KEY,"sop_code"));

    }
}
