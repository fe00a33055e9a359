/*
 * Describes table bs_swh_devlayer for system code bs, with eight columns and a primary key over
 * swh_dev_code plus swh_devlayer_no. Each swh_dev_code can therefore hold several rows that differ
 * by swh_devlayer_no.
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
 * 仓储设备层表
 *
 */
@DbMetaData
public class BsSwhDevlayerTable extends Table {

  public BsSwhDevlayerTable() {
    super("bs_swh_devlayer", "仓储设备层表");
    setSystemCode("bs");

    this.addColumn(new Column("swh_dev_code", BsColumnDescDef.SWH_DEV_CODE, false));
    this.addColumn(new Column("swh_devlayer_no", BsColumnDescDef.SWH_DEVLAYER_NO, false));
    this.addColumn(new Column("swh_devlayer_grp", BsColumnDescDef.SWH_DEVLAYER_GRP, false));
    this.addColumn(new Column("swh_devlink_grp", BsColumnDescDef.SWH_DEVLINK_GRP));
    // The numeric defaults here are BigDecimal.ZERO, which is why java.math.BigDecimal is
    // imported. shwloc_num, added between them, gets no default.
    this.addColumn(new Column("shwloc_size", BsColumnDescDef.SHWLOC_SIZE, false)).setDefValue(BigDecimal.ZERO);
    this.addColumn(new Column("shwloc_num", BsColumnDescDef.SHWLOC_NUM, false));
    this.addColumn(new Column("shw_sort", BsColumnDescDef.SHW_SORT, false)).setDefValue(BigDecimal.ZERO);
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

    // For example, rows (D1, 1) and (D1, 2) are both allowed, while a second (D1, 1) repeats the
    // key.
    this.addIndex(new Index("pk_bs_swh_devlayer", IndexType.PRIMARY_KEY, new String[]{"swh_dev_code", "swh_devlayer_no"}));
  }
}
