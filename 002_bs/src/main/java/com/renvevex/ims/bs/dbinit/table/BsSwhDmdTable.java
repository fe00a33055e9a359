/*
 * Describes table bs_swh_dmd for system code bs. Nine columns are added in order, then a primary
 * key on swh_dmd_code alone; the same swh_dmd_code column also appears in the colour, colour use
 * and device tables of this package.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 仓储设备型号表
 *
 */
@DbMetaData
public class BsSwhDmdTable extends Table {

  public BsSwhDmdTable() {
    super("bs_swh_dmd", "仓储设备型号表");
    setSystemCode("bs");

    this.addColumn(new Column("swh_dmd_code", BsColumnDescDef.SWH_DMD_CODE, false));
    this.addColumn(new Column("swh_dmd_name", BsColumnDescDef.SWH_DMD_NAME, false));
    // swh_dmd_brand defaults to the integer 0, whereas auto_off_time below defaults to
    // BigDecimal.ONE. The three flags default to strings: "n" for is_voice and is_preset, and "y"
    // for is_valid.
    this.addColumn(new Column("swh_dmd_brand", BsColumnDescDef.SWH_DMD_BRAND, false)).setDefValue(0);
    this.addColumn(new Column("swh_dmd_type", BsColumnDescDef.SWH_DMD_TYPE, false));
    this.addColumn(new Column("auto_off_time", BsColumnDescDef.AUTO_OFF_TIME, false)).setDefValue(BigDecimal.ONE);
    this.addColumn(new Column("is_voice", BsColumnDescDef.IS_VOICE)).setDefValue("n");
    this.addColumn(new Column("is_preset", BsColumnDescDef.IS_PRESET)).setDefValue("n");
    this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

    this.addIndex(new Index("pk_bs_swh_dmd", IndexType.PRIMARY_KEY, new String[]{"swh_dmd_code"}));
  }
}
