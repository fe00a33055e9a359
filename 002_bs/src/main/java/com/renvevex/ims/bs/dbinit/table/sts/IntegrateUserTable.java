/*
 * Defines integrate_user, keyed by user_code alone: the constructor sets system code "bs", five
 * columns and the primary key.
 */
package com.renvevex.ims.bs.dbinit.table.sts;

import com.renvevex.ims.bs.util.StsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/*
 * id="user_code" desc="异构平台用户表"
 * */
@DbMetaData()
public class IntegrateUserTable extends Table {

  // * 初始化本表属性
  public IntegrateUserTable() {
    super("integrate_user", "异构平台用户表");
    this.setSystemCode("bs");

    this.addColumn(new Column("user_code", StsColumnDescDef.USER_CODE, false));
    this.addColumn(new Column("user_name", StsColumnDescDef.USER_NAME, false));
    // user_password is the only column here that passes true as the third argument; the others
    // either pass false or omit it.
    this.addColumn(new Column("user_password", StsColumnDescDef.USER_PASSWORD, true));
    this.addColumn(new Column("is_valid", StsColumnDescDef.IS_VALID, false));
    this.addColumn(new Column("remark", StsColumnDescDef.REMARK));

    // user_code shares its StsColumnDescDef entry with the user_code column of integrate_log.
    this.addIndex(new Index("pk_integrate_user", IndexType.PRIMARY_KEY, new String[]{"user_code"}));
  }
}
