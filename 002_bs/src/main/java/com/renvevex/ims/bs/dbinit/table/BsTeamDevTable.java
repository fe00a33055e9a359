/*
 * Describes table bs_team_dev for system code bs. It links team_code and dev_code under an
 * org_code using four columns, a three-part primary key and a non-unique index on dev_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 班组设备表
 *
 */
@DbMetaData
public class BsTeamDevTable extends Table {
  
  public BsTeamDevTable() {
    super("bs_team_dev", "班组设备表");
    setSystemCode("bs");
    
    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("team_code", BsColumnDescDef.TEAM_CODE, false));
    this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
    
    this.addIndex(new Index("pk_bs_team_dev", IndexType.PRIMARY_KEY, new String[]{"team_code", "dev_code", "org_code"}));
    // dev_code follows team_code in the primary key, so this index is the one that starts with
    // dev_code.
    this.addIndex(new Index("ix_bs_team_dev_1", IndexType.NON_UNIQUE, new String[]{"dev_code"}));
  }
}
