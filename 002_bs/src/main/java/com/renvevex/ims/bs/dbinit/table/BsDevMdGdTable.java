/*
 * Declares bs_dev_md_gd, a link table with three columns, every one of them part of the primary
 * key. It pairs a dmd_code with an mmd_code within an organisation.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsDevMdGdTable extends Table {

    public BsDevMdGdTable() {
        super("bs_dev_md_gd", "设备型号印刷机刮刀表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
        addColumn(new Column("mmd_code", BsColumnDescDef.MMD_CODE, false));

        // The key spans all columns, so one dmd_code can list several mmd_code values, for example
        // M1 and M2 for model X in org A. Adding M1 twice for that pair is rejected.
        addIndex(new Index(
                "pk_bs_dev_md_gd",
                IndexType.PRIMARY_KEY,
                new String[]{
                        "dmd_code",
                        "mmd_code",
                        "org_code"
                }
        ));
    }
}
