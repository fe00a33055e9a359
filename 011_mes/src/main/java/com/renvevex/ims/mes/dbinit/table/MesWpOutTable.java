/*
 * Builds the schema metadata for the mes_wp_out table. The constructor names the table, assigns it
 * to system code mes, and registers each column with its description constant from
 * MesColumnDescDef. It then registers the indexes. The class only assembles this metadata through
 * the inherited addColumn and addIndex calls; it runs no SQL itself.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

/**
 * 生成数据库表sql
 */
@DbMetaData
public class MesWpOutTable extends Table {
    public MesWpOutTable() {
        // The second argument is the readable table description, passed to the base Table together
        // with the physical table name.
        super("mes_wp_out", "工序委外表");
        setSystemCode("mes");
        // ******************************** 1，字段注册 **********************************
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_out_code", MesColumnDescDef.WP_OUT_CODE, false));
        addColumn(new Column("sup_code", MesColumnDescDef.SUP_CODE, false));
        addColumn(new Column("dept_code", MesColumnDescDef.DEPT_CODE));
        // wp_out_type and wp_out_source default to 1 and the three status columns below default to
        // 0, so an inserted row that omits them still starts in a defined state.
        addColumn(new Column("wp_out_type", MesColumnDescDef.WP_OUT_TYPE, false)).setDefValue(1);
        addColumn(new Column("plan_start_date", MesColumnDescDef.PLAN_START_DATE));
        addColumn(new Column("out_status", MesColumnDescDef.OUT_STATUS, false)).setDefValue(0);
        addColumn(new Column("wp_out_stat", MesColumnDescDef.WP_OUT_STAT, false)).setDefValue(0);
        addColumn(new Column("out_audit_stat", MesColumnDescDef.OUT_AUDIT_STAT, false)).setDefValue(0);
        addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
        addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
        addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID, false));
        addColumn(new Column("wp_out_qty", MesColumnDescDef.WP_OUT_QTY, false));
        // The three running quantities start at BigDecimal.ZERO, unlike wp_out_qty above, which is
        // given no default value.
        addColumn(new Column("ship_qty", MesColumnDescDef.SHIP_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("return_qty", MesColumnDescDef.RETURN_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("rcv_qty", MesColumnDescDef.RCV_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("next_wp_out_code", MesColumnDescDef.NEXT_WP_OUT_CODE));
        addColumn(new Column("wp_out_source", MesColumnDescDef.WP_OUT_SOURCE, false)).setDefValue(1);
        addColumn(new Column("post_by", MesColumnDescDef.POST_BY));
        addColumn(new Column("post_date", MesColumnDescDef.POST_DATE));
        addColumn(new Column("audit_by", MesColumnDescDef.AUDIT_BY));
        addColumn(new Column("audit_date", MesColumnDescDef.AUDIT_DATE));
        addColumn(new Column("close_by", MesColumnDescDef.CLOSE_BY));
        addColumn(new Column("close_date", MesColumnDescDef.CLOSE_DATE));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // ********************************* 2，数据库索引注册 ********************************

        addIndex(new Index("pk_mes_wp_out", IndexType.PRIMARY_KEY, new String[]{"wp_out_code", "org_code"}));
        // Besides the composite primary key on (wp_out_code, org_code), which lets the same code
        // recur in different organisations, single-column lookup indexes cover sup_code, mo_code,
        // wp_code and mo_tpwp_id.
        addIndex(new Index("ix_mes_wp_out_1", IndexType.NON_UNIQUE, new String[]{"sup_code"}));
        addIndex(new Index("ix_mes_wp_out_2", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        addIndex(new Index("ix_mes_wp_out_3", IndexType.NON_UNIQUE, new String[]{"wp_code"}));
        addIndex(new Index("ix_mes_wp_out_4", IndexType.NON_UNIQUE, new String[]{"mo_tpwp_id"}));
    }
}
