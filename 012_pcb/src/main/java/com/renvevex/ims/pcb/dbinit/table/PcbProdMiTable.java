/*
 * Declares the pcb_prod_mi table for the pcb system. It holds one row per product code, version
 * and layer within an organization, keyed by prod_mi_id and carrying a routing code, base material
 * dimensions and yield settings. The constructor registers the columns and both indexes, taking
 * each column description from PcbColumnDescDef.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbProdMiTable extends Table {

    public PcbProdMiTable() {
        super("pcb_prod_mi", "产品工程表");
        this.setSystemCode("pcb");// 指定系统编号

        // Every column except remark passes false as the third Column argument.
        addColumn(new Column("prod_mi_id", PcbColumnDescDef.PROD_MI_ID, false));
        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE, false));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER, false));
        addColumn(new Column("prod_layer", PcbColumnDescDef.PROD_LAYER, false));
        addColumn(new Column("tp_code", PcbColumnDescDef.TP_CODE, false));
        addColumn(new Column("pret_res_per", PcbColumnDescDef.PRET_RES_PER, false));
        addColumn(new Column("base_mtrl_length", PcbColumnDescDef.BASE_MTRL_LENGTH, false));
        addColumn(new Column("base_mtrl_width", PcbColumnDescDef.BASE_MTRL_WIDTH, false));
        addColumn(new Column("base_mtrl_thick", PcbColumnDescDef.BASE_MTRL_THICK, false));
        addColumn(new Column("base_mtrl_cop_thick", PcbColumnDescDef.BASE_MTRL_COP_THICK, false));
        addColumn(new Column("norm_yield", PcbColumnDescDef.NORM_YIELD, false));
        // yield_type gets a default of 1 and is_valid a default of 'y'; these are the only two
        // columns given defaults.
        addColumn(new Column("yield_type", PcbColumnDescDef.YIELD_TYPE, false)).setDefValue(1);
        addColumn(new Column("is_valid", PcbColumnDescDef.IS_VALID, false)).setDefValue("y");
        // remark is the only column built with the two-argument Column constructor.
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // prod_mi_id alone is the primary key, kept apart from the business key below.
        addIndex(new Index("pk_pcb_prod_mi", IndexType.PRIMARY_KEY, new String[] { "prod_mi_id" }));
        // Uniqueness spans prod_code, prod_ver, prod_layer and org_code together, so one product
        // version may have one row per layer per organization, and a second row with all four
        // equal is rejected.
        addIndex(new Index("uk_pcb_prod_mi", IndexType.UNIQUE, new String[] { "prod_code", "prod_ver","prod_layer","org_code" }));
    }
}
