/*
 * Defines bs_pt_store under system code "bs". It pairs a pt_code with a store_code per org_code
 * and has no columns beyond those three and remark.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsPtStoreTable extends Table {
    public BsPtStoreTable(){
        super("bs_pt_store","车间仓库表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE,false));
        this.addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE,false));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // Keying on all three code columns lets one pt_code map to many store_code values and one
        // store_code to many pt_code values, with each pair stored once per org_code.
        this.addIndex(new Index("pk_bs_pt_store",IndexType.PRIMARY_KEY,"pt_code","store_code","org_code"));
    }
}
