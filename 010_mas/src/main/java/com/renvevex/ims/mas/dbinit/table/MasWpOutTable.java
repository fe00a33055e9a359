/*
 * Declares mas_wp_out (工序委外表), the header of a process outsourcing order keyed by wp_out_code and
 * org_code. Rows in mas_wp_out_dt and mas_tra_task carry a wp_out_code column of the same name.
 * The constructor registers status columns with integer defaults, quantity columns with
 * BigDecimal.ZERO defaults, then the audit, close and next-order fields, and last the key and two
 * indexes.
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
public class MasWpOutTable extends Table {
    public MasWpOutTable() {
        super("mas_wp_out", "工序委外表");
        this.setSystemCode("mas");
        this.setSystemCode("mas");

        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("wp_out_code", MasColumnDescDef.WP_OUT_CODE, false));
        this.addColumn(new Column("mo_job_dt_code", MasColumnDescDef.MO_JOB_DT_CODE));
        this.addColumn(new Column("sup_code", MasColumnDescDef.SUP_CODE, false));
        this.addColumn(new Column("dept_code", MasColumnDescDef.DEPT_CODE, false));
        // The status columns have these defaults: wp_out_type 1, out_status 0, wp_out_stat 0 and
        // mas_audit_stat 1; out_status and wp_out_stat are separate columns.
        this.addColumn(new Column("wp_out_type", MasColumnDescDef.WP_OUT_TYPE, false)).setDefValue(1);
        this.addColumn(new Column("plan_start_date", MasColumnDescDef.PLAN_START_DATE));
        this.addColumn(new Column("out_status", MasColumnDescDef.OUT_STATUS, false)).setDefValue(0);
        this.addColumn(new Column("wp_out_stat", MasColumnDescDef.WP_OUT_STAT, false)).setDefValue(0);
        this.addColumn(new Column("mas_audit_stat", MasColumnDescDef.MAS_AUDIT_STAT, false)).setDefValue(1);
        this.addColumn(new Column("mo_code", MasColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("wp_code", MasColumnDescDef.WP_CODE, false));
        this.addColumn(new Column("mo_tpwp_id", MasColumnDescDef.MO_TPWP_ID, false));
        this.addColumn(new Column("wc_code", MasColumnDescDef.WC_CODE));
        // wp_out_qty has no default, whereas return_qty, ship_qty and rcv_qty below default to
        // BigDecimal.ZERO, like return_qty and rcv_qty in mas_wp_out_dt.
        this.addColumn(new Column("wp_out_qty", MasColumnDescDef.WP_OUT_QTY, false));
        this.addColumn(new Column("return_qty", MasColumnDescDef.RETURN_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("ship_qty", MasColumnDescDef.SHIP_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("rcv_qty", MasColumnDescDef.RCV_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("audit_by", MasColumnDescDef.AUDIT_BY));
        this.addColumn(new Column("audit_date", MasColumnDescDef.AUDIT_DATE));
        this.addColumn(new Column("close_by", MasColumnDescDef.CLOSE_BY));
        this.addColumn(new Column("close_date", MasColumnDescDef.CLOSE_DATE));
        this.addColumn(new Column("close_reason", MasColumnDescDef.CLOSE_REASON));
        // next_wp_out_code and close_reason use the two-argument Column form; wp_out_source
        // defaults to integer 1.
        this.addColumn(new Column("next_wp_out_code", MasColumnDescDef.NEXT_WP_OUT_CODE));
        this.addColumn(new Column("wp_out_source", MasColumnDescDef.WP_OUT_SOURCE)).setDefValue(1);
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

        this.addIndex(new Index("pk_mas_wp_out", IndexType.PRIMARY_KEY, "wp_out_code", "org_code"));
        // Only sup_code and mo_code are indexed beyond the key; mo_code is also indexed in
        // mas_tra_task.
        this.addIndex(new Index("ix_mas_wp_out_1", IndexType.NON_UNIQUE, "sup_code"));
        this.addIndex(new Index("ix_mas_wp_out_2", IndexType.NON_UNIQUE, "mo_code"));
    }
}
