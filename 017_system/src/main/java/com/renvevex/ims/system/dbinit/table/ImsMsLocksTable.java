/*
 * Declares ims_ms_locks, a "system" module table that holds one row per lock code with an optional
 * remark, laid out like ims_mq_locks.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 消息服务锁定表。
 * <p>
 * 该表用于定义消息服务的锁定。
 */
@DbMetaData
public class ImsMsLocksTable extends Table {
    public ImsMsLocksTable() {
        super("ims_ms_locks", "消息服务锁定表");
        this.setSystemCode("system");

        this.addColumn(new Column("lock_code", CoreColumnDescDef.LOCK_CODE, false));
        this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // lock_code alone is the primary key, so a second row with the same code is refused.
        this.addIndex(new Index("pk_ims_ms_locks", IndexType.PRIMARY_KEY, new String[]{"lock_code"}));
    }
}
