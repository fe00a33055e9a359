/*
 * Describes table bs_swh_roadway for system code bs, with five columns and a primary key of
 * swh_roadway_code plus org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 仓储巷道表
 *
 */
@DbMetaData
public class BsSwhRoadwayTable extends Table {

  public BsSwhRoadwayTable() {
    super("bs_swh_roadway", "仓储巷道表");
    setSystemCode("bs");

    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("swh_roadway_code", BsColumnDescDef.SWH_ROADWAY_CODE, false));
    this.addColumn(new Column("swh_roadway_name", BsColumnDescDef.SWH_ROADWAY_NAME, false));
    this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

    // Because org_code is part of the key, the same swh_roadway_code can appear once for each
    // org_code, for example (R1, A) and (R1, B). No column here is given a default.
    this.addIndex(new Index("pk_bs_swh_roadway", IndexType.PRIMARY_KEY, new String[]{"swh_roadway_code", "org_code"}));
  }
}
