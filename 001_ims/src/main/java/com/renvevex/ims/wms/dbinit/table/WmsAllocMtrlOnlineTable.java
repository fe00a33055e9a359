/*
 * Describes wms_alloc_mtrl_online for the dbinit framework under system code wms. It has six
 * columns, two of them quantities, ob_m_qty and oe_m_qty, that both default to BigDecimal.ZERO.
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
public class WmsAllocMtrlOnlineTable extends Table {

    public WmsAllocMtrlOnlineTable() {
        super("wms_alloc_mtrl_online", "物料分配在线剩余物料表");
        setSystemCode("wms");
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("ob_m_qty", WmsColumnDescDef.OB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("oe_m_qty", WmsColumnDescDef.OE_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // Keyed by alloc_code, mtrl_code and org_code, so each material appears at most once per
        // allocation and org. The seq-keyed wms_alloc_mtrl_online_dt table allows repeats.
        addIndex(new Index("pk_wms_alloc_mtrl_online", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "mtrl_code", "org_code"}));
    }
}
