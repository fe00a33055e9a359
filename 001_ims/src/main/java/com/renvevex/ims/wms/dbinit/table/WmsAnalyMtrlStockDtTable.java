/*
 * Defines wms_analy_mtrl_stock_dt, the in-stock material detail of a kitting analysis, splitting
 * each material's stock quantity sb_m_qty by store_code, with a zero default.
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
 * 齐套分析在库物料明细表:wms.wms_analy_mtrl_stock_dt
 */
@DbMetaData
public class WmsAnalyMtrlStockDtTable extends Table {

    public WmsAnalyMtrlStockDtTable() {
        super("wms_analy_mtrl_stock_dt", "齐套分析在库物料明细表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        // store_code is required because it is part of the primary key below.
        this.addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE, false));
        this.addColumn(new Column("sb_m_qty", WmsColumnDescDef.SB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // For example, material X held in stores S1 and S2 for one analysis gives two rows, but a
        // second row for X in S1 violates the key.
        this.addIndex(new Index("pk_wms_analy_mtrl_stock_dt", IndexType.PRIMARY_KEY, new String[]{"analy_code", "mtrl_code", "store_code", "org_code"}));
    }
}
