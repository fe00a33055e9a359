/*
 * Declares the bs_mn_store table for the "bs" system: three code columns built with false as the
 * third Column argument, plus an optional remark, keyed on all three codes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMnStoreTable extends Table {
  public BsMnStoreTable()
  {
    super("bs_mn_store","仓库需求表");
    setSystemCode("bs");
    addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    addColumn(new Column("mn_code", BsColumnDescDef.MN_CODE, false));
    addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE, false));
    addColumn(new Column("remark", BsColumnDescDef.REMARK));
    // A store_code may appear once per mn_code and org_code, so inserting the same triple twice
    // breaks the primary key.
    addIndex(new Index("pk_bs_mn_store",IndexType.PRIMARY_KEY,new String[]{"mn_code","store_code","org_code"}));
  }
}
