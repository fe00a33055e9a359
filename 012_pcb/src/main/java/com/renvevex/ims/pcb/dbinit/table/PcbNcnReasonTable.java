/*
 * Declares pcb_ncn_reason, the smallest pcb_ncn line table. Each org_code, ncn_code and seq row
 * carries one reason_type and a remark.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbNcnReasonTable extends Table {

    public PcbNcnReasonTable() {
        super("pcb_ncn_reason", "NCN单原因");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("ncn_code", PcbColumnDescDef.NCN_CODE, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        // An NCN lists several reasons by adding rows with seq 1, 2 and 3, not by widening a row,
        // and reason_type gets no default.
        addColumn(new Column("reason_type", PcbColumnDescDef.REASON_TYPE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_ncn_reason", IndexType.PRIMARY_KEY, new String[] { "org_code", "ncn_code", "seq" }));
    }
}
