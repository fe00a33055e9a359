/*
 * Defines wms_analy_mtrl_prein, the per-material summary of material awaiting inbound for a
 * kitting analysis, with pb_m_qty and pe_m_qty quantities that default to zero.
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
 * 齐套分析待入库物料表:wms.wms_analy_mtrl_prein
 */
@DbMetaData
public class WmsAnalyMtrlPreinTable extends Table {

    public WmsAnalyMtrlPreinTable() {
        super("wms_analy_mtrl_prein", "齐套分析待入库物料表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        // pb_m_qty matches the column of the same name in wms_analy_mtrl_prein_dt, while pe_m_qty
        // exists only at this summary level.
        this.addColumn(new Column("pb_m_qty", WmsColumnDescDef.PB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("pe_m_qty", WmsColumnDescDef.PE_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // With mtrl_code in the key, at most one pre-inbound summary row exists per material,
        // analysis and organisation.
        this.addIndex(new Index("pk_wms_analy_mtrl_prein", IndexType.PRIMARY_KEY, new String[]{"analy_code", "mtrl_code", "org_code"}));
    }
}
