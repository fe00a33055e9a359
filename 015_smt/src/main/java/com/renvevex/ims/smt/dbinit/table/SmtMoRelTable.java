/*
 * Defines smt_mo_rel, with one row per mo_code and org_code. Each row holds four completion flags,
 * three quantities and an optional to_mo_code. Every non-key column except to_mo_code and remark
 * is built with false and given a default: the flags get "n" and the quantities get
 * BigDecimal.ZERO.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

import java.math.BigDecimal;

/**
 * BO:工单关联表
 */
@DbMetaData
public class SmtMoRelTable extends Table {

    public SmtMoRelTable() {
        super("smt_mo_rel", "工单关联表");
        this.setSystemCode("smt");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", SmtColumnDescDef.MO_CODE, false));
        // The four flag columns hold text defaulting to "n", not a boolean type.
        this.addColumn(new Column("top_cmp_flag", SmtColumnDescDef.TOP_CMP_FLAG, false)).setDefValue("n");
        this.addColumn(new Column("bot_cmp_flag", SmtColumnDescDef.BOT_CMP_FLAG, false)).setDefValue("n");
        this.addColumn(new Column("one_cmp_flag", SmtColumnDescDef.ONE_CMP_FLAG, false)).setDefValue("n");
        this.addColumn(new Column("two_cmp_flag", SmtColumnDescDef.TWO_CMP_FLAG, false)).setDefValue("n");
        // to_top_t_qty, to_bot_t_qty and to_t_qty are three separate stored columns. Nothing in
        // this definition derives one from the others.
        this.addColumn(new Column("to_top_t_qty", SmtColumnDescDef.TO_TOP_T_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("to_bot_t_qty", SmtColumnDescDef.TO_BOT_T_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("to_t_qty", SmtColumnDescDef.TO_T_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("to_mo_code", SmtColumnDescDef.TO_MO_CODE));
        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        // mo_code comes first in the key, so each order appears at most once per org_code. For
        // example, (MO1, A) and (MO1, B) are two rows, but a second (MO1, A) violates the key.
        this.addIndex(new Index("pk_smt_mo_rel", IndexType.PRIMARY_KEY, new String[]{"mo_code", "org_code"}));
    }
}
