/*
 * Declares the stock-taking scheme header table eam_ts_sch: the constructor names it, sets the
 * "eam" system code, adds eight columns and keys rows by tss_code and org_code. Range lines in
 * eam_ts_sch_rg repeat that pair.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 表: 资产盘点方案主表
 */
@DbMetaData
public class EamTsSchTable extends Table {

    public EamTsSchTable() {
        super("eam_ts_sch", "资产盘点方案主表");
        this.setSystemCode("eam");

        this.addColumn(new Column("org_code", EamColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("tss_code", EamColumnDescDef.TSS_CODE, false));
        this.addColumn(new Column("tss_name", EamColumnDescDef.TSS_NAME, false));
        // The begin and end dates use the two-argument constructor, unlike tss_name above, which
        // passes false.
        this.addColumn(new Column("tss_bdate", EamColumnDescDef.TSS_BDATE));
        this.addColumn(new Column("tss_edate", EamColumnDescDef.TSS_EDATE));
        // A scheme row inserted without these flags starts with is_create_ts "n" and is_valid "y".
        this.addColumn(new Column("is_create_ts", EamColumnDescDef.IS_CREATE_TS, false))
                .setDefValue("n");
        this.addColumn(new Column("is_valid", EamColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        this.addColumn(new Column("remark", EamColumnDescDef.REMARK));

        this.addIndex(new Index("pk_eam_ts_sch", IndexType.PRIMARY_KEY,
                new String[]{"tss_code", "org_code"}));

    }

}
