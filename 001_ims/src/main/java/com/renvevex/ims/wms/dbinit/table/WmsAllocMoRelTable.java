/*
 * Describes wms_alloc_mo_rel for the dbinit framework under system code wms. It has twelve columns
 * linking an allocation code to mo_code rows. The key is alloc_code, mo_code and org_code, so a
 * given mo_code can appear only once per allocation and org.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class WmsAllocMoRelTable extends Table {

    public WmsAllocMoRelTable() {
        super("wms_alloc_mo_rel", "影响物料分配生产计划表");
        setSystemCode("wms");
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
        addColumn(new Column("mo_code", WmsColumnDescDef.MO_CODE, false));
        addColumn(new Column("p_qty", WmsColumnDescDef.P_QTY, false));
        addColumn(new Column("mo_stat", WmsColumnDescDef.MO_STAT, false));
        addColumn(new Column("pl_code", WmsColumnDescDef.PL_CODE));
        addColumn(new Column("pbdate", WmsColumnDescDef.PBDATE));
        addColumn(new Column("pedate", WmsColumnDescDef.PEDATE));
        addColumn(new Column("tb_date", WmsColumnDescDef.TB_DATE));
        // mtrlfull_stat takes its description from BsColumnDescDef, as in wms_alloc_cmpmn.
        // mtrlfull_bqty, built without the false flag, defaults to BigDecimal.ZERO.
        addColumn(new Column("mtrlfull_stat", BsColumnDescDef.MTRLFULL_STAT, false));
        addColumn(new Column("mtrlfull_bqty", WmsColumnDescDef.MTRLFULL_BQTY)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // No secondary index is added, so a lookup by mo_code without alloc_code cannot use the
        // key's leading column.
        addIndex(new Index("pk_wms_alloc_mo_rel", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "mo_code", "org_code"}));
    }
}
