/*
 * Declares bs_dev_md_spare, a link table that lists smd_code entries, each with a qty, for every
 * dmd_code in an organisation.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsDevMdSpareTable extends Table {

    public BsDevMdSpareTable() {
        super("bs_dev_md_spare", "设备型号备件表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
        addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE, false));
        // qty passes false but gets no default value, unlike numeric columns elsewhere here such
        // as max_task, which default to zero.
        addColumn(new Column("qty", BsColumnDescDef.QTY, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key is (dmd_code, smd_code, org_code): one model may list many spares, but each
        // spare only once per model and organisation.
        addIndex(new Index(
                "pk_bs_dev_md_spare",
                IndexType.PRIMARY_KEY,
                new String[]{
                        "dmd_code",
                        "smd_code",
                        "org_code"
                }
        ));
    }
}
