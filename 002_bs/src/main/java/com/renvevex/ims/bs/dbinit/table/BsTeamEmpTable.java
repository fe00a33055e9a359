/*
 * Describes table bs_team_emp for system code bs. It has seven columns, of which team_emp_name is
 * flagged setStore(false), a primary key of team_code, team_emp_code and org_code, and a
 * non-unique index on team_emp_code.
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
 * 班组组员表
 *
 */
@DbMetaData
public class BsTeamEmpTable extends Table {
  
  public BsTeamEmpTable() {
    super("bs_team_emp", "班组组员表");
    setSystemCode("bs");
    
    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("team_emp_code", BsColumnDescDef.TEAM_EMP_CODE, false));
    this.addColumn(new Column("team_emp_name", BsColumnDescDef.TEAM_EMP_NAME)).setStore(false);
    this.addColumn(new Column("team_code", BsColumnDescDef.TEAM_CODE, false));
    // team_position defaults to the integer 3 and process_num to BigDecimal.ONE, which is the only
    // use of the BigDecimal import.
    this.addColumn(new Column("team_position", BsColumnDescDef.TEAM_POSITION, false)).setDefValue(3);
    this.addColumn(new Column("process_num", BsColumnDescDef.PROCESS_NUM, false)).setDefValue(BigDecimal.ONE);
    this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
    
    this.addIndex(new Index("pk_bs_team_emp", IndexType.PRIMARY_KEY, new String[]{"team_code", "team_emp_code", "org_code"}));
    // team_emp_code sits second in the key, so this index is the one that starts with it.
    this.addIndex(new Index("ix_bs_team_emp_1", IndexType.NON_UNIQUE, new String[]{"team_emp_code"}));
  }
}
