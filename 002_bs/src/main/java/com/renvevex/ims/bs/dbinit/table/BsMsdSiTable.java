/*
 * Declares the bs_msd_si table for database setup. The constructor passes the table name and its
 * description to Table, tags it with system code bs, registers five columns and ends with a
 * two-column primary key index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMsdSiTable extends Table {

    public BsMsdSiTable() {
        super("bs_msd_si", "湿敏元件尺寸表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("msd_si_code", BsColumnDescDef.MSD_SI_CODE, false));
        addColumn(new Column("msd_si_name", BsColumnDescDef.MSD_SI_NAME, false));
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key puts msd_si_code before org_code, so one msd_si_code may appear under several
        // org_code values, but only once under each.
        addIndex(new Index("pk_bs_msd_si", IndexType.PRIMARY_KEY, new String[] { "msd_si_code",
                "org_code" }));

    }
}
