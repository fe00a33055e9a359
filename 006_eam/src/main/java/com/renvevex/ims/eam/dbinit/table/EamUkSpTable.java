/*
 * Declares eam_uk_sp, the spare-part lines of a maintenance order. Each line is keyed by uk_code
 * and seq within org_code and names an smd_code, a store_code and a qty, with audit_code and
 * remark added through the two-argument constructor.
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
 * 保养单备件明细表
 */
@DbMetaData
public class EamUkSpTable extends Table {

    public EamUkSpTable() {
        super("eam_uk_sp", "设备保养备件明细表");
        this.setSystemCode("eam");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("uk_code", EamColumnDescDef.UK_CODE, false));
        this.addColumn(new Column("seq", EamColumnDescDef.SEQ,false));
        this.addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE, false));
        this.addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE, false));
        // qty defaults to BigDecimal.ONE rather than zero, so a spare-part line inserted without a
        // quantity counts one unit.
        this.addColumn((new Column("qty", BsColumnDescDef.QTY, false)))
                .setDefValue(BigDecimal.ONE);
        this.addColumn(new Column("audit_code", EamColumnDescDef.AUDIT_CODE));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Like eam_uk_dt, spare-part lines are numbered by seq within one uk_code and org_code, so
        // the same smd_code can appear on several lines of one order.
        this.addIndex(new Index("pk_eam_uk_sp", IndexType.PRIMARY_KEY,
                new String[]{"uk_code", "seq", "org_code"}));
    }

}
