/*
 * Defines the wms_analy_hold_mtrl table of the wms system for the kitting analysis's reserved
 * stock of materials. The constructor registers five columns that take a false flag, with hold_qty
 * defaulting to zero, plus an unflagged remark, then adds a composite primary key.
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
 * 齐套分析物料预留库存表:wms.wms_analy_hold_mtrl
 */
@DbMetaData
public class WmsAnalyHoldMtrlTable extends Table {

    public WmsAnalyHoldMtrlTable() {
        super("wms_analy_hold_mtrl", "齐套分析物料预留库存表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("hold_id", WmsColumnDescDef.HOLD_ID, false));
        // addColumn hands back the column it just added, so setDefValue attaches a zero default to
        // hold_qty in the same statement.
        this.addColumn(new Column("hold_qty", WmsColumnDescDef.HOLD_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // Only one row may exist per analysis, material and organisation; hold_id is outside the
        // key, so two hold ids for the same triple conflict.
        this.addIndex(new Index("pk_wms_analy_hold_mtrl", IndexType.PRIMARY_KEY, new String[]{"analy_code", "mtrl_code", "org_code"}));
    }
}
