/*
 * Defines the bs_wu_mas table: the constructor registers system code "bs", five columns keyed by
 * wu_code and org_code, and a non-unique index on wc_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData()
/*
 * id="wu_code" desc="工位机加属性"
 * */
public class BsWuMasTable extends Table {

  // * 初始化本表属性
  public BsWuMasTable() {
    super("bs_wu_mas","工位机加属性表");
    this.setSystemCode("bs");

    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE, false));
    // is_bp defaults to the string "y", the same string form that the bs tables use for their
    // is_valid defaults.
    this.addColumn(new Column("is_bp", BsColumnDescDef.IS_BP, false)).setDefValue("y");
    this.addColumn(new Column("wc_code", BsColumnDescDef.WC_CODE));
    this.addColumn(new Column("wait_loc_code", BsColumnDescDef.WAIT_LOC_CODE));

    this.addIndex(new Index("pk_bs_wu_mas", IndexType.PRIMARY_KEY, new String[]{"wu_code", "org_code"}));
    // wc_code is declared without the third argument and gets its own non-unique index, so many
    // rows may share one wc_code value.
    this.addIndex(new Index("ix_bs_wu_mas_1", IndexType.NON_UNIQUE, new String[]{"wc_code"}));
  }
}
