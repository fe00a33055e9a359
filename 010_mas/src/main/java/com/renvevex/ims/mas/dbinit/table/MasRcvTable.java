/*
 * Defines the mas_rcv header table. The constructor names it and assigns system code mas. It
 * registers a time column, two status columns, several code columns, and by/date pairs for post,
 * audit and close. Rows are keyed on rcv_code and org_code, with one extra index on pt_code. That
 * same pair of key columns heads the mas_rcv_mtrl and mas_rcv_lpn keys.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 领料单主表
 */
@DbMetaData
public class MasRcvTable extends Table {

    public MasRcvTable() {
        super("mas_rcv", "领料单表");
        setSystemCode("mas");

        addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rcv_code", MasColumnDescDef.RCV_CODE, false));
        addColumn(new Column("rcv_time", MasColumnDescDef.RCV_TIME, false));
        // Both status columns default to the integer 0, not to a BigDecimal like the quantity
        // columns of the line tables.
        addColumn(new Column("rcv_stat", MasColumnDescDef.RCV_STAT, false)).setDefValue(0);
        addColumn(new Column("pmn_audit_stat", MasColumnDescDef.PMN_AUDIT_STAT, false)).setDefValue(0);
        addColumn(new Column("pt_code", MasColumnDescDef.PT_CODE, false));
        addColumn(new Column("pl_code", MasColumnDescDef.PL_CODE));
        addColumn(new Column("phase_code", MasColumnDescDef.PHASE_CODE, false));
        addColumn(new Column("wc_code", MasColumnDescDef.WC_CODE));
        addColumn(new Column("dept_code", MasColumnDescDef.DEPT_CODE));
        // The post, audit and close by/date columns use the two-argument Column constructor, with
        // no third flag, unlike the key, time and status columns above.
        addColumn(new Column("post_by", MasColumnDescDef.POST_BY));
        addColumn(new Column("post_date", MasColumnDescDef.POST_DATE));
        addColumn(new Column("audit_by", MasColumnDescDef.AUDIT_BY));
        addColumn(new Column("audit_date", MasColumnDescDef.AUDIT_DATE));
        addColumn(new Column("close_by", MasColumnDescDef.CLOSE_BY));
        addColumn(new Column("close_date", MasColumnDescDef.CLOSE_DATE));
        addColumn(new Column("remark", MasColumnDescDef.REMARK));


        addIndex(new Index("pk_mas_rcv", IndexType.PRIMARY_KEY, "rcv_code", "org_code"));

        addIndex(new Index("ix_mas_rcv_1", IndexType.NON_UNIQUE, "pt_code"));
    }
}
