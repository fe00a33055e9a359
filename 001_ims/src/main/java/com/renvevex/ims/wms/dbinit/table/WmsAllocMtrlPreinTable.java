/*
 * Describes wms_alloc_mtrl_prein for the dbinit framework under system code wms. It has six
 * columns, with pb_m_qty and pe_m_qty both defaulting to BigDecimal.ZERO, and mirrors the layout
 * of wms_alloc_mtrl_online.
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
public class WmsAllocMtrlPreinTable extends Table {

    public WmsAllocMtrlPreinTable() {
        super("wms_alloc_mtrl_prein", "物料分配待入库物料表");
        setSystemCode("wms");
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("pb_m_qty", WmsColumnDescDef.PB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("pe_m_qty", WmsColumnDescDef.PE_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // The key of alloc_code, mtrl_code and org_code allows one row per material per allocation
        // and org. Inserting a second row with the same three values violates the primary key.
        addIndex(new Index("pk_wms_alloc_mtrl_prein", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "mtrl_code", "org_code"}));
    }
}
