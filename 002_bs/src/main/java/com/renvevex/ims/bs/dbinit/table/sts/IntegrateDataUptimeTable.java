/*
 * Defines integrate_data_uptime, keyed by data_type alone: the constructor sets system code "bs"
 * and seven columns with StsColumnDescDef descriptions, and sets no column defaults.
 */
package com.renvevex.ims.bs.dbinit.table.sts;

import com.renvevex.ims.bs.util.StsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/* 
 * id="data_type" desc="异构平台定时类型同步时间表"
 * */
@DbMetaData()
public class IntegrateDataUptimeTable extends Table {

  // * 初始化本表属性
  public IntegrateDataUptimeTable() {
    super("integrate_data_uptime", "异构平台定时类型同步时间表");
    this.setSystemCode("bs");

    this.addColumn(new Column("data_type", StsColumnDescDef.DATA_TYPE, false));
    this.addColumn(new Column("data_name", StsColumnDescDef.DATA_NAME));
    // update_time passes false while update_time_stamp below uses the two-argument constructor, so
    // the two time columns are declared differently.
    this.addColumn(new Column("update_time", StsColumnDescDef.UPDATE_TIME, false));
    this.addColumn(new Column("update_time_stamp", StsColumnDescDef.UPDATE_TIME_STAMP));
    this.addColumn(new Column("time_interval", StsColumnDescDef.TIME_INTERVAL, false));
    // Unlike the bs tables, is_valid here has no default value set.
    this.addColumn(new Column("is_valid", StsColumnDescDef.IS_VALID, false));
    this.addColumn(new Column("remark", StsColumnDescDef.REMARK));

    // There is one row per data_type, since it is the sole key column.
    this.addIndex(new Index("pk_integrate_data_uptime", IndexType.PRIMARY_KEY, new String[] { "data_type" }));
  }
}
