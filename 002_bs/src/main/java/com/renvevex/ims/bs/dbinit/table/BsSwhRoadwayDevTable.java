/*
 * Describes table bs_swh_roadway_dev for system code bs, a four-column table whose primary key
 * combines swh_roadway_code, dev_code and org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 仓储巷道指定设备表
 *
 */
@DbMetaData
public class BsSwhRoadwayDevTable extends Table {

  public BsSwhRoadwayDevTable() {
    super("bs_swh_roadway_dev", "仓储巷道指定设备表");
    setSystemCode("bs");

    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("swh_roadway_code", BsColumnDescDef.SWH_ROADWAY_CODE, false));
    this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

    // The key order differs from the column order and starts with swh_roadway_code. No other index
    // is declared, and no column has a default.
    this.addIndex(new Index("pk_bs_swh_roadway_dev", IndexType.PRIMARY_KEY, new String[]{"swh_roadway_code", "dev_code", "org_code"}));
  }
}
