/*
 * Declares bs_lbtype_spcl. Its code column shares the LBTYPE_SPCL_CODE description constant with
 * the lbtype_spcl_code column of bs_lbtype. The constructor sets system code bs, adds five columns
 * and one composite primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLbtypeSpclTable extends Table {

    public BsLbtypeSpclTable() {
        super("bs_lbtype_spcl", "特殊标签类型维护");
        this.setSystemCode("bs");

        addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("lbtype_spcl_code",BsColumnDescDef.LBTYPE_SPCL_CODE,false));
        addColumn(new Column("lbtype_spcl_name",BsColumnDescDef.LBTYPE_SPCL_NAME,false));
        // is_valid defaults to the string "y", as it does in bs_lbrule and bs_lbtype.
        addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("y");
        addColumn(new Column("remark",BsColumnDescDef.REMARK));

        // The key is composite (lbtype_spcl_code, org_code), so a code is unique only within one
        // org_code.
        addIndex(new Index("pk_bs_lbtype_spcl", IndexType.PRIMARY_KEY, "lbtype_spcl_code", "org_code"));
    }
}
