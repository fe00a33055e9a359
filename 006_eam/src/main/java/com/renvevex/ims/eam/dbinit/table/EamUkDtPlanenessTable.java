/*
 * Declares the detail table eam_uk_dt_planeness, which records scraper maintenance planeness
 * checks. Each row is keyed by uk_code, seq, planeness_point and org_code, and holds five point
 * flags, point_a to point_e.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * org_code, seq and remark take their descriptions from BsColumnDescDef, while the remaining
 * columns use EamColumnDescDef.
 */
@DbMetaData
public class EamUkDtPlanenessTable extends Table {

    public EamUkDtPlanenessTable() {
        super("eam_uk_dt_planeness", "刮刀保养平整度明细表");
        this.setSystemCode("eam");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("uk_code", EamColumnDescDef.UK_CODE, false));
        this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        // planeness_point defaults to 0 and is part of the key, so one maintenance line can hold
        // several points; for example, seq 1 can have point 0 and point 1.
        this.addColumn(new Column("planeness_point", EamColumnDescDef.PLANENESS_POINT, false))
                .setDefValue(0);
        // Each of the five point flags passes false and defaults to "n" until a value is written.
        this.addColumn(new Column("point_a", EamColumnDescDef.POINT_A, false)).setDefValue("n");
        this.addColumn(new Column("point_b", EamColumnDescDef.POINT_B, false)).setDefValue("n");
        this.addColumn(new Column("point_c", EamColumnDescDef.POINT_C, false)).setDefValue("n");
        this.addColumn(new Column("point_d", EamColumnDescDef.POINT_D, false)).setDefValue("n");
        this.addColumn(new Column("point_e", EamColumnDescDef.POINT_E, false)).setDefValue("n");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        this.addIndex(new Index("pk_eam_uk_dt_planeness",
                IndexType.PRIMARY_KEY,
                new String[]{"uk_code", "seq", "planeness_point", "org_code"}));
    }

}
