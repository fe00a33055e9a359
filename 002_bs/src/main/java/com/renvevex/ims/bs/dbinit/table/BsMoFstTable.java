/*
 * Declares bs_mo_fst for the "bs" system, keyed on mo_code, ref_code and org_code, with three
 * numeric settings per key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsMoFstTable extends Table {
  public BsMoFstTable()
  {
    super("bs_mo_fst","工单首件检验配置表");
    setSystemCode("bs");
    addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
    addColumn(new Column("ref_code", BsColumnDescDef.REF_CODE, false));
    // The three pspl_fst columns lack the false argument that the key columns carry, but each gets
    // a zero default, so a row inserted with only its key codes stores 0 for all three.
    addColumn(new Column("pspl_fst_pqty", BsColumnDescDef.PSPL_FST_PQTY)).setDefValue(BigDecimal.ZERO);
    addColumn(new Column("pspl_fst_rate", BsColumnDescDef.PSPL_FST_RATE)).setDefValue(BigDecimal.ZERO);
    addColumn(new Column("pspl_fst_times", BsColumnDescDef.PSPL_FST_TIMES)).setDefValue(BigDecimal.ZERO);
    addIndex(new Index("pk_bs_mo_fst",IndexType.PRIMARY_KEY,new String[]{"mo_code","ref_code","org_code"}));
  }
}
