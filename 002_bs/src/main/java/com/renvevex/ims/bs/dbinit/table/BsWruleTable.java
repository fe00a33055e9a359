/*
 * Builds the bs_wrule table definition in its constructor: the table name and description go to
 * the Table superclass, then system code "bs", six columns in declaration order and one composite
 * primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/*
 * id="wrule_code" desc="局胜制主表"
 * */
@DbMetaData()
public class BsWruleTable extends Table {

  // * 初始化本表属性
  public BsWruleTable() {
    super("bs_wrule","局胜制主表");
    this.setSystemCode("bs");

    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("wrule_code", BsColumnDescDef.WRULE_CODE, false));
    this.addColumn(new Column("wrule_name", BsColumnDescDef.WRULE_NAME, false));
    // addColumn returns an object that accepts setDefValue, so the default is set inline. Here the
    // default is the integer 3, while is_valid below gets the string "y".
    this.addColumn(new Column("max_game_cnt", BsColumnDescDef.MAX_GAME_CNT, false)).setDefValue(3);
    this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

    // The key order is wrule_code then org_code, the reverse of the column order. The same
    // wrule_code may repeat under different org_code values.
    this.addIndex(new Index("pk_bs_wrule", IndexType.PRIMARY_KEY, new String[]{"wrule_code", "org_code"}));
  }
}
