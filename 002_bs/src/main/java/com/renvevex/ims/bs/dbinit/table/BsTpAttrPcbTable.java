/*
 * Describes table bs_tp_attr_pcb for system code bs: five columns and a primary key of
 * tp_attr_code plus org_code, with no remark column and no secondary index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 工艺自定义参数PCB属性表
 *
 */
@DbMetaData
public class BsTpAttrPcbTable extends Table {

  public BsTpAttrPcbTable() {
    super("bs_tp_attr_pcb", "工艺自定义参数PCB属性表");
    setSystemCode("bs");

    this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    this.addColumn(new Column("tp_attr_code", BsColumnDescDef.TP_ATTR_CODE, false));
    // collect_opport and collect_type default to the integer 1, and mo_lock to the string "n". All
    // five columns pass false as the third argument.
    this.addColumn(new Column("collect_opport", BsColumnDescDef.COLLECT_OPPORT, false)).setDefValue(1);
    this.addColumn(new Column("collect_type", BsColumnDescDef.COLLECT_TYPE, false)).setDefValue(1);
    this.addColumn(new Column("mo_lock", BsColumnDescDef.MO_LOCK, false)).setDefValue("n");

    this.addIndex(new Index("pk_bs_tp_attr_pcb", IndexType.PRIMARY_KEY, new String[]{"tp_attr_code", "org_code"}));
  }
}
