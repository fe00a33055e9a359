/*
 * Registers two BI dashboard definitions for the qc module, each as a ScriptParams row marked
 * INSERT_OR_UPDATE and added in the constructor.
 */
package com.renvevex.ims.qc.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsBiMetaDml;

@DbMetaData
public class ImsBiMetaDml extends BaseImsBiMetaDml {

    public ImsBiMetaDml() {
        ScriptParams dataRow;
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("bi_meta_code", "qc2200.001.1");
        dataRow.setString("bi_meta_name", "综合待检看板");
        dataRow.setObject("bi_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/qc/dbinit/resource/bi/qc2200.001.1.bi"));
        add(dataRow);

        // A new ScriptParams is created for each entry before the variable is reused, so the row
        // already passed to add is not overwritten by the next entry's values.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("bi_meta_code", "qc2200.003.1");
        dataRow.setString("bi_meta_name", "未审核MRB看板");
        dataRow.setObject("bi_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/qc/dbinit/resource/bi/qc2200.003.1.bi"));
        add(dataRow);
    }
}
