/*
 * Describes table bs_team_post for system code bs. It links ps_code and team_code under an
 * org_code, with a three-part primary key and a non-unique index on ps_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 班组岗位表
 *
 */
@DbMetaData
public class BsTeamPostTable extends Table {
  
  public BsTeamPostTable() {
    super("bs_team_post", "班组岗位表");
    setSystemCode("bs");
    
    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("ps_code", BsColumnDescDef.PS_CODE, false));
    this.addColumn(new Column("team_code", BsColumnDescDef.TEAM_CODE, false));
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
    
    // Unlike the other team link tables in this package, this key starts with org_code, then
    // team_code, then ps_code. No column has a default.
    this.addIndex(new Index("pk_bs_team_post", IndexType.PRIMARY_KEY, new String[]{"org_code", "team_code", "ps_code"}));
    this.addIndex(new Index("ix_bs_team_post_1", IndexType.NON_UNIQUE, new String[]{"ps_code"}));
  }
}
