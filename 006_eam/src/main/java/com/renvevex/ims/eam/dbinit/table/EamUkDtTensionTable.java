/*
 * Declares eam_uk_dt_tension, which holds the tension readings of a stencil maintenance order. The
 * primary key allows one row per tension_type for each uk_code and org_code, and tension_value
 * defaults to BigDecimal.ZERO. Adding a second reading of the same type for one order therefore
 * breaks the key instead of adding a row.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 钢网保养张力明细表
 */
@DbMetaData
public class EamUkDtTensionTable extends Table {

    public EamUkDtTensionTable() {
        super("eam_uk_dt_tension", "钢网保养张力明细表");
        this.setSystemCode("eam");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("uk_code", EamColumnDescDef.UK_CODE, false));
        this.addColumn(new Column("tension_type", EamColumnDescDef.TENSION_TYPE, false));
        this.addColumn((new Column("tension_value", EamColumnDescDef.TENSION_VALUE, false)))
                .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        this.addIndex(new Index("pk_eam_uk_dt_tension", IndexType.PRIMARY_KEY,
                new String[]{"uk_code", "tension_type", "org_code"}));
    }

}
