/*
 * Defines wms_analy_mtrl_online_dt, the detail rows of leftover online material for a kitting
 * analysis. Each row carries a sequence number, a reference document and its type, optional plan
 * status, line and phase, the material, an online status and a quantity that defaults to zero.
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
 * 齐套分析在线剩余物料明细表:wms.wms_analy_mtrl_online_dt
 */
@DbMetaData
public class WmsAnalyMtrlOnlineDtTable extends Table {

    public WmsAnalyMtrlOnlineDtTable() {
        super("wms_analy_mtrl_online_dt", "齐套分析在线剩余物料明细表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
        // seq makes each detail row unique within one analysis, so the same material may appear on
        // several rows.
        this.addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
        this.addColumn(new Column("analy_ref_code", WmsColumnDescDef.ANALY_REF_CODE, false));
        this.addColumn(new Column("analy_ref_type", WmsColumnDescDef.ANALY_REF_TYPE, false));
        // mo_stat, pl_code and phase_code take no false flag, unlike the reference and material
        // columns around them.
        this.addColumn(new Column("mo_stat", WmsColumnDescDef.MO_STAT));
        this.addColumn(new Column("pl_code", WmsColumnDescDef.PL_CODE));
        this.addColumn(new Column("phase_code", WmsColumnDescDef.PHASE_CODE));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        // ol_stat is required and has no default, so the caller must always give an online status.
        this.addColumn(new Column("ol_stat", WmsColumnDescDef.OL_STAT, false));
        this.addColumn(new Column("ob_m_qty", WmsColumnDescDef.OB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // The key includes seq but not mtrl_code, so one material may have many online detail rows
        // per analysis.
        this.addIndex(new Index("pk_wms_analy_mtrl_online_dt", IndexType.PRIMARY_KEY, new String[]{"analy_code", "seq", "org_code"}));
    }
}
