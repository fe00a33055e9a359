/*
 * Declares bs_mo_mn_post for the "bs" system, with the same key shape as bs_mo_mn_mtool: each
 * mo_code and seq row names a wp_code and a ps_code, an optional gop_code and a std_pnum count.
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
public class BsMoMnPostTable extends Table {
  public BsMoMnPostTable()
  {
    super("bs_mo_mn_post","工单人员需求表");
    setSystemCode("bs");
    addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
    addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
    addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
    addColumn(new Column("ps_code", BsColumnDescDef.PS_CODE, false));
    addColumn(new Column("gop_code", BsColumnDescDef.GOP_CODE));
    // std_pnum defaults to BigDecimal zero, and gop_code is the only code column added without the
    // false argument.
    addColumn(new Column("std_pnum", BsColumnDescDef.STD_PNUM, false)).setDefValue(BigDecimal.ZERO);
    addColumn(new Column("remark", BsColumnDescDef.REMARK));
    // seq need only be unique within one mo_code and org_code; wp_code and ps_code get separate
    // non-unique indexes.
    addIndex(new Index("pk_bs_mo_mn_post",IndexType.PRIMARY_KEY,new String[]{"mo_code","seq","org_code"}));
    addIndex(new Index("ix_bs_mo_mn_post_1",IndexType.NON_UNIQUE,new String[]{"wp_code"}));
    addIndex(new Index("ix_bs_mo_mn_post_2",IndexType.NON_UNIQUE,new String[]{"ps_code"}));
  }
}
