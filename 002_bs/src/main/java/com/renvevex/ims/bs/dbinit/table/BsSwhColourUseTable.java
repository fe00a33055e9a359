/*
 * Describes table bs_swh_colour_use for system code bs. After passing the name and description to
 * Table, the constructor adds seven columns and then four indexes: a single-column primary key on
 * swh_colour_use_id and three non-unique indexes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 仓储设备灯色使用表
 *
 */
@DbMetaData
public class BsSwhColourUseTable extends Table {

  public BsSwhColourUseTable() {
    super("bs_swh_colour_use", "仓储设备灯色使用表");
    setSystemCode("bs");

    this.addColumn(new Column("swh_colour_use_id", BsColumnDescDef.SWH_COLOUR_USE_ID, false));
    this.addColumn(new Column("swh_dev_code", BsColumnDescDef.SWH_DEV_CODE, false));
    this.addColumn(new Column("swh_colour_code", BsColumnDescDef.SWH_COLOUR_CODE, false));
    this.addColumn(new Column("swh_dmd_code", BsColumnDescDef.SWH_DMD_CODE, false));
    // is_flash is the only column in this table given a default, the string "n".
    this.addColumn(new Column("is_flash", BsColumnDescDef.IS_FLASH, false)).setDefValue("n");
    this.addColumn(new Column("ref_code", BsColumnDescDef.REF_CODE));
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

    // The key is swh_colour_use_id alone, so swh_dev_code, swh_colour_code and swh_dmd_code may
    // repeat across rows. The non-unique indexes that follow cover ref_code, swh_dev_code and
    // swh_colour_code, but not swh_dmd_code.
    this.addIndex(new Index("pk_bs_swh_colour_use", IndexType.PRIMARY_KEY, new String[]{"swh_colour_use_id"}));
    this.addIndex(new Index("ix_bs_swh_colour_use_1", IndexType.NON_UNIQUE, new String[]{"ref_code"}));
    this.addIndex(new Index("ix_bs_swh_colour_use_2", IndexType.NON_UNIQUE, new String[]{"swh_dev_code"}));
    this.addIndex(new Index("ix_bs_swh_colour_use_3", IndexType.NON_UNIQUE, new String[]{"swh_colour_code"}));
  }
}
