/*
 * Defines pcb_sl_apply, with one application per row, keyed by org_code and sl_apply_code. Each
 * row records the type, process, device and component concerned, who filed it and when, and its
 * reason. It also has an sl_stat defaulting to 0 and post and audit fields. Rows in pcb_rl_apply
 * refer back to a row here through their own sl_apply_code column.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbSlApplyTable extends Table {

    public PcbSlApplyTable() {
        super("pcb_sl_apply", "停线申请");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("sl_apply_code", PcbColumnDescDef.SL_APPLY_CODE, false));
        addColumn(new Column("sl_type_code", PcbColumnDescDef.SL_TYPE_CODE));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE));
        addColumn(new Column("dev_code", PcbColumnDescDef.DEV_CODE));
        addColumn(new Column("component_code", PcbColumnDescDef.COMPONENT_CODE));
        addColumn(new Column("sl_by", PcbColumnDescDef.SL_BY));
        addColumn(new Column("sl_date", PcbColumnDescDef.SL_DATE));
        addColumn(new Column("sl_reason", PcbColumnDescDef.SL_REASON));
        // The default is the integer 0, matching rl_stat in pcb_rl_apply, so both status columns
        // start from the same value.
        addColumn(new Column("sl_stat", PcbColumnDescDef.SL_STAT)).setDefValue(0);
        addColumn(new Column("post_by", PcbColumnDescDef.POST_BY));
        addColumn(new Column("post_date", PcbColumnDescDef.POST_DATE));
        addColumn(new Column("audit_by", PcbColumnDescDef.AUDIT_BY));
        addColumn(new Column("audit_date", PcbColumnDescDef.AUDIT_DATE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_sl_apply", IndexType.PRIMARY_KEY, new String[] { "org_code", "sl_apply_code" }));
    }
}
