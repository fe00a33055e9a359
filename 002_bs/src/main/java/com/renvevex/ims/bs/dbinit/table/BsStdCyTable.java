/*
 * Defines bs_std_cy, the capacity table. Each row ties a prod_code, with optional phase_code,
 * bom_side, pl_code, wp_code and wu_code, to a std_cy value. Unlike the other tables here, its
 * primary key is std_cy_code alone, and it adds four non-unique indexes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 功能说明：产能表
 */
@DbMetaData
public class BsStdCyTable extends Table {


    public BsStdCyTable() {
        super("bs_std_cy", "产能表");
        this.setSystemCode("bs");
        // std_cy_code comes before org_code in the column order, and org_code is not part of the
        // key.
        this.addColumn(new Column("std_cy_code", BsColumnDescDef.STD_CY_CODE, false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
        this.addColumn(new Column("phase_code", BsColumnDescDef.PHASE_CODE));
        // bom_side defaults to the integer 0.
        this.addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false)).setDefValue(0);
        this.addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
        this.addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE));
        this.addColumn(new Column("cy_pnum", BsColumnDescDef.CY_PNUM));
        this.addColumn(new Column("std_cy", BsColumnDescDef.STD_CY, false));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // rea_cy is the only column here given setStore(false).
        this.addColumn(new Column("rea_cy", BsColumnDescDef.REA_CY)).setStore(false);

        // With std_cy_code as the whole key, a code must be unique across every org_code value, so
        // two organizations cannot both use C1.
        this.addIndex(new Index("pk_bs_std_cy", IndexType.PRIMARY_KEY, new String[]{"std_cy_code"}));
        // prod_code, pl_code and wp_code each get their own single-column non-unique index, so
        // many rows may share any one of these values.
        this.addIndex(new Index("ix_bs_std_cy_1", IndexType.NON_UNIQUE, new String[]{"prod_code"}));
        this.addIndex(new Index("ix_bs_std_cy_2", IndexType.NON_UNIQUE, new String[]{"pl_code"}));
        this.addIndex(new Index("ix_bs_std_cy_3", IndexType.NON_UNIQUE, new String[]{"wp_code"}));
        // The last index is on updated_date and is non-unique like the three before it.
        this.addIndex(new Index("ix_bs_std_cy_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
    }


}
