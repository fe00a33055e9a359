/*
 * Declares the bs_mn_sn_tree table for the "bs" system as a Table subclass whose constructor does
 * all the work: it adds four columns, partitions rows by created_date on a monthly cycle with a
 * cycle value of 6, and defines a composite primary key plus one secondary index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

@DbMetaData
public class BsMnSnTreeTable extends Table {
  public BsMnSnTreeTable()
  {
    super("bs_mn_sn_tree","出库SN明细表");
    setSystemCode("bs");
    addColumn(new Column("mn_inc", BsColumnDescDef.MN_INC, false));
    addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
    addColumn(new Column("ext_lpn", BsColumnDescDef.EXT_LPN));
    addColumn(new Column("remark", BsColumnDescDef.REMARK));
    setPartitionColumnCode("created_date");
    setPartitionCycleType(PartitionCycleType.MONTH);
    setCycleValue(6);
    // With mn_inc and lpn as the key, each lpn appears once per mn_inc; ext_lpn is outside the
    // key, so it gets its own non-unique index.
    addIndex(new Index("pk_bs_mn_sn_tree",IndexType.PRIMARY_KEY,new String[]{"mn_inc","lpn"}));
    addIndex(new Index("ix_bs_mn_sn_tree_1",IndexType.NON_UNIQUE,new String[]{"ext_lpn"}));
  }
}
