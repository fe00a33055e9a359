/*
 * Declares pcb_mtrl_receive, whose rows are identified by the single mtrl_receive_id column
 * instead of the org_code-prefixed composite keys the other pcb tables here use. The other columns
 * record an lpn, its material, its starting and current quantities, and two by/date pairs.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbMtrlReceiveTable extends Table {

    public PcbMtrlReceiveTable() {
        super("pcb_mtrl_receive", "物料接收");
        this.setSystemCode("pcb");// 指定系统编号

        // Only mtrl_receive_id is built with the extra false argument. org_code and every later
        // column use the two-argument form, unlike the tables keyed on org_code.
        addColumn(new Column("mtrl_receive_id", PcbColumnDescDef.MTRL_RECEIVE_ID, false));
        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE));
        addColumn(new Column("lpn_id", PcbColumnDescDef.LPN_ID));
        addColumn(new Column("lpn", PcbColumnDescDef.LPN));
        addColumn(new Column("mtrl_code", PcbColumnDescDef.MTRL_CODE));
        addColumn(new Column("init_lqty", PcbColumnDescDef.INIT_LQTY));
        addColumn(new Column("lpn_qty", PcbColumnDescDef.LPN_QTY));
        addColumn(new Column("re_lpn_stat", PcbColumnDescDef.RE_LPN_STAT));
        addColumn(new Column("lpn_back_by", PcbColumnDescDef.LPN_BACK_BY));
        addColumn(new Column("lpn_back_date", PcbColumnDescDef.LPN_BACK_DATE));
        addColumn(new Column("top_by", PcbColumnDescDef.TOP_BY));
        addColumn(new Column("top_date", PcbColumnDescDef.TOP_DATE));

        // Because the key is mtrl_receive_id alone, two rows may share the same org_code, lpn_id
        // and mtrl_code. Uniqueness rests entirely on the id value.
        addIndex(new Index("pk_pcb_mtrl_receive", IndexType.PRIMARY_KEY, new String[] { "mtrl_receive_id" }));
    }
}
