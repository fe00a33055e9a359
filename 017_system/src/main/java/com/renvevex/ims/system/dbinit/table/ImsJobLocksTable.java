/*
 * Describes ims_job_locks, the scheduled-task lock table, under system code "system": a lock code
 * and a remark, keyed by lock_code.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsJobLocksTable extends Table {

    public ImsJobLocksTable() {
        super("ims_job_locks", "定时任务锁定表");
        setSystemCode("system");

        addColumn(new Column("lock_code", CoreColumnDescDef.LOCK_CODE, false));
        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // A single-column primary key, so a second row with an existing lock_code is rejected:
        // inserting L1 twice fails on the second insert.
        addIndex(new Index("pk_ims_job_locks", IndexType.PRIMARY_KEY, new String[] { "lock_code" }));
    }

}
