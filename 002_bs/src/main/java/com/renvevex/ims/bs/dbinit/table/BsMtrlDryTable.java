/*
 * Declares the metadata of table bs_mtrl_dry in subsystem bs. It links a material within an
 * organisation to a drying level code, and all three columns are passed false.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlDryTable extends Table {

    /**
     * One row per material and organisation, naming its drying level; a level referenced here
     * cannot be deleted.
     */
    public BsMtrlDryTable() {
        super("bs_mtrl_dry", "物料信息干燥属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("dry_lv_code", BsColumnDescDef.DRY_LV_CODE, false));

        // The key covers mtrl_code and org_code but not dry_lv_code, so a material holds at most
        // one drying level per organisation.
        addIndex(new Index("pk_bs_mtrl_dry", IndexType.PRIMARY_KEY, "mtrl_code", "org_code"));
    }
}
