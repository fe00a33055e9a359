/*
 * Seeds the table ims_mq_locks with a single INSERT row whose lock_code is "1", and declares
 * lock_code as the key column.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

@DbMetaData
public class ImsMqLocksDml extends Dml {
    public ImsMqLocksDml() {
        super("ims_mq_locks");
        setKeyColumns("lock_code");
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("lock_code", "1");
        this.add(dataRow);
    }
}
