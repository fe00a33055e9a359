/*
 * Describes table bs_swh_dev for system code bs. The constructor first adds ten columns with no
 * store flag, then five columns marked setStore(false), then remark, then first_number, which is
 * also unstored. Last come a primary key on swh_dev_code and non-unique indexes on swh_dmd_code
 * and swh_roadway_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 仓储设备信息表
 *
 */
@DbMetaData
public class BsSwhDevTable extends Table {

  public BsSwhDevTable() {
    super("bs_swh_dev", "仓储设备信息表");
    setSystemCode("bs");

    this.addColumn(new Column("swh_dev_code", BsColumnDescDef.SWH_DEV_CODE, false));
    this.addColumn(new Column("swh_dev_name", BsColumnDescDef.SWH_DEV_NAME, false));
    this.addColumn(new Column("swh_dmd_code", BsColumnDescDef.SWH_DMD_CODE, false));
    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("swh_roadway_code", BsColumnDescDef.SWH_ROADWAY_CODE));
    this.addColumn(new Column("swhapi_url", BsColumnDescDef.SWHAPI_URL));
    this.addColumn(new Column("swhapi_key", BsColumnDescDef.SWHAPI_KEY));
    // swhdev_loc_stat defaults to the integer 0. The only other default in this table is the
    // string "y" on is_valid.
    this.addColumn(new Column("swhdev_loc_stat", BsColumnDescDef.SWHDEV_LOC_STAT)).setDefValue(0);
    this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
    this.addColumn(new Column("crt_storeloc_rule", BsColumnDescDef.CRT_STORELOC_RULE));

    // These five columns are flagged setStore(false), just as first_number is, and no index below
    // refers to any of them.
    this.addColumn(new Column("preview", BsColumnDescDef.PREVIEW, false)).setStore(false);
    this.addColumn(new Column("spacing", BsColumnDescDef.SPACING, false)).setStore(false);
    this.addColumn(new Column("connector1", BsColumnDescDef.CONNECTOR1, false)).setStore(false);
    this.addColumn(new Column("connector2", BsColumnDescDef.CONNECTOR2, false)).setStore(false);
    this.addColumn(new Column("serialnumber", BsColumnDescDef.SERIALNUMBER, false)).setStore(false);

    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

    this.addColumn(new Column("first_number", BsColumnDescDef.FIRST_NUMBER)).setStore(false); // !!!不对应数据库字段

    // With a single-column key there is one row per swh_dev_code. swh_dmd_code and
    // swh_roadway_code may repeat and are covered by the two non-unique indexes.
    this.addIndex(new Index("pk_bs_shw_dev", IndexType.PRIMARY_KEY, new String[]{"swh_dev_code"}));
    this.addIndex(new Index("ix_bs_shw_dev_1", IndexType.NON_UNIQUE, new String[]{"swh_dmd_code"}));
    this.addIndex(new Index("ix_bs_shw_dev_3", IndexType.NON_UNIQUE, new String[]{"swh_roadway_code"}));
  }
}
