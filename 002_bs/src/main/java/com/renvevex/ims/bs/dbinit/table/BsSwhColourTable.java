/*
 * Describes table bs_swh_colour for system code bs. The constructor hands the table name and
 * description to the Table parent, registers seven columns in order, and then declares a primary
 * key over swh_dmd_code plus swh_colour_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 仓储设备型号灯色表
 *
 */
@DbMetaData
public class BsSwhColourTable extends Table {

  public BsSwhColourTable() {
    super("bs_swh_colour", "仓储设备型号灯色表");
    setSystemCode("bs");

    this.addColumn(new Column("swh_dmd_code", BsColumnDescDef.SWH_DMD_CODE, false));
    this.addColumn(new Column("swh_colour_code", BsColumnDescDef.SWH_COLOUR_CODE, false));
    this.addColumn(new Column("swh_colour_name", BsColumnDescDef.SWH_COLOUR_NAME, false));
    // setDefValue is chained on what addColumn returns, so each default applies to the column just
    // added. swh_colour_cls defaults to the integer 0, while the two flag columns below default to
    // strings.
    this.addColumn(new Column("swh_colour_cls", BsColumnDescDef.SWH_COLOUR_CLS, false)).setDefValue(0);
    this.addColumn(new Column("is_preset", BsColumnDescDef.IS_PRESET)).setDefValue("n");
    this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

    this.addIndex(new Index("pk_bs_swh_colour", IndexType.PRIMARY_KEY, new String[]{"swh_dmd_code", "swh_colour_code"}));
  }
}
