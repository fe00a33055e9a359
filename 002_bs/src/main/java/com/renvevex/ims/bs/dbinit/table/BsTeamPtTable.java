/*
 * Describes table bs_team_pt for system code bs. It links pt_code and team_code under an org_code
 * through four columns, a three-part primary key and a non-unique index on pt_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 班组车间表
 *
 */
@DbMetaData
public class BsTeamPtTable extends Table {
  
  public BsTeamPtTable() {
    super("bs_team_pt", "班组车间表");
    setSystemCode("bs");
    
    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE, false));
    this.addColumn(new Column("team_code", BsColumnDescDef.TEAM_CODE, false));
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
    
    this.addIndex(new Index("pk_bs_team_pt", IndexType.PRIMARY_KEY, new String[]{"team_code", "pt_code", "org_code"}));
    // pt_code comes second in the key, after team_code, so it is given this index of its own.
    this.addIndex(new Index("ix_bs_team_pt_1", IndexType.NON_UNIQUE, new String[]{"pt_code"}));
  }
}
