/*
 * Declares pcb_prod_combine, keyed by org_code, mtrl_code, sku_code and seq. One material SKU
 * lists numbered rows, each naming a prod_code and prod_ver.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 产品合拼表
 */
@DbMetaData
public class PcbProdCombineTable extends Table {

    public PcbProdCombineTable() {
        super("pcb_prod_combine", "产品合拼表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", PcbColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("sku_code", PcbColumnDescDef.SKU_CODE, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        // prod_code and prod_ver are built with false like the key columns but are not in the key,
        // so the same product version may repeat on two seq rows of one SKU.
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE, false));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER, false));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_prod_combine", IndexType.PRIMARY_KEY, new String[] { "org_code", "mtrl_code", "sku_code", "seq" }));
    }
}
