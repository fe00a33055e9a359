/*
 * Defines the mas_rp_hd table, keyed on rp_code and org_code. The other mas_rp_* tables here also
 * carry rp_code. The constructor registers status, result and merge columns, plus label,
 * work-point and quantity columns and two name columns. A unique index on lbwp_id permits only one
 * row for any given lbwp_id value. Two non-unique indexes cover mo_code and lb_code.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class MasRpHdTable extends Table {

    public MasRpHdTable() {
        super("mas_rp_hd", "维修单主表");
        setSystemCode("mas");

        addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rp_code", MasColumnDescDef.RP_CODE, false));
        // Defaults are set per column: rp_hd_stat and lb_merge_stat get 1, and rp_result gets 0.
        addColumn(new Column("rp_hd_stat", MasColumnDescDef.RP_HD_STAT, false)).setDefValue(1);
        addColumn(new Column("lbwp_id", MasColumnDescDef.LBWP_ID, false));
        addColumn(new Column("rp_result", MasColumnDescDef.RP_RESULT, false)).setDefValue(0);
        addColumn(new Column("lb_merge_stat", MasColumnDescDef.LB_MERGE_STAT, false)).setDefValue(1);
        addColumn(new Column("merge_wp_code", MasColumnDescDef.MERGE_WP_CODE));
        addColumn(new Column("mo_tpwp_id", MasColumnDescDef.MO_TPWP_ID));
        addColumn(new Column("merge_tpwp_id", MasColumnDescDef.MERGE_TPWP_ID));
        addColumn(new Column("mo_code", MasColumnDescDef.MO_CODE, false));
        addColumn(new Column("lb_code", MasColumnDescDef.LB_CODE, false));
        addColumn(new Column("lb_rp_qty", MasColumnDescDef.LB_RP_QTY, false));
        addColumn(new Column("rp_wp_code", MasColumnDescDef.RP_WP_CODE, false));
        addColumn(new Column("rp_lb_qty", MasColumnDescDef.RP_LB_QTY));
        addColumn(new Column("rp_lb_code", MasColumnDescDef.RP_LB_CODE));
        // iw_qty and pw_qty default to BigDecimal.ZERO. Unlike the same-named columns in
        // mas_rp_wp, they are built without the false flag.
        addColumn(new Column("iw_qty", MasColumnDescDef.IW_QTY)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("pw_qty", MasColumnDescDef.PW_QTY)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", MasColumnDescDef.REMARK));
        addColumn(new Column("scrap_type", MasColumnDescDef.SCRAP_TYPE));
        // setStore(false) is applied only to these two name columns. Their code columns,
        // merge_wp_code and rp_wp_code, are registered normally.
        addColumn(new Column("merge_wp_name", MasColumnDescDef.MERGE_WP_NAME)).setStore(false);
        addColumn(new Column("rp_wp_name", MasColumnDescDef.RP_WP_NAME)).setStore(false);


        addIndex(new Index("pk_mas_rp_hd", IndexType.PRIMARY_KEY, "rp_code", "org_code"));

        addIndex(new Index("uk_mas_rp_hd_1", IndexType.UNIQUE, "lbwp_id"));

        addIndex(new Index("ix_mas_rp_hd_1", IndexType.NON_UNIQUE, "mo_code"));
        addIndex(new Index("ix_mas_rp_hd_2", IndexType.NON_UNIQUE, "lb_code"));
    }
}
