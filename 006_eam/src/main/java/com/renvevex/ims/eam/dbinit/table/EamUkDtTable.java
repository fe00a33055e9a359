/*
 * Declares eam_uk_dt, the line table of a maintenance order. Each line is keyed by uk_code and seq
 * within org_code and carries a cycle type, an item code and name, a method, a standard, a result
 * value, a deviation state and abnormal-handling text. The header table eam_uk_hd is keyed by the
 * same uk_code and org_code pair.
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
 * 保养单明细表
 */
@DbMetaData
public class EamUkDtTable extends Table {

    public EamUkDtTable() {
        super("eam_uk_dt", "保养单明细表");
        this.setSystemCode("eam");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("uk_code", EamColumnDescDef.UK_CODE, false));
        this.addColumn(new Column("seq", EamColumnDescDef.SEQ, false));
        // uk_cyc_type also appears on the header table, so each line keeps its own cycle type next
        // to the header's value.
        this.addColumn(new Column("uk_cyc_type", EamColumnDescDef.UK_CYC_TYPE, false));
        this.addColumn(new Column("pj_code", EamColumnDescDef.PJ_CODE, false));
        this.addColumn(new Column("pj_name", EamColumnDescDef.PJ_NAME, false));
        this.addColumn(new Column("uk_mtd", EamColumnDescDef.UK_MTD));
        this.addColumn(new Column("uk_std", EamColumnDescDef.UK_STD));
        this.addColumn(new Column("rvalue", EamColumnDescDef.RVALUE));
        // pj_type defaults to 0 although it uses the two-argument constructor, while uk_dpart
        // further down also defaults to 0 but passes false.
        this.addColumn(new Column("pj_type", EamColumnDescDef.PJ_TYPE)).setDefValue(0);
        this.addColumn(new Column("uk_dev_stat", EamColumnDescDef.UK_DEV_STAT, false));
        this.addColumn(new Column("uk_ng_ctt", EamColumnDescDef.UK_NG_CTT));
        this.addColumn(new Column("uk_ng_mtd", EamColumnDescDef.UK_NG_MTD));
        this.addColumn(new Column("uk_dpart", EamColumnDescDef.UK_DPART, false)).setDefValue(0);
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Line numbers only need to be unique within one uk_code and org_code, so seq 1 can repeat
        // across different orders.
        this.addIndex(new Index("pk_eam_uk_dt", IndexType.PRIMARY_KEY,
                new String[]{"uk_code", "seq", "org_code"}));
    }

}
