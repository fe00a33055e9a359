/*
 * Defines the wms_hold_mtrl table, tagged "wms". It has a surrogate primary key on hold_id plus a
 * unique index on mtrl_code and org_code, so each organization holds at most one row per material.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class WmsHoldMtrlTable extends Table {

    public WmsHoldMtrlTable() {
        super("wms_hold_mtrl", "物料预留库存基础表");
        this.setSystemCode("wms");
        this.addColumn(new Column("hold_id", WmsColumnDescDef.HOLD_ID, false));
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        // hold_qty defaults to BigDecimal.ZERO, so a row inserted without a quantity starts at
        // zero.
        this.addColumn(new Column("hold_qty", WmsColumnDescDef.HOLD_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        this.addIndex(new Index("pk_wms_hold_mtrl", IndexType.PRIMARY_KEY, new String[]{"hold_id"}));
        // Because of this unique pair, inserting material M for org A twice is rejected, while M
        // for org B is a separate, allowed row.
        this.addIndex(new Index("uk_wms_hold_mtrl", IndexType.UNIQUE, new String[]{"mtrl_code", "org_code"}));
    }

}
