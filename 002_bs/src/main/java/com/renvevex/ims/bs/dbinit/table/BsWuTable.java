/*
 * Defines the bs_wu table through its constructor: system code "bs", ten columns and a primary key
 * on wu_code plus org_code. Defaults are set only on wu_type and is_valid.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/*
 * id="wu_code" desc="工位维护表"
 * */
@DbMetaData()
public class BsWuTable extends Table {

  // * 初始化本表属性
  public BsWuTable() {
    super("bs_wu","工位维护表");
    this.setSystemCode("bs");
    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE, false));
    this.addColumn(new Column("wu_name", BsColumnDescDef.WU_NAME, false));
    // wu_type takes the integer default 1 through the setter chained on addColumn's return value.
    this.addColumn(new Column("wu_type", BsColumnDescDef.WU_TYPE, false)).setDefValue(1);
    this.addColumn(new Column("phase_code", BsColumnDescDef.PHASE_CODE, false));
    // pt_code, pl_code and ref_code use the two-argument Column constructor, unlike phase_code
    // above, which passes false.
    this.addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE));
    this.addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
    this.addColumn(new Column("ref_code", BsColumnDescDef.REF_CODE));
    this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

    // The key has the same shape as bs_wu_mas, wu_code then org_code, so a wu_code is unique only
    // within one org_code.
    this.addIndex(new Index("pk_bs_wu", IndexType.PRIMARY_KEY, new String[]{"wu_code", "org_code"}));
  }
}
