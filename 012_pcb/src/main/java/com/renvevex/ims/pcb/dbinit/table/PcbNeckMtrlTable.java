/*
 * Declares pcb_neck_mtrl, the material lines under a pcb_neck request. Rows keyed by org_code,
 * neck_code and seq each name a mtrl_code with its need_qty.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 瓶颈物料申请明细表
 */
@DbMetaData
public class PcbNeckMtrlTable extends Table {

    public PcbNeckMtrlTable() {
        super("pcb_neck_mtrl", "瓶颈物料申请明细表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("neck_code", PcbColumnDescDef.NECK_CODE, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        // mtrl_code is built with false like the key columns but is not in the key, so the same
        // material may appear on two seq rows of one neck_code.
        addColumn(new Column("mtrl_code", PcbColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("need_qty", PcbColumnDescDef.NEED_QTY));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // seq numbering is kept per org_code and neck_code. Two requests can therefore both start
        // at seq 1.
        addIndex(new Index("pk_pcb_neck_mtrl", IndexType.PRIMARY_KEY, new String[] { "org_code", "neck_code", "seq" }));
    }
}
