/*
 * Declares pcb_ncn, the header whose org_code and ncn_code columns begin the keys of pcb_ncn_mo,
 * pcb_ncn_plan and pcb_ncn_reason. After the key and classification columns, the constructor lays
 * out actor/time pairs for the post, receive, do, exam, reply, audit and close stages, so each
 * stage keeps its own actor and time. The primary key is added last, after every column it names
 * exists.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbNcnTable extends Table {

    public PcbNcnTable() {
        super("pcb_ncn", "NCN单");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("ncn_code", PcbColumnDescDef.NCN_CODE, false));
        // ncn_stat is the only column with a default, the integer 1, so a new header carries a
        // status value even when the insert leaves it out. Changing this default affects every
        // header created without an explicit status.
        addColumn(new Column("ncn_stat", PcbColumnDescDef.NCN_STAT)).setDefValue(1);
        addColumn(new Column("ncn_src", PcbColumnDescDef.NCN_SRC));
        addColumn(new Column("ncn_type", PcbColumnDescDef.NCN_TYPE));
        addColumn(new Column("affect_type", PcbColumnDescDef.AFFECT_TYPE));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE));
        addColumn(new Column("ng_item_code", PcbColumnDescDef.NG_ITEM_CODE));
        addColumn(new Column("dev_code", PcbColumnDescDef.DEV_CODE));
        addColumn(new Column("component_code", PcbColumnDescDef.COMPONENT_CODE));
        // start_by has no matching date column, unlike the stage actors that follow, which are
        // each paired with a date or time column.
        addColumn(new Column("start_by", PcbColumnDescDef.START_BY));
        addColumn(new Column("post_by", PcbColumnDescDef.POST_BY));
        addColumn(new Column("post_date", PcbColumnDescDef.POST_DATE));
        addColumn(new Column("receive_by", PcbColumnDescDef.RECEIVE_BY));
        addColumn(new Column("receive_time", PcbColumnDescDef.RECEIVE_TIME));
        addColumn(new Column("fault_ws_code", PcbColumnDescDef.FAULT_WS_CODE));
        addColumn(new Column("fault_by", PcbColumnDescDef.PIC_EMP_CODE));
        addColumn(new Column("do_by", PcbColumnDescDef.DO_BY));
        addColumn(new Column("do_date", PcbColumnDescDef.DO_DATE));
        addColumn(new Column("exam_by", PcbColumnDescDef.EXAM_BY));
        addColumn(new Column("exam_date", PcbColumnDescDef.EXAM_DATE));
        addColumn(new Column("reply_by", PcbColumnDescDef.REPLY_BY));
        addColumn(new Column("reply_date", PcbColumnDescDef.REPLY_DATE));
        addColumn(new Column("audit_by", PcbColumnDescDef.AUDIT_BY));
        addColumn(new Column("audit_date", PcbColumnDescDef.AUDIT_DATE));
        addColumn(new Column("close_by", PcbColumnDescDef.CLOSE_BY));
        addColumn(new Column("close_date", PcbColumnDescDef.CLOSE_DATE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // The header key has two columns, and the line tables repeat the same two names and add
        // seq. The index refers to columns by name, so renaming org_code or ncn_code means editing
        // the Column, this array, and the line tables together.
        addIndex(new Index("pk_pcb_ncn", IndexType.PRIMARY_KEY, new String[] { "org_code", "ncn_code" }));
    }
}
