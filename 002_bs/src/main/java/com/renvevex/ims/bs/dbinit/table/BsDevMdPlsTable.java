/*
 * Declares bs_dev_md_pls, per-model attributes keyed by dmd_code and org_code. The constructor
 * adds ten columns, and only thk_range and capacity use the two-argument Column form.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsDevMdPlsTable extends Table {

    public BsDevMdPlsTable() {
        super("bs_dev_md_pls", "设备型号注塑机属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
        // The defaults mix types: pls_md_type takes the integer 1, while is_ld takes the string n,
        // matching the y/n flag style used in the other tables here.
        addColumn(new Column("pls_md_type", BsColumnDescDef.PLS_MD_TYPE, false))
                .setDefValue(1);
        addColumn(new Column("is_ld", BsColumnDescDef.IS_LD, false))
                .setDefValue("n");
        // clamp_force and the three columns after capacity pass false but, unlike pls_md_type and
        // is_ld, get no default value.
        addColumn(new Column("clamp_force", BsColumnDescDef.CLAMP_FORCE, false));
        addColumn(new Column("thk_range", BsColumnDescDef.THK_RANGE));
        addColumn(new Column("capacity", BsColumnDescDef.CAPACITY));
        addColumn(new Column("opening_stroke", BsColumnDescDef.OPENING_STROKE, false));
        addColumn(new Column("screw_diameter", BsColumnDescDef.SCREW_DIAMETER, false));
        addColumn(new Column("resin_content", BsColumnDescDef.RESIN_CONTENT, false));

        addIndex(new Index("pk_bs_dev_md_pls", IndexType.PRIMARY_KEY, new String[]{"dmd_code", "org_code"}));
    }
}
