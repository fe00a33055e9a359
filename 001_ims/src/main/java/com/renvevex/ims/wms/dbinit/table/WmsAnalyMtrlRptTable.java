/*
 * Defines wms_analy_mtrl_rpt, the material demand-by-date table of a kitting analysis. Each row
 * holds one material's figures for one tn_date: an analysed quantity, a true quantity, a full
 * quantity and a de quantity, each defaulting to zero.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
 * 齐套分析物料需求日期表:wms.wms_analy_mtrl_rpt
 */
@DbMetaData
public class WmsAnalyMtrlRptTable extends Table {

    public WmsAnalyMtrlRptTable() {
        super("wms_analy_mtrl_rpt", "齐套分析物料需求日期表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        // tn_date is required and part of the key, so the date must be known before a row can be
        // inserted.
        this.addColumn(new Column("tn_date", WmsColumnDescDef.TN_DATE, false));
        // All four quantity columns default to BigDecimal.ZERO, so a row written with only the key
        // columns shows zero for each figure.
        this.addColumn(new Column("analy_tn_qty", WmsColumnDescDef.ANALY_TN_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("true_tn_qty", WmsColumnDescDef.TRUE_TN_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("full_qty", WmsColumnDescDef.FULL_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("de_qty", WmsColumnDescDef.DE_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // Adding tn_date to the key allows one row per date for the same material, for example two
        // rows for material X in analysis A on two different dates, but not two rows on the same
        // date.
        this.addIndex(new Index("pk_wms_analy_mtrl_rpt", IndexType.PRIMARY_KEY, new String[]{"analy_code", "mtrl_code", "tn_date", "org_code"}));
    }
}
