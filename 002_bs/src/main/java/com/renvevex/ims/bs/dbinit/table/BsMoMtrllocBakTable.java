/*
 * Declares bs_mo_mtrlloc_bak for the "bs" system, a table of twenty-eight columns keyed on
 * adj_code and mtrlloc_id, so it can hold one copy of each mtrlloc_id row per adj_code. Most
 * non-key columns get a default through setDefValue on the Column returned by addColumn.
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
public class BsMoMtrllocBakTable extends Table {
  public BsMoMtrllocBakTable()
  {
    super("bs_mo_mtrlloc_bak","工单排位备份表");
    setSystemCode("bs");
    addColumn(new Column("adj_code", BsColumnDescDef.ADJ_CODE, false));
    addColumn(new Column("mtrlloc_id", BsColumnDescDef.MTRLLOC_ID, false));
    addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
    // The five location codes wp_code, pl_code, dev_code, sub_code and pos_code default to "-"
    // rather than staying empty. Only wp_code is built with false; the other four are built
    // without that argument.
    addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false)).setDefValue("-");
    addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE)).setDefValue("-");
    addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE)).setDefValue("-");
    addColumn(new Column("sub_code", BsColumnDescDef.SUB_CODE)).setDefValue("-");
    addColumn(new Column("pos_code", BsColumnDescDef.POS_CODE)).setDefValue("-");
    addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
    addColumn(new Column("is_main", BsColumnDescDef.IS_MAIN, false)).setDefValue("y");
    addColumn(new Column("main_code", BsColumnDescDef.MAIN_CODE, false));
    // Numeric defaults differ: dosage, top_dosage and bot_dosage start at BigDecimal zero while
    // prod_dosage starts at one, and pos_type and track_num default to the integer 0.
    addColumn(new Column("dosage", BsColumnDescDef.DOSAGE, false)).setDefValue(BigDecimal.ZERO);
    addColumn(new Column("point_str", BsColumnDescDef.POINT_STR));
    addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE));
    addColumn(new Column("pos_type", BsColumnDescDef.POS_TYPE, false)).setDefValue(0);
    addColumn(new Column("fed_desc", BsColumnDescDef.FED_DESC));
    addColumn(new Column("top_dosage", BsColumnDescDef.TOP_DOSAGE, false)).setDefValue(BigDecimal.ZERO);
    addColumn(new Column("bot_dosage", BsColumnDescDef.BOT_DOSAGE, false)).setDefValue(BigDecimal.ZERO);
    // These y/n flags default to "n" (fbl_cmp, nctl_ld, is_mixed, locgrp_flag), whereas is_main
    // above defaults to "y".
    addColumn(new Column("fbl_cmp", BsColumnDescDef.FBL_CMP, false)).setDefValue("n");
    addColumn(new Column("nctl_ld", BsColumnDescDef.NCTL_LD, false)).setDefValue("n");
    addColumn(new Column("verb_code", BsColumnDescDef.VERB_CODE));
    addColumn(new Column("pole_value", BsColumnDescDef.POLE_VALUE));
    addColumn(new Column("track_num", BsColumnDescDef.TRACK_NUM, false)).setDefValue(0);
    addColumn(new Column("is_mixed", BsColumnDescDef.IS_MIXED, false)).setDefValue("n");
    addColumn(new Column("locgrp_flag", BsColumnDescDef.LOCGRP_FLAG, false)).setDefValue("n");
    addColumn(new Column("prod_dosage", BsColumnDescDef.PROD_DOSAGE, false)).setDefValue(BigDecimal.ONE);
    addColumn(new Column("remark", BsColumnDescDef.REMARK));
    // Re-inserting the same adj_code and mtrlloc_id pair breaks the primary key; lookups by
    // mo_code go through ix_bs_mo_mtrlloc_bak_1.
    addIndex(new Index("pk_bs_mo_mtrlloc_bak",IndexType.PRIMARY_KEY,new String[]{"adj_code","mtrlloc_id"}));
    addIndex(new Index("ix_bs_mo_mtrlloc_bak_1",IndexType.NON_UNIQUE,new String[]{"mo_code"}));
    addIndex(new Index("ix_bs_mo_mtrlloc_bak_2",IndexType.NON_UNIQUE,new String[]{"adj_code"}));
  }
}
