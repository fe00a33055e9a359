/*
 * Declares bs_mtool_md_dmd, a three-part link keyed on mmd_code, dmd_code and org_code. The
 * constructor sets the name, description and system code bs, registers the columns and adds the
 * key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtoolMdDmdTable extends Table {

    public BsMtoolMdDmdTable() {
        super("bs_mtool_md_dmd", "工装设备型号表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mmd_code", BsColumnDescDef.MMD_CODE, false));
        addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));

        // remark is the only column built with the two-argument Column form; the other three pass
        // false as a third argument.
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Because dmd_code is part of the key, one mmd_code can be paired with many dmd_code
        // values in the same org_code, but each pair only once.
        addIndex(new Index("pk_bs_mtool_md_dmd", IndexType.PRIMARY_KEY, new String[] { "mmd_code",
                "dmd_code", "org_code" }));

    }
}
