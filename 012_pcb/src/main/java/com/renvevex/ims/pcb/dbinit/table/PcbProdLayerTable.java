/*
 * Declares pcb_prod_layer, which holds one row per layer of a material SKU, keyed by org_code,
 * mtrl_code, sku_code and prod_layer.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 产品层别表
 */
@DbMetaData
public class PcbProdLayerTable extends Table {

    public PcbProdLayerTable() {
        super("pcb_prod_layer", "产品层别表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", PcbColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("sku_code", PcbColumnDescDef.SKU_CODE, false));
        addColumn(new Column("prod_layer", PcbColumnDescDef.PROD_LAYER, false));
        // up_layer, process_seq, fold_seq and lssuance are plain columns. Nothing here forces
        // layers into an order or a parent chain.
        addColumn(new Column("up_layer", PcbColumnDescDef.UP_LAYER));
        addColumn(new Column("process_seq", PcbColumnDescDef.PROCESS_SEQ));
        addColumn(new Column("fold_seq", PcbColumnDescDef.FOLD_SEQ));
        addColumn(new Column("lssuance", PcbColumnDescDef.LSSUANCE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // prod_layer takes the place of the seq column other tables use, so a layer value appears
        // once per SKU. Two rows with layer L1 for the same org, material and SKU collide.
        addIndex(new Index("pk_pcb_prod_layer", IndexType.PRIMARY_KEY, new String[] { "org_code", "mtrl_code", "sku_code", "prod_layer" }));
    }
}
