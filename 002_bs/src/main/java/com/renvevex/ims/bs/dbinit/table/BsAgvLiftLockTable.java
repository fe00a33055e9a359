/*
 * Defines bs_agv_lift_lock, which records which lift task and RCS task hold a given lift within an
 * org.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvLiftLockTable extends Table {

    public BsAgvLiftLockTable() {
        super("bs_agv_lift_lock", "提升机锁定表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("lift_code", BsColumnDescDef.LIFT_CODE, false));
        addColumn(new Column("lift_task_code", BsColumnDescDef.LIFT_TASK_CODE, false));
        addColumn(new Column("rcs_task_code", BsColumnDescDef.RCS_TASK_CODE, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Keying on lift_code and org_code allows at most one lock row per lift per org, so
        // inserting a second lock for the same lift breaks the primary key.
        addIndex(new Index("pk_bs_agv_lift_lock", IndexType.PRIMARY_KEY, new String[]{"lift_code", "org_code"}));
    }
}
