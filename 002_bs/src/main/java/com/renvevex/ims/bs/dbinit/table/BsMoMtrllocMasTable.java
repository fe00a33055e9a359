/*
 * Declares bs_mo_mtrlloc_mas for the "bs" system, holding the flags auto_mp and auto_ld and an
 * assy_seq number for each mtrlloc_id.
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
public class BsMoMtrllocMasTable extends Table {
  public BsMoMtrllocMasTable()
  {
    super("bs_mo_mtrlloc_mas","工单排位机加属性表");
    setSystemCode("bs");
    addColumn(new Column("mtrlloc_id", BsColumnDescDef.MTRLLOC_ID, false));
    addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    addColumn(new Column("auto_mp", BsColumnDescDef.AUTO_MP, false)).setDefValue("y");
    addColumn(new Column("auto_ld", BsColumnDescDef.AUTO_LD, false)).setDefValue("y");
    addColumn(new Column("assy_seq", BsColumnDescDef.ASSY_SEQ, false)).setDefValue(BigDecimal.ZERO);
    // The key is mtrlloc_id alone, so org_code is stored but plays no part in uniqueness: there is
    // one row per mtrlloc_id whatever its org_code. Both flags default to "y" and assy_seq to
    // zero.
    addIndex(new Index("pk_bs_mo_mtrlloc_mas",IndexType.PRIMARY_KEY,new String[]{"mtrlloc_id"}));
  }
}
