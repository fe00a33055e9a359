/*
 * Describes the header table wms_alloc_hd for the dbinit framework under system code wms. It has
 * nine columns and a primary key of alloc_code then org_code. Every other wms_alloc_* table in
 * this document carries alloc_code and org_code in its own key.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsAllocHdTable extends Table {

    public WmsAllocHdTable() {
        super("wms_alloc_hd", "物料分配主表");
        setSystemCode("wms");
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
        addColumn(new Column("alloc_user", WmsColumnDescDef.ALLOC_USER, false));
        // alloc_stat is built with the false flag and defaults to the integer 2 given to
        // setDefValue.
        addColumn(new Column("alloc_stat", WmsColumnDescDef.ALLOC_STAT, false)).setDefValue(2);
        addColumn(new Column("mtrlfull_cond", WmsColumnDescDef.MTRLFULL_COND, false));
        addColumn(new Column("alloc_bdate", WmsColumnDescDef.ALLOC_BDATE));
        addColumn(new Column("alloc_edate", WmsColumnDescDef.ALLOC_EDATE));
        addColumn(new Column("store_codestr", WmsColumnDescDef.STORE_CODESTR));
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        addIndex(new Index("pk_wms_alloc_hd", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "org_code"}));
    }
}
