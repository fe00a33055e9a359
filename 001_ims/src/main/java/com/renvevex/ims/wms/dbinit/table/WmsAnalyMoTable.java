/*
 * Defines wms_analy_mo, the set of production plans (mo_code) included in one kitting analysis,
 * with planned quantity, status, line, dates, completeness status and analysis order. The
 * constructor adds the columns, then a primary key that lets each plan appear once per analysis
 * and organisation.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
 * 齐套分析生产计划范围表:wms.wms_analy_mo
 */
@DbMetaData
public class WmsAnalyMoTable extends Table {

    public WmsAnalyMoTable() {
        super("wms_analy_mo", "齐套分析生产计划范围表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
        this.addColumn(new Column("mo_code", WmsColumnDescDef.MO_CODE, false));
        // p_qty is required but has no default, so every insert must supply it.
        this.addColumn(new Column("p_qty", WmsColumnDescDef.P_QTY, false));
        this.addColumn(new Column("mo_stat", WmsColumnDescDef.MO_STAT, false));
        // The four columns from pl_code to tb_date use BsColumnDescDef descriptions and pass no
        // false flag, unlike the required analysis columns.
        this.addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        this.addColumn(new Column("pbdate", BsColumnDescDef.PBDATE));
        this.addColumn(new Column("pedate", BsColumnDescDef.PEDATE));
        this.addColumn(new Column("tb_date", BsColumnDescDef.TB_DATE));
        this.addColumn(new Column("mtrlfull_stat", BsColumnDescDef.MTRLFULL_STAT, false));
        // analy_seq is a required column separate from the key, so the plan order within an
        // analysis can change without touching the primary key.
        this.addColumn(new Column("analy_seq", WmsColumnDescDef.ANALY_SEQ, false));
        // mtrlfull_bqty is the only column here with a zero default, and it omits the false flag
        // that the other analysis columns pass.
        this.addColumn(new Column("mtrlfull_bqty", WmsColumnDescDef.MTRLFULL_BQTY)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // For example, mo_code M1 in analyses A1 and A2 gives two rows, but adding M1 to A1 twice
        // in the same org_code violates the key.
        this.addIndex(new Index("pk_wms_analy_mo", IndexType.PRIMARY_KEY, new String[]{"analy_code", "mo_code", "org_code"}));
    }
}
