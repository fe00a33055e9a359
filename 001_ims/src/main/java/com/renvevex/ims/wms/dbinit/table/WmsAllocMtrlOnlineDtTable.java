/*
 * Describes the detail table wms_alloc_mtrl_online_dt for the dbinit framework under system code
 * wms. It has twelve columns keyed by alloc_code, seq and org_code. ob_m_qty is the only column
 * with a default, BigDecimal.ZERO.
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
public class WmsAllocMtrlOnlineDtTable extends Table {

    public WmsAllocMtrlOnlineDtTable() {
        super("wms_alloc_mtrl_online_dt", "物料分配在线剩余物料明细表");
        setSystemCode("wms");
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
        addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
        // Unlike in wms_alloc_cmpmn, analy_ref_code here is built with the false flag, alongside
        // analy_ref_type.
        addColumn(new Column("analy_ref_code", WmsColumnDescDef.ANALY_REF_CODE, false));
        addColumn(new Column("analy_ref_type", WmsColumnDescDef.ANALY_REF_TYPE, false));
        addColumn(new Column("mo_stat", WmsColumnDescDef.MO_STAT));
        addColumn(new Column("pl_code", WmsColumnDescDef.PL_CODE));
        addColumn(new Column("phase_code", WmsColumnDescDef.PHASE_CODE));
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("ol_stat", WmsColumnDescDef.OL_STAT, false));
        // ob_m_qty shares its name and zero default with a column in wms_alloc_mtrl_online. That
        // table's key is alloc_code, mtrl_code and org_code rather than a seq.
        addColumn(new Column("ob_m_qty", WmsColumnDescDef.OB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // The key uses seq instead of mtrl_code, so the same mtrl_code may appear in several rows
        // of one allocation.
        addIndex(new Index("pk_wms_alloc_mtrl_online_dt", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "seq", "org_code"}));
    }
}
