/*
 * Links an inspection document to work orders in pcb_qc_lb and carries no other data. Its
 * three-column key lets one document list many work orders, but each one only once.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbQcLbTable extends Table {

    public PcbQcLbTable() {
        super("pcb_qc_lb", "检验单工单标签");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("cl_code", PcbColumnDescDef.CL_CODE, false));
        addColumn(new Column("mo_code", PcbColumnDescDef.MO_CODE, false));

        // pcb_qc_mo has this same key, so both tables allow exactly one row per document and work
        // order.
        addIndex(new Index("pk_pcb_qc_lb", IndexType.PRIMARY_KEY, new String[] { "org_code", "cl_code", "mo_code" }));
    }
}
