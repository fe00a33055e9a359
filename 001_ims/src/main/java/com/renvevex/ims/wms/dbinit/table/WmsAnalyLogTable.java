/*
 * Defines the wms_analy_log table, a per-step process log for the kitting analysis. Each row ties
 * an analysis and a sequence number to a referenced document, a material and its main code, then
 * records demand, completeness status and three quantities for each of the stock, online,
 * pre-inbound and in-transit sources. The table is partitioned on created_date by month and
 * carries a second index for lookups by reference document and material.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
 * 齐套分析过程日志表:wms.wms_analy_log
 */
@DbMetaData
public class WmsAnalyLogTable extends Table {

    public WmsAnalyLogTable() {
        super("wms_analy_log", "齐套分析过程日志表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
        // seq numbers the log rows within one analysis and, together with analy_code and org_code,
        // forms the primary key.
        this.addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
        this.addColumn(new Column("analy_ref_code", WmsColumnDescDef.ANALY_REF_CODE, false));
        this.addColumn(new Column("analy_ref_type", WmsColumnDescDef.ANALY_REF_TYPE, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        // is_main defaults to the string "y" when no value is given, while the neighbouring
        // columns default to BigDecimal zero.
        this.addColumn(new Column("is_main", WmsColumnDescDef.IS_MAIN, false)).setDefValue("y");
        this.addColumn(new Column("main_code", WmsColumnDescDef.MAIN_CODE, false));
        // From dosage through prefull_less_qty, every quantity column takes a false flag and a
        // BigDecimal.ZERO default, so inserts may leave any of them out.
        this.addColumn(new Column("dosage", WmsColumnDescDef.DOSAGE, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("tn_qty", WmsColumnDescDef.TN_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("tn_qty_s", WmsColumnDescDef.TN_QTY_S, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("cmp_mpqty", WmsColumnDescDef.CMP_MPQTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("cur_tn_qty", WmsColumnDescDef.CUR_TN_QTY, false)).setDefValue(BigDecimal.ZERO);
        // mtrlfull_stat takes its description from BsColumnDescDef rather than WmsColumnDescDef
        // and, unlike the quantities, has no default value.
        this.addColumn(new Column("mtrlfull_stat", BsColumnDescDef.MTRLFULL_STAT, false));
        // The twelve columns from here to way_unfull_qty repeat one pattern for four sources
        // (stock, online, prein, way): an ab_ amount, a full_ amount and an unfull_ amount, in
        // that order.
        this.addColumn(new Column("ab_stock_qty", WmsColumnDescDef.AB_STOCK_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("stock_full_qty", WmsColumnDescDef.STOCK_FULL_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("stock_unfull_qty", WmsColumnDescDef.STOCK_UNFULL_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("ab_online_qty", WmsColumnDescDef.AB_ONLINE_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("online_full_qty", WmsColumnDescDef.ONLINE_FULL_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("online_unfull_qty", WmsColumnDescDef.ONLINE_UNFULL_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("ab_prein_qty", WmsColumnDescDef.AB_PREIN_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("prein_full_qty", WmsColumnDescDef.PREIN_FULL_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("prein_unfull_qty", WmsColumnDescDef.PREIN_UNFULL_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("ab_way_qty", WmsColumnDescDef.AB_WAY_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("way_full_qty", WmsColumnDescDef.WAY_FULL_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("way_unfull_qty", WmsColumnDescDef.WAY_UNFULL_QTY, false)).setDefValue(BigDecimal.ZERO);
        // mtrlfull_less_qty and prefull_less_qty also appear with the same descriptions and zero
        // defaults in wms_analy_mtrl_owe.
        this.addColumn(new Column("mtrlfull_de_qty", WmsColumnDescDef.MTRLFULL_DE_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("mtrlfull_mqty", WmsColumnDescDef.MTRLFULL_MQTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("mtrlfull_bqty", WmsColumnDescDef.MTRLFULL_BQTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("mtrlfull_less_qty", WmsColumnDescDef.MTRLFULL_LESS_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("prefull_less_qty", WmsColumnDescDef.PREFULL_LESS_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // The partition column created_date comes from the base Table setup rather than from the
        // columns added above, with the cycle type set to MONTH and the cycle value to 6.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);

        // The key is analy_code, seq, org_code, so the same material may appear many times in one
        // analysis as long as each row has its own seq.
        this.addIndex(new Index("pk_wms_analy_log", IndexType.PRIMARY_KEY, new String[]{"analy_code", "seq", "org_code"}));
        // The non-unique index leads with analy_ref_code, which helps queries that filter by
        // reference document alone or by document plus material.
        this.addIndex(new Index("ix_wms_analy_log_1", IndexType.NON_UNIQUE, new String[]{"analy_ref_code", "mtrl_code"}));
    }
}
