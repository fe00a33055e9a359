/*
 * Defines the pcb_bom_mtrl table in the pcb system. Each row is one material line of a BOM,
 * identified by bom_id and seq. A line holds a material code, main flag, main code and dosage,
 * with optional version, layer, process and remark. bom_id uses the same description as the
 * pcb_bom key; no foreign key is declared.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * PCB BOM物料明细表
 */
@DbMetaData
public class PcbBomMtrlTable extends Table {

    public PcbBomMtrlTable() {
        super("pcb_bom_mtrl", "PCB BOM物料明细表");
        // The system code places the table under pcb.
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("bom_id", PcbColumnDescDef.BOM_ID, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        addColumn(new Column("mtrl_code", PcbColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("is_main", PcbColumnDescDef.IS_MAIN, false));
        addColumn(new Column("main_code", PcbColumnDescDef.MAIN_CODE, false));
        addColumn(new Column("dosage", PcbColumnDescDef.DOSAGE, false));
        addColumn(new Column("mtrl_ver", PcbColumnDescDef.MTRL_VER));
        addColumn(new Column("mtrl_layer", PcbColumnDescDef.MTRL_LAYER));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // The key allows many lines per bom_id. The same mtrl_code may appear on several lines,
        // since no unique index covers it.
        addIndex(new Index("pk_pcb_bom_mtrl", IndexType.PRIMARY_KEY, new String[] { "bom_id", "seq" }));
    }
}
