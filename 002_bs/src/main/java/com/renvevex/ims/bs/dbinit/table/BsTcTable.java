/*
 * Describes table bs_tc for system code bs: five columns, with is_valid defaulting to the string
 * "y", and a primary key of tc_code plus org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 承运商主表
 *
 */
@DbMetaData
public class BsTcTable extends Table {
  public BsTcTable() {
    super("bs_tc", "承运商主表");
    setSystemCode("bs");

    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("tc_code", BsColumnDescDef.TC_CODE, false));
    this.addColumn(new Column("tc_name", BsColumnDescDef.TC_NAME, false));
    this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

    // tc_code leads the key and org_code follows, so one tc_code may occur under several org_code
    // values but only once per org_code.
    this.addIndex(new Index("pk_bs_tc", IndexType.PRIMARY_KEY, new String[]{"tc_code", "org_code"}));
  }
}
