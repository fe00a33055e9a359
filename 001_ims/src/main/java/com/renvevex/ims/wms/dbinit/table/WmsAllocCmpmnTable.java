/*
 * Describes wms_alloc_cmpmn for the dbinit framework under system code wms. It has fourteen
 * columns, keyed by allocation code, sequence number and org code, plus one secondary index. Most
 * column descriptions come from WmsColumnDescDef, but mtrlfull_stat takes its text from
 * BsColumnDescDef.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsAllocCmpmnTable extends Table {

    public WmsAllocCmpmnTable() {
        super("wms_alloc_cmpmn", "物料分配可分配物料表");
        setSystemCode("wms");
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
        addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
        // analy_ref_code uses the two-argument form here, while analy_ref_type, mtrl_code and the
        // quantity columns pass false. wms_alloc_mtrl_online_dt builds analy_ref_code with false.
        addColumn(new Column("analy_ref_code", WmsColumnDescDef.ANALY_REF_CODE));
        addColumn(new Column("analy_ref_type", WmsColumnDescDef.ANALY_REF_TYPE, false));
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("is_main", WmsColumnDescDef.IS_MAIN, false));
        addColumn(new Column("main_code", WmsColumnDescDef.MAIN_CODE, false));
        addColumn(new Column("tn_qty", WmsColumnDescDef.TN_QTY, false));
        addColumn(new Column("tn_qty_s", WmsColumnDescDef.TN_QTY_S, false));
        addColumn(new Column("cmp_mpqty", WmsColumnDescDef.CMP_MPQTY));
        addColumn(new Column("analy_tn_qty", WmsColumnDescDef.ANALY_TN_QTY));
        addColumn(new Column("mtrlfull_stat", BsColumnDescDef.MTRLFULL_STAT, false));
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // The key order is alloc_code, seq, org_code, so all rows of one allocation share the
        // leading column. The log and detail tables repeat the same three-column key shape.
        addIndex(new Index("pk_wms_alloc_cmpmn", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "seq", "org_code"}));
        // This secondary index leads with analy_ref_code, the one reference column this table
        // builds without the false flag.
        addIndex(new Index("ix_wms_alloc_cmpmn_1", IndexType.NON_UNIQUE, new String[]{"analy_ref_code", "mtrl_code"}));
    }
}
