/*
 * Registers pcb_rl_apply, keyed by org_code and rl_apply_code. It has post and audit user and date
 * columns, and an rl_stat that defaults to the integer 0.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbRlApplyTable extends Table {

    public PcbRlApplyTable() {
        super("pcb_rl_apply", "复线申请");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rl_apply_code", PcbColumnDescDef.RL_APPLY_CODE, false));
        // sl_apply_code is an ordinary column here, but it is the key column of pcb_sl_apply, and
        // that is how a row here points at one row there. No index or constraint in this class
        // checks that the referenced row exists.
        addColumn(new Column("sl_apply_code", PcbColumnDescDef.SL_APPLY_CODE));
        addColumn(new Column("rl_stat", PcbColumnDescDef.RL_STAT)).setDefValue(0);
        addColumn(new Column("sl_hour", PcbColumnDescDef.SL_HOUR));
        addColumn(new Column("post_by", PcbColumnDescDef.POST_BY));
        addColumn(new Column("post_date", PcbColumnDescDef.POST_DATE));
        addColumn(new Column("audit_by", PcbColumnDescDef.AUDIT_BY));
        addColumn(new Column("audit_date", PcbColumnDescDef.AUDIT_DATE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_rl_apply", IndexType.PRIMARY_KEY, new String[] { "org_code", "rl_apply_code" }));
    }
}
