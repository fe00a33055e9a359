/*
 * Declares the pcb_medic_mo table for the dbinit framework. The constructor gives the table's name
 * and label, tags it with the pcb system code, adds four columns and ends with a primary key over
 * three of them.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbMedicMoTable extends Table {

    public PcbMedicMoTable() {
        super("pcb_medic_mo", "化学检验单工单");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("medic_hd_code", PcbColumnDescDef.MEDIC_HD_CODE, false));
        addColumn(new Column("mo_code", PcbColumnDescDef.MO_CODE, false));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE));

        // The key lets one medic_hd_code list many mo_code values per org_code, but each triple
        // appears once. For example, org A, header H1 and order M1 can have only one row, and
        // prod_code is not part of the key.
        addIndex(new Index("pk_pcb_medic_mo", IndexType.PRIMARY_KEY, new String[] { "org_code", "medic_hd_code", "mo_code" }));
    }
}
