/*
 * Defines wms_analy_mtrl_owe, the overall shortage of each material in a kitting analysis. Beside
 * the two shortage quantities, it holds the sb/se, ob/oe and pb/pe quantity pairs that also appear
 * in the stock, online and pre-inbound tables, all with zero defaults, so one row shows a
 * material's shortage together with those source figures.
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
 * 齐套分析物料整体欠料表:wms.wms_analy_mtrl_owe
 */
@DbMetaData
public class WmsAnalyMtrlOweTable extends Table {

    public WmsAnalyMtrlOweTable() {
        super("wms_analy_mtrl_owe", "齐套分析物料整体欠料表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        // These two shortage columns match wms_analy_log's mtrlfull_less_qty and prefull_less_qty
        // by name and description.
        this.addColumn(new Column("mtrlfull_less_qty", WmsColumnDescDef.MTRLFULL_LESS_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("prefull_less_qty", WmsColumnDescDef.PREFULL_LESS_QTY, false)).setDefValue(BigDecimal.ZERO);
        // The six columns from here come in pairs sharing a prefix: sb/se, also used by
        // wms_analy_mtrl_stock_dt; ob/oe, as in wms_analy_mtrl_online; pb/pe, as in
        // wms_analy_mtrl_prein.
        this.addColumn(new Column("sb_m_qty", WmsColumnDescDef.SB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("se_m_qty", WmsColumnDescDef.SE_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("ob_m_qty", WmsColumnDescDef.OB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("oe_m_qty", WmsColumnDescDef.OE_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("pb_m_qty", WmsColumnDescDef.PB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("pe_m_qty", WmsColumnDescDef.PE_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // Only one shortage row may exist per material per analysis and organisation.
        this.addIndex(new Index("pk_wms_analy_mtrl_owe", IndexType.PRIMARY_KEY, new String[]{"analy_code", "mtrl_code", "org_code"}));
    }
}
