/*
 * Declares bs_mo_mas for the "bs" system, one row per mo_code and org_code. Apart from the two key
 * codes, every column is added without the false argument, and three of them get defaults.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMoMasTable extends Table {
  public BsMoMasTable()
  {
    super("bs_mo_mas","工单机加属性表");
    setSystemCode("bs");
    addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
    addColumn(new Column("pro_code", BsColumnDescDef.PRO_CODE));
    // mo_level defaults to the integer 3, and the flag pair below starts as use_job "y" and
    // use_job_lb "n", so a row inserted with only its key codes takes these values.
    addColumn(new Column("mo_level", BsColumnDescDef.MO_LEVEL)).setDefValue(3);
    addColumn(new Column("wc_code", BsColumnDescDef.WC_CODE));
    addColumn(new Column("team_code", BsColumnDescDef.TEAM_CODE));
    addColumn(new Column("use_job", BsColumnDescDef.USE_JOB)).setDefValue("y");
    addColumn(new Column("use_job_lb", BsColumnDescDef.USE_JOB_LB)).setDefValue("n");
    addColumn(new Column("prod_fixtp_ver", BsColumnDescDef.PROD_FIXTP_VER));
    addIndex(new Index("pk_bs_mo_mas",IndexType.PRIMARY_KEY,new String[]{"mo_code","org_code"}));
  }
}
