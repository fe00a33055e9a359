/*
 * Same shape as ImsMqLocksDml but for ims_ms_locks: lock_code is set as the key column and one
 * INSERT row with lock_code "1" is added.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

@DbMetaData
public class ImsMsLocksDml extends Dml {

    public ImsMsLocksDml() {
        super("ims_ms_locks");
        setKeyColumns("lock_code");
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("lock_code","1");
        this.add(dataRow);

    }

}
