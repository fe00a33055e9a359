/*
 * Defines wms_analy_mtrl_online, the per-material summary of leftover online material for a
 * kitting analysis: one row per analysis, material and organisation, with two online quantities
 * that default to zero.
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
 * 齐套分析在线剩余物料表:wms.wms_analy_mtrl_online
 */
@DbMetaData
public class WmsAnalyMtrlOnlineTable extends Table {

    public WmsAnalyMtrlOnlineTable() {
        super("wms_analy_mtrl_online", "齐套分析在线剩余物料表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        // ob_m_qty shares its column name and description with the detail table
        // wms_analy_mtrl_online_dt; oe_m_qty exists only at this summary level.
        this.addColumn(new Column("ob_m_qty", WmsColumnDescDef.OB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("oe_m_qty", WmsColumnDescDef.OE_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // The key has mtrl_code in place of the detail table's seq, so only one summary row per
        // material is allowed within an analysis.
        this.addIndex(new Index("pk_wms_analy_mtrl_online", IndexType.PRIMARY_KEY, new String[]{"analy_code", "mtrl_code", "org_code"}));
    }
}
