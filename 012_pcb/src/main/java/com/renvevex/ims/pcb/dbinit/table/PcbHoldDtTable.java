/*
 * Defines pcb_hold_dt, the numbered detail lines of a hold in the pcb system. It is keyed by
 * org_code, hold_code and seq, the same org_code and hold_code as pcb_hold_hd. Each line may name
 * an order, process, device, product and version, or cycle. It has an is_hold flag and records
 * who, when and why for both hold and un_hold.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbHoldDtTable extends Table {

    public PcbHoldDtTable() {
        super("pcb_hold_dt", "保留单明细");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("hold_code", PcbColumnDescDef.HOLD_CODE, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        addColumn(new Column("mo_code", PcbColumnDescDef.MO_CODE));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE));
        addColumn(new Column("dev_code", PcbColumnDescDef.DEV_CODE));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER));
        addColumn(new Column("cycle_code", PcbColumnDescDef.CYCLE_CODE));
        // Unlike pcb_cycle, is_hold here gets no default, so new rows leave it as written.
        addColumn(new Column("is_hold", PcbColumnDescDef.IS_HOLD));
        addColumn(new Column("hold_by", PcbColumnDescDef.HOLD_BY));
        addColumn(new Column("hold_date", PcbColumnDescDef.HOLD_DATE));
        addColumn(new Column("hold_cause", PcbColumnDescDef.HOLD_CAUSE));
        addColumn(new Column("un_hold_by", PcbColumnDescDef.UN_HOLD_BY));
        addColumn(new Column("un_hold_date", PcbColumnDescDef.UN_HOLD_DATE));
        addColumn(new Column("un_hold_cause", PcbColumnDescDef.UN_HOLD_CAUSE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // seq in the key lets one hold carry any number of lines.
        addIndex(new Index("pk_pcb_hold_dt", IndexType.PRIMARY_KEY, new String[] { "org_code", "hold_code", "seq" }));
    }
}
