/*
 * Defines the integrate_config table: the constructor sets system code "bs", seven columns whose
 * descriptions come from StsColumnDescDef, and a single-column primary key.
 */
package com.renvevex.ims.bs.dbinit.table.sts;

import com.renvevex.ims.bs.util.StsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/* 
 * id="config_code" desc="异构平台配置表"
 * */
@DbMetaData()
public class IntegrateConfigTable extends Table {

  /* 初始化本表属性 */
  public IntegrateConfigTable() {
    super("integrate_config", "异构平台配置表");
    this.setSystemCode("bs");

    // config_ord is declared first but is not part of the key, so two rows may carry the same
    // config_ord value.
    this.addColumn(new Column("config_ord", StsColumnDescDef.CONFIG_ORD, false));
    this.addColumn(new Column("config_code", StsColumnDescDef.CONFIG_CODE, false));
    this.addColumn(new Column("config_value", StsColumnDescDef.CONFIG_VALUE));
    this.addColumn(new Column("config_value_type", StsColumnDescDef.CONFIG_VALUE_TYPE, false));
    this.addColumn(new Column("config_name_zh", StsColumnDescDef.CONFIG_NAME_ZH));
    this.addColumn(new Column("config_name_en", StsColumnDescDef.CONFIG_NAME_EN));
    this.addColumn(new Column("remark", StsColumnDescDef.REMARK));

    // The key holds config_code alone, with no org_code column, so each config_code appears once
    // across the whole table.
    this.addIndex(new Index("pk_integrate_config", IndexType.PRIMARY_KEY, new String[] { "config_code" }));
  }
}
