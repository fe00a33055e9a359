/*
 * Defines integrate_merge_doc, keyed by merge_rule_code alone: the constructor sets system code
 * "bs" and five columns with StsColumnDescDef descriptions.
 */
package com.renvevex.ims.bs.dbinit.table.sts;

import com.renvevex.ims.bs.util.StsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/* 
 * id="merge_rule_code" desc="异构平台交易合并配置表"
 * */
@DbMetaData()
public class IntegrateMergeDocTable extends Table {

  /* 初始化本表属性 */
  public IntegrateMergeDocTable() {
    super("integrate_merge_doc", "异构平台交易合并配置表");
    this.setSystemCode("bs");

    this.addColumn(new Column("merge_rule_code", StsColumnDescDef.MERGE_RULE_CODE, false));
    this.addColumn(new Column("merge_rule_name", StsColumnDescDef.MERGE_RULE_NAME, false));
    // merge_columns uses the two-argument constructor, while merge_rule_name and is_valid pass
    // false.
    this.addColumn(new Column("merge_columns", StsColumnDescDef.MERGE_COLUMNS));
    this.addColumn(new Column("is_valid", StsColumnDescDef.IS_VALID, false));
    this.addColumn(new Column("remark", StsColumnDescDef.REMARK));

    // With merge_rule_code as the sole key, each rule code appears once here, while
    // integrate_merge_doc_dt may repeat it across its rows.
    this.addIndex(new Index("pk_integrate_merge_doc", IndexType.PRIMARY_KEY, new String[] { "merge_rule_code" }));
  }
}
