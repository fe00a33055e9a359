/*
 * Defines the bs_mtrl_mach table, with one row per material and org code. The constructor adds
 * five columns and then a primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlMachTable extends Table {

    public BsMtrlMachTable() {
        super("bs_mtrl_mach", "物料信息机加装配属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        // pfd_code uses the two-argument Column form, while the other four columns pass false.
        addColumn(new Column("pfd_code", BsColumnDescDef.PFD_CODE));
        addColumn(new Column("machine_io_type", BsColumnDescDef.MACHINE_IO_TYPE, false));
        addColumn(new Column("machine_type", BsColumnDescDef.MACHINE_TYPE, false));

        // The key lists mtrl_code before org_code, the reverse of the order in which the columns
        // are declared.
        addIndex(new Index("pk_bs_mtrl_mach", IndexType.PRIMARY_KEY, "mtrl_code", "org_code"));
    }
}
