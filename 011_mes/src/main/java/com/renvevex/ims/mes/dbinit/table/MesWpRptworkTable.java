/*
 * Builds the schema metadata for the mes_wp_rptwork table: one row per report code within an
 * organisation, carrying a begin and end date, the quantity columns wp_rptqty, wp_psqty and
 * wp_ngqty, and lookup indexes. The wp_rptwork_code column is also the leading key column of
 * mes_wp_rptwork_ng.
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
public class MesWpRptworkTable extends Table {
    public MesWpRptworkTable() {
        super("mes_wp_rptwork", "无标签工序报工表");
        setSystemCode("mes");
        // ******************************** 1，字段注册 **********************************
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_rptwork_code", MesColumnDescDef.WP_RPTWORK_CODE, false));
        addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
        addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID, false));
        addColumn(new Column("wu_code", MesColumnDescDef.WU_CODE));
        addColumn(new Column("rptwork_bdate", MesColumnDescDef.RPTWORK_BDATE, false));
        addColumn(new Column("rptwork_edate", MesColumnDescDef.RPTWORK_EDATE, false));
        // All three quantities default to zero, so a row saved before any count is entered still
        // holds numeric values.
        addColumn(new Column("wp_rptqty", MesColumnDescDef.WP_RPTQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_psqty", MesColumnDescDef.WP_PSQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_ngqty", MesColumnDescDef.WP_NGQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // ********************************* 2，数据库索引注册 ********************************

        addIndex(new Index("pk_mes_wp_rptwork", IndexType.PRIMARY_KEY, new String[]{"org_code", "wp_rptwork_code"}));
        // Unlike the other two tables, this primary key puts org_code first, as (org_code,
        // wp_rptwork_code); the remaining indexes cover mo_code, mo_tpwp_id and wu_code.
        addIndex(new Index("ix_mes_wp_rptwork_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        addIndex(new Index("ix_mes_wp_rptwork_2", IndexType.NON_UNIQUE, new String[]{"mo_tpwp_id"}));
        addIndex(new Index("ix_mes_wp_rptwork_3", IndexType.NON_UNIQUE, new String[]{"wu_code"}));
    }
}
