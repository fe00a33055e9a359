/*
 * Declares table bs_lbele, described as the label coding element table, under system code bs. Each
 * element is keyed by lbele_code and org_code and carries a table_name, an optional script_str, a
 * field type and a validity flag.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLbeleTable extends Table {
	public BsLbeleTable() {
        super("bs_lbele", "标签编码元素表");
        setSystemCode("bs");
        
        this.addColumn((new Column("org_code", BsColumnDescDef.ORG_CODE, false)));
        this.addColumn((new Column("lbele_code", BsColumnDescDef.LBELE_CODE, false)));
        this.addColumn((new Column("lbele_name", BsColumnDescDef.LBELE_NAME, false)));
        // table_name defaults to the string bs_mo when an insert omits it.
        this.addColumn((new Column("table_name", BsColumnDescDef.TABLE_NAME, false))).setDefValue("bs_mo");
        this.addColumn((new Column("script_str", BsColumnDescDef.SCRIPT_STR)));
        // lbele_fdtype defaults to the integer 1 and is_valid on the next line to y.
        this.addColumn((new Column("lbele_fdtype", BsColumnDescDef.LBELE_FDTYPE, false))).setDefValue(1);
        this.addColumn((new Column("is_valid", BsColumnDescDef.IS_VALID, false))).setDefValue("y");
        this.addColumn((new Column("remark", BsColumnDescDef.REMARK)));
        this.addIndex((new Index("pk_bs_lbele", IndexType.PRIMARY_KEY, new String[] { "lbele_code", "org_code" })));
        // This index covers updated_date, a column that this constructor does not add itself.
        this.addIndex((new Index("ix_bs_lbele_fixed", IndexType.NON_UNIQUE, new String[] {  "updated_date"})));
    }
}
