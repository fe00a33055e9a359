/*
 * Declares bs_mo_mn_mtool for the "bs" system: each row pairs an mo_code and seq with a wp_code
 * and an mmd_code, plus a main-code link and a dosage.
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
public class BsMoMnMtoolTable extends Table {
  public BsMoMnMtoolTable()
  {
    super("bs_mo_mn_mtool","工单模治具需求表");
    setSystemCode("bs");
    addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
    addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
    addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
    addColumn(new Column("mmd_code", BsColumnDescDef.MMD_CODE, false));
    // main_mmd_code is built with false like the key columns but gets no default, unlike
    // is_main_mmd, which defaults to "y", and dosage, which defaults to zero.
    addColumn(new Column("is_main_mmd", BsColumnDescDef.IS_MAIN_MMD, false)).setDefValue("y");
    addColumn(new Column("main_mmd_code", BsColumnDescDef.MAIN_MMD_CODE, false));
    addColumn(new Column("dosage", BsColumnDescDef.DOSAGE, false)).setDefValue(BigDecimal.ZERO);
    addColumn(new Column("remark", BsColumnDescDef.REMARK));
    // seq only needs to be unique within one mo_code and org_code; wp_code and mmd_code are not
    // unique and are indexed separately for lookups.
    addIndex(new Index("pk_bs_mo_mn_mtool",IndexType.PRIMARY_KEY,new String[]{"mo_code","seq","org_code"}));
    addIndex(new Index("ix_bs_mo_mn_mtool_1",IndexType.NON_UNIQUE,new String[]{"wp_code"}));
    addIndex(new Index("ix_bs_mo_mn_mtool_2",IndexType.NON_UNIQUE,new String[]{"mmd_code"}));
  }
}
