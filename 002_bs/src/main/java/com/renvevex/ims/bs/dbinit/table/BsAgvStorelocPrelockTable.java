/*
 * Defines the bs_agv_storeloc_prelock table, which ties a container lpn to an org, a store and a
 * storage location, plus optional task, reference and group codes. The constructor registers ten
 * columns and four indexes on the Table base class.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * @Desc: 容器储位预占表
 *
 */
@DbMetaData
public class BsAgvStorelocPrelockTable extends Table {
    public BsAgvStorelocPrelockTable() {
        super("bs_agv_storeloc_prelock", "容器储位预占表");
        setSystemCode("bs");

        addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE, false));
        addColumn(new Column("storeloc_code", BsColumnDescDef.STORELOC_CODE, false));
        addColumn(new Column("lpn_md_code", BsColumnDescDef.LPN_MD_CODE));
        addColumn(new Column("rcs_task_code", BsColumnDescDef.RCS_TASK_CODE));
        addColumn(new Column("ref_code", BsColumnDescDef.REF_CODE));
        addColumn(new Column("mo_grp", BsColumnDescDef.MO_GRP));
        // addColumn returns the column it added, so setDefValue(0) sets the default on the
        // swhsrc_type column itself.
        addColumn(new Column("swhsrc_type", BsColumnDescDef.SWHSRC_TYPE)).setDefValue(0);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // 索引 Start
        addIndex(new Index("pk_bs_agv_storeloc_prelock", IndexType.PRIMARY_KEY, "lpn"));

        // With lpn as the only primary key column, each container has at most one prelock row.
        // These non-unique indexes support lookups by store, location or reference, where many
        // rows may share a value.
        addIndex(new Index("ix_bs_agv_storeloc_prelock_1", IndexType.NON_UNIQUE, "store_code"));
        addIndex(new Index("ix_bs_agv_storeloc_prelock_2", IndexType.NON_UNIQUE, "storeloc_code"));
        addIndex(new Index("ix_bs_agv_storeloc_prelock_3", IndexType.NON_UNIQUE, "ref_code"));
        // 索引 end
    }
}
