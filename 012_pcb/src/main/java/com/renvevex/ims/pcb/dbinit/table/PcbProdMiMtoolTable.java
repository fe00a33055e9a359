/*
 * Declares pcb_prod_mi_mtool, keyed by prod_mi_id instead of org_code. Each row ties a process
 * wp_code to a tool mmd_code and its main_mmd_code, with dosage, drill type, drill life and knife
 * length values.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 产品工程工装表
 */
@DbMetaData
public class PcbProdMiMtoolTable extends Table {

    public PcbProdMiMtoolTable() {
        super("pcb_prod_mi_mtool", "产品工程工装表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("prod_mi_id", PcbColumnDescDef.PROD_MI_ID, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("mmd_code", PcbColumnDescDef.MMD_CODE, false));
        // is_main_mmd is built with false but left out of the key, while main_mmd_code is part of
        // the key.
        addColumn(new Column("is_main_mmd", PcbColumnDescDef.IS_MAIN_MMD, false));
        addColumn(new Column("main_mmd_code", PcbColumnDescDef.MAIN_MMD_CODE, false));
        addColumn(new Column("dosage", PcbColumnDescDef.DOSAGE));
        addColumn(new Column("drill_type", PcbColumnDescDef.DRILL_TYPE));
        addColumn(new Column("drill_life_qty", PcbColumnDescDef.DRILL_LIFE_QTY));
        addColumn(new Column("knife_length", PcbColumnDescDef.KNIFE_LENGTH));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // The four-column key allows one tool under several main tools. For prod_mi_id 1, process
        // W1 and tool T1, main tools M1 and M2 give two distinct rows, and repeating M1 collides.
        addIndex(new Index("pk_pcb_prod_mi_mtool", IndexType.PRIMARY_KEY, new String[] { "prod_mi_id", "wp_code", "mmd_code", "main_mmd_code" }));
    }
}
