/*
 * Defines the mas_rp_lb_sp table for labels tied to an rp_code. Rows are keyed on rp_code, lb_code
 * and org_code, so within an organisation a label code appears once per rp_code.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasRpLbSpTable extends Table {

    public MasRpLbSpTable() {
        super("mas_rp_lb_sp", "拆分标签表");
        setSystemCode("mas");

        addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rp_code", MasColumnDescDef.RP_CODE, false));
        addColumn(new Column("lb_code", MasColumnDescDef.LB_CODE, false));
        addColumn(new Column("lb_qty", MasColumnDescDef.LB_QTY, false));
        addColumn(new Column("qlty_stat", MasColumnDescDef.QLTY_STAT, false));
        addColumn(new Column("scrap_type", MasColumnDescDef.SCRAP_TYPE));
        addColumn(new Column("remark", MasColumnDescDef.REMARK));

        addIndex(new Index("pk_mas_rp_lb_sp", IndexType.PRIMARY_KEY, "rp_code", "lb_code", "org_code"));
        // lb_code is second in the primary key, so searching by label without rp_code relies on
        // this index.
        addIndex(new Index("ix_mas_rp_lb_sp_1", IndexType.NON_UNIQUE, "lb_code"));
    }
}
