/*
 * Describes the detail table wms_alloc_mtrl_prein_dt for the dbinit framework under system code
 * wms. It has seven columns keyed by alloc_code, seq and org_code.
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
public class WmsAllocMtrlPreinDtTable extends Table {

    public WmsAllocMtrlPreinDtTable() {
        super("wms_alloc_mtrl_prein_dt", "物料分配待入库物料明细表");
        setSystemCode("wms");
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
        addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        // scfm_code is the only column besides remark that is built without the false flag.
        addColumn(new Column("scfm_code", WmsColumnDescDef.SCFM_CODE));
        // pb_m_qty defaults to BigDecimal.ZERO, matching the same-named column in
        // wms_alloc_mtrl_prein.
        addColumn(new Column("pb_m_qty", WmsColumnDescDef.PB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // Having seq in the key lets one mtrl_code repeat within an allocation, unlike the
        // material-keyed wms_alloc_mtrl_prein.
        addIndex(new Index("pk_wms_alloc_mtrl_prein_dt", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "seq", "org_code"}));
    }
}
