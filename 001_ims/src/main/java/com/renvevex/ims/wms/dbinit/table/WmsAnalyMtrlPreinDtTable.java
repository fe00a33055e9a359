/*
 * Defines wms_analy_mtrl_prein_dt, the detail rows of material awaiting inbound for a kitting
 * analysis, each with its own sequence number, material, optional scfm_code and a pb_m_qty
 * quantity that defaults to zero.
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
 * 齐套分析待入库物料明细表:wms.wms_analy_mtrl_prein_dt
 */
@DbMetaData
public class WmsAnalyMtrlPreinDtTable extends Table {

    public WmsAnalyMtrlPreinDtTable() {
        super("wms_analy_mtrl_prein_dt", "齐套分析待入库物料明细表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
        this.addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        // scfm_code is the only column here besides remark without the false flag, so a detail row
        // can be written without it.
        this.addColumn(new Column("scfm_code", WmsColumnDescDef.SCFM_CODE));
        this.addColumn(new Column("pb_m_qty", WmsColumnDescDef.PB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // The key uses seq rather than mtrl_code, so a material may have several pre-inbound
        // detail rows within one analysis.
        this.addIndex(new Index("pk_wms_analy_mtrl_prein_dt", IndexType.PRIMARY_KEY, new String[]{"analy_code", "seq", "org_code"}));
    }
}
