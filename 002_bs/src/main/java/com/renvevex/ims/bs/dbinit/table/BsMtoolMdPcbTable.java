/*
 * Declares bs_mtool_md_pcb, which holds PCB attributes per mmd_code and org_code. The constructor
 * registers five columns built the ordinary way, then four more marked with setStore(false), and
 * then the two-column primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtoolMdPcbTable extends Table {

    public BsMtoolMdPcbTable() {
        super("bs_mtool_md_pcb", "工装PCB属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mmd_code", BsColumnDescDef.MMD_CODE, false));
        addColumn(new Column("default_qty", BsColumnDescDef.DEFAULT_QTY, false));
        addColumn(new Column("diameter", BsColumnDescDef.DIAMETER, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The two plate code and name pairs differ from the columns above only in the chained
        // setStore(false) call. Each is built with the two-argument Column form and set up by its
        // own statement.
        addColumn(new Column("dummy_plate_code", BsColumnDescDef.DUMMY_PLATE_CODE)).setStore(false);
        addColumn(new Column("dummy_plate_name", BsColumnDescDef.DUMMY_PLATE_NAME)).setStore(false);
        addColumn(new Column("activation_plate_code", BsColumnDescDef.ACTIVATION_PLATE_CODE)).setStore(
                false);
        addColumn(new Column("activation_plate_name", BsColumnDescDef.ACTIVATION_PLATE_NAME)).setStore(
                false);

        // The key repeats the mmd_code plus org_code order used across the tool-model tables.
        addIndex(new Index("pk_bs_mtool_md_pcb", IndexType.PRIMARY_KEY, new String[] { "mmd_code",
                "org_code" }));

    }
}
