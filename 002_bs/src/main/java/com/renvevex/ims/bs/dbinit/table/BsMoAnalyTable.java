/*
 * Declares bs_mo_analy for the "bs" system, one row per mo_code and org_code, holding a status, an
 * analysis code and a quantity.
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
public class BsMoAnalyTable extends Table {
  public BsMoAnalyTable()
  {
    super("bs_mo_analy","工单主表齐套分析属性表");
    setSystemCode("bs");
    addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
    // setDefValue acts on the Column that addColumn returns; here the status defaults to the
    // integer 3, while mtrlfull_bqty below defaults to BigDecimal zero.
    addColumn(new Column("mtrlfull_stat", BsColumnDescDef.MTRLFULL_STAT, false)).setDefValue(3);
    addColumn(new Column("analy_code", BsColumnDescDef.ANALY_CODE, false));
    addColumn(new Column("mtrlfull_bqty", BsColumnDescDef.MTRLFULL_BQTY, false)).setDefValue(BigDecimal.ZERO);
    addColumn(new Column("remark", BsColumnDescDef.REMARK));
    addIndex(new Index("pk_bs_mo_analy",IndexType.PRIMARY_KEY,new String[]{"mo_code","org_code"}));
  }
}
