/*
 * Describes table bs_team for system code bs: six columns and a primary key of team_code plus
 * org_code. The team link tables in this package carry this same pair alongside their other codes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 班组表
 *
 */
@DbMetaData
public class BsTeamTable extends Table {
  
  public BsTeamTable() {
    super("bs_team", "班组表");
    setSystemCode("bs");
    
    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("team_code", BsColumnDescDef.TEAM_CODE, false));
    // dept_code is added with only two arguments, like remark, while the other columns pass false
    // as a third argument.
    this.addColumn(new Column("dept_code", BsColumnDescDef.DEPT_CODE));
    this.addColumn(new Column("team_name", BsColumnDescDef.TEAM_NAME, false));
    this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
    
    this.addIndex(new Index("pk_bs_team", IndexType.PRIMARY_KEY, new String[]{"team_code", "org_code"}));
  }
}
