/*
 * Defines pcb_dev_lpn in the pcb system: one row per LPN placed on a device. It holds device, LPN
 * and lpn_id, material and mtrl_receive_id, plus top_lpn_stat with the top_by and top_date fields.
 * It also has down_by, down_time and down_date. Only dev_lpn_id is required, and nothing else is
 * unique.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbDevLpnTable extends Table {

    public PcbDevLpnTable() {
        super("pcb_dev_lpn", "设备上线LPN");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("dev_lpn_id", PcbColumnDescDef.DEV_LPN_ID, false));
        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE));
        addColumn(new Column("dev_code", PcbColumnDescDef.DEV_CODE));
        addColumn(new Column("lpn", PcbColumnDescDef.LPN));
        addColumn(new Column("lpn_id", PcbColumnDescDef.LPN_ID));
        addColumn(new Column("mtrl_code", PcbColumnDescDef.MTRL_CODE));
        addColumn(new Column("mtrl_receive_id", PcbColumnDescDef.MTRL_RECEIVE_ID));
        addColumn(new Column("top_lpn_stat", PcbColumnDescDef.TOP_LPN_STAT));
        addColumn(new Column("top_by", PcbColumnDescDef.TOP_BY));
        addColumn(new Column("top_date", PcbColumnDescDef.TOP_DATE));
        addColumn(new Column("down_by", PcbColumnDescDef.DOWN_BY));
        addColumn(new Column("down_time", PcbColumnDescDef.DOWN_TIME));
        addColumn(new Column("down_date", PcbColumnDescDef.DOWN_DATE));

        // The key is dev_lpn_id alone, so the same LPN on the same device can be recorded more
        // than once as separate rows.
        addIndex(new Index("pk_pcb_dev_lpn", IndexType.PRIMARY_KEY, new String[] { "dev_lpn_id" }));
    }
}
