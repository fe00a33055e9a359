/*
 * Registers pcb_vat, one row per vat code within an organization, holding a name, the vat_ml
 * amount, its unit and a remark. Only the two key columns take the false flag.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 药水缸表
 */
@DbMetaData
public class PcbVatTable extends Table {

    public PcbVatTable() {
        super("pcb_vat", "药水缸表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("vat_code", PcbColumnDescDef.VAT_CODE, false));
        addColumn(new Column("vat_name", PcbColumnDescDef.VAT_NAME));
        addColumn(new Column("vat_ml", PcbColumnDescDef.VAT_ML));
        addColumn(new Column("unit", PcbColumnDescDef.UNIT));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // vat_code alone is not unique across organizations, so org_code is needed as well to pick
        // out one row.
        addIndex(new Index("pk_pcb_vat", IndexType.PRIMARY_KEY, new String[] { "org_code", "vat_code" }));
    }
}
