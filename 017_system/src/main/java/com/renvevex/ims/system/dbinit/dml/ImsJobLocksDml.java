/*
 * Seeds table ims_job_locks with a single insert row whose lock_code is 1.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 数据库初始化设置: 定时任务锁表
 *
 */
@DbMetaData
public class ImsJobLocksDml extends Dml {
    public ImsJobLocksDml() {
        super("ims_job_locks");

        // lock_code is declared as the key column for the rows this Dml adds.
        this.setKeyColumns(new String[] { "lock_code" });

        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("lock_code", "1");
        add(dataRow);
    }
}
